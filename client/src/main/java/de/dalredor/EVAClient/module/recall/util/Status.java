/*
 * Lists the stages a recall entry can be in, each with the German text that getStatusText returns.
 * toString still yields the constant name.
 */
package de.dalredor.EVAClient.module.recall.util;

public enum Status {

    RECALL_PLANNED("Erinnerung geplant"),
    NOT_AVAILABLE("Nicht erreichbar"),
    PHONED("Telefoniert"),
    TEXTED("SMS gesendet"),
    MAILED("Brief gesendet"),
    EMAIL_SENT("E-Mail gesendet"),
    APPOINTMENT_ARRANGED("Termin vereinbart"),
    CANCELED("Termin abgesagt"),
    RENEW("Recall erneuern"),
    SHOWED_UP("Termin wahrgenommen"),
    NO_SHOW("Nicht wahrgenommen"),
    CONCLUDED("Recall erledigt"),
    /**
     * DEFAULT is the explicit no-status value.
     */
    DEFAULT("Kein Status");

    private final String statusText;

    Status(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return statusText;
    }

}
