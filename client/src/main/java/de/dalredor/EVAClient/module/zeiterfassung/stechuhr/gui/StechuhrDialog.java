/*
 * A modal Swing time-clock dialog that lets a user book Kommen (clock in) and Gehen (clock out)
 * against a MUMPS backend reached through evaClient.getEVAConnector(). Either show method first
 * sets dokukuerzel; showDialogFromEvaClient also checks the name and password. Each then calls
 * setInitialValues, which loads the day's target time, the clock-in state, the elapsed seconds and
 * the saldo from the server before the dialog is packed and shown. kommenGehen toggles the state,
 * sends the booking commands and starts or stops the per-second working-time timer. The static
 * dialogActive flag and the static istAngemeldet state are shared across calls, and doOnClose
 * stops the timers, clears the flag and disposes the window.
 */
package de.dalredor.EVAClient.module.zeiterfassung.stechuhr.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog der Stechuhr zum Kommen und Gehen
 */
@SuppressWarnings("serial")
public class StechuhrDialog extends JDialog {

    /**
     * Static flag, shared by all instances, that is true while a dialog is being prepared or
     * shown. showDialogFromEvaClient reads it through isDialogActive to skip the password prompt,
     * and every early return there, as well as doOnClose, resets it to false.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean dialogActive = new AtomicBoolean();

    // GUI
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel informationPanel;
    private JPanel workingTimePanel;

    private JLabel userLabel;
    private JLabel dateLabel;
    private JLabel timeLabel;
    private JLabel saldoLabel;
    private JLabel kommenGehenLabel;
    private JLabel workingTimeLabel;

    private JButton kommenGehenButton;

    /**
     * Static, so the clocked-in state is shared by all instances. setInitialValues sets it from
     * the first server field, and kommenGehen flips it before sending the booking.
     */
    private static boolean istAngemeldet;

    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static StechuhrDialog instance;
    private EVAClientInterface evaClient;

    // Dokukürzel
    private String dokukuerzel;
    // Name von Dokukürzel
    private String dkName;

    /**
     * All three Swing timers fire on the event dispatch thread. currentTimeTimer refreshes
     * timeLabel every second, workingTimeTimer advances duration by one second per tick while
     * clocked in, and buttonClickTimer re-enables the button once, four seconds after a click.
     */
    private Timer currentTimeTimer;
    private Timer workingTimeTimer;
    private Timer buttonClickTimer;

    // Start der Arbeitszeiterfassung
    private long workingTimeStartTime;

    // Dauer der Arbeitszeit
    private long duration;

    private Color redColor;
    private Color lightRedColor;
    private Color greenColor;
    private Color lightGreenColor;
    private Color greenButtonColor;

    private CircleProgressBar progress;

    // Sollzeit des Nutzers
    private int dailyWorkTime;
    /**
     * Setup allowance in minutes, read from the user's ruestzeit parameter. kommenGehen multiplies
     * it by 60 before adding it to duration, so 15 adds 900 seconds.
     */
    private int ruestZeit;

    private JCheckBox ruestzeitCheckBox;
    /**
     * True only when the general ruestzeit parameter reads exactly "1". It gates whether the
     * checkbox can be offered while the user is clocked out.
     */
    private boolean ruestZeitParamActive;

    /**
     * Set while the password prompt is pending. A call to showDialogFromEvaClient that arrives
     * while it is true clears both flags and returns without showing anything.
     */
    private boolean pwDialogOpen;

    /**
     * Singleton
     *
     * @param evaClient EVAClient
     * @return Instanz der Klasse
     */
    public static StechuhrDialog getInstance(EVAClientInterface evaClient) {
        // The check and the creation run under the class lock, so concurrent callers of
        // getInstance receive the same object.
        synchronized (StechuhrDialog.class) {
            if (instance == null) {
                instance = new StechuhrDialog(evaClient);
            }
        }
        return instance;
    }

