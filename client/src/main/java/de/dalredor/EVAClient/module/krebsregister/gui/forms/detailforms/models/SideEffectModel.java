package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

/**
 * Model for the SideEffect Table Entries
 */
public class SideEffectModel {
    /**
     * Defines the model as string array
     */
    private final String[] token;

    /**
     * Constructor SideEffectModel
     *
     * @param token is the model definition as string array
     */
    public SideEffectModel(String[] token) {
        // Kept as passed, not copied. The expected order is Nr, Bezeichnung, Grad, MedDRA code,
        // Version. Fewer than five entries make the later getters throw.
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
     * Method to get the MedDra_Code
     *
     * @return medDra_Code
     */
    public String getMedDraCode() {
        // Index 3, not 2: the token order differs from the column order here.
        return token[3];
    }

    /**
     * Method to get the grad
     *
     * @return grad
     */
    public String getGrad() {
        return token[2];
    }


    /**
     * Method to get the Version
     *
     * @return version
     */
    public String getVersion() {
        return token[4];
    }


}
