package de.dalredor.EVAClient.module.rechnung.object;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;

import org.junit.jupiter.api.Test;

/**
 * Removing text from a block made of several differently formatted runs.
 */
class DocumentElementTest {

	@Test
	void removalAcrossTwoRunsTakesExactlyTheRange() {
		DocumentElement de = new DocumentElement(new Point(0, 0), 100, 100, "text", new TextElement("abc", 12, "Arial", true, false, false, false));
		de.addTextElement(new TextElement("def", 12, "Arial", false, false, false, false));
		// "bcd" goes: "a" stays in the first run, "ef" in the second
		de.removeText(1, 3);
		assertEquals(2, de.getTextElement().size());
		assertEquals("a", de.getTextElementAt(0).getText());
		assertEquals("ef", de.getTextElementAt(1).getText());
	}
}
