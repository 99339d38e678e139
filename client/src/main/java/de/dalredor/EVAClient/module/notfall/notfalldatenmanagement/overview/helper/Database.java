package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Diese Klasse soll als Behälter von Methoden dienen,
 * die einen direkten Zugriff auf die Datenbank beinhalten.
 * 
 * Dabei ist diese Klasse nicht dazu gedacht,
 * Instanzen von ihr zu erstellen,
 * sondern um ihre Methoden statisch ansteuern zu können.
 */
public final class Database {

    /**
     * Es ist nicht vorgesehen,
     * diese Klasse mit Objekten zu verwenden.
     * Die Verwendungsart ist in der Klassenbeschreibung zu entnehmen.
     */
    private Database() {
    }

    /**
     * Verdoppelt Anführungszeichen, damit der Wert als M-Stringliteral verwendet werden kann.
     */
    private static String escape(final String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Liefert eine Kopie der Parameter, in der alle Strings ab dem Index from maskiert sind.
     */
    private static Object[] escapeStrings(final Object[] params, final int from) {
        Object[] copy = Arrays.copyOf(params, params.length, Object[].class);
        for(int i = from; i < copy.length; i++) {
            if(copy[i] instanceof String) {
                copy[i] = escape((String) copy[i]);
            }
        }
        return copy;
    }

    /**
     * Diese statische Methode wandelt einen String, der XML Struktur hat,
     * in ein Dokument um, das für eine spätere Verwendung bereitgestellt werden kann.
     *
     * @param logger
     *        Hier wird der Logger der EVA-Anwendung übergeben
     *
     * @param inXML
     *        Hier wird der XML-konforme String erwartet,
     *        der in ein Dokument umgewandelt werden soll
     *
     * @return
     *        Es wird das generierte Dokument zurückgegeben oder null, falls eine Exception eingetreten ist.
     */
    public static Document parseXMLString(Logger logger, final String inXML) {

        try {
            SAXReader reader = new SAXReader();
            // Externe Entitäten und DTDs werden nicht nachgeladen
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            InputSource sourceXML = new InputSource(new StringReader(inXML));
            Document dom = reader.read(sourceXML);

            return dom;
        } catch(DocumentException | SAXException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return null; // keine Daten wurden geladen
    }

    /**
     * @param sep
     *        Hier wird das Dateitrennzeichen übergeben
     *
     * @return
     *        Es wird der Relative Pfad des NFD Ordners zurückgegeben
     */
    private static String getNFDFolder(final String sep) {
        return String.format("%s%s%s%s", "NFDM", sep, "NFD", sep);
    }

    /**
     * Diese statische Methode stellt den Pfad und den Dateinamen
     * für eine höchstwahrscheinlich abzuspeichernde HTML-Datei zur Verfügung.
     *
     * @param evaClient
     *        Hier sollte der EVAClient Parameter aus dem, diese Methode aufrufenden Modul übergeben werden
     *
     * @param pnr
     *        Hier wird die für dieses Dokument geltende Patientennummer übergeben
     *
     * @param datum
     *        Hier wird der Dokumenterstellungsdatum des Dokuments übergeben
     *
     * @param time
     *        Hier wird die Dokumenterstellungszeit des Dokuments übergeben
     *
     * @return
     *        Es wird der Pfad zur entsprechenden HTML-Datei zurückgegeben
     */
    public static String getHTMLFilename(EVAClientInterface evaClient, final String pnr, final String datum,
            final String time) {

        String uci = evaClient.getUCI();
        String sep = File.separator;
        final File testFile = new File("");

        String pfad = String.format("%s%s%s",
                // Hier wird zwischen Produktiv/Dev-Pfad unterschieden
                !evaClient.isStartFromIde() ? evaClient.getPathToEvaextEio() + sep + "PROG" + sep + "TICLIENT" + sep
                : Mappings.correctPath(testFile.getAbsolutePath()),
                // And goes on getting the rest of the path
                getNFDFolder(sep), uci.toUpperCase() + sep);
        String fileName = String.format("%s%s_%s_%s.html", pfad, pnr, datum, time);

        return fileName;
    }

    /**
     * Diese statische Methode ist dazu gedacht,
     * die Limitdaten für die Datenbank zur Verfügung zu stellen.
     * 
     * @param evaConnector
     *        Hier bitte den Connector übergeben
     * 
     * @param uci
     *        Hier bitte die UCI übergeben
     * 
     * @param logger
     *        Hier bitte den Logger übergeben
     * 
     * @param params
     *        Hier bitte die Parameter für den M-Befehl übergeben
     * @return
     *        Es wird das Limit zurückgegeben oder 0, falls keines ermittelt werden konnte
     */
    public static int getLimitNFD(EVAConnector evaConnector, String uci, Logger logger, Object... params) {

        int retVal = 0;
        final String anweisung = MessageFormat.format("W $$GETLIM^TIVER05({0},\"{1}\",\"{2}\")", escapeStrings(params, 1));

        try {
            String ergebnis = evaConnector.executeCommand(uci, anweisung);
            if(!ergebnis.equals("")) {
                retVal = Integer.parseInt(ergebnis);
            }

        } catch(MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
        return retVal;
    }

    /**
     * Diese statische Methode ist dazu gedacht,
     * die benötigten Base64 Daten für die Datenbank zur Verfügung zu stellen.
     * 
     * @param evaConnector
     *        Hier bitte den Connector übergeben
     * 
     * @param uci
     *        Hier bitte die UCI übergeben
     * 
     * @param logger
     *        Hier bitte den Logger übergeben
     * 
     * @param params
     *        Hier bitte die Parameter für den M-Befehl übergeben, der letzte ist das Limit
     * @return
     *        Es wird das NFD in base64 codiert zurückgegeben
     */
    public static StringBuilder getBase64NFD(EVAConnector evaConnector, String uci, Logger logger, Object... params) {
        final StringBuilder retVal = new StringBuilder();
        final int size = params.length;
        final int limit = (int) params[size - 1];

        try {
            for(int index = 0; index < limit; index++) {
                // Um sicherzustellen,
                // dass jedes Mal die richtige Angabe für n, also den Index, gemacht wird,
                // wird dieser Wert jedes Mal neu gesetzt
                params[size - 1] = index + 1;
                Object[] args = escapeStrings(params, 1);
                args[0] = String.valueOf(args[0]);
                args[size - 1] = String.valueOf(index + 1);
                String statement = MessageFormat.format("W $$GETB64^TIVER05({0},\"{1}\",\"{2}\",\"{3}\")", args);
                String result = evaConnector.executeCommandWithoutStringTranslation(uci, statement);

                if(!result.equals("")) {
                    retVal.append(result);
                }
            }
        } catch(MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
            // Unvollständige Daten werden nicht zurückgegeben
            retVal.setLength(0);
        }

        return retVal;
    }

    /**
     * Diese statische Methode ist darauf ausgelegt,
     * aus dem Globalen NFDMDATA(...) einen Eintrag zu löschen.
     *
     * @param evaConnector
     *        Hier wird der Connector übergeben
     *
     * @param uci
     *        Hier sollte eine uci übergeben werden
     *
     * @param logger
     *        Hier wird der Logger übergeben
     *
     * @param input
     *        <code> String </code> - Die durch ^ getrennten Angaben des Eintrags
     */
    public static void deleteDS(EVAConnector evaConnector, String uci, Logger logger,
            final String input) {

        Object[] params = input.split("\\^", -1);

        String statement = String.format("W $$DELETE^TIVER05(%s,\"%s\",\"%s\")", escapeStrings(params, 1));

        try {
            String result = evaConnector.executeCommand(uci, statement);

            if(result.equals("1")) {
                logger.log(Level.FINEST, "Es wurde ein Eintrag gelöscht");
            }

        } catch(MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
        }
    }

    /**
     * Diese statische Methode ist darauf ausgelegt,
     * nur eine bestimmte HTML-Datei zum Löschen vorzumerken.
     *
     * @param evaClient
     *        Hier wird der EVAClient Parameter vom NFD Dokumentenmanagement übergeben
     *
     * @param input
     *        Hier werden Patientennummer, Datum und Uhrzeit übergeben...
     *        Das Erwartete Format sieht so aus:
     *        Patientennummer^Datum^Uhrzeit
     */
    public static void deleteHTMLFile(EVAClientInterface evaClient, final String input) {
        Logger logger = evaClient.getLogger();

        // Hier wird input gesplittet...
        Object[] params = input.split("\\^", -1);

        String filename = getHTMLFilename(evaClient, (String) params[0], (String) params[1],
                ((String) params[2]).replaceAll(":", "-"));
        File toDelete = new File(filename);

        // Die Datei wird in der Liste der zu löschenden Dateien vermerkt
        File markedForErasing = new File(toDelete.getParentFile().toPath().toString() + File.separator + "markedForErasing");
        toDelete.deleteOnExit();
        
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(markedForErasing, true),
                Charset.forName("UTF-8"))) {
            writer.write(filename + "\n");
        } catch(IOException ex) {
            logger.log(Level.SEVERE, "Die Dateischreibung der Datei \"{0}\" verursachte Probleme",
                    markedForErasing.toString());
        }
    }

    /**
     * Diese statische Methode löscht die in der markedForErasing aufgelisteten Dateien
     * und anschließend die Liste selbst.
     * 
     * @param evaClient
     *        Hier wird der EVAClient Parameter übergeben
     */
    public static void deleteTrash(EVAClientInterface evaClient) {
        Logger logger = evaClient.getLogger();
        String uci = evaClient.getUCI();
        String sep = File.separator;
        final File testFile = new File("");

        String pfad = String.format("%s%s%s",
                // Hier wird zwischen Produktiv/Dev-Pfad unterschieden
                !evaClient.isStartFromIde() ? evaClient.getPathToEvaextEio() + sep + "PROG" + sep + "TICLIENT" + sep : Mappings.correctPath(testFile.getAbsolutePath()),
                // And goes on getting the rest of the path
                getNFDFolder(sep), uci.toUpperCase() + sep);
        File marked = new File(pfad + sep + "markedForErasing");
        
        if(marked.exists()) {
            try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(marked), Charset.forName("UTF-8")))) {
                Stream<String> content = br.lines();
                
                for(Object obj : content.toArray()) {
                    File fObj = new File((String) obj);
                    fObj.delete();
                }
            } catch(IOException ex) {
                logger.log(Level.SEVERE, "Die Datei konnte nicht gelesen werden");
            }
            
