// Stand-in for JIDE's ButtonStatusBarItem: a status bar item that is a button for an action.
package com.jidesoft.status;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JButton;

public class ButtonStatusBarItem extends StatusBarItem {

  private final JButton button;

  public ButtonStatusBarItem(Action action) {
    button = new JButton(action);
    button.setFocusable(false);
    add(button, BorderLayout.CENTER);
  }

  public void setText(String text) {
    button.setText(text);
  }

  public String getText() {
    return button.getText();
  }

  @Override
  public void setFocusable(boolean focusable) {
    super.setFocusable(focusable);
    if (button != null) {
      button.setFocusable(focusable);
    }
  }

  public JButton getComponent() {
    return button;
  }
}
