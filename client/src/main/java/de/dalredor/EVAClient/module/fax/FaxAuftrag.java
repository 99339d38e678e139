/*
 * Shows a Swing dialog for one stored CAPIFAX job, whose key has four underscore-separated parts,
 * so the user can edit the note, recipient, fax number and an optional send time, and then send,
 * preview or delete the job. The constructor builds the widgets. enableDialog then takes a file
 * lock, reads the job and the CAPIFAX parameters through the EVAConnector, fills the fields, shows
 * the dialog and returns an exit code. The button handlers call server routines with
 * executeCommand and close through exit, whose dispose() lets the window listener release the
 * lock. disableDialog closes the dialog from outside.
 */
package de.dalredor.EVAClient.module.fax;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.LockFile;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog zum senden eines CAPIFAX-Auftrages
 *
 * Prinzip: in EVA wird ein gespeichert CAPIFAX-Auftrag aufgerufen، dieser Splash-Screen öffnet sich. In diesem Screen kann man den Auftrag bearbeiten oder
 * löschen.
 */
@SuppressWarnings("serial")
public class FaxAuftrag extends JDialog implements ActionListener, ItemListener {

    /**
     * Parameterset
     */
    public FaxAuftrag(final EVAClient evaClient, final String faxJob, final Boolean isModal) {
        // The logger and connector are taken from the client here because initComponents, called
        // at the end of the constructor, already needs the logger for the LockFile.
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.evaConnector = evaClient.getEVAConnector();
        this.faxJob = faxJob; // This fax job number

        this.isModal = isModal;
        // initComponents must run after faxJob and isModal are set: it splits faxJob into the date
        // subscripts and passes isModal to setModal.
        initComponents();
    }

