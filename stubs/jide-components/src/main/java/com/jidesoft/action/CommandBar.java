// Stand-in for JIDE's CommandBar: a tool bar that is not floatable; while its container is being
// changed it does not lay out until the change is done.
package com.jidesoft.action;

import javax.swing.JToolBar;

public class CommandBar extends JToolBar {

  private boolean changingContainer;

  public CommandBar() {
    setFloatable(false);
    setRollover(true);
  }

  /** true before many adds/removes, false after them: then the bar is laid out once. */
  public void setChangingContainer(boolean changingContainer) {
    this.changingContainer = changingContainer;
    if (!changingContainer) {
      revalidate();
      repaint();
    }
  }

  public boolean isChangingContainer() {
    return changingContainer;
  }

  @Override
  public void revalidate() {
    if (!changingContainer) {
      super.revalidate();
    }
  }
}
