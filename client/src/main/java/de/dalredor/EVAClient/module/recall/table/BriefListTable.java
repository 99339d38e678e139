/*
 * Builds a four-column address list for the patients ticked in AllPatientsTable's model and shows
 * it in a striped, sortable table inside a scroll pane. The constructor runs initComponent, which
 * collects the distinct ticked patient IDs, asks DBHandler for each patient's address text and
 * turns every line of that text into one row. The table, its model and the scroll pane are static
 * fields, so each new instance replaces what earlier ones published. AllPatientsTable's model must
 * already hold its rows when this runs.
 */
package de.dalredor.EVAClient.module.recall.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class BriefListTable {
    public static SortableTable blistTable;
    public static JScrollPane bscroll;
    private static DefaultTableModel bflistTableModel;
    private CellStyle bleftStylePNR;
    private CellStyle bdefaultStyle;

    public BriefListTable() {
        initComponent();
    }

    private void initComponent() {
        bdefaultStyle = new CellStyle();
        bleftStylePNR = new CellStyle();
        bleftStylePNR.setHorizontalAlignment(SwingConstants.LEFT);

        Vector<String> columnNames = new Vector<String>();
        columnNames.add("Nachname");
        columnNames.add("Vorname");
        columnNames.add("Adresse");
        columnNames.add("PLZ Ort");

        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        for (String patientID : getDistinctSelectedPatientIds()) {
            String addressList = DBHandler.holeAddresseList(patientID);
            // Überprüfe, ob addressList leer ist, bevor Sie sie verarbeiten
            if (!addressList.isEmpty()) {
                // Lines are split on newlines and fields on the two characters "$?", so
                // "Muster$?Max$?Weg 1$?12345 Ort" becomes one row of four cells in column order.
                String[] splitEinträge = addressList.split("\n");
                for (String eintrag : splitEinträge) {
                    Vector<Object> eintragVector = new Vector<Object>();
                    // split takes a regular expression, so both $ and ? are escaped to match
                    // literally.
                    String[] eintragInfos = eintrag.split("\\$\\?");
                    for (String info : eintragInfos) {
                        eintragVector.add(info);
                    }
                    data.add(eintragVector);
                }
            }
        }

        // DefaultTableModel pads or cuts each row vector to the four column names, so lines with a
        // different field count still fit.
        bflistTableModel = new DefaultTableModel(data, columnNames);
        blistTable = new SortableTable(bflistTableModel);
        blistTable.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{Constants.ETBACKGROUND1, Constants.LCOLOR}));
        blistTable.setGridColor(Color.WHITE);
        blistTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        blistTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        blistTable.setAutoCreateRowSorter(true);
        blistTable.setSelectionBackground(Constants.EBACKGROUND2);
        blistTable.setSelectionForeground(Color.WHITE);
        blistTable.setGridColor(Color.WHITE);
        // Sizes columns to the loaded content, so it must run after the model is filled.
        TableUtils.autoResizeAllColumns(blistTable);
        blistTable.setRowHeight(blistTable.getRowHeight() + 10);
        blistTable.setColumnAutoResizable(true);

        bscroll = new JScrollPane(blistTable);
        bscroll.setBackground(Color.WHITE);
        blistTable.getTableHeader().repaint();
    }

    public List<String> getDistinctSelectedPatientIds() {
        List<String> patientId = new ArrayList<>();
        // Reads the model rather than the view, so sorting does not change which rows count. A row
        // counts only when column 0 holds Boolean true, and its ID is column 3 as text. Repeats
        // are dropped and first-seen order is kept: rows (true, 12), (false, 15), (true, 12) give
        // ["12"].
        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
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
