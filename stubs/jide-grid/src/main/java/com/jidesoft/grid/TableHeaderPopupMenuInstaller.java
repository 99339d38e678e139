// Stand-in for the JIDE Grids class of the same name: a context menu on the table header, filled by
// customizers; follows the table when its header is replaced.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class TableHeaderPopupMenuInstaller {
    private final JTable table;
    private final List<TableHeaderPopupMenuCustomizer> customizers = new ArrayList<>();
    private final MouseAdapter mouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            popup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            popup(e);
        }
    };

    public TableHeaderPopupMenuInstaller(JTable table) {
        this.table = table;
        if (table.getTableHeader() != null) {
            table.getTableHeader().addMouseListener(mouseListener);
        }
        table.addPropertyChangeListener("tableHeader", e -> {
            if (e.getOldValue() instanceof JTableHeader old) {
                old.removeMouseListener(mouseListener);
            }
            if (e.getNewValue() instanceof JTableHeader header) {
                header.addMouseListener(mouseListener);
            }
        });
    }

    public JTable getTable() {
        return table;
    }

    public void addTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
        customizers.add(customizer);
    }

    public void removeTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
        customizers.remove(customizer);
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger() || !(e.getSource() instanceof JTableHeader header)) {
            return;
        }
        int column = header.columnAtPoint(e.getPoint());
        JPopupMenu popup = new JPopupMenu();
        customizeMenuItems(header, popup, column);
        if (popup.getComponentCount() > 0) {
            popup.show(header, e.getX(), e.getY());
        }
    }

    /** Lets every customizer add its items; clickingColumn is a view index. */
    protected void customizeMenuItems(JTableHeader header, JPopupMenu popup, int clickingColumn) {
        for (TableHeaderPopupMenuCustomizer c : customizers) {
            c.customizePopupMenu(header, popup, clickingColumn);
        }
    }

    /** Adds a separator unless the menu is empty or already ends with one. */
    public static void addSeparatorIfNecessary(JPopupMenu popup) {
        int n = popup.getComponentCount();
        if (n > 0) {
            Component last = popup.getComponent(n - 1);
            if (!(last instanceof JSeparator)) {
                popup.addSeparator();
            }
        }
    }
}
