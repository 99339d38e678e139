package de.dalredor.EVAClient.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build's version files: the full version and the major version (the part before the first dot). */
class VersionFileCreatorTest {

	@Test
	void writesTheFullAndTheMajorVersion(@TempDir Path dir) throws Exception {
		Path full = dir.resolve("evaclient.ver"), major = dir.resolve("major.ver");
		VersionFileCreator.main(new String[] { full.toString(), major.toString() });
		assertEquals(Version.getVersion(), Files.readString(full));
		assertEquals(Version.getVersion().split("\\.")[0], Files.readString(major));
	}
}
