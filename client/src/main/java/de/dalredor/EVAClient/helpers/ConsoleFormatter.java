/*
 * Formats java.util.logging records as a single header line: time with milliseconds, level padded
 * to seven characters, simple class and method name, then the message. A stack trace follows when
 * an exception is attached, e.g. "09:15:02.104 INFO    Icons.getUnscaledImageIcon: ...".
 */
package de.dalredor.EVAClient.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Einzeilige Log-Ausgabe auf der Konsole: Zeit, Stufe, Quelle, Meldung (und Stacktrace).
 */
public class ConsoleFormatter extends Formatter {

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Synchronized because the shared SimpleDateFormat keeps mutable state and is not thread-safe.
	 */
	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder(200);
		sb.append(timeFormat.format(new Date(record.getMillis()))).append(' ')
				.append(String.format("%-7s ", record.getLevel().getName()));
		if (record.getSourceClassName() != null) {
			// lastIndexOf returns -1 for a name without a dot, so adding 1 keeps the whole name.
			sb.append(record.getSourceClassName().substring(record.getSourceClassName().lastIndexOf('.') + 1));
			if (record.getSourceMethodName() != null) {
				sb.append('.').append(record.getSourceMethodName());
			}
			sb.append(": ");
		}
		sb.append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
