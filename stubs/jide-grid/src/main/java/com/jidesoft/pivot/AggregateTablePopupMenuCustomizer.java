// Stand-in for the JIDE Pivot class of the same name: header menu items to collapse and expand
// the groups of an aggregate table and to group by a column or stop grouping by it.
package com.jidesoft.pivot;

import com.jidesoft.grid.TableHeaderPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;

public class AggregateTablePopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
    @Override
    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
        if (!(header.getTable() instanceof AggregateTable table) || table.getAggregateTableModel() == null) {
            return;
        }
        AggregateTableModel model = table.getAggregateTableModel();
        TableHeaderPopupMenuInstaller.addSeparatorIfNecessary(popup);
        // Menu labels are fixed German strings in this stub, whereas JIDE takes them from its
        // localized resource bundle.
        JMenuItem collapse = new JMenuItem("Alle zuklappen");
        collapse.addActionListener(e -> table.collapseAll());
        popup.add(collapse);
        JMenuItem expand = new JMenuItem("Alle aufklappen");
        expand.addActionListener(e -> table.expandAll());
        popup.add(expand);
        if (clickingColumn < 0) {
            return;
        }
        int column = table.convertColumnIndexToModel(clickingColumn);
        String name = model.getColumnName(column);
        List<String> names = new ArrayList<>(Arrays.asList(model.getAggregatedColumnNames()));
        JMenuItem group;
        if (model.isColumnAggregated(column)) {
            group = new JMenuItem("Nicht nach \"" + name + "\" gruppieren");
            names.remove(name);
        } else {
            group = new JMenuItem("Nach \"" + name + "\" gruppieren");
            names.add(name);
        }
        group.addActionListener(e -> table.aggregate(names.toArray(new String[0])));
        popup.add(group);
    }
}
