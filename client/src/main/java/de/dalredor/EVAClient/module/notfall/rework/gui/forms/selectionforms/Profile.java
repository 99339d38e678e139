/*
 * Holds one shared, app-wide set of doctor, office and form-filler details as a lazily created
 * singleton that callers fill either through setters or in one step from an NFDMDataProfile.
 * getInstance creates the object on first use and hands the same one to every caller until
 * clearData drops it. injectDataFromMumpsConstructor copies the source's agreement and record
 * values into that object and raises a static flag. isPopulatedFromMumps reports that flag, and
 * clearData lowers it.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms;

import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;

public class Profile {
    /**
     * The shared object is null before the first getInstance call and again after clearData.
     */
    private static Profile instance = null;
    // doctor
    private String doctorFirstName;
    private String doctorLastName;
    // office
    private String officeStreet;
    private String officeHouseNumber;
    private String officeAddressAdditional;
    private String officeZipCode;
    private String officeCity;
    private String officeResidenceCountryCode;
    // Information about the filler of the form
    private String fillerType;
    private String fillerName;
    private String fillerField;
    private String fillerLocation;

    private Profile() {
    }

    /**
     * The flag is static and separate from the instance's fields, so filling fields through
     * setters leaves it false. Only the inject method sets it to true, and only clearData resets
     * it.
     */
    private static boolean populatedFromMumps = false;

    /**
     * Every caller gets the same object, so a setter called in one place is seen everywhere until
     * clearData runs.
     */
    public static Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }

        return instance;
    }

    public String getDoctorFirstName() {
        return doctorFirstName;
    }

    public void setDoctorFirstName(String doctorFirstName) {
        this.doctorFirstName = doctorFirstName;
    }

    public String getDoctorLastName() {
        return doctorLastName;
    }

    public void setDoctorLastName(String doctorLastName) {
        this.doctorLastName = doctorLastName;
    }

    public String getOfficeStreet() {
        return officeStreet;
    }

    public void setOfficeStreet(String officeStreet) {
        this.officeStreet = officeStreet;
    }

    public String getOfficeHouseNumber() {
        return officeHouseNumber;
    }

    public void setOfficeHouseNumber(String officeHouseNumber) {
        this.officeHouseNumber = officeHouseNumber;
    }

    public String getOfficeAddressAdditional() {
        return officeAddressAdditional;
    }

    public void setOfficeAddressAdditional(String officeAddressAdditional) {
        this.officeAddressAdditional = officeAddressAdditional;
    }

    public String getOfficeZipCode() {
        return officeZipCode;
    }

    public void setOfficeZipCode(String officeZipCode) {
        this.officeZipCode = officeZipCode;
    }

    public String getOfficeCity() {
        return officeCity;
    }

    public void setOfficeCity(String officeCity) {
        this.officeCity = officeCity;
    }

    public String getOfficeResidenceCountryCode() {
        return officeResidenceCountryCode;
    }

    public void setOfficeResidenceCountryCode(String officeResidenceCountryCode) {
        this.officeResidenceCountryCode = officeResidenceCountryCode;
    }

    public String getFillerType() {
        return fillerType;
    }

    public void setFillerType(String fillerType) {
        this.fillerType = fillerType;
    }

    public String getFillerName() {
        return fillerName;
    }

    public void setFillerName(String fillerName) {
        this.fillerName = fillerName;
    }

    public String getFillerField() {
        return fillerField;
    }

    public void setFillerField(String fillerField) {
        this.fillerField = fillerField;
    }

    public String getFillerLocation() {
        return fillerLocation;
    }

    public void setFillerLocation(String fillerLocation) {
        this.fillerLocation = fillerLocation;
    }

    public static boolean isPopulatedFromMumps() {
        return populatedFromMumps;
    }

    /**
     * Any reference already held elsewhere still points to the old, filled object. The next
     * getInstance call returns a new one with every field null.
     */
    public static void clearData() {
        // Only the next call to getInstance will create it
        instance = null;
        populatedFromMumps = false;
    }

    /**
     * This always returns the current instance, creating it if needed. With a null argument
     * nothing is copied and the flag keeps its old value, so after clearData it stays false. A
     * second call with new data overwrites every one of the twelve fields.
     */
    public static Profile injectDataFromMumpsConstructor(NFDMDataProfile mumpsConstructor) {
        Profile profile = Profile.getInstance();

        if (mumpsConstructor == null) {
            return profile;
        }

        // injects the data from the mumps constructor into the Singleton.
        profile.setDoctorFirstName(mumpsConstructor.getAgreement().getDoctorFirstName());
        profile.setDoctorLastName(mumpsConstructor.getAgreement().getDoctorLastName());
        profile.setOfficeStreet(mumpsConstructor.getAgreement().getStreet());
        profile.setOfficeHouseNumber(mumpsConstructor.getAgreement().getHouseNumber());
        profile.setOfficeAddressAdditional(mumpsConstructor.getAgreement().getAddressSupplement());
        profile.setOfficeZipCode(mumpsConstructor.getAgreement().getZip());
        profile.setOfficeCity(mumpsConstructor.getAgreement().getTown());
        profile.setOfficeResidenceCountryCode(mumpsConstructor.getAgreement().getHomeNationalCode());

        // officeCity and fillerLocation both read a town value, but officeCity reads it from the
        // agreement part and fillerLocation from the record part.
        profile.setFillerType(mumpsConstructor.getRecord().getType());
        profile.setFillerName(mumpsConstructor.getRecord().getName());
        profile.setFillerField(mumpsConstructor.getRecord().getProfession());
        profile.setFillerLocation(mumpsConstructor.getRecord().getTown());

        // The flag is raised only after all twelve copies have run.
        populatedFromMumps = true;

        return profile;
    }
}
