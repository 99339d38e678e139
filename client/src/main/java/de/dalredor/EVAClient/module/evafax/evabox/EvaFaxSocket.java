package de.dalredor.EVAClient.module.evafax.evabox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.evafax.EvaFaxPanel;
import de.dalredor.EVAClient.module.evafax.helpers.Helpers;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Line-based protocol to the EVA-Box on port 23028. Every line the client sends is acknowledged by
 * the box with one boolean byte. Every line the client receives is acknowledged by the client the
 * same way.
 */
public class EvaFaxSocket {
	
	private static Logger logger = EvaFaxPanel.getLogger();
	private static EvaFaxSocket instance = null;
	
	/**
	 * Port, der auf Seiten der EVA-Box benutzt wird.
	 */
	private static final int EVAFAXPORT = 23028;
	/**
	 * Zeiteinheiten (millisecs) nachdem an einmal versuchter Verbindungsaufbau abgebrochen wird.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	
	/**
	 * Erzeugt ggf. eine neue Instanz des Sockets.
	 * @return die bestehende oder neu erzeugte Instanz
	 */
	public static EvaFaxSocket getInstance() {
		// Created on first use; renewInstance replaces the shared instance unconditionally.
		if(instance == null) {
			return instance = new EvaFaxSocket();
		} else {
			return instance;
		}
	}
	
	/**
	 * Erzeugt eine neue Socket-Instanz.
	 * @return die neu erzeugte Instanz
	 */
	public static EvaFaxSocket renewInstance() {
		return instance = new EvaFaxSocket();
	}
	
