/*
 * Groups the special-hints, allergies and diagnoses editors as three tabs and combines their
 * output into one ns2:NFD_Befunddaten element. save, checkConstraints and load each forward to the
 * three child tabs in the same order: special hints, allergies, diagnoses. The children are
 * created in initComponents2, after initComponents has built the tabbed pane they are added to.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public final class EmergencyMedicalResultTab extends javax.swing.JPanel {
    private JTabbedPane jTabbedPane1;
    private static final long serialVersionUID = 1L;
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;

    private EmergencySpecialHintsTab emergencySpecialHintsTab;
    private EmergencyAllergiesTab emergencyAllergiesTab;
    private EmergencyDiagnosesTab emergencyDiagnosesTab;
    /**
     * Passed unchanged to each child tab.
     */
    private final NFDMDataProfile dataProfile;


    public EmergencyMedicalResultTab(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile) {
        evaClient = client;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = connector;
        this.dataProfile = dataProfile;
        initComponents();
        initComponents2();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedPane1 = new JTabbedPane();

        jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 311, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void initComponents2() {
        emergencySpecialHintsTab = new EmergencySpecialHintsTab(evaClient, evaConnector, dataProfile);
        emergencyAllergiesTab = new EmergencyAllergiesTab(evaClient, evaConnector, dataProfile);
        emergencyDiagnosesTab = new EmergencyDiagnosesTab(evaClient, evaConnector, dataProfile);

        // The order of insertion sets the order in which the tabs are shown.
        jTabbedPane1.add("Besondere Hinweise", emergencySpecialHintsTab);
        jTabbedPane1.add("Allergien", emergencyAllergiesTab);
        jTabbedPane1.add("Diagnosen", emergencyDiagnosesTab);
    }

    /**
     * Returns an empty string when all three children return empty, so no empty
     * ns2:NFD_Befunddaten element is written. Only the special-hints fragment is wrapped here, in
     * ns2:Besondere_Hinweise. The allergy and diagnosis fragments are appended exactly as their
     * tabs produce them. Example: if only diagnoses are filled, the result is the outer element
     * around the diagnoses fragment alone.
     */
    public String save() {
        logger.log(Level.FINEST, "NFDMBefunddatenTab save");
        StringBuilder xmlTag = new StringBuilder();

        // All three saves run before the check, because the decision to write the outer element
        // depends on every result.
        String besondereHinweise = emergencySpecialHintsTab.save();
        String allergien = emergencyAllergiesTab.save();
        String diagnosen = emergencyDiagnosesTab.save();

        if (!besondereHinweise.isEmpty() || !allergien.isEmpty() || !diagnosen.isEmpty()) {
            xmlTag.append("<ns2:NFD_Befunddaten>");
            if (!besondereHinweise.isEmpty()) {
                xmlTag.append("<ns2:Besondere_Hinweise>")
                        .append(besondereHinweise)
                        .append("</ns2:Besondere_Hinweise>");
            }
            if (!allergien.isEmpty()) {
                xmlTag.append(allergien);
            }
            if (!diagnosen.isEmpty()) {
                xmlTag.append(diagnosen);
            }
            xmlTag.append("</ns2:NFD_Befunddaten>");
        }

        return xmlTag.toString();
    }

    /**
     * All three children get the same context prefix, so their entries differ only by the
     * constraint key values each one adds.
     */
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        emergencySpecialHintsTab.checkConstraints(constraintsCollector, context);
        emergencyAllergiesTab.checkConstraints(constraintsCollector, context);
        emergencyDiagnosesTab.checkConstraints(constraintsCollector, context);
    }

    public void load(MGlobal mGlobal) {
        // With a null mGlobal, no child tab is touched.
        if (mGlobal != null) {
            emergencySpecialHintsTab.load(mGlobal);
            emergencyAllergiesTab.load(mGlobal);
            emergencyDiagnosesTab.load(mGlobal);
        }
    }
}
