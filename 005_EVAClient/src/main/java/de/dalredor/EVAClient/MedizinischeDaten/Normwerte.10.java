package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

/**
 * Holds fixed reference tables for percentile curves. Each factory method builds and returns a new
 * Perzentil on every call, so each call repeats all 259 puts (7 percentiles x 37 ages). A caller
 * that needs the table often can keep the returned object instead of calling again.
 */
public class Normwerte {

    // Gewicht je Perzentile (3 bis 97), Schluessel ist das Alter in Monaten
    public static Perzentil getGewichtZuAlter0bis18JahreMaennlich() {
        // The TimeScala passed here must match the keys written below. The keys are ages in
        // months, from 0 to 216 in steps of 6, so 216 / 6 = 36 steps give 37 entries per curve.
        // 216 months / 12 = 18 years, which is the upper end named in GewichtZuAlter0bis18Jahre.
        Perzentil perzentil = new Perzentil(PerzentilenArt.GewichtZuAlter0bis18Jahre, Geschlecht.maennlich, TimeScala.monate);
        HashMap<Double, Double> perzentilHashMap;

        // The puts go into the map returned for a percentile, and afterwards only perzentil is
        // returned. The tables therefore reach the caller only through the map that
        // getHashMapForProzentwert hands out for that percentile. A map detached from perzentil
        // would silently lose all of these values.
        perzentilHashMap = perzentil.getHashMapForProzentwert(3);
        // Keys are boxed Double values, and HashMap matches them by exact equality. A lookup for
        // 6d finds the 6-month entry, but a computed age such as 6.0000001 or an age between grid
        // points such as 7d finds nothing, and HashMap.get returns null. Callers must round to the
        // 6-month grid or interpolate between neighbouring keys themselves.
        perzentilHashMap.put(0d, 2.42d);
        perzentilHashMap.put(6d, 5.94d);
        perzentilHashMap.put(12d, 7.83d);
        perzentilHashMap.put(18d, 8.94d);
        perzentilHashMap.put(24d, 9.79d);
        perzentilHashMap.put(30d, 10.54d);
        perzentilHashMap.put(36d, 11.39d);
        perzentilHashMap.put(42d, 12.32d);
        perzentilHashMap.put(48d, 13.26d);
        perzentilHashMap.put(54d, 14.19d);
        perzentilHashMap.put(60d, 15.14d);
        perzentilHashMap.put(66d, 16.01d);
        perzentilHashMap.put(72d, 16.94d);
        perzentilHashMap.put(78d, 17.92d);
        perzentilHashMap.put(84d, 18.80d);
        perzentilHashMap.put(90d, 19.71d);
        perzentilHashMap.put(96d, 20.84d);
        perzentilHashMap.put(102d, 22.06d);
        perzentilHashMap.put(108d, 23.21d);
        perzentilHashMap.put(114d, 24.28d);
        perzentilHashMap.put(120d, 25.23d);
        perzentilHashMap.put(126d, 26.13d);
        perzentilHashMap.put(132d, 27.13d);
        perzentilHashMap.put(138d, 28.22d);
        perzentilHashMap.put(144d, 29.40d);
        perzentilHashMap.put(150d, 30.81d);
        perzentilHashMap.put(156d, 32.65d);
        perzentilHashMap.put(162d, 34.98d);
        perzentilHashMap.put(168d, 37.57d);
        perzentilHashMap.put(174d, 40.40d);
        perzentilHashMap.put(180d, 43.29d);
        perzentilHashMap.put(186d, 45.97d);
        perzentilHashMap.put(192d, 48.51d);
        perzentilHashMap.put(198d, 50.84d);
        perzentilHashMap.put(204d, 52.81d);
        perzentilHashMap.put(210d, 54.38d);
        perzentilHashMap.put(216d, 55.59d);

        // Reassigning perzentilHashMap is what moves the following puts to the next percentile. If
        // a block is copied without this line, put replaces the values already stored under the
        // same month keys, and the earlier curve is overwritten without any error.
        perzentilHashMap = perzentil.getHashMapForProzentwert(10);
        perzentilHashMap.put(0d, 2.74d);
        perzentilHashMap.put(6d, 6.53d);
        perzentilHashMap.put(12d, 8.52d);
        perzentilHashMap.put(18d, 9.68d);
        perzentilHashMap.put(24d, 10.58d);
        perzentilHashMap.put(30d, 11.37d);
        perzentilHashMap.put(36d, 12.27d);
        perzentilHashMap.put(42d, 13.26d);
        perzentilHashMap.put(48d, 14.26d);
        perzentilHashMap.put(54d, 15.25d);
        perzentilHashMap.put(60d, 16.26d);
        perzentilHashMap.put(66d, 17.20d);
        perzentilHashMap.put(72d, 18.19d);
        perzentilHashMap.put(78d, 19.25d);
        perzentilHashMap.put(84d, 20.20d);
        perzentilHashMap.put(90d, 21.19d);
        perzentilHashMap.put(96d, 22.44d);
        perzentilHashMap.put(102d, 23.80d);
        perzentilHashMap.put(108d, 25.10d);
        perzentilHashMap.put(114d, 26.33d);
        perzentilHashMap.put(120d, 27.46d);
        perzentilHashMap.put(126d, 28.54d);
        perzentilHashMap.put(132d, 29.75d);
        perzentilHashMap.put(138d, 31.09d);
        perzentilHashMap.put(144d, 32.57d);
        perzentilHashMap.put(150d, 34.31d);
        perzentilHashMap.put(156d, 36.50d);
        perzentilHashMap.put(162d, 39.13d);
        perzentilHashMap.put(168d, 41.94d);
        perzentilHashMap.put(174d, 44.88d);
        perzentilHashMap.put(180d, 47.78d);
        perzentilHashMap.put(186d, 50.39d);
        perzentilHashMap.put(192d, 52.81d);
        perzentilHashMap.put(198d, 55.05d);
        perzentilHashMap.put(204d, 56.97d);
        perzentilHashMap.put(210d, 58.52d);
        perzentilHashMap.put(216d, 59.73d);

        perzentilHashMap = perzentil.getHashMapForProzentwert(25);
        perzentilHashMap.put(0d, 3.06d);
        perzentilHashMap.put(6d, 7.15d);
        perzentilHashMap.put(12d, 9.26d);
        perzentilHashMap.put(18d, 10.49d);
        perzentilHashMap.put(24d, 11.44d);
        perzentilHashMap.put(30d, 12.29d);
        perzentilHashMap.put(36d, 13.24d);
        perzentilHashMap.put(42d, 14.31d);
        perzentilHashMap.put(48d, 15.39d);
        perzentilHashMap.put(54d, 16.46d);
        perzentilHashMap.put(60d, 17.56d);
        perzentilHashMap.put(66d, 18.58d);
        perzentilHashMap.put(72d, 19.66d);
        perzentilHashMap.put(78d, 20.82d);
        perzentilHashMap.put(84d, 21.87d);
        perzentilHashMap.put(90d, 22.97d);
        perzentilHashMap.put(96d, 24.36d);
        perzentilHashMap.put(102d, 25.90d);
        perzentilHashMap.put(108d, 27.38d);
        perzentilHashMap.put(114d, 28.82d);
        perzentilHashMap.put(120d, 30.15d);
        perzentilHashMap.put(126d, 31.45d);
        perzentilHashMap.put(132d, 32.92d);
        perzentilHashMap.put(138d, 34.56d);
        perzentilHashMap.put(144d, 36.38d);
        perzentilHashMap.put(150d, 38.51d);
        perzentilHashMap.put(156d, 41.10d);
        perzentilHashMap.put(162d, 44.07d);
        perzentilHashMap.put(168d, 47.11d);
        perzentilHashMap.put(174d, 50.15d);
        perzentilHashMap.put(180d, 53.03d);
        perzentilHashMap.put(186d, 55.54d);
        perzentilHashMap.put(192d, 57.82d);
        perzentilHashMap.put(198d, 59.94d);
        perzentilHashMap.put(204d, 61.80d);
        perzentilHashMap.put(210d, 63.31d);
        perzentilHashMap.put(216d, 64.51d);

        perzentilHashMap = perzentil.getHashMapForProzentwert(50);
        // These literals have no d suffix, unlike the other blocks. An unsuffixed decimal literal
        // is already a double in Java, so 3.40 and 3.40d store the same value, and both forms can
        // be mixed.
        perzentilHashMap.put(0d, 3.40);
        perzentilHashMap.put(6d, 7.86);
        perzentilHashMap.put(12d, 10.12);
        perzentilHashMap.put(18d, 11.44);
        perzentilHashMap.put(24d, 12.47);
        perzentilHashMap.put(30d, 13.39);
        perzentilHashMap.put(36d, 14.43);
        perzentilHashMap.put(42d, 15.60);
        perzentilHashMap.put(48d, 16.80);
        perzentilHashMap.put(54d, 17.99);
        perzentilHashMap.put(60d, 19.22);
        perzentilHashMap.put(66d, 20.37);
        perzentilHashMap.put(72d, 21.58);
        perzentilHashMap.put(78d, 22.90);
        perzentilHashMap.put(84d, 24.09);
        perzentilHashMap.put(90d, 25.35);
        perzentilHashMap.put(96d, 26.96);
        perzentilHashMap.put(102d, 28.74);
        perzentilHashMap.put(108d, 30.49);
        perzentilHashMap.put(114d, 32.21);
        perzentilHashMap.put(120d, 33.82);
        perzentilHashMap.put(126d, 35.41);
        perzentilHashMap.put(132d, 37.23);
        perzentilHashMap.put(138d, 39.27);
        perzentilHashMap.put(144d, 41.54);
        perzentilHashMap.put(150d, 44.17);
        perzentilHashMap.put(156d, 47.26);
        perzentilHashMap.put(162d, 50.64);
        perzentilHashMap.put(168d, 53.91);
        perzentilHashMap.put(174d, 57.03);
        perzentilHashMap.put(180d, 59.86);
        perzentilHashMap.put(186d, 62.21);
        perzentilHashMap.put(192d, 64.31);
        perzentilHashMap.put(198d, 66.27);
        perzentilHashMap.put(204d, 68.02);
        perzentilHashMap.put(210d, 69.47);
        perzentilHashMap.put(216d, 70.62);

        perzentilHashMap = perzentil.getHashMapForProzentwert(75);
        perzentilHashMap.put(0d, 3.73d);
        perzentilHashMap.put(6d, 8.59d);
        perzentilHashMap.put(12d, 11.03d);
        perzentilHashMap.put(18d, 12.46d);
        perzentilHashMap.put(24d, 13.59d);
        perzentilHashMap.put(30d, 14.60d);
        perzentilHashMap.put(36d, 15.75d);
        perzentilHashMap.put(42d, 17.05d);
        perzentilHashMap.put(48d, 18.41d);
        perzentilHashMap.put(54d, 19.76d);
        perzentilHashMap.put(60d, 21.17d);
        perzentilHashMap.put(66d, 22.50d);
        perzentilHashMap.put(72d, 23.91d);
        perzentilHashMap.put(78d, 25.45d);
        perzentilHashMap.put(84d, 26.85d);
        perzentilHashMap.put(90d, 28.34d);
        perzentilHashMap.put(96d, 30.24d);
        perzentilHashMap.put(102d, 32.35d);
        perzentilHashMap.put(108d, 34.54d);
        perzentilHashMap.put(114d, 36.53d);
        perzentilHashMap.put(120d, 38.50d);
        perzentilHashMap.put(126d, 40.45d);
        perzentilHashMap.put(132d, 42.69d);
        perzentilHashMap.put(138d, 45.20d);
        perzentilHashMap.put(144d, 48.00d);
        perzentilHashMap.put(150d, 51.21d);
        perzentilHashMap.put(156d, 54.85d);
        perzentilHashMap.put(162d, 58.66d);
        perzentilHashMap.put(168d, 62.13d);
        perzentilHashMap.put(174d, 65.27d);
        perzentilHashMap.put(180d, 67.99d);
        perzentilHashMap.put(186d, 70.14d);
        perzentilHashMap.put(192d, 72.02d);
        perzentilHashMap.put(198d, 73.78d);
        perzentilHashMap.put(204d, 75.39d);
        perzentilHashMap.put(210d, 76.74d);
        perzentilHashMap.put(216d, 77.81d);

        perzentilHashMap = perzentil.getHashMapForProzentwert(90);
        // Same as the 50th-percentile block: the missing d suffix changes nothing, because
        // unsuffixed decimal literals are doubles.
        perzentilHashMap.put(0d, 4.03);
        perzentilHashMap.put(6d, 9.26);
        perzentilHashMap.put(12d, 11.89);
        perzentilHashMap.put(18d, 13.45);
        perzentilHashMap.put(24d, 14.68);
        perzentilHashMap.put(30d, 15.78);
        perzentilHashMap.put(36d, 17.07);
        perzentilHashMap.put(42d, 18.52);
        perzentilHashMap.put(48d, 20.05);
        perzentilHashMap.put(54d, 21.59);
        perzentilHashMap.put(60d, 23.23);
        perzentilHashMap.put(66d, 24.80);
        perzentilHashMap.put(72d, 26.47);
        perzentilHashMap.put(78d, 28.31);
        perzentilHashMap.put(84d, 29.99);
        perzentilHashMap.put(90d, 31.77);
        perzentilHashMap.put(96d, 34.03);
        perzentilHashMap.put(102d, 36.55);
        perzentilHashMap.put(108d, 39.07);
        perzentilHashMap.put(114d, 41.59);
        perzentilHashMap.put(120d, 43.97);
        perzentilHashMap.put(126d, 46.33);
        perzentilHashMap.put(132d, 49.00);
        perzentilHashMap.put(138d, 52.02);
        perzentilHashMap.put(144d, 55.37);
        perzentilHashMap.put(150d, 59.15);
        perzentilHashMap.put(156d, 63.32);
        perzentilHashMap.put(162d, 67.49);
        perzentilHashMap.put(168d, 71.07);
        perzentilHashMap.put(174d, 74.15);
        perzentilHashMap.put(180d, 76.73);
        perzentilHashMap.put(186d, 78.66);
        perzentilHashMap.put(192d, 80.29);
        perzentilHashMap.put(198d, 81.85);
        perzentilHashMap.put(204d, 83.29);
        perzentilHashMap.put(210d, 84.50);
        perzentilHashMap.put(216d, 85.44);

        perzentilHashMap = perzentil.getHashMapForProzentwert(97);
        // The 97th percentile is the highest curve filled here. At each age its value must stay
        // above the 90th-percentile value at the same age, for example 4.31 against 4.03 at 0
        // months.
        perzentilHashMap.put(0d, 4.31);
        perzentilHashMap.put(6d, 9.94);
        perzentilHashMap.put(12d, 12.78);
        perzentilHashMap.put(18d, 14.49);
        perzentilHashMap.put(24d, 15.84);
        perzentilHashMap.put(30d, 17.06);
        perzentilHashMap.put(36d, 18.49);
        perzentilHashMap.put(42d, 20.14);
        perzentilHashMap.put(48d, 21.89);
        perzentilHashMap.put(54d, 23.69);
        perzentilHashMap.put(60d, 25.63);
        perzentilHashMap.put(66d, 27.53);
        perzentilHashMap.put(72d, 29.58);
        perzentilHashMap.put(78d, 31.85);
        perzentilHashMap.put(84d, 33.94);
        perzentilHashMap.put(90d, 36.16);
        perzentilHashMap.put(96d, 38.94);
        perzentilHashMap.put(102d, 42.05);
        perzentilHashMap.put(108d, 45.15);
        perzentilHashMap.put(114d, 48.23);
        perzentilHashMap.put(120d, 51.12);
        perzentilHashMap.put(126d, 53.95);
        perzentilHashMap.put(132d, 57.11);
        perzentilHashMap.put(138d, 60.67);
        perzentilHashMap.put(144d, 64.62);
        perzentilHashMap.put(150d, 69.00);
        perzentilHashMap.put(156d, 73.66);
        perzentilHashMap.put(162d, 78.14);
        perzentilHashMap.put(168d, 81.70);
        perzentilHashMap.put(174d, 84.61);
        perzentilHashMap.put(180d, 86.98);
        perzentilHashMap.put(186d, 88.64);
        perzentilHashMap.put(192d, 90.01);
        perzentilHashMap.put(198d, 91.33);
        perzentilHashMap.put(204d, 92.56);
        perzentilHashMap.put(210d, 93.58);
        perzentilHashMap.put(216d, 94.33);

        // All seven percentiles (3, 10, 25, 50, 75, 90, 97) have been filled at this point, each
        // with the same 37 month keys. Code that reads one percentile can therefore rely on the
        // same key set being present for every other one.
        return perzentil;
    }

