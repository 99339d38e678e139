/*
 * Table model that shows FileTableRowObject entries as five columns: name, extension, page count,
 * size and last-modified. Rows live in one LinkedList, and each mutator fires the matching table
 * event so attached tables update. getColumnClass gives the numeric columns Integer or Long, so
 * tables can sort and render them as numbers.
 */
package de.dalredor.EVAClient.module.terminverwaltung.calendarphoto;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

public class FileTableModel extends AbstractTableModel
{
  /**
   * Returns the live list, so changes made through it fire no table events.
   */
  public LinkedList<FileTableRowObject> getRowObjectList()
  {
    return this.tableRowObjectList;
  }

  public FileTableRowObject get(int row)
  {
    return this.tableRowObjectList.get( row );
  }

  public void add(int row, FileTableRowObject rowObject)
  {
    this.tableRowObjectList.add( rowObject );
    this.fireTableRowsInserted( row, row );
  }

  public void set(int row, FileTableRowObject rowObject)
  {
    this.tableRowObjectList.set( row, rowObject );
    this.fireTableRowsUpdated( row, row );
  }

  public void remove(int row)
  {
    this.tableRowObjectList.remove( row );
    this.fireTableRowsDeleted( row, row );
  }

  /**
   * Fires a full data change, since clearing removes an arbitrary number of rows.
   */
  public void clear(){
    this.tableRowObjectList.clear();
    this.fireTableDataChanged();
  }

  @Override
  public String getColumnName( int column )
  {
    return colNames[column];
  }

  @Override
  public int getRowCount()
  {
    return tableRowObjectList.size();
  }

  @Override
  public int getColumnCount()
  {
    return colNames.length;
  }

  @SuppressWarnings( "rawtypes" )
  @Override
  public Class getColumnClass( int column )
  {
    if (column == 2)
    {
      return Integer.class;
    }
    else if (column == 3 || column == 4)
    {
      return Long.class;
    }
    else
    {
      return String.class;
    }
  }

  @Override
  public Object getValueAt( int row, int column )
  {
    // Out-of-range rows give null instead of an exception, so a stale row index from a view does
    // no harm.
    if (row < 0 || row > this.getRowCount() - 1)
    {
      return null;
    }

    FileTableRowObject ro = tableRowObjectList.get( row );

    if (column == 0)
    {
      return ro.fileNameWithoutExtension;
    }
    else if (column == 1)
    {
      return ro.fileExtension;
    }
    else if (column == 2)
    {
      // Seitenzahl
      return ro.numPages;
    }
    else if (column == 3)
    {
      // Dateigröße
      return ro.fileSize;
    }
    else if (column == 4)
    {
      return ro.fileLastModified;
    }
    else
    {
      return null;
    }
  }

  private final String[] colNames =
      { "Name", "Typ", "Seiten", "Größe", "Geändert" };

  private final LinkedList<FileTableRowObject> tableRowObjectList = new LinkedList<>();

}
