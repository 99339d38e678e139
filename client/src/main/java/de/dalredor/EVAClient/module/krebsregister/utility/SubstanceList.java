package de.dalredor.EVAClient.module.krebsregister.utility;

import de.dalredor.EVAClient.EVAClientInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Klasse für die Liste der Substanzen
 *
 * Die Substanzenliste (Substanzen.csv) wird zur Laufzeit von
 * {@link #loadFromCsv(ArrayList, String)} gelesen. Fehlt sie, bleibt die
 * Substanzen-Suche leer und es wird eine Warnung geloggt.
 *
 *
 */
public class SubstanceList {

    /**
     * The file is looked up under obds/input in the directory returned by getPathToEvaext.
     */
    private static final String CSV_FILE_NAME = "Substanzen.csv";

    // Akzeptierte Eingabeformate für das Feld "gültig bis"; STRICT lehnt
    // ungültige Tage und Monate ab.
    private static final List<DateTimeFormatter> VALID_UNTIL_FORMATS = List.of(
            DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("ddMMuuuu").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ISO_LOCAL_DATE);

    // Excel-Seriennummer-Epoche (Fallback fuer direkt als Zahl gespeicherte DATUM-Zellen)
    private static final LocalDate EXCEL_EPOCH = LocalDate.of(1899, 12, 30);

    // total list of all substances from the csv file
    private ArrayList<Substance> substanceList = new ArrayList<>();
    // list of necessary therapies
    private ArrayList<String> therapyList = new ArrayList<>();
    // extracted list of substances of specified therapy
    private ArrayList<Substance> therapySubstanceList = new ArrayList<>();
    // evaclient-interface
    private final EVAClientInterface evaClient;

    public SubstanceList(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
    }

    public ArrayList<String> getTherapyList() {
        // The list is filled only when empty, so setting an empty list makes the next call fill it
        // again.
        if (this.therapyList.isEmpty()) {
            fillTherapyList();
        }
        return this.therapyList;
    }

    public void setTherapyList(ArrayList<String> therapyList) {
        this.therapyList = therapyList;
    }

    public ArrayList<Substance> getTherapySubstanceList(String therapy) {
        // The file is read again on every call into the same list instance, which is cleared and
        // refilled. Lists returned earlier change as well.
        fillTherapySubstanceList(therapy);
        return this.therapySubstanceList;
    }

    public void setTherapySubstanceList(ArrayList<Substance> therapySubstanceList) {
        this.therapySubstanceList = therapySubstanceList;
    }

    public ArrayList<Substance> getSubstanceList() {
        // An empty result, such as from a missing file, makes every later call read the file
        // again.
        if (this.substanceList.isEmpty()) {
            fillSubstanceList();
        }
        return this.substanceList;
    }

    public void setSubstanceList(ArrayList<Substance> substanceList) {
        this.substanceList = substanceList;
    }

    private void fillTherapySubstanceList(String therapy) {
        this.therapySubstanceList.clear();

        switch (therapy) {
            // Codes match the prefixes in the therapy list. Any other code leaves the list empty.
            case "CH", "HO", "IM", "SO", "SZ", "ZS" -> loadFromCsv(this.therapySubstanceList, therapy);
            default -> this.therapySubstanceList.clear();
        }
    }

    private void fillTherapyList() {
        this.therapyList.clear();
        // The two-letter prefix is the code expected by getTherapySubstanceList.
        therapyList.add("CH: Chemotherapie");
        therapyList.add("HO: Hormontherapie");
        therapyList.add("IM: Immun-/Antikörpertherapie");
        therapyList.add("SO: Sonstiges");
        therapyList.add("SZ: Stammzelltransplantation (inkl. Knochenmarktransplantation)");
        therapyList.add("ZS: zielgerichtete Substanzen");
    }

    private void fillSubstanceList() {
        // read all substances from file
        this.substanceList.clear();
        loadFromCsv(this.substanceList, "all");
    }

    // "all" parses every line, otherwise only lines of the specified therapy -
    // the file has a header line
    private void loadFromCsv(ArrayList<Substance> list, String therapy) {
        // Fehlt die Datei, bleibt die Substanzenauswahl leer.
        Path path = Paths.get(evaClient.getPathToEvaext()).resolve("obds/input/" + CSV_FILE_NAME);
        // A missing file only logs a warning, and the target list stays empty.
        if (!Files.exists(path)) {
            Logger.getLogger(SubstanceList.class.getName()).log(Level.WARNING,
                    "Substanzenliste nicht gefunden, die Substanzen-Suche bleibt leer: {0}", path);
            return;
        }
        File csvFile = path.toFile();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(csvFile), StandardCharsets.UTF_8))) {
            boolean firstLine = true;
            String line;
            int skipped = 0;
            while ((line = br.readLine()) != null) {
                if (firstLine) { // csv mit Kopfzeile
                    firstLine = false;
                    continue;
                }
                // Blank lines are skipped without being counted as malformed.
                if (line.isBlank()) {
                    continue;
                }
                // The limit of -1 keeps empty trailing columns, and columns after the sixth are
                // ignored.
                String[] v = line.split(";", -1);
                if (v.length < 6) {
                    skipped++;
                    continue;
                }
                // The trimmed first column must match exactly and case-sensitively. "all" keeps
                // every line.
                if (!"all".equals(therapy) && !therapy.equals(v[0].trim())) {
                    continue;
                }
                list.add(new Substance(v[0].trim(), v[1].trim(), v[2].trim(), v[3].trim(),
                        v[4].trim(), v[5].trim()));
            }
            if (skipped > 0) {
                Logger.getLogger(SubstanceList.class.getName()).log(Level.WARNING,
                        "{0}: {1} Zeile(n) mit weniger als 6 Spalten übersprungen",
                        new Object[] { CSV_FILE_NAME, skipped });
            }
        } catch (IOException ex) {
            // On a read error, the lines read so far stay in the list.
            Logger.getLogger(SubstanceList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Parst ein "gültig bis"-Datum der Substanzenliste. Akzeptiert werden die
     * Formate aus {@link #VALID_UNTIL_FORMATS} sowie - als Fallback - ein
     * fünfstelliges Excel-Seriendatum.
     *
     * Rueckgabe {@code null} heisst: kein Datum - die Eingabe fehlt oder ist kein
     * parsbares Datum. Unlesbare Eingaben werden als Warnung geloggt.
     */
    public static LocalDate parseValidUntil(String value) {
        // Null, blank and unreadable input all return null, so callers cannot tell them apart.
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Formats are tried in order: "31.03.2024", "31032024", then "2024-03-31". STRICT needs
        // uuuu, because yyyy would require an era and reject every date. Impossible dates such as
        // "31.02.2024" are rejected rather than adjusted.
        for (DateTimeFormatter formatter : VALID_UNTIL_FORMATS) {
            try {
                return LocalDate.parse(trimmed, formatter);
            } catch (DateTimeParseException ignored) {
                // naechstes Eingabeformat probieren
            }
        }
        // Fallback: Feld wurde direkt als Zahl (Excel-Seriendatum) gespeichert.
        if (trimmed.matches("\\d{5}")) {
            // Only exactly five digits are accepted: 45000 gives 15.03.2023. The epoch 30.12.1899
            // offsets Excel counting a 29.02.1900. Four-digit serials are not accepted and end up
            // as null.
            return EXCEL_EPOCH.plusDays(Long.parseLong(trimmed));
        }
        Logger.getLogger(SubstanceList.class.getName()).log(Level.WARNING,
                "{0}: unlesbares \"gültig bis\"-Datum \"{1}\", der Eintrag wird als gültig behandelt",
                new Object[] { CSV_FILE_NAME, trimmed });
        return null;
    }

}
