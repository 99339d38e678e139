package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

/**
 * Model for the Syndrom Table Entries
 */
public class SyndromModel {

    /**
     * Defines the model as string array
     */
    private final String[] token;

    /**
     * Constructor SyndromModel
     *
     * @param token is the model definition as string array
     */
    public SyndromModel(String[] token) {
        // Kept as passed, not copied. At least two entries are needed, Nr then name, or the
        // getters throw.
        this.token = token;
    }

    /**
     * Method to get the Number
     *
     * @return num
     */
    public String getNr() {
        return token[0];
    }

    /**
     * Method to get the name
     *
     * @return name
     */
    public String getName() {
        return token[1];
    }
}
