/*
 * Parses the service's FHIR XML reply and stores one caret-separated record per Appointment
 * through a server command. setDOMasString must be called before retrieve. retrieve parses the
 * text and reports the first OperationOutcome as an error; otherwise it builds every record with
 * toRecord and then stores them one by one. toRecord finds the patient and the practitioner role
 * through first, which looks in contained resources, then in actor references via referenced, then
 * in the whole bundle. child and value read element values by local name, so any namespace prefix
 * works.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wertet die XML-Antwort (FHIR-Bundle) des eTerminservice auf die TSS-Abrechnungsinformation-
 * Anforderung aus und legt jeden Termin mit StoreBillingInfo^ETSPRO1 ab.
 * <p>
 * Ergebnis von {@link #retrieve()}: bei Erfolg "S:&lt;Termine&gt;:&lt;abgelegt&gt;:&lt;neu&gt;", bei
 * Fehlern "F:&lt;interner Code&gt;:&lt;Fehlergrad&gt;:&lt;Fehlercode&gt;:&lt;Fehlertext&gt;" (aus einem
 * OperationOutcome) bzw. "F:&lt;interner Code&gt;:&lt;Fehlergrad&gt;:&lt;Fehlertext&gt;".
 * <p>
 * Ein Termin wird als Satz in der Reihenfolge code^lastUpdate^start^end^priority^state^mapping^
 * patient_number^patient_name^patient_gender^patient_address^patient_birthDate^
 * practioner_identifier^practioner_organization abgelegt; Zuordnung und Patientennummer vergibt der
 * Server.
 */
public class ETSResponseRetriever {

    /**
     * Logger, connection and uci are fixed per instance; xml is replaced by each setDOMasString
     * call and read by the next retrieve.
     */
    private final Logger logger;
    private final EVAConnector evaConnector;
    private final String uci;
    private String xml;

    public ETSResponseRetriever(final Logger logger, final EVAConnector evaConnector, final String uci) {
        this.logger = logger;
        this.evaConnector = evaConnector;
        this.uci = uci;
    }

    public void setDOMasString(final String xml) {
        this.xml = xml;
    }

