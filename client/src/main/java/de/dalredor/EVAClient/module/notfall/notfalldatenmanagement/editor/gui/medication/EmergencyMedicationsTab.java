package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.medication;

import de.dalredor.EVAClient.EVAClientInterface;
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
import javax.swing.SwingConstants;

/**
 * 
 * MEDIKATION / MEDICAL
 * Stellt die Medikationseinträge als Registerkarten dar
 * und sammelt deren Daten zum Speichern, Prüfen und Laden.
 */
public final class EmergencyMedicationsTab extends JPanel {
    /**
     * initTabs, initComponents2, save, checkConstraints and load all loop over this count. The
     * field is not final: changing it after a panel is built makes get(i) run past the created
     * tabs or skip some.
     */
    public static int NUMBER_OF_MEDICINE = 20;

    private JTabbedPane jTabbedPane1;

    // Felder für notwendige Objekte
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;

    /**
     * Dies ist ein Register für zwanzig verschiedene Medikamente
     */
    private ArrayList<EmergencyMedicationTab> emergencyMedicationTabs;

    private final NFDMDataProfile dataProfile;

    /**
     * Konstruktor
     *
     * @param evaClient Initialisierung der EVA-Methoden
     * @param evaConnector der EVAConnector wird für den Datenaustausch zwischen EVA und den Fachmodulen benötigt
     * @param dataProfile Das Datenprofil wird für das Auslesen des Datensatzes der aktuellen NFDM-Version benötigt
     */
    public EmergencyMedicationsTab(final EVAClientInterface evaClient, final EVAConnector evaConnector, final NFDMDataProfile dataProfile) {
        EmergencyMedicationsTab.evaClient = evaClient;
        EmergencyMedicationsTab.logger = evaClient.getLogger();
        EmergencyMedicationsTab.skalierung = evaClient.getFontSizeFactor();
        this.evaConnector = evaConnector;
        this.dataProfile = dataProfile;
        initComponents();
        initComponents2();
    }

    /**
     * Erzeugt die Komponenten und das Layout.
     */
    private void initComponents() {
        this.jTabbedPane1 = new JTabbedPane();

        this.jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        this.jTabbedPane1.setTabPlacement(SwingConstants.LEFT);

        GroupLayout groupLayout = new GroupLayout(this);
        this.setLayout(groupLayout);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this.jTabbedPane1));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this.jTabbedPane1));
    }

    /**
     * Erzeugt die Medikationseinträge und fügt sie als Registerkarten hinzu.
     */
    private void initComponents2() {
        // initTabs must run first, because the loop reads the list it fills.
        this.initTabs();
        for (int i = 0; i < NUMBER_OF_MEDICINE; i++) {
            this.jTabbedPane1.add("Medikation " + (i + 1), this.emergencyMedicationTabs.get(i));
        }
    }

    /**
     * Erzeugt je Medikationseintrag ein eigenes Panel.
     */
    private void initTabs() {
        // 20 is only the initial capacity; the number of tabs comes from NUMBER_OF_MEDICINE.
        this.emergencyMedicationTabs = new ArrayList<>(20);
        for (int i = 0; i < NUMBER_OF_MEDICINE; i++) {
            EmergencyMedicationTab nfdmMedikationTab = new EmergencyMedicationTab(evaClient, this.evaConnector, this.dataProfile);
            this.emergencyMedicationTabs.add(nfdmMedikationTab);
        }
    }

    /**
     * Speichert alle Medikationseinträge.
     * 
     * @return the complete XML formatted tag
     */
    public String save() {
        logger.log(Level.FINEST, "NFDMMedikationenTab save");
        StringBuilder xmlTag = new StringBuilder();
        for (int i = 0; i < NUMBER_OF_MEDICINE; i++) {
            // Entries are concatenated in tab order; an empty entry adds nothing.
            xmlTag.append(this.emergencyMedicationTabs.get(i).save());
        }
        return xmlTag.toString();
    }

    /**
     * Prüft die Daten aller Medikationseinträge.
     * 
     * @param constraintsCollector sammelt je Schlüssel das Prüfergebnis
     * @param context Präfix des Schlüssels, ergänzt um die Nummer des Eintrags
     */
    public void checkConstraints(final HashMap<String, Boolean> constraintsCollector, final String context) {
        for (int i = 0; i < NUMBER_OF_MEDICINE; i++) {
            // Example: context "X" gives "X_1" to "X_20", and each tab then appends its type key.
            this.emergencyMedicationTabs.get(i).checkConstraints(constraintsCollector, context + "_" + String.valueOf(i + 1));
        }
    }
    /**
     * Lädt alle Medikationseinträge, nummeriert ab 1.
     * 
     * @param mGlobal Quelle der gespeicherten Daten
     */
    public void load(final MGlobal mGlobal) {
        for (int i = 0; i < NUMBER_OF_MEDICINE; i++) {
            // Record numbers start at 1, so tab "Medikation 1" holds record 1.
            this.emergencyMedicationTabs.get(i).load(mGlobal, i + 1);
        }
    }

}
