package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

/**
 * Model for the Substances Table Entries
 */
public class SubstancesModel {

    /**
     * Defines the model as string array
     */
    private final String[] token;

    /**
     * Constructor SubstancesModel
     *
     * @param token is the model definition as string array
     */
    public SubstancesModel(String[] token) {
        // Kept as passed, not copied. The expected order is Nr, Bezeichnung, Substanz, ATC code,
        // Version, the same as the table columns. Fewer than five entries make the later getters
        // throw.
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
    public String getBezeichnung() {
        return token[1];
    }

    /**
     * Method to get the substance
     *
     * @return substance
     */
    public String getSubstanz() {
        return token[2];
    }

    /**
     * Method to get the ATC_Code
     *
     * @return ATC_Code
     */
    public String getATCCode() {
        return token[3];
    }

    /**
     * Method to get the version
     *
     * @return version
     */
    public String getVersion() {
        return token[4];
    }


}
