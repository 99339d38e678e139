package de.dalredor.EVAClient.module.fibvier.logic;

import de.dalredor.EVAClient.module.fibvier.util.ScoreLevel;

import java.util.Date;
import java.util.TreeMap;

/**
 * Klasse für die Berechnung der FIB-4-Scores.
 */
public interface FibScoreRechner {

    /**
     * Berechnet den Wert des FIB4-Scores anhand der Formel Age [years] × AST
     * [U/L] / (Platelet count [10^9/L] × √(ALT [U/L])).
     *
     * @param alterInJahren des Patienten
     * @param got erhobener Wert des Laborparameters
     * @param gpt erhobener Wert des Laborparameters
     * @param thromb erhobener Wert des Laborparameters
     *
     * @return Der berechnete FIB-4-Score
     */
    public static double calculateFibScore(int alterInJahren, double got, double gpt, double thromb) {
        //Berechnung und Rundung des Scores auf 4 Nachkomma Stellen

        double score;
        // A lab value of -1 (no entry on that date) or -2 (parse error), as returned by
        // LaborHandler, gives score 0, which determineScoreLevel maps to NOT_CALCULATED.
        if (got > -1 && gpt > -1 && thromb > -1) {
            // Example: age 50, GOT 40, GPT 25, Thromb 200 gives 50 * 40 / (200 * 5) = 2.0.
            score = (alterInJahren * got / (thromb * (Math.sqrt(gpt))));
            // Rounds to four decimals: 1.234567 becomes 12345.67, then 12346, then 1.2346.
            score = Math.round(score * 10000);
            score = score / 10000;
        } else {
            score = 0;
        }
        return score;

    }

    /**
     * Vergleicht den errechneten Score mit den altersabhängigen Grenzwerten
     * des Patienten und bestimmt das ScoreLevel.
     *
     * @param score der errechnete Score-Wert
     * @param alterInJahren des Patienten
     * @return ScoreLevel LOW/MEDIUM/MEDIUM65/HIGH/NOT_CALCULATED
     */
    public static ScoreLevel determineScoreLevel(double score, int alterInJahren) {

        ScoreLevel scoreLevel;
        int phase;
        // The lower cutpoint depends on age: 1.31 below 65 and 2 from 65 on. 3.25 itself still
        // counts as medium. A score of 0 or less matches no branch and ends in phase 6.
        if (alterInJahren < 65 && score < 1.3100 && score > 0) {
            phase = 1;
        } else if (alterInJahren >= 65 && score < 2 && score > 0) {
            phase = 2;
        } else if (alterInJahren < 65 && score >= 1.3100 && score <= 3.2500) {
            phase = 3;
        } else if (alterInJahren >= 65 && score >= 2 && score <= 3.2500) {
            phase = 4;
        } else if (score > 3.2500) {
            phase = 5;
        } else {
            phase = 6;
        }
        switch (phase) {
            case 1:
            case 2:
                //if score is below the age-dependent cutpoint, result will be low risk of fibrosis
                scoreLevel = ScoreLevel.LOW;
                break;
            case 3:
                //if score is between the lower cutpoint and 3.25, result will be medium risk of fibrosis
                scoreLevel = ScoreLevel.MEDIUM;
                break;
            case 4:
                //if score is between the lower cutpoint and 3.25 at age 65 or above, result will be medium risk of fibrosis
                scoreLevel = ScoreLevel.MEDIUM65;
                break;
            case 5:
                //if score is above 3.25, result will be high risk
                scoreLevel = ScoreLevel.HIGH;
                break;
            case 6:
                scoreLevel = ScoreLevel.NOT_CALCULATED;
                break;
            default:
                scoreLevel = ScoreLevel.NOT_CALCULATED;
                break;
        }

        return scoreLevel;
    }

    /**
     * Liefert eine leere Map für FIB-Scores je Datum.
     *
     */
    public static TreeMap<Date, Double> calculateAllScores() {

        TreeMap<Date, Double> allScores = new TreeMap<>();

        return allScores;
    }
}
