/*
 * Holds one archive document in mutable fields and converts it to and from a string of 21 pieces
 * separated by ^. The string constructor reads the same piece positions that toString writes;
 * piece 12 holds the file list as name;pages entries joined by |. In the string constructor, an
 * index piece that is not an integer falls back to -1, and status or pages fall back to 0.
 */
package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Dokument des EVA Archivs. {@link #toString()} liefert die Stücke, getrennt durch ^, die
 * SETEJC^ARCHIV07 ablegt und {@link #Document(String)} wieder liest; die Dateien stehen darin als
 * "Name;Seiten|Name;Seiten...". Auf dem Server liegt das Dokument unter ^ARCHIV(Index,Attribut).
 */
public class Document {

	private Integer dbIndex;
	private String uci;
	private String patNumber;
	private Integer status;
	private int docTypeDbIndex;
	private String docDate;
	private int senderDbIndex;
	private String timestamp;
	private String archiveFile;
	private Integer pages;
	private String size;
	private String description;
	private List<DocumentEntry> entrys;
	private String acronym;
	private String medicalAttendant;
	private String readTimestamp;
	private String readAcronym;
	/**
	 * Holds the four extra pieces 17 to 20 in order; toString writes them back at the same
	 * positions.
	 */
	private final String[] zusatz;

	/**
	 * The entry list is stored as passed, so later changes to the caller's list show up in
	 * toString.
	 */
	public Document(Integer dbIndex, String uci, String patNumber, Integer status, int docTypeDbIndex, String docDate, int senderDbIndex, String timestamp, String archiveFile,
			Integer pages, String size, String description, List<DocumentEntry> entrys, String acronym, String medicalAttendant, String readTimestamp, String readAcronym,
			String zusatz1, String zusatz2, String zusatz3, String zusatz4) {
		this.dbIndex = dbIndex;
		this.uci = uci;
		this.patNumber = patNumber;
		this.status = status;
		this.docTypeDbIndex = docTypeDbIndex;
		this.docDate = docDate;
		this.senderDbIndex = senderDbIndex;
		this.timestamp = timestamp;
		this.archiveFile = archiveFile;
		this.pages = pages;
		this.size = size;
		this.description = description;
		this.entrys = entrys;
		this.acronym = acronym;
		this.medicalAttendant = medicalAttendant;
		this.readTimestamp = readTimestamp;
		this.readAcronym = readAcronym;
		this.zusatz = new String[] { zusatz1, zusatz2, zusatz3, zusatz4 };
	}

	/** liest die Stücke von {@link #toString()}; null ergibt ein leeres Dokument */
	public Document(String data) {
		// The limit -1 keeps trailing empty pieces, and teil returns "" for any missing piece, so
		// a short string like "7^MAIN" gives dbIndex 7, uci MAIN, status 0, docTypeDbIndex -1 and
		// empty texts.
		String[] t = (data == null ? "" : data).split("\\^", -1);
		this.dbIndex = zahl(Archivist.teil(t, 0), -1);
		this.uci = Archivist.teil(t, 1);
		this.patNumber = Archivist.teil(t, 2);
		this.status = zahl(Archivist.teil(t, 3), 0);
		this.docTypeDbIndex = zahl(Archivist.teil(t, 4), -1);
		this.docDate = Archivist.teil(t, 5);
		this.senderDbIndex = zahl(Archivist.teil(t, 6), -1);
		this.timestamp = Archivist.teil(t, 7);
		this.archiveFile = Archivist.teil(t, 8);
		this.pages = zahl(Archivist.teil(t, 9), 0);
		this.size = Archivist.teil(t, 10);
		this.description = Archivist.teil(t, 11);
		this.entrys = new ArrayList<>();
		// An empty piece 12 splits to one empty string, which is skipped, so the list is empty
		// rather than null. "1.PDF;3|2.PDF" gives two entries, the second with 0 pages because its
		// missing count reads as "".
		for (String eintrag : Archivist.teil(t, 12).split("\\|")) {
			if (!eintrag.isEmpty()) {
				String[] e = eintrag.split(";", -1);
				this.entrys.add(new DocumentEntry(e[0], zahl(Archivist.teil(e, 1), 0)));
			}
		}
		this.acronym = Archivist.teil(t, 13);
		this.medicalAttendant = Archivist.teil(t, 14);
		this.readTimestamp = Archivist.teil(t, 15);
		this.readAcronym = Archivist.teil(t, 16);
		this.zusatz = new String[] { Archivist.teil(t, 17), Archivist.teil(t, 18), Archivist.teil(t, 19), Archivist.teil(t, 20) };
	}

	/**
	 * Accepts only an optional minus sign followed by digits; "", "1.5" or " 3" return the
	 * default.
	 */
	private static int zahl(String text, int vorgabe) {
		return text.matches("-?\\d+") ? Integer.parseInt(text) : vorgabe;
	}

	@Override
	public String toString() {
		StringBuilder dateien = new StringBuilder();
		// A null entry list is written as an empty piece 12.
		for (DocumentEntry entry : entrys == null ? new ArrayList<DocumentEntry>() : entrys) {
			dateien.append(dateien.length() > 0 ? "|" : "").append(entry.getName()).append(';').append(entry.getPages());
		}
		Object[] teile = { dbIndex, uci, patNumber, status, docTypeDbIndex, docDate, senderDbIndex, timestamp, archiveFile, pages, size, description, dateien, acronym,
				medicalAttendant, readTimestamp, readAcronym, zusatz[0], zusatz[1], zusatz[2], zusatz[3] };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < teile.length; i++) {
			// Null fields become empty pieces, and any ^ inside a value is removed so the piece
			// count stays 21; Integer fields print their number, e.g. dbIndex 42 as 42.
			sb.append(i > 0 ? "^" : "").append(teile[i] == null ? "" : String.valueOf(teile[i]).replace("^", ""));
		}
		return sb.toString();
	}

	/**
	 * Null only if the full constructor was given null; the string constructor always sets a
	 * number.
	 */
	public Integer getDBIndex() {
		return dbIndex;
	}

	public void setDBIndex(int dbIndex) {
		this.dbIndex = dbIndex;
	}

	public String getUCI() {
		return uci;
	}

	public void setUCI(String uci) {
		this.uci = uci;
	}

	public String getPatNumber() {
		return patNumber;
	}

	public void setPatNumber(String patNumber) {
		this.patNumber = patNumber;
	}

	public int getDocTypeDbIndex() {
		return docTypeDbIndex;
	}

	public void setDocTypeDbIndex(int docTypeDbIndex) {
		this.docTypeDbIndex = docTypeDbIndex;
	}

	/** Dokumentdatum als $H */
	public String getDocDate() {
		return docDate;
	}

	public void setDocDate(String docDate) {
		this.docDate = docDate;
	}

	public int getSenderDbIndex() {
		return senderDbIndex;
	}

	public void setSenderDbIndex(int senderDbIndex) {
		this.senderDbIndex = senderDbIndex;
	}

	public String getArchiveFile() {
		return archiveFile;
	}

	public void setArchiveFile(String archiveFile) {
		this.archiveFile = archiveFile;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the list itself, so changes made to it appear in toString.
	 */
	public List<DocumentEntry> getEntrys() {
		return entrys;
	}

	public void setEntrys(List<DocumentEntry> entrys) {
		this.entrys = entrys;
	}

	/** Zeitpunkt der Lesebestätigung als $H, "" wenn ungelesen */
	public String getReadTimestamp() {
		return readTimestamp;
	}

	public void setReadTimestamp(String readTimestamp) {
		this.readTimestamp = readTimestamp;
	}
}
