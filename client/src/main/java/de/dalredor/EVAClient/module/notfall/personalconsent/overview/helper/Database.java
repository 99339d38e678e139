package de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper;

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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Diese Klasse bietet eine Möglichkeit, mehrere Funktionen zu beherbergen, die dem Notfalldatenmanagement zur Verfügung stehen sollen und API relevant für die M-Schicht sind.
 */
public final class Database {

    /**
     * Bereite Werte für die Verwendung in M-String-Literalen vor, indem Anführungszeichen verdoppelt werden.
     *
     * @param values , die in eine M-Anweisung eingesetzt werden.
     * @return Kopie der Werte, in der alle Strings als Inhalt eines M-String-Literals verwendbar sind.
     */
    private static Object[] toMLiteralArgs(Object... values) {
        // Cloning leaves the caller's array unchanged. Only Strings are altered, each quote
        // doubled as an M literal needs, so ab"c becomes ab""c. Numbers and other objects pass
        // through for the formatter to render.
        final Object[] result = values.clone();
        for (int i = 0; i < result.length; i++) {
            if (result[i] instanceof String) {
                result[i] = ((String) result[i]).replace("\"", "\"\"");
            }
        }
        return result;
    }

    /**
     * Liest den String in der Variable inXML als XML-Dokument ein, um es als Object weiter zu verwenden.
     *
     * @param logger , um mögliche Fehler der parseXMLString-Methode zu loggen.
     * @param inXML  , als String im XML-Format.
     * @return Das übergebene XML-Dokument oder null bei einem Fehler.
     */
    public static Document parseXMLString(Logger logger, String inXML) {
        try {
            SAXReader reader = new SAXReader();
            /* Externe Entitäten nicht auflösen */
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            InputSource sourceXML = new InputSource(new StringReader(inXML));
            final Document dom = reader.read(sourceXML);
            return dom;
        } catch (DocumentException | SAXException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        // null is the only failure signal and the reason goes only to the log, so every caller
        // must check for null.
        return null;
    }

    /**
     * Erzeuge den Pfadnamen für den DPE-Ordner.
     *
     * @param sep , der String, der die Pfadstruktur sinnvoll abbildet, abhängig vom Betriebssystem. Zum Beispiel mit einem Slash oder Backslash.
     * @return Der String, dessen übergebene Parameter wohlgeformt sind.
     */
    public static String getDPEFolder(String sep) {
        // With "/" this yields "NFDM/DPE/". The trailing separator lets callers append the UCI
        // directly.
        final String formattedPath = MessageFormat.format("{0}{1}{2}{3}", "NFDM", sep, "DPE", sep);
        return formattedPath;
    }

    /**
     * Erzeuge den Pfadnamen einer noch zu erstellenden Datei für den DPE-Ordner.
     *
     * @param evaClient , aus dem die UCI erhalten wird.
     * @param pnr       , Patientennummer.
     * @param datum     , auf dessen Basis eine Datei unterschieden und mit ihr zusammen zu erstellen ist.
     * @param time      , auf dessen Basis eine Datei unterschieden und mit ihr zusammen zu erstellen ist.
     * @return Der String, dessen übergebene Parameter wohlgeformt sind und als Pfad für die noch zu erstellende Datei gelten.
     */
    public static String getHTMLFilename(EVAClientInterface evaClient, String pnr, String datum, String time) {
        /* UCI auslesen */
        final String uci = evaClient.getUCI();
        final String sep = File.separator;
        final File testFile = new File("");
        // Outside the IDE the base is <EIO path>/PROG/TICLIENT/. The UCI is upper-cased, so its
        // folder name does not depend on its spelling; with "/" and uci "abc" the result is base +
        // "NFDM/DPE/ABC/".
        final String pfad = MessageFormat.format("{0}{1}{2}",
                (!evaClient.isStartFromIde() ? evaClient.getPathToEvaextEio() + sep + "PROG" + sep + "TICLIENT" + sep : Mappings.correctPath(testFile.getAbsolutePath())),
                getDPEFolder(sep),
                uci.toUpperCase() + sep);
        // pnr, datum and time are Strings, so they are inserted unchanged. For example, 123, D and
        // T give <pfad>123_D_T.html.
        final String fileName = MessageFormat.format("{0}{1}_{2}_{3}.html", pfad, pnr, datum, time);
        return fileName;
    }

    /**
     * Unternimm den M-DB-Zugriff auf eine anonyme Datenstruktur für die URN für einen DPE-Datensatz.
     *
     * @param evaConnector , zum Bilden der DB-Anfrage.
     * @param uci          , der UCI für die DB-Verbindung.
     * @param logger       , für loggende Warnungen in der Verwendung dieser Methode.
     * @param params       , in denen der Patientenschlüssel enthalten ist, um/und eine neue URN für den kompletten DPE-Datensatz gebildet zu bekommen.
     * @return Die maximale Anzahl der Puffer, um einen zusammenhängenden Kodierungsblock aus Base64-Indizes zu erhalten.
     * Eine Null weist auf eine Begebenheit hin, die nicht Komplette Daten übergibt.
     */
    public static int getLimitDPE(EVAConnector evaConnector, String uci, Logger logger, Object... params) {
        /* Limit aus der Global holen */
        int retVal = 0;
        // The leading + makes M read the first value as a number, so a patient number like "0042"
        // reaches GetLimit as 42. The other values stay strings, and only the first three entries
        // of params are used.
        final String anweisung =
                MessageFormat.format("W $$GetLimit^TIVER06(+\"{0}\",\"{1}\",\"{2}\")", toMLiteralArgs(params));/* Anfrage an die Datenbank zum Ermitteln der Anzahl der Stripes */
        try {
            final String ergebnis = evaConnector.executeCommand(uci, anweisung);
            // An empty reply and a failed command both leave 0, so the caller cannot tell a
            // missing record from an error.
            if (!ergebnis.equals("")) {
                /* Es ist ein Datensatz vorhanden */
                retVal = Integer.parseInt(ergebnis); /* TODO: Ausnahmen werden nicht beachtet */
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
        }
        return retVal;
    }

    /**
     * Unternimm den M-DB-Zugriff auf eine anonyme Datenstruktur für die URN für einen DPE-Datensatz und bilde je Zugriff einen Datensatz-Anteil, um diese im Anschluss aneinander zu reihen.
     *
     * @param evaConnector , zum Bilden der DB-Anfrage.
     * @param uci          , der UCI für die DB-Verbindung.
     * @param logger       , für loggende Warnungen in der Verwendung dieser Methode.
     * @param params       , in denen der Patientenschlüssel enthalten ist; der letzte Parameter ist das Limit der abzufragenden Teile.
     * @return Base64-String, der den zusammengesetzten Base64-kodierten DPE-Datensatz enthält.
     * @see #getLimitDPE(EVAConnector, String, Logger, Object...)
     */
    public static StringBuilder getBase64DPE(EVAConnector evaConnector, String uci, Logger logger, Object... params) {
        final StringBuilder retVal = new StringBuilder();
        /* Das Limit ist der letzte Parameter */
        final int size = params.length;
        // The last element must be a boxed Integer, since the cast unboxes it. params needs four
        // entries to fill {0} to {3}. A limit of 0 or less skips the loop and yields an empty
        // builder, which prepareWritingRequest turns into -2.
        final int limit = (int) params[size - 1];

        // One failing part ends the whole loop, and an empty builder is returned instead of a
        // partial Base64 string.
        try {
            for (int index = 0; index < limit; ++index) {
                /* Erhalte einen Teil des DPE-Datensatzes. */
                params[size - 1] = String.valueOf(index + 1); /* Ersetze die potenzielle Zahl des letzten Indexes durch eine Iteration der Schleife. */
            /* Anfrage an die Datenbank zum Ermitteln eines Stripes */
                final String statement = MessageFormat.format("W $$GetBase64^TIVER06(+\"{0}\",\"{1}\",\"{2}\",\"{3}\")", toMLiteralArgs(params));
                final String result = evaConnector.executeCommand(uci, statement);
                if (!result.isEmpty()) {
                    /* Es wurde ein DPE-RSet Teil gebildet */
                    retVal.append(result);
                }
            }

        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
            retVal.setLength(0);
        }

        return retVal;
    }

    /**
     * Lösche einen zusammenhängenden Datenbank-Satz eines DPE-Datensatzes.
     *
     * @param evaConnector , zum Bilden der DB-Anfrage.
     * @param uci          , der UCI für die DB-Verbindung.
     * @param logger       , für loggende Warnungen in der Verwendung dieser Methode.
     * @param input        , Datensatz-String ("PNR^DATUM^ZEIT") zum Entfernen eines zusammenhängenden Datenbank-Satzes.
     */
    public static void deleteDS(EVAConnector evaConnector, String uci, Logger logger, String input) {
        final Object[] params = input.split("\\^");
        final String statement = MessageFormat.format("W $$DeleteRecord^TIVER06(+\"{0}\",\"{1}\",\"{2}\")", toMLiteralArgs(params));
        try {
            final String result = evaConnector.executeCommand(uci, statement);
            if (result.equals("1")) {
                logger.log(Level.FINEST, "Es wurde ein Eintrag gelöscht");
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
        }
    }

    /**
     * Markiere eine HTML-Datei des DPE-Ordners zum Löschen.
     * Bilde einen Pfadstring aus einer "PNR^DATUM^ZEIT" gesplitteten String.
     * Dadurch werden eindeutige Dateibenennungen enthalten.
     *
     * @param evaClient , aus dem die UCI erhalten wird.
     * @param input     , ein String, der einen Datensatz-Key enthalten muss, um die Datei zu lokalisieren.
     * @see #getHTMLFilename(EVAClientInterface, String, String, String)
     */
    public static void deleteHTMLFile(EVAClientInterface evaClient, String input) {
        final Logger logger = evaClient.getLogger();

        final Object[] params = input.split("\\^");
        // Input without exactly three ^-separated parts is ignored, with no log entry.
        if (params.length == 3) { /* Es müssen alle drei Parameter geschrieben worden sein. */
            // Colons in the time become dashes because Windows file names cannot contain ':', so
            // 12:30 appears as 12-30 in the name.
            final String filename = getHTMLFilename(evaClient, (String) params[0], (String) params[1], ((String) params[2]).replaceAll(":", "-"));
            final File toDelete = new File(filename);
            final File markedForErasing = new File(toDelete.getParentFile().toPath().toString() + File.separator + "markedForErasing");
            /* Markiere die Datei als in diesem Durchlauf unbrauchbar und nicht mehr verwendbar */
            toDelete.deleteOnExit();
            // Append mode keeps earlier entries, one path per line, so several marked files
            // accumulate. deleteTrash reads the list back with the same charset.
            try (final OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(markedForErasing, true), Charset.forName("ISO-8859-15"))) {
                /* Es wurde eine Datei angelegt. */
                fos.write(filename + "\n"); /* Schreib in die Datei eine neue Zeile mit dem Filenamen */
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Die Dateischreibung der Datei \"{0}\" verursachte Probleme", markedForErasing.toString());
            }
        }
    }

    /**
     * Lösche die markierten Dateien nach einem Durchlauf aus diesem Verzeichnis.
     *
     * @param evaClient , aus dem die UCI erhalten wird.
     */
    public static void deleteTrash(EVAClientInterface evaClient) {
        final Logger logger = evaClient.getLogger();
        final String uci = evaClient.getUCI();
        final String sep = File.separator;
        final File testFile = new File("");
        /* Basispfad */
        final String pfad =
                MessageFormat.format("{0}{1}{2}",
                        (!evaClient.isStartFromIde() ? evaClient.getPathToEvaextEio() + sep + "PROG" + sep + "TICLIENT" + sep : Mappings.correctPath(testFile.getAbsolutePath())),
                        getDPEFolder(sep),
                        uci.toUpperCase() + sep);

        // pfad already ends with a separator, and java.io.File collapses the doubled one. This
        // names the same list file that deleteHTMLFile appends to.
        final File marked = new File(pfad + sep + "markedForErasing");
        if (marked.exists()) {
            try (final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(marked), Charset.forName("ISO-8859-15")))) {
                final Stream<String> content = br.lines();
                // All lines are read before any deletion. The results of delete are ignored, so a
                // file that cannot be removed is forgotten once the list itself is deleted below.
                for (final Object obj : content.toArray()) {
                    final File fObj = new File((String) obj);
                    fObj.delete();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Die Datei konnte nicht gelesen werden");
            }
            // This runs whether or not reading succeeded, so the next run starts with an empty
            // list.
            marked.delete();
        }
    }

