package de.dalredor.EVAClient.module.notfall.rework.persistence.service;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.EmergencyDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.PersonalConsentRepository;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Die Klasse XMLService behinhaltet alle Methoden und Attribute, die fuer den
 * Umgang mit XML (also verschiedene Aufgaben wie z.B. die Repraesentation der
 * Datenstrukturen in XML) notwendig
 * sind.
 *
 */
public class XMLService {

    /**
     * Ein DocumentBuilderFactory, ueber den DocumentBuilder-Objekte erstellt
     * werden.
     */
    private static DocumentBuilderFactory documentBuilderFactory;
    /**
     * Ein DocumentBuilder zur Erstellung eines Document-Objekts. Siehe
     * documentBuilderFactory.
     */
    private static DocumentBuilder documentBuilder;
    /**
     * Das XML-Dokument, das gerade aus der Objektstruktur aufgebaut wird.
     */
    private static Document document;
    /**
     * Root-Knoten der Objektstruktur fuer das Notfalldatenmanagement.
     */
    private static DataTransferObject emergencyDataRootNode;
    /**
     * Root-Knoten der Objektstruktur fuer das Mediplandatenmanagement.
     */
    private static DataTransferObject mediPlanDataRootNode;
    /**
     * Root of the object structure for the medication plan consent. It is set by
     * setMediPlanConsentRootNode and read only by writeMediPlanConsentDataXML.
     */
    private static DataTransferObject mediPlanConsentRootNode;
    /**
     * Knoten, welcher der Notfalldatenstruktur hinzugefuegte Attribute enthaelt.
     */
    private static DataTransferObject emergencyDataNode;
    /**
     * Root-Knoten der Objektstruktur fuer die persoenlichen Erklaerungen.
     */
    private static DataTransferObject personalConsentRootNode;
    /**
     * Knoten, welcher den persoenlichen Erklaerungen hinzugefuegte Attribute enthaelt.
     */
    private static DataTransferObject personalConsentDataNode;
    //initial information for XML Creation
    private static String mediplanNr;
    /**
     * These fields are filled by getInfoForXMLMediplanData and passed to writeMP^EMP. If the tree
     * lacks a matching tag, the field keeps the value from an earlier call.
     */
    private static String stempel;
    private static String allergien;

    /**
     * Daten werden fuer das XML-Dokument rekursiv aus der Objektstruktur gelesen.
     * Ist parentElement null, wird der Knoten als Wurzel an das XML-Dokument
     * gehaengt, sonst an parentElement. Danach werden alle Kinder des Knotens
     * auf dieselbe Weise verarbeitet.
     * 
     * @param root Die Wurzel der Objektstruktur.
     * @param parentElement Das Parent-Element.
     */
    public static void traverseObjects(DataTransferObject root, Element parentElement) {
        /**
         * create node with specific tag name
         */
        Element currentElement = document.createElement(root.getXmlTagName());
        // The element above is never attached when this check fails, so the node is dropped
        // together with its whole subtree.
        if (!root.decideToParse()) {
            return; // Don't render invisible or disabled nodes.
        }

        /**
         * Attribute setzen, soweit nicht null
         */
        for (Map.Entry<String, JComponent> entry : root.getAttributes().entrySet()) {
            // Attributes whose parsed value is null or empty are left off, not written as empty
            // strings.
            String value = ComponentParser.parseAttribute(entry.getKey(), entry.getValue());
            if (value != null && !value.isEmpty()) {
                currentElement.setAttribute(entry.getKey(), value);
            }
        }

        // The text node is appended before the children are traversed, so any text comes before
        // the child elements.
        String formInputValue = ComponentParser.parseNode(root);
        if (formInputValue != null && !formInputValue.isEmpty()) {
            currentElement.appendChild(document.createTextNode(formInputValue));
        }

        // Handle Root case
        if (parentElement == null) {
            // The element is attached before its children are processed. The removal step at the
            // end needs getParentNode to be non-null, and for the root that parent is the
            // Document.
            document.appendChild(currentElement);
        } else {
            parentElement.appendChild(currentElement);
        }
        if (root.hasChildren()) {
            for (DataTransferObject node : root.getAllChildren()) {
                traverseObjects(node, currentElement);
            }
        }

        /*
         * Leere Elemente werden entfernt, auch wenn ihre Children-Knoten zuvor
         * alle entfernt wurden.
         */
        boolean elementHasNoChildren = currentElement.getNodeType() == Node.ELEMENT_NODE
                && currentElement.getChildNodes().getLength() == 0;
        boolean elementHasNoText = currentElement.getNodeType() == Node.TEXT_NODE
                && currentElement.getNodeValue().trim().isEmpty();

        // The empty check runs after the children were traversed, so it sees the children that
        // survived. An element with no child nodes is removed if it has no attributes. If it has
        // attributes, it is removed only when its DI_Art attribute is non-empty.
        if (elementHasNoChildren || elementHasNoText) {
            /*
             * If the element does not have Attributes, the element is empty and can be
             * removed
             */
            if (!currentElement.hasAttributes()) {
                // When this is the root, it is removed from the Document, leaving the document
                // without a root element.
                currentElement.getParentNode().removeChild(currentElement);
            } else {
                String typeAttribute = currentElement.getAttribute("DI_Art");
                if (!typeAttribute.isEmpty())
                    currentElement.getParentNode().removeChild(currentElement);
            }
        }
    }

