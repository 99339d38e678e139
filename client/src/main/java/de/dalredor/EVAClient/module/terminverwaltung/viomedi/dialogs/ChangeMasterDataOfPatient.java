/*
 * Shows a modal dialog with one labelled text field for editing a single patient master-data
 * value, and returns the entered text. The constructor only stores the client, which is later used
 * for the title prefix and window icons. showInputDialog builds the field, the OK and Cancel
 * actions and the layout, then blocks in setVisible(true). The OK action copies the text into
 * returnValue before hiding the dialog, so the method can read it once the block ends.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import util.Misc;

/**
 * Ein Dialog, um einen Stammdaten-Wert eines Patienten bearbeiten zu können.
 * 
 */
public class ChangeMasterDataOfPatient extends JDialog {

	private final EVAClient evaClient;
	private String returnValue = "";
	
	/**
	 * Konstruktor.
	 * @param evaClient Referenz auf den EVAClient.
	 */
	public ChangeMasterDataOfPatient(final EVAClient evaClient) {
		this.evaClient = evaClient;
	}
	
	public String showInputDialog(final Component parent, 
				                  final String title, 
			                      final String featureMasterDataText, 
			                      final Icon featureMasterDataIcon, 
			                      final String initialValue) {
		
		// textfield anlegen
		final JTextField masterDataValue = new JTextField(initialValue);
		// Width is the pixel width of the 33-character sample string in the field's own font, so
		// it follows the font size; the height keeps the field's normal preferred height.
		masterDataValue.setPreferredSize(new Dimension(masterDataValue.getFontMetrics(masterDataValue.getFont()).stringWidth("0123456789@01234567890123456789.01"),
				                                          masterDataValue.getPreferredSize().height));
		// JLabel dazu
		final JLabel masterDataLabel = new JLabel(featureMasterDataText);
		masterDataLabel.setIcon(featureMasterDataIcon);
		// Linking the label to the field lets the M mnemonic move focus into the field.
		masterDataLabel.setLabelFor(masterDataValue);
		masterDataLabel.setDisplayedMnemonic(KeyEvent.VK_M);
		
		// Actions für Ok, bzw. Cancel
		final Action okAction = new AbstractActions.AbstractOkAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The text must be stored before hiding, because hiding ends the wait at
				// setVisible(true) and returnValue is returned right after.
				returnValue = masterDataValue.getText();
				setVisible(false);
			}
		};
		final Action cancelAction = new AbstractActions.AbstractCancelAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// returnValue is left unchanged, so a cancel on a new instance returns the empty
				// string.
				setVisible(false);
			}
		};
		
		// Buttons
		final JButton okButton = new JButton(okAction);
		final JButton cancelButton = new JButton(cancelAction);
		Misc.addArrowKeyListener(new JComponent[]{okButton, cancelButton});
		Misc.setMoveDefaultButton(this, okButton, new JComponent[]{cancelButton});
		
		// Escape-Taste ist 'Cancel'
		this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		this.rootPane.getActionMap().put("ESCAPE", cancelAction);

		// F9-Taste ist 'Ok'
		this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "F9");
		this.rootPane.getActionMap().put("F9", okAction);
		
		// Buttonleiste anlegen
		final ButtonPanel buttonPanel = new ButtonPanel();
		// AC orders the affirmative button before the cancel button, matching the tags used when
		// adding them.
		buttonPanel.setButtonOrder("AC");
		buttonPanel.setSizeConstraint(ButtonPanel.SAME_SIZE);
		buttonPanel.add(okButton, "AFFIRMATIVE");
		buttonPanel.add(cancelButton, "CANCEL");
		final Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialEtchedBorder.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		
		// Haupt-JPanel (der Textfield und Label enthält)
		final JPanel mainPanel = new JPanel(new MigLayout("insets 0"));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.add(masterDataLabel, "wrap");
		mainPanel.add(masterDataValue, "");

		// Dialog bauen
		this.setLayout(new BorderLayout());
		this.add(mainPanel, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.PAGE_END);
		
		// Closing with the window button also ends the modal wait and returns returnValue
		// unchanged.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setTitle(this.evaClient.getUCI() + " " + title);
		// Packing comes before setLocationRelativeTo so that centering uses the final size.
		this.pack();
		this.setIconImages(this.evaClient.getIconImages());
		this.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		this.setModal(true);
		this.setResizable(false);
		this.setLocationRelativeTo(parent);
		
		// start with the cursor in the textfield for quick editing.
		masterDataValue.requestFocusInWindow();
		
		this.setVisible(true);
		
		return this.returnValue;
	}

	
}
