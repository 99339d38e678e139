/*
 * Reads the ValidTo of the authorized application named ePA from the inherited response document
 * and turns it into a LocalDate Result, using the same three parsing rules as the authorization
 * list; no such element gives an empty Result, and an unparseable value gives an error Result with
 * a title and an HTML message.
 */
package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.module.epa2.object.Result;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Node;

/**
 * Die aktuelle Mitteilung der Zugriffsrechte für diese Praxis auf die ePA des Versicherten abrufen
 */
public class GetAuthorizationState extends XMLExtractor {

    private static final DateTimeFormatter formatAdhocAccess = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    protected Result extractDocument() {

        //  Den Ablauf der Zugriffsrechte aus der Antwort auf <GetAuthorizationState> ermitteln und zurückgeben
        Node nodeValidTo = document.selectSingleNode("//AuthorizedApplication/ApplicationName[text()='ePA']/../ValidTo");
        if (nodeValidTo == null) {
            return new Result(); // keine Rechte für die ePA vorhanden
        }
        String orgDateString = nodeValidTo.getText();
        try {
            // Year 9999 is mapped to 9999-12-31 before any format test.
            if (orgDateString.startsWith("9999-")) {
                return new Result(LocalDate.parse("9999-12-31", formatAdhocAccess));
            } else if (orgDateString.matches("\\d{4}-\\d{2}-\\d{2}(Z|[+-]\\d{2}:\\d{2})?")) {
                // Cuts an optional Z or ±hh:mm offset, leaving yyyy-MM-dd.
                orgDateString = orgDateString.substring(0, 10);
                return new Result(LocalDate.parse(orgDateString, formatAdhocAccess));
            } else {
                // Anything else must be a full ISO date-time, with a T and a time part, or it
                // throws and is handled below.
                return new Result(LocalDate.parse(orgDateString, DateTimeFormatter.ISO_DATE_TIME));
            }
        } catch (DateTimeParseException ex) {
            evaClient.getLogger().severe("Das Ablaufdatum der Zugriffsberechtigung der Praxis auf die ePA konnte nicht ermittelt werden: " + nodeValidTo.getText());
            // The raw text is HTML-escaped because it is embedded in the message markup.
            return new Result("Kommunikationsfehler", "Das Ablaufdatum der Zugriffsberechtigung der Praxis<br>auf die ePA konnte nicht ausgewertet werden:<br><br>" +
                    "<tt><b>" + StringEscapeUtils.escapeHtml4(nodeValidTo.getText()) + "</b></tt><br><br>" +
                    "Bitte versuchen Sie es später erneut.");
        }
    }
}
