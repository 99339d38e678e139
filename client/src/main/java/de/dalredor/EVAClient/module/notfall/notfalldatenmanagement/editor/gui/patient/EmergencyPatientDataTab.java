/*
 * Read-only Swing panel showing the insured person's master data from the M backend and writing it
 * out as a Versicherter XML element. The constructor sets static client, logger and scale fields,
 * creates an EmergencyGlobal, builds non-focusable text fields, registers itself as the static
 * instance and then calls restoreData. restoreData chooses a patient ID and fills the fields from
 * one "$&"-separated reply. The public setters and getInstance let other code replace field values
 * afterwards. save reads back whatever the fields hold at that time, reordering the birth date and
 * converting gender back to its code.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.patient;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.helper.EmergencyGlobal;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.apache.commons.text.StringEscapeUtils;

public final class EmergencyPatientDataTab extends JPanel {

    private JInternalFrame jInternalFrame1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JSeparator jSeparator1;
    private JTextField tfBirthDate;
    private JTextField tfForename;
    private JTextField tfGender;
    private JTextField tfHeaderWord;
    private JTextField tfInsuredID;
    private JTextField tfNameSuffix;
    private JTextField tfSurname;
    private JTextField tfTitle;
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private EVAConnector evaConnector;
    public static float skalierung;
    private String strPatientID;
    /**
     * Holds the most recently constructed panel; it stays null until a constructor reaches its
     * assignment.
     */
    private static EmergencyPatientDataTab instance;

    public EmergencyPatientDataTab(EVAClientInterface evaclient, EVAConnector evaconnector) {
        super();
        evaClient = evaclient;
        logger = evaclient.getLogger();
        skalierung = evaclient.getFontSizeFactor();
        // The created EmergencyGlobal is not kept here; only what its constructor does with the
        // client and connector matters to this class.
        new EmergencyGlobal(evaclient, evaconnector);
        this.evaConnector = evaconnector;
        initComponents();
        // Registered before restoreData runs, so getInstance already returns this panel while its
        // fields are being filled.
        instance = this;
        restoreData();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jInternalFrame1 = new JInternalFrame();
        jSeparator1 = new JSeparator();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        tfInsuredID = new JTextField();
        tfForename = new JTextField();
        tfSurname = new JTextField();
        tfGender = new JTextField();
        tfBirthDate = new JTextField();
        tfHeaderWord = new JTextField();
        tfNameSuffix = new JTextField();
        tfTitle = new JTextField();

        jInternalFrame1.setVisible(true);

        GroupLayout jInternalFrame1Layout = new GroupLayout(jInternalFrame1.getContentPane());
        jInternalFrame1.getContentPane().setLayout(jInternalFrame1Layout);
        jInternalFrame1Layout.setHorizontalGroup(
                jInternalFrame1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );
        jInternalFrame1Layout.setVerticalGroup(
                jInternalFrame1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );

        setAutoscrolls(true);

        jLabel2.setText("Versicherten ID");

        jLabel3.setText("Vorname");

        jLabel4.setText("Nachname");

        jLabel5.setText("Geschlecht");

        jLabel6.setText("Geburtsdatum");

        jLabel7.setText("Vorsatzwort");

        jLabel8.setText("Namenszusatz");

        jLabel9.setText("Titel");

        // Every data field is made non-focusable so the user cannot type into it; values come only
        // from restoreData or the public setters.
        tfInsuredID.setFocusable(false);

        tfForename.setFocusable(false);

        tfSurname.setFocusable(false);

        tfGender.setFocusable(false);

        tfBirthDate.setFocusable(false);

        tfHeaderWord.setFocusable(false);

        tfNameSuffix.setFocusable(false);

        tfTitle.setFocusable(false);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Horizontally the eight labels form one column and the fields another, 18 px to the
        // right; the insured ID field prefers 501 px and can grow, and the other fields follow
        // that column's width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel2)
                                        .addComponent(jLabel3)
                                        .addComponent(jLabel4)
                                        .addComponent(jLabel5)
                                        .addComponent(jLabel7)
                                        .addComponent(jLabel8)
                                        .addComponent(jLabel9)
                                        .addComponent(jLabel6))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(tfInsuredID, GroupLayout.DEFAULT_SIZE, 501, Short.MAX_VALUE)
                                        .addComponent(tfForename)
                                        .addComponent(tfSurname)
                                        .addComponent(tfGender)
                                        .addComponent(tfBirthDate)
                                        .addComponent(tfHeaderWord)
                                        .addComponent(tfNameSuffix)
                                        .addComponent(tfTitle))
                                .addContainerGap())
        );
        // Vertically the rows start 37 px from the top, and the first row aligns on trailing edges
        // while the others align on baselines; the final container gap can grow, so extra height
        // collects below the title row.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(37, 37, 37)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(jLabel2)
                                        .addComponent(tfInsuredID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(tfForename, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel4)
                                        .addComponent(tfSurname, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel5)
                                        .addComponent(tfGender, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel6)
                                        .addComponent(tfBirthDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel7)
                                        .addComponent(tfHeaderWord, GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel8)
                                        .addComponent(tfNameSuffix, GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel9)
                                        .addComponent(tfTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Returns null until the first panel has been constructed, and afterwards returns the most
     * recent one.
     */
    public static EmergencyPatientDataTab getInstance() {
        return instance;
    }

    public void setForename(String strData) {
        tfForename.setText(strData);
    }

    public void setSurname(String strData) {
        tfSurname.setText(strData);
    }

    public void setHeaderWord(String strData) {
        tfHeaderWord.setText(strData);
    }

    public void setInsuredID(String strData) {
        tfInsuredID.setText(strData);
    }

    public void setGender(String strData) {
        tfGender.setText(strData);
    }

    public void setNameSuffix(String strData) {
        tfNameSuffix.setText(strData);
    }

    public void setTitle(String strData) {
        tfTitle.setText(strData);
    }

    public void setBirthDate(String strData) {
        tfBirthDate.setText(strData);
    }

    /**
     * Returns 0 when the backend reply is empty or the command throws one of the caught
     * exceptions; otherwise it returns the reply parsed as a long.
     */
    private Long getPatientID() {
        Long lngPID = 0L;
        try {
            String anweisung;

            // The M WRITE of the extrinsic call makes its return value the command's text output,
            // with the client's EIO value inserted as an integer.
            anweisung = String.format("W $$GPNR^TIVER04(%d)", evaClient.getEIO());
            String ergebnis = evaConnector.executeCommand(evaClient.getUCI(), anweisung);
            if (!ergebnis.isEmpty()) {
                lngPID = Long.parseLong(ergebnis);
            }
        } catch (MumpsExecuteException | java.rmi.RemoteException ex) {
            logger.log(Level.SEVERE, "Fehlerhafter Aufruf des Befehls", ex);
        }
        return lngPID;
    }

    /**
     * Returns the decimal ID string that restoreData chose, recorded before the data command ran.
     */
    public String rescuePatientNumber() {
        return strPatientID;
    }

    /**
     * Reads the patient data via an M command and fills it into the text
     * fields on screen.
     */
    private void restoreData() {
        Long lngPatientID = evaClient.getPatientID();
        // The backend lookup runs even when the client already has a non-zero ID.
        Long lngPatientID2 = getPatientID();

        // The client's own ID wins, and the looked-up ID is used only when the client reports 0.
        // For example, client 0 and lookup 4711 give 4711; client 12 and lookup 4711 give 12; both
        // 0 leave 0.
        if (lngPatientID2 != 0 && lngPatientID == 0) {
            lngPatientID = lngPatientID2;
        }
        // Stored before the data command, so rescuePatientNumber reports the chosen ID even if
        // that command fails.
        strPatientID = lngPatientID.toString();
        try {
            String anweisung = "W $$GDATEN^TIVER04(" + lngPatientID + ")";
            String ergebnis = evaConnector.executeCommand(evaClient.getUCI(), anweisung);
            if (!ergebnis.isEmpty()) {
                // The "$" is escaped so the split uses the literal two-character separator "$&".
                // The limit -1 keeps trailing empty parts, so "Muster$&Max$&01.02.1980$&$&$&$&X$&"
                // yields eight entries, the last one empty. The code indexes up to position 7, so
                // a reply must contain at least eight parts.
                String[] ergebnisFeld = ergebnis.split("\\$&", -1);
                tfSurname.setText(ergebnisFeld[0]);// Name
                tfForename.setText(ergebnisFeld[1]); // Vorname
                tfBirthDate.setText(ergebnisFeld[2]); // Geburtsdatum
                tfTitle.setText(ergebnisFeld[3]); // Titel
                tfNameSuffix.setText(ergebnisFeld[4]); // Namenzusatz
                tfHeaderWord.setText(ergebnisFeld[5]); // Vorsatzwort
                // The raw gender value is converted for display, and save converts it back with
                // Mappings.remapGender.
                tfGender.setText(Mappings.mapGender(ergebnisFeld[6]));
                tfInsuredID.setText(ergebnisFeld[7]); // Versicherten ID
            }
        } catch (MumpsExecuteException | java.rmi.RemoteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde fehlerhaft ausgef\u00fchrt", ex);
        }
    }

    /**
     * Splits on literal dots and, only when there are exactly three parts, joins them as year,
     * month, day with no separator: "01.02.1980" becomes "19800201". There is no zero padding, so
     * "1.2.1980" becomes "198021". Any other shape, including an empty string (which splits into
     * one empty part), gives "".
     */
    private String dateFormatter(String datum) {
        String umgestelltesDatum = "";
        String[] datumsteile = datum.split("\\.");

        if (datumsteile.length == 3) {
            umgestelltesDatum = datumsteile[2] + datumsteile[1] + datumsteile[0];
        }
        return umgestelltesDatum;
    }

    /**
     * Builds the element in a fixed order: ID, birth date, forename, surname, then the optional
     * parts, then gender. It reads the current field texts, so values set through the setters
     * after restoreData are what get saved.
     */
    String save() {
        logger.log(Level.FINEST, "NFDMPatientenDatenTab save");
        StringBuilder xmlTag = new StringBuilder("");
        // Insured ID, birth date, forename and surname are always written, even when empty. The
        // birth date passes through dateFormatter first, so an unparseable date becomes an empty
        // element.
        xmlTag.append("<Versicherter>")
                .append("<Versicherten_ID>")
                .append(StringEscapeUtils.escapeXml10(tfInsuredID.getText()))
                .append("</Versicherten_ID>")
                .append("<Geburtsdatum>")
                .append(StringEscapeUtils.escapeXml10(dateFormatter(tfBirthDate.getText())))
                .append("</Geburtsdatum>")
                .append("<Vorname>")
                .append(StringEscapeUtils.escapeXml10(tfForename.getText()))
                .append("</Vorname>")
                .append("<Nachname>")
                .append(StringEscapeUtils.escapeXml10(tfSurname.getText()))
                .append("</Nachname>");
        // Vorsatzwort, Namenszusatz and Titel are written only when their fields are non-empty,
        // each escaped like the others.
        if (!tfHeaderWord.getText().isEmpty()) {
            xmlTag.append("<Vorsatzwort>")
                    .append(StringEscapeUtils.escapeXml10(tfHeaderWord.getText()))
                    .append("</Vorsatzwort>");
        }
        if (!tfNameSuffix.getText().isEmpty()) {
            xmlTag.append("<Namenszusatz>")
                    .append(StringEscapeUtils.escapeXml10(tfNameSuffix.getText()))
                    .append("</Namenszusatz>");
        }
        if (!tfTitle.getText().isEmpty()) {
            xmlTag.append("<Titel>")
                    .append(StringEscapeUtils.escapeXml10(tfTitle.getText()))
                    .append("</Titel>");
        }
        // Gender text is converted back to its code before escaping, and it is always the last
        // child of the element.
        xmlTag.append("<Geschlecht>")
                .append(StringEscapeUtils.escapeXml10(Mappings.remapGender(tfGender.getText())))
                .append("</Geschlecht>")
                .append("</Versicherter>");
        return xmlTag.toString();
    }

}
