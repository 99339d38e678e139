/*
 * Maps each insurant ID to the LocalDate its authorization ends, read from every
 * AuthorizationEntry that has an InsurantId and a ValidTo; values that fail to parse are logged
 * and skipped, and the map is returned in a Result.
 */
package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.module.epa2.object.Result;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.dom4j.Node;

/**
 * Die aktuelle Mitteilung der Zugriffsrechte an die ePA abrufen.
 */
public class GetAuthorizationList extends XMLExtractor {

    private static final DateTimeFormatter formatAdhocAccess = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    protected Result extractDocument() {
        List<Node> nodeAuthorizationEntryList = document.selectNodes("//AuthorizationEntry[./RecordIdentifier/InsurantId and ./ValidTo]");
        HashMap<String, LocalDate> validToDates = new HashMap<>();
        nodeAuthorizationEntryList.forEach(nodeAuthorizationEntry -> {
            // A later entry with the same ID overwrites the earlier one; a missing extension
            // attribute yields an empty key, which is dropped after the loop.
            var iknr = nodeAuthorizationEntry.selectSingleNode("RecordIdentifier/InsurantId").valueOf("@extension");
            String orgValidTo = nodeAuthorizationEntry.selectSingleNode("ValidTo").getText();
            try {
                // Tested first, so any year-9999 value becomes 9999-12-31 whatever follows the
                // prefix.
                if (orgValidTo.startsWith("9999-")) {
                    validToDates.put(iknr, LocalDate.parse("9999-12-31", formatAdhocAccess));
                } else if (orgValidTo.matches("\\d{4}-\\d{2}-\\d{2}(Z|[+-]\\d{2}:\\d{2})?")) {
                    // Keeps only the ten date characters, so a suffix such as Z or +01:00 is
                    // removed before parsing.
                    orgValidTo = orgValidTo.substring(0, 10);
                    validToDates.put(iknr, LocalDate.parse(orgValidTo, formatAdhocAccess));
                } else {
                    // Fallback for full timestamps; the time and zone parts are discarded.
                    validToDates.put(iknr, LocalDate.parse(orgValidTo, DateTimeFormatter.ISO_DATE_TIME));
                }
            } catch (DateTimeParseException ex) {
                evaClient.getLogger().log(Level.WARNING, "Ablauf der Zugriffsberechtigung auf die ePA von Versichertem " + iknr + " konnte nicht geparst werden: " + orgValidTo, ex);
            }
        });
        if (validToDates.containsKey("")) {
            validToDates.remove("");
            evaClient.getLogger().fine("Leere Versichertennummer bei Abruf der AuthorizationList ermittelt");
        }
        return new Result(validToDates);
    }
}
