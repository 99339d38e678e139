// Stand-in for the websms SDK's ApiException (plain SMS service stand-in).
package at.sms.business.sdk.exception;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
