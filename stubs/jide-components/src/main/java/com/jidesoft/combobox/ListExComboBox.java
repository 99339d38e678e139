// Stand-in for JIDE's ListExComboBox: a combo box over a list of values with the look and feel's
// list popup; values are shown through the jide-oss converter of their type.
package com.jidesoft.combobox;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ListExComboBox extends ExComboBox {

  public ListExComboBox() {
    this(new DefaultComboBoxModel());
  }

  public ListExComboBox(Object[] items) {
    this(new DefaultComboBoxModel(items));
  }

  public ListExComboBox(Object[] items, Class<?> type) {
    this(new DefaultComboBoxModel(items), type);
  }

  public ListExComboBox(Vector<?> items) {
    this(new DefaultComboBoxModel(items));
  }

  public ListExComboBox(ComboBoxModel model) {
    super(model);
  }

  public ListExComboBox(ComboBoxModel model, Class<?> type) {
    super(model);
    setType(type);
  }

  @Override
  protected boolean isPanelPopup() {
    return false;
  }
}
