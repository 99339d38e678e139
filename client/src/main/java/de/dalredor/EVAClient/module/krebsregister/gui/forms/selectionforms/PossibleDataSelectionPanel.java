/*
 * Shows a read-only table of possible register entries for a chosen quarter and record-sign group,
 * read from the server's TMPKRM global. The user can hide the selected diagnosis or open the
 * selected patient. Changing either combo box or pressing the refresh button calls
 * loadPossibleData. That method reads the matching subtree on the calling thread, rebuilds the
 * table and count label, and then starts writePossibleData. writePossibleData runs
 * writeAllPossibleData^KRMDATA on a SwingWorker and does not wait for the reload, so its results
 * appear only on a later load. Combo entries containing "..." are treated as placeholders
 * everywhere.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.persistence.PossibleDataRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import util.Misc;

public class PossibleDataSelectionPanel extends JPanel {

    /**
     * Used for every executeCommand and setGlobals call, always through
     * evaClient.getEVAConnector() together with its UCI.
     */
    private final EVAClientInterface evaClient;
    /**
     * Used only for the getGlobals read in loadPossibleData.
     */
    private final EVAConnector connector;
    private final PossibleDataRepository repository;
    private final JTable tabPossibleDataSelection = new JTable();
    /**
     * Each row stores the same PossibleDataSelectionModel in all seven cells, and the renderer
     * picks the field to show from the column index.
     */
    private final PossibleDataSelectionTableModel possibleDataTableModel = new PossibleDataSelectionTableModel();
    private final Sidebar sidebar;
    private final GridBagConstraints mainGridBagConstraints;
    /**
     * The selected item's toString() is passed to the server as the quarter, unless it contains
     * "...".
     */
    private final JComboBox cbQuarter = new JComboBox();
    private final JComboBox cbRecordSignGroup = new JComboBox();
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    private JButton goToPatientCreateButton;
    private JButton updateToCreateButton;
    private JButton doNotCreateButton;
    /**
     * Holds distinct group names in the order they first appear in the server reply, and is filled
     * once during init.
     */
    private final List<String> recordSignGroupList = new ArrayList<>();
    /**
     * Rewritten with the row count after every load, including loads that returned no subscripts
     * or failed.
     */
    private final JLabel lbCountTable = new JLabel("");

    /**
     * A non-empty recordSign preselects that group; init then builds the whole panel and, through
     * cbQuarter.setSelectedIndex(1), runs the first load before the constructor returns.
     */
    public PossibleDataSelectionPanel(EVAClientInterface evaClient, EVAConnector connector, Sidebar sidebar, JideButton jb, String recordSign) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.connector = connector;
        repository = PossibleDataRepository.getInstance();
        this.setLayout(new GridBagLayout());
        // Serves as a moving cursor for the whole of init; gridx, gridy and gridwidth are changed
        // between add calls, so the order of the adds decides the layout.
        mainGridBagConstraints = new GridBagConstraints();
        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy = 0;
        mainGridBagConstraints.gridwidth = 2;
        mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        init(recordSign);
    }

    /**
     * Splits the reply on "##", then splits each entry on ";" and keeps the second field only when
     * there are exactly two fields. For example, "a;X##b;Y##c;X##d" yields [X, Y]: the duplicate X
     * is skipped and "d" has a single field.
     */
    private void fillRecordSignGroup() {
        String cmd = "W $$getRecordSigns^KRMDATA()";
        String tmpList = "";
        try {
            tmpList = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
            if (tmpList != null && !tmpList.isEmpty()) {
                String[] arrayRecordSign = tmpList.split("##");
                for (String entry : arrayRecordSign) {
                    String[] tmpArray = entry.split(";");
                    String tmp = (tmpArray.length == 2) ? tmpArray[1] : "";
                    if (!tmp.isEmpty() && !recordSignGroupList.contains(tmp)) {
                        recordSignGroupList.add(tmp);
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // On failure the list keeps whatever it already held, possibly nothing, and the combo
            // box is filled from that.
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The order of steps matters. Both combo boxes are filled and preselected before any listener
     * exists, so filling them does not load. The quarter listener is attached before
     * setSelectedIndex(1), so that call triggers the first load. Row 0 is then selected if that
     * synchronous load produced rows.
     */
    private void init(String recordSign) {
        sidebar.switchCancelButtonAction(0);
        JPanel plCombobox = new JPanel(new GridLayout(2, 2));
        JPanel buttonPanel = new JPanel(new GridLayout(7, 1));
        JLabel heading = new JLabel("Übersicht mögliche Krebsregistermeldungen");
        JLabel lbQuarter = new JLabel("Auswahl Quartal: ");
        JLabel lbRecordSignGroup = new JLabel("Auswahl Benutzergruppe: ");
        heading.setFont(FontProvider.getInstance().getFont20());
        add(heading, mainGridBagConstraints);
        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;
        // Must run before getRecordSignGroup below, which builds the combo entries from the list
        // this fills.
        fillRecordSignGroup();
        String[] recordSignArray = ComboBoxUtility.getInstance().getRecordSignGroup(recordSignGroupList);
        ComboBoxUtility.getInstance().fillComboBox(cbQuarter, ComboBoxUtility.getInstance().getQuarter());
        ComboBoxUtility.getInstance().fillComboBox(cbRecordSignGroup, recordSignArray);
        if (recordSign != null && !recordSign.isEmpty()) {
            // Runs while no listener is attached yet, so it changes only the selection and starts
            // no load.
            cbRecordSignGroup.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(recordSignArray, recordSign));
        }
        int row = 0;
        row = 0;
        plCombobox.add(lbQuarter, Misc.createGBC(0, 0, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbQuarter, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(largeGap, 0, zeroGap, mediumGap)));
        row++;
        plCombobox.add(lbRecordSignGroup, Misc.createGBC(0, row, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbRecordSignGroup, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(largeGap, 0, zeroGap, mediumGap)));
        goToPatientCreateButton = new JButton("zum Patient", Icons.getSmallImageIcon("actions", "list-add"));
        goToPatientCreateButton.setHorizontalAlignment(SwingConstants.LEFT);
        goToPatientCreateButton.setToolTipText("Aufruf KRM für Patient");

        updateToCreateButton = new JButton("Aktualisieren", Icons.getSmallImageIcon("status", "task-recurring"));
        updateToCreateButton.setHorizontalAlignment(SwingConstants.LEFT);

        // Reloads with both current selections; a placeholder quarter makes loadPossibleData
        // return at once.
        updateToCreateButton.addActionListener((ae) -> {
            loadPossibleData(cbQuarter.getSelectedItem().toString(), cbRecordSignGroup.getSelectedItem().toString());
        });
        doNotCreateButton = new JButton("Diagnose ausblenden", Icons.getSmallImageIcon("actions", "edit-delete-shred"));
        doNotCreateButton.setHorizontalAlignment(SwingConstants.LEFT);

        // After the hide commands the table is reloaded so it reflects the server state.
        doNotCreateButton.addActionListener((ae) -> {
            hideDiagnoses();
            evaClient.getLogger().log(Level.FINE, "Diagnose ausgeblendet");
            loadPossibleData(cbQuarter.getSelectedItem().toString(), cbRecordSignGroup.getSelectedItem().toString());
            evaClient.getLogger().log(Level.FINE, "Liste aktualisiert");
        });
        // The view row is converted to a model row before reading column 0, which holds the row's
        // model object. The group is stored on the sidebar before navigating. With no selection
        // the click does nothing.
        goToPatientCreateButton.addActionListener((ae) -> {
            int selectedRow = tabPossibleDataSelection.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }
            int selectedRowModel = tabPossibleDataSelection.convertRowIndexToModel(selectedRow);
            PossibleDataSelectionModel model = (PossibleDataSelectionModel) tabPossibleDataSelection.getModel().getValueAt(selectedRowModel, 0);
            sidebar.setRecordSign(cbRecordSignGroup.getSelectedItem().toString());
            sidebar.goToPatient(model.getPatientenID(), 0, 21, true);
        });
        buttonPanel.add(doNotCreateButton);
        buttonPanel.add(updateToCreateButton);
        buttonPanel.add(goToPatientCreateButton);
        // Column widths come from sample strings measured in this panel's font. The first column
        // gets the narrow width, columns 1–3 and 6 the wide one, and columns 4–5 the third. The
        // sum width = column1 + 4·column2 + 2·column3 therefore covers all seven columns.
        int column1Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxx ");
        int column2Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxx ");
        int column3Width = this.getFontMetrics(this.getFont()).stringWidth(" @@.@@.@@@@ ");
        int width = column1Width + (4 * column2Width) + (2 * column3Width);
        // Fixing the column order keeps view column indices equal to model indices, which the
        // renderer's switch on column relies on.
        tabPossibleDataSelection.getTableHeader().setReorderingAllowed(false);
        JScrollPane tableScrollPane = new JScrollPane(tabPossibleDataSelection);
        // Must precede the getColumn calls, because the column model is built from this model's
        // seven headers; before this, getColumn(6) would fail.
        tabPossibleDataSelection.setModel(possibleDataTableModel);
        tabPossibleDataSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // DefaultTableModel reports Object as every column's class, so this renderer draws every
        // cell.
        tabPossibleDataSelection.setDefaultRenderer(Object.class, new PossibleDataSelectionTableCellRenderer());
        tabPossibleDataSelection.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabPossibleDataSelection.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabPossibleDataSelection.getColumnModel().getColumn(2).setPreferredWidth(column2Width);
        tabPossibleDataSelection.getColumnModel().getColumn(3).setPreferredWidth(column2Width);
        tabPossibleDataSelection.getColumnModel().getColumn(4).setPreferredWidth(column3Width);
        tabPossibleDataSelection.getColumnModel().getColumn(5).setPreferredWidth(column3Width);
        tabPossibleDataSelection.getColumnModel().getColumn(6).setPreferredWidth(column2Width);
        tabPossibleDataSelection.setRowHeight(tabPossibleDataSelection.getRowHeight() * 2);
        tabPossibleDataSelection.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabPossibleDataSelection.setSelectionForeground(Color.WHITE);
        // Makes the table area one and a half times the scroll pane's default preferred height.
        int height = (int) (tableScrollPane.getPreferredSize().height * 1.5);
        tableScrollPane.setPreferredSize(new Dimension(width, height));

        // Skips placeholder quarters and otherwise loads with whatever group is currently
        // selected.
        cbQuarter.addActionListener((ae) -> {
            String tmp = cbQuarter.getSelectedItem().toString();
            if (!tmp.contains("...")) {
                loadPossibleData(tmp, cbRecordSignGroup.getSelectedItem().toString());
            }
        });
        // Fires the quarter listener above and so performs the initial load; the quarter list must
        // contain at least two entries.
        cbQuarter.setSelectedIndex(1);

        // A group change reloads with the current quarter, but only when that quarter is not a
        // placeholder.
        cbRecordSignGroup.addActionListener((ae) -> {
            String tmp = cbQuarter.getSelectedItem().toString();
            if (!tmp.contains("...")) {
                loadPossibleData(tmp, cbRecordSignGroup.getSelectedItem().toString());
            }
        });
        if (tabPossibleDataSelection.getRowCount() > 0) {
            tabPossibleDataSelection.setRowSelectionInterval(0, 0);
        }

        // Places the combo panel across both columns, then the buttons in column 0 and the table
        // in column 1 one row lower, and finally the count label under the table.
        mainGridBagConstraints.gridwidth = 2;
        add(plCombobox, mainGridBagConstraints);
        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;
        add(buttonPanel, mainGridBagConstraints);
        mainGridBagConstraints.gridx++;
        add(tableScrollPane, mainGridBagConstraints);
        mainGridBagConstraints.gridy++;
        mainGridBagConstraints.gridx = 1;
        add(lbCountTable, mainGridBagConstraints);
        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy++;
        // requestFocusInWindow only succeeds once the table is showing, so the request is queued
        // behind the current event processing.
        SwingUtilities.invokeLater(() -> {
            tabPossibleDataSelection.requestFocusInWindow();
        });
    }

    /**
     * Handles each selected row; single selection means at most one. It first writes the current
     * time as a horolog value under KRMDATA("HIDE", patientID, date, diagnosis), then runs
     * deletePatientHideDiagnoses and savePatientHideDiagnoses in that order. Any exception ends
     * the loop and is logged; nodes already written stay set.
     */
    private void hideDiagnoses() {
        try {
            for (int i = 0; i < tabPossibleDataSelection.getRowCount(); i++) {
                if (tabPossibleDataSelection.isRowSelected(i)) {
                    PossibleDataSelectionModel model = (PossibleDataSelectionModel) tabPossibleDataSelection.getModel().getValueAt(i, 0);
                    // Reformats the displayed diagnosis date into the compact pattern used as a
                    // subscript; a string the first pattern cannot parse throws ParseException and
                    // ends the loop.
                    SimpleDateFormat dt1 = new SimpleDateFormat("dd.mm.yyyy");
                    SimpleDateFormat dt2 = new SimpleDateFormat("yyyymmdd");
                    String datum = dt2.format(dt1.parse(model.getDiagnosedatum()));
                    String patientID = String.valueOf(model.getPatientenID());
                    Globals hideGlobal = new Globals("KRMDATA", new String[]{"HIDE", patientID, datum});
                    Global diganoseCreate = new Global(new String[]{model.getDiagnose()});
                    diganoseCreate.setValue(MumpsHelper.getHorolog(new Date()));
                    hideGlobal.addGlobal(diganoseCreate);
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), hideGlobal);
                    // A placeholder group is sent as "all", as loadPossibleData does.
                    String recordSign = cbRecordSignGroup.getSelectedItem().toString();
                    if (recordSign.contains("...")) {
                        recordSign = "all";
                    }
                    String cmd = MumpsHelper.buildMumpsCall("D deletePatientHideDiagnoses^KRMDATA", new Object[]{patientID, "possible", cbQuarter.getSelectedItem().toString(), recordSign});
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
                    // Unlike the HIDE subscript, this call receives the diagnosis date in its
                    // original displayed form.
                    cmd = MumpsHelper.buildMumpsCall("D savePatientHideDiagnoses^KRMDATA", new Object[]{evaClient.getEIO(), evaClient.getDokumentationsKuerzel(), patientID, model.getDiagnose(), model.getDiagnosedatum()});
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
                }
            }
        } catch (RemoteException | MumpsExecuteException | ParseException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the TMPKRM subtree under ("possible", group, quarter). A placeholder quarter returns
     * before anything changes and starts no write. A placeholder group is read as "all".
     */
    private void loadPossibleData(String quarter, String recordSignGroup) {
        String tmpRecordSignGroup = "all";
        // combo box entries containing "..." are placeholders, not real selections
        if (quarter.contains("...")) {
            return;
        }
        if (!recordSignGroup.contains("...")) {
            tmpRecordSignGroup = recordSignGroup;
        }
        try {
            String uci = evaClient.getUCI();
            Globals globals = connector.getGlobals(uci, "TMPKRM", 4, new String[]{"possible", tmpRecordSignGroup, quarter});

            // With no subscripts the table is emptied, the count label shows zero and
            // writePossibleData is not called.
            if (globals.getIndizes().length < 1) {
                // The patient button is disabled while the table is empty and re-enabled by the
                // next load that finds subscripts.
                goToPatientCreateButton.setEnabled(false);
                possibleDataTableModel.setRowCount(0);
                lbCountTable.setText("Anzahl Datensätze: " + possibleDataTableModel.getRowCount());
                return;
            }
            goToPatientCreateButton.setEnabled(true);
            int anzRow = possibleDataTableModel.getRowCount();
            if (anzRow > 0) {
                // Removes rows from the last index down, so the indices still to be removed stay
                // valid.
                for (int i = anzRow -1; i >= 0; i--) {
                    possibleDataTableModel.removeRow(i);
                }
            }
            // Keys are parsed as Long so the TreeMap orders them numerically; "10" then follows
            // "9", which string order would reverse.
            SortedMap<Long, String> mapData = new TreeMap<>();
            for (Map.Entry<String, GlobalMap> entry : globals.getGlobalMap().getGlobalMap().entrySet()) {
                mapData.put(Long.valueOf(entry.getKey()), entry.getValue().getValue().getValue());
            }
            for (Long key : mapData.keySet()) {
                String token = mapData.get(key);
                // A value may hold several diagnoses separated by "^", each with fields separated
                // by "$&". Only entries with exactly nine fields become rows. For a value "A^B"
                // where A has nine fields and B three, one row is added.
                String[] entryArray = token.split("\\^");
                for (String diagnose : entryArray) {
                    String[] diagnoseEntryArray = diagnose.split("\\$\\&");
                    if (diagnoseEntryArray.length == 9) {
                        PossibleDataSelectionModel model = new PossibleDataSelectionModel(diagnoseEntryArray);
                        possibleDataTableModel.addRow(new Object[]{model, model, model, model, model, model, model});
                    }
                }
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        // Runs even after a caught exception, so the label and table always reflect what was
        // loaded so far.
        lbCountTable.setText("Anzahl Datensätze: " + possibleDataTableModel.getRowCount());
        possibleDataTableModel.fireTableDataChanged();
        SwingUtilities.invokeLater(() -> {
            PossibleDataSelectionPanel.this.revalidate();
            PossibleDataSelectionPanel.this.repaint();
        });
        // Starts after the table was filled, so this load shows the subtree as it was before the
        // refresh.
        writePossibleData(quarter, recordSignGroup);
    }

    /**
     * Unlike loadPossibleData, a placeholder group becomes an empty string here, not "all". The
     * quarter is inserted unquoted and the group quoted: quarter Q with group G gives D
     * writeAllPossibleData^KRMDATA(Q,"G"), and with a placeholder group it gives (Q,"").
     */
    private void writePossibleData(String quarter, String recordSignGroup) {
        SwingWorker swingWorker = new SwingWorker<Void, Void>() {
            // Set on the worker thread when the command fails and read in done(), which runs after
            // doInBackground has returned.
            private String errorMessage;

            @Override
            protected Void doInBackground() throws Exception {
                String tmpRecordSignGroup = "";
                if (quarter.contains("...")) {
                    return null;
                }
                if (!recordSignGroup.contains("...")) {
                    tmpRecordSignGroup = recordSignGroup;
                }
                try {
                    String cmd = "D writeAllPossibleData^KRMDATA(" + quarter + (tmpRecordSignGroup.isEmpty() ? ",\"\"" : ",\"" + tmpRecordSignGroup + "\"") + ")";
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
                } catch (MumpsExecuteException | RemoteException e) {
                    String message = "Fehler beim Aktualisieren der Daten für die KRM-Übersicht in der Datenbank: " + e.getMessage();
                    evaClient.getLogger().log(Level.SEVERE, message, e);
                    errorMessage = message;
                }
                return null;
            }

            @Override
            protected void done() {
                // done() runs on the EDT even when the command failed; the INFO line below is only
                // written on success, otherwise the error is shown. A property change with null
                // old and new values is still delivered to listeners.
                firePropertyChange("RESULT", null, null);
                if (errorMessage != null) {
                    JOptionPane.showMessageDialog(PossibleDataSelectionPanel.this, errorMessage, "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                evaClient.getLogger().log(Level.INFO, "Daten für die KRM-Übersicht in der Datenbank aktualisiert");
            }
        };
        // Returns immediately; the command runs on a worker thread, and any error appears later as
        // a dialog.
        swingWorker.execute();
    }

    /**
     * Fixes the seven column headers and rejects editing of every cell; rows are added and removed
     * only by loadPossibleData.
     */
    private class PossibleDataSelectionTableModel extends DefaultTableModel implements TableModel {

        private final LinkedList<TableModelListener> listeners = new LinkedList<>();

        public PossibleDataSelectionTableModel() {
            super(new Object[][]{}, new String[]{"Patientennr.", "Name", "Vorname", "Geburtsdatum", "Diagnose", "Leistungsdatum", "Meldefrist"});
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * Builds a new opaque label for each cell. Rows are striped by view row number: even rows
     * white, odd rows light grey. Selected rows use the green selection colours instead.
     */
    private class PossibleDataSelectionTableCellRenderer extends DefaultTableCellRenderer {

        private final Color stripedColor = new Color(242, 242, 242);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value != null) {
                if (value instanceof PossibleDataSelectionModel) {
                    PossibleDataSelectionModel possibleDataSelectionModel = (PossibleDataSelectionModel)value;
                    JLabel label = new JLabel();

                    // Column indices match the header order of the table model; each case prefixes
                    // two spaces as left padding.
                    switch (column) {
                        case 0:
                            label.setText("  " + possibleDataSelectionModel.getPatientenID());
                            break;
                        case 1:
                            label.setText("  " + possibleDataSelectionModel.getName());
                            break;
                        case 2:
                            label.setText("  " + possibleDataSelectionModel.getVorname());
                            break;
                        case 3:
                            label.setText("  " + possibleDataSelectionModel.getGeburtsdatum());
                            break;
                        case 4:
                            label.setText("  " + possibleDataSelectionModel.getDiagnose());
                            break;
                        case 5:
                            label.setText("  " + possibleDataSelectionModel.getDiagnosedatum());
                            break;
                        case 6:
                            label.setText("  " + possibleDataSelectionModel.getMeldefrist());
                            break;
                    }
                    label.setOpaque(true);

                    label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);

                    if (isSelected) {
                        label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                        label.setForeground(Color.WHITE);
                    }

                    return label;
                }
            }
            // Values that are not row models, including null, render as an empty label.
            return new JLabel();
        }
    }

    /**
     * Wraps the nine "$&"-separated fields of one entry, which must all exist. Fields 0 and 2–8
     * are read; field 4 is not shown in the table.
     */
    private class PossibleDataSelectionModel {

        private final String[] token;

        public PossibleDataSelectionModel(String[] token) {
            this.token = token;
        }

        /**
         * Parses field 0 as a number and throws NumberFormatException if it is not one;
         * hideDiagnoses and the patient button both rely on it.
         */
        public Long getPatientenID() {
            return Long.valueOf(token[0]);
        }

        public String getDiagnose() {
            return token[2];
        }

        public String getDiagnosedatum() {
            return token[3];
        }

        public String getMeldungID() {
            return token[4];
        }

        public String getMeldefrist() {
            return token[5];
        }

        public String getName() {
            return token[6];
        }

        public String getVorname() {
            return token[7];
        }

        public String getGeburtsdatum() {
            return token[8];
        }
    }
}
