package de.dalredor.EVAClient.dialogs.thirdparty;

import java.awt.Component;
import java.net.URI;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * One instance renders all six columns and returns itself as the component, so all state is reset
 * on every call.
 */
public class ThirdPartyTableCellRenderer extends DefaultTableCellRenderer {
    private String text;
    private int modelCol;

    public ThirdPartyTableCellRenderer() {
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The super call sets colours and the border for the selection and focus state; the text
        // it sets is then replaced.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // wir müssen beachten, dass die Spalten-Reihenfolge vom Benutzer verändert worden sein könnte!
        // Daher ist column nur ein Index der sichtbaren Spalten und wir brauchen den Spalten-Modell-Index:
        modelCol = table.convertColumnIndexToModel(column);
        text = "";
        if (value != null) {
            // String: Bibliothek/Komponente, Version, Anbieter
            if (modelCol == 0 || modelCol == 1 || modelCol == 2) text = value.toString();
            // Liste von Strings: Autoren
            else if (modelCol == 3) {
                // Authors are joined with ", ". For example, ["A", "B"] becomes "A, B", and a list
                // holding only "" shows an empty cell.
                List<?> authors = (List<?>)value;
                int ac = authors.size();
                for (int i = 0; i < ac; i++) {
                    text += authors.get(i) + (i < ac - 1 ? ", " : "");
                }
            }
            // URI: Webseite
            else if (modelCol == 4) {
                URI uri = (URI)value;
                text = uri.toASCIIString();
            }
            // Lizenz: Name
            else if (modelCol == 5) {
                License license = (License)value;
                text = license.getName();
                // Abbreviation and version must not be null. For example, "GNU Lesser General
                // Public License (LGPL), Version 2.1".
                if (!license.getAbbreviation().equals("")) text += " (" + license.getAbbreviation() + ")";
                if (!license.getVersion().equals("")) text += ", Version " + license.getVersion();
            }
            else text = "!! Fehler !!";
        }
        setText(text);
        return this;
    }

}
