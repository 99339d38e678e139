/*
 * Presents a list of Recalleintrag objects as a fixed twelve-column, read-only table, with each
 * column answered by one getter of the row's entry. The model keeps the caller's list object
 * itself: add appends to it and fires an insert event, while changes made to the list elsewhere
 * reach views only if someone fires events. A TreeSet of row indexes tracks a selection kept apart
 * from any JTable selection. The indexes are held in ascending order without repeats and are not
 * shifted when rows are added. Column names and classes are static arrays that callers can reach
 * through getters.
 */
package de.dalredor.EVAClient.module.recall.table;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.Kontaktmethode;
import de.dalredor.EVAClient.module.recall.util.Recalleintrag;
import de.dalredor.EVAClient.module.recall.util.Status;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.swing.table.DefaultTableModel;

public class RecallTableModel extends DefaultTableModel {

    private static final String[] COLUMN_NAMES = {
            "Erstelldatum", "PNR", "Name", "Geburtsdatum", "Recallart", "Fälligkeitsdatum", "Bemerkung", "Nächster Termin", "Letzte Kontaktaufnahme", "Kontaktversuche",
            "Status", "Kontaktmethode"
    };

    /**
     * Runs parallel to COLUMN_NAMES: index i gives the value type of column i, for example Status
     * for column 10.
     */
    private static final Class[] COLUMN_CLASSES = {
            LocalDateTime.class, Long.class, String.class, LocalDateTime.class, String.class, LocalDateTime.class, String.class, LocalDateTime.class, LocalDateTime.class, Integer.class,
            Status.class, Kontaktmethode.class
    };

    /**
     * Row indexes marked through setSelected. Duplicates are ignored, and removing a row that is
     * not in the set does nothing.
     */
    private final TreeSet<Integer> selected;

    private final ArrayList<Recalleintrag> recalleintraege;

    public RecallTableModel(ArrayList<Recalleintrag> recalleintraege) {
        this.recalleintraege = recalleintraege;
        selected = new TreeSet<>();
    }

    public void setSelected(int row) {
        selected.add(row);
    }

    public void setUnselected(int row) {
        selected.remove(row);
    }

    public Recalleintrag getRecalleintrag(int row) {
        // Throws IndexOutOfBoundsException for a row outside the list.
        return recalleintraege.get(row);
    }

    /**
     * Appends to the shared list and tells the views of the new row.
     */
    public void add(Recalleintrag eintrag) {
        // The old size is the new row's index: with three entries the new row is 2... rather, the
        // new row is index 3, and inserted(3, 3) is fired after the append.
        int preSize = recalleintraege.size();
        recalleintraege.add(eintrag);
        fireTableRowsInserted(preSize, preSize);
    }

    @Override
    public String getColumnName(int column) {
        // An index outside 0–11 throws ArrayIndexOutOfBoundsException.
        return COLUMN_NAMES[column];
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public int getRowCount() {
        // DefaultTableModel's constructor asks for the row count before the list is set.
        return recalleintraege == null ? 0 : recalleintraege.size();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only; entries change only through the Recalleintrag objects or add.
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Recalleintrag eintrag = recalleintraege.get(row);

        // Column n reads case n + 1, so columns 0–11 line up with COLUMN_NAMES; case 0, the
        // entry's toString(), is read by no column. Any other index logs a warning and returns
        // null.
        switch (column + 1) {

            case 0:
                return eintrag.toString();

            case 1:
                return eintrag.getErstellDatum();
            case 2:
                return eintrag.getPatientID();
            case 3:
                return eintrag.getName();
            case 4:
                return eintrag.getGeburtsdatum();
            case 5:
                return eintrag.getRecallart();
            case 6:
                return eintrag.getFaelligkeitsDatum();
            case 7:
                return eintrag.getBemerkung();
            case 8:
                return eintrag.getZugeordneterTermin();
            case 9:
                return eintrag.getLetzteKontaktaufnahme();
            case 10:
                return eintrag.getKontaktversucheAnzahl();
            case 11:
                return eintrag.getStatus();
            case 12:
                return eintrag.getKontaktmethode();

            default:
                Recall.evaClient.getLogger().log(Level.WARNING, "Der angegebene Spaltenindex liegt außerhalb des definierten Bereichs.");
                return null;
        }
    }

    public TreeSet<Integer> getSelectedRows() {
        // Returns the live set, so changes made by the caller change the model's selection.
        return selected;
    }

    public static String[] getCOLUMN_NAMES() {
        // Returns the array itself, so a write to it changes the header names for every instance.
        return COLUMN_NAMES;
    }

    public static Class[] getCOLUMN_CLASSES() {
        return COLUMN_CLASSES;
    }

}
