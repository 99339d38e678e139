/*
 * Modal help window listing the keyboard shortcuts of the Notfalldatenmanagement editor. All the
 * work happens in the constructor: it builds a banner laid out like the one in ErrorDialog, an
 * HTML label with the shortcut list and an OK button, then packs and shows itself. Creating the
 * dialog therefore blocks until OK, Enter or Escape disposes it.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.swing.JideSwingUtilities;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ManualDialog extends JDialog {

	private EVAClientInterface evaClient;

	public ManualDialog(EVAClientInterface evaClient) {
		// Created without an owner, so the position comes only from setLocationRelativeTo below.
		super();

		setModal(true);
		// Application modality blocks input to the application's other windows while the dialog is
		// open, and the setVisible call at the end of the constructor does not return until the
		// dialog is disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setTitle("Notfalldatenmanagement");
		// Uses the constructor parameter, not the field of the same name; a null list leaves the
		// default window icons.
		List<Image> imageList = evaClient.getIconImages();
		if (imageList != null) {
			setIconImages(imageList);
		}

		setResizable(false);

		setLayout(new BorderLayout());

		Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
		JLabel titleLabel = new JLabel("Notfalldatenmanagement", JLabel.CENTER);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(font);
		JLabel subTitleLabel = new JLabel("Anleitung zur Tastatursteuerung", JLabel.CENTER);
		subTitleLabel.setForeground(Color.WHITE);
		subTitleLabel.setFont(font);

		// The paint override reads the constructor parameter evaClient, which the anonymous class
		// captures.
		final JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
			@Override
			protected void paintComponent(final Graphics g) {
				super.paintComponent(g);
				JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
			}
		};

		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(Icons.getImageIcon("48", "status", "dialog-question"));
		// The spacer on the right is the same size as the 48-pixel icon and balances it, so the
		// titles stay centred.
		JLabel dummyLabel = new JLabel();
		dummyLabel.setPreferredSize(new Dimension(48, 48));

		bannerPanel.add(iconLabel, "span 1 2");
		bannerPanel.add(titleLabel, "align center");
		bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
		bannerPanel.add(subTitleLabel, "align center");
		add(bannerPanel, "North");

		JPanel mainPanel = new JPanel();
		BoxLayout mainPanelBoxLayout = new BoxLayout(mainPanel, BoxLayout.Y_AXIS);
		mainPanel.setLayout(mainPanelBoxLayout);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.setBackground(Color.WHITE);

		add(mainPanel, BorderLayout.CENTER);

		// The text is HTML so that the label can show bold key names and break lines with br tags.
		mainPanel.add(new JLabel("<html><b>Alt</b> und <b>+</b> erzeugt ein neues Hauptelement<br /><b>Alt</b> und <b>o</b> erzeugt eine neue Kommunikation bzw. einen Wirkstoff im fokussierten Element<br /><b>Alt</b> und <b>-</b> bzw. (nur) <b>F5</b> löscht fokussiertes Element<br /><b>Alt</b> und <b>e</b> bzw. (nur) <b>F6</b> öffnet Diagnoseübernahme-Dialog bzw. Medikamentenübernahme-Dialog</html>"));

		// Escape disposes the dialog from any focused component inside the window.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		rootPane.getActionMap().put("ESCAPE", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ENTER");
		rootPane.getActionMap().put("ENTER", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.CENTER));

		JButton okButton = new JButton(new ConfirmAction());
		buttonsContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonsContainer.add(okButton);
		add(buttonsContainer, "South");

		// Makes Enter press the OK button while the dialog has focus.
		rootPane.setDefaultButton(okButton);

		pack();
		setLocationRelativeTo(evaClient.getMainFrame());
		// Blocks here until the dialog is disposed, because of the application modality set above.
		setVisible(true);
	}

	private class ConfirmAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

		public ConfirmAction() {
			putValue(NAME, "OK");
			// Delivered as the event's action command; actionPerformed below does not read it.
			putValue(ACTION_COMMAND_KEY, "2");
			// Lets Alt+O trigger the button.
			putValue(MNEMONIC_KEY, KeyEvent.VK_O);
			putValue(SHORT_DESCRIPTION, "Schließt den Dialog");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			dispose();
		}

	}
}
