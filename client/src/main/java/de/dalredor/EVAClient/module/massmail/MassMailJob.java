/*
 * Holds the client-side state of one mass-mail job, keyed by UCI and job ID: its lifecycle status,
 * sent/error/total counters, owner and origin data, time stamps kept as $HOROLOG strings, and the
 * mail settings. Every mutable field is volatile, so a write from one thread is seen by readers on
 * others, but a change spanning several fields is not applied as one step. Status text is
 * exchanged as lowercase names through toGlobal and fromGlobal. isActive and isDeferred derive
 * their answers from the status and the resume time rather than from stored flags.
 */
package de.dalredor.EVAClient.module.massmail;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import welvedor.MassMailZIPMode;

import java.util.List;

/**
 * Serienmailjob.
 * <p>
 * Die Status <b>Anhänge werden erzeugt</b>, <b>Wartet auf Start</b>, <b>Wird gesendet</b> und <b>Pausiert</b> sind aktiv.
 * Die Status <b>Abgebrochen</b> und <b>Abgeschlossen</b> sind fertig.
 */
public class MassMailJob {

    /**
     * UCI-Name
     */
    private final String uci;

    /**
     * JobID
     */
    private final String jobID;

    /**
     * Job lifecycle. Only PREPARE, READY, RUNNING and PAUSED count as active in isActive; INIT and
     * UNKNOWN are neither active nor among the finished states named in the class comment.
     */
    public static enum Status {
        INIT,           // wird konfiguriert
        PREPARE,        // die Anhänge werden erzeugt
        READY,          // wartet auf Start
        RUNNING,        // wird gesendet
        PAUSED,         // pausiert
        CANCELED,       // abgebrochen
        FINISHED,       // abgeschlossen
        UNKNOWN;        // unbekannt

