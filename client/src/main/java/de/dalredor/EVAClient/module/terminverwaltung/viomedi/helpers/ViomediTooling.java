package de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers;

import java.time.LocalTime;

/**
 * Helper for some Viomedi calculations and transformations
 */
public interface ViomediTooling {

    /**
     * Transform minutes as string into timed representation
     *
     * @param durationInMinutes string representation of minutes duration
     * @return time of day of given minutes as string, capped at 23:59:59
     */
    default String convertMinutesToTime(final String durationInMinutes) {
        long seconds;
        try {
            // Minutes are turned into seconds here. For example, "90" gives 5400, which prints as
            // 01:30 Uhr.
            seconds = Long.parseLong(durationInMinutes) * 60;
            // 86399 is the last second of a day. Any value of 1440 minutes or more shows as
            // 23:59:59 Uhr. Negative minutes are not clamped, and ofSecondOfDay throws for them.
            if (seconds > 86399)
                seconds = 86399;
        } catch (final NumberFormatException nfe) {
            // Null, empty or non-numeric input all show as 00:00 Uhr.
            seconds = 0;
        }
        return LocalTime.ofSecondOfDay(seconds) + " Uhr";
    }


    /**
     * Rearrange date string coming from our database system to a more viomedi friendly fit
     *
     * @param dateToParse date as String read from database (yyyyMMdd)
     * @return date as String in the form dd.MM.yyyy
     */
    default String rearrangeDate(final String dateToParse) {
        // Only the first eight characters are read, so "12345678" becomes "78.56.1234". Shorter
        // input throws StringIndexOutOfBoundsException.
        final String day = dateToParse.substring(6, 8);
        final String month = dateToParse.substring(4, 6);
        final String year = dateToParse.substring(0, 4);
        return day + "." + month + "." + year;
    }

    /**
     * Expand insurance type abbreviation to descriptive string
     *
     * @param insuranceAbbr abbreviation of insurance type
     * @return descriptive string to insurance type
     */
    default String expandInsuranceType(final String insuranceAbbr) {
        String returnValue = "";

        // A null code throws NullPointerException. An unknown code returns an empty string.
        switch (insuranceAbbr) {
            case "H":
                returnValue = String.format("(%s) Hausärztliche Versorgung", insuranceAbbr);
                break;
            case "P":
                returnValue = String.format("(%s) Privat", insuranceAbbr);
                break;
            case "B":
                returnValue = String.format("(%s) Berufsgenossenschaft", insuranceAbbr);
                break;
            case "K":
                returnValue = String.format("(%s) Gesetzliche Versicherung", insuranceAbbr);
                break;
            default:
                break;
        }

        return returnValue;
    }

    /**
     * Extract insurance abbreviation from insurance string representation
     *
     * @param insurance string representation of insurance type
     * @return extracted abbreviation of insurance type
     */
    default String getInsuranceTypeAbbreviation(final String insurance) {
        String returnValue = "";
        // The match is exact and expects the bare label. An expanded value such as "(P) Privat"
        // returns an empty string.
        switch (insurance) {
            case "Hausärztliche Versorgung":
                returnValue = "H";
                break;
            case "Privat":
                returnValue = "P";
                break;
            case "Berufsgenossenschaft":
                returnValue = "B";
                break;
            case "Gesetzliche Versicherung":
                returnValue = "K";
                break;
            default:
                break;
        }
        return returnValue;
    }
}
