/*
 * Shows the data of a MedikamentenTableModel in a sortable single-selection table with
 * grey-and-white striping, content-fitted columns and rows, a fixed column order and a row height
 * of 20 times the client's font size factor. Unlike the film table, it takes a prepared sortable
 * model instead of raw arrays.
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

// Tabelle für die Einstellung der verschiedenen Medikamente
public class MedikamentenTabelle extends SortableTable {

    private EVAClientInterface evaClient;

    public MedikamentenTabelle(EVAClientInterface evaClient, MedikamentenTableModel medikamentenTableModel) {
        super(medikamentenTableModel);
        // Assigned before initComponents because that call reads the client for the row height, so
        // a null client fails there.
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
        // set row height
        setRowHeight((int) (evaClient.getFontSizeFactor() * 20));

        setSortable(true);
    }
}
