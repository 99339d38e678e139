/*
 * Holds the metadata of one ePA document together with local upload details and the content as a
 * Base64 string. There are four ways to build it: a full constructor that deepCopy reuses, a
 * subset constructor that marks the entry approved, a constructor that seeds defaults for a local
 * file, and an empty one. The language is stored twice, as a raw string and as a mapped Code, and
 * the two setters keep them aligned through the Mapping2 table. isValid reports whether the
 * required metadata is present, and getUniqueID creates an ID on first access.
 */
package de.dalredor.EVAClient.module.epa2.object;

import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.LegalAuthenticator;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientID;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientInfo;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;

import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.UUID;

public class EPA2Document {

	/**
	 * Shared immutable formatter that produces 14 digits with no separators, zone or fraction;
	 * both creation-time string getters use it.
	 */
	private static final DateTimeFormatter soapDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	// Dokument-Metadaten
	private LinkedList<Author> authors = new LinkedList<>();
	private Code classCode;
	private String comments;
	private LinkedList<Code> confidentialityCodes = new LinkedList<>();
	private LocalDateTime creationTime;
	private String entryUUID;
	private LinkedList<Code> eventCodeList = new LinkedList<>();
	private Code formatCode;
	private Code healthcareFacilityTypeCode;
	private String homeCommunityID;
	private String languageCodeOld;
	private Code languageCode;
	private LegalAuthenticator legalAuthenticator;
	private String mimeType;
	private final String objectType = "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1";
	private PatientID patientID;
	private Code practiceSettingCode;

	private String availabilityStatus;
	private String hash;
	/**
	 * Has a getter but no setter, so it is filled only through the full constructor or by adding
	 * to the list that getReferenceIDList returns.
	 */
	private LinkedList<String> referenceIDList = new LinkedList<>();
	private String repositoryUniqueID;
	private LocalDateTime serviceStartTime;
	private LocalDateTime serviceStopTime;
	private PatientID sourcePatientID;
	private LinkedList<PatientInfo> sourcePatientInfo = new LinkedList<>();
	private String title;
	private Code typeCode;
	private String uniqueID;
	private URI uri;

	// EVA-spezifische Attribute
	private Path localFilePath;
	private LocalDateTime uploadDate;
	private LinkedList<Author> uploaders = new LinkedList<>();
	private long size;


	public EPA2Document(LinkedList<Author> authors, Code classCode, String comments, LinkedList<Code> confidentialityCodes, LocalDateTime creationTime, String entryUUID, LinkedList<Code> eventCodeList, Code formatCode, Code healthcareFacilityTypeCode, String homeCommunityID, String languageCodeOld, Code languageCode, LegalAuthenticator legalAuthenticator, String mimeType, PatientID patientID, Code practiceSettingCode, String availabilityStatus, String hash, LinkedList<String> referenceIDList, String repositoryUniqueID, LocalDateTime serviceStartTime, LocalDateTime serviceStopTime, PatientID sourcePatientID, LinkedList<PatientInfo> sourcePatientInfo, String title, Code typeCode, String uniqueID, URI uri, Path localFilePath, LocalDateTime uploadDate, LinkedList<Author> uploaders, long size, String base64Data) {
		// Stores every argument as is, lists included, so the document shares list instances with
		// the caller; deepCopy passes its arguments in exactly this parameter order.
		this.authors = authors;
		this.classCode = classCode;
		this.comments = comments;
		this.confidentialityCodes = confidentialityCodes;
		this.creationTime = creationTime;
		this.entryUUID = entryUUID;
		this.eventCodeList = eventCodeList;
		this.formatCode = formatCode;
		this.healthcareFacilityTypeCode = healthcareFacilityTypeCode;
		this.homeCommunityID = homeCommunityID;
		this.languageCodeOld = languageCodeOld;
		this.languageCode = languageCode;
		this.legalAuthenticator = legalAuthenticator;
		this.mimeType = mimeType;
		this.patientID = patientID;
		this.practiceSettingCode = practiceSettingCode;
		this.availabilityStatus = availabilityStatus;
		this.hash = hash;
		this.referenceIDList = referenceIDList;
		this.repositoryUniqueID = repositoryUniqueID;
		this.serviceStartTime = serviceStartTime;
		this.serviceStopTime = serviceStopTime;
		this.sourcePatientID = sourcePatientID;
		this.sourcePatientInfo = sourcePatientInfo;
		this.title = title;
		this.typeCode = typeCode;
		this.uniqueID = uniqueID;
		this.uri = uri;
		this.localFilePath = localFilePath;
		this.uploadDate = uploadDate;
		this.uploaders = uploaders;
		this.size = size;
		this.base64Data = base64Data;
	}

