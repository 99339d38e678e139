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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lädt die weiteren Klassifikationen aus einer CSV-Datei.
 * <p>
 * Aufbau:
 * <pre>
 *  Meldeanlass;ICD;Klassifikation;Wert;Beschreibung
 * </pre>
 * </p>
 * <p>
 * CSV-Datei liegt undzwar in Eva-Ext > obds > input.
 * </p>
 *
 */
public class FurtherClassificationList {

    /**
     * Dateiname der CSV.
     */
    private static final String CSV_FILE_NAME = "WeitereKlassifikationen.csv";

    /**
     * Anzahl der erwarteten Spalten pro Zeile.
     */
    private static final int COLUMN_COUNT = 5;

    /**
     * Maximal erlaubte Länge des Werts
     */
    private static final int MAX_WERT_LENGTH = 30;

    /**
     * Maximum length of the classification name.
     */
    private static final int MAX_NAME_LENGTH = 255;

    private final EVAClientInterface evaClient;

    private ArrayList<FurtherClassification> classificationList = new ArrayList<>();

    /**
     * Once true, loadFromCsv is never called again; a missing file or read error leaves the list
     * empty for good.
     */
    private boolean loaded = false;

    public FurtherClassificationList(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
    }

    /**
     * Gibt die gesammte Liste der weiteren Klassifikationen zurück.
     *
     * @return Liste aller weiteren Klassifikationen.
     */
    public ArrayList<FurtherClassification> getClassificationList() {
        // Loaded lazily on first access. setClassificationList beforehand prevents any loading.
        if (!loaded) {
            loadFromCsv();
        }
        return classificationList;
    }

    /**
     * Setzt die gesammte Liste der weiteren Klassifikationen.
     *
     * @param classificationList Die neu zu Setzende Liste.
     */
    public void setClassificationList(ArrayList<FurtherClassification> classificationList) {
        this.classificationList = classificationList;
        loaded = true;
    }

    /**
     * Sucht alle weiteren Klassifikationen, deren ICD zu der Diagnose passt.
     * <p>
     * Die Diagnose wird dabei so behandelt, dass bei Mehrfachdiagnosen bereits in einem Teil "C49" zum Treffer führt.
     * </p>
     *
     * @param diagnose vollständiges oder verkürztes ICD (z. B. "C49" oder "C49.2")
     * @return Liste der passenden Klassifikationen (ggf. leer).
     */
    public ArrayList<FurtherClassification> getClassificationsForDiagnose(String diagnose) {
        final ArrayList<FurtherClassification> matching = new ArrayList<>();
        for (FurtherClassification classification : getClassificationList()) {
            // Keeps the order of getClassificationList.
            if (classification.matches(diagnose)) {
                matching.add(classification);
            }
        }
        return matching;
    }

