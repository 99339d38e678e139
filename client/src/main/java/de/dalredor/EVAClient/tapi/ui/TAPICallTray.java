package de.dalredor.EVAClient.tapi.ui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.tapi.core.TAPICall;
import de.dalredor.EVAClient.tapi.core.TAPICallManager;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * <p>
 * Title: TAPICallTray
 * </p>
 * <p>
 * Description: Ein Element, das die letzten Anrufe und den aktuell angebotenen
 * Anruf darstellt. Hiermit kann man eigene Anrufe tätigen und das
 * Telefon-Logbuch öffnen.
 * </p>
 *
 */
public class TAPICallTray extends JPanel {

    /**
     * Maximal zu speichernde Anrufe
     */
    private static final int MAX_CALLS = 10;
    /**
     * Wie oft soll ein neuer Anruf angezeigt werden?
     */
    private static final int ALERT_ITERATIONS = 15;
    /**
     * Icon für unbestimmten Anruf
     */
    private static final ImageIcon undefinedCallIcon = Icons.getImageIcon("16", "tapi", "undefined");
    /**
     * Icon für ausgehender Anruf, nicht entgegengenommen
     */
    private static final ImageIcon outgoingCallRedIcon = Icons.getImageIcon("16", "tapi", "outgoing_red");
    /**
     * Icon für ausgehender Anruf, entgegengenommen
     */
    private static final ImageIcon outgoingCallGreenIcon = Icons.getImageIcon("16", "tapi", "outgoing_green");
    /**
     * Icon für eingehender Anruf, nicht entgegengenommen
     */
    private static final ImageIcon incomingCallRedIcon = Icons.getImageIcon("16", "tapi", "incoming_red");
    /**
     * Icon für eingehender Anruf, entgegengenommen
     */
    private static final ImageIcon incomingCallGreenIcon = Icons.getImageIcon("16", "tapi", "incoming_green");
    /**
     * Die Icons für die Animation
     */
    private static final ImageIcon icon_start = Icons.getImageIcon("22", "apps", "internet-telephony");
    /**
     * icon_middle and icon_end load the same image as icon_start; the frames differ only through
     * the rotated copies placed between them.
     */
    private static final ImageIcon icon_middle = Icons.getImageIcon("22", "apps", "internet-telephony");
    private static final ImageIcon icon_end = Icons.getImageIcon("22", "apps", "internet-telephony");
    /**
     * Icon für Nummer wählen
     */
    private static final ImageIcon callStartIcon = Icons.getImageIcon("16", "actions", "call-start");
    /**
     * Icon für Protokoll-Auswertung
     */
    private static final ImageIcon logViewIcon = Icons.getImageIcon("16", "apps", "utilities-log-viewer");
    /**
     * Icon für Adressbuch
     */
    private static final ImageIcon addressBookIcon = Icons.getImageIcon("16", "tapi", "address_book");
    /**
     * Icon für Reset
     */
    private static final ImageIcon refreshIcon = Icons.getImageIcon("16", "actions", "edit-clear-history");
    /**
     * ICON zum Öffnen des Notizanzeige-Fensters
     */
    private static final ImageIcon notesIcon = Icons.getImageIcon("22", "apps", "knotes");
    /**
     * Die mit der Animation mitwanderden Icons
     */
    private static final RotatedIcon icon_rotated_left = new RotatedIcon(icon_start, -20);
    private static final RotatedIcon icon_rotated_right = new RotatedIcon(icon_start, 20);
    /**
     * Standard Border des Control-Centers
     */
    private static final Border border = BorderFactory.createEmptyBorder(0, 10, 0, 10);
    /**
     * EvaClient
     */
    private final EVAClientInterface evaClient;
    /**
     * Manager der TAPI-Anrufe
     */
    private final TAPICallManager tapiCallManager;
    /**
     * Stack aller getätigten Anrufe
     */
    private final LinkedList<TAPICall> callStack;
    /**
     * Der aktuell angebotene Anruf.
     */
    private TAPICall offeredCall;
    /**
     * Zum Anzeigen der Daten des Anrufers/Angerufenen
     */
    private final JLabel lblEVAListed;
    private final JLabel lblParticipantInfo;
    /**
     * Das TAPI Icon, das hin und her wandert, wenn ein Anruf eingeht
     */
    private final JLabel lblTapiIcon;
    private final AnimatedIcon animatedIcon;
    /**
     * Referenz auf das Fenster für die EVA-Notizen
     */
    private TAPINoteWindow tapiNoteWindow;

