package de.dalredor.EVAClient.module.statistik.gui.table;

import com.jidesoft.converter.CurrencyConverter;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.FilterableTableModelEvent;
import com.jidesoft.grid.FilterableTableModelListener;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pivot.AggregateTable;
import com.jidesoft.pivot.AggregateTableColumnChooserPopupMenuCustomizer;
import com.jidesoft.pivot.AggregateTableModel;
import com.jidesoft.pivot.AggregateTablePopupMenuCustomizer;
import com.jidesoft.pivot.DefaultExpandableValue;
import com.jidesoft.pivot.HeaderTableModel;
import com.jidesoft.pivot.Values;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAClient.module.statistik.util.DataSourceHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.threeten.extra.Interval;
import org.threeten.extra.YearQuarter;

/**
 * Erweitert {@link AggregateTable} der JIDE Components um spezielle EVA Funktionen
 *
 */
public class LSTable extends AggregateTable {

	/** Anzeigestil fuer Zellen mit hohen Werten */
	private final CellStyle highStyle;

	/** Anzeigestil fuer Zellen mit niedrigen Werten */
	private final CellStyle lowStyle;

	/** Anzeigestil fuer Aggregatzeilen */
	private final CellStyle summaryStyle;

	/** Anzeigestil fuer "normale" Zellen */
	private final CellStyle defaultStyle;

	/** Anzeigestil fuer Aggregatzeilen von Kennzahlen-Spalten (rechtsbuendig) */
	private final CellStyle summaryRightStyle;

	/** Anzeigestil fuer normale Kennzahlen-Zellen (rechtsbuendig) */
	private final CellStyle defaultRightStyle;

	/** Anzeigestil fuer Euro-Zellen mit Stornoanzeige (rechtsbuendig) */
	private final CellStyle stornoEuroDefaultStyle;

	/** Wie {@link #stornoEuroDefaultStyle}, aber fuer Summenzeilen (Summenfarbe, fett). */
	private final CellStyle stornoEuroSummaryStyle;

	/** Farbe fuer hohe Werte */
	private final Color colHigh;

	/** Farbe fuer niedrige Werte */
	private final Color colLow;

	/** Tabellenspaltenheader */
	private AutoFilterTableHeader header;

	/** Die zu aggregierenden Spaltennamen */
	private final String[] aggregatedColumns;

	/** Das {@link TableModel} */
	private final TableModel tableModel;

	/** Zahlenspalten, die rechtsbuendig dargestellt werden */
	private static final Set<String> RIGHT_ALIGNED_COLUMNS = new LinkedHashSet<>(Arrays.asList("Anzahl Ziffer", "Punkte",
			"Euro", "Punkte pro Fall", "Euro pro Fall", "In Fällen"));

	/**
	 * Spalten, die bei Platzmangel ihre Mindestbreite behalten. Alle uebrigen Spalten werden dann anteilig
	 * verkleinert.
	 */
	private static final Set<String> PRIORITY_COLUMNS = new LinkedHashSet<>(Arrays.asList("Anzahl Ziffer", "Punkte",
			"Euro", "Punkte pro Fall", "Euro pro Fall"));

	/** Puffer in Pixeln, den eine Spalte oberhalb ihrer laengsten Inhaltsbreite erhaelt */
	private static final int COLUMN_PADDING = 12;

	/** Untergrenze fuer die Spaltenbreite in Pixeln */
	private static final int MIN_COLUMN_WIDTH = 20;

	/** Ob die Spalte rechtsbuendig dargestellt wird */
	private static boolean isRightAlignedColumn(String name) {
		return RIGHT_ALIGNED_COLUMNS.contains(name);
	}

	/** Ob eine gespeicherte Spaltenanordnung vorliegt */
	private boolean hasSavedLayout = false;

	/**
	 * {@code true}, solange {@link #restoreColumnLayout()} die Spaltenanordnung nachbaut, damit der
	 * Verschiebe-Listener aus {@code initLSTable()} waehrenddessen nicht eingreift.
	 */
	private boolean restoringLayout = false;

	/** {@code true}, sobald ein Spaltenbreiten-/Anordnungsereignis die Darstellung veraendert hat */
	private boolean pendingLayoutSave = false;

	/** Schuetzt {@link #applyContentWidths()} vor rekursiver Neuausrichtung durch {@code setWidth} */
	private boolean adjustingColumns = false;

	/** Ob der Vergroesserungs-Listener bereits am umgebenden Viewport haengt */
	private boolean viewportListenerAttached = false;

	/** Viewportbreite, fuer die zuletzt neu verteilt wurde */
	private int lastLayoutWidth = -1;

	/**
	 * Spaltenname -> benoetigte Mindestbreite (Header + Inhalt). Wird beim Zuruecksetzen der Tabelle verworfen.
	 */
	private Map<String, Integer> cachedMinWidths;

