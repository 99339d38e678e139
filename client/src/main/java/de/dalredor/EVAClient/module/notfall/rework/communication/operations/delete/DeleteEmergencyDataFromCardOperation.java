/*
 * Deletes the emergency data record from a patient's eGK by calling a MUMPS routine with
 * mandantId, getEIO(), an SMC-B handle and an eGK handle. Meanwhile a modal progress dialog warns
 * that the patient may need to enter a PIN. The three setters supply the handles and mandantId and
 * must be called before doOperation. doOperation runs a SwingWorker that fills a shared Message
 * and returns it after the dialog. A non-empty reply is turned into a Response payload by
 * CommunicationOperationService.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.delete;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.CommunicationOperationService;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Message;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Operation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Response;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.NonClosableProgressDialog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

import javax.swing.SwingWorker;

public class DeleteEmergencyDataFromCardOperation implements Operation {

    private final EVAClientInterface evaClient;
    /**
     * Created once in the constructor, so repeated doOperation calls write into and return the
     * same object.
     */
    private final Message message;

    private String smcbHandle;
    private String egkHandle;
    private String mandantId;

    public DeleteEmergencyDataFromCardOperation(EVAClientInterface evaClient){
        this.evaClient = evaClient;
        message = new Message(evaClient);
    }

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
                // Set before the backend call, so each early return leaves the message flagged as
                // failed, carrying only the texts set on that path.
                message.setError(true);

                String result = null;
                try {
                    // Arguments go in the order mandantId, getEIO(), smcbHandle, egkHandle. Any
                    // field whose setter was never called stays null in the array.
                    result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                        MumpsHelper.buildMumpsCall("W $$deleteEmergencyDataFromCard^NFDM",
                            new Object[]{mandantId, evaClient.getEIO(), smcbHandle, egkHandle}));
                } catch (MumpsExecuteException | RemoteException e) {
                    message.setLogText("Notfalldatensatz konnte nicht von der eGK gelöscht werden (NFDM)");
                    message.setErrorText("Notfalldatensatz konnte nicht von der eGK gelöscht werden");
                    return null;
                }
                // A null reply gets the same texts as a thrown error, and its log level is left
                // unchanged.
                if (result == null) {
                    message.setLogText("Notfalldatensatz konnte nicht von der eGK gelöscht werden (NFDM)");
                    message.setErrorText("Notfalldatensatz konnte nicht von der eGK gelöscht werden");
                    return null;
                }
                // An empty reply gets the same texts but also calls forceInfoLogLevel. It is the
                // only failure path in this worker that changes the level the message is logged
                // at.
                if (result.isEmpty()) {
                    message.setLogText("Notfalldatensatz konnte nicht von der eGK gelöscht werden (NFDM)");
                    message.setErrorText("Notfalldatensatz konnte nicht von der eGK gelöscht werden");
                    message.forceInfoLogLevel();
                    return null;
                }

                // Only a non-empty reply reaches this point. Interpreting it, including any error
                // it reports, is left to parseResponse and the Response it builds.
                Response payload = CommunicationOperationService.getInstance().parseResponse(result);
                message.setPayload(payload);

                return null;
            }

            @Override
            protected void done() {
                // Fires even though both values are null, so "RESULT" listeners learn that the
                // worker has finished on every path.
                firePropertyChange("RESULT", null, null);
            }
        };

        NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient, swingWorker, null, null, false, null, true, "Notfalldatenmanagement", "Bitte warten ...", "Lösche von der eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss.");
        // Modal, so showing the dialog holds the caller until it closes, and only then is the
        // message below returned.
        progressDialog.setModal(true);
        progressDialog.showDialog();

        return message;
    }
}
