/*
 * Parses a connector's SOAP response and decides whether the named response element reports
 * success. The XML has its namespaces stripped and is read with dom4j. The code then searches for
 * Body, the element named by responseElementName, and that element's Status/Result. A Result of
 * exactly "OK" makes the element the message payload. Otherwise the first Fault trace supplies the
 * error text and code shown to the user, logged at INFO level. setResponseXml and
 * setResponseElementName must be called before doOperation.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.common;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Message;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Operation;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * <p>Extract the payload of the response returned from a connector.</p>
 * <p>The status of the response is checked; SOAP faults are turned into error messages.</p>
 */
public class ExtractAndCheckResponseXmlOperation implements Operation {
    private final EVAClientInterface evaClient;
    /**
     * Created once per operation, so repeated doOperation calls update and return the same object.
     */
    private final Message message;
    private String responseXml;
    private String responseElementName;

    public ExtractAndCheckResponseXmlOperation(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        this.message = new Message(evaClient);
    }

    public void setResponseXml(String responseXml) {
        this.responseXml = responseXml;
    }

    public void setResponseElementName(String responseElementName) {
        this.responseElementName = responseElementName;
    }

    @Override
    public Message doOperation(String plugin) {
        // The context only labels the early parse-failure log texts; later failures name
        // responseElementName instead.
        String context = "";
        if ("Notfalldatenmanagement".equals(plugin)) {
            context = "NFDM";
        } else {
            context = "eMP";
        }
        // Failure is preset so every early return reports an error; only setPayload at the end
        // clears it.
        message.setError(true);

        if (responseXml == null || responseXml.isEmpty()) {
            message.setLogText("Fehler beim Auslesen der SOAP-Antwort (" + context + ")");
            message.setErrorText("Das Schreiben auf die eGK ist nicht möglich");
            return message;
        }

        // Namespaces are removed so the unprefixed XPath names used below (Body, Status, Fault and
        // the rest) match the element names directly.
        String strippedXml = XMLService.stripNamespaces(evaClient, responseXml);

        SAXReader reader = new SAXReader();
        // external entities resolve to nothing
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = null;
        try {
            if (strippedXml != null) {
                document = reader.read(new InputSource(new StringReader(strippedXml)));
            }
        } catch (DocumentException e) {
            message.setLogText("Fehler beim Auslesen der SOAP-Antwort (" + context + ")");
            message.setErrorText("Die Antwort des Konnektors konnte nicht ausgelesen werden");
            return message;
        }
        // The document stays null when stripNamespaces returned null.
        if (document == null) {
            message.setLogText("Fehler beim Auslesen der SOAP-Antwort (" + context + ")");
            message.setErrorText("Die Antwort des Konnektors konnte nicht ausgelesen werden");
            return message;
        }
        Node bodyXmlNode = document.selectSingleNode(".//Body");
        if (bodyXmlNode == null) {
            message.setLogText("Fehler beim Auslesen der SOAP-Antwort (" + context + ")");
            message.setErrorText("Die Antwort des Konnektors konnte nicht ausgelesen werden");
            return message;
        }
        Node responseNode = bodyXmlNode.selectSingleNode(".//" + responseElementName);
        // Success needs a Status/Result text of exactly "OK"; a missing response element, Status
        // or Result falls through to the fault handling.
        boolean statusCodeIsOK = false;
        if (responseNode != null) {
            Node statusXmlNode = responseNode.selectSingleNode(".//Status");
            Node resultXmlNode = null;
            if (statusXmlNode != null) {
                resultXmlNode = statusXmlNode.selectSingleNode(".//Result");
            }
            String result = null;
            if (resultXmlNode != null) {
                result = resultXmlNode.getStringValue();
            }
            if (result != null && result.equals("OK")) {
                statusCodeIsOK = true;
            }
        }
        if (!statusCodeIsOK) {
            Node errorResponseXmlNode = bodyXmlNode.selectSingleNode(".//Fault");
            if (errorResponseXmlNode == null) {
                message.setLogText("Fehler beim Auslesen der SOAP-Antwort (" + responseElementName + ")");
                message.setErrorText("Unbekannter Fehler");
                return message;
            }
            Node errorXmlNode = errorResponseXmlNode.selectSingleNode(".//Error");
            if (errorXmlNode == null) {
                message.setLogText("Fehler beim Auslesen der SOAP-Antwort (" + responseElementName + ")");
                message.setErrorText("Unbekannter Fehler");
                return message;
            }
            List<Node> traceXmlNodes = errorXmlNode.selectNodes(".//Trace");
            if (traceXmlNodes == null || traceXmlNodes.isEmpty()) {
                message.setLogText("Fehler beim Auslesen der SOAP-Antwort (" + responseElementName + ")");
                message.setErrorText("Unbekannter Fehler");
                return message;
            }
            // Only the first Trace feeds the error text and code.
            Node traceXmlNode = traceXmlNodes.get(0);
            Node firstErrorTextXmlNode = traceXmlNode.selectSingleNode(".//ErrorText");
            Node firstErrorCodeXmlNode = traceXmlNode.selectSingleNode(".//Code");
            String errorText = null;
            if (firstErrorTextXmlNode != null) {
                errorText = firstErrorTextXmlNode.getStringValue();
            }
            Node faultstringXmlNode = null;
            // The SOAP faultstring is the fallback when the first Trace has no ErrorText or an
            // empty one.
            if (errorText == null || errorText.isEmpty()) {
                faultstringXmlNode = errorResponseXmlNode.selectSingleNode(".//faultstring");
                if (faultstringXmlNode != null) {
                    errorText = faultstringXmlNode.getStringValue();
                }
            }
            String errorCodeSuffix = null;
            if (firstErrorCodeXmlNode != null) {
                errorCodeSuffix = firstErrorCodeXmlNode.getStringValue();
            }

            String answerText = null;
            if (errorText != null && !errorText.isEmpty()) {
                answerText = errorText;
            }
            // Example: ErrorText "Karte gesperrt" with Code "123" gives "Karte gesperrt (Code:
            // 123)"; a code without text gives "Unbekannter Fehler (Code: 123)"; with neither,
            // answerText stays null.
            if (errorCodeSuffix != null && !errorCodeSuffix.isEmpty()) {
                answerText = (answerText == null ? "Unbekannter Fehler" : answerText) + " (Code: " + errorCodeSuffix + ")";
            }
            message.setLogText("Fehler beim Auslesen der SOAP-Antwort (" + responseElementName + "): " + answerText);
            message.setErrorText(answerText);
            // A fault reported by the connector is logged as INFO instead of SEVERE, while the
            // dialog still presents it as an error.
            message.forceInfoLogLevel();
            return message;
        }
        // The payload is the dom4j Node of the response element, so callers read its children
        // directly.
        message.setPayload(responseNode);
        return message;
    }
}
