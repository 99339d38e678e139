/*
 * A JTable subclass that sets a fixed look when built (centred headers, taller rows, black grid,
 * fixed column order, single-row selection) and colours each cell as it is drawn. Columns 1 to 7
 * get white text on green or red based on their content. Column 0 is bold, with a light blue
 * background when the patient-zero flag is on and that row's column 9 starts with "0". Callers set
 * the flag through setIsPatientZero, and it takes effect at the next repaint.
 */
package de.dalredor.EVAClient.MarcumarPass.schemamanager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class SchemeTable extends JTable {

    public SchemeTable(DefaultTableModel tableModel) {
        ((DefaultTableCellRenderer) this.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(JLabel.CENTER);
        // Adds 30 pixels to the look-and-feel default, so a default of 16 becomes 46.
        this.setRowHeight(this.getRowHeight() + 30);
        this.setGridColor(Color.BLACK);
        this.setShowGrid(true);

        this.getTableHeader().setReorderingAllowed(false);
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.setModel(tableModel);
    }

    private final Color wochentagRot = new Color(0x8B1A1A);

    private final Color wochentagGruen = new Color(0x006400);

    private final Color patientenUebergreifend = new Color(51, 204, 255);

    /**
     * Starts false, so the column 0 highlight stays off until a caller sets the flag.
     */
    private boolean isPatientZero = false;

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        Component comp = super.prepareRenderer(renderer, row, col);
        // The row is mapped to the model so sorting keeps values aligned; col is used as is, which
        // relies on column reordering being disabled.
        Object value = getModel().getValueAt(convertRowIndexToModel(row), col);
        // Renderer components are shared between cells, so every branch below sets both colours to
        // stop one cell's colours showing up in the next.
        if (comp instanceof JLabel) {
            ((JLabel) comp).setHorizontalAlignment(JLabel.CENTER);
        }

        // Null cells skip the colouring below and are drawn plain.
        if (value != null) {
            // Columns 1 to 7 turn green for a number, an X in any case or a dash, and red for
            // anything else.
            if (col > 0 && col < 8) {
                if ((isNumeric(value.toString()) || ("X".equals(value.toString().toUpperCase())) || ("-".equals(value.toString())))) {
                    comp.setBackground(wochentagGruen);
                } else {
                    comp.setBackground(wochentagRot);
                }
                comp.setForeground(Color.WHITE);
            } else if (col == 0 && isPatientZero && getModel().getValueAt(convertRowIndexToModel(row), 9).toString().startsWith("0")) {
                comp.setForeground(Color.BLACK);
                comp.setBackground(patientenUebergreifend);
                // deriveFont keeps the current size and only switches the style to bold.
                comp.setFont(comp.getFont().deriveFont(Font.BOLD, comp.getFont().getSize()));
            } else if (col == 0) {
                comp.setForeground(Color.BLACK);
                comp.setBackground(Color.WHITE);
                comp.setFont(comp.getFont().deriveFont(Font.BOLD, comp.getFont().getSize()));
            } else {
                comp.setForeground(Color.BLACK);
                comp.setBackground(Color.WHITE);
            }
        } else {
            comp.setForeground(Color.BLACK);
            comp.setBackground(Color.WHITE);
        }
        return comp;
    }

    private boolean isNumeric(String strNum) {
        // Accepts "12" or "2.5", but not "2,5", ".5" or a sign.
        return strNum.matches("\\d+(\\.\\d+)?");
    }

    public boolean isIsPatientZero() {
        return isPatientZero;
    }

    public void setIsPatientZero(boolean isPatientZero) {
        this.isPatientZero = isPatientZero;
    }
}
