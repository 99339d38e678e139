/*
 * Configures a Jide date chooser either as a single-month view with a green title bar and month
 * navigation, or as a year-only view with year navigation. Both views allow several separate date
 * ranges to be selected and no date before 2010. getDaysOfMonth lists the shown dates as header
 * text and records the title's year, which getYear returns until setYear changes it.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DefaultDateSelectionModel;
import com.jidesoft.swing.NullJideButton;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

import java.awt.Color;
import java.awt.Font;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

public class ZeiterfassungDateChooserPanel extends DateChooserPanel {

	private String year;

	/**
	 * onlyYear swaps month navigation and the month menu for the previous/next-year buttons and
	 * leaves the title white.
	 */
	public ZeiterfassungDateChooserPanel(boolean onlyYear) {
		super();
		if (!onlyYear) {
			this.getTitlePanel().setBackground(Constants.GREEN_TITLE_COLOR);
			this.getTitlePanel().setForeground(Color.WHITE);
		} else {
			this.getTitlePanel().setBackground(Color.WHITE);
		}
		this.disableMouseWheel();
		this.setShowNoneButton(false);
		this.setShowNextButton(!onlyYear);
		this.setShowPreviousButton(!onlyYear);
		this.setShowPreviousYearButton(onlyYear);
		this.setShowNextYearButton(onlyYear);
		this.setShowMonthMenu(!onlyYear);
		this.getMonthLabel().setVisible(!onlyYear);
		this.getTitlePanel().setFont(this.getTitlePanel().getFont().deriveFont(Font.BOLD));
		// 2 = multiple interval selection
		this.setSelectionModel(new DefaultDateSelectionModel(2));
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.GERMANY);

		try {
			// Parsing "2010" with pattern yyyy gives the first of January 2010 at midnight, which
			// becomes the earliest selectable date.
			cal.setTime(sdf.parse("2010"));
			this.getDateModel().setMinDate(cal);
		} catch (ParseException ex) {
			Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Returns "Dokukürzel" followed by every date in the day map, sorted ascending and formatted
	 * dd.MM.yyyy, so 30 mapped days yield 31 entries; it also stores the year label text as a side
	 * effect.
	 */
	public String[] getDaysOfMonth() {
		List<String> dayList = new ArrayList<>();
		dayList.add("Dokukürzel");

		List<Date> dateList = new ArrayList<>(this.getDayMap().values());
		Collections.sort(dateList);
		this.year = ((NullJideButton) (Object) this.getYearLabel()).getText();

		for (Date date : dateList) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			String dayString = new SimpleDateFormat("dd.MM.yyyy").format(date);
			dayList.add(dayString);
		}

		return dayList.toArray(new String[0]);
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	/**
	 * Locks or unlocks month and year navigation together, including the month menu.
	 */
	public void setButtonsEnabled(boolean enabled) {
		this.getNextButton().setEnabled(enabled);
		this.getPrevButton().setEnabled(enabled);
		this.getYearSpinner().setEnabled(enabled);
		this.getMonthLabel().setEnabled(enabled);
		this.setShowMonthMenu(enabled);
	}

	/**
	 * Reads the title year directly, unlike getYear, which only reflects the last getDaysOfMonth
	 * call or setYear.
	 */
	public String getChoosenYear() {
		return ((NullJideButton) (Object) this.getYearLabel()).getText();
	}

}
