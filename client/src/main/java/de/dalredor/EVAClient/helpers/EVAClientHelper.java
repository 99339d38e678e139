/*
 * Shows documents for the client and extracts mail attachments, using only static methods.
 * showFile sends mailto, http, https and ftp strings to the desktop mail program or browser, and
 * treats everything else as a local file for showPDFFile. showPDFFile tries the desktop handler
 * first and falls back to the embedded ICEpdf frame built by showPDFInInternalViewer. DALE-UV XML
 * is rendered by a separately started Java process. KV-Connect and KIM receipt XML is turned into
 * an HTML file by a bundled XSL stylesheet and then opened. Relative names such as "tmp", "jre"
 * and the jar names resolve against the working directory, and most failures are logged to the
 * given Logger and reported as false or null rather than thrown.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.DocumentViewController;
import org.xml.sax.SAXException;

/**
 * Keeps no fields, so the methods share no state beyond files on disk.
 */
public class EVAClientHelper
{

    /**
     * Anzeige einer PDF-Datei mit dem ICEpdf Viewer (es wird keine externe Anwendung gestartet)
     * 
     * @param file
     *            Datei mit pdf-Inhalt
     * @param frameTitle
     *            Fensterüberschrift
     */
    public static void showPDFInInternalViewer(File file, String frameTitle)
    {
        // build a controller
        SwingController controller = new SwingController();

        // Build a SwingViewFactory configured with the controller
        SwingViewBuilder factory = new SwingViewBuilder(controller);

        // Use the factory to build a JPanel that is pre-configured
        // with a complete, active Viewer UI.
        JPanel viewerComponentPanel = factory.buildViewerPanel();

        // add interactive mouse link annotation support via callback
        controller.getDocumentViewController()
                .setAnnotationCallback(new MyAnnotationCallback(controller.getDocumentViewController()));

        // Create a JFrame to display the panel in
        JFrame applicationFrame = new JFrame();
        // With a null title the frame keeps its default empty title.
        if (frameTitle != null) applicationFrame.setTitle(frameTitle);
        // Closing the viewer disposes only this frame, so the rest of the application keeps
        // running.
        applicationFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        applicationFrame.getContentPane().add(viewerComponentPanel);

        // Now that the GUI is all in place, we can try openning a PDF
        controller.openDocument(file.getAbsolutePath());

        // Seiteneinpassung festlegen
        controller.setPageFitMode(DocumentViewController.PAGE_FIT_WINDOW_WIDTH, true);

        // the controller handles the window events
        applicationFrame.addWindowListener(controller);

        // show the component
        applicationFrame.pack();
        // Runs after pack, so the packed width stays while the frame is stretched to the full
        // screen height.
        applicationFrame.setExtendedState(JFrame.MAXIMIZED_VERT);
        applicationFrame.setVisible(true);
    }

