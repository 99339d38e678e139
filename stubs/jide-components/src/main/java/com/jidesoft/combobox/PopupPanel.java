// Stand-in for JIDE's PopupPanel: the content of an ExComboBox popup. It holds the chosen value and
// tells its ItemListeners when the user commits one.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class PopupPanel extends JPanel implements ItemSelectable {

  private Object selectedObject;

  public PopupPanel() {
    this(new BorderLayout());
  }

  public PopupPanel(LayoutManager layout) {
    super(layout);
  }

  public Object getSelectedObject() {
    return selectedObject;
  }

  /** Sets the value shown, without telling the listeners. */
  public void setSelectedObject(Object selectedObject) {
    this.selectedObject = selectedObject;
  }

  public Object[] getSelectedObjects() {
    return selectedObject == null ? new Object[0] : new Object[] { selectedObject };
  }

  public void addItemListener(ItemListener l) {
    if (l != null) {
      listenerList.add(ItemListener.class, l);
    }
  }

  public void removeItemListener(ItemListener l) {
    listenerList.remove(ItemListener.class, l);
  }

  /** The user chose a value: keep it and tell the listeners (ItemEvent.SELECTED). */
  protected void commit(Object value) {
    selectedObject = value;
    fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, value, ItemEvent.SELECTED));
  }

  protected void fireItemStateChanged(ItemEvent e) {
    for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
      l.itemStateChanged(e);
    }
  }
}
