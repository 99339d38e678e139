/*
 * Builds the SOAP 1.2 envelope for an IHE RemoveDocuments call as a single string. The
 * namespace-declaring opening is built first. Then comes a header with the caller context from
 * Constants.aufrufkontext, the insurant and home community IDs, and the action. Last is a body
 * with one DocumentRequest per document. The three parts are concatenated in that order before a
 * final ampersand escape.
 */
package de.dalredor.EVAClient.module.epa2.net;

import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.util.Constants;

import java.util.List;
import java.util.UUID;

public class RemoveDocumentsRequest {
	/**
	 * The list must not be null, and a document with a null unique ID throws NullPointerException
	 * at the prefix check. An empty list still yields a valid envelope whose
	 * RemoveDocumentsRequest has no DocumentRequest children.
	 */
	public String build(final List<EPA2Document> epaDocuments) {
		// Only selects the PHRService namespace version, so the v1 prefix resolves to
		// .../PHRService/v1.3.
		final String TAGVERSION = "1.3";
		String soapRequest;
		StringBuilder header;
		StringBuilder body;

		soapRequest = "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
				+ "xmlns:v1=\"http://ws.gematik.de/conn/phrs/PHRService/v" + TAGVERSION + "\" " +
				"xmlns:v2=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" "
				+ "xmlns:v5=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" "
				+ "xmlns:v11=\"http://ws.gematik.de/fa/phr/v1.1\" "
				+ "xmlns:urn=\"urn:ihe:iti:rmd:2017\" xmlns:urn1=\"urn:ihe:iti:xds-b:2007\">";

		// The MessageID comes from UUID.randomUUID on every call, so two builds for the same
		// documents never produce identical strings.
		header = new StringBuilder()
				.append("<soap:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">")
				.append("<v1:ContextHeader>")
				.append("<v2:Context>")
				.append("<v5:MandantId>").append(Constants.aufrufkontext.getMandant()).append("</v5:MandantId>")
				.append("<v5:ClientSystemId>EVA</v5:ClientSystemId>")
				.append("<v5:WorkplaceId>").append(Constants.aufrufkontext.getWorkplaceID()).append("</v5:WorkplaceId>")
				.append("</v2:Context>").append("<v1:RecordIdentifier>").append("<v11" + ":InsurantId root=\"1.2.276.0.76.4.8\" " +
						"extension=\"").append(Constants.PATIENT_INSURANT_ID).append("\"/>")
				.append("<v11:HomeCommunityId>").append(Constants.HOME_COMMUNITY_ID).append("</v11:HomeCommunityId>")
				.append("</v1:RecordIdentifier>").append("</v1:ContextHeader>")
				.append("<wsa:ReplyTo><wsa:Address>http://www.w3.org/2005/08/addressing/anonymous</wsa:Address></wsa:ReplyTo>")
				.append("<wsa:MessageID>urn:uuid:").append(UUID.randomUUID()).append("</wsa:MessageID>")
				.append("<wsa:To>\u001E</wsa:To>")
				.append("<wsa:Action>urn:ihe:iti:2017:RemoveDocuments</wsa:Action>")
				.append("</soap:Header>");

		// Body
		String documentUniqueID;
		body = new StringBuilder().append("<soap:Body>")
				.append("<urn:RemoveDocumentsRequest>");
		for (final EPA2Document document: epaDocuments) {
			// Example: "abc-123" becomes "urn:uuid:abc-123", while "1.2.3" (contains a dot) and
			// "urn:uuid:abc" pass through unchanged.
			documentUniqueID = document.getUniqueID();
			// IDs that are neither prefixed nor OIDs get the urn:uuid: prefix
			if (!(documentUniqueID.startsWith("urn:uuid:") || documentUniqueID.contains(".")))
				documentUniqueID = "urn:uuid:" + documentUniqueID;
			// The repository ID reuses HOME_COMMUNITY_ID, the same value sent in the header's
			// HomeCommunityId.
			body.append("<urn1:DocumentRequest>")
					.append("<urn1:RepositoryUniqueId>").append(Constants.HOME_COMMUNITY_ID).append("</urn1:RepositoryUniqueId>")

					.append("<urn1:DocumentUniqueId>").append(documentUniqueID).append("</urn1:DocumentUniqueId>")
					.append("</urn1:DocumentRequest>");
		}
		body.append("</urn:RemoveDocumentsRequest>")
				.append("</soap:Body>");

		// Soap Request zusammen fügen
		soapRequest += header.toString() + body.toString() + "</soap:Envelope>";
		// Every & in the finished envelope becomes &amp;, including any in IDs and header values,
		// so these must be passed in unescaped.
		return soapRequest.replaceAll("&", "&amp;");
	}
}
