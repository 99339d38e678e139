/*
 * Shows a patient's possible cancer-register reports in a read-only three-column table and lets
 * the user start creating a tumour for the selected diagnosis. The constructor sets up the shared
 * layout constraints and then calls init, which builds the heading, buttons and table, loads the
 * rows and selects the first one. loadPossibleData empties the table model and refills it from the
 * repository's tokens. Each row holds one holder object in all three cells, and the cell renderer
 * picks the field to show from the column index.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.persistence.PossibleDataRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class PossibleDataPatientSelectionPanel extends JPanel {

    private final EVAClientInterface evaClient;
    private final PossibleDataRepository repository;

    private final JTable tabPossibleDataSelection = new JTable();
    private final PossibleDataPatientSelectionTableModel possibleDataTableModel = new PossibleDataPatientSelectionTableModel();

    private final Sidebar sidebar;

    /**
     * Shared by every add call in init and moved there step by step: the heading goes at (0,0)
     * spanning two columns, then the button panel at (0,1) and the table at (1,1).
     */
    private final GridBagConstraints mainGridBagConstraints;
    private JButton updateToCreateButton;
    private JButton createCancerButton;

    private Long patientID;

    /**
     * Create the panel.
     */
    public PossibleDataPatientSelectionPanel(final EVAClientInterface evaClient, final Sidebar sidebar, final JideButton sidebarButton, final Long patientID) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;
        this.patientID = patientID;

        repository = PossibleDataRepository.getInstance();

        setLayout(new GridBagLayout());
        mainGridBagConstraints = new GridBagConstraints();
        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy = 0;
        mainGridBagConstraints.gridwidth = 2;
        mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // init must run after the constraints above are set, because it reads and advances them.
        init();
    }

    /**
     * Der Text der ersten Spalte (Diagnose)
     *
     * @return Der Text der ersten Spalte (Diagnose)
     */
    private String getSelectedRow() {
        // With no row selected the result is an empty string, and the sidebar then receives that
        // as the diagnosis.
        String returnValue = "";
        int selectedRow = tabPossibleDataSelection.getSelectedRow();
        if (selectedRow < 0) {
            return returnValue;
        }
        // The view index is converted to a model index before reading. The cast holds because
        // loadPossibleData puts only holder objects into the cells.
        int selectedRowModel = tabPossibleDataSelection.convertRowIndexToModel(selectedRow);
        PossibleDataPatientSelectionModel model = (PossibleDataPatientSelectionModel) tabPossibleDataSelection.getModel().getValueAt(selectedRowModel, 0);
        returnValue = model.getDiagnose();
        return returnValue;
    }

    /**
     * Initialisiert die Komponenten der Maske.
     */
    private void init() {

        sidebar.switchCancelButtonAction(0);
        // The grid has seven one-column rows but only two buttons are added, so they fill the top
        // two cells.
        JPanel buttonPanel = new JPanel(new GridLayout(7, 1));
        JLabel heading = new JLabel("Übersicht mögliche Krebsregistermeldungen");
        heading.setFont(FontProvider.getInstance().getFont20());
        add(heading, mainGridBagConstraints);
        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;

        createCancerButton = new JButton("Tumor hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
        createCancerButton.setHorizontalAlignment(SwingConstants.LEFT);
        createCancerButton.setToolTipText("neuen Tumor hinzufügen");
        createCancerButton.setMnemonic('T');
        createCancerButton.addActionListener(e -> {
            // The sidebar's cancel action is switched to mode 2 before tumour creation starts;
            // init set it to mode 0 when the panel opened.
            sidebar.switchCancelButtonAction(2);
            sidebar.createCancerforPatient(patientID, getSelectedRow());
        });

        updateToCreateButton = new JButton("Aktualisieren", Icons.getSmallImageIcon("status", "task-recurring"));
        updateToCreateButton.setHorizontalAlignment(SwingConstants.LEFT);
        updateToCreateButton.addActionListener(e -> loadPossibleData());

        buttonPanel.add(createCancerButton);
        buttonPanel.add(updateToCreateButton);

        // Column widths come from the width of sample strings in the panel font. The diagnosis and
        // deadline columns use the longer sample and the date column uses the date-shaped one. The
        // scroll pane width is their sum, 2 × column1Width + column2Width.
        int column1Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxx ");
        int column2Width = getFontMetrics(getFont()).stringWidth(" @@.@@.@@@@ ");
        int width = 2 * column1Width + column2Width;

        tabPossibleDataSelection.getTableHeader().setReorderingAllowed(false);
        JScrollPane tableScrollPane = new JScrollPane(tabPossibleDataSelection);
        // The model must be set before the column widths, because setModel rebuilds the column
        // model and a fresh JTable has no columns to look up.
        tabPossibleDataSelection.setModel(possibleDataTableModel);
        tabPossibleDataSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabPossibleDataSelection.setDefaultRenderer(Object.class, new PossibleDataPatientSelectionTableCellRenderer());
        tabPossibleDataSelection.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabPossibleDataSelection.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabPossibleDataSelection.getColumnModel().getColumn(2).setPreferredWidth(column1Width);
        // Doubles the default row height.
        tabPossibleDataSelection.setRowHeight(tabPossibleDataSelection.getRowHeight() * 2);
        tabPossibleDataSelection.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabPossibleDataSelection.setSelectionForeground(Color.WHITE);
        tableScrollPane.setPreferredSize(new Dimension(width, tableScrollPane.getPreferredSize().height));

        loadPossibleData();
        // Preselecting the first row means the create button passes that row's diagnosis unless
        // the user picks another.
        if (tabPossibleDataSelection.getRowCount() > 0) {
            tabPossibleDataSelection.setRowSelectionInterval(0, 0);
        }
        add(buttonPanel, mainGridBagConstraints);
        mainGridBagConstraints.gridx++;
        add(tableScrollPane, mainGridBagConstraints);
        // Deferred to the event queue so that focus is requested after this panel has been added
        // to its window.
        SwingUtilities.invokeLater(() -> tabPossibleDataSelection.requestFocusInWindow());
    }

    /**
     * Lädt die möglichen Meldungen des Patienten neu in die Tabelle.
     */
    private void loadPossibleData() {
        String[] possibleDataOverviewTokens = repository.getPossibleDataPatient(patientID);

        // Rows are removed from last to first so that the indices still to be removed stay valid.
        int anzRow = possibleDataTableModel.getRowCount();
        if (anzRow > 0) {
            for (int i = anzRow - 1; i >= 0; i--) {
                possibleDataTableModel.removeRow(i);
            }
        }

        for (String token : possibleDataOverviewTokens) {
            // Splits on the literal "$&". For example, "A$&B$&C" gives three parts and becomes a
            // row, while "A$&B" or "A$&B$&" gives two parts (split drops trailing empties) and is
            // skipped without notice.
            String[] entry = token.split("\\$\\&");
            if (entry.length == 3) {
                PossibleDataPatientSelectionModel model = new PossibleDataPatientSelectionModel(entry);
                // The same holder goes into all three cells, and the renderer selects the field by
                // column.
                possibleDataTableModel.addRow(new Object[]{model, model, model});
            }
        }
    }

    private class PossibleDataPatientSelectionTableModel extends DefaultTableModel {

        public PossibleDataPatientSelectionTableModel() {
            // Starts with no rows and three named columns.
            super(new Object[][]{}, new String[]{"Diagnose", "Diagnosedatum", "Meldefrist"});
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell is read-only, whatever the row or column.
            return false;
        }
    }

    private class PossibleDataPatientSelectionTableCellRenderer extends DefaultTableCellRenderer {
        /**
         * Background for odd rows, used to stripe the table.
         */
        private final Color stripedColor = new Color(242, 242, 242);

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Builds a new label on each call. Values that are not holders render as an empty
            // label.
            if (value != null && value instanceof PossibleDataPatientSelectionModel possibleDataSelectionModel) {
                JLabel label = new JLabel();
                switch (column) {
                    case 0:
                      label.setText("  " + possibleDataSelectionModel.getDiagnose());
                      break;
                    case 1:
                      label.setText("  " + possibleDataSelectionModel.getDiagnosedatum());
                      break;
                    case 2:
                      label.setText("  " + possibleDataSelectionModel.getMeldefrist());
                      break;
                }
                label.setOpaque(true);
                // The stripe follows the view row index: even rows are white and odd rows grey.
                label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);
                // A selected row overrides the stripe with the same colours the table sets as its
                // selection colours.
                if (isSelected) {
                    label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                    label.setForeground(Color.WHITE);
                }
                return label;
            }
            return new JLabel();
        }
    }

    private class PossibleDataPatientSelectionModel {
        /**
         * The getters read indices 0 to 2. This is valid because the holder is only built from
         * arrays of exactly three parts.
         */
        private final String[] token;

        public PossibleDataPatientSelectionModel(final String[] token) {
            this.token = token;
        }

        public String getDiagnose() {
            return token[0];
        }

        public String getDiagnosedatum() {
            return token[1];
        }

        public String getMeldefrist() {
            return token[2];
        }
    }
}
