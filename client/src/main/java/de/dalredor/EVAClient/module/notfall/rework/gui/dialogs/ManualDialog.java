/*
 * Shows an application-modal help window that lists keyboard shortcuts as a fixed HTML label under
 * a gradient banner, with a single OK button. All of the work happens in the constructor: it
 * builds the layout, packs, centres the dialog over the main frame and calls setVisible(true). The
 * constructor therefore does not return until the dialog is closed. The OK button, Enter through
 * the default button, and Escape all close it by disposing, and nothing is handed back to the
 * caller.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs;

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
import javax.swing.Action;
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

public class ManualDialog extends JDialog{

	private EVAClientInterface evaClient;
	
	public ManualDialog(EVAClientInterface evaClient){
		// No owner window is passed to the superclass, so application modality is set explicitly.
		// While the dialog is open it blocks input to the application's other windows.
		setModal(true);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setTitle("Notfalldatenmanagement");
		
		List<Image> imageList = evaClient.getIconImages();
        if ( imageList != null ) {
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
		
		JPanel bannerPanel = new JPanel(new MigLayout("fillx")){
			@Override
			protected void paintComponent(Graphics g) {
		        super.paintComponent(g);
		        // Paints a gradient from a colour supplied by evaClient to a brighter shade of it
		        // over the panel's default background.
		        JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
		    }
		};
		
		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(Icons.getImageIcon("48", "status", "dialog-question"));
		JLabel dummyLabel = new JLabel();
		// This placeholder matches the icon's 48x48 on the right, so the push gap keeps both title
		// lines centred.
		dummyLabel.setPreferredSize(new Dimension(48, 48));
		
		bannerPanel.add(iconLabel, "span 1 2");
		bannerPanel.add(titleLabel, "align center");
		bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
		bannerPanel.add(subTitleLabel, "align center");
				
		add(bannerPanel, BorderLayout.NORTH);
	    
		JPanel mainPanel = new JPanel();
		BoxLayout mainPanelBoxLayout = new BoxLayout(mainPanel, BoxLayout.Y_AXIS);
		mainPanel.setLayout(mainPanelBoxLayout);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.setBackground(Color.WHITE);
		
		add(mainPanel, BorderLayout.CENTER);
		
		// One HTML label holds all the shortcut lines; the br tags give line breaks that a plain
		// label would not.
		mainPanel.add(new JLabel("<html><b>Alt</b> und <b>+</b> erzeugt ein neues Hauptelement<br />" + 
				"<b>Alt</b> und <b>o</b> erzeugt eine neue Kommunikation bzw. einen Wirkstoff im fokussierten Element<br />" +
				"<b>Alt</b> und <b>-</b> bzw. (nur) <b>F5</b> löscht fokussiertes Element<br />" + 
				"<b>Alt</b> und <b>e</b> bzw. (nur) <b>F6</b> öffnet Diagnoseübernahme-Dialog bzw. Medikamentenübernahme-Dialog</html>"));
		
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        rootPane.getActionMap().put("ESCAPE", new AbstractAction() {
        	@Override
          	public void actionPerformed(ActionEvent e){
        		dispose();
        	}
        });
        
		// Escape is mapped again, now to the ENTER action name, which replaces the earlier entry
		// for the same key in this input map. Both action names only dispose the dialog, so Escape
		// still closes it.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ENTER");
        rootPane.getActionMap().put("ENTER", new AbstractAction() {
        	@Override
          	public void actionPerformed(ActionEvent e){
        		dispose();
        	}
        });
		
		JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton okButton = new JButton(new ConfirmAction());
		buttonsContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonsContainer.add(okButton);
		add(buttonsContainer, BorderLayout.SOUTH);
		
		// As the root pane's default button, OK is pressed by Enter.
		rootPane.setDefaultButton(okButton);
		
		// Packs the dialog to the label's natural size; the dialog is not resizable afterwards.
		pack();
		
		setLocationRelativeTo(evaClient.getMainFrame());
	    // Blocks inside the constructor until the dialog is disposed.
	    setVisible(true);
	}
	 
	/**
	 * OK button action; it only disposes, because the dialog has no result to report.
	 */
	private class ConfirmAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply"); //$NON-NLS-1$
        public ConfirmAction() {
            super();
            putValue( Action.NAME, "OK"); //$NON-NLS-1$
            putValue( Action.ACTION_COMMAND_KEY, "2"); //$NON-NLS-1$
            putValue( Action.MNEMONIC_KEY, KeyEvent.VK_O );
            putValue( Action.SHORT_DESCRIPTION, "Schließt den Dialog");
            putValue( Action.SMALL_ICON, icon );
            putValue( Action.LARGE_ICON_KEY, icon );
        }
        @Override
        public void actionPerformed( ActionEvent event ) {
            dispose();
        }
    }
	
}
