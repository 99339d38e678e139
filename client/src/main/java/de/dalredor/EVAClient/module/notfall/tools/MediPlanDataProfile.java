/*
 * Holds one medication-plan data profile as an ID plus a doctor-and-address object. It is built
 * either from a raw array, where the first value becomes the ID and the rest feed
 * AgreementMediPlan by position, or directly from an ID and a ready AgreementMediPlan. After
 * construction only the ID can be replaced; the agreement reference stays, and its own fields are
 * final.
 */
package de.dalredor.EVAClient.module.notfall.tools;

/**
 * DataProfile für den Medikationsplan (eMP): Arzt und Praxisadresse.
 * Die 8 Werte stehen in der Reihenfolge, in der getDataProfiles^TIVER08 sie liefert und
 * setDataProfile^TIVER08 sie erwartet: ID, Vorname, Nachname, Straße, Hausnummer, PLZ, Ort, Ländercode.
 */
public class MediPlanDataProfile {

    private String id;
    private AgreementMediPlan agreement;

    /**
     * Erzeugt ein DataProfil aus genau 8 Profilwerten.
     *
     * @param data Daten aus dem Profil
     */
    public MediPlanDataProfile(String[] data) {
        // The length is checked before any indexing, so a 7- or 9-element array fails with
        // IllegalArgumentException rather than an index error or silently ignored extras; a null
        // array fails at data.length with a NullPointerException.
        if (data.length != 8) {
            throw new IllegalArgumentException("Argument 'data' muss genau 8 Werte enthalten!");
        }
        id = data[0];
        // Indices 1 to 7 map purely by position to first name, last name, street, house number,
        // zip, town and national code; no value is validated, so swapped source values end up
        // silently in the wrong fields.
        agreement = new AgreementMediPlan(data[1], data[2], data[3], data[4], data[5], data[6], data[7]);
    }

    /**
     * Both arguments are stored as given without null checks, so a null agreement is later
     * returned by getAgreement.
     */
    public MediPlanDataProfile(String id, AgreementMediPlan agreement) {
        this.id = id;
        this.agreement = agreement;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public AgreementMediPlan getAgreement() {
        return agreement;
    }

    /**
     * Arzt und Praxisadresse des Medikationsplans
     */
    public static class AgreementMediPlan {

        /**
         * All seven fields are final and set only by the constructor, so an instance never changes
         * once built; null or empty strings are kept as passed.
         */
        private final String doctorFirstName;
        private final String doctorLastName;
        private final String street;
        private final String houseNumber;
        private final String zip;
        private final String town;
        private final String homeNationalCode;

        public AgreementMediPlan(String doctorFirstName, String doctorLastName, String street, String houseNumber,
                                 String zip, String town, String homeNationalCode) {
            this.doctorFirstName = doctorFirstName;
            this.doctorLastName = doctorLastName;
            this.street = street;
            this.houseNumber = houseNumber;
            this.zip = zip;
            this.town = town;
            this.homeNationalCode = homeNationalCode;
        }

        public String getDoctorFirstName() {
            return doctorFirstName;
        }

        public String getDoctorLastName() {
            return doctorLastName;
        }

        public String getStreet() {
            return street;
        }

        public String getHouseNumber() {
            return houseNumber;
        }

        public String getZip() {
            return zip;
        }

        public String getTown() {
            return town;
        }

        public String getHomeNationalCode() {
            return homeNationalCode;
        }
    }
}
