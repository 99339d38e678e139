package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

// Reference percentile tables: SSL by week of pregnancy, and body height by age (in months) for boys and girls.
public class Normwerte {

    /**
     * Geschlecht selects the boys' or girls' table. The SSL table uses only weiblich.
     */
    public enum Geschlecht {maennlich,weiblich};
    /**
     * TimeScala names the unit of a table's keys. This class uses monate for the height tables and
     * ssw for SSL.
     */
    public enum TimeScala {monate,jahre,groesse,hoehe,ssw};
    /**
     * PerzentilenArt lists more kinds than this class fills. Only SSL and
     * GroesseZuAlter0bis18Jahre are built here.
     */
    public enum PerzentilenArt {GewichtZuAlter0bis48Monate,GewichtZuAlter0bis18Jahre,GroesseZuAlter0bis48Monate,GroesseZuAlter0bis18Jahre,GewichtZuGroesse45bis110cm,GewichtZuHoehe80bis180cm,
    KopfumfangZuAlter0bis48Monate,KopfumfangZuAlter1bis18Jahre,WachstumZuAlter1bis18Jahre,BMI,SSL,BPD,ATD};

    /**
     * Builds a new Perzentil on every call and caches nothing, so repeated calls rebuild all three
     * tables. The tables reach the caller only through the maps obtained from p, since nothing
     * else is handed to p.
     */
    public static Perzentil getSSL(){
        // The SSL table is filed under weiblich with the ssw scale, so its keys are weeks of
        // pregnancy, and only weeks 6 through 12 have entries.
        Perzentil p = new Perzentil(PerzentilenArt.SSL,Normwerte.Geschlecht.weiblich,TimeScala.ssw);
        // The literal 05 has a leading zero, so Java reads it as octal. It still equals 5, but 08
        // or 09 would not compile and 010 would mean 8. Write percentile numbers in plain decimal.
        HashMap<Double, Double> pMap = p.getHashMapForProzentwert(05);
        // Keys are Double, so a lookup must pass a double such as 6d or 6.0. An Integer 6 never
        // equals a Double 6.0, so get(6) finds nothing.
        pMap.put(6d,0.56);
        pMap.put(7d,1d);
        pMap.put(8d,1.44);
        pMap.put(9d,2d);
        pMap.put(10d,2.67);
        pMap.put(11d,3.44);
        pMap.put(12d,4.56);
        // Each percentile block must start with its own getHashMapForProzentwert call. Every block
        // uses the same keys, so a missing reassignment would overwrite the previous percentile's
        // values instead of adding new ones.
        pMap = p.getHashMapForProzentwert(50);
        pMap.put(6d,0.78);
        pMap.put(7d,1.33);
        pMap.put(8d,1.88);
        pMap.put(9d,2.56);
        pMap.put(10d,3.5);
        pMap.put(11d,4.56);
        pMap.put(12d,5.66);
        pMap = p.getHashMapForProzentwert(95);
        pMap.put(6d,1d);
        pMap.put(7d,1.56);
        pMap.put(8d,2.33);
        pMap.put(9d,3.22);
        pMap.put(10d,4.33);
        pMap.put(11d,5.44);
        pMap.put(12d,6.67);

        return p;
    }



