/*
 * Reads a protected value for the bridge and answers a ResponseRelay exactly once from the branch
 * taken. The reading branch answers with {"secret": ...} when the key holds a string, NOT_FOUND
 * when it does not, and NATIVE_ERROR when opening or reading the secure preferences throws.
 */
package app.main;

import org.json.JSONObject;

import app.bridge.NativeResponse;

// kind 0 delegates to NativeBridge.getSecureValue; any other kind reads
// the secret stored under the key.
public final class SecureStorageTask implements Runnable {
    public final int kind;
    public final NativeBridge owner;
    public final String key;
    public final ResponseRelay callback;

    /**
     * Takes kind last, after owner, key and callback.
     */
    public SecureStorageTask(NativeBridge owner, String key, ResponseRelay callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                owner.getSecureValue(this.key, this.callback);
                break;
            default:
                NativeBridge bridge = this.owner;
                String key = this.key;
                ResponseRelay callback = this.callback;
                try {
                    String secret = bridge.openSecurePrefs().getString(key, null);
                    // getString's null default marks a missing key, which is answered with
                    // NOT_FOUND rather than an empty secret.
                    if (secret == null) {
                        callback.send(NativeResponse.error("NOT_FOUND", "The protected secret was not found.", true));
                    } else {
                        JSONObject result = new JSONObject();
                        result.put("secret", secret);
                        callback.send(NativeResponse.success(result));
                    }
                } catch (Exception ignored) {
                    // Any exception from opening the preferences, reading the key or building the
                    // JSON ends in this single error answer and is not rethrown.
                    callback.send(NativeResponse.error("NATIVE_ERROR", "Secure storage is not available.", true));
                }
                break;
        }
    }
}
