/*
 * Feeds hand-built SOAP 1.2 answers with namespaced ebXML registry elements into the XMLExtractor
 * subclasses and checks the Result each produces. Query answers are built from ENVELOPE, document
 * and getAll; the extractor is initialised once with a proxy client that only supplies a logger.
 * The cases cover a plain success, a partial success with a registry error, an entity-escaped id,
 * a SOAP fault, an already failed request and an answer inside a multipart body.
 */
package de.dalredor.EVAClient.module.epa2.xml.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Folder;
import de.dalredor.EVAClient.module.epa2.object.Result;

/**
 * The extraction of the Konnektor's SOAP answers (namespaced, as the Konnektor sends them).
 */
class XMLExtractorTest {

	/**
	 * A format string whose single %s is the body; it declares the s, query and rim prefixes the
	 * bodies below use.
	 */
	private static final String ENVELOPE = "<?xml version='1.0' encoding='UTF-8'?><s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope'"
			+ " xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><s:Body>%s</s:Body></s:Envelope>";

	/**
	 * One registry entry with id urn:uuid:doc-n and size 1000 × n, so document 2 has size 2000;
	 * created is given as yyyyMMddHHmmss.
	 */
	private static String document(int n, String title, String created) {
		return "<rim:ExtrinsicObject id='urn:uuid:doc-" + n + "' mimeType='application/pdf'>"
				+ "<rim:Slot name='creationTime'><rim:ValueList><rim:Value>" + created + "</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='repositoryUniqueId'><rim:ValueList><rim:Value>1.2.3.4</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='size'><rim:ValueList><rim:Value>" + (1000 * n) + "</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Name><rim:LocalizedString value='" + title + "'/></rim:Name></rim:ExtrinsicObject>";
	}

	/**
	 * The status suffix picks the response type; only "PartialSuccess" adds a registry error whose
	 * context text the warning test looks for.
	 */
	private static String getAll(String status) {
		return String.format(ENVELOPE, "<query:AdhocQueryResponse status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:" + status + "'>"
				+ "<rim:RegistryObjectList>" + document(1, "Arztbrief", "20240115103000") + document(2, "Befund", "20240302081500") + "</rim:RegistryObjectList>"
				+ ("PartialSuccess".equals(status) ? "<rs:RegistryErrorList xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'><rs:RegistryError errorCode='XDSRegistryError' codeContext='Ordner nicht lesbar'/></rs:RegistryErrorList>" : "")
				+ "</query:AdhocQueryResponse>");
	}

	@BeforeAll
	static void init() {
		Logger logger = Logger.getLogger("test");
		// The extractor only asks the client for its logger; every other call gets null.
		XMLExtractor.init((EVAClientInterface) Proxy.newProxyInstance(EVAClientInterface.class.getClassLoader(), new Class<?>[] {EVAClientInterface.class},
				(proxy, method, args) -> method.getName().equals("getLogger") ? logger : null));
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<EPA2Document> documents(Result result) {
		ArrayList<EPA2Document> documents = ((ImmutablePair<ArrayList<EPA2Document>, ArrayList<Folder>>) result.getResult()).getLeft();
		// Sorts in place by entry UUID so index 0 is doc-1 whatever order the extractor returns.
		documents.sort(Comparator.comparing(EPA2Document::getEntryUUID));
		return documents;
	}

	@Test
	void registryObjectsOfAnAnswerBecomeDocuments() {
		Result result = new RegistryObjectList().extract(new Result(getAll("Success")));
		assertTrue(result.isSuccess());
		ArrayList<EPA2Document> documents = documents(result);
		assertEquals(2, documents.size());
		EPA2Document first = documents.get(0);
		assertEquals("urn:uuid:doc-1", first.getEntryUUID());
		assertEquals("Arztbrief", first.getTitle());
		assertEquals("1.2.3.4", first.getRepositoryUniqueID());
		// "20240115103000" is read as 2024-01-15 10:30:00.
		assertEquals(LocalDateTime.of(2024, 1, 15, 10, 30), first.getCreationTime());
		assertEquals(2000, documents.get(1).getSize());
	}

	@Test
	void partialSuccessWarnsAndStillGivesTheDocuments() {
		Result result = new RegistryObjectList().extract(new Result(getAll("PartialSuccess")));
		// A partial success is a warning, not an error, and carries the registry error's text.
		assertTrue(result.isWarning());
		assertTrue(result.getErrorMessage().contains("Ordner nicht lesbar"));
		// extractAnyway still yields both documents from the warning result.
		assertEquals(2, documents(new RegistryObjectList().extractAnyway(result)).size());
	}

	@Test
	void documentIdWithAnApostropheIsExtracted() {
		String answer = String.format(ENVELOPE, "<query:AdhocQueryResponse status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'>"
				+ "<rim:RegistryObjectList>" + document(1, "Arztbrief", "20240115103000").replace("doc-1", "doc-&apos;1") + "</rim:RegistryObjectList>"
				+ "</query:AdhocQueryResponse>");
		Result result = new RegistryObjectList().extract(new Result(answer));
		assertTrue(result.isSuccess());
		assertEquals("urn:uuid:doc-'1", documents(result).get(0).getEntryUUID());
	}

	@Test
	void soapFaultIsAnError() {
		// The SOAP fault's reason text ends up in the error message.
		Result result = new GetHomeCommunityID().extract(String.format(ENVELOPE, "<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text>Kein Aktenkonto</s:Text></s:Reason></s:Fault>"));
		assertTrue(result.isError());
		assertTrue(result.getErrorMessage().contains("Kein Aktenkonto"));
	}

	@Test
	void failedRequestIsPassedOnUnparsed() {
		Result failed = new Result("Fehlercode 17", "Konnektor nicht erreichbar");
		// A Result that already failed is returned as the very same object, without parsing.
		assertSame(failed, new GetAuthorizationState().extract(failed));
	}

	@Test
	void answerInMultipartIsFound() {
		// The envelope sits in an application/xop+xml part between multipart boundaries; the
		// extractor has to find it there.
		String answer = "--uuid:1\r\nContent-Type: application/xop+xml\r\nContent-ID: <root>\r\n\r\n"
				+ String.format(ENVELOPE, "<GetAuthorizationStateResponse><AuthorizedApplication><ApplicationName>ePA</ApplicationName><ValidTo>2030-01-31</ValidTo></AuthorizedApplication></GetAuthorizationStateResponse>")
				+ "\r\n--uuid:1--";
		assertEquals(LocalDate.of(2030, 1, 31), new GetAuthorizationState().extract(answer).getResult());
	}
}
