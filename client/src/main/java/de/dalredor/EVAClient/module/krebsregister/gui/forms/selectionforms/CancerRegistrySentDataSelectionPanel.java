/*
 * Shows a Swing panel listing cancer registry reports that were already sent for a chosen quarter
 * and user group, and lets the user reload the list, open a selected report's patient, or send
 * selected reports again. Construction builds the layout once, loads the user groups from the
 * server and fills both combo boxes. Changing either combo box, pressing refresh or finishing a
 * resend calls loadDataSent, which fetches overview tokens in a SwingWorker under a modal progress
 * dialog and rebuilds the table model on the event thread. Each table row stores one
 * SentDataSelectionModel wrapping a 13-field token in every cell, and the cell renderer picks the
 * field to show by column index.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.dialogs.NonClosableProgressDialog;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.persistence.PossibleDataRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import util.Misc;

public class CancerRegistrySentDataSelectionPanel extends JPanel {

    private final EVAClientInterface evaClient;
    private final PossibleDataRepository repository;

    private JTable dataSentTable;
    /**
     * Created with the panel so that init can attach it to the table and loadDataSent can clear
     * and refill it later.
     */
    private final CancerRegistrySentDataSelectionPanel.SentDataSelectionTableModel sentDataTableModel = new CancerRegistrySentDataSelectionPanel.SentDataSelectionTableModel();

    private final Sidebar sidebar;
    /**
     * Shared by the constructor and init: init moves gridy forward after each row it adds, so the
     * order of the add calls sets the vertical layout.
     */
    private final GridBagConstraints mainGridBagConstraints;
    private final JComboBox cbQuarter = new JComboBox();
    private final JComboBox cbRecordSignGroup = new JComboBox();

    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    private final Icon importantIcon = Icons.getSmallImageIcon("emblems", "emblem-important");

    private JButton updateToSendButton;
    private JButton goToPatientSendButton;
    private JButton resendButton;
    private JideButton sidebarButton;
    /**
     * Filled once by fillRecordSignGroup before cbRecordSignGroup is populated; it holds distinct,
     * non-empty group names in server order.
     */
    private List<String> recordSignGroupList = new ArrayList<>();

    /**
     * Updated at the end of every load with the number of rows now in the table model.
     */
    private JLabel lbCountTable = new JLabel("");

    /**
     * Sets up the outer GridBagLayout so the heading spans both columns from the top-left, then
     * builds the whole panel; the sidebar and sidebar button are kept for navigation.
     */
    public CancerRegistrySentDataSelectionPanel(EVAClientInterface evaClient, Sidebar sidebar, JideButton sidebarButton) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.sidebarButton = sidebarButton;
        this.repository = PossibleDataRepository.getInstance();

        setLayout(new GridBagLayout());
        mainGridBagConstraints = new GridBagConstraints();
        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy = 0;
        mainGridBagConstraints.gridwidth = 2;
        mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        init();
    }

    private void init() {
        // Switches the sidebar's cancel button to the mode passed as 0, as a side effect of
        // opening this panel.
        sidebar.switchCancelButtonAction(0);

        JPanel plCombobox = new JPanel(new GridLayout(2, 2));
        JPanel buttonPanel = new JPanel(new GridLayout(7, 1));
        JLabel heading = new JLabel("Übersicht versendete Krebsregistermeldungen");
        JLabel lbQuarter = new JLabel("Auswahl Quartal: ");
        JLabel lbRecordSignGroup = new JLabel("Auswahl Benutzergruppe: ");

        heading.setFont(FontProvider.getInstance().getFont20());
        add(heading, mainGridBagConstraints);
        // After the two-column heading, later rows use single-cell width unless they widen it
        // again.
        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;

        // Must run before the group combo box is filled, because getRecordSignGroup builds its
        // items from recordSignGroupList.
        fillRecordSignGroup();

        ComboBoxUtility.getInstance().fillComboBox(cbQuarter, ComboBoxUtility.getInstance().getQuarter());
        ComboBoxUtility.getInstance().fillComboBox(cbRecordSignGroup, ComboBoxUtility.getInstance().getRecordSignGroup(recordSignGroupList));

        int row = 0;

        // The row counter goes 0 then back to 0 for the first label and box, and 1 then back to 1
        // for the second pair; because plCombobox uses a GridLayout, the 2x2 grid is actually
        // filled in the order of these four add calls.
        plCombobox.add(lbQuarter,
                Misc.createGBC(0, row++, 1,
                        new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbQuarter, Misc.createGBC(1, --row, -1,
                new Insets(largeGap, 0, zeroGap, mediumGap)));

        row++;
        plCombobox.add(lbRecordSignGroup,
                Misc.createGBC(0, row++, 1,
                        new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbRecordSignGroup, Misc.createGBC(1, --row, -1,
                new Insets(largeGap, 0, zeroGap, mediumGap)));

        goToPatientSendButton = new JButton("zum Patient", Icons.getSmallImageIcon("actions", "list-add"));
        goToPatientSendButton.setHorizontalAlignment(SwingConstants.LEFT);
        goToPatientSendButton.setToolTipText("Aufruf KRM für Patient");

        resendButton = new JButton("Erneut versenden", Icons.getSmallImageIcon("actions", "mail-send"));
        resendButton.setHorizontalAlignment(SwingConstants.LEFT);
        resendButton.setToolTipText("Ausgewählte, bereits versendete Meldungen erneut versenden");
        // Stays disabled until the table selection listener sees at least one selected row.
        resendButton.setEnabled(false);

        updateToSendButton = new JButton("Aktualisieren", Icons.getSmallImageIcon("status", "task-recurring"));
        updateToSendButton.setHorizontalAlignment(SwingConstants.LEFT);
        updateToSendButton.addActionListener((ActionEvent e) -> {
            loadDataSent(cbQuarter.getSelectedItem().toString(), cbRecordSignGroup.getSelectedItem().toString());
        });

        goToPatientSendButton.addActionListener((ActionEvent evt) -> {
            // Does nothing when no row is selected (getSelectedRow returns -1).
            int selectedRow = dataSentTable.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }

            int selectedRowModel = dataSentTable.convertRowIndexToModel(selectedRow);

            // Every cell in a row holds the same SentDataSelectionModel, so column 0 gives the
            // full record.
            CancerRegistrySentDataSelectionPanel.SentDataSelectionModel model = (CancerRegistrySentDataSelectionPanel.SentDataSelectionModel) dataSentTable.getModel().getValueAt(selectedRowModel, 0);
            // The report ID and the currently selected group are passed to the sidebar before
            // navigation, so goToPatient can use them.
            sidebar.setMeldungID(model.getMeldungID().trim());
            sidebar.setRecordSign(cbRecordSignGroup.getSelectedItem().toString());
            sidebar.goToPatient(model.getPatientenID(), 0, 22, true);
        });

        resendButton.addActionListener((ActionEvent e) -> {
            List<CancerRegistryExport.Entry> entries = getSelectedEntries();
            if (entries.isEmpty()) {
                return;
            }
            // Asks for confirmation and shows the number of selected reports in the text; the code
            // carries on only when the dialog returns exactly "2", and any other answer, null
            // included, cancels.
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null,
                    null,
                    "Krebsregister",
                    "Meldungen erneut versenden",
                    "Die ausgewählten Meldungen (" + entries.size() + ") wurden bereits versendet. Möchten Sie sie erneut versenden?",
                    "1",
                    false,
                    null);
            if (!"2".equals(answer)) {
                return;
            }

            // After sending, the table is reloaded with the current combo values so it reflects
            // the new state.
            new CancerRegistryExport(evaClient).send(entries, true);
            loadDataSent(cbQuarter.getSelectedItem().toString(), cbRecordSignGroup.getSelectedItem().toString());
        });

        buttonPanel.add(resendButton);
        buttonPanel.add(updateToSendButton);
        buttonPanel.add(goToPatientSendButton);

        // Column widths come from sample strings measured in the panel font, so they scale with
        // the font: a short ID width, a medium text width, a date-shaped width and a long text
        // width.
        int column1Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxx ");
        int column2Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxx ");
        int column3Width = getFontMetrics(getFont()).stringWidth(" @@.@@.@@@@ ");
        int column4Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");
        // The scroll pane's preferred width is derived from the same measurements: one short, one
        // medium, three date and three long widths.
        int width = column1Width + column2Width + 3 * column3Width + 3 * column4Width;

        dataSentTable = new JTable();
        dataSentTable.getTableHeader().setReorderingAllowed(false);
        JScrollPane tableSentScrollPane = new JScrollPane(dataSentTable);
        dataSentTable.setModel(sentDataTableModel);
        dataSentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Registered for Object.class so it renders every column, since each cell holds a
        // SentDataSelectionModel.
        dataSentTable.setDefaultRenderer(Object.class, new CancerRegistrySentDataSelectionPanel.SentDataSelectionTableCellRenderer());
        // Column order matches the model headers: patient number, name, birth date, diagnosis,
        // report type, creation date, doctor and sent date.
        dataSentTable.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        dataSentTable.getColumnModel().getColumn(1).setPreferredWidth(column4Width);
        dataSentTable.getColumnModel().getColumn(2).setPreferredWidth(column3Width);
        dataSentTable.getColumnModel().getColumn(3).setPreferredWidth(column2Width);
        dataSentTable.getColumnModel().getColumn(4).setPreferredWidth(column2Width);
        dataSentTable.getColumnModel().getColumn(5).setPreferredWidth(column3Width);
        dataSentTable.getColumnModel().getColumn(6).setPreferredWidth(column4Width);
        dataSentTable.getColumnModel().getColumn(7).setPreferredWidth(column3Width);
        // Rows are doubled in height compared with the default.
        dataSentTable.setRowHeight(dataSentTable.getRowHeight() * 2);
        dataSentTable.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        dataSentTable.setSelectionForeground(Color.WHITE);

        dataSentTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            // Waits until the selection stops adjusting, so dragging across rows updates the
            // button only once.
            if (!e.getValueIsAdjusting()) {
                resendButton.setEnabled(dataSentTable.getSelectedRowCount() > 0);
            }
        });

        // Height is 1.5 times the scroll pane's preferred height; for example, a preferred height
        // of 400 pixels becomes 600.
        int height = (int) (tableSentScrollPane.getPreferredSize().height * 1.5);
        tableSentScrollPane.setPreferredSize(new Dimension(width, height));

        cbQuarter.addActionListener((ActionEvent e) -> {
            String tmp = cbQuarter.getSelectedItem().toString();
            // Items containing "..." do not start a load.
            if (tmp.contains("...")) {
                return;
            }
            loadDataSent(tmp, cbRecordSignGroup.getSelectedItem().toString());
        });

        // The quarter listener is already registered while the group listener is not, so this
        // selection can trigger the first load without the group box firing too.
        cbQuarter.setSelectedIndex(1);
        cbRecordSignGroup.addActionListener((ActionEvent e) -> {
            String tmp = cbQuarter.getSelectedItem().toString();
            if (tmp.contains("...")) {
                return;
            }
            loadDataSent(tmp, cbRecordSignGroup.getSelectedItem().toString());
        });

        // Selects the first row only if the first load has already put rows in the table.
        if (dataSentTable.getRowCount() > 0) {
            dataSentTable.setRowSelectionInterval(0, 0);
        }

        // Combo boxes span both columns; below them, the buttons sit in column 0 next to the table
        // in column 1, and the row count label goes under the table.
        mainGridBagConstraints.gridwidth = 2;
        add(plCombobox, mainGridBagConstraints);
        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;
        add(buttonPanel, mainGridBagConstraints);
        mainGridBagConstraints.gridx++;
        add(tableSentScrollPane, mainGridBagConstraints);
        mainGridBagConstraints.gridy++;
        mainGridBagConstraints.gridx = 1;
        add(lbCountTable, mainGridBagConstraints);
        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy++;

    }

    /**
     * Walks all table rows in order and builds an export Entry from the sender ID, patient ID and
     * report ID of each selected row; it returns an empty list when nothing is selected.
     */
    private List<CancerRegistryExport.Entry> getSelectedEntries() {
        List<CancerRegistryExport.Entry> entries = new ArrayList<>();
        for (int i = 0; i < dataSentTable.getRowCount(); i++) {
            if (!dataSentTable.isRowSelected(i)) {
                continue;
            }
            CancerRegistrySentDataSelectionPanel.SentDataSelectionModel model = (CancerRegistrySentDataSelectionPanel.SentDataSelectionModel) dataSentTable.getModel().getValueAt(i, 0);
            entries.add(new CancerRegistryExport.Entry(model.getAbsenderID(), model.getPatientenID(), model.getMeldungID()));
        }
        return entries;
    }

    /**
     * Loads the overview for one quarter and group and replaces the table contents with it; the
     * server call runs off the event thread and a modal progress dialog is shown while it runs.
     */
    private void loadDataSent(String quarter, String recordSignGroup) {

        SwingWorker swingWorker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {

                // If the group item contains "...", an empty group is sent to the repository
                // instead of the item text.
                String tmpRecordSignGroup = "";

                // A quarter item containing "..." skips the fetch entirely and leaves the table as
                // it is.
                if (quarter.contains("...")) {
                    return null;
                }
                if (!recordSignGroup.contains("...")) {
                    tmpRecordSignGroup = recordSignGroup;
                }

                String sentDataOverviewTokens[] = repository.getSentDataOverviewTokens(quarter, tmpRecordSignGroup);
                // The model is cleared and refilled inside invokeAndWait, so Swing components are
                // touched only on the event thread and the worker finishes only after the table is
                // updated.
                SwingUtilities.invokeAndWait(() -> {
                {
                    int anzRow = sentDataTableModel.getRowCount();
                    if (anzRow > 0) {
                        // Removes rows from last to first so earlier indices stay valid while
                        // deleting.
                        for (int i = anzRow - 1; i >= 0; i--) {
                            sentDataTableModel.removeRow(i);
                        }
                    }
                }

                for (String token : sentDataOverviewTokens) {

                    // Fields are split on the literal separator "$&", so "1$&2" yields two fields;
                    // only tokens with exactly 13 fields become rows and all others are silently
                    // skipped.
                    String entry[] = token.split("\\$\\&");
                    if (entry.length == 13) {

                        CancerRegistrySentDataSelectionPanel.SentDataSelectionModel model = new CancerRegistrySentDataSelectionPanel.SentDataSelectionModel(entry);

                        // The same model object fills each cell, so the renderer can read any
                        // field for any column.
                        sentDataTableModel.addRow(new Object[]{model, model, model, model, model, model, model, model, model, model, model});
                    }
                }

                lbCountTable.setText("Anzahl Datensätze: " + sentDataTableModel.getRowCount());
                });

                return null;
            }

            @Override
            protected void done() {
                // Reports completion to listeners as a "RESULT" property change on the worker.
                firePropertyChange("RESULT", null, null);
            }
        };

        NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient, swingWorker, null, null, false, null, true, "Krebsregister", "", "Bitte warten ...");
        progressDialog.setModal(true);
        progressDialog.showDialog();

    }

    /**
     * Asks the server for record signs with a fixed command under the client's UCI and collects
     * group names. Entries are split on "##" and fields on ";"; only entries with exactly two
     * fields add their second field, and empty or repeated names are dropped. For example,
     * "a;G1##b;G2##c;G1##d" yields [G1, G2].
     */
    private void fillRecordSignGroup() {

        String cmd = "W $$getRecordSigns^KRMDATA()";
        String tmpList = "";

        try {
            tmpList = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
            // An empty or null reply leaves recordSignGroupList empty.
            if (tmpList == null || tmpList.isEmpty()) {
                return;
            }
            String arrayRecordSign[] = tmpList.split("##");
            for (String entry : arrayRecordSign) {
                String tmpArray[] = entry.split(";");
                String tmp = tmpArray.length == 2 ? tmpArray[1] : "";
                if (tmp.isEmpty() || recordSignGroupList.contains(tmp)) {
                    continue;
                }
                recordSignGroupList.add(tmp);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // Remote or command failures are logged and the list keeps whatever it held before the
            // failure.
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private class SentDataSelectionTableModel extends DefaultTableModel {

        public SentDataSelectionTableModel() {
            // Defines eight columns with no initial rows.
            super(new Object[][]{}, new String[]{
                "Patientennr.",
                "Patient",
                "Geburtsdatum",
                "Diagnose",
                "Meldungstyp",
                "erstellt am",
                "Arzt",
                "versendet am",});
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Cells are read-only, so double-clicks never open an editor.
            return false;
        }

    }

    private class SentDataSelectionTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * Light gray background used for odd rows to stripe the table.
         */
        private final Color stripedColor = new Color(242, 242, 242);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String tmp = "";
            // A new JLabel is built for each cell; a value that is not a SentDataSelectionModel
            // gives an empty label.
            if (value != null && value instanceof CancerRegistrySentDataSelectionPanel.SentDataSelectionModel) {
                CancerRegistrySentDataSelectionPanel.SentDataSelectionModel sentDataSelectionModel = (CancerRegistrySentDataSelectionPanel.SentDataSelectionModel) value;
                JLabel label = new JLabel();

                switch (column) {
                    case 0:
                        // Every text gets two leading spaces as a left padding.
                        label.setText("  " + sentDataSelectionModel.getPatientenID());
                        break;
                    case 1:
                        label.setText("  " + sentDataSelectionModel.getVorname() + " " + sentDataSelectionModel.getName());
                        break;
                    case 2:
                        label.setText("  " + sentDataSelectionModel.getGeburtsdatum());
                        break;
                    case 3:
                        label.setText("  " + sentDataSelectionModel.getDiagnose());
                        break;
                    case 4:
                        tmp = sentDataSelectionModel.getMeldung();
                        // Report type is the text before "vom", minus the one character just
                        // before it. For example, "Verlauf vom D" has "vom" at index 8, so
                        // substring(0, 7) gives "Verlauf"; the report text must therefore contain
                        // "vom" after at least one character.
                        tmp = tmp.substring(0, tmp.indexOf("vom") - 1);
                        label.setText("  " + tmp.trim());
                        break;
                    case 5:
                        tmp = sentDataSelectionModel.getMeldung();
                        // Creation date is everything after "vom", trimmed: in "Verlauf vom D" it
                        // starts at index 11, giving " D" and then "D".
                        tmp = tmp.substring(tmp.indexOf("vom") + 3);
                        label.setText("  " + tmp.trim());
                        break;
                    case 6:
                        label.setText("  " + sentDataSelectionModel.getArzt());
                        break;
                    case 7:
                        label.setText("  " + sentDataSelectionModel.getDatumVersendet());
                        break;
                }

                label.setOpaque(true);
                // Even rows are white and odd rows striped gray; selection below overrides both
                // with the green title color and white text.
                label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);

                if (isSelected) {
                    label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                    label.setForeground(Color.WHITE);
                }

                return label;
            } else {
                return new JLabel();
            }
        }

    }

    /**
     * Read-only view over one 13-field overview token, giving fields by fixed position.
     */
    private class SentDataSelectionModel {

        private final String[] token;

        public SentDataSelectionModel(String[] token) {
            this.token = token;
        }

        public Long getPatientenID() {
            // Field 0 must hold a decimal number, because Long.valueOf throws
            // NumberFormatException otherwise.
            return Long.valueOf(token[0]);
        }

        public String getDiagnose() {
            return token[2];
        }

        public String getName() {
            return token[7];
        }

        public String getVorname() {
            return token[8];
        }

        public String getGeburtsdatum() {
            return token[9];
        }

        public String getDiagnosedatum() {
            return token[3];
        }

        public String getMeldungID() {
            return token[4];
        }

        public String getAbsenderID() {
            return token[6];
        }

        public String getDatumVersendet() {
            // Only the sent date is trimmed; the other getters return the field unchanged.
            return token[10].trim();
        }

        public String getMeldung() {
            // The report text holds both the type and the creation date joined by "vom", which the
            // renderer splits into columns 4 and 5.
            return token[11];
        }

        public String getArzt() {
            return token[12];
        }

    }

}
