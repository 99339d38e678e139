/*
 * Returns the text of the first X509Certificate element as a Result; without one, an error Result
 * asks the user to retry.
 */
package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.module.epa2.object.Result;

import org.dom4j.Node;

/**
 * Kartenzertifikat aus der Antwort des Konnektors auslesen
 */
public class ReadCardCertificate extends XMLExtractor {

    protected Result extractDocument() {
        Node nodeCertificate = document.selectSingleNode("//X509Certificate");
        if (nodeCertificate != null) {
            // The text is passed on unchanged, without decoding.
            return new Result(nodeCertificate.getText());
        }
        return new Result("Unerwartete Antwort des Konnektors", "Das Kartenzertifikat konnte nicht ausgelesen werden.<br>Bitte versuchen Sie es später erneut.");
    }
}
