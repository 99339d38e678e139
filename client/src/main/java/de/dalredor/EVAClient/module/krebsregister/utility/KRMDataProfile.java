/*
 * Holds one reporter profile as an ID plus a Record of nineteen string fields. The profile is
 * built from a twenty-element string array, from an existing ID and Record, or empty and then
 * filled through setters. The array constructor takes element 0 as the ID and passes the rest to
 * the Record constructor, swapping the last four elements in pairs. Record is a plain mutable
 * holder whose accessors neither validate nor convert values, and any field left unset stays null.
 */
package de.dalredor.EVAClient.module.krebsregister.utility;

/**
 * DataProfile für die Meldungen.
 */
public class KRMDataProfile {

    /**
     * Taken from element 0 in the array constructor; stays null after the no-argument constructor
     * until setID is called.
     */
    private String id;
    private Record record;

    /**
     * Erzeugt ein DataProfil aus genau 20 Profilwerten.
     *
     * @param data Daten aus dem Profil
     */
    public KRMDataProfile(String[] data) {

        // A null array throws NullPointerException here rather than IllegalArgumentException. An
        // array of any other length, such as 0 or 21, is rejected in the else branch. Single
        // elements may be null or empty and are stored as given.
        if (data.length == 20) {
            id = data[0];
            // Elements 1 to 15 map in order onto the Record parameters officeName through
            // absenderID, so zip is 4, city is 5, iknr is 12 and krebsregister is 13. The last
            // four are swapped in pairs: 18 becomes kvnr, 19 kvname, 16 recordSign and 17
            // recordSignGroup. If the array layout changes, this argument list must change with
            // it.
            record = new Record(data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8],
                    data[9], data[10], data[11], data[12], data[13], data[14], data[15], data[18],
                    data[19], data[16], data[17]);
        } else {
            throw new IllegalArgumentException("Argument 'data' muss genau 20 Werte enthalten!");
        }
    }

    /**
     * Konstruktor für ein DataProfil, wenn bereits die nötigen Argumente bekannt
     * sind.
     *
     * @param id ID für das DataProfil
     * @param record Datensatz für das DataProfil
     */
    public KRMDataProfile(String id, Record record) {
        this.id = id;
        this.record = record;
    }

    /**
     * Leaves id and record null, so getRecord returns null until setRecord is called.
     */
    public KRMDataProfile() {
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    /**
     * Datensatz mit den eigentlichen Daten
     */
    public static class Record {

        private String officeName;
        private String name;
        private String street;
        private String city;
        private String zip;
        private String bank;
        private String accountOwner;
        private String iban;
        private String bic;
        private String lanr;
        private String bsnr;
        private String krebsregister;
        private String melderID;
        private String absenderID;
        private String kvnr;
        private String kvname;
        private String iknr;
        private String recordSign;
        private String recordSignGroup;

        /**
         * The parameter order differs from the field declaration order: zip comes before city, and
         * iknr sits between bsnr and krebsregister. Positional calls must follow this parameter
         * list, not the field list.
         */
        public Record(String officeName, String name, String street, String zip, String city, String bank,
                String accountOwner, String iban, String bic, String lanr, String bsnr, String iknr,
                String krebsregister, String melderID, String absenderID, String kvnr, String kvname,
                String recordSign, String recordSignGroup) {
            this.officeName = officeName;
            this.name = name;
            this.street = street;
            this.zip = zip;
            this.city = city;
            this.bank = bank;
            this.accountOwner = accountOwner;
            this.iban = iban;
            this.bic = bic;
            this.krebsregister = krebsregister;
            this.lanr = lanr;
            this.bsnr = bsnr;
            this.melderID = melderID;
            this.absenderID = absenderID;
            this.kvnr = kvnr;
            this.kvname = kvname;
            this.iknr = iknr;
            this.recordSign = recordSign;
            this.recordSignGroup = recordSignGroup;
        }

        /**
         * Leaves all nineteen fields null so they can be filled one by one through the setters.
         */
        public Record() {
        }

        public String getRecordSign() {
            return recordSign;
        }

        public void setRecordSign(String recordSign) {
            this.recordSign = recordSign;
        }

        public String getRecordSignGroup() {
            return recordSignGroup;
        }

        public void setRecordSignGroup(String recordSignGroup) {
            this.recordSignGroup = recordSignGroup;
        }

        public String getIknr() {
            return iknr;
        }

        public void setIknr(String iknr) {
            this.iknr = iknr;
        }

        public void setOfficeName(String officeName) {
            this.officeName = officeName;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setZip(String zip) {
            this.zip = zip;
        }

        public void setBank(String bank) {
            this.bank = bank;
        }

        public void setAccountOwner(String accountOwner) {
            this.accountOwner = accountOwner;
        }

        public void setIban(String iban) {
            this.iban = iban;
        }

        public void setBic(String bic) {
            this.bic = bic;
        }

        public String getKrebsregister() {
            return krebsregister;
        }

        public void setKrebsregister(String krebsregister) {
            this.krebsregister = krebsregister;
        }

        public void setLanr(String lanr) {
            this.lanr = lanr;
        }

        public void setBsnr(String bsnr) {
            this.bsnr = bsnr;
        }

        public void setMelderID(String melderID) {
            this.melderID = melderID;
        }

        public void setAbsenderID(String absenderID) {
            this.absenderID = absenderID;
        }

        public String getOfficeName() {
            return officeName;
        }

        public String getName() {
            return name;
        }

        public String getStreet() {
            return street;
        }

        public String getCity() {
            return city;
        }

        public String getZip() {
            return zip;
        }

        public String getBank() {
            return bank;
        }

        public String getAccountOwner() {
            return accountOwner;
        }

        public String getIban() {
            return iban;
        }

        public String getBic() {
            return bic;
        }

        public String getLanr() {
            return lanr;
        }

        public String getBsnr() {
            return bsnr;
        }

        public String getMelderID() {
            return melderID;
        }

        public String getAbsenderID() {
            return absenderID;
        }

        public String getKvnr() {
            return kvnr;
        }

        public void setKvnr(String kvnr) {
            this.kvnr = kvnr;
        }

        public String getKvname() {
            return kvname;
        }

        public void setKvname(String kvname) {
            this.kvname = kvname;
        }

    }
}
