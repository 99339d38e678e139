package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.dialogs.legacy.DataProfileDialog;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.persistence.ProfileRepository;
import de.dalredor.EVAClient.module.krebsregister.persistence.RegistryRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.KRMDataProfile;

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

/**
 * Form that lets the user choose a user profile which should be used from now on while creating data.
 */
public class ProfilePanel extends JPanel {
    private final EVAClientInterface evaClient;

    private final Sidebar sidebar;

    private KRMDataProfile currentProfile = null;
    private final ProfileTableModel profileTableModel = new ProfileTableModel();
    private final JTable tabProfile = new JTable(profileTableModel);
    private JButton updateButton;
    private JButton deleteButton;
    private JButton selectProfileButton;

    private boolean profileSelected = false;

    private boolean isCreateData;
    private final boolean isPatient0;
    private final boolean copyDataFromID;
    private final String tumorID;

    // data of the edited report, passed on to the sidebar when editing
    private String lfdnr;
    private String meldungID;
    private String createdAt;

    /**
     * Constructs the profile panel which is used for creating, editing and removing profiles and
     * choosing a user profile while creating data.
     *
     * @param evaClient The clients main class.
     * @param sidebar Instance of Sidebar for passing this through to success/cancellation page methods.
     * @param createData Flag if the user is in data creation mode.
     */
    public ProfilePanel(EVAClientInterface evaClient, Sidebar sidebar, boolean createData, boolean isPatient0, boolean copyDataFromID, String tumorID) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.isCreateData = createData;
        this.isPatient0 = isPatient0;
        this.copyDataFromID = copyDataFromID;
        this.tumorID = tumorID;


