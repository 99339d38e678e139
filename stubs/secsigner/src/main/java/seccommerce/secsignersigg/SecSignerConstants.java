// Stand-in for SecSigner's constants (plain signing-device stand-in).
package seccommerce.secsignersigg;

public final class SecSignerConstants {
    public static final int SIGNDATATYPE_PDF = 2;

    private SecSignerConstants() {
    }
}
