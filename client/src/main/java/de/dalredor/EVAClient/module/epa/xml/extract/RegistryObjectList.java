/*
 * Turns a registry query response into lists of ePA documents and folders. extractDocument finds
 * the RegistryObjectList node and then runs four passes in a fixed order: documents, submission
 * sets, folders, then associations. The first three passes fill id-keyed maps. The association
 * pass reads those maps to attach documents to submission sets and folders, and then copies each
 * set's submission time and authors onto its documents. Submission sets serve only that copying
 * and are not part of the returned pair. Slots and classifications that are malformed or unknown
 * are logged and skipped, and the rest of the parse goes on.
 */
package de.dalredor.EVAClient.module.epa.xml.extract;

import de.dalredor.EVAClient.module.epa.mapping.Mapping;
import de.dalredor.EVAClient.module.epa.object.EPADocument;
import de.dalredor.EVAClient.module.epa.object.Folder;
import de.dalredor.EVAClient.module.epa.object.Result;
import de.dalredor.EVAClient.module.epa.object.SubmissionSet;
import de.dalredor.EVAClient.module.epa.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa.object.epadocument.PatientID;
import de.dalredor.EVAClient.module.epa.util.Constants;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.dom4j.Node;

public class RegistryObjectList extends XMLExtractor {
    /**
     * Keyed by the ExtrinsicObject id. Association targets are looked up here, so a document must
     * be stored before the association pass runs.
     */
    private final HashMap<String, EPADocument> documents = new HashMap<>();
    /**
     * Keyed by the RegistryPackage id. Entries that fail the home community check are removed
     * again, so associations can no longer reach those folders.
     */
    private final HashMap<String, Folder> folders = new HashMap<>();
    /**
     * Keyed by package id. The map links documents to their set during the association pass and
     * supplies upload date and uploaders.
     */
    private final HashMap<String, SubmissionSet> submissionSets = new HashMap<>();
    /**
     * Shared by creationTime, submissionTime and lastUpdateTime. Each is a 14-digit value running
     * from year to second.
     */
    private final DateTimeFormatter dtfCreationTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Set at the start of extractDocument. Every process method selects relative to this node, so
     * none of them may run before it is assigned.
     */
    private Node nodeRegistryObjectList;

    @Override
    protected Result extractDocument() {
        // When this node is missing, the method returns an error Result carrying a user-facing
        // message, and none of the passes run.
        nodeRegistryObjectList = document.selectSingleNode("/Envelope/Body/AdhocQueryResponse/RegistryObjectList");
        if (nodeRegistryObjectList == null)
            return new Result("Unerwartete Antwort vom Konnektor",
                    "EVA konnte die Dokumente der ePA nicht abrufen.<br>Bitte versuchen Sie es später erneut.");

        // The order matters: the association pass needs documents, submission sets and folders
        // already in their maps.
        processDocuments();
        processSubmissionSets();
        processFolders();
        processAssociations();
        // Both lists come from HashMap values, so their order follows hashing and not the order of
        // the response.
        return new Result(new ImmutablePair<>(new ArrayList<>(documents.values()), new ArrayList<>(folders.values())));
    }

