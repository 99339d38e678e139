package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.object.Result;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * Base of the extractors of the Konnektor's SOAP answers. The answer is parsed with dom4j and its
 * namespaces are dropped, so the extractors select plain element names. SOAP faults and failed
 * registry responses become error results; a partial success becomes a warning that still carries
 * the answer, for extractAnyway.
 */
public abstract class XMLExtractor {

    protected static EVAClientInterface evaClient;

    private static final Pattern ENVELOPE = Pattern.compile("<([\\w.-]+:)?Envelope[\\s>].*</([\\w.-]+:)?Envelope>", Pattern.DOTALL);

    protected Document document;

    public static Result init(EVAClientInterface evaClient) {
        XMLExtractor.evaClient = evaClient;
        return new Result();
    }

    /**
     * @return the extracted data, or the given result itself if it is no success
     */
    public Result extract(Result result) {
        if (!result.isSuccess()) {
            return result;
        }
        String answer = String.valueOf(result.getResult());
        Result parsed = parse(answer);
        if (parsed != null) {
            return parsed;
        }
        Node fault = document.selectSingleNode("/Envelope/Body/Fault");
        if (fault != null) {
            String text = fault.valueOf("faultstring");
            if (text.isEmpty()) {
                text = fault.valueOf("Reason/Text");
            }
            return new Result("Fehlermeldung des Konnektors", "Der Konnektor meldet einen Fehler:<br><br><tt>" + StringEscapeUtils.escapeHtml4(text) + "</tt>");
        }
        Node response = document.selectSingleNode("/Envelope/Body/*[@status]");
        String status = response != null ? response.valueOf("@status") : "";
        if (status.endsWith(":Failure") || status.endsWith(":PartialSuccess")) {
            List<String> errors = new ArrayList<>();
            for (Node error : response.selectNodes("RegistryErrorList/RegistryError")) {
                errors.add(StringEscapeUtils.escapeHtml4(error.valueOf("@errorCode") + ": " + error.valueOf("@codeContext")));
            }
            String message = "Der Konnektor meldet:<br><br><tt>" + String.join("<br>", errors) + "</tt>";
            if (status.endsWith(":Failure")) {
                return new Result("Anfrage fehlgeschlagen", message);
            }
            return new Result("Anfrage teilweise erfolgreich", message, Result.State.WARNING, answer);
        }
        return extractDocument();
    }

    public Result extract(String answer) {
        return extract(new Result(answer));
    }

    /**
     * Extracts the data of a result whatever its state, e.g. the documents of a partial success.
     */
    public Result extractAnyway(Result result) {
        Result parsed = parse(String.valueOf(result.getResult()));
        return parsed != null ? parsed : extractDocument();
    }

    /**
     * @return null if the answer was parsed into document, else the error result
     */
    private Result parse(String answer) {
        // A multipart (MTOM) answer holds the envelope between MIME headers and boundaries.
        Matcher matcher = ENVELOPE.matcher(answer);
        String xml = matcher.find() ? matcher.group() : answer;
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = reader.read(new StringReader(xml));
        } catch (DocumentException | org.xml.sax.SAXException ex) {
            evaClient.getLogger().log(Level.WARNING, "Antwort des Konnektors ist kein XML", ex);
            return new Result("Unerwartete Antwort des Konnektors", "Die Antwort des Konnektors konnte nicht gelesen werden.<br>Bitte versuchen Sie es später erneut.");
        }
        removeNamespaces(document.getRootElement());
        return null;
    }

    private static void removeNamespaces(Element element) {
        element.setQName(QName.get(element.getName()));
        for (Namespace namespace : new ArrayList<>(element.additionalNamespaces())) {
            element.remove(namespace);
        }
        for (Element child : element.elements()) {
            removeNamespaces(child);
        }
    }

    protected abstract Result extractDocument();
}
