/*
 * An aggregate model that groups its columns when it is built. For the "In Fällen" column it
 * decides per row, from which row header levels are collapsed, whether to show a value or an empty
 * string. getColumnType returns 1 for aggregated columns and 2 for all others.
 */
package de.dalredor.EVAClient.module.statistik.gui.table;

import com.jidesoft.pivot.AggregateTableModel;
import com.jidesoft.pivot.HeaderTableModel;

import javax.swing.table.TableModel;

public class LSAggregateTableModel extends AggregateTableModel {
    public LSAggregateTableModel(TableModel tm, String[] columnNames) {
        super(tm, columnNames);
        aggregate();
    }


    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // Column 0 is never rewritten. Other columns return the normal value unless they are named
        // "In Fällen".
        if (columnIndex > 0) {
            if (getColumnName(columnIndex).equals("In Fällen")) {

                HeaderTableModel rowHeaderModel = getPivotDataModel().getRowHeaderTableModel();
                int zrColumn = findColumn("Zeitraum");
                int goColumn = findColumn("Gebührenordnung");
                int arztColumn = findColumn("Arzt");
                int bsColumn = findColumn("Betriebsstätte");
                int arztFallColumn = findColumn("Arzt Fälle pro GO");

                // A non-subtotal row with Arzt and Betriebsstätte expanded is empty if
                // Gebührenordnung is collapsed, and otherwise shows its own value. Every other row
                // shows the "Arzt Fälle pro GO" value only when Gebührenordnung and Zeitraum are
                // both expanded, and is empty otherwise.
                if (!rowHeaderModel.isCollapsed(rowIndex, arztColumn) && !rowHeaderModel.isCollapsed(rowIndex, bsColumn) && !rowHeaderModel.isSubtotalRowOrColumn(rowIndex)) {
                    if (rowHeaderModel.isCollapsed(rowIndex, goColumn))
                        return "";
                } else {
                    goColumn = findColumn("Gebührenordnung");

                    if (!rowHeaderModel.isCollapsed(rowIndex, goColumn) && !rowHeaderModel.isCollapsed(rowIndex, zrColumn))
                        return super.getValueAt(rowIndex, arztFallColumn);
                    else
                        return "";
                }
            }

        }
        return super.getValueAt(rowIndex, columnIndex);
    }

    public int getColumnType(int columnIndex) {

        if (isColumnAggregated(columnIndex))
            return 1;
        else
            return 2;
    }
}
