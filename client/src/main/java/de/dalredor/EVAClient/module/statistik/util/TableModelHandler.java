/*
 * Builds the Swing table models for four statistics tables from text replies to EVA connector
 * commands. Each create…TableModelFromDB method calls its matching get…DataFromDB method. That
 * method sends one command per entry in dates, splits the reply on newlines and on the "$?"
 * separator, and returns a two-element list of row data and column names. The create method
 * converts the rows to arrays and wraps them in a MyTableModel whose getColumnClass shifts indexes
 * by one when a leading period column exists. The getLSDataFromDB path also resets and refills
 * many static fields of Statistik, including the case-count maps filled by fillAKZFallMap and
 * fillBSFallMap and the storno and EBM sum maps, so other code should read them only after it has
 * run for the same period.
 */
package de.dalredor.EVAClient.module.statistik.util;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.table.MyTableModel;
import de.dalredor.EVAClient.module.statistik.gui.table.ZeitprofilTableModel;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.table.TableModel;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.threeten.extra.Interval;
import org.threeten.extra.YearQuarter;

/**
 * Handler fuer Darstellung der Daten in Tabellen {@link TableModel}.
 *
 */
public class TableModelHandler {
    
    /** Formatiert einen internen Datums-String fuer einen Nachrichtentext; bei Fehler wird das Datum unveraendert zurueckgegeben */
    private static String formatDateForMessage(String type, String date, String timePeriod) {
        // Any RuntimeException from the formatter, and a null or empty result, fall back to the
        // raw date, so a formatting problem does not replace the error being reported and the
        // message still names the period.
        try {
            String formatted = Misc.getFormattedDateforView(type, date, timePeriod);
            return formatted != null && !formatted.isEmpty() ? formatted : date;
        }
        catch (RuntimeException ex) {
            // Fallback: unformatiertes Datum
            return date;
        }
    }

