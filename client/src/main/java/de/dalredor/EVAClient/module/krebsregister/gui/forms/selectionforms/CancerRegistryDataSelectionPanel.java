/*
 * Shows the cancer registry reports that were created and lets the user send, validate or open
 * them, filtered by a user group read from the backend. The constructor sets up shared GridBag
 * constraints and then calls init, which builds the group combo box, five action buttons and an
 * eleven-column table, and triggers the first loadData. loadData fetches report tokens for the
 * selected group in a SwingWorker and rebuilds the table model on the event thread. Each row holds
 * one SentDataSelectionModel in every column, and the custom renderer picks the field that matches
 * the column. Send and validate first refuse selections that contain a row with errors, and both
 * reload the table afterwards.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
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
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import util.Misc;

/**
 * Every action works on the selected table rows, and column 0 of each row is read back as a
 * SentDataSelectionModel. The combo box selection decides which group loadData asks the repository
 * for.
 */
public class CancerRegistryDataSelectionPanel extends JPanel{

    private final EVAClientInterface evaClient;
    private final PossibleDataRepository repository;
    private JTable tabCanceRegistryDataSelection;
    private final CancerRegistryDataSelectionTableModel cancerRegistryDataTableModel = new CancerRegistryDataSelectionTableModel();
    private final Sidebar sidebar;

    /**
     * Shared by the constructor and init: each add in init moves gridx and gridy along, so the
     * order of the add calls sets where each part ends up in the grid.
     */
    private final GridBagConstraints mainGridBagConstraints;
    private JButton sendButton;
    private JButton updateToSendButton;
    private JButton goToPatientButton;
    private JButton goToRegistryDataButton;
    private JButton validateButton;
    private final Icon importantIcon = Icons.getSmallImageIcon("emblems", "emblem-important");
    private final JComboBox cbRecordSignGroup = new JComboBox();
    /**
     * Distinct group names parsed from the backend; filled once by fillRecordSignGroup during init
     * and then passed to the combo box.
     */
    private List<String> recordSignGroupList = new ArrayList<>();
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    /**
     * Shows the row count, rewritten at the end of each table rebuild in loadData.
     */
    private JLabel lbCountTable = new JLabel("");

    public CancerRegistryDataSelectionPanel(EVAClientInterface evaClient, Sidebar sidebar, JideButton sidebarButton) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.repository = PossibleDataRepository.getInstance();

