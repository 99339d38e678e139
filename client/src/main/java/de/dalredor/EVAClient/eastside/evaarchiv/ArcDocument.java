/*
 * Plain mutable record holding one archived document's attributes for the panel's table and launch
 * call. Strings start empty, except dbIndex "-1" and pages "0"; patId starts at -1 and both Date
 * fields start null.
 */
package de.dalredor.EVAClient.eastside.evaarchiv;

import java.util.Date;

public class ArcDocument
{
    public String dbIndex = "-1";
    public String description = "";
    public String docType = "";
    public String docTypeHasReadConfirmation = "";
    public Date docDate;
    public String sender = "";
    public Date timestamp;
    public String pages = "0";
    public String acronym = "";
    public String medicalAttendant = "";
    public String readTimestamp = "";
    public String readAcronym = "";
    public String uci = "";
    public long patId = -1;
    public String epaStatus = "";
    public String epaIsStigmatizing = "";
    public String epaIsGenomeTest = "";
    public String epaIsDiscussionNecessary = "";
}
