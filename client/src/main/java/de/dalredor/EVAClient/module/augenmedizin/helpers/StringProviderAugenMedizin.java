/*
 * Supplies fixed German UI texts for the eye-medicine module and, per examination or glasses type
 * code, its list of row labels, table column headings and section title. Three public lookups,
 * provideTraits, provideTableHeadings and getHeader, each switch on the same short codes such as
 * "SR", "BIB" or "KOL". For a code they do not list, they fall back to an empty list, an empty
 * array or an empty string. Every call builds a new list or array, so callers may change what they
 * receive without affecting later calls. All fields are static final strings, so the class holds
 * no mutable state.
 */
package de.dalredor.EVAClient.module.augenmedizin.helpers;

import de.dalredor.EVAClient.module.augenmedizin.gui.TraitAugenMedizin;

import java.util.ArrayList;

/**
 * Klasse zur Bereitstellung vordefinierter Datengruppen und Symboltexte für Elemente des Augenmedizin-Moduls (Button etc.).
 *
 */
public class StringProviderAugenMedizin {
    /**
     * Texts for the save and cancel buttons and the confirmation dialogs of a data-entry form; the
     * save button's description says that saving transfers the entry into the case file.
     */
    public static final String CANCEL_BUTTON_TITLE = "Abbrechen";
    public static final String CANCEL_BUTTON_DESCRIPTION = "";
    public static final String SAVE_BUTTON_TITLE = "Speichern";
    public static final String SAVE_BUTTON_DESCRIPTION = "Übernahme in die Fallakte";
    public static final String CANCEL_TEXT = "Möchten Sie den Vorgang abbrechen?";
    public static final String YES = "Ja";
    public static final String NO = "Nein";
    /**
     * Question text for incomplete input; unlike SETTINGS_VALIDATION_FAILED_TEXT, which only asks
     * the user to fill in all fields, this one offers to save anyway.
     */
    public static final String VALIDATION_FAILED_TEXT = "Sie haben nicht alle Felder ausgefüllt. Möchten Sie trotzdem speichern?";

    /**
     * Captions for choosing a stored text group and a stored text within it.
     */
    public static final String LABEL_TEXTGROUP = "Textgruppe";
    public static final String LABEL_TEXT = "Abgelegter Text";

    /**
     * Texts for the settings dialog: its OK button is described as applying the settings globally,
     * its cancel button as discarding them.
     */
    public static final String BUTTON_SETTINGS_OK_TITLE = "OK";
    public static final String BUTTON_SETTINGS_OK_DESCRIPTION = "Einstellungen global anwenden";
    public static final String BUTTON_SETTINGS_CANCEL_TITLE = "Abbrechen";
    public static final String BUTTON_SETTINGS_CANCEL_DESCRIPTION = "Einstellungen verwefen";
    public static final String SETTINGS_VALIDATION_FAILED_TEXT = "Bitte füllen Sie alle Felder aus.";

    /**
     * Section titles returned by getHeader, each naming the measurement or glasses type followed
     * by its code in parentheses; they are private, so a type code is the only way to reach them.
     */
    private static final String SRHEADING = "Subjektive Refraktion (SR)";
    private static final String RVHEADING = "Rohvisus (RV)";
    private static final String ORHEADING = "Objektive Refraktion (OR)";
    private static final String DSHEADING = "Dämmersehen (DS)";
    private static final String AIDHEADING = "Augeninnendruck (AID)";
    private static final String VCCHEADING = "Visus (VCC)";
    private static final String BIBHEADING = "Bifokalbrillen (BIB)";
    private static final String FEBHEADING = "Fernbrillen (FEB)";
    private static final String GLBHEADING = "Gleitbrillen (GLB)";
    private static final String KOLHEADING = "Kontaktlinsen (KOL)";
    private static final String NABHEADING = "Nahbrillen (NAB)";
    private static final String TRBHEADING = "Trifokalbrillen (TRB)";

