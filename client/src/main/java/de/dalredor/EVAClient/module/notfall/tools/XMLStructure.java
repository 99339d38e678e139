/*
 * Turns NFD and DPE XML into flat key/value entries in an MGlobal store, and also offers helpers
 * that parse, pretty-print or textually rewrite XML. Every parsing path builds its reader through
 * createSecureReader, which switches off external entity and external DTD loading. The two
 * document parsers walk fixed element paths and call addEntryToGlobal with keys built from the
 * patient ID, the record date and time, quoted section names and 1-based record numbers. MGlobal's
 * date and time are filled once, from the setters if given or else from the document's last-update
 * attributes, and later parses reuse them. The setters and setMGlobal therefore only affect parses
 * that run after they are called.
 */
package de.dalredor.EVAClient.module.notfall.tools;

import de.dalredor.EVAClient.EVAClientInterface;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * Processing of XML structure of NFD and DPE
 *
 */
public final class XMLStructure {

    /**
     * Used only to fetch the patient ID that starts every key written by the two document parsers,
     * so it must be non-null when those methods run.
     */
    private EVAClientInterface evaClient;
    /**
     * Receives parse failures at SEVERE and rejected parser features at WARNING; final, so it
     * stays the same for the object's lifetime.
     */
    private final Logger evaLogger;

    /**
     * Target of every addEntryToGlobal call and holder of the shared record date and time. Each
     * XMLStructure starts with its own instance unless setMGlobal replaces it, so NFD and DPE
     * documents parsed through one object land in the same store under the same date and time.
     */
    private MGlobal mGlobal;
    /**
     * Optional override for the record date; the empty string set by the constructor means the
     * document's own last-update date is used instead.
     */
    private String dateRecord;
    /**
     * Same rule as dateRecord, applied to the record time.
     */
    private String timeRecord;

    /**
     * Both overrides start empty, so without setter calls the stored date and time come from the
     * first document parsed into this MGlobal.
     */
    public XMLStructure(EVAClientInterface client, Logger logger) {
        evaClient = client;
        evaLogger = logger;
        dateRecord = "";
        timeRecord = "";
        mGlobal = new MGlobal();
    }

    /**
     * Only consulted while MGlobal's date is still empty, and only by the parse that fills it;
     * once getDatum returns a non-empty value, later calls change no keys.
     */
    public void setDateRecord(String date) {
        dateRecord = date;
    }
    /**
     * Like setDateRecord: read only while MGlobal's time is still empty, and only by the parse
     * that fills it.
     */
    public void setTimeRecord(String time) {
        timeRecord = time;
    }

