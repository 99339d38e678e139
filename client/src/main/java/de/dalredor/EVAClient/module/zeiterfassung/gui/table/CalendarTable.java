/*
 * A non-editable JTable with free cell selection over a month model: model column 0 holds the
 * Dokukürzel, and the other columns are days whose headers come from Zeiterfassung.dayOfMonthMap.
 * requestVacation, requestAbsence and enterIllness all go through openRequestDialog. It turns the
 * selected columns into a date range and the selected rows into Dokukürzel, opens
 * VacationRequestDialog and then has the vacation panel rebuild its table. A right click on the
 * header toggles sortedByGroup and asks for the same rebuild.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.VacationRequestDialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Month calendar of the absences: one row per Dokukürzel (model column 0), one column per day
 * (headers in {@link Zeiterfassung#dayOfMonthMap}). The selected days of the selected rows are
 * requested or entered as vacation, absence or illness.
 */
@SuppressWarnings("serial")
public class CalendarTable extends JTable {

	/**
	 * Parses the day strings from dayOfMonthMap, which must be in the form dd.MM.yyyy.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private final String year;
	/**
	 * Toggled from the header menu. The table does not re-sort itself; refreshCalendarTable on the
	 * vacation panel is asked to rebuild.
	 */
	private boolean sortedByGroup;

	public CalendarTable(TableModel model, String year, boolean sortedByGroup) {
		super(model);
		this.year = year;
		this.sortedByGroup = sortedByGroup;
		// With a row sorter, view and model rows differ after sorting, hence the convert calls in
		// openRequestDialog.
		setAutoCreateRowSorter(true);
		setDefaultRenderer(Object.class, new CalendarTableCellRenderer(this));
		setCellSelectionEnabled(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setAutoResizeMode(AUTO_RESIZE_OFF);
		setRowHeight((int) (30 * Zeiterfassung.skalierung));
		getTableHeader().setReorderingAllowed(false);
		for (int i = 0; i < getColumnCount(); i++) {
			// Column 0 is 150 and each day column 45, times skalierung; at 1.5 a day column gets
			// 67 after the int cast.
			getColumnModel().getColumn(i).setPreferredWidth((int) ((i == 0 ? 150 : 45) * Zeiterfassung.skalierung));
		}
		// right click on the header: sort the Dokukürzel by user group
		getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					JPopupMenu popup = new JPopupMenu();
					JCheckBoxMenuItem groupItem = new JCheckBoxMenuItem("Nach Benutzergruppe sortieren", CalendarTable.this.sortedByGroup);
					groupItem.addActionListener(a -> {
						CalendarTable.this.sortedByGroup = groupItem.isSelected();
						Zeiterfassung.getMainPanel().getVacationPanel().refreshCalendarTable();
					});
					popup.add(groupItem);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	public String getYear() {
		return year;
	}

	public boolean isSortedByGroup() {
		return sortedByGroup;
	}

	public void requestVacation() {
		openRequestDialog("Urlaub");
	}

	public void requestAbsence() {
		openRequestDialog("Abwesenheit");
	}

	public void enterIllness() {
		openRequestDialog("Krankheit");
	}

	/**
	 * Opens the request dialog for the first to the last selected day; admins for the selected
	 * Dokukürzel, everybody else for their own.
	 */
	private void openRequestDialog(String type) {
		List<String> days = new ArrayList<>();
		// getSelectedColumns is ascending, so the first and last entries give the range, and gaps
		// are ignored: selecting days 3 and 7 covers 3 to 7.
		for (int column : getSelectedColumns()) {
			String day = Zeiterfassung.dayOfMonthMap.get(convertColumnIndexToModel(column));
			// Skips the Dokukürzel column and any index without a header.
			if (day != null && !day.equals("Dokukürzel")) {
				days.add(day);
			}
		}
		// With no day selected, both dates stay empty and the dialog still opens.
		String fromDate = days.isEmpty() ? "" : days.get(0);
		String toDate = days.isEmpty() ? "" : days.get(days.size() - 1);
		// Non-admins may not request vacation that starts before today; only the first selected
		// day is checked.
		if (type.equals("Urlaub") && !Zeiterfassung.isAdmin && !fromDate.isEmpty() && LocalDate.parse(fromDate, DATE_FORMAT).isBefore(LocalDate.now())) {
			EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", "Urlaubsantrag",
					"Der ausgewählte Zeitraum liegt in der Vergangenheit. Bitte wählen Sie einen Zeitraum in der Zukunft aus");
			return;
		}
		String dk = Zeiterfassung.dkZerf + " (" + Zeiterfassung.dkZerfName + ")";
		// Admins with selected rows request for each selected Dokukürzel, joined with "$&", and
		// rows whose column 0 is no EVADokumentationskuerzel are skipped. Without a selected row,
		// an admin requests for their own Dokukürzel.
		if (Zeiterfassung.isAdmin && getSelectedRowCount() > 0) {
			List<String> dks = new ArrayList<>();
			for (int row : getSelectedRows()) {
				Object cell = getModel().getValueAt(convertRowIndexToModel(row), 0);
				if (cell instanceof EVADokumentationskuerzel kuerzel) {
					dks.add(kuerzel.getKuerzel() + " (" + kuerzel.getName() + ")");
				}
			}
			dk = String.join("$&", dks);
		}
		new VacationRequestDialog(Zeiterfassung.evaClient, type).showDialog(fromDate, toDate, dk, year);
		// Runs after showDialog returns.
		clearSelection();
		Zeiterfassung.getMainPanel().getVacationPanel().refreshCalendarTable();
	}
}
