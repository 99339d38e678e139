/*
 * Presents referring-physician entries from a Globals tree as a read-only JIDE table of strings.
 * The row count is the number of children under the "UA" subscript. Each cell reads the "name",
 * "schein" or "info" subscript below the row index. Columns are dispatched by header text, so
 * columnNames, columnIdentifier and the switch in getValueAt must stay in step. One CellStyle is
 * reset and reused for every body cell, while the header style is fixed at construction according
 * to the operating system. The physician column's tooltip fetches the full physician record
 * through the EVA connector.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.rmi.RemoteException;
import java.util.Objects;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Celltablemodel for tabular presentation of the UA data
 */
public class BriefschreibungUaTableModel extends AbstractTableModel implements ContextSensitiveTableModel, StyleModel, ColumnIdentifierTableModel, HeaderStyleModel {

    public BriefschreibungUaTableModel(EVAClientInterface evaClient, Globals uaTableData) {
        this.evaClient = evaClient;
        this.uaTableData = uaTableData;
        // A missing os.name property yields the empty string, which counts as non-Windows and gets
        // the bordered white header.
        if(!System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            //	Outside Windows: white header with partial line borders,
            //	on Windows only the padding is set
            headerCellStyle.setBackground(Color.WHITE);
            // Two light-gray partial line borders are stacked outside an inner padding of 5 pixels
            // left and 15 pixels right.
            headerCellStyle.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createCompoundBorder(
                            new PartialLineBorder(Color.LIGHT_GRAY, 1, 4),
                            new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
                    BorderFactory.createEmptyBorder(0, 5, 0, 15)));
        }
        else {
            headerCellStyle.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
        }
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public int getRowCount() {
        // Rows are taken to be subscripted "0" to size-1, because getValueAt turns the row index
        // directly into the subscript; three children give rows "0", "1" and "2".
        return uaTableData.getGlobalMap().getGlobalMap().get("UA").getGlobalMap().size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * ColumnIdentifierTableModel support
     */
    @Override
    public Object getColumnIdentifier(int columnIndex) {
        // Identifiers are parallel to columnNames by index, so both arrays must keep the same
        // order and length.
        return columnIdentifier[columnIndex];
    }

    @Override
    public boolean isHeaderStyleOn() {
        return true;
    }

    @Override
    public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
        return headerCellStyle;
    }

