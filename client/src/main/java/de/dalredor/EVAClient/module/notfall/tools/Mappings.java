package de.dalredor.EVAClient.module.notfall.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.HTMLWriter;
import org.dom4j.io.OutputFormat;

/**
 * Static helpers that convert values between the internal M format, the DTA format and the TI
 * format, and render an XML document to an HTML file.
 */
public final class Mappings {

    private Mappings() {
    }

    /**
     * Wandelt das eVA-interne Kürzel für das Geschlecht in den entsprechenden
     * Wert für DTA um
     *
     * @param genderAbbrev einzelnes Kürzel des EVA-Geschlechts
     * @return Geschlecht voll ausgeschrieben (genutzt für DTA)
     */
    public static final String mapGender(String genderAbbrev) {
        String result;
        // Matches exactly and is case-sensitive. Unknown abbreviations give "", and a null
        // argument throws NullPointerException.
        switch ( genderAbbrev ) {
            case "M":
                result = "männlich";
                break;
            case "W":
                result = "weiblich";
                break;
            case "U":
                result = "unbekannt";
                break;
            case "X":
                result = "unbestimmt";
                break;
            case "D":
                result = "divers";
                break;
            default:
                result = "";
                break;
        }

        return result;
    }

    /**
     * Wandelt das String-Pendant von Gender nach DTA wieder in das MUMPS
     * konforme Kürzel um. Für TIX01 oder Notfalldaten (TIX) Ausgabe
     *
     * @param gender Gender voll aus DTA
     * @return Gender-Kürzel
     */
    public static final String remapGender(String gender) {
        String result;

        // Inverse of mapGender. Each of the five texts maps back to the abbreviation it came from,
        // and any other text gives "".
        switch ( gender ) {
            case "männlich":
                result = "M";
                break;
            case "weiblich":
                result = "W";
                break;
            case "unbekannt":
                result = "U";
                break;
            case "unbestimmt":
                result = "X";
                break;
            case "divers":
                result = "D";
                break;
            default:
                result = "";
                break;
        }

        return result;
    }

    /**
     * Wandelt einen Wahrheitswert in die TI-Form 1 bzw. 0 um
     *
     * @param input true / false für ja/nein
     * @return "1" für ja, "0" für nein
     */
    public static final String mapYesNo(boolean input) {
        String result = input ? "1" : !input ? "0" : "";
        return result;
    }

    /**
     * Setzt 1 und 0 in ja/nein um
     *
     * @param input 1 / 0
     * @return ja / nein - bzw. leerer String
     */
    public static final String remapYesNo(String input) {
        // Throws on null. Any value other than "1" or "0" gives "".
        String result = input.equals("1") ? "ja" : input.equals("0") ? "nein" : "";
        return result;
    }

    /**
     * TI "Ja-Nein-Formate" Wert in bool extrahieren
     */
    public static final Boolean remapYesNoValue(String input) {
        boolean result = false;

        // Null, "0" and every other value give false, so the returned Boolean is never null.
        if ( input != null ) {
            result = input.equals("1") ? true : input.equals("0") ? result : result;
        }

        return result;
    }

    /**
     * Ersetzt die Punkte im Datum durch Bindestriche
     *
     * @return Formatiertes Datum für MUMPS
     */
    public static final String formatDate(String input) {
        // Throws on null. The dot is escaped because an unescaped "." in the regex would replace
        // every character. "DD.MM.YYYY" becomes "DD-MM-YYYY".
        if ( input.isEmpty() ) {
            return "";
        }
        return input.replaceAll("\\.", "-");
    }

    /**
     * Konvertiert das MUMPS - Datum für TIX01 / TIX In eine ISO Form
     *
     * @param date MUMPS - Datum
     * @return Datum in ISO
     */
    public static final String mapLocalDate(String date) {
        StringBuilder result = new StringBuilder();

        // Expects YYYYMMDD and returns "YYYY-MM-DD". Characters after the eighth are dropped, and
        // a non-empty input shorter than 8 characters throws StringIndexOutOfBoundsException.
        if ( ( date != null ) && !date.isEmpty() ) {
            /** Formatiere Datum */
            result.append(date.substring(0, 4)).
                    append("-").
                    append(date.substring(4, 6)).
                    append("-").
                    append(date.substring(6, 8));
        } else {
            return "";
        }
        return result.toString();
    }

    /**
     * Formatiert Geburtsdatum um für DTA Import
     *
     * @param birthday Geburtsdatum im MUMPS Syntax
     * @return Konvertiertes Geburtsdatum
     */
    public static final String mapDate(String birthday) {

        StringBuilder result = new StringBuilder();

        if ( birthday == null ) {
            return "";
        }

        if ( birthday.isEmpty() ) {
            return "";
        }

        /** Formatiere Datum */
        result.append(birthday.substring(6, 8)).
                append(".").
                append(birthday.substring(4, 6)).
                append(".").
                append(birthday.substring(0, 4));
        return result.toString();
    }

    /**
     * Datum vom DTA-Format ins MUMPS-Format umrechnen.
     *
     * @param input Datum aus dem DTA-Format
     * @return Datum im MUMPS-Format
     */
    public static final String remapDate(String input) {
        String result = "";

        // Throws on null. Anything other than exactly three dot-separated parts gives "". The
        // parts are joined unpadded, so "D.M.YYYY" gives "YYYYMD".
        String[] datumSplit = input.split("\\.");
        if ( datumSplit.length == 3 ) {
            /**
             * Jahr, Monat, Tag
             */
            result = datumSplit[2] + datumSplit[1] + datumSplit[0];
        }

        return result;
    }

