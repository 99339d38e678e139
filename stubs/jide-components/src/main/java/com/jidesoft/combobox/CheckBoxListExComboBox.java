// Stand-in for JIDE's CheckBoxListExComboBox: a MultiSelectListExComboBox with check boxes in its popup.
package com.jidesoft.combobox;

import javax.swing.ComboBoxModel;

import com.jidesoft.converter.ConverterContext;

@SuppressWarnings("rawtypes")
public class CheckBoxListExComboBox extends MultiSelectListExComboBox {

  public CheckBoxListExComboBox() {
    super();
  }

  public CheckBoxListExComboBox(Object[] items) {
    super(items);
  }

  @Override
  protected MultiSelectListChooserPanel createListChooserPanel(ComboBoxModel dataModel, Class<?> type, ConverterContext converterContext) {
    return new CheckBoxListChooserPanel(dataModel, type, converterContext, getDialogOKAction(), getDialogCancelAction());
  }
}
