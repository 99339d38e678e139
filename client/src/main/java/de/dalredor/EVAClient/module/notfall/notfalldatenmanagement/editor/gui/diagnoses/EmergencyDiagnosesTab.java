/*
 * Builds a panel with twenty diagnosis sub-tabs on the left side of a scrolling tabbed pane, each
 * sharing the same client, connector and data profile. save, checkConstraints and load each walk
 * the sub-tabs in display order and delegate to them. save joins their output, checkConstraints
 * gives each a context key, and load gives each its 1-based position. The constructor must run
 * first, since it sets the static client and logger and builds the tab list the other methods
 * read.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JTabbedPane;

/**
 * Klasse EmergencyDiagnosesTab
 * Element des NFD (Notfalldatensatzes), ein Reiter je Diagnose (EmergencyDiagnosisTab).
 */
public final class EmergencyDiagnosesTab extends javax.swing.JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Every loop here uses this count, so the list size and the tab count always match.
     */
    private static final int NUMBER_OF_DIAGNOSES = 20;
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;
    private ArrayList<EmergencyDiagnosisTab> emergencyDiagnosisTabs;
    private final NFDMDataProfile dataProfile;
    private JTabbedPane jTabbedPane1;

    public EmergencyDiagnosesTab(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile) {
        // These fields are static, so each new instance replaces the client, logger and skalierung
        // for all instances of this class.
        evaClient = client;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = connector;
        this.dataProfile = dataProfile;
        initComponents();
    }

    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();
        jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        jTabbedPane1.setTabPlacement(JTabbedPane.LEFT);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));

        emergencyDiagnosisTabs = new ArrayList<>(NUMBER_OF_DIAGNOSES);
        for (int i = 0; i < NUMBER_OF_DIAGNOSES; i++) {
            EmergencyDiagnosisTab emergencyDiagnosisTab = new EmergencyDiagnosisTab(evaClient, evaConnector, dataProfile);
            emergencyDiagnosisTabs.add(emergencyDiagnosisTab);
            // Tab titles count from 1, so index 0 is shown as "Diagnose 1".
            jTabbedPane1.add("Diagnose " + (i + 1), emergencyDiagnosisTab);
        }
    }

    /**
     * The sub-tab outputs are appended in tab order with no separator between them.
     */
    String save() {
        logger.log(Level.FINEST, "NFDMDiagnosenTab save");
        StringBuilder xmlTag = new StringBuilder();
        for (EmergencyDiagnosisTab emergencyDiagnosisTab : emergencyDiagnosisTabs) {
            xmlTag.append(emergencyDiagnosisTab.save());
        }
        return xmlTag.toString();
    }

    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        for (int i = 0; i < NUMBER_OF_DIAGNOSES; i++) {
            // The key adds the DIAGNOSE constraint value and the 1-based position to the caller's
            // context, so the third tab's key ends in "_3".
            emergencyDiagnosisTabs.get(i).checkConstraints(constraintsCollector,
                    context + EmergencyConstraintKey.DIAGNOSE.value() + "_" + (i + 1));
        }
    }

    void load(MGlobal mGlobal) {
        // A null global leaves every tab unchanged. Otherwise each tab gets its 1-based position,
        // which matches its title.
        if (mGlobal != null) {
            for (int i = 0; i < NUMBER_OF_DIAGNOSES; i++) {
                emergencyDiagnosisTabs.get(i).load(mGlobal, i + 1);
            }
        }
    }
}
