/*
 * Starts a server on free ports, writes a report file into a temporary folder and links DICOM
 * study 1.2.3 to it through ^DICOM, ^RL, ^WFLOW and ^BR. It also sets this workplace's word path
 * and a start macro. After disconnecting, it runs BRStarter.main with host:port, UCI and the study
 * id. It then waits until the macro's copy exists and is not empty. The server is stopped in
 * finally even when a step fails.
 */
package de.dalredor.EVAClient.helpers;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * BRStarter's command line: the report of a DICOM study is found through ^DICOM, ^RL, ^WFLOW and ^BR
 * on the server stand-in and opened with the workplace's word command (here a copy).
 */
class BRStarterTest {

	@TempDir
	Path data;

	@TempDir
	Path dir;

	@Test
	void studyIdOpensItsReportWithTheWordCommand() throws Exception {
		int port = freePort();
		EVAServer server = EVAServer.start(data, port, freePort(), freePort(), null);
		try {
			EVAConnector connector = new EVAConnector(Logger.getLogger("test"));
			connector.connect("127.0.0.1:" + port);
			// The ^PRM WINWORD entries below are keyed by the workplace number the server returns
			// here.
			int eio = connector.getMyEIO(null, null);
			Files.createDirectories(dir.resolve("BEFUNDE"));
			Files.write(dir.resolve("BEFUNDE/befund.rtf"), List.of("{\\rtf1 Befund}"));
			// study 1.2.3 belongs to the CT order of patient 1 (^RL(1,67900,1)), whose workflow entry names report ^BR(1,20261202,1)
			connector.executeCommand("EVA", "S ^DICOM(\"STUDY\",\"1.2.3\",\"RL\")=\"67900$&1\",^DICOM(\"STUDY\",\"1.2.3\",\"PNR\")=1,^RL(1,67900,1,\"DAYSEC\")=\"67900,34200\""
					+ ",^WFLOW($ZD(67900,\"YEARMMDD\"),1,\"67900,34200\",\"BRIND\")=\"20261202$&1\"");
			// The macro line is a cp whose placeholders are filled in when it runs; its target,
			// geoeffnet.rtf in dir, is the file the test waits for.
			connector.executeCommand("EVA", "S ^BR(1,20261202,1,\"P\")=\"C:ÖBEFUNDE\",^BR(1,20261202,1,\"D\")=\"befund.rtf\",^PRM(\"WINWORD\"," + eio + ",\"PATH\")=\"" + dir + "/\""
					+ ",^PRM(\"WINWORD\"," + eio + ",\"ST_MAKRO\")=\"TEST\",^PRM(\"STESSEN\",\"MAKROS\",\"TEST\",1)=\"cp §PATH§§DATNAME§ " + dir + "/geoeffnet.rtf\"");
			// The connection is closed before main() runs; main() opens its own connection from
			// the host:port argument.
			connector.disconnect();

			// assertTimeoutPreemptively aborts the block after 30 seconds, so a macro that never
			// runs fails the test instead of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				BRStarter.main(new String[] { "127.0.0.1:" + port, "EVA", "STUDYID", "1.2.3" });
				// The size check matters too, since the copy can already exist before its content
				// is written.
				while (!Files.exists(dir.resolve("geoeffnet.rtf")) || Files.size(dir.resolve("geoeffnet.rtf")) == 0) {
					Thread.sleep(50);
				}
			});
			assertEquals(List.of("{\\rtf1 Befund}"), Files.readAllLines(dir.resolve("geoeffnet.rtf")));
			// The report must still be in its place, so the macro copied it rather than moving it.
			assertTrue(Files.exists(dir.resolve("BEFUNDE/befund.rtf")));
		} finally {
			server.stop();
		}
	}
}
