package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

/**
 * Model for the Todesursache Table Entries
 */
public class TodesursacheModel {

    /**
     * Defines the model as string array
     */
    private final String[] token;

    /**
     * Constructor TodesursacheModel
     *
     * @param token is the model definition as string array
     */
    public TodesursacheModel(String[] token) {
        // Kept as passed, not copied. The order is Nr, ICD code, ICD version. Fewer than three
        // entries make the later getters throw.
        this.token = token;
    }

    /**
     * Method to get the nummer
     *
     * @return nummer
     */
    public String getNr() {
        return token[0];
    }

    /**
     * Method to get the code
     *
     * @return code
     */
    public String getCode() {
        return token[1];
    }

    /**
     * Method to get the version
     *
     * @return version
     */
    public String getVersion() {
        return token[2];
    }


}
