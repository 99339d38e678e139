package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

// Reference percentile tables by curve type, sex and measurement scale.
public class Normwerte
{
    public enum Geschlecht { maennlich, weiblich }
    /**
     * Unit of the x-axis keys in a table. A factory method must pick the one matching its keys,
     * e.g. monate for keys 0.0 to 48.0 and hoehe for 80.0 to 170.0.
     */
    public enum TimeScala { monate, jahre, groesse, hoehe, ssw }

    // todo: die einzelnen passenden enums pro Kurve erzeugen.
    public enum PerzentilenArt {
        // Gewicht bis 4 Jahre.
        GewichtZuAlter0bis48Monate,
        // Gewicht 0 bis 18 Jahre.
        GewichtZuAlter0bis18Jahre,
        // Größe bis 4 Jahre.
        GroesseZuAlter0bis48Monate,
        // Größe 0 bis 18 Jahre.
        GroesseZuAlter0bis18Jahre,
        // Gewicht/Größe von 45 bis 110 cm.
        GewichtZuGroesse45bis110cm,
        // Gewicht/Größe von 80 bis 180 cm.
        GewichtZuHoehe80bis180cm,
        // Kopfumfang von 0 bis 4 Jahre.
        KopfumfangZuAlter0bis48Monate,
        // Kopfumfang von 1 bis 18 Jahre.
        KopfumfangZuAlter1bis18Jahre,
        // Wachstum von 1 bis 18 Jahre.
        WachstumZuAlter1bis18Jahre,

        BMI,
        // Fetale Kurven:
        SSL,
        BPD,
        ATD
    }

    /**
     * Builds the female weight-for-height table. It has seven percentile curves (3, 10, 25, 50,
     * 75, 90, 97), each with the same ten height keys, 80.0 to 170.0 in steps of 10. Every call
     * builds and fills a new Perzentil; nothing is cached.
     */
    public static Perzentil getGewichtZuHoehe80bis180cmWeiblich(){
        final PerzentilenArt perzentilenArt = PerzentilenArt.GewichtZuHoehe80bis180cm;
        final Geschlecht geschlecht = Geschlecht.weiblich;
        // The scale must match the keys written below. It is hoehe here because the keys are
        // heights in cm, not ages.
        TimeScala timeScala = TimeScala.hoehe;

        final Perzentil perzentil = new Perzentil(perzentilenArt, geschlecht, timeScala);


        // Entries go straight into the map returned for the given percentile. Nothing copies them
        // back afterwards, so they reach the returned Perzentil only through that map.
        HashMap<Double, Double> valueList = perzentil.getHashMapForProzentwert(3);
        // Keys are Double, so a lookup hits only on exact equality: 90.0 is found, but 95.0 has no
        // entry, and a value there lies between the 90.0 and 100.0 entries. HashMap keeps no key
        // order, so iteration does not follow the order written here.
        valueList.put(80.0, 9.3);
        valueList.put(90.0, 11.05);
        valueList.put(100.0, 13.2);
        valueList.put(110.0, 15.75);
        valueList.put(120.0, 18.7);
        valueList.put(130.0, 22.2);
        valueList.put(140.0, 26.0);
        valueList.put(150.0, 30.8);
        valueList.put(160.0, 36.4);
        valueList.put(170.0, 42.8);

        // valueList is reused for each percentile. Dropping one of these reassignments would make
        // the next block overwrite the previous percentile's entries, since put silently replaces
        // the value of an existing key.
        valueList = perzentil.getHashMapForProzentwert(10);
        valueList.put(80.0, 9.85);
        valueList.put(90.0, 11.6);
        valueList.put(100.0, 13.85);
        valueList.put(110.0, 16.5);
        valueList.put(120.0, 19.55);
        valueList.put(130.0, 23.7);
        valueList.put(140.0, 27.9);
        valueList.put(150.0, 33.4);
        valueList.put(160.0, 39.9);
        valueList.put(170.0, 46.3);

        valueList = perzentil.getHashMapForProzentwert(25);
        valueList.put(80.0, 10.2);
        valueList.put(90.0, 12.05);
        valueList.put(100.0, 14.45);
        valueList.put(110.0, 17.3);
        valueList.put(120.0, 20.5);
        valueList.put(130.0, 25.0);
        valueList.put(140.0, 29.8);
        valueList.put(150.0, 36.1);
        valueList.put(160.0, 43.5);
        valueList.put(170.0, 50.1);

        // At a given height the percentiles rise in order, e.g. at 80.0 they run 9.3, 9.85, 10.2,
        // 10.75, 11.3, 11.8, 12.35. A new or edited value must keep that order and also rise with
        // height along its own curve.
        valueList = perzentil.getHashMapForProzentwert(50);
        valueList.put(80.0, 10.75);
        valueList.put(90.0, 12.75);
        valueList.put(100.0, 15.2);
        valueList.put(110.0, 18.25);
        valueList.put(120.0, 21.7);
        valueList.put(130.0, 26.5);
        valueList.put(140.0, 32.2);
        valueList.put(150.0, 39.3);
        valueList.put(160.0, 47.4);
        valueList.put(170.0, 55.7);

        valueList = perzentil.getHashMapForProzentwert(75);
        valueList.put(80.0, 11.3);
        valueList.put(90.0, 13.35);
        valueList.put(100.0, 15.95);
        valueList.put(110.0, 19.05);
        valueList.put(120.0, 22.8);
        valueList.put(130.0, 28.1);
        valueList.put(140.0, 34.9);
        valueList.put(150.0, 43.1);
        valueList.put(160.0, 52.2);
        valueList.put(170.0, 60.8);

        valueList = perzentil.getHashMapForProzentwert(90);
        valueList.put(80.0, 11.8);
        valueList.put(90.0, 14.1);
        valueList.put(100.0, 16.75);
        valueList.put(110.0, 19.95);
        valueList.put(120.0, 24.05);
        valueList.put(130.0, 29.9);
        valueList.put(140.0, 37.2);
        valueList.put(150.0, 46.8);
        valueList.put(160.0, 56.8);
        valueList.put(170.0, 66.3);

        valueList = perzentil.getHashMapForProzentwert(97);
        valueList.put(80.0, 12.35);
        valueList.put(90.0, 14.7);
        valueList.put(100.0, 17.5);
        valueList.put(110.0, 20.8);
        valueList.put(120.0, 25.1);
        valueList.put(130.0, 31.5);
        valueList.put(140.0, 39.8);
        valueList.put(150.0, 50.3);
        valueList.put(160.0, 61.6);
        valueList.put(170.0, 72.7);

        return perzentil;
    }

