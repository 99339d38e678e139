/*
 * Holds the archive table entries, a map from document to entry, the plain document list, a
 * filtered and sorted view of documents, and a matrix of display strings. setData (also run by the
 * constructor) replaces all of these, and filterByText replaces the filter; both end in
 * refreshFilters. refreshFilters filters, sorts newest first, rebuilds the matrix and fires a full
 * change event. The renderer maps a row back to its entry through getTableEntryOfRow. Locks are
 * taken in the same order as in the access-protocol model: filteredArchiveDocuments, then
 * dataSynchronizator.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.archiveDocumentsTable;

import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocType;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Sender;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

public class ArchiveDocumentsTableModel extends AbstractTableModel {

    private static final String[] columnNames = new String[]{"Dokumentart", "Datum", "Absender", "Beschreibung", "Gelesen", "UCI"};

    private final ArrayList<ArchiveDocumentsTableEntry> tableEntries = new ArrayList<>();
    /**
     * Lookup depends on Document's equals and hashCode; if two entries share a document, the later
     * one replaces the earlier here while archiveDocuments keeps both.
     */
    private final HashMap<Document, ArchiveDocumentsTableEntry> tableEntriesMap = new HashMap<>();
    private final ArrayList<Document> archiveDocuments = new ArrayList<>();
    private final ArrayList<Document> filteredArchiveDocuments = new ArrayList<>();
    /**
     * Row i describes filteredArchiveDocuments element i.
     */
    private String[][] data;
    private final Object dataSynchronizator = new Object();

    private String textualFilter;

    public ArchiveDocumentsTableModel(ArrayList<ArchiveDocumentsTableEntry> tableEntries) {
        // Calling setData here means data is filled from construction on.
        setData(tableEntries);
    }

    @Override
    public int getRowCount() {
        synchronized (filteredArchiveDocuments) {
            return filteredArchiveDocuments.size();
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
            return rowIndex < data.length && columnIndex < data[rowIndex].length ? data[rowIndex][columnIndex] : "";
        }
    }

    public ArchiveDocumentsTableEntry getTableEntryOfRow(int row) {
        synchronized (filteredArchiveDocuments) {
            // Every document in the view came from the same entries that filled the map, so rows
            // in range find their entry; rows past the view give null.
            return row < filteredArchiveDocuments.size() ? tableEntriesMap.get(filteredArchiveDocuments.get(row)) : null;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void setData(ArrayList<ArchiveDocumentsTableEntry> tableEntries) {
        synchronized (filteredArchiveDocuments) {
            synchronized (dataSynchronizator) {
                this.tableEntries.clear();
                tableEntriesMap.clear();
                archiveDocuments.clear();
                this.tableEntries.addAll(tableEntries);
                // Keyed by each entry's document so that rows can be mapped back to entries.
                tableEntries.forEach((ArchiveDocumentsTableEntry tableEntry) -> tableEntriesMap.put(tableEntry.getDocument(), tableEntry));
                // Document list keeps the input order.
                archiveDocuments.addAll(tableEntries.stream().map(ArchiveDocumentsTableEntry::getDocument).collect(Collectors.toList()));
                refreshFilters();
            }
        }
    }

    public void filterByText(String text) {
        textualFilter = Misc.normalizeText(text);

        refreshFilters();
    }

    private void refreshFilters() {
        synchronized (filteredArchiveDocuments) {
            //apply filters
            filteredArchiveDocuments.clear();
            if (Misc.hasContent(textualFilter)) {
                ArrayList<Document> archiveDocumentsList;
                synchronized (dataSynchronizator) {
                    // Snapshot of the source list, so the loop runs without holding
                    // dataSynchronizator.
                    archiveDocumentsList = new ArrayList<>(archiveDocuments);
                }

                filteredArchiveDocuments.ensureCapacity(archiveDocuments.size());
                // A document is kept when the filter matches its type name, sender name,
                // description or UCI. It is also kept when its non-empty horolog date, converted
                // through the system zone, passes dateContains. Finally, it is kept when "gelesen"
                // starts with the filter and the document is read, or "ungelesen" starts with it
                // and the document is unread. For example, "gel" keeps read documents and "ung"
                // keeps unread ones, while "l" matches neither word, because its index is 2, not
                // 0.
                for (Document archiveDocument : archiveDocumentsList) {
                    // Either lookup may give null, and then null is passed to fitsToFilter for
                    // that field.
                    DocType documentType = Mapping2.getArchiveDocumentType(archiveDocument.getDocTypeDbIndex());
                    Sender sender = Mapping2.getArchiveSender(archiveDocument.getSenderDbIndex());

                    //text filter
                    if (Misc.fitsToFilter(textualFilter, documentType != null ? documentType.getName() : null, sender != null ? sender.getName() : null, archiveDocument.getDescription(), archiveDocument.getUCI())
                            || !archiveDocument.getDocDate().isEmpty() && Misc.dateContains(textualFilter, LocalDateTime.ofInstant(MumpsHelper.getCalendarFromHorolog(archiveDocument.getDocDate()).toInstant(), ZoneId.systemDefault()))
                            //check read field
                            || "gelesen".indexOf(textualFilter) == 0 && !archiveDocument.getReadTimestamp().isEmpty()
                            || "ungelesen".indexOf(textualFilter) == 0 && archiveDocument.getReadTimestamp().isEmpty()) {
                        filteredArchiveDocuments.add(archiveDocument);
                    }
                }
            } else {
                //add entries directly, because no filters to apply
                filteredArchiveDocuments.addAll(archiveDocuments);
            }

            //sort entries by date (most recent first)
            Collections.sort(filteredArchiveDocuments, (a, b) -> {
                // Undated documents sort after dated ones. Dated ones compare b to a, so later
                // dates come first, and ties go to the higher DBIndex. For example, two undated
                // documents with DBIndex 5 and 9 give 9 - 5 = 4 with a = 5, so index 9 comes
                // first.
                if (a.getDocDate().isEmpty() && b.getDocDate().isEmpty()) {
                    return b.getDBIndex().intValue() - a.getDBIndex().intValue();
                } else if (a.getDocDate().isEmpty()) {
                    return 1;
                } else if (b.getDocDate().isEmpty()) {
                    return -1;
                } else {
                    int value = MumpsHelper.getCalendarFromHorolog(b.getDocDate()).compareTo(MumpsHelper.getCalendarFromHorolog(a.getDocDate()));
                    return value != 0 ? value : b.getDBIndex().intValue() - a.getDBIndex().intValue();
                }
            });

            //fill local array
            synchronized (dataSynchronizator) {
                // Column order follows columnNames; a type or sender not found shows "<fehlt>", an
                // undated document gets "", and the Gelesen column holds the raw read timestamp,
                // which the renderer replaces with a checkbox.
                data = new String[filteredArchiveDocuments.size()][];
                for (int i = 0; i < filteredArchiveDocuments.size(); i++) {
                    Document archiveDocument = filteredArchiveDocuments.get(i);
                    DocType archiveDocumentType = Mapping2.getArchiveDocumentType(archiveDocument.getDocTypeDbIndex());
                    Sender archiveDocumentSender = Mapping2.getArchiveSender(archiveDocument.getSenderDbIndex());
                    data[i] = new String[]{
                        archiveDocumentType != null ? archiveDocumentType.getName() : "<fehlt>",
                        !archiveDocument.getDocDate().isEmpty() ? Constants.germanSimpleDateFormat.format(MumpsHelper.getCalendarFromHorolog(archiveDocument.getDocDate()).getTime()) : "",
                        archiveDocumentSender != null ? archiveDocumentSender.getName() : "<fehlt>",
                        archiveDocument.getDescription(),
                        archiveDocument.getReadTimestamp(),
                        archiveDocument.getUCI()
                    };
                }
            }
        }

        // Fired after both monitors are released, so the table queries row count and every cell
        // again.
        fireTableDataChanged();
    }

    /**
     * Returns the model's own list rather than a copy; changing it does not update the map, the
     * view or the matrix until setData runs.
     */
    public ArrayList<ArchiveDocumentsTableEntry> getTableEntries() {
        return tableEntries;
    }

}