    /**
     * Builds one EPADocument per ExtrinsicObject with an id. Because of computeIfAbsent, a
     * repeated id merges into the same object: single-valued fields take the later value and list
     * fields gain entries.
     */
    private void processDocuments() {
        List<Node> documentNodes = nodeRegistryObjectList.selectNodes("ExtrinsicObject[@id]");
        for (Node nodeDocument : documentNodes) {
            String id = nodeDocument.valueOf("@id");
            EPADocument epaDocument = documents.computeIfAbsent(id, k -> new EPADocument());

            // A missing name gives an empty title. epaDocumentName only labels log messages, for
            // example 'Report' (id) or just the id.
            Node nodeName = nodeDocument.selectSingleNode("Name/LocalizedString[@value]");
            String name = nodeName != null ? nodeName.valueOf("@value") : "";
            epaDocument.setTitle(name);
            String epaDocumentName = !name.isEmpty() ? "'" + name + "' (" + id + ")"  : id;

            // The filter ensures a Value exists, so the selectSingleNode below cannot return null.
            // Only the first Value of each slot is read.
            List<Node> slotNodes = nodeDocument.selectNodes("Slot[@name and ./ValueList/Value]");
            for (Node nodeSlot : slotNodes) {
                String slotName = nodeSlot.valueOf("@name");
                String value = nodeSlot.selectSingleNode("ValueList/Value").getText();
                String slotMessage = "Slot '" + slotName + "' von ePA-Dokument " + epaDocumentName + " ";
                switch (slotName) {
                    case "URI" -> {
                        try {
                            epaDocument.setURI(new URI(value));
                        } catch (URISyntaxException ex) {
                            evaClient.getLogger().finer(slotMessage + "konnte nicht verarbeitet werden: " + value);
                        }
                    }
                    case "repositoryUniqueId" -> epaDocument.setRepositoryUniqueID(value);
                    case "size" -> {
                        // The regex only rejects non-digits. A digit string beyond the long range,
                        // such as 20 nines, passes it and overflows parseLong, which the catch
                        // logs as too large.
                        if (!value.matches("\\d+")) {
                            evaClient.getLogger().warning(slotMessage + "konnte nicht verarbeitet werden, da die Dateigröße nicht numerisch ist: " + value);
                        } else {
                            try {
                                epaDocument.setSize(Long.parseLong(value));
                            } catch (NumberFormatException ex) {
                                evaClient.getLogger().log(Level.WARNING, slotMessage + "konnte nicht verarbeitet werden, da die Dateigröße zu hoch ist: " + value, ex);
                            }
                        }
                    }
                    case "creationTime" -> {
                        // Exactly 14 digits are required. Out-of-range fields, such as month 13,
                        // still pass the regex and fail in parse, and the catch logs that.
                        if (!value.matches("\\d{14}")) {
                            evaClient.getLogger().finer(slotMessage + "konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): " + value);
                        } else {
                            try {
                                epaDocument.setCreationTime(LocalDateTime.parse(value, dtfCreationTime));
                            } catch (DateTimeParseException ex) {
                                evaClient.getLogger().log(Level.FINER, slotMessage + "konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): " + value, ex);
                            }
                        }
                    }
                    case "languageCode" -> epaDocument.setLanguageCodeOld(value);
                    // Any other slot name is only logged, so handling a new slot needs a new case
                    // here.
                    default -> evaClient.getLogger().finer(slotMessage + "ist nicht implementiert");
                }
            }

            // The id becomes an XPath string literal, quoted with whichever quote it lacks, or
            // built with concat() when it contains both. For example, a'b becomes "a'b".
            String idEscapedQuotes = xpathLiteral(id);
            // Only classifications of this object that carry a codingScheme, authorPerson or
            // authorInstitution slot with a value are read. Any other classification is ignored
            // here without a log entry.
            List<Node> classificationNodes = nodeDocument.selectNodes("Classification[@classifiedObject = " + idEscapedQuotes + " and @classificationScheme and ./Slot[@name = 'codingScheme' or @name = 'authorPerson' or @name = 'authorInstitution']/ValueList/Value]");
            for (Node nodeClassification : classificationNodes) {
                String classificationScheme = nodeClassification.valueOf("@classificationScheme");
                String classificationMessage = "Klassifizierung '" + classificationScheme + "' von ePA-Dokument " + epaDocumentName + " ";

                // Reads the first Value of the first Slot whatever that slot is named. The author
                // branch does not use codeSystem.
                Node nodeCodeSystem = nodeClassification.selectSingleNode("Slot/ValueList/Value");
                String codeSystem = nodeCodeSystem != null ? nodeCodeSystem.getText() : "";

                // Mapping translates the scheme into a container name, and an empty string marks
                // an unknown scheme. The outer switch handles the names that need no
                // nodeRepresentation, and the inner switch handles those that do.
                String dataContainer = Mapping.getDocumentEntryDataContainer(classificationScheme);
                switch (dataContainer) {
                    // Recognised schemes that this pass deliberately leaves unused.
                    case "On Demand Document Entry", "Stable Document Entry" -> {
                    }
                    // Each author classification appends a separate Author, with no merging of
                    // duplicates.
                    case "author" -> epaDocument.getAuthors().add(extractAuthor(nodeClassification, epaDocumentName));
                    case "" -> evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; das Klassifizierungsschema ist unbekannt: " + classificationScheme);
                    default -> {
                        String nodeRepresentation = nodeClassification.valueOf("@nodeRepresentation");
                        // valueOf yields an empty string for a missing attribute, so absent and
                        // empty are treated alike. The continue skips to the next classification.
                        if (nodeRepresentation.isEmpty()) {
                            evaClient.getLogger().finer(classificationMessage + " konnte nicht verarbeitet werden, da es keine nodeRepresentation enthält");
                            continue;
                        }
                        switch (dataContainer) {
                            case "uniqueId" -> epaDocument.setUniqueID(nodeRepresentation);
                            case "eventCodeList" -> {
                                // Each code container looks up the pair (codeSystem,
                                // nodeRepresentation) under its own property, and null means the
                                // pair is unknown. Event and confidentiality codes append to
                                // lists. The single-valued codes below overwrite, so the last
                                // matching classification wins.
                                Code code = Mapping.getCode(Mapping.EPADocumentProperty.EVENT_CODE, codeSystem, nodeRepresentation);
                                if (code != null) {
                                    epaDocument.getEventCodeList().add(code);
                                } else evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Code '" + nodeRepresentation + "' der Klassifizierung " + dataContainer + " (Codesystem '" + codeSystem + "') ist unbekannt");
                            }
                            case "confidentialityCode" -> {
                                Code code = Mapping.getCode(Mapping.EPADocumentProperty.CONFIDENTIALITY_CODE, codeSystem, nodeRepresentation);
                                if (code != null) {
                                    epaDocument.getConfidentialityCodes().add(code);
                                } else evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Code '" + nodeRepresentation + "' der Klassifizierung " + dataContainer + " (Codesystem '" + codeSystem + "') ist unbekannt");
                            }
                            case "practiceSettingCode" -> {
                                Code code = Mapping.getCode(Mapping.EPADocumentProperty.PRACTICE_SETTING_CODE, codeSystem, nodeRepresentation);
                                if (code != null) {
                                    epaDocument.setPracticeSettingCode(code);
                                } else evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Code '" + nodeRepresentation + "' der Klassifizierung " + dataContainer + " (Codesystem '" + codeSystem + "') ist unbekannt");
                            }
                            case "classCode" -> {
                                Code code = Mapping.getCode(Mapping.EPADocumentProperty.CLASS_CODE, codeSystem, nodeRepresentation);
                                if (code != null) {
                                    epaDocument.setClassCode(code);
                                } else evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Code '" + nodeRepresentation + "' der Klassifizierung " + dataContainer + " (Codesystem '" + codeSystem + "') ist unbekannt");
                            }
                            case "typeCode" -> {
                                Code code = Mapping.getCode(Mapping.EPADocumentProperty.TYPE_CODE, codeSystem, nodeRepresentation);
                                if (code != null) {
                                    epaDocument.setTypeCode(code);
                                } else evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Code '" + nodeRepresentation + "' der Klassifizierung " + dataContainer + " (Codesystem '" + codeSystem + "') ist unbekannt");
                            }
                            case "formatCode" -> {
                                Code code = Mapping.getCode(Mapping.EPADocumentProperty.FORMAT_CODE, codeSystem, nodeRepresentation);
                                if (code != null) {
                                    epaDocument.setFormatCode(code);
                                } else evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Code '" + nodeRepresentation + "' der Klassifizierung " + dataContainer + " (Codesystem '" + codeSystem + "') ist unbekannt");
                            }
                            case "healthCareFacilityTypeCode" -> {
                                Code code = Mapping.getCode(Mapping.EPADocumentProperty.HEALTHCARE_FACILITY_TYPE_CODE, codeSystem, nodeRepresentation);
                                if (code != null) {
                                    epaDocument.setHealthcareFacilityTypeCode(code);
                                } else evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Code '" + nodeRepresentation + "' der Klassifizierung " + dataContainer + " (Codesystem '" + codeSystem + "') ist unbekannt");
                            }
                            // The patient id is kept as the raw nodeRepresentation, with no
                            // lookup.
                            case "patientId" -> epaDocument.setPatientID(new PatientID(nodeRepresentation));
                            // The scheme is known to Mapping but has no handling in this pass.
                            default -> evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Klassifizierungsschema '" + classificationScheme + "' ist unbekannt");
                        }
                    }
                }
            }
        }
    }

