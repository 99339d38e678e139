/*
 * Builds a phone list table for the patients ticked in AllPatientsTable.
 * getDistinctSelectedPatientIds collects the ids of rows whose column 0 holds Boolean true,
 * reading each id from column 3 and dropping repeats. For each id, DBHandler.holeTelList returns
 * lines of "$?"-separated fields, and each line becomes one row with its first field as an
 * Integer. The rows are loaded only once, in the constructor, and the table, model and scroll pane
 * are static fields that other code reads.
 */
package de.dalredor.EVAClient.module.recall.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleProvider;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;

import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * TelListTable is the class for the telephone list table.
 * 
 */
public class TelListTable {

    /**
     * Static, so every new TelListTable replaces the table that other code sees.
     */
    public static SortableTable listTable;

    public static EinzelPatTableModel tellistTableModel;

    public static JScrollPane scroll;

    private CellStyle leftStylePNR, defaultStyle;

    /**
     * TelListTable method is the constructor of the class for table
     * initialisation.
     * 
     */
    public TelListTable() {
        initComponent();
    }

    /**
     * this method initialise the table, all the column name and the data that
     * should be displayed in the table
     */
    private void initComponent() {

        defaultStyle = new CellStyle();

        leftStylePNR = new CellStyle();
        leftStylePNR.setHorizontalAlignment(SwingConstants.LEFT);

        Vector<String> columnNames = new Vector<String>();
        columnNames.add("Patienten Nummer      ");
        columnNames.add("Patienten Name    ");
        columnNames.add("Geburtsdatum    ");
        columnNames.add("Telefonnummer                ");
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();

        // Patients ticked in more than one row are queried only once, so their numbers are not
        // listed twice.
        List<String> listl = getDistinctSelectedPatientIds();

        for (String patientID : listl) {

            String s = DBHandler.holeTelList(patientID);
            // A patient with no phone data adds no row.
            if (!s.isEmpty()) {
                String[] splitEinträge = s.split("\n");
                for (String eintrag : splitEinträge) {
                    Vector<Object> eintragVector = new Vector<Object>();
                    // Splits a line on the literal "$?"; each part fills one column, in order.
                    String[] eintragInfos = eintrag.split("\\$\\?");
                    for (String str : eintragInfos) {
                        // The match is by text, not by position, so a later field with the same
                        // text as the first is also turned into an Integer.
                        if (str.equals(eintragInfos[0])) {
                            // A first field that is not a number throws NumberFormatException and
                            // stops the table build.
                            eintragVector.add(Integer.parseInt(str));
                        }

                        else {
                            eintragVector.add(str);
                        }
                    }
                    data.add(eintragVector);

                }

            }
        }
        // The model is built once from the collected rows; this class has no reload, so later
        // ticks in AllPatientsTable are not shown.
        tellistTableModel = new EinzelPatTableModel(data, columnNames);
        listTable = new SortableTable(tellistTableModel) {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {

                Component comp = super.prepareRenderer(renderer, row, col);

                return comp;
            }

        };

        listTable.setCellStyleProvider(new CellStyleProvider() {
            @Override
            public CellStyle getCellStyleAt(TableModel tm, int row, int col) {

                // Column 0 is left-aligned and all other cells use the default style.
                if (col == 0) {
                    return leftStylePNR;
                }

                return defaultStyle;
            }
        });
        listTable.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[] { Constants.ETBACKGROUND1,
                Constants.LCOLOR }));
        // Only one row can be selected at a time.
        listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        listTable.setSelectionBackground(Constants.EBACKGROUND2);
        listTable.setSelectionForeground(Color.WHITE);
        listTable.setGridColor(Color.WHITE);
        // The row height is the font height plus five pixels.
        listTable.setRowHeight(listTable.getFontMetrics(listTable.getFont()).getHeight() + 5);

        listTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellRender());

        listTable.setColumnAutoResizable(true);
        listTable.getTableHeader().repaint();

        scroll = new JScrollPane(listTable);
        scroll.setBackground(Color.WHITE);
    }

    /**
     * this method determine the selected PatientsId's from AllPatientsTable
     * 
     * @return list of selected PatientsID's
     */
    public List<String> getSelectedPatientIds() {
        List<String> patientId = new ArrayList<String>();

        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
            // Only rows whose column 0 holds Boolean true count; null or other values are skipped.
            if (value instanceof Boolean && value.equals(true)) {

                // Ids are kept in row order, and duplicates are kept.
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
        List<String> patientId = new ArrayList<String>();

        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);

            // Rows whose first column is not a Boolean are not considered at all.
            if (value instanceof Boolean) {
                String patientID = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3));

                // contains scans the list, so each id is added only at its first ticked row.
                if (value.equals(true) && !patientId.contains(patientID)) {
                    patientId.add(patientID);
                }
            }
        }
        return patientId;
    }
}
