/*
 * Builds a sortable single-selection table from row and header arrays, styled like the film and
 * medication tables, in which every column except the first can be edited. The constructor stores
 * the client before initComponents, which scales the row height by the client's font size factor.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.table;

import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

// Tabelle für die Einstellung der verschiedenen QC
public class QCTabelle extends SortableTable {

    private EVAClientInterface evaClient;

    public QCTabelle(EVAClientInterface evaClient, Object[][] dataOfColumn, String[] titleOfColumn) {
        super(dataOfColumn, titleOfColumn);
        this.evaClient = evaClient;
        initComponents();
    }

    private void initComponents() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{new Color(242, 242, 242), Color.WHITE}));
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        setPreferredScrollableViewportSize(new Dimension(400, 400));

        // resize all columns to fit contents
        TableUtils.autoResizeAllColumns(this);
        // resize all rows to fit contents
        TableUtils.autoResizeAllRows(this);
        // disable column reordering
        getTableHeader().setReorderingAllowed(false);

        setRowHeight((int) (evaClient.getFontSizeFactor() * 20));
        setSortable(true);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int colIndex) {
        // Column 0 stays read-only in every row and all other columns are editable. colIndex is a
        // view index, but since column reordering is switched off it always names the same model
        // column.
        if (colIndex == 0) {
            return false;
        }
        return true;
    }
}
