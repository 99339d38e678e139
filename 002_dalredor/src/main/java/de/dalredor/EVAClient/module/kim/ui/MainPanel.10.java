package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.grid.NavigationSortableTable;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;

/**
 * Main panel of the KIM module. It listens for property changes and for JavaMail connection,
 * message count, store and transport events.
 */
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener,
        StoreListener, TransportListener {

    /**
     * Element count per folder code (e.g. "INBX", "TRSH"). Deleting or restoring decrements it, so
     * it must hold an entry for the selected folder before either runs, or unboxing throws.
     */
    private final Map<String, Integer> folderMaxElementsMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);

    private String selectedFolder;

    private NavigationSortableTable currentTable;
    private AbstractBeanTableModel currentTableModel;
    /**
     * Set while rows are removed from the table model so the resulting list selection events are
     * ignored.
     */
    private boolean dontHandleListSelectionEvents;

    private ContentViewer contentViewer;

    private Action newMessageAction;
    private Action editAction;

    /**
     * Ermittelt aus dem Ergebnis eines Funktionsaufrufs die Fehlermeldung und
     * zeigt diese ggf. an.
     *
     * @param subtitle Überschrift des Pop-Up-Fensters
     * @param result Ergebnis des Funktionsaufrufs (String)
     * @param displayErrorDialog wenn false, wird nur ein entsprechender String
     * zurückgegeben, aber kein Pop-up-Fenster angezeigt
     *
     * @return Fehlermeldung oder das unveränderte Ergebnis, wenn kein Fehler
     */
    private String evaluateResult(String subtitle, String result, boolean displayErrorDialog) {

        // Returns "-1>>…" for no result and "-2>>…" for a result too short to hold the success
        // prefix. A result of "0>>>>…" is returned unchanged. Any other result is reduced to its
        // error text.
        if (result == null) {

            String message = "Beim Aufruf der Funktion '" + subtitle + "' kam kein Ergebnis zurück";

            KIM.logger.log(Level.WARNING, message);

            if (displayErrorDialog) {
                OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
                        KIM.pluginName, subtitle, "<html>" + message + "</html>");
            }

            return "-1>>" + message;

        } else if (result.length() < 5) {

            String message = "Beim Aufruf der Funktion '" + subtitle + "' kam ein unerwartetes Ergebnis zurück: "
                    + result;

            KIM.logger.log(Level.WARNING, message);

            if (displayErrorDialog) {
                OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1, KIM.pluginName,
                        subtitle, "<html>" + message + "</html>");
            }

            return "-2>>" + message;
        }

        // Anything not starting with the five-character success prefix is an error. For "3>>Keine
        // Berechtigung" the text after the first ">>" is used. Without a ">>" the whole string is
        // used.
        if (!result.startsWith("0>>>>")) {

            String[] resultSplit = result.split(">>");

            String message = resultSplit.length > 1 ? resultSplit[1] : resultSplit[0];

            KIM.logger.log(Level.WARNING, message);

            if (displayErrorDialog) {
                OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1, KIM.pluginName,
                        subtitle, "<html>" + message + "</html>");
            }

            return message;
        }

        return result;
    }

    /**
     * Ausgewählte Nachricht(en) im aktuellen Ordner löschen; im Papierkorb
     * werden sie nach Rückfrage dauerhaft gelöscht.
     *
     */
    private void deleteBeans() {

        int selectedRowCount = currentTable.getSelectedRowCount();

        if (selectedRowCount < 1) {
            return;
        }

        int[] selectedRowsView = currentTable.getSelectedRows();

        // In the trash, deleting is permanent. Unarchived incoming eArztbriefe (not receipts)
        // block the whole action, and everything else needs confirmation first.
        if (selectedFolder.equals("TRSH")) {

            boolean unarchivedSelected = false;

            for (int selectedRowView : selectedRowsView) {

                AbstractBean bean = getBean(currentTable, currentTableModel, selectedRowView);
                if (bean != null && bean.getServiceType() == Service.eArztbrief
                        && !bean.getXKIMHeader().contains(";Eingangsbestaetigung;")
                        && Objects.equals(bean.getDeletedFrom(), "INBX")
                        && bean.getArchivedTimestamp() <= 0) {
                    unarchivedSelected = true;
                    break;
                }
            }

            if (unarchivedSelected) {

                EvaOkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0,
                        KIM.pluginName, "Nachrichten löschen",
                        "<html>"
                        + "Unter den ausgewählten Nachrichten befinden sich nicht archivierte eArztbriefe.<br>"
                        + "Diese dürfen erst dauerhaft gelöscht werden, nachdem sie archiviert wurden.<br>"
                        + "Bitte archivieren Sie diese eArztbriefe oder deselektieren Sie sie."
                        + "</html>");

                return;
            }

            String answer = JnaDialog.getInstance(KIM.evaClient).showDialog(this, null, KIM.pluginName,
                    "Nachrichten löschen",
                    "<html>"
                    + "<p class=\"d1\">Bitte bestätigen Sie:</p>"
                    + "<div class=\"dmsg\">"
                    + "Soll" + (selectedRowCount > 1 ? "en" : "")
                    + " die " + (selectedRowCount > 1 ? selectedRowCount + " " : "") + "ausgewählte"
                    + (selectedRowCount > 1 ? "n" : "") + " Nachricht" + (selectedRowCount > 1 ? "en" : "")
                    + " wirklich dauerhaft gelöscht werden?<br>"
                    + "Eine Wiederherstellung ist im Anschluss nicht mehr möglich."
                    + "</div>"
                    + "</html>", "1", false, null);

            // Only answer "2" confirms. Any other answer, including closing the dialog, aborts
            // without deleting anything.
            if (!"2".equals(answer)) {
                return;
            }
        }

        // Database IDs of the selected rows. Rows without a bean are skipped, so this list can be
        // shorter than selectedRowCount.
        List<Long> beanIdListToDelete = new LinkedList<>();

        for (int selectedRowView : selectedRowsView) {

            AbstractBean bean = getBean(currentTable, currentTableModel, selectedRowView);
            if (bean != null) {
                beanIdListToDelete.add(bean.getID());
            }
        }

        // Filled from the worker thread and read on the EDT after the dialog returns. It holds the
        // IDs the database reports as deleted, which may be fewer than requested.
        final List<String> deletedBeanIdList = Collections.synchronizedList(new LinkedList<String>());

        final EVAConnector evaConnector = KIM.evaConnector;
        final String uci = KIM.uci;
        final String evaRandomID = KIM.evaClient.getEvaRandomID();

        SwingWorker<String, Void> deleteWorker = new SwingWorker<String, Void>() {

            @Override
            protected String doInBackground() throws Exception {

                firePropertyChange("PROGRESS", null, 0);
                firePropertyChange("PUBLISH", null, "Löschen von Nachrichten");

                String result = "1";

                String cmd;

                StringBuilder beanIDsToDelete = new StringBuilder(1500);

                int counter = 0;

                // IDs werden in Blöcken zu je 150 an die Datenbank übergeben
                for (long beanID : beanIdListToDelete) {

                    beanIDsToDelete.append(beanID).append(",");

                    counter++;
                    // Flushes a batch every 150 IDs and after the last one. For 320 IDs, commands
                    // go out after IDs 150, 300 and 320.
                    if (counter % 150 != 0 && counter < beanIdListToDelete.size()) {
                        continue;
                    }

                    // Cancellation is checked only between batches. Batches already sent stay
                    // deleted, and their IDs remain in deletedBeanIdList.
                    if (isCancelled()) {
                        cancel(false);
                        result = "2";
                        break;
                    }

                    // The buffer always ends with a comma here, preceded by at least one digit, so
                    // only the trailing separator is dropped.
                    if (beanIDsToDelete.length() > 0 && beanIDsToDelete.lastIndexOf(",") > 0) {
                        beanIDsToDelete.deleteCharAt(beanIDsToDelete.lastIndexOf(","));
                    }

                    KIM.logger.log(Level.INFO, "Lösche die Nachricht"
                            + (beanIDsToDelete.toString().split("\\,").length > 1 ? "en mit den Mail-IDs "
                                    : " mit der Mail-ID ")
                            + beanIDsToDelete.toString() + " im Ordner " + selectedFolder);

                    cmd = "W $$DELETE^KVCONNER(\"" + uci + "\",\""
                            + selectedFolder + "\",\"" + beanIDsToDelete.toString() + "\",\""
                            + evaRandomID + "\",1)";

                    // Cleared after the command string is built, so the next batch starts empty.
                    beanIDsToDelete.setLength(0);

                    try {

                        result = evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();

                        // A result like "0 12,15" means success. The text from index 2 on is the
                        // list of IDs actually deleted.
                        if (result.startsWith("0")) {
                            if (result.length() > 2) {
                                synchronized (deletedBeanIdList) {
                                    deletedBeanIdList.addAll(
                                            Arrays.asList(result.substring(2).split("\\,")));
                                }
                            }

                        } else {
                            // The first failing batch stops the loop. Later batches are never
                            // sent, and the failing result becomes the worker's result.
                            break;
                        }

                    } catch (RemoteException e) {
                        KIM.logger.log(Level.WARNING, "Es besteht keine Datenbankverbindung", e);
                        result = "1 Fehler beim Aufruf einer Datenbankfunktion";
                        break;

                    } catch (MumpsExecuteException e) {
                        KIM.logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbankfunktion " + cmd, e);
                        result = "1 Fehler beim Aufruf einer Datenbankfunktion";
                        break;
                    }
                }

                firePropertyChange("PROGRESS", null, 100);

                return result;
            }

            @Override
            protected void done() {

                String retVal = "1";

                try {
                    retVal = get();
                } catch (InterruptedException | CancellationException e) {
                    KIM.logger.log(Level.INFO, "Abbruch beim Löschen von Nachrichen");
                    return;
                } catch (ExecutionException e) {
                    KIM.logger.log(Level.WARNING, "Fehler beim Löschen von Nachrichen", e);
                    return;

                } finally {
                    // Fires even on cancel or error. In that case the worker result is not read
                    // and "1" is reported.
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };

        ProgressDialog deleteDialog = new ProgressDialog(KIM.evaClient, deleteWorker, this, null, false,
                "2", true, KIM.pluginName, "Nachrichten löschen", "Nachrichten werden gelöscht ...");

        String retVal = (String) deleteDialog.showDialog();

        // Any result not starting with "0" is treated as partial or total failure. Text from index
        // 2 of the result is shown as the reason.
        if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {

            // Example: 5 selected, 2 batches, second fails after the first deleted 3, so 2 are
            // reported as not deleted.
            int numNotDeleted = beanIdListToDelete.size() - deletedBeanIdList.size();

            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName,
                    "Nachrichten löschen", "<html>"
                    + "Es wurde" + (numNotDeleted > 1 ? "n " + numNotDeleted + " Nachrichten nicht"
                            : (numNotDeleted < 1 ? " keine Nachricht" : " eine Nachricht nicht"))
                    + " gelöscht"
                    + (retVal != null && retVal.length() > 2 ? ":<br>" + retVal.substring(2) : "")
                    + "</html>");
        }

        if (!deletedBeanIdList.isEmpty()) {

            // The viewer is reset before removing rows, since the displayed message may be among
            // the deleted ones.
            contentViewer.resetView();

            dontHandleListSelectionEvents = true;
            currentTableModel.removeAll(deletedBeanIdList);
            dontHandleListSelectionEvents = false;

            // Keeps the folder count in step with the rows removed from the model.
            folderMaxElementsMap.put(selectedFolder,
                    folderMaxElementsMap.get(selectedFolder) - deletedBeanIdList.size());

            setTableInfoLabel();
        }
    }

    /**
     * Gelöschte Nachricht(en) wiederherstellen.
     *
     */
    private void restoreBeans() {

        int selectedRowCount = currentTable.getSelectedRowCount();

        if (selectedRowCount < 1) {
            return;
        }

        int[] selectedRowsView = currentTable.getSelectedRows();

        List<Long> beanIdListToRestore = new LinkedList<>();

        for (int selectedRowView : selectedRowsView) {

            AbstractBean bean = getBean(currentTable, currentTableModel, selectedRowView);
            if (bean != null) {
                beanIdListToRestore.add(bean.getID());
            }
        }

        final List<String> restoredBeanIdList = Collections.synchronizedList(new LinkedList<String>());

        final EVAConnector evaConnector = KIM.evaConnector;
        final String uci = KIM.uci;
        final String evaRandomID = KIM.evaClient.getEvaRandomID();

        SwingWorker<String, Void> restoreWorker = new SwingWorker<String, Void>() {

            @Override
            protected String doInBackground() throws Exception {

                firePropertyChange("PROGRESS", null, 0);
                firePropertyChange("PUBLISH", null, "Wiederherstellen der Nachrichten");

                String result = "1";
                String cmd;

                StringBuilder beanIDsToRestore = new StringBuilder(1500);

                int counter = 0;

                // IDs werden in Blöcken zu je 150 an die Datenbank übergeben
                for (long beanID : beanIdListToRestore) {

                    beanIDsToRestore.append(beanID).append(",");

                    counter++;
                    // Same batching as when deleting: a command after every 150 IDs and after the
                    // last one.
                    if (counter % 150 != 0 && counter < beanIdListToRestore.size()) {
                        continue;
                    }

                    // Checked only between batches. Restores already sent stay restored.
                    if (isCancelled()) {
                        cancel(false);
                        result = "2";
                        break;
                    }

                    // Drops only the trailing comma that always follows the last appended ID.
                    if (beanIDsToRestore.length() > 0 && beanIDsToRestore.lastIndexOf(",") > 0) {
                        beanIDsToRestore.deleteCharAt(beanIDsToRestore.lastIndexOf(","));
                    }

                    KIM.logger.log(Level.INFO, "Stelle die Nachricht"
                            + (beanIDsToRestore.toString().split("\\,").length > 1 ? "en mit den Mail-IDs "
                                    : " mit der Mail-ID ")
                            + beanIDsToRestore.toString() + " wieder her");

                    // Unlike DELETE, this command takes no folder argument.
                    cmd = "W $$RESTORE^KVCONNER(\"" + uci + "\",\""
                            + beanIDsToRestore.toString() + "\",\""
                            + evaRandomID + "\",1)";

                    beanIDsToRestore.setLength(0);

                    try {

                        result = evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();

                        // "0 " followed by a comma-separated list of the IDs actually restored.
                        // Only these are removed from the current table.
                        if (result.startsWith("0")) {
                            if (result.length() > 2) {
                                synchronized (restoredBeanIdList) {
                                    restoredBeanIdList.addAll(
                                            Arrays.asList(result.substring(2).split("\\,")));
                                }
                            }

                        } else {
                            // The first failing batch stops the loop. Later batches are never
                            // sent.
                            break;
                        }

                    } catch (RemoteException e) {
                        KIM.logger.log(Level.WARNING, "Es besteht keine Datenbankverbindung", e);
                        result = "1 Fehler beim Aufruf einer Datenbankfunktion";
                        break;

                    } catch (MumpsExecuteException e) {
                        KIM.logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbankfunktion " + cmd, e);
                        result = "1 Fehler beim Aufruf einer Datenbankfunktion";
                        break;
                    }
                }

                firePropertyChange("PROGRESS", null, 100);

                return result;
            }

            @Override
            protected void done() {

                String retVal = "1";

                try {
                    retVal = get();
                } catch (InterruptedException | CancellationException e) {
                    KIM.logger.log(Level.INFO, "Abbruch beim Wiederherstellen von Nachrichen");
                    return;
                } catch (ExecutionException e) {
                    KIM.logger.log(Level.WARNING, "Fehler beim Wiederherstellen von Nachrichen", e);
                    return;
                } finally {
                    // Always fires, with "1" if the worker result could not be read.
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };

        ProgressDialog restoreDialog = new ProgressDialog(KIM.evaClient, restoreWorker, this, null, false,
                "2", true, KIM.pluginName, "Nachrichten wiederherstellen",
                "Nachrichten werden wiederhergestellt ...");

        String retVal = (String) restoreDialog.showDialog();

        if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {

            // Counts selected IDs the database did not report as restored, including those in
            // unsent batches.
            int numNotRestored = beanIdListToRestore.size() - restoredBeanIdList.size();

            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName,
                    "Nachrichten wiederherstellen", "<html>"
                    + "Es wurde" + (numNotRestored > 1 ? "n " + numNotRestored + " Nachrichten nicht"
                            : (numNotRestored < 1 ? " keine Nachricht" : " eine Nachricht nicht"))
                    + " wiederhergestellt"
                    + (retVal != null && retVal.length() > 2 ? ":<br>" + retVal.substring(2) : "")
                    + "</html>");
        }

        if (!restoredBeanIdList.isEmpty()) {

            contentViewer.resetView();

            dontHandleListSelectionEvents = true;
            // Restored messages are removed from the folder currently shown, and its count is
            // reduced to match.
            currentTableModel.removeAll(restoredBeanIdList);
            dontHandleListSelectionEvents = false;

            folderMaxElementsMap.put(selectedFolder,
                    folderMaxElementsMap.get(selectedFolder) - restoredBeanIdList.size());

            setTableInfoLabel();
        }
    }

    /**
     * Liste aller Postfach-Ordner anlegen.
     *
     * @return Ordnerliste
     */
    public DefaultListModel<String> createListModel() {

        // Fixed order: inbox, outbox, outbox subfolders, sent, trash. With 2 subfolders, sent is
        // at index 4 and trash at 5.
        DefaultListModel<String> listModel = new DefaultListModel<>();

        int numberOubxFolders = KIM.listOubxSubfolders.size();

        listModel.add(0, AbstractBeanTableModel.FOLDER_NAME_MAP.get("INBX"));
        listModel.add(1, AbstractBeanTableModel.FOLDER_NAME_MAP.get("OUBX"));

        for (int i = 0; i < numberOubxFolders; i++) {
            // Subfolders are indented by two spaces under the outbox. Element [1] of each entry is
            // used as the display text.
            listModel.add(2 + i, "  " + KIM.listOubxSubfolders.get(i)[1]);
        }

        listModel.add(2 + numberOubxFolders, AbstractBeanTableModel.FOLDER_NAME_MAP.get("SENT"));
        listModel.add(3 + numberOubxFolders, AbstractBeanTableModel.FOLDER_NAME_MAP.get("TRSH"));

        return listModel;
    }

    /**
     * Popup-Menu für die Nachrichtentabelle anlegen.
     *
     * @return Popup-Menu mit den Einträgen "Neu" und "Bearbeiten"
     */
    private JPopupMenu initPopupMenuNachricht() {

        // Both items share their actions with the rest of the panel, so enabling or disabling an
        // action also affects the menu.
        JPopupMenu popUpMenu = new JPopupMenu();

        JMenuItem itemNew = new JMenuItem(newMessageAction);
        JMenuItem itemEdit = new JMenuItem(editAction);

        popUpMenu.add(itemNew);
        popUpMenu.add(itemEdit);

        return popUpMenu;
    }
}
