/*
 * Stores and reads FIB-4 scores for the current patient by building MUMPS command strings and
 * running them through FIBVier.evaConnector in the client's UCI. save writes one score under the
 * horolog of its data date; getHistory turns the returned text into a date-sorted map;
 * saveToFallakte files the score, the three lab values and their dates into the case file. All
 * three take the patient from FIBVier.evaClient, so a patient must be selected first, and they
 * catch connector errors and log them instead of passing them on.
 */
package de.dalredor.EVAClient.module.fibvier.persistence;

import de.dalredor.EVAClient.module.fibvier.FIBVier;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;
import de.dalredor.EVAClient.module.fibvier.util.FibData;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Repository für die FIBScore verwaltung
 */
public interface FibScoreRepository {

    /**
     * Sichert einen Score in die DB (in der Globalen).
     *
     * @param score
     * @param dataDate
     */
    public static void save(double score, Date dataDate) {
        long eia = FIBVier.evaClient.getPatientID();
        // The patient id, horolog date and score, the score in Double's default form such as
        // 1.2345, are each passed as quoted string arguments, and the leading w sends the
        // function's return value back as the result.
        String cmd = "w $$saveScore^FIB4(\"" + eia + "\",\"" + MumpsHelper.getHorolog(dataDate) + "\",\"" + score + "\")";
        try {
            String result = FIBVier.evaConnector.executeCommand(FIBVier.evaClient.getUCI(), cmd);
            // Only an empty answer from the routine counts as success; any returned text is
            // treated as a failure.
            if (!result.isEmpty()) {
                FIBVier.logger.log(Level.WARNING, "Fib-Score konnte nicht gespeichert werden.");
            } else {
                FIBVier.logger.log(Level.INFO, "FIB-4-Score zu Patient" + FIBVier.evaClient.getPatientName() + " gesepeichert.");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            FIBVier.logger.log(Level.SEVERE, "Fehler beim Ausführen der Routinen zum Speichern des berechneten Scores.", ex);
        }
    }

    /**
     * Methode für das auslesen des berechneten Scores aus der Globalen.
     * Rückgabewert ist die In der DB gespeicherte Score Historie
     *
     * @return Historie enthalten als {@link TreeMap} (Key =
     * {@link Date} : Value = {@link Double}) der gespeicherten Score Werte
     *
     */
    public static TreeMap<Date, Double> getHistory() {
        // Stays empty when the answer is empty or the call fails, so callers cannot tell "no
        // history" from an error.
        TreeMap<Date, Double> scoreHistory = new TreeMap<>();
        long eia = FIBVier.evaClient.getPatientID();
        String cmd = "w $$getScoreHistory^FIB4(\"" + eia + "\")";
        try {
            String dbAnswer = FIBVier.evaConnector.executeCommand(FIBVier.evaClient.getUCI(), cmd);
            if (!dbAnswer.isEmpty()) {
                // Accepts both LF and CRLF line endings.
                String[] lines = dbAnswer.split("\\r?\\n");
                // For a non-empty answer this is false only when it contains nothing but line
                // breaks, because split drops trailing empty strings.
                if (lines.length > 0) {
                    for (String line : lines) {
                        String[] splitLine = line.split("\\$\\&");
                        // Lines without exactly one "$&" separator are skipped, so
                        // "<horolog>$&1.2345" is kept while a line holding only a value is
                        // ignored.
                        if (splitLine.length == 2) {
                            // A later line with the same date replaces the earlier value in the
                            // map.
                            scoreHistory.put(MumpsHelper.getCalendarFromHorolog(splitLine[0]).getTime(), Double.valueOf(splitLine[1]));
                        }
                    }
                } else {
                    FIBVier.logger.log(Level.WARNING, "Kein FIB4-Score zu diesem Patienten gespeichert.");
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            FIBVier.logger.log(Level.SEVERE, "Fehler beim Ausführen der Routinen zum Auslesen des Score-Verlaufs.", ex);
        }
        return scoreHistory;
    }

    /**
     * Übergibt die aktuellen Daten an die Funktion zum Ablegen in der
     * Fallakte.
     *
     * @param data objekt mit den Daten zur Ablage
     * @return ob die Ablage erfolgreich war
     *
     */
    public static boolean saveToFallakte(FibData data) {
        boolean saveSuccessfull = false;
        String patientID = Long.toString(FIBVier.evaClient.getPatientID());
        String dokukuerzel = MumpsHelper.escapeQuotationMarks(FIBVier.evaClient.getDokumentationsKuerzel());
        String ablageText;
        // The score level's filing text is used as is, while free text has its quotation marks
        // escaped because every parameter ends up inside a quoted MUMPS string.
        if (data.isFileInterpretation()) {
            ablageText = data.getScoreLevel().getTextForFiling();
        } else {
            ablageText = MumpsHelper.escapeQuotationMarks(data.getFiledText());
        }
        // Non-empty text gets parentheses, e.g. "x" becomes "(x)"; empty text stays empty.
        if (!ablageText.isEmpty()) {
            ablageText = "(" + ablageText + ")";
        }
        Date today = new Date();
        // The filing date is today's date as yyMMdd, separate from the three lab dates below.
        String date = new SimpleDateFormat("yyMMdd").format(today);
        String gotDate = data.getGotDate().format(FibConstants.DATE_FORMATTER);
        String gptDate = data.getGptDate().format(FibConstants.DATE_FORMATTER);
        String thrombDate = data.getThrombDate().format(FibConstants.DATE_FORMATTER);
        String got = Double.toString(data.getGot());
        String gpt = Double.toString(data.getGpt());
        String thromb = Double.toString(data.getThromb());
        //Join Params for Fallakteaufruf
        String parameters
                = "\"" + patientID + "\","
                + "\"" + dokukuerzel + "\","
                + "\"" + date + "\","
                + "\"" + ablageText + "\","
                + "\"" + data.getScore() + "\","
                + "\"" + got + "\","
                + "\"" + gotDate + "\","
                + "\"" + gpt + "\","
                + "\"" + gptDate + "\","
                + "\"" + thromb + "\","
                + "\"" + thrombDate + "\"";

        // A single execution writes the routine's result and then sets the ^XKO node for the
        // client's EIO, subscripted "XKOPF_" plus the random id, to that same id.
        String cmd = "w $$writeToFallakte^FIB4(" + parameters + ") "
                + "S ^XKO(\"K\",\"" + FIBVier.evaClient.getEIO() + "\",\"XKOPF_" + FIBVier.evaClient.getEvaRandomID() + "\")=\"" + FIBVier.evaClient.getEvaRandomID() + "\"";
        try {
            String result = FIBVier.evaConnector.executeCommand(FIBVier.evaClient.getUCI(), cmd);
            if (!result.isEmpty()) {
                FIBVier.logger.log(Level.WARNING, "Fib-Score konnte nicht in Fallakte abgelegt werden.");
            } else {
                FIBVier.logger.log(Level.INFO, "FIB-4-Score zu Patient" + FIBVier.evaClient.getPatientName() + " in Fallakte abgelegt.");
                saveSuccessfull = true;
            }
            // The "X" terminal code is sent after any answer, success or not, but is skipped when
            // the call throws.
            FIBVier.evaClient.sendEVATerminalCode("X");

        } catch (RemoteException | MumpsExecuteException ex) {
            FIBVier.logger.log(Level.SEVERE, "Fehler beim Ausführen der Routinen zum Ablegen in die Fallakte.", ex);
        }
        // True only when the routine answered with empty output.
        return saveSuccessfull;
    }
}
