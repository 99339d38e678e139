/*
 * Holds one set of readings as plain strings: a date, a time, three values, an average and an eye.
 * Nothing is parsed or checked when a setter stores a value. Date and time are only interpreted on
 * demand, when one of the date-time getters combines them. Those getters expect the date as
 * dd.MM.yyyy and the time as hours and minutes. Equality and hashing cover all seven fields, so
 * two objects match only when every string matches exactly.
 */
package de.dalredor.EVAClient.module.augenmedizin.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;

/**
 * Hilfsobject fuer die Werte des AugeninnenDruck.
 */
public class AIDValues {

    /**
     * Must be in dd.MM.yyyy form for getDateTime and getDateTimeAsDate to parse it.
     */
    private String valueDate;
    /**
     * Hours and minutes separated by '.' or ':', e.g. "14.30"; if null, the three date-time
     * getters throw a NullPointerException.
     */
    private String valueTime;
    private String value1;
    private String value2;
    private String value3;
    private String valueAverage;
    private String auge;

    public String getAuge() {
        return auge;
    }

    public void setAuge(String auge) {
        this.auge = auge;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order that equals compares them; Objects.hashCode maps null
        // fields to 0.
        int hash = 3;
        hash = 59 * hash + Objects.hashCode(this.valueDate);
        hash = 59 * hash + Objects.hashCode(this.valueTime);
        hash = 59 * hash + Objects.hashCode(this.value1);
        hash = 59 * hash + Objects.hashCode(this.value2);
        hash = 59 * hash + Objects.hashCode(this.value3);
        hash = 59 * hash + Objects.hashCode(this.valueAverage);
        hash = 59 * hash + Objects.hashCode(this.auge);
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
        // Strings are compared literally, so "1,5" and "1.5" count as different values.
        final AIDValues other = (AIDValues) obj;
        if (!Objects.equals(this.valueDate, other.valueDate)) {
            return false;
        }
        if (!Objects.equals(this.valueTime, other.valueTime)) {
            return false;
        }
        if (!Objects.equals(this.value1, other.value1)) {
            return false;
        }
        if (!Objects.equals(this.value2, other.value2)) {
            return false;
        }
        if (!Objects.equals(this.value3, other.value3)) {
            return false;
        }
        if (!Objects.equals(this.valueAverage, other.valueAverage)) {
            return false;
        }
        return Objects.equals(this.auge, other.auge);
    }

    public String getValueDate() {
        return valueDate;
    }

    public String getValueTime() {
        return valueTime;
    }

    /**
     * Plain concatenation with no conversion; a null field comes out as the text "null".
     */
    public String getValueDateTime() {
        return valueDate + " " + valueTime;
    }

    public String getValue1() {
        return value1;
    }

    public String getValue2() {
        return value2;
    }

    public String getValue3() {
        return value3;
    }

    public String getValueAverage() {
        return valueAverage;
    }

    public void setValueDate(String valueDate) {
        this.valueDate = valueDate;

    }

    public void setValueTime(String valueTime) {
        this.valueTime = valueTime;

    }

    public void setValue1(String value1) {
        this.value1 = value1;

    }

    public void setValue2(String value2) {
        this.value2 = value2;

    }

    public void setValue3(String value3) {
        this.value3 = value3;

    }

    public void setValueAverage(String valueAverage) {
        this.valueAverage = valueAverage;
    }

    /**
     * Liefert Datum und Uhrzeit als LocalDateTime
     *
     * @throws ParseException
     */
    public LocalDateTime getDateTime() throws ParseException {
        // Seconds are appended because the pattern requires them; e.g. time "14.30" becomes
        // "14:30:00" before parsing.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
        String tmp = valueDate + " " + valueTime.replace(".", ":") + ":00";
        LocalDateTime date = LocalDateTime.parse(tmp, formatter);

        return date;
    }

    /**
     * Liefert Datum und Uhrzeit als Date
     *
     * @throws ParseException
     */
    public Date getDateTimeAsDate() throws ParseException {
        // A new formatter is built on each call rather than one being shared, since
        // SimpleDateFormat keeps mutable state.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String tmp = valueDate + " " + valueTime.replace(".", ":");

        return formatter.parse(tmp);
    }

    /**
     * Liefert Datum und Uhrzeit als String
     *
     * @throws ParseException
     */
    public String getDateTimeStr() throws ParseException {

        // Same joined text as getValueDateTime, except that '.' in the time is turned into ':'.
        String tmp = valueDate + " " + valueTime.replace(".", ":");

        return tmp;
    }
}
