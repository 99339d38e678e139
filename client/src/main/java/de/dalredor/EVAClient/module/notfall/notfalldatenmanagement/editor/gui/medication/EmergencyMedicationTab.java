/*
 * Holds one medication entry of the emergency data, shown either as a medicine panel or as a
 * recipe panel, chosen with a type combo box. The constructor builds the layout and creates one
 * child of each kind, but only the medicine child is added to the visible panel. When the type
 * changes, the listener drops the shown child and adds a newly created child of the other kind, so
 * any input made before the switch is lost. Saving, checking and loading all pick the child that
 * matches the selected type. Loading selects the type first, and the listener may then create a
 * fresh child, which is the one that gets filled.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.medication;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * Ein einzelner Medikationseintrag der Notfalldaten, wahlweise Medikament oder Rezeptur.
 */
public final class EmergencyMedicationTab extends JPanel {

    private JComboBox<String> jcbTyp;
    private JLabel jlArt;
    private JLabel jlChoosenProfile;
    private JPanel jpMedication;
    private JPanel pHidden;
    private EmergencyMedicationMedicine emergencyMedicationMedicine;
    private EmergencyMedicationPrescription emergencyMedicationPrescription;
    /**
     * Names the child currently added to jpMedication ("Medikament" or "Rezeptur"), so the
     * listener only swaps panels when the type really changes.
     */
    private String lastItem;

    // Felder für notwendige Objekte
    private static EVAClientInterface evaClient;
    /**
     * These static fields are shared by every instance, and each new tab overwrites them; with
     * twenty tabs, the client, logger and factor of the last one built apply to all.
     */
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;

    private final NFDMDataProfile dataProfile;

    /**
     * Konstruktor
     *
     * @param evaClient Initialisierung der EVA-Methoden
     * @param evaConnector der EVAConnector wird für den Datenaustausch zwischen EVA und den Fachmodulen benötigt
     * @param dataProfile Das Datenprofil wird für das Auslesen des Datensatzes der aktuellen NFDM-Version benötigt
     */
    public EmergencyMedicationTab(final EVAClientInterface evaClient, final EVAConnector evaConnector, final NFDMDataProfile dataProfile) {
        EmergencyMedicationTab.evaClient = evaClient;
        EmergencyMedicationTab.logger = evaClient.getLogger();
        EmergencyMedicationTab.skalierung = evaClient.getFontSizeFactor();
        this.evaConnector = evaConnector;
        this.dataProfile = dataProfile;
        initComponents();
        initComponents2();
    }

