package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

/**
 * Model for Therapy Study Table Entries
 */
public class TherapyStudyModel {

    /**
     * Defines the model as String array
     */
    private final String[] token;

    /**
     * create a new therapystudymodel, which has the given data
     *
     * @param token the String array, which defines the data of the model
     */
    public TherapyStudyModel(String[] token) {
        // Kept as passed, not copied. The order is Nr, study name, study number. Fewer than three
        // entries make the later getters throw.
        this.token = token;
    }

    /**
     * Method to get the number
     *
     * @return num
     */
    public String getNr() {
        return token[0];
    }

    /**
     * Method to get the therapyName
     *
     * @return therapyName
     */
    public String getTherapyName() {
        return token[1];
    }

    /**
     * Method to get the therapyNr
     *
     * @return therapyNr
     */
    public String getTherapyNr() {
        return token[2];
    }
}
