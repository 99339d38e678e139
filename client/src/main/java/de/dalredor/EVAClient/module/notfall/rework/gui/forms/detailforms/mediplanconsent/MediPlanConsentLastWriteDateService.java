/*
 * Records today's date in a form's last-write-date field when the form's content has changed or a
 * new record is being created. A single static FormModel holds references to the form's text
 * components, plus a remembered earlier text for each of them. parseDates() runs isDifferent()
 * over that model, also asks MediPlanConsentRepository whether it is in create mode, and writes
 * the formatted current date into the model's last-write-date field if either is true.
 * clearFormModels() swaps in a fresh, empty model, so the components and remembered texts must be
 * registered again before the next parseDates() call.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.mediplanconsent;

import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanConsentRepository;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Stateless apart from the one static model, so every caller in the process reads and writes the
 * same FormModel through the static methods.
 */
public class MediPlanConsentLastWriteDateService {
    /**
     * Shared model that parseDates() inspects and updates; replaced wholesale by clearFormModels()
     * rather than reset field by field.
     */
    private static FormModel livingWillFormModel = new FormModel();

    /**
     * Returns the current instance; a reference obtained here before clearFormModels() still
     * points to the discarded model afterwards, so callers should fetch it again after a clear.
     */
    public static FormModel getLivingWillFormModel() {
        return livingWillFormModel;
    }

    /**
     * @return true, wenn Datum ermittelt werden konnte, ansonsten false; false enthält dann den String "konnte nicht ermittelt werden"
     */
    public static boolean parseDates() {
        // The result reports only whether a date string could be obtained; it says nothing about
        // whether the last-write-date field was actually written.
        boolean success = true;
        String currentDate = DateUtility.getInstance().getCurrentDateFormatted();
        // A null formatted date switches to the fallback text and marks the call as failed, but
        // the code carries on, so the fallback text can still end up in the field below.
        if (currentDate == null) {
            currentDate = "konnte nicht ermittelt werden";
            success = false;
        }

        // The change check comes first, and || short-circuits, so the repository is asked about
        // create mode only when no tracked field has changed. For a new record with all snapshots
        // null and any component registered, isDifferent() alone already returns true.
        if ((isDifferent(livingWillFormModel)) || (MediPlanConsentRepository.getInstance().isCreate())) {
            // The last-write-date component is dereferenced here, so it must have been registered
            // via setLastWriteDate() before this branch can run. Otherwise the call throws
            // NullPointerException.
            livingWillFormModel.getLastWriteDate().setText(currentDate);
        }

        // Example: with a date available and nothing changed in edit mode, the field stays
        // untouched and true is returned; with no date and one field edited, the field receives
        // the fallback text and false is returned.
        return success;
    }

    public static void clearFormModels() {
        // Discards every registered component and remembered text at once; until the setters are
        // called again, isDifferent() skips every field and returns false.
        livingWillFormModel = new FormModel();
    }

