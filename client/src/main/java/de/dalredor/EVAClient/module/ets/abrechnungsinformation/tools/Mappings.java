package de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Übersetzt Werte der eTerminservice-Antwort und der Abrufverwaltung in Anzeigetexte.
 */
public final class Mappings {

    private Mappings() {
    }

    /**
     * @param errorLevel Fehlergrad der Antwort (FHIR-Schweregrad: fatal, error, warning, information)
     * @return deutscher Text; ein unbekannter Wert bleibt, wie er ist
     */
    public static String mapErrorLevel(String errorLevel) {
        switch (errorLevel == null ? "" : errorLevel.trim().toLowerCase()) {
            case "fatal":
                return "Schwerwiegender Fehler";
            case "error":
                return "Fehler";
            case "warning":
                return "Warnung";
            case "information":
                return "Information";
            default:
                return errorLevel;
        }
    }

    /**
     * @param since Datum des letzten erfolgreichen Abrufs als JJJJMMTT
     * @return TT.MM.JJJJ, "" ohne oder mit ungültigem Datum
     */
    public static String mapSince(String since) {
        if (since == null || since.isBlank()) {
            return "";
        }
        try {
            return LocalDate.parse(since.trim(), DateTimeFormatter.BASIC_ISO_DATE).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (DateTimeParseException e) {
            return "";
        }
    }
}
