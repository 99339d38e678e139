/*
 * Holds the data of one prescription as loaded for display. The constructor fills every field.
 * Only lanr, versand, flowtype, printer, recipient and arzteintrag can be changed afterwards,
 * through setters. ERezeptTableModel reads these values through the getters to build its table
 * cells, and keys its lookup map by dbIndex. Calendar and Arzteintrag values are kept and returned
 * by reference, so changing one of them from outside also changes what this object reports.
 */
package de.dalredor.EVAClient.eastside.erezept;

import de.dalredor.EVAClient.helpers.Arzteintrag;

import java.util.Calendar;

public class ERezept {
    /**
     * ERezeptTableModel uses this as the key of its index map, so two prescriptions with the same
     * value overwrite each other there.
     */
    private long dbIndex;
    /**
     * The table maps "169", "209" and "162" to labels in its Typ column; null or any other value
     * shows as "eRP".
     */
    private String flowtype;
    /**
     * The table shows "RP", "PRP" and "RPG" as distinct colored icons; null or any other value
     * gets a white icon.
     */
    private String formularArt;
    private long patientId;
    private String patientName;
    private String betreuer;
    private String rezeptIndex;
    private String bsnr;
    private String lanr;
    private Calendar created;
    private Calendar signed;
    private String signer;
    private Calendar activated;
    private Calendar aborted;
    private String eRezeptId;
    private String taskId;
    private String accessCode;
    /**
     * The table maps "1" to "4" to fixed option labels; any other value, including null, is shown
     * as "Formular " followed by the value.
     */
    private String versand;
    private String printer;
    private String recipient;
    private String pzn;
    private String medikamentName;
    private String type;
    private Arzteintrag arzteintrag;
    private Arzteintrag ausbildereintrag;
    /**
     * When this is null or empty, the table shows the no-card icon in the eGK column.
     */
    private String einlesetag;
    private String creator;
    private String dosis;
    private boolean autidem;
    private String note;
    /**
     * Kept as text. The table prefixes the drug name only when the value is all digits and greater
     * than one; for example "3" gives "3x " plus the name.
     */
    private String quantity;
    /**
     * Any non-empty value makes the table show the medication plan icon.
     */
    private String mediplanIndex;
    private String erpError;

    /**
     * The parameter flowType is stored in the field flowtype. No argument is checked, so every
     * reference may be null, and the table tolerates null for the coded fields it switches on.
     */
    public ERezept(long dbIndex, String flowType, String formularArt, long patientId, String patientName,
            String betreuer, String rezeptIndex, String bsnr, String lanr, Calendar created, Calendar signed,
            String signer, Calendar activated, Calendar aborted, String eRezeptId, String taskId, String accessCode,
            String versand, String printer, String recipient, String pzn, String medikamentName, String type,
            Arzteintrag arzteintrag, Arzteintrag ausbildereintrag, String einlesetag, String creator, String dosis,
            boolean autidem, String note, String quantity, String mediplanIndex, String erpError) {
        super();
        this.dbIndex = dbIndex;
        this.flowtype = flowType;
        this.formularArt = formularArt;
        this.patientId = patientId;
        this.patientName = patientName;
        this.betreuer = betreuer;
        this.rezeptIndex = rezeptIndex;
        this.bsnr = bsnr;
        this.lanr = lanr;
        this.created = created;
        this.signed = signed;
        this.signer = signer;
        this.activated = activated;
        this.aborted = aborted;
        this.eRezeptId = eRezeptId;
        this.taskId = taskId;
        this.accessCode = accessCode;
        this.versand = versand;
        this.printer = printer;
        this.recipient = recipient;
        this.pzn = pzn;
        this.medikamentName = medikamentName;
        this.type = type;
        this.arzteintrag = arzteintrag;
        this.ausbildereintrag = ausbildereintrag;
        this.einlesetag = einlesetag;
        this.creator = creator;
        this.dosis = dosis;
        this.autidem = autidem;
        this.note = note;
        this.quantity = quantity;
        this.mediplanIndex = mediplanIndex;
        this.erpError = erpError;
    }

    public long getPatientId() {
        return patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getBetreuer() {
        return betreuer;
    }

    public String getBsnr() {
        return bsnr;
    }

    public String getLanr() {
        return lanr;
    }

    /**
     * Changing this, or any value through another setter here, does not notify the table model;
     * the view only shows the new value after the model fires a change event or the table
     * repaints.
     */
    public void setLanr(String lanr) {
        this.lanr = lanr;
    }

    /**
     * Returns the stored Calendar itself, so modifying it alters this prescription's creation
     * time; the same holds for the other Calendar getters.
     */
    public Calendar getCreated() {
        return created;
    }

    public Calendar getSigned() {
        return signed;
    }

    public Calendar getActivated() {
        return activated;
    }

    public Calendar getAborted() {
        return aborted;
    }

    /**
     * The table shows this value in its "signiert" column and colors it red when it equals "kein
     * eRezept".
     */
    public String getSigner() {
        return signer;
    }

    public String geteRezeptId() {
        return eRezeptId;
    }

    public String getFormularArt() {
        return this.formularArt;
    }

    public String getRezeptIndex() {
        return this.rezeptIndex;
    }

    public long getDbIndex() {
        return dbIndex;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getVersand() {
        return versand;
    }

    public void setVersand(String versand) {
        this.versand = versand;
    }

    public String getFlowType() {
        return flowtype;
    }

    public void setFlowType(String flowtype) {
        this.flowtype = flowtype;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public Arzteintrag getArzteintrag() {
        return arzteintrag;
    }

    public void setArzteintrag(Arzteintrag arzteintrag) {
        this.arzteintrag = arzteintrag;
    }

    public Arzteintrag getAusbildereintrag() {
        return ausbildereintrag;
    }

    public String getMedikamentName() {
        return medikamentName;
    }

    public String getType() {
        return type;
    }

    public String getEinlesetag() {
        return einlesetag;
    }

    public String getCreator() {
        return creator;
    }

    public String getDosis() {
        return dosis;
    }

    /**
     * Shown in the table as "X" when true and as an empty cell otherwise.
     */
    public boolean isAutidem() {
        return autidem;
    }

    public String getNote() {
        return note;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getMediplanIndex() {
        return mediplanIndex;
    }

    public String getErpError() {
        return erpError;
    }

    public String getPzn() {
        return pzn;
    }
}
