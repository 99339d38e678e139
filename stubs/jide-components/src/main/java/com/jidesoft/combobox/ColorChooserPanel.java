// Stand-in for JIDE's ColorChooserPanel: a grid of colour swatches (and a "more colours" button that
// opens the Swing colour chooser); a chosen colour is committed as the panel's value.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

public class ColorChooserPanel extends PopupPanel {

  private static final int[] BASE = { 0x000000, 0x993300, 0x333300, 0x003300, 0x003366, 0x000080, 0x333399, 0x333333,
      0x800000, 0xFF6600, 0x808000, 0x008000, 0x008080, 0x0000FF, 0x666699, 0x808080,
      0xFF0000, 0xFF9900, 0x99CC00, 0x339966, 0x33CCCC, 0x3366FF, 0x800080, 0x969696,
      0xFF00FF, 0xFFCC00, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x00CCFF, 0x993366, 0xC0C0C0,
      0xFF99CC, 0xFFCC99, 0xFFFF99, 0xCCFFCC, 0xCCFFFF, 0x99CCFF, 0xCC99FF, 0xFFFFFF };

  /** palette: 0 = the 40 base colours, other values add lighter and darker shades of them. */
  public ColorChooserPanel(int palette, boolean allowMoreColors, boolean allowDefaultColor) {
    super(new BorderLayout());
    JPanel grid = new JPanel(new GridLayout(0, 8, 2, 2));
    grid.setOpaque(false);
    grid.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    for (int rgb : BASE) {
      grid.add(swatch(new Color(rgb)));
    }
    if (palette != 0) {
      for (int rgb : BASE) {
        grid.add(swatch(new Color(rgb).brighter()));
      }
      for (int rgb : BASE) {
        grid.add(swatch(new Color(rgb).darker()));
      }
    }
    add(grid, BorderLayout.CENTER);
    JPanel south = new JPanel(new GridLayout(0, 1));
    south.setOpaque(false);
    if (allowDefaultColor) {
      // The button texts are fixed German words in this stub, whereas JIDE's panel takes its texts
      // from localized resources, so there they follow the locale and here they never change.
      JButton none = new JButton("Standard");
      none.addActionListener(e -> commit(null));
      south.add(none);
    }
    if (allowMoreColors) {
      JButton more = new JButton("Weitere Farben...");
      more.addActionListener(e -> {
        Color c = JColorChooser.showDialog(this, "Farbe", (Color) getSelectedObject());
        if (c != null) {
          commit(c);
        }
      });
      south.add(more);
    }
    add(south, BorderLayout.SOUTH);
  }

  private JButton swatch(Color color) {
    JButton b = new JButton();
    b.setBackground(color);
    b.setOpaque(true);
    b.setContentAreaFilled(false);
    b.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createMatteBorder(6, 6, 6, 6, color)));
    b.setPreferredSize(new Dimension(14, 14));
    b.setToolTipText(String.format("#%06X", color.getRGB() & 0xFFFFFF));
    b.addActionListener(e -> commit(color));
    return b;
  }

  public Color getSelectedColor() {
    return (Color) getSelectedObject();
  }

  /** Chooses the colour as if clicked. */
  public void setSelectedColor(Color color) {
    commit(color);
  }
}