	/**
	 * Setzt den Verfügbarkeitsstatus auf "Approved"; der Sprachcode wird über das Mapping aufgelöst.
	 */
	public EPA2Document(LinkedList<Author> authors, Code classCode, Code typeCode, String comments, LocalDateTime creationTime, String entryUUID, Code formatCode, Code healthcareFacilityTypeCode, String homeCommunityID, String languageCode, PatientID patientID, Code practiceSettingCode, String repositoryUniqueID, LocalDateTime serviceStartTime, LocalDateTime serviceStopTime, PatientID sourcePatientID, LinkedList<PatientInfo> sourcePatientInfo, String title, String uniqueID, URI uri, String mimeType, long size, String base64Data) {
		// Fields without a parameter here keep their initial values: confidentialityCodes,
		// eventCodeList, referenceIDList and uploaders stay empty lists, while legalAuthenticator,
		// hash, localFilePath and uploadDate stay null.
		this.authors = authors;
		this.classCode = classCode;
		this.typeCode = typeCode;
		this.comments = comments;
		this.creationTime = creationTime;
		this.entryUUID = entryUUID;
		this.formatCode = formatCode;
		this.healthcareFacilityTypeCode = healthcareFacilityTypeCode;
		this.homeCommunityID = homeCommunityID;
		// Goes through the setter so the string is also resolved to a mapped Code; if no mapping
		// entry matches, languageCode stays null because nothing set it earlier.
		this.setLanguageCodeOld(languageCode);
		this.patientID = patientID;
		this.practiceSettingCode = practiceSettingCode;
		this.repositoryUniqueID = repositoryUniqueID;
		this.serviceStartTime = serviceStartTime;
		this.serviceStopTime = serviceStopTime;
		this.sourcePatientID = sourcePatientID;
		this.sourcePatientInfo = sourcePatientInfo;
		this.title = title;
		this.uniqueID = uniqueID;
		this.uri = uri;
		this.mimeType = mimeType;
		this.size = size;
		this.base64Data = base64Data;
		// The empty and file constructors leave the status null.
		this.availabilityStatus = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	}

	/**
	 * Starts a document for a local file with defaults; creationTime, classCode, typeCode,
	 * practiceSettingCode, healthcareFacilityTypeCode and authors are not set, so isValid returns
	 * false until they are filled in.
	 */
	public EPA2Document(String title, Path localFilePath, long size) {
		this.title = title;
		this.localFilePath = localFilePath;
		this.size = size;

		// TODO richtig mappen
		entryUUID = UUID.randomUUID().toString();
		homeCommunityID = Constants.HOME_COMMUNITY_ID;
		// languageCode is looked up with an empty code system and languageCodeOld is assigned
		// directly, bypassing setLanguageCodeOld, so the two are not checked against each other
		// here.
		languageCode = Mapping2.getCode(Mapping2.EPADocumentProperty.LANGUAGE_CODE, "", "de-DE");
		languageCodeOld = "de-DE";
		// Adds to the list created by the field initializer, so a document from this constructor
		// starts with exactly one confidentiality code.
		confidentialityCodes.add(Mapping2.getCode(Mapping2.EPADocumentProperty.CONFIDENTIALITY_CODE, "urn:oid:2.16.840.1.113883.5.25", "N"));
		formatCode = Mapping2.getCode(Mapping2.EPADocumentProperty.FORMAT_CODE, "1.3.6.1.4.1.19376.1.2.3", "urn:ihe:iti:xds:2017:mimeTypeSufficient");
	}
	/**
	 * Leaves every reference field null except the lists, which start empty, and objectType; size
	 * is zero.
	 */
	public EPA2Document() {

	}

