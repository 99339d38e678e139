package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

/**
 * Meldung mit OK und einem Haken (z.B. "nicht mehr anzeigen"). Antwort "1" für OK, "3" für OK mit
 * gesetztem Haken, "0" wenn das Fenster ohne OK geschlossen wurde.
 */
public class OkCheckboxDialog extends BasisDialog {

	protected final JCheckBox checkBox = new JCheckBox();

	public OkCheckboxDialog(EVAClientInterface evaClient) {
		super(evaClient, "0");
		checkBox.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		setInputComponent(checkBox);
		getRootPane().setDefaultButton(addButton("OK", KeyEvent.VK_O, "1"));
	}

	public String showDialog(Component parent, Point location, int type, String title, String subTitle, String message, String checkboxText) {
		checkBox.setText(checkboxText);
		checkBox.setSelected(false);
		String result = zeigeDialog(parent, location, type, title, subTitle, message);
		return "1".equals(result) && checkBox.isSelected() ? "3" : result;
	}
}
