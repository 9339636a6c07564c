/*
 * A checked failure for native RPC that carries a machine-readable code and whether the call may
 * be retried.
 */
package app.main;

public final class RpcException extends Exception {
    public final String code;
    public final boolean retryable;

    public RpcException(String code, String message, boolean retryable) {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }
}
