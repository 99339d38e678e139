/*
 * Shows a modal table of the outbox subfolders stored under the OUBX node of the KIMFOLDR global,
 * and lets the user add, edit and delete them through KIMUTIL routines. The constructor first asks
 * the server for a lock, loads the subfolder rows into the shared KIM.listOubxSubfolders and the
 * Arztkennzeichen entries from the PRM global, and only then builds the table; CloseAction sends
 * the unlock command. SubfolderTableModel reads straight from that shared list, so the delete and
 * save paths reload the list with readOubxSubfolders and install a fresh model. The nested
 * SubfolderDialog edits a single row and reuses the check boxes held by the AkzEntry objects.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * Modal over the main frame. The dialog only becomes visible when the lock is granted and both
 * reads succeed; otherwise the constructor returns after an error message and nothing is shown.
 */
public class SubfolderOverviewDialog extends JDialog {

    /**
     * Font size factor from the client. It is set before showComponents runs, and it scales the
     * row height here and the input sizes in SubfolderDialog.
     */
    private float skalierung;
    /**
     * Replaced by a new instance after each write, so that the table rereads
     * KIM.listOubxSubfolders.
     */
    private SubfolderTableModel tmSubfolders;
    private JXTable tableSubfolders;

    public SubfolderOverviewDialog() {
        super(KIM.evaClient.getMainFrame(), true);
        List<AkzEntry> listPossibleAkz = null;
        try {
            // Any answer other than the exact string OK, including null, is shown to the user as
            // the message, and the dialog is abandoned.
            String lockResult = KIM.evaConnector.executeCommand(KIM.uci, "W $$lockKIMFOLDR^KIMUTIL()");

            if (lockResult == null || !lockResult.equals("OK")) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Unterordner", lockResult);
                return;
            }

            // Stored in the shared static list before any table model exists, because
            // SubfolderTableModel takes its rows from there.
            KIM.listOubxSubfolders = readOubxSubfolders();

            listPossibleAkz = readAkz();
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Datenbankzugriff: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message);
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Unterordner", message);
            return;
        }

        // The window's own close button disposes directly. The unlock command is sent from
        // CloseAction, which the Close button and Escape trigger.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        skalierung = KIM.evaClient.getFontSizeFactor();

        // Because the dialog is modal, setVisible(true) at the end of showComponents blocks, so
        // this constructor returns only after the dialog has been closed.
        showComponents(listPossibleAkz);
    }

    /**
     * Creates all components of the dialog
     *
     * @param listPossibleAkz All possible ArztKenZeichen
     */
    private void showComponents(List<AkzEntry> listPossibleAkz) {
        // A null list stops here with a message and the dialog is never shown. An empty list
        // passes and gives a form without check boxes.
        if (listPossibleAkz == null) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Unterordner", "Es wurden keine Arztkennzeichen gefunden. Bitte definieren Sie zuerst Arztkennzeichen, um sie den Unterordnern zuweisen zu können");
            return;
        }

        //Panel for all elements
        JPanel mainPanel = new JPanel(new BorderLayout());

        //Table
        tmSubfolders = new SubfolderTableModel();
        tableSubfolders = new JXTable(tmSubfolders);
        tableSubfolders.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The row height follows the font factor and the cast truncates it: a factor of 1.5 gives
        // 45 pixels.
        tableSubfolders.setRowHeight((int) (skalierung * 30));

        //ScrollPane for table
        JScrollPane scr = new JScrollPane(tableSubfolders);
        mainPanel.add(scr, BorderLayout.CENTER);

        //Create buttons
        NewSubfolderAction newSubfolderAction = new NewSubfolderAction(listPossibleAkz);
        JButton newButton = new JButton(newSubfolderAction);
        // getInputMap() is the WHEN_FOCUSED map, so Enter fires the action of whichever button has
        // focus rather than one default button.
        newButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        newButton.getActionMap().put("ENTER", newSubfolderAction);

        EditAction editAction = new EditAction(listPossibleAkz);
        JButton editButton = new JButton(editAction);
        editButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        editButton.getActionMap().put("ENTER", editAction);
        // Edit and delete start disabled because nothing is selected yet; the selection listener
        // below turns them on.
        editAction.setEnabled(false);

        DeleteAction deleteAction = new DeleteAction();
        JButton deleteButton = new JButton(deleteAction);
        deleteButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        deleteButton.getActionMap().put("ENTER", deleteAction);
        deleteAction.setEnabled(false);

        CloseAction closeAction = new CloseAction();
        JButton closeButton = new JButton(closeAction);
        closeButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        closeButton.getActionMap().put("ENTER", closeAction);

        //Listen to selection in the table
        final ListSelectionModel lsmSubfolders = tableSubfolders.getSelectionModel();
        // Runs on each selection change, so both actions stay enabled exactly while a row is
        // selected.
        lsmSubfolders.addListSelectionListener((ListSelectionEvent e) -> {
            boolean selectionNotEmpty = !lsmSubfolders.isSelectionEmpty();

            editAction.setEnabled(selectionNotEmpty);
            deleteAction.setEnabled(selectionNotEmpty);
        });

        //Create ButtonPanel
        rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Escape is bound across the whole window to closeAction, so it also sends the unlock
        // command rather than only disposing.
        rootPane.getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", closeAction);
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);

        buttonPanel.add(newButton);
        buttonPanel.add(editButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(closeButton);
        //Create a compound border of etched border and empty border
        Border border = BorderFactory.createCompoundBorder(
                new PartialEtchedBorder(1, 1),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);

        //Add mainPanel to dialog
        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        setTitle(KIM.uci + " - Unterordner des Postausgangs");
        pack();
        // Centred on the plugin's main panel, not on the owner frame.
        setLocationRelativeTo(KIM.mainPanel);
        setVisible(true);
    }

    private class NewSubfolderAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "folder-new");

        private List<AkzEntry> listPossibleAkz = null;

        public NewSubfolderAction(List<AkzEntry> listPossibleAkzParam) {
            //Values for the action
            putValue(Action.NAME, "Neuer Unterordner");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
            putValue(Action.SHORT_DESCRIPTION, "Neuen Unterordner erstellen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);

            this.listPossibleAkz = listPossibleAkzParam;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // A null row puts SubfolderDialog in add mode. The modal dialog blocks here until it
            // is saved or cancelled, and SaveAction refreshes the table itself.
            new SubfolderDialog(null, listPossibleAkz);
        }
    }

    private class EditAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

        private List<AkzEntry> listPossibleAkz = null;

        public EditAction(List<AkzEntry> listPossibleAkzParam) {
            //Values for the action
            putValue(Action.NAME, "Bearbeiten");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(Action.SHORT_DESCRIPTION, "Unterordner bearbeiten");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);

            this.listPossibleAkz = listPossibleAkzParam;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // -1 means no row is selected, and in that case nothing happens.
            int selectedRowTable = tableSubfolders.getSelectedRow();
            if (selectedRowTable > -1) {
                // The view index must be converted because JXTable can sort the rows. The model
                // row equals the index into KIM.listOubxSubfolders, since getValueAt uses that
                // index directly.
                int selectedRowModel = tableSubfolders.convertRowIndexToModel(selectedRowTable);
                String[] subfolder = KIM.listOubxSubfolders.get(selectedRowModel);
                // Passes the shared row array itself, {id, name, akzlist}, which the dialog reads
                // to fill the form.
                new SubfolderDialog(subfolder, listPossibleAkz);
            }
        }
    }

    private class DeleteAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-delete");

        public DeleteAction() {
            //Values for the action
            putValue(Action.NAME, "Unterordner löschen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
            putValue(Action.SHORT_DESCRIPTION, "Unterordner löschen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Asks for confirmation, with "1" passed as the preselected answer.
            String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                    rootPane,
                    null,
                    KIM.pluginName,
                    "Unterordner", "Wollen Sie diesen Unterordner wirklich löschen?",
                    "1",
                    false,
                    null
            );

            // Only the answer "2" goes on to delete. Null or any other answer leaves the data
            // untouched.
            if (answer == null || !"2".equals(answer)) {
                return;
            }

            int selectedRowTable = tableSubfolders.getSelectedRow();
            if (selectedRowTable > -1) {
                int selectedRowModel = tableSubfolders.convertRowIndexToModel(selectedRowTable);
                if (selectedRowModel > -1) {
                    try {
                        // Sends the 1-based position of the row in the id-sorted list, not the
                        // stored id: with ids 1, 2 and 5, deleting the third row sends 3.
                        KIM.evaConnector.executeCommand(KIM.uci, "D deleteSubfolder^KIMUTIL(" + (selectedRowModel + 1) + ")");
                        // Reloads the list and sets a new model, so the table shows the server's
                        // state after the delete.
                        KIM.listOubxSubfolders = readOubxSubfolders();
                        tmSubfolders = new SubfolderTableModel();
                        tableSubfolders.setModel(tmSubfolders);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        String message = "Fehler beim Löschen von Daten aus der Datenbank: " + ex.getMessage();
                        KIM.logger.log(Level.SEVERE, message);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Unterordner", message);
                    }
                }
            }
        }
    }

    /**
     * Table model for the subfolders of the outbox
     */
    private class SubfolderTableModel extends AbstractTableModel {

        /**
         * The column order matches the row arrays built by readOubxSubfolders: id, name,
         * comma-separated akz list.
         */
        private final String[] columnNames = {"Position", "Name", "Arztkennzeichen"};

        @Override
        public int getRowCount() {
            // Read live from the shared static list. Replacing KIM.listOubxSubfolders only shows
            // in the table once a new model is set.
            return KIM.listOubxSubfolders.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // rowIndex is a model index, and columnIndex 0..2 maps directly onto the String[3]
            // row.
            return KIM.listOubxSubfolders.get(rowIndex)[columnIndex];
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return Integer.class;
                default:
                    return String.class;
            }
        }
    }

    /**
     * Builds one AkzEntry per subscript under the AZ node of the PRM global, in the iteration
     * order of the global map. An empty node gives an empty list, not null.
     */
    private List<AkzEntry> readAkz() throws RemoteException, MumpsExecuteException {
        List<AkzEntry> listPossibleAkz = new ArrayList<>();

        Globals akzGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 3, new String[]{"AZ"});
        for (Map.Entry<String, GlobalMap> entry : akzGlobals.getGlobalMap().getGlobalMap().entrySet()) {
            String akz = entry.getKey();
            GlobalMap gmAkz = akzGlobals.getGlobalMap().get(akz);
            String name;
            // A missing node or a node without a value falls back to the placeholder name.
            if (gmAkz != null && gmAkz.getValue() != null) {
                name = gmAkz.getValue().getValue();
            } else {
                name = "ohne Name";
            }

            listPossibleAkz.add(new AkzEntry(akz, name));
        }
        return listPossibleAkz;
    }

    /**
     * Pairs an Arztkennzeichen code with the single check box that stands for it. SubfolderDialog
     * reuses this box each time it opens, which is why it resets the box's selected state there.
     */
    private class AkzEntry {

        private String akz;
        private String name;
        private JCheckBox chb;

        public AkzEntry(String akzParam, String nameParam) {
            this.akz = akzParam;
            this.name = nameParam;
            // The box label is the code followed by the name, for example "A1 ohne Name" when the
            // global holds no name.
            chb = new JCheckBox(akzParam + " " + nameParam);
        }

        public String getAkz() {
            return akz;
        }

        public JCheckBox getChb() {
            return chb;
        }
    }

    /**
     * Reads the OUBX subfolders of the KIMFOLDR global into rows {id, name, akzlist} sorted by
     * numeric id. It is public and static and needs no dialog instance.
     */
    public static List<String[]> readOubxSubfolders() throws RemoteException, MumpsExecuteException {
        List<String[]> listOubxSubfolders = new ArrayList<>();
        Globals subfolderGlobals = KIM.evaConnector.getGlobals(KIM.uci, "KIMFOLDR", 3, new String[]{"OUBX"});
        for (Map.Entry<String, GlobalMap> entry : subfolderGlobals.getGlobalMap().getGlobalMap().entrySet()) {
            String idString = entry.getKey();
            // Subscripts must be decimal integers, because Integer.parseInt throws
            // NumberFormatException for any other key.
            int index = Integer.parseInt(idString);
            GlobalMap gmSubfolder = subfolderGlobals.getGlobalMap().get(idString);

            // Each row is {id as read, name or placeholder, akz list or empty string}.
            String[] subfolder = new String[3];
            //Add the id as first element
            subfolder[0] = idString;
            //Check if name exists
            GlobalMap testVorhanden = gmSubfolder.get("name");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                //Name
                subfolder[1] = testVorhanden.getValue().getValue();
            } else {
                subfolder[1] = "ohne Name";
            }

            //Check if akzlist exists
            testVorhanden = gmSubfolder.get("akzlist");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                //Akzlist
                subfolder[2] = testVorhanden.getValue().getValue();
            } else {
                // A missing akz list becomes an empty string, which the comma match in
                // SubfolderDialog treats as no selection.
                subfolder[2] = "";
            }

            //Insert subfolder at correct pos
            int position = listOubxSubfolders.size();
            // Only strictly larger ids are passed, so equal ids keep the order in which they were
            // read.
            while (position > 0 && Integer.parseInt(listOubxSubfolders.get(position - 1)[0]) > index) {
                position--;
            }
            listOubxSubfolders.add(position, subfolder);
        }
        return listOubxSubfolders;
    }

    /**
     * Closes the overview and sends the unlock for the lock that the constructor asked for.
     */
    private class CloseAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CloseAction() {
            //Values for the action
            putValue(Action.NAME, "Schließen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(Action.SHORT_DESCRIPTION, "Dialog schließen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            try {
                KIM.evaConnector.executeCommand(KIM.uci, "D unlockKIMFOLDR^KIMUTIL");
            } catch (RemoteException | MumpsExecuteException ex) {
                String message = "Fehler beim Datenbankzugriff: " + ex.getMessage();
                KIM.logger.log(Level.SEVERE, message);
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Unterordner", message);
            }

            // Disposes even when unlocking failed, after the error has been shown.
            SubfolderOverviewDialog.this.dispose();
        }
    }

    /**
     * Modal editor for one row. A null row means add mode; otherwise it edits the given {id, name,
     * akzlist} array.
     */
    private class SubfolderDialog extends JDialog {

        private JSpinner spi;
        private JTextField txfName;
        /**
         * Null in add mode. In edit mode it is the shared row array from KIM.listOubxSubfolders,
         * which this dialog only reads.
         */
        private String[] subfolder;
        private List<AkzEntry> listPossibleAkz;

        public SubfolderDialog(String[] subfolderParam, List<AkzEntry> listPossibleAkzParam) {
            super(KIM.evaClient.getMainFrame(), true);
            subfolder = subfolderParam;
            listPossibleAkz = listPossibleAkzParam;

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            //Set Title
            if (subfolderParam == null) {
                setTitle("Unterordner hinzufügen");
            } else {
                setTitle("Unterordner bearbeiten");
            }

            // Builds and shows the form. Since the dialog is modal, the constructor blocks here
            // until dispose is called.
            showComponents();

        }

        private void showComponents() {
            int position, highestPosition;
            // Add mode allows one slot past the end, so with 4 subfolders the spinner starts at 5
            // and ranges 1..5. Edit mode starts at the stored id, kept within its range 1..4. An
            // id that isn't all digits gets the add-mode range and an empty name, but
            // SaveAction still sends editSubfolder because it only tests for null.
            if (subfolder == null || !subfolder[0].matches("^\\d+$")) {
                //Add one more to length of list because we are in "add" mode
                position = KIM.listOubxSubfolders.size() + 1;
                highestPosition = KIM.listOubxSubfolders.size() + 1;
            } else {
                position = Integer.parseInt(subfolder[0]);
                if (position < 1) {
                    position = 1;
                }
                highestPosition = KIM.listOubxSubfolders.size();
                if (position > highestPosition) {
                    position = highestPosition;
                }
            }

            //Sizes for input controls
            Dimension inputDimension = new Dimension((int) (200 * skalierung), (int) (30 * skalierung));

            //Components
            JLabel lblPosition = new JLabel("Position");
            // SpinnerNumberModel throws IllegalArgumentException when the start value lies outside
            // 1..highestPosition, so an id larger than the number of subfolders was lowered above:
            // with ids 1, 2, 5 the maximum is 3 and the start value is 3.
            SpinnerNumberModel spiModel = new SpinnerNumberModel(position, 1, highestPosition, 1);
            spi = new JSpinner(spiModel);
            lblPosition.setLabelFor(spi);
            spi.setToolTipText("Position des Unterordners");

            JLabel lblName = new JLabel("Name");
            txfName = new JTextField();
            lblName.setLabelFor(txfName);
            txfName.setToolTipText("Name des Unterordners");
            txfName.setMinimumSize(inputDimension);
            txfName.setPreferredSize(inputDimension);

            JLabel lblAkz = new JLabel("Ausgewählte Arztkennzeichen");

            // The name is filled in only for a numeric id; otherwise the field starts empty.
            if (subfolder != null && subfolder[0].matches("^\\d+$")) {
                txfName.setText(subfolder[1]);
            }

            CancelAction cancelAction = new CancelAction();
            JButton cancelButton = new JButton(cancelAction);
            cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            cancelButton.getActionMap().put("ENTER", cancelAction);

            SaveAction saveAction = new SaveAction();
            JButton saveButton = new JButton(saveAction);
            saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            // As in the overview, Enter triggers whichever of the two buttons has focus.
            saveButton.getActionMap().put("ENTER", saveAction);

            //Create ButtonPanel
            rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            rootPane.getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            // Escape cancels without any server call.
            rootPane.getActionMap().put("ESC", cancelAction);

            ButtonPanel buttonPanel = new ButtonPanel();
            buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);

            buttonPanel.add(cancelButton);
            buttonPanel.add(saveButton);

            //Create a compound border of etched border and empty border
            Border border = BorderFactory.createCompoundBorder(
                    new PartialEtchedBorder(1, 1),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)
            );

            buttonPanel.setBorder(border);

            JPanel panelBoxes = new JPanel(new MigLayout());
            if (listPossibleAkz != null) {
                for (AkzEntry entry : listPossibleAkz) {
                    JCheckBox chb = entry.getChb();
                    // Wrapping both sides in commas matches whole codes only: with akzlist "12,3",
                    // code "3" matches ",12,3," but code "1" does not. Both branches set the
                    // state, because the shared box keeps whatever the last dialog left on it.
                    if (subfolder != null && ("," + subfolder[2] + ",").contains("," + entry.getAkz() + ",")) {
                        chb.setSelected(true);
                    } else {
                        chb.setSelected(false);
                    }
                    // Adding the shared box moves it into this panel, since a Swing component has
                    // only one parent.
                    panelBoxes.add(chb, "wrap");
                }
            }
            JScrollPane scrBoxes = new JScrollPane(panelBoxes);

            //Panel for all elements
            JPanel formPanel = new JPanel(new MigLayout());

            //Add components to formPanel
            formPanel.add(lblPosition);
            formPanel.add(spi, "wrap");

            formPanel.add(lblName);
            formPanel.add(txfName, "wrap");

            formPanel.add(lblAkz, "wrap");
            // The box area height scales with the font factor, for example "h 500.0" at factor
            // 1.0.
            formPanel.add(scrBoxes, "span, grow, h " + (500 * skalierung));

            setLayout(new BorderLayout());
            add(formPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
            pack();
            setLocationRelativeTo(KIM.mainPanel);
            // The packed size becomes the minimum, so the user can enlarge the form but not shrink
            // it below its layout.
            setMinimumSize(new Dimension(getWidth(), getHeight()));
            setVisible(true);

        }

        private class SaveAction extends AbstractAction {

            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

            public SaveAction() {
                //Values for the action
                putValue(Action.NAME, "Speichern");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
                putValue(Action.SHORT_DESCRIPTION, "Daten speichern");
                putValue(Action.SMALL_ICON, icon);
                putValue(Action.LARGE_ICON_KEY, icon);
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The spinner model was built from ints, so its value is an Integer within
                // 1..highestPosition.
                int position = (Integer) spi.getValue();
                // Trimmed, so a name of only spaces counts as empty.
                String name = txfName.getText().trim();
                StringBuilder sbSelectedAkz = new StringBuilder();
                if (listPossibleAkz != null) {
                    for (AkzEntry entry : listPossibleAkz) {
                        JCheckBox chb = entry.getChb();
                        if (chb.isSelected()) {
                            sbSelectedAkz.append(entry.getAkz()).append(",");
                        }
                    }
                }
                // Drops the trailing comma: selecting A and C builds "A,C," and gives "A,C". No
                // selection gives an empty string.
                String akzlist = sbSelectedAkz.length() > 0 ? sbSelectedAkz.substring(0, sbSelectedAkz.length() - 1) : "";

                // The name is checked before the akz list. Either failed check shows a message and
                // keeps the form open with its input.
                if (name.isEmpty()) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Unterordner", "Bitte geben Sie einen Namen des Unterordners ein");
                    return;
                }

                if (akzlist.isEmpty()) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Unterordner", "Bitte wählen Sie ein oder mehrere Arztkennzeichen aus, die zum Filtern der Nachrichten verwendet werden sollen");
                    return;
                }

                try {
                    if (subfolder == null) {
                        // The position goes in as a bare number, while the name and the akz list
                        // go in as quoted string arguments with their quotation marks escaped.
                        KIM.evaConnector.executeCommand(KIM.uci, "D insertSubfolder^KIMUTIL(" + position + ",\"" + MumpsHelper.escapeQuotationMarks(name) + "\",\"" + MumpsHelper.escapeQuotationMarks(akzlist) + "\")");
                    } else {
                        String oldPosition = subfolder[0];
                        // The old id is passed as a quoted string, followed by the new position as
                        // a number.
                        KIM.evaConnector.executeCommand(KIM.uci, "D editSubfolder^KIMUTIL(\"" + oldPosition + "\"," + position + ",\"" + MumpsHelper.escapeQuotationMarks(name) + "\",\"" + MumpsHelper.escapeQuotationMarks(akzlist) + "\")");
                    }

                    // Reloads the shared list and replaces the outer table's model so the overview
                    // shows the change.
                    KIM.listOubxSubfolders = readOubxSubfolders();
                    tmSubfolders = new SubfolderTableModel();

                    tableSubfolders.setModel(tmSubfolders);
                    // Closes only after the server call and the reload have succeeded.
                    dispose();
                } catch (RemoteException | MumpsExecuteException ex) {
                    // On failure the error is only logged, and the form stays open with its input.
                    KIM.logger.log(Level.SEVERE, "Fehler beim Schreiben in die Datenbank: " + ex.getMessage());
                }
            }
        }

        private class CancelAction extends AbstractAction {

            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            public CancelAction() {
                //Values for the action
                putValue(Action.NAME, "Abbrechen");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
                putValue(Action.SHORT_DESCRIPTION, "Dialog abbrechen");
                putValue(Action.SMALL_ICON, icon);
                putValue(Action.LARGE_ICON_KEY, icon);
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Discards the input; nothing is sent to the server.
                dispose();
            }
        }
    }

}
