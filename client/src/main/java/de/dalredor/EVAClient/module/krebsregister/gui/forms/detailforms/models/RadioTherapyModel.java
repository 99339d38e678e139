/*
 * Wraps one string array as a radiotherapy row; each getter reads a fixed index from 0 (getNr) to
 * 18 (getEinzeldosisEinheit), so the array needs 19 entries.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

public class RadioTherapyModel {

    /**
     * The caller's array is kept as is, so later writes to it show through the getters; a short
     * array fails only when a getter past its end is called.
     */
    private final String[] token;

    public RadioTherapyModel(String[] tokens) {
        token = tokens;
    }

    public String getNr() {
        return token[0];
    }

    public String getBegin() {
        return token[1];
    }

    public String getEnd() {
        return token[2];
    }

    public String getApplikationsart() {
        return token[3];
    }

    public String getZielgebiet() {
        return token[4];
    }

    public String getZielgebietVersion() {
        return token[5];
    }

    public String getSeiteZielgebiet() {
        return token[6];
    }

    public String getStrahlenart() {
        return token[7];
    }

    public String getGesamtdosis() {
        return token[8];
    }

    public String getEinzeldosis() {
        return token[9];
    }

    public String getBoost() {
        return token[10];
    }

    public String getRadiochemie() {
        return token[11];
    }

    public String getStereotaktisch() {
        return token[12];
    }

    public String getAtemgetriggert() {
        return token[13];
    }

    public String getInterstitiellEndokavitaer() {
        return token[14];
    }

    public String getRateType() {
        return token[15];
    }

    public String getMetabolischTyp() {
        return token[16];
    }

    /**
     * The two unit tokens sit last, at 17 and 18, though the table shows each beside its dose
     * column.
     */
    public String getGesamtdosisEinheit() {
        return token[17];
    }

    public String getEinzeldosisEinheit() {
        return token[18];
    }
}
