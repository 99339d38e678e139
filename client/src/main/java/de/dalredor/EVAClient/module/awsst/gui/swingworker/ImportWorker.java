package de.dalredor.EVAClient.module.awsst.gui.swingworker;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.awsst.gui.AWSSTImportDialog;
import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAClient.module.awsst.util.Constants;
import de.dalredor.EVAClient.module.awsst.xml.XMLExtractor;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import util.Misc;

/**
 * Der {@link ImportWorker} importiert die XML-Dateien in die
 * Datenbank und schreibt die Rückgabenachrichten in ein Errorlog im Tempverzeichnis.
 */
@SuppressWarnings("SpellCheckingInspection")
public class ImportWorker extends SwingWorker<Void, ImmutablePair<ImportWorker.ProgressUpdate, String>> {
    /**
     * Liste derjenigen Zeichensätze, die dem Client bekannt sein müssen, um eingelesen
     * werden zu können.
     */
    private static final String[] supportedCharsets = {"utf8", "cp1252"};
    /**
     * Der Dateinamenssortierer sortiert die Dateien ihrem Dateinamen nach.
     */
    private static final Comparator<Path> fileNameSorter = (a, b) -> a.getFileName().compareTo(b.getFileName());
    /**
     * Die Profilpriorisierung legt fest, in welcher Reihenfolge die Elemente der
     * einzelnen Profile importiert werden.
     * <br><br>
     * <b>Achtung:</b> Wenn ein Element nicht in dieser Liste vertreten ist,
     * wird es beim Import übersprungen!
     */
    private static final ArrayList<String> profilePriority = new ArrayList<>(Arrays.asList(
            "Betriebsstaette",
            "Behandelnder",
            "BehandelnderFunktion",
            "Mitarbeiter",
            "Patient",
            "Begegnung",
            "Bezugsperson",
            "Anlage",
            "Krankenversicherungsverhaeltnis",
            "Diagnose",
            "MaterialSache",
            "Abrechnung_Vorlaeufig",
            "Abrechnung_vertragsaerztlich",
            "Provenienz",
            "Vorsorgevollmacht",
            "Patientenverfuegung"));
    /**
     * Die Instanz der EVA-Infrastruktur dieses Moduls.
     */
    private final EVAClient evaClient;
    /**
     * Der Dialog, von dem dieser {@link ImportWorker} erzeugt wurde.
     */
    private final AWSSTImportDialog dialog;
    /**
     * Das globale Ergebnis der Methode {@link #doInBackground() doInBackground}.
     */
    private Result result;
    /**
     * Sämtliche erzeugten {@link XMLExtractor}objekte.
     */
    private final ArrayList<XMLExtractor> xmlExtractors = new ArrayList<>();
    /**
     * Eine Map, die für fehlerhafte Dateien die Fehlergründe enthält.
     */
    private final HashMap<Path, ArrayList<String>> pathErrors = new HashMap<>();
    /**
     * Sämtliche übersprungenen Elemente.
     */
    private final HashMap<Path, ArrayList<String>> skippedElements = new HashMap<>();
    /**
     * Temporäres, lokales Arbeitsverzeichnis.
     */
    private Path tempDir;
    /**
     * Temporäres, serverseitiges Arbeitsverzeichnis, in dem z. B. der Importbericht
     * erzeugt wird.
     */
    private Path tempDirServer;


    /**
     * Erzeugt einen neuen {@link ImportWorker}.
     *
     * @param evaClient EVA-Client-Infrastruktur
     * @param dialog    Oberfläche
     */
    public ImportWorker(EVAClient evaClient, AWSSTImportDialog dialog) {
        this.evaClient = evaClient;
        this.dialog = dialog;
    }