    /**
     * Konstruktor. Erstellt ein <code>TAPICallTray</code> mit allen
     * Bedienelementen.
     *
     * @param evaClient EVAClient
     * @param tapiCallManager Manager, der zum Verwalten der Anrufe verwendet wird
     */
    public TAPICallTray(final EVAClientInterface evaClient, final TAPICallManager tapiCallManager) {
        this.evaClient = evaClient;
        this.tapiCallManager = tapiCallManager;
        // Oldest call at the head, newest at the tail; every method that touches it holds its
        // monitor.
        callStack = new LinkedList<>();
        // Hauptpanel anlegen
        setLayout(new BorderLayout(5, 0));

        // Label zum Öffnen der Notizen
        lblEVAListed = new JLabel(notesIcon);
        lblEVAListed.setVisible(false);
        lblEVAListed.setToolTipText("Doppelklick für Notiz");
        add(lblEVAListed, BorderLayout.WEST);
        // Label anlegen
        lblParticipantInfo = new JLabel();
        lblParticipantInfo.setHorizontalTextPosition(SwingConstants.CENTER);
        lblParticipantInfo.setHorizontalAlignment(SwingConstants.CENTER);
        // Font size steps with the client's font factor: below about 1.5 it stays 12, then 14, 16,
        // 18, 20 and 22 from 1.5, 1.75, 2.0, 2.25 and 2.5. The thresholds sit just below each
        // step, so exactly 2.0F yields 18.
        float fontSize = 12;
        float fontSizeFactor = evaClient.getFontSizeFactor();
        if (fontSizeFactor > 2.49F) {
            fontSize = 22;
        } else if (fontSizeFactor > 2.24F) {
            fontSize = 20;
        } else if (fontSizeFactor > 1.99F) {
            fontSize = 18;
        } else if (fontSizeFactor > 1.74F) {
            fontSize = 16;
        } else if (fontSizeFactor > 1.49F) {
            fontSize = 14;
        }
        // deriveFont(float) changes only the size and keeps the label's family and style.
        final Font font = lblParticipantInfo.getFont().deriveFont(fontSize);
        lblParticipantInfo.setFont(font);
        add(lblParticipantInfo, BorderLayout.CENTER);
        // TapiIcon anlegen
        lblTapiIcon = new JLabel();
        animatedIcon = new AnimatedIcon(lblTapiIcon, 500, ALERT_ITERATIONS);
        // Frame order: upright, tilted one way, upright, tilted the other way, upright.
        animatedIcon.addIcon(icon_start);
        animatedIcon.addIcon(icon_rotated_left);
        animatedIcon.addIcon(icon_middle);
        animatedIcon.addIcon(icon_rotated_right);
        animatedIcon.addIcon(icon_end);
        lblTapiIcon.setIcon(animatedIcon);
        add(lblTapiIcon, BorderLayout.EAST);
        setBorder(border);
        lblEVAListed.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent e) {
                // Only double clicks count. This label is made visible only after an offered
                // call's info has loaded.
                if (e.getClickCount() == 2) {
                    // An open window is only brought to front. A closed or never created one is
                    // replaced by a new window for the current offered call, placed at the tray's
                    // screen position.
                    if (tapiNoteWindow != null && tapiNoteWindow.isVisible()) {
                        // Wenn das Fenster schon sichtbar ist, dann nur in
                        // den Vordergrund holen
                        tapiNoteWindow.toFront();
                    } else {
                        // Sonst neu initialisieren
                        tapiNoteWindow = new TAPINoteWindow(evaClient, tapiCallManager, getOfferedCall(), null,
                                getLocationOnScreen());
                        tapiNoteWindow.setVisible(true);
                    }
                }
            }
        });
        // MouseAdapter zum Öffnen des Popupmenü-Fensters
        final MouseListener mouseListener = new MouseAdapter() {

            @Override
            public void mouseReleased(final MouseEvent e) {
                // The right button always opens the menu. The left button shows the offered caller
                // in the terminal, or opens the menu when nothing is offered. The menu opens at
                // the tray's top-left corner.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    initPopup().show(TAPICallTray.this, 0, 0);
                } else if (e.getButton() == MouseEvent.BUTTON1) {
                    if (isOffering()) {
                        tapiCallManager.showPatientOnTerminal(getOfferedCall());
                    } else {
                        initPopup().show(TAPICallTray.this, 0, 0);
                    }
                }
            }
        };
        // Shared by the name label and the icon; the notes label has its own double-click handler.
        lblParticipantInfo.addMouseListener(mouseListener);
        lblTapiIcon.addMouseListener(mouseListener);
    }

    /**
     * Holt den aktuell angebotenen Anruf.
     *
     * @return offeredCall Der aktuelle Anruf
     */
    public TAPICall getOfferedCall() {
        return offeredCall;
    }

    /**
     * Zeigt den übergebenen <code>TAPICall</code> auf dem
     * <code>TAPICallTray</code> an.
     *
     * @param offeredCall Der anzuzeigende <code>TAPICall</code>
     */
    public void setOfferedCall(final TAPICall offeredCall) {
        // The offered call also enters the history; null only clears the offer and leaves the
        // history untouched.
        this.offeredCall = offeredCall;
        if (offeredCall != null) {
            addCall(offeredCall);
        }
        // Benachrichtige Swing, dass es die Anzeige refreshen soll
        refreshView();
    }

    /**
     * Liefert zurück, ob gerade ein Anruf angeboten wird.
     *
     * @return Boolean
     */
    public boolean isOffering() {
        return offeredCall != null;
    }

    /**
     * Setze Informationen über den Partizipanten der Anrufung.<br/>
     * Ist ein Name bekannt, der nicht mit "(UA)" beginnt, wird er blau
     * unterstrichen dargestellt. Ansonsten normal.
     *
     * @param name Name des Partizipanten (Wenn null, gilt dieser als
     * "Unbekannt")
     * @param phoneNumber Rufnummer des Partizipanten (Wenn leer, gilt sie als
     * unterdrückt)
     */
    private void setParticipantInfo(String name, String phoneNumber) {
        // The colour is reset first so the blue from an earlier caller does not carry over. Names
        // starting with "(UA)" keep the default colour and no underline. phoneNumber must not be
        // null.
        lblParticipantInfo.setForeground(UIManager.getColor("Label.foreground"));
        if (name != null) {
            if (!name.startsWith("(UA)")) {
                lblParticipantInfo.setForeground(Color.BLUE);
                name = "<u>" + name + "</u>";
            }
        } else {
            name = "Unbekannt";
        }
        // Wichtig: Hier auf leere Telefonnummer checken!
        if (phoneNumber.isEmpty()) {
            phoneNumber = "Rufnummer unterdrückt";
        }
        // The label renders as HTML, with the name on the first line and the number in parentheses
        // below it.
        lblParticipantInfo.setText("<html><body align=\"center\">" + name + "<br>(" + phoneNumber + ")</body></html>");
    }

    /**
     * Fügt einen Call dem Stack hinzu.
     *
     * @param call Der TAPICall
     */
    public void addCall(final TAPICall call) {
        // A null call adds nothing but still trims. With MAX_CALLS at 10, adding an eleventh call
        // drops the first one from the head.
        synchronized (callStack) {
            // Zunächst wird geschaut, ob der neue Call null ist
            if (call != null) {
                // Dieser Call wird in den Stack geladen, wenn er nicht null
                // ist.
                callStack.offerLast(call);
            }
            // Ältesten Call entfernen, wenn zu viele gespeichert sind
            if (callStack.size() > MAX_CALLS) {
                callStack.pop();
            }
        }
    }

    /**
     * Holt letzten abgespeicherten TAPI-Call.
     *
     * @return TAPICall
     */
    public TAPICall getLastCall() {
        // Returns the newest call, or null when the history is empty.
        synchronized (callStack) {
            if (!callStack.isEmpty()) {
                return callStack.peekLast();
            }
        }
        return null;
    }

    /**
     * Leert den Stack der gespeicherten TAPI-Calls.
     */
    public void clearCallStack() {
        synchronized (callStack) {
            this.callStack.clear();
        }
    }

    /**
     * Liefert das Menü zurück, das die {@link TAPICall}s anzeigt.
     *
     * @return Das Menü
     */
    private JPopupMenu initPopup() {
        final JPopupMenu pmenu = new JPopupMenu("Anruferliste");
        // Created per popup, because SimpleDateFormat is not safe to share across threads.
        final SimpleDateFormat dformat = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);

        // Held for the whole build so the loop never sees the history change mid-iteration, which
        // would throw ConcurrentModificationException.
        synchronized (callStack) {
            // Wenn nicht gerade angeboten wird, sollen die Calls aufgelistet
            // werden
            if (!isOffering()) {
                // The history is listed oldest first, and only while no call is offered.
                for (final TAPICall call : callStack) {
                    // Initialisiere Uhrzeit
                    String time = "";
                    // Ring time first, start time as fallback. If both fail, the entry shows no
                    // time and a warning is logged.
                    try {
                        time = dformat.format(MumpsHelper.getCalendarFromHorolog(call.getRingTime()).getTime());
                    } catch (final NumberFormatException e) {
                        // Ist keine RingTime lesbar -> dann Startzeit
                        try {
                            time = dformat.format(MumpsHelper.getCalendarFromHorolog(call.getStartTime()).getTime());
                        } catch (final NumberFormatException ex) {
                        	evaClient.getLogger().log(Level.WARNING, "Error occurred while parsing date from horolog.", ex);
                        }
                    }
                    // Initialisiere Richtung
                    final String callDirection = call.getDirection();
                    // Initialisiere Status
                    final String color;
                    // TODO Status checken
                    if (!call.getStartTime().isEmpty()) {
                        color = "green";
                    } else {
                        color = "red";
                    }

                    // Lege Icon fest
                    ImageIcon icon = null;
                    // A call with a non-empty start time is shown green, otherwise red. A
                    // direction other than "OUT" or "IN" gets the undefined icon.
                    if (callDirection.equals("OUT")) {
                        icon = color.equals("red") ? outgoingCallRedIcon : outgoingCallGreenIcon;
                    } else if (callDirection.equals("IN")) {
                        icon = color.equals("red") ? incomingCallRedIcon : incomingCallGreenIcon;
                    } else {
                        icon = undefinedCallIcon;
                    }
                    // Patient name first, then the second lookup. These run on the event thread
                    // while the menu is built, unlike the worker used for the offered call.
                    String participant = tapiCallManager.getPatientName(call, true);
                    if (participant == null) {
                        participant = tapiCallManager.getUeberweisenderArztName(call);
                    }
                    // Füge Item dem Pulldownmenü hinzu
                    final JMenuItem callItem = new JMenuItem(time + " " + ((participant != null) ? participant
                            : "Unbekannt") + " (" + call.getParticipantPhoneNumber() + ")", icon);
                    callItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent event) {
                            tapiCallManager.showPatientOnTerminal(call);
                        }
                    });
                    pmenu.add(callItem);
                }
                // Wenn Anrufe enthalten sind, diese abtrennen
                if (!callStack.isEmpty()) {
                    // Separator only when at least one call was listed.
                    pmenu.addSeparator();
                }
            }
            final JMenuItem logItem = new JMenuItem("Telefon-Logbuch", addressBookIcon);
            logItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    evaClient.startPlugin("TAPILogbuch", false);
                }
            });
            pmenu.add(logItem);
            final JMenuItem dialItem = new JMenuItem("Nummer wählen", callStartIcon);
            dialItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    String number = JOptionPane.showInputDialog(evaClient.getMainFrame(),
                            "Bitte geben Sie die Telefonnummer ein, die gewählt werden soll", "Nummer wählen",
                            JOptionPane.QUESTION_MESSAGE); // Bei
                    // null
                    // wurde
                    // ABBRECHEN
                    // gedrückt!
                    if ((number != null) && (!number.isEmpty())) {
                        // Empty input is ignored like a cancelled dialog.
                        evaClient.dial(number, true);
                    }
                }
            });
            pmenu.add(dialItem);
            pmenu.addSeparator();
            final JMenu optionsMenu = new JMenu("Administration");
            // Protokoll-Auswertung
            final JMenuItem evalItem = new JMenuItem("Protokoll-Auswertung", logViewIcon);
            evalItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    // Starts in ./log relative to the working directory and suggests .log files
                    // only.
                    final JFileChooser chooser = new JFileChooser("./log/");
                    chooser.setDialogTitle("Protokoll Auswahl");
                    chooser.setFileFilter(new FileNameExtensionFilter(".log - LOG-Datei", "log"));
                    final int result = chooser.showOpenDialog(getTopLevelAncestor());
                    if (result == JFileChooser.APPROVE_OPTION) {
                        final TAPIProtocolWindow protoWindow = new TAPIProtocolWindow(chooser.getSelectedFile());
                        protoWindow.setVisible(true);
                    }
                }
            });
            optionsMenu.add(evalItem);
            // Option Reset
            final JMenuItem resetItem = new JMenuItem("Zurücksetzen", refreshIcon);
            resetItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    // Setze alles Mögliche zurück
                    clearCallStack();
                    // The history is cleared first, then the offer; setOfferedCall(null) also
                    // resets the display.
                    setOfferedCall(null);
                }
            });
            optionsMenu.add(resetItem);
            pmenu.add(optionsMenu);
        }
        return pmenu;
    }

    /**
     * Aktualisiert den <code>TAPICall</code> der von diesem
     * <code>TAPICallTray</code> angezeigt wird.
     */
    private void refreshView() {
        // Runs on the event thread, so setOfferedCall may be called from any thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // isOffering is read when this runs, not when refreshView was called.
                if (isOffering()) {
                    loadOfferedCallInfo();
                } else {
                    // Setzt alles auf die Standardanzeige zurück
                    lblEVAListed.setVisible(false);
                    lblParticipantInfo.setText(null);
                    animatedIcon.stop();
                    // Cursor wieder zurücksetzen
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
    }

    /**
     * Lädt vom eva-JavaCouplingInterface die Informationen zur offered Call.
     * Nutzt dafür einen {@link SwingWorker} in der EVAExecutorService.
     */
    private void loadOfferedCallInfo() {
        // Nothing is loaded without a connector; the display then keeps its previous state.
        if (isOffering() && evaClient.getEVAConnector() != null) {
            // Führe asynchron eine Datenbankabfrage nach den Patientendaten aus
            final TAPICall offeredCall = getOfferedCall();
            // The worker uses the call captured above, even if offeredCall changes before it
            // finishes.
            final SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {

                @Override
                protected String doInBackground() throws Exception {
                    // Runs off the event thread; same lookup order as in the popup.
                    String participant = tapiCallManager.getPatientName(offeredCall, true);
                    if (participant == null) {
                        participant = tapiCallManager.getUeberweisenderArztName(offeredCall);
                    }
                    return participant;
                }

                @Override
                protected void done() {
                    // done runs on the event thread. A failed or cancelled lookup leaves
                    // participant null, which is shown as "Unbekannt".
                    String participant = null;
                    try {
                        participant = get();
                    } catch (InterruptedException | ExecutionException | CancellationException ex) {
                        // TODO Wenn das Holen des Namens nicht
                        // funktioniert, dann bleibt man eben ein Unbekannter
                        evaClient.getLogger().log(Level.WARNING, "Error occurred while loading participant name.", ex);
                    }
                    // Nur anzeigen, wenn dieser Anruf noch angeboten wird
                    if (getOfferedCall() != offeredCall) {
                        return;
                    }
                    lblEVAListed.setVisible(true);
                    setParticipantInfo(participant, offeredCall.getParticipantPhoneNumber());
                    // AnimatedIcon starten
                    animatedIcon.start();
                    // Cursor auf Hand setzen
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            };
            try {
                // If the executor rejects the worker, the call info is never shown and only a
                // warning is logged.
                evaClient.getSwExecutorService().execute(worker);
            } catch (RejectedExecutionException e){
            	evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage(), e);
            }
        }
    }
}
