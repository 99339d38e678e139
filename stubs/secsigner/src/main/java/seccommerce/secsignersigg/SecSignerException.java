// Stand-in for SecSigner's exception with a status code (plain signing-device stand-in).
package seccommerce.secsignersigg;

public class SecSignerException extends Exception {
    private final int status;

    SecSignerException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
