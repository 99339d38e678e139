/*
 * Turns a message bean's metadata into a map from integer field keys to strings, and keeps the
 * results for recently seen bean IDs in a small ring-buffer cache. parse first checks the cache.
 * For eNachricht mails with a multipart/mixed MIME message it then reads the body text through
 * Aspose. After that it asks lookUpBackingFile for the bean's metadata document and runs a fixed
 * set of XPath queries chosen by the service type. A key number only has meaning within one
 * service type, so the same key holds different data in the OneClick, ClinicalDocument, DaleUV and
 * eDMP maps. The static cache is shared by all callers, and every access to it happens while
 * holding its monitor.
 */
package de.dalredor.EVAClient.module.kim.data.misc;

import com.aspose.email.MailMessage;

import de.dalredor.EVAClient.helpers.AsposeLicenseInit;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no state besides the static cache. The cache lock is taken only around single reads and
 * writes, so XPath work runs unlocked and two calls for the same ID may both parse.
 */
public class BackingFileParser {
	/**
	 * Keyed by bean ID and holds up to LimitedCache.DEFAULT_MAXSIZE maps. LimitedCache has no
	 * locking of its own, so every caller synchronizes on this instance.
	 */
	private static final LimitedCache<Long, Map<Integer, String>> cache = new LimitedCache<>();

