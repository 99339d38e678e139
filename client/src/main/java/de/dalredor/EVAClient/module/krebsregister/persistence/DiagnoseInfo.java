/*
 * Holds one diagnosis as five String fields plus a boolean flag, each read and written through its
 * own getter and setter. equals and hashCode both use all six fields, so two instances with the
 * same values count as one in hash-based collections and as equal in List.contains.
 */
package de.dalredor.EVAClient.module.krebsregister.persistence;

import java.util.Objects;

/**
 * Eine C- oder D-Diagnose des Patienten, wie sie $$getDiagnosesOf^KRMDATA liefert.
 * Zwei Einträge mit gleichen Werten gelten als gleich, damit die Liste keine Dubletten enthält.
 */
public class DiagnoseInfo {

    private String icd;
    private String localisation;
    private String date;
    private String type;
    private String collector;
    private boolean optional;

    public String getIcd() {
        return icd;
    }

    public void setIcd(String icd) {
        this.icd = icd;
    }

    public String getLocalisation() {
        return localisation;
    }

    public void setLocalisation(String localisation) {
        this.localisation = localisation;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCollector() {
        return collector;
    }

    public void setCollector(String collector) {
        this.collector = collector;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test returns false for null and for any other type, so equals(null) is
        // false without a separate null check.
        if (!(o instanceof DiagnoseInfo)) {
            return false;
        }
        DiagnoseInfo other = (DiagnoseInfo) o;
        // optional is compared with ==, while the five strings go through Objects.equals, so two
        // instances whose icd is null in both count as equal on that field.
        return optional == other.optional && Objects.equals(icd, other.icd) && Objects.equals(localisation, other.localisation)
                && Objects.equals(date, other.date) && Objects.equals(type, other.type) && Objects.equals(collector, other.collector);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, so equal objects get equal hashes; changing
        // a field after the object is stored in a HashSet leaves it filed under its old hash.
        return Objects.hash(icd, localisation, date, type, collector, optional);
    }
}
