/*
 * Plugs the personal-consents overview into the EVA client as a patient-related panel plugin with
 * no menu, bottom panel or dialog. Three calls run in order. init stores the client in a static
 * field and may parse an initial date and time from the parameters. createGUI then builds the
 * viewer from that static client. postShow then opens the matching entry once.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.overview;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.personalconsent.overview.gui.PersonalConsentsViewer;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public final class PersonalConsents implements EVAClientGUIPlugin
{   
    @Override
    public boolean close(boolean autosave)
    {
        // Always returns true, so closing is never held back and the autosave flag has no effect
        // here.
        return true;
    }

    @Override
    public void cleanup()
    {
    }
    
    @Override
    public void save()
    {
    }
    
    @Override
    public JPanel getPanel()
    {
        // Null until createGUI has run.
        return personalConsentsPanel;
    }
    
    @Override
    public JMenu[] getMenu()
    {
        return null;
    }

    @Override
    public JPanel getBottomPanel()
    {
        return null;
    }

    @Override
    public void createGUI() throws Exception
    {
        personalConsentsPanel = new PersonalConsentsViewer(this, evaClient, evaConnector);
    }

    @Override
    public boolean isPatientRelated()
    {
        return true;
    }
    
    private PersonalConsentsViewer personalConsentsPanel;
    /**
     * Static, so the latest init call sets the client for every instance, and createGUI reads it
     * from here.
     */
    private static EVAClientInterface evaClient;
    private EVAConnector evaConnector;
    private Logger logger;
    private String uci, title;
    /**
     * Set from the client's font size factor on each init and readable through the class from
     * anywhere.
     */
    public static float skalierung;
    private String initialDate, initialTime;

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public boolean isDialog()
    {
        return false;
    }

    @Override
    public JDialog getDialog()
    {
        return null;
    }

    @Override
    public void postShow()
    {
        // Opens the entry only when both date and time are non-empty, then clears them so a later
        // postShow does not open it again. personalConsentsPanel must already exist here, so
        // createGUI has to run first.
        if(initialDate != null && !initialDate.isEmpty() && initialTime != null && !initialTime.isEmpty()) {
            personalConsentsPanel.openDPE(initialDate, initialTime);
            initialDate = null;
            initialTime = null;
        }
    }

    @Override
    public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception
    {
        PersonalConsents.evaClient = evaClient;
        title = PersonalConsents.evaClient.getTitleString(isPatientRelated(), getPluginName());
        uci = PersonalConsents.evaClient.getUCI();
        // The connector is taken from the client rather than from the connector argument.
        this.evaConnector = PersonalConsents.evaClient.getEVAConnector();
        skalierung = PersonalConsents.evaClient.getFontSizeFactor();
        // Accepts only the plugin ID, a space, a dash-separated date of four, two and two digits,
        // the ASCII unit separator and a colon-separated time of two, two and two digits. Any
        // other string leaves date and time null. Splitting on the space or separator then yields
        // exactly three parts: ID, date and time.
        if(parameters.matches("PersonalConsents \\d{4}-\\d{2}-\\d{2}\u001f\\d{2}:\\d{2}:\\d{2}")) {
            final String[] parameterArray = parameters.split("[ \u001f]");
            initialDate = parameterArray[1];
            initialTime = parameterArray[2];
        }
    }

    @Override
    public String getID()
    {
        return "PersonalConsents";
    }

    @Override
    public String getPluginName()
    {
        return "Management für Persönliche Erklärungen";
    }
}
