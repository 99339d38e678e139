package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

/*
 * Reference percentile tables for medical measurements: the percentile types,
 * their titles and data types, the lookup that selects a table by type and sex,
 * and the tables themselves.
 */
public class Normwerte {
    /**
     * Ignored by getPerzentil for ATD, BPD and SSL.
     */
    public enum Geschlecht {
        maennlich, weiblich
    }

    /**
     * getBMIWeiblich pairs monate with keys counted in months.
     */
    public enum TimeScala {
        monate, jahre, groesse, hoehe, ssw
    }

    /**
     * Every constant needs a case in each of the three switches below. A constant without one
     * falls to their defaults: no data types, the title "Unbekannte Perzentilenart" and a null
     * table.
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

    /**
     * Returns the data type codes a table is built from. Single-measure tables give one code, and
     * the two weight-to-size tables give both "GEWI" and "GROE". Every call returns a new array,
     * so a caller may change it freely.
     */
    public static String[] getPercentilenDatenTypen(PerzentilenArt percentilenArt) {
        switch (percentilenArt) {
            case GewichtZuAlter0bis48Monate:
                return new String[]{"GEWI"};
            case GewichtZuAlter0bis18Jahre:
                return new String[]{"GEWI"};
            case GroesseZuAlter0bis48Monate:
                return new String[]{"GROE"};
            case GroesseZuAlter0bis18Jahre:
                return new String[]{"GROE"};
            case GewichtZuGroesse45bis110cm:
                return new String[]{"GEWI", "GROE"};
            case GewichtZuHoehe80bis180cm:
                return new String[]{"GEWI", "GROE"};
            case KopfumfangZuAlter0bis48Monate:
                return new String[]{"KUMF"};
            case KopfumfangZuAlter1bis18Jahre:
                return new String[]{"KUMF"};
            case WachstumZuAlter1bis18Jahre:
                return new String[]{"WACH"};
            case BMI:
                return new String[]{"BMI"};
            case ATD:
                return new String[]{"ATD"};
            case BPD:
                return new String[]{"BPD"};
            case SSL:
                return new String[]{"SSL"};
            default:
                // Reached only by a constant without a case above. A caller looping over the
                // result then sees no codes at all.
                return new String[0];
        }
    }

    /**
     * The Unicode escapes keep this source file ASCII-only, so the titles come out the same
     * whatever encoding the file is read with.
     */
    public static String getPercentilenTitel(PerzentilenArt percentilenArt) {
        switch (percentilenArt) {
            case GewichtZuAlter0bis48Monate:
                return "Gewicht zu Alter, 0-48 Monate";
            case GewichtZuAlter0bis18Jahre:
                return "Gewicht zu Alter, 0-18 Jahre";
            case GroesseZuAlter0bis48Monate:
                return "Gr\u00f6\u00dfe zu Alter 0-48 Monate";
            case GroesseZuAlter0bis18Jahre:
                return "Gr\u00f6\u00dfe zu Alter 0-18 Jahre";
            case GewichtZuGroesse45bis110cm:
                return "Gewicht zu Gr\u00f6\u00dfe 45-110 cm";
            case GewichtZuHoehe80bis180cm:
                return "Gewicht zu Hoehe 80-180cm";
            case KopfumfangZuAlter0bis48Monate:
                return "Kopfumfang zu Alter 0-48 Monate";
            case KopfumfangZuAlter1bis18Jahre:
                return "Kopfumfang zu Alter 1-18 Jahre";
            case WachstumZuAlter1bis18Jahre:
                return "Wachstum zu Alter 1-18 Jahre";
            case BMI:
                return "Body-Mass-Index";
            case ATD:
                return "Abdominaler Transversaldurchmesser";
            case BPD:
                return "Biparietaler Kopfdurchmesser";
            case SSL:
                return "Scheitel-Stei\u00df-L\u00e4nge";
            default:
                // Returned only for a constant without a case above.
                return "Unbekannte Perzentilenart";
        }
    }

