// Stand-in for JIDE's ListExComboBoxSearchable: type-to-search in a ListExComboBox, handed on to
// jide-oss's ComboBoxSearchable (a ListExComboBox is a JComboBox here).
package com.jidesoft.combobox;

import com.jidesoft.swing.ComboBoxSearchable;

public class ListExComboBoxSearchable extends ComboBoxSearchable {

  public ListExComboBoxSearchable(ListExComboBox comboBox) {
    super(comboBox);
  }

  @Override
  protected String convertElementToString(Object element) {
    return ((ListExComboBox) _component).convertElementToString(element);
  }
}