    /**
     * Frage in der M-Schicht den letzten Index der Historie eines Datensatzes ab.
     *
     * @param evaConnector  , für die DB-Anfrage mit möglichen Informationen, die bei der persönlichen Einverständniserklärung gespeichert werden.
     * @param logger        , für loggende Warnungen in der Verwendung dieser Methode.
     * @param uci           , der UCI für die DB-Verbindung.
     * @param patientNumber , eines Patienten.
     * @param date          , zum Identifizieren eines Datensatzes.
     * @param time          , zum Identifizieren eines Datensatzes.
     * @return Index als String oder ein leerer String, wenn der M-Befehl fehlschlug.
     */
    public static String getHistorySize(EVAConnector evaConnector, Logger logger, String uci, String patientNumber, String date, String time) {
        /* Aufbau des statement */
        final String statement = MessageFormat.format("W $$GetLastIndexOfHistory^TIVER06(\"{0}\",\"{1}\",\"{2}\")", toMLiteralArgs(patientNumber, date, time));
        // Unlike the DPE calls, the patient number is passed without +, so M receives it as the
        // string given. On failure the empty string is returned, and getHistory treats it as zero
        // entries.
        String result = "";
        try {
            /* Es wird ein mögliche Versions-Verwaltung aufgesucht */
            result = evaConnector.executeCommand(uci, statement);
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
        return result;
    }

    /**
     * Frage in der M-Schicht alle Historien-Einträge eines Datensatzes ab.
     *
     * @param evaConnector  , für die DB-Anfrage mit möglichen Informationen, die bei der persönlichen Einverständniserklärung gespeichert werden.
     * @param logger        , für loggende Warnungen in der Verwendung dieser Methode.
     * @param uci           , der UCI für die DB-Verbindung.
     * @param patientNumber , eines Patienten.
     * @param date          , zum Identifizieren eines Datensatzes.
     * @param time          , zum Identifizieren eines Datensatzes.
     * @return Alle nicht leeren Historien-Einträge eines Datensatzes.
     * @see #getHistorySize(EVAConnector, Logger, String, String, String, String)
     */
    public static ArrayList<String> getHistory(EVAConnector evaConnector, Logger logger, String uci, String patientNumber, String date, String time) {
        final ArrayList<String> history = new ArrayList<>();
        String size = getHistorySize(evaConnector, logger, uci, patientNumber, date, time);
        int iSize = 0;
        /* Es können selbst kein Index Datensätze gefunden worden sein */
        try {
            // An empty size and an unparsable one both end as 0, so no history records are
            // requested.
            size = size.equals("") ? "0" : size;
            iSize = Integer.parseInt(size);
        } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "Versuch einen nicht parsebaren String zu parsen", ex);
        }
        // Indices run from 1 to iSize inclusive. Empty replies and failed calls are skipped, so
        // the list can hold fewer than iSize entries.
        for (int index = 1; index <= iSize; ++index) {
            // index is an Integer placed unquoted in the M call. MessageFormat formats it with the
            // default locale's grouping, so values up to 999 appear as plain digits.
            final String statement = MessageFormat.format("W $$GetHistoryRecord^TIVER06(\"{0}\",\"{1}\",\"{2}\",{3})", toMLiteralArgs(patientNumber, date, time, index));
            try {
                final String result = evaConnector.executeCommand(uci, statement);
                if (!result.isEmpty()) {
                    /* Es wurde ein Historien-Eintrag gefunden */
                    history.add(result);
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
            }

        }
        return history;
    }

