package de.dalredor.evaboxfax;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import de.dalredor.tidienst.Mumps;

/**
 * Stand-in for the fax service of the EVA-Box on TCP 23028. A fax device can't be had: the box takes
 * the jobs the client created in ^EVAFAX("NEU") of the EVA server stand-in's database (GT.M, its data
 * folder), "sends" each one when its send time has come by copying its PDF into
 * {@code <data>/evabox/gesendet/} (a job with an invalid number or without its file fails), moves the
 * record to SENT or DEFEKT and answers the client's status queries from its own job table
 * ({@code <data>/evabox/faxjobs.properties}: id = state, tries, status; state P pending, D done, F
 * failed).
 * <p>
 * Protocol (ISO-8859-1 lines): the box greets with one true byte; each line either side sends is
 * acknowledged by the other side with one boolean byte. Requests: {@code read-faxes},
 * {@code refresh-all}, {@code refresh␞id␟id…}, {@code delete␞id␟id…}, {@code SHUTDOWN}; the answer
 * of refresh is rows separated by U+001E of id, tries, state, status separated by U+001F, that of
 * delete the IDs that could not be deleted.
 */
public class EvaBoxFax {

	private static final char RS = '\u001E', US = '\u001F';

	private final Path dataDir;
	private final Mumps datenbank;
	private final Path jobFile;
	private final Path outbox;
	private final TreeMap<Long, String[]> jobs = new TreeMap<>();

	public EvaBoxFax(Path dataDir) throws IOException {
		this.dataDir = dataDir.toAbsolutePath();
		this.datenbank = new Mumps(this.dataDir);
		this.jobFile = this.dataDir.resolve("evabox/faxjobs.properties");
		this.outbox = this.dataDir.resolve("evabox/gesendet");
		Files.createDirectories(outbox);
		if (Files.exists(jobFile)) {
			Properties p = new Properties();
			try (InputStream in = Files.newInputStream(jobFile)) {
				p.load(in);
			}
			p.forEach((k, v) -> jobs.put(Long.valueOf(k.toString()), v.toString().split(String.valueOf(US), -1)));
		}
	}

