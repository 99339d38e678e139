package de.dalredor.EVAClient.helpers;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Dieses Objekt wandelt physikalische Masseinheiten in die entsprechende Schreibweise um
 */
public class UnitFormatter
{
	/**
	 * Privater Konstruktor zum absichern von Instanziierungen
	 */
    private UnitFormatter(){}

    /**
     * Dateigrösse in Menschen-lesbare Schreibweise umformen
     * 
     * @param size Grösse der Datei
     * @param locale Locale-Objekt für die gewählte Übersetzung
     * @return Menschen-lesbare Dateigrösse
     */
    public static String printFileSize(long size, Locale locale)
    {
        String completeSize = "";

        // KB, MB and GB get exactly one fraction digit with the locale's separator, e.g. 1536
        // gives "1,5 KBytes" for German and "1.5 KBytes" for English.
        NumberFormat f = NumberFormat.getInstance(locale);
        f.setMaximumFractionDigits(1);
        f.setMinimumFractionDigits(1);

        if (size > 0)
        {
            // The thresholds are strict: exactly 1024 prints "1024 Bytes" and 1048576 prints
            // "1024,0 KBytes".
            if (size > 1024 * 1024 * 1024)
            {
                completeSize = f.format(size / (1024.0 * 1024.0 * 1024.0)) + " GBytes";
            }
            else if (size > 1024 * 1024)
            {
                completeSize = f.format(size / (1024.0 * 1024.0)) + " MBytes";
            }
            else if (size > 1024)
            {
                completeSize = f.format(size / 1024.0) + " KBytes";
            }
            else
            {
                f.setMaximumFractionDigits(0);
                f.setMinimumFractionDigits(0);
                completeSize = size + " Bytes";
            }
        }
        else
        {
            // Zero and negative sizes both give "0 Bytes".
            completeSize = "0 Bytes";
        }
        return completeSize;
    }

    /**
     * Zeitspanne in Menschen-lesbare Schreibweise umformen
     * 
     * @param time Zeitdauer
     * @param locale Locale-Objekt für die gewählte Übersetzung
     * @return Menschen-lesbare Schreibweise für eine Zeitspanne
     */
    public static String printElapsedTime(long time, Locale locale)
    {
        String timeString = "";
        NumberFormat f = NumberFormat.getInstance(locale);
        f.setMaximumFractionDigits(0);

        String[] second = new String[] {"second", "seconds"};
        String[] minute = new String[] {"minute", "minutes"};
        String[] hour = new String[] {"hour", "hours"};
        String[] day = new String[] {"day", "days"};

        // Only the country code selects German, so a German language with another country gets
        // English words.
        if (locale.getCountry().equalsIgnoreCase("DE"))
        {
            second = new String[] {"Sekunde", "Sekunden"};
            minute = new String[] {"Minute", "Minuten"};
            hour = new String[] {"Stunde", "Stunden"};
            day = new String[] {"Tag", "Tage"};
        }

        // Each unit is used up to twice the next unit: under 120 s in seconds, under 120 min in
        // minutes, under 48 h in hours. E.g. 90000 ms gives "90 seconds" and 7200000 ms gives "2
        // hours".
        if (time < 2 * 60 * 1000)
        {
            timeString = f.format(time / 1000d) + " " + second[1];
        }
        else if (time < 2 * 60 * 60 * 1000)
        {
            timeString = f.format(time / 1000d / 60d) + " " + minute[1];
        }
        else if (time < 2 * 24 * 60 * 60 * 1000)
        {
            timeString = f.format(time / 1000d / 60d / 60d) + " " + hour[1];
        }
        else
        {
            timeString = f.format(time / 1000d / 60d / 60d / 24d) + " " + day[1];
        }
        return timeString;
    }

    /**
     * Constructs time string from a long (normarlly time in seconds).
     * 
     * @param duration The time in second
     * @param showUnit Whether or not return the units as string.
     * @return Time string. In case that showUnit is true, example is "2 Std. 45 Min. 12 Sek." otherwise "2:45:12".
     */
    public static String getTimeString(long duration, boolean showUnit)
    {
        // Example: 9912 s gives 2 h, 45 min, 12 s, i.e. "2:45:12" or "2 Std. 45 Min. 12 Sek.".
        // Hours are not capped into days.
        String hh = String.valueOf(duration / 3600);
        String mm = String.valueOf((duration / 60) % 60);
        String ss = String.valueOf(duration % 60);
        if (showUnit)
        {
            // Zero hours and zero minutes are omitted; seconds always appear.
            return (hh.equals("0") ? "" : hh + " Std. ") + (mm.equals("0") ? "" : mm + " Min. ") + ss + " Sek.";
        }
        else
        {
            // Minutes are zero-padded only when hours are shown: 125 s gives "2:05", and 3725 s
            // gives "1:02:05".
            if (!hh.equals("0") && mm.length() == 1)
            {
                mm = "0" + mm;
            }
            if (ss.length() == 1)
            {
                ss = "0" + ss;
            }
            return (hh.equals("0") ? "" : hh + ":") + mm + ":" + ss;
        }
    }
}
