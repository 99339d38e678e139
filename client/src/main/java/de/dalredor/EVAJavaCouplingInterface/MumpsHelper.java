package de.dalredor.EVAJavaCouplingInterface;

import java.awt.Color;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.ParseException;

/**
 * Hilfsfunktionen für M-Code und M-Daten: Zeichenketten-Literale, Aufrufe, $H-Datumswerte
 * ("Tage seit dem 31.12.1840,Sekunden seit Mitternacht"), die Zeichenumsetzung des EVA-Servers
 * und die Farbangaben von EVA.
 */
public class MumpsHelper {

	/** Tag 0 von $H */
	private static final LocalDate HOROLOG_NULL = LocalDate.of(1840, 12, 31);

	/** EVA-Zeichen (DIN 66003) und ihre Entsprechung; die Umsetzung tauscht in beide Richtungen */
	private static final String EVA_ZEICHEN = "[\\]{|}~@";
	private static final String JAVA_ZEICHEN = "ÄÖÜäöüß§";

	/** Grundfarben der EVA-Farbnummern 0 bis 9 */
	private static final Color[] MUMPS_COLORS = { Color.black, Color.red, Color.blue, Color.magenta, Color.white, Color.yellow, Color.red.darker(), Color.blue.darker(),
			Color.black, Color.blue.darker() };

	private MumpsHelper() {
	}

	/** verdoppelt Anführungszeichen für ein M-Zeichenketten-Literal */
	public static String escapeQuotationMarks(String text) {
		return text == null ? "" : text.replace("\"", "\"\"");
	}

	/** eine Zahl (z. B. eine Patientennummer) als Text für ein M-Literal */
	public static String escapeQuotationMarks(long value) {
		return String.valueOf(value);
	}

	/**
	 * hängt die Argumente in M-Schreibweise an den Aufruf an: Zahlen unverändert, Wahrheitswerte als
	 * 1/0, Datumswerte als $H-Zeichenkette, null als "", alles andere als Zeichenkette.
	 */
	public static String buildMumpsCall(String call, Object... arguments) {
		StringBuilder sb = new StringBuilder(call).append('(');
		if (arguments != null) {
			for (int i = 0; i < arguments.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(toMumpsArgument(arguments[i]));
			}
		}
		return sb.append(')').toString();
	}

	private static String toMumpsArgument(Object argument) {
		if (argument instanceof Boolean) {
			return ((Boolean) argument) ? "1" : "0";
		}
		if (argument instanceof Integer || argument instanceof Long || argument instanceof Short || argument instanceof Byte) {
			return argument.toString();
		}
		if (argument instanceof Number) {
			BigDecimal number = new BigDecimal(argument.toString()).stripTrailingZeros();
			return number.signum() == 0 ? "0" : number.toPlainString();
		}
		String text;
		if (argument instanceof Date) {
			text = getHorolog((Date) argument);
		} else if (argument instanceof Calendar) {
			text = getHorolog((Calendar) argument);
		} else if (argument instanceof LocalDate) {
			text = getHorolog((LocalDate) argument);
		} else if (argument instanceof LocalDateTime) {
			text = getHorolog((LocalDateTime) argument);
		} else {
			text = argument == null ? "" : argument.toString();
		}
		return "\"" + escapeQuotationMarks(text) + "\"";
	}

	// <editor-fold defaultstate="collapsed" desc="$H">
	public static String getHorolog(LocalDateTime dateTime) {
		return ChronoUnit.DAYS.between(HOROLOG_NULL, dateTime.toLocalDate()) + "," + dateTime.toLocalTime().toSecondOfDay();
	}

	public static String getHorolog(LocalDate date) {
		return getHorolog(date.atStartOfDay());
	}

