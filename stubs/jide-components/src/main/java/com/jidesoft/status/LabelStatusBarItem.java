// Stand-in for JIDE's LabelStatusBarItem: a status bar item showing a text.
package com.jidesoft.status;

import java.awt.BorderLayout;

import javax.swing.JLabel;

public class LabelStatusBarItem extends StatusBarItem {

  private final JLabel label = new JLabel(" ");

  public LabelStatusBarItem() {
    add(label, BorderLayout.CENTER);
  }

  public String getText() {
    return label.getText();
  }

  public void setText(String text) {
    label.setText(text);
  }

  /** A SwingConstants horizontal alignment. */
  public void setAlignment(int alignment) {
    label.setHorizontalAlignment(alignment);
  }

  public JLabel getComponent() {
    return label;
  }
}
