/*
 * Reads one referring doctor's entry from the server and returns its fields, substituting a
 * caller-given default for empty values. A single M command fetches six extra nodes and the eight
 * parts of the main node in one reply. feld reorders these into a fixed 14-slot array and caches
 * it with a timestamp. A read after the cache has expired, or after setTimeStampZero, fetches
 * everything again.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.rmi.RemoteException;
import java.util.Arrays;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Ein Eintrag der überweisenden Ärzte. Auf dem Server stehen ^UA(ID) =
 * "Nachname$&Vorname$&Titel$&Fachrichtung$&Straße$&PLZ Ort$&Telefon$&Fax", ^UA(ID_"F") = "LANR$&BSNR",
 * ^UA(ID,"M1") die E-Mail-, ^UA(ID,"M3") die KIM-Adresse, ^UA(ID,"VW") der bevorzugte Versandweg und
 * ^UA(ID,"HZV") = 1 bei IT-Vernetzung in der HzV. Die Daten werden gelesen, wenn sie älter als eine
 * Minute sind.
 */
public class EVAUeberweisenderArzt {

	/**
	 * Cache lifetime in milliseconds, compared against System.currentTimeMillis().
	 */
	private static final long GUELTIGKEIT = 60000;

	private final EVAConnector connector;
	private final String uci;
	private final long id;
	/**
	 * Holds the field values in the slot order listed at feld. It is null until the first read and
	 * is replaced as a whole on each refresh.
	 */
	private String[] daten;
	private long timeStamp;

	public EVAUeberweisenderArzt(EVAConnector connector, String uci, long id) {
		this.connector = connector;
		this.uci = uci;
		this.id = id;
	}

	public long getID() {
		return id;
	}

	/** die Daten werden beim nächsten Zugriff neu gelesen */
	public void setTimeStampZero() {
		// Zero makes the age check in feld exceed GUELTIGKEIT on the next access. The cached array
		// is kept until then and is reloaded at that point.
		timeStamp = 0;
	}

	/** wie {@link #setTimeStampZero()} */
	public void resetTimeStamp() {
		setTimeStampZero();
	}

	/** 0-7: Felder von ^UA(ID), 8: LANR, 9: BSNR, 10: E-Mail, 11: KIM, 12: Versandweg, 13: HzV */
	private String feld(int index, String vorgabe) throws RemoteException, MumpsExecuteException {
		// Reloads when nothing is cached or the data is more than 60000 ms old. For example, after
		// a read at t, a call at t+60000 still uses the cache and one at t+60001 reloads.
		if (daten == null || System.currentTimeMillis() - timeStamp > GUELTIGKEIT) {
			// zuerst LANR, BSNR, M1, M3, VW, HZV, dann die 8 Felder von ^UA(ID)
			String out = connector.executeCommand(uci, "N R,F,I S R=$G(^UA(" + id + ")),F=$G(^UA(\"" + id + "F\")) W $P(F,\"$&\"),$C(31),$P(F,\"$&\",2),$C(31),$G(^UA(" + id
					+ ",\"M1\")),$C(31),$G(^UA(" + id + ",\"M3\")),$C(31),$G(^UA(" + id + ",\"VW\")),$C(31),$G(^UA(" + id + ",\"HZV\")),$C(31) F I=1:1:8 W $P(R,\"$&\",I),$C(31)");
			// Fourteen terminators give fifteen parts, the last one empty. copyOf cuts the array
			// to 14, or pads it with null if the reply was short.
			String[] teile = Arrays.copyOf(out.split("\u001f", -1), 14);
			daten = new String[14];
			// Moves the eight ^UA(id) parts to slots 0-7 and the six leading values to slots 8-13.
			// For example, reply part 0 (LANR) lands in slot 8.
			System.arraycopy(teile, 6, daten, 0, 8);
			System.arraycopy(teile, 0, daten, 8, 6);
			// The timestamp is set only after the server call succeeds. A failing call leaves the
			// previous array and timestamp unchanged.
			timeStamp = System.currentTimeMillis();
		}
		String wert = daten[index] == null ? "" : daten[index];
		// Both null padding and an empty server value return vorgabe.
		return wert.isEmpty() ? vorgabe : wert;
	}

	public String getNachname() throws RemoteException, MumpsExecuteException {
		return feld(0, "");
	}

	public String getNachname(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(0, vorgabe);
	}

	public String getVorname() throws RemoteException, MumpsExecuteException {
		return feld(1, "");
	}

	public String getVorname(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(1, vorgabe);
	}

	public String getTitel() throws RemoteException, MumpsExecuteException {
		return feld(2, "");
	}

	public String getTitel(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(2, vorgabe);
	}

	public String getFachrichtung() throws RemoteException, MumpsExecuteException {
		return feld(3, "");
	}

	public String getFachrichtung(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(3, vorgabe);
	}

	public String getStrasse() throws RemoteException, MumpsExecuteException {
		return feld(4, "");
	}

	public String getStrasse(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(4, vorgabe);
	}

	public String getPlzUndOrt() throws RemoteException, MumpsExecuteException {
		return feld(5, "");
	}

	public String getPlzUndOrt(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(5, vorgabe);
	}

	public String getTelefonnummer() throws RemoteException, MumpsExecuteException {
		return feld(6, "");
	}

	public String getTelefonnummer(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(6, vorgabe);
	}

	public String getFaxnummer() throws RemoteException, MumpsExecuteException {
		return feld(7, "");
	}

	public String getFaxnummer(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(7, vorgabe);
	}

	public String getLANR() throws RemoteException, MumpsExecuteException {
		return feld(8, "");
	}

	public String getBSNR() throws RemoteException, MumpsExecuteException {
		return feld(9, "");
	}

	public String getBSNR(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(9, vorgabe);
	}

	public String getEMail() throws RemoteException, MumpsExecuteException {
		return feld(10, "");
	}

	public String getEMail(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(10, vorgabe);
	}

	public String getKIMMail(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(11, vorgabe);
	}

	public String getBevorzugterVersandweg(String vorgabe) throws RemoteException, MumpsExecuteException {
		return feld(12, vorgabe);
	}

	public String getPreferredDispatchRoute(String vorgabe) throws RemoteException, MumpsExecuteException {
		// Returns the same value as getBevorzugterVersandweg, under an English name.
		return getBevorzugterVersandweg(vorgabe);
	}

	public boolean isHzVConnected(boolean vorgabe) throws RemoteException, MumpsExecuteException {
		String wert = feld(13, "");
		// Only the exact string "1" means connected. Any other non-empty value gives false, and an
		// empty one gives vorgabe.
		return wert.isEmpty() ? vorgabe : wert.equals("1");
	}
}