    /**
     * Builds the nine entries for the SR code, from sphere, cylinder and axis through acuity,
     * addition, near acuity, test method and PD to a remark; each entry pairs a label with an
     * empty second value, and the list keeps insertion order.
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsSR() {
        final ArrayList<TraitAugenMedizin> traitsSR = new ArrayList<>();
        traitsSR.add(new TraitAugenMedizin("sphärisch", ""));
        traitsSR.add(new TraitAugenMedizin("zylindrisch", ""));
        traitsSR.add(new TraitAugenMedizin("Achse", ""));
        traitsSR.add(new TraitAugenMedizin("Visus", ""));
        traitsSR.add(new TraitAugenMedizin("Addition", ""));
        traitsSR.add(new TraitAugenMedizin("Nahvisus", ""));
        traitsSR.add(new TraitAugenMedizin("Testmethode", ""));
        traitsSR.add(new TraitAugenMedizin("PD", ""));
        traitsSR.add(new TraitAugenMedizin("Bemerkung", ""));
        return traitsSR;
    }

    /**
     * Three entries for the DS code: a reading without glare, a reading with glare, and a remark.
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsDS() {
        final ArrayList<TraitAugenMedizin> traitsDS = new ArrayList<>();
        traitsDS.add(new TraitAugenMedizin("Glare off", ""));
        traitsDS.add(new TraitAugenMedizin("Glare on", ""));
        traitsDS.add(new TraitAugenMedizin("Bemerkung", ""));
        return traitsDS;
    }

    /**
     * Fifteen entries for OR; besides the SR-like values it adds reflex, vertex deviation,
     * horizontal and vertical prism, time and source, and it uses the label "Pupillendistanz"
     * where SR uses "PD".
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsOR() {
        final ArrayList<TraitAugenMedizin> traitsOR = new ArrayList<>();
        traitsOR.add(new TraitAugenMedizin("sphärisch", ""));
        traitsOR.add(new TraitAugenMedizin("zylindrisch", ""));
        traitsOR.add(new TraitAugenMedizin("Achse", ""));
        traitsOR.add(new TraitAugenMedizin("Visus", ""));
        traitsOR.add(new TraitAugenMedizin("Reflex", ""));
        traitsOR.add(new TraitAugenMedizin("Vertexabweichung (L/R/LR)", ""));
        traitsOR.add(new TraitAugenMedizin("Bemerkung", ""));
        traitsOR.add(new TraitAugenMedizin("Nahvisus", ""));
        traitsOR.add(new TraitAugenMedizin("HPrisma", ""));
        traitsOR.add(new TraitAugenMedizin("VPrisma", ""));
        traitsOR.add(new TraitAugenMedizin("Uhrzeit", ""));
        traitsOR.add(new TraitAugenMedizin("Pupillendistanz", ""));
        traitsOR.add(new TraitAugenMedizin("Testmethode", ""));
        traitsOR.add(new TraitAugenMedizin("Addition", ""));
        traitsOR.add(new TraitAugenMedizin("Quelle", ""));
        return traitsOR;
    }

    /**
     * Four entries for RV; the second label contains literal double quotes around a slash, escaped
     * in the Java literal.
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsRV() {
        final ArrayList<TraitAugenMedizin> traitsRV = new ArrayList<>();
        traitsRV.add(new TraitAugenMedizin("Visus", ""));
        traitsRV.add(new TraitAugenMedizin("\"/\"-Angabe", ""));
        traitsRV.add(new TraitAugenMedizin("Testmethode", ""));
        traitsRV.add(new TraitAugenMedizin("Bemerkung", ""));
        return traitsRV;
    }

    /**
     * Seven entries for AID: three single readings, their average, the time, medication and a
     * remark.
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsAID() {
        final ArrayList<TraitAugenMedizin> traitsAID = new ArrayList<>();
        traitsAID.add(new TraitAugenMedizin("1. Wert", ""));
        traitsAID.add(new TraitAugenMedizin("2. Wert", ""));
        traitsAID.add(new TraitAugenMedizin("3. Wert", ""));
        traitsAID.add(new TraitAugenMedizin("Durchschnittswerte", ""));
        traitsAID.add(new TraitAugenMedizin("Uhrzeit", ""));
        traitsAID.add(new TraitAugenMedizin("Medikament", ""));
        traitsAID.add(new TraitAugenMedizin("Bemerkung", ""));
        return traitsAID;
    }

    /**
     * Six entries for VCC whose labels are padded with trailing spaces, so "Bemerkung  " here is
     * not equal to the "Bemerkung" of the other groups when labels are compared as strings.
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsVCC() {
        final ArrayList<TraitAugenMedizin> traitsVCC = new ArrayList<>();
        traitsVCC.add(new TraitAugenMedizin("Typ        ", ""));
        traitsVCC.add(new TraitAugenMedizin("1. Wert    ", ""));
        traitsVCC.add(new TraitAugenMedizin("2. Wert    ", ""));
        traitsVCC.add(new TraitAugenMedizin("3. Wert    ", ""));
        traitsVCC.add(new TraitAugenMedizin("Quelle     ", ""));
        traitsVCC.add(new TraitAugenMedizin("Bemerkung  ", ""));
        return traitsVCC;
    }

    /**
     * Eight entries for BIB; provideTraits also returns this list for GLB, and both codes get the
     * six-column heading from provideTableHeadingsRLBIB.
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsBIB() {
        final ArrayList<TraitAugenMedizin> traitsBIB = new ArrayList<>();
        traitsBIB.add(new TraitAugenMedizin("sphärisch", ""));
        traitsBIB.add(new TraitAugenMedizin("zylindrisch", ""));
        traitsBIB.add(new TraitAugenMedizin("Achse", ""));
        traitsBIB.add(new TraitAugenMedizin("Addition", ""));
        traitsBIB.add(new TraitAugenMedizin("NVP", ""));
        traitsBIB.add(new TraitAugenMedizin("PD", ""));
        traitsBIB.add(new TraitAugenMedizin("Prisma", ""));
        traitsBIB.add(new TraitAugenMedizin("Fern- / Nahwert (F/N)", ""));
        return traitsBIB;
    }

    /**
     * Seven entries for TRB, with two separate additions where BIB has one and with no prism
     * entry.
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsTRB() {
        final ArrayList<TraitAugenMedizin> traitsTRB = new ArrayList<>();
        traitsTRB.add(new TraitAugenMedizin("sphärisch", ""));
        traitsTRB.add(new TraitAugenMedizin("zylindrisch", ""));
        traitsTRB.add(new TraitAugenMedizin("Achse", ""));
        traitsTRB.add(new TraitAugenMedizin("1. Addition", ""));
        traitsTRB.add(new TraitAugenMedizin("2. Addition", ""));
        traitsTRB.add(new TraitAugenMedizin("NVP", ""));
        traitsTRB.add(new TraitAugenMedizin("PD", ""));
        return traitsTRB;
    }

    /**
     * Six entries for FEB; provideTraits also returns this list for NAB, and provideTraitsKOL
     * starts from it.
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsFEB() {
        final ArrayList<TraitAugenMedizin> traitsFEB = new ArrayList<>();
        traitsFEB.add(new TraitAugenMedizin("sphärisch", ""));
        traitsFEB.add(new TraitAugenMedizin("zylindrisch", ""));
        traitsFEB.add(new TraitAugenMedizin("Achse", ""));
        traitsFEB.add(new TraitAugenMedizin("NVP", ""));
        traitsFEB.add(new TraitAugenMedizin("PD", ""));
        traitsFEB.add(new TraitAugenMedizin("Prisma", ""));
        return traitsFEB;
    }

    /**
     * Starts from a new FEB list and appends the far/near entry, giving seven entries; because
     * provideTraitsFEB builds a new list on each call, adding here never changes what FEB or NAB
     * callers receive.
     */
    private static ArrayList<TraitAugenMedizin> provideTraitsKOL() {
        final ArrayList<TraitAugenMedizin> traitsKOL = new ArrayList<>();
        traitsKOL.addAll(provideTraitsFEB());
        traitsKOL.add(new TraitAugenMedizin("Fern- / Nahwert (F/N)", ""));
        return traitsKOL;
    }

