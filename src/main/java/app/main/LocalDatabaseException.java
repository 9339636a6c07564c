/*
 * Checked exception that carries an error code and a retryable flag alongside its message.
 */
package app.main;

public final class LocalDatabaseException extends Exception
{
    public final String code;
    public final boolean retryable;

    public LocalDatabaseException(String code, String message, boolean retryable)
    {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }
}
