/*
 * Requests a recovery certificate from the TI service through a Communicator socket. The
 * constructor loads all TI settings once. prepareCertificateCreation reads host, port and request
 * fields from them and builds the ampersand-separated request and its timeout. runInBackground
 * sends the request and stores the reply that getRecoveryCertificate returns. The calls must run
 * in that order, and runInBackground only after preparation returned true, because host and
 * request are set there.
 */
package de.dalredor.EVAClient.module.impfnachweis.backend;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.notfall.tools.TICollection;

import java.net.InetAddress;

public class CreateRecoveryCertificate {

	private final TICollection tiCollection;
	private String request;
	private InetAddress host;
	private int port;
	private String recoveryInfo;
	private int timeout;
	private String recoveryCertificate;
	
	public CreateRecoveryCertificate(String recoveryInfo) {
		tiCollection = new TICollection(Impfnachweis.evaClient);
		tiCollection.loadAllSettings();
		this.recoveryInfo = recoveryInfo;
	}
	/**
	 * Returns false and shows an error dialog when no mandant is configured; in that case host and
	 * port are already set but request and timeout are not.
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
			// Abfrage, ob Mandant angelegt wurde. Wenn nicht -> abbrechen. Die Anlage ist zwingend erforderlich
			
			EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0,	"Impfnachweis", "Fehler",
					"In den TI-Parametern ist kein Mandant hinterlegt.");
			return false;
		}
		secure = tiCollection.getSecure();
		secureCertificate = tiCollection.getSecureCertificate();
		manufacturer = tiCollection.getManufacturer();
		
		cardTerminalID = tiCollection.getCardTerminalID();

		int timeoutSign = tiCollection.getTimeoutCNFD();
		// A stored zero falls back to 30. For example, 30 gives a socket timeout of (3 * 30 + 10)
		// * 1000 = 100000 ms below, far above the 1000 ms floor where Communicator substitutes its
		// own default.
		timeoutSign = (timeoutSign == 0) ? 30 : timeoutSign;
		
		// userID stays empty, so the request carries an empty field between the workplace ID and
		// the secure value.
		userID = "";
		
		// Request formatieren, Felder mit & separiert
		request = String.format("GET_RECOVERY_CERTIFICATE&%s&%s&EVA&%s&%s&%s&%s&%s&%s&%d&%s&%s&%s&%s&%s",
				connectorIP, mandant, workplaceID, userID, secure, manufacturer, serviceVersions,
				secureCertificate, timeoutSign, timeoutSign, Impfnachweis.uci, recoveryInfo, Impfnachweis.evaConnector.getServerHostname(), cardTerminalID);
		// timeoutSign appears twice in the request, and the socket waits three times that many
		// seconds plus ten.
		timeout = (3* timeoutSign + 10)* 1000;
		
		return true;
	}

	/**
	 * A reply starting with CONNECTIONERROR&& is kept whole. Any other reply is cut at the first
	 * &all& marker, and a reply without the marker stays unchanged.
	 */
	public void runInBackground() {
		 Communicator communicator = new Communicator(host.getHostName(), port);
		 recoveryCertificate = communicator.communicate(request, timeout);
		if (!recoveryCertificate.startsWith("CONNECTIONERROR&&")) {
			recoveryCertificate = recoveryCertificate.split("&all&")[0];
		}
	}
	
	/**
	 * Null until runInBackground has finished.
	 */
	public String getRecoveryCertificate() {
		return recoveryCertificate;
	}

}
