/*
 * Signs a Base64-encoded PDF/A document on its own thread and signals a SwingWorker when the
 * signed data is stored. Settings come from a TICollection loaded in the constructor. run joins
 * them with entries 0, 2 and 3 of the context list, the uci and the unsigned data into one
 * request. It sends the request through a Communicator and keeps the reply for getSignedBase64.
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

public class SignPDFADocumentThread extends Thread {
	/**
	 * Static, so each constructed instance replaces the logger used by all instances.
	 */
	private static Logger		logger;

	private final EVAConnector			evaConnector;
	private final EVAClientInterface	evaClient;
	private final String				uci;
	private final String				unsignedBase64Data;
	private final ArrayList<String>		context;
	private final TICollection			tiCollection;
	private String						signedBase64Data;
	private final JComponent			parent;
	private final SwingWorker			worker;

	public SignPDFADocumentThread(final JComponent parent, final EVAClientInterface client, final EVAConnector evaConnector, final String uci, final ArrayList<String> context, 
			final String unsignedBase64Data, final SwingWorker worker) {
		this.evaClient = client;
		logger = client.getLogger();
		this.evaConnector = evaConnector;
		this.uci = uci;
		this.tiCollection = new TICollection(this.evaClient);
		this.tiCollection.loadAllSettings();
		this.context = context;
		this.unsignedBase64Data = unsignedBase64Data;
		this.parent = parent;
		this.worker = worker;
	}

	/**
	 * Returns null before run starts and "" while the request is pending, because run clears the
	 * field before sending.
	 */
	public String getSignedBase64() {
		return this.signedBase64Data;
	}


	@Override
	public void run() {
		this.signedBase64Data = "";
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
		// A stored 0 means unset and becomes 30.
		timeoutSign = (timeoutSign==0)? 30 : timeoutSign;
		String userID = this.context.get(3);
		
		
		final Communicator communicator = new Communicator(host.getHostName(), port, logger, this.evaClient);

		// The timeout fills two adjacent fields, followed by the uci, the unsigned data and the
		// card terminal id.
		final String request = String.format("SIGNPDFA&%s&%s&EVA&%s&%s&%s&%s&%s&%s&%d&%d&%s&%s&%s", 
				connectorIP, mandant, workplaceID, userID, secure, manufacturer, serviceVersions, secureCertificate, timeoutSign, timeoutSign, this.uci, this.unsignedBase64Data, cardTerminalID);
		
		// Passed to signDocument as twice the sign timeout times 1000, so a stored 45 gives 90000.
		int timeout = 2*timeoutSign*1000;
		this.signedBase64Data =  communicator.signDocument(request, timeout);
		// Fires with null old and new values; listeners then call getSignedBase64 to collect the
		// reply.
		this.worker.firePropertyChange("RESULT", null, null);
	}
}
