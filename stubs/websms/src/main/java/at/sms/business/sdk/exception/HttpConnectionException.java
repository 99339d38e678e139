// Stand-in for the websms SDK's HttpConnectionException (plain SMS service stand-in).
package at.sms.business.sdk.exception;

public class HttpConnectionException extends Exception {
    public HttpConnectionException(String message) {
        super(message);
    }
}
