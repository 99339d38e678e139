/*
 * Shows a Swing window in which one fax, given by its ID and source file, is checked, edited and
 * handed to the MUMPS fax backend. The constructor takes a per-fax lock file so that only one
 * workstation edits the fax; the form is built only when the lock is taken, and callers then call
 * enableDialog to show it or discard it. setContent prefills the note, recipient, fax number and
 * send time from the database. Sending moves or copies the file into a dated fax folder, calls
 * CREATEFAX^EVAFAXE and notifies the fax service. Every way out of the window goes through close,
 * which saves the window position, deletes an uncopied source file and removes the lock.
 */
package de.dalredor.EVAClient.module.evafax.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.EVAClient.module.evafax.EvaFaxPanel;
import de.dalredor.EVAClient.module.evafax.evabox.EvaFaxSocket;
import de.dalredor.EVAClient.module.evafax.helpers.Helpers;
import de.dalredor.EVAClient.module.evafax.object.FaxCreationMethod;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;

import net.miginfocom.swing.MigLayout;

import util.Misc;

/**
 * Mit dem Fax-Auftrags-Dialog können die wichtigsten Informationen zu einem
 * Faxauftrag eingegeben bzw. frei editiert und das Fax versendet werden.
 * Verlassen wird der Dialog, indem man entweder "Senden" wählt oder den
 * Dialog anderweitig schließt.
 */
public class EvaFaxAuftrag extends JFrame implements ActionListener, ItemListener {

    /**
     * User preference node that keeps the last window position under the key "position" as "x,y";
     * the constructor reads it and close writes it.
     */
    private final Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/EVAFax");

    /**
     * UCI of the fax database, used for the fax settings and for the CREATEFAX call; the patient's
     * own data is read through uci instead.
     */
    private final String faxUCI = EvaFaxPanel.getFaxUCI();

    private final Logger logger;
    private final EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
    /**
     * Wahr, wenn der Dialog über den Konstruktor mit Bemerkung erzeugt wurde;
     * die Fensterposition wird dann nicht gespeichert.
     */
    private boolean internalCall;

    /**
     * Fax ID; it names both the lock file (Fax_<id>) and the target file in the fax folder.
     */
    private final String evaFaxID;
    private final String uci;
    /**
     * Patient number with its leading zeros removed by the constructor, or "0" when nothing is
     * left.
     */
    private final String patientennummer;
    private final String überweisenderArzt;
    private final String faxnummer;

    /**
     * EJC/Fax-Datei, die an die EVABox weitergereicht werden soll und ggf.
     * bearbeitet werden soll.
     */
    private final Path ejcPath;
    /**
     * Lock-Datei, die angibt, dass eine EVA-Instanz diese Datei gerade
     * bearbeitet.
     */
    private final Path lock;
    /**
     * Gibt an, ob die Datei kopiert werden soll
     */
    private final boolean copyFile;
    /**
     * True only when this instance created the lock file; if false, the form is never built and
     * enableDialog disposes the window.
     */
    private final boolean enabled;

    /**
     * Model behind the time spinner; only its hour and minute are used when sending, and sendFax
     * supplies the date.
     */
    private SpinnerDateModel executeAtSpinnerDateModel;

    private JButton sendButton;
    // showButton zeigt die Datei mit dem Standardprogramm an, ohne einen
    // Faxauftrag zu erstellen.
    private JButton showButton;
    private JButton searchButton;
    private JButton deleteButton;
    private JButton cancelButton;
    private JPanel mainPanel;
    private JPanel buttonPanel;

    private JLabel faxNumberLabel;
    private JLabel recipientLabel;
    private JLabel noteLabel;

    /**
     * These initial fields are replaced by initComponents; they matter only when the lock fails
     * and initComponents is never run.
     */
    private JTextField faxNumberTextField = new JTextField();
    private JTextField recipientTextField = new JTextField();
    private JTextField noteTextField = new JTextField();

