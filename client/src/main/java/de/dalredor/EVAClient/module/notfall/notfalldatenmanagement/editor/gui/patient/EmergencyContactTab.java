/*
 * Swing panel for editing one notification contact: a description, a surname and a forename field,
 * with a nested communications editor in a grid panel below them. The constructor stores the
 * client, its logger and its font size factor in static fields, builds the layout and then creates
 * the child editor, so the child exists before load, save or checkConstraints use it. load fills
 * the fields from the global under "BK" subscripts and passes the "KOM" subscript to the child.
 * save turns the fields and the child's output into one XML element, and checkConstraints writes
 * length results into a shared map under a caller-supplied prefix.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.patient;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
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
 * Emergency contact tab to display in patient tab
 */
public final class EmergencyContactTab extends javax.swing.JPanel {

    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jpContact;
    private javax.swing.JTextField tfDescription;
    private javax.swing.JTextField tfForename;
    private javax.swing.JTextField tfSurname;
    private EmergencyCommunicationsTab emergencyCommunicationsTab;
    /**
     * Static and public, so each new instance's constructor replaces this reference for all
     * instances; the child editor is built from whatever value it holds at that moment.
     */
    public static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;

    /**
     * Constructor. Initialize components and fonts
     *
     * @param evaclient Reference to evaclient
     * @param evaconnector Reference to eva
     */
    public EmergencyContactTab(EVAClientInterface evaclient, EVAConnector evaconnector) {
        super();
        // These three assignments write static fields, so the client, logger and scale from the
        // most recently constructed instance apply to every instance.
        evaClient = evaclient;
        logger = evaclient.getLogger();
        skalierung = evaclient.getFontSizeFactor();
        this.evaConnector = evaconnector;
        // initComponents must run first because initComponents2 adds the child editor into
        // jpContact, which only exists after this call.
        initComponents();
        initComponents2();
    }

    /**
     * Initializes the components.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        tfDescription = new JTextField();
        jLabel2 = new JLabel();
        tfForename = new JTextField();
        jLabel3 = new JLabel();
        tfSurname = new JTextField();
        jpContact = new JPanel();

        jLabel1.setText("Bezeichnung");

        jLabel2.setText("Vorname");

        jLabel3.setText("Nachname");

        // A grid with one row and any number of columns, so the single child editor added later
        // fills the whole panel.
        jpContact.setLayout(new java.awt.GridLayout(1, 0));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Horizontally the labels form one column and the three text fields form another, 18 px to
        // the right; the surname field prefers 616 px and can grow, and the other fields share
        // that column's width, while jpContact spans the full width above both.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jpContact, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel1)
                                                        .addComponent(jLabel2)
                                                        .addComponent(jLabel3))
                                                .addGap(18, 18, 18)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(tfSurname, GroupLayout.DEFAULT_SIZE, 616,
                                                                Short.MAX_VALUE)
                                                        .addComponent(tfDescription)
                                                        .addComponent(tfForename)))
                                )
                                .addContainerGap())
        );
        // Vertically each label sits on its field's baseline in three stacked rows, and jpContact
        // takes all remaining height because its maximum is Short.MAX_VALUE.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(tfDescription, GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(tfForename, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(tfSurname, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jpContact, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE))
        );
    }

    /**
     * Initializes the second part of the components which get instantiated
     * differently.
     */
    private void initComponents2() {
        // Uses the static evaClient assigned in the constructor just before this call.
        emergencyCommunicationsTab = new EmergencyCommunicationsTab(evaClient, evaConnector);
        jpContact.add(emergencyCommunicationsTab, BorderLayout.CENTER);
    }