    /**
     * Returns the reference table for the given type and sex, or null when no case matches. A null
     * art throws NullPointerException at the outer switch.
     */
    public static Perzentil getPerzentil(PerzentilenArt art, Geschlecht geschlecht) {
        switch (art) {
            case GewichtZuAlter0bis48Monate:
                // A null geschlecht throws NullPointerException at this switch, because Java
                // cannot switch on a null enum. ATD, BPD and SSL below never read geschlecht, so
                // null is accepted for them.
                switch (geschlecht) {
                    case maennlich:
                        return getGewichtZuAlter0bis48MonateMaennlich();
                    case weiblich:
                        return getGewichtZuAlter0bis48MonateWeiblich();
                    // Each inner default has to return. Without it, an unmatched sex would leave
                    // the inner switch and fall through into the next outer case, so the caller
                    // would get the wrong table instead of null.
                    default:
                        return null;
                }
            case GewichtZuAlter0bis18Jahre:
                switch (geschlecht) {
                    case maennlich:
                        return getGewichtZuAlter0bis18JahreMaennlich();
                    case weiblich:
                        return getGewichtZuAlter0bis18JahreWeiblich();
                    default:
                        return null;
                }
            case GroesseZuAlter0bis48Monate:
                switch (geschlecht) {
                    case maennlich:
                        return getGroesseZuAlter0bis48MonateMaennlich();
                    case weiblich:
                        return getGroesseZuAlter0bis48MonateWeiblich();
                    default:
                        return null;
                }
            case GroesseZuAlter0bis18Jahre:
                switch (geschlecht) {
                    case maennlich:
                        return getGroesseZuAlter0bis18JahreMaennlich();
                    case weiblich:
                        return getGroesseZuAlter0bis18JahreWeiblich();
                    default:
                        return null;
                }
            case GewichtZuGroesse45bis110cm:
                switch (geschlecht) {
                    case maennlich:
                        return getGewichtZuGroesse45bis110cmMaennlich();
                    case weiblich:
                        return getGewichtZuGroesse45bis110cmWeiblich();
                    default:
                        return null;
                }
            case GewichtZuHoehe80bis180cm:
                switch (geschlecht) {
                    case maennlich:
                        return getGewichtZuHoehe80bis180cmMaennlich();
                    case weiblich:
                        return getGewichtZuHoehe80bis180cmWeiblich();
                    default:
                        return null;
                }
            case KopfumfangZuAlter0bis48Monate:
                switch (geschlecht) {
                    case maennlich:
                        return getKopfumfangZuAlter0bis48MonateMaennlich();
                    case weiblich:
                        return getKopfumfangZuAlter0bis48MonateWeiblich();
                    default:
                        return null;
                }
            case KopfumfangZuAlter1bis18Jahre:
                switch (geschlecht) {
                    case maennlich:
                        return getKopfumfangZuAlter1bis18JahreMaennlich();
                    case weiblich:
                        return getKopfumfangZuAlter1bis18JahreWeiblich();
                    default:
                        return null;
                }
            case WachstumZuAlter1bis18Jahre:
                switch (geschlecht) {
                    case maennlich:
                        return getWachstumZuAlter1bis18JahreMaennlich();
                    case weiblich:
                        return getWachstumZuAlter1bis18JahreWeiblich();
                    default:
                        return null;
                }
            case BMI:
                switch (geschlecht) {
                    case maennlich:
                        return getBMIMaennlich();
                    case weiblich:
                        return getBMIWeiblich();
                    default:
                        return null;
                }
            // These three tables are the same for both sexes, and the sex argument is not used.
            case ATD:
                return getATD();
            case BPD:
                return getBPD();
            case SSL:
                return getSSL();
            // Reached only by a constant added to PerzentilenArt without a case here. Callers then
            // get null rather than an exception.
            default:
                return null;
        }
    }

