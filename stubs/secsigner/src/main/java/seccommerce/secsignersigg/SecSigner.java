// Stand-in for SecSigner, a signing device (card reader and signature card): a plain stand-in
// without card or PIN dialog. It signs with an RSA key and self-signed certificate it generates
// per session (BouncyCastle CMS): PDFs get an embedded adbe.pkcs7.detached signature (PDFBox),
// other documents a detached CMS signature; verify() checks those signatures.
package seccommerce.secsignersigg;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class SecSigner {
    private static final int STATUS_FEHLER = 500;
    private KeyPair schluessel;
    private X509Certificate zertifikat;

    /**
     * parent and conf are ignored here: no window is opened and nothing is read from the
     * configuration before the session key is generated.
     */
    public SecSigner(Window parent, Properties conf) throws SecSignerException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            schluessel = generator.generateKeyPair();
            X500Name name = new X500Name("CN=SecSigner Stand-in");
            long jetzt = System.currentTimeMillis();
            ContentSigner selbst = new JcaContentSignerBuilder("SHA256withRSA").build(schluessel.getPrivate());
            zertifikat = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(jetzt), new Date(jetzt - 60000), new Date(jetzt + 365L * 86400000), name,
                    schluessel.getPublic()).build(selbst));
        } catch (Exception e) {
            throw new SecSignerException(STATUS_FEHLER, "Signaturschlüssel konnte nicht erzeugt werden: " + e.getMessage(), e);
        }
    }

    public void close() {
        schluessel = null;
        zertifikat = null;
    }

    /** Signs every record; the result is in SignatureRecord.getSignature(). */
    public void sign(SignatureRecord[] records, Object certificate, Object pin, Object timestamp, Object listener, boolean modal)
            throws SecSignerException {
        // certificate, pin, timestamp, listener and modal are ignored, so the session key always
        // signs, no PIN is asked for or checked, and no timestamp is added to the signature.
        if (schluessel == null) {
            throw new SecSignerException(STATUS_FEHLER, "SecSigner ist geschlossen", null);
        }
        for (SignatureRecord record : records) {
            try {
                if (record.documentType == SecSignerConstants.SIGNDATATYPE_PDF && record.includeSignatureIntoPDF) {
                    try (PDDocument pdf = Loader.loadPDF(record.document)) {
                        PDSignature signatur = new PDSignature();
                        signatur.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                        signatur.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                        signatur.setName(zertifikat.getSubjectX500Principal().getName());
                        signatur.setReason(record.description);
                        signatur.setSignDate(Calendar.getInstance());
                        pdf.addSignature(signatur, inhalt -> cms(inhalt.readAllBytes(), record.includeSignersCertificate));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        pdf.saveIncremental(out);
                        record.signature = out.toByteArray();
                    }
                } else {
                    record.signature = cms(record.document, record.includeSignersCertificate);
                }
            } catch (IOException e) {
                throw new SecSignerException(STATUS_FEHLER, record.documentFileName + " konnte nicht signiert werden: " + e.getMessage(), e);
            }
        }
    }

    /** Checks the signatures of every record: in the signed PDF, or detached over the document. */
    public SecSignerVerifyResult verify(SignatureRecord[] records, Object certificate, boolean onlineCheck,
            boolean showReport, boolean printReport, boolean modal) throws SecSignerException {
        // certificate, onlineCheck, showReport, printReport and modal are ignored, so no
        // certificate status is looked up online, and each report is only added to its record,
        // never shown or printed.
        int status = 0;
        for (SignatureRecord record : records) {
            int einzel;
            try {
                einzel = istPdf(record.signature) ? pruefePdf(record.signature) : pruefe(record.document, record.signature);
            } catch (Exception e) {
                einzel = 1;
            }
            record.addVerificationReports("<html><body>" + record.documentFileName + ": "
                    + (einzel == 0 ? "Signatur gültig" : einzel == 2 ? "keine Signatur" : "Signatur ungültig") + "</body></html>");
            status = Math.max(status, einzel);
        }
        return new SecSignerVerifyResult(status);
    }

    private byte[] cms(byte[] daten, boolean mitZertifikat) throws IOException {
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(schluessel.getPrivate()), zertifikat));
            if (mitZertifikat) {
                generator.addCertificates(new JcaCertStore(List.of(zertifikat)));
            }
            return generator.generate(new CMSProcessableByteArray(daten), false).getEncoded();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static boolean istPdf(byte[] daten) {
        return daten != null && daten.length > 4 && new String(daten, 0, 5, java.nio.charset.StandardCharsets.ISO_8859_1).equals("%PDF-");
    }

    private int pruefePdf(byte[] pdfDaten) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(pdfDaten)) {
            List<PDSignature> signaturen = pdf.getSignatureDictionaries();
            if (signaturen.isEmpty()) {
                return 2;
            }
            int status = 0;
            for (PDSignature signatur : signaturen) {
                status = Math.max(status, pruefe(signatur.getSignedContent(pdfDaten), signatur.getContents(pdfDaten)));
            }
            return status;
        }
    }

    /** Detached CMS: the certificate comes from the signature or, without one, is this session's. */
    private int pruefe(byte[] daten, byte[] signatur) throws Exception {
        if (daten == null || signatur == null) {
            return 2;
        }
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(daten), signatur);
        for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
            @SuppressWarnings("unchecked")
            java.util.Collection<X509CertificateHolder> treffer = cms.getCertificates().getMatches(signer.getSID());
            boolean gueltig = !treffer.isEmpty()
                    ? signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(treffer.iterator().next()))
                    : zertifikat != null && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(zertifikat));
            if (!gueltig) {
                return 1;
            }
        }
        return 0;
    }
}
