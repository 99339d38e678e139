/*
 * Edits one implant record of the emergency data: an implant name, a type designation, an
 * implantation date and an embedded diagnosis-indication panel. load fills the fields from MGlobal
 * keys of the form "IMPLANTATE",n,"FIELD". save turns them back into an ns2:Implantate XML
 * fragment, and checkConstraints writes length checks into a shared map under the caller's context
 * prefix. The constructor must run initComponents before initComponents2, because the second step
 * adds listeners to the fields and fills the panel that the first one creates. The client, logger
 * and scaling factor are static, so each new instance replaces them for all instances.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.apache.commons.text.StringEscapeUtils;

public final class EmergencyImplantTab extends javax.swing.JPanel {
    private JDateChooser ftfImplantation;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jpDiagnosisIndication;
    private JTextField tfImplant;
    private JTextField tfTypeDesignation;
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;
    private EmergencyDiagnosisIndication emergencyDiagnosisIndication;
    /**
     * Passed unchanged to the indication panel; load relies on it through applyDataProfile.
     */
    private final NFDMDataProfile dataProfile;

    public EmergencyImplantTab(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile) {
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
        tfImplant = new JTextField();
        jLabel2 = new JLabel();
        tfTypeDesignation = new JTextField();
        jLabel3 = new JLabel();
        jpDiagnosisIndication = new JPanel();
        ftfImplantation = new JDateChooser();

        jLabel1.setText("Implantat");

        jLabel2.setText("Typenbezeichung");

        jLabel3.setText("Implantationsdatum");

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
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(tfTypeDesignation, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                            .addComponent(tfImplant)
                            .addComponent(ftfImplantation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(tfImplant, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(tfTypeDesignation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addComponent(ftfImplantation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void initComponents2() {
        // keyTyped fires before the character is inserted, so consuming the event at 50 or more
        // characters drops the new character. Text set through setText, as in load, does not pass
        // through this listener, which is why checkConstraints tests the length again.
        tfImplant.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                super.keyTyped(keyEvent);
                if (tfImplant.getText().length() >= 50) {
                    keyEvent.consume();
                    // Example: if load has put 52 characters into the field, the next keystroke is
                    // dropped and the text is cut back to its first 50 characters.
                    tfImplant.setText(tfImplant.getText().substring(0, 50));
                }
            }
        });
        tfImplant.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 50 Zeichen</b> erlaubt!</html>");

        // Same guard as for the implant name, with a limit of 60 characters that matches the
        // TYPEDESC check.
        tfTypeDesignation.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                super.keyTyped(keyEvent);
                if (tfTypeDesignation.getText().length() >= 60) {
                    keyEvent.consume();
                    tfTypeDesignation.setText(tfTypeDesignation.getText().substring(0, 60));
                }
            }
        });
        tfTypeDesignation.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 60 Zeichen</b> erlaubt!<html>");

        // save, checkConstraints and load all delegate to this panel, so it must exist before any
        // of them is called.
        emergencyDiagnosisIndication = new EmergencyDiagnosisIndication(evaClient, evaConnector, dataProfile);
        jpDiagnosisIndication.add(emergencyDiagnosisIndication);
    }

    /**
     * Returns an empty string when the implant name is empty, so a blank tab adds nothing even if
     * a date, type or indication was entered. Otherwise it writes the optional date, the escaped
     * name, the optional type and the indication fragment inside an outer ns2:Implantate element.
     * The name itself sits in an inner element with the same tag name.
     */
    String save() {
        logger.log(Level.FINEST, "NFDMImplantatTab save");
        StringBuilder xmlTag = new StringBuilder();
        // The chooser date is first formatted as two-digit day, two-digit month and four-digit
        // year separated by dots, then passed through Mappings.remapDate before it is written.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Date implantationDate = ftfImplantation.getDateEditor().getDate();
        // An empty chooser gives an empty string, which leaves out the date element.
        String implantationsDatum = implantationDate != null ? simpleDateFormat.format(implantationDate) : "";
        String implantat = tfImplant.getText();
        String typenbezeichnung = tfTypeDesignation.getText();

        if (!implantat.isEmpty()) {
            xmlTag.append("<ns2:Implantate>");
            if (!implantationsDatum.isEmpty()) {
                xmlTag.append("<ns2:Datum_Implantation>")
                        .append(StringEscapeUtils.escapeXml10(Mappings.remapDate(implantationsDatum)))
                        .append("</ns2:Datum_Implantation>");
            }

            // All user text is escaped with escapeXml10, so characters such as & or < cannot break
            // the surrounding fragment.
            xmlTag.append("<ns2:Implantate>")
                    .append(StringEscapeUtils.escapeXml10(implantat))
                    .append("</ns2:Implantate>");

            if (!typenbezeichnung.isEmpty()) {
                xmlTag.append("<ns2:Typenbezeichnung>")
                        .append(StringEscapeUtils.escapeXml10(typenbezeichnung))
                        .append("</ns2:Typenbezeichnung>");
            }

            // Appended whenever the implant name is set, whether or not the indication produces
            // any output.
            xmlTag.append(emergencyDiagnosisIndication.save());

            xmlTag.append("</ns2:Implantate>");
        }

        return xmlTag.toString();
    }

    /**
     * Records true for each field whose length is within the limit enforced while typing. Keys are
     * the caller's context plus the constraint key value. HashMap.put replaces an earlier result
     * stored under the same key, so distinct contexts are what keep one tab's results apart from
     * another's.
     */
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        constraintsCollector.put(context + EmergencyConstraintKey.IMPLANTAT.value(), tfImplant.getText().length() <= 50);
        constraintsCollector.put(context + EmergencyConstraintKey.TYPEDESC.value(), tfTypeDesignation.getText().length() <= 60);
        emergencyDiagnosisIndication.checkConstraints(constraintsCollector, context);
    }

    /**
     * Does nothing when mGlobal is null, leaving the fields as they are. Keys are built with
     * MessageFormat; for example, record 3 and field TYP give "IMPLANTATE",3,"TYP", because double
     * quotes are literal in MessageFormat patterns.
     */
    void load(MGlobal mGlobal, int recordNumber) {
        if (mGlobal != null) {

            tfImplant.setText(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"", "IMPLANTATE", recordNumber, "IMPLANTAT")));

            tfTypeDesignation.setText(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"", "IMPLANTATE", recordNumber, "TYP")));

            String datum = mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"", "IMPLANTATE", recordNumber, "IMPDATUM"));
            // Without a stored date the chooser stays empty.
            if ((datum != null) && !datum.isEmpty()) {
                // LocalDate.parse expects ISO yyyy-MM-dd text, so mapLocalDate must return that
                // form or a DateTimeParseException propagates out of load. The date is set at
                // local midnight in the system time zone, which save formats back to the same
                // calendar day.
                LocalDate localDate = LocalDate.parse(Mappings.mapLocalDate(datum));
                ftfImplantation.setDate(java.util.Date.from(localDate.atTime(LocalTime.MIDNIGHT).atZone(ZoneId.systemDefault()).toInstant()));
            } else {
                ftfImplantation.setDate(null);
            }

            // The indication keys reuse the record prefix with field IND, so each implant record
            // keeps its own indication data.
            emergencyDiagnosisIndication.load(mGlobal, MessageFormat.format("\"{0}\",{1},\"{2}\"", "IMPLANTATE", recordNumber, "IND"));

            // applyDataProfile is called only when no implant name was restored for this record.
            if (tfImplant.getText().isEmpty()) {
                emergencyDiagnosisIndication.applyDataProfile();
            }
        }
    }
}
