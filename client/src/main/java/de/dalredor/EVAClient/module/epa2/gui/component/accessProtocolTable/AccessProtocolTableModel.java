/*
 * Keeps all access-protocol entries, a filtered and date-sorted view of them, and a matrix of
 * display strings built from that view. setData and filterByText both end in refreshFilters, which
 * rebuilds the view and the matrix and then fires a full data-changed event. Two monitors guard
 * the state: the filtered list for the view, and dataSynchronizator for the source list and the
 * matrix. Every method that holds both takes them in that same order.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.accessProtocolTable;

import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.table.AbstractTableModel;

public class AccessProtocolTableModel extends AbstractTableModel {

    /**
     * Positions within columnNames and within each row of data.
     */
    public static final int COLUMN_ACCESS_TIME = 0;
    public static final int COLUMN_ACTION = 1;
    public static final int COLUMN_DOCUMENT_TITLE = 2;
    public static final int COLUMN_DOCUMENTATION_ABBREVIATION = 3;

    private static final String[] columnNames = new String[]{"Zugriffsdatum", "Aktion", "Dokumententitel", "Dokumentationskürzel"};

    private final ArrayList<AccessProtocolEntry> accessProtocolEntries = new ArrayList<>();
    private final ArrayList<AccessProtocolEntry> filteredAccessProtocolEntries = new ArrayList<>();
    /**
     * Row i describes filteredAccessProtocolEntries element i; it is null until the first
     * refreshFilters.
     */
    private String[][] data;
    private final Object dataSynchronizator = new Object();

    /**
     * Stored already normalized; when it has no content, refreshFilters shows every entry.
     */
    private String textualFilter;

    public AccessProtocolTableModel() {
    }

    @Override
    public int getRowCount() {
        synchronized (filteredAccessProtocolEntries) {
            return filteredAccessProtocolEntries.size();
        }
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public String getValueAt(int rowIndex, int columnIndex) {
        synchronized (dataSynchronizator) {
            // Indices past the current matrix give an empty string instead of an exception.
            return rowIndex < data.length && columnIndex < data[rowIndex].length ? data[rowIndex][columnIndex] : "";
        }
    }

    public AccessProtocolEntry getAccessProtocolEntryOfRow(int row) {
        synchronized (filteredAccessProtocolEntries) {
            // Gives null for rows past the view; the renderer checks for this.
            return row < filteredAccessProtocolEntries.size() ? filteredAccessProtocolEntries.get(row) : null;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void setData(ArrayList<AccessProtocolEntry> accessProtocolEntries) {
        synchronized (filteredAccessProtocolEntries) {
            synchronized (dataSynchronizator) {
                this.accessProtocolEntries.clear();
                this.accessProtocolEntries.addAll(accessProtocolEntries);
                refreshFilters();
            }
        }
    }

    public void filterByText(String text) {
        // Normalized once here, so each comparison in refreshFilters works on the same form.
        textualFilter = Misc.normalizeText(text);

        refreshFilters();
    }

    private void refreshFilters() {
        synchronized (filteredAccessProtocolEntries) {
            //apply filters
            filteredAccessProtocolEntries.clear();
            if (Misc.hasContent(textualFilter)) {
                ArrayList<AccessProtocolEntry> accessProtocolEntriesList;
                synchronized (dataSynchronizator) {
                    // Snapshot of the source list, so the loop below runs without holding
                    // dataSynchronizator.
                    accessProtocolEntriesList = new ArrayList<>(accessProtocolEntries);
                }

                // The full list size is an upper bound for the number of matches.
                filteredAccessProtocolEntries.ensureCapacity(accessProtocolEntries.size());
                // An entry is kept when the filter matches any of its six text fields or
                // Misc.dateContains accepts its access time.
                for (AccessProtocolEntry accessProtocolEntry : accessProtocolEntriesList) {
                    //text filter
                    if (Misc.fitsToFilter(textualFilter, accessProtocolEntry.getAction(), accessProtocolEntry.getDocumentationAbbreviation(), accessProtocolEntry.getRepositoryUniqueID(), accessProtocolEntry.getDocumentUniqueID(), accessProtocolEntry.getDocumentTitle(), accessProtocolEntry.getInsurantID())
                            || Misc.dateContains(textualFilter, accessProtocolEntry.getAccessTime())) {
                        filteredAccessProtocolEntries.add(accessProtocolEntry);
                    }
                }
            } else {
                //add entries directly, because no filters to apply
                filteredAccessProtocolEntries.addAll(accessProtocolEntries);
            }
            
            //sort entries by date (most recent first)
            Collections.sort(filteredAccessProtocolEntries, (a, b) -> {
                // Entries without a time sort first; otherwise the later time comes first. For
                // example, a at 10:00 and b at 09:00 gives -1, so a comes first. Collections.sort
                // is stable, so equal times keep their list order.
                if (a.getAccessTime() == null && b.getAccessTime() == null) {
                    return 0;
                } else if (a.getAccessTime() == null) {
                    return -1;
                } else if (b.getAccessTime() == null) {
                    return 1;
                } else if (a.getAccessTime().equals(b.getAccessTime())) {
                    return 0;
                } else {
                    return a.getAccessTime().isBefore(b.getAccessTime()) ? 1 : -1;
                }
            });

            //fill local array
            synchronized (dataSynchronizator) {
                // Rebuilt from scratch, one row per view entry, in the COLUMN_ order; a missing
                // time becomes "".
                data = new String[filteredAccessProtocolEntries.size()][];
                for (int i = 0; i < filteredAccessProtocolEntries.size(); i++) {
                    AccessProtocolEntry accessProtocolEntry = filteredAccessProtocolEntries.get(i);
                    data[i] = new String[]{
                        accessProtocolEntry.getAccessTime() == null ? "" : Constants.germanDateTimeFormatterSeconds.format(accessProtocolEntry.getAccessTime()),
                        accessProtocolEntry.getAction(),
                        accessProtocolEntry.getDocumentTitle(),
                        accessProtocolEntry.getDocumentationAbbreviation()
                    };
                }
            }
        }
        // Fired after both monitors are released, so the table queries row count and every cell
        // again.
        fireTableDataChanged();
    }

}
