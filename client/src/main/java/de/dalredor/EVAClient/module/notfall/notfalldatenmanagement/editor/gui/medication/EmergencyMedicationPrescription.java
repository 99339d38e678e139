package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.medication;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses.EmergencyDiagnosisIndication;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.apache.commons.text.StringEscapeUtils;

/**
 *
 *  EMERGENCY / NOTFALL
 * Darstellung der Rezeptur für die Notfallinformationen.
 * Die Rezeptur wird als Freitext eingetragen, dazu kommt eine Indikation.
 */
public final class EmergencyMedicationPrescription extends JPanel {
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JPanel jpDiagnosisIndication; //Indikation
    private JTextArea taRecipe; // Freitextfeld Rezeptur 

    // Felder für notwendige Objekte
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;

    private EmergencyDiagnosisIndication emergencyDiagnosisIndication; // Diagnosecode für Rezeptur

    private final NFDMDataProfile dataProfile;

    /**
     * Konstruktor
     *
     * @param evaClient Initialisierung der EVA-Methoden
     * @param evaConnector der EVAConnector wird für den Datenaustausch zwischen EVA und den Fachmodulen benötigt
     * @param dataProfile Das Datenprofil wird für das Auslesen des Datensatzes der aktuellen NFDM-Version benötigt
     */
    public EmergencyMedicationPrescription(final EVAClientInterface evaClient, final EVAConnector evaConnector, final NFDMDataProfile dataProfile) {
        // These assignments go to static fields, so every new panel replaces evaClient, logger and
        // skalierung for all existing instances as well.
        EmergencyMedicationPrescription.evaClient = evaClient;
        EmergencyMedicationPrescription.logger = evaClient.getLogger();
        EmergencyMedicationPrescription.skalierung = evaClient.getFontSizeFactor();
        this.evaConnector = evaConnector;
        this.dataProfile = dataProfile;
        // initComponents must run first, because initComponents2 attaches the listener and tooltip
        // to taRecipe, which is created there.
        initComponents();
        initComponents2();
    }

    /**
     * Erzeugt die Komponenten und das Layout.
     */
    private void initComponents() {
        this.jScrollPane1 = new JScrollPane();
        this.taRecipe = new JTextArea();
        this.jLabel1 = new JLabel();
        this.jpDiagnosisIndication = new JPanel();

        this.taRecipe.setColumns(20);
        this.taRecipe.setLineWrap(true);
        this.taRecipe.setRows(5);
        this.jScrollPane1.setViewportView(this.taRecipe);

        this.jLabel1.setText("Rezeptur");

        this.jpDiagnosisIndication.setLayout(new GridLayout(1, 0));

        GroupLayout groupLayout = new GroupLayout(this);
        this.setLayout(groupLayout);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 811, Short.MAX_VALUE).addGroup(groupLayout.createSequentialGroup().addComponent(this.jLabel1, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE)).addComponent(this.jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addGap(10, 10, 10).addComponent(this.jpDiagnosisIndication, GroupLayout.PREFERRED_SIZE, 215, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.jLabel1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }

    /**
     * Begrenzt die Rezeptur auf 200 Zeichen und fügt das Indikationspanel hinzu.
     */
    private void initComponents2() {
        this.taRecipe.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent keyEvent) {
                super.keyTyped(keyEvent);
                // keyTyped fires before the typed character is inserted, so once 200 characters
                // are present the next typed character is rejected and the text stays at 200.
                if (EmergencyMedicationPrescription.this.taRecipe.getText().length() >= 200) {
                    keyEvent.consume();
                    // Text longer than 200 is cut back to its first 200 characters, e.g. 230
                    // becomes 200; at exactly 200 the same text is set again.
                    EmergencyMedicationPrescription.this.taRecipe.setText(EmergencyMedicationPrescription.this.taRecipe.getText().substring(0, 200));
                }
            }
        });
        this.taRecipe.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 200 Zeichen erlaubt!</html>");
        // Uses the static evaClient, which holds the client from the most recently constructed
        // panel.
        this.emergencyDiagnosisIndication = new EmergencyDiagnosisIndication(evaClient, this.evaConnector, this.dataProfile);
        this.jpDiagnosisIndication.add(this.emergencyDiagnosisIndication);
    }

    /**
     * Takes the information out of the text field and writes it
     * 
     * @return the complete XML formatted tag
     */
    String save() {
        EmergencyMedicationPrescription.logger.log(Level.FINEST, "NFDMMedikationRezept save");
        StringBuilder xmlTag = new StringBuilder();
        String rezept = this.taRecipe.getText();
        String indikation = this.emergencyDiagnosisIndication.save();
        // An empty recipe yields an empty string, so an entered indication is not written either.
        if (!rezept.isEmpty()) {
            xmlTag.append("<ns2:NFD_Medikationseintrag>");
            // The indication is written inside the entry, before the R element.
            if (!indikation.isEmpty()) {
                xmlTag.append(indikation);
            }
            // escapeXml10 also escapes apostrophes, so the text cannot close the single-quoted
            // attribute; characters not allowed in XML 1.0 are dropped.
            xmlTag.append("<ns2:R t='").append(StringEscapeUtils.escapeXml10(rezept)).append("'/>");
            xmlTag.append("</ns2:NFD_Medikationseintrag>");
        }
        return xmlTag.toString();
    }

    /**
     * Prüft, ob die Rezeptur höchstens 200 Zeichen lang ist, und prüft die Indikation.
     * 
     * @param constraintsCollector sammelt je Schlüssel das Prüfergebnis
     * @param context Schlüssel für das Prüfergebnis
     */
    public void checkConstraints(final HashMap<String, Boolean> constraintsCollector, final String context) {
        // Text set through load does not pass the key listener, so this check is what reports a
        // recipe over 200 characters; the indication is checked under the same key.
        constraintsCollector.put(context, this.taRecipe.getText().length() <= 200);
        this.emergencyDiagnosisIndication.checkConstraints(constraintsCollector, context);
    }

    /**
     * Lädt Rezeptur und Indikation aus den gespeicherten Daten.
     * 
     * @param mGlobal Quelle der gespeicherten Daten
     * @param key Schlüssel des Medikationseintrags
     */
    void load(final MGlobal mGlobal, final String key) {
        // Example: key "MEDICAL_ENTRY",3 reads "MEDICAL_ENTRY",3,"REZEPTUR","FREITEXT". A null
        // result clears the field, since setText treats null like empty text.
        this.taRecipe.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "REZEPTUR", "FREITEXT")));
        // For the same example the indication key is "MEDICAL_ENTRY",3,"IND".
        this.emergencyDiagnosisIndication.load(mGlobal, MessageFormat.format("{0},\"{1}\"", key, "IND"));
    }

    /**
     * Wendet das Datenprofil auf die Indikation an, solange keine Rezeptur eingetragen ist.
     */
    public void applyDataProfile() {
        // Right after construction the recipe is always empty, so the call made by the tab always
        // reaches the indication.
        if (this.taRecipe.getText().isEmpty()) {
            this.emergencyDiagnosisIndication.applyDataProfile();
        }
    }
}