    /** Liefert die Werte der angezeigten Zeilen (Indizes ausserhalb von shown werden uebernommen) */
    private static String[] shownValues(String[] values, boolean[] shown) {
        // Keeps each value whose index is marked true in shown, plus every index at or beyond
        // shown.length; e.g. values [a, b, c] with shown [true, false] gives [a, c]. The distinct
        // counts in getLSDataFromDB use it so rows hidden by the EBM mode are not counted.
        List<String> result = new ArrayList<>();
        for (int k = 0; k < values.length; k++) {
            if (k >= shown.length || shown[k]) {
                result.add(values[k]);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Erzeugt die Datenbasis fuer die Leistungsstatistik-Statistik-Tabelle fuer die angegebene(n) Zeit-Auswahl.
     *
     * @param timePeriod Zeit-Auswahl (Kombo Box)
     * @param dates Zeitraum fuer die Daten (Array mit einem Element fuer einen einzelnen Zeitraum)
     * @return Tabellen-Model mit Zeilen und Spalten. Jede Zeile bedeutet eine Ziffer und jede Spalte steht fuer eine Kenngroesse einer Leistungsstatistik Ziffer
     * @throws MumpsExecuteException
     */
    public static TableModel createLSTableModelFromDB(String timePeriod, final String[] dates) throws MumpsExecuteException {

        List<String> columnNames;
        List<List<Object>> data;
        // Besides returning rows and names, getLSDataFromDB resets and refills static Statistik
        // fields, so building this model changes shared state that other views read.
        List<List> wholeData = getLSDataFromDB(timePeriod, dates);
        data = wholeData.get(0);
        columnNames = (List<String>)wholeData.get(1);

        // Each row list becomes its own array, keeping whatever length that row has, because the
        // data rows, storno rows and total row are built by different code paths.
        Object[][] dataArray = new Object[data.size()][];
        for (int i = 0; i < data.size(); i++) {
            List<Object> row = data.get(i);
            dataArray[i] = row.toArray(new Object[row.size()]);
        }
        // The anonymous subclass declares a type per column so a JTable can pick matching
        // renderers and a row sorter can compare numbers numerically instead of as text; the
        // captured dates array decides whether a period column comes first.
        MyTableModel tm = new MyTableModel(dataArray, columnNames.toArray(new Object[columnNames.size()])) {

            @Override
            @SuppressWarnings("fallthrough")
            public Class<?> getColumnClass(int columnIndex) {
                // With more than one period the rows start with a period cell, so subtracting one
                // maps that column to -1 and keeps cases 0 to 13 aligned with the single-period
                // layout; e.g. column 6 becomes case 5, Integer.
                if (dates.length > 1) {
                    columnIndex--;
                }
                // The cases follow the column order added in getLSDataFromDB, so adding or moving
                // a column there needs the same change here.
                switch (columnIndex) {
                    case -1:
                        return Object.class;    
                    case 0:
                        return String.class; // Gebuehrenordnung
                    case 1:
                        return String.class; // AKZ
                    case 2:
                        return String.class; // Arzt
                    case 3:
                        return String.class; // BS
                    case 4:
                        return String.class; // Ziffer
                    case 5:
                        return Integer.class; // Anzahl Ziffer
                    case 6:
                        return Double.class; // Punkte
                    case 7:
                        return Double.class; // Euro
                    case 8:
                        return Double.class; // Punkte pro Fall
                    case 9:
                        return Double.class; // Euro pro Fall
                    case 10:
                        return Integer.class; // in Faelen
                    case 11:
                        return String.class; // Haeufigkeit der Ziffer pro Fall
                    case 12:
                        return String.class; // RLV
                    case 13:
                        return String.class; // Ziffern Beschreibung
                    // Indexes past the known columns go to the superclass, while a negative index
                    // that is not the shifted period column is rejected.
                    default:
                        if (columnIndex < 0) {
                            throw new IllegalArgumentException("Incorrect column index");
                        }
                        return super.getColumnClass(columnIndex);
                }
            }
        };
        return tm;
    }

    /**
     * Erzeugt die Datenbasis fuer die Leistungsstatistik-Statistik-Tabelle fuer die gewaehlte oder angegebene(n) Zeit-Auswahl.
     *
     * @param timePeriod Zeit-Auswahl (Kombo Box)
     * @param dates Zeitraum fuer die Daten (Array mit einem Element fuer einen einzelnen Zeitraum)
     * @return Liste mit zwei Elementen: der erste Eintrag ist der Daten-Rahmen und der zweite Eintrag ist eine Liste der Kolonnen-Namen ({@link String}))
     * @throws MumpsExecuteException
     */
    public static List<List> getLSDataFromDB(String timePeriod, String[] dates) throws MumpsExecuteException {

        // Only the first character of the period label is sent, e.g. "Quartal" becomes "Q"; an
        // empty label makes substring throw.
        String tp = timePeriod.substring(0, 1);
        List<String> columnNames = new ArrayList<>();
        List<List> lsData = new ArrayList<>();

        // The period column exists only for multi-period requests, which is why each
        // getColumnClass in this class subtracts one in that case.
        if (dates.length > 1) {
            columnNames.add("Zeitraum");
        }
        columnNames.add("Gebührenordnung");
        columnNames.add("AKZ");
        columnNames.add("Arzt");
        columnNames.add("Betriebsstätte");
        columnNames.add("Ziffer");
        columnNames.add("Anzahl Ziffer");
        columnNames.add("Punkte");
        columnNames.add("Euro");
        columnNames.add("Punkte pro Fall");
        columnNames.add("Euro pro Fall");
        columnNames.add("In Fällen");
        columnNames.add("Häufigkeit der Ziffer pro Fall");
        columnNames.add("RLV");
        columnNames.add("Ziffern Beschreibung");
        // The column names are published to Statistik before any query runs, so they are set even
        // when a later step throws.
        Statistik.setLsTableColumnNames(columnNames);
        // The storno and total fields are cleared first because only a single-period run that
        // finds storno data, or builds the total row, sets them again below; without the reset,
        // values from an earlier run would stay visible.
        Statistik.bsGoaeGesamtsummeMap = null;
        Statistik.bsStornoMap = null;
        Statistik.akzGoaeGesamtsummeMap = null;
        Statistik.akzStornoMap = null;
        Statistik.akzGoaePunkteSummeMap = null;
        Statistik.akzGoaeAnzahlZifferMap = null;
        Statistik.goaeGesamtsummeGross = null;
        Statistik.goaeStornoGesamt = null;
        Statistik.absoluteGesamtsummeGross = null;

        List<List<Object>> data = new ArrayList<>();

        // Every period is queried in turn and its rows are appended to the same list, so with
        // several dates all rows share one table and are told apart by the period cell.
        for (String date : dates) {
            // Mindestens 16 Spalten muessen kommen, sonst Exception
            String getCommand = "W $$GETDATA^LS(\"" + tp + "\",\"" + date + "\")";
            String get = "";
            // A failed call is only logged; get then stays empty, splitting it gives one element,
            // and the length check below throws MumpsExecuteException naming the period.
            try {
                get = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), getCommand);
            }
            catch (RemoteException | MumpsExecuteException ex) {
                Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }

            // Spalten des Ergebnisses
            String[] spalten = get.split("\n");
            // Each reply line is one column of the result with one "$?"-separated value per
            // record, and record 0 is used only for the distinct counts, since the main loop
            // starts at record 1.
            if (spalten.length < 16) {
                throw new MumpsExecuteException("Keine oder unvollständige Daten von der Datenbank erhalten (Leistungs-Statistik, "
                        + timePeriod + " " + formatDateForMessage("Leistungs-Statistik", date, timePeriod) + ").");
            }
            // Array index i in every column array refers to the same record i, which is why all
            // columns are indexed with the same loop variable below.
            String[] go = spalten[0].trim().split("\\$\\?"); // 0 Gebuehrenordnung
            String[] fges = spalten[1].trim().split("\\$\\?"); // 1 Faelle gesamt
            String[] ziffer = spalten[2].trim().split("\\$\\?"); // 2 Ziffer
            String[] ppz = spalten[3].trim().split("\\$\\?"); // 3 Punkte pro Ziffer
            String[] epz = spalten[4].trim().split("\\$\\?"); // 4 Euro pro Ziffer
            String[] akz = spalten[5].trim().split("\\$\\?"); // 5 Abrechnungskennzeichen
            String[] arzt = spalten[6].trim().split("\\$\\?"); // 6 Arzt
            String[] bs = spalten[7].trim().split("\\$\\?"); // 7 Betriebsstaette
            spalten[8].trim().split("\\$\\?"); // 8 wird nicht verwendet
            String[] anzziffer = spalten[9].trim().split("\\$\\?"); // 9 Anzahl Ziffer
            String[] infall = spalten[10].trim().split("\\$\\?"); // 10 In Faellen
            String[] zifBeschr = spalten[11].trim().split("\\$\\?"); // 11 Ziffer-Beschreibung
            String[] rlv = spalten[12].split("\\$\\?"); // 12 Regelleistungsvolumen
            String[] fachg = spalten[13].split("\\$\\?"); // 13 Fachgruppendurchschnitt
            String[] punkte = spalten[14].split("\\$\\?"); // 14 Summe Punkte
            String[] euro = spalten[15].split("\\$\\?"); // 15 Summe Euros
            // Zusatzberechnungen
            // Anzahl der Zeilen entspricht Laenge der Spalte 0
            int zeilen = go.length;
            // Zur Sicherheit: Pruefen, ob die Anzahl der Spalten fuer alle zu verwendenden Daten stimmen
            // (spalten[8] wird gar nicht verwendet)
            for (String[] pflichtSpalte : new String[][] { fges, ziffer, ppz, epz, akz, anzziffer, infall,
                    zifBeschr, rlv, fachg, punkte, euro }) {
                // Only a column shorter than go is rejected; longer ones are accepted and their
                // extra values ignored. arzt and bs are not part of this check, so their accesses
                // below are guarded and fall back to an empty string.
                if (pflichtSpalte.length < zeilen) {
                    throw new MumpsExecuteException("Unvollständige oder inkonsistente Daten von der Datenbank erhalten (Leistungs-Statistik, "
                            + timePeriod + " " + formatDateForMessage("Leistungs-Statistik", date, timePeriod) + ").");
                }
            }

            // Ergebnis-Tabelle wird zeilenweise entsprechend der internen Datenbank-Sätze befüllt
            int sumFges = 0;
            // Running totals for the total row; sumEuro is later reduced by the storno amounts
            // while sumEuroGross is not, so after the storno block the two differ by exactly the
            // storno total.
            int sumAnzziffer = 0;
            double sumPunkte = 0;
            double sumEuro = 0;
            double sumPPF = 0;
            double sumEPF = 0;
            double pf;
            double ef;
            double sumEuroGross = 0;
            // Holds the first GOAE label seen in this period; the storno rows reuse it so they
            // show the same first-column text, including its case count.
            String goaeGroupLabel = null;
            // GOAE-Summen pro BSNR und pro AKZ (Euro, Punkte, Anzahl Ziffer) fuer die Storno-Zeilen
            // nach der Hauptschleife
            Map<String, Double> bsGoaeEuroMap = new HashMap<>();
            // These maps, keyed by BSNR or by the HTML-escaped AKZ, collect GOAE rows only; the
            // main loop fills them and the storno block after it reads them.
            Map<String, Double> bsGoaePunkteMap = new HashMap<>();
            Map<String, Integer> bsGoaeAnzahlZifferMap = new HashMap<>();
            // Remembers the first raw BS value per BSNR, used later to build the bsFallMap key
            // "GOAE," plus that value.
            Map<String, String> bsnrToInternerCode = new HashMap<>();
            Map<String, Double> akzGoaeEuroMap = new HashMap<>();
            Map<String, Double> akzGoaePunkteMap = new HashMap<>();
            Map<String, Integer> akzGoaeAnzahlZifferMap = new HashMap<>();
            // Stores, per AKZ, the AKZ, doctor and BS cells of its first GOAE row, so the AKZ
            // storno rows can repeat those three cells.
            Map<String, List<Object>> akzZeilenVorlageMap = new HashMap<>();
            // A missing EBM parameter counts as 0, while a value that is not an integer makes
            // parseInt throw.
            int ebmMode = Integer.parseInt(Statistik.lsParams.get("EBM") != null ? Statistik.lsParams.get("EBM").trim() : "0");
            // Wert: 0/1: EBM weglassen; 2: BMAE und EGO weglassen;
            // 3: alle anzeigen, EBM zusaetzlich in eigenen Maps summiert und nicht in der Gesamtsumme
            if (ebmMode == 3) {
                // EBM-Summen (Anzahl Ziffer, Punkte, Euro) pro AKZ, Arzt und BS
                Statistik.akzEbmNumericMap = new HashMap<>();
                // The three EBM maps are replaced only in mode 3, once for each period processed;
                // their keys join a measure name and the AKZ, doctor or BS, e.g. "Punkte,A1".
                Statistik.arztEbmNumericMap = new HashMap<>();
                Statistik.bsEbmNumericMap = new HashMap<>();
            }
            // Anzahl unterschiedlicher Werte ohne Kopfzeile 0 (nur angezeigte Zeilen)
            boolean[] shown = new boolean[zeilen];
            // Visibility uses the same test as the main loop: a mode below 2 hides EBM rows, mode
            // 2 shows EBM but hides BMAE and EGO, mode 3 or higher shows all rows. Row 0 is always
            // kept so its header value can be counted and then subtracted.
            for (int k = 0; k < zeilen; k++) {
                shown[k] = k == 0 || ((ebmMode >= 2 || !go[k].equals("EBM")) && !(ebmMode == 2 && (go[k].equals("BMAE") || go[k].equals("EGO"))));
            }
            String[] akzShown = shownValues(akz, shown);
            // Each distinct count subtracts one for the header value of row 0; e.g. shown AKZ
            // values [H, A1, A2, A1] give 3 distinct values minus 1 = 2.
            Long countAnzAKZ = Stream.of(akzShown).distinct().count() - 1;
            Long countAnzArzt = Stream.of(shownValues(arzt, shown)).distinct().count() - 1;
            Long countAnzBS = Stream.of(shownValues(bs, shown)).distinct().count() - 1;
            // Sonderfall: "OAKZ" nicht mitzaehlen
            if (Arrays.stream(akzShown).anyMatch(akzValue -> "OAKZ".equals(akzValue))) {
                countAnzAKZ--;
                countAnzArzt--;
                countAnzBS--;
            }
            // The Ziffer count only subtracts the header value.
            Long countAnzZif = Stream.of(shownValues(ziffer, shown)).distinct().count() - 1;
            // Hauptschleife
            for (int i = 1; i < zeilen; i++) {
                // Same rule as shown[]; a hidden record produces no table row, no GOAE or EBM sums
                // and no contribution to the totals.
                if ((ebmMode >= 2 || !go[i].equals("EBM")) && !(ebmMode == 2 && (go[i].equals("BMAE") || go[i].equals("EGO")))) {
                    List<Object> lineData = new ArrayList<>();
                    // Multi-period rows start with a typed period value parsed from date, so the
                    // period column sorts by time rather than by text.
                    if (dates.length > 1) {
                        switch (timePeriod) {
                            case "Tag":
                                // Day dates are yyyyMMdd, e.g. "20190315" becomes 2019-03-15.
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.GERMAN);
                                LocalDate day = LocalDate.parse(date, formatter);
                                lineData.add(day);
                                break;
                            case "Monat":
                                // Month dates are yyyyMM, e.g. "201903" becomes 2019-03.
                                formatter = DateTimeFormatter.ofPattern("yyyyMM", Locale.GERMAN);
                                YearMonth month = YearMonth.parse(date, formatter);
                                lineData.add(month);
                                break;
                            case "Quartal":
                                // Quarter dates are the year followed by the quarter digit, e.g.
                                // "20191" becomes "2019-Q1" for YearQuarter.parse.
                                String parseQuarter = date.substring(0,4) + "-Q" + date.substring(4,5);
                                YearQuarter quarter = YearQuarter.parse(parseQuarter);
                                lineData.add(quarter);
                                break;
                            case "Jahr":
                                // Year dates are four digits, parsed into a Year.
                                formatter = DateTimeFormatter.ofPattern("yyyy", Locale.GERMAN);
                                Year year = Year.parse(date, formatter);
                                lineData.add(year);
                                break;
                            case "Zeitraum":
                                // Custom ranges hold two yyyyMMdd values back to back, e.g.
                                // "2019010120190331" gives 2019-01-01 and 2019-03-31, both at
                                // midnight UTC; Interval.of throws if the end lies before the
                                // start.
                                formatter = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.GERMAN);
                                LocalDate dateStart = LocalDate.parse(date.substring(0, 8), formatter);
                                LocalDate dateEnd = LocalDate.parse(date.substring(8, 16), formatter);
                                Instant instantStart = dateStart.atStartOfDay().toInstant(ZoneOffset.UTC);
                                Instant instantEnd = dateEnd.atStartOfDay().toInstant(ZoneOffset.UTC);
                                Interval period = Interval.of(instantStart, instantEnd);
                                lineData.add(period);
                                break;
                        }
                    }

                    // The fee-schedule cell shows the schedule and its total case count on two
                    // lines; Swing labels render text starting with <html> as markup.
                    String gebord = "<html>" + go[i] + " <br>Fälle gesamt: " + fges[i] + "</html>";
                    lineData.add(gebord);
                    if (goaeGroupLabel == null && go[i].equals("GOAE")) {
                        goaeGroupLabel = gebord;
                    }
                    // The AKZ is HTML-escaped because it is inserted into markup; the escaped form
                    // is also the key of every AKZ map, matching the escaping in fillAKZFallMap
                    // and for the storno AKZ names.
                    String akzEscaped = StringEscapeUtils.escapeHtml4(akz[i]);
                    // Doctor and BS values are guarded because they were not length-checked above;
                    // a missing value shows as empty text.
                    String akzInfo = "<html>AKZ: " + akzEscaped + (arzt.length > i ? " <br>" + arzt[i] : "") + " <br>Betriebsstätte: " + (bs.length >= zeilen ? bs[i] : "") + "</html>";
                    lineData.add(akzInfo); // akz
                    // LANR and BSNR come from DataSourceHandler, based on the raw AKZ and BS
                    // values rather than the escaped ones.
                    String lanr = DataSourceHandler.getLANR(akz[i]);
                    String arztInfo = "<html>Name: " + (arzt.length > i ? arzt[i] : "") + " <br>LANR: " + lanr + "</html>";
                    lineData.add(arztInfo); // arzt
                    String bsnr = DataSourceHandler.getBSNR(bs.length >= zeilen ? bs[i] : "");
                    String bsInfo = "<html>Betriebsstätte: " + (bs.length > i ? bs[i] : "") + " <br>BSNR: " + bsnr + "</html>";
                    lineData.add(bsInfo); // bs
                    // The per-Ziffer euro value is rounded to two decimals for display, e.g.
                    // 12.3456 gives 1234.56, rounds to 1235, then 12.35.
                    double epzRounded = Math.round(Double.parseDouble(epz[i]) * 100.0) / 100.0;
                    String zif = "<html>" + ziffer[i] + " <br>Punkte: " + ppz[i] + " <br>EUR: " + epzRounded + " €</html>";
                    lineData.add(zif); // ziffer
                    // Numeric cells keep Integer and Double types to match getColumnClass. The
                    // rounded values are for display; the unrounded punkteDouble and euroDouble
                    // feed the GOAE maps and the totals, while the EBM maps add rounded values.
                    lineData.add(Integer.valueOf(anzziffer[i])); // anzahl ziffer
                    double punkteDouble = Double.parseDouble(punkte[i]);
                    lineData.add(Double.valueOf(Math.round(punkteDouble * 100.0) / 100.0)); // punkte
                    double euroDouble = Double.parseDouble(euro[i]);
                    lineData.add(Double.valueOf(Math.round(euroDouble * 100.0) / 100.0)); // euro
                    // Gesamtsumme BS (ueber alle AKZ dieser BS) und AKZ: fuer GOAE
                    if (go[i].equals("GOAE")) {
                        bsGoaeEuroMap.merge(bsnr, euroDouble, Double::sum);
                        bsGoaePunkteMap.merge(bsnr, punkteDouble, Double::sum);
                        bsGoaeAnzahlZifferMap.merge(bsnr, Integer.parseInt(anzziffer[i]), Integer::sum);
                        // putIfAbsent keeps the first row's values, so later GOAE rows with the
                        // same key do not change the stored BS value or row template.
                        bsnrToInternerCode.putIfAbsent(bsnr, bs.length >= zeilen ? bs[i] : "");
                        akzGoaeEuroMap.merge(akzEscaped, euroDouble, Double::sum);
                        akzGoaePunkteMap.merge(akzEscaped, punkteDouble, Double::sum);
                        akzGoaeAnzahlZifferMap.merge(akzEscaped, Integer.parseInt(anzziffer[i]), Integer::sum);
                        akzZeilenVorlageMap.putIfAbsent(akzEscaped, List.of(akzInfo, arztInfo, bsInfo));
                    }
                    // EBM-Werte im Modus 3 summieren
                    if (ebmMode == 3 && go[i].equals("EBM")) {
                        String arztKey = arzt.length > i ? arzt[i] : "";
                        String bsKey = bs.length >= zeilen ? bs[i] : "";
                        double roundedPunkte = Math.round(punkteDouble * 100.0) / 100.0;
                        double roundedEuro = Math.round(euroDouble * 100.0) / 100.0;
                        int anzahlZiffer = Integer.parseInt(anzziffer[i]);
                        // AKZ
                        Statistik.akzEbmNumericMap.merge("Anzahl Ziffer," + akzEscaped, (double) anzahlZiffer, Double::sum);
                        Statistik.akzEbmNumericMap.merge("Punkte," + akzEscaped, roundedPunkte, Double::sum);
                        Statistik.akzEbmNumericMap.merge("Euro," + akzEscaped, roundedEuro, Double::sum);
                        // Arzt
                        Statistik.arztEbmNumericMap.merge("Anzahl Ziffer," + arztKey, (double) anzahlZiffer, Double::sum);
                        Statistik.arztEbmNumericMap.merge("Punkte," + arztKey, roundedPunkte, Double::sum);
                        Statistik.arztEbmNumericMap.merge("Euro," + arztKey, roundedEuro, Double::sum);
                        // BS
                        Statistik.bsEbmNumericMap.merge("Anzahl Ziffer," + bsKey, (double) anzahlZiffer, Double::sum);
                        Statistik.bsEbmNumericMap.merge("Punkte," + bsKey, roundedPunkte, Double::sum);
                        Statistik.bsEbmNumericMap.merge("Euro," + bsKey, roundedEuro, Double::sum);
                    }
                    // Per-case values divide by the case count of the record's fee schedule, e.g.
                    // 1500 points over 30 cases gives 50.0.
                    pf = punkteDouble / Double.parseDouble(fges[i]); // punkte pro fall
                    lineData.add(Double.valueOf(Math.round(pf * 100.0) / 100.0));
                    ef = euroDouble / Double.parseDouble(fges[i]); // euro pro fall
                    lineData.add(Double.valueOf(Math.round(ef * 100.0) / 100.0));
                    lineData.add(Integer.valueOf(infall[i])); // in faellen
                    // Frequency is the number of Ziffern per case in percent, e.g. 12 Ziffern over
                    // 40 cases gives 30.0 %.
                    double f = (Double.parseDouble(anzziffer[i]) / Double.parseDouble(fges[i])) * 100; // haeufigkeit der ziffer pro fall
                    double fRounded = Math.round(f * 100.0) / 100.0;
                    String frequency;
                    double doubleFachg = 0;
                    double abweichung = 0;
                    // Without a numeric group average, the cell keeps dashes for both the average
                    // and the deviation.
                    frequency = "<html>" + fRounded + " % <br>Fachgruppe: - <br>Abweichung: -</html>";
                    // The deviation is relative to the group average and is computed from the
                    // unrounded frequency, e.g. 30 % against 25 % gives (30 / 25 - 1) * 100 = 20.0
                    // %.
                    if (NumberUtils.isCreatable(fachg[i])) {
                        doubleFachg = Double.parseDouble(fachg[i]);
                        abweichung = (f / doubleFachg - 1) * 100;
                        double abweichungRounded = Math.round(abweichung * 100.0) / 100.0;
                        double doubleFachgRounded = Math.round(doubleFachg * 100.0) / 100.0;
                        frequency = "<html>" + fRounded + " % <br>Fachgruppe: " + doubleFachgRounded + " % <br>Abweichung: " + abweichungRounded + " %</html>";
                    }
                    lineData.add(frequency);
                    lineData.add(rlv[i]); // RLV
                    lineData.add(zifBeschr[i]); // Beschreibung
                    data.add(lineData);
                    // Summen-Berechnung (EBM nur im Modus 2)
                    if ((ebmMode >= 2 && ebmMode != 3) || !go[i].equals("EBM")) {
                        // Each record repeats its schedule's total case count, so it is added only
                        // when the schedule differs from record i - 1, e.g. GOAE 40, GOAE 40, BMAE
                        // 25 gives 65. Record i - 1 is used even when it was hidden, and for i = 1
                        // it is the header record.
                        if (!go[i].equals(go[i - 1])) { // Gebuehrenordnung hat sich geaendert
                            // Faelle
                            sumFges = sumFges + Integer.parseInt(fges[i]);
                        }
                        // Anzahl Ziffer
                        sumAnzziffer += Integer.parseInt(anzziffer[i]);
                        // Punkte
                        sumPunkte += punkteDouble;
                        // Euro
                        sumEuro += euroDouble;
                        sumEuroGross += euroDouble;
                    }
                }
            } // zeilen-Ende (Schleife)
            // Fallzahlen pro AKZ einlesen
            fillAKZFallMap(tp,date);
            // Fallzahlen pro BS einlesen
            fillBSFallMap(tp,date);
            // Stornosummen ruecksaldieren und Gebuehrenordnungs-Gesamtsumme (nur bei einzelnem Zeitraum)
            double sumStorno = 0;
            // Storno rows and the Statistik storno fields are produced only for a single period,
            // and fillBSFallMap must already have run because the per-case values below read
            // bsFallMap.
            if (dates.length == 1) {
                String goaeLabel;
                // Each entry pairs a BS key with a storno amount; the lookups below expect these
                // keys to equal the BSNR keys of the main loop, and an unknown key yields zero
                // sums, zero cases and an empty internal BS value.
                Map<String, Double> stornoProBS = DataSourceHandler.getStornoProBS(tp,date);
                if (!stornoProBS.isEmpty()) {
                    // Gebuehrenordnung-Label fuer Storno-Zeilen (GOAE-Label oder Ersatz)
                    goaeLabel = goaeGroupLabel != null ? goaeGroupLabel : "<html>GOAE<br>Fälle gesamt: 0</html>";
                    // The per-BS GOAE euro sums and storno amounts are published only when storno
                    // data exists; otherwise both stay null from the reset above.
                    Statistik.bsGoaeGesamtsummeMap = bsGoaeEuroMap;
                    Statistik.bsStornoMap = stornoProBS;
                    for (Map.Entry<String, Double> entry : stornoProBS.entrySet()) {
                        String bsName = entry.getKey();
                        // The amount is made negative whatever sign it arrives with, e.g. 120 and
                        // -120 both become -120, and it is shown in the Euro column of the row.
                        double stornoBetrag = -Math.abs(entry.getValue());
                        double gesamtsummeBS = bsGoaeEuroMap.getOrDefault(bsName, 0.0);
                        double punkteSummeBS = bsGoaePunkteMap.getOrDefault(bsName, 0.0);
                        int anzahlZifferBS = bsGoaeAnzahlZifferMap.getOrDefault(bsName, 0);
                        String internerCode = bsnrToInternerCode.getOrDefault(bsName, "");
                        // The case count uses the key "GOAE," plus the first raw BS value seen for
                        // this BSNR. A null map, missing key or zero count makes both per-case
                        // values 0; otherwise e.g. 800 points over 20 cases gives 40.0.
                        Integer fallzahlBS = (Statistik.bsFallMap != null) ? Statistik.bsFallMap.get("GOAE," + internerCode) : null;
                        double punktePerFall = (fallzahlBS != null && fallzahlBS > 0) ? Math.round(punkteSummeBS / fallzahlBS * 100.0) / 100.0 : 0;
                        double euroPerFall = (fallzahlBS != null && fallzahlBS > 0) ? Math.round(gesamtsummeBS / fallzahlBS * 100.0) / 100.0 : 0;
                        // Zeile
                        List<Object> stornoLineData = new ArrayList<>();
                        stornoLineData.add(goaeLabel);
                        stornoLineData.add("AKZ-übergreifend (inkl. Storno)"); // AKZ (keine echte AKZ, nur Anzeige)
                        stornoLineData.add("Arzt-übergreifend (inkl. Storno)"); // Arzt (keine echte Arzt-Kennung, nur Anzeige)
                        // The storno key is shown as both the BS and the BSNR because no separate
                        // BS name is looked up for it.
                        String bsInfo = "<html>Betriebsstätte: " + bsName + " <br>BSNR: " + bsName + "</html>";
                        stornoLineData.add(bsInfo);
                        stornoLineData.add("<html>Ziffern gesamt<br>(inkl. Storno)</html>"); // Ziffer (Label)
                        stornoLineData.add(Integer.valueOf(anzahlZifferBS));
                        stornoLineData.add(Double.valueOf(Math.round(punkteSummeBS * 100.0) / 100.0));
                        stornoLineData.add(Double.valueOf(stornoBetrag));
                        stornoLineData.add(Double.valueOf(punktePerFall));
                        stornoLineData.add(Double.valueOf(euroPerFall));
                        stornoLineData.add(Integer.valueOf(fallzahlBS != null ? fallzahlBS : 0));
                        stornoLineData.add("-"); // Haeufigkeit (nicht sinnvoll auf BS-Ebene)
                        stornoLineData.add("-"); // RLV (nicht sinnvoll auf BS-Ebene)
                        stornoLineData.add("Ziffern gesamt");
                        data.add(stornoLineData);
                        // Gesamtsumme um Storno korrigieren
                        sumEuro = sumEuro + stornoBetrag;
                        sumStorno += Math.abs(entry.getValue());
                    }
                    // Summenzeilen fuer AKZ mit Storno (Werte 0)
                    Map<String, Double> stornoProAKZ = new HashMap<>();
                    // Storno AKZ names are escaped the same way as the AKZ keys of the main loop,
                    // so lookups in the template map match, and the amounts are merged as absolute
                    // values.
                    DataSourceHandler.getStornoProAKZ(tp,date).forEach((akzName, storno) ->
                            stornoProAKZ.merge(StringEscapeUtils.escapeHtml4(akzName), Math.abs(storno), Double::sum));
                    Statistik.akzGoaeGesamtsummeMap = akzGoaeEuroMap;
                    Statistik.akzGoaePunkteSummeMap = akzGoaePunkteMap;
                    Statistik.akzGoaeAnzahlZifferMap = akzGoaeAnzahlZifferMap;
                    Statistik.akzStornoMap = stornoProAKZ;
                    // Only an AKZ that has a GOAE row template gets a zero-valued summary row;
                    // storno AKZ values without any GOAE row in this result are skipped.
                    for (String akzKey : stornoProAKZ.keySet()) {
                        List<Object> vorlage = akzZeilenVorlageMap.get(akzKey);
                        if (vorlage == null) {
                            continue;
                        }
                        List<Object> akzLineData = new ArrayList<>();
                        akzLineData.add(goaeLabel);
                        akzLineData.add(vorlage.get(0));
                        akzLineData.add(vorlage.get(1));
                        akzLineData.add(vorlage.get(2));
                        akzLineData.add("<html>Ziffern gesamt<br>(inkl. Storno)</html>");
                        akzLineData.add(Integer.valueOf(0)); // Anzahl Ziffer
                        akzLineData.add(Double.valueOf(0.0)); // Punkte
                        akzLineData.add(Double.valueOf(0.0)); // Euro
                        akzLineData.add(Double.valueOf(0.0)); // Punkte pro Fall
                        akzLineData.add(Double.valueOf(0.0)); // Euro pro Fall
                        akzLineData.add(Integer.valueOf(0)); // In Fällen
                        akzLineData.add("-"); // Haeufigkeit
                        akzLineData.add("-"); // RLV (nicht sinnvoll bei Summenzeile)
                        akzLineData.add("Ziffern gesamt");
                        data.add(akzLineData);
                    }
                    // GOAE-Gesamtsumme ohne Storno
                    Statistik.goaeGesamtsummeGross = bsGoaeEuroMap.values().stream().mapToDouble(Double::doubleValue).sum();
                    Statistik.goaeStornoGesamt = sumStorno;
                }
            }
            // Gesamtzeile entfernen Parameter "OHNE,GESAMT" mit Perioden-Code
            String ohneGesamtsum = Statistik.lsParams.get("OHNE,GESAMT") != null ? Statistik.lsParams.get("OHNE,GESAMT").trim() : "";
            if ((dates.length == 1) && (!ohneGesamtsum.contains(tp))) {
                List<Object> sumLineData = new ArrayList<>();
                sumLineData.add("Fälle gesamt: " + sumFges);
                sumLineData.add("Anzahl unterschiedlicher AKZ: " + countAnzAKZ);
                sumLineData.add("Anzahl unterschiedlicher Ärzte: " + countAnzArzt);
                sumLineData.add("Anzahl unterschiedlicher Betriebsstätten: " + countAnzBS);
                sumLineData.add("Anzahl unterschiedlicher Ziffern: " + countAnzZif);
                sumLineData.add(Integer.valueOf(sumAnzziffer));
                sumLineData.add(Double.valueOf(sumPunkte)); // Full precision
                sumLineData.add(Double.valueOf(sumEuro)); // Full precision
                // The gross euro total ignores storno and is published only when the total row is
                // built.
                Statistik.absoluteGesamtsummeGross = sumEuroGross;
                // Per-case totals divide by the summed case count, and sumEPF uses sumEuro after
                // storno, e.g. 880 euro over 40 cases gives 22.0.
                sumPPF = sumPunkte / sumFges; 
                sumLineData.add(Double.valueOf(sumPPF)); // Full precision
                sumEPF = sumEuro / sumFges;
                sumLineData.add(Double.valueOf(sumEPF)); // Full precision
                sumLineData.add(Integer.valueOf(sumFges));
                sumLineData.add("-");
                data.add(sumLineData);
            }
            // END Ergebnis-Tabelle
        }
        // The data list must come first and the column names second because the create method
        // reads them by index.
        lsData.add(data);
        lsData.add(columnNames);
        return lsData;
    }

    /**
     * Erzeugt die Datenbasis fuer die Fallstatistik-Tabelle
     *
     * @param timePeriod Zeit-Auswahl (Kombo Box)
     * @param dates Zeitraum fuer die Daten (Array mit einem Element fuer einen einzelnen Zeitraum)
     * @return Tabellen-Model mit einer Zeile fuer die Versichertengruppen von Familien-Angehoerigen, Mitgliedern, Rentnern und Ohne Angabe
     * @throws MumpsExecuteException
     */
    public static TableModel createFSTableModelFromDB(String timePeriod, final String[] dates) throws MumpsExecuteException {
        List<String> columnNames;
        List<List<Object>> data;
        // getFSDataFromDB delivers four rows per shown fee-schedule line; this wrapper only
        // converts them and adds the column types.
        List<List> wholeData = getFSDataFromDB(timePeriod, dates);
        data = wholeData.get(0);
        columnNames = (List<String>)wholeData.get(1);

        Object[][] dataArray = new Object[data.size()][];
        for (int i = 0; i < data.size(); i++) {
            List<Object> row = data.get(i);
            dataArray[i] = row.toArray(new Object[row.size()]);
        }
        MyTableModel tm = new MyTableModel(dataArray, columnNames.toArray(new Object[columnNames.size()])) {

            @Override
            @SuppressWarnings("fallthrough")
            public Class<?> getColumnClass(int columnIndex) {
                // Same shift as the other models: the optional period column becomes -1 and the
                // remaining columns line up with the single-period layout.
                if (dates.length > 1) {
                    columnIndex--;
                }
                // Cases 2 to 13 must stay Integer to match the Integer counts and the row sum
                // added in getFSDataFromDB.
                switch (columnIndex) {
                    case -1:
                        return Object.class;
                    case 0:
                        return String.class; // Gebuehrenordnung
                    case 1:
                        return String.class; // Versicherten-Status
                    case 2:
                        return Integer.class; // KR
                    case 3:
                        return Integer.class; // UE
                    case 4:
                        return Integer.class; // NO
                    case 5:
                        return Integer.class; // VE
                    case 6:
                        return Integer.class; // BA
                    case 7:
                        return Integer.class; // PR
                    case 8:
                        return Integer.class; // PS
                    case 9:
                        return Integer.class; // PRk
                    case 10:
                        return Integer.class; // PSk
                    case 11:
                        return Integer.class; // BG
                    case 12:
                        return Integer.class; // Ohne
                    case 13:
                        return Integer.class; // Gesamt
                    default:
                        if (columnIndex < 0) {
                            throw new IllegalArgumentException("Incorrect column index");
                        }
                        return super.getColumnClass(columnIndex);
                }
            }
        };
        return tm;
    }

    /**
     * Erzeugt die Datenbasis fuer die Fallstatistik-Statistik
     * 
     * @param timePeriod Zeit-Auswahl (Kombo Box)
     * @param dates Zeitraum fuer die Daten (Array mit einem Element fuer einen einzelnen Zeitraum)
     * @return Liste mit zwei Elementen: der erste Eintrag ist der Daten-Rahmen und der zweite Eintrag ist eine Liste der Kolonnen-Namen ({@link String}))
     * @throws MumpsExecuteException
     */
    public static List<List> getFSDataFromDB(String timePeriod, String[] dates) throws MumpsExecuteException {

        List<List<Object>> data;
        List<List> fsData;
        List<String> columnNames;

        fsData = new ArrayList<>();
        data = new ArrayList<>();
        columnNames = new ArrayList<>();
        // The names from KR to Ohne are also compared with the codes in the reply, so renaming one
        // of these columns changes which values it receives.
        if (dates.length > 1) {
            columnNames.add("Zeitraum");
        }
        columnNames.add("Gebührenordnung");
        columnNames.add("Vers.-Status");
        columnNames.add("KR");
        columnNames.add("UE");
        columnNames.add("NO");
        columnNames.add("VE");
        columnNames.add("BA");
        columnNames.add("PR");
        columnNames.add("PS");
        columnNames.add("PRk");
        columnNames.add("PSk");
        columnNames.add("BG");
        columnNames.add("Ohne");
        columnNames.add("Gesamt");

        // Umschreiben der Daten aus der Datenbank-Struktur

        for (String date : dates) {
            String getCommand = "W $$GETFS^LS(\"" + timePeriod.substring(0, 1) + "\",\"" + date + "\")";
            // The EBM mode is read again for each period from lsParams, with a missing value
            // counting as 0.
            int ebmMode = Integer.parseInt(Statistik.lsParams.get("EBM") != null ? Statistik.lsParams.get("EBM").trim() : "0");
            // Wert: 0/1: EBM weglassen; 2: BMAE und EGO weglassen
            String get = "";
            try {
                get = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), getCommand);
            }
            catch (RemoteException | MumpsExecuteException ex) {
                Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                // Unlike the LS path, a failed call is logged and then rethrown as
                // MumpsExecuteException naming the period.
                throw new MumpsExecuteException("Keine Daten von der Datenbank erhalten (Fall-Statistik, "
                        + timePeriod + " " + formatDateForMessage("Fall-Statistik", date, timePeriod) + ").");
            }
            // Bereinigen
            String[] spalten = get.trim().split("\n");

            // Eine Tabellenzeile pro Versicherten-Status
            String[] stati = {"Mitglieder", "Familien Angehörige", "Rentner", "Ohne Angabe"};
            // Each line holds a fee schedule followed by tab-separated entries of the form
            // code$?status$?count. An empty reply still yields one line with an empty schedule,
            // which produces four rows of zeros.
            for (int i = 0; i < spalten.length; i++) {
                String[] valuePairs = spalten[i].trim().split("\t");
                String go = valuePairs[0];
                // Same EBM rule as the LS statistics, applied per line, so a hidden schedule
                // contributes no rows at all.
                if ((ebmMode >= 2 || !go.equals("EBM")) && !(ebmMode == 2 && (go.equals("BMAE") || go.equals("EGO")))) {
                    // Haupt-Wiederholereich, fuege alle Zeilenkombinationen hinzu
                    for (String s : stati) {
                        // Die Zeilen haben die folgende Struktur:
                        //  0: Gebuehrenordnung
                        //  1: Status - Mitglieder | Familien-Angehoerige | Rentner | Ohne
                        //  2 .. n-1: Kassen
                        //  n: Summe Zeile
                        List<Object> lineData = new ArrayList<>();
                        // Only month and quarter periods add a typed period cell here.
                        if (dates.length > 1) {
                            switch (timePeriod) {
                                case "Monat":
                                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMM", Locale.GERMAN);
                                    YearMonth month = YearMonth.parse(date, formatter);
                                    lineData.add(month);
                                    break;
                                case "Quartal":
                                    String parseQuarter = date.substring(0,4) + "-Q" + date.substring(4,5);
                                    YearQuarter quarter = YearQuarter.parse(parseQuarter);
                                    lineData.add(quarter);
                                    break;
                            }
                        }
                        // Spalte 0: Gebuehrenordnung
                        lineData.add(go);
                        // Spalte 1: Status
                        lineData.add(s);
                        // Berechne die Werte der Kassen-Spalten und deren Summe.
                        // Die letzte Spalte (Gesamt) wird ausgelassen; bei mehreren Zeitraeumen
                        // beginnen die Kassen-Spalten eine Position spaeter.
                        int sumValue = 0;
                        // Columns KR to Ohne are walked by index, starting after the schedule and
                        // status cells, and after the period cell when present, and stopping
                        // before Gesamt; e.g. for one period this covers indexes 2 to 12.
                        for (int schein = dates.length > 1 ? 3 : 2; schein < columnNames.size() - 1; schein++) {
                            String scheinArt = "";
                            String status = "";
                            int value = 0;
                            // Every entry of the line is scanned for each column, and when several
                            // entries match both status and column the last one wins instead of
                            // being added.
                            for (int v = 1; v < valuePairs.length; v++) {
                                String[] valuePairSplit = valuePairs[v].split("\\$\\?");
                                scheinArt = valuePairSplit[0];
                                // Codes are mapped to column names: "O" becomes "Ohne" and a
                                // trailing "K" becomes "k", e.g. "PRK" gives "PRk".
                                if (scheinArt.equals("O")) {
                                    scheinArt = "Ohne";
                                } else if (scheinArt.endsWith("K")) {
                                // Anpassung der Ueberschriften der "k"-Versionen
                                    scheinArt = scheinArt.substring(0, scheinArt.length()-1) + "k";  
                                }
                                status = valuePairSplit[1];
                                // Status "0" becomes "O" so it matches "Ohne Angabe" by prefix;
                                // other statuses also match by prefix, e.g. "M" matches
                                // "Mitglieder".
                                if (status.equals("0")) {
                                    status = "O";
                                }
                                if (s.startsWith(status) && scheinArt.equals(columnNames.get(schein))) {
                                    // Example: the entry "KR$?M$?5" puts 5 in the KR cell of the
                                    // Mitglieder row; a count that is not an integer makes
                                    // parseInt throw.
                                    value = Integer.parseInt(valuePairSplit[2].trim());
                                }
                            }
                            lineData.add(Integer.valueOf(value));
                            sumValue += value;
                        }
                        // The Gesamt cell is the sum of the column cells just added for this
                        // status row.
                        lineData.add(Integer.valueOf(sumValue));
                        data.add(lineData);
                    } // Stati
                }
            } // lines

        } // Schleife alle Perioden
        fsData.add(data);
        fsData.add(columnNames);
        return fsData;
    }

        
    /**
     * Erzeugt die Datenbasis fuer die Heilmittel-Verordnungsstatistik
     *
     * @param timePeriod Zeit-Auswahl (Kombo Box)
     * @param dates Zeitraum fuer die Daten (Array mit einem Element fuer einen einzelnen Zeitraum)
     * @return Tabellen-Model mit einer Zeile fuer jede Verordnung
     * @throws MumpsExecuteException 
     */
    public static TableModel createHESTTableModelFromDB(String timePeriod, final String[] dates) throws MumpsExecuteException {
        List<String> columnNames;
        List<List<Object>> data;
        // As in the other create methods, the raw list result is read by index: rows at 0, column
        // names at 1.
        List<List> wholeData = getHESTDataFromDB(timePeriod, dates);
        data = wholeData.get(0);
        columnNames = (List<String>) wholeData.get(1);

        Object[][] dataArray = new Object[data.size()][];
        for (int i = 0; i < data.size(); i++) {
            List<Object> row = data.get(i);
            dataArray[i] = row.toArray(new Object[row.size()]);
        }
        MyTableModel tm = new MyTableModel(dataArray, columnNames.toArray(new Object[columnNames.size()])) {

            @Override
            @SuppressWarnings("fallthrough")
            public Class<?> getColumnClass(int columnIndex) {
                // Same period-column shift as the other models.
                if (dates.length > 1) {
                    columnIndex--;
                }
                // The cases follow the column order of getHESTDataFromDB; PNR is Long, Menge
                // Integer and Preis Double to match the values added there.
                switch (columnIndex) {
                    case -1:
                        return Object.class;
                    case 0:
                        return Long.class; // PNR
                    case 1:
                        return String.class; // Patientenname
                    case 2:
                        return String.class; // Geburtsdatum
                    case 3:
                        return String.class; // Versichertennummer
                    case 4:
                        return String.class; // Verordnungsdatum
                    case 5:
                        return String.class; // Diagnosegruppe
                    case 6:
                        return String.class; // Blankoverordnung
                    case 7:
                        return String.class; // ICD1
                    case 8:
                        return String.class; // ICD2
                    case 9:
                        return String.class; // Heilmittelbereich
                    case 10:
                        return String.class; // Hausbesuch
                    case 11:
                        return String.class; // Therapiebericht
                    case 12:
                        return String.class; // BVB/LHM
                    case 13:
                        return String.class; // Heilmittel 1
                    case 14:
                        return String.class; // Heilmittel 2
                    case 15:
                        return String.class; // Heilmittel 3
                    case 16:
                        return String.class; // Heilmittel ergaenzend
                    case 17:
                        return Integer.class; // Menge
                    case 18:
                        return Double.class; // Preis
                    case 19:
                        return String.class; // Index
                    default:
                        if (columnIndex < 0) {
                            throw new IllegalArgumentException("Incorrect column index");
                        }
                        return super.getColumnClass(columnIndex);
                }
            }
        };
        return tm;
    }

    /**
     * Erzeugt die Daten (mehrere Zeilen mit Kenngroessen jeweils fuer eine Verordnung) fuer die Heilmittel-Verordnungsstatistik
     *
     * @param timePeriod Zeit-Auswahl (Kombo Box)
     * @param dates Zeitraum fuer die Daten (Array mit einem Element fuer einen einzelnen Zeitraum)
     * @return Liste mit zwei Elementen: der erste Eintrag ist der Daten-Rahmen und der zweite Eintrag ist eine Liste der Kolonnen-Namen ({@link String}))
     * @throws MumpsExecuteException
     */
    public static List getHESTDataFromDB(String timePeriod, String[] dates) throws MumpsExecuteException {
        // Arbeitsvariablen
        String tp = timePeriod.substring(0, 1);

        // Return-Struktur
        List<List> hestData = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        // The period column exists only for multi-period requests, matching the shift in
        // getColumnClass.
        if (dates.length > 1) {
            columnNames.add("Zeitraum");
        }
        columnNames.add("PNR");
        columnNames.add("Patientenname");
        columnNames.add("Geburtsdatum");
        columnNames.add("Versichertennummer");
        columnNames.add("Verordnungsdatum");
        columnNames.add("Diagnosegruppe");
        columnNames.add("Blankoverordnung");
        columnNames.add("ICD1");
        columnNames.add("ICD2");
        columnNames.add("Heilmittelbereich");
        columnNames.add("Hausbesuch");
        columnNames.add("Therapiebericht");
        columnNames.add("BVB/LHM");
        columnNames.add("Heilmittel 1");
        columnNames.add("Heilmittel 2");
        columnNames.add("Heilmittel 3");
        columnNames.add("Ergänzendes Heilmittel");
        columnNames.add("Menge");
        columnNames.add("Preis");
        columnNames.add("Index");

        // Daten
        List<List<Object>> data = new ArrayList<>();

        // Schleife ueber alle Perioden
        for (String date : dates) {
            // Mindestens 17 Felder pro Zeile, sonst Exception
            String getCommand = "W $$GetHmvDaten^HEST(\"" + tp + "\",\"" + date + "\")";
            String get = "";
            // A failed call is only logged; the empty reply then gives one line with a single
            // field, and the field check below throws.
            try {
                get = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), getCommand);
            }
            catch (RemoteException | MumpsExecuteException ex) {
                Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }

            // Daten-Zeilen pro Verordnung, getrennt durch $C(10)
            String[] zeilen = get.split("\n");

            // Haupt-Wiederholereich fuer jede Zeile
            for (String zeile : zeilen) {
                // Every line becomes one row; an empty line among them has a single field, so it
                // makes the whole call throw through the field check.
                List<Object> lineData = new ArrayList<>();
                // Periode als ersten Parameter uebernehmen, wenn keine Einzelperiode gewaehlt
                if (dates.length > 1) {
                    // Only quarter, year and custom-range periods add a typed period cell here.
                    switch (timePeriod) {
                        case "Quartal":
                            String parseQuarter = date.substring(0,4) + "-Q" + date.substring(4,5);
                            YearQuarter quarter = YearQuarter.parse(parseQuarter);
                            lineData.add(quarter);
                            break;
                        case "Jahr":
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy", Locale.GERMAN);
                            Year year = Year.parse(date, formatter);
                            lineData.add(year);
                            break;
                        case "Zeitraum":
                            // Custom ranges here are two dd.MM.yyyy dates joined by "-", e.g.
                            // "01.01.2019-31.03.2019", unlike the yyyyMMdd pairs used by the LS
                            // statistics.
                            formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN);
                            LocalDate dateStart = LocalDate.parse(date.split("-")[0], formatter);
                            LocalDate dateEnd = LocalDate.parse(date.split("-")[1], formatter);
                            Instant instantStart = dateStart.atStartOfDay().toInstant(ZoneOffset.UTC);
                            Instant instantEnd = dateEnd.atStartOfDay().toInstant(ZoneOffset.UTC);
                            Interval period = Interval.of(instantStart, instantEnd);
                            lineData.add(period);
                            break;
                    }
                }

                // Daten splitten
                String[] zeilenSplit = zeile.split("\\$\\?");

                // Anzahl Felder pruefen
                if (zeilenSplit.length < 17) {
                    throw new MumpsExecuteException("Keine oder unvollständige Daten von der Datenbank erhalten (Heilmittel-Verordnungsstatistik, "
                            + timePeriod + " " + formatDateForMessage("Heilmittel-Verordnungsstatistik", date, timePeriod) + ").");
                }

                // PNR
                long pnr = 0;
                // A PNR that does not parse becomes 0, and the patient lookup below is still made
                // with that value.
                if (NumberUtils.isParsable(zeilenSplit[0])) {
                    pnr = Long.parseLong(zeilenSplit[0]);
                } 
                lineData.add(pnr);

                // Name, Geburtsdatum, Versichertennummer
                EVAPatient patient = new EVAPatient(Statistik.evaClient.getEVAConnector(), Statistik.evaClient.getUCI(), pnr);
                String name = "";
                String geburtsdatum = "";
                String versichertenNummer = "";
                try {
                    name = patient.getVorname() + " " + patient.getNachname();
                    geburtsdatum = patient.getGeburtsdatumAsString();
                    versichertenNummer = patient.getVersichertenNummer();
                }
                catch (RemoteException | MumpsExecuteException ex) {
                    Logger.getLogger(DataSourceHandler.class.getName()).log(Level.SEVERE, null, ex);
                }

                lineData.add(name);
                lineData.add(geburtsdatum);
                lineData.add(versichertenNummer);

                // Verordnungsdatum
                String verordnungsdatum = zeilenSplit[1];
                lineData.add(verordnungsdatum);
                // Diagnosegruppe
                String diagnosegruppe = zeilenSplit[2];
                lineData.add(diagnosegruppe);
                // Blankoverordnung
                String blankoverordnung = zeilenSplit[3];
                lineData.add(blankoverordnung);
                // ICD1
                String icd1 = zeilenSplit[4];
                lineData.add(icd1);
                // ICD2
                String icd2 = zeilenSplit[5];
                lineData.add(icd2);
                // Heilmittelbereich
                String heilmittelbereich = zeilenSplit[6];
                lineData.add(heilmittelbereich);
                // Hausbesuch
                String hausbesuch = zeilenSplit[9];
                lineData.add(hausbesuch);
                // Therapiebericht
                String therapiebericht = zeilenSplit[10];
                lineData.add(therapiebericht);
                // BVB/LHM
                String bvbLhm = zeilenSplit[11];
                lineData.add(bvbLhm);
                // Heilmittel 1
                String heilmittel1 = zeilenSplit[12];
                lineData.add(heilmittel1);
                // Heilmittel 2
                String heilmittel2 = zeilenSplit[13];
                lineData.add(heilmittel2);
                // Heilmittel 3
                String heilmittel3 = zeilenSplit[14];
                lineData.add(heilmittel3);
                // Heilmittel Erg
                String heilmittelErg = zeilenSplit[15];
                lineData.add(heilmittelErg);
                // Menge
                int menge = 0;
                if (NumberUtils.isParsable(zeilenSplit[7])) {
                    menge = Integer.parseInt(zeilenSplit[7]);
                }
                lineData.add(menge);
                // Preis
                if (!NumberUtils.isParsable(zeilenSplit[8])) {
                    throw new MumpsExecuteException("Fehlerhafte Preisdaten von der Datenbank erhalten (Heilmittel-Verordnungsstatistik, "
                            + timePeriod + " " + formatDateForMessage("Heilmittel-Verordnungsstatistik", date, timePeriod) + ").");
                }
                // The price is rounded to two decimals, e.g. 45.678 gives 45.68.
                double preis = Double.parseDouble(zeilenSplit[8]);
                lineData.add(Math.round(preis * 100.0) / 100.0);
                // Index
                String index = zeilenSplit[16];
                lineData.add(index);

                data.add(lineData);
            } // Zeilen ende (Schleife)
        } // Ende Schleife alle Perioden

        hestData.add(data);
        hestData.add(columnNames);
        return hestData;
    }

    /**
     * Erzeugt die Daten fuer die Zeitprofil-Statistik.
     *
     * @param dates Quartal(e) (Array mit einem Element fuer ein einzelnes Quartal)
     * @return Tabellen-Model mit einer Zeile fuer jeden Zeit-Datensatz dieses Quartals
     * @throws MumpsExecuteException
     */
    public static TableModel createZeitprofilTableModelFromDB(final String[] dates) throws MumpsExecuteException {
        List<String> columnNames;
        List<List<Object>> data;
        // The data come from getZeitprofilDataFromDB, and the finished model is wrapped in a
        // ZeitprofilTableModel together with dates before being returned.
        List<List> wholeData = getZeitprofilDataFromDB(dates);
        data = wholeData.get(0);
        columnNames = (List<String>) wholeData.get(1);

        Object[][] dataArray = new Object[data.size()][];
        for (int i = 0; i < data.size(); i++) {
            List<Object> row = data.get(i);
            dataArray[i] = row.toArray(new Object[row.size()]);
        }
        // Column names are passed as a String array; the class mapping below follows the column
        // order of getZeitprofilDataFromDB.
        MyTableModel tm = new MyTableModel(dataArray, columnNames.toArray(new String[columnNames.size()])) {

            @Override
            @SuppressWarnings("fallthrough")
            public Class<?> getColumnClass(int columnIndex) {
                // Same period-column shift as the other models.
                if (dates.length > 1) {
                    columnIndex--;
                }
                switch (columnIndex) {
                    case -1:
                        return Object.class;
                    case 0:
                        return String.class; // AKZ
                    case 1:
                        // Datum is Object because the cell holds a LocalDate or, when parsing
                        // fails, the raw text.
                        return Object.class; // Datum
                    case 2:
                        return String.class; // Ziffer
                    case 3:
                        return Double.class; // Anzahl
                    case 4:
                        return Double.class; // Mindest-Dauer
                    case 5:
                        return Double.class; // Gesamt-Dauer
                    case 6:
                        return Double.class; // %
                    case 7:
                        return String.class; // Ordinations-Komplex Aufschlag
                    case 8:
                        return Double.class; // Zeitrahmen Quartal
                    case 9:
                        return Double.class; // Zeitrahmen Tag
                    default:
                        if (columnIndex < 0) {
                            throw new IllegalArgumentException("Incorrect column index");
                        }
                        return super.getColumnClass(columnIndex);
                }
            }
        };
        
        // Eigenes Model fuer die Zeitprofil-Ansicht
        return new ZeitprofilTableModel(tm, dates);
    }

    /**
     * Erzeugt die Daten fuer die Zeitprofil-Statistik
     *
     * @param dates Quartal(e) (Array mit einem Element fuer ein einzelnes Quartal)
     * @return Liste mit zwei Elementen: der erste Eintrag ist der Daten-Rahmen und der zweite Eintrag ist eine Liste der Spalten-Namen ({@link String}))
     * @throws MumpsExecuteException
     */
    public static List<List> getZeitprofilDataFromDB(String[] dates) throws MumpsExecuteException {
        // Return-Struktur
        List<List<Object>> data = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        // The leading column is named Quartal here because each date stands for a quarter.
        if (dates.length > 1) {
            columnNames.add("Quartal");
        }
        columnNames.add("AKZ");
        columnNames.add("Datum");
        columnNames.add("Ziffer");
        columnNames.add("Anzahl");
        columnNames.add("Mindest-Dauer (in Minuten)");
        columnNames.add("Gesamt-Dauer (in Minuten)");
        columnNames.add("%");
        columnNames.add("Aufschlag Ordinations-Komplex");
        columnNames.add("Zeitrahmen Quartal");
        columnNames.add("Zeitrahmen Tag");

        // Return
        List<List> zeitprofilData = new ArrayList<>();

        // One formatter for the dd.MM.yyyy day values, shared by all rows and periods.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN);

        // Schleife ueber alle Quartale
        for (String date : dates) {
            // The command takes only the date, with no period code.
            String getCommand = "W $$GetZeitprofileStat^LS(\"" + date + "\")";
            String get = "";
            try {
                get = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), getCommand);
            }
            catch (RemoteException | MumpsExecuteException ex) {
                Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                // A failed call is logged and rethrown as MumpsExecuteException naming the
                // quarter.
                throw new MumpsExecuteException("Keine Daten von der Datenbank erhalten (Zeitprofil-Statistik, Quartal "
                        + formatDateForMessage("Zeitprofile", date, "Quartal") + ").");
            }
            // Pruefen, ob es in der Daten-Periode zeitprofile gibt
            if (!get.trim().isEmpty()) {
                // Daten-Zeilen, getrennt durch $C(10)
                String[] zeilen = get.trim().split("\n");
                // A blank reply adds no rows for this quarter instead of failing; each line needs
                // at least seven fields: AKZ, day, day total, Ziffer, a "^"-joined profile and two
                // fill values.
                for (String zeile : zeilen) {
                    String[] zeilenSplit = zeile.split("\\$\\?");
                    if (zeilenSplit.length < 7) {
                        throw new MumpsExecuteException("Unvollständige Daten von der Datenbank erhalten (Zeitprofil-Statistik, Quartal "
                                + formatDateForMessage("Zeitprofile", date, "Quartal") + ").");
                    }
                    List<Object> lineData = new ArrayList<>();

                    // Quartal bei "alle Quartale"
                    if (dates.length > 1) {
                        // The quarter is rebuilt as "20" plus characters 1 and 2 plus the rest as
                        // quarter number, e.g. characters "19" and "2" give "2019-Q2"; this needs
                        // a date of at least four characters.
                        String parseQuarter = "20"  + date.substring(1, 3) + "-Q" + date.substring(3);
                        YearQuarter quarter = YearQuarter.parse(parseQuarter);
                        lineData.add(quarter);
                    }
                    
                    // AKZ
                    String akz = zeilenSplit[0].trim();
                    // A blank AKZ is shown as "Ohne AKZ".
                    if (akz.isEmpty()) {
                        akz = "Ohne AKZ";
                    }
                    lineData.add(akz);

                    // Datum des Zeitprofil(-Tags)
                    try {
                        // A day that does not parse is kept as raw text, so the Datum column can
                        // mix LocalDate and String values.
                        LocalDate day = LocalDate.parse(zeilenSplit[1], formatter);
                        lineData.add(day);
                    }
                    catch (DateTimeParseException ex) {
                        lineData.add(zeilenSplit[1]);
                        System.out.println(akz + ";" + "Gesamtdauer Tag: " + zeilenSplit[2]);
                    }
                    // The day total is parsed even when the day was not a date and serves as the
                    // divisor for the percentage below.
                    double gesamtDauerTag = Double.parseDouble(zeilenSplit[2]);
                    
                    // Ziffer
                    lineData.add(zeilenSplit[3].trim());
                    
                    // Ziffer Profil
                    String[] valueSplit = zeilenSplit[4].split("\\^");
                    // The profile field holds count^minimum duration^surcharge and needs all three
                    // parts.
                    if (valueSplit.length < 3) {
                        throw new MumpsExecuteException("Unvollständige Daten von der Datenbank erhalten (Zeitprofil-Statistik, Quartal "
                                + formatDateForMessage("Zeitprofile", date, "Quartal") + ").");
                    }
                    // Anzahl
                    double anzahl = Double.parseDouble(valueSplit[0]); 
                    lineData.add(Double.valueOf(anzahl));
                    // Mindest-Dauer
                    double dauer = Double.parseDouble(valueSplit[1]); 
                    lineData.add(Double.valueOf(dauer));
                    // Ordinations-Komplex (Aufschlag)
                    String ordKomplex = valueSplit[2].trim(); 
                    // A surcharge of "0" is blanked so that it neither adds time nor shows in its
                    // column.
                    if (ordKomplex.equals("0")) {
                        ordKomplex = "";
                    }
                    
                    // Gesamt-Dauer 
                    double gesamtDauer = anzahl * dauer; 
                    // The total duration is count times minimum duration plus any surcharge, e.g.
                    // 3 × 10 + 5 = 35 minutes.
                    if (!ordKomplex.isEmpty()) {
                        gesamtDauer = gesamtDauer + Double.parseDouble(ordKomplex);
                    }
                    lineData.add(Double.valueOf(gesamtDauer));
                    // Prozentualer Zeitanteil am Tag
                    double prozent = gesamtDauer/gesamtDauerTag * 100;
                    // Share of the day total, rounded to one decimal, e.g. 35 of 140 minutes gives
                    // 25.0.
                    lineData.add(Double.valueOf(Math.round(prozent * 10.0) / 10.0));
                    // Ordinations-Komplex wurde oben abgefangen
                    lineData.add(ordKomplex);
                    // Zeitrahmen-Fuellgrad Quartal
                    Double zeitrahmenQuartal = Double.valueOf(zeilenSplit[5]);            
                    // The two fill values are taken as given; Double.valueOf throws on text that
                    // is not a number.
                    lineData.add(zeitrahmenQuartal);
                    // Zeitrahmen-Fuellgrad Tag
                    Double zeitrahmenTag = Double.valueOf(zeilenSplit[6]);            
                    lineData.add(zeitrahmenTag);

                    data.add(lineData);
                }  // Zeilen ende (Schleife)  
            } // Tag hat Inhalt
        } // Schleife alle Quartale (date)

        zeitprofilData.add(data);
        zeitprofilData.add(columnNames);
        return zeitprofilData;
    }

    
    /**
     * Die Fallzahl pro AKZ fuer den angegebenen Zeitraum und alle konfigurierten
     * Gebuehrenordnungen wird aus der EvA-Datenbank (via MUMPS) gelesen und in
     * {@link Statistik#akzFallMap} transferiert.
     * 
     * @param tp        Zeit-Perioden-Auswahl als einzelnes Zeichen (Anfangsbuchstabe der Zeit-Auswahl, z.B. T,M,Q,J,Z)
     * @param date      Daten-Periode, Variablenwert abhaengig von tp (zB 201901 bei tp=M oder 20191 bei tp=Q)
     */
    private static void fillAKZFallMap(String tp, String date) {
        // The map is replaced before the query, so a failed call leaves it empty instead of
        // keeping the previous period's values.
        Statistik.akzFallMap = new HashMap<>();
        String command = "W $$getAnzahlFallProAKZ^LS(\"" + tp + "\",\"" + date + "\")";
        int ebmMode = Integer.parseInt(Statistik.lsParams.get("EBM") != null ? Statistik.lsParams.get("EBM").trim() : "0");
        try {
            String akzFallString = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command);
            // Each line reads "schedule,AKZ:count"; lines without a colon are skipped, and a count
            // that is not an integer skips that entry.
            String[] akzFallArray = akzFallString.split("\n");
            // Sekundaere Map fuer Summen pro AKZ (fuer EBM-Modus 3: Summenzeile soll ohne EBM-Faelle sein).
            // Statistik.akzFallMap enthaelt alle Paare Gebuehrenordnung,AKZ.
            Map<String, Integer> akzSummenMap = new HashMap<>();
            for (String akzFallEntry : akzFallArray) {
                if (akzFallEntry.split(":").length > 1) {
                    // The key is HTML-escaped so it matches the escaped AKZ keys built in
                    // getLSDataFromDB.
                    String goAKZString = StringEscapeUtils.escapeHtml4(akzFallEntry.split(":")[0]);
                    try {
                        int anzahlFall = Integer.valueOf(akzFallEntry.split(":")[1].trim());
                        // Voller Schluessel Gebuehrenordnung,AKZ
                        Statistik.akzFallMap.put(goAKZString, anzahlFall);
                        // Schedule and AKZ are split at the last comma, e.g. "GOAE,A1" gives GOAE
                        // and A1, so a comma inside the schedule part stays with the schedule.
                        String akz = goAKZString.substring(goAKZString.lastIndexOf(",") + 1);
                        String go = goAKZString.substring(0, goAKZString.lastIndexOf(","));
                        // In mode 3, EBM counts stay out of the per-AKZ sums, e.g. GOAE,A1:10 and
                        // EBM,A1:4 give Summe,A1 = 10 in mode 3 and 14 otherwise.
                        if (!(ebmMode == 3 && go.equals("EBM"))) {
                            akzSummenMap.merge(akz, anzahlFall, Integer::sum);
                        }
                    }
                    catch(NumberFormatException e) {
                        // Eintrag ohne gueltige Fallzahl ueberspringen
                    }
                }
            }
            // Summen pro AKZ eintragen
            for (Map.Entry<String, Integer> entry : akzSummenMap.entrySet()) {
                // The sums go into the same map under "Summe," plus the AKZ, next to the full
                // schedule,AKZ keys.
                String akzKey = "Summe," + entry.getKey();
                Statistik.akzFallMap.put(akzKey, entry.getValue());
            }
        }
        catch (RemoteException | MumpsExecuteException ex) {
            // On failure only a log entry is written, and the map keeps whatever was stored before
            // the error.
            Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Die Fallzahlen pro BS fuer den angegebenen Zeitraum und alle konfigurierten
     * Gebuehrenordnungen wird aus der EvA-Datenbank (via MUMPS) gelesen und in
     * {@link Statistik#bsFallMap} transferiert.
     * 
     * @param tp        Zeit-Perioden-Auswahl als einzelnes Zeichen (Anfangsbuchstabe der Zeit-Auswahl, z.B. T,M,Q,J,Z)
     * @param date      Daten-Periode, Variablenwert abhaengig von tp (zB 201901 bei tp=M oder 20191 bei tp=Q)
     */
    private static void fillBSFallMap(String tp, String date) {
        // The map is replaced before the query so a failure leaves it empty; its keys are the
        // escaped "schedule,BS" parts, and the storno rows read "GOAE," plus the raw BS value from
        // it.
        Statistik.bsFallMap = new HashMap<>();
        String command = "W $$getAnzahlFallProBS^LS(\"" + tp + "\",\"" + date + "\")";
        try {
            String bsFallString = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command);
            String[] bsFallArray = bsFallString.split("\n");
            for (String bsFallEntry : bsFallArray) {
                // Lines without a colon are skipped, and a count that is not an integer skips that
                // entry.
                if (bsFallEntry.split(":").length > 1) {
                    String goBSString = StringEscapeUtils.escapeHtml4(bsFallEntry.split(":")[0]);
                    try {
                        int anzahlFall = Integer.valueOf(bsFallEntry.split(":")[1].trim());
                        Statistik.bsFallMap.put(goBSString, anzahlFall);
                    }
                    catch(NumberFormatException e) {
                        // Eintrag ohne gueltige Fallzahl ueberspringen
                    }
                }
            }
        }
        catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
    
} // class
