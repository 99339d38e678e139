/*
 * Models one recall record for a patient, holding identifiers, creation and due dates, contact
 * history, recall type, note, status, contact method, chosen calendar, and the patient's name and
 * birth date. It is a mutable bean with no validation, and every getter returns the stored value
 * or reference unchanged. Its status and kontaktmethode fields tie it to the two enums of this
 * package.
 */
package de.dalredor.EVAClient.module.recall.util;

import java.time.LocalDateTime;

public class Recalleintrag {

    /**
     * primaryID is a String while patientID and recallID are numeric. Nothing in this class checks
     * any of them for uniqueness.
     */
    private String primaryID;
    private long patientID;
    private int recallID;
    /**
     * All five date fields are LocalDateTime, so even the birth date carries a time-of-day part.
     */
    private LocalDateTime erstellDatum;
    private LocalDateTime faelligkeitsDatum;
    private LocalDateTime letzteKontaktaufnahme;
    private LocalDateTime zugeordneterTermin;
    private String recallart;
    private String bemerkung;
    /**
     * This is 0 when the short constructor is used, and this class never increments it; callers
     * set it through setKontaktversucheAnzahl.
     */
    private int kontaktversucheAnzahl;
    private Status status;
    private Kontaktmethode kontaktmethode;
    private String ausgewaehlterTerminkalender;
    private String name;
    private LocalDateTime geburtsDatum;

    /**
     * The short form sets only the three IDs, the creation time, the name and the birth date. All
     * other dates, recallart, bemerkung and ausgewaehlterTerminkalender stay null, and so do
     * status and kontaktmethode rather than taking their DEFAULT constants; kontaktversucheAnzahl
     * is 0. Code that reads status or kontaktmethode from such an entry must handle null.
     */
    public Recalleintrag(String primaryID, long patientID, int recallID, LocalDateTime erstellDatum, String name, LocalDateTime geburtsdatum) {
        this.primaryID = primaryID;
        this.patientID = patientID;
        this.recallID = recallID;
        this.erstellDatum = erstellDatum;
        this.name = name;
        this.geburtsDatum = geburtsdatum;
    }

    /**
     * The full form takes every field in declaration order. Any argument, including the enums, may
     * be null, because nothing is checked.
     */
    public Recalleintrag(String primaryID, long patientID, int recallID, LocalDateTime erstellDatum, LocalDateTime faelligkeitsDatum, LocalDateTime letzteKontaktaufnahme, LocalDateTime zugeordneterTermin, String recallart, String bemerkung, int kontaktversucheAnzahl, Status status, Kontaktmethode kontaktmethode, String ausgewaehlterTerminkalender, String name, LocalDateTime geburtsDatum) {
        this.primaryID = primaryID;
        this.patientID = patientID;
        this.recallID = recallID;
        this.erstellDatum = erstellDatum;
        this.faelligkeitsDatum = faelligkeitsDatum;
        this.letzteKontaktaufnahme = letzteKontaktaufnahme;
        this.zugeordneterTermin = zugeordneterTermin;
        this.recallart = recallart;
        this.bemerkung = bemerkung;
        this.kontaktversucheAnzahl = kontaktversucheAnzahl;
        this.status = status;
        this.kontaktmethode = kontaktmethode;
        this.ausgewaehlterTerminkalender = ausgewaehlterTerminkalender;
        this.name = name;
        this.geburtsDatum = geburtsDatum;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public long getPatientID() {
        return patientID;
    }

    public void setPatientID(long patientID) {
        this.patientID = patientID;
    }

    public int getRecallID() {
        return recallID;
    }

    public void setRecallID(int recallID) {
        this.recallID = recallID;
    }

    public LocalDateTime getErstellDatum() {
        return erstellDatum;
    }

    public void setErstellDatum(LocalDateTime erstellDatum) {
        this.erstellDatum = erstellDatum;
    }

    public LocalDateTime getFaelligkeitsDatum() {
        return faelligkeitsDatum;
    }

    public void setFaelligkeitsDatum(LocalDateTime faelligkeitsDatum) {
        this.faelligkeitsDatum = faelligkeitsDatum;
    }

    public LocalDateTime getLetzteKontaktaufnahme() {
        return letzteKontaktaufnahme;
    }

    public void setLetzteKontaktaufnahme(LocalDateTime letzteKontaktaufnahme) {
        this.letzteKontaktaufnahme = letzteKontaktaufnahme;
    }

    public LocalDateTime getZugeordneterTermin() {
        return zugeordneterTermin;
    }

    public void setZugeordneterTermin(LocalDateTime zugeordneterTermin) {
        this.zugeordneterTermin = zugeordneterTermin;
    }

    public String getRecallart() {
        return recallart;
    }

    public void setRecallart(String recallart) {
        this.recallart = recallart;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public int getKontaktversucheAnzahl() {
        return kontaktversucheAnzahl;
    }

    public void setKontaktversucheAnzahl(int kontaktversucheAnzahl) {
        this.kontaktversucheAnzahl = kontaktversucheAnzahl;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Kontaktmethode getKontaktmethode() {
        return kontaktmethode;
    }

    public void setKontaktmethode(Kontaktmethode kontaktmethode) {
        this.kontaktmethode = kontaktmethode;
    }

    public String getAusgewaehlterTerminkalender() {
        return ausgewaehlterTerminkalender;
    }

    public void setAusgewaehlterTerminkalender(String ausgewaehlterTerminkalender) {
        this.ausgewaehlterTerminkalender = ausgewaehlterTerminkalender;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /**
     * The accessors are named getGeburtsdatum and setGeburtsdatum while the field is geburtsDatum,
     * so bean-based tools see the property as geburtsdatum.
     */
    public LocalDateTime getGeburtsdatum() {
        return geburtsDatum;
    }

    public void setGeburtsdatum(LocalDateTime geburtsdatum) {
        this.geburtsDatum = geburtsdatum;
    }

    @Override
    public String toString() {
        // Concatenates the fields from primaryID through ausgewaehlterTerminkalender in
        // declaration order; name and geburtsDatum are not included. Enums appear by constant
        // name, such as status=PHONED, because neither enum overrides toString, and null fields
        // print as null.
        return "Recalleintrag{" +
                "primaryID=" + primaryID +
                ", patientID=" + patientID +
                ", recallID=" + recallID +
                ", erstellDatum=" + erstellDatum +
                ", faelligkeitsDatum=" + faelligkeitsDatum +
                ", letzteKontaktaufnahme=" + letzteKontaktaufnahme +
                ", zugeordneterTermin=" + zugeordneterTermin +
                ", recallart=" + recallart +
                ", bemerkung=" + bemerkung +
                ", kontaktversucheAnzahl=" + kontaktversucheAnzahl +
                ", status=" + status +
                ", kontaktmethode=" + kontaktmethode +
                ", ausgewaehlterTerminkalender=" + ausgewaehlterTerminkalender +
                '}';
    }
}
