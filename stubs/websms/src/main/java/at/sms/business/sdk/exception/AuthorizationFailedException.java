// Stand-in for the websms SDK's AuthorizationFailedException (plain SMS service stand-in).
package at.sms.business.sdk.exception;

public class AuthorizationFailedException extends Exception {
    public AuthorizationFailedException(String message) {
        super(message);
    }
}