    /**
     * Submission sets are recognised by carrying a submissionTime slot, not by their objectType.
     */
    private void processSubmissionSets() {
        List<Node> submissionSetList = nodeRegistryObjectList.selectNodes("RegistryPackage[./Slot[@name = 'submissionTime']]");
        for (Node nodeSubmissionSet : submissionSetList) {
            String id = nodeSubmissionSet.valueOf("@id");
            SubmissionSet submissionSet = submissionSets.computeIfAbsent(id, k -> new SubmissionSet());

            Node nodeName = nodeSubmissionSet.selectSingleNode("Name/LocalizedString[@value]");
            String name = nodeName != null ? nodeName.valueOf("@value") : "";
            submissionSet.setTitle(name);
            String submissionSetName = !name.isEmpty() ? "'" + name + "' (" + id + ")"  : id;

            List<Node> slotNodes = nodeSubmissionSet.selectNodes("Slot[@name and ./ValueList/Value]");
            for (Node nodeSlot : slotNodes) {
                String slotName = nodeSlot.valueOf("@name");
                String value = nodeSlot.selectSingleNode("ValueList/Value").getText();
                String slotMessage = "Slot '" + slotName + "' von ePA-SubmissionSet " + submissionSetName + " ";
                switch (slotName) {
                    // Uses the same 14-digit check and pattern as creationTime. A failed parse
                    // leaves the submission time unset.
                    case "submissionTime" -> {
                        if (!value.matches("\\d{14}")) {
                            evaClient.getLogger().finer(slotMessage + "konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): " + value);
                        } else {
                            try {
                                submissionSet.setSubmissionTime(LocalDateTime.parse(value, dtfCreationTime));
                            } catch (DateTimeParseException ex) {
                                evaClient.getLogger().log(Level.FINER, slotMessage + "konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): " + value, ex);
                            }
                        }
                    }
                    default -> evaClient.getLogger().finer(slotMessage + "ist nicht implementiert");
                }
            }

            String idEscapedQuotes = xpathLiteral(id);
            // Unlike the document query, this filter does not require @classificationScheme. A
            // classification without one reaches the Mapping lookup with an empty scheme.
            List<Node> classificationNodes = nodeSubmissionSet.selectNodes("Classification[@classifiedObject = " + idEscapedQuotes + " and ./Slot[@name = 'authorPerson' or @name = 'authorInstitution']/ValueList/Value]");
            for (Node nodeClassification : classificationNodes) {
                String classificationScheme = nodeClassification.valueOf("@classificationScheme");
                String classificationMessage = "Klassifizierung '" + classificationScheme + "' von ePA-Dokument " + submissionSetName + " ";
                String dataContainer = Mapping.getDocumentEntryDataContainer(classificationScheme);
                // Only author classifications contribute. Every other container is logged as
                // unknown.
                if (dataContainer.equals("author")) {
                    submissionSet.getAuthors().add(extractAuthor(nodeClassification, submissionSetName));
                } else {
                    evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; das Klassifizierungsschema ist unbekannt: " + classificationScheme);
                }
            }
        }
    }

