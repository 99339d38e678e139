/*
 * Holds a fixed set of 20 implant editors, each shown as a tab labelled Implantat 1 to Implantat
 * 20 along the left edge. checkConstraints, save and load forward to every editor in tab order.
 * Each editor receives its 1-based tab number, used as the constraint suffix and as the stored
 * record number. initTabs must run before the tabs are added, which initComponents2 ensures by
 * calling it first, after initComponents has created the tabbed pane.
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
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public final class EmergencyImplantsTab extends javax.swing.JPanel {
    private JTabbedPane jTabbedPane1;
    /**
     * Sets the number of tabs, of constraint key groups and of MGlobal records read, which are
     * numbered 1 to this value.
     */
    private static final int NUMBER_OF_IMPLANTS = 20;

    private static final long serialVersionUID = 1L;
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;
    private ArrayList<EmergencyImplantTab> emergencyImplantTabs;
    private final NFDMDataProfile dataProfile;


    public EmergencyImplantsTab(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile) {
        evaClient = client;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = connector;
        this.dataProfile = dataProfile;
        initComponents();
        initComponents2();
    }

    private void initTabs() {
        // Creates every editor up front, so the list holds exactly NUMBER_OF_IMPLANTS entries for
        // the index loops elsewhere.
        emergencyImplantTabs = new ArrayList<EmergencyImplantTab>(NUMBER_OF_IMPLANTS);
        for (int i = 0; i < NUMBER_OF_IMPLANTS; i++) {
            EmergencyImplantTab nfdmImplantatTab = new EmergencyImplantTab(evaClient, evaConnector, dataProfile);
            emergencyImplantTabs.add(nfdmImplantatTab);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedPane1 = new JTabbedPane();

        jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        jTabbedPane1.setTabPlacement(JTabbedPane.LEFT);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 611, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, 502, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void initComponents2() {
        initTabs();

        for (int i = 0; i < NUMBER_OF_IMPLANTS; i++) {
            // The tab with label number i+1 shows the editor at list index i, so the label number
            // equals the record number that load uses.
            jTabbedPane1.add("Implantat " + (i+1), emergencyImplantTabs.get(i));
        }
    }

    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        for (int i = 0; i < NUMBER_OF_IMPLANTS; i++) {
            // Each editor gets its own prefix; for example, the third tab uses the context plus
            // the IMPLANTATE key value plus "_3", so its entries do not replace those of other
            // tabs.
            emergencyImplantTabs.get(i).checkConstraints(constraintsCollector, context + EmergencyConstraintKey.IMPLANTATE.value() + "_" + String.valueOf(i+1));
        }
    }

    String save() {
        logger.log(Level.FINEST, "NFDMImplantateTab save");
        StringBuilder xmlTag = new StringBuilder();

        // Concatenates the fragments in tab order with no enclosing element. Tabs without an
        // implant name contribute nothing, so when every tab is empty the result is an empty
        // string.
        for (int i = 0; i < NUMBER_OF_IMPLANTS; i++) {
            xmlTag.append(emergencyImplantTabs.get(i).save());
        }

        return xmlTag.toString();
    }

    void load(MGlobal mGlobal) {
        for (int i = 0; i < NUMBER_OF_IMPLANTS; i++) {
            // No null check here, because each editor ignores a null mGlobal itself.
            emergencyImplantTabs.get(i).load(mGlobal, i+1);
        }
    }

}