    /**
     * Every outcome is a string in the formats of the class comment, so the caller checks only its
     * first letter and fields and never gets an exception.
     */
    public String retrieve() {
        final Document document;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Namespace awareness is required, because child() compares getLocalName(), and
            // without it getLocalName() returns null and no element would ever match.
            factory.setNamespaceAware(true);
            // A null text is parsed as empty, which fails and leads to "F:1". Leading and trailing
            // whitespace is trimmed first, because the parser rejects anything before the XML
            // declaration.
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml == null ? "" : xml.trim())));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            logger.log(Level.WARNING, "eTS: Antwort ist kein gültiges XML", e);
            return "F:1:error:Die Antwort des eTerminservice ist kein gültiges XML.";
        }

        // An OperationOutcome anywhere in the reply ends the run before anything is stored. Only
        // the first issue of the first outcome is reported. Without an issue, value() of null
        // yields empty fields, giving "F:2:::".
        final NodeList outcomes = document.getElementsByTagNameNS("*", "OperationOutcome");
        if (outcomes.getLength() > 0) {
            final Element issue = child((Element) outcomes.item(0), "issue");
            // Colons in the diagnostics text are replaced because the colon separates the result
            // fields; severity and code go in unchanged.
            return "F:2:" + value(issue, "severity") + ":" + value(issue, "code") + ":" + value(issue, "diagnostics").replace(":", " ");
        }

        final NodeList appointments = document.getElementsByTagNameNS("*", "Appointment");
        final List<String> records = new ArrayList<>();
        for (int i = 0; i < appointments.getLength(); i++) {
            records.add(toRecord((Element) appointments.item(i), document));
        }
        // An example for the two counters: answers "1", "0" and "-2" give stored 2 and added 1, so
        // the result is "S:3:2:1". stored counts every answer not starting with "-"; added counts
        // only an exact "1".
        int stored = 0;
        int added = 0;
        try {
            for (String record : records) {
                // Quotation marks in the record are escaped because the record sits inside a
                // quoted string literal of the server command.
                final String answer = evaConnector.executeCommand(uci, "W $$StoreBillingInfo^ETSPRO1(\"" + MumpsHelper.escapeQuotationMarks(record) + "\")").trim();
                if (!answer.startsWith("-")) {
                    stored++;
                }
                if ("1".equals(answer)) {
                    added++;
                }
            }
        } catch (RemoteException | MumpsExecuteException e) {
            logger.log(Level.SEVERE, "eTS: Termine konnten nicht abgelegt werden", e);
            return "F:3:fatal:Die Termine konnten nicht gespeichert werden.";
        }
        return "S:" + records.size() + ":" + stored + ":" + added;
    }

    /**
     * Baut den Satz eines Termins; Patient und Praxis stehen als enthaltene Ressourcen im Termin
     * oder im Bundle.
     */
    private static String toRecord(final Element appointment, final Document document) {
        // Either lookup may return null; child() and value() accept null and give empty fields, so
        // a missing patient or practice only leaves those fields blank.
        final Element patient = first(appointment, document, "Patient");
        final Element practitioner = first(appointment, document, "PractitionerRole");
        final Element name = child(patient, "name");
        final Element address = child(patient, "address");
        // The two empty entries are the mapping and the patient number, which the server fills in.
        // Only the first name, address and identifier elements are used.
        final String[] fields = {
                value(child(appointment, "identifier"), "value"),
                value(child(appointment, "meta"), "lastUpdated"),
                value(appointment, "start"),
                value(appointment, "end"),
                value(appointment, "priority"),
                value(appointment, "status"),
                "",
                "",
                (value(name, "family") + ", " + value(name, "given")).replaceAll("^, |, $", ""),
                value(patient, "gender"),
                (value(address, "line") + " " + value(address, "postalCode") + " " + value(address, "city")).trim(),
                value(patient, "birthDate"),
                value(child(practitioner, "identifier"), "value"),
                value(child(practitioner, "organization"), "display"),
        };
        // Line breaks become spaces so that each record stays on one line. Carets in the values
        // have already been replaced in value(), so "^" separates the fields only.
        return String.join("^", fields).replace("\r", " ").replace("\n", " ");
    }

    /**
     * The order sets precedence: a resource contained in the appointment wins over one named by an
     * actor reference, which wins over the first one of that name anywhere in the document. It
     * returns null if the document has none.
     */
    private static Element first(final Element appointment, final Document document, final String name) {
        NodeList list = appointment.getElementsByTagNameNS("*", name);
        if (list.getLength() == 0) {
            final Element referenced = referenced(appointment, document, name);
            if (referenced != null) {
                return referenced;
            }
            list = document.getElementsByTagNameNS("*", name);
        }
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /**
     * Actors are tried in document order, and the first actor with a matching candidate decides.
     * Candidates are all elements of that local name in the document, including contained ones.
     */
    private static Element referenced(final Element appointment, final Document document, final String name) {
        final NodeList actors = appointment.getElementsByTagNameNS("*", "actor");
        final NodeList candidates = document.getElementsByTagNameNS("*", name);
        for (int i = 0; i < actors.getLength(); i++) {
            final String reference = value((Element) actors.item(i), "reference");
            if (reference.isEmpty()) {
                continue;
            }
            for (int j = 0; j < candidates.getLength(); j++) {
                final Element candidate = (Element) candidates.item(j);
                // A bundle entry is entry/resource/Patient, so the candidate's grandparent is the
                // entry that carries fullUrl.
                final Node resource = candidate.getParentNode();
                final Node entry = resource == null ? null : resource.getParentNode();
                final String fullUrl = entry instanceof Element ? value((Element) entry, "fullUrl") : "";
                // With the reference "Patient/123", a match is a candidate with id 123, or an
                // entry whose fullUrl equals the reference or ends in "/Patient/123".
                if (reference.equals(name + "/" + value(candidate, "id"))
                        || (!fullUrl.isEmpty() && (reference.equals(fullUrl) || fullUrl.endsWith("/" + reference)))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Only direct children are searched, and the first one with that local name is returned; a
     * null parent gives null.
     */
    private static Element child(final Element parent, final String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * FHIR-XML trägt Werte im Attribut value des gleichnamigen Kindelements.
     */
    private static String value(final Element parent, final String name) {
        final Element e = child(parent, name);
        // getAttribute gives "" when the attribute is absent, so a missing element or value
        // attribute both yield an empty field.
        return e == null ? "" : e.getAttribute("value").replace("^", " ");
    }
}
