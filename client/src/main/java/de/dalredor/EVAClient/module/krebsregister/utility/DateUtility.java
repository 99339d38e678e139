package de.dalredor.EVAClient.module.krebsregister.utility;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.TimeZone;

/**
 * Diese Klasse stellt verschiedene statische Methoden bereit um mit Datumswerten in Javaform zu arbeiten
 */
public class DateUtility {

    /**
     * evaClient stays null until registerEvaClient is called. Both getCurrent methods dereference
     * it outside their catch.
     */
    private static DateUtility instance;
    private EVAClientInterface evaClient = null;

    // Viele Standardformate in denen Datums- und Zeitwerte übergeben wurden.
    // Achtung Reihenfolge ist wichtig! Das erste passende Muster wird zurückgegeben.
    private static final List<String> SUPPORTED_FORMATS = List.of(
            "dd.MM.yyyy",
            "dd.MM.yyyy HH:mm",
            "dd.MM.yyyy HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd HH:mm:ss",
            "dd/MM/yyyy",
            "MM/dd/yyyy"
    );

    private DateUtility() {
        // private constructor for singleton pattern
    }

    /**
     * Holt die single Instanz des DateUtility.
     * <p>
     * Es muss noch ein EVAClient der Instanz mit <pre>registerEvaClient()</pre> hinzugefügt werden.
     * </p>
     *
     * @return DateUtility Instanz
     */
    public static DateUtility getInstance() {
        if (instance == null) {
            instance = new DateUtility();
        }
        return instance;
    }

    /**
     * Fügt der Instanz einen EVAClient hinzu.
     * <p>
     * Hat die Instanz schon einem Client hinterlegt ist, wird der neue ignoriert.
     * </p>
     *
     * @param evaClient Instanz des EVAClient
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        // The first registration wins; later calls are ignored even if they pass a different
        // client.
        if (this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    /**
     * Gibt das aktuelle Datum in der Form YYYY-MM-DD als String zurück.
     * <p>
     * Es benötigt eine Verbindung zum Server und kann bei einer Verbindungsstörung den Wert NULL zurückgeben.
     * </p>
     *
     * @return aktuelles Datum in Form YYYY-MM-DD
     */
    public String getCurrentDateFormatted() {
        String serverDate = null;
        try {
            // Formatted in the JVM default zone. On a remote or Mumps failure this returns null,
            // whereas the time variant returns "".
            serverDate = evaClient.getEVAConnector().getServerTime().toInstant()
                    .atZone(TimeZone.getDefault().toZoneId())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Holen der Serverzeit (Datum)", e.getMessage(), false);
        }
        return serverDate;
    }

    /**
     * Gibt die aktuelle Zeit in der Form HH:MM:SS als String zurück.
     * <p>
     * Es benötigt eine Verbindung zum Server und kann bei einer Verbindungsstörung daher einen leeren String
     * zurückgeben.
     * </p>
     *
     * @return aktuelle Uhrzeit
     */
    public String getCurrentTimeFormatted() {
        String serverTime = "";
        try {
            serverTime = evaClient.getEVAConnector().getServerTime().toInstant()
                    .atZone(TimeZone.getDefault().toZoneId())
                    .format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Holen der Serverzeit (Zeit)", e.getMessage(), false);
        }
        return serverTime;
    }

    /**
     * Wandelt einen aus Mumps geholten Zeitstring in Javazeit um.
     * <p>
     * Erfolgt auf Basis von RegEx.
     * </p>
     *
     * @param timeString
     * @return den Zeitstring in Javaform
     */
    public String convertToMumpsTime(String timeString) {
        if (timeString == null) {
            return null;
        }
        // Removes only the first dot followed by one to three digits, e.g. "12:34:56.789" becomes
        // "12:34:56".
        return timeString.replaceFirst("\\.\\d{1,3}", "");
    }

    /**
     * Formatiert das Datum vom DateChooser.
     * <p>
     * Das DateChooser Datum ist im Format D.M.YYYY und wird in YYYY-M-D gewandelt. Wenn stripDashes auf true gesetzt
     * ist, werden die Striche entfernt.
     * </p>
     *
     * @param date
     * @param stripDashes
     * @return das gewandelte Datum
     */
    public String convertDateChoserFormatToISO8601Format(String date, boolean stripDashes) {
        // No zero padding is added, so "5.3.2024" becomes "2024-3-5", or "202435" with
        // stripDashes. Fewer than three parts throws ArrayIndexOutOfBoundsException.
        String[] tempDate = date.split("\\.");
        if (!stripDashes) {
            return tempDate[2] + "-" + tempDate[1] + "-" + tempDate[0];
        } else {
            return tempDate[2] + tempDate[1] + tempDate[0];
        }
    }

    /**
     * Wandelt einen Datumsstring im ISO8601-Format in ein deutsches Format um.
     * <pre>yyyy-mm-dd</pre> nach <pre>dd.mm.yyyy</pre>
     *
     * @param date
     * @return das gewandelte Datum
     */
    public String convertISO8601FormatToDateChooserFormat(String date) {
        // date must not be null. Any text containing a dash is split as yyyy-mm-dd, e.g.
        // "2024-03-05" becomes "05.03.2024". Text without a dash is returned unchanged.
        if ("".equals(date.trim())) {
            return "";
        }
        if (date.contains("-")) {
            String[] tempDate = date.split("-");
            return tempDate[2] + "." + tempDate[1] + "." + tempDate[0];
        } else { // hier muss Gültigkeit geprüft werden
            return date;
        }
    }