    /**
     * Builds the male head-circumference-for-age table on the month scale. Each of the seven
     * percentiles uses the same 21 month keys: monthly from 0 to 12, then every 3 months to 24,
     * then every 6 months to 48.
     */
    public static Perzentil getKopfumfangZuAlter0bis48MonateMaennlich(){
        final PerzentilenArt perzentilenArt = PerzentilenArt.KopfumfangZuAlter0bis48Monate;
        final Geschlecht geschlecht = Geschlecht.maennlich;
        TimeScala timeScala = TimeScala.monate;

        final Perzentil perzentil = new Perzentil(perzentilenArt, geschlecht, timeScala);

        // Every percentile block must list the same keys. A key present in one curve but absent in
        // another leaves the curves with different point sets.
        HashMap<Double, Double> valueList = perzentil.getHashMapForProzentwert(3);
        valueList.put(0.0, 32.93);
        valueList.put(1.0, 36.04);
        valueList.put(2.0, 37.9);
        valueList.put(3.0, 39.35);
        valueList.put(4.0, 40.17);
        valueList.put(5.0, 40.97);
        valueList.put(6.0, 41.72);
        valueList.put(7.0, 42.4);
        valueList.put(8.0, 42.99);
        valueList.put(9.0, 43.48);
        valueList.put(10.0, 43.89);
        valueList.put(11.0, 44.23);
        valueList.put(12.0, 44.54);
        // The step widens here from 1 to 3 months, and at 30.0 to 6 months. Ages between keys,
        // such as 13.0, have no entry.
        valueList.put(15.0, 45.27);
        valueList.put(18.0, 45.90);
        valueList.put(21.0, 46.40);
        valueList.put(24.0, 46.8);
        valueList.put(30.0, 47.35);
        valueList.put(36.0, 47.73);
        valueList.put(42.0, 48.06);
        valueList.put(48.0, 48.35);

        valueList = perzentil.getHashMapForProzentwert(10);
        valueList.put(0.0, 33.66);
        valueList.put(1.0, 36.69);
        valueList.put(2.0, 38.51);
        valueList.put(3.0, 39.92);
        valueList.put(4.0, 40.75);
        valueList.put(5.0, 41.57);
        valueList.put(6.0, 42.34);
        valueList.put(7.0, 43.03);
        valueList.put(8.0, 43.63);
        valueList.put(9.0, 44.14);
        valueList.put(10.0, 44.56);
        valueList.put(11.0, 44.91);
        valueList.put(12.0, 45.22);
        valueList.put(15.0, 45.98);
        valueList.put(18.0, 46.63);
        valueList.put(21.0, 47.15);
        valueList.put(24.0, 47.57);
        valueList.put(30.0, 48.14);
        valueList.put(36.0, 48.54);
        valueList.put(42.0, 48.88);
        valueList.put(48.0, 49.18);

        valueList = perzentil.getHashMapForProzentwert(25);
        valueList.put(0.0, 34.48);
        valueList.put(1.0, 37.36);
        valueList.put(2.0, 39.14);
        valueList.put(3.0, 40.53);
        valueList.put(4.0, 41.37);
        valueList.put(5.0, 42.21);
        valueList.put(6.0, 42.99);
        valueList.put(7.0, 43.7);
        valueList.put(8.0, 44.31);
        valueList.put(9.0, 44.83);
        valueList.put(10.0, 45.26);
        valueList.put(11.0, 45.62);
        valueList.put(12.0, 45.94);
        valueList.put(15.0, 46.73);
        valueList.put(18.0, 47.39);
        valueList.put(21.0, 47.93);
        valueList.put(24.0, 48.37);
        valueList.put(30.0, 48.96);
        valueList.put(36.0, 49.37);
        valueList.put(42.0, 49.72);
        valueList.put(48.0, 50.03);

        // This is the median row. At month 0 the seven percentiles run 32.93, 33.66, 34.48, 35.39,
        // 36.3, 37.12, 37.93, and every month keeps that ascending order.
        valueList = perzentil.getHashMapForProzentwert(50);
        valueList.put(0.0, 35.39);
        valueList.put(1.0, 38.12);
        valueList.put(2.0, 39.87);
        valueList.put(3.0, 41.23);
        valueList.put(4.0, 42.09);
        valueList.put(5.0, 42.94);
        valueList.put(6.0, 43.74);
        valueList.put(7.0, 44.47);
        valueList.put(8.0, 45.1);
        valueList.put(9.0, 45.63);
        valueList.put(10.0, 46.07);
        valueList.put(11.0, 46.44);
        valueList.put(12.0, 46.77);
        valueList.put(15.0, 47.58);
        valueList.put(18.0, 48.26);
        valueList.put(21.0, 48.82);
        valueList.put(24.0, 49.27);
        valueList.put(30.0, 49.88);
        valueList.put(36.0, 50.31);
        valueList.put(42.0, 50.66);
        valueList.put(48.0, 50.99);

        valueList = perzentil.getHashMapForProzentwert(75);
        valueList.put(0.0, 36.3);
        valueList.put(1.0, 38.95);
        valueList.put(2.0, 40.65);
        valueList.put(3.0, 41.97);
        valueList.put(4.0, 42.85);
        valueList.put(5.0, 43.72);
        valueList.put(6.0, 44.53);
        valueList.put(7.0, 45.27);
        valueList.put(8.0, 45.92);
        valueList.put(9.0, 46.46);
        valueList.put(10.0, 46.91);
        valueList.put(11.0, 47.29);
        valueList.put(12.0, 47.63);
        valueList.put(15.0, 48.45);
        valueList.put(18.0, 49.16);
        valueList.put(21.0, 49.73);
        valueList.put(24.0, 50.19);
        valueList.put(30.0, 50.81);
        valueList.put(36.0, 51.25);
        valueList.put(42.0, 51.62);
        valueList.put(48.0, 51.95);

        valueList = perzentil.getHashMapForProzentwert(90);
        valueList.put(0.0, 37.12);
        valueList.put(1.0, 39.66);
        valueList.put(2.0, 41.35);
        valueList.put(3.0, 42.67);
        valueList.put(4.0, 43.57);
        valueList.put(5.0, 44.45);
        valueList.put(6.0, 45.28);
        valueList.put(7.0, 46.03);
        valueList.put(8.0, 46.68);
        valueList.put(9.0, 47.24);
        valueList.put(10.0, 47.69);
        valueList.put(11.0, 48.08);
        valueList.put(12.0, 48.42);
        valueList.put(15.0, 49.26);
        valueList.put(18.0, 49.98);
        valueList.put(21.0, 50.56);
        valueList.put(24.0, 51.03);
        valueList.put(30.0, 51.66);
        valueList.put(36.0, 52.11);
        valueList.put(42.0, 52.48);
        valueList.put(48.0, 52.82);

        valueList = perzentil.getHashMapForProzentwert(97);
        valueList.put(0.0, 37.93);
        valueList.put(1.0, 40.38);
        valueList.put(2.0, 42.08);
        valueList.put(3.0, 43.4);
        valueList.put(4.0, 44.31);
        valueList.put(5.0, 45.2);
        valueList.put(6.0, 46.05);
        valueList.put(7.0, 46.81);
        valueList.put(8.0, 47.47);
        valueList.put(9.0, 48.03);
        valueList.put(10.0, 48.5);
        valueList.put(11.0, 48.89);
        valueList.put(12.0, 49.24);
        valueList.put(15.0, 50.09);
        valueList.put(18.0, 50.82);
        valueList.put(21.0, 51.4);
        valueList.put(24.0, 51.87);
        valueList.put(30.0, 52.52);
        valueList.put(36.0, 52.97);
        valueList.put(42.0, 53.35);
        valueList.put(48.0, 53.69);

        return perzentil;
    }

