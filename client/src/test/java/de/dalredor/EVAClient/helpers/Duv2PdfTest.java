package de.dalredor.EVAClient.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Duv2Pdf's command line (it ends through System.exit, so it runs in its own JVM): the DALE-UV
 * report (stand-in renderer) becomes tmp/<name>_GKV.pdf and is handed to the bundled viewer.
 */
class Duv2PdfTest {

	@Test
	void gkvReportBecomesAPdfForTheViewer(@TempDir Path dir) throws Exception {
		// the bundled JRE's java, here a script that notes its arguments
		convert(dir, "fall.xml", "echo \"$@\" > viewer.tmp && mv viewer.tmp viewer.args\n", "2");

		Path pdf = dir.resolve("tmp/fall_GKV.pdf");
		assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4, "ISO-8859-1"));
		assertFalse(Files.exists(dir.resolve("tmp/fall.xml")), "the copy of the report is removed");
		for (int i = 0; i < 200 && !Files.exists(dir.resolve("viewer.args")); i++) {
			Thread.sleep(50);
		}
		assertEquals(List.of("-jar evaclient_lib/icepdf-viewer.jar -loadfile " + pdf.toRealPath()), Files.readAllLines(dir.resolve("viewer.args")));
	}

	@Test
	void reportWithAnUpperCaseExtensionBecomesAPdfToo(@TempDir Path dir) throws Exception {
		// a viewer that does nothing
		convert(dir, "FALL.XML", "", "1");

		assertEquals("%PDF", new String(Files.readAllBytes(dir.resolve("tmp/FALL.pdf")), 0, 4, "ISO-8859-1"));
		assertTrue(Files.exists(dir.resolve("FALL.XML")), "the report itself stays");
	}

	/** Writes the report and the bundled JRE's java (a script running viewer), then runs Duv2Pdf on the report. */
	private static void convert(Path dir, String report, String viewer, String type) throws Exception {
		Path xml = dir.resolve(report);
		Files.writeString(xml, "<duv><unh><unh_2>X:22</unh_2></unh><pat>Mustermann</pat></duv>");
		Path java = Files.createDirectories(dir.resolve("jre/evaclient/bin")).resolve("java");
		Files.writeString(java, "#!/bin/sh\n" + viewer);
		Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));

		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true", Duv2Pdf.class.getName(), xml.toString(), type, "22")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), Files.readString(dir.resolve("out.txt")));
	}
}
