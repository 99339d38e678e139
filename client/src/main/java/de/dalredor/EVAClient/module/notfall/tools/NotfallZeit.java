package de.dalredor.EVAClient.module.notfall.tools;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Static helpers for the current local date and time used in emergency-data update stamps.
 */
public final class NotfallZeit {

    private NotfallZeit() {
    }

    /**
     * @return Die quasi MUMPS-Form der Notfalldatum- Last Update Aktualisierung
     */
    public static final String getLastUpdateDate() {
        LocalDate localDate = LocalDate.now();

        // Values are passed as strings with manual zero-padding, so MessageFormat applies no
        // locale grouping to the four-digit year.
        String retVal = MessageFormat.format("{0}-{1}-{2}", String.valueOf(localDate.getYear()),
                (localDate.getMonthValue() < 10 ? "0" : "") + String.valueOf(localDate.getMonthValue()),
                (localDate.getDayOfMonth() < 10 ? "0" : "") + String.valueOf(localDate.getDayOfMonth()));
        return retVal;
    }

    public static final String getLastUpdateTime() {
        LocalTime localTime = LocalTime.now();
        // Milliseconds are truncated and zero-padded to three digits. 5 ms gives ".005", and
        // 999.6 ms gives ".999".
        String retVal = MessageFormat.format("{0}:{1}:{2}.{3}",
                (localTime.getHour() < 10 ? "0" : "") + String.valueOf(localTime.getHour()),
                (localTime.getMinute() < 10 ? "0" : "") + String.valueOf(localTime.getMinute()),
                (localTime.getSecond() < 10 ? "0" : "") + String.valueOf(localTime.getSecond()),
                String.format("%03d", localTime.getNano() / 1000000));
        return retVal;
    }

    /**
     * Konvertiert das eigene Format in ein quasi MUMPS-Format, indem der erste
     * Millisekundenanteil entfernt wird
     *
     * @param anotherFormat Angabe im eigenen Format
     * @return Angabe im Mumps Format
     */
    public static final String convertToMumps(String anotherFormat) {
        // Removes only the first ".ddd" group, so "08:15:30.42" becomes "08:15:30". Input without
        // such a group is returned unchanged.
        return anotherFormat.replaceFirst("\\.\\d{1,3}", "");
    }
}
