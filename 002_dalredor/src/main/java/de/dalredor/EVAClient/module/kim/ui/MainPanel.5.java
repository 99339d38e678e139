package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.grid.NavigationSortableTable;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener, StoreListener, TransportListener {
    private NavigationSortableTable currentTable;
    private AbstractBeanTableModel currentTableModel;

    /**
     * Verarbeitet die ausgewählte Nachricht zur elektronischen Ersatzbescheinigung auf dem Server
     * und zeigt danach die Bescheinigung bzw. den Fehler in einem Dialog an.
     */
    private void processEEB() {
        final AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
        if (null == selectedBean) return;
        // Service entries are skipped silently, without the hint dialog shown for other message
        // types.
        if (selectedBean instanceof ServiceBean) return;

        Service serviceType = selectedBean.getServiceType();
        if (!(serviceType.equals(Service.eEBBescheinigung) || serviceType.equals(Service.eEBFehler))) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Die ausgewählte Option ist nur möglich bei Nachrichten zur elektronischen Ersatzbescheinigung.");
            return;
        }

        SwingWorker<String, Void> eebPreparationWorker = new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception {
                String workplaceId = String.valueOf(KIM.evaClient.getEIO());
                // The selected bean's ID and the workplace id are inserted between double quotes
                // as the two arguments of the server command.
                String command = "W $$processResponse^EEBResponse(\"" + selectedBean.getID() + "\",\"" + workplaceId + "\")";
                return KIM.evaConnector.executeCommand(KIM.uci, command);
            }

            @Override protected void done() {
                String retVal = null;
                try {
                    retVal = get();
                } catch (InterruptedException | CancellationException e) {
                    KIM.logger.log(Level.INFO, "Abbruch");
                    return;
                } catch (ExecutionException e) {
                    KIM.logger.log(Level.WARNING, "Fehler", e);
                } finally {
                    // This also runs after the return in the cancel branch, so RESULT is always
                    // fired, with null on cancellation or failure.
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };

        ProgressDialog eebPreparationDialog = new ProgressDialog(KIM.evaClient, eebPreparationWorker,
                this, null, true, null, true, KIM.pluginName,
                "Elektronische Ersatzbescheinigung", "Die elektronische Ersatzbescheinigung wird verarbeitet ...");
        // Blocks until the worker finishes. A null result covers cancellation, a failed server
        // call, and a null reply from the server.
        String result = (String) eebPreparationDialog.showDialog();
        if (null == result) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Beim Verarbeiten einer elektronischen Ersatzbescheinigung wurde kein Ergebnis erhalten");
            return;
        }
        if (result.trim().isEmpty()) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Beim Verarbeiten einer elektronischen Ersatzbescheinigung wurde ein leeres Ergebnis erhalten");
            return;
        }
        // Guards substring(0, 5) below, which would throw on shorter results.
        if (result.length() < 5) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Beim Verarbeiten einer elektronischen Ersatzbescheinigung ist das Ergebnis zu kurz: " + result);
            return;
        }
        // A successful result starts with "0>>>>" and is split on ">>". For example,
        // "0>>>>123>>Bescheinigung" gives ["0", "", "123", "Bescheinigung"], so index 2 holds the
        // database index and index 3 the message type. For any other result, field 4 is shown if
        // it exists, otherwise the whole result.
        if (!"0>>>>".equals(result.substring(0, 5))) {
            String[] resultSplit = result.split(">>");
            String message;
            if (resultSplit.length > 4) {
                message = resultSplit[4];
            } else {
                message = result;
            }
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: " + message);
            return;
        }

        String[] resultSplit = result.split(">>");
        // String.split drops trailing empty fields, so "0>>>>123>>" yields only three fields and
        // is rejected here rather than failing on index 3.
        if (resultSplit.length < 4) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: Das Ergebnis enthält zu wenige Daten");
            return;
        }
        String k200Id = resultSplit[2];
        String messageType = resultSplit[3];
        if (null == k200Id || k200Id.isEmpty()) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: Ein Datenbank-Index konnte nicht bestimmt werden.");
            return;
        }
        if (null == messageType || messageType.isEmpty()) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: Die Art der Nachricht konnte nicht bestimmt werden.");
            return;
        }
        if (!("Fehler".equals(messageType) || "Bescheinigung".equals(messageType))) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: Ungültiger Nachrichtentyp: " + messageType);
            return;
        }
        // The dialog is only built once all checks have passed, using the validated database
        // index.
        EEBDialog eebDialog = new EEBDialog(KIM.evaClient, KIM.evaConnector, KIM.uci, KIM.logger, k200Id, KIM.pluginName);
        if ("Bescheinigung".equals(messageType)) {
            eebDialog.showDialog(KIM.evaClient.getMainPanel());
        } else { // messageType.equals("Fehler")
            eebDialog.showErrorDialog(KIM.evaClient.getMainPanel());
        }
    }
}
