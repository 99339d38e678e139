/*
 * A minimal plugin for the host GUI. Apart from init, every method returns a constant or a fresh
 * empty panel, or does nothing. init asks the desktop to open a fixed web address in the default
 * browser. Since isDialog returns false and getDialog returns null, the host is told to treat this
 * plugin as a panel, not a dialog.
 */
package de.dalredor.EVAClient.module.app;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class App implements EVAClientGUIPlugin {

    public App() {
    }

    public boolean close(boolean autosave) {
        return true;
    }

    public void cleanup() {
    }

    public void save() {
    }

    public JPanel getPanel() {
        return new JPanel();
    }

    public JMenu[] getMenu() {
        // The array has five slots and all of them hold null, because none are ever filled.
        return new JMenu[5];
    }

    public JPanel getBottomPanel() {
        return new JPanel();
    }

    public void createGUI() throws Exception {
    }

    public boolean isPatientRelated() {
        return true;
    }

    public String getTitle() {
        return "";
    }

    public boolean isDialog() {
        return false;
    }

    @Override
    public JDialog getDialog() {
        return null;
    }

    public void postShow() {
    }

    public void init(EVAClientInterface eva, EVAConnector connector, Logger logger, String URL) throws Exception {
        try {
            // If the address cannot be parsed or the browser cannot be launched, the failure is
            // logged at SEVERE level and swallowed, so init does not throw it.
            Desktop.getDesktop().browse(new URI("http://google.com/"));
        } catch (URISyntaxException | IOException ex) {
            Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public String getID() {
        return "APP";
    }

    @Override
    public String getPluginName() {
        return "APP";
    }
}
