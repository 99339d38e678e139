/*
 * Carries four plain String fields, kvnr, kvname, type and value, each with a getter and setter
 * and no logic beyond storing them; a new instance starts with all four null.
 */
package de.dalredor.EVAClient.module.krebsregister.persistence;

/**
 * Meldefrist einer KV aus ^KRMPRM("Meldefrist",kvnr): Typ (WOCHE, MONAT, QUARTAL, SONSTIGE) und Wert.
 */
public class Meldefrist {

    private String kvnr;
    private String kvname;
    private String type;
    /**
     * Nothing here limits type to the four kinds named above or requires value to be numeric.
     */
    private String value;

    public String getKvnr() {
        return kvnr;
    }

    public void setKvnr(String kvnr) {
        this.kvnr = kvnr;
    }

    public String getKvname() {
        return kvname;
    }

    public void setKvname(String kvname) {
        this.kvname = kvname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
