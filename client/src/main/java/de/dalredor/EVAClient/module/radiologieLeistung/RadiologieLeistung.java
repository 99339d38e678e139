/*
 * Plugs the radiology-services module into the client. init checks that login has finished, keeps
 * the connector, logger, session namespace and scaling factor, and sets the documentation
 * abbreviation in the MUMPS session. createGUI then builds the main panel, and postShow opens the
 * sidebar panels and moves focus to the table. The client reference and scaling factor are static,
 * so every instance and the dialogs read the values left by the most recent init.
 */
package de.dalredor.EVAClient.module.radiologieLeistung;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.panels.Sidebar;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class RadiologieLeistung implements EVAClientGUIPlugin {

    /**
     * Static and set by init, so other classes of the module can reach the client without holding
     * this instance.
     */
    public static EVAClientInterface evaClient;
    private EVAConnector connector;
    private Logger logger;
    private MainPanel mainPanel;
    private String uci;
    private String title;
    /**
     * Font size factor of the client, copied in init; the dialogs multiply their pixel sizes by it
     * and see 0 until init has run.
     */
    public static float skalierung;

    @Override
    public boolean close(boolean autosave) {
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
        return mainPanel;
    }

    @Override
    public JMenu[] getMenu() {
        return new JMenu[0];
    }

    @Override
    public JPanel getBottomPanel() {
        return new JPanel();
    }

    @Override
    public void createGUI() throws Exception {
        mainPanel = new MainPanel(this, evaClient);
    }

    @Override
    public boolean isPatientRelated() {
        return true;
    }

    @Override
    public String getTitle() {
        return title;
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
        String seitenLeisteEinklappen = "";
        // For EIO 7 this builds W $G(^RLPRM("BSPRM","SEILEI",7)), which writes the workplace
        // value, or an empty string when that node is undefined.
        String command = "W $G(^RLPRM(\"BSPRM\",\"SEILEI\",".concat(String.valueOf(evaClient.getEIO()).concat("))"));
        try {
            seitenLeisteEinklappen = connector.executeCommand(uci, command);
        } catch (RemoteException | MumpsExecuteException ex) {
            // On failure the value stays the empty string, which is not "J", so the west panel
            // ends up expanded.
            logger.log(Level.SEVERE, null, ex);
        }

        // Only the exact answer "J" keeps the west side panel collapsed; any other value,
        // including empty, expands it.
        if (!seitenLeisteEinklappen.equals("J")) {
            MainPanel.westSidePanel.collapse(false);
        }

        Sidebar.radiologieLeistung.collapse(false);
        Sidebar.rlButton.setForeground(Constants.GREEN_TITLE_COLOR);
        MainPanel.rlPanel.changeFocusToTable();
    }

    @Override
    public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception {
        RadiologieLeistung.evaClient = evaClient;
        this.connector = connector;
        this.logger = logger;
        this.title = RadiologieLeistung.evaClient.getTitleString(this.isPatientRelated(), this.getPluginName());
        // A missing or empty namespace, or an EIO of zero or below, means login is not complete;
        // throwing here stops the plugin before any MUMPS command is sent.
        if (RadiologieLeistung.evaClient.getUCI() == null
                || RadiologieLeistung.evaClient.getUCI().isEmpty() || RadiologieLeistung.evaClient.getEIO() <= 0) {
            throw new MumpsExecuteException("Login-Vorgang noch nicht abgeschlossen, bitte erst danach in das Nachrichtenmodul wechseln!");
        }
        this.uci = RadiologieLeistung.evaClient.getUCI();

        // Quotes in the abbreviation are escaped first so the value stays inside the MUMPS string
        // literal; EKD then stays set in the session for later commands.
        String command = "S EKD=\"".concat(MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()).concat("\""));
        this.connector.executeCommand(uci, command);
        skalierung = RadiologieLeistung.evaClient.getFontSizeFactor();
    }

    @Override
    public String getID() {
        return "Radiologieleistung";
    }

    @Override
    public String getPluginName() {
        return "Radiologieleistung";
    }
}