    /**
     * Folder candidates are packages with an id and no objectType. This filter is independent of
     * the submission-set filter, so one package can be read by both passes.
     */
    private void processFolders() {
        List<Node> registryPackages = nodeRegistryObjectList.selectNodes("RegistryPackage[@id and not(@objectType)]");
        for (Node nodeRegistryPackage : registryPackages) {
            String id = nodeRegistryPackage.valueOf("@id");
            // The folder is created before validation, and the checks below remove it again on
            // failure. An entry left by an earlier package with the same id is removed along with
            // it.
            Folder folder = folders.computeIfAbsent(id, k -> new Folder());

            Node nodeName = nodeRegistryPackage.selectSingleNode("Name/LocalizedString[@value]");
            String name = nodeName != null ? nodeName.valueOf("@value") : "";
            folder.setTitle(name);
            String folderName = !name.isEmpty() ? "'" + name + "' (" + id + ")"  : id;

            // The home attribute must equal Constants.HOME_COMMUNITY_ID exactly. A missing or
            // different value drops the folder and skips the rest of its parsing.
            String homeCommunityID = nodeRegistryPackage.valueOf("@home");
            if (homeCommunityID == null || homeCommunityID.isEmpty()) {
                evaClient.getLogger().finer("Folder " + folderName + " enthält keine HomeCommunityID");
                folders.remove(id);
                continue;
            }
            if (!homeCommunityID.equals(Constants.HOME_COMMUNITY_ID)) {
                evaClient.getLogger().finer("Folder " + folderName + " enthält eine abweichende HomeCommunityID: " + homeCommunityID);
                folders.remove(id);
                continue;
            }
            folder.setHomeCommunityID(homeCommunityID);

            Node nodeDescription = nodeRegistryPackage.selectSingleNode("Description/LocalizedString[@value]");
            // A missing description is stored as an empty string.
            String description = nodeDescription != null ? nodeDescription.valueOf("@value") : "";
            folder.setDescription(description);

            List<Node> slotNodes = nodeRegistryPackage.selectNodes("Slot[@name and ./ValueList/Value]");
            for (Node nodeSlot : slotNodes) {
                String slotName = nodeSlot.valueOf("@name");
                String value = nodeSlot.selectSingleNode("ValueList/Value").getText();
                String slotMessage = "Slot '" + slotName + "' von ePA-Folder " + folderName + " ";
                switch (slotName) {
                    // lastUpdateTime is the only folder slot read, and it uses the same 14-digit
                    // pattern as the other time slots.
                    case "lastUpdateTime" -> {
                        if (!value.matches("\\d{14}")) {
                            evaClient.getLogger().finer(slotMessage + "konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): " + value);
                        } else {
                            try {
                                folder.setLastUpdateTime(LocalDateTime.parse(value, dtfCreationTime));
                            } catch (DateTimeParseException ex) {
                                evaClient.getLogger().log(Level.FINER, slotMessage + "konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): " + value, ex);
                            }
                        }
                    }
                    default -> evaClient.getLogger().finer(slotMessage + "ist nicht implementiert");
                }
            }

            String idEscapedQuotes = xpathLiteral(id);
            // Only classifications carrying a codingScheme value are read. The same Mapping lookup
            // as for documents decides the container.
            List<Node> classificationNodes = nodeRegistryPackage.selectNodes("Classification[@classifiedObject = " + idEscapedQuotes + " and @classificationScheme and ./Slot[@name = 'codingScheme']/ValueList/Value]");
            for (Node nodeClassification : classificationNodes) {
                String classificationScheme = nodeClassification.valueOf("@classificationScheme");
                String classificationMessage = "Klassifizierung '" + classificationScheme + "' von ePA-Folder " + folderName + " ";

                Node nodeCodeSystem = nodeClassification.selectSingleNode("Slot/ValueList/Value");
                String codeSystem = nodeCodeSystem != null ? nodeCodeSystem.getText() : "";

                String dataContainer = Mapping.getDocumentEntryDataContainer(classificationScheme);
                switch (dataContainer) {
                    // A recognised scheme that folders do not use.
                    case "ClassificationNode" -> {
                    }
                    case "" -> evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; das Klassifizierungsschema ist unbekannt: " + classificationScheme);
                    default -> {
                        String nodeRepresentation = nodeClassification.valueOf("@nodeRepresentation");
                        if (nodeRepresentation.isEmpty()) {
                            evaClient.getLogger().finer(classificationMessage + " konnte nicht verarbeitet werden, da es keine nodeRepresentation enthält");
                            continue;
                        }
                        switch (dataContainer) {
                            case "uniqueId" -> folder.setUniqueID(nodeRepresentation);
                            // Each codeList classification appends one code, so several
                            // classifications give several codes.
                            case "codeList" -> {
                                Code code = Mapping.getCode(Mapping.EPADocumentProperty.FOLDER_CODE_LIST, codeSystem, nodeRepresentation);
                                if (code != null) {
                                    folder.getCodeList().add(code);
                                } else evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Code '" + nodeRepresentation + "' (Codesystem '" + codeSystem + "') der Klassifizierung " + dataContainer + " ist unbekannt");
                            }
                            case "patientId" -> folder.setPatientID(new PatientID(nodeRepresentation));
                            default -> evaClient.getLogger().finer(classificationMessage + "konnte nicht verarbeitet werden; Klassifizierungsschema '" + classificationScheme + "' ist unbekannt");
                        }
                    }
                }
            }
        }
    }

