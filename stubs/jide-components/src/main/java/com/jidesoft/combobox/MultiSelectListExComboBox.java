// Stand-in for JIDE's MultiSelectListExComboBox: a combo box whose value is an Object[] of several
// list values, chosen in a MultiSelectListChooserPanel and shown joined by ", ".
package com.jidesoft.combobox;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ListCellRenderer;

import com.jidesoft.converter.ConverterContext;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class MultiSelectListExComboBox extends ListExComboBox {

  public MultiSelectListExComboBox() {
    super();
  }

  public MultiSelectListExComboBox(Object[] items) {
    super(items);
  }

  public MultiSelectListExComboBox(Vector<?> items) {
    super(items);
  }

  public MultiSelectListExComboBox(ComboBoxModel model) {
    super(model);
  }

  @Override
  protected boolean isPanelPopup() {
    return true;
  }

  @Override
  public PopupPanel createPopupComponent() {
    return createListChooserPanel(getModel(), getType(), getConverterContext());
  }

  protected MultiSelectListChooserPanel createListChooserPanel(ComboBoxModel dataModel, Class<?> type, ConverterContext converterContext) {
    return new MultiSelectListChooserPanel(dataModel, type, converterContext, getDialogOKAction(), getDialogCancelAction());
  }

  /** A renderer set by the caller is handed the selection as its values joined by ", ". */
  @Override
  public void setRenderer(ListCellRenderer renderer) {
    super.setRenderer(renderer == null ? null : (list, value, index, isSelected, cellHasFocus) -> renderer.getListCellRendererComponent(list,
        value instanceof Object[] ? convertElementToString(value) : value, index, isSelected, cellHasFocus));
  }

  /** The list model keeps the values; the value of the box is kept apart from it. */
  @Override
  public void setModel(ComboBoxModel model) {
    Object[] selected = getSelectedObjects();
    super.setModel(model);
    setSelectedObjects(selected);
  }

  /** A single value is taken as a one-element selection. */
  @Override
  public void setSelectedItem(Object item) {
    super.setSelectedItem(item == null || item instanceof Object[] ? item : new Object[] { item });
  }

  @Override
  public Object[] getSelectedObjects() {
    Object item = getModel() == null ? null : getModel().getSelectedItem();
    return item instanceof Object[] ? ((Object[]) item).clone() : new Object[0];
  }

  public void setSelectedObjects(Object[] objects) {
    setSelectedItem(objects == null ? null : objects.clone());
  }
}
