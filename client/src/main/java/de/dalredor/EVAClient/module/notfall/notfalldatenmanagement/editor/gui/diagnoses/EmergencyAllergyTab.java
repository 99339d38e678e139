/*
 * Edits one allergy or intolerance record: a substance field, a reaction field and an embedded
 * EmergencyDiagnosisIndication panel below them. Key listeners stop typing at 50 and 75
 * characters, and checkConstraints reports the same limits as booleans. save writes the record as
 * an escaped Allergien_Unvertraeglichkeiten XML fragment with the indication's own fragment nested
 * inside, but only when the substance or the reaction is non-empty. load restores both fields and
 * the indication from MGlobal under keys built from the one-based record index. When the restored
 * record is empty, it then applies the data profile to the indication.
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
import javax.swing.LayoutStyle;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Diese Klasse enthält die Allergien / Unverträglichkeiten Reiter
 *
 */
@SuppressWarnings("serial")
public final class EmergencyAllergyTab extends JPanel {

        private JLabel jLabel1;
        private JLabel jLabel3;
        private JPanel jpDiagnosisIndication;
        private JTextField tfReaction;
        private JTextField tfSubstance;
        /**
         * Static, so all instances share it. Each constructor reassigns it before initComponents2
         * passes it to the indication panel.
         */
        private static EVAClientInterface evaClient;
        private static Logger logger;
        private EVAConnector evaConnector;
        /**
         * Skalierungsfaktor der Schriftgröße des Hauptfensters
         */
        public static float skalierung;
        /**
         * Created in initComponents2 and placed inside jpDiagnosisIndication. save,
         * checkConstraints and load all pass calls on to it, so they rely on the constructor
         * having finished.
         */
        private EmergencyDiagnosisIndication emergencyDiagnosisIndication;
        private final NFDMDataProfile dataProfile;

        /**
         * Creates new form EmergencyAllergyTab
         *
         * @param eva       evaClient
         * @param evac      evaConnector
         * @param dataProfile Dataprofile
         */
        public EmergencyAllergyTab(EVAClientInterface eva,
                                   EVAConnector evac,
                                   NFDMDataProfile dataProfile) {
                super();
                evaClient = eva;
                logger = evaClient.getLogger();
                skalierung = evaClient.getFontSizeFactor();
                evaConnector = evac;
                this.dataProfile = dataProfile;
                // initComponents must run first, because initComponents2 attaches listeners to the
                // text fields and adds the indication to the panel that initComponents creates.
                initComponents();
                initComponents2();
        }

