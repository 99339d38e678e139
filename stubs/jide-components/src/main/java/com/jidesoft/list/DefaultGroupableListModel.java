// Stand-in for JIDE's DefaultGroupableListModel: a DefaultListModel whose items can each carry a
// group; a GroupList shows a header row where the group changes.
package com.jidesoft.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class DefaultGroupableListModel<E> extends DefaultListModel<E> {

  private final List<Object> groups = new ArrayList<>();

  public DefaultGroupableListModel() {
    addListDataListener(new ListDataListener() {
      public void intervalAdded(ListDataEvent e) {
        groups.addAll(Math.min(e.getIndex0(), groups.size()), Collections.nCopies(e.getIndex1() - e.getIndex0() + 1, null));
      }

      public void intervalRemoved(ListDataEvent e) {
        groups.subList(e.getIndex0(), Math.min(e.getIndex1() + 1, groups.size())).clear();
      }

      public void contentsChanged(ListDataEvent e) {
      }
    });
  }

  public Object getGroupAt(int index) {
    return index < groups.size() ? groups.get(index) : null;
  }

  public void setGroupAt(Object group, int index) {
    groups.set(index, group);
    fireContentsChanged(this, index, index);
  }
}