    /**
     * Dialog anzeigen
     *
     * @return exitcode 0: Auftrag gesendet 1: Auftrag behalten 2: Auftrag von anderem EVA Arbeitsplatz aus
     */
    public final int enableDialog() {
        // ist der Auftrag an einem anderen EVA-Arbeitsplatz offen?
        jobLock = jobLockFile.createLock();
        // A null lock means another workstation holds the lock file for this job. If the user
        // still continues, jobLock stays null, so windowClosed will not delete a lock this dialog
        // does not own.
        if (jobLock == null) {
            // The default CANCEL_OPTION makes a non-modal dialog always abort in this case,
            // because only the modal branch asks the user.
            int option = JOptionPane.CANCEL_OPTION;
            if (isModal) {
                Object[] options = { " Ja ", "Nein" };
                // showOptionDialog returns the index of the chosen option. Choosing " Ja " gives
                // index 0, which equals YES_OPTION, so only that choice passes the check below.
                // "Nein", or closing the box, gives 1 or -1.
                option = JOptionPane.showOptionDialog(evaClient.getMainFrame(),
                        "Der Dialog zum Faxauftrag " + faxJob + "\n"
                        + "wird an einem anderen EVA Arbeitsplatz ausgeführt.\n\n"
                        + "Soll der Dialog trotzdem geöffnet werden?", title,
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
                        Icons.getImageIcon("48", "status", "dialog-information"), options, options[1]);
            } else { // Nicht modaler Dialog kann noch offen sein
                logger.log(Level.INFO, "Der Dialog zum Faxauftrag " + faxJob
                        + " wird an einem anderen EVA Arbeitsplatz ausgeführt. Dieser Dialog wird abgebrochen.");
            }
            if (option != JOptionPane.YES_OPTION) {
                // Exit code 2 tells the caller that the job is open at another workstation. The
                // dialog is disposed without ever being shown.
                exit(2);
                return exitCode;
            }
        }

        // The globals are reset so that a repeated enableDialog never works on data left over from
        // an earlier call.
        cFaxPrm = null;
        cFaxDoc = null;
        try {
            // The node is addressed with the four subscripts from initComponents. For the default
            // key "0000_00_00_000000" they are "0000", "_00", "_00" and "_000000", each quoted as
            // a string subscript.
            if (!evaConnector.existsNode("EVA", "^CFAXDOC(" + JJJJ + ",\"" + MM + "\",\"" + TT + "\",\"" + HHMMSS + "\")")) {
                logger.log(Level.WARNING, "Die Daten zum Faxauftrag " + faxJob + " fehlen");
                JOptionPane.showMessageDialog(evaClient.getMainFrame(), "Fehler beim Aufruf des Faxauftrags:\n"
                        + "Die Daten zum Faxauftrag fehlen.", title, JOptionPane.ERROR_MESSAGE);
                exit(1);
                return exitCode;
            }

            // Reads the CAPIFAX parameter subtree, which is later used for SENDE_ZEIT, EVA_FAX_DIR
            // and the SERVER entries, and then the job's own document subtree.
            cFaxPrm = evaConnector.getGlobals("EVA", "PRM", 2, new String[] { "CAPIFAX" });
            cFaxDoc = evaConnector.getGlobals("EVA", "CFAXDOC", 3, new String[] { JJJJ, MM, TT, HHMMSS });

            // Bemerkung lesen
            note = cFaxDoc.getValueFromSubindizes("BEMERKUNG");
            if (note == null) {
                note = "";
            }

            // Arztnummer und UCI lesen
            faxUCI = cFaxDoc.getValueFromSubindizes("UCI");
            // An empty or missing UCI falls back to "EVA". Every later executeCommand and doctor
            // lookup runs in this UCI.
            if (faxUCI == null || faxUCI.isEmpty()) {
                faxUCI = "EVA";
            }
            // Calling it with no subscripts reads the value stored at the job node itself, which
            // is used here as the fax number.
            faxNumber = cFaxDoc.getValueFromSubindizes();
            if (faxNumber == null) {
                faxNumber = "";
            }

            // Empfänger lesen
            recipient = cFaxDoc.getValueFromSubindizes("EMPFAENGER");
            if (recipient == null) {
                recipient = "";
            }

            // A missing or non-numeric UANR makes Long.parseLong throw NumberFormatException,
            // which is swallowed. uaid then stays null and the stored EMPFAENGER text is kept as
            // the recipient.
            uaNrStr = cFaxDoc.getValueFromSubindizes("UANR");
            // Arzt aus EVA-Datenbank lesen
            uaid = null;
            try {
                uaid = Long.parseLong(uaNrStr);
            } catch (NumberFormatException ex) { // Arztnummer falsch
                
            }
            if (uaid != null) {
                EVAUeberweisenderArzt ua = evaConnector.getEVAUeberweisenderArzt(faxUCI, uaid);
                String uaTitle = ua.getTitel("");
                String uaVorname = ua.getVorname("");
                String uaNachname = ua.getNachname("");
                // The name parts are joined with single spaces, and a space is only added after a
                // non-empty part. For example, title "Dr.", first name "A" and last name "B" give
                // "Dr. A B", and an empty title gives "A B".
                recipient = uaTitle + (uaTitle.isEmpty() ? "" : " ")
                        + uaVorname + (uaVorname.isEmpty() ? "" : " ")
                        + uaNachname;
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
            JOptionPane.showMessageDialog(evaClient.getMainFrame(),
                    "Fehler beim Aufruf des Faxauftrags:\n Keine Verbindung zum EVA Server.", title,
                    JOptionPane.ERROR_MESSAGE);
            // Any server error closes the dialog with code 1, so the job is kept.
            exit(1);
            return exitCode;
        }

        // Faxnummer über das IntegerDocument eintragen
        faxNumberDocument.insertString(0, faxNumber, null);
        // jetzt können die Felder gefüllt werden
        noteTextField.setText(note);
        recipientTextField.setText(recipient);

        // The calendar was created at construction time, so only hour and minute are reset. If no
        // valid SENDE_ZEIT follows, the spinner starts at 00:00.
        executeAtTime.set(GregorianCalendar.HOUR_OF_DAY, 0); // Uhrzeit zurücksetzen
        executeAtTime.set(GregorianCalendar.MINUTE, 0);
        // Lesen des SpinnerDateModel Time mit sendzeit aus PRM und (falls gesetzt) der Zeit aus dem Auftrag
        String sendtime = cFaxPrm.getValueFromSubindizes("SENDE_ZEIT");
        // The pattern accepts one- or two-digit hours 0–23 and two-digit minutes. For example,
        // "7:05" and "23:59" match, while "24:00" and "7:5" do not.
        if (sendtime != null && sendtime.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]")) {
            try {
                executeAtTime.setTime(timeFormatShort.parse(sendtime));
            } catch (ParseException ex) {
            }
        } else {
            sendtime = "00:00";
        }

        // Sendezeit des letzten Jobs im Auftrag (Horolog-Format)
        final String lastJobNr = cFaxDoc.getValueFromSubindizes("JOB");
        // A JOB entry holds the number of the last job. The SENDTIME of that job, in horolog form
        // "days,seconds", overrides the parameter time.
        if (lastJobNr != null) {
            sendtime = cFaxDoc.getValueFromSubindizes("JOB", lastJobNr, "SENDTIME");
            if (sendtime != null && sendtime.matches("[0-9]{1,5},[0-9]{1,5}")) {
                executeAtTime = MumpsHelper.getCalendarFromHorolog(sendtime);
            } else {
                sendtime = "00:00";
            }
        }
        // The checkbox is preselected whenever a time other than "00:00" was found. For example,
        // SENDE_ZEIT "18:30" with no JOB entry gives true, PRM "00:00" gives false, and any valid
        // horolog string also gives true because it never equals "00:00".
        executeAt = !sendtime.equals("00:00");
        // The item listener was already registered in initComponents, so selecting the box here
        // also enables the spinner through itemStateChanged.
        executeAtCheckBox.setSelected(executeAt);
        executeAtSpinnerDateModel.setValue(executeAtTime.getTime());

        // Dialog platzieren
        if (isModal) {
            this.setLocationRelativeTo(evaClient.getMainFrame());
        } else {
            this.setLocationByPlatform(true);
        }
        if (!isModal) {
            // Only the non-modal dialog stays on top. actionPerformed restores this same state
            // after a doctor search.
            this.setAlwaysOnTop(true);
        }

        this.requestFocus();

        // For a modal dialog this call blocks until exit hides it, so the value returned next is
        // the code set by the user's action. For a non-modal dialog it returns at once with the
        // current exitCode.
        setVisible(true);

        return exitCode;
    }