    /**
     * Writes data to tmp/~<number>/filename under the working directory and returns that file. A
     * null name, or null or empty data, throws IOException before anything is created.
     */
    public static File createTemporaryFile(String filename, byte[] data) throws IOException
    {
        if (filename == null) throw new IOException("Dateiname ist null");
        if (data == null || data.length < 1) throw new IOException("Keine Daten vorhanden");

        BufferedOutputStream bos = null;
        try
        {
            File tmpDir = new File("tmp");
            if (!tmpDir.exists())
            {
                if (!tmpDir.mkdir()) { throw new IOException("Das Verzeichnis " + tmpDir.getAbsolutePath()
                        + " konnte nicht erstellt werden"); }
            }
            // The subdirectory is named after the identity hash of a throwaway object; if a
            // directory of that name already exists it is reused rather than treated as an error.
            tmpDir = new File("tmp", "~" + new Object().hashCode());
            if (!tmpDir.exists())
            {
                if (!tmpDir.mkdir()) { throw new IOException("Das Verzeichnis " + tmpDir.getAbsolutePath()
                        + " konnte nicht erstellt werden"); }
            }
            File tmpFile = new File(tmpDir, filename);
            // deleteOnExit removes entries in reverse order of registration, so registering the
            // directory before the file deletes the file first and leaves the directory empty for
            // its own deletion.
            tmpDir.deleteOnExit();
            tmpFile.deleteOnExit();
            bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
            bos.write(data);
            return tmpFile;
        }
        finally
        {
            // Close errors are swallowed so that the returned file, or an exception thrown by the
            // write, is what reaches the caller.
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Anzeige einer Datei im lokalen Handler oder einer URL mit dem Webbrowser
     * 
     * @param fileOrURL
     *            Dateipfad oder URL, die angezeigt werden soll
     * @param frameTitle
     *            Fensterüberschrift
     * @return true, wenn die Datei bzw. URL angezeigt werden konnte
     */
    public static boolean showFile(String fileOrURL, String frameTitle, Logger logger)
    {
        // fileOrURL must not be null, since it is trimmed right away; success stays false unless a
        // desktop call returns normally.
        boolean success = false;
        fileOrURL = fileOrURL.trim();
        if (fileOrURL.toLowerCase().startsWith("mailto:") || fileOrURL.startsWith("http:")
                || fileOrURL.startsWith("https:") || fileOrURL.startsWith("ftp:"))
        {
            // Anzeige im Webbrowser bzw. Mailprogramm
            if (Desktop.isDesktopSupported())
            {
                try
                {
                    if (fileOrURL.toLowerCase().startsWith("mailto:"))
                    {
                        // Each comma is rewritten before the URI is built, e.g. "mailto:a@x,b@y"
                        // becomes "mailto:a@x%2C%20b@y".
                        Desktop.getDesktop().mail(new URI(fileOrURL.replace(",", "%2C%20")));
                        success = true;
                    }
                    else
                    {
                        Desktop.getDesktop().browse(new URI(fileOrURL));
                        success = true;
                    }
                }
                catch (IOException | URISyntaxException | UnsupportedOperationException e)
                {
                    logger.log(Level.WARNING, "Fehler bei URL-Anzeige", e);
                }
            }
            else
            {
                // A fresh Exception is logged only to record the call stack leading here.
                logger.log(Level.WARNING, "Kein Java-Desktop-Support.", new Exception());
            }
        }
        else
        {
            // Any non-URL string is taken as a path, and showPDFFile also opens files that are not
            // PDFs.
            File pdfFile = new File(fileOrURL);
            success = showPDFFile(pdfFile, frameTitle, logger);
        }
        return success;
    }

    /**
     * Anzeige einer PDF-Datei mit Standardanwendung oder ICEpdf
     * 
     * @param pdfFile
     *            Datei mit pdf-Inhalt
     * @param frameTitle
     *            Fensterüberschrift
     */
    public static boolean showPDFFile(File pdfFile, String frameTitle, Logger logger)
    {
        // Returns false for a missing file. Otherwise it returns true once the desktop handler or
        // the ICEpdf frame has been given the file.
        logger.log(Level.FINE, "Anzeige von " + pdfFile.getAbsolutePath());
        if (!pdfFile.exists())
        {
            logger.log(Level.WARNING, pdfFile.getAbsolutePath() + " existiert nicht!");
            return false;
        }

        if (Desktop.isDesktopSupported())
        {
            // Unter Linux wird für PDF-Dateien der interne Viewer benutzt.
            boolean doOpen = true;
            // On Linux, names ending in ".pdf" (any case) skip the desktop handler; other file
            // types are still opened through it.
            if (pdfFile.getName().toLowerCase().endsWith(".pdf")
                    && System.getProperty("os.name").toLowerCase().contains("linux"))
            {
                doOpen = false;
                logger.log(Level.FINE,
                        "PDF wird nicht mit dem Betriebssystem geöffnet, stattdessen wird der ICEpdf-Viewer benutzt");
            }
            if (doOpen)
            {
                try
                {
                    // Returning here ends the method, so the ICEpdf fallback below runs only when
                    // opening was skipped, unsupported or failed.
                    Desktop.getDesktop().open(pdfFile);
                    return true;
                }
                catch (IllegalArgumentException | IOException | UnsupportedOperationException e1)
                {
                    logger.log(Level.WARNING, "Fehler bei Datei-Anzeige", e1);
                }
            }
        }
        else
        {
            logger.log(Level.FINE, "Kein Java-Desktop-Support vorhanden");
        }

        // The fallback applies only to ".pdf" names; for example, "x.txt" on a system without
        // desktop support returns false.
        if (pdfFile.getName().toLowerCase().endsWith(".pdf"))
        {
            showPDFInInternalViewer(pdfFile, frameTitle);
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as the rendering process has started; it does not wait for the PDF.
     * nTyp must not be null, since it is trimmed.
     */
    public static boolean showDUVFile(File xmlFile, String typ, String nTyp, Logger logger)
    {
        logger.log(Level.FINE, "Anzeige von " + xmlFile.getAbsolutePath());
        if (!xmlFile.exists())
        {
            logger.log(Level.WARNING, "Die Datei " + xmlFile.getAbsolutePath() + " existiert nicht");
            return false;
        }

        // Muster für DALE-UV Version ermitteln:
        nTyp = nTyp.trim();
        // An empty version is read from the XML itself: the first unh_2 value is split on ':' and
        // its second field is used, so "A:22" yields "22".
        if (nTyp.isEmpty())
        {
            try
            {
                // External entities and external DTDs are switched off before the file is parsed.
                SAXReader reader = new SAXReader();
                // keine externen Entitäten/DTDs auflösen
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // valueOf yields "" when no node matches; "".split(":") gives one element, so nTyp
                // stays empty and falls back to "19" below.
                String[] unh2 = reader.read(xmlFile).valueOf("//unh//unh_2").split(":");
                if (unh2.length > 1) nTyp = unh2[1];
            }
            catch (DocumentException | SAXException e)
            {
                logger.log(Level.WARNING, "Die Datei " + xmlFile.getAbsolutePath()
                        + " konnte nicht als XML-Dokument eingelesen werden", e);
            }
            if (nTyp.isEmpty()) nTyp = "19"; // Default-Wert
        }
        // Only versions 22, 19 and 17 get past this point; any other value, including one read
        // from the file, ends in the error dialog and false.
        if (!nTyp.equals("22") && !nTyp.equals("19") && !nTyp.equals("17"))
        {
            JOptionPane.showMessageDialog(null,
                    "Fehler beim Erzeugen der DALE-UV-PDF-Datei:\n" + "Die veraltete DALE-UV-Version " + nTyp
                            + " wird nicht mehr unterstützt.",
                    "EVA Arbeitsplatz V2", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else
        {
            LinkedList<String> parameters = new LinkedList<>();
            // The bundled runtime under jre/evaclient is used. On Windows the path ends in javaw,
            // which starts without a console window.
            String pathToJava = "jre" + File.separator + "evaclient" + File.separator + "bin" + File.separator + "java"
                    + (System.getProperty("os.name").toLowerCase().contains("windows") ? "w" : "");
            String pathSeparator = System.getProperty("path.separator");

            String versionNumber;
            switch (nTyp)
            {
                case "19":
                case "22":
                    // The version picks the library jar: 19 and 22 share the 6.0.2 library, and 17
                    // uses 4.0.0.
                    versionNumber = "6.0.2";
                    break;
                case "17":
                    versionNumber = "4.0.0";
                    break;
                default:
                    versionNumber = "3.1.1";
                    break;
            }

            final String jarVersion = versionNumber;
            parameters.add(pathToJava);
            parameters.add("-Dfile.encoding=ISO-8859-1");
            parameters.add("-cp");
            // On Linux this becomes
            // "Duv2Pdf.jar:evaclient_lib/daleuv2pdf_lib_v6.0.2.jar:evaclient.jar" for version 22;
            // the "/" inside the library path is literal on every platform.
            parameters.add("Duv2Pdf.jar" + pathSeparator + "evaclient_lib/daleuv2pdf_lib_v" + jarVersion + ".jar"
                    + pathSeparator + "evaclient.jar");
            parameters.add("de.dalredor.EVAClient.helpers.Duv2Pdf");
            parameters.add(xmlFile.getAbsolutePath());
            parameters.add(typ); // GKV/WBA
            parameters.add(nTyp); // Versionsnummer der DALE-UV
            ProcessBuilder pb = new ProcessBuilder(parameters.toArray(String[]::new));
            pb.directory(new File(System.getProperty("user.dir"))); // sets the current directory for this
                                                                    // ProcessBuilder
            File file;
            File tmpDir = new File("tmp");
            // typ "2" turns "a.xml" into tmp/a_GKV.pdf, "3" into tmp/a_WBA.pdf; replace swaps
            // every ".xml". Like Duv2Pdf's copy, a name ending in ".XML" etc. ends in ".xml" first.
            String xmlName = xmlFile.getName();
            if (!xmlName.endsWith(".xml"))
            {
                xmlName = (xmlName.toLowerCase().endsWith(".xml") ? xmlName.substring(0, xmlName.length() - 4) : xmlName) + ".xml";
            }
            switch (typ)
            {
                case "2": // GKV
                    file = new File(tmpDir + File.separator + xmlName.replace(".xml", "_GKV.pdf"));
                    break;
                case "3": // WBA
                    file = new File(tmpDir + File.separator + xmlName.replace(".xml", "_WBA.pdf"));
                    break;
                default:
                    // Any other typ gives a plain name, e.g. "a.xml" becomes tmp/a.pdf.
                    file = new File(tmpDir + File.separator + xmlName.replace(".xml", ".pdf"));
                    break;
            }
            File pdfFile = file;
            // Nothing is created here; only the expected output path is registered for deletion
            // when this JVM exits.
            pdfFile.deleteOnExit();
            StringBuilder paramString = new StringBuilder();
            for (String param : parameters)
            {
                paramString.append(param).append(" ");
            }
            // The logged command line joins the parameters with single spaces and no quoting, so
            // arguments that contain spaces are ambiguous in the log.
            logger.log(Level.INFO, "Starte " + paramString);
            try
            {
                // The process is neither waited on nor read from, so true means only that it could
                // be started.
                @SuppressWarnings("unused")
                Process p = pb.start();
                return true;
            }
            catch (IOException ex)
            {
                logger.log(Level.WARNING, "Fehler beim Anzeigen der DUV-PDF-Datei", ex);
                // A start failure is both logged and shown to the user before false is returned.
                JOptionPane.showMessageDialog(null, "Fehler beim Anzeigen der DUV-PDF-Datei", "EVA Arbeitsplatz V2",
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
    }

    /**
     * Anzeige einer KV-Connect-XML-Quittungsdatei mit Standardanwendung oder JDialog mit JEditorPane. Die XML-Quittungsdatei wird zuvor anhand des entsprechenden Stylesheets in eine temporäre HTML-Datei umgewandelt, die angezeigt wird.
     * 
     * @param xmlFile
     *            Datei mit xml-Inhalt
     * @param frameTitle
     *            Fensterüberschrift
     */
    public static boolean showKVCQuittung(File xmlFile, String frameTitle, Component parent, Logger logger)
    {
        // A file name containing "abdquittung" in any case selects the ABD stylesheet; every other
        // name selects the EDMP one.
        String xslResource;
        if (xmlFile.getName().toLowerCase().contains("abdquittung"))
            xslResource = "/kv-connect.abd.quittung.v1.000.xsl"; // Stylesheet für ABD-Quittungen
        else xslResource = "/kv-connect.edmp.quittung.v1.002.xsl"; // Stylesheet für EDMP-Quittungen

        InputStream is = null;
        try
        {
            is = EVAClientHelper.class.getResourceAsStream(xslResource);
            // The leading slash makes the lookup start at the classpath root.
            if (is == null)
            {
                logger.log(Level.WARNING, "Die Quelldatei " + xslResource + " konnte nicht geöffnet werden");
                return false;
            }
            StreamSource xslStream = new StreamSource(is);
            StreamSource xmlStream = new StreamSource(xmlFile);
            // The HTML goes next to the XML, e.g. q.xml becomes q.html; without ".xml" in the name
            // ".html" is appended to the name.
            File htmlFile = new File(xmlFile.getParent() + File.separator + (xmlFile.getName().contains(".xml") ? xmlFile.getName().replace(".xml", ".html") : xmlFile.getName() + ".html"));
            StreamResult htmlStream = new StreamResult(htmlFile);
            TransformerFactory factory = TransformerFactory.newInstance();
            // An empty ACCESS_EXTERNAL_DTD value stops the transformer from loading external DTDs.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            Transformer transformer = factory.newTransformer(xslStream);
            // The HTML file is written next to the XML file, and the existence check below guards
            // against a transform that produced no output.
            transformer.transform(xmlStream, htmlStream);
            if (!htmlFile.exists())
            {
                logger.log(Level.WARNING, "Die Datei " + htmlFile.getAbsolutePath() + " existiert nicht");
                return false;
            }
            // The generated HTML is removed when this JVM exits.
            htmlFile.deleteOnExit();

            if (Desktop.isDesktopSupported())
            {
                Desktop.getDesktop().open(htmlFile);
            }
            else
            {
                // Without desktop support the HTML file's URL is passed to ShowURLDialog instead.
                new ShowURLDialog(parent, logger, frameTitle, htmlFile.toURI().toURL(), "EVA", null);
            }
            return true;
        }
        catch (TransformerConfigurationException e)
        {
            // TransformerConfigurationException is a subtype of TransformerException, so
            // stylesheet compile errors land here and are logged the same way as the other
            // failures.
            logger.log(Level.WARNING, "Fehler bei Datei-Anzeige", e);
        }
        catch (TransformerException | IOException | UnsupportedOperationException e)
        {
            logger.log(Level.WARNING, "Fehler bei Datei-Anzeige", e);
        }
        finally
        {
            // The stream is closed by hand, and a failing close is ignored.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return false;
    }

    /**
     * Anzeige einer KIM-Quittungsdatei mit Standardanwendung oder JDialog mit JEditorPane. Die XML-Quittungsdatei wird zuvor anhand des entsprechenden Stylesheets in eine temporäre HTML-Datei umgewandelt, die angezeigt wird.
     * 
     * @param serviceId
     *            Service, für den ein Protokoll angezeigt werden soll
     * @param xmlFile
     *            Datei mit xml-Inhalt
     * @param frameTitle
     *            Fensterüberschrift
     */
    public static boolean showKimQuittung(String serviceId, File xmlFile, String frameTitle, Component parent, Logger logger)
    {
        String stylesheet;
        // serviceId "9" selects the protocol sheet, "5" the eHKS sheet, and any other value the
        // EDMP sheet; a null serviceId throws NullPointerException in the switch.
        switch (serviceId)
        {
            case "9": // Protokoll-Stylesheet
                stylesheet = "/protocol.xsl";
                break;
            case "5": // Stylesheet für eHKS-Quittungen
                stylesheet = "/ehks-quittung-stylesheet_V1.0.1.xsl";
                break;
            default: // Stylesheet für EDMP-Quittungen
                stylesheet = "/edmp-quittung-stylesheet_V1.0.1.xsl";
                break;
        }

        String xslResource = stylesheet;
        // try-with-resources closes the stylesheet stream and skips the close when the resource
        // was not found.
        try (InputStream is = EVAClientHelper.class.getResourceAsStream(xslResource);)
        {
            if (is == null)
            {
                logger.log(Level.WARNING, "Die Stylesheetdatei " + xslResource + " konnte nicht geöffnet werden");
                return false;
            }
            StreamSource xslStream = new StreamSource(is);
            StreamSource xmlStream = new StreamSource(xmlFile);
            // The ".xml" match is case-sensitive, so "k.xml" becomes "k.html" while "k.XML"
            // becomes "k.XML.html".
            File htmlFile = new File(xmlFile.getParent() + File.separator + (xmlFile.getName().contains(".xml") ? xmlFile.getName().replace(".xml", ".html") : xmlFile.getName() + ".html"));
            StreamResult htmlStream = new StreamResult(htmlFile);
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            Transformer transformer = factory.newTransformer(xslStream);
            transformer.transform(xmlStream, htmlStream);
            if (!htmlFile.exists())
            {
                logger.log(Level.WARNING, "Die Datei " + htmlFile.getAbsolutePath() + " existiert nicht");
                return false;
            }
            htmlFile.deleteOnExit();

            if (Desktop.isDesktopSupported())
            {
                Desktop.getDesktop().open(htmlFile);
            }
            else
            {
                new ShowURLDialog(parent, logger, frameTitle, htmlFile.toURI().toURL(), "EVA", null);
            }
            // Returns true once the HTML has been handed to the desktop or to the dialog.
            return true;
        }
        catch (TransformerException | IOException | UnsupportedOperationException e)
        {
            logger.log(Level.WARNING, "Fehler bei Anzeige der Quittungsdatei", e);
        }
        return false;
    }

    /**
     * Parses the stored mail and scans only its top-level parts. It returns the bytes of the first
     * part whose decoded file name equals attachmentName, ignoring case, and returns null when no
     * part matches, the content is not multipart, or reading fails.
     */
    public static byte[] getAttachmentDataFormMail(String mailFile, String attachmentName, Logger logger)
    {
        try (FileInputStream fis = new FileInputStream(mailFile))
        {
            // A session with empty properties is enough here, since the message is only parsed and
            // not sent.
            MimeMessage mimeMessage = new MimeMessage(Session.getInstance(new Properties()), fis);
            if (mimeMessage.getContent() instanceof MimeMultipart multiPart)
            {
                for (int i = 0; i < multiPart.getCount(); i++)
                {
                    BodyPart bodyPart = multiPart.getBodyPart(i);
                    String fileName = bodyPart.getFileName();
                    // Parts without a file name, such as the text body, are skipped.
                    if (fileName == null) continue;
                    try
                    {
                        // Encoded-word names are decoded first; if decoding fails, the raw name is
                        // still compared.
                        fileName = MimeUtility.decodeText(fileName);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        logger.log(Level.WARNING, "Fehler beim Mailanhang " + mailFile + " - " + attachmentName, e);
                    }
                    if (fileName.equalsIgnoreCase(attachmentName))
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(bodyPart.getSize());
                        // The data handler writes the part's content after its transfer encoding,
                        // such as base64, has been removed.
                        bodyPart.getDataHandler().writeTo(baos);
                        return baos.toByteArray();
                    }
                }
            }
        }
        catch (MessagingException | IOException e)
        {
            logger.log(Level.WARNING, "Fehler beim Mailanhang " + mailFile + " - " + attachmentName, e);
        }
        return null;
    }

}
