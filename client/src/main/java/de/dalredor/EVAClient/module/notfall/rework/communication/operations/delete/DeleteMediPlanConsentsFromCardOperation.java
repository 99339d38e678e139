/*
 * Deletes the medication plan consent from a patient's eGK by calling a MUMPS routine with
 * mandantId, a workplace value and two card handles, under a modal progress dialog titled "eMP".
 * The setters supply the handles and mandantId before doOperation runs. Inside the SwingWorker,
 * the workplace is chosen from the plugin name: "eMP" uses getEIO(), and any other name reads a
 * KOPS parameter from the backend, falling back to getEIO() when it is empty. The reply is parsed
 * into a Response payload on a shared Message that doOperation returns after the dialog.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.delete;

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

public class DeleteMediPlanConsentsFromCardOperation implements Operation {

    private final EVAClientInterface evaClient;
    private final Message message;

    private String smcbHandle;
    private String egkHandle;
    private String mandantId;
    /**
     * Starts as "" and keeps its last value between doOperation calls. If reading the parameter
     * fails on the first call, "" is what gets sent.
     */
    private String workplace = "";

    public DeleteMediPlanConsentsFromCardOperation(EVAClientInterface evaClient){
        this.evaClient = evaClient;
        message = new Message(evaClient);
    }

    /**
     * The three setters must be called before doOperation, since the worker reads these fields
     * directly.
     */
    public void setSmcbHandle(String smcbHandle) {
        this.smcbHandle = smcbHandle;
    }

    public void setEgkHandle(String egkHandle) {
        this.egkHandle = egkHandle;
    }

    public void setMandantId(String mandantId) {
        this.mandantId = mandantId;
    }

    @Override
    public Message doOperation(String plugin) {
        SwingWorker swingWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Flagged as an error first, so every early return leaves the message marked
                // failed.
                message.setError(true);

                // The plugin string decides the workplace source. A null plugin falls into the
                // else branch because equals on the literal returns false.
                if ("eMP".equals(plugin)) {
                    workplace = String.valueOf(evaClient.getEIO());
                } else {
                    try {
                        // $G yields an empty string for an undefined global node, so an unset KOPS
                        // parameter takes the fallback to getEIO().
                        String kopsParam = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"EMP\",\"KOPS\"))");
                        if (!kopsParam.isEmpty()) {
                            workplace = kopsParam;
                        } else {
                            workplace = String.valueOf(evaClient.getEIO());
                        }
                    } catch (RemoteException | MumpsExecuteException ex) {
                        TILog.getInstance().writeToLog("INFO", "Fehler beim Auslesen des KoPS-Parameters", ex.getMessage(), true, "eMP");
                    }
                }

                String result = null;
                try {
                    // Arguments go in the order mandantId, workplace, smcbHandle, egkHandle,
                    // passing the workplace chosen above rather than getEIO() directly.
                    result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                        MumpsHelper.buildMumpsCall("W $$deleteMediPlanConsentFromCard^EMP",
                            new Object[]{mandantId, workplace, smcbHandle, egkHandle}));
                } catch (MumpsExecuteException | RemoteException e) {
                    message.setLogText("Einwilligung konnte nicht von der eGK gelöscht werden (eMP)");
                    message.setErrorText("Einwilligung konnte nicht von der eGK gelöscht werden");
                    return null;
                }
                if (result == null) {
                    message.setLogText("Einwilligung konnte nicht von der eGK gelöscht werden (eMP)");
                    message.setErrorText("Einwilligung konnte nicht von der eGK gelöscht werden");
                    return null;
                }
                // Only the empty-reply path also calls forceInfoLogLevel. The exception and null
                // paths keep the default level.
                if (result.isEmpty()) {
                    message.setLogText("Einwilligung konnte nicht von der eGK gelöscht werden (eMP)");
                    message.setErrorText("Einwilligung konnte nicht von der eGK gelöscht werden");
                    message.forceInfoLogLevel();
                    return null;
                }

                // A non-empty reply is handed whole to parseResponse. Whatever status the Response
                // carries is left for the caller to inspect.
                Response payload = CommunicationOperationService.getInstance().parseResponse(result);
                message.setPayload(payload);

                return null;
            }

            @Override
            protected void done() {
                // PropertyChangeSupport fires when both values are null, so "RESULT" listeners are
                // notified after every run of the worker.
                firePropertyChange("RESULT", null, null);
            }
        };

        NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient, swingWorker, null, null, false, null, true, "eMP", "Bitte warten ...", "Lösche von der eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss.");
        // Modal, so the caller waits while the dialog is shown before the message is returned.
        progressDialog.setModal(true);
        progressDialog.showDialog();

        return message;
    }
}
