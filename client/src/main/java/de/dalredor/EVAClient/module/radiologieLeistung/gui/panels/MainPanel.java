/*
 * Builds the module's main view: a side panel in the west, and a center panel holding an RLPanel
 * with a patient header above it when a patient is open. The two Sidebar buttons replace the
 * RLPanel with a new one in "RL" or "KRL" mode and highlight the active button. The panels are
 * kept in static fields, so each new MainPanel overwrites the references that other code reads.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.panels;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.EvaPatientenKopf;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.dialogs.ChooseQuarterDialog;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Main Panel of this module. 
 * 
 */
public class MainPanel extends JPanel{
    
    private final EVAClientInterface evaClient;
    public static WestSidePanel westSidePanel;
    public static JPanel centerPanel;
    /**
     * The current table panel; each sidebar switch replaces it with a new instance rather than
     * reusing it.
     */
    public static RLPanel rlPanel;
    public static EvaPatientenKopf patientenKopf;

    /**
     * Constructor.
     * @param radiologieLeistung
     * @param evaClient
     * @throws RemoteException
     * @throws MumpsExecuteException 
     */
    public MainPanel(RadiologieLeistung radiologieLeistung, EVAClientInterface evaClient) throws RemoteException, MumpsExecuteException {
        this.evaClient = evaClient;
        initComponents();
    }

    /**
     * Inits the gui elements & there event listeners.
     */
    private void initComponents() {
        setLayout(new JideBorderLayout());
        centerPanel = new JPanel(new JideBorderLayout());
        westSidePanel = new WestSidePanel(evaClient);
        add(westSidePanel, BorderLayout.WEST);
        setBackground(Constants.GREY_COLOR);
        setBorder(BorderFactory.createLineBorder(Constants.SIDEBAR_BACKGOUND_COLOR));
        rlPanel = new RLPanel(evaClient, "RL");
        // The patient header is shown only when the client has a patient ID above zero.
        if (evaClient.getPatientID() > 0) {
            patientenKopf = new EvaPatientenKopf(evaClient);
            centerPanel.add(patientenKopf, BorderLayout.NORTH);
        }
        centerPanel.add(rlPanel, BorderLayout.CENTER);
        // The RL view starts with an empty quarter.
        rlPanel.showTable("");
        add(centerPanel, BorderLayout.CENTER);
        
        // EvenListeners
        Sidebar.rlButton.addActionListener((e)->{
            // The old panel is removed before the new one is added, and revalidate and repaint
            // make the swap visible.
            centerPanel.remove(rlPanel);
            rlPanel = new RLPanel(evaClient, "RL");
            centerPanel.add(rlPanel, BorderLayout.CENTER);
            rlPanel.showTable("");
            centerPanel.revalidate();
            centerPanel.repaint();
            Sidebar.rlButton.setForeground(Constants.GREEN_TITLE_COLOR);
            Sidebar.krlButton.setForeground(Color.WHITE);
        });
        Sidebar.krlButton.addActionListener((e)->{
            String quarter = "";
            // Without an open patient, a quarter must be chosen first, and null from the dialog
            // aborts, leaving the current view as it was; with a patient, the quarter stays empty.
            if (evaClient.getPatientID() <= 0) {
                quarter = new ChooseQuarterDialog(evaClient).showDialog();
                if (quarter == null) {
                    return;
                }
            }
            centerPanel.remove(rlPanel);
            rlPanel = new RLPanel(evaClient, "KRL");
            centerPanel.add(rlPanel, BorderLayout.CENTER);
            rlPanel.showTable(quarter);
            centerPanel.revalidate();
            centerPanel.repaint();
            // Green marks the active view and white the other.
            Sidebar.krlButton.setForeground(Constants.GREEN_TITLE_COLOR);
            Sidebar.rlButton.setForeground(Color.WHITE);
        });
    }
}
