/*
 * Shows the stored eMP data profiles in a seven-column, read-only table and lets the user add,
 * edit, delete or pick one before the sidebar moves on to the medication plan forms. Each row
 * holds the same profile object in every cell, and the cell renderer and the tooltip listener
 * choose which agreement field to show from the model column index. On construction the panel
 * loads profiles from ProfileMPRepository and reselects the one whose ID RegistryRepository last
 * stored. Edit, delete and select are enabled only while a row is selected. Picking a profile
 * stores its ID, hands the profile to ProfileMP and calls the sidebar's showMediPlanData, while
 * "Kein Profil" clears ProfileMP and calls showMediPlanConsentData. The sidebar gets null in
 * create mode and otherwise the string given to setXmlString, so that setter must run before
 * either button is pressed.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy.DataProfileMPDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.CenterPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.persistence.ProfileMPRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.RegistryRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.notfall.tools.MediPlanDataProfile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class ProfileMPPanel extends JPanel {
    private final EVAClientInterface evaClient;
    private final Sidebar sidebar;
    /**
     * Set when the remembered profile is reselected in init or when the select button is pressed,
     * and set back to null by the "Kein Profil" button.
     */
    private MediPlanDataProfile currentProfile = null;
    private ProfileTableModel profileTableModel;
    private JTable profileTable;
    private JButton updateButton;
    private JButton deleteButton;
    private JButton selectProfileButton;
    /**
     * True while a table row is selected. init reads it once at its end, because the initial
     * reselection happens before the selection listener exists.
     */
    private boolean profileSelected = false;
    /**
     * Chooses the heading text, which is fixed during init, and decides whether the sidebar
     * receives null or xmlString when a button is pressed.
     */
    private boolean isCreateMediPlanData;
    /**
     * Passed to the sidebar only in edit mode. It stays null until setXmlString is called.
     */
    private String xmlString;

    /**
     * Builds the whole panel at once. Building reads both repositories, registers the select
     * button as the main frame's default button and switches the sidebar's cancel action.
     */
    public ProfileMPPanel(EVAClientInterface evaClient, Sidebar sidebar, boolean createMediPlanData) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.isCreateMediPlanData = createMediPlanData;
        init();
    }

    private void init() {
        // The outer horizontal box holds the vertical content column followed by glue, which keeps
        // the column at the left edge when the panel is wider.
        BoxLayout xContainer = new BoxLayout(this, BoxLayout.X_AXIS);
        this.setLayout(xContainer);

        JPanel yContainer = new JPanel();
        BoxLayout yContainerBoxLayout = new BoxLayout(yContainer, BoxLayout.Y_AXIS);
        yContainer.setLayout(yContainerBoxLayout);
        yContainer.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        // heading
        JPanel headingRowSection = new JPanel();
        BoxLayout headingRowSectionBoxLayout = new BoxLayout(headingRowSection, BoxLayout.X_AXIS);
        headingRowSection.setLayout(headingRowSectionBoxLayout);

        String heading = "Erstelle eMP: Profil auswählen";
        // Only the heading depends on the mode here. Calling setIsCreateMediPlanData later leaves
        // this text unchanged.
        if (!this.isCreateMediPlanData) {
            heading = "Editiere eMP: Profil auswählen";
        }

        JLabel headingLabel = new JLabel(heading);
        headingLabel.setFont(FontProvider.getInstance().getFont20());
        headingRowSection.add(headingLabel);
        headingRowSection.add(Box.createGlue());

        // first button row
        JPanel firstButtonRowSection = new JPanel();
        BoxLayout firstButtonRowSectionBoxLayout = new BoxLayout(firstButtonRowSection, BoxLayout.X_AXIS);
        firstButtonRowSection.setLayout(firstButtonRowSectionBoxLayout);

        firstButtonRowSection.add(Box.createGlue());

        JButton createButton = new JButton(new CreateAction());
        firstButtonRowSection.add(createButton);

        updateButton = new JButton(new UpdateAction());
        firstButtonRowSection.add(updateButton);

        deleteButton = new JButton(new DeleteAction());
        firstButtonRowSection.add(deleteButton);

        // table
        JPanel tableSection = new JPanel();
        BoxLayout tableSectionBoxLayout = new BoxLayout(tableSection, BoxLayout.X_AXIS);
        tableSection.setLayout(tableSectionBoxLayout);

        profileTableModel = new ProfileTableModel();
        profileTable = new JTable(profileTableModel);
        // Each row is twice the default height, which the viewport calculation below then uses for
        // its ten-row height.
        profileTable.setRowHeight(profileTable.getRowHeight() * 2);
        // Single selection matters because every action reads only getSelectedRow.
        profileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        for (MediPlanDataProfile profile : ProfileMPRepository.getInstance().readProfiles()) {
            // The same profile fills all seven cells, so the renderer and the tooltip can get the
            // whole object from any column. The array length must match the seven column names.
            profileTableModel.addRow(new Object[]{profile, profile, profile, profile, profile, profile, profile});
        }
        // Column widths are measured from a fresh repository read, not from the rows just added to
        // the model.
        setColumnWidth();
        // Adds a quarter to the width and makes room for ten rows. For example, 800 px of columns
        // and 32 px rows give a 1000 x 320 visible size.
        profileTable.setPreferredScrollableViewportSize(new Dimension((int) (Float.valueOf(profileTable.getPreferredSize().width) * 1.25f), profileTable.getRowHeight() * 10));
        JScrollPane tableScrollPane = new JScrollPane(profileTable);
        tableScrollPane.setPreferredSize(profileTable.getPreferredScrollableViewportSize());

        // Compares the stored ID with each row's profile ID. If nothing matches, no row is
        // selected and the three buttons stay disabled.
        String lastSelectedProfile = RegistryRepository.getInstance().read();
        if (lastSelectedProfile != null) {
            for (int row = 0; row < profileTableModel.getRowCount(); row++) {
                MediPlanDataProfile profile = (MediPlanDataProfile) profileTableModel.getValueAt(row, 0);
                if (profile.getID().equals(lastSelectedProfile)) {
                    profileTable.setRowSelectionInterval(row, row);
                    // The focus request is deferred with invokeLater, so it runs on the event
                    // thread after init has returned.
                    SwingUtilities.invokeLater(() -> profileTable.requestFocusInWindow());
                    currentProfile = profile;
                    profileSelected = true;
                    break;
                }
            }
        }

        // The model reports Object.class for every column, so this single renderer draws all seven
        // columns.
        profileTable.setDefaultRenderer(Object.class, new DataProfileManagementTableCellRenderer());
        // The table has one tooltip text, which is rewritten on each mouse move to the hovered
        // cell's field. Outside any row the previous text is kept.
        profileTable.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                Point point = e.getPoint();
                int row = profileTable.rowAtPoint(point);
                if (row == -1) {
                    return;
                }
                String tooltipText;
                int column = profileTable.columnAtPoint(point);
                // Switching on the model index keeps each tooltip matched to its header if columns
                // are dragged. Reading the cell with the view index still returns the right
                // profile, because every cell of a row holds the same object.
                switch (profileTable.convertColumnIndexToModel(column)) {
                    case 0 ->
                            tooltipText = ((MediPlanDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getDoctorFirstName();
                    case 1 ->
                            tooltipText = ((MediPlanDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getDoctorLastName();
                    case 2 ->
                            tooltipText = ((MediPlanDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getStreet();
                    case 3 ->
                            tooltipText = ((MediPlanDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getHouseNumber();
                    case 4 ->
                            tooltipText = ((MediPlanDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getZip();
                    case 5 ->
                            tooltipText = ((MediPlanDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getTown();
                    case 6 ->
                            tooltipText = ((MediPlanDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getHomeNationalCode();
                    default -> tooltipText = "";
                }
                profileTable.setToolTipText(tooltipText);
            }
        });

        tableSection.add(tableScrollPane);

        // second button row
        JPanel secondButtonRowSection = new JPanel();
        BoxLayout secondButtonRowSectionBoxLayout = new BoxLayout(secondButtonRowSection, BoxLayout.X_AXIS);
        secondButtonRowSection.setLayout(secondButtonRowSectionBoxLayout);

        secondButtonRowSection.add(Box.createGlue());

        JButton noProfileButton = new JButton("Kein Profil");
        noProfileButton.setMnemonic(KeyEvent.VK_K);
        // Continues without a profile. ProfileMP is cleared and the consent form is shown instead
        // of the medication plan form.
        noProfileButton.addActionListener(e -> {
            currentProfile = null;
            ProfileMP.clearData();
            sidebar.switchCancelButtonAction(CenterPanel.CANCEL_MEDIPLANDATAFORMS_ACTION);
            if (isCreateMediPlanData) {
                sidebar.showMediPlanConsentData(null);
            } else {
                sidebar.showMediPlanConsentData(xmlString);
            }
            // Per the note in DeleteAction, this event clears the table selection, which in turn
            // disables the three selection-dependent buttons.
            profileTableModel.fireTableDataChanged();
        });
        secondButtonRowSection.add(noProfileButton);

        selectProfileButton = new JButton("Profil auswählen");
        selectProfileButton.setMnemonic(KeyEvent.VK_A);
        selectProfileButton.addActionListener(e -> {
            // The button is enabled only while a row is selected, so getSelectedRow is not -1
            // here. Enter in the table and the frame's default-button binding both go through this
            // same button.
            currentProfile = (MediPlanDataProfile) profileTableModel.getValueAt(profileTable.getSelectedRow(), 0);
            // Stores the chosen profile's ID so that the next construction of this panel reselects
            // it.
            RegistryRepository.getInstance().write(currentProfile.getID());
            ProfileMP.injectDataMPFromMumpsConstructor(currentProfile);
            sidebar.switchCancelButtonAction(CenterPanel.CANCEL_MEDIPLANDATAFORMS_ACTION);
            if (isCreateMediPlanData) {
                sidebar.showMediPlanData(null);
            } else {
                sidebar.showMediPlanData(xmlString);
            }
            profileTableModel.fireTableDataChanged();
        });
        selectProfileButton.setEnabled(false);
        // Enter anywhere in the main frame presses this button once it is enabled.
        evaClient.getMainFrame().getRootPane().setDefaultButton(selectProfileButton);
        // Key listeners run before JTable's own key bindings. Consuming Enter here therefore stops
        // the table from moving the selection to the next row, so the row that was selected is the
        // one chosen.
        profileTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    selectProfileButton.doClick();
                    event.consume();
                }
            }
        });
        secondButtonRowSection.add(selectProfileButton);

        // selection listener
        profileTable.getSelectionModel().addListSelectionListener(e -> {
            profileSelected = profileTable.getSelectedRow() != -1;
            updateButton.setEnabled(profileSelected);
            deleteButton.setEnabled(profileSelected);
            selectProfileButton.setEnabled(profileSelected);
        });
        // Covers a reselection made in init, since the listener above was added after it and never
        // saw that event.
        if (profileSelected) {
            updateButton.setEnabled(true);
            deleteButton.setEnabled(true);
            selectProfileButton.setEnabled(true);
        }

        JLabel spacer = new JLabel();
        spacer.setPreferredSize(new Dimension(0, 10));
        spacer.setSize(new Dimension(0, 10));

        // assemble
        this.add(yContainer);
        this.add(Box.createGlue());
        // Height in pixels of each gap between the heading, the button rows and the table.
        int verticalSpacerSize = 10;
        yContainer.add(headingRowSection);
        yContainer.add(createSpacer(0, verticalSpacerSize));
        yContainer.add(firstButtonRowSection);
        yContainer.add(createSpacer(0, verticalSpacerSize));
        yContainer.add(tableSection);
        yContainer.add(createSpacer(0, verticalSpacerSize));
        yContainer.add(secondButtonRowSection);

        // Switched again at the end, and also by each button handler before the sidebar changes
        // its view.
        sidebar.switchCancelButtonAction(CenterPanel.CANCEL_MEDIPLANDATAFORMS_ACTION);
    }

    /**
     * Sets both the preferred and the current size, so the BoxLayout column gets a fixed gap of
     * the given size.
     */
    private JLabel createSpacer(int width, int height) {
        JLabel spacer = new JLabel();
        spacer.setPreferredSize(new Dimension(width, height));
        spacer.setSize(new Dimension(width, height));
        return spacer;
    }

    /**
     * Measures every agreement field of every stored profile with the panel's font and keeps the
     * widest per column. Each column then gets padding equal to the width of "@@@@". Example: a
     * widest last name of 90 px and a padding width of 40 px give a 130 px column. Because the
     * table's preferred size is fixed to the sum of these widths times the row count, it must be
     * called again after rows change.
     */
    private void setColumnWidth() {
        // The seven slots line up with the seven strings collected for each profile and with the
        // seven model columns.
        int[] maxColumnWidth = new int[7];
        for (int i = 0; i < maxColumnWidth.length; ++i) {
            maxColumnWidth[i] = 0;
        }

        for (MediPlanDataProfile profile : ProfileMPRepository.getInstance().readProfiles()) {
            ArrayList<String> columns = new ArrayList<>();
            columns.add(profile.getAgreement().getDoctorFirstName());
            columns.add(profile.getAgreement().getDoctorLastName());
            columns.add(profile.getAgreement().getStreet());
            columns.add(profile.getAgreement().getHouseNumber());
            columns.add(profile.getAgreement().getZip());
            columns.add(profile.getAgreement().getTown());
            columns.add(profile.getAgreement().getHomeNationalCode());

            int currentColumnIndex = 0;
            for (String column : columns) {
                int currentStringWidth = getFontMetrics(getFont()).stringWidth(column);
                if (maxColumnWidth[currentColumnIndex] < currentStringWidth) {
                    maxColumnWidth[currentColumnIndex] = currentStringWidth;
                }
                ++currentColumnIndex;
            }
        }

        int accumulatedWidth = 0;
        for (int i = 0; i < maxColumnWidth.length; ++i) {
            // Padding added to every column, including columns where no text was measured.
            maxColumnWidth[i] += getFontMetrics(getFont()).stringWidth("@@@@");
            profileTable.getColumnModel().getColumn(i).setPreferredWidth(maxColumnWidth[i]);
            accumulatedWidth += maxColumnWidth[i];
        }

        // A fixed preferred size for the table. The viewport calculation in init derives its width
        // from this value.
        profileTable.setPreferredSize(new Dimension(accumulatedWidth, profileTable.getRowHeight() * profileTable.getRowCount()));
    }

    /**
     * Starts with zero rows and the seven German headers. Refusing edits keeps double-clicks from
     * opening an editor that could replace a cell's profile object.
     */
    private class ProfileTableModel extends DefaultTableModel {
        public ProfileTableModel() {
            super(new String[]{
                    "Vorname", "Nachname", "Strasse",
                    "Hausnr", "PLZ", "Ort", "Wohnsitzländercode"
            }, 0);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /**
     * Returns a new label for each cell. For a profile value, the agreement field is chosen by
     * model column and trimmed. Any other value gives an empty label.
     */
    private class DataProfileManagementTableCellRenderer extends DefaultTableCellRenderer {
        private final Color stripedColor = new Color(242, 242, 242);
        /**
         * The left text gap scales with the client's font size factor. For example, a factor of
         * 1.5 gives (int) 7.5 = 7 px.
         */
        private final Border textGapBorder = BorderFactory.createEmptyBorder(0, (int) (5f * evaClient.getFontSizeFactor()), 0, 0);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value != null && value instanceof MediPlanDataProfile dataProfile) {
                JLabel label = new JLabel();
                switch (table.convertColumnIndexToModel(column)) {
                    case 0 -> label.setText(dataProfile.getAgreement().getDoctorFirstName());
                    case 1 -> label.setText(dataProfile.getAgreement().getDoctorLastName());
                    case 2 -> label.setText(dataProfile.getAgreement().getStreet());
                    case 3 -> label.setText(dataProfile.getAgreement().getHouseNumber());
                    case 4 -> label.setText(dataProfile.getAgreement().getZip());
                    case 5 -> label.setText(dataProfile.getAgreement().getTown());
                    case 6 -> label.setText(dataProfile.getAgreement().getHomeNationalCode());
                }
                label.setText(label.getText().trim());
                label.setBorder(textGapBorder);
                label.setOpaque(true);
                // Stripes by view row, with even rows white and odd rows light grey. A selected
                // row overrides both with the green title color and white text.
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
     * Opens DataProfileMPDialog with no profile and reads its result as soon as the constructor
     * returns. A null result leaves the table unchanged.
     */
    private class CreateAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add-user");

        public CreateAction() {
            super.putValue(NAME, "Hinzufügen");
            super.putValue(MNEMONIC_KEY, KeyEvent.VK_H);
            super.putValue(SHORT_DESCRIPTION, "Profil hinzufügen");
            super.putValue(SMALL_ICON, icon);
            super.putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DataProfileMPDialog dataProfileDialog = new DataProfileMPDialog(null, evaClient, null);
            if (dataProfileDialog.getDataProfile() != null) {
                profileTableModel.addRow(new Object[]{
                        dataProfileDialog.getDataProfile(), dataProfileDialog.getDataProfile(),
                        dataProfileDialog.getDataProfile(), dataProfileDialog.getDataProfile(),
                        dataProfileDialog.getDataProfile(), dataProfileDialog.getDataProfile(),
                        dataProfileDialog.getDataProfile()
                });
                // Fired before selecting the new row, because this event clears the selection.
                profileTableModel.fireTableDataChanged();
                profileTable.clearSelection();
                // Selects the appended last row through the selection model, which enables the
                // buttons through the selection listener. Widths are then remeasured from the
                // repository.
                profileTable.getSelectionModel().addSelectionInterval(profileTable.getRowCount() - 1, profileTable.getRowCount() - 1);
                setColumnWidth();
            }
        }
    }

    /**
     * Opens the dialog with the selected row's profile, then writes the dialog's result into every
     * cell of that row. This keeps the rule that all cells of a row hold one object, and
     * setValueAt repaints the row.
     */
    private class UpdateAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "user-properties");

        public UpdateAction() {
            super.putValue(NAME, "Bearbeiten");
            super.putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            super.putValue(SHORT_DESCRIPTION, "Profil bearbeiten");
            super.putValue(SMALL_ICON, icon);
            super.putValue(LARGE_ICON_KEY, icon);
            // Disabled until a row is selected. The button built from this action follows the
            // action's enabled state.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DataProfileMPDialog dataProfileDialog = new DataProfileMPDialog(null, evaClient, (MediPlanDataProfile) profileTableModel.getValueAt(profileTable.getSelectedRow(), 0));
            for (int column = 0; column < profileTableModel.getColumnCount(); ++column) {
                profileTableModel.setValueAt(dataProfileDialog.getDataProfile(), profileTable.getSelectedRow(), column);
            }
        }
    }

    /**
     * Asks for confirmation and deletes the selected profile from the repository. Only a returned
     * "2" proceeds to the deletion.
     */
    private class DeleteAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-remove-user");

        public DeleteAction() {
            super.putValue(NAME, "Löschen");
            super.putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            super.putValue(SHORT_DESCRIPTION, "Profil löschen");
            super.putValue(SMALL_ICON, icon);
            super.putValue(LARGE_ICON_KEY, icon);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedRow = profileTable.getSelectedRow();
            // The profile is read before the dialog opens, so the message shows the name, ZIP code
            // and town of the row being deleted.
            MediPlanDataProfile profile = (MediPlanDataProfile) profileTableModel.getValueAt(selectedRow, 0);
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                    "eMP",
                    "Profil löschen",
                    "<html>Möchten Sie das folgende Profil dauerhaft löschen?<br><br>" +
                            profile.getAgreement().getDoctorFirstName() + " " + profile.getAgreement().getDoctorLastName() +
                            " – " + profile.getAgreement().getZip() + " " + profile.getAgreement().getTown(),
                    "1",
                    true,
                    null);

            if (choice.equals("2")) {
                // The repository is changed first, and the table row is removed only if that
                // deletion reports success, so the table never drops a profile that is still
                // stored.
                boolean deleteSucceed = ProfileMPRepository.getInstance().deleteProfile(profile.getID());
                if (deleteSucceed) {
                    profileTableModel.removeRow(selectedRow);
                    if (profileTableModel.getRowCount() > 0) {
                        // The data-changed event clears the table's selection, so it is fired
                        // before the row is selected.
                        profileTableModel.fireTableDataChanged();
                        profileTable.clearSelection();
                        // Keeps the selection at the same position, or on the new last row.
                        // Example: with 5 rows, deleting row 4 leaves 4 rows and min(3, 4) = 3
                        // selects the new last row. Deleting row 1 selects min(3, 1) = 1, the row
                        // that moved up.
                        profileTable.getSelectionModel().addSelectionInterval(Math.min(profileTable.getRowCount() - 1, selectedRow), Math.min(profileTable.getRowCount() - 1, selectedRow));
                    }
                } else {
                    // On failure the row stays in the table and only this message is shown.
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                            "Löschen fehlgeschlagen",
                            "Profil konnte nicht gelöscht werden",
                            "<html>Das ausgewählte " +
                                    "Profil konnte nicht gelöscht werden.<br>" +
                                    "Bitte versuchen Sie es später erneut.</html>");
                }
            }
        }
    }

    /**
     * Affects only later button presses, where it decides whether the sidebar receives null or
     * xmlString. The heading keeps the mode given to the constructor.
     */
    public void setIsCreateMediPlanData(boolean value) {
        this.isCreateMediPlanData = value;
    }

    /**
     * Stored for later "Kein Profil" and select presses, which pass it to the sidebar only when
     * the panel is not in create mode.
     */
    public void setXmlString(String xmlString) {
        this.xmlString = xmlString;
    }
}
