/*
 * Shows a pivot-style table that groups rows by the given columns and lets rows be expanded and
 * collapsed. Cells are colored by row kind and value, and time values in "Zeitraum" are shown as
 * text. Header popup menus can hide and show columns and reset the table. Column drags that break
 * the grouping are refused. Mouse double-clicks and keys expand or collapse groups, and the
 * header's filter state drives the filter button on the center panel.
 */
package de.dalredor.EVAClient.module.statistik.gui.table;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pivot.AggregateTable;
import com.jidesoft.pivot.AggregateTableColumnChooserPopupMenuCustomizer;
import com.jidesoft.pivot.AggregateTablePopupMenuCustomizer;
import com.jidesoft.pivot.HeaderTableModel;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.statistik.util.Constants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.threeten.extra.YearQuarter;

public class FSTable extends AggregateTable {
	/**
	 * The cell style provider hands back one of these three shared instances for every cell.
	 */
	private CellStyle notZeroSytle, summaryStyle, defaultStyle;
	private AutoFilterTableHeader header;
	/**
	 * Kept so the reset menu item, showing column 1 and a refused column move can all restore the
	 * initial grouping.
	 */
	private String[] aggregatedColumns;

	public FSTable(TableModel tablemodel, String[] aggregatedColumns) {
		super(tablemodel);
		this.aggregatedColumns = aggregatedColumns;
		aggregate(aggregatedColumns);
		summaryStyle = new CellStyle();
		summaryStyle.setForeground(Color.BLACK);
		summaryStyle.setBackground(Constants.SUMMARY_COLOR);
		summaryStyle.setFontStyle(Font.BOLD);
		notZeroSytle = new CellStyle();
		notZeroSytle.setBackground(new Color(240, 235, 60));
		defaultStyle = new CellStyle();
		getAggregateTableModel().getPivotDataModel().setShowGrandTotalForRow(true);
		getAggregateTableModel().getPivotDataModel().setShowGrandTotalForColumn(true);
		getAggregateTableModel().getField("Vers.-Status").setSummaryType(-2);
		getAggregateTableModel().getField("Gebührenordnung").setSubtotalType(1);
		final HeaderTableModel rowHeaderModel = getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel();

		// Total rows are checked first, so a subtotal row holding 5 in column 3 gets summaryStyle,
		// not the yellow style. Columns 0 and 1 are never yellow, and only positive Integer values
		// are highlighted elsewhere.
		getAggregateTableModel().setCellStyleProvider((model, rowIndex, columnIndex) -> {
			Object value = model.getValueAt(rowIndex, columnIndex);
			if (rowHeaderModel.isSubtotalRowOrColumn(rowIndex) || rowHeaderModel.isGrandTotalRowOrColumn(rowIndex)) {
				return summaryStyle;
			} else if (columnIndex > 1 && value instanceof Integer && ((Integer) value).intValue() > 0) {
				return notZeroSytle;
			}
			return defaultStyle;
		});

		TableHeaderPopupMenuInstaller installer;
		installer = new TableHeaderPopupMenuInstaller(this) {

			@Override
			protected void customizeMenuItems(JTableHeader header, JPopupMenu popup, final int clickingColumn) {
				super.customizeMenuItems(header, popup, clickingColumn);
				addSeparatorIfNecessary(popup);
				// Removes the item fourth from the end after the separator is added. With 10
				// items, index 6 is removed, so this depends on the exact item order built by
				// super and addSeparatorIfNecessary.
				popup.remove(popup.getComponentCount() - 4);
			}

		};

		installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
		installer.addTableHeaderPopupMenuCustomizer(new AggregateTablePopupMenuCustomizer());
		AggregateTableColumnChooserPopupMenuCustomizer menuCustomizer = new AggregateTableColumnChooserPopupMenuCustomizer() {
			@Override
			public void customizePopupMenu(JTableHeader header, JPopupMenu popup, final int clickingColumn) {
				super.customizePopupMenu(header, popup, clickingColumn);
				// Reset restores the initial grouping, makes every column visible and collapses
				// all groups.
				JMenuItem reset = new JMenuItem(new AbstractAction("Tabelle zurücksetzen") {
					@Override
					public void actionPerformed(ActionEvent e) {
						aggregate(aggregatedColumns);
						showAllColumns(FSTable.this);
						collapseAll();
					}
				});
				popup.add(reset);
			}

			@Override
			protected void hideColumn(JTable jtable, int index, Object o) {
				super.hideColumn(jtable, index, o);
				// Hiding the first column leaves grouping on column index 1 alone.
				if (index == 0) {
					aggregate(new int[] { 1 });
					collapseAll();
				}
			}

			@Override
			protected void showColumn(JTable jtable, int index, Object o) {
				super.showColumn(jtable, index, o);
				if (index == 1) {
					aggregate(aggregatedColumns);
					collapseAll();
					aggregate(aggregatedColumns);
					collapseAll();
				}
			}
		};

		installer.addTableHeaderPopupMenuCustomizer(menuCustomizer);
		// prepareHeader assigns the header field, so it must run before setTableHeader, which
		// would otherwise get null.
		prepareHeader();
		setTableHeader(header);

		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A double-click on an aggregated column toggles that group. The expanded state is
				// read at the row under the mouse, while expand and collapse use the selected row.
				if (FSTable.this.getSelectedColumn() > -1 && e.getClickCount() == 2 && getAggregateTableModel().isColumnAggregated(FSTable.this.getSelectedColumn())) {
					if (getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel().isExpanded(FSTable.this.getActualRowAt(FSTable.this.rowAtPoint(e.getPoint())),
							FSTable.this.getSelectedColumn())) {
						collapse(FSTable.this.getActualRowAt(FSTable.this.getSelectedRow()), FSTable.this.getSelectedColumn());
					} else {
						expand(FSTable.this.getActualRowAt(FSTable.this.getSelectedRow()), FSTable.this.getSelectedColumn());
					}
				}
			}
		});
		// Moves the "Gesamt" column to view position 2.
		moveColumn(getAggregateTableModel().findColumn("Gesamt"), 2);
		getAggregateTableModel().setSummaryMode(true);
		setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		setPreferredScrollableViewportSize(new Dimension(400, 400));
		initKeyListener();
		TableUtils.autoResizeAllColumns(this);
		// Row height scales with Statistik.skalierung: 1.5 gives 60 pixels.
		setRowHeight((int) (Statistik.skalierung * 40.0F));
	}

	/**
	 * Builds the auto-filter header with tooltips for the column codes, a filter listener and a
	 * guard against disallowed column moves.
	 */
	public void prepareHeader() {
		header = new AutoFilterTableHeader(this) {
			@Override
			public String getToolTipText(MouseEvent me) {
				// Names not listed fall back to the default tooltip, which shows the filter name
				// because setShowFilterNameAsToolTip is on.
				switch (FSTable.this.getColumnName(columnAtPoint(me.getPoint()))) {
				case "KR":
					return "Krankenschein";
				case "UE":
					return "Überweisungsschein";
				case "NO":
					return "Notfallschein";
				case "VE":
					return "Vertreterschein";
				case "BA":
					return "Belegarztschein";
				case "PR":
					return "Privat Schein";
				case "PS":
					return "Private Sammelabrechnung";
				case "PRk":
					return "Privatleistung eines Kassenpatienten";
				case "PSk":
					return "Private Sammelabrechnung eines Kassenpatienten";
				case "BG":
					return "BG-Schein";
				case "Ohne":
					return "Ohne Schein";
				default:
					return super.getToolTipText(me);
				}
			}
		};

		header.setAutoFilterEnabled(true);
		header.setUseNativeHeaderRenderer(true);
		header.setShowFilterNameAsToolTip(true);
		header.setReorderingAllowed(true);
		header.setAllowMultipleValues(true);
		// Shows the center panel's filter button while any filter is active and hides it once none
		// remain.
		header.getFilterableTableModel().addFilterableTableModelListener(event -> {
			if (header.getFilterableTableModel().hasFilter()) {
				MainPanel.getCenterPanel().showFilterButon();
			} else {
				MainPanel.getCenterPanel().hideFilterButon();
			}
		});

		// rejects column moves to positions that break the aggregation layout
		header.addMouseListener(new MouseAdapter() {
			// fromIndex is the view column under the press, and goColumn is the index of
			// "Gebührenordnung" looked up again on each press.
			private int fromIndex, toIndex, goColumn;

			@Override
			public void mousePressed(MouseEvent me) {
				  fromIndex = columnAtPoint(me.getPoint());
				goColumn = FSTable.this.getAggregateTableModel().findColumn("Gebührenordnung");
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				toIndex = columnAtPoint(me.getPoint());
				 // Since && binds tighter than ||, a move is refused when Gebührenordnung is
				 // dropped beyond index 1, when any column from past index 1 is dropped at 0, or
				 // when the drop is outside the columns (-1). For example, 3 to 0 shows the error
				 // and restores the initial grouping.
				 if (fromIndex == goColumn && toIndex > 1 || fromIndex > 1 && toIndex == 0 || toIndex < 0) {
					EvaOkDialog.getInstance(Statistik.evaClient).showDialog(de.dalredor.EVAClient.module.statistik.Statistik.evaClient.getMainFrame(), FSTable.this.getLocation(),
							JOptionPane.ERROR_MESSAGE, "Spaltenanordnung", "Nicht erlaubte Spaltenposition ", "Diese Spalte ist an dieser Position nicht erlaubt");
					aggregate(aggregatedColumns);
				} else if (fromIndex == goColumn && toIndex == 1) {
					aggregate(new String[] { "Vers.-Status", "Gebührenordnung" });
				}
			}
		});
	}

	/**
	 * Binds Enter and keypad plus to expand and keypad minus to collapse. They act only when the
	 * selected column is aggregated, and they fire while the table or a descendant has focus.
	 * Binding Enter here replaces JTable's usual move to the next row.
	 */
	public void initKeyListener() {
		int condition = WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		InputMap inputMap = getInputMap(condition);
		ActionMap actionMap = getActionMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

		actionMap.put("ENTER", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(FSTable.this.getSelectedColumn())) {
					expand(FSTable.this.getActualRowAt(FSTable.this.getSelectedRow()), FSTable.this.getSelectedColumn());
				}
			}
		});

		// VK_ADD and VK_SUBTRACT are the numeric keypad keys, so the main keyboard's plus and
		// minus are not bound.
		String expand = "+";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0),
				expand);

		actionMap.put(expand, new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(FSTable.this.getSelectedColumn())) {
					expand(FSTable.this.getActualRowAt(FSTable.this.getSelectedRow()), FSTable.this.getSelectedColumn());
				}
			}
		});

		String collapse = "-";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0),
				collapse);

		actionMap.put(collapse, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(FSTable.this.getSelectedColumn())) {
					collapse(FSTable.this.getActualRowAt(FSTable.this.getSelectedRow()), FSTable.this.getSelectedColumn());
				}
			}
		});
	}

	public Icon getExpandedIcon() {
		// The int cast truncates: skalierung 1.3 gives 15.6, so the icon is 15 by 15 pixels.
		int size = (int) (12 * Statistik.skalierung);
		return IconsFactory.getScaledImage(this, Constants.EXPANDED_ICON, size, size);
	}

	public Icon getCollapsedIcon() {
		int size = (int) (12 * Statistik.skalierung);
		return IconsFactory.getScaledImage(this, Constants.COLLAPSED_ICON, size, size);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object value = super.getValueAt(rowIndex, columnIndex);
		if (convertColumnIndexToModel(columnIndex) == getAggregateTableModel().findColumn("Zeitraum")) {
			DateTimeFormatter formatter;
			// Quarters become "Q", the quarter number, a slash and the four-digit year, and months
			// become two-digit month, slash, year. Any other period, or a value of another type,
			// is returned unchanged.
			switch (MainPanel.getCenterPanel().getTimePeriod()) {
			case "Quartal":
				formatter = DateTimeFormatter.ofPattern("'Q'Q/yyyy");
				if (value instanceof YearQuarter)
					value = formatter.format((YearQuarter) value);
				break;
			case "Monat":
				formatter = DateTimeFormatter.ofPattern("MM/yyyy");
				if (value instanceof YearMonth)
					value = formatter.format((YearMonth) value);
				break;
			}

		}
		return value;
	}
}
