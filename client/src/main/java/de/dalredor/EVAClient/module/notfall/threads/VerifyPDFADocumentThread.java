/*
 * Verifies a signed Base64 PDF/A document on its own thread using TI settings that the constructor
 * loads once. run builds one ampersand-separated request from those settings, entries 0, 2 and 3
 * of the context list and the signed data. It sends the request through a Communicator and stores
 * the raw reply for getResult before notifying the worker. Unlike the sign and token requests,
 * this request carries no uci field.
 */
package de.dalredor.EVAClient.module.notfall.threads;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Communicator;
import de.dalredor.EVAClient.module.notfall.tools.TICollection;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Sends a PDF/A verification request on its own thread. It fires "RESULT" when the reply is in
 * and shows the outcome when the reply has both status fields.
 */
public class VerifyPDFADocumentThread extends Thread {
	private static Logger				logger;

	private final EVAConnector			evaConnector;
	private final EVAClientInterface	evaClient;
	private final String				uci;
	private final ArrayList<String>		context;
	private final TICollection			tiCollection;
	private SwingWorker					worker;
	private String						signedBase64Data;
	private String						result;
	private final JComponent			parent;

	public VerifyPDFADocumentThread(final JComponent parent, final EVAClientInterface client, final EVAConnector evaConnector, final String uci, final ArrayList<String> context, 
			final String encoded, final SwingWorker worker) {
		this.evaClient = client;
		logger = client.getLogger();
		// The connector is taken from the client, not from the evaConnector argument.
		this.evaConnector = this.evaClient.getEVAConnector();
		this.uci = uci;
		this.context = context;
		this.parent = parent;
		// The encoded argument is the signed data that run sends for checking.
		this.signedBase64Data = encoded;
		this.worker = worker;
		this.tiCollection = new TICollection(this.evaClient);
		this.tiCollection.loadAllSettings();
	}

	/**
	 * Holds the unsplit reply; it stays null until run assigns it.
	 */
	public String getResult() {
		return this.result;
	}


	@Override
	public void run() {
		// Needs at least four context entries, or get throws IndexOutOfBoundsException; index 1 is
		// not read.
		final String workplaceID = this.context.get(2);
		final InetAddress host = this.tiCollection.getServerIPTI();
		final int port = this.tiCollection.getServerPortTI();
		final String connectorIP = this.tiCollection.getConnectorIP();
		final String serviceVersions = this.tiCollection.getServiceVersions();
		final String mandant = this.context.get(0);
		final String secure = this.tiCollection.getSecure();
		final String secureCertificate = this.tiCollection.getSecureCertificate();
		final String manufacturer = this.tiCollection.getManufacturer();
		final String cardTerminalID = this.tiCollection.getCardTerminalID();
		int timeoutSign = this.tiCollection.getTimeoutCNFD();
		// A stored 0 means unset and becomes 30.
		timeoutSign = (timeoutSign==0)? 30 : timeoutSign;
		final String userID = this.context.get(3);
		
		
		final Communicator communicator = new Communicator(host.getHostName(), port, logger, this.evaClient);

		// The signed data goes in as a single field and is followed only by the card terminal id.
		final String request = String.format("VERIFYPDFA&%s&%s&EVA&%s&%s&%s&%s&%s&%s&%d&%d&%s&%s", 
				connectorIP, mandant, workplaceID, userID, secure, manufacturer, serviceVersions, secureCertificate, timeoutSign, timeoutSign, this.signedBase64Data, cardTerminalID);
		
		// Twice the sign timeout times 1000: 30 gives 60000.
		final int timeout = 2*timeoutSign*1000;
		this.result =  communicator.verifyDocument(request, timeout);
		// A reply "x&y&z" splits into three fields and only the first two reach the dialog; a
		// reply without "&" gives one field, so no dialog appears.
		final String[] splittedResult = this.result.split("&");
		// The event always fires; the dialog shows fields 0 and 1 of any reply that has both.
		this.worker.firePropertyChange("RESULT", null, null);
		if (splittedResult.length >= 2) {
			OkDialog.getInstance(this.evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "Resultat des QE-Verifizierens eines PDF/A-Dokuments", "QES-Verifizierergebnis", String.format("<html>Der Verifizierprozess: %s <br/>die Signatur war: %s</html>", splittedResult[0], splittedResult[1]));
		}
	}
}
