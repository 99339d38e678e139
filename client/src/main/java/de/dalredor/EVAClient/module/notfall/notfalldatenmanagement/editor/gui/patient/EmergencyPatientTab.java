package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.patient;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Patient tab holding the patient data, treater, emergency contact and
 * communication tabs
 */
public class EmergencyPatientTab extends javax.swing.JPanel {

    private JTabbedPane jtpPatientTab;
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;
    private EmergencyPatientDataTab emergencyPatientDataTab;
    private EmergencyTreaterTab nfdmBehandlerTab;
    private EmergencyContactTab nfdmNotfallKontaktTab;
    private EmergencyCommunicationsTab nfdmKommunikationenTab;

    /**
     * Constructor of this instance. Initializes components and sets font
     *
     * @param evaclient Reference to the evaclient
     * @param evaconnector Reference to the evaconnector
     */
    public EmergencyPatientTab(EVAClientInterface evaclient, EVAConnector evaconnector) {
        super();
        evaClient = evaclient;
        logger = evaclient.getLogger();
        skalierung = evaclient.getFontSizeFactor();
        this.evaConnector = evaconnector;
        initComponents();
        // initComponents must run first, because initComponents2 adds the sub-tabs to the
        // jtpPatientTab created there.
        initComponents2();
    }

    /**
     * Initializes the components.
     */
    private void initComponents() {
        jtpPatientTab = new JTabbedPane();

        // Keeps all tabs in one row and scrolls them instead of wrapping.
        jtpPatientTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jtpPatientTab, GroupLayout.DEFAULT_SIZE, 1137, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jtpPatientTab, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 621,
                                Short.MAX_VALUE)
        );
    }

    /**
     * Initialize the second part of the components which is differently
     * instantiated
     */
    private void initComponents2() {
        // Constructing this tab already queries the server for patient data and replaces what
        // EmergencyPatientDataTab.getInstance() returns.
        emergencyPatientDataTab = new EmergencyPatientDataTab(evaClient, evaConnector);
        nfdmBehandlerTab = new EmergencyTreaterTab(evaClient, evaConnector);
        nfdmNotfallKontaktTab = new EmergencyContactTab(evaClient, evaConnector);
        // This is separate from the communications tab inside the contact tab; this one holds the
        // insured person's own communications.
        nfdmKommunikationenTab = new EmergencyCommunicationsTab(evaClient, evaConnector);

        jtpPatientTab.add("Patientendaten", emergencyPatientDataTab);
        jtpPatientTab.add("Behandler", nfdmBehandlerTab);
        jtpPatientTab.add("Notfallkontakt", nfdmNotfallKontaktTab);
        jtpPatientTab.add("Kommunikation", nfdmKommunikationenTab);

    }

    /**
     * Constraint check method of this tab collecting the constraint results.
     * Calls constraint check method of the tab editors.
     *
     * @param constraintsCollector Collector of the constraint results
     * @param prefix Prefix of the constraint keys for the contact and
     *               communication tabs
     */
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String prefix) {
        // The treater tab always uses the fixed TREATER prefix; only the contact and
        // communications tabs get the caller's prefix.
        nfdmBehandlerTab.checkConstraints(constraintsCollector, EmergencyConstraintKey.TREATER.value());
        nfdmNotfallKontaktTab.checkConstraints(constraintsCollector, prefix);
        nfdmKommunikationenTab.checkConstraints(constraintsCollector, prefix);
    }

    /**
     * Save method of this tab returning its data in form of an xml-tag. Calls
     * save method of the tab editors.
     *
     * @return xml-wrapped tab data
     */
    public String save() {
        logger.log(Level.FINEST, "NFDMPatientTab save");
        StringBuilder xmlTag = new StringBuilder();
        String patient = emergencyPatientDataTab.save();
        String behandler = nfdmBehandlerTab.save();
        String notfall = nfdmNotfallKontaktTab.save();
        // This wrapper tag differs from the contact tab's, so the two communication lists stay
        // distinct in the output.
        String kommunikationen = nfdmKommunikationenTab.save("<ns2:NFD_Versicherter_Kommunikation>");
        // Patient data is always included. Treater, contact and communications are included only
        // when non-empty, in that order.
        xmlTag.append("<ns2:NFD_Versicherter>");
        xmlTag.append(patient);
        if (behandler != null && !behandler.isEmpty()) {
            xmlTag.append(behandler);
        }
        if (notfall != null && !notfall.isEmpty()) {
            xmlTag.append(notfall);
        }
        if (kommunikationen != null && !kommunikationen.isEmpty()) {
            xmlTag.append(kommunikationen);
        }
        xmlTag.append("</ns2:NFD_Versicherter>");

        return xmlTag.toString();
    }

    public String rescuePatientNumber() {
        return emergencyPatientDataTab.rescuePatientNumber();
    }

    /**
     * Load method of this tab in order to load the stored data from the global.
     * Calls load method of the tab editors.
     *
     * @param gl Reference to the NFDManagement global
     */
    public void load(MGlobal gl) {
        // Patient data is not loaded from the global, because that tab reads it from the server
        // when constructed. gl is passed on unchecked, and the contact tab ignores null.
        nfdmBehandlerTab.load(gl);
        nfdmNotfallKontaktTab.load(gl);
        // Builds the single quoted subscript "VKOM", as opposed to "BK","KOM" for the contact's
        // communications.
        String loadstring = MessageFormat.format("\"{0}\"", "VKOM");
        nfdmKommunikationenTab.load(gl, loadstring);

    }
}
