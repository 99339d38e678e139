/*
 * Pulls selected values out of an XML metadata attachment of a message and returns them as a map
 * from integer field keys to strings, choosing the attachment and the XPath queries by the
 * message's service type. parse first consults a shared LimitedCache keyed by the bean ID, then
 * calls lookUpBackingFile to find and parse the matching attachment, runs the per-type queries and
 * stores the filled map in the cache before returning it. Every cache access is synchronized on
 * the cache object, but lookup and parsing run outside that lock, so two threads may parse the
 * same bean at once and both store a result. A message without a matching attachment yields an
 * empty map that is not cached.
 */
package de.dalredor.EVAClient.kvconnect.data.misc;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.fields.BackingFileFields;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import de.dalredor.EVAClient.module.kim.data.misc.DOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Diese Klasse enthält statische Methoden um die aus Metadatendateien in E-Mails gewonnen Daten zur Verfügung zu stellen.
 *
 */
public class BackingFileParser {

    // Cache um wiederholtes xml-Parsing zu vermeiden
    private static final LimitedCache<Long, Map<Integer, String>> cache = new LimitedCache<>();

    /**
     * Returns the extracted values for bean, served from the cache when its ID was stored before.
     * The key set differs per service type and comes from the BackingFileFields constants, which
     * callers use to read the map. String XPath results are never null: a missing node evaluates
     * to the empty string, so absent data mostly appears as "" rather than as a missing key,
     * except where a put is guarded by an emptiness check or a name loop finds no matching child
     * element.
     */
    public static Map<Integer, String> parse(AbstractBean bean) throws IOException {

        // Checken ob im Cache vorhanden
        synchronized (cache) {
            // contains and get share one synchronized block so that no put from another thread can
            // overwrite this entry's slot between the check and the read.
            if (cache.contains(bean.getID())) {
                return cache.get(bean.getID());
            }
        }

        // Das Document der Metadaten-Datei holen

        Document dom = lookUpBackingFile(bean);
        // lookUpBackingFile returns null both when no attachment matches and when every candidate
        // failed to parse; either way the caller gets an empty map. Because nothing is cached in
        // this case, the next call scans the attachments again.
        if (dom == null) {
            KVConnect.logger.log(Level.INFO, "Mail-ID " + bean.getID() + ": Keine Metadatendatei vorhanden");
            // Collections.emptyMap is immutable, unlike the HashMaps returned below; those are
            // cached, so the same map instance is handed to every later caller for this ID.
            return Collections.emptyMap();
        }

        // xPath vorbereiten
        XPath xpath = XPathFactory.newInstance().newXPath();

        // xPath nach Service-Typ zusammensetzen
        switch (bean.getServiceType()) {
            case eArztbrief: {

                Map<Integer, String> arztbriefValues = new HashMap<>(20);

                // One try covers all queries of this branch, so a failing expression skips every
                // later query; the partly filled map is still cached and returned below.
                try {

                    // Document-title (Dokumenten-Typ)
                    XPathExpression expr = xpath.compile("/ClinicalDocument/title/text()");
                    // With XPathConstants.STRING the result is the string value of the first
                    // matching node, or "" when nothing matches, so String.valueOf only converts
                    // the returned String.
                    Object obj = expr.evaluate(dom, XPathConstants.STRING);
                    arztbriefValues.put(BackingFileFields.eArztbrief.TITLE, String.valueOf(obj));

                    // Effective time (Document creationTime)
                    expr = xpath.compile("/ClinicalDocument/effectiveTime/@value");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    arztbriefValues.put(BackingFileFields.eArztbrief.TIME, String.valueOf(obj));

                    // assignedAuthor
                    expr = xpath.compile("/ClinicalDocument/author/assignedAuthor/id[@root='1.2.276.0.76.4.16']/@extension");
                    // Only the author id whose root attribute equals the fixed identifier is used;
                    // its extension attribute becomes the LANR value.
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    arztbriefValues.put(BackingFileFields.eArztbrief.AUTHOR_LANR, String.valueOf(obj));

                    expr = xpath.compile("/ClinicalDocument/author/assignedAuthor/assignedPerson/name");
                    NodeList ndl = (NodeList) expr.evaluate(dom, XPathConstants.NODESET);
                    // Only the first name element is read. Its child elements are matched by exact
                    // node name, text and whitespace nodes fall through, and if a child such as
                    // given appears twice the later one overwrites the earlier.
                    if (ndl.getLength() != 0) {
                        NodeList cns = ndl.item(0).getChildNodes();
                        for (int n = 0; n < cns.getLength(); n++) {
                            org.w3c.dom.Node node = cns.item(n);
                            if ("prefix".equals(node.getNodeName())) {
                                arztbriefValues.put(BackingFileFields.eArztbrief.AUTHOR_PREFIX_NAME, node.getTextContent());
                            } else if ("given".equals(node.getNodeName())) {
                                arztbriefValues.put(BackingFileFields.eArztbrief.AUTHOR_GIVEN_NAME, node.getTextContent());
                            } else if ("family".equals(node.getNodeName())) {
                                arztbriefValues.put(BackingFileFields.eArztbrief.AUTHOR_FAMILY_NAME, node.getTextContent());
                            }
                        }
                    }

                    expr = xpath.compile("/ClinicalDocument/author/assignedAuthor/representedOrganization/name");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    // Filled from the author's organisation first; the custodian query below
                    // overrides it when that yields a non-empty name, so the custodian
                    // organisation takes precedence.
                    arztbriefValues.put(BackingFileFields.eArztbrief.ORGANISATION_NAME, String.valueOf(obj));

                    // custodian
                    expr = xpath.compile("/ClinicalDocument/custodian/assignedCustodian/representedCustodianOrganization/name");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    // The guard keeps the author's organisation name when the custodian has none.
                    if (!String.valueOf(obj).isEmpty())
                        arztbriefValues.put(BackingFileFields.eArztbrief.ORGANISATION_NAME, String.valueOf(obj));

                    expr = xpath.compile("/ClinicalDocument/custodian/assignedCustodian/representedCustodianOrganization/id[@root='1.2.276.0.76.4.17']/@extension");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    arztbriefValues.put(BackingFileFields.eArztbrief.ORGANISATION_BSNR, String.valueOf(obj));

                    // informationRecipient
                    {   // PRCP
                        // Primary recipient (typeCode PRCP); only the recipient id with the fixed
                        // root attribute contributes the BSNR, "" otherwise.
                        expr = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/informationRecipient/id[@root='1.2.276.0.76.4.17']/@extension");
                        obj = expr.evaluate(dom, XPathConstants.STRING);
                        arztbriefValues.put(BackingFileFields.eArztbrief.PRCP_BSNR, String.valueOf(obj));

                        expr = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/informationRecipient/name");
                        ndl = (NodeList) expr.evaluate(dom, XPathConstants.NODESET);
                        // Same name handling as for the author: first name element only, later
                        // duplicate children win.
                        if (ndl.getLength() != 0) {
                            NodeList cns = ndl.item(0).getChildNodes();
                            for (int n = 0; n < cns.getLength(); n++) {
                                Node node = cns.item(n);
                                if ("prefix".equals(node.getNodeName())) {
                                    arztbriefValues.put(BackingFileFields.eArztbrief.PRCP_PREFIX_NAME, node.getTextContent());
                                } else if ("given".equals(node.getNodeName())) {
                                    arztbriefValues.put(BackingFileFields.eArztbrief.PRCP_GIVEN_NAME, node.getTextContent());
                                } else if ("family".equals(node.getNodeName())) {
                                    arztbriefValues.put(BackingFileFields.eArztbrief.PRCP_FAMILY_NAME, node.getTextContent());
                                }
                            }
                        }

                        // Collects every mailto telecom value of the primary recipient; each one
                        // ending in the fixed domain suffix, compared case-insensitively, is
                        // stored, so with several matches the last one in document order is kept.
                        expr = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/telecom[starts-with(@value,'mailto:')]/@value");
                        ndl = (NodeList) expr.evaluate(dom, XPathConstants.NODESET);
                        for (int i = 0; i < ndl.getLength(); i++) {
                            Node node = ndl.item(i);
                            if (node.getNodeValue().toLowerCase().endsWith("@kv-safenet.de")) {
                                // substring(7) drops the "mailto:" prefix, which the XPath filter
                                // guarantees and which is exactly seven characters, so
                                // "mailto:x@y" becomes "x@y".
                                arztbriefValues.put(BackingFileFields.eArztbrief.PRCP_KV_ADDRESS, node.getNodeValue().substring(7));
                            }
                        }
                        // Falls back to the telecom entries of receivedOrganization only when the
                        // recipient itself gave no matching address; a value stored by the first
                        // pass is never replaced.
                        if (null == arztbriefValues.get(BackingFileFields.eArztbrief.PRCP_KV_ADDRESS)) {
                            expr = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/receivedOrganization/telecom[starts-with(@value,'mailto:')]/@value");
                            ndl = (NodeList) expr.evaluate(dom, XPathConstants.NODESET);
                            for (int i = 0; i < ndl.getLength(); i++) {
                                Node node = ndl.item(i);
                                if (node.getNodeValue().toLowerCase().endsWith("@kv-safenet.de")) {
                                    arztbriefValues.put(BackingFileFields.eArztbrief.PRCP_KV_ADDRESS, node.getNodeValue().substring(7));
                                }
                            }
                        }
                    } // PRCP

                    {   // TRC
                        // Copy recipients (typeCode TRC) are joined into one string with one entry
                        // per name element, each formatted as "prefix given family;".
                        expr = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='TRC']/intendedRecipient/informationRecipient/name");
                        ndl = (NodeList) expr.evaluate(dom, XPathConstants.NODESET);
                        StringBuilder trc = new StringBuilder();
                        for (int i = 0; i < ndl.getLength(); i++) {
                            String prefix = "";
                            String given = "";
                            String family = "";
                            NodeList cns = ndl.item(i).getChildNodes();
                            for (int n = 0; n < cns.getLength(); n++) {
                                Node node = cns.item(n);
                                if ("prefix".equals(node.getNodeName())) {
                                    prefix = node.getTextContent();
                                } else if ("given".equals(node.getNodeName())) {
                                    given = node.getTextContent();
                                } else if ("family".equals(node.getNodeName())) {
                                    family = node.getTextContent();
                                }
                            }
                            // Trimming applies to the whole formatted entry, so missing leading
                            // parts vanish while gaps in the middle stay: given "Anna" and family
                            // "Berg" without prefix give " Anna Berg;" trimmed to "Anna Berg;",
                            // and a name with no parts becomes ";".
                            trc.append(String.format("%s %s %s;", prefix, given, family).trim());
                        }
                        // Requires more than three characters, which drops results made only of up
                        // to three empty entries, such as ";" or ";;;"; four empty entries ";;;;"
                        // would pass.
                        if (trc.length() > 3)
                            arztbriefValues.put(BackingFileFields.eArztbrief.TRC_RECIPIENTS, trc.toString());
                    }

                    // recordTarget
                    expr = xpath.compile("/ClinicalDocument/recordTarget/patientRole/id[@root='1.2.276.0.76.4.1' or @root='1.2.276.0.76.4.8']/@extension");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    // Stored only when an id with one of the two accepted root attributes has a
                    // non-empty extension, so PATIENT_KVNR may be absent from the map.
                    if (!String.valueOf(obj).isEmpty())
                        arztbriefValues.put(BackingFileFields.eArztbrief.PATIENT_KVNR, String.valueOf(obj));

                    expr = xpath.compile("/ClinicalDocument/recordTarget/patientRole/patient/name");
                    ndl = (NodeList) expr.evaluate(dom, XPathConstants.NODESET);
                    // Only given and family of the first patient name are taken; unlike for author
                    // and recipient, a prefix is not read here.
                    if (ndl.getLength() != 0) {
                        NodeList cns = ndl.item(0).getChildNodes();
                        for (int n = 0; n < cns.getLength(); n++) {
                            Node node = cns.item(n);
                            if ("given".equals(node.getNodeName())) {
                                arztbriefValues.put(BackingFileFields.eArztbrief.PATIENT_GIVEN_NAME, node.getTextContent());
                            } else if ("family".equals(node.getNodeName())) {
                                arztbriefValues.put(BackingFileFields.eArztbrief.PATIENT_FAMILY_NAME, node.getTextContent());
                            }
                        }
                    }

                    // administrativeGenderCode
                    expr = xpath.compile("/ClinicalDocument/recordTarget/patientRole/patient/administrativeGenderCode/@code");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    String genderCode = String.valueOf(obj);
                    // Maps the gender code to a one-letter form: UN becomes U, F becomes W, M
                    // stays M and any other code becomes "". A missing attribute already yields
                    // "".
                    if ((null != genderCode) && !genderCode.isEmpty()) {

                        switch (genderCode) {
                            case "UN":
                                genderCode = "U";
                                break;
                            case "F":
                                genderCode = "W";
                                break;
                            case "M":
                                genderCode = "M";
                                break;
                            default:
                                genderCode = "";
                        }
                    }

                    // Put unconditionally, so PATIENT_GENDER_CODE is always present, possibly as
                    // "".
                    arztbriefValues.put(BackingFileFields.eArztbrief.PATIENT_GENDER_CODE, genderCode);

                    expr = xpath.compile("/ClinicalDocument/recordTarget/patientRole/patient/birthTime/@value");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    arztbriefValues.put(BackingFileFields.eArztbrief.PATIENT_BIRTH_TIME, String.valueOf(obj));

                    // addr
                    expr = xpath.compile("/ClinicalDocument/recordTarget/patientRole/addr");
                    ndl = (NodeList) expr.evaluate(dom, XPathConstants.NODESET);
                    // Only the first addr element is read; its streetName, houseNumber, postalCode
                    // and city children fill the address keys, a later duplicate child overwriting
                    // an earlier one.
                    if (ndl.getLength() != 0) {
                        NodeList cns = ndl.item(0).getChildNodes();
                        for (int n = 0; n < cns.getLength(); n++) {
                            Node node = cns.item(n);
                            if ("streetName".equals(node.getNodeName())) {
                                arztbriefValues.put(BackingFileFields.eArztbrief.PATIENT_STREET_NAME, node.getTextContent());
                            } else if ("houseNumber".equals(node.getNodeName())) {
                                arztbriefValues.put(BackingFileFields.eArztbrief.PATIENT_HOUSE_NUMBER, node.getTextContent());
                            } else if ("postalCode".equals(node.getNodeName())) {
                                arztbriefValues.put(BackingFileFields.eArztbrief.PATIENT_POSTAL_CODE, node.getTextContent());
                            } else if ("city".equals(node.getNodeName())) {
                                arztbriefValues.put(BackingFileFields.eArztbrief.PATIENT_CITY, node.getTextContent());
                            }
                        }
                    }
                } catch (XPathExpressionException e) {
                    KVConnect.logger.log(Level.WARNING, "Mail-ID " + bean.getID() + ": Metadatendatei fehhlerhaft", e);
                }

                // Caching also happens after an XPath failure, so a partly filled map is served
                // for this ID until it is pushed out of the cache.
                synchronized (cache) {
                    cache.put(bean.getID(), arztbriefValues);
                }
                return arztbriefValues;
            }

            // Each field comes from the V attribute of a child of the einlieferung root, "" when
            // that attribute is absent.
            case OneClick: {

                /*
                    Objekt Füllen: (Key)
                        0: version
                        1: bsnr
                        2: testdaten
                        3: lieferungs_zeitpunkt
                        4: quartal
                        5: vollständig
                        6: anhang
                 */
                Map<Integer, String> oneClickValues = new HashMap<>(7);

                // As in the branch above, one try covers all queries: an exception leaves the
                // remaining keys unset but the map is still cached.
                try {

                    XPathExpression expr = xpath.compile("/einlieferung/version/@V");
                    Object obj = expr.evaluate(dom, XPathConstants.STRING);
                    oneClickValues.put(BackingFileFields.OneClick.VERSION, String.valueOf(obj));

                    expr = xpath.compile("/einlieferung/bsnr/@V");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    oneClickValues.put(BackingFileFields.OneClick.BSNR, String.valueOf(obj));

                    expr = xpath.compile("/einlieferung/testdaten/@V");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    oneClickValues.put(BackingFileFields.OneClick.TESTDATEN, String.valueOf(obj));

                    expr = xpath.compile("/einlieferung/lieferungs_zeitpunkt/@V");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    oneClickValues.put(BackingFileFields.OneClick.LIEFERUNGS_ZEITPUNKT, String.valueOf(obj));

                    expr = xpath.compile("/einlieferung/quartal/@V");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    oneClickValues.put(BackingFileFields.OneClick.QUARTAL, String.valueOf(obj));

                    expr = xpath.compile("/einlieferung/vollstaendig/@V");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    oneClickValues.put(BackingFileFields.OneClick.VOLLSTAENDIG, String.valueOf(obj));

                    // Anhänge separieren
                    StringBuilder sb = new StringBuilder();
                    expr = xpath.compile("/einlieferung/anhang/@V");
                    NodeList ndl = (NodeList) expr.evaluate(dom, XPathConstants.NODESET);
                    // Every anhang V attribute is appended with a trailing separator, so two
                    // attachments "a.xml" and "b.xml" give "a.xml;b.xml;", and none gives "".
                    for (int i = 0; i < ndl.getLength(); i++) {
                        sb.append(ndl.item(i).getNodeValue()).append(';');
                    }
                    oneClickValues.put(BackingFileFields.OneClick.ANHANG, sb.toString());
                } catch (XPathExpressionException e) {
                    KVConnect.logger.log(Level.WARNING, "Mail-ID " + bean.getID() + ": Metadatendatei fehlerhaft", e);
                }
                synchronized (cache) {
                    cache.put(bean.getID(), oneClickValues);
                }
                return oneClickValues;
            }
            // The three types share one file layout with root begleitdatei and are located the
            // same way by lookUpBackingFile.
            case eDMP:
            case eHKS:
            case FEK: {

                /*
                    Objekt Füllen: (Key)
                        0: Erstellungsdatum-Datei
                        1: archiv name
                        2: archiv von-bis
                 */
                Map<Integer, String> archiveValues = new HashMap<>(3);

                try {

                    XPathExpression expr = xpath.compile("/begleitdatei/erstellungsdatum-datei/@V");
                    Object obj = expr.evaluate(dom, XPathConstants.STRING);
                    archiveValues.put(BackingFileFields.eDMP.ERSTELLUNGSDATUM, String.valueOf(obj));

                    expr = xpath.compile("/begleitdatei/archive/archiv");
                    // The node list is only used for its count; each archive is then read with
                    // positional queries.
                    NodeList ndl = (NodeList) expr.evaluate(dom, XPathConstants.NODESET);
                    StringBuilder archiveNames = new StringBuilder();
                    StringBuilder timeRanges = new StringBuilder();
                    // Runs from 1 to the count because XPath positions start at 1, so archiv[1] is
                    // the first archive element.
                    for (int i = 1; i <= ndl.getLength(); i++) {
                        String archName = "";
                        String von = "";
                        String bis = "";
                        expr = xpath.compile(String.format("/begleitdatei/archive/archiv[%d]/name/@V", i));
                        obj = expr.evaluate(dom, XPathConstants.STRING);
                        if (null != obj) {
                            archName = String.valueOf(obj);
                        }
                        expr = xpath.compile(String.format("/begleitdatei/archive/archiv[%d]/verzeichnis/zeitraum/von/@V", i));
                        obj = expr.evaluate(dom, XPathConstants.STRING);
                        if (null != obj) {
                            von = String.valueOf(obj);
                        }
                        expr = xpath.compile(String.format("/begleitdatei/archive/archiv[%d]/verzeichnis/zeitraum/bis/@V", i));

                        obj = expr.evaluate(dom, XPathConstants.STRING);
                        if (null != obj) {
                            bis = String.valueOf(obj);
                        }

                        // Each archive adds one entry to both strings even when its values are
                        // empty, so the n-th name and the n-th range belong together: two archives
                        // give "A;B;" and "v1,b1;v2,b2;", and an archive without a range adds
                        // ",;".
                        archiveNames.append(archName).append(";");
                        timeRanges.append(von).append(",").append(bis).append(";");
                    }
                    archiveValues.put(BackingFileFields.eDMP.ARCHIV_KONKATENATION, archiveNames.toString());
                    archiveValues.put(BackingFileFields.eDMP.ZEITRAUM_KONKATENATION, timeRanges.toString());
                } catch (XPathExpressionException e) {
                    KVConnect.logger.log(Level.WARNING, "Mail-ID " + bean.getID() + ": Metadatendatei fehlerhaft", e);
                }
                synchronized (cache) {
                    cache.put(bean.getID(), archiveValues);
                }
                return archiveValues;
            }
            // The queries here start with //, so each reads the first matching element anywhere in
            // the document, whatever the root element is.
            case DaleUV: {

                /*
                    Objekt Füllen: (Key)
                        0: Absender
                        1: Empfänger
                        2: DatenTyp
                        3: Typ UV7 oder UV7OP
                        4: Version
                        5: Erstellungsdatum
                        6: letzte Bearbeitung
                        7: Rechnungstyp ambulant / stationär (A / P)
                        8: Fallnummer
                        9: StandardBefüllungsdatei (in zip) zugehörig
                 */
                Map<Integer, String> daleUvValues = new HashMap<>(11);

                try {

                    // Daten aus unh
                    XPathExpression expr = xpath.compile("//unh/unh_2/text()");
                    Object obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.UNH_2_NTYP_VERSION, String.valueOf(obj));

                    // Daten aus unb
                    expr = xpath.compile("//unb/unb_4/text()");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.UNB_4_DATUM, String.valueOf(obj));

                    expr = xpath.compile("//unb/unb_5/text()");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.UNB_5_UHRZEIT, String.valueOf(obj));

