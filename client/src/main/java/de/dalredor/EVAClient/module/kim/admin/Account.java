/*
 * Holds one KIM account's settings as a plain mutable bean. The constructor fixes only the index;
 * every other field starts as null, or false for active, until a setter fills it. Getters and
 * setters read and write their field directly with no checks, so empty, null or duplicate values
 * are stored as given. The two Calendar fields are kept by reference: a caller that changes a
 * Calendar it passed in or got back also changes this account's value.
 */
package de.dalredor.EVAClient.module.kim.admin;

import java.util.Calendar;

/**
 * Ein KIM-Benutzerkonto, wie es unter ^PRM("TI","KIM","account",index) gespeichert ist:
 * Aufrufkontext, Karte, Konnektor, Status, Abwesenheitsnotiz und die Angaben des VZD-Eintrags.
 */
public class Account
{
    private String username;
    /**
     * userId through clientSystemId are independent strings with no defaults, and nothing checks
     * that they form a complete call context, so a partly filled account can exist.
     */
    private String userId;
    private String mandantId;
    private String workplaceId;
    private String clientSystemId;
    /**
     * cardHandle and iccsn are stored separately; setting one neither updates nor clears the
     * other.
     */
    private String cardHandle;
    private String iccsn;
    private String telematikId;
    private String konnektorManufacturer;
    private String konnektorSerial;
    /**
     * state is free text and active is a separate flag. Neither setter looks at the other, so an
     * account can hold any combination of the two.
     */
    private String state;
    private boolean active;
    /**
     * validFrom and validTo may be null and are not compared with each other, so a validTo before
     * validFrom is accepted.
     */
    private Calendar validFrom;
    private Calendar validTo;
    private String message;
    private String subject;
    /**
     * displayName is stored on its own and is never built from givenName, surname or title, so
     * changing those leaves it as it was.
     */
    private String commonName;
    private String displayName;
    private String givenName;
    private String surname;
    private String title;
    private String organization;
    private String otherName;
    private String postalCode;
    private String localityName;
    private String stateOrProvinceName;
    private String streetAddress;

    /**
     * index is final and has no setter, so an Account stays bound to the slot it was built for.
     * Moving it to another slot means creating a new instance and copying the other fields.
     */
    private final int index;

    /**
     * @param index Index des Kontos unter ^PRM("TI","KIM","account")
     */
    public Account(int index)
    {
        this.index = index;
    }

    /**
     * Returns the number given to the constructor without a range check, so zero or negative
     * values come back unchanged.
     */
    public int getIndex()
    {
        return index;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getMandantId()
    {
        return mandantId;
    }

    public void setMandantId(String mandantId)
    {
        this.mandantId = mandantId;
    }

    public String getWorkplaceId()
    {
        return workplaceId;
    }

    public void setWorkplaceId(String workplaceId)
    {
        this.workplaceId = workplaceId;
    }

    public String getClientSystemId()
    {
        return clientSystemId;
    }

    public void setClientSystemId(String clientSystemId)
    {
        this.clientSystemId = clientSystemId;
    }

    public String getCardHandle()
    {
        return cardHandle;
    }

    public void setCardHandle(String cardHandle)
    {
        this.cardHandle = cardHandle;
    }

    public String getIccsn()
    {
        return iccsn;
    }

    public void setIccsn(String iccsn)
    {
        this.iccsn = iccsn;
    }

    public String getTelematikId()
    {
        return telematikId;
    }

    public void setTelematikId(String telematikId)
    {
        this.telematikId = telematikId;
    }

    public String getKonnektorManufacturer()
    {
        return konnektorManufacturer;
    }

    public void setKonnektorManufacturer(String konnektorManufacturer)
    {
        this.konnektorManufacturer = konnektorManufacturer;
    }

    public String getKonnektorSerial()
    {
        return konnektorSerial;
    }

    public void setKonnektorSerial(String konnektorSerial)
    {
        this.konnektorSerial = konnektorSerial;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public Calendar getValidFrom()
    {
        return validFrom;
    }

    /**
     * Stores the caller's Calendar object itself, and getValidFrom hands the same object back, so
     * later changes to it on either side show up here.
     */
    public void setValidFrom(Calendar validFrom)
    {
        this.validFrom = validFrom;
    }

    public Calendar getValidTo()
    {
        return validTo;
    }

    public void setValidTo(Calendar validTo)
    {
        this.validTo = validTo;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getCommonName()
    {
        return commonName;
    }

    public void setCommonName(String commonName)
    {
        this.commonName = commonName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getGivenName()
    {
        return givenName;
    }

    public void setGivenName(String givenName)
    {
        this.givenName = givenName;
    }

    public String getSurname()
    {
        return surname;
    }

    public void setSurname(String surname)
    {
        this.surname = surname;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getOrganization()
    {
        return organization;
    }

    public void setOrganization(String organization)
    {
        this.organization = organization;
    }

    public String getOtherName()
    {
        return otherName;
    }

    public void setOtherName(String otherName)
    {
        this.otherName = otherName;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public String getLocalityName()
    {
        return localityName;
    }

    public void setLocalityName(String localityName)
    {
        this.localityName = localityName;
    }

    public String getStateOrProvinceName()
    {
        return stateOrProvinceName;
    }

    public void setStateOrProvinceName(String stateOrProvinceName)
    {
        this.stateOrProvinceName = stateOrProvinceName;
    }

    public String getStreetAddress()
    {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress)
    {
        this.streetAddress = streetAddress;
    }
}