        init();
    }

    /**
     * Constructs the profile panel which is used for creating, editing and removing profiles and
     * choosing a user profile while creating data.
     *
     * @param evaClient The clients main class.
     * @param sidebar Instance of Sidebar for passing this through to success/cancellation page methods.
     * @param createData Flag if the user is in data creation mode.
     * @param patientID The patient ID which is set at the client.
     */
    public ProfilePanel(EVAClientInterface evaClient, Sidebar sidebar, boolean createData, boolean isPatient0, long patientID, boolean copyDataFromID, String tumorID) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.isCreateData = createData;
        this.isPatient0 = isPatient0;
        // The patient ID is set on the client before init builds the panel.
        this.evaClient.setPatientID(patientID);
        this.copyDataFromID = copyDataFromID;
        this.tumorID = tumorID;


        init();
    }

    public void setLfdnr(String lfdnr) {
        this.lfdnr = lfdnr;
    }

    public void setMeldungID(String meldungID) {
        this.meldungID = meldungID;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    private void init() {
        // X container panel
        BoxLayout xContainer = new BoxLayout(this, BoxLayout.X_AXIS);
        this.setLayout(xContainer);

        // Y container panel
        JPanel yContainer = new JPanel();
        BoxLayout yContainerBoxLayout = new BoxLayout(yContainer, BoxLayout.Y_AXIS);
        yContainer.setLayout(yContainerBoxLayout);
        yContainer.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        // Heading section
        JPanel headingRowSection = new JPanel();
        BoxLayout headingRowSectionBoxLayout = new BoxLayout(headingRowSection, BoxLayout.X_AXIS);
        headingRowSection.setLayout(headingRowSectionBoxLayout);

        String heading = "Erstelle Krebsregistermeldung: Profil auswählen";
        if (!isCreateData) {
            heading = "Editiere Krebsregistermeldung: Profil auswählen";
        }
        // The overview mode overrides both create and edit headings.
        if (isPatient0) {
            heading = "Übersicht Melder";
        }

        JLabel headingLabel = new JLabel(heading);
        headingLabel.setFont(FontProvider.getInstance().getFont20());
        headingRowSection.add(headingLabel);
        headingRowSection.add(Box.createGlue());

        // First button row section
        JPanel firstButtonRowSection = new JPanel();
        BoxLayout firstButtonRowSectionBoxLayout = new BoxLayout(firstButtonRowSection, BoxLayout.X_AXIS);
        firstButtonRowSection.setLayout(firstButtonRowSectionBoxLayout);
        firstButtonRowSection.add(Box.createGlue());

        // Toolbar

        // Create button
        JButton createButton = new JButton(new CreateAction());
        firstButtonRowSection.add(createButton);
        // Edit button
        updateButton = new JButton(new UpdateAction());
        firstButtonRowSection.add(updateButton);
        // Delete button
        deleteButton = new JButton(new DeleteAction());
        firstButtonRowSection.add(deleteButton);

        // Table section
        JPanel tableSection = new JPanel();
        BoxLayout tableSectionBoxLayout = new BoxLayout(tableSection, BoxLayout.X_AXIS);
        tableSection.setLayout(tableSectionBoxLayout);
        tabProfile.setRowHeight(tabProfile.getRowHeight() * 2);
        tabProfile.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Generating profile list for table model
        for (KRMDataProfile profile : ProfileRepository.getInstance().readProfiles()) {
            // Every cell of a row holds the same profile object, and the renderer picks the field
            // to show from the column index. The seven entries must match the seven headers, the
            // array size in setColumnWidth and the loop in UpdateAction.
            profileTableModel.addRow(new Object[] {profile, profile, profile, profile, profile, profile, profile});
        }
        setColumnWidth();

        // The visible height is fixed at ten rows. For example, a row height of 16 doubled to 32
        // gives 320 px.
        tabProfile.setPreferredScrollableViewportSize(new Dimension(
                tabProfile.getPreferredSize().width,
                tabProfile.getRowHeight() * 10
        ));

        // Generate table scroll pane wrapper
        JScrollPane tableScrollPane = new JScrollPane(tabProfile);
        // The scroll pane starts at the table's size, so the whole width and ten rows are shown.
        tableScrollPane.setPreferredSize(tabProfile.getPreferredScrollableViewportSize());

        // Read from registry the last used profile
        String lastSelectedProfile = RegistryRepository.getInstance().read();

        // With no stored ID, or an ID matching no row, nothing is preselected and the buttons stay
        // disabled.
        if (lastSelectedProfile != null) {
            for (int row = 0; row < profileTableModel.getRowCount(); row++) {
                // Column 0 is enough because every cell in the row holds the same profile.
                KRMDataProfile profile = (KRMDataProfile) profileTableModel.getValueAt(row,0);

                if (profile.getID().equals(lastSelectedProfile)) {
                    tabProfile.setRowSelectionInterval(row, row);
                    // The focus request is deferred until after the current event has finished, so
                    // it runs once the constructor has returned and the panel can be placed in the
                    // window.
                    SwingUtilities.invokeLater(() -> tabProfile.requestFocusInWindow());
                    currentProfile = profile;
                    profileSelected = true;
                    break;
                }
            }
        }

        // Set cell renderer and tooltip listener for table
        tabProfile.setDefaultRenderer(Object.class,new DataProfileManagementTableCellRenderer());
        tabProfile.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent evt)
            {
                Point p = evt.getPoint();
                int row = tabProfile.rowAtPoint(p);
                // Below the last row rowAtPoint returns -1, and the previous tooltip stays.
                if (row == -1) // no row
                    return; // use last value
                int column = tabProfile.columnAtPoint(p);
                String tooltipText;
                switch (column) {
                    case 0:
                        tooltipText = ((KRMDataProfile)profileTableModel.getValueAt(row, column)).getRecord().getName();
                        break;
                    case 1:
                        tooltipText = ((KRMDataProfile)profileTableModel.getValueAt(row, column)).getRecord().getZip() + " " + ((KRMDataProfile)profileTableModel.getValueAt(row, column)).getRecord().getCity();
                        break;
                    case 2:
                        tooltipText = ((KRMDataProfile)profileTableModel.getValueAt(row, column)).getRecord().getBsnr();
                        break;
                    case 3:
                        tooltipText = ((KRMDataProfile)profileTableModel.getValueAt(row, column)).getRecord().getLanr();
                        break;
                    case 4:
                        tooltipText = ((KRMDataProfile)profileTableModel.getValueAt(row, column)).getRecord().getIknr();
                        break;
                    case 5:
                        tooltipText = ((KRMDataProfile)profileTableModel.getValueAt(row, column)).getRecord().getMelderID();
                        break;
                    // Column 6 (Benutzergruppe) gets no tooltip.
                    default:
                        tooltipText = "";
                        break;
                }

                tabProfile.setToolTipText(tooltipText);
            }

        });

        // Add scroll pane to table and add table to layout
        tableSection.add(tableScrollPane);

        // Second button row section
        JPanel secondButtonRowSection = new JPanel();
        BoxLayout secondButtonRowSectionBoxLayout = new BoxLayout(secondButtonRowSection, BoxLayout.X_AXIS);
        secondButtonRowSection.setLayout(secondButtonRowSectionBoxLayout);
        secondButtonRowSection.add(Box.createGlue());

        // No profile button
        JButton noProfileButton = new JButton("Kein Profil");
        noProfileButton.setMnemonic('K');
        noProfileButton.addActionListener(e -> {
            // Clear lastly created current profile
            currentProfile = null;
            Profile.clearData();

           sidebar.switchCancelButtonAction(1);

            if (isCreateData) {
                // In create mode no report data is passed on.
                sidebar.showCancerRegistryData(null, null, null, null, copyDataFromID, tumorID);
            } else {
                // In edit mode the values given through the setters are passed on. They stay null
                // if the setters were not called before the button is clicked.
                sidebar.showCancerRegistryData(lfdnr, meldungID, createdAt, "", copyDataFromID, tumorID);
            }

            profileTableModel.fireTableDataChanged();
        });
        secondButtonRowSection.add(noProfileButton);

        // Select profile button
        selectProfileButton = new JButton("Profil auswählen");
        selectProfileButton.setMnemonic('A');
        selectProfileButton.addActionListener(e -> {
            // This relies on the button being enabled only while a row is selected. With no
            // selection getSelectedRow returns -1 and getValueAt on the model would throw.
            currentProfile = (KRMDataProfile) profileTableModel.getValueAt(tabProfile.getSelectedRow(), 0);
            // Storing the ID lets the next panel built by init preselect this profile through the
            // registry lookup.
            RegistryRepository.getInstance().write(currentProfile.getID());
            Profile.injectDataFromMumpsConstructor(currentProfile);

            sidebar.switchCancelButtonAction(1);

            if(isCreateData) {
                sidebar.showCancerRegistryData(null, null, null, null, copyDataFromID, tumorID);
            }else{
                sidebar.showCancerRegistryData(lfdnr, meldungID, createdAt, "", copyDataFromID, tumorID);
            }
            // This full data-changed event also clears the table selection, so the select, edit
            // and delete buttons are disabled again until a row is picked.
            profileTableModel.fireTableDataChanged();
        });

        // In the overview mode only create, edit and delete remain, so no profile can be chosen
        // here.
        if (isPatient0) {
            selectProfileButton.setVisible(false);
            noProfileButton.setVisible(false);
        }

        // Disable select profile button initially since no profile is selected yet and there is a profile listener triggering
        // to update button states based on profile selection and that wouldn't be initialized at this point of time
        selectProfileButton.setEnabled(false);

        // Enter anywhere in the main frame that does not consume it triggers profile selection.
        evaClient.getMainFrame().getRootPane().setDefaultButton(selectProfileButton);

        // The key listener runs before JTable's own Enter binding, so consuming the event stops
        // the table from moving the selection to the next row. A disabled button ignores doClick,
        // so Enter does nothing while no row is selected.
        tabProfile.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    selectProfileButton.doClick();
                    e.consume();
                }
            }
        });

        secondButtonRowSection.add(selectProfileButton);

        // Add selection listener for table
        tabProfile.getSelectionModel().addListSelectionListener(e -> {
            // -1 means no row is selected.
            profileSelected = tabProfile.getSelectedRow() != -1;

            // Set enabled/disabled state for toolbar buttons depending on selection state
            updateButton.setEnabled(profileSelected);
            deleteButton.setEnabled(profileSelected);
            selectProfileButton.setEnabled(profileSelected);
        });

        // Check if a profile is initially selected
        if (this.profileSelected) {
            updateButton.setEnabled(true);
            deleteButton.setEnabled(true);
            selectProfileButton.setEnabled(true);
        }

        JLabel spacer = new JLabel();
        spacer.setPreferredSize(new Dimension(0, 10));
        spacer.setSize(new Dimension(0, 10));

        // Glue everything together
        add(yContainer);
        add(Box.createGlue());

        yContainer.add(headingRowSection);
        yContainer.add(createSpacer(0, 10));
        yContainer.add(firstButtonRowSection);
        yContainer.add(createSpacer(0, 10));
        yContainer.add(tableSection);
        yContainer.add(createSpacer(0, 10));
        yContainer.add(secondButtonRowSection);

        // The cancel action depends on the mode. The same call with 1 is made when a profile, or
        // no profile, is chosen.
        if(isPatient0){
            this.sidebar.switchCancelButtonAction(0);
        }else {
            this.sidebar.switchCancelButtonAction(4);
        }
    }

    private JLabel createSpacer(int width, int height){
        JLabel spacer = new JLabel();
        spacer.setPreferredSize(new Dimension(width, height));
        spacer.setSize(new Dimension(width, height));

        return spacer;
    }

    private void setColumnWidth() {
        // create an array of int of size number of columns to store the max width
        int[] maxColumnWidth = new int[7];

        // set the initial value for widths
        for (int i=0; i < maxColumnWidth.length; i++) {
            maxColumnWidth[i] = 0;
        }

        // Get max column width
        for (KRMDataProfile profile : ProfileRepository.getInstance().readProfiles()) {
            ArrayList<String> columns = new ArrayList<>();
            columns.add(profile.getRecord().getName());
            // Must produce the same text as the renderer for column 1, or the width will not fit
            // the shown text.
            columns.add(profile.getRecord().getZip() + " " + profile.getRecord().getCity());
            columns.add(profile.getRecord().getBsnr());
            columns.add(profile.getRecord().getLanr());
            columns.add(profile.getRecord().getIknr());
            columns.add(profile.getRecord().getMelderID());
            columns.add(profile.getRecord().getRecordSignGroup());

            // run through all values for one record
            int currentColumnIndex = 0;
            for (String column : columns) {
                // Measured with this panel's font, not the table's.
                int currentStringWidth = getFontMetrics(getFont()).stringWidth(column);
                if (maxColumnWidth[currentColumnIndex] < currentStringWidth) {
                    // found a bigger width so store it
                    maxColumnWidth[currentColumnIndex] = currentStringWidth;
                }

                // inc column
                currentColumnIndex++;
            }
        }

        // Set column width for columns including buffer
        int accuWidth = 0;
        for (int i=0; i < maxColumnWidth.length; i++) {
            // add some padding, then set the max width
            maxColumnWidth[i] = maxColumnWidth[i] + getFontMetrics(getFont()).stringWidth("@@@@");
            tabProfile.getColumnModel().getColumn(i).setPreferredWidth(maxColumnWidth[i]);
            accuWidth = accuWidth + maxColumnWidth[i];
        }

        // Set column width for whole table so that a nice scroll pane is possible
        if (accuWidth < 800) {
            accuWidth = 800;
        }

        // The height covers all rows, so a later call from CreateAction makes the new row reachable.
        tabProfile.setPreferredSize(new Dimension(accuWidth, tabProfile.getRowHeight() * tabProfile.getRowCount()));
    }

    /**
     * Table model which holds all the profiles and maps them to the table view.
     */
    private class ProfileTableModel extends DefaultTableModel {

        /**
         * Creates the table model with its table headers and no rows.
         */
        public ProfileTableModel() {
            // call super constructor and set table headers
            super( new String[] {"Arztname", "Ort", "BSNR", "LANR", "IKNR", "Melder-ID", "Benutzergruppe" }, 0);
        }

        /**
         * Cells are read-only, and profiles change only through the dialogs.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /**
     * Table cell renderer for data profile manager.
     */
    private class DataProfileManagementTableCellRenderer extends DefaultTableCellRenderer {
        private final Color stripedColor = new Color(242, 242, 242);
        /**
         * The left gap scales with the client's font size factor and is truncated to whole pixels.
         * A factor of 1.5 gives 7 px.
         */
        private final Border textGapBorder = BorderFactory.createEmptyBorder(0, (int) (5 * evaClient.getFontSizeFactor()), 0, 0);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // Any cell that does not hold a profile renders as an empty label.
            if (value == null || !(value instanceof KRMDataProfile)) {
                return new JLabel();
            }

            JLabel label = new JLabel();

            KRMDataProfile dataProfile = (KRMDataProfile) value;

            // Show correct value of table depending on the column the cell is in
            switch (column) {
                case 0 -> label.setText(dataProfile.getRecord().getName());
                case 1 -> label.setText(dataProfile.getRecord().getZip() + " " + dataProfile.getRecord().getCity());
                case 2 -> label.setText(dataProfile.getRecord().getBsnr());
                case 3 -> label.setText(dataProfile.getRecord().getLanr());
                case 4 -> label.setText(dataProfile.getRecord().getIknr());
                case 5 -> label.setText(dataProfile.getRecord().getMelderID());
                case 6 -> label.setText(dataProfile.getRecord().getRecordSignGroup());
                default -> {
                }
            }

            // Remove surrounding whitespace
            label.setText(label.getText().trim());

            label.setBorder(textGapBorder);
            label.setOpaque(true);

            // Set background for odd rows
            label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);

            // Set background and text color for selected row
            if (isSelected) {
                // Selection colours override the stripe colour.
                label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                label.setForeground(Color.WHITE);
            }

            return label;
        }
    }

    /**
     * Toolbar button to make it possible to create new data profiles. Is a mnemonic triggered
     * by pressing <b>ALT + H</b>.
     */
    private class CreateAction extends AbstractAction {

        private final ImageIcon icon;

        /**
         * Creates a new create action which is applied to a button.
         */
        public CreateAction() {
            icon = Icons.getSmallImageIcon("actions", "list-add-user");

            putValue(NAME, "Hinzufügen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_H);
            putValue(SHORT_DESCRIPTION, "Profil hinzufügen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // show add dialog
            DataProfileDialog dataProfileDialog = new DataProfileDialog(null, evaClient, null);

            // store data only if there is a new one
            if (dataProfileDialog.getDataProfile() != null) {
                // add profile to model and refresh view
                profileTableModel.addRow(new Object[] {
                        dataProfileDialog.getDataProfile(),
                        dataProfileDialog.getDataProfile(),
                        dataProfileDialog.getDataProfile(),
                        dataProfileDialog.getDataProfile(),
                        dataProfileDialog.getDataProfile(),
                        dataProfileDialog.getDataProfile(),
                        dataProfileDialog.getDataProfile()
                });

                // A full data-changed event makes JTable clear its selection, which disables the
                // buttons through the selection listener. The new row therefore has to be selected
                // again afterwards.
                profileTableModel.fireTableDataChanged();

                // clear previous selection and set it to last row
                tabProfile.clearSelection();
                // addRow appends, so the new profile is always in the last row.
                tabProfile.getSelectionModel().addSelectionInterval(tabProfile.getRowCount() - 1, tabProfile.getRowCount() - 1);

                // Widths are recomputed so a longer value in the new profile fits.
                setColumnWidth();
            }
        }
    }

    /**
     * Toolbar button to make it possible to change data profile values. Is a mnemonic triggered
     * by pressing <b>ALT + B</b>.
     */
    private class UpdateAction extends AbstractAction {

        private final ImageIcon icon;

        /**
         * Creates a new update action which is applied to a button.
         */
        public UpdateAction() {
            icon = Icons.getSmallImageIcon("actions", "user-properties");

            putValue(NAME, "Bearbeiten");
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SHORT_DESCRIPTION, "Profil bearbeiten");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);

            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // show edit dialog
            DataProfileDialog dataProfileDialog = new DataProfileDialog(null, evaClient, (KRMDataProfile) profileTableModel.getValueAt(tabProfile.getSelectedRow(), 0));

            // The loop variable counts columns, not rows. All seven cells of the selected row
            // receive the same edited profile object, which keeps the one-object-per-row rule from
            // the constructor.
            for (int row = 0; row < 7; row++) {
                profileTableModel.setValueAt(
                        dataProfileDialog.getDataProfile(),
                        tabProfile.getSelectedRow(),
                        row
                );
            }
        }
    }

    /**
     * Toolbar button to make it possible to delete data profiles. Is a mnemonic triggered
     * by pressing <b>ALT + D</b>.
     */
    private class DeleteAction extends AbstractAction {

        private final ImageIcon icon;

        /**
         * Creates a new delete action which is applied to a button.
         */
        public DeleteAction() {
            icon = Icons.getSmallImageIcon("actions", "list-remove-user");

            putValue(NAME, "Löschen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(SHORT_DESCRIPTION, "Profil löschen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);

            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedRow = tabProfile.getSelectedRow();
            KRMDataProfile profile = (KRMDataProfile) profileTableModel.getValueAt(selectedRow, 0);

            // ask for confirmation
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null,
                    null,
                    "Notfalldatenmanagement",
                    "Profil löschen",
                    "<html>Möchten Sie das folgende Profil dauerhaft löschen?<br><br>" +
                            profile.getRecord().getName() +
                            " – " +
                            profile.getRecord().getZip() +
                            " " +
                            profile.getRecord().getCity() +
                            " – " +
                            profile.getRecord().getLanr(),
                    "1",
                    true,
                    null
            );

            // Only the answer "2" deletes the profile. Any other answer leaves it untouched.
            if (choice.equals("2")) {
                boolean deleteSucceed = ProfileRepository.getInstance().deleteProfile(profile.getID());

                if (!deleteSucceed) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            null,
                            null,
                            1,
                            "Löschen fehlgeschlagen",
                            "Profil konnte nicht gelöscht werden",
                            "<html>Das ausgewählte " +
                                    "Profil konnte nicht gelöscht werden.<br>Bitte versuchen Sie es später erneut.</html>");
                } else {
                    // The row is removed only after the repository reports success, so the table
                    // and the stored profiles stay in step.
                    profileTableModel.removeRow(selectedRow);

                    // check if there are any profiles left in the model
                    if (profileTableModel.getRowCount() > 0) {
                        profileTableModel.fireTableDataChanged();
                        // clear previous selection
                        tabProfile.clearSelection();
                        // Selects the row that took the deleted one's place, or the new last row.
                        // Example: deleting index 4 of five rows leaves four rows and selects
                        // index 3. Deleting index 1 selects the new index 1.
                        tabProfile.getSelectionModel().addSelectionInterval(
                                Math.min(tabProfile.getRowCount() - 1, selectedRow),
                                Math.min(tabProfile.getRowCount() - 1, selectedRow)
                        );
                    }
                }
            }
        }
    }

    /**
     * Only the button handlers read the new value. The heading was already fixed in init and keeps
     * its old text.
     */
    public void setIsCreateKRMData(boolean value) {
        this.isCreateData = value;
    }
}
