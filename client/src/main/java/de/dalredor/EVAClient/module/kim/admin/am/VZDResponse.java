/*
 * Holds a directory entry as returned by the service: the same twelve text fields as VZDRequest
 * plus a list of certificates. Each value is bound by Genson to the key in its constant, named on
 * both getter and setter. The key strings are declared here separately from VZDRequest, so
 * changing a key in one class does not change it in the other. All fields start as null, and the
 * setters store what they are given with no checks.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Eintrag des Benutzerkontos im VZD mit seinen Zertifikaten (DER).
 */
public class VZDResponse extends StandardResponse
{
    /**
     * These strings are the JSON keys. Each one is used on one getter and one setter below.
     */
    public static final String SUBJECT = "subject";
    public static final String COMMON_NAME = "commonName";
    public static final String DISPLAY_NAME = "displayName";
    public static final String GIVEN_NAME = "givenName";
    public static final String SURNAME = "surname";
    public static final String TITLE = "title";
    public static final String ORGANIZATION = "organization";
    public static final String OTHER_NAME = "otherName";
    public static final String POSTAL_CODE = "postalCode";
    public static final String LOCALITY_NAME = "localityName";
    public static final String STATE_OR_PROVINCE_NAME = "stateOrProvinceName";
    public static final String STREET_ADDRESS = "streetAddress";
    /**
     * The outer array index picks a certificate, and the inner array holds that certificate's
     * bytes.
     */
    public static final String X509_CERTIFICATES = "x509Certificates";

    /**
     * The fields stay null for any key missing from the parsed response, so callers should check
     * for null before use.
     */
    private String subject;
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
     * This starts as null, not as an empty array, so code that loops over the certificates must
     * handle null.
     */
    private byte[][] x509Certificates;

    @JsonProperty(SUBJECT)
    public String getSubject()
    {
        return subject;
    }

    @JsonProperty(SUBJECT)
    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    @JsonProperty(COMMON_NAME)
    public String getCommonName()
    {
        return commonName;
    }

    @JsonProperty(COMMON_NAME)
    public void setCommonName(String commonName)
    {
        this.commonName = commonName;
    }

    @JsonProperty(DISPLAY_NAME)
    public String getDisplayName()
    {
        return displayName;
    }

    @JsonProperty(DISPLAY_NAME)
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    @JsonProperty(GIVEN_NAME)
    public String getGivenName()
    {
        return givenName;
    }

    @JsonProperty(GIVEN_NAME)
    public void setGivenName(String givenName)
    {
        this.givenName = givenName;
    }

    @JsonProperty(SURNAME)
    public String getSurname()
    {
        return surname;
    }

    @JsonProperty(SURNAME)
    public void setSurname(String surname)
    {
        this.surname = surname;
    }

    @JsonProperty(TITLE)
    public String getTitle()
    {
        return title;
    }

    @JsonProperty(TITLE)
    public void setTitle(String title)
    {
        this.title = title;
    }

    @JsonProperty(ORGANIZATION)
    public String getOrganization()
    {
        return organization;
    }

    @JsonProperty(ORGANIZATION)
    public void setOrganization(String organization)
    {
        this.organization = organization;
    }

    @JsonProperty(OTHER_NAME)
    public String getOtherName()
    {
        return otherName;
    }

    @JsonProperty(OTHER_NAME)
    public void setOtherName(String otherName)
    {
        this.otherName = otherName;
    }

    @JsonProperty(POSTAL_CODE)
    public String getPostalCode()
    {
        return postalCode;
    }

    @JsonProperty(POSTAL_CODE)
    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    @JsonProperty(LOCALITY_NAME)
    public String getLocalityName()
    {
        return localityName;
    }

    @JsonProperty(LOCALITY_NAME)
    public void setLocalityName(String localityName)
    {
        this.localityName = localityName;
    }

    @JsonProperty(STATE_OR_PROVINCE_NAME)
    public String getStateOrProvinceName()
    {
        return stateOrProvinceName;
    }

    @JsonProperty(STATE_OR_PROVINCE_NAME)
    public void setStateOrProvinceName(String stateOrProvinceName)
    {
        this.stateOrProvinceName = stateOrProvinceName;
    }

    @JsonProperty(STREET_ADDRESS)
    public String getStreetAddress()
    {
        return streetAddress;
    }

    @JsonProperty(STREET_ADDRESS)
    public void setStreetAddress(String streetAddress)
    {
        this.streetAddress = streetAddress;
    }

    @JsonProperty(X509_CERTIFICATES)
    public byte[][] getX509Certificates()
    {
        // Returns the stored array itself, not a copy, so writing into an inner array changes this
        // response.
        return x509Certificates;
    }

    @JsonProperty(X509_CERTIFICATES)
    public void setX509Certificates(byte[][] x509Certificates)
    {
        // Stores the caller's array reference, so later changes made by the caller show through
        // the getter.
        this.x509Certificates = x509Certificates;
    }
}
