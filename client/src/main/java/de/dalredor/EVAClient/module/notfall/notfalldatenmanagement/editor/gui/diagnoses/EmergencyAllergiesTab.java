/*
 * Builds a panel that holds ten allergy entry panels, shown as tabs down the left edge of a
 * scrolling tabbed pane. The constructor stores the client, connector and data profile, lays out
 * the tabbed pane, and then creates the entry panels and adds them as tabs. save, checkConstraints
 * and load each walk the entries in tab order and pass the call to the matching
 * EmergencyAllergyTab method. Entry i therefore always pairs with tab title "Allergie i+1",
 * constraint suffix "_i+1" and restore index i+1.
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

/**
 * Diese Klasse enthält alle Allergien / Unverträglichkeiten Reiter
 *
 */
@SuppressWarnings("serial")
public final class EmergencyAllergiesTab extends JPanel {

        /**
         * AnzahlAllergien
         */
        public static final int ALLERGIES = 10;
        private static final long serialVersionUID = 1L;
        /**
         * Static, so every instance shares it. Each constructor overwrites it with its own
         * argument, and initTabs hands this value to every child tab.
         */
        private static EVAClientInterface evaClient;
        private static Logger logger;
        private final EVAConnector evaConnector;
        /**
         * Skalierungsfaktor der Schriftgröße des Hauptfensters
         */
        public static float skalierung;
        /**
         * Liste aller Tabs
         */
        private ArrayList<EmergencyAllergyTab> emergencyAllergyTabs;

        /**
         * DataProfile enth&auml;lt alle Einstellungen.
         */
        private final NFDMDataProfile dataProfile;
        /**
         * Created in initComponents. It must exist before initComponents2 adds the entry tabs to
         * it.
         */
        private JTabbedPane jTabbedPane1;

        /**
         * Creates new form EmergencyAllergiesTab
         *
         * @param eva       evaClient
         * @param evac      evaConnector
         * @param dataProfile Dataprofile
         */
        public EmergencyAllergiesTab(EVAClientInterface eva,
                                     EVAConnector evac,
                                     NFDMDataProfile dataProfile) {
                super();
                evaClient = eva;
                // Read through the client that was just stored, so eva must not be null.
                logger = evaClient.getLogger();
                skalierung = evaClient.getFontSizeFactor();
                evaConnector = evac;
                this.dataProfile = dataProfile;
                // The order matters. initComponents creates jTabbedPane1, which initComponents2
                // then fills. The client and connector fields must also be set by this point,
                // because initTabs passes them to every child.
                initComponents();
                initComponents2();
        }

        /**
         * Initialisiert die Tabs
         */
        private void initTabs() {
                // The capacity matches ALLERGIES. Each list position i later becomes tab title
                // number i+1 and record index i+1.
                emergencyAllergyTabs = new ArrayList<>(ALLERGIES);
                for (int i = 0; i < ALLERGIES; i++) {
                        EmergencyAllergyTab nfdmAllergieTab = new EmergencyAllergyTab(evaClient,
                                evaConnector,
                                dataProfile);
                        emergencyAllergyTabs.add(nfdmAllergieTab);
                }
        }

        /**
         * This method is called from within the constructor to
         * initialize the form.
         */
        private void initComponents() {
                jTabbedPane1 = new JTabbedPane();
                // Scroll layout keeps all ten tabs in a single strip on the left side instead of
                // wrapping them into several rows.
                jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
                jTabbedPane1.setTabPlacement(JTabbedPane.LEFT);

                GroupLayout layout = new GroupLayout(this);
                this.setLayout(layout);
                layout.setHorizontalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                );
                layout.setVerticalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                );
        }

        private void initComponents2() {
                initTabs();
                for (int i = 0; i < ALLERGIES; i++) {
                        // Titles count from one: index 0 becomes "Allergie 1" and index 9 becomes
                        // "Allergie 10".
                        jTabbedPane1.add("Allergie " + (i + 1),
                                emergencyAllergyTabs.get(i));
                }
        }

        /**
         * Speichert die Felder in einen String
         *
         * @return Die Allergien als String
         */
        String save() {
                logger.log(Level.FINEST, "NFDMAllergienTab save");
                StringBuilder xmlTag = new StringBuilder();
                // An entry with no data returns an empty string, so the result holds only filled
                // entries, in tab order. For example, if only tabs 2 and 5 hold data, the result
                // is two Allergien_Unvertraeglichkeiten elements back to back, and their tab
                // positions are not recorded.
                for (int i = 0; i < ALLERGIES; i++) {
                        xmlTag.append(emergencyAllergyTabs.get(i).save());
                }
                return xmlTag.toString();    // uebergabe als string
        }

        /**
         * Collects all the information about the allergies tab
         *
         * @param constraintsCollector The map to store the result
         * @param context              The context should contain here the patient category
         */
        public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {

                for (int i = 0; i < ALLERGIES; i++) {
                        // Each entry gets its own key prefix: the context, the ALLERGIE key value,
                        // "_" and the one-based number, so i = 2 ends in "_3". The child appends
                        // its field keys to that prefix, which keeps keys of different entries
                        // apart in the shared map.
                        emergencyAllergyTabs.get(i)
                                .checkConstraints(constraintsCollector,
                                        context + EmergencyConstraintKey.ALLERGIE.value()
                                                + "_"
                                                + String.valueOf(i + 1));
                }
        }


        /**
         * Restores the data of all allergies
         *
         * @param mglobal Object
         */
        void load(MGlobal mglobal) {
                // When mglobal is null, all entries stay as they are and it never reaches the
                // child load, which calls restore on it directly.
                if (mglobal != null) {
                        for (int i = 0; i < ALLERGIES; i++) {
                                // Passes the one-based record index, which the child uses to build
                                // keys of the form "ALLERGIEN",index,"FIELD".
                                emergencyAllergyTabs.get(i).load(mglobal, i + 1);
                        }
                }
        }
}
