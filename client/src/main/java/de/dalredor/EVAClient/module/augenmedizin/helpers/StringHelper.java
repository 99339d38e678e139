package de.dalredor.EVAClient.module.augenmedizin.helpers;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * StringHelper fuer die formatierung von Objects in verschiedenen forms
 */
public class StringHelper {

    private String[] testmethoden;

    /**
     * liefert alle Testmethoden
     *
     * @return alle Testmethoden
     */
    public String[] getTestmethoden() {
        // Rebuilt on every call, so each caller gets a fresh array.
        testmethoden = new String[10];
        // Entry 0 is the selection prompt. The bracketed codes FZ, HBW, LSP, LSW and NL are the
        // texts checkVisus and formatVisus accept.
        testmethoden[0] = "... bitte w\u00e4hlen";
        testmethoden[1] = "Zahlen [ZA]";
        testmethoden[2] = "Buchstaben (ETDRS) [BU]";
        testmethoden[3] = "Landoltringe [RI]";
        testmethoden[4] = "Kinderbilder [KI]";
        testmethoden[5] = "Finger z\u00e4hlen [FZ]";
        testmethoden[6] = "Handbewegungen [HBW]";
        testmethoden[7] = "Lichtscheinprojektion [LSP]";
        testmethoden[8] = "Lichtscheinwahrnehmung [LSW]";
        testmethoden[9] = "Nulla Lux [NL]";
        return testmethoden;
    }

    /**
     * Liefert die Arten der Verträglichkeitsprüfung
     */
    public String[] getArtenVCC() {
        String[] arten;
        arten = new String[6];
        arten[0] = "... bitte w\u00e4hlen";
        arten[1] = "Fern";
        arten[2] = "Nah";
        arten[3] = "e.B. [eigene Brille]";
        arten[4] = "binokular";
        arten[5] = "CL";
        return arten;
    }

    /**
     * Formatiert den Value fuer die Achse vom Prisma in der Optischen Korrektion der SR Form
     */
    public String formatAchsePrisma(String value) {
        // Right-aligned to width 3, e.g. "5" becomes "  5"; longer input is not cut.
        return String.format("%3s", value);
    }

    /**
     * Formatiert die Add Value, die bei der Optischen Korrektion in der SR Form eingetragen wird
     */
    public String formatAdd(String inputValue) {

        String returnvalue = "";

        if (inputValue != null && !inputValue.isEmpty()) {

            String value = inputValue.replace(",", ".");

            // Non-numeric input throws NumberFormatException. Example: "1,5" becomes "1.50", then
            // is padded to "1.50 ".
            returnvalue = String.format("%.2f", Float.valueOf(value));
            /* in DB immer mit Punkt! */
            returnvalue = returnvalue.replace(",", ".");
        }
        // Null or empty input yields five spaces, which keeps the field width fixed.
        return String.format("%-5s", returnvalue);
    }

