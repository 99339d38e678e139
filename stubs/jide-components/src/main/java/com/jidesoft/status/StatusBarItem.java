// Stand-in for JIDE's StatusBarItem: one part of a StatusBar, with an optional fixed width.
package com.jidesoft.status;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

public class StatusBarItem extends JPanel {

  private int preferredWidth = -1;

  public StatusBarItem() {
    super(new BorderLayout());
  }

  public void setPreferredWidth(int preferredWidth) {
    this.preferredWidth = preferredWidth;
    revalidate();
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    if (preferredWidth >= 0) {
      d.width = preferredWidth;
    }
    return d;
  }
}
