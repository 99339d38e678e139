// Stand-in for JIDE's JideColorSplitButton: a jide-oss split button whose icon shows the selected
// colour in a rectangle; its drop-down offers a ColorChooserPanel.
package com.jidesoft.combobox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.jidesoft.swing.JideSplitButton;

public class JideColorSplitButton extends JideSplitButton {

  private Color selectedColor;
  private Color lastSelectedColor;

  /** colorRect: where the colour is painted over the icon. */
  public JideColorSplitButton(Icon icon, Rectangle colorRect) {
    setIcon(new Icon() {
      public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null) {
          icon.paintIcon(c, g, x, y);
        }
        if (selectedColor != null) {
          g.setColor(selectedColor);
          g.fillRect(x + colorRect.x, y + colorRect.y, colorRect.width, colorRect.height);
        }
      }

      public int getIconWidth() {
        return icon != null ? icon.getIconWidth() : colorRect.x + colorRect.width;
      }

      public int getIconHeight() {
        return icon != null ? icon.getIconHeight() : colorRect.y + colorRect.height;
      }
    });
    addActionListener(e -> {
      if (lastSelectedColor != null) {
        setSelectedColor(lastSelectedColor);
      }
    });
    getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        removeAll();
        ColorChooserPanel panel = createColorChooserPanel();
        panel.setSelectedObject(selectedColor);
        panel.addItemListener(ev -> {
          if (ev.getStateChange() == ItemEvent.SELECTED) {
            setSelectedColor((Color) ev.getItem());
            setLastSelectedColor((Color) ev.getItem());
            getPopupMenu().setVisible(false);
          }
        });
        add(panel);
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  protected ColorChooserPanel createColorChooserPanel() {
    return new ColorChooserPanel(0, true, false);
  }

  public Color getSelectedColor() {
    return selectedColor;
  }

  public void setSelectedColor(Color color) {
    Color old = selectedColor;
    selectedColor = color;
    firePropertyChange("selectedColor", old, color);
    repaint();
  }

  public Color getLastSelectedColor() {
    return lastSelectedColor;
  }

  public void setLastSelectedColor(Color color) {
    lastSelectedColor = color;
  }
}