    /**
     * Walks the tracked fields in a fixed order, the address block and description first and then
     * the representative block, and returns true at the first field judged changed. Only
     * components that have been set take part. A set component with no remembered text counts as
     * changed. Otherwise its current getText() is compared to the snapshot with String.equals, so
     * case or trailing whitespace differences count as a change. The last-write-date component is
     * never compared.
     */
    private static boolean isDifferent(FormModel formModel) {
        // A null component means the form never registered this field, so it is ignored regardless
        // of its snapshot value.
        if (formModel.street != null) {
            // Example: snapshot "Hauptstr" and current text "Hauptstr." are unequal, so the method
            // returns true here without looking at any later field.
            if ((formModel.streetTextOld == null) ||
                    ((formModel.streetTextOld != null) && !formModel.street.getText().equals(formModel.streetTextOld))) {
                return true;
            }

        }
        // The remaining blocks repeat the street pattern exactly for their own component and
        // snapshot pair; a new tracked field needs its own block here as well as fields and
        // accessors in FormModel.
        if (formModel.houseNumber != null) {
            if ((formModel.houseNumberTextOld == null) ||
                    ((formModel.houseNumberTextOld != null) && !formModel.houseNumber.getText().equals(formModel.houseNumberTextOld))) {
                return true;
            }

        }
        if (formModel.addressAdditionalInformation != null) {
            if ((formModel.addressAdditionalInformationTextOld == null) ||
                    ((formModel.addressAdditionalInformationTextOld != null) && !formModel.addressAdditionalInformation.getText().equals(formModel.addressAdditionalInformationTextOld))) {
                return true;
            }

        }
        if (formModel.zip != null) {
            if ((formModel.zipTextOld == null) ||
                    ((formModel.zipTextOld != null) && !formModel.zip.getText().equals(formModel.zipTextOld))) {
                return true;
            }

        }
        if (formModel.location != null) {
            if ((formModel.locationTextOld == null) ||
                    ((formModel.locationTextOld != null) && !formModel.location.getText().equals(formModel.locationTextOld))) {
                return true;
            }

        }
        if (formModel.code != null) {
            if ((formModel.codeTextOld == null) ||
                    ((formModel.codeTextOld != null) && !formModel.code.getText().equals(formModel.codeTextOld))) {
                return true;
            }

        }
        // The description is a JTextArea rather than a JTextField, but getText() is compared the
        // same way, so line breaks in the text are part of the comparison.
        if (formModel.description != null) {
            if ((formModel.descriptionTextOld == null) ||
                    ((formModel.descriptionTextOld != null) && !formModel.description.getText().equals(formModel.descriptionTextOld))) {
                return true;
            }

        }

        // The representative block starts here and follows the same skip-if-unset,
        // changed-if-no-snapshot rule as the address fields above.
        if (formModel.representativeFirstName != null) {
            if ((formModel.representativeFirstNameTextOld == null) ||
                    ((formModel.representativeFirstNameTextOld != null) && !formModel.representativeFirstName.getText().equals(formModel.representativeFirstNameTextOld))) {
                return true;
            }

        }
        if (formModel.representativeLastName != null) {
            if ((formModel.representativeLastNameTextOld == null) ||
                    ((formModel.representativeLastNameTextOld != null) && !formModel.representativeLastName.getText().equals(formModel.representativeLastNameTextOld))) {
                return true;
            }

        }
        if (formModel.representativePhone != null) {
            if ((formModel.representativePhoneTextOld == null) ||
                    ((formModel.representativePhoneTextOld != null) && !formModel.representativePhone.getText().equals(formModel.representativePhoneTextOld))) {
                return true;
            }

        }
        if (formModel.representativeFax != null) {
            if ((formModel.representativeFaxTextOld == null) ||
                    ((formModel.representativeFaxTextOld != null) && !formModel.representativeFax.getText().equals(formModel.representativeFaxTextOld))) {
                return true;
            }

        }
        if (formModel.representativeEmail != null) {
            if ((formModel.representativeEmailTextOld == null) ||
                    ((formModel.representativeEmailTextOld != null) && !formModel.representativeEmail.getText().equals(formModel.representativeEmailTextOld))) {
                return true;
            }

        }
        if (formModel.representativeStreet != null) {
            if ((formModel.representativeStreetTextOld == null) ||
                    ((formModel.representativeStreetTextOld != null) && !formModel.representativeStreet.getText().equals(formModel.representativeStreetTextOld))) {
                return true;
            }

        }
        if (formModel.representativeHouseNumber != null) {
            if ((formModel.representativeHouseNumberTextOld == null) ||
                    ((formModel.representativeHouseNumberTextOld != null) && !formModel.representativeHouseNumber.getText().equals(formModel.representativeHouseNumberTextOld))) {
                return true;
            }

        }
        if (formModel.representativeAddressAdditionalInformation != null) {
            if ((formModel.representativeAddressAdditionalInformationTextOld == null) ||
                    ((formModel.representativeAddressAdditionalInformationTextOld != null) && !formModel.representativeAddressAdditionalInformation.getText().equals(formModel.representativeAddressAdditionalInformationTextOld))) {
                return true;
            }

        }
        if (formModel.representativeZip != null) {
            if ((formModel.representativeZipTextOld == null) ||
                    ((formModel.representativeZipTextOld != null) && !formModel.representativeZip.getText().equals(formModel.representativeZipTextOld))) {
                return true;
            }

        }
        if (formModel.representativeLocation != null) {
            if ((formModel.representativeLocationTextOld == null) ||
                    ((formModel.representativeLocationTextOld != null) && !formModel.representativeLocation.getText().equals(formModel.representativeLocationTextOld))) {
                return true;
            }

        }
        if (formModel.representativeCode != null) {
            if ((formModel.representativeCodeTextOld == null) ||
                    ((formModel.representativeCodeTextOld != null) && !formModel.representativeCode.getText().equals(formModel.representativeCodeTextOld))) {
                return true;
            }

        }

        // Reached only when every registered component still matches its snapshot exactly, or when
        // no component is registered at all.
        return false;
    }

