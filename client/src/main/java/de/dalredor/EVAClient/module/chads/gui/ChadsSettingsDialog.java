/*
 * Modal dialog for editing the stored text-group setting and a text of at most 50 characters. The
 * constructor reads the static fields of CHADS, so CHADS.init must have run. It points the
 * repositories at the connector and UCI, builds the form from the stored entity and sizes the
 * window. SaveAction validates the input, writes a new entity through the repository and closes.
 * CancelAction and the Escape key close without writing.
 */
package de.dalredor.EVAClient.module.chads.gui;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.chads.CHADS;
import de.dalredor.EVAClient.module.chads.persistence.ChadsprmEntity;
import de.dalredor.EVAClient.module.chads.persistence.ChadsprmRepository;
import de.dalredor.EVAClient.module.chads.persistence.TextgroupRepository;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import util.Misc;

public class ChadsSettingsDialog extends JDialog {

	private JTextField textgroupTextfield;
	private JComboBox textgroups;
	private JTextField textTextfield;
	private JButton saveButton;
	private JButton cancelButton;

	private ChadsprmRepository repository;
	private TextgroupRepository textgroupRepository;

	public ChadsSettingsDialog() {
		setTitle(StringProvider.HEADING_SETTINGS);

		final List<Image> imageList = CHADS.evaClient.getIconImages();
		if (imageList != null) {
			setIconImages(imageList);
		}

		// The repositories get their connector, and the settings one its UCI, here because build
		// reads from them right after.
		repository = ChadsprmRepository.getInstance();
		repository.registerConnector(CHADS.evaConnector);
		repository.setUci(CHADS.evaClient.getUCI());
		textgroupRepository = TextgroupRepository.getInstance();
		textgroupRepository.registerConnector(CHADS.evaConnector);

		build();
		pack();
		setLocationRelativeTo(CHADS.evaClient.getMainFrame());
		// The packed size becomes the minimum, so the window can grow but never shrink below its
		// initial layout.
		setMinimumSize(new Dimension(getWidth(), getHeight()));
		setModal(true);
		setResizable(true);
		final JButton[] buttons = { saveButton, cancelButton };
		Misc.addArrowKeyListener(buttons);
		Misc.unifyComponentSize(buttons);
		Misc.setMoveDefaultButton(this, saveButton, new JComponent[] { cancelButton });
	}

	private void build() {
		JPanel container = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		gridBagConstraints.anchor = GridBagConstraints.WEST;

		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		// The stored settings entity prefills the group selection and the text field below.
		ChadsprmEntity entity = repository.createOrRead();
		JLabel textgroupLabel = new JLabel(StringProvider.LABEL_TEXTGROUP);
		textgroupLabel.setDisplayedMnemonic('G');
		container.add(textgroupLabel, gridBagConstraints);
		gridBagConstraints.gridx++;
		textgroups = new JComboBox(textgroupRepository.read());
		// In a non-editable combo box, a stored group missing from the list leaves the current
		// selection unchanged.
		textgroups.setSelectedItem(entity.getTextgroup());
		textgroupLabel.setLabelFor(textgroups);
		container.add(textgroups, gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		JLabel textLabel = new JLabel(StringProvider.LABEL_TEXT);
		textLabel.setDisplayedMnemonic('T');
		container.add(textLabel, gridBagConstraints);
		gridBagConstraints.gridx++;
		textTextfield = new JTextField();
		((AbstractDocument) textTextfield.getDocument()).setDocumentFilter(new LimitDocumentFilter(50));
		// Width is 400 pixels scaled by the font size factor, e.g. 600 at a factor of 1.5; the
		// height stays the field's own.
		textTextfield.setPreferredSize(new Dimension((int) (400.0f * CHADS.evaClient.getFontSizeFactor()), textTextfield.getPreferredSize().height));
		textTextfield.setSize(new Dimension((int) (400.0f * CHADS.evaClient.getFontSizeFactor()), textTextfield.getSize().height));
		textTextfield.setText(entity.getText());
		textLabel.setLabelFor(textTextfield);
		container.add(textTextfield, gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.anchor = GridBagConstraints.EAST;

		JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		saveButton = new JButton(new SaveAction());
		buttonsContainer.add(saveButton);
		cancelButton = new JButton(new CancelAction());
		buttonsContainer.add(cancelButton);
		container.add(buttonsContainer, gridBagConstraints);

		final Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		container.setBorder(border);

		add(container);

		// Make sure the window is closed when pressing escape.
		String key = "CLOSE_SETTINGS";
		// Bound in both input maps so Escape closes the dialog whether or not a component inside
		// has focus; nothing is saved.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
		rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
		getRootPane().getActionMap().put(key, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	private class SaveAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

		public SaveAction() {
			putValue(NAME, StringProvider.BUTTON_SETTINGS_OK_TITLE);
			putValue(MNEMONIC_KEY, KeyEvent.VK_O);
			putValue(SHORT_DESCRIPTION, StringProvider.BUTTON_SETTINGS_OK_DESCRIPTION);
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Blank or whitespace-only text is rejected with a message and the dialog stays open.
			String text = textTextfield.getText();
			if (text != null) {
				text = text.trim();
			}
			if (text == null || text.isEmpty()) {
				OkDialog.getInstance(CHADS.evaClient).showDialog(ChadsSettingsDialog.this, null, 2, StringProvider.HEADING, null,
						StringProvider.SETTINGS_VALIDATION_FAILED_TEXT);
				return;
			}
			// Removes every literal "$&" pair, e.g. "A$&B" becomes "AB"; a lone $ or & stays.
			text = text.replaceAll("\\$&", "");

			// A fresh entity carries only the selected group and the cleaned text; the cast
			// assumes the combo box holds strings.
			ChadsprmEntity entity = new ChadsprmEntity();
			entity.setTextgroup((String) textgroups.getSelectedItem());
			entity.setText(text);
			repository.write(entity);
			dispose();
		}
	}

	private class CancelAction extends AbstractAction {
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public CancelAction() {
			putValue(NAME, StringProvider.BUTTON_SETTINGS_CANCEL_TITLE);
			// Alt+A triggers cancel, while save uses Alt+O.
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
			putValue(SHORT_DESCRIPTION, StringProvider.BUTTON_SETTINGS_CANCEL_DESCRIPTION);
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}
	
	/**
	 * DocumentFilter limiting the number of characters which can be typed into a
	 * textfield.
	 */
	public class LimitDocumentFilter extends DocumentFilter {

		private int limit;

		// Limit specifies number of characters allowed.
		public LimitDocumentFilter(int limit) {
			if (limit <= 0) {
				this.limit = 0;
			}

			this.limit = limit;
		}

		/**
		 * Cuts off the part of the inserted text that would exceed the limit. If
		 * nothing of the text remains, the document is left unchanged.
		 */
		@Override
		public void replace(DocumentFilter.FilterBypass filterBypass, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			// Example with limit 50: in a document of 48 characters, replacing 2 selected
			// characters with "abcde" gives 48 + 5 - 50 - 2 = 1 over the limit. So "abcd" is
			// inserted and the length ends at 50.
			int currentLength = filterBypass.getDocument().getLength();
			int overLimit = (currentLength + text.length()) - limit - length;
			if (overLimit > 0) {
				// Drop the characters beyond the limit
				text = text.substring(0, text.length() - overLimit);
			}

			if (text.length() > 0) {
				super.replace(filterBypass, offset, length, text, attrs);
			}
		}
	}
	
}
