/*
 * Prepares and carries out the signing of a stored emergency data record (NFD) with a health
 * professional card, along one of two paths. In the socket path, prepareSigningRequest loads the
 * Base64 record and removes its old SignatureArzt. It then stamps the current update time, gathers
 * TI settings and the user's choices through dialogs, and builds an '&'-joined request.
 * runInBackground then sends that request to the stored host and port. In the database path,
 * prepareSigningRequestCurl lets the user pick a card, including comfort-signature cards from a
 * static list that determineActiveComfortSignatures refreshes. It builds a MUMPS command that
 * runInBackgroundCurl executes. A prepare method must return 0 before its run method is called,
 * and getResult reads what the run stored.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.record_actions;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.kim.admin.am.ComfortSignature;
import de.dalredor.EVAClient.module.kim.ui.EHBAAuswahlDialog;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesGenericCardterminal;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesMandantChooser;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesUserId;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesViewer;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Communicator;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Database;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NotfallZeit;
import de.dalredor.EVAClient.module.notfall.tools.TICollection;
import de.dalredor.EVAClient.module.notfall.tools.TILogEva;
import de.dalredor.EVAClient.module.notfall.tools.XMLStructure;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class SignNFDRecord  {

	/**
	 * Shared by every instance and set only through setLogger; both prepare methods log through it
	 * and hand it to TILogEva, so it must be set before they run.
	 */
	private static Logger logger;
	/**
	 * Parent window for the dialogs in the database path; set through setEmergenciesViewer.
	 */
	private static EmergenciesViewer emergenciesViewer;

	private final EVAConnector evaConnector;
	private final EVAClientInterface evaClient;
	private final String uci;
	/**
	 * Expected form Patientennummer^Datum^Zeit; both prepare methods split it on '^' and need
	 * exactly three parts.
	 */
	private final String metadata;
	/**
	 * Written by a prepare method and read by the matching run method: an '&'-joined field list in
	 * the socket path, a MUMPS command in the database path.
	 */
	private String request;
	/**
	 * Milliseconds for the socket call; set only by prepareSigningRequest.
	 */
	private int timeout;
	private int port;
	private InetAddress host;
	/**
	 * Holds the run method's result; it stays null until a run method has been called.
	 */
	private String signedRecord;
	/**
	 * Charset used both for the bytes handed to the Base64 decoder and for turning the decoded
	 * bytes into the XML string.
	 */
	private String xmlEncoding = "UTF-8";

	/**
	 * One list for all instances; the refresh and the reader both lock on the list object itself,
	 * so a reader sees either the old or the new contents.
	 */
	private static final List<ComfortSignature> comfortSignatures = new ArrayList<>();

	/**
	 * Set once the periodic refresh has been scheduled, so later calls schedule nothing more.
	 */
	private static boolean refreshingScheduled;
	/**
	 * Held for the whole refresh and also handed to the card selection dialog.
	 */
	private static final Lock comfortSignatureRefreshLock = new ReentrantLock();

	public static final void setLogger(final Logger loggerParam) {
		logger = loggerParam;
	}

	public static final void setEmergenciesViewer(final EmergenciesViewer emergenciesViewerParam) {
		emergenciesViewer = emergenciesViewerParam;
	}

	/**
	 * Konstruktor
	 *
	 * @param client         Instanz des EVA-Clients
	 * @param evaConnector   Verbindung zur Datenbank
	 * @param uci            UCI der Datenbank Notfalldaten
	 * @param recordMetadata Patientennummer^Datum^Zeit des Datensatzes
	 */
	public SignNFDRecord(final EVAClientInterface client, final EVAConnector evaConnector, final String uci, final String recordMetadata) {
		this.evaClient = client;
		this.evaConnector = evaConnector;
		this.uci = uci;
		this.metadata = recordMetadata;
	}


	/**
	 *
	 * @return signierter Emergencies Dokument
	 */
	public String getResult(){
		// Returns null before any run method and the socket or database answer afterwards; in the
		// database path a failure gives "-100>>" followed by the exception message.
		return signedRecord;
	}

	/**
	 * Modiziert das NFD um ggf die bereits enthaltene Signatur zu entfernen
	 *
	 * @param dom geaparster NFD Document
	 * @return NFD Document nach Modifikation
	 */
	private String freeSignature(Document dom) {
		// The unprefixed element is tried first. Whichever variant is found is detached and an
		// empty element of the same name is appended as the last child of the root, not at its old
		// position. If neither exists, the XML is returned unchanged.
		Node signatureNode = dom.selectSingleNode(".//SignatureArzt");
		if(signatureNode == null){
			// andernfalls liegt die SignatureArzt im Namespace ns2
			signatureNode = dom.selectSingleNode(".//ns2:SignatureArzt");
			if (signatureNode == null) {
				return dom.asXML();
			}
			signatureNode.detach();
			Element root = dom.getRootElement();
			// The replacement is built with prefix ns2 and this URI, so it carries the same
			// qualified name as the removed one.
			Namespace sigArztNamespace = new Namespace("ns2", "http://ws.gematik.de/fa/nfds/NFD_Document/v1.4");
			root.addElement(new QName("SignatureArzt", sigArztNamespace));
		} else {
			signatureNode.detach();
			Element root = dom.getRootElement();
			root.addElement("SignatureArzt");
		}
		return dom.asXML();
	}

	/**
	 * Setzt auf den NFD-Dokument die aktuellen Zeitstempel
	 *
	 * @param dom NFD als Document
	 * @return Modifizierter NFD
	 */
	private String setCurrentTimestamps(final Document dom ){

		// The attributes go on the parent of NFD_Versicherter, i.e. the Notfalldaten element.
		// dom4j's addAttribute changes the value when the attribute already exists, so old
		// timestamps are overwritten. If the node is missing, the document is returned untouched.
		Node insuredNode = dom.selectSingleNode(".//ns2:Notfalldaten/ns2:NFD_Versicherter");
		if(insuredNode != null){
			insuredNode.getParent().addAttribute(new QName("NFD_letzte_Aktualisierung_date"), NotfallZeit.getLastUpdateDate());
			insuredNode.getParent().addAttribute(new QName("NFD_letzte_Aktualisierung_time"), NotfallZeit.getLastUpdateTime());
		}
		return dom.asXML();

	}


	/**
	 * Ermittelt Host und Port des Servers auf dem auf Requests gelauscht wird.
	 * Weiterhin wird der Auftragsstring zusammengebaut und IEO-Param entgegengenommen.
	 *
	 * @return Result Code Wenn result < 0 dann ist ein Fehler aufgetreten. Ansonsten war alles ok!
	 */
	public int prepareSigningRequest(){
		// Logger an Utility uebergeben
		TILogEva.setLogger(logger);

		/////////////////////////////////////////////
		// Patientennummer, Datum und Zeit des Eintraegs entgegennehmen,
		// der signiert werden soll
		String[] tokens = metadata.split("\\^");
		// prüfen, ob 3 Parameter übergeben werden
		// Format := Patientennummer^Datum^Zeit
		if (tokens.length == 3) {
			String patientNumber = tokens[0];
			String lastChangeDate = tokens[1];
			String lastChangeTime = tokens[2];		
			/////////////////////////////////////////////
			// XML-Dokument vorbereiten
	
			///////////////
			// Versions-Abfrage
			int limit = Database.getLimitNFD(evaConnector, uci, logger, patientNumber, lastChangeDate, lastChangeTime);
	
			///////////////
			// Nutzdokument holen
			StringBuilder base64Input = Database.getBase64NFD(evaConnector, uci, logger, patientNumber, lastChangeDate, lastChangeTime, limit);
			// -2 marks a missing or damaged record, as distinct from -1 for a cancelled run or
			// malformed metadata.
			if(base64Input.length() == 0){
				return - 2;
			}
	
			/////////////
			// geholte Base64-Daten in XML umwandeln
			byte[] xmlBytes = null;
			try{
				xmlBytes = Base64.getDecoder().decode(base64Input.toString().getBytes(Charset.forName(xmlEncoding)));
			} catch (IllegalArgumentException ex){
				logger.log(Level.WARNING, "Die Base64-Struktur ist beschädigt", ex);
				TILogEva.logInEvaLogger(evaClient, "SEVERE", "Der Notfalldatensatz ist beschädigt.", "PVS");
				return -2;
			}
			String xmlString = new String(xmlBytes, Charset.forName(xmlEncoding));
			XMLStructure xmlStructure = new XMLStructure(evaClient, logger);
	
			// freeSignature returns a string, so the result is parsed again before the timestamps
			// are set on the fresh DOM; the signature is always cleared before the time is
			// stamped.
			Document dom = xmlStructure.parseXML(xmlString);
			xmlString = freeSignature(dom);
			dom = xmlStructure.parseXML(xmlString);
			xmlString = setCurrentTimestamps(dom);
	
			//Base64-Codierung des XML-Dokuments
			base64Input = new StringBuilder();
			// The edited XML is re-encoded in UTF-8, which matches xmlEncoding's initial value;
			// this Base64 text is what ends up in the request.
			base64Input.append(Base64.getEncoder().encodeToString(xmlString.getBytes(Charset.forName("UTF-8"))));
	
	
			///////////////
			// MGlobal holen
			////////////////////////////////////////////
			xmlStructure.parseNFDDocument(xmlString);
			MGlobal mGlobal = xmlStructure.getMGlobal();
			mGlobal.setPatientNumber(patientNumber);
			mGlobal.setDatum(lastChangeDate);
			mGlobal.setZeit(lastChangeTime);
	
			String eio = String.valueOf(evaClient.getEIO());
	
	
			/////////////////////////////////////////////
			// Hilfsobjekt holen und TI-Einstellungen laden
	
			TICollection tiCollection = new TICollection(evaClient);
			tiCollection.loadAllSettings();
	
			// Host und Port
			host = tiCollection.getServerIPTI();
			port = tiCollection.getServerPortTI();
	
			// Each getData call runs a MUMPS expression; eio is inserted unquoted, while mandant
			// in the later user-id query is put in quotes.
			String connectorIP = tiCollection.getData(String.format("W $$getKonnektorIP^TIVER05(%s)", eio));
			String serviceVersions = tiCollection.getData("W $$GENSVER^TIVER03()");
			// Default mandant from the settings; it is replaced when the user picks one below.
			String mandant = tiCollection.getData(String.format("W $$GINFO2^TIVER03(%d,%d,%s)", 3, 0, eio));
			String secure = tiCollection.getSecure();
			String secureCertificate = tiCollection.getSecureCertificate();
			String manufacturer = tiCollection.getManufacturer();
			String cardTerminalID = tiCollection.getCardTerminalID();
			int timeoutKVNR = tiCollection.getTimeoutKVNR();
			int timeoutNFD = tiCollection.getTimeoutCNFD();
	
	
			///////////////
			// interaktiver Aufrufer soll entsprechenden Mandanten auswaehlen
	
			if (tiCollection.isCrossedChoose()) {
	
				// ggf. anzuzeigenden Mandanten ermitteln
				String mandanten = tiCollection.getData(String.format("W $$CREMEN2^TIVER03(%s)", eio));
	
				EmergenciesMandantChooser mandantenChooser = new EmergenciesMandantChooser(EmergenciesViewer.getInstance(), logger, mandanten);
				String response = mandantenChooser.getResponseMandant();
	
				// An empty answer from the chooser counts as cancellation and ends with -1.
				if (response.isEmpty()) {
					logger.log(Level.FINEST, "Benutzer unterbricht Signiervorgang");
					String message = "<html>Der Vorgang wurde vom Benutzer unterbrochen!</html>";			
					
					EvaOkDialog.getInstance(evaClient).showDialog
							(
									mandantenChooser,
									mandantenChooser.getLocation(),
									3,
									"TIClient",
									"Signiere Notfalldatensatz",
									"<html>Der Vorgang wurde vom Benutzer unterbrochen!</html>"
							);
	
					TILogEva.logInEvaLogger(evaClient, "WARNING", "Der Signiervorgang wurde unterbrochen, da kein Mandant ermittelt werden konnte.", "PVS");
					return -1;
				}
				else{
					mandant = response;
				}
			}

	
			///////////////
			// interaktiver Aufrufer soll entsprechenden Cardterminal auswaehlen
	
			if (tiCollection.isCrossedGeneric()) {
				String anotherCardterminals = tiCollection.getData(String.format("W $$CHOMEN2^TIVER03(%s)", eio));
				// With no selectable terminals the chooser is never shown and the run ends with
				// -1.
				if(anotherCardterminals.isEmpty()){
					logger.log(Level.FINEST, "Es gibt keine Kartenleser, die ausgewählt werden können.");
					EvaOkDialog.getInstance(evaClient).showDialog
							(
									null,
									null,
									1,
									"TIClient",
									"Signiere Notfalldatensatz",
									"Der Vorgang wurde unterbrochen, da kein Kartenterminal ermittelt werden konnte."
							);
					TILogEva.logInEvaLogger(evaClient, "WARNING", "Der Vorgang wurde unterbrochen, da kein Kartenterminal ermittelt werden konnte.", "PVS");
					return -1;
				}
				EmergenciesGenericCardterminal genericCardterminal = new EmergenciesGenericCardterminal(EmergenciesViewer.getInstance(), logger, anotherCardterminals, "für HBA");
				String response = genericCardterminal.getResponseCardterminalID();
	
				if (response.isEmpty()) {
					logger.log(Level.FINEST, "Benutzer unterbricht Signiervorgang");
					EvaOkDialog.getInstance(evaClient).showDialog
							(
									genericCardterminal,
									genericCardterminal.getLocation(),
									3,
									"TIClient",
									"Signiere Notfalldatensatz",
									"Der Vorgang wurde unterbrochen"
							);
	
					TILogEva.logInEvaLogger(evaClient, "WARNING", "Benutzer unterbricht Signiervorgang", "PVS");
					return -1;
				}
				else{
					// Example: configured ID "CT1" and chosen "CT2" give "CT1&CT2!X". Because the
					// value itself contains '&', it takes two '&'-separated positions in the
					// joined request.
					cardTerminalID = String.format("%s&%s!%s", cardTerminalID, response, "X");
				}
			}

	
			///////////////
			// Kartenhalter abholen
			String possibleUserIds = tiCollection.getData(String.format("W $$createChooseUserIds^TIVER07(\"%s\",%s)", mandant, eio));
			String userID = "";
			
			// No configured card holder for the mandant ends the run before any chooser is shown.
			if(possibleUserIds.isEmpty()) {
				logger.log(Level.FINEST, "Leider konnte kein eHBA-Kartenhalter ermittelt werden.");
				EvaOkDialog.getInstance(evaClient).showDialog
						(
								null,
								null,
								1,
								"TIClient",
								"Signiere Notfalldatensatz",
								"<html>Leider konnte kein eHBA-Kartenhalter ermittelt werden.<br>Konfigurieren Sie einen in den Parametern!</html>"
						);
				TILogEva.logInEvaLogger(evaClient, "WARNING", "Leider konnte kein eHBA-Kartenhalter ermittelt werden. Konfigurieren Sie einen in den Parametern.", "PVS");
				return -1;
			}
	
			EmergenciesUserId userIdChoose = new EmergenciesUserId(EmergenciesViewer.getInstance(), logger, possibleUserIds);
			userID = userIdChoose.getUserId();
			// Both an empty ID and "-2" from the chooser are treated as cancellation.
			if (userID.isEmpty() || userID.equals("-2")) {
				logger.log(Level.FINEST, "Benutzer unterbricht Signiervorgang.");
				EvaOkDialog.getInstance(evaClient).showDialog
						(
								userIdChoose,
								userIdChoose.getLocation(),
								3,
								"TIClient",
								"Signiere Notfalldatensatz",
								"<html>Es konnte kein eHBA-Kartenhalter ermittelt werden!<br>Deshalb wird der Signiervorgang abgebrochen!</html>"
						);
				TILogEva.logInEvaLogger(evaClient, "WARNING", "Der Vorgang wurde unterbrochen, da kein eHBA-Kartenhalter ermittelt werden konnte.", "PVS");
				return -1;
			}
	
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog
					(
							null,
							null,
							"TIClient",
							"Signiere Notfalldatensatz",
							"<html>" +
									"<p>Wenn Sie bestätigen, vergewissern Sie sich,</p>" +
									"<p>dass Sie die <b>Signatur-Pin</b> des HBA eingeben,</p>" +
									"<p><b>beachten</b> Sie dabei die Anweisungen des Kartenterminals.</p>" +
									"<p></p>" +
									"<p>Wollen Sie einen NFD-Datensatz signieren?</p>" +
									"</html>",
							"1",
							true,
							""
					);
			// Only the answer "2" continues; any other answer, including closing the dialog,
			// cancels with -1.
			if (!answer.equals("2")) {
				logger.log(Level.FINEST, "Benutzer unterbricht Signiervorgang.");
				EvaOkDialog.getInstance(evaClient).showDialog
						(
								null,
								null,
								3,
								"TIClient",
								"Signiere Notfalldatensatz",
								"Der Vorgang wurde unterbrochen"
						);
	
				TILogEva.logInEvaLogger(evaClient, "WARNING", "Der Signiervorgang wurde unterbrochen.", "PVS");
				return -1;
			}
	
	
			////////////////
			// alles zusammenbauen
			//base64Input.toString() = Nutzdokument ist das Dokument das signiert werden soll
	
	
			request = String.join("&", "SINFD", connectorIP, mandant, uci, eio, userID,
					secure, manufacturer, serviceVersions, secureCertificate, String.valueOf(timeoutKVNR), String.valueOf(timeoutNFD),
					uci, 			// UCI f. Callback
					base64Input.toString(),
					cardTerminalID
			);
	
			// Gesamttimeout in Millisekunden f. Servercall
			timeout = (timeoutKVNR + timeoutNFD) * 1000;
			return 0;
		}
		// split drops trailing empty strings, so "123^d^" yields only two tokens and ends here
		// with -1, with no dialog shown.
		return -1;
	}

	/**
	 * Builds the MUMPS signing command for the database path and returns 0, or returns -1 after a
	 * cancellation or invalid input, in most cases with a dialog. Each call first starts a
	 * comfort-signature refresh on the executor without waiting for it, so the dialog may still
	 * see the previous list.
	 */
	public int prepareSigningRequestCurl() {
		// bei jedem Aufruf für eine Signatur werden die komfortsignaturfähigen HBAs ermittelt und gespeichert
		
		evaClient.getSwExecutorService().submit(() -> determineActiveComfortSignatures(evaClient, evaConnector, uci, logger));

		// und alle 10 Minuten wird die Liste erneuert
		if (!refreshingScheduled) {
			// The first scheduled run comes after 10 minutes, then every 10 minutes. The flag is
			// shared by all instances, so only the first call schedules the refresh.
			// The method is static synchronized, so runs never overlap.
			evaClient.getScheduledExecutorService().scheduleAtFixedRate(() -> determineActiveComfortSignatures(evaClient, evaConnector, uci, logger), 10, 10, TimeUnit.MINUTES);
			refreshingScheduled = true;
		}

		TILogEva.setLogger(logger);
		/////////////////////////////////////////////
		// Patientennummer, Datum und Zeit des Eintraegs entgegennehmen,
		// der signiert werden soll
		String[] tokens = metadata.split("\\^");
		// prüfen, ob 3 Parameter übergeben werden
		// Format := Patientennummer^Datum^Zeit
		if (tokens.length == 3) {
			String patientNumber = tokens[0];
			String lastChangeDate = tokens[1];
			String lastChangeTime = tokens[2];
			String eio = String.valueOf(evaClient.getEIO());
			// A null or empty mandant ends the run silently with -1.
			String mandant = EHBAAuswahlDialog.selectMandant(evaClient, evaConnector, uci, logger, eio);
			if (mandant == null || mandant.isEmpty()) {
				return -1;
			}
			String clientSystem = "EVA";
			int numberOfDocuments = 1;
			EHBAAuswahlDialog auswahlDialog = new EHBAAuswahlDialog(evaClient, evaConnector, uci, logger, emergenciesViewer, numberOfDocuments, getComfortSignatures(mandant),
					comfortSignatureRefreshLock);
			// The card string is fetched first and then shown; getChoice is read only after
			// showDialog returns.
			String cards = auswahlDialog.getCardString(mandant, eio);
			auswahlDialog.showDialog(mandant, eio, cards);
			String choice = auswahlDialog.getChoice();
			
			String workplaceID;
			String card;
			String userID;

			// wurde "einzel" gewählt, enthält das vierte Element die Kartendaten
			// wurde "komfort" gewählt, ist das zweite Element die UserID
			
			if (choice.equals("-")) {
				EvaOkDialog.getInstance(evaClient).showDialog(emergenciesViewer, null, 2, "HBA-Signatur", 
						"Auswahl des eHBA", "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde");
				return -1;
			} else if (choice.isEmpty()) {
				return -1;
			}

			// The limit of 4 keeps any further '&' inside the card data in the fourth element.
			String[] choiceSplit = choice.split("&", 4);
			if (choiceSplit[0].equals("einzel") && choiceSplit.length >= 4) {
				card = choiceSplit[3];
				workplaceID = eio;
				String[] cardSplit = card.split("<<");
				// The card data must have at least six '<<'-separated fields, since the user ID is
				// taken from the sixth one.
				userID = cardSplit[5];
				if (userID.isEmpty()) {
					String message = "Die UserId konnte nicht bestimmt werden";
					EvaOkDialog.getInstance(evaClient).showDialog(emergenciesViewer, null, 2, "HBA-Signatur", "Auswahl des eHBA", message);
					logger.log(Level.WARNING, message);
					TILogEva.logInEvaLogger(evaClient, "WARNING", "Der Signiervorgang wurde unterbrochen, da die UserId nicht ermittelt werden konnte.", "PVS");
					return -1;
				}
			} else if (choiceSplit[0].equals("komfort") && choiceSplit.length >= 2) {
				// wenn ein ComfortSignature-HBA ausgewählt wurde, müssen Mandant, Arbeitsplatz und Karte zur UserID aus der Datenbank ermittelt werden
				userID = choiceSplit[1];
				try {
					// Mandant, workplace and card for a comfort card come from ^TICOMSIG keyed by
					// the user ID; $G yields an empty string for an undefined node, and the card
					// value is converted by UTF2E. Any database failure ends with -1 after a
					// dialog.
					mandant = evaConnector.executeCommand(uci, "W $G(^TICOMSIG(\""
							+ MumpsHelper.escapeQuotationMarks(userID) + "\",\"MANDANT\"))");
					workplaceID = evaConnector.executeCommand(uci, "W $G(^TICOMSIG(\""
							+ MumpsHelper.escapeQuotationMarks(userID) + "\",\"WPLACEID\"))");
					card = evaConnector.executeCommand(uci, "W $$UTF2E^TICURL1($G(^TICOMSIG(\""
							+ MumpsHelper.escapeQuotationMarks(userID) + "\",\"CARD\")))");
				} catch (RemoteException | MumpsExecuteException ex) {
					String message = "Fehler bei der Datenbankabfrage: " + ex.getMessage();
					EvaOkDialog.getInstance(evaClient).showDialog(emergenciesViewer, null, 2, "HBA-Signatur", 
							"Auswahl des eHBA", message);
					logger.log(Level.SEVERE, message);
					TILogEva.logInEvaLogger(evaClient, "SEVERE", message, "PVS");
					return -1;
				}
			} else {
				logger.log(Level.SEVERE, "HBA-Auswahl ungültig: " + choice);
				return -1;
			}
			String nfdId = "#DID02";
			// For both card kinds, the card handle is the first '<<'-separated field of the card
			// data; if it is empty, the run stops with -1.
			String[] cardSplit = card.split("<<");
			String cardHandle = cardSplit[0];
			if (cardHandle.isEmpty()) {
				String message = "Das HBA-Cardhandle konnte nicht bestimmt werden";
				EvaOkDialog.getInstance(evaClient).showDialog(emergenciesViewer, null, 2, "HBA-Signatur", 
						"Auswahl des eHBA", message);
				logger.log(Level.WARNING, message);
				TILogEva.logInEvaLogger(evaClient, "WARNING", "Der Signiervorgang wurde unterbrochen, da das HBA-Cardhandle nicht ermittelt werden konnte.", "PVS");
				return -1;
			}
			// User ID, card handle, patient number, date and time are quote-escaped. mandant is
			// inserted as it stands, and workplaceID goes in without quotes.
			request = "W $$callNFDSIG^TINFDM2(\"" + mandant + "\",\"" + clientSystem + "\"," + workplaceID + ",\"" + MumpsHelper.escapeQuotationMarks(cardHandle)
					+ "\",\"" + MumpsHelper.escapeQuotationMarks(userID) + "\",\"" + nfdId + "\",\"" + MumpsHelper.escapeQuotationMarks(patientNumber) + "\",\""
					+ MumpsHelper.escapeQuotationMarks(lastChangeDate) + "\",\"" +
					MumpsHelper.escapeQuotationMarks(lastChangeTime) + "\")";
			return 0;
		} else {
			// Reached when the metadata does not split into exactly three parts.
			EvaOkDialog.getInstance(evaClient).showDialog(emergenciesViewer, null, 2, "HBA-Signatur", 
					"Auswahl des eHBA", "Datum, Uhrzeit und Patientennummer wurden nicht richtig übergeben");
			return -1;
		}
	}
	
	
	/**
	 * Prüft für jeden verfügbaren HBA, ob noch Komfortsignaturen durchgeführt werden können. Eine Liste all dieser ComfortSignature-HBA wird in <code>comfortSignatures</code> 
	 * gespeichert.
	 * 
	 * @param evaClient evaClient
	 * @param evaConnector evaConnector
	 * @param uci uci
	 * @param logger logger
	 */
	public static synchronized void determineActiveComfortSignatures(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger) {
		// The method is static synchronized, and the lock is held as well, so a refresh never runs
		// alongside another one or alongside other holders of this lock.
		comfortSignatureRefreshLock.lock();
		try {
			synchronized (comfortSignatures) {
				comfortSignatures.clear();
				// Clearing and refilling happen under the same monitor, so getComfortSignatures
				// never sees the list half filled.
				comfortSignatures.addAll(ComfortSignature.getAvailabeComfortSignatures(evaClient, evaConnector, uci, logger));
			}
			
			// Runs outside the list monitor on the shared list. If it reports false, every entry
			// gets -1, which getComfortSignatures still returns because it removes only entries
			// with 0.
			boolean available = ComfortSignature.requestRemainingSignatures(evaConnector, uci, logger, comfortSignatures);
		    
			if (!available) {
				synchronized (comfortSignatures) {
					comfortSignatures.forEach(comfortSignature -> comfortSignature.setRemainingSignatures(-1));
				}
			}
		} finally {
			comfortSignatureRefreshLock.unlock();
		}
	}

	/**
	 * Kommuniziert (mit dem {@link de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Communicator}) mit dem Hintergrund via Sockets
	 */
	public void runInBackground() {
		
		// Anfrage an den TI-Dienst
		///////////
		Communicator communicator;

		// The result is empty while the socket call runs, and stays empty if the call throws.
		signedRecord = "";

		// Relies on prepareSigningRequest having returned 0, since host, port, request and timeout
		// are set only there.
		communicator = new Communicator(host.getHostName(), port, logger, evaClient);
		signedRecord = communicator.signDocument(request, timeout);
	}
	
	public void runInBackgroundCurl() {
		try {
			// Relies on prepareSigningRequestCurl having returned 0; the command's output becomes
			// the result unchanged.
			signedRecord = evaConnector.executeCommand(uci, request);
		} catch (RemoteException|MumpsExecuteException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			signedRecord =  "-100>>" + ex.getMessage();
		}
	}

	/**
	 * Bestimmt aus allen in {@code comfortSignatures} abgespeicherten HBAs alle komfortsignaturfähigen HBAs mit verbleibenden Signaturen, welche
	 * dem Mandanten {@code mandant} zugeordnet sind.
	 * 
	 * @param mandant Mandant, zu welchem der bestimmte HBA gehören soll
	 * 
	 * @return eine Liste aller verfügbaren ComfortSignature-HBAs, welche dem mitgegebenen Mandanten zugeordnet sind
	 */
	public static ArrayList<ComfortSignature> getComfortSignatures(String mandant) {
		// Returns a new list holding the same objects, filtered under the list monitor. An entry
		// is kept when its mandant matches and its remaining count is not 0, so -1 (unknown)
		// entries stay in.
		synchronized (comfortSignatures) {
			return comfortSignatures.stream().filter(comfortSignature -> comfortSignature.getMandant().equals(mandant)
					&& comfortSignature.getRemainingSignatures() != 0).collect(Collectors.toCollection(ArrayList::new));
		}
	}
}
