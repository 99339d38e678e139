/*
 * Groups three communication disorder panels as tabs down the left edge of a scrolling tabbed
 * pane. The constructor stores the client, connector and data profile, lays out the pane, and then
 * creates the three EmergencyCommunicationDisorderTab instances. save, checkConstraints and load
 * call the three panels in order 1 to 3. Each panel n pairs with the title "Störung n", constraint
 * suffix "_n" and restore index n.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Diese Klasse enthält alle Kommunikationsstörung Reiter
 *
 */
@SuppressWarnings("serial")
public final class EmergencyCommunicationDisordersTab extends JPanel {

    private static final long serialVersionUID = 1L;
    private static EVAClientInterface evaClient;
    private static Logger logger;
    /**
     * Skalierungsfaktor der Schriftgröße des Hauptfensters
     */
    public static float skalierung;
    /**
     * DataProfile enthält alle Einstellungen.
     */
    private final NFDMDataProfile dataProfile;
    private JTabbedPane jTabbedPane1;
    private EVAConnector evaConnector;
    /**
     * Three fixed fields rather than a list, so the number of disorders is set here and in the
     * three calls of each method below.
     */
    private EmergencyCommunicationDisorderTab emergencyCommunicationDisorderTab1;
    private EmergencyCommunicationDisorderTab emergencyCommunicationDisorderTab2;
    private EmergencyCommunicationDisorderTab emergencyCommunicationDisorderTab3;

    /**
     * Creates new form EmergencyCommunicationDisordersTab
     *
     * @param eva       evaClient
     * @param evac      evaConnector
     * @param dataProfile EvaDataprofile
     */
    public EmergencyCommunicationDisordersTab(EVAClientInterface eva,
                                              EVAConnector evac,
                                              NFDMDataProfile dataProfile) {
        super();
        evaClient = eva;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = evac;
        this.dataProfile = dataProfile;
        // initComponents must run first, because it creates jTabbedPane1, and initComponents2 adds
        // the panels to it. The panels are built with the static client set just above.
        initComponents();
        initComponents2();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();
        // The tabs sit in a single scrolling strip on the left, matching the layout of the
        // allergies container.
        jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        jTabbedPane1.setTabPlacement(JTabbedPane.LEFT);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING,
                                javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE,
                                300, Short.MAX_VALUE)
        );
    }


    private void initComponents2() {
        // Eingabefelder der Kommunikationsstörungen
        emergencyCommunicationDisorderTab1 = new EmergencyCommunicationDisorderTab(evaClient, evaConnector, dataProfile);
        emergencyCommunicationDisorderTab2 = new EmergencyCommunicationDisorderTab(evaClient, evaConnector, dataProfile);
        emergencyCommunicationDisorderTab3 = new EmergencyCommunicationDisorderTab(evaClient, evaConnector, dataProfile);
        // Each title's number matches the suffix and record index used for the same panel in
        // checkConstraints and load.
        jTabbedPane1.add("Störung 1", emergencyCommunicationDisorderTab1);
        jTabbedPane1.add("Störung 2", emergencyCommunicationDisorderTab2);
        jTabbedPane1.add("Störung 3", emergencyCommunicationDisorderTab3);
    }

    /**
     * Speichert die Felder in einen String
     *
     * @return ein String
     */
    String save() {
        logger.log(Level.FINEST, "NFDMKommunikationsstoerungenTab save");
        StringBuilder xmlTag = new StringBuilder();
        // A panel with empty disorder text returns "", so the result holds only filled disorders,
        // in tab order, without their tab positions.
        xmlTag.append(emergencyCommunicationDisorderTab1.save());
        xmlTag.append(emergencyCommunicationDisorderTab2.save());
        xmlTag.append(emergencyCommunicationDisorderTab3.save());

        return xmlTag.toString();    // uebergabe als string
    }

    /**
     * Collects all the information about the communication disorders
     *
     * @param constraintsCollector The map to store the result
     * @param context              The context should contain here the patient category
     */
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        // The prefix for panel 1 is the context, the COMDIS key value and "_1". The child then
        // appends its DIS key, and its indication adds keys on the same prefix.
        emergencyCommunicationDisorderTab1.checkConstraints(constraintsCollector, context + EmergencyConstraintKey.COMDIS.value() + "_1");
        emergencyCommunicationDisorderTab2.checkConstraints(constraintsCollector, context + EmergencyConstraintKey.COMDIS.value() + "_2");
        emergencyCommunicationDisorderTab3.checkConstraints(constraintsCollector, context + EmergencyConstraintKey.COMDIS.value() + "_3");
    }

    /**
     * Restores the data of all communication disorders
     *
     * @param mglobal Object
     */
    void load(MGlobal mglobal) {
        // Indices 1 to 3 become the record numbers in the child's "KOMMDISS",n,... restore keys.
        // mglobal goes straight to the child, which calls restore on it.
        emergencyCommunicationDisorderTab1.load(mglobal, 1);
        emergencyCommunicationDisorderTab2.load(mglobal, 2);
        emergencyCommunicationDisorderTab3.load(mglobal, 3);
    }
}
