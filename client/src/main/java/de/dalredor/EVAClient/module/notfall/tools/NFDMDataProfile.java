/*
 * Holds an NFD or DPE data profile made of an ID, an Agreement with doctor and practice address,
 * and a Record describing the creator. The array constructor splits the raw values by position
 * into these three parts, while the other constructor takes the parts already built. Agreement and
 * Record have only final fields, so after construction only the ID can change, through setID.
 */
package de.dalredor.EVAClient.module.notfall.tools;

/**
 * DataProfile für NFD und DPE (Angaben zur Einwilligung und zum Ersteller des Datensatzes).
 * Die 13 Werte stehen in der Reihenfolge, in der getDataProfiles^TIVER05 sie liefert und
 * setDataProfile^TIVER05 sie erwartet: ID, 8 Werte der Einwilligung, 4 Werte des Erstellers.
 */
public class NFDMDataProfile {

    private String id;
    private Agreement agreement;
    private Record record;

    /**
     * Erzeugt ein DataProfil aus genau 13 Profilwerten.
     *
     * @param data Daten aus dem Profil
     */
    public NFDMDataProfile(String[] data) {
        // The length check comes before any indexing, so a 12-element array is rejected with
        // IllegalArgumentException instead of failing later at data[12]; a null array throws
        // NullPointerException here.
        if (data.length != 13) {
            throw new IllegalArgumentException("Argument 'data' muss genau 13 Werte enthalten!");
        }
        id = data[0];
        // Indices 1 to 8 go by position to first name, last name, street, house number, address
        // supplement, zip, town and national code. The address supplement at index 5 puts zip,
        // town and code one place later than in MediPlanDataProfile, so the two layouts cannot be
        // swapped.
        agreement = new Agreement(data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8]);
        // Indices 9 to 12 go to type, name, profession and town in that order; none is checked, so
        // wrong ordering in the source array is not detected.
        record = new Record(data[9], data[10], data[11], data[12]);
    }

    /**
     * The parts are stored as given with no null checks, so getAgreement or getRecord can return
     * null.
     */
    public NFDMDataProfile(String id, Agreement agreement, Record record) {
        this.id = id;
        this.agreement = agreement;
        this.record = record;
    }

    public String getID() {
        return id;
    }

    /**
     * Only the ID is replaced; the agreement and record objects stay the same.
     */
    public void setID(String id) {
        this.id = id;
    }

    public Agreement getAgreement() {
        return agreement;
    }

    public Record getRecord() {
        return record;
    }

    /**
     * Einwilligung: Arzt und Praxisadresse
     */
    public static class Agreement {

        /**
         * All eight fields are final and assigned only in the constructor, so an Agreement never
         * changes once built; values are kept as passed, including null.
         */
        private final String doctorFirstName;
        private final String doctorLastName;
        private final String street;
        private final String houseNumber;
        private final String addressSupplement;
        private final String zip;
        private final String town;
        private final String homeNationalCode;

        public Agreement(String doctorFirstName, String doctorLastName, String street, String houseNumber,
                         String addressSupplement, String zip, String town, String homeNationalCode) {
            this.doctorFirstName = doctorFirstName;
            this.doctorLastName = doctorLastName;
            this.street = street;
            this.houseNumber = houseNumber;
            this.addressSupplement = addressSupplement;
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

        public String getAddressSupplement() {
            return addressSupplement;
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

    /**
     * Ersteller des Datensatzes (Art: Arzt oder Institution)
     */
    public static class Record {

        /**
         * The four fields are final and set only by the constructor; any string, including null or
         * empty, is accepted for each.
         */
        private final String type;
        private final String name;
        private final String profession;
        private final String town;

        public Record(String type, String name, String profession, String town) {
            this.type = type;
            this.name = name;
            this.profession = profession;
            this.town = town;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getProfession() {
            return profession;
        }

        public String getTown() {
            return town;
        }
    }
}
