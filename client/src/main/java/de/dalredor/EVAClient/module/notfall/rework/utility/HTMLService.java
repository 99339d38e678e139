package de.dalredor.EVAClient.module.notfall.rework.utility;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAClient.module.notfall.tools.Browser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Base64;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Wandelt einen Base64-kodierten Datensatz (NFD, DPE, eMP) mit einem Stylesheet in eine HTML-Datei
 * und öffnet sie im Browser.
 */
public class HTMLService {

    /**
     * Das Stylesheet heißt &lt;stylesheet&gt;_abasoft.xsl und liegt im Verzeichnis PROG/TICLIENT des evaext
     * (wie bei der alten Übersicht); fehlt es dort, wird das mitgelieferte /notfall/stylesheet.xsl genommen.
     * Die HTML-Datei wird unter &lt;Basis&gt;/&lt;Ordner&gt;/&lt;UCI&gt;/&lt;Dateiname&gt;.html abgelegt.
     *
     * @return null, wenn die Datei geöffnet wurde, sonst der Fehlertext
     */
    public static String openHtmlFile(EVAClientInterface evaClient, String base64Xml, String htmlFileName, String stylesheet) {
        return openHtmlFile(evaClient, base64Xml, htmlFileName, stylesheet, "NFDM");
    }

    public static String openHtmlFile(EVAClientInterface evaClient, String base64Xml, String htmlFileName, String stylesheet, String folder) {
        if (base64Xml == null || base64Xml.isEmpty()) {
            return "Der Datensatz konnte nicht aus der Datenbank gelesen werden.";
        }
        String sep = File.separator;
        String base = !evaClient.isStartFromIde() ? evaClient.getPathToEvaextEio() + sep + "PROG" + sep + "TICLIENT" + sep
                : new File("").getAbsolutePath() + sep;
        File htmlFile = new File(base + folder + sep + evaClient.getUCI().toUpperCase() + sep + htmlFileName + ".html");
        File xslFile = new File(base + stylesheet + "_abasoft.xsl");
        try (InputStream xsl = xslFile.exists() ? new java.io.FileInputStream(xslFile)
                : HTMLService.class.getResourceAsStream("/notfall/stylesheet.xsl")) {
            byte[] xml = Base64.getMimeDecoder().decode(base64Xml);
            htmlFile.getParentFile().mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
            transformer.transform(new StreamSource(new ByteArrayInputStream(xml)), new StreamResult(htmlFile));
        } catch (Exception e) {
            TILog.getInstance().writeToLog("SEVERE", "HTML-Datei konnte nicht erzeugt werden", e.getMessage(), false);
            return "Die HTML-Datei konnte nicht erzeugt werden: " + e.getMessage();
        }
        Browser browser = new Browser(evaClient.getLogger());
        browser.setFile(htmlFile);
        browser.execute();
        return null;
    }
}
