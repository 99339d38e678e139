package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.patient;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Formblatt: NDFM Behandler
 *
 */

@SuppressWarnings("serial")
public final class EmergencyTreaterTab extends JPanel {

    private JTabbedPane jTabbedPane1;
    /**
     * These fields are static, as in EmergencyTreaterSubTab, so all instances share them and every
     * constructor call overwrites them.
     */
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;
    private EmergencyTreaterSubTab emergencyTreaterSubTab1;
    private EmergencyTreaterSubTab emergencyTreaterSubTab2;
    private EmergencyTreaterSubTab emergencyTreaterSubTab3;

    /**
     * Creates new form EmergencyTreaterTab
     */
    public EmergencyTreaterTab(EVAClientInterface client, EVAConnector connector) {
        // TABulator
        evaClient = client;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = connector;
        initComponents();
        initComponents2(); // Inhalt nachladen
    }

    /**
     * Erstellt die Komponenten für das Fenster
     */
    private void initComponents() {

        jTabbedPane1 = new JTabbedPane();
        jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 1186, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 728, Short.MAX_VALUE)
        );
    }

    private void initComponents2() {
        // Inhalte hinzufuegen
        emergencyTreaterSubTab1 = new EmergencyTreaterSubTab(evaClient, evaConnector);
        emergencyTreaterSubTab2 = new EmergencyTreaterSubTab(evaClient, evaConnector);
        emergencyTreaterSubTab3 = new EmergencyTreaterSubTab(evaClient, evaConnector);
        jTabbedPane1.add("Behandler 1", new JScrollPane(emergencyTreaterSubTab1));
        jTabbedPane1.add("Behandler 2", new JScrollPane(emergencyTreaterSubTab2));
        jTabbedPane1.add("Behandler 3", new JScrollPane(emergencyTreaterSubTab3));
    }

    /**
     * Serialisiert die Daten zum Speichern zu XML
     *
     * @return NFDMBehandler
     */
    String save() {

        logger.log(Level.FINEST, "NFDMBehandlerTab save");
        StringBuilder xmlTag = new StringBuilder();
        // Unfilled treaters return "", so the result holds only complete treaters, in tab order.
        // It is "" when no treater is complete.
        xmlTag.append(emergencyTreaterSubTab1.save());
        xmlTag.append(emergencyTreaterSubTab2.save());
        xmlTag.append(emergencyTreaterSubTab3.save());
        return xmlTag.toString();
    }// Ende save()

    /**
     * Ueberprueft die Eingabesperre
     *
     * @param constraintsCollector Eine Hashtabelle, in deren Schlüssel XML-Tag-Folgen sind, deren Wert-Boolean-Wert angibt, ob der Tag korrekt oder nicht ist
     * @param context              Der Kontext, in dem der Schluessel Verwendung zu finden ist (muesste der Wert sein, der an diese Methode übergeben wurde)
     */
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        // The suffix keeps the three treaters' keys apart in the shared map. Without it, later
        // treaters would overwrite the entries of earlier ones.
        emergencyTreaterSubTab1.checkConstraints(constraintsCollector, context + "_1");
        emergencyTreaterSubTab2.checkConstraints(constraintsCollector, context + "_2");
        emergencyTreaterSubTab3.checkConstraints(constraintsCollector, context + "_3");
    }

    // ////////////////////////////////////////
    // Kontrolle ueber Unterklassen

    /**
     * Bindet Daten ein
     *
     * @param mGlobal Mögliches mGlobal, woraus die Daten eingelesen werden
     */

    void load(final MGlobal mGlobal) {
        if (mGlobal != null) {
            // This yields "BAI",1 as the root key. The index goes through number formatting, which
            // works for 1 to 3 but would add grouping separators from 1000 up.
            emergencyTreaterSubTab1.load(mGlobal, MessageFormat.format("\"{0}\",{1}", "BAI", 1));
            emergencyTreaterSubTab2.load(mGlobal, MessageFormat.format("\"{0}\",{1}", "BAI", 2));
            emergencyTreaterSubTab3.load(mGlobal, MessageFormat.format("\"{0}\",{1}", "BAI", 3));
        }
    }// End of load
}
