/*
 * Yes/No/Cancel question on BasisDialog, always with the question icon. showDialog resets the
 * optional confirmation check box, the cancel button's visibility and the default button before
 * each display, since the shared instance keeps its state between calls.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Frage mit Ja ("2"), Nein ("1") und Abbrechen ("0"). Die Tasten J und N wählen Ja und Nein. Ist ein
 * Bestätigungstext angegeben, wird Ja erst nach Setzen des Bestätigungshakens möglich.
 */
public class JnaDialog extends BasisDialog {

	private static volatile JnaDialog instance;

	private final JButton jaButton;
	private final JButton neinButton;
	private final JButton abbrechenButton;
	/**
	 * Added to the button panel before the buttons, so it sits to their left; ticking it enables
	 * Ja.
	 */
	private final JCheckBox confirmationCheckBox = new JCheckBox();

	public static JnaDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (JnaDialog.class) {
				if (instance == null) {
					instance = new JnaDialog(evaClient);
				}
			}
		}
		return instance;
	}

	public JnaDialog(EVAClientInterface evaClient) {
		super(evaClient, "0");
		buttonPanel.add(confirmationCheckBox);
		jaButton = addButton("Ja", KeyEvent.VK_J, "2");
		neinButton = addButton("Nein", KeyEvent.VK_N, "1");
		abbrechenButton = addButton("Abbrechen", KeyEvent.VK_A, "0");
		confirmationCheckBox.addItemListener(e -> jaButton.setEnabled(confirmationCheckBox.isSelected()));
		bindKey(KeyEvent.VK_J, jaButton);
		// J and N act anywhere in the window, in addition to the Alt mnemonics.
		bindKey(KeyEvent.VK_N, neinButton);
	}

	private void bindKey(int keyCode, JButton button) {
		// The button text serves as the action key, so each button gets its own binding.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, 0), button.getText());
		rootPane.getActionMap().put(button.getText(), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Checking isEnabled keeps the J key from bypassing an unticked confirmation.
				if (button.isEnabled()) {
					button.doClick();
				}
			}
		});
	}

	/**
	 * @param defaultValue Antwort der vorbelegten Schaltfläche ("2", "1" oder "0")
	 * @param confirmationText leer oder null: kein Bestätigungshaken
	 * @return "2" Ja, "1" Nein, "0" Abbrechen oder Fenster geschlossen
	 */
	public String showDialog(Component parent, Point location, String title, String subTitle, String message,
			String defaultValue, boolean showCancelButton, String confirmationText) {
		// Every call resets the check box, so a confirmation never carries over.
		boolean confirm = confirmationText != null && !confirmationText.isEmpty();
		confirmationCheckBox.setText(confirm ? confirmationText : "");
		confirmationCheckBox.setSelected(false);
		confirmationCheckBox.setVisible(confirm);
		jaButton.setEnabled(!confirm);
		abbrechenButton.setVisible(showCancelButton);
		// Ja if defaultValue is "2"; Abbrechen only if it is "0" and the button is shown;
		// otherwise Nein, e.g. "0" with showCancelButton false selects Nein.
		getRootPane().setDefaultButton("2".equals(defaultValue) ? jaButton : "0".equals(defaultValue) && showCancelButton ? abbrechenButton : neinButton);
		// Escape and window close still give "0" even when the cancel button is hidden.
		return zeigeDialog(parent, location, 3, title, subTitle, message);
	}
}
