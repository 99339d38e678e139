/*
 * Builds and runs a modal Swing dialog that schedules a video consultation for a patient on one
 * appointment calendar. showDialog checks the connection, the feature flag and the calendar's
 * doctor id through M commands, and prepares date, time, duration and selectable times. It then
 * calls initComponents to build the form and setPatientInfo to fill in the patient; the modal
 * setVisible call blocks until the dialog is hidden. The create button runs a SwingWorker that
 * requests a remote room over HTTP and, only on HTTP 201, writes the appointment into the M
 * database. Fields such as patID, terminDate and initialDokuKürzel carry state between showDialog,
 * the listeners and the worker.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi.dialogs;

import com.github.lgooddatepicker.components.TimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.DokukuerzelDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.PatientSearchDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.AbstractTerminActions;
import de.dalredor.EVAClient.helpers.DurationPicker;
import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.terminverwaltung.TmvCalendarViewer;
import de.dalredor.EVAClient.module.terminverwaltung.TmvNorthPane;
import de.dalredor.EVAClient.module.terminverwaltung.termed.TermedException;
import de.dalredor.EVAClient.module.terminverwaltung.termed.TermedWorker;
import de.dalredor.EVAClient.module.terminverwaltung.terminplan.TerminPlanCalendarViewerPanel;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.PatientViomedi;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.RtcRoom;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.Viomedi;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers.DatabaseActioning;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers.ViomediTooling;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ViomediTooling and DatabaseActioning, which supply the helpers called here but not
 * defined in this class, such as buildMumpsCommand, expandInsuranceType and
 * getInsuranceTypeAbbreviation.
 */
public class GenerateRTCRoom extends JDialog implements ViomediTooling, DatabaseActioning {

    private final EVAClient evaClient;
    /**
     * Taken from the client once in the constructor; it may be null, which showDialog checks
     * before any backend call.
     */
    private final EVAConnector evaConnector;
    private final Logger logger;

    /**
     * showDialog prefixes this with the client's UCI value, and initComponents then uses it as the
     * window title.
     */
    private String dialogTitle = "Terminverwaltung - Videosprechstunde";
    /**
     * Serves as the heading label and as the dialog name inside every error message.
     */
    private String title = "Videosprechstunde hinzufügen";

    /**
     * 0 means no patient is loaded; setPatientInfo sets it to the loaded patient's id or back to
     * 0, and several actions return early while it is 0.
     */
    private Long patID = 0L;
    /**
     * Read per calendar from ^TMPRM in showDialog; an empty value aborts the dialog, otherwise it
     * is sent as the doctor of the room request.
     */
    private String doctorID;
    private String terminKalender;
    /**
     * Holds the chosen appointment day; it starts from the preset rounded down to five minutes and
     * is updated by the date spinner and the calendar viewer.
     */
    private GregorianCalendar terminDate;

    private JCheckBox emailCheckBox, mobilCheckBox;
    private JCheckBox einwilligungCheckBox;
    private JLabel patientLabel;
    private JLabel patientNameContent, patientVornameContent, apparentTypeContent;
    private JLabel patientGebDatContent, patientGeschlechtContent, patientBetreuerContent;
    private JLabel patientEmailLabel;
    private JLabel patientEmailContent, patientMobilContent;
    private JButton patientSearchButton;
    private JButton createButton;
    /**
     * Created lazily on the first use of the date button and reused afterwards; showDialog clears
     * the viewer's date cache once the modal dialog has closed.
     */
    private TmvCalendarViewer tmvCalendarViewer;
    private TerminPlanCalendarViewerPanel tpCalendarViewerPanel;
    private TimePickerSettings terminTimeSettings;
    /**
     * Default appointment length in minutes as text from the backend, or "5" when the backend
     * answers with nothing.
     */
    private String meetingDuration;
    /**
     * Current documentation handle; it starts from the caller's value or the client default and is
     * overwritten when the user picks a handle in the chooser.
     */
    private String initialDokuKürzel;

    /**
     * Stays "0" unless the create action succeeds, which sets "1" just before hiding the dialog;
     * showDialog returns it after the modal setVisible call returns.
     */
    private String returnValue = "0";
    private Color patientInfoPanelBackgroundColor = new Color(245, 245, 245);

    /**
     * Creates new dialog for choosing a time and its approximate duration, for which a video consultation is to be created.
     *
     * @param evaClient Reference to the overlying EVA client
     */
    public GenerateRTCRoom(EVAClient evaClient) {

        // Only caches references; no backend call happens until showDialog, so construction needs
        // no connection.
        this.evaClient = evaClient;
        this.evaConnector = evaClient.getEVAConnector();
        this.logger = evaClient.getLogger();
    }

