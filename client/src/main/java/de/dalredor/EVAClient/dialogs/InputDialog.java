/*
 * Single-line text prompt on the shared BasisDialog frame; the field is placed once as input
 * component, and OK ("1") returns its text, even when empty.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * Texteingabe. Liefert den eingegebenen Text oder null bei Abbruch. Der Text des Eingabefeldes
 * bleibt zwischen zwei Aufrufen stehen; Aufrufer belegen ihn über {@link #getInputField()} vor.
 */
public class InputDialog extends BasisDialog {

	/**
	 * Shared instance from getInstance, so the field's text also carries over between unrelated
	 * callers.
	 */
	private static volatile InputDialog instance;

	private final JTextField inputField = new JTextField(25);

	public static InputDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (InputDialog.class) {
				if (instance == null) {
					instance = new InputDialog(evaClient);
				}
			}
		}
		return instance;
	}

	public InputDialog(EVAClientInterface evaClient) {
		super(evaClient, "0");
		inputField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10), inputField.getBorder()));
		// Set once in the constructor; the field is never replaced afterwards.
		setInputComponent(inputField);
		// OK is the default button, so Enter in the field confirms.
		getRootPane().setDefaultButton(addButton("OK", KeyEvent.VK_O, "1"));
		addButton("Abbrechen", KeyEvent.VK_A, "0");
	}

	public JTextField getInputField() {
		return inputField;
	}

	public String showDialog(Component parent, Point location, int type, String title, String subTitle, String message) {
		inputField.requestFocusInWindow();
		// Abbrechen, Escape and window close give null; type selects the header icon.
		return "1".equals(zeigeDialog(parent, location, type, title, subTitle, message)) ? inputField.getText() : null;
	}
}
