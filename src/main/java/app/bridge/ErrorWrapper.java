package app.bridge;

import errors.RetryableError;
import errors.TimeoutError;
import failures.UnknownError;
import request.RequestContext;

public abstract class ErrorWrapper
{

    /**
     * Returns a fresh error with the given context and message, keeping only the retryable or
     * timeout kind. Any other kind throws UnknownError.
     */
    public static final Exception wrapError(RequestContext arg, String error, Exception e) throws UnknownError
    {
        if(e instanceof RetryableError)
        {
            return new RetryableError(arg, error);
        }
        if(e instanceof TimeoutError)
        {
            return new TimeoutError(arg, error);
        }
        throw new UnknownError();
    }

}
