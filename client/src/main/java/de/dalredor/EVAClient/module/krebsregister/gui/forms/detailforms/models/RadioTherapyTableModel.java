/*
 * Starts empty with 19 headers lined up with the renderer's columns 0 to 18; no cell can be
 * edited.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

public class RadioTherapyTableModel extends DefaultTableModel {

    public RadioTherapyTableModel() {
        // Headers beginning with <html> are drawn by Swing as HTML, giving these five a bold red
        // asterisk. Two headers are both "Einheit", so findColumn("Einheit") returns 9, the first
        // match, never 11.
        super(new String[][]{}, new String[]{"Nr.",
            "<html>Beginn <span style='color:red'><b>*</b></span></html>",
            "Ende",
            "<html>Applikationsart <span style='color:red'><b>*</b></span></html>",
            "<html>Zielgebiet <span style='color:red'><b>*</b></span></html>",
            "<html>Zielgebiet Version <span style='color:red'><b>*</b></span></html>",
            "<html>Seite Zielgebiet <span style='color:red'><b>*</b></span></html>",
            "Strahlenart",
            "Gesamtdosis",
            "Einheit",
            "Einzeldosis",
            "Einheit",
            "Boost",
            "Radiochemo",
            "Stereotaktisch",
            "Atemgetriggert",
            "Interstitiell endokavitaer",
            "Rate-Type",
            "Metabolisch Typ"
        });
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