	public static void main(String[] args) throws IOException {
		String data = null;
		int port = 23028;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--data")) {
				data = args[i + 1];
			} else if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			}
		}
		if (data == null) {
			System.err.println("Aufruf: java -jar evabox-fax.jar --data <Datenordner des EVA-Server-Stand-ins> [--port 23028]");
			System.exit(2);
		}
		EvaBoxFax box = new EvaBoxFax(Paths.get(data));
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("EVA-Box-Faxdienst auf 127.0.0.1:" + port);
			while (true) {
				Socket socket = server.accept();
				Thread t = new Thread(() -> box.serve(socket));
				t.setDaemon(true);
				t.start();
			}
		}
	}

	/** one client connection */
	public void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeBoolean(true);
			String line;
			while ((line = readLine(in)) != null) {
				out.writeBoolean(true);
				String answer = handle(line);
				if (answer == null) {
					break;
				}
				if (!answer.isEmpty() || !line.equals("read-faxes")) {
					out.write((answer + "\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					if (!in.readBoolean()) {
						break;
					}
				}
			}
		} catch (IOException e) {
			// Verbindung beendet
		}
	}

	/** the answer line, "" for read-faxes (no answer), null to end the connection */
	synchronized String handle(String line) throws IOException {
		if (line.equals("SHUTDOWN")) {
			return null;
		}
		takeAndSend();
		String[] parts = line.split(String.valueOf(RS), 2);
		List<String> ids = new ArrayList<>();
		if (parts.length == 2 && !parts[1].isEmpty()) {
			for (String id : parts[1].split(String.valueOf(US))) {
				ids.add(id.trim());
			}
		}
		switch (parts[0]) {
			case "read-faxes":
				return "";
			case "refresh-all":
				List<String> all = new ArrayList<>();
				jobs.keySet().forEach(id -> all.add(String.valueOf(id)));
				return rows(all);
			case "refresh":
				return rows(ids);
			case "delete":
				return String.join(String.valueOf(US), delete(ids));
			default:
				return "";
		}
	}

	private String rows(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			String[] job = id.matches("\\d+") ? jobs.get(Long.valueOf(id)) : null;
			if (sb.length() > 0) {
				sb.append(RS);
			}
			// unknown job: empty state
			sb.append(id).append(US).append(job == null ? "0" : job[1]).append(US).append(job == null ? "" : job[0]).append(US)
					.append(job == null ? "" : job[2]);
		}
		return sb.toString();
	}

	private List<String> delete(List<String> ids) throws IOException {
		List<String> failed = new ArrayList<>();
		for (String id : ids) {
			String[] job = id.matches("\\d+") ? jobs.remove(Long.valueOf(id)) : null;
			if (job == null) {
				failed.add(id);
			} else if (job[0].equals("P")) {
				// not yet sent: it never will be
				datenbank.query("K ^EVAFAX(\"SENDING\"," + id + ")");
			}
		}
		save();
		return failed;
	}

	/** takes the new jobs and sends those whose send time has come */
	private void takeAndSend() throws IOException {
		String taken = datenbank.query("N I S I=\"\" F  S I=$O(^EVAFAX(\"NEU\",I)) Q:I=\"\"  M ^EVAFAX(\"SENDING\",I)=^EVAFAX(\"NEU\",I) K ^EVAFAX(\"NEU\",I) W I,$C(30)");
		for (String id : taken.split("\u001e")) {
			if (id.trim().matches("\\d+")) {
				jobs.put(Long.valueOf(id.trim()), new String[] { "P", "0", "Wartet" });
			}
		}
		String sending = datenbank.query("N I S I=\"\" F  S I=$O(^EVAFAX(\"SENDING\",I)) Q:I=\"\"  W I,$C(31),$G(^EVAFAX(\"SENDING\",I,\"SENDEZEIT\")),$C(31),$G(^EVAFAX(\"SENDING\",I,\"FAXNUMMER\")),$C(31),$G(^EVAFAX(\"SENDING\",I,\"PFAD\")),$G(^EVAFAX(\"SENDING\",I,\"DATEI\")),$C(30)");
		long now = System.currentTimeMillis();
		for (String row : sending.split("\u001e")) {
			String[] f = row.split(String.valueOf(US), -1);
			if (f.length != 4 || !f[0].matches("\\d+")) {
				continue;
			}
			long id = Long.parseLong(f[0]);
			String[] job = jobs.computeIfAbsent(id, k -> new String[] { "P", "0", "Wartet" });
			if (!job[0].equals("P") || (f[1].matches("\\d+") && Long.parseLong(f[1]) > now)) {
				continue;
			}
			String number = f[2].replaceAll("[\\s/()-]", "");
			Path file = Paths.get(f[3]);
			String status;
			if (!number.matches("\\+?\\d{3,}")) {
				status = "Faxnummer ungültig";
			} else if (!Files.isRegularFile(file)) {
				status = "Datei fehlt";
			} else {
				Files.copy(file, outbox.resolve(id + "_" + number.replace("+", "00") + ".pdf"), StandardCopyOption.REPLACE_EXISTING);
				status = "OK";
			}
			boolean ok = status.equals("OK");
			jobs.put(id, new String[] { ok ? "D" : "F", "1", status });
			String node = ok ? "\"SENT\"" : "\"DEFEKT\"";
			datenbank.query("M ^EVAFAX(" + node + "," + id + ")=^EVAFAX(\"SENDING\"," + id + ") K ^EVAFAX(\"SENDING\"," + id + ") S ^EVAFAX(" + node + "," + id
					+ ",\"VERSUCHE\")=1,^EVAFAX(" + node + "," + id + ",\"STATUS\")=\"" + status + "\"");
		}
		save();
	}

	private void save() throws IOException {
		Properties p = new Properties();
		for (Map.Entry<Long, String[]> e : jobs.entrySet()) {
			p.setProperty(String.valueOf(e.getKey()), String.join(String.valueOf(US), e.getValue()));
		}
		try (OutputStream os = Files.newOutputStream(jobFile)) {
			p.store(os, "EVA-Box fax jobs: state, tries, status");
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return null;
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
