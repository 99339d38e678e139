/*
 * Runs the ePA startup sequence on a Swing background thread. It resolves the call context and
 * card terminals, loads the code, author, archive and upload mappings, obtains the home community
 * ID, checks when the access authorization expires, and then fills the overview panel with
 * documents and folders. Progress and status text go out as "PROGRESS" and "PUBLISH" property
 * change events, and the outcome goes out as a "RESULT" event from done(). Several values live in
 * static Constants fields (call context, home community ID, expiration date), so later runs reuse
 * them and skip those lookups. Critical failures and cancellation store a result and stop;
 * non-critical failures set WARNING and let the sequence continue.
 */
package de.dalredor.EVAClient.module.epa2.gui.swingworker;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.gui.view.DocumentUploadPanel;
import de.dalredor.EVAClient.module.epa2.gui.view.DocumentsOverviewPanel;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.net.DocumentManagement;
import de.dalredor.EVAClient.module.epa2.net.TIUtils;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Folder;
import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.epa2.xml.extract.RegistryObjectList;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Uses the raw SwingWorker type and doInBackground returns null, so get() carries nothing;
 * listeners take the outcome from the RESULT event and the text from getMessage().
 */
public class EPAInitializer extends SwingWorker {

    private final EVAClientInterface evaClient;
    private final DocumentsOverviewPanel documentsOverviewPanel;
    private final DocumentUploadPanel documentUploadPanel;
    /**
     * Stays null until a step assigns it. A later WARNING can replace an earlier one, and CONTINUE
     * is set at the end only when nothing else was stored.
     */
    private EPAInitializerResult result;
    /**
     * Set together with result only in some branches; cancellation branches leave whatever an
     * earlier step stored here.
     */
    private String message;

    public EPAInitializer(EVAClientInterface evaClient, DocumentsOverviewPanel documentsOverviewPanel, DocumentUploadPanel documentUploadPanel) {
        this.evaClient = evaClient;
        this.documentsOverviewPanel = documentsOverviewPanel;
        this.documentUploadPanel = documentUploadPanel;
    }

