/*
 * Holds EVAUeberweisenderArzt records in a HashMap keyed by row index and serves them to a JIDE
 * grid as a ten-column table. Each cell's text comes from a remote getter call on the record at
 * the moment the cell is asked for. Rows are only appended through addUA, which uses the current
 * size as the new key, and clear empties the map, so keys stay 0..n-1. Column names drive the
 * class, value and identifier lookups: "IT-Vernetzung HzV" is Boolean and every other column is
 * String. One static header style gives every header cell the same look.
 */
package de.dalredor.EVAClient.helpers.UASuche;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

public class UASucheTableModel extends AbstractTableModel implements ColumnIdentifierTableModel, HeaderStyleModel {
    private final Logger logger;
    /**
     * Keys are row indexes. They stay contiguous from 0 because addUA always inserts at size() and
     * nothing removes a single row, and getRowCount and getValueAt rely on that.
     */
    private final HashMap<Integer, EVAUeberweisenderArzt> tableHash;

    public UASucheTableModel(Logger logger) {
        super();
        this.logger = logger;
        this.tableHash = new HashMap<Integer, EVAUeberweisenderArzt>();
    }

    private static final CellStyle headerCellStyle = new CellStyle();
    /**
     * Two light-gray partial line borders are stacked, with 5 pixels of empty padding on the left
     * so header text doesn't touch the border.
     */
    private static final Border headerBorder = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
            BorderFactory.createEmptyBorder(0, 5, 0, 0));

    static {
        headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        headerCellStyle.setBackground(Color.white);
        headerCellStyle.setBorder(headerBorder);
    }

    public Object getColumnIdentifier(int columnIndex) {
        // Indexes outside 0..9 throw ArrayIndexOutOfBoundsException, and so does getColumnName
        // below.
        return columnIdentifier[columnIndex];
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public int getRowCount() {
        return tableHash.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public Class getColumnClass(int columnIdx) {
        Class c;
        // The class is chosen by column name, not by index, so it must stay in step with the
        // labels in getValueAt and columnNames.
        c = switch (getColumnName(columnIdx)) {
            case "IT-Vernetzung HzV" -> {
                yield Boolean.class;
            }
            default -> {
                yield String.class;
            }
        };
        return c;
    }

    @Override
    public Object getValueAt(int row, int col) {
        String colName = getColumnName(col);
        if (tableHash.isEmpty()) {
            // With no rows the placeholder still matches the column class: false for the Boolean
            // column and "" otherwise, so a checkbox renderer never receives a String.
            return Objects.equals(colName, "IT-Vernetzung HzV") ? Boolean.valueOf(false) : "";
        }
        final EVAUeberweisenderArzt ua = tableHash.get(row);
        // A row index with no entry in the map gets the same typed placeholder as an empty model.
        if (ua == null) {
            return Objects.equals(colName, "IT-Vernetzung HzV") ? Boolean.valueOf(false) : "";
        }
        try {
            return switch (colName) {
                case "Name" -> ua.getNachname("");
                case "(Vor-)Name" -> ua.getVorname("");
                case "Fachrichtung" -> ua.getFachrichtung("");
                case "PLZ Ort" -> ua.getPlzUndOrt("");
                case "Versandweg" -> ua.getPreferredDispatchRoute("");
                case "Telefon" -> ua.getTelefonnummer("");
                case "Fax" -> ua.getFaxnummer("");
                case "KIM" -> ua.getKIMMail("");
                case "E-Mail" -> ua.getEMail("");
                case "IT-Vernetzung HzV" -> ua.isHzVConnected(false);
                default -> "";
            };
        } catch (final RemoteException | MumpsExecuteException ex) {
            // A remote or MUMPS failure is logged with the record ID and shows the typed
            // placeholder. This happens on each cell request, so repaints of a failing row log
            // again.
            logger.log(Level.WARNING, "Fehler beim Beziehen der UA-Stammdaten zur ID " + ua.getID(), ex);
            return Objects.equals(colName, "IT-Vernetzung HzV") ? Boolean.valueOf(false) : "";
        }
    }

    public void addUA(EVAUeberweisenderArzt ua) {
        if (ua == null) {
            return;
        }
        // For example, with rows 0, 1 and 2 present, the new record is stored under key 3 and an
        // insert of row 3 is fired.
        final int row = tableHash.size();
        tableHash.put(row, ua);
        fireTableRowsInserted(row, row);
    }

    public EVAUeberweisenderArzt getUAAt(int idx) {
        return tableHash.get(idx);
    }

    public void clear() {
        if (tableHash.isEmpty()) {
            return;
        }
        // The change event fires only when rows were actually removed.
        tableHash.clear();
        fireTableDataChanged();
    }

    /**
     * Array order is the column order. The switch labels in getValueAt and getColumnClass match
     * these exact strings, so renaming a column means changing them there too.
     */
    private static final String[] columnNames = new String[]{"Name", "(Vor-)Name", "Fachrichtung", "PLZ Ort", "Versandweg", "Telefon", "Fax", "KIM", "E-Mail", "IT-Vernetzung HzV"};
    private static final ColumnIdentifier[] columnIdentifier = new ColumnIdentifier[]{new ColumnIdentifier(columnNames[0]), new ColumnIdentifier(columnNames[1]),
            new ColumnIdentifier(columnNames[2]), new ColumnIdentifier(columnNames[3]),
            new ColumnIdentifier(columnNames[4]), new ColumnIdentifier(columnNames[5]),
            new ColumnIdentifier(columnNames[6]), new ColumnIdentifier(columnNames[7]),
            new ColumnIdentifier(columnNames[8]), new ColumnIdentifier(columnNames[9])};

    @Override
    public CellStyle getHeaderStyleAt(int row, int col) {
        // Every header cell, whatever its row or column, shares this one static style.
        return headerCellStyle;
    }

    @Override
    public boolean isHeaderStyleOn() {
        return true;
    }
}
