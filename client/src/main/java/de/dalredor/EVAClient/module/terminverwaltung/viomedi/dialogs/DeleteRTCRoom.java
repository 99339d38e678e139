/*
 * Shows a modal Swing dialog that displays one calendar appointment's patient, appointment and
 * video-room details and lets the user delete the linked RTC room; in mode CVIO the same action is
 * labelled as a change. showDialog is the entry point. It stores the appointment values and mode,
 * then checks the connection, calendar, interface switch and doctor ID through MUMPS commands. It
 * then builds the components in initComponents, fills the patient fields, and blocks in setVisible
 * until the dialog is hidden. DeleteAction runs Viomedi.deleteRtcRoom in a SwingWorker under a
 * ProgressDialog and, after a 200 or 201 response, also deletes the appointment in EVA. patID and
 * returnValue are shared across these steps, and returnValue becomes "1" only after the progress
 * dialog returns a non-null result.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi.dialogs;

import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.termed.TermedException;
import de.dalredor.EVAClient.module.terminverwaltung.termed.TermedWorker;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.RtcRoom;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.Viomedi;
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
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import okhttp3.OkHttpClient;

/**
 * Dialog für das Löschen bzw. Ändern eines RTC Raumes
 */
public class DeleteRTCRoom extends JDialog implements Layouting, ViomediTooling, DatabaseActioning
{

    /**
     * evaClient supplies the connector, logger, UCIs, icons and main frame; evaConnector and
     * logger are read from it once in the constructor and kept in final fields, so a connector the
     * client creates later is not seen here.
     */
    private final EVAClient evaClient;
    private final EVAConnector evaConnector;

    private final Logger logger;
    /**
     * Header text and the dialog name used in every error message; initComponents replaces it for
     * mode CVIO, so messages raised in showDialog before initComponents still carry the delete
     * wording.
     */
    private String title = "Videosprechstunde löschen"; // Erste Zeile im Dialog
    /**
     * showDialog prefixes this with the client's UCI before any message can appear; it becomes the
     * window title and the heading passed to OkDialog and ProgressDialog.
     */
    private String dialogTitle = "Terminverwaltung - Videosprechstunde";

    /**
     * Calendar key; it is quoted with mumpsString wherever it goes into a MUMPS string literal,
     * and passed as it is to getViomediUID and to the delete command builder.
     */
    private String terminKalender;
    /**
     * Read from the calendar's viomedi doctorID node in showDialog, which stops when it is empty,
     * so initComponents always gets a non-empty key for the doctor name lookup.
     */
    private String doctorID;
    /**
     * Starts as 0, is parsed from tnr, then replaced by the ID of the loaded patient; the UID
     * lookup in initComponents runs before that replacement, the EVA delete command after it.
     */
    private Long patID;

    // Regular Layout
    private Font labelFont;
    // Patient Information
    private JTextField patientSurname, patientForname, patientGender, patientBirthdate, patientEmail, patientMobile;
    // Appointment Information
    private JTextField appointmentBegin, appointmentEnd, appointmentDate, appointmentDescription;
    // Viomedi Informationen
    private JTextField appointmentViomediPin, appointmentViomediUID;

    // Labels
    private JLabel lbPatientSurname, lbPatientForname, lbPatientGender, lbPatientBirthdate, lbPatientEmail, lbPatientMobile;
    private JLabel lbAppointmentBegin, lbAppointmentEnd, lbAppointmentDate, lbAppointmentDescription;
    private JLabel lbAppointmentViomediPin, lbAppointmentViomediUID;

    /**
     * Appointment values are stored as passed to showDialog. TTJ is shown through rearrangeDate,
     * TZ and EZ through convertMinutesToTime, and TAL as the description. TTJ, TZ and TZNR,
     * together with calendar and patient, identify the appointment for both the UID lookup and the
     * EVA delete.
     */
    private String appointmentTTJ;
    private String appointmentTZ;
    private String appointmentTZNR;
    private String appointmentEZ;
    private String appointmentTAL;
    private String appointmentDuration;
    /**
     * Only the value CVIO changes behaviour: header text, the missing F5 binding and the action's
     * name, icon and mnemonic; it must be set before initComponents because DeleteAction reads it
     * in its constructor.
     */
    private String mode;
    /**
     * Result handed back by showDialog once the modal dialog closes; it stays "0" on every path
     * except the one in DeleteAction.
     */
    private String returnValue="0";

