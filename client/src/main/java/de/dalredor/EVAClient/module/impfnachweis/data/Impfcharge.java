/*
 * Mutable record of one vaccine batch. The constructor fills every field, the getters and setters
 * read and replace them one at a time, and getArrayForTableModel projects five of them into a
 * table row.
 */
package de.dalredor.EVAClient.module.impfnachweis.data;

import java.util.Calendar;

public class Impfcharge {

	private int id;
	private String produktname;
	private String bezeichnung;
	private String chargennummer;
	private int anzahl;
	/**
	 * The Calendar is stored and returned by reference, so a caller that changes it changes this
	 * batch too.
	 */
	private Calendar startdatum;
	private String ziffernkasse;
	private String ziffernhzv;
	private String ziffernprivat;
	
	/**
	 * Every argument is stored as given with no checks, so null strings and a null date are
	 * accepted.
	 */
	public Impfcharge(int id, String produktname, String bezeichnung, String chargennummer, int anzahl, Calendar startdatum, String ziffernkasse, String ziffernhzv,
			String ziffernprivat) {
		this.id = id;
		this.produktname = produktname;
		this.bezeichnung = bezeichnung;
		this.chargennummer = chargennummer;
		this.anzahl = anzahl;
		this.startdatum = startdatum;
		this.ziffernhzv = ziffernhzv;
		this.ziffernkasse = ziffernkasse;
		this.ziffernprivat = ziffernprivat;
	}

	public int getId() {
		return id;
	}

	public String getProduktname() {
		return produktname;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}
	
	public String getChargennummer() {
		return chargennummer;
	}

	public int getAnzahl() {
		return anzahl;
	}

	public Calendar getStartdatum() {
		return startdatum;
	}

	public String getZiffernkasse() {
		return ziffernkasse;
	}

	public String getZiffernhzv() {
		return ziffernhzv;
	}

	public String getZiffernprivat() {
		return ziffernprivat;
	}
	
	/**
	 * Liefert ein Object[] mit Daten für die Anzeige in einem TableModel
	 * @return Object[] data
	 */
	public Object[] getArrayForTableModel() {
		// The row leaves out produktname and the three Ziffern fields, and id and anzahl are
		// autoboxed to Integer. A fresh array is built on each call, so replacing its slots leaves
		// this object untouched.
		Object[] data = new Object[5]; //ID, Startdatum, Anzahl, Bezeichnung der Charge und Chargennummer
		
		data[0] = id; //ID
		data[1] = startdatum; //Startdatum
		data[2] = anzahl; //Anzahl
		data[3] = bezeichnung; //Bezeichnung
		data[4] = chargennummer; //Chargennummer
		
		return data;
	}

	/**
	 * Setters change only this object; rows already built by getArrayForTableModel keep the old
	 * values.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setProduktname(String produktname) {
		this.produktname = produktname;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public void setChargennummer(String chargennummer) {
		this.chargennummer = chargennummer;
	}

	public void setAnzahl(int anzahl) {
		this.anzahl = anzahl;
	}

	public void setStartdatum(Calendar startdatum) {
		this.startdatum = startdatum;
	}

	public void setZiffernkasse(String ziffernkasse) {
		this.ziffernkasse = ziffernkasse;
	}

	public void setZiffernhzv(String ziffernhzv) {
		this.ziffernhzv = ziffernhzv;
	}

	public void setZiffernprivat(String ziffernprivat) {
		this.ziffernprivat = ziffernprivat;
	}
}
