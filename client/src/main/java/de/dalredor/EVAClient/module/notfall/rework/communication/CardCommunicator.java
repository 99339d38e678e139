/*
 * Drives the card exchanges of the emergency-data and medication-plan screens. Each card method
 * asks GetCardsOperation for the plugged cards, picks an SMC-B (through a dialog when there are
 * several) and finds the patient's EGK. It then runs one read, write or delete operation through
 * the connector and checks the returned Response before extracting the XML answer. Reads store the
 * decoded document in a repository or open it as HTML, and writes update the local record through
 * WriteService. A successful call ends by re-rendering a selection panel in the MainPanel. The
 * shared instance must first receive the client, sidebar, UI context and buttons through its
 * register methods.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.CommunicationOperationService;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Message;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Response;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.common.ExtractAndCheckResponseXmlOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.common.GetCardsOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.common.GetPatientByInsurantNumberOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.common.VerifyPinOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.delete.DeleteEmergencyDataFromCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.delete.DeleteMediPlanConsentsFromCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.delete.DeletePersonalConsentsFromCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.read.ReadEmergencyDataFromCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.read.ReadMediPlanConsentsFromCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.read.ReadMediPlanDataFromCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.read.ReadPersonalConsentsFromCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.write.WriteEmergencyDataToCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.write.WriteMediPlanConsentsToCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.write.WriteMediPlanDataToCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.write.WritePersonalConsentsToCardOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.write.WriteService;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.TableDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.MainPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.EmergencyDataSelectionPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.MediPlanConsentSelectionPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.MediPlanDataSelectionPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.PersonalConsentSelectionPanel;
import de.dalredor.EVAClient.module.notfall.rework.persistence.EmergencyDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.PersonalConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.notfall.rework.utility.HTMLService;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JComponent;

import org.dom4j.Node;

/**
 * Diese Klasse ist eine Singleton und dient der Kommunikation mit den Smart
 * Cards (SMC-B, EGK)
 */
public class CardCommunicator {

	/**
	 * Client handle used to build every operation, to look up the open patient and to show the
	 * dialogs. It stays null until registerEvaClient has been called, so none of the card methods
	 * may run before that registration.
	 */
	private EVAClientInterface evaClient;

	/**
	 * The single shared instance, created lazily by getInstance and returned to every later
	 * caller.
	 */
	private static CardCommunicator instance = null;
	/**
	 * Sidebar handed to each selection panel that is built after a successful card operation.
	 */
	private Sidebar sidebar;
	/**
	 * Host component of the screens. Every success path casts it to MainPanel to refresh the
	 * patient header and render a panel, and the patient-mismatch dialogs use it as their parent.
	 * It must therefore be a MainPanel, registered before any card method runs, or the cast throws
	 * ClassCastException.
	 */
	private JComponent uiContext;
	/**
	 * Button of the emergency-data plugin. It is passed together with a new
	 * EmergencyDataSelectionPanel to delegateRenderPanel after reading, writing or deleting
	 * emergency data.
	 */
	private JideButton showEmergencyDataButton;
	/**
	 * Button of the personal-consents plugin, passed along with each new
	 * PersonalConsentSelectionPanel after a consent read, write or delete.
	 */
	private JideButton showPersonalConsentsButton;
	/**
	 * Button of the eMP plugin, passed along with each new MediPlanDataSelectionPanel after the
	 * medication-plan data is read or written.
	 */
	private JideButton showMediPlanDataButton;
	/**
	 * Button passed along with each MediPlanConsentSelectionPanel after medication-plan consents
	 * are read, written or deleted.
	 */
	private JideButton showMediPlanConsentsButton;

	/**
	 * Private, so instances come only from getInstance. The client reference starts out null and
	 * is filled later by registerEvaClient.
	 */
	private CardCommunicator() {
		super();
		evaClient = null;
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call, so
	 * all registrations and card methods share one set of fields.
	 */
	public static CardCommunicator getInstance() {
		if (instance == null) {
			instance = new CardCommunicator();
		}

		return instance;
	}

	/**
	 * Overwrites any earlier sidebar. The most recently registered one is what the next selection
	 * panel receives.
	 */
	public void registerSidebar(Sidebar sidebar) {
		this.sidebar = sidebar;
	}

	/**
	 * Overwrites any earlier context. Whatever is stored here is cast to MainPanel at the end of
	 * each successful card method, so it must be a MainPanel.
	 */
	public void registerUiContext(JComponent uiContext) {
		this.uiContext = uiContext;
	}

	/**
	 * Accepts a client only while none is stored. The first non-null client sticks and later calls
	 * are ignored, while passing null leaves the slot empty so that a later call can still fill
	 * it.
	 */
	public void registerEvaClient(EVAClientInterface evaClient) {
		if (this.evaClient == null) {
			this.evaClient = evaClient;
		}
	}

	/**
	 * Registriert den Button des Notfallsdatenplugins (JideButton).
	 *
	 * @param button Button des Notfallsdatenplugins
	 */
	public void registerShowEmergencyDataButton(JideButton button) {
		// Overwrites any earlier button; the emergency-data panels rendered after this call use
		// the new one.
		showEmergencyDataButton = button;
	}

	/**
	 * Registriert den Button des eMP-Plugins (JideButton).
	 *
	 * @param button Button des eMP-Plugins
	 */
	public void registerShowMediPlanDataButton(JideButton button) {
		// Overwrites any earlier button; the eMP data panels rendered after this call use the new
		// one.
		showMediPlanDataButton = button;
	}

	/**
	 * Registriert den Button des Plugins für persönliche Erkärungen
	 * (JideButton).
	 *
	 * @param button Button des Plugins für persönliche Erkärungen
	 */
	public void registerShowPersonalConsentsButton(JideButton button) {
		// Overwrites any earlier button; the personal-consent panels rendered after this call use
		// the new one.
		showPersonalConsentsButton = button;
	}

	/**
	 * Liest die Notfalldaten von einer verfügbaren eGK (Versichertenkarte)
	 *
	 * @param emergencyAccess Gibt an, ob der Notfalldatensatz nur zur
	 *                        Notfallansicht eingelesen werden soll
	 */
	public void readEmergencyData(boolean emergencyAccess) {
		// First step of every card flow: ask the connector for all plugged cards. The string is
		// the plugin name, the same one passed to the error helpers; on error the message is shown
		// and logged, and the method stops.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("Notfalldatenmanagement");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// Unchecked cast: the payload of a successful GetCardsOperation is used as the list of
		// CardModel entries. That list mixes SMC-B and EGK cards and is filtered by card type
		// below.
		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        // The first pass counts the SMC-B cards so that the row array can be sized exactly, and
        // the second pass fills it. Both passes must use the same filter, otherwise rows stay null
        // or the index runs past the end.
        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// Each row holds the SMC-B CardModel in column 0, which is read back after the selection,
		// and its terminal name in column 1 for display. For cards [SMC-B A, EGK X, SMC-B B] the
		// array becomes [[A, terminal of A], [B, terminal of B]].
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// What happens depends on the row count. Several mandants open a selection table, exactly
		// one is taken without asking, and zero ends the flow with an error dialog and an INFO log
		// entry.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			// Returns the chosen row, or null when the dialog is closed without a choice. The
			// cancel check below treats null as a cancel.
			selectedMandantData = mandantsDialog.build("Notfalldatenmanagement - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Beim Lesen eines Notfalldatensatzes von der eGK wurden keine Mandanten gefunden", null, false);
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		// Column 0 of the selected row is the SMC-B CardModel placed there while the rows were
		// built.
		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Prüft den Pin-Status des Mandanten
		if (! checkPinStatus(mandantCard.getPinStatus(), mandantCard)) {
			return;
		}

		int insurantsCount = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("EGK") || !mandantCard.getMandantID().equals(card.getMandantID())) continue;
            insurantsCount++;
		}

		// Looks for the EGK that belongs to the chosen SMC-B's mandant and whose insurant number
		// matches the patient open in the client. A null result means a dialog was already shown,
		// so this method only returns.
		CardModel insurantCard = getPatientInsurantCard(cards, mandantCard.getMandantID(), "Notfalldatenmanagement");

		if (insurantCard == null) {
			return;
		}

		// The read needs both card handles. The mandant ID is taken from the EGK, which equals the
		// SMC-B's ID because getPatientInsurantCard returns only cards of that mandant.
		// emergencyAccess is forwarded unchanged.
		ReadEmergencyDataFromCardOperation readEmergencyDataFromCardOperation = new ReadEmergencyDataFromCardOperation(evaClient);
		readEmergencyDataFromCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		readEmergencyDataFromCardOperation.setEgkHandle(insurantCard.getCardHandle());
		readEmergencyDataFromCardOperation.setMandantId(insurantCard.getMandantID());
		readEmergencyDataFromCardOperation.setEmergencyAccess(emergencyAccess);

		// An error Message covers failures inside the operation itself. The Response checks below
		// handle a call that returned but carries nothing usable.
		Message readEmergencyDataFromCardMessage = readEmergencyDataFromCardOperation.doOperation("Notfalldatenmanagement");

		if (readEmergencyDataFromCardMessage.isError()) {
			readEmergencyDataFromCardMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// The payload of a successful read operation is the connector Response whose body holds
		// the XML answer.
		Response response = (Response) readEmergencyDataFromCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen des Notfalldatensatzes von der eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines Notfalldatensatzes von der eGK wurde keine Antwort vom Konnektor erhalten.", null, true);
			return;
		}

