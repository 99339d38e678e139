/*
 * Signs one emergency data record on the MUMPS server in three steps on a single instance.
 * showSignRecordDialog reads the record metadata, lets the user pick a mandant and card or comfort
 * signature, and stores a prepared MUMPS call. runInBackgroundCurl then runs that call and stores
 * the reply, and displaySigningResultCurl turns a reply into a success or error dialog. The active
 * comfort signatures are a static list shared by all instances: determineActiveComfortSignatures
 * refills it, and getComfortSignatures reads a filtered copy for one mandant.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.kim.admin.am.ComfortSignature;
import de.dalredor.EVAClient.module.kim.ui.EHBAAuswahlDialog;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.swing.JPanel;

public class SignNFDCommunicator {
    private final EVAClientInterface evaClient;

    private final String uci;

    /**
     * Expected as three '^'-separated fields: patient number, last change date, last change time.
     */
    private final String metadata;
    /**
     * Stays null until showSignRecordDialog returns true, so runInBackgroundCurl must not run
     * before that.
     */
    private String request;
    /**
     * Either the server's reply or "-100>>" plus the exception message when the call failed.
     */
    private String signedRecord;

    /**
     * Parent for the card dialog and the missing-user-ID dialog; it is null unless
     * registerUiContext was called first.
     */
    private JPanel uiContext;

    /**
     * Shared by every instance and guarded by its own monitor; determineActiveComfortSignatures
     * writes it and getComfortSignatures reads it.
     */
    private static final List<ComfortSignature> comfortSignatures = new ArrayList<>();
    /**
     * Held for the whole refresh and also handed to EHBAAuswahlDialog.
     */
    private static final Lock comfortSignatureRefreshLock = new ReentrantLock();

    public SignNFDCommunicator(EVAClientInterface evaClient, String uci, String recordMetadata) {
        this.evaClient = evaClient;
        this.uci = uci;
        this.metadata = recordMetadata;
    }

    public void registerUiContext(JPanel uiContext) {
        this.uiContext = uiContext;
    }

    public String getResult() {
        return signedRecord;
    }

    /**
     * Returns true only after request has been built. Every false return ends the flow, and all
     * but the null card string case first log a message or show a dialog.
     */
    public boolean showSignRecordDialog() {

        // The '^' is escaped because split takes a regex. Trailing empty fields are dropped, so
        // "123^A^" gives two tokens and is rejected.
        String[] tokens = metadata.split("\\^");
        if (tokens.length != 3) {
            TILog.getInstance().writeToLog("SEVERE", "Ein Notfalldatensatz konnte nicht signiert werden, da falsche Daten aus MUMPS gelesen wurden", null, false);
            return false;
        }
        String patientNumber = tokens[0];
        String lastChangeDate = tokens[1];
        String lastChangeTime = tokens[2];

        String workplaceId = String.valueOf(evaClient.getEIO());
        String mandant = EHBAAuswahlDialog.selectMandant(evaClient, evaClient.getEVAConnector(),
                uci, evaClient.getLogger(), workplaceId);
        // A null result means the user chose no mandant and is logged as INFO. An empty result
        // means none could be found and is logged as SEVERE.
        if (mandant == null) {
            TILog.getInstance().writeToLog("INFO", "Ein Notfalldatensatz konnte nicht signiert werden, da kein Mandant ausgewählt wurde", null, false);
            return false;
        }
        if (mandant.isEmpty()) {
            TILog.getInstance().writeToLog("SEVERE", "Ein Notfalldatensatz konnte nicht signiert werden, da kein Mandant ermittelt werden konnte", null, false);
            return false;
        }

        int numberOfDocuments = 1;

        // The dialog gets only the comfort signatures of this mandant, from getComfortSignatures.
        EHBAAuswahlDialog auswahlDialog = new EHBAAuswahlDialog(evaClient,
                evaClient.getEVAConnector(), uci, evaClient.getLogger(),
                uiContext, numberOfDocuments, getComfortSignatures(mandant), comfortSignatureRefreshLock);

        // A null card string ends the flow silently, without a log entry.
        String cardString = auswahlDialog.getCardString(mandant, workplaceId);
        if (cardString == null) {
            return false;
        }
        auswahlDialog.showDialog(mandant, workplaceId, cardString);
        // "-" marks an error and "" means no card was chosen. Any other value is '&'-separated,
        // with the signature kind first.
        String choice = auswahlDialog.getChoice();
        if (choice.equals("-")) {
            TILog.getInstance().writeToLog("SEVERE", "Ein Notfalldatensatz konnte nicht signiert werden", null, false);
            return false;
        }
        if (choice.isEmpty()) {
            TILog.getInstance().writeToLog("INFO", "Es wurde kein eHBA ausgewählt", null, false);
            return false;
        }
        // Limit 4 keeps any further '&' inside the card string: "einzel&x&y&a&b" gives
        // ["einzel","x","y","a&b"].
        String[] choiceSplit = choice.split("&", 4);

        String card = null;
        String userID = null;
        if (choiceSplit[0].equals("einzel") || choiceSplit[0].equals("komfort")) { //Art der Signatur
            if (choiceSplit[0].equals("einzel") && choiceSplit.length >= 4) {
                //Hole die Parameter fuer die Einzelsignatur
                card = choiceSplit[3];
                // Limit -1 keeps trailing empty fields, so a blank user ID in field 5 stays an
                // empty string and is caught below.
                String[] cardSplit = card.split("<<", -1);
                userID = cardSplit[5];
                if (userID.isEmpty()) {
                    String message =  "Die UserId konnte nicht bestimmt werden";
                    EvaOkDialog.getInstance(evaClient).showDialog(uiContext, null, 2, "HBA-Signatur", "Auswahl des eHBA", message);
                    TILog.getInstance().writeToLog("SEVERE", "Ein Notfalldatensatz konnte nicht signiert werden, da die User-ID nicht bestimmt werden konnte", null, false);
                    return false;
                }
            }

            // For a comfort signature the mandant from the dialog is replaced by the one stored in
            // ^TICOMSIG for this user, and the card is read from the same node. The user ID is
            // escaped because it is placed inside a MUMPS string literal. $G yields "" for an
            // undefined node, which the empty-card check below rejects.
            if (choiceSplit[0].equals("komfort") && choiceSplit.length >= 2) {
                //Hole die Parameter fuer die Komfortsignatur
                userID = choiceSplit[1];
                try {
                    //Lade Mandant
                    mandant = evaClient.getEVAConnector().executeCommand(uci, "W $G(^TICOMSIG(\""+MumpsHelper.escapeQuotationMarks(userID)+"\",\"MANDANT\"))");

                    //Lade Kartenhandle
                    card = evaClient.getEVAConnector().executeCommand(uci, "W $$UTF2E^TICURL1($G(^TICOMSIG(\""+MumpsHelper.escapeQuotationMarks(userID)+"\",\"CARD\")))");
                } catch (RemoteException | MumpsExecuteException ex) {
                    TILog.getInstance().writeToLog("SEVERE", "Ein Notfalldatensatz konnte nicht signiert werden, da die Verbindung zur Datenbank fehl schlug", null, false);
                    return false;
                }
            }
        } else {
            TILog.getInstance().writeToLog("SEVERE", "Ein Notfalldatensatz konnte nicht signiert werden, da die Art der Signatur nicht ermittelt werden konnte", null, false);
            return false;
        }

        // card stays null when an "einzel" choice has fewer than four parts; an empty card comes
        // from an undefined ^TICOMSIG entry.
        if (card == null) {
            TILog.getInstance().writeToLog("SEVERE", "Ein Notfalldatensatz konnte nicht signiert werden, da keine Karten-Informationen abgerufen werden konnten", null, false);
            return false;
        }
        if (card.isEmpty()) {
            TILog.getInstance().writeToLog("SEVERE", "Ein Notfalldatensatz konnte nicht signiert werden, da keine Karten-Informationen abgerufen werden konnten", null, false);
            return false;
        }
        // userID stays null when a "komfort" choice has fewer than two parts.
        if (userID == null) {
            TILog.getInstance().writeToLog("SEVERE", "Ein Notfalldatensatz konnte nicht signiert werden, da die User-ID nicht bestimmt werden konnte", null, false);
            return false;
        }

        // Field 0 is the card handle used in the request, and field 4 decides whether the user
        // must confirm PIN entry. When field 4 is empty, signing goes on without that prompt.
        String[] cardProperties = card.split("<<", -1);
        String cardHandle = cardProperties[0];

        if (!cardProperties[4].isEmpty()) { //kein Komfortkanal
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    "Notfalldatenmanagement",
                    "Signiere Notfalldatensatz",
                    "<html><p>Wenn Sie bestätigen, vergewissern Sie sich,</p>" +
                            "<p>dass Sie die <b>Signatur-Pin</b> des HBA eingeben,</p>" +
                            "<p><b>beachten</b> Sie dabei die Anweisungen des Kartenterminals.</p>" +
                            "<p></p>" +
                            "<p>Wollen Sie einen NFD-Datensatz signieren?</p></html>", "1", false, "");
            // Only the answer "2" continues; any other answer, null included, cancels, because the
            // literal is on the left of equals.
            if (!"2".equals(answer)) {
                TILog.getInstance().writeToLog("FINEST", "Benutzer unterbricht Signiervorgang", null, false);

                EvaOkDialog.getInstance(evaClient).showDialog(
                        null,
                        null,
                        3,
                        "Notfalldatenmanagement",
                        "Signiere Notfalldatensatz",
                        "Der Vorgang wurde unterbrochen");
                TILog.getInstance().writeToLog("INFO", "Ein Notfalldatensatz konnte nicht signiert werden, da der Anwender den Vorgang abgebrochen hat", null, false);
                return false;
            }
        }
        // Only builds the call with its arguments in this fixed order; it runs later in
        // runInBackgroundCurl.
        request = MumpsHelper.buildMumpsCall("W $$callNFDSIG^TINFDM2", new Object[]{mandant, "EVA", workplaceId, cardHandle, userID, "#DID02", patientNumber, lastChangeDate, lastChangeTime});

        return true;
    }

    /**
     * Every failure becomes a "-100>>" reply, which displaySigningResultCurl shows through its
     * generic branch. For example, "-100>>timeout" is shown as "Fehler bei der Signatur: timeout".
     */
    public void runInBackgroundCurl() {
        try {
            signedRecord = evaClient.getEVAConnector().executeCommand(uci, request);
        } catch (RemoteException | MumpsExecuteException ex) {
            TILog.getInstance().writeToLog("SEVERE", ex.getMessage(), null, true);
            signedRecord = "-100>>" + ex.getMessage();
        }
    }

    /**
     * Expects the result from getResult. A reply starting with "0>>>>" is success; anything else
     * is an error code, then ">>", then details that may be split by "<<".
     */
    public void displaySigningResultCurl(String signingResult) {
        if (signingResult == null) {
            EvaOkDialog.getInstance(evaClient).showDialog(null,
                    null,
                    2,
                    "Notfalldatenmanagement",
                    "Signieren fehlgeschlagen",
                    "<html>Aufgrund eines unbekannten Fehlers ist das Signieren des Notfalldatensatzes<br>" +
                            "fehlgeschlagen. Bitte überprüfen Sie die Lognachrichten.</html>");
        } else {
            if (!signingResult.startsWith("0>>>>")) {
                // "-188>>E1<<text" splits into ["-188","E1<<text"], and the second part into
                // ["E1","text"], giving "Der Konnektor meldet einen Fehler: E1 text".
                String[] signingResultSplit = signingResult.split(">>");
                String message;
                // A reply without ">>", or with nothing after it, shows unchanged. For example
                // "-5>>" loses its trailing empty part and so has length 1.
                if (signingResultSplit.length < 2) {
                    message = signingResult;
                }
                else if (signingResultSplit[0].equals("-188")) {
                    // Fehler durch Konnektor
                    String result = signingResultSplit[1];
                    String[] resultSplit = result.split("<<");
                    if (resultSplit.length < 2) {
                        message = "Der Konnektor meldet einen Fehler: " + resultSplit[0];
                    } else {
                        message = "Der Konnektor meldet einen Fehler: " + resultSplit[0] + " " + resultSplit[1];
                    }
                } else if (signingResultSplit[0].equals("-150")) {
                    // Fehler in Anfrage an Konnektor
                    String result = signingResultSplit[1];
                    String[] resultSplit = result.split("<<");
                    if (resultSplit.length < 2) {
                        message = "Fehler bei der Anfrage an den Konnektor: " + resultSplit[0];
                    } else {
                        message = "Fehler bei der Abfrage an den Konnektor: " + resultSplit[0] + " " + resultSplit[1];
                    }
                } else {
                    // Fehler in Signierabfrage
                    String result = signingResultSplit[1];
                    String[] resultSplit = result.split("<<");
                    if (resultSplit.length < 2) {
                        message = "Fehler bei der Signatur: " + resultSplit[0];
                    } else {
                        message = "Fehler bei der Signatur: " + resultSplit[0] + " " + resultSplit[1];
                    }
                }

                EvaOkDialog.getInstance(evaClient).showDialog(null,
                        null,
                        2,
                        "Notfalldatenmanagement",
                        "Signieren fehlgeschlagen",
                        "<html>" + message + "</html>");

            } else {
                // success
                EvaOkDialog.getInstance(evaClient).showDialog(null,
                        null,
                        0,
                        "Notfalldatenmanagement",
                        "Ergebnis des Signierens",
                        signingResult.split("0>>>>")[1]);
            }
        }
    }



    /**
     * Returns a new list built while holding the list's monitor, so callers can use it while a
     * refresh runs. Only entries whose remaining count is exactly zero are dropped.
     */
    public static ArrayList<ComfortSignature> getComfortSignatures(String mandant) {
        synchronized (comfortSignatures) {
            return comfortSignatures.stream().filter(
                            comfortSignature -> comfortSignature.getMandant().equals(mandant)
                                    && comfortSignature.getRemainingSignatures() != 0)
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * Being static synchronized, at most one refresh runs at a time. The list is cleared and
     * reloaded under its monitor, then the remaining counts are requested on the shared list
     * itself.
     */
    public static synchronized void determineActiveComfortSignatures(EVAClientInterface evaClient, EVAConnector evaConnector,
                                                                     String uci) {
        comfortSignatureRefreshLock.lock();
        try {
            synchronized (comfortSignatures) {
                comfortSignatures.clear();
                comfortSignatures.addAll(ComfortSignature.getAvailabeComfortSignatures(evaClient, evaConnector, uci, evaClient.getLogger()));
            }
            // If the count request fails, every entry is set to -1.
            if (!ComfortSignature.requestRemainingSignatures(evaConnector, uci, evaClient.getLogger(), comfortSignatures)) {
                // error. Do not allow comfort signature
                synchronized (comfortSignatures) {
                    comfortSignatures.forEach(comfortSignature -> comfortSignature.setRemainingSignatures(-1));
                }
            }
        } finally {
            // In finally, so the refresh lock is released even when loading or the count request
            // throws.
            comfortSignatureRefreshLock.unlock();
        }

    }

}
