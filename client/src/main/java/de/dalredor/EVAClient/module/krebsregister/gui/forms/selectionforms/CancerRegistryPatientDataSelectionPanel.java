/*
 * Shows one patient's tumors in an upper table and the reports (Meldungen) of the selected tumor
 * in a lower table, with button columns that create, edit, supplement and delete them. Rows come
 * from CancerRegistryDataRepository as strings split on "$&" into token arrays. Each row holds one
 * model object in every cell, and the renderers pick the field by column. Selecting a tumor row
 * fires a listener that calls fillCancerRegistryData, which reloads the report table, stores the
 * tumor's ID in tumorID and selects the first report; the report actions hand that tumorID and the
 * chosen report to the Sidebar. Deletions remove table rows and then kill the matching ^KRMDATA
 * nodes through the EVA connector.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.krebsregister.persistence.CancerRegistryDataRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Panel zur Übersicht der Tumore und den dazugehörigen Meldungen.
 */
public class CancerRegistryPatientDataSelectionPanel extends JPanel {

    private final EVAClientInterface evaClient;
    private final CancerRegistryDataRepository repository;
    private final Sidebar sidebar;
    /**
     * Shared layout cursor for every add call on this panel; init moves gridx and gridy between
     * adds, so the order of those calls decides the grid cell of each component.
     */
    private final GridBagConstraints mainGridBagConstraints;
    private final JideButton sidebarButton;
    private final JPanel plCancerData = new JPanel(new GridBagLayout());
    /**
     * Model of the report table; filled only by fillCancerRegistryData, which clears it and adds
     * one row per report of the selected tumor.
     */
    private final CancerRegistryDataSelectionTableModel cancerRegistryDataTableModel = new CancerRegistryDataSelectionTableModel();
    private final JTable tabCancerRegistryDataSelection = new JTable();
    /**
     * Title above the report table; fillCancerRegistryData sets it to the selected tumor's name
     * and clears it when no tumor is chosen.
     */
    private final JLabel headingCancer = new JLabel("");
    private final JPanel plCancer = new JPanel(new GridBagLayout());
    /**
     * Model of the tumor table; filled once in init from the repository, with rows removed by the
     * tumor edit and delete actions.
     */
    private final CancerDataSelectionTableModel cancerDataTableModel = new CancerDataSelectionTableModel();
    private final JTable tabCancerDataSelection = new JTable();
    private JButton createCancerButton;
    private JButton deleteCancerButton;
    private JButton editCancerButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton createButton;
    private JButton createEndButton;
    /**
     * Tumor ID of the tumor whose reports are shown; set by fillCancerRegistryData and passed to
     * each ReportDataPanel the report actions create.
     */
    private String tumorID = "";
    /**
     * Icon drawn in the "Fehler" column for reports whose trimmed error field is not empty.
     */
    private Icon importantIcon = Icons.getSmallImageIcon("emblems", "emblem-important");
    /**
     * Identifies the patient in every repository query and in the ^KRMDATA nodes the delete
     * methods kill.
     */
    private Long patientID;

    /**
     * Builds the panel in three steps whose order matters. init creates both tables, loads the
     * tumors and selects the first one. showRegistryData then moves the selection to the tumor and
     * report of meldungID if the repository resolves it. Only when meldungID is null or blank does
     * selectCancer pick the tumor whose ID equals selectTumorID. Each change of the tumor
     * selection reloads the report table through the tumor table's listener.
     */
    public CancerRegistryPatientDataSelectionPanel(EVAClientInterface evaClient, Sidebar sidebar, JideButton sidebarButton, String meldungID, Long patientID, String selectTumorID) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.sidebarButton = sidebarButton;
        this.patientID = patientID;
        this.repository = CancerRegistryDataRepository.getInstance();
        this.setLayout(new GridBagLayout());

