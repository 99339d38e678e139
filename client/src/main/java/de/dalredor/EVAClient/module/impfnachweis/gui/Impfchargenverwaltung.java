/*
 * Shows a modal dialog that lists vaccine batches (Impfchargen) in a table and lets the user
 * create, edit or delete them. createImpfchargeTableModel builds the table model from
 * InaMainPanel.getListImpfchargen(). The model and the table are kept in static fields, so other
 * code can swap in a rebuilt model through the static accessors. Creating and editing hand off to
 * ImpfchargeEditor. Deleting asks for confirmation, removes the batch in the MUMPS database, then
 * rereads the list and replaces the table model.
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.data.Impfcharge;
import de.dalredor.EVAClient.module.impfnachweis.table.ImpfchargeTableCellRenderer;
import de.dalredor.EVAClient.module.impfnachweis.table.ImpfchargeTableModel;
import de.dalredor.EVAClient.module.impfnachweis.table.InaTable;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

public class Impfchargenverwaltung extends JDialog {

    /**
     * Id of the last batch in the list most recently passed to createImpfchargeTableModel, or 0 if
     * that list was empty; being static, it is shared by all dialog instances.
     */
    private static int lastImpfchargeId;
    /**
     * Static rather than per instance: deleteCharge and outside callers replace the model through
     * setImpfchargeTableModel and reattach it to impfchargeTable, and each new dialog overwrites
     * both fields.
     */
    private static ImpfchargeTableModel impfchargeTableModel;
    private static InaTable impfchargeTable;

    /**
     * Erzeugt eine neue Instanz der Impfchargenverwaltung.
     * 
     * Dialog für die Verwaltung der Impfchargen
     *
     */
    public Impfchargenverwaltung(List<Impfcharge> listImpfchargen) {
        // Modal over the main frame, so the main window takes no input while batches are being
        // managed.
        super(Impfnachweis.mainFrame, true);

        setTitle("Verwaltung der Impfchargen");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // showComponents ends with setVisible(true) on this modal dialog, so the constructor does
        // not return until the dialog is disposed.
        showComponents();
    }

    /**
     * Instanziert alle GUI-Komponenten und zeigt den Dialog an.
     *
     */
    public void showComponents() {

        // Bindet die ESC-Taste an das Schließen des Dialogs
        JRootPane root = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever component inside it has
        // focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Tabelle mit Chargen füllen
        impfchargeTableModel = createImpfchargeTableModel(InaMainPanel.getListImpfchargen());
        // Rows come from the shared list in InaMainPanel, the same list that openCharge and
        // deleteCharge index later by model row.
        impfchargeTable = new InaTable(impfchargeTableModel);
        // Calendar and Integer columns each get their own instance of the same renderer class;
        // these are defaults on the table, so they stay in effect when setModel later swaps the
        // model.
        impfchargeTable.setDefaultRenderer(Calendar.class, new ImpfchargeTableCellRenderer());
        impfchargeTable.setDefaultRenderer(Integer.class, new ImpfchargeTableCellRenderer());
        JScrollPane scrImpfcharge = new JScrollPane(impfchargeTable);
        // Size scales with Impfnachweis.skalierung, e.g. 1.5 gives 1200 by 600 pixels; the int
        // casts drop any fraction.
        scrImpfcharge.setPreferredSize(new Dimension((int) (800 * Impfnachweis.skalierung),
                (int) (400 * Impfnachweis.skalierung)));

        // Action Listener für Tabelle: wenn man doppelt auf eine Zelle klickt, öffnet sich der ImpfchargeEditor
        impfchargeTable.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mousePressed(MouseEvent mouseEvent) {
                // Only a double click opens the editor, and it acts on the table's currently
                // selected row, just like the edit button.
                if (mouseEvent.getClickCount() == 2) {
                    openCharge();
                }
            }
        });

        /*
         * Initialisiere die Buttons zum Anlegen, Bearbeiten und Löschen von Chargen
         * sowie zum Schließen des Dialogs
         *
         */
        NewChargeAction newChargeAction = new NewChargeAction();
        JButton btnNeu = new JButton(newChargeAction);
        // getInputMap() without a condition returns the WHEN_FOCUSED map, so Enter fires only the
        // button that has focus; each button below repeats this pattern.
        btnNeu.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnNeu.getActionMap().put("ENTER", newChargeAction);

        EditAction editAction = new EditAction();
        JButton btnBearbeiten = new JButton(editAction);
        btnBearbeiten.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnBearbeiten.getActionMap().put("ENTER", editAction);
        // Edit starts disabled because nothing is selected yet; the selection listener below
        // enables it.
        editAction.setEnabled(false);

        DeleteAction deleteAction = new DeleteAction();
        JButton btnLoeschen = new JButton(deleteAction);
        btnLoeschen.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnLoeschen.getActionMap().put("ENTER", deleteAction);
        deleteAction.setEnabled(false);

        CancelAction cancelAction = new CancelAction();
        JButton btnAbb = new JButton(cancelAction);
        btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbb.getActionMap().put("ENTER", cancelAction);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnNeu);
        buttonPanel.add(btnBearbeiten);
        buttonPanel.add(btnLoeschen);
        buttonPanel.add(btnAbb);

        ListSelectionModel lsModel = impfchargeTable.getSelectionModel();
        // Enables or disables edit and delete together on every selection change, so both are
        // usable only while a row is selected.
        lsModel.addListSelectionListener(e -> {
            boolean selectionNotEmpty = !lsModel.isSelectionEmpty();
            deleteAction.setEnabled(selectionNotEmpty);
            editAction.setEnabled(selectionNotEmpty);
        });

        setLayout(new BorderLayout());
        add(buttonPanel, BorderLayout.SOUTH);
        add(scrImpfcharge, BorderLayout.CENTER);

        // pack sizes the dialog from the scroll pane's preferred size and the button row before it
        // is centred over the main frame.
        pack();
        setLocationRelativeTo(Impfnachweis.mainFrame);
        setVisible(true);
    }

    /**
     * Opens ImpfchargeEditor for the selected batch and does nothing with no selection. Converting
     * the view row to a model row keeps this correct when the table is sorted. The model row can
     * index the list directly because createImpfchargeTableModel fills rows in list order.
     */
    private void openCharge() {
        int tableRow = impfchargeTable.getSelectedRow();
        if (tableRow > -1) {
            int modelRow = impfchargeTable.convertRowIndexToModel(tableRow);
            if (modelRow > -1) {
                Impfcharge selectedImpfcharge = InaMainPanel.getListImpfchargen().get(modelRow);
                new ImpfchargeEditor(selectedImpfcharge, InaMainPanel.getListProducts());
            }
        }
    }

    /**
     * Deletes the selected batch after confirmation; nothing happens with no selection or with any
     * answer other than "2".
     */
    private void deleteCharge() {
        int tableRow = impfchargeTable.getSelectedRow();
        if (tableRow > -1) {
            int modelRow = impfchargeTable.convertRowIndexToModel(tableRow);
            if (modelRow > -1) {
                Impfcharge charge = InaMainPanel.getListImpfchargen().get(modelRow);
                String name = charge.getBezeichnung();

                String answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(this, null,
                        "Impfcharge löschen", null, "Wollen Sie die Impfcharge \"" + name + "\" wirklich löschen?",
                        null, false, null);

                if ("2".equals(answer)) {
                    // A null result means the database command threw an exception; the list and
                    // the table are then left unchanged.
                    String rval = deleteChargeFromDB(charge.getId());
                    if (rval == null) {
                        EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null,
                                JOptionPane.ERROR_MESSAGE, "Impfnachweis", "Fehler",
                                "Beim Löschen des Datensatzes ist ein Fehler aufgetreten.");
                    } else {
                        // On success the list is reread and a fresh model is built and set, rather
                        // than removing a single row from the old model.
                        InaMainPanel.readImpfchargen();
                        Impfchargenverwaltung.setImpfchargeTableModel(
                                Impfchargenverwaltung.createImpfchargeTableModel(InaMainPanel.getListImpfchargen()));
                        Impfchargenverwaltung.getImpfchargeTable()
                                .setModel(Impfchargenverwaltung.getImpfchargeTableModel());
                    }
                }
            }
        }
    }

    /**
     * Sends a MUMPS KILL of this id's node under ^PRM("LAGER","CHARGE"), e.g. id 17 gives K
     * ^PRM("LAGER","CHARGE",17). Returns "1" on success, or null if the remote call throws, in
     * which case the exception is logged as SEVERE.
     */
    private String deleteChargeFromDB(int chargeId) {
        String rval = null;
        try {
            Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, "K ^PRM(\"LAGER\",\"CHARGE\"," + chargeId + ")");
            rval = "1";
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
        }
        return rval;
    }

    /**
     * Bildet das benötigte Format in einem Objektarray, um das tableModel für die
     * Impfchargentabelle zu erzeugen
     *
     * @param listImpfchargen die Liste der auszugebenen Zeilen
     * @return das impfchargeTableModel oder null, wenn die Liste null ist
     */
    public static ImpfchargeTableModel createImpfchargeTableModel(List<Impfcharge> listImpfchargen) {

        if (listImpfchargen == null) {
            return null;
        } else {
            // Each row slot is replaced by the array from getArrayForTableModel, so the second
            // dimension of 5 only sizes the initial placeholder rows.
            Object[][] dataArray = new Object[listImpfchargen.size()][5];

            for (int i = 0; i < listImpfchargen.size(); i++) {
                dataArray[i] = listImpfchargen.get(i).getArrayForTableModel();
            }

            // Speichert die ID der letzten Impfcharge
            if (listImpfchargen.isEmpty()) {
                lastImpfchargeId = 0;
            } else {
                // Takes the id of the last list element, not the largest id; e.g. ids 3, 9, 5 give
                // 5.
                lastImpfchargeId = listImpfchargen.get(listImpfchargen.size() - 1).getId();
            }

            // Spaltennamen
            String[] columnNames = { "Nr.", "Datum", "Anzahl", "Bezeichnung", "Chargennummer" };

            // The column names give the header order for the row arrays returned by
            // getArrayForTableModel.
            return new ImpfchargeTableModel(dataArray, columnNames);
        }
    }

    public static int getLastImpfchargeId() {
        return lastImpfchargeId;
    }

    public static ImpfchargeTableModel getImpfchargeTableModel() {
        return impfchargeTableModel;
    }

    /**
     * Only stores the model; for the table to show it, callers must also call setModel on
     * getImpfchargeTable(), as deleteCharge does.
     */
    public static void setImpfchargeTableModel(ImpfchargeTableModel iModel) {
        impfchargeTableModel = iModel;
    }

    public static InaTable getImpfchargeTable() {
        return impfchargeTable;
    }

    /**
     * Each of the four actions below carries the name, mnemonic, tooltip and icon for its button,
     * and enabling or disabling the action also enables or disables that button.
     */
    private class CancelAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction() {
            putValue(NAME, "Schließen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C); // Alt+C löst die Action aus
            putValue(SHORT_DESCRIPTION, "Dialog schließen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    private class EditAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

        public EditAction() {
            putValue(NAME, "Bearbeiten");
            putValue(MNEMONIC_KEY, KeyEvent.VK_B); // Alt+B löst die Action aus
            putValue(SHORT_DESCRIPTION, "Impfcharge bearbeiten");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            openCharge();
        }
    }

    private class NewChargeAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");

        public NewChargeAction() {
            putValue(NAME, "Neue Charge erfassen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_N); // Alt+N löst die Action aus
            putValue(SHORT_DESCRIPTION, "Neue Impfcharge erfassen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Passes null in place of an existing batch, unlike openCharge, which passes the
            // selected one.
            new ImpfchargeEditor(null, InaMainPanel.getListProducts());
        }
    }

    private class DeleteAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-delete");

        public DeleteAction() {
            putValue(NAME, "Charge löschen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_L); // Alt+L löst die Action aus
            putValue(SHORT_DESCRIPTION, "Impfcharge löschen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            deleteCharge();
        }
    }
}
