/*
 * Holds one row of the access protocol: setters fill it, the table model reads its fields for
 * columns, text filtering and sorting, and the cell renderer asks it for a tooltip. Most string
 * fields start as empty strings, because getToolTipText tests repositoryUniqueID and insurantID
 * with isEmpty. The ad-hoc fields and accessTime start as null, and null has a meaning for them.
 * getToolTipText chooses among three tooltip forms based on which fields are set.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.accessProtocolTable;

import de.dalredor.EVAClient.module.epa2.util.Constants;

import java.time.LocalDateTime;
import java.util.Arrays;

public class AccessProtocolEntry {

    private String action = "";
    private String documentationAbbreviation = "";
    private String repositoryUniqueID = "";
    private String documentUniqueID = "";
    private String documentTitle = "";
    /**
     * Null means the entry carries no ad-hoc permission, and getToolTipText takes non-null as the
     * trigger for the permission tooltip; the setter stores the given array itself.
     */
    private String[] adHocConfidentialityCodes;
    /**
     * Kept as text and placed in the permission tooltip exactly as stored.
     */
    private String adHocExpirationDate;
    /**
     * May stay null; the table model then shows an empty date and sorts the entry ahead of all
     * dated ones.
     */
    private LocalDateTime accessTime;
    private String insurantID = "";

    public AccessProtocolEntry() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDocumentationAbbreviation() {
        return documentationAbbreviation;
    }

    public void setDocumentationAbbreviation(String documentationAbbreviation) {
        this.documentationAbbreviation = documentationAbbreviation;
    }

    public String getRepositoryUniqueID() {
        return repositoryUniqueID;
    }

    public void setRepositoryUniqueID(String repositoryUniqueID) {
        this.repositoryUniqueID = repositoryUniqueID;
    }

    public String getDocumentUniqueID() {
        return documentUniqueID;
    }

    public void setDocumentUniqueID(String documentUniqueID) {
        this.documentUniqueID = documentUniqueID;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public String[] getAdHocConfidentialityCodes() {
        return adHocConfidentialityCodes;
    }

    public void setAdHocConfidentialityCodes(String[] adHocConfidentialityCodes) {
        this.adHocConfidentialityCodes = adHocConfidentialityCodes;
    }

    public String getAdHocExpirationDate() {
        return adHocExpirationDate;
    }

    public void setAdHocExpirationDate(String adHocExpirationDate) {
        this.adHocExpirationDate = adHocExpirationDate;
    }

    public LocalDateTime getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(LocalDateTime accessTime) {
        this.accessTime = accessTime;
    }

    public String getInsurantID() {
        return insurantID;
    }

    public void setInsurantID(String insurantID) {
        this.insurantID = insurantID;
    }

    /**
     * The checks run in a fixed order: a non-empty repositoryUniqueID gives the document tooltip,
     * then non-null codes give the permission tooltip, then a non-empty insurantID gives a plain
     * line. Otherwise the result is "", which the renderer treats as no tooltip. The html wrapper
     * makes Swing tooltips honour the br breaks.
     */
    public String getToolTipText() {
        if (!repositoryUniqueID.isEmpty()) {
            return "<html>Versicherten-ID: " + insurantID + "<br>RepositoryUniqueID: " + repositoryUniqueID + "<br>DocumentUniqueID: " + documentUniqueID + "</html>";
        } else if (adHocConfidentialityCodes != null) {
            // Copy of the whole array, so that swapping codes for display names below leaves the
            // entry's own array unchanged.
            String[] confidentialityCodeNames = Arrays.copyOfRange(adHocConfidentialityCodes, 0, adHocConfidentialityCodes.length);
            for (int i = 0; i < confidentialityCodeNames.length; i++) {
                // Codes other than the three cases keep their raw text; for example ["PAT", "KTR"]
                // with PATIENT_IS_FEMALE false becomes "Dokumente des Versicherten" and "Dokumente
                // von Kostenträgern".
                switch (confidentialityCodeNames[i]) {
                    case "PAT":
                        confidentialityCodeNames[i] = "Dokumente " + (Constants.PATIENT_IS_FEMALE ? "der Versicherten" : "des Versicherten");
                        break;
                    case "LEI":
                        confidentialityCodeNames[i] = "Dokumente von Leistungserbringerinstitutionen";
                        break;
                    case "KTR":
                        confidentialityCodeNames[i] = "Dokumente von Kostenträgern";
                        break;
                }
            }
            // The join puts a break and an indented dash between names, and the literal before it
            // gives the first name the same prefix, so each name sits on its own indented line.
            return "<html>Versicherten-ID: " + insurantID + "<br>Zugriffsberechtigungen für:<br>&nbsp;&nbsp;&nbsp;&nbsp;– " + String.join("<br>&nbsp;&nbsp;&nbsp;&nbsp;– ", confidentialityCodeNames) + "<br>Auslaufdatum: " + adHocExpirationDate + "</html>";
        } else if (!insurantID.isEmpty()) {
            return "Versicherten-ID: " + insurantID;
        }

        return "";
    }

}