	/**
	 * Returns the cached map for the bean's ID if there is one, otherwise builds it. The map
	 * returned is the same instance stored in the cache, so a caller's changes are seen by later
	 * calls for that ID. Missing metadata or a failing XPath query gives an empty or partial map.
	 * An IOException comes from the final default branch when a metadata document was found for a
	 * service type without a branch below.
	 */
	public static Map<Integer, String> parse(final AbstractBean bean) throws IOException {
		// extract message data from metadata file
		synchronized (cache) {
			// we cache only the last 100 messages
			if (cache.contains(bean.getID())) {
				// The check here and the later put sit in separate synchronized blocks, so a miss
				// does not reserve the ID for this call.
				return cache.get(bean.getID());
			}
		}

		// Shared by the mail body step and the ClinicalDocument branch, so key 28 from the body
		// ends up in the same map as the XML fields. The other service branches build their own
		// maps and leave this one unused.
		final Map<Integer, String> messageFields = new HashMap<>(28);

		try {
			// for eNachricht mails read the body text from the *.eml file
			if ((bean instanceof MessageBean messageBean)
					&& (messageBean.getServiceType() == Service.eNachricht
					&& messageBean.getMimeMessage().isMimeType("multipart/mixed"))) {
				// Called before any Aspose mail object is created in this method.
				AsposeLicenseInit.email(KIM.logger);

				// The .eml is read from its path rather than from the in-memory MIME message.
				// Try-with-resources closes the MailMessage even when reading the body throws.
				try (MailMessage mailMessage = MailMessage.load(messageBean.getMimeMessagePath())) {
					String bodyText = "";
					// Only body types 0 and 1 produce text; any other value leaves bodyText as "".
					// substringBeforeLast drops everything from the last separator line onward, so
					// "text, separator, footer" becomes "text". When the separator is absent it
					// keeps the whole body.
					switch (mailMessage.getBodyType()) {
						// plain text body
						case 0 -> bodyText = StringUtils.substringBeforeLast(mailMessage.getBody(), "---------------------------------------------").trim();
						// HTML body
						case 1 -> bodyText = StringUtils.substringBeforeLast(mailMessage.getHtmlBodyText(false), "________________________________").trim();
						default -> {
						} // ignore, body is empty
					}
					mailMessage.dispose();
					// A blank body leaves key 28 unset, so the map stays empty unless metadata is
					// found.
					if (!bodyText.isBlank()) {
						// Keeps at most the first 1048576 characters. StringUtils.substring clamps
						// the end index, so shorter text is kept whole.
						messageFields.put(28, StringUtils.substring(bodyText, 0, 1048576));
					}
				}
			}
		} catch (final MessagingException e) {
			// A failed MIME type check is logged and parsing goes on with the metadata file, so
			// the result just lacks key 28.
			KIM.logger.log(Level.WARNING, "Mail-ID %s: Fehler beim Laden Mail-Datei".formatted(bean.getID()), e);
		}

		// Null means no document of the bean matched the service's metadata file rules, or every
		// candidate failed to parse.
		final Document dom = lookUpBackingFile(bean);
		if (dom == null) {
			KIM.logger.log(Level.FINE, "Mail-ID %s: Keine Metadatendatei vorhanden".formatted(bean.getID()));
			// Empty maps are not cached, so a later call for the same ID searches the documents
			// again. A map holding only the mail body is cached.
			if (!messageFields.isEmpty()) {
				synchronized (cache) {
					cache.put(bean.getID(), messageFields);
				}
			}
			return messageFields;
		}

		// XPath string evaluation yields "" for a missing node. Every unconditional STRING lookup
		// below therefore stores an empty string rather than leaving its key absent.
		final XPath xpath = XPathFactory.newInstance().newXPath();

		XPathExpression expression;
		Object result;

		switch (bean.getServiceType()) {
			// OneClick and HDRG fill their own map with keys 0 to 8, and any mail body in
			// messageFields is not used. Keys do not follow the order of the queries; for example
			// the GUID lands on key 7 and dokumenten_typ on key 8.
			case OneClick, HDRG:
				final Map<Integer, String> oneClickFields = new HashMap<>(9);

				try {
					expression = xpath.compile("/einlieferung/version/@V");
					result = expression.evaluate(dom, XPathConstants.STRING);
					oneClickFields.put(0, String.valueOf(result));

					// <GUID V="0A1B123D-0D40-4449-8719-89360DA3B137" />
					expression = xpath.compile("/einlieferung/guid/@V");
					result = expression.evaluate(dom, XPathConstants.STRING);
					oneClickFields.put(7, String.valueOf(result));

					// <bsnr V="123456789" />
					expression = xpath.compile("/einlieferung/bsnr/@V");
					result = expression.evaluate(dom, XPathConstants.STRING);
					oneClickFields.put(1, String.valueOf(result));

					// <testdaten V="false" />
					expression = xpath.compile("/einlieferung/testdaten/@V");
					result = expression.evaluate(dom, XPathConstants.STRING);
					oneClickFields.put(2, String.valueOf(result));

					// <lieferungs_zeitpunkt V="20200201153114" />
					expression = xpath.compile("/einlieferung/lieferungs_zeitpunkt/@V");
					result = expression.evaluate(dom, XPathConstants.STRING);
					oneClickFields.put(3, String.valueOf(result));

					// <dokumenten_typ V="EBZ" />
					expression = xpath.compile("/einlieferung/dokumenten_typ/@V");
					result = expression.evaluate(dom, XPathConstants.STRING);
					oneClickFields.put(8, String.valueOf(result));

					// <quartal V="2-2020" />
					expression = xpath.compile("/einlieferung/quartal/@V");
					result = expression.evaluate(dom, XPathConstants.STRING);
					oneClickFields.put(4, String.valueOf(result));

					// <vollstaendig V="true"/>
					expression = xpath.compile("/einlieferung/vollstaendig/@V");
					result = expression.evaluate(dom, XPathConstants.STRING);
					oneClickFields.put(5, String.valueOf(result));

					// <anhang V="08300000123456789_2-2020_EBZ_14710_3-2019-3-2019_EBZ_D#I#Beschreibung des Anhang#Dokument.pdf" />
					final StringBuilder builder = new StringBuilder();
					expression = xpath.compile("/einlieferung/anhang/@V");
					// Collects every anhang attribute, not only the first.
					final NodeList nodes = (NodeList) expression.evaluate(dom, XPathConstants.NODESET);
					for (int i = 0; i < nodes.getLength(); i++) {
						builder.append(nodes.item(i).getNodeValue())
								.append(';');
					}
					// Each value is followed by ';', so two attachments give "a;b;" and none give
					// "".
					oneClickFields.put(6, builder.toString());
				} catch (final XPathExpressionException e) {
					// The map is still cached and returned, holding the keys filled before the
					// failing query.
					KIM.logger.log(Level.WARNING, "Mail-ID %s: Metadatendatei fehlerhaft".formatted(bean.getID()), e);
				}
				// Stored without a contains check. If a parallel call already stored this ID, both
				// entries stay in the cache and get returns the earlier one.
				synchronized (cache) {
					cache.put(bean.getID(), oneClickFields);
				}
				return oneClickFields;
			// Every name and address group in this branch is read from the child nodes of the
			// first matching element. Whitespace text nodes and unknown elements match none of the
			// name checks, and a repeated child overwrites the earlier value.
			case eArztbrief, eNachricht:
				try {
					// ClinicalDocument/title
					expression = xpath.compile("/ClinicalDocument/title/text()");
					result = expression.evaluate(dom, XPathConstants.STRING);
					messageFields.put(5, String.valueOf(result));


					// ClinicalDocument/effectiveTime/@value
					expression = xpath.compile("/ClinicalDocument/effectiveTime/@value");
					result = expression.evaluate(dom, XPathConstants.STRING);
					messageFields.put(4, String.valueOf(result));


					// ClinicalDocument/author/assignedAuthor/id "TANR"
					expression = xpath.compile("/ClinicalDocument/author/assignedAuthor/id[@root='1.2.276.0.76.4.16']/@extension");
					result = expression.evaluate(dom, XPathConstants.STRING);
					messageFields.put(3, String.valueOf(result));


					// ClinicalDocument/author/asssignedAuthor/assignedPerson/name/prefix|given|family
					expression = xpath.compile("/ClinicalDocument/author/assignedAuthor/assignedPerson/name");
					var nodes = (NodeList) expression.evaluate(dom, XPathConstants.NODESET);
					if (nodes.getLength() != 0) {
						final var children = nodes.item(0).getChildNodes();
						for (int n = 0; n < children.getLength(); n++) {
							final var node = children.item(n);
							if ("prefix".equals(node.getNodeName())) {
								messageFields.put(0, node.getTextContent());
							} else if ("given".equals(node.getNodeName())) {
								messageFields.put(1, node.getTextContent());
							} else if ("family".equals(node.getNodeName())) {
								messageFields.put(2, node.getTextContent());
							}
						}
					}


					// ClinicalDocument/author/assignedAuthor/representedOrganization/name
					expression = xpath.compile("/ClinicalDocument/author/assignedAuthor/representedOrganization/name");
					result = expression.evaluate(dom, XPathConstants.STRING);
					messageFields.put(20, String.valueOf(result));


					// ClinicalDocument/custodian/assignedCustodian/representedCustodianOrganization/name
					expression = xpath.compile("/ClinicalDocument/custodian/assignedCustodian/representedCustodianOrganization/name");
					result = expression.evaluate(dom, XPathConstants.STRING);
					// The custodian organisation name replaces the author organisation name in key
					// 20 only when it is non-empty, so the author's value remains as the fallback.
					if (!String.valueOf(result).isEmpty()) {
						messageFields.put(20, String.valueOf(result));
					}


					// ClinicalDocument/custodian/assignedCustodian/representedCustodianOrganization/id "BSNR"
					expression = xpath.compile("/ClinicalDocument/custodian/assignedCustodian/representedCustodianOrganization/id[@root='1.2.276.0.76.4.17']/@extension");
					result = expression.evaluate(dom, XPathConstants.STRING);
					messageFields.put(21, String.valueOf(result));


					// ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/informationRecipient/id "BSNR"
					expression = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/informationRecipient/id[@root='1.2.276.0.76.4.17']/@extension");
					result = expression.evaluate(dom, XPathConstants.STRING);
					messageFields.put(29, String.valueOf(result));


					// ClinicalDocument/informationRecipient[@typeCode='PRCP']/informationRecipient/name/prefix|given|family
					expression = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/informationRecipient/name");
					nodes = (NodeList) expression.evaluate(dom, XPathConstants.NODESET);
					if (nodes.getLength() != 0) {
						final var children = nodes.item(0).getChildNodes();
						for (int n = 0; n < children.getLength(); n++) {
							final var node = children.item(n);
							if ("prefix".equals(node.getNodeName())) {
								messageFields.put(6, node.getTextContent());
							} else if ("given".equals(node.getNodeName())) {
								messageFields.put(7, node.getTextContent());
							} else if ("family".equals(node.getNodeName())) {
								messageFields.put(8, node.getTextContent());
							}
						}
					}

					// ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/telecom/@value "E-mail"
					expression = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/telecom[starts-with(@value,'mailto:')]/@value");
					nodes = (NodeList) expression.evaluate(dom, XPathConstants.NODESET);
					for (int i = 0; i < nodes.getLength(); i++) {
						final var node = nodes.item(i);
						// substring(7) drops the "mailto:" prefix that the predicate guarantees,
						// so "mailto:x" becomes "x". With several matches the last one wins.
						messageFields.put(9, node.getNodeValue().substring(7));
					}

					// fallback
					if (null == messageFields.get(9)) {
						// Reached only when no recipient-level mailto telecom was found. The
						// organisation's telecom is used instead, again keeping the last match.
						expression = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='PRCP']/intendedRecipient/receivedOrganization/telecom[starts-with(@value,'mailto:')]/@value");
						nodes = (NodeList) expression.evaluate(dom, XPathConstants.NODESET);
						for (int i = 0; i < nodes.getLength(); i++) {
							final var node = nodes.item(i);
							messageFields.put(9, node.getNodeValue().substring(7));
						}
					}


					// ClinicalDocument/informationRecipient[@typeCode='TRC']/informationRecipient/name/init
					expression = xpath.compile("/ClinicalDocument/informationRecipient[@typeCode='TRC']/intendedRecipient/informationRecipient/name");
					nodes = (NodeList) expression.evaluate(dom, XPathConstants.NODESET);
					// Collects every TRC recipient, unlike the PRCP lookups, which read only the
					// first name element.
					final var trc = new StringBuilder();
					for (int i = 0; i < nodes.getLength(); i++) {
						var prefix = "";
						var given = "";
						var family = "";
						final var children = nodes.item(i).getChildNodes();
						for (int n = 0; n < children.getLength(); n++) {
							final var node = children.item(n);
							if ("prefix".equals(node.getNodeName())) {
								prefix = node.getTextContent();
							} else if ("given".equals(node.getNodeName())) {
								given = node.getTextContent();
							} else if ("family".equals(node.getNodeName())) {
								family = node.getTextContent();
							}
						}
						// trim removes spaces only at the ends. Given "A" and family "B" with no
						// prefix give "A B;", and a name with no parts gives ";".
						trc.append(String.format("%s %s %s;", prefix, given, family).trim());
					}
					// One entry "A B;" has four characters and is stored under key 10, while a
					// single empty name ";" is not.
					if (trc.length() > 3) {
						messageFields.put(10, trc.toString());
					}

					// ClinicalDocument/recordTarget/patientRole/id[@root='1.2.276.0.76.4.8'] "KVNR" or [@root='1.2.276.0.76.4.1'] "BSNR"
					expression = xpath.compile("/ClinicalDocument/recordTarget/patientRole/id[@root='1.2.276.0.76.4.1' or @root='1.2.276.0.76.4.8']/@extension");
					// Either id root is accepted, and string evaluation takes the first matching
					// id in document order. An empty result leaves key 11 unset instead of storing
					// "".
					result = expression.evaluate(dom, XPathConstants.STRING);
					if (!String.valueOf(result).isEmpty()) {
						messageFields.put(11, String.valueOf(result));
					}

					// ClinicalDocument/recordTarget/patientRole/patient/name/given and /name/family
					// <name>
					// <prefix qualifier="VV">Prof.</prefix>
					// <prefix qualifier="NB">Dr.</prefix>
					// <prefix qualifier="AC">Student</prefix>
					// <prefix qualifier="AC">cand.</prefix>
					// <given qualifier="BR">...</given>
					// <family qualifier="BR">...</family>
					// <family qualifier="SP">...</family>
					// </name>
					expression = xpath.compile("/ClinicalDocument/recordTarget/patientRole/patient/name");
					nodes = (NodeList) expression.evaluate(dom, XPathConstants.NODESET);
					// Each slot keeps its first match: given goes to 12, a family not qualified BR
					// to 13, an AC or unqualified prefix to 24, NB to 25 and VV to 26. For the
					// sample above: Prof. goes to 26, Dr. to 25 and Student to 24. cand. is
					// dropped, given goes to 12, the BR family is skipped and the SP family goes
					// to 13.
					if (nodes.getLength() != 0) {
						final var children = nodes.item(0).getChildNodes();
						for (int n = 0; n < children.getLength(); n++) {
							final var node = children.item(n);
							final var mapAttributes = node.getAttributes();
							String qualifier = null;
							// Non-element nodes such as whitespace text return null from
							// getAttributes, so their qualifier stays null.
							if (mapAttributes != null && mapAttributes.getNamedItem("qualifier") != null) {
								qualifier = mapAttributes.getNamedItem("qualifier").getTextContent();
							}
							if ("given".equals(node.getNodeName())
									&& messageFields.get(12) == null) {
								messageFields.put(12, node.getTextContent());
							} else if ("family".equals(node.getNodeName())
									&& messageFields.get(13) == null
									&& !"BR".equals(qualifier)) {
								messageFields.put(13, node.getTextContent());
							} else if ("prefix".equals(node.getNodeName())
									&& messageFields.get(24) == null
									&& ("AC".equals(qualifier) || qualifier == null)) {
								messageFields.put(24, node.getTextContent());
							} else if ("prefix".equals(node.getNodeName())
									&& messageFields.get(25) == null
									&& ("NB".equals(qualifier))) {
								messageFields.put(25, node.getTextContent());
							} else if ("prefix".equals(node.getNodeName())
									&& messageFields.get(26) == null
									&& ("VV".equals(qualifier))) {
								messageFields.put(26, node.getTextContent());
							}
						}
					}

					// ClinicalDocument/recordTarget/patientRole/patient/administrativeGenderCode/@code
					expression = xpath.compile("/ClinicalDocument/recordTarget/patientRole/patient/administrativeGenderCode/@code");
					result = expression.evaluate(dom, XPathConstants.STRING);
					var genderCode = String.valueOf(result);
					// An empty code skips the mapping and is stored as "". Codes other than UN, F
					// and M also become "", so key 15 is set whenever this step is reached.
					if ((genderCode != null) && !genderCode.isEmpty()) {
						genderCode = switch (genderCode) {
							case "UN" -> "U";
							case "F" -> "W";
							case "M" -> "M";
							default -> "";
						};
					}
					messageFields.put(15, genderCode);

					// ClinicalDocument/recordTarget/patientRole/patient/birthTime/@value
					expression = xpath.compile("/ClinicalDocument/recordTarget/patientRole/patient/birthTime/@value");
					result = expression.evaluate(dom, XPathConstants.STRING);
					messageFields.put(14, String.valueOf(result));

					// ClinicalDocument/recordTarget/patientRole/addr
					// <streetName>Straße</streetName>
					// <houseNumber>HausNr</houseNumber>
					// <postalCode>PLZ</postalCode>
					// <city>Ort</city>
					expression = xpath.compile("/ClinicalDocument/recordTarget/patientRole/addr");
					nodes = (NodeList) expression.evaluate(dom, XPathConstants.NODESET);
					// Only the first addr element is read. A missing child leaves its key (16 to
					// 19) absent rather than empty.
					if (nodes.getLength() != 0) {
						final var children = nodes.item(0).getChildNodes();
						for (int n = 0; n < children.getLength(); n++) {
							final var node = children.item(n);
							if ("streetName".equals(node.getNodeName())) {
								messageFields.put(16, node.getTextContent());
							} else if ("houseNumber".equals(node.getNodeName())) {
								messageFields.put(17, node.getTextContent());
							} else if ("postalCode".equals(node.getNodeName())) {
								messageFields.put(18, node.getTextContent());
							} else if ("city".equals(node.getNodeName())) {
								messageFields.put(19, node.getTextContent());
							}
						}
					}

					// ClinicalDocument/participant[@typeCode='HLD']/associatedEntity[@classCode='POLHOLD']/scopingOrganization/id[@root='1.2.276.0.76.4.5'] "IKNR"
					// ClinicalDocument/participant[@typeCode='HLD']/associatedEntity[@classCode='POLHOLD']/code[@code='SELF']/translation[@code='7'] "Versichertenart"
					expression = xpath.compile("/ClinicalDocument/participant[@typeCode='HLD']/associatedEntity[@classCode='POLHOLD']/scopingOrganization/id[@root='1.2.276.0.76.4.5']/@extension");
					result = expression.evaluate(dom, XPathConstants.STRING);
					if (!String.valueOf(result).isEmpty()) {
						messageFields.put(23, String.valueOf(result));
					}

					// Takes the @code of the first matching translation in document order. Like
					// key 23 above, key 22 is set only when non-empty.
					expression = xpath.compile("/ClinicalDocument/participant[@typeCode='HLD']/associatedEntity[@classCode='POLHOLD']/code[@code='SELF']/translation/@code");
					result = expression.evaluate(dom, XPathConstants.STRING);
					if (!String.valueOf(result).isEmpty()) {
						messageFields.put(22, String.valueOf(result));
					}

					// message-id of the mail
					messageFields.put(27, bean.getMsgID());

				} catch (final XPathExpressionException e) {
					// The partial map is still cached and returned below.
					KIM.logger.log(Level.WARNING, "Mail-ID %s: Metadatendatei fehlerhaft".formatted(bean.getID()), e);
				}
				synchronized (cache) {
					// The map may already be cached by a parallel call for the same ID, so it is
					// only added if absent. Otherwise the same ID would occupy two ring slots.
					if (!cache.contains(bean.getID())) {
						cache.put(bean.getID(), messageFields);
					}
				}
				return messageFields;
			case DaleUV:
				final Map<Integer, String> edifactFields = new HashMap<>(10);
				try {
					// <unh>
					//   <unh_2>MO       08.00A10U1</unh_2>
					// </unh>
					expression = xpath.compile("//unh/unh_2/text()");
					// The // paths find elements at any depth, and string evaluation takes the
					// first match in document order. Whitespace is kept, so trailing spaces in
					// unb_5 stay in key 1.
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(2, String.valueOf(result));

					// <unb>
					//   <unb_4>105</unb_4>
					// </unb>
					expression = xpath.compile("//unb/unb_4/text()");
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(0, String.valueOf(result));

					// <unb>
					//   <unb_5>SV107        </unb_5>
					// </unb>
					expression = xpath.compile("//unb/unb_5/text()");
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(1, String.valueOf(result));

					// <uvt>
					//   <uvt_1>
					//     <uvt_1_1>0</uvt_1_1>
					//     <uvt_1_2>97000070</uvt_1_2>
					//     <uvt_1_3>0</uvt_1_3>
					//   </uvt_1>
					// </uvt>
					expression = xpath.compile("normalize-space(concat(//uvt/uvt_1/uvt_1_1, ' ', //uvt/uvt_1/uvt_1_2, ' ', //uvt/uvt_1/uvt_1_3))");
					// normalize-space joins the three parts with single spaces and trims, so "0",
					// "97000070" and "0" give "0 97000070 0". A missing last part gives "0
					// 97000070" without a trailing space.
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(3, String.valueOf(result));

					// <uvt>
					//   <uvt_2>10870160</uvt_2>
					// </uvt>
					expression = xpath.compile("//uvt/uvt_2/text()");
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(4, String.valueOf(result));

					// <uvt>
					//   <uvt_3>08.00</uvt_3>
					// </uvt>
					expression = xpath.compile("//uvt/uvt_3/text()");
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(5, String.valueOf(result));

					// <uvt>
					//   <uvt_4>A10U1</uvt_4>
					// </uvt>
					expression = xpath.compile("//uvt/uvt_4/text()");
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(6, String.valueOf(result));

					// <vin>
					//   <vin_1>S1070700</vin_1>
					// </vin>
					expression = xpath.compile("//vin/vin_1/text()");
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(7, String.valueOf(result));

					// <vin>
					//   <vin_2>671050540</vin_2>
					// </vin>
					expression = xpath.compile("//vin/vin_2/text()");
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(8, String.valueOf(result));

					// <vin>
					//   <vin_9>L</vin_9>
					// </vin>
					expression = xpath.compile("//vin/vin_9/text()");
					result = expression.evaluate(dom, XPathConstants.STRING);
					edifactFields.put(9, String.valueOf(result));

				} catch (final XPathExpressionException e) {
					KIM.logger.log(Level.WARNING, "Mail-ID %s: Metadatendatei fehlerhaft".formatted(bean.getID()), e);
				}
				synchronized (cache) {
					cache.put(bean.getID(), edifactFields);
				}
				return edifactFields;
			// eDMP and eHKS share one layout. Key 0 holds the erstellungsdatum-datei value, key 1
			// the archive names and key 2 the date ranges, with each list entry ended by ';'.
			case eDMP, eHKS:
				final Map<Integer, String> dmpFields = new HashMap<>(3);
				try {
					// <begleitdatei V="2.10">
					// <erstellungsdatum-datei V="2021-07-07 18:37" />
					expression = xpath.compile("/begleitdatei/erstellungsdatum-datei/@V");
					result = expression.evaluate(dom, XPathConstants.STRING);
					dmpFields.put(0, String.valueOf(result));

					// <archive anzahl="1">
					expression = xpath.compile("/begleitdatei/archive/archiv");
					// Only the length of this node list is used; each archive is then addressed by
					// its position.
					var nodes = (NodeList) expression.evaluate(dom, XPathConstants.NODESET);
					var name = new StringBuilder();
					var date = new StringBuilder();
					// Counts from 1 because XPath positions start at 1; archiv[i] picks the i-th
					// archiv child of its archive parent.
					for (int i = 1; i <= nodes.getLength(); i++) {
						var archName = "";
						var von = "";
						var bis = "";

					    /*  <archiv nr="1">
                            <name V="KVWL BH-RL 2.10" />
                            <verzeichnis>
                            <zeitraum>
                            <von V="2004-01-01 00:00" />
                            <bis V="2004-12-31 23:59" />
                            </zeitraum>
                            </verzeichnis>
                        </archiv> */
						expression = xpath.compile(String.format("/begleitdatei/archive/archiv[%d]/name/@V", i));
						result = expression.evaluate(dom, XPathConstants.STRING);
						if (null != result) {
							archName = String.valueOf(result);
						}
						expression = xpath.compile(String.format("/begleitdatei/archive/archiv[%d]/verzeichnis/zeitraum/von/@V", i));
						result = expression.evaluate(dom, XPathConstants.STRING);
						if (null != result) {
							von = String.valueOf(result);
						}
						expression = xpath.compile(String.format("/begleitdatei/archive/archiv[%d]/verzeichnis/zeitraum/bis/@V", i));
						result = expression.evaluate(dom, XPathConstants.STRING);
						if (null != result) {
							bis = String.valueOf(result);
						}
						// Two archives give names "A;B;" and dates "v1,b1;v2,b2;". An archive with
						// no dates adds ",;", so the entries of both lists stay aligned by
						// position.
						name.append(archName).append(";");
						date.append(von).append(",").append(bis).append(";");
					}
					dmpFields.put(1, name.toString());
					dmpFields.put(2, date.toString());
				} catch (final XPathExpressionException e) {
					KIM.logger.log(Level.WARNING, "Mail-ID %s: Metadatendatei fehlerhaft".formatted(bean.getID()), e);
				}
				synchronized (cache) {
					cache.put(bean.getID(), dmpFields);
				}
				return dmpFields;
			// Reached only when lookUpBackingFile returned a document for a service type without a
			// branch above. LDTBefund never gets a document there, so for it parse returns earlier
			// with the mail-body map.
			case LDTBefund:
			default:
				throw new IOException("Mail-ID %s: Metadatendatei konnte nicht eingelesen werden".formatted(bean.getID()));
		}
	}

	/**
	 * Scans the bean's documents in order and returns the first whose file name, and for most
	 * services the root element, fits the service type; null when none does. File name checks
	 * ignore case, and a document without data is skipped.
	 */
	private static Document lookUpBackingFile(final AbstractBean bean) throws IOException {
		for (AbstractBean.Document document : bean.getDocuments()) {
			try {
				byte[] data;
				Document dom;

				switch (bean.getServiceType()) {
					case eDMP, eHKS:
						if (document.getFileName().toLowerCase().endsWith(".idx")) {
							data = document.getData();
							if (data != null) {
								dom = DOMParser.parse(data);
								// The root name must end with the prefixed name, so a begleitdatei
								// root without the bgl prefix is skipped.
								if (dom.getDocumentElement().getNodeName().endsWith("bgl:begleitdatei")) {
									return dom;
								}
							}
						}
						break;
					case eArztbrief, eNachricht:
						if (document.getFileName().toLowerCase().endsWith(".xml")) {
							data = document.getData();
							if (data != null) {
								dom = DOMParser.parse(data);
								// The root element name is compared ignoring case.
								if (dom.getDocumentElement().getNodeName().equalsIgnoreCase("ClinicalDocument")) {
									return dom;
								}
							}
						}
						break;
					case OneClick, HDRG:
						// Only the file name is checked, so the first begleitdatei.xml with data
						// is returned whatever its root element is.
						if (document.getFileName().equalsIgnoreCase("begleitdatei.xml")) {
							data = document.getData();
							if (data != null) {
								return DOMParser.parse(data);
							}
						}
						break;
					case LDTBefund, QSPB, eEBAnfrage, eRezeptZuweisung, eRezeptKommunikation:
						// no metadata file for these services
						break;
					case DaleUV:
						if (document.getFileName().toLowerCase().endsWith(".xml")) {
							data = document.getData();
							if (data != null) {
								dom = DOMParser.parse(data);
								// A DaleUV metadata document is recognised by a root element name
								// ending in "_file".
								if (dom.getDocumentElement().getNodeName().endsWith("_file")) {
									return dom;
								}
							}
						}
						break;
					// Logged once per document, because the switch runs inside the document loop.
					default:
						KIM.logger.log(Level.INFO, "Mail-ID %s: Der Service-Typ %s wird nicht unterstützt".formatted(bean.getID(), bean.getServiceType()));
						break;
				}
			} catch (final IOException | SAXException | ParserConfigurationException e) {
				KIM.logger.log(Level.WARNING, "Mail-ID %s: Fehler beim Parsen einen XML-Datei".formatted(bean.getID()), e);
			}
		}
		return null;
	}

	/**
	 * Fixed-size cache kept as a list of entries and reused as a ring once full. Lookups are
	 * linear scans over at most maxsize entries, comparing keys with equals. It has no locking of
	 * its own.
	 */
	protected static class LimitedCache<K, V> {
		protected static final int DEFAULT_MAXSIZE = 100;

		private int maxsize;
		/**
		 * Index of the next slot to overwrite once the list is full. It starts at 0, so the first
		 * eviction replaces the first entry added.
		 */
		private AtomicInteger pointer;
		private ArrayList<Map.Entry<K, V>> cache;

		public LimitedCache() {
			this(DEFAULT_MAXSIZE);
		}

		public LimitedCache(final int size) {
			this.maxsize = size;
			this.pointer = new AtomicInteger(0);
			cache = new ArrayList<>(maxsize);
		}

		public boolean contains(final K key) {
			for (Map.Entry<K, V> e : cache) {
				if (e.getKey().equals(key)) {
					return true;
				}
			}
			return false;
		}

		public void put(final K key, final V value) {
			// Entries are appended until the list holds maxsize of them, after which slots are
			// overwritten in order. With maxsize 100 the 101st put replaces slot 0 and the 102nd
			// slot 1. There is no duplicate check, so a key already present gets a second slot.
			if (cache.size() == maxsize) {
				// full: overwrite the oldest entry
				cache.set(pointer.getAndIncrement() % maxsize, new AbstractMap.SimpleEntry<>(key, value));
			} else {
				cache.add(new AbstractMap.SimpleEntry<>(key, value));
			}
		}

		/**
		 * Returns the value of the earliest matching entry in list order, or null for an unknown
		 * key; parse checks contains first.
		 */
		public V get(final K key) {
			for (Map.Entry<K, V> e : cache) {
				if (e.getKey().equals(key)) {
					return e.getValue();
				}
			}
			return null;
		}

	}
}
