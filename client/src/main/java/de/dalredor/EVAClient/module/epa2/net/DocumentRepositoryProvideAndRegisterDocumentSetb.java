/*
 * Builds a ProvideAndRegisterDocumentSet-b SOAP 1.2 request as one XML string from a
 * SubmissionSet, by plain string concatenation. The single static build method first writes the
 * header from static configuration in Constants: the call context, the insurant and home community
 * IDs, and the service endpoint. It then collects the set's RegistryPackage and one
 * ExtrinsicObject per document in separate builders. In the body these follow one HasMember
 * association per document and are followed by the documents' Base64 contents. The entry UUIDs of
 * the set and its documents tie all these parts together. Most text values from the set and its
 * documents pass through escapeXml11, and all literal line breaks are removed from the finished
 * string.
 */
package de.dalredor.EVAClient.module.epa2.net;

import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.SubmissionSet;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;

import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Builder für die Erstellung der Vorgabe für RegisterDocumentSet-b-Nachrichten
 *
 */
public class DocumentRepositoryProvideAndRegisterDocumentSetb {
	
	/**
	 * Erstellt ein SOAP-Envelope ausgehend von einem DocumentSet
	 * 
	 * @param submissionSet
	 * 	Das Submission Set, aus dem das SOAP-Envelope erstellt wird
	 * @return
	 * 	Das komplette Envelope als String
	 */
	public static String build(SubmissionSet submissionSet) {
		// The header goes straight into result. The registry package and extrinsic objects are
		// gathered in their own builders first, because the body places them after the
		// associations, which are only written once the RegistryObjectList has been opened.
		StringBuilder result= new StringBuilder();
		
		/* Envelope und Header */
		result.append("<?xml version='1.0' encoding='UTF-8'?>");
		result.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" ");
		result.append("xmlns:v1=\"http://ws.gematik.de/conn/phrs/PHRService/v1.3\" ");
		result.append("xmlns:v2=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" ");
		result.append("xmlns:v5=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" ");
		result.append("xmlns:v11=\"http://ws.gematik.de/fa/phr/v1.1\" ");
		result.append("xmlns:urn=\"urn:ihe:iti:xds-b:2007\" ");
		result.append("xmlns:urn1=\"urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0\" ");
		result.append("xmlns:urn2=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\" ");
		result.append("xmlns:urn3=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\" ");
		result.append("xmlns:urn4=\"urn:ihe:iti:xdr:2014\">");
		// The wsa prefix is declared on the header rather than on the envelope, so it is only
		// valid inside the header.
		result.append("<soap:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">");
		result.append("<v1:ContextHeader>");
		result.append("<v2:Context>");
		// Mandant and workplace are read from the shared static Constants.aufrufkontext, so
		// whatever that object holds when build runs ends up in this message. The client system is
		// fixed to EVA. These values and the Constants IDs below are inserted as they are, without
		// escapeXml11.
		result.append("<v5:MandantId>").append(Constants.aufrufkontext.getMandant()).append("</v5:MandantId>");
		result.append("<v5:ClientSystemId>EVA</v5:ClientSystemId>");
		result.append("<v5:WorkplaceId>").append(Constants.aufrufkontext.getWorkplaceID()).append("</v5:WorkplaceId>");
		result.append("</v2:Context>");
		result.append("<v1:RecordIdentifier>");
		// The insurant and home community IDs are static constants and not taken from the
		// submission set. The record addressed in the header is therefore the configured one,
		// whatever patient ID the set carries.
		result.append("<v11:InsurantId root=\"1.2.276.0.76.4.8\" extension=\"").append(Constants.PATIENT_INSURANT_ID).append("\"/>");
		result.append("<v11:HomeCommunityId>").append(Constants.HOME_COMMUNITY_ID).append("</v11:HomeCommunityId>");
		result.append("</v1:RecordIdentifier>");
		result.append("</v1:ContextHeader>");
		result.append("<urn4:homeCommunityBlock>");
		// The same HOME_COMMUNITY_ID also fills the home attributes of the package and of every
		// extrinsic object, and the homeCommunityId request slot in the body.
		result.append("<urn4:homeCommunityId>").append(Constants.HOME_COMMUNITY_ID).append("</urn4:homeCommunityId>");
		result.append("</urn4:homeCommunityBlock>");
		result.append("<wsa:Action>urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b</wsa:Action>");
		// A new random UUID is drawn on every call, so building the same set twice yields two
		// different MessageIDs, and the output can't be compared byte for byte between calls.
		result.append("<wsa:MessageID>urn:uuid:").append(UUID.randomUUID()).append("</wsa:MessageID>");
		// The endpoint is looked up for version 1.3, the same version as the v1 namespace declared
		// on the envelope, so a version change touches both places.
		result.append("<wsa:To>").append(Constants.TIService.PHR_SERVICE.getEndpoint("1.3")).append("</wsa:To>");
		result.append("<wsa:ReplyTo>");
		// This is the WS-Addressing anonymous address, so the response comes back on the same
		// connection.
		result.append("<wsa:Address>http://www.w3.org/2005/08/addressing/anonymous</wsa:Address>");
		result.append("</wsa:ReplyTo>");
		result.append("</soap:Header>");
		
		/* Body */
		
		/* Registry Package */
		StringBuilder xmlRegistryPackage= new StringBuilder();
		// The set's entry UUID is repeated by every later reference to the package: the author
		// classifications, the fixed classification, both external identifiers and the
		// sourceObject of each association. It is appended without escaping, and the urn:uuid:
		// prefix is added here, so getEntryUUID has to return the bare UUID.
		xmlRegistryPackage.append("<urn3:RegistryPackage id=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\" ");
		xmlRegistryPackage.append("home=\"").append(Constants.HOME_COMMUNITY_ID).append("\" ");
		xmlRegistryPackage.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage\">");
		xmlRegistryPackage.append("<urn3:Slot name=\"submissionTime\">");
		xmlRegistryPackage.append("<urn3:ValueList>");
		// The submission time arrives already formatted from getSubmissionTimeString and is only
		// escaped here.
		xmlRegistryPackage.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(submissionSet.getSubmissionTimeString())).append("</urn3:Value>");
		xmlRegistryPackage.append("</urn3:ValueList>");
		xmlRegistryPackage.append("</urn3:Slot>");
		
		// Name and Description are written only when Misc.hasContent accepts the value. Otherwise
		// the element is left out entirely rather than carrying an empty LocalizedString.
		if (Misc.hasContent(submissionSet.getTitle())) {
			xmlRegistryPackage.append("<urn3:Name>");
			// Escaping has to run before the line-break replacement. escapeXml11 turns & into
			// &amp;, so replacing first would produce &amp;#10;. Traced: a title "A\nB" becomes
			// value="A&#10;B", which no longer holds a literal LF and therefore survives the final
			// strip.
			xmlRegistryPackage.append("<urn3:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(submissionSet.getTitle()).replace("\r", "&#13;").replace("\n", "&#10;")).append("\"/>");
			xmlRegistryPackage.append("</urn3:Name>");
		}
		
		if (Misc.hasContent(submissionSet.getComments())) {
			xmlRegistryPackage.append("<urn3:Description>");
			xmlRegistryPackage.append("<urn3:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(submissionSet.getComments()).replace("\r", "&#13;").replace("\n", "&#10;")).append("\"/>");
			xmlRegistryPackage.append("</urn3:Description>");
		}
		
		// Each author of the set gets one Classification that points at the package through its
		// entry UUID, and an empty author collection writes none. The scheme UUID here differs
		// from the one used for document authors further down.
		for (Author author : submissionSet.getAuthors()) {
			xmlRegistryPackage.append("<urn3:Classification id=\"author\" ");
			xmlRegistryPackage.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\" ");
			xmlRegistryPackage.append("classificationScheme=\"urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d\" ");
			xmlRegistryPackage.append("classifiedObject=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\">");
			xmlRegistryPackage.append("<urn3:Slot name=\"authorPerson\">");
			xmlRegistryPackage.append("<urn3:ValueList>");
			// toString is called directly on getAuthorPerson, so it must not be null. The same
			// holds for every institution, role and specialty value written below.
			xmlRegistryPackage.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(author.getAuthorPerson().toString())).append("</urn3:Value>");
			xmlRegistryPackage.append("</urn3:ValueList>");
			xmlRegistryPackage.append("</urn3:Slot>");
			if (!author.getAuthorInstitutions().isEmpty()) {
			xmlRegistryPackage.append("<urn3:Slot name=\"authorInstitution\">");
			xmlRegistryPackage.append("<urn3:ValueList>");
			// The slot is left out when the map is empty. Only the first value in the map's
			// iteration order is sent, even when more exist.
			xmlRegistryPackage.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(author.getAuthorInstitutions().values().iterator().next().toString())).append("</urn3:Value>");
			xmlRegistryPackage.append("</urn3:ValueList>");
			xmlRegistryPackage.append("</urn3:Slot>");
			}
			// Unlike the document-level authors, this authorRole slot has no isEmpty check, so an
			// author with no roles still gets the slot, with an empty ValueList. Every role in the
			// map is written, in the map's iteration order.
			xmlRegistryPackage.append("<urn3:Slot name=\"authorRole\">");
			xmlRegistryPackage.append("<urn3:ValueList>");
			for (Author.AuthorRole role : author.getAuthorRoles().values()) {
				xmlRegistryPackage.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(role.toString())).append("</urn3:Value>");
			}
			xmlRegistryPackage.append("</urn3:ValueList>");
			xmlRegistryPackage.append("</urn3:Slot>");
			
