/*
 * Checks RequiredValidator and PatternValidator against one text field and its label, and the
 * round trip of ClassificationStadium's display text. Validators add and remove entries in the
 * static ErrorList that every test shares, so the list is cleared before each test. evaluate
 * returns true when the field fails, and it then marks the label.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.dalredor.EVAClient.module.krebsregister.utility.ClassificationStadium;

/**
 * The report form's validation rules: required fields, patterns, the shared error list, and the
 * stadium kept behind its display text.
 */
class ValidationTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh label and
	 * field.
	 */
	private final JLabel label = new JLabel("Versichertennummer");
	private final JTextField field = new JTextField();

	@BeforeEach
	void clear() {
		ErrorList.clear();
	}

	@Test
	void requiredFieldIsListedOnceUntilFilledOrDisabled() {
		RequiredValidator required = new RequiredValidator("Diagnose", "fehlt");
		required.addLabelOfField(label);
		// Text that is blank after trimming counts as missing. A second failing evaluate must not
		// add a second entry.
		field.setText("  ");
		assertTrue(required.evaluate(field));
		assertTrue(required.evaluate(field));
		assertEquals(1, ErrorList.getErrors().size());
		assertEquals("Diagnose", ErrorList.getErrors().get(0).getFieldName());
		assertEquals("fehlt", ErrorList.getErrors().get(0).getMessage());
		assertEquals(Color.RED, label.getForeground());

		field.setText("C50.9");
		assertFalse(required.evaluate(field));
		assertTrue(ErrorList.getErrors().isEmpty());

		// A disabled validator passes even on empty text and leaves no entry.
		field.setText("");
		required.setEnabled(false);
		assertFalse(required.evaluate(field));
		assertTrue(ErrorList.getErrors().isEmpty());
	}

	@Test
	void patternFieldFailsOnAMismatchAndClearsOnAMatch() {
		PatternValidator pattern = new PatternValidator("Versichertennummer", "ungültig", "[A-Z][0-9]{9}");
		pattern.addLabelOfField(label);
		field.setText("123");
		assertTrue(pattern.evaluate(field));
		assertEquals("ungültig", ErrorList.getErrors().get(0).getMessage());
		// Surrounding spaces are ignored before matching, so the padded value matches the pattern.
		field.setText(" A123456789 ");
		assertFalse(pattern.evaluate(field));
		assertTrue(ErrorList.getErrors().isEmpty());
		assertNull(label.getBackground());
	}

	@Test
	void twoValidatorsKeepTheirOwnEntries() {
		RequiredValidator first = new RequiredValidator("A", "fehlt");
		RequiredValidator second = new RequiredValidator("B", "fehlt");
		first.addLabelOfField(new JLabel());
		second.addLabelOfField(new JLabel());
		// The field is empty here, so both validators fail and each adds its own entry;
		// removeFromErrorList takes out only the first one's.
		first.evaluate(field);
		second.evaluate(field);
		assertEquals(2, ErrorList.getErrors().size());
		first.removeFromErrorList();
		assertEquals("B", ErrorList.getErrors().get(0).getFieldName());
	}

	@Test
	void stadiumIsStoredWithoutItsDescription() {
		ClassificationStadium stadium = new ClassificationStadium("IIa", "lokal fortgeschritten");
		// getDisplay joins stadium and description with ": ". stadiumFromDisplay takes the stadium
		// back, even when the description is empty.
		assertEquals("IIa: lokal fortgeschritten", stadium.getDisplay());
		assertEquals("IIa", ClassificationStadium.stadiumFromDisplay(stadium.getDisplay()));
		assertEquals("IV", ClassificationStadium.stadiumFromDisplay(new ClassificationStadium("IV", "").getDisplay()));
	}
}
