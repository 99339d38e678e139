package de.dalredor.EVAClient.module.chads.persistence;

import de.dalredor.EVAClient.module.chads.gui.DateFormatter;

/**
 * One stored CHA2DS2-VASc documentation of a patient. The natural order sorts by creation date in
 * descending string order. That is newest first only if the stored date format sorts correctly as
 * text.
 */
public class ChadsEntity implements Comparable<ChadsEntity> {

    private long patientNumber;
    /**
     * Number of this documentation within the patient. It is the second subscript of
     * ^CHADS(patient, index).
     */
    private int index; // Documentation num
    private String dateLatest = "";
    private String dateCreation = "";
    /**
     * Each criterion holds one selection character and is a blank until set. Values read back from
     * storage are the first character of the stored string.
     */
    private char congestiveHeartFailure = ' ';
    private char hypertension = ' ';
    private char age75 = ' ';
    private char diabetesMellitus = ' ';
    private char previousStroke = ' ';
    private char vascularDisease = ' ';
    private char age65 = ' ';
    private char female = ' ';

    /**
     * Positions of the criteria in the selection array given to ChadsRepository.create and update.
     * write reads selection[0] to selection[7] in exactly this order, so the array needs at least
     * 8 entries.
     */
    public static final int CONGESTIVE_HEART_FAILURE = 0;
    public static final int HYPERTENSION = 1;
    public static final int AGE75 = 2;
    public static final int DIABETES_MELLITUS = 3;
    public static final int PREVIOUS_STROKE = 4;
    public static final int VASCULAR_DISEASE = 5;
    public static final int AGE65 = 6;
    public static final int FEMALE = 7;

    /**
     * @return long number of patient
     */
    public long getPatientNumber() {
        return patientNumber;
    }

    /**
     * @param patNr long number of patient
     */
    public void setPatientNumber(long patNr) {
        patientNumber = patNr;
    }


    /**
     * @return int
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param documentationNumber int index of the documentation
     */
    public void setIndex(int documentationNumber) {
        index = documentationNumber;
    }

    /**
     * @return String the date of latest edit
     */
    public String getDateLatest() {
        return dateLatest;
    }

    /**
     * @param dateLatest String the date of latest edit
     */
    public void setDateLatest(String dateLatest) {
        this.dateLatest = dateLatest;
    }

    /**
     * @return String the date
     */
    public String getDateCreation() {
        return dateCreation;
    }

    /**
     * save the date as database format
     *
     * @param dateCreation String the date
     */
    public void setDateCreation(String dateCreation) {
        this.dateCreation = dateCreation;
    }

    /**
     * @return the congestive heart failure selection
     */
    public char getCongestiveHeartFailure() {
        return congestiveHeartFailure;
    }

    /**
     * @param congestiveHeartFailure the congestive heart failure selection to set
     */
    public void setCongestiveHeartFailure(char congestiveHeartFailure) {
        this.congestiveHeartFailure = congestiveHeartFailure;
    }

    /**
     * @return the hypertension selection
     */
    public char getHypertension() {
        return hypertension;
    }

    /**
     * @param hypertension the hypertension selection to set
     */
    public void setHypertension(char hypertension) {
        this.hypertension = hypertension;
    }

    /**
     * @return the age 75 selection
     */
    public char getAge75() {
        return age75;
    }

    /**
     * @param age75 the age 75 selection to set
     */
    public void setAge75(char age75) {
        this.age75 = age75;
    }


    /**
     * @return the diabetes mellitus selection
     */
    public char getDiabetesMellitus() {
        return diabetesMellitus;
    }

    /**
     * @param diabetesMellitus the diabetes mellitus selection to set
     */
    public void setDiabetesMellitus(char diabetesMellitus) {
        this.diabetesMellitus = diabetesMellitus;
    }

    /**
     * @return the previous stroke selection
     */
    public char getPreviousStroke() {
        return previousStroke;
    }

    /**
     * @param previousStroke the previous stroke selection to set
     */
    public void setPreviousStroke(char previousStroke) {
        this.previousStroke = previousStroke;
    }

    /**
     * @return the vascular disease selection
     */
    public char getVascularDisease() {
        return vascularDisease;
    }

    /**
     * @param vascularDisease the vascular disease selection to set
     */
    public void setVascularDisease(char vascularDisease) {
        this.vascularDisease = vascularDisease;
    }

    /**
     * @return the age 65 selection
     */
    public char getAge65() {
        return age65;
    }

    /**
     * @param age65 the age 65 selection to set
     */
    public void setAge65(char age65) {
        this.age65 = age65;
    }

    /**
     * @return the female selection
     */
    public char getFemale() {
        return female;
    }

    /**
     * @param female the female selection to set
     */
    public void setFemale(char female) {
        this.female = female;
    }


    @Override
    public String toString() {
        // Both dates are kept in database format and converted through a timestamp only for
        // display. The label text stays German.
        String dateCreationString = DateFormatter.getDateStringByTimestamp(DateFormatter.getDateTimestamp(dateCreation));
        String dateLatestString = DateFormatter.getDateStringByTimestamp(DateFormatter.getDateTimestamp(dateLatest));
        return dateCreationString + " (zuletzt geändert: " + dateLatestString + ")";
    }

    @Override
    public int compareTo(ChadsEntity chadsEntity) {
        // Negating String.compareTo reverses the order and cannot overflow. It returns a char or
        // length difference, never Integer.MIN_VALUE. Equal creation dates compare as 0.
        return this.dateCreation.compareTo(chadsEntity.getDateCreation())*-1;
    }
}
