package de.dalredor.tidienst;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in helper: reads and sets globals in the database of the EVA server stand-in (GT.M, its
 * data folder), so that the TI side and the server routines see the same cards and ePA documents.
 */
public final class Mumps {

	private static final String PROMPT = "GTM>";
	private final Path dataDir;
	private final Path dist;

	public Mumps(Path dataDir) throws IOException {
		this.dataDir = dataDir.toAbsolutePath();
		this.dist = findDist();
	}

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
				// nächster Ordner
			}
		}
		throw new IOException("GT.M nicht gefunden (apt-get install fis-gtm oder gtm_dist setzen)");
	}

	public Path getDataDir() {
		return dataDir;
	}

	/** runs lines of M code and returns what they write (line ends left out) */
	public synchronized String query(String code) throws IOException {
		String out = run(new ProcessBuilder(dist.resolve("mumps").toString(), "-direct"), "W $C(3)\n" + code + "\nW $C(3)\nHALT\n");
		int start = out.indexOf('\u0003');
		int end = out.lastIndexOf('\u0003');
		if (out.contains("%GTM-E") || start < 0 || end <= start) {
			throw new IOException(out.trim());
		}
		return out.substring(start + 1, end).replace(PROMPT, "").replace("\n", "");
	}

	/** runs lines of M code in direct mode (for long values) */
	synchronized void execute(String lines) throws IOException {
		String out = run(new ProcessBuilder(dist.resolve("mumps").toString(), "-direct"), lines + "\nHALT\n");
		if (out.contains("%GTM-E")) {
			throw new IOException(out.trim());
		}
	}

	private String run(ProcessBuilder pb, String input) throws IOException {
		Map<String, String> env = pb.environment();
		env.put("gtm_dist", dist.toString());
		env.put("gtmgbldir", dataDir.resolve("db/eva.gld").toString());
		env.put("gtmroutines", dataDir.resolve("o") + "(" + dataDir.resolve("routines") + ") " + dist.resolve("libgtmutil.so") + " " + dist);
		env.put("gtm_chset", "M");
		env.put("gtm_prompt", PROMPT);
		pb.directory(dataDir.toFile()).redirectErrorStream(true);
		Process p = pb.start();
		try (OutputStream os = p.getOutputStream()) {
			if (input != null) {
				os.write(input.getBytes(StandardCharsets.UTF_8));
			}
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return out;
	}

	/** an M string literal */
	public static String literal(String s) {
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	/** sets node(1..n) to the value in pieces of 2000 characters, after killing node */
	static String setPieces(String node, String value) {
		StringBuilder sb = new StringBuilder("K " + node + "\n");
		for (int i = 0, n = 1; i < value.length() || n == 1; i += 2000, n++) {
			String piece = value.substring(i, Math.min(value.length(), i + 2000));
			sb.append("S ").append(node.endsWith(")") ? node.substring(0, node.length() - 1) + "," + n + ")" : node + "(" + n + ")")
					.append("=").append(literal(piece)).append('\n');
			if (value.isEmpty()) {
				break;
			}
		}
		return sb.toString();
	}
}
