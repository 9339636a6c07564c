/*
 * Checked exception that carries an error code and a retry flag alongside its message;
 * NativeRequestTask copies all three into a failure response.
 */
package app.main;

public final class BridgeException extends Exception {
    public final String code;
    public final boolean retryable;

    public BridgeException(String code, String message, boolean retryable) {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }
}
