/*
 * Displays clock times in a JIDE AggregateTable grouped by the given columns, with an auto-filter
 * header and German display formats from getValueAt. Admins start with every group collapsed;
 * other users start with every group expanded. A right click on a Kommen or Gehen cell opens a
 * menu. Its correction path runs through correctTime and getTimesOfDay into EditTimeDialog, and
 * the dashboard reloads when the time changed. The clock-in map is only held and handed out
 * through getDkStatusMap.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.pivot.AggregateTable;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.EditTimeDialog;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.TimeCorrectionHistoryDialog;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.threeten.extra.YearWeek;

/**
 * Aggregate table of the clock times, grouped by (Dokukürzel,) month, week and day. A collapsed
 * group sums target, actual time and difference of its days. The right-click menu of a clock time
 * corrects it or shows its corrections.
 */
@SuppressWarnings("serial")
public class TimesTable extends AggregateTable {

	/**
	 * These must equal the model's column names exactly, HTML included, because initTimesTable
	 * looks the fields up by this text.
	 */
	private static final String[] SECONDS_COLUMNS = { "<html>Soll Arbeitszeit<br> in Stunden</html>", "<html>Ist Arbeitszeit<br> in Stunden</html>", "<html>Differenz<br> in Stunden</html>" };
	private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("EE, dd.MM.yyyy", Locale.GERMAN);
	private static final DateTimeFormatter MONTH_FORMAT = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN);

	private final String[] aggregatedColumns;
	/** Clock-in status per Dokukürzel; empty outside the admin view. */
	private final Map<String, Boolean> dkStatusMap;

	public TimesTable(TableModel model, String[] aggregatedColumns, Map<String, Boolean> dkStatusMap) {
		super(model);
		this.aggregatedColumns = aggregatedColumns;
		// A null map becomes an empty one, so getDkStatusMap never returns null.
		this.dkStatusMap = dkStatusMap != null ? dkStatusMap : new HashMap<>();
		initTimesTable();
	}

	private void initTimesTable() {
		for (String column : SECONDS_COLUMNS) {
			getAggregateTableModel().getField(column).setSummaryType(0);
		}
		// the saldo of a day already holds the days before it, so a group gets none
		getAggregateTableModel().getField("<html>Saldo<br> in Stunden</html>").setSummaryType(-1);
		aggregate(aggregatedColumns);

		setDefaultRenderer(Object.class, new TimesTableCellRenderer());
		AutoFilterTableHeader header = new AutoFilterTableHeader(this);
		header.setAutoFilterEnabled(true);
		header.setUseNativeHeaderRenderer(true);
		header.setShowFilterNameAsToolTip(true);
		header.setAllowMultipleValues(true);
		setTableHeader(header);

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setSelectionBackground(Constants.GREEN_TITLE_COLOR);
		setSelectionForeground(Color.WHITE);
		setRowHeight((int) (30 * Zeiterfassung.skalierung));
		TableUtils.autoResizeAllColumns(this);
		// collapseAll comes after aggregate, so it acts on the groups just built. For non-admins
		// every group is opened again right away.
		collapseAll();
		if (!Zeiterfassung.isAdmin) {
			expandAll();
		}

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				int column = columnAtPoint(e.getPoint());
				// The -1 checks skip releases outside any row or column.
				if (SwingUtilities.isRightMouseButton(e) && row >= 0 && column >= 0) {
					// Selects the clicked row, so the menu refers to the highlighted row.
					setRowSelectionInterval(row, row);
					showTimePopup(e, row, column);
				}
			}
		});
	}

	/**
	 * Menu of a Kommen or Gehen cell: correct the time (or request its correction) and, when it was
	 * corrected before, show the corrections.
	 */
	private void showTimePopup(MouseEvent e, int row, int column) {
		// The column is converted to model order because columns may be reordered in the view.
		// Values are read from getModel(), so they keep their LocalTime and LocalDate types
		// instead of the strings from getValueAt.
		int modelColumn = convertColumnIndexToModel(column);
		String action = getAggregateTableModel().getColumnName(modelColumn);
		Object time = getModel().getValueAt(row, modelColumn);
		Object day = getModel().getValueAt(row, getAggregateTableModel().findColumn("Tag"));
		if (!(time instanceof LocalTime) || !(day instanceof LocalDate) || !("Kommen".equals(action) || "Gehen".equals(action))) {
			return;
		}
		LocalTime currentTime = (LocalTime) time;
		LocalDate currentDay = (LocalDate) day;
		String dk = getDkOfRow(row);
		JPopupMenu popup = new JPopupMenu();
		JMenuItem correctItem = new JMenuItem(Zeiterfassung.isAdmin ? "Zeit korrigieren" : "Korrektur beantragen", Icons.getImageIcon("16", "actions", "document-edit"));
		correctItem.addActionListener(a -> correctTime(currentDay, currentTime, dk, action));
		popup.add(correctItem);
		// Corrections are looked up by the Dokukürzel, "$&" and the day as dd.MM.yyyy, then by the
		// time. The history entry appears only when that time has a non-empty status.
		Map<LocalTime, String> statusMap = Zeiterfassung.getTimesCorrectionStatusMap().get(dk + "$&" + currentDay.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
		if (statusMap != null && statusMap.get(currentTime) != null && !statusMap.get(currentTime).isEmpty()) {
			JMenuItem historyItem = new JMenuItem("Korrekturen anzeigen", Icons.getImageIcon("16", "actions", "view-history"));
			historyItem.addActionListener(a -> new TimeCorrectionHistoryDialog(Zeiterfassung.evaClient).showDialog(currentDay, currentTime, dk));
			popup.add(historyItem);
		}
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Opens the correction of a time between the neighbouring times of that day, and reloads the
	 * table when something was sent.
	 */
	private void correctTime(LocalDate day, LocalTime time, String dk, String action) {
		List<LocalTime> times = getTimesOfDay(day, dk);
		// Bounds start at the ends of the day and narrow to the nearest times before and after; a
		// time equal to the corrected one counts as neither. With 08:00, 12:00, 12:30 and 17:00,
		// correcting 12:00 allows 08:00 to 12:30, and correcting 08:00 allows LocalTime.MIN to
		// 12:00.
		LocalTime minTime = LocalTime.MIN;
		LocalTime maxTime = LocalTime.MAX;
		for (LocalTime t : times) {
			if (t.isBefore(time) && t.isAfter(minTime)) {
				minTime = t;
			}
			if (t.isAfter(time) && t.isBefore(maxTime)) {
				maxTime = t;
			}
		}
		LocalTime newTime = new EditTimeDialog(Zeiterfassung.evaClient, this).showDialog(day, time, minTime, maxTime, dk, action);
		// Any returned value other than the original time, null included, reloads the dashboard.
		if (!Objects.equals(newTime, time)) {
			Zeiterfassung.refreshDashBoard();
		}
	}

	/** All Kommen and Gehen times of a Dokukürzel on a day. */
	private List<LocalTime> getTimesOfDay(LocalDate day, String dk) {
		// Scans the underlying model rather than the grouped rows, so times inside collapsed
		// groups count as well.
		TableModel source = getAggregateTableModel().getActualModel();
		int dayColumn = findColumn(source, "Tag");
		int dkColumn = findColumn(source, "Dokukürzel");
		List<LocalTime> times = new ArrayList<>();
		for (int r = 0; r < source.getRowCount(); r++) {
			// && binds before ||, so a missing Dokukürzel column (-1) skips the Dokukürzel test
			// and keeps every row of the day.
			if (!day.equals(source.getValueAt(r, dayColumn)) || dkColumn >= 0 && !dk.equals(dkOf(source.getValueAt(r, dkColumn)))) {
				continue;
			}
			for (String name : new String[] { "Kommen", "Gehen" }) {
				if (source.getValueAt(r, findColumn(source, name)) instanceof LocalTime t) {
					times.add(t);
				}
			}
		}
		return times;
	}

	/**
	 * TableModel itself has no findColumn, so this exact-name search returns the first match, or
	 * -1 when there is none.
	 */
	private static int findColumn(TableModel model, String name) {
		for (int c = 0; c < model.getColumnCount(); c++) {
			if (model.getColumnName(c).equals(name)) {
				return c;
			}
		}
		return -1;
	}

	private String getDkOfRow(int row) {
		int dkColumn = getAggregateTableModel().findColumn("Dokukürzel");
		// Without a Dokukürzel column, every row belongs to Zeiterfassung.dkZerf.
		if (dkColumn < 0) {
			return Zeiterfassung.dkZerf;
		}
		return dkOf(getModel().getValueAt(row, dkColumn));
	}

	/** "AB (Name)" gives "AB". */
	private static String dkOf(Object cell) {
		// A null cell gives "" instead of throwing.
		return cell == null ? "" : cell.toString().split("\\(")[0].trim();
	}

	/**
	 * Seconds show as hours and minutes, months, weeks and days in German.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		Object value = super.getValueAt(row, column);
		// Only the view changes. 27000 seconds gives "07:30", and 27030 rounds up to "07:31". A
		// YearWeek of week 5 gives "KW 5 " followed by its week-based year.
		if (value instanceof Long seconds) {
			return Helpers.getTimeString(seconds, false);
		}
		if (value instanceof YearMonth month) {
			return month.format(MONTH_FORMAT);
		}
		if (value instanceof YearWeek week) {
			return "KW " + week.getWeek() + " " + week.getYear();
		}
		if (value instanceof LocalDate date) {
			return date.format(DAY_FORMAT);
		}
		return value;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	public Map<String, Boolean> getDkStatusMap() {
		return dkStatusMap;
	}
}
