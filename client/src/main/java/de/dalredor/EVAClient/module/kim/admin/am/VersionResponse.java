/*
 * Holds six version strings, each mapped by Genson to the JSON key in its constant through a
 * matching getter and setter. getHtmlTable reads the fields directly and renders them as a six-row
 * HTML table for display. Any field can be null, and the table shows an empty cell for it.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Version des KIM-Clientmoduls.
 */
public class VersionResponse extends StandardResponse
{
    /**
     * These constants are the JSON keys. The display labels in getHtmlTable are separate strings
     * and differ from them.
     */
    public static final String KIM_VERSION = "kimVersion";
    public static final String HERSTELLER = "hersteller";
    public static final String BEZEICHNUNG = "bezeichnung";
    public static final String GIT_VERSION = "gitVersion";
    public static final String GEMATIK_VERSION = "gematikVersion";
    public static final String BUILD_DATE = "buildDate";

    private String kimVersion;
    private String hersteller;
    private String bezeichnung;
    private String gitVersion;
    private String gematikVersion;
    private String buildDate;

    @JsonProperty(KIM_VERSION)
    public String getKimVersion()
    {
        return kimVersion;
    }

    @JsonProperty(KIM_VERSION)
    public void setKimVersion(String kimVersion)
    {
        this.kimVersion = kimVersion;
    }

    @JsonProperty(HERSTELLER)
    public String getHersteller()
    {
        return hersteller;
    }

    @JsonProperty(HERSTELLER)
    public void setHersteller(String hersteller)
    {
        this.hersteller = hersteller;
    }

    @JsonProperty(BEZEICHNUNG)
    public String getBezeichnung()
    {
        return bezeichnung;
    }

    @JsonProperty(BEZEICHNUNG)
    public void setBezeichnung(String bezeichnung)
    {
        this.bezeichnung = bezeichnung;
    }

    @JsonProperty(GIT_VERSION)
    public String getGitVersion()
    {
        return gitVersion;
    }

    @JsonProperty(GIT_VERSION)
    public void setGitVersion(String gitVersion)
    {
        this.gitVersion = gitVersion;
    }

    @JsonProperty(GEMATIK_VERSION)
    public String getGematikVersion()
    {
        return gematikVersion;
    }

    @JsonProperty(GEMATIK_VERSION)
    public void setGematikVersion(String gematikVersion)
    {
        this.gematikVersion = gematikVersion;
    }

    @JsonProperty(BUILD_DATE)
    public String getBuildDate()
    {
        return buildDate;
    }

    @JsonProperty(BUILD_DATE)
    public void setBuildDate(String buildDate)
    {
        this.buildDate = buildDate;
    }

    /**
     * Die Versionsangaben als HTML-Tabelle für die Anzeige.
     */
    public String getHtmlTable()
    {
        // Each pair is a display label and its value, and the array order fixes the row order. For
        // example, buildDate gets the label "Build-Datum".
        String[][] zeilen = { { "KIM-Version", kimVersion }, { "Hersteller", hersteller }, { "Bezeichnung", bezeichnung },
                { "Git-Version", gitVersion }, { "gematik-Version", gematikVersion }, { "Build-Datum", buildDate } };
        // The builder opens both the html and table elements once, and the return statement closes
        // them once after the loop.
        StringBuilder sb = new StringBuilder("<html><table>");
        for (String[] zeile : zeilen)
        {
            // A null value is written as an empty cell, not as the text "null". With kimVersion
            // "1.5" the row reads <tr><td>KIM-Version:</td><td>1.5</td></tr>. Labels and values
            // are appended as they are.
            sb.append("<tr><td>").append(zeile[0]).append(":</td><td>").append(zeile[1] == null ? "" : zeile[1]).append("</td></tr>");
        }
        // With every field null the result still has six rows, each with a label and an empty
        // value cell.
        return sb.append("</table></html>").toString();
    }

}
