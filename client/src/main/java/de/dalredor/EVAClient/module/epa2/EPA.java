/*
 * Plugs the electronic patient record module into the host client. init loads the settings and
 * checks that every TI service has an endpoint and a target; it then builds the mapping, the TI
 * utilities, the access protocol and the main panel, or it prepares an error dialog instead.
 * postShow does its full work only on its first call: it drives initialization through
 * initializeEPA in a retry loop, which restarts on request and closes the plugin on cancel or
 * failure. It then warns about shared Telematik IDs and reads the start parameters, which can
 * preload documents for upload from a local file or from server archive documents. Static helpers
 * build those start strings, and a static flag and shared constants mark the plugin as active and
 * are reset on close.
 */
package de.dalredor.EVAClient.module.epa2;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.epa2.function.EPADocumentFunctions;
import de.dalredor.EVAClient.module.epa2.gui.EPAPanel;
import de.dalredor.EVAClient.module.epa2.gui.dialog.AdhocDialog;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.EPAInitializer;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.management.ArchiveDocumentExtractor;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.management.ArchiveDocumentsMetadataWorker;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.net.AccessProtocol;
import de.dalredor.EVAClient.module.epa2.net.TIUtils;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientID;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.epa2.xml.extract.XMLExtractor;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class EPA implements EVAClientGUIPlugin {

    private EVAClientInterface evaClient;
    private EVAConnector evaConnector;
    private Logger logger;
    /**
     * Raw start string handed over by init; postShow parses it into upload arguments.
     */
    private String parameters;

    /**
     * Static, so it is shared by all instances: init sets it, close clears it and isPluginActive
     * reads it.
     */
    private static final AtomicBoolean pluginActive = new AtomicBoolean();

    /**
     * Ends up true only when the settings load, all services are configured and the XML extractor
     * starts successfully; isDialog returns its negation.
     */
    private boolean settingsLoaded;
    /**
     * Guards the one-time reset of the home community ID in initializeEPA, so that reason can
     * trigger at most one restart per instance.
     */
    private boolean homeCommunityIDRequested;

    /**
     * Stays null when init fails, because initialize is then never called; postShow and close both
     * test for that.
     */
    private EPAPanel epaPanel;
    /**
     * Created only when init fails; getDialog hands it out while isDialog reports true.
     */
    private OkDialog errorDialog;

    /**
     * Null until the first postShow, which makes it the marker for whether initialization already
     * ran; initializeEPA replaces it with a fresh instance on every restart.
     */
    private EPAInitializer epaInitializer;
    /**
     * Set by initializeEPA when the user or an error ends the session; postShow stops right after
     * the retry loop when it is set.
     */
    private boolean closeEPA;

    @Override
    public String getID() {
        return "";
    }

    @Override
    public String getPluginName() {
        return "";
    }

    @Override
    public boolean isPatientRelated() {
        return true;
    }

    @Override
    public String getTitle() {
        return "ePA V2.5 – Elektronische Patientenakte";
    }

    @Override
    public boolean isDialog() {
        // True exactly when init failed, in which case getDialog returns the error dialog and
        // getPanel returns null.
        return !settingsLoaded;
    }

    @Override
    public void createGUI() throws Exception {
    }

    @Override
    public JDialog getDialog() {
        return errorDialog;
    }

    @Override
    public JPanel getPanel() {
        return epaPanel;
    }

    @Override
    public void postShow() {
        if (epaPanel == null) { // Settings not loaded: only the error dialog is shown
            return;
        }
        // Every later call only refocuses the table, so initialization and parameter handling run
        // once per instance.
        if (epaInitializer != null) {
            epaPanel.getDocumentsOverviewPanel().focusDocumentsTable();
            return;
        }

        // Aufklappen des Menüs
        SwingUtilities.invokeLater(() -> {
            epaPanel.getSidebarPanel().collapse(false);
            epaPanel.getDocumentsOverviewPanel().focusDocumentsTable();
        });

        // Both cleanups go to the executor and are not awaited, so they run alongside the
        // initialization below.
        evaClient.getSwExecutorService().submit(() -> {
            Misc.deleteOldTIClientFiles(evaClient);
        });
        evaClient.getSwExecutorService().submit(() -> {
            Misc.deleteOldTempDirectories(evaClient);
        });

        // Must exist before initializeEPA, which shows it in a progress dialog and cancels it on a
        // key press.
        epaInitializer = new EPAInitializer(evaClient, epaPanel.getDocumentsOverviewPanel(), epaPanel.getDocumentUploadPanel());
        // initializeEPA returns false only when it has already replaced epaInitializer for a
        // restart, so each pass runs a new initializer.
        while (!initializeEPA()) {
            // Retry initialization
        }
        if (closeEPA) {
            return;
        }

        epaPanel.getDocumentsOverviewPanel().focusDocumentsTable();
        epaPanel.getDocumentsOverviewPanel().refreshHomeCommunityID();
        epaPanel.getDocumentsOverviewPanel().refreshAuthorizationExpirationLabel();
        epaPanel.getDocumentsOverviewPanel().checkAuthorizationExpirationWarning();

        // Check if multiple Institutions exist with same Telematik-ID
        HashSet<Pair<String, String>> uniqueCombinations = new HashSet<>();

        // Holds one entry per distinct name/ID pair with a non-empty ID. For example, (A, X), (A,
        // X), (B, X) gives [X, X]; the distinct list is [X], and 2 > 1 triggers the hint.
        ArrayList<String> telematikIDs = Mapping2.getAuthorMap().values().stream()
                .flatMap(author -> author.getAuthorInstitutions().values().stream())
                .filter(institution -> Misc.hasContent(institution.getTelematikID())
                        && uniqueCombinations.add(new ImmutablePair<>(institution.getName(), institution.getTelematikID())))
                .map(institution -> institution.getTelematikID())
                .collect(Collectors.toCollection(ArrayList::new));
        ArrayList<String> uniqueTelematikIDs = telematikIDs.stream().distinct().collect(Collectors.toCollection(ArrayList::new));

        if (Constants.SHOW_HINT_MULTIPLE_INSTITUTIONS_SAME_TELEMATIK_ID
                && telematikIDs.size() > uniqueTelematikIDs.size()) {
            String choice = MultiInputDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", "Mehrere Institutionen mit derselben Telematik-ID vorhanden",
                    "Sie haben mehrere Institutionen mit derselben Telematik-ID angelegt.<br><br>"
                            + "Wenn Sie Dokumente von anderen Leistungserbringern hochladen<br>"
                            + "möchten, müssen Sie entweder deren Telematik-ID angeben oder<br>"
                            + "(wahrscheinlicher) diese Angabe weglassen.<br><br>"
                            + "Sollten Sie fremde Praxen angelegt haben und die Telematik-ID mittels<br>"
                            + "des Buttons <i>Telematik-ID ermitteln</i> eingetragen haben, dann sollten<br>"
                            + "Sie diese Telematik-IDs wieder entfernen, da in diesem Fall <i>Ihre</i> Tele-<br>"
                            + "matik-ID ermittelt und eingetragen wurde.<br><br>"
                            + "Weitere Informationen zur ePA finden Sie im EVA-Wiki:<br><br>"
                            + "<b>Hilfe &rarr; EVA-Wiki</b>", "N='Diesen Hinweis nicht mehr anzeigen',T='CH'");
            if (choice.equals("1")) { // Do not show this hint again
                evaClient.getSwExecutorService().submit(() -> {
                    try {
                        // Writes 0 to the hint flag on the server in the background; a failure is
                        // only logged, so the hint will simply appear again next time.
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S ^PRM(\"EPA\",\"hint\",\"multiple institutions same Telematik id\")=0");
                    } catch (MumpsExecuteException | RemoteException ex) {
                        evaClient.getLogger().log(Level.WARNING, "Der Hinweis bzgl. mehrerer Institutionen konnte nicht "
                                + "deaktiviert werden", ex);
                    }
                });
            }
        }

        // Filled from the start parameters; it stays null when there are none, which selects the
        // upload branch further down.
        EPA2Document parameterUploadDocument = null;
        String uploadArchiveDocumentID = "";
        if (Misc.hasContent(parameters)) { // Args (e.g. documents for upload)
            parameterUploadDocument = new EPA2Document();
            // Each entry must split into exactly a name and a value; any other entry is logged
            // with its separators made readable and then skipped.
            String[] parametersArray = parameters.split("");
            for (String parameter : parametersArray) {
                String[] parameterArray = parameter.split("", 2);
                if (parameterArray.length != 2) {
                    evaClient.getLogger().warning("Argument konnte nicht verarbeitet werden: " + parameter.replace("",
                            "|").replace("", "="));
                    continue;
                }

                String parameterName = parameterArray[0];
                String parameterValue = parameterArray[1];
                // Entries are applied in order, so a formatCode entry that follows a title entry
                // is applied after the format the title implied.
                switch (parameterName) {
                    case "uploadPath": // Upload document path
                        parameterUploadDocument.setLocalFilePath(Paths.get(parameterValue));
                        break;
                    case "uploadTitle": // Upload document title
                        parameterUploadDocument.setTitle(parameterValue);

                        // These two titles by themselves mark the document as structured with the
                        // matching format code; any other title only sets the title.
                        switch (parameterUploadDocument.getTitle()) {
                            case "Notfalldatensatz":
                                Misc.setStructuredDocument(Collections.singleton(parameterUploadDocument), Mapping2.getCode(
                                        Mapping2.EPADocumentProperty.FORMAT_CODE, null, "urn:gematik:ig:Notfalldatensatz:r3.1"));
                                break;
                            case "Datensatz Persönliche Erklärungen":
                                Misc.setStructuredDocument(Collections.singleton(parameterUploadDocument), Mapping2.getCode(
                                        Mapping2.EPADocumentProperty.FORMAT_CODE, null, "urn:gematik:ig:DatensatzPersoenlicheErklaerungen:r3.1"));
                                break;
                        }
                        break;
                    // A non-empty value here takes precedence below, and the local upload document
                    // built from the other entries is then ignored.
                    case "uploadArchiveDocumentID": // Upload ARCHIVE DOCUMENT ID (Do not specify both arguments)
                        uploadArchiveDocumentID = parameterValue;
                        break;
                    case "creationDate": // Erstellungszeitpunkt (Format yyyyMMddHHmmss)
                        // Only a value matching the expected pattern is parsed, with the same
                        // formatter the start-string helpers use; a parse failure is logged and
                        // the creation time stays unset.
                        if (parameterValue.matches("")) {
                            try {
                                parameterUploadDocument.setCreationTime(LocalDateTime.parse(parameterValue, Constants.soapDateTimeFormatter));
                            } catch (DateTimeParseException ex) {
                                evaClient.getLogger().log(Level.WARNING, "Erstellungszeitpunkt konnte nicht verarbeitet werden (yyyyMMddHHmmss): " + parameterValue, ex);
                            }
                        }
                        break;
                    case "formatCode":
                        Misc.setStructuredDocument(Collections.singleton(parameterUploadDocument), Mapping2.getCode(
                                Mapping2.EPADocumentProperty.FORMAT_CODE, null, parameterValue));
                        break;
                    default:
                        evaClient.getLogger().warning("ePA-Aufrufargument unbekannt: " + Arrays.toString(parameterArray));
                        break;
                }
            }
        }

        // Handle potential upload-parameter
        if (!uploadArchiveDocumentID.isEmpty()) { // Archive document
            // Several archive IDs can be passed, separated by semicolons; the count only decides
            // between singular and plural wording in the dialog title.
            String[] uploadArchiveDocumentIDs = uploadArchiveDocumentID.split(";");
            ArrayList<EPA2Document> uploadArchiveDocuments = new ArrayList<>(uploadArchiveDocumentIDs.length);

            boolean single = uploadArchiveDocumentIDs.length == 1;
            // Retrieve data from evaClient server
            ArchiveDocumentsMetadataWorker archiveDocumentsMetadataWorker = new ArchiveDocumentsMetadataWorker(evaClient,
                    evaClient.getPatientID(), uploadArchiveDocumentIDs);
            ProgressDialog progressDialog = new ProgressDialog(evaClient, archiveDocumentsMetadataWorker, null, null,
                    true, null,true, "EVA Archiv-" + (single ? "Dokument" : "Dokumente")
                    + " laden", "Dokumentinformationen werden abgerufen", "Bitte warten Sie einen Moment.");
            // A null result, for example when the dialog is aborted, skips every dialog, but the
            // upload view is still opened below with an empty list.
            Object result = progressDialog.showDialog();
            if (result != null) {
                // A worker error message has four parts: severity, title, subtitle and text; only
                // WARNING selects dialog type 1, everything else type 2.
                if (archiveDocumentsMetadataWorker.getErrorMessage() == null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Document> archiveDocuments = (ArrayList<Document>) result;
                    if (!archiveDocuments.isEmpty()) {
                        ArchiveDocumentExtractor archiveDocumentExtractor = new ArchiveDocumentExtractor(evaClient,
                                new ArrayList<>(archiveDocuments));
                        // A second progress dialog fetches the files; the result maps each archive
                        // document to one or more local paths.
                        progressDialog = new ProgressDialog(evaClient, archiveDocumentExtractor, null, null,
                                true, null, true,"EVA Archiv-Dateitransfer", "Dokument wird von Server bezogen",
                                "Bitte warten Sie einen Moment.");
                        if ((result = progressDialog.showDialog()) != null) {
                            @SuppressWarnings("unchecked")
                            HashMap<Document, ArrayList<Path>> paths = (HashMap<Document, ArrayList<Path>>) result;
                            // Each path becomes its own upload document titled with the archive
                            // description, or with the file name if the description is null, cut
                            // to 120 characters; a 150-character description keeps its first 120.
                            paths.entrySet().forEach(entry -> entry.getValue().forEach(path ->
                                    uploadArchiveDocuments.add(new EPA2Document(
                                            StringUtils.substring(Optional.ofNullable(entry.getKey().getDescription())
                                                    .orElse(path.getFileName().toString()), 0, 120), path, 0L))));
                        } else {
                            // A null extraction result means failure, and the extractor shows its
                            // own error.
                            archiveDocumentExtractor.showErrorDialog();
                        }
                    } else {
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                0, "Elektronische Patientenakte",
                                "EVA Archiv-Dokument ist " + (Constants.PATIENT_IS_FEMALE
                                        ? "der Patientin" : "dem Patienten") + "",
                                "Bitte starten Sie Ihren EVA-Arbeitsplatz neu und versuchen es erneut.");
                    }
                } else {
                    String[] messageParts = archiveDocumentsMetadataWorker.getErrorMessage().split("");
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                            messageParts[0].equals("WARNING") ? 1 : 2,
                            messageParts[1], messageParts[2], messageParts[3]);
                }
            }
            // Runs whatever happened above, so the upload view opens even when no document could
            // be loaded.
            epaPanel.getDocumentUploadPanel().setInitialDocuments(uploadArchiveDocuments);
            epaPanel.getSidebarPanel().getSidebar().switchToView(EPAPanel.View.DOCUMENT_UPLOAD);
        } else if (parameterUploadDocument != null) { // "Normal" upload document
            epaPanel.getDocumentUploadPanel().setInitialDocuments(Collections.singleton(parameterUploadDocument));
            epaPanel.getSidebarPanel().getSidebar().switchToView(EPAPanel.View.DOCUMENT_UPLOAD);
        }
    }

    /**
     * Runs one initialization attempt and returns false only when it has set up a new initializer
     * for another attempt; true means postShow may go on, unless closeEPA is set.
     */
    private boolean initializeEPA() {
        ProgressDialog progressDialog = new ProgressDialog(evaClient, epaInitializer, evaClient.getMainPanel(), null,
                true, null, false,"Elektronische Patientenakte", "Daten abrufen", "Rufe Daten von der Telematikinfrastruktur ab ...  ");
        // Any key press cancels without interrupting, and the cancelled check below then closes
        // the plugin.
        progressDialog.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                epaInitializer.cancel(false);
            }
        });
        // Null stands for an exception inside the initializer; the cancel check comes first, so a
        // cancelled run is never reported as an error.
        EPAInitializer.EPAInitializerResult result = (EPAInitializer.EPAInitializerResult)progressDialog.showDialog();
        if (epaInitializer.isCancelled()) {
            closeEPA = true;
            evaClient.closeActivePlugin();
            return true;
        }
        if (result == null) { // Exception occurred
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    2, "Unerwarteter Fehler", "Initialisierung der ePA fehlgeschlagen",
                    "<html>Die ePA kann aufgrund von Problemen beim Laden der Daten nicht geöffnet werden.<br>"
                            + "Bitte versuchen Sie es später erneut.</html>");
            // When started from the IDE, the plugin stays open after the error so it can still be
            // inspected.
            if (!evaClient.isStartFromIde()) {
                closeEPA = true;
                evaClient.closeActivePlugin();
            }
            return true;
        }

        boolean restartEPA = false;
        // CONTINUE skips all handling; every other result reaches the switch, and CLOSE falls to
        // default there.
        if (result != EPAInitializer.EPAInitializerResult.CONTINUE) {
            switch (result) {
                // Yes opens the ad-hoc authorization dialog; only its success triggers a restart,
                // while any other answer closes.
                case ADHOC:
                    String choice;
                    choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                            "Keine Zugriffsberechtigung", "Zugriffsberechtigung nicht vorhanden oder ausgelaufen",
                            "<html>Das Berechtigungssystem der ePA ist so geregelt, dass " + Constants.PATIENT_NOMINATIV
                                    + "<br>explizit Personen bestimmen muss, die zeitweise auf "
                                    + Constants.PATIENT_POSSESSIV_FEMALE
                                    + " ePA<br>zugreifen dürfen.<br><br>Sie haben derzeit keine Berechtigung, um auf die ePA "
                                    + Constants.PATIENT_GENITIV + "",
                            "2", true, "");
                    if (choice.equals("2")) { // Yes
                        AdhocDialog adHocDialog = new AdhocDialog(evaClient, epaPanel);
                        if (adHocDialog.isSuccess()) {
                            restartEPA = true;
                        } else {
                            closeEPA = true;
                        }
                    } else {
                        closeEPA = true;
                    }
                    break;
                // Only a message with exactly four parts (severity, title, subtitle, text) is
                // evaluated; the third part is checked against known codes in a fixed order before
                // any generic handling.
                default: // Evaluate the message of the initializer
                    String[] messageParts;
                    if (epaInitializer.getMessage() != null
                            && (messageParts = epaInitializer.getMessage().split("")).length == 4) {
                        if (messageParts[2].contains("7403")) { // Insured has no activated ePA-"Aktenkonto" => activate now? (Versichertenkarte wird benötigt)
                            choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                                    "Elektronische Patientenakte", "ePA-Aktenkonto aktivieren",
                                    "<html>Das ePA-Aktenkonto " + Constants.PATIENT_GENITIV
                                            + " ist nicht aktiviert.<br><br>Wenn Sie es aktivieren möchten, dann bitten Sie "
                                            + Constants.PATIENT_AKKUSATIV + "" + Constants.PATIENT_POSSESSIV_FEMALE
                                            + " Versichertenkarte zu stecken und bestätigen diesen<br>Dialog<br><br>"
                                            + "Möchten Sie das ePA-Aktenkonto " + Constants.PATIENT_GENITIV + " jetzt aktivieren?</html>",
                                    "2", true, "");
                            if (!choice.equals("2")) { // No (Abort)
                                closeEPA = true;
                                break;
                            }
                            // Loops only through the "not inserted" retry path; every other path
                            // leaves with a break, and each break here exits the do-loop, with the
                            // break after it leaving the switch.
                            do { // Repeat till egk card found or canceled
                                Result requestResult = Misc.showProgressDialog(evaClient, epaPanel,
                                        () -> TIUtils.getCardHandles(Constants.CardType.EGK), "Versichertenkarte abrufen");
                                if (requestResult == null) { // Cancel
                                    closeEPA = true;
                                    break;
                                } else if (!requestResult.isSuccess()) { // Error
                                    requestResult.showErrorMessage(evaClient, epaPanel);
                                    closeEPA = true;
                                    break;
                                }
                                @SuppressWarnings("unchecked")
                                HashMap<String, String> egkHandles = (HashMap<String, String>) requestResult.getResult();
                                // The handles are looked up by the current patient's insurant ID,
                                // so a card from a different insurant counts as not inserted.
                                if (egkHandles.containsKey(Constants.PATIENT_INSURANT_ID)) { // Success => activate ePA
                                    requestResult = Misc.showProgressDialog(evaClient, epaPanel,
                                            () -> TIUtils.activateEPAAccount(egkHandles.get(Constants.PATIENT_INSURANT_ID)),
                                            "ePA-Aktenkonto aktivieren");
                                    if (requestResult == null) { // Cancel
                                        closeEPA = true;
                                        break;
                                    } else if (requestResult.isSuccess()) { // Success => restart ePA
                                        restartEPA = true;
                                    } else { // Error
                                        requestResult.showErrorMessage(evaClient, epaPanel);
                                        // An unsuccessful result that is not marked as an error
                                        // leaves the plugin open without a restart.
                                        closeEPA = requestResult.isError();
                                    }
                                    break;
                                } else { // Card not inserted => retry?
                                    choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                                            "Elektronische Patientenakte", "Versichertenkarte nicht gesteckt",
                                            "<html>Die Versichertenkarte " + Constants.PATIENT_GENITIV + " ist nicht gesteckt.<br>"
                                                    + "Möchten Sie es erneut versuchen?</html>",
                                            "2", true, "");
                                    if (choice.equals("2")) { // Yes (Retry)
                                        continue;
                                    } else { // No (Abort)
                                        closeEPA = true;
                                        break;
                                    }
                                }
                            } while (true);
                            break;
                        } else if (messageParts[2].contains("7209")) { // No access authorization
                            choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                                    "Keine Zugriffsberechtigung", "Zugriffsberechtigung nicht vorhanden oder ausgelaufen",
                                    "<html>Das Berechtigungssystem der ePA ist so geregelt, dass " + (Constants.PATIENT_IS_FEMALE
                                    ? "die Patientin" : "der Patient") + "<br>explizit Personen bestimmen muss, "
                                            + "die zeitweise auf " + (Constants.PATIENT_IS_FEMALE
                                            ? "ihre" : "seine") + " ePA<br>zugreifen dürfen.<br><br>Sie haben derzeit "
                                            + "keine Berechtigung, um auf die ePA " + (Constants.PATIENT_IS_FEMALE
                                            ? "der Patientin" : "des Patienten") + "",
                                    "2", true, "");
                            if (choice.equals("2")) { // Yes
                                AdhocDialog adHocDialog = new AdhocDialog(evaClient, epaPanel);
                                if (adHocDialog.isSuccess()) {
                                    restartEPA = true;
                                } else {
                                    closeEPA = true;
                                }
                            } else {
                                closeEPA = true;
                            }
                            break;
                        } else if (messageParts[2].contains("7290")) { // ePA account must be unlocked by the health insurance
                            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                    2, messageParts[1], messageParts[2], "<html>"
                                            + messageParts[3].replaceAll("</?html>", "")
                                            + "<br><br><b>Hinweis</b><br>Um die ePA v2 verwenden zu können, muss "
                                            + Constants.PATIENT_NOMINATIV + "<br>sich einmalig an " + Constants.PATIENT_POSSESSIV_FEMALE
                                            + " Krankenkasse wenden und " + Constants.PATIENT_POSSESSIV_NEUTRAL
                                            + "<br> ePA-Aktenkonto freischalten lassen.</html>");
                            closeEPA = true;
                            break;
                        } else if (!homeCommunityIDRequested && !evaClient.isStartFromIde()) { // request own home community ID
                            Constants.HOME_COMMUNITY_ID = null;
                            homeCommunityIDRequested = true;
                            restartEPA = true;
                            break;
                        } else if (result == EPAInitializer.EPAInitializerResult.QUESTION) {
                            choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, messageParts[1],
                                    messageParts[2], messageParts[3], "2", true, "");
                            if (messageParts[0].equals("CONTINUE")) {
                                if (choice.equals("2")) { // Restart
                                    restartEPA = true;
                                } else if (choice.equals("0")) {
                                    closeEPA = true;
                                }
                            } else {
                                if (choice.equals("2")) { // Retry
                                    restartEPA = true;
                                } else { // Stop
                                    closeEPA = true;
                                }
                            }
                            break;
                        }

                        // Reached by non-QUESTION results with no matching code; only a WARNING
                        // severity keeps the plugin open and uses dialog type 1 instead of 2.
                        closeEPA = !messageParts[0].equals("WARNING");
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                closeEPA ? 2 : 1,
                                messageParts[1], messageParts[2], messageParts[3]);
                    } else { // Unexpected error message
                        logger.severe("Unerwartete Antwort vom EPAInitializer erhalten: \"" + epaInitializer.getMessage() + "\"");
                        choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                                "Unbekannter Fehler", "ePA wird geschlossen",
                                "<html>Es ist ein unbekannter Fehler aufgetreten oder die Fehlermeldung<br>"
                                        + "ist nicht auswertbar. Ein Neustart der ePA kann diesen Fehler<br>"
                                        + "möglicherweise beheben.<br><br>Möchten Sie die ePA jetzt neu starten?</html>",
                                "2", true, "");
                        if (choice.equals("2")) { // Restart
                            restartEPA = true;
                        } else { // Stop
                            closeEPA = true;
                        }
                    }
                    break;
            }
        }

        // The new initializer takes over the same overview and upload panels, and the false return
        // makes postShow call this method again.
        if (restartEPA) {
            epaInitializer = new EPAInitializer(evaClient, epaPanel.getDocumentsOverviewPanel(),
                    epaPanel.getDocumentUploadPanel());
            return false;
        }

        // A CLOSE result closes even without closeEPA set; in the IDE nothing is closed, and
        // postShow still stops because closeEPA is set.
        if ((result == EPAInitializer.EPAInitializerResult.CLOSE || closeEPA) && !evaClient.isStartFromIde()) {
            evaClient.closeActivePlugin();
        }
        return true;
    }

    @Override
    public JMenu[] getMenu() {
        return null;
    }

    @Override
    public JPanel getBottomPanel() {
        return null;
    }

    @Override
    public void init(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger, String parameters) throws Exception {
        this.evaClient = evaClient;
        this.evaConnector = evaConnector;
        this.logger = logger;
        this.parameters = parameters;

        pluginActive.set(true);
        // Hands the client's font size factor to the Recall module's static scaling field.
        Recall.skalierung = evaClient.getFontSizeFactor();

        // Lade Einstellungen
        Result result;
        // The assignment is provisional; the result of the later steps overwrites it.
        if (settingsLoaded = Misc.loadSettings(evaClient)) {
            // The services count as available only if every enum value has a non-blank endpoint
            // and target; otherwise neither the panel nor the XML extractor gets set up.
            boolean servicesAvailable = Arrays.stream(Constants.TIService.values())
                    .allMatch(tiService -> StringUtils.isNoneBlank(tiService.getEndpoint(), tiService.getTarget()));

            if (servicesAvailable) {
                initialize();
                result = XMLExtractor.init(evaClient);
            } else {
                result = new Result("Fehler in der Kommunikation mit dem Konnektor",
                        "Die connector.sds-Datei konnte nicht ausgelesen werden oder<br>enthält nicht alle "
                                + "folgenden erforderlichen Dienste:<ul><li>"
                                + String.join("", Arrays.stream(Constants.TIService.values()).map(Constants.TIService::getName).collect(Collectors.toList()))
                                + "</li></ul>Bitte versuchen Sie es später erneut.");
            }
        } else {
            result = new Result("ePA-Einstellungen konnten nicht geladen werden", "Die Einstellungen der ePA konnten nicht geladen werden.<br>Bitte versuchen Sie es in einigen Minuten erneut.");
        }
        // A failure in any of the steps, including the XML extractor, therefore sends the plugin
        // into dialog mode.
        settingsLoaded = result.isSuccess();
        if (!settingsLoaded) {
            // The first setVisible call is swallowed and only arms the flag; later calls go
            // through, and hiding the dialog closes the active plugin.
            errorDialog = new OkDialog(evaClient){
                private boolean visibilityActive;

                @Override
                public void setVisible(boolean visible) {
                    if (visibilityActive) {
                        super.setVisible(visible);
                        if (!visible) evaClient.closeActivePlugin();
                    } else {
                        visibilityActive = true;
                    }
                }
            };
            // Wraps the message in html tags only where they are missing, so messages that already
            // have them are not wrapped twice.
            errorDialog.showDialog(null, null, 2, result.getErrorMessageTitle(), result.getErrorMessageSubTitle(),
                    (!result.getErrorMessage().startsWith("<html>") ? "<html>" : "") + result.getErrorMessage() + (!result.getErrorMessage().endsWith("</html>") ? "</html>" : ""));
        }
    }

    /**
     * Runs only when all services are configured; the panel is created last, after the mapping and
     * the TI utilities it may depend on are initialized.
     */
    private void initialize() {
        // Load mapping
        Mapping2.initialize(evaClient);

        // Initialize TI-Services
        TIUtils.initialize(evaClient);

        AccessProtocol.initialize(evaClient);

        // Initialize ePA
        EPADocumentFunctions.setEvaClient(evaClient);

        PatientID.initialize(evaClient);

        epaPanel = new EPAPanel(evaClient, evaConnector, logger);
    }

    @Override
    public void cleanup() {
    }

    /**
     * Clears the static state shared with other code so the next opening starts with no cached
     * home community ID and with the ad-hoc request enabled again; always allows closing.
     */
    @Override
    public boolean close(boolean autosave) {
        pluginActive.set(false);
        Constants.HOME_COMMUNITY_ID = null;
        Constants.SKIP_ADHOC_REQUEST = false;

        if (epaPanel != null) { // Not created when the settings could not be loaded
            epaPanel.getDocumentUploadPanel().saveSplitPaneProportions();
        }
        return true;
    }

    @Override
    public void save() {
    }

    /** {@code true}, while this plugin is active. */
    public static boolean isPluginActive() {
        return pluginActive.get();
    }

    /**
     * Joins the absolute path, the title and, when one is given, the creation date formatted with
     * soapDateTimeFormatter, the same formatter the creationDate branch in postShow parses with.
     */
    public static String generateUploadDocumentPluginStartString(Path path, String title, LocalDateTime creationDate) {
        return "" + path.toAbsolutePath() + "" + title + (creationDate != null ? "" + Constants.soapDateTimeFormatter.format(creationDate) : "");
    }

    /**
     * Builds a start string for one archive document ID; postShow also accepts several IDs
     * separated by semicolons.
     */
    public static String generateUploadDocumentPluginStartString(String archiveDocumentID) {
        return "" + archiveDocumentID;
    }

    /**
     * Same as the path/title variant, with the document type's format code added before the
     * optional creation date.
     */
    public static String generateUploadDocumentPluginStartString(String title, Path path,
                                                                 DocumentType documentType, LocalDateTime creationDate) {
        return "" + path.toAbsolutePath() + "" + title
                + "" + documentType.getFormatCode() + (creationDate != null ? "" + Constants.soapDateTimeFormatter.format(creationDate) : "");
    }

    /**
     * Links each supported document type to the format code sent in the formatCode start
     * parameter.
     */
    public enum DocumentType {
        ARZTBRIEF(""),
        MEDIKATIONSPLAN("urn:gematik:ig:Medikationsplan:r3.1"),
        MEDIKATIONSPLAN_EINWILLIGUNG("urn:gematik:ig:MedikationsplanEinwilligung:r3.1"),
        NOTFALLDATENSATZ("urn:gematik:ig:Notfalldatensatz:r3.1"),
        DATENSATZ_PERSOENLICHE_ERKLAERUNGEN("urn:gematik:ig:DatensatzPersoenlicheErklaerungen:r3.1"),
        IMPFAUSWEIS("urn:gematik:ig:Impfausweis:r4.0"),
        MUTTERPASS("urn:gematik:ig:Mutterpass:r4.0"),
        KINDERUNTERSUCHUNGSHEFT_UNTERSUCHUNGEN("urn:gematik:ig:KinderuntersuchungsheftUntersuchungen:r4.0"),
        KINDERUNTERSUCHUNGSHEFT_TEILNAHMEKARTE("urn:gematik:ig:KinderuntersuchungsheftTeilnahmekarte:r4.0"),
        KINDERUNTERSUCHUNGSHEFT_NOTIZEN("urn:gematik:ig:KinderuntersuchungsheftNotizen:r4.0"),
        ZAHNBONUSHEFT("urn:gematik:ig:Zahnbonusheft:r4.0"),
        VERORDNUNGSDATENSATZ_MEDIKATION("urn:gematik:ig:VerordnungsdatensatzMedikation:r4.0"),
        ARBEITSUNFAEHIGKEITSBESCHEINIGUNG("urn:gematik:ig:Arbeitsunfähigkeitsbescheinigung:r4.0");

        private final String formatCode;

        DocumentType(String formatCode) {
            this.formatCode = formatCode;
        }

        public String getFormatCode() {
            return formatCode;
        }
    }
}
