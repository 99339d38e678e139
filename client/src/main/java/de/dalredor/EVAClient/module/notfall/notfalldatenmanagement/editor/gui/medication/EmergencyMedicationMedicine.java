/*
 * Builds and runs the Swing form for one emergency medication entry, with a diagnosis indication
 * panel nested at the top and a separate substance group window. The constructor stores the client
 * and connector, lays out the components in initComponents, and then adds limits, listeners and
 * sub panels in initComponents2, which needs the components to exist first. Values come in through
 * load from an MGlobal store, or through takeMedication, which combines a catalogue dialog with a
 * server lookup by PZN. save turns the fields into one XML element string, and checkConstraints
 * writes pass or fail flags into a shared map; both also delegate to the two sub panels.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.medication;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses.EmergencyDiagnosisIndication;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.helper.ui.MedicineViewerDialog;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.table.DefaultTableModel;

/**
 * This class provides the panel for entering medication data.
 */
public final class EmergencyMedicationMedicine extends JPanel {

    private JButton bAddSubstance;
    private JButton bSubstances;
    private JButton btnMedicationTakeover;
    private JFormattedTextField ftfEveningDose;
    private JFormattedTextField ftfMorningDose;
    private JFormattedTextField ftfNightDose;
    private JFormattedTextField ftfNoonDose;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JScrollPane jScrollPane1;
    private JComboBox<String> jcbCodeSystemPZN;
    private JComboBox<String> jcbDosageCodeSystem;
    private JComboBox<String> jcbDosingCodeSystem;
    private JPanel jpDiagnosisIndication;
    private JTextArea taHints;
    private JTextField tfDosageCode;
    private JTextField tfDosageText;
    private JTextField tfDosingSchemaText;
    private JTextField tfDosingStructure;
    private JTextField tfDosingText;
    private JTextField tfDrugName;
    private JTextField tfPZN;
    /**
     * Static, so every instance of this panel shares the client passed to the most recent
     * constructor call; the logger below is shared the same way.
     */
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    /**
     * Public static font size factor copied from the client on each construction, so a later
     * construction changes it for all instances.
     */
    public static float skalierung;

    /**
     * Set to this in the constructor and handed to MedicineViewerDialog as its owner.
     */
    private EmergencyMedicationMedicine instance;
    /**
     * Created in initComponents2 and placed inside jpDiagnosisIndication; save, checkConstraints,
     * load and applyDataProfile all delegate to it.
     */
    private EmergencyDiagnosisIndication emergencyDiagnosisIndication;
    /**
     * Holds the substance table; created in initComponents2, refilled by takeMedication and by the
     * add button, and written inside the ns2:M element by save.
     */
    private EmergencySubstanceGroup emergencySubstanceGroup;

    /**
     * Final, and only passed on to the diagnosis indication panel.
     */
    private final NFDMDataProfile dataProfile;

    /**
     * Creates new form EmergencyMedicationMedicine
     * @param client The EVAClientInterface providing logger, main frame and font scaling
     * @param connector The connector used to send MUMPS requests to the EVA-Server
     * @param dataProfile The data profile passed on to the diagnosis indication
     */
    public EmergencyMedicationMedicine(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile) {
        // instance is a per-object field that is still null at this point, so this check is always
        // true and instance becomes this.
        if (instance == null) {
            instance = this;
        }

        // These assignments must come before initComponents2, which reads evaClient, evaConnector
        // and dataProfile to build the sub panels.
        evaClient = client;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = connector;
        this.dataProfile = dataProfile;
        // initComponents creates every component and initComponents2 then attaches listeners to
        // them, so swapping the two calls would dereference null fields.
        initComponents();
        initComponents2();
    }

