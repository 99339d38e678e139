/*
 * Renders MorphologieModel cells with one reused, word-wrapping, read-only text area: column 0
 * shows getCode padded by two spaces, column 1 shows getMorphologie unpadded. Because one
 * component serves every cell, colours and text are set again on each call.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

public class MorphologieMultiLineTableCellRenderer extends JTextArea implements TableCellRenderer {

    private final Color stripedColor = new Color(242, 242, 242);

    public MorphologieMultiLineTableCellRenderer() {
        // Wrapping at word bounds lets long text break inside the cell width, and the null border
        // keeps it flush with the grid.
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
        setEditable(false);
        setBorder(null);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value == null || !(value instanceof MorphologieModel morph)) {
            return this;
        }

        if (isSelected) {
            this.setBackground(ColorProvider.GREEN_TITLE_COLOR);
            this.setForeground(Color.WHITE);
        } else {
            this.setBackground(row % 2 == 0 ? Color.WHITE : this.stripedColor);
            this.setForeground(Color.BLACK);
        }

        switch (column) {
            case 0:
                this.setText("  " + morph.getCode());
                break;
            case 1:
                this.setText(morph.getMorphologie());
                break;
        }

        return this;
    }
}
