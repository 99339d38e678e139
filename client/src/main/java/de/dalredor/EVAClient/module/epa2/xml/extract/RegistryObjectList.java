/*
 * Turns a parsed registry query response into ePA document and folder objects. extractDocument
 * locates the RegistryObjectList element and stores it in a field, then four passes run over it in
 * a fixed order. The passes fill three maps keyed by entry id: documents, submission sets and
 * folders. The last pass links them through HasMember associations and copies submission time and
 * authors from each submission set onto its documents. Only documents and folders are returned;
 * submission sets serve only as an intermediate source of upload data.
 */
package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Folder;
import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.object.SubmissionSet;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientID;
import de.dalredor.EVAClient.module.epa2.util.Constants;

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
	 * Keyed by the ExtrinsicObject id; a repeated id reuses the same object, so later slots and
	 * classifications overwrite single-valued fields and append to list fields.
	 */
	private final HashMap<String, EPA2Document> documents = new HashMap<>();
	/**
	 * Folders accepted by processFolders, keyed by entry id; entries with a missing or different
	 * home community id are removed again before the next package is read.
	 */
	private final HashMap<String, Folder> folders = new HashMap<>();
	private final HashMap<String, SubmissionSet> submissionSets = new HashMap<>();
	/**
	 * Shared by creation, submission and last-update times; callers first require exactly 14
	 * digits, so only calendar-invalid values such as month 13 reach the parse exception.
	 */
	private final DateTimeFormatter dtfCreationTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	/**
	 * Set by extractDocument before any process method runs; each of them dereferences it without
	 * a null check.
	 */
	private Node nodeRegistryObjectList;

	@Override
	protected Result extractDocument() {
		// Absolute path from the envelope root; a response without this element yields an error
		// Result instead of an empty list.
		nodeRegistryObjectList = document.selectSingleNode("/Envelope/Body/AdhocQueryResponse/RegistryObjectList");
		if (nodeRegistryObjectList == null) {
			return new Result("Unerwartete Antwort vom Konnektor",
					"EVA konnte die Dokumente der ePA nicht abrufen.<br>Bitte versuchen Sie es später erneut.");
		}
		
		// Order matters: processAssociations only links ids already present in the three maps, so
		// it must run last.
		processDocuments();
		processSubmissionSets();
		processFolders();
		processAssociations();

		// Map values are copied into new lists, so the order of documents and folders follows
		// HashMap iteration and is unspecified.
		return new Result(new ImmutablePair<>(new ArrayList<>(documents.values()), new ArrayList<>(folders.values())));
	}

	private void processDocuments() {
		// Only elements carrying an id are read, so every map key is a non-empty id string.
		List<Node> documentNodes = nodeRegistryObjectList.selectNodes("ExtrinsicObject[@id]");
		for (Node nodeDocument : documentNodes) {
			String id = nodeDocument.valueOf("@id");
			EPA2Document epaDocument = documents.computeIfAbsent(id, key -> new EPA2Document());
			epaDocument.setEntryUUID(id);
			Node nodeName = nodeDocument.selectSingleNode("Name/LocalizedString[@value]");
			String name = (nodeName != null) ? nodeName.valueOf("@value") : "";
			epaDocument.setTitle(name);
			// Label used only in log messages: the quoted title followed by the id in parentheses,
			// or the bare id when the title is empty.
			final String epaDocumentName = (!name.isEmpty()) ? "'"+name+"' ("+id+")" : id;
			// The predicate guarantees a Value child, so the selectSingleNode call below cannot
			// return null; only the first Value of a slot is used.
			List<Node> slotNodes = nodeDocument.selectNodes("Slot[@name and ./ValueList/Value]");
			for (Node nodeSlot : slotNodes) {
				String slotName = nodeSlot.valueOf("@name");
				String value = nodeSlot.selectSingleNode("ValueList/Value").getText();
				final String slotMessage = "Slot '"+slotName+"' von ePA-Dokument "+epaDocumentName+" ";
				switch (slotName) {
					case "creationTime":
						// The regex guards the parse, so e.g. "2023" is logged without an
						// exception, while "20231301000000" passes the regex and fails in parse.
						if (value.matches("\\d{14}")) {
							try {
								epaDocument.setCreationTime(LocalDateTime.parse(value, dtfCreationTime));
							} catch (DateTimeParseException ex) {
								evaClient.getLogger().log(Level.FINER, slotMessage+"konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): "+value, ex);
							}
						} else {
							evaClient.getLogger().finer(slotMessage+"konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): "+value);
						}
						break;
					case "languageCode":
						epaDocument.setLanguageCodeOld(value);
						break;
					case "URI":
						try {
							epaDocument.setURI(new URI(value));
						} catch (URISyntaxException ex) {
							evaClient.getLogger().finer(slotMessage+"konnte nicht verarbeitet werden: "+value);
						}
						break;
					case "size":
						// Digits only, so signs and spaces are rejected here; a 20-digit value
						// passes the regex but exceeds Long.MAX_VALUE and throws
						// NumberFormatException.
						if (value.matches("\\d+")) {
							try {
								epaDocument.setSize(Long.parseLong(value));
							} catch (NumberFormatException ex) {
								evaClient.getLogger().log(Level.WARNING, slotMessage+"konnte nicht verarbeitet werden, da die Dateigröße zu hoch ist: "+value, ex);
							}
						} else {
							evaClient.getLogger().warning(slotMessage+"konnte nicht verarbeitet werden, da die Dateigröße nicht numerisch ist: "+value);
						}
						break;
					case "repositoryUniqueId":
						epaDocument.setRepositoryUniqueID(value);
						break;
					default:
						evaClient.getLogger().finer(slotMessage+"ist nicht implementiert");
						break;
				}
			}
			// A classification is used only if it points back at this document's id and has a
			// coding scheme or author slot; xpathLiteral keeps quotes in the id from breaking the
			// expression.
			List<Node> classificationNodes = nodeDocument.selectNodes("Classification[@classifiedObject = "+xpathLiteral(id)+" and @classificationScheme and ./Slot[@name = 'codingScheme' or @name = 'authorPerson' or @name = 'authorInstitution']/ValueList/Value]");
			for (Node nodeClassification : classificationNodes) {
				String classificationScheme = nodeClassification.valueOf("@classificationScheme");
				final String classificationMessage = "Klassifizierung '"+classificationScheme+"' von ePA-Dokument "+epaDocumentName+" ";
				// Takes the first slot value of the classification, whatever the slot is named, as
				// the code system passed to Mapping2.getCode.
				Node nodeCodeSystem = nodeClassification.selectSingleNode("Slot/ValueList/Value");
				String codeSystem = (nodeCodeSystem != null) ? nodeCodeSystem.getText() : "";
				// The scheme is mapped to a target field name; the empty string is the code's
				// marker for an unknown scheme and is handled in its own case.
				String dataContainer = Mapping2.getDocumentEntryDataContainer(classificationScheme);
				switch (dataContainer) {
					case "Stable Document Entry":
					case "On Demand Document Entry":
						// nothing to extract
						break;
					case "author":
						// Author classifications are read from their slots by extractAuthor; each
						// one adds an author, so a document can have several.
						epaDocument.getAuthors().add(extractAuthor(nodeClassification, epaDocumentName));
						break;
					case "":
						evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; das Klassifizierungsschema ist unbekannt: "+classificationScheme);
						break;
					default:
						String nodeRepresentation = nodeClassification.valueOf("@nodeRepresentation");
						// Every case of the inner switch reads nodeRepresentation, so a
						// classification without it is logged and skipped before any field is set.
						if (nodeRepresentation.isEmpty()) {
							evaClient.getLogger().finer(classificationMessage+" konnte nicht verarbeitet werden, da es keine nodeRepresentation enthält");
							break;
						}
						switch (dataContainer) {
							// uniqueId and patientId take the raw nodeRepresentation; all other
							// cases resolve it to a Code through Mapping2 and log an unknown value
							// instead of setting null.
							case "uniqueId":
								epaDocument.setUniqueID(nodeRepresentation);
								break;
							case "patientId":
								epaDocument.setPatientID(new PatientID(nodeRepresentation));
								break;
							case "classCode":
							{
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.CLASS_CODE, codeSystem, nodeRepresentation);
								if (code != null) {
									epaDocument.setClassCode(code);
								} else {
									evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Code '"+nodeRepresentation+"' der Klassifizierung "+dataContainer+" (Codesystem '"+codeSystem+"') ist unbekannt");
								}
								break;
							}
							case "typeCode":
							{
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.TYPE_CODE, codeSystem, nodeRepresentation);
								if (code != null) {
									epaDocument.setTypeCode(code);
								} else {
									evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Code '"+nodeRepresentation+"' der Klassifizierung "+dataContainer+" (Codesystem '"+codeSystem+"') ist unbekannt");
								}
								break;
							}
							case "confidentialityCode":
							{
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.CONFIDENTIALITY_CODE, codeSystem, nodeRepresentation);
								if (code != null) {
									// Confidentiality and event codes are added to lists and may
									// occur several times; the other codes use setters, so the
									// last classification read wins.
									epaDocument.getConfidentialityCodes().add(code);
								} else {
									evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Code '"+nodeRepresentation+"' der Klassifizierung "+dataContainer+" (Codesystem '"+codeSystem+"') ist unbekannt");
								}
								break;
							}
							case "formatCode":
							{
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.FORMAT_CODE, codeSystem, nodeRepresentation);
								if (code != null) {
									epaDocument.setFormatCode(code);
								} else {
									evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Code '"+nodeRepresentation+"' der Klassifizierung "+dataContainer+" (Codesystem '"+codeSystem+"') ist unbekannt");
								}
								break;
							}
							case "healthCareFacilityTypeCode":
							{
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.HEALTHCARE_FACILITY_TYPE_CODE, codeSystem, nodeRepresentation);
								if (code != null) {
									epaDocument.setHealthcareFacilityTypeCode(code);
								} else {
									evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Code '"+nodeRepresentation+"' der Klassifizierung "+dataContainer+" (Codesystem '"+codeSystem+"') ist unbekannt");
								}
								break;
							}
							case "practiceSettingCode":
							{
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.PRACTICE_SETTING_CODE, codeSystem, nodeRepresentation);
								if (code != null) {
									epaDocument.setPracticeSettingCode(code);
								} else {
									evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Code '"+nodeRepresentation+"' der Klassifizierung "+dataContainer+" (Codesystem '"+codeSystem+"') ist unbekannt");
								}
								break;
							}
							case "eventCodeList":
							{
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.EVENT_CODE, codeSystem, nodeRepresentation);
								if (code != null) {
									epaDocument.getEventCodeList().add(code);
								} else {
									evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Code '"+nodeRepresentation+"' der Klassifizierung "+dataContainer+" (Codesystem '"+codeSystem+"') ist unbekannt");
								}
								break;
							}
							default:
								evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Klassifizierungsschema '"+classificationScheme+"' ist unbekannt");
						}
						break;
				}
			}
		}
	}

	private void processSubmissionSets() {
		// Submission sets are told apart from other packages by having a submissionTime slot.
		List<Node> submissionSetList = nodeRegistryObjectList.selectNodes("RegistryPackage[./Slot[@name = 'submissionTime']]");
		for (Node nodeSubmissionSet : submissionSetList) {
			String id = nodeSubmissionSet.valueOf("@id");
			SubmissionSet submissionSet = submissionSets.computeIfAbsent(id, key -> new SubmissionSet());
			Node nodeName = nodeSubmissionSet.selectSingleNode("Name/LocalizedString[@value]");
			String name = (nodeName != null) ? nodeName.valueOf("@value") : "";
			submissionSet.setTitle(name);
			final String submissionSetName = (!name.isEmpty()) ? "'"+name+"' ("+id+")" : id;
			List<Node> slotNodes = nodeSubmissionSet.selectNodes("Slot[@name and ./ValueList/Value]");
			for (Node nodeSlot : slotNodes) {
				String slotName = nodeSlot.valueOf("@name");
				String value = nodeSlot.selectSingleNode("ValueList/Value").getText();
				final String slotMessage = "Slot '"+slotName+"' von ePA-SubmissionSet "+submissionSetName+" ";
				switch (slotName) {
					case "submissionTime":
						if (value.matches("\\d{14}")) {
							try {
								submissionSet.setSubmissionTime(LocalDateTime.parse(value, dtfCreationTime));
							} catch (DateTimeParseException ex) {
								evaClient.getLogger().log(Level.FINER, slotMessage+"konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): "+value, ex);
							}
						} else {
							evaClient.getLogger().finer(slotMessage+"konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): "+value);
						}
						break;
					default:
						evaClient.getLogger().finer(slotMessage+"ist nicht implementiert");
						break;
				}
			}
			// Only author classifications are selected here, so the else branch below is reached
			// only when Mapping2 does not map the scheme to "author".
			List<Node> classificationNodes = nodeSubmissionSet.selectNodes("Classification[@classifiedObject = "+xpathLiteral(id)+" and ./Slot[@name = 'authorPerson' or @name = 'authorInstitution']/ValueList/Value]");
			for (Node nodeClassification : classificationNodes) {
				String classificationScheme = nodeClassification.valueOf("@classificationScheme");
				final String classificationMessage = "Klassifizierung '"+classificationScheme+"' von ePA-Dokument "+submissionSetName+" ";
				String dataContainer = Mapping2.getDocumentEntryDataContainer(classificationScheme);
				if (dataContainer.equals("author")) {
					submissionSet.getAuthors().add(extractAuthor(nodeClassification, submissionSetName));
				} else {
					evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; das Klassifizierungsschema ist unbekannt: "+classificationScheme);
				}
			}
		}
	}

	private void processFolders() {
		// Packages with an id and no objectType attribute are treated as folders.
		List<Node> registryPackages = nodeRegistryObjectList.selectNodes("RegistryPackage[@id and not(@objectType)]");
		for (Node nodeRegistryPackage : registryPackages) {
			String id = nodeRegistryPackage.valueOf("@id");
			Folder folder = folders.computeIfAbsent(id, key -> new Folder());
			folder.setEntryUUID(id);
			Node nodeName = nodeRegistryPackage.selectSingleNode("Name/LocalizedString[@value]");
			String name = (nodeName != null) ? nodeName.valueOf("@value") : "";
			folder.setTitle(name);
			final String folderName = (!name.isEmpty()) ? "'"+name+"' ("+id+")" : id;
			String homeCommunityID = nodeRegistryPackage.valueOf("@home");
			// Both failed checks remove the map entry that computeIfAbsent just created, so the
			// folder never reaches the result or association linking.
			if ((homeCommunityID == null) || homeCommunityID.isEmpty()) {
				evaClient.getLogger().finer("Folder "+folderName+" enthält keine HomeCommunityID");
				folders.remove(id); // drop the entry created by computeIfAbsent
				continue;
			} else if (!homeCommunityID.equals(Constants.HOME_COMMUNITY_ID)) {
				evaClient.getLogger().finer("Folder "+folderName+" enthält eine abweichende HomeCommunityID: "+homeCommunityID);
				folders.remove(id); // drop the entry created by computeIfAbsent
				continue;
			} else {
				folder.setHomeCommunityID(homeCommunityID);
			}
			Node nodeDescription = nodeRegistryPackage.selectSingleNode("Description/LocalizedString[@value]");
			String description = (nodeDescription != null) ? nodeDescription.valueOf("@value") : "";
			folder.setDescription(description);
			List<Node> slotNodes = nodeRegistryPackage.selectNodes("Slot[@name and ./ValueList/Value]");
			for (Node nodeSlot : slotNodes) {
				String slotName = nodeSlot.valueOf("@name");
				String value = nodeSlot.selectSingleNode("ValueList/Value").getText();
				final String slotMessage = "Slot '"+slotName+"' von ePA-Folder "+folderName+" ";
				switch (slotName) {
					case "lastUpdateTime":
						if (value.matches("\\d{14}")) {
							try {
								folder.setLastUpdateTime(LocalDateTime.parse(value, dtfCreationTime));
							} catch (DateTimeParseException ex) {
								evaClient.getLogger().log(Level.FINER, slotMessage+"konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): "+value, ex);
							}
						} else {
							evaClient.getLogger().finer(slotMessage+"konnte nicht verarbeitet werden (nicht im Format yyyyMMddHHmmss): "+value);
						}
						break;
					default:
						evaClient.getLogger().finer(slotMessage+"ist nicht implementiert");
						break;
				}
			}
			// Unlike documents, folders accept only classifications carrying a codingScheme slot.
			List<Node> classificationNodes = nodeRegistryPackage.selectNodes("Classification[@classifiedObject = "+xpathLiteral(id)+" and @classificationScheme and ./Slot[@name = 'codingScheme']/ValueList/Value]");
			for (Node nodeClassification : classificationNodes) {
				String classificationScheme = nodeClassification.valueOf("@classificationScheme");
				final String classificationMessage = "Klassifizierung '"+classificationScheme+"' von ePA-Folder "+folderName+" ";
				Node nodeCodeSystem = nodeClassification.selectSingleNode("Slot/ValueList/Value");
				String codeSystem = (nodeCodeSystem != null) ? nodeCodeSystem.getText() : "";
				String dataContainer = Mapping2.getDocumentEntryDataContainer(classificationScheme);
				switch (dataContainer) {
					// Classification nodes that only mark the object as a folder carry nothing to
					// extract.
					case "ClassificationNode":
						// nothing to extract
						break;
					case "":
						evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; das Klassifizierungsschema ist unbekannt: "+classificationScheme);
						break;
					default:
						String nodeRepresentation = nodeClassification.valueOf("@nodeRepresentation");
						if (nodeRepresentation.isEmpty()) {
							evaClient.getLogger().finer(classificationMessage+" konnte nicht verarbeitet werden, da es keine nodeRepresentation enthält");
							break;
						}
						switch (dataContainer) {
							case "uniqueId":
								folder.setUniqueID(nodeRepresentation);
								break;
							case "patientId":
								folder.setPatientID(new PatientID(nodeRepresentation));
								break;
							case "codeList":
							{
								// Folder codes accumulate in the code list, so one folder can
								// carry several codes.
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.FOLDER_CODE_LIST, codeSystem, nodeRepresentation);
								if (code != null) {
									folder.getCodeList().add(code);
								} else {
									evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Code '"+nodeRepresentation+"' (Codesystem '"+codeSystem+"') der Klassifizierung "+dataContainer+" ist unbekannt");
								}
								break;
							}
							default:
								evaClient.getLogger().finer(classificationMessage+"konnte nicht verarbeitet werden; Klassifizierungsschema '"+classificationScheme+"' ist unbekannt");
						}
						break;
				}
			}
		}
	}

	private void processAssociations() {
		// Only HasMember associations with all three attributes are read; the source is a
		// submission set or folder and the target a document.
		List<Node> associations = nodeRegistryObjectList.selectNodes("Association[@associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' and @sourceObject and @targetObject and @id]");
		for (Node nodeAssociation : associations) {
			String id = nodeAssociation.valueOf("@id");
			String sourceID = nodeAssociation.valueOf("@sourceObject");
			String targetID = nodeAssociation.valueOf("@targetObject");
			
			boolean assignable = true;
			// Both checks run before deciding, so an association with an unknown target and an
			// unknown source logs two messages.
			if (!documents.containsKey(targetID)) {
				evaClient.getLogger().finer("Assoziation '"+id+"' enthält ein unbekanntes Dokument: "+targetID);
				assignable = false;
			}
			if (!submissionSets.containsKey(sourceID) && !folders.containsKey(sourceID)) {
				evaClient.getLogger().finer("Assoziation '"+id+"' enthält ein unbekanntes SubmissionSet oder einen unbekannten Folder: "+sourceID);
				assignable = false;
			}
			if (assignable) {
				// If an id is both a submission set and a folder, the submission set branch wins
				// and the folder gets no document.
				if (submissionSets.containsKey(sourceID)) {
					submissionSets.get(sourceID).getDocuments().add(documents.get(targetID));
				} else if (folders.containsKey(sourceID)) {
					// Folder members are keyed by entry UUID, so a document linked twice to the
					// same folder appears once.
					folders.get(sourceID).getAssignedDocuments().put(documents.get(targetID).getEntryUUID(), documents.get(targetID));
				}
			}
		}
		
		// transfer information from submission sets to their assigned documents
		submissionSets.values().forEach(submissionSet -> {
			// Runs after every association is linked; a document in several submission sets keeps
			// the values of whichever set HashMap iteration visits last.
			submissionSet.getDocuments().forEach(epaDocument -> {
				epaDocument.setUploadDate(submissionSet.getSubmissionTime());
				// Hands over the collection returned by the submission set's getAuthors, not a
				// list built here.
				epaDocument.setUploaders(submissionSet.getAuthors());
			});
		});
	}

	/**
	 * Builds one Author from the slots of a classification; the name argument only labels log
	 * messages, and unreadable slots are logged and skipped, so the returned Author can be empty.
	 */
	private Author extractAuthor(Node authorNode, final String epaDocumentName) {
		Author author = new Author();
		ArrayList<Node> authorSlots = new ArrayList<>(authorNode.selectNodes("./Slot[@name and ./ValueList/Value]"));
		for (Node slot : authorSlots) {
			String name = slot.valueOf("@name");
			ArrayList<String> values = getValuesOfSlot(slot);
			if (!values.isEmpty()) {
				// Reset for each slot, so each per-slot map gets string keys "0", "1", ... that
				// count only the entries actually added.
				int counter = 0;
				switch (name) {
					case "authorPerson":
						// Only the first value is read; the limit -1 keeps trailing empty fields,
						// so "a^b^^" splits into four fields, not two.
						String[] data = values.get(0).split("\\^", -1);
						switch (data.length) {
							// Nine fields describe a person: the first six are passed on, and the
							// ninth decides between the two person types by matching a fixed
							// string.
							case 9:
								// leistungserbringer oder versicherter
								if (data[8].equals("&1.2.276.0.76.4.8&ISO")) {
									author.setAuthorPerson(new Author.AuthorPerson(Author.AuthorPerson.AuthorType.VERSICHERTER, data[0], data[1], data[2], data[3], data[4], data[5]));
								} else {
									author.setAuthorPerson(new Author.AuthorPerson(Author.AuthorPerson.AuthorType.LEISTUNGSERBRINGER, data[0], data[1], data[2], data[3], data[4], data[5]));
								}
								break;
							case 2:
							case 3:
								// ist ein gerät
								author.setAuthorPerson(new Author.AuthorPerson(Author.AuthorPerson.AuthorType.GERAET, data[1], (data.length == 3) ? data[2] : ""));
								break;
							default:
								evaClient.getLogger().fine("Anzahl der Datenfelder von 'authorPerson' von ePA-Dokument "+epaDocumentName+" undefiniert: "+data.length+" "+Arrays.toString(data));
								break;
						}
						break;
					case "authorInstitution":
						for (String value : values) {
							// Splits on five carets, the fixed marker and four carets; e.g.
							// "Praxis^^^^^<marker>^^^^123" yields "Praxis" and "123". A value
							// without the marker gives one item and is logged.
							String[] dataItems = value.split("\\^{5}&1.2.276.0.76.4.188&ISO\\^{4}", 2);
							if (dataItems.length == 2) {
								// The counter rises only after a successful entry, so keys stay
								// contiguous even when values in between are skipped.
								author.getAuthorInstitutions().put(Integer.toString(counter), new Author.AuthorInstitution(Integer.toString(counter), dataItems[0], dataItems[1]));
								counter++;
							} else {
								evaClient.getLogger().fine("Eine 'authorInstitution' von ePA-Dokument "+epaDocumentName+" ist unvollständig: '"+value+"'");
							}
						}
						break;
					case "authorRole":
						for (String value : values) {
							// Splits code from code system at "^^^&": "X^^^&1.2.3&ISO" gives code
							// "X" and, after removing the trailing "&ISO", system "1.2.3".
							String[] dataItems = value.split("\\^{3}&", 2);
							if (dataItems.length == 2) {
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.AUTHOR_ROLE, dataItems[1].replaceFirst("&ISO$", ""), dataItems[0]);
								if (code != null) {
									// The post-increment uses the current counter as key, then
									// advances it only when the code was found.
									author.getAuthorRoles().put(Integer.toString(counter++), new Author.AuthorRole(code));
								} else {
									evaClient.getLogger().fine("Wert '"+dataItems[0]+"' einer 'authorRole' von ePA-Dokument "+epaDocumentName+" nicht im Codesystem '"+dataItems[1].replaceFirst("&ISO$", "")+"' gefunden");
								}
							} else {
								evaClient.getLogger().fine("Anzahl der Datenfelder einer 'authorRole' von ePA-Dokument "+epaDocumentName+" undefiniert: "+dataItems.length+" "+Arrays.toString(dataItems));
							}
						}
						break;
					case "authorSpecialty":
						for (String value : values) {
							String[] dataItems = value.split("\\^{3}&", 2);
							if (dataItems.length == 2) {
								Code code = Mapping2.getCode(Mapping2.EPADocumentProperty.AUTHOR_SPECIALTY, dataItems[1].replaceFirst("&ISO$", ""), dataItems[0]);
								if (code != null) {
									author.getAuthorSpecialities().put(Integer.toString(counter++), new Author.AuthorSpecialty(code));
								} else {
									evaClient.getLogger().fine("Wert '"+dataItems[0]+"' einer 'authorSpecialty' von ePA-Dokument "+epaDocumentName+" nicht im Codesystem '"+dataItems[1].replaceFirst("&ISO$", "")+"' gefunden");
								}
							} else {
								evaClient.getLogger().fine("Anzahl der Datenfelder einer 'authorSpecialty' von ePA-Dokument "+epaDocumentName+" undefiniert: "+dataItems.length+" "+Arrays.toString(dataItems));
							}
						}
						break;
					case "authorTelecommunication":
						for (String value : values) {
							// The field count alone picks the kind: three fields build an email
							// address, six a phone number, any other count is logged.
							String[] dataItems = value.split("\\^", -1);
							switch (dataItems.length) {
								case 3:  // eMail address
									author.getAuthorTelecommunications().put(Integer.toString(counter++), new Author.AuthorTelecommunication(new Author.AuthorTelecommunication.EMailAddress(dataItems[0], dataItems[1], dataItems[2])));
									break;
								case 6:  // phone number
									author.getAuthorTelecommunications().put(Integer.toString(counter++), new Author.AuthorTelecommunication(new Author.AuthorTelecommunication.PhoneNumber(dataItems[0], dataItems[1], dataItems[2], dataItems[3], dataItems[4], dataItems[5])));
									break;
								default:
									evaClient.getLogger().fine("Anzahl der Datenfelder einer 'authorTelecommunication' von ePA-Dokument "+epaDocumentName+" undefiniert: "+dataItems.length+" "+Arrays.toString(dataItems));
									break;
							}
						}
						break;
					default:
						evaClient.getLogger().fine("Slot '"+name+"' von 'author' von ePA-Dokument "+epaDocumentName+" unbekannt");
						break;
				}
			}
		}
		return author;
	}

	/**
	 * Quotes a string as an XPath 1.0 literal, which knows no backslash escape: in the quote it
	 * lacks, or built with concat() when it holds both.
	 */
	private static String xpathLiteral(String s) {
		// No single quote, so wrapping in single quotes is enough, e.g. abc becomes 'abc'.
		if (!s.contains("'")) return "'"+s+"'";
		if (!s.contains("\"")) return "\""+s+"\"";
		// Closes the literal at each single quote and inserts it in double quotes: a'b"c becomes
		// concat('a', "'", 'b"c').
		return "concat('"+s.replace("'", "', \"'\", '")+"')";
	}

	/**
	 * Collects the text of all Value descendants of a slot, expanding a packed value written as
	 * ('a','b') into separate entries a and b.
	 */
	private static ArrayList<String> getValuesOfSlot(Node slot) {
		ArrayList<Node> valueNodes = new ArrayList<>(slot.selectNodes(".//Value"));
		ArrayList<String> values = new ArrayList<>(valueNodes.size());
		for (Node valueNode : valueNodes) {
			String value = valueNode.getText();
			// The length check excludes "(')", where the prefix and suffix overlap and
			// substring(2, 1) would throw; "('')" passes and yields a single empty entry.
			if (value.startsWith("('") && value.endsWith("')") && (value.length() >= 4)) {
				value = value.substring(2, value.length()-2);
				values.addAll(Arrays.asList(value.split("','")));
			} else {
				values.add(value);
			}
		}
		return values;
	}
}
