// Stand-in for JIDE's GroupList: a list over a DefaultGroupableListModel that shows a header row
// (rendered by the group cell renderer) before each run of items of one group. Header rows are
// not selectable unless allowed.
package com.jidesoft.list;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A DefaultGroupableListModel is wrapped in a GroupedModel, which rebuilds all rows on each source
 * change and inserts a GroupRow before every item whose non-null group differs from the previous
 * item's group. One renderer sends GroupRows to the group renderer and all other rows to the item
 * renderer, which later setCellRenderer calls replace. While header rows are not selectable,
 * selecting one moves the selection to the following item (or the preceding one at the end) or
 * clears it.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class GroupList extends JList {

  private boolean groupCellSelectable = true;
  private ListCellRenderer groupCellRenderer = new DefaultListCellRenderer() {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      setFont(getFont().deriveFont(Font.BOLD));
      return this;
    }
  };
  private ListCellRenderer itemRenderer = new DefaultListCellRenderer();

  public GroupList(ListModel model) {
    super(model instanceof DefaultGroupableListModel ? new GroupedModel((DefaultGroupableListModel) model) : model);
    super.setCellRenderer((ListCellRenderer) (list, value, index, isSelected, cellHasFocus) -> value instanceof GroupRow
        ? groupCellRenderer.getListCellRendererComponent(list, ((GroupRow) value).group, index, isSelected && groupCellSelectable, false)
        : itemRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus));
    addListSelectionListener(e -> {
      int i = getSelectedIndex();
      if (!groupCellSelectable && i >= 0 && getModel().getElementAt(i) instanceof GroupRow) {
        int next = i + 1 < getModel().getSize() ? i + 1 : i - 1;
        if (next >= 0 && !(getModel().getElementAt(next) instanceof GroupRow)) {
          setSelectedIndex(next);
        } else {
          clearSelection();
        }
      }
    });
  }

  @Override
  public void setCellRenderer(ListCellRenderer renderer) {
    if (getCellRenderer() == null) {
      super.setCellRenderer(renderer);
    } else {
      itemRenderer = renderer;
      repaint();
    }
  }

  public void setGroupCellRenderer(ListCellRenderer groupCellRenderer) {
    this.groupCellRenderer = groupCellRenderer;
    repaint();
  }

  public boolean isGroupCellSelectable() {
    return groupCellSelectable;
  }

  public void setGroupCellSelectable(boolean groupCellSelectable) {
    this.groupCellSelectable = groupCellSelectable;
  }

  /** A header row of the list. */
  private static final class GroupRow {
    final Object group;

    GroupRow(Object group) {
      this.group = group;
    }

    @Override
    public String toString() {
      return String.valueOf(group);
    }
  }

  /** The items with a header row before each change of group. */
  private static final class GroupedModel extends AbstractListModel {
    private final DefaultGroupableListModel source;
    private final List<Object> rows = new ArrayList<>();

    GroupedModel(DefaultGroupableListModel source) {
      this.source = source;
      source.addListDataListener(new ListDataListener() {
        public void intervalAdded(ListDataEvent e) {
          update();
        }

        public void intervalRemoved(ListDataEvent e) {
          update();
        }

        public void contentsChanged(ListDataEvent e) {
          update();
        }
      });
      update();
    }

    private void update() {
      int old = rows.size();
      rows.clear();
      Object last = null;
      for (int i = 0; i < source.getSize(); i++) {
        Object group = source.getGroupAt(i);
        if (group != null && (i == 0 || !Objects.equals(group, last))) {
          rows.add(new GroupRow(group));
        }
        last = group;
        rows.add(source.getElementAt(i));
      }
      if (old > 0) {
        fireIntervalRemoved(this, 0, old - 1);
      }
      if (!rows.isEmpty()) {
        fireIntervalAdded(this, 0, rows.size() - 1);
      }
    }

    public int getSize() {
      return rows.size();
    }

    public Object getElementAt(int index) {
      return rows.get(index);
    }
  }
}
