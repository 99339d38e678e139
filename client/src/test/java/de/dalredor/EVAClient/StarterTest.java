/*
 * Builds a fake install folder whose jre/evaclient/bin/java is a shell script that records its
 * arguments, runs Starter with user.dir pointed there and checks the command line it launches. The
 * script and its permissions need POSIX, hence Linux only.
 */
package de.dalredor.EVAClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

class StarterTest
{
	/**
	 * A new folder for each test, since the field is not static.
	 */
	@TempDir
	Path installDir;

	/**
	 * Starts the launcher in an install folder whose jre/evaclient/bin/java only writes its arguments.
	 */
	private List<String> launch(final Starter starter, final String... args) throws Exception
	{
		final Path bin = Files.createDirectories(installDir.resolve("jre/evaclient/bin"));
		final Path java = bin.resolve("java");
		// The script writes to args.tmp and then renames it, so the polling below never sees a
		// half-written file; the test reads the result from installDir, so the process must run
		// with that folder as its working directory.
		Files.writeString(java, "#!/bin/sh\nprintf '%s\\n' \"$@\" > args.tmp && mv args.tmp args.txt\n");
		Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));
		Files.writeString(installDir.resolve("jre/evaclient/release"), "JAVA_VERSION=\"17.0.2\"\nOS_ARCH=\"x86_64\"\n");
		final Path out = installDir.resolve("args.txt");
		// Keeps the second launch from returning the first launch's arguments.
		Files.deleteIfExists(out);

		final String userDir = System.getProperty("user.dir");
		// user.dir is changed only for the call; finally restores it for the rest of the JVM.
		System.setProperty("user.dir", installDir.toString());
		try
		{
			starter.start(args, true);
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
		// The process runs on its own; waits up to 100 × 50 ms, then readAllLines throws if the
		// file never appeared.
		for (int i = 0; i < 100 && !Files.exists(out); i++)
		{
			Thread.sleep(50);
		}
		return Files.readAllLines(out);
	}

	@Test
	@EnabledOnOs(OS.LINUX)
	void buildsTheLaunchCommand() throws Exception
	{
		// A random node name keeps runs from sharing stored preferences; deleteConfig in finally
		// removes it.
		final Starter starter = new Starter("StarterTest-" + UUID.randomUUID(), null);
		try
		{
			starter.getPrefs().put("MaxMemory", "512");
			starter.readConfig();

			final List<String> args = launch(starter, "--demo");
			assertTrue(args.contains("-Xmx512m"), args.toString());
			assertTrue(args.contains("-Djava.library.path=evaclient_dll/linux64"), args.toString());
			final int cp = args.indexOf("-cp");
			// After -cp follow the class path, the main class, an added --nosplash and then the
			// caller's arguments.
			assertEquals(List.of("evaclient.jar:evaclient_lib/SecSigner.jar", "de.dalredor.EVAClient.EVAClient", "--nosplash", "--demo"),
					args.subList(cp + 1, args.size()));

			final List<String> withNoSplash = launch(starter, "--nosplash", "--demo");
			// A --nosplash given by the caller is not doubled: main class plus exactly the two
			// arguments.
			assertEquals(List.of("de.dalredor.EVAClient.EVAClient", "--nosplash", "--demo"),
					withNoSplash.subList(withNoSplash.indexOf("-cp") + 2, withNoSplash.size()));
		}
		finally
		{
			starter.deleteConfig();
		}
	}
}
