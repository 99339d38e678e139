// Stand-in for JIDE's MultiSelectListChooserPanel: a list of the combo box's values to select several
// of, with OK and Cancel buttons running the given actions. Its value is the Object[] selected.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class MultiSelectListChooserPanel extends PopupPanel {

  private final JList list;

  public MultiSelectListChooserPanel(ComboBoxModel dataModel, Class<?> type, ConverterContext converterContext, Action okAction, Action cancelAction) {
    super(new BorderLayout());
    list = createList(dataModel);
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String text = value == null ? "" : type == null ? value.toString() : ObjectConverterManager.toString(value, type, converterContext);
        // an empty value keeps the height of a row, so the list's visible rows are not squashed
        return super.getListCellRendererComponent(l, text.isEmpty() ? " " : text, index, isSelected, cellHasFocus);
      }
    });
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    setupList(list);
    JScrollPane scroll = new JScrollPane(list);
    add(scroll, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
    if (okAction != null) {
      buttons.add(new JButton(okAction));
    }
    if (cancelAction != null) {
      buttons.add(new JButton(cancelAction));
    }
    add(buttons, BorderLayout.SOUTH);
  }

  protected JList createList(ComboBoxModel dataModel) {
    return new JList(dataModel);
  }

  /** Hook to adjust the list after it is made. */
  protected void setupList(JList list) {
    list.setVisibleRowCount(Math.min(10, Math.max(1, list.getModel().getSize())));
  }

  public JList getList() {
    return list;
  }

  protected Object[] getListSelectedValues() {
    return list.getSelectedValuesList().toArray();
  }

  protected void setListSelectedValues(List<Object> values) {
    list.clearSelection();
    for (int i = 0; i < list.getModel().getSize(); i++) {
      if (values.contains(list.getModel().getElementAt(i))) {
        list.addSelectionInterval(i, i);
      }
    }
  }

  @Override
  public Object getSelectedObject() {
    return getListSelectedValues();
  }

  @Override
  public void setSelectedObject(Object value) {
    super.setSelectedObject(value);
    setListSelectedValues(value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? List.of() : List.of(value));
  }
}
