// Stand-in for the JIDE Grids class of the same name: header menu items to hide and show columns.
package com.jidesoft.grid;

import java.util.HashSet;
import java.util.Set;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class TableColumnChooserPopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
    private final Set<Integer> hiddenColumns = new HashSet<>();

    /** Model columns that the menu does not offer. */
    public void setHiddenColumns(int[] columns) {
        hiddenColumns.clear();
        for (int c : columns) {
            hiddenColumns.add(c);
        }
    }

    @Override
    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
        JTable table = header.getTable();
        if (table == null) {
            return;
        }
        TableHeaderPopupMenuInstaller.addSeparatorIfNecessary(popup);
        if (clickingColumn >= 0 && table.getColumnCount() > 1) {
            int modelIndex = table.convertColumnIndexToModel(clickingColumn);
            // The menu texts here are fixed German strings in this stub, while JIDE Grids takes
            // the texts of this menu from its localized resources.
            JMenuItem hide = new JMenuItem("Spalte \"" + table.getColumnName(clickingColumn) + "\" ausblenden");
            hide.addActionListener(e -> hideColumn(table, modelIndex, table.getColumnModel().getColumn(clickingColumn).getIdentifier()));
            popup.add(hide);
        }
        JMenu choose = new JMenu("Spalten");
        for (int c = 0; c < table.getModel().getColumnCount(); c++) {
            if (hiddenColumns.contains(c)) {
                continue;
            }
            int modelIndex = c;
            boolean visible = TableColumnChooser.isVisibleColumn(table, c);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(table.getModel().getColumnName(c), visible);
            item.addActionListener(e -> {
                if (item.isSelected()) {
                    showColumn(table, modelIndex, table.getModel().getColumnName(modelIndex));
                } else if (table.getColumnCount() > 1) {
                    hideColumn(table, modelIndex, table.getModel().getColumnName(modelIndex));
                }
            });
            choose.add(item);
        }
        popup.add(choose);
        JMenuItem all = new JMenuItem("Alle Spalten anzeigen");
        all.addActionListener(e -> showAllColumns(table));
        popup.add(all);
    }

    protected void hideColumn(JTable table, int modelIndex, Object columnId) {
        TableColumnChooser.hideColumn(table, modelIndex);
    }

    protected void showColumn(JTable table, int modelIndex, Object columnId) {
        TableColumnChooser.showColumn(table, modelIndex, -1);
    }

    public void showAllColumns(JTable table) {
        for (int c = 0; c < table.getModel().getColumnCount(); c++) {
            if (!hiddenColumns.contains(c) && !TableColumnChooser.isVisibleColumn(table, c)) {
                showColumn(table, c, table.getModel().getColumnName(c));
            }
        }
    }
}
