/*
 * Maps each field key of emergency record data to the fixed string that value() returns.
 */
package de.dalredor.EVAClient.module.notfall.tools;

/**
 * Schlüssel der Datenfelder von Notfallakten-Datensätzen.
 */
public enum EmergencyConstraintKey {

    AGREE("Einwilligung"), TREATER("Behandler"), AV("_Arzt_Vorname"), AN("_Arzt_Nachname"), AI("_Arzt_Institution"), AB("_Arzt_Bezeichnung"),
    PLZ("_Plz"), ORT("_Ort"), STRASSE("_Strasse"), HNUMMER("_Hausnummer"),ZUSATZ("_Zusatz"), WOHN("_Wohnsitzländercode"),
    BK("Benachrichtigungskontakt"), BEZ("_Bezeichnung"), NN("_Nachname"), VN("_Vorname"), TELEFON("_Telefon"), FAX("_Faxnummer"), EMAIL("_Email"), COMM("_Kommunikation"),
    ZUSATZINFO("Freiwillige_Zusatzinformation"),
    MEDIKATION("Medikation"),
    MEDIKAMENT("_Medikament"), REZEPT("_Rezept"), AFN("_Arztname"), AFG("_Fachgebiet"), AORT("_Arzt_Ort"),
    IN("_Institutionsname"), IFA("_Fachabteilung"), IORT("_Institutionsort"),
    BESHIN("Besondere_Hinweise"),
    DIAGNOSE("Diagnose"),
    DIAGTEXT("_Text"), DIAGCODE("_Code"), DIAGZP("_Zeitpunkt"), DIAGCS("_Codesystem"),
    ALLERGIE("_Allergie"), // allergy
    SUBSTANZ("_Substanz"), REAKTION("_Reaktion"), // reactions
    PREGANCY("_Schwangerschaft"), // pregnancy
    IMPLANTATE("_Implantate"),
    IMPLANTAT("_Implantat"), TYPEDESC("_Typbeschreibung"),
    /**
     * Several values contain umlauts (here, and in the two keys that follow and in WOHN), so they
     * only match strings that were read or written with a charset that keeps those characters.
     */
    RUNAWAY("_Weglaufgefährdung"),
    RABESCH("_Erklärung"),
    SONHIN("_Sonstige_Hinweise"), // further instructions
    HINWEIS("_Hinweis"),
    COMDIS("_Kommunikationsstörung"),
    DIS("_Störung"),
    BEFUND("Befunddaten"), // findings
    PATIENT("Patient"),
    MEDPZN("_PZN"), MEDPZNSYS("_Codesystem_PZN"), MEDNAME("_Arzneimittelname"), MEDFORMCODE("_Dareichungsform_Code"),
    MEDFORMTEXT("_Dareichungsform_Freitext"), MEDDOSEMO("_Dosierschema_Morgens"), MEDDOSEMI("_Dosierschema_Mittags"),
    MEDDOSEAB("_Dosierschema_Abends"), MEDDOSENA("_Dosierschema_Nachts"), MEDDOSETEXT("_Dosierschema_Freitext"),
    MEDDOSEUNITSTRUCT("_Dosiereinheit_Strukturiert"), MEDDOSEUNITTEXT("_Dosiereinheit_Freitext"),
    /**
     * MEDSUB shares "_Wirkstoff" with WIRK, and MEDSUBSTRENGTHTEXT shares "_Wirkstärke_Freitext"
     * with WIRKSTTEXT. Looking up a constant by comparing value() with a string therefore cannot
     * tell these pairs apart, and a loop over values() finds the earlier-declared constant first.
     */
    MEDDOSEUNITHINT("_Hinweise"), MEDSUB("_Wirkstoff"), MEDSUBSTRENGTHTEXT("_Wirkstärke_Freitext"),
    MEDSUBSTRENGTHSTRUCT("_Wirkstärke_Strukturiert"),
    WIRKE("_Wirkstoffe"),
    WIRK("_Wirkstoff"), WIRKST("_Wirkstärke"),
    WIRKSTTEXT("_Wirkstärke_Freitext");

    /**
     * Der {@code val} String ist der eigentliche über die {@link #value()} ansprechbare Wert einer Konstante
     */
    private final String val;

    /**
     * @return eigentlicher {@code String} Wert der {@link EmergencyConstraintKey} Instanz
     */
    public String value() {
        return val;
    }

    /**
     * Enum constructors are implicitly private, so the set of keys is exactly the constants
     * declared above and each one's string is fixed once at class initialisation.
     */
    EmergencyConstraintKey(String newVal) {
        val = newVal;
    }
}