    private void loadFromCsv() {
        // Set before any I/O, so a failed load is not retried.
        loaded = true;
        classificationList.clear();
        // The file is resolved under the directory returned by getPathToEvaext.
        final Path path = Paths.get(evaClient.getPathToEvaext())
                .resolve("obds/input/" + CSV_FILE_NAME);
        if (!Files.exists(path)) {
            Logger.getLogger(FurtherClassificationList.class.getName()).log(
                    Level.WARNING,
                    "Liste der weiteren Klassifikationen nicht gefunden, der Reiter bleibt leer: {0}",
                    path);
            return;
        }
        final File csvFile = path.toFile();
        // Klassifikationen nach Name zusammenfassen, damit eine Klassifikation
        // nicht in mehreren Zeilen mit unterschiedlichen Stadien erscheint.
        final Map<String, FurtherClassification> byName = new LinkedHashMap<>();
        // Read as UTF-8.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(csvFile), StandardCharsets.UTF_8))) {
            boolean firstLine = true;
            int skipped = 0;
            int tooLong = 0;
            String line;
            while ((line = br.readLine()) != null) {
                // Erste Zeile enthält die Spaltenüberschriften.
                if (firstLine) {
                    firstLine = false;
                    continue;
                }

                if (line.isBlank()) {
                    continue;
                }
                // Limit -1 keeps trailing empty fields, so "a;b;c;d;" yields 5 fields with an
                // empty description. Without it there would be 4 and the row would be skipped.
                // Columns beyond the fifth are ignored.
                final String[] v = line.split(";", -1);
                if (v.length < COLUMN_COUNT) {
                    // unvollständige Zeile wird übersprungen
                    skipped++;
                    continue;
                }
                // Prüft auf leere Felder: Klassifikation und Wert müssen gefüllt sein.
                final String meldeanlass = v[0].trim();
                final String icd = v[1].trim();
                final String name = v[2].trim();
                final String wert = v[3].trim();
                final String beschreibung = v[4].trim();
                // Meldeanlass, ICD and description may be empty. An empty ICD gives no codes, so
                // matches() is always false for that classification.
                if (name.isEmpty() || wert.isEmpty()) {
                    skipped++;
                    continue;
                }
                // Prüft: Wert-Feld auf Maximallänge und Text-/Namensfelder auf 255 Zeichen beschränkt.
                if (wert.length() > MAX_WERT_LENGTH || name.length() > MAX_NAME_LENGTH) {
                    tooLong++;
                    continue;
                }
                // Rows are grouped by name. The first row's meldeanlass is kept, and later rows
                // contribute only codes and stadiums.
                FurtherClassification classification = byName.get(name);
                if (classification == null) {
                    classification = new FurtherClassification();
                    classification.setMeldeanlass(meldeanlass);
                    classification.setClassification(name);
                    classification.setIcdCodes(splitIcd(icd));
                    byName.put(name, classification);
                } else {
                    mergeIcd(classification, icd, name);
                }
                // Every accepted row adds a stadium in file order; duplicates are kept.
                classification.getStadiumList().add(new ClassificationStadium(wert, beschreibung));
            }
            if (skipped > 0) {
                Logger.getLogger(FurtherClassificationList.class.getName()).log(
                        Level.WARNING,
                        "{0}: {1} unvollstaendige Zeile(n) uebersprungen",
                        new Object[]{CSV_FILE_NAME, skipped});
            }
            if (tooLong > 0) {
                Logger.getLogger(FurtherClassificationList.class.getName()).log(
                        Level.WARNING,
                        "{0}: {1} Zeile(n) verworfen, Wert laenger als {2} "
                        + "oder Klassifikation laenger als {3} Zeichen",
                        new Object[]{CSV_FILE_NAME, tooLong, MAX_WERT_LENGTH, MAX_NAME_LENGTH});
            }
        } catch (IOException ex) {
            Logger.getLogger(FurtherClassificationList.class.getName()).log(
                    Level.SEVERE, null, ex);
            // On a read error nothing is added, not even rows read so far.
            return;
        }
        // The LinkedHashMap keeps the order in which each name first appeared.
        classificationList.addAll(byName.values());
    }

    private static ArrayList<String> splitIcd(String icd) {
        final ArrayList<String> codes = new ArrayList<>();
        if (icd == null || icd.isEmpty()) {
            return codes;
        }
        // Blanks and duplicates are dropped and the order is kept, e.g. "C49, C50,C49" gives [C49,
        // C50].
        for (String code : Arrays.asList(icd.split(","))) {
            final String trimmed = code.trim();
            if (!trimmed.isEmpty() && !codes.contains(trimmed)) {
                codes.add(trimmed);
            }
        }
        return codes;
    }

    /**
     * Das ICD wird bei bei Klassifikationen von mehreren Zeilen zusammengefasst.
     * <p>
     * Es wird aber eine Warnung geloggt, falls hier eine Ungleichheit vorherrscht.
     * </p>
     *
     * @param classification
     * @param icd            kann mehrere ICDs beinhalten
     * @param name           der Name der Klassifikation
     */
    private static void mergeIcd(FurtherClassification classification, String icd, String name) {
        final ArrayList<String> codes = splitIcd(icd);
        // List equality is order-sensitive. "C50,C49" against [C49, C50] logs the warning even
        // though no code is added.
        if (classification.getIcdCodes().equals(codes)) {
            return;
        }
        Logger.getLogger(FurtherClassificationList.class.getName()).log(
                Level.WARNING,
                "{0}: Klassifikation \"{1}\" kommt mit abweichenden ICD-Angaben vor, "
                + "die Codes werden zusammengefasst",
                new Object[]{CSV_FILE_NAME, name});
        for (String code : codes) {
            if (!classification.getIcdCodes().contains(code)) {
                classification.getIcdCodes().add(code);
            }
        }
    }
}
