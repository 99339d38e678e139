package de.dalredor.EVAClient.helpers;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.HTMLWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Dieses Objekt nimmt einen von EVA kommenden XML-String entgegen und transformiert dessen Informationen mithilfe eines
 * angegebenen Stylsehheets in das Erscheinungsbild einer angegebenen HTML-Seite. Die belegte HTML-Seite wird
 * anschliessend im Standard-Web-Browser geoeffnet.
 */
public class XslTransformer
{

    /**
     * Set before every rethrown failure and empty after success; null before the first call.
     */
    private String errorDescription;

    public XslTransformer()
    {
    }

    /**
     * Diese Methode liest eine xml-Datei ein und übergibt deren Inhalt an
     * {@link #transformXmlString(String, String, String, String)}.
     * 
     * @param xmlFileName Pfad der einzulesenden xml-Datei
     * @param xslFileName xsl-Datei, welche die Transformationsbeschreibung enthält
     * @param apiID Präfix des Namens der temporären html-Datei
     * @param charset gibt an, welcher Zeichensatz für die Textkodierung verwendet werden soll Achte bei Änderungen der
     * gültigen Zeichensätze auf die korrekte Schreibweise
     * @throws DocumentException Der xml-Inhalt kann nicht eingelesen werden
     * @throws IOException Die xml-Datei kann nicht gelesen, die html-Datei nicht erzeugt, geschrieben oder geöffnet
     * werden
     * @throws TransformerException Fehler beim Transformieren von Daten zu einer html-Datei
     * @return Leerer String bei Erfolg
     */
    public String transformXmlFile(String xmlFileName, String xslFileName, String apiID, String charset)
        throws DocumentException, IOException, TransformerException
    {

        // The xml file is read as UTF-8. Lines are rejoined with the system
        // separator, including one after the last line. The charset argument only affects the
        // written HTML.
        try (BufferedReader bufferedReader = new BufferedReader(
            new InputStreamReader(new FileInputStream(xmlFileName), StandardCharsets.UTF_8)))
        {
            StringBuilder sbXml = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                sbXml.append(line);
                sbXml.append(System.lineSeparator());
            }
            return transformXmlString(sbXml.toString(), xslFileName, apiID, charset);

        }
        catch (IOException ex)
        {
            errorDescription = "Fehler beim Öffnen einer xml-Datei";
            throw ex;
        }
    }

    /**
     * Diese Methode liest die Daten eines xml-Strings ein, wendet die im xsl-Stylesheet hinterlegten Transformationen
     * an, schreibt das Ergebnis in eine temporäre html-Datei und öffnet diese im Standard-Web-Browser.
     * 
     * Schlägt einer der Schritte fehl, wird eine Fehlerbeschreibung gesetzt und die Exception weitergeworfen.
     * 
     * @param xmlData XML-Daten aus EVA
     * @param xslFileName xsl-Datei, welche die Transformationsbeschreibung enthält
     * @param apiID Präfix des Namens der temporären html-Datei
     * @param charset gibt an, welcher Zeichensatz für die Textkodierung verwendet werden soll Achte bei Änderungen der
     * gültigen Zeichensätze auf die korrekte Schreibweise
     * @throws DocumentException Der xml-String kann nicht eingelesen werden
     * @throws IOException Die html-Datei kann nicht erzeugt, geschrieben oder geöffnet werden
     * @throws TransformerException Fehler beim Transformieren von Daten zu einer html-Datei
     * @return Leerer String bei Erfolg
     * @throws java.nio.charset.UnsupportedCharsetException der angegebene Zeichensatz wird nicht unterstützt
     */
    public String transformXmlString(String xmlData, String xslFileName, String apiID, String charset)
        throws DocumentException, IOException, TransformerException
    {
        Document dom = null;
        // Reset so a successful run returns an empty string.
        errorDescription = "";

        try
        {
            SAXReader reader = new SAXReader();
            // Externe Entitäten und DTDs nicht laden
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            InputSource sourceXML = new InputSource(new StringReader(xmlData));

            dom = reader.read(sourceXML);
        }
        catch (SAXException ex)
        {
            // Also reached when the parser rejects one of the features set above, because
            // setFeature throws SAXException.
            errorDescription = "Fehler beim Erzeugen einer xml-Datei";
            throw new DocumentException(errorDescription, ex);
        }
        catch (DocumentException ex)
        {
            errorDescription = "Fehler beim Erzeugen einer xml-Datei";
            throw ex;
        }

        if (dom == null)
        {
            errorDescription = "Die xml-Daten konnten nicht verarbeitet werden";
            throw new DocumentException(errorDescription);
        }

        // Erzeuge temporäre Datei für die anzuzeigende html-Datei
        File htmlFile = null;
        try
        {
            // The prefix must have at least three characters, or createTempFile throws
            // IllegalArgumentException. A random part is inserted before ".html".
            htmlFile = File.createTempFile(apiID, ".html");
            // Löschen der temporären Datei beim Beenden der JVM
            htmlFile.deleteOnExit();
        }
        catch (IOException ex)
        {
            errorDescription = "Fehler beim Erzeugen einer temporären Datei";
            throw ex;
        }

        // Transformation
        DocumentResult htmlDocumentResult = new DocumentResult();
        DocumentSource xmlDocument = new DocumentSource(dom);
        // The stylesheet is read from xslFileName on every call. Stylesheet errors raise
        // TransformerConfigurationException, a subclass of TransformerException, so they get the
        // same message.
        try
        {
            /* Setup XSLT */
            Transformer transformer = TransformerFactory.newInstance().newTransformer(
                new StreamSource(xslFileName));

            /* Transform XML -> HTML */
            transformer.transform(xmlDocument, htmlDocumentResult);
        }
        catch (TransformerException ex)
        {
            errorDescription = "Fehler beim Transformieren von Daten zu einer html-Datei";
            throw ex;
        }

        /* Get the HTML Document */
        Document htmlDocument = htmlDocumentResult.getDocument();

        // Expanding empty elements writes e.g. <div></div> instead of <div/>, which HTML parsers
        // do not treat as closed. The XML declaration is left out.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setExpandEmptyElements(true);
        format.setSuppressDeclaration(true);
        StringWriter stringWriter = new StringWriter();
        HTMLWriter htmlWriter = new HTMLWriter(stringWriter, format);

        // Schreibe HTML-Dokument in eine Datei und beachte dabei den
        // zufälligen Dateinamen
        try (FileOutputStream htmlFileOutputStream = new FileOutputStream(htmlFile))
        {
            // The HTML is rendered into memory first and then encoded in a single write. An
            // unknown charset name throws an unchecked exception after the temporary file already
            // exists.
            htmlWriter.write(htmlDocument);

            String content = stringWriter.toString();
            // Create a charset object for the charset.
            htmlFileOutputStream.write(content.getBytes(Charset.forName(charset)));
        }
        catch (IOException ex)
        {
            errorDescription = "Fehler beim Schreiben einer html-Datei";
            throw ex;
        }

        // The file is already written at this point. Without desktop support it stays on disk
        // until the JVM exits, unopened.
        if (Desktop.isDesktopSupported())
        {
            try
            {
                // Initialisiere Web-Browser um die erstellte html-Datei "rendern" zu können
                Desktop.getDesktop().browse(htmlFile.toURI());
            }
            catch (IOException ex)
            {
                errorDescription = "Die HTML-Datei konnte nicht geöffnet werden";
                throw ex;
            }
        }
        else
        {
            errorDescription = "Desktop wird nicht unterstützt";
            throw new IOException(errorDescription);
        }
        // Always the empty string here.
        return errorDescription;
    }

    public String getErrorDescription()
    {
        return errorDescription;

    }
}
