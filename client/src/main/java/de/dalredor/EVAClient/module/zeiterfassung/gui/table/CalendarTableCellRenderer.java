package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.threeten.extra.YearWeek;

/**
 * The table cell renderer in the calendar table
 */
public class CalendarTableCellRenderer extends DefaultTableCellRenderer {

	private JPanel panel = new JPanel(new GridLayout());
	private JLabel vormittag = new JLabel();
	private JLabel nachmittag = new JLabel();

	private DateTimeFormatter dtf;

	/**
	 * Two opaque labels in a one-row GridLayout split every date cell into a morning half (left)
	 * and an afternoon half (right), each with its own background.
	 */
	public CalendarTableCellRenderer(CalendarTable calendarTable) {
		vormittag.setOpaque(true);
		nachmittag.setOpaque(true);
		vormittag.setBackground(Color.WHITE);
		nachmittag.setBackground(Color.WHITE);
		panel.add(vormittag);
		panel.add(nachmittag);
		dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	}

	/**
	 * Set background color and tool tip text for a cell
	 * 
	 **/
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		// One panel and its labels are reused for every cell, so colour, tool tip and border must
		// be reset on each call, or the previous cell's state would show here.
		if (isSelected) {
			vormittag.setBackground(Constants.GREEN_TITLE_COLOR);
			nachmittag.setBackground(Constants.GREEN_TITLE_COLOR);
		} else {
			vormittag.setBackground(Color.WHITE);
			nachmittag.setBackground(Color.WHITE);
		}

		panel.setToolTipText(null);
		panel.setBorder(BorderFactory.createEmptyBorder());
		// The column header text is either a date as "dd.MM.yyyy" or "Dokukürzel"; it is looked up
		// by model index so moved columns still match their day.
		String dayOfMonth = Zeiterfassung.dayOfMonthMap.get(table.convertColumnIndexToModel(column));

		// Column 0 of the model holds the row's EVADokumentationskuerzel.
		EVADokumentationskuerzel dokukuerzel = (EVADokumentationskuerzel) table.getModel()
				.getValueAt(table.convertRowIndexToModel(row), 0);

