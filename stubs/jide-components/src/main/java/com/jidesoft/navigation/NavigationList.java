// Stand-in for JIDE's NavigationList: a list that highlights the row under the mouse.
package com.jidesoft.navigation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.UIManager;

/**
 * Mouse moves keep the row under the pointer (-1 outside cells) and repaint on change; painting
 * overlays that row with a translucent selection colour and an outline.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class NavigationList extends JList {

  private int rolloverIndex = -1;

  public NavigationList(ListModel model) {
    super(model);
    MouseAdapter rollover = new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        int index = locationToIndex(e.getPoint());
        Rectangle r = index < 0 ? null : getCellBounds(index, index);
        setRolloverIndex(r != null && r.contains(e.getPoint()) ? index : -1);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        setRolloverIndex(-1);
      }
    };
    addMouseListener(rollover);
    addMouseMotionListener(rollover);
  }

  private void setRolloverIndex(int index) {
    if (index != rolloverIndex) {
      rolloverIndex = index;
      repaint();
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Rectangle r = rolloverIndex < 0 || rolloverIndex >= getModel().getSize() ? null : getCellBounds(rolloverIndex, rolloverIndex);
    if (r != null) {
      Color c = UIManager.getColor("List.selectionBackground");
      g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 60));
      g.fillRect(r.x, r.y, r.width, r.height);
      g.setColor(c);
      g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    }
  }
}
