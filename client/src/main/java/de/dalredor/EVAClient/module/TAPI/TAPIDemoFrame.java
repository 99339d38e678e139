/*
 * A non-modal, always-on-top dialog that feeds simulated phone calls into the client's call
 * manager. The call button sends an incoming-call update with a fresh random call ID and the
 * entered numbers. The accept button sends a connected update and the hang-up button a hung-up
 * update, both carrying that same stored ID. Once a call has started, the buttons' enabled states
 * lead the user through that order. Activating the window initializes the call manager if it is
 * not yet ready.
 */
package de.dalredor.EVAClient.module.TAPI;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.tapi.core.TAPICallManager;
import de.dalredor.EVAClient.tapi.core.TAPICallUpdate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog zum Simulieren von Telefon-Anrufen
 */
public class TAPIDemoFrame extends JDialog implements ActionListener {

    private final EVAClient evaClient;
    private final ConfigurableObject tapiSettings;
    private final TAPICallManager tapiCallManager;

    private final JButton btnAnrufen;
    private final JTextField txtAnrufNach;
    private final JTextField txtAnrufVon;
    private final JButton btnAnnehmen;
    private final JButton btnAuflegen;
    private final JLabel infoLabel;

    private final Random random = new Random(System.nanoTime());
    /**
     * ID of the simulated call in progress. It is set on each press of the call button and reused
     * by the accept and hang-up updates, which lets the manager match them to that call.
     */
    private int callid;

    public TAPIDemoFrame(EVAClient evaClient, 
                         ConfigurableObject tapiSettings) {

        this.evaClient = evaClient;
        this.tapiSettings = tapiSettings;
        // Cast to the concrete type, which throws ClassCastException if the client returns another
        // implementation.
        tapiCallManager = (TAPICallManager) evaClient.getTAPICallManager();

        txtAnrufVon = new JTextField();
        txtAnrufVon.setText("01234 567890 0");
        txtAnrufVon.setColumns(10);

        JLabel lblAnrufVon = new JLabel("Anruf von:");
        lblAnrufVon.setDisplayedMnemonic('V');
        lblAnrufVon.setLabelFor(txtAnrufVon);

        txtAnrufNach = new JTextField();
        txtAnrufNach.setText("20");
        txtAnrufNach.setColumns(10);

        JLabel lblAnrufNach = new JLabel("Anruf nach:");
        lblAnrufNach.setDisplayedMnemonic('N');
        lblAnrufNach.setLabelFor(txtAnrufNach);

        //Info Text
        infoLabel = new JLabel("@");
        // The "@" gives the label a line of text so its preferred height can be measured. Its
        // width is then fixed to the sample sentence, so pack makes the dialog wide enough for
        // long numbers, and afterwards the text is cleared.
        FontMetrics fm = infoLabel.getFontMetrics(infoLabel.getFont());
        infoLabel.setPreferredSize(new Dimension(fm.stringWidth("Anruf von 0491234567890 nach 04912345678901"), infoLabel.getPreferredSize().height));
        infoLabel.setText("");

        JPanel mainPanel = new JPanel (new MigLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));        
        mainPanel.add(lblAnrufVon);
        mainPanel.add(txtAnrufVon, "wrap");
        mainPanel.add(lblAnrufNach);
        mainPanel.add(txtAnrufNach, "wrap");
        mainPanel.add(infoLabel, "span, growx, wrap");
        mainPanel.add(new JSeparator(), "span, growx, wrap");

        JPanel buttonPanel = new JPanel();
                
        btnAnrufen = new JButton("Anrufen");
        btnAnrufen.setMnemonic('A');
        buttonPanel.add(btnAnrufen);
        btnAnrufen.addActionListener(this);

        btnAnnehmen = new JButton("Annehmen");
        btnAnnehmen.setMnemonic('H');
        buttonPanel.add(btnAnnehmen);
        btnAnnehmen.addActionListener(this);