    /**
     * Only HasMember associations that have an id, a source and a target are read. The source
     * names a submission set or a folder, and the target names a document.
     */
    private void processAssociations() {
        List<Node> associations = nodeRegistryObjectList.selectNodes("Association[@associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' and @sourceObject and @targetObject and @id]");
        for (Node nodeAssociation : associations) {
            String id = nodeAssociation.valueOf("@id");
            String sourceID = nodeAssociation.valueOf("@sourceObject");
            String targetID = nodeAssociation.valueOf("@targetObject");
            boolean assignable = true;

            // Both checks run even if the first one fails, so one association can log both
            // problems.
            if (!documents.containsKey(targetID)) {
                evaClient.getLogger().finer("Assoziation '" + id + "' enthält ein unbekanntes Dokument: " + targetID);
                assignable = false;
            }
            if (!submissionSets.containsKey(sourceID) && !folders.containsKey(sourceID)) {
                evaClient.getLogger().finer("Assoziation '" + id + "' enthält ein unbekanntes SubmissionSet oder einen unbekannten Folder: " + sourceID);
                assignable = false;
            }

            if (assignable) {
                // The submission set is tried first, so a source id present in both maps links
                // only to the set.
                if (submissionSets.containsKey(sourceID)) {
                    submissionSets.get(sourceID).getDocuments().add(documents.get(targetID));
                } else if (folders.containsKey(sourceID)) {
                    // Folder members sit in a map keyed by the document's entry UUID, so a
                    // repeated association replaces the earlier entry. The submission-set branch
                    // appends to a list and keeps repeats.
                    folders.get(sourceID).getAssignedDocuments().put(documents.get(targetID).getEntryUUID(), documents.get(targetID));
                }
            }
        }

        // Runs after every link is made. A document that belongs to several sets ends up with the
        // time and authors of whichever set HashMap iteration visits last.
        submissionSets.values().forEach(submissionSet -> submissionSet.getDocuments().forEach(epaDocument -> {
            epaDocument.setUploadDate(submissionSet.getSubmissionTime());
            epaDocument.setUploaders(submissionSet.getAuthors());
        }));
    }