    /**
     * Wandelt einen Datumsstring im langen ISO8601-Format in ein deutsches Format um.
     * <pre>yyyy-mm-ddThh:mm:ss.mmm+01:00</pre> nach <pre>dd.mm.yyyy</pre>
     *
     * @param date
     * @return das gewandelte Datum
     */
    public String convertISO8601FormatToReadableString(String date) {
        // Needs at least 10 characters, otherwise StringIndexOutOfBoundsException.
        // "2024-03-05T10:00:00.000+01:00" becomes "05.03.2024".
        String dateWithoutSuffix = date.substring(0, 10); // nur Datum
        String[] tempDate = dateWithoutSuffix.split("-");
        return tempDate[2] + "." + tempDate[1] + "." + tempDate[0];
    }

    /**
     * Kürzt einen Zeitstring für die normale Darstellung in EvaClient auf Stunden und Minuten.
     *
     * @param timeString
     * @return den Zeitstring in der Form HH:mm
     */
    public String stripMillisecondsFromTimeString(String timeString) {
        // "10:15:30.123" becomes "10:15". Input without a colon throws
        // ArrayIndexOutOfBoundsException.
        String[] timeSplit = timeString.split(":");
        return timeSplit[0] + ":" + timeSplit[1];
    }

    /**
     * Versucht, das Muster des übergebenen Datum/Zeit-Strings zu erkennen.
     *
     * @param input Der Datum/Zeit-String
     * @return Das erkannte Muster oder null, falls keines passt
     */
    public static String detectFormat(final String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        // The first match wins. "01/02/2024" is read as dd/MM/yyyy, so MM/dd/yyyy is reached only
        // when the first number exceeds 12, as in "12/31/2024".
        for (final String pattern : SUPPORTED_FORMATS) {
            if (matchesFormat(input, pattern)) {
                return pattern;
            }
        }
        return null;
    }

    /**
     * Prüft, ob ein Eingabestring exakt dem übergebenen Zielmuster entspricht.
     *
     * @param input   Der Datum/Zeit-String
     * @param pattern Das Zielformat
     * @return true, wenn der String exakt dem Format entspricht, sonst false
     */
    public static boolean matchesFormat(final String input, final String pattern) {
        if (input == null || pattern == null) {
            return false;
        }
        try {
            final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
            // Patterns with "HH" must parse as LocalDateTime and the others as LocalDate. A date
            // pattern rejects "01.02.2024 10:00" because of the trailing text. The default SMART
            // resolver clamps the day, so "31.02.2024" still matches.
            if (pattern.contains("HH")) {
                LocalDateTime.parse(input, formatter); // wirft Exception bei Muster-Mismatch
            } else {
                LocalDate.parse(input, formatter); // wirft Exception bei Muster-Mismatch
            }
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Konvertiert einen Datums-/Zeitstring in das gewünschte Zielmuster.
     * <p>
     * Entspricht der Eingabestring bereits dem Zielmuster, wird er unverändert zurückgegeben. Wird kein
     * unterstütztes Muster erkannt, wird null zurückgegeben.
     * </p>
     *
     * @param input         Der Datums- oder Zeitstring in einem der unterstützten Formate
     * @param targetPattern Das gewünschte Zielmuster
     * @return Der konvertierte String im Zielformat
     */
    public static String convertToFormat(String input, String targetPattern) {
        // An invalid targetPattern makes DateTimeFormatter.ofPattern throw
        // IllegalArgumentException, which is not caught here.
        if (input == null || targetPattern == null) {
            return null;
        }
        // Wenn bereits exakt das Zielformat, gib den String zurück
        if (matchesFormat(input, targetPattern)) {
            // Returned as given, without reformatting.
            return input;
        }
        // Ermittle das Muster des Eingabestrings
        final String sourcePattern = detectFormat(input);
        // Falls das Muster nicht erkannt wird, gib null zurück
        if (sourcePattern == null) {
            return null;
        }
        try {
            final DateTimeFormatter sourceFormatter = DateTimeFormatter.ofPattern(sourcePattern);
            final DateTimeFormatter targetFormatter = DateTimeFormatter.ofPattern(targetPattern);
            final boolean targetHasTime = targetPattern.contains("HH");
            final boolean sourceHasTime = sourcePattern.contains("HH");
            // A date-only source gets midnight for a time target, e.g. "01.02.2024" with
            // "yyyy-MM-dd HH:mm" gives "2024-02-01 00:00". A time source loses its time for a
            // date-only target.
            if (sourceHasTime) {
                final LocalDateTime dt = LocalDateTime.parse(input, sourceFormatter);
                return dt.format(targetFormatter);
            } else {
                final LocalDate d = LocalDate.parse(input, sourceFormatter);
                if (targetHasTime) {
                    return d.atStartOfDay().format(targetFormatter);
                } else {
                    return d.format(targetFormatter);
                }
            }
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
