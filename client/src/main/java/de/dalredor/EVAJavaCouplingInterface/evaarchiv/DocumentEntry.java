package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

/**
 * Eine Datei eines Archivdokuments: ihr Name in der Archivdatei (z. B. "1.PDF") und ihre Seitenzahl.
 */
public class DocumentEntry {

	private String name;
	private int pages;

	public DocumentEntry(String name, int pages) {
		this.name = name;
		this.pages = pages;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	@Override
	public String toString() {
		return name;
	}
}
