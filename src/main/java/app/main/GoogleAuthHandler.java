/*
 * Serves bridge methods starting with "googleAuth." through the AndroidX Credential Manager.
 * handle maps the method name to an action. isAvailable reports whether the Google Play services
 * package is installed and enabled. signIn checks the client ID, nonce and mode, then starts
 * either a Sign in with Google button request or a Google ID bottom-sheet request. signOut clears
 * stored credential state. Sign-in and sign-out finish asynchronously on the main executor through
 * NativeFileBridge or CredentialCallback objects that hold the caller's PluginResultHandler.
 */
package app.main;

import android.content.Context;
import android.os.CancellationSignal;

import app.bridge.NativeResponse;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.exceptions.ClearCredentialProviderConfigurationException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;

public final class GoogleAuthHandler implements NativeCapabilityHandler {
    /**
     * Accepts digits, a hyphen, then at least eight letters, digits or hyphens, then
     * ".apps.googleusercontent.com", ignoring case; for example
     * "123-abcdefgh.apps.googleusercontent.com" matches.
     */
    public static final Pattern CLIENT_ID_PATTERN = Pattern.compile("^[0-9]+-[a-z0-9-]{8,}\\.apps\\.googleusercontent\\.com$", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts 16 to 256 characters drawn only from letters, digits, underscore and hyphen, so an
     * empty or 15-character nonce fails.
     */
    public static final Pattern NONCE_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{16,256}$");

    public final MainActivity activity;
    public final CredentialManager credentialHelper;

    public GoogleAuthHandler(MainActivity activity) {
        this.activity = activity;
        this.credentialHelper = CredentialManager.create(activity);
    }

    @Override
    public final boolean canHandle(String method) {
        // Any method with this prefix is claimed here, including unknown ones, which then get the
        // CAPABILITY_UNAVAILABLE error.
        return method.startsWith("googleAuth.");
    }

    @Override
    public final void handle(RpcRequest request, PluginResultHandler callback) throws JSONException {
        // The method name is first reduced to an action code, and -1 marks an unrecognised name
        // that reaches the default branch.
        byte action;
        switch (request.method) {
            case "googleAuth.isAvailable":
                action = 0;
                break;
            case "googleAuth.signIn":
                action = 1;
                break;
            case "googleAuth.signOut":
                action = 2;
                break;
            default:
                action = -1;
                break;
        }
        Context activity = this.activity;
        switch (action) {
            case 0:
                // If the package lookup throws, for example because the package is not installed,
                // availability stays false.
                boolean playServicesEnabled = false;
                try {
                    playServicesEnabled = activity.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
                } catch (Exception unused) {
                }
                callback.onResult(NativeResponse.success(new JSONObject()
                    .put("available", playServicesEnabled)
                    .put("provider", "credentialManager")
                    .put("requiresServerVerification", true)
                ));
                return;
            case 1:
                JSONObject payload = request.payload;
                // Missing fields default to empty strings and are trimmed, so an absent client ID
                // or nonce fails the checks below.
                String serverClientId = payload.optString("serverClientId", "").trim();
                String nonce = payload.optString("nonce", "").trim();
                // Lowercasing with Locale.ROOT lets "bottomSheet" match "bottomsheet" regardless
                // of device locale; the default mode is button.
                String mode = payload.optString("mode", "button").trim().toLowerCase(Locale.ROOT);
                // IDs longer than 255 characters are rejected before the regex runs.
                if (serverClientId.isEmpty() || serverClientId.length() > 255 || !CLIENT_ID_PATTERN.matcher(serverClientId).matches()) {
                    callback.onResult(NativeResponse.error("INVALID_ARGUMENT", "A valid Google OAuth Web Client ID is required.", true));
                    return;
                }
                if (nonce.length() > 256 || !NONCE_PATTERN.matcher(nonce).matches()) {
                    callback.onResult(NativeResponse.error("INVALID_ARGUMENT", "A cryptographically random nonce between 16 and 256 characters is required.", true));
                    return;
                }
                if (!"button".equals(mode) && !"bottomsheet".equals(mode)) {
                    callback.onResult(NativeResponse.error("INVALID_ARGUMENT", "Google sign-in mode must be button or bottomSheet.", true));
                    return;
                }
                if ("bottomsheet".equals(mode)) {
                    // With the key absent the request is limited to authorized accounts; otherwise
                    // the given value is used. autoSelect defaults to the same value.
                    boolean authorizedOnly = !payload.has("authorizedAccountsOnly") || payload.optBoolean("authorizedAccountsOnly", true);
                    requestBottomSheetSignIn(serverClientId, nonce, authorizedOnly, payload.optBoolean("autoSelect", authorizedOnly), callback);
                    return;
                } else {
                    // Button mode: a single Sign in with Google option carrying the nonce, with no
                    // follow-up task passed to NativeFileBridge.
                    GetSignInWithGoogleOption signInOption = new GetSignInWithGoogleOption.Builder(serverClientId).setNonce(nonce).build();
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(signInOption);
                    GetCredentialRequest credentialRequest = new GetCredentialRequest(arrayList);
                    // The signal is kept nowhere else, so nothing in this class cancels the
                    // request once started.
                    CancellationSignal cancellationSignals = new CancellationSignal();
                    // Results are delivered on the activity's main thread.
                    Executor executor = ContextCompat.getMainExecutor(activity);
                    NativeFileBridge nativeFileBridge = new NativeFileBridge(callback, null);
                    this.credentialHelper.getCredentialAsync(activity, credentialRequest, cancellationSignals, executor, nativeFileBridge);
                    return;
                }
            case 2:
                ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
                CancellationSignal signOutSignal = new CancellationSignal();
                Executor signOutExecutor = ContextCompat.getMainExecutor(activity);
                // The CredentialCallback wraps the caller's handler, so the sign-out result
                // reaches it once the clear request finishes.
                CredentialCallback credentialCallback = new CredentialCallback(callback, 1);
                CredentialManager signOutManager = this.credentialHelper;
                signOutManager.getClass();
                Objects.requireNonNull(signOutExecutor, "executor");
                // With no provider found, the callback gets a new ClearCredentialProviderConfigurationException and no clear request is
                // made.
                CredentialManager provider = signOutManager;
                if (provider == null) {
                    credentialCallback.onError(new ClearCredentialProviderConfigurationException());
                    return;
                } else {
                    provider.clearCredentialStateAsync(clearRequest, signOutSignal, signOutExecutor, credentialCallback);
                    return;
                }
            default:
                // Reached for any googleAuth.* name not listed above.
                callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
                return;
        }
    }

    /**
     * Starts a Google ID bottom-sheet request with the given filter and auto-select settings. When
     * only authorized accounts are allowed, a NativeRequestTask built from the same client ID,
     * nonce and callback is handed to the result bridge. Callers must pass a non-empty client ID,
     * which handle guarantees.
     */
    public final void requestBottomSheetSignIn(
        String serverClientId,
        String nonce,
        boolean authorizedOnly,
        boolean autoSelect,
        PluginResultHandler callback
    ) {
        if (serverClientId.length() <= 0) {
            throw new IllegalArgumentException("serverClientId should not be empty");
        }
        // Auto-select is allowed only when filtering to authorized accounts; autoSelect true with
        // authorizedOnly false gives false.
        boolean autoSelectEnabled = autoSelect && authorizedOnly;
        GetGoogleIdOption idOption = new GetGoogleIdOption.Builder().setServerClientId(serverClientId).setNonce(nonce).setFilterByAuthorizedAccounts(authorizedOnly).setAutoSelectEnabled(autoSelectEnabled).build();
        NativeRequestTask retryTask = null;
        // With no filter, retryTask stays null and NativeFileBridge receives null, matching the
        // button flow.
        if (authorizedOnly) {
            NativeRequestTask nativeRequestTask = new NativeRequestTask(this, serverClientId, nonce, callback, 5);
            retryTask = nativeRequestTask;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(idOption);
        GetCredentialRequest credentialRequest = new GetCredentialRequest(arrayList);
        CancellationSignal cancellationSignals = new CancellationSignal();
        MainActivity mainActivity = this.activity;
        Executor executor = ContextCompat.getMainExecutor(mainActivity);
        NativeFileBridge nativeFileBridge = new NativeFileBridge(callback, retryTask);
        this.credentialHelper.getCredentialAsync(mainActivity, credentialRequest, cancellationSignals, executor, nativeFileBridge);
    }
}
