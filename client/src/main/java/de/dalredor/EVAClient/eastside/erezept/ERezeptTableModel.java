/*
 * Presents a list of ERezept objects as rows of a sixteen-column JIDE-enabled Swing table. Rows
 * are kept in insertion order in a linked list, and a hash map indexes the same objects by
 * dbIndex; clear and addAll change both together and fire a data-changed event only when asked.
 * getValueAt turns the fields of a row into display text or icons. getCellStyleAt and
 * getHeaderStyleAt return one shared, reused style object each, so every call must reset whatever
 * the previous call set.
 */
package de.dalredor.EVAClient.eastside.erezept;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Color;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class ERezeptTableModel extends AbstractTableModel implements StyleModel, HeaderStyleModel {

    /**
     * The array position of each name is the column index used by the switches in getColumnClass,
     * getValueAt and getCellStyleAt, so reordering or inserting a name means renumbering those
     * cases.
     */
    private final String[] colNames = new String[] {
        "erstellt",
        "PNR",
        "Name",
        "signiert",
        "Medikamentname",
        "Optionen",
        "eGK",
        "erst. von",
        "Dosierung",
        "autidem",
        "Abgabehinweis",
        "MP",
        "Formular",
        "PZN",
        "Typ",
        "Betreuer"
    };

    /**
     * LinkedList.get(index) walks the list, so each cell lookup by row index costs time
     * proportional to the row position.
     */
    private final LinkedList<ERezept> eRezeptList = new LinkedList<>();
    /**
     * A later prescription with the same dbIndex replaces the earlier one here, while both stay as
     * rows in the list.
     */
    private final Map<Long, ERezept> indexMap = new HashMap<>();
    /**
     * A single instance mutated on every getCellStyleAt call; each branch there must set text,
     * alignment and foreground, or values leak from the previously styled cell.
     */
    private final CellStyle cellStyle = new CellStyle();
    private final CellStyle headerCellStyle = new CellStyle();

    public static final Icon ICON_NO_CARD = Icons.getSmallImageIcon("devices", "credit-card_rot");
    public static final Icon ICON_MEDIPLAN = Icons.getSmallImageIcon("apps", "mp");
    public static final Icon ICON_RP =  Icons.getColorImageIcon(14, 0xfc99cc);
    public static final Icon ICON_PRP = Icons.getColorImageIcon(14, 0x0000ff);
    public static final Icon ICON_RPG = Icons.getColorImageIcon(14, 0x00ff00);
    public static final Icon ICON_WHITE = Icons.getColorImageIcon(14, 0xffffff);

    /**
     * The header style is built once here; getHeaderStyleAt only clears its text before returning
     * it.
     */
    public ERezeptTableModel() {
        headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        headerCellStyle.setBackground(Color.WHITE);
        headerCellStyle.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                        new PartialLineBorder(Color.LIGHT_GRAY, 1, 4),
                        new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
                BorderFactory.createEmptyBorder(0, 5, 0, 0)));
    }

    /**
     * Passing false lets a caller clear and then call addAll, sending a single change event for
     * both steps.
     */
    public void clear(boolean fireTableChanged) {
        eRezeptList.clear();
        indexMap.clear();
        if (fireTableChanged) {
            this.fireTableDataChanged();
        }
    }

    /**
     * Appends rather than replaces. A null list adds nothing but still fires the event when
     * requested.
     */
    public void addAll(List<ERezept> documents, boolean fireTableChanged) {
        if (documents != null) {
            this.eRezeptList.addAll(documents);
            for (ERezept doc : documents) {
                indexMap.put(doc.getDbIndex(), doc);
            }
        }

        if (fireTableChanged) {
            this.fireTableDataChanged();
        }
    }

    /**
     * An index outside the rows returns null instead of throwing, unlike getValueAt, which calls
     * get directly.
     */
    public ERezept getRezeptAt(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < eRezeptList.size()) {
            ERezept rezept = eRezeptList.get(rowIndex);
            if (rezept != null) {
                return rezept;
            }
        }
        return null;
    }

    @Override
    public int getRowCount() {
        return eRezeptList.size();
    }

    @Override
    public int getColumnCount() {
        return colNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return colNames[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Columns 6, 11 and 12 return icons, so their class is Icon; every column not listed is
        // treated as String.
        switch(columnIndex) {
        case 0:
            return Calendar.class;
        case 1:
            return Long.class;
        case 6:
        case 11:
        case 12:
            return Icon.class;
        default:
            return String.class;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // There is no bounds check, so an index outside the rows throws IndexOutOfBoundsException
        // from LinkedList.get.
        ERezept eRezept = eRezeptList.get(rowIndex);
        if (eRezept == null) {
            return null;
        }

        switch (columnIndex) {
        case 0:
            return eRezept.getCreated();
        case 1:
            return eRezept.getPatientId();
        case 2:
            return eRezept.getPatientName();
        case 3:
            return eRezept.getSigner();
        case 4: {
            String quantity = eRezept.getQuantity();
            // For example, "3" gives "3x Aspirin", while "1", "0", "2.5" or null give just the
            // name, because only all-digit values above one are prefixed.
            if (quantity != null && quantity.matches("\\d+") && Integer.parseInt(quantity) > 1) {
                return quantity + "x " + eRezept.getMedikamentName();
            } else {
                return eRezept.getMedikamentName();
            }
        }
        case 5: {
            String versand = eRezept.getVersand();
            // Switching on a null String throws NullPointerException, hence the replacement. A
            // null value then falls to the default and shows "Formular " with nothing after it,
            // while "5" shows "Formular 5".
            if (versand == null) {
                versand = "";
            }
            switch (versand) {
            case "1" :
                return "ohne QR-Code";
            case "2" :
                return "mit QR-Code";
            case "3" :
                return "Zuweisung KIM";
            case "4" :
                return "Workflow 169/209";
            default:
                return "Formular " + versand;
            }
        }
        case 6: {
            String einlesetag = eRezept.getEinlesetag();
            // The no-card icon marks only rows whose einlesetag is null or empty; rows that have a
            // value show an empty cell.
            if (einlesetag != null && !einlesetag.isEmpty()) {
                return null;
            } else {
                return ICON_NO_CARD;
            }
        }
        case 7: {
            return eRezept.getCreator();
        }
        case 8: {
            return eRezept.getDosis();
        }
        case 9: {
            return eRezept.isAutidem() ? "X" : "";
        }
        case 10: {
            return eRezept.getNote();
        }
        case 11: {
            String mpIndex = eRezept.getMediplanIndex();
            if (mpIndex != null && !mpIndex.isEmpty()) {
                return ICON_MEDIPLAN;
            }
            return null;
        }
        case 12:
            String formularArt = eRezept.getFormularArt();
            // Null is mapped to "" so the switch cannot throw, and it then falls through to the
            // white icon.
            switch (formularArt == null ? "" : formularArt) {
            case "RP":
                return ICON_RP;
            case "PRP":
                return ICON_PRP;
            case "RPG":
                return ICON_RPG;
            default:
                return ICON_WHITE;
            }
        case 13:
            return eRezept.getPzn();
        case 14:
            String flowType = eRezept.getFlowType();
            switch (flowType == null ? "" : flowType) {
            case "169":
                return "Workflow 169";
            case "209":
                return "Workflow 209";
            case "162":
                return "eVDGA";
            default:
                return "eRP";
            }
        case 15:
            return eRezept.getBetreuer();
        }
        // Reached only for a column index above 15.
        return null;
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        switch(columnIndex) {
        // Sets the text to the patient number explicitly and right-aligns it; every other branch
        // resets the text to null so this number does not appear in other cells.
        case 1: {
            ERezept eRezept = eRezeptList.get(rowIndex);
            if (eRezept != null) {
                cellStyle.setText(Long.toString(eRezept.getPatientId()));
            }
            cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
            cellStyle.setForeground(Color.black);
            break;
        }
        case 3: {
            cellStyle.setText(null);
            cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            // Reads the signer through getValueAt, which returns it for column 3; only an exact
            // match of "kein eRezept" turns the text red.
            String name = (String) getValueAt(rowIndex, columnIndex);
            if (name != null && "kein eRezept".equals(name)) {
                cellStyle.setForeground(Color.red);
            } else {
                cellStyle.setForeground(Color.black);
            }
            break;
        }
        default: {
            cellStyle.setText(null);
            cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            cellStyle.setForeground(Color.black);
        }
        }

        return cellStyle;
    }

    @Override
    public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
        headerCellStyle.setText(null);
        return headerCellStyle;
    }

    @Override
    public boolean isHeaderStyleOn() {
        // Header styling applies only when the JVM's os.name, compared in lower case, does not
        // contain "windows".
        return !System.getProperty("os.name").toLowerCase().contains("windows");
    }

    /**
     * Returns the live internal list: changing it bypasses indexMap and fires no table event.
     */
    public LinkedList<ERezept> geteRezeptList() {
        return eRezeptList;
    }

    public Map<Long, ERezept> getIndexMap() {
        return indexMap;
    }
}
