package de.dalredor.EVAClient.module.epa2.object;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;

/**
 * Fasst die patientenspezifischen Daten (InsurantID und HomeCommunityID) zusammen, die eine Patientenakte identifizieren.
 */
public class RecordIdentifier {
	private final String insurantID; // Versicherten-ID
	private String homeCommunityID; // ID-des-ePA-Anbieters

	/**
	 * Erstellt einen RecordIdentifier für einen Patienten, wenn der Patient Geladen ist.
	 * @param evaClient Client, über den die Patientendaten abgefragt werden
	 * @return der RecordIdentifier oder null, wenn der Patient nicht geladen ist oder der Abruf fehlschlägt
	 */
	public static RecordIdentifier get(EVAClientInterface evaClient) {
		// Stays null unless both lookups succeed. A failure in the second command discards the
		// first result.
		RecordIdentifier recordIdentifier = null;

		// A patient ID of zero or below counts as no patient loaded, and no command is sent.
		if (evaClient.getPatientID() > 0) {
			try {
				// The numeric patient ID is concatenated directly into the command text. The two
				// values come from separate calls, so they are read at slightly different moments.
				String insurantID = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getInsurantID^INFOPATI(" + evaClient.getPatientID() + ")");
				String homeCommunityID = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getHomeCommunityID^INFOPATI(" + evaClient.getPatientID() + ")");
				recordIdentifier = new RecordIdentifier(insurantID, homeCommunityID);
			} catch (MumpsExecuteException | RemoteException e) {
				evaClient.getLogger().log(Level.WARNING, "Abruf von Patientendaten fehlgeschlagen: Versicherten-ID und HomeCommunityID (ePA-Anbieter-ID)", e);
			}
		}

		return recordIdentifier;
	}

	public RecordIdentifier(String insurantID, String homeCommunityID) {
		this.insurantID = insurantID;
		this.homeCommunityID = homeCommunityID;
	}
	/**
	 * homeCommunityID stays null until setHomeCommunityID is called.
	 */
	public RecordIdentifier(String insurantID) {
		this.insurantID = insurantID;
	}

	public String getInsurantID() {
		return insurantID;
	}

	public String getHomeCommunityID() {
		return homeCommunityID;
	}
	public void setHomeCommunityID(String homeCommunityID) {
		this.homeCommunityID = homeCommunityID;
	}
}
