/*
 * Shows a read-only modal dialog for one video consultation appointment: patient data, start, end,
 * date, description, and the Viomedi PIN and UID. showDialog copies the appointment values into
 * fields, then checks in order the server connection, the calendar name, the Viomedi enable flag
 * and the calendar's Viomedi doctor ID. Every check and every remote read that fails ends in an OK
 * message dialog, and this dialog is not shown. After the checks pass, initComponents builds the
 * layout and reads the UID and PIN, and setPatientInfo then fills the patient fields. The helpers
 * that initComponents calls but this class does not define, such as generateNotEditable,
 * constructConstraints and getViomediUID, come through the implemented Layouting, ViomediTooling
 * and DatabaseActioning interfaces.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi.dialogs;

import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers.DatabaseActioning;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers.Layouting;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers.ViomediTooling;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class ShowRTCRoom extends JDialog implements Layouting, ViomediTooling, DatabaseActioning {

    private ShowRTCRoom instance;

    private final EVAClient evaClient;
    private final EVAConnector evaConnector;
    private final Logger logger;

    /**
     * Fixed heading used in every error message and as the heading of the OK dialog.
     */
    private final String title = "Videosprechstunde anzeigen";
    /**
     * Window title; showDialog puts the client UCI in front of it before any message dialog or
     * setTitle uses it.
     */
    private String dialogTitle = "Terminverwaltung - Videosprechstunde";

    /**
     * Both are set by showDialog before initComponents runs, because initComponents builds MUMPS
     * commands from them.
     */
    private String terminKalender, doctorID;
    /**
     * Stays 0 when the patient number is empty or not numeric; setPatientInfo replaces it with the
     * ID of the patient it loaded.
     */
    private Long patID;

    /**
     * Derived in initComponents as one point larger than the default StyledLabel font, then handed
     * to each text field and used as the base for the heading sizes.
     */
    private Font labelFont;

    private JTextField patientSurname, patientForname, patientGender, patientBirthdate, patientEmail, patientMobile,
            appointmentBegin, appointmentEnd, appointmentDate, appointmentDescription, appointmentViomediPin,
            appointmentViomediUID;

    private JLabel lbPatientSurname, lbPatientForname, lbPatientGender, lbPatientBirthdate, lbPatientEmail, lbPatientMobile,
            lbAppointmentBegin, lbAppointmentEnd, lbAppointmentDate, lbAppointmentDescription, lbAppointmentViomediPin,
            lbAppointmentViomediUID;

    /* Terminkalendervariablen */
    private String appointmentTTJ, appointmentTZ, appointmentTZNR, appointmentEZ, appointmentTAL;

    /**
     * Konstruktor des Fensters
     * @param evaClient EVA-Client-Kernkomponente
     */
    public ShowRTCRoom(EVAClient evaClient) {
        if(instance == null) {
            instance = this;
        }

        // The connector and logger are cached here; showDialog checks the connector for null
        // before it runs any command.
        this.evaClient = evaClient;
        evaConnector = evaClient.getEVAConnector();
        logger = evaClient.getLogger();
    }

    /**
     * Erzeugt die GUI-Komponenten des Dialogs und lädt die Termindaten.
     */
    private void initComponents() throws RemoteException, MumpsExecuteException {
        StyledLabel infoLabel = new StyledLabel("Videosprechstunde anzeigen");
        labelFont = infoLabel.getFont().deriveFont(infoLabel.getFont().getStyle(), infoLabel.getFont().getSize2D() + 1);
        infoLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 3));
        infoLabel.addStyleRange(new StyleRange(Font.PLAIN, Color.BLUE.darker()));

        // Anfuehrungszeichen fuer MUMPS-Stringliterale verdoppeln
        String escapedTerminKalender = terminKalender.replace("\"", "\"\"");
        // For a doctor ID such as A"B, the command contains "A""B", which MUMPS reads back as A"B,
        // so the value cannot end the string literal early.
        String escapedDoctorID = doctorID.replace("\"", "\"\"");

        // Reads the calendar's description text; $G returns an empty string when the node is
        // undefined, so the label then reads just "name - ".
        String cmd = "W $G(^TMPRM(\"TP\",\"" + escapedTerminKalender + "\"))";
        // Every MUMPS command in this dialog runs in the TM UCI, while the patient lookup in
        // setPatientInfo uses the normal UCI.
        StyledLabel terminKalenderLabel = new StyledLabel(terminKalender + " - " + evaConnector.executeCommand(evaClient.getTmUCI(), cmd));
        terminKalenderLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 1));
        terminKalenderLabel.addStyleRange(new StyleRange(Font.PLAIN, Color.BLUE.darker()));

        // WRITE prints title, first name and last name separated by a single space. trim only
        // removes whitespace at the two ends.
        cmd = "W $G(^VIOMEDI(\"doctor\",\"" + escapedDoctorID + "\",\"data\",\"title\")),\" \",$G(^VIOMEDI(\"doctor\",\"" + escapedDoctorID + "\",\"data\",\"first_name\")),\" \"," +
                "$G(^VIOMEDI(\"doctor\",\"" + escapedDoctorID + "\",\"data\",\"last_name\"))";
        // When none of the three doctor nodes is defined, WRITE prints only the two separating
        // spaces, and trim turns that into an empty label.
        StyledLabel doctorLabel = new StyledLabel(evaConnector.executeCommand(evaClient.getTmUCI(), cmd).trim());
        doctorLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 1));

        // initComponents is only called from showDialog, after that method has added the UCI
        // prefix, so the title already carries it.
        setTitle(dialogTitle);

        //define ok-button action
        Action okAction = new AbstractActions.AbstractOkAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding the modal dialog ends the blocking setVisible(true) call at the end of
                // showDialog.
                setVisible(false);
            }
        };

        // OK-Button anlegen
        JButton btnOK = new JButton(okAction);
        btnOK.requestFocusInWindow();

        // keyboard shortcuts
        // default button
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "F9");
        this.getRootPane().getActionMap().put("F9", okAction);
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        // Escape runs the same action as OK, since the dialog only displays data and has nothing
        // to cancel.
        this.getRootPane().getActionMap().put("ESCAPE", okAction);
        // As the default button, OK also fires on Enter while any component in the window has
        // focus.
        this.getRootPane().setDefaultButton(btnOK);

        // layout-manager
        // Hauptpanel - GUI-Objekte werden hier hinzugefuegt
        GridBagLayout mainLayout = new GridBagLayout();
        this.setLayout(mainLayout);
        this.getRootPane().setBackground(Color.WHITE);

        GridBagConstraints constraints;

        // Elemente erzeugen / initialisieren
        lbPatientForname = new JLabel("Vorname");
        lbPatientSurname = new JLabel("Nachname");
        lbPatientBirthdate = new JLabel("Geburtsdatum");
        lbPatientGender = new JLabel("Geschlecht");
        lbPatientEmail = new JLabel("E-Mail");
        lbPatientMobile = new JLabel("Mobil");
        lbAppointmentBegin = new JLabel("Terminstart");
        lbAppointmentEnd = new JLabel("Terminende");
        lbAppointmentDate = new JLabel("Termindatum");
        lbAppointmentDescription = new JLabel("Beschreibung");
        lbAppointmentViomediPin = new JLabel("Viomedi-Pin");
        lbAppointmentViomediUID = new JLabel("Viomedi-UID");
        // All twelve value fields come from generateNotEditable with the same font; their text is
        // only set from code.
        patientSurname = generateNotEditable(labelFont);
        patientForname = generateNotEditable(labelFont);
        patientGender = generateNotEditable(labelFont);
        patientBirthdate = generateNotEditable(labelFont);
        patientMobile = generateNotEditable(labelFont);
        patientEmail = generateNotEditable(labelFont);
        appointmentBegin = generateNotEditable(labelFont);
        appointmentEnd = generateNotEditable(labelFont);
        appointmentDate = generateNotEditable(labelFont);
        appointmentViomediPin = generateNotEditable(labelFont);
        appointmentViomediUID = generateNotEditable(labelFont);
        appointmentDescription = generateNotEditable(labelFont);
        // Start and end are handed to convertMinutesToTime, and the day to rearrangeDate, for
        // display; all three are the raw strings that showDialog stored.
        appointmentBegin.setText(convertMinutesToTime(appointmentTZ));
        appointmentEnd.setText(convertMinutesToTime(appointmentEZ));
        appointmentDate.setText(rearrangeDate(appointmentTTJ));
        appointmentDescription.setText(appointmentTAL);

        // Uses the patID parsed in showDialog, which is 0 when no usable patient number was given,
        // because setPatientInfo only runs after initComponents.
        String viomediUID = getViomediUID(evaClient, evaConnector, terminKalender, patID, appointmentTTJ, appointmentTZ, appointmentTZNR);
        // The PIN is looked up by the UID, so this call must follow the UID lookup.
        String viomediPin = getViomediPin(evaClient, evaConnector, viomediUID);

        appointmentViomediPin.setText(viomediPin);
        appointmentViomediUID.setText(viomediUID);

        //Beginn Komponenten hinzufuegen
        constraints = constructConstraints(0,0,2,1);
        constraints.fill = GridBagConstraints.CENTER;
        constraints.weightx = 100;
        constraints.weighty = 100;
        mainLayout.setConstraints(infoLabel, constraints);
        add(infoLabel, constraints);
        constraints = constructConstraints(0,1,2,1);
        constraints.fill = GridBagConstraints.CENTER;
        constraints.weightx = 100;
        constraints.weighty = 100;
        mainLayout.setConstraints(terminKalenderLabel, constraints);
        add(terminKalenderLabel, constraints);
        constraints = constructConstraints(0,2,2,1);
        constraints.fill = GridBagConstraints.CENTER;
        constraints.weightx = 100;
        constraints.weighty = 100;
        mainLayout.setConstraints(doctorLabel, constraints);
        add(doctorLabel, constraints);
        constraints = constructConstraints(0,3,1,1);
        mainLayout.setConstraints(lbPatientForname, constraints);
        add(lbPatientForname, constraints);
        constraints = constructConstraints(0,4,1,1);
        mainLayout.setConstraints(patientForname, constraints);
        add(patientForname, constraints);
        constraints = constructConstraints(1,3,1,1);
        mainLayout.setConstraints(lbPatientSurname, constraints);
        add(lbPatientSurname, constraints);
        constraints = constructConstraints(1,4,1,1);
        mainLayout.setConstraints(patientSurname, constraints);
        add(patientSurname, constraints);
        constraints = constructConstraints(2,3,1,1);
        mainLayout.setConstraints(lbPatientGender, constraints);
        add(lbPatientGender, constraints);
        constraints = constructConstraints(2,4,1,1);
        mainLayout.setConstraints(patientGender, constraints);
        add(patientGender, constraints);
        constraints = constructConstraints(3,3,1,1);
        mainLayout.setConstraints(lbPatientBirthdate, constraints);
        add(lbPatientBirthdate, constraints);
        constraints = constructConstraints(3,4,1,1);
        mainLayout.setConstraints(patientBirthdate, constraints);
        add(patientBirthdate, constraints);
        constraints = constructConstraints(0,7,2,1);
        mainLayout.setConstraints(lbPatientEmail, constraints);
        add(lbPatientEmail, constraints);
        constraints = constructConstraints(0,8,2,1);
        // Only the e-mail field is anchored at the line start; the other fields keep the anchor
        // that constructConstraints gives them.
        constraints.anchor = GridBagConstraints.LINE_START;
        mainLayout.setConstraints(patientEmail, constraints);
        add(patientEmail, constraints);
        constraints = constructConstraints(2,7,2,1);
        mainLayout.setConstraints(lbPatientMobile, constraints);
        add(lbPatientMobile, constraints);
        constraints = constructConstraints(2,8,2,1);
        mainLayout.setConstraints(patientMobile, constraints);
        add(patientMobile, constraints);
        constraints = constructConstraints(0,9,1,1);
        mainLayout.setConstraints(lbAppointmentBegin, constraints);
        add(lbAppointmentBegin, constraints);
        constraints = constructConstraints(0,10,1,1);
        mainLayout.setConstraints(appointmentBegin, constraints);
        add(appointmentBegin, constraints);
        constraints = constructConstraints(1,9,1,1);
        mainLayout.setConstraints(lbAppointmentEnd, constraints);
        add(lbAppointmentEnd, constraints);
        constraints = constructConstraints(1,10,1,1);
        mainLayout.setConstraints(appointmentEnd, constraints);
        add(appointmentEnd, constraints);
        constraints = constructConstraints(2,9,2,1);
        mainLayout.setConstraints(lbAppointmentDate, constraints);
        add(lbAppointmentDate, constraints);
        constraints = constructConstraints(2,10,2,1);
        mainLayout.setConstraints(appointmentDate, constraints);
        add(appointmentDate, constraints);
        constraints = constructConstraints(0,11,4,1);
        mainLayout.setConstraints(lbAppointmentDescription, constraints);
        add(lbAppointmentDescription, constraints);
        constraints = constructConstraints(0,12,4,1);
        mainLayout.setConstraints(appointmentDescription, constraints);
        add(appointmentDescription, constraints);
        constraints = constructConstraints(0,13,1,1);
        mainLayout.setConstraints(lbAppointmentViomediPin, constraints);
        add(lbAppointmentViomediPin, constraints);
        constraints = constructConstraints(0,14,1,1);
        mainLayout.setConstraints(appointmentViomediPin, constraints);
        add(appointmentViomediPin, constraints);
        constraints = constructConstraints(1,13,3,1);
        mainLayout.setConstraints(lbAppointmentViomediUID, constraints);
        add(lbAppointmentViomediUID, constraints);
        constraints = constructConstraints(1,14,3,1);
        mainLayout.setConstraints(appointmentViomediUID, constraints);
        add(appointmentViomediUID, constraints);
        // The OK button takes the last row and spans all four columns under the fields.
        constraints = constructConstraints(0,15,4,1);
        mainLayout.setConstraints(btnOK, constraints);
        add(btnOK, constraints);
        // Fenster-Parameter
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setIconImages(evaClient.getIconImages());
        this.setResizable(false);
        // Being modal, setVisible(true) in showDialog blocks until OK, Escape, F9 or the window
        // close button ends the dialog.
        this.setModal(true);

        // Fenster an den Inhalt anpassen
        this.pack();
    }

    /**
     * Erzeugt den eigentlichen Dialog, lädt die Daten und zeigt den Dialog an.
     * @param parent Parent-Element des Dialogs
     * @param location Position, an der der Dialog plaziert werden soll
     * @param tnr Patientennummer
     * @param terminKalender Terminkalender, zu dem der Termin gehört
     * @param appointmentTTJ Termintag des Termins
     * @param appointmentTZ Startzeit des Termins
     * @param appointmentEZ Endzeit des Termins
     * @param appointmentTAL Beschreibung des Termins
     */
    public void showDialog(Component parent, Point location, String tnr, String terminKalender,
                           String initialDateAndTime, String appointmentTZH, String appointmentTTJ, String appointmentTZ,
                           String appointmentEZ, String appointmentTZNR, String appointmentTAL) {

        // These values must be stored before initComponents runs, because it reads them from the
        // fields and not from parameters.
        this.appointmentTTJ = appointmentTTJ;
        this.appointmentTZ = appointmentTZ;
        this.appointmentEZ = appointmentEZ;
        this.appointmentTZNR = appointmentTZNR;
        this.appointmentTAL = appointmentTAL;
        this.terminKalender = terminKalender;

        // The prefix is added before the connection check, so the error dialogs below already show
        // the UCI in their title.
        dialogTitle = String.format("%s %s", evaClient.getUCI(), dialogTitle);
        if(evaConnector == null || evaConnector.getEVADirect() == null) {
            showOKDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Keine Verbindung zum EVA Server'");
            return;
        }

        // The default of 0 keeps the dialog usable without a patient; a value such as "12a" fails
        // to parse, is logged, and also leaves 0.
        patID = 0L;

        if(!tnr.isEmpty()) {
            try {
                patID = Long.parseLong(tnr);
            } catch(NumberFormatException ex) {
                logger.log(Level.WARNING, "", ex);
            }
        }

        if(terminKalender.isEmpty()) {
            showOKDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Es wurde kein Terminkalender angegeben");
            return;
        }

        try {
            // The wait cursor is reset by showOKDialog on each error path and by the call before
            // setVisible on success.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The command writes the result of the MUMPS comparison with "X", which is 1 or 0, so
            // "0" means the enable flag is not set to X, including when it is undefined.
            String cmd = "W $G(^TMPRM(\"viomedi\",\"enabled\"))=\"X\"";
            //  check if viomedi is enabled
            if("0".equals(evaConnector.executeCommand(evaClient.getTmUCI(), cmd))) {
                showOKDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Die Viomedi-Schnittstelle ist nicht aktiviert");
                return;
            }

            //  load the Viomedi doctor ID of the appointment calendar
            cmd = "W $G(^TMPRM(\"TP\",\""+terminKalender.replace("\"", "\"\"")+"\",\"viomedi\",\"doctorID\"))";
            // $G yields an empty string when no doctor ID is stored for the calendar, which the
            // check below catches.
            doctorID = evaConnector.executeCommand(evaClient.getTmUCI(), cmd);
            if(doctorID.isEmpty()) {
                showOKDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Zum Terminkalender " + terminKalender + " ist keine Viomedi-Arzt-ID hinterlegt");
                return;
            }

            // initComponents must come before setPatientInfo, because the patient text fields are
            // created there.
            initComponents();

            setPatientInfo(patID);
        } catch(RemoteException | MumpsExecuteException ex) {
            // A RemoteException or MumpsExecuteException from the enable check, the doctor lookup,
            // initComponents or setPatientInfo leaves the dialog unshown.
            logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
            showOKDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>" + ex.getMessage());
            return;
        }

        // Anhand des uebergebenen Locations-Parameters wird der Dialog zum Parent relativ platziert
        Misc.setRelativeLocation(this, parent, location);
        setCursor(Cursor.getDefaultCursor());
        // Blocks here until the user closes the dialog, because the dialog was made modal in
        // initComponents.
        this.setVisible(true);
    }

    /**
     * Zeigt einen OK-Dialog an.
     *
     * @param message Dialog-Text, wird mit html-Tags formatiert (evtl. \n nicht darstellbar)
     */
    private void showOKDialog(int type, String message) {
        // Resets the wait cursor first, since each error path in showDialog returns right after
        // this call.
        setCursor(Cursor.getDefaultCursor());
        // The message is wrapped in HTML so the <BR> tags in the callers' texts break lines, and a
        // period is added: "...nicht aktiviert" is shown as "...nicht aktiviert.".
        OkDialog.getInstance(this.evaClient).showDialog(this, null, type, this.dialogTitle, title, "<html>" + message + ".</html>");
    }

    /**
     * Lädt die Patientendaten in die GUI-Objekte des Dialogs.
     *
     * @param patID Patientennummer des Patienten, dessen Daten geladen werden sollen.
     */
    private void setPatientInfo(Long patID) throws RemoteException, MumpsExecuteException {
        // When the patient does not exist, the exception is swallowed, the patient fields stay
        // empty and showDialog still shows the dialog with the appointment data.
        try {
            // The patient is read from the normal UCI, unlike the appointment data, which comes
            // from the TM UCI.
            EVAPatient patient = evaConnector.getEVAPatient(evaClient.getUCI(), patID);

            this.patID = patient.getPatientID();

            patientSurname.setText(patient.getNachname());
            patientForname.setText(patient.getVorname());
            patientBirthdate.setText(patient.getGeburtsdatumAsString());
            patientEmail.setText(patient.getEMailAdresse());
            patientMobile.setText(patient.getMobiltelefonNummer());
            // The gender codes M, W, U, X and D map to German words; any other code leaves the
            // field blank.
            switch(patient.getGeschlecht()) {
                case "M":
                    patientGender.setText("männlich");
                    break;
                case "W":
                    patientGender.setText("weiblich");
                    break;
                case "U":
                    patientGender.setText("unbekannt");
                    break;
                case "X":
                    patientGender.setText("unbestimmt");
                    break;
                case "D":
                    patientGender.setText("divers");
                    break;
                default:
                    patientGender.setText("");
            }
        } catch(PatientNotExistentException ex) {
            // Keine Warnung o.Ä., nur ignorieren
            return;
        }
    }
}
