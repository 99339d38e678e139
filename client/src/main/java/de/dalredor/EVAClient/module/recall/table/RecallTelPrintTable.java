package de.dalredor.EVAClient.module.recall.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * RecallTelPrintTable is the class for the telephone
 * print table.
 * 
 */
public class RecallTelPrintTable {

    /**
     * Panel that holds the print table; it is built once, in initComponent.
     */
    private JPanel mainPrintPanel;

    /**
     * Static, so each new instance replaces the table reachable through this field.
     */
    public static SortableTable listTable;

    private EinzelPatTableModel tellistTableModel;

    private CellStyle leftStylePNR, defaultStyle;

    /**
     * RecallTelPrintTable is the constructor of the class to set the recall
     * telefon print table.
     */
    public RecallTelPrintTable() {
        initComponent();
    }

    /**
     * initComponent method initialize all attributes of the class:
     * <ul>
     * <li><b>defaultStyle : </b>the style of the cell</li>
     * <li><b>leftStylePNR : </b>the alignment of PNR column</li>
     * <li><b>columnNames : </b>add the overloaded names in the vector</li>
     * <li><b>data : </b>add the vector into a another vector</li>
     * <li><b>s : </b> determines the from the method holetelList of all
     * Patientidentifier</li>
     * <li><b>splitEinträge :</b>split the String s into the array</li>
     * <li><b>eintrag : </b>split the array eintrag into the array eintragInfos</li>
     * <li><b>str : </b>add string str if str has same value of eintragInfos</li>
     * <li><b>tellistTableModel : </b>adds the table model into the tellistmodel</li>
     * <li><b>listTable : </b>adds the customized model of table</li>
     * <li><b>listTable.setCellStyleProvider : </b>sets the provider for new
     * cellstyle</li>
     * <li><b>listTable.setTableStyleProvider : </b>override the method for
     * using row stripe</li>
     * <li><b>listTable.setAutoResizeMode : </b>sets the config for auto resize
     * mode off</li>
     * <li><b>listTable.setSelectionBackground : </b>sets the background color</li>
     * <li><b>listTable.setSelectionForeground : </b>sets the font color</li>
     * <li><b>listTable.setGridColor : </b>sets the color of grid line</li>
     * <li><b>listTable.setRowHeight : </b>set the row height size</li>
     * <li><b>listTable.getColumnModel().getColumn(0).setPreferredWidth : </b>
     * sets the preferred width for PNR column</li>
     * <li><b>listTable.getColumnModel().getColumn(1).setPreferredWidth : </b>
     * sets the preferred width for Name column</li>
     * <li><b>listTable.getColumnModel().getColumn(0).setCellRenderer : </b>
     * sets the renderer of PNR column </li>
     * <li><b>listTable.setColumnAutoResizable : </b>override the method for
     * column auto resizable</li>
     * <li><b>listTable.getTableHeader().repaint() : </b>repaint the headings</li>
     * <li><b>mainPrintPanel : </b>add the listtable in mainprintpanel</li>
     * </ul>
     * 
     */
    private void initComponent() {

        defaultStyle = new CellStyle();

        leftStylePNR = new CellStyle();
        // Column 0 holds Integer values; this style aligns them to the left.
        leftStylePNR.setHorizontalAlignment(SwingConstants.LEFT);

        Vector<String> columnNames = new Vector<String>();
        columnNames.add("Patienten Nummer      ");
        columnNames.add("Patienten Name    ");
        columnNames.add("Geburtsdatum    ");
        columnNames.add("Telefonnummer                ");
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();

        // Rows are loaded only here, from the patients ticked in AllPatientsTable when the
        // instance is created. Later changes to that selection do not reach this instance.
        List<String> listl = getDistinctSelectedPatientIds();

        for (String patientID : listl) {

            // Each line of the result becomes one row. An empty result adds no rows for that
            // patient.
            String s = DBHandler.holeTelList(patientID);
            if (!s.isEmpty()) {
                String[] splitEinträge = s.split("\n");
                for (String eintrag : splitEinträge) {
                    Vector<Object> eintragVector = new Vector<Object>();
                    // Fields are separated by the literal two-character sequence "$?", escaped
                    // because both characters are regex metacharacters. For example "17$?A$?B$?C"
                    // yields four cells. String.split drops trailing empty fields, so a line
                    // ending in empty fields gives a shorter row.
                    String[] eintragInfos = eintrag.split("\\$\\?");
                    for (String str : eintragInfos) {
                        if (str.equals(eintragInfos[0])) {
                            // The first field must be a decimal integer, otherwise
                            // Integer.parseInt throws NumberFormatException and construction
                            // fails.
                            eintragVector.add(Integer.parseInt(str));
                        } else {
                            eintragVector.add(str);
                        }
                    }
                    data.add(eintragVector);

                }

            }
        }
        tellistTableModel = new EinzelPatTableModel(data, columnNames);
        listTable = new SortableTable(tellistTableModel) {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {

                Component comp = super.prepareRenderer(renderer, row, col);

                return comp;
            }

        };

        listTable.setCellStyleProvider((tm, row, col) -> {
            if (col == 0) {
                return leftStylePNR;
            }

            return defaultStyle;
        });

        listTable.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[] {
                new Color(242, 242, 242), Color.WHITE }));

        // Auto-resize is off so the preferred widths of 100 and 180 pixels set below are kept
        // instead of being stretched to the panel width.
        listTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        listTable.setSelectionBackground(Constants.EBACKGROUND2);
        listTable.setSelectionForeground(Color.WHITE);
        listTable.setGridColor(Color.WHITE);
        // Row height is the font line height plus 5 pixels of padding, e.g. 16 becomes 21.
        listTable.setRowHeight(listTable.getFontMetrics(listTable.getFont()).getHeight() + 5);

        listTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        listTable.getColumnModel().getColumn(1).setPreferredWidth(180);
        listTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellRender());

        listTable.setColumnAutoResizable(true);
        listTable.getTableHeader().repaint();

        mainPrintPanel = new JPanel();
        mainPrintPanel.setBackground(Color.WHITE);
        mainPrintPanel.setLayout(new JideBorderLayout());
        // The table is added without a JScrollPane, so Swing does not place its header above the
        // rows.
        mainPrintPanel.add(listTable);

    }

    /**
     * this method determine the selected PatientsId's from AllPatientsTable.
     * 
     * @return list of selected PatientsID's
     */
    public List<String> getSelectedPatientIds() {
        // Reads the model, not the view, so rows hidden by sorting or filtering still count. An ID
        // ticked in several rows is returned once per row.
        List<String> patientId = new ArrayList<String>();

        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
            if (value instanceof Boolean && value.equals(true)) {

                // The ID comes from model column 3; a null cell becomes the text "null" through
                // String.valueOf.
                patientId.add(String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3)));
            }
        }
        return patientId;
    }

    /**
     * this method identify the selected PatientId's, so that duplicates are not
     * included.
     * 
     * @return list of selected PatientsID's, no duplicates are included.
     */
    public List<String> getDistinctSelectedPatientIds() {
        // Same selection rule as getSelectedPatientIds, but keeps only the first occurrence of
        // each ID, in table order. List.contains makes this quadratic in the number of ticked
        // rows.
        List<String> patientId = new ArrayList<String>();

        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);

            // Only a Boolean true in column 0 counts as ticked; any other value or type is
            // ignored.
            if (value instanceof Boolean) {
                String patientID = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3));

                if (value.equals(true) && !patientId.contains(patientID)) {
                    patientId.add(patientID);
                }
            }
        }
        return patientId;
    }
}
