/*
 * Builds a sortable single-selection table straight from row and header arrays, with
 * grey-and-white row stripes, columns and rows sized to their contents, a fixed column order and a
 * row height scaled by the client's font size factor. The constructor stores the client before
 * initComponents runs, because that method reads it for the row height.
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

// Tabelle für die Einstellung der verschiedenen Filme
public class FilmTabelle extends SortableTable {

    private EVAClientInterface evaClient;

    public FilmTabelle(EVAClientInterface evaClient, Object[][] dataOfColumn, String[] titleOfColumn) {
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

        // A factor of 1.33 gives 26.6, which the cast truncates to 26 pixels.
        setRowHeight((int) (evaClient.getFontSizeFactor() * 20));
        setSortable(true);
    }
}
