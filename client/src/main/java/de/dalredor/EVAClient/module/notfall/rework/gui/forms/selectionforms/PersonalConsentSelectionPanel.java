/*
 * Shows a patient's stored personal declarations in a read-only three-column table, with six
 * buttons that show, edit, delete, write to the card, show the history of, or export the selected
 * record. Each overview token from the shared repository is split into six fields and wrapped in
 * one row model. That model is placed in all three cells of its row, and the renderer picks the
 * field to show from the column index. Every action reads the selected row, converts it to the
 * model index and passes that record's last-action date and time back to the repository as its
 * key. A selection listener enables writing and exporting only for records whose validity code
 * maps to "ja".
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms;

import com.jidesoft.swing.ButtonStyle;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.epa2.EPA;
import de.dalredor.EVAClient.module.notfall.rework.communication.CardCommunicator;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy.PersonalConsentsHistoryViewer;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.CenterPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.persistence.PersonalConsentRepository;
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
import java.util.Arrays;
import java.util.Base64;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Builds its whole layout once in the constructor; actions that need fresh data replace the panel
 * with a new instance instead of refreshing it.
 */
public class PersonalConsentSelectionPanel extends JPanel {

    /**
     * Gives access to the patient ID and serves as the owner for the dialogs and plugin launches
     * used by the actions.
     */
    private final EVAClientInterface evaClient;
    private final Sidebar sidebar;
    /**
     * Works as a moving cursor during init: the heading spans two columns in row 0, then the width
     * drops to one, the button panel goes to column 0 of row 1 and the table to column 1.
     */
    private final GridBagConstraints mainGridBagConstraints;

    /**
     * Shared singleton; UpdateAction and ExportAction leave state on it (old date, old time,
     * create flag) that outlives this panel.
     */
    private final PersonalConsentRepository repository;

    /**
     * Every row holds the same PersonalConsentSelectionModel in all three cells, so any column
     * yields the record when cast.
     */
    private JTable personalConsentSelectionTable;
    /**
     * Kept only so WriteAction can hand it back to the sidebar when it rebuilds this panel.
     */
    private final JideButton sidebarButton;

    private JideButton showButton;
    private JideButton writeButton;
    private JideButton updateButton;
    private JideButton deleteButton;
    private JideButton exportButton;
    private JideButton showHistoryButton;

