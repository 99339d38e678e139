/*
 * Renders the table of recovered persons. Model columns 0 and 1 show a status icon with a tooltip,
 * and columns 2 to 4 show Calendar values as dd.MM.yyyy, or empty text when null. The constructor
 * fills three parallel arrays, so a status value of 0, 1 or 2 picks both the icon and its tooltip.
 * Each render call starts from the default renderer's colours and text, then overrides them by
 * model column and also sets scaled column widths.
 */
package de.dalredor.EVAClient.module.impfnachweis.table;

import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.util.Constants;

import java.awt.Component;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 *
 * Klasse für die Darstellung der Genesen-Tabelle
 *
 */
public class RecoveryTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Indexed by status value: 0 reject, 1 attention, 2 complete. The two tooltip arrays use the
     * same indices.
     */
    private ImageIcon[] iconArray = new ImageIcon[3];
    private String[] toolTipZert = new String[3];
    private String[] toolTipAbrechnung = new String[3];

    public RecoveryTableCellRenderer() {

        this.iconArray[0] = Constants.TASK_REJECT;
        this.iconArray[1] = Constants.TASK_ATTENTION;
        this.iconArray[2] = Constants.TASK_COMPLETE;

        this.toolTipZert[0] = "Daten unvollständig";
        this.toolTipZert[1] = "Zertifikat noch nicht erhalten";
        this.toolTipZert[2] = "Zertifikat erhalten";

        this.toolTipAbrechnung[0] = "Daten unvollständig";
        this.toolTipAbrechnung[1] = "Nicht alle Abrechnungsdaten abgelegt";
        this.toolTipAbrechnung[2] = "Abrechnungsdaten abgelegt";

    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // Runs first so selection colours apply; the branches below then replace the text it
        // derived from the value.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        //Daten-Index der Spalte
        TableColumnModel tcm = table.getColumnModel();

        // Branching on the model index keeps each case on the right data when the view order
        // differs, while widths are set on the view column.
        int colIndex = table.convertColumnIndexToModel(column);

        //Anpassungen für die einzelnen Spalten
        if (colIndex == 0) { // Bescheinigung
            super.setText("");
            // The value here must be a non-null Integer from 0 to 2, since it is unboxed and used
            // as an array index.
            super.setIcon(this.iconArray[((Integer) value).intValue()]);
            super.setToolTipText(this.toolTipZert[((Integer) value).intValue()]);
            tcm.getColumn(column).setPreferredWidth((int) (60f * Impfnachweis.skalierung));
            tcm.getColumn(column).setMinWidth((int) (60f * Impfnachweis.skalierung));

        } else if (colIndex == 1) { //Abrechnung
            super.setText("");
            super.setIcon(this.iconArray[((Integer) value).intValue()]);
            super.setToolTipText(this.toolTipAbrechnung[((Integer) value).intValue()]);
            tcm.getColumn(column).setPreferredWidth((int) (80f * Impfnachweis.skalierung));
            tcm.getColumn(column).setMinWidth((int) (80f * Impfnachweis.skalierung));

        } else if ((colIndex == 2 || colIndex == 3 || colIndex == 4) && value != null) { // Datum

            int jahr = ((Calendar) value).get(Calendar.YEAR);
            int monat = ((Calendar) value).get(Calendar.MONTH) + 1;
            int tag = ((Calendar) value).get(Calendar.DAY_OF_MONTH);

            super.setText(String.format("%02d.%02d.%4d", tag, monat, jahr));
            tcm.getColumn(column).setPreferredWidth((int) (200f * Impfnachweis.skalierung));

        } else if ((colIndex == 2 || colIndex == 3 || colIndex == 4)) { // Datum

            super.setText("");
            tcm.getColumn(column).setPreferredWidth((int) (200f * Impfnachweis.skalierung));

        }

        return this;

    }

}
