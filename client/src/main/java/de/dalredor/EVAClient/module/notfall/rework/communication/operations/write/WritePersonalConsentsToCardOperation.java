/*
 * Writes a patient's personal consent data to the card by calling the server routine
 * writePersonalConsentToCard^NFDM on a SwingWorker while a modal progress dialog is shown. Callers
 * set the mandant id, both terminal handles, the date and the time through the setters before
 * doOperation, because the worker reads those fields when it runs. The worker and doOperation
 * share one Message: the worker fills it with log and error texts on failure or a parsed Response
 * as payload, and doOperation returns it after showDialog returns.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.write;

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

/**
 * Operation for writing the personal consent data to the card.
 */
public class WritePersonalConsentsToCardOperation implements Operation {

    private final EVAClientInterface evaClient;
    /**
     * Created once in the constructor and shared with the worker, so a repeated doOperation call
     * writes into the same Message object.
     */
    private final Message message;

    /**
     * These stay null until their setters are called and are passed unchanged as arguments of the
     * server call.
     */
    private String mandantId;
    private String smcbHandle;
    private String egkHandle;
    private String date;
    private String time;

    public WritePersonalConsentsToCardOperation(final EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        this.message = new Message(evaClient);
    }

    /**
     * Set the mandant id.
     *
     * @param mandantId The mandant id.
     */
    public void setMandantId(final String mandantId) {
        this.mandantId = mandantId;
    }

    /**
     * Set the SMC-B terminal handle.
     *
     * @param smcbHandle The SMC-B terminal handle.
     */
    public void setSmcbHandle(final String smcbHandle) {
        this.smcbHandle = smcbHandle;
    }

    /**
     * Set the eGK terminal handle.
     *
     * @param egkHandle The eGK terminal handle.
     */
    public void setEgkHandle(final String egkHandle) {
        this.egkHandle = egkHandle;
    }

    /**
     * Set the date.
     *
     * @param date The date.
     */
    public void setDate(final String date) {
        this.date = date;
    }

    /**
     * Set the time.
     *
     * @param time The time.
     */
    public void setTime(final String time) {
        this.time = time;
    }

    @Override
    public Message doOperation(final String plugin) {

        /*
         * Create a swing worker which writes the data.
         */
        SwingWorker<Void, Void> swingWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {

                // The message is marked as failed before any work, so each early return below
                // leaves the error flag set without setting it again.
                message.setError(true);

                String result;

                /*
                 * Call ^NFDM to write the data to the card.
                 */
                try {
                    // The argument order must match the routine's parameter list: patient id,
                    // mandant id, the getEIO value, date, time, SMC-B handle, eGK handle.
                    result = evaClient.getEVAConnector().executeCommand(
                            evaClient.getUCI(),
                            MumpsHelper.buildMumpsCall(
                                    "W $$writePersonalConsentToCard^NFDM", new Object[]{
                                            evaClient.getPatientID(),
                                            mandantId,
                                            evaClient.getEIO(),
                                            date,
                                            time,
                                            smcbHandle,
                                            egkHandle
                                    }));
                } catch (MumpsExecuteException | RemoteException e) {
                    // Connector exceptions are not rethrown; they become log and error texts, so
                    // done() still runs and the caller reads the outcome from the Message.
                    message.setLogText("Persönliche Erklärungen konnten nicht auf die eGK geschrieben werden (NFDM)");
                    message.setErrorText("Persönliche Erklärungen konnten nicht auf die eGK geschrieben werden");
                    return null;
                }

                /*
                 * No response from ^NFDM.
                 */
                if (result == null) {
                    message.setLogText("Persönliche Erklärungen konnten nicht auf die eGK geschrieben werden (NFDM)");
                    message.setErrorText("Persönliche Erklärungen konnten nicht auf die eGK geschrieben werden");
                    return null;
                }

                /*
                 * The response is empty.
                 */
                if (result.isEmpty()) {
                    message.setLogText("Persönliche Erklärungen konnten nicht auf die eGK geschrieben werden (NFDM)");
                    message.setErrorText("Persönliche Erklärungen konnten nicht auf die eGK geschrieben werden");
                    // The texts are the same as for a null result, but this case alone forces the
                    // info log level.
                    message.forceInfoLogLevel();
                    return null;
                }

                /*
                 * Parse the response.
                 */
                Response payload =
                        CommunicationOperationService.getInstance().parseResponse(result);

                /*
                 * Set the response as payload.
                 */
                message.setPayload(payload);

                // The parsed Response is stored whatever it contains; judging its content is left
                // to the caller.
                return null;
            }

            @Override
            protected void done() {
                // Signals completion with a RESULT property change; old and new values are both
                // null, so listeners can act only on the event name.
                firePropertyChange("RESULT", null, null);
            }
        };

        /*
         * Open a progress dialog.
         */
        NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(
                evaClient,
                swingWorker,
                null,
                null,
                false,
                null,
                true,
                "Notfalldatenmanagement",
                "Bitte warten ...",
                "Schreibe auf die eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss."
        );
        // Modal, so the user cannot work in other windows of the client while the card is written.
        progressDialog.setModal(true);
        progressDialog.showDialog();

        // The worker fills this Message, so its content is complete only once the worker has
        // finished.
        return this.message;

    }

}
