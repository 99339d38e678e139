/*
 * Holds one set of values as plain strings: sph, cyl, achse, visus, nahvisus, the eye and a date.
 * The setters store values unchecked, and the getters return them unchanged. Only the date can be
 * converted, through getValueDateAsDate. Equality and hashing use all seven fields, so objects can
 * be kept in hash-based collections.
 */
package de.dalredor.EVAClient.module.augenmedizin.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * Hilfsobjekt fuer den Subjektiv.
 */
public class SRValues {

    /**
     * Expected as dd.MM.yyyy; the only field that is ever parsed.
     */
    private String valueDate;
    private String sph;
    private String cyl;
    private String achse;
    private String visus;
    private String nahvisus;
    private String auge;

    @Override
    public int hashCode() {
        // Combines the fields in the same order that equals checks them, and null fields
        // contribute 0.
        int hash = 3;
        hash = 67 * hash + Objects.hashCode(this.valueDate);
        hash = 67 * hash + Objects.hashCode(this.sph);
        hash = 67 * hash + Objects.hashCode(this.cyl);
        hash = 67 * hash + Objects.hashCode(this.achse);
        hash = 67 * hash + Objects.hashCode(this.visus);
        hash = 67 * hash + Objects.hashCode(this.nahvisus);
        hash = 67 * hash + Objects.hashCode(this.auge);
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
        // Exact string comparison, so formatting differences such as "+1.00" versus "1.00" make
        // otherwise equal records unequal.
        final SRValues other = (SRValues) obj;
        if (!Objects.equals(this.valueDate, other.valueDate)) {
            return false;
        }
        if (!Objects.equals(this.sph, other.sph)) {
            return false;
        }
        if (!Objects.equals(this.cyl, other.cyl)) {
            return false;
        }
        if (!Objects.equals(this.achse, other.achse)) {
            return false;
        }
        if (!Objects.equals(this.visus, other.visus)) {
            return false;
        }
        if (!Objects.equals(this.nahvisus, other.nahvisus)) {
            return false;
        }
        return Objects.equals(this.auge, other.auge);
    }

    public void setValueDate(String valueDate) {
        this.valueDate = valueDate;

    }

    public void setSph(String sph) {
        this.sph = sph;

    }

    public void setCyl(String cyl) {
        this.cyl = cyl;

    }

    public void setAchse(String achse) {
        this.achse = achse;

    }

    public void setVisus(String visus) {
        this.visus = visus;

    }

    public void setNahvisus(String nahvisus) {
        this.nahvisus = nahvisus;

    }

    public void setAuge(String auge) {
        this.auge = auge;
    }

    public String getValueDate() {
        return valueDate;
    }

    public String getSph() {
        return sph;
    }

    public String getCyl() {
        return cyl;
    }

    public String getAchse() {
        return achse;
    }

    public String getVisus() {
        return visus;
    }

    public String getNahvisus() {
        return nahvisus;
    }

    public String getAuge() {
        return auge;
    }

    /**
     * Liefert das Datum als Date
     *
     * @throws ParseException
     */
    public Date getValueDateAsDate() throws ParseException {
        // Builds a fresh formatter per call; a null or malformed date makes the parse fail instead
        // of returning a value.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        return formatter.parse(valueDate);
    }
}
