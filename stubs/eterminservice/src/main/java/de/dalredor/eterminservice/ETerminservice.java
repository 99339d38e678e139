/*
 * Polls forever: main reads flag–value pairs, loads the appointment rows once, then calls
 * answerRequests every second, which opens a fresh POP3 connection each round. Each inbox message
 * whose X-KVC-Dienstkennung starts with the request prefix has its first body part read as text
 * and its since date pulled out. The rows are then filtered into an XML bundle, and a reply is
 * sent over SMTP with the same login. Rows are tab-split and read by fixed columns 0 to 14. Dates
 * are compared as digit strings with the dashes removed, so an empty since lets every row through.
 * Handled messages are flagged deleted and are removed when the finally block closes the inbox
 * with expunge.
 */
package de.dalredor.eterminservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the KBV eTerminservice's answer to the "TSS-Abrechnungsinformation-Anforderung" sent over
 * KV-Connect. It logs in to the KV-SafeNet mail box (POP3S/SMTPS, e.g. GreenMail) as the service, reads each
 * request mail, takes the date "since" (yyyymmdd) from the request's FHIR message bundle and answers the sender
 * with a reply mail (In-Reply-To) whose attachment is a FHIR bundle of the appointments of its own small list
 * (termine.tsv, or --termine FILE) last updated on or after that date. The request mail is then deleted.
 * <p>
 * java -jar eterminservice.jar --host 127.0.0.1 [--pop3s 8995] [--smtps 8465] [--user eTerminservice]
 * [--password eTS] [--termine FILE]
 */
public class ETerminservice {

	static final String ANFORDERUNG = "eTS;TSS-Abrechnungsinformation-Anforderung;";
	static final String LIEFERUNG = "eTS;TSS-Abrechnungsinformation-Lieferung;V2.0";