    /**
     * Maps a type code to its label list, with several codes sharing a builder (GLB with BIB, NAB
     * with FEB). Any code not listed, including "AIDG", yields an empty list, and a null code
     * makes the String switch throw NullPointerException.
     */
    public static ArrayList<TraitAugenMedizin> provideTraits(String type) {
        switch (type) {
            case "SR":
                return provideTraitsSR();
            case "DS":
                return provideTraitsDS();
            case "OR":
                return provideTraitsOR();
            case "RV":
                return provideTraitsRV();
            case "AID":
                return provideTraitsAID();
            case "VCC":
                return provideTraitsVCC();
            case "BIB":
                return provideTraitsBIB();
            case "TRB":
                return provideTraitsTRB();
            case "KOL":
                return provideTraitsKOL();
            case "FEB":
                return provideTraitsFEB();
            case "GLB":
                return provideTraitsBIB();
            case "NAB":
                return provideTraitsFEB();
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Returns the column headings for a type: a blank first cell followed by right and left. BIB
     * and GLB get this doubled to six cells and every other listed code gets three. Unknown codes
     * give an empty array, and null throws NullPointerException.
     */
    public static String[] provideTableHeadings(final String type) {
        switch (type) {
            case "SR":
                return provideTableHeadingsRL();
            case "DS":
                return provideTableHeadingsRL();
            case "OR":
                return provideTableHeadingsRL();
            case "RV":
                return provideTableHeadingsRL();
            case "AID":
                return provideTableHeadingsRL();
            case "VCC":
                return provideTableHeadingsRL();
            case "BIB":
                return provideTableHeadingsRLBIB();
            case "TRB":
                return provideTableHeadingsRL();
            case "KOL":
                return provideTableHeadingsRL();
            case "FEB":
                return provideTableHeadingsRL();
            case "GLB":
                return provideTableHeadingsRLBIB();
            case "NAB":
                return provideTableHeadingsRL();
            default:
                return new String[0];
        }
    }

    /**
     * Returns the section title for a code; "AIDG" is accepted here and shares the AID title,
     * whereas the other two lookups do not list it. Unknown codes give an empty string.
     */
    public static String getHeader(final String type) {
        switch (type) {
            case "SR":
                return SRHEADING;
            case "DS":
                return DSHEADING;
            case "OR":
                return ORHEADING;
            case "RV":
                return RVHEADING;
            case "AID":
                return AIDHEADING;
            case "AIDG":
                return AIDHEADING;
            case "VCC":
                return VCCHEADING;
            case "BIB":
                return BIBHEADING;
            case "TRB":
                return TRBHEADING;
            case "KOL":
                return KOLHEADING;
            case "FEB":
                return FEBHEADING;
            case "GLB":
                return GLBHEADING;
            case "NAB":
                return NABHEADING;
            default:
                return "";
        }
    }

    /**
     * Three cells: an empty first cell above the label column, then right and left.
     */
    private static String[] provideTableHeadingsRL() {
        return new String[]{"", "rechts", "links"};
    }

    /**
     * Six cells made of two blank-right-left groups, one for each pair of values in the six-column
     * layout.
     */
    private static String[] provideTableHeadingsRLBIB() {
        return new String[]{"", "rechts", "links", "", "rechts", "links"};
    }

    /**
     * Second heading row for the six-column layout. "Fern" at index 1 sits above the first
     * "rechts" at index 1 of provideTableHeadingsRLBIB, and "Nah" at index 4 above the second
     * "rechts" at index 4, so each word labels one right/left pair.
     */
    public static String[] provideTableHeadingsFNBIB() {
        return new String[]{"", "Fern", "", "", "Nah", ""};
    }

    /**
     * Wraps the text in html and bold tags without escaping it, so markup characters in the input
     * become part of the HTML; a null argument gives "<html><b>null</b></html>" through string
     * concatenation.
     */
    public static String parseBold(String string) {
        return "<html><b>" + string + "</b></html>";
    }
}
