package de.dalredor.EVAClient.module.ets.abrechnungsinformation;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.BillingInformationViewer;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Plugin for the billing information tab. init must run before createGUI, because the viewer is
 * built from the connector and client stored there.
 */
public final class BillingInformation implements EVAClientGUIPlugin {

    /**
     * Static field, shared by all instances. Each init call overwrites it for every instance.
     */
    public static EVAClientInterface evaClient;
    private EVAConnector evaConnector;
    private Logger evaLogger;
    private BillingInformationViewer billingInformationViewer;
    private String uci;
    private String title;
    /**
     * Font scaling factor, copied once in init. It is shared by all instances.
     */
    public static float skalierung;

    /**
     * Ändert den Titel des Reiters
     * @param newTitle Der neue Text der im Reiter stehen soll
     */
    public void setTitle(String newTitle) {
        title = newTitle;
    }

    /**
     * Soll das Modul eTerminservice-Abrechnungsinformation geschlossen werden
     * @param autosave Speicherung oder nicht
     * @return true falls das Schließen erfolgreich war
     */
    @Override
    public boolean close(boolean autosave) {
        // Closing never fails, and autosave is ignored.
        return true;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void save() {

    }

    /**
     * Man bekommt das GUI übergeben, damit diese in einem neuen Reiter dargestellt werden können.
     * @return Der komplette Inhalt des Moduls unter eTerminservice-Abrechnungsinformation
     */
    @Override
    public JPanel getPanel() {
        // This is null until createGUI has run.
        return billingInformationViewer;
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
        // Needs evaClient and evaConnector from init. Called earlier, the viewer would receive
        // null for both.
        billingInformationViewer = new BillingInformationViewer(this, evaClient, evaConnector);
    }

    @Override
    public boolean isPatientRelated() {
        return false;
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

    }

    /**
     * Wird benötigt, damit diverse wichtige Parameter gesetzt werden.
     * @param evaClient Beinhaltet die verschiedenste Informationen über das eKiS (Patient, UCI etc.)
     * @param connector Der momentante Konnektor, mit dem man die Routinen triggern kann
     * @param logger Der momentane Logger, mit dem man Warnungen bzw. Erfolgsmeldungen loggen kann
     * @param parameters Aufrufparameter des Plugins
     * @throws Exception Sobald das Login noch nicht vollzogen ist
     */
    @Override
    public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception {
        BillingInformation.evaClient = evaClient;
        this.evaConnector = connector;
        this.evaLogger = logger;
        // The title is set before the login check, so it is filled even when init throws.
        title = BillingInformation.evaClient.getTitleString(isPatientRelated(), getPluginName());
        // Precondition: a non-empty UCI and an EIO greater than 0. Otherwise init aborts, and uci
        // and skalierung stay unset.
        if (BillingInformation.evaClient.getUCI() == null || BillingInformation.evaClient.getUCI().isEmpty() || BillingInformation.evaClient.getEIO() <= 0) {
            throw new MumpsExecuteException("Login-Vorgang noch nicht abgeschlossen, bitte erst danach in das Abrechnungsinformationsmodul wechseln");
        } else {
            uci = BillingInformation.evaClient.getUCI();
            skalierung = BillingInformation.evaClient.getFontSizeFactor();
        }
    }

    /**
     * ID für den Reiter eTerminservice-Abrechnungsinformation vergeben
     * @return Der Klassenname als String ohne Namensraum
     */
    @Override
    public String getID() {
        // Yields BillingInformation, with no package prefix.
        return getClass().getSimpleName();
    }

    /**
     * Name für Reiter
     * @return eTerminservice-Abrechnungsinformation
     */
    @Override
    public String getPluginName() {
        return "eTerminservice-Abrechnungsinformation";
    }

}
