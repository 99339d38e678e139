/*
 * Holds a request type plus optional fax IDs. submit queues the request in the RequestHandler
 * singleton for processing.
 */
package de.dalredor.EVAClient.module.evafax.evabox;

/**
 * Jeder Request wird über den <tt>RequestHandler</tt> zur Abarbeitung eingereiht.
 */
public class Request {

	public enum RequestType {
		GET_TABELLE,
		GET_FAXJOBS,
		DEL_FAXJOBS,
		DEL_DEFEKT_FAXES,
		NOTIFY_EVA_FAX_SERVICE
	}
	
	private final RequestType reqType;
	private final String[] evaFaxIDs;
	
	/**
	 * The varargs array is kept as passed. With no IDs, getEvaFaxIDs returns an empty array.
	 */
	public Request(RequestType reqType, String... evaFaxIDs) {
		this.reqType = reqType;
		this.evaFaxIDs = evaFaxIDs;
	}
	
	public void submit() {
		RequestHandler.getInstance().addRequest(this);
	}

	public RequestType getRequestType() {
		return reqType;
	}
	
	public String[] getEvaFaxIDs() {
		return evaFaxIDs;
	}
}
