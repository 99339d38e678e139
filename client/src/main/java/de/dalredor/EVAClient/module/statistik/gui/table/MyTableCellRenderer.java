package de.dalredor.EVAClient.module.statistik.gui.table;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer für die PNR-Spalte der Heilmittel-Verordnungsstatistik: die Patientennummer zentriert
 * und ohne Tausendertrennzeichen, eine leere Zelle bleibt leer.
 */
public class MyTableCellRenderer extends DefaultTableCellRenderer {

    public MyTableCellRenderer() {
        super();
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    protected void setValue(Object value) {
        setText(value == null ? "" : value.toString());
    }
}
