/*
 * Builds a modal yes/no confirmation dialog with a gradient banner, a caller-supplied content
 * component in a scroll pane, and Ja/Nein buttons. The constructor only stores the texts and the
 * content, so build() must be called next. Because the dialog is modal, build() blocks in
 * setVisible(true) until Ja, Nein or Escape closes it. Each of those paths writes returnYes before
 * disposing, so callers call build() and then read the answer through get().
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs;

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
import javax.swing.Action;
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
	 * Stays false unless the Ja action ran, so closing the window any other way reads as no.
	 */
	private boolean returnYes;
	
	public ErrorDialog(EVAClientInterface evaClient, String windowTitle, String title, String subtitle, JComponent content){
		// Modal with the main frame as owner, so build() blocks the caller until the dialog
		// closes.
		super(evaClient.getMainFrame(), true);
		
		this.evaClient = evaClient;
		
		this.windowTitle = windowTitle;
		this.title = title;
		this.subtitle = subtitle;
		this.content = content;
		
		setLayout(new BorderLayout());
	}
	
	public void build(){
		setTitle(windowTitle);
		
		List<Image> imageList = evaClient.getIconImages();
        if ( imageList != null ) {
            setIconImages(imageList);
        }
        
		// Reuses the JIDE banner title font in plain style for both title lines.
		Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
		JLabel titleLabel = new JLabel(title, JLabel.CENTER);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(font);
		
		JLabel subTitleLabel = new JLabel(subtitle, JLabel.CENTER);
		subTitleLabel.setForeground(Color.WHITE);
		subTitleLabel.setFont(font);
		
		JPanel bannerPanel = new JPanel(new MigLayout("fillx")){
			@Override
			protected void paintComponent(Graphics g) {
		        super.paintComponent(g);
		        // Fills the whole panel with a gradient from a colour supplied by evaClient to a
		        // brighter shade of it. It is painted after the default background so it covers
		        // that background.
		        JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
		    }
		};
		
		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(Icons.getImageIcon("48", "status", "dialog-question"));
		// This empty 48x48 label mirrors the icon on the right, so with the push gap the two
		// centred title lines sit in the middle of the banner.
		JLabel dummyLabel = new JLabel();
		dummyLabel.setPreferredSize(new Dimension(48, 48));
		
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
		// Caps the scroll pane width at the content's preferred width plus 50, scaled by the font
		// size factor. With a factor of 1.2 and content 400 wide this gives (400 + 50) * 1.2 =
		// 540; the height cap is 500.
		scrollPane.setMaximumSize(new Dimension((int)((contentPanel.getPreferredSize().width + 50) * evaClient.getFontSizeFactor()), 500));
		add(scrollPane, BorderLayout.CENTER);
		
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		add(buttonsPanel, BorderLayout.SOUTH);
		buttonsPanel.add(new JButton(new YesAction()));
		buttonsPanel.add(new JButton(new NoAction()));
		
		String keyClose = "CLOSE";
        // Escape is bound both for the focused window and for the root pane itself. Either binding
        // leads to the same close action, which answers no.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
        rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
        getRootPane().getActionMap().put(keyClose, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				returnYes = false;
                setVisible(false);
				dispose();
			}
        });
		
		// Fixes the dialog at its laid-out width plus 50 and a height of 700: the maximum is
		// copied into the preferred size, which pack() then applies.
		setMaximumSize(new Dimension(getPreferredSize().width + 50, 700));
		setPreferredSize(getMaximumSize());
		pack();
        setLocationRelativeTo(evaClient.getMainFrame());
		setResizable(false);
		// Blocks here until one of the close paths disposes the dialog.
		setVisible(true);
	}
	
	/**
	 * Only meaningful after build() has returned; true only when Ja was pressed.
	 */
	public boolean get(){
		return returnYes;
	}
	
	/**
	 * The Ja button records a yes answer, then hides and disposes the dialog, which releases the
	 * blocked build() call.
	 */
	private class YesAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
        public YesAction() {
            super();
            putValue( Action.NAME, "Ja"); //$NON-NLS-1$
            putValue( Action.MNEMONIC_KEY, KeyEvent.VK_J );
            putValue( Action.SHORT_DESCRIPTION, "Übernimmt die Änderungen und speichert diese"); //$NON-NLS-1$
            putValue( Action.SMALL_ICON, icon );
            putValue( Action.LARGE_ICON_KEY, icon );
        }
        @Override
        public void actionPerformed( ActionEvent event ) {
            returnYes = true;
            setVisible(false);
            dispose();
        }
    }
	
	/**
	 * The Nein button ends the same way as Escape and records no.
	 */
	private class NoAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel"); //$NON-NLS-1$
        public NoAction() {
            super();
            putValue( Action.NAME, "Nein"); //$NON-NLS-1$
            putValue( Action.MNEMONIC_KEY, KeyEvent.VK_N );
            putValue( Action.SHORT_DESCRIPTION, "Bearbeitung fortfahren");
            putValue( Action.SMALL_ICON, icon );
            putValue( Action.LARGE_ICON_KEY, icon );
        }
        @Override
        public void actionPerformed( ActionEvent event ) {
            returnYes = false;
            setVisible(false);
            dispose();
        }
    }

}
