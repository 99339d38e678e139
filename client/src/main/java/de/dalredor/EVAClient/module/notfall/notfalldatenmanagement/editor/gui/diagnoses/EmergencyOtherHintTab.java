/*
 * Edits one free-text hint record together with an embedded diagnosis-indication panel. load
 * restores the hint text and the indication from MGlobal keys of the form "SONHIN",n,"FIELD". save
 * writes an ns2:Sonstige_Hinweise fragment, and checkConstraints adds a 175-character length check
 * under the caller's context. initComponents must run before initComponents2, which adds the
 * length listener to the text area and places the indication panel in the container the first step
 * creates. The client, logger and scaling factor are static and are replaced by each new instance.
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.text.StringEscapeUtils;

public final class EmergencyOtherHintTab extends javax.swing.JPanel {
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JPanel jpDiagnosisIndication;
    private JTextArea taHint;
    private static final long serialVersionUID = 1L;
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;
    private EmergencyDiagnosisIndication emergencyDiagnosisIndication;
    private final NFDMDataProfile dataProfile;

    public EmergencyOtherHintTab(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile) {
        evaClient = client;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = connector;
        this.dataProfile = dataProfile;
        initComponents();
        initComponents2();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        taHint = new JTextArea();
        jpDiagnosisIndication = new JPanel();

        jLabel1.setText("Hinweis");

        // Columns and rows only set the preferred size of the text area; they do not limit how
        // much text it takes.
        taHint.setColumns(20);
        taHint.setRows(5);
        jScrollPane1.setViewportView(taHint);

        jpDiagnosisIndication.setLayout(new GridLayout(1, 0));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(18, 18, 18)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 575, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jScrollPane1)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void initComponents2() {
        // keyTyped fires before the character is inserted, so consuming the event at 175 or more
        // characters drops the new character, and text that is already longer is cut to its first
        // 175 characters. Text that load sets through setText does not pass through this listener,
        // which is why checkConstraints tests the length again.
        taHint.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                super.keyTyped(keyEvent);
                if (taHint.getText().length() >= 175) {
                    keyEvent.consume();
                    taHint.setText(taHint.getText().substring(0, 175));
                }
            }
        });
        taHint.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 175 Zeichen</b> erlaubt!</html>");

        // save, checkConstraints and load all delegate to this panel, so it must exist before they
        // are called.
        emergencyDiagnosisIndication = new EmergencyDiagnosisIndication(evaClient, evaConnector, dataProfile);
        jpDiagnosisIndication.add(emergencyDiagnosisIndication);
    }

    /**
     * Returns an empty string when the hint is empty, and then drops any indication entered for
     * it. Otherwise the escaped hint sits in an inner ns2:sonstige_Hinweise element, spelled with
     * a lower-case s, followed by the indication fragment, all inside ns2:Sonstige_Hinweise.
     */
    String save() {
        logger.log(Level.FINEST, "NFDMSonstigerHinweisTab save");
        StringBuilder xmlTag = new StringBuilder();
        String hinweis = taHint.getText();

        if (!hinweis.isEmpty()) {
            xmlTag.append("<ns2:Sonstige_Hinweise>");
            xmlTag.append("<ns2:sonstige_Hinweise>")
                    .append(StringEscapeUtils.escapeXml10(hinweis))
                    .append("</ns2:sonstige_Hinweise>");

            xmlTag.append(emergencyDiagnosisIndication.save());

            xmlTag.append("</ns2:Sonstige_Hinweise>");
        }

        return xmlTag.toString();
    }

    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        // True when the hint is within 175 characters. The key is the caller's context plus the
        // HINWEIS key value, and the indication panel adds its own entries under the same context.
        constraintsCollector.put(context + EmergencyConstraintKey.HINWEIS.value(), taHint.getText().length() <= 175);
        emergencyDiagnosisIndication.checkConstraints(constraintsCollector, context);
    }

    /**
     * Ignores a null mGlobal. Keys are built with MessageFormat; for example, record 2 and field
     * HINWEIS give "SONHIN",2,"HINWEIS", because double quotes are literal in MessageFormat
     * patterns.
     */
    void load(MGlobal mGlobal, int recordNumber) {
        if (mGlobal != null) {
            taHint.setText(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"", "SONHIN", recordNumber, "HINWEIS")));

            // The indication keys reuse the record prefix with field IND, so each hint record
            // keeps its own indication data.
            emergencyDiagnosisIndication.load(mGlobal, MessageFormat.format("\"{0}\",{1},\"{2}\"", "SONHIN", recordNumber, "IND"));

            // applyDataProfile is called only when no hint text was restored for this record.
            if (taHint.getText().isEmpty()) {
                emergencyDiagnosisIndication.applyDataProfile();
            }
        }
    }
}