    @Override
    protected Void doInBackground() {
        evaClient.getLogger().finer("Starte ePA-Initializer...");
        long start = System.currentTimeMillis();
        // The bar reaches 100 in four quarters: steps 8, 9 and 10 add 25 each, and the first 25 is
        // split over the earlier substeps. With UPLOAD_USE_V2 there are 7 progress fires before
        // step 8 (steps 1–7), each adding 25/7 ≈ 3.57, so the (int) casts report 3, 7, 10, …;
        // without it, the 5 fires each add 5.0.
        double progress = 0;
        double progressIncrement = 25;
        int firstStepSubsteps = Constants.UPLOAD_USE_V2 ? 7 : 5;

        // 1. Ermittle Aufrufkontext (kritisch) und Kartenterminals (nicht kritisch)
        firePropertyChange("PUBLISH", null, "Ermittle Aufrufkontext");
        // The call context is cached statically, so the context and card-terminal lookups run only
        // while it is still null.
        if (Constants.aufrufkontext == null) {
            Constants.aufrufkontext = TIUtils.determineAufrufkontext();
            // Without a call context nothing else can run: ERROR and stop. The field stays null,
            // so the next run tries again.
            if (Constants.aufrufkontext == null) {
                result = EPAInitializerResult.ERROR;
                message = "";
                return null;
            }

            try {
                String cardTerminalsString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("", new Object[]{Constants.aufrufkontext.getMandant(), evaClient.getEIO()}));
                if (!cardTerminalsString.isEmpty()) {
                    // A limit of -1 keeps trailing empty fields. The first field is the SMC-B
                    // terminal and the rest are workplace terminals: "T1&T2&T3" gives SMC-B T1 and
                    // workplace [T2, T3], while "T1" adds no workplace terminals because
                    // copyOfRange(1, 1) is empty.
                    String[] cardTerminals = cardTerminalsString.split("&", -1);
                    Constants.SMCB_CARD_TERMINAL_ID = cardTerminals[0];
                    Constants.workplaceCardTerminalIDs.addAll(Arrays.asList(Arrays.copyOfRange(cardTerminals, 1, cardTerminals.length)));

                    evaClient.getLogger().finer("Ermitteltes SMC-B-Kartenterminal: " + Constants.SMCB_CARD_TERMINAL_ID);
                    evaClient.getLogger().finer("Ermittelte Arbeitsplatz-Kartenterminals: " + Arrays.toString(Constants.workplaceCardTerminalIDs.toArray()));
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                // Only logged here; a missing SMC-B terminal is picked up by the hasContent check
                // below.
                evaClient.getLogger().log(Level.WARNING, "Kartenterminals des Arbeitsplatzes konnten nicht ermittelt werden", ex);
            }

            // No SMC-B terminal is only a warning; the sequence goes on.
            if (!Misc.hasContent(Constants.SMCB_CARD_TERMINAL_ID)) {
                result = EPAInitializerResult.WARNING;
                message = "";
            }
        }

        // Cancellation is polled between steps and answered with CLOSE and no new message.
        if (isCancelled()) {
            result = EPAInitializerResult.CLOSE;
            return null;
        }

        firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement / firstStepSubsteps));

        // 2. Lade Mapping (kritisch)
        firePropertyChange("PUBLISH", null, "Lade ePA-Codes");
        // A failed critical mapping load yields QUESTION. Structured documents are loaded only
        // after the code mapping succeeds.
        if (!Mapping2.loadCodeMapping()) {
            result = EPAInitializerResult.QUESTION;
            message = "";
            return null;
        } else {
            Misc.loadStructuredDocuments();
        }

        if (isCancelled()) {
            result = EPAInitializerResult.CLOSE;
            return null;
        }

        firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement / firstStepSubsteps));

        // 3. Lade Autoren Mapping (kritisch)
        firePropertyChange("PUBLISH", null, "Lade Autoren");
        if (!Mapping2.loadAuthorMapping()) {
            result = EPAInitializerResult.QUESTION;
            message = "";
            return null;
        }

        if (isCancelled()) {
            result = EPAInitializerResult.CLOSE;
            return null;
        }

        firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement / firstStepSubsteps));

        // 4. Lade Mapping für gesetzlich Verantwortliche (nicht kritisch)
        if (Constants.UPLOAD_USE_V2) {
            firePropertyChange("PUBLISH", null, "");
            // Loaded only for the V2 upload, and a failure here only warns.
            if (!Mapping2.loadLegalAuthenticatorMapping()) {
                result = EPAInitializerResult.WARNING;
                message = "";
            }

            if (isCancelled()) {
                result = EPAInitializerResult.CLOSE;
                return null;
            }

            firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement / firstStepSubsteps));
        }

        // 5. Lade Mapping für eigenen Upload (nicht kritisch)
        documentUploadPanel.loadMappingCodes();
        firePropertyChange("PUBLISH", null, "Lade Metadaten-Profile");
        if (!documentUploadPanel.loadMetadataProfiles()) {
            result = EPAInitializerResult.WARNING;
            message = "";
        }

        firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement / firstStepSubsteps));

        // 6. Lade EVA Mapping (kritisch)
        firePropertyChange("PUBLISH", null, "Lade EVA Archiv-Daten");
        if (!Mapping2.loadArchiveMappings()) {
            result = EPAInitializerResult.QUESTION;
            message = "";
            return null;
        }

        if (isCancelled()) {
            result = EPAInitializerResult.CLOSE;
            return null;
        }

        firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement / firstStepSubsteps));

        // 7. Lade Zertifikat von Dokumentenmanagement (kritisch)
        if (Constants.UPLOAD_USE_V2) {
            firePropertyChange("PUBLISH", null, "Lade Clientzertifikat");
            // The client certificate is needed only for the V2 upload. A failure stops with ERROR
            // and the request's formatted message.
            Result requestResult = DocumentManagement.initialize(evaClient);
            if (!requestResult.isSuccess()) {
                result = EPAInitializerResult.ERROR;
                message = requestResult.getFormattedErrorMessage();
                return null;
            }

            firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement / firstStepSubsteps));
        }

        // 8. Ermittle HomeCommunityID (kritisch)
        firePropertyChange("PUBLISH", null, "Ermittle Aktenkonto");
        // Cached statically like the call context, so it is requested once. A failed request ends
        // with CLOSE rather than ERROR.
        if (Constants.HOME_COMMUNITY_ID == null) {
            Result requestResult = TIUtils.requestHomeCommunityID();
            if (!requestResult.isSuccess()) {
                result = EPAInitializerResult.CLOSE;
                message = requestResult.getFormattedErrorMessage();
                return null;
            }

            // The ID is set in memory before the attempt to persist it, so a failed save is only
            // logged and this run still uses the ID.
            Constants.HOME_COMMUNITY_ID = requestResult.getResult().toString();
            try {
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "" + evaClient.getPatientID() + "" + MumpsHelper.escapeQuotationMarks(Constants.HOME_COMMUNITY_ID) + "\"");
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.WARNING, "HomeCommunityID konnte nicht gespeichert werden", ex);
            }
        }

        if (isCancelled()) {
            result = EPAInitializerResult.CLOSE;
            return null;
        }

        firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));

        // 9. Abfrage und Prüfung des Ablaufdatums der Zugriffsberechtigung (nicht kritisch)
        if (Constants.AUTHORIZATION_EXPIRATION_DATE == null) {
            // The database reply picks the branch: "1" queries the cross-patient authorization
            // list, "2" queries the patient-specific state, and any other reply is read as a
            // stored date. If the call throws, the default "2" stays and the patient-specific
            // query runs.
            String authorizationRequest = "2";
            try {
                authorizationRequest = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("", new Object[]{Constants.PATIENT_INSURANT_ID}));
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.WARNING, "" + Constants.patient.getPatientID() + " konnte nicht abgerufen/gesetzt werden; führe Abfrage durch", ex);
            }

            Result requestResult;
            switch (authorizationRequest) {
                case "1" -> {
                    firePropertyChange("PUBLISH", null, "Ermittle Zugriffsberechtigungen (patientenübergreifend)");

                    // Reguläre Prüfung nach patientenübergreifender Berechtigung
                    requestResult = TIUtils.getAuthorizationList();
                    if (requestResult.isSuccess()) {
                        // Unchecked cast: the successful result is expected to map insurant IDs to
                        // expiration dates.
                        HashMap<String, LocalDate> expirationDates = (HashMap<String, LocalDate>) requestResult.getResult();
                        if (expirationDates.containsKey(Constants.PATIENT_INSURANT_ID)) {
                            Constants.AUTHORIZATION_EXPIRATION_DATE = expirationDates.get(Constants.PATIENT_INSURANT_ID);
                        } else if (!Constants.SKIP_ADHOC_REQUEST) {
                            result = EPAInitializerResult.ADHOC;
                            return null;
                        } else {
                            requestResult = new Result("Ablauf der Zugriffsberechtigung konnte nicht ermittelt werden", "Sie erhalten u. U. Fehlermeldungen,<br>wenn Sie Dokumente hoch- oder herunterladen.", Result.State.WARNING);
                        }

                        // Saving the list is handed to the executor and does not block. A return
                        // with ADHOC above skips it.
                        evaClient.getSwExecutorService().submit(() -> Misc.saveAuthorizationList(evaClient, expirationDates));
                    }
                }
                case "2" -> {
                    firePropertyChange("PUBLISH", null, "Ermittle Zugriffsberechtigungen (patientenspezifisch)");

                    // Reguläre Prüfung nach Berechtigung (patientenspezifisch)
                    requestResult = TIUtils.getAuthorizationState();
                    if (requestResult.isSuccess()) {
                        // A successful query with a null result means no authorization is known
                        // for this patient.
                        if (requestResult.getResult() == null) {
                            if (!Constants.SKIP_ADHOC_REQUEST) {
                                result = EPAInitializerResult.ADHOC;
                                return null;
                            } else {
                                requestResult = new Result("Ablauf der Zugriffsberechtigung konnte nicht ermittelt werden", "Sie erhalten u. U. Fehlermeldungen,<br>wenn Sie Dokumente hoch- oder herunterladen.", Result.State.WARNING);
                            }
                        } else {
                            Constants.AUTHORIZATION_EXPIRATION_DATE = (LocalDate) requestResult.getResult();
                            try {
                                // Persists the date as a horolog value of local midnight,
                                // converted from epoch milliseconds in the system zone.
                                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S ^EPA(\"authorization\",\"" + MumpsHelper.escapeQuotationMarks(Constants.PATIENT_INSURANT_ID) + "\",\"expiration date\")=\"" + MumpsHelper.getHorolog(Constants.AUTHORIZATION_EXPIRATION_DATE.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) + "\"");
                            } catch (MumpsExecuteException | RemoteException ex) {
                                evaClient.getLogger().log(Level.WARNING, "Das Ablaufdatum der Zugriffsberechtigung von " + Constants.PATIENT_DATIV + " " + Constants.patient.getPatientID() + " konnte nicht gespeichert werden", ex);
                            }
                        }
                    }
                }
                default -> {
                    firePropertyChange("PUBLISH", null, "Ermittle Zugriffsberechtigungen (Datenbank)");

                    // Prüfung nach lokal gespeichertem Ablaufdatum der Zugriffsberechtigung für diese(n) Patient:in
                    if (authorizationRequest.matches("")) {
                        Constants.AUTHORIZATION_EXPIRATION_DATE = de.dalredor.EVAClient.helpers.Misc.$hToDate(authorizationRequest).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                        requestResult = new Result();
                    } else {
                        requestResult = new Result("Datenkbankfehler", "Das Ablaufdatum der Zugriffsberechtigung konnte nicht abgerufen werden.<br>" + "Sie erhalten u. U. Fehlermeldungen, wenn Sie Dokumente hoch- oder herunterladen.", Result.State.WARNING);
                    }
                }
            }

            // Any Result that is not a success, including a failed list or state query, leads to
            // ADHOC, or to WARNING with its message when SKIP_ADHOC_REQUEST is set. On success, an
            // expiration of yesterday gives ADHOC, but one of today does not, because
            // isBefore(today) is false.
            if (requestResult.isSuccess()) {
                if (!Constants.SKIP_ADHOC_REQUEST && Constants.AUTHORIZATION_EXPIRATION_DATE != null && Constants.AUTHORIZATION_EXPIRATION_DATE.isBefore(LocalDate.now())) {
                    result = EPAInitializerResult.ADHOC;
                    return null;
                }
            } else {
                if (!Constants.SKIP_ADHOC_REQUEST) {
                    result = EPAInitializerResult.ADHOC;
                    return null;
                } else {
                    result = EPAInitializerResult.WARNING;
                    message = requestResult.getFormattedErrorMessage();
                }
            }
        }

        if (isCancelled()) {
            result = EPAInitializerResult.CLOSE;
            return null;
        }

        firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));

        // 10. Lade ePA-Dokumente (nicht kritisch)
        firePropertyChange("PUBLISH", null, "Lade ePA-Dokumente");

        Result requestResult = TIUtils.getAllEPADocuments();
        // Warnings still carry data: extractAnyway rebuilds the partial response into usable
        // documents and folders, while the WARNING and its message are kept.
        if (!requestResult.isError()) {
            if (requestResult.isWarning()) {
                result = EPAInitializerResult.WARNING;
                message = requestResult.getFormattedErrorMessage();
                requestResult = new RegistryObjectList().extractAnyway(requestResult);
            }

            // Clearing first keeps a repeated run from duplicating entries in the panel.
            documentsOverviewPanel.removeAllEPADocuments();
            documentsOverviewPanel.removeAllFolders();
            // Unchecked cast: the left side holds documents and the right side holds folders,
            // passed on as raw Lists.
            ImmutablePair<ArrayList<EPA2Document>, ArrayList<Folder>> data = (ImmutablePair<ArrayList<EPA2Document>, ArrayList<Folder>>) requestResult.getResult();
            documentsOverviewPanel.addEPADocuments((List) data.getLeft());
            documentsOverviewPanel.addFolders((List) data.getRight());
        } else {
            // On error the panel keeps its previous contents and only a warning is reported.
            message = requestResult.getFormattedErrorMessage();
            result = EPAInitializerResult.WARNING;
        }

        if (isCancelled()) {
            result = EPAInitializerResult.CLOSE;
            return null;
        }

        firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));

        // Reached only without an early return, so CONTINUE means no step recorded an outcome.
        if (result == null) {
            result = EPAInitializerResult.CONTINUE;
        }

        long duration = System.currentTimeMillis() - start;
        evaClient.getLogger().fine("ePA-Initializer in " + duration + " ms durchgelaufen");

        return null;
    }

    @Override
    protected void done() {
        // Runs on the event dispatch thread. On cancellation SwingWorker may call done before the
        // background code reaches a CLOSE branch, so the value sent can still be null or from an
        // earlier step.
        firePropertyChange("RESULT", null, result);
    }

    /**
     * Meant to be read after the RESULT event; it belongs to the result reported there.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Outcomes as used above: CLOSE for cancellation or a failed home community ID request, ERROR
     * for a missing call context or certificate, QUESTION for failed critical mappings, ADHOC for
     * a missing or expired authorization, WARNING for non-critical problems, and CONTINUE for a
     * clean run.
     */
    public enum EPAInitializerResult {
        CLOSE, WARNING, ERROR, CONTINUE, QUESTION, ADHOC;

        /**
         * Takes the first part of the message after a single split and compares it in upper case.
         * WARNING maps to WARNING, RESTART to QUESTION, and any other text to ERROR.
         */
        public static EPAInitializerResult parseResultOfErrorMessage(String errorMessage) {
            String resultString = errorMessage.split("", 2)[0];
            return switch (resultString.toUpperCase()) {
                case "WARNING" -> WARNING;
                case "RESTART" -> QUESTION;
                default -> ERROR;
            };
        }
    }

    public void TEST() {
        doInBackground();
    }
}