    /**
     * Prüft den VisusWert auf Korrektheit
     *
     * @param inputValue die Eingetragene Value vom Visus
     */
    public boolean checkVisus(String inputValue) {

        // A null value throws NullPointerException. Commas count as decimal points and all spaces
        // are dropped.
        String value = inputValue.replace(",", ".").replace(" ", "");

        if (value.isEmpty()) {
            return true;
        } else if (value.matches("[0-9]{0,1}(\\.[0-9]{0,2})[p,P]{0,2}")) {
            String tmp = value.substring(0, value.indexOf("."));

            return tmp.isEmpty() || Integer.parseInt(tmp) <= 2;
        } else if (value.matches("[0-9]{0,1}")){
            return true;
        } else if (value.matches("[0-9]{0,1}[/]{1}[0-9]{0,1}")) {
            return true;
        } else if (value.matches("FZ")) {
            return true;
        } else if (value.matches("HBW")) {
            return true;
        } else if (value.matches("LSP")) {
            return true;
        } else if (value.matches("LSW")) {
            return true;
        } else if (value.matches("NL")) {
            return true;
        } else if (value.toLowerCase().matches("nulla lux")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Liefert den String für return formatiert zurück
     *
     * @param value Werte für die Nah-Variable in PAL z.B. 0,5 1,0 1,5 2,0 ---> .00
     * @return String für return formatiert
     */
    public String formatNVP(String value) {
        return String.format("%-4s", value);
    }

    /**
     * String für return formatiert
     */
    public String formatString(String value) {

        // A null value throws NullPointerException. The result is left-aligned to width 6, e.g.
        // "1,5" becomes "1.5   ".
        if (value.isEmpty()) {
            return String.format("%-6s", value);
        } else {

            value = value.replace(",", ".");

            return String.format("%-6s", value);
        }
    }

    public String formatPDFN(String value) {
        return String.format("%-2s", value);
    }

    /**
     * Formatiert den Übergebenen Wert für die Speicherung in der DB zurück
     *
     * @param inputValue zu formatierender Wert
     */
    public String formatSphCyl(String inputValue) {

        String returnvalue = "";

        if (inputValue != null && !inputValue.isEmpty()) {

            if (inputValue.length() == 1 && ("-".equals(inputValue) || "+".equals(inputValue))) {
                returnvalue = "";
            } else {

                // Non-numeric text throws NumberFormatException from Float.valueOf below.
                String value = inputValue.replace(",", ".");

                if (!"+".equals(value.substring(0, 1)) && !"-".equals(value.substring(0, 1))) {
                    value = "+" + value;
                }

                if (value.contains("-")) {

                    // Drops the leading sign; the format below writes it back.
                    String tmp = value.substring(1);

                    tmp = tmp.replace(" ", "");

                    if (value.contains(".")) {

                        String tmp2 = tmp.substring(0, tmp.indexOf("."));

                        // A one-digit integer part gets a space after the sign, so results stay
                        // six characters wide. For example, "-1,5" gives "- 1.50", "-12.5" gives
                        // "-12.50" and "2" gives "+ 2.00".
                        if (tmp2.length() > 1) {
                            returnvalue = String.format("-%.2f", Float.valueOf(tmp));
                        } else {
                            returnvalue = String.format("- %.2f", Float.valueOf(tmp));
                        }

                    } else {

                        if (tmp.length() > 1) {
                            returnvalue = String.format("-%.2f", Float.valueOf(tmp));
                        } else {
                            returnvalue = String.format("- %.2f", Float.valueOf(tmp));
                        }
                    }

                } else if (value.contains("+")) {

                    String tmp = value.substring(1);

                    tmp = tmp.replace(" ", "");

                    if (value.contains(".")) {

                        String tmp2 = tmp.substring(0, tmp.indexOf("."));

                        if (tmp2.length() > 1) {
                            returnvalue = String.format("+%.2f", Float.valueOf(tmp));
                        } else {
                            returnvalue = String.format("+ %.2f", Float.valueOf(tmp));
                        }
                    } else {

                        if (tmp.length() > 1) {
                            returnvalue = String.format("+%.2f", Float.valueOf(tmp));
                        } else {
                            returnvalue = String.format("+ %.2f", Float.valueOf(tmp));
                        }
                    }
                }

                /* in DB immer mit Punkt! */
                returnvalue = returnvalue.replace(",", ".");
            }
        } else {
            returnvalue = "";
        }
        return returnvalue;
    }

    /**
     * Addiert einen Double wert mit dem uebergebenen Objekt
     *
     * @param value wert zu dem addiert werden soll
     * @param toAdd wert der addiert werden soll
     */
    public String addValue(String value, double toAdd) {

        // Dots become commas because the German NumberFormat reads a dot as a grouping separator,
        // so "1.25" would parse as 125. Empty input throws StringIndexOutOfBoundsException at the
        // sign check.
        String tmp = value.replace(" ", "").replace(".", ",");
        double result = 0.0;

        if ("-".equals(tmp) || "+".equals(tmp)) {
            return value;
        } else {

            if ("+".equals(tmp.substring(0, 1))) {
                tmp = tmp.substring(1);
            }

            NumberFormat format = NumberFormat.getInstance(Locale.GERMAN);

            Number number = null;

            try {

                // Only the leading numeric part is parsed. Example: "+1.25" with toAdd 0.25 gives
                // "+1.5", because String.valueOf does not pad to two decimals. A non-negative
                // result gets an explicit plus.
                number = format.parse(tmp);
                double d = number.doubleValue();
                result = d + toAdd;
                tmp = String.valueOf(result);

                if (!"+".equals(tmp.substring(0, 1)) && !"-".equals(tmp.substring(0, 1))) {
                    tmp = "+" + tmp;
                }

            } catch (ParseException ex) {
                // On a parse failure, the error is logged and the input is returned without spaces
                // or a leading plus, with commas turned back into dots.
                Logger.getLogger(StringHelper.class
                        .getName()).log(Level.SEVERE, null, ex);
            }

            tmp = tmp.replace(",", ".");

            return tmp;
        }
    }

    /**
     * Formatiert den Bemerkung Value zurück
     *
     * @param inputValue der aktuelle Wert
     */
    public String formatBemerkung(String inputValue) {
        // Right-aligned to width 33; longer text is not cut.
        return String.format("%33s", inputValue);
    }

    /**
     * Formatiert den Vertex Wert
     *
     * @param inputValue der aktuelle Wert
     */
    public String formatVertex(String inputValue) {
        return String.format("%2s", inputValue);
    }

    /**
     * Formatiert den Visus wert in der SR Form
     *
     * @param inputValue der aktuelle Wert
     */
    public String formatVisus(String inputValue) {

        // Upper-casing first lets "nl" or "fz" match the codes below. Empty input yields six
        // spaces, and null throws NullPointerException.
        String value = inputValue.replace(",", ".").toUpperCase();
        String returnvalue;
        boolean pAdded = false;
        int countp = 0;

        if (inputValue.isEmpty()) {
            return String.format("%-6s", inputValue);
        } else {
            if (value.contains("/")) {
                returnvalue = value;
            } else if (value.matches("FZ")) {
                returnvalue = value;
            } else if (value.matches("HBW")) {
                returnvalue = value;
            } else if (value.matches("LSP")) {
                returnvalue = value;
            } else if (value.matches("LSW")) {
                returnvalue = value;
            } else if (value.matches("NL")) {
                returnvalue = value;
            } else {

                // Each p marker is counted and removed before parsing, then re-added in lower
                // case, so "0,8PP" becomes "0.80pp".
                if (value.contains("p") || value.contains("P")) {

                    for (int i = 0; i < value.length(); i++) {
                        if (value.charAt(i) == 'p' || value.charAt(i) == 'P') {
                            countp++;
                        }
                    }

                    value = value.replace("p", "").replace("P", "");
                    pAdded = true;
                }

                // Any other non-numeric text throws NumberFormatException.
                returnvalue = String.format("%.2f", Float.valueOf(value));
                /* in DB immer mit Punkt! */
                returnvalue = returnvalue.replace(",", ".");
            }

            if (pAdded) {
                for (int i = 0; i < countp; i++) {
                    returnvalue = returnvalue + "p";
                }
            }
        }
        return String.format("%-6s", returnvalue);
    }

    /**
     * A column setting read from ^PRM, or the form's built-in "start_end" default when the
     * setting is empty.
     */
    public static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * Liefert den AdressPosition aus dem 'index' vom Startwert zurück
     *
     * @param index z.B. 050_052
     * @return Startwert z.B. 50
     */
    public int getStartIndex(String index) {
        // Reads up to three characters before the first underscore, so "050_052" gives 50. An
        // index with no underscore, or one that starts with an underscore, throws
        // StringIndexOutOfBoundsException.
        if (index.indexOf("_") > 2) {
            return Integer.parseInt(index.substring(index.indexOf("_") - 3, index.indexOf("_")));
        } else if (index.indexOf("_") > 1) {
            return Integer.parseInt(index.substring(index.indexOf("_") - 2, index.indexOf("_")));
        } else {
            return Integer.parseInt(index.substring(index.indexOf("_") - 1, index.indexOf("_")));
        }
    }

    /**
     * Liefert den AdressPosition aus dem 'index' vom Endwert zurück
     *
     * @param index z.B. 050_052
     * @return Endwert z.B. 52
     */
    public int getEndIndex(String index) {
        // Takes everything after the first underscore, so "050_052" gives 52.
        return Integer.parseInt(index.substring(index.indexOf("_") + 1));
    }

    /**
     * Liefert den Substring vom Value zurück. Hiermit werden Adressen aus den Values extrahiert
     *
     * @param values Values woraus die Adresse extrahiert weden soll
     * @param index index, Position wo die Adresse steht.
     * @param maxLen MaxLen eines Blocks
     * @return Adresse
     */
    public String getSubstr(String values, String index, int maxLen) {

        Integer val1 = 0, val2 = 0;
        int len = values.length();

        if (index == null || index.isEmpty()) {
            return "";
        } else {
            if (index.indexOf("_") > 2) {
                val1 = Integer.valueOf(index.substring(index.indexOf("_") - 3, index.indexOf("_")));
            } else if (index.indexOf("_") > 1) {
                val1 = Integer.valueOf(index.substring(index.indexOf("_") - 2, index.indexOf("_")));
            } else {
                val1 = Integer.valueOf(index.substring(index.indexOf("_") - 1, index.indexOf("_")));
            }
            // Positions are 1-based and inclusive, so index "050_052" on a 60-character string
            // returns characters 50 to 52. A start more than one past the end yields an empty
            // string.
            if (val1 - 1 > len) {
                return "";
            } else {
                val2 = Integer.valueOf(index.substring(index.indexOf("_") + 1));
                String tmp = "";
                // If the end equals maxLen or lies past the string, the rest of the string is
                // taken. On a 51-character string, the same index returns two characters.
                if (val2 != maxLen && val2 <= len) {
                    tmp = values.substring(val1 - 1, val2);
                } else {
                    tmp = values.substring(val1 - 1);
                }
                return tmp;
            }
        }
    }

    /**
     * Liefert die Value als Float zurück
     */
    public Float getStringAsFloat(String value) {

        String tmp = value;
        // Commas become dots and spaces are removed. Null throws NullPointerException, and
        // non-numeric text throws NumberFormatException.
        tmp = tmp.replace(",", ".").replace(" ", "");
        tmp = tmp.replace(" ", "");

        return Float.parseFloat(tmp);
    }

    /**
     * Liefert die Differenz der beiden uebergebenen Float Werte
     */
    public double getDiffFloat(String value1, String value2) {

        String tmp1 = value1;
        String tmp2 = value2;

        // Only value2 has commas converted, so value1 must already use a dot. Example: "+1.25" and
        // "0,75" give 0.5. The result is never negative.
        tmp2 = tmp2.replace(",", ".").replace(" ", "").replace("+", "");
        tmp1 = tmp1.replace(" ", "").replace("+", "");

        Float f1 = Float.valueOf(tmp1);
        Float f2 = Float.valueOf(tmp2);

        double diff = f1 - f2;

        if (diff < 0) {
            diff = diff * -1;
        }

        return diff;
    }

    /**
     * Liefert die Differenz der Int Werte
     */
    public int getDiffInteger(String value1, String value2) {

        String tmp1 = value1;
        String tmp2 = value2;
        // Returns the absolute difference, e.g. "+90" and "85" give 5. Non-integer text throws
        // NumberFormatException.
        Integer f1 = Integer.valueOf(tmp1.replace("+", "").replace(" ", ""));
        Integer f2 = Integer.valueOf(tmp2.replace(" ", ""));

        int diff = f1 - f2;

        if (diff < 0) {
            diff = diff * -1;
        }
        return diff;
    }
}
