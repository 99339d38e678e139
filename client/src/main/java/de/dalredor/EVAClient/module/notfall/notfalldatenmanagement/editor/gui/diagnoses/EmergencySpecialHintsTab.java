/*
 * The top-level special-hints tab holds five sub-tabs (pregnancy, implants, communication
 * disorders, runaway risk and other hints) and passes save, checkConstraints and load on to each
 * of them. The constructor stores the shared client, logger and font factor, builds the tabbed
 * pane, and only then creates the children and adds them. save joins the children's XML in tab
 * order. checkConstraints extends the context with a key only for pregnancy and runaway risk. load
 * does nothing for a null mGlobal.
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
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public final class EmergencySpecialHintsTab extends javax.swing.JPanel {

    private JTabbedPane jTabbedPane1;
    private static final long serialVersionUID = 1L;
    private JScrollPane scrollPane1;
    /**
     * Public and static, so it can be read from outside this class. Every construction replaces
     * it, and each child's constructor also assigns its own static copy.
     */
    public static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;
    private EmergencyPregnancyTab emergencyPregnancyTab;
    private EmergencyImplantsTab emergencyImplantsTab;
    private EmergencyCommunicationDisordersTab emergencyCommunicationDisordersTab;
    private EmergencyRunawayRiskTab emergencyRunawayRiskTab;
    private EmergencyOtherHintsTab emergencyOtherHintsTab;
    private final NFDMDataProfile dataProfile;

    /**
     * Erzeugt ein neues Tab {@link EmergencySpecialHintsTab BesondereHinweiseTab}.
     *
     * @param client: Die Referenz zum {@link EVAClientInterface EVAClientInterface}
     * @param connector: Die Referenz zum {@link EVAConnector EVAConnector}
     * @param dataProfile: Das Datenprofil
     */
    public EmergencySpecialHintsTab(EVAClientInterface client, EVAConnector connector, final NFDMDataProfile dataProfile) {
        evaClient = client;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = connector;
        this.dataProfile = dataProfile;
        initComponents();
        initComponents2();
    }

    /**
     * Initialisiert die GUI Bestandteile
     */
    private void initComponents() {

        jTabbedPane1 = new JTabbedPane();
        // Tabs stay in one scrollable row at the top, the default placement, unlike the
        // left-placed tabs of EmergencyOtherHintsTab.
        jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
                jTabbedPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
    }

    private void initComponents2() {

        scrollPane1 = new JScrollPane();

        //initialisiere SchwangerschaftTab
        emergencyPregnancyTab = new EmergencyPregnancyTab(evaClient, evaConnector, dataProfile);

        //initialisiere ImplantateTab
        emergencyImplantsTab = new EmergencyImplantsTab(evaClient, evaConnector, dataProfile);

        //initialisiere KommunikationsstoerungenTab
        emergencyCommunicationDisordersTab = new EmergencyCommunicationDisordersTab(evaClient, evaConnector, dataProfile);

        //initialisiere WeglaufgefaehrdungTab
        emergencyRunawayRiskTab = new EmergencyRunawayRiskTab(evaClient, evaConnector, dataProfile);

        //initialisiere SonstigeHinweiseTab
        emergencyOtherHintsTab = new EmergencyOtherHintsTab(evaClient, evaConnector, dataProfile);

        //Befuellt die Tabs
        jTabbedPane1.add("Schwangerschaft", emergencyPregnancyTab);
        // The order of these add calls sets the tab order, which matches the order of the
        // fragments in save.
        jTabbedPane1.add("Implantate", emergencyImplantsTab);
        jTabbedPane1.add("Kommunikationsst\u00f6rungen", emergencyCommunicationDisordersTab);
        jTabbedPane1.add("Weglaufgef\u00e4hrdung", emergencyRunawayRiskTab);
        jTabbedPane1.add("Sonstige Hinweise", emergencyOtherHintsTab);
    }

    /**
     * Only the pregnancy and runaway-risk tabs get the context with their own key appended.
     * Implants, other hints and communication disorders get the context unchanged;
     * EmergencyOtherHintsTab adds the SONHIN key and a number itself.
     */
    public void checkConstraints(final HashMap<String, Boolean> constraintsCollector, final String context) {
        // Pruefung, ob der Tab richtig befuellt wurde
        emergencyPregnancyTab.checkConstraints(constraintsCollector,
        		(context + EmergencyConstraintKey.PREGANCY
                        .value()));

        // Pruefung, ob der Tab richtig befuellt wurde
        emergencyImplantsTab.checkConstraints(constraintsCollector,
                (context));

        // Pruefung, ob der Tab richtig befuellt wurde
        emergencyOtherHintsTab.checkConstraints(constraintsCollector,
                (context));

        // Pruefung, ob der Tab richtig befuellt wurde
        emergencyRunawayRiskTab.checkConstraints(constraintsCollector,
        		(context + EmergencyConstraintKey.RUNAWAY
                        .value()));

        // Pruefung, ob der Tab richtig befuellt wurde
        emergencyCommunicationDisordersTab.checkConstraints(constraintsCollector,
                (context));
    }

    /**
     * Liefert den kompletten xml-Tag (siehe XML Schema) zurueck, der die eben ausgewaehlten Komponenten enthaelt.
     *
     * @return der xmlTag dieser Komponente.
     */
    public String save() {
        logger.log(Level.FINEST, "NFDMBesondereHinweise save");

        final StringBuilder xmlTag = new StringBuilder();

        // The fragments are joined in tab order. Pregnancy and runaway risk return an empty string
        // when they have nothing to write, so they may add nothing.
        xmlTag.append(emergencyPregnancyTab.save());
        xmlTag.append(emergencyImplantsTab.save());
        xmlTag.append(emergencyCommunicationDisordersTab.save());
        xmlTag.append(emergencyRunawayRiskTab.save());
        xmlTag.append(emergencyOtherHintsTab.save());

        return xmlTag.toString();
    }

    void load(final MGlobal mGlobal) {
        // This guard protects EmergencyRunawayRiskTab.load and EmergencyOtherHintsTab.load, which
        // call methods on mGlobal without checking it; without it, a null would throw a
        // NullPointerException.
        if (mGlobal != null) {
            emergencyPregnancyTab.load(mGlobal);
            emergencyImplantsTab.load(mGlobal);
            emergencyCommunicationDisordersTab.load(mGlobal);
            emergencyRunawayRiskTab.load(mGlobal);
            emergencyOtherHintsTab.load(mGlobal);
        }
    }
}
