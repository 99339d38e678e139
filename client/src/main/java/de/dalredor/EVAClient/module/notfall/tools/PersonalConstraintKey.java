/*
 * Pairs each constant with a fixed German label that value() returns unchanged; the first four
 * labels are plain words, while every later label starts with an underscore.
 */
package de.dalredor.EVAClient.module.notfall.tools;

public enum PersonalConstraintKey {
    AGREE("Einwilligung"),
    ORGAN("Gewebe-und Organspendeerklärung"),
    MANDATE("Vorsorgevollmacht"),
    WILL("Patientenverfügung"),
    NA("_Vorname des Arztes"),
    VA("_Nachname des Arztes"),
    STR("_Strasse"),
    HNUMMER("_Hausnummer"),
    ADD("_Anschriftenzusatz"),
    PLZ("_Postleitzahl"),
    ORT("_Ort"),
    LC("_Wohnsitzländercode"),
    DESC("_Beschreibung"),
    BEVOLL("_Bevollmächtigte"),
    VB("_Vorname"),
    NB("_Nachname"),
    TEL("_Telefonnummer"),
    FAX("_Faxnummer"),
    MAIL("_E-Mail");

    /**
     * Set once by the constructor; nothing here maps a label back to its constant.
     */
    private final String val;

    public String value() {
        return val;
    }

    PersonalConstraintKey(String newVal) {
        val = newVal;
    }
}
