/*
 * Renders each fax table cell as a new label and takes tooltip text from a map of row data keyed
 * by the fax ID in model column 0. The map and icon come from the constructor and are read on
 * every paint, so changes to the map show at the next repaint. Columns 0 and 1 show the send time,
 * 7 the patient number, 8 the remark, and 9 replaces an empty value with Pending. Selected cells
 * get a fixed background colour.
 */
package de.dalredor.EVAClient.module.evafax.gui;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer zur Darstellung von FaxTabelle-Inhalten
 */
public class MyTableCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

    /**
     * Row data keyed by fax ID; each array is indexed with the FaxPanel.Spalte constants.
     */
    private final HashMap<String, String[]> rows;
    private final ImageIcon icon;

    public MyTableCellRenderer(HashMap<String, String[]> rows, ImageIcon icon) {
        super();
        this.rows = rows;
        this.icon = icon;

        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A new label on every call; the leading space pads the text, and column 9 later replaces
        // it without the space.
        JLabel comp = new JLabel(" " + value.toString());

        // Converts the view row to the model row, so the ID lookup stays right when the table is
        // sorted or filtered; rows missing from the map keep empty tooltip values.
        String evaFaxID = table.getModel().getValueAt(table.convertRowIndexToModel(row), 0).toString();
        String sendezeit = "";
        String patientennummer = "";
        String bemerkung = "";
        if (rows.containsKey(evaFaxID)) {
            String[] rowData = rows.get(evaFaxID);
            sendezeit = rowData[FaxPanel.Spalte.SENDEZEIT];
            patientennummer = rowData[FaxPanel.Spalte.PATIENTENNUMMER];
            bemerkung = rowData[FaxPanel.Spalte.BEMERKUNG];
        }

        switch (column) {
            case 0:
            case 1: {
                comp.setToolTipText("Sendezeit: " + sendezeit);
                break;
            }
            case 7: {
                if (!patientennummer.equals("-")) {
                    comp.setToolTipText("Patientennummer: " + patientennummer);
                }
                break;
            }
            case 8: {
                comp.setToolTipText(bemerkung);
                break;
            }
            case 9: {
                String text = value.toString();
                if (text.isEmpty()) {
                    text = "Pending";
                }
                comp.setText(text);
                comp.setToolTipText(text);
                break;
            }
        }

        // The icon is set only where the column index equals the model's last column.
        if (icon != null && column == table.getModel().getColumnCount() - 1) {
            comp.setIcon(icon);
        }

        // Only selected cells are made opaque; the others stay transparent, so the table's own
        // background shows through.
        if (isSelected) {
            comp.setOpaque(true);
            comp.setBackground(new Color(225, 117, 115));
        }

        return comp;
    }
}
