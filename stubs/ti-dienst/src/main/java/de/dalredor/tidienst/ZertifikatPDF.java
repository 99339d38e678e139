/*
 * Collects the key/value pairs of a JSON string as text lines, twice under German and English
 * titles, and writes all lines as one Helvetica text block into a one-page PDF 1.4 whose xref
 * offsets are the byte counts taken while writing.
 */
package de.dalredor.tidienst;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the certificate service: a one-page PDF (Helvetica) with the data of the request.
 * It carries no QR code and no signature.
 */
final class ZertifikatPDF {

	private ZertifikatPDF() {
	}

	/** the lines of the certificate (German, then English) from the request's JSON (each "key": value pair) */
	static List<String> lines(String title, String json, String issuer) {
		List<String> data = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"([^\"]*)\"|[^,{}\\[\\]\"]+)").matcher(json);
		while (m.find()) {
			data.add(m.group(1) + ": " + (m.group(3) != null ? m.group(3) : m.group(2).trim()));
		}
		List<String> lines = new ArrayList<>();
		lines.add(title);
		lines.add("");
		lines.addAll(data);
		lines.add("");
		lines.add(title.contains("Genesenen") ? "EU Digital COVID Certificate - Certificate of recovery" : "EU Digital COVID Certificate - Certificate of vaccination");
		lines.add("");
		lines.addAll(data);
		lines.add("");
		lines.add("Zertifikatsaussteller: " + issuer);
		lines.add("Dieses Dokument wurde vom Stand-in des Zertifikatsservice erzeugt.");
		lines.add("Es enthaelt keinen QR-Code und keine Signatur und ist kein gueltiger Nachweis.");
		lines.add("");
		lines.add("Das digitale COVID-Zertifikat der EU ist ein Nachweis ueber eine Impfung gegen COVID-19");
		lines.add("oder eine Genesung. Die Daten des Zertifikats gehoeren zu der oben genannten Person und");
		lines.add("werden nur fuer die Pruefung des Nachweises verwendet. Bitte pruefen Sie Name und");
		lines.add("Geburtsdatum; sie muessen mit dem Ausweis uebereinstimmen. Bei Fehlern wenden Sie sich");
		lines.add("an die Praxis, die das Zertifikat ausgestellt hat.");
		return lines;
	}

	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 56 780 Td 16 TL");
		for (String line : lines) {
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		text.append(" ET");
		String content = text.toString();
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
			"<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream"
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
		}
		int start = out.size();
		write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
