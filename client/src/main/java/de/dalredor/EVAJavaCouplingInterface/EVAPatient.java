/*
 * Reads a patient's master data from the server and returns it field by field. The first field
 * read runs one M command that walks ^SD from the patient number up to the next whole number. It
 * fills a map keyed by field suffix, and later field reads answer from that map, so an instance
 * shows the data as of its first access. getScheine(long) is the exception and queries the server
 * on each call. Names are split out of one field and dates are built from $H values. Server errors
 * propagate, except in getFullName, getAge and toString, where they are logged and replaced by a
 * fallback value.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.awt.Color;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Die Stammdaten eines Patienten. Sie stehen auf dem Server in ^SD(PNR+.Feld), z. B. ^SD(42.01) =
 * "Nachname$&Vorname$&Titel$&Namensvorsatz$&Namenszusatz"; die Felder sind unten aufgeführt. Die
 * Daten werden beim ersten Zugriff mit einem Aufruf gelesen.
 */
public class EVAPatient {

	/** Felder, die {@link #getDataField(PatientDataFieldName)} liefert */
	public enum PatientDataFieldName {
		/**
		 * getDataField maps each constant to one getter. A constant added here without its own
		 * case there falls to the default branch and returns the insurance number.
		 */
		NACHNAME, VORNAME, TITEL, NAMENSVORSATZ, NAMENSZUSATZ, GEBURTSDATUM, GESCHLECHT, STRASSE, ORT, TELEFON, MOBILTELEFON, EMAIL, KASSE, VERSICHERTENNUMMER
	}

	// Feldnummern in kanonischer M-Schreibweise (.20 = .2)
	private static final String NAME = ".01", GEBURTSDATUM = ".02", STRASSE = ".03", ORT = ".04", TELEFON = ".05", GESCHLECHT = ".06", MOBIL = ".07", SONSTIGE_TELEFON = ".08",
			EMAIL = ".09", KASSE = ".11", VERSICHERTENNUMMER = ".12", STATUS = ".13", GO = ".14", HAUSARZT = ".151", BETREUER = ".21", BETREUER_FARBE = ".211",
			BETREUER2 = ".22", BETREUER2_FARBE = ".221", BETREUER3 = ".23", BETREUER3_FARBE = ".231", CAVE = ".24", HINWEIS = ".25", MARKIERUNG = ".26", HAUPTKARTE = ".27",
			NEBENKARTEN = ".28", LET = ".29", ORDINATION = ".31", LETZTER_EINTRAG = ".32", IMPFDOC = ".33", VERSTORBEN = ".34", TDLP = ".35", SCHEINE = ".36";

	private final EVAConnector connector;
	private final String uci;
	private final long patientID;
	/**
	 * Maps a field suffix such as ".01" to its raw value. It stays null until the first get call,
	 * is then filled once, and is never reloaded for this instance.
	 */
	private HashMap<String, String> felder;

	public EVAPatient(EVAConnector connector, String uci, long patientID) {
		this.connector = connector;
		this.uci = uci;
		this.patientID = patientID;
	}

	public long getPatientID() {
		return patientID;
	}

	public String getUCI() {
		return uci;
	}

	/** liest alle Felder ^SD(PNR+.Feld) mit Wert in einem Aufruf */
	private String get(String feld) throws RemoteException, MumpsExecuteException {
		// The cache is built on the first call only. Fields without a value are absent from the
		// map, and getOrDefault returns "" for them, the same as for a field set to the empty
		// string.
		if (felder == null) {
			HashMap<String, String> map = new HashMap<>();
			// The M loop starts after the node ^SD(patientID) itself and stops at the first
			// subscript not below patientID+1, so for patient 42 it visits 42.01 through 42.36 but
			// never 43. $D(...)#2 skips nodes that have only descendants. Each hit writes the
			// subscript minus the patient number, which M prints in canonical form as ".01", then
			// character 31, the value and character 30.
			String out = connector.executeCommand(uci, "N I S I=" + patientID + " F  S I=$O(^SD(I)) Q:I=\"\"  Q:I'<" + (patientID + 1) + "  I $D(^SD(I))#2 W I-" + patientID
					+ ",$C(31),^SD(I),$C(30)");
			// Records are split on character 30, and key and value on the first character 31. A
			// record whose separator is missing or sits at position 0 is dropped.
			for (String zeile : out.split("\u001e")) {
				int i = zeile.indexOf('\u001f');
				if (i > 0) {
					map.put(zeile.substring(0, i), zeile.substring(i + 1));
				}
			}
			// The map is assigned only after the call and the parsing succeed, so a failing server
			// call leaves felder null and the next read retries.
			felder = map;
		}
		return felder.getOrDefault(feld, "");
	}