    /**
     * Dialog schliessen
     */
    public final void disableDialog() {
        // Does nothing if the dialog is already hidden. Otherwise it closes with the exit code set
        // so far.
        if (!isVisible()) {
            return;
        }
        this.exit(exitCode);
    }

    /**
     * Exit-Code setzen, visible und alwaysOnTop auf false schalten und Dialog schließen
     *
     * @param code Exit-Code
     */
    private void exit(int code) {
        // The code is stored before dispose(). windowClosing does not fire for a programmatic
        // dispose(), so this value survives, while windowClosed still runs and releases the lock.
        exitCode = code;
        setAlwaysOnTop(false);
        // Hiding the dialog is what lets a blocked modal setVisible(true) in enableDialog return.
        setVisible(false);
        setFocusableWindowState(false);
        dispose();
    }

    /**
     * Komponenten erzeugen und den Dialog aufbauen.
     */
    private void initComponents() {
        // The lock file name contains the job key, so each job is locked separately across
        // workstations.
        this.jobLockFile = new LockFile("faxjob_" + faxJob, logger);
        this.executeAtTime = new GregorianCalendar(Locale.GERMAN);
        // The German short time format parses "HH:mm" strings such as the SENDE_ZEIT parameter.
        this.timeFormatShort = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMAN);

        // Variablen setzen
        title += (" - " + faxJob);