        btnAuflegen = new JButton("Auflegen");
        btnAuflegen.setMnemonic('L');
        buttonPanel.add(btnAuflegen);
        btnAuflegen.addActionListener(this);

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        add (buttonPanel, BorderLayout.SOUTH);

        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        // With an empty UCI the title begins with EVA; otherwise it begins with the UCI.
        setTitle((evaClient.getUCI().isEmpty() ? "EVA" : evaClient.getUCI()) + " - Telefon-Anrufe simulieren");

        setModal(false);
        setResizable(false);
        setAlwaysOnTop(true);
        
        //Dialog in Standardgröße setzen (berechnet nach den Komponenten)
        pack();

        // Readiness is checked on every activation, so a manager that is not ready is initialized
        // again with the settings and the server IP, and the status panel is rebuilt.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                if (!tapiCallManager.isReady()) {
                    tapiCallManager.initialize(tapiSettings, evaClient.getRealServerIP());
                    evaClient.assembleRightStatusPanel(true);
                }
            }

            @Override
            public void windowClosing(WindowEvent e) {
                //Verbindung beenden
               if (!tapiCallManager.isReady()) {
                   tapiCallManager.releaseLock();
                   evaClient.assembleRightStatusPanel(false);
               }
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(btnAnrufen)) {

            txtAnrufVon.setEnabled(false);
            txtAnrufNach.setEnabled(false);
            btnAnrufen.setEnabled(false);
            btnAnnehmen.setEnabled(true);
            btnAuflegen.setEnabled(true);

            //Zufällige Call-ID ab 100
            do {
                // nextInt covers the whole int range, about half of it negative, so the loop draws
                // again until the value is at least 100. IDs therefore lie between 100 and
                // Integer.MAX_VALUE.
                callid = random.nextInt();
            } while (callid < 100);

			// The incoming-call prefix takes precedence, and the general dial prefix is used only
			// when it is empty.
			String dialPrefix = tapiCallManager.getDialPrefixIncomingCall();
			if (dialPrefix.isEmpty()) {
				dialPrefix = tapiCallManager.getDialPrefix();
			}

            //Anruf starten
            TAPICallUpdate tapiCallUpdate = new TAPICallUpdate(callid,
                    2, //eingehender Anruf
                    0,
                    4,
                    (dialPrefix + txtAnrufVon.getText()).replaceAll("\\D", ""), //Nur Ziffern herausfiltern
                    txtAnrufNach.getText().replaceAll("\\D", ""));

            // The label shows the filtered numbers. With the default entries and a prefix of "0",
            // "0" + "01234 567890 0" becomes 0012345678900, and "20" stays 20.
            infoLabel.setText("Anruf von " + tapiCallUpdate.getSrcPhoneNumber() + " nach " + tapiCallUpdate.getDstPhoneNumber());            
            tapiCallManager.performUpdate(tapiCallUpdate);

        } else if (e.getSource().equals(btnAnnehmen)) {
            btnAnrufen.setEnabled(false);
            btnAnnehmen.setEnabled(false);
            btnAuflegen.setEnabled(true);
            // This update carries empty numbers, so only the stored callid links it to the call
            // that was started.
            tapiCallManager.performUpdate(new TAPICallUpdate(callid,
                    256, //verbunden
                    0,
                    4,
                    "",
                    ""));
        } else if (e.getSource().equals(btnAuflegen)) {
            // Hanging up restores the starting state, so the next press of the call button draws a
            // new ID.
            txtAnrufVon.setEnabled(true);
            txtAnrufNach.setEnabled(true);
            btnAnrufen.setEnabled(true);
            btnAnnehmen.setEnabled(false);
            btnAuflegen.setEnabled(false);

            infoLabel.setText(null);
            
            tapiCallManager.performUpdate(new TAPICallUpdate(callid,
                    1, //aufgelegt
                    0,
                    4,
                    "",
                    ""));
        }
    }
}
