package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

/**
 * Reference tables are produced by static factory methods. The class keeps no state of its own, so
 * the methods can be called from anywhere without setup.
 */
public class Normwerte {
    /**
     * Each sex has its own factory method below. The two share the same keys and percentile
     * levels, but their values differ.
     */
    public enum Geschlecht {maennlich, weiblich}
    /**
     * Only jahre is passed in this file, while the keys of the head-circumference tables are
     * stored in months.
     */
    public enum TimeScala {monate, jahre, groesse, hoehe, ssw}
    /**
     * Each constant names the measured value, what it is plotted against, and the covered range.
     * This file builds only KopfumfangZuAlter1bis18Jahre, once per Geschlecht.
     */
    public enum PerzentilenArt {GewichtZuAlter0bis48Monate, GewichtZuAlter0bis18Jahre, GroesseZuAlter0bis48Monate, GroesseZuAlter0bis18Jahre, GewichtZuGroesse45bis110cm, GewichtZuHoehe80bis180cm, KopfumfangZuAlter0bis48Monate, KopfumfangZuAlter1bis18Jahre, WachstumZuAlter1bis18Jahre, BMI, SSL, BPD, ATD}

    /**
     * Perzentil head circumference Children 1-18 years Boys
     */
    public static Perzentil getKopfumfangZuAlter1bis18JahreMaennlich() {
        // A new Perzentil is built on every call, so each caller gets its own instance. Filling it
        // takes 7 × 37 = 259 puts, so callers that ask often may want to keep the result.
        Perzentil vollstaendigePerzentile = new Perzentil(PerzentilenArt.KopfumfangZuAlter1bis18Jahre, Geschlecht.maennlich, TimeScala.jahre);

        // keys are the age in months, values the head circumference in cm
        HashMap<Double, Double> perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(3);
        // The 1d factor makes every key a double expression, so it autoboxes to Double. A plain
        // int such as 12 + 3 would not compile as a key of HashMap<Double, Double>. Keep the 1d on
        // any added row. A caller looking up an age must also pass a double, for example 42.0 and
        // not the Integer 42, or the lookup will miss.
        perzentilenEintraege.put(1d * 12, 44.54);
        perzentilenEintraege.put(1d * 12 + 3, 45.27);
        perzentilenEintraege.put(1d * 12 + 6, 45.9);
        perzentilenEintraege.put(1d * 12 + 9, 46.4);
        // Up to this key the ages step by 3 months: 12, 15, 18, 21, 24. From the next row on they
        // step by 6 months, so each curve has 37 points, not an even grid. Code that interpolates
        // must use the neighbouring keys, not a fixed step width.
        perzentilenEintraege.put(1d * 12 + 12, 46.8);
        // This is the first 6-month step: 12 + 18 = 30 months, or 2.5 years. Every later row adds
        // 6 more months.
        perzentilenEintraege.put(1d * 12 + 18, 47.35);
        perzentilenEintraege.put(1d * 12 + 24, 47.73);
        perzentilenEintraege.put(1d * 12 + 30, 48.06);
        perzentilenEintraege.put(1d * 12 + 36, 48.35);
        perzentilenEintraege.put(1d * 12 + 42, 48.62);
        perzentilenEintraege.put(1d * 12 + 48, 48.87);
        // Worked example of a key: 1d * 12 + 54 = 66.0 months, which is 5.5 years. At that age the
        // 3rd-percentile head circumference is 49.1 cm.
        perzentilenEintraege.put(1d * 12 + 54, 49.1);
        perzentilenEintraege.put(1d * 12 + 60, 49.32);
        perzentilenEintraege.put(1d * 12 + 66, 49.53);
        perzentilenEintraege.put(1d * 12 + 72, 49.73);
        perzentilenEintraege.put(1d * 12 + 78, 49.94);
        perzentilenEintraege.put(1d * 12 + 84, 50.13);
        perzentilenEintraege.put(1d * 12 + 90, 50.31);
        perzentilenEintraege.put(1d * 12 + 96, 50.47);
        perzentilenEintraege.put(1d * 12 + 102, 50.62);
        perzentilenEintraege.put(1d * 12 + 108, 50.77);
        perzentilenEintraege.put(1d * 12 + 114, 50.92);
        perzentilenEintraege.put(1d * 12 + 120, 51.06);
        perzentilenEintraege.put(1d * 12 + 126, 51.21);
        perzentilenEintraege.put(1d * 12 + 132, 51.38);
        perzentilenEintraege.put(1d * 12 + 138, 51.59);
        perzentilenEintraege.put(1d * 12 + 144, 51.84);
        perzentilenEintraege.put(1d * 12 + 150, 52.1);
        perzentilenEintraege.put(1d * 12 + 156, 52.35);
        perzentilenEintraege.put(1d * 12 + 162, 52.59);
        perzentilenEintraege.put(1d * 12 + 168, 52.8);
        perzentilenEintraege.put(1d * 12 + 174, 53.01);
        perzentilenEintraege.put(1d * 12 + 180, 53.19);
        perzentilenEintraege.put(1d * 12 + 186, 53.34);
        perzentilenEintraege.put(1d * 12 + 192, 53.45);
        perzentilenEintraege.put(1d * 12 + 198, 53.54);
        // The last key is 12 + 204 = 216 months, which is 18 years. No point exists beyond it, or
        // below 12 months. An age outside 12..216 months has no entry in any of the seven curves.
        perzentilenEintraege.put(1d * 12 + 204, 53.62);

        // The variable is reused for the next percentile. The 3rd-percentile map stays filled,
        // because only the local reference moves on. Forgetting this reassignment would overwrite
        // the 3rd-percentile values with the 10th-percentile ones, since put replaces the value of
        // an existing key.
        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(10);
        perzentilenEintraege.put(1d * 12, 45.22);
        perzentilenEintraege.put(1d * 12 + 3, 45.98);
        perzentilenEintraege.put(1d * 12 + 6, 46.63);
        perzentilenEintraege.put(1d * 12 + 9, 47.15);
        perzentilenEintraege.put(1d * 12 + 12, 47.57);
        perzentilenEintraege.put(1d * 12 + 18, 48.14);
        perzentilenEintraege.put(1d * 12 + 24, 48.54);
        perzentilenEintraege.put(1d * 12 + 30, 48.88);
        perzentilenEintraege.put(1d * 12 + 36, 49.18);
        perzentilenEintraege.put(1d * 12 + 42, 49.46);
        perzentilenEintraege.put(1d * 12 + 48, 49.72);
        perzentilenEintraege.put(1d * 12 + 54, 49.97);
        perzentilenEintraege.put(1d * 12 + 60, 50.19);
        perzentilenEintraege.put(1d * 12 + 66, 50.4);
        perzentilenEintraege.put(1d * 12 + 72, 50.62);
        perzentilenEintraege.put(1d * 12 + 78, 50.83);
        perzentilenEintraege.put(1d * 12 + 84, 51.03);
        perzentilenEintraege.put(1d * 12 + 90, 51.22);
        perzentilenEintraege.put(1d * 12 + 96, 51.39);
        perzentilenEintraege.put(1d * 12 + 102, 51.55);
        perzentilenEintraege.put(1d * 12 + 108, 51.71);
        perzentilenEintraege.put(1d * 12 + 114, 51.86);
        perzentilenEintraege.put(1d * 12 + 120, 52.0);
        perzentilenEintraege.put(1d * 12 + 126, 52.16);
        perzentilenEintraege.put(1d * 12 + 132, 52.34);
        perzentilenEintraege.put(1d * 12 + 138, 52.56);
        perzentilenEintraege.put(1d * 12 + 144, 52.82);
        perzentilenEintraege.put(1d * 12 + 150, 53.1);
        perzentilenEintraege.put(1d * 12 + 156, 53.36);
        perzentilenEintraege.put(1d * 12 + 162, 53.6);
        perzentilenEintraege.put(1d * 12 + 168, 53.83);
        perzentilenEintraege.put(1d * 12 + 174, 54.05);
        perzentilenEintraege.put(1d * 12 + 180, 54.24);
        perzentilenEintraege.put(1d * 12 + 186, 54.4);
        perzentilenEintraege.put(1d * 12 + 192, 54.51);
        perzentilenEintraege.put(1d * 12 + 198, 54.6);
        perzentilenEintraege.put(1d * 12 + 204, 54.68);

        // Across the seven curves, each age rises from the 3rd to the 97th percentile, for example
        // 44.54 < 45.22 < 45.94 at 12 months. Within a curve the values also rise with age. An
        // edited value must keep both orders, or the curves would cross.
        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(25);
        perzentilenEintraege.put(1d * 12, 45.94);
        perzentilenEintraege.put(1d * 12 + 3, 46.73);
        perzentilenEintraege.put(1d * 12 + 6, 47.39);
        perzentilenEintraege.put(1d * 12 + 9, 47.93);
        perzentilenEintraege.put(1d * 12 + 12, 48.37);
        perzentilenEintraege.put(1d * 12 + 18, 48.96);
        perzentilenEintraege.put(1d * 12 + 24, 49.37);
        perzentilenEintraege.put(1d * 12 + 30, 49.72);
        perzentilenEintraege.put(1d * 12 + 36, 50.03);
        perzentilenEintraege.put(1d * 12 + 42, 50.32);
        perzentilenEintraege.put(1d * 12 + 48, 50.59);
        perzentilenEintraege.put(1d * 12 + 54, 50.84);
        perzentilenEintraege.put(1d * 12 + 60, 51.07);
        perzentilenEintraege.put(1d * 12 + 66, 51.3);
        perzentilenEintraege.put(1d * 12 + 72, 51.52);
        perzentilenEintraege.put(1d * 12 + 78, 51.74);
        perzentilenEintraege.put(1d * 12 + 84, 51.94);
        perzentilenEintraege.put(1d * 12 + 90, 52.14);
        perzentilenEintraege.put(1d * 12 + 96, 52.31);
        perzentilenEintraege.put(1d * 12 + 102, 52.48);
        perzentilenEintraege.put(1d * 12 + 108, 52.64);
        perzentilenEintraege.put(1d * 12 + 114, 52.8);
        perzentilenEintraege.put(1d * 12 + 120, 52.95);
        perzentilenEintraege.put(1d * 12 + 126, 53.11);
        perzentilenEintraege.put(1d * 12 + 132, 53.3);
        perzentilenEintraege.put(1d * 12 + 138, 53.53);
        perzentilenEintraege.put(1d * 12 + 144, 53.8);
        perzentilenEintraege.put(1d * 12 + 150, 54.08);
        perzentilenEintraege.put(1d * 12 + 156, 54.36);
        perzentilenEintraege.put(1d * 12 + 162, 54.61);
        perzentilenEintraege.put(1d * 12 + 168, 54.85);
        perzentilenEintraege.put(1d * 12 + 174, 55.07);
        perzentilenEintraege.put(1d * 12 + 180, 55.27);
        perzentilenEintraege.put(1d * 12 + 186, 55.44);
        perzentilenEintraege.put(1d * 12 + 192, 55.56);
        perzentilenEintraege.put(1d * 12 + 198, 55.65);
        perzentilenEintraege.put(1d * 12 + 204, 55.74);

        // This is the 50th-percentile curve. At every age its value lies between the 25th and 75th
        // curves, for example 46.77 cm at 12 months, between 45.94 and 47.63.
        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(50);
        perzentilenEintraege.put(1d * 12, 46.77);
        perzentilenEintraege.put(1d * 12 + 3, 47.58);
        perzentilenEintraege.put(1d * 12 + 6, 48.26);
        perzentilenEintraege.put(1d * 12 + 9, 48.82);
        perzentilenEintraege.put(1d * 12 + 12, 49.27);
        perzentilenEintraege.put(1d * 12 + 18, 49.88);
        perzentilenEintraege.put(1d * 12 + 24, 50.31);
        perzentilenEintraege.put(1d * 12 + 30, 50.66);
        perzentilenEintraege.put(1d * 12 + 36, 50.99);
        perzentilenEintraege.put(1d * 12 + 42, 51.29);
        perzentilenEintraege.put(1d * 12 + 48, 51.56);
        perzentilenEintraege.put(1d * 12 + 54, 51.82);
        perzentilenEintraege.put(1d * 12 + 60, 52.06);
        perzentilenEintraege.put(1d * 12 + 66, 52.29);
        perzentilenEintraege.put(1d * 12 + 72, 52.52);
        perzentilenEintraege.put(1d * 12 + 78, 52.74);
        perzentilenEintraege.put(1d * 12 + 84, 52.96);
        perzentilenEintraege.put(1d * 12 + 90, 53.16);
        perzentilenEintraege.put(1d * 12 + 96, 53.34);
        perzentilenEintraege.put(1d * 12 + 102, 53.51);
        perzentilenEintraege.put(1d * 12 + 108, 53.68);
        perzentilenEintraege.put(1d * 12 + 114, 53.84);
        perzentilenEintraege.put(1d * 12 + 120, 54.0);
        perzentilenEintraege.put(1d * 12 + 126, 54.16);
        perzentilenEintraege.put(1d * 12 + 132, 54.36);
        perzentilenEintraege.put(1d * 12 + 138, 54.59);
        perzentilenEintraege.put(1d * 12 + 144, 54.87);
        perzentilenEintraege.put(1d * 12 + 150, 55.17);
        perzentilenEintraege.put(1d * 12 + 156, 55.45);
        perzentilenEintraege.put(1d * 12 + 162, 55.71);
        perzentilenEintraege.put(1d * 12 + 168, 55.95);
        perzentilenEintraege.put(1d * 12 + 174, 56.19);
        perzentilenEintraege.put(1d * 12 + 180, 56.39);
        perzentilenEintraege.put(1d * 12 + 186, 56.57);
        perzentilenEintraege.put(1d * 12 + 192, 56.69);
        perzentilenEintraege.put(1d * 12 + 198, 56.78);
        perzentilenEintraege.put(1d * 12 + 204, 56.87);

        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(75);
        perzentilenEintraege.put(1d * 12, 47.63);
        perzentilenEintraege.put(1d * 12 + 3, 48.45);
        perzentilenEintraege.put(1d * 12 + 6, 49.16);
        perzentilenEintraege.put(1d * 12 + 9, 49.73);
        perzentilenEintraege.put(1d * 12 + 12, 50.19);
        perzentilenEintraege.put(1d * 12 + 18, 50.81);
        perzentilenEintraege.put(1d * 12 + 24, 51.25);
        perzentilenEintraege.put(1d * 12 + 30, 51.62);
        perzentilenEintraege.put(1d * 12 + 36, 51.95);
        perzentilenEintraege.put(1d * 12 + 42, 52.25);
        perzentilenEintraege.put(1d * 12 + 48, 52.54);
        perzentilenEintraege.put(1d * 12 + 54, 52.8);
        perzentilenEintraege.put(1d * 12 + 60, 53.04);
        perzentilenEintraege.put(1d * 12 + 66, 53.28);
        perzentilenEintraege.put(1d * 12 + 72, 53.51);
        perzentilenEintraege.put(1d * 12 + 78, 53.75);
        perzentilenEintraege.put(1d * 12 + 84, 53.96);
        perzentilenEintraege.put(1d * 12 + 90, 54.17);
        perzentilenEintraege.put(1d * 12 + 96, 54.36);
        perzentilenEintraege.put(1d * 12 + 102, 54.53);
        perzentilenEintraege.put(1d * 12 + 108, 54.71);
        perzentilenEintraege.put(1d * 12 + 114, 54.87);
        perzentilenEintraege.put(1d * 12 + 120, 55.03);
        perzentilenEintraege.put(1d * 12 + 126, 55.2);
        perzentilenEintraege.put(1d * 12 + 132, 55.4);
        perzentilenEintraege.put(1d * 12 + 138, 55.64);
        perzentilenEintraege.put(1d * 12 + 144, 55.93);
        perzentilenEintraege.put(1d * 12 + 150, 56.23);
        perzentilenEintraege.put(1d * 12 + 156, 56.52);
        perzentilenEintraege.put(1d * 12 + 162, 56.79);
        perzentilenEintraege.put(1d * 12 + 168, 57.04);
        perzentilenEintraege.put(1d * 12 + 174, 57.28);
        perzentilenEintraege.put(1d * 12 + 180, 57.49);
        perzentilenEintraege.put(1d * 12 + 186, 57.66);
        perzentilenEintraege.put(1d * 12 + 192, 57.79);
        perzentilenEintraege.put(1d * 12 + 198, 57.89);
        perzentilenEintraege.put(1d * 12 + 204, 57.98);

        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(90);
        perzentilenEintraege.put(1d * 12, 48.42);
        perzentilenEintraege.put(1d * 12 + 3, 49.26);
        perzentilenEintraege.put(1d * 12 + 6, 49.98);
        perzentilenEintraege.put(1d * 12 + 9, 50.56);
        perzentilenEintraege.put(1d * 12 + 12, 51.03);
        perzentilenEintraege.put(1d * 12 + 18, 51.66);
        perzentilenEintraege.put(1d * 12 + 24, 52.11);
        perzentilenEintraege.put(1d * 12 + 30, 52.48);
        perzentilenEintraege.put(1d * 12 + 36, 52.82);
        perzentilenEintraege.put(1d * 12 + 42, 53.13);
        perzentilenEintraege.put(1d * 12 + 48, 53.42);
        perzentilenEintraege.put(1d * 12 + 54, 53.69);
        perzentilenEintraege.put(1d * 12 + 60, 53.93);
        perzentilenEintraege.put(1d * 12 + 66, 54.18);
        perzentilenEintraege.put(1d * 12 + 72, 54.41);
        perzentilenEintraege.put(1d * 12 + 78, 54.65);
        perzentilenEintraege.put(1d * 12 + 84, 54.87);
        perzentilenEintraege.put(1d * 12 + 90, 55.08);
        perzentilenEintraege.put(1d * 12 + 96, 55.27);
        perzentilenEintraege.put(1d * 12 + 102, 55.45);
        perzentilenEintraege.put(1d * 12 + 108, 55.62);
        perzentilenEintraege.put(1d * 12 + 114, 55.79);
        perzentilenEintraege.put(1d * 12 + 120, 55.96);
        perzentilenEintraege.put(1d * 12 + 126, 56.13);
        perzentilenEintraege.put(1d * 12 + 132, 56.33);
        perzentilenEintraege.put(1d * 12 + 138, 56.58);
        perzentilenEintraege.put(1d * 12 + 144, 56.87);
        perzentilenEintraege.put(1d * 12 + 150, 57.18);
        perzentilenEintraege.put(1d * 12 + 156, 57.47);
        perzentilenEintraege.put(1d * 12 + 162, 57.74);
        perzentilenEintraege.put(1d * 12 + 168, 58.0);
        perzentilenEintraege.put(1d * 12 + 174, 58.24);
        perzentilenEintraege.put(1d * 12 + 180, 58.45);
        perzentilenEintraege.put(1d * 12 + 186, 58.63);
        perzentilenEintraege.put(1d * 12 + 192, 58.76);
        perzentilenEintraege.put(1d * 12 + 198, 58.86);
        perzentilenEintraege.put(1d * 12 + 204, 58.95);

        // The 97th percentile is the highest level filled. Together with 3, 10, 25, 50, 75 and 90,
        // these are the only percentile maps this method populates.
        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(97);
        perzentilenEintraege.put(1d * 12, 49.24);
        perzentilenEintraege.put(1d * 12 + 3, 50.09);
        perzentilenEintraege.put(1d * 12 + 6, 50.82);
        perzentilenEintraege.put(1d * 12 + 9, 51.4);
        perzentilenEintraege.put(1d * 12 + 12, 51.87);
        perzentilenEintraege.put(1d * 12 + 18, 52.52);
        perzentilenEintraege.put(1d * 12 + 24, 52.97);
        perzentilenEintraege.put(1d * 12 + 30, 53.35);
        perzentilenEintraege.put(1d * 12 + 36, 53.69);
        perzentilenEintraege.put(1d * 12 + 42, 54.0);
        perzentilenEintraege.put(1d * 12 + 48, 54.29);
        perzentilenEintraege.put(1d * 12 + 54, 54.57);
        perzentilenEintraege.put(1d * 12 + 60, 54.82);
        perzentilenEintraege.put(1d * 12 + 66, 55.06);
        perzentilenEintraege.put(1d * 12 + 72, 55.3);
        perzentilenEintraege.put(1d * 12 + 78, 55.54);
        perzentilenEintraege.put(1d * 12 + 84, 55.76);
        perzentilenEintraege.put(1d * 12 + 90, 55.98);
        perzentilenEintraege.put(1d * 12 + 96, 56.17);
        perzentilenEintraege.put(1d * 12 + 102, 56.35);
        perzentilenEintraege.put(1d * 12 + 108, 56.53);
        perzentilenEintraege.put(1d * 12 + 114, 56.7);
        perzentilenEintraege.put(1d * 12 + 120, 56.86);
        perzentilenEintraege.put(1d * 12 + 126, 57.04);
        perzentilenEintraege.put(1d * 12 + 132, 57.24);
        perzentilenEintraege.put(1d * 12 + 138, 57.49);
        perzentilenEintraege.put(1d * 12 + 144, 57.78);
        perzentilenEintraege.put(1d * 12 + 150, 58.09);
        perzentilenEintraege.put(1d * 12 + 156, 58.39);
        perzentilenEintraege.put(1d * 12 + 162, 58.67);
        perzentilenEintraege.put(1d * 12 + 168, 58.92);
        perzentilenEintraege.put(1d * 12 + 174, 59.17);
        perzentilenEintraege.put(1d * 12 + 180, 59.39);
        perzentilenEintraege.put(1d * 12 + 186, 59.57);
        perzentilenEintraege.put(1d * 12 + 192, 59.7);
        perzentilenEintraege.put(1d * 12 + 198, 59.8);
        perzentilenEintraege.put(1d * 12 + 204, 59.89);

        // The returned object carries all seven filled maps. HashMap keeps no key order, so
        // anything that draws or scans a curve by age has to sort the keys first.
        return vollstaendigePerzentile;
    }

