/*
 * Modal dialog telling the user that qualified signing of an eArztbrief needs an eHBA, with a
 * checkbox to stop showing the note. initComponents builds a gradient banner, the message, the
 * checkbox and an OK button, then packs, centres and shows the dialog, so the constructor returns
 * only after the dialog closes. Ticking or unticking the checkbox writes the choice at once
 * through KVConnect's connector as a MUMPS command. OK, Enter and Escape all dispose the dialog.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.kvconnect.KVConnect;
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

/*
 * Eigener Dialog mit der Möglichkeit des "Nicht mehr Anzeigen"
*/
public class EHBAInfoDialog extends JDialog
{
  public EHBAInfoDialog()
  {
    initComponents();
  }

  private void initComponents()
  {
    // All dialog text uses the plain version of the JIDE banner title font.
    Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
    
    JLabel titleLabel = new JLabel("eArztbrief signieren", JLabel.CENTER);
    titleLabel.setForeground(Color.WHITE);
    titleLabel.setFont(font);

    JLabel subTitleLabel = new JLabel("Hinweis zur verpflichtenden Verwendung des eHBA", JLabel.CENTER);
    subTitleLabel.setForeground(Color.WHITE);
    subTitleLabel.setFont(font);

    // Title Pane
    JPanel bannerPanel = new JPanel(new MigLayout("fillx"))
    {
      @Override
      protected void paintComponent(Graphics g)
      {
        // The gradient is painted after the normal background, filling the whole panel from the
        // colour returned by getAbasoftRot to a brighter version of it.
        super.paintComponent(g);
        JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), KVConnect.evaClient.getAbasoftRot(), KVConnect.evaClient.getAbasoftRot().brighter(), false);
      }
    };

    JLabel iconLabel = new JLabel();
    iconLabel.setIcon(Icons.getImageIcon("48", "status" , "dialog-information"));

    JLabel dummyLabel = new JLabel();
    dummyLabel.setPreferredSize(new Dimension(48, 48));

    // The icon and an empty 48-pixel label each span two rows at the two ends, gap push moves the
    // empty label to the far right, and wrap ends the first row, so title and subtitle sit centred
    // between equal-width ends.
    bannerPanel.add(iconLabel, "span 1 2");
    bannerPanel.add(titleLabel, "align center");
    bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
    bannerPanel.add(subTitleLabel, "align center");

    // JLabel with Dialog text
    JLabel messageLabel = new JLabel();
    messageLabel.setBackground(new Color(245, 245, 245));
    messageLabel.setOpaque(true);
    messageLabel.setFont(font);
    messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

    final String message = "<html>Für die qualifizierte, elektronische Signatur (QES) eines eArztbriefes<br>"
        + "ist ein <b>elektronischer Heilberufsausweis (eHBA)</b> zu verwenden.<br><br>"
        + "<b>Begründung:</b> Gemäß §291f SGB V fordert der Gesetzgeber die<br>"
        + "Verwendung einer QES, welche mit einem eHBA erzeugt worden ist.<br>"
        + "Durch die Verwendung des eHBA wird eine personenbezogene<br>"
        + "Identifizierung des Senders als Arzt bzw. Psychotherapeut ermöglicht.<br>";
    // message has no closing tag, so it is added here.
    messageLabel.setText(message + "</html>");

    JButton okButton = new JButton(new AbstractActions.AbstractOkAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
	dispose();
      }
    });

    // JCheckBox "Nicht mehr Anzeigen"
    final JCheckBox confirmationCheckBox = new JCheckBox();
    // The action runs on every click, so unticking again stores an empty string; when ticked it
    // sends s ^PRM("KVCONNECT","EABR","EHBA","KEIN_HINWEIS")="X" on KVConnect.uci. Errors are only
    // logged and the checkbox keeps its state.
    confirmationCheckBox.setAction(new AbstractAction()
    {
      {
	putValue(Action.NAME, "Diesen Hinweis nicht mehr anzeigen");
	// The mnemonic D matches the first letter of the label.
	putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
	try
	{
	  String cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"EHBA\",\"KEIN_HINWEIS\")=" + '"' + (confirmationCheckBox.isSelected() ? "X" : "") + '"';
	  KVConnect.evaConnector.executeCommand(KVConnect.uci, cmd);
	}
	catch(RemoteException re)
	{
	  KVConnect.logger.log(Level.WARNING, "Fehler beim Setzen des Parameters 'Hinweis zur verpflichtenden Verwendung des eHBA bei der Signatur unterdrücken'", re);
	}
	catch(MumpsExecuteException ee)
	{
	  KVConnect.logger.log(Level.WARNING, "Fehler beim Setzen des Parameters 'Hinweis zur verpflichtenden Verwendung des eHBA bei der Signatur unterdrücken'", ee);
	}
      }
    });

    confirmationCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
    confirmationCheckBox.setOpaque(true);
    confirmationCheckBox.setBackground(new Color(245, 245, 245));
    confirmationCheckBox.setFont(font);
    confirmationCheckBox.putClientProperty("JComponent.sizeVariant", "large");
    // The box starts unticked each time the dialog opens, whatever was stored before.
    confirmationCheckBox.setSelected(false);

    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.add(messageLabel, BorderLayout.CENTER);
    contentPanel.add(confirmationCheckBox, BorderLayout.SOUTH);

    ButtonPanel buttonPanel = new ButtonPanel();
    buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
    buttonPanel.add(okButton, "AFFIRMATIVE");
    Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonPanel.setBorder(border);

    add(bannerPanel, BorderLayout.NORTH);
    add(contentPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);

    // Enter activates OK through the default button, and the Escape binding below works whenever
    // the dialog window has focus; both dispose the dialog.
    rootPane.setDefaultButton(okButton);
    rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // Escape
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    rootPane.getActionMap().put("ESC", new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
	dispose();
      }
    });

    setTitle("EVA - KV-Connect eArztbrief signieren");
    setResizable(false);
    setModal(true);
    // pack comes before setLocationRelativeTo so the final size is known when centring on the main
    // panel, and because the dialog is modal, setVisible blocks until it is disposed.
    pack();
    setLocationRelativeTo(KVConnect.mainPanel);
    setVisible(true);
  }
}
