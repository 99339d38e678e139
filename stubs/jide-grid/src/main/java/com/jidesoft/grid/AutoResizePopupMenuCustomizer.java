// Stand-in for the JIDE Grids class of the same name: header menu items that fit column widths.
package com.jidesoft.grid;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Fixed German texts in this stub, while JIDE takes its menu texts from localized resources.
 */
public class AutoResizePopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
    @Override
    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
        JTable table = header.getTable();
        if (table == null) {
            return;
        }
        TableHeaderPopupMenuInstaller.addSeparatorIfNecessary(popup);
        if (clickingColumn >= 0) {
            JMenuItem one = new JMenuItem("Spaltenbreite anpassen");
            one.addActionListener(e -> TableUtils.autoResizeColumn(table, clickingColumn));
            popup.add(one);
        }
        JMenuItem all = new JMenuItem("Alle Spaltenbreiten anpassen");
        all.addActionListener(e -> TableUtils.autoResizeAllColumns(table));
        popup.add(all);
    }
}
