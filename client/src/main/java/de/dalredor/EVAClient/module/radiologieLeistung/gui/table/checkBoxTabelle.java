/*
 * Sets up a single-selection striped table over a checkBoxTableModel, sized to its contents, with
 * a fixed column order, rows sorted on the first column from the start and a row height of 20
 * times the client's font size factor.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.table;

import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class checkBoxTabelle extends JXTable {

    private EVAClientInterface evaClient;

    public checkBoxTabelle(EVAClientInterface evaClient, checkBoxTableModel tableModel) {
        super(tableModel);
        this.evaClient = evaClient;
        initComponents();
    }

    private void initComponents() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setHighlighters(HighlighterFactory.createAlternateStriping());
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        setPreferredScrollableViewportSize(new Dimension(400, 400));

        // resize all columns to fit contents
        TableUtils.autoResizeAllColumns(this);
        // resize all rows to fit contents
        TableUtils.autoResizeAllRows(this);
        // disable column reordering
        getTableHeader().setReorderingAllowed(false);

        // set default sorting
        getRowSorter().toggleSortOrder(0);
        // The client must already be set by the constructor at this point; a factor of 1.5 gives a
        // height of 30.
        setRowHeight((int) (evaClient.getFontSizeFactor() * 20));
        setSortable(true);
    }
}
