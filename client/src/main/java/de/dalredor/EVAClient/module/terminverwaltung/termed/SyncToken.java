/*
 * Holds the string found under the JSON key "sync_token". Genson builds it through the annotated
 * constructor, getToken reads it, and setToken replaces it; a null argument is stored unchanged.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

public class SyncToken {

	private String sync_token;
	
	@JsonCreator
	public SyncToken(@JsonProperty("sync_token")String sync_token) {
		this.sync_token = sync_token;
	}
	
	public String getToken() {
		return this.sync_token;
	}

	public void setToken(String syncToken) {
		this.sync_token = syncToken;
	}
	
}
