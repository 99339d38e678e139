package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.module.epa2.object.Result;

/**
 * Nur um zu prüfen, ob die abgesetzte Anfrage eine Antwort geliefert hat
 */
public class ErrorCheck extends XMLExtractor {

    protected Result extractDocument() {
        return new Result();
    }

}