	private String namensteil(int index) throws RemoteException, MumpsExecuteException {
		// The regex escapes $, and the limit -1 keeps empty parts. So "Meier$&$&Dr." gives an
		// empty first name and the title "Dr.", while a part beyond the end of the array yields
		// "".
		String[] teile = get(NAME).split("\\$&", -1);
		return index < teile.length ? teile[index] : "";
	}

	public String getNachname() throws RemoteException, MumpsExecuteException {
		return namensteil(0);
	}

	public String getVorname() throws RemoteException, MumpsExecuteException {
		return namensteil(1);
	}

	public String getTitel() throws RemoteException, MumpsExecuteException {
		return namensteil(2);
	}

	public String getNamensVorsatz() throws RemoteException, MumpsExecuteException {
		return namensteil(3);
	}

	public String getNamensZusatz() throws RemoteException, MumpsExecuteException {
		return namensteil(4);
	}

	/** "Nachname, Vorname"; die Patientennummer, wenn die Daten nicht gelesen werden konnten */
	public String getFullName() {
		try {
			// Example: "Meier" and "Anna" give "Meier, Anna". With no first name the comma is
			// dropped and only "Meier" is returned.
			return getNachname() + (getVorname().isEmpty() ? "" : ", " + getVorname());
		} catch (RemoteException | MumpsExecuteException e) {
			connector.getLogger().log(Level.WARNING, "Patientendaten konnten nicht gelesen werden", e);
			return String.valueOf(patientID);
		}
	}

	/** Geburtsdatum (Mitternacht) oder null */
	public Date getGeburtsdatum() throws RemoteException, MumpsExecuteException {
		return datum(get(GEBURTSDATUM));
	}

	/** Geburtsdatum als TT.MM.JJJJ oder "" */
	public String getGeburtsdatumAsString() throws RemoteException, MumpsExecuteException {
		Date datum = getGeburtsdatum();
		return datum == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(datum);
	}

	/** Alter in vollen Jahren, -1 ohne Geburtsdatum oder wenn die Daten nicht gelesen werden konnten */
	public int getAge() {
		try {
			Date datum = getGeburtsdatum();
			// Counts whole years between the birth date, taken as a day in the client's default
			// time zone, and today. Period.between counts a year only once the birthday has been
			// reached.
			return datum == null ? -1 : Period.between(LocalDate.ofInstant(datum.toInstant(), ZoneId.systemDefault()), LocalDate.now()).getYears();
		} catch (RemoteException | MumpsExecuteException e) {
			connector.getLogger().log(Level.WARNING, "Patientendaten konnten nicht gelesen werden", e);
			return -1;
		}
	}

	public LocalDate getVerstorbenAm() throws RemoteException, MumpsExecuteException {
		Date datum = datum(get(VERSTORBEN));
		// Returns null when the field is blank or is rejected by datum.
		return datum == null ? null : LocalDate.ofInstant(datum.toInstant(), ZoneId.systemDefault());
	}

