package de.dalredor.EVAClient.kvconnect.ui;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.kvconnect.KVConnect;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class InfoDialog extends JDialog
{
    public InfoDialog(Component parent, String title)
    {
        initComponents(parent, title);
    }

    private void initComponents(Component parent, String title)
    {
        // The same action closes the dialog from the OK button and from the Escape key binding.
        Action exitAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                dispose();
            }
        };

        JLabel abaIconLabel = new JLabel(Icons.getImageIcon("", "", "abasoftlogo"));
        JLabel titleLabel = new JLabel(title);
        // Scales the 20pt title by the client's font size factor, truncated to int. For example,
        // 1.25 gives 25 and 1.1 gives 22.
        titleLabel.setFont(new Font("Dialog", Font.BOLD, (int)(20 * KVConnect.evaClient.getFontSizeFactor())));
        JLabel versionLabel = new JLabel("Version " + KVConnect.evaClient.getVersion());
        JLabel copyrightLabel = new JLabel(KVConnect.evaClient.getCopyright());
        JButton okButton = new JButton("OK");
        okButton.setMnemonic(KeyEvent.VK_O);
        okButton.setIcon(Icons.getSmallImageIcon("actions", "dialog-ok"));
        okButton.addActionListener(exitAction);

        // Lays out two columns 10px apart: bold service name, then the supported direction.
        JPanel servicePanel = new JPanel(new MigLayout("insets 0", "[]10[]", ""));
        servicePanel.setBackground(Color.WHITE);
        servicePanel.add(new JLabel("<html><b>1-Click-Abrechnung</b></html>"), "");
        servicePanel.add(new JLabel("Versand und Empfang"), "wrap");
        servicePanel.add(new JLabel("<html><b>eArztbrief</b></html>"), "");
        servicePanel.add(new JLabel("Versand und Empfang"), "wrap");
        servicePanel.add(new JLabel("<html><b>Dale-UV</b></html>"), "");
        servicePanel.add(new JLabel("Versand und Empfang"), "wrap");
        servicePanel.add(new JLabel("<html><b>eDMP</b></html>"), "");
        servicePanel.add(new JLabel("Versand und Empfang"), "wrap");
        servicePanel.add(new JLabel("<html><b>abD-eHKS</b></html>"), "");
        servicePanel.add(new JLabel("Versand und Empfang"), "wrap");
        servicePanel.add(new JLabel("<html><b>LDT-Befund</b></html>"), "");
        servicePanel.add(new JLabel("Versand und Empfang"), "wrap");
        servicePanel.add(new JLabel("<html><b>eNachricht</b></html>"), "");
        servicePanel.add(new JLabel("Empfang"), "wrap");

        JPanel infoPanel = new JPanel(new MigLayout("", "[]10[]", ""));
        infoPanel.setBackground(Color.WHITE);
        infoPanel.add(titleLabel, "wrap");
        infoPanel.add(versionLabel, "wrap");
        infoPanel.add(copyrightLabel, "wrap 10");
        infoPanel.add(new JSeparator(), "span, growx, wrap 10");
        infoPanel.add(new JLabel("Die folgenden KV-Connect Dienste werden unterstützt:"), "wrap 10");
        infoPanel.add(servicePanel, "split 2");

        // With nogrid and fillx the OK button can sit centred below a full-width separator.
        JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPanel.setBackground(Color.WHITE);
        buttonPanel.add(new JSeparator(), "span, growx, wrap, gapbottom 5");
        buttonPanel.add(okButton, "center");

        this.setTitle(title + " - Informationen");
        this.setIconImage(Icons.getImageIcon("16", "status", "dialog-information").getImage());
        this.setModal(true);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setLayout(new MigLayout());
        this.setResizable(false);
        this.getContentPane().setBackground(Color.WHITE);

        // The info and button panels are docked north and south, with the separator and logo
        // placed between them.
        this.add(infoPanel, "north");
        this.add(new JSeparator(), "span, growx, wrap, gaptop 5, gapbottom 5");
        this.add(abaIconLabel, "center, wrap");
        this.add(buttonPanel, "south");

        this.rootPane.setBackground(Color.WHITE);
        this.rootPane.setDefaultButton(okButton);
        this.rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Binding in WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever component has
        // focus.
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        this.rootPane.getActionMap().put("ESC", exitAction);

        // pack must run before setLocationRelativeTo so the final size is known when centring on
        // the parent.
        this.pack();

        this.setLocationRelativeTo(parent);

        // Focus is requested before setVisible because, for a modal dialog, that call does not
        // return until the dialog is closed.
        okButton.requestFocusInWindow();
        this.setVisible(true);
    }
}
