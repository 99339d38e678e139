/*
 * Shows a modal Swing dialog that lists the address-book entries stored under one category of the
 * ^VZD global. The user can add entries from a directory search, delete them, or pick one as the
 * recipient. After construction, showComponents builds the table and buttons and starts an
 * AddressBookWorker. The worker loads the category in the background and refills the table model
 * in done(), while showComponents blocks in setVisible until the dialog is disposed. Adding and
 * deleting write to the database and then start a fresh worker to reload, and all actions share
 * the table model, largestDbIndex and the current worker. With a patient id, saving checks the
 * chosen KIM address through checkKimAddress and links the entry to the patient and the given
 * eRezept indices; otherwise the caller reads getSelectedEntry afterwards.
 */
package de.dalredor.EVAClient.eastside.erezept;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.VZDSuche.VZDSucheDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog, to choose an entry of the address book with the preferred mail address
 * for a patient or for the eRezept files
 */
public class AddressBookDialog extends JDialog {

	/**
	 * Client facade that supplies the owner frame, the connector, the logger and the documentation
	 * abbreviation that is passed into the FORPKIM command on save.
	 */
	private EVAClientInterface evaClient;
	private EVAConnector connector;
	/**
	 * Namespace handed to every connector call, so all reads, writes and kills of this dialog go
	 * to the same database; it is also shown in the title and the category label.
	 */
	private String uci;
	
	private Logger logger;
	
	private AddressBookTableModel tableModel;
	private AddressBookTable sortableTable;
	private JScrollPane searchScroll;
	
	/**
	 * Entry chosen by SaveAction; the caller reads it through getSelectedEntry once the modal
	 * setVisible in showComponents has returned.
	 */
	private AddressBookEntry selectedEntry;
	
	/**
	 * Highest dbIndex of the last successful load; SearchVzdAction numbers a new entry as this
	 * value plus one, so loaded indices 1, 2 and 10 make the next entry 11.
	 */
	private long largestDbIndex;
	
	/**
	 * Current loader; each reload creates a new instance because a SwingWorker can be executed
	 * only once.
	 */
	private AddressBookWorker addressBookWorker;
	
	/**
	 * Subscript under ^VZD("categories", ...) that selects which address book is listed, written
	 * to and deleted from.
	 */
	private String category;
	/**
	 * A value above zero switches the dialog to patient mode: a patient label, a line with the
	 * current recipient, and KIM checking plus database linking on save.
	 */
	private long patientId;
	/**
	 * Handed unchanged into the FORPKIM command when saving in patient mode; null or empty skips
	 * the eRezept update entirely.
	 */
	private String erpIndices;
	
	/**
	 * Only stores the arguments and sets the title; nothing is built or loaded until
	 * showComponents is called, which must follow.
	 */
	public AddressBookDialog(EVAClientInterface evaClient, String uci, String category, long patientId, String erpIndices) {
		super(evaClient.getMainFrame(), true);
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		this.evaClient = evaClient;
		this.uci = uci;
		this.category = category;
		this.patientId = patientId;
		this.erpIndices = erpIndices;
		this.connector = evaClient.getEVAConnector();
		this.logger = evaClient.getLogger();
		
		setTitle("Adressbuch - " + category + " in " + uci);
	}
	
