/*
 * Maps the inherited state to the JSON name regStat. Both accessors override the parent's only to
 * carry that annotation, and they delegate storage to it.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

public class StateResponse1_5 extends StateResponse
{
    public static final String STATE = "regStat";

    public StateResponse1_5()
    {
        super();
    }

    @Override
    @JsonProperty(STATE)
    public State getState()
    {
        return super.getState();
    }

    @Override
    @JsonProperty(STATE)
    public void setState(State state)
    {
        super.setState(state);
    }
}
