/*
 * Wraps one string array as a row, reading Nr, Kuerzel, ICD code and ICD version from indices 0 to
 * 3; the array is kept, not copied.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

public class KomplikationModel {

    private final String[] token;

    public KomplikationModel(String[] tokens) {
        token = tokens;
    }

    public String getNr() {
        return token[0];
    }

    public String getKuerzel() {
        return token[1];
    }

    public String getIcdCode() {
        return token[2];
    }

    public String getIcdVersion() {
        return token[3];
    }
}
