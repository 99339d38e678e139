package de.dalredor.EVAClient.module.fibvier.logic;

import de.dalredor.EVAClient.module.fibvier.FIBVier;
import de.dalredor.EVAClient.module.fibvier.util.FibDatentyp;
import de.dalredor.EVAClient.module.fibvier.util.Labordatentyp;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Stellt Methoden zum Auslesen und bereitstellen der vorhandenen FibData daten
 * bereit.
 */
public interface LaborHandler {

    /**
     * Liefert eine TreeMap aus den benötigten FibDatentypen (GOT, GPT, Platelet
     * Count) Labordaten mit genau übereinstimmendem {@link Date}.
     *
     * @param date
     * @param gotDatentyp
     * @param gptDatentyp
     * @param thrombDatentyp
     * @param laborDaten
     * @return
     * {@code TreeMap} mit den als {@code double}-Werten enthaltenen FIB-Daten
     * zur
     * weiteren
     * Verarbeitung
     */
    public static TreeMap<FibDatentyp, Double> getLaborDatenForCalculation(LocalDate date, Labordatentyp gotDatentyp, Labordatentyp gptDatentyp, Labordatentyp thrombDatentyp, TreeMap<Date, TreeMap<String, String>> laborDaten) {
        // This gives midnight of that day in the default time zone. Only lab entries whose key is
        // exactly that instant will match the compareTo check below.
        Date datum = java.sql.Date.valueOf(date);
        TreeMap<FibDatentyp, Double> laborDatenForCalculation = new TreeMap<>();
        // A type with no value on that date is stored as -1, so the score comes out as not
        // calculated.
        laborDatenForCalculation.put(FibDatentyp.GOT, getSpecificDataValue(gotDatentyp, datum, laborDaten));
        laborDatenForCalculation.put(FibDatentyp.GPT, getSpecificDataValue(gptDatentyp, datum, laborDaten));
        laborDatenForCalculation.put(FibDatentyp.THROMB, getSpecificDataValue(thrombDatentyp, datum, laborDaten));
        return laborDatenForCalculation;
    }

    /**
     * Extrahiert einen konkreten Laborwert im einem spezifischen Datum.
     *
     * @param datentyp der anzuzeigende Laborwert
     * @param date anzuzeigendes Datum
     * @param laborDaten die aus der DB erhaltenen Daten
     * @return der Wert zum Datentyp und Datum
     */
    public static double getSpecificDataValue(Labordatentyp datentyp, Date date, TreeMap<Date, TreeMap<String, String>> laborDaten) {
        String id = datentyp.getId();
        // -1 means no value for this id on the date. If several entries match, the last one read
        // wins.
        double value = -1;
        for (Map.Entry<Date, TreeMap<String, String>> entryData : laborDaten.entrySet()) {
            if (entryData.getKey().compareTo(date) == 0) {
                TreeMap<String, String> data = entryData.getValue();
                for (Map.Entry<String, String> entryZuordnung : data.entrySet()) {
                    String dataDatentyp = entryZuordnung.getKey();
                    // Decimal commas are converted, so "1,5" parses as 1.5.
                    String dataValue = entryZuordnung.getValue().replace(',', '.');
                    if (dataDatentyp != null && dataDatentyp.equals(id) && NumberUtils.isCreatable(dataValue)) {
                        value = Double.parseDouble(dataValue);
                    } else if (dataDatentyp != null && dataDatentyp.equals(id) && !NumberUtils.isCreatable(dataValue)) {
                        value = -2;
                        FIBVier.logger.log(Level.FINE, "Fehler beim Parsen der Laborwerte zu Double.");
                    }
                }
            }
        }

        return value;
    }