        /**
         * This method is called from within the constructor to
         * initialize the form.
         */
        private void initComponents() {
                jLabel1 = new JLabel();
                tfSubstance = new JTextField();
                jLabel3 = new JLabel();
                tfReaction = new JTextField();
                jpDiagnosisIndication = new JPanel();

                jLabel1.setText("Substanz");

                jLabel3.setText("Reaktion");

                // One row with any number of columns, so the single indication panel fills the
                // whole host panel.
                jpDiagnosisIndication.setLayout(new GridLayout(1, 0));

                GroupLayout layout = new GroupLayout(this);
                this.setLayout(layout);
                // The indication panel spans the full width. The labels share one column, and the
                // text fields share a second column 18 pixels to the right that stretches from a
                // preferred width of 626.
                layout.setHorizontalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                                        Short.MAX_VALUE)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(jLabel1)
                                                                .addComponent(jLabel3))
                                                        .addGap(18, 18, 18)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(tfReaction, GroupLayout.DEFAULT_SIZE, 626, Short.MAX_VALUE)
                                                                .addComponent(tfSubstance)))
                                        )
                                        .addContainerGap()
                                )
                );
                // From top to bottom: the substance row, the reaction row, then the indication
                // panel. The indication panel prefers a height of 350 and takes any extra height,
                // above a fixed 35-pixel bottom gap. In each row the label and field align on
                // their baseline.
                layout.setVerticalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabel1)
                                                .addComponent(tfSubstance, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabel3)
                                                .addComponent(tfReaction, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, 350,
                                                Short.MAX_VALUE)
                                        .addGap(35, 35, 35))
                );
        }

        private void initComponents2() {
                // Eingabe auf 50 Zeichen begrenzen
                tfSubstance.addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyTyped(KeyEvent evt) {
                                super.keyTyped(evt);
                                // The check runs before the typed character is inserted. At
                                // exactly 50 characters, the next key is swallowed and the length
                                // stays 50. A text longer than that, for example 53 characters set
                                // by load, is cut back to its first 50 on the next keystroke.
                                if (tfSubstance.getText().length() >= 50) {
                                        evt.consume();
                                        tfSubstance.setText(tfSubstance.getText().substring(0, 50));
                                }
                        }
                });
                // The tooltip states the same limit that the listener enforces and
                // checkConstraints reports.
                tfSubstance.setToolTipText("<html>" + "Es sind <b style='color: red;'>" + "höchstens 50 Zeichen</b> erlaubt!" + "</html>");
                // Eingabe auf 75 Zeichen begrenzen
                tfReaction.addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyTyped(KeyEvent evt) {
                                super.keyTyped(evt);
                                // Same rule as for the substance, with 75 as the limit.
                                if (tfReaction.getText().length() >= 75) {
                                        evt.consume();
                                        tfReaction.setText(tfReaction.getText().substring(0, 75));
                                }
                        }
                });
                tfReaction.setToolTipText("<html>" + "Es sind <b style='color: red;'>" + "höchstens 75 Zeichen</b> erlaubt!" + "</html>");

                // Built after the constructor has set the static client, and shares this tab's
                // connector and data profile.
                emergencyDiagnosisIndication = new EmergencyDiagnosisIndication(evaClient, evaConnector, dataProfile);
                jpDiagnosisIndication.add(emergencyDiagnosisIndication);
        }

        /**
         * Speichert die Felder in einen String
         *
         * @return EinEintrag als String
         */
        String save() {
                logger.log(Level.FINEST, "NFDMAllergieTab save");
                StringBuilder xmlTag = new StringBuilder();
                // Substanz
                String substanz = tfSubstance.getText();
                // Reaktion auf den Stoff
                String reaktion = tfReaction.getText();
                // Wenn entweder Substanz oder Reaktion einen Eintrag haben
                // wird dieser gespeichert
                if (!substanz.isEmpty() || !reaktion.isEmpty()) {
                        // Reached when at least one of the two fields has text. A record with both
                        // fields empty returns "", and the container's concatenation then leaves
                        // it out.
                        xmlTag.append("<ns2:Allergien_Unvertraeglichkeiten>");
                        // escapeXml10 turns markup characters into entities, for example "Nuss &
                        // Mandel" becomes "Nuss &amp; Mandel", so typed text keeps the surrounding
                        // XML well formed.
                        xmlTag.append("<ns2:Substanz>").append(StringEscapeUtils.escapeXml10(substanz)).append("</ns2:Substanz>");
                        xmlTag.append("<ns2:Reaktion>").append(StringEscapeUtils.escapeXml10(reaktion)).append("</ns2:Reaktion>");
                        // The indication's fragment goes inside the record element, after Substanz
                        // and Reaktion.
                        xmlTag.append(emergencyDiagnosisIndication.save());
                        xmlTag.append("</ns2:Allergien_Unvertraeglichkeiten>");
                }
                return xmlTag.toString();    // uebergabe als string
        }

        /**
         * Collects all the information about the allergy
         *
         * @param constraintsCollector The map to store the result
         * @param context              The context should contain here the patient category and the allergy index
         */
        public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
                //Allergy
                constraintsCollector.put(context + EmergencyConstraintKey.SUBSTANZ.value(),
                        tfSubstance.getText().length() <= 50);
                // Each entry is true while the text is within its limit. For example, a
                // 76-character reaction stores false under the context plus the REAKTION key
                // value. The indication then adds its own keys on the same context.
                constraintsCollector.put(context + EmergencyConstraintKey.REAKTION.value(),
                        tfReaction.getText().length() <= 75);
                //Indication
                emergencyDiagnosisIndication.checkConstraints(constraintsCollector, context);
        }

        /**
         * Restores the data of the given record
         *
         * @param mglobal Object
         * @param index   record Index
         */
        void load(MGlobal mglobal, int index) {
                // text der substanz
                tfSubstance.setText(mglobal.restore(
                        MessageFormat.format("\"{0}\",{1},\"{2}\"",
                                "ALLERGIEN",
                                index,
                                "SUBSTANZ")));

                // MessageFormat builds keys in the form "ALLERGIEN",index,"FIELD" with literal
                // quotes, so index 3 reads the key "ALLERGIEN",3,"REAKTION".
                tfReaction.setText(mglobal.restore(
                        MessageFormat.format("\"{0}\",{1},\"{2}\"",
                                "ALLERGIEN",
                                index,
                                "REAKTION")));
                // The indication receives only a prefix ending in "IND" and builds its own restore
                // keys from it.
                emergencyDiagnosisIndication.load(mglobal,
                        MessageFormat.format("\"{0}\",{1},\"{2}\"",
                                "ALLERGIEN",
                                index,
                                "IND"));
                // Runs after both fields are restored. An empty record, such as an unused slot,
                // gets the data profile applied to its indication. A filled record keeps its
                // indication exactly as it was loaded.
                if (tfSubstance.getText().isEmpty()
                        && tfReaction.getText().isEmpty()) {
                        emergencyDiagnosisIndication.applyDataProfile();
                }
        }
}
