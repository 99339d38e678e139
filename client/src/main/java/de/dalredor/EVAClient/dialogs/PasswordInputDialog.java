/*
 * New-password prompt with two fields; one document listener on both re-checks after every change
 * whether they are equal and enables OK only then. showDialog clears both fields around the modal
 * display and returns the first field's content on OK.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Eingabe eines neuen Passworts mit Wiederholung. OK ist nur möglich, wenn beide Eingaben gleich
 * sind. Liefert das Passwort (auch leer) oder null bei Abbruch.
 */
public class PasswordInputDialog extends BasisDialog {

	private static volatile PasswordInputDialog instance;

	private final JPasswordField passwordField = new JPasswordField(20);
	private final JPasswordField repeatField = new JPasswordField(20);
	/**
	 * Kept so update() can enable or disable it.
	 */
	private final JButton okButton;

	public static PasswordInputDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (PasswordInputDialog.class) {
				if (instance == null) {
					instance = new PasswordInputDialog(evaClient);
				}
			}
		}
		return instance;
	}

	public PasswordInputDialog(EVAClientInterface evaClient) {
		super(evaClient, "0");
		// Two columns: labels on the left, fields stretched on the right; wrap starts the repeat
		// row.
		JPanel panel = new JPanel(new MigLayout("", "[][grow,fill]"));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		panel.add(new JLabel("Passwort"));
		panel.add(passwordField, "wrap");
		panel.add(new JLabel("Wiederholung"));
		panel.add(repeatField);
		setInputComponent(panel);
		okButton = addButton("OK", KeyEvent.VK_O, "1");
		getRootPane().setDefaultButton(okButton);
		addButton("Abbrechen", KeyEvent.VK_A, "0");
		// Shared by both fields, so a change in either re-checks the pair.
		DocumentListener listener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}
		};
		passwordField.getDocument().addDocumentListener(listener);
		repeatField.getDocument().addDocumentListener(listener);
	}

	private void update() {
		// Compares the full char arrays, e.g. "abc" and "abd" disable OK, two empty fields enable
		// it.
		okButton.setEnabled(Arrays.equals(passwordField.getPassword(), repeatField.getPassword()));
	}

	public String showDialog(Component parent, Point location, String title, String subTitle, String message) {
		// Clearing fires the listener, so OK starts enabled for the two empty fields.
		passwordField.setText("");
		repeatField.setText("");
		passwordField.requestFocusInWindow();
		// Only OK gives a string, which may be empty; any other answer gives null.
		String password = "1".equals(zeigeDialog(parent, location, 0, title, subTitle, message)) ? new String(passwordField.getPassword()) : null;
		passwordField.setText("");
		// Both fields are emptied again so the entry does not remain in the shared instance.
		repeatField.setText("");
		return password;
	}
}
