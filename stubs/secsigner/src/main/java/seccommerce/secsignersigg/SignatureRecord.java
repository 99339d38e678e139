// Stand-in for SecSigner's SignatureRecord: one document to sign or check, and its signature.
package seccommerce.secsignersigg;

import java.util.ArrayList;
import java.util.List;

public class SignatureRecord {
    int documentType;
    int signatureFormatType;
    boolean includeSignersCertificate;
    boolean includeSignatureIntoPDF;
    String description;
    byte[] document;
    String documentFileName;
    String documentUrl;
    byte[] signature;
    final List<String> verificationReports = new ArrayList<>();

    public void copyValues(SignatureRecord other) {
        documentType = other.documentType;
        signatureFormatType = other.signatureFormatType;
        includeSignersCertificate = other.includeSignersCertificate;
        includeSignatureIntoPDF = other.includeSignatureIntoPDF;
        description = other.description;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public void setSignatureFormatType(int signatureFormatType) {
        this.signatureFormatType = signatureFormatType;
    }

    public void setIncludeSignersCertificate(boolean include) {
        this.includeSignersCertificate = include;
    }

    public void setIncludeSignatureIntoPDF(boolean include) {
        this.includeSignatureIntoPDF = include;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    public void setDocumentFileName(String documentFileName) {
        this.documentFileName = documentFileName;
    }

    public String getDocumentFileName() {
        return documentFileName;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /** After sign(): the signed PDF (signature embedded) or the detached CMS signature. */
    public byte[] getSignature() {
        return signature;
    }

    public void addVerificationReports(String report) {
        verificationReports.add(report);
    }
}