			// Specialties get a slot only when at least one exists, and then all of them are
			// listed.
			if (!author.getAuthorSpecialities().isEmpty()) {
				xmlRegistryPackage.append("<urn3:Slot name=\"authorSpecialty\">");
				xmlRegistryPackage.append("<urn3:ValueList>");
				
				for (Author.AuthorSpecialty specialty : author.getAuthorSpecialities().values()) {
					xmlRegistryPackage.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(specialty.toString())).append("</urn3:Value>");
				}
				
				xmlRegistryPackage.append("</urn3:ValueList>");
				xmlRegistryPackage.append("</urn3:Slot>");
			}
			
			xmlRegistryPackage.append("</urn3:Classification>");
		}
		
		// This Classification is constant: its id and classificationNode are fixed UUIDs, and only
		// classifiedObject changes with the set. It is written once per set, whatever the authors
		// or documents.
		xmlRegistryPackage.append("<urn3:Classification id=\"urn:uuid:5d2c2cf5-c9a2-4b89-a321-f19d6e1cef73\" ");
		xmlRegistryPackage.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\" ");
		xmlRegistryPackage.append("classifiedObject=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\" ");
		xmlRegistryPackage.append("classificationNode=\"urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd\"/>");
		
		// The uniqueId and patientId identifiers share one shape: a fixed id, a fixed scheme UUID,
		// the set's entry UUID as registryObject, an escaped value and a fixed Name string.
		xmlRegistryPackage.append("<urn3:ExternalIdentifier id=\"uniqueId\" ");
		xmlRegistryPackage.append("registryObject=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\" ");
		xmlRegistryPackage.append("identificationScheme=\"urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8\" ");
		xmlRegistryPackage.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier\" ");
		xmlRegistryPackage.append("value=\"").append(StringEscapeUtils.escapeXml11(submissionSet.getUniqueID())).append("\">");
		xmlRegistryPackage.append("<urn3:Name>");
		xmlRegistryPackage.append("<urn3:LocalizedString value=\"XDSSubmissionSet.uniqueId\"/>");
		xmlRegistryPackage.append("</urn3:Name>");
		xmlRegistryPackage.append("</urn3:ExternalIdentifier>");
		xmlRegistryPackage.append("<urn3:ExternalIdentifier id=\"patientId\" ");
		xmlRegistryPackage.append("registryObject=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\" ");
		xmlRegistryPackage.append("identificationScheme=\"urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446\" ");
		// getPatientID is turned into text with toString, so it must be non-null. This text is
		// what the set carries as its patient, separate from the insurant ID in the header.
		xmlRegistryPackage.append("value=\"").append(StringEscapeUtils.escapeXml11(submissionSet.getPatientID().toString())).append("\">");
		xmlRegistryPackage.append("<urn3:Name>");
		xmlRegistryPackage.append("<urn3:LocalizedString value=\"XDSSubmissionSet.patientId\"/>");
		xmlRegistryPackage.append("</urn3:Name>");
		xmlRegistryPackage.append("</urn3:ExternalIdentifier>");
		
		xmlRegistryPackage.append("</urn3:RegistryPackage>");
		
		/* Extrinsic Objects */
		StringBuilder extObjects= new StringBuilder();
		
		// Each document becomes one ExtrinsicObject keyed by its own entry UUID. build walks the
		// document collection three times: here, for the associations and for the Document
		// elements. Each pass uses the same entry UUID, so the three parts refer to each other.
		// With no documents, the body still has the RegistryPackage but no ExtrinsicObject,
		// association or Document.
		for (EPA2Document document : submissionSet.getDocuments()) {
			extObjects.append("<urn3:ExtrinsicObject id=\"urn:uuid:").append(document.getEntryUUID()).append("\" ");
			extObjects.append("home=\"").append(Constants.HOME_COMMUNITY_ID).append("\" ");
			// objectType is a fixed UUID, so the MIME type is the only per-document attribute
			// besides id and home.
			extObjects.append("objectType=\"urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1\" ");
			extObjects.append("mimeType=\"").append(StringEscapeUtils.escapeXml11(document.getMIMEType())).append("\">");
			extObjects.append("<urn3:Slot name=\"creationTime\">");
			extObjects.append("<urn3:ValueList>");
			// Creation time, language code and URI each get a single-valued slot. The values
			// arrive already formatted from the document and are only escaped here.
			extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(document.getCreationTimeString())).append("</urn3:Value>");
			extObjects.append("</urn3:ValueList>");
			extObjects.append("</urn3:Slot>");
			
			extObjects.append("<urn3:Slot name=\"languageCode\">");
			extObjects.append("<urn3:ValueList>");
			extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(document.getLanguageCodeOld())).append("</urn3:Value>");
			extObjects.append("</urn3:ValueList>");
			extObjects.append("</urn3:Slot>");
			
			extObjects.append("<urn3:Slot name=\"URI\">");
			extObjects.append("<urn3:ValueList>");
			extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(document.getURI().toString())).append("</urn3:Value>");
			extObjects.append("</urn3:ValueList>");
			extObjects.append("</urn3:Slot>");
			
			// The document title is escaped, but its line breaks are not turned into references as
			// the set's title is. The final strip therefore joins the lines: "A\nB" ends up as
			// value="AB".
			extObjects.append("<urn3:Name>").append("<urn3:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getTitle())).append("\"/>").append("</urn3:Name>");
			
			// Document authors use their own classificationScheme. Unlike the set's authors, they
			// list every institution rather than only the first, and they guard the role slot with
			// isEmpty.
			for (Author author : document.getAuthors()) {
				extObjects.append("<urn3:Classification id=\"author\" ");
				extObjects.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\" ");
				extObjects.append("classificationScheme=\"urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d\" ");
				extObjects.append("classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\">");
				extObjects.append("<urn3:Slot name=\"authorPerson\">");
				extObjects.append("<urn3:ValueList>");
				extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(author.getAuthorPerson().toString())).append("</urn3:Value>");
				extObjects.append("</urn3:ValueList>");
				extObjects.append("</urn3:Slot>");
				
				if (!author.getAuthorInstitutions().isEmpty()) {
					extObjects.append("<urn3:Slot name=\"authorInstitution\">");
					extObjects.append("<urn3:ValueList>");
					for (Author.AuthorInstitution institution : author.getAuthorInstitutions().values()) {
						extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(institution.toString())).append("</urn3:Value>");
					}
					extObjects.append("</urn3:ValueList>");
					extObjects.append("</urn3:Slot>");
				}
				
				if (!author.getAuthorRoles().isEmpty()) {
					extObjects.append("<urn3:Slot name=\"authorRole\">");
					extObjects.append("<urn3:ValueList>");
					for (Author.AuthorRole role : author.getAuthorRoles().values()) {
						extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(role.toString())).append("</urn3:Value>");
					}
					extObjects.append("</urn3:ValueList>");
					extObjects.append("</urn3:Slot>");
				}
				
				if (!author.getAuthorSpecialities().isEmpty()) {
					extObjects.append("<urn3:Slot name=\"authorSpecialty\">");
					extObjects.append("<urn3:ValueList>");
					for (Author.AuthorSpecialty specialty : author.getAuthorSpecialities().values()) {
						extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(specialty.toString())).append("</urn3:Value>");
					}
					extObjects.append("</urn3:ValueList>");
					extObjects.append("</urn3:Slot>");
				}
				
				extObjects.append("</urn3:Classification>");
			}
			
			// classCode, formatCode, healthCareFacilityTypeCode, practiceSettingCode and typeCode
			// are each written exactly once with the same layout. The code goes in
			// nodeRepresentation, its code system in the codingScheme slot and its display name in
			// Name. Each Code getter must return non-null. A null string inside a Code is written
			// as the text null, because escapeXml11 returns null for null and StringBuilder
			// appends that as "null".
			extObjects.append("<urn3:Classification id=\"classCode\" ");
			extObjects.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\" ");
			extObjects.append("classificationScheme=\"urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a\" ");
			extObjects.append("classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\" ");
			extObjects.append("nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getClassCode().getCode())).append("\">");
			extObjects.append("<urn3:Slot name=\"codingScheme\">");
			extObjects.append("<urn3:ValueList>");
			extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(document.getClassCode().getCodeSystem())).append("</urn3:Value>");
			extObjects.append("</urn3:ValueList>");
			extObjects.append("</urn3:Slot>");
			extObjects.append("<urn3:Name>");
			extObjects.append("<urn3:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getClassCode().getDisplayName())).append("\"/>");
			extObjects.append("</urn3:Name>");
			extObjects.append("</urn3:Classification>");
			
			// Confidentiality codes are the only code list that can repeat or be empty. Each entry
			// gets one Classification, and an empty collection writes none.
			for (Code confidentialityCode : document.getConfidentialityCodes()) {
				extObjects.append("<urn3:Classification id=\"confidentialityCode\" ");
				extObjects.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\" ");
				extObjects.append("classificationScheme=\"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f\" ");
				extObjects.append("classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\" ");
				extObjects.append("nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(confidentialityCode.getCode())).append("\">");
				extObjects.append("<urn3:Slot name=\"codingScheme\">");
				extObjects.append("<urn3:ValueList>");
				extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(confidentialityCode.getCodeSystem())).append("</urn3:Value>");
				extObjects.append("</urn3:ValueList>");
				extObjects.append("</urn3:Slot>");
				extObjects.append("<urn3:Name>");
				extObjects.append("<urn3:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(confidentialityCode.getDisplayName())).append("\"/>");
				extObjects.append("</urn3:Name>");
				extObjects.append("</urn3:Classification>");
			}
			
			extObjects.append("<urn3:Classification id=\"formatCode\" ");
			extObjects.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\" ");
			extObjects.append("classificationScheme=\"urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d\" ");
			extObjects.append("classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\" ");
			extObjects.append("nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getFormatCode().getCode())).append("\">");
			extObjects.append("<urn3:Slot name=\"codingScheme\">");
			extObjects.append("<urn3:ValueList>");
			extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(document.getFormatCode().getCodeSystem())).append("</urn3:Value>");
			extObjects.append("</urn3:ValueList>");
			extObjects.append("</urn3:Slot>");
			extObjects.append("<urn3:Name>");
			extObjects.append("<urn3:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getFormatCode().getDisplayName())).append("\"/>");
			extObjects.append("</urn3:Name>");
			extObjects.append("</urn3:Classification>");
			
			extObjects.append("<urn3:Classification id=\"healthCareFacilityTypeCode\" ");
			extObjects.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\" ");
			extObjects.append("classificationScheme=\"urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1\" ");
			extObjects.append("classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\" ");
			extObjects.append("nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getHealthcareFacilityTypeCode().getCode())).append("\">");
			extObjects.append("<urn3:Slot name=\"codingScheme\">");
			extObjects.append("<urn3:ValueList>");
			extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(document.getHealthcareFacilityTypeCode().getCodeSystem())).append("</urn3:Value>");
			extObjects.append("</urn3:ValueList>");
			extObjects.append("</urn3:Slot>");
			extObjects.append("<urn3:Name>");
			extObjects.append("<urn3:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getHealthcareFacilityTypeCode().getDisplayName())).append("\"/>");
			extObjects.append("</urn3:Name>");
			extObjects.append("</urn3:Classification>");
			
			extObjects.append("<urn3:Classification id=\"practiceSettingCode\" ");
			extObjects.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\" ");
			extObjects.append("classificationScheme=\"urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead\" ");
			extObjects.append("classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\" ");
			extObjects.append("nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getPracticeSettingCode().getCode())).append("\">");
			extObjects.append("<urn3:Slot name=\"codingScheme\">");
			extObjects.append("<urn3:ValueList>");
			extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(document.getPracticeSettingCode().getCodeSystem())).append("</urn3:Value>");
			extObjects.append("</urn3:ValueList>");
			extObjects.append("</urn3:Slot>");
			extObjects.append("<urn3:Name>");
			extObjects.append("<urn3:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getPracticeSettingCode().getDisplayName())).append("\"/>");
			extObjects.append("</urn3:Name>");
			extObjects.append("</urn3:Classification>");
			
			extObjects.append("<urn3:Classification id=\"typeCode\" ");
			extObjects.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\" ");
			extObjects.append("classificationScheme=\"urn:uuid:f0306f51-975f-434e-a61c-c59651d33983\" ");
			extObjects.append("classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\" ");
			extObjects.append("nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getTypeCode().getCode())).append("\">");
			extObjects.append("<urn3:Slot name=\"codingScheme\">");
			extObjects.append("<urn3:ValueList>");
			extObjects.append("<urn3:Value>").append(StringEscapeUtils.escapeXml11(document.getTypeCode().getCodeSystem())).append("</urn3:Value>");
			extObjects.append("</urn3:ValueList>");
			extObjects.append("</urn3:Slot>");
			extObjects.append("<urn3:Name>");
			extObjects.append("<urn3:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getTypeCode().getDisplayName())).append("\"/>");
			extObjects.append("</urn3:Name>");
			extObjects.append("</urn3:Classification>");
			
			// The document's identifiers mirror the set's uniqueId and patientId pair but use
			// their own scheme UUIDs and Name strings. Their attributes come in a different order
			// from the set's, which XML does not treat as significant.
			extObjects.append("<urn3:ExternalIdentifier id=\"uniqueId\" ");
			extObjects.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier\" ");
			extObjects.append("identificationScheme=\"urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab\" ");
			extObjects.append("registryObject=\"urn:uuid:").append(document.getEntryUUID()).append("\" ");
			extObjects.append("value=\"").append(StringEscapeUtils.escapeXml11(document.getUniqueID())).append("\">");

			extObjects.append("<urn3:Name>");
			extObjects.append("<urn3:LocalizedString value=\"XDSDocumentEntry.uniqueId\"/>");
			extObjects.append("</urn3:Name>");
			extObjects.append("</urn3:ExternalIdentifier>");
			
			extObjects.append("<urn3:ExternalIdentifier id=\"patientId\" ");
			extObjects.append("objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier\" ");
			extObjects.append("identificationScheme=\"urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427\" ");
			extObjects.append("registryObject=\"urn:uuid:").append(document.getEntryUUID()).append("\" ");
			extObjects.append("value=\"").append(StringEscapeUtils.escapeXml11(document.getPatientID().toString())).append("\">");
			extObjects.append("<urn3:Name>");
			extObjects.append("<urn3:LocalizedString value=\"XDSDocumentEntry.patientId\"/>");
			extObjects.append("</urn3:Name>");
			extObjects.append("</urn3:ExternalIdentifier>");
			
			extObjects.append("</urn3:ExtrinsicObject>");	
		}
		
		/* Body */
		result.append("<soap:Body>");
		// The body nests the request in this order: RequestSlotList, then RegistryObjectList with
		// the associations, package and extrinsic objects. After SubmitObjectsRequest closes come
		// the Document elements with the content.
		result.append("<urn:ProvideAndRegisterDocumentSetRequest>");
		result.append("<urn1:SubmitObjectsRequest>");
		result.append("<urn2:RequestSlotList>");
		result.append("<urn3:Slot name=\"homeCommunityId\">");
		result.append("<urn3:ValueList>");
		result.append("<urn3:Value>").append(Constants.HOME_COMMUNITY_ID).append("</urn3:Value>");
		result.append(" </urn3:ValueList>");
		result.append("</urn3:Slot>");
		result.append("</urn2:RequestSlotList>");
		result.append("<urn3:RegistryObjectList>");
		
		// One HasMember association per document links the set's entry UUID as source to the
		// document's entry UUID as target. Each association gets a fresh random id, so like the
		// MessageID it differs on every call. The status slot always reads Original.
		for (EPA2Document document : submissionSet.getDocuments()) {
			result.append("<urn3:Association id=\"urn:uuid:").append(UUID.randomUUID().toString()).append("\" ");
			result.append("associationType=\"urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember\" ");
			result.append("sourceObject=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\" ");
			result.append("targetObject=\"urn:uuid:").append(document.getEntryUUID()).append("\">");
			result.append("<urn3:Slot name=\"SubmissionSetStatus\">");
			result.append("<urn3:ValueList>");
			result.append("<urn3:Value>").append("Original").append("</urn3:Value>");
			result.append("</urn3:ValueList>");
			result.append("</urn3:Slot>");
			result.append("</urn3:Association>");
		}
		
		
		// The package and extrinsic objects built above are inserted only here, after all
		// associations and inside the same RegistryObjectList.
		result.append(xmlRegistryPackage.toString());
		result.append(extObjects.toString());
		
		result.append("</urn3:RegistryObjectList>");
		result.append("</urn1:SubmitObjectsRequest>");
		
		// Document elements sit outside SubmitObjectsRequest and are matched to their
		// ExtrinsicObject only by the shared entry UUID. escapeXml11 leaves Base64 text unchanged,
		// since its alphabet of letters, digits, +, / and = contains no XML special characters.
		for (EPA2Document document : submissionSet.getDocuments()) {
			result.append("<urn:Document id=\"urn:uuid:").append(document.getEntryUUID()).append("\">");
			result.append(StringEscapeUtils.escapeXml11(document.getBase64Data())).append("</urn:Document>");
		}
		
		result.append("</urn:ProvideAndRegisterDocumentSetRequest>");
		result.append("</soap:Body>");
		result.append("</soap:Envelope>");
		
		// Every literal CR and LF in the whole envelope is removed here, including those in the
		// Base64 payload. The submission title and comments carry their line breaks as character
		// references, which are kept. In other escaped text values escapeXml11 leaves line breaks
		// as they are, so they are dropped rather than encoded. Base64 wrapped at 76 characters
		// becomes one unbroken line.
		return result.toString().replaceAll("[\r\n]", "");
	}
}