    /**
     * Builds the same table shape as the male method: the same PerzentilenArt, the same month
     * scale, the same 37 keys from 0 to 216 and the same seven percentiles. Only the values and
     * the Geschlecht differ. Both methods must keep the same key grid so that results for either
     * sex can be read the same way.
     */
    public static Perzentil getGewichtZuAlter0bis18JahreWeiblich() {
        Perzentil perzentil = new Perzentil(PerzentilenArt.GewichtZuAlter0bis18Jahre, Geschlecht.weiblich, TimeScala.monate);
        HashMap<Double, Double> perzentilHashMap;

        // The female curves flatten towards 18 years. For example, the 3rd percentile moves only
        // from 45.52 to 45.93 to 46.24 over the last three points. Small steps here are expected
        // and still rise with age.
        perzentilHashMap = perzentil.getHashMapForProzentwert(3);
        // At each age the female values also rise with the percentile. At 0 months, for example,
        // they run 2.43, 2.71, 3.00, 3.31, 3.62, 3.89 and 4.16 across the seven blocks.
        perzentilHashMap.put(0d, 2.43d);
        perzentilHashMap.put(6d, 5.49d);
        perzentilHashMap.put(12d, 7.32d);
        perzentilHashMap.put(18d, 8.48d);
        perzentilHashMap.put(24d, 9.41d);
        perzentilHashMap.put(30d, 10.26d);
        perzentilHashMap.put(36d, 11.13d);
        perzentilHashMap.put(42d, 12.01d);
        perzentilHashMap.put(48d, 12.88d);
        perzentilHashMap.put(54d, 13.75d);
        perzentilHashMap.put(60d, 14.71d);
        perzentilHashMap.put(66d, 15.63d);
        perzentilHashMap.put(72d, 16.48d);
        perzentilHashMap.put(78d, 17.32d);
        perzentilHashMap.put(84d, 18.12d);
        perzentilHashMap.put(90d, 19.00d);
        perzentilHashMap.put(96d, 20.09d);
        perzentilHashMap.put(102d, 21.30d);
        perzentilHashMap.put(108d, 22.49d);
        perzentilHashMap.put(114d, 23.57d);
        perzentilHashMap.put(120d, 24.56d);
        perzentilHashMap.put(126d, 25.58d);
        perzentilHashMap.put(132d, 26.81d);
        perzentilHashMap.put(138d, 28.37d);
        perzentilHashMap.put(144d, 30.27d);
        perzentilHashMap.put(150d, 32.48d);
        perzentilHashMap.put(156d, 34.83d);
        perzentilHashMap.put(162d, 37.08d);
        perzentilHashMap.put(168d, 39.06d);
        perzentilHashMap.put(174d, 40.84d);
        perzentilHashMap.put(180d, 42.33d);
        perzentilHashMap.put(186d, 43.49d);
        perzentilHashMap.put(192d, 44.35d);
        perzentilHashMap.put(198d, 45.00d);
        perzentilHashMap.put(204d, 45.52d);
        perzentilHashMap.put(210d, 45.93d);
        perzentilHashMap.put(216d, 46.24d);

        // As in the male method, reassigning the variable moves the puts to the next percentile's
        // map. Without it, the 3rd-percentile values would be overwritten.
        perzentilHashMap = perzentil.getHashMapForProzentwert(10);
        perzentilHashMap.put(0d, 2.71d);
        perzentilHashMap.put(6d, 6.01d);
        perzentilHashMap.put(12d, 7.94d);
        perzentilHashMap.put(18d, 9.17d);
        perzentilHashMap.put(24d, 10.15d);
        perzentilHashMap.put(30d, 11.06d);
        perzentilHashMap.put(36d, 11.99d);
        perzentilHashMap.put(42d, 12.93d);
        perzentilHashMap.put(48d, 13.86d);
        perzentilHashMap.put(54d, 14.81d);
        perzentilHashMap.put(60d, 15.85d);
        perzentilHashMap.put(66d, 16.84d);
        perzentilHashMap.put(72d, 17.78d);
        perzentilHashMap.put(78d, 18.71d);
        perzentilHashMap.put(84d, 19.61d);
        perzentilHashMap.put(90d, 20.59d);
        perzentilHashMap.put(96d, 21.83d);
        perzentilHashMap.put(102d, 23.21d);
        perzentilHashMap.put(108d, 24.57d);
        perzentilHashMap.put(114d, 25.82d);
        perzentilHashMap.put(120d, 26.99d);
        perzentilHashMap.put(126d, 28.22d);
        perzentilHashMap.put(132d, 29.69d);
        perzentilHashMap.put(138d, 31.50d);
        perzentilHashMap.put(144d, 33.62d);
        perzentilHashMap.put(150d, 36.00d);
        perzentilHashMap.put(156d, 38.45d);
        perzentilHashMap.put(162d, 40.76d);
        perzentilHashMap.put(168d, 42.76d);
        perzentilHashMap.put(174d, 44.53d);
        perzentilHashMap.put(180d, 46.00d);
        perzentilHashMap.put(186d, 47.12d);
        perzentilHashMap.put(192d, 47.94d);
        perzentilHashMap.put(198d, 48.55d);
        perzentilHashMap.put(204d, 49.04d);
        perzentilHashMap.put(210d, 49.43d);
        perzentilHashMap.put(216d, 49.73d);

        perzentilHashMap = perzentil.getHashMapForProzentwert(25);
        perzentilHashMap.put(0d, 3.00d);
        perzentilHashMap.put(6d, 6.56d);
        perzentilHashMap.put(12d, 8.61d);
        perzentilHashMap.put(18d, 9.92d);
        perzentilHashMap.put(24d, 10.97d);
        perzentilHashMap.put(30d, 11.95d);
        perzentilHashMap.put(36d, 12.95d);
        perzentilHashMap.put(42d, 13.97d);
        perzentilHashMap.put(48d, 14.98d);
        perzentilHashMap.put(54d, 16.02d);
        perzentilHashMap.put(60d, 17.17d);
        perzentilHashMap.put(66d, 18.27d);
        perzentilHashMap.put(72d, 19.31d);
        perzentilHashMap.put(78d, 20.35d);
        perzentilHashMap.put(84d, 21.37d);
        perzentilHashMap.put(90d, 22.50d);
        perzentilHashMap.put(96d, 23.91d);
        perzentilHashMap.put(102d, 25.49d);
        perzentilHashMap.put(108d, 27.06d);
        perzentilHashMap.put(114d, 28.52d);
        perzentilHashMap.put(120d, 29.90d);
        perzentilHashMap.put(126d, 31.38d);
        perzentilHashMap.put(132d, 33.13d);
        perzentilHashMap.put(138d, 35.24d);
        perzentilHashMap.put(144d, 37.60d);
        perzentilHashMap.put(150d, 40.15d);
        perzentilHashMap.put(156d, 42.70d);
        perzentilHashMap.put(162d, 45.05d);
        perzentilHashMap.put(168d, 47.08d);
        perzentilHashMap.put(174d, 48.83d);
        perzentilHashMap.put(180d, 50.26d);
        perzentilHashMap.put(186d, 51.32d);
        perzentilHashMap.put(192d, 52.08d);
        perzentilHashMap.put(198d, 52.66d);
        perzentilHashMap.put(204d, 53.11d);
        perzentilHashMap.put(210d, 53.47d);
        perzentilHashMap.put(216d, 53.74d);

        perzentilHashMap = perzentil.getHashMapForProzentwert(50);
        perzentilHashMap.put(0d, 3.31d);
        perzentilHashMap.put(6d, 7.19d);
        perzentilHashMap.put(12d, 9.40d);
        perzentilHashMap.put(18d, 10.82d);
        perzentilHashMap.put(24d, 11.97d);
        perzentilHashMap.put(30d, 13.04d);
        perzentilHashMap.put(36d, 14.15d);
        perzentilHashMap.put(42d, 15.27d);
        perzentilHashMap.put(48d, 16.40d);
        perzentilHashMap.put(54d, 17.57d);
        perzentilHashMap.put(60d, 18.87d);
        perzentilHashMap.put(66d, 20.13d);
        perzentilHashMap.put(72d, 21.33d);
        perzentilHashMap.put(78d, 22.53d);
        perzentilHashMap.put(84d, 23.72d);
        perzentilHashMap.put(90d, 25.05d);
        perzentilHashMap.put(96d, 26.71d);
        perzentilHashMap.put(102d, 28.56d);
        perzentilHashMap.put(108d, 30.40d);
        perzentilHashMap.put(114d, 32.14d);
        perzentilHashMap.put(120d, 33.81d);
        perzentilHashMap.put(126d, 35.61d);
        perzentilHashMap.put(132d, 37.74d);
        perzentilHashMap.put(138d, 40.21d);
        perzentilHashMap.put(144d, 42.86d);
        perzentilHashMap.put(150d, 45.59d);
        perzentilHashMap.put(156d, 48.24d);
        perzentilHashMap.put(162d, 50.63d);
        perzentilHashMap.put(168d, 52.67d);
        perzentilHashMap.put(174d, 54.40d);
        perzentilHashMap.put(180d, 55.76d);
        perzentilHashMap.put(186d, 56.73d);
        perzentilHashMap.put(192d, 57.41d);
        perzentilHashMap.put(198d, 57.92d);
        perzentilHashMap.put(204d, 58.32d);
        perzentilHashMap.put(210d, 58.63d);
        perzentilHashMap.put(216d, 58.87d);

        perzentilHashMap = perzentil.getHashMapForProzentwert(75);
        perzentilHashMap.put(0d, 3.62d);
        perzentilHashMap.put(6d, 7.84d);
        perzentilHashMap.put(12d, 10.24d);
        perzentilHashMap.put(18d, 11.80d);
        perzentilHashMap.put(24d, 13.07d);
        perzentilHashMap.put(30d, 14.26d);
        perzentilHashMap.put(36d, 15.50d);
        perzentilHashMap.put(42d, 16.76d);
        perzentilHashMap.put(48d, 18.04d);
        perzentilHashMap.put(54d, 19.39d);
        perzentilHashMap.put(60d, 20.89d);
        perzentilHashMap.put(66d, 22.37d);
        perzentilHashMap.put(72d, 23.78d);
        perzentilHashMap.put(78d, 25.20d);
        perzentilHashMap.put(84d, 26.63d);
        perzentilHashMap.put(90d, 28.22d);
        perzentilHashMap.put(96d, 30.20d);
        perzentilHashMap.put(102d, 32.28d);
        perzentilHashMap.put(108d, 34.56d);
        perzentilHashMap.put(114d, 36.64d);
        perzentilHashMap.put(120d, 38.67d);
        perzentilHashMap.put(126d, 40.87d);
        perzentilHashMap.put(132d, 43.44d);
        perzentilHashMap.put(138d, 46.31d);
        perzentilHashMap.put(144d, 49.24d);
        perzentilHashMap.put(150d, 52.14d);
        perzentilHashMap.put(156d, 54.86d);
        perzentilHashMap.put(162d, 57.27d);
        perzentilHashMap.put(168d, 59.32d);
        perzentilHashMap.put(174d, 61.02d);
        perzentilHashMap.put(180d, 62.28d);
        perzentilHashMap.put(186d, 63.12d);
        perzentilHashMap.put(192d, 63.69d);
        perzentilHashMap.put(198d, 64.11d);
        perzentilHashMap.put(204d, 64.43d);
        perzentilHashMap.put(210d, 64.68d);
        perzentilHashMap.put(216d, 64.88d);

        perzentilHashMap = perzentil.getHashMapForProzentwert(90);
        perzentilHashMap.put(0d, 3.89d);
        perzentilHashMap.put(6d, 8.44d);
        perzentilHashMap.put(12d, 11.05d);
        perzentilHashMap.put(18d, 12.76d);
        perzentilHashMap.put(24d, 14.15d);
        perzentilHashMap.put(30d, 15.48d);
        perzentilHashMap.put(36d, 16.86d);
        perzentilHashMap.put(42d, 18.29d);
        perzentilHashMap.put(48d, 19.76d);
        perzentilHashMap.put(54d, 21.31d);
        perzentilHashMap.put(60d, 23.07d);
        perzentilHashMap.put(66d, 24.81d);
        perzentilHashMap.put(72d, 26.49d);
        perzentilHashMap.put(78d, 28.19d);
        perzentilHashMap.put(84d, 29.91d);
        perzentilHashMap.put(90d, 31.82d);
        perzentilHashMap.put(96d, 34.17d);
        perzentilHashMap.put(102d, 36.73d);
        perzentilHashMap.put(108d, 39.28d);
        perzentilHashMap.put(114d, 41.72d);
        perzentilHashMap.put(120d, 44.15d);
        perzentilHashMap.put(126d, 46.79d);
        perzentilHashMap.put(132d, 49.82d);
        perzentilHashMap.put(138d, 53.08d);
        perzentilHashMap.put(144d, 56.24d);
        perzentilHashMap.put(150d, 59.24d);
        perzentilHashMap.put(156d, 61.98d);
        perzentilHashMap.put(162d, 64.42d);
        perzentilHashMap.put(168d, 66.46d);
        perzentilHashMap.put(174d, 68.12d);
        perzentilHashMap.put(180d, 69.25d);
        perzentilHashMap.put(186d, 69.95d);
        perzentilHashMap.put(192d, 70.39d);
        perzentilHashMap.put(198d, 70.69d);
        perzentilHashMap.put(204d, 70.92d);
        perzentilHashMap.put(210d, 71.10d);
        perzentilHashMap.put(216d, 71.24d);

        // Last block of the female table. The highest ages differ by less than 0.1 from one step
        // to the next, from 78.46 to 78.54 to 78.61, and must still stay above the 90th-percentile
        // values at the same ages.
        perzentilHashMap = perzentil.getHashMapForProzentwert(97);
        perzentilHashMap.put(0d, 4.16d);
        perzentilHashMap.put(6d, 9.05d);
        perzentilHashMap.put(12d, 11.89d);
        perzentilHashMap.put(18d, 13.77d);
        perzentilHashMap.put(24d, 15.32d);
        perzentilHashMap.put(30d, 16.81d);
        perzentilHashMap.put(36d, 18.38d);
        perzentilHashMap.put(42d, 20.02d);
        perzentilHashMap.put(48d, 21.72d);
        perzentilHashMap.put(54d, 23.54d);
        perzentilHashMap.put(60d, 25.64d);
        perzentilHashMap.put(66d, 27.75d);
        perzentilHashMap.put(72d, 29.80d);
        perzentilHashMap.put(78d, 31.88d);
        perzentilHashMap.put(84d, 33.99d);
        perzentilHashMap.put(90d, 36.34d);
        perzentilHashMap.put(96d, 39.17d);
        perzentilHashMap.put(102d, 42.21d);
        perzentilHashMap.put(108d, 45.19d);
        perzentilHashMap.put(114d, 48.08d);
        perzentilHashMap.put(120d, 50.99d);
        perzentilHashMap.put(126d, 54.14d);
        perzentilHashMap.put(132d, 57.68d);
        perzentilHashMap.put(138d, 61.32d);
        perzentilHashMap.put(144d, 64.65d);
        perzentilHashMap.put(150d, 67.68d);
        perzentilHashMap.put(156d, 70.38d);
        perzentilHashMap.put(162d, 72.79d);
        perzentilHashMap.put(168d, 74.84d);
        perzentilHashMap.put(174d, 76.44d);
        perzentilHashMap.put(180d, 77.43d);
        perzentilHashMap.put(186d, 77.93d);
        perzentilHashMap.put(192d, 78.19d);
        perzentilHashMap.put(198d, 78.35d);
        perzentilHashMap.put(204d, 78.46d);
        perzentilHashMap.put(210d, 78.54d);
        perzentilHashMap.put(216d, 78.61d);

        return perzentil;
    }

