// Stand-in for SecSigner's verification result: 0 = every signature valid, 1 = a signature
// does not match, 2 = no signature found.
package seccommerce.secsignersigg;

public class SecSignerVerifyResult {
    private final int status;

    SecSignerVerifyResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
