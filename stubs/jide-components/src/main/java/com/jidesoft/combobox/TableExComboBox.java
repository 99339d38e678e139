// Stand-in for JIDE's TableExComboBox: a combo box over the rows of a TableModel; its values are the
// cells of the value column, chosen from a table in the popup.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class TableExComboBox extends ExComboBox {

  private final TableModel tableModel;
  private int valueColumnIndex;
  private boolean settingPopupInitialValue = true;
  private int popupType;

  public TableExComboBox() {
    this(new DefaultTableModel());
  }

  public TableExComboBox(TableModel tableModel) {
    this.tableModel = tableModel;
    tableModel.addTableModelListener(e -> updateValues());
    updateValues();
  }

  /** The combo box model holds the value column's cell of every row. */
  private void updateValues() {
    Object selected = getSelectedItem();
    DefaultComboBoxModel values = new DefaultComboBoxModel();
    if (valueColumnIndex < tableModel.getColumnCount()) {
      for (int row = 0; row < tableModel.getRowCount(); row++) {
        values.addElement(tableModel.getValueAt(row, valueColumnIndex));
      }
    }
    values.setSelectedItem(selected);
    setModel(values);
  }

  public TableModel getTableModel() {
    return tableModel;
  }

  protected JTable createTable(TableModel model) {
    return new JTable(model);
  }

  /** Hook to adjust the table after it is made. */
  protected void setupTable(JTable table) {
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setAutoResizeMode(isStretchToFit() ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_ALL_COLUMNS);
  }

  @Override
  public PopupPanel createPopupComponent() {
    JTable table = createTable(tableModel);
    setupTable(table);
    PopupPanel panel = new PopupPanel(new BorderLayout()) {
      @Override
      public void setSelectedObject(Object value) {
        super.setSelectedObject(value);
        int row = getSelectedIndex();
        if (settingPopupInitialValue && row >= 0 && row < table.getRowCount()) {
          int viewRow = table.convertRowIndexToView(row);
          table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
          table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
        }
      }
    };
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        int viewRow = table.rowAtPoint(e.getPoint());
        if (viewRow >= 0) {
          panel.commit(tableModel.getValueAt(table.convertRowIndexToModel(viewRow), valueColumnIndex));
        }
      }
    });
    JScrollPane scroll = new JScrollPane(table);
    if (getPreferredPopupSize() == null) {
      int rows = Math.min(getMaximumRowCount(), Math.max(1, table.getRowCount()));
      scroll.setPreferredSize(new Dimension(Math.max(getWidth(), table.getPreferredSize().width), table.getRowHeight() * rows + 4
          + (table.getTableHeader() == null ? 0 : table.getTableHeader().getPreferredSize().height)));
    }
    panel.add(scroll, BorderLayout.CENTER);
    return panel;
  }

  public int getValueColumnIndex() {
    return valueColumnIndex;
  }

  public void setValueColumnIndex(int valueColumnIndex) {
    this.valueColumnIndex = valueColumnIndex;
    updateValues();
  }

  public void setSettingPopupInitialValue(boolean settingPopupInitialValue) {
    this.settingPopupInitialValue = settingPopupInitialValue;
  }

  /** Kept for the callers: this popup is always a drop-down below the box. */
  public void setPopupType(int popupType) {
    this.popupType = popupType;
  }
}
