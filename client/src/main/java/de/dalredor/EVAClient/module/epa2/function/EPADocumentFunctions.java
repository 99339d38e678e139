package de.dalredor.EVAClient.module.epa2.function;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.evaarchiv.ArchiveDocumentDialog;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.epa2.enums.DownloadSettings;
import de.dalredor.EVAClient.module.epa2.gui.component.documentsTable.EPADocumentsTableModel;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.document.EPADocumentsDeleteWorker;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.document.EPADocumentsDownloadWorker;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.document.EPADocumentsReclassificationWorker;
import de.dalredor.EVAClient.module.epa2.mapping.MIMEType;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.net.AccessProtocol;
import de.dalredor.EVAClient.module.epa2.net.RequestResult;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.notfall.NFDM;
import de.dalredor.EVAClient.module.notfall.rework.epainterface.ImportFromEpa;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstants;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocType;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;

import net.lingala.zip4j.util.FileUtils;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Diese Klasse beinhaltet Funktionen, die sich auf ePA-Dokumente beziehen.
 *
 */
public class EPADocumentFunctions {
    
    /** EVA-Client-Instanz */
    private static EVAClientInterface evaClient;
    
    public static EVAClientInterface getEvaClient() {
        return evaClient;
    }
    
    public static void setEvaClient(EVAClientInterface evaClient) {
        EPADocumentFunctions.evaClient = evaClient;
    }
    
    
    /**
     * Derzeit ohne Funktion.
     * 
     * @param epaDocument - Das anzuzeigende Dokument
     */
    public static void showEPADocumentDetails(EPA2Document epaDocument) {
    }
    