        // A key of any other shape leaves the "0000"/"00" defaults in place. For a four-part key,
        // every part after the year gets a leading "_" because the global subscripts and the DOC
        // directory names use that form.
        final String[] faxJobStrings = faxJob.split("_");
        if (faxJobStrings.length == 4) {
            JJJJ = faxJobStrings[0];
            MM = "_" + faxJobStrings[1];
            TT = "_" + faxJobStrings[2];
            HHMMSS = "_" + faxJobStrings[3];
        }
        noteTextField = new JTextField(note, 30);
        recipientTextField = new JTextField(recipient, 30);
        faxNumberDocument = new IntegerDocument();
        // setDocument on the next line replaces the document, so the text given here is dropped.
        // The field is only filled through faxNumberDocument.
        faxNumberTextField = new JTextField(faxNumber, 20);
        faxNumberTextField.setDocument(faxNumberDocument);
        noteLabel = new JLabel("Bemerkung:", Icons.getImageIcon("16", "mimetypes", "text-x-texinfo"), JLabel.LEFT);
        noteLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        noteLabel.setLabelFor(noteTextField);
        recipientLabel = new JLabel("Empfänger:", Icons.getImageIcon("16", "places", "user-identity"), JLabel.LEFT);
        recipientLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        recipientLabel.setLabelFor(recipientTextField);
        faxNumberLabel = new JLabel("Faxnummer:", Icons.getImageIcon("16", "apps", "internet-telephony"), JLabel.LEFT);
        faxNumberLabel.setDisplayedMnemonic(KeyEvent.VK_F);
        faxNumberLabel.setLabelFor(faxNumberTextField);

        executeAtCheckBox = new JCheckBox("Ausführen um:", false);
        executeAtCheckBox.setMnemonic(KeyEvent.VK_U);
        executeAtSpinnerDateModel = new SpinnerDateModel();
        executeAtSpinner = new JSpinner(executeAtSpinnerDateModel);
        executeAtSpinner.setToolTipText("Das Fax wird an der angegeben Uhrzeit gesendet");
        // The editor shows and edits only hour and minute. The date part of the model value is
        // never used.
        executeAtEditor = new JSpinner.DateEditor(executeAtSpinner, "HH:mm");
        executeAtSpinner.setEditor(executeAtEditor);
        // The spinner stays disabled until the checkbox is selected, through itemStateChanged.
        executeAtSpinner.setEnabled(false);

