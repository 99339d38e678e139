package de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * Layouting helper
 */
public interface Layouting {

    /**
     * Build constraints for GridBagLayout use
     *
     * @param gridX       component's horizontal cell to start in
     * @param gridY       component's vertical cell to start in
     * @param gridWidth   component width in number of columns to take
     * @param gridHeight  component height in number of rows to take
     * @return constraints object with given parameters
     */
    default GridBagConstraints constructConstraints(final int gridX, final int gridY, final int gridWidth, final int gridHeight) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridX;
        gbc.gridy = gridY;
        gbc.gridwidth = gridWidth;
        gbc.gridheight = gridHeight;
        // This leaves a fixed 5-pixel gap on all four sides of every component built with these
        // constraints.
        gbc.insets = new Insets(5, 5, 5, 5);
        // Every cell gets the same weight, so extra space is shared evenly. Together with fill
        // BOTH, components stretch to fill their cells.
        gbc.weightx = 100.0;
        gbc.weighty = 100.0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.fill = GridBagConstraints.BOTH;
        return gbc;
    }

    /**
     * Generate a non editable text field with borders and colored/fonted string
     *
     * @param textFont font to be used for the textfield
     * @return non editable text field with colored string and borders
     */
    default JTextField generateNotEditable(final Font textFont) {
        // Each call returns a new field. A Swing component can sit in only one container, so a
        // field needs a separate call for each place it is shown.
        JTextField field = new JTextField();
        field.setEditable(false);
        field.setForeground(Color.blue.darker());
        field.setFont(textFont);
        field.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1, false));
        return field;
    }

}
