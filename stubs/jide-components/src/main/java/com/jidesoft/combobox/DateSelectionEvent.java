// Stand-in for JIDE's DateSelectionEvent: the selection of a DateSelectionModel changed.
package com.jidesoft.combobox;

import java.util.EventObject;

public class DateSelectionEvent extends EventObject {

  public DateSelectionEvent(Object source) {
    super(source);
  }
}
