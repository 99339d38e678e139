/*
 * Writes the patient's medication-plan consents to the eGK through an M routine run by the
 * connector. Before the write, the worker picks a workplace value. From the emergency-data plugin
 * it uses the client's EIO. From any other plugin it uses a server parameter, falling back to the
 * EIO when that parameter is empty or cannot be read. The write then runs with the fields set by
 * the caller. As in the other operations, the result ends up in the shared Message under a modal
 * progress dialog.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.write;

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

/**
 * Serves to add the possibility to write all mediPlan consents to the card. Only
 * executable via doOperation() method
 */
public class WriteMediPlanConsentsToCardOperation implements Operation {
  private final EVAClientInterface evaClient;
  private final Message message;
  private String mandantId, smcbHandle, egkHandle, date, time;
  /**
   * Starts empty but every branch of the worker assigns it before the write, so the empty value
   * never reaches the routine.
   */
  private String workplace = "";

  /**
   * Creates the operation for writing mediPlan consents to the card.
   */
  public WriteMediPlanConsentsToCardOperation(EVAClientInterface evaClient) {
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

  public void setDate(String date) { this.date = date; }

  public void setTime(String time) { this.time = time; }

  @Override
  public Message doOperation(String plugin) {
    final SwingWorker swingWorker = new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        // Set before the workplace lookup, so even a failure there followed by a failed write
        // leaves the message marked as failed.
        message.setError(true);

        // The constant comes first so a null plugin goes to the else branch instead of throwing.
        if ("Notfalldatenmanagement".equals(plugin)) {
          workplace = String.valueOf(evaClient.getEIO());
        } else {
          try {
            // $G returns an empty string for an undefined global node, so a missing parameter
            // arrives as "" and takes the EIO fallback.
            final String KoPSParam = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"EMP\",\"KOPS\"))");
            // Example: plugin "eMP" with the parameter unset gives "", so workplace becomes the
            // EIO as a string. A value such as "K1" is used unchanged.
            if (KoPSParam != null && !KoPSParam.isEmpty())
              workplace = KoPSParam;
            else
              workplace = String.valueOf(evaClient.getEIO());
          } catch (RemoteException | MumpsExecuteException ex) {
            // Logged; the card write below still runs with the EIO as workplace.
            TILog.getInstance().writeToLog("INFO", "Fehler beim Auslesen des KoPS-Parameters", ex.getMessage(), true, "eMP");
            workplace = String.valueOf(evaClient.getEIO());
          }
        }

        String result = null;

        try {
          // Positional arguments; workplace is the one chosen above.
          result = evaClient.getEVAConnector().executeCommand(
              evaClient.getUCI(),
              MumpsHelper.buildMumpsCall("W $$writeMediPlanConsentToCard^EMP",
                  new Object[] { evaClient.getPatientID(), mandantId, workplace, date, time, smcbHandle, egkHandle }));
        } catch (MumpsExecuteException | RemoteException e) {
          // The exception is dropped here, and these texts match the null and empty cases below,
          // so the log cannot tell the three failures apart.
          message.setLogText("Einwilligung konnte nicht auf die eGK geschrieben werden (EMP)");
          message.setErrorText("Einwilligung konnte nicht auf die eGK geschrieben werden");
          return null;
        }

        if (result == null) {
          message.setLogText("Einwilligung konnte nicht auf die eGK geschrieben werden (EMP)");
          message.setErrorText("Einwilligung konnte nicht auf die eGK geschrieben werden");
          return null;
        }

        if (result.isEmpty()) {
          message.setLogText("Einwilligung konnte nicht auf die eGK geschrieben werden (EMP)");
          message.setErrorText("Einwilligung konnte nicht auf die eGK geschrieben werden");
          // An empty reply is logged at info level, while the other two failure paths keep the
          // default level.
          message.forceInfoLogLevel();
          return null;
        }

        // Reached only with a non-empty reply; the parsed Response becomes the payload.
        final Response payload = CommunicationOperationService.getInstance().parseResponse(result);

        message.setPayload(payload);
        return null;
      }

      @Override
      protected void done() {
        // Signals completion with RESULT on the event thread, whatever path doInBackground took.
        firePropertyChange("RESULT", null, null);
      }
    };

    NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient,
        swingWorker, null, null,false, null,
        true, "eMP", "Bitte warten ...",
        "Schreibe auf die eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss.");

    progressDialog.setModal(true);

    progressDialog.showDialog();

    return message;
  }
}
