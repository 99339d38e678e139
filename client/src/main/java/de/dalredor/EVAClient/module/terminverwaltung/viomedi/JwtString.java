/*
 * Holds the token string that Genson binds from the "accessToken" field of an authentication
 * reply; Viomedi reads it through getTokenString.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi;

import com.owlike.genson.annotation.JsonProperty;

public class JwtString {    
    private String jwtString;

    /**
     * 
     * @param jwtString JWT-String
     */
    public JwtString(@JsonProperty("accessToken") String jwtString) {
        this.jwtString = jwtString;
    }

    public String getTokenString() {
        return this.jwtString;
    }
}
