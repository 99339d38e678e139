/*
 * Message with a wrapping free-text area and a check box, both in one panel below the message.
 * showDialog clears the text, presets the check box from the caller and maps OK with the box
 * ticked to "3"; the returned pair is {answer, text}.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * Meldung mit einem Freitextfeld (z.B. einer Begründung), einem Haken und OK/Abbrechen. Liefert
 * {Antwort, Text}: Antwort "1" für OK, "3" für OK mit gesetztem Haken, "0" für Abbruch.
 */
public class OkCheckboxTextDialog extends BasisDialog {

	/**
	 * Shared instance; the evaClient of the first getInstance call is kept.
	 */
	private static volatile OkCheckboxTextDialog instance;

	private final JTextArea textArea = new JTextArea(4, 40);
	private final JCheckBox checkBox = new JCheckBox();
	private final JButton cancelButton;

	public static OkCheckboxTextDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (OkCheckboxTextDialog.class) {
				if (instance == null) {
					instance = new OkCheckboxTextDialog(evaClient);
				}
			}
		}
		return instance;
	}

	public OkCheckboxTextDialog(EVAClientInterface evaClient) {
		super(evaClient, "0");
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// One-column layout: the scrollable text area above the check box, both stretched to full
		// width.
		JPanel panel = new JPanel(new MigLayout("fill, wrap 1", "[grow,fill]"));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		panel.add(new JScrollPane(textArea));
		panel.add(checkBox);
		setInputComponent(panel);
		getRootPane().setDefaultButton(addButton("OK", KeyEvent.VK_O, "1"));
		// Kept so showDialog can hide it; Escape still cancels when it is hidden.
		cancelButton = addButton("Abbrechen", KeyEvent.VK_A, "0");
	}

	public String[] showDialog(Component parent, Point location, int type, String title, String subTitle, String message,
			String checkboxText, boolean checkboxSelected, boolean showCancelButton) {
		// Cleared on each call so earlier text is never returned.
		textArea.setText("");
		checkBox.setText(checkboxText);
		checkBox.setSelected(checkboxSelected);
		cancelButton.setVisible(showCancelButton);
		textArea.requestFocusInWindow();
		String result = zeigeDialog(parent, location, type, title, subTitle, message);
		if ("1".equals(result) && checkBox.isSelected()) {
			result = "3";
		}
		// Cancel gives an empty text; OK with text "abc" and the box ticked gives {"3", "abc"}.
		return new String[] { result, "0".equals(result) ? "" : textArea.getText() };
	}
}
