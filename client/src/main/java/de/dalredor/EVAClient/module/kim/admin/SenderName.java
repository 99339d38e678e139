/*
 * Holds one stored sender name of an account together with its position index, as a mutable pair
 * with getters and setters and no checks on either value.
 */
package de.dalredor.EVAClient.module.kim.admin;

/**
 * Gespeicherter Absendername eines Benutzerkontos (^PRM("TI","KIM","account",id,"senderNames",index)).
 */
public class SenderName
{
    private int index;
    private String senderName;

    public SenderName(int index, String senderName)
    {
        this.index = index;
        this.senderName = senderName;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public String getSenderName()
    {
        return senderName;
    }

    public void setSenderName(String senderName)
    {
        this.senderName = senderName;
    }
}