    /**
     * Creates all components, sets their labels, fixed sizes and first combo box models, and
     * places them with a GroupLayout: the diagnosis panel on top, then rows of labels and fields,
     * and the takeover button at the bottom right.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jpDiagnosisIndication = new JPanel();
        jLabel2 = new JLabel();
        tfPZN = new JTextField();
        jLabel1 = new JLabel();
        jLabel3 = new JLabel();
        tfDosageCode = new JTextField();
        jcbCodeSystemPZN = new JComboBox<>();
        jLabel4 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        tfDosingStructure = new JTextField();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jScrollPane1 = new JScrollPane();
        taHints = new JTextArea();
        ftfMorningDose = new JFormattedTextField();
        ftfNoonDose = new JFormattedTextField();
        ftfEveningDose = new JFormattedTextField();
        ftfNightDose = new JFormattedTextField();
        tfDrugName = new JTextField();
        jLabel12 = new JLabel();
        jLabel14 = new JLabel();
        tfDosageText = new JTextField();
        jLabel13 = new JLabel();
        tfDosingText = new JTextField();
        bAddSubstance = new JButton();
        bSubstances = new JButton();
        jLabel15 = new JLabel();
        jcbDosageCodeSystem = new JComboBox<>();
        jLabel5 = new JLabel();
        tfDosingSchemaText = new JTextField();
        jcbDosingCodeSystem = new JComboBox<>();
        btnMedicationTakeover = new JButton();

        // One row with any number of columns, so the single indication panel added later fills the
        // whole container.
        jpDiagnosisIndication.setLayout(new GridLayout(1, 0));

        jLabel2.setText("PZN");
        jLabel2.setMaximumSize(new Dimension(162, 14));
        jLabel2.setMinimumSize(new Dimension(162, 14));
        jLabel2.setPreferredSize(new Dimension(162, 14));

        jLabel1.setText("Darreichungsform Code");
        jLabel1.setMaximumSize(new Dimension(162, 14));
        jLabel1.setMinimumSize(new Dimension(162, 14));
        jLabel1.setPreferredSize(new Dimension(162, 14));

        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText("Code System PZN");

        tfDosageCode.setToolTipText("");

        // initComponents2 replaces this model with a blank entry and one code system entry; the
        // caret and item listeners depend on that two-entry layout, where index 0 means no code
        // system.
        jcbCodeSystemPZN.setModel(new DefaultComboBoxModel<>(new String[]{"", "\"BMP v2.5 Kap", "8.3.1 Tab 3\""}));
        jcbCodeSystemPZN.setToolTipText("");
        jcbCodeSystemPZN.setMaximumSize(new Dimension(32767, 25));
        jcbCodeSystemPZN.setMinimumSize(new Dimension(147, 25));
        jcbCodeSystemPZN.setPreferredSize(new Dimension(7, 25));

        jLabel4.setText("morgens");
        jLabel4.setMaximumSize(new Dimension(162, 14));
        jLabel4.setMinimumSize(new Dimension(162, 14));
        jLabel4.setPreferredSize(new Dimension(162, 14));

        jLabel6.setText("mittags");

        jLabel7.setText("abends");

        jLabel8.setText("zur Nacht");

        jLabel9.setText("Dosiereinheit (struk.)");
        jLabel9.setMaximumSize(new Dimension(135, 14));
        jLabel9.setMinimumSize(new Dimension(135, 14));
        jLabel9.setPreferredSize(new Dimension(135, 14));

        jLabel10.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel10.setText("Dosiereinheit Code-System");

        jLabel11.setText("Hinweise");
        jLabel11.setMaximumSize(new Dimension(135, 14));
        jLabel11.setMinimumSize(new Dimension(135, 14));
        jLabel11.setPreferredSize(new Dimension(135, 14));

        taHints.setColumns(20);
        taHints.setRows(4);
        jScrollPane1.setViewportView(taHints);

        jLabel12.setText("Arzneimittelname");
        jLabel12.setMaximumSize(new Dimension(135, 14));
        jLabel12.setMinimumSize(new Dimension(135, 14));
        jLabel12.setPreferredSize(new Dimension(135, 14));

        jLabel14.setText("Darreichungsform Freitext ");
        jLabel14.setMaximumSize(new Dimension(162, 14));
        jLabel14.setMinimumSize(new Dimension(162, 14));
        jLabel14.setPreferredSize(new Dimension(162, 14));

        jLabel13.setText("Dosiereinheit Freitext");
        jLabel13.setMaximumSize(new Dimension(135, 14));
        jLabel13.setMinimumSize(new Dimension(135, 14));
        jLabel13.setPreferredSize(new Dimension(135, 14));

        bAddSubstance.setText("Wirkstoff hinzufügen");
        bAddSubstance.setMaximumSize(new Dimension(162, 25));
        bAddSubstance.setMinimumSize(new Dimension(162, 25));
        bAddSubstance.setPreferredSize(new Dimension(162, 25));

        bSubstances.setText("Wirkstoffe");
        bSubstances.setMaximumSize(new Dimension(162, 25));
        bSubstances.setMinimumSize(new Dimension(162, 25));
        bSubstances.setPreferredSize(new Dimension(162, 25));

        jLabel15.setText("Dareichungsform Code System");

        // Index 0 is the blank entry meaning no code system and index 1 the single code system;
        // the tfDosageCode caret listener switches between them.
        jcbDosageCodeSystem.setModel(new DefaultComboBoxModel<>(new String[]{"", "1.2.276.0.76.3.1.1.5.2.40"}));
        jcbDosageCodeSystem.setMaximumSize(new Dimension(32767, 25));
        jcbDosageCodeSystem.setMinimumSize(new Dimension(58, 25));
        jcbDosageCodeSystem.setPreferredSize(new Dimension(58, 25));

        jLabel5.setText("Dosierschema Freitext");

        // Same two-entry scheme as the dosage form combo box, driven by tfDosingStructure.
        jcbDosingCodeSystem.setModel(new DefaultComboBoxModel<>(new String[]{"", "1.2.276.0.76.3.1.1.5.2.41"}));

        btnMedicationTakeover.setText("Medikamentenübernahme");

        // Horizontal layout: labels sit in a left column whose width follows the widest label, the
        // fields stretch to the right, and a flexible gap pushes the takeover button to the right
        // edge.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(tfPZN)
                            .addGap(18, 18, 18)
                            .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
                            .addGap(18, 18, 18)
                            .addComponent(jcbCodeSystemPZN, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(jLabel14, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabel12, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(tfDosageCode)
                                    .addGap(18, 18, 18)
                                    .addComponent(jLabel15)
                                    .addGap(18, 18, 18)
                                    .addComponent(jcbDosageCodeSystem, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addComponent(tfDrugName)
                                .addComponent(tfDosageText)))
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jLabel9, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel11, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel13, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(bSubstances, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(bAddSubstance, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addComponent(jLabel5))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(ftfMorningDose, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE)
                                    .addGap(30, 30, 30)
                                    .addComponent(jLabel6)
                                    .addGap(18, 18, 18)
                                    .addComponent(ftfNoonDose, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE)
                                    .addGap(20, 20, 20)
                                    .addComponent(jLabel7)
                                    .addGap(18, 18, 18)
                                    .addComponent(ftfEveningDose, GroupLayout.DEFAULT_SIZE, 109, Short.MAX_VALUE)
                                    .addGap(20, 20, 20)
                                    .addComponent(jLabel8)
                                    .addGap(18, 18, 18)
                                    .addComponent(ftfNightDose, GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE))
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(tfDosingStructure)
                                    .addGap(18, 18, 18)
                                    .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 214, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18, 18, 18)
                                    .addComponent(jcbDosingCodeSystem, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE))
                                .addComponent(jScrollPane1)
                                .addComponent(tfDosingText)
                                .addComponent(tfDosingSchemaText)))
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addComponent(btnMedicationTakeover, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap()));
        // Vertical layout: the indication panel gets a fixed height of 215, each following row
        // aligns its labels and fields on the baseline, and the gap below the button can grow
        // without limit.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(6, 6, 6)
                    .addComponent(jpDiagnosisIndication, GroupLayout.PREFERRED_SIZE, 215, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(tfPZN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel3)
                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jcbCodeSystemPZN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel12, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tfDrugName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tfDosageCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel15)
                        .addComponent(jcbDosageCodeSystem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tfDosageText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel6)
                        .addComponent(jLabel7)
                        .addComponent(jLabel8)
                        .addComponent(ftfMorningDose, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(ftfNoonDose, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(ftfEveningDose, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(ftfNightDose, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel5)
                        .addComponent(tfDosingSchemaText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tfDosingStructure, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel10)
                        .addComponent(jcbDosingCodeSystem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tfDosingText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGap(9, 9, 9)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(bAddSubstance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(bSubstances, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addComponent(jScrollPane1))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(btnMedicationTakeover)
                    .addContainerGap(94, Short.MAX_VALUE)));
    }// </editor-fold>//GEN-END:initComponents

    /**
     * This method registers input length limits, tooltips and listeners and creates the sub panels.
     */
    private void initComponents2() {
        // Replaces the model from initComponents so that index 0 is the blank entry and index 1 is
        // the code system text that save writes into the ps attribute.
        jcbCodeSystemPZN.removeAllItems();
        jcbCodeSystemPZN.addItem("");
        jcbCodeSystemPZN.addItem("BMP v2.5, Kap 8.3.1, Tab 3");

        tfDrugName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                // Once the text has 50 characters, each further typed key is consumed and the text
                // is cut to its first 50 characters; checkConstraints reports the same
                // 50-character limit under MEDNAME.
                if (tfDrugName.getText().length() >= 50) {
                    e.consume();
                    tfDrugName.setText(tfDrugName.getText().substring(0, 50));
                }
            }
        });
        tfDrugName.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 50 Zeichen</b> erlaubt!</html>");

        tfDosingSchemaText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                // Same pattern as the drug name, capped at 20 characters, which matches the
                // DSCHEMA_FREITEXT length check in checkConstraints.
                if (tfDosingSchemaText.getText().length() >= 20) {
                    e.consume();
                    tfDosingSchemaText.setText(tfDosingSchemaText.getText().substring(0, 20));
                }
            }
        });
        tfDosingSchemaText.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 20 Zeichen</b> erlaubt!</html>");

        // <editor-fold defaultstate="collapsed" desc="tfDosingText">
        tfDosingText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                // Capped at 20 typed characters, the same limit checkConstraints uses for DUFT.
                if (tfDosingText.getText().length() >= 20) {
                    e.consume();
                    tfDosingText.setText(tfDosingText.getText().substring(0, 20));
                }
            }
        });
        tfDosingText.setToolTipText("<html>Bitte <b style='color: red;'>mindestens 2 und höchstens 20 Zeichen</b> eingeben!</html>");
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Hinweise Freitext">
        taHints.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                // Capped at 80 typed characters, matching the MEDDOSEUNITHINT check in
                // checkConstraints.
                if (taHints.getText().length() >= 80) {
                    e.consume();
                    taHints.setText(taHints.getText().substring(0, 80));
                }
            }
        });
        taHints.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 80 Zeichen</b> erlaubt!</html>");
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="ftfMorningDose">
        ftfMorningDose.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 4 Zeichen</b> erlaubt!</html>");
        ftfMorningDose.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                // Each dose field is capped at 4 typed characters, the same length
                // checkConstraints tests before its pattern match; the next three listeners repeat
                // this for the noon, evening and night fields.
                if (ftfMorningDose.getText().length() >= 4) {
                    e.consume();
                    ftfMorningDose.setText(ftfMorningDose.getText().substring(0, 4));
                }
            }
        });

        ftfNoonDose.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 4 Zeichen</b> erlaubt!</html>");
        ftfNoonDose.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                if (ftfNoonDose.getText().length() >= 4) {
                    e.consume();
                    ftfNoonDose.setText(ftfNoonDose.getText().substring(0, 4));
                }
            }
        });
        ftfEveningDose.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 4 Zeichen</b> erlaubt!</html>");
        ftfEveningDose.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                if (ftfEveningDose.getText().length() >= 4) {
                    e.consume();
                    ftfEveningDose.setText(ftfEveningDose.getText().substring(0, 4));
                }
            }
        });
        ftfNightDose.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 4 Zeichen</b> erlaubt!</html>");
        ftfNightDose.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                if (ftfNightDose.getText().length() >= 4) {
                    e.consume();
                    ftfNightDose.setText(ftfNightDose.getText().substring(0, 4));
                }
            }
        });
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="tfDosageText">
        tfDosageText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                // Capped at 7 typed characters, the MDFT limit in checkConstraints.
                if (tfDosageText.getText().length() >= 7) {
                    e.consume();
                    tfDosageText.setText(tfDosageText.getText().substring(0, 7));
                }
            }
        });
        tfDosageText.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 7 Zeichen</b> erlaubt!</html>");
        // </editor-fold>

        emergencyDiagnosisIndication = new EmergencyDiagnosisIndication(evaClient, evaConnector, dataProfile);
        // Adds the panel to the grid container reserved for it in initComponents, which gives it
        // the top area of the form.
        jpDiagnosisIndication.add(emergencyDiagnosisIndication);

        // One substance group window per panel, owned by the main frame; the same object is reused
        // on every opening, so its table keeps its rows between openings.
        emergencySubstanceGroup = new EmergencySubstanceGroup(evaClient.getMainFrame(), evaClient);

        bSubstances.addActionListener((ActionEvent e) -> {
            // Places the window at this panel's screen position; getLocationOnScreen requires the
            // panel to be showing on screen.
            emergencySubstanceGroup.setLocation(getLocationOnScreen());
            emergencySubstanceGroup.setVisible(true);
        });

        bAddSubstance.addActionListener((ActionEvent e) -> {
            // The row returned by getData is appended through updateTableContent, which ignores a
            // null result.
            EmergencySubstanceDialog ud = new EmergencySubstanceDialog(evaClient.getMainFrame(), evaClient);
            updateTableContent(ud.getData());
        });

        // Does the same as pressing F6 in the PZN field.
        btnMedicationTakeover.addActionListener((ActionEvent e) -> takeMedication());

        tfPZN.addCaretListener((CaretEvent e) -> {
            // Runs on every caret move, including the one caused by setText in load and
            // takeMedication. A filled PZN selects code system index 1 and an empty PZN selects
            // index 0. Example: typing 1 selects the code system, and deleting back to empty
            // selects the blank entry.
            String textInhalt = tfPZN.getText();
            jcbCodeSystemPZN.setSelectedIndex(textInhalt.isEmpty() ? 0 : 1);
        });
        tfPZN.setToolTipText("Drücken Sie <F6> um zum Medikamentenübernahmedialog zu gelangen");

        tfPZN.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                // Uses keyPressed rather than keyTyped because F6 produces no typed character.
                if (e.getKeyCode() == KeyEvent.VK_F6) {
                    takeMedication();
                }
            }
        });

        tfDosageCode.addCaretListener((CaretEvent e) -> {
            String textInhalt = tfDosageCode.getText();
            // Same pairing as the PZN: any dosage code text selects the single dosage form code
            // system, and an empty field selects the blank entry.
            jcbDosageCodeSystem.setSelectedIndex(textInhalt.isEmpty() ? 0 : 1);
        });
        tfDosageCode.setToolTipText("Darreichungsform als IFA Code");

        // The reverse link: choosing the blank entry clears the PZN field. The caret listener then
        // asks for index 0, which is already selected, so no new item change arises and the two
        // listeners do not loop.
        jcbCodeSystemPZN.addItemListener((ItemEvent itemEvent) -> {
            int selectedIndex = jcbCodeSystemPZN.getSelectedIndex();
            if (selectedIndex == 0) {
                tfPZN.setText("");
            }
        });

        jcbDosageCodeSystem.addItemListener((ItemEvent itemEvent) -> {
            int selectedIndex = jcbDosageCodeSystem.getSelectedIndex();
            if (selectedIndex == 0) {
                tfDosageCode.setText("");
            }
        });

        // Same pairing for the structured dosing unit and its code system.
        tfDosingStructure.addCaretListener((CaretEvent e) -> {
            String textInhalt = tfDosingStructure.getText();
            jcbDosingCodeSystem.setSelectedIndex(textInhalt.isEmpty() ? 0 : 1);
        });

        // Choosing the blank dosing code system clears the structured dosing unit.
        jcbDosingCodeSystem.addItemListener((ItemEvent itemEvent) -> {
            int selectedIndex = jcbDosingCodeSystem.getSelectedIndex();
            if (selectedIndex == 0) {
                tfDosingStructure.setText("");
            }
        });
    }

    /**
     * This method allows to choose values from a catalogue.
     */
    private void takeMedication() {
        // Opens the catalogue dialog with this panel as owner; a null or too short result from
        // getSelected leaves the form unchanged.
        MedicineViewerDialog medicineViewer = new MedicineViewerDialog(instance, evaClient);
        ArrayList<String> selectedEntry = medicineViewer.getSelected();
        // The row needs at least four entries: index 1 goes to the drug name, index 2 to the PZN,
        // index 3 holds the dose text and an optional index 4 holds the hints. Index 0 is not used
        // here.
        if (null != selectedEntry && selectedEntry.size() >= 4) {
            tfDrugName.setText(selectedEntry.get(1));
            tfPZN.setText(selectedEntry.get(2));

            //Prescription Mapping
            String[] dosage = selectedEntry.get(3).split("-");
            // The dose text is four parts joined by hyphens, and a part made of a single space
            // stands for an empty dose. Example: "1- -1-0" gives 1, empty, 1 and 0. String.split
            // drops trailing empty parts, so "1-0-1-" yields three parts and no dose field is
            // changed.
            if (dosage.length == 4) {
                ftfMorningDose.setText(dosage[0].equals(" ") ? "" : dosage[0]);
                ftfNoonDose.setText(dosage[1].equals(" ") ? "" : dosage[1]);
                ftfEveningDose.setText(dosage[2].equals(" ") ? "" : dosage[2]);
                ftfNightDose.setText(dosage[3].equals(" ") ? "" : dosage[3]);
                // Hints are taken from the row only when the dose text had exactly four parts.
                if (selectedEntry.size() > 4) {
                    taHints.setText(selectedEntry.get(4));
                }
            }

            boolean substanceEntryComplete = false;

            // Without a PZN no server lookup is made, substanceEntryComplete stays false, and the
            // incomplete-entry dialog below is shown.
            if (selectedEntry.get(2).length() != 0) {

                try {
                    // Runs a MUMPS write command under evaClient.getUCI() with the PZN placed
                    // between quotes. toMumpsStringContent doubles any quote, so the value cannot
                    // end the literal early. Example: PZN 123 gives W
                    // $$getMedicationInfo^TIVER05("123").
                    String answer = evaConnector.executeCommand(evaClient.getUCI(), String.format("W $$getMedicationInfo^TIVER05(\"%s\")", toMumpsStringContent(selectedEntry.get(2))));
                    // Splits the answer into items: item 0 is the drug name, the last item is the
                    // dosage form code, and the items in between are substance entries whose two
                    // parts are joined by a pipe.
                    ArrayList<String> parsedMedication = parseMedicationLookup(answer);

                    int size = parsedMedication.size();
                    // Needs at least three items, a name, a code and one possible substance entry;
                    // with two or fewer items the form keeps the catalogue values.
                    if (size > 2) {
                        tfDrugName.setText(parsedMedication.get(0));
                        DefaultTableModel dtmSub = (DefaultTableModel) emergencySubstanceGroup.getSubstances().getModel();
                        // Removes the existing substance rows before the lookup's rows are added,
                        // so repeated takeovers do not pile up rows.
                        emergencySubstanceGroup.removeAllEntries();
                        // Covers only the items between the first and the last. Example: the items
                        // Name, A|10 mg, B|5 mg and XYZ give i = 1 and 2, which is two rows, and
                        // XYZ becomes the dosage code.
                        for (int i = 1; i < size - 1; i++) {
                            String[] substanceList = parsedMedication.get(i).split("\\|");
                            // Each added row puts the second part in column 0, leaves column 1
                            // empty and puts the first part in column 2. An item with a missing or
                            // empty part is skipped and does not count toward completeness.
                            if (substanceList.length >= 2 && !substanceList[0].isEmpty() && !substanceList[1].isEmpty()) {
                                dtmSub.addRow(new String[]{substanceList[1], "", substanceList[0]});
                                substanceEntryComplete = true;
                            }
                        }
                        // Setting the code also fires the tfDosageCode caret listener, which
                        // selects the dosage form code system.
                        tfDosageCode.setText(parsedMedication.get(size - 1));
                    }
                } catch (
                        RemoteException | MumpsExecuteException ex) {
                    // A failed lookup is only logged; substanceEntryComplete stays false, so the
                    // user is still offered manual entry below.
                    logger.log(Level.SEVERE, "Leider ist beim Suchen in der Medikamentendatenbank ein unvorhergesehener Fehler aufgetreten.", ex);
                }
            }
            // Also reached when the lookup succeeded but every substance item lacked a part.
            if (!substanceEntryComplete) {
                String choice = EvaJnaDialog.getInstance(evaClient).showDialog(
                        null, null, "Medikamenteneintrag unvollständig", "Wirkstoff oder Wirkstärke fehlt",
                        "<html>Dem ausgewählten Medikament ist kein Wirkstoff oder<br>keine Wirkstärke zugeordnet."
                                + "<br><br>Möchten Sie diese jetzt manuell hinzufügen?</html>",
                        "2", true, ""
                );
                // An answer of "2" opens the substance entry dialog of the group window; any other
                // answer leaves the substances as they are.
                if (choice.equals("2")) {
                    emergencySubstanceGroup.openSubstanceDialog();
                }
            }
        }
    }

    /**
     * Doubles quotes so the value stays inside a MUMPS string literal.
     *
     * @param value The value to place between quotes.
     * @return The value with every quote doubled.
     */
    private static String toMumpsStringContent(String value) {
        // Example: ab"c becomes ab""c, which inside the quotes of the lookup command reads back as
        // ab"c.
        return value.replace("\"", "\"\"");
    }

    /**
     * Escapes ampersand and less-than so the value can be placed in an XML attribute.
     *
     * @param value The value to escape.
     * @return The escaped value.
     */
    static String escapeXmlText(String value) {
        // The ampersand must be replaced first, because replacing < first would turn its &lt; into
        // &amp;lt;. Example: a<b&c becomes a&lt;b&amp;c. save handles single quotes separately.
        return value.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * Parsing the lookup of the medication.
     *
     * @param lookupInformation Returned string from the server.
     * @return ArrayList with the information for each medication name.
     */
    private ArrayList<String> parseMedicationLookup(String lookupInformation) {
        // Collects one string per record of the server answer.
        ArrayList<String> parsedLoopkup = new ArrayList<>();
        // ISO-8859-1 maps each character up to 255 to one byte and back, so apart from the
        // separator bytes the text comes out of the loop as it went in.
        byte[] baLookup = lookupInformation.getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder item = new StringBuilder();

        for (Byte part : baLookup) {
            if (null == part) {
                continue;
            }
            switch (part) {
                // Byte 29 separates fields inside one record and becomes a pipe, which
                // takeMedication later splits on.
                case 29:
                    item.append("|");
                    break;
                // Byte 30 ends a record, and text after the last 30 is never added. Example: the
                // bytes A, 30, B, 29, C, 30, D give the items A and B|C, and D is dropped.
                case 30:
                    parsedLoopkup.add(item.toString());
                    item = new StringBuilder();
                    break;
                // The literal 04 is octal and equals 4; such bytes are dropped without ending the
                // current item.
                case 04:
                    break;
                default:
                    // Every other byte, including those above 127 that Java holds as negative
                    // values, is turned back into its single ISO-8859-1 character.
                    item.append(new String(new byte[]{part}, StandardCharsets.ISO_8859_1));
                    break;
            }
        }
        // An answer without any byte 30 yields an empty list, which takeMedication treats as no
        // lookup result.
        return parsedLoopkup;
    }

    /**
     * This method allows to update the entries to choose substances.
     *
     * @param content Row values entered in the substance dialog.
     */
    private void updateTableContent(ArrayList<String> content) {
        // Rows are added to the table returned by getTable, while takeMedication and
        // checkConstraints work with the one returned by getSubstances.
        DefaultTableModel model = (DefaultTableModel) emergencySubstanceGroup.getTable().getModel();
        // A null result from the substance dialog adds nothing; otherwise the list becomes one
        // row, with its entries in column order.
        if (content != null) {
            model.addRow(content.toArray());
        }
    }

    /**
     * This is called when the data should be saved into the database.
     */
    String save() {
        // Builds one ns2:NFD_Medikationseintrag element that holds the indication XML first and
        // then an ns2:M element carrying the medication as attributes.
        logger.log(Level.FINEST, "NFDMMedikationMedikament save");
        StringBuilder xmlTag = new StringBuilder();
        // Called before the fields are read, so the indication text ends up ahead of ns2:M; that
        // text alone does not mark the entry as filled.
        String indikation = emergencyDiagnosisIndication.save();
        boolean containsContent = false;
        String pzn = escapeXmlText(tfPZN.getText());
        // The combo box texts are not passed through escapeXmlText; their values come only from
        // the fixed models built in initComponents and initComponents2.
        String codeSystemPZN = jcbCodeSystemPZN.getSelectedItem() == null ? "" : (String) jcbCodeSystemPZN.getSelectedItem();
        String arzneimittelname = escapeXmlText(tfDrugName.getText().trim());
        String dareichungsformCode = escapeXmlText(tfDosageCode.getText().trim());
        String dareichungsformCodeSystem = jcbDosageCodeSystem.getSelectedItem() == null ? "" : (String) jcbDosageCodeSystem.getSelectedItem();
        String dareichungsformFreitext = escapeXmlText(tfDosageText.getText().trim());
        String morgens = escapeXmlText(ftfMorningDose.getText().trim());
        String mittags = escapeXmlText(ftfNoonDose.getText().trim());
        String abends = escapeXmlText(ftfEveningDose.getText().trim());
        String zurNacht = escapeXmlText(ftfNightDose.getText().trim());
        String dosierSchemaFrei = escapeXmlText(tfDosingSchemaText.getText());
        String dosierEinheitCodeSystem = jcbDosingCodeSystem.getSelectedItem() == null ? "" : (String) jcbDosingCodeSystem.getSelectedItem();
        String dosierEinheitStruk = escapeXmlText(tfDosingStructure.getText().trim());
        String dosierEinheitFrei = escapeXmlText(tfDosingText.getText().trim());
        String hinweise = escapeXmlText(taHints.getText().trim());

        // The entry is built as one XML string with single-quoted attributes. Text fields have
        // ampersand and less-than escaped when read, and the single quote is replaced by &apos;.
        // Example with only p and a filled and no substances:
        // <ns2:NFD_Medikationseintrag>…<ns2:M p='123' a='X'/></ns2:NFD_Medikationseintrag>.
        xmlTag.append("<ns2:NFD_Medikationseintrag>");
        xmlTag.append(indikation);
        xmlTag.append("<ns2:M ");
        // Each filled value sets containsContent; if nothing sets it, an empty string is returned
        // at the end.
        if (!pzn.isEmpty()) {
            containsContent = true;
            xmlTag.append("p='").append(pzn.replace("'", "&apos;")).append("'");
        }
        if (!codeSystemPZN.isEmpty()) {
            containsContent = true;
            xmlTag.append(" ps='").append(codeSystemPZN.replace("'", "&apos;")).append("'");
        }
        if (!arzneimittelname.isEmpty()) {
            containsContent = true;
            xmlTag.append(" a='").append(arzneimittelname.replace("'", "&apos;")).append("'");
        }
        // The dosage form is written either as code plus code system or as free text, never both.
        // Example: code ABC with a system chosen and no free text gives fs and f; free text Tabl
        // with no code and a blank system gives fd; code and free text together give neither.
        if (!dareichungsformCodeSystem.isEmpty() && !dareichungsformCode.isEmpty() && dareichungsformFreitext.isEmpty()) {
            containsContent = true;
            xmlTag.append(" fs='").append(dareichungsformCodeSystem.replace("'", "&apos;")).append("' f='").
                    append(dareichungsformCode.replace("'", "&apos;")).append("'");
        } else if (dareichungsformCodeSystem.isEmpty() && dareichungsformCode.isEmpty() && !dareichungsformFreitext.isEmpty()) {
            containsContent = true;
            xmlTag.append(" fd='").append(dareichungsformFreitext.replace("'", "&apos;")).append("'");
        }
        // The dosing unit follows the same either-or rule: structured unit plus code system give
        // du and dus, free text alone gives dud, and any mix writes nothing.
        if (!dosierEinheitStruk.isEmpty() && !dosierEinheitCodeSystem.isEmpty() && dosierEinheitFrei.isEmpty()) {
            containsContent = true;
            xmlTag.append(" du='").append(dosierEinheitStruk.replace("'", "&apos;")).append("' dus='").
                    append(dosierEinheitCodeSystem.replace("'", "&apos;")).append("'");
        } else if (dosierEinheitStruk.isEmpty() && dosierEinheitCodeSystem.isEmpty() && !dosierEinheitFrei.isEmpty()) {
            containsContent = true;
            xmlTag.append(" dud='").append(dosierEinheitFrei.replace("'", "&apos;")).append("'");
        }
        // "0*" matches the empty string and any run of zeros, so empty, 0 and 00 are left out,
        // while 0,5 or 1 are written.
        if (!morgens.matches("0*")) {
            containsContent = true;
            xmlTag.append(" m='").append(morgens.replace("'", "&apos;")).append("'");
        }
        if (!mittags.matches("0*")) {
            containsContent = true;
            xmlTag.append(" d='").append(mittags.replace("'", "&apos;")).append("'");
        }
        if (!abends.matches("0*")) {
            containsContent = true;
            xmlTag.append(" v='").append(abends.replace("'", "&apos;")).append("'");
        }
        if (!zurNacht.matches("0*")) {
            containsContent = true;
            xmlTag.append(" h='").append(zurNacht.replace("'", "&apos;")).append("'");
        }
        // The free dosing schema is written only when all four dose fields are empty after
        // trimming; if any dose is filled, the schema text is left out even when given.
        if (morgens.isEmpty() && mittags.isEmpty() && abends.isEmpty() && zurNacht.isEmpty() && !dosierSchemaFrei.isEmpty()) {
            containsContent = true;
            xmlTag.append(" t='").append(dosierSchemaFrei.replace("'", "&apos;")).append("'");
        }
        if (!hinweise.isEmpty()) {
            containsContent = true;
            xmlTag.append(" i='").append(hinweise.replace("'", "&apos;")).append("'");
        }

        // The substance group returns its own XML; when it is not empty it becomes the body of
        // ns2:M in place of the self-closing form.
        String wirkstoffe = emergencySubstanceGroup.save();
        if (wirkstoffe.isEmpty()) {
            xmlTag.append("/>");
        } else {
            //Saving substances if entered
            containsContent = true;
            xmlTag.append(">").append(wirkstoffe).append("</ns2:M>");
        }
        xmlTag.append("</ns2:NFD_Medikationseintrag>");
        // With no medication attribute and no substance, the method returns an empty string, which
        // also discards the indication text built above.
        if (!containsContent) {
            xmlTag = new StringBuilder();
        }
        return xmlTag.toString();
    }

    /**
     * This is called before the data will be saved into the database for a last validation on the data.
     */
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context){

        // Flags are added in a fixed order and later read and overwritten by position: 0 MDF, 1
        // MDFT, 2 to 5 the four doses, 6 DSCHEMA_FREITEXT, 7 DUFT, 8 DU. Inserting a new flag in
        // between would shift every later index.
        ArrayList<Boolean> medicationCondition = new ArrayList<>();

        // <editor-fold defaultstate="collapsed" desc="MDF">
        medicationCondition.add(tfDosageCode.getText().matches("[A-Z]{3}") || tfDosageCode.getText().isEmpty()); //MDF
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="MDFT">
        medicationCondition.add(tfDosageText.getText().length() <= 7); //MDFT
        // Dosage form code and free text exclude each other; when both are filled, both flags fail
        // whatever their own checks gave.
        if (!tfDosageCode.getText().isEmpty() && !tfDosageText.getText().isEmpty()) {
            medicationCondition.set(0, false); //MDF
            medicationCondition.set(1, false); //MDFT
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="MDOSE MO,MI,AB,NA">
        medicationCondition.add(ftfMorningDose.getText().length() <= 4 && (ftfMorningDose.getText().matches("([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4") || ftfMorningDose.getText().isEmpty())); //MO
        // Like the morning check above, each dose passes when it is empty, or when within four
        // characters it is a whole number 1 to 9999 without a leading zero, a number like 12,5, a
        // number like 0,5 or 1,25, or one of the listed fractions. Example: 1/2 and 2,5 pass,
        // while 0 and 1.5 fail.
        medicationCondition.add(ftfNoonDose.getText().length() <= 4 && (ftfNoonDose.getText().matches("([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4") || ftfNoonDose.getText().isEmpty())); //MI
        medicationCondition.add(ftfEveningDose.getText().length() <= 4 && (ftfEveningDose.getText().matches("([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4") || ftfEveningDose.getText().isEmpty())); //AB
        medicationCondition.add(ftfNightDose.getText().length() <= 4 && (ftfNightDose.getText().matches("([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4") || ftfNightDose.getText().isEmpty())); //NA
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="DSCHEMA_FREITEXT MO,MI,AB,NA">
        medicationCondition.add(tfDosingSchemaText.getText().length() <= 20); //DSCHEMA_FREITEXT
        // Raw text lengths of the four doses, in the order of flags 2 to 5, used below to test
        // whether any dose is filled.
        ArrayList<Integer> lengths = new ArrayList<>();
        lengths.add(ftfMorningDose.getText().length()); //MO
        lengths.add(ftfNoonDose.getText().length()); //MI
        lengths.add(ftfEveningDose.getText().length()); //AB
        lengths.add(ftfNightDose.getText().length()); //NA
        // When both a free dosing schema and at least one dose are given, the schema flag fails
        // and each dose flag is replaced by whether its field is filled, which drops the earlier
        // pattern result. Example: schema text plus morning 1 with the other doses empty gives MO
        // true, MI, AB and NA false, and DSCHEMA_FREITEXT false.
        if (!tfDosingSchemaText.getText().isEmpty() && (lengths.get(0) + lengths.get(1) + lengths.get(2) + lengths.get(3)) > 0){
            // Values of i from 2 to 5 map to lengths index i - 2; i = 6 is the schema flag.
            for (int i = 2; i <= 6; i++) {
                if (i ==6){
                    medicationCondition.set(i, false); //DSCHEMA_FREITEXT
                } else {
                    medicationCondition.set(i, lengths.get(i - 2) > 0); //MO + MI + AB + NA
                }
            }
        }
        // </editor-fold>

        medicationCondition.add(tfDosingText.getText().length() <= 20); //DUFT
        // The structured dosing unit passes only when it is empty or exactly one character: #, a
        // digit, or a lowercase letter from a to v.
        medicationCondition.add(tfDosingStructure.getText().isEmpty() || tfDosingStructure.getText().matches("[#0-9a-v]")); //DU
        // Dosing unit free text and structured unit exclude each other, like the dosage form pair.
        if (!tfDosingText.getText().isEmpty() && !tfDosingStructure.getText().isEmpty()){
            medicationCondition.set(7, false); //DUFT
            medicationCondition.set(8, false); //DU
        }

        // Keys are the context prefix plus the constraint key value, so several entries can share
        // one map as long as their contexts differ. The PZN passes with up to 8 characters.
        constraintsCollector.put(context + EmergencyConstraintKey.MEDPZN.value(),               tfPZN.getText().length() <= 8); //MP
        constraintsCollector.put(context + EmergencyConstraintKey.MEDNAME.value(),              tfDrugName.getText().length() <= 50); //MA
        constraintsCollector.put(context + EmergencyConstraintKey.MEDFORMCODE.value(),          medicationCondition.get(0)); //MDF
        constraintsCollector.put(context + EmergencyConstraintKey.MEDFORMTEXT.value(),          medicationCondition.get(1)); //MDFT
        constraintsCollector.put(context + EmergencyConstraintKey.MEDDOSEMO.value(),            medicationCondition.get(2)); //MO
        constraintsCollector.put(context + EmergencyConstraintKey.MEDDOSEMI.value(),            medicationCondition.get(3)); //MI
        constraintsCollector.put(context + EmergencyConstraintKey.MEDDOSEAB.value(),            medicationCondition.get(4)); //AB
        constraintsCollector.put(context + EmergencyConstraintKey.MEDDOSENA.value(),            medicationCondition.get(5)); //NA
        constraintsCollector.put(context + EmergencyConstraintKey.MEDDOSEUNITTEXT.value(),      medicationCondition.get(7)); //DUFT
        constraintsCollector.put(context + EmergencyConstraintKey.MEDDOSEUNITSTRUCT.value(),    medicationCondition.get(8)); //DU
        constraintsCollector.put(context + EmergencyConstraintKey.MEDDOSEUNITHINT.value(),      taHints.getText().length() <= 80); //I
        constraintsCollector.put(context + EmergencyConstraintKey.MEDDOSETEXT.value(),          medicationCondition.get(6)); // DSCHEMA_FREITEXT

        // This key is a readable sentence rather than an EmergencyConstraintKey value; it fails
        // when a PZN is filled but the substance table has no row.
        constraintsCollector.put(context + " " + "Wenn eine PZN eingetragen ist, dann muss ein Wirkstoff eingetragen sein",
                tfPZN.getText().trim().isEmpty() || emergencySubstanceGroup.getSubstances().getRowCount() > 0);

        // The sub panels add their own keys under the same context.
        emergencySubstanceGroup.checkConstraints(constraintsCollector, context);
        emergencyDiagnosisIndication.checkConstraints(constraintsCollector , context);
    }

    /**
     * This is called when the data should be loaded from the database.
     *
     * @param mGlobal  The directory in which all the necessary values are stored.
     * @param key The name of the directory in which the values are stored as a string.
     */
    void load(MGlobal mGlobal, String key) {
        // A null store leaves the form and both sub panels untouched.
        if (mGlobal != null) {
            boolean containsContent = false;
            // Each path is the key followed by "MEDI" and a field name, the last two quoted.
            // Example: key K gives K,"MEDI","PZN".
            String pzn = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "PZN"));
            String codeSystemPZN = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "PZN_CODESYSTEM"));
            String arzneimittelname = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "NAME"));
            String dosiereinheitStruct = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "DEINHEIT"));
            String dosiereinheitCodeSystem = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "DEINHEIT_CODESYSTEM"));
            String dosiereinheitFreitext = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "DEINHEIT_FREITEXT"));
            // String.format gives the same path shape as the MessageFormat calls around it.
            String dosierschemaFrei = mGlobal.restore(String.format("%s,\"%s\",\"%s\"", key, "MEDI", "DSCHEMA_FREITEXT"));
            String morgens = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "DSCHEMA_MORGENS"));
            String mittags = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "DSCHEMA_MITTAGS"));
            String abends = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "DSCHEMA_ABENDS"));
            String nachts = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "DSCHEMA_NACHTS"));
            String dareichungsformCode = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "FORM"));
            String dareichungsformFreitext = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "FORM_FREITEXT"));
            String dareichungsformCodeSystem = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "FORM_CODESYSTEM"));
            String hinweise = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "MEDI", "HINWEISE"));

            // Only non-empty stored values are written, so a field whose stored value is null or
            // empty keeps whatever text it already has.
            if (pzn != null && !pzn.isEmpty()) {
                containsContent = true;
                // setText moves the caret, so the caret listener selects the PZN code system
                // before the stored code system is applied below.
                tfPZN.setText(pzn);
            }
            if (codeSystemPZN != null && !codeSystemPZN.isEmpty()) {
                containsContent = true;
                // For a combo box that is not editable, an item missing from the model leaves the
                // selection unchanged, so only the blank entry or the known code system text can
                // be restored.
                jcbCodeSystemPZN.setSelectedItem(codeSystemPZN);
            }
            if (arzneimittelname != null && !arzneimittelname.isEmpty()) {
                containsContent = true;
                tfDrugName.setText(arzneimittelname);
            }
            if (dosiereinheitStruct != null && !dosiereinheitStruct.isEmpty()) {
                containsContent = true;
                tfDosingStructure.setText(dosiereinheitStruct);
            }
            if (dosiereinheitCodeSystem != null && !dosiereinheitCodeSystem.isEmpty()) {
                containsContent = true;
                jcbDosingCodeSystem.setSelectedItem(dosiereinheitCodeSystem);
            }
            if (dosiereinheitFreitext != null && !dosiereinheitFreitext.isEmpty()) {
                containsContent = true;
                tfDosingText.setText(dosiereinheitFreitext);
            }
            if (morgens != null && !morgens.isEmpty()) {
                containsContent = true;
                ftfMorningDose.setText(morgens);
            }
            if (mittags != null && !mittags.isEmpty()) {
                containsContent = true;
                ftfNoonDose.setText(mittags);
            }
            if (abends != null && !abends.isEmpty()) {
                containsContent = true;
                ftfEveningDose.setText(abends);
            }
            if (nachts != null && !nachts.isEmpty()) {
                containsContent = true;
                ftfNightDose.setText(nachts);
            }
            if (dosierschemaFrei != null && !dosierschemaFrei.isEmpty()) {
                containsContent = true;
                tfDosingSchemaText.setText(dosierschemaFrei);
            }
            if (dareichungsformCode != null && !dareichungsformCode.isEmpty()) {
                containsContent = true;
                tfDosageCode.setText(dareichungsformCode);
            }
            if (dareichungsformFreitext != null && !dareichungsformFreitext.isEmpty()) {
                containsContent = true;
                tfDosageText.setText(dareichungsformFreitext);
            }
            if (dareichungsformCodeSystem != null && !dareichungsformCodeSystem.isEmpty()) {
                containsContent = true;
                jcbDosageCodeSystem.setSelectedItem(dareichungsformCodeSystem);
            }
            if (hinweise != null && !hinweise.isEmpty()) {
                containsContent = true;
                taHints.setText(hinweise);
            }
            containsContent = false;
            // Substances are read under the same key, while the indication uses its own subpath,
            // key,"IND".
            emergencySubstanceGroup.load(mGlobal, key);
            emergencyDiagnosisIndication.load(mGlobal, MessageFormat.format("{0},\"{1}\"", key, "IND"));
            // Runs after all fields are filled, so the profile check sees the loaded values.
            applyDataProfile();
        }
    }

    /**
     * Applies the data profile to the indication panel only when every field of this panel is
     * empty and every combo box is blank; a form holding any value is left as it is.
     */
    public void applyDataProfile(){
        // A combo box counts as blank when nothing is selected or the selected text is empty,
        // which is index 0 in all three models.
        if ( tfPZN.getText().isEmpty()
                && (jcbCodeSystemPZN.getSelectedItem() == null || jcbCodeSystemPZN.getSelectedItem().toString().isEmpty())
                && tfDrugName.getText().isEmpty()
                && tfDosageCode.getText().isEmpty()
                && (jcbDosageCodeSystem.getSelectedItem() == null || jcbDosageCodeSystem.getSelectedItem().toString().isEmpty())
                && tfDosageText.getText().isEmpty()
                && ftfMorningDose.getText().isEmpty()
                && ftfNoonDose.getText().isEmpty()
                && ftfEveningDose.getText().isEmpty()
                && ftfNightDose.getText().isEmpty()
                && tfDosingSchemaText.getText().isEmpty()
                && tfDosingStructure.getText().isEmpty()
                && (jcbDosingCodeSystem.getSelectedItem() == null || jcbDosingCodeSystem.getSelectedItem().toString().isEmpty())
                && tfDosingText.getText().isEmpty()
                && taHints.getText().isEmpty()){

            // Only the indication panel takes part; no field of this panel is changed here.
            emergencyDiagnosisIndication.applyDataProfile();
        }
    }
}
