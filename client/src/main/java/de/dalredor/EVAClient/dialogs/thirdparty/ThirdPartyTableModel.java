/*
 * Holds the rows of the third-party table as an ordered list of ThirdPartyCode objects and maps
 * each of six fixed columns to one of their properties. Rows are only appended through add, which
 * fires an insert event for the new index. Column 3 yields the author list, 4 the URI, 5 the
 * License and the rest strings, matching the types the cell renderer casts to.
 */
package de.dalredor.EVAClient.dialogs.thirdparty;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ThirdPartyTableModel extends AbstractTableModel {

    /**
     * The new row's index is the size before appending: with 3 rows, the fourth is stored at index
     * 3 and an insert event for rows 3 to 3 is fired.
     */
    public void add(ThirdPartyCode thirdPartyCode) {
        int index = thirdPartyCodes.size();
        thirdPartyCodes.add(thirdPartyCode);
        fireTableRowsInserted(index, index);
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public int getRowCount() {
        return thirdPartyCodes.size();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return switch (column) {
            case AUTHOR_COLUMN  -> List.class;      // List: alle Autoren
            case URI_COLUMN -> URI.class;
            case LICENSE_COLUMN -> License.class;
            default -> String.class;                // Name, Version, & Vendor
        };
    }

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public ThirdPartyCode getThirdPartyCode(int row) {
        return thirdPartyCodes.get(row);
    }

    @Override
    public Object getValueAt(int row, int column) {
        // An empty model yields null for any cell; otherwise a row out of range throws from the
        // list, and an unknown column yields null.
        if (getRowCount() == 0) return null;
        ThirdPartyCode thirdPartyCode = thirdPartyCodes.get(row);
        return switch (column) {
            case NAME_COLUMN -> thirdPartyCode.getName();
            case VERSION_COLUMN -> thirdPartyCode.getVersion();
            case VENDOR_COLUMN -> thirdPartyCode.getVendor();
            case AUTHOR_COLUMN -> thirdPartyCode.getAuthors();
            case URI_COLUMN -> thirdPartyCode.getUri();
            case LICENSE_COLUMN -> thirdPartyCode.getLicense();
            default -> null;
        };
    }

    /**
     * These are compile-time constants so they can label switch cases; their values must match the
     * order of columnNames.
     */
    private final int NAME_COLUMN = 0;
    private final int VERSION_COLUMN = 1;
    private final int VENDOR_COLUMN = 2;
    private final int AUTHOR_COLUMN = 3;
    private final int URI_COLUMN = 4;
    private final int LICENSE_COLUMN = 5;

    private final String[] columnNames = {
            "Bibliothek/Komponente", "Version", "Anbieter", "Autor", "Webseite", "Lizenz"};
    /**
     * Six names give six columns, so the column count follows the array.
     */
    private final int COLUMN_COUNT = columnNames.length;
    private final List<ThirdPartyCode> thirdPartyCodes = new ArrayList<>();

}
