// Stand-in for JIDE's DateSelectionListener.
package com.jidesoft.combobox;

import java.util.EventListener;

public interface DateSelectionListener extends EventListener {

  void valueChanged(DateSelectionEvent e);
}