    /**
     * Selects which sex a Perzentil table belongs to. The two factory methods use one constant
     * each.
     */
    public enum Geschlecht {
        maennlich,
        weiblich,
    };

    /**
     * Names the scale of the keys in a Perzentil map. Only monate is used in this class, and it
     * matches the month keys written above. Putting keys in another unit under monate would mix
     * scales without any check.
     */
    public enum TimeScala {
        monate,
        jahre,
        groesse,
        hoehe,
        ssw
    }

    /**
     * Identifies which kind of curve a Perzentil holds. Only GewichtZuAlter0bis18Jahre is filled
     * in this class, by both factory methods. The ranges in the constant names describe the key
     * range a matching table is expected to cover, such as 0 to 216 months for 0bis18Jahre.
     */
    public enum PerzentilenArt {
        GewichtZuAlter0bis48Monate,
        GewichtZuAlter0bis18Jahre,
        GroesseZuAlter0bis48Monate,
        GroesseZuAlter0bis18Jahre,
        GewichtZuGroesse45bis110cm,
        GewichtZuHoehe80bis180cm,
        KopfumfangZuAlter0bis48Monate,
        KopfumfangZuAlter1bis18Jahre,
        WachstumZuAlter1bis18Jahre,
        BMI,
        SSL,
        BPD,
        ATD
    }

}
