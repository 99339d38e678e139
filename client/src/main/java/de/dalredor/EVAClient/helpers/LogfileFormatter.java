package de.dalredor.EVAClient.helpers;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Logging formatter that creates Logfile entries like the following:<br>
 * <pre>
 * INFO    12.02.2014  17:33:13 Anmerkung
 * FINE    12.02.2014  17:49:17 Ymluch2 wurde nach completion=false returniert
 * FINER   12.02.2014  17:49:17 Trenner wurde von completion nach Ymluch2 zurück returniert
 * FINE    12.02.2014  17:49:17 Dropdown: Aufruf ljkaredo Kasse (ljkarekb.ljkaredo_Kasse): Hole Entry bei Pos 20
 * INFO    12.02.2014  17:49:17 Statuszeile gesetzt: 
 * INFO    12.02.2014  17:49:17 Dropdown: Anzahl Aufrufe für Ymluch2 -> ljkaredo in: 2424
 * INFO    12.02.2014  17:49:18 Dropdown: -> willkürliche Suche in Feld ljkaredo_Kasse youngfield
 * </pre>
 *
 */
public class LogfileFormatter extends Formatter
{
	/**
	 * Date of the event.
	 */
	private final Date evtTime = new Date();
	
	/**
	 * Date format for the log file.
	 */
	private final DateFormat dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
	
	/**
	 * Time format for the log file.
	 */
	private final DateFormat timeFormatMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);
	
	/**
	 * String to hold the format of log entries.
	 */
	private final StringBuilder logString = new StringBuilder(255);
	
	/**
	 * Formats a LogRecord and returns that formatted message.
	 * 
	 * @param record LogRecord to process
	 * @return Final formatted string
	 */
	@Override
	public String format(LogRecord record)
	{
		// The Date, both DateFormats and the builder are reused on every call, so one instance
		// must not format two records at the same time.
		evtTime.setTime(record.getMillis());
		
		logString.setLength(0);
		// Fixed column widths keep messages aligned: the level is padded to 8 characters, the
		// 10-character German medium date to 11 and the 8-character time to 9, then one more space
		// follows.
		logString.append(String.format("%-8s", record.getLevel()));
		logString.append(String.format("%-11s", dateFormatMedium.format(evtTime)));
		logString.append(String.format("%-9s", timeFormatMedium.format(evtTime)));
		logString.append(" ");
		// getMessage() is the raw text: parameters are not substituted and an attached Throwable
		// is not written.
		logString.append(record.getMessage());
		logString.append("\n");
		
		return logString.toString();
	}
}
