// Stand-in for JIDE's CheckBoxListChooserPanel: the multi-select chooser with a jide-oss CheckBoxList;
// the checked values are its value.
package com.jidesoft.combobox;

import java.util.List;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JList;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.swing.CheckBoxList;

@SuppressWarnings("rawtypes")
public class CheckBoxListChooserPanel extends MultiSelectListChooserPanel {

  public CheckBoxListChooserPanel(ComboBoxModel dataModel, Class<?> type, ConverterContext converterContext, Action okAction, Action cancelAction) {
    super(dataModel, type, converterContext, okAction, cancelAction);
  }

  @Override
  protected JList createList(ComboBoxModel dataModel) {
    return new CheckBoxList(dataModel);
  }

  @Override
  protected Object[] getListSelectedValues() {
    return ((CheckBoxList) getList()).getCheckBoxListSelectedValues();
  }

  @Override
  protected void setListSelectedValues(List<Object> values) {
    ((CheckBoxList) getList()).setSelectedObjects(values.toArray());
  }
}
