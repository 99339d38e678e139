/*
 * Shows the entry list returned by DBHandler.getTDData in a striped, sortable table inside a
 * scroll pane. Each text line becomes a row of seven fields, and the seventh (entry number) is
 * removed from view but stays in the model. Hovering over column 5 shows appointment info from
 * DBHandler.getTerminInfo. Clicking column 5 loads the selected patient into Recall and replaces
 * MainRecallPanel's centre with the single-patient panel. Table, model and scroll pane are static
 * fields replaced on each construction, and holePatientenDat reads the static table, so it needs
 * one built first.
 */
package de.dalredor.EVAClient.module.recall.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleProvider;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.panels.CollapsiblePanel;
import de.dalredor.EVAClient.module.recall.panels.MainRecallPanel;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAClient.module.recall.util.DateStringComparator;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class OverviewTable {
    public static final Icon InfoTable = Icons.getImageIcon("16", "actions", "document-print");
    public static SortableTable todaylistTable;
    public static EinzelPatTableModel listTableModel;
    public static JScrollPane scroll;
    private CellStyle highlightColor;
    private CellStyle centerStyleCol;

    private CellStyle defaultStyle;

    public OverviewTable() {
        initComponent();
    }

    public void initComponent() {
        // Seven model columns; index 6, the entry number, is removed from the view below but the
        // tooltip still reads it from the model.
        Vector<String> columnNames = new Vector<String>();
        columnNames.add("PNR");
        columnNames.add("Name");
        columnNames.add("Geburtsdatum");
        columnNames.add("Recallart");
        columnNames.add("Bemerkung");
        columnNames.add("Uhrzeit");
        columnNames.add("Eintrag-Nr.");

        defaultStyle = new CellStyle();

        highlightColor = new CellStyle();
        // Background for column 5, the column that responds to hover and click.
        highlightColor.setBackground(new Color(142, 199, 96));

        centerStyleCol = new CellStyle();
        centerStyleCol.setHorizontalAlignment(SwingConstants.LEFT);


        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        String tdData = DBHandler.getTDData();

        // An empty result leaves the table with its headers and no rows.
        if (!tdData.isEmpty()) {
            String[] splitEinträge = tdData.split("\n");

            for (String eintrag : splitEinträge) {

                Vector<Object> eintragVector = new Vector<Object>();
                String[] eintragInfos = eintrag.split("\\$\\?");

                for (String info : eintragInfos) {
                    // The first field, the PNR, is stored as an Integer to match the model's
                    // Integer column 0. A non-numeric PNR makes parseInt throw
                    // NumberFormatException and aborts construction.
                    if (info.equals(eintragInfos[0])) {
                        eintragVector.add(Integer.parseInt(info)); // pnr as integer
                    } else {
                        eintragVector.add(info);
                    }
                }
                data.add(eintragVector);
            }
        }
        listTableModel = new EinzelPatTableModel(data, columnNames);
        todaylistTable = new SortableTable(listTableModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                String tooltip = "";
                // The entry number comes from the model because column 6 is no longer in the view.
                // The view row is converted first because sorting reorders rows. The PNR is read
                // from view column 0.
                int rowIndex = todaylistTable.rowAtPoint(e.getPoint());
                String eid = todaylistTable.getModel().getValueAt(todaylistTable.convertRowIndexToModel(rowIndex), 6).toString();
                String pid = todaylistTable.getValueAt(rowIndex, 0).toString();
                // The DBHandler call is made for any hovered cell, but text is shown only over
                // column 5. An empty answer gives null, so no tooltip appears.
                tooltip = DBHandler.getTerminInfo(Long.parseLong(pid), eid);

                if (!tooltip.equals("") && todaylistTable.columnAtPoint(e.getPoint()) == 5) {
                    return tooltip;
                }
                return null; //keine Termininfos
            }


            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                return super.prepareRenderer(renderer, row, col);
            }
        };

        todaylistTable.setCellStyleProvider(new CellStyleProvider() {

            @Override
            public CellStyle getCellStyleAt(TableModel tm, int row, int col) {
                // Column 5 gets the highlight, column 0 is left-aligned, and every other column
                // gets the plain style.
                if (col == 5) {
                    return highlightColor;
                } else if (col == 0) {
                    return centerStyleCol;
                } else {
                    return defaultStyle;
                }
            }
        });

        todaylistTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click on column 5 loads the selected patient and swaps the centre panel for
                // the expanded single-patient panel. A load failure is logged, and the panel
                // does not switch.
                if (todaylistTable.columnAtPoint(e.getPoint()) == 5) {
                    try {
                        holePatientenDat();
                    } catch (RemoteException | PatientNotExistentException | MumpsExecuteException ex) {
                        Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                        return;
                    }
                    // Clears the centre first, so the single-patient panel replaces what was shown
                    // instead of being added beside it.
                    MainRecallPanel.centerPanel.removeAll();
                    MainRecallPanel.centerPanel.add(CollapsiblePanel.createEinPanel(), BorderLayout.CENTER);
                    CollapsiblePanel.EinPanel.collapse(false);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // On a popup trigger, an unselected row under the pointer becomes the only
                // selection, so popup actions apply to that row. A row that is already selected
                // keeps the current selection.
                if (e.isPopupTrigger()) {
                    int row = todaylistTable.rowAtPoint(e.getPoint());
                    int column = todaylistTable.columnAtPoint(e.getPoint());

                    if (!todaylistTable.isRowSelected(row)) {
                        todaylistTable.changeSelection(row, column, false, false);
                    }
                }
            }
        });

        todaylistTable.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{Constants.ETBACKGROUND1, Constants.LCOLOR}));
        todaylistTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        todaylistTable.setSelectionBackground(Constants.EBACKGROUND2);
        todaylistTable.setSelectionForeground(Color.WHITE);
        // The sorter works on the model. Column 2 (birth date) compares through
        // DateStringComparator with the dd.MM.yyyy pattern instead of the default comparison.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(todaylistTable.getModel());
        DateStringComparator dateStringCompararatorCreateDate = new DateStringComparator("dd.MM.yyyy");
        sorter.setComparator(2, dateStringCompararatorCreateDate);
        todaylistTable.setRowSorter(sorter);

        // Turned off before column 6 is removed, so a later structure change in the model does not
        // rebuild the view columns and bring the entry number back.
        todaylistTable.setAutoCreateColumnsFromModel(false);
        todaylistTable.setGridColor(Color.WHITE);
        // Row height follows the current font's line height plus 5 pixels, so it scales with the
        // font.
        todaylistTable.setRowHeight(todaylistTable.getFontMetrics(todaylistTable.getFont()).getHeight() + 5);
        // Removes column 6 from the view only. The model keeps it, and the tooltip reads it from
        // there.
        todaylistTable.getColumnModel().removeColumn(todaylistTable.getColumnModel().getColumn(6));
        todaylistTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellRender());
        todaylistTable.getColumnModel().getColumn(1).setPreferredWidth(180);
        todaylistTable.setColumnAutoResizable(true);


        scroll = new JScrollPane(todaylistTable);
        scroll.getViewport().setBackground(Color.WHITE);
        todaylistTable.requestFocus();
        todaylistTable.getTableHeader().repaint();
    }

    public static void holePatientenDat() throws RemoteException, PatientNotExistentException, MumpsExecuteException {
        // Needs a selected row: getSelectedRow returns -1 when none is selected, and getValueAt
        // fails on it. The PNR text in view column 0 is parsed into Recall.patientID before
        // Recall.holePatientenDaten loads the data.
        Recall.patientID = Long.parseLong(todaylistTable.getValueAt(todaylistTable.getSelectedRow(), 0).toString());
        Recall.holePatientenDaten();
    }
}