	public void showComponents() {
		
		// Reset before the first load so that, until a load succeeds, a newly added entry gets
		// index 1.
		this.largestDbIndex = 0;
		
		// Tabelle mit ausgewählten Apotheken:
		tableModel = new AddressBookTableModel();
		sortableTable = new AddressBookTable(tableModel);
		
		searchScroll = new JScrollPane(sortableTable);
		
		// Aktion: Suche im VZD, um eRezept-Empfänger hinzuzufügen
		Action searchVzdAction = new SearchVzdAction();
		JButton searchVzdButton = new JButton(searchVzdAction);
		
		// Aktion: Eintrag löschen
		Action deleteAction = new DeleteAction();
		JButton deleteButton = new JButton(deleteAction);
		// Delete and save start disabled; the selection listener below enables both as soon as a
		// row is selected and disables them again when the selection is cleared.
		deleteAction.setEnabled(false);
		
		// Aktion: Abbrechen
		Action cancelAction = new CancelAction();
		JButton cancelButton = new JButton(cancelAction);
		
    // Aktion: Speichern
		Action saveAction = new SaveAction();
		JButton saveButton = new JButton(saveAction);
		saveAction.setEnabled(false);
		
		// Zeilen auswählbar machen
		ListSelectionModel lsm = sortableTable.getSelectionModel();
		// The table allows only single selection, so whether the selection is empty is the only
		// state the two actions depend on.
		lsm.addListSelectionListener((ListSelectionEvent e) -> {
			// Aktionen mit der Auswahl verknüpfen:
			boolean notEmpty = !lsm.isSelectionEmpty();
			saveAction.setEnabled(notEmpty);
			deleteAction.setEnabled(notEmpty);
		});
		
    // Bezeichnung des gerade gewählten Patienten lesen:
		JLabel categoryLabel = new JLabel();
		if (patientId > 0) {
			// Patientendaten lesen:
      String patientData = readPatientData(patientId);
      String labelText;
			// readPatientData tags its reply, and 9 is the length of the "SUCCESS&&" tag being
			// stripped. For a reply "A$&B$&C" the label ends with "Patient 42 A, B" when patientId
			// is 42. With fewer than two fields, or on an "ERROR&&" reply, only the number is
			// shown.
			if (patientData.startsWith("SUCCESS&&")) {
				// Daten lesen ok -> Patientenbezeichnung in der Dialog-Beschriftung einbauen
				patientData = patientData.substring(9, patientData.length());
				String[] patientArray = patientData.split("\\$&");
				if ( patientArray.length > 1) {
					labelText = "Bitte wählen Sie einen eRezept-Empfänger für Patient " + patientId + " " + patientArray[0] + ", " + patientArray[1];
				} else {
					labelText = "Bitte wählen Sie einen eRezept-Empfänger für Patient " + patientId;
				}
			} else {
				labelText = "Bitte wählen Sie einen eRezept-Empfänger für Patient " + patientId;
			}
      categoryLabel.setText(labelText);
			categoryLabel.setIcon(Icons.getLargeImageIcon("medical", "Patients"));
		} else {
      categoryLabel.setText(category + " in " + uci);
      categoryLabel.setIcon(Icons.getLargeImageIcon("medical", "Pills"));
		} // if (patientId)
		
		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5 , 5, 5));
    
		// Escape anywhere in the window runs the same action as the close button, which disposes
		// the dialog and ends the modal wait.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC",cancelAction);
		
		searchScroll.getViewport().setOpaque(true);
		searchScroll.getViewport().setBackground(Color.WHITE);
		searchScroll.setViewportView(sortableTable);
		
		// Zentraler Teil: Liste der Apotheken
    JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(searchScroll, BorderLayout.CENTER);
		
		if (patientId > 0) {
			// Auflisten, welche eRezept-Empfänger für den Patient derzeit hinterlegt sind:
			List<AddressBookEntry> listAddresses = readRecipientsOfPatient(patientId);
			// Only the first recipient in the list is shown. The list is empty both when nothing
			// is stored and when the lookup fails, and both cases show "keiner".
			JLabel lblCurrentAddress = new JLabel("Derzeit ist folgender eRezept-Empfänger für den Patient hinterlegt:");
			JTextField txfCurrentAddress = new JTextField(40);
			if (listAddresses.isEmpty()) {
				txfCurrentAddress.setText("keiner");
			} else {
			  txfCurrentAddress.setText(listAddresses.get(0).getDisplayName() + " " + listAddresses.get(0).getPreferredMail());
			}
			// Panel zusammenbauen:
			JPanel centerSouthPanel = new JPanel(new BorderLayout());
			centerSouthPanel.add(lblCurrentAddress, BorderLayout.NORTH);
			centerSouthPanel.add(txfCurrentAddress, BorderLayout.CENTER);
			// centerSouthPanel in centerPanel einbauen:
			centerPanel.add(centerSouthPanel, BorderLayout.SOUTH);
		}
		
		// Unterer Teil: Buttons:
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.RIGHT);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(deleteButton);
		buttonPanel.add(searchVzdButton);
		// The JIDE ButtonPanel places buttons by role, so save and cancel are registered as the
		// affirmative and cancel buttons while delete and search are added without a role.
		buttonPanel.add(saveButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
		
		Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, 1),
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		
		// Started before the dialog becomes visible so that loading overlaps with display; its
		// done() runs on the event thread and fills tableModel.
		addressBookWorker = new AddressBookWorker(evaClient, logger, category);
		// Gefundene Apotheken in den Speicher einlesen:
		addressBookWorker.execute();
		
		add(categoryLabel, BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(evaClient.getMainFrame());
		// The packed size becomes the minimum, so the window can grow but not shrink below its
		// initial layout.
		setMinimumSize(new Dimension(getWidth(), getHeight()));
		// setVisible blocks on this modal dialog until dispose is called by close, Escape, a
		// completed save or the window close button; only then does showComponents return.
		setVisible(true);		
	}
	
	/**
	 * Liefert leeren String bei Erfolg, sonst Fehlermeldung<br />
	 * $$insertKimAddressERezept^FORPKIM(indices,k200ID,dokukuerzel)<br />
	 * @param eRezeptIndices Indizes der eRezepte
	 * @param dbIndex Datenbank-Index des Empfänger-Eintrags
	 * @return String Erfolg: "", Fehler: beschreibender String
	 */
	public String insertKimAddressERezept(String eRezeptIndices, long dbIndex) {
		// The guards return a message without contacting the database. An empty string means
		// success, and callers display any non-empty result as an error.
		if (eRezeptIndices == null || eRezeptIndices.isEmpty()) {
			return "Es wurden keine eRezept-Indizes übergeben";
		}
		if (dbIndex <= 0) {
			return "Ungültiger Datenbank-Index: " + dbIndex;
		}
		String error = "";
		// The command writes the function's return value so it can be inspected: success only when
		// the reply starts with "0>>>>"; a null, empty or differently prefixed reply is turned
		// into a message.
		String cmd = "W $$insertKimAddressERezept^FORPKIM(\"" + eRezeptIndices + "\",\"" + dbIndex + "\",\"" + 
		    evaClient.getDokumentationsKuerzel() + "\")";
		try {
			String result = connector.executeCommand(uci, cmd);
			if (result == null) {
				error = "Beim Hinterlegen der KIM-Adresse in den eRezepten ist die Antwort null";
				logger.log(Level.WARNING, error);
      } else if (result.isEmpty()) {
	        error = "Beim Hinterlegen der KIM-Adresse in den eRezepten ist die Antwort leer";
	        logger.log(Level.WARNING, error);
      } else if (!result.startsWith("0>>>>")) {
	        // A reply "1>>text" splits into "1" and "text", so the message becomes "text"; a reply
	        // without ">>" is shown as a whole.
	        String[] resultSplit = result.split(">>");
	        String message = resultSplit.length > 1 ? resultSplit[1] : result;
          error = "Fehler beim Hinterlegen der KIM-Adresse in den eRezepten: " + message;
          logger.log(Level.WARNING, error);
      }			
		} catch (RemoteException | MumpsExecuteException ex) {
			error = "Fehler beim Hinterlegen der KIM-Adresse in den eRezepten: " + ex.getMessage();
      logger.log(Level.WARNING, error);
		}
		return error;
	}
	
	/**
	 * Hinterlegt den eRezept-Empfänger beim Patienten
	 * 
	 * @param patientId Patienten-Nummer
	 * @param dbIndex DB-Index des eRezept-Empfängers
	 * @return String "" bei Erfolg; sonst beschreibende Fehlermeldung
	 */
	public String insertKimAddressPatient(long patientId, long dbIndex) {
		// A non-positive patient number or dbIndex is rejected before any command is sent; success
		// is reported as an empty string, as in insertKimAddressERezept.
		if (patientId <= 0) {
			return "Unültige Patientennummer: " + patientId;
		}
		if (dbIndex <= 0) {
			return "Ungültiger Datenbank-Index: " + dbIndex;
		}
		String error = "";
		// For patientId 42 and dbIndex 7 this builds S ^SD(42.348,"eRP-Empf")=7, where the patient
		// number and .348 join into one numeric subscript. The reply is not inspected, so only an
		// exception counts as failure.
		String cmd = "S ^SD(" + patientId + ".348,\"eRP-Empf\")=" + dbIndex;
		try {
			connector.executeCommand(uci, cmd);
		} catch (RemoteException | MumpsExecuteException ex) {
			error = "Fehler beim Hinterlegen der KIM-Adresse beim Patient: " + ex.getMessage();
      logger.log(Level.WARNING, error);			
		}
		return error;		
	}

	/**
	 * Liest die Patientendaten des gewählten Patienten, um diese am Dialog anzuzeigen
	 * 
	 * @param patientId Interne Patientennummer
	 * @return String; Erfolg: "SUCCESS&&" + Daten; Fehler: "ERROR&&" + Fehlermeldung
	 */
	private String readPatientData(long patientId) {
		if (patientId <= 0) {
			return "ERROR&&Ungültige Patienten-Id: " + patientId;
		}
		// $G makes a missing node yield an empty value instead of an error, so an unknown patient
		// still gets the SUCCESS&& tag with no fields, and the label shows only the number.
		String cmd = "W $G(^SD(" + patientId + ".01))";
		String result;
		try {
			result = connector.executeCommand(uci, cmd);
			result = "SUCCESS&&" + result;
		} catch (RemoteException | MumpsExecuteException ex) {
			String error = "Fehler beim Lesen der Patientendaten: " + ex.getMessage();
			result = "ERROR&&" + error;
			logger.log(Level.WARNING, error);
		}
		return result;
	}
	
	/**
	 * Liest die eRezept-Empfänger, die für einen Patienten hinterlegt sind
	 * 
	 * @param patientId Interne Patientennummer
	 * @return Liste der eRezept-Empfänger, leer wenn nicht gefunden
	 */
	private List<AddressBookEntry> readRecipientsOfPatient(long patientId) {
		// The lookup has two steps. getRecipients returns a key under ^K200 for the patient, and
		// the subtree under that key is then read and parsed into entries.
		List<AddressBookEntry> result = new ArrayList<>();
		String cmd = "W $$getRecipients^FORPKIM(\"" + patientId + "\")";
		try {
			// K200ID der Apotheke, die zum gewählten Patient für den eRezept-Empfang hinterlegt ist, ermitteln:
			String k200Id = connector.executeCommand(uci, cmd);
			// A null or empty key means there is nothing to read, so the method returns an empty
			// list without touching ^K200.
			if (k200Id == null || k200Id.isEmpty()) {
				String message = "Beim Lesen der eRezept-Empfänger wurde ein leeres Ergebnis erhalten";
				logger.log(Level.WARNING, message);
				return Collections.EMPTY_LIST;
			}
			Globals recipGlobals = connector.getGlobals(uci, "K200", 7, new String[] {k200Id});
			for (Map.Entry<String, GlobalMap> entry : recipGlobals.getGlobalMap().getGlobalMap().entrySet()) {
				String indexString = entry.getKey();
				// Each child key becomes the entry's dbIndex, so keys that are not all digits are
				// logged and skipped instead of failing Long.parseLong.
				if (!indexString.matches("\\d+")) {
					String message = "eRezept-Empfänger von Patient " + patientId + ", fehlerhafter Index " + indexString;
					logger.log(Level.WARNING, message);
					continue;
				}
				long dbIndex = Long.parseLong(indexString);
																																					
				GlobalMap mapRecip = recipGlobals.getGlobalMap().get(indexString);

				// Each field uses the node's value when the node and its value exist and otherwise
				// an empty string, so no field of the built entry is null.
				GlobalMap testVorhanden = mapRecip.get("displayName");
				String displayName;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
				  displayName = testVorhanden.getValue().getValue();
				} else {
					displayName = "";
				}
				
				testVorhanden = mapRecip.get("streetAddress");
				String streetAddress;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
				  streetAddress = testVorhanden.getValue().getValue();
				} else {
					streetAddress = "";
				}
				
				testVorhanden = mapRecip.get("postalCode");
				String postalCode;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
				  postalCode = testVorhanden.getValue().getValue();
				} else {
					postalCode = "";
				}
				
				testVorhanden = mapRecip.get("localityName");
				String localityName;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
				  localityName = testVorhanden.getValue().getValue();
				} else {
					localityName = "";
				}
				
				testVorhanden = mapRecip.get("mail");
				String mail;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
					mail = testVorhanden.getValue().getValue();
				} else {
					mail = "";
				}
				// Only the value of the mail node itself is kept here; numbered extra mail
				// children, which the worker collects, are not read on this path.
				String[] mailAddresses = new String[] {mail};
				
				testVorhanden = mapRecip.get("preferredMail");
				String preferredMail;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
				  preferredMail = testVorhanden.getValue().getValue();
				} else {
					preferredMail = "";
				}
				
				testVorhanden = mapRecip.get("organization");
				String organization;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
				  organization = testVorhanden.getValue().getValue();
				} else {
					organization = "";
				}
				
				testVorhanden = mapRecip.get("stateOrProvinceName");
				String stateOrProvinceName;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
				  stateOrProvinceName = testVorhanden.getValue().getValue();
				} else {
					stateOrProvinceName = "";
				}
				
				testVorhanden = mapRecip.get("telematikID");
				String telematikID;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
				  telematikID = testVorhanden.getValue().getValue();
				} else {
					telematikID = "";
				}
				
				testVorhanden = mapRecip.get("lastCheck");
				String lastCheck;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
					lastCheck = testVorhanden.getValue().getValue();
				} else {
					lastCheck = "";
				}
				
				testVorhanden = mapRecip.get("lastResult");
				String lastResult;
				if (testVorhanden != null && testVorhanden.getValue() != null) {
				  lastResult = testVorhanden.getValue().getValue();
				} else {
					lastResult = "";
				}
				
				AddressBookEntry pharmacyEntry = new AddressBookEntry(dbIndex, displayName, streetAddress, postalCode, localityName,
						mailAddresses, preferredMail, organization, stateOrProvinceName, telematikID, lastCheck, lastResult
						);
				result.add(pharmacyEntry);
			} // for (Map.Entry)
			// Removes the ^K200 subtree for this key after it has been parsed, so the temporary
			// data is not left in place.
			connector.killGlobal(uci, "^K200", new String[]{k200Id});
		} catch (RemoteException | MumpsExecuteException ex) {
			String message = "Fehler beim Lesen aus der Datenbank: " + ex.getMessage();
			logger.log(Level.WARNING, message);
		}	
		
		return result;
	}
	
  /**
	 * Schreibt den neuen Eintrag mit höchstem Index in den tabellarischen Speicher
	 * 
	 * @return String; "ERROR&&" + Fehlermeldung, wenn ein Fehler auftrat, sonst "SUCCESS&&"
	 */
  public String insertEntry(AddressBookEntry entry, String category) {
	  
	  // A non-positive index is refused because it would not be usable as an entry key; the caller
	  // gets the "ERROR&&" form that SearchVzdAction splits for display.
	  long dbIndex = entry.getDbIndex();
    if (dbIndex <= 0) {
    	return "ERROR&&Fehler: Datenbank-Index ist nicht positiv";
    }

	// Every node is placed below ^VZD("categories", category, dbIndex), the same subtree that
	// AddressBookWorker reads and DeleteAction kills.
	Globals newEntryGlobals = new Globals("VZD", new String[] {"categories", category, String.valueOf(dbIndex)});
    Global displayName = new Global(new String[] {"displayName"});
    displayName.setValue(entry.getDisplayName());
    newEntryGlobals.addGlobal(displayName);
    Global streetAddress = new Global(new String[] {"streetAddress"});
    streetAddress.setValue(entry.getStreetAddress());
    newEntryGlobals.addGlobal(streetAddress);
    Global postalCode = new Global(new String[] {"postalCode"});
    postalCode.setValue(entry.getPostalCode());
    newEntryGlobals.addGlobal(postalCode);
    Global localityName = new Global(new String[] {"localityName"});
    localityName.setValue(entry.getLocalityName());
    newEntryGlobals.addGlobal(localityName);
    
    Global preferredMail = new Global(new String[] {"preferredMail"});
    preferredMail.setValue(entry.getPreferredMail());
    newEntryGlobals.addGlobal(preferredMail);
    
    // Erste Mail speichern:
    String[] mailAddresses = entry.getMailAddresses();
    // The first address becomes the value of the mail node and the others become its children
    // mail,1 to mail,n-1, so three addresses are stored as mail, (mail,1) and (mail,2). An empty
    // array stores an empty mail value.
    String firstMail = mailAddresses.length > 0 ? mailAddresses[0] : "";
    Global mail = new Global(new String[] {"mail"});
  	mail.setValue(firstMail);
  	newEntryGlobals.addGlobal(mail);
  	
  	// Weitere Mails speichern:
  	if (mailAddresses.length > 1) {
  		for (int i = 1; i < mailAddresses.length; i++) {
  			Global additionalMail = new Global(new String[] {"mail", String.valueOf(i)});
  			additionalMail.setValue(mailAddresses[i]);
  			newEntryGlobals.addGlobal(additionalMail);
  		}
  	}
    
    Global organization = new Global(new String[] {"organization"});
    organization.setValue(entry.getOrganization());
    newEntryGlobals.addGlobal(organization);
    Global stateOrProvinceName = new Global(new String[] {"stateOrProvinceName"});
    stateOrProvinceName.setValue(entry.getStateOrProvinceName());
    newEntryGlobals.addGlobal(stateOrProvinceName);
    Global telematikId = new Global(new String[] {"telematikID"});
    telematikId.setValue(entry.getTelematikId());
    newEntryGlobals.addGlobal(telematikId);
    
    // lastCheck and lastResult ignore the entry's own values: they record the write time without
    // fractions of a second and the fixed marker "updated".
    LocalDateTime dateTimeNow = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    Global lastCheck = new Global(new String[] {"lastCheck"});
    lastCheck.setValue(dateTimeNow.toString());
    newEntryGlobals.addGlobal(lastCheck);
    Global lastResult = new Global(new String[] {"lastResult"});
    lastResult.setValue("updated");
    newEntryGlobals.addGlobal(lastResult);
    
    try {
    	// All nodes go to the database in one setGlobals call, and only an exception from it
    	// produces the "ERROR&&" result.
    	connector.setGlobals(uci, newEntryGlobals);
    	return "SUCCESS&&";
    } catch (RemoteException | MumpsExecuteException ex) {
    	String message = "Fehler beim Schreiben in die Datenbank: " + ex.getMessage();
    	logger.log(Level.WARNING, message);
    	return "ERROR&&" + message;
    }
	  
  } // public String insertEntry(...

  
	
	/**
	 * Sortable JIDE table configured for single-row selection, striped rows and auto-resized
	 * columns; sorting changes only the view order, so row indexes must be mapped back to the
	 * model.
	 */
	private class AddressBookTable extends NavigationSortableTable {
	
		public AddressBookTable(AbstractTableModel tableModel) {
			
			setModel(tableModel);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			// Rows alternate between light grey and white, and the stripes continue through the
			// empty part of the viewport.
			setTableStyleProvider(new RowStripeTableStyleProvider(new Color[] {new Color(0xF2, 0xF2, 0xF2), Color.WHITE}));
			
			setShowSortOrderNumber(false); // Spaltensortierung nicht mit Nummer anzeigen
			setShowVerticalLines(false);
			setShowHorizontalLines(false);
			
			setFillsBottom(true);
			setFillsRight(true);
			setFillsSelection(false);
			setFillsViewportWithStripe(true);
			
			setAutoResizeMode(256);
			// Spaltenbreite ist nicht änderbar
			setColumnResizable(false);
			setColumnAutoResizable(true);

			setOptimized(true);
						
			// multi sortierbar
			setMultiColumnSortable(true);
			
			// erlaubt variable Reihenhöhe:
			setRowAutoResizes(true);

			// Bei Einrichten der Tabelle: Verschieben und Ändern der Spaltenanordnung erlauben:
			getTableHeader().setReorderingAllowed(true);
			getTableHeader().setResizingAllowed(true);
			
			TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this);
			installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
			
			// Outside Windows the header gets an explicit scaled height and a white background;
			// the width given here is only part of the preferred size.
			if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
				getTableHeader().setPreferredSize(new Dimension(1000, Icons.getScaledSizeInt(32)));
				getTableHeader().setBackground(Color.WHITE);
			}
			
			setColumnSelectionAllowed(false);
			
			// Column widths are measured in widths of the '@' character. If '@' is 8 pixels wide,
			// the columns get 160, 80, 64, 80 and 160, a sum of 544. The viewport then adds the
			// auto-resize extra and one margin per column, at a height of 480. This requires the
			// five columns that AddressBookTableModel provides.
			int cw1 = this.getFontMetrics(getFont()).charWidth('@');
			getColumnModel().getColumn(0).setPreferredWidth(cw1 * 20);
			getColumnModel().getColumn(1).setPreferredWidth(cw1 * 10);
			getColumnModel().getColumn(2).setPreferredWidth(cw1 * 8);
			getColumnModel().getColumn(3).setPreferredWidth(cw1 * 10);
			getColumnModel().getColumn(4).setPreferredWidth(cw1 * 20);
			int w = 0;
			// Breite der Tabelle sicherstellen:
			for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
				w += getColumnModel().getColumn(i).getPreferredWidth();
			}
			setPreferredScrollableViewportSize(new Dimension(w + TableUtils.getAutoResizeExtraWidth() + 
					getColumnCount() * getColumnModel().getColumnMargin(), 480));		
		
		}
		
	}
	
	/**
	 * Holds entries in the order the worker delivers them, ascending by dbIndex; all five columns
	 * are plain strings taken from the entry.
	 */
	private class AddressBookTableModel extends AbstractTableModel {
		
		private final String[] columnNames = new String[] {"Name", "Adresse", "PLZ", "Ort", "KIM-Adresse"};
		
		private List<AddressBookEntry> addressBookEntries;
		
		public AddressBookTableModel() {
		  addressBookEntries = new ArrayList<>();
		}
		
		/**
		 * The flag lets clear and addAll be combined so that only one change event is fired, as
		 * AddressBookWorker.done does with false and then true.
		 */
		public void clear(boolean tableDataChanged) {
		  addressBookEntries.clear();
		  if (tableDataChanged) {
		    fireTableDataChanged();
		  }
		}
			
		public void addAll(List<AddressBookEntry> pharmaciesList, boolean tableDataChanged) {
		  addressBookEntries.addAll(pharmaciesList);
		  if (tableDataChanged) {
			  fireTableDataChanged();
		  }
		}

		/**
		 * Returns null for an index outside the list, which the delete and save actions check
		 * before using the entry.
		 */
		public AddressBookEntry getAddressBookEntryAt(int rowIndex) {
		  if (rowIndex >= 0 && rowIndex < addressBookEntries.size()) {
			  return addressBookEntries.get(rowIndex);
		  } else {
			  return null;
		  }
		}
		
		@Override
		public int getRowCount() {
			return addressBookEntries.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}
		
    @Override
    public String getColumnName(int columnIndex) {
    	return columnNames[columnIndex];
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
    	return String.class;
    }


		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			
		  // No bounds check here: JTable asks only for rows below getRowCount, and a column above
		  // 4 yields null.
		  AddressBookEntry entry = addressBookEntries.get(rowIndex);
			switch(columnIndex) {
			  case 0: return entry.getDisplayName();
			  case 1: return entry.getStreetAddress();
			  case 2: return entry.getPostalCode();
			  case 3: return entry.getLocalityName();
			  // The KIM column shows preferredMail; the worker fills it with the first mail
			  // address when none is stored, so entries added from a search still show an address.
			  case 4: return entry.getPreferredMail();
			  default: return null;
			}
			
		}
				
	} // class AddressBookTableModel
	
	private class SearchVzdAction extends AbstractAction {
		
    private final ImageIcon icon = Icons.getSmallImageIcon("medical","Accounts");
    
    public SearchVzdAction() {
      putValue(Action.NAME, "Hinzufügen aus Verzeichnisdienst");
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
      putValue(Action.SHORT_DESCRIPTION, "Hinzufügen aus Verzeichnisdienst");
      putValue(Action.SMALL_ICON, icon);
      putValue(Action.LARGE_ICON_KEY, icon);
    }
		
    
		@Override
		public void actionPerformed(ActionEvent e) {

			// 1. Weiteren Apotheken-Eintrag neu hinzufügen
			// 2. Liste der Apotheken neu einlesen
			
	    VZDSucheDialog dialog = new VZDSucheDialog(evaClient, uci, null, VZDSucheDialog.DialogContext.EMPFAENGER_SUCHE, false);
			// Once showComponents returns, getSelectedEntry is null if nothing was chosen, and
			// then nothing is written.
			dialog.showComponents();			
			Map<String, List<String>> selectedEntry = dialog.getSelectedEntry();
			
			final String subtitle = "Suche im VZD";
			
			if (selectedEntry != null) {
				
				// largestDbIndex is set only in AddressBookWorker.done(), so it reflects the last
				// successful load. While it is still 0, the new entry gets index 1.
				long newDbIndex = largestDbIndex + 1;
				
        List<String> displayNames = selectedEntry.get("displayName");
        // Each directory attribute arrives as a list of values; only the first value is kept, and
        // an empty list gives an empty string.
        String displayName = !displayNames.isEmpty() ? displayNames.get(0) : "";
        
        List<String> streetAddresses = selectedEntry.get("streetAddress");
        String streetAddress = !streetAddresses.isEmpty() ? streetAddresses.get(0) : "";
        
        List<String> postalCodes = selectedEntry.get("postalCode");
        String postalCode = !postalCodes.isEmpty() ? postalCodes.get(0) : "";
        
        List<String> localityNames = selectedEntry.get("localityName");
        String localityName = !localityNames.isEmpty() ? localityNames.get(0) : "";
        
        List<String> kimAddresses = selectedEntry.get("mail");
        // Unlike the other attributes, all mail values are copied in order, and insertEntry stores
        // the first as mail and the rest as numbered children.
        String[] mailAddresses = new String[kimAddresses.size()];
  			// Für die Suche im Adressbuch benötigen wir hier nur die erste Mailadresse, alle werden aber gespeichert:
        for (int i = 0; i < kimAddresses.size(); i++) {
    			mailAddresses[i] = kimAddresses.get(i);
        }
        // Left empty on purpose of the code path: the table later shows the first mail through the
        // worker's fallback.
        String preferredMail = "";
        
        List<String> organizations = selectedEntry.get("organization");
        String organization = !organizations.isEmpty() ? organizations.get(0) : "";
        
        List<String> stateOrProvinceNames = selectedEntry.get("stateOrProvinceName");
        String stateOrProvinceName = !stateOrProvinceNames.isEmpty() ? stateOrProvinceNames.get(0) : "";
        
        List<String> telematikIds = selectedEntry.get("telematikID");
        String telematikId = !telematikIds.isEmpty() ? telematikIds.get(0) : "";
        
        String lastCheck = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        
        String lastResult = "updated";
        
				// The entry carries newDbIndex, so a write at an index that is already used lands
				// in that entry's subtree; largestDbIndex prevents this only after a successful
				// load.
				AddressBookEntry addressBookEntry = new AddressBookEntry(newDbIndex, displayName, streetAddress, postalCode, localityName, mailAddresses, preferredMail, organization, stateOrProvinceName, telematikId, lastCheck, lastResult);
        // Eintrag in die Datenbank schreiben:
				String result = insertEntry(addressBookEntry, category);
				// insertEntry returns null on no path shown, but a null result is still reported
				// as an unexpected error rather than treated as success.
				if (result == null) {
					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 
							1, "Adressbuch", subtitle,
						  "Beim Schreiben in die Datenbank ist ein unerwarteter Fehler aufgetreten");
				} else if (result.startsWith("ERROR&&")) {
				  // "ERROR&&message" splits into the tag and the message, and only the message is
				  // shown; without a second part the whole result is shown.
				  String[] resultSplit = result.split("&&");  
					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 
							1, "Adressbuch", subtitle,
						  resultSplit.length > 1 ? resultSplit[1] : result);
				} else {
				// worker starten
        addressBookWorker = new AddressBookWorker(evaClient, logger, category);
        // The reload runs in the background; the change event below repaints the current rows at
        // once, and the worker's done() replaces them when the new load finishes.
        addressBookWorker.execute();
        
  			// Update der Tabelle:
        tableModel.fireTableDataChanged();
				}				
			}
			
		}
		
	} // class SearchVzdAction
	
	/**
	 * Removes the selected entry from the category subtree after a confirmation and then reloads
	 * the table.
	 */
	private class DeleteAction extends AbstractAction {
		
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");
		
		public DeleteAction() {
			putValue(Action.NAME, "Löschen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
			putValue(Action.SHORT_DESCRIPTION, "Eintrag löschen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			  			
  			int tableRow = sortableTable.getSelectedRow();
  			// The selected index is in view order after sorting, so getActualRowAt maps it back to
  			// the index of the model list before the entry is fetched.
  			if (tableRow > -1) {
  				
  				// Ausgewählte Zeile (Pharmacy) ermitteln:
  				int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
  				if (modelRow > -1) {
  					  					
  					AddressBookEntry entry = tableModel.getAddressBookEntryAt(modelRow);
  					if (entry != null) {

  						long dbIndex = entry.getDbIndex();
  						
  						String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Adressbuch", "Eintrag löschen", 
  								"Wollen Sie den ausgewählten Eintrag löschen?", "1", false, null);
  						// Only the answer "2" deletes; null or any other answer leaves the entry
  						// untouched.
  						if (answer != null && "2".equals(answer)) {
  						
				  			try {
				  				if (dbIndex > 0 && category != null && !category.isEmpty()) {
				  				  // For category C and dbIndex 5 this builds K
				  				  // ^VZD("categories","C","5"), which removes the entry together
				  				  // with all its field and mail nodes. The following reload drops
				  				  // the row and recomputes largestDbIndex.
				  				  String cmd = "K ^VZD(\"categories\",\"" + category + "\",\"" + dbIndex + "\")";
				  					connector.executeCommand(uci, cmd);
				  					
	  				        // worker starten
	  				        addressBookWorker = new AddressBookWorker(evaClient, logger, category);
	  				        addressBookWorker.execute();
	  				        
				  				}
				  			} catch (RemoteException | MumpsExecuteException ex) {
				  				String message = "Fehler beim Schreiben in die Datenbank: " + ex.getMessage();
				  		    logger.log(Level.WARNING, message);
				  			}
  							
  						} // if (answer == "2")

  					} else {
  						logger.log(Level.WARNING, "Es wurde kein Eintrag ausgewählt");
  					} // if (entry)
  					
  				} // if (modelRow)
  			} // if (row)

		} // actionPerformed
		
	} // class DeleteAction
	
  private class CancelAction extends AbstractAction {
		
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");
		
		public CancelAction() {
			putValue(Action.NAME, "Schließen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SHORT_DESCRIPTION, "Dialog schließen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Disposing ends the modal wait in showComponents and leaves selectedEntry as it was,
			// null if nothing was saved.
			dispose();
		}
		
	} // class CancelAction

  /**
   * Picks the selected entry and settles on a KIM address. In patient mode it verifies that
   * address and writes the links, then closes the dialog.
   */
  private class SaveAction extends AbstractAction {
		
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
		
		public SaveAction() {
			putValue(Action.NAME, "Übernehmen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
			putValue(Action.SHORT_DESCRIPTION, "Ausgewählten Datensatz übernehmen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			// Ausgewählte Zeile in der Tabelle ermitteln und auslesen:
			
			int tableRow = sortableTable.getSelectedRow();
			final String subtitle = "KIM-Adresse hinzufügen";
			if (tableRow > -1) {
				
				// Ausgewählte Zeile ermitteln:
				int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
				if (modelRow > -1) {
					
					selectedEntry = tableModel.getAddressBookEntryAt(modelRow);
					if (selectedEntry == null) {
						return;
					}
					// The address is chosen in this order: preferredMail, then the first stored
					// mail, then, after confirmation, an address found by a new directory search.
					String mail = selectedEntry.getPreferredMail();
					if (mail == null || mail.isEmpty()) {
					  String[] mailAddresses = selectedEntry.getMailAddresses();
					  if (mailAddresses.length > 0) {
						  mail = mailAddresses[0];
					  }
					}
					if (mail == null || mail.isEmpty()) {
						// Empfänger gefunden, aber keine KIM-Adresse hinterlegt
						  // -> jetzt KIM-Adresse suchen:
						  String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Adressbuch", subtitle, 
				          "Bei der ausgewählten Apotheke ist keine KIM-Adresse hinterlegt. Wollen Sie jetzt nach einer KIM-Adresse suchen?", "2", false, null);
				        if ("2".equals(answer)) {
				        	// Suche nach der Apotheke oder einem sonstigen Empfänger, der eine KIM-Adresse besitzt:
				          VZDSucheDialog dialog = new VZDSucheDialog(evaClient, uci, null, VZDSucheDialog.DialogContext.EMPFAENGER_SUCHE, false);
				          String telematikId = selectedEntry.getTelematikId();
				          String postalCode = selectedEntry.getPostalCode();
				          // The search is prefilled with the telematik id when one is known,
				          // otherwise with the postal code; with neither, the search dialog opens
				          // without a filter.
				          if (telematikId != null && !telematikId.isEmpty()) {
				            dialog.search("telematikID=" + telematikId);
				          } else if (postalCode != null && !postalCode.isEmpty()) {
							    // die Suche automatisch starten mit den Eingaben aus selectedEntry
				            dialog.search("postalCode=" + postalCode);
				          }
				          
							    dialog.showComponents();
							    // The address found here is used only to decide whether to
							    // continue and what to check; the entry itself is not updated, and
							    // the links below use its dbIndex.
							    mail = dialog.getKimAddressFound();
				        }						  
					}
				  
					// Wenn hier keine KIM-Adresse ausgewählt wurde, wird nichts weiter unternommen:
					if (mail != null && !mail.isEmpty()) {
						
            if (patientId > 0) {
            	// Es geht um die KIM-Adressen zu einem Patienten, also wird dieser gleich in die Datenbank geschrieben.
            	// Bevor aber die KIM-Adresse auch noch für das eRezept benutzt wird, prüfen wir diese im VZD:
              String retVal = checkKimAddress(mail);
              // A null result from the check aborts without closing, so the user can choose again.
              if (retVal == null) {
              	return;
              }
              // A reply starting with "3" means the address was not confirmed; substring(2)
              // removes the "3 " prefix before showing the reason, and only the answer "2"
              // continues.
              if (retVal.startsWith("3")) {
		            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 
		            		"Suche im Verzeichnisdienst", "", 
		            		"<html>Ergebnis der Suche im Verzeichnisdienst:<br>" + retVal.substring(2) + "<br>" + 
		            				"Wollen Sie die KIM-Adresse dennoch beibehalten?</html>", 
		            		"1", false, null);
		            if (answer == null || !answer.equals("2")) {
		            	return;
		            }
              }
            	// KIM-Adresse in den eRezepten hinterlegen:
							if (erpIndices != null && !erpIndices.isEmpty()) {
								// The eRezept link is written before the patient link; an error is
								// shown but does not stop the patient update or the closing of the
								// dialog.
								String error = insertKimAddressERezept(erpIndices, selectedEntry.getDbIndex());
								if (error == null) {
									EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Adressbuch", subtitle,
											"Es ist ein unerwarteter Fehler aufgetreten.");								
								} else if (!error.isEmpty()) {
									EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Adressbuch", subtitle,
											error);								
								}								
							}
              // The patient is linked whenever the address check passed, whether or not eRezept
              // indices were given.
              String error = insertKimAddressPatient(patientId, selectedEntry.getDbIndex());
              if (error == null) {
								EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Adressbuch", subtitle,
										"Es ist ein unerwarteter Fehler aufgetreten.");								
							} else if (!error.isEmpty()) {
								EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Adressbuch", subtitle,
										error);								
							}
            }
            
						// Dialog schließen:
						dispose();
						
					}
				}
			}
		}
		
	} // class SaveAction
	
  /**
   * Führt in einem eigenen Thread die Suche im Verzeichnisdienst durch, um die angegebene
   * KIM-Adresse zu überprüfen.
   * 
	 * @param mail KIM-Adresse, die überprüft werden soll
	 * @return String: "0 ..." = KIM-Adresse wurde gefunden; "3 ..." = KIM-Adresse wurde nicht gefunden oder Fehler
   */
  public String checkKimAddress(final String mail) {
    // The directory search runs off the event thread, and the returned text starts with "0" when
    // the address was found and with "3" otherwise.
    SwingWorker<String, Void> vzdWorker = new SwingWorker<String, Void>() {
      @Override
      protected String doInBackground() throws Exception {
        VZDSucheDialog vzdSucheDialog = new VZDSucheDialog(evaClient, uci, null, VZDSucheDialog.DialogContext.EMPFAENGER_SUCHE, false);
        String searchFilter = vzdSucheDialog.getSearchFilterMail(mail);
        List<Map<String, List<String>>> listResult = new ArrayList<>();
        // doLdapSearch fills listResult and returns a status. A null or empty status counts as an
        // unexpected failure, an "ERROR&&" status is a failure with its 7-character tag removed,
        // and any other status means the results are checked.
        String errorMessage = vzdSucheDialog.doLdapSearch(evaClient, connector, uci, logger, searchFilter, listResult);
        if (errorMessage == null || errorMessage.isEmpty()) {
          logger.log(Level.WARNING, "Unerwarteter Fehler bei der Suche im Verzeichnisdienst");
          return "3 Unerwarteter Fehler bei der Suche im Verzeichnisdienst";
        } else if (errorMessage.startsWith("ERROR&&")) {
          String message = "Fehler bei der Suche im Verzeichnisdienst: " + errorMessage.substring(7);
          logger.log(Level.WARNING, message);
          return "3 Fehler bei der Suche im Verzeichnisdienst: " + errorMessage.substring(7);
        } else {
        	// Prüfen, ob die KIM-Adresse in listResult vorkommt:
        	boolean kimValid = false;
        	for (Map<String, List<String>> map : listResult) {
        		List<String> listKimAddresses = map.get("mail");
        		if (listKimAddresses != null) {
        			for (String address : listKimAddresses) {
        				if (address != null) {
        					if (address.toLowerCase().equals(mail.toLowerCase())) {
				            kimValid = true;
				            break;
        					}
        				}
        			}
        		}
        	}
        	if (!kimValid) {
        		logger.log(Level.WARNING, "Die angegebene KIM-Adresse wurde bei der Suche im Verzeichnisdienst nicht gefunden.");
        		return "3 Die angegebene KIM-Adresse wurde bei der Suche im Verzeichnisdienst nicht gefunden.";
        	} else {
        		return "0 Die angegebene KIM-Adresse wurde im Verzeichnisdienst gefunden";
        	}
        }
      }

      @Override
      protected void done() {
      	String retVal = null;
        try {
          retVal = get();
          if (retVal != null) {
            // Line breaks of the form CRLF are removed so the message can be embedded in the HTML
            // question shown by SaveAction.
            retVal = retVal.replaceAll("\r\n", "");
          }
        } catch (InterruptedException | CancellationException e) {
          logger.log(Level.INFO, "Abbruch");
          return;
        } catch (ExecutionException e) {
          // We can get any error and log it.
          logger.log(Level.WARNING, "Fehler", e);
          return;
        } finally {
          // Being in finally, the RESULT property is fired on every path; after an interruption, a
          // cancellation or an exception it carries null.
          firePropertyChange("RESULT", null, retVal);
        }
      }
    };

    // Starten des Progressdialogs:
    ProgressDialog vzdProgressDialog = new ProgressDialog(evaClient, vzdWorker, evaClient.getMainFrame(), null, 
        true, "2", true, "Adressbuch", "KIM-Adresse überprüfen", "Die KIM-Adresse des Empfängers wird überprüft ...");
    // Returns whatever the progress dialog's showDialog returns, cast to String; SaveAction treats
    // null as an abort.
    return (String) vzdProgressDialog.showDialog();
  }

	public void setSelectedEntry(AddressBookEntry selectedEntry) {
		this.selectedEntry = selectedEntry;
	}

	/**
	 * Null until SaveAction has found an entry for the selected row.
	 */
	public AddressBookEntry getSelectedEntry() {
		return selectedEntry;
	}

  
	/**
	 * Reads the whole category from ^VZD in the background and returns the entries sorted by
	 * dbIndex. done() then swaps them into tableModel and updates largestDbIndex on the event
	 * thread.
	 */
	private class AddressBookWorker extends SwingWorker<List<AddressBookEntry>, Void> {

	private EVAClientInterface evaClient;
	private String category;
	
	public AddressBookWorker(EVAClientInterface evaClient, Logger logger, String category) {
		this.evaClient = evaClient;
		this.category = category;
	}
	
	@Override
	protected List<AddressBookEntry> doInBackground() throws Exception {
		
		List<AddressBookEntry> result = new ArrayList<>();
		
		EVAConnector connector = evaClient.getEVAConnector();
		// A missing connection is thrown as an exception so that done() receives it as an
		// ExecutionException, logs it and empties the table.
		if (connector == null || connector.getEVADirect() == null ) {
			throw new RemoteException("Es besteht keine Datenbankverbindung.");
		} else {                  
			// Einträge der Kategorie aus der Datenbank lesen:
			String uci = AddressBookDialog.this.uci;
			
			// Fetches the subtree ^VZD("categories", category); each direct child key is one
			// entry's dbIndex, and its children hold the fields written by insertEntry.
			Globals globals = connector.getGlobals(uci, "VZD", 4, new String[] {"categories", category});
			
			for (Map.Entry<String, GlobalMap> entry : globals.getGlobalMap().getGlobalMap().entrySet()) {
				
		      String dbIndexString = entry.getKey();
          // Keys that are not all digits are logged and skipped, so parseLong below always
          // receives digits only.
          if (!dbIndexString.matches("\\d+")) {
            logger.log(Level.WARNING, "Adressbuch Kategorie " + category + ": Ungültiger Datenbankindex: " + dbIndexString);
            continue;
          }
		      long dbIndex = Long.parseLong(dbIndexString);
	        GlobalMap globalMap = globals.getGlobalMap().get(dbIndexString);

	        GlobalMap testVorhanden = globalMap.get("displayName");
	        String displayName;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          displayName = testVorhanden.getValue().getValue();
	        } else {
		        displayName = "";
	        }
	        
	        testVorhanden = globalMap.get("streetAddress");
	        String streetAddress;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          streetAddress = testVorhanden.getValue().getValue();
	        } else {
		        streetAddress = "";
	        }
	        
	        testVorhanden = globalMap.get("postalCode");
	        String postalCode;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          postalCode = testVorhanden.getValue().getValue();
	        } else {
		        postalCode = "";
	        }
	        
	        testVorhanden = globalMap.get("localityName");
	        String localityName;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          localityName = testVorhanden.getValue().getValue();
	        } else {
		        localityName = "";
	        }
	        
	      	List<String> listAddresses = new ArrayList<>();
	        testVorhanden = globalMap.get("mail");          
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	        	String firstMail = testVorhanden.getValue().getValue();
	        	if (firstMail != null && !firstMail.isEmpty()) {
	        		listAddresses.add(firstMail);
	        	}
	          // The numbered children of the mail node are appended after the first address, and
	          // empty values are skipped, so mailAddresses holds only non-empty addresses.
	          TreeMap<String, GlobalMap> mapAddresses = testVorhanden.getGlobalMap();
	          for (String mailIndex : mapAddresses.keySet()) {
	            GlobalMap testMailAddress = mapAddresses.get(mailIndex);
	            if (testMailAddress != null && testMailAddress.getValue() != null) {
                String additionalMail = testMailAddress.getValue().getValue();
                if (additionalMail != null && !additionalMail.isEmpty()) {
               		listAddresses.add(additionalMail);
                }
	            }
	          }
	        } else {
	          String firstMail = "";
	        } // if (mail)
	        String[] mailAddresses = new String[listAddresses.size()]; 
	        for (int i = 0; i < listAddresses.size(); i++) {
	        	mailAddresses[i] = listAddresses.get(i);
	        }
	        
	        testVorhanden = globalMap.get("preferredMail");
	        String preferredMail;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          preferredMail = testVorhanden.getValue().getValue();
	        } else {
	          preferredMail = "";
	        }
	        // When no preferred address is stored, the first collected address is used, which
	        // makes the table's KIM column show it.
	        if (preferredMail.isEmpty() && mailAddresses.length > 0) {
	        	// bevorzugte Mail gibt es nicht, darum die erste Mail-Adresse verwenden:
	        	preferredMail = mailAddresses[0];
	        }
	        
	        testVorhanden = globalMap.get("organization");
	        String organization;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          organization = testVorhanden.getValue().getValue();
	        } else {
	        	organization = "";
	        }
	        
	        testVorhanden = globalMap.get("stateOrProvinceName");
	        String stateOrProvinceName;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          stateOrProvinceName = testVorhanden.getValue().getValue();
	        } else {
	        	stateOrProvinceName = "";
	        }
	        
	        testVorhanden = globalMap.get("telematikID");
	        String telematikId;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          telematikId = testVorhanden.getValue().getValue();
	        } else {
	        	telematikId = "";
	        }

	        testVorhanden = globalMap.get("lastCheck");
	        String lastCheck;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          lastCheck = testVorhanden.getValue().getValue();
	        } else {
		        lastCheck = "";
	        }
	        
	        testVorhanden = globalMap.get("lastResult");
	        String lastResult;
	        if (testVorhanden != null && testVorhanden.getValue() != null) {
	          lastResult = testVorhanden.getValue().getValue();
	        } else {
		        lastResult = "";
	        }
	        
	        AddressBookEntry addressBookEntry = new AddressBookEntry(dbIndex, displayName, streetAddress, postalCode, localityName,
	        		mailAddresses, preferredMail, organization, stateOrProvinceName, telematikId, lastCheck, lastResult);
	        // Anfügen unter Berücksichtigung der Sortierung nach dbIndex:
	        int position = result.size();
	        // Insertion sort by dbIndex, independent of the order of the keys. For keys arriving
	        // as 1, 10, 2: 1 is added, 10 is appended after 1, then 2 moves back one place past 10
	        // and lands between, giving 1, 2, 10.
	        while (position > 0 && result.get(position-1).getDbIndex() > dbIndex) {
	        	position--;
	        }
	        // Anfügen an position:
	        result.add(position, addressBookEntry);
				
			} // for (Entry)

		}
		
		return result;
	}
	
	@Override
	protected void done() {
		List<AddressBookEntry> result = null;
		try {
			result = get();
		} catch (InterruptedException | CancellationException e) {
			// ignored
		} catch (ExecutionException ex) {
			// On failure or cancellation, result stays null. The table is then emptied;
			// largestDbIndex keeps the value of the last successful load.
			logger.log(Level.WARNING, ex.getMessage());
		}
		// Remembers whether the load failed before result is replaced by an empty list, so the
		// table is emptied but largestDbIndex is left alone.
		boolean loadFailed = result == null;
		if (result == null) {
			result = Collections.EMPTY_LIST;
		}
		// Listeners receive the "DONE" event before the table model is refilled.
		firePropertyChange("DONE", null, result);
		
		// Übernehme die richtigen Daten:
		tableModel.clear(false);
		// Clearing without an event and adding with one refreshes the table only once, and a
		// failed load leaves it empty.
		tableModel.addAll(result, true);
		
		if (loadFailed) {
			return;
		}
		// Because doInBackground sorted the list ascending, the last element holds the highest
		// index, so keys 1, 2 and 10 set largestDbIndex to 10.
		if (result.isEmpty()) {
			largestDbIndex = 0; // kein Datensatz in der DB
		} else {
			// result ist an dbIndex aufsteigend sortiert:
			largestDbIndex = result.get(result.size()-1).getDbIndex();
		}
	}
	
} // class AddressBookWorker

} // class AddressBookDialog