	/**
	 * Each listed field must pass Misc.hasContent, the language counts if either the raw string
	 * has content or the mapped Code is set, and at least one author is required; patientID,
	 * mimeType, uniqueID and the service times are not checked. Example: right after the file
	 * constructor authors is an empty list, so the last term and the whole result are false.
	 */
	public boolean isValid() {
		return Misc.hasContent(title, creationTime, classCode, typeCode, practiceSettingCode, formatCode, healthcareFacilityTypeCode) && (Misc.hasContent(languageCodeOld) || languageCode != null) && authors != null && !authors.isEmpty();
	}

	/**
	 * Each list field is copied into a new LinkedList, so adding or removing entries on the copy
	 * leaves this document's lists untouched, but the element objects and all non-list references
	 * are shared. Every list field must be non-null, since the LinkedList copy constructor throws
	 * NullPointerException on null, for example after setAuthors(null).
	 */
	public EPA2Document deepCopy() {
		return new EPA2Document(
				new LinkedList<>(authors),
				classCode,
				comments,
				new LinkedList<>(confidentialityCodes),
				creationTime,
				entryUUID,
				new LinkedList<>(eventCodeList),
				formatCode,
				healthcareFacilityTypeCode,
				homeCommunityID,
				languageCodeOld,
				languageCode,
				legalAuthenticator,
				mimeType,
				patientID,
				practiceSettingCode,
				availabilityStatus,
				hash,
				new LinkedList<>(referenceIDList),
				repositoryUniqueID,
				serviceStartTime,
				serviceStopTime,
				sourcePatientID,
				new LinkedList<>(sourcePatientInfo),
				title,
				typeCode,
				uniqueID,
				uri,
				localFilePath,
				uploadDate,
				new LinkedList<>(uploaders),
				size,
				base64Data
		);
	}

	/**
	 * Returns the live list, so callers that add or remove entries change this document; the other
	 * list getters behave the same way.
	 */
	public LinkedList<Author> getAuthors() {
		return authors;
	}

	public void setAuthors(LinkedList<Author> authors) {
		this.authors = authors;
	}

	public Code getClassCode() {
		return classCode;
	}