    /**
     * Only wires the client objects; no components exist until showDialog calls initComponents.
     */
    public DeleteRTCRoom(EVAClient evaClient) {
        super();
        this.evaClient = evaClient;
        evaConnector = evaClient.getEVAConnector();
        logger = evaClient.getLogger();
    }

    /**
     * Builds and packs the whole dialog, running the MUMPS lookups for the calendar and doctor
     * labels and the UID and PIN lookups on the way, so their failures reach showDialog as the
     * declared exceptions. It needs mode, terminKalender, doctorID, patID and the appointment
     * fields set beforehand.
     */
    private void initComponents() throws RemoteException, MumpsExecuteException {

        title = mode.equals("CVIO") ? "Videosprechstunde zu einem Termin ändern" : title;
        StyledLabel infoLabel = new StyledLabel(title);
        labelFont = infoLabel.getFont().deriveFont(infoLabel.getFont().getStyle(), infoLabel.getFont().getSize2D() + 1);
        infoLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 3));
        infoLabel.addStyleRange(new StyleRange(Font.PLAIN, Color.BLUE.darker()));

        // Praxisname / Terminkalender
        String cmd = "W $G(^TMPRM(\"TP\",\"" + mumpsString(terminKalender) + "\"))";
        // Shows the calendar key, a dash and the value of its TP node; $G turns an undefined node
        // into an empty string, leaving just the key and the dash.
        StyledLabel terminKalenderLabel = new StyledLabel(terminKalender + " - " + evaConnector.executeCommand(evaClient.getTmUCI(), cmd));
        terminKalenderLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 1));
        terminKalenderLabel.addStyleRange(new StyleRange(Font.PLAIN, Color.BLUE.darker()));

        // Arzt-Informationen
        String doctorKey = mumpsString(doctorID);
        // W writes the three values separated by a single space. trim only removes leading and
        // trailing spaces, and undefined parts come out empty through $G.
        cmd = "W $G(^VIOMEDI(\"doctor\",\"" + doctorKey + "\",\"data\",\"title\")),\" \",$G(^VIOMEDI(\"doctor\",\"" + doctorKey + "\",\"data\",\"first_name\")),\" \",$G(^VIOMEDI(\"doctor\",\"" + doctorKey + "\",\"data\",\"last_name\"))";
        // Example: title T, first name F, last name L give "T F L"; with an empty title the output
        // " F L" trims to "F L", while an empty first name leaves "T  L" with two inner spaces.
        StyledLabel doctorLabel = new StyledLabel(evaConnector.executeCommand(evaClient.getTmUCI(), cmd).trim());
        doctorLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 1));

        setTitle(dialogTitle);

        /**
         *  Absenden - Abort - Action 
         */
        Action cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding rather than disposing ends the modal setVisible call in showDialog, which
                // then returns returnValue unchanged.
                DeleteRTCRoom.this.setVisible(false);
            }
        };
        // Must be created after mode is set, since its constructor fixes name, icon and mnemonic
        // from mode.
        Action deleteAction = new DeleteAction();
        
        /* Key F5 = Löschen */
        if (!mode.equals("CVIO"))
        {
           // F5 is bound only in delete mode; in CVIO mode the action is reached through its
           // button, its mnemonic or Enter on the default button.
           getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "F5");
           getRootPane().getActionMap().put("F5", deleteAction);
        }

        /* Key F9 = Abbrechen */
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "F9");
        // F9 and Escape share the cancel action, so both just hide the dialog.
        getRootPane().getActionMap().put("F9", cancelAction);

        /* ESCAPE = Abbrechen */
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", cancelAction);

        /* Buttons */
        JButton cancelButton = new JButton(cancelAction);
        JButton deleteButton = new JButton(deleteAction);

        // Enter fires the action through the default button; the button follows the action's
        // enabled state, so with no UID Enter does nothing.
        getRootPane().setDefaultButton(deleteButton);
        deleteButton.requestFocusInWindow();

        /**
         * Eigentliche GUI Elemente
         */
        GridBagLayout mainLayout = new GridBagLayout();
        // The grid uses columns 0 to 3 and rows 0 to 15; rows 5 and 6 are never filled and so take
        // no height.
        setLayout(mainLayout);
        getRootPane().setBackground(Color.WHITE);

        lbPatientForname= new JLabel("Vorname");
        lbPatientSurname= new JLabel("Nachname");
        lbPatientBirthdate= new JLabel("Geburtsdatum");
        lbPatientGender= new JLabel("Geschlecht");
        lbPatientEmail= new JLabel("E-Mail");
        lbPatientMobile= new JLabel("Mobil");
        lbAppointmentBegin= new JLabel("Terminstart");
        lbAppointmentEnd= new JLabel("Terminende");
        lbAppointmentDate= new JLabel("Termindatum");
        lbAppointmentDescription= new JLabel("Beschreibung");
        lbAppointmentViomediPin= new JLabel("Viomedi-Pin");
        lbAppointmentViomediUID= new JLabel("Viomedi-UID");
        
        patientSurname = generateNotEditable(labelFont);
        patientForname = generateNotEditable(labelFont);
        patientGender = generateNotEditable(labelFont);
        patientBirthdate = generateNotEditable(labelFont);
        patientMobile= generateNotEditable(labelFont);
        patientEmail = generateNotEditable(labelFont);
        appointmentBegin = generateNotEditable(labelFont);
        appointmentEnd = generateNotEditable(labelFont);
        appointmentDate= generateNotEditable(labelFont);
        appointmentDescription= generateNotEditable(labelFont);
        appointmentViomediPin= generateNotEditable(labelFont);
        appointmentViomediUID= generateNotEditable(labelFont);
                
        appointmentBegin.setText(convertMinutesToTime(appointmentTZ));
        appointmentEnd.setText(convertMinutesToTime(appointmentEZ));
        appointmentDate.setText(rearrangeDate(appointmentTTJ));
        appointmentDescription.setText(appointmentTAL);

        
        // The UID is looked up from calendar, parsed patient number, date, start and appointment
        // number, and the PIN is then looked up by that UID; an empty UID later disables the
        // action.
        String viomediUID = getViomediUID(evaClient, evaConnector, terminKalender, patID, appointmentTTJ, appointmentTZ, appointmentTZNR );
        String viomediPin = getViomediPin(evaClient, evaConnector, viomediUID);
        appointmentViomediPin.setText(viomediPin);
        appointmentViomediUID.setText(viomediUID);
        
        GridBagConstraints constraints;

        /* Zeile 0 */
        constraints = constructConstraints(0, 0, 2, 1);
        // The three header lines span only columns 0 and 1, each with weight 100 in both
        // directions.
        constraints.fill = GridBagConstraints.CENTER;
        constraints.weightx = 100;
        constraints.weighty = 100;
        mainLayout.setConstraints(infoLabel, constraints);
        add(infoLabel, constraints);

        /* Zeile 1 */
        constraints = constructConstraints(0, 1, 2, 1);
        constraints.fill = GridBagConstraints.CENTER;
        constraints.weightx = 100;
        constraints.weighty = 100;
        mainLayout.setConstraints(terminKalenderLabel, constraints);
        add(terminKalenderLabel, constraints);

        /* Zeile 2 */
        constraints = constructConstraints(0, 2, 2, 1);
        constraints.fill = GridBagConstraints.CENTER;
        constraints.weightx = 100;
        constraints.weighty = 100;
        mainLayout.setConstraints(doctorLabel, constraints);
        add(doctorLabel, constraints);

        // Labels für Vorname, Nachname, Geschlecht und Geburtsdatum
        // Zeile 3        
        constraints = constructConstraints(0, 3, 1, 1);
        // Each patient label sits in row 3 with its field right below in row 4: first name,
        // surname, gender and birth date take columns 0 to 3.
        mainLayout.setConstraints(lbPatientForname, constraints);
        add(lbPatientForname, constraints);
        constraints = constructConstraints(0, 4, 1, 1);
        mainLayout.setConstraints(patientForname, constraints);
        add(patientForname, constraints);
        // Zeile 3
        constraints = constructConstraints(1, 3, 1, 1);
        mainLayout.setConstraints(lbPatientSurname, constraints);
        add(lbPatientSurname, constraints);
        // Zeile 4
        constraints = constructConstraints(1, 4, 1, 1);
        mainLayout.setConstraints(patientSurname, constraints);
        add(patientSurname, constraints);
        // Zeile 3 der Geschlecht wird am 2. Spalte eingefügt 
        constraints = constructConstraints(2, 3, 1, 1);
        mainLayout.setConstraints(lbPatientGender, constraints);
        add(lbPatientGender, constraints);
        // Zeile 4 der Geschlecht wird am 2. Spalte eingefügt 
        constraints = constructConstraints(2, 4, 1, 1);
        mainLayout.setConstraints(patientGender, constraints);
        add(patientGender, constraints);
        // Zeile 3 der Geburtsdatum wird am 3. Spalte eingefügt 
        constraints = constructConstraints(3, 3, 1, 1);
        mainLayout.setConstraints(lbPatientBirthdate, constraints);
        add(lbPatientBirthdate, constraints);
        // Zeile 4 der Geburtsdatum wird am 3. Spalte eingefügt 
        constraints = constructConstraints(3, 4, 1, 1);
        mainLayout.setConstraints(patientBirthdate, constraints);
        add(patientBirthdate, constraints);
        
        // Labels für Mail und Mobil
        // Zeile 7: E-Mail in Spalte 0
        constraints = constructConstraints(0, 7, 2, 1);
        // E-mail and mobile each span two columns, splitting the four columns in half.
        mainLayout.setConstraints(lbPatientEmail, constraints);
        add(lbPatientEmail, constraints);
        // Zeile 8: E-Mail in Spalte 0
        constraints = constructConstraints(0, 8, 2, 1);
        constraints.anchor = GridBagConstraints.LINE_START;
        mainLayout.setConstraints(patientEmail, constraints);
        add(patientEmail, constraints);
        
        // Zeile 7: Mobil in Spalte 2
        constraints = constructConstraints(2, 7, 2, 1);
        mainLayout.setConstraints(lbPatientMobile, constraints);
        add(lbPatientMobile, constraints);
        // Zeile 8: Mobil in Spalte 2
        constraints = constructConstraints(2, 8, 2, 1);
        mainLayout.setConstraints(patientMobile, constraints);
        add(patientMobile, constraints);
        
        // Termin-Informationen
        // Zeile 9: Terminstart, Terminende, Termindatum
        // Spalte 0: Start
        // Spalte 1: Ende
        // Spalte 2: Datum
        constraints = constructConstraints(0, 9, 1, 1);
        // Start and end take one column each, while the date spans columns 2 and 3.
        mainLayout.setConstraints(lbAppointmentBegin, constraints);
        add(lbAppointmentBegin, constraints);
        // Zeile 10: Terminstart
        constraints = constructConstraints(0, 10, 1, 1);
        mainLayout.setConstraints(appointmentBegin, constraints);
        add(appointmentBegin, constraints);
        // Zeile 9: Terminende
        constraints = constructConstraints(1, 9, 1, 1);
        mainLayout.setConstraints(lbAppointmentEnd, constraints);
        add(lbAppointmentEnd, constraints);
        // Zeile 10: Terminende
        constraints = constructConstraints(1, 10, 1, 1);
        mainLayout.setConstraints(appointmentEnd, constraints);
        add(appointmentEnd, constraints);
        // Zeile 9: Termindatum
        constraints = constructConstraints(2, 9, 2, 1);
        mainLayout.setConstraints(lbAppointmentDate, constraints);
        add(lbAppointmentDate, constraints);
        // Zeile 10: Termindatum
        constraints = constructConstraints(2, 10, 2, 1);
        mainLayout.setConstraints(appointmentDate, constraints);
        add(appointmentDate, constraints);
        
        //Beschreibungsfeld
        constraints = constructConstraints(0, 11, 4, 1);
        // The description label and field span all four columns.
        mainLayout.setConstraints(lbAppointmentDescription, constraints);
        add(lbAppointmentDescription, constraints);
        constraints = constructConstraints(0, 12, 4, 1);
        mainLayout.setConstraints(appointmentDescription, constraints);
        add(appointmentDescription, constraints);
        // Viomedi-Pin
        constraints = constructConstraints(0, 13, 1, 1);
        // The PIN takes column 0 and the UID the remaining three columns.
        mainLayout.setConstraints(lbAppointmentViomediPin, constraints);
        add(lbAppointmentViomediPin, constraints);
        constraints = constructConstraints(0, 14, 1, 1);
        mainLayout.setConstraints(appointmentViomediPin, constraints);
        add(appointmentViomediPin, constraints);
        // Viomedi-Termin-UID
        constraints = constructConstraints(1, 13, 3, 1);
        mainLayout.setConstraints(lbAppointmentViomediUID, constraints);
        add(lbAppointmentViomediUID, constraints);
        constraints = constructConstraints(1, 14, 3, 1);
        mainLayout.setConstraints(appointmentViomediUID, constraints);
        add(appointmentViomediUID, constraints);
        
        // Letzte Zeile
        constraints = constructConstraints(0, 15, 1, 1);
        // The action button sits in column 0 and cancel in column 3 of the last row. Enabling is
        // set on the action, not the button, so the button, the F5 binding and the default-button
        // Enter all follow it.
        mainLayout.setConstraints(deleteButton, constraints);
        // Löschen/Ändern verhindern, wenn keine viomediUID vorliegt
        deleteAction.setEnabled(!(appointmentViomediUID.getText().isEmpty()));
        add(deleteButton, constraints);
        
        constraints = constructConstraints(3, 15, 1, 1);
        mainLayout.setConstraints(cancelButton, constraints);
        add(cancelButton, constraints);

        // Closing through the window frame disposes the dialog, which also ends the modal wait
        // with returnValue unchanged.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setIconImages(evaClient.getIconImages());
        setResizable(false);
        // Modality makes setVisible(true) in showDialog block until the dialog is hidden or
        // disposed; pack comes last so setRelativeLocation works with the final size.
        setModal(true);
        pack();
    }

    /**
     * Zeigt den Dialog an.
     *
     * @return "1", wenn die Videosprechstunde gelöscht wurde, sonst "0"
     */
    public String showDialog(Component parent, Point location, String tnr, String terminKalender, String initialDateAndTime
            , String unknown, String appointmentTTJ, String appointmentTZ, String appointmentEZ
            , String appointmentTZNR, String appointmentTAL, String appointmentDuration, String mode) {

        // Everything is stored in fields before any check, because initComponents and DeleteAction
        // read these values from fields rather than parameters.
        this.appointmentTTJ = appointmentTTJ;
        this.appointmentTZ = appointmentTZ;
        this.appointmentEZ = appointmentEZ;
        this.appointmentTZNR = appointmentTZNR;
        this.appointmentTAL = appointmentTAL;
        this.appointmentDuration = appointmentDuration;
        this.mode = mode;

        this.terminKalender = terminKalender;
        // The UCI prefix is applied before the first possible message, so every OkDialog heading
        // carries it.
        dialogTitle = String.format("%s %s", evaClient.getUCI(), dialogTitle);

        // Without a connection no MUMPS command can run, so "0" is returned before any component
        // is built.
        if (evaConnector == null || evaConnector.getEVADirect() == null) {
            showOKDialog(JOptionPane.WARNING_MESSAGE, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Keine Verbindung zum EVA Server'");
            // Client hat noch keine Verbindung zum Server
            return "0";
        }

        // Bei Sprechstunde patid sicherstellen
        patID=0L;
        // An empty tnr keeps patID at 0, and a non-numeric one is only logged and also leaves 0:
        // "12a" gives 0, "123" gives 123.
        if (!tnr.isEmpty()) {
            try {
                patID = Long.parseLong(tnr);
            } catch (NumberFormatException ex) {
                logger.log(Level.WARNING, "", ex);
            }
        }

        // The calendar key is required because both the calendar name lookup and the doctor ID
        // lookup are keyed by it.
        if (terminKalender.isEmpty()) {
            showOKDialog(JOptionPane.WARNING_MESSAGE, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Es wurde kein Terminkalender angegeben");
            return "0";
        }
        
        try {       // Fehlerfalle
            // The wait cursor stays until showOKDialog resets it for a message or until the dialog
            // is positioned and shown.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Testen, ob die Viomedi-Schnittstelle aktiviert ist
            String cmd = "W $G(^TMPRM(\"viomedi\",\"enabled\"))=\"X\"";
            // W of a comparison writes 1 when the node holds X and 0 otherwise; only the exact
            // output "0" stops here, so any other output lets the dialog continue.
            if ("0".equals(evaConnector.executeCommand(evaClient.getTmUCI(), cmd))) {
                showOKDialog(JOptionPane.WARNING_MESSAGE, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Die Viomedi-Schnittstelle ist nicht aktiviert");
                return "0";
            }
            // Testen, ob Arzt für den Kalender konfiguriert wurde
            cmd = "W $G(^TMPRM(\"TP\",\"" + mumpsString(terminKalender) + "\",\"viomedi\",\"doctorID\"))";
            // $G returns an empty string for an undefined node, which the next check reports as a
            // missing doctor ID.
            doctorID = evaConnector.executeCommand(evaClient.getTmUCI(), cmd);
            if (doctorID.isEmpty()) {
                showOKDialog(JOptionPane.WARNING_MESSAGE, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Zum Terminkalender " + terminKalender + " ist keine Viomedi-Arzt-ID hinterlegt");
                return "0";
            }

            // GUI Elemente erzeugen
            initComponents();
            
            // Patienteninformationen besorgen
            setPatientInfo(patID);
        } catch (RemoteException | MumpsExecuteException ex) {
            // Failures from the MUMPS checks, initComponents or setPatientInfo all end here: the
            // dialog is never shown and "0" is returned.
            logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
            showOKDialog(JOptionPane.WARNING_MESSAGE, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>" + ex.getMessage());
            return "0";
        }

        // Positioning follows initComponents because the clamping below needs the packed width and
        // height.
        setRelativeLocation(parent, location);
        
        setCursor(Cursor.getDefaultCursor());
        
        // Blocks here because the dialog is modal; returnValue is read only after the dialog is
        // hidden or disposed.
        setVisible(true);

        return returnValue;
    }

    /**
     * Verdoppelt Anführungszeichen, damit der Wert innerhalb eines MUMPS-Stringliterals steht.
     */
    private static String mumpsString(String value) {
        // Example: a"b becomes a""b, which the command builders wrap as "a""b" so the quote stays
        // inside the literal; a null value stays null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Resets the wait cursor before showing the message, which is wrapped in html with a full stop
     * appended, so callers pass text without a trailing stop and may use <BR>.
     */
    private void showOKDialog(int type, String message) {
 
        setCursor(Cursor.getDefaultCursor());
        OkDialog.getInstance(evaClient).showDialog(this, null, type, dialogTitle,
                title, "<html>" + message + ".</html>");
        
    }

    /**
     * A parent wins. Otherwise a given point is moved left or up just enough to keep the dialog's
     * right and bottom edges on screen. With neither, the dialog is centred on the main frame.
     */
    private void setRelativeLocation(Component parent, Point location) {
        // Falls Parent nicht gesetzt: Positionen übernehmen oder ans erforderliche Ende verschieben
        if (parent != null) {
            setLocationRelativeTo(parent);
        } else if (location != null) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            if (location.x + getWidth() > screenSize.width) {
                // Example: x 1800, width 300, screen width 1920 gives an overshoot of 180, so x
                // becomes 1620; only right and bottom edges are checked, and the caller's Point
                // object itself is changed.
                location.x -= location.x + getWidth() - screenSize.width;
            }
            if (location.y + getHeight() > screenSize.height) {
                location.y -= location.y + getHeight() - screenSize.height;
            }
            setLocation(location);
        } else {
            setLocationRelativeTo(evaClient.getMainFrame());  // Zentrieren
        }
    }

    /**
     * Liest die Patienteninformationen aus und schreibt diese in die jeweiligen Textfelder
     * @param patid Eindeutige Patientennummer
     * @throws RemoteException
     * @throws MumpsExecuteException 
     */
    private void setPatientInfo(Long patid) throws RemoteException, MumpsExecuteException
    {
        // A missing patient is ignored, leaving the patient fields empty and patID as parsed; a
        // found patient replaces patID with its own ID, which the EVA delete command then uses.
        try {
            EVAPatient patient = evaConnector.getEVAPatient(evaClient.getUCI(), patid);
            patID = patient.getPatientID();
            patientSurname.setText(patient.getNachname());
            patientForname.setText(patient.getVorname());
            patientBirthdate.setText(patient.getGeburtsdatumAsString());
            patientEmail.setText(patient.getEMailAdresse());
            patientMobile.setText(patient.getMobiltelefonNummer());
            // Gender codes M, W, U, X and D map to German words; any other code leaves the field
            // empty.
            switch(patient.getGeschlecht())
            {
                case "M":   
                            patientGender.setText("m\u00e4nnlich");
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
        } catch (PatientNotExistentException e){
            // patID OK, aber Patient wurde nicht gefunden
        }
    
    }

    /**
     * Runs the remote deletion off the event thread and closes the dialog afterwards; CVIO mode
     * uses the same steps and differs only in labels and icon.
     */
    private class DeleteAction extends AbstractActions.AbstractDeleteAction {
        boolean cvio;
        private DeleteAction() {
            super();
            // cvio is fixed at construction, so later changes to mode do not change the labels.
            cvio = Objects.equals(mode, "CVIO");

            // Enabled by default; initComponents turns it off when no UID was found.
            setEnabled(true);
            final ImageIcon icon = Icons.getSmallImageIcon("actions",
                    (cvio) ? "document-edit" : "edit-delete");
            putValue(SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
            putValue(NAME, (cvio) ? "Ändern" : "Löschen");
            // Mnemonic N for Ändern and L for Löschen, each a letter of the shown name.
            putValue(MNEMONIC_KEY, (cvio) ? KeyEvent.VK_N : KeyEvent.VK_L);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // doInBackground runs on a worker thread and returns the HTTP response code; done runs
            // on the event thread and reports the outcome.
            SwingWorker<Integer,Void> worker = new SwingWorker<Integer,Void>() {
                @Override
                protected Integer doInBackground() throws Exception {

                    OkHttpClient okHttpClient = TermedWorker.getOkHttpClient(logger);
                    if (okHttpClient == null) {
                        // Throwing here turns a missing HTTP client into an ExecutionException in
                        // done, whose cause message is shown to the user.
                        throw new TermedException("Fehler bei der Instanzzierung des OkHttpClient");
                    }

                    Viomedi viomedi = new Viomedi(evaConnector, logger, evaClient.getTmUCI(), okHttpClient);
                    // An empty RtcRoom is passed as a holder for the response; its content is not
                    // read afterwards.
                    RtcRoom rtcRoomResponse = new RtcRoom("", "", null, "", "", "", "",
                        "", "", "", "");
                    int responseCode = viomedi.deleteRtcRoom(appointmentViomediUID.getText(), rtcRoomResponse);
                    // Bei Erfolg den Termin auch in EVA löschen
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                        String command;
                        // The EVA delete runs in the client UCI, not the TM UCI used by the
                        // lookups, with patient, calendar, date, start, number and UID. Any
                        // response code other than 200 or 201 skips it and is still returned as a
                        // normal result, not as an exception.
                        command = buildMumpsCommand("D deleteAppointment^TMGUI33", 
                                patID, terminKalender, appointmentTTJ, appointmentTZ, appointmentTZNR
                                , appointmentViomediUID.getText());
                        evaConnector.executeCommand(evaClient.getUCI(), command);
                    }
                    return responseCode;
                }
                @Override
                protected void done() {
                    // result stays null on every failure path, so the RESULT property change fired
                    // in finally carries null after a cancel or error and the response code
                    // otherwise.
                    Integer result=null;
                    try {
                        result = get();
                    } catch (InterruptedException | CancellationException e) {
                        logger.log(Level.INFO, "Abbruch");
                        return;
                    } catch (ExecutionException e) {
                        logger.log(Level.WARNING, "Fehler", e);
                        // The cause is whatever doInBackground threw, such as the TermedException
                        // about the HTTP client.
                        showOKDialog(JOptionPane.WARNING_MESSAGE, "Fehler beim Löschen der Videosprechstunde:<BR>" + e.getCause().getMessage());
                        return;
                    } finally {
                        firePropertyChange("RESULT", null, result);
                    }
                }
            };  /* END SwingWorker */
            // The progress dialog receives this worker and is owned by this dialog; its message
            // speaks of deleting in both modes.
            ProgressDialog archiveDialog = new ProgressDialog(evaClient, worker, DeleteRTCRoom.this, null,
                true, null, true, dialogTitle, title, "Die Videosprechstunde wird gelöscht...");

            // A null result counts as cancelled and leaves this dialog open with returnValue
            // unchanged, so the user can try again or cancel.
            Object result = archiveDialog.showDialog();
            if (result == null) {
                return;  /* cancelled */
            }
            // Set a parameter to indicate that something has changed
            returnValue = "1";
            // Any non-null result sets returnValue to "1" before this call, and hiding then ends
            // the modal wait in showDialog, which returns that value.
            setVisible(false);
        }
    }
}