        /**
         * Compares the text with each constant name ignoring case, so "Running" and "RUNNING" both
         * give RUNNING; null or any unmatched text falls through to UNKNOWN instead of throwing.
         */
        public static Status fromGlobal(String value) {
            for (Status status : values()) {
                if (status.name().equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return UNKNOWN;
        }

        /**
         * Counterpart of fromGlobal: RUNNING becomes "running", which fromGlobal maps back to
         * RUNNING.
         */
        public String toGlobal() {
            return name().toLowerCase();
        }

        /**
         * @return die deutsche Anzeigebezeichnung des Status, sonst {@link Status#name()}.
         */
        public String getDisplayName() {
            // The default branch is reached only by UNKNOWN, which is shown by its raw name
            // "UNKNOWN".
            return switch (this) {
                case INIT -> "Wird konfiguriert";
                case PREPARE -> "Anhänge werden erzeugt";
                case READY -> "Wartet auf Start";
                case RUNNING -> "Wird gesendet";
                case PAUSED -> "Pausiert";
                case CANCELED -> "Abgebrochen";
                case FINISHED -> "Abgeschlossen";
                default -> name();
            };
        }
    }

    //region Daten
    private volatile String description = "";
    /**
     * Starts as UNKNOWN, so a freshly built job is neither active nor finished until a status is
     * set.
     */
    private volatile Status status = Status.UNKNOWN;
    private volatile int sentCount; // Anzahl der gesendeten Mails
    private volatile int errorCount; // Anzahl der Fehler
    private volatile int totalCount; // Gesamtanzahl
    private volatile String ownerRandomID = "";
    private volatile boolean ownerStale; // Owner veraltet
    private volatile String originWorkplaceID = "";
    private volatile String originIdent = "";
    /**
     * Empty until set; horologToMillis turns an empty stamp into 0.
     */
    private volatile String startTimeHorolog = "";
    private volatile String endTimeHorolog = "";
    // zuletzt gesetzter Status
    private volatile String statusTimeHorolog = "";
    private volatile String statusIdent = "";
    private volatile String statusEIO = "";

    // Zeitpunkt, bis zu dem der Job zurückgestellt ist
    private volatile String resumeAfterHorolog = "";
    /** Zeitpunkt in Millisekunden, bis zu dem gedrosselt wird */
    private volatile long throttleUntilMillis;
    /** in Sekunden */
    private volatile int estimatedRemainingSeconds;

    // Mailsettings
    private volatile String senderAddress = "";
    private volatile String senderProfile = "";
    private volatile String subject = "";
    private volatile int salutationIndex;
    private volatile String mailText = "";
    private volatile boolean html;
    private volatile String htmlTemplateFileName = "";
    /**
     * RAW is the ZIP mode until a caller sets another one.
     */
    private volatile MassMailZIPMode zipMode = MassMailZIPMode.RAW;
    private volatile String attachmentPlaceholder = "";
    /**
     * Starts as an immutable empty list; the setter stores whatever list reference it receives.
     */
    private volatile List<String> generalAttachmentServerPaths = List.of();
    //endregion

    public MassMailJob(String uci, String jobID) {
        this.uci = uci;
        this.jobID = jobID;
    }

    /**
     * Joins UCI and job ID with an underscore, e.g. UCI "ABC" and job "17" give "ABC_17".
     */
    public String getKey() {
        return buildKey(uci, jobID);
    }

    public static String buildKey(String uci, String jobID) {
        return uci + "_" + jobID;
    }

    /**
     * @return true, wenn der Job aktiv ist.
     */
    public boolean isActive() {
        // Reads the volatile status once per comparison, so a concurrent status change between the
        // checks can affect the result.
        return status == Status.PREPARE || status == Status.READY || status == Status.RUNNING || status == Status.PAUSED;
    }

    /**
     * True only while the resume time lies in the future on the local clock; once it passes, or if
     * the stamp is empty or malformed, the job is no longer deferred.
     */
    public boolean isDeferred() {
        return horologToMillis(resumeAfterHorolog) > System.currentTimeMillis();
    }

    // wandelt einen $HOROLOG-Wert ("Tage,Sekunden") in Millisekunden um, sonst 0
    public static long horologToMillis(String horolog) {
        // Requires at least "digits,digits" at the start; null, empty or other text returns 0
        // without parsing.
        if (horolog != null && horolog.matches("\\d+,\\d+.*")) {
            // Only the first two comma-separated parts are used: for "66000,3600" the day count is
            // 66000 and the seconds count 3600.
            String[] splitted = horolog.split(",");
            // MumpsHelper builds a calendar from days and seconds, and its epoch milliseconds are
            // returned.
            return MumpsHelper.getCalendarFromHorolog(Integer.parseInt(splitted[0]), Integer.parseInt(splitted[1])).getTimeInMillis();
        }
        return 0;
    }

    public String getUCI() {
        return uci;
    }

    public String getJobID() {
        return jobID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Replaces the status without checking the transition, so any state can follow any other here.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public int getSentCount() {
        return sentCount;
    }

    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getOwnerRandomID() {
        return ownerRandomID;
    }

    public void setOwnerRandomID(String ownerRandomID) {
        this.ownerRandomID = ownerRandomID;
    }

    public boolean isOwnerStale() {
        return ownerStale;
    }

    public void setOwnerStale(boolean ownerStale) {
        this.ownerStale = ownerStale;
    }

    public String getOriginWorkplaceID() {
        return originWorkplaceID;
    }

    public void setOriginWorkplaceID(String originWorkplaceID) {
        this.originWorkplaceID = originWorkplaceID;
    }

    public String getOriginIdent() {
        return originIdent;
    }

    public void setOriginIdent(String originIdent) {
        this.originIdent = originIdent;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public String getSenderProfile() {
        return senderProfile;
    }

    public void setSenderProfile(String senderProfile) {
        this.senderProfile = senderProfile;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getSalutationIndex() {
        return salutationIndex;
    }

    public void setSalutationIndex(int salutationIndex) {
        this.salutationIndex = salutationIndex;
    }

    public String getMailText() {
        return mailText;
    }

    public void setMailText(String mailText) {
        this.mailText = mailText;
    }

    public boolean isHtml() {
        return html;
    }

    public void setHtml(boolean html) {
        this.html = html;
    }

    public String getHtmlTemplateFileName() {
        return htmlTemplateFileName;
    }

    public void setHtmlTemplateFileName(String htmlTemplateFileName) {
        this.htmlTemplateFileName = htmlTemplateFileName;
    }

    public List<String> getGeneralAttachmentServerPaths() {
        return generalAttachmentServerPaths;
    }

    /**
     * No copy is made; later changes to the passed list show through the getter.
     */
    public void setGeneralAttachmentServerPaths(List<String> generalAttachmentServerPaths) {
        this.generalAttachmentServerPaths = generalAttachmentServerPaths;
    }

    public String getStartTimeHorolog() {
        return startTimeHorolog;
    }

    public void setStartTimeHorolog(String startTimeHorolog) {
        this.startTimeHorolog = startTimeHorolog;
    }

    public String getEndTimeHorolog() {
        return endTimeHorolog;
    }

    public void setEndTimeHorolog(String endTimeHorolog) {
        this.endTimeHorolog = endTimeHorolog;
    }

    public String getStatusTimeHorolog() {
        return statusTimeHorolog;
    }

    public void setStatusTimeHorolog(String statusTimeHorolog) {
        this.statusTimeHorolog = statusTimeHorolog;
    }

    public String getStatusIdent() {
        return statusIdent;
    }

    public void setStatusIdent(String statusIdent) {
        this.statusIdent = statusIdent;
    }

    public String getStatusEIO() {
        return statusEIO;
    }

    public void setStatusEIO(String statusEIO) {
        this.statusEIO = statusEIO;
    }

    public String getResumeAfterHorolog() {
        return resumeAfterHorolog;
    }

    /**
     * Setting a future $HOROLOG stamp makes isDeferred return true until that moment.
     */
    public void setResumeAfterHorolog(String resumeAfterHorolog) {
        this.resumeAfterHorolog = resumeAfterHorolog;
    }

    public long getThrottleUntilMillis() {
        return throttleUntilMillis;
    }

    public void setThrottleUntilMillis(long throttleUntilMillis) {
        this.throttleUntilMillis = throttleUntilMillis;
    }

    public int getEstimatedRemainingSeconds() {
        return estimatedRemainingSeconds;
    }

    public void setEstimatedRemainingSeconds(int estimatedRemainingSeconds) {
        this.estimatedRemainingSeconds = estimatedRemainingSeconds;
    }

    public MassMailZIPMode getZIPMode() {
        return zipMode;
    }

    public void setZIPMode(MassMailZIPMode zipMode) { this.zipMode = zipMode; }

    public String getAttachmentPlaceholder() {
        return attachmentPlaceholder;
    }

    public void setAttachmentPlaceholder(String attachmentPlaceholder) {
        this.attachmentPlaceholder = attachmentPlaceholder;
    }
}
