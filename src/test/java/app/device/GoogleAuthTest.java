/*
 * Tests the googleAuth.*, passkey.* and credentials.clearState bridge methods. Availability
 * follows whether the Play services package is installed. Sign-in and passkey calls go through
 * CredentialManagerHost, a shadow whose static fields the test fills before Page.start(): the
 * credential to return, the creation response to return, and the requests and clears it records.
 * Because those fields are static, tests set or clear the ones they read.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import app.host.CredentialManagerHost;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/** googleAuth.* from the page. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAuthTest {
    /**
     * Fixed token string; the tests only check that it comes back unchanged as idToken.
     */
    static final String JWT = "eyJhbGciOiJub25lIn0.eyJzdWIiOiIxIn0.sig";
    /**
     * A client id in the form sign-in accepts, unlike the bare web-client used in the validation
     * test.
     */
    static final String CLIENT = "123-abcdefgh.apps.googleusercontent.com";

    static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").optString("code", reply.toString());
    }

    @Test
    public void availabilityFollowsPlayServices() throws Exception {
        Page page = Page.start();
        // No Play services package is installed yet, so the first check reports unavailable.
        assertFalse(page.call("googleAuth.isAvailable", null).getJSONObject("data").getBoolean("available"));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        // The package is added as installed and enabled; the same call then reports available,
        // with credentialManager as provider.
        gms.applicationInfo.enabled = true;
        shadowOf(page.activity.getPackageManager()).installPackage(gms);
        JSONObject data = page.call("googleAuth.isAvailable", null).getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals("credentialManager", data.getString("provider"));
    }

    @Test
    public void signInChecksClientIdNonceAndMode() throws Exception {
        Page page = Page.start();
        page.tap();
        // Three calls with one bad field each: a client id not in the accepted form, a
        // five-character nonce where sixteen passes, and the unknown mode popup.
        assertEquals("INVALID_ARGUMENT", code(page.call("googleAuth.signIn", new JSONObject().put("serverClientId", "web-client").put("nonce", "n".repeat(16)))));
        assertEquals("INVALID_ARGUMENT", code(page.call("googleAuth.signIn", new JSONObject().put("serverClientId", CLIENT).put("nonce", "short"))));
        assertEquals("INVALID_ARGUMENT", code(page.call("googleAuth.signIn", new JSONObject().put("serverClientId", CLIENT).put("nonce", "n".repeat(16)).put("mode", "popup"))));
    }

    @Test
    @Config(shadows = CredentialManagerHost.class)
    public void signInAnswersTheGoogleAccountAndSignOutClears() throws Exception {
        // The shadow answers credential requests with this Google ID token credential, built from
        // the test's id, token and display name.
        CredentialManagerHost.credential = new android.credentials.Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                new GoogleIdTokenCredential.Builder().setId("ana@x.example").setIdToken(JWT).setDisplayName("Ana").build().getData());
        Page page = Page.start();
        page.tap();
        JSONObject data = page.call("googleAuth.signIn", new JSONObject().put("serverClientId", CLIENT).put("nonce", "n".repeat(16)))
                .getJSONObject("data");
        // idToken and email come straight from the credential's token and id.
        assertEquals(JWT, data.getString("idToken"));
        assertEquals("ana@x.example", data.getString("email"));
        assertTrue(page.call("googleAuth.signOut", null).getJSONObject("data").getBoolean("signedOut"));
        // signOut must have cleared credential state through the manager exactly once.
        assertEquals(1, CredentialManagerHost.cleared);
    }

    @Test
    @Config(shadows = CredentialManagerHost.class)
    public void authorizedOnlySheetRetriesWithAllAccounts() throws Exception {
        // With no credential to return, requests yield nothing; requests is emptied so only this
        // test's requests are counted.
        CredentialManagerHost.credential = null;
        CredentialManagerHost.requests.clear();
        Page page = Page.start();
        page.tap();
        JSONObject reply = page.call("googleAuth.signIn", new JSONObject().put("serverClientId", CLIENT).put("nonce", "n".repeat(16)).put("mode", "bottomSheet"));
        assertEquals("NOT_AVAILABLE", code(reply));
        // Two requests reach the manager, the bottomSheet request and one retry after it yields
        // nothing, before the page gets NOT_AVAILABLE.
        assertEquals(2, CredentialManagerHost.requests.size());
    }

    @Test
    @Config(shadows = CredentialManagerHost.class)
    public void passkeysAreCreatedUsedAndCleared() throws Exception {
        // created answers creation requests and credential answers get requests, so the reg and
        // auth ids tell the two replies apart.
        CredentialManagerHost.created = new androidx.credentials.CreatePublicKeyCredentialResponse("{\"id\":\"reg\"}").getData();
        CredentialManagerHost.credential = new android.credentials.Credential(androidx.credentials.PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL,
                new androidx.credentials.PublicKeyCredential("{\"id\":\"auth\"}").getData());
        Page page = Page.start();
        page.tap();
        String create = "{\"rp\":{\"id\":\"musicapp.example\"},\"user\":{\"id\":\"dQ\",\"name\":\"a\",\"displayName\":\"a\"},\"challenge\":\"Yw\",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";
        assertEquals("{\"id\":\"reg\"}", page.call("passkey.create", new JSONObject().put("requestJson", create))
                .getJSONObject("data").getString("registrationResponseJson"));
        assertEquals("{\"id\":\"auth\"}", page.call("passkey.get", new JSONObject().put("requestJson", "{\"challenge\":\"Yw\",\"rpId\":\"musicapp.example\"}"))
                .getJSONObject("data").getString("authenticationResponseJson"));
        assertTrue(page.call("credentials.clearState", null).getJSONObject("data").getBoolean("cleared"));
        // A blank requestJson is rejected with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", code(page.call("passkey.get", new JSONObject().put("requestJson", " "))));
        // With no creation response set, passkey.create ends with USER_CANCELLED.
        CredentialManagerHost.created = null;
        assertEquals("USER_CANCELLED", code(page.call("passkey.create", new JSONObject().put("requestJson", create))));
    }
}