    /**
     * Perzentil head circumference Children 1-18 years Girls
     */
    public static Perzentil getKopfumfangZuAlter1bis18JahreWeiblich() {
        // This is built the same way as the boys' table, with the same PerzentilenArt and
        // TimeScala. Only Geschlecht and the values differ.
        Perzentil vollstaendigePerzentile = new Perzentil(PerzentilenArt.KopfumfangZuAlter1bis18Jahre, Geschlecht.weiblich, TimeScala.jahre);

        // The keys are again the age in months, from 12 to 216, with 3-month steps up to 24 and
        // 6-month steps after that. Each curve holds 37 entries, matching the boys' table row for
        // row.
        HashMap<Double, Double> perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(3);
        perzentilenEintraege.put(1d * 12, 43.18);
        perzentilenEintraege.put(1d * 12 + 3, 43.95);
        perzentilenEintraege.put(1d * 12 + 6, 44.56);
        perzentilenEintraege.put(1d * 12 + 9, 45.03);
        perzentilenEintraege.put(1d * 12 + 12, 45.45);
        perzentilenEintraege.put(1d * 12 + 18, 46.19);
        perzentilenEintraege.put(1d * 12 + 24, 46.71);
        perzentilenEintraege.put(1d * 12 + 30, 47.07);
        perzentilenEintraege.put(1d * 12 + 36, 47.38);
        perzentilenEintraege.put(1d * 12 + 42, 47.69);
        perzentilenEintraege.put(1d * 12 + 48, 48.01);
        perzentilenEintraege.put(1d * 12 + 54, 48.31);
        perzentilenEintraege.put(1d * 12 + 60, 48.58);
        perzentilenEintraege.put(1d * 12 + 66, 48.81);
        perzentilenEintraege.put(1d * 12 + 72, 48.99);
        perzentilenEintraege.put(1d * 12 + 78, 49.14);
        perzentilenEintraege.put(1d * 12 + 84, 49.29);
        perzentilenEintraege.put(1d * 12 + 90, 49.47);
        perzentilenEintraege.put(1d * 12 + 96, 49.66);
        perzentilenEintraege.put(1d * 12 + 102, 49.87);
        perzentilenEintraege.put(1d * 12 + 108, 50.12);
        perzentilenEintraege.put(1d * 12 + 114, 50.37);
        perzentilenEintraege.put(1d * 12 + 120, 50.61);
        perzentilenEintraege.put(1d * 12 + 126, 50.84);
        perzentilenEintraege.put(1d * 12 + 132, 51.07);
        perzentilenEintraege.put(1d * 12 + 138, 51.31);
        perzentilenEintraege.put(1d * 12 + 144, 51.53);
        perzentilenEintraege.put(1d * 12 + 150, 51.72);
        perzentilenEintraege.put(1d * 12 + 156, 51.86);
        perzentilenEintraege.put(1d * 12 + 162, 51.94);
        perzentilenEintraege.put(1d * 12 + 168, 51.99);
        perzentilenEintraege.put(1d * 12 + 174, 52.03);
        perzentilenEintraege.put(1d * 12 + 180, 52.07);
        perzentilenEintraege.put(1d * 12 + 186, 52.08);
        perzentilenEintraege.put(1d * 12 + 192, 52.1);
        perzentilenEintraege.put(1d * 12 + 198, 52.14);
        // The girls' curves flatten toward 18 years. Here the 3rd percentile goes from 52.07 cm at
        // 180 months to 52.19 cm at 216 months, a rise of only 0.12 cm. Adjacent values differ by
        // a few hundredths, so rounding in an edit can easily break the rising order.
        perzentilenEintraege.put(1d * 12 + 204, 52.19);

        // This reassignment moves on to the 10th-percentile map. The 3rd-percentile entries
        // written above stay in vollstaendigePerzentile.
        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(10);
        perzentilenEintraege.put(1d * 12, 43.88);
        perzentilenEintraege.put(1d * 12 + 3, 44.67);
        perzentilenEintraege.put(1d * 12 + 6, 45.29);
        perzentilenEintraege.put(1d * 12 + 9, 45.77);
        perzentilenEintraege.put(1d * 12 + 12, 46.2);
        perzentilenEintraege.put(1d * 12 + 18, 46.95);
        perzentilenEintraege.put(1d * 12 + 24, 47.49);
        perzentilenEintraege.put(1d * 12 + 30, 47.86);
        perzentilenEintraege.put(1d * 12 + 36, 48.18);
        perzentilenEintraege.put(1d * 12 + 42, 48.49);
        perzentilenEintraege.put(1d * 12 + 48, 48.82);
        perzentilenEintraege.put(1d * 12 + 54, 49.12);
        perzentilenEintraege.put(1d * 12 + 60, 49.4);
        perzentilenEintraege.put(1d * 12 + 66, 49.64);
        perzentilenEintraege.put(1d * 12 + 72, 49.82);
        perzentilenEintraege.put(1d * 12 + 78, 49.97);
        perzentilenEintraege.put(1d * 12 + 84, 50.13);
        perzentilenEintraege.put(1d * 12 + 90, 50.3);
        perzentilenEintraege.put(1d * 12 + 96, 50.5);
        perzentilenEintraege.put(1d * 12 + 102, 50.72);
        perzentilenEintraege.put(1d * 12 + 108, 50.97);
        perzentilenEintraege.put(1d * 12 + 114, 51.23);
        perzentilenEintraege.put(1d * 12 + 120, 51.47);
        perzentilenEintraege.put(1d * 12 + 126, 51.71);
        perzentilenEintraege.put(1d * 12 + 132, 51.95);
        perzentilenEintraege.put(1d * 12 + 138, 52.19);
        perzentilenEintraege.put(1d * 12 + 144, 52.41);
        perzentilenEintraege.put(1d * 12 + 150, 52.61);
        perzentilenEintraege.put(1d * 12 + 156, 52.75);
        perzentilenEintraege.put(1d * 12 + 162, 52.83);
        perzentilenEintraege.put(1d * 12 + 168, 52.88);
        perzentilenEintraege.put(1d * 12 + 174, 52.92);
        perzentilenEintraege.put(1d * 12 + 180, 52.96);
        perzentilenEintraege.put(1d * 12 + 186, 52.97);
        perzentilenEintraege.put(1d * 12 + 192, 53.0);
        perzentilenEintraege.put(1d * 12 + 198, 53.04);
        perzentilenEintraege.put(1d * 12 + 204, 53.09);

        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(25);
        perzentilenEintraege.put(1d * 12, 44.62);
        perzentilenEintraege.put(1d * 12 + 3, 45.43);
        perzentilenEintraege.put(1d * 12 + 6, 46.06);
        perzentilenEintraege.put(1d * 12 + 9, 46.54);
        perzentilenEintraege.put(1d * 12 + 12, 46.99);
        perzentilenEintraege.put(1d * 12 + 18, 47.75);
        perzentilenEintraege.put(1d * 12 + 24, 48.3);
        perzentilenEintraege.put(1d * 12 + 30, 48.68);
        perzentilenEintraege.put(1d * 12 + 36, 49.0);
        perzentilenEintraege.put(1d * 12 + 42, 49.32);
        perzentilenEintraege.put(1d * 12 + 48, 49.65);
        perzentilenEintraege.put(1d * 12 + 54, 49.97);
        perzentilenEintraege.put(1d * 12 + 60, 50.25);
        perzentilenEintraege.put(1d * 12 + 66, 50.49);
        perzentilenEintraege.put(1d * 12 + 72, 50.68);
        perzentilenEintraege.put(1d * 12 + 78, 50.83);
        perzentilenEintraege.put(1d * 12 + 84, 50.99);
        perzentilenEintraege.put(1d * 12 + 90, 51.17);
        perzentilenEintraege.put(1d * 12 + 96, 51.37);
        perzentilenEintraege.put(1d * 12 + 102, 51.59);
        perzentilenEintraege.put(1d * 12 + 108, 51.85);
        perzentilenEintraege.put(1d * 12 + 114, 52.11);
        perzentilenEintraege.put(1d * 12 + 120, 52.36);
        perzentilenEintraege.put(1d * 12 + 126, 52.6);
        perzentilenEintraege.put(1d * 12 + 132, 52.85);
        perzentilenEintraege.put(1d * 12 + 138, 53.1);
        perzentilenEintraege.put(1d * 12 + 144, 53.32);
        perzentilenEintraege.put(1d * 12 + 150, 53.52);
        perzentilenEintraege.put(1d * 12 + 156, 53.67);
        perzentilenEintraege.put(1d * 12 + 162, 53.75);
        perzentilenEintraege.put(1d * 12 + 168, 53.8);
        perzentilenEintraege.put(1d * 12 + 174, 53.85);
        perzentilenEintraege.put(1d * 12 + 180, 53.88);
        perzentilenEintraege.put(1d * 12 + 186, 53.9);
        perzentilenEintraege.put(1d * 12 + 192, 53.92);
        perzentilenEintraege.put(1d * 12 + 198, 53.97);
        perzentilenEintraege.put(1d * 12 + 204, 54.01);

        // This is the girls' 50th-percentile curve. For example, 1d * 12 + 24 = 36 months gives
        // 49.22 cm, between the 25th value of 48.3 and the 75th value of 50.17.
        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(50);
        perzentilenEintraege.put(1d * 12, 45.47);
        perzentilenEintraege.put(1d * 12 + 3, 46.29);
        perzentilenEintraege.put(1d * 12 + 6, 46.93);
        perzentilenEintraege.put(1d * 12 + 9, 47.43);
        perzentilenEintraege.put(1d * 12 + 12, 47.88);
        perzentilenEintraege.put(1d * 12 + 18, 48.67);
        perzentilenEintraege.put(1d * 12 + 24, 49.22);
        perzentilenEintraege.put(1d * 12 + 30, 49.61);
        perzentilenEintraege.put(1d * 12 + 36, 49.94);
        perzentilenEintraege.put(1d * 12 + 42, 50.27);
        perzentilenEintraege.put(1d * 12 + 48, 50.61);
        perzentilenEintraege.put(1d * 12 + 54, 50.93);
        perzentilenEintraege.put(1d * 12 + 60, 51.22);
        perzentilenEintraege.put(1d * 12 + 66, 51.46);
        perzentilenEintraege.put(1d * 12 + 72, 51.65);
        perzentilenEintraege.put(1d * 12 + 78, 51.81);
        perzentilenEintraege.put(1d * 12 + 84, 51.97);
        perzentilenEintraege.put(1d * 12 + 90, 52.16);
        perzentilenEintraege.put(1d * 12 + 96, 52.36);
        perzentilenEintraege.put(1d * 12 + 102, 52.59);
        perzentilenEintraege.put(1d * 12 + 108, 52.85);
        perzentilenEintraege.put(1d * 12 + 114, 53.12);
        perzentilenEintraege.put(1d * 12 + 120, 53.37);
        perzentilenEintraege.put(1d * 12 + 126, 53.62);
        perzentilenEintraege.put(1d * 12 + 132, 53.87);
        perzentilenEintraege.put(1d * 12 + 138, 54.12);
        perzentilenEintraege.put(1d * 12 + 144, 54.36);
        perzentilenEintraege.put(1d * 12 + 150, 54.56);
        perzentilenEintraege.put(1d * 12 + 156, 54.71);
        perzentilenEintraege.put(1d * 12 + 162, 54.79);
        perzentilenEintraege.put(1d * 12 + 168, 54.84);
        perzentilenEintraege.put(1d * 12 + 174, 54.89);
        perzentilenEintraege.put(1d * 12 + 180, 54.93);
        perzentilenEintraege.put(1d * 12 + 186, 54.94);
        perzentilenEintraege.put(1d * 12 + 192, 54.97);
        perzentilenEintraege.put(1d * 12 + 198, 55.01);
        perzentilenEintraege.put(1d * 12 + 204, 55.06);

        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(75);
        perzentilenEintraege.put(1d * 12, 46.34);
        perzentilenEintraege.put(1d * 12 + 3, 47.18);
        perzentilenEintraege.put(1d * 12 + 6, 47.83);
        perzentilenEintraege.put(1d * 12 + 9, 48.34);
        perzentilenEintraege.put(1d * 12 + 12, 48.81);
        perzentilenEintraege.put(1d * 12 + 18, 49.6);
        perzentilenEintraege.put(1d * 12 + 24, 50.17);
        perzentilenEintraege.put(1d * 12 + 30, 50.57);
        perzentilenEintraege.put(1d * 12 + 36, 50.91);
        perzentilenEintraege.put(1d * 12 + 42, 51.24);
        perzentilenEintraege.put(1d * 12 + 48, 51.58);
        perzentilenEintraege.put(1d * 12 + 54, 51.91);
        perzentilenEintraege.put(1d * 12 + 60, 52.2);
        perzentilenEintraege.put(1d * 12 + 66, 52.46);
        perzentilenEintraege.put(1d * 12 + 72, 52.65);
        perzentilenEintraege.put(1d * 12 + 78, 52.81);
        perzentilenEintraege.put(1d * 12 + 84, 52.98);
        perzentilenEintraege.put(1d * 12 + 90, 53.16);
        perzentilenEintraege.put(1d * 12 + 96, 53.37);
        perzentilenEintraege.put(1d * 12 + 102, 53.61);
        perzentilenEintraege.put(1d * 12 + 108, 53.87);
        perzentilenEintraege.put(1d * 12 + 114, 54.15);
        perzentilenEintraege.put(1d * 12 + 120, 54.4);
        perzentilenEintraege.put(1d * 12 + 126, 54.66);
        perzentilenEintraege.put(1d * 12 + 132, 54.91);
        perzentilenEintraege.put(1d * 12 + 138, 55.17);
        perzentilenEintraege.put(1d * 12 + 144, 55.41);
        perzentilenEintraege.put(1d * 12 + 150, 55.61);
        perzentilenEintraege.put(1d * 12 + 156, 55.77);
        perzentilenEintraege.put(1d * 12 + 162, 55.85);
        perzentilenEintraege.put(1d * 12 + 168, 55.91);
        perzentilenEintraege.put(1d * 12 + 174, 55.95);
        perzentilenEintraege.put(1d * 12 + 180, 55.99);
        perzentilenEintraege.put(1d * 12 + 186, 56.0);
        perzentilenEintraege.put(1d * 12 + 192, 56.03);
        perzentilenEintraege.put(1d * 12 + 198, 56.08);
        perzentilenEintraege.put(1d * 12 + 204, 56.12);

        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(90);
        perzentilenEintraege.put(1d * 12, 47.15);
        perzentilenEintraege.put(1d * 12 + 3, 48.01);
        perzentilenEintraege.put(1d * 12 + 6, 48.67);
        perzentilenEintraege.put(1d * 12 + 9, 49.19);
        perzentilenEintraege.put(1d * 12 + 12, 49.66);
        perzentilenEintraege.put(1d * 12 + 18, 50.47);
        perzentilenEintraege.put(1d * 12 + 24, 51.05);
        perzentilenEintraege.put(1d * 12 + 30, 51.45);
        perzentilenEintraege.put(1d * 12 + 36, 51.79);
        perzentilenEintraege.put(1d * 12 + 42, 52.13);
        perzentilenEintraege.put(1d * 12 + 48, 52.48);
        perzentilenEintraege.put(1d * 12 + 54, 52.82);
        perzentilenEintraege.put(1d * 12 + 60, 53.12);
        perzentilenEintraege.put(1d * 12 + 66, 53.37);
        perzentilenEintraege.put(1d * 12 + 72, 53.57);
        perzentilenEintraege.put(1d * 12 + 78, 53.73);
        perzentilenEintraege.put(1d * 12 + 84, 53.9);
        perzentilenEintraege.put(1d * 12 + 90, 54.09);
        perzentilenEintraege.put(1d * 12 + 96, 54.3);
        perzentilenEintraege.put(1d * 12 + 102, 54.54);
        perzentilenEintraege.put(1d * 12 + 108, 54.81);
        perzentilenEintraege.put(1d * 12 + 114, 55.09);
        perzentilenEintraege.put(1d * 12 + 120, 55.35);
        perzentilenEintraege.put(1d * 12 + 126, 55.61);
        perzentilenEintraege.put(1d * 12 + 132, 55.87);
        perzentilenEintraege.put(1d * 12 + 138, 56.13);
        perzentilenEintraege.put(1d * 12 + 144, 56.37);
        perzentilenEintraege.put(1d * 12 + 150, 56.58);
        perzentilenEintraege.put(1d * 12 + 156, 56.74);
        perzentilenEintraege.put(1d * 12 + 162, 56.82);
        perzentilenEintraege.put(1d * 12 + 168, 56.88);
        perzentilenEintraege.put(1d * 12 + 174, 56.93);
        perzentilenEintraege.put(1d * 12 + 180, 56.97);
        perzentilenEintraege.put(1d * 12 + 186, 56.98);
        perzentilenEintraege.put(1d * 12 + 192, 57.01);
        perzentilenEintraege.put(1d * 12 + 198, 57.05);
        perzentilenEintraege.put(1d * 12 + 204, 57.1);

        // This is the top girls' curve. At 216 months it ends at 58.08 cm, while the boys' 97th
        // percentile ends at 59.89 cm.
        perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(97);
        perzentilenEintraege.put(1d * 12, 47.98);
        perzentilenEintraege.put(1d * 12 + 3, 48.85);
        perzentilenEintraege.put(1d * 12 + 6, 49.52);
        perzentilenEintraege.put(1d * 12 + 9, 50.05);
        perzentilenEintraege.put(1d * 12 + 12, 50.53);
        perzentilenEintraege.put(1d * 12 + 18, 51.35);
        perzentilenEintraege.put(1d * 12 + 24, 51.93);
        perzentilenEintraege.put(1d * 12 + 30, 52.35);
        perzentilenEintraege.put(1d * 12 + 36, 52.69);
        perzentilenEintraege.put(1d * 12 + 42, 53.04);
        perzentilenEintraege.put(1d * 12 + 48, 53.39);
        perzentilenEintraege.put(1d * 12 + 54, 53.73);
        perzentilenEintraege.put(1d * 12 + 60, 54.04);
        perzentilenEintraege.put(1d * 12 + 66, 54.3);
        perzentilenEintraege.put(1d * 12 + 72, 54.49);
        perzentilenEintraege.put(1d * 12 + 78, 54.66);
        perzentilenEintraege.put(1d * 12 + 84, 54.83);
        perzentilenEintraege.put(1d * 12 + 90, 55.03);
        perzentilenEintraege.put(1d * 12 + 96, 55.24);
        perzentilenEintraege.put(1d * 12 + 102, 55.48);
        perzentilenEintraege.put(1d * 12 + 108, 55.76);
        perzentilenEintraege.put(1d * 12 + 114, 56.04);
        perzentilenEintraege.put(1d * 12 + 120, 56.31);
        perzentilenEintraege.put(1d * 12 + 126, 56.57);
        perzentilenEintraege.put(1d * 12 + 132, 56.83);
        perzentilenEintraege.put(1d * 12 + 138, 57.1);
        perzentilenEintraege.put(1d * 12 + 144, 57.34);
        perzentilenEintraege.put(1d * 12 + 150, 57.55);
        perzentilenEintraege.put(1d * 12 + 156, 57.71);
        perzentilenEintraege.put(1d * 12 + 162, 57.8);
        perzentilenEintraege.put(1d * 12 + 168, 57.86);
        perzentilenEintraege.put(1d * 12 + 174, 57.9);
        perzentilenEintraege.put(1d * 12 + 180, 57.94);
        perzentilenEintraege.put(1d * 12 + 186, 57.96);
        perzentilenEintraege.put(1d * 12 + 192, 57.98);
        perzentilenEintraege.put(1d * 12 + 198, 58.03);
        perzentilenEintraege.put(1d * 12 + 204, 58.08);

        // The returned Perzentil holds the seven girls' maps. As with the boys' table, the key
        // order has to come from sorting, not from the map.
        return vollstaendigePerzentile;
    }
}