    /**
     * Builds one Author from the slots of an author classification. epaDocumentName only labels
     * log messages. counter starts at 0 in each slot and gives the keys "0", "1", and so on, so a
     * second slot with the same name reuses those keys and replaces earlier entries.
     */
    private Author extractAuthor(Node authorNode, String epaDocumentName) {
        Author author = new Author();
        ArrayList<Node> authorSlots = new ArrayList<>(authorNode.selectNodes("./Slot[@name and ./ValueList/Value]"));
        for (Node slot : authorSlots) {
            String name = slot.valueOf("@name");
            ArrayList<String> values = getValuesOfSlot(slot);
            // A slot whose values all fail to produce strings is skipped. The filter above already
            // requires at least one Value element.
            if (values.isEmpty()) continue;
            int counter = 0;
            String[] data;
            switch (name) {
                case "authorInstitution" -> {
                    for (String value : values) {
                        // Splits on a fixed separator of five carets, a coded segment and four
                        // carets, at most once. Text X, then the separator, then Y gives [X, Y]. A
                        // value without the separator gives one field and is logged at FINE.
                        data = value.split("\\^{5}&1.2.276.0.76.4.188&ISO\\^{4}", 2);
                        if (data.length == 2) {
                            author.getAuthorInstitutions().put(Integer.toString(counter), new Author.AuthorInstitution(Integer.toString(counter), data[0], data[1]));
                            counter++;
                        } else evaClient.getLogger().fine("Eine 'authorInstitution' von ePA-Dokument " + epaDocumentName + " ist unvollständig: '" + value + "'");
                    }
                }
                case "authorPerson" -> {
                    // Only the first value is read. The -1 limit keeps trailing empty fields, so
                    // "^Name^" splits into 3 fields and becomes a GERAET author with "Name" and
                    // "". Nine fields choose VERSICHERTER or LEISTUNGSERBRINGER by the exact text
                    // of the ninth field, and only the first six fields are passed on.
                    data = values.get(0).split("\\^", -1);
                    switch (data.length) {
                        case 2, 3 -> author.setAuthorPerson(new Author.AuthorPerson(Author.AuthorPerson.AuthorType.GERAET, data[1], data.length == 3 ? data[2] : ""));
                        case 9 -> {
                            if (data[8].equals("&1.2.276.0.76.4.8&ISO")) {
                                author.setAuthorPerson(new Author.AuthorPerson(Author.AuthorPerson.AuthorType.VERSICHERTER, data[0], data[1], data[2], data[3], data[4], data[5]));
                            } else {
                                author.setAuthorPerson(new Author.AuthorPerson(Author.AuthorPerson.AuthorType.LEISTUNGSERBRINGER, data[0], data[1], data[2], data[3], data[4], data[5]));
                            }
                        }
                        default -> evaClient.getLogger().fine("Anzahl der Datenfelder von 'authorPerson' von ePA-Dokument " + epaDocumentName + " undefiniert: " + data.length + " " + Arrays.toString(data));
                    }
                }
                case "authorRole" -> {
                    for (String value : values) {
                        // Splits once at three carets followed by &. For example "C^^^&S&ISO"
                        // gives ["C", "S&ISO"], and the replaceFirst below strips the trailing
                        // &ISO to leave code C in system S. counter advances only when a code is
                        // found, so the keys stay contiguous.
                        data = value.split("\\^{3}&", 2);
                        if (data.length == 2) {
                            Code code = Mapping.getCode(Mapping.EPADocumentProperty.AUTHOR_ROLE, data[1].replaceFirst("&ISO$", ""), data[0]);
                            if (code != null) {
                                author.getAuthorRoles().put(Integer.toString(counter++), new Author.AuthorRole(code));
                            } else evaClient.getLogger().fine("Wert '" + data[0] + "' einer 'authorRole' von ePA-Dokument " + epaDocumentName + " nicht im Codesystem '" + data[1].replaceFirst("&ISO$", "") + "' gefunden");
                        } else evaClient.getLogger().fine("Anzahl der Datenfelder einer 'authorRole' von ePA-Dokument " + epaDocumentName + " undefiniert: " + data.length + " " + Arrays.toString(data));
                    }
                }
                case "authorSpecialty" -> {
                    for (String value : values) {
                        // Same layout and handling as authorRole, but the lookup uses the
                        // specialty property.
                        data = value.split("\\^{3}&", 2);
                        if (data.length == 2) {
                            Code code = Mapping.getCode(Mapping.EPADocumentProperty.AUTHOR_SPECIALTY, data[1].replaceFirst("&ISO$", ""), data[0]);
                            if (code != null) {
                                author.getAuthorSpecialities().put(Integer.toString(counter++), new Author.AuthorSpecialty(code));
                            } else evaClient.getLogger().fine("Wert '" + data[0] + "' einer 'authorSpecialty' von ePA-Dokument " + epaDocumentName + " nicht im Codesystem '" + data[1].replaceFirst("&ISO$", "") + "' gefunden");
                        } else evaClient.getLogger().fine("Anzahl der Datenfelder einer 'authorSpecialty' von ePA-Dokument " + epaDocumentName + " undefiniert: " + data.length + " " + Arrays.toString(data));
                    }
                }
                case "authorTelecommunication" -> {
                    for (String value : values) {
                        // The field count picks the type: "a^b^c" gives 3 fields and an e-mail
                        // address, and 6 fields give a phone number. Any other count is logged and
                        // dropped.
                        data = value.split("\\^", -1);
                        switch (data.length) {
                            case 3 -> author.getAuthorTelecommunications().put(Integer.toString(counter++), new Author.AuthorTelecommunication(new Author.AuthorTelecommunication.EMailAddress(data[0], data[1], data[2])));
                            case 6 -> author.getAuthorTelecommunications().put(Integer.toString(counter++), new Author.AuthorTelecommunication(new Author.AuthorTelecommunication.PhoneNumber(data[0], data[1], data[2], data[3], data[4], data[5])));
                            default -> evaClient.getLogger().fine("Anzahl der Datenfelder einer 'authorTelecommunication' von ePA-Dokument " + epaDocumentName + " undefiniert: " + data.length + " " + Arrays.toString(data));
                        }
                    }
                }
                // An unknown slot name is logged and does not stop the remaining slots.
                default -> evaClient.getLogger().fine("Slot '" + name + "' von 'author' von ePA-Dokument " + epaDocumentName + " unbekannt");
            }
        }
        // The Author is returned even if no slot produced data, in which case it stays empty.
        return author;
    }