    /**
     * Speichere medizinische "Pseudo"-Inhalte in der DB.
     * Diese werden für die Bildung von DPE-Daten genutzt.
     *
     * @param evaConnector , für die DB-Anfrage mit möglichen Informationen, die bei der persönlichen Einverständniserklärung gespeichert werden.
     * @param logger       , für loggende Warnungen in der Verwendung dieser Methode.
     * @param uci          , der UCI für die DB-Verbindung.
     * @param eio          , EIO-Nummer des Arbeitsplatzes, um einen persönlichen Global anzulegen, der nacher gelöscht wird
     * @param information  , zu speichernder String mit den zu speichernden Informationen.
     */
    public static void storeDPEInformation(EVAConnector evaConnector, Logger logger, String uci, String eio, String information) {
        // The node is keyed by the EIO taken as a number, so each workstation has its own slot. A
        // second store for the same EIO replaces the earlier value.
        final String statement = MessageFormat.format("S ^DPEDATA(\"OBJINF\",+\"{0}\")=\"{1}\"", toMLiteralArgs(eio, information)); /* Anweisung zum Speichern der Informationen im Global ^DPEDATA */
        try {
            final String result = evaConnector.executeCommand(uci, statement);
            // A SET writes no output, so an empty reply is the normal outcome.
            if (result.equals("")) {
                /* Es wurde eine weitere Tabellenzelle im Global erstellt und mit Inhalten beschrieben */
                logger.log(Level.FINEST, "Es wurde ein Datensatz gespeichert");
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
        }
    }

    /**
     * Lade DPE-Daten aus der Datanbank.
     *
     * @param evaConnector , um eine Verbindung zur DB aufzubauen.
     * @param logger       , um Ausnahmen zu loggen.
     * @param uci          , um die Datenbank zu spezifizieren.
     * @param eio          , um nur die Daten des rufenden EIO zu bekommen.
     * @return String mit den DB-Daten.
     */
    public static String loadDPEInformation(EVAConnector evaConnector, Logger logger, String uci, String eio) {
        // $G yields an empty string when the node is absent, so an empty result means nothing is
        // stored. An M failure returns the same empty string below.
        final String statement = MessageFormat.format("W $G(^DPEDATA(\"OBJINF\",+\"{0}\"))", toMLiteralArgs(eio)); /* Anweisung zum Laden der Informationen aus dem Global ^DPEDATA */
        try {
            final String result = evaConnector.executeCommand(uci, statement);
            if (!result.equals("")) {
                /* Es sind Informationen im Global vorhanden */
                logger.log(Level.FINEST, "Es wird ein Datensatz bearbeitet");
            }
            return result;
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
        }
        return "";
    }

    /**
     * Setze den Inhalt des Globals zurück und lösche ihn damit.
     * Die Methode {@link #loadDPEInformation(EVAConnector, Logger, String, String)} sollte zuvor verwendet worden sein!
     *
     * @param evaConnector , um eine Verbindung zur DB aufzubauen.
     * @param logger       , um Ausnahmen zu loggen.
     * @param uci          , um die Datenbank zu spezifizieren.
     * @param eio          , um nur die Daten des rufenden EIO zu löschen.
     */
    public static void killDPEInformation(EVAConnector evaConnector, Logger logger, String uci, String eio) {
        // KILL removes the node and its subnodes for this EIO only; other workstations' entries
        // stay.
        final String statement = MessageFormat.format("K ^DPEDATA(\"OBJINF\",+\"{0}\")", toMLiteralArgs(eio)); /* Anweisung zum Löschen der Informationen im Global ^DPEDATA */
        try {
            final String result = evaConnector.executeCommand(uci, statement);
            if (result.equals("")) {
                logger.log(Level.FINEST, "Der Global wurde zurückgesetzt");
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt");
        }
    }

    /**
     * Übertrage Historie und Datensätze in der M-Schicht vom alten auf den neuen Schlüssel.
     *
     * @param evaConnector        , um eine Verbindung zur DB aufzubauen.
     * @param logger              , um Ausnahmen zu loggen.
     * @param uci                 , um die Datenbank zu spezifizieren.
     * @param patientNumber       , welcher der im Datensatz enthaltenen Schlüssel ist.
     * @param oldDate             , welches das alte Datum ist.
     * @param oldTime             , welches die alte Zeit ist.
     * @param newDate             , welches das neue Datum ist.
     * @param newTime             , welches die neue Zeit ist.
     */
    public static void updateHistoryAndRecords(EVAConnector evaConnector, Logger logger, String uci, String patientNumber, String oldDate, String oldTime, String newDate,
                                               String newTime) {
        try {
            // String.format with %s is used here. The Object[] from toMLiteralArgs serves as the
            // varargs array, so the five values fill the five placeholders in order. The reply is
            // not checked.
            String statement = String.format("D updateHistoryAndRecords^TIVER06(+\"%s\",\"%s\",\"%s\",\"%s\",\"%s\")",
                    toMLiteralArgs(patientNumber, oldDate, oldTime, newDate, newTime));
            evaConnector.executeCommand(uci, statement);

        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }
}
