/*
 * Plugs the vaccination certificate module into the EVA client. The host calls init first. It
 * copies the client, connector, practice ID, main frame, logger, font factor and current patient
 * ID into static fields. Then createGUI builds the panel that getPanel hands back. Because those
 * fields are static, the backend classes read them directly: the certificate builders take uci and
 * evaConnector from here, and the communicator logs through logger. Only a nonzero patientID makes
 * the plugin patient-related, and that decides whether patient data is fetched or an EVAPatient is
 * built for ID zero.
 */
package de.dalredor.EVAClient.module.impfnachweis;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class Impfnachweis implements EVAClientGUIPlugin {

	//Patienten-Anbindung
	public static EVAPatient patient;

	public static long patientID; // Die ID des aktuellen Patienten
	public static String patientVorname; //Vorname des Patienten
	public static String patientNachname;	//Nachname des Patienten
	public static String patientGeburtsdatum;	//Geburtsdatum des Patienten
	public static EVAClientInterface evaClient;	// Die Referenz auf das EVA-Client-Interface
	public static EVAConnector evaConnector;	// Die Referenz auf den EVA-Connector
	
	/**
	 * Null until init has run; set from the client there.
	 */
	public static JFrame mainFrame;

	private String title;
	
	public static String uci;	// die Praxis-ID
	public static Logger logger; 

	/**
	 * Font size factor read from the client in init.
	 */
	public static float skalierung;
	/**
	 * Created by createGUI; getPanel returns null until then.
	 */
	public InaMainPanel inaPanel;

	public Impfnachweis() {
		super();
	}

	@Override
	public boolean close(boolean autosave) {
		return true;
	}

	@Override
	public void cleanup() {}

	@Override
	public void save() {}

	@Override
	public JPanel getPanel() {
		return inaPanel;
	}

	@Override
	public JMenu[] getMenu() {
		return null;
	}

	@Override
	public JPanel getBottomPanel() {
		return null;
	}

	@Override
	public void createGUI() throws Exception {
		// Each call replaces any earlier panel, so getPanel returns the one built last.
		inaPanel = new InaMainPanel();
	}

	@Override
	public boolean isPatientRelated() {
		// Any nonzero ID, including a negative one, makes this true; only zero makes it false.
		if (patientID != 0)
			return true;
		else
			return false;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public boolean isDialog() {
		return false;
	}

	@Override
	public JDialog getDialog() {
		return null;
	}

	@Override
	public void postShow() {}

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception {

		// Checked before any static field is written, so a missing connector leaves earlier values
		// in place and the exception reaches the caller of init.
		if (connector == null)
			throw new MumpsExecuteException("Die Datenbank-Verbindung ist nicht verf\u00fcgbar");

		Impfnachweis.evaClient = evaClient;
		skalierung = evaClient.getFontSizeFactor();
		Impfnachweis.evaConnector = connector;

		// Must be set before getTitleString and the branch below, because both consult
		// isPatientRelated.
		patientID = evaClient.getPatientID();
		title = evaClient.getTitleString(isPatientRelated(), getPluginName());
		// uci, evaConnector and patientID must all be assigned before holePatientenDaten runs,
		// since it reads them from the static fields.
		Impfnachweis.uci = evaClient.getUCI();
		Impfnachweis.mainFrame = evaClient.getMainFrame();
		// der Logger des EVA-Clients wird statt des übergebenen verwendet
		Impfnachweis.logger = evaClient.getLogger();

		if (isPatientRelated()) {
			holePatientenDaten();
		} else {
			// With patientID zero, no name or birth date is fetched, and the three name and date
			// fields keep whatever they held before.
			patient = new EVAPatient(connector, Impfnachweis.uci, patientID);
		}
	}
	
	@Override
	public String getID() {
		return "Impfnachweis";
	}

	@Override
	public String getPluginName() {
		return "Impfnachweis";
	}
	
	/**
	 * Holt die Daten des aktuellen Patienten über den EVA-Connector und
	 * speichert diese zur schnellen Verwendung
	 * in den statischen Variablen dieser Klasse
	 */
	public static void holePatientenDaten() throws RemoteException, PatientNotExistentException, MumpsExecuteException {

		// Each call overwrites the shared patient object; remote and lookup exceptions propagate
		// unchanged to the caller of init.
		patient = evaConnector.getEVAPatient(uci, patientID);

		patientVorname = patient.getDataField(EVAPatient.PatientDataFieldName.VORNAME);
		patientNachname = patient.getDataField(EVAPatient.PatientDataFieldName.NACHNAME);
		patientGeburtsdatum = patient.getDataField(EVAPatient.PatientDataFieldName.GEBURTSDATUM);
	}

}
