/*
 * Builds the sortable, filterable JXTable used with the module's table models, with single-row
 * selection, alternate striping and sizes scaled by Impfnachweis.skalierung. The constructor
 * creates a TableRowSorter over the same model before initComponents installs it. A JIDE
 * AutoFilterTableHeader then replaces the default header, so users can filter each column by one
 * or more of its values.
 */
package de.dalredor.EVAClient.module.impfnachweis.table;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.util.Constants;

import java.awt.Dimension;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class InaTable extends JXTable {

    /**
     * Must be assigned before initComponents runs, because that method installs it as the row
     * sorter.
     */
    private TableRowSorter<TableModel> sorter;

    public InaTable(InaTableModel tabellenModel) {
        super(tabellenModel);
        this.sorter = new TableRowSorter<TableModel>(tabellenModel);
        initComponents();
    }

    private void initComponents() {

        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setSelectionBackground(Constants.EBACKGROUND2);
        setHighlighters(HighlighterFactory.createAlternateStriping());
        setAutoResizeMode(JXTable.AUTO_RESIZE_ALL_COLUMNS);
        setPreferredScrollableViewportSize(new Dimension((int) (400f * Impfnachweis.skalierung), (int) (400f * Impfnachweis.skalierung)));

        TableUtils.autoResizeAllColumns(this);
        TableUtils.autoResizeAllRows(this);
        this.getTableHeader().setReorderingAllowed(false);
        this.setRowSorter(sorter);
        // Scaled like the viewport size: skalierung 1.5 gives 60 pixels, and the int cast drops
        // any fraction.
        this.setRowHeight((int) (Impfnachweis.skalierung * 40.0f));

        AutoFilterTableHeader header = new AutoFilterTableHeader(this);
        header.setAutoFilterEnabled(true);
        header.setUseNativeHeaderRenderer(true);
        header.setShowFilterNameAsToolTip(true);
        header.setReorderingAllowed(true);
        header.setAllowMultipleValues(true);        

        this.setTableHeader(header);

    }

}
