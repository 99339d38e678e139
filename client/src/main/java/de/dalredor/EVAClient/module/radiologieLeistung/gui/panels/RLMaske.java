/*
 * Builds the Swing form in which a radiology service for one patient is recorded, corrected,
 * billed or sent to a DICOM worklist, and exchanges all data with a MUMPS backend through command
 * strings. The constructor announces the entry to the backend. initComponents then loads the
 * lookup maps and builds the header of cascading group, service and localization combos.
 * createMainPanel builds the detail form from the stored values in eigenschaftenMap. The buttons
 * read the widgets back, build "$&"-separated strings and call backend routines. The field typ
 * ("RL" or "KRL") decides which buttons appear, whether date, time and the worklist button are
 * active, and which save routine runs.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.panels;

import com.github.lgooddatepicker.components.TimePicker;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.dialogs.ScheinKorrigierenDialog;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.MedikamentenTabelle;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.MedikamentenTableModel;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;
import de.dalredor.EVAClient.module.radiologieLeistung.util.LengthRestrictedDocument;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Every combo box except the localization combo shows items as "code (name)". Each reader recovers
 * the code by splitting at the first "(" and trimming, so "CT1 (Scanner)" yields "CT1". A code
 * that itself contains "(" would be cut short.
 */
public class RLMaske extends JPanel{

	private final EVAClientInterface evaClient;
	private final Logger logger;
	/**
	 * Mode of the mask. "RL" edits a new or open entry and "KRL" corrects one; it also becomes the
	 * first argument of GetRLData.
	 */
	private final String typ;
	/**
	 * Original date of the entry in dd.MM.yyyy form. Backend commands keep using it as the key
	 * even after the user picks another date in comboBoxDatum.
	 */
	private final String datum;
	private final String abteilung;
	private final String rnr;
	/**
	 * Entry index. It goes into some commands unquoted (GetRLData, LeistungSpeichern, raGesendet)
	 * and into others quoted (setWFLOWAnf, korrigierteLeistungSpeichern).
	 */
	private final String index;
	private final String schein;
	/**
	 * Not final because the constructor replaces an empty value with the client's current patient.
	 * It is written into commands unquoted, and leistungAbrechnen parses it as a long, so it must
	 * be numeric.
	 */
	private String patientID;
	/**
	 * Code of the currently selected group. The group combo listener keeps it up to date, and
	 * fillLeistungenComboBox, createLeistungPrmMap and leistungKorrigieren read it.
	 */
	private String gruppe;
	/**
	 * Code of the currently selected service. The service listener overwrites it only when the
	 * selection differs, and that difference is what triggers the parameter import.
	 */
	private String leistung;
	/**
	 * Follows the localization combo through its item listener and is sent unchanged by
	 * leistungSpeichern. It stays null until an item event fires or the eigenschaftenMap branch in
	 * initComponents sets it.
	 */
	private String lokalisation;
	private JPanel mainPanel;
	private JPanel centerPanel;
	
	private JLabel labelDatum;
	private JLabel labelZeit;
	private JLabel labelGerät;
	private JLabel labelMTA1;
	private JLabel labelMTA2;
	private JLabel labelArzt1;
	private JLabel labelArzt2;
	private JLabel labelUntersuchung;
	private JLabel labelSchweregrad;
	private JLabel labelBemerkung;
	private JLabel scansLabel;
	private JLabel spiraleLabel;
	private JLabel anzEbenenLabel;
	private JLabel formatLabel;
	private JLabel anzLabel;
	private JLabel schussLabel;
	private JLabel kvLabel;
	private JLabel masLabel;
	private JLabel masPrLabel;
	private JLabel cgyqcmLabel;
	private JLabel dlZeitLabel;
	private JSpinner scansSpinner;
	private JSpinner spiraleSpinner;
	private JSpinner anzEbenenSpinner;
	private JSpinner scansAnzSpinner;
	private JSpinner spiraleAnzSpinner;
	private JSpinner anzEbenenAnzSpinner;
	private JSpinner scanSchussSpinner;
	private JSpinner spiraleSchussSpinner;
	private JSpinner anzEbenenSchussSpinner;
	private JTextField scansFormatTextField;
	private JTextField spiraleFormatTextField;
	private JTextField anzEbenenFormatTextField;
	private JTextField scansKVTextField;
	private JTextField spiraleKVTextField;
	private JTextField anzEbenenKVTextField;
	private JTextField scansMasTextField;
	private JTextField spiraleMasTextField;
	private JTextField anzEbenenMasTextField;
	private JTextField masPrTextField;
	private JTextField cgyQcmTextField;
	private JTextField dlZeitTextField;
	private DateExComboBox comboBoxDatum;
	private JTextField textFieldSchweregrad;
	private JTextField textFieldBemerkung;
	private TimePicker timePickerZeit;
	private ListExComboBox comboBoxGruppen;
	private ListExComboBox comboBoxLeistung;
	private ListExComboBox comboBoxLokalisation;
	private ListExComboBox comboBoxGerät;
	private ListExComboBox comboBoxMTA1;
	private ListExComboBox comboBoxMTA2;
	private ListExComboBox comboBoxArzt1;
	private ListExComboBox comboBoxArzt2;
	private JTextArea textAreaUntersuchung;
	private MedikamentenTabelle medikamentenTabelle;
	/**
	 * Medication code to detail map. The details are always keyed "M1EIN", "M1BEZ", "M1TYP" and
	 * "M1PRE", whichever table row the medication occupies.
	 */
	private Map<String, Map<String,String>> medikamentenMap;
	private Map<String, String> gruppeMap;
	private Map<String, String> leistungMap;
	private Map<String, String> arztMap;
	private Map<String, String> mtraMap;
	/**
	 * Stored values of this entry keyed by backend field name, such as ZEIT, PLATZ, MTRA1, M3KUE
	 * or SCAN. It is empty when datum and index are both empty or the load fails.
	 */
	private Map<String, String> eigenschaftenMap;
	/**
	 * Holds three kinds of key: code to display name, "code;BS" to the third piece and
	 * "code;DICOM" to the fourth piece of each device record.
	 */
	private Map<String, String> geraeteMap;
	private Map<String, String> zlMap;
	/**
	 * Department parameters. Flags such as REMA, LA, CHKM, CHKA and CHKG count as set only when
	 * their value is exactly "J".
	 */
	private Map<String, String> abteilungPrmMap;
	/**
	 * Parameters of the selected service. It stays null until the user picks a service different
	 * from the initial one, and only leistungsparameterUebernehmen reads it after that.
	 */
	private Map<String, String> leistungPrmMap;
	private JPanel zlPanel;
	private JPanel laborPanel;
	/**
	 * Assigned twice: once in initComponents and again in createMainPanel. The listeners read this
	 * field when they fire, so each acts on whichever instance is current at that moment.
	 */
	private JButton dicomWorklistButton;
	private JButton speichernButton;
	private JButton abrechnenButton;
	private JButton scheinKorrigierenButton;
	private JButton leistungKorrigierenButton;

	public RLMaske(final EVAClientInterface evaClientInterface, 
			final String patientID, final String typ, final String datum, final String abteilung, 
			final String rnr, final String gruppe, final String leistung, final String index, 
			final String schein) {
		
		this.evaClient = evaClientInterface;
		this.patientID = patientID;
		
		// An empty patientID means the form opens for the patient the client currently has
		// selected.
		if(patientID.isEmpty()) {
			this.patientID = String.valueOf(evaClientInterface.getPatientID());
		}
		
		this.logger = evaClientInterface.getLogger();
		this.typ = typ;
		this.datum = datum;
		this.abteilung = abteilung;
		this.rnr = rnr;
		this.gruppe = gruppe;
		this.leistung = leistung;
		this.index = index;
		this.schein = schein;
		
		// Sends the patient, date and index to the backend before any data is loaded. A failure is
		// only logged, and the form is still built.
		String command = "D setWFLOWAnf^RLV2("+this.patientID+",\""+datum+"\",\""+index+"\")";
		
		try {			
			this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.SEVERE, null, ex);
		}
		
