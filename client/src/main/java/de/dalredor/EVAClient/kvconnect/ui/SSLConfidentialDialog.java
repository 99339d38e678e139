/*
 * Builds a Swing option dialog that warns about a server certificate from an unknown issuer and
 * lets the user accept or reject it. showDialog wraps a new panel in JOptionPane.showOptionDialog.
 * The private constructor fills that panel with an HTML warning naming the host, plus a details
 * text from makeReadable. makeReadable computes SHA1 and MD5 fingerprints, a hex serial number and
 * selected subject and issuer name fields, and lays them out as an HTML table. DomainNameMap
 * escapes field values and turns missing fields into a placeholder, so every table cell gets text.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import java.awt.Component;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Dialog für unbekannte Zertifikate (Vertrauenswürdigkeit bestätigen).
 */
public class SSLConfidentialDialog extends CustomizedInfoPanel {

    /**
     * Builds the warning text for an unknown certificate. A null or empty host is shown as the
     * escaped placeholder "&lt;unbekannt&gt;" because the label renders HTML.
     */
    private SSLConfidentialDialog(String host, X509Certificate cert) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><p class=\"d1\">Unbekanntes Sicherheitszertifikat:</p>");
        sb.append("<div style=\"margin-top: 12px;\">Beim Verbindungsversuch mit");
        sb.append(" ").append(null != host && !host.isEmpty() ? host : "&lt;unbekannt&gt;").append(" ");
        sb.append("hat sich Ihr Verbindungspartner mit einem Zertifikat ausgewiesen, das von einem bisher unbekannten Aussteller herausgegeben wurde. ");
        sb.append("Dies bedeutet möglicherweise, dass der antwortende Server unter Verzicht einer gängigen Zertifizierungsstelle seine eigenen ");
        sb.append("Sicherheitsinformationen erzeugt hat ➛ selbstsigniertes Zertifikat.<br><br>");
        sb.append("Um mit dem eigentlichen Prozess fortzufahren, überprüfen Sie bitte die Angaben des Zertifikats und bestätigen Sie ");
        sb.append("gegebenenfalls die Vertrauenswürdigkeit. Das Zertifikat wird daraufhin als Ausnahme hinzugefügt und auf diesem Rechner installiert.</div></html>");
        setHTMLEnabled(true);
        setMessageText(sb.toString());
        // The details area gets the HTML table from makeReadable, so both the message and the
        // details are markup.
        setDetailsInfoText(makeReadable(cert));
    }

    /**
     * Returns an HTML table with four blocks: subject fields with the serial number, issuer
     * fields, the validity dates, and the two fingerprints.
     */
    public static String makeReadable(X509Certificate cert) {
        MessageDigest sha1 = null;
        MessageDigest md5 = null;
        // The first exception skips the rest of the try block, so a failed SHA1 lookup also leaves
        // md5 null; a null digest is shown as &lt;fehlerhaft&gt; below.
        try {
            sha1 = MessageDigest.getInstance("SHA1");
            sha1.update (cert.getEncoded());
            md5 = MessageDigest.getInstance("MD5");
            md5.update (cert.getEncoded());
        }
        catch (NoSuchAlgorithmException | CertificateEncodingException e) {}
        String sha1Text = null != sha1 ? _toHexString(sha1.digest()) : "&lt;fehlerhaft&gt;";
        String md5Text = null != md5 ? _toHexString(md5.digest()) : "&lt;fehlerhaft&gt;";
        // BigInteger.toByteArray gives the two's-complement form, so a serial of 255 becomes bytes
        // 00 ff and prints as 00:ff, while a serial of 1 prints as 01.
        String serialText = _toHexString(cert.getSerialNumber().toByteArray());
        
        Map<String, String> pmSubj = new DomainNameMap();
        // The DN string is cut at every ", " and each piece is split at "="; only pieces with
        // exactly one "=" are kept, so CN=a=b is dropped. Keys are stored in upper case, and a
        // later repeat of a key overwrites an earlier one.
        String pSubj[] = cert.getSubjectDN().getName().split(", ");
        for (String s : pSubj) {
            String kvp[] = s.split("=");
            if (kvp.length == 2)
                pmSubj.put(kvp[0], kvp[1]);
        }
        Map<String, String> pmIssu = new DomainNameMap();
        String pIssu[] = cert.getIssuerDN().getName().split(", ");
        for (String s : pIssu) {
            String kvp[] = s.split("=");
            if (kvp.length == 2)
                pmIssu.put(kvp[0], kvp[1]);
        }
        
        // Text zusammenbauen
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<table>");
        // ganz oben:
        sb.append("<tr><td><b>").append("Ausgestellt für:").append("</b></td></tr>");
        // Lookups use upper-case keys because DomainNameMap upper-cases keys only on put, not on
        // get.
        sb.append("<tr><td>").append("Allgemeiner Name (CN)").append("</td><td>").append(pmSubj.get("CN")).append("</td></tr>");
        sb.append("<tr><td>").append("Organisation (O)").append("</td><td>").append(pmSubj.get("O")).append("</td></tr>");
        sb.append("<tr><td>").append("Organisationseinheit (OU)").append("</td><td>").append(pmSubj.get("OU")).append("</td></tr>");
        sb.append("<tr><td>").append("Seriennummer").append("</td><td>").append(serialText).append("</td></tr>");
        // 12px Abstand zum vorherigen Block:
        sb.append("<tr><td style=\"margin-top: 12px;\"><b>").append("Ausgestellt von:").append("</b></td></tr>");
        sb.append("<tr><td>").append("Allgemeiner Name (CN)").append("</td><td>").append(pmIssu.get("CN")).append("</td></tr>");
        sb.append("<tr><td>").append("Organisation (O)").append("</td><td>").append(pmIssu.get("O")).append("</td></tr>");
        sb.append("<tr><td>").append("Organisationseinheit (OU)").append("</td><td>").append(pmIssu.get("OU")).append("</td></tr>");
        sb.append("<tr><td>").append("Ort (L)").append("</td><td>").append(pmIssu.get("L")).append("</td></tr>");
        sb.append("<tr><td>").append("Bundesland/Kreis (ST)").append("</td><td>").append(pmIssu.get("ST")).append("</td></tr>");
        // 12px Abstand zum vorherigen Block:
        sb.append("<tr><td style=\"margin-top: 12px;\"><b>").append("Gültigkeitsdauer:").append("</b></td></tr>");
        // Dates are appended through Date.toString, which formats them in the JVM's default time
        // zone.
        sb.append("<tr><td>").append("Beginnt mit").append("</td><td>").append(cert.getNotBefore()).append("</td></tr>");
        sb.append("<tr><td>").append("Endet am").append("</td><td>").append(cert.getNotAfter()).append("</td></tr>");
        // 12px Abstand zum vorherigen Block:
        sb.append("<tr><td style=\"margin-top: 12px;\"><b>").append("Prüfsummen:").append("</b></td></tr>");
        sb.append("<tr><td>").append("SHA1").append("</td><td>").append(sha1Text).append("</td></tr>");
        sb.append("<tr><td>").append("MD5").append("</td><td>").append(md5Text).append("</td></tr>");
        sb.append("</table>");
        sb.append("</html>");
        return sb.toString();
    }


    /**
     * Converts bytes to a colon separated string of hexadecimal digits.
     * 
     * @param   bytes the bytes to convert, not empty
     * 
     * @return  a colon separated string of the given bytes in hexadecimal 
     *          characters. 
     *          <br/><i>Example: 00:af:1b:b2:c8:4b</i>
     */
    private static String _toHexString(byte[] bytes) {

        // Each byte yields two lowercase hex digits and a colon, hence the capacity of three chars
        // per byte.
        final char[] HEXDIGITS = "0123456789abcdef".toCharArray();
        final StringBuilder sb = new StringBuilder(bytes.length * 3);

        for (int b : bytes) {

            // Masking undoes sign extension: byte 0xaf arrives as -81 and becomes 175; 175 >> 4 =
            // 10 gives 'a' and 175 & 15 = 15 gives 'f'.
            b &= 0xff;
            sb.append(HEXDIGITS[b >> 4]);
            sb.append(HEXDIGITS[b & 15]);
            sb.append((':')); // divides the digits

        }

        // Drops the trailing colon; with an empty array the length is 0 and deleteCharAt(-1)
        // throws, hence the non-empty precondition.
        return sb.deleteCharAt(sb.length() - 1).toString();
    }
    
    
    /**
     * HashMap that upper-cases keys and HTML-escapes values on put. A missing key or a null value
     * is answered with a placeholder string instead of null.
     */
    private static class DomainNameMap extends HashMap<String, String> {
        @Override
        public String put(String key, String value) {
            // A null key stores nothing and returns null.
            if (key != null)
                return super.put(key.toUpperCase(), _escapeHtml(value));
            else
                return null;
        }
        @Override
        public String get(Object key) {
            String value = super.get(key);
            return value != null ? value : "&lt;keine Angabe&gt;";
        }
        private static String _escapeHtml(String s) {
            if (s == null)
                return null;
            // & is replaced first so the ampersands added by the later entities are not escaped a
            // second time.
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }


    /**
     * Unterstützung für unbekannte Zertifikate (Vertrauenswürdigkeit bestätigen).
     * 
     * @param parent
     * @param host   der Server (Domain), der das unbekannte Zertifikat hat
     * @param cert   das unbekannte Zertifikat
     * @param title  Parent-Titel 
     * 
     * @return       0 = Zertifikat vertrauen / OK,  1 = Abbruch
     */
    public static int showDialog(Component parent, String host, X509Certificate cert, String title) {

        // Returns the index of the chosen option: 0 to confirm trust, 1 to reject, or
        // JOptionPane.CLOSED_OPTION (-1) when the window is closed. The initial value "Ablehnen"
        // makes rejection the preselected button.
        return JOptionPane.showOptionDialog(
                parent,
                new SSLConfidentialDialog(host, cert),
                title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                new String[]{"Vertrauenswürdigkeit bestätigen", "Ablehnen"},
                "Ablehnen");
    }

}
