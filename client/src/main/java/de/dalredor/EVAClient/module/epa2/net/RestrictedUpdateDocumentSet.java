/*
 * Builds one SOAP 1.2 request string whose WS-Addressing Action is
 * urn:ihe:iti:2018:RestrictedUpdateDocumentSet. The request re-registers the metadata of a
 * submission set and of each document in it. The single static method keeps no state of its own,
 * but it reads the caller context, insurant id and home community id from static values in
 * Constants, so these must be set before a call. Data flows one way: the submission set's fields
 * become a RegistryPackage, then each document becomes an ExtrinsicObject followed by an
 * Association that links it to that package. The flag addAutorisation decides whether the "LEÄ"
 * confidentiality classification is added to or removed from every document.
 */
package de.dalredor.EVAClient.module.epa2.net;

import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.SubmissionSet;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.util.Constants;

import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;

/**
 * This class offers a method for building a RestrictedUpdateDocumentSet.
 */
public class RestrictedUpdateDocumentSet {

    /**
     * Builds a restrictedUpdateDocumentSet request with the input of a submissionset.
     *
     * @param submissionSet   to be added to ePA
     * @param addAutorisation true to add the "LEÄ" confidentiality code to every document,
     *                        false to drop an existing "LEÄ" confidentiality code
     * @return the restrictedUpdateDocumentSet request as a String
     */
    public static String build(SubmissionSet submissionSet, boolean addAutorisation) {

        /**
         * The finished RestrictedUpdateDocumentSet will be built from this StringBuilder.
         */
        StringBuilder requestBuilder = new StringBuilder();

        // The header carries the call context (mandant, the fixed client system id "EVA" and the
        // workplace) and the record identifier taken from Constants. These values are appended
        // without XML escaping, unlike most metadata values further down, so they must not contain
        // markup characters. Each call draws a new random UUID for MessageID, so two builds of the
        // same submission set never give identical strings. The Envelope, Body,
        // SubmitObjectsRequest and RegistryObjectList elements opened here stay open until the
        // closing appends at the end of the method.
        requestBuilder.append("<?xml version='1.0' encoding='UTF-8'?>").append(
                        "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
                                "xmlns:v1=\"http://ws.gematik.de/conn/phrs/PHRService/v1.3\" " +
                                "xmlns:v2=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" " +
                                "xmlns:v5=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" " +
                                "xmlns:v11=\"http://ws.gematik.de/fa/phr/v1.1\" " +
                                "xmlns:urn=\"urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0\" " +
                                "xmlns:urn1=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\" " +
                                "xmlns:urn2=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">")
                .append("<soap:Header>")
                .append("<v1:ContextHeader>")
                .append("<v2:Context>")
                .append("<v5:MandantId>").append(Constants.aufrufkontext.getMandant()).append("</v5:MandantId>")
                .append("<v5:ClientSystemId>EVA</v5:ClientSystemId>")
                .append("<v5:WorkplaceId>").append(Constants.aufrufkontext.getWorkplaceID()).append("</v5:WorkplaceId>")
                .append("</v2:Context>")
                .append("<v1:RecordIdentifier>")
                .append("<v11:InsurantId root=\"1.2.276.0.76.4.8\" extension=\"").append(Constants.PATIENT_INSURANT_ID).append("\" />")
                .append("<v11:HomeCommunityId>").append(Constants.HOME_COMMUNITY_ID).append("</v11:HomeCommunityId>")
                .append("</v1:RecordIdentifier>")
                .append("</v1:ContextHeader>")
                .append("<Action xmlns=\"http://www.w3.org/2005/08/addressing\">urn:ihe:iti:2018:RestrictedUpdateDocumentSet</Action>")
                .append("<To xmlns=\"http://www.w3.org/2005/08/addressing\">\u001E</To>")
                .append("<MessageID xmlns=\"http://www.w3.org/2005/08/addressing\">").append(UUID.randomUUID()).append("</MessageID>")
                .append("<ReplyTo xmlns=\"http://www.w3.org/2005/08/addressing\">")
                .append("<Address>http://www.w3.org/2005/08/addressing/anonymous</Address>")
                .append("</ReplyTo>")
                .append("</soap:Header>")
                .append("<soap:Body>")
                .append("<urn:SubmitObjectsRequest>")
                .append("<urn2:RegistryObjectList>");

        // Generate register package
        StringBuilder registryPackage = new StringBuilder().append("<urn2:RegistryPackage id=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\"").append(" home=\"").append(Constants.HOME_COMMUNITY_ID).append("\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage\">").append("<urn2:Slot name=\"submissionTime\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(submissionSet.getSubmissionTimeString())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>");
        // Links the package to a fixed classification node. classifiedObject repeats the
        // submission set's entry UUID with the urn:uuid: prefix, so it matches the package id
        // written just above.
        registryPackage.append("<urn2:Classification id=\"urn:uuid:5d2c2cf5-c9a2-4b89-a321-f19d6e1cef73\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\"").append(" classifiedObject=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\"").append(" classificationNode=\"urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd\"/>");
        // The submission set's unique id goes into an attribute value, which is why it passes
        // through escapeXml11; a quote or ampersand in it would otherwise end the attribute early
        // or break the XML.
        registryPackage.append("<urn2:ExternalIdentifier id=\"uniqueId\"").append(" registryObject=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\" identificationScheme=\"urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier\"").append(" value=\"").append(StringEscapeUtils.escapeXml11(submissionSet.getUniqueID())).append("\">").append("<urn2:Name>").append("<urn2:LocalizedString value=\"XDSSubmissionSet.uniqueId\"/>").append("</urn2:Name>").append("</urn2:ExternalIdentifier>");
        // getPatientID() is turned into text with toString(), so a submission set without a
        // patient id throws a NullPointerException here, before anything is returned.
        registryPackage.append("<urn2:ExternalIdentifier id=\"patientId\"").append(" registryObject=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\" identificationScheme=\"urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446\"").append(" value=\"").append(StringEscapeUtils.escapeXml11(submissionSet.getPatientID().toString())).append("\">").append("<urn2:Name>").append("<urn2:LocalizedString value=\"XDSSubmissionSet.patientId\"/>").append("</urn2:Name>").append("</urn2:ExternalIdentifier>");
        // Closes the package before any document is appended. The Associations below refer back to
        // this package through the same entry UUID in their sourceObject.
        registryPackage.append("</urn2:RegistryPackage>");
        // The package is built in its own builder and copied in whole, so the request holds
        // exactly one RegistryPackage, placed ahead of every document.
        requestBuilder.append(registryPackage.toString());

        //The String holding all extrinsicObjects.
        StringBuilder extrinsicObjects = new StringBuilder();
        // ExtrinsicObjects iteration
        for (EPA2Document document : submissionSet.getDocuments()) {
            // Opens one ExtrinsicObject per document, in the order getDocuments() returns them; an
            // empty list yields a request that contains only the package. The id, status and size
            // go in exactly as the getters return them, while MIME type, creation time, language
            // code and URI are escaped. The URI is converted with toString(), so a document
            // without a URI throws here.
            extrinsicObjects.append("<urn2:ExtrinsicObject id=\"").append(document.getEntryUUID()).append("\"").append(" home=\"").append(Constants.HOME_COMMUNITY_ID).append("\"").append(" objectType=\"urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1\"").append(" status=\"").append(document.getAvailabilityStatus()).append("\"").append(" mimeType=\"").append(StringEscapeUtils.escapeXml11(document.getMIMEType())).append("\">").append("<urn2:Slot name=\"creationTime\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getUTCCreationTimeString())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Slot name=\"languageCode\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getLanguageCodeOld())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Slot name=\"size\">").append("<urn2:ValueList>").append("<urn2:Value>").append(document.getSize()).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Slot name=\"URI\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getURI().toString())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>");
            // The hash slot is written only when a hash is present and non-empty. A null or empty
            // hash leaves the slot out entirely instead of sending an empty value.
            if (document.getHash() != null && !document.getHash().isEmpty())
                extrinsicObjects.append("<urn2:Slot name=\"hash\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getHash())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>");
            // Same rule for the repository unique id: if it is null or empty, no slot is written.
            if (document.getRepositoryUniqueID() != null && !document.getRepositoryUniqueID().isEmpty())
                extrinsicObjects.append("<urn2:Slot name=\"repositoryUniqueId\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getRepositoryUniqueID())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>");
            // The title becomes the entry's display name. Escaping keeps a quote in a title from
            // ending the value attribute early.
            extrinsicObjects.append("<urn2:Name>").append("<urn2:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getTitle())).append("\"/>").append("</urn2:Name>");
            // Class code classification. Its code, coding scheme and display name all come from
            // one Code object, whose getters are called directly, so getClassCode() must not
            // return null.
            extrinsicObjects.append("<urn2:Classification id=\"classCode\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\"").append(" classificationScheme=\"urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a\"").append(" classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getClassCode().getCode())).append("\">").append("<urn2:Slot name=\"codingScheme\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getClassCode().getCodeSystem())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Name>").append("<urn2:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getClassCode().getDisplayName())).append("\"/>").append("</urn2:Name>").append("</urn2:Classification>");
            // When removing the authorisation, an existing "LEÄ" code is left out
            for (Code confidentialityCode : document.getConfidentialityCodes()) {
                // Filters the document's existing confidentiality codes. With addAutorisation
                // true, every existing code passes. With false, only "LEÄ" is dropped: a document
                // carrying N and LEÄ is written with N alone, and a document carrying only N is
                // written unchanged. The test uses equals on getCode(), so it is exact and
                // case-sensitive, and a null code throws when addAutorisation is false.
                if (addAutorisation || !confidentialityCode.getCode().equals("LEÄ")) {
                    // Each code that passes is copied as its own classification, with its own
                    // coding scheme and display name, all escaped.
                    extrinsicObjects.append("<urn2:Classification id=\"confidentialityCode\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\"").append(" classificationScheme=\"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f\"").append(" classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(confidentialityCode.getCode())).append("\">").append("<urn2:Slot name=\"codingScheme\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(confidentialityCode.getCodeSystem())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Name>").append("<urn2:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(confidentialityCode.getDisplayName())).append("\"/>").append("</urn2:Name>").append("</urn2:Classification>");
                }
            }
            // When adding, one "LEÄ" classification is appended after the codes written above. A
            // document carrying only N is therefore sent with N, then LEÄ.
            if (addAutorisation) {
                // The code, coding scheme and display name here are fixed literals and are written
                // without escaping. They do not depend on the document's data.
                extrinsicObjects.append("<urn2:Classification id=\"confidentialityCode\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\"").append(" classificationScheme=\"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f\"").append(" classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" nodeRepresentation=\"").append("LEÄ").append("\">").append("<urn2:Slot name=\"codingScheme\">").append("<urn2:ValueList>").append("<urn2:Value>").append("1.2.276.0.76.5.491").append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Name>").append("<urn2:LocalizedString value=\"").append("Leistungserbringeräquivalentes Dokument eines Versicherten oder Kostenträgers").append("\"/>").append("</urn2:Name>").append("</urn2:Classification>");
            }

            // Format code classification. Like the class code, it is single-valued, and its Code
            // object must be present.
            extrinsicObjects.append("<urn2:Classification id=\"formatCode\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\"").append(" classificationScheme=\"urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d\"").append(" classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getFormatCode().getCode())).append("\">").append("<urn2:Slot name=\"codingScheme\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getFormatCode().getCodeSystem())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Name>").append("<urn2:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getFormatCode().getDisplayName())).append("\"/>").append("</urn2:Name>").append("</urn2:Classification>");
            // Healthcare facility type code, built the same way; getHealthcareFacilityTypeCode()
            // must not return null.
            extrinsicObjects.append("<urn2:Classification id=\"healthCareFacilityTypeCode\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\"").append(" classificationScheme=\"urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1\"").append(" classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getHealthcareFacilityTypeCode().getCode())).append("\">").append("<urn2:Slot name=\"codingScheme\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getHealthcareFacilityTypeCode().getCodeSystem())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Name>").append("<urn2:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getHealthcareFacilityTypeCode().getDisplayName())).append("\"/>").append("</urn2:Name>").append("</urn2:Classification>");
            // Practice setting code, built the same way; a missing Code object throws before the
            // document's entry is finished.
            extrinsicObjects.append("<urn2:Classification id=\"practiceSettingCode\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\"").append(" classificationScheme=\"urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead\"").append(" classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getPracticeSettingCode().getCode())).append("\">").append("<urn2:Slot name=\"codingScheme\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getPracticeSettingCode().getCodeSystem())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Name>").append("<urn2:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getPracticeSettingCode().getDisplayName())).append("\"/>").append("</urn2:Name>").append("</urn2:Classification>");
            // Type code, the last single-valued classification; it follows the same pattern and
            // the same non-null rule.
            extrinsicObjects.append("<urn2:Classification id=\"typeCode\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\"").append(" classificationScheme=\"urn:uuid:f0306f51-975f-434e-a61c-c59651d33983\"").append(" classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(document.getTypeCode().getCode())).append("\">").append("<urn2:Slot name=\"codingScheme\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(document.getTypeCode().getCodeSystem())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Name>").append("<urn2:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(document.getTypeCode().getDisplayName())).append("\"/>").append("</urn2:Name>").append("</urn2:Classification>");

            // The event code list may hold zero or more codes. Each one becomes its own
            // classification, and an empty list writes none. The list itself must not be null,
            // because the loop iterates it directly.
            for (Code eventCode : document.getEventCodeList()) {
                // Event codes are written in list order, each with its own escaped code, coding
                // scheme and display name.
                extrinsicObjects.append("<urn2:Classification id=\"eventCodeList\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification\"").append(" classificationScheme=\"urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4\"").append(" classifiedObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" nodeRepresentation=\"").append(StringEscapeUtils.escapeXml11(eventCode.getCode())).append("\">").append("<urn2:Slot name=\"codingScheme\">").append("<urn2:ValueList>").append("<urn2:Value>").append(StringEscapeUtils.escapeXml11(eventCode.getCodeSystem())).append("</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Name>").append("<urn2:LocalizedString value=\"").append(StringEscapeUtils.escapeXml11(eventCode.getDisplayName())).append("\"/>").append("</urn2:Name>").append("</urn2:Classification>");
            }
            // Document-level unique id. It is escaped because it sits in an attribute value, just
            // like the submission set's unique id.
            extrinsicObjects.append("<urn2:ExternalIdentifier id=\"uniqueId\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier\"").append(" identificationScheme=\"urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab\"").append(" registryObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" value=\"").append(StringEscapeUtils.escapeXml11(document.getUniqueID())).append("\">").append("<urn2:Name>").append("<urn2:LocalizedString value=\"XDSDocumentEntry.uniqueId\"/>").append("</urn2:Name>").append("</urn2:ExternalIdentifier>");
            // Document-level patient id. As with the package, toString() means a document without
            // a patient id throws here.
            extrinsicObjects.append("<urn2:ExternalIdentifier id=\"patientId\"").append(" objectType=\"urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier\"").append(" identificationScheme=\"urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427\"").append(" registryObject=\"urn:uuid:").append(document.getEntryUUID()).append("\"").append(" value=\"").append(StringEscapeUtils.escapeXml11(document.getPatientID().toString())).append("\">").append("<urn2:Name>").append("<urn2:LocalizedString value=\"XDSDocumentEntry.patientId\"/>").append("</urn2:Name>").append("</urn2:ExternalIdentifier>");
            // Closes the object before its Association. The association is a sibling inside
            // RegistryObjectList, not a child of the ExtrinsicObject.
            extrinsicObjects.append("</urn2:ExtrinsicObject>");
            // HasMember association from the submission set (entry UUID with the urn:uuid: prefix)
            // to this document (entry UUID as returned). It carries the fixed slots
            // SubmissionSetStatus "Original" and AssociationPropagation "no". Each document gets
            // one association, written directly after its ExtrinsicObject.
            extrinsicObjects.append("<urn2:Association id=\"as01\"").append(" associationType=\"urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember\" sourceObject=\"urn:uuid:").append(submissionSet.getEntryUUID()).append("\" targetObject=\"").append(document.getEntryUUID()).append("\">").append("<urn2:Slot name=\"SubmissionSetStatus\">").append("<urn2:ValueList>").append("<urn2:Value>Original</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("<urn2:Slot name=\"AssociationPropagation\">").append("<urn2:ValueList>").append("<urn2:Value>no</urn2:Value>").append("</urn2:ValueList>").append("</urn2:Slot>").append("</urn2:Association>");
        }

        //document is finished
        requestBuilder.append(extrinsicObjects.toString());

        // Closes RegistryObjectList, SubmitObjectsRequest, Body and Envelope, in the reverse order
        // of the appends at the top.
        requestBuilder.append("</urn2:RegistryObjectList>").append("</urn:SubmitObjectsRequest>").append("</soap:Body>").append("</soap:Envelope>");

        //document as a String
        String request = requestBuilder.toString();
        //and all linebreaks are erased
        String returnString = request.replaceAll("[\r\n]", "");

        // Before returning, replaceAll removes every carriage return and line feed from the whole
        // request, including any inside titles, display names or other values. A multi-line title
        // therefore arrives as a single line with its line breaks removed rather than replaced by
        // spaces.
        return returnString;
    }
}