	public void setClassCode(Code classCode) {
		this.classCode = classCode;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public LocalDateTime getCreationTime() {
		return creationTime;
	}

	public String getCreationTimeString() {
		// Turns the wall-clock creationTime into an instant in the system zone and formats it back
		// in that same zone, so the output shows the stored local time; a null creationTime throws
		// NullPointerException.
		return soapDateTimeFormatter.withZone(ZoneId.systemDefault()).format(creationTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	public String getUTCCreationTimeString() {
		// Formats whatever Misc.getUTCFromLocalDateTime returns for creationTime with the same
		// 14-digit pattern, instead of formatting in the system zone.
		return soapDateTimeFormatter.format(Misc.getUTCFromLocalDateTime(creationTime));
	}

	public void setCreationTime(LocalDateTime creationTime) {
		this.creationTime = creationTime;
	}

	public String getEntryUUID() {
		return entryUUID;
	}

	public void setEntryUUID(String entryUUID) {
		this.entryUUID = entryUUID;
	}

	public LinkedList<Code> getEventCodeList() {
		return eventCodeList;
	}

	public void setEventCodeList(LinkedList<Code> eventCodeList) {
		this.eventCodeList = eventCodeList;
	}

	public Code getFormatCode() {
		return formatCode;
	}

	public void setFormatCode(Code formatCode) {
		this.formatCode = formatCode;
	}

	public Code getHealthcareFacilityTypeCode() {
		return healthcareFacilityTypeCode;
	}

	public void setHealthcareFacilityTypeCode(Code healthcareFacilityTypeCode) {
		this.healthcareFacilityTypeCode = healthcareFacilityTypeCode;
	}

	public String getHomeCommunityID() {
		return homeCommunityID;
	}

	public void setHomeCommunityID(String homeCommunityID) {
		this.homeCommunityID = homeCommunityID;
	}

	public String getLanguageCodeOld() {
		return languageCodeOld;
	}

	/**
	 * Stores the raw value, then replaces languageCode with the Code of the first Mapping2
	 * language entry whose code equals it. With no match, including a null argument, languageCode
	 * keeps whatever it held before.
	 */
	public void setLanguageCodeOld(String languageCode) {
		this.languageCodeOld = languageCode;

		// korrespondierenden language-code in languageCode-Attribut setzen
		for (Mapping2Code mappingCode : Mapping2.getMappingCodes(Mapping2.EPADocumentProperty.LANGUAGE_CODE)) {
			if (mappingCode.getCode().equals(languageCode)) {
				this.languageCode = mappingCode.toCode();
				// Stopping here keeps the first matching entry if the table lists a code more than
				// once.
				break;
			}
		}
	}

	public Code getLanguageCode() {
		return languageCode;
	}

	/**
	 * Keeps both language fields in step by copying the Code's own code string into
	 * languageCodeOld; the argument must be non-null because getCode is called on it.
	 */
	public void setLanguageCode(Code languageCode) {
		this.languageCode = languageCode;
		this.languageCodeOld = languageCode.getCode();
	}

	public LegalAuthenticator getLegalAuthenticator() {
		return legalAuthenticator;
	}

	public void setLegalAuthenticator(LegalAuthenticator legalAuthenticator) {
		this.legalAuthenticator = legalAuthenticator;
	}

	public String getMIMEType() {
		return mimeType;
	}

	public void setMIMEType(String mimeType) {
		this.mimeType = mimeType;
	}

	public PatientID getPatientID() {
		return patientID;
	}

	public void setPatientID(PatientID patientID) {
		this.patientID = patientID;
	}

	public Code getPracticeSettingCode() {
		return practiceSettingCode;
	}

	public void setPracticeSettingCode(Code practiceSettingCode) {
		this.practiceSettingCode = practiceSettingCode;
	}

	public String getAvailabilityStatus() {
		return availabilityStatus;
	}

	public void setAvailabilityStatus(String availabilityStatus) {
		this.availabilityStatus = availabilityStatus;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getRepositoryUniqueID() {
		return repositoryUniqueID;
	}

	public void setRepositoryUniqueID(String repositoryUniqueID) {
		this.repositoryUniqueID = repositoryUniqueID;
	}

	public LocalDateTime getServiceStartTime() {
		return serviceStartTime;
	}

	public void setServiceStartTime(LocalDateTime serviceStartTime) {
		this.serviceStartTime = serviceStartTime;
	}

	public LocalDateTime getServiceStopTime() {
		return serviceStopTime;
	}

	public void setServiceStopTime(LocalDateTime serviceStopTime) {
		this.serviceStopTime = serviceStopTime;
	}

	public PatientID getSourcePatientID() {
		return sourcePatientID;
	}

	public void setSourcePatientID(PatientID sourcePatientID) {
		this.sourcePatientID = sourcePatientID;
	}

	public LinkedList<PatientInfo> getSourcePatientInfo() {
		return sourcePatientInfo;
	}

	public void setSourcePatientInfo(LinkedList<PatientInfo> sourcePatientInfo) {
		this.sourcePatientInfo = sourcePatientInfo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Code getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Code typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * Creates the ID lazily: the first call while the field is null stores urn:uuid: plus a random
	 * UUID, and later calls return that same value. After setUniqueID(null) the next call
	 * generates a new one.
	 */
	public String getUniqueID() {
		if (uniqueID != null) {
			return uniqueID;
		} else {
			uniqueID = "urn:uuid:" + UUID.randomUUID();
			return uniqueID;
		}
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public URI getURI() {
		return uri;
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}

	public Path getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(Path localFilePath) {
		this.localFilePath = localFilePath;
	}

	public LocalDateTime getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(LocalDateTime uploadDate) {
		this.uploadDate = uploadDate;
	}

	public LinkedList<Author> getUploaders() {
		return uploaders;
	}

	public void setUploaders(LinkedList<Author> uploaders) {
		this.uploaders = uploaders;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getBase64Data() {
		return base64Data;
	}

	public void setBase64Data(String base64Data) {
		this.base64Data = base64Data;
	}

	public static DateTimeFormatter getSoapDateTimeFormatter() {
		return soapDateTimeFormatter;
	}

	public LinkedList<Code> getConfidentialityCodes() {
		return confidentialityCodes;
	}

	public void setConfidentialityCodes(LinkedList<Code> confidentialityCodes) {
		this.confidentialityCodes = confidentialityCodes;
	}

	public String getObjectType() {
		return objectType;
	}

	public LinkedList<String> getReferenceIDList() {
		return referenceIDList;
	}

	/**
	 * Set only by the constructors that take it or by setBase64Data; otherwise null.
	 */
	private String base64Data;
}