    private static Perzentil getBMIWeiblich(){
            // The keys are ages in months, matching TimeScala.monate. They run from 0 to 216 in
            // steps of 6, which gives 37 ages, and 216.0 is 18 years. Each of the seven
            // percentiles (3, 10, 25, 50, 75, 90 and 97) gets all 37 ages.
            Perzentil perzentil = new Perzentil(PerzentilenArt.BMI, Geschlecht.weiblich, TimeScala.monate);

            // The keys are Double, so a lookup must pass a double such as 6.0. An int argument
            // boxes to Integer, which never equals a Double key. HashMap keeps no order, so code
            // that walks the ages must sort them first.
            HashMap<Double, Double> hashmap;
            // The puts below only take effect if this call returns the map held inside perzentil,
            // one map per percentile value. Putting an age that is already present overwrites its
            // earlier value.
            hashmap = perzentil.getHashMapForProzentwert(3);
            // At every age the values rise with the percentile. At 0 months they go 10.21, 10.99,
            // 11.75, 12.58, 13.40, 14.12, 14.81 from the 3rd to the 97th percentile, and at 216
            // months they go from 17.27 up to 27.76. An edit that breaks this order makes
            // neighbouring curves cross.
            hashmap.put(0.0, 10.21);
            hashmap.put(6.0, 13.86);
            hashmap.put(12.0, 14.14);
            hashmap.put(18.0, 13.94);
            hashmap.put(24.0, 13.68);
            hashmap.put(30.0, 13.46);
            hashmap.put(36.0, 13.29);
            hashmap.put(42.0, 13.16);
            hashmap.put(48.0, 13.06);
            hashmap.put(54.0, 13.00);
            hashmap.put(60.0, 12.97);
            hashmap.put(66.0, 12.94);
            hashmap.put(72.0, 12.92);
            hashmap.put(78.0, 12.93);
            hashmap.put(84.0, 12.98);
            hashmap.put(90.0, 13.06);
            hashmap.put(96.0, 13.16);
            hashmap.put(102.0, 13.27);
            hashmap.put(108.0, 13.38);
            hashmap.put(114.0, 13.48);
            hashmap.put(120.0, 13.61);
            hashmap.put(126.0, 13.76);
            hashmap.put(132.0, 13.95);
            hashmap.put(138.0, 14.18);
            hashmap.put(144.0, 14.45);
            hashmap.put(150.0, 14.74);
            hashmap.put(156.0, 15.04);
            hashmap.put(162.0, 15.35);
            hashmap.put(168.0, 15.65);
            hashmap.put(174.0, 15.92);
            hashmap.put(180.0, 16.18);
            hashmap.put(186.0, 16.40);
            hashmap.put(192.0, 16.60);
            hashmap.put(198.0, 16.78);
            hashmap.put(204.0, 16.95);
            hashmap.put(210.0, 17.11);
            hashmap.put(216.0, 17.27);
            hashmap = perzentil.getHashMapForProzentwert(10);
            hashmap.put(0.0, 10.99);
            hashmap.put(6.0, 14.55);
            hashmap.put(12.0, 14.81);
            hashmap.put(18.0, 14.59);
            hashmap.put(24.0, 14.33);
            hashmap.put(30.0, 14.1);
            hashmap.put(36.0, 13.93);
            hashmap.put(42.0, 13.79);
            hashmap.put(48.0, 13.69);
            hashmap.put(54.0, 13.64);
            hashmap.put(60.0, 13.61);
            hashmap.put(66.0, 13.60);
            hashmap.put(72.0, 13.59);
            hashmap.put(78.0, 13.62);
            hashmap.put(84.0, 13.69);
            hashmap.put(90.0, 13.80);
            hashmap.put(96.0, 13.92);
            hashmap.put(102.0, 14.06);
            hashmap.put(108.0, 14.19);
            hashmap.put(114.0, 14.33);
            hashmap.put(120.0, 14.48);
            hashmap.put(126.0, 14.66);
            hashmap.put(132.0, 14.88);
            hashmap.put(138.0, 15.14);
            hashmap.put(144.0, 15.43);
            hashmap.put(150.0, 15.75);
            hashmap.put(156.0, 16.07);
            hashmap.put(162.0, 16.4);
            hashmap.put(168.0, 16.71);
            hashmap.put(174.0, 17.00);
            hashmap.put(180.0, 17.26);
            hashmap.put(186.0, 17.49);
            hashmap.put(192.0, 17.69);
            hashmap.put(198.0, 17.87);
            hashmap.put(204.0, 18.04);
            hashmap.put(210.0, 18.2);
            hashmap.put(216.0, 18.36);
            hashmap = perzentil.getHashMapForProzentwert(25);
            hashmap.put(0.0, 11.75);
            hashmap.put(6.0, 15.29);
            hashmap.put(12.0, 15.53);
            hashmap.put(18.0, 15.32);
            hashmap.put(24.0, 15.05);
            hashmap.put(30.0, 14.82);
            hashmap.put(36.0, 14.64);
            hashmap.put(42.0, 14.51);
            hashmap.put(48.0, 14.42);
            hashmap.put(54.0, 14.37);
            hashmap.put(60.0, 14.36);
            hashmap.put(66.0, 14.36);
            hashmap.put(72.0, 14.37);
            hashmap.put(78.0, 14.42);
            hashmap.put(84.0, 14.52);
            hashmap.put(90.0, 14.66);
            hashmap.put(96.0, 14.82);
            hashmap.put(102.0, 15.00);
            hashmap.put(108.0, 15.17);
            hashmap.put(114.0, 15.34);
            hashmap.put(120.0, 15.53);
            hashmap.put(126.0, 15.74);
            hashmap.put(132.0, 15.99);
            hashmap.put(138.0, 16.28);
            hashmap.put(144.0, 16.60);
            hashmap.put(150.0, 16.95);
            hashmap.put(156.0, 17.30);
            hashmap.put(162.0, 17.64);
            hashmap.put(168.0, 17.97);
            hashmap.put(174.0, 18.27);
            hashmap.put(180.0, 18.53);
            hashmap.put(186.0, 18.76);
            hashmap.put(192.0, 18.96);
            hashmap.put(198.0, 19.14);
            hashmap.put(204.0, 19.31);
            hashmap.put(210.0, 19.47);
            hashmap.put(216.0, 19.62);
            hashmap = perzentil.getHashMapForProzentwert(50);
            hashmap.put(0.0, 12.58);
            hashmap.put(6.0, 16.16);
            hashmap.put(12.0, 16.4);
            hashmap.put(18.0, 16.19);
            hashmap.put(24.0, 15.93);
            hashmap.put(30.0, 15.71);
            hashmap.put(36.0, 15.54);
            hashmap.put(42.0, 15.42);
            hashmap.put(48.0, 15.33);
            hashmap.put(54.0, 15.31);
            hashmap.put(60.0, 15.32);
            hashmap.put(66.0, 15.35);
            hashmap.put(72.0, 15.39);
            hashmap.put(78.0, 15.48);
            hashmap.put(84.0, 15.62);
            hashmap.put(90.0, 15.81);
            hashmap.put(96.0, 16.03);
            hashmap.put(102.0, 16.25);
            hashmap.put(108.0, 16.48);
            hashmap.put(114.0, 16.70);
            hashmap.put(120.0, 16.94);
            hashmap.put(126.0, 17.20);
            hashmap.put(132.0, 17.50);
            hashmap.put(138.0, 17.83);
            hashmap.put(144.0, 18.19);
            hashmap.put(150.0, 18.56);
            hashmap.put(156.0, 18.94);
            hashmap.put(162.0, 19.30);
            hashmap.put(168.0, 19.64);
            hashmap.put(174.0, 19.95);
            hashmap.put(180.0, 20.22);
            hashmap.put(186.0, 20.45);
            hashmap.put(192.0, 20.64);
            hashmap.put(198.0, 20.81);
            hashmap.put(204.0, 20.96);
            hashmap.put(210.0, 21.11);
            hashmap.put(216.0, 21.25);
            hashmap = perzentil.getHashMapForProzentwert(75);
            hashmap.put(0.0, 13.40);
            hashmap.put(6.0, 17.08);
            hashmap.put(12.0, 17.34);
            hashmap.put(18.0, 17.16);
            hashmap.put(24.0, 16.93);
            hashmap.put(30.0, 16.73);
            hashmap.put(36.0, 16.57);
            hashmap.put(42.0, 16.46);
            hashmap.put(48.0, 16.4);
            hashmap.put(54.0, 16.41);
            hashmap.put(60.0, 16.46);
            hashmap.put(66.0, 16.53);
            hashmap.put(72.0, 16.63);
            hashmap.put(78.0, 16.77);
            hashmap.put(84.0, 16.98);
            hashmap.put(90.0, 17.24);
            hashmap.put(96.0, 17.53);
            hashmap.put(102.0, 17.83);
            hashmap.put(108.0, 18.13);
            hashmap.put(114.0, 18.42);
            hashmap.put(120.0, 18.72);
            hashmap.put(126.0, 19.05);
            hashmap.put(132.0, 19.4);
            hashmap.put(138.0, 19.78);
            hashmap.put(144.0, 20.18);
            hashmap.put(150.0, 20.58);
            hashmap.put(156.0, 20.98);
            hashmap.put(162.0, 21.36);
            hashmap.put(168.0, 21.71);
            hashmap.put(174.0, 22.02);
            hashmap.put(180.0, 22.28);
            hashmap.put(186.0, 22.50);
            hashmap.put(192.0, 22.67);
            hashmap.put(198.0, 22.82);
            hashmap.put(204.0, 22.95);
            hashmap.put(210.0, 23.07);
            hashmap.put(216.0, 23.19);
            hashmap = perzentil.getHashMapForProzentwert(90);
            hashmap.put(0.0, 14.12);
            hashmap.put(6.0, 17.95);
            hashmap.put(12.0, 18.25);
            hashmap.put(18.0, 18.11);
            hashmap.put(24.0, 17.92);
            hashmap.put(30.0, 17.76);
            hashmap.put(36.0, 17.64);
            hashmap.put(42.0, 17.56);
            hashmap.put(48.0, 17.54);
            hashmap.put(54.0, 17.58);
            hashmap.put(60.0, 17.69);
            hashmap.put(66.0, 17.83);
            hashmap.put(72.0, 17.99);
            hashmap.put(78.0, 18.21);
            hashmap.put(84.0, 18.51);
            hashmap.put(90.0, 18.86);
            hashmap.put(96.0, 19.25);
            hashmap.put(102.0, 19.65);
            hashmap.put(108.0, 20.04);
            hashmap.put(114.0, 20.42);
            hashmap.put(120.0, 20.8);
            hashmap.put(126.0, 21.2);
            hashmap.put(132.0, 21.61);
            hashmap.put(138.0, 22.04);
            hashmap.put(144.0, 22.48);
            hashmap.put(150.0, 22.91);
            hashmap.put(156.0, 23.33);
            hashmap.put(162.0, 23.71);
            hashmap.put(168.0, 24.05);
            hashmap.put(174.0, 24.35);
            hashmap.put(180.0, 24.59);
            hashmap.put(186.0, 24.77);
            hashmap.put(192.0, 24.91);
            hashmap.put(198.0, 25.02);
            hashmap.put(204.0, 25.11);
            hashmap.put(210.0, 25.20);
            hashmap.put(216.0, 25.28);
            hashmap = perzentil.getHashMapForProzentwert(97);
            hashmap.put(0.0, 14.81);
            hashmap.put(6.0, 18.85);
            hashmap.put(12.0, 19.22);
            hashmap.put(18.0, 19.15);
            hashmap.put(24.0, 19.03);
            hashmap.put(30.0, 18.92);
            hashmap.put(36.0, 18.84);
            hashmap.put(42.0, 18.81);
            hashmap.put(48.0, 18.85);
            hashmap.put(54.0, 18.97);
            hashmap.put(60.0, 19.16);
            hashmap.put(66.0, 19.4);
            hashmap.put(72.0, 19.67);
            hashmap.put(78.0, 20.01);
            hashmap.put(84.0, 20.44);
            hashmap.put(90.0, 20.93);
            hashmap.put(96.0, 21.47);
            hashmap.put(102.0, 22.01);
            hashmap.put(108.0, 22.54);
            hashmap.put(114.0, 23.04);
            hashmap.put(120.0, 23.54);
            hashmap.put(126.0, 24.03);
            hashmap.put(132.0, 24.51);
            hashmap.put(138.0, 25.00);
            hashmap.put(144.0, 25.47);
            hashmap.put(150.0, 25.92);
            hashmap.put(156.0, 26.33);
            hashmap.put(162.0, 26.7);
            hashmap.put(168.0, 27.01);
            hashmap.put(174.0, 27.26);
            hashmap.put(180.0, 27.45);
            hashmap.put(186.0, 27.57);
            hashmap.put(192.0, 27.65);
            hashmap.put(198.0, 27.69);
            hashmap.put(204.0, 27.72);
            hashmap.put(210.0, 27.74);
            hashmap.put(216.0, 27.76);
        return perzentil;
    }

}
