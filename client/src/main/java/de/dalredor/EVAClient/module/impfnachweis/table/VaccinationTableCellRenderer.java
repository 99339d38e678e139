/*
 * Renders the vaccination table. Model columns 0 and 1 show a status icon and tooltip chosen by an
 * Integer status, column 2 shows a Calendar as dd.MM.yyyy, and columns 3 to 5 keep the default
 * text with a scaled preferred width. Unlike the recovery renderer, it accepts a negative status
 * and clears the icon. The constructor fills three parallel arrays indexed by status 0, 1 or 2.
 * Each render call overrides the default renderer's text and sizes by model column before
 * returning the same label.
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
 * Klasse für die Darstellung der Impfnachweis-Tabelle
 *
 */
public class VaccinationTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Status 0, 1 and 2 map to the reject, attention and complete icons; both tooltip arrays share
     * these indices.
     */
    private ImageIcon[] iconArray = new ImageIcon[3];
    private String[] toolTipZert = new String[3];
    private String[] toolTipAbrechnung = new String[3];

    public VaccinationTableCellRenderer() {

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

        // Called first so selection colours and default text are set; the branches below may
        // replace the text.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        //Daten-Index der Spalte
        TableColumnModel tcm = table.getColumnModel();

        // Cases are chosen by model column, while widths go to the view column at the same
        // position.
        int colIndex = table.convertColumnIndexToModel(column);

        //Anpassungen für die einzelnen Spalten
        if (colIndex == 0) { // Bescheinigung
            // Hides the numeric status so only the icon shows.
            super.setText("");

            // A negative value clears icon and tooltip and skips width. A value above 2 is outside the
            // three-entry arrays.
            if (((Integer) value).intValue() >= 0) {

                super.setIcon(this.iconArray[((Integer) value).intValue()]);
                super.setToolTipText(this.toolTipZert[((Integer) value).intValue()]);
                tcm.getColumn(column).setPreferredWidth((int) (60f * Impfnachweis.skalierung));
                tcm.getColumn(column).setMinWidth((int) (60f * Impfnachweis.skalierung));

            } else {

                super.setIcon(null);
                super.setToolTipText(null);

            }

        } else if (colIndex == 1) { //Abrechnung
            super.setText("");

            // Same index rule as column 0, but a negative status keeps a tooltip saying the
            // vaccination has no billing instead of clearing it.
            if (((Integer) value).intValue() >= 0) {

                super.setIcon(this.iconArray[((Integer) value).intValue()]);
                super.setToolTipText(this.toolTipAbrechnung[((Integer) value).intValue()]);
                tcm.getColumn(column).setPreferredWidth((int) (80f * Impfnachweis.skalierung));
                tcm.getColumn(column).setMinWidth((int) (80f * Impfnachweis.skalierung));

            } else {

                super.setIcon(null);
                super.setToolTipText("keine Abrechnung der Impfung");

            }

        } else if (colIndex == 2 && value != null) { // Datum

            int jahr = ((Calendar) value).get(Calendar.YEAR);
            int monat = ((Calendar) value).get(Calendar.MONTH) + 1;
            // Calendar.MONTH starts at 0, so adding 1 gives the usual month number: MONTH 0 prints
            // as 01 after %02d padding.
            int tag = ((Calendar) value).get(Calendar.DAY_OF_MONTH);


            super.setText(String.format("%02d.%02d.%4d", tag, monat, jahr));
            tcm.getColumn(column).setPreferredWidth((int) (120f * Impfnachweis.skalierung));
            // With skalierung 1.25, both widths become 150 pixels.
            tcm.getColumn(column).setMinWidth((int) (120f * Impfnachweis.skalierung));

        } else if (colIndex == 2) { // Datum

            super.setText("");
            tcm.getColumn(column).setPreferredWidth((int) (120f * Impfnachweis.skalierung));
            tcm.getColumn(column).setMinWidth((int) (120f * Impfnachweis.skalierung));

        } else if (colIndex == 3) {
            tcm.getColumn(column).setPreferredWidth((int) (100f * Impfnachweis.skalierung));

        } else if (colIndex == 4) {
            tcm.getColumn(column).setPreferredWidth((int) (100f * Impfnachweis.skalierung));

        } else if (colIndex == 5) {
            tcm.getColumn(column).setPreferredWidth((int) (100f * Impfnachweis.skalierung));

        }

        return this;

    }

}
