/*
 * Shows LocalDate cells as day.month.year with zero-padded day and month, then lets the default
 * renderer draw that text.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.helper;

import java.awt.Component;
import java.text.MessageFormat;
import java.time.LocalDate;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class LocalDateRenderer extends DefaultTableCellRenderer 
{

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) 
    {
        // Every value in the column must be a LocalDate; anything else fails the cast.
        final LocalDate ld = (LocalDate) value;
        final String day = (ld.getDayOfMonth() < 10 ? "0" : "")+String.valueOf(ld.getDayOfMonth());
        final String month = (ld.getMonthValue() < 10 ? "0" : "")+String.valueOf(ld.getMonthValue());
        // Passing the year as a String keeps MessageFormat from formatting it as a number with
        // grouping separators.
        final String year = String.valueOf(ld.getYear());
        final String text = MessageFormat.format("{0}.{1}.{2}", day, month, year);
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    }    
}
