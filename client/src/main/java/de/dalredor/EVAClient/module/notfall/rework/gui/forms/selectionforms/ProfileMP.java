/*
 * Holds one shared set of doctor and office details as a lazily created singleton, filled through
 * setters or in one step from a MediPlanDataProfile. getInstance returns the same object until
 * clearData drops it. injectDataMPFromMumpsConstructor copies the agreement values and raises a
 * static flag that isPopulatedFromMumps reports.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms;

import de.dalredor.EVAClient.module.notfall.tools.MediPlanDataProfile;

public class ProfileMP {
    private static ProfileMP instance = null;
    // doctor
    private String doctorFirstName;
    private String doctorLastName;
    /**
     * doctorLanr and officeBsnr are never written by the inject method. They stay null until their
     * setters are called, keep their values across later inject calls, and are lost on clearData.
     */
    private String doctorLanr;
    // office
    private String officeBsnr;
    private String officeStreet;
    private String officeHouseNumber;
    private String officeZipCode;
    private String officeCity;
    private String officeResidenceCountryCode;

    private ProfileMP() {
    }

    /**
     * This flag is static and independent of the fields. The inject method sets it to true and
     * clearData resets it, while the setters leave it unchanged.
     */
    private static boolean populatedFromMumps = false;

    /**
     * The object is created on first use, and the same object is then shared by every caller.
     */
    public static ProfileMP getInstance() {
        if (instance == null) {
            instance = new ProfileMP();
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

    public static boolean isPopulatedFromMumps() {
        return populatedFromMumps;
    }

    /**
     * References that callers still hold keep the old values, while getInstance creates a fresh
     * object with all fields null.
     */
    public static void clearData() {
        // Only the next call to getInstance will create it
        instance = null;
        populatedFromMumps = false;
    }

    /**
     * This returns the current instance. A null argument leaves the fields and the flag unchanged.
     * Otherwise seven agreement values overwrite the matching fields, and the doctorLanr and
     * officeBsnr fields are left as they are.
     */
    public static ProfileMP injectDataMPFromMumpsConstructor(MediPlanDataProfile mumpsConstructor) {
        ProfileMP profile = ProfileMP.getInstance();

        if (mumpsConstructor == null) {
            return profile;
        }

        // injects the data from the mumps constructor into the Singleton.
        profile.setDoctorFirstName(mumpsConstructor.getAgreement().getDoctorFirstName());
        profile.setDoctorLastName(mumpsConstructor.getAgreement().getDoctorLastName());
        profile.setOfficeStreet(mumpsConstructor.getAgreement().getStreet());
        profile.setOfficeHouseNumber(mumpsConstructor.getAgreement().getHouseNumber());
        profile.setOfficeZipCode(mumpsConstructor.getAgreement().getZip());
        profile.setOfficeCity(mumpsConstructor.getAgreement().getTown());
        profile.setOfficeResidenceCountryCode(mumpsConstructor.getAgreement().getHomeNationalCode());
        // The flag is set only after every copy above has finished.
        populatedFromMumps = true;


        return profile;
    }

    public String getDoctorLanr() {
        return doctorLanr;
    }

    public void setDoctorLanr(String doctorLanr) {
        this.doctorLanr = doctorLanr;
    }

    public String getOfficeBsnr() {
        return officeBsnr;
    }

    public void setOfficeBsnr(String officeBsnr) {
        this.officeBsnr = officeBsnr;
    }
}
