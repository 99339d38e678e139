package de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools;

import java.time.LocalDate;
import java.time.LocalTime;

public final class Converters {

    private Converters() {
    }

    /**
     * Diese Methode wird benötigt um erhaltenes Datum vom String-Format zu parsen.
     * @param input Das zu konvertierende Datum
     * @return Das konvertierte Datum in Java-Standards
     */
    public static LocalDate convertToLocalDate(final String input) {
        // Expects the ISO form yyyy-MM-dd. Any other form throws DateTimeParseException.
        return LocalDate.parse(input);
    }

    /**
     * Diese Methode wird benötigt um erhaltenen Zeit vom String-Format zu parsen.
     * @param input Die zu konvertierende Zeit
     * @return Die konvertierte Zeit in Java-Standards
     */
    public static LocalTime convertToLocalTime(final String input) {
        // Accepts ISO times such as 08:30 or 08:30:15. Any other form throws
        // DateTimeParseException.
        return LocalTime.parse(input);
    }
}
