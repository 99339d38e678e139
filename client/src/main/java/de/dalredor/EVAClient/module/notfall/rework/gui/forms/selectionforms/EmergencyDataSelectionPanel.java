/*
 * Builds the panel that lists the patient's stored emergency data records in a three-column table
 * beside a column of seven action buttons. Rows come from the repository's overview tokens, each
 * split on "$&" into six fields and wrapped in one EmergencyDataSelectionModel that backs all
 * three cells, while the cell renderer picks the text by column. A selection listener reads the
 * selected record's history and validity to decide whether signing, writing and exporting are
 * enabled. Each action finds the selected row and passes its last-action date and time to the
 * shared repository or a communicator. It then shows a dialog or another panel, rebuilds this
 * panel, removes the row or starts a plugin.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms;

import com.jidesoft.swing.ButtonStyle;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.epa2.EPA;
import de.dalredor.EVAClient.module.notfall.rework.communication.CardCommunicator;
import de.dalredor.EVAClient.module.notfall.rework.communication.SignNFDCommunicator;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy.EmergenciesHistoryViewer;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.CenterPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.notfall.rework.persistence.EmergencyDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.notfall.rework.utility.HTMLService;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAClient.module.notfall.tools.Database;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Holds no record data besides the table rows; every read, delete or history lookup goes through
 * the repository, keyed by a record's last-action date and time.
 */
public class EmergencyDataSelectionPanel extends JPanel {

    /**
     * Supplies the patient ID used in file names and the sign request, getUCI() for the sign
     * communicator, dialog context and the plugin start used by the export.
     */
    private final EVAClientInterface evaClient;
    /**
     * Shared singleton whose read() uses the old date and time set just before it, so each action
     * sets both and then reads, in that order.
     */
    private final EmergencyDataRepository repository;
    /**
     * Created in init(); every action reads its current selection and converts it to a model index
     * before fetching the row's model from column 0.
     */
    private JTable emergencyDataSelectionTable;
    /**
     * Used to switch the cancel button, reach the main panel for dialogs and re-rendering, and
     * show the profile panel or a fresh copy of this list.
     */
    private final Sidebar sidebar;
    /**
     * Mutated while components are added: gridwidth and gridy after the heading, gridx before the
     * table, so the add order in init() matters.
     */
    private final GridBagConstraints mainGridBagConstraints;
    /**
     * Kept only so the write action can hand it on to the replacement panel it renders.
     */
    private final JideButton sidebarButton;

    /**
     * Kept as fields so toggleButtons() and the selection listener can change their enabled state
     * after construction.
     */
    private JideButton showButton;
    private JideButton signButton;
    private JideButton writeButton;
    private JideButton updateButton;
    private JideButton deleteButton;
    private JideButton exportButton;
    private JideButton showHistoryButton;

    /**
     * Constructs a EmergencyDataSelectionPanel.
     *
     * @param evaClient     the EVA client base interface
     * @param sidebar       the sidebar, where panel should be fired at
     * @param sidebarButton the button of the sidebar that fired the panel
     */
    public EmergencyDataSelectionPanel(EVAClientInterface evaClient, Sidebar sidebar, JideButton sidebarButton) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.sidebarButton = sidebarButton;
        // Taken before init(), because init() loads the overview tokens from it.
        this.repository = EmergencyDataRepository.getInstance();