        // The heading goes to row 0 spanning two columns; init narrows gridwidth to one for
        // everything placed after it.
        mainGridBagConstraints = new GridBagConstraints();
        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy = 0;
        mainGridBagConstraints.gridwidth = 2;
        mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        init();
        showRegistryData(meldungID);
        if (meldungID == null || meldungID.trim().isEmpty()) {
            selectCancer(selectTumorID);
        }
    }

    /**
     * Builds both tables and their button columns, wires the actions, and places everything
     * through mainGridBagConstraints: tumor buttons and table in row 1, the report heading in row
     * 2, and report buttons and table in row 3. Tumors are loaded here once. Reports are loaded by
     * fillCancerRegistryData, which this method reaches both through the selection listener and
     * directly near its end.
     */
    private void init() {
        // Sets the sidebar's cancel action to mode 0 for this overview; the tumor create and edit
        // actions switch it to mode 2 before opening the tumor form.
        sidebar.switchCancelButtonAction(0);
        // Überschrift
        JLabel heading = new JLabel("Krebsregistermeldungen");
        heading.setFont(FontProvider.getInstance().getFont20());
        this.add(heading, mainGridBagConstraints);

        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;

        // BUTTONS zum Erstellen, Editieren und Löschen der Tumore
        JPanel buttonCancerPanel = new JPanel(new GridLayout(7, 1));

        createCancerButton = new JButton("Tumor hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
        createCancerButton.setHorizontalAlignment(SwingConstants.LEFT);
        createCancerButton.setToolTipText("neuen Tumor hinzufügen");
        createCancerButton.setMnemonic('T');

        editCancerButton = new JButton("Tumor bearbeiten", Icons.getSmallImageIcon("actions", "document-edit"));
        editCancerButton.setHorizontalAlignment(SwingConstants.LEFT);
        editCancerButton.setMnemonic('B');

        deleteCancerButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
        deleteCancerButton.setHorizontalAlignment(SwingConstants.LEFT);
        deleteCancerButton.setToolTipText("Tumor löschen");
        deleteCancerButton.setMnemonic('M');

        // Opens an empty tumor form: all values are null and the flag is false, where the edit
        // action passes true.
        createCancerButton.addActionListener(e -> {
            sidebar.switchCancelButtonAction(2);
            sidebar.showCancerData(null, null, null, null, false);
        });

        // Opens the tumor form prefilled from the selected row. The "Tumor " prefix is stripped
        // from the tumor text and the localisation is trimmed before they are passed. The row is
        // removed from the tumor table model before the form is shown. Without a selection, the
        // method returns after the cancel action has already been switched.
        editCancerButton.addActionListener(e -> {
            sidebar.switchCancelButtonAction(2);
            int selectedRow = tabCancerDataSelection.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }
            // ViewIndex auf aktuelles ModelIndex mappen
            selectedRow = tabCancerDataSelection.convertRowIndexToModel(selectedRow);

            // All five cells of a row hold the same model object, so column 0 yields the whole
            // tumor entry.
            CancerDataSelectionModel dataModel = (CancerDataSelectionModel) cancerDataTableModel.getValueAt(selectedRow, 0);
            cancerDataTableModel.removeRow(selectedRow);
            sidebar.showCancerData(dataModel.getCancer().replace("Tumor ", ""), dataModel.getCancerDate(), dataModel.getLocalisation().trim(), dataModel.getCancerID(), true);
        });

        // Deletes the selected tumor with all its reports, and acts only when the confirmation
        // dialog returns "2". Every row of the report table is deleted first, because that table
        // holds the reports of the selected tumor; the tumor itself follows. Afterwards the first
        // remaining tumor is selected, or all buttons are disabled when none are left.
        deleteCancerButton.addActionListener(e -> {
            int selectedRow = tabCancerDataSelection.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }
            // ViewIndex auf aktuelles ModelIndex mappen
            selectedRow = tabCancerDataSelection.convertRowIndexToModel(selectedRow);

            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Krebsregistermodul", "Tumor löschen", "Möchten Sie den Tumor inkl. aller Meldungen wirklich löschen?", "1", false, null);
            if (answer.equals("2")) {
                if (tabCancerRegistryDataSelection.getRowCount() > 0) {
                    // Walks from the last row to the first, so removing row i never shifts a row
                    // still to be visited; with three reports it removes 2, then 1, then 0. The
                    // model is read before removeRow because the row is gone afterwards.
                    for (int i = tabCancerRegistryDataSelection.getRowCount() - 1; i >= 0; i--) {
                        CancerRegistryDataSelectionModel registryDataModel = (CancerRegistryDataSelectionModel) cancerRegistryDataTableModel.getValueAt(i, 0);
                        cancerRegistryDataTableModel.removeRow(i);
                        deleteMeldung(registryDataModel.getID());
                    }
                }

                CancerDataSelectionModel dataModel = (CancerDataSelectionModel) cancerDataTableModel.getValueAt(selectedRow, 0);
                cancerDataTableModel.removeRow(selectedRow);
                deleteTumor(dataModel.getID());
                // With no tumor left, fillCancerRegistryData(-1) clears the heading; the report
                // rows are already gone from the loop above. Otherwise the first tumor is selected
                // and its reports are loaded.
                if (tabCancerDataSelection.getRowCount() == 0) {
                    toggleCancerButtons(false);
                    toggleButtons(false);
                    fillCancerRegistryData(-1);
                } else {
                    toggleCancerButtons(true);
                    tabCancerDataSelection.setRowSelectionInterval(0, 0);
                    fillCancerRegistryData(0);
                    toggleButtons(true);
                }
            }
        });

        buttonCancerPanel.add(createCancerButton);
        buttonCancerPanel.add(editCancerButton);
        buttonCancerPanel.add(deleteCancerButton);

        // TABELLE Tumore
        tabCancerDataSelection.getTableHeader().setReorderingAllowed(false);

        JScrollPane tableCancerScrollPane = new JScrollPane(tabCancerDataSelection);

        // Column widths come from the pixel width of sample strings in the panel's font, so each
        // column fits about that many characters plus a space on each side. The "@@.@@.@@@@"
        // sample sizes the date column with a wide glyph in place of each digit.
        int column1Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxx ");
        int column2Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxx ");
        int column3Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxx ");
        int column4Width = this.getFontMetrics(this.getFont()).stringWidth(" @@.@@.@@@@ ");

        tabCancerDataSelection.setModel(cancerDataTableModel);
        tabCancerDataSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabCancerDataSelection.setDefaultRenderer(Object.class, new CancerRegistrySelectionTableCellRenderer());

        // Columns 1 and 4 both use column3Width, which is why the total width below counts it
        // twice.
        tabCancerDataSelection.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabCancerDataSelection.getColumnModel().getColumn(1).setPreferredWidth(column3Width);
        tabCancerDataSelection.getColumnModel().getColumn(2).setPreferredWidth(column2Width);
        tabCancerDataSelection.getColumnModel().getColumn(3).setPreferredWidth(column4Width);
        tabCancerDataSelection.getColumnModel().getColumn(4).setPreferredWidth(column3Width);

        // Row height is doubled from the table's default.
        tabCancerDataSelection.setRowHeight(tabCancerDataSelection.getRowHeight() * 2);
        tabCancerDataSelection.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabCancerDataSelection.setSelectionForeground(Color.WHITE);

        // Adjusting events are skipped, so a click or drag reloads the reports once, for the final
        // selection. A cleared selection (index -1) leaves the report table as it is.
        tabCancerDataSelection.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                int index = tabCancerDataSelection.getSelectedRow();
                if (index > -1) {
                    fillCancerRegistryData(index);
                }

            }
        });

        // Sum of the five preferred column widths, with column3Width counted twice. For example,
        // sample widths of 60, 80, 140 and 90 pixels give 60 + 80 + 140 + 140 + 90 = 510 pixels,
        // at a fixed height of 250.
        int width = column1Width + column2Width + column3Width + column3Width + column4Width;
        tableCancerScrollPane.setPreferredSize(new Dimension(width, 250));

        // Each token becomes a row only when it splits into exactly five fields. Without a limit,
        // split drops trailing empty strings, so "a$&b$&c$&d$&" yields four parts and is skipped
        // like any other malformed entry. The same model fills all five cells.
        String[] cancerRegistryOverviewTokens = repository.getCancerRegistryOverviewTokens(patientID);
        for (String token : cancerRegistryOverviewTokens) {
            String[] entry = token.split("\\$\\&");

            if (entry.length == 5) {
                CancerDataSelectionModel model = new CancerDataSelectionModel(entry);
                cancerDataTableModel.addRow(new Object[]{model, model, model, model, model});
            }
        }

        this.add(buttonCancerPanel, mainGridBagConstraints);
        mainGridBagConstraints.gridx++;
        this.add(tableCancerScrollPane, mainGridBagConstraints);

        mainGridBagConstraints.gridy++;
        mainGridBagConstraints.gridx = 0;

        //BUTTONS zum Erstellen, Editieren und Löschen der Meldungen
        JPanel buttonPanel = new JPanel(new GridLayout(7, 1));
        editButton = new JButton("Editieren", Icons.getSmallImageIcon("actions", "document-edit"));
        editButton.setHorizontalAlignment(SwingConstants.LEFT);
        editButton.setToolTipText("Meldung bearbeiten");
        editButton.setMnemonic('E');

        createEndButton = new JButton("Ergänzungsmeldung", Icons.getSmallImageIcon("actions", "document-edit"));
        createEndButton.setHorizontalAlignment(SwingConstants.LEFT);
        createEndButton.setToolTipText("Ergänzungsmeldung zur ausgewählten Meldung erstellen");
        createEndButton.setMnemonic('M');

        deleteButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
        deleteButton.setHorizontalAlignment(SwingConstants.LEFT);
        deleteButton.setToolTipText("Meldung löschen");
        deleteButton.setMnemonic('L');

        createButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
        createButton.setHorizontalAlignment(SwingConstants.LEFT);
        createButton.setToolTipText("neue Meldung zu ausgewählten Tumor erstellen");
        createButton.setMnemonic('H');

        // Selecting the first tumor here already fires the selection listener. That listener loads
        // the tumor's reports into cancerRegistryDataTableModel while the report table still shows
        // its default empty model. createButton is enabled because a tumor exists to attach a
        // report to.
        if (tabCancerDataSelection.getRowCount() > 0) {
            tabCancerDataSelection.setRowSelectionInterval(0, 0);
            createButton.setEnabled(true);
        }

        // Opens the selected report for editing. The sidebar is told this is not a new record and
        // receives the trimmed Meldung-ID, the lfdnr and the reporting type mapped through
        // getReportingType. The new ReportDataPanel gets the same values plus the creation date
        // and the current tumorID. ErrorList is cleared before the panel is constructed.
        editButton.addActionListener(e -> {
            int selectedRow = tabCancerRegistryDataSelection.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }

            // ViewIndex auf aktuelles ModelIndex mappen
            selectedRow = tabCancerRegistryDataSelection.convertRowIndexToModel(selectedRow);

            // The report table's model is cancerRegistryDataTableModel, and column 0 holds the
            // full report entry.
            CancerRegistryDataSelectionModel model = (CancerRegistryDataSelectionModel) tabCancerRegistryDataSelection.getModel().getValueAt(selectedRow, 0);
            sidebar.setNewRecord(false);
            sidebar.setMeldungID(model.getMeldungID().trim());
            sidebar.setLfdnr(model.getID());
            sidebar.setReportingType(ComboBoxUtility.getInstance().getReportingType(model.getMeldungstyp(), false));
            ErrorList.clear();
            ReportDataPanel reportDataPanel = new ReportDataPanel(evaClient, sidebar, false, false, tumorID);
            reportDataPanel.setMeldungID(model.getMeldungID());
            reportDataPanel.setLfdnr(model.getID());
            reportDataPanel.setCreatedAt(model.getCreatedAt());
            reportDataPanel.setMeldungstyp(model.getMeldungstyp());
            sidebar.showReportDataPanel(reportDataPanel);
        });

        // Starts a supplementary report from the selected one. It is a new record with an empty
        // Meldung-ID and creation date, yet it keeps the source report's lfdnr and Meldeanlass,
        // and setCopyFromID(true) marks the panel as based on that lfdnr. Unlike the edit action,
        // the displayed Meldeanlass goes to the sidebar unmapped.
        createEndButton.addActionListener(e -> {
            int selectedRow = tabCancerRegistryDataSelection.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }
            // ViewIndex auf aktuelles ModelIndex mappen
            selectedRow = tabCancerRegistryDataSelection.convertRowIndexToModel(selectedRow);

            CancerRegistryDataSelectionModel model = (CancerRegistryDataSelectionModel) tabCancerRegistryDataSelection.getModel().getValueAt(selectedRow, 0);
            sidebar.setNewRecord(true);
            sidebar.setMeldungID("");
            sidebar.setLfdnr(model.getID());
            sidebar.setReportingType(model.getMeldungstyp());
            ErrorList.clear();
            ReportDataPanel reportDataPanel = new ReportDataPanel(evaClient, sidebar, false, false, tumorID);
            reportDataPanel.setMeldungID("");
            reportDataPanel.setLfdnr(model.getID());
            reportDataPanel.setCreatedAt("");
            reportDataPanel.setMeldungstyp(model.getMeldungstyp());
            reportDataPanel.setCopyFromID(true);
            sidebar.showReportDataPanel(reportDataPanel);
        });

        // Deletes the selected report after the dialog returns "2": the row is removed from the
        // model first, then its ^KRMDATA node is killed. When the last report goes, only the
        // report buttons are disabled; the tumor buttons keep their state.
        deleteButton.addActionListener(e -> {
            int selectedRow = tabCancerRegistryDataSelection.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }
            // ViewIndex auf aktuelles ModelIndex mappen
            selectedRow = tabCancerRegistryDataSelection.convertRowIndexToModel(selectedRow);

            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Krebsregistermodul", "Datensatzes löschen", "Möchten Sie den Datensatzes wirklich löschen?", "1", false, null);
            if (answer.equals("2")) {
                CancerRegistryDataSelectionModel model = (CancerRegistryDataSelectionModel) tabCancerRegistryDataSelection.getModel().getValueAt(selectedRow, 0);
                ((CancerRegistryDataSelectionTableModel) tabCancerRegistryDataSelection.getModel()).removeRow(selectedRow);
                deleteMeldung(model.getID());
                if (tabCancerRegistryDataSelection.getRowCount() == 0) {
                    toggleButtons(false);
                }
            }
        });

        // Opens a blank report form for the current tumorID; the sidebar's Meldung-ID is reset to
        // null first. createButton is enabled only while a tumor exists, so tumorID then holds a
        // loaded tumor.
        createButton.addActionListener(e -> {
            sidebar.setMeldungID(null);
            ReportDataPanel reportDataPanel = new ReportDataPanel(evaClient, sidebar, true, false, tumorID);
            sidebar.delegateRenderPanel(reportDataPanel, createButton);
        });

        buttonPanel.add(createButton);
        buttonPanel.add(editButton);
        buttonPanel.add(createEndButton);
        buttonPanel.add(deleteButton);

        // TABELLE Meldungen
        tabCancerRegistryDataSelection.getTableHeader().setReorderingAllowed(false);
        // A mouse click shows the errors of the selected row in the sidebar; keyboard moves within
        // the table do not call this.
        tabCancerRegistryDataSelection.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = tabCancerRegistryDataSelection.getSelectedRow();
                showErrorListEntry(row);
            }
        });

        JScrollPane tableScrollPane = new JScrollPane(tabCancerRegistryDataSelection);

        // The width variables are reused for the report table's ten columns.
        column1Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxx ");
        column2Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxx ");
        column3Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");
        column4Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxx ");
        int column21Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxx ");
        int column5Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxx ");
        int column6Width = this.getFontMetrics(this.getFont()).stringWidth(" @@.@@.@@@@ ");
        int column7Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxx ");
        int column8Width = this.getFontMetrics(this.getFont()).stringWidth(" @@.@@.@@@@ ");

        tabCancerRegistryDataSelection.setModel(cancerRegistryDataTableModel);
        tabCancerRegistryDataSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabCancerRegistryDataSelection.setDefaultRenderer(Object.class, new CancerRegistryDataSelectionTableCellRenderer());

        // Columns 0 and 9 share column1Width, so it appears twice in the total width below.
        tabCancerRegistryDataSelection.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabCancerRegistryDataSelection.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabCancerRegistryDataSelection.getColumnModel().getColumn(2).setPreferredWidth(column21Width);
        tabCancerRegistryDataSelection.getColumnModel().getColumn(3).setPreferredWidth(column3Width);
        tabCancerRegistryDataSelection.getColumnModel().getColumn(4).setPreferredWidth(column4Width);
        tabCancerRegistryDataSelection.getColumnModel().getColumn(5).setPreferredWidth(column5Width);
        tabCancerRegistryDataSelection.getColumnModel().getColumn(6).setPreferredWidth(column6Width);
        tabCancerRegistryDataSelection.getColumnModel().getColumn(7).setPreferredWidth(column7Width);
        tabCancerRegistryDataSelection.getColumnModel().getColumn(8).setPreferredWidth(column8Width);
        tabCancerRegistryDataSelection.getColumnModel().getColumn(9).setPreferredWidth(column1Width);

        tabCancerRegistryDataSelection.setRowHeight(tabCancerRegistryDataSelection.getRowHeight() * 2);
        tabCancerRegistryDataSelection.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabCancerRegistryDataSelection.setSelectionForeground(Color.WHITE);

        // Total of the ten preferred widths. For example, with column1Width 60, the other eight
        // widths summing to 900 give 60 + 900 + 60 = 1020 pixels, at a fixed height of 600.
        width = column1Width + column2Width + column3Width + column4Width + column5Width + column6Width + column7Width + column8Width + column21Width + column1Width;
        tableScrollPane.setPreferredSize(new Dimension(width, 600));

        // The report table is now bound to its model, so this call removes the rows the listener
        // added earlier and reloads them; the rows are not doubled. It also selects the first
        // report and updates the buttons. With no tumors, it only clears the heading and disables
        // tumor deletion and report creation.
        if (tabCancerDataSelection.getRowCount() > 0) {
            fillCancerRegistryData(0);
            toggleCancerButtons(true);
        } else {
            fillCancerRegistryData(-1);
            toggleCancerButtons(false);
        }

        if (tabCancerRegistryDataSelection.getRowCount() > 0) {
            toggleButtons(true);
            tabCancerRegistryDataSelection.setRowSelectionInterval(0, 0);
        } else {
            toggleButtons(false);
        }

        // gridx moves to column 1, so the heading sits directly above the report table and not
        // above the buttons.
        mainGridBagConstraints.gridy++;
        mainGridBagConstraints.gridx++;
        this.add(headingCancer, mainGridBagConstraints);

        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy++;
        this.add(buttonPanel, mainGridBagConstraints);

        mainGridBagConstraints.gridx++;
        this.add(tableScrollPane, mainGridBagConstraints);

        // Focus is requested from the event queue, so the request runs after construction has
        // finished.
        SwingUtilities.invokeLater(() -> tabCancerRegistryDataSelection.requestFocusInWindow());
    }

    /**
     * Passes the report's trimmed error field and its error list text to the sidebar. row is read
     * directly from the model's column 0, and an empty report table makes the call do nothing. It
     * is called after a click, after a reload selects row 0, and when showRegistryData finds a
     * report.
     */
    public void showErrorListEntry(int row) {
        CancerRegistryDataSelectionModel cancerRegistryModel = null;
        // in die aktuelle ErrorList die Fehler laden, wenn vorhanden
        if ((tabCancerRegistryDataSelection != null) && (tabCancerRegistryDataSelection.getRowCount() > 0)) {
            cancerRegistryModel = (CancerRegistryDataSelectionModel) tabCancerRegistryDataSelection.getModel().getValueAt(row, 0);
            sidebar.showErrorListforEntry(cancerRegistryModel.getErrors(), cancerRegistryModel.getErrorsList());
        }
    }

    /**
     * Kills the global node ^KRMDATA("Tumor",patientID,lfdnr) with the MUMPS K command in the
     * client's UCI. For example, patient 42 and lfdnr 3 give K ^KRMDATA("Tumor",42,3). Remote and
     * MUMPS errors are logged under Sidebar's logger and shown in a dialog, not rethrown, so the
     * caller carries on.
     */
    private void deleteTumor(String lfdnr) {
        String cmd = "K ^KRMDATA(\"Tumor\"," + patientID + "," + lfdnr + ")";
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Der Tumor " + lfdnr + " konnte nicht gelöscht werden.", "Krebsregistermodul", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same as deleteTumor, but for the report node under the "KRM" subscript, e.g. K
     * ^KRMDATA("KRM",42,7). Errors are logged and reported in a dialog naming the lfdnr.
     */
    private void deleteMeldung(String lfdnr) {
        String cmd = "K ^KRMDATA(\"KRM\"," + patientID + "," + lfdnr + ")";
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Die Meldung " + lfdnr + " konnte nicht gelöscht werden.", "Krebsregistermodul", JOptionPane.ERROR_MESSAGE);
        }
    }

    // private methods
    private void toggleCancerButtons(boolean enable) {
        deleteCancerButton.setEnabled(enable);
        createButton.setEnabled(enable);
    }

    /**
     * Enables or disables the three actions that work on a selected report.
     */
    private void toggleButtons(boolean enable) {
        editButton.setEnabled(enable);
        createEndButton.setEnabled(enable);
        deleteButton.setEnabled(enable);
    }

    /**
     * Loads the reports of the tumor at the given row of the tumor table. For an index of 0 or
     * more, it stores the tumor's ID in tumorID, sets the heading, empties the report table and
     * adds one row per 11-field token. It then selects the first report and shows its errors, or
     * disables the report buttons when none came back. A negative index only clears the heading;
     * the report rows and tumorID stay as they were.
     */
    private void fillCancerRegistryData(int selectedIndexCancer) {
        if (selectedIndexCancer >= 0) {
            CancerDataSelectionModel cancerModel = (CancerDataSelectionModel) tabCancerDataSelection.getModel().getValueAt(selectedIndexCancer, 0);
            tumorID = cancerModel.getCancerID();
            headingCancer.setText("Meldungen zu " + cancerModel.getCancer());
            headingCancer.setFont(FontProvider.getInstance().getFont16());
            // hier Datensätze aktualisieren
            if ((tabCancerRegistryDataSelection != null) && (tabCancerRegistryDataSelection.getRowCount() > 0)) {
                // Rows are removed from the last to the first so indexes of the remaining rows
                // stay valid.
                for (int i = tabCancerRegistryDataSelection.getRowCount() - 1; i > -1; --i) {
                    cancerRegistryDataTableModel.removeRow(i);
                }
            }

            String[] cancerRegistryDataOverviewTokens = repository.getCancerRegistryDataOverviewTokens(cancerModel.getCancerID(), patientID);
            for (String token : cancerRegistryDataOverviewTokens) {
                // A row needs exactly 11 fields. The limit -1 keeps trailing empty strings, so a
                // report whose error fields are empty still yields 11 parts and is shown.
                String[] entry = token.split("\\$\\&", -1);
                if (entry.length == 11) {
                    CancerRegistryDataSelectionModel model = new CancerRegistryDataSelectionModel(entry);
                    // The same model fills all ten cells; the renderer chooses the field by
                    // column.
                    cancerRegistryDataTableModel.addRow(new Object[]{model,model,model,model,model,model,model,model,model,model});
                }
            }

            // wenn Tabelleneinträge vorhanden sind, dann den ersten auswählen und zugehörige ErrorList Einträge holen
            if ((tabCancerRegistryDataSelection != null) && (tabCancerRegistryDataSelection.getRowCount() > 0)) {
                toggleButtons(true);
                tabCancerRegistryDataSelection.setRowSelectionInterval(0, 0);
                showErrorListEntry(0);
            } else {
                toggleButtons(false);
            }

        } else {
            headingCancer.setText("");
        }
    }

    /**
     * Selects the first tumor row whose trimmed tumor ID equals cancerID and stops there; the
     * selection listener then loads that tumor's reports. A null or empty cancerID, or no match,
     * leaves the current selection untouched.
     */
    private void selectCancer(String cancerID) {

        if (cancerID == null || cancerID.isEmpty()) {
            return;
        }

        for (int i = 0; i < tabCancerDataSelection.getRowCount(); i++) {
            CancerDataSelectionModel cancerModel = (CancerDataSelectionModel) tabCancerDataSelection.getModel().getValueAt(i, 0);

            if (cancerID.equals(cancerModel.getCancerID().trim())) {
                tabCancerDataSelection.setRowSelectionInterval(i, i);
                return;
            }
        }
    }

    /**
     * Asks the repository for the tumor and report lfdnr of meldungId and acts only on a
     * two-element answer. It selects the tumor row whose lfd. Nr. equals the first element, which
     * reloads the report table through the listener. It then selects the report row whose lfd. Nr.
     * equals the second element and shows its errors. Neither loop stops early, so with duplicate
     * numbers the last matching row stays selected.
     */
    public void showRegistryData(String meldungId) {
        String[] cancerRegistryIndex = repository.getCancerRegistryDataForID(meldungId, patientID);
        if (cancerRegistryIndex.length == 2) {
            String indexTumor = cancerRegistryIndex[0];
            CancerDataSelectionModel cancerModel = null;
            if ((tabCancerDataSelection != null) && (tabCancerDataSelection.getRowCount() > 0)) {
                for (int i = 0; i < tabCancerDataSelection.getRowCount(); i++) {
                    cancerModel = (CancerDataSelectionModel) tabCancerDataSelection.getModel().getValueAt(i, 0);
                    if (indexTumor.equals(cancerModel.getID())) {
                        tabCancerDataSelection.setRowSelectionInterval(i, i);
                    }
                }
            }
            String indexMeldung = cancerRegistryIndex[1];
            CancerRegistryDataSelectionModel cancerRegistryModel = null;
            if ((tabCancerRegistryDataSelection != null) && (tabCancerRegistryDataSelection.getRowCount() > 0)) {
                for (int i = 0; i < tabCancerRegistryDataSelection.getRowCount(); i++) {
                    cancerRegistryModel = (CancerRegistryDataSelectionModel) tabCancerRegistryDataSelection.getModel().getValueAt(i, 0);
                    if (indexMeldung.equals(cancerRegistryModel.getID())) {
                        tabCancerRegistryDataSelection.setRowSelectionInterval(i, i);
                        showErrorListEntry(i);
                    }
                }
            }
        }
    }

    /**
     * Ten report columns in the order the renderer's cases 0 to 9 expect. Cells are never
     * editable, so double-clicks do not start an editor on the model objects.
     */
    private class CancerRegistryDataSelectionTableModel extends DefaultTableModel {

        public CancerRegistryDataSelectionTableModel() {
            super(new Object[][]{},
                    new String[]{"lfd. Nr.", "Meldeanlass", "Diagnose", "Meldung-ID", "erstellt von", "BSNR", "erstellt am", "Meldefrist", "versendet am", "Fehler"});
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * Renders each cell as a new JLabel showing the report field for that column, with two leading
     * spaces as left padding. A value that is not a report model gives an empty label.
     */
    private class CancerRegistryDataSelectionTableCellRenderer extends DefaultTableCellRenderer {

        private final Color stripedColor = new Color(242, 242, 242);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value != null && value instanceof CancerRegistryDataSelectionModel) {
                final CancerRegistryDataSelectionModel cancerRegistryDataSelectionModel = (CancerRegistryDataSelectionModel) value;
                JLabel label = new JLabel();

                switch (column) {
                    case 0: { // laufende Nummer
                        label.setText("  " + cancerRegistryDataSelectionModel.getID());
                        break;
                    }
                    case 1: { // Meldeanlass
                        label.setText("  " + cancerRegistryDataSelectionModel.getMeldungstyp());
                        break;
                    }
                    case 2: { // Diagnose
                        label.setText("  " + cancerRegistryDataSelectionModel.getDiagnose());
                        break;
                    }
                    case 3: { // Meldung-ID
                        label.setText("  " + cancerRegistryDataSelectionModel.getMeldungID());
                        break;
                    }
                    case 4: { // erstellt von
                        label.setText("  " + cancerRegistryDataSelectionModel.getCreatedBy());
                        break;
                    }
                    case 5: { // BSNR
                        label.setText("  " + cancerRegistryDataSelectionModel.getBSNR());
                        break;
                    }
                    case 6: { // erstellt am
                        label.setText("  " + cancerRegistryDataSelectionModel.getCreatedAt());
                        break;
                    }
                    case 7: { // bis zum
                        label.setText("  " + cancerRegistryDataSelectionModel.getToDoUntil());
                        break;
                    }
                    case 8: { // gemeldet am
                        label.setText("  " + cancerRegistryDataSelectionModel.getSentAt());
                        break;
                    }
                    case 9: { // Fehler
                        // A non-empty trimmed error field shows the centered icon with the error
                        // list as tooltip. Otherwise the cell holds a single space and an empty
                        // tooltip.
                        if(!cancerRegistryDataSelectionModel.getErrors().isEmpty()) {
                            label.setIcon(importantIcon);
                            label.setHorizontalAlignment(SwingConstants.CENTER);
                            label.setToolTipText(cancerRegistryDataSelectionModel.getErrorsList());
                        }else {
                            label.setText(" ");
                            label.setToolTipText("");
                        }
                        break;
                    }
                }

                label.setOpaque(true);
                // Rows alternate between white for even indexes and light gray for odd ones; for
                // example, row 3 is gray. A selected row overrides both with the green title color
                // and white text.
                label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);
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
     * Wraps one split report token. Field order: 0 lfd. Nr., 1 Meldung-ID, 2 creator, 3 BSNR, 4
     * creation date, 5 deadline, 6 send date, 7 raw type, 8 diagnosis, 9 error flag text, 10 error
     * list. The array needs eleven elements, which fillCancerRegistryData checks before
     * construction.
     */
    private class CancerRegistryDataSelectionModel {

        private final String[] token;

        public CancerRegistryDataSelectionModel(String[] token) {
            this.token = token;
        }

        public String getID() {
            return token[0];
        }

        public String getMeldungID() {
            return token[1];
        }

        public String getCreatedBy() {
            return token[2];
        }

        public String getBSNR() {
            return token[3];
        }

        public String getCreatedAt() {
            return token[4];
        }

        public String getToDoUntil() {
            return token[5];
        }

        public String getSentAt() {
            return token[6].trim();
        }

        /**
         * Turns the raw type in field 7 into an entry of the Meldeanlass list. The trimmed value
         * goes through getReportingType, and the first list entry that contains the result is
         * returned. A null or empty result, or no entry containing it, falls back to entry 0. For
         * example, with a list [A, B, C] where only C contains the mapped value, the loop stops at
         * i = 2 and returns C. The list must not be empty.
         */
        private String getMeldungstyp() {
            String value = token[7];
            value = value.trim();
            value = ComboBoxUtility.getInstance().getReportingType(value, false);
            String[] array = ComboBoxUtility.getInstance().fillMeldungstyp();
            int index = 0;
            if (value==null || value.isEmpty()) {
                index = 0;
            } else {
                for (int i = 0; i < array.length; i++) {
                    if (array[i].contains(value)) {
                        index = i;
                        break;
                    }
                }
            }
            return array[index];
        }

        public String getDiagnose() {
            return token[8];
        }

        public String getErrors() {
            return token[9].trim();
        }

        public String getErrorsList() {
            return token[10];
        }

    }

    /**
     * Five tumor columns in the order the tumor renderer's cases 0 to 4 expect; cells are never
     * editable.
     */
    private class CancerDataSelectionTableModel extends DefaultTableModel {

        public CancerDataSelectionTableModel() {
            super(new Object[][]{},
                    new String[]{"lfd. Nr.", "Tumor", "Lokalisation", "Datum", "Tumor-ID"});
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * Renders each tumor cell as a new padded JLabel for the column's field, with the same
     * striping and selection colors as the report table. The date is trimmed again after
     * conversion.
     */
    private class CancerRegistrySelectionTableCellRenderer extends DefaultTableCellRenderer {

        private final Color stripedColor = new Color(242, 242, 242);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value != null && value instanceof CancerDataSelectionModel) {
                final CancerDataSelectionModel cancerRegistrySelectionModel = (CancerDataSelectionModel) value;
                JLabel label = new JLabel();

                switch (column) {
                    case 0: {
                        label.setText("  " + cancerRegistrySelectionModel.getID());
                        break;
                    }
                    case 1: {
                        label.setText("  " + cancerRegistrySelectionModel.getCancer());
                        break;
                    }
                    case 2: {
                        label.setText("  " + cancerRegistrySelectionModel.getLocalisation());
                        break;
                    }
                    case 3: {
                        label.setText("  " + cancerRegistrySelectionModel.getCancerDate().trim());
                        break;
                    }
                    case 4: {
                        label.setText("  " + cancerRegistrySelectionModel.getCancerID());
                        break;
                    }
                }

                label.setOpaque(true);
                label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);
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
     * Wraps one five-field tumor token: 0 lfd. Nr., 1 tumor text, 2 localisation, 3 ISO 8601 date,
     * 4 tumor ID. showRegistryData matches on field 0, while selectCancer and tumorID use field 4.
     */
    private class CancerDataSelectionModel {

        private final String[] token;

        public CancerDataSelectionModel(String[] token) {
            this.token = token;
        }

        public String getID() {
            return token[0];
        }

        public String getCancer() {
            return token[1];
        }

        public String getLocalisation() {
            return token[2];
        }

        /**
         * Converts the trimmed ISO 8601 date in field 3 into the format the date chooser uses; the
         * edit action passes this converted value to the tumor form.
         */
        public String getCancerDate() {
            return DateUtility.getInstance().convertISO8601FormatToDateChooserFormat(token[3].trim());
        }

        public String getCancerID() {
            return token[4];
        }
    }
}