    /**
     * Runs off the event dispatch thread, and progress reaches the dialog through publish and
     * process. Setup errors are stored in result, reported through the "RESULT" property, and end
     * the method early; done still runs afterwards.
     */
    @Override
    protected Void doInBackground() {
        // Erzeuge ein temporäres Verzeichnis
        try {
            tempDir = Files.createTempDirectory("eva_awsst_");
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Anlegen eines temporären Verzeichnisses fehlgeschlagen", ex);
            result = new Result(
                    "Dateifehler",
                    "Das Anlegen eines temporären Verzeichnisses ist fehlgeschlagen.<br>Bitte " +
                            "versuchen Sie es später erneut.");
            firePropertyChange("RESULT", null, result);
            return null;
        }
        // Erzeugt ein temporäres Verzeichnis auf dem Server unter
        // <EIO-Pfad>/TEMP/AWSST/"UCI-Name"/import
        tempDirServer = Paths.get(evaClient.getPathToEvaextEio(), "TEMP", "AWSST", evaClient.getUCI(), "import");
        // An existing "import" directory is reused and emptied below. Otherwise the name is taken
        // from Misc.findAvailableFileName under the same parent.
        if (!Files.isDirectory(tempDirServer))
            tempDirServer = Paths.get(evaClient.getPathToEvaextEio(),
                    "TEMP", "AWSST", evaClient.getUCI(),
                    Misc.findAvailableFileName(tempDirServer.getParent(), "import", true));
        tempDirServer = tempDirServer.toAbsolutePath();
        try {
            if (Files.exists(tempDirServer)) {
                // Emptying removes files left in this directory by an earlier run, including
                // earlier report text files.
                FileUtils.cleanDirectory(tempDirServer.toFile());
            } else {
                Files.createDirectories(tempDirServer);
            }
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.SEVERE,
                    "Temporäres Serververzeichnis konnte nicht angelegt oder " +
                            "bereinigt werden: " + tempDirServer.toAbsolutePath(), ex);
            result = new Result(
                    "Dateifehler",
                    "Temporäres Serververzeichnis konnte nicht angelegt werden:<br><br><tt>"
                            + StringEscapeUtils.escapeHtml4(tempDirServer.toString())
                            + "</tt><br><br>Bitte " +
                            "versuchen Sie es später erneut.");
            firePropertyChange("RESULT", null, result);
            return null;
        }
        // <editor-fold defaultstate="collapsed" desc="Importiere jedes einzelne Verzeichnis">
        // Hole die Verzeichnisnamen
        ArrayList<Path> sortedDirectories = new ArrayList<>(dialog.getImportPaths().keySet());
        // Directories and files are ordered by their last name element only, not by the full path.
        sortedDirectories.sort(fileNameSorter);
        // Sortiere ebenfalls die Dateipfade
        dialog.getImportPaths().values().forEach(files -> files.sort(fileNameSorter));
        // Gehe downstream durch alle Verzeichnisse
        for (Path actualDir : sortedDirectories) {
            // Importiere sämtliche in diesem Verzeichnis vorhandenen XML-Dateien
            LinkedList<Path> sortedPaths = dialog.getImportPaths().get(actualDir);
            // Hole den Verzeichnisnamen
            publish(new ImmutablePair<>(ProgressUpdate.DIRECTORY, actualDir.toAbsolutePath().toString()));
            // Hole die Anzahl der Dateien im Verzeichnis
            publish(new ImmutablePair<>(ProgressUpdate.DIRECTORY_MAX_PROGRESS, Integer.toString(sortedPaths.size())));
            // Iteriere durch alle Dateipfade
            for (Path actualPath : sortedPaths) {
                // Hole erst den Dateipfad
                publish(new ImmutablePair<>(ProgressUpdate.FILE, actualPath.getFileName().toString()));
                // Importiere die Datei
                processXMLFile(actualPath);
                // Breche der Worker ab, wenn er vom Benutzer abgebrochen wird
                if (isCancelled()) {
                    // On cancellation the directory progress is not advanced for the file just
                    // processed.
                    return null;
                }
                // Ansonsten setze den Fortschritt auf das nächste Element
                publish(new ImmutablePair<>(ProgressUpdate.DIRECTORY_PROGRESS, null));
            }
        }
        // </editor-fold>
        return null;
    }

    /**
     * Runs on the event dispatch thread. Several published updates may arrive together in one
     * list, in publish order.
     */
    @Override
    protected void process(List<ImmutablePair<ProgressUpdate, String>> chunks) {
        // Ermittle für jedes Update, was aktualisiert werden muss
        for (ImmutablePair<ProgressUpdate, String> chunk : chunks) {
            // Prüfe, welcher Update erfolgen soll
            switch (chunk.getLeft()) {
                // Chunks arrive in publish order, so this reset always comes before the
                // DIRECTORY_MAX_PROGRESS of the same directory.
                case DIRECTORY: {
                    // Verkürze die Verzeichnisnamen
                    String[] splitted = chunk.getRight().split("\\d{8}_\\d{6}_[EV]_AW[\\\\/]");
                    String directory = splitted[splitted.length - 1];
                    // Zeige den verkürzten Verzeichnisnamen an
                    dialog.getLbActualDirectoryName().setText(directory);
                    dialog.getLbActualDirectoryName().setToolTipText(chunk.getRight());
                    // Aktualisiere den Fortschritt im Verzeichnis
                    dialog.getProgDirectory().setValue(0);
                    dialog.getProgDirectory().setString("");
                }
                break;
                case DIRECTORY_MAX_PROGRESS:
                    // Aktualisiere die Anzahl der Dateien im Verzeichnis
                    dialog.getProgDirectory().setMaximum(Integer.parseInt(chunk.getRight()));
                    dialog.getProgDirectory().setString("0 / " + dialog.getProgDirectory().getMaximum() +
                            " " + (dialog.getProgDirectory().getMaximum() == 1 ? "Datei" : "Dateien"));
                    break;
                case DIRECTORY_PROGRESS: {
                    // Aktualisiere die Fortschrittsbalken im Verzeichnis
                    dialog.getProgDirectory().setValue(dialog.getProgDirectory().getValue() + 1);
                    // The pattern allows dots inside the leading number, so a formatted count like
                    // "1.234" is replaced as a whole. This relies on the text starting with a
                    // number, as DIRECTORY_MAX_PROGRESS sets it.
                    dialog.getProgDirectory().setString(dialog.getProgDirectory().getString().replaceFirst(
                            "^[0-9\\.]+",
                            de.dalredor.EVAClient.module.awsst.util.Misc.formatNumber(dialog.getProgDirectory().getValue())));
                    // Aktualisiere die Fortschrittsbalken insgesamt
                    dialog.getProgTotal().setValue(dialog.getProgTotal().getValue() + 1);
                    // The total bar's text must also start with a number. Its maximum and text are
                    // not set by this worker.
                    dialog.getProgTotal().setString(dialog.getProgTotal().getString().replaceFirst(
                            "^[0-9\\.]+",
                            de.dalredor.EVAClient.module.awsst.util.Misc.formatNumber(dialog.getProgTotal().getValue())));
                    dialog.getLbFilesProcessedNumber().setText(de.dalredor.EVAClient.module.awsst.util.Misc.formatNumber(dialog.getProgTotal().getValue())
                            + " / " + de.dalredor.EVAClient.module.awsst.util.Misc.formatNumber(dialog.getProgTotal().getMaximum())
                            + " " + (dialog.getProgTotal().getMaximum() == 1 ? "Datei" : "Dateien"));
                }
                break;
                case FILE:
                    dialog.getLbActualFileName().setText(chunk.getRight());
                    dialog.getLbActualFileName().setToolTipText(chunk.getRight());
                    break;
            }
        }
    }

    @Override
    protected void done() {
        // Beende den Timer des Dialogs
        this.dialog.getTimerExecutor().shutdown();
        if (isCancelled()) {
            // Wenn der Import abgebrochen wurde, poppe den entsprechenden Dialog auf
            EvaOkDialog.getInstance(evaClient).showDialog(
                    dialog,
                    null,
                    0,
                    "AWSST-Import",
                    "Import abgebrochen",
                    "Der AWSST-Import wurde auf eine Benutzereingabe hin abgebrochen.");
            dialog.setImportStatus(AWSSTImportDialog.ImportStatus.CANCELLED);
            dialog.dispose();
            return;
        }
        // A null result means no setup error occurred. Only then is the status set to DONE, and an
        // empty Result stands for the normal outcome.
        if (result == null) {
            result = new Result();
            dialog.setImportStatus(AWSSTImportDialog.ImportStatus.DONE);
        }
        // Zeige den Bericht an
        dialog.showResult(this);
    }

    /**
     * Importiert alle Elemente einer XML-Datei in die Datenbank
     *
     * @param path Pfad zur XML-Datei
     */
    private void processXMLFile(Path path) {
        // Lies die Datei mit dem ersten passenden Zeichensatz ein
        String xml = "";
        // Charsets are tried in list order, and the first one that reads the file wins.
        // Files.readString throws on bytes invalid in the charset, so a file that is not valid
        // UTF-8 moves on to cp1252. Charsets the JVM does not support are skipped.
        for (String supportedCharset : supportedCharsets) {
            if (Charset.isSupported(supportedCharset))
                try {
                    xml = XMLService.stripNamespaces(evaClient, Files.readString(path, Charset.forName(supportedCharset)).trim());
                    break;
                } catch (IOException ex) {
                    // When started from the IDE, only the exception message is logged, without the
                    // stack trace.
                    if (evaClient.isStartFromIde())
                        evaClient.getLogger().log(Level.FINE,
                                "Datei ist nicht " + supportedCharset
                                        + "-formatiert: " + path.toAbsolutePath() + " (" + ex.getMessage() + ")");
                    else
                        evaClient.getLogger().log(Level.FINE,
                                "Datei ist nicht " + supportedCharset
                                        + "-formatiert: " + path.toAbsolutePath(), ex);
                }
        }
        // A file that no charset could read is only logged. It gets no pathErrors entry and
        // therefore counts as a file without error.
        if (xml.isEmpty()) {
            evaClient.getLogger().fine("Datei liegt in keinem unterstützten Zeichensatz ("
                    + String.join(", ", supportedCharsets) + ") vor: " + path.toAbsolutePath());
            return;
        }
        // Erzeuge ein Document aus dem eingelesenen Text
        Document document;
        try {
            document = SAXReader.createDefault().read(new StringReader(xml));
        } catch (DocumentException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Datei konnte nicht geparst werden: " + path, ex);
            // put replaces any earlier reasons for this path with the single parse message.
            pathErrors.put(
                    path,
                    new ArrayList<>(Arrays.asList(
                            "Datei konnte nicht geparst werden: ("
                                    + ex.getLocalizedMessage() + ")")));
            return;
        }
        // Sammle alle zu verarbeitenden Profilelemente
        ArrayList<Node> profiles = new ArrayList<>();
        HashMap<Node, String> fullURLs = new HashMap<>();
        // Ist es ein Bundle?
        boolean bundleXML = document.getRootElement().getName().equals("Bundle");
        if (bundleXML) {
            // Wenn es eine Bundledatei ist, dann speichere die Profil-Nodes ab
            List<Node> entries = document.selectNodes("/Bundle/entry[./fullUrl[@value] and ./resource/*]");
            // Alloziere mindestens genug Speicherplatz für sämtliche Profilelemente
            profiles.ensureCapacity(entries.size());
            // The XPath already leaves out entries lacking a fullUrl value or a resource child,
            // and they are not reported. The first child element of resource is taken as the
            // profile node.
            for (Node nodeEntry : entries) {
                Node nodeResource = nodeEntry.selectSingleNode("./resource/*");
                // Ordne dem Element die FullURL zu
                fullURLs.put(nodeResource, nodeEntry.selectSingleNode("./fullUrl").valueOf("@value"));
                // Füge das Element zu der Profilliste hinzu
                profiles.add(nodeResource);
            }
        } else // Dann ist das Rootelement sämtlich, was gespeichert werden muss
            profiles.add(document.selectSingleNode("/*"));
        // Speichere die Profilelemente in einer Warteschlange
        ArrayList<ImportQueueElement> elements = new ArrayList<>(profiles.size());
        // <editor-fold defaultstate="collapsed" desc="Speichere die Elemente in die Warteschlange">
        for (int i = 0; i < profiles.size(); i++) {
            Node nodeProfile = profiles.get(i);
            // Überspringe alle Einträge ohne Profilangabe
            Node nodeProfileLink = nodeProfile.selectSingleNode("./meta/profile[@value]");
            // In a bundle, a missing profile is an error of that element, numbered from 1 by its
            // position among the collected resources. A single-resource file without a profile is
            // treated as not an AWSST file and gets no error entry.
            if (nodeProfileLink == null) {
                // Sollte Bundle-XML vorliegen, so wird die Fehlerreason notiert
                if (bundleXML) {
                    pathErrors.computeIfAbsent(path, key -> new ArrayList<>()).add(
                            (i + 1) + ". Element: Profilangabe fehlt: " + "./meta/profile[@value]");
                    continue;
                } else {
                    // Ist es keine Bundledatei, so handelt es sich nicht um eine AWSST-Datei
                    evaClient.getLogger().fine("Datei ist keine AWSST-XML-Datei: " + path.toAbsolutePath());
                    return;
                }
            }
            // The profile name is the part after the last slash, cut off at a pipe, with
            // everything up to and including "PR_AW_" removed. Example: "a/b/X_PR_AW_Patient|1.0"
            // splits into "a/b", "X_PR_AW_Patient" and "1.0", which gives "Patient". The value
            // must contain a slash or a pipe, because index 1 of the split result is read.
            String profileName = nodeProfileLink.valueOf("@value")
                    .split("/(?!.*/)|\\|", 3)[1]
                    .replaceFirst(".*PR_AW_", "");
            // Füge den Tag-Namen und das Profil den Statics hinzu
            Constants.tag2profile.put(nodeProfile.getName(), profileName);
            Constants.profile2tag.put(profileName, nodeProfile.getName());
            Node nodeID = nodeProfile.selectSingleNode("./id[@value]");
            if (nodeID == null) {
                pathErrors.computeIfAbsent(path, key -> new ArrayList<>()).add(
                        (i + 1) + ". Element: ID fehlt: " + "./meta/id[@value]");
                continue;
            }
            // Zerlege den String nach der ID und der Version
            String[] idArray = nodeID.valueOf("@value").split("/_history/", 2);
            String nodeIdentifier = idArray[0];
            int version = 1;
            if (idArray.length == 2 && idArray[1].matches("\\d+"))
                try {
                    version = Integer.parseInt(idArray[1]);
                } catch (NumberFormatException ex) {
                    evaClient.getLogger().log(Level.SEVERE,
                            "Version des Elements " + profileName + " \"" + nodeIdentifier
                                    + "\" konnte nicht geparst werden: " + idArray[1], ex);
                }
            // The full URL is null for files that are not bundles.
            elements.add(new ImportQueueElement(profileName, nodeIdentifier,
                    fullURLs.get(nodeProfile), version, nodeProfile));
        }
        // Entferne nun ältere Elemente aus der Queue
        for (int indexA = 0; indexA < elements.size(); indexA++) {
            ImportQueueElement a = elements.get(indexA);
            for (int indexB = elements.size() - 1; indexB > indexA; indexB--) {
                ImportQueueElement b = elements.get(indexB);
                if (a.getProfile().equals(b.getProfile()) && a.getID().equals(b.getID())) {
                    if (a.getVersion() <= b.getVersion()) {
                        // Wenn die Version dieses Elements nicht größer ist als die des
                        // nachfolgenden, so wird das Element entfernt
                        elements.remove(indexA--);
                        break;
                    } else
                        // Entferne das nachfolgende Element, da es älter als dieses ist
                        elements.remove(indexB);
                }
            }
        }
        // </editor-fold>
        // Ordne jedem Profil den Satz der zugehörigen Elemente aus der Queue zu
        HashMap<String, LinkedList<ImportQueueElement>> priorityMap = new HashMap<>();
        elements.forEach(element -> priorityMap.computeIfAbsent(element.getProfile(), key -> new LinkedList<>()).add(element));
        // Nimm nun aus der Priosierungsliste diejenigen Profile, die in der Map vorhanden sind
        ArrayList<String> priorityList = new ArrayList<>(profilePriority);
        // retainAll keeps the order of profilePriority, so profiles are imported in that order
        // whatever their order in the file. Within one profile, document order holds.
        priorityList.retainAll(priorityMap.keySet());
        // <editor-fold defaultstate="collapsed" desc="Iteriere nun entlang der Priorität">
        // Importiere nun priosiert aus der Queue
        for (String profile : priorityList) {
            for (ImportQueueElement element : priorityMap.get(profile)) {
                // Bastle mir die Logvariable
                String logName = element.getProfile() + " \"" + element.getID() + "\"";
                evaClient.getLogger().finest("Importiere " + logName + " ...");
                // Wenn die ID bereits vergeben ist, überspringe den Import
                if (dialog.getMapping().isInitialized(element.getProfile(), element.getID())) {
                    evaClient.getLogger().finer(logName + " wurde bereits importiert");
                    skippedElements.computeIfAbsent(path, key -> new ArrayList<>()).add(logName);
                    continue;
                }
                // Initialisiere eine Instanz der XMLExtract-Klasse des Profils
                String classPath = "de.dalredor.EVAClient.module.awsst.xml."
                        + String.join("",
                        Arrays.stream(element.getProfile().split("_"))
                                .map(StringUtils::capitalize)
                                .collect(Collectors.toList()));
                XMLExtractor extractor = null;
                Result xmlImportResult;
                try {
                    // Only the first declared constructor is used, and it is called without
                    // arguments, so it has to be parameterless. Exceptions thrown inside the
                    // constructor arrive wrapped in InvocationTargetException and fall to the
                    // generic catch. Only an UnsupportedOperationException from set or extract
                    // reaches the skip branch.
                    extractor = (XMLExtractor)
                            Class.forName(classPath)
                                    .getDeclaredConstructors()[0].newInstance();
                    extractor.set(evaClient, dialog,
                            element.getNode(), element.getFullURL(), element.getProfile(), element.getID(),
                            tempDir, tempDirServer);
                    // Speichere das Element und sämtliche Unterelemente
                    xmlImportResult = extractor.extract();
                    // Only extractors whose extract call returned normally are kept. Elements that
                    // failed with an exception or a missing class appear neither in the element
                    // counts nor in the extractor part of the report.
                    xmlExtractors.add(extractor);
                } catch (ClassNotFoundException ex) {
                    evaClient.getLogger().log(Level.FINE, "Klasse konnte nicht gefunden werden: " + classPath);
                    xmlImportResult = new Result(
                            "Profil \"" + element.getProfile() + "\" wird nicht unterstützt",
                            "Bitte wenden Sie sich an Beispielsoft.");
                } catch (UnsupportedOperationException ongoingDevelopment) {
                    evaClient.getLogger().finest("Profil \"" + element.getProfile() + "\" noch nicht umgesetzt -> Element wird übersprungen");
                    // A profile that throws UnsupportedOperationException is skipped with no
                    // error, no skip entry and no count.
                    continue;
                } catch (Exception ex) {
                    evaClient.getLogger().log(Level.SEVERE, "Es ist ein unbekannter Fehler aufgetreten", ex);
                    xmlImportResult = new Result("Unbekannter Fehler",
                            logName + " konnte aufgrund eines unbekannten Fehlers nicht importiert werden.");
                }
                // Wurde die Erfassung von einer Instanz im XMLExtract gecancelt?
                if (xmlImportResult.equals(XMLExtractor.CANCELLED)) {
                    cancel(false);
                    return;
                }
                if (xmlImportResult.isSuccess()) {
                    // Verknüpfe die EVA-ID mit der FHIR-ID
                    if (!dialog.getMapping().isInitialized(element.getProfile(), element.getID())) {
                        // The value "1" is written only for elements not yet mapped, so an
                        // existing entry is not overwritten.
                        dialog.getMapping().put("1", new String[]{element.getProfile(), element.getID()});
                    }
                    // Speichere die Version des Elements ab
                    dialog.getMapping().put(element.getVersion(),
                            new String[]{"metadata", element.getProfile(), element.getID(), "version"});
                    // Speichere zusätzliche XML-Elemente des Elements mit ab
                    for (int i = 0; i < extractor.getAdditionalXML().size(); i++) {
                        // Hole das XML-Element
                        String xPath = extractor.getAdditionalXML().get(i);
                        // The prefix makes the expression relative to the element node rather than
                        // the document.
                        if (!xPath.startsWith("./")) xPath = "./" + xPath;
                        Node node = element.getNode().selectSingleNode(xPath);
                        if (node != null) {
                            // Speichere dieses Element ab
                            dialog.getMapping().put(node.getPath(), "metadata", element.getProfile(),
                                    element.getID(), "additional XML", i, "location");
                            dialog.getMapping().put(node.asXML(), "metadata", element.getProfile(),
                                    element.getID(), "additional XML", i, "content");
                        }
                    }
                    // Führe die Speichermethode aus
                    if (extractor.save().isSuccess())
                        // Das Element wurde erfolgreich gespeichert
                        evaClient.getLogger().finer(logName + " wurde importiert");
                    else
                        // Das Element konnte nicht gespeichert werden
                        evaClient.getLogger().finer(logName + " konnte nicht gespeichert werden");
                } else {
                    evaClient.getLogger().finer(logName + " konnte nicht importiert werden");
                }
            }
        }
        // </editor-fold>
    }

    /**
     * Generiert den finalen Bericht des AWSST-Imports.
     *
     * @return Ergebnis
     */
    public Result generateFinalReport() {
        // Setze den Dateinamen zusammen
        String fileName = Constants.dtfReport.format(LocalDateTime.now())
                + "_ReportImport_AW.pdf";
        // Bastel mir den finalen Reportpfadquatsch zusammen
        Path pathReportDir = Paths.get(evaClient.getPathToEvaextEio(), fileName);
        // Frage nach, ob der Bericht im Standardverzeichnis abgespeichert werden soll
        Object[] options = {"Standardverzeichnis", "Verzeichnis auswählen"};
        Object choice = JOptionPane.showInputDialog(dialog,
                "<html>Möchten Sie den AWSST-Importbericht im Standardverzeichnis<br><br><tt>"
                        + pathReportDir.toAbsolutePath()
                        + "</tt><br><br>ablegen oder das Verzeichnis selbst auswählen?<br>&nbsp;</html>",
                "AWSST-Import", JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (Objects.equals(choice, options[1])) {
            // Eine eigene Verzeichnisauswahl findet nicht statt
        }
        // Speichere die Texterzeugung erstmal als temporäre TXT-Datei ab
        Path pathTxt = tempDirServer.resolve(
                Constants.dtfReport.format(LocalDateTime.now()) + "_ReportImport_AW.txt");
        // Files.newBufferedWriter without a charset writes UTF-8 and replaces any existing file of
        // that name.
        try (BufferedWriter bw = Files.newBufferedWriter(pathTxt)) {
            // <editor-fold defaultstate="collapsed" desc="Schreibe den Bericht in die TXT-Datei">
            // Initialisiere ein paar Konstanten
            String listPoint = "    - ";
            String tab = "    ";
            String separator = StringUtils.repeat("-", 84);
            // Schreibe die Berichtkopfzeile
            bw.write("AWSST -- Importbericht");
            bw.newLine();
            bw.newLine();
            bw.newLine();
            // File counts are based on all paths listed in the dialog, so after a cancellation
            // unprocessed files count as without error.
            bw.write("Erfolgreich importierte Dateien:  " + getSuccessfullyImportedFilesCount());
            bw.newLine();
            bw.write("Dateien mit Importfehlern:        " + getFailedImportedFilesCount());
            bw.newLine();
            bw.newLine();
            bw.write("Erfolgreich importierte Elemente: " + getSuccessfullyImportedElementsCount());
            bw.newLine();
            bw.write("Elemente mit Importfehlern:       " + getFailedImportedElementsCount());
            bw.newLine();
            // Iteriere durch die abgestürzten Dateien
            ArrayList<Path> sortedCrashedPaths = new ArrayList<>(pathErrors.keySet());
            sortedCrashedPaths.sort(fileNameSorter);
            for (Path path : sortedCrashedPaths) {
                bw.newLine();
                bw.write(separator);
                bw.newLine();
                bw.newLine();
                bw.write("Importfehler der Datei: " + path.toAbsolutePath());
                for (String reason : pathErrors.get(path)) {
                    bw.newLine();
                    bw.write(listPoint + reason);
                }
            }
            bw.newLine();
            // The closing separator is written only when at least one file section was written.
            if (!sortedCrashedPaths.isEmpty()) {
                bw.newLine();
                bw.write(separator);
            }
            // Iteriere durch die Profile und schreibe die Fehlermeldungen in die Datei
            for (XMLExtractor extractor : xmlExtractors) {
                // Überspringe alle erfolgreich importierten Elemente
                if (extractor.getResult().isSuccess()) continue;
                bw.newLine();
                bw.write(separator);
                bw.newLine();
                bw.newLine();
                Node nodeText = extractor.getNode().selectSingleNode("./text/div");
                String description = (nodeText != null ? nodeText.getText() : "");
                // A missing or blank text gives one empty line, which is replaced by the
                // placeholder. A text made only of line breaks splits into no lines at all and
                // leaves the content block empty.
                String[] descriptionLines = StringUtils.stripAll(description.split("\r?\n"));
                if (descriptionLines.length == 1 && descriptionLines[0].isEmpty())
                    descriptionLines[0] = "[Keine Inhaltsbeschreibung vorhanden]";
                // Schreibe die komplette URL des Elements
                bw.write(Objects.toString(extractor.getFullURL(), ""));
                bw.newLine();
                bw.write("Begründung:");
                for (String reason : extractor.getErrors()) {
                    bw.newLine();
                    bw.write(listPoint + reason);
                }
                bw.newLine();
                bw.newLine();
                bw.write("Inhalt:");
                bw.newLine();
                bw.write(String.join("\n", descriptionLines).trim());
                bw.newLine();
                bw.newLine();
                bw.write("Lösung: siehe Begründung");
                bw.newLine();
            }
            // </editor-fold>
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Der AWSST-Importbericht konnte nicht erzeugt werden", ex);
            return new Result(
                    "Dateifehler",
                    "Der Importbericht konnte aufgrund eines Dateifehlers nicht erzeugt werden:<br><br>"
                            + StringEscapeUtils.escapeHtml4(ex.getMessage()));
        }
        // Lasse die serverseitige Datei nach PDF umwandeln
        Path pathPDF;
        try {
            // The text path is converted to a server path for the database call, and the returned
            // server path is converted back to an EIO path.
            pathPDF = Paths.get(de.dalredor.EVAClient.helpers.Misc.convertServerPathToEIOPath(
                    evaClient,
                    evaClient.getEVAConnector().executeCommand(
                            evaClient.getUCI(),
                            MumpsHelper.buildMumpsCall(
                                    "W $$convertTXT2PDF^AWSSTImport",
                                    new Object[]{de.dalredor.EVAClient.helpers.Misc.convertEIOPathToServerPath(
                                            evaClient,
                                            pathTxt.toAbsolutePath().toString())}))));
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE,
                    "Konvertierung der Importbericht-TXT-Datei in eine PDF-Datei fehlgeschlagen: " + pathTxt.toAbsolutePath(), ex);
            return new Result(
                    "Datenbankfehler",
                    "Die Datenbank konnte die Textdatei nicht in eine PDF-Datei umwandeln: " + pathTxt.toAbsolutePath(),
                    pathTxt);
        }
        // Prüfe, ob die Quelldatei von der Zieldatei verschieden ist
        if (!pathPDF.equals(pathTxt)) {
            // Prüfe, ob die generierte Datei existiert
            if (Misc.waitForFile(pathPDF)) {
                // Verschiebe die PDF-Datei in das Berichtsverzeichnis
                Path target = (Files.isDirectory(pathReportDir) ? pathReportDir : pathReportDir.getParent()).resolve(pathPDF.getFileName());
                try {
                    // If the move fails, a warning is logged and the unmoved PDF path is returned.
                    pathPDF = Files.move(pathPDF, target);
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.WARNING,
                            "Importbericht konnte nicht verschoben werden: " + pathPDF.toAbsolutePath() + " -> " + target.toAbsolutePath(), ex);
                }
                // Gebe das Datei-Ergebnis zurück
                return new Result(pathPDF);
            } else {
                return new Result(
                        "Datei nicht vorhanden",
                        "Die konvertierte PDF-Datei ist nicht vorhanden: " + pathPDF.toAbsolutePath(),
                        pathTxt);
            }
        } else {
            return new Result(
                    "Konvertierung fehlgeschlagen",
                    "Die Textdatei konnte aus unbekannten Gründen nicht in eine PDF-Datei kovertiert werden: " + pathTxt.toAbsolutePath(),
                    pathTxt);
        }
    }

    /**
     * @return globale Ergebnis
     *
     * @see #doInBackground() doInBackground
     */
    public Result getResult() {
        return result;
    }

    /**
     * @return wie viele Dateien keinen Import-Fehler aufwiesen
     */
    public String getSuccessfullyImportedFilesCount() {
        // The total of all listed files minus the files with error entries.
        return de.dalredor.EVAClient.module.awsst.util.Misc.formatNumber(dialog.getImportPaths().values().stream()
                .flatMap(Collection::stream)
                .count() - pathErrors.size());
    }

    /**
     * @return wie viele Dateien einen Import-Fehler aufwiesen
     */
    public String getFailedImportedFilesCount() {
        return de.dalredor.EVAClient.module.awsst.util.Misc.formatNumber(pathErrors.size());
    }

    /**
     * @return wie viele Profile erfolgreich importiert wurden
     */
    public String getSuccessfullyImportedElementsCount() {
        // Counts only extractors kept in xmlExtractors, that is, elements whose extract call
        // completed.
        return de.dalredor.EVAClient.module.awsst.util.Misc.formatNumber(xmlExtractors.stream()
                .filter(extractor -> extractor.getResult().isSuccess())
                .count());
    }

    /**
     * @return wie viele Profile einen Import-Fehler aufwiesen
     */
    public String getFailedImportedElementsCount() {
        return de.dalredor.EVAClient.module.awsst.util.Misc.formatNumber(
                xmlExtractors.stream()
                .filter(extractor -> !extractor.getResult().isSuccess())
                .count());
    }

    /**
     * Testet die {@link #doInBackground() doInBackground}-Methode.
     */
    public void TEST() {
        doInBackground();
    }

    /**
     * The kinds of progress updates published by doInBackground and handled in process.
     */
    public enum ProgressUpdate {
        DIRECTORY,
        DIRECTORY_MAX_PROGRESS,
        DIRECTORY_PROGRESS,
        FILE,
        ERROR
    }

    @SuppressWarnings("unused")
    public static class ImportResult {
        private final Path path;
        private boolean bundle;
        private boolean crashed;
        private final HashMap<String, LinkedList<String>> messageMap = new HashMap<>();

        public ImportResult(Path path) {
            this.path = path;
        }

        public Path getPath() {
            return path;
        }

        public boolean isBundle() {
            return bundle;
        }

        public void setBundle(boolean bundle) {
            this.bundle = bundle;
        }

        public boolean isCrashed() {
            return crashed;
        }

        public HashMap<String, LinkedList<String>> getMessageMap() {
            return messageMap;
        }

        public void addError(String nodeIdentifier, String errorMessage) {
            messageMap.computeIfAbsent(nodeIdentifier, key -> new LinkedList<>()).add(errorMessage);
        }

        public void addError(String nodeIdentifier, List<String> errorMessages) {
            messageMap.computeIfAbsent(nodeIdentifier, key -> new LinkedList<>()).addAll(errorMessages);
        }

        public void addSuccessed(String nodeIdentifier) {
            // A null value marks a node as successful, as opposed to the message list kept for
            // errors.
            messageMap.put(nodeIdentifier, null);
        }
    }

    /**
     * One element of a file awaiting import: its profile name, ID, full URL, version and XML node.
     */
    private static class ImportQueueElement {
        private final String profile;
        private final String id;
        private final String fullURL;
        private final int version;
        private final Node node;
        private XMLExtractor xmlExtractor;

        public ImportQueueElement(String profile, String id, String fullURL, int version, Node node) {
            this.profile = profile;
            this.id = id;
            this.fullURL = fullURL;
            this.version = version;
            this.node = node;
        }

        public String getProfile() {
            return profile;
        }

        public String getID() {
            return id;
        }

        public String getFullURL() {
            return fullURL;
        }

        public int getVersion() {
            return version;
        }

        public Node getNode() {
            return node;
        }

        public XMLExtractor getXMLExtractor() {
            return xmlExtractor;
        }

        public void setXMLExtractor(XMLExtractor xmlExtractor) {
            this.xmlExtractor = xmlExtractor;
        }

        @Override
        public String toString() {
            // Example output: Patient "123" (Version 2).
            return profile + " \"" + id + "\" (Version " + version + ")";
        }
    }
}