        // Starts at cell (0,0) spanning two columns so the heading added first in init sits above
        // both the button column and the table column.
        setLayout(new GridBagLayout());
        mainGridBagConstraints = new GridBagConstraints();
        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy = 0;
        mainGridBagConstraints.gridwidth = 2;
        mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        init();
    }

    /**
     * Runs a backend command and turns its reply into distinct group names. Entries are split on
     * "##" and each entry on ";"; only entries with exactly two parts add their second part, and
     * only if it is non-empty and not already listed. For example "a;X##b;Y##c;X##d" yields [X,
     * Y]. On a remote or execution error the exception is logged and the list keeps whatever it
     * held before.
     */
    private void fillRecordSignGroup()
    {
        String cmd = "W $$getRecordSigns^KRMDATA()";
        String  tmpList = "";
        try
        {
            tmpList = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
            if (tmpList != null && !tmpList.isEmpty())
            {
                // An empty or null reply skips parsing, so the list stays empty.
                String[] arrayRecordSign = tmpList.split("##");

                for (String entry: arrayRecordSign)
                {
                    String[] tmpArray = entry.split(";");

                    String tmp = tmpArray.length == 2 ? tmpArray[1] : "";

                    if (!tmp.isEmpty() && !recordSignGroupList.contains(tmp))
                            recordSignGroupList.add(tmp);
                }
            }
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void init(){
        // Calls the sidebar's switchCancelButtonAction with mode 0 before anything is built.
        sidebar.switchCancelButtonAction(0);

        JPanel plCombobox = new JPanel(new GridLayout(1, 2));
        JPanel buttonPanel = new JPanel(new GridLayout(7, 1));

        JLabel heading = new JLabel("Übersicht erstellte Krebsregistermeldungen");
        JLabel lbRecordSignGroup = new JLabel("Auswahl Benutzergruppe: ");
        heading.setFont(FontProvider.getInstance().getFont20());
        add(heading, mainGridBagConstraints);
        // After the heading, later rows use single cells, starting one row lower.
        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;

        // The list must be filled before the combo box is built from it. Because the combo box's
        // action listener is attached further down, filling it here does not trigger loadData.
        fillRecordSignGroup();
        ComboBoxUtility.getInstance().fillComboBox(cbRecordSignGroup, ComboBoxUtility.getInstance().getRecordSignGroup(recordSignGroupList));
        int row = 0;
        plCombobox.add(lbRecordSignGroup, Misc.createGBC(0, row, 1,new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbRecordSignGroup, Misc.createGBC(1, row, -1, new Insets(largeGap, 0, zeroGap, mediumGap))); 

        goToPatientButton = new JButton("zum Patient", Icons.getSmallImageIcon("actions", "list-add"));
        goToPatientButton.setHorizontalAlignment(SwingConstants.LEFT);
        goToPatientButton.setToolTipText("Aufruf Fallakte für Patient");
        goToRegistryDataButton = new JButton("zur Meldung", Icons.getSmallImageIcon("actions", "list-add"));
        goToRegistryDataButton.setHorizontalAlignment(SwingConstants.LEFT);
        goToRegistryDataButton.setToolTipText("Aufruf der Meldung für Patient");
        sendButton = new JButton("Versenden", Icons.getSmallImageIcon("actions", "mail-send"));
        sendButton.setHorizontalAlignment(SwingConstants.LEFT);
        validateButton = new JButton("Validieren", Icons.getSmallImageIcon("actions", "view-task"));
        validateButton.setHorizontalAlignment(SwingConstants.LEFT);
        updateToSendButton = new JButton("Aktualisieren", Icons.getSmallImageIcon("status", "task-recurring"));
        updateToSendButton.setHorizontalAlignment(SwingConstants.LEFT);

        // Both refreshing and picking another group reload the table for the group selected at
        // that point.
        updateToSendButton.addActionListener(e -> loadData());
        cbRecordSignGroup.addActionListener(e -> loadData());
        
        // Opens the patient for the single selected row. The view index is converted to a model
        // index because the model stores the row object; with no selection nothing happens.
        goToPatientButton.addActionListener(e -> {
            int selectedRow = tabCanceRegistryDataSelection.getSelectedRow();

            if (selectedRow < 0) return;

            int selectedRowModel = tabCanceRegistryDataSelection.convertRowIndexToModel(selectedRow);

            SentDataSelectionModel model = (SentDataSelectionModel) tabCanceRegistryDataSelection.getModel().getValueAt(selectedRowModel, 0); 
            
            // The sidebar gets the trimmed report id and the current group before goToPatient is
            // called, so both are set when navigation starts.
            sidebar.setMeldungID(model.getMeldungID().trim());
            sidebar.setRecordSign(cbRecordSignGroup.getSelectedItem().toString());
            sidebar.goToPatient(model.getPatientenID(), 0, 21, false);
        });

        // Same as the patient handler except for the last goToPatient argument, which is true here
        // and false there.
        goToRegistryDataButton.addActionListener(e -> {
            int selectedRow = tabCanceRegistryDataSelection.getSelectedRow();

            if (selectedRow < 0) return;

            int selectedRowModel = tabCanceRegistryDataSelection.convertRowIndexToModel(selectedRow);
            
            SentDataSelectionModel model = (SentDataSelectionModel) tabCanceRegistryDataSelection.getModel().getValueAt(selectedRowModel, 0); 

            sidebar.setMeldungID(model.getMeldungID().trim());
            sidebar.setRecordSign(cbRecordSignGroup.getSelectedItem().toString());
            sidebar.goToPatient(model.getPatientenID(), 0, 21, true);
        });

        // Sending is blocked as a whole if any selected row carries errors; then a notice is shown
        // and nothing is exported.
        sendButton.addActionListener(e -> {
            if (!checkErrorsSelectedRows())
            {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "", "Hinweis", "Meldungen mit Fehler dürfen nicht versendet werden!");
                return;
            }

            sendData();
        });

        // Validation uses the same error check and the same notice before checkData runs.
        validateButton.addActionListener(e -> {
            if (!checkErrorsSelectedRows())
            {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "", "Hinweis", "Meldungen mit Fehler dürfen nicht versendet werden!");
                return;
            }

            checkData();
        });

        buttonPanel.add(sendButton);
        buttonPanel.add(updateToSendButton);
        buttonPanel.add(goToPatientButton);
        buttonPanel.add(goToRegistryDataButton);
        buttonPanel.add(validateButton);

        // Column widths come from sample strings measured in the panel's current font, so they
        // grow and shrink with the font size; the date-shaped sample is used for the two date
        // columns.
        int column1Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxx ");
        int column2Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxx ");
        int column3Width = getFontMetrics(getFont()).stringWidth(" @@.@@.@@@@ ");
        int column4Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");
        int columnWidthIcon = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxx ");

        // Preferred scroll pane width from the sample string widths. With 80, 150, 90, 220 and an
        // icon width of 80, this gives 80 + 600 + 180 + 660 + 80 = 1600 pixels.
        int width = column1Width + 4 * column2Width + 2 * column3Width + 3 * column4Width +  columnWidthIcon;

        tabCanceRegistryDataSelection = new JTable();
        // Column reordering is turned off so view column indexes stay equal to the model indexes
        // the renderer switches on.
        tabCanceRegistryDataSelection.getTableHeader().setReorderingAllowed(false);
        JScrollPane tableScrollPane = new JScrollPane(tabCanceRegistryDataSelection);
        tabCanceRegistryDataSelection.setModel(cancerRegistryDataTableModel);
        // Multiple selection is allowed because send and validate export every selected row, while
        // validateButtons limits navigation to one row.
        tabCanceRegistryDataSelection.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The renderer is registered for Object, which covers every cell since each cell holds the
        // row model object.
        tabCanceRegistryDataSelection.setDefaultRenderer(Object.class, new SentDataSelectionTableCellRenderer());
        tabCanceRegistryDataSelection.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(1).setPreferredWidth(column4Width);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(2).setPreferredWidth(column3Width);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(3).setPreferredWidth(column2Width);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(4).setPreferredWidth(column4Width);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(5).setPreferredWidth(column3Width);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(6).setPreferredWidth(column2Width);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(7).setPreferredWidth(column4Width);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(8).setPreferredWidth(columnWidthIcon);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(9).setPreferredWidth(column2Width);
        tabCanceRegistryDataSelection.getColumnModel().getColumn(10).setPreferredWidth(column2Width);
        tabCanceRegistryDataSelection.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Double row height gives each cell room for the error icon and the padded text.
        tabCanceRegistryDataSelection.setRowHeight(tabCanceRegistryDataSelection.getRowHeight() * 2);
        tabCanceRegistryDataSelection.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabCanceRegistryDataSelection.setSelectionForeground(Color.WHITE);
        tabCanceRegistryDataSelection.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Buttons are re-evaluated only for events not flagged as adjusting, so only the
                // final event of a selection change calls validateButtons.
                if (!e.getValueIsAdjusting()) {
                    validateButtons();
                }
            }
        });

        // The preferred height is the scroll pane's default preferred height scaled by 1.5 and
        // cast down, paired with the width computed above.
        int height = (int)(tableScrollPane.getPreferredSize().height * 1.5);
        tableScrollPane.setPreferredSize(new Dimension(width, height));
        
        // The first load runs before the table is added to the panel, while the modal progress
        // dialog is shown.
        loadData();

        // If the table has rows at this point, the first row is selected, which also fires the
        // selection listener and updates the buttons.
        if (tabCanceRegistryDataSelection.getRowCount() > 0)
        {
            tabCanceRegistryDataSelection.setRowSelectionInterval(0, 0);
        }
        
        // The combo box row spans both columns. Below it the buttons go into column 0 and the
        // table into column 1 of the same row, and the count label goes under the table in column
        // 1.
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
    }

    /**
     * With more than one selected row the two navigation buttons are disabled; with zero or one
     * row they are enabled, and their handlers return early when nothing is selected.
     */
    private void validateButtons()
    {
        if (tabCanceRegistryDataSelection.getSelectedRowCount() > 1)
        {
            goToPatientButton.setEnabled(false);
            goToRegistryDataButton.setEnabled(false);
        }
        else
        {
            goToPatientButton.setEnabled(true);
            goToRegistryDataButton.setEnabled(true);
        } 
    }
    
    /**
     * Rebuilds the table for the selected group. The repository call runs in the worker's
     * background method, and all Swing changes are done through invokeAndWait on the event thread.
     * The worker is passed to a modal NonClosableProgressDialog that shows a wait message.
     */
    private void loadData()
    {
        SwingWorker swingWorker = new SwingWorker<Void, Void>()
        {     
            @Override
            protected Void doInBackground() throws Exception 
            {
                String tmpRecordSignGroup = "";
                String recordSignGroup = cbRecordSignGroup.getSelectedItem().toString();
                
                // Any selected item containing "..." is sent to the repository as the empty string
                // instead of its own text.
                if (!recordSignGroup.contains("..."))
                    tmpRecordSignGroup = recordSignGroup;
                
                String[] sentDataOverviewTokens = repository.getDataToSentOverviewTokens(tmpRecordSignGroup);

                // invokeAndWait blocks the worker until the table is rebuilt, so done and its
                // RESULT event come only after the model and count label are updated.
                SwingUtilities.invokeAndWait(() -> {

                // The send button is re-enabled on every load and disabled only when the
                // repository returned no tokens.
                sendButton.setEnabled(true);
                if (sentDataOverviewTokens.length == 0)
                {
                    sendButton.setEnabled(false);
                }

                int anzRow = cancerRegistryDataTableModel.getRowCount();

                if (anzRow > 0)
                {
                    // Rows are removed from the last index down to 0, so every index stays valid
                    // while the model shrinks.
                    for (int i = anzRow - 1; i >= 0; i--)
                    {
                        cancerRegistryDataTableModel.removeRow(i);
                    }
                }  

                for (String token: sentDataOverviewTokens)
                {
                    // Fields are separated by the two-character sequence "$&", escaped because
                    // both are regex metacharacters. Only tokens with exactly 14 fields become
                    // rows; all others are dropped without notice.
                    String[] entry = token.split("\\$\\&");

                    if (entry.length == 14)
                    {
                        SentDataSelectionModel model = new SentDataSelectionModel(entry);

                        // The same model object fills all eleven columns, so any cell leads back
                        // to the full record and the renderer chooses the field by column.
                        cancerRegistryDataTableModel.addRow(new Object[]{model, model, model, model, model, model, model, model, model, model, model});
                    }
                }  
                
                lbCountTable.setText("Anzahl Datensätze: " + cancerRegistryDataTableModel.getRowCount());
                });
                
                return null;
            }

            @Override
            protected void done()
            {
                // Fires a property change named RESULT on the worker with null old and new values;
                // listeners registered on the worker receive it once the background work ends.
                firePropertyChange("RESULT", null, null);
            }
        };

        final NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient, swingWorker, null, null, false, null, true, "Krebsregister", "", "Bitte warten ...");
        progressDialog.setModal(true);
        progressDialog.showDialog();
    }

    /**
     * Returns false as soon as any selected row has a non-empty trimmed error field, and true
     * otherwise, including when nothing is selected.
     */
    private boolean checkErrorsSelectedRows()
    {
        boolean returnValue = true;

        for (int i = 0; i < tabCanceRegistryDataSelection.getRowCount(); i++)
        {
            if (tabCanceRegistryDataSelection.isRowSelected(i))
            {
                SentDataSelectionModel model = (SentDataSelectionModel) tabCanceRegistryDataSelection.getModel().getValueAt(i, 0);
                if (!model.getFehler().isEmpty())
                {
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }

    /**
     * Collects sender id, patient id and report id from each selected row in table order, passed
     * on to CancerRegistryExport.
     */
    private List<CancerRegistryExport.Entry> getSelectedEntries()
    {
        List<CancerRegistryExport.Entry> entries = new ArrayList<>();

        for (int i = 0; i < tabCanceRegistryDataSelection.getRowCount(); i++)
        {
            if (tabCanceRegistryDataSelection.isRowSelected(i))
            {
                SentDataSelectionModel model = (SentDataSelectionModel) tabCanceRegistryDataSelection.getModel().getValueAt(i, 0);
                entries.add(new CancerRegistryExport.Entry(model.getAbsenderID(), model.getPatientenID(), model.getMeldungID()));
            }
        }

        return entries;
    }

    /**
     * Exports the selected rows with the flag false and then reloads so the table shows the new
     * state.
     */
    private void sendData()
    {
        new CancerRegistryExport(evaClient).send(getSelectedEntries(), false);

        loadData();
    }

    /**
     * Runs the export's check on the selected rows, then reloads the table like sendData.
     */
    private void checkData()
    {
        new CancerRegistryExport(evaClient).check(getSelectedEntries());

        loadData();
    }
   
    /**
     * Column names match the renderer's switch cases 0 to 10. Cells are never editable, so a
     * double click cannot open an editor over the model objects.
     */
    private class CancerRegistryDataSelectionTableModel extends DefaultTableModel
    {
        public CancerRegistryDataSelectionTableModel() {
            super(new Object[][]{},
                    new String[]{"Patientennr.", "Patient", "Geburtsdatum", "Diagnose", "Meldungstyp", "erstellt am",
                        "Meldefrist", "Arzt", "Fehler", "Meldung-ID", "Absender-ID"});
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    };

    /**
     * Builds a new JLabel per cell with the text for its column, padded with two leading spaces.
     * Rows are striped white and light grey by row index, and selected cells use the green
     * selection color with white text.
     */
    private class SentDataSelectionTableCellRenderer extends DefaultTableCellRenderer {

        private final Color stripedColor = new Color(242, 242, 242);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String tmp = "";

            // Values that are not row models are drawn as an empty label.
            if (value != null && value instanceof CancerRegistryDataSelectionPanel.SentDataSelectionModel) {
                SentDataSelectionModel possibleDataSelectionModel = (SentDataSelectionModel) value;

                JLabel label = new JLabel();
                switch (column) {
                    case 0:
                        label.setText("  " + possibleDataSelectionModel.getPatientenID());
                        break;
                    case 1:
                        label.setText("  " + possibleDataSelectionModel.getVorname() + " " + possibleDataSelectionModel.getName());
                        break;
                    case 2:
                        label.setText("  " + possibleDataSelectionModel.getGeburtsdatum());
                        break;
                    case 3:
                        label.setText("  " + possibleDataSelectionModel.getDiagnose());
                        break;
                    case 4:
                        // The report text is expected to contain "vom". The part before it, minus
                        // the preceding character, is the type; for "X vom Y" this is "X", and two
                        // known values are replaced by their combo box labels.
                        tmp = possibleDataSelectionModel.getMeldung();
                        tmp = tmp.substring(0, tmp.indexOf("vom") - 1);
                        if (ComboBoxUtility.getInstance().getSt().equals(tmp))
                            tmp = ComboBoxUtility.getInstance().getStCombobox();
                        else if (ComboBoxUtility.getInstance().getSyst().equals(tmp))
                                tmp = ComboBoxUtility.getInstance().getSystCombobox();
                        label.setText("  " + tmp.trim());
                        break;
                    case 5:
                        tmp = possibleDataSelectionModel.getMeldung();
                        // The part after "vom" is the creation date; for "X vom Y" the remainder "
                        // Y" is trimmed to "Y".
                        tmp = tmp.substring(tmp.indexOf("vom") + 3);
                        label.setText("  " + tmp.trim());
                        break;
                    case 6:
                        label.setText("  " + possibleDataSelectionModel.getMeldefrist());
                        break;
                    case 7:
                        label.setText("  " + possibleDataSelectionModel.getArzt());
                        break;
                    case 8:
                        // Rows with errors show only a centered warning icon, whose tooltip lists
                        // the errors; rows without errors show a blank cell and an empty tooltip.
                        if (!possibleDataSelectionModel.getFehler().isEmpty())
                        {
                            label.setIcon(importantIcon);
                            label.setHorizontalAlignment(SwingConstants.CENTER);
                            label.setToolTipText(possibleDataSelectionModel.getFehlerList());
                        } else {
                            label.setText(" ");
                            label.setToolTipText("");
                        }
                        break;
                    case 9:
                        label.setText("  " + possibleDataSelectionModel.getMeldungID());
                        break;
                    case 10:
                        label.setText("  " + possibleDataSelectionModel.getAbsenderID());
                        break;
                }

                label.setOpaque(true);
                // Even rows are white and odd rows grey; selection overrides both colors below.
                label.setBackground((row % 2 == 0 ? Color.WHITE : stripedColor));

                if (isSelected) {
                    label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                    label.setForeground(Color.WHITE);
                }
                return label;
            }

            return new JLabel();
        }
    }

    /**
     * Wraps the 14 fields of one token; each getter reads a fixed position, so loadData's length
     * check keeps every index in range.
     */
    private class SentDataSelectionModel {

        private final String[] token;

        public SentDataSelectionModel(String[] token) {
            this.token = token;
        }

        /**
         * Parses field 0 with Long.valueOf, which throws NumberFormatException if the field is not
         * a whole number.
         */
        public Long getPatientenID() {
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

        public String getMeldefrist() {
            return token[5];
        }

        public String getAbsenderID() {
            return token[6];
        }

        /**
         * Trimmed so that a field of only spaces counts as no error in both the send check and the
         * renderer.
         */
        public String getFehler() {
            return token[10].trim();
        }
        
        public String getMeldung() {
            return token[11];
        }

        public String getArzt() {
            return token[12];
        }

        /**
         * The full error text shown as the tooltip of the error icon; getFehler only decides
         * whether any errors exist.
         */
        public String getFehlerList() {
            return token[13];
        }
    }
}
