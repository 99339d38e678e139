/*
 * Describes a third-party component and its License. The name is fixed at construction. Version,
 * vendor, URI and license stay null until their setters are called.
 */
package de.dalredor.EVAClient.dialogs.thirdparty;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Eine im Programm verwendete Fremdkomponente (Bibliothek, Schrift, Symbole) mit ihrer Lizenz.
 */
public class ThirdPartyCode {

	private final String name;
	private String version;
	private String vendor;
	/**
	 * getAuthors returns this list itself rather than a copy, so callers add the authors through
	 * it.
	 */
	private final List<String> authors = new ArrayList<>();
	private URI uri;
	private License license;

	public ThirdPartyCode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public List<String> getAuthors() {
		return authors;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public License getLicense() {
		return license;
	}

	public void setLicense(License license) {
		this.license = license;
	}
}