        searchButton = new JButton("Arztsuche", Icons.getImageIcon("16", "medical", "Search doctor"));
        searchButton.setMnemonic(KeyEvent.VK_A);
        sendButton = new JButton("Senden", Icons.getImageIcon("16", "actions", "document-export"));
        sendButton.setMnemonic(KeyEvent.VK_S);
        showButton = new JButton("Anzeigen", Icons.getImageIcon("16", "actions", "document-preview"));
        showButton.setMnemonic(KeyEvent.VK_Z);
        deleteButton = new JButton("Löschen", Icons.getImageIcon("16", "actions", "edit-delete"));
        deleteButton.setMnemonic(KeyEvent.VK_L);
        cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_C);
        // Listeners
        searchButton.addActionListener(this);
        sendButton.addActionListener(this);
        showButton.addActionListener(this);
        deleteButton.addActionListener(this);
        cancelButton.addActionListener(this);
        executeAtCheckBox.addItemListener(this);

        // Panels
        mainPanel = new JPanel(new MigLayout());
        mainPanel.add(noteLabel);
        mainPanel.add(noteTextField, "span 2, wrap 10");
        mainPanel.add(recipientLabel);
        mainPanel.add(recipientTextField, "span 2, wrap 10");
        mainPanel.add(faxNumberLabel);
        mainPanel.add(faxNumberTextField);
        mainPanel.add(searchButton, "gap push, wrap 10");
        mainPanel.add(executeAtCheckBox);
        mainPanel.add(executeAtSpinner, "split 2");
        mainPanel.add(new JLabel("Uhr"), "wrap");
        buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
        buttonPanel.add(sendButton);
        buttonPanel.add(showButton);
        buttonPanel.add(deleteButton, "sg,gap push");
        buttonPanel.add(cancelButton, "sg");
        this.add(mainPanel, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.PAGE_END);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setIconImages(evaClient.getIconImages());
        // ENTER als DEFAULT und ESCAPE bedient den cancelButton
        getRootPane().setDefaultButton(sendButton);
        // Escape is bound window-wide to exit(1), which keeps the job, just like the Abbrechen
        // button.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke("ESCAPE"),
                "ESC");
        getRootPane().getActionMap().put("ESC", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                exit(1);
            }
        });

        setResizable(false);
        pack();
        addWindowListener(new CloseWindowAction());
        setTitle(title);
        // The modality must be set here, before enableDialog calls setVisible, so that it takes
        // effect for this showing.
        setModal(isModal);

    }
    //Exit-Code, voreingestellt 0
    private int exitCode = 0;
    // Diese Variablen ändern sich
    private String title = "EVA Fax - Auftrag erstellen";
    /**
     * Default directory for the fax viewer on Linux, used when the server query for the mount
     * directory fails.
     */
    private static final String linuxCapiFaxMount = "/media/CAPIFAX/";
    // Übergebene Variablen
    private final EVAClient evaClient;
    private final EVAConnector evaConnector;
    private final Logger logger;
    private Globals cFaxPrm;
    private Globals cFaxDoc;
    private final boolean isModal;
    /**
     * Number of the referring doctor, or null when the job has none or it is not numeric. A doctor
     * search replaces it.
     */
    private Long uaid = null; // We need UANumber only
    // Variablen
    private static final String evaUCI = "EVA";
    // Dateisperre: ist der Auftrag an einem anderen EVA-Arbeitsplatz offen?
    private LockFile jobLockFile;
    /**
     * Holds the lock only when this workstation created it. It is null if the lock was held
     * elsewhere.
     */
    private FileLock jobLock;
    // Alle diese Variablen ändern sich
    private String faxJob = "0000_00_00_000000";
    /**
     * The next four fields are the parts of the job key. In initComponents every part after the
     * year gets a "_" prefix.
     */
    private String JJJJ = "0000";
    private String MM = "00";
    private String TT = "00";
    private String HHMMSS = "000000";
    private String faxNumber = "";
    private String note = "";
    private String recipient = "";
    private String faxUCI = "EVA";
    /**
     * The UANR passed raw to SCFAXJOB. It is empty when the job has no doctor, and it is replaced
     * by a doctor search.
     */
    private String uaNrStr = "";
    private boolean executeAt;
    private SpinnerDateModel executeAtSpinnerDateModel;
    private IntegerDocument faxNumberDocument;
    private Calendar executeAtTime;
    private DateFormat timeFormatShort;
    private JButton sendButton;
    private JButton showButton;
    private JButton searchButton;
    private JButton deleteButton;
    private JButton cancelButton;
    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JLabel faxNumberLabel;
    private JLabel recipientLabel;
    private JLabel noteLabel;
    private JTextField faxNumberTextField;
    private JTextField recipientTextField;
    private JTextField noteTextField;
    private JCheckBox executeAtCheckBox;
    private JSpinner executeAtSpinner;
    private JComponent executeAtEditor;
    
    /**
     * Enable or disable selected elements
     * 
     * @param e ItemEvent
     */
    @Override
    public void itemStateChanged(final ItemEvent e) {
        // Only the checkbox is registered as an item source. Its state decides whether the time
        // can be edited.
        final Object source = e.getItemSelectable();
        if (source.equals(executeAtCheckBox)) {
            if (executeAtCheckBox.isSelected()) {
                executeAtSpinner.setEnabled(true);
                // Moving focus to the spinner lets the user type the time right after ticking the
                // box.
                executeAtSpinner.requestFocusInWindow();
            } else {
                executeAtSpinner.setEnabled(false);
            }

        }
    }

    /**
     * Handle actions
     * 
     * @param e ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();
        // The buttons are told apart by identity. Send, delete and cancel close the dialog only on
        // success or cancel, while show leaves it open.
        if (source.equals(sendButton)) {
            sendFax();
        } else if (source.equals(showButton)) {
            showFax();
        } else if (source.equals(deleteButton)) {
            deleteFax();
        } else if (source.equals(cancelButton)) {
            exit(1);
        } else if (source.equals(searchButton)) {
            // während der Arztsuche bleibt der Dialog nicht im Vordergrund
            setAlwaysOnTop(false); 
            // The dialog drops out of always-on-top first, so the search dialog is not hidden
            // behind it.
            UASucheDialog uaSucheDialog = new UASucheDialog(evaClient);
            try {
                // Anfangsbuchstabe des Nachnamens und erste Ziffer der PLZ als Suchvorgabe
                String uaNachname = "";
                String uaOrt = "";
                if (uaid != null) {
                    EVAUeberweisenderArzt ua = evaConnector.getEVAUeberweisenderArzt(faxUCI, uaid);
                    uaNachname = ua.getNachname("");
                    if (!uaNachname.isEmpty()) {
                        uaNachname = uaNachname.substring(0, 1);
                    }
                    uaOrt = ua.getPlzUndOrt("");
                    uaOrt = uaOrt.replaceAll("\\D", "").trim(); // nur Ziffern behalten
                    if (!uaOrt.isEmpty()) {
                        uaOrt = uaOrt.substring(0, 1);
                    }
                }
                Long id = uaSucheDialog.enableDialog(searchButton, faxUCI, uaNachname, uaOrt, false, true, false,
                                                        false, false, uaid);
                // A null id means the search was cancelled. Returning here still runs the finally
                // block, so the always-on-top state is restored.
                if (id == null) {
                    return;
                } else {
                    uaid = id;
                    uaNrStr = String.valueOf(id);
                    EVAUeberweisenderArzt ua = evaConnector.getEVAUeberweisenderArzt(faxUCI, uaid);
                    String uaTitle = ua.getTitel("");
                    String uaVorname = ua.getVorname("");
                    uaNachname = ua.getNachname("");
                    recipient = uaTitle + (uaTitle.isEmpty() ? "" : " ")
                                        + uaVorname + (uaVorname.isEmpty() ? "" : " ")
                                        + uaNachname;
                    faxNumber = ua.getFaxnummer();
                    recipientTextField.setText(recipient);
                    // The field is cleared first because insertString at offset 0 would otherwise
                    // put the new digits in front of the old number. A null fax number from the
                    // doctor leaves the field empty.
                    faxNumberTextField.setText("");
                    faxNumberDocument.insertString(0, faxNumber, null);

                }
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                JOptionPane.showMessageDialog(evaClient.getMainFrame(),
                                                "Fehler beim Abruf der UA-Stammdaten:\n Keine Verbindung zum EVA Server.", title,
                                                JOptionPane.ERROR_MESSAGE);
            } finally {
                setAlwaysOnTop(!isModal); // should be reset after search
            }
        }
    }

    /**
     * Faxauftrag senden
     */
    private void sendFax() {
        // Faxnummer überprüfen: muss aus nur Ziffern bestehen
        faxNumber = faxNumberTextField.getText();

        // Checks the field text, which IntegerDocument already keeps digit-only, for a length of 2
        // to 20 digits. For example, "0" fails and "0301234" passes.
        if (!faxNumber.matches("[0-9]{2,20}")) {
            JOptionPane.showMessageDialog(this, "Bitte geben Sie eine gültige Faxnummer ein.", title,
                    JOptionPane.ERROR_MESSAGE);
            faxNumberTextField.requestFocusInWindow();
            return;
        }
        // Uhrzeit abfragen
        executeAtTime.setTime(executeAtSpinnerDateModel.getDate());
        String noteText = noteTextField.getText();
        if (noteText.length() > 60) {
            // The note is cut to its first 60 characters before it is sent.
            noteText = noteText.substring(0, 60);
        }
        // Ausführung SCFAXJOB^CAPIFAXR(job,faxNumber,recipient,note,UA-Nummer,Benutzerkürzel,zeitgesteuert,Stunden:Minuten)
        final String cmd =
                "w $$SCFAXJOB^CAPIFAXR(\"" + faxJob
                + "\",\"" + faxNumber
                + "\",\"" + MumpsHelper.escapeQuotationMarks(recipientTextField.getText())
                + "\",\"" + MumpsHelper.escapeQuotationMarks(noteText)
                + "\",\"" + uaNrStr
                + "\",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel())
                + "\",\"" + (executeAtCheckBox.isSelected() ? "1" : "0")
                + "\",\"" + executeAtTime.get(GregorianCalendar.HOUR_OF_DAY)
                + ":" + executeAtTime.get(GregorianCalendar.MINUTE) + "\")";
        // If the call throws, retVal stays "1". Its length of 1 means the error box adds no detail
        // text.
        String retVal = "1"; // Fehlermeldung
        try {
            retVal = evaConnector.executeCommand(faxUCI, cmd);
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbank-Funktion " + cmd, ex);
        }
        // Only a reply of "0", ignoring surrounding whitespace, counts as success. For a longer
        // reply the box shows it from the third character on, so "1,text" shows "text". On failure
        // the dialog stays open.
        if (!retVal.trim().equals("0")) {
            JOptionPane.showMessageDialog(this, "Das Faxdokument kann nicht gesendet werden"
                    + (retVal.length() > 2 ? ":\n" + retVal.substring(2) : "") + ".", title,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Fax-Job von diesem Arbeitsplatz aus wurde freigegeben
        exit(0);
    }

    /**
     * Faxauftrag nach Rückfrage löschen
     */
    private void deleteFax() {
        // Rückfrage vor dem Löschen
        final int answer = JOptionPane.showConfirmDialog(this, "Möchten Sie das Faxdokument löschen?", title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }

        // The server deletes the job with KCFAXDOC. Only a "0" reply closes the dialog with code
        // 0, as after sending.
        final String cmd = "w $$KCFAXDOC^CAPIFAXR(\"" + faxJob + "\")";
        String retVal = "1"; // Fehlermeldung
        try {
            retVal = evaConnector.executeCommand(faxUCI, cmd);
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbank-Funktion " + cmd, ex);
        }
        if (!retVal.trim().equals("0")) {
            JOptionPane.showMessageDialog(this, "Das Faxdokument konnte nicht gelöscht werden"
                    + (retVal.length() > 2 ? ":\n" + retVal.substring(2) : "") + ".", title,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        exit(0);
    }

    /**
     * Faxauftrag anzeigen
     */
    private void showFax() {
        // liegt das Fax im *.EVA-Format vor, wird daraus eine *.TIF-Datei erzeugt
        final String faxPath = evaClient.getPathToEvaextEio() + "/" + cFaxPrm.getValueFromSubindizes("EVA_FAX_DIR") + "/DOC/" + JJJJ + "/" + JJJJ + MM + "/" + JJJJ + MM + TT + "/";
        File faxFile = new File(faxPath + faxJob + ".EVA");
        // An .EVA file is first converted by the server routine EVA2TIF, which should produce the
        // .TIF file checked next. If conversion fails, the preview is aborted.
        if (faxFile.exists()) { // konvertieren
            final String cmd = "w $$EVA2TIF^CAPIFAXR(\"" + faxJob + "\")";
            String retVal = "1"; // Fehlermeldung
            try {
                retVal = evaConnector.executeCommand(faxUCI, cmd);
            } catch (MumpsExecuteException | RemoteException ex) {
                logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbank-Funktion " + cmd, ex);
            }
            if (!retVal.trim().equals("0")) {
                JOptionPane.showMessageDialog(this, "Das Faxdokument kann nicht angezeigt werden"
                        + (retVal.length() > 2 ? ":\n" + retVal.substring(2) : "") + ".", title,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        faxFile = new File(faxPath + faxJob + ".TIF");
        if (!faxFile.exists()) {
            JOptionPane.showMessageDialog(this, "Die Faxdatei\n" + faxFile.getAbsolutePath() + "\n"
                    + "ist nicht vorhanden.", title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Anzeigeprogramm muss da sein ...
        String capiFaxService;
        // On Linux the viewer directory comes from the server's mount-directory routine, with
        // linuxCapiFaxMount as the fallback if that call throws.
        if (System.getProperty("os.name").toUpperCase().contains("LINUX")) {
            capiFaxService = linuxCapiFaxMount;
            final String cmd = "s SYS=\"GTM\" w $$FNF^OS($$GMNTDIR^CAPIFAXH())";
            try {
                capiFaxService = evaConnector.executeCommand(faxUCI, cmd); // Pfad für das CAPI FAX Programmverzeichnis
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbank-Funktion " + cmd, ex);
            }
        } else { // Host, Server und Service bestimmen
            // On other systems the viewer is reached by the UNC-style path "//host/service/". The
            // host is HOSTNAME when that is non-empty, otherwise IP.
            if (cFaxPrm.getValueFromSubindizes("SERVER", "HOSTNAME").isEmpty()) {
                capiFaxService = cFaxPrm.getValueFromSubindizes("SERVER", "IP");
            } else {
                capiFaxService = cFaxPrm.getValueFromSubindizes("SERVER", "HOSTNAME");
            }
            capiFaxService = "//" + capiFaxService + "/" + cFaxPrm.getValueFromSubindizes("SERVER", "SERVICE") + "/";
        }
        capiFaxService += "Clients/FAXVIEW.EXE";
        final File tiffViewer = new File(capiFaxService);
        // canExecute checks that the file exists and is executable before any process is started.
        if (!tiffViewer.canExecute()) {
            JOptionPane.showMessageDialog(this, "Das Programm zur Faxanzeige fehlt.", title,
                    JOptionPane.ERROR_MESSAGE);
            return;
        } // Aufruf des Programms
        final LinkedList<String> parameters = new LinkedList<>();
        if (System.getProperty("os.name").toUpperCase().contains("LINUX")) {
            // On Linux the Windows viewer is started through wine, so "wine" goes in front of the
            // viewer path.
            parameters.add("wine");
        }
        parameters.add(tiffViewer.getAbsolutePath());
        parameters.add(faxFile.getAbsolutePath());
        final ProcessBuilder pb = new ProcessBuilder(parameters);
        try {
            // The viewer is started without waiting for it, so the dialog stays usable while the
            // fax is shown.
            pb.start();
        } catch (final IOException ex) {
            JOptionPane.showMessageDialog(this, "Fehler bei Aufruf des Programms zu Faxanzeige.", title,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Dialog schliessen und Exit Code weiter geben
     */
    private class CloseWindowAction extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            // Fires only when the user closes the window through its frame. That counts as keeping
            // the job, and DISPOSE_ON_CLOSE then disposes it, which leads to windowClosed.
            exitCode = 1;
            
        }

        @Override
        public void windowClosed(WindowEvent e) {
            // Runs after every dispose, whether from exit or the window frame, so this is the one
            // place where focus returns to the terminal and the lock is released.
            if (evaClient != null && evaClient.getTerminalPanel() != null) {
                // Fokus auf das TerminalPanel setzen
                evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            }
            // Dateilock freigeben
            if (jobLock != null) {
                jobLockFile.deleteLock();
            }
        }
    }

    /**
     * IntegerDocument prüft, ob Ziffern eingetragen werden
     */
    private static class IntegerDocument extends PlainDocument {

        /**
         * Prüft ob nur ganze Zahlen eingetragen werden
         *
         * @param offset     Offset
         * @param s          String s
         * @param attributeSet AttributeSet (unbenutzt)
         */
        @Override
        public void insertString(int offset, String s, AttributeSet attributeSet) {
            // Null or empty input inserts nothing, which is why callers can pass a possibly null
            // fax number directly.
            if (s == null || s.isEmpty()) {
                return;
            }
            final StringBuilder is = new StringBuilder();

            // Each character is parsed on its own, and anything that is not a digit throws and is
            // skipped. For example, "+49 (0)30" becomes "49030", because a lone "+" does not
            // parse.
            for (int i = 0; i < s.length(); i++) {
                try {
                    is.append(Integer.parseInt(s.substring(i, i + 1)));
                } catch (NumberFormatException ex) {
                }
            }
            s = is.toString();
            // If no digit remains, nothing is inserted and no document event fires.
            if (s.isEmpty()) {
                return;
            }
            try {
                super.insertString(offset, s, attributeSet);
            } catch (BadLocationException ex) {
            }
        }
    }
}
