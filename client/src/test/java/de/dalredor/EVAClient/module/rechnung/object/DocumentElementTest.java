package de.dalredor.EVAClient.module.rechnung.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;

import org.junit.jupiter.api.Test;

import de.dalredor.EVAClient.module.rechnung.util.CustomStyledDocument;
import de.dalredor.EVAClient.module.rechnung.util.FontReader;
import de.dalredor.EVAClient.module.rechnung.util.FontWriter;

/**
 * Blocks made of several differently formatted runs: removing text, and saving them again.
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

	@Test
	void struckThroughTextStaysStruckWhenTheBlockIsSavedAgain() {
		// as the template is read from the server and written back by saveDocumentElement
		DocumentElement de = new FontReader(new Point(0, 0), 100, 100, "text", "<fontsize: 8><fontfamily: Arial>IBAN </fontfamily: Arial></fontsize: 8><s><fontsize: 8><fontfamily: Arial>BIC</fontfamily: Arial></fontsize: 8></s>").readString();
		String saved = new FontWriter(CustomStyledDocument.getStyledDocumentFromDE(de)).printFont();
		DocumentElement reread = new FontReader(new Point(0, 0), 100, 100, "text", saved).readString();
		assertTrue(reread.getTextElement().stream().anyMatch(te -> te.isStroke() && te.getText().equals("BIC")), saved);
	}
}
