/*
 * Builds and immediately shows a modal notice that a qualified electronic signature for an
 * eArztbrief requires an eHBA, and offers a checkbox to suppress the notice in future. All work
 * happens in the constructor through initComponents, which ends with setVisible(true); because the
 * dialog is modal, the constructor returns only after the dialog is closed. Each toggle of the
 * checkbox immediately writes a backend parameter through KIM.evaConnector in namespace KIM.uci,
 * and the OK button and Escape only dispose the window. The static KIM fields evaClient,
 * evaConnector, uci, logger and mainPanel must be set before construction.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * <p>
 * Anzeige eines Hinweis-Dialogs zur verpflichtenden Verwendung des eHBA und
 * mit der Möglichkeit den Hinweis für zukünftige Anzeigen zu unterdrücken.
 * </p>
 */
public class EHBAInfoDialog extends JDialog {
	
	//**************************************************************************
	// Konstruktoren und Initialisierung
	//**************************************************************************
		
	/**
	 * Konstruktor.
	 */
	public EHBAInfoDialog() {
		// Builds, lays out and shows the dialog; since the modal dialog is made visible last, this
		// call blocks until the user closes it.
		initComponents();
	}
		
	/**
	 * Grafische Komponenten werden initialisiert.
	 */
	private void initComponents() {				
			
		// Font für Labels.
		Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
		
		// Titel Label.
		JLabel titleLabel = new JLabel("eArztbrief signieren", JLabel.CENTER);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(font);
		
		// Untertitel Label.
		JLabel subTitleLabel = new JLabel("Hinweis zur"
			+ " verpflichtenden Verwendung des eHBA", JLabel.CENTER);
		subTitleLabel.setForeground(Color.WHITE);
		subTitleLabel.setFont(font);
		
		// Banner Panel.
		JPanel bannerPanel = new JPanel(new MigLayout("fillx")){
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Painted after super.paintComponent, so the gradient covers the default
				// background; the start colour is read from KIM.evaClient on every repaint and
				// fades to its brighter variant over the full panel size.
				JideSwingUtilities.fillGradient((Graphics2D) g,
					new Rectangle(getWidth(), getHeight()),
					KIM.evaClient.getAbasoftRot(),
					KIM.evaClient.getAbasoftRot().brighter(), false);
			}
		};
		
		// Icon Label.
		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(Icons.getImageIcon("48", "status",
			"dialog-information"));
		
		// Dummy Label für korrekte Anordnung der Icons.
		JLabel dummyLabel = new JLabel();
		// The empty label has the same 48x48 size as the icon, so the centered title and subtitle
		// are balanced between equal-width columns on the left and right.
		dummyLabel.setPreferredSize(new Dimension(48, 48));
		
		// Gestaltung des Banner Panels.
		bannerPanel.add(iconLabel, "span 1 2");
		// Grid: the icon fills column 0 across two rows, the title goes to column 1, the dummy
		// fills column 2 across both rows and wraps, so the subtitle lands in column 1 of the
		// second row.
		bannerPanel.add(titleLabel, "align center");
		bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
		bannerPanel.add(subTitleLabel, "align center");

		// Hauptnachrichten Label.
		JLabel messageLabel = new JLabel();
		messageLabel.setBackground(new Color(245, 245, 245));
		// A JLabel is not opaque by default, so without this the light grey background would not
		// be painted.
		messageLabel.setOpaque(true);
		messageLabel.setFont(font);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		String message = "<html>F\u00fcr die qualifizierte, elektronische"
			+ " Signatur (QES) eines eArztbriefes<br>ist ein"
			+ " <b>elektronischer Heilberufsausweis (eHBA)</b>"
			+ " zu verwenden.<br><br><b>Begr\u00fcndung:</b>"
			+ " Gem\u00e4\u00df \u00a7383 SGB V fordert der Gesetzgeber die<br>"
			+ "Verwendung einer QES, welche mit einem eHBA erzeugt worden ist."
			+ "<br>Durch die Verwendung des eHBA wird eine personenbezogene"
			+ "<br>Identifizierung des Senders als Arzt bzw. Psychotherapeut"
			+ " erm\u00f6glicht.<br>";
		messageLabel.setText(message + "</html>");
			
