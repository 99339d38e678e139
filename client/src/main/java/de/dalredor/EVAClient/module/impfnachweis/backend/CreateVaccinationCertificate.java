/*
 * Requests a vaccination certificate from the TI service with a GET_GREEN_CERTIFICATE command sent
 * through a Communicator socket. TI settings are loaded once in the constructor.
 * prepareCertificateCreation turns them into host, port, the ampersand-separated request and a
 * timeout. runInBackground sends the request and keeps the reply for getVaccinationCertificate.
 * The order is fixed, and runInBackground may run only after preparation returned true, since host
 * and request are assigned only there.
 */
package de.dalredor.EVAClient.module.impfnachweis.backend;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.notfall.tools.TICollection;

import java.net.InetAddress;

public class CreateVaccinationCertificate {

	private final TICollection tiCollection;
	private String request;
	private InetAddress host;
	private int port;
	private String vaccinationInfo;
	private int timeout;
	private String vaccinationCertificate;
	
	public CreateVaccinationCertificate(String vaccinationInfo) {
		tiCollection = new TICollection(Impfnachweis.evaClient);
		tiCollection.loadAllSettings();
		this.vaccinationInfo = vaccinationInfo;
	}
	
	/**
	 * On a missing or empty mandant it shows an error dialog and returns false; host and port are
	 * set by then, request and timeout are not.
	 */
	public boolean prepareCertificateCreation() {
		final String secure, secureCertificate, manufacturer, cardTerminalID, userID, mandant, connectorIP, serviceVersions; // Variablen, deren Stringinfos als Parameter für den Request mitgegeben werden
		
		final int workplaceID = Impfnachweis.evaClient.getEIO(); // ID des Arbeitsplatzes, an dem das Programm läuft
		host = tiCollection.getServerIPTI();
		port = tiCollection.getServerPortTI();
		
		connectorIP = tiCollection.getConnectorIP();
		serviceVersions = tiCollection.getServiceVersions();
		mandant = tiCollection.getMandant();
		if (mandant == null || mandant.isEmpty()) {
			// Abfrage, ob Mandant vergeben wurde. Wenn nicht -> abbrechen. Die Anlage ist zwingend erforderlich
			
			EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0,	"Impfnachweis", "Fehler",
					"In den TI-Parametern ist kein Mandant hinterlegt.");
			return false;
		}
		secure = tiCollection.getSecure();
		secureCertificate = tiCollection.getSecureCertificate();
		manufacturer = tiCollection.getManufacturer();
		
		cardTerminalID = tiCollection.getCardTerminalID();
		
		int timeoutSign = tiCollection.getTimeoutCNFD();
		// Zero becomes 30, which yields (3 * 30 + 10) * 1000 = 100000 ms as the socket timeout; a
		// configured 20 would give 70000 ms.
		timeoutSign = (timeoutSign == 0) ? 30 : timeoutSign;
		
		// Left empty, so the request holds two adjacent ampersands after the workplace ID.
		userID = "";
		
		// Request formatieren, Felder mit & separiert
		request = String.format("GET_GREEN_CERTIFICATE&%s&%s&EVA&%s&%s&%s&%s&%s&%s&%d&%s&%s&%s&%s&%s",
				connectorIP, mandant, workplaceID, userID, secure, manufacturer, serviceVersions,
				secureCertificate, timeoutSign, timeoutSign, Impfnachweis.uci, vaccinationInfo, Impfnachweis.evaConnector.getServerHostname(), cardTerminalID);
		// The same timeoutSign is sent twice in the request, and the local wait is three times it
		// in seconds plus ten.
		timeout = (3* timeoutSign + 10)* 1000;

		return true;
	}

	/**
	 * A CONNECTIONERROR&& reply is kept whole. Otherwise only the text before the first &all&
	 * marker is kept; without a marker the reply is unchanged.
	 */
	public void runInBackground() {
		 Communicator communicator = new Communicator(host.getHostName(), port);
		 vaccinationCertificate = communicator.communicate(request, timeout);
		if (!vaccinationCertificate.startsWith("CONNECTIONERROR&&")) {
			vaccinationCertificate = vaccinationCertificate.split("&all&")[0];
		}
	}
	
	/**
	 * Null until runInBackground has run.
	 */
	public String getVaccinationCertificate() {
		return vaccinationCertificate;
	}

}
