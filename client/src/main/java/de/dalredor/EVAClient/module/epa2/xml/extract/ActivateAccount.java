/*
 * Reads the connector's reply to an ePA account activation and turns its status result into a
 * Result, giving German error text when the status is not OK or is absent.
 */
package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.module.epa2.object.Result;

import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Node;

public class ActivateAccount extends XMLExtractor {

	@Override
	protected Result extractDocument() {

		// Null here means the reply has no such status element.
		Node nodeResult = document.selectSingleNode("//RequestFacilityAuthorizationResponse/Status/Result");
		if (nodeResult != null) {
			// Case is ignored, so "ok" also counts as success.
			if (nodeResult.getText().equalsIgnoreCase("OK")) {
				return new Result("");

			} else {
				// The status is HTML-escaped because it is embedded in markup.
				return new Result("Aktivierung fehlgeschlagen", "Die Aktivierung des ePA-Aktenkontos ist fehlgeschlagen; der Konnektor meldet folgenden Statuscode:<br><br>" +
						"<tt>" + StringEscapeUtils.escapeHtml4(nodeResult.getText()) + "</tt>");
			}

		} else {
			return new Result("Unerwartete Antwort des Konnektors", "Die Antwort des Konnektors auf die Anfrage der Aktivierung" +
					"<br>des Aktenkontos konnte nicht ausgewertet werden." +
					"<br><br>Bitte versuchen Sie es später erneut.");
		}
	}
}
