/*
 * Checks the secure storage and biometric methods, playing the sensor by calling the biometric
 * prompt's own callback. The callback is taken from the activity-scoped BiometricViewModel through
 * reflection, so prompt() must run after the page has started an authentication and before the
 * reply is read. Methods that need authentication are sent with page.send and stay unanswered
 * until succeed() or an error is delivered and the page idles. The storage test also reads the raw
 * preferences file to show neither key nor value lands there in plain form.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Secure storage on EncryptedSharedPreferences and biometric-protected secrets; the test plays the sensor. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    /**
     * ViewModelProvider keyed on the activity returns the BiometricViewModel that
     * androidx.biometric keeps for it, and its private getClientCallback yields the callback the
     * app registered.
     */
    static BiometricPrompt.AuthenticationCallback prompt(Page page) {
        BiometricViewModel model = new ViewModelProvider(page.activity).get(BiometricViewModel.class);
        return ReflectionHelpers.callInstanceMethod(model, "getClientCallback");
    }

    static void succeed(Page page) {
        // AuthenticationResult has no public constructor, so reflection builds one with no
        // CryptoObject and the given int.
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, null), ClassParameter.from(int.class, 2));
        // Delivers success on the app's callback, then idles so the reply reaches the page.
        prompt(page).onAuthenticationSucceeded(result);
        page.idle();
    }

    static JSONObject data(Page page, String id) throws Exception {
        return page.reply(id).getJSONObject("data");
    }

    @Test
    public void valuesAreStoredReadRemovedAndCleared() throws Exception {
        Page page = Page.start();
        assertTrue(page.call("secureStorage.set", new JSONObject().put("key", "token").put("value", "plain-abc"))
                .getJSONObject("data").getBoolean("stored"));
        assertEquals("plain-abc", page.call("secureStorage.get", new JSONObject().put("key", "token")).getJSONObject("data").getString("value"));
        // Reads the backing preferences directly, as they are stored.
        String raw = page.activity.getSharedPreferences("appnative_secure_storage", 0).getAll().toString();
        // "-" is in neither hex nor base64, so only a plain copy of the value could match.
        assertTrue(raw, !raw.contains("plain-abc") && !raw.contains("token"));
        page.call("secureStorage.remove", new JSONObject().put("key", "token"));
        // After remove, get answers a null value rather than an error.
        assertTrue(page.call("secureStorage.get", new JSONObject().put("key", "token")).getJSONObject("data").isNull("value"));
        page.call("secureStorage.set", new JSONObject().put("key", "a").put("value", "1"));
        // clear drops every key; "a", stored just before, reads back null.
        page.call("secureStorage.clear", null);
        assertTrue(page.call("secureStorage.get", new JSONObject().put("key", "a")).getJSONObject("data").isNull("value"));
    }

    @Test
    public void biometricGetAnswersOnlyAfterAuthentication() throws Exception {
        Page page = Page.start();
        // With biometricRequired even a write waits for authentication.
        String set = page.send("secureStorage.set", new JSONObject().put("key", "pin").put("value", "1234").put("biometricRequired", true));
        assertNull(page.reply(set));
        succeed(page);
        assertTrue(data(page, set).getBoolean("stored"));
        String get = page.send("secureStorage.get", new JSONObject().put("key", "pin").put("biometricRequired", true));
        // The earlier success does not carry over: the read waits for its own authentication.
        assertNull(page.reply(get));
        succeed(page);
        assertEquals("1234", data(page, get).getString("value"));
    }

    @Test
    public void protectedSecretUnlocksWithItsHandle() throws Exception {
        Page page = Page.start();
        String protect = page.send("biometric.protectSecret", new JSONObject().put("secret", "s3cret"));
        succeed(page);
        String handle = data(page, protect).getString("handle");
        // Handles start with biometric_secret_; a handle without that prefix is refused outright
        // in the last test.
        assertTrue(handle.startsWith("biometric_secret_"));
        String unlock = page.send("biometric.unlockSecret", new JSONObject().put("handle", handle));
        succeed(page);
        assertEquals("s3cret", data(page, unlock).getString("secret"));
        // Only the presence of available is checked, not its value.
        assertTrue(page.call("biometric.isAvailable", null).getJSONObject("data").has("available"));
    }

    @Test
    public void limitsCancelAndUnknownHandlesAreRefused() throws Exception {
        Page page = Page.start();
        // 129 characters, one past 128; the 8193-character value below is likewise one past 8192.
        String longKey = new String(new char[129]).replace('\0', 'k');
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("secureStorage.set", new JSONObject().put("key", longKey).put("value", "v"))));
        String bigValue = new String(new char[8193]).replace('\0', 'v');
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("secureStorage.set", new JSONObject().put("key", "k").put("value", bigValue))));
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("secureStorage.get", new JSONObject())));
        // A handle without the prefix is refused at once, without a prompt.
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("biometric.unlockSecret", new JSONObject().put("handle", "other"))));

        // A well-formed handle with nothing behind it still prompts, and only after success
        // answers NOT_FOUND.
        String unlock = page.send("biometric.unlockSecret", new JSONObject().put("handle", "biometric_secret_none"));
        succeed(page);
        assertEquals("NOT_FOUND", DialogsTest.code(page.reply(unlock)));
        String cancelled = page.send("biometric.protectSecret", new JSONObject().put("secret", "x"));
        // A user cancel maps to USER_CANCELLED.
        prompt(page).onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "cancel");
        page.idle();
        assertEquals("USER_CANCELLED", DialogsTest.code(page.reply(cancelled)));
        String failed = page.send("biometric.protectSecret", new JSONObject().put("secret", "x"));
        // Lockout is a different error and maps to AUTHENTICATION_REQUIRED instead.
        prompt(page).onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "locked");
        page.idle();
        assertEquals("AUTHENTICATION_REQUIRED", DialogsTest.code(page.reply(failed)));
    }
}
