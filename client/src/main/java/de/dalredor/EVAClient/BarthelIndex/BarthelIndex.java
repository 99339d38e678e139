/*
 * Runs the Barthel-Index plugin as a dialog for the patient the client currently has open. The
 * host calls init first, which stores the client context and loads the patient. createGUI then
 * picks a documentation date, either from the parameters string or from the user through a modal
 * BarthelIndexList. It opens a BarthelIndexDialog for that date, or closes the plugin when no date
 * was chosen. getDialog gives the host whichever of the two dialogs exists, and loeschenGlobal
 * runs the server-side delete routine for one date.
 */
package de.dalredor.EVAClient.BarthelIndex;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.FlowLayout;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class BarthelIndex implements EVAClientGUIPlugin {

    /**
     * Static, so every plugin instance reads and writes the same user-preferences node.
     */
    public static final Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/BarthelIndex");
    private Logger logger;
    private EVAPatient patient;
    EVAClientInterface evaClient;
    EVAConnector evaConnector;
    private String title;
    private String uci;
    private String parameters;
    private float skalierung;
    private long patientID;
    public final ByReference<Boolean> autoReturn = new ByReference<>(false);
    private BarthelIndexDialog barthelIndexDialog;
    private BarthelIndexList barthelIndexList;
    protected CheckBoxesPanel cbPanel;
    private Date date;

    @Override
    public boolean close(final boolean autosave) {
        // Always returns true whatever autosave is, so this plugin never refuses to close.
        return true;
    }

    @Override
    public void cleanup() {

        // The dialog exists only after createGUI has chosen a date, so it may still be null here.
        if (barthelIndexDialog != null) {
            barthelIndexDialog.dispose();
        }
    }

    @Override
    public void save() {
    }

    @Override
    public JPanel getPanel() {
        // Returns null because isDialog is true and the plugin is shown through getDialog instead
        // of a panel.
        return null;
    }

    @Override
    public JMenu[] getMenu() {
        return null;
    }

    @Override
    public JPanel getBottomPanel() {
        return new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    }

    @Override
    public void createGUI() throws Exception {
        Date selectedDate = null;
        barthelIndexList = new BarthelIndexList(this, barthelIndexDialog, evaClient, patient, date);
        // parameters must not be null (init stores it). An empty string means the user picks the
        // date; otherwise the string is read as a horolog value.
        if (parameters.isEmpty()) {
            barthelIndexList.setLocationRelativeTo(evaClient.getMainPanel());
            barthelIndexList.setTitle(getPluginName() + " - " + patient.getNachname() + ", " + patient.getVorname());
            // Blocks until the modal list is hidden, and yields null if the user cancelled.
            selectedDate = barthelIndexList.enableDialog();
        } else {
            selectedDate = MumpsHelper.getCalendarFromHorolog(parameters).getTime();
        }
        if (selectedDate == null) {
            // No date, either from a cancelled list or an unparseable parameter, ends the plugin
            // without opening the editor.
            evaClient.closeActivePlugin();
        } else {
            barthelIndexList.selectedDate = selectedDate;
            barthelIndexDialog = new BarthelIndexDialog(this, barthelIndexList, evaClient, patient, selectedDate, logger);
            String s = patient.getPatientID() + " - " + evaClient.getPatientName();
            String s2 = "";
            s = s + " *" + patient.getGeburtsdatumAsString();
            String cmd = "w $G(^PRM(3))_\", \"_$G(^PRM(5))_\", \"_$G(^PRM(7))";
            s2 = evaClient.getEVAConnector().executeCommand(patient.getUCI(), cmd);
            // Title has the form "Barthel-Index - <patient id> - <name> *<birth date>".
            barthelIndexDialog.setTitle(getPluginName() + " - " + s);
        }


    }

    public EVAClientInterface getEVAClient() {
        return evaClient;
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
        return true;
    }

    @Override
    public JDialog getDialog() {
        // Before createGUI has chosen a date, the host is handed the date list; afterwards it gets
        // the editor dialog.
        if (barthelIndexDialog == null) {
            return barthelIndexList;
        } else {
            return barthelIndexDialog;
        }
    }

    @Override
    public void postShow() {
    }


    private void holePatientenDaten() throws RemoteException, PatientNotExistentException, MumpsExecuteException {
        // Needs uci and patientID to be set already, so init calls this last; it throws if the
        // patient does not exist.
        patient = evaConnector.getEVAPatient(uci, patientID);
    }

    @Override
    public void init(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger, String parameters) throws Exception {
        this.evaClient = evaClient;
        skalierung = evaClient.getFontSizeFactor();
        this.evaConnector = evaConnector;
        title = evaClient.getTitleString(isPatientRelated(), getPluginName());
        patientID = evaClient.getPatientID();
        this.logger = logger;
        this.parameters = parameters;
        uci = evaClient.getUCI();
        holePatientenDaten();


    }

    @Override
    public String getID() {
        return "BarthelIndex";
    }

    @Override
    public String getPluginName() {
        return "Barthel-Index";
    }

    public void loeschenGlobal(Date date) throws RemoteException, MumpsExecuteException {
        // Builds a call such as D LOESCH^BARTHEL(42,"<horolog>","<kuerzel>"): the date is
        // converted to horolog, and quotes inside the documentation short code are escaped so they
        // cannot end the string literal early.
        evaConnector.executeCommand(uci, "D LOESCH^BARTHEL(" + patient.getPatientID() + ",\"" + MumpsHelper.getHorolog(date.getTime()) + "\",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")");
    }


}
