// Stand-in for JIDE's CollapsiblePaneAdapter: empty CollapsiblePaneListener to override from.
package com.jidesoft.pane.event;

public abstract class CollapsiblePaneAdapter implements CollapsiblePaneListener {

  public void paneExpanding(CollapsiblePaneEvent event) {
  }

  public void paneExpanded(CollapsiblePaneEvent event) {
  }

  public void paneCollapsing(CollapsiblePaneEvent event) {
  }

  public void paneCollapsed(CollapsiblePaneEvent event) {
  }
}