    /**
     * Erzeugt die Komponenten und das Layout.
     */
    private void initComponents() {
        this.jlArt = new JLabel();
        this.jcbTyp = new JComboBox<String>();
        this.jpMedication = new JPanel();
        this.pHidden = new JPanel();
        this.jlChoosenProfile = new JLabel();

        this.jlArt.setText("Typ");

        // The two item strings are compared literally in the listener, save, checkConstraints and
        // load, so renaming one here means changing all of those comparisons too.
        this.jcbTyp.setModel(new DefaultComboBoxModel<String>(new String[] {"Medikament", "Rezeptur"}));
        this.jcbTyp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                EmergencyMedicationTab.this.jcbTypActionPerformed(evt);
            }
        });

        this.jpMedication.setLayout(new GridLayout(1, 0));

        // The profile label is disabled and not focusable, and initComponents2 also hides it, so
        // it only mirrors the chosen type and is never shown.
        this.jlChoosenProfile.setEnabled(false);
        this.jlChoosenProfile.setFocusable(false);

        GroupLayout pHiddenLayout = new GroupLayout(this.pHidden);
        this.pHidden.setLayout(pHiddenLayout);
        pHiddenLayout.setHorizontalGroup(pHiddenLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(pHiddenLayout.createSequentialGroup().addContainerGap().addComponent(this.jlChoosenProfile).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        pHiddenLayout.setVerticalGroup(pHiddenLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(pHiddenLayout.createSequentialGroup().addComponent(this.jlChoosenProfile).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        GroupLayout groupLayout = new GroupLayout(this);
        this.setLayout(groupLayout);
        // The hidden profile panel is indented by 70 pixels, while the combo box may shrink to 0,
        // prefers 939 and may grow without limit.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this.jpMedication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(groupLayout.createSequentialGroup().addComponent(this.jlArt).addGap(18, 18, 18).addComponent(this.jcbTyp, 0, 939, Short.MAX_VALUE)))).addGroup(groupLayout.createSequentialGroup().addGap(70, 70, 70).addComponent(this.pHidden, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addContainerGap()));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(this.jlArt).addComponent(this.jcbTyp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18).addComponent(this.jpMedication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(18, 18, 18).addComponent(this.pHidden, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));        
    }

    private void initComponents2() {
        this.emergencyMedicationMedicine = new EmergencyMedicationMedicine(evaClient, this.evaConnector, this.dataProfile);
        // Both children get the data profile right away, so the unused recipe child is ready as
        // well, even though only the medicine child is added below.
        this.emergencyMedicationMedicine.applyDataProfile();
        this.emergencyMedicationPrescription = new EmergencyMedicationPrescription(evaClient, this.evaConnector, this.dataProfile);
        this.emergencyMedicationPrescription.applyDataProfile();
        this.jpMedication.add(this.emergencyMedicationMedicine);
        this.jlChoosenProfile.setText("Medikament");
        this.jlChoosenProfile.setVisible(false);
        // Starts in step with the combo box, whose first item "Medikament" is selected by default.
        this.lastItem = "Medikament";
    }
    /**
     * Wechselt beim Ändern des Typs zwischen Medikament- und Rezepturpanel.
     * 
     * @param evt das auslösende Ereignis
     */
    private void jcbTypActionPerformed(final ActionEvent evt) {
        // nur umschalten, wenn sich der ausgewählte Typ gegenüber dem zuletzt gewählten geändert hat
        if (this.jcbTyp.getSelectedItem().equals("Medikament") && this.lastItem.equals("Rezeptur")) {
            this.jlChoosenProfile.setText("Medikament");
            this.lastItem = "Medikament";
            // The old child is removed before the new one is built, so jpMedication (a one-row
            // grid) always holds exactly one child.
            this.jpMedication.remove(this.emergencyMedicationPrescription);
            // A new instance is built rather than re-adding the old one, so the entry starts empty
            // and gets the data profile again.
            this.emergencyMedicationMedicine = new EmergencyMedicationMedicine(evaClient, this.evaConnector, this.dataProfile);
            this.jpMedication.add(this.emergencyMedicationMedicine);
            this.emergencyMedicationMedicine.applyDataProfile();
        } else if (this.jcbTyp.getSelectedItem().equals("Rezeptur") && this.lastItem.equals("Medikament")) {
            // The label says "Rezept", not the combo text "Rezeptur"; only lastItem is used for
            // the comparison.
            this.jlChoosenProfile.setText("Rezept");
            this.lastItem = "Rezeptur";
            this.jpMedication.remove(this.emergencyMedicationMedicine);
            this.emergencyMedicationPrescription = new EmergencyMedicationPrescription(evaClient, this.evaConnector, this.dataProfile);
            this.jpMedication.add(this.emergencyMedicationPrescription);
            this.emergencyMedicationPrescription.applyDataProfile();
        }
        // Repainting shows the swapped child; when the type did not change, this only redraws the
        // unchanged panel.
        this.jpMedication.repaint();
    }

    /**
     * Speichert je nach gewähltem Typ das Medikament oder die Rezeptur.
     * 
     * @return the complete XML formatted tag
     */
    String save() {
        EmergencyMedicationTab.logger.log(Level.FINEST, "NFDMMedikationTab save");
        StringBuilder xmlTag = new StringBuilder();
        // Only the child of the selected type is written, so data left in the other, hidden child
        // is never saved.
        if (this.jcbTyp.getSelectedItem().equals("Medikament")) {
            xmlTag.append(this.emergencyMedicationMedicine.save());
        } else if (this.jcbTyp.getSelectedItem().equals("Rezeptur")) {
            // The recipe child returns an empty string when its text is empty, so an unused recipe
            // entry adds nothing to the result.
            xmlTag.append(this.emergencyMedicationPrescription.save());
        }
        return xmlTag.toString();
    }

    /**
     * Prüft je nach gewähltem Typ die Daten des Medikaments oder der Rezeptur.
     * 
     * @param constraintsCollector sammelt je Schlüssel das Prüfergebnis
     * @param context Präfix des Schlüssels für das Prüfergebnis
     */
    public void checkConstraints(final HashMap<String, Boolean> constraintsCollector, final String context) {
        // Any type other than "Medikament" falls to the recipe branch. The context gets a type
        // suffix, so the medicine and recipe results of the same entry use different keys.
        if (this.jcbTyp.getSelectedItem().equals("Medikament")) {
            this.emergencyMedicationMedicine.checkConstraints(constraintsCollector, context + EmergencyConstraintKey.MEDIKAMENT.value());
        } else {
            this.emergencyMedicationPrescription.checkConstraints(constraintsCollector, context + EmergencyConstraintKey.REZEPT.value());
        }
    }

    /**
     * Lädt den Medikationseintrag und wählt den gespeicherten Typ aus.
     * 
     * @param mGlobal Quelle der gespeicherten Daten
     * @param recordNumber Nummer des Medikationseintrags
     */
    void load(final MGlobal mGlobal, final int recordNumber) {
        // Builds a key such as "MEDICAL_ENTRY",3,"MEDI","TYPE" for record 3. If no medicine type
        // is stored there, the recipe type key of the same record is tried next.
        String mediType = mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\",\"{3}\"", "MEDICAL_ENTRY", recordNumber, "MEDI", "TYPE"));
        if (mediType == null) {
            mediType = mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\",\"{3}\"", "MEDICAL_ENTRY", recordNumber, "REZEPTUR", "TYPE"));
        }
        // A type of "M" or "R" selects the matching item. Any other value, or null from both
        // lookups, leaves the selection and the children as they are.
        if (mediType != null && mediType.equals("M")) {
            // Selecting the item runs the listener, which may replace the child. The child load
            // must therefore come after the selection, so it fills the panel that is actually
            // shown.
            this.jcbTyp.setSelectedItem("Medikament");
            // The child gets only the record prefix, for example "MEDICAL_ENTRY",3, and adds its
            // own sub-keys to it.
            this.emergencyMedicationMedicine.load(mGlobal, MessageFormat.format("\"{0}\",{1}", "MEDICAL_ENTRY", recordNumber));
        } else if (mediType != null && mediType.equals("R")) {
            this.jcbTyp.setSelectedItem("Rezeptur");
            this.emergencyMedicationPrescription.load(mGlobal, MessageFormat.format("\"{0}\",{1}", "MEDICAL_ENTRY", recordNumber));
        }
    }
}
