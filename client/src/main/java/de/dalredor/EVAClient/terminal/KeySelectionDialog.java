/*
 * Shows a modal dialog where the user picks keyboard keys from a dual list and returns the
 * terminal sequences for the chosen keys as one string. The inner model holds two parallel arrays:
 * display names for the list and, at the same index, the sequence to send. The OK action reads the
 * model's selected indices, joins their sequences in that order and stores the text in result.
 * Cancel and Escape store an empty string. Both then hide the dialog, which lets the blocked
 * showDialog call return.
 */
package de.dalredor.EVAClient.terminal;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.AbstractDualListModel;
import com.jidesoft.list.DualList;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonListCellRenderer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class KeySelectionDialog extends JDialog {


	/**
	 * All widgets are built once here, so one instance can be shown again and keeps its list model
	 * between calls.
	 */
	public KeySelectionDialog() {
		initComponents();
	}


	public String showDialog(EVAClient evaClient) {
		// The dialog is placed relative to the terminal's toolbar panel, so the client's terminal
		// panel must exist before this is called.
		setLocationRelativeTo(evaClient.getTerminalPanel().getSymbolleistenPanel());

		setIconImages(evaClient.getIconImages());

		setResizable(false);
		setModal(true);
		pack();
		// Because the dialog is modal, this call blocks until an action hides the dialog, and only
		// then is result read.
		setVisible(true);
		return result;
	}


	/**
	 * Holds the outcome of the last OK or Cancel, and showDialog returns it once the modal wait
	 * ends.
	 */
	private String result = "";


	private void initComponents() {
		DualListModel keyDualListModel = new DualListModel();
		DualList keyDualList = new DualList(keyDualListModel);
		keyDualList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The move-all-right button is hidden, so keys can only be moved over one by one or in a
		// selected range.
		keyDualList.setButtonVisible("moveAllRight", false);
		keyDualList.setVisibleRowCount(28);
		keyDualList.setCellRenderer(new CommonListCellRenderer());

		JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
			public void actionPerformed(final ActionEvent e) {
				StringBuilder sb = new StringBuilder();
				// Sequences are joined in the order the indices come back; for indices 0 and 27
				// the result is ";" followed by "%001%".
				for (int i : keyDualListModel.getSelectedIndices()) {
					String sequence = keyDualListModel.getSequenceAt(i);
					if (sequence != null) {
						sb.append(sequence);
					}
				}
				KeySelectionDialog.this.result = sb.toString();
				KeySelectionDialog.this.setVisible(false);
			}
		});

		// This one action object backs both the Cancel button and the Escape binding below, so
		// both clear result the same way.
		Action cancelAction = new AbstractActions.AbstractCancelAction() {
			public void actionPerformed(final ActionEvent e) {
				KeySelectionDialog.this.result = "";
				KeySelectionDialog.this.setVisible(false);
			}
		};

		final JButton cancelButton = new JButton(cancelAction);

		final Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);

		final ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.RIGHT);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(okButton, "AFFIRMATIVE");
		buttonPanel.add(cancelButton, "CANCEL");

		final Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), EMPTY_BORDER_5);
		buttonPanel.setBorder(border);

		add(keyDualList, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		rootPane.setBorder(EMPTY_BORDER_5);

		// The binding applies whenever the dialog window has focus, not only when a button does.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", cancelAction);

		setTitle("Bitte wählen eine oder mehrere Tasten");
	}


	private class DualListModel extends AbstractDualListModel {

		public int getSize() {
			return keys.length;
		}


		public Object getElementAt(int index) {
			return keys[index];
		}

		/**
		 * Relies on sequences being index-aligned with keys; both arrays hold the same number of
		 * entries.
		 */
		public String getSequenceAt(int index) {
			return sequences[index];
		}


		/**
		 * These labels are what the list displays, and each label's position selects its entry in
		 * sequences.
		 */
		final String[] keys = {
				"Eingabe",
				"Einfg", "Entf", "Pos1", "Ende",
				"Bild auf", "Bild ab",
				"Nach oben", "Nach unten", "Nach links", "Nach rechts", "Rücktaste",
				"F1 (Ziffernblock 1)", "F2 (Ziffernblock 2)", "F3 (Ziffernblock 3)", "F4 (Ziffernblock 4)",
				"F5 (Ziffernblock 5)", "F6 (Ziffernblock 6)", "F7 (Ziffernblock 7)", "F8 (Ziffernblock 8)",
				"F9 (Ziffernblock 9)", "F10 (Ziffernblock 0)", "Ziffernblock ÷", "Ziffernblock ×", "Ziffernblock -", "Ziffernblock +",
				"Ziffernblock ,",
				"Strg+A", "Strg+B", "Strg+D", "Strg+E", "Strg+F", "Strg+G", "Strg+J", "Strg+K", "Strg+L", "Strg+N", "Strg+O", "Strg+P", "Strg+R", "Strg+T", "Strg+V", "Strg+W", "Strg+X", "Strg+Y", "Strg+Z"
		};

		// Terminal sequence sent for the key at the same index in keys
		final String[] sequences = {
				";",
				"%027%Os", "%027%Ot", "%027%Oq", "%027%Or",
				"%027%Ow", "%027%Ox",
				"%027%ÄA", "%027%ÄB", "%027%ÄD", "%027%ÄC", "%008%",
				"%027%Oq", "%027%Or", "%027%Os", "%027%Ot", "%027%Ou", "%027%Ov", "%027%Ow", "%027%Ox", "%027%Oy", "%027%Op", "%027%OQ", "%027%OR", "%027%Ol", "%027%Om", "%027%On",
				"%001%", "%002%", "%004%", "%005%", "%006%", "%007%", "%010%", "%011%", "%012%", "%014%", "%015%", "%016%", "%018%", "%020%", "%022%", "%023%", "%024%", "%025%", "%026%"
		};

	}

}
