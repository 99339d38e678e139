/*
 * Holds the claims Genson reads from a decoded JWT payload: the user id and the issued-at and
 * expiry times, which are set only through the constructor and read through getters.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi;

import com.owlike.genson.annotation.JsonProperty;

public class JwtPayload {    
    private String userId;
    private long iat;
    /**
     * Seconds; Viomedi.getTokenExp multiplies it by 1000 to compare it with millisecond server
     * time.
     */
    private long exp;

    /**
     * 
     * @param userId    User-Id
     * @param iat       Issued at
     * @param exp       Expiration time
     */
    public JwtPayload(@JsonProperty("userId") String userId, @JsonProperty("iat") long iat, @JsonProperty("exp") long exp) {
        this.userId = userId;
        this.iat = iat;
        this.exp = exp;
    }

    public String getUserId() {
        return this.userId;
    }

    public long getIat() {
        return this.iat;
    }

    public long getExp() {
        return this.exp;
    }
}
