package de.dalredor.EVAClient.module.chads.persistence;

/**
 * Defaults apply whenever no CHADS parameters are stored. They are text group "N" and the result
 * text prefix.
 */
public class ChadsprmEntity {

    private String textgroup = "N";
    private String text = "CHA2DS2-VASc-Score berechnet. Ergebnis";

    /**
     * @return the textgroup
     */
    public String getTextgroup() {
        return textgroup;
    }

    /**
     * @param textgroup the textgroup to set
     */
    public void setTextgroup(String textgroup) {
        this.textgroup = textgroup;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }
}
