/*
 * Renders NebenwirkungModel cells with one reused, wrapping text area, joining the name and
 * definition arrays into multi-line text and setting the row height from the number of
 * definitions. Column 2 shows getMedDRACode with two leading spaces.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

public class NebenwirkungMultiLineTableCellRenderer extends JTextArea implements TableCellRenderer {

    private final Color stripedColor = new Color(242, 242, 242);

    public NebenwirkungMultiLineTableCellRenderer() {
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
        setEditable(false);
        setBorder(null);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value == null || !(value instanceof NebenwirkungModel neben)) {
            return this;
        }

        if (isSelected) {
            this.setBackground(ColorProvider.GREEN_TITLE_COLOR);
            this.setForeground(Color.WHITE);
        } else {
            this.setBackground(row % 2 == 0 ? Color.WHITE : this.stripedColor);
            this.setForeground(Color.BLACK);
        }

        String text = "";
        switch (column) {
            case 0:
                // Names go one per line, each led by a space: ["A", "B"] becomes " A\n B". A blank
                // name adds no newline, so the next name joins its line; an empty array leaves "
                // ".
                final String[] names = neben.getNebenwirkungAsArray();
                text = " ";
                for (String name : names) {
                    if (!text.trim().isEmpty()) {
                        text += "\n ";
                    }
                    text += name;
                }
                this.setText(text);
                break;
            case 1:
                final String[] definitions = neben.getDefinitionAsArray();
                text = "";
                // Definitions are joined with plain newlines and no padding; the isEmpty check
                // means an empty first definition lets the second share its line.
                for (String def : definitions) {
                    if (!text.isEmpty()) {
                        text += "\n";
                    }
                    text += def;
                }
                this.setText(text);
                // Height is font size times 1.5 per definition: a 12-point font and 3 definitions
                // give 18 * 3 = 54 pixels. The row needs at least one definition, since
                // setRowHeight requires a height of 1 or more.
                final int rowHeight = (int) ((table.getFont().getSize() * 1.50) * definitions.length);
                table.setRowHeight(row, rowHeight);
                break;
            case 2:
                this.setText("  " + neben.getMedDRACode());
                break;
        }

        return this;
    }
}
