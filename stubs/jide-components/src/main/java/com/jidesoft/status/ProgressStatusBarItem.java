// Stand-in for JIDE's ProgressStatusBarItem: shows either a status text or a progress bar with its
// own text.
package com.jidesoft.status;

import java.awt.CardLayout;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ProgressStatusBarItem extends StatusBarItem {

  private final CardLayout cards = new CardLayout();
  private final JLabel status = new JLabel(" ");
  private final JProgressBar progress = new JProgressBar(0, 100);

  public ProgressStatusBarItem() {
    setLayout(cards);
    progress.setStringPainted(true);
    add(status, "status");
    add(progress, "progress");
    showStatus();
  }

  public void setStatus(String text) {
    status.setText(text);
  }

  public void setProgressStatus(String text) {
    progress.setString(text);
  }

  /** Percent done, 0 to 100. */
  public void setProgress(int value) {
    progress.setValue(value);
  }

  public void showStatus() {
    cards.show(this, "status");
  }

  public void showProgress() {
    cards.show(this, "progress");
  }
}
