/*
 * Holds one OPS code with its quarter and operation date as plain strings, either given directly
 * or parsed from one line of text. equals and hashCode compare all three fields, so two infos with
 * the same values count as equal.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import java.util.Objects;

/**
 * Holds an OPS code together with its quarter and operation date
 *
 */
class OpsCodeInfo {

    private String opsCode;
    private String quarter;
    private String opDate;

    public OpsCodeInfo(final String opsCode, final String quarter, final String opDate) {
        this.opsCode = opsCode;
        this.quarter = quarter;
        this.opDate = opDate;
    }

    /**
     * Parses text made of a code, a space, a quarter in parentheses, then two separator characters
     * and the date. For "5_812 (2) / abc" it gives code "5-812", quarter "2" and date "abc".
     * Without a "(" all three fields stay null.
     */
    public OpsCodeInfo(final String info) {
        // parse code, quarter (in parentheses) and date from the text
        if (info.contains("(")) {
            String tmp = info;

            // Drops the single character just before "(" (the expected space) and turns
            // underscores into hyphens.
            this.opsCode = tmp.substring(0, tmp.indexOf("(") - 1).trim();
            this.opsCode = this.opsCode.replace("_", "-");
            tmp = tmp.substring(tmp.indexOf("(") + 1);
            this.quarter = tmp.substring(0, tmp.indexOf(")")).trim();
            // Skips ")" and the two characters after it before reading the date.
            tmp = tmp.substring(tmp.indexOf(")") + 3);
            this.opDate = tmp.trim();
        }
    }

    public String getOpsCode() {
        return opsCode;
    }

    public void setOpsCode(String opsCode) {
        this.opsCode = opsCode;
    }

    public String getQuarter() {
        return quarter;
    }

    public void setQuarter(String quarter) {
        this.quarter = quarter;
    }

    public String getOpDate() {
        return opDate;
    }

    public void setOpDate(String opDate) {
        this.opDate = opDate;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Mixes the three fields with a multiplier of 17. Null fields count as 0, which matches
        // how equals treats nulls.
        hash = 17 * hash + Objects.hashCode(this.opsCode);
        hash = 17 * hash + Objects.hashCode(this.quarter);
        hash = 17 * hash + Objects.hashCode(this.opDate);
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OpsCodeInfo other = (OpsCodeInfo) obj;
        if (!Objects.equals(this.opsCode, other.opsCode)) {
            return false;
        }
        if (!Objects.equals(this.quarter, other.quarter)) {
            return false;
        }
        return Objects.equals(this.opDate, other.opDate);
    }

}