		// An empty body leaves nothing to parse. The response code string goes into both the
		// dialog and the log so that the failed call can be told apart.
		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen des Notfalldatensatzes von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines Notfalldatensatzes von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true);
			return;
		}

		// The extraction operation looks in the body for the element named ReadNFDResponse and
		// checks it. On success its payload is the dom4j Node that is searched below.
		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		extractAndCheckResponseXmlOperation.setResponseElementName("ReadNFDResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("Notfalldatenmanagement");

		// Fehler (z.B. Keine Notfalldaten auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			// An error text containing "Code: 5021" is treated as the ordinary case of a card
			// without an emergency record: it is logged at INFO and shown as an information dialog
			// rather than an error. Any other extraction error goes through the generic error
			// helper. Both branches end the read.
			if (extractAndCheckResponseXmlMessage.getErrorText().contains("Code: 5021")) {
				TILog.getInstance().writeToLog("INFO", "Auf der eingelesenen Versichertenkarte befindet sich kein NFD (Code: 5021)", null, true);
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Kein Notfalldatensatz vorhanden", "Auf der eingelesenen eGK befindet sich kein Notfalldatensatz.");
			} else {
				extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			}

			return;
		}

		// The relative XPath .//NFDDocument finds that element at any depth below the response
		// node. If it is missing the answer counts as unreadable and nothing is stored.
		Node emergencyDataDocumentXmlNode = ((Node) extractAndCheckResponseXmlMessage.getPayload()).selectSingleNode(".//NFDDocument");

		if (emergencyDataDocumentXmlNode == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen des Notfalldatensatzes von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines Notfalldatensatzes von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden", null, true);
			return;
		}

		// Both forms of the document are kept: the decoded XML from XMLService goes to the
		// repository, while the still-encoded text is what the emergency HTML view renders.
		String encodedEmergencyDataString = emergencyDataDocumentXmlNode.getStringValue();
		String decodedEmergencyDataString = XMLService.decodeXml(encodedEmergencyDataString);


		// Maps the insurant number printed on the EGK to a patient ID in the client. The result
		// becomes the owner of the stored record, which is not necessarily the patient open on
		// screen.
		GetPatientByInsurantNumberOperation getPatientByInsurantNumberOperation = new GetPatientByInsurantNumberOperation(evaClient);
		getPatientByInsurantNumberOperation.setInsurantNumber(insurantCard.getInsurantID());

		Message getPatientByInsurantNumberMessage = getPatientByInsurantNumberOperation.doOperation("Notfalldatenmanagement");

		if (getPatientByInsurantNumberMessage.isError()) {
			getPatientByInsurantNumberMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		String patientIdCard = (String) getPatientByInsurantNumberMessage.getPayload();

		// The server date comes from DateUtility. A null value aborts before anything is stored,
		// so a record is never written without a date.
		String dateNew = DateUtility.getInstance().getCurrentDateFormatted();

		if (dateNew == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen des Notfalldatensatzes von der eGK:<br /> Die Serverzeit konnte nicht ermittelt werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines Notfalldatensatzes von der eGK konnte die Serverzeit nicht ermittelt werden", null, false);
			return;
		}

		// The formatted current time is converted into MUMPS time form. Both the record's time
		// stamp and the HTML file name use this converted value, and a null result aborts like a
		// missing date.
		String timeNew = DateUtility.getInstance().convertToMumpsTime(DateUtility.getInstance().getCurrentTimeFormatted());

		if (timeNew == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen des Notfalldatensatzes von der eGK:<br /> Die Serverzeit konnte nicht ermittelt werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines Notfalldatensatzes von der eGK konnte die Serverzeit nicht ermittelt werden", null, false);
			return;
		}

		// In emergency mode the data is only displayed and never stored. Otherwise the shared
		// repository is flagged as a new record read from a card, stamped with the server date and
		// time, and then written for the card's patient. The flags are set before write is called.
		if (! emergencyAccess) {
			EmergencyDataRepository emergencyDataRepository = EmergencyDataRepository.getInstance();
			emergencyDataRepository.setCreate(true);
			emergencyDataRepository.setReadFromCard(true);
			emergencyDataRepository.setDateNew(dateNew);
			emergencyDataRepository.setTimeNew(timeNew);

			emergencyDataRepository.write(decodedEmergencyDataString, patientIdCard, true);
		}

		// Success is reported before the optional HTML view opens and before the panel is
		// re-rendered.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Erfolg", "Das Lesen des Notfalldatensatzes von der eGK war erfolgreich");


		// In emergency mode the document is shown as an HTML file. The name joins the client's
		// patient ID, the date and the time with underscores, after colons in the time are
		// replaced by dashes: patient 42, date D and time 10:15 give "42_D_10-15". The named
		// stylesheet is passed along with the encoded text.
		if (emergencyAccess) {
			String timeDash = timeNew.replaceAll(":", "-");
			String htmlFileName = String.valueOf(evaClient.getPatientID()) + "_" + dateNew + "_" + timeDash;
			HTMLService.openHtmlFile(evaClient, encodedEmergencyDataString, htmlFileName, "stylesheet_nfdm_nfd");
		}

		((MainPanel) uiContext).delegateUpdatePatientHeader();

		// A new selection panel is built on every success so that it reflects the current record,
		// and MainPanel then renders it together with the emergency-data button.
		EmergencyDataSelectionPanel emergencyDataSelectionPanel = new EmergencyDataSelectionPanel(evaClient, sidebar, showEmergencyDataButton);
		((MainPanel) uiContext).delegateRenderPanel(emergencyDataSelectionPanel, showEmergencyDataButton);
	}

	/**
	 * Liest die MediPlan-Daten von einer verfügbaren eGK (Versichertenkarte)
	 *
	 * @param mediPlanAccess Gibt an, ob welcher eine Berechtigung zum lesen der
	 *                       Daten erteilt hat
	 */
	public void readMediPlanData(boolean mediPlanAccess) {
		// Same card discovery, mandant selection and PIN check as readEmergencyData. Every dialog
		// and log call made directly in this method carries the plugin name "eMP", and the TILog
		// calls take it as an extra last argument.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("eMP");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        // Count-then-fill builds one row per SMC-B, exactly as in the other card methods, so the
        // array has no empty slots.
        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// Several mandants open the eMP selection table, a single one is used directly, and none
		// ends the flow with an error and an INFO entry in the eMP log.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("eMP - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Beim Lesen eines eMP-Satzes von der eGK wurden keine Mandanten gefunden", null, false, "eMP");
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Prüft den Pin-Status des Mandanten
		if (! checkPinStatus(mandantCard.getPinStatus(), mandantCard)) {
			return;
		}

		int insurantsCount = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("EGK") || !mandantCard.getMandantID().equals(card.getMandantID())) continue;
            insurantsCount++;
		}

		// The EGK lookup is limited to the chosen SMC-B's mandant and the patient's insurant
		// number; its dialogs are logged under the "eMP" plugin name.
		CardModel insurantCard = getPatientInsurantCard(cards, mandantCard.getMandantID(), "eMP");

		if (insurantCard == null) {
			return;
		}

		// mediPlanAccess is forwarded to the operation. Unlike emergencyAccess in the emergency
		// read, it does not decide below whether anything is stored: once the answer checks pass,
		// the eMP record is always written.
		ReadMediPlanDataFromCardOperation readMediPlanDataFromCardOperation = new ReadMediPlanDataFromCardOperation(evaClient);
		readMediPlanDataFromCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		readMediPlanDataFromCardOperation.setEgkHandle(insurantCard.getCardHandle());
		readMediPlanDataFromCardOperation.setMandantId(insurantCard.getMandantID());
		readMediPlanDataFromCardOperation.setMediPlanAccess(mediPlanAccess);

		Message readMediPlanDataFromCardMessage = readMediPlanDataFromCardOperation.doOperation("eMP");

		if (readMediPlanDataFromCardMessage.isError()) {
			readMediPlanDataFromCardMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		// The payload is the connector Response; it is checked for null and for an empty body
		// before any XML is parsed.
		Response response = (Response) readMediPlanDataFromCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen des eMP-Satzes von der eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines eMP-Satzes von der eGK wurde keine Antwort vom Konnektor erhalten.", null, true, "eMP");
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen des eMP-Satzes von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines eMP-Satzes von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true, "eMP");
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The element looked for in the answer is ReadMPResponse; on success the payload is the
		// node that holds EGKValid, EGKUsage and MPData.
		extractAndCheckResponseXmlOperation.setResponseElementName("ReadMPResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("eMP");

		// Fehler (z.B. Kein eMP auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			// An error text containing "Code: 6068" is handled as a card without an eMP record:
			// INFO log and an information dialog. Any other error text uses the generic helper,
			// and both branches return.
			if (extractAndCheckResponseXmlMessage.getErrorText().contains("Code: 6068")) {
				TILog.getInstance().writeToLog("INFO", "Auf der eingelesenen Versichertenkarte befindet sich kein eMP (Code: 6068)", null, true, "eMP");
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "eMP", "Kein eMP-Satz vorhanden", "Auf der eingelesenen eGK befindet sich kein eMP-Satz.");
			} else {
				extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("eMP");
			}

			return;
		}

		// Three child values are taken from the same response node: EGKValid, EGKUsage and MPData.
		// A missing node for any of them aborts with the unreadable-answer error.
		Node mediPlanDataEGKValidXmlNode = ((Node) extractAndCheckResponseXmlMessage.getPayload()).selectSingleNode(".//EGKValid");

		if (mediPlanDataEGKValidXmlNode == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der eMP-Daten von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der eMP-Daten von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden", null, true, "eMP");
			return;
		}
		String egkValid = mediPlanDataEGKValidXmlNode.getStringValue();

		// Only the exact text "false" rejects the card. Any other value, such as "true", lets the
		// read continue.
		if ("false".equals(egkValid)) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der eMP-Daten von der eGK:<br />Die eGK ist ungültig.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der eMP-Daten von der eGK: Die eGK ist ungültig.", null, true, "eMP");
			return;
		}

		Node mediPlanDataEGKUsageXmlNode = ((Node) extractAndCheckResponseXmlMessage.getPayload()).selectSingleNode(".//EGKUsage");
		if (mediPlanDataEGKUsageXmlNode == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der eMP-Daten von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der eMP-Daten von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden", null, true, "eMP");
			return;
		}
		String egkUsage = mediPlanDataEGKUsageXmlNode.getStringValue();

		// EGKUsage is parsed as an integer and compared with 80. Above that, a warning dialog and
		// a WARN log entry appear, but the read goes on: 81 warns while 80 does not. A non-numeric
		// value would make parseInt throw NumberFormatException.
		if (Integer.parseInt(egkUsage) > 80) {
			CommunicationOperationService.getInstance().showWarnDialog("eMP", "<html>Der Nutzungsgrad des Speicherplatzes der eGK ist beträgt mehr als 80 %.</html>");
			TILog.getInstance().writeToLog("WARN", "Der Nutzungsgrad des Speicherplatzes der eGK ist beträgt mehr als 80 %.", null, true, "eMP");
		}

		// MPData carries the encoded medication-plan document that is decoded and stored below.
		Node mediPlanDataDocumentXmlNode = ((Node) extractAndCheckResponseXmlMessage.getPayload()).selectSingleNode(".//MPData");

		if (mediPlanDataDocumentXmlNode == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen des eMP-Satzes von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines eMP-Satzes von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden", null, true, "eMP");
			return;
		}

		String encodedMediPlanDataString = mediPlanDataDocumentXmlNode.getStringValue();
		// Only the decoded string is used afterwards. This read has no HTML view, so the encoded
		// text is not kept for display.
		String decodedMediPlanDataString = XMLService.decodeXml(encodedMediPlanDataString);


		// Resolves the EGK's insurant number to the client patient that will own the stored eMP
		// record.
		GetPatientByInsurantNumberOperation getPatientByInsurantNumberOperation = new GetPatientByInsurantNumberOperation(evaClient);
		getPatientByInsurantNumberOperation.setInsurantNumber(insurantCard.getInsurantID());

		Message getPatientByInsurantNumberMessage = getPatientByInsurantNumberOperation.doOperation("eMP");

		if (getPatientByInsurantNumberMessage.isError()) {
			getPatientByInsurantNumberMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		String patientIdCard = (String) getPatientByInsurantNumberMessage.getPayload();

		// As in the emergency read, a missing server date or time aborts before the repository is
		// touched.
		String dateNew = DateUtility.getInstance().getCurrentDateFormatted();

		if (dateNew == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen des eMP-Satzes von der eGK:<br /> Die Serverzeit konnte nicht ermittelt werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines eMP-Satzes von der eGK konnte die Serverzeit nicht ermittelt werden", null, false, "eMP");
			return;
		}

		// The time is stored in MUMPS form, matching the emergency-data read.
		String timeNew = DateUtility.getInstance().convertToMumpsTime(DateUtility.getInstance().getCurrentTimeFormatted());

		if (timeNew == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen des eMP-Satzes von der eGK:<br /> Die Serverzeit konnte nicht ermittelt werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen eines eMP-Satzes von der eGK konnte die Serverzeit nicht ermittelt werden", null, false, "eMP");
			return;
		}

		// The repository is flagged as a new record read from a card and stamped with date and
		// time before write. This write call passes one more boolean than the other repositories'
		// write calls in this class.
		MediPlanDataRepository mediPlanDataRepository = MediPlanDataRepository.getInstance();
		mediPlanDataRepository.setCreate(true);
		mediPlanDataRepository.setReadFromCard(true);
		mediPlanDataRepository.setDateNew(dateNew);
		mediPlanDataRepository.setTimeNew(timeNew);

		mediPlanDataRepository.write(decodedMediPlanDataString, patientIdCard, true, true);

		// Success dialog first, then the patient header refresh and the re-render of the eMP data
		// panel.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "eMP", "Erfolg", "Das Lesen des eMP-Satzes von der eGK war erfolgreich");

		((MainPanel) uiContext).delegateUpdatePatientHeader();

		// A new MediPlanDataSelectionPanel is rendered together with the eMP button so that the
		// view shows the stored record.
		MediPlanDataSelectionPanel mediplanDataSelectionPanel = new MediPlanDataSelectionPanel(evaClient, sidebar, showMediPlanDataButton);
		((MainPanel) uiContext).delegateRenderPanel(mediplanDataSelectionPanel, showMediPlanDataButton);
	}

	/**
	 * Returns true when the SMC-B's PIN is usable. VERIFIABLE or REJECTED first triggers a
	 * VerifyPinOperation whose payload becomes the new status. OK and VERIFIED pass. REJECTED
	 * after verification asks whether to retry. Any other status shows the reason from
	 * getPinStatusText and fails.
	 */
	private boolean checkPinStatus(String pinStatus, CardModel mandantCard) {

		// Starts as the card's status, so statuses that need no verification, such as OK, reach
		// the second switch unchanged.
		String newPinStatus = pinStatus;

		// A switch on a String compares with equals, so a null status would throw
		// NullPointerException; the card's status must be set.
		switch (pinStatus) {
			case "VERIFIABLE":
			case "REJECTED":
				// Den Pin-Status erzwingen
				VerifyPinOperation verifyPinOperation = new VerifyPinOperation(evaClient);
				verifyPinOperation.setCard(mandantCard);

				// The payload of the verification is taken as the new PIN status string, and the
				// second switch decides the outcome from it.
				Message verifyPinMessage = verifyPinOperation.doOperation("Notfalldatenmanagement");

				newPinStatus = (String) verifyPinMessage.getPayload();
		}

		switch (newPinStatus) {
			case "OK":
			case "VERIFIED":
				// Alles ok
				break;
			case "REJECTED":
                String message = "Möchten Sie das Passwort erneut eingeben?";
                // The yes/no dialog defaults to "1". Answer "1" ends with false; any other answer
                // calls this method again with REJECTED, which re-enters the first switch and runs
                // another verification. The loop repeats until the PIN verifies, another status
                // comes back, or the user answers "1".
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement", "Passwort falsch", message, "1", false, null);
                if (answer.equals("1")) {
                    return false;
                }
                return checkPinStatus(newPinStatus, mandantCard);
			default:
				// Every status other than OK, VERIFIED or REJECTED ends here. The dialog shows the
				// service's explanation followed by the raw status in quotes, and the caller
				// aborts.
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Fehler", "Die SMC-B konnte nicht verifiziert werden. Ursache: " + CommunicationOperationService.getInstance().getPinStatusText(newPinStatus) + " (PIN-Status \"" + newPinStatus + "\")");
				return false;
		}

		return true;
	}

	/**
	 * Löscht den Notfalldatensatz auf einer verfügbaren eGK (Versichertenkarte)
	 */
	public void deleteEmergencyData() {

		// Deleting the emergency record follows the same card discovery, mandant selection, PIN
		// check and EGK lookup as the reads. The operation itself needs only the two card handles
		// and the mandant ID.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("Notfalldatenmanagement");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// Rows are built as in every card method: column 0 holds the SMC-B model and column 1 its
		// terminal name.
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// The selection rules are the same as in the other flows: a table for several mandants,
		// direct use of a single one, and an error when there are none.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("Notfalldatenmanagement - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Beim Lesen eines Notfalldatensatzes von der eGK wurden keine Mandanten gefunden", null, false);
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Prüft den Pin-Status des Mandanten
		if (! checkPinStatus(mandantCard.getPinStatus(), mandantCard)) {
			return;
		}

		// The EGK must belong to the chosen mandant and match the open patient's insurant number.
		// On null the helper has already informed the user.
		CardModel insurantCard = getPatientInsurantCard(cards, mandantCard.getMandantID(), "Notfalldatenmanagement");

		if (insurantCard == null) {
			return;
		}

		// Resolves the card's insurant number to a patient. Only the error result is checked here,
		// so an insurant number the client does not know stops the delete before anything is
		// erased.
		GetPatientByInsurantNumberOperation getPatientByInsurantNumberOperation = new GetPatientByInsurantNumberOperation(evaClient);
		getPatientByInsurantNumberOperation.setInsurantNumber(insurantCard.getInsurantID());

		Message getPatientByInsurantNumberMessage = getPatientByInsurantNumberOperation.doOperation("Notfalldatenmanagement");

		if (getPatientByInsurantNumberMessage.isError()) {
			getPatientByInsurantNumberMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// The mandant ID comes from the EGK, which matches the SMC-B's ID because of the lookup
		// above.
		DeleteEmergencyDataFromCardOperation deleteEmergencyDataFromCardOperation = new DeleteEmergencyDataFromCardOperation(evaClient);
		deleteEmergencyDataFromCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		deleteEmergencyDataFromCardOperation.setEgkHandle(insurantCard.getCardHandle());
		deleteEmergencyDataFromCardOperation.setMandantId(insurantCard.getMandantID());


		Message deleteEmergencyDataFromCardMessage = deleteEmergencyDataFromCardOperation.doOperation("Notfalldatenmanagement");

		if (deleteEmergencyDataFromCardMessage.isError()) {
			deleteEmergencyDataFromCardMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// The same two Response checks as in the reads: no answer at all, or an answer with an
		// empty body, both abort with an error dialog and a SEVERE log entry.
		Response response = (Response) deleteEmergencyDataFromCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Löschen des Notfalldatensatzes von der eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Löschen eines Notfalldatensatzes von der eGK wurde keine Antwort vom Konnektor erhalten.", null, true);
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Löschen des Notfalldatensatzes von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Löschen eines Notfalldatensatzes von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true);
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The answer must contain EraseNFDResponse. No payload node is inspected afterwards; a
		// successful extraction alone counts as a completed delete.
		extractAndCheckResponseXmlOperation.setResponseElementName("EraseNFDResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("Notfalldatenmanagement");

		// Fehler (z.B. Keine Notfalldaten auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// After the delete the header is refreshed and a new emergency-data panel is rendered, so
		// the view reflects the erased state.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Erfolg", "Das Löschen des Notfalldatensatzes von der eGK war erfolgreich");

		((MainPanel) uiContext).delegateUpdatePatientHeader();

		EmergencyDataSelectionPanel emergencyDataSelectionPanel = new EmergencyDataSelectionPanel(evaClient, sidebar, showEmergencyDataButton);
		((MainPanel) uiContext).delegateRenderPanel(emergencyDataSelectionPanel, showEmergencyDataButton);
	}

	/**
	 * Schreibt die Notfalldaten auf eine verfügbare eGK (Versichertenkarte)
	 *
	 * @param date String, Das Datum des Notfalldatensatzes
	 * @param time String, Die Uhrzeit des Notfalldatensatzes
	 */
	public void writeEmergencyData(String date, String time) {

		// Write path: the same card discovery and mandant selection, then the EGK is found by a
		// local loop instead of getPatientInsurantCard. The date and time parameters identify the
		// local record being written.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("Notfalldatenmanagement");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// One row per SMC-B, filled in the same order as counted, so row index and card stay
		// aligned.
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// A table for several mandants, direct use of a single one, and an error dialog when there
		// are none.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("Notfalldatenmanagement - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Beim Löschen eines Notfalldatensatzes von der eGK wurden keine Mandanten gefunden", null, false);
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Scans every EGK and keeps the one whose insurant ID equals the open patient's insurant
		// number. The loop does not stop at the first hit, so when several match, the last one in
		// the list is used. The mandant of the EGK is not compared here.
		CardModel insurantCard = null;

		for (CardModel card : cards) {
			if (!card.getCardType().equals("EGK")) continue;
			try {
				// The patient's insurant number is fetched again on each EGK iteration. A failure
				// shows an error dialog and skips only that card, so with three EGKs and a
				// database fault the user sees three dialogs followed by the not-found dialog
				// below.
				String insurantNumber = evaClient.getEVAConnector().getEVAPatient(evaClient.getUCI(), evaClient.getPatientID()).getVersichertenNummer();

				if (! insurantNumber.equals(card.getInsurantID())) continue;

			} catch (PatientNotExistentException | RemoteException | MumpsExecuteException e) {
				CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Die eGK des Patienten konnte nicht gefunden werden");
				TILog.getInstance().writeToLog("INFO", "Die eGK des Patienten konnte nicht gefunden werden", e.getMessage(), true);
				continue;
			}

			insurantCard = card;
		}

		// No matching EGK, or lookups that all failed, end the write before anything is sent to
		// the connector.
		if (insurantCard == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Die eGK des Patienten konnte nicht gefunden werden");
			TILog.getInstance().writeToLog("INFO", "Die eGK des Patienten konnte nicht gefunden werden", null, true);
			return;
		}


		// The operation receives the record's date and time plus both handles. Here the mandant ID
		// comes from the SMC-B, because the EGK was not matched by mandant.
		WriteEmergencyDataToCardOperation writeEmergencyDataToCardOperation = new WriteEmergencyDataToCardOperation(evaClient);
		writeEmergencyDataToCardOperation.setDate(date);
		writeEmergencyDataToCardOperation.setTime(time);
		writeEmergencyDataToCardOperation.setEgkHandle(insurantCard.getCardHandle());
		writeEmergencyDataToCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		writeEmergencyDataToCardOperation.setMandantId(mandantCard.getMandantID());

		Message writeEmergencyDataToCardMessage = writeEmergencyDataToCardOperation.doOperation("Notfalldatenmanagement");

		if (writeEmergencyDataToCardMessage.isError()) {
			writeEmergencyDataToCardMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// The Response is checked for null and for an empty body, just like after a read.
		Response response = (Response) writeEmergencyDataToCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Schreiben des Notfalldatensatzes auf die eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Schreiben eines Notfalldatensatzes auf die eGK wurde keine Antwort vom Konnektor erhalten.", null, true);
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Schreiben des Notfalldatensatzes auf die eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Schreiben eines Notfalldatensatzes auf die eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true);
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The answer must contain WriteNFDResponse; no data is taken from it.
		extractAndCheckResponseXmlOperation.setResponseElementName("WriteNFDResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("Notfalldatenmanagement");

		// Fehler (z.B. Keine Notfalldaten auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}


		// The local record's index keys and history are updated only after the card confirmed the
		// write, so a connector failure leaves local data untouched. If this update fails, the
		// card already holds the data while the dialog reports the write as failed.
		boolean writeSuccess = WriteService.updateIndexKeysAndAddHistoryEntryToEmergencyDataRecord(date, time);

		if (! writeSuccess) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Fehler beim Schreiben der Notfalldaten auf die eGK");
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben der Notfalldaten auf die eGK - Datensatz konnte nicht aktualisiert werden", null, false);
			return;
		}


		// The success dialog is followed by the header refresh and a new emergency-data panel.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Erfolg", "Das Schreiben des Notfalldatensatzes auf die eGK war erfolgreich");

		((MainPanel) uiContext).delegateUpdatePatientHeader();

		EmergencyDataSelectionPanel emergencyDataSelectionPanel = new EmergencyDataSelectionPanel(evaClient, sidebar, showEmergencyDataButton);
		((MainPanel) uiContext).delegateRenderPanel(emergencyDataSelectionPanel, showEmergencyDataButton);
	}

	/**
	 * Schreibt die MediPlan-Daten auf eine verfügbare eGK (Versichertenkarte)
	 *
	 * @param date String, Das Datum des MediPlan-Datensatzes
	 * @param time String, Die Uhrzeit des MediPlan-Datensatzes
	 */
	public void writeMediPlanData(String date, String time, boolean mediplanAcess) {

		// Mirrors writeEmergencyData for the eMP record, with "eMP" as the plugin name in dialogs
		// and logs and an access flag forwarded to the write operation.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("eMP");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// Row array sized by the count pass, one SMC-B model plus terminal name per row.
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// Several mandants open the eMP selection table, a single one is used directly, and none
		// ends the flow.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("eMP - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Beim Löschen eines Notfalldatensatzes von der eGK wurden keine Mandanten gefunden", null, false, "eMP");
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Same EGK search as in writeEmergencyData: every EGK whose insurant ID equals the open
		// patient's number is accepted, and the last match in the list wins.
		CardModel insurantCard = null;

		for (CardModel card : cards) {
			if (!card.getCardType().equals("EGK")) continue;
			try {
				String insurantNumber = evaClient.getEVAConnector().getEVAPatient(evaClient.getUCI(), evaClient.getPatientID()).getVersichertenNummer();

				if (! insurantNumber.equals(card.getInsurantID())) continue;

			} catch (PatientNotExistentException | RemoteException | MumpsExecuteException e) {
				CommunicationOperationService.getInstance().showErrorDialog("eMP", "Die eGK des Patienten konnte nicht gefunden werden");
				TILog.getInstance().writeToLog("INFO", "Die eGK des Patienten konnte nicht gefunden werden", e.getMessage(), true, "eMP");
				continue;
			}

			insurantCard = card;
		}

		// Without a matching EGK the write stops with a not-found dialog and an INFO log entry
		// under "eMP".
		if (insurantCard == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "Die eGK des Patienten konnte nicht gefunden werden");
			TILog.getInstance().writeToLog("INFO", "Die eGK des Patienten konnte nicht gefunden werden", null, true, "eMP");
			return;
		}


		// Date, time, both handles, the SMC-B's mandant ID and the access flag parametrise the eMP
		// write.
		WriteMediPlanDataToCardOperation writeMediPlanDataToCardOperation = new WriteMediPlanDataToCardOperation(evaClient);
		writeMediPlanDataToCardOperation.setDate(date);
		writeMediPlanDataToCardOperation.setTime(time);
		writeMediPlanDataToCardOperation.setEgkHandle(insurantCard.getCardHandle());
		writeMediPlanDataToCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		writeMediPlanDataToCardOperation.setMandantId(mandantCard.getMandantID());
		writeMediPlanDataToCardOperation.setMediPlanAccess(mediplanAcess);

		Message writeMediPlanDataToCardMessage = writeMediPlanDataToCardOperation.doOperation("eMP");

		if (writeMediPlanDataToCardMessage.isError()) {
			writeMediPlanDataToCardMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		// Null and empty-body responses abort before the XML is checked.
		Response response = (Response) writeMediPlanDataToCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Schreiben des eMP auf die eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Schreiben eines eMP auf die eGK wurde keine Antwort vom Konnektor erhalten.", null, true, "eMP");
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Schreiben des eMP auf die eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Schreiben eines eMP auf die eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true, "eMP");
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The answer must contain WriteMPResponse; a successful extraction confirms the card
		// write.
		extractAndCheckResponseXmlOperation.setResponseElementName("WriteMPResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("eMP");

		// Fehler (z.B. kein eMP auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}


		// Index keys and history of the local eMP record are updated only after the card confirmed
		// the write; a failure here is reported as a write error.
		boolean writeSuccess = WriteService.updateIndexKeysAndAddHistoryEntryToMediPlanDataRecord(date, time);

		if (! writeSuccess) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "Fehler beim Schreiben der eMP auf die eGK");
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben der eMP auf die eGK - Datensatz konnte nicht aktualisiert werden", null, false, "eMP");
			return;
		}


		// Success dialog, header refresh and a new eMP data panel, in that order.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "eMP", "Erfolg", "Das Schreiben des eMP auf die eGK war erfolgreich");

		((MainPanel) uiContext).delegateUpdatePatientHeader();

		MediPlanDataSelectionPanel mediPlanDataSelectionPanel = new MediPlanDataSelectionPanel(evaClient, sidebar, showMediPlanDataButton);
		((MainPanel) uiContext).delegateRenderPanel(mediPlanDataSelectionPanel, showMediPlanDataButton);
	}

	/**
	 * Liest die persönlichen Erklärungen von einer verfügbaren eGK
	 * (Versichertenkarte)
	 *
	 * @param emergencyAccess Gibt an, ob welcher eine Berechtigung zum lesen
	 *                        der Daten erteilt hat
	 */
	public void readPersonalConsentData(boolean emergencyAccess) {
		// Reads the personal consents. The card, mandant, PIN and EGK steps match
		// readEmergencyData; the differences are the patient-switch prompt and the unconverted
		// time.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("Notfalldatenmanagement");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// Rows are built as in every card method, one per SMC-B.
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// Mandant selection follows the same three cases as the other flows.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("Notfalldatenmanagement - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Beim Lesen von persönlichen Erklärungen von der eGK wurden keine Mandanten gefunden", null, false);
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Prüft den Pin-Status des Mandanten
		if (! checkPinStatus(mandantCard.getPinStatus(), mandantCard)) {
			return;
		}

		// The EGK is matched by the chosen mandant and by the open patient's insurant number.
		CardModel insurantCard = getPatientInsurantCard(cards, mandantCard.getMandantID(), "Notfalldatenmanagement");

		if (insurantCard == null) {
			return;
		}

		ReadPersonalConsentsFromCardOperation readPersonalConsentsFromCardOperation = new ReadPersonalConsentsFromCardOperation(evaClient);
		readPersonalConsentsFromCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		readPersonalConsentsFromCardOperation.setEgkHandle(insurantCard.getCardHandle());
		readPersonalConsentsFromCardOperation.setMandantId(insurantCard.getMandantID());
		// emergencyAccess is forwarded to the operation and also decides below whether the
		// consents are stored or only displayed.
		readPersonalConsentsFromCardOperation.setEmergencyAccess(emergencyAccess);

		Message readPersonalConsentsFromCardMessage = readPersonalConsentsFromCardOperation.doOperation("Notfalldatenmanagement");

		if (readPersonalConsentsFromCardMessage.isError()) {
			readPersonalConsentsFromCardMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// The connector Response is checked for null and for an empty body before parsing.
		Response response = (Response) readPersonalConsentsFromCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen der persönlichen Erklärungen von der eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der persönlichen Erklärungen von der eGK wurde keine Antwort vom Konnektor erhalten.", null, true);
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen der persönlichen Erklärungen von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der persönlichen Erklärungen von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true);
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The answer must contain ReadDPEResponse. Unlike the emergency and eMP reads, no error
		// code gets special treatment: every extraction error uses the generic helper.
		extractAndCheckResponseXmlOperation.setResponseElementName("ReadDPEResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("Notfalldatenmanagement");

		// Fehler (z.B. Keine persönlichen Erklärungen auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// DPEDocument holds the encoded consent document; if it is absent nothing is stored or
		// shown.
		Node personalConsentsDocumentXmlNode = ((Node) extractAndCheckResponseXmlMessage.getPayload()).selectSingleNode(".//DPEDocument");

		if (personalConsentsDocumentXmlNode == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen der persönlichen Erklärungen von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der persönlichen Erklärungen von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden", null, true);
			return;
		}

		String encodedPersonalConsentsString = personalConsentsDocumentXmlNode.getStringValue();
		// The decoded form goes to the repository, while the encoded form feeds the HTML view in
		// emergency mode.
		String decodedPersonalConsentsString = XMLService.decodeXml(encodedPersonalConsentsString);


		// Maps the card's insurant number to a client patient ID for the comparison and the
		// storage below.
		GetPatientByInsurantNumberOperation getPatientByInsurantNumberOperation = new GetPatientByInsurantNumberOperation(evaClient);
		getPatientByInsurantNumberOperation.setInsurantNumber(insurantCard.getInsurantID());

		Message getPatientByInsurantNumberMessage = getPatientByInsurantNumberOperation.doOperation("Notfalldatenmanagement");

		if (getPatientByInsurantNumberMessage.isError()) {
			getPatientByInsurantNumberMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// Weicht der Patient der eGK vom in EVA aufgerufenen Patienten ab, wird nach Rückfrage zu ihm gewechselt
		String patientIdCard = (String) getPatientByInsurantNumberMessage.getPayload();
		// The client's numeric patient ID is turned into text so that it can be compared with the
		// ID the card lookup returned; for example, 42 becomes "42".
		String patientIdClient = String.valueOf(evaClient.getPatientID());

		if (! patientIdClient.equals(patientIdCard)) {
			String message = "Es wurde ein anderer Patient von der eGK eingelesen als in EVA ausgewählt ist. Möchten Sie mit dem eingelesenen Patienten fortfahren?";

			// The dialog defaults to "1". Only answer "2" continues, and the client then switches
			// to the card's patient before anything is stored. Any other answer ends the read
			// without storing anything.
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(uiContext, null, "Notfalldatenmanagement", "Achtung!", message, "1", false, null);

			if (!answer.equals("2")) {
				return;
			}

			try {
				// Long.parseLong requires the card's patient ID to be numeric. If the switch
				// fails, the read is aborted before anything is stored.
				evaClient.switchToPatient(evaClient.getUCI(), false, Long.parseLong(patientIdCard));
			} catch (MumpsExecuteException | RemoteException e) {
				CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen der persönlichen Erklärungen von der eGK:<br />Der Wechsel zum ausgewählten Patienten ist nicht möglich</html>");
				TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der persönlichen Erklärungen von der eGK konnte nicht zum ausgewählten Patienten gewechselt werden", e.getMessage(), false);
				return;
			}
		}

		// A missing server date aborts before storing, as in the other reads.
		String date = DateUtility.getInstance().getCurrentDateFormatted();

		if (date == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen der persönlichen Erklärungen von der eGK:<br /> Die Serverzeit konnte nicht ermittelt werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der persönlichen Erklärungen von der eGK konnte die Serverzeit nicht ermittelt werden", null, false);
			return;
		}

		// The time is stored in its formatted form here, without the MUMPS conversion used by the
		// emergency and eMP reads.
		String time = DateUtility.getInstance().getCurrentTimeFormatted();

		if (time == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen der persönlichen Erklärungen von der eGK:<br /> Die Serverzeit konnte nicht ermittelt werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der persönlichen Erklärungen von der eGK konnte die Serverzeit nicht ermittelt werden", null, false);
			return;
		}

		// In emergency mode the consents are only displayed; otherwise the shared repository is
		// flagged, stamped and written for the card's patient.
		if (! emergencyAccess) {
			PersonalConsentRepository repository = PersonalConsentRepository.getInstance();
			repository.setCreate(true);
			repository.setReadFromCard(true);
			repository.setDateNew(date);
			repository.setTimeNew(time);

			repository.write(decodedPersonalConsentsString, patientIdCard, true);
		}

		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Erfolg", "Das Lesen der persönlichen Erklärungen von der eGK war erfolgreich");


		// The HTML name is built from the client's patient ID, the date and the time with colons
		// turned into dashes, and the DPE stylesheet name is passed along with the encoded
		// document.
		if (emergencyAccess) {
			String timeDash = time.replaceAll(":", "-");
			String htmlFileName = String.valueOf(evaClient.getPatientID()) + "_" + date + "_" + timeDash;
			HTMLService.openHtmlFile(evaClient, encodedPersonalConsentsString, htmlFileName, "stylesheet_nfdm_dpe");
		}

		((MainPanel) uiContext).delegateUpdatePatientHeader();

		// A new consent panel is rendered together with the personal-consents button.
		PersonalConsentSelectionPanel personalConsentSelectionPanel = new PersonalConsentSelectionPanel(evaClient, sidebar, showPersonalConsentsButton);
		((MainPanel) uiContext).delegateRenderPanel(personalConsentSelectionPanel, showPersonalConsentsButton);
	}

	/**
	 * Liest die Einverständnis von einer verfügbaren eGK (Versichertenkarte)
	 *
	 * @param mediPlanAccess Gibt an, ob welcher eine Berechtigung zum lesen der
	 *                       Daten erteilt hat
	 */
	public void readMediPlanConsentData(boolean mediPlanAccess) {
		// Reads the medication-plan consents with the eMP plugin name. Like the personal-consent
		// read, it may switch patients, and like the eMP data read, it checks EGKValid.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("eMP");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// One row per SMC-B, filled in the same order as counted.
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// A table for several mandants, direct use of a single one, and an eMP error when there
		// are none.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("eMP - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Beim Lesen der Einwilligung von der eGK wurden keine Mandanten gefunden", null, false, "eMP");
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Prüft den Pin-Status des Mandanten
		if (! checkPinStatus(mandantCard.getPinStatus(), mandantCard)) {
			return;
		}

		// The EGK must match the chosen mandant and the open patient's insurant number.
		CardModel insurantCard = getPatientInsurantCard(cards, mandantCard.getMandantID(), "eMP");

		if (insurantCard == null) {
			return;
		}

		ReadMediPlanConsentsFromCardOperation readMediPlanConsentsFromCardOperation = new ReadMediPlanConsentsFromCardOperation(evaClient);
		readMediPlanConsentsFromCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		readMediPlanConsentsFromCardOperation.setEgkHandle(insurantCard.getCardHandle());
		readMediPlanConsentsFromCardOperation.setMandantId(insurantCard.getMandantID());
		// The mediPlanAccess argument reaches the operation through setEmergencyAccess; it has no
		// effect on storage further down.
		readMediPlanConsentsFromCardOperation.setEmergencyAccess(mediPlanAccess);

		Message readMediPlanConsentsFromCardMessage = readMediPlanConsentsFromCardOperation.doOperation("eMP");

		if (readMediPlanConsentsFromCardMessage.isError()) {
			readMediPlanConsentsFromCardMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		Response response = (Response) readMediPlanConsentsFromCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der Einwilligung von der eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der Einwilligung von der eGK wurde keine Antwort vom Konnektor erhalten.", null, true, "eMP");
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der Einwilligung von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der Einwilligung von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true, "eMP");
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The answer must contain ReadConsentResponse, and every extraction error goes to the
		// generic helper.
		extractAndCheckResponseXmlOperation.setResponseElementName("ReadConsentResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("eMP");

		// Fehler (z.B. Keine Einwilligung auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}
		// Only EGKValid is checked here, with no storage-usage warning as in the eMP data read. A
		// missing node aborts.
		Node mediPlanConsentsEGKValidXmlNode = ((Node) extractAndCheckResponseXmlMessage.getPayload()).selectSingleNode(".//EGKValid");
		if (mediPlanConsentsEGKValidXmlNode == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der Einwilligung von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der Einwilligung von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden", null, true, "eMP");
			return;
		}

		String egkValid = mediPlanConsentsEGKValidXmlNode.getStringValue();

		// Only the exact text "false" rejects the card; any other value continues.
		if ("false".equals(egkValid)) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der Einwilligung von der eGK:<br />Die eGK ist ungültig.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Einwilligung von der eGK: Die eGK ist ungültig.", null, true, "eMP");
			return;
		}

		// ConsentData holds the encoded consent document that is decoded and stored.
		Node mediPlanConsentsDocumentXmlNode = ((Node) extractAndCheckResponseXmlMessage.getPayload()).selectSingleNode(".//ConsentData");
		if (mediPlanConsentsDocumentXmlNode == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der Einwilligung von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der Einwilligung von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden", null, true, "eMP");
			return;
		}

		String encodedMediPlanConsentsString = mediPlanConsentsDocumentXmlNode.getStringValue();
		String decodedMediPlanConsentsString = XMLService.decodeXml(encodedMediPlanConsentsString);


		// The card's insurant number is resolved to a client patient ID that owns the stored
		// consent record.
		GetPatientByInsurantNumberOperation getPatientByInsurantNumberOperation = new GetPatientByInsurantNumberOperation(evaClient);
		getPatientByInsurantNumberOperation.setInsurantNumber(insurantCard.getInsurantID());

		Message getPatientByInsurantNumberMessage = getPatientByInsurantNumberOperation.doOperation("eMP");

		if (getPatientByInsurantNumberMessage.isError()) {
			getPatientByInsurantNumberMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		// Weicht der Patient der eGK vom in EVA aufgerufenen Patienten ab, wird nach Rückfrage zu ihm gewechselt
		String patientIdCard = (String) getPatientByInsurantNumberMessage.getPayload();
		// The comparison is done as strings, just as in the personal-consent read.
		String patientIdClient = String.valueOf(evaClient.getPatientID());

		if (! patientIdClient.equals(patientIdCard)) {
			String message = "Es wurde ein anderer Patient von der eGK eingelesen als in EVA ausgewählt ist. Möchten Sie mit dem eingelesenen Patienten fortfahren?";

			// Only answer "2" continues with the card's patient; the default "1" and any other
			// answer end the read. This dialog is titled Notfalldatenmanagement.
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(uiContext, null, "Notfalldatenmanagement", "Achtung!", message, "1", false, null);

			if (!answer.equals("2")) {
				return;
			}

			try {
				// The client switches to the card's patient before storing; a switch failure
				// aborts the read.
				evaClient.switchToPatient(evaClient.getUCI(), false, Long.parseLong(patientIdCard));
			} catch (MumpsExecuteException | RemoteException e) {
				CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der persönlichen Erklärungen von der eGK:<br />Der Wechsel zum ausgewählten Patienten ist nicht möglich</html>");
				TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der persönlichen Erklärungen von der eGK konnte nicht zum ausgewählten Patienten gewechselt werden", e.getMessage(), false, "eMP");
				return;
			}
		}

		// Server date and time are required; either being null stops the read before storing.
		String date = DateUtility.getInstance().getCurrentDateFormatted();

		if (date == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der Einwilligung von der eGK:<br /> Die Serverzeit konnte nicht ermittelt werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der Einwilligung von der eGK konnte die Serverzeit nicht ermittelt werden", null, false, "eMP");
			return;
		}

		// Stored unconverted, like the personal-consent time.
		String time = DateUtility.getInstance().getCurrentTimeFormatted();

		if (time == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der Einwilligung von der eGK:<br /> Die Serverzeit konnte nicht ermittelt werden</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der Einwilligung von der eGK konnte die Serverzeit nicht ermittelt werden", null, false, "eMP");
			return;
		}

		// Once all checks have passed, the consent record is always stored, whatever access flag
		// was given.
		MediPlanConsentRepository repository = MediPlanConsentRepository.getInstance();
		repository.setCreate(true);
		repository.setReadFromCard(true);
		repository.setDateNew(date);
		repository.setTimeNew(time);

		repository.write(decodedMediPlanConsentsString, patientIdCard, true);

		// Success dialog, header refresh and a new consent panel for the eMP consents.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "eMP", "Erfolg", "Das Lesen der Einwilligung von der eGK war erfolgreich");

		((MainPanel) uiContext).delegateUpdatePatientHeader();

		MediPlanConsentSelectionPanel mediPlanConsentSelectionPanel = new MediPlanConsentSelectionPanel(evaClient, sidebar, showMediPlanConsentsButton);
		((MainPanel) uiContext).delegateRenderPanel(mediPlanConsentSelectionPanel, showMediPlanConsentsButton);
	}

	/**
	 * Löscht die persönlichen Erklärungen auf einer verfügbaren eGK
	 * (Versichertenkarte)
	 */
	public void deletePersonalConsentData() {
		// Deletes the personal consents. The card, mandant, PIN and EGK steps match
		// deleteEmergencyData, with an extra confirmation when the card belongs to another
		// patient.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("Notfalldatenmanagement");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// One row per SMC-B with model and terminal name.
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// Mandant selection follows the same three cases as the other flows.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("Notfalldatenmanagement - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Fehler: Beim Lesen von persönlichen Erklärungen von der eGK wurden keine Mandanten gefunden (NFDM)", null, false);
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Prüft den Pin-Status des Mandanten
		if (! checkPinStatus(mandantCard.getPinStatus(), mandantCard)) {
			return;
		}

		// The EGK is looked up by the chosen mandant and the open patient's insurant number.
		CardModel insurantCard = getPatientInsurantCard(cards, mandantCard.getMandantID(), "Notfalldatenmanagement");

		if (insurantCard == null) {
			return;
		}

		// The card's insurant number must map to a known client patient before the delete can go
		// on.
		GetPatientByInsurantNumberOperation getPatientByInsurantNumberOperation = new GetPatientByInsurantNumberOperation(evaClient);
		getPatientByInsurantNumberOperation.setInsurantNumber(insurantCard.getInsurantID());

		Message getPatientByInsurantNumberMessage = getPatientByInsurantNumberOperation.doOperation("Notfalldatenmanagement");

		if (getPatientByInsurantNumberMessage.isError()) {
			getPatientByInsurantNumberMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		String patientIdCard = (String) getPatientByInsurantNumberMessage.getPayload();
		// The client's patient ID is turned into text so that it can be compared with the card's
		// patient ID.
		String patientIdClient = String.valueOf(evaClient.getPatientID());

		// Wenn der Patient von der Card ungleich dem Patienten im EVA-Client ist
		if (! patientIdClient.equals(patientIdCard)) {

			// The confirmation names the card owner from insurantCard.getOwner(), in bold HTML, so
			// the user sees whose data would be erased.
			String message = "<html>Sie haben die eGK eines anderen Patienten ausgewählt als in EVA aufgerufen ist. Möchten Sie " +
					"die persönlichen Erklärungen von dem Patienten <b>" + insurantCard.getOwner() + "</b> wirklich löschen?" +
					"<br><br>Wählen Sie <b>\"Nein\"</b>, um den Vorgang abzubrechen und keinen Notfalldatensatz zu löschen.</html>";

			// Only answer "2" confirms; the client then switches to the card's patient. Any other
			// answer leaves the card untouched.
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(uiContext, null, "Notfalldatenmanagement", "Achtung!", message, "1", false, null);

			if (!answer.equals("2")) {
				return;
			}

			try {
				// The card's patient ID must be numeric for parseLong. A failed switch aborts
				// before the delete runs.
				evaClient.switchToPatient(evaClient.getUCI(), false, Long.parseLong(patientIdCard));
			} catch (MumpsExecuteException | RemoteException e) {
				CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Lesen der persönlichen Erklärungen von der eGK:<br />Der Wechsel zum ausgewählten Patienten ist nicht möglich</html>");
				TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der persönlichen Erklärungen von der eGK konnte nicht zum ausgewählten Patienten gewechselt werden", e.getMessage(), false);
				return;
			}
		}

		// The delete needs both handles and the mandant ID taken from the EGK.
		DeletePersonalConsentsFromCardOperation deletePersonalConsentsFromCardOperation = new DeletePersonalConsentsFromCardOperation(evaClient);
		deletePersonalConsentsFromCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		deletePersonalConsentsFromCardOperation.setEgkHandle(insurantCard.getCardHandle());
		deletePersonalConsentsFromCardOperation.setMandantId(insurantCard.getMandantID());

		Message deletePersonalConsentsFromCardMessage = deletePersonalConsentsFromCardOperation.doOperation("Notfalldatenmanagement");

		if (deletePersonalConsentsFromCardMessage.isError()) {
			deletePersonalConsentsFromCardMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// The Response is checked for null and for an empty body before the XML check.
		Response response = (Response) deletePersonalConsentsFromCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Löschen der persönlichen Erklärungen von der eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Löschen der persönlichen Erklärungen von der eGK wurde keine Antwort vom Konnektor erhalten.", null, true);
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Löschen der persönlichen Erklärungen von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Löschen der persönlichen Erklärungen von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true);
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The answer must contain EraseDPEResponse; a successful extraction counts as a completed
		// delete.
		extractAndCheckResponseXmlOperation.setResponseElementName("EraseDPEResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("Notfalldatenmanagement");

		// Fehler (z.B. Keine persönlichen Erklärungen auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// After the delete the header is refreshed and a new consent panel is rendered.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Erfolg", "Das Löschen der persönlichen Erklärungen von der eGK war erfolgreich");

		((MainPanel) uiContext).delegateUpdatePatientHeader();

		PersonalConsentSelectionPanel personalConsentSelectionPanel = new PersonalConsentSelectionPanel(evaClient,  sidebar, showPersonalConsentsButton);
		((MainPanel) uiContext).delegateRenderPanel(personalConsentSelectionPanel, showPersonalConsentsButton);
	}

	/**
	 * Löscht die Einwilligung auf einer verfügbaren eGK (Versichertenkarte)
	 */
	public void deleteMediPlanConsentData() {
		// Deletes the medication-plan consents under the eMP plugin name, with the same
		// patient-mismatch confirmation as deletePersonalConsentData.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("eMP");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// Rows are filled in the same order as counted, one per SMC-B.
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// The same three cases for mandant selection, with the eMP title and logging.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("eMP - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Fehler: Beim Lesen der Einwilligung von der eGK wurden keine Mandanten gefunden (eMP)", null, false, "eMP");
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Prüft den Pin-Status des Mandanten
		if (! checkPinStatus(mandantCard.getPinStatus(), mandantCard)) {
			return;
		}

		// The EGK is matched by mandant and insurant number, with the helper logging under "eMP".
		CardModel insurantCard = getPatientInsurantCard(cards, mandantCard.getMandantID(), "eMP");

		if (insurantCard == null) {
			return;
		}

		// The card's insurant number must resolve to a client patient before anything is deleted.
		GetPatientByInsurantNumberOperation getPatientByInsurantNumberOperation = new GetPatientByInsurantNumberOperation(evaClient);
		getPatientByInsurantNumberOperation.setInsurantNumber(insurantCard.getInsurantID());

		Message getPatientByInsurantNumberMessage = getPatientByInsurantNumberOperation.doOperation("eMP");

		if (getPatientByInsurantNumberMessage.isError()) {
			getPatientByInsurantNumberMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		// The card patient and the client patient are compared as strings.
		String patientIdCard = (String) getPatientByInsurantNumberMessage.getPayload();
		String patientIdClient = String.valueOf(evaClient.getPatientID());

		// Wenn der Patient von der Card ungleich dem Patienten im EVA-Client ist
		if (! patientIdClient.equals(patientIdCard)) {

			// The confirmation names the card owner so the user can confirm the erasure for the
			// right person.
			String message = "<html>Sie haben die eGK eines anderen Patienten ausgewählt als in EVA aufgerufen ist. Möchten Sie " +
					"die Einwilligung von dem Patienten <b>" + insurantCard.getOwner() + "</b> wirklich löschen?" +
					"<br><br>Wählen Sie <b>\"Nein\"</b>, um den Vorgang abzubrechen und keinen eMP-Satz zu löschen.</html>";

			// Only answer "2" continues, and that is followed by a switch to the card's patient;
			// this dialog is titled eMP.
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(uiContext, null, "eMP", "Achtung!", message, "1", false, null);

			if (!answer.equals("2")) {
				return;
			}

			try {
				// A non-numeric card patient ID or a failed switch aborts before the delete is
				// sent.
				evaClient.switchToPatient(evaClient.getUCI(), false, Long.parseLong(patientIdCard));
			} catch (MumpsExecuteException | RemoteException e) {
				CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Lesen der Einwilligung von der eGK:<br />Der Wechsel zum ausgewählten Patienten ist nicht möglich</html>");
				TILog.getInstance().writeToLog("SEVERE", "Beim Lesen der Einwilligung von der eGK konnte nicht zum ausgewählten Patienten gewechselt werden", e.getMessage(), false, "eMP");
				return;
			}
		}

		// Both card handles plus the EGK's mandant ID identify the consent record to erase.
		DeleteMediPlanConsentsFromCardOperation deleteMediPlanConsentsFromCardOperation = new DeleteMediPlanConsentsFromCardOperation(evaClient);
		deleteMediPlanConsentsFromCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		deleteMediPlanConsentsFromCardOperation.setEgkHandle(insurantCard.getCardHandle());
		deleteMediPlanConsentsFromCardOperation.setMandantId(insurantCard.getMandantID());

		Message deleteMediPlanConsentsFromCardMessage = deleteMediPlanConsentsFromCardOperation.doOperation("eMP");

		if (deleteMediPlanConsentsFromCardMessage.isError()) {
			deleteMediPlanConsentsFromCardMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}


		// The Response is checked for null and for an empty body before any parsing.
		Response response = (Response) deleteMediPlanConsentsFromCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Löschen der Einwilligung von der eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Löschen der Einwilligung von der eGK wurde keine Antwort vom Konnektor erhalten.", null, true);
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Löschen der Einwilligung von der eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Löschen der Einwilligung von der eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true);
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The answer must contain DeleteConsentResponse; no data is taken from it.
		extractAndCheckResponseXmlOperation.setResponseElementName("DeleteConsentResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("eMP");

		// Fehler (z.B. Keine Einwilligungen auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		// The success dialog, header refresh and a new eMP consent panel complete the delete.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "eMP", "Erfolg", "Das Löschen der Einwilligung von der eGK war erfolgreich");

		((MainPanel) uiContext).delegateUpdatePatientHeader();

		MediPlanConsentSelectionPanel mediPlanConsentSelectionPanel = new MediPlanConsentSelectionPanel(evaClient, sidebar, showMediPlanConsentsButton);
		((MainPanel) uiContext).delegateRenderPanel(mediPlanConsentSelectionPanel, showMediPlanConsentsButton);
	}

	/**
	 * Schreibt die persönlichen Erklärungen auf eine verfügbare eGK
	 * (Versichertenkarte)
	 *
	 * @param date String, Das Datum des Datensatzes
	 * @param time String, Die Uhrzeit des Datensatzes
	 */
	public void writePersonalConsentData(String date, String time) {
		// Writes the personal consents with the same structure as writeEmergencyData: local EGK
		// search, card write, then the local index update through WriteService.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("Notfalldatenmanagement");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// One row per SMC-B, sized by the preceding count pass.
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// A table for several mandants, direct use of a single one, and an error when there are
		// none.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("Notfalldatenmanagement - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Fehler: Beim Lesen von persönlichen Erklärungen von der eGK wurden keine Mandanten gefunden", null, false);
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// Every EGK whose insurant ID equals the open patient's number is accepted and the last
		// match wins; the mandant is not compared. Lookup failures here are logged at SEVERE.
		CardModel insurantCard = null;

		for (CardModel card : cards) {
			if (!card.getCardType().equals("EGK")) continue;
			try {
				String insurantNumber = evaClient.getEVAConnector().getEVAPatient(evaClient.getUCI(), evaClient.getPatientID()).getVersichertenNummer();

				if (! insurantNumber.equals(card.getInsurantID())) continue;

			} catch (PatientNotExistentException | RemoteException | MumpsExecuteException e) {
				CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Die eGK des Patienten konnte nicht gefunden werden");
				TILog.getInstance().writeToLog("SEVERE", "Die eGK des Patienten konnte nicht gefunden werden", e.getMessage(), false);
				continue;
			}

			insurantCard = card;
		}

		// Without a matching EGK the write stops before contacting the connector.
		if (insurantCard == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Die eGK des Patienten konnte nicht gefunden werden");
			TILog.getInstance().writeToLog("SEVERE", "Die eGK des Patienten konnte nicht gefunden werden", null, false);
			return;
		}


		// Date and time select the local consent record; the mandant ID comes from the SMC-B.
		WritePersonalConsentsToCardOperation writePersonalConsentsToCardOperation = new WritePersonalConsentsToCardOperation(evaClient);
		writePersonalConsentsToCardOperation.setDate(date);
		writePersonalConsentsToCardOperation.setTime(time);
		writePersonalConsentsToCardOperation.setEgkHandle(insurantCard.getCardHandle());
		writePersonalConsentsToCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		writePersonalConsentsToCardOperation.setMandantId(mandantCard.getMandantID());

		Message writePersonalConsentsToCardMessage = writePersonalConsentsToCardOperation.doOperation("Notfalldatenmanagement");

		if (writePersonalConsentsToCardMessage.isError()) {
			writePersonalConsentsToCardMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}

		// Null and empty-body responses abort with a dialog and a SEVERE log entry.
		Response response = (Response) writePersonalConsentsToCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Schreiben der persönlichen Erklärungen auf die eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Schreiben der persönlichen Erklärungen auf die eGK wurde keine Antwort vom Konnektor erhalten.", null, true);
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "<html>Fehler beim Schreiben der persönlichen Erklärungen auf die eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Schreiben der persönlichen Erklärungen auf die eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true);
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The answer must contain WriteDPEResponse; a successful extraction confirms the card
		// write.
		extractAndCheckResponseXmlOperation.setResponseElementName("WriteDPEResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("Notfalldatenmanagement");

		// Fehler (z.B. Keine persönlichen Erklärungen auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("Notfalldatenmanagement");
			return;
		}


		// Local index keys and history are updated only after the card confirmed the write. A
		// failure is reported as a write error even though the card already holds the data.
		boolean writeSuccess = WriteService.updateIndexKeysAndAddHistoryEntryToPersonalConsentDataRecord(date, time);

		if (! writeSuccess) {
			CommunicationOperationService.getInstance().showErrorDialog("Notfalldatenmanagement", "Fehler beim Schreiben der persönlichen Erklärungen auf die eGK");
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben der persönlichen Erklärungen auf die eGK - Datensatz konnte nicht aktualisiert werden", null, false);
			return;
		}


		// After the success dialog only the consent panel is re-rendered; this method makes no
		// patient-header refresh call.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Erfolg", "Das Schreiben der persönlichen Erklärungen auf die eGK war erfolgreich");

		PersonalConsentSelectionPanel personalConsentSelectionPanel = new PersonalConsentSelectionPanel(evaClient, sidebar, showPersonalConsentsButton);
		((MainPanel) uiContext).delegateRenderPanel(personalConsentSelectionPanel, showPersonalConsentsButton);
	}

	/**
	 * Schreibt die Einwilligung auf eine verfügbare eGK (Versichertenkarte)
	 *
	 * @param date String, Das Datum des Datensatzes
	 * @param time String, Die Uhrzeit des Datensatzes
	 */
	public void writeMediPlanConsentData(String date, String time) {
		// Writes the medication-plan consents under the eMP plugin name, following the same steps
		// as writePersonalConsentData.
		Message getCardsMessage = new GetCardsOperation(evaClient).doOperation("eMP");

		if (getCardsMessage.isError()) {
			getCardsMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		ArrayList<CardModel> cards = (ArrayList<CardModel>) getCardsMessage.getPayload();

        int mandantsCount = 0;
		for (CardModel card : cards) {
			if (!card.getCardType().equals("SMC-B")) continue;
			mandantsCount++;
		}

		// Rows are built exactly as in the other flows, one per SMC-B.
		Object[][] mandantRows = new Object[mandantsCount][2];
		int mandantRowIdentifier = 0;
		for (CardModel card : cards) {
            if (!card.getCardType().equals("SMC-B")) continue;
            mandantRows[mandantRowIdentifier][0] = card;
            mandantRows[mandantRowIdentifier][1] = card.getTerminalName();
			mandantRowIdentifier++;
		}

		Object[] selectedMandantData = null;

		// The same three cases for mandant selection, with eMP dialogs and logging.
		if (mandantRows.length > 1) {
			TableDialog mandantsDialog = new TableDialog(evaClient);
			selectedMandantData = mandantsDialog.build("eMP - Mandant auswählen", new String[]{"Mandant", "PIN-Status"}, mandantRows);
		} else if (mandantRows.length == 1) {
			selectedMandantData = mandantRows[0];
		} else {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "Es wurden keine Mandanten gefunden");
			TILog.getInstance().writeToLog("INFO", "Fehler: Beim Lesen von Einwilligungen von der eGK wurden keine Mandanten gefunden", null, false, "eMP");
			return;
		}

		// Benutzer hat abgebrochen
		if (selectedMandantData == null) {
			return;
		}

		CardModel mandantCard = (CardModel) selectedMandantData[0];

		// The last EGK whose insurant ID matches the open patient's number is used, and lookup
		// failures are logged at SEVERE under eMP.
		CardModel insurantCard = null;

		for (CardModel card : cards) {
			if (!card.getCardType().equals("EGK")) continue;
			try {
				String insurantNumber = evaClient.getEVAConnector().getEVAPatient(evaClient.getUCI(), evaClient.getPatientID()).getVersichertenNummer();

				if (! insurantNumber.equals(card.getInsurantID())) continue;

			} catch (PatientNotExistentException | RemoteException | MumpsExecuteException e) {
				CommunicationOperationService.getInstance().showErrorDialog("eMP", "Die eGK des Patienten konnte nicht gefunden werden");
				TILog.getInstance().writeToLog("SEVERE", "Die eGK des Patienten konnte nicht gefunden werden", e.getMessage(), false, "eMP");
				continue;
			}

			insurantCard = card;
		}

		// No matching EGK ends the write with a not-found dialog.
		if (insurantCard == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "Die eGK des Patienten konnte nicht gefunden werden");
			TILog.getInstance().writeToLog("SEVERE", "Die eGK des Patienten konnte nicht gefunden werden", null, false, "eMP");
			return;
		}


		// Date, time, both handles and the SMC-B's mandant ID parametrise the write; no access
		// flag is set on this operation.
		WriteMediPlanConsentsToCardOperation writeMediPlanConsentsToCardOperation = new WriteMediPlanConsentsToCardOperation(evaClient);
		writeMediPlanConsentsToCardOperation.setDate(date);
		writeMediPlanConsentsToCardOperation.setTime(time);
		writeMediPlanConsentsToCardOperation.setEgkHandle(insurantCard.getCardHandle());
		writeMediPlanConsentsToCardOperation.setSmcbHandle(mandantCard.getCardHandle());
		writeMediPlanConsentsToCardOperation.setMandantId(mandantCard.getMandantID());

		Message writeMediPlanConsentsToCardMessage = writeMediPlanConsentsToCardOperation.doOperation("eMP");
		if (writeMediPlanConsentsToCardMessage.isError()) {
			writeMediPlanConsentsToCardMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		// The Response is checked for null and for an empty body before the XML check.
		Response response = (Response) writeMediPlanConsentsToCardMessage.getPayload();

		// Konnte keinen response finden
		if (response == null) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Schreiben der Einwilligung auf die eGK:<br />Es wurde keine Antwort vom Konnektor erhalten.</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Schreiben der Einwilligung auf die eGK wurde keine Antwort vom Konnektor erhalten.", null, true, "eMP");
			return;
		}

		if (response.getBody().isEmpty()) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "<html>Fehler beim Schreiben derEinwilligung auf die eGK:<br />Die Antwort des Konnektors konnte nicht ausgelesen werden (" + response.getCodeString() + ")</html>");
			TILog.getInstance().writeToLog("SEVERE", "Beim Schreiben der Einwilligung auf die eGK konnte die Antwort des Konnektors nicht ausgelesen werden: " + response.getCodeString(), null, true, "eMP");
			return;
		}

		ExtractAndCheckResponseXmlOperation extractAndCheckResponseXmlOperation = new ExtractAndCheckResponseXmlOperation(evaClient);
		// The answer must contain WriteConsentResponse; a successful extraction confirms the card
		// write.
		extractAndCheckResponseXmlOperation.setResponseElementName("WriteConsentResponse");
		extractAndCheckResponseXmlOperation.setResponseXml(response.getBody());

		Message extractAndCheckResponseXmlMessage = extractAndCheckResponseXmlOperation.doOperation("eMP");
		// Fehler (z.B. Keine Einwilligung auf einer eGK vorhanden)
		if (extractAndCheckResponseXmlMessage.isError()) {
			extractAndCheckResponseXmlMessage.showErrorDialogAndWriteToLog("eMP");
			return;
		}

		// The local consent record's index keys and history are updated only after the card write
		// succeeded.
		boolean writeSuccess = WriteService.updateIndexKeysAndAddHistoryEntryToMediPlanConsentDataRecord(date, time);

		if (! writeSuccess) {
			CommunicationOperationService.getInstance().showErrorDialog("eMP", "Fehler beim Schreiben der Einwilligung auf die eGK");
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben der Einwilligung auf die eGK - Datensatz konnte nicht aktualisiert werden", null, false, "eMP");
			return;
		}

		// Success dialog, then only the consent panel is re-rendered.
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "eMP", "Erfolg", "Das Schreiben der Einwilligung auf die eGK war erfolgreich");

		MediPlanConsentSelectionPanel mediPlanConsentSelectionPanel = new MediPlanConsentSelectionPanel(evaClient, sidebar, showMediPlanConsentsButton);
		((MainPanel) uiContext).delegateRenderPanel(mediPlanConsentSelectionPanel, showMediPlanConsentsButton);
	}

	/*
	 * Bestimmt die Patient's Versichertenkarte anhand der Versichertennummer
	 *
	 * @param cards ArrayList(CardModel) der gefundenen Karten
	 * @param mandantID String - Mandant ID
	 * @param plugin String - Name des aufrufenden Plugins
	 *
	 * @return insurantCard Der Patient Versichertenkarte
	 */
	private CardModel getPatientInsurantCard(ArrayList<CardModel> cards, String mandantID, String plugin) {
		// Returns the EGK in the given mandant whose insurant ID equals the open patient's
		// insurant number. Both failure cases show a dialog themselves and return null, so callers
		// only return on null. The plugin argument is used only for the log entry when no card
		// matches.
		String insurantID;

		try {
			// A database failure while fetching the insurant number is logged with its exception
			// through the client logger and reported with a database-error dialog; no card is
			// searched then.
			insurantID = evaClient.getEVAConnector().getEVAPatient(evaClient.getUCI(), evaClient.getPatientID()).getVersichertenNummer();
		} catch (MumpsExecuteException | RemoteException | PatientNotExistentException ex) {
			evaClient.getLogger().log(Level.SEVERE, "Die Versichertennummer von Patient/in " + evaClient.getPatientID() + " konnte nicht ermittelt werden", ex);
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenbankfehler", "Versichertennummer konnte nicht ermittelt werden", "<html>Aufgrund eines Datenbankfehlers konnte die Versichertennummer des Patienten nicht ermittelt werden.<br>Bitte versuchen Sie es später erneut.</html>");
			return null;
		}

		// The first card that meets all three conditions is returned. With mandant M1 and insurant
		// number N, an EGK carrying (M1, N) matches, while one carrying (M2, N) or an SMC-B of M1
		// does not.
		for (CardModel card : cards) {
			// Versichertenkarte von dem Patienten verwenden
			if (card.getMandantID().equals(mandantID) && card.getCardType().equals("EGK") && card.getInsurantID().equals(insurantID)) {
				return card;
			}
		}

		// Reached when no plugged EGK matches. The entry is logged at INFO under the caller's
		// plugin name, and the dialog asks the user to insert the patient's card and try again.
		TILog.getInstance().writeToLog("INFO", "Versichertenkarte von Patient/in " + evaClient.getPatientID() + " (" + insurantID + ") nicht gesteckt", null, true, plugin);
		EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Keine passende Versichertenkarte gefunden", "Versichtertennummern stimmen nicht überein", "Bitte stecken Sie die Versichertenkarte des Patienten und versuchen es erneut.");

		return null;
	}

}