    /**
     * gets the Mediplan number, the stamp and the allergies from the object structure
     * 
     * @param root root of the object structure
     * @param parentElement parent element
     */
    public static void getInfoForXMLMediplanData(DataTransferObject root, Element parentElement) {
        /**
         * create node with specific tag name
         */
        Element currentElement = document.createElement(root.getXmlTagName());

        if ("Mediplan_Nr".equals(root.getXmlTagName())) {
            mediplanNr = ComponentParser.parseNode(root);
        }

        if ("stempel".equals(root.getXmlTagName())) {
            stempel = ComponentParser.parseNode(root);
        }

        if ("Allergien".equals(root.getXmlTagName())) {
            allergien = ComponentParser.parseNode(root);
        }

        if (root.hasChildren()) {
            for (DataTransferObject node : root.getAllChildren()) {
                getInfoForXMLMediplanData(node, currentElement);
            }
        }
    }

    /**
     * Schreibt die Daten fuer das Notfalldatenmanagement aus der Objektstruktur
     * heraus.
     * 
     * @param evaClient evaClient
     * @return XML-Baum als String
     */
    public static String writeEmergencyDataXML(EVAClientInterface evaClient) {
        // Returns null if the root node is not set, if the date or time is unavailable, or if
        // building or serializing fails. Otherwise it returns the fixed header followed by the
        // serialized tree.
        String output = "";

        if (emergencyDataRootNode == null) {
            return null;
        } // TODO: anderer Rueckgabewert, soll "evtl nicht gefuellte Root-Node" signalisieren.

        try {
            // The xmlns and xmlns:ns2 declarations are ordinary attributes on a document that is
            // not namespace-aware, so they are written out literally.
            emergencyDataRootNode.addAttribute("NFD_Version", new JLabel("1.4.0"));
            emergencyDataRootNode.addAttribute("xmlns", new JLabel("http://ws.gematik.de/fa/nfds/common/NFDM_Common/v1.1"));
            emergencyDataRootNode.addAttribute("xmlns:ns2", new JLabel("http://ws.gematik.de/fa/nfds/NFD_Document/v1.4"));

            // The tag name carries the literal ns2 prefix. It relies on the xmlns:ns2 attribute
            // set on the same root above.
            DataTransferObject signatureNode = new DataTransferObject("ns2:SignatureArzt", null);
            signatureNode.setFormElement(new JLabel("PLATZHALTER"));
            // traverseObjects drops any node whose decideToParse is false, so this is called
            // before the node joins the tree.
            signatureNode.forceParse();
            // A save that went back to the form from its error list writes the same tree again; it keeps one placeholder.
            if (emergencyDataRootNode.hasChildren()) {
                emergencyDataRootNode.getAllChildren().removeIf(child -> "ns2:SignatureArzt".equals(child.getXmlTagName()));
            }
            emergencyDataRootNode.addChild(signatureNode);

            EmergencyDataRepository repository = EmergencyDataRepository.getInstance();

            String currentDate = DateUtility.getInstance().getCurrentDateFormatted();
            if (currentDate == null) {
                return null;
            } // TODO: anderer Rueckgabewert
            String currentTime = DateUtility.getInstance().getCurrentTimeFormatted();
            if (currentTime == null) {
                return null;
            } // TODO: anderer Rueckgabewert

            // The repository receives the same date and time values that are written into the NFD
            // attributes below.
            repository.setDateNew(currentDate);
            repository.setTimeNew(currentTime);

            // These attributes must be set before traverseObjects reads them. emergencyDataNode
            // must have been set through setEmergencyDataNode, because a NullPointerException here
            // is not caught.
            emergencyDataNode.addAttribute("NFD_letzte_Aktualisierung_date", new JLabel(currentDate));
            emergencyDataNode.addAttribute("NFD_letzte_Aktualisierung_time", new JLabel(currentTime));
            emergencyDataNode.addAttribute("ID_NFD", new JLabel("1.2.276.0.76.7.8"));

            /**
             * Einmal alles zusammenschreiben
             */
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // All write methods replace the shared static document, and traverseObjects writes
            // into whichever one was created last. Two write methods must therefore not run at the
            // same time.
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            traverseObjects(emergencyDataRootNode, null);

            /**
             * Aus dem Baum den XML String erzeugen
             */
            String header = "<?xml version='1.0' encoding='ISO-8859-15' ?>";
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-15");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            String xmlTree = writer.toString();
            output = header + xmlTree;

        } catch (IllegalArgumentException | ParserConfigurationException | TransformerException
                | TransformerFactoryConfigurationError e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler bei der Erzeugung der XML-Datei f\u00fcr das Notfalldatenmanagement", e.getMessage(), false);
            return null;
        }

        return output;
    }

