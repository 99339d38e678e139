/*
 * A panel plugin that shows either an AID or an SR graphic panel, depending on whether the init
 * string contains "AID" (tested first) or "SR". init stores the host interface, connector and UCI
 * in static fields and sets a static flag that close clears. isPluginActive therefore reports
 * whether some instance is between init and close. createGUI builds and sizes the panel and closes
 * the plugin at once if the panel has no data. getPanel then returns that same static panel.
 */
package de.dalredor.EVAClient.module.augenmedizin;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.augenmedizin.gui.AIDGrafikMainPanel;
import de.dalredor.EVAClient.module.augenmedizin.gui.SRGrafikMainPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class AugenMedizinPanel implements EVAClientGUIPlugin {

    public static EVAClientInterface evaClientInterface;
    public static EVAConnector evaConnector;
    public static String uci;
    public static long patientID;
    /**
     * This is static, so a later createGUI on any instance replaces the panel that every instance
     * returns from getPanel.
     */
    private static AIDGrafikMainPanel mainPanelAID;
    private static SRGrafikMainPanel mainPanelSR;

    private String parameters;

    /**
     * Shared across instances and read through isPluginActive; it holds the latest value set by
     * init or close.
     */
    final private static AtomicBoolean pluginActive = new AtomicBoolean();
    public final static String PLUGIN_NAME = "AugenMedizinPanel";

    @Override
    public boolean close(boolean _reopen) {
        pluginActive.set(false);
        return true;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void save() {
    }

    @Override
    public JPanel getPanel() {
        if (parameters.contains("AID")) {
            return mainPanelAID;
        } else if (parameters.contains("SR")) {
            return mainPanelSR;
        }
        // Null when the string holds neither marker, or when createGUI has not built the matching
        // panel.
        return null;
    }

    @Override
    public JMenu[] getMenu() {
        return null;
    }

    @Override
    public JPanel getBottomPanel() {
        return null;
    }

    @Override
    public void createGUI() throws Exception {
        if (parameters.contains("AID")) {
            // With a font size factor of 1.25, the panel becomes 250 by 187, because 150 times
            // 1.25 gives 187.5.
            mainPanelAID = new AIDGrafikMainPanel(evaClientInterface, evaConnector);
            // The base size is scaled by the font factor and the result truncated to int.
            mainPanelAID.setSize(new Dimension((int) (200 * evaClientInterface.getFontSizeFactor()), (int) (150 * evaClientInterface.getFontSizeFactor())));
            // A panel without data makes the host close the active plugin right after
            // construction; the panel still stays in the static field.
            if (!mainPanelAID.hasData()) {
                evaClientInterface.closeActivePlugin();
            }
        } else if (parameters.contains("SR")) {
            mainPanelSR = new SRGrafikMainPanel(evaClientInterface, evaConnector);
            mainPanelSR.setSize(new Dimension((int) (200 * evaClientInterface.getFontSizeFactor()), (int) (150 * evaClientInterface.getFontSizeFactor())));
            if (!mainPanelSR.hasData()) {
                evaClientInterface.closeActivePlugin();
            }
        }
    }

    @Override
    public boolean isPatientRelated() {
        return true;
    }

    @Override
    public String getTitle() {
        return evaClientInterface.getTitleString(isPatientRelated(), getPluginName());
    }

    @Override
    public boolean isDialog() {
        return false;
    }

    @Override
    public JDialog getDialog() {
        return null;
    }

    @Override
    public void postShow() {
    }

    @Override
    public void init(EVAClientInterface eva, EVAConnector connector, Logger logger, String URL) throws Exception {
        this.evaClientInterface = eva;
        this.evaConnector = connector;
        evaClientInterface.getTitleString(isPatientRelated(), getPluginName());
        this.uci = evaClientInterface.getUCI();
        pluginActive.set(true);

        // parameters is assigned last, so createGUI and getPanel need init to have completed.
        parameters = URL;
    }

    public static boolean isPluginActive() {
        return pluginActive.get();
    }

    @Override
    public String getID() {
        return "AugenMedizinPanel";
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }
}
