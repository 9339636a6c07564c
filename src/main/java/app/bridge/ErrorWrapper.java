/*
 * Rebuilds a public-key credential DOM exception with a new DomError and message, keeping whether
 * the exception passed in was of the create or the get kind.
 */
package app.bridge;

import androidx.credentials.exceptions.domerrors.DomError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;
import androidx.credentials.internal.FrameworkClassParsingException;

public abstract class ErrorWrapper
{

    public static final Exception wrapError(DomError arg, String error, Exception e) throws FrameworkClassParsingException
    {
        if(e instanceof CreatePublicKeyCredentialDomException)
        {
            return new CreatePublicKeyCredentialDomException(arg, error);
        }
        if(e instanceof GetPublicKeyCredentialDomException)
        {
            return new GetPublicKeyCredentialDomException(arg, error);
        }
        // Any other exception kind, including null, cannot be mapped and is reported as a parsing
        // failure.
        throw new FrameworkClassParsingException();
    }

}