    /**
     * Save method of this tab returning its data in form of an xml-tag. Calls
     * save method of the child tab editor.
     *
     * @return Xml-wrapped tab data
     */
    String save() {
        logger.log(Level.FINEST, "NFDMNotfallKontakt save");
        StringBuilder xmlTag = new StringBuilder("");
        // The child gets its wrapping tag, and its result also decides whether any contact is
        // written at all.
        String kommunikation = emergencyCommunicationsTab.save("<ns2:NFD_BK_Kommunikation>");
        String bezeichnung = tfDescription.getText();
        String nachname = tfSurname.getText();
        String vorname = tfForename.getText();
        // A contact is written only when description, surname and communication output are all
        // non-empty; otherwise save returns "". For example, description "Tochter", surname
        // "Muster", an empty forename and non-empty child output give Bezeichnung, Nachname and
        // the communication block, with no Vorname element.
        if (!bezeichnung.isEmpty() && !nachname.isEmpty() && !kommunikation.isEmpty()) {
            xmlTag.append("<ns2:NFD_Benachrichtigungskontakt>");
            // escapeXml10 replaces markup characters such as <, & and quotes, so typed text cannot
            // break the surrounding element structure.
            xmlTag.append("<ns2:NFD_BK_Bezeichnung>")
                    .append(StringEscapeUtils.escapeXml10(bezeichnung))
                    .append("</ns2:NFD_BK_Bezeichnung>");
            xmlTag.append("<ns2:NFD_BK_Nachname>")
                    .append(StringEscapeUtils.escapeXml10(nachname))
                    .append("</ns2:NFD_BK_Nachname>");
            // The forename is optional and is left out entirely when empty, rather than written as
            // an empty element.
            if (!vorname.isEmpty()) {
                xmlTag.append("<ns2:NFD_BK_Vorname>")
                        .append(StringEscapeUtils.escapeXml10(vorname))
                        .append("</ns2:NFD_BK_Vorname>");
            }
            // Appended without escaping because the child already returns finished markup.
            xmlTag.append(kommunikation);
            xmlTag.append("</ns2:NFD_Benachrichtigungskontakt>");
        }
        return xmlTag.toString();
    }

    /**
     * Constraint check method of this tab recording whether the field lengths
     * are within their limits. Calls constraint check method of the tab editor.
     *
     * @param constraintsCollector Collector of the constraint results
     * @param context Prefix of the constraint keys
     */
    @SuppressWarnings("element-type-mismatch")
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        // Each result is true when the text is within its limit: at most 50 characters for the
        // description and 45 each for the surname and forename. Keys are context plus the
        // constraint key value, so a later put for the same key overwrites an earlier result.
        constraintsCollector.put(context + EmergencyConstraintKey.BEZ.value(), tfDescription.getText().length() <= 50);
        constraintsCollector.put(context + EmergencyConstraintKey.NN.value(), tfSurname.getText().length() <= 45);
        constraintsCollector.put(context + EmergencyConstraintKey.VN.value(), tfForename.getText().length() <= 45);
        // The child gets the same context, so its keys share this tab's prefix.
        this.emergencyCommunicationsTab.checkConstraints(constraintsCollector, context);
    }

    /**
     * Font size factor of the client.
     */
    public static float skalierung;

    /**
     * Load method which calls load method of the child tab editor.
     *
     * @param gl Reference to the nfdmg global
     */
    void load(MGlobal gl) {
        // With a null global nothing is loaded, and the fields and child keep their current
        // contents.
        if (gl != null) {
            // MessageFormat with these quotes yields the subscript text "BK","BEZ", in the quoted
            // comma-separated form that restore is given.
            String loadnotfall = MessageFormat.format("\"{0}\",\"{1}\"", "BK", "BEZ");
            tfDescription.setText(gl.restore(loadnotfall));
            loadnotfall = MessageFormat.format("\"{0}\",\"{1}\"", "BK", "NNAME");
            tfSurname.setText(gl.restore(loadnotfall));
            loadnotfall = MessageFormat.format("\"{0}\",\"{1}\"", "BK", "VNAME");
            tfForename.setText(gl.restore(loadnotfall));
            loadnotfall = MessageFormat.format("\"{0}\",\"{1}\"", "BK", "KOM");
            // The child gets the "BK","KOM" subscript and fills itself from the same global.
            emergencyCommunicationsTab.load(gl, loadnotfall);
        }
    }
}
