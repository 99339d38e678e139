/*
 * Modal yes/no confirmation dialog with a gradient banner, a scrollable content area and Ja/Nein
 * buttons. The constructor only stores values; build lays out the components, packs the dialog and
 * shows it. Because the dialog is modal, the setVisible call blocks until a button or Escape hides
 * and disposes it. Afterwards get reports the choice through the returnYes flag, which the button
 * and Escape actions share.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.swing.JideSwingUtilities;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ErrorDialog extends JDialog {

	private final EVAClientInterface evaClient;

	private final String windowTitle;
	private final String title;
	private final String subtitle;
	private final JComponent content;

	/**
	 * Defaults to false, so closing the window through its close button without choosing also
	 * reads as no.
	 */
	private boolean returnYes;

	public ErrorDialog(EVAClientInterface evaClient, String windowTitle, String title, String subtitle, JComponent content) {
		// Owned by the client's main frame and modal, which makes build block the caller until the
		// dialog closes.
		super(evaClient.getMainFrame(), true);
		this.evaClient = evaClient;
		this.windowTitle = windowTitle;
		this.title = title;
		this.subtitle = subtitle;
		this.content = content;

		setLayout(new BorderLayout());
	}

	/**
	 * Call once after construction; it returns only after the user has closed the dialog, so get
	 * can be called directly after it.
	 */
	public void build() {
		setTitle(windowTitle);
		// Window icons are set only when the client supplies a list; a null list keeps the default
		// ones.
		List<Image> imageList = evaClient.getIconImages();
		if (imageList != null) {
			setIconImages(imageList);
		}

		// A throwaway JIDE BannerPanel supplies the title font, used here in plain style for both
		// banner lines.
		Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
		JLabel titleLabel = new JLabel(title, JLabel.CENTER);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(font);
		JLabel subTitleLabel = new JLabel(subtitle, JLabel.CENTER);
		subTitleLabel.setForeground(Color.WHITE);
		subTitleLabel.setFont(font);

		final JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
			@Override
			protected void paintComponent(final Graphics g) {
				super.paintComponent(g);
				// Painted after the default background, so the gradient covers the whole panel;
				// the labels are child components and are painted on top of it.
				JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
			}
		};

		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(Icons.getImageIcon("48", "status", "dialog-question"));

		// Invisible placeholder of the same 48x48 size as the icon on the left, so the centred
		// titles sit in the middle of the banner.
		JLabel dummyLabel = new JLabel();
		dummyLabel.setPreferredSize(new Dimension(48, 48));

		// The icon and the placeholder each span both rows, which leaves the title and subtitle
		// stacked in the middle column; wrap ends the first row.
		bannerPanel.add(iconLabel, "span 1 2");
		bannerPanel.add(titleLabel, "align center");
		bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
		bannerPanel.add(subTitleLabel, "align center");

		add(bannerPanel, BorderLayout.NORTH);

		JPanel contentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JScrollPane scrollPane = new JScrollPane(contentPanel);
		scrollPane.setBorder(null);

		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.setBackground(Color.WHITE);
		contentPanel.add(content);

		// The width cap grows with the content and with the client's font size factor: a preferred
		// width of 300 with factor 1.25 gives (300 + 50) * 1.25 = 437.5, cast to 437. The height
		// is capped at 500.
		scrollPane.setMaximumSize(new Dimension((int) ((contentPanel.getPreferredSize().width + 50) * evaClient.getFontSizeFactor()), 500));

		add(scrollPane, BorderLayout.CENTER);

		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		add(buttonsPanel, BorderLayout.SOUTH);
		buttonsPanel.add(new JButton(new YesAction()));
		buttonsPanel.add(new JButton(new NoAction()));

		String keyClose = "CLOSE";
		// Escape is bound both when any component in the window has focus and when the root pane
		// itself has focus, and both bindings lead to the same action key.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
		rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
		getRootPane().getActionMap().put(keyClose, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Escape counts as no.
				returnYes = false;

				setVisible(false);
				dispose();
			}
		});

		// Width is the current preferred width plus 50 and height is fixed at 700; that size then
		// becomes the preferred size that pack uses.
		setMaximumSize(new Dimension(getPreferredSize().width + 50, 700));
		setPreferredSize(getMaximumSize());

		pack();
		setLocationRelativeTo(evaClient.getMainFrame());
		setResizable(false);

		// Blocks here until the dialog is hidden, because it is modal.
		setVisible(true);
	}

	public boolean get() {
		return returnYes;
	}

	private class YesAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

		public YesAction() {
			putValue(NAME, "Ja");
			putValue(MNEMONIC_KEY, KeyEvent.VK_J);
			putValue(SHORT_DESCRIPTION, "Übernimmt die Änderungen und speichert diese");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The result is set before hiding, since the blocked build call returns as soon as the
			// dialog is hidden.
			returnYes = true;

			setVisible(false);
			dispose();
		}

	}

	private class NoAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public NoAction() {
			putValue(NAME, "Nein");
			putValue(MNEMONIC_KEY, KeyEvent.VK_N);
			putValue(SHORT_DESCRIPTION, "Bearbeitung fortfahren");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			returnYes = false;

			setVisible(false);
			dispose();
		}

	}
}
