/*
 * Modal choice from a caller-supplied combo box, placed below the message with OK/Abbrechen; only
 * OK ("1") returns the combo's selected item.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Auswahl aus einer vom Aufrufer gefüllten Liste. Liefert den gewählten Eintrag oder null bei Abbruch.
 */
public class ComboBoxDialog extends BasisDialog {

	public ComboBoxDialog(EVAClientInterface evaClient) {
		super(evaClient, "0");
		getRootPane().setDefaultButton(addButton("OK", KeyEvent.VK_O, "1"));
		addButton("Abbrechen", KeyEvent.VK_A, "0");
	}

	public Object showDialog(Component parent, Point location, JComboBox<?> comboBox, String title, String subTitle, String message) {
		// The fill layout stretches the combo box to the dialog width.
		JPanel panel = new JPanel(new MigLayout("fill", "[grow,fill]"));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		panel.add(comboBox);
		setInputComponent(panel);
		// Any answer but "1" (Abbrechen, Escape, window close) gives null.
		return "1".equals(zeigeDialog(parent, location, 0, title, subTitle, message)) ? comboBox.getSelectedItem() : null;
	}
}
