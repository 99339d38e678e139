/*
 * Returns the text of the first HomeCommunityID element in the response as a Result, or an error
 * Result when the element is missing or empty.
 */
package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.module.epa2.object.Result;

import org.dom4j.Node;

/**
 * HomeCommunityID aus der ePA-Antwort ermitteln
 */
public class GetHomeCommunityID extends XMLExtractor {

    public Result extractDocument() {
        Node nodeHomeCommunityID = document.selectSingleNode("//HomeCommunityID");
        // The empty check stops a blank element from counting as found.
        if (nodeHomeCommunityID != null && !nodeHomeCommunityID.getText().isEmpty()) {
            return new Result(nodeHomeCommunityID.getText());
        } else {
            return new Result("Aktenkonto konnte nicht ermittelt werden", "Die HomeCommunityID des Aktenkontos konnte nicht ermittelt werden.");
        }
    }

}