    public ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
        return null;
    }

    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        return null;
    }

    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        // Every cell reports the class of its column, which is always String.
        return getColumnClass(columnIndex);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public boolean isCellStyleOn() {
        return true;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Dispatch is by header text, so renaming an entry in columnNames without updating the
        // matching case makes that column fall to the default and show empty text.
        switch(getColumnName(columnIndex)) {
            case "Index":
                // Shows the zero-based model row itself, not a value stored in the tree.
                return String.valueOf(rowIndex);
            case "Überweisender Arzt":
                return uaTableData.getValueFromSubindizes(new String[] {"UA", String.valueOf(rowIndex), "name"});
            case "Schein":
                return uaTableData.getValueFromSubindizes(new String[] {"UA", String.valueOf(rowIndex), "schein"});
            case "Info":
                return uaTableData.getValueFromSubindizes(new String[] {"UA", String.valueOf(rowIndex), "info"});
            default:
                return "";
        }
    }

    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // The same CellStyle instance is returned for every cell, so each property is cleared
        // first; otherwise a tooltip or colour set for one cell would carry over to the next.
        cellStyle.setText(null);
        cellStyle.setToolTipText(null);
        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        cellStyle.setForeground(null);
        cellStyle.setBackground(null);
        if ("Überweisender Arzt".equals(getColumnName(columnIndex))) {
            // Tooltips are built only when a direct connection is present; otherwise the doctor
            // column has none. Each style request for this column performs a new lookup.
            if (evaClient.getEVAConnector().getEVADirect() != null) {
                cellStyle.setToolTipText(getUaToolTipText(String.valueOf(rowIndex)));
            }
        }

        return cellStyle;
    }

    /**
     * Returns an HTML table describing the physician at the given row, or null when the stored id
     * is not numeric or the lookup throws, which leaves the cell without a tooltip.
     */
    public String getUaToolTipText(String index) {

        try {
            // The physician id is the value of the row node itself, e.g. subscripts "UA","2"
            // holding "4711" give id 4711.
            long uaId = Long.parseLong(uaTableData.getValueFromSubindizes(new String[] {"UA", index}));
            EVAUeberweisenderArzt eua;
            eua = evaClient.getEVAConnector().getEVAUeberweisenderArzt(evaClient.getUCI(), uaId);
            StringBuilder ttText = new StringBuilder(200);
            ttText.append("<html><table border='0' cellspacing='0' cellpadding='0'>");
            ttText.append("<tr><td>Titel, Name:&#160;</td><td>");
            // Title and first name are followed by a space only when they are non-blank, so title
            // "", first name "Anna" and surname "Berg" yield "Anna Berg". Escaping keeps stored
            // text from being read as markup.
            ttText.append(StringEscapeUtils.escapeHtml4(eua.getTitel("") + (eua.getTitel("").isBlank() ? "" : " ") + eua.getVorname("")
                        + (eua.getVorname("").isBlank() ? "" : " ") + eua.getNachname("")));
            ttText.append("</td></tr><tr><td>Fachrichtung:&#160;</td><td>");
            ttText.append(StringEscapeUtils.escapeHtml4(eua.getFachrichtung("")));
            ttText.append("</td></tr><tr><td>Versandweg:&#160;</td><td>");
            ttText.append(StringEscapeUtils.escapeHtml4(eua.getBevorzugterVersandweg("")));
            // The KIM address row is added only when the preferred delivery route is exactly
            // "KIM".
            if(Objects.equals("KIM", eua.getBevorzugterVersandweg(""))) {
                ttText.append("</td></tr><tr><td>KIM-Adresse:&#160;</td><td>");
                ttText.append(StringEscapeUtils.escapeHtml4(eua.getKIMMail("")));
            }
            ttText.append("</td></tr><tr><td>Schein:&#160;</td><td>");
            // A missing subscript is turned into the empty string before escaping and appending,
            // so the tooltip never shows the text "null".
            ttText.append(StringEscapeUtils.escapeHtml4(Optional.ofNullable(uaTableData.getValueFromSubindizes(new String[] {"UA", index, "schein"}))
                                        .orElse("")));
            ttText.append("</td></tr><tr><td>Info:&#160;</td><td>");
            ttText.append(StringEscapeUtils.escapeHtml4(Optional.ofNullable(uaTableData.getValueFromSubindizes(new String[] {"UA", index, "info"}))
                    .orElse("")));
            ttText.append("</td></tr></table></html>");
            return ttText.toString();

        } catch(NumberFormatException | RemoteException | MumpsExecuteException ignored) {
            return null;
        }
    }

    /*
     *  private data members
     */
    private final EVAClientInterface evaClient;
    private final Globals uaTableData;
    /**
     * Order defines the displayed column order, and the strings must match the case labels in
     * getValueAt.
     */
    private final String[] columnNames = new String[] {"Index", "Überweisender Arzt", "Schein", "Info"};
    private final ColumnIdentifier[] columnIdentifier = new ColumnIdentifier[] {new ColumnIdentifier(columnNames[0]),
            new ColumnIdentifier(columnNames[1]),
            new ColumnIdentifier(columnNames[2]),
            new ColumnIdentifier(columnNames[3]),
    };
    private final CellStyle cellStyle = new CellStyle();
    /**
     * Configured once in the constructor and returned unchanged for every header cell.
     */
    private final CellStyle headerCellStyle = new CellStyle();
}
