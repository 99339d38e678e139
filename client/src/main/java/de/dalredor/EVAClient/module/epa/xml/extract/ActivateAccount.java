/*
 * Reads a connector's XML reply to an account activation request and maps its status to a Result:
 * empty on OK, otherwise a German title with an HTML message.
 */
package de.dalredor.EVAClient.module.epa.xml.extract;

import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.xml.extract.XMLExtractor;

import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Node;

public class ActivateAccount extends XMLExtractor {
    @Override
    protected Result extractDocument() {
        // The leading // matches the response element at any depth, and only the first match is
        // used; null means no such element exists.
        Node statusNode = document.selectSingleNode("//RequestFacilityAuthorizationResponse/Status/Result");
        if (statusNode != null) {
            // The comparison ignores case, so "ok" also counts as success.
            if (statusNode.getText().equalsIgnoreCase("OK")) {
                return new Result("");
            } else {
                // The status text is HTML-escaped because it is placed between HTML tags in the
                // message.
                return new Result("Aktivierung fehlgeschlagen", "Die Aktivierung des ePA-Aktenkontos ist fehlgeschlagen; der Konnektor meldet folgenden Statuscode:<br><br><tt>" + StringEscapeUtils.escapeHtml4(statusNode.getText()) + "</tt>");
            }
        } else {
            return new Result("Unerwartete Antwort des Konnektors", "Die Antwort des Konnektors auf die Anfrage der Aktivierung<br>des Aktenkontos konnte nicht ausgewertet werden.<br><br>Bitte versuchen Sie es später erneut.");
        }
    }
}
