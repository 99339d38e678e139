/*
 * Lists the contact methods a recall entry can record, each paired with the German text returned
 * by getKontaktMethodeText.
 */
package de.dalredor.EVAClient.module.recall.util;

public enum Kontaktmethode {

    PHONE("Telefon"),
    SMS("SMS"),
    MAIL("Brief"),
    EMAIL("E-Mail"),
    DEFAULT("");

    private final String kontaktMethodeText;

    Kontaktmethode(String kontaktMethodeText) {
        this.kontaktMethodeText = kontaktMethodeText;
    }

    public String getKontaktMethodeText() {
        return kontaktMethodeText;
    }

}
