/*
 * Plain value object for one substance entry with six string fields, created empty or with all six
 * at once and changed through setters. equals and hashCode both use all six fields, so two entries
 * count as equal only when every field matches, nulls included. Changing a field after putting an
 * instance into a hash-based collection changes its hash and can make it impossible to find there.
 */
package de.dalredor.EVAClient.module.krebsregister.utility;

import java.util.Objects;

/**
 * Data Model der Substanzen (für die Suchfunktion im Formular erstellen/bearbeiten)
 *
 */
public class Substance {
    private String therapy;
    private String substanceName;
    private String substanceValidUntil;
    private String ATCCode;
    private String ATCCodeValidUntil;
    private String remark;

    public Substance() {
    }

    public Substance(String therapy, String substanceName, String substanceValidUntil, String ATCCode, String ATCCodeValidUntil, String remark) {
        this.therapy = therapy;
        this.substanceName = substanceName;
        this.substanceValidUntil = substanceValidUntil;
        this.ATCCode = ATCCode;
        this.ATCCodeValidUntil = ATCCodeValidUntil;
        this.remark = remark;
    }

    public String getTherapy() {
        return therapy;
    }

    public void setTherapy(String therapy) {
        this.therapy = therapy;
    }

    public String getSubstanceName() {
        return substanceName;
    }

    public void setSubstanceName(String substanceName) {
        this.substanceName = substanceName;
    }

    public String getSubstanceValidUntil() {
        return substanceValidUntil;
    }

    public void setSubstanceValidUntil(String substanceValidUntil) {
        this.substanceValidUntil = substanceValidUntil;
    }

    public String getATCCode() {
        return ATCCode;
    }

    public void setATCCode(String ATCCode) {
        this.ATCCode = ATCCode;
    }

    public String getATCCodeValidUntil() {
        return ATCCodeValidUntil;
    }

    public void setATCCodeValidUntil(String ATCCodeValidUntil) {
        this.ATCCodeValidUntil = ATCCodeValidUntil;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Starts at 7, and for each field multiplies by 53 and adds that field's hash, which is 0 for
     * null. With every field null the value goes 371, 19663, 1042139, 55233367. The fifth step
     * exceeds the int range and wraps around, which hashing tolerates.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.therapy);
        hash = 53 * hash + Objects.hashCode(this.substanceName);
        hash = 53 * hash + Objects.hashCode(this.substanceValidUntil);
        hash = 53 * hash + Objects.hashCode(this.ATCCode);
        hash = 53 * hash + Objects.hashCode(this.ATCCodeValidUntil);
        hash = 53 * hash + Objects.hashCode(this.remark);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain Substance,
        // which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Substance other = (Substance) obj;
        // Objects.equals treats two nulls as equal, so entries with the same missing fields still
        // match. The fields are checked in a different order than in hashCode, but both cover the
        // same six fields.
        if (!Objects.equals(this.therapy, other.therapy)) {
            return false;
        }
        if (!Objects.equals(this.substanceName, other.substanceName)) {
            return false;
        }
        if (!Objects.equals(this.ATCCode, other.ATCCode)) {
            return false;
        }
        if (!Objects.equals(this.remark, other.remark)) {
            return false;
        }
        if (!Objects.equals(this.substanceValidUntil, other.substanceValidUntil)) {
            return false;
        }
        return Objects.equals(this.ATCCodeValidUntil, other.ATCCodeValidUntil);
    }

    /**
     * Null fields show up as the text null in this output.
     */
    @Override
    public String toString() {
        return "Substance{" + "therapy=" + therapy + ", substanceName=" + substanceName 
                + ", substanceValidUntil=" + substanceValidUntil + ", ATCCode=" + ATCCode 
                + ", ATCCodeValidUntil=" + ATCCodeValidUntil + ", remark=" + remark + '}';
    }

}
