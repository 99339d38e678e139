/*
 * Keeps three shared form models, for organ donation, health-care proxy and living will, and
 * stamps the current date into a model's last-write-date field when that model's texts have
 * changed or the repository's isCreate() returns true. Each FormModel holds references to live
 * Swing text widgets, each paired with an old-text snapshot string. parseDates runs isDifferent on
 * each model separately and writes the date only to those that qualify. All state is static, so
 * every caller in the process sees the same three models until clearFormModels swaps them for
 * empty ones.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.personalconsent;

import de.dalredor.EVAClient.module.notfall.rework.persistence.PersonalConsentRepository;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;

import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PersonalConsentLastWriteDateService {

    /**
     * Static, so shared by every caller. A freshly built model has every widget reference null, so
     * isDifferent returns false for it until setters fill it.
     */
    private static FormModel organDonationFormModel = new FormModel();
    private static FormModel healthCareProxyFormModel = new FormModel();
    private static FormModel livingWillFormModel = new FormModel();

    /**
     * Returns the live instance, not a copy; callers set widgets and old texts through it. After
     * clearFormModels a held reference is no longer the object parseDates reads, so it must be
     * fetched again.
     */
    public static FormModel getOrganDonationFormModel() {
        return organDonationFormModel;
    }

    public static FormModel getHealthCareProxyFormModel() {
        return healthCareProxyFormModel;
    }

    public static FormModel getLivingWillFormModel() {
        return livingWillFormModel;
    }

    /**
     * Returns false only when DateUtility gives no date. Each of the three models is checked on
     * its own, so a change in one model stamps only that model's date field, unless isCreate() is
     * true, which stamps all three. The model's lastWriteDate widget must be set before this runs;
     * otherwise the setText call on a qualifying model throws a NullPointerException.
     */
    public static boolean parseDates() {
        boolean success = true;

        // The date is fetched once and reused for all three models, so they all get the same text
        // within one call.
        String currentDate = DateUtility.getInstance().getCurrentDateFormatted();
        if (null == currentDate) {
            // Instead of leaving the fields untouched, the fallback message is written wherever an
            // update qualifies, and the false return tells the caller the date is missing.
            currentDate = "konnte nicht ermittelt werden";
            success = false;
        }

        // isDifferent is evaluated first and isCreate() only when it returns false. Example: the
        // living-will street widget reads "A" and its stored old text is "B", nothing else
        // differs, and isCreate() is false; then only the living-will date field is written.
        if (isDifferent(organDonationFormModel) || PersonalConsentRepository.getInstance().isCreate()) {
            organDonationFormModel.getLastWriteDate().setText(currentDate);
        }
        if (isDifferent(healthCareProxyFormModel) || PersonalConsentRepository.getInstance().isCreate()) {
            healthCareProxyFormModel.getLastWriteDate().setText(currentDate);
        }
        if (isDifferent(livingWillFormModel) || PersonalConsentRepository.getInstance().isCreate()) {
            livingWillFormModel.getLastWriteDate().setText(currentDate);
        }

        // Reflects only whether a date was available, not whether any field was written; a call
        // that stamps nothing still returns true.
        return success;
    }

    /**
     * Replaces the three objects rather than clearing their fields. Widget references and old
     * texts set on the previous models are dropped, and the new models start with all fields null.
     */
    public static void clearFormModels() {
        organDonationFormModel = new FormModel();
        healthCareProxyFormModel = new FormModel();
        livingWillFormModel = new FormModel();
    }

    /**
     *  Compares the current texts of the form model's fields (etFormModel.getStreet, etc.) with the stored
     *  old texts (etFormModel.getStreetTextOld, etc.).
     *  If only ONE present field differs or has no stored old text, True is returned.
     */
    private static boolean isDifferent(FormModel etFormModel) {
        // Address
        if (etFormModel.getStreet() != null) {
            // A widget that is present but has no stored old text counts as changed, so a model
            // whose snapshot was never taken always reports a difference.
            if (null == etFormModel.getStreetTextOld()) return true;
            // Compares with String.equals, so the match is exact and sensitive to case and
            // whitespace. Example: current "A " against old "A" returns true.
            if (etFormModel.getStreetTextOld() != null && !etFormModel.getStreet().getText().equals(etFormModel.getStreetTextOld())) {
                return true;
            }
        }
        // The checks run in a fixed order and return at the first difference; the fields after it
        // are not examined.
        if (etFormModel.getHouseNumber() != null) {
            if (null == etFormModel.getHouseNumberTextOld()) return true;
            if (etFormModel.getHouseNumberTextOld() != null && !etFormModel.getHouseNumber().getText().equals(etFormModel.getHouseNumberTextOld())) {
                return true;
            }
        }
        if (etFormModel.getAddressAdditionalInformation() != null) {
            if (null == etFormModel.getAddressAdditionalInformationTextOld()) return true;
            if (etFormModel.getAddressAdditionalInformationTextOld() != null && !etFormModel.getAddressAdditionalInformation().getText().equals(etFormModel.getAddressAdditionalInformationTextOld())) {
                return true;
            }
        }
        if (etFormModel.getZip() != null) {
            if (null == etFormModel.getZipTextOld()) return true;
            if (etFormModel.getZipTextOld() != null && !etFormModel.getZip().getText().equals(etFormModel.getZipTextOld())) {
                return true;
            }
        }
        if (etFormModel.getLocation() != null) {
            if (null == etFormModel.getLocationTextOld()) return true;
            if (etFormModel.getLocationTextOld() != null && !etFormModel.getLocation().getText().equals(etFormModel.getLocationTextOld())) {
                return true;
            }
        }
        if (etFormModel.getCode() != null) {
            if (null == etFormModel.getCodeTextOld()) return true;
            if (etFormModel.getCodeTextOld() != null && !etFormModel.getCode().getText().equals(etFormModel.getCodeTextOld())) {
                return true;
            }
        }
        // The description is a JTextArea, unlike the JTextField widgets; its whole text is
        // compared, line breaks included.
        if (etFormModel.getDescription() != null) {
            if (null == etFormModel.getDescriptionTextOld()) return true;
            if (etFormModel.getDescriptionTextOld() != null && !etFormModel.getDescription().getText().equals(etFormModel.getDescriptionTextOld())) {
                return true;
            }
        }

        // Representative
        if (etFormModel.getRepresentativeFirstName() != null) {
            // Representative fields follow the same rule: a null widget is skipped, a missing
            // snapshot counts as changed, otherwise the text is compared exactly.
            if (null == etFormModel.getRepresentativeFirstNameTextOld()) return true;
            if (etFormModel.getRepresentativeFirstNameTextOld() != null && !etFormModel.getRepresentativeFirstName().getText().equals(etFormModel.getRepresentativeFirstNameTextOld())) {
                return true;
            }
        }
        if (etFormModel.getRepresentativeLastName() != null) {
            if (null == etFormModel.getRepresentativeLastNameTextOld()) return true;
            if (etFormModel.getRepresentativeLastNameTextOld() != null && !etFormModel.getRepresentativeLastName().getText().equals(etFormModel.getRepresentativeLastNameTextOld())) {
                return true;
            }
        }
        if (etFormModel.getRepresentativePhone() != null) {
            if (null == etFormModel.getRepresentativePhoneTextOld()) return true;
            if (etFormModel.getRepresentativePhoneTextOld() != null && !etFormModel.getRepresentativePhone().getText().equals(etFormModel.getRepresentativePhoneTextOld())) {
                return true;
            }
        }
        if (etFormModel.getRepresentativeFax() != null) {
            if (null == etFormModel.getRepresentativeFaxTextOld()) return true;
            if (etFormModel.getRepresentativeFaxTextOld() != null && !etFormModel.getRepresentativeFax().getText().equals(etFormModel.getRepresentativeFaxTextOld())) {
                return true;
            }
        }
        if (etFormModel.getRepresentativeEmail() != null) {
            if (null == etFormModel.getRepresentativeEmailTextOld()) return true;
            if (etFormModel.getRepresentativeEmailTextOld() != null && !etFormModel.getRepresentativeEmail().getText().equals(etFormModel.getRepresentativeEmailTextOld())) {
                return true;
            }
        }

        // Representative Address
        if (etFormModel.getRepresentativeStreet() != null) {
            // The representative address fields are kept separate from the first address block, so
            // a change here affects only the date of the model that holds these widgets.
            if (null == etFormModel.getRepresentativeStreetTextOld()) return true;
            if (etFormModel.getRepresentativeStreetTextOld() != null && !etFormModel.getRepresentativeStreet().getText().equals(etFormModel.getRepresentativeStreetTextOld())) {
                return true;
            }
        }
        if (etFormModel.getRepresentativeHouseNumber() != null) {
            if (null == etFormModel.getRepresentativeHouseNumberTextOld()) return true;
            if (etFormModel.getRepresentativeHouseNumberTextOld() != null && !etFormModel.getRepresentativeHouseNumber().getText().equals(etFormModel.getRepresentativeHouseNumberTextOld())) {
                return true;
            }
        }
        if (etFormModel.getRepresentativeAddressAdditionalInformation() != null) {
            if (null == etFormModel.getRepresentativeAddressAdditionalInformationTextOld()) return true;
            if (etFormModel.getRepresentativeAddressAdditionalInformationTextOld() != null && !etFormModel.getRepresentativeAddressAdditionalInformation().getText().equals(etFormModel.getRepresentativeAddressAdditionalInformationTextOld())) {
                return true;
            }
        }
        if (etFormModel.getRepresentativeZip() != null) {
            if (null == etFormModel.getRepresentativeZipTextOld()) return true;
            if (etFormModel.getRepresentativeZipTextOld() != null && !etFormModel.getRepresentativeZip().getText().equals(etFormModel.getRepresentativeZipTextOld())) {
                return true;
            }
        }
        if (etFormModel.getRepresentativeLocation() != null) {
            if (null == etFormModel.getRepresentativeLocationTextOld()) return true;
            if (etFormModel.getRepresentativeLocationTextOld() != null && !etFormModel.getRepresentativeLocation().getText().equals(etFormModel.getRepresentativeLocationTextOld())) {
                return true;
            }
        }
        if (etFormModel.getRepresentativeCode() != null) {
            if (null == etFormModel.getRepresentativeCodeTextOld()) return true;
            if (etFormModel.getRepresentativeCodeTextOld() != null && !etFormModel.getRepresentativeCode().getText().equals(etFormModel.getRepresentativeCodeTextOld())) {
                return true;
            }
        }

        // Reached only when every non-null widget has a snapshot equal to its current text. A
        // model with no widgets set also lands here. The lastWriteDate field is never part of the
        // comparison.
        return false;
    }

    /**
     * Mutable holder that pairs each widget with a snapshot string of its earlier text. Nothing is
     * set in the constructor, so every field starts null, and null widgets are ignored by the
     * comparison. That lets one class serve forms that use only some of the fields.
     */
    public static class FormModel {

        // Address
        private JTextField street;
        /**
         * Each widget here has a matching TextOld string below, and isDifferent compares the two
         * by name, one pair at a time.
         */
        private JTextField houseNumber;
        private JTextField addressAdditionalInformation;
        private JTextField zip;
        private JTextField location;
        private JTextField code;
        /**
         * The only JTextArea field; getDescription and setDescription therefore take a different
         * type from the other widget accessors.
         */
        private JTextArea description;

        // Representative
        private JTextField representativeFirstName;
        private JTextField representativeLastName;
        private JTextField representativePhone;
        private JTextField representativeFax;
        private JTextField representativeEmail;

        // Representative Address
        private JTextField representativeStreet;
        private JTextField representativeHouseNumber;
        private JTextField representativeAddressAdditionalInformation;
        private JTextField representativeZip;
        private JTextField representativeLocation;
        private JTextField representativeCode;

        /**
         * Snapshot strings set by callers, typically to the text a widget held when the form was
         * loaded. parseDates never refreshes them, so a later call still compares against the same
         * snapshot.
         */
        private String streetTextOld;
        private String houseNumberTextOld;
        private String addressAdditionalInformationTextOld;
        private String zipTextOld;
        private String locationTextOld;
        private String codeTextOld;
        private String descriptionTextOld;

        /**
         * Snapshots for the representative widgets, checked the same way as the address snapshots.
         */
        private String representativeFirstNameTextOld;
        private String representativeLastNameTextOld;
        private String representativePhoneTextOld;
        private String representativeFaxTextOld;
        private String representativeEmailTextOld;

        /**
         * Snapshots for the representative address widgets; a null value here makes the matching
         * widget count as changed.
         */
        private String representativeStreetTextOld;
        private String representativeHouseNumberTextOld;
        private String representativeAddressAdditionalInformationTextOld;
        private String representativeZipTextOld;
        private String representativeLocationTextOld;
        private String representativeCodeTextOld;

        // Last Write Date/Time
        private JTextField lastWriteDate;

        /**
         * Takes no arguments and sets nothing; everything is filled later through the setters.
         */
        public FormModel() {
        }

        /**
         * Returns the widget itself, so isDifferent reads the text currently shown in the UI
         * rather than a copied value.
         */
        public JTextField getStreet() {
            return street;
        }

        public void setStreet(JTextField street) {
            this.street = street;
        }

        public JTextField getHouseNumber() {
            return houseNumber;
        }

        public void setHouseNumber(JTextField houseNumber) {
            this.houseNumber = houseNumber;
        }

        public JTextField getAddressAdditionalInformation() {
            return addressAdditionalInformation;
        }

        public void setAddressAdditionalInformation(JTextField addressAdditionalInformation) {
            this.addressAdditionalInformation = addressAdditionalInformation;
        }

        public JTextField getZip() {
            return zip;
        }

        public void setZip(JTextField zip) {
            this.zip = zip;
        }

        public JTextField getLocation() {
            return location;
        }

        public void setLocation(JTextField location) {
            this.location = location;
        }

        public JTextField getCode() {
            return code;
        }

        public void setCode(JTextField code) {
            this.code = code;
        }

        /**
         * Returns a JTextArea; getText on it gives the full multi-line content that isDifferent
         * compares with descriptionTextOld.
         */
        public JTextArea getDescription() {
            return description;
        }

        public void setDescription(JTextArea description) {
            this.description = description;
        }

        public JTextField getRepresentativeFirstName() {
            return representativeFirstName;
        }

        public void setRepresentativeFirstName(JTextField representativeFirstName) {
            this.representativeFirstName = representativeFirstName;
        }

        public JTextField getRepresentativeLastName() {
            return representativeLastName;
        }

        public void setRepresentativeLastName(JTextField representativeLastName) {
            this.representativeLastName = representativeLastName;
        }

        public JTextField getRepresentativePhone() {
            return representativePhone;
        }

        public void setRepresentativePhone(JTextField representativePhone) {
            this.representativePhone = representativePhone;
        }

        public JTextField getRepresentativeFax() {
            return representativeFax;
        }

        public void setRepresentativeFax(JTextField representativeFax) {
            this.representativeFax = representativeFax;
        }

        public JTextField getRepresentativeEmail() {
            return representativeEmail;
        }

        public void setRepresentativeEmail(JTextField representativeEmail) {
            this.representativeEmail = representativeEmail;
        }

        public JTextField getRepresentativeStreet() {
            return representativeStreet;
        }

        public void setRepresentativeStreet(JTextField representativeStreet) {
            this.representativeStreet = representativeStreet;
        }

        public JTextField getRepresentativeHouseNumber() {
            return representativeHouseNumber;
        }

        public void setRepresentativeHouseNumber(JTextField representativeHouseNumber) {
            this.representativeHouseNumber = representativeHouseNumber;
        }

        public JTextField getRepresentativeAddressAdditionalInformation() {
            return representativeAddressAdditionalInformation;
        }

        public void setRepresentativeAddressAdditionalInformation(JTextField representativeAddressAdditionalInformation) {
            this.representativeAddressAdditionalInformation = representativeAddressAdditionalInformation;
        }

        public JTextField getRepresentativeZip() {
            return representativeZip;
        }

        public void setRepresentativeZip(JTextField representativeZip) {
            this.representativeZip = representativeZip;
        }

        public JTextField getRepresentativeLocation() {
            return representativeLocation;
        }

        public void setRepresentativeLocation(JTextField representativeLocation) {
            this.representativeLocation = representativeLocation;
        }

        public JTextField getRepresentativeCode() {
            return representativeCode;
        }

        public void setRepresentativeCode(JTextField representativeCode) {
            this.representativeCode = representativeCode;
        }

        /**
         * A null result here makes isDifferent treat the street as changed whenever a street
         * widget is set.
         */
        public String getStreetTextOld() {
            return streetTextOld;
        }

        /**
         * Passing the widget's current text makes the street match until the user edits it.
         * Passing null forces it to count as changed.
         */
        public void setStreetTextOld(String streetTextOld) {
            this.streetTextOld = streetTextOld;
        }

        public String getHouseNumberTextOld() {
            return houseNumberTextOld;
        }

        public void setHouseNumberTextOld(String houseNumberTextOld) {
            this.houseNumberTextOld = houseNumberTextOld;
        }

        public String getAddressAdditionalInformationTextOld() {
            return addressAdditionalInformationTextOld;
        }

        public void setAddressAdditionalInformationTextOld(String addressAdditionalInformationTextOld) {
            this.addressAdditionalInformationTextOld = addressAdditionalInformationTextOld;
        }

        public String getZipTextOld() {
            return zipTextOld;
        }

        public void setZipTextOld(String zipTextOld) {
            this.zipTextOld = zipTextOld;
        }

        public String getLocationTextOld() {
            return locationTextOld;
        }

        public void setLocationTextOld(String locationTextOld) {
            this.locationTextOld = locationTextOld;
        }

        public String getCodeTextOld() {
            return codeTextOld;
        }

        public void setCodeTextOld(String codeTextOld) {
            this.codeTextOld = codeTextOld;
        }

        public String getDescriptionTextOld() {
            return descriptionTextOld;
        }

        /**
         * The description snapshot must include the same line breaks the text area will return, or
         * the exact comparison reports a change.
         */
        public void setDescriptionTextOld(String descriptionTextOld) {
            this.descriptionTextOld = descriptionTextOld;
        }

        public String getRepresentativeFirstNameTextOld() {
            return representativeFirstNameTextOld;
        }

        public void setRepresentativeFirstNameTextOld(String representativeFirstNameTextOld) {
            this.representativeFirstNameTextOld = representativeFirstNameTextOld;
        }

        public String getRepresentativeLastNameTextOld() {
            return representativeLastNameTextOld;
        }

        public void setRepresentativeLastNameTextOld(String representativeLastNameTextOld) {
            this.representativeLastNameTextOld = representativeLastNameTextOld;
        }

        public String getRepresentativePhoneTextOld() {
            return representativePhoneTextOld;
        }

        public void setRepresentativePhoneTextOld(String representativePhoneTextOld) {
            this.representativePhoneTextOld = representativePhoneTextOld;
        }

        public String getRepresentativeFaxTextOld() {
            return representativeFaxTextOld;
        }

        public void setRepresentativeFaxTextOld(String representativeFaxTextOld) {
            this.representativeFaxTextOld = representativeFaxTextOld;
        }

        public String getRepresentativeEmailTextOld() {
            return representativeEmailTextOld;
        }

        public void setRepresentativeEmailTextOld(String representativeEmailTextOld) {
            this.representativeEmailTextOld = representativeEmailTextOld;
        }

        public String getRepresentativeStreetTextOld() {
            return representativeStreetTextOld;
        }

        public void setRepresentativeStreetTextOld(String representativeStreetTextOld) {
            this.representativeStreetTextOld = representativeStreetTextOld;
        }

        public String getRepresentativeHouseNumberTextOld() {
            return representativeHouseNumberTextOld;
        }

        public void setRepresentativeHouseNumberTextOld(String representativeHouseNumberTextOld) {
            this.representativeHouseNumberTextOld = representativeHouseNumberTextOld;
        }

        public String getRepresentativeAddressAdditionalInformationTextOld() {
            return representativeAddressAdditionalInformationTextOld;
        }

        public void setRepresentativeAddressAdditionalInformationTextOld(String representativeAddressAdditionalInformationTextOld) {
            this.representativeAddressAdditionalInformationTextOld = representativeAddressAdditionalInformationTextOld;
        }

        public String getRepresentativeZipTextOld() {
            return representativeZipTextOld;
        }

        public void setRepresentativeZipTextOld(String representativeZipTextOld) {
            this.representativeZipTextOld = representativeZipTextOld;
        }

        public String getRepresentativeLocationTextOld() {
            return representativeLocationTextOld;
        }

        public void setRepresentativeLocationTextOld(String representativeLocationTextOld) {
            this.representativeLocationTextOld = representativeLocationTextOld;
        }

        public String getRepresentativeCodeTextOld() {
            return representativeCodeTextOld;
        }

        public void setRepresentativeCodeTextOld(String representativeCodeTextOld) {
            this.representativeCodeTextOld = representativeCodeTextOld;
        }

        /**
         * The only widget parseDates writes to; it is read only to call setText and is never
         * compared, so stamping a date does not itself count as a change.
         */
        public JTextField getLastWriteDate() {
            return lastWriteDate;
        }

        /**
         * Must be set before parseDates runs on this model, because parseDates calls setText on
         * this field directly without a null check.
         */
        public void setLastWriteDate(JTextField lastWriteDate) {
            this.lastWriteDate = lastWriteDate;
        }
    }
}
