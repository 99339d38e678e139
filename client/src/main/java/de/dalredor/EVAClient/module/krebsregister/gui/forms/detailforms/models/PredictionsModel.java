/*
 * Wraps a string array as a row; getNr reads index 0, getBezeichnung 1, getDatum 2 and getICDCode
 * 3, so the array needs four entries.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

public class PredictionsModel {

    private final String[] token;

    public PredictionsModel(String[] token) {
        this.token = token;
    }

    public String getNr() {
        return token[0];
    }

    public String getDatum() {
        return token[2];
    }

    public String getBezeichnung() {
        return token[1];
    }

    public String getICDCode() {
        return token[3];
    }

}
