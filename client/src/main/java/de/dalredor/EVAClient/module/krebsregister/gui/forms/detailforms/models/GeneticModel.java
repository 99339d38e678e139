/*
 * Wraps one string array as a row: Nr, Auspraegung, Bezeichnung, Datum, Genauigkeit and
 * SonstAuspraegung sit at indices 0 to 5, an order unlike the table's columns.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

public class GeneticModel {

    private final String[] token;

    public GeneticModel(String[] token) {
        this.token = token;
    }

    public String getNr() {
        return token[0];
    }

    public String getDatum() {
        return token[3];
    }

    public String getGenauigkeit() {
        return token[4];
    }

    public String getBezeichnung() {
        return token[2];
    }

    public String getAuspraegung() {
        return token[1];
    }

    public String getSonstAuspraegung() {
        return token[5];
    }
}