    /**
     * Führt bestimmte Aktionen durch, um die übergebenen ePA-Dokumente auf dem lokalen Dateisystem zu speichern. Falls erforderlich, werden diese Dokumente zuvor heruntergeladen.
     * 
     * @param epaDocuments - Die herunterzuladenden und lokal zu speichernden Dokumente
     * @param automaticDownload - Gibt an, ob die Dokumente nur für die Anzeige gespeichert werden sollen.
     * true = Das Dokument wird je nach Einstellung in einem temporären Verzeichnis abgelegt, statt es im Zielverzeichnis abzulegen
     * @param openDocuments - Gibt an, ob die gespeicherten Dokumente anschließend geöffnet werden sollen
     * @return Die lokal gespeicherten ePA-Dokumente (bei temporärer Speicherung alle lokalen Dokumente, sonst die erfolgreich im Zielverzeichnis abgelegten)
     */
    public static ArrayList<EPA2Document> downloadEPADocuments(List<EPA2Document> epaDocuments, boolean automaticDownload, boolean openDocuments) {
        // Falls keine Dokumente übergeben wurden, beenden
        if (epaDocuments.isEmpty()) return new ArrayList<>();
        
        ArrayList<EPA2Document> epaDocumentsToDownload = new ArrayList<>();
        ArrayList<EPA2Document> alreadyDownloadedDocuments = new ArrayList<>();
        // ePA-Dokumente herausfiltern, die bereits heruntergeladen wurden
        for (EPA2Document epaDocument : epaDocuments) {
            if (epaDocument.getLocalFilePath() != null && Files.exists(epaDocument.getLocalFilePath())
            && !Files.isDirectory(epaDocument.getLocalFilePath())) {
                alreadyDownloadedDocuments.add(epaDocument);
            } else epaDocumentsToDownload.add(epaDocument);
        }
        
        // ePA-Dokumente herunterladen
        ProgressDialog progressDialog = new ProgressDialog(
        evaClient, new EPADocumentsDownloadWorker(evaClient, epaDocumentsToDownload, alreadyDownloadedDocuments.size()),
        null, null, true, null, epaDocuments.size() == 1,
        "Dokumentendownload", (epaDocuments.size() == 1 ? "Dokument wird" : "Dokumente werden") + " heruntergeladen",
        (epaDocuments.size() == 1 ? "Das Dokument wird" : "Die Dokumente werden") + " heruntergeladen. Bitte warten Sie einen Moment.");
        // Falls der Download abgebrochen wurde, beenden
        RequestResult result = (RequestResult) progressDialog.showDialog();
        if (result == null) return new ArrayList<>();
        ArrayList<EPA2Document> downloadedEPADocuments = result.getEPADocuments();
        // Fehlermeldung anzeigen
        if (downloadedEPADocuments.size() != epaDocumentsToDownload.size() && result.getErrorMessage() != null) {
            int missingDocumentsCount = epaDocumentsToDownload.size() - downloadedEPADocuments.size();
            String[] errorMessageParts = result.getErrorMessage().split("");
            if (missingDocumentsCount == 1) {
                if (errorMessageParts.length == 4) EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                1, errorMessageParts[1], errorMessageParts[2], errorMessageParts[3]);
                else EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Fehler beim Dokumentendownload",
                "Dokument konnte nicht heruntergeladen werden", "<html>Das Dokument konnte aus einem unbekannten Grund<br>nicht heruntergeladen werden. Bitte versuchen Sie es<br>später erneut.</html>");
            } else {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Fehler beim Dokumentendownload",
                (epaDocuments.size() != missingDocumentsCount ? Misc.getNumeral(missingDocumentsCount, true) + " " : "") + "Dokumente konnten nicht heruntergeladen werden",
                "<html>Der TI-Konnektor meldet u. a. folgenden Fehler:<br><br>" + (errorMessageParts.length == 4
                ? errorMessageParts[3].replaceAll("(^<html>)|(</html>$)", "") : StringEscapeUtils.escapeHtml4(result.getErrorMessage())) + "</html>");
            }
            if (epaDocuments.size() == missingDocumentsCount) return new ArrayList<>();
        }
        
        Path targetDirectory = null;
        
        if (automaticDownload) {
            // Bei automatischem Download die Dateien je nach Einstellung in einem temporären Verzeichnis ablegen,
            // andernfalls wird weiter unten nach einem Zielverzeichnis gefragt
            if (Constants.DOWNLOAD_SAVE_VIEWED_FILES_TEMPORARILY) {
                try {
                    // Temporäres Verzeichnis für das Dokument erstellen
                    targetDirectory = Files.createTempDirectory("");
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.SEVERE, "Anlage eines temporären Verzeichnisses fehlgeschlagen", ex);
                    // Fehlermeldung anzeigen
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler",
                    "Anlage eines temporären Verzeichnisses fehlgeschlagen", "<html>Es konnte kein temporäres Verzeichnis angelegt werden, um die<br>ePA-Dokumente zwischenzuspeichern und anzuzeigen.<br><br>Bitte starten Sie den Rechner neu und versuchen es erneut.</html>");
                    // Vorgang abbrechen
                    return new ArrayList<>();
                }
            }
        } else if (Constants.DOWNLOAD_USE_DEFAULT_DIRECTORY) {
            // Standard-Downloadverzeichnis verwenden
            String defaultDirectoryName = Constants.DOWNLOAD_DEFAULT_DIRECTORY;
            try {
                // Standard-Downloadverzeichnis laden
                Path defaultDirectory = Paths.get(defaultDirectoryName);
                // Verzeichnis anlegen:
                if (Files.exists(defaultDirectory)) {
                    // Falls das Verzeichnis bereits existiert, prüfen, ob es sich dabei um eine Datei handelt
                    if (!Files.isDirectory(defaultDirectory)) {
                        evaClient.getLogger().log(Level.WARNING, "Standard-Downloadverzeichnis ist eine Datei: " + defaultDirectoryName);
                        // Fehlermeldung anzeigen
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Downloadverzeichnis ungültig", "Angegebenes Verzeichnis ist eine Datei",
                        "<html>Das eingestellte Downloadverzeichnis ist eine vorhandene Datei.<br>Bitte benennen Sie das eingestelle Downloadverzeichnis um oder<br>verschieben / löschen die Datei.</html>");
                        // Vorgang abbrechen
                        return new ArrayList<>();
                    } else {
                        targetDirectory = defaultDirectory;
                    }
                } else {
                    // Verzeichnis anlegen und abbrechen, falls es nicht erfolgreich war
                    try {
                        targetDirectory = Files.createDirectories(defaultDirectory);
                    } catch (IOException ex) {
                        evaClient.getLogger().log(Level.SEVERE, "Standard-Downloadverzeichnis konnte nicht angelegt werden: " + defaultDirectory.toAbsolutePath(), ex);
                        // Fehlermeldung anzeigen
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler",
                        "Anlage des Downloadverzeichnisses fehlgeschlagen", "<html>Das eingestellte Downloadverzeichnis konnte nicht angelegt werden.<br>Bitte korrigieren Sie die Einstellungen und versuchen es erneut.</html>");
                        // Vorgang abbrechen
                        return new ArrayList<>();
                    }
                }
            } catch (InvalidPathException ex) {
                evaClient.getLogger().log(Level.WARNING, "Standard-Downloadverzeichnis ist ungültig: " + defaultDirectoryName);
                // Fehlermeldung anzeigen
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateipfad ungültig",
                "Der eingestellte Dateipfad kann nicht verwendet werden", "<html>Das eingestellte Downloadverzeichnis kann nicht verwendet werden.<br>Bitte korrigieren Sie die Einstellungen und versuchen es erneut.</html>");
                // Vorgang abbrechen
                return new ArrayList<>();
            }
        }
        
        // Falls noch kein Zielverzeichnis festgelegt wurde, Benutzer zu einem angeben auffordern
        if (targetDirectory == null) {
            // Dialog zum Angeben eines Downloadverzeichnis anzeigen
            JFileChooser fileChooser = new JFileChooser();
            String lastDirectory = Constants.EPA_PREFERENCES.node("download").get("last_directory", null);
            if (lastDirectory != null) fileChooser.setCurrentDirectory(new File(lastDirectory));
            fileChooser.setDialogTitle("Downloadverzeichnis für die ePA-Dateien auswählen");
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fileChooser.showDialog(evaClient.getMainFrame(), "Auswählen") != JFileChooser.APPROVE_OPTION) {
                // Vorgang abbrechen
                return new ArrayList<>();
            }
            targetDirectory = fileChooser.getSelectedFile().toPath();
            if (!Files.exists(targetDirectory)) {
                // Verzeichnis anlegen und abbrechen, falls es nicht erfolgreich war
                try {
                    Files.createDirectories(targetDirectory);
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.SEVERE, "Ausgew\u00E4hltes Downloadverzeichnis konnte nicht angelegt werden: " + targetDirectory.toAbsolutePath(), ex);
                    // Fehlermeldung anzeigen
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler",
                    "Anlage des Downloadverzeichnisses fehlgeschlagen", "<html>Das ausgewählte Downloadverzeichnis konnte nicht angelegt werden.<br>Bitte versuchen Sie es mit einem anderen Namen oder später erneut.</html>");
                    return new ArrayList<>();
                }
            }
        }
        
        // Dateinamen für alle Downloads festlegen
        HashMap<EPA2Document, String> fileNamesMap = new HashMap<>();
        // Liste aller im Downloadverzeichnis enthaltenen Dateien (und Ordner) laden
        String[] existingFileNames = targetDirectory.toFile().list();
        // Prüfen, ob das Verzeichnis gelistet werden konnte. Wenn nicht, Benutzer warnen und abbrechen
        if (existingFileNames == null) {
            evaClient.getLogger().severe("Dateien des Downloadverzeichnisses konnten nicht gelistet werden: " + targetDirectory.toAbsolutePath());
            // Fehlermeldung anzeigen
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler", "Dateien konnten nicht gelistet werden",
            "<html>Die Dateien im Downloadverzeichnis konnten nicht gelistet werden, daher<br>können keine Namen an die heruntergeladenen Dateien vergeben werden.<br>Bitte versuchen Sie es in wenigen Minuten erneut.</html>");
            return new ArrayList<>();
        }
        LinkedList<String> existingFileNamesList = new LinkedList<>(Arrays.asList(existingFileNames));
        // Dateinamen vorbereiten und in einer Liste speichern, so dass in dieser Liste nun alle im Downloadverzeichnis enthaltenen Dateien und die neuen vorhanden sind
        ArrayList<EPA2Document> localEPADocuments = new ArrayList<>();
        localEPADocuments.addAll(alreadyDownloadedDocuments);
        localEPADocuments.addAll(downloadedEPADocuments);
        for (EPA2Document epaDocument : localEPADocuments) {
            String fileName = Misc.encodeToFileName(
            (Misc.hasContent(epaDocument.getTitle()) ? epaDocument.getTitle() : evaClient.getPatientID() + "")
            + (Misc.hasContent(epaDocument.getMIMEType()) ? MIMEType.getFileExtensionOfMIMEType(epaDocument.getMIMEType()) : ""));
            // Den Dateinamen solange umbenennen, bis ein noch nicht existierender Dateiname gefunden wurde
            while (existingFileNamesList.contains(fileName)) fileName = util.Misc.renameDoubledFile(fileName, false);
            // und nun dem Tabellenverweis hinzufügen sowie in der Liste bereits gespeicherter Dateinamen
            fileNamesMap.put(epaDocument, fileName);
            existingFileNamesList.add(fileName);
        }
        
        // Variable, in der alle ePA-Dokumente liegen, deren Datei in das Zielverzeichnis verschoben werden konnte
        ArrayList<EPA2Document> successedEPADocuments = new ArrayList<>(localEPADocuments.size());
        
        // Variable zum Speichern der Anzahl an ePA-Dokumenten, deren Datei nicht verschoben werden konnte
        int failedCounter = 0;
        
        // Dateien aller ePA-Dokumente in das Zielverzeichnis kopieren bzw. verschieben
        for (EPA2Document epaDocument : localEPADocuments) {
            // Flag, das angibt, ob die Datei in das Zielverzeichnis kopiert werden soll (= sie bleibt am ursprünglichen Ort) oder ob sie verschoben werden soll
            boolean copyFile = alreadyDownloadedDocuments.contains(epaDocument) && !Constants.DOWNLOAD_MOVE_FILES_IF_EXISTING;
            // Zielpfad laden
            Path target = targetDirectory.resolve(fileNamesMap.get(epaDocument));
            try {
                // Datei entweder kopieren oder verschieben und lokalen Dateipfad setzen
                if (copyFile) {
                    // in Logdatei schreiben
                    epaDocument.setLocalFilePath(Files.copy(epaDocument.getLocalFilePath(), target));
                    evaClient.getLogger().fine("Datei kopiert nach: " + epaDocument.getLocalFilePath().toAbsolutePath());
                } else {
                    // in Logdatei schreiben
                    epaDocument.setLocalFilePath(Files.move(epaDocument.getLocalFilePath(), target));
                    evaClient.getLogger().fine("Datei verschoben nach: " + epaDocument.getLocalFilePath().toAbsolutePath());
                }
                // ePA-Dokument mit erfolgreich an das Zielverzeichnis übertragener Datei zur Liste hinzufügen
                successedEPADocuments.add(epaDocument);
            } catch (IOException ex) {
                if (!automaticDownload || (automaticDownload && !Constants.DOWNLOAD_SAVE_VIEWED_FILES_TEMPORARILY))
                    evaClient.getLogger().log(Level.SEVERE, "Datei konnte nicht " + (copyFile ? "kopiert" : "verschoben") + " werden: "
                    + epaDocument.getLocalFilePath().toAbsolutePath() + " -> " + target.toAbsolutePath(), ex);
                else
                    evaClient.getLogger().log(Level.WARNING, "Datei konnte nicht " + (copyFile ? "kopiert" : "verschoben") + " werden: "
                    + epaDocument.getLocalFilePath().toAbsolutePath() + " -> " + target.toAbsolutePath(), ex);
                failedCounter++;
            }
        }
        if (failedCounter > 0 && (!automaticDownload || !Constants.DOWNLOAD_SAVE_VIEWED_FILES_TEMPORARILY)) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Dateifehler",
            (failedCounter == 1 ? "Datei konnte" : "Dateien konnten") + " nicht verschoben bzw. kopiert werden", "<html>" + (
            failedCounter == 1 ? "Eine Datei konnte" : Misc.getNumeral(failedCounter, true) + " Dateien konnten") + " nicht in das Zielverzeichnis verschoben werden.<br>"
            + "Genauere Informationen können den Logeinträgen entnommen werden.<br><br>Bitte versuchen Sie es mit " + (failedCounter == 1 ? "dieser Datei" : "diesen Dateien") + " später erneut.</html>");
        }
        if (!automaticDownload || !Constants.DOWNLOAD_SAVE_VIEWED_FILES_TEMPORARILY)
            // Abschlussinformation anzeigen
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Dokumentendownload abgeschlossen",
            (successedEPADocuments.size() == 1 ? "Dokument" : successedEPADocuments.size() + " Dokumente") + " heruntergeladen",
            "<html>" + (successedEPADocuments.size() == 1 ? "Das Dokument" : " Die Dokumente") + " liegen nun im Downloadverzeichnis:<br><br>" + targetDirectory.toAbsolutePath() + "</html>");
        
        // Liste mit Dokumenten laden, die geöffnet werden sollen
        ArrayList<EPA2Document> epaDocumentsToOpen = new ArrayList<>();
        if (openDocuments || Constants.DOWNLOAD_POST_DOWNLOAD_ACTION == DownloadSettings.PostDownloadAction.OPEN_ALL) epaDocumentsToOpen.addAll(successedEPADocuments);
        else if (!automaticDownload && Constants.DOWNLOAD_POST_DOWNLOAD_ACTION == DownloadSettings.PostDownloadAction.OPEN_FIRST && !successedEPADocuments.isEmpty())
            epaDocumentsToOpen.add(successedEPADocuments.get(0));
        
        // Nun herausfinden, ob die ePA-Dokumente speziell behandelt werden sollen und falls ja, wie.
        // Dabei wird der Wert die Art der speziellen Behandlung speichern und als Key das ePA-Dokument, dessen Datei bekannt ist
        LinkedHashMap<EPA2Document, SpecialDocument> specialDocuments = new LinkedHashMap<>();
        for (EPA2Document epaDocument : localEPADocuments) {
            // Spezialdokument ermitteln
            SpecialDocument specialDocument = getSpecialDocument(epaDocument);
            if (specialDocument != SpecialDocument.NONE) specialDocuments.put(epaDocument, specialDocument);
        }
        
        // Übergabestrings für das Starten der Plugins je ePA-Dokument
        HashMap<EPA2Document, String> pluginStrings = new HashMap<>();
        
        // Kopie der Schlüssel, damit während der Iteration Einträge entfernt werden können
        ArrayList<EPA2Document> specialDocumentsKeys = new ArrayList<>(specialDocuments.keySet());
        // Nun über diese Liste iterieren, um spezielle Behandlung jeweils anzuwenden
        for (EPA2Document epaDocument : specialDocumentsKeys) {
            switch(specialDocuments.get(epaDocument)) {
                case Notfalldatensatz:
                case DatensatzPersoenlicheErklaerungen:
                    // Benutzer fragen, ob der Notfalldatensatz bzw. das Dokument der Datensatz persönliche Erklärungen importiert werden soll anstatt ihn oder es im Zielverzeichnis abzulegen
                    String dialogTextFormulation = ""; 
                    EmergencyConstants recordType = specialDocuments.get(epaDocument) == SpecialDocument.Notfalldatensatz ? EmergencyConstants.NFD : EmergencyConstants.DPE;
                    String partialRecordFormulation = recordType == EmergencyConstants.NFD ? "Notfalldatensatz" : "";
                    if (Misc.hasContent(epaDocument.getTitle())) dialogTextFormulation = "Das heruntergeladene Dokument mit dem Titel \"" + epaDocument.getTitle() + "\"";
                    else if (!epaDocument.getAuthors().isEmpty()) {
                        dialogTextFormulation = "Das heruntergeladene Dokument des Authors ";
                        Author author = epaDocument.getAuthors().get(0);
                        if (author.getAuthorPerson() != null) {
                            dialogTextFormulation += (author.getAuthorPerson().getTitle() + " "
                            + author.getAuthorPerson().getFirstName() + " " + author.getAuthorPerson().getLastName()
                            + "" + author.getAuthorPerson().getNameAffix()).trim().replaceAll("  +", " ");
                        } else if (!author.getAuthorInstitutions().isEmpty()) dialogTextFormulation += 
                        author.getAuthorInstitutions().get(author.getAuthorInstitutions().keySet().iterator().next()).getName();
                    }
                    if (dialogTextFormulation.isEmpty()) dialogTextFormulation = "Ein heruntergeladenes Dokument";
                    String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Formatiertes Dokument erkannt", recordType.getTitle() + " importieren",
                    "<html>" + dialogTextFormulation + "" + recordType.getTitle() + ".<br><br>Möchten Sie diesen lieber "
                    + "in das " + partialRecordFormulation + "-Modul importieren, anstatt ihn als Datei abzulegen?</html>", "2", true, "");
                    if (choice.equals("2")) {
                        // Wenn der Dokument als Notfalldatensatz bzw. Dokument der Datensatz persönliche Erklärungen importiert werden soll, dann die Dateien nun nicht mehr berücksichtigen (Dateiverschiebung bzw. Archivierung ist demnach nicht mehr nötig)
                        String pluginString = ImportFromEpa.getInstance().writeToDatabase(
                        evaClient, recordType.getValue().toUpperCase(), epaDocument, !epaDocumentsToOpen.contains(epaDocument));
                        if (Misc.hasContent(pluginString)) pluginStrings.put(epaDocument, pluginString);
                        
                        // Lokale Datei löschen
                        try {
                            Files.delete(epaDocument.getLocalFilePath());
                        } catch (IOException ex) {
                            evaClient.getLogger().log(Level.WARNING,
                            "Datei konnte nicht gelöscht werden: " + epaDocument.getLocalFilePath().toAbsolutePath(), ex);
                        }
                        
                        localEPADocuments.remove(epaDocument);
                        successedEPADocuments.remove(epaDocument);
                    } else {
                        // Sonst wird das Spezialdokument aus der Liste aller Spezialdokumente entfernt, sodass allgemeine Vorgänge folgen
                        specialDocuments.remove(epaDocument);
                    }
                    break;
            }
        }
        
        // Flag, das angibt, ob bei einem Dokument die Genehmigung über das Anzeigen verweigert wurde
        boolean accessProtocolFail = false;
        // Variable, um zu speichern, welche Spezialdokumenten bereits geöffnet wurden
        LinkedList<SpecialDocument> alreadyOpenedSpecialDocuments = new LinkedList<>();
        // Nun durch alle ePA-Dokumente gehen, die geöffnet werden sollen, und diese öffnen bzw. gesonderte Behandlung durchführen
        for (EPA2Document epaDocument : epaDocumentsToOpen) {
            // Prüfen, ob dieses Dokument ein Spezialdokument ist und falls ja, die Spezialbehandlung dieses Dokuments durchführen
            if (specialDocuments.containsKey(epaDocument)) {
                SpecialDocument specialDocument = specialDocuments.get(epaDocument);
                // Plugin starten
                if (pluginStrings.containsKey(epaDocument) && !alreadyOpenedSpecialDocuments.contains(specialDocument)) {
                    evaClient.startPlugin(new NFDM(), pluginStrings.get(epaDocument), false);
                    alreadyOpenedSpecialDocuments.add(specialDocument);
                }
            // Wenn dieses Dokument kein Spezialdokument ist, dann Standardverhalten durchführen
            } else {
                File file = epaDocument.getLocalFilePath().toFile();
                try {
                    // Zugriff protokollieren; schlägt dies fehl, wird das Dokument nicht geöffnet
                    if (!AccessProtocol.protocolAccess(AccessProtocol.Action.VIEW_DOCUMENT, new ArrayList<>(Arrays.asList(epaDocument)))) {
                        // Markieren, dass dieses Dokument abgelehnt wurde, diese Information wird weiter unten benötigt
                        accessProtocolFail = true;
                        continue;
                    }
                    Desktop.getDesktop().open(file);
                }
                catch (IOException ex) { // Fehler loggen
                    evaClient.getLogger().log(Level.WARNING, "Heruntergeladene Datei konnte nicht geöffnet werden: " + file.getAbsolutePath(), ex);
                }
            }
        }
        
        // Fehlermeldung anzeigen, dass nicht alle Dokumente angezeigt werden können
        if (accessProtocolFail) {
            String[] errorMessageParts = "".split("", 4);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
            errorMessageParts[1], errorMessageParts[2], errorMessageParts[3]);
        }
        return automaticDownload && Constants.DOWNLOAD_SAVE_VIEWED_FILES_TEMPORARILY ? localEPADocuments : successedEPADocuments;
    }
    
    /**
     * Archiviert die angegebenen ePA-Dokumente im EVA Archiv, sofern deren Dateiformate unterstützt werden. 
     * 
     * @param epaDocuments - Liste aller zu archivierenden ePA-Dokumente
     */
    public static void archiveEPADocuments(List<EPA2Document> epaDocuments) {
        // Lade die angegebenen Dokumente (für gewisse Dokument ist dies bereits passiert und wertet daher direkt zurück)
        epaDocuments = downloadEPADocuments(epaDocuments, true, false);
        if (epaDocuments.isEmpty()) return;
        // Erstes ePA-Dokument für die Vorbelegungen laden
        EPA2Document epaDocument = epaDocuments.get(0);
        
        // Listen für Dateien erstellen, die archiviert werden können bzw. nicht unterstützt sind
        LinkedList<File> files = new LinkedList<>();
        LinkedList<File> unsupportedFiles = new LinkedList<>();
        HashSet<String> unsupportedFileFormats = new HashSet<>();
        // Dateien sammeln, deren Dateiformat beim Archivieren unterstützt wird
        epaDocuments.stream().map(EPA2Document::getLocalFilePath).map(Path::toFile).forEach((file) -> {
            if (Constants.archiveSupportedFileExtensions.contains(FileUtils.getFileExtension(file).toLowerCase())) files.add(file);
            else {
                unsupportedFiles.add(file);
                unsupportedFileFormats.add(FileUtils.getFileExtension(file).toLowerCase());
            }
        });
        
        // Abbrechen, falls keine archivierbaren Dateien vorliegen
        if (files.isEmpty()) {
            // Da keine archivierbaren Dateien vorliegen, darf man nun annehmen, dass die Liste aller nicht archivierbaren Dateien nicht leer ist
            // Fehlermeldung anzeigen
            if (unsupportedFileFormats.size() == 1) EvaOkDialog.getInstance(evaClient).showDialog(null, null,
            0, "EVA Archiv – Information", "Dateiformat nicht unterstützt", "<html>Das EVA Archiv unterstützt das Dateiformat <b>."
            + unsupportedFileFormats.iterator().next() + "</b> leider (noch) nicht.<br><br>Bitte konvertieren Sie die Datei in ein unterstütztes Format oder<br>archivieren Sie sie anderweitig.</html>");
            else EvaOkDialog.getInstance(evaClient).showDialog(null, null,
            0, "EVA Archiv – Information", "Dateiformat nicht unterstützt",
            "<html>Das EVA Archiv unterstützt diese Dateiformate leider (noch) nicht.<br><br>Bitte konvertieren Sie die Dateien in unterstützte Formate oder<br>archivieren Sie sie anderweitig.</html>");
            // Vorgang abbrechen
            return;
        } else if (epaDocuments.size() > files.size()) {
            // Informieren, dass nicht alle Dateien archiviert werden können
            List<String> unsupportedFileNames = unsupportedFiles.stream().map(File::getName).collect(Collectors.toList());
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "EVA Archiv – Information",
            (unsupportedFileFormats.size() == 1 ? "Dateiformat" : "Dateiformate") + " nicht unterstützt", "<html>" + (unsupportedFileFormats.size() == 1 ? "Das Dateiformat" : "Die Dateiformate") + " der folgenden "
            + (unsupportedFiles.size() == 1 ? "Datei wird" : "Dateien werden") + " leider (noch) nicht unterstützt.<br>Bitte konvertieren Sie sie in " + (unsupportedFiles.size() == 1 ? "ein unterstütztes Format" : "unterstützte Formate")
            + " oder archivieren Sie sie<br>anderweitig:<br><ul><li>" + String.join("", unsupportedFileNames) + "" + (files.size() == 1 ? "andere Datei" : "anderen Dateien") + " dennoch archivieren?</html>", "2", true, "");
            // Abbrechen, falls der Benutzer nicht nun die supporteten Dateien archivieren will
            if (!choice.equals("2")) return;
        }
        
        // Neuen Dialog zum Archivieren von Dokumenten im EVA Archiv erstellen
        ArchiveDocumentDialog archiveDialog = new ArchiveDocumentDialog(evaClient, evaClient.getUCI(), ArchiveDocumentDialog.DialogContext.EPA, false);
        // Metatdaten der Dokumente setzen
        HashMap<Integer, String> metadata = new HashMap<>();
        metadata.put(0, "Elektronische Patientenakte");
        DocType nearestDocType = Misc.getNearestArchiveDocumentType(epaDocument);
        if (nearestDocType != null) metadata.put(1, nearestDocType.getName());
        // Archivierungsdialog mit den Vorbelegungen anzeigen
        archiveDialog.showDialog(evaClient.getMainFrame(), evaClient.getPatientID(), metadata, files, epaDocument.getCreationTime() != null
        ? Date.from(epaDocument.getCreationTime().atZone(ZoneId.systemDefault()).toInstant()) : null, Misc.hasContent(epaDocument.getTitle()) ? epaDocument.getTitle() : "");
    }
    
    /**
     * Fügt die LE-äquivalent Kennzeichnung der übergebenen ePA-Dokumente hinzu oder entfernt sie.
     * 
     * @param epaDocuments - Die zu ändernden ePA-Dokumente
     * @param toAdd - Gibt an, ob die LE-äquivalent Kennzeichnung hinzugefügt werden soll
     * @return Die übergebenen Dokumente bei Abbruch durch den Benutzer, sonst die Dokumente aus dem Ergebnis der Umklassifizierung
     */
    public static List<EPA2Document> reclassifyEPADocuments(List<EPA2Document> epaDocuments, boolean toAdd) {
        // Benutzer befragen, ob die Dokumente umklassifiziert werden sollen
        String jnMessage = "Möchten Sie " + (epaDocuments.size() == 1 ? "das ausgewählte Dokument" : "die ausgewählten Dokumente") + " wirklich als LE-äquivalent markieren?";
        if (!toAdd) jnMessage = "Möchten Sie die LE-äquivalent Kennzeichnung " + (epaDocuments.size() == 1 ? "des ausgewählten Dokuments" : "der ausgewählten Dokumente") + " wirklich entfernen?";
        String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
        "Dokumente umklassifizieren", "Dokumente als LE-äquivalent markieren", jnMessage, "1", true, null);
        if (!choice.equals("2")) return epaDocuments;
        // Nun die ePA-Dokumente wie ausgewählt umklassifizieren
        ProgressDialog progressDialog = new ProgressDialog(
        evaClient, new EPADocumentsReclassificationWorker(evaClient, epaDocuments, toAdd), null, null,
        false, null, true, "ePA-Umklassifizierung",
        (epaDocuments.size() == 1 ? "Das ausgewählte Dokument wird" : "Die ausgewählten Dokumente werden") + " umklassifiziert",
        "Bitte warten Sie einen Moment.");
        RequestResult result = (RequestResult) progressDialog.showDialog();
        // Ergebnis anzeigen
        String[] messageParts;
        if (result.getSuccessMessage() != null) {
            if ((messageParts = result.getSuccessMessage().split("")).length == 4)
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, messageParts[1], messageParts[2], messageParts[3]);
            for (EPA2Document document : epaDocuments) {
                if (toAdd) document.getConfidentialityCodes().add(Mapping2.getCode(Mapping2.EPADocumentProperty.CONFIDENTIALITY_CODE, "", ""));
                else for (Code code : document.getConfidentialityCodes()) if (code.getCode().equals("")) { document.getConfidentialityCodes().remove(code); break; }
            }
        } else if (result.getErrorMessage() != null && (messageParts = result.getErrorMessage().split("")).length == 4) {
            int type = 0;
            if (messageParts[0].equals("WARNING")) type = 1;
            else if (messageParts[0].equals("ERROR")) type = 2;
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, type, messageParts[1], messageParts[2], messageParts[3]);
        }
        return result.getEPADocuments();
    }
    
    /**
     * Löscht die übergebenen ePA-Dokumente nach Rückfrage aus der ePA.
     * 
     * @param epaDocuments - Die zu löschenden ePA-Dokumente
     * @param tableModel - Tabellenmodell, aus dem die ePA-Dokumente nach erfolgreicher Löschung entfernt werden
     * @return Die übergebenen Dokumente bei Abbruch durch den Benutzer, sonst die Dokumente aus dem Ergebnis der Löschung
     */
    public static List<EPA2Document> deleteEPADocuments(List<EPA2Document> epaDocuments, EPADocumentsTableModel tableModel) {
        // Benutzer fragen, ob die ausgewählten Dokumente wirklich gelöscht werden sollen
        String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
        "Dokumentenlöschung bestätigen", "Möchten Sie " + (epaDocuments.size() == 1 ? "das ausgewählte Dokument" : "die ausgewählten Dokumente") + " wirklich löschen?",
        "<html>" + (epaDocuments.size() == 1 ? "Das Dokument wird" : "Die Dokumente werden") + " unwiderruflich aus der ePA gelöscht.<br>Möchten Sie fortfahren?", "1", true, null);
        if (!choice.equals("2")) return epaDocuments;
        // ePA-Dokumente löschen
        ProgressDialog progressDialog = new ProgressDialog(
        evaClient, new EPADocumentsDeleteWorker(evaClient, epaDocuments), null, null,
        false, null, true, "ePA-Dokumentenlöschung",
        ((epaDocuments.size() == 1 ? "Das ausgewählte Dokument wird" : "Die ausgewählten Dokumente werden") + " gelöscht"),
        "Bitte warten Sie einen Moment.");
        RequestResult result = (RequestResult) progressDialog.showDialog();
        // Ergebnis anzeigen
        String[] messageParts;
        if (result.getSuccessMessage() != null) {
            if ((messageParts = result.getSuccessMessage().split("")).length == 4) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, messageParts[1], messageParts[2], messageParts[3]);
                tableModel.removeEPADocuments(epaDocuments);
            }
        } else if (result.getErrorMessage() != null && (messageParts = result.getErrorMessage().split("")).length == 4) {
            int type = 0;
            if (messageParts[0].equals("WARNING")) type = 1;
            else if (messageParts[0].equals("ERROR")) type = 2;
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, type, messageParts[1], messageParts[2], messageParts[3]);
        }
        return result.getEPADocuments();
    }
    
    /**
     * Bestimmt anhand des Formatcodes des übergebenen ePA-Dokuments, um welche Art Spezialdokument es sich handelt
     * und, ob die notwendige Lizenz für dessen spezielle Behandlung aktiv ist.
     * 
     * @param epaDocument - Das zu behandelnde ePA-Dokument
     * @return Die Art des besonderen Dokuments oder SpecialDocument.NONE, falls entweder keine besondere Behandlung für dieses
     *      Dokument vorgesehen ist oder die dafür notwendige Lizenz nicht aktiv ist.
     */
    private static SpecialDocument getSpecialDocument(EPA2Document epaDocument) {
        if (epaDocument.getFormatCode() != null) {
            for (SpecialDocument specialDocument : SpecialDocument.values()) {
                if (epaDocument.getFormatCode().equals(specialDocument.getFormatCode())) {
                    if (specialDocument.isLicenseActive()) return specialDocument;
                    else evaClient.getLogger().fine("Lizenz zur automatisierten Verarbeitung des heruntergeladenen Dokuments fehlt: " + (specialDocument.getLicense() != null
                    ? specialDocument.getLicense().getName() : "<unbekannt>"));
                }
            }
        }
        return SpecialDocument.NONE;
    }
    
    
    private static enum SpecialDocument {
        Notfalldatensatz(Lizenzverwaltung.License.NFDM, Mapping2.getCode(Mapping2.EPADocumentProperty.FORMAT_CODE, "", "urn:gematik:ig:Notfalldatensatz:r3.1")),
        DatensatzPersoenlicheErklaerungen(Lizenzverwaltung.License.NFDM, Mapping2.getCode(Mapping2.EPADocumentProperty.FORMAT_CODE, "", "urn:gematik:ig:DatensatzPersoenlicheErklaerungen:r3.1")),
        NONE(null, null);
        
        /** Lizenz, die für diesen besonderen Dokumenttyp aktiv sein muss */
        private final Lizenzverwaltung.License license;
        /** Gibt an, wie es um die für diesen Spezialdokumenttyp relevante Lizenz steht */
        private final boolean licenseActive;
        /** Der ePA-Formatcode, über welchen sich dieser spezielle Dokumenttyp von einem üblichen ePA-Dokument unterscheidet */
        private final Code formatCode;
        
        SpecialDocument(Lizenzverwaltung.License license, Code specialFormatCode) {
            this.license = license;
            this.licenseActive = license != null && Lizenzverwaltung.isLicenseActive(evaClient, license);
            this.formatCode = specialFormatCode;
        }
        
        /**
         * Getter für die Lizenz, die für diesen Spezialdokumenttyp relevant ist.
         * 
         * @return Die Lizenz, die für diesen Spezialdokumenttyp relevant ist.
         */
        public Lizenzverwaltung.License getLicense() {
            return this.license;
        }
        
        /**
         * Getter für das Flag, das angibt, wie es um die für diesen Spezialdokumenttyp relevante Lizenz steht.
         * 
         * @return Wie es um die für diesen Spezialdokumenttyp relevante Lizenz steht.
         */
        public boolean isLicenseActive() {
            return this.licenseActive;
        }
        
        /**
         * Getter für den ePA-Formatcode, über welchen sich dieser spezielle Dokumenttyp von einem üblichen ePA-Dokument unterscheidet.
         * 
         * @return Der ePA-Formatcode, über welchen sich dieser spezielle Dokumenttyp von einem üblichen ePA-Dokument unterscheidet.
         */
        public Code getFormatCode() {
            return this.formatCode;
        }
    }
}
