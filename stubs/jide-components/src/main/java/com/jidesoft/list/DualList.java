// Stand-in for JIDE's DualList: the items of an AbstractDualListModel in two lists, the ones not
// chosen on the left and the chosen ones on the right, moved by buttons or a double click.
// Button names: moveRight, moveAllRight, moveLeft, moveAllLeft.
package com.jidesoft.list;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionListener;

/**
 * Both sides are ViewModel lists rebuilt from the AbstractDualListModel. moveRight and moveLeft
 * map view rows to model indices and add or remove them one at a time in the model's selection.
 * Each change fires the model's selection listener, whose refresh rebuilds both views and clears
 * the JList selections. The indices are collected before any change because each rebuild shifts
 * the rows. The right side keeps the order in which items were chosen, and setModel moves the
 * listener from the old model to the new one.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DualList extends JPanel {

  private AbstractDualListModel model;
  private final ViewModel originalModel = new ViewModel(false);
  private final ViewModel selectedModel = new ViewModel(true);
  private final JList originalList = new JList(originalModel);
  private final JList selectedList = new JList(selectedModel);
  private final JScrollPane originalPane = new JScrollPane(originalList);
  private final JScrollPane selectedPane = new JScrollPane(selectedList);
  private final Map<String, JButton> buttons = new HashMap<>();
  private final ListSelectionListener selectionListener = e -> refresh();

  public DualList(AbstractDualListModel model) {
    super(new BorderLayout(4, 4));
    JPanel buttonPanel = new JPanel(new GridLayout(0, 1, 2, 2));
    button(buttonPanel, "moveRight", ">", () -> moveRight(originalList.getSelectedIndices()));
    button(buttonPanel, "moveAllRight", ">>", () -> moveRight(allRows(originalModel)));
    button(buttonPanel, "moveLeft", "<", () -> moveLeft(selectedList.getSelectedIndices()));
    button(buttonPanel, "moveAllLeft", "<<", () -> moveLeft(allRows(selectedModel)));
    JPanel middle = new JPanel(new GridBagLayout());
    middle.add(buttonPanel);
    add(originalPane, BorderLayout.WEST);
    add(middle, BorderLayout.CENTER);
    add(selectedPane, BorderLayout.EAST);
    originalList.addMouseListener(doubleClick(() -> moveRight(originalList.getSelectedIndices())));
    selectedList.addMouseListener(doubleClick(() -> moveLeft(selectedList.getSelectedIndices())));
    setModel(model);
  }

  private void button(JPanel panel, String name, String text, Runnable action) {
    JButton b = new JButton(text);
    b.addActionListener(e -> action.run());
    buttons.put(name, b);
    panel.add(b);
  }

  private static MouseAdapter doubleClick(Runnable action) {
    return new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          action.run();
        }
      }
    };
  }

  private static int[] allRows(ViewModel m) {
    int[] rows = new int[m.getSize()];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = i;
    }
    return rows;
  }

  private void moveRight(int[] rows) {
    List<Integer> indices = new ArrayList<>();
    for (int row : rows) {
      indices.add(originalModel.index(row));
    }
    for (int i : indices) {
      model.addSelectionInterval(i, i);
    }
  }

  private void moveLeft(int[] rows) {
    List<Integer> indices = new ArrayList<>();
    for (int row : rows) {
      indices.add(selectedModel.index(row));
    }
    for (int i : indices) {
      model.removeSelectionInterval(i, i);
    }
  }

  private void refresh() {
    originalModel.update();
    selectedModel.update();
    originalList.clearSelection();
    selectedList.clearSelection();
  }

  public AbstractDualListModel getModel() {
    return model;
  }

  public void setModel(AbstractDualListModel model) {
    if (this.model != null) {
      this.model.removeListSelectionListener(selectionListener);
    }
    this.model = model;
    model.addListSelectionListener(selectionListener);
    refresh();
  }

  /** Model indices of the chosen items, in the order chosen. */
  public int[] getSelectedIndices() {
    return model.getSelectedIndices();
  }

  public Object[] getSelectedValues() {
    int[] indices = model.getSelectedIndices();
    Object[] values = new Object[indices.length];
    for (int i = 0; i < indices.length; i++) {
      values[i] = model.getElementAt(indices[i]);
    }
    return values;
  }

  public void clearSelection() {
    model.clearSelection();
  }

  public void setSelectionMode(int selectionMode) {
    originalList.setSelectionMode(selectionMode);
    selectedList.setSelectionMode(selectionMode);
  }

  public void setButtonVisible(String name, boolean visible) {
    JButton b = buttons.get(name);
    if (b != null) {
      b.setVisible(visible);
    }
  }

  public void setVisibleRowCount(int rows) {
    originalList.setVisibleRowCount(rows);
    selectedList.setVisibleRowCount(rows);
  }

  public void setCellRenderer(ListCellRenderer renderer) {
    originalList.setCellRenderer(renderer);
    selectedList.setCellRenderer(renderer);
  }

  public JList getOriginalList() {
    return originalList;
  }

  public JList getSelectedList() {
    return selectedList;
  }

  public JScrollPane getOriginalListPane() {
    return originalPane;
  }

  public JScrollPane getSelectedListPane() {
    return selectedPane;
  }

  /** One side's view: the model indices of the chosen or of the other items. */
  private class ViewModel extends AbstractListModel {
    private final boolean chosen;
    private final List<Integer> indices = new ArrayList<>();

    ViewModel(boolean chosen) {
      this.chosen = chosen;
    }

    void update() {
      int old = indices.size();
      indices.clear();
      if (model != null) {
        if (chosen) {
          for (int i : model.getSelectedIndices()) {
            indices.add(i);
          }
        } else {
          for (int i = 0; i < model.getSize(); i++) {
            if (!model.isSelectedIndex(i)) {
              indices.add(i);
            }
          }
        }
      }
      if (old > 0) {
        fireIntervalRemoved(this, 0, old - 1);
      }
      if (!indices.isEmpty()) {
        fireIntervalAdded(this, 0, indices.size() - 1);
      }
    }

    int index(int row) {
      return indices.get(row);
    }

    public int getSize() {
      return indices.size();
    }

    public Object getElementAt(int row) {
      return model.getElementAt(indices.get(row));
    }
  }
}
