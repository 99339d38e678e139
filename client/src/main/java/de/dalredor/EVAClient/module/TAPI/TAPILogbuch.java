/*
 * Shows the telephone call log for one chosen day in a sortable table, with a date chooser above a
 * detail area showing times, duration, subject, note and the patients matched to the selected
 * call. init must run before createGUI, because the table is built on the model that init creates.
 * Selecting a row calls valueChanged, which fills the detail fields and refills
 * patientsForSelectedCall. Double-clicks, the Enter key and the right-click popup then use that
 * list and the selected call to dial, edit the note or switch the EVA terminal to a patient.
 * sendCommand parses text commands and asks the table model to reload days, a day's calls or one
 * call, keeping the current row selected.
 */
package de.dalredor.EVAClient.module.TAPI;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateSelectionEvent;
import com.jidesoft.combobox.DateSelectionListener;
import com.jidesoft.combobox.DateSelectionModel;
import com.jidesoft.combobox.DefaultDateModel;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.helpers.UnitFormatter;
import de.dalredor.EVAClient.tapi.core.TAPICall;
import de.dalredor.EVAClient.tapi.core.TAPICallManager;
import de.dalredor.EVAClient.tapi.core.TAPINumberSearchResult;
import de.dalredor.EVAClient.tapi.ui.TAPINoteWindow;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * <p>Plugin for EVA that shows the call log
 * </p>
 */
