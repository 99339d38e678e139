/*
 * Describes the license of a third-party component. Name is fixed at construction. Abbreviation
 * and version start as "", while the URL of the license text stays null until it is set.
 */
package de.dalredor.EVAClient.dialogs.thirdparty;

import java.net.URL;

/**
 * Lizenz einer Fremdkomponente: Name, Kürzel, Version und der Lizenztext als Ressource.
 */
public class License {

	private final String name;
	private String abbreviation = "";
	private String version = "";
	private URL url;

	public License(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}
}