    /**
     * Returns the Labordatentyp Object that matches the String Bezeichnung
     * paramater
     *
     * @param bezeichnung :
     * @return datentyp Labordatentyp
     */
    public static Labordatentyp matchStringToLaborDatentyp(String bezeichnung, ArrayList<Labordatentyp> laborDatentypen) {

        String datentypBez;
        Labordatentyp match = null;
        // If several types share the Bezeichnung, the last one wins. The result is null when none
        // matches.
        for (int i = 0; i < laborDatentypen.size(); i++) {
            datentypBez = laborDatentypen.get(i).getBezeichnung();
            if (datentypBez.equals(bezeichnung)) {
                match = laborDatentypen.get(i);
            }
        }
        return match;

    }

    /**
     * Ermittelt alle Einträge zum übergebenen Datum-Typ-Tupel. Die Datumswerte
     * erfolgen anhand der übergebenen TreeMap aller eingetragenen Daten.
     *
     * @param datentyp ausgewählter Labordatentyp
     * @param laborDaten TreeMap mit allen mit dem Patienten assoziierten
     * Labordaten
     * @return TreeMap mit allen Eintragungen zu ausgewähltem Laborwert, Dates
     * werden als LocalDate gespeichert
     */
    public static TreeMap<LocalDate, Double> getAllEntriesPerDatentyp(Labordatentyp datentyp,
            TreeMap<Date, TreeMap<String, String>> laborDaten) {
        //TreeMap mit Localdates statt Date für bessere Handhabung
        TreeMap<LocalDate, Double> datesWithValues = new TreeMap<>();
        // Null arguments skip the scan and fall through to the placeholder entry below.
        if (datentyp != null && laborDaten != null && laborDaten.entrySet() != null) {
            String id = datentyp.getId();
            for (Map.Entry<Date, TreeMap<String, String>> entryData : laborDaten.entrySet()) {
                TreeMap<String, String> data = entryData.getValue();
                // Converted with the system default zone, several timestamps on one day share one
                // key. The map is iterated in ascending order, so the latest value of that day is
                // kept.
                LocalDate date = entryData.getKey().toInstant().
                        atZone(ZoneId.systemDefault()).toLocalDate();
                for (Map.Entry<String, String> entryZuordnung : data.entrySet()) {
                    String dataDatentyp = entryZuordnung.getKey();
                    String dataValue = entryZuordnung.getValue().replace(',', '.').trim();
                    // Entries with an empty key or value are skipped without a log entry. Only
                    // non-numeric values are logged.
                    if (!dataDatentyp.isEmpty() && dataDatentyp.equals(id) && !dataValue.isEmpty() && NumberUtils.isCreatable(dataValue)) {
                        datesWithValues.put(date, Double.valueOf(dataValue));
                    } else if (!dataDatentyp.isEmpty() && !dataValue.isEmpty() && !NumberUtils.isCreatable(dataValue)) {
                        //Fehler beim Parsen/Auslesen
                        FIBVier.logger.log(Level.FINE,
                                "Fehler beim Auslesen des Werts \"" + entryZuordnung.getValue() + "\" vom Datentyp "
                                + datentyp.getBezeichnung() + "als Dezimalzahl.");
                    }
                }
            }
        }
        // The map is never returned empty. The placeholder of today with -1 keeps firstKey working
        // and marks the value as missing for the calculation.
        if (datesWithValues.isEmpty()) {
            datesWithValues.put(LocalDate.now(), -1.0);
        }
        return datesWithValues;
    }

    /**
     * Extrahiert den neuesten Key (LocalDate) aus einer TreeMap.
     *
     * @param allValuesWithDatesPerDatentyp TreeMap
     * @return LocalDate
     */
    public static LocalDate getNewestEntryDate(TreeMap<LocalDate, Double> allValuesWithDatesPerDatentyp) {

        // firstKey throws on an empty map. getAllEntriesPerDatentyp never returns one. Because the
        // keys are sorted, the loop ends on the greatest key.
        LocalDate newestDate = allValuesWithDatesPerDatentyp.firstKey();
        for (Map.Entry<LocalDate, Double> entry : allValuesWithDatesPerDatentyp.entrySet()) {
            if (entry.getKey().isAfter(newestDate)) {
                newestDate = entry.getKey();
            }
        }
        return newestDate;
    }
}
