/*
 * Shows a panel of eight labelled text fields for a physician's name and the address where a
 * consent is kept, and turns their contents into an XML fragment. Key listeners cap how much can
 * be typed into each field. load fills the fields from an MGlobal, and checkConstraints records a
 * pass flag for each field in a caller's map under a context prefix. save escapes the text and
 * wraps it in ns2 and address elements, returning an empty string when every field is empty. The
 * client, logger and font factor are static, so each constructor call overwrites them for all
 * instances.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.editor.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.PersonalConstraintKey;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class PersonalConsentAgreement extends JPanel {


    private JLabel jLabel1;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JTextField tfAnschriftenZusatz;
    private JTextField tfHausnummer;
    private JTextField tfNachname;
    private JTextField tfOrt;
    private JTextField tfPLZ;
    private JTextField tfStrasse;
    private JTextField tfVorname;
    private JTextField tfWLC;
    /**
     * Static, so each new instance replaces the client and logger seen by all instances, including
     * the logger used by save.
     */
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    /**
     * Font size factor read from the client in the constructor, shared by all instances because it
     * is static.
     */
    public static float skalierung;

    /**
     * Creates new form PersonalConsentAgreement
     */
    public PersonalConsentAgreement(EVAClientInterface eva, EVAConnector ec) {
        // The static client must be set before the next line reads its logger; a null eva throws a
        // NullPointerException here.
        evaClient = eva;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        this.evaConnector = ec;
        // initComponents must run first, because initComponents2 attaches listeners to the text
        // fields it creates.
        initComponents();
        initComponents2();
    }



    private void initComponents() {

        tfVorname = new JTextField();
        tfNachname = new JTextField();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel1 = new JLabel();
        tfStrasse = new JTextField();
        jLabel5 = new JLabel();
        tfHausnummer = new JTextField();
        jLabel6 = new JLabel();
        tfAnschriftenZusatz = new JTextField();
        jLabel7 = new JLabel();
        tfPLZ = new JTextField();
        jLabel8 = new JLabel();
        tfOrt = new JTextField();
        jLabel9 = new JLabel();
        tfWLC = new JTextField();

        setBorder(BorderFactory.createEtchedBorder());

        jLabel3.setText("Vorname des Arztes");

        jLabel4.setText("Nachname des Arztes");

        jLabel1.setText("Straße");

        jLabel5.setText("Hausnummer");

        jLabel6.setText("Anschriftenzusatz");

        jLabel7.setText("PLZ");

        jLabel8.setText("Ort");

        jLabel9.setText("Wohnsitzländercode");

        // Horizontally the labels form one left-aligned column and the fields a second column 18
        // pixels to its right; the fields stretch with the panel, and tfNachname gives that column
        // a preferred width of 596.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel9)
                    .addComponent(jLabel8)
                    .addComponent(jLabel7)
                    .addComponent(jLabel6)
                    .addComponent(jLabel5)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tfNachname, GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE)
                    .addComponent(tfVorname)
                    .addComponent(tfStrasse)
                    .addComponent(tfHausnummer)
                    .addComponent(tfAnschriftenZusatz)
                    .addComponent(tfPLZ)
                    .addComponent(tfOrt)
                    .addComponent(tfWLC))
                .addContainerGap())
        );
        // Vertically each label shares a baseline row with its field, rows are separated by
        // related gaps, and the trailing container gap takes up any extra height so the rows stay
        // at the top.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(tfVorname, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(tfNachname, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(tfStrasse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(tfHausnummer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(tfAnschriftenZusatz, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(tfPLZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(tfOrt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel9)
                    .addComponent(tfWLC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    // limits the number of characters that can be typed into each text field
    private void initComponents2() {
        // A typed key is consumed only once the text is already longer than the number compared,
        // so a field can reach one character more than that number. Here the check against 44 lets
        // typing continue up to 45 characters, which matches the limit of 45 in checkConstraints.
        tfNachname.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                if (tfNachname.getText().length() > 44)
                    keyEvent.consume();
            }
        });
        tfVorname.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                if (tfVorname.getText().length() > 44)
                    keyEvent.consume();
            }
        });
        tfPLZ.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                // Typing stops at 10 characters, matching the limit of 10 for the postal code in
                // checkConstraints.
                if (tfPLZ.getText().length() > 9)
                    keyEvent.consume();
            }
        });
        tfOrt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                if (tfOrt.getText().length() > 39)
                    keyEvent.consume();
            }
        });
        tfStrasse.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                // Typing stops at 46 characters, matching the street limit of 46 in
                // checkConstraints.
                if (tfStrasse.getText().length() > 45)
                    keyEvent.consume();
            }
        });
        tfHausnummer.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                // Typing stops at 9 characters, matching the house number limit of 9 in
                // checkConstraints.
                if (tfHausnummer.getText().length() > 8)
                    keyEvent.consume();
            }
        });
        tfAnschriftenZusatz.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                if (tfAnschriftenZusatz.getText().length() > 39)
                    keyEvent.consume();
            }
        });
        tfWLC.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                // Typing stops at three characters, matching the country code limit of 3 in
                // checkConstraints.
                if (tfWLC.getText().length() > 2)
                    keyEvent.consume();
            }
        });
    }

    //
    // General Methods
    //
    /**
     * stores for each field whether its content fits the allowed length
     *
     * @param constraintsCollector
     * @param context
     */
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        // Each key is context followed by the constraint key's value, so panels checked with
        // different contexts can share one map, while a repeated call with the same context
        // overwrites the earlier flags. True means the text is within its limit; for example, a
        // 46-character first name stores false.
        constraintsCollector.put(context+PersonalConstraintKey.VB.value(), tfVorname.getText().length() <= 45);
        constraintsCollector.put(context+PersonalConstraintKey.NB.value(), tfNachname.getText().length() <= 45);
        constraintsCollector.put(context+PersonalConstraintKey.ADD.value(), tfAnschriftenZusatz.getText().length() <= 40);
        constraintsCollector.put(context+PersonalConstraintKey.LC.value(), tfWLC.getText().length() <= 3);
        constraintsCollector.put(context+PersonalConstraintKey.STR.value(), tfStrasse.getText().length() <= 46);
        constraintsCollector.put(context+PersonalConstraintKey.HNUMMER.value(), tfHausnummer.getText().length() <= 9);
        constraintsCollector.put(context+PersonalConstraintKey.PLZ.value(), tfPLZ.getText().length() <= 10);
        constraintsCollector.put(context+PersonalConstraintKey.ORT.value(), tfOrt.getText().length() <= 40);
    }


    /**
     * put values from the loaded personal consent into the text fields
     *
     * @param mLoaded
     */
    public void load(MGlobal mLoaded) {
        // A null MGlobal leaves the fields as they are.
        if(mLoaded != null) {
            // Each restore key is a quoted pair under "VE". setText does not pass through the key
            // listeners, so a loaded value longer than a typing cap is kept in full, and
            // checkConstraints reports it as false.
            tfNachname.setText(mLoaded.restore("\"VE\",\"ARZT_NNAME\""));
            tfVorname.setText(mLoaded.restore("\"VE\",\"ARZT_VNAME\""));
            tfAnschriftenZusatz.setText(mLoaded.restore("\"VE\",\"AZUSATZ\""));
            tfWLC.setText(mLoaded.restore("\"VE\",\"LC\""));
            tfStrasse.setText(mLoaded.restore("\"VE\",\"STRASSE\""));
            tfHausnummer.setText(mLoaded.restore("\"VE\",\"HNUMMER\""));
            tfPLZ.setText(mLoaded.restore("\"VE\",\"PLZ\""));
            tfOrt.setText(mLoaded.restore("\"VE\",\"ORT\""));
        }

    }

    // true if all fields are empty
    private boolean nodeExistance() {
        if (tfNachname.getText().isEmpty()
                && tfVorname.getText().isEmpty()
                && tfAnschriftenZusatz.getText().isEmpty()
                && tfWLC.getText().isEmpty()
                && tfStrasse.getText().isEmpty()
                && tfHausnummer.getText().isEmpty()
                && tfPLZ.getText().isEmpty()
                && tfOrt.getText().isEmpty())
            return true;
        else
            return false;
    }

    // escapes XML special characters in element content
    private static String escapeXml(String text) {
        // & must be replaced first, otherwise the & produced for < would be escaped again. For
        // example, "<" would end as "&amp;lt;" instead of "&lt;". Quotes stay as they are, which
        // element content allows.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * save the data from the panel and build a personal consent
     *
     * @return PersonalConsent as xml-base string
     */
    public String save() {
        // Logged at FINEST, so the message appears only when the shared logger is configured that
        // fine.
        logger.log(Level.FINEST,"DPEVersicherter Einwilligung save");
        // When every field is empty, no element is built at all and the caller gets an empty
        // string rather than an element with empty children.
        if(nodeExistance()) return "";

        StringBuilder xmlTag = new StringBuilder();

        // The element order is surname, first name, then the address as postal code, town, street,
        // house number, addition and country code, which differs from the order on screen. Every
        // value passes through escapeXml, so a town "A&B" is written as <Ort>A&amp;B</Ort>, and a
        // field left empty still produces an empty element whenever any other field has text.
        xmlTag.append("<ns2:DPE_Versicherter_Einwilligung>")
                .append("<ns2:DPE_VE_Arzt_Nachname>").append(escapeXml(tfNachname.getText())).append("</ns2:DPE_VE_Arzt_Nachname>")
                .append("<ns2:DPE_VE_Arzt_Vorname>").append(escapeXml(tfVorname.getText())).append("</ns2:DPE_VE_Arzt_Vorname>")
                .append("<ns2:DPE_VE_Ablageort>")
                .append("<Adresse>")
                .append("<Postleitzahl>").append(escapeXml(tfPLZ.getText())).append("</Postleitzahl>")
                .append("<Ort>").append(escapeXml(tfOrt.getText())).append("</Ort>")
                .append("<Strasse>").append(escapeXml(tfStrasse.getText())).append("</Strasse>")
                .append("<Hausnummer>").append(escapeXml(tfHausnummer.getText())).append("</Hausnummer>")
                .append("<Anschriftenzusatz>").append(escapeXml(tfAnschriftenZusatz.getText())).append("</Anschriftenzusatz>")
                .append("<Wohnsitzlaendercode>").append(escapeXml(tfWLC.getText())).append("</Wohnsitzlaendercode>")
                .append("</Adresse>")
                .append("</ns2:DPE_VE_Ablageort>")
                .append("</ns2:DPE_Versicherter_Einwilligung>");
        // Returns a fragment without an XML declaration or namespace binding for ns2, for the
        // caller to embed in a larger document.
        return xmlTag.toString();
    }
}
