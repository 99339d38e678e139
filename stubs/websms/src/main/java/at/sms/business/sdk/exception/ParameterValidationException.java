// Stand-in for the websms SDK's ParameterValidationException (plain SMS service stand-in).
package at.sms.business.sdk.exception;

public class ParameterValidationException extends Exception {
    public ParameterValidationException(String message) {
        super(message);
    }
}
