/*
 * Wraps one string array as a single row record: getNr reads index 0, getDatum 1, getGenauigkeit 2
 * and getLokalisation 3, so the array needs four entries.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

public class DistantMetastasesModel {

    private final String[] token;

    public DistantMetastasesModel(String[] token) {
        this.token = token;
    }

    public String getNr() {
        return token[0];
    }

    public String getDatum() {
        return token[1];
    }

    public String getGenauigkeit() {
        return token[2];
    }

    public String getLokalisation() {
        return token[3];
    }
}
