package app.bridge;

import android.util.Base64;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebAuthnRequestParser {
    /**
     * Parses and validates the 'challenge' from a given JSONObject.
     *
     * Decodes the Base64URL-encoded {@code challenge}.
     *
     * @param jsonRequest The parsed JSONObject representing the WebAuthn request
     *                    (e.g., registration or authentication options).
     * @return The decoded challenge as a byte array.
     * @throws org.json.JSONException if the "challenge" field is missing or empty,
     * as WebAuthn requests require a challenge.
     */
    public static byte[] getChallengeBytes(JSONObject jsonRequest) throws JSONException {
        // The options must contain the `challenge` field, so throw if it's missing or empty.
        String challengeEncoded = jsonRequest.optString("challenge", "");
        // optString returns the "" default for a missing key, so one check covers both cases.
        // Invalid Base64 passes this check and fails in decode with IllegalArgumentException, not
        // JSONException.
        if (challengeEncoded.length() == 0) {
            throw new JSONException("Challenge not found in request or is unexpectedly empty");
        }

        // Convert Base64URL challenge to a byte array
        return Base64.decode(challengeEncoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