    /**
     * Konstruktor
     *
     * @param evaClient EVAClient
     */
    public StechuhrDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    /**
     * Builds the components, timers and key bindings once. Server data is not loaded here; each
     * show method loads it through setInitialValues before the dialog becomes visible.
     */
    private void initComponents() {
        pwDialogOpen = false;
        setBackground(Color.white);
        setLayout(new BorderLayout());
        setResizable(false);
        setModal(true);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doOnClose();
            }
        });

        // Icons are copied only when the client provides them.
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }

        // Red marks the Gehen button state, greenButtonColor marks the Kommen button, and the two
        // lighter greens colour the progress ring.
        redColor = new Color(255, 100, 100);
        lightRedColor = new Color(255, 150, 150);
        greenColor = new Color(153, 204, 150);
        greenButtonColor = new Color(90, 170, 85);
        lightGreenColor = new Color(210, 230, 208);
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.white);

        //Panel mit Informationen
        informationPanel = new JPanel(new MigLayout());
        informationPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true));
        informationPanel.setBackground(Color.white);

        centerPanel = new JPanel(new MigLayout("nogrid,align 50% 50%"));
        centerPanel.setBackground(Color.white);

        // Label für den angemeldeten Benutzer
        userLabel = new JLabel();
        userLabel.setFont(userLabel.getFont().deriveFont(Font.BOLD, userLabel.getFont().getSize()));

        // Button zum Kommen/Gehen
        kommenGehenButton = new JButton("Kommen");
        kommenGehenButton.setBorderPainted(false);
        kommenGehenButton.setFocusPainted(false);
        kommenGehenButton.setFont(kommenGehenButton.getFont().deriveFont(Font.BOLD, (int) (kommenGehenButton.getFont().getSize() * 1.2f)));
        // The size scales with the client's font size factor; a factor of 1.5 gives 375 by 75
        // pixels. The preferred size is then tied to this minimum.
        kommenGehenButton.setMinimumSize(new Dimension((int) (250 * evaClient.getFontSizeFactor()), (int) (50 * evaClient.getFontSizeFactor())));
        kommenGehenButton.setPreferredSize(kommenGehenButton.getMinimumSize());
        kommenGehenButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Label für den Zeiterfassungsstatus
        kommenGehenLabel = new JLabel();

        // Kreis, in dem die Zeit angezeigt wird
        progress = new CircleProgressBar();
        progress.setUI(new ProgressCircleUI());
        progress.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        progress.setStringPainted(true);
        progress.setFont(progress.getFont().deriveFont(Font.BOLD, (int) (progress.getFont().getSize() * 1.2f)));
        progress.setBackground(Color.WHITE);
        progress.setButtonColor(Color.WHITE);
        progress.setProgressBarColor(greenColor);
        progress.setProgressBarSecondColor(lightGreenColor);
        progress.setStringColor(Color.BLACK);
        // Scaled the same way, so a factor of 1.5 gives 450 by 300 pixels.
        progress.setPreferredSize(new Dimension((int) (300 * evaClient.getFontSizeFactor()), (int) (200 * evaClient.getFontSizeFactor())));

        ruestzeitCheckBox = new JCheckBox("Rüstzeit anrechnen");
        // Hidden until setInitialValues or a Gehen booking finds a positive ruestZeit.
        ruestzeitCheckBox.setVisible(false);

        // Label mit der arbeitszeit
        workingTimeLabel = new JLabel(Helpers.getTimeString(duration, true), SwingConstants.CENTER);
        workingTimeLabel.setFont(workingTimeLabel.getFont().deriveFont(Font.BOLD, workingTimeLabel.getFont().getSize()));

        centerPanel.add(progress, "wrap");
        centerPanel.add(ruestzeitCheckBox, "wrap");
        centerPanel.add(kommenGehenButton, "wrap,growx");
        centerPanel.add(kommenGehenLabel);

        // Label Datum
        dateLabel = new JLabel();
        dateLabel.setFont(dateLabel.getFont().deriveFont(Font.BOLD, dateLabel.getFont().getSize()));

        // Label aktuellen Uhrzeit
        timeLabel = new JLabel(java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")) + " Uhr");
        timeLabel.setFont(timeLabel.getFont().deriveFont(Font.BOLD, timeLabel.getFont().getSize()));

        // Label Saldo
        saldoLabel = new JLabel();
        saldoLabel.setFont(saldoLabel.getFont().deriveFont(Font.BOLD, saldoLabel.getFont().getSize()));

        // Refreshes the HH:mm label every second. setInitialValues stops this timer and replaces
        // it with an identical one each time the dialog is shown.
        currentTimeTimer = new Timer(1000, e -> timeLabel.setText(java.time.LocalDateTime.now(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")) + " Uhr"));
        currentTimeTimer.start();

        dailyWorkTime = 0;

        // Timer zum Hochzählen der Arbeitszeit
        workingTimeTimer = new Timer(1000, e -> {
            // On each tick a non-negative duration gains one second. Only a value of exactly -1
            // stops the timer. Any other value, for example 100 becoming 101, refreshes the label,
            // the ring text and the ring value.
            if (duration >= 0) {
                duration++;
            }
            if (duration == -1) {
                workingTimeTimer.stop();
            } else {
                workingTimeLabel.setText(Helpers.getTimeString(duration, true));
                progress.setString(Helpers.getTimeString(duration, true));
                // setzt die Progressbar auf die Arbeitszeit, höchstens auf die Sollzeit
                int value = Math.min(dailyWorkTime, Math.toIntExact(duration));
                progress.setValue(value);
            }
        });

        // Timer, um den Button kurzzeitig zu deaktivieren
        buttonClickTimer = new Timer(4000, e -> kommenGehenButton.setEnabled(true));
        buttonClickTimer.setRepeats(false);

        //ActionListener fuer den Button zum Kommen/Gehen
        kommenGehenButton.addActionListener((ActionEvent e) -> {
            // The booking runs synchronously first. The button is then disabled so that further
            // clicks are ignored until buttonClickTimer re-enables it.
            kommenGehen();
            kommenGehenButton.setEnabled(false);
            buttonClickTimer.start();
        });

        // zusammenbauen der Panels
        informationPanel.add(new JLabel("Benutzer: "));
        informationPanel.add(userLabel, "wrap");
        informationPanel.add(new JLabel("Datum: "));
        informationPanel.add(dateLabel, "wrap");
        informationPanel.add(new JLabel("Uhrzeit: "));
        informationPanel.add(timeLabel, "wrap");
        informationPanel.add(new JLabel("Saldo: "));
        informationPanel.add(saldoLabel);

        //Zusammebauen der Gesamtansicht
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.add(informationPanel, BorderLayout.NORTH);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        setContentPane(mainPanel);

        // Key bindings
        JRootPane root = getRootPane();
        // Escape is bound at window level to doOnClose, the same path as the window's close
        // button.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doOnClose();
            }
        });

        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter goes through doClick, so it takes the same listener path as a mouse click,
                // including the four-second disable.
                kommenGehenButton.doClick();
            }
        });

    }

    /**
     * Öffnet den Dialog für das Dokukürzel der Zeiterfassung
     */
    public void showDialog() {

        // The code is taken from the client without the name and password checks that
        // showDialogFromEvaClient performs.
        dokukuerzel = evaClient.getDKZerf();

        // Set before the values are loaded, so isDialogActive already reports true during loading.
        dialogActive.set(true);
        setInitialValues();


        // Closing therefore goes only through the window listener, which calls doOnClose to stop
        // the timers and clear the flag.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(true);
        pack();
        // Pack first, then fix the packed size as the minimum, so the resizable dialog can grow
        // but never shrinks below its layout.
        setMinimumSize(getSize());
        setLocationRelativeTo(evaClient.getMainFrame());
        // The dialog was made modal in initComponents, so this call blocks until the dialog is
        // disposed.
        setVisible(true);
        requestFocus();
        setModal(true);
    }

    /**
     * Öffnet den Dialog für das übergebene Dokukürzel nach Prüfung von Name und Passwort
     *
     * @param dokukuerzel Dokukürzel des Benutzers
     */
    public void showDialogFromEvaClient(String dokukuerzel) {
        // A call that arrives while an earlier call's password prompt is still pending clears both
        // flags and shows nothing.
        if (pwDialogOpen) {
            dialogActive.set(false);
            pwDialogOpen = false;
            return;
        }

        this.dokukuerzel = dokukuerzel;

        //Prüfen ob übergebener DK exisitent.
        if (dokukuerzel.isEmpty() || dokukuerzel.equals(" ")) {
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Zeiterfassung", "Kein Benutzer angemeldet", "Es ist kein Benutzer angemeldet. Bitte melden Sie sich zuerst an, um die Stechuhr anzuzeigen.");
            dialogActive.set(false);
            return;
        }

        //Namen von Dokukuerzel ermitteln.
        try {
            // The code is escaped so that it stays inside the quoted subscript. An empty result
            // aborts with a message, because the user label needs a name.
            dkName = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\"))");
            if (dkName.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Zeiterfassung", "Kein Name angegeben", "Bei dem Dokukürzel \"" + dokukuerzel + "\" ist kein Name hinterlegt. Bitte tragen Sie zuerst Ihren vollständigen Namen ein, um die Zeiterfassung zu nutzen");
                dialogActive.set(false);
                return;
            }

            //Ist die Zeiterfassung aktiv oder der Dialog bereits offen, entfällt die Passwortabfrage
            if (!Zeiterfassung.isPluginActive() && !StechuhrDialog.isDialogActive()) {
                // Prüfen ob Passwort hinterlegt ist, da ohne Passwort die Zeiterfassung nicht genutzt werden kann..
                String dkPasswort = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\",\"PASS2\"))");
                // Two passwords are read: dkPasswort from the PASS2 node on the client UCI, and
                // zerfPasswort decoded through PASSDEC on the Zerf UCI.
                String zerfPasswort = evaClient.getEVAConnector().executeCommand(evaClient.getZerfUCI(), "W $$PASSDEC^UTIL1($G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\",\"passwortZeiterfassung\")))");

                // If both are empty, a message is shown and the dialog is not opened. If only
                // dkPasswort is set, no prompt appears and the dialog opens. If zerfPasswort is
                // set, the user must enter it.
                if (!dkPasswort.isEmpty() || !zerfPasswort.isEmpty()) {

                    if (!zerfPasswort.isEmpty() && !pwDialogOpen) {
                        pwDialogOpen = true;
                        String result = MultiInputDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung", "Passwort eingeben", "Bitte geben Sie das Passwort für die Zeiterfassung ein:", "N='Passwort',T='P'");
                        // Cancelling the prompt or entering nothing aborts silently with both
                        // flags cleared.
                        if (result == null || result.isEmpty()) {
                            dialogActive.set(false);
                            pwDialogOpen = false;
                            return;
                        }

                        // The input is trimmed, but the stored value is not. A match calls
                        // resetWrongPassword; a mismatch shows an error, calls countWrongPassword
                        // and aborts.
                        if (result.trim().equals(zerfPasswort)) {
                            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D resetWrongPassword^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\",0)");
                        } else {
                            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Zeiterfassung", "", "Das eingegebene Passwort ist falsch.");
                            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D countWrongPassword^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\",0)");
                            pwDialogOpen = false;
                            dialogActive.set(false);
                            return;
                        }
                    }
                } else {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Zeiterfassung", "Kein Passwort hinterlegt", "Bei dem Dokukürzel \"" + dokukuerzel + "\" ist kein Passwort hinterlegt. Bitte legen Sie zuerst ein Passwort fest, um die Zeiterfassung zu nutzen!");
                    dialogActive.set(false);
                    return;
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // Any server error during these checks is logged and aborts with both flags cleared,
            // so no dialog appears.
            evaClient.getLogger().log(Level.SEVERE, null, ex);
            pwDialogOpen = false;
            dialogActive.set(false);
            return;
        }


        // Reached only when all checks pass: the dialog is marked active, its values are loaded,
        // and it is shown.
        dialogActive.set(true);
        pwDialogOpen = false;
        setInitialValues();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(true);
        pack();
        setMinimumSize(getSize());
        setLocationRelativeTo(evaClient.getMainFrame());
        setVisible(true);
        requestFocus();
        setModal(true);
    }

    /**
     * Behandelt das Kommen/Gehen
     */
    private void kommenGehen() {
        // Button, label and istAngemeldet switch before the booking is sent. If the Kommen booking
        // fails, they are switched back; other errors are only logged.
        if (!istAngemeldet) {
            // Kept so that the label can be restored if the Kommen booking fails.
            String vorherigerText = kommenGehenLabel.getText();
            kommenGehenButton.setText("Gehen");
            kommenGehenButton.setBackground(redColor);
            progress.repaint();
            // The time shown comes from timeLabel's displayed minute, not from the server.
            kommenGehenLabel.setText("Kommen: " + timeLabel.getText());
            istAngemeldet = true;

            //Kommen buchen
            boolean gebucht = false;
            // gebucht becomes true only after the kommen command returns, which is what decides
            // whether the catch block rolls the state back.
            try {
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D kommen^Stechuhr(\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\")");
                gebucht = true;
                evaClient.getEVAConnector().sendCommandToListener("EVAClient.*", "EVACLIENT STECHUHR KOMMEN " + MumpsHelper.escapeQuotationMarks(dokukuerzel));
                // Setup time is credited only when it is positive and the checkbox is both visible
                // and ticked. Its minutes are added to the loaded duration at once, so 15 minutes
                // on top of 0 shows 900 seconds before the timer's next tick.
                if (ruestZeit > 0 && ruestzeitCheckBox.isVisible()) {
                    if (ruestzeitCheckBox.isSelected()) {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D addRuestZeit^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\")");
                        duration += ruestZeit * 60;
                        workingTimeLabel.setText(Helpers.getTimeString(duration, true));
                        progress.setString(Helpers.getTimeString(duration, true));
                        // setzt die Progressbar auf die Arbeitszeit, höchstens auf die Sollzeit
                        int value = Math.min(dailyWorkTime, Math.toIntExact(duration));
                        progress.setValue(value);
                    }
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
                if (!gebucht) {
                    kommenGehenButton.setText("Kommen");
                    kommenGehenButton.setBackground(greenButtonColor);
                    progress.repaint();
                    kommenGehenLabel.setText(vorherigerText);
                    istAngemeldet = false;
                    return;
                }
            }
            // Hidden once the user is clocked in, so the allowance can be credited only once per
            // Kommen.
            ruestzeitCheckBox.setVisible(false);
            // The start time is fetched from server time in milliseconds only while it is still
            // unset (zero or below). A failure is logged, and the timer starts anyway.
            if (workingTimeStartTime <= 0) {
                try {
                    String timestamp = String.valueOf(evaClient.getEVAConnector().getServerTime().getTime());
                    workingTimeStartTime = Long.parseLong(timestamp);
                } catch (RemoteException | MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
            // Counting resumes from the current duration, which includes any credited setup time.
            workingTimeTimer.start();
        } else {
            kommenGehenButton.setText("Kommen");
            kommenGehenButton.setBackground(greenButtonColor);
            progress.repaint();
            kommenGehenLabel.setText("Gehen: " + timeLabel.getText());
            istAngemeldet = false;

            ruestzeitCheckBox.setSelected(false);
            // istAngemeldet is already false here, so visibility depends only on the parameter and
            // on the ruestZeit value from the earlier load. The booking below may then refresh it.
            ruestzeitCheckBox.setVisible(ruestZeitParamActive && !istAngemeldet && ruestZeit > 0);

            //Gehen buchen
            try {
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D gehen^Stechuhr(\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\")");
                evaClient.getEVAConnector().sendCommandToListener("EVAClient.*", "EVACLIENT STECHUHR GEHEN " + MumpsHelper.escapeQuotationMarks(dokukuerzel));
                // After Gehen, ruestZeit is re-read so that the next Kommen offers the current
                // value. An empty parameter leaves the old value and the checkbox visibility
                // unchanged.
                if (ruestZeitParamActive) {
                    ruestzeitCheckBox.setSelected(false);
                    String ruestZeitString = evaClient.getEVAConnector().executeCommand(evaClient.getZerfUCI(), "W $G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\",\"ruestzeit\"))");
                    if (!ruestZeitString.isEmpty()) {
                        ruestZeit = Integer.parseInt(evaClient.getEVAConnector().executeCommand(evaClient.getZerfUCI(), "W $G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\",\"ruestzeit\"))"));
                        if (ruestZeit > 0) {
                            ruestzeitCheckBox.setText("Rüstzeit von " + ruestZeit + " Minuten anrechnen");
                            ruestzeitCheckBox.setVisible(true);
                        } else {
                            ruestzeitCheckBox.setVisible(false);
                        }
                    }
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
            // Stopped whether or not the Gehen booking succeeded, which freezes duration at its
            // current value.
            workingTimeTimer.stop();
            //Kommando mit dem Dokukürzel senden
            evaClient.getEVAConnector().sendCommand(dokukuerzel);
        }

        //Ist das Zeiterfassungs-Plugin aktiv, wird das Dashboard aktualisiert
        if (Zeiterfassung.isPluginActive()) {
            // The dashboard is refreshed and receives the new state, so it matches the button.
            Zeiterfassung.refreshDashBoard();
            Zeiterfassung.setIsLoggedIn(istAngemeldet);
        }
    }

    /**
     * Befüllt die Felder mit Daten des Benutzers
     */
    private void setInitialValues() {

        //Soll-Arbeitszeit (pro Tag) ausgeben
        dailyWorkTime = 0;
        try {
            // The weekday name is always formatted in German, so the profile key looked up below
            // is e.g. "Montag" regardless of the default locale.
            String weekday = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("EEEE", java.util.Locale.GERMAN));
            // The user's profile name selects the worktime for today's weekday. Without a profile,
            // soll stays empty and dailyWorkTime stays 0.
            String arbeitszeitProfile = evaClient.getEVAConnector().executeCommand(evaClient.getZerfUCI(), "W $G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\",\"arbeitszeitProfile\"))").trim();
            String soll = "";
            if (arbeitszeitProfile != null && !arbeitszeitProfile.isEmpty()) {
                soll = evaClient.getEVAConnector().executeCommand(evaClient.getZerfUCI(), "W $G(^ZEITERFASSUNG(\"parameter\",\"profiles\",\"" + arbeitszeitProfile + "\",\"" + weekday + "\",\"worktime\"))").trim();
            }

            if (!soll.isEmpty()) {
                // The stored target is multiplied by 60 to match duration, which the timer counts
                // in seconds, so "480" becomes 28800. An empty value leaves dailyWorkTime at 0.
                dailyWorkTime = Integer.parseInt(soll) * 60;
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }

        // The maximum is set before any value, so the Math.min caps below match the ring's range;
        // with a target of 0 the ring stays at 0.
        progress.setMaximum(dailyWorkTime);

        // Stopped here and restarted below only if the server reports the user as clocked in.
        workingTimeTimer.stop();

        currentTimeTimer.stop();
        currentTimeTimer = new Timer(1000, e -> timeLabel.setText(java.time.LocalDateTime.now(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")) + " Uhr"));
        currentTimeTimer.start();

        try {
            // The reply is split on "$&": field 0 is "1" when clocked in, field 1 is the duration
            // in seconds, field 2 is a time shown with "Uhr", and field 3 is the saldo. For
            // example, "1$&3600$&08:00" gives clocked in, 3600 seconds and "Kommen: 08:00 Uhr".
            String initialValues = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getInitialValues^Stechuhr(\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\")");
            dkName = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\"))");
            // The dollar sign is escaped because split takes a regular expression, in which $ is
            // an anchor.
            String[] initialValuesSplit = initialValues.split("\\$\\&");

            // Any first field other than "1" means the user is clocked out.
            istAngemeldet = initialValuesSplit.length > 0 && initialValuesSplit[0].equals("1");
            // The server value replaces any locally counted duration.
            duration = Long.parseLong(initialValuesSplit[1]);

            if (istAngemeldet) {
                workingTimeTimer.start();
            }

            workingTimeLabel.setText(Helpers.getTimeString(duration, true));
            // setzt die Progressbar auf die Arbeitszeit, höchstens auf die Sollzeit
            int value = Math.min(dailyWorkTime, Math.toIntExact(duration));
            progress.setValue(value);
            progress.setString(Helpers.getTimeString(duration, true));

            // The weekday name here follows the default locale, unlike the German weekday key used
            // for the profile lookup above.
            String dateString = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy"));
            setTitle("Stechuhr  " + dateString + "  " + dokukuerzel);
            userLabel.setText(dokukuerzel + " (" + dkName + ")");
            dateLabel.setText(dateString);

            // The saldo label is set only when a non-empty fourth field exists; otherwise it keeps
            // its text from an earlier show.
            String saldoString = initialValuesSplit.length > 3 ? initialValuesSplit[3] : "";
            if (!saldoString.isEmpty()) {
                String saldo = Helpers.getTimeString(Long.parseLong(initialValuesSplit[3]), false) + " Stunden";
                saldoLabel.setText(saldo);
            }

            // A missing or empty third field leaves the label as "Kommen: " or "Gehen: " with no
            // time.
            String time = (initialValuesSplit.length > 2) && (!initialValuesSplit[2].isEmpty()) ? initialValuesSplit[2] + " Uhr" : "";
            if (istAngemeldet) {
                kommenGehenButton.setText("Gehen");
                kommenGehenButton.setBackground(redColor);
                kommenGehenLabel.setText("Kommen: " + time);
            } else {
                kommenGehenButton.setText("Kommen");
                kommenGehenButton.setBackground(greenButtonColor);
                kommenGehenLabel.setText("Gehen: " + time);
            }

            // The checkbox is re-evaluated only while the user is clocked out; when clocked in,
            // its visibility is left as it was.
            ruestZeitParamActive = evaClient.getEVAConnector().executeCommand(evaClient.getZerfUCI(), "W $G(^ZEITERFASSUNG(\"parameter\",\"general\",\"ruestzeit\"))").equals("1");
            if (ruestZeitParamActive) {
                if (!istAngemeldet) {
                    ruestzeitCheckBox.setSelected(false);
                    String ruestZeitString = evaClient.getEVAConnector().executeCommand(evaClient.getZerfUCI(), "W $G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\",\"ruestzeit\"))");
                    // An empty user parameter leaves ruestZeit and the checkbox as they were.
                    if (!ruestZeitString.isEmpty()) {
                        ruestZeit = Integer.parseInt(evaClient.getEVAConnector().executeCommand(evaClient.getZerfUCI(), "W $G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(dokukuerzel) + "\",\"ruestzeit\"))"));
                        if (ruestZeit > 0) {
                            ruestzeitCheckBox.setText("Rüstzeit von " + ruestZeit + " Minuten anrechnen");
                            ruestzeitCheckBox.setVisible(true);
                        } else {
                            ruestzeitCheckBox.setVisible(false);
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // A server error leaves the fields partly filled and is logged; the calling show
            // method still displays the dialog.
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Methode, welche beim schließen des Dialogs ausgeführt wird
     */
    public void doOnClose() {
        // Both timers are stopped and the flag is cleared before dispose. The instance is kept and
        // can be shown again, because setInitialValues reloads duration and restarts the timers.
        currentTimeTimer.stop();
        workingTimeTimer.stop();
        dialogActive.set(false);
        dispose();
    }

    public static boolean isDialogActive() {
        // Reads the static flag, which is shared by every instance.
        return dialogActive.get();
    }
}
