/*
 * Holds one card's data: owner, mandant ID, card handle and card type are fixed at construction,
 * while terminal name, PIN status and insurant ID can be filled in later through setters.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication;

/**
 * Model for card information provided by konnektor.
 */
public class CardModel {
    private final String owner;
    private final String mandantID;
    private final String cardHandle;
    private final String cardType;
    /**
     * These three start as empty strings, not null, so getters return "" until a setter runs; the
     * setters accept any value, null included.
     */
    private String terminalName = "";
    private String pinStatus = "";
    private String insurantID = "";

    public CardModel(String owner, String mandantID, String cardHandle, String cardType) {
        this.owner = owner;
        this.mandantID = mandantID;
        this.cardHandle = cardHandle;
        this.cardType = cardType;
    }

    public String getOwner() {
        return owner;
    }

    public String getMandantID() {
        return mandantID;
    }

    public String getCardHandle() {
        return cardHandle;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public String getPinStatus() {
        return pinStatus;
    }

    public void setPinStatus(String pinStatus) {
        this.pinStatus = pinStatus;
    }

    public String getInsurantID() {
        return insurantID;
    }

    public void setInsurantID(String insurantID) {
        this.insurantID = insurantID;
    }

    @Override
    public String toString() {
        return owner;
    }
}