            marked.delete();
        }
    }

    public static void storeNFDInformation(EVAConnector evaConnector, Logger logger, String uci, String eio, 
            final String information) {

        String statement = String.format("S ^NFDMDATA(\"OBJINF\",%s)=\"%s\"", eio, escape(information));
        
        try {
            String result = evaConnector.executeCommand(uci, statement);
            
            if(result.equals("")) {
                logger.log(Level.FINEST, "Es wurde ein Datensatz gespeichert");
            }
        } catch(MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
        } 
    } 

    public static String loadNFDInformation(EVAConnector evaConnector, Logger logger, String uci, String eio) {

        String statement = String.format("W $G(^NFDMDATA(\"OBJINF\",%s))", eio);
        
        try {
            String result = evaConnector.executeCommand(uci, statement);
            
            if(!result.equals("")) {
                logger.log(Level.FINEST, "Es wird ein Datensatz bearbeitet");
            }
            
            return result;
        } catch(MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
            return "";
        }
    }

    public static void killNFDInformation(EVAConnector evaConnector, Logger logger, String uci, String eio) {

        String statement = String.format("K ^NFDMDATA(\"OBJINF\",%s)", eio);
        
        try {
            String result = evaConnector.executeCommand(uci, statement);
            
            if(result.equals("")) {
                logger.log(Level.FINEST, "Der Global wurde zurückgesetzt");
            }
            
        } catch(MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
        }
    }
    
    public static String getHistorySize(EVAConnector evaConnector, Logger logger, String uci, String patientNumber, final String date, final String time) {
        String statement = String.format("W $$GETHISTS^TIVER05(\"%s\",\"%s\",\"%s\")", escape(patientNumber), escape(date), escape(time));
        String result = "";
        
        try {
            result = evaConnector.executeCommand(uci, statement);
        } catch(MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
        
        return result;
    }

    public static ArrayList<String> getHistory(EVAConnector evaConnector, Logger logger, String uci, String patientNumber, final String date, final String time) {
        ArrayList<String> history = new ArrayList<String>();
        
        String size = getHistorySize(evaConnector, logger, uci, patientNumber, date, time);
        int iSize = 0;
        
        try {
            size = size.equals("") ? "0" : size;
            iSize = Integer.parseInt(size);
        } catch(NumberFormatException ex) {
            logger.log(Level.WARNING, "Versuch einen nicht parsebaren String zu parsen", ex);
        }
        
        for(int index = 1; index <= iSize; index++) {

            String statement = String.format("W $$GETHISTC^TIVER05(\"%s\",\"%s\",\"%s\",%d)", escape(patientNumber), escape(date), escape(time), index);
            
            try {
                String result = evaConnector.executeCommand(uci, statement);

                if(!result.equals("")) {
                    history.add(result);
                }
            } catch(MumpsExecuteException | RemoteException ex) {
                logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
            }
        }
        
        return history;
    }

    public static void updateHistoryAndRecords(EVAConnector evaConnector, Logger logger, String uci,
            String patientNumber, String oldDate, String oldTime, String newDate, String newTime) {
        try {
            String statement = String.format("D updateHistoryAndRecords^TIVER05(%s,\"%s\",\"%s\",\"%s\",\"%s\")",
                    patientNumber, escape(oldDate), escape(oldTime), escape(newDate), escape(newTime));
            evaConnector.executeCommand(uci, statement);
        } catch(MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }
}