	public static String getHorolog(Calendar calendar) {
		return getHorolog(LocalDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId()));
	}

	public static String getHorolog(Date date) {
		return getHorolog(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()));
	}

	/** $H zu Millisekunden seit 1970 */
	public static String getHorolog(long millis) {
		return getHorolog(new Date(millis));
	}

	/** Tage eines $H-Werts ("Tage,Sekunden" oder nur "Tage") */
	public static int getHorologDay(String horolog) {
		return Integer.parseInt(horolog.split(",")[0].trim());
	}

	/** Sekunden eines $H-Werts; 0 ohne Zeitteil */
	public static int getHorologSecond(String horolog) {
		String[] parts = horolog.split(",");
		return parts.length > 1 && !parts[1].isBlank() ? Integer.parseInt(parts[1].trim()) : 0;
	}

	public static Calendar getCalendarFromHorolog(int days) {
		return getCalendarFromHorolog(days, 0);
	}

	/** Zeitpunkt eines $H-Werts ("Tage,Sekunden" oder "Tage"); NumberFormatException wenn keiner */
	public static Calendar getCalendarFromHorolog(String horolog) {
		return getCalendarFromHorolog(getHorologDay(horolog), getHorologSecond(horolog));
	}

	public static Calendar getCalendarFromHorolog(int days, int seconds) {
		LocalDateTime dateTime = HOROLOG_NULL.plusDays(days).atStartOfDay().plusSeconds(seconds);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
		return calendar;
	}

	/**
	 * Alter am Tag des $H-Werts: {volle Jahre, Tage seit dem letzten Geburtstag}.
	 *
	 * @throws ParseException wenn der $H-Wert oder das Geburtsdatum fehlt oder nach dem Tag liegt
	 */
	public static int[] getAge(Date geburtsdatum, String horolog) throws ParseException {
		if (geburtsdatum == null) {
			throw new ParseException("Kein Geburtsdatum");
		}
		LocalDate tag;
		try {
			tag = HOROLOG_NULL.plusDays(getHorologDay(horolog));
		} catch (NumberFormatException | NullPointerException e) {
			throw new ParseException("Kein $H-Datum: " + horolog);
		}
		LocalDate geburt = LocalDate.ofInstant(geburtsdatum.toInstant(), ZoneId.systemDefault());
		if (tag.isBefore(geburt)) {
			throw new ParseException("Datum " + horolog + " liegt vor der Geburt");
		}
		int jahre = (int) ChronoUnit.YEARS.between(geburt, tag);
		return new int[] { jahre, (int) ChronoUnit.DAYS.between(geburt.plusYears(jahre), tag) };
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Zeichenumsetzung">
	/** Java-Text in die Zeichen des EVA-Servers (Umlaute, ß und § als DIN-66003-Zeichen) */
	public static String stringJava2EVA(String text) {
		return tausche(text, true);
	}

	/** Text des EVA-Servers in Java-Zeichen */
	public static String stringEVA2Java(String text) {
		return tausche(text, true);
	}

	/** wie stringEVA2Java, lässt aber @ und § stehen (Mailadressen) */
	public static String stringEVA2JavaWithoutParagraph(String text) {
		return tausche(text, false);
	}

	private static String tausche(String text, boolean paragraph) {
		if (text == null) {
			return null;
		}
		int zeichen = paragraph ? EVA_ZEICHEN.length() : EVA_ZEICHEN.length() - 1;
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			int eva = EVA_ZEICHEN.indexOf(c);
			int java = JAVA_ZEICHEN.indexOf(c);
			if (eva >= 0 && eva < zeichen) {
				c = JAVA_ZEICHEN.charAt(eva);
			} else if (java >= 0 && java < zeichen) {
				c = EVA_ZEICHEN.charAt(java);
			}
			sb.append(c);
		}
		return sb.toString();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Farben">
	/** die Farben der EVA-Farbnummern */
	public static Color[] getMumpsColorArray() {
		return MUMPS_COLORS.clone();
	}

	/** EVA-Farbe "RRGGBB", je Anteil 00 bis 20; null wenn leer oder ungültig */
	public static Color getMumpsColor(String value, Logger logger) {
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			int zahl = Integer.parseInt(value.trim());
			return new Color(255 * (zahl / 10000) / 20, 255 * (zahl / 100 % 100) / 20, 255 * (zahl % 100) / 20);
		} catch (IllegalArgumentException e) {
			if (logger != null) {
				logger.log(Level.WARNING, "Ungültige EVA-Farbe " + value, e);
			}
			return null;
		}
	}

	/** Vorder- und Hintergrundfarbe aus "RRGGBB;RRGGBB"; null wenn eine fehlt */
	public static Color[] getMumpsColors(String value) {
		String[] parts = value == null ? new String[0] : value.split(";");
		if (parts.length != 2) {
			return null;
		}
		Color[] colors = { getMumpsColor(parts[0], null), getMumpsColor(parts[1], null) };
		return colors[0] == null || colors[1] == null ? null : colors;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Makros der Symbolleisten">
	/** Steuerzeichen, Zeichen über 126, % und ; als %NNN% (Dezimalwert) */
	public static String escapeMacroCommand(String command) {
		StringBuilder sb = new StringBuilder();
		for (char c : command.toCharArray()) {
			int code = c > 255 ? c & 0xFF : c;
			if (code < 32 || code > 126 || c == '%' || c == ';') {
				sb.append(String.format("%%%03d%%", code));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * setzt %NNN% wieder in Zeichen um
	 *
	 * @param evaTranslation der Text wird zusätzlich in die Zeichen des EVA-Servers umgesetzt
	 */
	public static String unescapeMacroCommand(String command, boolean evaTranslation) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < command.length()) {
			if (command.charAt(i) == '%' && i + 4 < command.length() && command.charAt(i + 4) == '%' && command.substring(i + 1, i + 4).matches("\\d{3}")) {
				sb.append((char) Integer.parseInt(command.substring(i + 1, i + 4)));
				i += 5;
			} else {
				sb.append(evaTranslation ? stringJava2EVA(command.substring(i, i + 1)) : command.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}

	/** Befehl im alten Format (Steuerzeichen unmaskiert) in das Makroformat %NNN% */
	public static String convertOldBefehl(String befehl) {
		StringBuilder sb = new StringBuilder();
		for (char c : befehl.toCharArray()) {
			if (c < 32 || c == 127) {
				sb.append(String.format("%%%03d%%", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Parameter der Terminverwaltung">
	/** ^TMPRM("BHD"): Behandlungsdauerkürzel mit Dauer, Farben (FN) und Kalendern (KAL) */
	public static Globals getBehandlungsdauerKuerzelGlobals(EVAConnector connector, String uci) throws RemoteException, MumpsExecuteException {
		return connector.getGlobals(uci, "TMPRM", 3, "BHD");
	}

	/** ^TMPRM("BHG"): Behandlungsgründe mit Farben (FN) */
	public static Globals getBehandlungsgrundGlobals(EVAConnector connector, String uci) throws RemoteException, MumpsExecuteException {
		return connector.getGlobals(uci, "TMPRM", 3, "BHG");
	}
	// </editor-fold>
}
