/*
 * Reads the medication plan data set (eMP) from the health card (eGK) through an EMP MUMPS
 * function executed in a background worker while a progress dialog is shown. The worker first
 * resolves the workplace id: the client's EIO for the plugin "Notfalldatenmanagement", otherwise a
 * KoPS parameter read from the server, with the EIO as fallback. It then picks a PIN type from the
 * access flag, calls the server, and records failure texts or the parsed reply in a shared
 * Message, which doOperation returns.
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

/** Tries reading a patient data set (eMP) from a card. */
public class ReadMediPlanDataFromCardOperation implements Operation {

    private final EVAClientInterface evaClient;
    private final Message message;
    private String smcbHandle;
    private String egkHandle;
    private String mandantId;
    /**
     * Reassigned on every worker run before it is used, so the empty default never reaches the
     * server call.
     */
    private String workplace = "";
    private boolean mediPlanAccess;
    
    public ReadMediPlanDataFromCardOperation(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        message = new Message(this.evaClient);
        // Starts as true, so unless setMediPlanAccess(false) is called the PIN type sent is
        // "AMTS-PIN".
        mediPlanAccess = true;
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
     * The flag decides the PIN type in doInBackground: true sends "AMTS-PIN", false sends
     * "Vertreter-PIN".
     */
    public void setMediPlanAccess(boolean access) {
        this.mediPlanAccess = access;
    }
    
    @Override
    public Message doOperation(String plugin) {
        SwingWorker swingWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Set to failed before any work, so every early return below leaves the message
                // flagged as an error.
                message.setError(true);
                // Only the exact plugin name "Notfalldatenmanagement" skips the KoPS lookup. Any
                // other name, or null, triggers the server read.
                if ("Notfalldatenmanagement".equals(plugin)) {
                    workplace = String.valueOf(evaClient.getEIO());
                } else {
                    try {
                        // $G yields an empty value when the server parameter is undefined, which
                        // the check below treats like a missing value.
                        String kops = evaClient.getEVAConnector()
                                               .executeCommand(evaClient.getUCI(),
                                                               "W $G(^PRM(\"TI\",\"EMP\",\"KOPS\"))");
                        // A null or empty result falls back to the EIO, so workplace is set on
                        // every path.
                        if (kops != null && !kops.isEmpty()) {
                            workplace = kops;
                        } else {
                            workplace = String.valueOf(evaClient.getEIO());
                        }
                    } catch (RemoteException | MumpsExecuteException ex) {
                        // A failed lookup is logged at info level for eMP and does not stop the
                        // read. The EIO is used instead.
                        TILog.getInstance()
                             .writeToLog("INFO", "Fehler beim Auslesen des KoPS-Parameters",
                                         ex.getMessage(), true, "eMP");
                        workplace = String.valueOf(evaClient.getEIO());
                    }
                }
                
                String response = null;
                // Example: with the default flag true the last argument is "AMTS-PIN", and after
                // setMediPlanAccess(false) it is "Vertreter-PIN".
                String pin = mediPlanAccess ? "AMTS-PIN" : "Vertreter-PIN";
                try {
                    // Arguments are passed positionally as mandant id, workplace, SMC-B handle,
                    // eGK handle, PIN type.
                    response = evaClient.getEVAConnector()
                                        .executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall(
                                                "W $$readMediPlanDataFromCard^EMP", mandantId,
                                                workplace, smcbHandle, egkHandle, pin));
                } catch (MumpsExecuteException | RemoteException e) {
                    message.setLogText("eMP-Satz konnte nicht von der eGK geholt werden (EMP)");
                    message.setErrorText("eMP-Satz konnte nicht von der eGK geholt werden");
                    return null;
                }
                // A null reply counts as a failure with the same texts and the default log level.
                if (response == null) {
                    message.setLogText("eMP-Satz konnte nicht von der eGK geholt werden (EMP)");
                    message.setErrorText("eMP-Satz konnte nicht von der eGK geholt werden");
                    return null;
                }
                // An empty reply is also a failure, but forceInfoLogLevel logs it at info level
                // instead.
                if (response.isEmpty()) {
                    message.setLogText("eMP-Satz konnte nicht von der eGK geholt werden (EMP)");
                    message.setErrorText("eMP-Satz konnte nicht von der eGK geholt werden");
                    message.forceInfoLogLevel();
                    return null;
                }

                // Parsing runs only for a non-empty reply, and its Response becomes the payload.
                Response result = CommunicationOperationService.getInstance()
                                                               .parseResponse(response);
                message.setPayload(result);
                return null;
            }

            @Override
            protected void done() {
                // Runs on the event dispatch thread after doInBackground ends, even on an
                // exception. Null old and new values still reach listeners, because only equal
                // non-null values are suppressed.
                firePropertyChange("RESULT", null, null);
            }
        };

        // The dialog shows the title "eMP", a wait heading and a note that the patient may have to
        // enter a PIN.
        NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient,
                                                                                 swingWorker, null,
                                                                                 null, false,
                                                                                 null, true,
                                                                                 "eMP",
                                                                                 "Bitte warten ...",
                                                                                 "Lese von eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss.");
        progressDialog.setModal(true);
        progressDialog.showDialog();
        // The returned Message contains the worker's outcome only if the worker has finished when
        // showDialog returns.
        return message;
    }
}
