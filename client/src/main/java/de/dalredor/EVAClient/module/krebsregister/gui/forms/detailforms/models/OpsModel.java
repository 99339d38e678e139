/*
 * Wraps one string array as a row; getNr, getOps and getVersion read indices 0, 1 and 2 of the
 * stored array.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

public class OpsModel {

    private final String[] token;

    public OpsModel(String[] tokens) {
        token = tokens;
    }

    public String getNr() {
        return token[0];
    }

    public String getOps() {
        return token[1];
    }

    public String getVersion() {
        return token[2];
    }
}
