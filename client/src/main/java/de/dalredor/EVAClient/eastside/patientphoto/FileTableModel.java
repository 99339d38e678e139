/*
 * Table model that shows a list of FileTableRowObject entries, one column per field: name,
 * extension, page count, size and last-modified time. Each mutator changes the list and then fires
 * the matching table event, so views redraw only the affected row or, after clear, the whole
 * table.
 */
package de.dalredor.EVAClient.eastside.patientphoto;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

public class FileTableModel extends AbstractTableModel {

    public LinkedList<FileTableRowObject> getRowObjectList(){
        return tableRowObjectList;
    }

    public FileTableRowObject get(int row){
        return tableRowObjectList.get(row);
    }

    /**
     * Adds a row to the in-memory data, and sends an event.
     */
    public void add(int row, FileTableRowObject rowObject) {
        // The object always goes to the end of the list; row is used only in the inserted-rows
        // event.
        tableRowObjectList.add(rowObject);
        fireTableRowsInserted(row, row);
    }

    public void set(int row, FileTableRowObject rowObject) {
        tableRowObjectList.set(row, rowObject);
        fireTableRowsUpdated(row, row);
    }

    public void remove(int row) {
        tableRowObjectList.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public void clear() {
        tableRowObjectList.clear();
        fireTableDataChanged();
    }

    @Override
    public String getColumnName(int column) {
        return colNames[column];
    }

    @Override
    public int getRowCount() {
        return tableRowObjectList.size();
    }

    @Override
    public int getColumnCount() {
        return colNames.length;
    }

    @Override
    public Class getColumnClass(int column) {
        // The types match getValueAt: column 2 is the Integer page count, columns 3 and 4 are the
        // Long size and timestamp, and every other column is a String, which lets the table pick a
        // renderer by type.
        return (column==2) ? Integer.class : (column==3 || column==4) ? Long.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // An out-of-range row, e.g. row 5 in a 5-row table, yields null instead of an exception.
        if (row<0 || row>getRowCount()-1) return null;
        FileTableRowObject ro = tableRowObjectList.get(row);
        if (column==0) return ro.fileNameWithoutExtension;
        else if (column==1) return ro.fileExtension;
        else if (column==2) return ro.numPages;
        else if (column==3) return ro.fileSize;
        else if (column==4) return ro.fileLastModified;
        else return null;
    }

    private final String[] colNames = {"Name", "Typ", "Seiten", "Größe", "Geändert"};
    private final LinkedList<FileTableRowObject> tableRowObjectList = new LinkedList<>();
}
