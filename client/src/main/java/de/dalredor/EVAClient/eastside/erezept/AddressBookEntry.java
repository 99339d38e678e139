/*
 * Holds one address book record: the constructor stores all twelve values and the getters hand
 * back the stored values unchanged. There are no setters, so the only way to change an entry is to
 * build a new one.
 */
package de.dalredor.EVAClient.eastside.erezept;

public class AddressBookEntry {
    private long dbIndex;
    private String displayName;
    private String streetAddress;
    private String postalCode;
    private String localityName;
    private String[] mailAddresses;
    private String preferredMail;
    private String organization;
    private String stateOrProvinceName;
    private String telematikId;
    private String lastCheck;
    private String lastResult;

    /**
     * Performs no validation, so any argument may be null. The mailAddresses array is stored as
     * the caller's own reference, not as a copy.
     */
    public AddressBookEntry(long dbIndex, String displayName, String streetAddress, String postalCode,
            String localityName, String[] mailAddresses, String preferredMail, String organization,
            String stateOrProvinceName, String telematikId, String lastCheck, String lastResult) {
        super();
        this.dbIndex = dbIndex;
        this.displayName = displayName;
        this.streetAddress = streetAddress;
        this.postalCode = postalCode;
        this.localityName = localityName;
        this.mailAddresses = mailAddresses;
        this.preferredMail = preferredMail;
        this.organization = organization;
        this.stateOrProvinceName = stateOrProvinceName;
        this.telematikId = telematikId;
        this.lastCheck = lastCheck;
        this.lastResult = lastResult;
    }

    public long getDbIndex() {
        return dbIndex;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getLocalityName() {
        return localityName;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this entry, and so
     * does any later change to the array originally passed to the constructor.
     */
    public String[] getMailAddresses() {
        return mailAddresses;
    }

    public String getOrganization() {
        return organization;
    }

    public String getStateOrProvinceName() {
        return stateOrProvinceName;
    }

    public String getTelematikId() {
        return telematikId;
    }

    public String getPreferredMail() {
        return preferredMail;
    }
}
