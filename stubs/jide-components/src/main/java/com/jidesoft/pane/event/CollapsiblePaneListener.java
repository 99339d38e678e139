// Stand-in for JIDE's CollapsiblePaneListener: told before and after a CollapsiblePane collapses or
// expands.
package com.jidesoft.pane.event;

import java.util.EventListener;

public interface CollapsiblePaneListener extends EventListener {

  void paneExpanding(CollapsiblePaneEvent event);

  void paneExpanded(CollapsiblePaneEvent event);

  void paneCollapsing(CollapsiblePaneEvent event);

  void paneCollapsed(CollapsiblePaneEvent event);
}
