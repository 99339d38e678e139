// Stand-in for JIDE's AbstractDualListModel: a list model that also keeps which of its items are
// chosen (in the order they were chosen) for a DualList.
package com.jidesoft.list;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class AbstractDualListModel extends AbstractListModel<Object> {

  private final List<Integer> selected = new ArrayList<>();

  /** Model indices of the chosen items, in the order chosen. */
  public int[] getSelectedIndices() {
    selected.removeIf(i -> i >= getSize());
    return selected.stream().mapToInt(Integer::intValue).toArray();
  }

  public boolean isSelectedIndex(int index) {
    return selected.contains(index);
  }

  public void addSelectionInterval(int from, int to) {
    for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
      if (!selected.contains(i) && i < getSize()) {
        selected.add(i);
      }
    }
    fireSelectionChanged();
  }

  public void removeSelectionInterval(int from, int to) {
    for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
      selected.remove(Integer.valueOf(i));
    }
    fireSelectionChanged();
  }

  public void clearSelection() {
    selected.clear();
    fireSelectionChanged();
  }

  /** Told when the chosen items change. */
  public void addListSelectionListener(ListSelectionListener l) {
    listenerList.add(ListSelectionListener.class, l);
  }

  public void removeListSelectionListener(ListSelectionListener l) {
    listenerList.remove(ListSelectionListener.class, l);
  }

  protected void fireSelectionChanged() {
    ListSelectionEvent e = new ListSelectionEvent(this, 0, Math.max(0, getSize() - 1), false);
    for (ListSelectionListener l : listenerList.getListeners(ListSelectionListener.class)) {
      l.valueChanged(e);
    }
  }
}
