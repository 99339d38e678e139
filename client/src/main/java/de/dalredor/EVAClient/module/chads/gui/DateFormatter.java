package de.dalredor.EVAClient.module.chads.gui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Methods for formatting dates in different situations: user input in the
 * format dd.MM.yy or dd.MM.yyyy, the database format yyyy-MM-dd and the
 * format yyMMdd for Fallakte Plus.
 */
public class DateFormatter {

	/**
	 * Converts a date in form of GregorianCalendar to
	 * e.g. 2020-09-30
	 */
	public static String formatDate(GregorianCalendar gregorianCalendar) {
		String year = String.valueOf(gregorianCalendar.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, e.g. September is 8, which becomes "09". The year is not
		// zero-padded.
		String month = String.format("%02d", gregorianCalendar.get(Calendar.MONTH) + 1);
		String day = String.format("%02d", gregorianCalendar.get(Calendar.DAY_OF_MONTH));
		return year + "-" + month + "-" + day;
	}
	
	/**
	 * Converts a date in form of Calendar to
	 * e.g. 2020-09-30
	 */
	public static String formatDate(Calendar calendar) {
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
		String day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		return year + "-" + month + "-" + day;
	}

	/**
	 * Converts a timestamp to a date formatted as dd.MM.yyyy, e.g. 30.09.2020.
	 */
	public static String getDateStringByTimestamp(long timestamp) {
		Date date = new Date();
		date.setTime(timestamp);
		// Formats in the JVM's default time zone.
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}
	
	/**
	 * Returns the UNIX timestamp for a date taken from the database in the format YYYY-MM-dd.
	 * 
	 * @param dateFromDatabase
	 * @return A long value of given date's UNIX timestamp, or 0 if the date
	 *         can't be parsed.
	 */
	public static long getDateTimestamp(String dateFromDatabase) {
		Date date = null;
		try {
			// The default SimpleDateFormat is lenient, e.g. "2020-13-01" yields 1 January 2021.
			// The result is midnight in the default time zone. A failed parse returns 0, which
			// cannot be told apart from the epoch itself.
			date = new SimpleDateFormat("yyyy-MM-dd").parse(dateFromDatabase);
		} catch (ParseException e) {
			return 0;
		}
		return date.getTime();
	}

	/**
	 * Converts a date taken from the database in the format YYYY-MM-dd to the
	 * format yyMMdd used for Fallakte Plus.
	 * 
	 * @param dateFromDatabase
	 * @return A string describing the date in the format yyMMdd, or null if the
	 *         date can't be parsed.
	 */
	public static String convertFromDatabaseFormatToFallakteFormat(String dateFromDatabase) {
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd").parse(dateFromDatabase);
		} catch (ParseException e) {
			return null;
		}
		// e.g. "2020-09-30" becomes "200930".
		return new SimpleDateFormat("yyMMdd").format(date);
	}

	/**
	 * Converts a date given by user input in the format dd.MM.yy or dd.MM.yyyy
	 * to a date formatted as YYYY-MM-dd.
	 * 
	 * @param userInputDate
	 *            The date given by user input / from EVAClient.
	 * @return A string describing the date in the format yyyy-MM-dd.
	 * @throws Exception
	 *            If the given date can't be parsed.
	 */
	public static String convertFromUserInputDateToDatabaseFormat(String userInputDate) throws Exception {
		Date date = null;

		// Input with fewer than three dot-separated parts throws ArrayIndexOutOfBoundsException.
		// Example: "1.9.20" is padded to "01.09.20", parsed with yy, and gives "2020-09-01".
		String[] userInputDateComponents = userInputDate.split("\\.");
		if (userInputDateComponents[0].length() == 1) {
			userInputDateComponents[0] = "0" + userInputDateComponents[0];
		}
		if (userInputDateComponents[1].length() == 1) {
			userInputDateComponents[1] = "0" + userInputDateComponents[1];
		}
		String data = String.join(".", userInputDateComponents);

		// Only a four-character year uses yyyy, and any other length goes through the two-digit
		// year pattern.
		if (userInputDateComponents[2].length() == 4) {
			date = new SimpleDateFormat("dd.MM.yyyy").parse(data);
		} else {
			date = new SimpleDateFormat("dd.MM.yy").parse(data);
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
