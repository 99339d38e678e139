package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

/**
 * Model for the WeitereKlassifikation Table Entries
 */
public class WeitereKlassifikationModel {

    /**
     * Defines the model as string array
     */
    private final String[] token;

    /**
     * Constructor WeitereKlassifikationModel
     *
     * @param token is the model definition as string array
     */
    public WeitereKlassifikationModel(String[] token) {
        // Kept as passed, not copied. The order is Nr, date, date accuracy, classification,
        // stadium. Fewer than five entries make the later getters throw. The date is returned as
        // the raw string.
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
     * Method to get the date
     *
     * @return date
     */
    public String getDatum() {
        return token[1];
    }

    /**
     * Method to get the date accuracy
     *
     * @return date accuracy
     */
    public String getDatumGenauigkeit() {
        return token[2];
    }

    /**
     * Method to get the classification
     *
     * @return classification
     */
    public String getKlassifikation() {
        return token[3];
    }


    /**
     * Method to get the stadium
     *
     * @return stadium
     */
    public String getStadium() {
        return token[4];
    }


}
