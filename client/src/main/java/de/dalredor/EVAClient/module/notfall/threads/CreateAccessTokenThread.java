/*
 * Sends an access-token request on its own thread and signals a SwingWorker when the reply is
 * stored. The constructor loads the TI settings once, so run uses the connection values as they
 * were at construction. run joins those settings, entries 0, 2 and 3 of the context list and the
 * uci into one ampersand-separated request. It sends the request through a Communicator and keeps
 * the reply for getAccessToken, which callers should read after the worker's "RESULT" event.
 */
package de.dalredor.EVAClient.module.notfall.threads;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Communicator;
import de.dalredor.EVAClient.module.notfall.tools.TICollection;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

public class CreateAccessTokenThread extends Thread {
	private static Logger		logger;

	private final EVAConnector	evaConnector;
	private final EVAClientInterface			evaClient;
	private final String					uci;
	private final ArrayList<String> 				context;
	private final TICollection 					tiCollection;
	private final JComponent 					parent;
	private final SwingWorker					worker;
	private String 								accessToken;

	public CreateAccessTokenThread(final JComponent parent, final EVAClientInterface client, final EVAConnector evaConnector, 
			final String uci, final ArrayList<String> context, final SwingWorker worker) {
		this.evaClient = client;
		logger = client.getLogger();
		this.evaConnector = evaConnector;
		this.uci 		= uci;
		this.tiCollection = new TICollection(this.evaClient);
		this.tiCollection.loadAllSettings();
		this.context = context;
		this.parent = parent;
		this.worker = worker;
		// Starts empty, so getAccessToken returns "" rather than null before run has finished.
		this.accessToken = "";
}

	@Override
	public void run() {
		
		// The context list needs at least four entries or get throws IndexOutOfBoundsException;
		// index 1 is not read.
		String workplaceID = this.context.get(2);
		InetAddress host = this.tiCollection.getServerIPTI();
		int port = this.tiCollection.getServerPortTI();
		String connectorIP = this.tiCollection.getConnectorIP();
		String serviceVersions = this.tiCollection.getServiceVersions();
		String mandant = this.context.get(0);
		String secure = this.tiCollection.getSecure();
		String secureCertificate = this.tiCollection.getSecureCertificate();
		String manufacturer = this.tiCollection.getManufacturer();
		String cardTerminalID = this.tiCollection.getCardTerminalID();
		int timeoutSign = this.tiCollection.getTimeoutCNFD();
		// A stored timeout of 0 means unset and becomes 30.
		timeoutSign = (timeoutSign==0)? 30 : timeoutSign;
		String userID = this.context.get(3);
		
		final Communicator communicator = new Communicator(host.getHostName(), port, logger, this.evaClient);

		final String request = String.format("GET_GREEN_CERTIFICATE&%s&%s&EVA&%s&%s&%s&%s&%s&%s&%d&%s&%s&%s", 
				connectorIP, mandant, workplaceID, userID, secure, manufacturer, serviceVersions, secureCertificate, timeoutSign, timeoutSign, this.uci, cardTerminalID);
		
		// Twice the sign timeout scaled by 1000: the default 30 gives 60000.
		int timeout = 2*timeoutSign*1000;
		this.accessToken =  communicator.createAccessToken(request, timeout);
		// Null old and new values still fire, because PropertyChangeSupport only suppresses equal
		// non-null values.
		worker.firePropertyChange("RESULT", null, null);
	}

	public String getAccessToken() {
		return this.accessToken;
	}

}
