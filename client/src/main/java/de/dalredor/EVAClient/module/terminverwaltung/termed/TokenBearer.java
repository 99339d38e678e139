/*
 * Immutable holder for the access and refresh token pair returned by a login or refresh response.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Tokens der Anmeldung (public/login und Refresh).
 */
public class TokenBearer {

	private final String accessToken;
	private final String refreshToken;

	/**
	 * The JSON keys are snake case (access_token, refresh_token); the annotations map them onto
	 * the camel-case fields.
	 */
	@JsonCreator
	public TokenBearer(@JsonProperty("access_token") String accessToken, @JsonProperty("refresh_token") String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public String getRefreshToken() {
		return this.refreshToken;
	}
}
