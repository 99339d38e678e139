package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

/**
 * Model for the Surgeon Table Entries
 */
public class SurgeonModel {

    /**
     * Defines the model as string array
     */
    private final String[] token;

    /**
     * Constructor SurgeonModel
     *
     * @param token is the model definition as string array
     */
    public SurgeonModel(String[] token) {
        // Kept as passed, not copied. The expected order is Nr, Name, Vorname, main-surgeon flag.
        // Fewer than four entries make the later getters throw.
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
     * Method to get the name
     *
     * @return name
     */
    public String getName() {
        return token[1];
    }

    /**
     * Method to get the first name
     *
     * @return firstname
     */
    public String getFirstname() {
        return token[2];
    }

    /**
     * Method to get the information whether the operator is the main operator
     *
     * @return main surgeon information
     */
    public String getMainSurgeon() {
        // Returned as the raw string and shown unchanged in the table.
        return token[3];
    }
}
