package de.dalredor.EVAClient.module.epa2.gui.component;

import javax.swing.table.DefaultTableModel;

/**
 * A table model whose cells can't be edited in the table.
 */
public class UneditableTableModel extends DefaultTableModel {

  public UneditableTableModel(Object[] columnNames, int rowCount) {
    super(columnNames, rowCount);
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }
}
