/*
 * Connects the emergency data overview to the host client as a patient-related panel plugin. It is
 * not a dialog and has no menu. init stores the client, title, connector and font scale. It may
 * also pull an initial record date and time out of the parameter string. createGUI then builds the
 * viewer from that stored client and connector, so it must run after init. postShow uses the
 * viewer, so it must run after createGUI; it opens the initial record once, if one was given.
 * close always reports success, and save and cleanup do nothing.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesViewer;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Plugin-Einstiegsklasse des Notfalldatenmanagements
 */
public final class Emergencies implements EVAClientGUIPlugin {

    /**
     * Created only in createGUI, so getPanel returns null and postShow cannot open a record before
     * createGUI has run.
     */
    private EmergenciesViewer       notfallDatensatzPanel;
    /**
     * Static, so every instance of this plugin shares the client most recently passed to init.
     */
    private static EVAClientInterface   evaClient;
    private EVAConnector            evaConnector;
    private Logger                  logger;
    private String                  uci;
    private String                  title;
    /**
     * Public static font size factor copied from the client in init, readable by other classes
     * without a plugin instance.
     */
    public static float             skalierung;
    /**
     * initialDate and initialTime are filled by init only when the parameter string matches, and
     * postShow consumes and clears them.
     */
    private String                  initialDate;
    private String                  initialTime;

    @Override
    public boolean close(boolean autosave) {
        return true;
    }

    @Override
    public void cleanup() {
        // Diese Funktion wird derzeit nicht nötig
    }

    @Override
    public void save() {
        // Diese Funktion wird derzeit nicht nötig
    }

    @Override
    public JPanel getPanel() {
        return notfallDatensatzPanel;
    }

    @Override
    public JMenu[] getMenu() {
        // Wird für diese Version nicht verwendet
        return null;
    }

    @Override
    public JPanel getBottomPanel() {
        // Dieser Pfad wird nicht in Anspruch genommen. Siehe getPanel().
        return null;
    }

    @Override
    public void createGUI() throws Exception {
        // Erzeugt das NotfallDatensatzPanel
        notfallDatensatzPanel = new EmergenciesViewer(this, evaClient, evaConnector);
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
        // Both parts must be present and non-empty; a date without a time opens nothing.
        if(initialDate != null && !initialDate.isEmpty() && initialTime != null && !initialTime.isEmpty()) {
            notfallDatensatzPanel.openNotfalldatensatz(initialDate, initialTime);
            // Cleared after use so that a later postShow call does not reopen the same record.
            initialDate = null;
            initialTime = null;
        }
    }

    @Override
    public void init(EVAClientInterface client, EVAConnector connector, Logger evaLogger, String parameters) throws Exception {
        evaClient = client;
        // The title is built from the patient-related flag and the plugin name.
        title = evaClient.getTitleString(isPatientRelated(), getPluginName());
        uci = evaClient.getUCI();
        // The connector is taken from the client rather than from the connector argument.
        evaConnector = evaClient.getEVAConnector();

        skalierung = evaClient.getFontSizeFactor();

        // Accepts only the exact form "<ID> YYYY-MM-DD<unit separator>hh:mm:ss", where the
        // separator is the control character U+001F; any other parameter string leaves no initial
        // record.
        if(parameters.matches(getID() + " \\d{4}-\\d{2}-\\d{2}\u001F\\d{2}:\\d{2}:\\d{2}")) {
            // Splitting on a space or U+001F yields three parts: the ID, the date and the time, so
            // indexes 1 and 2 are safe after the match above.
            String[] parameterArray = parameters.split("[ \u001F]");
            initialDate = parameterArray[1];
            initialTime = parameterArray[2];
        }
    }

    @Override
    public String getID() {
        return "Emergencies";
    }

    @Override
    public String getPluginName() {
        return "Notfalldatenmanagement";
    }
}
