/*
 * Holds one person's identity, address and insurance data in nullable fields set through plain
 * setters; only patientId can also be set by a constructor. isEmpty and toString read a small
 * subset of these fields. isEmpty looks only at the identifying ones. toString builds a one-line
 * label, with special text for the NEW_PATIENT marker.
 */
package de.dalredor.EVAClient.module.kim.data;

import java.util.Calendar;

/**
 * Patientendaten einer eEB (Ersatzbescheinigung) oder eines Patienten der Datenbank, die im
 * EEB-Dialog gegenübergestellt werden. patientId ist nur bei Patienten der Datenbank gesetzt.
 */
public class PatientData
{
    /**
     * The value "NEW_PATIENT" is a marker that toString checks for. A null value makes toString
     * return an empty label.
     */
    private String patientId;
    private String family;
    private String given;
    private Calendar birthDate;
    private String postalCode;
    private String city;
    private String gender;
    private String kvid;
    private String ikKasse;
    private String coverageType;
    private Calendar periodStart;
    private Calendar periodEnd;
    private String versichertenart;
    private String besonderePersonengruppe;
    private String dmp;
    private Calendar readDate;

    /**
     * Leerer Datensatz (Eintrag "keine Patientenzuordnung").
     */
    public PatientData()
    {
    }

    /**
     * @param patientId Patientennummer oder "NEW_PATIENT" für einen neu anzulegenden Patienten
     */
    public PatientData(String patientId)
    {
        this.patientId = patientId;
    }

    /**
     * @return true, wenn weder Patientennummer noch Name noch KVID gesetzt sind
     */
    public boolean isEmpty()
    {
        // Address, dates and insurance fields are not checked, so a record holding only a birth
        // date or an insurance number still counts as empty.
        return isBlank(patientId) && isBlank(family) && isBlank(given) && isBlank(kvid);
    }

    private static boolean isBlank(String s)
    {
        // A whitespace-only string is not blank here, unlike with String.isBlank, so " " as a
        // family name makes the record non-empty.
        return s == null || s.isEmpty();
    }

    /**
     * Anzeige in der Auswahlliste.
     */
    @Override
    public String toString()
    {
        // The marker check comes before the null check. Calling equals on the literal handles a
        // null patientId without an exception.
        if ("NEW_PATIENT".equals(patientId))
        {
            return "Neuen Patienten anlegen";
        }
        // A record with names but no patientId still shows as an empty label.
        if (patientId == null)
        {
            return "";
        }
        // A null family name leaves nothing after the colon. For example, patientId "42" with
        // given name "Anna" and no family name gives "42: , Anna".
        StringBuilder sb = new StringBuilder(patientId).append(": ").append(family == null ? "" : family);
        // An empty given name adds no comma, so "42: Meyer" has no trailing separator.
        if (!isBlank(given))
        {
            sb.append(", ").append(given);
        }
        if (birthDate != null)
        {
            // The day, month and year are read from the Calendar's own fields with zero padding,
            // so 15 January 1980 appends " (15.01.1980)".
            sb.append(String.format(" (%1$td.%1$tm.%1$tY)", birthDate));
        }
        return sb.toString();
    }

    public String getPatientId()
    {
        return patientId;
    }

    public void setPatientId(String patientId)
    {
        this.patientId = patientId;
    }

    public String getFamily()
    {
        return family;
    }

    public void setFamily(String family)
    {
        this.family = family;
    }

    public String getGiven()
    {
        return given;
    }

    public void setGiven(String given)
    {
        this.given = given;
    }

    public Calendar getBirthDate()
    {
        return birthDate;
    }

    public void setBirthDate(Calendar birthDate)
    {
        this.birthDate = birthDate;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getGender()
    {
        return gender;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public String getKvid()
    {
        return kvid;
    }

    public void setKvid(String kvid)
    {
        this.kvid = kvid;
    }

    public String getIkKasse()
    {
        return ikKasse;
    }

    public void setIkKasse(String ikKasse)
    {
        this.ikKasse = ikKasse;
    }

    public String getCoverageType()
    {
        return coverageType;
    }

    public void setCoverageType(String coverageType)
    {
        this.coverageType = coverageType;
    }

    public Calendar getPeriodStart()
    {
        return periodStart;
    }

    public void setPeriodStart(Calendar periodStart)
    {
        this.periodStart = periodStart;
    }

    public Calendar getPeriodEnd()
    {
        return periodEnd;
    }

    public void setPeriodEnd(Calendar periodEnd)
    {
        this.periodEnd = periodEnd;
    }

    public String getVersichertenart()
    {
        return versichertenart;
    }

    public void setVersichertenart(String versichertenart)
    {
        this.versichertenart = versichertenart;
    }

    public String getBesonderePersonengruppe()
    {
        return besonderePersonengruppe;
    }

    public void setBesonderePersonengruppe(String besonderePersonengruppe)
    {
        this.besonderePersonengruppe = besonderePersonengruppe;
    }

    public String getDmp()
    {
        return dmp;
    }

    public void setDmp(String dmp)
    {
        this.dmp = dmp;
    }

    public Calendar getReadDate()
    {
        return readDate;
    }

    public void setReadDate(Calendar readDate)
    {
        this.readDate = readDate;
    }
}