    /**
     * Opens dialog for choosing a date and time for the video consultation as well as some further information
     * which are to be stored with the appointment in M.
     *
     * @param parent               A valid GUI object for alignment
     * @param location             Alignment of the dialog
     * @param tnr                  The patient ID of the patient for whom a video consultation is to be arranged
     * @param terminKalender       The appointment book to which these appointments are to be assigned
     * @param initialDateAndTime   The date and time ($H format) that are to be preset in the dialog
     * @param initialDokuKürzel    The last documentation handle selected in the calling context. This is used as the default value.
     *
     * @return "1" for success, "0" in any other case
     */
    public String showDialog(Component parent, Point location, String tnr, String terminKalender, String initialDateAndTime, String initialDokuKürzel) {

        // Each early return shows a message and returns returnValue while it is still "0", before
        // any component exists.
        if (evaConnector == null || evaConnector.getEVADirect() == null) {
            showOkDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Keine Verbindung zum EVA Server");
            return returnValue; //return value is set to "0"
        }

        // The calendar-keyed lookups below (doctor id, duration, selectable times) and the
        // appointment write all depend on this value.
        if (terminKalender.isEmpty()) {
            showOkDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Es wurde kein Terminkalender angegeben");
            return returnValue; //return value is set to "0"
        }

        this.terminKalender = terminKalender;
        // The title is built here, before initComponents applies it with setTitle.
        this.dialogTitle = evaClient.getUCI() + " " + this.dialogTitle;

        //get patID from String
        patID = 0L;
        // A number starting with "T" or an empty string leaves patID at 0, so the dialog opens
        // without a patient; a non-numeric value is logged and also leaves 0. Example: "4711"
        // gives 4711, "T12" gives 0.
        if (!tnr.startsWith("T") && !tnr.isEmpty()) {
            try {
                patID = Long.valueOf(tnr);
            } catch (NumberFormatException nfe) {
                logger.log(Level.WARNING, "Fehlerhafte Patientennummer", nfe);
            }
        }

        try {
            // The wait cursor is reset by showOkDialog on every error path and explicitly before
            // the dialog becomes visible.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            //Check if viomedi is enabled
            String cmd = "w $G(^TMPRM(\"viomedi\",\"enabled\"))=\"X\"";
            // The M command writes the result of comparing the stored flag with "X", so "0" means
            // the flag is not "X" and the dialog stops.
            if ("0".equals(evaConnector.executeCommand(evaClient.getTmUCI(), cmd))) {
                showOkDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Die Viomedi-Schnittstelle ist nicht aktiviert");
                return returnValue; //return value is set to "0"
            }

            //Get doctorID from TerminKalender
            cmd = "w $G(^TMPRM(\"TP\",\"" + terminKalender + "\",\"viomedi\",\"doctorID\"))";
            doctorID = evaConnector.executeCommand(evaClient.getTmUCI(), cmd);
            if (doctorID.isEmpty()) {
                showOkDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Zum Terminkalender " + terminKalender + " ist keine Viomedi-Arzt-ID hinterlegt");
                return returnValue; //return value is set to "0"
            }

            //Prepare initial date and time
            if (initialDateAndTime == null || initialDateAndTime.isEmpty()) {
                // Without a preset, the server's current $H value is used as the starting point.
                initialDateAndTime = evaConnector.getHorolog(evaClient.getUCI());
            }
            terminDate = new GregorianCalendar();
            terminDate.setTime(Misc.$hToDate(initialDateAndTime));
            // Seconds and milliseconds are cleared and the minutes floored to a multiple of five,
            // so a preset of 10:47:30 becomes 10:45:00, matching the five-minute grid used at
            // creation time.
            terminDate.set(Calendar.SECOND, 0);
            terminDate.set(Calendar.MILLISECOND, 0);
            terminDate.set(Calendar.MINUTE, (terminDate.get(Calendar.MINUTE) / 5) * 5);

            terminTimeSettings = new TimePickerSettings();
            // The picker starts at the rounded time, hides its spinner buttons and does not allow
            // an empty time, so it keeps a time value for the create action.
            terminTimeSettings.initialTime = terminDate.toZonedDateTime().toLocalTime();
            terminTimeSettings.setDisplaySpinnerButtons(false);
            terminTimeSettings.setAllowEmptyTimes(false);

            //get duration of appointment from tm backend
            String tmuciCommand = buildMumpsCommand("w $$getMeetingDuration^TMUTIL5", evaClient.getTmUCI(), terminKalender,
                    initialDateAndTime);
            // The backend routine returns the calendar's meeting duration for the preset moment as
            // minutes in text form.
            meetingDuration = evaConnector.executeCommand(evaClient.getTmUCI(), tmuciCommand);
            if (meetingDuration.isEmpty()) {
                meetingDuration = "5";
            }

            //get potential appointment times from tm backend
            tmuciCommand = buildMumpsCommand("w $$GetListOfTerminZeiten^TMUTIL5", terminKalender, initialDateAndTime);
            // The backend answers with a comma-separated list of times; entries that
            // LocalTime.parse rejects are skipped silently, so "08:00,08:30,x" yields two menu
            // entries and an empty answer yields none.
            String[] terminZeiten = evaConnector.executeCommand(evaClient.getTmUCI(), tmuciCommand).split(",");
            ArrayList<LocalTime> terminZeitenList = new ArrayList<>(terminZeiten.length);
            for (String terminZeit : terminZeiten) {
                try {
                    terminZeitenList.add(LocalTime.parse(terminZeit));
                } catch (DateTimeParseException e) {
                }
            }
            // These times become the picker's drop-down menu and later also bound the range of the
            // duration picker.
            terminTimeSettings.generatePotentialMenuTimes(terminZeitenList);

            //Check and set initial documentation handle
            this.initialDokuKürzel = initialDokuKürzel.trim().isEmpty() ? evaClient.getDokumentationsKuerzel() : initialDokuKürzel;

            // initComponents must run before setPatientInfo, which writes into the labels, check
            // boxes and create button built there.
            initComponents();
            setPatientInfo(patID);

            pack();
            // pack runs first so the relative placement uses the dialog's final size.
            Misc.setRelativeLocation(this, parent, location);

            setCursor(Cursor.getDefaultCursor());
            // The dialog is modal, so this call blocks until it is hidden or closed; the lines
            // after it run only then.
            setVisible(true);

            //Clear the cache in the viewer, so that future queries regarding visibility/selectability will be carried out again
            if (tmvCalendarViewer != null) {
                tmvCalendarViewer.clearDateCache();
            }
        } catch (RemoteException | MumpsExecuteException re) {
            // Backend failures from any of the M calls above end here with a logged warning and a
            // message; returnValue stays "0".
            logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", re);
            showOkDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>" + re.getMessage());
        }
        return returnValue;
    }

