// Stand-in for JIDE's CollapsiblePaneEvent: which CollapsiblePane changes and how (the id).
package com.jidesoft.pane.event;

import java.awt.AWTEvent;

public class CollapsiblePaneEvent extends AWTEvent {

  public static final int PANE_EXPANDING = AWTEvent.RESERVED_ID_MAX + 5401;
  public static final int PANE_EXPANDED = PANE_EXPANDING + 1;
  public static final int PANE_COLLAPSING = PANE_EXPANDING + 2;
  public static final int PANE_COLLAPSED = PANE_EXPANDING + 3;

  public CollapsiblePaneEvent(Object source, int id) {
    super(source, id);
  }
}
