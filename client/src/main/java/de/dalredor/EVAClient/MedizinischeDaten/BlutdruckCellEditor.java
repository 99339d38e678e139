/*
 * Edits a table cell holding two integers typed as "first/second" in German number format, each
 * checked against its own inclusive range. Editing ends only for empty text or an in-range pair;
 * otherwise a red border marks the field and the editor stays open.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

public class BlutdruckCellEditor extends AbstractCellEditor implements TableCellEditor{

    NumberFormat nf;
    JTextField component;
    private int minValue1;
    private int maxValue1;
    private int minValue2;
    private int maxValue2;
    private Border greenBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GREEN, 2), BorderFactory.createEmptyBorder(0, 3, 0, 3));
    private Border redBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED, 2), BorderFactory.createEmptyBorder(0, 3, 0, 3));

    public BlutdruckCellEditor(int minValue1, int maxValue1, int minValue2, int maxValue2) {
        this.minValue1 = minValue1;
        this.maxValue1 = maxValue1;
        this.minValue2 = minValue2;
        this.maxValue2 = maxValue2;
        
        // German format makes a dot the thousands separator, so "1.200" reads as 1200.
        nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        component = new JTextField();
        component.setBorder(new LineBorder(Color.black));
        component.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Object getCellEditorValue() {
        int[] values = getValues();
        if(values != null && values.length >= 1) {
            // getValues yields either no entries or exactly two, so index 1 exists here; "120 /
            // 80" becomes "120/80".
            return values[0] + "/" + values[1];
        }else{
            return null;
        }
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        component.setText(value == null ? "" : value.toString());
        return component;
    }
    
    public void drawRedBorder() {
        component.setBorder(redBorder);
    }
    
    public void drawBlackBorder() {
        component.setBorder(greenBorder);
    }
    
    /** Liest die Eingabe "wert1/wert2"; bei ungültiger Eingabe ein leeres Array. */
    private int[] getValues() {
        // Fields after the second are ignored, so "120/80/70" reads as 120 and 80; empty text
        // gives a single field and so no values.
        String[] fields = component.getText().split("/");
        if(fields.length < 2) {
            return new int[0];
        }
        
        int[] values = new int[2];
        try {
            // intValue truncates, so "120,9" becomes 120; parse stops at the first unreadable
            // character, so "120mm" gives 120.
            values[0] = nf.parse(fields[0].trim()).intValue();
            values[1] = nf.parse(fields[1].trim()).intValue();
        } catch (ParseException ex) {
            return new int[0];
        }
        return values;
    }

    @Override
    public boolean stopCellEditing() {
        int[] values = getValues();
        // With ranges 80..250 and 40..150, "120/80" passes, while "300/80" or "abc" gets the red
        // border and returns false.
        if(component.getText().length() == 0 || (values != null && values.length >= 1 && values[0] >= minValue1 && values[0] <= maxValue1 && values[1] >= minValue2 && values[1] <= maxValue2)){
            drawBlackBorder();
            fireEditingStopped();
            return true;
        }else{
            drawRedBorder();
            return false;
        }
        
    }

    @Override
    public void cancelCellEditing() {
        drawBlackBorder();
        super.cancelCellEditing(); 
    }
    
}
