/*
 * Configures the main selection table for a patient: single selection in the green title colour,
 * alternate striping, a row sorter that orders column 5 as dd.MM.yyyy dates, and a JIDE
 * auto-filter header. Changes to the header's filter state show or hide the filter reset button on
 * MainPanel.rlPanel, so that panel must exist once filtering starts. Rows are 40 times the module
 * client's font size factor.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.table;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;
import de.dalredor.EVAClient.module.radiologieLeistung.util.DateStringComparator;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

// Hauptauswahlliste für einen Patienten
public class RLVAuswahlTabelle extends JXTable {

    private TableRowSorter<TableModel> sorter;
    private DateStringComparator dateStringCompararator;

    public RLVAuswahlTabelle(RLVAuswahlTableModel rlvAuswahlModel) {
        super(rlvAuswahlModel);
        // The sorter is built on the same model as the table and only gets its date comparator in
        // initComponents, before it is installed.
        sorter = new TableRowSorter<TableModel>(rlvAuswahlModel);
        initComponents();
    }

    private void initComponents() {
        dateStringCompararator = new DateStringComparator("dd.MM.yyyy");
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setSelectionBackground(Constants.GREEN_TITLE_COLOR);
        setHighlighters(HighlighterFactory.createAlternateStriping());
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        setPreferredScrollableViewportSize(new Dimension(400, 400));

        // resize all columns to fit contents
        TableUtils.autoResizeAllColumns(this);
        // resize all rows to fit contents
        TableUtils.autoResizeAllRows(this);

        // disable column reordering
        getTableHeader().setReorderingAllowed(false);

        // set special sort comparator for Date as String
        sorter.setComparator(5, dateStringCompararator);
        // Column 5 is a model index, so the date ordering holds even if the user drags columns in
        // the replacement header. Compared as plain strings, day-first values would order by day
        // before month and year.
        setRowSorter(sorter);
        setRowHeight((int) (RadiologieLeistung.evaClient.getFontSizeFactor() * 40));

        AutoFilterTableHeader header = new AutoFilterTableHeader(this);
        header.setAutoFilterEnabled(true);
        header.setUseNativeHeaderRenderer(true);
        header.setShowFilterNameAsToolTip(true);

        // This header replaces the one whose reordering was disabled above, so the columns of this
        // table can be dragged.
        header.setReorderingAllowed(true);
        header.setAllowMultipleValues(true);

        // setDekorator (disable or enable) of the reset Button
        header.getFilterableTableModel().addFilterableTableModelListener(e -> {
            if (header.getFilterableTableModel().hasFilter()) {
                MainPanel.rlPanel.showFilterButon();
            } else {
                MainPanel.rlPanel.hideFilterButon();
            }
        });
        setTableHeader(header);
        getColumnModel().getColumn(0).setCellRenderer(new MyTableCellRenderer());
    }

}
