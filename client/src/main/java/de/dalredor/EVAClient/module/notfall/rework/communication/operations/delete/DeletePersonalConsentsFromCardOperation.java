/*
 * Deletes the patient's personal declarations from the health card (eGK) by running an NFDM MUMPS
 * function on the server in a background worker while a progress dialog is shown. Callers set the
 * SMC-B handle, eGK handle and mandant id through the setters before calling doOperation, which
 * builds the server call from them and the client's EIO value. The worker writes either error
 * texts or the parsed server reply into one shared Message, and doOperation returns that same
 * Message object.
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

public class DeletePersonalConsentsFromCardOperation implements Operation {

    private final EVAClientInterface evaClient;
    /**
     * Created once per operation instance and filled by the worker, so running doOperation twice
     * on one instance writes both results into the same Message.
     */
    private final Message message;
    /**
     * The handles and mandant id start as null and go into the MUMPS call unchanged, so they must
     * be set before doOperation.
     */
    private String smcbHandle;
    private String egkHandle;
    private String mandantId;

    public DeletePersonalConsentsFromCardOperation(EVAClientInterface evaClient) {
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

    @Override
    public Message doOperation(String plugin) {
        SwingWorker swingWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The message is marked as failed before any server call, so each early return
                // below leaves it flagged as an error without setting the flag again.
                message.setError(true);
                String response = null;
                try {
                    // Arguments are passed in the order mandant id, EIO, SMC-B handle, eGK handle,
                    // and the server function receives them positionally in that order.
                    response = evaClient.getEVAConnector()
                                        .executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall(
                                                "W $$deletePersonalConsentFromCard^NFDM",
                                                mandantId, evaClient.getEIO(), smcbHandle,
                                                egkHandle));
                } catch (MumpsExecuteException | RemoteException e) {
                    message.setLogText("Persönliche Erklärungen konnten nicht von der eGK gelöscht werden (NFDM)");
                    message.setErrorText("Persönliche Erklärungen konnten nicht von der eGK gelöscht werden");
                    return null;
                }
                // A null reply gets the same texts as a transport exception and keeps the default
                // log level.
                if (response == null) {
                    message.setLogText("Persönliche Erklärungen konnten nicht von der eGK gelöscht werden (NFDM)");
                    message.setErrorText("Persönliche Erklärungen konnten nicht von der eGK gelöscht werden");
                    return null;
                }
                // An empty reply gets the same texts, but forceInfoLogLevel lowers its logging to
                // info level, which sets it apart from the null and exception cases.
                if (response.isEmpty()) {
                    message.setLogText("Persönliche Erklärungen konnten nicht von der eGK gelöscht werden (NFDM)");
                    message.setErrorText("Persönliche Erklärungen konnten nicht von der eGK gelöscht werden");
                    message.forceInfoLogLevel();
                    return null;
                }

                // Only a non-null, non-empty reply reaches parsing, and the parsed Response is
                // stored as the message payload.
                Response result = CommunicationOperationService.getInstance()
                                                               .parseResponse(response);
                message.setPayload(result);
                return null;
            }

            @Override
            protected void done() {
                // SwingWorker runs done on the event dispatch thread after doInBackground ends,
                // even if it threw. Firing with null old and new values still notifies listeners,
                // because PropertyChangeSupport only suppresses equal non-null values.
                firePropertyChange("RESULT", null, null);
            }
        };

        // The dialog receives the worker along with its title, a wait heading and a note that the
        // patient may have to enter a PIN on the card terminal.
        NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient,
                                                                                 swingWorker, null,
                                                                                 null, false,
                                                                                 null, true,
                                                                                 "Notfalldatenmanagement",
                                                                                 "Bitte warten ...",
                                                                                 "Lösche von der eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss.");
        progressDialog.setModal(true);
        progressDialog.showDialog();
        // The Message reflects the worker's outcome only if the worker has finished by the time
        // showDialog returns.
        return message;
    }
}
