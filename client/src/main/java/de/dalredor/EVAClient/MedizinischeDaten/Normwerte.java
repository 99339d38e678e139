/*
 * Builds percentile reference tables on request and describes them by kind. getPerzentil takes a
 * PerzentilenArt and a Geschlecht and uses nested switches to pick one of 23 factory methods. Each
 * factory calls new Perzentil with an art, a sex and a TimeScala, then asks that object for one
 * HashMap per percent through getHashMapForProzentwert. It fills each map with key and value pairs
 * and returns the object. getPercentilenDatenTypen and getPercentilenTitel map the same enum to
 * data type codes and a display title. The class has no fields, so nothing is cached between calls
 * and a repeated request rebuilds the whole table.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

/*
 * Reference percentile tables for medical measurements: the percentile types,
 * their titles and data types, the lookup that selects a table by type and sex,
 * and the tables themselves.
 */
public class Normwerte {
    /**
     * Sex used by getPerzentil to choose between the paired factories. Both constants are matched
     * in each nested switch there. A null Geschlecht makes Java's enum switch throw a
     * NullPointerException for the ten sex-specific arts, while the ATD, BPD and SSL cases return
     * without reading it.
     */
    public enum Geschlecht {
        maennlich, weiblich
    }

    /**
     * Tag passed to the Perzentil constructor for the axis of a table's keys. In this class,
     * monate goes with both BMI tables and the 0-48 month and 0-18 year age tables. jahre goes
     * with the KopfumfangZuAlter1bis18Jahre and WachstumZuAlter1bis18Jahre tables, groesse with
     * GewichtZuGroesse45bis110cm, hoehe with GewichtZuHoehe80bis180cm, and ssw with ATD, BPD and
     * SSL. The factories write plain double keys and do not convert them according to the tag.
     */
    public enum TimeScala {
        monate, jahre, groesse, hoehe, ssw
    }

    /**
     * Identifies one reference table; the three static methods below switch on it. There are 13
     * constants, and getPercentilenDatenTypen, getPercentilenTitel and getPerzentil each have a
     * case for every one of them. A constant added here lands in their default branches, giving an
     * empty array, the unknown-title text or null, until cases are written in all three.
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
     * Returns the measurement type codes that belong to a table. The result is a new array on
     * every call, so a caller may change it without affecting later results.
     * GewichtZuGroesse45bis110cm and GewichtZuHoehe80bis180cm return two codes in a fixed order:
     * the first equals the code of the GewichtZuAlter arts and the second the code of the
     * GroesseZuAlter arts. Code that reads the two elements by position depends on this order.
     */
    public static String[] getPercentilenDatenTypen(PerzentilenArt percentilenArt) {
        // A null percentilenArt makes this enum switch throw a NullPointerException before any
        // case is tried, so the default branch does not handle null.
        switch (percentilenArt) {
            // The two GewichtZuAlter arts share one code, as do the two GroesseZuAlter arts below.
            // The age range is therefore carried only by the art and cannot be recovered from the
            // code.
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
            // Both KopfumfangZuAlter arts share one code, so the code does not distinguish the
            // 0-48 month table from the 1-18 year one.
            case KopfumfangZuAlter0bis48Monate:
                return new String[]{"KUMF"};
            case KopfumfangZuAlter1bis18Jahre:
                return new String[]{"KUMF"};
            case WachstumZuAlter1bis18Jahre:
                return new String[]{"WACH"};
            // BMI, ATD, BPD and SSL each have a code that no other art uses, so for these four the
            // code identifies the art.
            case BMI:
                return new String[]{"BMI"};
            case ATD:
                return new String[]{"ATD"};
            case BPD:
                return new String[]{"BPD"};
            case SSL:
                return new String[]{"SSL"};
            // Reached only by a constant without its own case. Every current constant has one, so
            // at present this path is not taken. If it were, callers would get an empty array
            // rather than null, and a loop over the result would simply see no codes.
            default:
                return new String[0];
        }
    }

