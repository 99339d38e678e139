// Stand-in for JIDE's SortableComboBoxModel: a sorted view of another ComboBoxModel. It follows the
// changes of that model; the selection is the one of that model.
package com.jidesoft.combobox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SortableComboBoxModel<E> extends AbstractListModel<E> implements ComboBoxModel<E> {

  private final ComboBoxModel<E> model;
  private final List<Integer> order = new ArrayList<>();
  private Comparator<? super E> comparator;
  private boolean sorted;

  public SortableComboBoxModel(ComboBoxModel<E> model) {
    this.model = model;
    model.addListDataListener(new ListDataListener() {
      public void intervalAdded(ListDataEvent e) {
        update();
      }

      public void intervalRemoved(ListDataEvent e) {
        update();
      }

      public void contentsChanged(ListDataEvent e) {
        if (e.getIndex0() < 0 && e.getIndex1() < 0) {
          fireContentsChanged(SortableComboBoxModel.this, -1, -1);
        } else {
          update();
        }
      }
    });
    update();
  }

  public void setComparator(Comparator<? super E> comparator) {
    this.comparator = comparator;
    if (sorted) {
      update();
    }
  }

  /** Sorts now and keeps sorting after each change of the wrapped model. */
  public void sort() {
    sorted = true;
    update();
  }

  private void update() {
    order.clear();
    for (int i = 0; i < model.getSize(); i++) {
      order.add(i);
    }
    if (sorted && comparator != null) {
      order.sort((a, b) -> comparator.compare(model.getElementAt(a), model.getElementAt(b)));
    }
    fireContentsChanged(this, 0, Math.max(0, order.size() - 1));
  }

  /** The index in the wrapped model of each row, in sorted order. */
  public int[] getIndexes() {
    return order.stream().mapToInt(Integer::intValue).toArray();
  }

  public int getSize() {
    return order.size();
  }

  public E getElementAt(int index) {
    return index < 0 || index >= order.size() ? null : model.getElementAt(order.get(index));
  }

  public Object getSelectedItem() {
    return model.getSelectedItem();
  }

  public void setSelectedItem(Object item) {
    model.setSelectedItem(item);
  }
}