    /**
     * Creates a SAX reader that does not resolve external entities or DTDs.
     *
     * @return SAXReader
     */
    private SAXReader createSecureReader() {
        // A new reader is made for each call, so no reader state carries over from one parse to
        // the next.
        SAXReader reader = new SAXReader();
        // All three features share one try block, so if the parser rejects one of them, the
        // features after it are not attempted. The reader is still returned with whatever settings
        // were applied before the failure.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            // Logged only as a warning; callers go on parsing with the returned reader.
            evaLogger.log(Level.WARNING, ex.getMessage(), ex);
        }
        // Returned in both the success and the failure case, never null.
        return reader;
    }

    /**
     * Prints a formatted XML string to stderr
     * @param xmlString unformatted XML string
     */
    public void prettyXMLPrinter(String xmlString) {
        // Pretty-print indents and breaks lines; the next two settings adjust that layout.
        OutputFormat format = OutputFormat.createPrettyPrint();
        // Empty elements are written as an open and close tag pair, e.g. <Titel></Titel> instead
        // of <Titel/>.
        format.setExpandEmptyElements(true);
        // Leaves out the <?xml ...?> declaration so only the element tree is printed.
        format.setSuppressDeclaration(true);

        // Output is collected in memory first, so nothing reaches stderr unless both parsing and
        // writing succeed.
        StringWriter stringWriter = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(stringWriter, format);

        try {
            SAXReader reader = createSecureReader();
            InputSource xmlSource = new InputSource(new StringReader(xmlString));
            // Parses the whole string before anything is written; malformed input fails here.
            Document dom = reader.read(xmlSource);
            xmlWriter.write(dom);
            // Printed straight to stderr rather than through evaLogger, so the logger's level
            // settings do not apply to it.
            System.err.println(stringWriter.toString());
        } catch (DocumentException | IOException ex) {
            // Malformed input or a write error is logged with its stack trace, and the method
            // returns normally without printing anything.
            evaLogger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Purged the XML string of unwanted namespaces
     * @param xmlString unformatted XML string
     *
     * @return XML string
     */
    public String purifyXML(String xmlString) {
        // Works purely on text, with no parsing. Prefixes are stripped first, e.g. <ns2:Adresse>
        // becomes <Adresse> and </ds:Sig> becomes </Sig>; the ns form needs one or two digits,
        // while the ds form also accepts none. This order matters because the root-tag patterns
        // only match once the prefix is gone. Each listed opening tag then loses its attributes,
        // or gets fixed ones for the two roots. The lazy .*? stops at the first >, and because .
        // does not match line breaks, a tag spread over lines is left unchanged. Double quotes
        // become apostrophes last, including the ones just inserted.
        return xmlString.replaceAll("<ns\\d{1,2}:", "<").replaceAll("</ns\\d{1,2}:", "</").
                replaceAll("<ds\\d{0,2}:", "<").replaceAll("</ds\\d{0,2}:", "</").
                replaceAll("<NFD_Document.*?>", "<NFD_Document NFDM_Version=\"1.4.0\">").
                replaceAll("<DPE_Document.*?>", "<DPE_Document DPE_Version=\"1.0.0\">").
                replaceAll("<Versicherter .*?>", "<Versicherter>").
                replaceAll("<Adresse.*?>", "<Adresse>").
                replaceAll("\"", "'");
    }

    /**
     * Creates a dom
     *
     * @param inXML input string (XML)
     *  @return Document
     */
    public Document parseXML(String inXML) {
        // Unlike the two document parsers, this one hands the Document back to the caller and
        // writes nothing to MGlobal.
        try {
            SAXReader reader = createSecureReader();
            InputSource source = new InputSource(new StringReader(inXML));
            // On success nothing is logged or stored; the caller owns the returned tree.
            return reader.read(source);
        } catch (DocumentException ex) {
            // Only the message is logged, without the stack trace. The null return is the caller's
            // only sign that parsing failed, so callers must check for it.
            evaLogger.log(Level.SEVERE, ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the field itself, so entries added by later parses show up through a reference
     * obtained earlier, unless setMGlobal replaces the field in between.
     */
    public MGlobal getMGlobal() {
        return mGlobal;
    }

    /**
     * Later parses write into the given object and take their date and time from it; entries
     * already written stay in the previous instance. There is no null check here, and both
     * document parsers dereference mGlobal.
     */
    public void setMGlobal(MGlobal mGlobal) {
        this.mGlobal = mGlobal;
    }

    /**
     * Parsing XML data for subsequent storage of NFD.
     *
     * @param data input strong (XML)
     */
    public void parseNFDDocument(String data) {

        // Only reader.read declares DocumentException here, so a parse failure is caught before
        // any entry is written. After that, sections are handled in a fixed order: global data,
        // insured person, consent, findings, medication, additional information. Each section is
        // guarded by a null check on its root element, so an absent section is simply skipped.
        try {
            SAXReader reader = createSecureReader();
            InputSource sourceXML = new InputSource(new StringReader(data));
            Document dom = reader.read(sourceXML);

            // The ID is turned into text with String.valueOf and becomes the first segment of
            // every key this method writes.
            String patientNumber = String.valueOf(evaClient.getPatientID());
            // Given empty values so they are initialised, but they are only read inside the
            // Notfalldaten branch that assigns them.
            String lastDate = "";
            String lastTime = "";

            // prefixTIData is the common start of all keys. newPrefixTIData is rebuilt for each
            // section or record and is only valid until its next assignment, so every block sets
            // it before its first addEntryToGlobal.
            String prefixTIData = patientNumber;
            String newPrefixTIData = "";

            // Global data
            //------------
            Node notfalldaten = dom.selectSingleNode(".//Notfalldaten");
            // Without this element the prefix stays the bare patient number with no trailing
            // comma. Keys then come out as, for patient 42, 42"VID" instead of 42 followed by the
            // quoted date, the quoted time and "VID".
            if (notfalldaten != null) {
                // Both last-update attributes are read without a null check, so they are required
                // whenever Notfalldaten exists; the NullPointerException a missing one causes is
                // not covered by the DocumentException handler.
                lastDate = notfalldaten.selectSingleNode(".//@NFD_letzte_Aktualisierung_date").getStringValue();
                // Drops everything from the first dot on, e.g. 14:05:30.250 becomes 14:05:30; a
                // value without a dot is kept whole.
                lastTime = notfalldaten.selectSingleNode(".//@NFD_letzte_Aktualisierung_time").getStringValue().split("\\.")[0];
                // Fill-once rule: the time is only set while MGlobal has none, and timeRecord wins
                // over the document value. A second document parsed into the same MGlobal
                // therefore reuses the first one's time.
                if (mGlobal.getZeit().isEmpty()) {
                    if (timeRecord.isEmpty()) {
                        mGlobal.setZeit(lastTime);
                    } else {
                        mGlobal.setZeit(timeRecord);
                    }
                }
                // Same fill-once rule for the date, with dateRecord preferred over
                // NFD_letzte_Aktualisierung_date.
                if (mGlobal.getDatum().isEmpty()) {
                    if (dateRecord.isEmpty()) {
                        mGlobal.setDatum(lastDate);
                    } else {
                        mGlobal.setDatum(dateRecord);
                    }
                }
                // Uses the stored date and time, which may come from the setters or an earlier
                // document rather than this one. For patient 42 the prefix becomes 42, a comma,
                // the quoted date, a comma, the quoted time and a trailing comma, ready for the
                // next quoted segment.
                prefixTIData = prefixTIData + ",\"" + mGlobal.getDatum() + "\",\"" + mGlobal.getZeit() + "\",";
            }

            // Insurant
            //---------
            Node nfdVersicherter = dom.selectSingleNode("//NFD_Versicherter");
            // Three further sections live under NFD_Versicherter: treating physicians or
            // institutions, notification contact and the insured person's own communication. None
            // of them is processed when this element is missing.
            if (nfdVersicherter != null) {

                Node versicherter = nfdVersicherter.selectSingleNode(".//Versicherter");
                if (versicherter != null) {
                    // The five identity fields are read without null checks and are therefore
                    // mandatory in this block. Each key is the prefix followed by one quoted field
                    // name, e.g. the prefix then "VID".
                    mGlobal.addEntryToGlobal(prefixTIData + "\"VID\"", versicherter.selectSingleNode(".//Versicherten_ID").getStringValue());
                    mGlobal.addEntryToGlobal(prefixTIData + "\"GDAT\"", versicherter.selectSingleNode(".//Geburtsdatum").getStringValue());
                    mGlobal.addEntryToGlobal(prefixTIData + "\"VNAME\"", versicherter.selectSingleNode(".//Vorname").getStringValue());
                    mGlobal.addEntryToGlobal(prefixTIData + "\"NNAME\"", versicherter.selectSingleNode(".//Nachname").getStringValue());
                    mGlobal.addEntryToGlobal(prefixTIData + "\"GENDER\"", versicherter.selectSingleNode(".//Geschlecht").getStringValue());
                    // The name extras are optional and only written when present; each is looked
                    // up twice, once for the check and once for the value.
                    if (versicherter.selectSingleNode(".//Vorsatzwort") != null) {
                        mGlobal.addEntryToGlobal(prefixTIData + "\"VWORT\"", versicherter.selectSingleNode(".//Vorsatzwort").getStringValue());
                    }
                    if (versicherter.selectSingleNode(".//Namenszusatz") != null) {
                        mGlobal.addEntryToGlobal(prefixTIData + "\"NZUSATZ\"", versicherter.selectSingleNode(".//Namenszusatz").getStringValue());
                    }
                    if (versicherter.selectSingleNode(".//Titel") != null) {
                        mGlobal.addEntryToGlobal(prefixTIData + "\"TITEL\"", versicherter.selectSingleNode(".//Titel").getStringValue());
                    }
                }

                // Treating physician/institution
                //-------------------------------
                List<Node> behandelnderAI = nfdVersicherter.selectNodes(".//NFD_Behandelnder_Arzt_Institution");
                // Both the size check and the for-each loop skip an empty list, so no BAI keys are
                // written when there are no entries.
                if (behandelnderAI.size() > 0) {
                    // 1-based number of the current physician or institution; it appears in every
                    // key of that entry, including its address and communication keys.
                    int recordNumber01 = 0;
                    for (Node temp : behandelnderAI) {
                        recordNumber01++;
                        // Example: for the second entry of patient 42 the prefix ends in "BAI",2,
                        // so its last-name key ends in "BAI",2,"ARZT_NNAME".
                        newPrefixTIData = prefixTIData + "\"BAI\"," + recordNumber01 + ",";
                        // .//@BAI_Art takes the first attribute of that name in the entry or its
                        // descendants. It and the last name are read without null checks and are
                        // thus required.
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", temp.selectSingleNode(".//@BAI_Art").getStringValue());
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"ARZT_NNAME\"", temp.selectSingleNode(".//NFD_BAI_Arzt_Nachname").getStringValue());

                        // One local variable is reused for the three optional names, each lookup
                        // replacing the previous one; only present elements produce an entry.
                        Node node = temp.selectSingleNode(".//NFD_BAI_Arzt_Vorname");
                        if (node != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"ARZT_VNAME\"", node.getStringValue());
                        }
                        node = temp.selectSingleNode(".//NFD_BAI_Arzt_Bezeichnung");
                        if (node != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"ARZT_BEZ\"", node.getStringValue());
                        }
                        node = temp.selectSingleNode(".//NFD_BAI_Institution_Bezeichnung");
                        if (node != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"INST_BEZ\"", node.getStringValue());
                        }

                        // BAI Address
                        Node baiAdresse = temp.selectSingleNode(".//NFD_BAI_Adresse/Adresse");
                        // Only an Adresse directly under NFD_BAI_Adresse is taken. Postcode, city,
                        // street and house number are required; the address supplement and country
                        // code are optional.
                        if (baiAdresse != null) {
                            // Adds an "ADRESSE" segment after the entry number, e.g.
                            // "BAI",2,"ADRESSE","PLZ"; newPrefixTIData is assigned again before
                            // the communication keys.
                            newPrefixTIData = prefixTIData + "\"BAI\"," + recordNumber01 + ",\"ADRESSE\",";
                            // The four street fields in this block have no null check, so an
                            // address missing one of them stops the parse with a
                            // NullPointerException.
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"PLZ\"", baiAdresse.selectSingleNode(".//Postleitzahl").getStringValue());
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"ORT\"", baiAdresse.selectSingleNode(".//Ort").getStringValue());
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"STRASSE\"", baiAdresse.selectSingleNode(".//Strasse").getStringValue());
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"HNUMMER\"", baiAdresse.selectSingleNode(".//Hausnummer").getStringValue());
                            if (baiAdresse.selectSingleNode(".//Anschriftenzusatz") != null) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"AZUSATZ\"", baiAdresse.selectSingleNode(".//Anschriftenzusatz").getStringValue());
                            }
                            if (baiAdresse.selectSingleNode(".//Wohnsitzlaendercode") != null) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"LC\"", baiAdresse.selectSingleNode(".//Wohnsitzlaendercode").getStringValue());
                            }
                        }

                        // BAI Communication
                        List<Node> baiKommunikation = temp.selectNodes(".//NFD_BAI_Kommunikation");
                        // Declared inside the BAI loop, so the communication numbering restarts at
                        // 1 for each physician or institution.
                        int recordNumber02 = 0;
                        for (Node temp2 : baiKommunikation) {
                            recordNumber02++;
                            // Two-level key: the third communication entry of the first BAI ends
                            // in "BAI",1,"KOM",3 followed by the field name.
                            newPrefixTIData = prefixTIData + "\"BAI\"," + recordNumber01 + ",\"KOM\"," + recordNumber02 + ",";
                            // The phone number is required; fax and e-mail below are optional.
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"FON\"", temp2.selectSingleNode(".//Telefonnummer").getStringValue());
                            if (temp2.selectSingleNode(".//Faxnummer") != null) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"FAX\"", temp2.selectSingleNode(".//Faxnummer").getStringValue());
                            }
                            if (temp2.selectSingleNode(".//E-Mail") != null) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"MAIL\"", temp2.selectSingleNode(".//E-Mail").getStringValue());
                            }
                        }
                    }
                }

                // Notification contact
                //---------------------
                Node benachrichtigungsKontakt = nfdVersicherter.selectSingleNode(".//NFD_Benachrichtigungskontakt");
                // At most one notification contact is handled, since selectSingleNode returns only
                // the first match; its keys therefore carry only "BK" and no record number.
                if (benachrichtigungsKontakt != null) {
                    newPrefixTIData = prefixTIData + "\"BK\",";

                    // Description and last name are required; the first name is optional.
                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"BEZ\"", benachrichtigungsKontakt.selectSingleNode(".//NFD_BK_Bezeichnung").getStringValue());
                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"NNAME\"", benachrichtigungsKontakt.selectSingleNode(".//NFD_BK_Nachname").getStringValue());
                    if (benachrichtigungsKontakt.selectSingleNode(".//NFD_BK_Vorname") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"VNAME\"", benachrichtigungsKontakt.selectSingleNode(".//NFD_BK_Vorname").getStringValue());
                    }

                    List<Node> bkKommunikationsdaten = benachrichtigungsKontakt.selectNodes(".//Kommunikationsdaten");
                    // A separate counter for this contact's Kommunikationsdaten. The name
                    // recordNumber01 recurs in several sections because each block declares its
                    // own local.
                    int recordNumber01 = 0;
                    for (Node temp : bkKommunikationsdaten) {
                        recordNumber01++;
                        // Keys look like "BK","KOM",1,"FON"; there is no BK number because only
                        // one contact is read.
                        newPrefixTIData = prefixTIData + "\"BK\",\"KOM\"," + recordNumber01 + ",";
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"FON\"", temp.selectSingleNode(".//Telefonnummer").getStringValue());
                        if (temp.selectSingleNode(".//Faxnummer") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"FAX\"", temp.selectSingleNode(".//Faxnummer").getStringValue());
                        }
                        if (temp.selectSingleNode(".//E-Mail") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"MAIL\"", temp.selectSingleNode(".//E-Mail").getStringValue());
                        }
                    }
                }

                // Insurant communication
                //-----------------------
                List<Node> versicherterKommunikation = nfdVersicherter.selectNodes(".//NFD_Versicherter_Kommunikation");
                // Same pattern as the BAI communication, but directly under the insured person,
                // under the segment "VKOM" and numbered from 1.
                if (versicherterKommunikation.size() > 0) {
                    int recordNumber01 = 0;
                    for (Node temp : versicherterKommunikation) {
                        recordNumber01++;
                        // Example: the second phone entry of the insured person ends in
                        // "VKOM",2,"FON".
                        newPrefixTIData = prefixTIData + "\"VKOM\"," + recordNumber01 + ",";
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"FON\"", temp.selectSingleNode(".//Telefonnummer").getStringValue());
                        if (temp.selectSingleNode(".//Faxnummer") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"FAX\"", temp.selectSingleNode(".//Faxnummer").getStringValue());
                        }
                        if (temp.selectSingleNode(".//E-Mail") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"MAIL\"", temp.selectSingleNode(".//E-Mail").getStringValue());
                        }
                    }
                }
            }

            // Consent of the insured person. / NFD_Versicherter_Einwilligung
            //---------------------------------------------------------------
            Node versicherterEinwilligung = dom.selectSingleNode("//NFD_Versicherter_Einwilligung");
            // Looked up from the document root, outside the NFD_Versicherter block, so consent
            // data is written even when the insured block is missing.
            if (versicherterEinwilligung != null) {
                newPrefixTIData = prefixTIData + "\"VE\",";

                // Both physician names are read without null checks and are therefore required.
                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ARZT_NNAME\"", versicherterEinwilligung.selectSingleNode(".//NFD_VE_Arzt_Nachname").getStringValue());
                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ARZT_VNAME\"", versicherterEinwilligung.selectSingleNode(".//NFD_VE_Arzt_Vorname").getStringValue());

                // Set before the null check, so the prefix goes unused when there is no address.
                // These keys carry an "ADRESSE" segment, unlike the DPE consent address, which
                // uses the bare "VE" prefix.
                newPrefixTIData = prefixTIData + "\"VE\",\"ADRESSE\",";
                Node versicherterEinwilligungAdresse = versicherterEinwilligung.selectSingleNode(".//NFD_VE_Adresse/Adresse");
                if (versicherterEinwilligungAdresse != null) {
                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"PLZ\"", versicherterEinwilligungAdresse.selectSingleNode(".//Postleitzahl").getStringValue());
                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"ORT\"", versicherterEinwilligungAdresse.selectSingleNode(".//Ort").getStringValue());
                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"STRASSE\"", versicherterEinwilligungAdresse.selectSingleNode(".//Strasse").getStringValue());
                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"HNUMMER\"", versicherterEinwilligungAdresse.selectSingleNode(".//Hausnummer").getStringValue());
                    if (versicherterEinwilligungAdresse.selectSingleNode(".//Anschriftenzusatz") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"AZUSATZ\"", versicherterEinwilligungAdresse.selectSingleNode(".//Anschriftenzusatz").getStringValue());
                    }
                    if (versicherterEinwilligungAdresse.selectSingleNode(".//Wohnsitzlaendercode") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"LC\"", versicherterEinwilligungAdresse.selectSingleNode(".//Wohnsitzlaendercode").getStringValue());
                    }
                }
            }

            // Processing of the emergency s data
            //-----------------------------------
            Node befundDaten = dom.selectSingleNode("//NFD_Befunddaten");
            // Special notes are handled only when Besondere_Hinweise exists, while allergies and
            // diagnoses below are read straight from NFD_Befunddaten.
            if (befundDaten != null) {
                Node besondereHinweise = befundDaten.selectSingleNode(".//Besondere_Hinweise");
                if (besondereHinweise != null) {

                    // Pregnancy
                    //----------
                    Node schwangerschaft = besondereHinweise.selectSingleNode(".//Schwangerschaft");
                    // Only the first pregnancy element is taken, so its keys use the fixed path
                    // "BDATEN","BHINWEISE","SCHWANGER" with no record number.
                    if (schwangerschaft != null) {
                        newPrefixTIData = prefixTIData + "\"BDATEN\",\"BHINWEISE\",\"SCHWANGER\",";
                        // The outer Schwangerschaft must contain a nested Schwangerschaft child.
                        // .// from a node looks only at its descendants, so the inner element
                        // supplies the IST value, and it has no null check.
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"IST\"", schwangerschaft.selectSingleNode(".//Schwangerschaft").getStringValue());
                        if (schwangerschaft.selectSingleNode(".//Entbindungstermin_Errechnet") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"TERMIN\"", schwangerschaft.selectSingleNode(".//Entbindungstermin_Errechnet").getStringValue());
                        }
                        // The diagnosed-or-indicated block follows one pattern throughout this
                        // method. DI_Art decides which children are read: "Arzt" writes ART plus
                        // ANAME, AFACH and AORT from DI_Arzt, while "Institution" writes ART plus
                        // INAME, IFACH and IORT from DI_Institution. Any other value writes
                        // nothing. The attribute is required, and the comparison is
                        // case-sensitive.
                        Node indiziert = schwangerschaft.selectSingleNode(".//diagnostiziert_indiziert");
                        if (indiziert != null) {
                            newPrefixTIData = prefixTIData + "\"BDATEN\",\"BHINWEISE\",\"SCHWANGER\",\"IND\",";
                            // DI_Art is looked up again for each comparison and for the stored
                            // value; every lookup returns the same first match in the subtree.
                            if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Arzt")) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ANAME\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Name").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"AFACH\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Fachgebiet").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"AORT\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Ort").getStringValue());
                            } else if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Institution")) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"INAME\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Name").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"IFACH\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Fachabteilung").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"IORT\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Ort").getStringValue());
                            }
                        }
                    }

                    // Implantates
                    //------------
                    List<Node> implantate = besondereHinweise.selectNodes(".//Implantate");
                    // Implantate elements can be nested. .//Implantate returns the outer and inner
                    // ones together in document order, so the index loop below filters them.
                    if (implantate.size() > 0) {
                        // Counts only the outer implant records that pass the ancestor check, not
                        // every list item.
                        int recordNumber01 = 0;
                        // only outer nodes are evaluated; nested Implantate elements are skipped
                        for (int iNode = 0; iNode < implantate.size(); iNode++) {
                            // Keeps a node only if it has no Implantate ancestor. Example: outer A
                            // holding inner B gives the list [A, B]; A passes and B does not, so
                            // one record numbered 1 is written and the counter skips B.
                            if (implantate.get(iNode).selectSingleNode("ancestor::Implantate") == null) {
                                Node temp = implantate.get(iNode);
                                // Incremented only after the ancestor check passes, so the numbers
                                // have no gaps for the nested elements that are skipped.
                                recordNumber01++;
                                newPrefixTIData = prefixTIData + "\"IMPLANTATE\"," + recordNumber01 + ",";
                                if (temp.selectSingleNode(".//Datum_Implantation") != null) {
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"IMPDATUM\"", temp.selectSingleNode(".//Datum_Implantation").getStringValue());
                                }
                                // From an outer node this finds the inner Implantate. Its string
                                // value, the text of it and all its descendants, becomes the
                                // IMPLANTAT value.
                                if (temp.selectSingleNode(".//Implantate") != null) {
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"IMPLANTAT\"", temp.selectSingleNode(".//Implantate").getStringValue());
                                }
                                if (temp.selectSingleNode(".//Typenbezeichnung") != null) {
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"TYP\"", temp.selectSingleNode(".//Typenbezeichnung").getStringValue());
                                }

                                // Searches the whole outer implant subtree, so a
                                // diagnostiziert_indiziert inside the inner element is found as
                                // well.
                                Node indiziert = temp.selectSingleNode(".//diagnostiziert_indiziert");
                                if (indiziert != null) {
                                    newPrefixTIData = prefixTIData + "\"IMPLANTATE\"," + recordNumber01 + ",\"IND\",";
                                    if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Arzt")) {
                                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"ANAME\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Name").getStringValue());
                                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"AFACH\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Fachgebiet").getStringValue());
                                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"AORT\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Ort").getStringValue());
                                    } else if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Institution")) {
                                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"INAME\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Name").getStringValue());
                                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"IFACH\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Fachabteilung").getStringValue());
                                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"IORT\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Ort").getStringValue());
                                    }
                                }
                            }
                        }
                    }

                    // Problems communication
                    //-----------------------
                    List<Node> commdisorder = besondereHinweise.selectNodes(".//Kommunikationsstoerungen");
                    // Each communication disorder gets its own 1-based number under the "KOMMDISS"
                    // segment.
                    if (commdisorder.size() > 0) {
                        int recordNumber01 = 0;
                        for (Node temp : commdisorder) {
                            recordNumber01++;
                            newPrefixTIData = prefixTIData + "\"KOMMDISS\"," + recordNumber01 + ",";
                            // The Kommunikationsstoerung text has no null check and is therefore
                            // required in each entry.
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"DISS\"", temp.selectSingleNode(".//Kommunikationsstoerung").getStringValue());
                            Node indiziert = temp.selectSingleNode(".//diagnostiziert_indiziert");
                            if (indiziert != null) {
                                newPrefixTIData = prefixTIData + "\"KOMMDISS\"," + recordNumber01 + ",\"IND\",";
                                if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Arzt")) {
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"ANAME\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Name").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"AFACH\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Fachgebiet").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"AORT\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Ort").getStringValue());
                                } else if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Institution")) {
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"INAME\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Name").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"IFACH\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Fachabteilung").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"IORT\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Ort").getStringValue());
                                }
                            }
                        }
                    }

                    // Elopement hazard
                    //-----------------
                    Node weglauf = besondereHinweise.selectSingleNode(".//Weglaufgefaehrdung");
                    // Only the first elopement element is read; its keys carry the fixed segment
                    // "WEGLAUF" and no number.
                    if (weglauf != null) {
                        newPrefixTIData = prefixTIData + "\"WEGLAUF\",";
                        // As with pregnancy, the value comes from a nested element of the same
                        // name, and both it and the explanation are required.
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"GEFAEHRDUNG\"", weglauf.selectSingleNode(".//Weglaufgefaehrdung").getStringValue());
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"ERLAEUTERUNG\"", weglauf.selectSingleNode(".//Weglaufgefaehrdung_Erlaeuterung").getStringValue());

                        // The IND keys drop any record number and use "WEGLAUF","IND" directly.
                        Node indiziert = weglauf.selectSingleNode(".//diagnostiziert_indiziert");
                        if (indiziert != null) {
                            newPrefixTIData = prefixTIData + "\"WEGLAUF\",\"IND\",";
                            if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Arzt")) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ANAME\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Name").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"AFACH\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Fachgebiet").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"AORT\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Ort").getStringValue());
                            } else if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Institution")) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"INAME\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Name").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"IFACH\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Fachabteilung").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"IORT\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Ort").getStringValue());
                            }
                        }
                    }

                    // Remarque/message
                    //-----------------
                    List<Node> hints = besondereHinweise.selectNodes(".//Sonstige_Hinweise");
                    // Other notes are numbered from 1 under the segment "SONHIN".
                    if (hints.size() > 0) {
                        int recordNumber01 = 0;
                        for (Node temp : hints) {
                            recordNumber01++;
                            newPrefixTIData = prefixTIData + "\"SONHIN\"," + recordNumber01 + ",";
                            // The value element's name starts with a lowercase s, unlike the
                            // enclosing Sonstige_Hinweise. XPath names are case-sensitive, so the
                            // input must use exactly this spelling.
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"HINWEIS\"", temp.selectSingleNode(".//sonstige_Hinweise").getStringValue());
                            Node indiziert = temp.selectSingleNode(".//diagnostiziert_indiziert");
                            if (indiziert != null) {
                                newPrefixTIData = prefixTIData + "\"SONHIN\"," + recordNumber01 + ",\"IND\",";
                                if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Arzt")) {
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"ANAME\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Name").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"AFACH\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Fachgebiet").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"AORT\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Ort").getStringValue());
                                } else if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Institution")) {
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"INAME\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Name").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"IFACH\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Fachabteilung").getStringValue());
                                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"IORT\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Ort").getStringValue());
                                }
                            }
                        }
                    }
                }
                // Allergies and intolerances
                //----------------------------
                List<Node> allergies = befundDaten.selectNodes(".//Allergien_Unvertraeglichkeiten");
                // Read from the findings root, so allergies are stored even when there are no
                // special notes.
                if (allergies.size() > 0) {
                    int recordNumber01 = 0;
                    for (Node temp : allergies) {
                        recordNumber01++;
                        newPrefixTIData = prefixTIData + "\"ALLERGIEN\"," + recordNumber01 + ",";
                        // Substance and reaction are both optional, so an allergy entry may
                        // produce only IND keys or none at all.
                        if (temp.selectSingleNode(".//Substanz") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"SUBSTANZ\"", temp.selectSingleNode(".//Substanz").getStringValue());
                        }
                        if (temp.selectSingleNode(".//Reaktion") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"REAKTION\"", temp.selectSingleNode(".//Reaktion").getStringValue());
                        }

                        // Uses the same DI_Art branching as the other sections, under
                        // "ALLERGIEN",n,"IND".
                        Node indiziert = temp.selectSingleNode(".//diagnostiziert_indiziert");
                        if (indiziert != null) {
                            newPrefixTIData = prefixTIData + "\"ALLERGIEN\"," + recordNumber01 + ",\"IND\",";
                            if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Arzt")) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ANAME\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Name").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"AFACH\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Fachgebiet").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"AORT\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Ort").getStringValue());
                            } else if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Institution")) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"INAME\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Name").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"IFACH\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Fachabteilung").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"IORT\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Ort").getStringValue());
                            }
                        }
                    }
                }

                // Diagnoses/procedures
                //---------------------
                List<Node> diagnoses = befundDaten.selectNodes(".//Diagnosen");
                // Diagnoses are numbered from 1 under "DIAGNOSEN"; of the direct fields only
                // Diagnose_Text is required.
                if (diagnoses.size() > 0) {
                    int recordNumber01 = 0;
                    for (Node temp : diagnoses) {
                        recordNumber01++;
                        newPrefixTIData = prefixTIData + "\"DIAGNOSEN\"," + recordNumber01 + ",";
                        if (temp.selectSingleNode(".//Diagnose_Code") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"CODE\"", temp.selectSingleNode(".//Diagnose_Code").getStringValue());
                        }
                        // Read without a null check, so each Diagnosen entry must contain
                        // Diagnose_Text.
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"TEXT\"", temp.selectSingleNode(".//Diagnose_Text").getStringValue());
                        if (temp.selectSingleNode(".//Diagnose_Zeitpunkt") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"ZEITPUNKT\"", temp.selectSingleNode(".//Diagnose_Zeitpunkt").getStringValue());
                        }
                        if (temp.selectSingleNode(".//Diagnosesicherheit") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"SICHERHEIT\"", temp.selectSingleNode(".//Diagnosesicherheit").getStringValue());
                        }
                        if (temp.selectSingleNode(".//Seitenlokalisation") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"LOKALISATION\"", temp.selectSingleNode(".//Seitenlokalisation").getStringValue());
                        }
                        if (temp.selectSingleNode(".//Diagnose_Code_System") != null) {
                            // nothing to do
                        }
                        // CODESYSTEM is only looked at when the DC_Version attribute is present,
                        // so a Kennzeichen_Code_System without that attribute is not stored.
                        if (temp.selectSingleNode(".//Diagnose_Code_System/@DC_Version") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"CODEVERSION\"", temp.selectSingleNode(".//Diagnose_Code_System/@DC_Version").getStringValue());
                            // Both values share the entry prefix and differ only in the final
                            // field name.
                            if (temp.selectSingleNode(".//Diagnose_Code_System/Kennzeichen_Code_System") != null) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"CODESYSTEM\"", temp.selectSingleNode(".//Diagnose_Code_System/Kennzeichen_Code_System").getStringValue());
                            }
                        }

                        Node indiziert = temp.selectSingleNode(".//diagnostiziert_indiziert");
                        if (indiziert != null) {
                            newPrefixTIData = prefixTIData + "\"DIAGNOSEN\"," + recordNumber01 + ",\"IND\",";
                            if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Arzt")) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ANAME\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Name").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"AFACH\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Fachgebiet").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"AORT\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Ort").getStringValue());
                            } else if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Institution")) {
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"INAME\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Name").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"IFACH\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Fachabteilung").getStringValue());
                                mGlobal.addEntryToGlobal(newPrefixTIData + "\"IORT\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Ort").getStringValue());
                            }
                        }
                    }
                }
            }

            // Medical Entry
            //--------------------------
            List<Node> medicalEntries = dom.selectNodes(".//NFD_Medikationseintrag");
            // The counter starts at 1 and advances for every medication entry, including those
            // with neither M nor R, so the numbers follow the entry's position in the document.
            int recordNumber01 = 0;
            for (Node temp : medicalEntries) {
                recordNumber01++;
                // M is checked first, so an entry holding both an M and an R descendant is stored
                // as M only, and its R data is not read.
                if (temp.selectSingleNode(".//M") != null) {
                    // M data block
                    //-------------
                    newPrefixTIData = prefixTIData + "\"MEDICAL_ENTRY\"," + recordNumber01 + ",\"MEDI\",";
                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"TYPE\"", "M");
                    // Each short attribute name is searched with .//@ across the whole entry, so
                    // the first attribute of that name anywhere inside it is used; all of them are
                    // optional.
                    if (temp.selectSingleNode(".//@p") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"PZN\"", temp.selectSingleNode(".//@p").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@ps") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"PZN_CODESYSTEM\"", temp.selectSingleNode(".//@ps").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@a") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"NAME\"", temp.selectSingleNode(".//@a").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@f") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"FORM\"", temp.selectSingleNode(".//@f").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@fs") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"FORM_CODESYSTEM\"", temp.selectSingleNode(".//@fs").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@fd") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"FORM_FREITEXT\"", temp.selectSingleNode(".//@fd").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@m") != null) {
                        // The four dosage slots use separate keys; each is written only when its
                        // attribute exists.
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"DSCHEMA_MORGENS\"", temp.selectSingleNode(".//@m").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@d") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"DSCHEMA_MITTAGS\"", temp.selectSingleNode(".//@d").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@v") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"DSCHEMA_ABENDS\"", temp.selectSingleNode(".//@v").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@h") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"DSCHEMA_NACHTS\"", temp.selectSingleNode(".//@h").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@t") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"DSCHEMA_FREITEXT\"", temp.selectSingleNode(".//@t").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@du") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"DEINHEIT\"", temp.selectSingleNode(".//@du").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@dus") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"DEINHEIT_CODESYSTEM\"", temp.selectSingleNode(".//@dus").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@dud") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"DEINHEIT_FREITEXT\"", temp.selectSingleNode(".//@dud").getStringValue());
                    }
                    if (temp.selectSingleNode(".//@i") != null) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"HINWEISE\"", temp.selectSingleNode(".//@i").getStringValue());
                    }

                    // W data block
                    //-------------
                    List<Node> wirkstoffe = temp.selectNodes(".//M/W");
                    // Restarts at 1 for each medication entry.
                    int recordNumber02 = 0;
                    // The W count is stored once, without a record number, under
                    // "MEDICAL_ENTRY",n,"WIRKSTOFFE","ANZAHL", and only when there is at least one
                    // W.
                    if (wirkstoffe.size() > 0) {
                        mGlobal.addEntryToGlobal(prefixTIData + "\"MEDICAL_ENTRY\"," + recordNumber01 + ",\"WIRKSTOFFE\",\"ANZAHL\"", String.valueOf(wirkstoffe.size()));
                    }

                    // Only W elements that are children of an M inside this entry are collected.
                    for (Node temp2 : wirkstoffe) {
                        recordNumber02++;
                        // Example: the second active ingredient of entry 3 ends in
                        // "MEDICAL_ENTRY",3,"WIRKSTOFFE",2 followed by the field name.
                        newPrefixTIData = prefixTIData + "\"MEDICAL_ENTRY\"," + recordNumber01 + ",\"WIRKSTOFFE\"," + recordNumber02 + ",";
                        if (temp2.selectSingleNode(".//@w") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"WIRKSTOFF\"", temp2.selectSingleNode(".//@w").getStringValue());
                        }
                        if (temp2.selectSingleNode(".//@s") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"FREITEXT_WIRKSTAERKE\"", temp2.selectSingleNode(".//@s").getStringValue());
                        }
                        if (temp2.selectSingleNode(".//@gwe") != null) {
                            mGlobal.addEntryToGlobal(newPrefixTIData + "\"WIRKSTAERKE\"", temp2.selectSingleNode(".//@gwe").getStringValue());
                        }
                    }
                    // end M
                    //------
                } else if (temp.selectSingleNode(".//R") != null) {
                    // R data block
                    //-------------
                    newPrefixTIData = prefixTIData + "\"MEDICAL_ENTRY\"," + recordNumber01 + ",\"REZEPTUR\",";
                    // The R variant stores only the type marker and one free-text value under the
                    // "REZEPTUR" segment.
                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"TYPE\"", "R");
                    // The t attribute is read from the first R descendant and has no null check,
                    // so it is required; in the M branch the same attribute name means the dosage
                    // free text instead.
                    mGlobal.addEntryToGlobal(newPrefixTIData + "\"FREITEXT\"", temp.selectSingleNode(".//R").selectSingleNode(".//@t").getStringValue());
                    // end R
                    //------
                }

                // IND for M and R
                //----------------
                Node indiziert = temp.selectSingleNode(".//diagnostiziert_indiziert");
                // Runs for every entry regardless of variant, including entries with neither M nor
                // R.
                if (indiziert != null) {
                    // Uses "MEDICAL_ENTRY",n,"IND" with no MEDI or REZEPTUR segment, so IND keys
                    // look the same for both variants.
                    newPrefixTIData = prefixTIData + "\"MEDICAL_ENTRY\"," + recordNumber01 + ",\"IND\",";
                    if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Arzt")) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"ANAME\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Name").getStringValue());
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"AFACH\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Fachgebiet").getStringValue());
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"AORT\"", indiziert.selectSingleNode(".//DI_Arzt/DI_Arzt_Ort").getStringValue());
                    } else if (indiziert.selectSingleNode(".//@DI_Art").getStringValue().equals("Institution")) {
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"ART\"", indiziert.selectSingleNode(".//@DI_Art").getStringValue());
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"INAME\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Name").getStringValue());
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"IFACH\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Fachabteilung").getStringValue());
                        mGlobal.addEntryToGlobal(newPrefixTIData + "\"IORT\"", indiziert.selectSingleNode(".//DI_Institution/DI_Institution_Ort").getStringValue());
                    }
                }
            }

            // Free additional information
            //----------------------------
            Node freiwilligeZusatzinformationen = dom.selectSingleNode("//NFD_Freiwillige_Zusatzinformationen");
            // Only the first additional-information element is read; its nested
            // Freiwillige_Zusatzinformationen is required.
            if (freiwilligeZusatzinformationen != null) {
                // The key ends in "ZUSATZINFO" with no further field name, e.g. for patient 42:
                // 42, the quoted date, the quoted time, then "ZUSATZINFO".
                newPrefixTIData = prefixTIData + "\"ZUSATZINFO\"";
                mGlobal.addEntryToGlobal(newPrefixTIData, freiwilligeZusatzinformationen.selectSingleNode(".//Freiwillige_Zusatzinformationen").getStringValue());
            }
        } catch (DocumentException ex) {
            // Only reader.read can end here, so malformed XML leaves MGlobal unchanged and is just
            // logged.
            evaLogger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Parsing XML data for the storage of DPE.
     *
     * @param data input string (XML)
     */
    public void parseDPEDocument(String data) {
        // Follows parseNFDDocument for the DPE sections, with the same reader, key prefix and
        // fill-once date and time, but keys built with MessageFormat. Consent, organ donation,
        // power of attorney and living will are each optional and skipped when absent.
        try {
            SAXReader reader = createSecureReader();
            InputSource sourceXML = new InputSource(new StringReader(data));
            Document dom = reader.read(sourceXML);

            // The same leading patient number as in the NFD keys, so NFD and DPE entries for one
            // patient share their first segment.
            String patientNumber = String.valueOf(evaClient.getPatientID());
            String lastDate = "";
            String lastTime = "";

            // As in the NFD parser, this stays the bare patient number unless the global data
            // element below exists.
            String prefixTIData = patientNumber;
            String newPrefixTIData = "";

            // Global data
            //------------
            Node persönlicheErklärungen = dom.selectSingleNode(".//Persoenliche_Erklaerungen");
            // Same fill-once logic as for NFD, using the DPE last-update attributes. If an NFD
            // document was parsed into the same MGlobal first, its date and time are kept.
            if (persönlicheErklärungen != null) {
                lastDate = persönlicheErklärungen.selectSingleNode(".//@DPE_letzte_Aktualisierung_date").getStringValue();
                // The fractional part after the first dot is dropped, as in the NFD branch.
                lastTime = persönlicheErklärungen.selectSingleNode(".//@DPE_letzte_Aktualisierung_time").getStringValue().split("\\.")[0];
                if (mGlobal.getZeit().isEmpty()) {
                    if (timeRecord.isEmpty()) {
                        mGlobal.setZeit(lastTime);
                    } else {
                        mGlobal.setZeit(timeRecord);
                    }
                }
                if (mGlobal.getDatum().isEmpty()) {
                    if (dateRecord.isEmpty()) {
                        mGlobal.setDatum(lastDate);
                    } else {
                        mGlobal.setDatum(dateRecord);
                    }
                }
                // Produces the same prefix shape as the NFD parser: number, quoted date, quoted
                // time, trailing comma.
                prefixTIData = prefixTIData + ",\"" + mGlobal.getDatum() + "\",\"" + mGlobal.getZeit() + "\",";
            }

            // Insurant
            //---------
            Node dpeVersicherter = dom.selectSingleNode("//DPE_Versicherter");
            // Only the personal data is read here; unlike NFD, no subsections under
            // DPE_Versicherter are processed.
            if (dpeVersicherter != null) {

                Node versicherter = dpeVersicherter.selectSingleNode(".//Versicherter");
                if (versicherter != null) {
                    // With plain String arguments, {0}"{1}" yields exactly the prefix followed by
                    // the quoted name, so these keys match the form of the NFD keys built by
                    // concatenation.
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", prefixTIData, "VID"), versicherter.selectSingleNode(".//Versicherten_ID").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", prefixTIData, "GDAT"), versicherter.selectSingleNode(".//Geburtsdatum").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", prefixTIData, "VNAME"), versicherter.selectSingleNode(".//Vorname").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", prefixTIData, "NNAME"), versicherter.selectSingleNode(".//Nachname").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", prefixTIData, "GENDER"), versicherter.selectSingleNode(".//Geschlecht").getStringValue());
                    if (versicherter.selectSingleNode(".//Vorsatzwort") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", prefixTIData, "VWORT"), versicherter.selectSingleNode(".//Vorsatzwort").getStringValue());
                    }
                    if (versicherter.selectSingleNode(".//Namenszusatz") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", prefixTIData, "NZUSATZ"), versicherter.selectSingleNode(".//Namenszusatz").getStringValue());
                    }
                    if (versicherter.selectSingleNode(".//Titel") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", prefixTIData, "TITEL"), versicherter.selectSingleNode(".//Titel").getStringValue());
                    }
                }
            }

            // Consent of the insured person. / DPE_Versicherter_Einwilligung
            //---------------------------------------------------------------
            Node dpeVersicherterEinwilligung = dom.selectSingleNode(".//DPE_Versicherter_Einwilligung");
            // Searched from the document root. Alongside the physician names, the consent here
            // stores where the document is kept.
            if (dpeVersicherterEinwilligung != null) {
                // The address fields below reuse this bare "VE" prefix with no "ADRESSE" segment,
                // so "VE","PLZ" sits next to "VE","ARZT_NNAME".
                newPrefixTIData = prefixTIData + "\"VE\",";

                mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "ARZT_NNAME"), dpeVersicherterEinwilligung.selectSingleNode(".//DPE_VE_Arzt_Nachname").getStringValue());
                mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "ARZT_VNAME"), dpeVersicherterEinwilligung.selectSingleNode(".//DPE_VE_Arzt_Vorname").getStringValue());
                // The physician names above are required; this storage address is optional, but
                // when present its four street fields are required.
                Node dpeAblageortAdresse = dpeVersicherterEinwilligung.selectSingleNode(".//DPE_VE_Ablageort/Adresse");
                if (dpeAblageortAdresse != null) {
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "PLZ"), dpeAblageortAdresse.selectSingleNode(".//Postleitzahl").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "ORT"), dpeAblageortAdresse.selectSingleNode(".//Ort").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "STRASSE"), dpeAblageortAdresse.selectSingleNode(".//Strasse").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "HNUMMER"), dpeAblageortAdresse.selectSingleNode(".//Hausnummer").getStringValue());
                    if (dpeAblageortAdresse.selectSingleNode(".//Anschriftenzusatz") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "AZUSATZ"), dpeAblageortAdresse.selectSingleNode(".//Anschriftenzusatz").getStringValue());
                    }
                    if (dpeAblageortAdresse.selectSingleNode(".//Wohnsitzlaendercode") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "LC"), dpeAblageortAdresse.selectSingleNode(".//Wohnsitzlaendercode").getStringValue());
                    }
                }
            }

            // DPE_Gewebe_Organspendeerklaerung  [Wahlweise]
            Node dpeGewebeOrganspendeErklärung = dom.selectSingleNode(".//DPE_Gewebe_Organspendeerklaerung");
            // Organ and tissue donation declaration, stored under the segment "GO".
            if (dpeGewebeOrganspendeErklärung != null) {
                // LUPDATE comes from a required attribute on or inside this element and is stored
                // as read, without the dot-splitting applied to the global time.
                newPrefixTIData = prefixTIData + "\"GO\",";

                //  letzte Aktualisierung/ DPE_GO_letzte_Aktualisierung
                mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "LUPDATE"), dpeGewebeOrganspendeErklärung.selectSingleNode(".//@DPE_GO_letzte_Aktualisierung").getStringValue());

                // Optional storage address with the same six fields as elsewhere, placed directly
                // under the "GO" prefix.
                Node dpeGewebeOrganspendeAblageortAdresse = dpeGewebeOrganspendeErklärung.selectSingleNode(".//DPE_GO_Ablageort/Adresse");
                if (dpeGewebeOrganspendeAblageortAdresse != null) {
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "PLZ"), dpeGewebeOrganspendeAblageortAdresse.selectSingleNode(".//Postleitzahl").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "ORT"), dpeGewebeOrganspendeAblageortAdresse.selectSingleNode(".//Ort").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "STRASSE"), dpeGewebeOrganspendeAblageortAdresse.selectSingleNode(".//Strasse").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "HNUMMER"), dpeGewebeOrganspendeAblageortAdresse.selectSingleNode(".//Hausnummer").getStringValue());
                    if (dpeGewebeOrganspendeAblageortAdresse.selectSingleNode(".//Anschriftenzusatz") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "AZUSATZ"), dpeGewebeOrganspendeAblageortAdresse.selectSingleNode(".//Anschriftenzusatz").getStringValue());
                    }
                    if (dpeGewebeOrganspendeAblageortAdresse.selectSingleNode(".//Wohnsitzlaendercode") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "LC"), dpeGewebeOrganspendeAblageortAdresse.selectSingleNode(".//Wohnsitzlaendercode").getStringValue());
                    }
                }

                // DPE_GO_Beschreibung
                Node dpeGewebeOrganspendeBeschreibung = dpeGewebeOrganspendeErklärung.selectSingleNode(".//DPE_GO_Beschreibung");
                // The description is optional.
                if (dpeGewebeOrganspendeBeschreibung != null) {
                    // The lookup is repeated for the value instead of reusing the node found just
                    // above; both return the same element.
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "BESCHREIBUNG"), dpeGewebeOrganspendeErklärung.selectSingleNode(".//DPE_GO_Beschreibung").getStringValue());
                }
            }

            // DPE_Vorsorgevollmacht  [Wahlweise]
            //-----------------------------------
            Node dpeVorsorgevollmacht = dom.selectSingleNode(".//DPE_Vorsorgevollmacht");
            // Power of attorney, stored under "VV"; the authorised person's data below gets a
            // further "BV" segment.
            if (dpeVorsorgevollmacht != null) {
                // LUPDATE is read from a required attribute, as in the "GO" section.
                newPrefixTIData = prefixTIData + "\"VV\",";

                //  letzte Aktualisierung/ DPE_VV_letzte_Aktualisierung
                mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "LUPDATE"), dpeVorsorgevollmacht.selectSingleNode(".//@DPE_VV_letzte_Aktualisierung").getStringValue());

                // This lookup starts from the document root, not from the power-of-attorney node,
                // so it takes the first DPE_VV_Ablageort/Adresse anywhere in the document.
                Node dpeVorsorgeAblageortAdresse = dom.selectSingleNode(".//DPE_VV_Ablageort/Adresse");
                if (dpeVorsorgeAblageortAdresse != null) {
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "PLZ"), dpeVorsorgeAblageortAdresse.selectSingleNode(".//Postleitzahl").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "ORT"), dpeVorsorgeAblageortAdresse.selectSingleNode(".//Ort").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "STRASSE"), dpeVorsorgeAblageortAdresse.selectSingleNode(".//Strasse").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "HNUMMER"), dpeVorsorgeAblageortAdresse.selectSingleNode(".//Hausnummer").getStringValue());
                    if (dpeVorsorgeAblageortAdresse.selectSingleNode(".//Anschriftenzusatz") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "AZUSATZ"), dpeVorsorgeAblageortAdresse.selectSingleNode(".//Anschriftenzusatz").getStringValue());
                    }
                    if (dpeVorsorgeAblageortAdresse.selectSingleNode(".//Wohnsitzlaendercode") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "LC"), dpeVorsorgeAblageortAdresse.selectSingleNode(".//Wohnsitzlaendercode").getStringValue());
                    }
                }

                // DPE_VV_Beschreibung
                Node dpeVorsorgeBeschreibung = dpeVorsorgevollmacht.selectSingleNode(".//DPE_VV_Beschreibung");
                if (dpeVorsorgeBeschreibung != null) {
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "BESCHREIBUNG"), dpeVorsorgevollmacht.selectSingleNode(".//DPE_VV_Beschreibung").getStringValue());
                }

                // DPE_VV_Bevollmaechtigter (BV)
                Node dpeVorsorgeBevollmächtigter = dpeVorsorgevollmacht.selectSingleNode(".//DPE_VV_Bevollmaechtigter");
                // Only the first authorised person is read; last and first name are required,
                // phone, fax and e-mail optional.
                if (dpeVorsorgeBevollmächtigter != null) {
                    // Extends the VV prefix instead of rebuilding it, giving "VV","BV" then the
                    // field. It must stay after the VV address and description, which use the
                    // shorter prefix.
                    newPrefixTIData = newPrefixTIData + "\"BV\",";
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "NNAME"), dpeVorsorgeBevollmächtigter.selectSingleNode(".//DPE_VV_Name_Bevollmaechtigter").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "VNAME"), dpeVorsorgeBevollmächtigter.selectSingleNode(".//DPE_VV_Vorname_Bevollmaechtigter").getStringValue());
                    if (dpeVorsorgeBevollmächtigter.selectSingleNode(".//DPE_VV_Telefon_Bevollmaechtigter") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "TELEFON"), dpeVorsorgeBevollmächtigter.selectSingleNode(".//DPE_VV_Telefon_Bevollmaechtigter").getStringValue());
                    }
                    if (dpeVorsorgeBevollmächtigter.selectSingleNode(".//DPE_VV_Faxnummer") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "FAX"), dpeVorsorgeBevollmächtigter.selectSingleNode(".//DPE_VV_Faxnummer").getStringValue());
                    }
                    if (dpeVorsorgeBevollmächtigter.selectSingleNode(".//DPE_VV_E-Mail") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "EMAIL"), dpeVorsorgeBevollmächtigter.selectSingleNode(".//DPE_VV_E-Mail").getStringValue());
                    }

                    // The authorised person's address keys share the "BV" prefix with the name and
                    // phone fields, e.g. "VV","BV","PLZ", which is distinct from the storage
                    // address key "VV","PLZ".
                    Node dpeVorsorgeBevollmächtigterAdresse = dpeVorsorgeBevollmächtigter.selectSingleNode(".//DPE_VV_Adresse_Bevollmaechtigter/Adresse");
                    if (dpeVorsorgeBevollmächtigterAdresse != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "PLZ"), dpeVorsorgeBevollmächtigterAdresse.selectSingleNode(".//Postleitzahl").getStringValue());
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "ORT"), dpeVorsorgeBevollmächtigterAdresse.selectSingleNode(".//Ort").getStringValue());
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "STRASSE"), dpeVorsorgeBevollmächtigterAdresse.selectSingleNode(".//Strasse").getStringValue());
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "HNUMMER"), dpeVorsorgeBevollmächtigterAdresse.selectSingleNode(".//Hausnummer").getStringValue());
                        if (dpeVorsorgeBevollmächtigterAdresse.selectSingleNode(".//Anschriftenzusatz") != null) {
                            mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "AZUSATZ"), dpeVorsorgeBevollmächtigterAdresse.selectSingleNode(".//Anschriftenzusatz").getStringValue());
                        }
                        if (dpeVorsorgeBevollmächtigterAdresse.selectSingleNode(".//Wohnsitzlaendercode") != null) {
                            mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "LC"), dpeVorsorgeBevollmächtigterAdresse.selectSingleNode(".//Wohnsitzlaendercode").getStringValue());
                        }
                    }
                }
            }

            // DPE_Patientenverfuegung  [Wahlweise]
            //-------------------------------------
            Node dpePatientenverfügung = dom.selectSingleNode(".//DPE_Patientenverfuegung");
            // Living will, stored under "PV" with the same layout as the "GO" section.
            if (dpePatientenverfügung != null) {
                // The last-update attribute read next is required; the address and description
                // after it are optional.
                newPrefixTIData = prefixTIData + "\"PV\",";

                //  letzte Aktualisierung/ DPE_PV_letzte_Aktualisierung
                mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "LUPDATE"), dpePatientenverfügung.selectSingleNode(".//@DPE_PV_letzte_Aktualisierung").getStringValue());

                // Storage address of the living will; within it, postcode, city, street and house
                // number are required.
                Node dpePatientenverfügungAblageortAdresse = dpePatientenverfügung.selectSingleNode(".//DPE_PV_Ablageort/Adresse");
                if (dpePatientenverfügungAblageortAdresse != null) {
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "PLZ"), dpePatientenverfügungAblageortAdresse.selectSingleNode(".//Postleitzahl").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "ORT"), dpePatientenverfügungAblageortAdresse.selectSingleNode(".//Ort").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "STRASSE"), dpePatientenverfügungAblageortAdresse.selectSingleNode(".//Strasse").getStringValue());
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "HNUMMER"), dpePatientenverfügungAblageortAdresse.selectSingleNode(".//Hausnummer").getStringValue());
                    if (dpePatientenverfügungAblageortAdresse.selectSingleNode(".//Anschriftenzusatz") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "AZUSATZ"), dpePatientenverfügungAblageortAdresse.selectSingleNode(".//Anschriftenzusatz").getStringValue());
                    }
                    if (dpePatientenverfügungAblageortAdresse.selectSingleNode(".//Wohnsitzlaendercode") != null) {
                        mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "LC"), dpePatientenverfügungAblageortAdresse.selectSingleNode(".//Wohnsitzlaendercode").getStringValue());
                    }
                }

                // DPE_PV_Beschreibung
                Node dpePatientenverfügungBeschreibung = dpePatientenverfügung.selectSingleNode(".//DPE_PV_Beschreibung");
                // Like the other descriptions, it is looked up again for the value.
                if (dpePatientenverfügungBeschreibung != null) {
                    mGlobal.addEntryToGlobal(MessageFormat.format("{0}\"{1}\"", newPrefixTIData, "BESCHREIBUNG"), dpePatientenverfügung.selectSingleNode(".//DPE_PV_Beschreibung").getStringValue());
                }
            }

        } catch (DocumentException ex) {
            // As in the NFD parser, only reader.read can end here, so malformed XML writes no DPE
            // entries.
            evaLogger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
}
