package de.dalredor.evaserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in: the GT.M installation (Debian's fis-gtm) and the server's own database, routines and
 * object files in the data folder. The database is made and seeded at the first start.
 */
class GtmEnvironment {

	private final Path dist;
	private final Path dataDir;

	GtmEnvironment(Path dataDir) throws IOException {
		this.dataDir = dataDir.toAbsolutePath();
		this.dist = findDist();
		Files.createDirectories(this.dataDir.resolve("db"));
		Files.createDirectories(this.dataDir.resolve("o"));
		copyResources("routines", this.dataDir.resolve("routines"));
	}

	/** $gtm_dist, else the folder of Debian's package (on any architecture) */
	private static Path findDist() throws IOException {
		String env = System.getenv("gtm_dist");
		if (env != null && Files.isExecutable(Paths.get(env, "mumps"))) {
			return Paths.get(env);
		}
		for (String base : new String[] { "/usr/lib", "/usr/local/lib", "/opt" }) {
			try (Stream<Path> stream = Files.walk(Paths.get(base), 4)) {
				Path mumps = stream.filter(p -> p.getFileName() != null && p.getFileName().toString().equals("mumps")
						&& p.toString().contains("gtm") && Files.isExecutable(p)).findFirst().orElse(null);
				if (mumps != null) {
					return mumps.getParent();
				}
			} catch (IOException | java.io.UncheckedIOException e) {
				// next folder
			}
		}
		throw new IOException("GT.M nicht gefunden (apt-get install fis-gtm oder gtm_dist setzen)");
	}

	String mumps() {
		return dist.resolve("mumps").toString();
	}

	Path getDataDir() {
		return dataDir;
	}

	ProcessBuilder processBuilder(String... command) {
		ProcessBuilder pb = new ProcessBuilder(command);
		Map<String, String> env = pb.environment();
		env.put("gtm_dist", dist.toString());
		env.put("gtmgbldir", dataDir.resolve("db/eva.gld").toString());
		env.put("gtmroutines", dataDir.resolve("o") + "(" + dataDir.resolve("routines") + ") " + dist.resolve("libgtmutil.so") + " " + dist);
		env.put("gtm_chset", "M");
		env.put("gtm_prompt", "GTM>");
		pb.directory(dataDir.toFile());
		return pb;
	}

	/** makes the database at the first start; returns true when it is new */
	boolean createDatabase() throws IOException, InterruptedException {
		Path dat = dataDir.resolve("db/eva.dat");
		if (Files.exists(dat)) {
			return false;
		}
		run(processBuilder(mumps(), "-run", "GDE"), "change -segment DEFAULT -block_size=4096\nchange -segment DEFAULT -file_name=" + dat + "\n"
				+ "change -region DEFAULT -record_size=1048576 -key_size=1019 -null_subscripts=true\nexit\n");
		run(processBuilder(dist.resolve("mupip").toString(), "create"), "");
		if (!Files.exists(dat)) {
			throw new IOException("GT.M-Datenbank konnte nicht angelegt werden");
		}
		return true;
	}

	private static void run(ProcessBuilder pb, String input) throws IOException, InterruptedException {
		Process p = pb.redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.ISO_8859_1));
		p.getOutputStream().close();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (p.waitFor() != 0) {
			throw new IOException(String.join(" ", pb.command()) + ": " + output);
		}
	}

	/** the lines of the seed files (ZWRITE format) */
	static List<String> seedLines() throws IOException {
		List<String> lines = new ArrayList<>();
		for (Path file : listResources("data")) {
			if (file.toString().endsWith(".zwr")) {
				for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
					if (line.startsWith("^")) {
						lines.add(line);
					}
				}
			}
		}
		return lines;
	}

	private static void copyResources(String folder, Path target) throws IOException {
		Files.createDirectories(target);
		for (Path file : listResources(folder)) {
			try (InputStream stream = Files.newInputStream(file)) {
				Files.copy(stream, target.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** files of a resource folder, from the class folder or from the jar */
	private static List<Path> listResources(String folder) throws IOException {
		try {
			URI uri = GtmEnvironment.class.getResource("/" + folder).toURI();
			Path path;
			if (uri.getScheme().equals("jar")) {
				FileSystem fs;
				try {
					fs = FileSystems.getFileSystem(uri);
				} catch (FileSystemNotFoundException e) {
					fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
				}
				path = fs.getPath("/" + folder);
			} else {
				path = Paths.get(uri);
			}
			try (Stream<Path> stream = Files.list(path)) {
				List<Path> files = new ArrayList<>();
				stream.sorted((a, b) -> a.toString().compareTo(b.toString())).forEach(files::add);
				return files;
			}
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}
}
