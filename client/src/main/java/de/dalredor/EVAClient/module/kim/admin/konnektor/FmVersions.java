/*
 * Holds four version strings, nested inside KonnektorVersion under its fmVersions key. Genson
 * binds each one to the JSON key held in the matching constant. The getter and setter of each pair
 * share one constant, so reading and writing use the same key.
 */
package de.dalredor.EVAClient.module.kim.admin.konnektor;

import com.owlike.genson.annotation.JsonProperty;

public class FmVersions {

    /**
     * These constants are the JSON member names. Renaming a field or method leaves the key
     * unchanged; only editing these strings changes it.
     */
    public static final String VSDM = "vsdm";
    public static final String NFDM = "nfdm";
    public static final String AMTS = "amts";
    public static final String EPA = "epa";

    private String vsdm;
    private String nfdm;
    private String amts;
    private String epa;

    @JsonProperty(VSDM)
    public String getVsdm() {
        return vsdm;
    }

    @JsonProperty(VSDM)
    public void setVsdm(String vsdm) {
        this.vsdm = vsdm;
    }

    @JsonProperty(NFDM)
    public String getNfdm() {
        return nfdm;
    }

    @JsonProperty(NFDM)
    public void setNfdm(String nfdm) {
        this.nfdm = nfdm;
    }

    @JsonProperty(AMTS)
    public String getAmts() {
        return amts;
    }

    @JsonProperty(AMTS)
    public void setAmts(String amts) {
        this.amts = amts;
    }

    @JsonProperty(EPA)
    public String getEpa() {
        return epa;
    }

    @JsonProperty(EPA)
    public void setEpa(String epa) {
        this.epa = epa;
    }
}