	/** Verteilt die Spaltenbreiten neu, sobald sich die Viewportbreite geaendert hat */
	private final ComponentAdapter viewportResizeListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			int width = getAvailableWidth();
			// Only a real width change redistributes. Height-only resizes of the viewport are
			// ignored.
			if (width != lastLayoutWidth) {
				applyContentWidths();
			}
		}
	};

	/**
	 * Renderer fuer die zweizeilige Storno-Betragszelle: rechtsbuendig, Summenzeilen fett mit Summenfarbe.
	 */
	private final TableCellRenderer stornoEuroRenderer = new DefaultTableCellRenderer() {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.RIGHT);
			if (!isSelected) {
				// The last row counts as a total only outside compare mode and when its time
				// period is not excluded by OHNE,GESAMT. Selected cells keep the selection
				// colours set by the superclass.
				String ohneGesamtsum = Statistik.lsParams.get("OHNE,GESAMT") != null ? Statistik.lsParams.get("OHNE,GESAMT").trim() : "";
				boolean isSummaryRow = getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel()
						.isSubtotalRowOrColumn(row)
						|| (row == getRowCount() - 1 && !(MainPanel.getCenterPanel().isCompareMode())
								&& !ohneGesamtsum.contains(MainPanel.getCenterPanel().getTimePeriod().substring(0, 1)));
				if (isSummaryRow) {
					c.setBackground(Constants.SUMMARY_COLOR);
					c.setForeground(Color.BLACK);
					c.setFont(c.getFont().deriveFont(Font.BOLD));
				} else {
					c.setBackground(Color.WHITE);
					c.setForeground(Color.BLACK);
					c.setFont(c.getFont().deriveFont(Font.PLAIN));
				}
			}
			return c;
		}
	};

	/** Erzwingt rechtsbuendige Ausgabe der Storno-Betragszellen */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		// Set after super, so whatever alignment the superclass applies cannot replace the right
		// alignment of the storno cells.
		if (renderer == stornoEuroRenderer && c instanceof JLabel label) {
			label.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return c;
	}

	/**
	 * Formatiert einen Betrag deutsch mit zwei Nachkommastellen und Euro-Zeichen.
	 */
	private static String formatEuro(double value) {
		// German grouping and decimal symbols. For example, 1234.5 becomes "1.234,50 €" and -12
		// becomes "-12,00 €".
		DecimalFormat df = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.GERMANY));
		return df.format(value) + " \u20ac";
	}

	/** Zweizeilige HTML-Darstellung, rechtsbuendig */
	private static String buildStornoHtml(String zeile1, String zeile2) {
		// nobr keeps each amount on one line. The two-line cell relies on the row heights set by
		// TableUtils.autoResizeAllRows.
		return "<html><div align=\"right\"><nobr>" + zeile1 + "</nobr><br><nobr>" + zeile2 + "</nobr></div></html>";
	}

	/**
	 * Konstruktor
	 *
	 * @param tablemodel dasTableModel
	 * @param aggregatedColumns die zu aggregierenden Spaltennamen
	 */
	public LSTable(TableModel tablemodel, String[] aggregatedColumns) {
		super(tablemodel);
		tableModel = tablemodel;
		// HIGHCOL and LOWCOL must be present and parse as integers, or the constructor throws.
		// Color(int) takes the low 24 bits as RGB with full opacity.
		colHigh = new Color(Integer.parseInt(Statistik.lsParams.get("HIGHCOL").trim()));
		colLow = new Color(Integer.parseInt(Statistik.lsParams.get("LOWCOL").trim()));
		this.aggregatedColumns = aggregatedColumns;
		highStyle = new CellStyle();
		highStyle.setForeground(Color.BLACK);
		highStyle.setBackground(colHigh);
		highStyle.setHorizontalAlignment(SwingConstants.RIGHT);
		lowStyle = new CellStyle();
		lowStyle.setForeground(Color.WHITE);
		lowStyle.setBackground(colLow);
		lowStyle.setHorizontalAlignment(SwingConstants.RIGHT);
		summaryStyle = new CellStyle();
		summaryStyle.setForeground(Color.BLACK);
		summaryStyle.setBackground(Constants.SUMMARY_COLOR);
		summaryStyle.setFontStyle(Font.BOLD);
		summaryStyle.setHorizontalAlignment(SwingConstants.LEADING);
		summaryRightStyle = new CellStyle();
		summaryRightStyle.setForeground(Color.BLACK);
		summaryRightStyle.setBackground(Constants.SUMMARY_COLOR);
		summaryRightStyle.setFontStyle(Font.BOLD);
		summaryRightStyle.setHorizontalAlignment(SwingConstants.RIGHT);
		defaultStyle = new CellStyle();
		defaultStyle.setForeground(Color.BLACK);
		defaultStyle.setBackground(Color.WHITE);
		defaultStyle.setHorizontalAlignment(SwingConstants.LEADING);
		defaultRightStyle = new CellStyle();
		defaultRightStyle.setForeground(Color.BLACK);
		defaultRightStyle.setBackground(Color.WHITE);
		defaultRightStyle.setHorizontalAlignment(SwingConstants.RIGHT);
		stornoEuroDefaultStyle = new CellStyle();
		stornoEuroDefaultStyle.setForeground(Color.BLACK);
		stornoEuroDefaultStyle.setBackground(Color.WHITE);
		stornoEuroDefaultStyle.setHorizontalAlignment(SwingConstants.RIGHT);
		stornoEuroSummaryStyle = new CellStyle();
		stornoEuroSummaryStyle.setForeground(Color.BLACK);
		stornoEuroSummaryStyle.setBackground(Constants.SUMMARY_COLOR);
		stornoEuroSummaryStyle.setFontStyle(Font.BOLD);
		stornoEuroSummaryStyle.setHorizontalAlignment(SwingConstants.RIGHT);
		initLSTable();
	}

	/**
	 * Initialisiert die LSTable
	 */
	private void initLSTable() {
		getAggregateTableModel().getField("Euro").setConverterContext(CurrencyConverter.CONTEXT);
		getAggregateTableModel().getField("Euro pro Fall").setConverterContext(CurrencyConverter.CONTEXT);
		// In compare mode model column 0 is skipped, so subtotal type 0 goes to the five columns
		// after it.
		int columnIndex = 0;
		if (MainPanel.getCenterPanel().isCompareMode()) {
			columnIndex = 1;
		}
		getAggregateTableModel().getField(tableModel.getColumnName(columnIndex)).setSubtotalType(0);
		getAggregateTableModel().getField(tableModel.getColumnName(columnIndex + 1)).setSubtotalType(0);
		getAggregateTableModel().getField(tableModel.getColumnName(columnIndex + 2)).setSubtotalType(0);
		getAggregateTableModel().getField(tableModel.getColumnName(columnIndex + 3)).setSubtotalType(0);
		getAggregateTableModel().getField(tableModel.getColumnName(columnIndex + 4)).setSubtotalType(0);
		// Subtotal types are set before aggregation so that the first aggregation already uses
		// them.
		aggregate(aggregatedColumns);
		// Alle Aggregatspalten ausser der tiefsten aufklappbar machen
		updateLevelExpandability();
		HeaderTableModel rowHeaderModel = getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel();
		// Precedence is storno gross cells, then consolidated storno rows, then subtotal and total
		// rows, then the HIGH/LOW thresholds. Reordering these checks changes which style wins.
		getAggregateTableModel().setCellStyleProvider((model, rowIndex, column) -> {
			// The time period must not be empty, or substring throws while a cell is styled.
			String tp = MainPanel.getCenterPanel().getTimePeriod().substring(0, 1);
			// If the first letter of the current time period appears in OHNE,GESAMT, the last row
			// is not styled as a total. Without the parameter, nothing is excluded.
			String ohneGesamtsum = Statistik.lsParams.get("OHNE,GESAMT") != null ? Statistik.lsParams.get("OHNE,GESAMT").trim() : "";
			String columnName = model.getColumnName(column);
			boolean isEuroColumn = "Euro".equals(columnName);
			boolean rightAligned = isRightAlignedColumn(columnName);
			// Euro-Zellen mit Stornoanzeige: Stil nach Bruttobetrag und Hoch-/Niedrig-Grenzen
			Double stornoGross = isEuroColumn && !rowHeaderModel.isSubtotalRowOrColumn(rowIndex)
					? stornoEuroGrossForDisplay(rowIndex) : null;
			if (stornoGross != null) {
				return stornoEuroStyleFor(stornoGross);
			}
			// Konsolidierte Storno-Zeilen: Euro-Spalte im Storno-Stil, sonst normaler Stil
			if ("AKZ-übergreifend (inkl. Storno)".equals(model.getValueAt(rowIndex, getAggregateTableModel().findColumn("AKZ")))
					|| ("<html>Ziffern gesamt<br>(inkl. Storno)</html>").equals(model.getValueAt(rowIndex, getAggregateTableModel().findColumn("Ziffer")))
					|| collapsedStornoGroupValues(rowIndex) != null) {
				if (isEuroColumn) {
					return stornoEuroDefaultStyle;
				}
				return rightAligned ? defaultRightStyle : defaultStyle;
			}
			// Because && binds tighter than ||, subtotal rows are always summary rows. The last
			// row is a summary only outside compare mode and when not excluded.
			if (rowHeaderModel.isSubtotalRowOrColumn(rowIndex) || rowIndex == model.getRowCount() - 1
					&& !MainPanel.getCenterPanel().isCompareMode() && !ohneGesamtsum.contains(tp)) {
				// Summenzeilen: bei GOAE-Storno erhalten die Gesamtzeile und die eingeklappte GOAE-Zeile in der
				// Euro-Spalte den Storno-Summenstil
				if (isEuroColumn && Statistik.goaeStornoGesamt != null && Statistik.goaeStornoGesamt > 0d) {
					// Only the grand total row and a collapsed GOAE row get the bold storno style.
					// Other summary rows in the Euro column keep the plain summary style.
					int goColumnForStyle = getAggregateTableModel().findColumn("Gebührenordnung");
					Object goValueForStyle = model.getValueAt(rowIndex, goColumnForStyle);
					boolean isAbsoluteRow = goValueForStyle != null
							&& goValueForStyle.toString().startsWith("Fälle gesamt:");
					boolean isGoaeCollapsedSubtotal = goValueForStyle != null
							&& goValueForStyle.toString().contains("GOAE")
							&& rowHeaderModel.isCollapsed(getActualRowAt(rowIndex), goColumnForStyle);
					if (isAbsoluteRow || isGoaeCollapsedSubtotal) {
						return stornoEuroSummaryStyle;
					}
				}
				return rightAligned ? summaryRightStyle : summaryStyle;
			}
			// HIGHP switches colouring on. HIGHE, LOWP and LOWE must then also be present and
			// integer, or styling throws.
			if (Statistik.lsParams.get("HIGHP") != null) {
				Object value = model.getValueAt(rowIndex, column);
				int highP = Integer.parseInt(Statistik.lsParams.get("HIGHP").trim());
				int highE = Integer.parseInt(Statistik.lsParams.get("HIGHE").trim());
				int lowP = Integer.parseInt(Statistik.lsParams.get("LOWP").trim());
				int lowE = Integer.parseInt(Statistik.lsParams.get("LOWE").trim());
				switch (columnName) {
				case "Punkte":
					// Both bounds are inclusive and the high check comes first. If the limits
					// overlap, a value in both ranges is coloured high. Values that are not
					// Doubles are never coloured.
					if (value instanceof Double && (double) value >= highP) {
						return highStyle;
					} else if (value instanceof Double && (double) value <= lowP) {
						return lowStyle;
					} else {
						return defaultRightStyle;
					}
				case "Euro":
					if (value instanceof Double && (double) value >= highE) {
						return highStyle;
					} else if (value instanceof Double && (double) value <= lowE) {
						return lowStyle;
					} else {
						return defaultRightStyle;
					}
				default:
					return rightAligned ? defaultRightStyle : defaultStyle;
				}
			} else {
				return rightAligned ? defaultRightStyle : defaultStyle;
			}
		});
		// The column stays in the model because the Ziffer tooltip reads its text.
		setColumnVisible("Ziffern Beschreibung", false);
		// Manuelle Spaltenverschiebungen und Breitenaenderungen zum Speichern vormerken
		TableColumnModel tcm = getColumnModel();
		// columnMoved fires for every step of a drag. Saving itself is deferred to the header's
		// mouseReleased.
		tcm.addColumnModelListener(new TableColumnModelListener() {
			@Override
			public void columnAdded(TableColumnModelEvent e) {
				// nix zu tun
			}

			@Override
			public void columnRemoved(TableColumnModelEvent e) {
				// nix zu tun
			}

			@Override
			public void columnMoved(TableColumnModelEvent e) {
				// Waehrend die gespeicherte Anordnung nachgebaut wird, nicht eingreifen
				if (restoringLayout) {
					return;
				}
				// Nach dem Verschieben den Subtotal-Typ der fuehrenden Spalten wieder auf 0 setzen
				int columnIndex = 0;
				// In compare mode the view column 0 name is used, and the five columns after it
				// are reset.
				if (MainPanel.getCenterPanel().isCompareMode()) {
					getAggregateTableModel().getField(getColumnName(columnIndex)).setSubtotalType(0);
					columnIndex = 1;
				}
				getAggregateTableModel().getField(tableModel.getColumnName(columnIndex)).setSubtotalType(0);
				getAggregateTableModel().getField(tableModel.getColumnName(columnIndex + 1)).setSubtotalType(0);
				getAggregateTableModel().getField(tableModel.getColumnName(columnIndex + 2)).setSubtotalType(0);
				getAggregateTableModel().getField(tableModel.getColumnName(columnIndex + 3)).setSubtotalType(0);
				getAggregateTableModel().getField(tableModel.getColumnName(columnIndex + 4)).setSubtotalType(0);
				// If the column after the leading one is no longer aggregated, the leading field
				// is reset again and all rows are collapsed.
				if (!(getAggregateTableModel().isColumnAggregated(columnIndex + 1))) {
					getAggregateTableModel().getField(getColumnName(columnIndex)).setSubtotalType(0);
					collapseAll();
				}
				pendingLayoutSave = true;
			}

			@Override
			public void columnMarginChanged(ChangeEvent e) {
				// Nur vom Nutzer gezogene Breitenaenderungen merken
				if (getTableHeader() != null && getTableHeader().getResizingColumn() != null) {
					// Programmatic setWidth from applyContentWidths or restoreColumnLayout has no
					// resizing column, so it never marks the layout for saving.
					pendingLayoutSave = true;
				}
			}

			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {
				// nix zu tun
			}
		});

		TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this) {
			@Override
			protected void customizeMenuItems(JTableHeader header, JPopupMenu popup, int clickingColumn) {
				super.customizeMenuItems(header, popup, clickingColumn);
				// The index removed is counted from the end, so any item added or removed before
				// this point changes which entry disappears.
				addSeparatorIfNecessary(popup);
				// Einen der Standard-Menueeintraege entfernen
				popup.remove(popup.getComponentCount() - 4);
			}
		};
		installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
		installer.addTableHeaderPopupMenuCustomizer(new AggregateTablePopupMenuCustomizer());
		AggregateTableColumnChooserPopupMenuCustomizer menuCustomizer = new AggregateTableColumnChooserPopupMenuCustomizer() {
			@Override
			public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
				super.customizePopupMenu(header, popup, clickingColumn);
				// The reset deletes the stored layout in the background, turns automatic widths
				// back on, clears the cached minimum widths, filters and hidden columns, and
				// rebuilds the aggregation. The widths are recomputed on the next EDT cycle.
				JMenuItem reset = new JMenuItem(new AbstractAction("Tabelle zurücksetzen") {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Gespeicherte Spaltenanordnung asynchron loeschen
						Statistik.evaClient.getSwExecutorService().submit(() -> {
							DataSourceHandler.clearLSColumnLayout();
						});
						// Automatische Spaltenbreiten wieder zulassen
						LSTable.this.hasSavedLayout = false;
						// Mindestbreiten neu berechnen
						LSTable.this.cachedMinWidths = null;
						// Tabelle auf Ausgangszustand zuruecksetzen
						LSTable.this.aggregate(LSTable.this.aggregatedColumns);
						LSTable.this.updateLevelExpandability();
						showAllColumns(LSTable.this);
						LSTable.this.setColumnVisible("Ziffern Beschreibung", false);
						LSTable.this.getHeader().clearFilters();
						LSTable.this.collapseAll();
						LSTable.this.aggregate(LSTable.this.aggregatedColumns);
						LSTable.this.updateLevelExpandability();
						LSTable.this.collapseAll();
						SwingUtilities.invokeLater(LSTable.this::applyContentWidths);
					}
				});
				popup.add(reset);
			}

			@Override
			protected void hideColumn(JTable jtable, int index, Object o) {
				super.hideColumn(jtable, index, o);
				if (index == 0) {
					// Indexes, not names. In compare mode the second call replaces the first,
					// aggregating columns 1 to 5.
					LSTable.this.aggregate(new int[] { 1, 2, 3, 4 });
					if (MainPanel.getCenterPanel().isCompareMode()) {
						LSTable.this.aggregate(new int[] { 1, 2, 3, 4, 5 });
					}
					LSTable.this.updateLevelExpandability();
					LSTable.this.collapseAll();
				}
				SwingUtilities.invokeLater(LSTable.this::applyContentWidths);
			}

			@Override
			protected void showColumn(JTable jtable, int index, Object o) {
				super.showColumn(jtable, index, o);
				if (index == 1) {
					LSTable.this.aggregate(LSTable.this.aggregatedColumns);
					LSTable.this.collapseAll();
					LSTable.this.aggregate(LSTable.this.aggregatedColumns);
					LSTable.this.updateLevelExpandability();
					LSTable.this.collapseAll();
				}
				SwingUtilities.invokeLater(LSTable.this::applyContentWidths);
			}
		};
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A double-click on an aggregated cell toggles that group between expanded and
				// collapsed.
				if (getSelectedColumn() > -1 && e.getClickCount() == 2 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
					if (getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel().isExpanded(getActualRowAt(rowAtPoint(e.getPoint())), getSelectedColumn())) {
						collapse(getActualRowAt(getSelectedRow()), getSelectedColumn());
					} else {
						expand(getActualRowAt(getSelectedRow()), getSelectedColumn());
					}
				}
			}
		});
		// Keeps the tooltip source column out of the column chooser.
		menuCustomizer.setHiddenColumns(new int[] { getAggregateTableModel().findColumn("Ziffern Beschreibung") });
		installer.addTableHeaderPopupMenuCustomizer(menuCustomizer);
		setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		setPreferredScrollableViewportSize(new Dimension(400, 400));
		// Must run before setTableHeader, because it creates the header that is installed next.
		prepareHeader();
		setTableHeader(header);
		if (Statistik.lsParams.get("EURDARS") != null) {
			// Only the exact value "1" hides both Punkte columns.
			boolean eurdars = Statistik.lsParams.get("EURDARS").trim().equals("1");
			if (eurdars) {
				setColumnVisible("Punkte", false);
				setColumnVisible("Punkte pro Fall", false);
			}
		}
		initKeyListener();
		// Rows are sized to their content so that the two-line storno cells fit.
		TableUtils.autoResizeAllRows(LSTable.this);
		setSortable(true);
		setSortingEnabled(true);
		// Gespeicherte Spaltenanordnung dieser Darstellung wiederherstellen, falls eine existiert
		restoreColumnLayout();
		// Von der Wiederherstellung ausgeloeste Ereignisse sollen kein Speichern anstossen
		pendingLayoutSave = false;
	}

	/**
	 * Haengt einen Vergroesserungs-Listener am umgebenden Viewport ein und verteilt die Initialbreiten.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		// addNotify can run more than once when the table is re-parented. The flag keeps the
		// listener from being added to the viewport twice.
		if (getParent() instanceof JViewport viewport && !viewportListenerAttached) {
			viewport.addComponentListener(viewportResizeListener);
			viewportListenerAttached = true;
		}
		// Deferred so that the viewport has its extent size when the widths are computed.
		SwingUtilities.invokeLater(this::applyContentWidths);
	}

	/**
	 * Verteilt die verfuegbare Breite nach Inhalt: Jede Spalte erhaelt mindestens die Breite ihres laengsten
	 * Inhalts, der Rest wird gleichmaessig verteilt. Reicht der Platz nicht, behalten die Prioritaetsspalten
	 * ihre Mindestbreite und die uebrigen werden anteilig verkleinert. Bei gespeicherter Anordnung geschieht
	 * nichts.
	 */
	private void applyContentWidths() {
		// A saved or user-adjusted layout always wins. Once hasSavedLayout is true, automatic
		// distribution stays off until the table reset clears it.
		if (hasSavedLayout || adjustingColumns) {
			return;
		}
		TableColumnModel tcm = getColumnModel();
		int columnCount = tcm.getColumnCount();
		if (columnCount == 0) {
			return;
		}
		// Set before any setWidth call so that width events fired during the loop cannot re-enter
		// this method. The finally block clears it even if a renderer throws.
		adjustingColumns = true;
		try {
			// Minimum widths are cached per column name from the rows present at first
			// measurement. They are measured again only after "Tabelle zurücksetzen" sets the
			// cache to null.
			if (cachedMinWidths == null) {
				cachedMinWidths = new HashMap<>();
			}
			int[] minWidths = new int[columnCount];
			long totalMin = 0;
			for (int i = 0; i < columnCount; i++) {
				String name = getColumnName(i);
				Integer cached = cachedMinWidths.get(name);
				if (cached == null) {
					cached = computeMinColumnWidth(i);
					cachedMinWidths.put(name, cached);
				}
				minWidths[i] = cached;
				totalMin += cached;
			}
			int available = getAvailableWidth();
			// Remembered so the viewport listener skips resize events that leave the width
			// unchanged.
			lastLayoutWidth = available;

			int[] finalWidths = new int[columnCount];
			// When the width is still 0 before the first layout, this takes the else branch. Every
			// column then gets exactly its minimum.
			if (available > 0 && available < totalMin) {
				// Zu wenig Platz: Prioritaetsspalten behalten ihre Mindestbreite
				long priorityMin = 0;
				long nonPriorityMin = 0;
				boolean[] isPriority = new boolean[columnCount];
				for (int i = 0; i < columnCount; i++) {
					isPriority[i] = PRIORITY_COLUMNS.contains(getColumnName(i));
					if (isPriority[i]) {
						priorityMin += minWidths[i];
					} else {
						nonPriorityMin += minWidths[i];
					}
				}
				// This is zero or negative when the priority columns alone need more than the
				// viewport. Every non-priority column then falls to MIN_COLUMN_WIDTH.
				long remForNonPriority = available - priorityMin;
				for (int i = 0; i < columnCount; i++) {
					if (isPriority[i]) {
						finalWidths[i] = minWidths[i];
					} else if (remForNonPriority > 0 && nonPriorityMin > 0) {
						// Non-priority columns share what the priority columns leave, in
						// proportion to their own minimum. For example, with 500 px available, 300
						// px of priority minimum and 400 px of non-priority minimum, a column
						// needing 100 px gets 100 * 200 / 400 = 50 px. The result never drops
						// below MIN_COLUMN_WIDTH, so the sum may exceed the viewport.
						finalWidths[i] = Math.max(MIN_COLUMN_WIDTH, (int) (minWidths[i] * remForNonPriority / nonPriorityMin));
					} else {
						finalWidths[i] = MIN_COLUMN_WIDTH;
					}
				}
			} else {
				// Genug Platz: jede Spalte bekommt ihre Mindestbreite, der Rest wird ueber alle verteilt
				int extra = available > totalMin ? (int) (available - totalMin) : 0;
				// The surplus is split evenly and the remainder goes one pixel each to the
				// leftmost columns. For example, 1000 px available and 903 px minimum over 4
				// columns gives 97 extra: 24 per column, plus 1 for column 0.
				int perColumn = extra / columnCount;
				int rest = extra - perColumn * columnCount;
				for (int i = 0; i < columnCount; i++) {
					finalWidths[i] = minWidths[i] + perColumn + (i < rest ? 1 : 0);
				}
			}

			for (int i = 0; i < columnCount; i++) {
				TableColumn col = tcm.getColumn(i);
				col.setPreferredWidth(finalWidths[i]);
				col.setWidth(finalWidths[i]);
			}
		} finally {
			adjustingColumns = false;
		}
		revalidate();
		repaint();
	}

	/**
	 * Verfuegbare Breite fuer die Spalten: die sichtbare Viewportbreite, ohne Viewport die Tabellenbreite.
	 */
	private int getAvailableWidth() {
		Container parent = getParent();
		if (parent instanceof JViewport viewport && viewport.getExtentSize().width > 0) {
			return viewport.getExtentSize().width;
		}
		return getWidth();
	}

	/**
	 * Fuer die Spalte benoetigte Breite in Pixeln: Header und alle Zeilen, zuzueglich Puffer.
	 */
	private int computeMinColumnWidth(int viewCol) {
		int width = 0;
		TableColumn tableColumn = getColumnModel().getColumn(viewCol);
		TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
		if (headerRenderer == null && getTableHeader() != null) {
			headerRenderer = getTableHeader().getDefaultRenderer();
		}
		if (headerRenderer != null) {
			Component headerComp = headerRenderer.getTableCellRendererComponent(this, tableColumn.getHeaderValue(), false,
					false, -1, viewCol);
			width = Math.max(width, headerComp.getPreferredSize().width);
		}
		for (int row = 0; row < getRowCount(); row++) {
			TableCellRenderer renderer = getCellRenderer(row, viewCol);
			Component comp = prepareRenderer(renderer, row, viewCol);
			width = Math.max(width, comp.getPreferredSize().width);
		}
		return width + COLUMN_PADDING;
	}

	/**
	 * Bereitet den Spaltenheader auf
	 */
	public void prepareHeader() {
		header = new AutoFilterTableHeader(this);
		header.setAutoFilterEnabled(true);
		header.setUseNativeHeaderRenderer(true);
		header.setShowFilterNameAsToolTip(true);
		header.setReorderingAllowed(true);
		header.setAllowMultipleValues(true);
		header.getFilterableTableModel().addFilterableTableModelListener(new FilterableTableModelListener() {
			@Override
			public void filterableTableModelChanged(FilterableTableModelEvent event) {
				if (header.getFilterableTableModel().hasFilter()) {
					MainPanel.getCenterPanel().showFilterButon();
				} else {
					MainPanel.getCenterPanel().hideFilterButon();
				}
			}
		});
		header.addMouseListener(new MouseAdapter() {
			private int fromIndex;
			private int toIndex;
			private int leftBorderIndex;
			private int rightBorderIndex;

			/**
			 * Sortiert bei Anklicken des Spaltenkopfes
			 */
			@Override
			public void mouseClicked(MouseEvent e) {
				// The view column is converted to the model index before sorting. Aggregated
				// columns are then excluded from sorting.
				int columnIndex = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
				getSortableTableModel().toggleSortOrder(columnIndex, true);
				// Aggregierte Spalten nicht mitsortieren
				getAggregateTableModel().setSortAggregatedColumns(false);
			}

			@Override
			public void mousePressed(MouseEvent me) {
				fromIndex = columnAtPoint(me.getPoint());
				// The borders come from the aggregated column count. For example, with 3
				// aggregated columns left = 2 and right = 3.
				leftBorderIndex = getAggregateTableModel().getAggregatedColumnCount() - 1;
				rightBorderIndex = getAggregateTableModel().getAggregatedColumnCount();
			}

			/**
			 * Prueft beim Spaltenverschieben per drag & drop, ob die neue Position erlaubt ist. Eine Spalte darf
			 * nur innerhalb der aggregierten bzw. innerhalb der nicht aggregierten Spalten verschoben werden.
			 */
			@Override
			public void mouseReleased(MouseEvent me) {
				toIndex = columnAtPoint(me.getPoint());
				// For example, with 3 aggregated columns, dragging from 1 to 4 or from 4 to 0 is
				// refused. A release outside the header (index -1) is refused too.
				if ((fromIndex < rightBorderIndex && toIndex > leftBorderIndex)
						// aggregierte Spalte darf nicht zu den nicht aggregierten
						|| (fromIndex > leftBorderIndex && toIndex < rightBorderIndex)
						// nicht aggregierte Spalte darf nicht zu den aggregierten
						|| (toIndex < 0)) {
					EvaOkDialog.getInstance(Statistik.evaClient).showDialog(Statistik.evaClient.getMainFrame(),
							LSTable.this.getLocation(), 0, "Spaltenanordnung", "Nicht erlaubte Spaltenposition ",
							"Diese Spalte ist an dieser Position nicht erlaubt");
					// A refused move rebuilds the aggregation in the original column name order.
					aggregate(aggregatedColumns);
				}
				// Aufklappbarkeit an die neue Reihenfolge anpassen
				updateLevelExpandability();
				// Geaenderte Anordnung erst in der naechsten Swing-Iteration speichern
				if (pendingLayoutSave) {
					// The flag is cleared before deferring, so one drag produces one save even
					// though columnMoved fired many times.
					pendingLayoutSave = false;
					SwingUtilities.invokeLater(LSTable.this::saveColumnLayout);
				}
			}
		});
	}

	/**
	 * Speichert die aktuelle Spaltenanordnung asynchron. Im Vergleichsmodus wird nichts gespeichert.
	 */
	private void saveColumnLayout() {
		// Compare mode never stores a layout, matching restoreColumnLayout, which never reads one
		// there.
		if (MainPanel.getCenterPanel().isCompareMode()) {
			return;
		}
		// Breiten explizit als bevorzugte Breiten zurueckschreiben
		hasSavedLayout = true;
		TableColumnModel tcm = getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn col = tcm.getColumn(i);
			// Preferred width is set to the current width so that AUTO_RESIZE_ALL_COLUMNS keeps
			// the user's widths. hasSavedLayout stops automatic redistribution.
			col.setPreferredWidth(col.getWidth());
		}
		// The string is built on the EDT from the live column model. Only the write runs on the
		// executor.
		String serialized = serializeColumnLayout();
		// Asynchron, um den EDT nicht zu blockieren
		Statistik.evaClient.getSwExecutorService().submit(() -> {
			DataSourceHandler.saveLSColumnLayout(serialized);
		});
	}

	/** "SpaltenName|Index|Breite;..." */
	private String serializeColumnLayout() {
		TableColumnModel tcm = getColumnModel();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			// Only visible columns are written, for example "AKZ|0|120;Gebührenordnung|1|150". A
			// column name containing ';' or '|' would split into wrong parts on reading.
			sb.append(getColumnName(i)).append("|").append(i).append("|").append(tcm.getColumn(i).getWidth());
		}
		return sb.toString();
	}

	/**
	 * Stellt die gespeicherte Spaltenanordnung wieder her: Spaltenreihenfolge per
	 * {@link TableColumnModel#moveColumn}, danach Aggregation in der neuen Reihenfolge und zuletzt die Breiten.
	 * Ohne gespeicherte Anordnung und im Vergleichsmodus aendert sich nichts.
	 */
	private void restoreColumnLayout() {
		if (MainPanel.getCenterPanel().isCompareMode()) {
			return;
		}
		// Read synchronously on the EDT while the table is being built.
		String serialized = DataSourceHandler.getLSColumnLayout();
		if (serialized == null || serialized.isEmpty()) {
			return;
		}
		List<String[]> entries = new ArrayList<>();
		for (String entry : serialized.split(";")) {
			String[] parts = entry.split("\\|");
			// Entries without exactly three parts are dropped silently.
			if (parts.length == 3) {
				entries.add(parts);
			}
		}
		if (entries.isEmpty()) {
			return;
		}
		// Sorted by saved position. An unparsable index becomes -1 and sorts first.
		entries.sort((a, b) -> Integer.compare(parseIntSafe(a[1]), parseIntSafe(b[1])));
		// Verschiebe-Ereignisse bis zur finalen Re-Aggregation ignorieren
		restoringLayout = true;
		try {
			TableColumnModel tcm = getColumnModel();
			int target = 0;
			// Gespeicherte Spalten, die nicht sichtbar sind, werden uebersprungen
			for (String[] parts : entries) {
				// Columns not currently visible are skipped without using up a target slot. The
				// remaining columns close up toward the left.
				int cur = viewIndexOfColumn(parts[0]);
				if (cur < 0) {
					continue;
				}
				// For example, with saved order B, A and current order A, B, B moves from 1 to 0,
				// and A is then already at 1.
				if (cur != target && target < tcm.getColumnCount()) {
					tcm.moveColumn(cur, target);
				}
				target++;
			}
			// Aggregation in der wiederhergestellten Reihenfolge erneut anwenden
			reaggregateInViewOrder();
			for (String[] parts : entries) {
				int idx = viewIndexOfColumn(parts[0]);
				int width = parseIntSafe(parts[2]);
				// Widths are applied after reaggregation, by name, because moves and aggregation
				// change view indexes. Widths of 0, negative or unparsable widths are ignored.
				if (idx >= 0 && width > 0) {
					TableColumn col = tcm.getColumn(idx);
					col.setPreferredWidth(width);
					col.setWidth(width);
				}
			}
		} finally {
			restoringLayout = false;
		}
		// Set even when no stored column matched. Automatic widths stay off until the reset.
		hasSavedLayout = true;
		revalidate();
		repaint();
	}

	/** Sichtbarer Spaltenindex einer Spalte nach ihrem Namen, -1 wenn nicht sichtbar */
	private int viewIndexOfColumn(String name) {
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			if (name.equals(getColumnName(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Ganzzahl-Parsen ohne Exception, -1 wenn keine Ganzzahl */
	private static int parseIntSafe(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Macht alle aggregierten Spalten aufklappbar, ausser der in der Ansicht am weitesten rechts stehenden.
	 */
	private void updateLevelExpandability() {
		Set<String> aggSet = new HashSet<>(Arrays.asList(aggregatedColumns));
		String deepest = null;
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			String name = getColumnName(i);
			// The last aggregated name in view order wins. Hidden aggregated columns never count
			// as deepest.
			if (aggSet.contains(name)) {
				deepest = name;
			}
		}
		// If no aggregated column is visible, deepest stays null and every aggregated field is
		// made expandable.
		for (String name : aggregatedColumns) {
			getAggregateTableModel().getField(name).setExpandable(!name.equals(deepest));
		}
	}

	/**
	 * Liefert den Namen der in der Ansicht am weitesten links stehenden Aggregatspalte.
	 *
	 * @return Spaltenname oder {@code null}
	 */
	private String firstAggregatedColumnName() {
		Set<String> aggSet = new HashSet<>(Arrays.asList(aggregatedColumns));
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			String name = getColumnName(i);
			if (aggSet.contains(name)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * @return {@code true}, wenn die Gebührenordnung die erste Aggregationsebene ist
	 */
	private boolean isGebuehrenordnungFirstAggregated() {
		return "Gebührenordnung".equals(firstAggregatedColumnName());
	}

	/**
	 * {@code true}, wenn AKZ die erste Aggregationsebene ist, wobei davor hoechstens Zeitraum und
	 * Gebührenordnung stehen duerfen.
	 *
	 * @return {@code true} bei AKZ-Storno-Layout
	 */
	private boolean isAkzStornoDisplayLayout() {
		Set<String> aggSet = new HashSet<>(Arrays.asList(aggregatedColumns));
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			String name = getColumnName(i);
			if (aggSet.contains(name)) {
				// For example, Zeitraum, Gebührenordnung, AKZ gives true. Arzt, AKZ gives false,
				// because Arzt comes first.
				if ("AKZ".equals(name)) {
					return true;
				}
				if (!"Zeitraum".equals(name) && !"Gebührenordnung".equals(name)) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Erkennt die Gesamtzeile anhand der ersten Aggregatspalte ("Fälle gesamt:" bzw. "Anzahl unterschiedlicher").
	 *
	 * @param rowIndex Index der Zeile
	 * @return {@code true} bei Gesamtzeile
	 */
	private boolean isAbsoluteTotalRow(int rowIndex) {
		String firstName = firstAggregatedColumnName();
		if (firstName == null) {
			return false;
		}
		Object v = super.getValueAt(rowIndex, getAggregateTableModel().findColumn(firstName));
		if (v == null) {
			return false;
		}
		String s = v.toString();
		// Reads the unprocessed value, so no override in getValueAt affects the check.
		return s.startsWith("Fälle gesamt:") || s.startsWith("Anzahl unterschiedlicher");
	}

	/**
	 * Baut die Aggregation in der aktuellen Spaltenreihenfolge der Ansicht neu auf.
	 */
	private void reaggregateInViewOrder() {
		Set<String> aggSet = new HashSet<>(Arrays.asList(aggregatedColumns));
		List<String> viewOrder = new ArrayList<>();
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			String name = getColumnName(i);
			if (aggSet.contains(name)) {
				viewOrder.add(name);
			}
		}
		// With no aggregated column visible, the current aggregation is left untouched.
		if (!viewOrder.isEmpty()) {
			aggregate(viewOrder.toArray(new String[0]));
			updateLevelExpandability();
			collapseAll();
		}
	}

	/**
	 * Gibt das expandierte Icon zurueck
	 *
	 * @return das expandierte Icon
	 */
	public Icon getExpandedIcon() {
		// The base of 12 px is multiplied by the scale and truncated. For example, 1.25 gives 15
		// px.
		int size = (int) (12 * Statistik.skalierung);
		return IconsFactory.getScaledImage(this, Constants.EXPANDED_ICON, size, size);
	}

	/**
	 * Gibt das collapsierte Icon zurueck
	 *
	 * @return das collapsierte Icon
	 */
	public Icon getCollapsedIcon() {
		int size = (int) (12 * Statistik.skalierung);
		return IconsFactory.getScaledImage(this, Constants.COLLAPSED_ICON, size, size);
	}

	/**
	 * Zeigt die Ziffernbeschreibung und die Gueltigkeit der Gebuehrenordnung als ToolTip
	 */
	@Override
	public String getToolTipText(java.awt.event.MouseEvent e) {
		String tooltip = null;
		Point p = e.getPoint();
		if (convertColumnIndexToModel(columnAtPoint(p)) == getAggregateTableModel().findColumn("Ziffer")) {
			int rowIndex = getActualRowAt(rowAtPoint(p));
			try {
				// Failures while reading the cell are logged and leave the tooltip empty.
				if(getAggregateTableModel().getValueAt(rowIndex, getAggregateTableModel().findColumn("Ziffern Beschreibung")) != null) {
					tooltip = getAggregateTableModel().getValueAt(rowIndex, getAggregateTableModel().findColumn("Ziffern Beschreibung")).toString();
				}
			} catch (RuntimeException re) {
				Statistik.evaClient.getLogger().log(Level.SEVERE, re.getMessage(), re);
			}
		} else if (convertColumnIndexToModel(columnAtPoint(p)) == getAggregateTableModel().findColumn("Gebührenordnung")) {
			int rowIndex = getActualRowAt(rowAtPoint(p));
			try {
				// Only HTML cells get a tooltip. The lookup key is the text between <html> and the
				// first <br>, or the closing tag.
				if (getAggregateTableModel().getValueAt(rowIndex, convertColumnIndexToModel(columnAtPoint(p))).toString().split("<html>").length > 1) {
					String go = getAggregateTableModel().getValueAt(rowIndex, convertColumnIndexToModel(columnAtPoint(p))).toString().split("<html>")[1].split("</html>")[0].split("<br>")[0]
							.trim();
					tooltip = DataSourceHandler.getGOInfo(go);
				}
			} catch (RuntimeException re) {
				Statistik.evaClient.getLogger().log(Level.SEVERE, re.getMessage(), re);
			}
		}
		return tooltip;
	}

	/**
	 * Fuegt einen KeyListener hinzu, mit dem mit + - und Enter Zeilen auf und einklappen
	 */
	public void initKeyListener() {
		int condition = WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		InputMap inputMap = getInputMap(condition);
		ActionMap actionMap = getActionMap();
		// ENTER and the numpad + key both only expand. Numpad - collapses. Nothing happens unless
		// an aggregated column is selected.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		actionMap.put("ENTER", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nur aufklappen, wenn eine aggregierte Spalte selektiert ist
				if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
					expand(getActualRowAt(getSelectedRow()), getSelectedColumn());
				}
			}
		});
		String expand = "+";
		// VK_ADD and VK_SUBTRACT are the numeric keypad keys, not the main keyboard plus and
		// minus.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), expand);
		actionMap.put(expand, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
					expand(getActualRowAt(getSelectedRow()), getSelectedColumn());
				}
			}
		});
		String collapse = "-";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), collapse);
		actionMap.put(collapse, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
					collapse(getActualRowAt(getSelectedRow()), getSelectedColumn());
				}
			}
		});
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object value = super.getValueAt(rowIndex, columnIndex);
		AggregateTableModel model = getAggregateTableModel();
		// In compare mode the first four view columns hold the time values and are turned into
		// display strings. After this, such values are no longer Numbers, so the EBM and "In
		// Fällen" branches below never apply to them.
		if (MainPanel.getCenterPanel().isCompareMode() && columnIndex < 4) {
			switch (MainPanel.getCenterPanel().getTimePeriod()) {
			case "Tag" -> {
				DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
				if (value instanceof LocalDate localDate) {
					value = day.format(localDate);
				}
			}
			case "Monat" -> {
				DateTimeFormatter month = DateTimeFormatter.ofPattern("MM/yyyy");
				if (value instanceof YearMonth yearMonth) {
					value = month.format(yearMonth);
				}
			}
			case "Quartal" -> {
				DateTimeFormatter quarter = DateTimeFormatter.ofPattern("'Q'Q/yyyy");
				if (value instanceof YearQuarter yearQuarter) {
					value = quarter.format(yearQuarter);
				}
			}
			case "Zeitraum" -> {
				DateTimeFormatter period = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault());
				if (value instanceof Interval interval) {
					value = period.format(interval.getStart()) + " - " + period.format(interval.getEnd());
				}
			}
			default -> {
				break;
			}
			}
		}
		HeaderTableModel rowHeaderModel = model.getPivotDataModel().getRowHeaderTableModel();
		// The branches below run in a fixed order and most return early. getStornoBetragAt and
		// getGrossValueAt test the same row kinds in the same order and must change together with
		// this method.
		if ("AKZ-übergreifend (inkl. Storno)".equals(super.getValueAt(rowIndex, model.findColumn("AKZ")))) {
			// Zeile "AKZ-übergreifend (inkl. Storno)": Euro-Spalte mit Brutto- und Stornobetrag der
			// Betriebsstätte bzw. den Gesamtwerten
			String columnName = getColumnName(columnIndex);
			if ("Euro".equals(columnName)) {
				String bsKey = extractBsKey(super.getValueAt(rowIndex, model.findColumn("Betriebsstätte")));
				if (bsKey != null && Statistik.bsStornoMap != null && Statistik.bsStornoMap.containsKey(bsKey)) {
					double gesamtsumme = Statistik.bsGoaeGesamtsummeMap != null ? Statistik.bsGoaeGesamtsummeMap.getOrDefault(bsKey, 0d) : 0d;
					double storno = Statistik.bsStornoMap.get(bsKey);
					return buildStornoHtml(formatEuro(gesamtsumme), "Davon storniert: " + formatEuro(storno));
				} else if (isAkzStornoDisplayLayout() || isTotalStornoAggregate(rowIndex)) {
					double gesamtsummeGross = Statistik.goaeGesamtsummeGross != null ? Statistik.goaeGesamtsummeGross : 0d;
					double stornoGesamt = Statistik.goaeStornoGesamt != null ? Statistik.goaeStornoGesamt : 0d;
					return buildStornoHtml(formatEuro(gesamtsummeGross), "Davon storniert: " + formatEuro(stornoGesamt));
				} else {
					return super.getValueAt(rowIndex, columnIndex);
				}
			} else {
				return super.getValueAt(rowIndex, columnIndex);
			}
		} else if ("<html>Ziffern gesamt<br>(inkl. Storno)</html>".equals(super.getValueAt(rowIndex, model.findColumn("Ziffer")))) {
			// Zeile "Ziffern gesamt (inkl. Storno)": Werte aus den GOAE-Summen des AKZ
			String akz = extractAkzKey(rowIndex);
			if (akz == null) {
				// ohne AKZ: nur bei Gesamtstorno die Gesamtwerte zeigen
				if ("Euro".equals(getColumnName(columnIndex)) && isTotalStornoAggregate(rowIndex)) {
					double gesamtsummeGross = Statistik.goaeGesamtsummeGross != null ? Statistik.goaeGesamtsummeGross : 0d;
					// goaeStornoGesamt cannot be null here, because isTotalStornoAggregate returns
					// true only for a non-null value above 0.
					return buildStornoHtml(formatEuro(gesamtsummeGross), "Davon storniert: " + formatEuro(Statistik.goaeStornoGesamt));
				}
				return super.getValueAt(rowIndex, columnIndex);
			}
			double gross = Statistik.akzGoaeGesamtsummeMap != null ? Statistik.akzGoaeGesamtsummeMap.getOrDefault(akz, 0d) : 0d;
			double punkteSumme = Statistik.akzGoaePunkteSummeMap != null ? Statistik.akzGoaePunkteSummeMap.getOrDefault(akz, 0d) : 0d;
			int anzahlZiffer = Statistik.akzGoaeAnzahlZifferMap != null ? Statistik.akzGoaeAnzahlZifferMap.getOrDefault(akz, 0) : 0;
			Integer fallzahl = Statistik.akzFallMap != null ? Statistik.akzFallMap.get("GOAE," + akz) : null;
			return switch (getColumnName(columnIndex)) {
			case "Ziffer" -> {
				// Durchschnitt je Ziffer, auf zwei Nachkommastellen gerundet
				double avgPunkte = anzahlZiffer > 0 ? (Math.round(punkteSumme / anzahlZiffer * 100.0) / 100.0) : 0d;
				// Averages are rounded to two decimals and are 0 when no Ziffer was counted. For
				// example, 1000 points over 3 Ziffern gives 333.33.
				double avgEuro = anzahlZiffer > 0 ? (Math.round((gross / anzahlZiffer) * 100.0) / 100.0) : 0d;
				yield "<html>Ziffern gesamt<br>\u2300 Punkte: " + avgPunkte + "<br>\u2300 EUR: " + avgEuro + " \u20ac</html>";
			}
			case "Euro" -> {
				double storno = Statistik.akzStornoMap != null ? Statistik.akzStornoMap.getOrDefault(akz, 0d) : 0d;
				yield buildStornoHtml(formatEuro(gross), "Davon storniert: " + formatEuro(storno));
			}
			case "Anzahl Ziffer" -> anzahlZiffer;
			case "Punkte" -> Math.round(punkteSumme * 100.0) / 100.0;
			// Per-case values fall back to 0 when the case count is missing or 0, so there is
			// never a division by zero.
			case "Punkte pro Fall" -> fallzahl != null && fallzahl > 0 ? (Math.round((punkteSumme / fallzahl) * 100.0) / 100.0) : 0d;
			case "Euro pro Fall" -> fallzahl != null && fallzahl > 0 ? (Math.round((gross / fallzahl) * 100.0) / 100.0) : 0d;
			case "In Fällen" -> fallzahl != null ? fallzahl : 0;
			default -> super.getValueAt(rowIndex, columnIndex);
			};
		} else if ("Euro".equals(getColumnName(columnIndex))) {
			// Eingeklappte Gruppe mit Storno-Block: Brutto und Storno anzeigen
			double[] stornoGroup = collapsedStornoGroupValues(rowIndex);
			if (stornoGroup != null) {
				return buildStornoHtml(formatEuro(stornoGroup[0]), "Davon storniert: " + formatEuro(stornoGroup[1]));
			}
		}
		// Applies only when Gebührenordnung is the leftmost aggregated column and its GOAE row is
		// collapsed. The row then stands for the whole GOAE block.
		if ("Euro".equals(getColumnName(columnIndex)) && Statistik.goaeStornoGesamt != null && Statistik.goaeStornoGesamt > 0d && isGebuehrenordnungFirstAggregated()) {
			// Gebührenordnung als oberste Ebene: eingeklappte GOAE-Zeile zeigt Gesamtbrutto und Gesamtstorno
			int goColumnForSubtotal = model.findColumn("Gebührenordnung");
			int actualRowForSubtotal = getActualRowAt(rowIndex);
			boolean goaeCollapsed = rowHeaderModel.isCollapsed(actualRowForSubtotal, goColumnForSubtotal) && String.valueOf(super.getValueAt(rowIndex, goColumnForSubtotal)).contains("GOAE");
			if (goaeCollapsed) {
				double gesamtsummeGross = Statistik.goaeGesamtsummeGross != null ? Statistik.goaeGesamtsummeGross : 0d;
				return buildStornoHtml(formatEuro(gesamtsummeGross), "Davon storniert: " + formatEuro(Statistik.goaeStornoGesamt));
			}
		}
		if ("Euro".equals(getColumnName(columnIndex))) {
			// AKZ-Layout: eingeklappte AKZ-Zeile mit Storno zeigt Brutto und Storno des AKZ
			String collapsedAkz = collapsedAkzKeyWithStorno(rowIndex);
			if (collapsedAkz != null) {
				// The storno lookup cannot be null here: collapsedAkzKeyWithStorno returns a key
				// only when its storno is present and above 0.
				return buildStornoHtml(formatEuro(collapsedAkzGross(rowIndex, columnIndex, collapsedAkz)),
						"Davon storniert: " + formatEuro(Statistik.akzStornoMap.get(collapsedAkz)));
			}
		}
		// The grand total row shows the absolute gross sum, not the displayed net sum, whenever
		// any total storno exists.
		if ("Euro".equals(getColumnName(columnIndex)) && Statistik.goaeStornoGesamt != null && Statistik.goaeStornoGesamt > 0d && isAbsoluteTotalRow(rowIndex)) {
			// Gesamtzeile: absolute Bruttosumme und Gesamtstorno
			double gross = Statistik.absoluteGesamtsummeGross != null ? Statistik.absoluteGesamtsummeGross : 0d;
			return buildStornoHtml(formatEuro(gross), "Davon storniert: " + formatEuro(Statistik.goaeStornoGesamt));
		} else if (columnIndex > 0 && "Gebührenordnung".equals(getColumnName(columnIndex))) {
			int goColumn = model.findColumn("Gebührenordnung");
			int bsColumn = model.findColumn("Betriebsstätte");
			int akzColumn = model.findColumn("AKZ");
			int actualRow = getActualRowAt(rowIndex);
			boolean collapsedAkz = rowHeaderModel.isCollapsed(actualRow, akzColumn);
			// The AKZ count is used only when AKZ stands left of Gebührenordnung and is expanded.
			// Otherwise the Betriebsstätte count below is tried.
			if (akzColumn < goColumn && !collapsedAkz && value != null) {
				// The text before the first colon is kept, and the case count plus a closing html
				// tag is appended in place of the original remainder.
				String goString = value.toString().split(":")[0];
				String goValue = extractHtmlValue(value);
				String akzValue = extractHtmlValue(super.getValueAt(rowIndex, akzColumn));
				if (goValue != null && akzValue != null && akzValue.contains("AKZ")) {
					String[] parts = akzValue.split(":", 2);
					if (parts.length > 1) {
						String akz = parts[1].trim();
						// Case counts are keyed as "<first GO line>,<AKZ>", and in the branch
						// below as "<first GO line>,<Betriebsstätte>".
						if (Statistik.akzFallMap.get(goValue + "," + akz) != null) {
							int fallValue = Statistik.akzFallMap.get(goValue + "," + akz);
							String fallString = " " + fallValue + "</html>";
							return goString + fallString;
						}
					}
				}
			}
			if (bsColumn < goColumn && value != null) {
				String goString = value.toString().split(":")[0];
				String goValue = extractHtmlValue(value);
				String bsValue = extractHtmlValue(super.getValueAt(rowIndex, bsColumn));
				if (goValue != null && bsValue != null && bsValue.contains("Betriebsstätte")) {
					String[] parts = bsValue.split(":", 2);
					if (parts.length > 1) {
						String bs = parts[1].trim();
						if (Statistik.bsFallMap.get(goValue + "," + bs) != null) {
							int fallValue = Statistik.bsFallMap.get(goValue + "," + bs);
							String fallString = " " + fallValue + "</html>";
							return goString + fallString;
						}
					}
				}
			}
			return value;
		}
		// EBM-Modus 3: bei eingeklappter AKZ-, Arzt- oder Betriebsstätten-Ebene vor der Gebührenordnung
		// den EBM-Anteil der Gruppe von Anzahl Ziffer, Punkte und Euro abziehen
		if (Statistik.akzEbmNumericMap != null && value instanceof Number) {
			// Only in EBM mode 3, and only for the three summed columns, the EBM share of the
			// collapsed group is subtracted from the displayed total.
			String columnName = getColumnName(columnIndex);
			if (columnName.equals("Anzahl Ziffer") || columnName.equals("Punkte") || columnName.equals("Euro")) {
				// A missing EBM parameter counts as mode 0. A value that is not an integer throws
				// here for every numeric cell.
				int ebmMode = Integer.parseInt(Statistik.lsParams.get("EBM") != null ? Statistik.lsParams.get("EBM").trim() : "0");
				if (ebmMode == 3) {
					int goColumn = model.findColumn("Gebührenordnung");
					int akzColumn = model.findColumn("AKZ");
					int arztColumn = model.findColumn("Arzt");
					int bsColumn = model.findColumn("Betriebsstätte");
					int actualRow = getActualRowAt(rowIndex);
					Map<String, Double> ebmMap = null;
					String groupValue = null;
					// Only the first collapsed level in the order AKZ, Arzt, Betriebsstätte that
					// lies left of Gebührenordnung selects the map. The levels are never combined.
					if (rowHeaderModel.isCollapsed(actualRow, akzColumn) && akzColumn < goColumn) {
						String akzCellValue = extractHtmlValue(super.getValueAt(rowIndex, akzColumn));
						if (akzCellValue != null && akzCellValue.contains("AKZ")) {
							String[] parts = akzCellValue.split(":", 2);
							if (parts.length > 1) {
								groupValue = parts[1].trim();
								ebmMap = Statistik.akzEbmNumericMap;
							}
						}
					} else if (rowHeaderModel.isCollapsed(actualRow, arztColumn) && arztColumn < goColumn) {
						String arztCellValue = extractHtmlValue(super.getValueAt(rowIndex, arztColumn));
						if (arztCellValue != null) {
							String[] parts = arztCellValue.split(":", 2);
							if (parts.length > 1) {
								groupValue = parts[1].trim();
								ebmMap = Statistik.arztEbmNumericMap;
							}
						}
					} else if (rowHeaderModel.isCollapsed(actualRow, bsColumn) && bsColumn < goColumn) {
						String bsCellValue = extractHtmlValue(super.getValueAt(rowIndex, bsColumn));
						if (bsCellValue != null) {
							String[] parts = bsCellValue.split(":", 2);
							if (parts.length > 1) {
								groupValue = parts[1].trim();
								ebmMap = Statistik.bsEbmNumericMap;
							}
						}
					}
					if (ebmMap != null && groupValue != null) {
						// Keyed as "<column name>,<group value>". Without an entry the unadjusted
						// value is returned.
						Double ebmContribution = ebmMap.get(columnName + "," + groupValue);
						if (ebmContribution != null) {
							double adjustedValue = ((Number) value).doubleValue() - ebmContribution;
							// Counts stay integers. For example, 1523.456 - 23.4 becomes 1500.06
							// for Punkte or Euro, while Anzahl Ziffer rounds to a whole number.
							if (columnName.equals("Anzahl Ziffer")) {
								return (int) Math.round(adjustedValue);
							}
							return Math.round(adjustedValue * 100.0) / 100.0;
						}
					}
				}
			}
		}
		if (columnIndex > 0 && "In Fällen".equals(getColumnName(columnIndex))) {
			int goColumn = model.findColumn("Gebührenordnung");
			int arztColumn = model.findColumn("Arzt");
			int bsColumn = model.findColumn("Betriebsstätte");
			int akzColumn = model.findColumn("AKZ");
			int actualRow = getActualRowAt(rowIndex);
			boolean collapsedArzt = rowHeaderModel.isCollapsed(actualRow, arztColumn);
			boolean collapsedBs = rowHeaderModel.isCollapsed(actualRow, bsColumn);
			boolean collapsedGo = rowHeaderModel.isCollapsed(actualRow, goColumn);
			boolean collapsedAkz = rowHeaderModel.isCollapsed(actualRow, akzColumn);
			if (collapsedArzt || collapsedBs || collapsedGo || collapsedAkz) {
				String goValue = extractHtmlValue(super.getValueAt(rowIndex, goColumn));
				String akzValue = extractHtmlValue(super.getValueAt(rowIndex, akzColumn));
				if (akzValue != null && akzValue.contains("AKZ")) {
					String[] parts = akzValue.split(":", 2);
					if (parts.length > 1) {
						String akz = parts[1].trim();
						// A collapsed AKZ left of Gebührenordnung shows the AKZ total stored under
						// "Summe,<AKZ>". A missing key yields null, which shows as an empty cell.
						if (collapsedAkz && akzColumn < goColumn) {
							return Statistik.akzFallMap.get("Summe," + akz);
						} else if (goValue != null) {
							return Statistik.akzFallMap.get(goValue + "," + akz);
						}
					}
				}
				// Case counts cannot be summed across cases, so collapsed GO-before-AKZ and
				// collapsed Betriebsstätte groups show an empty cell instead.
				if ((collapsedGo && goColumn < akzColumn) || collapsedBs) {
					return "";
				} else {
					return value;
				}
			} else {
				return value;
			}
		}
		// "Häufigkeit der Ziffer pro Fall" und "RLV" nur anzeigen, wenn alle uebergeordneten Ebenen aufgeklappt sind
		if (columnIndex == model.findColumn("Häufigkeit der Ziffer pro Fall") || columnIndex == model.findColumn("RLV")) {
			// findColumn returns -1 for a missing column, and a view index is never -1, so absent
			// columns never enter this branch.
			int actualRowForExpand = getActualRowAt(rowIndex);
			// Every level except the deepest must be expanded. For example, with 3 aggregated
			// columns, levels 0 and 1 must both be open. With a single aggregated column the value
			// is always shown.
			for (int level = 0; level <= model.getAggregatedColumnCount() - 2; level++) {
				if (!rowHeaderModel.isExpanded(actualRowForExpand, level)) {
					return "";
				}
			}
			return value;
		}
		return value;
	}

	/**
	 * Euro-Zellen mit Storno-HTML erhalten den Storno-Renderer.
	 */
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		// Every String value in the Euro column is a storno HTML cell. This calls the full
		// getValueAt for each rendered Euro cell.
		if ("Euro".equals(getColumnName(column)) && getValueAt(row, column) instanceof String) {
			return stornoEuroRenderer;
		}
		return super.getCellRenderer(row, column);
	}

	/**
	 * Liefert den Zellenwert ohne die Aufbereitung aus {@link #getValueAt(int, int)}.
	 *
	 * @param row Zeilenindex (View-Koordinate)
	 * @param column Spaltenindex (View-Koordinate)
	 * @return der unaufbereitete Zellenwert
	 */
	public Object getRawValueAt(int row, int column) {
		return super.getValueAt(row, column);
	}

	/**
	 * Liefert den zur Zelle gehoerenden Stornobetrag, wenn die Euro-Zelle Brutto- und Stornobetrag anzeigt.
	 *
	 * @param row Zeilenindex (View-Koordinate)
	 * @param column Spaltenindex (View-Koordinate)
	 * @return Stornobetrag oder {@code null}, wenn die Zelle keine Stornoinformation traegt
	 */
	public Double getStornoBetragAt(int row, int column) {
		// Returns a storno only for cells that getValueAt shows as storno HTML. The row kinds are
		// checked in the same order as there.
		if (!"Euro".equals(getColumnName(column))) {
			return null;
		}
		AggregateTableModel model = getAggregateTableModel();
		if ("AKZ-übergreifend (inkl. Storno)".equals(super.getValueAt(row, model.findColumn("AKZ")))) {
			String bsKey = extractBsKey(super.getValueAt(row, model.findColumn("Betriebsstätte")));
			return bsKey != null && Statistik.bsStornoMap != null ? Statistik.bsStornoMap.get(bsKey) : null;
		}
		if ("<html>Ziffern gesamt<br>(inkl. Storno)</html>".equals(super.getValueAt(row, model.findColumn("Ziffer")))) {
			String akz = extractAkzKey(row);
			if (akz == null) {
				return isTotalStornoAggregate(row) ? Statistik.goaeStornoGesamt : null;
			}
			return Statistik.akzStornoMap != null ? Statistik.akzStornoMap.get(akz) : null;
		}
		double[] stornoGroup = collapsedStornoGroupValues(row);
		if (stornoGroup != null) {
			return stornoGroup[1];
		}
		String collapsedAkz = collapsedAkzKeyWithStorno(row);
		if (collapsedAkz != null) {
			return Statistik.akzStornoMap.get(collapsedAkz);
		}
		// Eingeklappte GOAE-Zeile bei Gebührenordnung als erster Ebene traegt den Gesamtstorno
		int goColumn = model.findColumn("Gebührenordnung");
		Object goValue = super.getValueAt(row, goColumn);
		// The remaining case is a collapsed GOAE row with Gebührenordnung as the first level.
		if (goValue == null || Statistik.goaeStornoGesamt == null) {
			return null;
		}
		String goText = goValue.toString();
		HeaderTableModel rowHeaderModel = model.getPivotDataModel().getRowHeaderTableModel();
		if (goText.contains("GOAE") && isGebuehrenordnungFirstAggregated() && rowHeaderModel.isCollapsed(getActualRowAt(row), goColumn)) {
			return Statistik.goaeStornoGesamt;
		}
		return null;
	}

	/**
	 * Liefert den mit einem Storno assoziierten Bruttobetrag der Zeile. Liegt kein Stornobetrag vor,
	 * liefert die Methode den regulaeren Zellenwert.
	 *
	 * @param row Zeilenindex (View-Koordinate)
	 * @param column Spaltenindex (View-Koordinate)
	 * @return Bruttobetrag oder der regulaere Zellenwert
	 */
	public Object getGrossValueAt(int row, int column) {
		// Without a storno this is the raw cell value. Every later return describes a cell that
		// does carry a storno.
		if (getStornoBetragAt(row, column) == null) {
			return getRawValueAt(row, column);
		}
		AggregateTableModel model = getAggregateTableModel();
		if ("AKZ-übergreifend (inkl. Storno)".equals(super.getValueAt(row, model.findColumn("AKZ")))) {
			String bsKey = extractBsKey(super.getValueAt(row, model.findColumn("Betriebsstätte")));
			Double gross = bsKey != null && Statistik.bsGoaeGesamtsummeMap != null ? Statistik.bsGoaeGesamtsummeMap.get(bsKey) : null;
			return gross != null ? gross : getRawValueAt(row, column);
		}
		if ("<html>Ziffern gesamt<br>(inkl. Storno)</html>".equals(super.getValueAt(row, model.findColumn("Ziffer")))) {
			String akz = extractAkzKey(row);
			Double gross = akz != null && Statistik.akzGoaeGesamtsummeMap != null ? Statistik.akzGoaeGesamtsummeMap.get(akz) : Statistik.goaeGesamtsummeGross;
			return gross != null ? gross : getRawValueAt(row, column);
		}
		double[] stornoGroup = collapsedStornoGroupValues(row);
		if (stornoGroup != null) {
			return stornoGroup[0];
		}
		String collapsedAkz = collapsedAkzKeyWithStorno(row);
		if (collapsedAkz != null) {
			return collapsedAkzGross(row, column, collapsedAkz);
		}
		// Only the collapsed GOAE row reaches this point, and its gross value is the overall GOAE
		// total.
		return Statistik.goaeGesamtsummeGross != null ? Statistik.goaeGesamtsummeGross : getRawValueAt(row, column);
	}

	/**
	 * @return den Wert von header
	 */
	public AutoFilterTableHeader getHeader() {
		return header;
	}

	/**
	 * Setzt den Wert von header
	 *
	 * @param header der Wert von header
	 */
	public void setHeader(AutoFilterTableHeader header) {
		this.header = header;
	}

	/**
	 * Bruttobetrag einer Euro-Zelle mit Stornoanzeige (eingeklappte AKZ-Zeile mit Storno oder eingeklappte
	 * GOAE-Zeile bei Gebührenordnung als erster Ebene).
	 *
	 * @param rowIndex View-Index der Euro-Zelle
	 * @return Bruttobetrag bei Stornoanzeige, sonst {@code null}
	 */
	private Double stornoEuroGrossForDisplay(int rowIndex) {
		// Subtotal rows are excluded by the caller, so only collapsed blocks reach this check.
		String collapsedAkz = collapsedAkzKeyWithStorno(rowIndex);
		if (collapsedAkz != null) {
			return collapsedAkzGross(rowIndex, getAggregateTableModel().findColumn("Euro"), collapsedAkz);
		}
		if (Statistik.goaeStornoGesamt != null && Statistik.goaeStornoGesamt > 0d && isGebuehrenordnungFirstAggregated()) {
			AggregateTableModel model = getAggregateTableModel();
			int goColumn = model.findColumn("Gebührenordnung");
			if (model.getPivotDataModel().getRowHeaderTableModel().isCollapsed(getActualRowAt(rowIndex), goColumn)
					&& String.valueOf(super.getValueAt(rowIndex, goColumn)).contains("GOAE")) {
				return Statistik.goaeGesamtsummeGross != null ? Statistik.goaeGesamtsummeGross : 0d;
			}
		}
		return null;
	}

	/**
	 * Bruttobetrag eines eingeklappten AKZ-Blocks: der Euro-Wert der Zeile, sonst die GOAE-Summe des AKZ.
	 *
	 * @param rowIndex Index der Zeile
	 * @param euroColumnIndex Index der Euro-Spalte
	 * @param akz AKZ-Wert des Blocks
	 * @return Bruttobetrag des Blocks
	 */
	private double collapsedAkzGross(int rowIndex, int euroColumnIndex, String akz) {
		// The row's own Double sum is used first. Only non-numeric cells fall back to the AKZ's
		// GOAE total.
		Object raw = super.getValueAt(rowIndex, euroColumnIndex);
		if (raw instanceof Double gross) {
			return gross;
		}
		return Statistik.akzGoaeGesamtsummeMap != null ? Statistik.akzGoaeGesamtsummeMap.getOrDefault(akz, 0d) : 0d;
	}

	/**
	 * Stil fuer Euro-Zellen mit Stornoanzeige unter Beruecksichtigung der Hoch-/Niedrig-Grenzen.
	 *
	 * @param gross Bruttobetrag der Zelle
	 * @return anzuwendender Stil
	 */
	private CellStyle stornoEuroStyleFor(double gross) {
		if (Statistik.lsParams.get("HIGHP") != null) {
			// The thresholds are applied to the gross amount, not the displayed net sum. High is
			// checked first.
			if (gross >= Integer.parseInt(Statistik.lsParams.get("HIGHE").trim())) {
				return highStyle;
			}
			if (gross <= Integer.parseInt(Statistik.lsParams.get("LOWE").trim())) {
				return lowStyle;
			}
		}
		return stornoEuroDefaultStyle;
	}

	/**
	 * Liefert im AKZ-Storno-Layout den AKZ einer eingeklappten AKZ-Zeile, fuer den ein Stornobetrag
	 * groesser 0 vorliegt.
	 *
	 * @param rowIndex View-Index der Zeile
	 * @return AKZ-Schluessel oder {@code null}
	 */
	private String collapsedAkzKeyWithStorno(int rowIndex) {
		if (Statistik.akzStornoMap == null || !isAkzStornoDisplayLayout()) {
			return null;
		}
		AggregateTableModel model = getAggregateTableModel();
		int goColumn = model.findColumn("Gebührenordnung");
		Object goValue = super.getValueAt(rowIndex, goColumn);
		String goText = goValue != null ? goValue.toString() : "";
		// A summary row repeats the AKZ text in the Gebührenordnung column, so such rows are also
		// accepted.
		boolean summaryRepeatsAkz = goValue != null && goValue.equals(super.getValueAt(rowIndex, model.findColumn("AKZ")));
		if (!(goText.contains("GOAE") || summaryRepeatsAkz || goText.isBlank())) {
			return null;
		}
		String akz = extractAkzKey(rowIndex);
		if (akz == null) {
			return null;
		}
		// Hat eine Nachbarzeile denselben AKZ, ist der Block aufgeklappt
		boolean aufgeklappt = (rowIndex > 0 && akz.equals(extractAkzKey(rowIndex - 1)))
				|| (rowIndex < getRowCount() - 1 && akz.equals(extractAkzKey(rowIndex + 1)));
		// Expansion is detected from the neighbouring rows, not from the header model. If an
		// adjacent row carries the same AKZ, the block is open.
		if (aufgeklappt) {
			return null;
		}
		// Only a storno above 0 marks the row. Zero or missing amounts keep the normal Euro
		// display.
		Double storno = Statistik.akzStornoMap.get(akz);
		return storno != null && storno > 0d ? akz : null;
	}

	/**
	 * Extrahiert den AKZ-Wert aus der AKZ-Spalte einer Hierarchiezelle.
	 */
	private String extractAkzKey(int row) {
		String akzValue = extractHtmlValue(super.getValueAt(row, getAggregateTableModel().findColumn("AKZ")));
		if (akzValue != null && akzValue.contains("AKZ")) {
			// The limit of 2 keeps later colons in the key. For example, a first line "AKZ: 7:1"
			// yields "7:1".
			String[] parts = akzValue.split(":", 2);
			if (parts.length > 1) {
				return parts[1].trim();
			}
		}
		return null;
	}

	/**
	 * Extrahiert die Betriebsstätten-Nummer aus einem HTML-Hierarchie-Zelleninhalt.
	 *
	 * @param cellValue Rohwert der Zelle
	 * @return Betriebsstätte oder {@code null}
	 */
	private String extractBsKey(Object cellValue) {
		String bsValue = extractHtmlValue(cellValue);
		if (bsValue != null && bsValue.contains("Betriebsstätte")) {
			String[] parts = bsValue.split(":", 2);
			if (parts.length > 1) {
				return parts[1].trim();
			}
		}
		return null;
	}

	/**
	 * Liefert den ersten Detailwert der angegebenen Spalte unterhalb der Hierarchiezeile.
	 *
	 * @param rowIndex Index der Hierarchiezeile
	 * @param columnIndex Index der gesuchten Spalte
	 * @return erster Detailwert oder {@code null}
	 */
	private Object firstLeafValueAt(int rowIndex, int columnIndex) {
		// A findColumn result of -1 for a missing column ends the lookup here.
		if (columnIndex < 0) {
			return null;
		}
		HeaderTableModel rowHeaderModel = getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel();
		Values values = rowHeaderModel.getValuesAt(getActualRowAt(rowIndex));
		if (values == null || values.getCount() == 0) {
			return null;
		}
		// Only the first value of the header row is inspected, and only an expandable value has
		// descendants.
		if (values.getValueAt(0) instanceof DefaultExpandableValue expandable) {
			return expandable.getFirstDescendantValueAt(columnIndex);
		}
		return null;
	}

	/**
	 * {@code true}, wenn ein Gesamtstorno vorliegt und die Euro-Summe der Zeile genau dessen negativem Betrag
	 * entspricht.
	 *
	 * @param rowIndex Zeilenindex
	 * @return {@code true} bei reiner Storno-Summe
	 */
	private boolean isTotalStornoAggregate(int rowIndex) {
		if (Statistik.goaeStornoGesamt == null || Statistik.goaeStornoGesamt <= 0d) {
			return false;
		}
		Object aggregate = super.getValueAt(rowIndex, getAggregateTableModel().findColumn("Euro"));
		// The tolerance of half a cent absorbs floating-point error. For example, storno 150.00
		// and sum -150.004 still match.
		return aggregate instanceof Double sum && Math.abs(sum + Statistik.goaeStornoGesamt) < 0.005d;
	}

	/**
	 * Liefert Brutto- und Stornobetrag einer eingeklappten Gruppe, deren erster Detailwert die Zeile
	 * "AKZ-übergreifend (inkl. Storno)" ist und deren Euro-Summe dem negativen Storno entspricht.
	 *
	 * @param rowIndex Zeilenindex
	 * @return {@code [Brutto, Storno]} oder {@code null}
	 */
	private double[] collapsedStornoGroupValues(int rowIndex) {
		AggregateTableModel model = getAggregateTableModel();
		int akzColumn = model.findColumn("AKZ");
		// The consolidated row itself is handled by its own branch in getValueAt, not as a group.
		if ("AKZ-übergreifend (inkl. Storno)".equals(super.getValueAt(rowIndex, akzColumn))) {
			return null;
		}
		if (!"AKZ-übergreifend (inkl. Storno)".equals(firstLeafValueAt(rowIndex, akzColumn))) {
			return null;
		}
		if (!(super.getValueAt(rowIndex, model.findColumn("Euro")) instanceof Double sum)) {
			return null;
		}
		// Zuerst den Storno der Betriebsstätte pruefen, dann den Gesamtstorno
		String bsKey = extractBsKey(firstLeafValueAt(rowIndex, model.findColumn("Betriebsstätte")));
		// The Betriebsstätte storno is checked before the total storno, so a group matching both
		// shows the Betriebsstätte amounts.
		if (bsKey != null && Statistik.bsStornoMap != null) {
			Double storno = Statistik.bsStornoMap.get(bsKey);
			if (storno != null && Math.abs(sum + storno) < 0.005d) {
				double gross = Statistik.bsGoaeGesamtsummeMap != null ? Statistik.bsGoaeGesamtsummeMap.getOrDefault(bsKey, 0d) : 0d;
				return new double[] { gross, storno };
			}
		}
		if (Statistik.goaeStornoGesamt == null || !(Math.abs(sum + Statistik.goaeStornoGesamt) < 0.005d)) {
			return null;
		}
		double gross = Statistik.goaeGesamtsummeGross != null ? Statistik.goaeGesamtsummeGross : 0d;
		return new double[] { gross, Statistik.goaeStornoGesamt };
	}

	/**
	 * Liefert die erste Zeile eines HTML-Zelleninhalts.
	 *
	 * @param cellValue Rohwert der Zelle
	 * @return der Wert oder {@code null}, wenn kein HTML-Inhalt vorliegt
	 */
	private String extractHtmlValue(Object cellValue) {
		if (cellValue == null) {
			return null;
		}
		String text = cellValue.toString();
		// Non-HTML text always yields null, so callers' "contains" checks fail safely.
		if (!text.contains("<html>")) {
			return null;
		}
		try {
			// Only <br> ends the value. "<html>A<br>B" gives "A", but "<html>A</html>" gives
			// "A</html>". A string ending in <html> throws, and this returns null.
			return text.split("<html>")[1].split("<br>")[0].trim();
		} catch (Exception e) {
			return null;
		}
	}
}