		initComponents();
	}

	private void initComponents() {

		// These maps must exist before the combo factories run. createArztComboBox and
		// createGeraeteComboBox filter by abteilungPrmMap, and createMedikamentenComboBox lists
		// medikamentenMap.
		eigenschaftenMap = createEigenschaftenMap();
		medikamentenMap = createMedikamentenMap();
		abteilungPrmMap = createAbteilungPrmMap();
		zlMap = createZusatzleistungenMap();

		this.setLayout(new BorderLayout());

		JPanel titlePanel = new JPanel();
		titlePanel.setOpaque(true);
		titlePanel.setBackground(Constants.GREEN_TITLE_COLOR);

		JLabel titleLabel = new JLabel("RNR: " + rnr + " | Abteilung: " + abteilung + " | Gruppe: ");
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setFont(Constants.FONT_14);
		titleLabel.setForeground(Color.WHITE);

		JLabel leistungLabel = new JLabel("Leistung: ");
		leistungLabel.setHorizontalAlignment(SwingConstants.CENTER);
		leistungLabel.setFont(Constants.FONT_14);
		leistungLabel.setForeground(Color.WHITE);

		JLabel lokalisationLabel = new JLabel("Lokalisation");
		lokalisationLabel.setFont(Constants.FONT_14);
		lokalisationLabel.setForeground(Color.WHITE);

		comboBoxLokalisation = createLokalisationComboBox();
		// Fires for deselection and selection alike, so after each change the field holds the item
		// now selected. Setting "" in the service listener therefore clears the localization that
		// gets sent.
		comboBoxLokalisation.addItemListener((e) -> {
			this.lokalisation = comboBoxLokalisation.getSelectedItem().toString();
		});
		comboBoxLokalisation.setEnabled(false);

		comboBoxLeistung = new ListExComboBox();					
		comboBoxLeistung.setRenderer(new CommonComboBoxRenderer());
		comboBoxLeistung.setBackground(new Color(210, 230, 255));
		comboBoxLeistung.setEnabled(false);
		// Fills the service list from the gruppe passed to the constructor, before the group combo
		// and its listener exist.
		fillLeistungenComboBox();
		
		ListExComboBoxSearchable searchableLeistung = new ListExComboBoxSearchable(comboBoxLeistung);
		searchableLeistung.setCaseSensitive(false);
		searchableLeistung.setFromStart(false);
		searchableLeistung.setSearchingDelay(500);

		comboBoxGruppen = createGruppenComboBox();
		comboBoxGruppen.addItemListener((e) -> {
			// Only SELECTED events are handled, so the DESELECTED event of the old group does not
			// trigger a second reload of the service list.
			if(e.getStateChange() == ItemEvent.SELECTED && comboBoxGruppen.getSelectedItem() != null) {
				gruppe = comboBoxGruppen.getSelectedItem().toString().split("\\(")[0].trim();
				fillLeistungenComboBox();					
			}
		});

		dicomWorklistButton = new JButton("DICOM Worklist-Auftrag generieren");

		comboBoxLeistung.addItemListener((e) -> {					
			if(e.getStateChange() == ItemEvent.SELECTED && comboBoxLeistung.getSelectedItem() != null && !comboBoxLeistung.getSelectedItem().toString().isEmpty()) {		

				if(!leistung.equals(comboBoxLeistung.getSelectedItem().toString().split("\\(")[0].trim())) {
					leistung = comboBoxLeistung.getSelectedItem().toString().split("\\(")[0].trim();
					leistungPrmMap = createLeistungPrmMap();
					leistungsparameterUebernehmen();
				}

				String selectedGruppe = comboBoxGruppen.getSelectedItem().toString().split("\\(")[0].trim();						
				final String d = "\"";
				// Asks whether the third "$&"-piece of the group's ^RLPRM("L", " <group>") node is
				// greater than 0; the group subscript carries a leading space. The backend writes
				// "1" when it is, and that enables the localization choice. Any other answer
				// disables the combo and resets it to "".
				String command = "W $P($G(^RLPRM(" + d + "L" + d + "," + d + " " + selectedGruppe + d + ")),"+ d + "$&" + d + ",3)>0";

				try {				
					String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

					if(returnString.equals("1")){
						comboBoxLokalisation.setEnabled(true);
					}
					else {
						comboBoxLokalisation.setEnabled(false);
						comboBoxLokalisation.setSelectedItem("");
					}

				} catch (RemoteException | MumpsExecuteException ex) {
					evaClient.getLogger().log(Level.SEVERE, null, ex);
				}


			}						
			// Runs on every event of the service combo, including the empty entry that
			// fillLeistungenComboBox adds, and only checks whether something is selected at all.
			dicomWorklistButton.setEnabled(comboBoxLeistung.getSelectedItem() != null);

		});

		// The group has to be selected first. Its listener refills the service list and
		// leistungMap, and the lookup on the next line depends on that. Example: gruppe "CT" with
		// name "Computertomographie" selects the item "CT (Computertomographie)".
		comboBoxGruppen.setSelectedItem(gruppe + " (" + gruppeMap.get(gruppe) + ")");							
		comboBoxLeistung.setSelectedItem(leistung + " (" + leistungMap.get(leistung) + ")");

		// createEigenschaftenMap always returns a map, so this branch always runs and sets
		// lokalisation to the stored LOKA value or "".
		if(eigenschaftenMap != null) {
			lokalisation = eigenschaftenMap.get("LOKA") != null ? eigenschaftenMap.get("LOKA") : "";
			comboBoxLokalisation.setSelectedItem(lokalisation);
		}

		titlePanel.add(titleLabel);
		titlePanel.add(comboBoxGruppen);	
		titlePanel.add(leistungLabel);
		titlePanel.add(comboBoxLeistung);
		titlePanel.add(lokalisationLabel);
		titlePanel.add(comboBoxLokalisation);

		JPanel buttonPanel = new JPanel();

		speichernButton = new JButton("Leistung speichern", Constants.SAVE_ICON);
		speichernButton.addActionListener((e) -> {				

			// An open cell editor is stopped first so that the value being typed reaches the table
			// model before leistungSpeichern reads the rows. Without this, the last edit would be
			// lost.
			if(medikamentenTabelle.isEditing()) {
				medikamentenTabelle.getCellEditor().stopCellEditing();						
			}

			if(typ.equals("RL")) {
				leistungSpeichern();					
				// Refreshes the list in the shared main panel so that the saved values appear
				// there.
				MainPanel.rlPanel.refreshTable();				
			}
		});

		abrechnenButton = new JButton("Leistung speichern und abrechnen", Constants.OK_ICON);
		abrechnenButton.addActionListener((e) -> {	


			if(medikamentenTabelle.isEditing()) {
				medikamentenTabelle.getCellEditor().stopCellEditing();						
			}

			// Saves and bills only after the checks pass; billing runs after saving so that it
			// sees the values just written.
			if(checkIfValid()) {

				leistungSpeichern();
				leistungAbrechnen();	

			}						
		});

		scheinKorrigierenButton = new JButton("Schein korrigieren", Constants.EDIT_ICON);
		scheinKorrigierenButton.addActionListener((e) -> {

			if(medikamentenTabelle.isEditing()) {
				medikamentenTabelle.getCellEditor().stopCellEditing();						
			}			


			// The final true argument distinguishes this ticket correction from the service
			// correction below, which passes false. showDialog returns null when nothing was
			// chosen.
			ScheinKorrigierenDialog dialog = new ScheinKorrigierenDialog(evaClient, patientID, datum, index, schein, true);
			String neuerSchein = dialog.showDialog();

			if(neuerSchein != null) {
				String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen", "Schein korrigieren", "Möchten Sie den Schein der ausgewählten Leistung wirklich korrigieren?", "1", false, null);

				// Every confirmation in this class proceeds only when EvaJnaDialog returns "2";
				// any other answer does nothing.
				if(answer.equals("2")){
					scheinKorrigieren(neuerSchein);							
				}
			}


		});

		leistungKorrigierenButton = new JButton("Leistung korrigieren", Constants.EDIT_ICON);
		leistungKorrigierenButton.addActionListener((e) -> {

			if(medikamentenTabelle.isEditing()) {
				medikamentenTabelle.getCellEditor().stopCellEditing();						
			}

			ScheinKorrigierenDialog dialog = new ScheinKorrigierenDialog(evaClient, patientID, datum, index, schein, false);

			String neuerSchein = dialog.showDialog();

			if(neuerSchein != null) {
				String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen", "Leistung korrigieren", "Möchten Sie die ausgewählte Leistung wirklich korrigieren und neu abrechnen?", "1", false, null);

				if(answer.equals("2")){
					// Saves the current form through the KRL save routine before the correction
					// runs in the terminal, so the correction works on the values shown.
					leistungSpeichern();
					leistungKorrigieren(neuerSchein);	
				}
			}
		});

		// Any typ other than "RL" or "KRL" leaves the button bar empty.
		if(typ.equals("RL")) {
			buttonPanel.add(speichernButton);
			buttonPanel.add(abrechnenButton);
		}
		else if(typ.equals("KRL")) {
			buttonPanel.add(scheinKorrigierenButton);
			buttonPanel.add(leistungKorrigierenButton);
		}


		this.add(titlePanel, BorderLayout.NORTH);
		this.add(buttonPanel, BorderLayout.SOUTH);

		createMainPanel();
	}

	private void createMainPanel() {

		centerPanel = new JPanel(new MigLayout("gap 5,nogrid"));

		JPanel comboBoxPanel = new JPanel(new MigLayout("gap 5"));

		labelDatum = new JLabel("Datum");
		comboBoxDatum = createDateChooseCombobox(datum);
		// Only an "RL" entry may change its date and time. For "KRL" these fields are display
		// only, and the KRL save routine does not send them.
		comboBoxDatum.setEnabled(typ.equals("RL") ? true : false);		

		labelZeit = new JLabel("Zeit");
		timePickerZeit = new TimePicker();
		timePickerZeit.setEnabled(typ.equals("RL") ? true : false);		

		// Takes the stored time when there is one; otherwise it starts with the current time,
		// which a later save then stores.
		if(eigenschaftenMap.get("ZEIT") != null && !eigenschaftenMap.get("ZEIT").isEmpty()) {
			timePickerZeit.setText(eigenschaftenMap.get("ZEIT"));
		}
		else {
			timePickerZeit.setTimeToNow();
		}

		labelGerät = new JLabel("Gerät");
		comboBoxGerät = createGeraeteComboBox();		
		String geraetPlatz = eigenschaftenMap.get("PLATZ") != null ? eigenschaftenMap.get("PLATZ") : "";
		// Adds the device name only when geraeteMap knows the code. A device excluded by the RAAUF
		// filter is therefore preselected by its bare code, for example "CT2", and that string is
		// not among the combo items.
		String selectedGeraet = geraeteMap.get(geraetPlatz) != null ? geraetPlatz + " (" + geraeteMap.get(geraetPlatz) + ")" : geraetPlatz;
		comboBoxGerät.setSelectedItem(selectedGeraet);				

		dicomWorklistButton = new JButton("DICOM Worklist-Auftrag generieren");
		// Saves before it looks up the modality, so the backend holds the current form state when
		// the worklist order is created.
		dicomWorklistButton.addActionListener((e) -> {

			leistungSpeichern();

			String geraet1 = comboBoxGerät.getSelectedItem() != null ? comboBoxGerät.getSelectedItem().toString().split("\\(")[0].trim() : "";			

			if(!geraet1.isEmpty()) {
				String modalitaet = "";

				try {					
					// Reads the DICOM modality configured for the device from ^RLPRM("GER",
					// device, "DICOMMOD"). If this call fails, modalitaet stays "" and the user is
					// told that no modality is configured.
					modalitaet = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(),	"W $G(^RLPRM(\"GER\",\"" + geraet1 + "\",\"DICOMMOD\"))");
				} catch (RemoteException | MumpsExecuteException ex) {
					logger.log(Level.SEVERE, null, ex);

				}

				if(!modalitaet.isEmpty()) {		
					final String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen", "DICOM Worklist-Auftrag generieren", "Möchten Sie den DICOM Worklist-Auftrag für die Modalität \""+modalitaet+"\" generieren?", "1", false, null);					
					if(answer.equals("2")){
						worklistAuftragGenerieren(geraet1);
						// Disabled after a confirmed order to match the check that raGesendet
						// performs when the mask is opened again. This happens whether or not the
						// backend call inside worklistAuftragGenerieren succeeded.
						dicomWorklistButton.setEnabled(false);
					}					
				}
				else {
					EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), this.getLocation(), 0, "Radiologie Leistungen", "Keine Modalität hinterlegt", "Für das Gerät \""+geraet1+"\" ist keine DICOM Modalität hinterlegt.");
				}

			}													
		});

		final String geraet = comboBoxGerät.getSelectedItem() != null ? comboBoxGerät.getSelectedItem().toString().split("\\(")[0].trim() : "";		
		dicomWorklistButton.setEnabled(typ.equals("RL") && !geraet.isEmpty() && !raGesendet(geraet));

		labelMTA1 = new JLabel("MTRA 1");
		comboBoxMTA1 = createMTAComboBox();
		String mtra1 = eigenschaftenMap.get("MTRA1");
		String selectedMtra1 = "";

		if(mtra1 != null && !mtra1.isEmpty()) {
			selectedMtra1 = mtra1 + " (" + mtraMap.get(mtra1) + ")";
		}
		else {
			// Without a stored MTRA 1, the MTRA linked to the logged-in user's documentation code
			// is preselected. The quotes in that code are escaped because it is embedded in a
			// MUMPS string literal.
			String command = "W $$getMTRAbyDK^RLV2(\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")";
			try {
				mtra1 = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);
				selectedMtra1 = mtra1 + " (" + mtraMap.get(mtra1) + ")";

			} catch (RemoteException | MumpsExecuteException ex) {
				logger.log(Level.SEVERE, null, ex);

			}

		}		
		comboBoxMTA1.setSelectedItem(selectedMtra1);

		labelMTA2 = new JLabel("MTRA 2");
		comboBoxMTA2 = createMTAComboBox();
		String mtra2 = eigenschaftenMap.get("MTRA2");
		// Unlike MTRA 1 there is no fallback lookup here. The item is built straight from the
		// stored code and its name in mtraMap, and the same applies to both doctor combos below.
		String selectedMtra2 = mtra2 + " (" + mtraMap.get(mtra2) + ")";
		comboBoxMTA2.setSelectedItem(selectedMtra2);

		labelArzt1 = new JLabel("Arzt 1 (abrechnender Arzt)");
		comboBoxArzt1 = createArztComboBox();
		String arzt = eigenschaftenMap.get("ARZT");
		String selectedArzt1 = arzt + " (" + arztMap.get(arzt) + ")";
		comboBoxArzt1.setSelectedItem(selectedArzt1);

		labelArzt2 = new JLabel("Arzt 2");
		comboBoxArzt2 = createArztComboBox();
		String arzt2 = eigenschaftenMap.get("ARZT2");
		String selectedArzt2 = arzt2 + " (" + arztMap.get(arzt2) + ")";
		comboBoxArzt2.setSelectedItem(selectedArzt2);


		comboBoxPanel.add(labelDatum, "cell 0 0");
		comboBoxPanel.add(comboBoxDatum, "cell 0 1,w 100");
		comboBoxPanel.add(labelZeit, "cell 1 0");
		comboBoxPanel.add(timePickerZeit, "cell 1 1");
		comboBoxPanel.add(labelGerät, "cell 2 0");
		comboBoxPanel.add(comboBoxGerät, "cell 2 1");
		comboBoxPanel.add(dicomWorklistButton,"cell 3 1");
		comboBoxPanel.add(labelMTA1, "cell 4 0");
		comboBoxPanel.add(comboBoxMTA1, "cell 4 1");
		comboBoxPanel.add(labelMTA2, "cell 5 0");
		comboBoxPanel.add(comboBoxMTA2, "cell 5 1");
		comboBoxPanel.add(labelArzt1, "cell 6 0");
		comboBoxPanel.add(comboBoxArzt1, "cell 6 1");
		comboBoxPanel.add(labelArzt2, "cell 7 0");
		comboBoxPanel.add(comboBoxArzt2, "cell 7 1");

		JPanel untersuchungsPanel = new JPanel(new BorderLayout());
		untersuchungsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		labelUntersuchung = new JLabel("Untersuchung");
		labelUntersuchung.setHorizontalAlignment(SwingConstants.CENTER);
		textAreaUntersuchung = new JTextArea(5, 64);
		textAreaUntersuchung.setFont(new Font("monospaced", Font.PLAIN, 12));
		textAreaUntersuchung.setWrapStyleWord(true);
		textAreaUntersuchung.setLineWrap(true);

		String untersuchungsString = "";
		// The TreeSet orders the keys as strings, so each UNTER… value becomes one line in key
		// order. For example UNTER1, UNTER10 and UNTER2 appear in that order. leistungSpeichern
		// later turns the lines back into "$&" pieces.
		TreeSet<String> untersuchungSet = new TreeSet<>(eigenschaftenMap.keySet());
		for(String key : untersuchungSet) {
			if(key.contains("UNTER")) {
				untersuchungsString += eigenschaftenMap.get(key) + "\n";
			}
		}
		textAreaUntersuchung.setText(untersuchungsString);				
		JScrollPane untersuchungScrollPane = new JScrollPane(textAreaUntersuchung);

		untersuchungsPanel.add(labelUntersuchung, BorderLayout.NORTH);
		untersuchungsPanel.add(untersuchungScrollPane, BorderLayout.CENTER);

		scansLabel = new JLabel("Scans");
		scansLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		spiraleLabel = new JLabel("Spirale");
		spiraleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		anzEbenenLabel = new JLabel("Anz. Ebenen");		
		anzEbenenLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		formatLabel = new JLabel("Format");
		formatLabel.setHorizontalAlignment(SwingConstants.CENTER);
		anzLabel = new JLabel("Anz.");
		anzLabel.setHorizontalAlignment(SwingConstants.CENTER);
		schussLabel = new JLabel("Schuss");
		schussLabel.setHorizontalAlignment(SwingConstants.CENTER);
		kvLabel = new JLabel("KV");
		kvLabel.setHorizontalAlignment(SwingConstants.CENTER);
		masLabel = new JLabel("mAs");
		masLabel.setHorizontalAlignment(SwingConstants.CENTER);
		masPrLabel = new JLabel("mAs-Pr.");
		masPrLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		cgyqcmLabel = new JLabel("cGy*qcm");
		cgyqcmLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		dlZeitLabel = new JLabel("DL-Zeit");
		dlZeitLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		scansSpinner = createSpinner();
		spiraleSpinner = createSpinner();
		anzEbenenSpinner = createSpinner();
		scansAnzSpinner = createSpinner();
		scanSchussSpinner = createSpinner();
		spiraleAnzSpinner = createSpinner();
		spiraleSchussSpinner = createSpinner();
		anzEbenenAnzSpinner = createSpinner();
		anzEbenenSchussSpinner = createSpinner();
		scansFormatTextField = createTextfield();
		spiraleFormatTextField = createTextfield();
		anzEbenenFormatTextField = createTextfield();
		scansKVTextField = createTextfield();
		spiraleKVTextField = createTextfield();
		anzEbenenKVTextField = createTextfield();
		scansMasTextField = createTextfield();
		spiraleMasTextField = createTextfield();
		anzEbenenMasTextField = createTextfield();
		masPrTextField = createTextfield();
		cgyQcmTextField = createTextfield();
		dlZeitTextField = createTextfield();

		// The values are set on every spinner and field, even though createScansFormatePanel may
		// later place only some of them. Hidden fields therefore still carry their stored values
		// into createMRString.
		setCTValues();


		// When REMA is "J" the department records free text instead of the scan and format grid.
		// leistungSpeichern follows the same switch and sends either untersuchungString or
		// mrString.
		if(abteilungPrmMap.get("REMA")!= null && abteilungPrmMap.get("REMA").equals("J")) {
			centerPanel.add(untersuchungsPanel);
		}
		else {
			centerPanel.add(createScansFormatePanel());
		}

		zlPanel = new JPanel(new MigLayout("gap 5"));
		zlPanel.setBorder(BorderFactory.createTitledBorder("Zusatzleistungen"));
		laborPanel = new JPanel(new MigLayout("gap 5"));
		laborPanel.setBorder(BorderFactory.createTitledBorder("Laboruntersuchungen"));

		if(abteilungPrmMap.get("ZL") != null) {
			// ZL is a ";" list of entries whose part before the first "," is a code. For example
			// "KM,1;SED,2" gives the codes KM and SED. A code with no name in zlMap gets no
			// checkbox.
			String[] zlSplit = abteilungPrmMap.get("ZL").split(";");

			for(String zl : zlSplit) {							
				String zlKuerzel = zl.split(",")[0];
				String zlName = zlMap.get(zlKuerzel);

				if(zlKuerzel != null && !zlKuerzel.isEmpty() && zlName != null && !zlName.isEmpty()) {

					final JCheckBox checkBox = new JCheckBox(zlName);
					// A stored value of "X" marks the supplementary service as booked; any other
					// value, or none, leaves the box unchecked.
					checkBox.setSelected(eigenschaftenMap.get(zlKuerzel) != null && eigenschaftenMap.get(zlKuerzel).equals("X") ? true : false);

					zlPanel.add(checkBox);
				}							
			}					
		}

		if(abteilungPrmMap.get("LA") != null && abteilungPrmMap.get("LA").equals("J") && abteilungPrmMap.get("LABUNT") != null) {

			String[] laborSplit = abteilungPrmMap.get("LABUNT").split(";");

			for(String laborUntersuchung : laborSplit) {
				String labName = laborUntersuchung.split(",")[0];

				// Lab tests use their code as the checkbox text, and getSelectedCheckboxString
				// reads that text back as the code. The lab tests have no name lookup.
				final JCheckBox checkBox = new JCheckBox(labName);
				checkBox.setSelected(eigenschaftenMap.get(labName) != null && eigenschaftenMap.get(labName).equals("X") ? true : false);

				laborPanel.add(checkBox);
			}
		}

		JPanel medikamentenPanel = new JPanel(new MigLayout("gap 5"));			

		ListExComboBox medikamentComboBox = createMedikamentenComboBox();
		ListExComboBoxSearchable searchable = new ListExComboBoxSearchable(medikamentComboBox);
		searchable.setCaseSensitive(false);
		searchable.setFromStart(false);
		searchable.setSearchingDelay(500);

		String[] columnNames = { "Kürzel", "Anzahl", "Einheit", "Bezeichnung", "Typ", "Preis pro Einheit"};
		Object[][] medikamentenData =  {{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{}};

		MedikamentenTableModel medikamentenTableModel = new MedikamentenTableModel(medikamentenData, columnNames);	
		medikamentenTabelle = new MedikamentenTabelle(evaClient, medikamentenTableModel);
		// Column 0 is edited with a searchable combo of "code (name)" items. The property listener
		// below then reduces the chosen item to its code and fills in the other columns.
		medikamentenTabelle.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(medikamentComboBox));

		JScrollPane scrollPane = new JScrollPane(medikamentenTabelle);			
		scrollPane.setBorder(BorderFactory.createTitledBorder("Medikamente"));
		medikamentenTabelle.setPreferredScrollableViewportSize(new Dimension(150, 150));

		medikamentenTabelle.addPropertyChangeListener((PropertyChangeEvent e)-> {					
			// Compares references, and for any property change that passes this test it re-derives
			// every row. A known code gets unit, name, type and price (with " €" appended) from
			// medikamentenMap. A non-empty unknown code clears the whole row, including its count.
			if(e.getOldValue() != e.getNewValue()) {

				for(int row = 0; row < medikamentenTabelle.getRowCount(); row++) {

					if(medikamentenTabelle.getValueAt(row, 0)!= null) {
						String kuerzel1 = medikamentenTabelle.getValueAt(row, 0).toString().split("\\(")[0].trim();

						if(!kuerzel1.isEmpty() && medikamentenMap.get(kuerzel1) != null) {											

							String einheit1 = medikamentenMap.get(kuerzel1).get("M1EIN") != null ?  medikamentenMap.get(kuerzel1).get("M1EIN") : "";
							String bezeichnung1 = medikamentenMap.get(kuerzel1).get("M1BEZ") != null ?  medikamentenMap.get(kuerzel1).get("M1BEZ") : "";
							String medikamentenTyp1 = medikamentenMap.get(kuerzel1).get("M1TYP") != null ?  medikamentenMap.get(kuerzel1).get("M1TYP") : "";
							String preis1 = medikamentenMap.get(kuerzel1).get("M1PRE") != null ?  medikamentenMap.get(kuerzel1).get("M1PRE") : "";

							if(preis1 != null && !preis1.isEmpty()) {
								preis1 += " €";
							}

							medikamentenTabelle.setValueAt(kuerzel1, row, 0);												
							medikamentenTabelle.setValueAt(einheit1, row, 2);
							medikamentenTabelle.setValueAt(bezeichnung1, row, 3);
							medikamentenTabelle.setValueAt(medikamentenTyp1, row, 4);
							medikamentenTabelle.setValueAt(preis1, row, 5);										
						}
						else {												
							medikamentenTabelle.setValueAt("", row, 0);
							medikamentenTabelle.setValueAt("", row, 1);	
							medikamentenTabelle.setValueAt("", row, 2);
							medikamentenTabelle.setValueAt("", row, 3);											
							medikamentenTabelle.setValueAt("", row, 4);											
							medikamentenTabelle.setValueAt("", row, 5);
						}
					}

				}
			}								
		});

		// Row i shows the stored pair M(i+1)KUE and M(i+1)ANZ, so row 0 reads M1KUE and M1ANZ. The
		// table's row count therefore limits how many stored medications appear.
		for(int i = 0; i < medikamentenTabelle.getRowCount(); i++) {				


			String kuerzel = eigenschaftenMap.get("M" + (i+1) + "KUE");

			if(kuerzel != null && !kuerzel.isEmpty() && medikamentenMap != null) {

				Map<String, String> medEigenschaftenMap = medikamentenMap.get(kuerzel);
				String anzahl = eigenschaftenMap.get("M" + (i+1) + "ANZ");							
				medikamentenTabelle.setValueAt(kuerzel, i, 0);															
				medikamentenTabelle.setValueAt(anzahl, i, 1);

				if(medEigenschaftenMap != null) {
					String einheit = medEigenschaftenMap.get("M1EIN");
					String bezeichnung = medEigenschaftenMap.get("M1BEZ");
					String medikamentenTyp = medEigenschaftenMap.get("M1TYP");
					String preis = medEigenschaftenMap.get("M1PRE");

					medikamentenTabelle.setValueAt(einheit, i, 2);
					medikamentenTabelle.setValueAt(bezeichnung, i, 3);
					medikamentenTabelle.setValueAt(medikamentenTyp, i, 4);

					// The price column is written only when a price exists, and it is written with
					// " €" appended. This matches the format the property listener produces.
					if(preis != null && !preis.isEmpty()) {
						preis += " €";
						medikamentenTabelle.setValueAt(preis, i, 5);
					}

				}
			}					
		}


		labelSchweregrad = new JLabel("Schweregrad");
		// A missing SGRAD or BEM key yields null here, and JTextField shows null as an empty
		// field.
		textFieldSchweregrad = new JTextField(eigenschaftenMap.get("SGRAD"));

		labelBemerkung = new JLabel("Bemerkung");
		textFieldBemerkung = new JTextField(eigenschaftenMap.get("BEM"));

		JPanel schweregradBemPanel = new JPanel(new MigLayout("gap 5"));
		schweregradBemPanel.add(labelSchweregrad);
		schweregradBemPanel.add(textFieldSchweregrad,"w 200");
		schweregradBemPanel.add(labelBemerkung);
		schweregradBemPanel.add(textFieldBemerkung,"w 200");

		medikamentenPanel.add(scrollPane,"w 600,h 250,wrap");			
		centerPanel.add(medikamentenPanel, "grow,wrap");
		centerPanel.add(schweregradBemPanel);						

		mainPanel = new JPanel(new MigLayout("gap 5"));
		mainPanel.add(comboBoxPanel, "wrap");
		mainPanel.add(centerPanel, "wrap");		
		mainPanel.add(zlPanel, "wrap");

		// The lab panel is built in every case but added only for departments with LA "J".
		// getSelectedCheckboxString checks the same flag before it reads the panel.
		if(abteilungPrmMap.get("LA") != null && abteilungPrmMap.get("LA").equals("J")) {
			mainPanel.add(laborPanel, "wrap");
		}

		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));			
		this.add(mainPanel, BorderLayout.CENTER);

	}

	private void setCTValues() {
		// Stored values use the keys SCAN, SPIR, EBE, ANZn, SCHUn, FOn, KVn, MASn, MASP, CGY and
		// DLZ, the same keys createMRString writes. A missing key gives 0 or "". A present key
		// must hold digits, because Integer.parseInt rejects anything else, including "".
		scansSpinner.setValue(eigenschaftenMap.get("SCAN")!= null ? Integer.parseInt(eigenschaftenMap.get("SCAN")) : 0);
		spiraleSpinner.setValue(eigenschaftenMap.get("SPIR")!= null ? Integer.parseInt(eigenschaftenMap.get("SPIR")) : 0);
		anzEbenenSpinner.setValue(eigenschaftenMap.get("EBE")!= null ? Integer.parseInt(eigenschaftenMap.get("EBE")) : 0);
		scansAnzSpinner.setValue(eigenschaftenMap.get("ANZ1")!= null ? Integer.parseInt(eigenschaftenMap.get("ANZ1")) : 0);
		scanSchussSpinner.setValue(eigenschaftenMap.get("SCHU1")!= null ? Integer.parseInt(eigenschaftenMap.get("SCHU1")) : 0);
		spiraleAnzSpinner.setValue(eigenschaftenMap.get("ANZ2")!= null ? Integer.parseInt(eigenschaftenMap.get("ANZ2")) : 0);
		spiraleSchussSpinner.setValue(eigenschaftenMap.get("SCHU2")!= null ? Integer.parseInt(eigenschaftenMap.get("SCHU2")) : 0);
		anzEbenenAnzSpinner.setValue(eigenschaftenMap.get("ANZ3")!= null ? Integer.parseInt(eigenschaftenMap.get("ANZ3")) : 0);
		anzEbenenSchussSpinner.setValue(eigenschaftenMap.get("SCHU3")!= null ? Integer.parseInt(eigenschaftenMap.get("SCHU3")) : 0);

		scansFormatTextField.setText(eigenschaftenMap.get("FO1")!= null ? eigenschaftenMap.get("FO1") : "");
		spiraleFormatTextField.setText(eigenschaftenMap.get("FO2")!= null ? eigenschaftenMap.get("FO2") : "");
		anzEbenenFormatTextField.setText(eigenschaftenMap.get("FO3")!= null ? eigenschaftenMap.get("FO3") : "");
		scansKVTextField.setText(eigenschaftenMap.get("KV1")!= null ? eigenschaftenMap.get("KV1") : "");
		spiraleKVTextField.setText(eigenschaftenMap.get("KV2")!= null ? eigenschaftenMap.get("KV2") : "");
		anzEbenenKVTextField.setText(eigenschaftenMap.get("KV3")!= null ? eigenschaftenMap.get("KV3") : "");
		scansMasTextField.setText(eigenschaftenMap.get("MAS1")!= null ? eigenschaftenMap.get("MAS1") : "");
		spiraleMasTextField.setText(eigenschaftenMap.get("MAS2")!= null ? eigenschaftenMap.get("MAS2") : "");
		anzEbenenMasTextField.setText(eigenschaftenMap.get("MAS3")!= null ? eigenschaftenMap.get("MAS3") : "");
		masPrTextField.setText(eigenschaftenMap.get("MASP")!= null ? eigenschaftenMap.get("MASP") : "");
		cgyQcmTextField.setText(eigenschaftenMap.get("CGY")!= null ? eigenschaftenMap.get("CGY") : "");
		dlZeitTextField.setText(eigenschaftenMap.get("DLZ")!= null ? eigenschaftenMap.get("DLZ") : "");

	}

	private void setCTValuesFromParams() {
		// Copies the service defaults into the same widgets. The parameter names differ from the
		// stored keys: FANZ/FSCH/FFOR/FKV/FMAS (with suffix 2 or 3 for the second and third rows)
		// map to ANZ/SCHU/FO/KV/MAS, and FDL maps to DLZ. Here an empty value also falls back to
		// 0.
		scansSpinner.setValue(leistungPrmMap.get("SCAN")!= null && !leistungPrmMap.get("SCAN").isEmpty() ? Integer.parseInt(leistungPrmMap.get("SCAN")) : 0);
		spiraleSpinner.setValue(leistungPrmMap.get("SPIR")!= null && !leistungPrmMap.get("SPIR").isEmpty() ? Integer.parseInt(leistungPrmMap.get("SPIR")) : 0);
		anzEbenenSpinner.setValue(leistungPrmMap.get("EBE")!= null && !leistungPrmMap.get("EBE").isEmpty() ? Integer.parseInt(leistungPrmMap.get("EBE")) : 0);
		scansAnzSpinner.setValue(leistungPrmMap.get("FANZ")!= null && !leistungPrmMap.get("FANZ").isEmpty() ? Integer.parseInt(leistungPrmMap.get("FANZ")) : 0);
		scanSchussSpinner.setValue(leistungPrmMap.get("FSCH")!= null && !leistungPrmMap.get("FSCH").isEmpty() ? Integer.parseInt(leistungPrmMap.get("FSCH")) : 0);
		spiraleAnzSpinner.setValue(leistungPrmMap.get("FANZ2")!= null && !leistungPrmMap.get("FANZ2").isEmpty() ? Integer.parseInt(leistungPrmMap.get("FANZ2")) : 0);
		spiraleSchussSpinner.setValue(leistungPrmMap.get("FSCH2")!= null && !leistungPrmMap.get("FSCH2").isEmpty() ? Integer.parseInt(leistungPrmMap.get("FSCH2")) : 0);
		anzEbenenAnzSpinner.setValue(leistungPrmMap.get("FANZ3")!= null && !leistungPrmMap.get("FANZ3").isEmpty() ? Integer.parseInt(leistungPrmMap.get("FANZ3")) : 0);
		anzEbenenSchussSpinner.setValue(leistungPrmMap.get("FSCH3")!= null && !leistungPrmMap.get("FSCH3").isEmpty() ? Integer.parseInt(leistungPrmMap.get("FSCH3")) : 0);

		scansFormatTextField.setText(leistungPrmMap.get("FFOR")!= null ? leistungPrmMap.get("FFOR") : "");
		spiraleFormatTextField.setText(leistungPrmMap.get("FFOR2")!= null ? leistungPrmMap.get("FFOR2") : "");
		anzEbenenFormatTextField.setText(leistungPrmMap.get("FFOR3")!= null ? leistungPrmMap.get("FFOR3") : "");
		scansKVTextField.setText(leistungPrmMap.get("FKV")!= null ? leistungPrmMap.get("FKV") : "");
		spiraleKVTextField.setText(leistungPrmMap.get("FKV2")!= null ? leistungPrmMap.get("FKV2") : "");
		anzEbenenKVTextField.setText(leistungPrmMap.get("FKV3")!= null ? leistungPrmMap.get("FKV3") : "");
		scansMasTextField.setText(leistungPrmMap.get("FMAS")!= null ? leistungPrmMap.get("FMAS") : "");
		spiraleMasTextField.setText(leistungPrmMap.get("FMAS2")!= null ? leistungPrmMap.get("FMAS2") : "");
		anzEbenenMasTextField.setText(leistungPrmMap.get("FMAS3")!= null ? leistungPrmMap.get("FMAS3") : "");
		masPrTextField.setText(leistungPrmMap.get("MASP")!= null ? leistungPrmMap.get("MASP") : "");
		cgyQcmTextField.setText(leistungPrmMap.get("CGY")!= null ? leistungPrmMap.get("CGY") : "");
		dlZeitTextField.setText(leistungPrmMap.get("FDL")!= null ? leistungPrmMap.get("FDL") : "");

	}

	private DateExComboBox createDateChooseCombobox(final String initialDate){
		DefaultDateModel model = new DefaultDateModel();
		Calendar calendar = Calendar.getInstance();

		// The lower bound is the first day of 2000. Only the year and the day of the year are set,
		// so the time of day is still the current one.
		calendar.set(Calendar.YEAR, 2000);
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
		model.setMinDate(calendar);


		DateExComboBox dateExComboBox = new DateExComboBox(model) {

			@Override
			protected DateChooserPanel createDateChooserPanel() {
				DateChooserPanel dateChooser = new DateChooserPanel(getDateModel(), isShowNoneButton());			
				dateChooser.setBackground(Color.WHITE);
				dateChooser.getTitlePanel().setBackground(new Color(210, 230, 255));
				dateChooser.getTitlePanel().setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
				dateChooser.setShowTodayButton(true);			
				dateChooser.setShowNoneButton(false);
				return dateChooser;
			}
		};

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");		
		// An empty initial date leaves the combo at its default value. A string that is not in
		// dd.MM.yyyy form is logged and leaves the same default.
		if(!initialDate.isEmpty()) {
			try {
				Date date = sdf.parse(initialDate);
				Calendar currentDate = Calendar.getInstance();
				currentDate.setTime(date);

				dateExComboBox.setCalendar(currentDate);
			} catch (ParseException ex) {
				logger.log(Level.SEVERE, null, ex);
			}

		}

		dateExComboBox.setOpaque(true);
		dateExComboBox.setFormat(sdf);
		dateExComboBox.setLocale(Locale.getDefault());

		return dateExComboBox;
	}

	private ListExComboBox createLokalisationComboBox() {
		ListExComboBox comboBox = new ListExComboBox();

		comboBox.addItem("");
		comboBox.addItem("rechts");
		comboBox.addItem("links");
		comboBox.addItem("beiderseits");
		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));

		return comboBox;
	}
	
	/**
	 * The backend reply lists medications separated by "$MEDSPLIT?". Each medication is its code
	 * followed by "$?"-separated "key;value" pairs. For example "XY$?M1BEZ;Contrast$?M1EIN;ml"
	 * gives XY → {M1BEZ=Contrast, M1EIN=ml}. A pair without ";" gets "". The TreeMap keeps the
	 * codes sorted for the combo.
	 */
	private Map<String, Map<String, String>> createMedikamentenMap() {
		Map<String, Map<String, String>> map = new TreeMap<>();
		
		try {
			String command = "W $$GetMedikamente^RLV2";
			String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);
			
			if(!returnString.isEmpty()) {
				String[] medikamente = returnString.split("\\$MEDSPLIT\\?");
				for(String medikament : medikamente) {
					String[] medikamentSplit = medikament.trim().split("\\$\\?");
					String kuerzel = medikamentSplit[0];
					
					if(!kuerzel.isEmpty()) {
						Map<String, String> detailsMap = new HashMap<>();
						
						for(int i = 1;i < medikamentSplit.length;i++) {
							String[] paramSplit = medikamentSplit[i].split(";");
							detailsMap.put(paramSplit[0], paramSplit.length > 1 ? paramSplit[1] : "");
						}
						
						map.put(kuerzel, detailsMap);
					}
				}
			}
			
		} catch (RemoteException | MumpsExecuteException ex) {
			this.evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
		
		
		return map;
	}
	
	private ListExComboBox createMedikamentenComboBox() {		
		ListExComboBox medikamentenComboBox = new ListExComboBox();
		medikamentenComboBox.addItem("");

		// The items come in code order because medikamentenMap is a TreeMap. The empty first item
		// lets the user clear a row.
		medikamentenMap.keySet().forEach((kuerzel) -> {
			medikamentenComboBox.addItem(kuerzel + " (" + medikamentenMap.get(kuerzel).get("M1BEZ") + ")");
		});

		medikamentenComboBox.setRenderer(new CommonComboBoxRenderer());
		medikamentenComboBox.setBackground(new Color(210, 230, 255));

		return medikamentenComboBox;
	}

	private JSpinner createSpinner() {
		JSpinner spinner = new JSpinner();

		// Allows whole numbers from 0 to 99 in steps of 1, starting at 0.
		SpinnerModel spinnerModel = new SpinnerNumberModel(0, 0, 99, 1);
		spinner.setModel(spinnerModel);

		return spinner;
	}

	private JTextField createTextfield() {
		JTextField textField = new JTextField(5);
		// The field shows five columns and uses a LengthRestrictedDocument built with 5 as its
		// document.
		textField.setDocument(new LengthRestrictedDocument(5));        
		return textField;
	}

	private ListExComboBox createArztComboBox() {
		ListExComboBox arztComboBox = new ListExComboBox();
		arztComboBox.addItem("");

		// Reassigned on every call. The two doctor combos each rebuild it from the same command,
		// so the second call leaves it with the same content.
		arztMap = new HashMap<>();
		
		String command = "W $$GetAerzte^RLV2()";

		try {
			String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);

			// Doctors arrive as "$?"-separated "code;name" entries. Entries with an empty code are
			// skipped. When ARZTL is set, only codes in that comma list are kept.
			String[] aerzte = returnString.split("\\$\\?");
			String erlaubteAerzte = abteilungPrmMap.get("ARZTL");

			for(String arzt : aerzte) {
				String[] arztSplit = arzt.split(";");

				String kuerzel = arztSplit.length > 0 ? arztSplit[0] : "";
				String arztname = arztSplit.length > 1 ? arztSplit[1] : "";

				if(!kuerzel.isEmpty()) {

					if(erlaubteAerzte != null && !erlaubteAerzte.isEmpty()) {
						List<String> erlaubteAerzteList = Arrays.asList(erlaubteAerzte.split(","));
						if(erlaubteAerzteList.contains(kuerzel)) {							
							arztMap.put(kuerzel, arztname);
							arztComboBox.addItem(kuerzel + " (" + arztname + ")");
						}

					}							
					else {
						arztMap.put(kuerzel, arztname);
						arztComboBox.addItem(kuerzel + " (" + arztname + ")");
					}					
				}
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.SEVERE, null, ex);
		}

		// When ARZTL is set, the combo is rebuilt in the order of that list instead of the backend
		// order. Listed codes that the backend did not return appear as the bare code. For example
		// "A1,B2" with no name for B2 gives "A1 (name)" and "B2".
		if(abteilungPrmMap.get("ARZTL") != null && !abteilungPrmMap.get("ARZTL").isEmpty()) {

			arztComboBox.removeAllItems();
			arztComboBox.addItem("");

			String erlaubteAerzte = abteilungPrmMap.get("ARZTL");
			String[] erlaubteAerzteSplit = erlaubteAerzte.split(",");
			for(String arzt : erlaubteAerzteSplit) {
				String arztname = arztMap.get(arzt) != null ? arztMap.get(arzt) : "";			
				if(!arztname.isEmpty()) {
					arzt += " (" + arztname + ")";
				}

				arztComboBox.addItem(arzt);
			}
		}

		arztComboBox.setRenderer(new CommonComboBoxRenderer());
		arztComboBox.setBackground(new Color(210, 230, 255));

		return arztComboBox;
	}

	private ListExComboBox createMTAComboBox() {
		ListExComboBox mtaComboBox = new ListExComboBox();
		mtaComboBox.addItem("");

		// Like arztMap, this map is replaced by each of the two MTRA combo calls. No entry is
		// filtered out here, including one with an empty code.
		mtraMap = new HashMap<>();
		String command = "W $$GetMTAs^RLV2()";
		
		try {
			String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);
			String[] mts = returnString.split("\\$\\?");
			for(String mtra : mts) {
				String[] mtraSplit = mtra.split(";");
				String kuerzel = mtraSplit[0];
				String bezeichnung = mtraSplit.length > 1 ? mtraSplit[1] : "";

				mtraMap.put(kuerzel, bezeichnung);
				mtaComboBox.addItem(kuerzel + " (" + bezeichnung + ")");
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.SEVERE, null, ex);
		}


		mtaComboBox.setRenderer(new CommonComboBoxRenderer());
		mtaComboBox.setBackground(new Color(210, 230, 255));
		return mtaComboBox;
	}

	private ListExComboBox createGeraeteComboBox() {
		ListExComboBox comboBox = new ListExComboBox();
		comboBox.addItem("");

		geraeteMap = new HashMap<>();
		String command = "W $$GetGeraete^RLV2()";
		try {
			String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);

			// Devices arrive as "$?"-separated "code;name;BS;DICOM" records, trimmed before
			// splitting. When RAAUF is set, only codes in that comma list are added. The optional
			// pieces are stored under "code;BS" and "code;DICOM" in geraeteMap.
			String[] geraete = returnString.split("\\$\\?");
			String erlaubteGeraete = abteilungPrmMap.get("RAAUF");
			for(String g : geraete) {
				String[] geraetSplit = g.trim().split(";");

				String gerätename =  geraetSplit[0];					

				if(erlaubteGeraete != null && !erlaubteGeraete.isEmpty()){

					List<String> erlaubteGeraeteList = Arrays.asList(erlaubteGeraete.split(","));		

					if(erlaubteGeraeteList.contains(gerätename)) {
						if(geraetSplit.length > 1 && !geraetSplit[1].isEmpty()) {
							geraeteMap.put(gerätename, geraetSplit[1]);
							gerätename += " (" + geraetSplit[1] + ")";
						}		

						if(geraetSplit.length > 2) {

							geraeteMap.put(geraetSplit[0] + ";BS", geraetSplit[2]);

							if(geraetSplit.length > 3) {
								geraeteMap.put(geraetSplit[0] + ";DICOM", geraetSplit[3]);
							}

						}
						comboBox.addItem(gerätename);
					}
				}
				else {

					if(geraetSplit.length > 1 && !geraetSplit[1].isEmpty()) {
						geraeteMap.put(gerätename, geraetSplit[1]);
						gerätename += " (" + geraetSplit[1] + ")";
					}		

					if(geraetSplit.length > 2) {

						geraeteMap.put(geraetSplit[0] + ";BS", geraetSplit[2]);

						if(geraetSplit.length > 3) {
							geraeteMap.put(geraetSplit[0] + ";DICOM", geraetSplit[3]);
						}

					}
					comboBox.addItem(gerätename);
				}
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.SEVERE, null, ex);
		}

		// Every device change recomputes whether a worklist order can be sent for the newly chosen
		// device, using the same rule as createMainPanel.
		comboBox.addItemListener((e) -> {
			final String geraet = comboBox.getSelectedItem() != null ? comboBox.getSelectedItem().toString().split("\\(")[0].trim() : "";
			dicomWorklistButton.setEnabled(typ.equals("RL") && !geraet.isEmpty() && !raGesendet(geraet));
		});

		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));

		return comboBox;
	}

	private ListExComboBox createGruppenComboBox() {
		ListExComboBox comboBox = new ListExComboBox();
		comboBox.addItem("");
		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));

		ListExComboBoxSearchable searchableGruppe = new ListExComboBoxSearchable(comboBox);
		searchableGruppe.setCaseSensitive(false);
		searchableGruppe.setFromStart(false);
		searchableGruppe.setSearchingDelay(500);

		gruppeMap = new HashMap<>();		

		// Without a department no backend call is made, and the combo holds only the empty entry.
		if(!abteilung.isEmpty()) {
			String command = "W $$GetGruppen^RLV2(\"" + abteilung + "\")";
			try {

				String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);			

				if(!returnString.isEmpty()) {
					String[] gruppen = returnString.split("\\$\\?");
					for(String gr : gruppen) {
						// Groups arrive as "$?"-separated "code;name" records. Each record must
						// contain a ";" or indexing gruppeSplit[1] throws.
						String[] gruppeSplit = gr.trim().split(";");
						gruppeMap.put(gruppeSplit[0], gruppeSplit[1]);
						comboBox.addItem(gruppeSplit[0] + " (" + gruppeSplit[1] + ")");
					}
				}
			} catch (RemoteException | MumpsExecuteException ex) {
				evaClient.getLogger().log(Level.SEVERE, null, ex);
			}
		}
		return comboBox;
	}

	private void fillLeistungenComboBox(){

		// Clears the list and keeps it disabled until a group is known, so a service cannot be
		// chosen without a group. Clearing also fires the service listener.
		comboBoxLeistung.removeAllItems();		
		comboBoxLeistung.setEnabled(false);
		comboBoxLeistung.addItem("");

		leistungMap = new HashMap<>();		

		if(!gruppe.isEmpty()) {
			String command = "W $$GetLeistungen^RLV2(\"" + gruppe + "\")";
			try {

				String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);	

				if(!returnString.isEmpty()) {
					// Services are separated by "$LEISTUNGSPLIT?", and each service is
					// "code$?name". For example "CTS$?Schaedel" becomes the item "CTS (Schaedel)".
					String[] leistungen = returnString.split("\\$LEISTUNGSPLIT\\?");
					for(String l : leistungen) {							
						String[] leistungSplit = l.trim().split("\\$\\?");
						leistungMap.put(leistungSplit[0], leistungSplit[1]);
						comboBoxLeistung.addItem(leistungSplit[0] + " (" + leistungSplit[1] + ")");
					}
				} 
			} catch (RemoteException | MumpsExecuteException ex) {
				evaClient.getLogger().log(Level.SEVERE, null, ex);
			}

			// Enabled after any request for a non-empty group, even when the call failed or
			// returned nothing.
			comboBoxLeistung.setEnabled(true);
		}

	}

	private void leistungSpeichern() {

		final String zeit = MumpsHelper.escapeQuotationMarks(timePickerZeit.getText());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyy");

		// Without a chosen date nothing is saved and no message appears.
		if(comboBoxDatum.getDate() == null) {
			return;
		}

		String selectedDatum = sdf.format(comboBoxDatum.getDate());
		String selGruppe = comboBoxGruppen.getSelectedItem() != null ? comboBoxGruppen.getSelectedItem().toString().split("\\(")[0].trim() : "";
		String selLeistung = comboBoxLeistung.getSelectedItem() != null ? comboBoxLeistung.getSelectedItem().toString().split("\\(")[0].trim() : "";   			
		String selArzt1 = comboBoxArzt1.getSelectedItem() != null ? comboBoxArzt1.getSelectedItem().toString().split("\\(")[0].trim() : "";
		String selArzt2 = comboBoxArzt2.getSelectedItem() != null ? comboBoxArzt2.getSelectedItem().toString().split("\\(")[0].trim() : "";
		String geraet = comboBoxGerät.getSelectedItem() != null ? comboBoxGerät.getSelectedItem().toString().split("\\(")[0].trim() : "";
		String mta1 = comboBoxMTA1.getSelectedItem() != null ? comboBoxMTA1.getSelectedItem().toString().split("\\(")[0].trim() : "";
		String mta2 = comboBoxMTA2.getSelectedItem() != null ? comboBoxMTA2.getSelectedItem().toString().split("\\(")[0].trim() : "";

		String medikamentenString = "";

		// Every row is sent, empty ones included, as "code;count$&". For example, a row with XY
		// and 2 followed by an empty row gives "XY;2$&;$&". The backend receives the whole table
		// in row order.
		for(int i = 0; i < medikamentenTabelle.getRowCount(); i++) {
			String kuerzel = medikamentenTabelle.getValueAt(i, 0) != null ? medikamentenTabelle.getValueAt(i, 0).toString() : "";
			String anzahl = medikamentenTabelle.getValueAt(i, 1) != null ? medikamentenTabelle.getValueAt(i, 1).toString() : "";

			medikamentenString += MumpsHelper.escapeQuotationMarks(kuerzel) + ";" + MumpsHelper.escapeQuotationMarks(anzahl) + "$&";
		}

		String checkBoxString = MumpsHelper.escapeQuotationMarks(getSelectedCheckboxString());

		// Freitext wird in einen MUMPS-String eingebettet, daher Anführungszeichen maskieren
		String schweregrad = MumpsHelper.escapeQuotationMarks(textFieldSchweregrad.getText());
		String bemerkung = MumpsHelper.escapeQuotationMarks(textFieldBemerkung.getText());
		final String mrString;
		String untersuchungString = "";

		if(abteilungPrmMap.get("REMA")!= null && abteilungPrmMap.get("REMA").equals("J")) {
			mrString = "";
			// Each line of the examination text becomes one "$&" piece, matching the way
			// createMainPanel joins the stored UNTER values with line breaks.
			untersuchungString = MumpsHelper.escapeQuotationMarks(textAreaUntersuchung.getText().replace("\n", "$&"));
		}
		else {
			mrString = MumpsHelper.escapeQuotationMarks(createMRString());
		}	

		try {	
			// EKD is set to the user's documentation code in the same UCI before the save routine
			// runs. The correction methods set it the same way before they start their terminal
			// routines.
			String command = "S EKD=\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\"";
			evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);


			if(typ.equals("RL")) {
				// Passes both the original date, which identifies the entry, and the newly chosen
				// date and time. The KRL routine below receives neither the new date nor the time.
				command =   "D LeistungSpeichern^RLV2(" + patientID + ",\"" + datum + "\",\"" + selectedDatum + "\"," 
						+ index + ",\"" + zeit + "\",\"" + selGruppe + "\",\"" + selLeistung + "\",\""
						+ lokalisation + "\",\"" + geraet + "\",\"" + mta1 + "\",\"" + mta2 + "\",\"" 
						+ selArzt1 + "\",\"" + selArzt2 + "\",\"" + medikamentenString + "\",\"" + schweregrad + "\",\"" + bemerkung 
						+ "\",\"" + checkBoxString + "\",\"" + mrString + "\",\"" + untersuchungString + "\")";							
			}
			else if (typ.equals("KRL")) {
				command =   "D korrigierteLeistungSpeichern^RLV2(" + patientID + ",\"" + datum + "\",\""
						+ index + "\",\"" + selGruppe + "\",\"" + selLeistung + "\",\""
						+ lokalisation + "\",\"" + geraet + "\",\"" + mta1 + "\",\"" + mta2 + "\",\"" 
						+ selArzt1 + "\",\"" + selArzt2 + "\",\"" + medikamentenString + "\",\"" + schweregrad + "\",\"" + bemerkung 
						+ "\",\"" + checkBoxString + "\",\"" + mrString + "\",\"" + untersuchungString + "\")";				
			}

			evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.SEVERE, null, ex);
		}
	}

	private void leistungAbrechnen() {
		String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen", "Leistung abrechnen", "Soll die Leistung wirklich abgerechnet werden?", "1", false, null);		
		if(answer.equals("2")) {

			// MumpsHelper.getHorolog returns a $H-style "day,seconds" value, and only the day
			// count before the comma is passed to the billing routine.
			String mumpsDatum = MumpsHelper.getHorolog(comboBoxDatum.getCalendar()).split(",")[0];
			try {
				// The client switches to the patient before the billing routine starts in the
				// terminal, using that patient's context.
				this.evaClient.switchToPatient(this.evaClient.getUCI(), true, Long.parseLong(patientID));
				this.evaClient.executeInTerminal(evaClient.getUCI(), true, "RLV2ABRECHNEN " + patientID + " " + mumpsDatum + " " + index);
			} catch (RemoteException | MumpsExecuteException ex) {
				this.evaClient.getLogger().log(Level.SEVERE, null, ex);
			}
		}
	}

	private void leistungsparameterUebernehmen() {

		String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen", "Leistungsparameter übernehmen", "Möchten Sie die Werte aus den Leistungsparametern übernehmen? Die aktuellen Werte werden dadurch überschrieben.", "1", false, null);

		if(answer.equals("2")){

			// Unlike the load in createMainPanel, every row without a parameter code is cleared.
			// The table ends up exactly matching the service defaults M1..Mn.
			for(int i = 0; i < medikamentenTabelle.getRowCount(); i++) {


				String kuerzel = leistungPrmMap.get("M" + (i+1) + "KUE");

				if(kuerzel != null && !kuerzel.isEmpty() && medikamentenMap != null) {

					Map<String, String> medEigenschaftenMap = medikamentenMap.get(kuerzel);
					String anzahl = leistungPrmMap.get("M" + (i+1) + "ANZ");							
					medikamentenTabelle.setValueAt(kuerzel, i, 0);															
					medikamentenTabelle.setValueAt(anzahl, i, 1);

					if(medEigenschaftenMap != null) {
						String einheit = medEigenschaftenMap.get("M1EIN");
						String bezeichnung = medEigenschaftenMap.get("M1BEZ");
						String medikamentenTyp = medEigenschaftenMap.get("M1TYP");
						String preis = medEigenschaftenMap.get("M1PRE");

						medikamentenTabelle.setValueAt(einheit, i, 2);
						medikamentenTabelle.setValueAt(bezeichnung, i, 3);
						medikamentenTabelle.setValueAt(medikamentenTyp, i, 4);

						if(preis != null && !preis.isEmpty()) {
							preis += " €";
							medikamentenTabelle.setValueAt(preis, i, 5);
						}

					}
				}
				else {												

					medikamentenTabelle.setValueAt("", i, 0);
					medikamentenTabelle.setValueAt("", i, 1);	
					medikamentenTabelle.setValueAt("", i, 2);
					medikamentenTabelle.setValueAt("", i, 3);											
					medikamentenTabelle.setValueAt("", i, 4);											
					medikamentenTabelle.setValueAt("", i, 5);
				}

			}

			// The scan and format values are replaced after the medications, and only when the
			// user agreed. Declining keeps all current values.
			setCTValuesFromParams();


		}

	}

	private void scheinKorrigieren(final String neuerSchein) {
		try {
			String command = "S EKD=\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\"";
			evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

			// The terminal routine takes the arguments separated by spaces, so none of the values
			// may contain a space.
			this.evaClient.executeInTerminal(this.evaClient.getUCI(), true, "RLV2ScheinKorrektur "+patientID+" "+datum+" "+index+" "+neuerSchein);
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
	}

	private void leistungKorrigieren(final String neuerSchein) {
		try {
			String command = "S EKD=\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\"";
			evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			// Sends the current group and service codes tracked by the listeners, after
			// leistungSpeichern stored the form through the KRL routine.
			this.evaClient.executeInTerminal(this.evaClient.getUCI(), true, "RLV2LeistungKorrektur "+patientID+" "+datum+" "+index+" "+gruppe+" "+leistung+" "+neuerSchein);
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
	}

	private Map<String, String> createEigenschaftenMap() {

		Map<String, String> map = new HashMap<>();
		final String d = "\"";
		// Without a date and an index there is nothing stored to load. The map then stays empty
		// and every widget falls back to its default.
		if(!datum.isEmpty() || !index.isEmpty()) {

			String command = "W $$GetRLData^RLV2(" + d + typ + d + "," + patientID + "," + d + datum + d + "," + index + ")";
			try{

				String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);

				// The reply is a list of "key$?value" pairs separated by "$SPLIT?". A pair without
				// "$?" maps its key to "". An empty reply yields the single key "" with value "".
				String[] eigenschaften = returnString.split("\\$SPLIT\\?");

				for(String eigenschaft : eigenschaften) {

					String[] eigenschaftSplit = eigenschaft.split("\\$\\?");

					String key = eigenschaftSplit[0];
					String value = eigenschaftSplit.length > 1 ? eigenschaftSplit[1] : "";

					map.put(key, value);
				}

			} catch(RemoteException | MumpsExecuteException ex) {
				logger.log(Level.SEVERE, null, ex);
			}

		}		
		return map;
	}	

	/**
	 * Linear search returning the first key, in the map's iteration order, whose value equals the
	 * argument, or "" when there is none. The value must not be null, since equals is called on
	 * it.
	 */
	public String getKeyByValue(final Map<String, String> map, final String value) {
		for(String key : map.keySet()) {
			if(value.equals(map.get(key))) {
				return key;
			}
		}
		return "";
	}

	private boolean raGesendet(final String geraet) {

		boolean raGesendet = false;
		final String d = "\"";
		// Reads the flag stored under ^RL(patient, date converted by CONV4^DATJUTIL, index,
		// "RAGesendet", device). Only "1" counts as sent, and a failed call counts as not sent.
		final String command = "W $G(^RL(" + patientID + ",$$CONV4^DATJUTIL(" + d + datum + d + ")," + index + "," + d + "RAGesendet" + d + "," + d + geraet + d + "))";
		try {
			String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);
			raGesendet = returnString.equals("1");
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.SEVERE, null, ex);
		}

		return raGesendet;
	}

	private boolean checkIfValid() {

		// Checks run in a fixed order: service, then MTRA 1 if CHKM is "J", then doctor 1 if CHKA
		// is "J", then device if CHKG is "J". The first missing one shows its message and returns
		// false. "J".equals also covers a flag that is absent.
		if(comboBoxLeistung.getSelectedItem() != null && !comboBoxLeistung.getSelectedItem().toString().isEmpty()) {

			if("J".equals(abteilungPrmMap.get("CHKM")) && (comboBoxMTA1.getSelectedItem() == null || comboBoxMTA1.getSelectedItem().toString().isEmpty())){
				EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), this.getLocation(), 0, "Radiologie Leistungen", "Kein abrechnender MTRA ausgewählt", "Bitte wählen Sie einen abrechnenden MTRA aus.");
				return false;
			}
			else if("J".equals(abteilungPrmMap.get("CHKA")) && (comboBoxArzt1.getSelectedItem() == null || comboBoxArzt1.getSelectedItem().toString().isEmpty())) {
				EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), this.getLocation(), 0, "Radiologie Leistungen", "Kein abrechnender Arzt ausgewählt", "Bitte wählen Sie einen abrechnenden Arzt aus.");
				return false;
			}
			else if("J".equals(abteilungPrmMap.get("CHKG")) && (comboBoxGerät.getSelectedItem() == null || comboBoxGerät.getSelectedItem().toString().isEmpty())) {
				EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), this.getLocation(), 0, "Radiologie Leistungen", "Kein Gerät ausgewählt", "Bitte wählen Sie ein Gerät aus.");
				return false;
			}
			return true;
		}
		else {
			EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), this.getLocation(), 0, "Radiologie Leistungen", "Keine Leistung ausgewählt", "Bitte wählen Sie eine Leistung aus, nach der abgerechnet werden soll.");		
			return false;
		}

	}

	private String getSelectedCheckboxString() {

		String checkboxString = "";

		for(Component c : zlPanel.getComponents()) {
			if(c instanceof JCheckBox) {
				String checkBoxName = ((JCheckBox)c).getText();
				String zlKuerzel = "";

				// Maps the checkbox label back to its code by searching zlMap. If two codes share
				// a name, whichever the HashMap yields first wins.
				for(String zl : zlMap.keySet()) {
					if(zlMap.get(zl).equals(checkBoxName)) {
						zlKuerzel = zl;
						break;
					}
				}

				if(!zlKuerzel.isEmpty()) {
					// Each supplementary service appears as "code;J$&" or "code;N$&". For example,
					// KM checked and SED unchecked give "KM;J$&SED;N$&", so unchecked boxes are
					// sent explicitly as well.
					checkboxString += ((JCheckBox)c).isSelected() ? zlKuerzel + ";J$&" : zlKuerzel + ";N$&";
				}
			}
		}
		
		if(abteilungPrmMap.get("LA")!= null && abteilungPrmMap.get("LA").equals("J")) {

			for(Component c : laborPanel.getComponents()) {
				if(c instanceof JCheckBox) {
					checkboxString += ((JCheckBox)c).isSelected() ? ((JCheckBox)c).getText() + ";J$&" : ((JCheckBox)c).getText() + ";N$&";
				}							
			}

		}

		return checkboxString;
	}

	private String createMRString() {
		// All 21 fields are written as "KEY;value$&" with the keys setCTValues reads, whether or
		// not the panel shows them. Values saved this way load back into the same widgets.
		String mrString = "";		

		mrString += "SCAN;" + scansSpinner.getValue().toString() + "$&";
		mrString += "SPIR;" + spiraleSpinner.getValue().toString() + "$&";
		mrString += "EBE;" + anzEbenenSpinner.getValue().toString() + "$&";
		mrString += "FO1;" + scansFormatTextField.getText() + "$&";
		mrString += "FO2;" + spiraleFormatTextField.getText() + "$&";
		mrString += "FO3;" + anzEbenenFormatTextField.getText() + "$&";
		mrString += "ANZ1;" + scansAnzSpinner.getValue().toString() + "$&";
		mrString += "ANZ2;" + spiraleAnzSpinner.getValue().toString() + "$&";
		mrString += "ANZ3;" + anzEbenenAnzSpinner.getValue().toString() + "$&";
		mrString += "SCHU1;" + scanSchussSpinner.getValue().toString() + "$&";
		mrString += "SCHU2;" + spiraleSchussSpinner.getValue().toString() + "$&";
		mrString += "SCHU3;" + anzEbenenSchussSpinner.getValue().toString() + "$&";
		mrString += "KV1;" + scansKVTextField.getText() + "$&";
		mrString += "KV2;" + spiraleKVTextField.getText() + "$&";
		mrString += "KV3;" + anzEbenenKVTextField.getText() + "$&";
		mrString += "MAS1;" + scansMasTextField.getText() + "$&";
		mrString += "MAS2;" + spiraleMasTextField.getText() + "$&";
		mrString += "MAS3;" + anzEbenenMasTextField.getText() + "$&";
		mrString += "MASP;" + masPrTextField.getText() + "$&";
		mrString += "CGY;" + cgyQcmTextField.getText() + "$&";
		mrString += "DLZ;" + dlZeitTextField.getText() + "$&";	

		return mrString;
	}

	private Map<String, String> createAbteilungPrmMap() {

		Map<String, String> map = new HashMap<>();
		final String d = "\"";
		// Department parameters load only for a known department and an entry with a date or
		// index. Otherwise all flags read as absent: no REMA or LA layout, no ZL boxes and no
		// ARZTL or RAAUF filter.
		if((!datum.isEmpty() || !index.isEmpty()) && !abteilung.isEmpty()) {

			String command = "W $$GetAbteilungPRM^RLV2(" + d + abteilung + d + ")";
			try{

				String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);

				String[] parameter = returnString.split("\\$SPLIT\\?");

				for(String par : parameter) {
					String[] parameterSplit = par.split("\\$\\?");

					String key = parameterSplit[0];
					String value = parameterSplit.length > 1 ? parameterSplit[1] : "";
					map.put(key, value);
				}

			} catch(RemoteException | MumpsExecuteException ex) {
				logger.log(Level.SEVERE, null, ex);
			}

		}
		return map;
	}

	private Map<String, String> createLeistungPrmMap() {

		Map<String, String> map = new HashMap<>();		
		final String d = "\"";
		// Uses the gruppe and leistung fields. The service listener updates leistung before it
		// calls this method, so the map belongs to the newly chosen service.
		String command = "W $$GetLeistungPRM^RLV2(" + d + gruppe + d + "," + d + leistung + d + ")";
		try{

			String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);

			String[] parameter = returnString.split("\\$SPLIT\\?");

			for(String par : parameter) {
				String[] parameterSplit = par.split("\\$\\?");

				String key = parameterSplit[0];
				String value = parameterSplit.length > 1 ? parameterSplit[1] : "";
				map.put(key, value);
			}

		} catch(RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}

		return map;
	}

	private Map<String, String> createZusatzleistungenMap() {
		
		Map<String, String> map = new HashMap<>();

		try {
			String command = "W $$GetZusatzleistungen^RLV2";
			String returnString = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), command);


			if(!returnString.isEmpty()) {			

				// Entries are "code$?rest" separated by "$SPLIT?". The name is the second ";"
				// piece of rest when there is one, otherwise the whole rest. For example
				// "KM$?1;Kontrastmittel" gives KM → Kontrastmittel, and "SED$?Sedierung" gives SED
				// → Sedierung.
				String[] zusatzleistungen = returnString.split("\\$SPLIT\\?");

				for(String zl : zusatzleistungen) {

					String[] zlSplit = zl.trim().split("\\$\\?");
					String kuerzel = zlSplit[0];
					String name = "";

					if(!kuerzel.isEmpty()) {

						if(zlSplit.length > 1) {
							name = zlSplit[1];

							if(name.split(";").length > 1) {
								name = name.split(";")[1];	
							}							
						}
					}				

					map.put(kuerzel, name);
				}
			}

		} catch (RemoteException | MumpsExecuteException ex) {
			this.evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
		return map;
	}

	private JPanel createScansFormatePanel() {

		JPanel panel = new JPanel(new MigLayout("gap 5"));
		// SCANFORM is searched for substrings, not split into tokens. Row 0 holds the column
		// headers, and rows 1 to 3 hold the scan, spiral and plane lines. Because "MASP" contains
		// "MAS", a SCANFORM of only "MASP" also shows the mAs header.
		String scansFormateString = abteilungPrmMap.get("SCANFORM");

		if(scansFormateString != null && !scansFormateString.isEmpty()) {

			if(scansFormateString.contains("SCAN")) {
				panel.add(scansLabel, "cell 0 1");
				panel.add(scansSpinner, "cell 1 1");
			}

			if(scansFormateString.contains("SPIR")) {
				panel.add(spiraleLabel, "cell 0 2");
				panel.add(spiraleSpinner, "cell 1 2");
			}

			if(scansFormateString.contains("EBE")) {
				panel.add(anzEbenenLabel, "cell 0 3");
				panel.add(anzEbenenSpinner, "cell 1 3");
			}

			if(scansFormateString.contains("FO")) {
				panel.add(formatLabel, "cell 2 0");

				if(scansFormateString.contains("FO1")) {
					panel.add(scansFormatTextField, "cell 2 1");
				}

				if(scansFormateString.contains("FO2")) {
					panel.add(spiraleFormatTextField, "cell 2 2");
				}

				if(scansFormateString.contains("FO3")) {
					panel.add(anzEbenenFormatTextField, "cell 2 3");
				}

			}

			if(scansFormateString.contains("ANZ")) {
				panel.add(anzLabel, "cell 3 0");

				if(scansFormateString.contains("ANZ1")) {
					panel.add(scansAnzSpinner, "cell 3 1");
				}

				if(scansFormateString.contains("ANZ2")) {
					panel.add(spiraleAnzSpinner, "cell 3 2");
				}

				if(scansFormateString.contains("ANZ3")) {
					panel.add(anzEbenenAnzSpinner, "cell 3 3");
				}

			}

			if(scansFormateString.contains("SCHU")) {
				panel.add(schussLabel, "cell 4 0");

				if(scansFormateString.contains("SCHU1")) {
					panel.add(scanSchussSpinner, "cell 4 1");
				}

				if(scansFormateString.contains("SCHU2")) {
					panel.add(spiraleSchussSpinner, "cell 4 2");
				}

				if(scansFormateString.contains("SCHU3")) {
					panel.add(anzEbenenSchussSpinner, "cell 4 3");
				}

			}

			if(scansFormateString.contains("KV")) {
				panel.add(kvLabel, "cell 5 0");

				if(scansFormateString.contains("KV1")) {
					panel.add(scansKVTextField, "cell 5 1");
				}

				if(scansFormateString.contains("KV2")) {
					panel.add(spiraleKVTextField, "cell 5 2");
				}

				if(scansFormateString.contains("KV3")) {
					panel.add(anzEbenenKVTextField, "cell 5 3");
				}

			}

			if(scansFormateString.contains("MAS")) {
				panel.add(masLabel, "cell 6 0");

				if(scansFormateString.contains("MAS1")) {
					panel.add(scansMasTextField, "cell 6 1");
				}

				if(scansFormateString.contains("MAS2")) {
					panel.add(spiraleMasTextField, "cell 6 2");
				}

				if(scansFormateString.contains("MAS3")) {
					panel.add(anzEbenenMasTextField, "cell 6 3");
				}

			}

			if(scansFormateString.contains("MASP")) {
				panel.add(masPrLabel, "cell 7 1");
				panel.add(masPrTextField, "cell 8 1");
			}

			if(scansFormateString.contains("CGY")) {
				panel.add(cgyqcmLabel, "cell 7 2");
				panel.add(cgyQcmTextField, "cell 8 2");
			}

			if(scansFormateString.contains("DLZ")) {
				panel.add(dlZeitLabel, "cell 7 3");
				panel.add(dlZeitTextField, "cell 8 3");
			}							

		}	

		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));			
		return panel;
	}

	private void worklistAuftragGenerieren(final String geraet) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyy");
		// Uses the date currently chosen in the form, not the original datum. The caller disables
		// the button afterwards.
		String selectedDatum = sdf.format(comboBoxDatum.getDate());
		final String command = "D modalitaetZuweisen^RLV2("+patientID+",\""+selectedDatum+"\",\""+index+"\",\""+geraet+"\")";
		try {			
			evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
	}

}
