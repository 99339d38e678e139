/*
 * Builds and runs one form for a treating doctor or institution: a kind selector, four text
 * fields, and an address panel and a communications panel stacked below them. The constructor must
 * finish before save, checkConstraints or load run, because those methods use the nested panels it
 * creates. load fills every field from an MGlobal under keys derived from the caller's root key.
 * checkConstraints records a length check for each field in a shared map and then delegates to
 * both nested panels. save returns an XML fragment, or an empty string when a required part is
 * missing.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.patient;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Formblatt: NDFM Behandler unten
 * 
 */
@SuppressWarnings("serial")
public final class EmergencyTreaterSubTab extends JPanel {

    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JComboBox<String> jcbArt;
    private javax.swing.JPanel jpAditionalInformation;
    private javax.swing.JPanel jpKind;
    private javax.swing.JPanel jpTreater;
    private javax.swing.JTextField tfDescription;
    private javax.swing.JTextField tfForename;
    private javax.swing.JTextField tfInstitutionDescription;
    private javax.swing.JTextField tfSurname;
    /**
     * Static, like logger, so every constructor call overwrites it and all instances share the
     * most recently passed client and its logger.
     */
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    /**
     * Public and static: each new instance resets it from the client's font size factor, so it
     * always holds the last constructed instance's value.
     */
    public static float skalierung;
    private EmergencyAddress nfdmAdresse;
    private EmergencyCommunicationsTab emergencyCommunicationsTab;

    /**
     * Creates new form EmergencyTreaterSubTab
     */
    public EmergencyTreaterSubTab(EVAClientInterface client, EVAConnector connector) {
        // Tabulatoren-Teilmaske
        evaClient = client;
        logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();
        evaConnector = connector;
        // initComponents must run first because it creates jpAditionalInformation, which
        // initComponents2 fills; in the reverse order the add calls would hit a null panel.
        initComponents();
        initComponents2(); // Inhalt nachladen
    }

