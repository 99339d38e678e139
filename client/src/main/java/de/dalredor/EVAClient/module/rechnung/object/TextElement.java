/*
 * Holds one run of invoice text with its font settings, and fills placeholders in that text at
 * print time. getPrintText stores the client, has initiateVariablePairs build a table of
 * placeholder and value rows from the current date, invoice number and date, patient names and
 * head settings, then replaces every placeholder in the text. The patient lookups and the head
 * settings need the client, so the table can only be built after a client is set. equals and
 * hashCode compare the same seven formatting and text fields.
 */
package de.dalredor.EVAClient.module.rechnung.object;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceUtils;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.Font;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;
import java.util.logging.Level;

public class TextElement {

    private String text;
    private int textSize;
    private String fontStyle;
    private boolean big;
    private boolean italic;
    private boolean underline;
    private boolean stroke;
    private EVAClientInterface evaClient;
    /**
     * Rows of placeholder and replacement, rebuilt on each getPrintText call.
     */
    private String[][] variablePairs;

    /**
     * Defaults to empty, plain 12-point Arial text with no client.
     */
    public TextElement() {
        this.text = "";
        this.textSize = 12;
        this.fontStyle = "Arial";
        this.big = false;
        this.italic = false;
        this.underline = false;
        this.stroke = false;
        this.evaClient = null;
    }

    public TextElement(String text, int textSize, String fontStyle, boolean big, boolean italic, boolean underline, boolean stroke) {
        this.text = text;
        this.textSize = textSize;
        this.fontStyle = fontStyle;
        this.big = big;
        this.italic = italic;
        this.underline = underline;
        this.stroke = stroke;
        this.evaClient = null;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * Maps only big and italic onto AWT font style bits, with big read as bold; underline and
     * stroke are not part of a Font style. For example, big and italic give Font.BOLD +
     * Font.ITALIC, which is 3.
     */
    public int getStyle() {
        if (italic) {
            if (big) {
                return Font.BOLD + Font.ITALIC;
            } else {
                return Font.ITALIC;
            }
        } else {
            if (big) {
                return Font.BOLD;
            } else {
                return Font.PLAIN;
            }
        }
    }

    public boolean isBig() {
        return big;
    }

    public void setBig(boolean big) {
        this.big = big;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isStroke() {
        return stroke;
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
    }

    @Override
    public String toString() {
        // Joins the fields with no separators, so defaults with text "Hallo" give
        // "falsefalsefalsefalse12ArialHallo".
        return String.valueOf(this.big) + String.valueOf(this.italic) + String.valueOf(this.underline) + String.valueOf(this.stroke) + this.textSize + this.fontStyle + this.text;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj.getClass() != this.getClass()) {
            return false;
        } else {
            TextElement te = (TextElement) obj;

            if (!this.text.equals(te.getText())) {
                return false;
            }
            if (this.textSize != te.getTextSize()) {
                return false;
            }
            if (!this.fontStyle.equals(te.getFontStyle())) {
                return false;
            }
            if (this.big != te.isBig()) {
                return false;
            }
            if (this.underline != te.isUnderline()) {
                return false;
            }
            if (this.italic != te.isItalic()) {
                return false;
            }
            if (this.stroke != te.isStroke()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal elements hash alike.
        int hash = 5;
        hash = 47 * hash + Objects.hashCode(this.text);
        hash = 47 * hash + this.textSize;
        hash = 47 * hash + Objects.hashCode(this.fontStyle);
        hash = 47 * hash + (this.big ? 1 : 0);
        hash = 47 * hash + (this.italic ? 1 : 0);
        hash = 47 * hash + (this.underline ? 1 : 0);
        hash = 47 * hash + (this.stroke ? 1 : 0);
        return hash;
    }

    /**
     * Replacements run in table order and each replaces all occurrences, so a value that itself
     * contains a later placeholder is also replaced. rechnungsNummer must not be null, because
     * String.replace rejects a null replacement.
     */
    public String getPrintText(EVAClientInterface evaClient, String rechnungsNummer, String rechnungsDatum, int head) {
        String printText = this.text;
        this.evaClient = evaClient;
        this.initiateVariablePairs(rechnungsNummer, rechnungsDatum, head);

        for (String[] variablePair : this.variablePairs) {
            printText = printText.replace(variablePair[0], variablePair[1]);
        }

        return printText;
    }

    /**
     * Uses the default locale and time zone; "dd.MM.yyyy" gives a two-digit day and month and a
     * four-digit year, joined by dots.
     */
    private String getCurrentDate(String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern(pattern);
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * A missing patient is logged and gives null, which the name getters turn into an empty
     * string. Each name getter calls this separately, so one table build looks the patient up
     * twice.
     */
    private EVAPatient getevaPatient() {
        try {
            return this.evaClient.getEVAConnector().getEVAPatient(this.evaClient.getUCI(), this.evaClient.getPatientID());

        } catch (PatientNotExistentException ex) {
            this.evaClient.getEVAConnector().getLogger().log(Level.WARNING, "EVA-Patient konnte nicht gefunden werden", ex);
        }

        return null;

    }

    /**
     * Remote or Mumps failures are logged and give an empty name.
     */
    private String getPVorname() {
        try {
            EVAPatient patient = this.getevaPatient();
            return patient == null ? "" : patient.getVorname();

        } catch (RemoteException | MumpsExecuteException ex) {
            this.evaClient.getEVAConnector().getLogger().log(Level.WARNING, "Patienten Vorname konnte nicht gefunden werden", ex);
        }

        return "";

    }

    /**
     * Same handling as getPVorname, for the surname.
     */
    private String getPNachname() {
        try {
            EVAPatient patient = this.getevaPatient();
            return patient == null ? "" : patient.getNachname();

        } catch (RemoteException | MumpsExecuteException ex) {
            this.evaClient.getEVAConnector().getLogger().log(Level.WARNING, "Patienten Nachname konnte nicht gefunden werden", ex);
        }

        return "";

    }

    /**
     * evaClient must already be set, as getPrintText does, before this runs. settings needs at
     * least 15 entries (indices 0 to 14, as BGSettings reads them), otherwise building the table
     * throws.
     */
    public void initiateVariablePairs(String rechnungsNummer, String rechnungsDatum, int head) {
        String[] settings = InvoiceMumpsHelper.getBGHeadInformation(this.evaClient, head);
        this.variablePairs = new String[][]{
            {"$DATUM$", this.getCurrentDate("dd.MM.yyyy")},
            {"$RECHNUNGSBLOCK$", "TBD"},
            {"$PVORNAME$", this.getPVorname()},
            {"$PNACHNAME$", this.getPNachname()},
            {"$RNUMMER$", rechnungsNummer},
            {"$RDATUM$", InvoiceUtils.convertMumpsDate(rechnungsDatum)},
            {"$ABS1$", settings[0]},
            {"$ABS2$", settings[1]},
            {"$ABS3$", settings[2]},
            {"$ABS4$", settings[3]},
            {"$ABS5$", settings[4]},
            {"$IK1$", settings[5]},
            {"$IBAN1$", settings[6]},
            {"$BIC1$", settings[7]},
            {"$KONTOINH1$", settings[8]},
            {"$BANK1$", settings[9]},
            {"$IK2$", settings[10]},
            {"$IBAN2$", settings[11]},
            {"$BIC2$", settings[12]},
            {"$BANK2$", settings[14]},};
    }
}
