// Stand-in for Aspose.Words' Document: hands the document on to LibreOffice (soffice --headless,
// or the program named by the system property "soffice") to convert it to PDF, and counts the
// pages of that PDF with PDFBox. MHTML (load format 51) is opened through JavaMail first.
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class Document {
    private static final int MHTML = 51;
    private final int pageCount;

    public Document(InputStream stream) throws Exception {
        this(stream, new LoadOptions());
    }

    public Document(InputStream stream, LoadOptions loadOptions) throws Exception {
        byte[] daten = stream.readAllBytes();
        String endung = endung(daten);
        if (loadOptions.loadFormat == MHTML || endung.equals("mht")) {
            // the HTML (or plain text) part of the MHTML is what is laid out
            Part teil = textTeil(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(daten)), "text/html");
            if (teil == null) {
                throw new IOException("MHTML ohne HTML- oder Textteil");
            }
            endung = teil.isMimeType("text/html") ? "html" : "txt";
            daten = teil.getContent().toString().getBytes(StandardCharsets.UTF_8);
        }
        pageCount = seitenUeberPdf(daten, endung);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** The file type by its first bytes, as LibreOffice knows it by the file name. */
    private static String endung(byte[] d) {
        String kopf = new String(d, 0, Math.min(d.length, 512), StandardCharsets.ISO_8859_1).stripLeading();
        String klein = kopf.toLowerCase();
        if (d.length > 3 && (d[0] & 0xff) == 0xd0 && (d[1] & 0xff) == 0xcf && (d[2] & 0xff) == 0x11 && (d[3] & 0xff) == 0xe0) {
            return "doc";
        } else if (kopf.startsWith("PK")) {
            return "docx";
        } else if (kopf.startsWith("{\\rtf")) {
            return "rtf";
        } else if (klein.contains("<html") || klein.contains("<!doctype html")) {
            return "html";
        } else if (klein.startsWith("mime-version:") || klein.contains("multipart/related")) {
            return "mht";
        }
        return "txt";
    }

    /** the text part of a mail or part: the first of MIME type bevorzugt, else the first text part that is no attachment (also used by the mail stand-in) */
    public static Part textTeil(Part teil, String bevorzugt) throws Exception {
        if (teil.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) teil.getContent();
            Part ersatz = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part gefunden = textTeil(mp.getBodyPart(i), bevorzugt);
                if (gefunden != null && gefunden.isMimeType(bevorzugt)) {
                    return gefunden;
                } else if (ersatz == null) {
                    ersatz = gefunden;
                }
            }
            return ersatz;
        }
        return teil.isMimeType("text/*") && !Part.ATTACHMENT.equalsIgnoreCase(teil.getDisposition()) ? teil : null;
    }

    private static int seitenUeberPdf(byte[] daten, String endung) throws Exception {
        Path ordner = Files.createTempDirectory("aspose-words");
        try {
            Path quelle = ordner.resolve("dokument." + endung);
            Files.write(quelle, daten);
            Process p = new ProcessBuilder(System.getProperty("soffice", "soffice"), "--headless", "--norestore",
                    "-env:UserInstallation=" + ordner.resolve("profil").toUri(), "--convert-to", "pdf",
                    "--outdir", ordner.toString(), quelle.toString())
                    .redirectErrorStream(true).redirectOutput(ordner.resolve("soffice.log").toFile()).start();
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("LibreOffice hat die Umwandlung nicht in 120 s beendet");
            }
            File pdf = ordner.resolve("dokument.pdf").toFile();
            if (!pdf.isFile()) {
                throw new IOException("LibreOffice konnte das Dokument nicht umwandeln: "
                        + Files.readString(ordner.resolve("soffice.log"), StandardCharsets.ISO_8859_1).trim());
            }
            try (PDDocument doc = Loader.loadPDF(pdf)) {
                return doc.getNumberOfPages();
            }
        } finally {
            try (Stream<Path> alle = Files.walk(ordner)) {
                alle.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
