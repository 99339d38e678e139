/*
 * Reads the medication plan consent from the health card (eGK) through an EMP MUMPS function in a
 * background worker while a progress dialog is shown. Before the read, the worker decides which
 * workplace id to send: for the plugin "Notfalldatenmanagement" it uses the client's EIO,
 * otherwise it reads a KoPS server parameter and falls back to the EIO. It also chooses a PIN type
 * from the access flag. Failure texts or the parsed reply go into a shared Message, which
 * doOperation returns.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.read;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.CommunicationOperationService;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Message;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Operation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Response;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.NonClosableProgressDialog;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

import javax.swing.SwingWorker;

public class ReadMediPlanConsentsFromCardOperation implements Operation {

    private final EVAClientInterface evaClient;
    private final Message message;
    /**
     * Overwritten at the start of every worker run, so the empty initial value is never sent.
     */
    private String workplace = "";
    private String smcbHandle;
    private String egkHandle;
    private String mandantId;
    /**
     * Left at false unless setEmergencyAccess is called, so by default the PIN type sent is
     * "Vertreter-PIN".
     */
    private boolean mediPlanAccess;

    public ReadMediPlanConsentsFromCardOperation(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        message = new Message(this.evaClient);
    }

    public void setSmcbHandle(String smcb) {
        this.smcbHandle = smcb;
    }

    public void setEgkHandle(String egk) {
        this.egkHandle = egk;
    }

    public void setMandantId(String id) {
        this.mandantId = id;
    }

    /**
     * Despite its name, this setter controls the PIN type chosen in doInBackground: true selects
     * "AMTS-PIN", false selects "Vertreter-PIN".
     */
    public void setEmergencyAccess(boolean access) {
        this.mediPlanAccess = access;
    }

    @Override
    public Message doOperation(String plugin) {
        SwingWorker swingWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Marked as failed first, so each return before the payload is set leaves an error
                // state.
                message.setError(true);
                // The plugin name selects the workplace source. For "Notfalldatenmanagement" the
                // EIO is used directly. Any other value, including null, goes through the KoPS
                // lookup.
                if ("Notfalldatenmanagement".equals(plugin)) {
                    workplace = String.valueOf(evaClient.getEIO());
                } else {
                    try {
                        // Reads the KoPS parameter from the server global with $G, which returns
                        // an empty value if the parameter is undefined.
                        String kops = evaClient.getEVAConnector()
                                               .executeCommand(evaClient.getUCI(),
                                                               "W $G(^PRM(\"TI\",\"EMP\",\"KOPS\"))");
                        // A null or empty parameter falls back to the EIO, so a workplace is
                        // always set before the read.
                        if (kops != null && !kops.isEmpty()) {
                            workplace = kops;
                        } else {
                            workplace = String.valueOf(evaClient.getEIO());
                        }
                    } catch (RemoteException | MumpsExecuteException ex) {
                        // A failed lookup is only logged at info level for eMP, and the read
                        // continues with the EIO as workplace.
                        TILog.getInstance()
                             .writeToLog("INFO", "Fehler beim Auslesen des KoPS-Parameters",
                                         ex.getMessage(), true, "eMP");
                        workplace = String.valueOf(evaClient.getEIO());
                    }
                }

                String response = null;
                // Example: with the access flag true the call ends with "AMTS-PIN", and with false
                // it ends with "Vertreter-PIN".
                String pin = mediPlanAccess ? "AMTS-PIN" : "Vertreter-PIN";
                try {
                    // The arguments are mandant id, workplace, SMC-B handle, eGK handle and PIN
                    // type, in that positional order.
                    String cmd = MumpsHelper.buildMumpsCall("W $$readMediPlanConsentFromCard^EMP",
                                                            mandantId, workplace, smcbHandle, egkHandle, pin);
                    response = evaClient.getEVAConnector()
                                        .executeCommand(evaClient.getUCI(), cmd);
                } catch (MumpsExecuteException | RemoteException e) {
                    // Unlike the null and empty cases, the log text here includes the exception's
                    // string form, so the cause appears in the log.
                    message.setLogText("Einwilligung konnte nicht von der eGK geholt werden (" + e + ")");
                    message.setErrorText("Einwilligung konnte nicht von der eGK geholt werden");
                    return null;
                }
                // A null reply counts as a failure at the default log level.
                if (response == null) {
                    message.setLogText("Einwilligung konnte nicht von der eGK geholt werden (NFDM)");
                    message.setErrorText("Einwilligung konnte konnten nicht von der eGK geholt werden");
                    return null;
                }
                // An empty reply uses the same texts but is logged at info level through
                // forceInfoLogLevel.
                if (response.isEmpty()) {
                    message.setLogText("Einwilligung konnte nicht von der eGK geholt werden (NFDM)");
                    message.setErrorText("Einwilligung konnte konnten nicht von der eGK geholt werden");
                    message.forceInfoLogLevel();
                    return null;
                }

                // Only a non-empty reply is parsed, and the parsed Response is stored as the
                // payload.
                Response result = CommunicationOperationService.getInstance()
                                                               .parseResponse(response);
                message.setPayload(result);
                return null;
            }

            @Override
            protected void done() {
                // Called on the event dispatch thread after the background work ends, whether it
                // succeeded or threw. The property change fires even with null values, so
                // listeners on the worker learn that the run ended.
                firePropertyChange("RESULT", null, null);
            }
        };

        // The dialog title here is "eMP", and the note warns that the patient may have to enter a
        // PIN.
        NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient,
                                                                                 swingWorker, null,
                                                                                 null, false,
                                                                                 null, true,
                                                                                 "eMP",
                                                                                 "Bitte warten ...",
                                                                                 "Lese von eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss.");
        progressDialog.setModal(true);
        progressDialog.showDialog();
        // The Message carries the worker's result only if the worker has finished before
        // showDialog returns.
        return message;
    }
}
