/*
 * Edits one communication disorder record: a single text field for the disorder and an embedded
 * EmergencyDiagnosisIndication panel below it. A key listener stops typing at 50 characters, and
 * checkConstraints reports the same limit, then adds the indication's own checks. save writes an
 * escaped Kommunikationsstoerungen XML fragment with the indication nested inside, but only when
 * the disorder text is non-empty. load restores the text and the indication from MGlobal under
 * "KOMMDISS" keys for the given one-based index. When the restored text is empty, it applies the
 * data profile to the indication.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Diese Klasse enthält den Kommunikationsstörungen Reiter
 *
 */
@SuppressWarnings("serial")
public final class EmergencyCommunicationDisorderTab extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Static, so every instance shares it. Each constructor reassigns it, and initComponents2
     * passes the current value to the indication panel.
     */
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
    private JLabel jLabel1;
    private JPanel jpDiagnoseIndikation;
    private JTextField tfCommunicationDisorder;
    private EVAConnector evaConnector;
    /**
     * Created in initComponents2 and added to jpDiagnoseIndikation. save, checkConstraints and
     * load all pass calls on to it.
     */
    private EmergencyDiagnosisIndication nfdmDiagnoseIndikation;

    /**
     * Creates new form EmergencyCommunicationDisorderTab
     *
     * @param eva       evaClient
     * @param evac      evaConnector
     * @param dataProfile Dataprofile
     */
    public EmergencyCommunicationDisorderTab(EVAClientInterface eva,
                                             EVAConnector evac,
                                             NFDMDataProfile dataProfile) {
        super();
        evaClient = eva;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = evac;
        this.dataProfile = dataProfile;
        // initComponents must run first, because initComponents2 adds a listener to the text field
        // and places the indication in the panel that initComponents creates.
        initComponents();
        initComponents2();
    }


    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        tfCommunicationDisorder = new JTextField();
        jpDiagnoseIndikation = new JPanel();

        jLabel1.setText("Kommunikationsstörung");

        // One row with any number of columns, so the single indication panel fills the host panel.
        jpDiagnoseIndikation.setLayout(new GridLayout(1, 0));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The label and text field sit on one line, 18 pixels apart, and the field stretches from
        // a preferred width of 731. The indication panel below them spans the full width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jpDiagnoseIndikation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel1)
                                                .addGap(18, 18, 18)
                                                .addComponent(tfCommunicationDisorder, GroupLayout.DEFAULT_SIZE, 731,
                                                        Short.MAX_VALUE))
                                )
                                .addContainerGap())
        );
        // The label row aligns on its baseline. Below an 18-pixel gap, the indication panel takes
        // all remaining height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(tfCommunicationDisorder, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(jpDiagnoseIndikation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE)
                                .addContainerGap())
        );
    }


    private void initComponents2() {
        // Eingabe auf 50 Zeichen begrenzen
        tfCommunicationDisorder.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                super.keyTyped(evt);
                // The check runs before the typed character is inserted. At 50 characters the next
                // key is swallowed and the length stays 50. Longer text, for example text restored
                // by load, is cut to its first 50 characters on the next keystroke.
                if (tfCommunicationDisorder.getText().length() >= 50) {
                    evt.consume();
                    tfCommunicationDisorder.setText(tfCommunicationDisorder.getText().substring(0, 50));
                }
            }
        });
        // The tooltip states the same limit that the listener enforces and checkConstraints
        // reports.
        tfCommunicationDisorder.setToolTipText("<html>" + "Es sind <b style='color: red;'>" + "höchstens 50 Zeichen</b> erlaubt!" + "</html>");

        // Built after the constructor has set the static client, and shares this tab's connector
        // and data profile.
        nfdmDiagnoseIndikation = new EmergencyDiagnosisIndication(evaClient, evaConnector, dataProfile);
        jpDiagnoseIndikation.add(nfdmDiagnoseIndikation);
    }

    /**
     * Speichert die Felder in einen String
     *
     * @return String
     */
    String save() {
        logger.log(Level.FINEST, "NFDMKommunikationsstoerungTab save");
        StringBuilder xmlTag = new StringBuilder();
        // Benennung der Kommunikationsstörung
        String kommunikationsstörung = tfCommunicationDisorder.getText();
        // Wenn die Kommunikationsstörung einen Eintrag hat,
        // wird der Eintrag formatiert und gespeichert
        if (!kommunikationsstörung.isEmpty()) {
            // Only the disorder text decides whether anything is written. Indication data without
            // a disorder text is not saved, and the method returns "".
            xmlTag.append("<ns2:Kommunikationsstoerungen>");
            // escapeXml10 turns markup characters into entities, for example "a < b" becomes "a
            // &lt; b", so typed text keeps the surrounding XML well formed.
            xmlTag.append("<ns2:Kommunikationsstoerung>").append(StringEscapeUtils.escapeXml10(kommunikationsstörung)).append("</ns2:Kommunikationsstoerung>");
            // The indication's fragment goes inside the Kommunikationsstoerungen element, after
            // the Kommunikationsstoerung text.
            xmlTag.append(nfdmDiagnoseIndikation.save());
            xmlTag.append("</ns2:Kommunikationsstoerungen>");
        }
        // Returns an empty string for an unused record, so a container that concatenates results
        // skips it.
        return xmlTag.toString();
    }

    /**
     * Collects all the information about the communication disorder
     *
     * @param constraintsCollector The map to store the result
     * @param context              The context should contain here the patient category and the
     *                             communication disorder index
     */
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        //Communication Disorder
        constraintsCollector.put(context + EmergencyConstraintKey.DIS.value(),
                tfCommunicationDisorder.getText().length() <= 50);
        //Indication
        nfdmDiagnoseIndikation.checkConstraints(constraintsCollector, context);
    }

    /**
     * Lädt die Daten des angegebenen Eintrags
     *
     * @param mglobal Object
     * @param index   record Index
     */
    void load(MGlobal mglobal, int index) {
        // Benennung der Kommunikationsstörung
        tfCommunicationDisorder.setText(mglobal.restore(
                MessageFormat.format("\"{0}\",{1},\"{2}\"",
                        "KOMMDISS",
                        index,
                        "DISS")));
        // The indication receives a prefix such as "KOMMDISS",2,"IND" for index 2 and builds its
        // own restore keys from it.
        nfdmDiagnoseIndikation.load(mglobal,
                MessageFormat.format("\"{0}\",{1},\"{2}\"",
                        "KOMMDISS",
                        index,
                        "IND"));
        // Runs after the text is restored. An empty record gets the data profile applied to its
        // indication, while a filled one keeps the indication exactly as it was loaded.
        if (tfCommunicationDisorder.getText().isEmpty()) {
            nfdmDiagnoseIndikation.applyDataProfile();
        }
    }
}
