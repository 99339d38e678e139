/*
 * Builds a Swing panel that lists the stored emergency-data profiles in a read-only four-column
 * table. The user can add, edit or delete profiles through dialogs, then hand the chosen profile,
 * or none, on to the sidebar. init assembles the layout, fills the table from ProfileRepository
 * and preselects the row whose ID equals the value RegistryRepository reads; the table selection
 * then decides whether the edit, delete and select buttons are enabled. Each row holds one
 * NFDMDataProfile in all four cells, and the renderer and the tooltip listener derive each
 * column's text from that object. Selecting a profile writes its ID to RegistryRepository, and
 * isCreateEmergencyData decides whether the sidebar gets null or xmlString.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy.DataProfileDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.CenterPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.persistence.ProfileRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.RegistryRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;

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
import javax.swing.Action;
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

public class ProfilePanel extends JPanel {
    private final EVAClientInterface evaClient;

    private final Sidebar sidebar;
    /**
     * Profile handed on by the last select or no-profile action; init also sets it when a stored
     * ID matches a row.
     */
    private NFDMDataProfile currentProfile = null;

    private ProfileTableModel profileTableModel;
    private JTable profileTable;
    private int widthFirstCol;
    private int widthSecondCol;
    private int widthThirdCol;

    private JButton updateButton;
    private JButton deleteButton;
    private JButton selectProfileButton;
    /**
     * Tracks whether a table row is selected; init sets it before the selection listener exists,
     * so the buttons can be enabled afterwards.
     */
    private boolean profileSelected = false;
    /**
     * Chosen at construction for the heading; later changes through the setter affect only which
     * argument the sidebar receives.
     */
    private boolean isCreateEmergencyData;

    /**
     * Passed to the sidebar in edit mode; it stays null until setXmlString is called.
     */
    private String xmlString;

    /**
     * init runs here, so the heading text is fixed by createEmergencyData and is not changed by
     * later calls to setIsCreateEmergencyData.
     */
    public ProfilePanel(EVAClientInterface evaClient, Sidebar sidebar, boolean createEmergencyData) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.isCreateEmergencyData = createEmergencyData;

        init();
    }

    private void init() {
        BoxLayout xContainer = new BoxLayout(this, BoxLayout.X_AXIS);
        this.setLayout(xContainer);

        JPanel yContainer = new JPanel();
        BoxLayout yContainerBoxLayout = new BoxLayout(yContainer, BoxLayout.Y_AXIS);
        yContainer.setLayout(yContainerBoxLayout);
        yContainer.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        JPanel headingRowSection = new JPanel();
        BoxLayout headingRowSectionBoxLayout = new BoxLayout(headingRowSection, BoxLayout.X_AXIS);
        headingRowSection.setLayout(headingRowSectionBoxLayout);
        String heading = "Erstelle Notfalldaten: Profil auswählen";
        if (!isCreateEmergencyData) {
            heading = "Editiere Notfalldaten: Profil auswählen";
        }

        JLabel headingLabel = new JLabel(heading);
        headingLabel.setFont(FontProvider.getInstance().getFont20());
        headingRowSection.add(headingLabel);
        headingRowSection.add(Box.createGlue());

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

        JPanel tableSection = new JPanel();
        BoxLayout tableSectionBoxLayout = new BoxLayout(tableSection, BoxLayout.X_AXIS);
        tableSection.setLayout(tableSectionBoxLayout);

        profileTableModel = new ProfileTableModel();
        profileTable = new JTable(profileTableModel);
        // Doubles the look-and-feel row height, for example 16 px becomes 32 px, and the viewport
        // height below is based on this value.
        profileTable.setRowHeight(profileTable.getRowHeight() * 2);
        profileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The same profile object fills all four cells, so any column index of a row yields the
        // whole profile and the renderer picks the text per column.
        for (NFDMDataProfile profile : ProfileRepository.getInstance().readProfiles()) {
            profileTableModel.addRow(new Object[]{profile, profile, profile, profile });
        }

        // Must run before the next line, which keeps this computed width and only makes the
        // visible height room for 10 double-height rows.
        setColumnWidth();
        profileTable.setPreferredScrollableViewportSize(new Dimension(profileTable.getPreferredSize().width, profileTable.getRowHeight() * 10));

        JScrollPane tableScrollPane = new JScrollPane(profileTable);
        // Gives the scroll pane exactly the viewport size computed above, so the panel asks for
        // room for 10 rows plus the header.
        tableScrollPane.setPreferredSize(profileTable.getPreferredScrollableViewportSize());

        // Only an exact ID match selects a row; a null read, or an ID that matches no profile,
        // leaves the table unselected and the buttons disabled.
        String lastSelectedProfile = RegistryRepository.getInstance().read();
        if (lastSelectedProfile != null) {
            for (int row = 0; row < profileTableModel.getRowCount(); row++) {
                NFDMDataProfile profile = (NFDMDataProfile) profileTableModel.getValueAt(row, 0);
                if (profile.getID().equals(lastSelectedProfile)) {
                    profileTable.setRowSelectionInterval(row, row);
                    // The table is not yet inside this panel or a window at this point, so the
                    // focus request is queued on the event thread to run after init has finished.
                    SwingUtilities.invokeLater(() -> {
                        profileTable.requestFocusInWindow();
                    });

                    currentProfile = profile;
                    profileSelected = true;
                    break;
                }
            }
        }

        // DefaultTableModel reports Object as the class of every column, so this renderer draws
        // all four columns.
        profileTable.setDefaultRenderer(Object.class, new ProfilePanel.DataProfileManagementTableCellRenderer());
        // Replaces the table's single tooltip text on every mouse move with the text of the cell
        // under the pointer; over empty space below the rows the previous tooltip stays.
        profileTable.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                Point point = e.getPoint();
                int row = profileTable.rowAtPoint(point);
                if (row == -1) {
                    return;
                }

                int column = profileTable.columnAtPoint(point);

                String tooltipText;
                switch (profileTable.convertColumnIndexToModel(column)) {
                    // The view column index is used with the model here, which is harmless because
                    // all four cells of a row hold the same profile.
                    case 0 -> tooltipText = ((NFDMDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getDoctorFirstName() + " " + ((NFDMDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getDoctorLastName();
                    case 1 -> tooltipText = ((NFDMDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getZip() + " " + ((NFDMDataProfile) profileTableModel.getValueAt(row, column)).getAgreement().getTown();
                    case 2 -> tooltipText = ((NFDMDataProfile) profileTableModel.getValueAt(row, column)).getRecord().getProfession();
                    case 3 -> tooltipText = ((NFDMDataProfile) profileTableModel.getValueAt(row, column)).getRecord().getType();
                    // Reached when the pointer is right of the last column, where columnAtPoint
                    // gives -1 and the conversion keeps -1.
                    default -> tooltipText = "";
                }

                profileTable.setToolTipText(tooltipText);
            }
        });

        tableSection.add(tableScrollPane);

        JPanel secondButtonRowSection = new JPanel();
        BoxLayout secondButtonRowSectionBoxLayout = new BoxLayout(secondButtonRowSection, BoxLayout.X_AXIS);
        secondButtonRowSection.setLayout(secondButtonRowSectionBoxLayout);
        secondButtonRowSection.add(Box.createGlue());

        JButton noProfileButton = new JButton("Kein Profil");
        noProfileButton.setMnemonic('K');
        // Leaves the table's profiles untouched and only clears the chosen profile before moving
        // the sidebar on to the emergency-data form.
        noProfileButton.addActionListener(e -> {
            currentProfile = null;
            Profile.clearData();
            sidebar.switchCancelButtonAction(CenterPanel.CANCEL_EMERGENCYDATAFORMS_ACTION);

            if (isCreateEmergencyData) {
                sidebar.showEmergencyData(null);
            } else {
                sidebar.showEmergencyData(xmlString);
            }

            // The full change event also clears the table selection, and through the selection
            // listener this disables the edit, delete and select buttons.
            profileTableModel.fireTableDataChanged();
        });
        secondButtonRowSection.add(noProfileButton);

        selectProfileButton = new JButton("Profil auswählen");
        selectProfileButton.setMnemonic('A');
        selectProfileButton.addActionListener(e -> {
            // Reads the profile from column 0 of the selected row; the button is enabled only
            // while a row is selected.
            currentProfile = (NFDMDataProfile) profileTableModel.getValueAt(profileTable.getSelectedRow(), 0);
            RegistryRepository.getInstance().write(currentProfile.getID());
            // The profile's data is injected before the sidebar shows the form.
            Profile.injectDataFromMumpsConstructor(currentProfile);
            sidebar.switchCancelButtonAction(CenterPanel.CANCEL_EMERGENCYDATAFORMS_ACTION);

            if (isCreateEmergencyData) {
                sidebar.showEmergencyData(null);
            } else {
                sidebar.showEmergencyData(xmlString);
            }

            profileTableModel.fireTableDataChanged();
        });

        selectProfileButton.setEnabled(false);
        // Makes Enter anywhere in the main frame trigger this button while it is enabled.
        evaClient.getMainFrame().getRootPane().setDefaultButton(selectProfileButton);
        // Key listeners run before JTable's own key bindings, so consuming Enter here stops the
        // table from moving its selection to the next row. doClick does nothing while the button
        // is disabled.
        profileTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    selectProfileButton.doClick();
                    event.consume();
                }
            }
        });
        secondButtonRowSection.add(selectProfileButton);

        // Runs on every selection change, including the clearing caused by fireTableDataChanged,
        // and keeps the three buttons in step with whether a row is selected.
        profileTable.getSelectionModel().addListSelectionListener(e -> {
            profileSelected = profileTable.getSelectedRow() != -1;
            updateButton.setEnabled(profileSelected);
            deleteButton.setEnabled(profileSelected);
            selectProfileButton.setEnabled(profileSelected);
        });

        // The preselection in the loop above happened before the listener was registered, so the
        // buttons are enabled by hand here.
        if (profileSelected) {
            updateButton.setEnabled(true);
            deleteButton.setEnabled(true);
            selectProfileButton.setEnabled(true);
        }

        JLabel spacer = new JLabel();
        spacer.setPreferredSize(new Dimension(0, 10));
        spacer.setSize(new Dimension(0, 10));

        this.add(yContainer);

        this.add(Box.createGlue()); // damit das Element nach links rückt und kein Padding links entsteht

        // Stacks heading, first button row, table and second button row from top to bottom, with
        // 10 px gaps between them.
        yContainer.add(headingRowSection);
        yContainer.add(createSpacer(0, 10));
        yContainer.add(firstButtonRowSection);
        yContainer.add(createSpacer(0, 10));
        yContainer.add(tableSection);
        yContainer.add(createSpacer(0, 10));
        yContainer.add(secondButtonRowSection);

        // While this panel is shown the sidebar's cancel button goes back from it; both select
        // actions switch it to cancelling the emergency-data forms.
        sidebar.switchCancelButtonAction(CenterPanel.BACK_FROM_PROFILEPANEL_ACTION);
    }

    /**
     * Returns an empty label whose preferred size acts as a fixed gap inside the BoxLayout
     * containers.
     */
    private JLabel createSpacer(int width, int height) {
        JLabel spacer = new JLabel();
        spacer.setPreferredSize(new Dimension(width, height));
        spacer.setSize(new Dimension(width, height));

        return spacer;
    }

    /**
     * Measures the profiles read again from ProfileRepository with this panel's font, keeping the
     * widest text per column. The fourth column is measured from the word "Institution" rather
     * than from the type values. Each maximum gets the width of "@@@@" added, for example 120 px
     * of text plus 40 px becomes 160 px.
     */
    private void setColumnWidth() {
        int[] maxColumnWidth = new int[4];
        for (int i = 0; i < maxColumnWidth.length; i++) {
            maxColumnWidth[i] = 0;
        }

        for (NFDMDataProfile profile : ProfileRepository.getInstance().readProfiles()) {
            ArrayList<String> columns = new ArrayList<>();
            columns.add(profile.getAgreement().getDoctorFirstName() + " " + profile.getAgreement().getDoctorLastName());
            columns.add(profile.getAgreement().getZip() + " " + profile.getAgreement().getTown());
            columns.add(profile.getRecord().getProfession());
            // Fixed text, so the width of the fourth column does not depend on the profiles' type
            // values.
            columns.add("Institution");

            int currentColumnIndex = 0;
            for (String column : columns) {
                int currentStringWidth = getFontMetrics(getFont()).stringWidth(column);
                if (maxColumnWidth[currentColumnIndex] < currentStringWidth) {
                    maxColumnWidth[currentColumnIndex] = currentStringWidth;
                }

                currentColumnIndex++;
            }
        }

        int accumulatedWidth = 0;
        for (int i = 0; i < maxColumnWidth.length; i++) {
            maxColumnWidth[i] += getFontMetrics(getFont()).stringWidth("@@@@");
            profileTable.getColumnModel().getColumn(i).setPreferredWidth(maxColumnWidth[i]);

            accumulatedWidth += maxColumnWidth[i];
        }

        // The table's preferred size becomes the sum of the padded widths by rowHeight times
        // rowCount, for example 5 rows of 32 px give a height of 160 px.
        profileTable.setPreferredSize(new Dimension(accumulatedWidth, profileTable.getRowHeight() * profileTable.getRowCount()));
    }

    /* Table models */
    private class ProfileTableModel extends DefaultTableModel {
    	/**
    	 * Four headers and zero initial rows; rows are appended only by init and the create
    	 * action.
    	 */
    	public ProfileTableModel() {
            super(new String[] { "Arztname", "Ort", "Fachgebiet", "Typ" }, 0);
    	}

        /**
         * No cell can be edited, so a double click never opens an editor over the profile objects.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
    		return false;
    	}
    }

    /**
     * Builds a new opaque label for each cell. The text comes from the profile by model column,
     * even rows are white and odd rows grey, and a selected row is green with white text.
     */
    private class DataProfileManagementTableCellRenderer extends DefaultTableCellRenderer {
        private final Color stripedColor = new Color(242, 242, 242);
        /**
         * Left text gap scaled by the client's font factor; a factor of 1.5 gives (int) 7.5, which
         * is 7 px.
         */
        private final Border textGapBorder = BorderFactory.createEmptyBorder(0, (int) (5f * evaClient.getFontSizeFactor()), 0, 0);

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value != null && value instanceof NFDMDataProfile) {
                NFDMDataProfile dataProfile = (NFDMDataProfile) value;
                JLabel label = new JLabel();

                switch (table.convertColumnIndexToModel(column)) {
                    case 0:
                        label.setText(dataProfile.getAgreement().getDoctorFirstName() + " " + dataProfile.getAgreement().getDoctorLastName());
                        break;
                    case 1:
                        label.setText(dataProfile.getAgreement().getZip() + " " + dataProfile.getAgreement().getTown());
                        break;
                    case 2:
                        label.setText(dataProfile.getRecord().getProfession());
                        break;
                    case 3:
                        label.setText(dataProfile.getRecord().getType());
                        break;
                }
                // Trimming removes the joining space when one side of a name or place is empty, so
                // " Town" is shown as "Town".
                label.setText(label.getText().trim());
                label.setBorder(textGapBorder);

                label.setOpaque(true);
                label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);
                if (isSelected) {
                    label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                    label.setForeground(Color.WHITE);
                }

                return label;
            } else {
                // Cells that do not hold a profile are drawn as an empty label.
                return new JLabel();
            }
        }
    }

    /* Actions */
    private class CreateAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add-user");

        public CreateAction() {
            putValue(Action.NAME, "Hinzufügen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
            putValue(Action.SHORT_DESCRIPTION, "Profil hinzufügen");
            putValue(Action.SMALL_ICON, icon);
            putValue(javax.swing.Action.LARGE_ICON_KEY, icon);
        }

        public void actionPerformed(ActionEvent e) {
            // The new dialog is opened with a null profile, and its result is read right after
            // construction; a null result adds no row.
            DataProfileDialog dataProfileDialog = new DataProfileDialog(null, evaClient, null);
            if (dataProfileDialog.getDataProfile() != null) {
                profileTableModel.addRow(new Object[]{dataProfileDialog.getDataProfile(), dataProfileDialog.getDataProfile(), dataProfileDialog.getDataProfile(), dataProfileDialog.getDataProfile() });

                // The change event clears any selection, so the new last row is selected only
                // after it.
                profileTableModel.fireTableDataChanged();
                profileTable.clearSelection();
                profileTable.getSelectionModel().addSelectionInterval(profileTable.getRowCount()-1, profileTable.getRowCount()-1);

                // Widths are recomputed after the add, and they are measured from the repository's
                // profiles, not from the table rows.
                setColumnWidth();
            }
        }
    }

    private class UpdateAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "user-properties");

        public UpdateAction() {
            putValue(Action.NAME, "Bearbeiten");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(Action.SHORT_DESCRIPTION, "Profil bearbeiten");
            putValue(Action.SMALL_ICON, icon);
            putValue(javax.swing.Action.LARGE_ICON_KEY, icon);
            // Starts disabled; init's selection listener enables the JButton itself, and
            // setEnabled on the action is never called.
            this.setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            // Opens the dialog prefilled with the selected row's profile and then writes its
            // result into all four cells of that row. Each setValueAt fires a cell update, so the
            // row is redrawn.
            DataProfileDialog dataProfileDialog = new DataProfileDialog(null, evaClient, (NFDMDataProfile) profileTableModel.getValueAt(profileTable.getSelectedRow(), 0));
            for (int column = 0; column < 4; column++) {
                profileTableModel.setValueAt(dataProfileDialog.getDataProfile(), profileTable.getSelectedRow(), column);
            }
        }
    }

    private class DeleteAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-remove-user");

        public DeleteAction() {
            putValue(Action.NAME, "Löschen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(Action.SHORT_DESCRIPTION, "Profil löschen");
            putValue(Action.SMALL_ICON, icon);
            putValue(javax.swing.Action.LARGE_ICON_KEY, icon);
            this.setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            int selectedRow = profileTable.getSelectedRow();
            NFDMDataProfile profile = (NFDMDataProfile) profileTableModel.getValueAt(selectedRow, 0);

            // The confirmation shows the profile's name, place and specialty; deletion goes ahead
            // only when the returned choice equals "2".
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement", "Profil löschen", "<html>Möchten Sie das folgende Profil dauerhaft löschen?<br><br>" + profile.getAgreement().getDoctorFirstName() + " " + profile.getAgreement().getDoctorLastName() + " – " + profile.getAgreement().getZip() + " " + profile.getAgreement().getTown() + " – " + profile.getRecord().getProfession(), "1", true, null);
            if (choice.equals("2")) {
                // The repository delete runs first, and the row leaves the table only if it
                // reports success, so the table never drops a profile that is still stored.
                boolean deleteSucceed = ProfileRepository.getInstance().deleteProfile(profile.getID());
                if (deleteSucceed) {
                    profileTableModel.removeRow(selectedRow);

                    if (profileTableModel.getRowCount() > 0) {
                        // A full data-change event resets the table's selection, so it is fired
                        // before the row is selected.
                        profileTableModel.fireTableDataChanged();
                        profileTable.clearSelection();
                        // Keeps the selection at the same index, clamped to the new last row.
                        // Deleting index 4 of 5 rows selects index 3, while deleting index 1 of 5
                        // selects the profile that moved up to index 1.
                        profileTable.getSelectionModel().addSelectionInterval(Math.min(profileTable.getRowCount()-1, selectedRow), Math.min(profileTable.getRowCount()-1, selectedRow));
                    }
                } else {
                    // On failure the table and its selection stay as they were, and only a message
                    // is shown.
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Löschen fehlgeschlagen", "Profil konnte nicht gelöscht werden", "<html>Das ausgewählte " + "Profil konnte nicht gelöscht werden.<br>" + "Bitte versuchen Sie es später erneut.</html>");
                }
            }
        }
    }

    /**
     * Switches between passing null and passing xmlString to the sidebar; the heading built in
     * init keeps its text.
     */
    public void setIsCreateEmergencyData(boolean value) {
        isCreateEmergencyData = value;
    }

    /**
     * Used only when isCreateEmergencyData is false and a select action runs.
     */
    public void setXmlString(String xmlString) {
        this.xmlString = xmlString;
    }
}