    /**
     * The sidebar must already exist, because init switches its cancel button right away.
     */
    public PersonalConsentSelectionPanel(EVAClientInterface evaClient, Sidebar sidebar, JideButton sidebarButton) {

        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.sidebarButton = sidebarButton;
        this.repository = PersonalConsentRepository.getInstance();

        // The constraints are set up before init because init uses and changes them as it places
        // each component.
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
     * initialize the form, create and place fields
     */
    private void init() {

        // The cancel button is switched to the close action every time this panel is built,
        // including rebuilds after a card write.
        sidebar.switchCancelButtonAction(CenterPanel.CLOSE_ACTION);

        // Six rows and one column, one equal-height cell per button, filled in the order of the
        // add calls below.
        JPanel buttonPanel = new JPanel(new GridLayout(6, 1));
        JLabel heading = new JLabel("Persönliche Erklärungen");
        heading.setFont(FontProvider.getInstance().getFont20());
        add(heading, mainGridBagConstraints);
        // After the two-column heading, later components take one column each and start one row
        // lower.
        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;

        showButton = createButton(new ShowPersonalConsentAction());
        showButton.setHorizontalAlignment(SwingConstants.LEFT);

        showHistoryButton = createButton(new ShowHistoryAction());
        showHistoryButton.setHorizontalAlignment(SwingConstants.LEFT);

        writeButton = createButton(new WriteAction());
        writeButton.setHorizontalAlignment(SwingConstants.LEFT);

        updateButton = createButton(new UpdateAction());
        updateButton.setHorizontalAlignment(SwingConstants.LEFT);

        deleteButton = createButton(new DeleteAction());
        deleteButton.setHorizontalAlignment(SwingConstants.LEFT);

        exportButton = createButton(new ExportAction());
        exportButton.setHorizontalAlignment(SwingConstants.LEFT);

        // The on-screen order (show, edit, delete, write, history, export) differs from the order
        // the buttons are created in.
        buttonPanel.add(showButton);
        buttonPanel.add(updateButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(writeButton);
        buttonPanel.add(showHistoryButton);
        buttonPanel.add(exportButton);

        personalConsentSelectionTable = new JTable();
        JScrollPane tableScrollPane = new JScrollPane(personalConsentSelectionTable);

        PersonalConsentSelectionTableModel tableModel = new PersonalConsentSelectionTableModel();
        // Column widths are measured in the panel's current font from template strings, with '@'
        // standing for a digit; the first two columns use the same template, the third a short
        // label.
        int columnFirstWidth = this.getFontMetrics(this.getFont()).stringWidth(" bearbeitet am @@.@@.@@@@ um @@:@@:@@ ");
        int columnSecondWidth = this.getFontMetrics(this.getFont()).stringWidth(" bearbeitet am @@.@@.@@@@ um @@:@@:@@ ");
        int columnThirdWidth = this.getFontMetrics(this.getFont()).stringWidth(" Ist Valide ");

        personalConsentSelectionTable.setModel(tableModel);
        personalConsentSelectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        personalConsentSelectionTable.setDefaultRenderer(Object.class, new PersonalConsentSelectionTableCellRenderer());
        personalConsentSelectionTable.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        personalConsentSelectionTable.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        personalConsentSelectionTable.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
        // Row height is doubled from the table's default so the padded single-line labels have
        // room.
        personalConsentSelectionTable.setRowHeight(personalConsentSelectionTable.getRowHeight() * 2);
        personalConsentSelectionTable.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        personalConsentSelectionTable.setSelectionForeground(Color.WHITE);

        // The preferred width covers only the first two measured columns and the height stays at
        // the scroll pane's default, so the third column shares that width.
        tableScrollPane.setPreferredSize(new Dimension(columnFirstWidth + columnSecondWidth, tableScrollPane.getPreferredSize().height));

        // toggleButtons touches all six button fields, so it must run after createButton has
        // assigned them, or it throws a NullPointerException.
        String[] tokens = repository.getPersonalConsentOverviewTokens();
        //disable the ui in general if there are no records
        toggleButtons(true);
        // An empty token array leaves every button disabled; the table then has no row, so the
        // selection listener never re-enables any of them.
        if (tokens.length == 0) {
            toggleButtons(false);
        }

        for (String token : tokens) {
            // Splits on the literal two-character separator "$&". Index 0 is the last-action date,
            // 1 its time, 3 the action word, 4 the creation text and 5 the validity code; index 2
            // is not read here. A token with any other number of parts is skipped without notice.
            String[] entry = token.split("\\$\\&");
            if (entry.length != 6) {
                continue;
            }
            //we add three times the same data, so we can format it individually per column
            PersonalConsentSelectionModel model = new PersonalConsentSelectionModel(entry);
            tableModel.addRow(new Object[]{model, model, model});
        }

        // Registered before the first row is selected below, so the initial selection already sets
        // the write and export state.
        personalConsentSelectionTable.getSelectionModel().addListSelectionListener(e -> {
            int selectedRow = personalConsentSelectionTable.getSelectedRow();

            // Skips the intermediate events of a selection that is still changing, and empty
            // selections, which give a row index of -1.
            if (!e.getValueIsAdjusting() && selectedRow >= 0) {
                int selectedRowModel = personalConsentSelectionTable.convertRowIndexToModel(selectedRow);
                PersonalConsentSelectionModel model = (PersonalConsentSelectionModel) personalConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);
                boolean isValid = model.getValidity().equals("ja");
                for (JideButton button : Arrays.asList(writeButton, exportButton)) {
                    button.setEnabled(isValid);
                    // On a valid record the tooltip goes back to the action's SHORT_DESCRIPTION;
                    // otherwise it explains why the button is disabled.
                    button.setToolTipText(isValid ? button.getAction().getValue(AbstractAction.SHORT_DESCRIPTION).toString() : "Datensatz ist nicht valide");
                }
            }
        });

        // Selecting row 0 fires the listener, so write and export match the first record's
        // validity as soon as the panel appears.
        if (personalConsentSelectionTable.getRowCount() > 0) {
            personalConsentSelectionTable.setRowSelectionInterval(0, 0);
        }

        add(buttonPanel, mainGridBagConstraints);
        mainGridBagConstraints.gridx++;
        add(tableScrollPane, mainGridBagConstraints);

        // Deferred so the focus request runs after the panel has been added and shown; before that
        // it would have no effect.
        SwingUtilities.invokeLater(personalConsentSelectionTable::requestFocusInWindow);
    }

    /**
     * Every button shares the toolbox style and is opaque so its background is painted.
     */
    private JideButton createButton(AbstractAction action) {
        JideButton button = new JideButton(action);
        button.setButtonStyle(ButtonStyle.TOOLBOX_STYLE);
        button.setOpaque(true);
        return button;
    }

    /**
     * Changes all six buttons together; only the selection listener sets write and export one at a
     * time.
     */
    private void toggleButtons(boolean enable) {
        showButton.setEnabled(enable);
        writeButton.setEnabled(enable);
        updateButton.setEnabled(enable);
        deleteButton.setEnabled(enable);
        exportButton.setEnabled(enable);
        showHistoryButton.setEnabled(enable);
    }

    /**
     * Columns are creation, last action and validity, and no cell can be edited.
     */
    private class PersonalConsentSelectionTableModel extends DefaultTableModel {

        public PersonalConsentSelectionTableModel() {
            super(new Object[][]{}, new String[]{"Erstellt / Eingelesen", "Letzte Aktion", "Ist valide"});
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * Returns a new label for every cell instead of reusing the renderer itself, so the striping
     * and selection colours set here stay on that label.
     */
    private class PersonalConsentSelectionTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * Light grey used for odd view rows.
         */
        private final Color stripedColor = new Color(242, 242, 242);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // Any value that is not a row model, null included, renders as an empty label.
            if (value == null || !(value instanceof PersonalConsentSelectionModel personalConsentSelectionModel)) {
                return new JLabel();
            }

            JLabel label = new JLabel();
            // Uses the model column, so dragging a column to a new place still shows its own
            // field.
            switch (table.convertColumnIndexToModel(column)) {
                case 0 -> label.setText("  " + personalConsentSelectionModel.getCreatedAtString());
                case 1 -> label.setText("  " + personalConsentSelectionModel.getLastActionString());
                case 2 -> label.setText("  " + personalConsentSelectionModel.getValidity());
            }

            label.setOpaque(true);
            // Stripes by view row index: row 0 white, row 1 grey, row 2 white. Selection then
            // overrides both the background and the text colour.
            label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);
            if (isSelected) {
                label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                label.setForeground(Color.WHITE);
            }
            return label;
        }
    }