    /**
     * Builds the medication plan tree only to collect Mediplan_Nr, stempel and Allergien, then
     * sends them with the patient ID, date and time to writeMP^EMP. Date and time come from the
     * caller.
     */
    public static String writeMediPlanDataXML(EVAClientInterface evaClient, String currentDate, String currentTime) {
        String output = "";
        String cmd = "";
        if (mediPlanDataRootNode == null) {
            return null;
        } // TODO: anderer Rueckgabewert, soll "evtl nicht gefuellte Root-Node" signalisieren.

        try {
            /**
             * Einmal alles zusammenschreiben
             */
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            traverseObjects(mediPlanDataRootNode, null);

            /***
             * noch einmal die relevanten Daten extrahieren
             */
            getInfoForXMLMediplanData(mediPlanDataRootNode, null);
            MediPlanDataRepository repository = MediPlanDataRepository.getInstance();

            if (currentDate == null) {
                return null;
            }

            if (currentTime == null) {
                return null;
            }

            repository.setDateNew(currentDate);
            repository.setTimeNew(currentTime);

            // The argument order must match the parameter list of writeMP^EMP: patient ID, date,
            // time, Mediplan number, allergies, stamp.
            cmd = MumpsHelper.buildMumpsCall("D writeMP^EMP",
                    new Object[]{evaClient.getPatientID(), currentDate, currentTime, mediplanNr, allergien, stempel});
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
        } catch (MumpsExecuteException | RemoteException ex) {
            // A failed MUMPS call is logged, and the method returns null.
            evaClient.getLogger().log(Level.SEVERE, "writeMP: " + evaClient.getPatientID(), ex);
            return null;
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(XMLService.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

        return output;
    }

    /**
     * Schreibt die Daten der persoenlichen Erklaerungen fuer das
     * Notfalldatenmanagement aus der Objektstruktur heraus.
     * 
     * @param evaClient EvaClient-Klasse
     * @return XML-Baum als String
     */
    public static String writePersonalConsentDataXML(EVAClientInterface evaClient) {
        String output = "";

        if (personalConsentRootNode == null) {
            return null;
        } // TODO: anderer Rueckgabewert, soll "evtl nicht gefuellte Root-Node" signalisieren.

        try {

            //TODO: get global parameter => Information for the Namespace
            personalConsentRootNode.addAttribute("DPE_Version", new JLabel("1.1.0"));
            personalConsentRootNode.addAttribute("xmlns",
                    new JLabel("http://ws.gematik.de/fa/nfds/common/NFDM_Common/v1.1"));
            personalConsentRootNode.addAttribute("xmlns:ns2",
                    new JLabel("http://ws.gematik.de/fa/nfds/DPE_Document/v1.1"));

            PersonalConsentRepository personalConsentRepository = PersonalConsentRepository.getInstance();
            String currentDate = DateUtility.getInstance().getCurrentDateFormatted();
            if (currentDate == null) {
                return null;
            } // TODO: anderer Rueckgabewert
            String currentTime = DateUtility.getInstance().getCurrentTimeFormatted();
            if (currentTime == null) {
                return null;
            } // TODO: anderer Rueckgabewert

            personalConsentRepository.setDateNew(currentDate);
            personalConsentRepository.setTimeNew(currentTime);

            // personalConsentDataNode must have been set through setPersonalConsentDataNode before
            // this call. These attributes must be in place before traverseObjects runs.
            personalConsentDataNode.addAttribute("DPE_letzte_Aktualisierung_time", new JLabel(currentTime));
            personalConsentDataNode.addAttribute("DPE_letzte_Aktualisierung_date", new JLabel(currentDate));
            /**
             * Einmal alles zusammenschreiben
             */
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            traverseObjects(personalConsentRootNode, null);

            /**
             * Aus dem Baum den XML String erzeugen
             */
            String header = "<?xml version='1.0' encoding='ISO-8859-15' ?>";
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-15");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            String xmlTree = writer.toString();
            output = header + xmlTree;

        } catch (IllegalArgumentException | ParserConfigurationException | TransformerException
                | TransformerFactoryConfigurationError e) {
            TILog.getInstance().writeToLog("SEVERE",
                    "Fehler bei der Erzeugung der XML-Datei f\u00fcr das Notfalldatenmanagement (pers. Erkl\u00e4rungen)",
                    e.getMessage(), false);
            return null;
        }

        return output;
    }

    /**
     * Same flow as writePersonalConsentDataXML, but date and time come from the caller. Only a
     * default xmlns is added, and the header declares standalone='yes'.
     */
    public static String writeMediPlanConsentDataXML(EVAClientInterface evaClient, String currentDate,
            String currentTime) {
        String output = "";

        if (mediPlanConsentRootNode == null) {
            return null;
        } // TODO: anderer Rueckgabewert, soll "evtl nicht gefuellte Root-Node" signalisieren.

        try {

            // This is set as a plain attribute, so it is written literally into the output.
            mediPlanConsentRootNode.addAttribute("xmlns",
                    new JLabel("http://ws.gematik.de/fa/amtss/AMTS_Einwilligung_Document/v1.0"));

            if (currentDate == null) {
                return null;
            }

            if (currentTime == null) {

                return null;
            }

            MediPlanConsentRepository repository = MediPlanConsentRepository.getInstance();
            repository.setDateNew(currentDate);
            repository.setTimeNew(currentTime);

            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();

            traverseObjects(mediPlanConsentRootNode, null);

            /**
             * Aus dem Baum den XML String erzeugen
             */
            String header = "<?xml version='1.0' encoding='ISO-8859-15' standalone='yes'?>";
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-15");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            String xmlTree = writer.toString();
            output = header + xmlTree;

        } catch (IllegalArgumentException | ParserConfigurationException | TransformerException
                | TransformerFactoryConfigurationError e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler bei der Erzeugung der XML-Datei f\u00fcr das eMP (Einwilligung)",
                    e.getMessage(), false);
            return null;
        }

        return output;
    }

    /**
     * Diese Methode loescht die XML-Namespaces.
     * 
     * @param evaClient evaClient
     * @param xmlWithNamespaces XML mit Namespaces.
     * @return XML-String ohne Namespaces.
     */
    public static String stripNamespaces(EVAClientInterface evaClient, String xmlWithNamespaces) {
        // @formatter:off
        String xmlNamespaceRemovalSource = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>"
                + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"xml\" indent=\"yes\" />"
                + "<xsl:template match=\"*\">"
                + "<xsl:element name=\"{local-name(.)}\">"
                + "<xsl:apply-templates select=\"@* | node()\" />"
                + "</xsl:element>"
                + "</xsl:template>"
                + "<xsl:template match=\"@*\">"
                + "<xsl:attribute name=\"{local-name(.)}\">"
                + "<xsl:value-of select=\".\" />"
                + "</xsl:attribute>"
                + "</xsl:template>"
                + "</xsl:stylesheet>";
        // @formatter:on

        StringWriter stringWriter = new StringWriter();
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // Keine externen DTDs oder Stylesheets aus dem uebergebenen XML nachladen
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer xmlNamespaceRemovalTransformer = transformerFactory
                    .newTransformer(new StreamSource(new StringReader(xmlNamespaceRemovalSource)));
            xmlNamespaceRemovalTransformer.transform(new StreamSource(new StringReader(xmlWithNamespaces)),
                    new StreamResult(stringWriter));
        } catch (TransformerException ex) {
            TILog.getInstance().writeToLog("SEVERE", "XML-Namespaces konnten nicht entfernt werden", ex.getMessage(), false);
            return null;
        }
        return stringWriter.toString();
    }