    /**
     * Erstellt die Komponenten für das Fenster
     */
    private void initComponents() {
        jpKind = new javax.swing.JPanel();
        jcbArt = new javax.swing.JComboBox<>();
        jpTreater = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        tfForename = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        tfSurname = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        tfDescription = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        tfInstitutionDescription = new javax.swing.JTextField();
        jpAditionalInformation = new javax.swing.JPanel();

        setLayout(new java.awt.BorderLayout());

        // The selected text becomes the BAI_Art attribute in save. The combo box is not editable,
        // so in load setSelectedItem only changes the selection when the restored string exactly
        // equals "Arzt" or "Institution".
        jcbArt.setModel(new DefaultComboBoxModel<String>(new String[] { "Arzt", "Institution" }));

        GroupLayout jpKindLayout = new GroupLayout(jpKind);
        jpKind.setLayout(jpKindLayout);
        // The combo box keeps its preferred width, and a stretchable trailing gap of at least 581
        // pixels keeps it against the leading edge.
        jpKindLayout.setHorizontalGroup(
                jpKindLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jpKindLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jcbArt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(581, Short.MAX_VALUE))
        );
        // The stretchable top gap, at least 13 pixels, keeps the combo box at the bottom of its
        // strip when the strip grows taller.
        jpKindLayout.setVerticalGroup(
                jpKindLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jpKindLayout.createSequentialGroup()
                                .addContainerGap(13, Short.MAX_VALUE)
                                .addComponent(jcbArt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

        add(jpKind, java.awt.BorderLayout.PAGE_START);

        jLabel1.setText("Vorname des Arztes");

        jLabel2.setText("Nachname des Arztes");

        jLabel3.setText("Bezeichnung des Arztes");

        jLabel4.setText("Bezeichnung der Institution");

        // Two rows with the column count computed from the child count: the two panels added in
        // initComponents2 each get one row, address above communications.
        jpAditionalInformation.setLayout(new GridLayout(2, 0));

        GroupLayout jpTreaterLayout = new GroupLayout(jpTreater);
        jpTreater.setLayout(jpTreaterLayout);
        // Labels share one leading column and the text fields share a second column. The fields in
        // that parallel group line up to one common width, with a preferred width of 510. The
        // additional-information panel spans both columns.
        jpTreaterLayout.setHorizontalGroup(
                jpTreaterLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jpTreaterLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jpTreaterLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(jpAditionalInformation, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(GroupLayout.Alignment.LEADING, jpTreaterLayout.createSequentialGroup()
                                                .addGroup(jpTreaterLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel1)
                                                        .addComponent(jLabel2)
                                                        .addComponent(jLabel3)
                                                        .addComponent(jLabel4))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jpTreaterLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(tfInstitutionDescription, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
                                                        .addComponent(tfDescription)
                                                        .addComponent(tfSurname)
                                                        .addComponent(tfForename))))
                                .addContainerGap())
        );
        // Each label sits on the baseline of its field. A fixed 17-pixel gap separates the last
        // row from the nested panels, which get a preferred height of 455 and absorb any extra
        // height.
        jpTreaterLayout.setVerticalGroup(
                jpTreaterLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jpTreaterLayout.createSequentialGroup()
                                .addGroup(jpTreaterLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(tfForename, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jpTreaterLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(tfSurname, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jpTreaterLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(tfDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jpTreaterLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel4)
                                        .addComponent(tfInstitutionDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(17, 17, 17)
                                .addComponent(jpAditionalInformation, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE)
                                .addContainerGap())
        );

        add(jpTreater, java.awt.BorderLayout.CENTER);
    }

    private void initComponents2() {
        // Inhalte hinzufuegen
        nfdmAdresse = new EmergencyAddress(evaClient, evaConnector);
        // Both nested panels get the same client and connector. They are added in this order, so
        // the address panel takes the first grid row.
        emergencyCommunicationsTab = new EmergencyCommunicationsTab(evaClient, evaConnector);
        jpAditionalInformation.add(nfdmAdresse);
        jpAditionalInformation.add(emergencyCommunicationsTab);
    }

    /**
     * Serialisiert Daten zum Speichern zu XML
     *
     * @return NFDMBehandler_unten
     */
    String save() {

        logger.log(Level.FINEST, "NFDMBehandlerSubTab save");
        StringBuilder xmlTag = new StringBuilder();

        // <Adresse> (1)
        String adresse = nfdmAdresse.save();

        // NFD_Kommunikation (1)
        String kommunikation = emergencyCommunicationsTab.save("<ns2:NFD_BAI_Kommunikation>");

        String nachname = tfSurname.getText();
        String vorname = tfForename.getText();
        String institution = tfInstitutionDescription.getText();
        String arztBezeichnung = tfDescription.getText();
        // Null when nothing is selected, which makes the guard below skip the whole entry.
        String art = jcbArt.getSelectedItem() != null ? jcbArt.getSelectedItem().toString() : null;

        // Kind, surname, serialized address and serialized communications must all be non-empty,
        // or nothing is written. For example, a filled surname with an address panel that saves ""
        // yields an empty string, and any typed first name or descriptions are dropped.
        if (art != null && !nachname.isEmpty() && !adresse.isEmpty() && !kommunikation.isEmpty()) {
            // The attribute is delimited by single quotes, so only apostrophes in the kind text
            // are replaced here; the element texts below go through escapeXml10 instead.
            xmlTag.append("<ns2:NFD_Behandelnder_Arzt_Institution BAI_Art='").append(art.replace("'", "&apos;")).append("'>");
            xmlTag.append("<ns2:NFD_BAI_Arzt_Nachname>").append(StringEscapeUtils.escapeXml10(nachname)).append("</ns2:NFD_BAI_Arzt_Nachname>");
            // The optional elements appear only when their field is non-empty and always in this
            // order: first name, institution description, doctor description, whatever the
            // on-screen order.
            if (!vorname.isEmpty()) {
                xmlTag.append("<ns2:NFD_BAI_Arzt_Vorname>").append(StringEscapeUtils.escapeXml10(vorname)).append("</ns2:NFD_BAI_Arzt_Vorname>");
            }
            if (!institution.isEmpty()) {
                xmlTag.append("<ns2:NFD_BAI_Institution_Bezeichnung>").append(StringEscapeUtils.escapeXml10(institution)).append("</ns2:NFD_BAI_Institution_Bezeichnung>");
            }
            if (!arztBezeichnung.isEmpty()) {
                xmlTag.append("<ns2:NFD_BAI_Arzt_Bezeichnung>").append(StringEscapeUtils.escapeXml10(arztBezeichnung)).append("</ns2:NFD_BAI_Arzt_Bezeichnung>");
            }
            // The address string is inserted unescaped because it is already XML from the nested
            // panel. The communications string arrives with its own wrapper element, whose name is
            // passed to the nested save above.
            xmlTag.append("<ns2:NFD_BAI_Adresse>").append(adresse).append("</ns2:NFD_BAI_Adresse>");
            xmlTag.append(kommunikation);
            xmlTag.append("</ns2:NFD_Behandelnder_Arzt_Institution>");
        }

        // Empty when the guard failed, so EmergencyTreaterTab can concatenate all three sub-forms
        // and unused slots add nothing.
        return xmlTag.toString();

    }// Ende save()

    /**
     * Ueberprueft die Eingabesperre
     *
     * @param constraintsCollector Eine Hashtabelle, in deren Schlüssel XML-Tag-Folgen sind, deren Wert-Boolean-Wert angibt, ob der Tag des Schlüssels korrekt oder nicht
     *                             ist
     * @param context              Der Kontext, in dem der Schluessel Verwendung zu finden ist (muesste der Wert sein, der an diese Methode übergeben wurde)
     */
    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {

        // Each key is the context plus a constraint suffix, and the value is true when the text
        // has at most 45 characters. An empty field counts as valid, while 46 characters gives
        // false.
        constraintsCollector.put(context + EmergencyConstraintKey.AV.value(), tfForename.getText().length() <= 45);
        constraintsCollector.put(context + EmergencyConstraintKey.AN.value(), tfSurname.getText().length() <= 45);
        constraintsCollector.put(context + EmergencyConstraintKey.AI.value(), tfInstitutionDescription.getText().length() <= 45);
        constraintsCollector.put(context + EmergencyConstraintKey.AB.value(), tfDescription.getText().length() <= 45);

        // Untertabs
        nfdmAdresse.checkConstraints(constraintsCollector, context);
        // The nested panels write into the same map with the same context. HashMap.put replaces
        // values, so a key repeated by a nested panel would overwrite the result stored here.
        emergencyCommunicationsTab.checkConstraints(constraintsCollector, context);
    }

    // ////////////////////////////////////////
    // Kontrolle ueber Unterklassen

    /**
     * Bindet Daten ein
     *
     * @param mGlobal Mögliches mGlobal, woraus die Daten eingelesen werden
     * @param key Mögliches Wurzelelement innerhalb des mGlobal, woraus die Daten eingelesen werden werden
     */
    void load(MGlobal mGlobal, String key) {
        // A null mGlobal leaves every field and nested panel unchanged.
        if (mGlobal != null) {
            // Each key is the root key, a comma and the quoted subscript. With the root key
            // "BAI",1 passed from EmergencyTreaterTab, the kind is read from "BAI",1,"ART". The
            // double quotes are literal text in MessageFormat patterns.
            jcbArt.setSelectedItem(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "ART")));
            tfForename.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "ARZT_VNAME")));
            tfSurname.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "ARZT_NNAME")));
            tfDescription.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "ARZT_BEZ")));
            tfInstitutionDescription.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "INST_BEZ")));
            // The nested panels receive a deeper root key, for example "BAI",1,"ADRESSE", and
            // build their own subscripts below it.
            nfdmAdresse.load(mGlobal, MessageFormat.format("{0},\"{1}\"", key, "ADRESSE"));
            emergencyCommunicationsTab.load(mGlobal, MessageFormat.format("{0},\"{1}\"", key, "KOM"));
        }
    }


}