    /**
     * Initializes all components.
     *
     * @throws RemoteException       Remote method invocation problem
     * @throws MumpsExecuteException Mumps execution problem
     */
    private void initComponents() throws RemoteException, MumpsExecuteException {

        //set font and keys
        StyledLabel infoLabel = new StyledLabel(title);
        // labelFont is one point larger than the default and the heading three points larger
        // again; fm measures labelFont to size the fixed-width labels below.
        Font labelFont = infoLabel.getFont().deriveFont(infoLabel.getFont().getStyle(), infoLabel.getFont().getSize2D() + 1.0f);
        FontMetrics fm = infoLabel.getFontMetrics(labelFont);
        infoLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 3f));
        infoLabel.addStyleRange(new StyleRange(Font.PLAIN, Color.BLUE.darker()));

        //--- TermiKalender info label
        String cmd = "w $G(^TMPRM(\"TP\",\"" + terminKalender + "\"))";
        // Shows the calendar code followed by the text stored at its ^TMPRM node.
        StyledLabel terminKalenderLabel = new StyledLabel(terminKalender + " - " + evaConnector.executeCommand(evaClient.getTmUCI(), cmd));
        terminKalenderLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 1.0f));
        terminKalenderLabel.addStyleRange(new StyleRange(Font.PLAIN, Color.BLUE.darker()));

        //--- doctor info label
        cmd = "w $G(^VIOMEDI(\"doctor\",\"" + doctorID + "\",\"data\",\"title\")),\" \",$G(^VIOMEDI(\"doctor\",\"" + doctorID + "\",\"data\",\"first_name\")),\" \",$G(^VIOMEDI(\"doctor\",\"" + doctorID + "\",\"data\",\"last_name\"))";
        // The M command writes title, first name and last name separated by blanks; trim removes
        // the leading or trailing blanks left when a part is empty.
        StyledLabel doctorLabel = new StyledLabel(evaConnector.executeCommand(evaClient.getTmUCI(), cmd).trim());
        doctorLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 1.0f));

        //*********************** Prepare interface components ***********************
        //----- Patient panel
        patientLabel = new JLabel("Patient");
        patientLabel.setForeground(Color.BLUE.darker());
        patientLabel.setToolTipText("Patientennummer");
        patientLabel.setFont(labelFont);
        patientLabel.setIcon(Icons.getImageIcon("16", "medical", "Patient info"));
        patientLabel.setIconTextGap((int) (4 * Icons.getFontSizeFactor()));

        //*** Patient info panel
        patientNameContent = new JLabel();
        patientNameContent.setForeground(Color.BLUE.darker());
        patientNameContent.setFont(labelFont);
        patientVornameContent = new JLabel();
        patientVornameContent.setForeground(Color.BLUE.darker());
        patientVornameContent.setFont(labelFont);
        patientGebDatContent = new JLabel();
        // Widths are reserved from sample strings in the label font, so the rows do not shift once
        // patient data is filled in.
        patientGebDatContent.setPreferredSize(new Dimension(fm.stringWidth("00.00.0000 "), patientGebDatContent.getPreferredSize().height));
        patientGebDatContent.setForeground(Color.BLUE.darker());
        patientGebDatContent.setFont(labelFont);
        patientGeschlechtContent = new JLabel();
        patientGeschlechtContent.setForeground(Color.BLUE.darker());
        patientGeschlechtContent.setFont(labelFont);
        patientGeschlechtContent.setPreferredSize(new Dimension(fm.stringWidth("unbekannt "), patientGeschlechtContent.getPreferredSize().height));
        patientBetreuerContent = new JLabel();
        patientBetreuerContent.setForeground(Color.BLUE.darker());
        patientBetreuerContent.setFont(labelFont);
        patientBetreuerContent.setPreferredSize(new Dimension(fm.stringWidth(" @@@ "), patientBetreuerContent.getPreferredSize().height));
        patientBetreuerContent.setOpaque(true);
        patientEmailLabel = new JLabel("Email:");
        patientEmailLabel.setDisplayedMnemonic(KeyEvent.VK_M);
        // ALT+M is bound on the root pane because the label has no labelFor target; the displayed
        // mnemonic is only a visual hint. Keyboard, label click and address click all call
        // storeEmail.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.ALT_DOWN_MASK), "ALT+M");
        getRootPane().getActionMap().put("ALT+M", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                storeEmail();
            }
        });
        patientEmailLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                storeEmail();
            }
        });

        patientEmailContent = new JLabel();
        patientEmailContent.setForeground(Color.BLUE.darker());
        patientEmailContent.setFont(labelFont);
        patientEmailContent.setPreferredSize(new Dimension(fm.stringWidth("0123456789@0123456789@0123456789.de"), patientEmailContent.getPreferredSize().height));
        patientEmailContent.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                storeEmail();
            }
        });
        patientMobilContent = new JLabel();
        patientMobilContent.setForeground(Color.BLUE.darker());
        patientMobilContent.setFont(labelFont);
        patientMobilContent.setPreferredSize(new Dimension(fm.stringWidth("01230123456789"), patientMobilContent.getPreferredSize().height));

        //Button for searching patient
        patientSearchButton = new JButton("Patient suchen", Icons.getImageIcon("16", "medical", "Search patient"));
        patientSearchButton.setMnemonic(KeyEvent.VK_U);
        // After a search, setPatientInfo reloads fields and consent, the appointment module is
        // told to select the patient, the insurance type is fetched for the new patID and the
        // create button is recomputed from the consent box and patID.
        patientSearchButton.addActionListener(e -> {
            //*** Open patient search
            PatientSearchDialog psd = new PatientSearchDialog(evaClient, evaClient.getTmUCI());
            EVAPatient evaPatient = psd.showDialog(patientSearchButton, null, "");
            // A null search result leaves the current patient unchanged.
            if (evaPatient != null) {
                try {
                    setPatientInfo(evaPatient.getPatientID());
                    //Select appointment in Terminverwaltung (if necessary)
                    TmvNorthPane.sendTmvCommand(evaClient, "P " + evaPatient.getPatientID(), false);
                    apparentTypeContent.setText(expandInsuranceType(getInsuranceType()));
                    createButton.setEnabled(einwilligungCheckBox.isSelected() && patID > 0);
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                    showOkDialog(2, "Fehler beim Aufruf des Dialogs '" + title + "':<BR>Keine Verbindung zum EVA Server");
                }
            }
        });

        // Filled from patID as parsed in showDialog, before setPatientInfo has checked that the
        // patient exists.
        apparentTypeContent = new JLabel(expandInsuranceType(getInsuranceType()));
        apparentTypeContent.setHorizontalAlignment(JLabel.RIGHT);
        apparentTypeContent.setFont(labelFont);

        // Clicking the type opens a chooser seeded with the current text; without a patient
        // nothing happens, and a null or empty choice keeps the current type.
        apparentTypeContent.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                if (patID == 0) {
                    return;
                }
                String insuranceType = new InsuranceTypeChooser(evaClient).showChooseDialog(apparentTypeContent, apparentTypeContent.getText());
                if (insuranceType != null && !insuranceType.isEmpty()) {
                    apparentTypeContent.setText(expandInsuranceType(getInsuranceTypeAbbreviation(insuranceType)));
                }
            }
        });
        JLabel apparentTypeLabel = new JLabel("Scheinart");
        apparentTypeLabel.setIcon(Icons.getImageIcon("16", "medical", "Health insurance"));
        apparentTypeLabel.setForeground(Color.BLUE.darker());
        apparentTypeLabel.setFont(labelFont);
        apparentTypeLabel.setDisplayedMnemonic(KeyEvent.VK_R);
        // ALT+R repeats the click behaviour through the root pane bindings.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.ALT_DOWN_MASK), "ALT+R");
        getRootPane().getActionMap().put("ALT+R", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (patID == 0) {
                    return;
                }
                String insuranceType = new InsuranceTypeChooser(evaClient).showChooseDialog(apparentTypeContent, apparentTypeContent.getText());
                if (insuranceType != null && !insuranceType.isEmpty()) {
                    apparentTypeContent.setText(expandInsuranceType(getInsuranceTypeAbbreviation(insuranceType)));
                }
            }
        });

        //Checkboxes to store auto send of email and/or sms
        emailCheckBox = new JCheckBox("Zugangs-PIN per Email senden");
        emailCheckBox.setMnemonic(KeyEvent.VK_E);
        // Index 16 underlines the "E" of "Email" in the text; the SMS box uses the same index for
        // the "S" of "SMS".
        emailCheckBox.setDisplayedMnemonicIndex(16);
        Icons.setComponentSizeVariant(emailCheckBox);

        mobilCheckBox = new JCheckBox("Zugangs-PIN per SMS senden");
        mobilCheckBox.setMnemonic(KeyEvent.VK_S);
        mobilCheckBox.setDisplayedMnemonicIndex(16);
        Icons.setComponentSizeVariant(mobilCheckBox);

        //*** define closeDialog action
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        // Escape only hides the dialog, which ends the modal wait in showDialog with returnValue
        // unchanged.
        getRootPane().getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
            }
        });

        //**** Put all personal info into one panel
        //patient
        JPanel patientInfoPanel = new JPanel(new MigLayout());
        // The panel background is also the fallback background of the caretaker label in
        // setPatientInfo, so that label blends in without colors.
        patientInfoPanel.setBackground(patientInfoPanelBackgroundColor);
        patientInfoPanel.add(new JLabel("Name:"));
        patientInfoPanel.add(patientNameContent, "span, growx, wrap");
        patientInfoPanel.add(new JLabel("Vorname:"));
        patientInfoPanel.add(patientVornameContent, "span, growx, wrap");
        patientInfoPanel.add(new JLabel("Geb. am:"));
        patientInfoPanel.add(patientGebDatContent, "split 4");
        patientInfoPanel.add(new JLabel("Geschlecht:"), "gap para");
        patientInfoPanel.add(patientGeschlechtContent, "");
        patientInfoPanel.add(new JLabel("Betreuer:"), "gap para");
        patientInfoPanel.add(patientBetreuerContent, "wrap");
        patientInfoPanel.add(patientEmailLabel);
        patientInfoPanel.add(patientEmailContent, "");
        patientInfoPanel.add(emailCheckBox, "wrap");
        patientInfoPanel.add(new JLabel("Mobil:"));
        patientInfoPanel.add(patientMobilContent, "");
        patientInfoPanel.add(mobilCheckBox, "wrap");

        //--- Termin dialog
        DefaultDateModel dateModel = new DefaultDateModel(new GregorianCalendar(), new GregorianCalendar(2079, Calendar.DECEMBER, 31));
        SpinnerDateModel spinnerDateModel = new SpinnerDateModel();
        spinnerDateModel.setStart(dateModel.getMinDate().getTime());
        spinnerDateModel.setEnd(dateModel.getMaxDate().getTime());
        spinnerDateModel.setValue(terminDate.getTime());
        DateSpinner terminDateSpinner = new DateSpinner("dd.MM.yyyy", terminDate.getTime());
        terminDateSpinner.setToolTipText("Das Datum der Videosprechstunde im Format DD.MM.JJJJ");
        terminDateSpinner.setModel(spinnerDateModel);
        // Typed text is not committed on each keystroke and invalid text is allowed, so the user
        // can type freely while the document listener below marks invalid input red.
        terminDateSpinner.setCommitsOnValidEdit(false);
        terminDateSpinner.setAllowsInvalid(true);
        // Runs on every spinner value change and expands short years with the leading digits of
        // the current year.
        terminDateSpinner.addChangeListener(ce -> {
            Date date = (Date) terminDateSpinner.getValue();

            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);

            // Example with a current year of 2030: year 7 becomes "203"+"7" = 2037, year 24
            // becomes "20"+"24" = 2024, year 999 becomes "2"+"999" = 2999.
            if (year < 10) {
                cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 3) + year));
            } else if (year < 100) {
                cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 2) + year));
            } else if (year < 1000) {
                cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 1) + year));
            }

            // Any year after the current one is then set to the current year, so with 2030 the
            // values 2037 and 2999 from above both end as 2030.
            if (cal.get(Calendar.YEAR) > currentYear) {
                cal.set(Calendar.YEAR, currentYear);
            }

            // Writing the value back fires this listener again; on that pass the year has four
            // digits and does not exceed the current year, so the value is equal, no further event
            // fires and the recursion stops.
            terminDateSpinner.setValue(cal.getTime());
            spinnerDateModel.setValue(cal.getTime());
            date.setTime(cal.getTime().getTime());

            // terminDate follows the spinner so the calendar viewer and later lookups see the same
            // day.
            terminDate.setTime(date);

            //if a calendar viewer exists (dialog still open) set selected date
            if (tmvCalendarViewer != null) {
                tmvCalendarViewer.getSelectionModel().setSelectedDate(terminDate.getTime());
                tmvCalendarViewer.setDisplayedMonth(terminDate.get(Calendar.YEAR), terminDate.get(Calendar.MONTH));
            }
        });

        JFormattedTextField textField = ((JSpinner.DateEditor) terminDateSpinner.getEditor()).getTextField();
        //Set color of input value to red, if value is not in a correct format
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                try {
                    textField.getFormatter().stringToValue(textField.getText());
                    textField.setForeground(Color.BLACK);
                } catch (ParseException pex) {
                    textField.setForeground(Color.RED);
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                try {
                    textField.getFormatter().stringToValue(textField.getText());
                    textField.setForeground(Color.BLACK);
                } catch (ParseException pex) {
                    textField.setForeground(Color.RED);
                }
            }

            @Override
            public void changedUpdate(DocumentEvent ignore) {
            }
        });

        JButton terminDateButton = new JButton();
        //Specific Action for choosing special Date
        Action selectTerminDateAction = new AbstractTerminActions.AbstractSelectDateAction(true) {
            {
                putValue(AbstractAction.SHORT_DESCRIPTION, "Öffnet einen Dialog zur Auswahl des Datums (Alt+T)");
                putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_T);
            }

            @Override
            public void actionPerformed(ActionEvent e) {

                //Create calendarViewer if not exist
                if (tmvCalendarViewer == null) {
                    // Selecting a day in the viewer copies it into the spinner, its model and
                    // terminDate, then closes the calendar panel.
                    ItemListener itemListener = itemEvent -> {
                        //refresh the date in terminDateSpinner
                        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                            if (tmvCalendarViewer != null) {
                                terminDateSpinner.setValue(tmvCalendarViewer.getSelectionModel().getSelectedDate());
                                spinnerDateModel.setValue(tmvCalendarViewer.getSelectionModel().getSelectedDate());
                                terminDate.setTime(tmvCalendarViewer.getSelectionModel().getSelectedDate());
                                spinnerDateModel.setValue(terminDate.getTime());
                            }
                            if (tpCalendarViewerPanel != null) {
                                tpCalendarViewerPanel.disableDialog();
                            }
                        }
                    };

                    // The viewer shares the dateModel bounds and is restricted to this dialog's
                    // calendar.
                    tmvCalendarViewer = new TmvCalendarViewer(dateModel, itemListener, evaClient);
                    tmvCalendarViewer.setTerminKalender(terminKalender);
                    tmvCalendarViewer.getSelectionModel().setSelectedDate(terminDate.getTime());
                    // The number of months shown comes from the user preferences node, 1 when
                    // nothing is stored.
                    tmvCalendarViewer.updateCalendarView(Preferences.userRoot().node("/de/dalredor/EVAClient/" + "EVAClient" + "/eastside").getInt("num_of_month", 1));
                }
                // Both objects are built once and reused on later clicks, so the viewer keeps its
                // selection state.
                if (tpCalendarViewerPanel == null) {
                    tpCalendarViewerPanel = new TerminPlanCalendarViewerPanel(evaClient);
                }
                tpCalendarViewerPanel.enableDialog(terminDateButton, null, tmvCalendarViewer, true);
            }
        };
        terminDateButton.setAction(selectTerminDateAction);
        // Clears the action's text so the button shows no label.
        terminDateButton.setText("");

        //Date
        JLabel terminDateLabel = new JLabel("Datum");
        terminDateLabel.setForeground(Color.BLUE.darker());
        terminDateLabel.setFont(labelFont);
        terminDateLabel.setIcon(Icons.getImageIcon("16", "mimetypes", "x-office-calendar"));
        terminDateLabel.setLabelFor(terminDateSpinner);
        terminDateLabel.setDisplayedMnemonic(KeyEvent.VK_D);

        //Time
        TimePicker terminTimePicker = new TimePicker(terminTimeSettings);
        JLabel terminTimeLabel = new JLabel("Uhrzeit");
        terminTimeLabel.setForeground(Color.BLUE.darker());
        terminTimeLabel.setFont(labelFont);
        terminTimeLabel.setIcon(Icons.getImageIcon("16", "actions", "view-time-schedule"));
        terminTimeLabel.setLabelFor(terminTimePicker);
        terminTimeLabel.setDisplayedMnemonic(KeyEvent.VK_Z);

        //Duration of a video call
        DurationPicker durationPicker = new DurationPicker();

        // The selectable duration range follows the first and last times from the backend list;
        // with no parsed times the picker keeps its own range.
        if (terminTimeSettings.getPotentialMenuTimes() != null && !terminTimeSettings.getPotentialMenuTimes().isEmpty()) {
            durationPicker.setTimeFrom(terminTimeSettings.getPotentialMenuTimes().get(0));
            durationPicker.setTimeUntil(terminTimeSettings.getPotentialMenuTimes().get(terminTimeSettings.getPotentialMenuTimes().size() - 1));
        }
        // Durations are offered in five-minute steps, matching the flooring done when the
        // appointment is created.
        durationPicker.setTimeStep(5L);
        durationPicker.generateDurationEntries();

        //Preselect the meeting duration (in minutes) as hh:mm
        try {
            // Example: "75" preselects "01:15" and "30" preselects "00:30"; a non-numeric value is
            // only logged and leaves the picker's default selection.
            int minutes = Integer.parseInt(meetingDuration);
            durationPicker.setSelectedItem(String.format("%02d:%02d", minutes / 60, minutes % 60));
        } catch (NumberFormatException nfe) {
            logger.log(Level.WARNING, "Das Argument {0} konnte nicht als Integer geparst werden", meetingDuration);
        }
        JLabel durationOfVisitingLabel = new JLabel("Geplante Termindauer");
        durationOfVisitingLabel.setForeground(Color.BLUE.darker());
        durationOfVisitingLabel.setFont(labelFont);
        durationOfVisitingLabel.setIcon(Icons.getImageIcon("16", "apps", "preferences-system-time"));
        durationOfVisitingLabel.setLabelFor(durationPicker);
        durationOfVisitingLabel.setDisplayedMnemonic(KeyEvent.VK_P);

        //--- Dokukuerzel
        JTextField documentationShortcutTextField = new JTextField("Kürzel auswählen");
        documentationShortcutTextField.setFont(evaClient.getPlainMonospacedFont().deriveFont(Font.PLAIN, labelFont.getSize()));

        // The placeholder text stays unless a handle is present; the create action treats any text
        // containing "auswählen" as no handle.
        if (!initialDokuKürzel.trim().isEmpty()) {
            documentationShortcutTextField.setText(initialDokuKürzel);
        }
        // Not editable, so a handle can only be set through the chooser opened by mouse release or
        // ALT+K.
        documentationShortcutTextField.setEditable(false);
        documentationShortcutTextField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent me) {
                // The chooser starts at the current handle; a non-empty result replaces
                // initialDokuKürzel and the field text, and this mouse path also applies the
                // handle's colors.
                EVADokumentationskuerzel evaDokuKuerzel = DokukuerzelDialog.getInstance(evaClient).showDialog(GenerateRTCRoom.this, null, initialDokuKürzel, null, "Dokumentationskürzel auswählen");
                if (evaDokuKuerzel != null && !evaDokuKuerzel.getKuerzel().isEmpty()) {
                    initialDokuKürzel = evaDokuKuerzel.getKuerzel();
                    documentationShortcutTextField.setText(initialDokuKürzel);
                    documentationShortcutTextField.setBackground(evaDokuKuerzel.getBackgroundColor());
                    documentationShortcutTextField.setForeground(evaDokuKuerzel.getForegroundColor());
                }
            }
        });

        JLabel documentationShortcutLabel = new JLabel("Dokumentationskürzel");
        documentationShortcutLabel.setForeground(Color.BLUE.darker());
        documentationShortcutLabel.setFont(labelFont);
        documentationShortcutLabel.setIcon(Icons.getImageIcon("16", "apps", "system-users"));
        documentationShortcutLabel.setVisible(true);
        documentationShortcutLabel.setDisplayedMnemonic(KeyEvent.VK_K);

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.ALT_DOWN_MASK), "ALT+K");
        getRootPane().getActionMap().put("ALT+K", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Same chooser through the keyboard; afterwards focus moves to the label.
                EVADokumentationskuerzel evaDokuKuerzel = DokukuerzelDialog.getInstance(evaClient).showDialog(GenerateRTCRoom.this, null, initialDokuKürzel, null, "Dokumentationskürzel auswählen");
                if (evaDokuKuerzel != null && !evaDokuKuerzel.getKuerzel().isEmpty()) {
                    initialDokuKürzel = evaDokuKuerzel.getKuerzel();
                    documentationShortcutTextField.setText(initialDokuKürzel);
                }
                documentationShortcutLabel.requestFocusInWindow();
            }
        });

        //---- Reason for video consultation
        JLabel reasonForVideoConsultationLabel = new JLabel("Grund der Videosprechstunde");
        reasonForVideoConsultationLabel.setForeground(Color.BLUE.darker());
        reasonForVideoConsultationLabel.setFont(labelFont);
        reasonForVideoConsultationLabel.setIcon(Icons.getImageIcon("16", "actions", "documentation"));
        reasonForVideoConsultationLabel.setVisible(true);
        reasonForVideoConsultationLabel.setDisplayedMnemonic(KeyEvent.VK_G);
        JTextField reasonForVideoConsultationTextField = new JTextField();
        reasonForVideoConsultationLabel.setLabelFor(reasonForVideoConsultationTextField);

        // Disabled until consent is confirmed and a patient is loaded; setPatientInfo, the patient
        // search and the consent box listener switch it.
        createButton = new JButton("Videosprechstunde erstellen", Icons.getImageIcon("16", "actions", "document-save"));
        createButton.setEnabled(false);
        createButton.setMnemonic(KeyEvent.VK_V);
        createButton.addActionListener(ae -> {
            // A creation needs a non-empty insurance type text.
            if (apparentTypeContent.getText().isEmpty()) {
                showOkDialog(64, "Eine Scheinart muss ausgewählt werden");
                return;
            }
            try {
                //Convert GUI input to required types and strings
                LocalDate appointmentDate = spinnerDateModel.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(); //nur das Datum
                LocalTime appointmentTime = terminTimePicker.getTime(); //nur die Uhrzeit
                appointmentTime = appointmentTime.withMinute((appointmentTime.getMinute() / 5) * 5);
                LocalDateTime appointmentDateTime = LocalDateTime.of(appointmentDate, appointmentTime);
                Instant rtcRoomStartInstant = appointmentDateTime.atZone(ZoneId.systemDefault()).toInstant();
                String tmvDate = appointmentDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                String tmvMinutesOfDay = String.valueOf(appointmentTime.getHour() * 60 + appointmentTime.getMinute());
                // The duration is floored to five minutes as well, so 23 minutes become 20.
                String tmvDurationMinutes = String.valueOf((durationPicker.getMinutes() / 5) * 5);
                //Check if there is already an appointment at the drop-down selected date and time
                if (evaConnector.existSubnodes(evaClient.getTmUCI(), "TM", new String[]{terminKalender, tmvDate, "TM", tmvMinutesOfDay})) {
                    JnaDialog dialog = JnaDialog.getInstance(evaClient);
                    String answer = dialog.showDialog(this, null, "Viomedi",
                            "Hinweis", "Es existiert bereits ein Termin. Fortsetzen?", "N", false, "");
                    if (!"2".equals(answer)) {
                        return;
                    }
                }
                // Both instants are reduced to whole minutes and then to five-minute blocks before
                // comparing. Example: appointment 10:05 and server 10:08 share the 10:05 block and
                // pass; server 10:10 is a later block and triggers the question.
                long appointmentTimestampMinutes = rtcRoomStartInstant.toEpochMilli() / (60 * 1000);
                long serverTimestampMinutes = evaConnector.getServerTime().toInstant().toEpochMilli() / (60 * 1000);
                //Compare the time stamps for each minute to avoid errors due to not transmitting the seconds and milliseconds
                if (((appointmentTimestampMinutes / 5) * 5) < (serverTimestampMinutes / 5) * 5) {
                    JnaDialog dialog = JnaDialog.getInstance(evaClient);
                    String answer = dialog.showDialog(this, null, "Viomedi",
                            "Hinweis", "Die Terminanfrage liegt in der Vergangenheit. Fortsetzen?", "N", false, "");
                    if (!"2".equals(answer)) {
                        return;
                    }
                }

                // The remote request and the M write run off the event thread; the worker is
                // handed to the progress dialog below, whose showDialog yields the result text.
                final SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
                    @Override
                    protected String doInBackground() throws Exception {

                        OkHttpClient okHttpClient = TermedWorker.getOkHttpClient(logger);

                        // A null HTTP client is raised as an exception, which done() turns into
                        // the error text through ExecutionException.
                        if (okHttpClient == null) {
                            throw new TermedException("Fehler bei der Instanzzierung des OkHttpClient");
                        }
                        // The service client works in the TM namespace; the patient's email or
                        // mobile number is sent only when its check box is ticked, and the display
                        // name is first name plus last name.
                        Viomedi viomedi = new Viomedi(evaConnector, logger, evaClient.getTmUCI(), okHttpClient);

                        //Create object about patient's info needed for Http verb intended
                        PatientViomedi patientViomedi = new PatientViomedi(
                                "", (patientVornameContent.getText() + " " + patientNameContent.getText()),
                                (emailCheckBox.isSelected() ? patientEmailContent.getText() : ""), (mobilCheckBox.isSelected() ? patientMobilContent.getText() : ""));
                        // Acute accents are replaced by apostrophes before the text goes to the
                        // service and into the M command.
                        String description = reasonForVideoConsultationTextField.getText().replaceAll("´", "'");
                        //Create Http request and response object to create rtc rooms at viomedi
                        RtcRoom rtcRoomRequest = new RtcRoom("", doctorID, patientViomedi, "", "", "0", rtcRoomStartInstant.toString(),
                                "", "", "false", description);
                        // The request carries the doctor id, patient data, the start instant as
                        // ISO-8601 UTC text and the description; the response object is read
                        // afterwards for the room id and token used in the M write.
                        RtcRoom rtcRoomResponse = new RtcRoom("", "", null, "", "", "0", "", "", "", "", "");

                        int responseCode = viomedi.createRtcRoom(rtcRoomRequest, rtcRoomResponse);
                        // Only HTTP 201 continues to the database write; any other code makes the
                        // worker return "999".
                        if (responseCode == HttpURLConnection.HTTP_CREATED) {
                            //Create the appointment in EVA database
                            String email = patientEmailContent.getText();
                            String mobil = patientMobilContent.getText();
                            String birthday = patientGebDatContent.getText();
                            String patientName = patientNameContent.getText() + "," + patientVornameContent.getText();
                            String gender = patientGeschlechtContent.getText();
                            String documentationHandle = documentationShortcutTextField.getText().contains("auswählen")
                                    ? "" : documentationShortcutTextField.getText();
                            String insuranceType = "";
                            // The first four characters of the displayed type text are dropped
                            // before it is mapped back to an abbreviation.
                            if (apparentTypeContent.getText().length() > 0) {
                                insuranceType = getInsuranceTypeAbbreviation(apparentTypeContent.getText().substring(4));
                            }
                            // Two M commands joined by a blank run as one line: the first stores
                            // the room id and token, the second writes the appointment and its
                            // answer. Text values go through escapeQuotationMarks, and the
                            // description is cut to 73 characters after escaping.
                            String createCommand = buildMumpsCommand("D setViomediPin^TMUTIL3", rtcRoomResponse.getId(), rtcRoomResponse.getRoomToken()) + " "
                                    + buildMumpsCommand("W $$createAppointment^TMGUI33",
                                            patID, tmvDate, tmvMinutesOfDay, terminKalender, tmvDurationMinutes,
                                            StringUtils.substring(MumpsHelper.escapeQuotationMarks(description), 0, 73),
                                            MumpsHelper.escapeQuotationMarks(documentationHandle), insuranceType, MumpsHelper.escapeQuotationMarks(patientName),
                                            gender, birthday, mobil, mobil, MumpsHelper.escapeQuotationMarks(email), rtcRoomResponse.getId());

                            //Write data to the database
                            String answer = evaConnector.executeCommand(evaClient.getUCI(), createCommand);
                            // Only "0" counts as failure and returns an error text that the caller
                            // displays; any other answer counts as success.
                            if (answer.equals("0")) {
                                logger.log(Level.WARNING, "Bei der Vergabe eines Videosprechtermins ist ein Fehler aufgetreten");
                                return "Bei der Vergabe eines Videosprechtermins ist ein Fehler aufgetreten";
                            } else {
                                logger.log(Level.FINEST, "Es wurde ein Videosprechtermin erstellt");
                            }
                            // Returns "201" once the room exists and the M write did not answer
                            // "0"; a "0" answer yields an error message. Any other HTTP code
                            // yields "999".
                            return "201";
                        }
                        return "999";
                    }

                    @Override
                    protected void done() {
                        // "999" stays the result when the worker is interrupted or cancelled,
                        // while an execution failure uses the exception message. The RESULT
                        // property change is fired in finally, so it happens on every path.
                        String result = "999";
                        try {
                            result = get();
                        } catch (InterruptedException | CancellationException ex) {
                            logger.log(Level.INFO, "Abbruch", ex);
                        } catch (ExecutionException ex) {
                            logger.log(Level.WARNING, "Fehler", ex);
                            result = ex.getMessage();
                        } finally {
                            firePropertyChange("RESULT", null, result);
                        }
                    }
                };
                //SwingWorker is created. Now start interaction with it.
                ProgressDialog createDialog = new ProgressDialog(evaClient, worker, this, null, true, "1000", true,
                        dialogTitle, title, "Die Videosprechstunde wird angelegt...");

                String result = (String) createDialog.showDialog();

                // "1000" is the value given to the progress dialog's constructor. Success sets
                // returnValue and hides the dialog, which lets showDialog return; otherwise the
                // result text is shown as error detail and the dialog stays open.
                if (Objects.equals(result, "1000") || Objects.equals(result, "201")) {
                    returnValue = "1";
                    //close the dialog
                    setVisible(false);
                } else {
                    OkDialog.getInstance(evaClient).showDialog(createButton, null, 2, "Fehler",
                            result, "Die Videosprechstunde konnte nicht angelegt werden.");
                }
            } catch (RuntimeException re) {
                // Runtime exceptions, such as from the time conversion, and backend errors from
                // the checks above are only logged; the dialog stays open without a message.
                logger.log(Level.SEVERE, "Fehler bei der Verarbeitung von Zeitangaben", re);
            } catch (RemoteException | MumpsExecuteException me) {
                logger.log(Level.SEVERE, "Fehler bei der Ausführung eines M-Befehls", me);
            }
        });

        JButton cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.addActionListener(ae -> {
            // Same effect as Escape: the dialog is hidden with returnValue unchanged.
            setVisible(false);
        });

        //Checkbox: Patient hat eingewilligt
        String text = "<html>"
                + "<b>"
                + "&nbsp;&nbsp;<u>B</u>itte bestätigen Sie, dass Ihr Patient Sie in diesem Falle der Schweigepflicht<br>"
                + "&nbsp;&nbsp;entbunden hat und der Verarbeitung der Daten in diesem Formular durch<br>"
                + "&nbsp;&nbsp;die Facharzt-Sofort GmbH und deren Auftragsverarbeiter gemäß den<br>"
                + "&nbsp;&nbsp;Datenschutzbestimmungen zugestimmt hat."
                + "</b>"
                + "</html>";
        einwilligungCheckBox = new JCheckBox(text);
        einwilligungCheckBox.setMnemonic(KeyEvent.VK_B);
        einwilligungCheckBox.setDisplayedMnemonicIndex(30);
        einwilligungCheckBox.addItemListener(e -> {
            // Ticking or unticking consent recomputes the create button; without a loaded patient
            // it stays disabled.
            createButton.setEnabled(e.getStateChange() == ItemEvent.SELECTED && patID > 0);
        });
        Icons.setComponentSizeVariant(einwilligungCheckBox);

        //*** Put all panels together ***//
        //Date
        JPanel terminDatePanel = new JPanel(new MigLayout("insets 0"));
        terminDatePanel.add(terminDateLabel, "wrap");
        // The spinner width is pinned to its preferred width plus 5 pixels, used as both minimum
        // and maximum.
        terminDatePanel.add(terminDateSpinner, "split 2, gap push, wmin " + (terminDateSpinner.getPreferredSize().width + 5) + ", wmax " + (terminDateSpinner.getPreferredSize().width + 5));
        terminDatePanel.add(terminDateButton);

        //Time
        JPanel terminTimePanel = new JPanel(new MigLayout("insets 0"));
        terminTimePanel.add(terminTimeLabel, "wrap");
        terminTimePanel.add(terminTimePicker);

        //Duration of a video call
        JPanel durationPanel = new JPanel(new MigLayout("insets 0"));
        durationPanel.add(durationOfVisitingLabel, "wrap");
        durationPanel.add(durationPicker, "split 2");
        durationPanel.add(new JLabel("hh:mm"));

        //Documentation handle
        JPanel dokuPanel = new JPanel(new MigLayout("fillx", "[fill]", "[]"));
        dokuPanel.add(documentationShortcutLabel, "wrap");
        dokuPanel.add(documentationShortcutTextField);

        JPanel apparentTypePanel = new JPanel(new MigLayout("insets 0"));
        apparentTypePanel.add(apparentTypeLabel, "gap para");
        apparentTypePanel.add(apparentTypeContent, "gap para");

        //Main panel
        JPanel mainPanel = new JPanel(new MigLayout());
        mainPanel.add(infoLabel, "span, growx, wrap para");
        mainPanel.add(terminKalenderLabel, "gap para, span, growx, wrap para");
        mainPanel.add(doctorLabel, "gap para, span, growx, wrap para");
        mainPanel.add(patientLabel, "span 3");
        mainPanel.add(patientSearchButton, "gap push, wrap");
        mainPanel.add(patientInfoPanel, "span, growx, wrap para");
        mainPanel.add(apparentTypePanel, "span, wrap para");
        mainPanel.add(terminDatePanel, "gap para");
        mainPanel.add(terminTimePanel, "gap para");
        mainPanel.add(durationPanel, "gap para");
        mainPanel.add(dokuPanel, "gap para, wrap");
        mainPanel.add(reasonForVideoConsultationLabel, "gap para, span, wrap");
        mainPanel.add(reasonForVideoConsultationTextField, "gap para, span, growx, wrap para");
        mainPanel.add(new JLabel(""), "span, growx, wrap para");
        mainPanel.add(einwilligungCheckBox, "gap para, span, growx, wrap para");

        //put everything together
        ButtonPanel buttonPanel = new ButtonPanel();
        // "AC" places the affirmative create button before the cancel button.
        buttonPanel.setButtonOrder("AC");
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(createButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialEtchedBorder.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);

        //Apply to dialog
        setTitle(dialogTitle);
        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);
        // DISPOSE_ON_CLOSE applies to the window's close button, while Escape, Cancel and success
        // only hide the dialog.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImages(evaClient.getIconImages());
        setResizable(false);
        // Modal, so setVisible(true) in showDialog blocks until the dialog is hidden.
        setModal(true);
        // Enter triggers the create button whenever it is enabled.
        getRootPane().setDefaultButton(createButton);
    }

    /**
     * Stores a new email address.
     */
    private void storeEmail() {

        // Without a loaded patient, the keyboard and both click triggers do nothing.
        if (patID == 0) {
            return;
        }
        // The input dialog is seeded with the current address; a null or empty answer changes
        // nothing.
        String inputEmail = new ChangeMasterDataOfPatient(evaClient).showInputDialog(this, "Stammdatenänderung", "Emailadresse",
                Icons.getImageIcon("16", "places", "mail-message"), patientEmailContent.getText());
        if (inputEmail != null && !inputEmail.isEmpty()) {
            // The label is updated before the database write, and a backend error there is only
            // logged.
            patientEmailContent.setText(inputEmail);
            try {
                // The address is quote-escaped before being embedded in the M command.
                String command = buildMumpsCommand("W $$storeEmailUserdata^TMGUI33", patID, MumpsHelper.escapeQuotationMarks(inputEmail));
                evaConnector.executeCommand(evaClient.getUCI(), command);
            } catch (RemoteException | MumpsExecuteException dbError) {
                logger.log(Level.SEVERE, "Es gab einen Ausführungsfehler beim Speichern von Stammdateninformationen", dbError);
            }
        }
    }

    /**
     * Fetches the currently set insurance type from the M database.
     *
     * @return insurance type and description, or an empty string on error
     */
    private String getInsuranceType() {

        try {
            // patID is passed as a quoted string, "0" without a patient; on a backend error the
            // method logs and returns the empty string.
            String command = "W $$GPSCHART^UTIL2(\"" + patID + "\")";
            return evaConnector.executeCommand(evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return "";
    }

    /**
     * Shows an ok dialog with a message.
     *
     * @param type    The message type passed to the ok dialog
     * @param message The message itself
     */
    private void showOkDialog(int type, String message) {

        // Resets the cursor because the callers in showDialog run while the wait cursor is set;
        // the message is wrapped in html with a trailing period, so callers can embed <BR>.
        setCursor(Cursor.getDefaultCursor());
        OkDialog.getInstance(evaClient).showDialog(this, null, type, dialogTitle, title, "<html>" + message + ".</html>");
    }

    /**
     * Creates an EVAPatient object and sets information to the GUI objects.
     *
     * @param patid The internal patient id
     *
     * @return EVAPatient object (if Patient with patid was found) or null
     *
     * @throws RemoteException        The java rmi connection to the database has been lost
     * @throws MumpsExecuteException  M has reported an execution error
     */
    private EVAPatient setPatientInfo(Long patid) throws RemoteException, MumpsExecuteException {

        EVAPatient patient = null;

        // A missing patient is not treated as an error: the exception is swallowed and the fields
        // are cleared as for a null patient.
        try {
            patient = evaConnector.getEVAPatient(evaClient.getUCI(), patid);
        } catch (PatientNotExistentException evape) {
        }

        boolean einwilligungVorhanden;
        if (patient != null) {
            // patID is taken from the loaded patient, so the listeners and the worker read the
            // loaded id afterwards.
            patID = patient.getPatientID();
            patientLabel.setText("Patient " + patID);
            patientNameContent.setText(patient.getNachname());
            patientVornameContent.setText(patient.getVorname());
            patientGebDatContent.setText(patient.getGeburtsdatumAsString());
            // Gender codes M, W, U, X and D map to German words; any other code shows nothing.
            switch (patient.getGeschlecht()) {
                case "M":
                    patientGeschlechtContent.setText("männlich");
                    break;
                case "W":
                    patientGeschlechtContent.setText("weiblich");
                    break;
                case "U":
                    patientGeschlechtContent.setText("unbekannt");
                    break;
                case "X":
                    patientGeschlechtContent.setText("unbestimmt");
                    break;
                case "D":
                    patientGeschlechtContent.setText("divers");
                    break;
                default:
                    patientGeschlechtContent.setText("");
                    break;
            }

            FontMetrics fm = patientBetreuerContent.getFontMetrics(patientBetreuerContent.getFont());
            // The caretaker label width is recomputed from its text with one blank on each side.
            patientBetreuerContent.setPreferredSize(new Dimension(fm.stringWidth(" " + patient.getBetreuer() + " "),
                    patientBetreuerContent.getPreferredSize().height));
            // Index 0 is used as foreground and index 1 as background; without colors the panel
            // background and the default blue apply.
            Color[] betreuerColors = patient.getBetreuerFarbe();
            if (betreuerColors != null) {
                patientBetreuerContent.setBackground(betreuerColors[1]);
                patientBetreuerContent.setForeground(betreuerColors[0]);
            } else {
                patientBetreuerContent.setBackground(patientInfoPanelBackgroundColor);
                patientBetreuerContent.setForeground(Color.BLUE.darker());
            }
            patientBetreuerContent.setText(" " + patient.getBetreuer() + " ");
            patientEmailContent.setText(patient.getEMailAdresse());
            patientMobilContent.setText(patient.getMobiltelefonNummer());
            //Check the patient's declaration of consent for VIO for today
            String cmd = "w $$PINLI^PALISUCH(0,0,+$G(^TMPRM(\"viomedi\",\"erklaerung_pat\",\"pali\")),"
                    + patID + ",$$CONV^DATJUTIL($$H^DATJUTIL(),1))";
            // Consent counts as present only when the M routine answers "1" for the configured
            // list, this patient and today's date.
            einwilligungVorhanden = "1".equals(evaConnector.executeCommand(evaClient.getTmUCI(), cmd));
        } else {
            patID = 0L;
            patientLabel.setText("Kein Patient aufgerufen");
            patientNameContent.setText("");
            patientVornameContent.setText("");
            patientGebDatContent.setText("");
            patientGeschlechtContent.setText("");
            patientBetreuerContent.setBackground(patientInfoPanelBackgroundColor);
            patientBetreuerContent.setText("");
            patientEmailContent.setText("");
            patientMobilContent.setText("");
            einwilligungVorhanden = false;
        }

        //if no Einwilligung -> keine Videosprechstunde anbieten
        createButton.setEnabled(einwilligungVorhanden);
        einwilligungCheckBox.setSelected(einwilligungVorhanden);

        // Each channel box is enabled only when the matching contact value is non-empty.
        emailCheckBox.setEnabled(!patientEmailContent.getText().isEmpty());
        // The stored piece is read as flags: a value greater than 1 ticks email and an odd value
        // ticks SMS, so 1 means SMS only, 2 email only and 3 both.
        String cmd = "w $P($G(^SD(" + patID + "+.343)),\"$&\")>1";
        emailCheckBox.setSelected("1".equals(evaConnector.executeCommand(evaClient.getTmUCI(), cmd)));
        mobilCheckBox.setEnabled(!patientMobilContent.getText().isEmpty());
        cmd = "w $P($G(^SD(" + patID + "+.343)),\"$&\")#2";
        mobilCheckBox.setSelected("1".equals(evaConnector.executeCommand(evaClient.getTmUCI(), cmd)));

        return patient;
    }

}