    /**
     * Boys' height by age. Keys run from 0 to 216 months in steps of 6, which gives 37 points per
     * percentile and covers 0 to 18 years (18 × 12 = 216). The seven percentiles are 3, 10, 25,
     * 50, 75, 90 and 97.
     */
    public static Perzentil getGroesseZuAlter0bis18JahreMaennlich() {
        Perzentil p = new Perzentil(PerzentilenArt.GroesseZuAlter0bis18Jahre, Geschlecht.maennlich, TimeScala.monate);
        // Only ages that are multiples of 6 months have an exact key. An age such as 7 months, or
        // anything past 216, has no entry in any of these maps.
        HashMap<Double, Double> pMap = p.getHashMapForProzentwert(3);
        // Along the age keys the values rise from 47.02 at birth to 167.85 at 216 months. HashMap
        // iteration does not follow key order, so code that needs neighbouring ages must sort the
        // keys first.
        pMap.put(0d, 47.02);
        pMap.put(6d, 62.42);
        pMap.put(12d, 70.95);
        pMap.put(18d, 76.75);
        pMap.put(24d, 81.53);
        pMap.put(30d, 85.41);
        pMap.put(36d, 89.06);
        pMap.put(42d, 92.53);
        pMap.put(48d, 95.84);
        pMap.put(54d, 99.09);
        pMap.put(60d, 102.67);
        pMap.put(66d, 105.77);
        pMap.put(72d, 108.83);
        pMap.put(78d, 111.89);
        pMap.put(84d, 114.29);
        pMap.put(90d, 116.52);
        pMap.put(96d, 119.25);
        pMap.put(102d, 122.12);
        pMap.put(108d, 124.8);
        pMap.put(114d, 127.15);
        pMap.put(120d, 128.96);
        pMap.put(126d, 130.57);
        pMap.put(132d, 132.46);
        pMap.put(138d, 134.55);
        pMap.put(144d, 136.86);
        pMap.put(150d, 139.65);
        pMap.put(156d, 143.09);
        pMap.put(162d, 146.84);
        pMap.put(168d, 150.44);
        pMap.put(174d, 154.00);
        pMap.put(180d, 157.45);
        pMap.put(186d, 160.19);
        pMap.put(192d, 162.47);
        pMap.put(198d, 164.43);
        pMap.put(204d, 165.96);
        pMap.put(210d, 167.07);
        pMap.put(216d, 167.85);

        // At every age the percentile columns must increase. At 0 months the boys' values go
        // 47.02, 48.46, 49.92, 51.54, 53.16, 54.61, 56.05 from the 3rd to the 97th percentile, and
        // editing one column must keep that order.
        pMap = p.getHashMapForProzentwert(10);
        pMap.put(0d, 48.46);
        pMap.put(6d, 64.16);
        pMap.put(12d, 72.79);
        pMap.put(18d, 78.71);
        pMap.put(24d, 83.61);
        pMap.put(30d, 87.63);
        pMap.put(36d, 91.42);
        pMap.put(42d, 95.03);
        pMap.put(48d, 98.47);
        pMap.put(54d, 101.84);
        pMap.put(60d, 105.54);
        pMap.put(66d, 108.74);
        pMap.put(72d, 111.89);
        pMap.put(78d, 115.04);
        pMap.put(84d, 117.51);
        pMap.put(90d, 119.82);
        pMap.put(96d, 122.65);
        pMap.put(102d, 125.66);
        pMap.put(108d, 128.49);
        pMap.put(114d, 131.02);
        pMap.put(120d, 132.99);
        pMap.put(126d, 134.76);
        pMap.put(132d, 136.84);
        pMap.put(138d, 139.12);
        pMap.put(144d, 141.63);
        pMap.put(150d, 144.61);
        pMap.put(156d, 148.19);
        pMap.put(162d, 152.01);
        pMap.put(168d, 155.56);
        pMap.put(174d, 158.99);
        pMap.put(180d, 162.27);
        pMap.put(186d, 164.85);
        pMap.put(192d, 166.97);
        pMap.put(198d, 168.79);
        pMap.put(204d, 170.20);
        pMap.put(210d, 171.23);
        pMap.put(216d, 171.95);

        pMap = p.getHashMapForProzentwert(25);
        pMap.put(0d, 49.92);
        pMap.put(6d, 65.92);
        pMap.put(12d, 74.65);
        pMap.put(18d, 80.7);
        pMap.put(24d, 85.73);
        pMap.put(30d, 89.88);
        pMap.put(36d, 93.91);
        pMap.put(42d, 97.56);
        pMap.put(48d, 101.12);
        pMap.put(54d, 104.62);
        pMap.put(60d, 108.45);
        pMap.put(66d, 111.75);
        pMap.put(72d, 114.99);
        pMap.put(78d, 118.22);
        pMap.put(84d, 120.78);
        pMap.put(90d, 123.16);
        pMap.put(96d, 126.1);
        pMap.put(102d, 129.25);
        pMap.put(108d, 132.24);
        pMap.put(114d, 134.95);
        pMap.put(120d, 137.08);
        pMap.put(126d, 139.01);
        pMap.put(132d, 141.28);
        pMap.put(138d, 143.76);
        pMap.put(144d, 146.46);
        pMap.put(150d, 149.64);
        pMap.put(156d, 153.37);
        pMap.put(162d, 157.26);
        pMap.put(168d, 160.75);
        pMap.put(174d, 164.06);
        pMap.put(180d, 167.17);
        pMap.put(186d, 169.57);
        pMap.put(192d, 171.54);
        pMap.put(198d, 173.21);
        pMap.put(204d, 174.51);
        pMap.put(210d, 175.45);
        pMap.put(216d, 176.11);

        // The 50th percentile block sits in the middle of the seven. Its 0-month value of 51.54
        // lies between the 25th (49.92) and the 75th (53.16).
        pMap = p.getHashMapForProzentwert(50);
        pMap.put(0d, 51.54);
        pMap.put(6d, 67.88);
        pMap.put(12d, 76.72);
        pMap.put(18d, 82.9);
        pMap.put(24d, 88.07);
        pMap.put(30d, 92.38);
        pMap.put(36d, 96.47);
        pMap.put(42d, 100.36);
        pMap.put(48d, 104.07);
        pMap.put(54d, 107.71);
        pMap.put(60d, 111.68);
        pMap.put(66d, 115.09);
        pMap.put(72d, 118.43);
        pMap.put(78d, 121.76);
        pMap.put(84d, 124.4);
        pMap.put(90d, 126.87);
        pMap.put(96d, 129.93);
        pMap.put(102d, 133.23);
        pMap.put(108d, 136.4);
        pMap.put(114d, 139.3);
        pMap.put(120d, 141.62);
        pMap.put(126d, 143.73);
        pMap.put(132d, 146.2);
        pMap.put(138d, 148.9);
        pMap.put(144d, 151.82);
        pMap.put(150d, 155.21);
        pMap.put(156d, 159.12);
        pMap.put(162d, 163.07);
        pMap.put(168d, 166.5);
        pMap.put(174d, 169.67);
        pMap.put(180d, 172.59);
        pMap.put(186d, 174.8);
        pMap.put(192d, 176.6);
        pMap.put(198d, 178.11);
        pMap.put(204d, 179.28);
        pMap.put(210d, 180.13);
        pMap.put(216d, 180.72);

        pMap = p.getHashMapForProzentwert(75);
        pMap.put(0d, 53.16);
        pMap.put(6d, 69.84);
        pMap.put(12d, 78.79);
        pMap.put(18d, 85.1);
        pMap.put(24d, 90.41);
        pMap.put(30d, 94.88);
        pMap.put(36d, 99.13);
        pMap.put(42d, 103.16);
        pMap.put(48d, 107.02);
        pMap.put(54d, 110.8);
        pMap.put(60d, 114.91);
        pMap.put(66d, 118.43);
        pMap.put(72d, 121.87);
        pMap.put(78d, 125.3);
        pMap.put(84d, 128.02);
        pMap.put(90d, 130.58);
        pMap.put(96d, 133.76);
        pMap.put(102d, 137.21);
        pMap.put(108d, 140.56);
        pMap.put(114d, 143.65);
        pMap.put(120d, 146.16);
        pMap.put(126d, 148.45);
        pMap.put(132d, 151.12);
        pMap.put(138d, 154.04);
        pMap.put(144d, 157.18);
        pMap.put(150d, 160.78);
        pMap.put(156d, 164.87);
        pMap.put(162d, 168.88);
        pMap.put(168d, 172.26);
        pMap.put(174d, 175.28);
        pMap.put(180d, 178.01);
        pMap.put(186d, 180.04);
        pMap.put(192d, 181.66);
        pMap.put(198d, 183.01);
        pMap.put(204d, 184.05);
        pMap.put(210d, 184.81);
        pMap.put(216d, 185.33);

        pMap = p.getHashMapForProzentwert(90);
        pMap.put(0d, 54.61);
        pMap.put(6d, 71.6);
        pMap.put(12d, 80.65);
        pMap.put(18d, 87.08);
        pMap.put(24d, 92.52);
        pMap.put(30d, 97.13);
        pMap.put(36d, 101.52);
        pMap.put(42d, 105.69);
        pMap.put(48d, 109.68);
        pMap.put(54d, 113.58);
        pMap.put(60d, 117.82);
        pMap.put(66d, 121.45);
        pMap.put(72d, 124.97);
        pMap.put(78d, 128.49);
        pMap.put(84d, 131.28);
        pMap.put(90d, 133.93);
        pMap.put(96d, 137.21);
        pMap.put(102d, 140.8);
        pMap.put(108d, 144.31);
        pMap.put(114d, 147.58);
        pMap.put(120d, 150.25);
        pMap.put(126d, 152.7);
        pMap.put(132d, 155.56);
        pMap.put(138d, 158.68);
        pMap.put(144d, 162.02);
        pMap.put(150d, 165.81);
        pMap.put(156d, 170.05);
        pMap.put(162d, 174.12);
        pMap.put(168d, 177.45);
        pMap.put(174d, 180.34);
        pMap.put(180d, 182.9);
        pMap.put(186d, 184.76);
        pMap.put(192d, 186.23);
        pMap.put(198d, 187.44);
        pMap.put(204d, 188.36);
        pMap.put(210d, 189.02);
        pMap.put(216d, 189.48);

        // The 97th percentile block is the last one for boys. Its 216-month value of 193.58 is the
        // largest in the boys' table.
        pMap = p.getHashMapForProzentwert(97);
        pMap.put(0d, 56.05);
        pMap.put(6d, 73.34);
        pMap.put(12d, 82.49);
        pMap.put(18d, 89.04);
        pMap.put(24d, 94.61);
        pMap.put(30d, 99.35);
        pMap.put(36d, 103.88);
        pMap.put(42d, 108.18);
        pMap.put(48d, 112.3);
        pMap.put(54d, 116.33);
        pMap.put(60d, 120.69);
        pMap.put(66d, 124.42);
        pMap.put(72d, 128.03);
        pMap.put(78d, 131.63);
        pMap.put(84d, 134.5);
        pMap.put(90d, 137.23);
        pMap.put(96d, 140.62);
        pMap.put(102d, 144.34);
        pMap.put(108d, 148.0);
        pMap.put(114d, 151.45);
        pMap.put(120d, 154.29);
        pMap.put(126d, 156.9);
        pMap.put(132d, 159.94);
        pMap.put(138d, 163.25);
        pMap.put(144d, 166.79);
        pMap.put(150d, 170.77);
        pMap.put(156d, 175.16);
        pMap.put(162d, 179.29);
        pMap.put(168d, 182.57);
        pMap.put(174d, 185.33);
        pMap.put(180d, 187.73);
        pMap.put(186d, 189.42);
        pMap.put(192d, 190.73);
        pMap.put(198d, 191.8);
        pMap.put(204d, 192.61);
        pMap.put(210d, 193.18);
        pMap.put(216d, 193.58);

        // Returns p with 7 percentiles × 37 ages = 259 entries.
        return p;
    }
    /**
     * Girls' height by age. It uses the same layout as the boys' method: 0 to 216 months in steps
     * of 6 and the same seven percentiles. Keeping the key sets identical lets both tables be read
     * with the same ages.
     */
    public static Perzentil getGroesseZuAlter0bis18JahreWeiblich() {
        Perzentil p = new Perzentil(PerzentilenArt.GroesseZuAlter0bis18Jahre, Geschlecht.weiblich, TimeScala.monate);
        // Trailing zeros such as 84.10 or 156.10 carry no meaning once stored as double. 84.10 and
        // 84.1 are the same key value.
        HashMap<Double, Double> pMap = p.getHashMapForProzentwert(3);
        // At birth the girls' 3rd percentile value (46.86) lies just below the boys' (47.02). The
        // boys' value is also higher at 216 months (167.85 vs 156.10), so the two tables must not
        // be mixed up by Geschlecht.
        pMap.put(0d, 46.86);
        pMap.put(6d, 61.09);
        pMap.put(12d, 69.93);
        pMap.put(18d, 75.55);
        pMap.put(24d, 80.14);
        pMap.put(30d, 84.10);
        pMap.put(36d, 88.01);
        pMap.put(42d, 91.80);
        pMap.put(48d, 95.29);
        pMap.put(54d, 98.49);
        pMap.put(60d, 101.93);
        pMap.put(66d, 105.21);
        pMap.put(72d, 108.26);
        pMap.put(78d, 111.13);
        pMap.put(84d, 113.47);
        pMap.put(90d, 115.66);
        pMap.put(96d, 118.32);
        pMap.put(102d, 121.15);
        pMap.put(108d, 123.94);
        pMap.put(114d, 126.45);
        pMap.put(120d, 128.62);
        pMap.put(126d, 130.79);
        pMap.put(132d, 133.41);
        pMap.put(138d, 136.44);
        pMap.put(144d, 139.57);
        pMap.put(150d, 142.69);
        pMap.put(156d, 145.63);
        pMap.put(162d, 148.09);
        pMap.put(168d, 149.94);
        pMap.put(174d, 151.37);
        pMap.put(180d, 152.44);
        pMap.put(186d, 153.16);
        pMap.put(192d, 153.75);
        pMap.put(198d, 154.34);
        pMap.put(204d, 155.01);
        pMap.put(210d, 155.64);
        pMap.put(216d, 156.10);

        pMap = p.getHashMapForProzentwert(10);
        pMap.put(0d, 48.22);
        pMap.put(6d, 62.72);
        pMap.put(12d, 71.67);
        pMap.put(18d, 77.43);
        pMap.put(24d, 82.19);
        pMap.put(30d, 86.32);
        pMap.put(36d, 90.38);
        pMap.put(42d, 94.31);
        pMap.put(48d, 97.94);
        pMap.put(54d, 101.26);
        pMap.put(60d, 104.81);
        pMap.put(66d, 108.19);
        pMap.put(72d, 111.32);
        pMap.put(78d, 114.27);
        pMap.put(84d, 116.69);
        pMap.put(90d, 118.98);
        pMap.put(96d, 121.75);
        pMap.put(102d, 124.72);
        pMap.put(108d, 127.67);
        pMap.put(114d, 130.34);
        pMap.put(120d, 132.67);
        pMap.put(126d, 135.01);
        pMap.put(132d, 137.78);
        pMap.put(138d, 140.91);
        pMap.put(144d, 144.07);
        pMap.put(150d, 147.14);
        pMap.put(156d, 149.98);
        pMap.put(162d, 152.34);
        pMap.put(168d, 154.10);
        pMap.put(174d, 155.45);
        pMap.put(180d, 156.47);
        pMap.put(186d, 157.15);
        pMap.put(192d, 157.71);
        pMap.put(198d, 158.27);
        pMap.put(204d, 158.91);
        pMap.put(210d, 159.51);
        pMap.put(216d, 159.94);

        pMap = p.getHashMapForProzentwert(25);
        pMap.put(0d, 49.59);
        pMap.put(6d, 64.38);
        pMap.put(12d, 73.44);
        pMap.put(18d, 79.34);
        pMap.put(24d, 84.27);
        pMap.put(30d, 88.57);
        pMap.put(36d, 92.78);
        pMap.put(42d, 96.86);
        pMap.put(48d, 100.63);
        pMap.put(54d, 104.06);
        pMap.put(60d, 107.73);
        pMap.put(66d, 111.21);
        pMap.put(72d, 114.43);
        pMap.put(78d, 117.46);
        pMap.put(84d, 119.96);
        pMap.put(90d, 122.33);
        pMap.put(96d, 125.23);
        pMap.put(102d, 128.34);
        pMap.put(108d, 131.44);
        pMap.put(114d, 134.28);
        pMap.put(120d, 136.78);
        pMap.put(126d, 139.28);
        pMap.put(132d, 142.21);
        pMap.put(138d, 145.45);
        pMap.put(144d, 148.64);
        pMap.put(150d, 151.65);
        pMap.put(156d, 154.40);
        pMap.put(162d, 156.65);
        pMap.put(168d, 158.31);
        pMap.put(174d, 159.60);
        pMap.put(180d, 160.56);
        pMap.put(186d, 161.21);
        pMap.put(192d, 161.73);
        pMap.put(198d, 162.26);
        pMap.put(204d, 162.86);
        pMap.put(210d, 163.42);
        pMap.put(216d, 163.83);

        // The girls' 50th percentile must stay between the 25th and 75th at every age. At 216
        // months those values are 163.83, 168.15 and 172.47.
        pMap = p.getHashMapForProzentwert(50);
        pMap.put(0d, 51.11);
        pMap.put(6d, 66.21);
        pMap.put(12d, 75.40);
        pMap.put(18d, 81.46);
        pMap.put(24d, 86.57);
        pMap.put(30d, 91.06);
        pMap.put(36d, 95.45);
        pMap.put(42d, 99.69);
        pMap.put(48d, 103.61);
        pMap.put(54d, 107.17);
        pMap.put(60d, 110.97);
        pMap.put(66d, 114.56);
        pMap.put(72d, 117.88);
        pMap.put(78d, 120.99);
        pMap.put(84d, 123.59);
        pMap.put(90d, 126.06);
        pMap.put(96d, 129.09);
        pMap.put(102d, 132.35);
        pMap.put(108d, 135.63);
        pMap.put(114d, 138.65);
        pMap.put(120d, 141.34);
        pMap.put(126d, 144.02);
        pMap.put(132d, 147.12);
        pMap.put(138d, 150.49);
        pMap.put(144d, 153.70);
        pMap.put(150d, 156.66);
        pMap.put(156d, 159.29);
        pMap.put(162d, 161.42);
        pMap.put(168d, 162.98);
        pMap.put(174d, 164.19);
        pMap.put(180d, 165.09);
        pMap.put(186d, 165.70);
        pMap.put(192d, 166.19);
        pMap.put(198d, 166.68);
        pMap.put(204d, 167.24);
        pMap.put(210d, 167.77);
        pMap.put(216d, 168.15);

        pMap = p.getHashMapForProzentwert(75);
        pMap.put(0d, 52.63);
        pMap.put(6d, 68.04);
        pMap.put(12d, 77.36);
        pMap.put(18d, 83.58);
        pMap.put(24d, 88.87);
        pMap.put(30d, 93.55);
        pMap.put(36d, 98.12);
        pMap.put(42d, 102.52);
        pMap.put(48d, 106.59);
        pMap.put(54d, 110.28);
        pMap.put(60d, 114.21);
        pMap.put(66d, 117.91);
        pMap.put(72d, 121.32);
        pMap.put(78d, 124.53);
        pMap.put(84d, 127.21);
        pMap.put(90d, 129.79);
        pMap.put(96d, 132.95);
        pMap.put(102d, 136.36);
        pMap.put(108d, 139.82);
        pMap.put(114d, 143.02);
        pMap.put(120d, 145.90);
        pMap.put(126d, 148.76);
        pMap.put(132d, 152.03);
        pMap.put(138d, 155.53);
        pMap.put(144d, 158.76);
        pMap.put(150d, 161.67);
        pMap.put(156d, 164.18);
        pMap.put(162d, 166.19);
        pMap.put(168d, 167.65);
        pMap.put(174d, 168.78);
        pMap.put(180d, 169.62);
        pMap.put(186d, 170.19);
        pMap.put(192d, 170.65);
        pMap.put(198d, 171.10);
        pMap.put(204d, 171.62);
        pMap.put(210d, 172.12);
        pMap.put(216d, 172.47);

        pMap = p.getHashMapForProzentwert(90);
        pMap.put(0d, 54.01);
        pMap.put(6d, 69.70);
        pMap.put(12d, 79.12);
        pMap.put(18d, 85.49);
        pMap.put(24d, 90.95);
        pMap.put(30d, 95.79);
        pMap.put(36d, 100.52);
        pMap.put(42d, 105.08);
        pMap.put(48d, 109.27);
        pMap.put(54d, 113.08);
        pMap.put(60d, 117.13);
        pMap.put(66d, 120.94);
        pMap.put(72d, 124.43);
        pMap.put(78d, 127.72);
        pMap.put(84d, 130.48);
        pMap.put(90d, 133.15);
        pMap.put(96d, 136.43);
        pMap.put(102d, 139.98);
        pMap.put(108d, 143.59);
        pMap.put(114d, 146.97);
        pMap.put(120d, 150.01);
        pMap.put(126d, 153.03);
        pMap.put(132d, 156.47);
        pMap.put(138d, 160.07);
        pMap.put(144d, 163.32);
        pMap.put(150d, 166.18);
        pMap.put(156d, 168.60);
        pMap.put(162d, 170.49);
        pMap.put(168d, 171.87);
        pMap.put(174d, 172.92);
        pMap.put(180d, 173.71);
        pMap.put(186d, 174.24);
        pMap.put(192d, 174.66);
        pMap.put(198d, 175.09);
        pMap.put(204d, 175.58);
        pMap.put(210d, 176.04);
        pMap.put(216d, 176.36);

        // The 97th percentile block is the last for girls. Its 216-month value of 180.20 is the
        // largest in this table.
        pMap = p.getHashMapForProzentwert(97);
        pMap.put(0d, 55.36);
        pMap.put(6d, 71.33);
        pMap.put(12d, 80.86);
        pMap.put(18d, 87.38);
        pMap.put(24d, 92.99);
        pMap.put(30d, 98.01);
        pMap.put(36d, 102.90);
        pMap.put(42d, 107.59);
        pMap.put(48d, 111.92);
        pMap.put(54d, 115.85);
        pMap.put(60d, 120.01);
        pMap.put(66d, 123.92);
        pMap.put(72d, 127.49);
        pMap.put(78d, 130.86);
        pMap.put(84d, 133.70);
        pMap.put(90d, 136.47);
        pMap.put(96d, 139.86);
        pMap.put(102d, 143.55);
        pMap.put(108d, 147.31);
        pMap.put(114d, 150.86);
        pMap.put(120d, 154.06);
        pMap.put(126d, 157.25);
        pMap.put(132d, 160.84);
        pMap.put(138d, 164.55);
        pMap.put(144d, 167.83);
        pMap.put(150d, 170.63);
        pMap.put(156d, 172.95);
        pMap.put(162d, 174.74);
        pMap.put(168d, 176.02);
        pMap.put(174d, 177.01);
        pMap.put(180d, 177.74);
        pMap.put(186d, 178.23);
        pMap.put(192d, 178.63);
        pMap.put(198d, 179.02);
        pMap.put(204d, 179.47);
        pMap.put(210d, 179.90);
        pMap.put(216d, 180.20);

        // Returns p with 259 entries, the same count as the boys' table.
        return p;
    }

}
