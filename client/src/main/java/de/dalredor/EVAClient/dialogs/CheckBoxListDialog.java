/*
 * Modal multi-select: the caller's CheckBoxList is wrapped in a scroll pane and set as the input
 * component below the message, and only OK ("1") returns its checked values.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.swing.CheckBoxList;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Mehrfachauswahl aus einer vom Aufrufer gefüllten Liste mit Haken. Liefert die angehakten Einträge
 * (auch keinen) oder null bei Abbruch.
 */
public class CheckBoxListDialog extends BasisDialog {

	/**
	 * Created once by getInstance; later calls return it and ignore their evaClient argument.
	 */
	private static volatile CheckBoxListDialog instance;

	public static CheckBoxListDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (CheckBoxListDialog.class) {
				if (instance == null) {
					instance = new CheckBoxListDialog(evaClient);
				}
			}
		}
		return instance;
	}

	public CheckBoxListDialog(EVAClientInterface evaClient) {
		super(evaClient, "0");
		getRootPane().setDefaultButton(addButton("OK", KeyEvent.VK_O, "1"));
		addButton("Abbrechen", KeyEvent.VK_A, "0");
	}

	public Object[] showDialog(Component parent, Point location, CheckBoxList checkBoxList, String title, String subTitle, String message) {
		// A new scroll pane is built on each call; setInputComponent replaces the previous one, so
		// one instance can show different lists.
		JScrollPane scrollPane = new JScrollPane(checkBoxList);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10), scrollPane.getBorder()));
		setInputComponent(scrollPane);
		// Cancel, Escape and closing the window give "0" and thus null; OK with nothing checked
		// still returns the empty selection.
		return "1".equals(zeigeDialog(parent, location, 0, title, subTitle, message)) ? checkBoxList.getCheckBoxListSelectedValues() : null;
	}
}
