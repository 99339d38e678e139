/*
 * Mutable holder for one calendar entry. Each field starts as null and is read and set only
 * through plain getters and setters, with no checks or conversion.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

/**
 * Ein Kalendereintrag aus CalDAV: Name der ics-Datei, ETag, http-Status und der gelesene Termin.
 */
public class CEvent {

	private String ics;
	private String etag;
	/**
	 * The status is kept as text and is never parsed as a number here.
	 */
	private String status;
	private VEvent vEvent;

	public String getICS() {
		return this.ics;
	}

	public void setICS(String ics) {
		this.ics = ics;
	}

	public String getEtag() {
		return this.etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public VEvent getVEvent() {
		return this.vEvent;
	}

	public void setVEvent(VEvent vEvent) {
		this.vEvent = vEvent;
	}
}
