package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Registrierungsstatus eines Benutzerkontos.
 */
public class StateResponse extends StandardResponse
{
    public static final String STATE = "state";

    private State state;

    @JsonProperty(STATE)
    public State getState()
    {
        return state;
    }

    @JsonProperty(STATE)
    public void setState(State state)
    {
        this.state = state;
    }

    /**
     * Registrierungsstatus am Clientmodul; der Name wird als Text angezeigt und gespeichert.
     */
    public enum State
    {
        registered, deregistered, locked, unknown
    }

}