    /**
     * Female counterpart of the male head-circumference table, with the same percentiles and the
     * same 21 month keys, so the two tables line up point by point.
     */
    public static Perzentil getKopfumfangZuAlter0bis48MonateWeiblich(){
        final PerzentilenArt perzentilenArt = PerzentilenArt.KopfumfangZuAlter0bis48Monate;
        final Geschlecht geschlecht = Geschlecht.weiblich;
        TimeScala timeScala = TimeScala.monate;

        final Perzentil perzentil = new Perzentil(perzentilenArt, geschlecht, timeScala);

        // As in the male table, a repeated key within one block keeps only its last value.
        HashMap<Double, Double> valueList = perzentil.getHashMapForProzentwert(3);
        valueList.put(0.0, 32.32);
        valueList.put(1.0, 34.94);
        valueList.put(2.0, 36.65);
        valueList.put(3.0, 37.85);
        valueList.put(4.0, 38.71);
        valueList.put(5.0, 39.54);
        valueList.put(6.0, 40.32);
        valueList.put(7.0, 41.01);
        valueList.put(8.0, 41.61);
        valueList.put(9.0, 42.11);
        valueList.put(10.0, 42.53);
        valueList.put(11.0, 42.88);
        valueList.put(12.0, 43.18);
        valueList.put(15.0, 43.95);
        valueList.put(18.0, 44.56);
        valueList.put(21.0, 45.03);
        valueList.put(24.0, 45.45);
        valueList.put(30.0, 46.19);
        valueList.put(36.0, 46.71);
        valueList.put(42.0, 47.07);
        valueList.put(48.0, 47.38);

        valueList = perzentil.getHashMapForProzentwert(10);
        valueList.put(0.0, 33.03);
        valueList.put(1.0, 35.6);
        valueList.put(2.0, 37.28);
        valueList.put(3.0, 38.46);
        valueList.put(4.0, 39.33);
        valueList.put(5.0, 40.18);
        valueList.put(6.0, 40.97);
        valueList.put(7.0, 41.67);
        valueList.put(8.0, 42.28);
        valueList.put(9.0, 42.79);
        valueList.put(10.0, 43.22);
        valueList.put(11.0, 43.58);
        valueList.put(12.0, 43.88);
        valueList.put(15.0, 44.67);
        valueList.put(18.0, 45.29);
        valueList.put(21.0, 45.77);
        valueList.put(24.0, 46.2);
        valueList.put(30.0, 46.95);
        valueList.put(36.0, 47.49);
        valueList.put(42.0, 47.86);
        valueList.put(48.0, 48.18);

        valueList = perzentil.getHashMapForProzentwert(25);
        valueList.put(0.0, 33.84);
        valueList.put(1.0, 36.37);
        valueList.put(2.0, 37.88);
        valueList.put(3.0, 39.1);
        valueList.put(4.0, 39.99);
        valueList.put(5.0, 40.85);
        valueList.put(6.0, 41.65);
        valueList.put(7.0, 42.37);
        valueList.put(8.0, 42.99);
        valueList.put(9.0, 43.51);
        valueList.put(10.0, 43.94);
        valueList.put(11.0, 44.31);
        valueList.put(12.0, 44.62);
        valueList.put(15.0, 45.43);
        valueList.put(18.0, 46.06);
        valueList.put(21.0, 46.54);
        valueList.put(24.0, 46.99);
        valueList.put(30.0, 47.75);
        valueList.put(36.0, 48.3);
        valueList.put(42.0, 48.68);
        valueList.put(48.0, 49.0);

        valueList = perzentil.getHashMapForProzentwert(50);
        valueList.put(0.0, 34.74);
        valueList.put(1.0, 37.1);
        valueList.put(2.0, 38.74);
        valueList.put(3.0, 39.84);
        valueList.put(4.0, 40.74);
        valueList.put(5.0, 41.62);
        valueList.put(6.0, 42.44);
        valueList.put(7.0, 43.17);
        valueList.put(8.0, 43.8);
        valueList.put(9.0, 44.33);
        valueList.put(10.0, 44.77);
        valueList.put(11.0, 45.14);
        valueList.put(12.0, 45.47);
        valueList.put(15.0, 46.29);
        valueList.put(18.0, 46.93);
        valueList.put(21.0, 47.43);
        valueList.put(24.0, 47.88);
        valueList.put(30.0, 48.67);
        valueList.put(36.0, 49.22);
        valueList.put(42.0, 49.61);
        valueList.put(48.0, 49.94);

        valueList = perzentil.getHashMapForProzentwert(75);
        valueList.put(0.0, 35.64);
        valueList.put(1.0, 37.9);
        valueList.put(2.0, 39.47);
        valueList.put(3.0, 40.6);
        valueList.put(4.0, 41.52);
        valueList.put(5.0, 42.42);
        valueList.put(6.0, 43.25);
        valueList.put(7.0, 44.0);
        valueList.put(8.0, 44.64);
        valueList.put(9.0, 45.18);
        valueList.put(10.0, 45.63);
        valueList.put(11.0, 46.01);
        valueList.put(12.0, 46.34);
        valueList.put(15.0, 47.18);
        valueList.put(18.0, 47.83);
        valueList.put(21.0, 48.34);
        valueList.put(24.0, 48.81);
        valueList.put(30.0, 49.6);
        valueList.put(36.0, 50.17);
        valueList.put(42.0, 50.57);
        valueList.put(48.0, 50.91);

        valueList = perzentil.getHashMapForProzentwert(90);
        valueList.put(0.0, 36.44);
        valueList.put(1.0, 38.66);
        valueList.put(2.0, 40.2);
        valueList.put(3.0, 41.31);
        valueList.put(4.0, 42.25);
        valueList.put(5.0, 43.16);
        valueList.put(6.0, 44.01);
        valueList.put(7.0, 44.77);
        valueList.put(8.0, 45.43);
        valueList.put(9.0, 45.98);
        valueList.put(10.0, 46.44);
        valueList.put(11.0, 46.82);
        valueList.put(12.0, 47.15);
        valueList.put(15.0, 48.01);
        valueList.put(18.0, 48.67);
        valueList.put(21.0, 49.19);
        valueList.put(24.0, 49.66);
        valueList.put(30.0, 50.47);
        valueList.put(36.0, 51.05);
        valueList.put(42.0, 51.45);
        valueList.put(48.0, 51.79);

        valueList = perzentil.getHashMapForProzentwert(97);
        valueList.put(0.0, 37.24);
        valueList.put(1.0, 39.48);
        valueList.put(2.0, 40.88);
        valueList.put(3.0, 42.04);
        valueList.put(4.0, 43.0);
        valueList.put(5.0, 43.92);
        valueList.put(6.0, 44.79);
        valueList.put(7.0, 45.56);
        valueList.put(8.0, 46.23);
        valueList.put(9.0, 46.79);
        valueList.put(10.0, 47.25);
        valueList.put(11.0, 47.64);
        valueList.put(12.0, 47.98);
        valueList.put(15.0, 48.85);
        valueList.put(18.0, 49.52);
        valueList.put(21.0, 50.05);
        valueList.put(24.0, 50.53);
        valueList.put(30.0, 51.35);
        valueList.put(36.0, 51.93);
        valueList.put(42.0, 52.35);
        valueList.put(48.0, 52.69);

        return perzentil;
    }

}
