/*
 * Reads a patient's personal consents from the eGK by running an M routine through the client's
 * connector inside a SwingWorker that is handed to a modal progress dialog. Callers first set the
 * handles, the mandant and the emergency-access flag, then call doOperation. The worker reads
 * those fields and fills the shared Message with either error texts or a parsed Response.
 * doOperation returns that same Message after the dialog has been shown.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.read;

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
 * Serves to add the possibility to read from the card personal consents. Only
 * executable via doOperation() method
 */
public class ReadPersonalConsentsFromCardOperation implements Operation {
  private final EVAClientInterface evaClient;
  private final Message message;
  /**
   * Unset handles stay null and go into the M call as they are; no setter checks its value.
   */
  private String smcbHandle, egkHandle, mandantId;
  /**
   * Defaults to false and reaches the routine as the string "true" or "false", not as a boolean.
   */
  private boolean emergencyAccess;

  /**
   * Creates the operation for reading personal consents from a card.
   */
  public ReadPersonalConsentsFromCardOperation(EVAClientInterface evaClient) {
    this.evaClient = evaClient;
    // One Message per instance: every doOperation run writes into this object and returns it.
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

  public void setEmergencyAccess(boolean emergencyAccess) {
    this.emergencyAccess = emergencyAccess;
  }

  @Override
  public Message doOperation(String plugin) {
    // doOperation never calls execute itself; the worker is passed to the progress dialog below.
    final SwingWorker swingWorker = new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        // The error flag is raised first, so every early return leaves the message marked as
        // failed. Only the last path stores a payload.
        message.setError(true);
        String result = null;

        try {
          result = evaClient.getEVAConnector().executeCommand(
              evaClient.getUCI(),
              MumpsHelper
                  .buildMumpsCall("W $$readPersonalConsentFromCard^NFDM",
                      new Object[] { mandantId, evaClient.getEIO(),
                          smcbHandle, egkHandle, emergencyAccess ? "true" : "false" }));
        } catch (MumpsExecuteException | RemoteException e) {
          // Only this file puts the exception text into the log text, which tells a transport or M
          // failure apart from a bad reply.
          message.setLogText("Persönliche Erklärungen konnten nicht von der eGK geholt werden (" + e + ")");
          message.setErrorText("Persönliche Erklärungen konnten nicht von der eGK geholt werden");
          return null;
        }

        if (result == null) {
          message.setLogText("Persönliche Erklärungen konnten nicht von der eGK geholt werden (NFDM)");
          message.setErrorText("Persönliche Erklärungen konnten nicht von der eGK geholt werden");
          return null;
        }

        // An empty reply also counts as a failure, but forceInfoLogLevel marks it for logging at
        // info level, unlike the null case.
        if (result.isEmpty()) {
          message.setLogText("Persönliche Erklärungen konnten nicht von der eGK geholt werden (NFDM)");
          message.setErrorText("Persönliche Erklärungen konnten nicht von der eGK geholt werden");
          message.forceInfoLogLevel();
          return null;
        }

        final Response payload = CommunicationOperationService.getInstance().parseResponse(result);

        message.setPayload(payload);
        return null;
      }

      @Override
      protected void done() {
        // PropertyChangeSupport fires even with both values null, because it drops only events
        // whose old and new values are equal and non-null; listeners get RESULT once.
        firePropertyChange("RESULT", null, null);
      }
    };

    NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient,
        swingWorker, null, null,false, null,
        true, "Notfalldatenmanagement", "Bitte warten ...",
        "Lese von eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss.");

    // Swing applies modality when a dialog is shown, so it must be set before showDialog.
    progressDialog.setModal(true);

    progressDialog.showDialog();

    return message;
  }
}