		// Button um den Dialog zu schließen.
		JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only closes the window; the suppression choice was already written when the
				// checkbox was toggled, so OK saves nothing itself.
				dispose();
			}
		});
		
		// CheckBox um zu definieren, ob die Nachricht das nächste mal nicht
		// mehr angezeigt werden soll.
		JCheckBox confirmationCheckBox = new JCheckBox();
		// The anonymous action below reads the selection state through this final reference.
		final JCheckBox conf_CheckBox = confirmationCheckBox;
		confirmationCheckBox.setAction(new AbstractAction() {
			{
				// The checkbox takes its text and mnemonic from this action once setAction is
				// called.
				putValue(Action.NAME,
					"Diesen Hinweis nicht mehr anzeigen");
				putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
			}
				
			@Override
			public void actionPerformed(ActionEvent e) {
				// Runs on every toggle, so the stored value follows the box: checking writes X,
				// unchecking writes an empty value back to the same node.
				try {
					// Boolean Flag für kein_hinweis wird gesetzt,
					// je nachdem ob der Hinweis unterdrückt werden
					// soll oder nicht.
					String cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"EHBA\",\"KEIN_HINWEIS\")"
						+ "=\"" + (conf_CheckBox.isSelected() ? "X" : "") + "\"";
					KIM.evaConnector.executeCommand(KIM.uci, cmd);
				} catch (RemoteException exc) {
					// Both failure types are only logged; the checkbox keeps its new state either
					// way and no message is shown to the user.
					KIM.logger.log(Level.WARNING, "Fehler beim Setzen des "
						+ "Parameters 'Hinweis zur verpflichtenden Verwendung"
						+ " des eHBA bei der Signatur unterdr\u00fccken'", exc);
				} catch (MumpsExecuteException exc) {
					KIM.logger.log(Level.WARNING, "Fehler beim Setzen des "
						+ "Parameters 'Hinweis zur verpflichtenden Verwendung"
						+ " des eHBA bei der Signatur unterdr\u00fccken'", exc);
				}
			}
		});
			
		// Erzeugung der Check Box um zu definieren, ob der Hinweis wieder
		// angezeigt werden soll oder nicht.
		confirmationCheckBox.setBorder(BorderFactory.createEmptyBorder
			(0, 20, 10, 20));
		confirmationCheckBox.setOpaque(true);
		confirmationCheckBox.setBackground(new Color(245, 245, 245));
		confirmationCheckBox.setFont(font);
		confirmationCheckBox.putClientProperty("JComponent.sizeVariant",
			"large");
		// Always starts unticked; the stored parameter is not read here, so it is only written
		// when the user toggles the box.
		confirmationCheckBox.setSelected(false);
		
		// Haupt Panel wird erzeugt.
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(messageLabel, BorderLayout.CENTER);
		contentPanel.add(confirmationCheckBox, BorderLayout.SOUTH);
			
		// Schließt Dialog Button Panel.
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(okButton,   ButtonPanel.AFFIRMATIVE_BUTTON);
		Border border = BorderFactory.createCompoundBorder(
			new PartialEtchedBorder(PartialEtchedBorder.LOWERED,
			PartialSide.NORTH),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)
		);
		buttonPanel.setBorder(border);
			
		// Dem InfoDialog werden alle Komponenten hinzugefügt.
		add(bannerPanel, BorderLayout.NORTH);
		// These go into the content pane, whose default layout for a JDialog is BorderLayout.
		add(contentPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
			
		// ENTER wird zum Bestätigen des Dialogs verwendet, ESC schließt ihn.
		rootPane.setDefaultButton(okButton);
		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus is inside the dialog; like OK,
		// it just disposes.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
			(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});

		// Dialog-Einstellungen.
		setTitle(KIM.uci + " - KIM eArztbrief signieren");
		setResizable(false);
		setModal(true);
		// pack sizes the dialog from its preferred sizes; positioning must follow pack because
		// setLocationRelativeTo uses the final size.
		pack();
		setLocationRelativeTo(KIM.mainPanel);
		setVisible(true);
	}
}
