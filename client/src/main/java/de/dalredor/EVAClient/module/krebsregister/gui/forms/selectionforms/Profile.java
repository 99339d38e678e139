/*
 * Keeps one shared set of sender details (address, identifiers, register and bank data) as a
 * lazily created singleton that callers read and change through getters and setters. getInstance
 * builds the object on first use, and setInstance can swap it out. clearData throws it away and
 * resets the static flag, so the next getInstance starts blank. injectDataFromMumpsConstructor
 * fills the current instance from a KRMDataProfile record and then marks it as populated.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import de.dalredor.EVAClient.module.krebsregister.utility.KRMDataProfile;

public class Profile {

    /**
     * Holds the single shared profile. It is null until getInstance is first called, and again
     * after clearData.
     */
    private static Profile instance = null;
    private String officeName;
    private String name;
    private String street;
    private String zipCode;
    private String city;
    private String lanr;
    private String bsnr;
    private String krebsregister;
    private String bank;
    private String accountOwnerBank;
    private String bic;
    private String iban;
    private String melderID;
    private String absenderID;
    private String kvnr;
    private String kvname;

    private Profile() {
    }

    /**
     * This flag is static rather than per instance, so it stays set even if setInstance swaps in
     * another profile. Only clearData or setPopulatedFromMumps changes it.
     */
    private static boolean populatedFromMumps = false;

    /**
     * Creates an all-null profile on the first call, then returns that same object every time.
     * Setters called on the result therefore change what every other caller sees.
     */
    public static Profile getInstance() {
        if(instance == null){
            instance = new Profile();
        }
        return instance;
    }

    /**
     * Replaces the shared profile, and passing null makes the next getInstance build a fresh empty
     * one. The populatedFromMumps flag is left untouched.
     */
    public static void setInstance(Profile pInstance) {
        Profile.instance = pInstance;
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

    public String getAbsenderID() {
        return absenderID;
    }

    public void setAbsenderID(String absenderID) {
        this.absenderID = absenderID;
    }

    public void setOfficeName(final String pOfficeName) {
        this.officeName = pOfficeName;
    }

    public void setName(final String pName) {
        this.name = pName;
    }

    public void setStreet(final String pStreet) {
        this.street = pStreet;
    }

    public void setZipCode(final String pZipCode) {
        this.zipCode = pZipCode;
    }

    public void setCity(final String pCity) {
        this.city = pCity;
    }

    public void setLanr(final String pLanr) {
        this.lanr = pLanr;
    }

    public void setBsnr(final String pBsnr) {
        this.bsnr = pBsnr;
    }

    public String getKrebsregister() {
        return krebsregister;
    }

    public void setKrebsregister(final String pKrebsregister) {
        this.krebsregister = pKrebsregister;
    }

    public void setBank(final String pBank) {
        this.bank = pBank;
    }

    public void setAccountOwnerBank(final String pAccountOwnerBank) {
        this.accountOwnerBank = pAccountOwnerBank;
    }

    public void setBic(final String pBic) {
        this.bic = pBic;
    }

    public void setIban(final String pIban) {
        this.iban = pIban;
    }

    public static void setPopulatedFromMumps(final boolean pPopulatedFromMumps) {
        Profile.populatedFromMumps = pPopulatedFromMumps;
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

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getLanr() {
        return lanr;
    }

    public String getBsnr() {
        return bsnr;
    }

    public String getBank() {
        return bank;
    }

    public String getAccountOwnerBank() {
        return accountOwnerBank;
    }

    public String getBic() {
        return bic;
    }

    public String getIban() {
        return iban;
    }

    public String getMelderID() {
        return melderID;
    }

    public void setMelderID(final String pMelderID) {
        this.melderID = pMelderID;
    }

    public static boolean isPopulatedFromMumps() {
        return populatedFromMumps;
    }

    /**
     * Drops the profile and resets the flag together. Afterwards getInstance returns a new blank
     * profile and isPopulatedFromMumps reports false.
     */
    public static void clearData(){
        instance = null;
        populatedFromMumps = false;
    }

    /**
     * Writes into the existing shared instance and returns it rather than creating a separate
     * profile.
     */
    public static Profile injectDataFromMumpsConstructor(final KRMDataProfile pKrmDataProfile){
        final Profile profile = Profile.getInstance();

        // With null input, the current profile comes back unchanged and the flag keeps its earlier
        // value.
        if(pKrmDataProfile == null){
            return profile;
        }

        // Each field is overwritten from the record, and null values in the record replace earlier
        // values. officeName has no record source, so it keeps whatever it held before. getRecord
        // is called once per field, so a null record fails on this first line.
        profile.setMelderID(pKrmDataProfile.getRecord().getMelderID());
        profile.setAbsenderID(pKrmDataProfile.getRecord().getAbsenderID());
        profile.setName(pKrmDataProfile.getRecord().getName());
        profile.setStreet(pKrmDataProfile.getRecord().getStreet());
        profile.setZipCode(pKrmDataProfile.getRecord().getZip());
        profile.setCity(pKrmDataProfile.getRecord().getCity());
        profile.setLanr(pKrmDataProfile.getRecord().getLanr());
        profile.setBsnr(pKrmDataProfile.getRecord().getBsnr());
        profile.setKrebsregister(pKrmDataProfile.getRecord().getKrebsregister());
        profile.setAccountOwnerBank(pKrmDataProfile.getRecord().getAccountOwner());
        profile.setBank(pKrmDataProfile.getRecord().getBank());
        profile.setBic(pKrmDataProfile.getRecord().getBic());
        profile.setIban(pKrmDataProfile.getRecord().getIban());
        profile.setKvnr(pKrmDataProfile.getRecord().getKvnr());
        profile.setKvname(pKrmDataProfile.getRecord().getKvname());

        // The flag is set only after every field has been copied. If a copy throws, the flag stays
        // as it was.
        Profile.setPopulatedFromMumps(true);
        return profile;
    }
}