    /**
     * Extrahiere den gegebenen NFD-Dokument-Anhang.
     * 
     * @param cData Base64-Elemente des Attachments.
     * @return Gibt den decodierten XML-String zurueck, als UTF-8 gelesen, wenn
     *         die XML-Deklaration dies angibt, sonst als ISO-8859-15.
     */
    public static String decodeXml(String cData) {
        // Base64.getDecoder() is the basic decoder and rejects line breaks, so all whitespace is
        // removed first. Input that is still not valid Base64 throws IllegalArgumentException.
        cData = cData.replaceAll("\\s", "");
        // The first pass reads the bytes as ISO-8859-15. That charset maps every byte to a
        // character, so the ASCII declaration can always be inspected.
        byte[] base64Bytes = Base64.getDecoder().decode(cData.getBytes(Charset.forName("ISO-8859-15")));
        String xml = new String(base64Bytes, Charset.forName("ISO-8859-15"));

        // Check if it is UTF-8 and decode accordingly
        Pattern pattern = Pattern.compile("(<\\?xml){1}.{0,}.(\\?>){1}");
        Matcher matcher = pattern.matcher(xml);
        boolean isUtf8 = false;
        if (matcher.find() && matcher.group(0) != null) {
            // This is case-insensitive. For example, encoding="UTF-8" matches, and a two-byte
            // sequence such as 0xC3 0xA4 is then read as one character instead of two.
            if (matcher.group(0).toLowerCase().contains("utf-8")) {
                isUtf8 = true;
            }
        }
        if (isUtf8) {
            // The Base64 text is ASCII, so decoding it again yields the same bytes. Only the
            // charset used to build the string changes.
            base64Bytes = Base64.getDecoder().decode(cData.getBytes(Charset.forName("UTF-8")));
            xml = new String(base64Bytes, Charset.forName("UTF-8"));
        }
        return xml;
    }