    /**
     * Maps an art to its German heading text. Each case returns a string literal, so repeated
     * calls return the same interned String instance. Spacing and punctuation vary between cases,
     * for example "45-110 cm" against "80-180cm", so any code comparing titles must match them
     * exactly as written here.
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
            // Unlike the other cases, the BMI, ATD, BPD and SSL titles give no age or length
            // range, and their constant names give none either.
            case BMI:
                return "Body-Mass-Index";
            case ATD:
                return "Abdominaler Transversaldurchmesser";
            case BPD:
                return "Biparietaler Kopfdurchmesser";
            case SSL:
                return "Scheitel-Stei\u00df-L\u00e4nge";
            // Fallback text for a constant without a case. As with the data type codes, a null art
            // throws at the switch and never reaches this line.
            default:
                return "Unbekannte Perzentilenart";
        }
    }

    /**
     * Returns a newly built table for the given art and sex by calling the matching factory. For
     * the ten arts with sex-specific data, an inner switch on geschlecht picks the maennlich or
     * weiblich factory. ATD, BPD and SSL ignore geschlecht. Each call constructs and fills a new
     * Perzentil, so a caller that needs one table repeatedly can keep the returned object instead
     * of rebuilding it. Example: (BMI, weiblich) reaches getBMIWeiblich, which is private and so
     * can be reached from outside only through this method.
     */
    public static Perzentil getPerzentil(PerzentilenArt art, Geschlecht geschlecht) {
        // Every path inside each case ends in a return, so no outer case falls through into the
        // next even though there are no break statements.
        switch (art) {
            case GewichtZuAlter0bis48Monate:
                // Inner switch on sex. A null geschlecht throws a NullPointerException here, so
                // callers asking for a sex-specific table must pass a non-null Geschlecht.
                switch (geschlecht) {
                    case maennlich:
                        return getGewichtZuAlter0bis48MonateMaennlich();
                    case weiblich:
                        return getGewichtZuAlter0bis48MonateWeiblich();
                    // Not reached with the two current constants, but it keeps a return on every
                    // path. Without it, an unmatched value would let the inner switch finish and
                    // fall through into the statements of the next outer case.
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
            // ATD, BPD and SSL each have a single factory that builds with Geschlecht.weiblich. A
            // maennlich request here therefore still returns a table whose stored sex is weiblich.
            case ATD:
                return getATD();
            case BPD:
                return getBPD();
            case SSL:
                return getSSL();
            // Outer fallback: returns null for a constant without a case, so callers should check
            // the result before using it. A null art throws at the switch instead of arriving
            // here.
            default:
                return null;
        }
    }

    /**
     * Builds the BMI table for weiblich. It is private, so getPerzentil is the only way in from
     * outside. It fills seven percent maps (3, 10, 25, 50, 75, 90 and 97). Each map gets 37 keys
     * from 0 to 216 in steps of 6, so entries exist at 6-unit spacing and nowhere in between. Both
     * keys and values are double literals that autoboxing stores as Double objects.
     */
    private static Perzentil getBMIWeiblich(){
            // The TimeScala.monate tag goes with the keys written below, which step by 6 from 0 to
            // 216.
            Perzentil perzentil = new Perzentil(PerzentilenArt.BMI, Geschlecht.weiblich, TimeScala.monate);

            // One local variable is reused for all seven percent maps. After each reassignment,
            // the puts that follow go into the map just fetched. Moving a put above its
            // getHashMapForProzentwert call would therefore file the value under the wrong
            // percent.
            HashMap<Double, Double> hashmap;
            // The first map requested is for percent 3. Every sex-specific table in this class
            // uses the same seven percent labels (3 to 97), while ATD, BPD and SSL use 5, 50 and
            // 95.
            hashmap = perzentil.getHashMapForProzentwert(3);
            // Key 0.0 with value 10.21. Because the map is keyed by Double, a later get must pass
            // a Double. Calling get with the Integer 0 does not equal the Double key 0.0, so
            // HashMap returns null.
            hashmap.put(0.0, 10.21);
            // Between keys 0 and 6 the value jumps from 10.21 to 13.86. No key lies in between, so
            // a get on 3.0 returns null from this map, and any in-between value has to be computed
            // by the caller.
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
            // Percent 10 map. At key 0.0 its 10.99 lies above the 10.21 stored for percent 3, and
            // at 216 its 18.36 lies above 17.27. The curves keep their percent order at both ends.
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
            // Percent 25 map, on the same 37 keys as the two maps above. A key added to only one
            // percent here would leave that age present in some percentiles and absent in others.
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
            // Percent 50 map. Worked example: at 120 months the stored value is 16.94, which lies
            // between 15.53 for percent 25 and 18.72 for percent 75 at the same key.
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
            // Percent 75 map. Its values fall from 17.34 at 12 months to a low of 16.4 at 48, then
            // climb to 23.19 at 216, so a single curve is not monotonic in age.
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
            // Percent 90 map. At 216 it holds 25.28, which is 2.09 above the percent 75 value of
            // 23.19 at that key.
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
            // Percent 97 map, the top curve. Its last steps shrink to 0.03, 0.02 and 0.02: 27.69
            // at 198, 27.72 at 204, 27.74 at 210 and 27.76 at 216.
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
        // Returns the object the seven maps were fetched from. The local map reference goes out of
        // scope here, and this class keeps no other reference to the table.
        return perzentil;
    }

	/**
	 * Builds the BMI table for maennlich. Like the weiblich version it is private and has 37 keys
	 * per percent, from 0 to 216 in steps of 6, so the two can be compared age for age. Example at
	 * key 0 for percent 3: 10.20 here against 10.21 for weiblich.
	 */
	private static Perzentil getBMIMaennlich()
	{
		// Same art and TimeScala.monate as the weiblich table; only Geschlecht.maennlich
		// distinguishes the two results.
		Perzentil perzentil = new Perzentil(PerzentilenArt.BMI, Geschlecht.maennlich, TimeScala.monate);
		
		// Perzentil 3 % 
		// Für das Perzentil 3 gilt das Alter in Monaten :
		// [ Monate ]:	BMI[ kg / qm ]
		HashMap<Double, Double> hash = perzentil.getHashMapForProzentwert(3);
		// Keys are written as 0., 6. and so on, double literals with a trailing dot. 0. is the
		// same key as 0.0 or 0d in other factories, so lookups behave the same across tables.
		hash.put(0., 10.20);
		hash.put(6.,14.38);
		hash.put(12.,14.58);
		hash.put(18.,14.31);
		hash.put(24.,14.00);
		hash.put(30.,13.73);
		hash.put(36.,13.55);
		hash.put(42.,13.44);
		hash.put(48.,13.36);
		hash.put(54.,13.30);
		hash.put(60.,13.24);
		hash.put(66.,13.20);
		hash.put(72.,13.18);
		hash.put(78.,13.19);
		hash.put(84.,13.23);
		hash.put(90.,13.29);
		hash.put(96.,13.37);
		hash.put(102.,13.46);
		hash.put(108.,13.56);
		hash.put(114.,13.67);
		hash.put(120.,13.80);
		hash.put(126.,13.94);
		hash.put(132.,14.11);
		hash.put(138.,14.30);
		hash.put(144.,14.50);
		hash.put(150.,14.73);
		hash.put(156.,14.97);
		hash.put(162.,15.23);
		hash.put(168.,15.50);
		hash.put(174.,15.77);
		hash.put(180.,16.04);
		hash.put(186.,16.31);
		hash.put(192.,16.57);
		hash.put(198.,16.83);
		hash.put(204.,17.08);
		hash.put(210.,17.32);
		hash.put(216.,17.56);
		

		// Perzentil 10 % 
		hash = perzentil.getHashMapForProzentwert(10);
		// Percent 10 map. Both this curve and percent 3 reach their lowest value at the 72 month
		// key: 13.79 here and 13.18 for percent 3.
		hash.put(0.,11.01);
		hash.put(6.,15.06);
		hash.put(12.,15.22);
		hash.put(18.,14.92);
		hash.put(24.,14.58);
		hash.put(30.,14.31);
		hash.put(36.,14.13);
		hash.put(42.,14.01);
		hash.put(48.,13.94);
		hash.put(54.,13.88);
		hash.put(60.,13.83);
		hash.put(66.,13.8);
		hash.put(72.,13.79);
		hash.put(78.,13.82);
		hash.put(84.,13.88);
		hash.put(90.,13.96);
		hash.put(96.,14.07);
		hash.put(102.,14.18);
		hash.put(108.,14.31);
		hash.put(114.,14.45);
		hash.put(120.,14.6);
		hash.put(126.,14.78);
		hash.put(132.,14.97);
		hash.put(138.,15.18);
		hash.put(144.,15.41);
		hash.put(150.,15.66);
		hash.put(156.,15.92);
		hash.put(162.,16.19);
		hash.put(168.,16.48);
		hash.put(174.,16.76);
		hash.put(180.,17.05);
		hash.put(186.,17.33);
		hash.put(192.,17.6);
		hash.put(198.,17.87);
		hash.put(204.,18.13);
		hash.put(210.,18.39);
		hash.put(216.,18.63);
		
		// Perzentil 25 % 
		hash = perzentil.getHashMapForProzentwert(25);
		// Percent 25 map. Some values drop trailing zeros, such as 15.8 and 16.0; these are the
		// same doubles as 15.80 and 16, so nothing differs in storage.
		hash.put(0.,11.81);
		hash.put(6.,15.8);
		hash.put(12.,15.93);
		hash.put(18.,15.6);
		hash.put(24.,15.25);
		hash.put(30.,14.97);
		hash.put(36.,14.79);
		hash.put(42.,14.67);
		hash.put(48.,14.6);
		hash.put(54.,14.55);
		hash.put(60.,14.51);
		hash.put(66.,14.5);
		hash.put(72.,14.51);
		hash.put(78.,14.56);
		hash.put(84.,14.64);
		hash.put(90.,14.76);
		hash.put(96.,14.9);
		hash.put(102.,15.05);
		hash.put(108.,15.21);
		hash.put(114.,15.38);
		hash.put(120.,15.57);
		hash.put(126.,15.78);
		hash.put(132.,16.0);
		hash.put(138.,16.24);
		hash.put(144.,16.50);
		hash.put(150.,16.77);
		hash.put(156.,17.06);
		hash.put(162.,17.35);
		hash.put(168.,17.65);
		hash.put(174.,17.96);
		hash.put(180.,18.25);
		hash.put(186.,18.55);
		hash.put(192.,18.83);
		hash.put(198.,19.11);
		hash.put(204.,19.38);
		hash.put(210.,19.64);
		hash.put(216.,19.89);
		
		// Perzentil 50 % 
		hash = perzentil.getHashMapForProzentwert(50);
		// Percent 50 map. Worked example: 48 months gives 15.45 and 60 months gives 15.40, so keys
		// twelve months apart can hold almost the same value.
		hash.put(0.,12.68);
		hash.put(6.,16.7);
		hash.put(12.,16.79);
		hash.put(18.,16.44);
		hash.put(24.,16.08);
		hash.put(30.,15.8);
		hash.put(36.,15.62);
		hash.put(42.,15.51);
		hash.put(48.,15.45);
		hash.put(54.,15.42);
		hash.put(60.,15.40);
		hash.put(66.,15.4);
		hash.put(72.,15.45);
		hash.put(78.,15.53);
		hash.put(84.,15.66);
		hash.put(90.,15.82);
		hash.put(96.,16.01);
		hash.put(102.,16.21);
		hash.put(108.,16.42);
		hash.put(114.,16.65);
		hash.put(120.,16.89);
		hash.put(126.,17.14);
		hash.put(132.,17.41);
		hash.put(138.,17.7);
		hash.put(144.,17.99);
		hash.put(150.,18.3);
		hash.put(156.,18.62);
		hash.put(162.,18.94);
		hash.put(168.,19.26);
		hash.put(174.,19.58);
		hash.put(180.,19.89);
		hash.put(186.,20.19);
		hash.put(192.,20.48);
		hash.put(198.,20.77);
		hash.put(204.,21.04);
		hash.put(210.,21.31);
		hash.put(216.,21.57);
		
		// Perzentil 75 % 
		hash = perzentil.getHashMapForProzentwert(75);
		// Percent 75 map. It runs from 13.53 at key 0 to 23.61 at 216, a rise of 10.08 across the
		// table.
		hash.put(0.,13.53);
		hash.put(6.,17.69);
		hash.put(12.,17.76);
		hash.put(18.,17.4);
		hash.put(24.,17.03);
		hash.put(30.,16.76);
		hash.put(36.,16.59);
		hash.put(42.,16.5);
		hash.put(48.,16.46);
		hash.put(54.,16.45);
		hash.put(60.,16.46);
		hash.put(66.,16.5);
		hash.put(72.,16.59);
		hash.put(78.,16.73);
		hash.put(84.,16.92);
		hash.put(90.,17.14);
		hash.put(96.,17.4);
		hash.put(102.,17.68);
		hash.put(108.,17.97);
		hash.put(114.,18.27);
		hash.put(120.,18.58);
		hash.put(126.,18.91);
		hash.put(132.,19.24);
		hash.put(138.,19.58);
		hash.put(144.,19.93);
		hash.put(150.,20.27);
		hash.put(156.,20.62);
		hash.put(162.,20.97);
		hash.put(168.,21.3);
		hash.put(174.,21.63);
		hash.put(180.,21.95);
		hash.put(186.,22.26);
		hash.put(192.,22.55);
		hash.put(198.,22.83);
		hash.put(204.,23.1);
		hash.put(210.,23.36);
		hash.put(216.,23.61);
		
		// Perzentil 90 % 
		hash = perzentil.getHashMapForProzentwert(90);
		// Percent 90 map. Around 48 months it is almost flat (17.56, 17.54 and 17.56 at 42, 48 and
		// 54), so the middle value sits slightly below both neighbours.
		hash.put(0.,14.28);
		hash.put(6.,18.66);
		hash.put(12.,18.73);
		hash.put(18.,18.37);
		hash.put(24.,18.01);
		hash.put(30.,17.76);
		hash.put(36.,17.62);
		hash.put(42.,17.56);
		hash.put(48.,17.54);
		hash.put(54.,17.56);
		hash.put(60.,17.61);
		hash.put(66.,17.71);
		hash.put(72.,17.86);
		hash.put(78.,18.07);
		hash.put(84.,18.34);
		hash.put(90.,18.65);
		hash.put(96.,19.01);
		hash.put(102.,19.38);
		hash.put(108.,19.78);
		hash.put(114.,20.19);
		hash.put(120.,20.6);
		hash.put(126.,21.02);
		hash.put(132.,21.43);
		hash.put(138.,21.84);
		hash.put(144.,22.25);
		hash.put(150.,22.64);
		hash.put(156.,23.01);
		hash.put(162.,23.38);
		hash.put(168.,23.72);
		hash.put(174.,24.05);
		hash.put(180.,24.36);
		hash.put(186.,24.65);
		hash.put(192.,24.92);
		hash.put(198.,25.18);
		hash.put(204.,25.44);
		hash.put(210.,25.68);
		hash.put(216.,25.91);
		
		// Perzentil 97 % 
		hash = perzentil.getHashMapForProzentwert(97);
		// Percent 97 map, where the spread is widest. At 216 it stores 28.78 against 17.56 for
		// percent 3, a difference of 11.22.
		hash.put(0.,15.01);
		hash.put(6.,19.72);
		hash.put(12.,19.81);
		hash.put(18.,19.47);
		hash.put(24.,19.14);
		hash.put(30.,18.92);
		hash.put(36.,18.82);
		hash.put(42.,18.8);
		hash.put(48.,18.83);
		hash.put(54.,18.90);
		hash.put(60.,19.02);
		hash.put(66.,19.19);
		hash.put(72.,19.44);
		hash.put(78.,19.76);
		hash.put(84.,20.15);
		hash.put(90.,20.6);
		hash.put(96.,21.11);
		hash.put(102.,21.64);
		hash.put(108.,22.21);
		hash.put(114.,22.78);
		hash.put(120.,23.35);
		hash.put(126.,23.91);
		hash.put(132.,24.45);
		hash.put(138.,24.96);
		hash.put(144.,25.44);
		hash.put(150.,25.88);
		hash.put(156.,26.28);
		hash.put(162.,26.64);
		hash.put(168.,26.97);
		hash.put(174.,27.26);
		hash.put(180.,27.53);
		hash.put(186.,27.77);
		hash.put(192.,27.99);
		hash.put(198.,28.20);
		hash.put(204.,28.40);
		hash.put(210.,28.60);
		hash.put(216.,28.78);
		
		// Returns the filled table; getPerzentil passes this object on to its caller as is.
		return perzentil;
	}

	/**
	 * Builds the GewichtZuAlter0bis48Monate table for maennlich. Keys are irregularly spaced: one
	 * per month from 0 to 12, then 15, 18, 21 and 24, then every 6 up to 48, giving 21 keys in
	 * all. Consumers therefore cannot assume a fixed step. Unlike the BMI factories, this method
	 * is public and can be called directly without going through getPerzentil.
	 */
	public static Perzentil getGewichtZuAlter0bis48MonateMaennlich() {
		// TimeScala.monate is the same tag used by the 0-18 year tables, whose keys instead step
		// by 6 from the start.
		Perzentil perzentil = new Perzentil(PerzentilenArt.GewichtZuAlter0bis48Monate, Geschlecht.maennlich, TimeScala.monate);
		
		// Perzentil 3 % 
		// Für das Perzentil 3 gilt das Alter in Monaten :
		// [ Monate ]:	Gewicht[ kg ]
		HashMap<Double, Double> hash = perzentil.getHashMapForProzentwert(3);
		// First key 0 with value 2.70. The keys below are double literals ending in a dot, so a
		// lookup such as get(2.0) finds them.
		hash.put(0., 2.70);
		hash.put(1., 3.46);
		hash.put(2., 4.22);
		hash.put(3., 4.79);
		hash.put(4., 5.39);
		hash.put(5., 5.90);
		hash.put(6., 6.34);
		hash.put(7., 6.73);
		hash.put(8., 7.07);
		hash.put(9., 7.38);
		hash.put(10., 7.65);
		hash.put(11., 7.91);
		hash.put(12., 8.14);
		// Spacing widens here from 1 to 3 months: after 12 the next key is 15, so get(13.0) or
		// get(14.0) returns null.
		hash.put(15., 8.75);
		hash.put(18., 9.31);
		hash.put(21., 9.85);
		hash.put(24., 10.37);
		// Spacing widens again to 6 months, with keys at 24, 30, 36, 42 and 48.
		hash.put(30., 11.35);
		hash.put(36., 12.29);
		hash.put(42., 13.17);
		hash.put(48., 13.96);

		// Perzentil 10 % 
		hash = perzentil.getHashMapForProzentwert(10);
		// Percent 10 map. It repeats the 21 keys of the percent 3 map exactly, so every percent
		// curve is defined at the same ages.
		hash.put(0.,2.96);
		hash.put(1.,3.78);
		hash.put(2.,4.59);
		hash.put(3.,5.20);
		hash.put(4.,5.83);
		hash.put(5.,6.37);
		hash.put(6.,6.83);
		hash.put(7.,7.23);
		hash.put(8.,7.58);
		hash.put(9.,7.90);
		hash.put(10.,8.19);
		hash.put(11.,8.45);
		hash.put(12.,8.70);
		hash.put(15.,9.34);
		hash.put(18.,9.92);
		hash.put(21.,10.49);
		hash.put(24.,11.03);
		hash.put(30.,12.07);
		hash.put(36.,13.06);
		hash.put(42.,14.00);
		hash.put(48.,14.84);
		
		// Perzentil 25 % 
		hash = perzentil.getHashMapForProzentwert(25);
		// Percent 25 map. At 12 months it holds 9.30, compared with 8.14 for percent 3 and 8.70
		// for percent 10 at the same key.
		hash.put(0.,3.23);
		hash.put(1.,4.11);
		hash.put(2.,4.98);
		hash.put(3.,5.63);
		hash.put(4.,6.30);
		hash.put(5.,6.87);
		hash.put(6.,7.35);
		hash.put(7.,7.77);
		hash.put(8.,8.14);
		hash.put(9.,8.47);
		hash.put(10.,8.77);
		hash.put(11.,9.05);
		hash.put(12.,9.30);
		hash.put(15.,9.98);
		hash.put(18.,10.59);
		hash.put(21.,11.19);
		hash.put(24.,11.77);
		hash.put(30.,12.87);
		hash.put(36.,13.94);
		hash.put(42.,14.94);
		hash.put(48.,15.85);
		
		// Perzentil 50 % 
		hash = perzentil.getHashMapForProzentwert(50);
		// Percent 50 map. Worked example: from 24 to 48 months the value grows from 12.68 to
		// 17.15, an average of about 0.19 per month.
		hash.put(0.,3.53);
		hash.put(1.,4.49);
		hash.put(2.,5.43);
		hash.put(3.,6.13);
		hash.put(4.,6.84);
		hash.put(5.,7.45);
		hash.put(6.,7.96);
		hash.put(7.,8.40);
		hash.put(8.,8.79);
		hash.put(9.,9.15);
		hash.put(10.,9.47);
		hash.put(11.,9.76);
		hash.put(12.,10.03);
		hash.put(15.,10.75);
		hash.put(18.,11.41);
		hash.put(21.,12.05);
		hash.put(24.,12.68);
		hash.put(30.,13.87);
		hash.put(36.,15.03);
		hash.put(42.,16.14);
		hash.put(48.,17.15);
		
		// Perzentil 75 % 
		hash = perzentil.getHashMapForProzentwert(75);
		// Percent 75 map. The step from key 0 to 1, 3.82 to 4.88, is 1.06, the largest one-month
		// step in this curve.
		hash.put(0.,3.82);
		hash.put(1.,4.88);
		hash.put(2.,5.90);
		hash.put(3.,6.65);
		hash.put(4.,7.41);
		hash.put(5.,8.06);
		hash.put(6.,8.60);
		hash.put(7.,9.07);
		hash.put(8.,9.49);
		hash.put(9.,9.87);
		hash.put(10.,10.21);
		hash.put(11.,10.53);
		hash.put(12.,10.82);
		hash.put(15.,11.59);
		hash.put(18.,12.30);
		hash.put(21.,13.00);
		hash.put(24.,13.69);
		hash.put(30.,15.00);
		hash.put(36.,16.28);
		hash.put(42.,17.52);
		hash.put(48.,18.66);
		
		// Perzentil 90 % 
		hash = perzentil.getHashMapForProzentwert(90);
		// Percent 90 map. It reaches 20.26 at 48 months, 3.11 above the percent 50 value of 17.15.
		hash.put(0.,4.09);
		hash.put(1.,5.24);
		hash.put(2.,6.33);
		hash.put(3.,7.13);
		hash.put(4.,7.94);
		hash.put(5.,8.63);
		hash.put(6.,9.22);
		hash.put(7.,9.72);
		hash.put(8.,10.17);
		hash.put(9.,10.57);
		hash.put(10.,10.94);
		hash.put(11.,11.27);
		hash.put(12.,11.58);
		hash.put(15.,12.42);
		hash.put(18.,13.19);
		hash.put(21.,13.95);
		hash.put(24.,14.70);
		hash.put(30.,16.14);
		hash.put(36.,17.57);
		hash.put(42.,18.96);
		hash.put(48.,20.26);
		
		// Perzentil 97 % 
		hash = perzentil.getHashMapForProzentwert(97);
		// Percent 97 map, the last of the seven, ending at 22.12 at 48 months.
		hash.put(0.,4.35);
		hash.put(1.,5.60);
		hash.put(2.,6.77);
		hash.put(3.,7.62);
		hash.put(4.,8.49);
		hash.put(5.,9.23);
		hash.put(6.,9.85);
		hash.put(7.,10.39);
		hash.put(8.,10.87);
		hash.put(9.,11.30);
		hash.put(10.,11.70);
		hash.put(11.,12.06);
		hash.put(12.,12.40);
		hash.put(15.,13.30);
		hash.put(18.,14.15);
		hash.put(21.,14.98);
		hash.put(24.,15.80);
		hash.put(30.,17.41);
		hash.put(36.,19.02);
		hash.put(42.,20.61);
		hash.put(48.,22.12);
		
		// Returns the table. Keys outside 0 to 48, or between the listed ones, have no entry, and
		// HashMap.get returns null for them.
		return perzentil;
	}
	
	/**
	 * Builds GewichtZuAlter0bis48Monate for weiblich on the same 21 keys as the maennlich table,
	 * written four puts to a line. Values at matching keys can be compared directly: for percent
	 * 50 at key 0 it is 3.39 here against 3.53 there.
	 */
	public static Perzentil getGewichtZuAlter0bis48MonateWeiblich()
	{
		// Only Geschlecht differs from the maennlich construction; the art and TimeScala.monate
		// are the same.
		Perzentil perzentil = new Perzentil(PerzentilenArt.GewichtZuAlter0bis48Monate, Geschlecht.weiblich, TimeScala.monate);
		// Percent 3 map, held in a variable named values here rather than hash.
		HashMap<Double, Double> values = perzentil.getHashMapForProzentwert(3);
		// Puts on a line have keys ascending from left to right. The lines cover keys 0 to 3, 4 to
		// 7, 8 to 11, 12 to 21 and 24 to 42, and 48 stands alone on the following line.
		values.put(0., 2.59);		values.put(1., 3.25);		values.put(2., 3.92);		values.put(3., 4.44);
		values.put(4., 4.99);		values.put(5., 5.49);		values.put(6., 5.91);		values.put(7.,6.27);
		values.put(8., 6.60);		values.put(9., 6.89);		values.put(10., 7.17);		values.put(11., 7.43);
		values.put(12., 7.67);		values.put(15., 8.31);		values.put(18., 8.85);		values.put(21., 9.34);
		values.put(24., 9.82);		values.put(30., 10.78);		values.put(36., 11.72);		values.put(42., 12.56);
		values.put(48., 13.35);		
		
		// Percent 10 map. At key 0 it holds 2.84, against 2.59 for percent 3.
		values = perzentil.getHashMapForProzentwert(10);
		values.put(0., 2.84);		values.put(1., 3.54);		values.put(2., 4.24);		values.put(3., 4.78);
		values.put(4., 5.37);		values.put(5., 5.88);		values.put(6., 6.32);		values.put(7., 6.70);
		values.put(8., 7.04);		values.put(9., 7.34);		values.put(10., 7.63);		values.put(11., 7.90);
		values.put(12., 8.16);		values.put(15., 8.83);		values.put(18., 9.40);		values.put(21., 9.91);
		values.put(24., 10.42);		values.put(30., 11.46);		values.put(36., 12.48);		values.put(42., 13.39);
		values.put(48., 14.25);		

		// Percent 25 map. It ends at 15.28 at 48 months, 1.03 above percent 10's 14.25.
		values = perzentil.getHashMapForProzentwert(25);
		values.put(0., 3.10);		values.put(1., 3.85);		values.put(2., 4.59);		values.put(3., 5.16);
		values.put(4., 5.77);		values.put(5., 6.31);		values.put(6., 6.77);		values.put(7., 7.16);
		values.put(8., 7.51);		values.put(9., 7.84);		values.put(10., 8.14);		values.put(11., 8.43);
		values.put(12., 8.69);		values.put(15., 9.40);		values.put(18., 10.01);		values.put(21., 10.56);
		values.put(24., 11.11);		values.put(30., 12.22);		values.put(36., 13.34);		values.put(42., 14.34);
		values.put(48., 15.28);	
		
		// Percent 50 map. Worked example: 9.34 at 12 months and 11.95 at 24, so the second year
		// adds 2.61.
		values = perzentil.getHashMapForProzentwert(50);
		values.put(0., 3.39);		values.put(1., 4.20);		values.put(2., 5.00);		values.put(3., 5.61);
		values.put(4., 6.25);		values.put(5., 6.82);		values.put(6., 7.30);		values.put(7., 7.72);
		values.put(8., 8.09);		values.put(9., 8.43);		values.put(10., 8.75);		values.put(11., 9.06);
		values.put(12., 9.34);		values.put(15., 10.10);		values.put(18., 10.76);		values.put(21., 11.35);
		values.put(24., 11.95);		values.put(30., 13.18);		values.put(36., 14.42);		values.put(42., 15.54);
		values.put(48., 16.60);	
		
		// Percent 75 map. The last 6-month step, from 42 to 48, goes from 16.93 to 18.15.
		values = perzentil.getHashMapForProzentwert(75);
		values.put(0., 3.67);		values.put(1., 4.57);		values.put(2., 5.43);		values.put(3., 6.09);
		values.put(4., 6.77);		values.put(5., 7.37);		values.put(6., 7.88);		values.put(7., 8.33);
		values.put(8., 8.72);		values.put(9., 9.08);		values.put(10., 9.43);		values.put(11., 9.75);
		values.put(12., 10.06);		values.put(15., 10.88);		values.put(18., 11.59);		values.put(21., 12.25);
		values.put(24., 12.90);		values.put(30., 14.27);		values.put(36., 15.66);		values.put(42., 16.93);
		values.put(48., 18.15);	
		
		// Percent 90 map. At 48 it holds 19.78, which is 3.18 above percent 50's 16.60.
		values = perzentil.getHashMapForProzentwert(90);
		values.put(0., 3.93);		values.put(1., 4.91);		values.put(2., 5.84);		values.put(3., 6.56);
		values.put(4., 7.28);		values.put(5., 7.91);		values.put(6., 8.45);		values.put(7., 8.92);
		values.put(8., 9.33);		values.put(9., 9.72);		values.put(10., 10.09);		values.put(11., 10.44);
		values.put(12., 10.77);		values.put(15., 11.65);		values.put(18., 12.43);		values.put(21., 13.15);
		values.put(24., 13.87);		values.put(30., 15.38);		values.put(36., 16.94);		values.put(42., 18.39);
		values.put(48., 19.78);	
		
		// Percent 97 map. Its 21.69 at 48 months is the largest value in this table, since the
		// curve rises with age and lies above the other percents at that key.
		values = perzentil.getHashMapForProzentwert(97);
		values.put(0., 4.18);		values.put(1., 5.27);		values.put(2., 6.28);		values.put(3., 7.05);
		values.put(4., 7.81);		values.put(5., 8.48);		values.put(6., 9.05);		values.put(7., 9.55);
		values.put(8., 9.99);		values.put(9., 10.40);		values.put(10., 10.80);		values.put(11., 11.17);
		values.put(12., 11.53);		values.put(15., 12.50);		values.put(18., 13.35);		values.put(21., 14.14);
		values.put(24., 14.94);		values.put(30., 16.63);		values.put(36., 18.40);		values.put(42., 20.06);
		values.put(48., 21.69);	
		
		// Returns the weiblich table; like every factory here, it builds a new object on each
		// call.
		return perzentil;
	}
	
	/**
	 * Builds GroesseZuAlter0bis48Monate for maennlich on the same 21-key month grid as the weight
	 * tables, with values to two decimals.
	 */
	public static Perzentil getGroesseZuAlter0bis48MonateMaennlich()
	{
		// Tagged TimeScala.monate like the other 0-48 month tables.
		Perzentil perzentil = new Perzentil(PerzentilenArt.GroesseZuAlter0bis48Monate, Geschlecht.maennlich, TimeScala.monate);
		// The seven maps are filled one after another. Each is fetched by its percent just before
		// being written, so swapping two whole blocks would not change the result.
		HashMap<Double, Double> values = perzentil.getHashMapForProzentwert(3);
		// Worked example: the percent 3 curve goes from 47.77 at key 0 to 71.95 at 12 months, a
		// gain of 24.18 over the first twelve keys.
		values.put(0., 47.77);		values.put(1., 51.59);		values.put(2., 54.49);		values.put(3., 56.84);
		values.put(4., 59.50);		values.put(5., 61.83);		values.put(6., 63.84);		values.put(7., 65.58);
		values.put(8., 67.10);		values.put(9., 68.46);		values.put(10., 69.70);		values.put(11., 70.86);
		values.put(12., 71.95);		values.put(15., 74.98);		values.put(18., 77.72);		values.put(21., 80.24);
		values.put(24., 82.57);		values.put(30., 86.78);		values.put(36., 90.55);		values.put(42., 93.96);
		values.put(48., 97.12);		
		
		// Percent 10 map. At key 0 its 49.17 is 1.40 above percent 3's 47.77.
		values = perzentil.getHashMapForProzentwert(10);
		values.put(0., 49.17);		values.put(1., 52.99);		values.put(2., 55.90);		values.put(3., 58.26);
		values.put(4., 60.91);		values.put(5., 63.25);		values.put(6., 65.25);		values.put(7., 66.99);
		values.put(8., 68.51);		values.put(9., 69.88);		values.put(10., 71.13);		values.put(11., 72.30);
		values.put(12., 73.41);		values.put(15., 76.50);		values.put(18., 79.33);		values.put(21., 81.93);
		values.put(24., 84.32);		values.put(30., 88.67);		values.put(36., 92.59);		values.put(42., 96.14);
		values.put(48., 99.43);		
		
		// Percent 25 map. It passes 100 at the last key with 101.83, after 98.41 at 42.
		values = perzentil.getHashMapForProzentwert(25);
		values.put(0., 50.58);	values.put(1., 54.42);	values.put(2., 57.35);	values.put(3., 59.72);
		values.put(4., 62.38);	values.put(5., 64.71);	values.put(6., 66.71);	values.put(7., 68.45);
		values.put(8., 69.97);	values.put(9., 71.34);	values.put(10., 72.60);	values.put(11., 73.79);
		values.put(12., 74.92);	values.put(15., 78.08);	values.put(18., 80.99);	values.put(21., 83.67);
		values.put(24., 86.14);	values.put(30., 90.64);	values.put(36., 94.72);	values.put(42., 98.41);
		values.put(48., 101.83);
		
		// Percent 50 map. Worked example: 52.09 at 0, 76.63 at 12 and 88.21 at 24, so 24.54 is
		// added over the first twelve months and 11.58 over the next twelve.
		values = perzentil.getHashMapForProzentwert(50);
		values.put(0., 52.09);	values.put(1., 55.99);	values.put(2., 58.97);	values.put(3., 61.39);
		values.put(4., 64.04);	values.put(5., 66.37);	values.put(6., 68.37);	values.put(7., 70.10);
		values.put(8., 71.63);	values.put(9., 73.01);	values.put(10., 74.28);	values.put(11., 75.48);
		values.put(12., 76.63);	values.put(15., 79.88);	values.put(18., 82.88);	values.put(21., 85.66);
		values.put(24., 88.21);	values.put(30., 92.88);	values.put(36., 97.14);	values.put(42., 101.00);
		values.put(48., 104.56);
		
		// Percent 75 map. It ends at 107.38 at 48 months, 2.82 above the percent 50 end value.
		values = perzentil.getHashMapForProzentwert(75);
		values.put(0., 53.69);	values.put(1., 57.62);	values.put(2., 60.64);	values.put(3., 63.09);
		values.put(4., 65.75);	values.put(5., 68.07);	values.put(6., 70.07);	values.put(7., 71.79);
		values.put(8., 73.32);	values.put(9., 74.70);	values.put(10., 75.99);	values.put(11., 77.20);
		values.put(12., 78.37);	values.put(15., 81.71);	values.put(18., 84.82);	values.put(21., 87.69);
		values.put(24., 90.33);	values.put(30., 95.18);	values.put(36., 99.63);	values.put(42., 103.66);
		values.put(48., 107.38);
		
		// Percent 90 map. At 48 it holds 109.98, which is 5.42 above percent 50's 104.56.
		values = perzentil.getHashMapForProzentwert(90);
		values.put(0., 55.10);	values.put(1., 59.09);	values.put(2., 62.16);	values.put(3., 64.66);
		values.put(4., 67.31);	values.put(5., 69.63);	values.put(6., 71.62);	values.put(7., 73.35);
		values.put(8., 74.88);	values.put(9., 76.26);	values.put(10., 77.56);	values.put(11., 78.79);
		values.put(12., 79.98);	values.put(15., 83.40);	values.put(18., 86.61);	values.put(21., 89.57);
		values.put(24., 92.29);	values.put(30., 97.30);	values.put(36., 101.93);values.put(42., 106.12);
		values.put(48., 109.98);

		// Percent 97 map, the top of this table, ending at 112.61.
		values = perzentil.getHashMapForProzentwert(97);
		values.put(0., 56.41);	values.put(1., 60.51);	values.put(2., 63.67);	values.put(3., 66.24);
		values.put(4., 68.89);	values.put(5., 71.21);	values.put(6., 73.19);	values.put(7., 74.91);
		values.put(8., 76.44);	values.put(9., 77.83);	values.put(10., 79.14);	values.put(11., 80.38);
		values.put(12., 81.60);	values.put(15., 85.10);	values.put(18., 88.40);	values.put(21., 91.46);
		values.put(24., 94.26);	values.put(30., 99.45);	values.put(36., 104.25);values.put(42., 108.61);
		values.put(48., 112.61);
		// The return follows the last put directly, once all seven maps have been filled.
		return perzentil;
	}
	
	
	/**
	 * Builds GroesseZuAlter0bis48Monate for weiblich with the same grid and four-per-line layout
	 * as the maennlich version.
	 */
	public static Perzentil getGroesseZuAlter0bis48MonateWeiblich()
	{
		// Geschlecht.weiblich is the only change from the maennlich constructor call.
		Perzentil perzentil = new Perzentil(PerzentilenArt.GroesseZuAlter0bis48Monate, Geschlecht.weiblich, TimeScala.monate);
		// Percent 3 map. At key 0 it holds 47.17, which is 0.60 below the maennlich percent 3
		// value of 47.77.
		HashMap<Double, Double> values = perzentil.getHashMapForProzentwert(3);
		values.put(0., 47.17);		values.put(1., 50.56);		values.put(2., 53.06);		values.put(3., 55.09);
		values.put(4., 57.56);		values.put(5., 59.79);		values.put(6., 61.74);		values.put(7., 63.45);
		values.put(8., 64.99);		values.put(9., 66.41);		values.put(10., 67.75);		values.put(11., 69.03);
		values.put(12., 70.23);		values.put(15., 73.48);		values.put(18., 76.29);		values.put(21., 78.72);
		values.put(24., 80.93);		values.put(30., 85.08);		values.put(36., 89.06);		values.put(42., 92.69);
		values.put(48., 96.00);		
		
		// Percent 10 map, ending at 98.39 at 48 months.
		values = perzentil.getHashMapForProzentwert(10);
		values.put(0., 48.49);		values.put(1., 51.95);		values.put(2., 54.52);		values.put(3., 56.59);
		values.put(4., 59.07);		values.put(5., 61.30);		values.put(6., 63.25);		values.put(7., 64.96);
		values.put(8., 66.50);		values.put(9., 67.93);		values.put(10., 69.28);		values.put(11., 70.56);
		values.put(12., 71.78);		values.put(15., 75.10);		values.put(18., 77.98);		values.put(21., 80.49);
		values.put(24., 82.78);		values.put(30., 87.08);		values.put(36., 91.19);		values.put(42., 94.95);
		values.put(48., 98.39);		
		
		// Percent 25 map. Its 100.82 at 48 is the first entry above 100, after 97.24 at 42.
		values = perzentil.getHashMapForProzentwert(25);
		values.put(0., 49.82);		values.put(1., 53.36);		values.put(2., 55.99);		values.put(3., 58.11);
		values.put(4., 60.60);		values.put(5., 62.83);		values.put(6., 64.78);		values.put(7., 66.49);
		values.put(8., 68.03);		values.put(9., 69.46);		values.put(10., 70.82);		values.put(11., 72.11);
		values.put(12., 73.35);		values.put(15., 76.73);		values.put(18., 79.69);		values.put(21., 82.28);
		values.put(24., 84.65);		values.put(30., 89.10);		values.put(36., 93.35);		values.put(42., 97.24);
		values.put(48., 100.82);	
		
		// Percent 50 map. Worked example: 75.09 at 12 months minus 51.32 at key 0 gives 23.77 for
		// the first twelve months.
		values = perzentil.getHashMapForProzentwert(50);
		values.put(0., 51.32);		values.put(1., 54.94);		values.put(2., 57.63);		values.put(3., 59.81);
		values.put(4., 62.30);		values.put(5., 64.54);		values.put(6., 66.48);		values.put(7., 68.19);
		values.put(8., 69.73);		values.put(9., 71.16);		values.put(10., 72.53);		values.put(11., 73.84);
		values.put(12., 75.09);		values.put(15., 78.54);		values.put(18., 81.59);		values.put(21., 84.28);
		values.put(24., 86.73);		values.put(30., 91.34);		values.put(36., 95.75);		values.put(42., 99.79);
		values.put(48., 103.51);	
		
		// Percent 75 map, ending at 106.20 at 48 months.
		values = perzentil.getHashMapForProzentwert(75);
		values.put(0., 52.85);		values.put(1., 56.53);		values.put(2., 59.27);		values.put(3., 61.50);
		values.put(4., 64.00);		values.put(5., 66.24);		values.put(6., 68.19);		values.put(7., 69.89);
		values.put(8., 71.43);		values.put(9., 72.87);		values.put(10., 74.24);		values.put(11., 75.57);
		values.put(12., 76.84);		values.put(15., 80.36);		values.put(18., 83.49);		values.put(21., 86.27);
		values.put(24., 88.81);		values.put(30., 93.58);		values.put(36., 98.15);		values.put(42., 102.34);
		values.put(48., 106.20);	
		
		// Percent 90 map. It crosses 100 between 30 and 36, at 95.60 and 100.31, and ends at
		// 108.62.
		values = perzentil.getHashMapForProzentwert(90);
		values.put(0., 54.17);		values.put(1., 57.93);		values.put(2., 60.74);		values.put(3., 63.02);
		values.put(4., 65.53);		values.put(5., 67.77);		values.put(6., 69.72);		values.put(7., 71.42);
		values.put(8., 72.96);		values.put(9., 74.40);		values.put(10., 75.78);		values.put(11., 77.12);
		values.put(12., 78.41);		values.put(15., 81.99);		values.put(18., 85.21);		values.put(21., 88.06);
		values.put(24., 90.69);		values.put(30., 95.60);		values.put(36., 100.31);	values.put(42., 104.64);
		values.put(48., 108.62);
		
		// Percent 97 map. At 48 it holds 111.01, which is 1.60 below the maennlich percent 97
		// value of 112.61.
		values = perzentil.getHashMapForProzentwert(97);
		values.put(0., 55.48);		values.put(1., 59.32);		values.put(2., 62.19);		values.put(3., 64.53);
		values.put(4., 67.04);		values.put(5., 69.28);		values.put(6., 71.23);		values.put(7., 72.93);
		values.put(8., 74.47);		values.put(9., 75.91);		values.put(10., 77.31);		values.put(11., 78.65);
		values.put(12., 79.95);		values.put(15., 83.60);		values.put(18., 86.90);		values.put(21., 89.83);
		values.put(24., 92.53);		values.put(30., 97.59);		values.put(36., 102.45);	values.put(42., 106.90);
		values.put(48., 111.01);
		// Returns the weiblich table.
		return perzentil;
	}

	/*
	 * Weight percentiles by height for boys between 45 and 110 cm.
	 */
	public static Perzentil getGewichtZuGroesse45bis110cmMaennlich () {
		// Builds GewichtZuGroesse45bis110cm for maennlich. Keys are whole numbers from 45 to 110
		// in steps of 1, 66 per percent, and values have three decimals. The groesse tag marks
		// these keys as a length axis, not ages. Writing Normwerte.PerzentilenArt here names the
		// same nested enum as the short form used elsewhere.
		Perzentil perzentil = new Perzentil(Normwerte.PerzentilenArt.GewichtZuGroesse45bis110cm, Geschlecht.maennlich, TimeScala.groesse);
		// Declared without a value; it is assigned from getHashMapForProzentwert before its first
		// put.
		HashMap<Double, Double> hashMap;

		// 3rd percentile
		hashMap = perzentil.getHashMapForProzentwert(3);
		// The D suffix makes 45D the double 45.0, the same key as 45d or 45. in other factories.
		hashMap.put(45D, 2.064);
		hashMap.put(46D, 2.207);
		hashMap.put(47D, 2.352);
		hashMap.put(48D, 2.501);
		hashMap.put(49D, 2.659);
		hashMap.put(50D, 2.829);
		// Worked example: from 50 to 51 the percent 3 value rises by 0.181, from 2.829 to 3.010.
		hashMap.put(51D, 3.010);
		hashMap.put(52D, 3.205);
		hashMap.put(53D, 3.416);
		hashMap.put(54D, 3.645);
		hashMap.put(55D, 3.885);
		hashMap.put(56D, 4.135);
		hashMap.put(57D, 4.389);
		hashMap.put(58D, 4.643);
		hashMap.put(59D, 4.896);
		hashMap.put(60D, 5.142);
		hashMap.put(61D, 5.379);
		hashMap.put(62D, 5.607);
		hashMap.put(63D, 5.828);
		hashMap.put(64D, 6.042);
		hashMap.put(65D, 6.251);
		hashMap.put(66D, 6.455);
		hashMap.put(67D, 6.657);
		hashMap.put(68D, 6.855);
		hashMap.put(69D, 7.050);
		hashMap.put(70D, 7.244);
		hashMap.put(71D, 7.437);
		hashMap.put(72D, 7.625);
		hashMap.put(73D, 7.810);
		hashMap.put(74D, 7.989);
		hashMap.put(75D, 8.164);
		hashMap.put(76D, 8.334);
		hashMap.put(77D, 8.499);
		hashMap.put(78D, 8.658);
		hashMap.put(79D, 8.815);
		hashMap.put(80D, 8.973);
		hashMap.put(81D, 9.137);
		hashMap.put(82D, 9.309);
		hashMap.put(83D, 9.494);
		hashMap.put(84D, 9.692);
		hashMap.put(85D, 9.900);
		hashMap.put(86D, 10.117);
		hashMap.put(87D, 10.336);
		hashMap.put(88D, 10.554);
		hashMap.put(89D, 10.768);
		hashMap.put(90D, 10.978);
		hashMap.put(91D, 11.184);
		hashMap.put(92D, 11.387);
		hashMap.put(93D, 11.588);
		hashMap.put(94D, 11.788);
		hashMap.put(95D, 11.988);
		hashMap.put(96D, 12.191);
		hashMap.put(97D, 12.397);
		hashMap.put(98D, 12.609);
		hashMap.put(99D, 12.826);
		hashMap.put(100D, 13.050);
		hashMap.put(101D, 13.278);
		hashMap.put(102D, 13.512);
		hashMap.put(103D, 13.751);
		hashMap.put(104D, 13.995);
		hashMap.put(105D, 14.244);
		hashMap.put(106D, 14.497);
		hashMap.put(107D, 14.757);
		hashMap.put(108D, 15.021);
		hashMap.put(109D, 15.290);
		hashMap.put(110D, 15.567);

		// 10th percentile
		hashMap = perzentil.getHashMapForProzentwert(10);
		// Percent 10 map, on the same 66 keys. It ends at 16.365 at 110.
		hashMap.put(45D, 2.175);
		hashMap.put(46D, 2.325);
		hashMap.put(47D, 2.477);
		hashMap.put(48D, 2.633);
		hashMap.put(49D, 2.798);
		hashMap.put(50D, 2.976);
		hashMap.put(51D, 3.166);
		hashMap.put(52D, 3.369);
		hashMap.put(53D, 3.591);
		hashMap.put(54D, 3.829);
		hashMap.put(55D, 4.081);
		hashMap.put(56D, 4.342);
		hashMap.put(57D, 4.607);
		hashMap.put(58D, 4.873);
		hashMap.put(59D, 5.136);
		hashMap.put(60D, 5.394);
		hashMap.put(61D, 5.642);
		hashMap.put(62D, 5.880);
		hashMap.put(63D, 6.110);
		hashMap.put(64D, 6.334);
		hashMap.put(65D, 6.552);
		hashMap.put(66D, 6.766);
		hashMap.put(67D, 6.977);
		hashMap.put(68D, 7.185);
		hashMap.put(69D, 7.390);
		hashMap.put(70D, 7.594);
		hashMap.put(71D, 7.796);
		hashMap.put(72D, 7.995);
		hashMap.put(73D, 8.189);
		hashMap.put(74D, 8.377);
		hashMap.put(75D, 8.561);
		hashMap.put(76D, 8.740);
		hashMap.put(77D, 8.913);
		hashMap.put(78D, 9.081);
		hashMap.put(79D, 9.245);
		hashMap.put(80D, 9.411);
		hashMap.put(81D, 9.581);
		hashMap.put(82D, 9.761);
		hashMap.put(83D, 9.953);
		hashMap.put(84D, 10.159);
		hashMap.put(85D, 10.376);
		hashMap.put(86D, 10.600);
		hashMap.put(87D, 10.828);
		hashMap.put(88D, 11.054);
		hashMap.put(89D, 11.278);
		hashMap.put(90D, 11.496);
		hashMap.put(91D, 11.711);
		hashMap.put(92D, 11.923);
		hashMap.put(93D, 12.134);
		hashMap.put(94D, 12.343);
		hashMap.put(95D, 12.554);
		hashMap.put(96D, 12.768);
		hashMap.put(97D, 12.986);
		hashMap.put(98D, 13.210);
		hashMap.put(99D, 13.440);
		hashMap.put(100D, 13.677);
		hashMap.put(101D, 13.921);
		hashMap.put(102D, 14.169);
		hashMap.put(103D, 14.424);
		hashMap.put(104D, 14.685);
		hashMap.put(105D, 14.950);
		hashMap.put(106D, 15.221);
		hashMap.put(107D, 15.498);
		hashMap.put(108D, 15.780);
		hashMap.put(109D, 16.069);
		hashMap.put(110D, 16.365);

		// 25th percentile
		hashMap = perzentil.getHashMapForProzentwert(25);
		// Percent 25 map, from 2.296 at 45 to 17.232 at 110.
		hashMap.put(45D, 2.296);
		hashMap.put(46D, 2.454);
		hashMap.put(47D, 2.613);
		hashMap.put(48D, 2.776);
		hashMap.put(49D, 2.949);
		hashMap.put(50D, 3.136);
		hashMap.put(51D, 3.335);
		hashMap.put(52D, 3.548);
		hashMap.put(53D, 3.780);
		hashMap.put(54D, 4.030);
		hashMap.put(55D, 4.293);
		hashMap.put(56D, 4.566);
		hashMap.put(57D, 4.844);
		hashMap.put(58D, 5.121);
		hashMap.put(59D, 5.397);
		hashMap.put(60D, 5.666);
		hashMap.put(61D, 5.925);
		hashMap.put(62D, 6.174);
		hashMap.put(63D, 6.415);
		hashMap.put(64D, 6.649);
		hashMap.put(65D, 6.878);
		hashMap.put(66D, 7.103);
		hashMap.put(67D, 7.324);
		hashMap.put(68D, 7.542);
		hashMap.put(69D, 7.758);
		hashMap.put(70D, 7.972);
		hashMap.put(71D, 8.185);
		hashMap.put(72D, 8.394);
		hashMap.put(73D, 8.598);
		hashMap.put(74D, 8.797);
		hashMap.put(75D, 8.991);
		hashMap.put(76D, 9.180);
		hashMap.put(77D, 9.362);
		hashMap.put(78D, 9.538);
		hashMap.put(79D, 9.710);
		hashMap.put(80D, 9.884);
		hashMap.put(81D, 10.062);
		hashMap.put(82D, 10.250);
		hashMap.put(83D, 10.450);
		hashMap.put(84D, 10.664);
		hashMap.put(85D, 10.889);
		hashMap.put(86D, 11.122);
		hashMap.put(87D, 11.359);
		hashMap.put(88D, 11.595);
		hashMap.put(89D, 11.827);
		hashMap.put(90D, 12.056);
		hashMap.put(91D, 12.280);
		hashMap.put(92D, 12.502);
		hashMap.put(93D, 12.723);
		hashMap.put(94D, 12.943);
		hashMap.put(95D, 13.166);
		hashMap.put(96D, 13.391);
		hashMap.put(97D, 13.622);
		hashMap.put(98D, 13.859);
		hashMap.put(99D, 14.104);
		hashMap.put(100D, 14.356);
		hashMap.put(101D, 14.615);
		hashMap.put(102D, 14.880);
		hashMap.put(103D, 15.152);
		hashMap.put(104D, 15.430);
		hashMap.put(105D, 15.714);
		hashMap.put(106D, 16.004);
		hashMap.put(107D, 16.301);
		hashMap.put(108D, 16.604);
		hashMap.put(109D, 16.914);
		hashMap.put(110D, 17.232);

		// 50th percentile
		hashMap = perzentil.getHashMapForProzentwert(50);
		// Percent 50 map. Worked example: 10.448 at 80 and 12.721 at 90, so 2.273 is added over
		// those ten keys.
		hashMap.put(45D, 2.441);
		hashMap.put(46D, 2.608);
		hashMap.put(47D, 2.776);
		hashMap.put(48D, 2.948);
		hashMap.put(49D, 3.131);
		hashMap.put(50D, 3.328);
		hashMap.put(51D, 3.538);
		hashMap.put(52D, 3.762);
		hashMap.put(53D, 4.006);
		hashMap.put(54D, 4.269);
		hashMap.put(55D, 4.547);
		hashMap.put(56D, 4.834);
		hashMap.put(57D, 5.126);
		hashMap.put(58D, 5.418);
		hashMap.put(59D, 5.707);
		hashMap.put(60D, 5.991);
		hashMap.put(61D, 6.263);
		hashMap.put(62D, 6.525);
		hashMap.put(63D, 6.779);
		hashMap.put(64D, 7.026);
		hashMap.put(65D, 7.267);
		hashMap.put(66D, 7.503);
		hashMap.put(67D, 7.737);
		hashMap.put(68D, 7.967);
		hashMap.put(69D, 8.196);
		hashMap.put(70D, 8.423);
		hashMap.put(71D, 8.648);
		hashMap.put(72D, 8.870);
		hashMap.put(73D, 9.087);
		hashMap.put(74D, 9.297);
		hashMap.put(75D, 9.503);
		hashMap.put(76D, 9.703);
		hashMap.put(77D, 9.896);
		hashMap.put(78D, 10.083);
		hashMap.put(79D, 10.265);
		hashMap.put(80D, 10.448);
		hashMap.put(81D, 10.635);
		hashMap.put(82D, 10.832);
		hashMap.put(83D, 11.042);
		hashMap.put(84D, 11.265);
		hashMap.put(85D, 11.501);
		hashMap.put(86D, 11.744);
		hashMap.put(87D, 11.992);
		hashMap.put(88D, 12.238);
		hashMap.put(89D, 12.482);
		hashMap.put(90D, 12.721);
		hashMap.put(91D, 12.957);
		hashMap.put(92D, 13.191);
		hashMap.put(93D, 13.424);
		hashMap.put(94D, 13.657);
		hashMap.put(95D, 13.893);
		hashMap.put(96D, 14.133);
		hashMap.put(97D, 14.378);
		hashMap.put(98D, 14.632);
		hashMap.put(99D, 14.893);
		hashMap.put(100D, 15.164);
		hashMap.put(101D, 15.442);
		hashMap.put(102D, 15.728);
		hashMap.put(103D, 16.021);
		hashMap.put(104D, 16.320);
		hashMap.put(105D, 16.627);
		hashMap.put(106D, 16.940);
		hashMap.put(107D, 17.261);
		hashMap.put(108D, 17.589);
		hashMap.put(109D, 17.924);
		hashMap.put(110D, 18.269);

		// 75th percentile
		hashMap = perzentil.getHashMapForProzentwert(75);
		// Percent 75 map. At 110 it holds 19.392, which is 1.123 above the percent 50 value of
		// 18.269.
		hashMap.put(45D, 2.599);
		hashMap.put(46D, 2.775);
		hashMap.put(47D, 2.952);
		hashMap.put(48D, 3.135);
		hashMap.put(49D, 3.328);
		hashMap.put(50D, 3.536);
		hashMap.put(51D, 3.757);
		hashMap.put(52D, 3.994);
		hashMap.put(53D, 4.251);
		hashMap.put(54D, 4.529);
		hashMap.put(55D, 4.821);
		hashMap.put(56D, 5.123);
		hashMap.put(57D, 5.431);
		hashMap.put(58D, 5.738);
		hashMap.put(59D, 6.043);
		hashMap.put(60D, 6.341);
		hashMap.put(61D, 6.628);
		hashMap.put(62D, 6.904);
		hashMap.put(63D, 7.171);
		hashMap.put(64D, 7.431);
		hashMap.put(65D, 7.685);
		hashMap.put(66D, 7.935);
		hashMap.put(67D, 8.182);
		hashMap.put(68D, 8.426);
		hashMap.put(69D, 8.667);
		hashMap.put(70D, 8.908);
		hashMap.put(71D, 9.147);
		hashMap.put(72D, 9.383);
		hashMap.put(73D, 9.613);
		hashMap.put(74D, 9.837);
		hashMap.put(75D, 10.056);
		hashMap.put(76D, 10.268);
		hashMap.put(77D, 10.473);
		hashMap.put(78D, 10.671);
		hashMap.put(79D, 10.863);
		hashMap.put(80D, 11.056);
		hashMap.put(81D, 11.253);
		hashMap.put(82D, 11.460);
		hashMap.put(83D, 11.679);
		hashMap.put(84D, 11.913);
		hashMap.put(85D, 12.160);
		hashMap.put(86D, 12.414);
		hashMap.put(87D, 12.673);
		hashMap.put(88D, 12.931);
		hashMap.put(89D, 13.186);
		hashMap.put(90D, 13.437);
		hashMap.put(91D, 13.685);
		hashMap.put(92D, 13.932);
		hashMap.put(93D, 14.178);
		hashMap.put(94D, 14.425);
		hashMap.put(95D, 14.675);
		hashMap.put(96D, 14.931);
		hashMap.put(97D, 15.193);
		hashMap.put(98D, 15.464);
		hashMap.put(99D, 15.744);
		hashMap.put(100D, 16.035);
		hashMap.put(101D, 16.334);
		hashMap.put(102D, 16.642);
		hashMap.put(103D, 16.958);
		hashMap.put(104D, 17.281);
		hashMap.put(105D, 17.613);
		hashMap.put(106D, 17.951);
		hashMap.put(107D, 18.298);
		hashMap.put(108D, 18.654);
		hashMap.put(109D, 19.018);
		hashMap.put(110D, 19.392);

		// 90th percentile
		hashMap = perzentil.getHashMapForProzentwert(90);
		// Percent 90 map. At 60 it holds 6.680 against 5.991 for percent 50, a gap of 0.689.
		hashMap.put(45D, 2.753);
		hashMap.put(46D, 2.938);
		hashMap.put(47D, 3.125);
		hashMap.put(48D, 3.317);
		hashMap.put(49D, 3.520);
		hashMap.put(50D, 3.738);
		hashMap.put(51D, 3.971);
		hashMap.put(52D, 4.219);
		hashMap.put(53D, 4.489);
		hashMap.put(54D, 4.780);
		hashMap.put(55D, 5.087);
		hashMap.put(56D, 5.404);
		hashMap.put(57D, 5.727);
		hashMap.put(58D, 6.049);
		hashMap.put(59D, 6.368);
		hashMap.put(60D, 6.680);
		hashMap.put(61D, 6.981);
		hashMap.put(62D, 7.270);
		hashMap.put(63D, 7.550);
		hashMap.put(64D, 7.823);
		hashMap.put(65D, 8.090);
		hashMap.put(66D, 8.353);
		hashMap.put(67D, 8.613);
		hashMap.put(68D, 8.870);
		hashMap.put(69D, 9.124);
		hashMap.put(70D, 9.378);
		hashMap.put(71D, 9.631);
		hashMap.put(72D, 9.879);
		hashMap.put(73D, 10.123);
		hashMap.put(74D, 10.360);
		hashMap.put(75D, 10.591);
		hashMap.put(76D, 10.815);
		hashMap.put(77D, 11.032);
		hashMap.put(78D, 11.240);
		hashMap.put(79D, 11.443);
		hashMap.put(80D, 11.645);
		hashMap.put(81D, 11.852);
		hashMap.put(82D, 12.068);
		hashMap.put(83D, 12.297);
		hashMap.put(84D, 12.541);
		hashMap.put(85D, 12.797);
		hashMap.put(86D, 13.062);
		hashMap.put(87D, 13.331);
		hashMap.put(88D, 13.600);
		hashMap.put(89D, 13.866);
		hashMap.put(90D, 14.129);
		hashMap.put(91D, 14.389);
		hashMap.put(92D, 14.648);
		hashMap.put(93D, 14.907);
		hashMap.put(94D, 15.167);
		hashMap.put(95D, 15.432);
		hashMap.put(96D, 15.702);
		hashMap.put(97D, 15.980);
		hashMap.put(98D, 16.268);
		hashMap.put(99D, 16.567);
		hashMap.put(100D, 16.877);
		hashMap.put(101D, 17.197);
		hashMap.put(102D, 17.527);
		hashMap.put(103D, 17.865);
		hashMap.put(104D, 18.213);
		hashMap.put(105D, 18.568);
		hashMap.put(106D, 18.933);
		hashMap.put(107D, 19.306);
		hashMap.put(108D, 19.689);
		hashMap.put(109D, 20.081);
		hashMap.put(110D, 20.485);

		// 97th percentile
		hashMap = perzentil.getHashMapForProzentwert(97);
		hashMap.put(45D, 2.900);
		hashMap.put(45D, 2.917);
		hashMap.put(46D, 3.113);
		hashMap.put(47D, 3.309);
		hashMap.put(48D, 3.511);
		hashMap.put(49D, 3.724);
		hashMap.put(50D, 3.954);
		hashMap.put(51D, 4.198);
		hashMap.put(52D, 4.459);
		hashMap.put(53D, 4.742);
		hashMap.put(54D, 5.048);
		hashMap.put(55D, 5.370);
		hashMap.put(56D, 5.702);
		hashMap.put(57D, 6.040);
		hashMap.put(58D, 6.378);
		hashMap.put(59D, 6.713);
		hashMap.put(60D, 7.040);
		hashMap.put(61D, 7.355);
		hashMap.put(62D, 7.658);
		hashMap.put(63D, 7.952);
		hashMap.put(64D, 8.239);
		hashMap.put(65D, 8.519);
		hashMap.put(66D, 8.795);
		hashMap.put(67D, 9.069);
		hashMap.put(68D, 9.339);
		hashMap.put(69D, 9.607);
		hashMap.put(70D, 9.876);
		hashMap.put(71D, 10.142);
		hashMap.put(72D, 10.405);
		hashMap.put(73D, 10.663);
		hashMap.put(74D, 10.913);
		hashMap.put(75D, 11.157);
		hashMap.put(76D, 11.395);
		hashMap.put(77D, 11.623);
		hashMap.put(78D, 11.843);
		hashMap.put(79D, 12.057);
		hashMap.put(80D, 12.269);
		hashMap.put(81D, 12.486);
		hashMap.put(82D, 12.712);
		hashMap.put(83D, 12.951);
		hashMap.put(84D, 13.205);
		hashMap.put(85D, 13.472);
		hashMap.put(86D, 13.747);
		hashMap.put(87D, 14.027);
		hashMap.put(88D, 14.308);
		hashMap.put(89D, 14.585);
		hashMap.put(90D, 14.860);
		hashMap.put(91D, 15.132);
		hashMap.put(92D, 15.404);
		hashMap.put(93D, 15.676);
		hashMap.put(94D, 15.951);
		hashMap.put(95D, 16.231);
		hashMap.put(96D, 16.517);
		hashMap.put(97D, 16.813);
		hashMap.put(98D, 17.119);
		hashMap.put(99D, 17.438);
		hashMap.put(100D, 17.769);
		hashMap.put(101D, 18.111);
		hashMap.put(102D, 18.464);
		hashMap.put(103D, 18.827);
		hashMap.put(104D, 19.200);
		hashMap.put(105D, 19.582);
		hashMap.put(106D, 19.974);
		hashMap.put(107D, 20.375);
		hashMap.put(108D, 20.788);
		hashMap.put(109D, 21.211);
		hashMap.put(110D, 21.646);

		// Returns the table. A length between whole numbers, such as 72.5, has no key of its own
		// in these maps.
		return perzentil;
	}

	//>>>>>>>>>>>>>>>> Serie Gewicht zu Gr√∂sse <<<<<<<<<<<<<<<<<<<<<<

	/**
	 * Eine Serie von Perzentilen f&uuml;r das Gewicht in Abh&auml;ngigkeit von der 
	 * Gr&ouml;sse in cm f&uuml;r weibliche Patienten
	 */
	public static Perzentil getGewichtZuGroesse45bis110cmWeiblich() {
		// Builds GewichtZuGroesse45bis110cm for weiblich on the same 66 whole-number keys, 45 to
		// 110. Keys use the lowercase d suffix and values are padded with spaces; neither affects
		// the stored doubles.
		Perzentil p = new Perzentil(PerzentilenArt.GewichtZuGroesse45bis110cm, Geschlecht.weiblich, TimeScala.groesse);

		// Percent 3 map, held in a variable named mapper here.
		HashMap<Double, Double> mapper = p.getHashMapForProzentwert(3);
		// At 45 the weiblich percent 3 value is 2.087, which is 0.023 above the maennlich value of
		// 2.064.
		mapper.put(45d,  2.087);
		mapper.put(46d,  2.231);
		mapper.put(47d,  2.375);
		mapper.put(48d,  2.522);
		mapper.put(49d,  2.676);
		mapper.put(50d,  2.841);
		mapper.put(51d,  3.021);
		mapper.put(52d,  3.213);
		mapper.put(53d,  3.418);
		mapper.put(54d,  3.632);
		mapper.put(55d,  3.854);
		mapper.put(56d,  4.079);
		mapper.put(57d,  4.305);
		mapper.put(58d,  4.531);
		mapper.put(59d,  4.754);
		mapper.put(60d,  4.974);
		mapper.put(61d,  5.188);
		mapper.put(62d,  5.397);
		mapper.put(63d,  5.601);
		mapper.put(64d,  5.801);
		mapper.put(65d,  5.997);
		mapper.put(66d,  6.190);
		mapper.put(67d,  6.379);
		mapper.put(68d,  6.563);
		mapper.put(69d,  6.743);
		mapper.put(70d,  6.920);
		mapper.put(71d,  7.094);
		mapper.put(72d,  7.266);
		mapper.put(73d,  7.436);
		mapper.put(74d,  7.602);
		mapper.put(75d,  7.764);
		mapper.put(76d,  7.923);
		mapper.put(77d,  8.080);
		mapper.put(78d,  8.239);
		mapper.put(79d,  8.402);
		mapper.put(80d,  8.572);
		mapper.put(81d,  8.750);
		mapper.put(82d,  8.937);
		mapper.put(83d,  9.131);
		mapper.put(84d,  9.332);
		mapper.put(85d,  9.540);
		mapper.put(86d,  9.752);
		mapper.put(87d,  9.966);
		mapper.put(88d, 10.180);
		mapper.put(89d, 10.392);
		mapper.put(90d, 10.603);
		mapper.put(91d, 10.813);
		mapper.put(92d, 11.021);
		mapper.put(93d, 11.230);
		mapper.put(94d, 11.438);
		mapper.put(95d, 11.648);
		mapper.put(96d, 11.859);
		mapper.put(97d, 12.072);
		mapper.put(98d, 12.289);
		mapper.put(99d, 12.511);
		mapper.put(100d, 12.738);
		mapper.put(101d, 12.973);
		mapper.put(102d, 13.215);
		mapper.put(103d, 13.465);
		mapper.put(104d, 13.724);
		mapper.put(105d, 13.990);
		mapper.put(106d, 14.264);
		mapper.put(107d, 14.547);
		mapper.put(108d, 14.839);
		mapper.put(109d, 15.140);
		mapper.put(110d, 15.450);

		// Percent 10 map, ending at 16.296 at 110.
		mapper = p.getHashMapForProzentwert(10);
		mapper.put(45d,  2.197);
		mapper.put(46d,  2.349);
		mapper.put(47d,  2.500);
		mapper.put(48d,  2.655);
		mapper.put(49d,  2.817);
		mapper.put(50d,  2.992);
		mapper.put(51d,  3.180);
		mapper.put(52d,  3.383);
		mapper.put(53d,  3.599);
		mapper.put(54d,  3.825);
		mapper.put(55d,  4.059);
		mapper.put(56d,  4.296);
		mapper.put(57d,  4.534);
		mapper.put(58d,  4.772);
		mapper.put(59d,  5.008);
		mapper.put(60d,  5.239);
		mapper.put(61d,  5.464);
		mapper.put(62d,  5.684);
		mapper.put(63d,  5.899);
		mapper.put(64d,  6.110);
		mapper.put(65d,  6.316);
		mapper.put(66d,  6.519);
		mapper.put(67d,  6.717);
		mapper.put(68d,  6.911);
		mapper.put(69d,  7.100);
		mapper.put(70d,  7.286);
		mapper.put(71d,  7.469);
		mapper.put(72d,  7.649);
		mapper.put(73d,  7.828);
		mapper.put(74d,  8.002);
		mapper.put(75d,  8.172);
		mapper.put(76d,  8.338);
		mapper.put(77d,  8.503);
		mapper.put(78d,  8.670);
		mapper.put(79d,  8.841);
		mapper.put(80d,  9.019);
		mapper.put(81d,  9.206);
		mapper.put(82d,  9.401);
		mapper.put(83d,  9.605);
		mapper.put(84d,  9.817);
		mapper.put(85d, 10.035);
		mapper.put(86d, 10.258);
		mapper.put(87d, 10.483);
		mapper.put(88d, 10.708);
		mapper.put(89d, 10.932);
		mapper.put(90d, 11.154);
		mapper.put(91d, 11.375);
		mapper.put(92d, 11.595);
		mapper.put(93d, 11.815);
		mapper.put(94d, 12.035);
		mapper.put(95d, 12.256);
		mapper.put(96d, 12.480);
		mapper.put(97d, 12.706);
		mapper.put(98d, 12.936);
		mapper.put(99d, 13.170);
		mapper.put(100d, 13.412);
		mapper.put(101d, 13.661);
		mapper.put(102d, 13.918);
		mapper.put(103d, 14.184);
		mapper.put(104d, 14.458);
		mapper.put(105d, 14.741);
		mapper.put(106d, 15.033);
		mapper.put(107d, 15.334);
		mapper.put(108d, 15.645);
		mapper.put(109d, 15.965);
		mapper.put(110d, 16.296);

		// Percent 25 map. At 80 it holds 9.505, and it passes 10 between 82 and 83.
		mapper = p.getHashMapForProzentwert(25);
		mapper.put(45d,  2.317);
		mapper.put(46d,  2.477);
		mapper.put(47d,  2.637);
		mapper.put(48d,  2.800);
		mapper.put(49d,  2.971);
		mapper.put(50d,  3.155);
		mapper.put(51d,  3.354);
		mapper.put(52d,  3.568);
		mapper.put(53d,  3.796);
		mapper.put(54d,  4.035);
		mapper.put(55d,  4.282);
		mapper.put(56d,  4.532);
		mapper.put(57d,  4.784);
		mapper.put(58d,  5.035);
		mapper.put(59d,  5.283);
		mapper.put(60d,  5.527);
		mapper.put(61d,  5.765);
		mapper.put(62d,  5.997);
		mapper.put(63d,  6.224);
		mapper.put(64d,  6.446);
		mapper.put(65d,  6.664);
		mapper.put(66d,  6.877);
		mapper.put(67d,  7.086);
		mapper.put(68d,  7.289);
		mapper.put(69d,  7.489);
		mapper.put(70d,  7.684);
		mapper.put(71d,  7.876);
		mapper.put(72d,  8.067);
		mapper.put(73d,  8.254);
		mapper.put(74d,  8.437);
		mapper.put(75d,  8.616);
		mapper.put(76d,  8.791);
		mapper.put(77d,  8.964);
		mapper.put(78d,  9.139);
		mapper.put(79d,  9.318);
		mapper.put(80d,  9.505);
		mapper.put(81d,  9.701);
		mapper.put(82d,  9.907);
		mapper.put(83d, 10.121);
		mapper.put(84d, 10.344);
		mapper.put(85d, 10.573);
		mapper.put(86d, 10.808);
		mapper.put(87d, 11.045);
		mapper.put(88d, 11.282);
		mapper.put(89d, 11.519);
		mapper.put(90d, 11.753);
		mapper.put(91d, 11.986);
		mapper.put(92d, 12.219);
		mapper.put(93d, 12.451);
		mapper.put(94d, 12.684);
		mapper.put(95d, 12.919);
		mapper.put(96d, 13.156);
		mapper.put(97d, 13.395);
		mapper.put(98d, 13.639);
		mapper.put(99d, 13.889);
		mapper.put(100d, 14.145);
		mapper.put(101d, 14.410);
		mapper.put(102d, 14.684);
		mapper.put(103d, 14.967);
		mapper.put(104d, 15.259);
		mapper.put(105d, 15.561);
		mapper.put(106d, 15.872);
		mapper.put(107d, 16.193);
		mapper.put(108d, 16.524);
		mapper.put(109d, 16.867);
		mapper.put(110d, 17.219);

		// Percent 50 map. Worked example: 10.089 at 80, which is 0.359 below the maennlich 10.448
		// at the same key.
		mapper = p.getHashMapForProzentwert(50);
		mapper.put(45d,  2.461);
		mapper.put(46d,  2.631);
		mapper.put(47d,  2.801);
		mapper.put(48d,  2.974);
		mapper.put(49d,  3.156);
		mapper.put(50d,  3.352);
		mapper.put(51d,  3.564);
		mapper.put(52d,  3.791);
		mapper.put(53d,  4.033);
		mapper.put(54d,  4.288);
		mapper.put(55d,  4.550);
		mapper.put(56d,  4.816);
		mapper.put(57d,  5.084);
		mapper.put(58d,  5.351);
		mapper.put(59d,  5.615);
		mapper.put(60d,  5.874);
		mapper.put(61d,  6.127);
		mapper.put(62d,  6.374);
		mapper.put(63d,  6.614);
		mapper.put(64d,  6.850);
		mapper.put(65d,  7.081);
		mapper.put(66d,  7.308);
		mapper.put(67d,  7.529);
		mapper.put(68d,  7.745);
		mapper.put(69d,  7.956);
		mapper.put(70d,  8.163);
		mapper.put(71d,  8.367);
		mapper.put(72d,  8.568);
		mapper.put(73d,  8.766);
		mapper.put(74d,  8.960);
		mapper.put(75d,  9.149);
		mapper.put(76d,  9.334);
		mapper.put(77d,  9.517);
		mapper.put(78d,  9.702);
		mapper.put(79d,  9.892);
		mapper.put(80d, 10.089);
		mapper.put(81d, 10.297);
		mapper.put(82d, 10.514);
		mapper.put(83d, 10.741);
		mapper.put(84d, 10.977);
		mapper.put(85d, 11.220);
		mapper.put(86d, 11.468);
		mapper.put(87d, 11.720);
		mapper.put(88d, 11.972);
		mapper.put(89d, 12.223);
		mapper.put(90d, 12.472);
		mapper.put(91d, 12.721);
		mapper.put(92d, 12.968);
		mapper.put(93d, 13.216);
		mapper.put(94d, 13.464);
		mapper.put(95d, 13.715);
		mapper.put(96d, 13.968);
		mapper.put(97d, 14.224);
		mapper.put(98d, 14.485);
		mapper.put(99d, 14.752);
		mapper.put(100d, 15.027);
		mapper.put(101d, 15.311);
		mapper.put(102d, 15.605);
		mapper.put(103d, 15.909);
		mapper.put(104d, 16.223);
		mapper.put(105d, 16.547);
		mapper.put(106d, 16.881);
		mapper.put(107d, 17.227);
		mapper.put(108d, 17.584);
		mapper.put(109d, 17.953);
		mapper.put(110d, 18.332);

		// Percent 75 map. It crosses 10 between 76 (9.924) and 77 (10.118).
		mapper = p.getHashMapForProzentwert(75);
		mapper.put(45d,  2.617);
		mapper.put(46d,  2.798);
		mapper.put(47d,  2.979);
		mapper.put(48d,  3.164);
		mapper.put(49d,  3.357);
		mapper.put(50d,  3.566);
		mapper.put(51d,  3.791);
		mapper.put(52d,  4.034);
		mapper.put(53d,  4.291);
		mapper.put(54d,  4.562);
		mapper.put(55d,  4.842);
		mapper.put(56d,  5.125);
		mapper.put(57d,  5.410);
		mapper.put(58d,  5.695);
		mapper.put(59d,  5.976);
		mapper.put(60d,  6.252);
		mapper.put(61d,  6.521);
		mapper.put(62d,  6.784);
		mapper.put(63d,  7.040);
		mapper.put(64d,  7.290);
		mapper.put(65d,  7.536);
		mapper.put(66d,  7.776);
		mapper.put(67d,  8.011);
		mapper.put(68d,  8.241);
		mapper.put(69d,  8.464);
		mapper.put(70d,  8.684);
		mapper.put(71d,  8.900);
		mapper.put(72d,  9.113);
		mapper.put(73d,  9.323);
		mapper.put(74d,  9.529);
		mapper.put(75d,  9.729);
		mapper.put(76d,  9.924);
		mapper.put(77d, 10.118);
		mapper.put(78d, 10.314);
		mapper.put(79d, 10.515);
		mapper.put(80d, 10.724);
		mapper.put(81d, 10.943);
		mapper.put(82d, 11.174);
		mapper.put(83d, 11.414);
		mapper.put(84d, 11.664);
		mapper.put(85d, 11.922);
		mapper.put(86d, 12.186);
		mapper.put(87d, 12.454);
		mapper.put(88d, 12.721);
		mapper.put(89d, 12.988);
		mapper.put(90d, 13.254);
		mapper.put(91d, 13.518);
		mapper.put(92d, 13.782);
		mapper.put(93d, 14.047);
		mapper.put(94d, 14.312);
		mapper.put(95d, 14.580);
		mapper.put(96d, 14.850);
		mapper.put(97d, 15.125);
		mapper.put(98d, 15.405);
		mapper.put(99d, 15.691);
		mapper.put(100d, 15.986);
		mapper.put(101d, 16.291);
		mapper.put(102d, 16.607);
		mapper.put(103d, 16.935);
		mapper.put(104d, 17.273);
		mapper.put(105d, 17.622);
		mapper.put(106d, 17.982);
		mapper.put(107d, 18.355);
		mapper.put(108d, 18.740);
		mapper.put(109d, 19.138);
		mapper.put(110d, 19.548);

		// Percent 90 map, ending at 20.739 at 110.
		mapper = p.getHashMapForProzentwert(90);
		mapper.put(45d,  2.770);
		mapper.put(46d,  2.961);
		mapper.put(47d,  3.153);
		mapper.put(48d,  3.349);
		mapper.put(49d,  3.554);
		mapper.put(50d,  3.775);
		mapper.put(51d,  4.014);
		mapper.put(52d,  4.271);
		mapper.put(53d,  4.544);
		mapper.put(54d,  4.831);
		mapper.put(55d,  5.127);
		mapper.put(56d,  5.428);
		mapper.put(57d,  5.730);
		mapper.put(58d,  6.031);
		mapper.put(59d,  6.330);
		mapper.put(60d,  6.622);
		mapper.put(61d,  6.907);
		mapper.put(62d,  7.185);
		mapper.put(63d,  7.456);
		mapper.put(64d,  7.721);
		mapper.put(65d,  7.981);
		mapper.put(66d,  8.235);
		mapper.put(67d,  8.483);
		mapper.put(68d,  8.725);
		mapper.put(69d,  8.962);
		mapper.put(70d,  9.193);
		mapper.put(71d,  9.421);
		mapper.put(72d,  9.646);
		mapper.put(73d,  9.868);
		mapper.put(74d, 10.084);
		mapper.put(75d, 10.295);
		mapper.put(76d, 10.501);
		mapper.put(77d, 10.705);
		mapper.put(78d, 10.911);
		mapper.put(79d, 11.123);
		mapper.put(80d, 11.343);
		mapper.put(81d, 11.575);
		mapper.put(82d, 11.817);
		mapper.put(83d, 12.071);
		mapper.put(84d, 12.335);
		mapper.put(85d, 12.607);
		mapper.put(86d, 12.886);
		mapper.put(87d, 13.169);
		mapper.put(88d, 13.452);
		mapper.put(89d, 13.735);
		mapper.put(90d, 14.016);
		mapper.put(91d, 14.297);
		mapper.put(92d, 14.577);
		mapper.put(93d, 14.857);
		mapper.put(94d, 15.140);
		mapper.put(95d, 15.424);
		mapper.put(96d, 15.712);
		mapper.put(97d, 16.005);
		mapper.put(98d, 16.303);
		mapper.put(99d, 16.609);
		mapper.put(100d, 16.924);
		mapper.put(101d, 17.250);
		mapper.put(102d, 17.588);
		mapper.put(103d, 17.938);
		mapper.put(104d, 18.300);
		mapper.put(105d, 18.674);
		mapper.put(106d, 19.060);
		mapper.put(107d, 19.459);
		mapper.put(108d, 19.872);
		mapper.put(109d, 20.299);
		mapper.put(110d, 20.739);

		// Percent 97 map, from 2.933 at 45 to 22.016 at 110.
		mapper = p.getHashMapForProzentwert(97);
		mapper.put(45d,  2.933);
		mapper.put(46d,  3.136);
		mapper.put(47d,  3.339);
		mapper.put(48d,  3.547);
		mapper.put(49d,  3.764);
		mapper.put(50d,  3.998);
		mapper.put(51d,  4.252);
		mapper.put(52d,  4.524);
		mapper.put(53d,  4.814);
		mapper.put(54d,  5.118);
		mapper.put(55d,  5.432);
		mapper.put(56d,  5.751);
		mapper.put(57d,  6.071);
		mapper.put(58d,  6.391);
		mapper.put(59d,  6.707);
		mapper.put(60d,  7.017);
		mapper.put(61d,  7.319);
		mapper.put(62d,  7.614);
		mapper.put(63d,  7.900);
		mapper.put(64d,  8.181);
		mapper.put(65d,  8.456);
		mapper.put(66d,  8.725);
		mapper.put(67d,  8.987);
		mapper.put(68d,  9.243);
		mapper.put(69d,  9.493);
		mapper.put(70d,  9.738);
		mapper.put(71d,  9.978);
		mapper.put(72d, 10.215);
		mapper.put(73d, 10.449);
		mapper.put(74d, 10.678);
		mapper.put(75d, 10.900);
		mapper.put(76d, 11.117);
		mapper.put(77d, 11.332);
		mapper.put(78d, 11.549);
		mapper.put(79d, 11.772);
		mapper.put(80d, 12.004);
		mapper.put(81d, 12.248);
		mapper.put(82d, 12.504);
		mapper.put(83d, 12.772);
		mapper.put(84d, 13.051);
		mapper.put(85d, 13.338);
		mapper.put(86d, 13.633);
		mapper.put(87d, 13.932);
		mapper.put(88d, 14.232);
		mapper.put(89d, 14.531);
		mapper.put(90d, 14.830);
		mapper.put(91d, 15.127);
		mapper.put(92d, 15.424);
		mapper.put(93d, 15.723);
		mapper.put(94d, 16.023);
		mapper.put(95d, 16.326);
		mapper.put(96d, 16.633);
		mapper.put(97d, 16.944);
		mapper.put(98d, 17.262);
		mapper.put(99d, 17.589);
		mapper.put(100d, 17.926);
		mapper.put(101d, 18.274);
		mapper.put(102d, 18.636);
		mapper.put(103d, 19.011);
		mapper.put(104d, 19.398);
		mapper.put(105d, 19.799);
		mapper.put(106d, 20.213);
		mapper.put(107d, 20.642);
		mapper.put(108d, 21.085);
		mapper.put(109d, 21.543);
		mapper.put(110d, 22.016);

		// Returns the weiblich table built in p.
		return p;
	}

	/**
	 * Eine Serie von Perzentilen f&uuml;r das Gewicht in Abh&auml;ngigkeit von der 
	 * Gr&ouml;sse in cm f&uuml;r m&auml;nnliche Patienten
	 */
	public static Perzentil getGewichtZuHoehe80bis180cmMaennlich() {
		// Builds GewichtZuHoehe80bis180cm for maennlich, tagged TimeScala.hoehe. Keys are 80, 85
		// and 90, then every 10 up to 180, giving 12 keys per percent. Values have two decimals.
		Perzentil p = new Perzentil(PerzentilenArt.GewichtZuHoehe80bis180cm, Geschlecht.maennlich, TimeScala.hoehe);

		// Percent 3 map, held in a variable named mapper.
		HashMap<Double, Double> mapper = p.getHashMapForProzentwert(3);
		mapper.put(80d,  9.55);
		// 85 is the only key off the 10-unit grid, so the first three keys are 5 apart and the
		// rest are 10 apart.
		mapper.put(85d, 10.55);
		mapper.put(90d, 11.40);
		// From here the step is 10, so there is no key at 95 between 90 and 100.
		mapper.put(100d, 13.55);
		mapper.put(110d, 16.10);
		mapper.put(120d, 19.15);
		mapper.put(130d, 22.50);
		mapper.put(140d, 26.50);
		mapper.put(150d, 31.60);
		mapper.put(160d, 37.80);
		mapper.put(170d, 44.90);
		mapper.put(180d, 50.10);

		// Percent 10 map, from 10.05 at 80 to 54.10 at 180.
		mapper = p.getHashMapForProzentwert(10);
		mapper.put(80d, 10.05);
		mapper.put(85d, 11.00);
		mapper.put(90d, 12.00);
		mapper.put(100d, 14.20);
		mapper.put(110d, 16.90);
		mapper.put(120d, 20.00);
		mapper.put(130d, 23.60);
		mapper.put(140d, 28.10);
		mapper.put(150d, 34.00);
		mapper.put(160d, 40.50);
		mapper.put(170d, 47.90);
		mapper.put(180d, 54.10);

		// Percent 25 map, ending at 58.30 at 180.
		mapper = p.getHashMapForProzentwert(25);
		mapper.put(80d, 10.55);
		mapper.put(85d, 11.50);
		mapper.put(90d, 12.50);
		mapper.put(100d, 14.80);
		mapper.put(110d, 17.70);
		mapper.put(120d, 20.90);
		mapper.put(130d, 24.90);
		mapper.put(140d, 29.90);
		mapper.put(150d, 36.00);
		mapper.put(160d, 43.10);
		mapper.put(170d, 50.80);
		mapper.put(180d, 58.30);

		// Percent 50 map. Worked example: 11.10 at 80 and 63.20 at 180, so the curve grows by a
		// factor of about 5.7 over its range.
		mapper = p.getHashMapForProzentwert(50);
		mapper.put(80d, 11.10);
		mapper.put(85d, 12.10);
		mapper.put(90d, 13.20);
		mapper.put(100d, 15.70);
		mapper.put(110d, 18.60);
		mapper.put(120d, 22.00);
		mapper.put(130d, 26.40);
		mapper.put(140d, 31.60);
		mapper.put(150d, 38.20);
		mapper.put(160d, 46.00);
		mapper.put(170d, 54.40);
		mapper.put(180d, 63.20);

		// Percent 75 map. At 130 it holds 28.00, which is 1.60 above percent 50's 26.40.
		mapper = p.getHashMapForProzentwert(75);
		mapper.put(80d, 11.70);
		mapper.put(85d, 12.75);
		mapper.put(90d, 13.80);
		mapper.put(100d, 16.45);
		mapper.put(110d, 19.55);
		mapper.put(120d, 23.25);
		mapper.put(130d, 28.00);
		mapper.put(140d, 33.90);
		mapper.put(150d, 41.00);
		mapper.put(160d, 49.80);
		mapper.put(170d, 58.70);
		mapper.put(180d, 68.30);

		// Percent 90 map, ending at 73.10 at 180.
		mapper = p.getHashMapForProzentwert(90);
		mapper.put(80d, 12.20);
		mapper.put(85d, 13.35);
		mapper.put(90d, 14.45);
		mapper.put(100d, 17.20);
		mapper.put(110d, 20.50);
		mapper.put(120d, 24.25);
		mapper.put(130d, 29.50);
		mapper.put(140d, 36.00);
		mapper.put(150d, 43.90);
		mapper.put(160d, 53.10);
		mapper.put(170d, 62.90);
		mapper.put(180d, 73.10);

		// Percent 97 map. At 180 it holds 79.00, which is 28.90 above percent 3's 50.10.
		mapper = p.getHashMapForProzentwert(97);
		mapper.put(80d, 12.85);
		mapper.put(85d, 14.10);
		mapper.put(90d, 15.20);
		mapper.put(100d, 17.85);
		mapper.put(110d, 21.20);
		mapper.put(120d, 25.30);
		mapper.put(130d, 31.10);
		mapper.put(140d, 37.90);
		mapper.put(150d, 46.10);
		mapper.put(160d, 56.00);
		mapper.put(170d, 66.50);
		mapper.put(180d, 79.00);

		// Returns the maennlich table.
		return p;
	}

    /**
     * Builds GewichtZuHoehe80bis180cm for weiblich. Keys run from 80 to 170 in steps of 10, ten
     * per percent. A get on any other key returns null from these maps.
     */
    public static Perzentil getGewichtZuHoehe80bis180cmWeiblich(){
        // Art, sex and scale are put into locals before the constructor call. final is set on two
        // of them and not on timeScala, which has no effect on the result.
        final PerzentilenArt perzentilenArt = PerzentilenArt.GewichtZuHoehe80bis180cm;
        final Geschlecht geschlecht = Geschlecht.weiblich;
        TimeScala timeScala = TimeScala.hoehe;

        // final fixes only the perzentil variable. The maps fetched from the object are still
        // written below.
        final Perzentil perzentil = new Perzentil(perzentilenArt, geschlecht, timeScala);


        // Percent 3 map, in a variable named valueList although its type is HashMap.
        HashMap<Double, Double> valueList = perzentil.getHashMapForProzentwert(3);
        // Keys are written as 80.0 and so on. Values have one decimal in some places (9.3) and two
        // in others (11.05), which is only a matter of how the literals are written.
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

        // Percent 10 map, from 9.85 at 80 to 46.3 at 170.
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

        // Percent 25 map. It passes 50 only at the last key, 50.1 at 170.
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

        // Percent 50 map. Worked example: 10.75 at 80 and 55.7 at 170.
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

        // Percent 75 map, ending at 60.8 at 170.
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

        // Percent 90 map. At 170 it holds 66.3, which is 10.6 above percent 50.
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

        // Percent 97 map, from 12.35 at 80 to 72.7 at 170.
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

        // Returns the weiblich table.
        return perzentil;
    }

    /**
     * Builds KopfumfangZuAlter0bis48Monate for maennlich on the 21-key month grid of the other
     * 0-48 month tables: monthly to 12, then every 3 to 24, then every 6 to 48. Its values from 12
     * to 48 reappear in the 1-18 year head table for the same sex.
     */
    public static Perzentil getKopfumfangZuAlter0bis48MonateMaennlich(){
        final PerzentilenArt perzentilenArt = PerzentilenArt.KopfumfangZuAlter0bis48Monate;
        final Geschlecht geschlecht = Geschlecht.maennlich;
        TimeScala timeScala = TimeScala.monate;

        // The constructor receives the three final-or-local values set up just above.
        final Perzentil perzentil = new Perzentil(perzentilenArt, geschlecht, timeScala);

        // Percent 3 map.
        HashMap<Double, Double> valueList = perzentil.getHashMapForProzentwert(3);
        // Worked example: 32.93 at 0 and 44.54 at 12, so the first twelve months add 11.61, while
        // 12 to 48 adds only 3.81 to reach 48.35.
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
        // Spacing widens to 3 months from here: 12, 15, 18, 21, 24.
        valueList.put(15.0, 45.27);
        valueList.put(18.0, 45.90);
        valueList.put(21.0, 46.40);
        valueList.put(24.0, 46.8);
        // Spacing widens to 6 months: 24, 30, 36, 42, 48.
        valueList.put(30.0, 47.35);
        valueList.put(36.0, 47.73);
        valueList.put(42.0, 48.06);
        valueList.put(48.0, 48.35);

        // Percent 10 map, from 33.66 at 0 to 49.18 at 48.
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

        // Percent 25 map, from 34.48 at 0 to 50.03 at 48.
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

        // Percent 50 map. Worked example: 35.39 at 0, 46.77 at 12 and 50.99 at 48.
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

        // Percent 75 map, from 36.3 at 0 to 51.95 at 48.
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

        // Percent 90 map, from 37.12 at 0 to 52.82 at 48.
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

        // Percent 97 map. At 48 it holds 53.69, which is 5.34 above percent 3's 48.35.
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

        // Returns the maennlich table.
        return perzentil;
    }

    /**
     * Builds KopfumfangZuAlter0bis48Monate for weiblich on the same 21 keys. Its values from 12 to
     * 48 match those of the 1-18 year weiblich head table.
     */
    public static Perzentil getKopfumfangZuAlter0bis48MonateWeiblich(){
        final PerzentilenArt perzentilenArt = PerzentilenArt.KopfumfangZuAlter0bis48Monate;
        final Geschlecht geschlecht = Geschlecht.weiblich;
        TimeScala timeScala = TimeScala.monate;

        // Same constructor call as the maennlich version, with Geschlecht.weiblich.
        final Perzentil perzentil = new Perzentil(perzentilenArt, geschlecht, timeScala);

        // Percent 3 map.
        HashMap<Double, Double> valueList = perzentil.getHashMapForProzentwert(3);
        // Worked example: 32.32 at 0 and 43.18 at 12, so the first twelve months add 10.86.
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

        // Percent 10 map, from 33.03 at 0 to 48.18 at 48.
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

        // Percent 25 map, ending at 49.0 at 48.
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

        // Percent 50 map. Worked example: 34.74 at 0, 45.47 at 12 and 49.94 at 48.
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

        // Percent 75 map, ending at 50.91 at 48.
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

        // Percent 90 map, ending at 51.79 at 48.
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

        // Percent 97 map. At 48 it holds 52.69, which is 5.31 above percent 3's 47.38.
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

        // Returns the weiblich table.
        return perzentil;
    }

    /**
     * Perzentil head circumference Children 1-18 years Boys
     */
    public static Perzentil getKopfumfangZuAlter1bis18JahreMaennlich() {
        // Builds KopfumfangZuAlter1bis18Jahre for maennlich, tagged TimeScala.jahre, with keys
        // built as month counts. From 12 to 48 the keys and values repeat those of the 0-48 month
        // maennlich head table, for example 44.54 at 12 and 48.35 at 48 for percent 3. A change to
        // the overlap in only one of the two tables makes them disagree.
        Perzentil vollstaendigePerzentile = new Perzentil(PerzentilenArt.KopfumfangZuAlter1bis18Jahre, Geschlecht.maennlich, TimeScala.jahre);

        // keys are the age in months, values the head circumference in cm
        HashMap<Double, Double> perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(3);
        // 1d * 12 evaluates to the double 12.0. Each later key adds a month offset to it, so 1d *
        // 12 + 3 is 15.0 and 1d * 12 + 204 is 216.0.
        perzentilenEintraege.put(1d * 12, 44.54);
        // Offsets of 3, 6, 9 and 12 give keys 15.0, 18.0, 21.0 and 24.0, the same 3-month spacing
        // as the 0-48 month table.
        perzentilenEintraege.put(1d * 12 + 3, 45.27);
        perzentilenEintraege.put(1d * 12 + 6, 45.9);
        perzentilenEintraege.put(1d * 12 + 9, 46.4);
        perzentilenEintraege.put(1d * 12 + 12, 46.8);
        // Offset 18 gives key 30.0, the first 6-month step. The step stays at 6 up to 216.
        perzentilenEintraege.put(1d * 12 + 18, 47.35);
        perzentilenEintraege.put(1d * 12 + 24, 47.73);
        perzentilenEintraege.put(1d * 12 + 30, 48.06);
        perzentilenEintraege.put(1d * 12 + 36, 48.35);
        perzentilenEintraege.put(1d * 12 + 42, 48.62);
        perzentilenEintraege.put(1d * 12 + 48, 48.87);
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
        // Last key, 12 + 204 = 216.0, with 53.62, for 37 keys per percent.
        perzentilenEintraege.put(1d * 12 + 204, 53.62);

        // Percent 10 map. It goes from 45.22 at 12.0 to 54.68 at 216.0 and repeats the 0-48
        // table's 45.22 at 12.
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

        // Percent 25 map, from 45.94 at 12.0 to 55.74 at 216.0.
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

        // Percent 50 map. Worked example: 46.77 at 12.0 and 56.87 at 216.0, a rise of 10.10 over
        // the 204 months covered.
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

        // Percent 75 map, from 47.63 at 12.0 to 57.98 at 216.0.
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

        // Percent 90 map, from 48.42 at 12.0 to 58.95 at 216.0.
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

        // Percent 97 map. At 216.0 it holds 59.89, which is 6.27 above percent 3's 53.62.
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

        // Returns the maennlich table built in vollstaendigePerzentile.
        return vollstaendigePerzentile;
    }

    /**
     * Perzentil head circumference Children 1-18 years Girls
     */
    public static Perzentil getKopfumfangZuAlter1bis18JahreWeiblich() {
        // Builds KopfumfangZuAlter1bis18Jahre for weiblich with the same 37 month keys built from
        // 1d * 12 plus an offset. From 12 to 48 its values match the 0-48 month weiblich head
        // table, for example 43.18 at 12 and 47.38 at 48 for percent 3.
        Perzentil vollstaendigePerzentile = new Perzentil(PerzentilenArt.KopfumfangZuAlter1bis18Jahre, Geschlecht.weiblich, TimeScala.jahre);

        // Percent 3 map.
        HashMap<Double, Double> perzentilenEintraege = vollstaendigePerzentile.getHashMapForProzentwert(3);
        // Key 12.0 holds 43.18, the value the 0-48 month weiblich table also has at 12.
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
        // Last key 216.0 with 52.19. The final 24 months of this curve add only 0.12, from 52.07
        // at 192.0.
        perzentilenEintraege.put(1d * 12 + 204, 52.19);

        // Percent 10 map, from 43.88 at 12.0 to 53.09 at 216.0.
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

        // Percent 25 map, from 44.62 at 12.0 to 54.01 at 216.0.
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

        // Percent 50 map. Worked example: 45.47 at 12.0 and 55.06 at 216.0, so 9.59 is added over
        // the range.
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

        // Percent 75 map, from 46.34 at 12.0 to 56.12 at 216.0.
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

        // Percent 90 map, from 47.15 at 12.0 to 57.1 at 216.0.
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

        // Percent 97 map. At 216.0 it holds 58.08, which is 5.89 above percent 3's 52.19.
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

        // Returns the weiblich table.
        return vollstaendigePerzentile;
    }
	
	/**
	 * Builds WachstumZuAlter1bis18Jahre for maennlich, tagged TimeScala.jahre, with month keys
	 * from 24 to 210 in steps of 6, 32 per percent. Unlike the other age tables, these curves fall
	 * from 24 months, rise again to a peak around 162 to 168, then drop. So the values cannot be
	 * treated as increasing with age.
	 */
	public static Perzentil getWachstumZuAlter1bis18JahreMaennlich()
	{
		// Constructed with TimeScala.jahre while the keys below are written in months, as in the
		// 1-18 year head tables.
		Perzentil perzentil = new Perzentil(PerzentilenArt.WachstumZuAlter1bis18Jahre, Geschlecht.maennlich, TimeScala.jahre);
		
		// Declared once and reassigned to each percent's map in turn.
		HashMap<Double,Double> map;
		
		// Percent 3 map. The brace block that follows only groups the puts; map is declared
		// outside it, so the block does not change which map receives them.
		map = perzentil.getHashMapForProzentwert(3);					
		{
			// First key 24d with 7.2. Puts are separated by tabs, which is layout only.
			map.put(24d,	7.2);
			map.put(30d,	6.55);
			// 6d is the double 6.0. Whole values are written with the d suffix here and in 5d, 4d
			// and 0d below.
			map.put(36d,	6d);
			map.put(42d,	5.5);
			map.put(48d,	5.25);
			map.put(54d,	5.1);
			map.put(60d,	5.05);
			map.put(66d,	5.03);
			map.put(72d,	5.01);
			map.put(78d,	5d);
			map.put(84d,	4.95);
			map.put(90d,	4.84);
			map.put(96d,	4.67);
			map.put(102d,	4.45);
			map.put(108d,	4.25);
			map.put(114d,	4d);
			map.put(120d,	3.77);
			map.put(126d,	3.6);
			map.put(132d,	3.45);
			// The percent 3 curve reaches 3.34 at 138, its low before rising to 4.12 at 162.
			map.put(138d,	3.34);
			map.put(144d,	3.36);
			map.put(150d,	3.6);
			map.put(156d,	3.95);
			map.put(162d,	4.12);
			map.put(168d,	4.05);
			map.put(174d,	3.5);
			map.put(180d,	2.6);
			map.put(186d,	1.5);
			map.put(192d,	0.5);
			map.put(198d,	0.05);
			// From 204 on the stored value is 0d. Zero is a real entry at 204 and 210, not an
			// absent key, so get returns 0.0 there rather than null.
			map.put(204d,	0d);
			map.put(210d,	0d);
		}
		
		// Percent 10 map. It also ends with 0d at 204 and 210, after 0.35 at 198.
		map = perzentil.getHashMapForProzentwert(10);
		{
			map.put(24d,	8.4);
			map.put(30d,	7.7);
			map.put(36d,	6.92);
			map.put(42d,	6.25);
			map.put(48d,	5.85);
			map.put(54d,	5.6);
			map.put(60d,	5.46);
			map.put(66d,	5.44);
			map.put(72d,	5.47);
			map.put(78d,	5.4);
			map.put(84d,	5.3);
			map.put(90d,	5.2);
			map.put(96d,	5.02);
			map.put(102d,	4.8);
			map.put(108d,	4.55);
			map.put(114d,	4.35);
			map.put(120d,	4.15);
			map.put(126d,	3.95);
			map.put(132d,	3.82);
			map.put(138d,	3.71);
			map.put(144d,	3.75);
			map.put(150d,	4.02);
			map.put(156d,	4.5);
			map.put(162d,	4.8);
			map.put(168d,	4.79);
			map.put(174d,	4.3);
			map.put(180d,	3.35);
			map.put(186d,	2.2);
			map.put(192d,	0.98);
			map.put(198d,	0.35);
			map.put(204d,	0d);
			map.put(210d,	0d);
		}
		
		// Percent 25 map. Unlike percents 3 and 10, it stays above zero at the last key, with 0.2
		// at 210.
		map = perzentil.getHashMapForProzentwert(25);
		{
			map.put(24d,	9.7);
			map.put(30d,	8.6);
			map.put(36d,	7.65);
			map.put(42d,	7d);
			map.put(48d,	6.5);
			map.put(54d,	6.12);
			map.put(60d,	5.9);
			map.put(66d,	5.78);
			map.put(72d,	5.75);
			map.put(78d,	5.71);
			map.put(84d,	5.65);
			map.put(90d,	5.5);
			map.put(96d,	5.32);
			map.put(102d,	5.05);
			map.put(108d,	4.8);
			map.put(114d,	4.57);
			map.put(120d,	4.4);
			map.put(126d,	4.25);
			map.put(132d,	4.16);
			map.put(138d,	4.14);
			map.put(144d,	4.3);
			map.put(150d,	4.75);
			map.put(156d,	5.55);
			map.put(162d,	6.12);
			map.put(168d,	6.19);
			map.put(174d,	5.75);
			map.put(180d,	4.5);
			map.put(186d,	3.15);
			map.put(192d,	1.9);
			map.put(198d,	0.95);
			map.put(204d,	0.48);
			map.put(210d,	0.2);
		}
		
		// Percent 50 map. Worked example: 10.9 at 24 falls to 4.65 at 132, climbs to 7.5 at 168,
		// then drops to 0.65 at 210.
		map = perzentil.getHashMapForProzentwert(50);
		{
			map.put(24d, 	10.9);
			map.put(30d, 	9.3);
			map.put(36d, 	8.3);
			map.put(42d, 	7.55);
			map.put(48d, 	7.0);
			map.put(54d, 	6.62);
			map.put(60d, 	6.4);
			map.put(66d, 	6.22);
			map.put(72d, 	6.15);
			map.put(78d, 	6.14);
			map.put(84d, 	6.05);
			map.put(90d, 	5.95);
			map.put(96d, 	5.73);
			map.put(102d, 	5.45);
			map.put(108d, 	5.2);
			map.put(114d, 	4.9);
			map.put(120d, 	4.76);
			map.put(126d, 	4.66);
			map.put(132d, 	4.65);
			map.put(138d, 	4.75);
			map.put(144d, 	5.15);
			map.put(150d, 	5.82);
			map.put(156d, 	6.75);
			map.put(162d, 	7.46);
			map.put(168d, 	7.5);
			map.put(174d, 	7.1);
			map.put(180d, 	6.0);
			map.put(186d, 	4.5);
			map.put(192d, 	3.05);
			map.put(198d, 	1.85);
			map.put(204d, 	1.15);
			map.put(210d, 	0.65);
		}
		// Percent 75 map. The blank lines inside its block are layout only. It peaks at 8.91 at
		// 168.
		map = perzentil.getHashMapForProzentwert(75);
		{
			
			map.put(24d, 	11.65);
			map.put(30d, 	10.3);
			map.put(36d, 	9.1);
			map.put(42d, 	8.25);
			map.put(48d, 	7.63);
			map.put(54d, 	7.16);
			map.put(60d, 	6.88);
			map.put(66d, 	6.68);
			map.put(72d, 	6.63);
			map.put(78d, 	6.6);
			map.put(84d, 	6.51);
			map.put(90d, 	6.39);
			map.put(96d, 	6.18);
			map.put(102d, 	5.96);
			map.put(108d, 	5.65);
			map.put(114d, 	5.35);
			map.put(120d, 	5.22);
			map.put(126d, 	5.15);
			map.put(132d, 	5.2);
			map.put(138d, 	5.45);
			map.put(144d, 	6.25);
			map.put(150d, 	7.3);
			map.put(156d, 	8.2);
			map.put(162d, 	8.8);
			map.put(168d, 	8.91);
			map.put(174d, 	8.51);
			map.put(180d, 	7.6);
			map.put(186d, 	6.0);
			map.put(192d, 	4.4);
			map.put(198d,	2.9);
			map.put(204d,	1.8);
			map.put(210d,	1.1);
			
		}
		
		// Percent 90 map, from 13.0 at 24, with a peak of 9.72 at 168 and 1.8 at 210.
		map = perzentil.getHashMapForProzentwert(90);
		{
			map.put(24d, 	13.0);
			map.put(30d, 	11.2);
			map.put(36d, 	9.96);
			map.put(42d, 	9.0);
			map.put(48d, 	8.25);
			map.put(54d, 	7.63);
			map.put(60d, 	7.35);
			map.put(66d, 	7.19);
			map.put(72d, 	7.14);
			map.put(78d, 	7.05);
			map.put(84d, 	6.91);
			map.put(90d, 	6.75);
			map.put(96d, 	6.53);
			map.put(102d, 	6.3);
			map.put(108d, 	6.0);
			map.put(114d, 	5.74);
			map.put(120d, 	5.6);
			map.put(126d, 	5.61);
			map.put(132d, 	5.84);
			map.put(138d, 	6.4);
			map.put(144d, 	7.45);
			map.put(150d, 	8.4);
			map.put(156d, 	9.29);
			map.put(162d, 	9.69);
			map.put(168d, 	9.72);
			map.put(174d, 	9.45);
			map.put(180d, 	8.7);
			map.put(186d, 	7.49);
			map.put(192d, 	6.05);
			map.put(198d, 	4.5);
			map.put(204d, 	3.0);
			map.put(210d, 	1.8);
		}
		
		// Percent 97 map, from 14.5 at 24, with a peak of 10.52 at 162 and 2.4 at 210.
		map = perzentil.getHashMapForProzentwert(97);
		{
			map.put(24d, 	14.5);
			map.put(30d, 	12.6);
			map.put(36d, 	11.15);
			map.put(42d, 	10.03);
			map.put(48d, 	9.15);
			map.put(54d, 	8.45);
			map.put(60d, 	7.95);
			map.put(66d, 	7.6);
			map.put(72d, 	7.4);
			map.put(78d, 	7.33);
			map.put(84d, 	7.22);
			map.put(90d, 	7.1);
			map.put(96d, 	6.88);
			map.put(102d,	6.63);
			map.put(108d,	6.33);
			map.put(114d,	6.06);
			map.put(120d,	5.91);
			map.put(126d,	5.94);
			map.put(132d,	6.3);
			map.put(138d,	7.3);
			map.put(144d,	8.5);
			map.put(150d,	9.75);
			map.put(156d,	10.38);
			map.put(162d,	10.52);
			map.put(168d,	10.45);
			map.put(174d,	10.05);
			map.put(180d,	9.25);
			map.put(186d,	8.2);
			map.put(192d,	6.9);
			map.put(198d,	5.4);
			map.put(204d,	3.85);
			map.put(210d,	2.4);
		}
		// Returns the maennlich table.
		return perzentil;
	}
	
	/**
	 * Builds WachstumZuAlter1bis18Jahre for weiblich with month keys from 24 to 204 in steps of 6,
	 * 31 per percent. Its curves peak earlier than the maennlich ones, for example at 144 for
	 * percent 50, and several fall to zero before the last key.
	 */
	public static Perzentil getWachstumZuAlter1bis18JahreWeiblich()
	{
		// Same art and TimeScala.jahre as the maennlich version, with Geschlecht.weiblich.
		Perzentil perzentil = new Perzentil(PerzentilenArt.WachstumZuAlter1bis18Jahre, Geschlecht.weiblich, TimeScala.jahre);
		
		HashMap<Double,Double> map;
		
		// Percent 3 map. The following braces group the puts without affecting them.
		map = perzentil.getHashMapForProzentwert(3);					
		{
			// Values are written as 8.0, 7.1 and so on. Later blocks pad some values with a tab
			// before the closing parenthesis, which is layout only.
			map.put(24d, 	8.0);
			map.put(30d, 	7.1);
			map.put(36d, 	6.35);
			map.put(42d, 	5.75);
			map.put(48d, 	5.34);
			map.put(54d, 	5.1);
			map.put(60d, 	4.99);
			map.put(66d, 	4.97);
			map.put(72d, 	4.98);
			map.put(78d, 	4.9);
			map.put(84d, 	4.77);
			map.put(90d, 	4.6);
			map.put(96d, 	4.38);
			map.put(102d,	4.1);
			map.put(108d,	3.9);
			map.put(114d,	3.72);
			map.put(120d,	3.65);
			map.put(126d,	3.7);
			map.put(132d,	3.8);
			map.put(138d,	3.8);
			map.put(144d,	3.6);
			map.put(150d,	3.1);
			map.put(156d,	2.36);
			map.put(162d,	1.65);
			map.put(168d,	0.9);
			map.put(174d,	0.3);
			// From 180 on, percent 3 stores 0.0 for five keys, through 204. These are entries, not
			// gaps.
			map.put(180d,	0.0);
			map.put(186d,	0.0);
			map.put(192d,	0.0);
			map.put(198d,	0.0);
			map.put(204d,	0.0);
		}
		
		// Percent 10 map. It reaches 0.0 from 186 on, one step after 0.35 at 180.
		map = perzentil.getHashMapForProzentwert(10);
		{
			// Padding before the parenthesis, as in 9.0 followed by a tab, leaves the value
			// unchanged.
			map.put(24d, 	9.0	);
			map.put(30d, 	7.9	);
			map.put(36d, 	7.0	);
			map.put(42d, 	6.3	);
			map.put(48d, 	5.78);
			map.put(54d, 	5.55);
			map.put(60d, 	5.42);
			map.put(66d, 	5.39);
			map.put(72d, 	5.35);
			map.put(78d, 	5.3	);
			map.put(84d, 	5.22);
			map.put(90d, 	5.1	);
			map.put(96d, 	4.9	);
			map.put(102d,	4.6	);
			map.put(108d,	4.3	);
			map.put(114d,	4.12);
			map.put(120d,	4.1	);
			map.put(126d,	4.22);
			map.put(132d,	4.37);
			map.put(138d,	4.41);
			map.put(144d,	4.3	);
			map.put(150d,	3.94);
			map.put(156d,	3.3	);
			map.put(162d,	2.5	);
			map.put(168d,	1.65);
			map.put(174d,	0.8	);
			map.put(180d,	0.35);
			map.put(186d,	0.0	);
			map.put(192d,	0.0	);
			map.put(198d,	0.0	);
			map.put(204d,	0.0	);
		}
		
		// Percent 25 map, with a peak of 5.3 at 144 and 0.0 at 198 and 204.
		map = perzentil.getHashMapForProzentwert(25);
		{
			map.put(24d, 	9.8	);
			map.put(30d, 	8.6	);
			map.put(36d, 	7.7	);
			map.put(42d, 	6.95);
			map.put(48d, 	6.4	);
			map.put(54d, 	6.08);
			map.put(60d, 	5.9	);
			map.put(66d, 	5.81);
			map.put(72d, 	5.79);
			map.put(78d, 	5.71);
			map.put(84d, 	5.59);
			map.put(90d, 	5.42);
			map.put(96d, 	5.25);
			map.put(102d,	5.03);
			map.put(108d,	4.75);
			map.put(114d,	4.6	);
			map.put(120d,	4.58);
			map.put(126d,	4.68);
			map.put(132d,	4.95);
			map.put(138d,	5.22);
			map.put(144d,	5.3	);
			map.put(150d,	5.07);
			map.put(156d,	4.3	);
			map.put(162d,	3.3	);
			map.put(168d,	2.4	);
			map.put(174d,	1.6	);
			map.put(180d,	1.0	);
			map.put(186d,	0.55);
			map.put(192d,	0.3	);
			map.put(198d,	0.0	);
			map.put(204d,	0.0	);
		}
		
		// Percent 50 map. Worked example: it falls from 10.9 at 24 to 5.05 at 114, peaks at 6.05
		// at 144, and ends at 0.29 at 204.
		map = perzentil.getHashMapForProzentwert(50);
		{
			map.put(24d, 	10.9);
			map.put(30d, 	9.6	);
			map.put(36d, 	8.4	);
			map.put(42d, 	7.5	);
			map.put(48d, 	6.9	);
			map.put(54d, 	6.49);
			map.put(60d, 	6.3	);
			map.put(66d, 	6.28);
			map.put(72d, 	6.23);
			map.put(78d, 	6.13);
			map.put(84d, 	6.0	);
			map.put(90d, 	5.8	);
			map.put(96d, 	5.59);
			map.put(102d,	5.33);
			map.put(108d,	5.12);
			map.put(114d,	5.05);
			map.put(120d,	5.12);
			map.put(126d,	5.42);
			map.put(132d,	5.8	);
			map.put(138d,	6.02);
			map.put(144d,	6.05);
			map.put(150d,	5.82);
			map.put(156d,	5.3	);
			map.put(162d,	4.4	);
			map.put(168d,	3.3	);
			map.put(174d,	2.25);
			map.put(180d,	1.5	);
			map.put(186d,	1.0	);
			map.put(192d,	0.65);
			map.put(198d,	0.4	);
			map.put(204d,	0.29);
		}
		
		// Percent 75 map, with a peak of 7.1 at 144 and 0.51 at 204.
		map = perzentil.getHashMapForProzentwert(75);
		{
			map.put(24d, 	11.8);
			map.put(30d, 	10.3);
			map.put(36d, 	9.1	);
			map.put(42d, 	8.15);
			map.put(48d, 	7.45);
			map.put(54d, 	6.95);
			map.put(60d, 	6.75);
			map.put(66d, 	6.67);
			map.put(72d, 	6.6	);
			map.put(78d, 	6.49);
			map.put(84d, 	6.35);
			map.put(90d, 	6.18);
			map.put(96d, 	6.0	);
			map.put(102d,	5.75);
			map.put(108d,	5.6	);
			map.put(114d,	5.6	);
			map.put(120d,	5.77);
			map.put(126d,	6.15);
			map.put(132d,	6.63);
			map.put(138d,	7.02);
			map.put(144d,	7.1	);
			map.put(150d,	6.92);
			map.put(156d,	6.45);
			map.put(162d,	5.75);
			map.put(168d,	4.8	);
			map.put(174d,	3.6	);
			map.put(180d,	2.5	);
			map.put(186d,	1.65);
			map.put(192d,	1.1	);
			map.put(198d,	0.75);
			map.put(204d,	0.51);
		}
		
		// Percent 90 map, with a low of 6.02 at 108, a peak of 7.91 at 144 and 0.8 at 204.
		map = perzentil.getHashMapForProzentwert(90);
		{
			map.put(24d, 	12.9);
			map.put(30d, 	11.1);
			map.put(36d, 	9.75);
			map.put(42d, 	8.65);
			map.put(48d, 	7.9	);
			map.put(54d, 	7.32);
			map.put(60d, 	7.13);
			map.put(66d, 	7.0	);
			map.put(72d, 	6.92);
			map.put(78d, 	6.8	);
			map.put(84d, 	6.68);
			map.put(90d, 	6.5	);
			map.put(96d, 	6.3	);
			map.put(102d,	6.1	);
			map.put(108d,	6.02);
			map.put(114d,	6.13);
			map.put(120d,	6.5	);
			map.put(126d,	7.05);
			map.put(132d,	7.53);
			map.put(138d,	7.85);
			map.put(144d,	7.91);
			map.put(150d,	7.75);
			map.put(156d,	7.3	);
			map.put(162d,	6.65);
			map.put(168d,	5.85);
			map.put(174d,	4.9	);
			map.put(180d,	3.7	);
			map.put(186d,	2.6	);
			map.put(192d,	1.7	);
			map.put(198d,	1.13);
			map.put(204d,	0.8	);
		}
		
		// Percent 97 map, from 15.0 at 24, with a low of 6.7 at 102, a peak of 8.72 at 144 and
		// 1.15 at 204.
		map = perzentil.getHashMapForProzentwert(97);
		{
			map.put(24d, 	15.0);
			map.put(30d, 	12.5);
			map.put(36d, 	10.7);
			map.put(42d, 	9.3	);
			map.put(48d, 	8.35);
			map.put(54d, 	7.72);
			map.put(60d, 	7.5	);
			map.put(66d, 	7.4	);
			map.put(72d, 	7.35);
			map.put(78d, 	7.22);
			map.put(84d, 	7.1	);
			map.put(90d, 	6.97);
			map.put(96d, 	6.8	);
			map.put(102d,	6.7	);
			map.put(108d,	6.75);
			map.put(114d,	7.1	);
			map.put(120d,	7.52);
			map.put(126d,	8.0	);
			map.put(132d,	8.4	);
			map.put(138d,	8.67);
			map.put(144d,	8.72);
			map.put(150d,	8.5	);
			map.put(156d,	8.1	);
			map.put(162d,	7.5	);
			map.put(168d,	6.8	);
			map.put(174d,	5.95);
			map.put(180d,	5.0	);
			map.put(186d,	3.9	);
			map.put(192d,	2.9	);
			map.put(198d,	1.9	);
			map.put(204d,	1.15);
		}
		// Returns the weiblich table.
		return perzentil;
	}
	
	/**
	 * Builds the ATD table. Each call constructs it with Geschlecht.weiblich, so one table serves
	 * both sexes through getPerzentil. Keys run from 12 to 42 in steps of 2 under TimeScala.ssw,
	 * 16 per percent. Only three percents are filled (5, 50 and 95) instead of the seven used by
	 * the sex-specific tables.
	 */
	public static Perzentil getATD()
	{
		// The fixed Geschlecht.weiblich here is what getPerzentil relies on when it passes no sex
		// for ATD.
		Perzentil perzentil = new Perzentil(PerzentilenArt.ATD, Geschlecht.weiblich, TimeScala.ssw);
		
		HashMap<Double, Double> map;
		
		// Percent 5 map. The percent labels here differ from the 3 to 97 set, so a reader asking
		// this table for percent 3 must not expect a filled map.
		map = perzentil.getHashMapForProzentwert(5);
		{
			// Keys and values use the d suffix. Half values such as 27.5d occur, and whole ones
			// are written as 15d.
			map.put(12d,  15d);
			map.put(14d,  22d);
			map.put(16d,  27.5d);
			map.put(18d,  34d);
			map.put(20d,  40d);
			map.put(22d,  46.5d);
			map.put(24d,  52d);
			map.put(26d,  59d);
			map.put(28d,  66d);
			map.put(30d,  72.5d);
			map.put(32d,  78.5d);
			map.put(34d,  84.5d);
			map.put(36d,  89.5d);
			map.put(38d,  94d);
			map.put(40d,  97.5d);
			map.put(42d,  102d);
		}
		
		// Percent 50 map. Worked example: 19 at 12 and 110.5 at 42, which averages (110.5 - 19) /
		// 30 = 3.05 per unit of key.
		map = perzentil.getHashMapForProzentwert(50);
		{
			map.put(12d,   19d);
			map.put(14d,  25.5d);
			map.put(16d,  32.5d);
			map.put(18d,  39.5d);
			map.put(20d,  45.5d);
			map.put(22d,  52.5d);
			map.put(24d,  59.5d);
			map.put(26d,   66d);
			map.put(28d,  72.5d);
			map.put(30d,  79.5d);
			map.put(32d,  85.5d);
			map.put(34d,   92d);
			map.put(36d,   97d);
			map.put(38d, 102.5d);
			map.put(40d,  107d);
			map.put(42d, 110.5d);	
		}
		
		// Percent 95 map. At 42 it holds 119.5 against 102 for percent 5, a gap of 17.5.
		map = perzentil.getHashMapForProzentwert(95);
		{
			map.put(12d,   23d);
			map.put(14d,  30d);
			map.put(16d,  37d);
			map.put(18d,  44d);
			map.put(20d,  51.5d);
			map.put(22d,  57.5d);
			map.put(24d,  65d);
			map.put(26d,  72.5d);
			map.put(28d,  79d);
			map.put(30d,  85.5d);
			map.put(32d,   92d);
			map.put(34d,   98d);
			map.put(36d,  105d);
			map.put(38d, 110.5d);
			map.put(40d,  116d);
			map.put(42d, 119.5d);
		}
		// Returns the ATD table.
		return perzentil;
	}
	
	/**
	 * Builds the BPD table with the same shape as ATD: weiblich fixed, TimeScala.ssw, keys 12 to
	 * 42 in steps of 2, and percents 5, 50 and 95.
	 */
	public static Perzentil getBPD()
	{
		// As for ATD, the sex is fixed here and getPerzentil does not pass one.
		Perzentil perzentil = new Perzentil(PerzentilenArt.BPD, Geschlecht.weiblich, TimeScala.ssw);
		
		HashMap<Double, Double> map;
		
		// Percent 5 map.
		map = perzentil.getHashMapForProzentwert(5);
		{
			// From 20 at 12, this curve flattens toward its end: 90 at 38, 91.5 at 40, 92 at 42.
			map.put(12d,  20d);
			map.put(14d,  25d);
			map.put(16d,  30.5d);
			map.put(18d,  36.5d);
			map.put(20d,  44d);
			map.put(22d,  50d);
			map.put(24d,  56.5d);
			map.put(26d,  62.5d);
			map.put(28d,  68d);
			map.put(30d,  74.5d);
			map.put(32d,  79.5d);
			map.put(34d,  84.5d);
			map.put(36d,  87.5d);
			map.put(38d,  90d);
			map.put(40d,  91.5d);
			map.put(42d,  92d);
		}
		
		// Percent 50 map. Worked example: 24.5 at 12 and 98.5 at 42, with only 0.5 added over the
		// last step, from 98 at 40.
		map = perzentil.getHashMapForProzentwert(50);
		{
			map.put(12d,  24.5d);
			map.put(14d,  29.5d);
			map.put(16d,   35d);
			map.put(18d,   42d);
			map.put(20d,   48d);
			map.put(22d,   55d);
			map.put(24d,   62d);
			map.put(26d,   68d);
			map.put(28d,  74.5d);
			map.put(30d,   80d);
			map.put(32d,   85d);
			map.put(34d,  89.5d);
			map.put(36d,   94d);
			map.put(38d,   96d);
			map.put(40d,   98d);
			map.put(42d,  98.5d);	
		}
		
		// Percent 95 map, from 29 at 12 to 105 at 42, which is 13 above percent 5 at the last key.
		map = perzentil.getHashMapForProzentwert(95);
		{
			map.put(12d,  29d);
			map.put(14d,  34.5d);
			map.put(16d,   40d);
			map.put(18d,   47d);
			map.put(20d,  53.5d);
			map.put(22d,   60d);
			map.put(24d,   66d);
			map.put(26d,   73d);
			map.put(28d,  79.5d);
			map.put(30d,   85d);
			map.put(32d,   90d);
			map.put(34d,   95d);
			map.put(36d,   99d);
			map.put(38d, 102.5d);
			map.put(40d,  104d);
			map.put(42d,  105d);
		}
		// Returns the BPD table.
		return perzentil;
	}

    /**
     * Builds the SSL table: keys 6 to 12 in steps of 1 under TimeScala.ssw, 7 per percent, with
     * the three percents 5, 50 and 95 and sex fixed to weiblich, as for ATD and BPD.
     */
    public static Perzentil getSSL(){
        // Normwerte.Geschlecht.weiblich is the same constant as the short Geschlecht.weiblich used
        // elsewhere.
        Perzentil p = new Perzentil(PerzentilenArt.SSL,Normwerte.Geschlecht.weiblich,TimeScala.ssw);
        // 05 is an octal int literal in Java with the value 5, so this fetches the percent 5 map,
        // the same one ATD and BPD fill with the plain 5. A literal such as 08 would not compile.
        HashMap<Double, Double> pMap = p.getHashMapForProzentwert(05);
        // Keys 6d to 12d. Values mix forms such as 0.56 and 1d, all stored as doubles.
        pMap.put(6d,0.56);
        pMap.put(7d,1d);
        pMap.put(8d,1.44);
        pMap.put(9d,2d);
        pMap.put(10d,2.67);
        pMap.put(11d,3.44);
        pMap.put(12d,4.56);
        // Percent 50 map, from 0.78 at 6 to 5.66 at 12.
        pMap = p.getHashMapForProzentwert(50);
        pMap.put(6d,0.78);
        pMap.put(7d,1.33);
        pMap.put(8d,1.88);
        pMap.put(9d,2.56);
        pMap.put(10d,3.5);
        pMap.put(11d,4.56);
        pMap.put(12d,5.66);
        // Percent 95 map. At 12 it holds 6.67, which is 2.11 above percent 5's 4.56.
        pMap = p.getHashMapForProzentwert(95);
        pMap.put(6d,1d);
        pMap.put(7d,1.56);
        pMap.put(8d,2.33);
        pMap.put(9d,3.22);
        pMap.put(10d,4.33);
        pMap.put(11d,5.44);
        pMap.put(12d,6.67);

        // Returns the SSL table.
        return p;
    }



    /**
     * Builds GroesseZuAlter0bis18Jahre for maennlich, tagged TimeScala.monate, with keys 0 to 216
     * in steps of 6, 37 per percent. Its early ages overlap the 0-48 month table, but the values
     * differ: 51.54 at 0 for percent 50 here against 52.09 there. The two are separate data sets,
     * and editing one does not carry over to the other.
     */
    public static Perzentil getGroesseZuAlter0bis18JahreMaennlich() {
        // Constructed with TimeScala.monate, the same tag as the 0-48 month tables despite the
        // wider key step.
        Perzentil p = new Perzentil(PerzentilenArt.GroesseZuAlter0bis18Jahre, Geschlecht.maennlich, TimeScala.monate);
        // Percent 3 map, held in a variable named pMap.
        HashMap<Double, Double> pMap = p.getHashMapForProzentwert(3);
        // Key 0d with 47.02. The d suffix gives the same Double key as 0.0 in other factories.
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

        // Percent 10 map, from 48.46 at 0 to 171.95 at 216.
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

        // Percent 25 map, from 49.92 at 0 to 176.11 at 216.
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

        // Percent 50 map. Worked example: 104.07 at 48, which is 0.49 below the 0-48 month table's
        // 104.56 at that key, and 180.72 at 216.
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

        // Percent 75 map, from 53.16 at 0 to 185.33 at 216.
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

        // Percent 90 map, from 54.61 at 0 to 189.48 at 216.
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

        // Percent 97 map. At 216 it holds 193.58, which is 25.73 above percent 3's 167.85.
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

        // Returns the maennlich table built in p.
        return p;
    }
    /**
     * Builds GroesseZuAlter0bis18Jahre for weiblich on the same 37 keys, 0 to 216 in steps of 6,
     * and with the same TimeScala.monate tag.
     */
    public static Perzentil getGroesseZuAlter0bis18JahreWeiblich() {
        // Only Geschlecht differs from the maennlich constructor call.
        Perzentil p = new Perzentil(PerzentilenArt.GroesseZuAlter0bis18Jahre, Geschlecht.weiblich, TimeScala.monate);
        // Percent 3 map.
        HashMap<Double, Double> pMap = p.getHashMapForProzentwert(3);
        // Key 0d with 46.86. The curve ends at 156.10 at 216, so it spans 109.24 across the table.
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

        // Percent 10 map, from 48.22 at 0 to 159.94 at 216.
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

        // Percent 25 map, from 49.59 at 0 to 163.83 at 216.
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

        // Percent 50 map. Worked example: 51.11 at 0, 103.61 at 48 and 168.15 at 216. The last 36
        // months add only 3.06, from 165.09 at 180.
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

        // Percent 75 map, from 52.63 at 0 to 172.47 at 216.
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

        // Percent 90 map, from 54.01 at 0 to 176.36 at 216.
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

        // Percent 97 map. At 216 it holds 180.20, which is 24.10 above percent 3's 156.10.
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

        // Returns the weiblich table.
        return p;
    }


    // Gewicht je Perzentile (3 bis 97), Schluessel ist das Alter in Monaten
    public static Perzentil getGewichtZuAlter0bis18JahreMaennlich() {
        // Builds GewichtZuAlter0bis18Jahre for maennlich on keys 0 to 216 in steps of 6, 37 per
        // percent. Its values differ from the 0-48 month weight table at shared keys, for example
        // 3.40 at 0 for percent 50 against 3.53 there.
        Perzentil perzentil = new Perzentil(PerzentilenArt.GewichtZuAlter0bis18Jahre, Geschlecht.maennlich, TimeScala.monate);
        // Declared without a value; it is assigned before the first put.
        HashMap<Double, Double> perzentilHashMap;

        // Percent 3 map.
        perzentilHashMap = perzentil.getHashMapForProzentwert(3);
        // Values carry the d suffix here; the percent 50, 90 and 97 blocks below omit it, which
        // gives the same double.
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

        // Percent 10 map, from 2.74 at 0 to 59.73 at 216.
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

        // Percent 25 map, from 3.06 at 0 to 64.51 at 216.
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

        // Percent 50 map. Worked example: 10.12 at 12, 16.80 at 48 and 70.62 at 216.
        perzentilHashMap = perzentil.getHashMapForProzentwert(50);
        // Literals without the d suffix, such as 3.40, are still double literals in Java, so these
        // entries are stored like the suffixed ones.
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

        // Percent 75 map, from 3.73 at 0 to 77.81 at 216.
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

        // Percent 90 map, from 4.03 at 0 to 85.44 at 216.
        perzentilHashMap = perzentil.getHashMapForProzentwert(90);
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

        // Percent 97 map. At 216 it holds 94.33, which is 38.74 above percent 3's 55.59.
        perzentilHashMap = perzentil.getHashMapForProzentwert(97);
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

        // Returns the maennlich table.
        return perzentil;
    }

    /**
     * Builds GewichtZuAlter0bis18Jahre for weiblich on the same 37 keys, 0 to 216 in steps of 6,
     * with values written with the d suffix throughout.
     */
    public static Perzentil getGewichtZuAlter0bis18JahreWeiblich() {
        // Only Geschlecht differs from the maennlich constructor call.
        Perzentil perzentil = new Perzentil(PerzentilenArt.GewichtZuAlter0bis18Jahre, Geschlecht.weiblich, TimeScala.monate);
        // Declared without a value; it is assigned before the first put.
        HashMap<Double, Double> perzentilHashMap;

        // Percent 3 map, from 2.43 at 0 to 46.24 at 216.
        perzentilHashMap = perzentil.getHashMapForProzentwert(3);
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

        // Percent 10 map, from 2.71 at 0 to 49.73 at 216.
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

        // Percent 25 map, from 3.00 at 0 to 53.74 at 216.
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

        // Percent 50 map. Worked example: 3.31 at 0, 9.40 at 12 and 58.87 at 216. The last 36
        // months add only 3.11, from 55.76 at 180.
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

        // Percent 75 map, from 3.62 at 0 to 64.88 at 216.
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

        // Percent 90 map, from 3.89 at 0 to 71.24 at 216.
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

        // Percent 97 map. At 216 it holds 78.61, which is 32.37 above percent 3's 46.24.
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

        // Returns the weiblich table.
        return perzentil;
    }

}
