/*
 * Asks for a password once and compares it with one or more expected char arrays. The field is
 * emptied before and after the dialog, and the copy read from it is overwritten afterwards.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;

/**
 * Passwortabfrage: <code>true</code>, wenn das eingegebene Passwort einem der erwarteten gleicht;
 * <code>false</code> bei falschem Passwort oder Abbruch.
 */
public class PasswordDialog extends BasisDialog {

	private static volatile PasswordDialog instance;

	/**
	 * Reused by the shared instance, hence cleared on every call.
	 */
	private final JPasswordField passwordField = new JPasswordField(20);

	public static PasswordDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (PasswordDialog.class) {
				if (instance == null) {
					instance = new PasswordDialog(evaClient);
				}
			}
		}
		return instance;
	}

	public PasswordDialog(EVAClientInterface evaClient) {
		super(evaClient, "0");
		passwordField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10), passwordField.getBorder()));
		setInputComponent(passwordField);
		getRootPane().setDefaultButton(addButton("OK", KeyEvent.VK_O, "1"));
		addButton("Abbrechen", KeyEvent.VK_A, "0");
	}

	public boolean showDialog(Component parent, Point location, char[] password, String title, String subTitle, String message) {
		// A single expected password is wrapped as a one-element list.
		return showDialog(parent, location, Collections.singletonList(password), title, subTitle, message);
	}

	public boolean showDialog(Component parent, Point location, List<char[]> passwords, String title, String subTitle, String message) {
		passwordField.setText("");
		passwordField.requestFocusInWindow();
		// The answer is read first; the comparison below runs only for OK because &&
		// short-circuits.
		boolean ok = "1".equals(zeigeDialog(parent, location, 0, title, subTitle, message));
		char[] input = passwordField.getPassword();
		passwordField.setText("");
		try {
			// Null entries in the list are skipped; an expected empty array matches an empty
			// input.
			return ok && passwords.stream().anyMatch(p -> p != null && Arrays.equals(p, input));
		} finally {
			// Zeroes the copy from getPassword in every case, including a failed comparison; the
			// expected arrays are left untouched.
			Arrays.fill(input, '\0');
		}
	}
}
