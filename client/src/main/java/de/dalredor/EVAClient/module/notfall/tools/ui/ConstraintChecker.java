/*
 * Shows a modal dialog that lists constraint paths next to a flag icon, sorted by path. The
 * constructor builds the table and layout first. It then turns the path-to-result map into a
 * path-to-icon map and fills the table from that map. Both the OK button and the window close
 * action dispose the dialog.
 */
package de.dalredor.EVAClient.module.notfall.tools.ui;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers.Layouting;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Implements Layouting to get constructConstraints, which supplies the base GridBagConstraints
 * that both components then adjust.
 */
public class ConstraintChecker extends JDialog implements Layouting {

    private JButton btnOK;
    private JScrollPane spConstraints;
    private JTable tbConstraints;
    private JComponent parent;
    /**
     * Keeps the map as passed in, passed entries included; the table itself is built from the
     * filtered icon map.
     */
    private HashMap<String, Boolean> constraintCollections;

    public ConstraintChecker(JComponent parent, HashMap<String, Boolean> data) {
        super();
        this.parent = parent;
        // Must run before loadTableContent, which casts the table model created here to
        // DefaultTableModel and adds rows to it.
        initComponents();
        this.constraintCollections = data;
        // Only failed entries survive this conversion, so the table lists failures only.
        HashMap<String, ImageIcon> iconData = getIconData(data);
        loadTableContent(iconData);
    }

    private void initComponents() {

        this.setTitle("Plausibilitätsprüfung");
        this.setMinimumSize(new Dimension(800, 300));
        this.setIconImage(Icons.getSmallImageIcon("actions", "code-block").getImage());
        this.setModal(true);
        // Application modality blocks input to every other window of the application while the
        // dialog is shown.
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setLocationRelativeTo(parent);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);

        btnOK = new JButton("OK");
        btnOK.addActionListener((ActionEvent actionEvent) -> {
            this.dispose();
        });

        tbConstraints = new JTable();
        // Doubling the row height leaves room for the flag icons; a base height of 16 becomes 32.
        tbConstraints.setRowHeight(tbConstraints.getRowHeight() * 2);
        tbConstraints.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Pfad", "Bedingung erfüllt"}) {
            // Both columns are read-only, so a click never starts a cell editor.
            boolean[] canEdit = new boolean[]{false, false};

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }

            @Override
            public Class getColumnClass(int columnIndex) {
                // Column classes come from the first row's values, giving String for the path and
                // ImageIcon for the flag.
                return getValueAt(0, columnIndex).getClass();
            }
        });
        tbConstraints.getColumnModel().getColumn(0).setCellRenderer(new TableCellRenderer() {

            private JLabel label = new JLabel();

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // Column 0 holds the String keys added in loadTableContent, so the cast holds for
                // those rows.
                String val = (String) value;
                label.setBackground(Color.WHITE);
                label.setText(val);
                return label;
            }
        });
        tbConstraints.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {

            private JLabel label = new JLabel();

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The one label instance is shared by all rows, so a null value leaves it showing
                // whatever the previously rendered row set.
                if (value != null) {
                    ImageIcon image = (ImageIcon) value;
                    label.setBackground(Color.WHITE);
                    // The padding text widens the label's preferred size, which loadTableContent
                    // reads when sizing this column; the icon is drawn before the text.
                    label.setText("                           ");
                    label.setIcon(image);
                }
                return label;
            }
        });
        tbConstraints.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 14));
        tbConstraints.setCellSelectionEnabled(false);
        tbConstraints.setColumnSelectionAllowed(false);
        tbConstraints.setFont(new Font("Tahoma", Font.PLAIN, 12));
        spConstraints = new JScrollPane(tbConstraints);

        // The scroll pane takes all extra width and height, so enlarging the dialog enlarges the
        // table.
        GridBagConstraints gridConstraints = constructConstraints(0, 0, 1, 1);
        gridConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridConstraints.weightx = 1;
        gridConstraints.weighty = 1;
        gridConstraints.fill = GridBagConstraints.BOTH;
        layout.setConstraints(spConstraints, gridConstraints);
        this.add(spConstraints, gridConstraints);

        // Weight y of 0 keeps the button at its own height, while HORIZONTAL fill stretches it
        // across the dialog.
        gridConstraints = constructConstraints(0, 1, 1, 1);
        gridConstraints.anchor = GridBagConstraints.LAST_LINE_END;
        gridConstraints.weightx = 1;
        gridConstraints.weighty = 0;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(btnOK, gridConstraints);
        this.add(btnOK, gridConstraints);

        // Pack sizes the dialog to its components but never below the 800 by 300 minimum set
        // above.
        this.pack();
    }

    private void loadTableContent(HashMap<String, ImageIcon> data) {
        DefaultTableModel model = (DefaultTableModel) tbConstraints.getModel();
        // Keys are copied so they can be sorted, because HashMap iteration order is unspecified;
        // case-insensitive sorting puts "alpha", "Beta", "gamma" in that order.
        ArrayList<String> sortedKeys = new ArrayList<>();
        for (String key : data.keySet()) {
            sortedKeys.add(key);
        }
        sortedKeys.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        sortedKeys.forEach(key -> {
            model.addRow(new Object[]{key, data.get(key)});
        });
        // Each column gets the width of its widest rendered cell. The start value is the column
        // minimum, each cell adds 10 pixels of padding plus the intercell spacing, and the result
        // is capped at the column maximum. For example, minimum 15, widest cell 120 and spacing 1
        // give 131.
        for (int column = 0; column < tbConstraints.getColumnCount(); column++) {
            TableColumn tableColumn = tbConstraints.getColumnModel().getColumn(column);
            int preferredWidth = tableColumn.getMinWidth();
            int maxWidth = tableColumn.getMaxWidth();
            for (int row = 0; row < tbConstraints.getRowCount(); row++) {
                TableCellRenderer cellRenderer = tbConstraints.getCellRenderer(row, column);
                Component component = tbConstraints.prepareRenderer(cellRenderer, row, column);
                int width = component.getPreferredSize().width + 10 + tbConstraints.getIntercellSpacing().width;
                preferredWidth = Math.max(preferredWidth, width);

                // We've exceeded the maximum width, no need to check other rows
                if (preferredWidth >= maxWidth) {
                    preferredWidth = maxWidth;
                    break;
                }
            }
            tableColumn.setPreferredWidth(preferredWidth);
        }
        // Packs again so the dialog grows to the new column widths.
        this.pack();
    }

    /**
     * Only keys mapped to false are put into the result, so each returned entry holds the red
     * flag; an empty or all-true map yields an empty table.
     */
    private HashMap<String, ImageIcon> getIconData(HashMap<String, Boolean> data) {
        HashMap<String, ImageIcon> iconData = new HashMap<>();
        ImageIcon green = Icons.getSmallImageIcon("actions", "flag-green");
        ImageIcon red = Icons.getSmallImageIcon("actions", "flag-red");
        for (String key : data.keySet()) {
            if (!data.get(key)) {
                iconData.put(key, (data.get(key)) ? green : red);
            }
        }
        return iconData;
    }

}
