/*
 * Lists the possible outcomes of a FIB4 score, each with an HTML interpretation and a short plain
 * text for filing. The HTML strings use <br /> for line breaks because Swing renders text that
 * starts with <html> as HTML. This enum does not pick the level for a given score.
 */
package de.dalredor.EVAClient.module.fibvier.util;

public enum ScoreLevel {
	NOT_CALCULATED("<html><body>Der Score kann nicht berechnet werden.</body></html>",
			"Score konnte nicht berechnet werden."),
	LOW("<html><body>Der Score ist unter dem Cut-off. Das Risiko für eine Leberfibrose ist niedrig.</body></html>",
			"Score unter Cut-off, niedriges Fibroserisiko."),
	MEDIUM("<html><body>Der Score liegt zwischen 1,31 und 3,25. Um eine Leberfibrose <br />auszuschließen, wird die Bestimmung eines ELF-Tests oder eine  <br />transiente Elastographie der Leber empfohlen.</body></html>",
			"Score zwischen 1,31 und 3,25, weitere Untersuchungen empfohlen."),
	MEDIUM65("<html><body>Der Score liegt zwischen 2,0 und 3,25. Um eine Leberfibrose <br />auszuschließen,  wird die Bestimmung eines ELF-Tests oder eine <br />transiente Elastographie der Leber empfohlen.</body></html>",
			"Score zwischen 2,0 und 3,25, weitere Untersuchungen empfohlen."),
	HIGH("<html><body>Der Score liegt über 3,25. Eine fortgeschrittene Fibrose ist sehr wahrscheinlich.</body></html>",
			"Score größer als 3,25, Fibroserisiko hoch.");

	private final String interpretation;
	private final String textForFiling;

	private ScoreLevel(String interpreation, String textForFiling) {
		this.interpretation = interpreation;
		this.textForFiling = textForFiling;
	}

	public String getInterpretation() {
		return interpretation;
	}

	/**
	 * Plain one-line variant without markup, used as the text to file.
	 */
	public String getTextForFiling() {
		return textForFiling;
	}
}
