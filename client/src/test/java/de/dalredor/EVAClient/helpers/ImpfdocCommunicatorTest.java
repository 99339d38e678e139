/*
 * Passes processImpfdocRequest a request split by semicolons, whose field after port 12661 and
 * test mode 0 is the command touch&&<path>. It then polls 50 times, 100 ms apart (about five
 * seconds), because the file can appear only after the call returns.
 */
package de.dalredor.EVAClient.helpers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** the calls of the host program to ImpfDocNE */
class ImpfdocCommunicatorTest {

	@TempDir
	Path ordner;

	@Test
	void clientStartRunsTheCommandAfterPortAndTestMode() throws Exception {
		Path gestartet = ordner.resolve("gestartet");
		ImpfdocCommunicator.processImpfdocRequest(null, "DCS;IMPFDOC;Impfdoc.clientStart;EVA;12661;0;touch&&" + gestartet, Logger.getLogger("test"));
		for (int i = 0; i < 50 && !Files.exists(gestartet); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(gestartet));
	}
}