    /**
     * Plain holder pairing each Swing component with the text it had when last remembered. The
     * setters store the given references as they are, so isDifferent() reads the live component
     * text at call time rather than a value captured at registration.
     */
    public static class FormModel {
        /**
         * Each component field here has a matching ...TextOld string below; both halves of a pair
         * must be filled for an unchanged field to count as unchanged.
         */
        private JTextField street;
        private JTextField houseNumber;
        private JTextField addressAdditionalInformation;
        private JTextField zip;
        private JTextField location;
        private JTextField code;
        /**
         * The only multi-line component among the tracked fields, hence its different Swing type.
         */
        private JTextArea description;
        private JTextField representativeFirstName;
        private JTextField representativeLastName;
        private JTextField representativePhone;
        private JTextField representativeFax;
        private JTextField representativeEmail;
        private JTextField representativeStreet;
        private JTextField representativeHouseNumber;
        private JTextField representativeAddressAdditionalInformation;
        private JTextField representativeZip;
        private JTextField representativeLocation;
        private JTextField representativeCode;

        /**
         * Snapshot texts compared against the live components. A null value makes a registered
         * component count as changed, so callers that want unchanged fields to stay silent must
         * set these after filling the components.
         */
        private String streetTextOld;
        private String houseNumberTextOld;
        private String addressAdditionalInformationTextOld;
        private String zipTextOld;
        private String locationTextOld;
        private String codeTextOld;
        private String descriptionTextOld;
        private String representativeFirstNameTextOld;
        private String representativeLastNameTextOld;
        private String representativePhoneTextOld;
        private String representativeFaxTextOld;
        private String representativeEmailTextOld;
        private String representativeStreetTextOld;
        private String representativeHouseNumberTextOld;
        private String representativeAddressAdditionalInformationTextOld;
        private String representativeZipTextOld;
        private String representativeLocationTextOld;
        private String representativeCodeTextOld;

        /**
         * Target component for the date text written by parseDates(); it is not among the fields
         * compared for changes.
         */
        private JTextField lastWriteDate;

        /**
         * Accessors below only get or set a single reference or string, with no validation or
         * copying; null is accepted and makes the corresponding field inactive in isDifferent().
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

        public void setAddressAdditionalInformation(
                JTextField addressAdditionalInformation) {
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

        public void setRepresentativeHouseNumber(
                JTextField representativeHouseNumber) {
            this.representativeHouseNumber = representativeHouseNumber;
        }

        public JTextField getRepresentativeAddressAdditionalInformation() {
            return representativeAddressAdditionalInformation;
        }

        public void setRepresentativeAddressAdditionalInformation(
                JTextField representativeAddressAdditionalInformation) {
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

        public String getStreetTextOld() {
            return streetTextOld;
        }

        /**
         * Setting the snapshot to the component's current text is what makes that field compare as
         * unchanged on the next parseDates() call.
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

        public void setAddressAdditionalInformationTextOld(
                String addressAdditionalInformationTextOld) {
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

        public void setDescriptionTextOld(String descriptionTextOld) {
            this.descriptionTextOld = descriptionTextOld;
        }

        public String getRepresentativeFirstNameTextOld() {
            return representativeFirstNameTextOld;
        }

        public void setRepresentativeFirstNameTextOld(
                String representativeFirstNameTextOld) {
            this.representativeFirstNameTextOld = representativeFirstNameTextOld;
        }

        public String getRepresentativeLastNameTextOld() {
            return representativeLastNameTextOld;
        }

        public void setRepresentativeLastNameTextOld(
                String representativeLastNameTextOld) {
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

        public void setRepresentativeHouseNumberTextOld(
                String representativeHouseNumberTextOld) {
            this.representativeHouseNumberTextOld = representativeHouseNumberTextOld;
        }

        public String getRepresentativeAddressAdditionalInformationTextOld() {
            return representativeAddressAdditionalInformationTextOld;
        }

        public void setRepresentativeAddressAdditionalInformationTextOld(
                String representativeAddressAdditionalInformationTextOld) {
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

        public void setRepresentativeLocationTextOld(
                String representativeLocationTextOld) {
            this.representativeLocationTextOld = representativeLocationTextOld;
        }

        public String getRepresentativeCodeTextOld() {
            return representativeCodeTextOld;
        }

        public void setRepresentativeCodeTextOld(String representativeCodeTextOld) {
            this.representativeCodeTextOld = representativeCodeTextOld;
        }

        /**
         * Returns the component parseDates() writes into; null until setLastWriteDate() is called
         * on this model instance.
         */
        public JTextField getLastWriteDate() {
            return lastWriteDate;
        }

        /**
         * Must be called on the model currently held by the service, that is, after any
         * clearFormModels(), or the date will not reach the component shown to the user.
         */
        public void setLastWriteDate(JTextField lastWriteDate) {
            this.lastWriteDate = lastWriteDate;
        }
    }
}