public class TAPILogbuch extends JPanel implements
        EVAClientGUIPlugin, ListSelectionListener,
        MouseListener, EVADirectListener {

    /**
     * Client used for the UCI, the title, dialing, patient switching and closing this plugin; set
     * in init.
     */
    private EVAClientInterface evaClient;
    /**
     * Connector used for the server time in createGUI and for setXBJ when a patient is opened from
     * a call.
     */
    private EVAConnector connector;
    private Logger logger;
    /**
     * Created at the end of init from the client, connector and call manager; createGUI reads it,
     * so it must exist first.
     */
    private TAPILogbuchTableModel tableModel;
    private JXTable logTable;
    private JTextField startTextfield;
    private JTextField endeTextfield;
    private JTextField dauerTextfield;
    private JTextField subjectField;
    private JTextArea noteArea;
    private JButton dialButton;
    /**
     * Holds one JLabel per matched patient, kept index-aligned with patientsForSelectedCall so a
     * list index can be used directly in that list.
     */
    private JList<JLabel> patientList;
    private DefaultListModel<JLabel> patientListModel;
    /**
     * Replaced for each selected call in valueChanged; it starts empty, so the popup offers no
     * patient item and switchToPatient(TAPICall) does nothing before a row has been selected.
     */
    private List<TAPINumberSearchResult> patientsForSelectedCall = new LinkedList<TAPINumberSearchResult>();
    /**
     * Computed once in init from the client with isPatientRelated() false and the plugin name.
     */
    private String title;
    private TAPICallManager tapiCallmanager;

    /**
     * Fails with an exception unless a non-blank UCI is present and the client returns a call
     * manager; only after both checks pass is the table model built.
     */
    @Override
    public void init(EVAClientInterface evaClient, EVAConnector connector,
            Logger logger, String parameters) throws Exception {
        this.evaClient = evaClient;
        this.connector = connector;
        final String uci = evaClient.getUCI();
        if (uci == null || uci.trim().isEmpty()) {
            throw new Exception("Bitte zuerst vollständig in EVA einloggen");
        }
        this.logger = logger;
        // Built here rather than in getTitle, so getTitle returns the same string each time.
        this.title = evaClient.getTitleString(this.isPatientRelated(), this.getPluginName());

        // Hole Manager für Anrufe
        this.tapiCallmanager = (TAPICallManager)evaClient.getTAPICallManager();
        // The cast result is null when the client has no call manager, and the plugin then refuses
        // to start.
        if (this.tapiCallmanager == null) {
            throw new Exception("Die TAPI-Schnittstelle ist nicht initialisiert");
        }

        this.tableModel = new TAPILogbuchTableModel(this.evaClient,
                this.connector, this.tapiCallmanager);

    }

    @Override
    public String getID() {
        return "TAPILogbuch";
    }

    @Override
    public String getPluginName() {
        return "Telefon-Logbuch";
    }

    /**
     * Always returns true and keeps no unsaved state, so the close button and
     * switchToPatient(TAPICall) always go on to closeActivePlugin.
     */
    @Override
    public boolean close(final boolean autosave) {
        return true;

    }

    @Override
    public void save() {

    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public JMenu[] getMenu() {
        return null;
    }

    @Override
    public JPanel getBottomPanel() {
        // Holds a single centred close button with no gaps.
        final JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,
                0, 0));

        final JButton btnSchliessen = new JButton("Schließen",
                Icons.getImageIcon("16", "actions", "application-exit"));
        btnSchliessen.setMnemonic(KeyEvent.VK_C);
        btnSchliessen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") final ActionEvent e) {
                // close(false) is asked first, so a close that returned false would keep the
                // plugin open.
                if (TAPILogbuch.this.close(false)) {
                    TAPILogbuch.this.evaClient.closeActivePlugin();
                }
            }
        });

        bottomPanel.add(btnSchliessen);
        return bottomPanel;
    }

    /**
     * Builds the whole panel: the log table in the centre, and on the east side the date chooser
     * above the call details.
     */
    @Override
    public void createGUI() throws Exception {
        this.setLayout(new BorderLayout());

        // Logbuch-Table
        this.logTable = new JXTable(this.tableModel);
        this.logTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The sorter lets view row order differ from model order, which is why every handler
        // converts view rows with convertRowIndexToModel before calling getCall.
        this.logTable.setRowSorter(new ExtendedRowSorter(this.logTable
                .getModel()));
        // Table selection changes arrive in valueChanged below, which fills the detail area.
        this.logTable.getSelectionModel().addListSelectionListener(this);
        // Renderer für Spalten der Klasse JLabel
        this.logTable.setDefaultRenderer(JLabel.class, new JLabelTableCellRenderer());

        // Farben
        this.logTable
                .setHighlighters(HighlighterFactory.createAlternateStriping());

        // Popup
        this.logTable.addMouseListener(this);

        // Spaltenbreiten
        int size = Icons.getScaledSizeInt(22);
        // Column 0 is fixed by giving it equal minimum and maximum width, a 22-pixel size scaled
        // through Icons.
        this.logTable.getColumn(0).setMinWidth(size);
        this.logTable.getColumn(0).setMaxWidth(size);

        // Column 2 is fixed to the pixel width of the header text " Geburtsdatum " in the panel
        // font; the spaces act as padding.
        size = this.getFontMetrics(this.getFont()).stringWidth(" Geburtsdatum ");
        this.logTable.getColumn(2).setMinWidth(size);
        this.logTable.getColumn(2).setMaxWidth(size);

        // Column 5 is fixed to the width of a sample " 00.00.00 " string.
        size = this.getFontMetrics(this.getFont()).stringWidth(" 00.00.00 ");
        this.logTable.getColumn(5).setMinWidth(size);
        this.logTable.getColumn(5).setMaxWidth(size);

        // Column 6 is fixed to the width of " Notiz "; mouseClicked opens the note window when
        // model column 6 is double-clicked.
        size = this.getFontMetrics(this.getFont()).stringWidth(" Notiz ");
        this.logTable.getColumn(6).setMinWidth(size);
        this.logTable.getColumn(6).setMaxWidth(size);

        // Alle Spalten auf die max. Breite bringen
        this.logTable.packAll();

        this.logTable.getTableHeader().setReorderingAllowed(false);
        this.logTable.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        // Shows a blue 1-pixel line border while the table has focus and an empty border of the
        // same size otherwise, so the layout does not shift.
        this.logTable.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(@SuppressWarnings("unused") final FocusEvent e) {
                TAPILogbuch.this.logTable.setBorder(BorderFactory.createLineBorder(
                        new Color(115, 164, 209), 1));
            }

            @Override
            public void focusLost(@SuppressWarnings("unused") final FocusEvent e) {
                TAPILogbuch.this.logTable.setBorder(BorderFactory
                        .createEmptyBorder(1, 1, 1, 1));
            }
        });

        Misc.patchFocusTraversalKeys(this.logTable);

        // Hole Datum vom Server
        Date today = new Date();

        try {
            today = this.connector.getServerTime();
        } catch (final RemoteException | MumpsExecuteException e) {
            this.logger.log(Level.WARNING, "Fehler beim Auslesen der Server-Uhrzeit",
                    e);
        }

        // Jan 1 1980 is the earliest selectable day: the year is set, then the day of year is set
        // to its minimum. The time of day is left as it is.
        final Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.YEAR, 1980);
        minDate.set(Calendar.DAY_OF_YEAR, minDate
                .getActualMinimum(Calendar.DAY_OF_YEAR));
        // Using today as the maximum means no future day can be picked.
        final Calendar maxDate = Calendar.getInstance();
        maxDate.setTime(today);

        // DateChooser für Anrufübersicht
        final DefaultDateModel dateModel = new DefaultDateModel();
        final DateChooserPanel dateChooserPanel = new DateChooserPanel(dateModel);
        final DateSelectionModel dateSelectionModel = dateChooserPanel
                .getSelectionModel();

        dateModel.setMinDate(minDate);
        dateModel.setMaxDate(maxDate);
        dateChooserPanel.setSelectedDate(today);
        dateChooserPanel.setBackground(Color.WHITE);
        dateChooserPanel.getTitlePanel()
                .setBackground(new Color(210, 230, 255));
        dateChooserPanel.setShowNoneButton(false);
        dateChooserPanel.setShowWeekNumbers(false);
        // Each date change hands the new day to the table model and then repacks the columns to
        // fit the new rows.
        dateSelectionModel.addDateSelectionListener(new DateSelectionListener() {

            @Override
            public void valueChanged(@SuppressWarnings("unused") final DateSelectionEvent e) {
                TAPILogbuch.this.tableModel.setDay(dateSelectionModel.getSelectedDate());
                TAPILogbuch.this.logTable.packAll();
            }
        });

        // Textfelder und Label fuer Anzeige der Anrufdetails
        this.startTextfield = new JTextField();
        this.startTextfield.setEditable(false);

        final JLabel startLabel = new JLabel("Beginn:");
        startLabel.setDisplayedMnemonic(KeyEvent.VK_G);
        startLabel.setLabelFor(this.startTextfield);

        this.endeTextfield = new JTextField();
        this.endeTextfield.setEditable(false);

        final JLabel endeLabel = new JLabel("Ende:");
        endeLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        endeLabel.setLabelFor(this.endeTextfield);

        this.dauerTextfield = new JTextField();
        this.dauerTextfield.setEditable(false);

        final JLabel dauerLabel = new JLabel("Dauer:");
        dauerLabel.setDisplayedMnemonic(KeyEvent.VK_D);
        dauerLabel.setLabelFor(this.dauerTextfield);

        // Button "Anrufen"
        this.dialButton = new JButton("Anrufen", Icons.getImageIcon("16",
                "actions", "call-start"));
        this.dialButton.setMnemonic(KeyEvent.VK_A);
        // Stays disabled until valueChanged finds a call with a non-empty source number.
        this.dialButton.setEnabled(false);

        this.dialButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") final ActionEvent e) {
                TAPILogbuch.this.selectCallAndDial();
            }
        });

        // PatientenListe
        this.patientListModel = new DefaultListModel<JLabel>();
        this.patientList = new JList<JLabel>(this.patientListModel);
        this.patientList.setVisibleRowCount(5);
        this.patientList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.patientList.setCellRenderer(new JLabelListCellRenderer());
        this.patientList.addMouseListener(this);
        // Enter on the patient list opens the selected patient, matching the double-click in
        // mouseClicked.
        this.patientList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    final int selectedIndex = TAPILogbuch.this.patientList
                            .getSelectedIndex();
                    // selectedIndex comes from patientListModel, which is filled in step with
                    // patientsForSelectedCall, so the same index is used in both.
                    if (selectedIndex > -1
                            && TAPILogbuch.this.patientsForSelectedCall
                            .size() >= selectedIndex) {
                        TAPILogbuch.this.switchToPatient(TAPILogbuch.this.patientsForSelectedCall
                                .get(selectedIndex));
                    }
                }
            }
        });

        final JLabel patientLabel = new JLabel("Patienten:");
        patientLabel.setDisplayedMnemonic(KeyEvent.VK_P);
        patientLabel.setLabelFor(this.patientList);

        // Betrefffeld
        this.subjectField = new JTextField();
        this.subjectField.setEditable(false);

        final JLabel subjectLabel = new JLabel("Betreff:");
        subjectLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        subjectLabel.setLabelFor(this.subjectField);

        // Notizfeld
        this.noteArea = new JTextArea(5, 0);
        this.noteArea.setLineWrap(true);
        this.noteArea.setWrapStyleWord(true);
        this.noteArea.setEditable(false);

        final JLabel noteLabel = new JLabel("Notiz:");
        noteLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        noteLabel.setLabelFor(this.noteArea);

        // Detailinformationen über einen Anruf
        final JPanel detailInformation = new JPanel(new MigLayout("", "[][grow]",
                ""));
        detailInformation.add(new JSeparator(), "growx, span 2, wrap");
        detailInformation.add(patientLabel, "growx, span 2, wrap");
        detailInformation.add(new JScrollPane(this.patientList), "growx, span 2, wrap");
        detailInformation.add(startLabel);
        detailInformation.add(this.startTextfield, "growx, wrap");
        detailInformation.add(endeLabel);
        detailInformation.add(this.endeTextfield, "growx, wrap");
        detailInformation.add(dauerLabel);
        detailInformation.add(this.dauerTextfield, "growx, wrap");
        // "wrap 10" adds a 10-pixel gap below the dial button before the subject and note section.
        detailInformation.add(this.dialButton, "growx, span 2, wrap 10");
        detailInformation.add(new JSeparator(), "growx, span 2, wrap");
        detailInformation.add(subjectLabel);
        detailInformation.add(this.subjectField, "growx, wrap");
        detailInformation.add(noteLabel, "growx, wrap");
        detailInformation.add(new JScrollPane(this.noteArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,	ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
                "growx, span 2, wrap");

        final JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.add(dateChooserPanel, BorderLayout.NORTH);
        rightPanel.add(detailInformation, BorderLayout.CENTER);

        this.add(new JScrollPane(this.logTable), BorderLayout.CENTER);
        this.add(rightPanel, BorderLayout.EAST);
        this.add(new JSeparator(), BorderLayout.SOUTH);
    }

    @Override
    public void postShow() {
        // Gives the table keyboard focus once the panel is shown, so arrow keys and Enter work at
        // once.
        this.logTable.requestFocusInWindow();
    }

    @Override
    public boolean isPatientRelated() {
        return false;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public boolean isDialog() {
        return false;
    }

    @Override
    public JDialog getDialog() {
        return null;
    }

    /**
     * Liest im Table gewählte {@link TAPICall} aus und wählt Rückrufnummer an
     */
    public void selectCallAndDial() {
        final int selectedRowIndex = this.logTable.getSelectedRow();
        if (selectedRowIndex >= 0) {
            final int modelRowIndex = this.logTable
                    .convertRowIndexToModel(selectedRowIndex);
            try {
                final TAPICall call = this.tableModel.getCall(modelRowIndex);
                final String nummer = call.getParticipantPhoneNumber();
                this.evaClient.dial(nummer, !call.isInternal());
            } catch (final RemoteException | MumpsExecuteException e) {
                this.logger.log(Level.WARNING, "Fehler beim Anrufen", e);
            }
        }
    }

    /**
     * Selektiert einen Eintrag im Log-Table
     */
    @Override
    public void valueChanged(final ListSelectionEvent e) {
        // Intermediate events during a drag are skipped, so the details load once per final
        // selection.
        if (e.getValueIsAdjusting()) {
            return;
        }

        final int selectedRowIndex = this.logTable.getSelectedRow();

        // Patientenliste leeren
        this.patientListModel.clear();

        if (selectedRowIndex < 0) {
            // Keine Zeile ist ausgewählt, also werden die Detailinformationen
            // geleert
            this.dialButton.setEnabled(false);
            this.startTextfield.setText("");
            this.endeTextfield.setText("");
            this.dauerTextfield.setText("");
            this.subjectField.setText("");
            this.noteArea.setText("");
        } else {
            // Hole den TAPICall entsprechend der ausgewählten Zeile und zeige
            // deren Details an
            final int modelRowIndex = this.logTable
                    .convertRowIndexToModel(selectedRowIndex);
            try {
                final TAPICall call = this.tableModel.getCall(modelRowIndex);

                // 24-hour time with seconds; a horolog value for 14:03:27 shows as "14:03:27 Uhr".
                final SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss",
                        Locale.GERMAN);

                // Holle die Zeiten
                String startTime = call.getStartTime();

                // Enabling depends on the source number, while selectCallAndDial dials the
                // participant number.
                this.dialButton.setEnabled(!call.getSrcPhoneNumber().isEmpty());

                // Ohne Startzeit gilt die RingTime als Anruf-/Gesprächsbeginn
                if (startTime.equals("")) {
                    startTime = call.getRingTime();
                }

                // Cleared first, so a call without any time leaves the field empty instead of
                // showing the previous call's value.
                this.startTextfield.setText("");
                if (!startTime.equals("")) {
                    this.startTextfield.setText(sf.format(MumpsHelper
                            .getCalendarFromHorolog(startTime).getTime())
                            + " Uhr");
                }

                final String endTime = call.getEndTime();

                this.endeTextfield.setText("");
                if (!endTime.equals("")) {
                    this.endeTextfield.setText(sf.format(MumpsHelper
                            .getCalendarFromHorolog(endTime).getTime())
                            + " Uhr");
                }

                String elapsedTime = "";
                // Duration needs both ends. It is the difference in milliseconds, e.g. start
                // 10:02:00 and end 10:05:30 give 210000 ms, which UnitFormatter formats for
                // Locale.GERMANY.
                if (!endTime.equals("") && !startTime.equals("")) {

                    final long dauer = MumpsHelper.getCalendarFromHorolog(endTime).getTime().getTime()
                            - MumpsHelper.getCalendarFromHorolog(startTime).getTime().getTime();

                    elapsedTime = UnitFormatter.printElapsedTime(dauer,
                            Locale.GERMANY);
                }
                this.dauerTextfield.setText(elapsedTime);
                this.subjectField.setText(call.getSubject());
                this.noteArea.setText(call.getNoteMessage());

                // Patientenliste aktualisieren
                final List<TAPINumberSearchResult> foundPatients = this.tapiCallmanager
                        .filterForPatientsOnly(this.tapiCallmanager
                                .getParticipatePersons(call, this.evaClient.getUCI()));
                // A new list rather than clearing the old one; it is filled in the loop in step
                // with patientListModel.
                this.patientsForSelectedCall = new LinkedList<TAPINumberSearchResult>();
                for (final TAPINumberSearchResult result : foundPatients) {
                    try {
                        final String uci = result.getUci();
                        final String numbertype = result.getNumberType();
                        final EVAPatient patient = result.getPatient();
                        // Label text is "surname, first name birth date (uci)".
                        final JLabel label = new JLabel(patient.getNachname() + ", "
                                + patient.getVorname() + " "
                                + patient.getGeburtsdatumAsString() + " (" + uci
                                + ")");
                        // Icon chosen by number type, compared after upper-casing: H gets go-home,
                        // M phone and S internet-telephony; any other type gets no icon.
                        if (numbertype.toUpperCase().equals("H")) {
                            label.setIcon(Icons.getImageIcon("16", "actions",
                                    "go-home"));
                        } else if (numbertype.toUpperCase().equals("M")) {
                            label.setIcon(Icons.getImageIcon("16", "devices",
                                    "phone"));
                        } else if (numbertype.toUpperCase().equals("S")) {
                            label.setIcon(Icons.getImageIcon("16", "apps",
                                    "internet-telephony"));
                        }
                        this.patientListModel.addElement(label);
                        this.patientsForSelectedCall.add(result);
                    } catch (final PatientNotExistentException e1) {
                        this.logger.log(Level.WARNING,
                                "Fehler beim Auslesen der Patienten-Informationen "
                                + e1);
                    }
                }

            } catch (final RemoteException | MumpsExecuteException | NumberFormatException e1) {
                this.logger.log(Level.WARNING,
                        "Fehler beim Abrufen der Patientenliste", e1);
            }
        }
    }


    /**
     * Patient in EVA öffnen
     *
     * @param patientRslt
     *            {@link TAPINumberSearchResult}
     */
    private void switchToPatient(final TAPINumberSearchResult patientRslt) {
        if (this.evaClient.isTerminalAvailable()) {
            try {
                this.evaClient.switchToPatient(patientRslt.getUci(), true,
                        patientRslt.getID());
            } catch (final RemoteException | MumpsExecuteException e1) {
                this.logger.log(Level.WARNING,
                        "Fehler bei Patientenaufruf aus Telefonlogbuch", e1);
                OkDialog.getInstance(this.evaClient).showDialog(TAPILogbuch.this,
                        null, JOptionPane.WARNING_MESSAGE, this.getPluginName(),
                        "Fehler beim Patientenaufruf",
                        "Patient konnte nicht aufgerufen werden");
            }
        }
    }

    /**
     * Patient in EVA öffnen
     *
     * @param call
     *            {@link TAPICall}
     */
    private void switchToPatient(final TAPICall call) {

        if (this.tapiCallmanager.filterForPatientsOnly(
                this.patientsForSelectedCall).size() > 0) {

            if (this.evaClient.isTerminalAvailable()) {

                // Telefon-Nummer bestimmen
                String foreignNumber = call.getParticipantPhoneNumber();
                // The call's own area code is used first; the manager's area code is the fallback
                // when the call has none.
                String areaCode = call.getAreaCode();
                if (areaCode.isEmpty()) {
                    areaCode = this.tapiCallmanager.getAreaCode();
                }

                // Area codes of two characters or fewer leave the number untouched; longer ones
                // build a "local^full" pair.
                if (areaCode.length() > 2) {
                    // E.g. area code 030 with number 4567 gives "4567^0304567"; a number 0304567
                    // that already starts with 030 gives the same result. Numbers starting with 0
                    // and another area code are passed on unchanged.
                    if (!foreignNumber.trim().startsWith("0")) {
                        // Anrufnummer enthält keine Ortvorwahl
                        foreignNumber = foreignNumber + "^" + areaCode
                                + foreignNumber;
                    } else if (foreignNumber.startsWith(areaCode)) {
                        foreignNumber = foreignNumber
                                .substring(areaCode.length())
                                + "^" + foreignNumber;
                    }
                }

                try {
                    // The number is stored under "TEL" for this UCI and random ID before terminal
                    // code "X" is sent; the order matters, so the value is in place when the code
                    // is processed.
                    this.connector.setXBJ(this.evaClient.getUCI(),
                            this.evaClient.getEvaRandomID(), "TEL", foreignNumber);
                    this.evaClient.sendEVATerminalCode("X");

                    // Logbuch-Plugin schließen
                    if (this.close(false)) {
                        this.evaClient.closeActivePlugin();
                    }

                } catch (final RemoteException | MumpsExecuteException e1) {
                    this.logger.log(Level.WARNING,
                            "Fehler bei Patientenaufruf aus Telefonlogbuch", e1);
                    OkDialog.getInstance(this.evaClient).showDialog(
                            TAPILogbuch.this, null, JOptionPane.WARNING_MESSAGE,
                            this.getPluginName(), "Fehler beim Patientenaufruf",
                            "Patient konnte nicht aufgerufen werden");
                }
            }
        }
    }

    /**
     * Only left double-clicks count. On the patient list they open that patient; on the table they
     * open the note window for model column 6 and the call's patient for any other column.
     */
    @Override
    public void mouseClicked(final MouseEvent e) {
        // Bei Doppelklick wird der jeweilige Patient in EVA geöffnet
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
            if (e.getSource().equals(this.patientList)) {
                // patientList
                final int selectedIndex = this.patientList.getSelectedIndex();
                if (selectedIndex > -1
                        && this.patientsForSelectedCall.size() >= selectedIndex) {
                    this.switchToPatient(this.patientsForSelectedCall
                            .get(selectedIndex));
                }
            } else if (e.getSource().equals(this.logTable)) {
                // logTable
                final int selectedRowIndex = this.logTable.getSelectedRow();
                if (selectedRowIndex > -1) {
                    final int modelRowIndex = this.logTable
                            .convertRowIndexToModel(selectedRowIndex);
                    final int modelColumnIndex = this.logTable
                            .convertColumnIndexToModel(this.logTable
                                    .getSelectedColumn());

                    try {
                        final TAPICall call = this.tableModel
                                .getCall(modelRowIndex);
                        // Model column 6 is the note column sized in createGUI; the modal window
                        // opens at the screen point of the click.
                        if (modelColumnIndex ==6) {
                            // TAPINoteWindow öffnen
                            final TAPINoteWindow tapiNoteWindow = new TAPINoteWindow(
                                    this.evaClient, this.tapiCallmanager, call,
                                    null, e.getLocationOnScreen());
                            tapiNoteWindow.setModal(true);
                            tapiNoteWindow.setVisible(true);
                        } else {
                            this.switchToPatient(call);
                        }
                    } catch (final RemoteException | MumpsExecuteException e1) {
                        this.logger.log(
                                Level.WARNING,
                                "Fehler beim Abrufen der Anruf-Informationen aus der Datenbank",
                                e1);
                    }
                }
            }
        }
    }

    /**
     * Delegates to mouseReleased because Swing reports the popup trigger on press on some
     * platforms and on release on others.
     */
    @Override
    public void mousePressed(final MouseEvent e) {
        this.mouseReleased(e);
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        // The popup appears only for a right-button popup trigger on the log table, not on the
        // patient list.
        if (e.isPopupTrigger() && e.getButton() == MouseEvent.BUTTON3
                && e.getSource().equals(this.logTable)) {

            final Point p = e.getPoint();

            // The row under the pointer is used, not the current selection, so a right-click on an
            // unselected row still targets that row.
            final int clickedRowIndex = this.logTable.rowAtPoint(p);

            if (clickedRowIndex > -1) {
                // Selektiere die Zeile, auf die geklickt wurde
                final int modelRowIndex = this.logTable
                        .convertRowIndexToModel(clickedRowIndex);
                // Selecting the row first makes valueChanged refresh the details and
                // patientsForSelectedCall before showPopup decides whether to add the patient
                // item.
                if (modelRowIndex > -1) {
                    this.logTable.getSelectionModel().setSelectionInterval(
                            clickedRowIndex, clickedRowIndex);
                }

                try {
                    final TAPICall call = this.tableModel
                            .getCall(modelRowIndex);

                    // showPopup only builds the menu; it is shown here at the click point on the
                    // clicked component.
                    final JPopupMenu popup = this.showPopup(call, p);
                    popup.show(e.getComponent(), p.x, p.y);

                } catch (final RemoteException | MumpsExecuteException e1) {
                    this.logger.log(
                            Level.WARNING,
                            "Fehler beim Abrufen der Anruf-Informationen aus der Datenbank",
                            e1);
                }
            }
        }
    }

    @Override
    public void mouseEntered(@SuppressWarnings("unused") final MouseEvent e) {

    }

    @Override
    public void mouseExited(@SuppressWarnings("unused") final MouseEvent e) {

    }

    @Override
    public void showMessage(@SuppressWarnings("unused") final String message) {
    }

    /**
     * Erzeugt das Popup
     *
     * @param call
     * @param location
     * @return {@link JPopupMenu}
     */
    private JPopupMenu showPopup(final TAPICall call,
            final Point location) {

        final JPopupMenu pmenu = new JPopupMenu();

        JMenuItem titelItem;
        titelItem = new JMenuItem("Notiz");
        titelItem.setEnabled(false);
        pmenu.add(titelItem);

        pmenu.addSeparator();

        final JMenuItem checkItem = new JMenuItem();
        // The toggle is disabled when the call has neither subject nor note, but it still gets its
        // text and listener.
        if (call.getSubject().isEmpty() && call.getNoteMessage().isEmpty()) {
            checkItem.setEnabled(false);
        }

        // done is captured when the menu is built; choosing the item stores the opposite value
        // through storeGlobals and does not refresh the table.
        final boolean done = call.isDone();
        final String tmp = (!done ? "Als gelesen markieren"
                : "Als ungelesen markieren");

        checkItem.setText(tmp);
        checkItem.setMnemonic(KeyEvent.VK_G);
        checkItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") final ActionEvent e) {
                call.setDone(!done);
                TAPILogbuch.this.tapiCallmanager.storeGlobals(call);
            }
        });
        pmenu.add(checkItem);

        final JMenuItem editItem = new JMenuItem("Editieren");
        editItem.setMnemonic(KeyEvent.VK_E);
        editItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(@SuppressWarnings("unused") final ActionEvent e) {
                // TAPINoteWindow öffnen
                final TAPINoteWindow tapiNoteWindow = new TAPINoteWindow(
                        TAPILogbuch.this.evaClient, TAPILogbuch.this.tapiCallmanager,
                        call, null, location);
                tapiNoteWindow.setModal(true);
                tapiNoteWindow.setVisible(true);
            }
        });
        pmenu.add(editItem);

        // Relies on the list filled for the row selected in mouseReleased, so the entry appears
        // only when that call has matched patients.
        if (this.patientsForSelectedCall.size() > 0) {

            pmenu.addSeparator();

            final JMenuItem patientItem = new JMenuItem("Patient aufrufen",
                    Icons.getImageIcon("16", "places", "user-identity"));
            patientItem.setMnemonic(KeyEvent.VK_P);
            patientItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(@SuppressWarnings("unused") final ActionEvent e) {
                    TAPILogbuch.this.switchToPatient(call);
                }
            });
            pmenu.add(patientItem);
        }

        return pmenu;
    }

    @Override
    public void informAboutShutdown() {

    }

    /**
     * Handles space-separated commands of the form "evaclient tapi <eio> <action> …", with the
     * first three words compared case-insensitively and <eio> required to equal this client's EIO;
     * any other text is ignored.
     */
    @Override
    public void sendCommand(final String command) {

        final String eio = String.valueOf(this.evaClient.getEIO());

        // Kommandos überprüfen
        final String[] parts = command.split(" ");
        if ((parts.length >= 3) && parts[0].equalsIgnoreCase("evaclient")
                && parts[1].equalsIgnoreCase("tapi")
                && parts[2].equalsIgnoreCase(eio)) {
            try {
                // Actions are tested in this order: updatedays needs 4 parts, updatecalls needs 5,
                // updatecall needs 6; a known action with too few parts does nothing.
                if ((parts.length >= 4) && parts[3].equalsIgnoreCase("updatedays")) {
                    this.tableModel.updateDays(eio);
                } else if ((parts.length >= 5)
                        && parts[3].equalsIgnoreCase("updatecalls")) {
                    this.tableModel.updateCalls(eio, parts[4]);
                } else if ((parts.length >= 6)
                        && parts[3].equalsIgnoreCase("updatecall")) {
                    // The selection is kept as a model index before the update, because sorting
                    // may move the row in the view.
                    int selectedRow = this.logTable.getSelectedRow();
                    int selectedRowModel = -1;
                    if (selectedRow > -1) {
                        selectedRowModel = this.logTable.convertRowIndexToModel(selectedRow);
                    }
                    this.tableModel.updateCall(eio, parts[4], parts[5]);
                    // Listeners are told only when the updated day equals the displayed day; a
                    // non-numeric day throws NumberFormatException, which is caught below and logs
                    // parts[4].
                    if (this.tableModel.getDay() == Integer.parseInt(parts[4])) {
                        this.tableModel.informListeners(new TableModelEvent(
                                this.tableModel));
                    }
                    // The saved model index is checked against the row count and converted back to
                    // a view row, so the same call stays selected after the refresh.
                    if ((selectedRowModel > -1 && selectedRowModel < this.logTable.getRowCount())) {
                        selectedRow = this.logTable.convertRowIndexToView(selectedRowModel);
                        this.logTable.setRowSelectionInterval(selectedRow,
                                selectedRow);
                    }
                }
            } catch (final NumberFormatException e) {
                this.logger.log(Level.WARNING, parts[4] + " is not a parseable number", e);
            } catch (final RemoteException e) {
                this.logger.log(Level.WARNING, "Fehler beim Auswerten des Update-Commands: " + command, e);
            } catch (final MumpsExecuteException e) {
                this.logger.log(Level.WARNING, "Fehler beim Auswerten des Update-Commands: " + command, e);
            }
        }
    }
}