    /**
     * Setzt Berechtigungsstufe aus TIX01 (für DTAImport) um
     *
     * @param incoming Kürzel des Berechtigungsstate
     * @return Auflistung des Berechtigungslevels
     */
    public static final String mapState(String incoming) {
        // Throws on null. Values other than "0" or "1" give "".
        return incoming.equals("0") ? "lesen" : incoming.equals("1") ? "lesen und schreiben" : "";
    }

    /**
     * Setzt Berechtigungsstufe aus DTA (TIX01) in übliches Kürzel um
     *
     * @param incoming Auflistung des Berechtigungslevels
     * @return Kürzel des Berechtigungsstate
     */
    public static final String remapState(String incoming) {
        return incoming.equals("lesen") ? "0" : incoming.equals("lesen und schreiben") ? "1" : "";
    }

    /**
     * Prüft, welches Betriebssystem vorliegt, und übergibt dementsprechend den
     * Pfad zu den Stylesheets
     *
     * @param absolutePath Pfad einer Datei im Ablageverzeichnis
     * @return Pfad zu den Stylesheets
     */
    public static final Object correctPath(String absolutePath) {

        // The check is a case-insensitive "win" prefix. If the path lacks the matching separator,
        // lastIndexOf returns -1 and substring throws. The result keeps a trailing separator.
        String operatingSystem = System.getProperty("os.name");
        Object obj;

        if ( operatingSystem.toLowerCase().startsWith("win") ) {
            obj = absolutePath.substring(0, absolutePath.lastIndexOf("\\")) + "\\TIClientTLS\\";
        } else {
            obj = absolutePath.substring(0, absolutePath.lastIndexOf("/")) + "/ticlienttls/";
        }

        return obj;
    }

    private static Document transformXMLDocument(Document dom, String pfad, String type) throws TransformerException {

        // A new Transformer is compiled from the stylesheet on every call. For type "notfall" the
        // file is pfad/stylesheet_nfdm_notfall_abasoft.xsl.
        DocumentResult htmlDocument = new DocumentResult();
        String sep = File.separator;

        /**
         * Transformationsschritt von DOM -> HTMLDocument
         *
         */
        Transformer transformer = TransformerFactory.newInstance().
                newTransformer(new StreamSource(pfad + sep + "stylesheet_nfdm_" + type + "_abasoft.xsl"));

        DocumentSource xmlDocument = new DocumentSource(dom);
        transformer.transform(xmlDocument, htmlDocument);

        return htmlDocument.getDocument();
    }

    /**
     * Erzeugt einen HTML Textstring direkt aus dem Document-Pendant (DOM) des
     * XML-String und speichert diesen anschließend im File. Das Styling dieses
     * Dokuments ist im Stylesheet "stylesheet_nfdm_[type]_abasoft.xsl"
     * implementiert
     *
     * @param logger Logger für Statusmeldungen
     * @param dom Document-XML
     * @param saveHTMLFileName Speicherort des HTML-File
     * @param type Typ der anzuzeigenden Daten (z.B "notfall")
     * @throws IOException
     * @throws TransformerException
     */
    public static final void prettyHTMLSave(Logger logger, Document dom, String saveHTMLFileName, String type) throws IOException, TransformerException {
        File htmlFile = new File(saveHTMLFileName);
        /**
         * Mache die Verzeichnisse, sofern nicht vorhanden
         */
        htmlFile.getParentFile().mkdirs();

        // The stylesheet directory is four levels above the HTML file. For base/a/b/c/out.html,
        // pfad is "base". A shorter path makes this chain throw NullPointerException.
        String pfad = htmlFile.getParentFile().getParentFile().getParentFile().getParent();

        // The transformation runs before the file is opened, so a stylesheet failure leaves any
        // existing file untouched.
        Document htmlDocument = transformXMLDocument(dom, pfad, type);

        logger.log(Level.INFO, " >>> {0} <<<", pfad);

        OutputFormat format = OutputFormat.createPrettyPrint();
        // Writes empty elements as open/close pairs, because self-closing non-void tags are not
        // valid HTML. No XML declaration is written.
        format.setExpandEmptyElements(true);
        format.setSuppressDeclaration(true);

        // The output is rendered into memory and then written as UTF-8 bytes, so the platform
        // default charset does not affect the file.
        StringWriter stringWriter = new StringWriter();
        HTMLWriter htmlWriter = new HTMLWriter(stringWriter, format);

        if ( !htmlFile.exists() ) {
            htmlFile.createNewFile();
        }

        // Opening the stream truncates an existing file before the null check below.
        try (FileOutputStream htmlFileOutputStream = new FileOutputStream(htmlFile)) {
            if ( htmlDocument != null ) {
                logger.log(Level.INFO, "Versuch das HTML-Dokument zu schreiben");
                htmlWriter.write(htmlDocument);
                String content = stringWriter.toString();
                htmlFileOutputStream.write(content.getBytes(Charset.forName("UTF-8")));
                logger.log(Level.INFO, "HTML-Dokument wurde geschrieben");
            } else {
                throw new IOException("Es konnte kein HTML-Dokument geladen werden");
            }
        }
    }
}
