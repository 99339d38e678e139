// Stand-in for Aspose.Email's MailMessage: reads the mail with JavaMail (RFC 822 / .eml; Outlook
// .msg files are refused) and gives its body as text or HTML, or the whole mail as MHTML.
package com.aspose.email;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.text.html.HTMLEditorKit;

public class MailMessage implements AutoCloseable {
    private MimeMessage nachricht;

    private MailMessage(MimeMessage nachricht) {
        this.nachricht = nachricht;
    }

    public static MailMessage load(String path) throws IOException, MessagingException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return load(in);
        }
    }

    public static MailMessage load(InputStream stream) throws IOException, MessagingException {
        InputStream in = stream.markSupported() ? stream : new BufferedInputStream(stream);
        in.mark(4);
        byte[] kopf = in.readNBytes(4);
        in.reset();
        // In this stub a stream that begins with these two bytes is refused as Outlook MSG, unlike
        // Aspose.Email, which loads .msg files.
        if (kopf.length == 4 && (kopf[0] & 0xff) == 0xd0 && (kopf[1] & 0xff) == 0xcf) {
            throw new IOException("Outlook-MSG-Dateien werden nicht unterstützt");
        }
        return new MailMessage(new MimeMessage(Session.getInstance(new Properties()), in));
    }

    /** 0 = plain text body, 1 = HTML body, 2 = no body. */
    public int getBodyType() {
        Part teil = teil("text/html");
        return teil == null ? 2 : istHtml(teil) ? 1 : 0;
    }

    /** The body as plain text (an HTML-only body with its markup taken out). */
    public String getBody() {
        Part teil = teil("text/plain");
        return teil == null ? "" : istHtml(teil) ? htmlAlsText(inhalt(teil)) : inhalt(teil);
    }

    /**
     * In this stub mitLinks is ignored, whereas in Aspose.Email it decides whether hyperlinks are
     * kept in the text.
     */
    public String getHtmlBodyText(boolean mitLinks) {
        Part teil = teil("text/html");
        return teil == null ? "" : istHtml(teil) ? htmlAlsText(inhalt(teil)) : inhalt(teil);
    }

    /** Writes the mail as MHTML: its header lines and body as one HTML page. */
    public void save(OutputStream out, SaveOptions options) throws IOException, MessagingException {
        // In this stub options is ignored and the output is always one multipart/related HTML page
        // of some headers and the body, while Aspose.Email writes the format that the SaveOptions
        // select.
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><table>");
        zeile(html, "Von", nachricht.getFrom());
        zeile(html, "An", nachricht.getRecipients(Message.RecipientType.TO));
        zeile(html, "Cc", nachricht.getRecipients(Message.RecipientType.CC));
        Date datum = nachricht.getSentDate();
        html.append("<tr><td>Datum:</td><td>").append(datum == null ? "" : datum).append("</td></tr>");
        html.append("<tr><td>Betreff:</td><td>").append(escape(nachricht.getSubject())).append("</td></tr></table><hr>");
        Part teil = teil("text/html");
        if (teil != null) {
            html.append(istHtml(teil) ? inhalt(teil) : "<pre>" + escape(inhalt(teil)) + "</pre>");
        }
        html.append("</body></html>");
        MimeBodyPart seite = new MimeBodyPart();
        seite.setText(html.toString(), "UTF-8", "html");
        MimeMessage mhtml = new MimeMessage(Session.getInstance(new Properties()));
        mhtml.setSubject(nachricht.getSubject(), "UTF-8");
        mhtml.setContent(new MimeMultipart("related", seite));
        mhtml.writeTo(out);
    }

    public void dispose() {
        nachricht = null;
    }

    @Override
    public void close() {
        dispose();
    }

    private Part teil(String bevorzugt) {
        try {
            return com.aspose.words.Document.textTeil(nachricht, bevorzugt);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean istHtml(Part teil) {
        try {
            return teil.isMimeType("text/html");
        } catch (MessagingException e) {
            return false;
        }
    }

    private static String inhalt(Part teil) {
        try {
            return teil.getContent().toString();
        } catch (IOException | MessagingException e) {
            return "";
        }
    }

    private static String htmlAlsText(String html) {
        try {
            HTMLEditorKit kit = new HTMLEditorKit();
            javax.swing.text.Document doc = kit.createDefaultDocument();
            doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
            kit.read(new StringReader(html), doc, 0);
            return doc.getText(0, doc.getLength()).trim();
        } catch (Exception e) {
            return html.replaceAll("<[^>]*>", "");
        }
    }

    private static void zeile(StringBuilder html, String name, Address[] adressen) {
        if (adressen != null && adressen.length > 0) {
            StringBuilder text = new StringBuilder();
            for (Address a : adressen) {
                text.append(text.length() > 0 ? ", " : "").append(a.toString());
            }
            html.append("<tr><td>").append(name).append(":</td><td>").append(escape(text.toString())).append("</td></tr>");
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
