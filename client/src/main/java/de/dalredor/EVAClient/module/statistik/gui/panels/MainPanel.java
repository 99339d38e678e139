/*
 * Lays out the statistics module as a collapsible west sidebar next to a center panel, using
 * JideBorderLayout. Both child panels are kept in static fields, so other classes, such as
 * ChartPanel's delete action, can reach the center panel without a reference to this instance.
 */
package de.dalredor.EVAClient.module.statistik.gui.panels;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Main panel of the statistics module;
 * contains the WestSidePanel and the CenterPanel.
 */
public class MainPanel extends JPanel {

    private final EVAClientInterface evaClient;
    /**
     * These are static, so constructing another MainPanel overwrites both references for every
     * caller.
     */
    public static WestSidePanel westSidePanel;
    public static CenterPanel centerPanel;

    public MainPanel(Statistik statistik, EVAClientInterface evaClient, EVAConnector evaConnector)
            throws RemoteException, MumpsExecuteException {
        this.evaClient = evaClient;

        setLayout(new JideBorderLayout());

        westSidePanel = new WestSidePanel(evaClient, evaConnector);
        add(westSidePanel, BorderLayout.WEST);
        setBackground(Constants.GREY_COLOR);
        setBorder(BorderFactory.createLineBorder(Constants.SIDEBAR_BACKGOUND_COLOR));

        centerPanel = new CenterPanel(evaClient, evaConnector);
        add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * Returns null until a MainPanel has been constructed, and afterwards returns the center panel
     * of the most recent one.
     */
    public static CenterPanel getCenterPanel() {
        return centerPanel;
    }
}