	/**
	 * Benachrichtigt den EvaFax-Service, ob neue Faxaufträge in der Queue sind
	 * und informiert den Benutzer über Dialoge
	 * über eventuelle Probleme mit dessen Erreichbarkeit.
	 * @return <tt>true</tt>, wenn es eine erfolgreiche Benachrichtigung gab, andernfalls <tt>false</tt>
	 */
	public static boolean notifyEvaFaxService(EVAClientInterface evaClient, boolean multipleFaxes) {
		// The static logger is taken from EvaFaxPanel at class load and may still be null then.
		if(logger == null) // In den Methodenaufrufen darf das Feld "logger" noch nicht gesetzt sein, deshalb das hier
			logger = evaClient.getLogger();
		String evaboxIP;
		try {
			// $G yields an empty string for an undefined setting, so the isEmpty check below also
			// covers a missing IP.
			evaboxIP = evaClient.getEVAConnector().executeCommand(EvaFaxPanel.getFaxUCI(), "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"EVABOX IP\"))");
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.WARNING, "EVA-Fax: IP-Adresse der EVA-Box konnte nicht abgerufen weren");
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenbankfehler", "IP-Adresse der EVA-Box konnte nicht abgerufen werden",
					"<html>Aufgrund eines Datenbankfehlers konnte die IP-Adresse der EVA-Box nicht abgerufen werden.<br>"
					+ "Bitte versuchen Sie es in einigen Minuten erneut.</html>");
			return false;
		}
		if(evaboxIP.isEmpty()) {
			logger.log(Level.WARNING, "EVA-Fax: IP-Adresse der EVA-Box ist leer (EVA-Fax-Einstellungen)");
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "EVA-Fax nicht konfiguriert", "IP-Adresse der EVA-Box ist leer",
					"<html>Die in den EVA-Fax-Einstellungen hinterlegte IP-Adresse der EVA-Box ist leer.<br>"
					+ "Bitte tragen Sie diese ein und versuchen es erneut.</html>");
			return false;
		}
		// Uses its own short-lived connection, never the shared instance, and closes it right
		// after the notification.
		final EvaFaxSocket evaFaxSocket = new EvaFaxSocket();
		if(!evaFaxSocket.init(evaboxIP)) {
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Versand "+(multipleFaxes ? "der Faxe" : "des Faxes")+" verzögert", "Verbindung zur EVA-Box fehlgeschlagen",
					"<html>EVA konnte keine Verbindung zur EVA-Box herstellen. Bitte beachten Sie, dass<br> "
					+ (multipleFaxes ? "die Faxe <u>dennoch</u> verschickt werden" : "das Fax <u>dennoch</u> verschickt wird")+", nur kann dies bis zu eine Minute dauern.");
			return false;
		} else {
			final boolean notified = evaFaxSocket.notifyEvaFaxService();
			// The connection is closed whether or not the notification succeeded, before any
			// dialog is shown.
			evaFaxSocket.trenneVerbindung();
			if(!notified) {
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Versand "+(multipleFaxes ? "der Faxe" : "des Faxes")+" verzögert", "EVA-Fax-Service konnte nicht informiert werden",
						"<html>Der EVA-Fax-Service konnte nicht über "+(multipleFaxes ? "die neuen Faxaufträge" : "den neuen Faxauftrag")+" informiert werden."
								+ "<br>Bitte beachten Sie, dass "+(multipleFaxes ? "die Faxe <u>dennoch</u> verschickt werden" : "das Fax <u>dennoch</u> verschickt wird")+", nur kann dies bis zu eine Minute dauern.");
			}
			return notified;
		}
	}
	
	//Abwicklung der Socketkommunikation:
	
	private String evaboxIP = null;
	private Socket socket = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private BufferedReader br = null;
	private PrintWriter pw = null;
	private boolean connected = false;
	/** Sobald das Shutdown-Kommando einmal abgesendet wurde, kann kein neues mehr abgesendet werden, weswegen wir einen Watcher brauchen. */
	private boolean shutdown = false;
	
	private EvaFaxSocket() {}
	
	/**
	 * Baut eine Socketverbindung zum EVA-Fax-Server auf.
	 * @param evaboxIP
	 * @return <tt>true</tt>, wenn die Verbindung aufgebaut und von der EVA-Box bestätigt wurde
	 */
	public boolean init(String evaboxIP) {
		this.evaboxIP = evaboxIP;
		logger.log(Level.FINE, "EVA-Fax: Baue Verbindung zur EVA-Box ("+evaboxIP+") auf...");
		try {
			socket = new Socket();
			EvaFaxPanel.getInstance().getEvaClient().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				socket.connect(new InetSocketAddress(evaboxIP, EVAFAXPORT), CONNECT_TIMEOUT);
				// Any later readLine or readBoolean that waits longer than 2500 ms throws and is
				// treated as a failure.
				socket.setSoTimeout(2500);
			} catch (IOException ex) {
				logger.log(Level.WARNING, "EVA-Fax: Es konnte keine Verbindung zur EVA-Box aufgebaut werden", ex);
				EvaFaxPanel.getInstance().getEvaClient().getMainFrame().setCursor(Cursor.getDefaultCursor());
				return connected = false;
			}
			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
			br = new BufferedReader(new InputStreamReader(input, StandardCharsets.ISO_8859_1)); // Wegen der Zeichenkodierung
			// Autoflush is required: each println must reach the box before antwort() blocks
			// waiting for its acknowledgement.
			pw = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.ISO_8859_1), true); // Wegen der Zeichenkodierung
			logger.log(Level.INFO, "EVA-Fax: Es wurde Verbindung zur EVA-Box aufgebaut");
			// The connection only counts if the box's first byte is a true greeting. A false
			// greeting or a timeout leaves connected false.
			this.connected = antwort();
			if(!connected)
				socket.close();
			logger.log(Level.FINE, "EVA-Fax: Ping zur EVA-Box "+evaboxIP+" "+(connected ? "erfolgreich" : "fehlgeschlagen"));
			EvaFaxPanel.getInstance().getEvaClient().getMainFrame().setCursor(Cursor.getDefaultCursor());
		} catch (IOException ex) {
			logger.log(Level.INFO, "EVA-Fax: Es konnte keine Verbindung zur EVA-Box aufgebaut werden");
			logger.log(Level.FINE, "EVA-Fax: Fehlermeldung", ex);
			EvaFaxPanel.getInstance().getEvaClient().getMainFrame().setCursor(Cursor.getDefaultCursor());
		}
		return connected;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Trennt die Verbindung zum EVA-Fax-Server (sofern noch nicht geschehen) und sendet ihm das Shutdown-Kommando.
	 */
	void trenneVerbindung() {
		// Runs at most once per connection. The SHUTDOWN exchange can wait up to the read timeout,
		// so it runs on a daemon thread that neither blocks the caller nor keeps the JVM alive.
		if(this.connected && !shutdown) {
			shutdown = true;
			Thread thread = new Thread(() -> {
				if(!sendeStrings("SHUTDOWN"))
					logger.log(Level.FINE, "EVA-Fax: Shutdown-Command zur EVA-Box fehlgeschlagen");
				logger.log(Level.FINE, "EVA-Fax: Schließe Verbindung zur EVA-Box");
				try {
					br.close();
					pw.close();
					input.close();
					output.close();
					socket.close();
				} catch (IOException ex) {
					logger.log(Level.INFO, "EVA-Fax: Verbindung zur EVA-Box ("+evaboxIP+") konnte nicht ordnungsgemäß beendet werden", ex);
				}
				// connected stays true until this thread has finished closing.
				connected = false;
			});
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Aktualisiert den gesamten Inhalt der Faxtabelle.<br>
	 * ACHTUNG: Blockierender Funktionsaufruf.
	 * @return ArrayList of String[] oder <tt>null</tt>, wenn ein peripherer Fehler auftritt.
	 */
	ArrayList<String[]> aktualisiereFaxtabelle() {
		logger.log(Level.FINEST, "EVA-Fax: Aktualisiere Faxtabelle...");
		// Returns null when sending fails or the reply cannot be read.
		if(!sendeStrings("refresh-all")) {
			logger.log(Level.FINE, "EVA-Fax: Die EVA-Box ("+evaboxIP+") reagiert nicht auf die EvaFax-Anfrage");
			return null;
		}
		final ArrayList<String[]> rows = empfangeZeilen();
		if(rows == null)
			return null;
		logger.log(Level.FINEST, "EVA-Fax: Faxdaten aktualisiert");
		return rows;
	}
	
	/**
	 * Aktualisiert die Daten(sätze) der Faxjobs und gibt sie zurück.<br>
	 * ACHTUNG: Blockierender Funktionsaufruf.
	 * @param evaFaxIDs
	 * @return ArrayList of String[] oder <tt>null</tt>, wenn ein peripherer Fehler auftritt.
	 */
	ArrayList<String[]> aktualisiereFaxjobs(String[] evaFaxIDs) {
		logger.log(Level.FINE, "EVA-Fax: Aktualisiere Faxjob(s): "+Arrays.toString(evaFaxIDs));
		
		if(!sendeStrings("refresh\u001E"+String.join("\u001F", evaFaxIDs)))
			return null;
		final ArrayList<String[]> rows = empfangeZeilen();
		if(rows == null)
			return null;
		logger.log(Level.FINE, "EVA-Fax: Faxjob(s) aktualisiert: "+Arrays.toString(evaFaxIDs));
		return rows;
	}

	/**
	 * Reads the box's reply as rows of fields: an empty reply yields no rows, an unreadable one
	 * <tt>null</tt>.
	 */
	private ArrayList<String[]> empfangeZeilen() {
		final String faxData = empfangeString();
		final ArrayList<String[]> rows = new ArrayList<String[]>();
		if(faxData != null) {
			if(!faxData.isEmpty())
				rows.addAll(Arrays.stream(faxData.split("\u001E")).map(fax -> fax.split("\u001F", -1)).collect(Collectors.toList()));
		} else {
			logger.log(Level.WARNING, "EVA-Fax: Faxdaten konnten nicht gelesen werden");
			return null;
		}
		return rows;
	}

	/**
	 * Löscht den/die Faxjob(s) und gibt die EvaFaxIDs derer zurück, die nicht gelöscht werden konnten.<br>
	 * ACHTUNG: Blockierender Funktionsaufruf!
	 * @param evaFaxjobIDs
	 * @return Zurückgebliebene EvaFaxIDs oder <tt>null</tt>, wenn ein peripherer Fehler auftritt.
	 */
	String[] löscheFaxjobs(String[] evaFaxjobIDs) {
		// Same request format as refresh. The reply lists the IDs the box could not delete.
		if(sendeStrings("delete\u001E"+String.join("\u001F", evaFaxjobIDs))) {
			// Diese Method wartet, bis zurückgegeben wird, welche Faxjobs nicht gelöscht werden konnten!
			final String failedEvaFaxIDs = empfangeString();
			if(failedEvaFaxIDs == null) {
				logger.log(Level.WARNING, "EVA-Fax: Faxjobs konnten nicht gelöscht werden, da die Verbindung zur EVA-Box fehlschlug: "+Arrays.toString(evaFaxjobIDs));
				return null;
			}
			final String dokukürzel = EvaFaxPanel.getInstance().getEvaClient().getDokumentationsKuerzel();
			if(dokukürzel != null && !dokukürzel.isEmpty())
				logger.log(Level.FINE, "EVA-Fax: Benutzer/in \""+dokukürzel+"\" hat folgende(n) Faxjob(s) gelöscht: "+Arrays.toString(evaFaxjobIDs));
			else
				logger.log(Level.FINE, "EVA-Fax: Folgende(r) Faxjob(s) wurd(e) gelöscht: "+Arrays.toString(evaFaxjobIDs));
			// An empty reply means every job was deleted. Split without a limit drops trailing
			// empty IDs.
			return failedEvaFaxIDs.isEmpty() ? new String[0] : failedEvaFaxIDs.split("\u001F");
		} else {
			logger.log(Level.WARNING, "EVA-Fax: Faxjobs konnten nicht gelöscht werden, da die Verbindung zur EVA-Box fehlschlug: "+Arrays.toString(evaFaxjobIDs));
			return null;
		}
	}
	
	/**
	 * Benachrichtigt den EvaFax-Service, ob neue Faxaufträge in der Queue sind.<br>
	 * Rückgabe: <tt>false</tt> ist gleichbedeutend mit Verbindungsfehler.
	 * @return <tt>true</tt> bei erfolgreichem Benachrichtigungsversand, andernfalls <tt>false</tt>
	 */
	boolean notifyEvaFaxService() {
		if(sendeStrings("read-faxes")) {
			logger.log(Level.FINE, "EVA-Fax: EVA-Fax-Service auf der EVA-Box wurde über neue Faxaufträge informiert");
			return true;
		} else {
			logger.log(Level.WARNING, "EVA-Fax: EVA-Fax-Service auf der EVA-Box konnte nicht über neue Faxaufträge informiert werden");
			return false;
		}
	}
	
	/**
	 * Empfängt einen String (bis \n) und schreibt das Ergebnis zurück.
	 * @return den gelesenen String oder <tt>null</tt> bei einem Fehler
	 */
	@SuppressWarnings("deprecation")
	private String empfangeString() {
		long start = System.currentTimeMillis();
		try {
			// The box always gets an acknowledgement: false if the stream ended. A line that was
			// read but could not be acknowledged is discarded as null.
			String string = br.readLine();
			if(sendeAntwort(string != null)) {
				logger.log(Level.FINEST, "EVA-Fax: String gelesen (formatiert): \""+Helpers.formatCommand(string)+"\" (took "+(System.currentTimeMillis()-start)+" ms)");
				return string;
			} else {
				if(string != null)
					logger.log(Level.FINE, "EVA-Fax: Dem Server konnte nicht mitgeteilt werden, dass der String \""+Helpers.formatCommand(string)+"\" (formatiert) gelesen werden konnte");
				else
					logger.log(Level.FINE, "EVA-Fax: Dem Server konnte nicht mitgeteilt werden, dass der String nicht gelesen werden konnte");
				return null;
			}
		} catch (IOException ex) {
			logger.log(Level.FINE, "EVA-Fax: String konnte nicht gelesen werden", ex);
			return null;
		}
	}
	
	/**
	 * Versendet den oder die String(s) und erwartet eine Antwort.
	 * @param strings String(s), die versendet werden sollen.
	 * @return <tt>true</tt>, wenn die Strings gesendet und eine Rückantwort bekommen wurden.
	 * Andernfalls <tt>false</tt>
	 */
	@SuppressWarnings("deprecation")
	private boolean sendeStrings(String... strings) {
		long start = System.currentTimeMillis();
		for(String string : strings) {
			// A literal newline would end the line early. "a\nb" is sent as the two characters
			// backslash and n, giving one line.
			pw.println(string.replace("\n", "\\n")); // "\n" muss escaped werden, damit die Gegenseite eine ganze Zeile erhält
			// Every line must be acknowledged before the next one is sent. The first false or
			// missing acknowledgement aborts the rest.
			if(!antwort()) {
				logger.log(Level.FINE, "EVA-Fax: String \""+string+"\" konnte nicht geschrieben werden");
				return false;
			} else
				logger.log(Level.FINEST, "EVA-Fax: String gesendet: \""+string+"\" (took "+(System.currentTimeMillis()-start)+" ms)");
		}
		return true;
	}
	
	/**
	 * Teilt der EVA-Box mit, ob der Befehl des Clients eingelesen werden konnte.
	 * @param antwort
	 * @return <tt>true</tt>, wenn die Antwort gesendet werden konnte
	 */
	@SuppressWarnings("deprecation")
	private boolean sendeAntwort(boolean antwort) {
		try {
			// writeBoolean writes a single byte, 1 or 0.
			output.writeBoolean(antwort);
			logger.log(Level.FINEST, "EVA-Fax: Antwort ("+antwort+") gesendet");
			return true;
		} catch (IOException ex) {
			logger.log(Level.FINE, "EVA-Fax: Antwort (\""+antwort+"\") konnte nicht zur EVA-Box gesendet werden", ex);
			return false;
		}
	}
	
	/**
	 * Liest die Antwort vom Server.
	 * @return die gelesene Antwort oder <tt>false</tt>, wenn keine Antwort empfangen werden konnte
	 */
	@SuppressWarnings("deprecation")
	private boolean antwort() {
		try {
			// Any non-zero byte reads as true. End of stream or the read timeout throws and yields
			// false.
			boolean antwort = input.readBoolean();
			logger.log(Level.FINEST, "EVA-Fax: Antwort gelesen: "+antwort);
			return antwort;
		} catch (IOException ex) {
			logger.log(Level.FINE, "EVA-Fax: Antwort des Servers konnte nicht empfangen werden", ex);
			return false;
		}
	}
	
	public String getEvaboxIP() {
		return evaboxIP;
	}
}
