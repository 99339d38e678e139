/*
 * Plain message on BasisDialog with a single OK button as default button.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * Meldung mit OK-Schaltfläche. Antwort "1" für OK, "0" wenn das Fenster ohne OK geschlossen wurde.
 */
public class OkDialog extends BasisDialog {

	/**
	 * Shared instance kept from the first getInstance call.
	 */
	private static volatile OkDialog instance;

	public static OkDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (OkDialog.class) {
				if (instance == null) {
					instance = new OkDialog(evaClient);
				}
			}
		}
		return instance;
	}

	public OkDialog(EVAClientInterface evaClient) {
		super(evaClient, "0");
		getRootPane().setDefaultButton(addButton("OK", KeyEvent.VK_O, "1"));
	}

	/**
	 * @param type 0 Information, 1 Warnung, 2 Fehler
	 */
	public String showDialog(Component parent, Point location, int type, String title, String subTitle, String message) {
		// Returns "1" for OK; Escape and window close give the cancel answer "0".
		return zeigeDialog(parent, location, type, title, subTitle, message);
	}
}