	public static void main(String[] args) throws Exception {
		String host = null, user = "eTerminservice", password = "eTS", termine = null;
		String pop3s = "8995", smtps = "8465";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--host": host = args[i + 1]; break;
				case "--pop3s": pop3s = args[i + 1]; break;
				case "--smtps": smtps = args[i + 1]; break;
				case "--user": user = args[i + 1]; break;
				case "--password": password = args[i + 1]; break;
				case "--termine": termine = args[i + 1]; break;
				default: throw new IllegalArgumentException(args[i]);
			}
		}
		if (host == null) {
			throw new IllegalArgumentException("--host fehlt");
		}
		List<String[]> list = readTermine(termine == null ? ETerminservice.class.getResourceAsStream("/termine.tsv") : Files.newInputStream(Paths.get(termine)));
		Session session = Session.getInstance(mailProperties(host, pop3s, smtps, user));
		System.out.println("eTerminservice-Stand-in: Postfach " + user + " auf " + host + " (POP3S " + pop3s + ", SMTPS " + smtps + "), " + list.size() + " Termine");
		for (;;) {
			int n = answerRequests(session, password, list);
			if (n > 0) {
				System.out.println(new Date() + ": " + n + " Anforderung(en) beantwortet");
			}
			Thread.sleep(1000);
		}
	}

	static Properties mailProperties(String host, String pop3s, String smtps, String user) {
		Properties p = new Properties();
		p.setProperty("mail.host", host);
		p.setProperty("mail.user", user);
		p.setProperty("mail.store.protocol", "pop3");
		p.setProperty("mail.transport.protocol", "smtp");
		p.setProperty("mail.pop3.port", pop3s);
		p.setProperty("mail.pop3.ssl.enable", "true");
		p.setProperty("mail.pop3.ssl.trust", host);
		p.setProperty("mail.smtp.port", smtps);
		p.setProperty("mail.smtp.ssl.enable", "true");
		p.setProperty("mail.smtp.ssl.trust", host);
		p.setProperty("mail.smtp.auth", "true");
		return p;
	}

	static List<String[]> readTermine(InputStream in) throws IOException {
		List<String[]> list = new ArrayList<>();
		try (InputStream is = in) {
			for (String line : new String(is.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
				if (!line.isBlank() && !line.startsWith("#")) {
					list.add(line.split("\t", -1));
				}
			}
		}
		return list;
	}

	/**
	 * Answers every request in the service's inbox; returns how many were answered.
	 */
	static int answerRequests(Session session, String password, List<String[]> termine) throws Exception {
		int answered = 0;
		Store store = session.getStore();
		store.connect(session.getProperty("mail.user"), password);
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			try {
				for (Message message : inbox.getMessages()) {
					String kennung = ((MimeMessage) message).getHeader("X-KVC-Dienstkennung", null);
					if (kennung != null && kennung.startsWith(ANFORDERUNG)) {
						String since = since(attachment(message));
						Transport.send(answer((MimeMessage) message, bundle(termine, since)), session.getProperty("mail.user"), password);
						message.setFlag(Flags.Flag.DELETED, true);
						answered++;
					}
				}
			} finally {
				inbox.close(true);
			}
		} finally {
			store.close();
		}
		return answered;
	}

	private static String attachment(Message message) throws MessagingException, IOException {
		Object content = message.getContent();
		Part part = content instanceof Multipart ? ((Multipart) content).getBodyPart(0) : message;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.getDataHandler().writeTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * The date of the parameter "since" of the request bundle, digits only; "" when it has none.
	 */
	static String since(String requestXml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(requestXml)));
		NodeList parameters = doc.getElementsByTagNameNS("*", "parameter");
		for (int i = 0; i < parameters.getLength(); i++) {
			Element parameter = (Element) parameters.item(i);
			NodeList name = parameter.getElementsByTagNameNS("*", "name");
			NodeList date = parameter.getElementsByTagNameNS("*", "valueDate");
			if (name.getLength() > 0 && "since".equals(((Element) name.item(0)).getAttribute("value")) && date.getLength() > 0) {
				return ((Element) date.item(0)).getAttribute("value").replaceAll("[^0-9]", "");
			}
		}
		return "";
	}

	/**
	 * FHIR bundle of the appointments updated on or after since; patient and practice are contained in each.
	 */
	static String bundle(List<String[]> termine, String since) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Bundle xmlns=\"http://hl7.org/fhir\"><type value=\"message\"/>");
		b.append("<entry><resource><MessageHeader><eventCoding><code value=\"TSS-Abrechnungsinformation-Lieferung\"/></eventCoding></MessageHeader></resource></entry>");
		for (String[] t : termine) {
			if (t[1].replace("-", "").compareTo(since) < 0) {
				continue;
			}
			b.append("<entry><resource><Appointment><meta>").append(v("lastUpdated", t[1])).append("</meta>");
			b.append("<contained><Patient><name>").append(v("family", t[6])).append(v("given", t[7])).append("</name>")
					.append(v("gender", t[8])).append(v("birthDate", t[9])).append("<address>").append(v("line", t[10]))
					.append(v("city", t[12])).append(v("postalCode", t[11])).append("</address></Patient></contained>");
			b.append("<contained><PractitionerRole><identifier>").append(v("value", t[13])).append("</identifier><organization>")
					.append(v("display", t[14])).append("</organization></PractitionerRole></contained>");
			b.append("<identifier>").append(v("value", t[0])).append("</identifier>").append(v("status", t[5]))
					.append(v("priority", t[4])).append(v("start", t[2])).append(v("end", t[3])).append("</Appointment></resource></entry>");
		}
		return b.append("</Bundle>").toString();
	}

	private static String v(String name, String value) {
		return "<" + name + " value=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"/>";
	}

	private static MimeMessage answer(MimeMessage request, String xml) throws MessagingException {
		MimeMessage reply = (MimeMessage) request.reply(false);
		reply.setFrom(request.getAllRecipients()[0]);
		reply.setHeader("X-KVC-Dienstkennung", LIEFERUNG);
		reply.setSubject(LIEFERUNG);
		reply.setSentDate(new Date());
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(xml.getBytes(StandardCharsets.UTF_8), "application/fhir+xml; charset=UTF-8")));
		attachment.setDisposition(Part.ATTACHMENT);
		attachment.setFileName("TSS-Abrechnungsinformation-Lieferung.xml");
		reply.setContent(new MimeMultipart(attachment));
		reply.saveChanges();
		return reply;
	}
}