	private static Date datum(String horolog) {
		try {
			// Blank values give null without calling the helper. Other values are trimmed first,
			// and one the helper rejects with NumberFormatException also yields null instead of an
			// exception.
			return horolog.isBlank() ? null : MumpsHelper.getCalendarFromHorolog(horolog.trim()).getTime();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** M, W, D, X oder U */
	public String getGeschlecht() throws RemoteException, MumpsExecuteException {
		return get(GESCHLECHT);
	}

	public String getStrasse() throws RemoteException, MumpsExecuteException {
		return get(STRASSE);
	}

	/** "PLZ Ort" */
	public String getOrt() throws RemoteException, MumpsExecuteException {
		return get(ORT);
	}

	public String getTelefonnummer() throws RemoteException, MumpsExecuteException {
		return get(TELEFON);
	}

	public String getMobiltelefonNummer() throws RemoteException, MumpsExecuteException {
		return get(MOBIL);
	}

	public String getSonstigeTelefonNummer() throws RemoteException, MumpsExecuteException {
		return get(SONSTIGE_TELEFON);
	}

	public String getEMailAdresse() throws RemoteException, MumpsExecuteException {
		return get(EMAIL);
	}

	public String getKasse() throws RemoteException, MumpsExecuteException {
		return get(KASSE);
	}

	public String getVersichertenNummer() throws RemoteException, MumpsExecuteException {
		return get(VERSICHERTENNUMMER);
	}

	public String getDataField(PatientDataFieldName feld) throws RemoteException, MumpsExecuteException {
		switch (feld) {
			case NACHNAME:
				return getNachname();
			case VORNAME:
				return getVorname();
			case TITEL:
				return getTitel();
			case NAMENSVORSATZ:
				return getNamensVorsatz();
			case NAMENSZUSATZ:
				return getNamensZusatz();
			case GEBURTSDATUM:
				return getGeburtsdatumAsString();
			case GESCHLECHT:
				return getGeschlecht();
			case STRASSE:
				return getStrasse();
			case ORT:
				return getOrt();
			case TELEFON:
				return getTelefonnummer();
			case MOBILTELEFON:
				return getMobiltelefonNummer();
			case EMAIL:
				return getEMailAdresse();
			case KASSE:
				return getKasse();
			default:
				return getVersichertenNummer();
		}
	}

	public String getStatus() throws RemoteException, MumpsExecuteException {
		return get(STATUS);
	}

	/** Gebührenordnung */
	public String getGO() throws RemoteException, MumpsExecuteException {
		return get(GO);
	}

	public String getCave() throws RemoteException, MumpsExecuteException {
		return get(CAVE);
	}

	public String getHinweis() throws RemoteException, MumpsExecuteException {
		return get(HINWEIS);
	}

	public String getMarkierung() throws RemoteException, MumpsExecuteException {
		return get(MARKIERUNG);
	}

	/** Karteneinlesung im Quartal, "fehlt" wenn keine */
	public String getLET() throws RemoteException, MumpsExecuteException {
		return fehlt(get(LET));
	}

	/** Ordinationsgebühr im Quartal, "fehlt" wenn keine */
	public String getOrdination() throws RemoteException, MumpsExecuteException {
		return fehlt(get(ORDINATION));
	}

	private static String fehlt(String wert) {
		// Only the empty string is replaced; whitespace or any other value is passed through
		// unchanged.
		return wert.isEmpty() ? "fehlt" : wert;
	}

	public String getLastEntry() throws RemoteException, MumpsExecuteException {
		return get(LETZTER_EINTRAG);
	}

	/** Ampel von ImpfDoc */
	public String getImpfdoc() throws RemoteException, MumpsExecuteException {
		return get(IMPFDOC);
	}

	/** Nummer des Hausarztes (überweisende Ärzte) */
	public String getHausarzt() throws RemoteException, MumpsExecuteException {
		return get(HAUSARZT);
	}

	/** der überweisende Arzt zur Nummer, null wenn keine Nummer */
	public EVAUeberweisenderArzt getDoctorByID(String id) {
		// Accepts only digits after trimming, so " 17 " gives the doctor with ID 17. null, "",
		// "abc", "-5", "0" and "00" all give null. A digit string too long for a long makes
		// parseLong throw NumberFormatException.
		if (id == null || !id.trim().matches("\\d+") || Long.parseLong(id.trim()) == 0) {
			return null;
		}
		// The doctor object is created without reading anything; its data is fetched on its first
		// getter call.
		return new EVAUeberweisenderArzt(connector, uci, Long.parseLong(id.trim()));
	}

	/** ist dies die Hauptkarte (keine Nebenkarte eines anderen Falls) */
	public boolean isHauptkarte() throws RemoteException, MumpsExecuteException {
		// An empty .27 field and one holding this patient's own number both mean a main card. For
		// patient 42, the value "40" makes this a secondary card, and getHauptkarte then returns
		// "40".
		return get(HAUPTKARTE).isEmpty() || get(HAUPTKARTE).equals(String.valueOf(patientID));
	}

	/** Nummer der Hauptkarte */
	public String getHauptkarte() throws RemoteException, MumpsExecuteException {
		return isHauptkarte() ? String.valueOf(patientID) : get(HAUPTKARTE);
	}

	/** Nummern der Nebenkarten, durch Komma getrennt */
	public String getNebenkarten() throws RemoteException, MumpsExecuteException {
		return get(NEBENKARTEN);
	}

	public String getBetreuer() throws RemoteException, MumpsExecuteException {
		return get(BETREUER);
	}

	public String getBetreuer2() throws RemoteException, MumpsExecuteException {
		return get(BETREUER2);
	}

	public String getBetreuer3() throws RemoteException, MumpsExecuteException {
		return get(BETREUER3);
	}

	/** {Vordergrund, Hintergrund} oder null */
	public Color[] getBetreuerFarbe() throws RemoteException, MumpsExecuteException {
		return MumpsHelper.getMumpsColors(get(BETREUER_FARBE));
	}

	public Color[] getBetreuer2Farbe() throws RemoteException, MumpsExecuteException {
		return MumpsHelper.getMumpsColors(get(BETREUER2_FARBE));
	}

	public Color[] getBetreuer3Farbe() throws RemoteException, MumpsExecuteException {
		return MumpsHelper.getMumpsColors(get(BETREUER3_FARBE));
	}

	/** Scheinarten des laufenden Quartals, "fehlt" wenn keine */
	public String getScheine() throws RemoteException, MumpsExecuteException {
		return fehlt(getScheine(0L));
	}

	/**
	 * Scheinarten (z. B. "KR,ZB") des Quartals, in dem der Tag liegt; sie stehen in
	 * ^SD(PNR+.36,JJJJQ).
	 *
	 * @param horologTag der Tag als $H-Tageszahl, 0 für heute
	 */
	public String getScheine(long horologTag) throws RemoteException, MumpsExecuteException {
		// Day 0 means the client's current date. Any other value is cast to int before conversion.
		Calendar tag = horologTag == 0 ? Calendar.getInstance() : MumpsHelper.getCalendarFromHorolog((int) horologTag);
		// Calendar months count from 0, so month index 4 (May) gives 4/3+1 = 2. The quarter key is
		// the year followed by that digit.
		String quartal = tag.get(Calendar.YEAR) + "" + (tag.get(Calendar.MONTH) / 3 + 1);
		// This read bypasses the field cache and queries the server on every call. The subscript
		// is patientID with ".36" appended, e.g. ^SD(42.36,<year>2), and $G yields "" when that
		// node is unset.
		return connector.executeCommand(uci, "W $G(^SD(" + patientID + SCHEINE + "," + quartal + "))");
	}

	/** Tag der letzten Periode (^SD(PNR+.35) als TT.MM.JJJJ) oder null */
	public Date getTagDerLetztenPeriodeAsDate() throws RemoteException, MumpsExecuteException, ParseException {
		String tdlp = get(TDLP);
		// Text that SimpleDateFormat cannot parse with this pattern throws ParseException to the
		// caller.
		return tdlp.isBlank() ? null : new SimpleDateFormat("dd.MM.yyyy").parse(tdlp);
	}

	/**
	 * Schwangerschaftswoche am Tag: "Wochen +Tage", mit angefangenen Wochen "Wochen -fehlende Tage";
	 * null ohne Tag der letzten Periode, davor oder ab der 45. Woche.
	 */
	public String getSchwangerschaftsWocheAsString(Integer horologTag, boolean angefangeneWoche) throws RemoteException, MumpsExecuteException, ParseException {
		Date tdlp = getTagDerLetztenPeriodeAsDate();
		if (tdlp == null) {
			return null;
		}
		// horologTag is unboxed here, so a null argument throws NullPointerException. tage is the
		// number of days from the last period to the given day.
		long tage = horologTag - MumpsHelper.getHorologDay(MumpsHelper.getHorolog(tdlp));
		if (tage < 0) {
			return null;
		}
		long woche = tage / 7;
		long tag = tage % 7;
		// Example: 45 days give 6 weeks and 3 days. With angefangeneWoche the week is rounded up
		// to 7 and the day becomes 3-7 = -4.
		if (angefangeneWoche && tag != 0) {
			woche++;
			tag = tag - 7;
		}
		// Without angefangeneWoche a "+" precedes the days ("6 +3", "6 +0"). With it, a negative
		// day already carries its sign ("7 -4"), and an exact week gets "-" before 0 ("6 -0").
		// From week 45 on the result is null.
		return woche < 45 ? woche + " " + (!angefangeneWoche ? "+" : tag == 0 ? "-" : "") + tag : null;
	}

	@Override
	public String toString() {
		// Never throws, because getFullName catches server errors, but it may trigger the first
		// server read.
		return getFullName();
	}
}
