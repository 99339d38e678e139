/*
 * Evaluates the Status/Result of a RequestFacilityAuthorizationResponse: OK gives a Result with an
 * empty string, any other code an error Result quoting it, and a missing element an error about an
 * unexpected answer.
 */
package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.module.epa2.object.Result;

import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Node;

/**
 * Statuscode der Berechtigungsanfrage vom Konnektor abrufen und zurückmelden
 */
public class RequestFacilityAuthorization extends XMLExtractor {

    protected Result extractDocument() {
        Node NodeStatusResult = document.selectSingleNode("//RequestFacilityAuthorizationResponse/Status/Result");
        if (NodeStatusResult != null) {
            // Compared case-insensitively, so ok or Ok also count as success.
            if (NodeStatusResult.getText().equalsIgnoreCase("OK")) {
                return new Result("");
            } else {
                // The status code is HTML-escaped because it is placed inside the message markup.
                return new Result("Berechtigungsanfrage fehlgeschlagen", "Die Berechtigungsanfrage ist fehlgeschlagen; der Konnektor meldet folgenden Statuscode:<br><br>" +
                        "<tt>" + StringEscapeUtils.escapeHtml4(NodeStatusResult.getText()) + "</tt>");
            }
        }
        return new Result("Unerwartete Antwort des Konnektors", "Die Antwort des Konnektors auf die Anfrage der Berechtigung konnte nicht ausgewertet werden.<br>Bitte versuchen Sie es später erneut.");

    }
}