    private JCheckBox executeAtCheckBox;
    private JSpinner executeAtSpinner;
    private JComponent executeAtEditor;

    /**
     * Passed to the referring-doctor search as its starting last name and place.
     */
    private String oldLastName = "";
    private String oldPlace = "";
    /**
     * Set only after the database accepted the fax, so callers can tell a sent fax from a
     * cancelled or failed one.
     */
    private boolean faxSent;

    /**
     * Erzeugt einen {@link EvaFaxAuftrag} und bereitet die
     * Oberfläche so weit vor, dass man sie mit {@link #enableDialog()}
     * aktivieren kann ohne noch weitere Aktionen wie Setzen der Kommentarzeile
     * vornehmen zu müssen.
     */
    public EvaFaxAuftrag(EVAClientInterface evaClient, String evaFaxID, String uci, String patientennummer, String überweisenderArzt, String faxnummer, String filePath, boolean copyFile, boolean showLockedDialog, boolean wait) {
        // The connector and logger are taken from the client before any early return, because
        // close, lock and the dialogs need them.
        this.evaClient = evaClient;
        this.evaConnector = evaClient.getEVAConnector();
        this.logger = evaClient.getLogger();

        this.evaFaxID = evaFaxID;
        this.uci = uci;
        // Strips leading zeros one character at a time, e.g. "00123" becomes "123"; "000" becomes
        // "", which the next line turns into "0".
        for (; patientennummer.startsWith("0"); patientennummer = patientennummer.substring(1)) {
        }
        this.patientennummer = patientennummer.isEmpty() ? "0" : patientennummer;
        this.überweisenderArzt = überweisenderArzt;
        this.faxnummer = faxnummer;
        // Splits at the first "evaext\" or "evaext/", ignoring case, so a path recorded on another
        // system can be re-rooted under this client's evaext path. For example
        // "X:\EVAEXT\fax\a.pdf" leaves "fax\a.pdf"; if the local evaext path starts with "/", the
        // backslashes become slashes before resolving. A path without that segment is used
        // unchanged.
        String[] splitted = filePath.split("(?i)evaext[\\\\/]", 2);
        if (splitted.length == 2) {
            this.ejcPath = Paths.get(evaClient.getPathToEvaextEio()).resolve(evaClient.getPathToEvaextEio().startsWith("/") ? splitted[1].replace("\\", "/") : splitted[1]);
        } else {
            this.ejcPath = Paths.get(filePath);
        }
        // The lock path uses lower-case "evaext" under TEMP/EVAFAX, so every workstation that
        // receives the same evaext path checks the same file.
        this.lock = Paths.get(evaClient.getPathToEvaextEio().replace("EVAEXT", "evaext") + "/TEMP/EVAFAX/Fax_" + evaFaxID);
        this.copyFile = copyFile;
        // When waiting is requested and the fax is still free, pause one second and check again,
        // so that a workstation that is just taking the lock is seen.
        if (wait && !isLocked()) {
            Helpers.trySleep(1_000);
        }
        if (isLocked()) {
            // The "already being edited" message appears when not waiting, or when waiting and the
            // caller asked for it; in both cases the fax stays disabled and nothing is built.
            if (!wait || showLockedDialog) {
                logger.log(Level.FINE, "EVA-Fax: Das Fax " + evaFaxID + " wird bereits von einem anderen EVA-Arbeitsplatz bearbeitet");
                OkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "Faxdialog wird bereits ausgeführt", "Ein anderer Arbeitsplatz bearbeitet dieses Fax bereits", "Daher können Sie dieses Fax (Fax-ID: " + evaFaxID + ") nicht bearbeiten.");
            }
            this.enabled = false;
            return;
        }
        // Lock can still fail if another station creates the file between the check above and this
        // call; then the form is never built.
        this.enabled = lock();
        if (!enabled) {
            logger.log(Level.FINE, "EVA-Fax: Das Fax {0} wird bereits von einem anderen EVA-Arbeitsplatz bearbeitet", evaFaxID);
            return;
        }
        // Closing with the window button also runs close, so the lock and the source file are
        // handled the same way as with Cancel or Escape.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        initComponents();
        setContent();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("EVA Fax - Auftrag erstellen");
        // A stored position is used only when it matches "digits,digits", e.g. "120,340"; a
        // missing or malformed value leaves the default placement.
        final String windowPosition = preferences.get("position", "");
        if (windowPosition.matches("\\d+,\\d+")) {
            String[] windowPositionData = windowPosition.split(",");
            setLocation(Integer.parseInt(windowPositionData[0]), Integer.parseInt(windowPositionData[1]));
        }
        toFront();
        // The window is kept always on top only until it opens, so it comes up above other windows
        // without staying pinned there.
        setAlwaysOnTop(true);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                EvaFaxAuftrag.this.setAlwaysOnTop(false);
            }
        });
    }

    /**
     * Erzeugt einen {@link EvaFaxAuftrag} und bereitet die Oberfläche so weit
     * vor, dass man sie mit {@link #enableDialog()} aktivieren kann ohne noch
     * weitere Aktionen wie Setzen der Kommentarzeile vornehmen zu müssen.
     */
    public EvaFaxAuftrag(EVAClientInterface evaClient, String evaFaxID, String uci, String patientennummer, String überweisenderArzt, String faxnummer, String filePath, String notice) {
        // Always copies, never waits and never shows the locked message. internalCall is set only
        // after this returns, so the stored position was already applied; the next line then
        // centres the window on the main frame instead.
        this(evaClient, evaFaxID, uci, patientennummer, überweisenderArzt, faxnummer, filePath, true, false, false);
        setLocationRelativeTo(evaClient.getMainFrame());
        // Overwrites the note that setContent built from the patient data with the caller's
        // notice.
        noteTextField.setText(notice);
        this.internalCall = true;
    }

    /**
     * Macht den Faxdialog für den User sichtbar, sodass dieser ein Fax
     * versenden kann. Konnte das Fax nicht gesperrt werden, wird der Dialog
     * stattdessen verworfen.
     */
    public void enableDialog() {
        // A window whose lock failed is disposed instead of shown; nothing else marks it as
        // unusable for the caller.
        if (enabled) {
            setVisible(true);
        } else {
            dispose();
        }
    }

    /**
     * Creates all controls, wires the buttons and the check box to this object's listeners, and
     * lays them out with MigLayout. The send button becomes the default button, so Enter sends.
     * Escape is routed to close.
     */
    private void initComponents() {
        noteTextField = new JTextField(30);
        recipientTextField = new JTextField(30);
        faxNumberTextField = new JTextField(20);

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
        // Shows hours and minutes only; the date part of the spinner value is ignored when
        // sending.
        executeAtEditor = new JSpinner.DateEditor(executeAtSpinner, "HH:mm");
        executeAtSpinner.setEditor(executeAtEditor);
        // Stays disabled until the "execute at" check box is selected; see itemStateChanged.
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

        searchButton.addActionListener(this);
        sendButton.addActionListener(this);
        showButton.addActionListener(this);
        deleteButton.addActionListener(this);
        cancelButton.addActionListener(this);
        executeAtCheckBox.addItemListener(this);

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

        // The button row has no grid. Delete and Cancel share a size group ("sg") and are pushed
        // to the right edge.
        buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
        buttonPanel.add(sendButton);
        buttonPanel.add(showButton);
        buttonPanel.add(deleteButton, "sg,gap push");
        buttonPanel.add(cancelButton, "sg");

        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImages(evaClient.getIconImages());
        this.rootPane.setDefaultButton(sendButton);
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        this.rootPane.getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                close();
            }
        });
        this.setResizable(false);
        // Pack must run after all components are added; the window is not resizable, so this is
        // its final size.
        this.pack();
    }

    private void setContent() {
        try {
            // The fax settings hold the send time as a flag letter and a time. For example
            // "J18:30" selects the check box and sets 18:30, and "N07:15" sets 07:15 without
            // selecting it. Other non-null text keeps the current time and selects only if it
            // starts with "J". A null value gives 18:30, not selected.
            String sendDelay = evaConnector.executeCommand(faxUCI, "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"FAX SENDEZEIT\"))");
            Calendar calendar = Calendar.getInstance();
            if (sendDelay != null) {
                if (sendDelay.matches("^[JN]\\d{2}:\\d{2}$")) {
                    String[] hhmm = sendDelay.substring(1).split(":");
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(hhmm[1]));
                }
                executeAtCheckBox.setSelected(sendDelay.startsWith("J"));
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, 18);
                calendar.set(Calendar.MINUTE, 30);
                executeAtCheckBox.setSelected(false);
            }
            executeAtSpinnerDateModel.setValue(calendar.getTime());
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.WARNING, "EVA-Fax: Der Zugriff auf die Datenbank schlug fehl", ex);
        }

        // The patient lookup runs only for a real, all-digit patient number; otherwise the note is
        // just the UCI.
        if (!patientennummer.equals("0") && patientennummer.matches("\\d+")) {
            try {
                // Der Namensstring enthält das SD-Feld 01 in der Form
                // "Nachname$&Vorname$&..."
                String nameString = evaConnector.executeCommand(uci, "W $G(^SD(" + patientennummer + ".01))");

                String lastName = "";
                String firstName = "";
                // Name parts are used only when the value contains "$&". For example
                // "Muster$&Erika$&..." gives "Erika Muster"; a value without "$&" leaves the name
                // empty.
                if (!nameString.isEmpty()) {
                    String[] splitted = nameString.split("\\$&");
                    if (splitted.length >= 2) {
                        lastName = splitted[0];
                        firstName = splitted[1];
                    }
                }
                String name = firstName + (lastName.isEmpty() ? "" : " " + lastName);

                String gender = evaConnector.executeCommand(uci, "W $G(^SD(" + patientennummer + ".06))");
                // Only the first letter of the gender field counts, so "W" gives "Patientin", "M"
                // gives "Patient" and anything else, including empty, gives "Patient(in)".
                if (!gender.isEmpty()) {
                    gender = gender.substring(0, 1);
                }
                switch (gender) {
                    case "W":
                        noteTextField.setText(uci + "  Patientin " + patientennummer + " " + name);
                        break;
                    case "M":
                        noteTextField.setText(uci + "  Patient " + patientennummer + " " + name);
                        break;
                    default:
                        noteTextField.setText(uci + "  Patient(in) " + patientennummer + " " + name);
                        break;
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.SEVERE, "EVA-Fax: Der Zugriff auf die Datenbank schlug fehl", ex);
            }
        } else {
            noteTextField.setText(uci);
        }
        recipientTextField.setText(überweisenderArzt);
        faxNumberTextField.setText(faxnummer);
        // Focus goes to the first field that still needs input: the recipient, then the fax
        // number, otherwise the note.
        if (recipientTextField.getText().isEmpty()) {
            recipientTextField.requestFocusInWindow();
        } else if (faxNumberTextField.getText().isEmpty()) {
            faxNumberTextField.requestFocusInWindow();
        } else {
            noteTextField.requestFocusInWindow();
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getItemSelectable();
        if (source.equals(executeAtCheckBox)) {
            // Selecting the check box enables the time spinner and moves focus to it; clearing it
            // disables the spinner again.
            if (executeAtCheckBox.isSelected()) {
                executeAtSpinner.setEnabled(true);
                executeAtSpinner.requestFocusInWindow();
            } else {
                executeAtSpinner.setEnabled(false);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // One listener serves all five buttons; the source decides the action.
        Object source = e.getSource();
        if (source.equals(sendButton)) {
            // Das Fax wird gesendet
            sendFax();
        } else if (source.equals(showButton)) {
            // Das Fax wird angezeigt
            showFax();
        } else if (source.equals(deleteButton)) {
            deleteFax();
        } else if (source.equals(cancelButton)) {
            // Wir brechen den Vorgang ab
            close();
        } else if (source.equals(searchButton)) {
            UASucheDialog uaSucheDialog = new UASucheDialog(evaClient);
            logger.log(Level.FINER, "EVA-Fax: Öffne UA-Dialog...");
                // The dialog returns the selected doctor's number, or null when nothing was
                // chosen; -1L and the flags are passed through as the search dialog expects.
                Long überweisendeArztnummer = uaSucheDialog.enableDialog(this, uci, oldLastName, oldPlace, false, true, false, false, false, -1L);
            if (überweisendeArztnummer != null) {
                EVAUeberweisenderArzt ua = evaConnector.getEVAUeberweisenderArzt(uci, überweisendeArztnummer);
                if (ua != null) {
                    try {
                        String title = ua.getTitel("");
                        String firstName = ua.getVorname("");
                        String lastName = ua.getNachname("");
                        // Joins title, first name and last name and squeezes repeated spaces; with
                        // no title, " Anna Schmidt" becomes "Anna Schmidt".
                        recipientTextField.setText(String.join(" ", title, firstName, lastName).trim().replaceAll("  +", " "));
                        faxNumberTextField.setText(ua.getFaxnummer("").trim());
                    } catch (MumpsExecuteException | RemoteException ex) {
                        evaClient.getLogger().log(Level.WARNING, "EVA-Fax: Der Zugriff auf die Datenbank schlug fehl", ex);
                    }
                }
            }
        }
    }

    private void sendFax() {
        // Removes slashes, hyphens and spaces, e.g. "0711/123-45 6" becomes "0711123456". The
        // number is accepted only if Long.parseLong succeeds, so a leading "+" passes, but letters
        // or more than 19 digits fail. It also needs at least three characters.
        String faxnumber = faxNumberTextField.getText().replaceAll("[/\\- ]", "");
        boolean faxnumberIsLong = true;
        try {
            Long.parseLong(faxnumber);
        } catch (NumberFormatException ignore) {
            faxnumberIsLong = false;
        }
        if (faxnumber.length() >= 3 && faxnumberIsLong) {
            String notice = noteTextField.getText().trim();
            String recipient = recipientTextField.getText().trim();
            // The place sent with the fax is this workstation's spool department, or its location
            // if that is empty, or "" if both are empty or the call fails.
            String place = getMumpsString(evaClient.getUCI(), "W $G(^PRM(\"DEVVT\"," + evaClient.getEIO() + ",\"SPOOLABT\"))", "");
            if (place.isEmpty()) {
                place = getMumpsString(evaClient.getUCI(), "W $G(^PRM(\"DEVVT\"," + evaClient.getEIO() + ",\"ORT\"))", "");
            }
            Date now = Calendar.getInstance().getTime();
            // Without a scheduled time, the send time is the creation time.
            Date sendezeit = new Date(now.getTime());
            if (executeAtCheckBox.isSelected()) {
                SimpleDateFormat datum = new SimpleDateFormat("dd.MM.yyyy");
                SimpleDateFormat uhrzeit = new SimpleDateFormat("HH:mm");
                SimpleDateFormat datumUhrzeit = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                Date date = executeAtSpinnerDateModel.getDate();
                // Combines today's date with the spinner's hour and minute. If that is already
                // past, the time is moved forward by 86,400,000 ms (24 hours). For example, at
                // 19:00 a setting of 18:30 sends at 18:30 the next day.
                String sendezeitString = datum.format(now) + " " + uhrzeit.format(date);
                try {
                    sendezeit = datumUhrzeit.parse(sendezeitString);
                } catch (ParseException impossible) {
                    // Unmögliche Exception, wurde oben fest erzeugt.
                    return;
                }
                if (sendezeit.before(now)) {
                    sendezeit.setTime(sendezeit.getTime() + 86400000);
                }
            }
            // Fax folder from the settings, or "EVAFAX" when unset or unreadable; below it the
            // file goes into year, year_month and year_month_day subfolders of the creation date.
            String evaFaxFolder = getMumpsString(faxUCI, "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"FAX FAXORDNER\"))", "EVAFAX");
            String datePath = new SimpleDateFormat("yyyy/yyyy_MM/yyyy_MM_dd").format(now);
            // Keeps the text after the last dot as the extension, e.g. "a.b.pdf" gives "pdf"; the
            // target file is named Fax_<id>.<ext>.
            String[] splitted = ejcPath.toString().split("\\.");
            String dateiendung = splitted[splitted.length - 1];
            Path evaFaxDir = Paths.get(evaClient.getPathToEvaextEio() + "/" + evaFaxFolder + "/" + datePath);
            Path evaFaxPath = Paths.get(evaClient.getPathToEvaextEio() + "/" + evaFaxFolder + "/" + datePath + "/" + "Fax_" + evaFaxID + "." + dateiendung);
            // Directory of the target file as text, with the file name cut off, so the backend
            // gets the folder and the file name separately.
            String evaextPath = evaFaxPath.toAbsolutePath().toString().replace(evaFaxPath.getFileName().toString(), "");
            try {
                // Faxdatei in das Faxverzeichnis kopieren bzw. verschieben
                if (Files.exists(evaFaxDir) || Files.exists(Files.createDirectories(evaFaxDir))) {
                    if (copyFile) {
                        Files.copy(ejcPath, evaFaxPath, StandardCopyOption.REPLACE_EXISTING);
                        logger.log(Level.FINE, "EVA-Fax: Datei kopiert: \"" + ejcPath.toAbsolutePath() + "\" -> \"" + evaFaxPath.toAbsolutePath() + "\"");
                    } else {
                        Files.move(ejcPath, evaFaxPath, StandardCopyOption.REPLACE_EXISTING);
                        logger.log(Level.FINE, "EVA-Fax: Datei verschoben: \"" + ejcPath.toAbsolutePath() + "\" -> \"" + evaFaxPath.toAbsolutePath() + "\"");
                    }
                } else {
                    throw new IOException("Verzeichnis \"" + evaFaxDir.toAbsolutePath().toString() + "\" konnte nicht erzeugt werden");
                }
            } catch (IOException ex) {
                // Sending only continues if Misc.waitForFile reports the target file present.
                // Otherwise the dialog closes, keeps the source file and releases the lock
                // without creating the fax.
                if (!Misc.waitForFile(evaFaxPath, 10_000)) {
                    // On this path the fax is not created; the lock is released here directly, and
                    // close is not called.
                    evaClient.getLogger().log(Level.SEVERE, "EVA-Fax: Faxdatei \"" + ejcPath.toAbsolutePath().toString() + "\" konnte nicht in das richtige Verzeichnis (\"" + evaFaxPath.toAbsolutePath().toString() + "\") " + (copyFile ? "kopiert" : "verschoben") + " werden");
                    OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, "Faxdatei konnte nicht " + (copyFile ? "kopiert" : "verschoben") + " werden", "Die Faxdatei konnte nicht in das Faxverzeichnis " + (copyFile ? "kopiert" : "verschoben") + " werden", "Das Fax kann nicht verschickt werden.");
                    dispose();
                    unlock();
                    return;
                } else {
                    logger.fine("EVA-Fax: Datei verschoben: \"" + ejcPath.toAbsolutePath() + "\" -> \"" + evaFaxPath.toAbsolutePath() + "\"");
                }
            }
            // The documentation code is sent as an empty string when unset; a null would break the
            // argument list given to buildMumpsCall.
            String dokukürzel = evaClient.getDokumentationsKuerzel();
            // Ein nicht gesetztes Dokukürzel wird als leerer String übergeben
            if (dokukürzel == null) {
                dokukürzel = "";
            }
            try {
                // Creates the fax record and writes a creation log entry in a single command,
                // joined by a comma. Creation and send time are passed as epoch milliseconds.
                evaConnector.executeCommand(faxUCI, MumpsHelper.buildMumpsCall("D CREATEFAX^EVAFAXE", new Object[]{
                    evaFaxID, dokukürzel, now.getTime(), sendezeit.getTime(), recipient,
                    faxnumber, place, uci, patientennummer, notice, evaextPath,
                    evaFaxPath.getFileName().toString()
                }) + ","
                        + MumpsHelper.buildMumpsCall("LOG^EVAFAXS", new Object[]{
                            "ERSTELLUNG",
                            "Fax erstellt:  EIO=" + evaClient.getEIO() + "  ID=" + evaFaxID + "  Methode=" + FaxCreationMethod.MANUAL_DIALOG,
                            "INFO"
                        })
                );
                logger.log(Level.FINE, "EVA-Fax: Fax " + evaFaxID + " angelegt");
                // The fax service is notified on the client's executor, so the event thread does
                // not wait for the socket.
                evaClient.getSwExecutorService().submit(() -> EvaFaxSocket.notifyEvaFaxService(evaClient, false));
                this.faxSent  = true;
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.SEVERE, "EVA-Fax: Fax konnte nicht angelegt werden", ex);
                OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, "Faxversand fehlgeschlagen", "Die Datenbank reagiert nicht", "Das Fax konnte nicht angelegt werden.");
            }
            // Runs whether or not the database call worked; faxSent tells the two apart, and the
            // lock is always released.
            close();
        } else {
            // An unusable number keeps the window open so the user can correct it.
            OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE, "Faxnummer wurde nicht erkannt", "Die Faxnummer konnte nicht erkannt werden", "Bitte geben Sie eine gültige Faxnummer ein.");
        }
    }

    private void deleteFax() {
        // Asks for confirmation; only the answer "2" proceeds. The fax is then removed only by
        // close, which deletes the source file when it was not to be copied and releases the lock;
        // no database call is made.
        String answer = JnaDialog.getInstance(evaClient).showDialog(null, null, "Fax löschen", "Briefe bleiben weiterhin bestehen", "Möchten Sie das Fax löschen?", "0", true, null);
        if (answer.equals("2")) {
            logger.log(Level.FINE, "EVA-Fax: Fax " + evaFaxID + " wird gelöscht");
            close();
        }
    }

    /**
     * Opens the source file in the system's default program; no fax is created and the window
     * stays open.
     */
    private void showFax() {
        // nur Anzeigen, existiert die Datei auch?
        if (Files.exists(ejcPath)) {
            try {
                Desktop.getDesktop().open(ejcPath.toFile());
                logger.log(Level.FINE, "Datei \"" + ejcPath.toAbsolutePath() + "\" mit Standardprogramm geöffnet");
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.WARNING, "EVA-Fax: Öffnen der Datei \"" + ejcPath.toAbsolutePath().toString() + "\" mit Standardprogramm fehlgeschlagen", ex);
                OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, "Datei kann nicht geöffnet werden", "Beim Öffnen der Datei ist ein Fehler aufgetreten", "Die Datei kann momentan nicht geöffnet werden.");
            }
        } else {
            evaClient.getLogger().log(Level.SEVERE, "EVA-Fax: Faxdatei \"" + ejcPath.toAbsolutePath() + "\" nicht gefunden");
            OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, "Datei nicht gefunden", "Die Datei konnte nicht gefunden werden", "Die Datei kann nicht geöffnet werden");
        }
    }

    /**
     * Only tests whether the lock file exists; it does not tell whether this instance created it.
     */
    private boolean isLocked() {
        return Files.exists(lock);
    }

    /**
     * Ensures that TEMP/EVAFAX exists, waits a random 0 to 500 ms so that two stations starting
     * together are less likely to check at the same moment, and then creates the lock file.
     * Files.createFile fails if the file already exists, so only one creator succeeds even after a
     * race. Any failure returns false.
     */
    private boolean lock() {
        Path temp = Paths.get(evaClient.getPathToEvaextEio().replace("EVAEXT", "evaext") + "/TEMP/EVAFAX");
        if (!Files.exists(temp) || !Files.isDirectory(temp)) {
            try {
                Files.createDirectories(temp);
                logger.log(Level.FINE, "EVA-Fax: TEMP-Verzeichnis \"" + temp.toAbsolutePath() + "\" erzeugt");
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.WARNING, "EVA-Fax: Temporäres Faxverzeichnis \"" + temp.toAbsolutePath().toString() + "\" konnte nicht angelegt werden", ex);
                return false;
            }
        }
        try {
            Thread.sleep((long) (Math.random() * 500));
        } catch (InterruptedException ignore) {
        }
        if (Files.exists(lock)) {
            logger.log(Level.FINE, "EVA-Fax: Lock-Datei \"" + lock.toAbsolutePath() + "\" existiert bereits");
            return false;
        }
        try {
            Files.createFile(lock);
            logger.log(Level.FINE, "EVA-Fax: Lock-Datei \"" + lock.toAbsolutePath() + "\" erzeugt");
            return true;
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "EVA-Fax: Lock-Datei \"" + lock.toAbsolutePath() + "\" konnte nicht angelegt werden", ex);
            return false;
        }
    }

    private void unlock() {
        try {
            // Deletes the lock file; when that fails, deletion is left to JVM exit so the fax is
            // not locked forever.
            if (Files.deleteIfExists(lock)) {
                logger.log(Level.FINE, "EVA-Fax: Lock-Datei \"" + lock.toAbsolutePath() + "\" entfernt");
            }
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.SEVERE, "EVA-Fax: Lock-Datei \"" + lock.toAbsolutePath().toString() + "\" konnte nicht entfernt werden", ex);
            lock.toFile().deleteOnExit();
        }
    }

    /**
     * Runs a MUMPS command and returns its output, or the given default when the output is null or
     * empty or the call throws.
     */
    private String getMumpsString(String uci, String command, String standard) {
        try {
            String value = evaConnector.executeCommand(uci, command);
            return value != null && !value.isEmpty() ? value : standard;
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "EVA-Fax: MUMPS-Command \"" + command + "\" konnte nicht ausgeführt werden", ex);
            return standard;
        }
    }

    /**
     * Schließt den Dialog, speichert dabei die Fensterposition, löscht die
     * Faxdatei, falls diese nicht kopiert werden sollte, und entfernt die
     * Lock-Datei.
     */
    private void close() {
        // The window is hidden before its position is read and disposed before the file work, so
        // the user sees it close at once.
        setVisible(false);
        if (!internalCall) {
            preferences.put("position", getX() + "," + getY());
        }
        dispose();
        // When copyFile is false, the source file belongs to this window and is removed on any
        // exit. After a successful move nothing is left to delete.
        if (!copyFile) {
            try {
                if (Files.deleteIfExists(ejcPath)) {
                    logger.log(Level.FINE, "EVA-Fax: Faxdatei \"" + ejcPath.toAbsolutePath() + "\" nach Schließen des Faxdialogs gelöscht");
                }
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.WARNING, "EVA-Fax: Faxdatei \"" + ejcPath.toAbsolutePath().toString() + "\" konnte nicht gelöscht werden", ex);
                ejcPath.toFile().deleteOnExit();
            }
        }
        // Unlock runs last, after the file handling, so another station cannot reopen the fax
        // while its file is still being removed.
        unlock();
    }

    /**
     * Meaningful once the window has been closed; it is true only if CREATEFAX succeeded.
     */
    public boolean isFaxSent() {
        return faxSent;
    }
}