		// Date cells get coloured only when not selected and the row has a Dokukürzel; selected
		// cells keep the green set above.
		if (!dayOfMonth.equals("Dokukürzel") && !isSelected
				&& table.getModel().getValueAt(table.convertRowIndexToModel(row), 0) != null) {

			// Keys are "<kuerzel>$&<dd.MM.yyyy>"; values are "<type>" or "<type>$&<time>".
			String absenceDetails = Zeiterfassung.getAbsenceMap()
					.get(dokukuerzel.getKuerzel() + "$&" + dayOfMonth);

			// color ranges for weekends, holidays ...
			DayOfWeek dayOfWeek = DayOfWeek.from(dtf.parse(dayOfMonth));
			// The checks below run in order and each may overwrite colour and tool tip: weekend,
			// outside core hours, holiday, absence, today. The last match wins.
			switch (dayOfWeek) {
			case SATURDAY:
				vormittag.setBackground(Constants.SATURDAY_COLOR);
				nachmittag.setBackground(Constants.SATURDAY_COLOR);
				panel.setToolTipText("Samstag");
				break;
			case SUNDAY:
				vormittag.setBackground(Constants.SUNDAY_COLOR);
				nachmittag.setBackground(Constants.SUNDAY_COLOR);
				panel.setToolTipText("Sonntag");
				break;
			default:
				
			}

			// overwrite background for days outside of core hours (Kernarbeitszeit)
			int week = YearWeek.from(dtf.parse(dayOfMonth)).getWeek();
			String year = String.valueOf(YearWeek.from(dtf.parse(dayOfMonth)).getYear());
			String dayOfWeekString = Helpers.getDayOfWeekString(dayOfWeek);

			// Keys are "<kuerzel>$&<year>$&<week>$&<weekday>", with the ISO week and its week-based
			// year from the date.
			if (Zeiterfassung.weekDaysAbsenceMap
					.get(dokukuerzel.getKuerzel() + "$&" + year + "$&" + week + "$&" + dayOfWeekString) != null) {
				vormittag.setBackground(Constants.WEEKDAY_ABSENCE_COLOR);
				nachmittag.setBackground(Constants.WEEKDAY_ABSENCE_COLOR);
				panel.setToolTipText("Au\u00dferhalb der Kernarbeitszeit");
			}

			String feiertag = Zeiterfassung.getFeiertageMap().get(dayOfMonth);
			// An empty holiday name leaves the colours unchanged.
			if (feiertag != null) {
				if (!feiertag.isEmpty()) {
					vormittag.setBackground(Constants.HOLIDAY_COLOR);
					nachmittag.setBackground(Constants.HOLIDAY_COLOR);
					panel.setToolTipText(feiertag);
				}
			}

			// if there is an entry for this date with a dokukuerzel from the current row,
			// set its background and tool tip according to the absence type and time (if
			// available)
			if (absenceDetails != null) {
				String absenceType = absenceDetails.split("\\$\\&")[0];
				// Without a "$&" part the time is "", which colours the full day.
				String time = absenceDetails.split("\\$\\&").length > 1 ? absenceDetails.split("\\$\\&")[1] : "";

				Color backgroundColor = Constants.ABSENCE_COLOR;
				
				switch (absenceType.trim()) {
				case "Urlaub":
					backgroundColor = Constants.VACATION_COLOR;
					panel.setToolTipText("Urlaub");
					break;
				case "Urlaubsantrag":
					backgroundColor = Constants.VACATION_REQUEST_COLOR;
					panel.setToolTipText("Urlaub beantragt");
					break;
				case "Abwesenheit":
					backgroundColor = Constants.ABSENCE_COLOR;
					panel.setToolTipText("Abwesenheit");
					break;
				case "Krankheit":
					backgroundColor = Constants.ILLNESS_COLOR;
					panel.setToolTipText("Krankheit");
					break;
				case "Abwesenheitsantrag":
					backgroundColor = Constants.ABSENCE_REQUEST_COLOR;
					panel.setToolTipText("Abwesenheit beantragt");
					break;
				default:
					backgroundColor = Constants.ABSENCE_COLOR;
					panel.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
				}
				
				// customize backgroundColor and tooltip for absence types with details in brackets
				if (absenceType.startsWith("Abwesenheit (")) {
					backgroundColor = Constants.ABSENCE_COLOR;
					panel.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
				} else if (absenceType.startsWith("Urlaub (")) {
					backgroundColor = Constants.VACATION_COLOR;
					panel.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
				} else if (absenceType.startsWith("Urlaubsantrag (")) {
					backgroundColor = Constants.VACATION_REQUEST_COLOR;
					panel.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
				} else if (absenceType.startsWith("Abwesenheitsantrag (")) {
					backgroundColor = Constants.ABSENCE_REQUEST_COLOR;
					panel.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
				} else if (absenceType.startsWith("Krankheit (")) {
					backgroundColor = Constants.ILLNESS_COLOR;
					panel.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
				}

				// set the background and tool tip depending on the time (if available)
				switch (time) {
				case "morning":
					// set background color for first half ("Vormittag")
					vormittag.setBackground(backgroundColor);
					break;
				case "afternoon":
					// set background color for second half ("Nachmittag")
					nachmittag.setBackground(backgroundColor);
					break;
				case "day":
					// set background color for full day ("Tag")
					vormittag.setBackground(backgroundColor);
					nachmittag.setBackground(backgroundColor);
					break;
				case "":
					// no time available --> set background
					// color for full day
					vormittag.setBackground(backgroundColor);
					nachmittag.setBackground(backgroundColor);
					break;
				default:
					// time available --> set background
					// color for full day and add the time
					// to the tool tip
					String tooltipText = panel.getToolTipText().replace("</html>", "") + " von " + time + " Uhr";
					if (tooltipText.contains("<html>")) {
						tooltipText += "</html>";
					}
					panel.setToolTipText(tooltipText);
					vormittag.setBackground(backgroundColor);
					nachmittag.setBackground(backgroundColor);
				}
			}

			// If the calendar date is today and the row is the one with the
			// user's dkZerf --> Border around the cell
			if (dayOfMonth.equals(dtf.format(LocalDate.now()))) {
				// Only the logged-in user's own row gets the today border, and its tool tip
				// "Heute" replaces any other.
				if (dokukuerzel.getKuerzel().equals(Zeiterfassung.dkZerf)) {
					panel.setBorder(BorderFactory.createLineBorder(Constants.TODAY_COLOR, 2));
					panel.setToolTipText("Heute");
				}
			}
		} else if (dayOfMonth.equals("Dokukürzel") && !isSelected
				&& table.getModel().getValueAt(table.convertRowIndexToModel(row), 0) != null) {
			// The Dokukürzel column uses the default renderer's shared label, so both colours are
			// set on every call; otherwise another row's colours would remain.
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (dokukuerzel != null) {
				if (dokukuerzel.getBackgroundColor() != null) {
					c.setBackground(dokukuerzel.getBackgroundColor());
				} else {
					c.setBackground(Color.WHITE);
				}
				if (dokukuerzel.getForegroundColor() != null) {
					c.setForeground(dokukuerzel.getForegroundColor());
				} else {
					c.setForeground(Color.BLACK);
				}
				c.setFont(c.getFont().deriveFont(Font.BOLD, c.getFont().getSize()));
			}
			return c;
		}

		// Selected cells and rows without a Dokukürzel get the reset panel, including a selected
		// Dokukürzel cell.
		return panel;
	}
}
