package de.dalredor.evaserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Stand-in: one GT.M direct-mode process of a client session. Requests go to LOOP^EVASRV;
 * the result of a command is what its M code writes, less the EVADirect commands that DIRECT^EVASRV
 * writes ($C(2,4) pattern TAB command LF), which go to the relay.
 */
class MumpsSession {

	private final Process process;
	private final OutputStream in;
	private final InputStream out;
	private final BiConsumer<String, String> direct;

	MumpsSession(GtmEnvironment gtm, BiConsumer<String, String> direct) throws IOException {
		this.direct = direct;
		process = gtm.processBuilder(gtm.mumps(), "-direct").redirectErrorStream(true).start();
		in = new BufferedOutputStream(process.getOutputStream());
		out = new BufferedInputStream(process.getInputStream());
		in.write("D LOOP^EVASRV\n".getBytes(StandardCharsets.ISO_8859_1));
		in.flush();
		try {
			readAnswer(); // the direct-mode prompt and the loop's first marker
		} catch (MumpsExecuteException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** runs code with values as %EVAV(1..n); returns what the code writes */
	synchronized String run(String code, String... values) throws MumpsExecuteException, IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write((values.length + "\n").getBytes(StandardCharsets.ISO_8859_1));
		field(request, code);
		for (String value : values) {
			field(request, value == null ? "" : value);
		}
		in.write(request.toByteArray());
		in.flush();
		return readAnswer();
	}

	private static void field(ByteArrayOutputStream request, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		request.write((bytes.length + "\n").getBytes(StandardCharsets.ISO_8859_1));
		request.write(bytes);
	}

	/** output up to the marker $C(2,3)"EVA", then OK or ERR:message up to LF */
	private String readAnswer() throws MumpsExecuteException, IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int marker = -1;
		int command = -1;
		int previous = -1;
		int b;
		while ((b = out.read()) >= 0) {
			if (marker < 0 && previous == 2 && b == 3) {
				marker = output.size() - 1;
			}
			if (marker < 0 && previous == 2 && b == 4) {
				command = output.size() - 1;
			}
			if (command >= 0 && b == '\n') {
				byte[] all = output.toByteArray();
				String[] parts = new String(all, command + 2, all.length - command - 2, StandardCharsets.ISO_8859_1).split("\t", 2);
				output.reset();
				output.write(all, 0, command);
				command = -1;
				previous = -1;
				direct.accept(parts[0], parts.length > 1 ? parts[1] : "");
				continue;
			}
			if (marker >= 0 && b == '\n') {
				byte[] all = output.toByteArray();
				String status = new String(all, marker + 2, all.length - marker - 2, StandardCharsets.ISO_8859_1);
				String result = new String(all, 0, marker, StandardCharsets.ISO_8859_1);
				if (status.startsWith("EVAERR:")) {
					throw new MumpsExecuteException(status.substring(7));
				}
				return result;
			}
			output.write(b);
			previous = b;
		}
		process.destroy();
		throw new MumpsExecuteException("M-Prozess beendet: " + output.toString(StandardCharsets.ISO_8859_1));
	}

	boolean isAlive() {
		return process.isAlive();
	}

	void close() {
		try {
			in.close();
		} catch (IOException e) {
			// process already gone
		}
		process.destroy();
	}
}
