package de.dalredor.EVAClient.module.recall.table;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zellen-Renderer der Patientennummer: linksbündig wie die übrigen Spalten.
 */
@SuppressWarnings("serial")
public class TableCellRender extends DefaultTableCellRenderer {

    public TableCellRender() {
        setHorizontalAlignment(SwingConstants.LEFT);
    }
}
