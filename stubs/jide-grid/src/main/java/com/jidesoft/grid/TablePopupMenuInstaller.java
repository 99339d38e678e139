// Stand-in for the JIDE Grids class of the same name: a context menu on table cells, filled by customizers.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class TablePopupMenuInstaller {
    private final JTable table;
    private final List<TablePopupMenuCustomizer> customizers = new ArrayList<>();

    public TablePopupMenuInstaller(JTable table) {
        this.table = table;
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
    }

    public void addTablePopupMenuCustomizer(TablePopupMenuCustomizer customizer) {
        customizers.add(customizer);
    }

    public void removeTablePopupMenuCustomizer(TablePopupMenuCustomizer customizer) {
        customizers.remove(customizer);
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int row = table.rowAtPoint(e.getPoint());
        int column = table.columnAtPoint(e.getPoint());
        // As a file manager does: a right click on an unselected row selects that row.
        if (row >= 0 && !table.isRowSelected(row)) {
            table.setRowSelectionInterval(row, row);
        }
        JPopupMenu popup = new JPopupMenu();
        for (TablePopupMenuCustomizer c : customizers) {
            c.customizePopupMenu(table, popup, row, column);
        }
        if (popup.getComponentCount() > 0) {
            popup.show(table, e.getX(), e.getY());
        }
    }
}
