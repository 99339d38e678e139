/*
 * Turns the compact date keys stored with statistics into display text, chosen by the time period
 * name and, for two periods, by the statistic type.
 */
package de.dalredor.EVAClient.module.statistik.util;

public class Misc {
    public static String getFormattedDateforView(String what, String dateReçu, String timePeriod) {
        String FormattedDate = "";
        switch (timePeriod) {
            case "Tag":
                // Tag expects yyyyMMdd and gives dd.MM.yyyy. Input that is too short throws from
                // substring.
                FormattedDate = dateReçu.substring(6, 8) + "." + dateReçu.substring(4, 6) + "." + dateReçu.substring(0, 4);
                break;
            case "Monat":
                FormattedDate = dateReçu.substring(4, 6) + "/" + dateReçu.substring(0, 4);
                break;
            case "Quartal":
                if (what.equals("Zeitprofile")) {
                    // Zeitprofile keys skip one leading character, then hold a two-digit year and
                    // the quarter, shown as Q<quarter>/20<yy>. Other types hold yyyy followed by
                    // the quarter.
                    FormattedDate = "Q" + dateReçu.substring(3) + "/20" + dateReçu.substring(1, 3);
                } else {
                    FormattedDate = "Q" + dateReçu.substring(4) + "/" + dateReçu.substring(0, 4);
                }
                break;
            case "Jahr":
                FormattedDate = dateReçu;
                break;
            case "Zeitraum":
                if (what.equals("Heilmittel-Verordnungsstatistik")) {
                    FormattedDate = dateReçu;
                } else {
                    // Other Zeitraum keys are two yyyyMMdd values back to back, shown as
                    // dd.MM.yyyy - dd.MM.yyyy. An unknown timePeriod yields "".
                    String von = dateReçu.substring(6, 8) + "." + dateReçu.substring(4, 6) + "." + dateReçu.substring(0, 4);
                    String bis = dateReçu.substring(14, 16) + "." + dateReçu.substring(12, 14) + "." + dateReçu.substring(8, 12);
                    FormattedDate = von + " - " + bis;
                }
                break;
        }
        return FormattedDate;
    }
}