                    // Daten aus uvt
                    expr = xpath.compile("normalize-space(concat(//uvt/uvt_1/uvt_1_1, ' ', //uvt/uvt_1/uvt_1_2, ' ', //uvt/uvt_1/uvt_1_3))");
                    // concat joins the three name parts with blanks and normalize-space collapses
                    // repeated and outer blanks, so parts "A", "" and "C" give "A C", and three
                    // empty parts give "".
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.UVT_1_NAME, String.valueOf(obj));

                    expr = xpath.compile("//uvt/uvt_2/text()");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.UVT_2_IK, String.valueOf(obj));

                    expr = xpath.compile("//uvt/uvt_3/text()");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.UVT_3_DATUM, String.valueOf(obj));

                    expr = xpath.compile("//uvt/uvt_4/text()");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.UVT_4_UNFALLTAG, String.valueOf(obj));

                    // Daten aus vin
                    expr = xpath.compile("//vin/vin_1/text()");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.VIN_1_NACHNAME, String.valueOf(obj));

                    expr = xpath.compile("//vin/vin_2/text()");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.VIN_2_VORNAME, String.valueOf(obj));

                    expr = xpath.compile("//vin/vin_9/text()");
                    obj = expr.evaluate(dom, XPathConstants.STRING);
                    daleUvValues.put(BackingFileFields.DaleUV.VIN_9_GEBURTSDATUM, String.valueOf(obj));

                } catch (XPathExpressionException e) {
                    KVConnect.logger.log(Level.WARNING, "Mail-ID " + bean.getID() + ": Metadatendatei fehlerhaft", e);
                }
                synchronized (cache) {
                    cache.put(bean.getID(), daleUvValues);
                }
                return daleUvValues;
            }
            // No values are extracted for these three types; lookUpBackingFile returns null for
            // them, so with the shown lookup they end at the empty-map return above.
            case LDTBefund:
                break;
            case eNachricht:
                break;
            case QSPB:
                break;
        }

        // Reached only when a document was found but no branch of the switch returns for the
        // service type.
        throw new IOException("Mail-ID " + bean.getID() + ": Metadatendatei konnte nicht eingelesen werden");
    }


    /**
     * Findet die Metadaten-Datei unter allen Anhängen.
     *
     * @param bean Die Nachricht. Enthaelt gegebenfalls die Metadaten-Datei als Anhang
     * @return Das XML-Document der Metadaten-Datei oder {@code null} wenn keine vorhanden
     * @throws IOException Wenn es nicht geklappt hat
     */
    private static Document lookUpBackingFile(AbstractBean bean) throws IOException {

        // Attachments are checked in list order and the first one accepted for the service type is
        // returned.
        for (AbstractBean.Document document : bean.getDocuments()) {
            try {

                switch (bean.getServiceType()) {

                    case OneClick: {
                        // OneClick identifies the file by name only, ignoring case; a match ends
                        // the search, and if its data is null, null is returned without examining
                        // further attachments.
                        if (document.getFileName().equalsIgnoreCase("begleitdatei.xml")) {
                            byte[] data = document.getData();
                            if (data != null)
                                return DOMParser.parse(data);
                            else
                                return null;
                        }
                        break;
                    } // OneClick

                    case DaleUV: {
                        // Every .xml attachment is parsed until one whose root element name ends
                        // with "_file" is found; other XML attachments are skipped.
                        if (document.getFileName().toLowerCase().endsWith(".xml")) {
                            byte[] data = document.getData();
                            if (data != null) {
                                Document dom = DOMParser.parse(data);
                                if (dom.getDocumentElement().getNodeName().endsWith("_file")) {
                                    return dom;
                                }
                            }
                        }
                        break;
                    } // Dale UV

                    case eArztbrief: {
                        if (document.getFileName().toLowerCase().endsWith(".xml")) {
                            byte[] data = document.getData();
                            if (data != null) {
                                Document dom = DOMParser.parse(data);
                                // Accepts the first .xml attachment whose root element is
                                // ClinicalDocument, compared ignoring case.
                                if (dom.getDocumentElement().getNodeName().equalsIgnoreCase("ClinicalDocument")) {
                                    return dom;
                                }
                            }
                        }
                        break;
                    } // eArztbrief

                    case eDMP:
                    case eHKS:
                    case FEK: {
                        // The first .idx attachment decides: it is returned if its root name ends
                        // with "bgl:begleitdatei", otherwise null is returned and later
                        // attachments are not examined. getNodeName includes the namespace prefix,
                        // so the check relies on the file using the bgl prefix.
                        if (document.getFileName().toLowerCase().endsWith(".idx")) {
                            byte[] data = document.getData();
                            if (data != null) {
                                Document dom = DOMParser.parse(data);
                                if (dom.getDocumentElement().getNodeName().endsWith("bgl:begleitdatei")) {
                                    return dom;
                                }
                            }
                            return null;
                        }
                        break;
                    } // eDMP, eHKS, FEK

                    // For these types the loop passes over every attachment and the method ends
                    // with null.
                    case eNachricht:
                        break; // Metadatendatei nicht notwendig

                    case LDTBefund:
                        break;

                    case QSPB:
                        break;

                    // Any other service type is logged and answered with null at the first
                    // attachment; with no attachments the loop body never runs and nothing is
                    // logged.
                    default: {
                        KVConnect.logger.log(Level.INFO, "Mail-ID " + bean.getID() + ": Der Service-Typ " + bean.getServiceType() + " wird nicht unterstützt");
                        return null;
                    }
                }

            } catch (IOException | SAXException | ParserConfigurationException e) {
                // A parse error only skips this attachment; the loop continues with the next one.
                KVConnect.logger.log(Level.WARNING, "Mail-ID " + bean.getID() + ": Fehler beim Parsen einen XML-Datei", e);
            }
        }

        // No attachment was accepted, or the message has none.
        return null;
    }


    /**
     * Ein kleiner Cache der die letzen <code>N</code> Werte speichert.
     */
    @SuppressWarnings({"JavaDoc", "SameParameterValue"})
    protected static class LimitedCache<K, V> {

        // Capacity used by the no-argument constructor, which is how parse's cache is created.
        protected static final int DEFAULT_MAXSIZE = 100;

        private int maxsize;
        // Next slot to overwrite once the list is full. It starts at 0, the slot of the first
        // entry added, so overwriting follows insertion order and always replaces the oldest
        // entry.
        private AtomicInteger pointer;
        // Entries in slot order, scanned linearly by contains and get. The class does no locking
        // of its own; parse synchronizes on the instance.
        private ArrayList<Map.Entry<K, V>> cache;

        public LimitedCache() {
            this(DEFAULT_MAXSIZE);
        }

        public LimitedCache(int size) {
            maxsize = size;
            pointer = new AtomicInteger(0);
            cache = new ArrayList<>(maxsize);
        }

        // Compares by calling equals on each stored key, so stored keys must not be null.
        public boolean contains(K key) {
            for (Map.Entry<K, V> e : cache) {
                if (e.getKey().equals(key)) {
                    return true;
                }
            }
            return false;
        }

        // The suppression covers the raw SimpleEntry created in the else branch.
        @SuppressWarnings("unchecked")
        public void put(K key, V value) {

            // Wenn der Cache voll ist, den ältesten Wert durch den neuen ersetzen
            if (cache.size() == maxsize) {
                // Once full, the list keeps its size and slots are overwritten round robin: with
                // maxsize 100 the 101st put replaces slot 0, the 102nd slot 1 and the 201st slot 0
                // again.
                cache.set(pointer.getAndIncrement() % maxsize, new AbstractMap.SimpleEntry<>(key, value));
            } else {
                // Until full, entries are appended. put does not look for an existing key, so
                // putting the same key twice leaves two entries and get returns whichever comes
                // first in the list.
                cache.add(new AbstractMap.SimpleEntry(key, value));
            }
        }

        // Returns the value of the first entry with an equal key, or null when none matches, which
        // is why parse asks contains before calling get.
        public V get(K key) {
            for (Map.Entry<K, V> e : cache) {
                if (e.getKey().equals(key)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }
}
