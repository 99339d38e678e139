package de.dalredor.tidienst;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in: the patients' ePA records. Metadata and content live in ^EPA2 of the EVA server
 * stand-in (the same data that getAll^EPA2Request lists): ^EPA2("doc",kvnr,entryId,n) holds the
 * ExtrinsicObject (uploaded and reclassified ones in the seeded documents' form),
 * ^EPA2("content",kvnr,uniqueId)=entryId^mimeType with the base64 content in pieces under it.
 */
final class EPAAkte {

	static final String SEP = "\u001F";
	private static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	private static final String UNIQUE_ID_SCHEME = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	private static final Pattern EXTRINSIC = Pattern.compile("<(\\w+:)?ExtrinsicObject\\b.*?</\\1?ExtrinsicObject>", Pattern.DOTALL);
	private static final Pattern DOCUMENT = Pattern.compile("<(\\w+:)?Document\\s+id=[\"']([^\"']+)[\"']\\s*>(.*?)</\\1?Document>", Pattern.DOTALL);
	private static final Pattern XOP = Pattern.compile("Include\\s+href=[\"']cid:([^\"']+)[\"']");
	private static final Pattern DOCUMENT_UNIQUE_ID = Pattern.compile("DocumentUniqueId>([^<]+)<");
	private static final Pattern EXTERNAL_IDENTIFIER = Pattern.compile("<(\\w+:)?ExternalIdentifier\\b.*?</\\1?ExternalIdentifier>", Pattern.DOTALL);
	private static final Pattern ENTRY_NAME = Pattern.compile("XDSDocumentEntry\\.(\\w+)");
	/** the record's one repository, as the seeded documents name it */
	private static final String REPOSITORY_UNIQUE_ID = "1.2.276.0.76.3.1.999.1.1";

	private final Mumps mumps;

	EPAAkte(Mumps mumps) {
		this.mumps = mumps;
	}

	static String answer(String state, String title, String subtitle, String message) {
		return String.join(SEP, state, title, subtitle, message);
	}

	private static String attribute(String element, String name) {
		Matcher m = Pattern.compile("^<[^>]*\\s" + name + "=[\"']([^\"']*)[\"']").matcher(element);
		return m.find() ? m.group(1) : "";
	}

	/** the uniqueId: an ExternalIdentifier (value) or a Classification (nodeRepresentation) of its scheme */
	private static String uniqueId(String extrinsic) {
		Matcher m = Pattern.compile("<(\\w+:)?(ExternalIdentifier|Classification)\\b[^>]*(identification|classification)Scheme=[\"']" + UNIQUE_ID_SCHEME + "[\"'][^>]*>").matcher(extrinsic);
		return !m.find() ? "" : m.group(2).equals("Classification") ? attribute(m.group(), "nodeRepresentation") : attribute(m.group(), "value");
	}

	/** the ExtrinsicObject with the rim prefix declared on itself, as getAll answers it */
	static String normalize(String extrinsic) {
		Matcher m = Pattern.compile("^<(\\w+):ExtrinsicObject").matcher(extrinsic);
		String xml = extrinsic;
		if (m.find()) {
			String prefix = m.group(1);
			xml = xml.replace("<" + prefix + ":", "<rim:").replace("</" + prefix + ":", "</rim:");
			if (!xml.contains("xmlns:rim=")) {
				xml = xml.replaceFirst("^<rim:ExtrinsicObject", "<rim:ExtrinsicObject xmlns:rim='" + RIM + "'");
			}
		} else if (!xml.matches("(?s)^<ExtrinsicObject[^>]*\\sxmlns=.*")) {
			xml = xml.replaceFirst("^<ExtrinsicObject", "<ExtrinsicObject xmlns='" + RIM + "'");
		}
		return xml;
	}

	/**
	 * the ExtrinsicObject in the seeded documents' form, as getAll answers them: its ExternalIdentifiers (uniqueId,
	 * patientId) as Classifications with their name as codingScheme, and a repositoryUniqueId slot
	 */
	static String seeded(String extrinsic) {
		String p = extrinsic.startsWith("<rim:") ? "rim:" : "";
		Matcher e = EXTERNAL_IDENTIFIER.matcher(extrinsic);
		StringBuilder xml = new StringBuilder();
		while (e.find()) {
			Matcher name = ENTRY_NAME.matcher(e.group());
			e.appendReplacement(xml, Matcher.quoteReplacement("<" + p + "Classification classificationScheme='" + attribute(e.group(), "identificationScheme")
					+ "' classifiedObject='" + attribute(e.group(), "registryObject") + "' nodeRepresentation='" + attribute(e.group(), "value") + "'><" + p
					+ "Slot name='codingScheme'><" + p + "ValueList><" + p + "Value>" + (name.find() ? name.group(1) : attribute(e.group(), "id")) + "</" + p
					+ "Value></" + p + "ValueList></" + p + "Slot><" + p + "Name><" + p + "LocalizedString value=''/></" + p + "Name></" + p + "Classification>"));
		}
		e.appendTail(xml);
		return xml.toString().matches("(?s).*\\sname=[\"']repositoryUniqueId[\"'].*") ? xml.toString()
				: xml.toString().replaceFirst(">", Matcher.quoteReplacement("><" + p + "Slot name='repositoryUniqueId'><" + p + "ValueList><" + p + "Value>"
						+ REPOSITORY_UNIQUE_ID + "</" + p + "Value></" + p + "ValueList></" + p + "Slot>"));
	}

	private boolean hasAccount(String kvnr) throws IOException {
		return !kvnr.isEmpty() && mumps.query("W $D(^EPA2(\"account\"," + Mumps.literal(kvnr) + "))").trim().matches("[1-9]\\d*");
	}

	/** the documents of the record: entryId -> ExtrinsicObject */
	private Map<String, String> documents(String kvnr) throws IOException {
		String out = mumps.query("N X,H S X=\"\" F  S X=$O(^EPA2(\"doc\"," + Mumps.literal(kvnr) + ",X)) Q:X=\"\"  W $C(2),X,$C(1) S H=\"\" F  S H=$O(^EPA2(\"doc\","
				+ Mumps.literal(kvnr) + ",X,H)) Q:H=\"\"  W ^(H)");
		Map<String, String> docs = new LinkedHashMap<>();
		for (String entry : out.split("\u0002")) {
			int i = entry.indexOf('\u0001');
			if (i > 0) {
				docs.put(entry.substring(0, i).trim(), entry.substring(i + 1));
			}
		}
		return docs;
	}

	private String findEntry(String kvnr, String uniqueId) throws IOException {
		for (Map.Entry<String, String> doc : documents(kvnr).entrySet()) {
			if (uniqueId(doc.getValue()).equals(uniqueId)) {
				return doc.getKey();
			}
		}
		return null;
	}

	/** stores the documents of a ProvideAndRegisterDocumentSet-b request; attachments: cid -> bytes */
	String upload(String kvnr, String request, Map<String, byte[]> attachments) throws IOException {
		if (!hasAccount(kvnr)) {
			return answer("ERROR", "ePA-Upload", "Kein Aktenkonto", "Zur KVNR " + kvnr + " gibt es kein Aktenkonto.");
		}
		Map<String, String> contents = new LinkedHashMap<>();
		Matcher d = DOCUMENT.matcher(request);
		while (d.find()) {
			Matcher x = XOP.matcher(d.group(3));
			if (x.find()) {
				byte[] data = attachments.get(x.group(1));
				contents.put(d.group(2), data == null ? "" : Base64.getEncoder().encodeToString(data));
			} else {
				contents.put(d.group(2), d.group(3).replaceAll("\\s", ""));
			}
		}
		StringBuilder m = new StringBuilder();
		List<String> stored = new ArrayList<>();
		Matcher e = EXTRINSIC.matcher(request);
		while (e.find()) {
			String extrinsic = e.group();
			String entryId = attribute(extrinsic, "id");
			String uid = uniqueId(extrinsic);
			String content = contents.getOrDefault(entryId, contents.getOrDefault(entryId.replaceFirst("^urn:uuid:", ""),
					contents.getOrDefault("urn:uuid:" + entryId, null)));
			if (entryId.isEmpty() || uid.isEmpty() || content == null || content.isEmpty()) {
				return answer("ERROR", "ePA-Upload", "Unvollständiges Dokument", "Zum Dokument " + entryId + " fehlen uniqueId oder Inhalt.");
			}
			String k = Mumps.literal(kvnr);
			m.append(Mumps.setPieces("^EPA2(\"doc\"," + k + "," + Mumps.literal(entryId) + ")", seeded(normalize(extrinsic))));
			m.append(Mumps.setPieces("^EPA2(\"content\"," + k + "," + Mumps.literal(uid) + ")", content));
			m.append("S ^EPA2(\"content\",").append(k).append(',').append(Mumps.literal(uid)).append(")=")
					.append(Mumps.literal(entryId + "^" + attribute(extrinsic, "mimeType"))).append('\n');
			stored.add(uid);
		}
		if (stored.isEmpty()) {
			return answer("ERROR", "ePA-Upload", "Keine Dokumente", "Die Anfrage enthält kein Dokument.");
		}
		mumps.execute(m.toString());
		return "";
	}

	/** writes the documents (repositoryId/uniqueId|...) to evaext/PROG/TICLIENT/download/epa */
	String retrieve(String kvnr, String entries, Path evaext) throws IOException {
		StringBuilder mapping = new StringBuilder();
		Path folder = Files.createDirectories(evaext.resolve("PROG/TICLIENT/download/epa"));
		for (String entry : entries.split("\\|")) {
			String uid = entry.substring(entry.indexOf('/') + 1);
			String k = Mumps.literal(kvnr) + "," + Mumps.literal(uid);
			String head = mumps.query("W $G(^EPA2(\"content\"," + k + "))");
			if (head.isEmpty()) {
				return answer("ERROR", "ePA-Download", "Dokument nicht vorhanden", "Das Dokument " + uid + " steht nicht in der Akte " + kvnr + ".");
			}
			String base64 = mumps.query("N I S I=\"\" F  S I=$O(^EPA2(\"content\"," + k + ",I)) Q:I=\"\"  W ^(I)");
			String file = uid.replaceAll("[^\\w.-]", "_") + extension(head.substring(head.indexOf('^') + 1));
			Files.write(folder.resolve(file), Base64.getMimeDecoder().decode(base64));
			mapping.append(mapping.length() == 0 ? "" : "|").append(uid).append('/').append(file);
		}
		return "FILES" + SEP + mapping + SEP;
	}

	private static String extension(String mimeType) {
		switch (mimeType) {
			case "application/pdf": return ".pdf";
			case "text/xml": case "application/xml": return ".xml";
			case "text/plain": return ".txt";
			case "image/jpeg": return ".jpg";
			case "image/png": return ".png";
			default: return ".bin";
		}
	}

	/** removes the documents named in a RemoveDocuments request */
	String delete(String kvnr, String request) throws IOException {
		StringBuilder m = new StringBuilder();
		Matcher d = DOCUMENT_UNIQUE_ID.matcher(request);
		int count = 0;
		while (d.find()) {
			String uid = d.group(1);
			String entryId = findEntry(kvnr, uid);
			if (entryId == null) {
				return answer("ERROR", "ePA-Dokumentenlöschung", "Dokument nicht vorhanden", "Das Dokument " + uid + " steht nicht in der Akte " + kvnr + ".");
			}
			m.append("K ^EPA2(\"doc\",").append(Mumps.literal(kvnr)).append(',').append(Mumps.literal(entryId)).append(")\n");
			m.append("K ^EPA2(\"content\",").append(Mumps.literal(kvnr)).append(',').append(Mumps.literal(uid)).append(")\n");
			count++;
		}
		if (count == 0) {
			return answer("ERROR", "ePA-Dokumentenlöschung", "Keine Dokumente", "Die Anfrage nennt kein Dokument.");
		}
		mumps.execute(m.toString());
		return answer("OK", "ePA-Dokumentenlöschung", "Löschung erfolgreich", count == 1 ? "Das Dokument wurde gelöscht." : count + " Dokumente wurden gelöscht.");
	}

	/** replaces the metadata of the documents in a RestrictedUpdateDocumentSet request */
	String reclassify(String kvnr, String request) throws IOException {
		StringBuilder m = new StringBuilder();
		Matcher e = EXTRINSIC.matcher(request);
		int count = 0;
		while (e.find()) {
			String uid = uniqueId(e.group());
			String entryId = findEntry(kvnr, uid);
			if (entryId == null) {
				return answer("ERROR", "ePA-Umklassifizierung", "Dokument nicht vorhanden", "Das Dokument " + uid + " steht nicht in der Akte " + kvnr + ".");
			}
			// the entry keeps its id; its classifications and identifiers belong to it
			String xml = normalize(e.group()).replaceFirst("(^<rim:ExtrinsicObject[^>]*\\sid=)[\"'][^\"']*[\"']", "$1'" + entryId.replace("$", "\\$") + "'")
					.replaceAll("\\s(classifiedObject|registryObject)=[\"'][^\"']*[\"']", " $1='" + entryId.replace("$", "\\$") + "'");
			m.append(Mumps.setPieces("^EPA2(\"doc\"," + Mumps.literal(kvnr) + "," + Mumps.literal(entryId) + ")", seeded(xml)));
			count++;
		}
		if (count == 0) {
			return answer("ERROR", "ePA-Umklassifizierung", "Keine Dokumente", "Die Anfrage nennt kein Dokument.");
		}
		mumps.execute(m.toString());
		return answer("OK", "ePA-Umklassifizierung", "Umklassifizierung erfolgreich", count == 1 ? "Das Dokument wurde umklassifiziert." : count + " Dokumente wurden umklassifiziert.");
	}
}
