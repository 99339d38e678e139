/*
 * Writes the patient's emergency data record to the eGK. It calls an M routine through the
 * connector, passing the client's patient id and EIO plus the mandant, date, time and card handles
 * set by the caller. The call runs in a SwingWorker owned by a modal progress dialog. The worker
 * records either a specific error text or the parsed Response in the Message that doOperation
 * returns. Every field the worker needs must be set before doOperation runs, because the worker
 * reads them only when it starts.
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
 * Serves to add the possibility to write emergency data to the card. Only
 * executable via doOperation() method
 */
public class WriteEmergencyDataToCardOperation implements Operation {
  // General
  private final EVAClientInterface evaClient;
  /**
   * Shared between doOperation and the worker; its state is the only result the caller receives.
   */
  private final Message message;

  // Specific
  private String mandantId, smcbHandle, egkHandle, date, time;

  /**
   * Creates the operation for writing emergency data to the card.
   */
  public WriteEmergencyDataToCardOperation(EVAClientInterface evaClient) {
    this.evaClient = evaClient;
    message = new Message(evaClient);
  }

  public void setMandantId(String mandantId) {
    this.mandantId = mandantId;
  }

  public void setSmcbHandle(String smcbHandle) {
    this.smcbHandle = smcbHandle;
  }

  public void setEgkHandle(String egkHandle) {
    this.egkHandle = egkHandle;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public void setTime(String time) {
    this.time = time;
  }

  @Override
  public Message doOperation(String plugin) {
    final SwingWorker swingWorker = new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        // Marked as failed up front, so each early return below keeps the failure state without
        // setting it again.
        message.setError(true);
        String result = null;

        try {
          // Arguments are positional: patient id, mandant, EIO, date, time, SMC-B handle, eGK
          // handle. Reordering them changes what the routine receives.
          result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
              MumpsHelper.buildMumpsCall("W $$writeEmergencyDataToCard^NFDM",
                                         new Object[]{ evaClient.getPatientID(), mandantId, evaClient.getEIO(), date, time, smcbHandle, egkHandle }));
        } catch (MumpsExecuteException | RemoteException e) {
          // Unlike the reading operation, the exception itself is not logged; only a fixed text
          // naming the M command is kept.
          message.setLogText("Notfalldatensatz konnte nicht auf die eGK geschrieben werden (M-Befehl)");
          message.setErrorText("Notfalldatensatz konnte nicht auf die eGK geschrieben werden (M-Befehl)");
          return null;
        }

        if (result == null) {
          // The three failure texts differ (M command, no reply, empty reply), so a log entry
          // shows which check failed.
          message.setLogText("Notfalldatensatz konnte nicht auf die eGK geschrieben werden (keine Antwort vom Konnektor)");
          message.setErrorText("Notfalldatensatz konnte nicht auf die eGK geschrieben werden (keine Antwort vom Konnektor)");
          return null;
        }

        if (result.isEmpty()) {
          message.setLogText("Notfalldatensatz konnte nicht auf die eGK geschrieben werden (leere Antwort vom Konnektor)");
          message.setErrorText("Notfalldatensatz konnte nicht auf die eGK geschrieben werden (leere Antwort vom Konnektor)");
          // Only the empty-reply case lowers the log level; the null case keeps the default.
          message.forceInfoLogLevel();
          return null;
        }

        // Parsing happens only for a non-empty reply, so parseResponse never sees null or an empty
        // string from here.
        final Response payload = CommunicationOperationService.getInstance().parseResponse(result);

        message.setPayload(payload);
        return null;
      }

      @Override
      protected void done() {
        // Fires on the event thread after doInBackground returns or throws; both values are null,
        // yet the event is still delivered.
        firePropertyChange("RESULT", null, null);
      }
    };

    // The worker is given only to this dialog; doOperation itself never starts it.
    NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient,
        swingWorker, null, null,false, null,
        true, "Notfalldatenmanagement", "Bitte warten ...",
        "Schreibe auf die eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss.");

    progressDialog.setModal(true);

    // The returned message holds the worker's result only once the worker has run.
    progressDialog.showDialog();

    return message;
  }
}
