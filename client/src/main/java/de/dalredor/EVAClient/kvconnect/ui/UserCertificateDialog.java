/*
 * Modal dialog that tells the user how long their KV-Connect user certificate stays valid and how
 * to renew it. The constructor calls initComponents, which reads the expiry date from a MUMPS
 * global through KVConnect.evaConnector. It then builds a colored banner, an HTML message chosen
 * by the days left and by audit mode, and a button row, then packs and shows the dialog. The
 * dialog is modal and shown from inside the constructor, so constructing it blocks until the
 * dialog is closed. If the expiry date cannot be read, the constructor returns without building or
 * showing anything.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.keystoremanager.ui.KeyStoreManager;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class UserCertificateDialog extends JDialog {
    
    /**
     * Set to this dialog during construction; used only as the parent window for the Keystore
     * Manager.
     */
    private UserCertificateDialog instance;
    /**
     * Kept as a field so its own action can disable it and getKeyStoreManagerButton can return it.
     */
    private JButton showKSMButton;

    
    public UserCertificateDialog(String uci, String user, int userCertificateDaysLeft) {
        super();
        // The field belongs to the new object, so it is always null here and is set to this.
        if (instance == null) instance = this;
        // initComponents ends with setVisible(true) on a modal dialog, so this call returns only
        // after the dialog is disposed, or at once if the date lookup failed.
        initComponents (uci, user, userCertificateDaysLeft);
    }

    
    private void initComponents(String uci, String user, int userCertificateDaysLeft) {
        
        // HOROLOG-Datum des Zertifikats ins Java-Datum wandeln
        Date date = null;
        try {
            // Anführungszeichen im Benutzernamen für das MUMPS-Stringliteral verdoppeln
            String cmd = "w $G(^PRM(\"KVCONNECT\",\"ZERTIFIKAT\",\"USER\",\""+user.toUpperCase().replace("\"", "\"\"")+"\",\"validTo\"))";
            String datum = KVConnect.evaConnector.executeCommand(KVConnect.uci, cmd);
            if (datum.isEmpty())
                throw new MumpsExecuteException(); /* Zertifikatsdauer muss im User-Parameter abgelegt sein! */
            // The stored value is a HOROLOG date that MumpsHelper converts into a Calendar.
            date = MumpsHelper.getCalendarFromHorolog(datum).getTime();
        } catch (RemoteException | MumpsExecuteException e) {
            KVConnect.logger.log(Level.WARNING, "Fehler beim Abfragen des Parameters 'KV-Connect-Benutzerzertifikat gültig bis'", e);
            // On this path no component is added and setVisible is never called.
            return;
        }
        
        
        // The banner title font, in plain style, is reused for both banner labels and the message.
        Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
        
        JLabel titleLabel = new JLabel("", SwingConstants.CENTER);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(font);
        
        JLabel subTitleLabel = new JLabel("Gültigkeitsprüfung des Benutzerzertifikats von " + user, SwingConstants.CENTER);
        subTitleLabel.setForeground(Color.WHITE);
        subTitleLabel.setFont(font);
        

        // super.paintComponent runs first, then the gradient covers the whole panel; the child
        // labels are painted afterwards and stay on top.
        JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // fill background
                JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(this.getWidth(), this.getHeight()), KVConnect.evaClient.getAbasoftRot(), KVConnect.evaClient.getAbasoftRot().brighter(), false);
            }
        };

        JLabel iconLabel = new JLabel();
        // More than 30 days shows the information icon, 30 or fewer the warning icon; 31 days
        // shows information, 30 shows a warning.
        iconLabel.setIcon(userCertificateDaysLeft > 30 ? Icons.getImageIcon("48", "status", "dialog-information") : Icons.getImageIcon("48", "status", "dialog-warning"));
        JLabel dummyLabel = new JLabel();
        // An empty 48x48 cell on the right mirrors the 48-pixel icon on the left, so the centered
        // titles stay centered across the banner.
        dummyLabel.setPreferredSize(new Dimension(48, 48));
        
        // The icon and the spacer each span two rows; wrap after the spacer moves the subtitle to
        // the second row.
        bannerPanel.add(iconLabel, "span 1 2");
        bannerPanel.add(titleLabel, "align center");
        bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
        bannerPanel.add(subTitleLabel, "align center");
        
        
        JLabel messageLabel = new JLabel();
        messageLabel.setBackground(new Color(245, 245, 245));
        messageLabel.setOpaque(true);
        messageLabel.setFont(font);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        String message = "<html>Für den verschlüsselten und signierten Versand und Empfang der<br>KV-Connect Nachrichten wird ein so genanntes Benutzerzertifikat benötigt.<br>Die Gültigkeit des Benutzerzertifikats ist derzeit auf maximal 3 Jahre begrenzt.<br>Mit einem ungültigen Zertifikat können Sie keine Nachrichten versenden und Ihren<br>Kommunikationspartnern ist es nicht möglich, Ihnen Nachrichten zu senden.<br><br>";
        
        // date is set here, because a failed lookup returned earlier.
        String dateStr = new SimpleDateFormat("dd.MM.yyyy").format(date);
        // Zero or negative days means expired and logs SEVERE. One day reads morgen; otherwise the
        // count is shown, logged at WARNING below 8 days and INFO from 8 on. For example, 5 days
        // gives the warning icon, a WARNING log and "in 5 Tagen".
        if (userCertificateDaysLeft < 1) {
            message += "Die Gültigkeitsdauer des Zertifikats ist am <b>"+dateStr+" abgelaufen</b>.<br><b>Bitte erneuern Sie umgehend das Zertifikat</b>.<br><br>";
            KVConnect.logger.log(Level.SEVERE, "Die Gültigkeitsdauer des KVC-Benutzerzertifikats von "+user+" ist am "+dateStr+" abgelaufen");
        }
        else {
            message += "Die Gültigkeit des Zertifikats endet " + (userCertificateDaysLeft == 1 ? "<b>morgen</b>" : "in <b>"+userCertificateDaysLeft+" Tagen</b>") + " am "+dateStr+".<br>Bitte erneuern Sie das Zertifikat rechtzeitig <b>vor</b> dem Ablauf der Gültigkeit.<br>"
                + "<br>Falls Sie das Zertifikat jetzt erneuern möchten und aktuell Nachrichten versendet<br>werden sollen, erneuern Sie das Zertifikat <b>vor</b> dem Versand dieser Nachrichten.<br>Andernfalls besteht die Möglichkeit, dass die Empfänger die Signatur der Nachrichten<br>als fehlerhaft erkennen und den Empfang der Nachrichten ablehnen.<br><br>";
            KVConnect.logger.log(userCertificateDaysLeft < 8 ? Level.WARNING : Level.INFO, "Die Gültigkeit des KVC Benutzerzertifikats endet in "+userCertificateDaysLeft+" Tagen am "+dateStr);
        }
        // Read once and captured by the button actions below, so the instructions, the URL opened
        // and the Keystore Manager button all follow the same mode.
        boolean isAuditMode = KVConnect.isAuditMode();
        if (isAuditMode)
            message += "Zum Erneuern des Zertifikats klicken Sie bitte auf <b>Zertifikat verwalten</b> und melden sich<br>an der <b>EVABox</b> an. Klicken Sie auf <b>KV-Connect</b> und dann auf <b>Konfigurationswebseite</b>.<br>Melden Sie sich am KV-Connect Client mit ihrem Benutzernamen und Passwort an.<br>";
        else
            message += "Zum Erneuern des Zertifikats klicken Sie bitte auf <b>Zertifikat verwalten</b> und<br>melden sich am <b>KV-Connect Client</b> mit ihrem Benutzernamen und Passwort an.<br>";
        message += "In der KV-Connect Benutzerkonfiguration klicken Sie auf <b>Zertifikat erstellen und</b><br>folgen den dort angezeigen Anweisungen.";

        messageLabel.setText(message + "</html>");
        
        
        final JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UserCertificateDialog.this.dispose();
            }
        });
        
        JButton showKvcButton = new JButton(new AbstractAction() {
            {
                putValue(Action.NAME, "Zertifikat verwalten");
                putValue(Action.MNEMONIC_KEY, (int) 'Z');
                putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "view-certificate"));
                putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "view-certificate"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                
                String url;
                // Audit mode opens the plain HTTP login page of the destination; otherwise the
                // HTTPS page on port 9443 is opened.
                if (isAuditMode) {
                    url = "http://" + KVConnect.destination + "/login.php";
                }
                else {
                    url = "https://" + KVConnect.destination + ":9443/kvconnect/";
                }
                
                EVAClientHelper.showFile(url, "", KVConnect.logger);
                // After the page is opened, the user is logged out of the login service and the
                // dialog closes.
                KVConnect.loginService.logout();
                UserCertificateDialog.this.dispose();
            }
        });
        
        // Button "Keystore Manager"
        showKSMButton = new JButton(new AbstractAction() {
            {
                putValue(Action.NAME, "Keystore Manager");
                putValue(Action.MNEMONIC_KEY, (int) 'K');
                putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("medical", "Drugstore"));
                putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("medical", "Drugstore"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Acts only in audit mode, the only case in which the button is added. It disables
                // itself so a second click cannot open another Keystore Manager, and nothing in
                // this class enables it again.
                if (isAuditMode) {
                    showKSMButton.setEnabled(false);
                    EVAConnector evaConnector = KVConnect.evaConnector;
                    String uci = KVConnect.uci;
                    // The dialog returned by getParentInstance becomes the parent window of a 1000
                    // by 500 Keystore Manager.
                    KeyStoreManager keyStoreManager = new KeyStoreManager(UserCertificateDialog.this.getParentInstance(), new Dimension(1000, 500), evaConnector, uci);
                    keyStoreManager.setVisible(true);
                }
            }
        });
        
        // Buttons
        ButtonPanel buttonPanel = new ButtonPanel();
        // Buttons are placed by role in the order ACO, so OK comes before the cancel-role buttons.
        buttonPanel.setButtonOrder("ACO");
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.add(showKvcButton, ButtonPanel.CANCEL_BUTTON);
        
        if(isAuditMode){
            buttonPanel.add(showKSMButton, ButtonPanel.CANCEL_BUTTON);
        }

        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);
        
        
        this.add(bannerPanel, BorderLayout.NORTH);
        this.add(messageLabel , BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.SOUTH);
        
        // With an expired certificate, Enter triggers Zertifikat verwalten instead of OK.
        this.getRootPane().setDefaultButton(userCertificateDaysLeft < 1 ? showKvcButton : okButton);
        this.getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Escape is bound for the whole window and disposes the dialog just like OK.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", new AbstractAction(){
            public void actionPerformed( ActionEvent evt ) {
                UserCertificateDialog.this.dispose();
            }
        });
        
        setTitle(uci + " - KV-Connect-Benutzerzertifikat " + user);
        setResizable(false);
        // Modality is set before setVisible, so the setVisible call at the end blocks until the
        // dialog is disposed.
        setModal(true);
        pack();
        setLocationRelativeTo(KVConnect.mainPanel);

        this.setVisible(true);
        
      }
    
    // Methode um Button adressieren zu können
    public JButton getKeyStoreManagerButton(){   
        // The button is part of the layout only in audit mode.
        return this.showKSMButton;
    }
    
    // Liefert diese Dialoginstanz als Parent für den Keystore Manager
    private UserCertificateDialog getParentInstance(){  
        return instance;
    }

}