    /**
     * Setzt den Root-Node der Baumstruktur fuer das Notfalldatenmanagement.
     * 
     * @param rootNode RootNode der Baumstruktur fuer das Notfalldatemanagement
     */
    public static void setEmergencyDataRootNode(DataTransferObject rootNode) {
        emergencyDataRootNode = rootNode;
    }

    /**
     * Setzt den Root-Node der Baumstruktur fuer das Mediplandatenmanagement.
     * 
     * @param rootNode RootNode der Baumstruktur fuer das Mediplandatenmanagement
     */
    public static void setMediPlanDataRootNode(DataTransferObject rootNode) {
        mediPlanDataRootNode = rootNode;
    }

    /**
     * Setzt den Root-Node der Baumstruktur fuer die persoenlichen Erklaerungen.
     * 
     * @param rootNode RootNode der Baumstruktur fuer die pers. Erklaerungen
     */
    public static void setPersonalConsentRootNode(DataTransferObject rootNode) {
        personalConsentRootNode = rootNode;
    }

    /**
     * Methode, welche den Knoten setzt, auf dessen Attribute die Aenderungen in der
     * Objektstruktur geschrieben werden koennen,
     * 
     * @param passedEmergencyDataNode EmergencyDataNode
     */
    public static void setEmergencyDataNode(DataTransferObject passedEmergencyDataNode) {
        emergencyDataNode = passedEmergencyDataNode;
    }

    /**
     * Methode, welche den Knoten setzt, auf dessen Attribute die Aenderungen in der
     * Objektstruktur geschrieben werden koennen,
     * 
     * @param passedPersonalConsentDataNode PersonalConsentDataNode
     */
    public static void setPersonalConsentDataNode(DataTransferObject passedPersonalConsentDataNode) {
        personalConsentDataNode = passedPersonalConsentDataNode;
    }

    /**
     * Sets the root node of the object structure for the medication plan consent.
     */
    public static void setMediPlanConsentRootNode(DataTransferObject rootNode) {
        mediPlanConsentRootNode = rootNode;
    }
}