    /**
     * Shows the selected record as HTML, rendered with the stylesheet passed by name.
     */
    private class ShowPersonalConsentAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-preview");


        public ShowPersonalConsentAction() {
            putValue(Action.NAME, "Anzeigen (M)");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
            putValue(Action.SHORT_DESCRIPTION, "Persönliche Erklärungen anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedRow = personalConsentSelectionTable.getSelectedRow();

            if (selectedRow < 0) {
                return;
            }

            int selectedRowModel = personalConsentSelectionTable.convertRowIndexToModel(selectedRow);
            PersonalConsentSelectionModel model = (PersonalConsentSelectionModel) personalConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);

            String date = model.getLastActionDate();
            String time = model.getLastActionTime();
            // Colons become dashes for the file name, so "12:30:00" becomes "12-30-00".
            String timeDash = time.replaceAll(":", "-");

            // The file name is the patient ID, the date and the dashed time, joined by
            // underscores.
            String htmlFileName = evaClient.getPatientID() + "_" + date + "_" + timeDash;
            // The repository is read with the original colon time; only the file name uses the
            // dashed form.
            String encodedXml = repository.read(date, time);

            // A null result counts as success; any other value is the message shown in the error
            // dialog below.
            String errorMessage = HTMLService.openHtmlFile(evaClient, encodedXml, htmlFileName, "stylesheet_nfdm_dpe");

            if (errorMessage == null) {
                return;
            }

            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Fehler", errorMessage);

        }
    }

    /**
     * Opens the selected record in the sidebar's edit form as an edit of that record, not a new
     * one.
     */
    private class UpdateAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

        public UpdateAction() {
            putValue(Action.NAME, "Editieren");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(Action.SHORT_DESCRIPTION, "Persönliche Erklärungen editieren");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            int selectedRow = personalConsentSelectionTable.getSelectedRow();

            if (selectedRow < 0) {
                return;
            }


            int selectedRowModel = personalConsentSelectionTable.convertRowIndexToModel(selectedRow);
            PersonalConsentSelectionModel model = (PersonalConsentSelectionModel) personalConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);
            // The old key and create=false are stored on the shared repository before the read, so
            // they stay set even when the read fails.
            repository.setOldDate(model.getLastActionDate());
            repository.setOldTime(model.getLastActionTime());
            repository.setCreate(false);
            String encodedXmlString = repository.read(model.getLastActionDate(), model.getLastActionTime());

            // An empty read result counts as failure: an error dialog appears and the sidebar
            // shows the selection view again.
            if (encodedXmlString.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Notfalldatenmanagement", "Fehler", "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut oder starten Sie das Notfalldatenmanagement neu.");
                sidebar.showPersonalConsentSelection();
                return;
            }

            // The form receives decoded XML text, not the encoded string from the repository.
            String xmlString = XMLService.decodeXml(encodedXmlString);

            sidebar.showPersonalConsentData(xmlString);
        }
    }

    /**
     * Writes the selected record to the card after the user confirms.
     */
    private class WriteAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-export");

        public WriteAction() {
            putValue(Action.NAME, "Auf eGK schreiben (W)");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
            putValue(Action.SHORT_DESCRIPTION, "Daten der persönlichen Erklärung auf eGK schreiben");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            int selectedRow = personalConsentSelectionTable.getSelectedRow();

            //SanityCheck
            if (selectedRow < 0) {
                return;
            }

            // Answer "2" is the confirming answer and "1" the default; any other answer cancels.
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null,
                    null,
                    "Notfalldatenmanagement",
                    "Persönliche Erklärungen auf die eGK schreiben",
                    "Möchten Sie die persönlichen Erklärungen wirklich auf die eGK schreiben?",
                    "1", // default-Answer
                    false, // nurJa
                    null);

            if (!answer.equals("2")) {
                return;
            }

            int selectedRowModel = personalConsentSelectionTable.convertRowIndexToModel(selectedRow);
            PersonalConsentSelectionTableModel tableModel = (PersonalConsentSelectionTableModel) personalConsentSelectionTable.getModel();
            PersonalConsentSelectionModel model = (PersonalConsentSelectionModel) tableModel.getValueAt(selectedRowModel, 0);

            // The sidebar is registered on the shared communicator before the write starts.
            CardCommunicator cardCommunicator = CardCommunicator.getInstance();
            cardCommunicator.registerSidebar(sidebar);
            cardCommunicator.writePersonalConsentData(model.getLastActionDate(), model.getLastActionTime());
            // Replaces this panel with a new instance, which reloads the table from the repository
            // and repeats all of init.
            sidebar.getMainPanel().delegateRenderPanel(new PersonalConsentSelectionPanel(evaClient, sidebar, sidebarButton), sidebarButton);
        }
    }

    /**
     * Deletes the selected record after the user confirms.
     */
    private class DeleteAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-delete");

        public DeleteAction() {
            putValue(Action.NAME, "Löschen");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
            putValue(Action.SHORT_DESCRIPTION, "Persönliche Erklärungen löschen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            int selectedRow = personalConsentSelectionTable.getSelectedRow();

            //SanityCheck
            if (selectedRow < 0) {
                return;
            }

            // The model index is taken before the modal dialog opens and used after it closes.
            int selectedRowModel = personalConsentSelectionTable.convertRowIndexToModel(selectedRow);

            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    "Notfalldatenmanagement",
                    "Persönliche Erklärungen löschen",
                    "Möchten Sie die persönliche Erklärung wirklich löschen?",
                    "1", // default-Answer
                    false, // nurJa
                    null);

            if (!answer.equals("2")) {
                return;
            }

            PersonalConsentSelectionModel model = (PersonalConsentSelectionModel) personalConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);

            // The repository record is deleted first; the table row is removed only after that
            // call returns, so an exception here keeps the row.
            repository.delete(model.getLastActionDate(), model.getLastActionTime());

            ((PersonalConsentSelectionTableModel) personalConsentSelectionTable.getModel()).removeRow(selectedRowModel);

            // After the last row is gone, every button is disabled, which matches the empty-table
            // state that init sets up.
            if (personalConsentSelectionTable.getRowCount() == 0) {
                toggleButtons(false);
            }
        }
    }

    /**
     * Opens a dialog with the history entries that the repository returns for the selected
     * record's key.
     */
    private class ShowHistoryAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("medical", "Case history");

        public ShowHistoryAction() {
            putValue(Action.NAME, "Historie");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
            putValue(Action.SHORT_DESCRIPTION, "Historie der persönlichen Erklärung anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            int selectedRow = personalConsentSelectionTable.getSelectedRow();

            //SanityCheck
            if (selectedRow < 0) {
                return;
            }
            int selectedRowModel = personalConsentSelectionTable.convertRowIndexToModel(selectedRow);
            PersonalConsentSelectionModel model = (PersonalConsentSelectionModel) personalConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);

            ArrayList<String> history = repository.getHistory(model.getLastActionDate(), model.getLastActionTime());

            PersonalConsentsHistoryViewer historyDialog = new PersonalConsentsHistoryViewer(evaClient);
            // The list is handed over as is; the viewer decides how to lay it out.
            historyDialog.setTextToContent(history);
            historyDialog.setVisible(true);

        }
    }


    /**
     * Saves the selected record as an XML file in a new temporary folder and starts the EPA upload
     * plugin for it.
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

            // The license check runs before anything else, so the selection is not even read
            // without an active license.
            if (!Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EPA)) {
                return;
            }

            int selectedRow = personalConsentSelectionTable.getSelectedRow();

            //SanityCheck
            if (selectedRow < 0) {
                return;
            }
            int selectedRowModel = personalConsentSelectionTable.convertRowIndexToModel(selectedRow);
            PersonalConsentSelectionModel model = (PersonalConsentSelectionModel) personalConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);
            // Only the old date is set here; the old time and the create flag keep whatever values
            // they had before.
            repository.setOldDate(model.getLastActionDate());
            String encodedPersonalConsentData = repository.read(model.getLastActionDate(), model.getLastActionTime());
            // As in UpdateAction, an empty read result means failure.
            if (encodedPersonalConsentData.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Notfalldatenmanagement", "Fehler", "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut oder starten Sie das Notfalldatenmanagement neu.");
                return;
            }

            // The Base64 text is decoded to bytes that are read as ISO-8859-15. The file below is
            // written in the same charset, so those bytes pass through unchanged.
            String personalConsentData = new String(
                    Base64.getDecoder().decode(encodedPersonalConsentData.getBytes()),
                    Charset.forName("ISO-8859-15"));

            Path path;

            // A new temporary folder starting with "ePA_" is made for each export. The file name
            // is "DPE", the patient ID, the date and the dashed time, for example
            // "DPE<id>_<date>_12-30-00.xml".
            try {
                path = Files.createTempDirectory("ePA_")
                        .resolve("DPE" + evaClient.getPatientID() + "_" + model.getLastActionDate() + "_" + model.getLastActionTime().replace(":", "-") + ".xml");
            } catch (IOException ex) {
                // Logs the failure and shows a dialog; the export stops before any file is
                // written.
                TILog.getInstance().writeToLog(
                        "SEVERE",
                        "Temporäres Verzeichnis konnte nicht angelegt werden",
                        ex.getMessage(),
                        false
                );
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Notfalldatenmanagement",
                        "Dateifehler: Temporäres Verzeichnis konnte nicht angelegt werden",
                        "<html>" +
                                "Aufgrund eines Fehlers des Dateisystems konnte kein temporäres Vezeichnis<br>" +
                                "für die XML-Datei die persönliche Erklärungen angelegt werden.<br><br>" +
                                "Bitte starten Sie EVA oder Ihren Computer neu." +
                                "</html>");
                return;
            }

            // Try-with-resources closes and flushes the file before the plugin is started with its
            // path.
            try (BufferedWriter bw = Files.newBufferedWriter(path, Charset.forName("ISO-8859-15"))) {
                bw.write(personalConsentData);
            } catch (IOException ex) {
                // A failed write is logged with the absolute target path, and the plugin is not
                // started.
                TILog.getInstance().writeToLog(
                        "SEVERE",
                        "Persönliche Erklärungen konnte nicht in Datei geschrieben werden: " + path.toAbsolutePath(),
                        ex.getMessage(),
                        false
                );
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Notfalldatenmanagement",
                        "Dateifehler: Persönliche-Erklärung-Datei konnte nicht erzeugt werden",
                        "<html>" +
                                "Aufgrund eines Fehlers des Dateisystems konnten die persönlichen Erklärungen<br>" +
                                "nicht in eine Datei geschrieben werden.<br><br>" +
                                "Bitte starten Sie EVA oder Ihren Computer neu." +
                                "</html>");
                return;
            }

            // The creation date comes from the database, looked up by the DPE type and the
            // record's date and time, and not from the table text.
            LocalDateTime creationDate = Database.getCreationDate(evaClient, EmergencyConstants.DPE, model.getLastActionDate(), model.getLastActionTime());

            // The plugin gets the file path, the DPE title and the creation date in one generated
            // start string.
            evaClient.startPlugin(EPA.generateUploadDocumentPluginStartString(path, EmergencyConstants.DPE.getTitle(), creationDate), false);
        }
    }

    /**
     * Read-only view of one split overview token; each getter picks a fixed index.
     */
    private class PersonalConsentSelectionModel {

        /**
         * Holds the split array passed in without copying it; init always passes exactly six
         * elements.
         */
        private final String[] token;

        public PersonalConsentSelectionModel(String[] token) {
            this.token = token;
        }

        /**
         * Returned as stored, so the text shown in the first column comes straight from the
         * repository.
         */
        public String getCreatedAtString() {
            return token[4];
        }

        /**
         * Returned as stored and used as half of the key for every repository read, delete and
         * history lookup.
         */
        public String getLastActionDate() {
            return token[0];
        }

        /**
         * The other half of the record key; callers replace its colons with dashes when building
         * file names.
         */
        public String getLastActionTime() {
            return token[1];
        }

        /**
         * Combines the action word, the converted date and the time, for example "bearbeitet am
         * <date> um 12:30:00", the shape the width template in init measures.
         */
        public String getLastActionString() {
            return token[3] + " am " + DateUtility.getInstance().convertISO8601FormatToDateChooserFormat(token[0]) + " um " + token[1];
        }

        /**
         * "0" maps to "nein", "1" to "ja" and anything else to "unbekannt"; the selection listener
         * tests for "ja", so only code "1" enables write and export.
         */
        public String getValidity() {
            String validityString;
            switch (token[5]) {
                case "0" -> validityString = "nein";
                case "1" -> validityString = "ja";
                default -> validityString = "unbekannt";
            }
            return validityString;
        }
    }
}
