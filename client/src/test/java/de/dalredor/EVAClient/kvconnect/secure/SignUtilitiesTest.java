package de.dalredor.EVAClient.kvconnect.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import seccommerce.secsignersigg.SecSigner;
import seccommerce.secsignersigg.SecSignerConstants;
import seccommerce.secsignersigg.SignatureRecord;

/** The signature of an eArztbrief PDF as the SecSigner embeds it: its time stamp and its check. */
class SignUtilitiesTest {

	/**
	 * The instance initializer points filelocation at the temporary folder, so a document added by
	 * name resolves to a file there. A file that cannot be read yields null bytes instead of an
	 * exception.
	 */
	private static AbstractBean.Document document(File dir, String name) {
		AbstractBean bean = new AbstractBean() {
			{
				filelocation = dir.getPath();
			}

			@Override
			protected byte[] retrieveDataForDocument(File doc) {
				try {
					return Files.readAllBytes(doc.toPath());
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			public boolean isArchiveable() {
				return false;
			}
		};
		// Exactly one document is added, so index 0 returns it.
		bean.addDocument(name, 0);
		return bean.getDocuments().get(0);
	}

	@Test
	void signierterBriefHatZeitstempelUndPruefbareSignatur(@TempDir File dir) throws Exception {
		// The static logger is set before any code under test runs.
		KVConnect.logger = Logger.getLogger("kvc-test");
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		Files.write(new File(dir, "brief.pdf").toPath(), pdf.toByteArray());
		// An unsigned PDF gives a timestamp of 0.
		assertEquals(0, SignUtilities.getSignedTimestamp(document(dir, "brief.pdf")));

		SignatureRecord record = new SignatureRecord();
		record.setDocumentType(SecSignerConstants.SIGNDATATYPE_PDF);
		record.setIncludeSignatureIntoPDF(true);
		record.setIncludeSignersCertificate(true);
		record.setDocument(pdf.toByteArray());
		record.setDocumentFileName("brief.pdf");
		// Signs in-process with empty properties. Because the signature is embedded into the PDF,
		// the bytes from getSignature are written out as the signed PDF file.
		new SecSigner(null, new Properties()).sign(new SignatureRecord[] { record }, null, null, null, null, false);
		Files.write(new File(dir, "signiert.pdf").toPath(), record.getSignature());

		// Allows 120000 ms (two minutes) of slack, so the embedded signing time passes when it is
		// later than two minutes before now.
		long vorher = System.currentTimeMillis() - 120000;
		assertTrue(SignUtilities.getSignedTimestamp(document(dir, "signiert.pdf")) > vorher);
		assertNotNull(SignUtilities.getSignaturValidator(document(dir, "signiert.pdf")));
	}
}
