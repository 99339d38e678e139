/*
 * Carries one scheduled update entry for a terminal, as Genson binds it from the scheduledUpdates
 * array of KsrInfo. Each getter and setter pair is bound to the JSON key held in the matching
 * constant, not to the Java name.
 */
package de.dalredor.EVAClient.module.kim.admin.konnektor;

import com.owlike.genson.annotation.JsonProperty;

public class GeplantesUpdate {

    public static final String FW_VERSION = "fwVersion";
    public static final String SCHEDULE = "schedule";
    public static final String TERMINAL_ID = "terminalId";
    public static final String UPDATE_ID = "updateId";

    private String fwVersion;
    /**
     * This is a primitive long, so if the setter is never called the value stays 0. That cannot be
     * told apart from an explicit schedule of 0.
     */
    private long schedule;
    private String terminalId;
    private String updateId;

    @JsonProperty(FW_VERSION)
    public String getFwVersion() {
        return fwVersion;
    }

    @JsonProperty(FW_VERSION)
    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    @JsonProperty(SCHEDULE)
    public long getSchedule() {
        return schedule;
    }

    @JsonProperty(SCHEDULE)
    public void setSchedule(long schedule) {
        this.schedule = schedule;
    }

    @JsonProperty(TERMINAL_ID)
    public String getTerminalId() {
        return terminalId;
    }

    @JsonProperty(TERMINAL_ID)
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    @JsonProperty(UPDATE_ID)
    public String getUpdateId() {
        return updateId;
    }

    @JsonProperty(UPDATE_ID)
    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }
}