        this.setLayout(new GridBagLayout());
        this.mainGridBagConstraints = new GridBagConstraints();
        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy = 0;
        // A gridwidth of 2 lets the heading span both the button column and the table column;
        // init() narrows it to 1 right after adding the heading.
        mainGridBagConstraints.gridwidth = 2;
        mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Runs last, since it adds components using the constraints prepared above.
        init();
    }

    /**
     * Initialize elements and add these to the panel.
     */
    private void init() {
        // Switches the sidebar's cancel button to CenterPanel.CLOSE_ACTION while this list is
        // shown.
        sidebar.switchCancelButtonAction(CenterPanel.CLOSE_ACTION);

        // Seven rows and one column, one equal-height cell for each button added below.
        final JPanel buttonPanel = new JPanel(new GridLayout(7, 1));

        //Label
        JLabel heading = new JLabel("Notfalldaten");
        heading.setFont(FontProvider.getInstance().getFont20());

        this.add(heading, mainGridBagConstraints);
        // Next components go one row below the heading and take a single column each.
        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;
        //Buttons
        showButton = createButton(new ShowEmergencyDataDocumentAction());
        showButton.setHorizontalAlignment(SwingConstants.LEFT);

        showHistoryButton = createButton(new ShowHistoryAction());
        showHistoryButton.setHorizontalAlignment(SwingConstants.LEFT);

        signButton = createButton(new SignAction());
        signButton.setHorizontalAlignment(SwingConstants.LEFT);

        writeButton = createButton(new WriteAction());
        writeButton.setHorizontalAlignment(SwingConstants.LEFT);

        updateButton = createButton(new UpdateAction());
        updateButton.setHorizontalAlignment(SwingConstants.LEFT);

        deleteButton = createButton(new DeleteAction());
        deleteButton.setHorizontalAlignment(SwingConstants.LEFT);

        exportButton = createButton(new ExportAction());
        exportButton.setHorizontalAlignment(SwingConstants.LEFT);

        // The order of these adds, not the order the buttons were created in, is what the user
        // sees from top to bottom.
        buttonPanel.add(showButton);
        buttonPanel.add(updateButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(signButton);
        buttonPanel.add(writeButton);
        buttonPanel.add(showHistoryButton);
        buttonPanel.add(exportButton);

        //Table
        emergencyDataSelectionTable = new JTable();
        JScrollPane tableScrollPane = new JScrollPane(emergencyDataSelectionTable);

        EmergencyDataSelectionTableModel tableModel = new EmergencyDataSelectionTableModel();
        // Widths are measured from sample labels in the panel's current font, so the columns fit
        // text of that length whatever font is in use.
        int columnFirstWidth = getFontMetrics(getFont()).stringWidth(" bearbeitet am @@.@@.@@@@ um @@:@@:@@ ");
        int columnSecondWidth = getFontMetrics(getFont()).stringWidth(" bearbeitet am @@.@@.@@@@ um @@:@@:@@ ");
        int columnThirdWidth = getFontMetrics(getFont()).stringWidth(" Ist Valide ");

        emergencyDataSelectionTable.setModel(tableModel);
        emergencyDataSelectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        emergencyDataSelectionTable.setDefaultRenderer(Object.class, new EmergencyDataSelectionTableCellRenderer());
        emergencyDataSelectionTable.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        emergencyDataSelectionTable.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        emergencyDataSelectionTable.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
        // Doubles the default row height for more spacing between records.
        emergencyDataSelectionTable.setRowHeight(emergencyDataSelectionTable.getRowHeight() * 2);
        emergencyDataSelectionTable.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        emergencyDataSelectionTable.setSelectionForeground(Color.WHITE);

        // The preferred width is the sum of the first two columns' widths; the height keeps the
        // scroll pane's own preferred height.
        tableScrollPane.setPreferredSize(new Dimension(
                (columnFirstWidth + columnSecondWidth),
                tableScrollPane.getPreferredSize().height));

        // Load tokens
        String[] emergencyDataOverviewTokens = repository.getEmergencyDataOverviewTokens();
        // All seven buttons start enabled and are disabled together when there are no tokens, so
        // an empty list leaves no button that would act on a missing selection.
        toggleButtons(true);
        if (emergencyDataOverviewTokens.length == 0) {
            toggleButtons(false);
        }
        for (String token : emergencyDataOverviewTokens) {
            // Splits on the literal "$&"; only tokens with exactly six fields become rows, so a
            // line like "a$&b$&c" with three fields is silently skipped.
            String[] tokens = token.split("\\$\\&");
            if (tokens.length == 6) {
                // Add to table
                EmergencyDataSelectionModel model = new EmergencyDataSelectionModel(tokens);
                // The same model object goes into all three cells, so the renderer chooses the
                // text per column and actions can read any column, here always column 0.
                tableModel.addRow(new Object[]{model, model, model});
            }
        }

        //Selection Listener for interactive buttons
        emergencyDataSelectionTable.getSelectionModel().addListSelectionListener(e -> {
            int selectedRow = emergencyDataSelectionTable.getSelectedRow();
            // Skips intermediate events while the selection is still changing, and a cleared
            // selection, which happens for example after the selected row is deleted.
            if (e.getValueIsAdjusting() || selectedRow < 0) {
                return;
            }

            // Converts the view index to a model index so lookups stay correct if the rows are
            // ever sorted or filtered.
            int selectedRowModel = emergencyDataSelectionTable.convertRowIndexToModel(selectedRow);
            EmergencyDataSelectionModel model = (EmergencyDataSelectionModel) emergencyDataSelectionTable.getModel().getValueAt(selectedRowModel, 0);
            // The state comes from the last history entry's first "^"-separated field; for example
            // an entry "signiert^..." yields "signiert".
            ArrayList<String> history = repository.getHistory(model.getLastActionDate(), model.getLastActionTime());
            String historyEntry = history.get(history.size() - 1);
            String entry = historyEntry.split("\\^")[0];

            // Set the button enabled (if this entry is valid)
            boolean isValid = model.getValidity().equals("ja");
            signButton.setEnabled(isValid);
            // A valid record gets the action's own short description as tooltip, an invalid one a
            // note that the record is not valid.
            signButton.setToolTipText(isValid ? signButton.getAction().getValue(Action.SHORT_DESCRIPTION).toString() : "Datensatz ist nicht valide");

            // Signed or written records can be written and exported
            if (entry.equals("signiert") || entry.equals("geschrieben")) {
                writeButton.setEnabled(true);
                exportButton.setEnabled(true);
            } else {
                writeButton.setEnabled(false);
                exportButton.setEnabled(false);
            }
        });

        // Select the first row in the list if there are rows which can be selected.
        if (emergencyDataSelectionTable.getRowCount() > 0)
            emergencyDataSelectionTable.setRowSelectionInterval(0, 0);

        // Button panel sits at gridx 0 and the table at gridx 1, on the same row below the
        // heading.
        this.add(buttonPanel, mainGridBagConstraints);
        mainGridBagConstraints.gridx++;
        this.add(tableScrollPane, mainGridBagConstraints);

        // After build the interface, request the focus of the 'EmergencyDataSelectionTable'.
        SwingUtilities.invokeLater(() -> emergencyDataSelectionTable.requestFocusInWindow());
    }

    /**
     * Creates an opaque button for the given action.
     *
     * @param action the action to set
     * @return the created button
     */
    private JideButton createButton(AbstractAction action) {
        // The button takes its text, icon, mnemonic, tooltip and enabled state from the action;
        // opaque so its background is painted.
        final JideButton button = new JideButton(action);
        button.setButtonStyle(ButtonStyle.TOOLBOX_STYLE);
        button.setOpaque(true);
        return button;
    }

    /**
     * Private method to disable or enable buttons of this panel
     *
     * @param enable boolean
     */
    private void toggleButtons(boolean enable) {
        // Switches all seven buttons together; after this the selection listener may still narrow
        // sign, write and export per record.
        showButton.setEnabled(enable);
        signButton.setEnabled(enable);
        writeButton.setEnabled(enable);
        updateButton.setEnabled(enable);
        deleteButton.setEnabled(enable);
        exportButton.setEnabled(enable);
        showHistoryButton.setEnabled(enable);
    }

    /**
     * The TableModel of the EmergencyDataSelectionTable.
     */
    private class EmergencyDataSelectionTableModel extends DefaultTableModel {

        public EmergencyDataSelectionTableModel() {
            // Starts empty with three column headers; rows are added only by init() and removed
            // only by the delete action.
            super(new Object[][]{}, new String[]{"Erstellt / Eingelesen", "Letzte Aktion", "Ist valide"});
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // No cell is editable, so an edit cannot replace a row's model object with a plain
            // string, which the casts in the actions rely on.
            return false;
        }
    }

    /**
     * The CellRenderer for the EmergencyDataSelectionTable.
     */
    private class EmergencyDataSelectionTableCellRenderer extends DefaultTableCellRenderer {
        /**
         * Light grey used for every other row.
         */
        private final Color stripedColor = new Color(242, 242, 242);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Only model values get text; anything else falls through to an empty label below.
            if (value != null && value instanceof EmergencyDataSelectionModel emergencyDataSelectionModel) {
                JLabel label = new JLabel();

                // Switches on the model column, so each text stays with its column even if the
                // user drags columns into another order.
                switch (table.convertColumnIndexToModel(column)) {
                    case 0 -> label.setText("  " + emergencyDataSelectionModel.getCreatedAtString());
                    case 1 -> label.setText("  " + emergencyDataSelectionModel.getLastActionString());
                    case 2 -> label.setText("  " + emergencyDataSelectionModel.getValidity());
                    default -> { /* The table has only three columns. */ }
                }
                label.setOpaque(true);
                // Even view rows are white and odd rows grey; row 3, for example, gets the grey
                // stripe.
                label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);

                // Selection overrides the stripe with the same colours the table uses for selected
                // rows.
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
     * Action for showing a Emergency Data Document.
     */
    private class ShowEmergencyDataDocumentAction extends AbstractAction {
        /**
         * One icon instance serves as both small and large icon of the action.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-preview");

        public ShowEmergencyDataDocumentAction() {
            putValue(Action.NAME, "Anzeigen (M)");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
            putValue(Action.SHORT_DESCRIPTION, "Notfalldaten anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedRow = emergencyDataSelectionTable.getSelectedRow();
            // Does nothing when no row is selected.
            if (selectedRow < 0) return;
            int selectedRowModel = emergencyDataSelectionTable.convertRowIndexToModel(selectedRow);
            EmergencyDataSelectionModel model = (EmergencyDataSelectionModel) emergencyDataSelectionTable.getModel().getValueAt(selectedRowModel, 0);

            // Both setters must run before read(), which reads the record identified by this date
            // and time.
            repository.setOldDate(model.getLastActionDate());
            repository.setOldTime(model.getLastActionTime());
            String base64xmlFromDatabase = repository.read();

            // Colons are replaced so the time fits in a file name, for example "12:30:45" becomes
            // "12-30-45", giving "<patientID>_<date>_12-30-45".
            final String timeDash = model.getLastActionTime().replaceAll(":", "-");
            final String htmlFileName = evaClient.getPatientID() + "_" + model.getLastActionDate() + "_" + timeDash;

            String errorMessage = HTMLService.openHtmlFile(evaClient, base64xmlFromDatabase, htmlFileName, "stylesheet_nfdm_nfd");
            // A null result is treated as success; any other string is shown as the error text.
            if (errorMessage == null) return;

            EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "Notfalldatenmanagement", "Fehler", errorMessage);
        }
    }

    /**
     * Action for showing the history of an EmergencyData record.
     */
    private class ShowHistoryAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("medical", "Case history");

        public ShowHistoryAction() {
            putValue(Action.NAME, "Historie");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
            putValue(Action.SHORT_DESCRIPTION, "Historie der Notfalldaten anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedRow = emergencyDataSelectionTable.getSelectedRow();
            if (selectedRow < 0) return;
            int selectedRowModel = emergencyDataSelectionTable.convertRowIndexToModel(selectedRow);
            EmergencyDataSelectionModel model = (EmergencyDataSelectionModel) emergencyDataSelectionTable.getModel().getValueAt(selectedRowModel, 0);
            // History is looked up by the record's last-action date and time and passed whole to
            // the viewer dialog.
            ArrayList<String> history = repository.getHistory(model.getLastActionDate(), model.getLastActionTime());

            EmergenciesHistoryViewer historyDialog = new EmergenciesHistoryViewer(evaClient);
            historyDialog.setTextToContent(history);
            historyDialog.setVisible(true);
        }
    }

    /**
     * Action for signing an emergency data record.
     */
    private class SignAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit-verify");

        public SignAction() {
            putValue(Action.NAME, "Signieren");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.SHORT_DESCRIPTION, "Notfalldaten signieren");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedRow = emergencyDataSelectionTable.getSelectedRow();
            if (selectedRow < 0) return;
            int selectedRowModel = emergencyDataSelectionTable.convertRowIndexToModel(selectedRow);
            final EmergencyDataSelectionModel model = (EmergencyDataSelectionModel) emergencyDataSelectionTable.getModel().getValueAt(selectedRowModel, 0);

            // Builds the sign request "<patientID>^<date>^<time>", for example
            // "<patientID>^<date>^12:30:45".
            final StringBuilder rowContent = new StringBuilder();
            rowContent.append(evaClient.getPatientID()).append("^");
            rowContent.append(model.getLastActionDate()).append("^");
            rowContent.append(model.getLastActionTime());

            // Setup SignNFDCommunicator
            final SignNFDCommunicator signNFDRecord = new SignNFDCommunicator(evaClient, evaClient.getUCI(), rowContent.toString());
            // The main panel is registered as UI context before the sign dialog is shown.
            signNFDRecord.registerUiContext(sidebar.getMainPanel());

            // Only a true result from the sign dialog starts the background signing.
            final boolean success = signNFDRecord.showSignRecordDialog();
            if (success) {
                final SwingWorker<String, String> signWorker = new SwingWorker<>() {

                    @Override
                    protected String doInBackground() {
                        // Fired from the worker thread at the start, with 1 as the new value of
                        // the "PROGRESS" property.
                        firePropertyChange("PROGRESS", null, 1);

                        // The signing call runs on the worker thread so the UI stays responsive;
                        // its result is then returned as the worker's value.
                        signNFDRecord.runInBackgroundCurl();
                        return signNFDRecord.getResult();
                    }

                    @Override
                    protected void done() {
                        try {
                            // done() runs on the event dispatch thread; "RESULT" is fired before
                            // the result is fetched and displayed.
                            firePropertyChange("RESULT", null, null);
                            // Any exception thrown in doInBackground() arrives here wrapped in an
                            // ExecutionException and is logged instead of displayed.
                            String signingResult = get();
                            signNFDRecord.displaySigningResultCurl(signingResult);
                        } catch (InterruptedException | ExecutionException ex) {
                            TILog.getInstance().writeToLog(
                                    "SEVERE",
                                    "Beim Signieren ist ein unerwarteter Fehler aufgetreten",
                                    ex.getMessage(),
                                    true
                            );
                        }
                    }
                };

                // The progress dialog is handed the worker together with its title and message
                // texts.
                final ProgressDialog progressDialog = new ProgressDialog(evaClient, signWorker, sidebar.getMainPanel(), null, false, null,
                        true, "QE-Signatur", "Notfalldatensatz wird momentan signiert", "Bitte warten ...");
                progressDialog.showDialog();
            }

            // Runs whether or not signing took place, rebuilding the list so the row reflects the
            // record's current state.
            sidebar.showEmergencyDataSelection();
        }
    }

    /**
     * Action for writing an emergency data record to an eGK card.
     */
    private class WriteAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-export");

        public WriteAction() {
            putValue(Action.NAME, "Auf eGK schreiben (W)");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
            putValue(Action.SHORT_DESCRIPTION, "Notfalldaten auf eGK schreiben");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final int selectedRow = emergencyDataSelectionTable.getSelectedRow();
            if (selectedRow < 0) return;

            // Ask with EvaJnaDialog for writing emergency data
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    "Notfalldatenmanagement",
                    "Notfalldatensatz auf die eGK schreiben",
                    "Möchten Sie den Notfalldatensatz wirklich auf die eGK schreiben?",
                    "1",
                    false,
                    null
            );
            // Only the answer "2" continues; any other answer returns before the card is touched.
            if (!answer.equals("2")) return;

            // Go on and write the emergency data record to the card
            final int selectedRowModel = emergencyDataSelectionTable.convertRowIndexToModel(selectedRow);
            final EmergencyDataSelectionTableModel tableModel = (EmergencyDataSelectionTableModel) emergencyDataSelectionTable.getModel();
            final EmergencyDataSelectionModel model = (EmergencyDataSelectionModel) tableModel.getValueAt(selectedRowModel, 0);

            final CardCommunicator cardCommunicator = CardCommunicator.getInstance();
            // The sidebar is registered on the shared communicator before the write is started.
            cardCommunicator.registerSidebar(sidebar);
            cardCommunicator.writeEmergencyData(model.getLastActionDate(), model.getLastActionTime());

            // Recreate the view
            sidebar.getMainPanel().delegateRenderPanel(
                    new EmergencyDataSelectionPanel(evaClient, sidebar, sidebarButton),
                    sidebarButton
            );

        }
    }

    /**
     * Action for updating an exiting emergency data record.
     */
    private class UpdateAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

        public UpdateAction() {
            putValue(Action.NAME, "Editieren");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(Action.SHORT_DESCRIPTION, "Notfalldaten editieren");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // When an edit action was performed, the XML value is read and decoded at first.
            // After that, the ProfilePanel will be displayed.

            int selectedRow = emergencyDataSelectionTable.getSelectedRow();
            if (selectedRow < 0) return;
            int selectedRowModel = emergencyDataSelectionTable.convertRowIndexToModel(selectedRow);
            EmergencyDataSelectionTableModel tableModel = (EmergencyDataSelectionTableModel) emergencyDataSelectionTable.getModel();
            EmergencyDataSelectionModel model = (EmergencyDataSelectionModel) tableModel.getValueAt(selectedRowModel, 0);

            // Old date and time select the record, and setCreate(false) is set before read() so
            // the repository handles it as an existing record.
            repository.setOldDate(model.getLastActionDate());
            repository.setOldTime(model.getLastActionTime());
            repository.setCreate(false);
            final String encodedXmlString = repository.read();
            // A failed read shows a warning and rebuilds the list instead of opening an empty
            // form.
            if (encodedXmlString == null) {
                EvaOkDialog.getInstance(evaClient).showDialog(
                        null,
                        null,
                        JOptionPane.WARNING_MESSAGE,
                        "Notfalldatenmanagement",
                        "Fehler",
                        "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut oder " +
                        "starten Sie das Notfalldatenmanagement neu."
                );
                sidebar.showEmergencyDataSelection(); // Recreate the EmergencyDataSelectionPanel
                return;
            }

            // The stored value is encoded; the profile panel receives the decoded XML string.
            String decodedXmlString = XMLService.decodeXml(encodedXmlString);
            sidebar.setNewRecord(false);
            // The shared ErrorList is emptied so the profile panel starts without errors left over
            // from earlier forms.
            ErrorList.clear();

            final ProfilePanel profilePanel = new ProfilePanel(evaClient, sidebar, false);
            profilePanel.setXmlString(decodedXmlString);

            sidebar.showProfilePanel(profilePanel);
        }
    }

    /**
     * Action for deleting an existing emergency data record.
     */
    private class DeleteAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-delete");

        public DeleteAction() {
            putValue(Action.NAME, "Löschen");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
            putValue(Action.SHORT_DESCRIPTION, "Notfalldaten löschen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedRow = emergencyDataSelectionTable.getSelectedRow();
            if (selectedRow < 0) return;
            // The model index is taken before the confirmation dialog, while the selection is
            // still known.
            int selectedRowModel = emergencyDataSelectionTable.convertRowIndexToModel(selectedRow);

            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    "Notfalldatenmanagement",
                    "Notfalldatensatz löschen",
                    "Möchten Sie den Notfalldatensatz wirklich löschen?",
                    "1",
                    false,
                    null
            );

            // Only the answer "2" deletes; any other answer leaves repository and table unchanged.
            if (answer.equals("2")) {
                EmergencyDataSelectionModel model = (EmergencyDataSelectionModel) emergencyDataSelectionTable.getModel().getValueAt(selectedRowModel, 0);
                // The record is deleted from the repository first, then its row is removed;
                // removing the row clears the selection, which the listener ignores.
                repository.delete(model.getLastActionDate(), model.getLastActionTime());
                ((EmergencyDataSelectionTableModel) emergencyDataSelectionTable.getModel()).removeRow(selectedRowModel);
                // When the last row goes, all buttons are disabled, just as init() does for an
                // empty list.
                if (emergencyDataSelectionTable.getRowCount() == 0) toggleButtons(false);
            }
        }
    }

    /**
     * Action for exporting an exiting emergency data record to ePA.
     */
    private class ExportAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-open-remote");

        public ExportAction() {
            putValue(Action.NAME, "Zu ePA exportieren");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
            putValue(Action.SHORT_DESCRIPTION, "Zu ePA exportieren");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Without an active EPA license the action returns before any data is read.
            if (!Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EPA)) return;

            int selectedRow = emergencyDataSelectionTable.getSelectedRow();
            if (selectedRow < 0) return;
            int selectedRowModel = emergencyDataSelectionTable.convertRowIndexToModel(selectedRow);
            EmergencyDataSelectionModel model = (EmergencyDataSelectionModel) emergencyDataSelectionTable.getModel().getValueAt(selectedRowModel, 0);

            repository.setOldDate(model.getLastActionDate());
            repository.setOldTime(model.getLastActionTime());
            // Same set-then-read order as in the other actions, so the selected record is the one
            // read.
            final String encodedData = repository.read();
            if (encodedData == null) {
                EvaOkDialog.getInstance(evaClient).showDialog(
                        null,
                        null,
                        JOptionPane.WARNING_MESSAGE,
                        "Notfalldatenmanagement",
                        "Fehler",
                        "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut oder " +
                        "starten Sie das Notfalldatenmanagement neu."
                );
                return;
            }
            // The stored value is Base64; the decoded bytes are read as ISO-8859-15 text, the same
            // charset used when the file is written below.
            final String emergencyData = new String(
                    Base64.getDecoder().decode(encodedData.getBytes()),
                    Charset.forName("ISO-8859-15")
            );

            // Write the file to a temporary folder
            final Path path;
            try {
                // A new temporary directory with prefix "ePA_" holds a file named like
                // "Notfalldatensatz_<patientID>_<date>_12-30-45.xml".
                path = Files.createTempDirectory("ePA_")
                        .resolve("Notfalldatensatz_" +
                                evaClient.getPatientID() + "_" +
                                model.getLastActionDate() + "_" +
                                model.getLastActionTime().replace(":", "-") +
                                ".xml");

            } catch (IOException ex) {
                // A failure to create the directory is logged, then shown, and the export stops.
                TILog.getInstance().writeToLog("SEVERE", "Temporäres Verzeichnis konnte nicht angelegt werden", ex.getMessage(), false);
                EvaOkDialog.getInstance(evaClient).showDialog(
                        null,
                        null,
                        JOptionPane.WARNING_MESSAGE,
                        "Notfalldatenmanagement",
                        "Dateifehler: Temporäres Verzeichnis konnte nicht angelegt werden",
                        "<html>Aufgrund eines Fehlers des Dateisystems konnte kein temporäres Vezeichnis" +
                        "<br>für die XML-Datei des Notfalldatensatzes angelegt werden.<br><br>Bitte starten Sie EVA oder Ihren Computer neu.</html>"
                );

                return;
            }

            // try-with-resources closes the writer even when writing fails.
            try (BufferedWriter bw = Files.newBufferedWriter(path, Charset.forName("ISO-8859-15"))) {
                bw.write(emergencyData);
            } catch (IOException ex) {
                // The log message includes the absolute path of the file that could not be
                // written.
                TILog.getInstance().writeToLog(
                        "SEVERE",
                        "Notfalldatensatz konnte nicht in Datei geschrieben werden: " + path.toAbsolutePath(),
                        ex.getMessage(),
                        false
                );

                EvaOkDialog.getInstance(evaClient).showDialog(
                        null,
                        null,
                        JOptionPane.WARNING_MESSAGE,
                        "Notfalldatenmanagement",
                        "Dateifehler: Notfalldensatz-Datei konnte nicht erzeugt werden",
                        "<html>Aufgrund eines Fehlers des Dateisystems konnte der Notfalldatensatz" +
                        "<br>nicht in eine Datei geschrieben werden.<br><br>Bitte starten Sie EVA oder Ihren Computer neu.</html>"
                );

                return;
            }

            // The record's creation date is looked up from the database by its last-action date
            // and time.
            LocalDateTime creationDate = Database.getCreationDate(evaClient,
                    EmergencyConstants.NFD,
                    model.getLastActionDate(),
                    model.getLastActionTime());

            // The upload plugin is started with the file path, the NFD document title and the
            // creation date.
            evaClient.startPlugin(EPA.generateUploadDocumentPluginStartString(path, EmergencyConstants.NFD.getTitle(), creationDate), false);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Helper class">

    /**
     * Class which transforms a token of EmergencyData to better readable Strings
     */
    private class EmergencyDataSelectionModel {

        private final String[] token;

        /**
         * Constructs a EmergencyDataSelectionModel.
         *
         * @param token a array of strings with tokens from the result of the evaluation.
         */
        public EmergencyDataSelectionModel(String[] token) {
            this.token = token;
        }

        /**
         * @return a string with readable content, which represents the creating date and creating time
         */
        public String getCreatedAtString() {
            // The creation text is shown exactly as stored in field 4, with no conversion.
            return token[4];
        }

        /**
         * @return a string with the last action date
         */
        public String getLastActionDate() {
            // Field 0 is the last-action date in ISO 8601 form and, with field 1, keys every
            // repository lookup.
            return token[0];
        }

        /**
         * @return a string with the last action time
         */
        public String getLastActionTime() {
            return token[1];
        }

        /**
         * @return a string with readable content, which represents the last action info.
         */
        public String getLastActionString() {
            // Joins field 3, the converted date and the time, for example "bearbeitet am <date> um
            // 12:30:45".
            return token[3] + " am " + DateUtility.getInstance().convertISO8601FormatToDateChooserFormat(token[0]) + " um " + token[1];
        }

        /**
         * @return a string with readable content, which represents the validity info.
         */
        public String getValidity() {
            String validityString;
            // Maps "0" to "nein" and "1" to "ja"; any other value, such as "2", becomes
            // "unbekannt", which also disables signing.
            switch (token[5]) {
                case "0":
                    validityString = "nein";
                    break;
                case "1":
                    validityString = "ja";
                    break;
                default:
                    validityString = "unbekannt";
            }

            return validityString;
        }
    }
    //</editor-fold>
}
