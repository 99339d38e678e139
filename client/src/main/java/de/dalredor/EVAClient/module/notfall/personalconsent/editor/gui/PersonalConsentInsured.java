/*
 * Shows the insured person's identity data in a panel of labelled text fields that cannot take
 * keyboard focus, and writes the data back out as an XML fragment. The constructor stores the
 * client and connector, builds the layout and then calls load. load settles on a patient number,
 * runs an M command through the connector for that patient and spreads the delimited answer over
 * the fields through the public setters. rescuePatientNumber returns the number load settled on.
 * save reads the current field texts into a DPE_Versicherter element, escaping free text and
 * passing date and gender through Mappings.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.editor.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public final class PersonalConsentInsured extends JPanel {

    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    /**
     * The eight text fields are display-only because initComponents makes them non-focusable. They
     * are filled by load or the public setters and read back by save.
     */
    private JTextField tfGeburtsdatum;
    private JTextField tfGeschlecht;
    private JTextField tfNachname;
    private JTextField tfNamenszusatz;
    private JTextField tfTitel;
    private JTextField tfVersichertenID;
    private JTextField tfVorname;
    private JTextField tfVorsatzwort;

    /**
     * Static, so each constructor call replaces the client, logger and scaling factor seen by
     * every instance of this panel, including ones built earlier.
     */
    private static EVAClientInterface evaClient;

    private static Logger logger;

    private EVAConnector evaConnector;

    public static float skalierung;

    /**
     * Decimal text of the patient number chosen by load. It is set before the data command runs,
     * so it is filled even when that command fails.
     */
    private String strPatientID;

    public PersonalConsentInsured(final EVAClientInterface client, final EVAConnector connector) {
        PersonalConsentInsured.evaClient = client;
        PersonalConsentInsured.logger = PersonalConsentInsured.evaClient.getLogger();
        PersonalConsentInsured.skalierung = PersonalConsentInsured.evaClient.getFontSizeFactor();
        this.evaConnector = connector;

        // initComponents must run before load, because load fills the text fields through the
        // setters and those fields only exist once initComponents has created them.
        initComponents();
        // Daten laden
        load();
    }

    private void initComponents() {
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        tfTitel = new JTextField();
        tfNamenszusatz = new JTextField();
        tfVorsatzwort = new JTextField();
        tfGeburtsdatum = new JTextField();
        tfGeschlecht = new JTextField();
        tfNachname = new JTextField();
        tfVorname = new JTextField();
        tfVersichertenID = new JTextField();

        setBorder(BorderFactory.createEtchedBorder());

        jLabel2.setText("Versicherten ID");

        jLabel3.setText("Vorname");

        jLabel4.setText("Nachname");

        jLabel5.setText("Geschlecht");

        jLabel6.setText("Geburtsdatum");

        jLabel7.setText("Vorsatzwort");

        jLabel8.setText("Namenszusatz");

        jLabel9.setText("Titel");

        tfTitel.setFocusable(false);

        tfNamenszusatz.setFocusable(false);

        tfVorsatzwort.setFocusable(false);

        tfGeburtsdatum.setFocusable(false);

        tfGeschlecht.setFocusable(false);

        tfNachname.setFocusable(false);

        tfVorname.setFocusable(false);

        tfVersichertenID.setFocusable(false);

        final GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Two columns: all labels left-aligned in the first, an 18-pixel gap, then all fields in
        // the second. The ID field's preferred width of 695 and maximum of Short.MAX_VALUE set the
        // starting width of the field column and let it stretch with the panel.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabel2)
                                        .addComponent(jLabel3)
                                        .addComponent(jLabel4)
                                        .addComponent(jLabel5)
                                        .addComponent(jLabel7)
                                        .addComponent(jLabel8)
                                        .addComponent(jLabel9)
                                        .addComponent(jLabel6))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(tfVersichertenID, GroupLayout.DEFAULT_SIZE, 695, Short.MAX_VALUE)
                                        .addComponent(tfVorname)
                                        .addComponent(tfNachname)
                                        .addComponent(tfGeschlecht)
                                        .addComponent(tfGeburtsdatum)
                                        .addComponent(tfVorsatzwort)
                                        .addComponent(tfNamenszusatz)
                                        .addComponent(tfTitel))
                                .addContainerGap())
        );
        // One row per label and field pair, in display order. The ID row aligns on trailing edges
        // and every later row on text baselines. The final container gap may grow to
        // Short.MAX_VALUE, so surplus height collects below the last row.
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(jLabel2)
                                        .addComponent(tfVersichertenID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(tfVorname, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel4)
                                        .addComponent(tfNachname, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel5)
                                        .addComponent(tfGeschlecht, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel6)
                                        .addComponent(tfGeburtsdatum, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel7)
                                        .addComponent(tfVorsatzwort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel8)
                                        .addComponent(tfNamenszusatz, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel9)
                                        .addComponent(tfTitel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Each setter replaces one field's text. load fills the panel through these setters, and a
     * caller can use them to overwrite loaded values before save.
     */
    public void setVorname(final String vorname) {
        tfVorname.setText(vorname);
    }

    public void setNachname(final String nachname) {
        tfNachname.setText(nachname);
    }

    public void setVorsatzwort(final String vorsatzwort) {
        tfVorsatzwort.setText(vorsatzwort);
    }

    public void setVersichertenID(final String id) {
        tfVersichertenID.setText(id);
    }

    public void setGeschlecht(final String geschlecht) {
        tfGeschlecht.setText(geschlecht);
    }

    public void setNamenszusatz(final String zusatz) {
        tfNamenszusatz.setText(zusatz);
    }

    public void setTitel(final String titel) {
        tfTitel.setText(titel);
    }

    public void setGeburtstag(final String geburtsdatum) {
        tfGeburtsdatum.setText(geburtsdatum);
    }

    /**
     * Builds an M command from the client's getEIO value via %d and runs it under the client's
     * getUCI through the connector. An empty answer leaves the result at 0; otherwise the answer
     * is parsed as a Long, so "4711" yields 4711. A MumpsExecuteException or RemoteException is
     * logged as SEVERE and also yields 0, which load treats as no alternative number.
     */
    private Long getPatientID() {
        Long patientID = 0L;
        try {
            final String anweisung = String.format("W $$GPNR^TIVER04(%d)", evaClient.getEIO());
            final String ergebnis = this.evaConnector.executeCommand(evaClient.getUCI(), anweisung);
            if (!ergebnis.isEmpty()) {
                patientID = Long.parseLong(ergebnis);
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Fehlerhafter Aufruf einer M-Anweisung", ex);
        }
        return patientID;
    }

    /**
     * Returns the number load chose, as text. It is "0" when neither the client nor the M command
     * supplied a non-zero number.
     */
    public String rescuePatientNumber() {
        return this.strPatientID;
    }

    /**
     * The client's own patient number wins. The alternative from getPatientID is used only when
     * the client reports 0 and the alternative is non-zero. For example, client 0 with command
     * answer 4711 gives 4711, while client 12 gives 12 whatever the command answers.
     */
    private void load() {
        Long patientID = PersonalConsentInsured.evaClient.getPatientID();
        final Long alternativeID = getPatientID();
        if ((alternativeID != 0) && (patientID == 0)) {
            patientID = alternativeID;
        }
        this.strPatientID = patientID.toString();
        try {
            // The chosen number is appended in decimal between the command's parentheses. An empty
            // answer leaves every field as it was.
            final String ergebnis = this.evaConnector.executeCommand(evaClient.getUCI(), "W $$GDATEN^TIVER04(" + patientID + ")");
            if (!ergebnis.isEmpty()) {
                // Splits on the literal two-character separator "$&" ($ is escaped for the regex)
                // with a limit of 8, so the eighth piece keeps any further separators. The pieces
                // map in order to surname, first name, birth date, title, Namenszusatz,
                // Vorsatzwort, gender (translated by Mappings.mapGender) and insured ID. For
                // "A$&B$&C$&D$&E$&F$&G$&H" the surname is "A" and the ID is "H".
                final String[] ergebnisFeld = ergebnis.split("\\$&", 8);
                setNachname(ergebnisFeld[0]);
                setVorname(ergebnisFeld[1]);
                setGeburtstag(ergebnisFeld[2]);
                setTitel(ergebnisFeld[3]);
                setNamenszusatz(ergebnisFeld[4]);
                setVorsatzwort(ergebnisFeld[5]);
                setGeschlecht(Mappings.mapGender(ergebnisFeld[6]));
                setVersichertenID(ergebnisFeld[7]);
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            // The caught exceptions can only come from executeCommand, before any setter runs, so
            // on failure every field keeps its previous text.
            logger.log(Level.SEVERE, "Ein M-Befehl wurde fehlerhaft ausgeführt", ex);
        }
    }

    // Maskiert XML-Sonderzeichen in Feldinhalten
    private static String escapeXml(final String text) {
        // Null passes through as null. Single quotes are left unchanged, since these values only
        // go into element content.
        if (text == null) {
            return null;
        }
        // The ampersand must be replaced first; otherwise the "&" of each inserted entity would be
        // escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads the current field texts, so edits made through the setters after load are included.
     * Birth date and gender go through Mappings.remapDate and Mappings.remapGender instead of
     * escapeXml. Elements are written in the order ID, birth date, first name, surname,
     * Vorsatzwort, Namenszusatz, title, gender, which differs from the on-screen order.
     */
    public String save() {
        logger.log(Level.FINEST, "DPEVersicherter save");

        final StringBuilder xmlTag = new StringBuilder();
        // Only the outer element carries the ns2 prefix, and the fragment does not declare it, so
        // the enclosing document must declare ns2.
        xmlTag.append("<ns2:DPE_Versicherter>")
                .append("<Versicherter>")
                .append("<Versicherten_ID>")
                .append(escapeXml(tfVersichertenID.getText()))
                .append("</Versicherten_ID>")
                .append("<Geburtsdatum>")
                .append(Mappings.remapDate(tfGeburtsdatum.getText()))
                .append("</Geburtsdatum>")
                .append("<Vorname>")
                .append(escapeXml(tfVorname.getText()))
                .append("</Vorname>")
                .append("<Nachname>")
                .append(escapeXml(tfNachname.getText()))
                .append("</Nachname>")
                .append("<Vorsatzwort>")
                .append(escapeXml(tfVorsatzwort.getText()))
                .append("</Vorsatzwort>")
                .append("<Namenszusatz>")
                .append(escapeXml(tfNamenszusatz.getText()))
                .append("</Namenszusatz>")
                .append("<Titel>")
                .append(escapeXml(tfTitel.getText()))
                .append("</Titel>")
                .append("<Geschlecht>")
                .append(Mappings.remapGender(tfGeschlecht.getText()))
                .append("</Geschlecht>")
                .append("</Versicherter>")
                .append("</ns2:DPE_Versicherter>");
        return xmlTag.toString();
    }
}
