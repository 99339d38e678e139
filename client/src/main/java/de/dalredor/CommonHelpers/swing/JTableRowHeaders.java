/*
 * Builds a separate read-only table of row-header strings taken from an ExtendedTableModel and
 * installs it as the scroll pane's row header, with its column titles in the upper-left corner.
 * The constructor builds it once and then registers as a listener on the model. Every model change
 * rebuilds the whole header table and puts it into a new viewport. One cell renderer, made from
 * the main table's font, is shared by all rebuilds.
 */
package de.dalredor.CommonHelpers.swing;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class JTableRowHeaders implements TableModelListener
{
	private final JTable table;
	private final ExtendedTableModel model;
	private final JScrollPane scrollPane;
	private final boolean showGrid;
	private final boolean showAlternateStriping;
	private final String[] title;
	private final int headerNumbers;
	/**
	 * Not final because each rebuild replaces it with a new table.
	 */
	private JTable rowHeader;
	private final RowHeaderTableCellRenderer rowHeaderTableCellRenderer;
	
	/**
	 * Konstruktor<br>
	 * <br>
	 * @param table Tabelle, zu der die Zeilenköpfe gehören
	 * @param model Model, das die Zeilenköpfe liefert
	 * @param scrollPane ScrollPane, in die die Zeilenköpfe eingefügt werden
	 * @param showGrid Gitterlinien anzeigen
	 * @param showAlternateStriping abwechselnd gestreifte Zeilen anzeigen
	 * @param title Spaltentitel der Zeilenköpfe
	 * @param headerNumbers Anzahl der Zeilenkopf-Spalten
	 */
	public JTableRowHeaders(final JTable table, final ExtendedTableModel model, final JScrollPane scrollPane, final boolean showGrid, final boolean showAlternateStriping, final String[] title, final int headerNumbers)
	{
		this.table = table;
		this.model = model;
		this.scrollPane = scrollPane;
		this.showGrid = showGrid;
		this.showAlternateStriping = showAlternateStriping;
		this.title = title;
		this.headerNumbers = headerNumbers;
		
		// Must exist before the first addRowHeaders call, which installs it as the default
		// renderer.
		rowHeaderTableCellRenderer = new RowHeaderTableCellRenderer(table.getFont(), showAlternateStriping);
		
		addRowHeaders();
		
		// The listener is registered only after the first build.
		model.addTableModelListener(this);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
	@Override
	public void tableChanged(final TableModelEvent e)
	{
		// The event's type and row range are ignored, so any insert, delete or update rebuilds
		// every header row.
		addRowHeaders();
	}
	
	/**
	 * Fügt den RowHeader in die Tabelle ein<br>
	 * <br>
	 */
	private void addRowHeaders()
	{
		// Sized model rows × headerNumbers and filled by getRowHeader(i, j): 3 rows and 2 header
		// columns give a 3×2 array. With 0 rows the header table stays empty but still shows its
		// titles. The JTable constructor takes its column count from the length of title, not from
		// headerNumbers.
		final String[][] rowNames = new String[model.getRowCount()][headerNumbers];
		final String[] columnTitle = title;
		
		for (int i = 0; i < model.getRowCount(); ++i)
		{
			for (int j = 0; j < headerNumbers; ++j)
			{
				rowNames[i][j] = model.getRowHeader(i, j);
			}
		}
		
		// Matches the class of the main table so that the SwingX striping and packAll below can
		// apply.
		if (table instanceof JXTable)
		{
			rowHeader = new JXTable(rowNames, columnTitle);
		}
		else
		{
			rowHeader = new JTable(rowNames, columnTitle);
		}
		rowHeader.setShowGrid(showGrid);
		// Disabled so header cells can be neither selected nor edited.
		rowHeader.setEnabled(false);
		rowHeader.setDragEnabled(false);
		rowHeader.setDefaultRenderer(Object.class,
				rowHeaderTableCellRenderer);
		rowHeader.getTableHeader().setReorderingAllowed(false);
		rowHeader.getTableHeader().setFont(table.getTableHeader().getFont());
		
		// Equal row heights keep each header row level with its table row while the two scroll
		// vertically together.
		rowHeader.setRowHeight(table.getRowHeight());
		
		// Striping and column packing happen only for JXTable; packAll widens the header columns
		// to fit their strings.
		if (table instanceof JXTable)
		{
			if (showAlternateStriping)
			{
				((JXTable)rowHeader).setHighlighters(new Highlighter[]
					{
						HighlighterFactory.createAlternateStriping()
					}
				);
			}
			((JXTable)rowHeader).packAll();
		}
		
		final JViewport viewport = new JViewport();
		viewport.setView(rowHeader);
		scrollPane.setRowHeader(viewport);
		// Puts the header table's column titles above the row-header column, level with the main
		// table's header.
		scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, rowHeader.getTableHeader());
	}
}
