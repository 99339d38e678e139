// Stand-in for JIDE's MultiSelectListComboBox: the multi-select combo box built from an array.
package com.jidesoft.combobox;

public class MultiSelectListComboBox extends MultiSelectListExComboBox {

  public MultiSelectListComboBox() {
    super();
  }

  public MultiSelectListComboBox(Object[] items) {
    super(items);
  }
}