    /**
     * Quotes a string as an XPath 1.0 literal.
     */
    private static String xpathLiteral(String s) {
        // Most ids contain no apostrophe, so they are simply wrapped in single quotes.
        if (!s.contains("'")) return "'" + s + "'";
        if (!s.contains("\"")) return "\"" + s + "\"";
        // An id with both quote kinds, such as a'b"c, becomes concat('a', "'", 'b"c'), so each
        // apostrophe is supplied as its own double-quoted piece.
        return "concat('" + s.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Collects the text of every Value below the slot, at any depth, and expands list-form values
     * into separate entries.
     */
    private static ArrayList<String> getValuesOfSlot(Node slot) {
        ArrayList<Node> valueNodes = new ArrayList<>(slot.selectNodes(".//Value"));
        ArrayList<String> values = new ArrayList<>(valueNodes.size());
        for (Node valueNode : valueNodes) {
            String value = valueNode.getText();
            // a value of the form ('a','b',...) holds several values
            if (value.startsWith("('") && value.endsWith("')") && value.length() >= 4) {
                value = value.substring(2, value.length() - 2);
                // "('x','y')" becomes "x','y" and then ["x", "y"]. An item that itself contains
                // ',' is split as well.
                values.addAll(Arrays.asList(value.split("','")));
            } else {
                values.add(value);
            }
        }
        return values;
    }
}
