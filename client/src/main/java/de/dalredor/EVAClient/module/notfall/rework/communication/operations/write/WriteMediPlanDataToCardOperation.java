/*
 * Writes the patient's medication plan to the eGK through an M routine, under the PIN type the
 * caller selects. The worker first resolves the workplace: the client's EIO for the emergency-data
 * plugin, otherwise a server parameter with the EIO as fallback. It then derives the PIN name from
 * mediPlanAccess and sends eight positional arguments. Errors and the parsed Response are stored
 * in the one Message that doOperation returns after showing the modal progress dialog. Setters
 * must run before doOperation, since the worker reads the fields only when it executes.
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

public class WriteMediPlanDataToCardOperation implements Operation {
  private final EVAClientInterface evaClient;
  private final Message message;
  private String mandantId, smcbHandle, egkHandle, date, time;
  /**
   * Always overwritten in doInBackground before use; the empty default is never sent.
   */
  private String workplace = "";
  private boolean mediPlanAccess;

  /**
   * Creates the operation for writing mediPlan data to the card.
   */
  public WriteMediPlanDataToCardOperation(EVAClientInterface evaClient) {
    this.evaClient = evaClient;
    message = new Message(evaClient);
    // Defaults to true, so without a setter call the write asks for the AMTS PIN.
    mediPlanAccess = true;
  }

  public void setMediPlanAccess(boolean mediPlanAccess) {
    this.mediPlanAccess = mediPlanAccess;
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
  public Message doOperation(final String plugin) {
    final SwingWorker swingWorker = new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        // Raised before the lookup and the write, so any early return leaves the message failed.
        message.setError(true);

        if ("Notfalldatenmanagement".equals(plugin)) {
          workplace = String.valueOf(evaClient.getEIO());
        } else {
          try {
            // An undefined parameter yields an empty string through $G and so falls back to the
            // EIO below.
            final String KoPSParam = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"EMP\",\"KOPS\"))");
            if (KoPSParam != null && !KoPSParam.isEmpty())
              workplace = KoPSParam;
            else
              workplace = String.valueOf(evaClient.getEIO());
          } catch (RemoteException | MumpsExecuteException ex) {
            // Logged; the write still runs with the EIO as workplace.
            TILog.getInstance().writeToLog("INFO", "Fehler beim Auslesen des KoPS-Parameters", ex.getMessage(), true, "eMP");
            workplace = String.valueOf(evaClient.getEIO());
          }
        }

        String result = null;
        // true gives "AMTS-PIN" and false gives "Vertreter-PIN"; the string itself is passed as
        // the last argument.
        String pin = mediPlanAccess ? "AMTS-PIN" : "Vertreter-PIN";

        try {
          // The order is patient id, mandant, workplace, date, time, SMC-B handle, eGK handle,
          // PIN; it is one argument longer than the consent write.
          result = evaClient.getEVAConnector().executeCommand(
              evaClient.getUCI(),
              MumpsHelper.buildMumpsCall("W $$writeMediPlanToCard^EMP",
                  new Object[] { evaClient.getPatientID(), mandantId, workplace, date, time, smcbHandle, egkHandle, pin }));
        } catch (MumpsExecuteException | RemoteException e) {
          // The exception detail is discarded; only the fixed M-command text is logged.
          message.setLogText("eMP-Satz konnte nicht auf die eGK geschrieben werden (M-Befehl)");
          message.setErrorText("eMP-Satz konnte nicht auf die eGK geschrieben werden (M-Befehl)");
          return null;
        }

        if (result == null) {
          message.setLogText("eMP-Satz konnte nicht auf die eGK geschrieben werden (keine Antwort vom Konnektor)");
          message.setErrorText("eMP-Satz konnte nicht auf die eGK geschrieben werden (keine Antwort vom Konnektor)");
          return null;
        }

        // An empty reply gets a text of its own and the info log level, which sets it apart from a
        // missing reply.
        if (result.isEmpty()) {
          message.setLogText("eMP-Satz konnte nicht auf die eGK geschrieben werden (leere Antwort vom Konnektor)");
          message.setErrorText("eMP-Satz konnte nicht auf die eGK geschrieben werden (leere Antwort vom Konnektor)");
          message.forceInfoLogLevel();
          return null;
        }

        // Parsed only after both checks have passed, so result is non-null and non-empty here.
        final Response payload = CommunicationOperationService.getInstance().parseResponse(result);

        message.setPayload(payload);
        return null;
      }

      @Override
      protected void done() {
        // Both values are null, yet listeners still receive RESULT because null values never count
        // as equal.
        firePropertyChange("RESULT", null, null);
      }
    };

    NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient,
        swingWorker, null, null,false, null,
        true, "eMP", "Bitte warten ...",
        "Schreibe auf die eGK. Bitte beachten Sie, dass der Patient gegebenenfalls die PIN eingeben muss.");

    // Modality must be set before the dialog is shown to take effect.
    progressDialog.setModal(true);

    progressDialog.showDialog();

    return message;
  }
}
