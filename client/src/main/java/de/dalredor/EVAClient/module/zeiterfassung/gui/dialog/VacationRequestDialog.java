/*
 * Collects a date range, per-day half-day or time choices, a type and a reason, then either writes
 * vacation, absence or illness entries directly (admin) or sends a request to the server (other
 * users). The constructor builds all widgets through initComponents, and showDialog seeds the
 * dates and dk, builds the day list, checks remaining vacation, attaches the date listeners and
 * shows the dialog modally. createDateList rebuilds dateList, dayTimesMap and the day rows through
 * createDayPanel, whose checkbox listeners update dayTimesMap and call calculateNumberOfDay to
 * refresh the labels. The methods share the fields dk, year, dayTimesMap, remainingVacationMap,
 * numberOfDays and hours, so each recalculation depends on which of them were refreshed first.
 * Server calls are MUMPS command strings ("W" writes a function result, "D" runs a routine) built
 * with "$&" as the field separator, and every entered date is also put into
 * Zeiterfassung.getAbsenceMap() so later day lists treat it as occupied.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.dialog;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.MultiSelectListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;
import de.dalredor.EVAClient.module.zeiterfassung.util.MyDateChooserComboBox;
import de.dalredor.EVAClient.module.zeiterfassung.util.MyTimePicker;
import de.dalredor.EVAClient.module.zeiterfassung.util.ReasonDocumentFilter;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.threeten.extra.YearWeek;

/**
 * Modal dialog whose layout and behaviour depend on the type string and on Zeiterfassung.isAdmin,
 * both fixed once initComponents has run.
 */
public class VacationRequestDialog extends JDialog {

    private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel daysPanel;
    private JPanel repeatPanel;
    private JPanel repeatTimePanel;
    private JPanel buttonPanel;
    private JButton sendRequestButton;
    private JButton cancelButton;
    private final EVAClientInterface evaClient;
    /**
     * One of "Urlaub", "Abwesenheit" or "Krankheit"; the switches and equals checks handle only
     * these three values, and any other value gets no type-specific row.
     */
    private String type;
    /**
     * Code part of the current selection, the text before "(" of a combo entry; it prefixes
     * absence-map keys and is the first argument of most server commands.
     */
    private String dk;
    /**
     * Inserted unquoted into the remaining-vacation commands and used in weekDaysAbsenceMap keys;
     * showDialog and the date listeners overwrite it with the year of the chosen dates for
     * vacation.
     */
    private String year;
    private JTextArea reasontextArea;
    private JLabel daysDescriptionLabel;
    private JLabel daysLabel;
    private JLabel remainingVacationLabel;
    private ListExComboBox absenceTypeCombobox;
    private ListExComboBox repeatTimeCombobox;
    /**
     * Every date from start to end inclusive, whether selected or not; dayTimesMap holds only the
     * selected ones, and calculateNumberOfDay walks this list to look them up.
     */
    private List<LocalDate> dateList;
    private MyDateChooserComboBox fromDateComboBox;
    private MyDateChooserComboBox toDateComboBox;
    //Enthält alle ausgewählten Tage und die jeweils zugehörigen Uhrzeiten
    private Map<LocalDate, String> dayTimesMap;
    /**
     * Created only for admins and null otherwise, which the date listeners and
     * createRemainingVacationMap test for; its entries have the form "code (name)".
     */
    private MultiSelectListExComboBox dkComboBox;
    private JCheckBox repeatCheckBox;
    /**
     * Step count for repeated absences, limited by its model to 1 through 1000.
     */
    private JSpinner repeatTimeSpinner;
    private JScrollPane dayScrollPane;
    private JCheckBox repeatVormCheckBox;
    private JCheckBox repeatNachmCheckBox;
    /**
     * The repeat time pickers are shown only while both repeat half-day boxes are cleared;
     * getRepeatDateTimeString then reads them as a from-to range.
     */
    private MyTimePicker repeatFromTimePicker;
    private MyTimePicker repeatToTimePicker;
    //Enthält die DKs und deren verbleibenden Urlaub
    private Map<String, String> remainingVacationMap;
    //Anzahl der gewählten Tage für Urlaub oder Abwesenheit
    private float numberOfDays;
    /**
     * Anzahl der Stunden für Urlaub oder Abwesenheit. Wird nur von Teilzeitkräften benutzt.
     */
    private float hours;

    /**
     * Last accepted start and end calendars; the date listeners restore them when a vacation range
     * would cross into another year.
     */
    private Calendar previousFromDate;
    private Calendar previousToDate;

    /**
     * Only builds the widgets; nothing is shown until showDialog is called with the dates and the
     * dk.
     */
    public VacationRequestDialog(EVAClientInterface evaClient, String type) {
        this.evaClient = evaClient;
        this.type = type;
        initComponents();
    }

    /**
     * Builds every widget once; showDialog later fills in dates and selections and attaches the
     * date listeners.
     */
    private void initComponents() {
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new MigLayout("nogrid,fill"));
        daysPanel = new JPanel(new MigLayout("fill"));
        buttonPanel = new JPanel();
        repeatPanel = new JPanel(new MigLayout("fill"));
        dayScrollPane = new JScrollPane(daysPanel);

        // Both pickers start with an empty date string, which createDateList treats as "show
        // today".
        fromDateComboBox = new MyDateChooserComboBox("");
        toDateComboBox = new MyDateChooserComboBox("");
        repeatCheckBox = new JCheckBox("Wiederholen");
        // Swaps the scroll pane's viewport between the per-day rows and the repeat settings; the
        // day count labels are hidden in repeat mode because calculateNumberOfDay counts only
        // dayTimesMap, not the repeated dates.
        repeatCheckBox.addItemListener(e -> {
            if (repeatCheckBox.isSelected()) {
                dayScrollPane.remove(daysPanel);
                dayScrollPane.setViewportView(repeatPanel);
            } else {
                dayScrollPane.remove(repeatPanel);
                dayScrollPane.setViewportView(daysPanel);
            }
            daysDescriptionLabel.setVisible(!repeatCheckBox.isSelected());
            daysLabel.setVisible(!repeatCheckBox.isSelected());
            // pack resizes the dialog to the newly shown panel before it is redrawn.
            pack();
            revalidate();
            repaint();
        });

        repeatTimePanel = new JPanel();
        repeatVormCheckBox = new JCheckBox("Vormittags", true);
        repeatNachmCheckBox = new JCheckBox("Nachmittags", true);
        JLabel fromLabel = new JLabel("Von: ");
        repeatFromTimePicker = new MyTimePicker();
        JLabel toLabel = new JLabel("Bis: ");
        repeatToTimePicker = new MyTimePicker();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm");
        repeatTimePanel.add(repeatVormCheckBox);
        repeatTimePanel.add(repeatNachmCheckBox);
        // Both half-day listeners hold the same logic because either box can be the one cleared
        // last; Container.add moves a component that is already present and remove ignores one
        // that is absent, so repeated toggles leave the pickers in the panel at most once.
        repeatVormCheckBox.addItemListener(e -> {
            if (!repeatVormCheckBox.isSelected() && !repeatNachmCheckBox.isSelected()) {
                repeatTimePanel.add(fromLabel);
                repeatTimePanel.add(repeatFromTimePicker);
                repeatTimePanel.add(toLabel);
                repeatTimePanel.add(repeatToTimePicker);
            } else {
                repeatTimePanel.remove(fromLabel);
                repeatTimePanel.remove(repeatFromTimePicker);
                repeatTimePanel.remove(toLabel);
                repeatTimePanel.remove(repeatToTimePicker);
            }
            pack();
        });

        repeatNachmCheckBox.addItemListener(e -> {
            if (!repeatVormCheckBox.isSelected() && !repeatNachmCheckBox.isSelected()) {
                repeatTimePanel.add(fromLabel);
                repeatTimePanel.add(repeatFromTimePicker);
                repeatTimePanel.add(toLabel);
                repeatTimePanel.add(repeatToTimePicker);
            } else {
                repeatTimePanel.remove(fromLabel);
                repeatTimePanel.remove(repeatFromTimePicker);
                repeatTimePanel.remove(toLabel);
                repeatTimePanel.remove(repeatToTimePicker);
            }
            pack();
        });

        // Initial value 1, minimum 1, maximum 1000, step 1.
        SpinnerNumberModel spinnerModelRepeatTime = new SpinnerNumberModel(1, 1, 1000, 1);
        repeatTimeSpinner = new JSpinner(spinnerModelRepeatTime);
        repeatTimeCombobox = new ListExComboBox();
        // These four labels are matched literally by the switch in getRepeatDateTimeString to
        // choose the Calendar field that is advanced.
        repeatTimeCombobox.addItem("Tag");
        repeatTimeCombobox.addItem("Woche");
        repeatTimeCombobox.addItem("Monat");
        repeatTimeCombobox.addItem("Jahr");

        repeatTimeCombobox.setRenderer(new CommonComboBoxRenderer());
        repeatTimeCombobox.setBackground(new Color(210, 230, 255));
        repeatPanel.add(repeatTimePanel);
        repeatPanel.add(new JLabel("Alle"));
        repeatPanel.add(repeatTimeSpinner);
        repeatPanel.add(repeatTimeCombobox);

        daysDescriptionLabel = new JLabel("Tage: ");
        daysLabel = new JLabel();
        remainingVacationLabel = new JLabel();

        // The dialog has not been laid out yet, so getWidth() is 0 here and the text area's width
        // comes from the layout instead.
        reasontextArea = new JTextArea(3, getWidth());
        reasontextArea.setLineWrap(true);
        reasontextArea.setWrapStyleWord(true);
        ((AbstractDocument) reasontextArea.getDocument()).setDocumentFilter(new ReasonDocumentFilter((AbstractDocument) reasontextArea.getDocument(), 200));
        reasontextArea.setToolTipText("Maximal 200 Zeichen");

        // Non-admins keep this request label; admins get a type-specific label below.
        sendRequestButton = new JButton("Antrag senden", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        // Admins enter records directly and may pick several codes at once, so only they get the
        // dk combo box.
        if (Zeiterfassung.isAdmin) {
            switch (type) {
                case "Urlaub":
                    sendRequestButton.setText("Urlaub eintragen");
                    break;
                case "Abwesenheit":
                    sendRequestButton.setText("Abwesenheit eintragen");
                    break;
                case "Krankheit":
                    sendRequestButton.setText("Krankheit eintragen");
                    break;
            }
            // Without user groups the command takes no argument; with them, the admin groups are
            // passed as a quoted string argument.
            String getAllDKsForAdminZerfCommand = "W $$getDKAndNameInZerf^Zeiterfassung()";
            if (Zeiterfassung.userGroupsActive) {
                getAllDKsForAdminZerfCommand = "W $$getDKAndNameInZerf^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")";
            }
            // Each returned line has the form "code$&name" and is shown as "code (name)"; a line
            // without the "$&" separator has no index 1 and throws ArrayIndexOutOfBoundsException.
            String dkString = DBHandler.executeCommandInCurrentUCI(getAllDKsForAdminZerfCommand);
            dkComboBox = new MultiSelectListExComboBox();
            for (String dkAndName : dkString.split("\n")) {
                dkComboBox.addItem(dkAndName.split("\\$\\&")[0].trim() + " (" + dkAndName.split("\\$\\&")[1].trim() + ")");
            }
            dkComboBox.setToolTipText("Für Mehrfachauswahl \"STRG\" gedrückt halten");

            // With exactly one selection the dk, title and day list follow that code, so isHoliday
            // checks its own absences; with several, the day list is left as it is and only the
            // title resets. For vacation the remaining map is rebuilt and codes without enough
            // vacation are dropped from the selection before the counts are refreshed.
            dkComboBox.addActionListener(e -> {
                if (dkComboBox.getSelectedObjects().length == 1) {
                    // Example: the entry "ABC (Name)" splits at "(" into "ABC " and is trimmed to
                    // "ABC".
                    dk = dkComboBox.getSelectedObjects()[0].toString().split("\\(")[0].trim();
                    setTitle(type + " - " + dkComboBox.getSelectedObjects()[0].toString());
                    createDateList(fromDateComboBox.getDateString(), toDateComboBox.getDateString());
                } else {
                    setTitle(type);
                }
                if (type.equals("Urlaub")) {
                    createRemainingVacationMap();
                    Object[] remainingDKs = checkRemainingVacation(dkComboBox.getSelectedObjects());
                    if (remainingDKs != null) {
                        // A null result is skipped; an empty array from the single-code check
                        // clears the whole selection.
                        dkComboBox.setSelectedObjects(remainingDKs);
                        if (remainingDKs.length == 1) {
                            dk = remainingDKs[0].toString().split("\\(")[0].trim();
                        }
                    }
                }
                // Refreshes the day count and the remaining-vacation label for the new selection.
                calculateNumberOfDay();
            });
            centerPanel.add(new JLabel("Dokumentationskürzel: "));
            centerPanel.add(dkComboBox, "wrap,growx");
        }
        centerPanel.add(new JLabel("Von: "));
        centerPanel.add(fromDateComboBox, "growx");
        centerPanel.add(new JLabel("Bis: "));
        centerPanel.add(toDateComboBox, "wrap,growx");

        // Repeated entries are offered only for absences, so repeatCheckBox stays unselected for
        // the other two types.
        if (type.equals("Abwesenheit")) {
            centerPanel.add(repeatCheckBox, "wrap");
        }
        centerPanel.add(dayScrollPane, "growx, wrap");
        //Im dayScrollPane wird der daysPanel oder repeatPanel angezeigt
        centerPanel.add(daysDescriptionLabel);
        centerPanel.add(daysLabel, "growx,wrap");
        // Vacation shows the remaining balance, the other two types get a type selector that the
        // enter and request methods read.
        switch (type) {
            case "Urlaub":
                centerPanel.add(new JLabel("Verbleibender Urlaub: "));
                centerPanel.add(remainingVacationLabel, "growx,wrap");
                break;
            case "Abwesenheit":
                absenceTypeCombobox = new ListExComboBox();
                absenceTypeCombobox.addItem("");
                absenceTypeCombobox.setRenderer(new CommonComboBoxRenderer());
                absenceTypeCombobox.setBackground(new Color(210, 230, 255));
                // Absence types come from the server; the leading empty item means "no type", for
                // which enterAbsence keeps the generic text "Abwesenheit".
                String command = "W $$getParams^Zeiterfassung(\"absence\")";
                try {
                    String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    String[] parameter = returnString.split("\n");
                    for (String par : parameter) {
                        // Only the first "$&" field of each returned line is used as the type
                        // name.
                        String[] parameterSplit = par.split("\\$\\&");
                        String absenceType = parameterSplit[0].trim();
                        absenceTypeCombobox.addItem(absenceType);
                    }
                } catch (RemoteException | MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
                centerPanel.add(new JLabel("Typ: "));
                centerPanel.add(absenceTypeCombobox, "wrap");
                break;
            case "Krankheit":
                // Illness offers two fixed choices, passed as the type argument of enterIllness.
                absenceTypeCombobox = new ListExComboBox();
                absenceTypeCombobox.addItem("mit AU");
                absenceTypeCombobox.addItem("ohne AU");
                absenceTypeCombobox.setRenderer(new CommonComboBoxRenderer());
                absenceTypeCombobox.setBackground(new Color(210, 230, 255));
                centerPanel.add(new JLabel("Typ: "));
                centerPanel.add(absenceTypeCombobox, "wrap");
                break;
        }
        centerPanel.add(new JLabel("Begründung:"), "wrap");
        centerPanel.add(new JScrollPane(reasontextArea), "spanx 2,growx");

        // Admins get one enterAbsence call per selected code and the dialog closes afterwards;
        // other users go through sendAbsenceRequest, which asks first and closes the dialog only
        // on confirmation.
        sendRequestButton.addActionListener(e -> {

            if (Zeiterfassung.isAdmin) {
                for (Object dkObject : dkComboBox.getSelectedObjects()) {
                    enterAbsence(dkObject.toString().split("\\(")[0].trim());
                }
                dispose();
            } else {
                sendAbsenceRequest();
            }
        });

        cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.addActionListener(e -> dispose());

        buttonPanel.add(sendRequestButton);
        buttonPanel.add(cancelButton);

        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);

        //Beim Druecken der ESC-Taste soll das Dialogfenster geschlossen werden
        JRootPane root = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has the focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

    }

    /**
     * Admin: Tragen Sie den Urlaub, die Abwesenheit oder Krankheit direkt ein
     */
    private void enterAbsence(String dk) {
        // For each type it joins the selected dates into "dd.MM.yyyy,time$&…" and skips dates that
        // weekDaysAbsenceMap already marks for this code, year, week and weekday. Each kept date
        // is also written into the local absence map, so later day lists show it as occupied; then
        // one server routine gets the whole list.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        switch (type) {
            case "Urlaub":
                String dateTimeString = "";
                for (LocalDate date : dayTimesMap.keySet()) {
                    int week = YearWeek.from(date).getWeek();
                    String dayOfWeekString = Helpers.getDayOfWeekString(DayOfWeek.from(date));
                    // Key layout is code$&year$&week$&weekday, with the year from the year field
                    // and the week number from YearWeek.
                    if (Zeiterfassung.weekDaysAbsenceMap.get(dk + "$&" + year + "$&" + week + "$&" + dayOfWeekString) != null) {
                        continue;
                    }
                    // Every entry ends with the two characters "$&", which the substring below
                    // strips from the last one.
                    dateTimeString += dtf.format(date) + "," + dayTimesMap.get(date) + "$&";
                    String vacationText = "Urlaub";
                    if (!reasontextArea.getText().isEmpty()) {
                        vacationText += " (" + reasontextArea.getText() + ")";
                    }
                    // Absence-map key is "code$&dd.MM.yyyy" and value is "text$&time", the same
                    // layout isHoliday looks up.
                    Zeiterfassung.getAbsenceMap().put(dk + "$&" + dtf.format(date), vacationText + "$&" + dayTimesMap.get(date));
                }
                // Example: "dd.MM.yyyy,day$&dd.MM.yyyy,morning$&" loses its trailing "$&"; an
                // empty string, when every date was skipped, sends nothing.
                if (dateTimeString.length() > 1) {
                    dateTimeString = dateTimeString.substring(0, dateTimeString.length() - 2);
                    // Arguments are code, date list, the days label text, the reason with newlines
                    // turned into "$LINESPLIT&", and the logged-in user's code; code, reason and
                    // user code pass through escapeQuotationMarks before being placed inside
                    // quotes.
                    DBHandler.executeCommandInCurrentUCI("D enterVacation^ZeiterfassungAbsence(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + dateTimeString + "\",\"" + daysLabel.getText() + "\",\"" + MumpsHelper.escapeQuotationMarks(reasontextArea.getText().replace("\n", "$LINESPLIT&")) + "\",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")");
                }
                break;
            case "Abwesenheit":
                dateTimeString = "";
                // Repeat mode replaces the per-day selection with generated dates;
                // getRepeatDateTimeString already writes them into the absence map.
                if (repeatCheckBox.isSelected()) {
                    dateTimeString = getRepeatDateTimeString(dk, false);
                } else {
                    for (LocalDate date : dayTimesMap.keySet()) {
                        int week = YearWeek.from(date).getWeek();
                        String dayOfWeekString = Helpers.getDayOfWeekString(DayOfWeek.from(date));
                        if (Zeiterfassung.weekDaysAbsenceMap.get(dk + "$&" + year + "$&" + week + "$&" + dayOfWeekString) != null) {
                            continue;
                        }
                        dateTimeString += dtf.format(date) + "," + dayTimesMap.get(date) + "$&";
                        String absenceText = "Abwesenheit";
                        // A chosen absence type replaces the generic text; the empty first item
                        // keeps "Abwesenheit".
                        if (absenceTypeCombobox.getSelectedItem() != null && !absenceTypeCombobox.getSelectedItem().toString().isEmpty()) {
                            absenceText = absenceTypeCombobox.getSelectedItem().toString();
                        }
                        if (!reasontextArea.getText().isEmpty()) {
                            absenceText += " (" + reasontextArea.getText() + ")";
                        }
                        Zeiterfassung.getAbsenceMap().put(dk + "$&" + dtf.format(date), absenceText + "$&" + dayTimesMap.get(date));
                    }
                }
                if (dateTimeString.length() > 1) {
                    dateTimeString = dateTimeString.substring(0, dateTimeString.length() - 2);
                    // Unlike vacation, the selected absence type is passed as its own argument
                    // before the reason.
                    DBHandler.executeCommandInCurrentUCI("D enterAbsence^ZeiterfassungAbsence(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + dateTimeString + "\",\"" + daysLabel.getText() + "\",\"" + absenceTypeCombobox.getSelectedItem().toString() + "\",\"" + MumpsHelper.escapeQuotationMarks(reasontextArea.getText().replace("\n", "$LINESPLIT&")) + "\",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")");
                }
                break;
            case "Krankheit":
                dateTimeString = "";
                // Illness follows the same skip, collect and mirror steps as vacation, with
                // "Krankheit" as the local text.
                for (LocalDate date : dayTimesMap.keySet()) {
                    int week = YearWeek.from(date).getWeek();
                    String dayOfWeekString = Helpers.getDayOfWeekString(DayOfWeek.from(date));
                    if (Zeiterfassung.weekDaysAbsenceMap.get(dk + "$&" + year + "$&" + week + "$&" + dayOfWeekString) != null) {
                        continue;
                    }
                    dateTimeString += dtf.format(date) + "," + dayTimesMap.get(date) + "$&";
                    String absenceText = "Krankheit";
                    if (!reasontextArea.getText().isEmpty()) {
                        absenceText += " (" + reasontextArea.getText() + ")";
                    }
                    Zeiterfassung.getAbsenceMap().put(dk + "$&" + dtf.format(date), absenceText + "$&" + dayTimesMap.get(date));
                }
                if (dateTimeString.length() > 1) {
                    dateTimeString = dateTimeString.substring(0, dateTimeString.length() - 2);
                    // The type argument here is "mit AU" or "ohne AU" from the fixed combo box.
                    DBHandler.executeCommandInCurrentUCI("D enterIllness^ZeiterfassungAbsence(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + dateTimeString + "\",\"" + daysLabel.getText() + "\",\"" + absenceTypeCombobox.getSelectedItem().toString() + "\",\"" + MumpsHelper.escapeQuotationMarks(reasontextArea.getText().replace("\n", "$LINESPLIT&")) + "\",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")");
                }
                break;
        }
    }

    /**
     * Ein Mitarbeiter stellt einen Urlaubs- oder Abwesenheitsantrag an den Admin
     */
    private void sendAbsenceRequest() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        if (type.equals("Urlaub")) {
            // Only the answer "2" proceeds; any other answer leaves the dialog open.
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung", "Urlaub beantragen", "Möchten Sie einen Urlaubsantrag für die ausgewählte Zeit anlegen?", "0", false, "");
            if (answer.equals("2")) {
                String dateTimeString = "";
                for (LocalDate date : dayTimesMap.keySet()) {
                    dateTimeString += dtf.format(date) + "," + dayTimesMap.get(date) + "$&";
                    String vacationText = "Urlaubsantrag";
                    if (!reasontextArea.getText().isEmpty()) {
                        vacationText += " (" + reasontextArea.getText() + ")";
                    }
                    Zeiterfassung.getAbsenceMap().put(dk + "$&" + dtf.format(date), vacationText + "$&" + dayTimesMap.get(date));
                }
                // The string is non-empty exactly when at least one date was added, so the
                // substring always finds the trailing "$&".
                if (!dateTimeString.isEmpty()) {
                    dateTimeString = dateTimeString.substring(0, dateTimeString.length() - 2);
                    // Vacation requests carry code, dates, day count text and reason, but no user
                    // code or type.
                    DBHandler.executeCommandInCurrentUCI("D sendVacationRequest^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + dateTimeString + "\",\"" + daysLabel.getText() + "\",\"" + MumpsHelper.escapeQuotationMarks(reasontextArea.getText().replace("\n", "$LINESPLIT&")) + "\")");
                }
                // The dialog closes after confirmation even when no date was selected and nothing
                // was sent.
                dispose();
            }
        } else if (type.equals("Abwesenheit")) {
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung", "Abwesenheit eintragen", "Möchten Sie für die ausgewählte Zeit eine Abwesenheit eintragen?", "0", false, "");
            if (answer.equals("2")) {
                String dateTimeString = "";
                if (repeatCheckBox.isSelected()) {
                    // true selects the request text "Abwesenheitsantrag" for the generated
                    // absence-map entries.
                    dateTimeString = getRepeatDateTimeString(dk, true);
                } else {
                    for (LocalDate date : dayTimesMap.keySet()) {
                        dateTimeString += dtf.format(date) + "," + dayTimesMap.get(date) + "$&";
                        String absenceText = "Abwesenheitsantrag";
                        if (!reasontextArea.getText().isEmpty()) {
                            absenceText += " (" + reasontextArea.getText() + ")";
                        }
                        Zeiterfassung.getAbsenceMap().put(dk + "$&" + dtf.format(date), absenceText + "$&" + dayTimesMap.get(date));
                    }
                }
                if (!dateTimeString.isEmpty()) {
                    dateTimeString = dateTimeString.substring(0, dateTimeString.length() - 2);
                    // The selected absence type is sent as the fourth argument, before the reason.
                    DBHandler.executeCommandInCurrentUCI("D sendAbsenceRequest^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + dateTimeString + "\",\"" + daysLabel.getText() + "\",\"" + absenceTypeCombobox.getSelectedItem().toString() + "\",\"" + MumpsHelper.escapeQuotationMarks(reasontextArea.getText().replace("\n", "$LINESPLIT&")) + "\")");
                }
                dispose();
            }
        }
    }

    /**
     * Date strings are "dd.MM.yyyy" or empty, and dk may hold several "$&"-joined combo entries.
     * The method returns without showing the dialog when a vacation range crosses a year, when no
     * selected code matches, when no day is listed, or when a non-admin lacks enough vacation;
     * otherwise it attaches the date listeners and blocks until the dialog closes.
     */
    public void showDialog(String fromDateString, String toDateString, String dk, String year) {
        setTitle(type);
        this.year = year;
        //Urlaub über den Jahreswechsel kann nicht beantragt werden
        if (type.equals("Urlaub") && !fromDateString.isEmpty() && !toDateString.isEmpty()) {
            // The year is the third dot-separated field of "dd.MM.yyyy".
            String fromYear = fromDateString.split("\\.")[2];
            String toYear = toDateString.split("\\.")[2];
            if (!fromYear.equals(toYear)) {
                EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", type, "Es kann aktuell noch kein Urlaub über den Jahreswechsel beantragt werden. Bitte stellen Sie hierfür zwei separate Anträge.");
                return;
            } else {
                // For vacation, the year of the dates overrides the year argument.
                this.year = fromYear;
            }
        }
        // A single entry sets dk to its code part and the title to the full entry; several entries
        // leave dk unset until the admin selection below.
        String[] dkArray = dk.split("\\$\\&");
        if (!dk.isEmpty() && dkArray.length == 1) {
            this.dk = dk.split("\\(")[0].trim();
            setTitle(type + " - " + dk);
        }

        //Wenn als Admin eingeloggt, können mehrere DK's auswählbar sein
        if (!Zeiterfassung.isAdmin) {
            // Non-admins have only the code passed in, so the remaining balance is loaded for it
            // directly.
            createRemainingVacationMap();
        }
        // Builds the day list before the admin selection so dateList exists when the selection
        // listener runs calculateNumberOfDay.
        createDateList(fromDateString, toDateString);
        if (Zeiterfassung.isAdmin && !dk.isEmpty()) {
            // Only combo items equal to the passed entries become selected; if none match, the
            // dialog is not shown.
            dkComboBox.setSelectedObjects(dkArray);
            if (dkComboBox.getSelectedObjects().length <= 0) {
                return;
            } else if (dkComboBox.getSelectedObjects().length == 1) {
                // With one code the balance and day list are rebuilt so isHoliday and the counts
                // use that code's data.
                this.dk = dkComboBox.getSelectedObjects()[0].toString().split("\\(")[0].trim();
                //Verbleibende Urlaubstage befüllen
                createRemainingVacationMap();
                createDateList(fromDateString, toDateString);
            }
        }
        // createDateList adds at least one day unless the start date lies after the end date, so
        // an empty list means an inverted range.
        if (dateList.isEmpty()) {
            EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", type, "Es sind keine Tage ausgewählt, an denen Urlaub/Abwesenheit eingetragen werden kann");
            return;
        }
        if (!Zeiterfassung.isAdmin) {
            if (type.equals("Urlaub")) {
                //MinDate für die Beantragung von Urlaub sollte das aktuelle Datum sein
                fromDateComboBox.getDateModel().setMinDate(Calendar.getInstance());
                // An empty result means the single code lacks enough vacation; the warning has
                // already been shown by checkRemainingVacation.
                if (checkRemainingVacation(dkArray).length <= 0) {
                    return;
                }
            }
        }

        // The dates are set before the listeners are attached, so these calls do not run the
        // listener logic.
        fromDateComboBox.setDate(fromDateString);
        toDateComboBox.setDate(toDateString);

        // Baseline for rolling back a change that would make a vacation range cross a year.
        previousFromDate = fromDateComboBox.getCalendar();
        previousToDate = toDateComboBox.getCalendar();

        // On a new start date: move the end date forward if needed, raise its minimum, rebuild the
        // days, refresh year and balances, drop codes over budget, and for vacation roll back a
        // change that crosses a year.
        fromDateComboBox.addActionListener(e -> {
            if (fromDateComboBox.getCalendar().after(toDateComboBox.getCalendar())) {
                // Keeps the start no later than the end by moving the end date along.
                toDateComboBox.setCalendar(fromDateComboBox.getCalendar());
            }
            // The end picker cannot go below the new start date.
            toDateComboBox.getDateModel().setMinDate(fromDateComboBox.getCalendar());
            createDateList(fromDateComboBox.getDateString(), toDateComboBox.getDateString());
            updateYearFromDates();
            createRemainingVacationMap();

            if (dkComboBox != null) {
                // For admins, codes whose balance no longer covers the range are removed from the
                // selection.
                Object[] remainingDKs = checkRemainingVacation(dkComboBox.getSelectedObjects());
                if (remainingDKs != null) {
                    dkComboBox.setSelectedObjects(remainingDKs);
                    calculateNumberOfDay();
                }
            }
            if (type.equals("Urlaub") && !fromDateComboBox.getDateString().isEmpty() && !toDateComboBox.getDateString().isEmpty()) {
                String fromYear1 = fromDateComboBox.getDateString().split("\\.")[2];
                String toYear1 = toDateComboBox.getDateString().split("\\.")[2];
                if (!fromYear1.equals(toYear1)) {
                    EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", type, "Es kann aktuell noch kein Urlaub über den Jahreswechsel beantragt werden. Bitte stellen Sie hierfür zwei separate Anträge.");
                    // Restores the last accepted start date and rebuilds the day rows for it.
                    fromDateComboBox.setCalendar(previousFromDate);
                    createDateList(fromDateComboBox.getDateString(), toDateComboBox.getDateString());
                    pack();
                    revalidate();
                    repaint();
                } else {
                    previousFromDate = fromDateComboBox.getCalendar();
                    this.year = fromYear1;
                }
            }
            // Recorded after every change, so after a rollback this is the restored value and
            // otherwise the newly accepted start.
            previousFromDate = fromDateComboBox.getCalendar();
        });

        toDateComboBox.addActionListener(e -> {
            // The end calendar can be null, for example when the date is cleared, and then the
            // whole update is skipped.
            if (toDateComboBox.getCalendar() != null) {
                if (toDateComboBox.getCalendar().before(fromDateComboBox.getCalendar())) {
                    // Keeps the start no later than the end by moving the start date back.
                    fromDateComboBox.setCalendar(toDateComboBox.getCalendar());
                }
                createDateList(fromDateComboBox.getDateString(), toDateComboBox.getDateString());
                updateYearFromDates();
                createRemainingVacationMap();
                if (dkComboBox != null) {
                    Object[] remainingDKs = checkRemainingVacation(dkComboBox.getSelectedObjects());
                    if (remainingDKs != null) {
                        dkComboBox.setSelectedObjects(remainingDKs);
                        calculateNumberOfDay();
                    }
                }
                if (type.equals("Urlaub") && !fromDateComboBox.getDateString().isEmpty() && !toDateComboBox.getDateString().isEmpty()) {
                    String fromYear1 = fromDateComboBox.getDateString().split("\\.")[2];
                    String toYear1 = toDateComboBox.getDateString().split("\\.")[2];
                    if (!fromYear1.equals(toYear1)) {
                        EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", type, "Es kann aktuell noch kein Urlaub über den Jahreswechsel beantragt werden. Bitte stellen Sie hierfür zwei separate Anträge.");
                        // Restores the last accepted end date and rebuilds the day rows for it.
                        toDateComboBox.setCalendar(previousToDate);
                        createDateList(fromDateComboBox.getDateString(), toDateComboBox.getDateString());
                        pack();
                        revalidate();
                        repaint();
                    } else {
                        previousToDate = toDateComboBox.getCalendar();
                    }
                    // This listener never changes the start date, so its year stays the reference
                    // even after a rollback.
                    this.year = fromYear1;
                }
            }
        });
        // Initial lower bound for the end picker; the start listener raises it on each change.
        toDateComboBox.getDateModel().setMinDate(fromDateComboBox.getCalendar());
        calculateNumberOfDay();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Modal, so setVisible below blocks the caller until the dialog is disposed.
        setModal(true);
        setMinimumSize(new Dimension(700, 400));
        pack();
        revalidate();
        repaint();
        setLocationRelativeTo(evaClient.getMainFrame());
        // Blocks here until a button, Escape or the window close disposes the dialog.
        setVisible(true);
    }

    /**
     * Replaces dateList and dayTimesMap with new instances and rebuilds the rows, one per day from
     * start to end inclusive; weekends, holidays and days with existing absences start unticked
     * and are absent from dayTimesMap. Example: a three-day range with one Saturday gives three
     * rows and two "day" entries.
     */
    private void createDateList(String fromDateString, String toDateString) {
        // Raw type; it only ever holds LocalDate values.
        dateList = new ArrayList();
        // Values are "day", "morning", "afternoon" or "HH:mm-HH:mm"; the TreeMap keeps dates
        // ascending, so the joined date strings sent to the server are chronological.
        dayTimesMap = new TreeMap<LocalDate, String>();
        //Bisher angezeigte Tage entfernen
        daysPanel.removeAll();
        if (!fromDateString.isEmpty() && !toDateString.isEmpty()) {
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            LocalDate fromDate = LocalDate.parse(fromDateString, dtf);
            LocalDate toDate = LocalDate.parse(toDateString, dtf);
            // Inclusive loop: a start equal to the end still produces one row.
            while (!fromDate.isAfter(toDate)) {
                createDayPanel(fromDate);
                fromDate = fromDate.plusDays(1);
            }
        } else {
            //Wenn kein Datum ausgewählt ist, soll erstmal das aktuelle Tag angezeigt werden
            createDayPanel(LocalDate.now());
        }

        // Counts and labels must match the new preselection.
        calculateNumberOfDay();
        pack();
        revalidate();
        repaint();
    }

    /**
     * True for Saturday and Sunday, for dates in the holiday map keyed "dd.MM.yyyy", for dates the
     * current dk already has in the absence map, and for weekdays weekDaysAbsenceMap marks for
     * that code, year and week. Such days start unticked in the day list and are skipped in
     * repeated absences.
     */
    private boolean isHoliday(LocalDate date) {
        boolean isHoliday = false;
        //Wenn Feiertag, Wochenende oder bereits Abwesenheit eingetragen: Tag soll nicht automatisch ausgewählt sein
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        DayOfWeek dayOfWeek = DayOfWeek.from(date);
        String dayOfWeekString = Helpers.getDayOfWeekString(dayOfWeek);
        // The year comes from the date itself, not from the year field.
        String localYear = Year.from(date).toString();
        int week = YearWeek.from(date).getWeek();
        if (dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY
                || Zeiterfassung.getFeiertageMap().get(dtf.format(date)) != null
                || Zeiterfassung.getAbsenceMap().get(dk + "$&" + dtf.format(date)) != null
                || Zeiterfassung.weekDaysAbsenceMap.get(dk + "$&" + localYear + "$&" + week + "$&" + dayOfWeekString) != null) {
            isHoliday = true;
        }
        return isHoliday;
    }

    /**
     * Sets the year field from the selected dates when both lie in the same year (vacation only).
     */
    private void updateYearFromDates() {
        String fromDateString = fromDateComboBox.getDateString();
        String toDateString = toDateComboBox.getDateString();
        // Non-vacation types keep the year passed to showDialog; a range over two years leaves the
        // field unchanged.
        if (type.equals("Urlaub") && !fromDateString.isEmpty() && !toDateString.isEmpty()
                && fromDateString.split("\\.")[2].equals(toDateString.split("\\.")[2])) {
            year = fromDateString.split("\\.")[2];
        }
    }

    /**
     * Like isHoliday, but checks the absences of the given DK.
     */
    private boolean isHolidayForDk(LocalDate date, String dk) {
        String previousDk = this.dk;
        this.dk = dk;
        boolean holiday = isHoliday(date);
        this.dk = previousDk;
        return holiday;
    }

    /**
     * Walks dateList and counts each selected day: "day" adds 1, "morning" or "afternoon" adds
     * 0.5, and time ranges add nothing. For part-time codes the server's worktime for the date is
     * added too, halved for half days. Example: day, morning and afternoon with worktime "8" give
     * 2 days and 16 hours.
     */
    private void calculateNumberOfDay() {
        // The admin combo listener can run before createDateList has filled dateList.
        if (dateList == null) {
            return;
        }
        numberOfDays = 0;
        hours = 0;
        // Part-time status is only checked when a code is known; with several selected codes dk
        // keeps its last value.
        boolean isPartTimeWorker = (dk != null && !dk.isEmpty() && Helpers.isPartTimeWorker(dk));
        for (LocalDate date : dateList) {

            // Unselected dates have no entry and are not counted.
            if (dayTimesMap.get(date) != null) {
                String timeString = dayTimesMap.get(date);
                String worktime = "0";
                if (isPartTimeWorker) {
                    // One server call per selected date, made only for part-time codes; a
                    // non-numeric reply throws NumberFormatException in the parsing below.
                    worktime = DBHandler.executeCommandInCurrentUCI("W $$getWorktimeOfDate^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + DateTimeFormatter.ofPattern("dd.MM.yyyy").format(date) + "\")");
                }
                switch (timeString) {
                    case "day":
                        numberOfDays += 1;
                        hours += Float.valueOf(worktime);
                        break;
                    case "morning":
                        numberOfDays += 0.5;
                        hours += Float.parseFloat(worktime) / 2;
                        break;
                    case "afternoon":
                        numberOfDays += 0.5;
                        hours += Float.parseFloat(worktime) / 2;
                        break;
                }
            }
        }
        String daysString = String.valueOf(numberOfDays);
        // Example: 2.0 is shown as "2", while 1.5 stays "1.5".
        if (numberOfDays % 1 == 0) {
            daysString = String.valueOf(Math.round(numberOfDays));
        }
        if (isPartTimeWorker && type.equals("Urlaub")) {
            daysString += " (" + hours + " Stunden)";
        }
        daysLabel.setText(daysString);

        // The balance is shown only when exactly one code is loaded and the map is keyed by that
        // bare code, which createRemainingVacationMap does for single selections.
        if (dk != null && !dk.isEmpty() && (remainingVacationMap != null) && remainingVacationMap.size() == 1 && remainingVacationMap.get(dk) != null) {
            if (isPartTimeWorker) {
                // Part-time balances are in hours, so the summed hours are subtracted.
                double newRemainingVacation = Double.parseDouble(remainingVacationMap.get(dk)) - hours;
                remainingVacationLabel.setText(newRemainingVacation + " Stunden");
            } else {
                // Example: balance "20" minus 2.5 days shows "17.5 Tage"; minus 2 shows "18 Tage".
                float newRemainingVacation = Float.parseFloat(remainingVacationMap.get(dk)) - numberOfDays;
                String remainingVacationString = String.valueOf(newRemainingVacation);
                if (newRemainingVacation % 1 == 0) {
                    remainingVacationString = String.valueOf(Math.round(newRemainingVacation));
                }
                remainingVacationLabel.setText(remainingVacationString + " Tage");
            }

        } else {
            remainingVacationLabel.setText("");
        }
    }

    /**
     * Adds the date to dateList and a row with its weekday label and two half-day boxes, ticked
     * unless isHoliday. For vacation the boxes alone set the day's value; for the other types they
     * sit in a sub-panel that shows time pickers when both are cleared.
     */
    private void createDayPanel(LocalDate fromDate) {
        // Captured by the listeners below to address this row's map entry.
        final LocalDate finalFromDate = fromDate;
        dateList.add(fromDate);
        // EEEE prints the full weekday name in the default locale.
        daysPanel.add(new JLabel(DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy").format(fromDate)));
        //Wenn Feiertag, Wochenende oder bereits Abwesenheit eingetragen: Tag soll nicht automatisch ausgewählt sein
        boolean isHoliday = isHoliday(fromDate);
        JCheckBox vormCheckBox = new JCheckBox("Vormittags", !isHoliday);
        JCheckBox nachmCheckBox = new JCheckBox("Nachmittags", !isHoliday);
        if (!isHoliday) {
            // Ticked days start as whole days; unticked days have no entry until a box is ticked.
            dayTimesMap.put(fromDate, "day");
        }
        if (type.equals("Urlaub")) {
            // Mapping in both listeners: both boxes give "day", one box gives "morning" or
            // "afternoon", none removes the entry.
            vormCheckBox.addItemListener(e -> {
                String timeString = "";
                if (vormCheckBox.isSelected() && nachmCheckBox.isSelected()) {
                    timeString = "day";
                } else if (!vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                    timeString = "";
                } else {
                    if (vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                        timeString = "morning";
                    } else if (nachmCheckBox.isSelected() && !vormCheckBox.isSelected()) {
                        timeString = "afternoon";
                    }
                }
                if (!timeString.isEmpty()) {
                    dayTimesMap.put(finalFromDate, timeString);
                } else {
                    dayTimesMap.remove(finalFromDate);
                }
                calculateNumberOfDay();

            });

            nachmCheckBox.addItemListener(e -> {
                String timeString = "";
                if (vormCheckBox.isSelected() && nachmCheckBox.isSelected()) {
                    timeString = "day";
                } else if (!vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                    timeString = "";
                } else {
                    if (vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                        timeString = "morning";
                    } else if (nachmCheckBox.isSelected() && !vormCheckBox.isSelected()) {
                        timeString = "afternoon";
                    }
                }
                if (!timeString.isEmpty()) {
                    dayTimesMap.put(finalFromDate, timeString);
                } else {
                    dayTimesMap.remove(finalFromDate);
                }
                calculateNumberOfDay();
            });
            daysPanel.add(vormCheckBox);
            daysPanel.add(nachmCheckBox, "wrap");
        } else {
            //Abwesenheit oder Krankheit
            JPanel dayPanel = new JPanel();
            JLabel fromLabel = new JLabel("Von: ");
            MyTimePicker fromTimePicker = new MyTimePicker();
            JLabel toLabel = new JLabel("Bis: ");
            MyTimePicker toTimePicker = new MyTimePicker();
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm");
            // Keeps from no later than to by moving the other picker, and stores "HH:mm-HH:mm"
            // only once both times are set; such entries count no days, so no recount is needed.
            fromTimePicker.addTimeChangeListener(e -> {
                if ((toTimePicker.getTime() != null) && fromTimePicker.getTime() != null && fromTimePicker.getTime().isAfter(toTimePicker.getTime())) {
                    toTimePicker.setTime(fromTimePicker.getTime());
                }
                if (fromTimePicker.getTime() != null && toTimePicker.getTime() != null) {
                    String timeString = dtf.format(fromTimePicker.getTime()) + "-" + dtf.format(toTimePicker.getTime());
                    dayTimesMap.put(finalFromDate, timeString);
                }
            });

            // Mirror of the from-picker rule: an earlier end time pulls the start time back.
            toTimePicker.addTimeChangeListener(e -> {
                if (fromTimePicker.getTime() != null && toTimePicker.getTime() != null && toTimePicker.getTime().isBefore(fromTimePicker.getTime())) {
                    fromTimePicker.setTime(toTimePicker.getTime());
                }
                if (fromTimePicker.getTime() != null && toTimePicker.getTime() != null) {
                    String timeString = dtf.format(fromTimePicker.getTime()) + "-" + dtf.format(toTimePicker.getTime());
                    dayTimesMap.put(finalFromDate, timeString);
                }
            });

            // Clearing both boxes shows the pickers and removes the entry; a time range is stored
            // only after a picker changes later.
            vormCheckBox.addItemListener(e -> {
                if (!vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                    dayPanel.add(fromLabel);
                    dayPanel.add(fromTimePicker);
                    dayPanel.add(toLabel);
                    dayPanel.add(toTimePicker);
                } else {
                    dayPanel.remove(fromLabel);
                    dayPanel.remove(fromTimePicker);
                    dayPanel.remove(toLabel);
                    dayPanel.remove(toTimePicker);
                }
                String timeString = "";
                if (vormCheckBox.isSelected() && nachmCheckBox.isSelected()) {
                    timeString = "day";
                } else if (!vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                    timeString = "";
                } else {
                    if (vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                        timeString = "morning";
                    } else if (nachmCheckBox.isSelected() && !vormCheckBox.isSelected()) {
                        timeString = "afternoon";
                    }
                }
                if (!timeString.isEmpty()) {
                    dayTimesMap.put(finalFromDate, timeString);
                } else {
                    dayTimesMap.remove(finalFromDate);
                }
                calculateNumberOfDay();
                // pack makes room for the pickers that were just shown or hidden.
                pack();
            });

            // Same visibility and mapping logic as the morning box, since either one can change
            // last.
            nachmCheckBox.addItemListener(e -> {
                if (!vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                    dayPanel.add(fromLabel);
                    dayPanel.add(fromTimePicker);
                    dayPanel.add(toLabel);
                    dayPanel.add(toTimePicker);
                } else {
                    dayPanel.remove(fromLabel);
                    dayPanel.remove(fromTimePicker);
                    dayPanel.remove(toLabel);
                    dayPanel.remove(toTimePicker);
                }
                String timeString = "";
                if (vormCheckBox.isSelected() && nachmCheckBox.isSelected()) {
                    timeString = "day";
                } else if (!vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                    timeString = "";
                } else {
                    if (vormCheckBox.isSelected() && !nachmCheckBox.isSelected()) {
                        timeString = "morning";
                    } else if (nachmCheckBox.isSelected() && !vormCheckBox.isSelected()) {
                        timeString = "afternoon";
                    }
                }
                if (!timeString.isEmpty()) {
                    dayTimesMap.put(finalFromDate, timeString);
                } else {
                    dayTimesMap.remove(finalFromDate);
                }
                calculateNumberOfDay();
                pack();
            });

            dayPanel.add(vormCheckBox);
            dayPanel.add(nachmCheckBox);

            // Each day sub-panel takes a full row in the day list.
            daysPanel.add(dayPanel, "wrap");
        }
    }

    /**
     * Erstellt den String für die wiederkehrende Abwesenheit
     */
    private String getRepeatDateTimeString(String dk, boolean isRequest) {
        String dateTimeString = "";
        DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm");
        Calendar startDate = Calendar.getInstance();
        // The times are copied into fresh Calendar instances, so add() below moves only the local
        // copies.
        startDate.setTime(fromDateComboBox.getCalendar().getTime());
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(toDateComboBox.getCalendar().getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String timeString = "";
        String absenceText = "Abwesenheit";
        // Requests always use the request text; direct entries use the chosen type name when there
        // is one.
        if (isRequest) {
            absenceText = "Abwesenheitsantrag";
        } else if (absenceTypeCombobox.getSelectedItem() != null && !absenceTypeCombobox.getSelectedItem().toString().isEmpty()) {
            absenceText = absenceTypeCombobox.getSelectedItem().toString();
        }
        if (!reasontextArea.getText().isEmpty()) {
            absenceText += " (" + reasontextArea.getText() + ")";
        }

        if (repeatVormCheckBox.isSelected() && repeatNachmCheckBox.isSelected()) {
            timeString = "day";
        } else if (!repeatVormCheckBox.isSelected() && !repeatNachmCheckBox.isSelected()) {
            // An empty result makes the callers skip the server call.
            if (repeatFromTimePicker.getTime() == null || repeatToTimePicker.getTime() == null) {
                return "";
            }
            timeString = timeFormat.format(repeatFromTimePicker.getTime()) + "-" + timeFormat.format(repeatToTimePicker.getTime());
        } else {
            if (repeatVormCheckBox.isSelected() && !repeatNachmCheckBox.isSelected()) {
                timeString = "morning";
            } else if (repeatNachmCheckBox.isSelected() && !repeatVormCheckBox.isSelected()) {
                timeString = "afternoon";
            }
        }

        // The start date is always the first entry, even on a weekend or holiday.
        dateTimeString = sdf.format(startDate.getTime()) + "," + timeString + "$&";
        Zeiterfassung.getAbsenceMap().put(dk + "$&" + sdf.format(startDate.getTime()), absenceText + "$&" + timeString);
        // Example: "Woche" with step 1 and an end three weeks after the start yields the start
        // plus three further weekly dates, four in total if none is skipped.
        switch (repeatTimeCombobox.getSelectedItem().toString()) {
            case "Tag":
                while (!startDate.after(endDate)) {
                    startDate.add(Calendar.DATE, Integer.parseInt(repeatTimeSpinner.getValue().toString()));
                    // Converts the Calendar instant to a LocalDate in the calendar's own time zone
                    // before the check.
                    if (!startDate.after(endDate) && !isHolidayForDk(LocalDateTime.ofInstant(startDate.toInstant(), startDate.getTimeZone().toZoneId()).toLocalDate(), dk)) {
                        dateTimeString += sdf.format(startDate.getTime()) + "," + timeString + "$&";
                        Zeiterfassung.getAbsenceMap().put(dk + "$&" + sdf.format(startDate.getTime()), absenceText + "$&" + timeString);
                    }
                }
                break;

            case "Woche":
                while (!startDate.after(endDate)) {
                    startDate.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(repeatTimeSpinner.getValue().toString()));
                    if (!startDate.after(endDate) && !isHolidayForDk(LocalDateTime.ofInstant(startDate.toInstant(), startDate.getTimeZone().toZoneId()).toLocalDate(), dk)) {
                        dateTimeString += sdf.format(startDate.getTime()) + "," + timeString + "$&";
                        Zeiterfassung.getAbsenceMap().put(dk + "$&" + sdf.format(startDate.getTime()), absenceText + "$&" + timeString);
                    }
                }
                break;
            case "Monat":
                while (!startDate.after(endDate)) {
                    // Calendar.add clamps to the month's length, so a start on the 31st moves to
                    // the last day of a shorter month and later steps continue from that clamped
                    // day.
                    startDate.add(Calendar.MONTH, Integer.parseInt(repeatTimeSpinner.getValue().toString()));
                    if (!startDate.after(endDate) && !isHolidayForDk(LocalDateTime.ofInstant(startDate.toInstant(), startDate.getTimeZone().toZoneId()).toLocalDate(), dk)) {
                        dateTimeString += sdf.format(startDate.getTime()) + "," + timeString + "$&";
                        Zeiterfassung.getAbsenceMap().put(dk + "$&" + sdf.format(startDate.getTime()), absenceText + "$&" + timeString);
                    }
                }
                break;

            case "Jahr":
                while (!startDate.after(endDate)) {
                    startDate.add(Calendar.YEAR, Integer.parseInt(repeatTimeSpinner.getValue().toString()));
                    if (!startDate.after(endDate) && !isHolidayForDk(LocalDateTime.ofInstant(startDate.toInstant(), startDate.getTimeZone().toZoneId()).toLocalDate(), dk)) {
                        dateTimeString += sdf.format(startDate.getTime()) + "," + timeString + "$&";
                        Zeiterfassung.getAbsenceMap().put(dk + "$&" + sdf.format(startDate.getTime()), absenceText + "$&" + timeString);
                    }
                }
                break;
        }
        return dateTimeString;
    }

    /**
     * With one loaded balance it checks dk against the selected days (or hours for part-time) and
     * returns an empty array after a warning when vacation would go negative. With several, each
     * over-budget entry is removed from the array and all removed ones are listed in one message.
     * For non-vacation types the input comes back unchanged.
     */
    private Object[] checkRemainingVacation(Object[] dkArray) {

        //Prüfen, ob der Resturlaub den ausgewählten Zeitraum abdeckt
        if (remainingVacationMap.keySet().size() == 1) {
            // The single key is dk itself, as set by createRemainingVacationMap for one selection
            // or by showDialog for non-admins.
            String remainingVacation = remainingVacationMap.get(dk);
            boolean isPartTimeWorker = Helpers.isPartTimeWorker(dk);
            // Example: balance "10" with 12 days gives -2 and the warning; part-time codes compare
            // hours instead.
            float newRemainingDays = Float.parseFloat(remainingVacation) - numberOfDays;
            if (isPartTimeWorker) {
                newRemainingDays = Float.parseFloat(remainingVacation) - hours;
            }

            if (type.equals("Urlaub")) {
                if (newRemainingDays < 0) {
                    String numberOfDaysString = String.valueOf(numberOfDays);
                    // Example: "3.0" is shown as "3".
                    if (numberOfDaysString.endsWith(".0")) {
                        numberOfDaysString = numberOfDaysString.split("\\.")[0];
                    }
                    if (isPartTimeWorker) {
                        EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", type, "\"" + dk + "\" hat nicht mehr genügend Urlaub zur Verfügung. Bitte wählen Sie einen kürzeren Zeitraum aus");
                    } else {
                        EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", type, "\"" + dk + "\" hat nur noch " + remainingVacation + " verbleibende Urlaubstage, Sie haben aber " + numberOfDaysString + " Tage ausgewählt. Bitte wählen Sie einen kürzeren Zeitraum aus");
                    }
                    // An empty array clears the admin selection or stops showDialog.
                    dkArray = new Object[]{};
                }

            }

        } else {
            String removedDKString = "";
            for (String dkAndName : remainingVacationMap.keySet()) {
                String remainingVacation = remainingVacationMap.get(dkAndName);
                // Full-time balances are in days, so the day count is subtracted directly.
                float newRemainingVacation = Float.parseFloat(remainingVacation) - numberOfDays;
                String onlyDK = dkAndName.split("\\(")[0].trim();
                if (Helpers.isPartTimeWorker(onlyDK)) {
                    String hoursPerVacationDay = DBHandler.executeCommandInCurrentUCI("W $$getHoursPerVacationDay^ZeiterfassungAbsence(\"" + MumpsHelper.escapeQuotationMarks(onlyDK) + "\")");
                    // Part-time balances are in hours, so days are converted first. Example: 4
                    // hours per day and 3 days subtract 12 hours.
                    newRemainingVacation = Float.parseFloat(remainingVacation) - (Float.parseFloat(hoursPerVacationDay) * numberOfDays);
                }
                if (type.equals("Urlaub")) {
                    if (newRemainingVacation < 0) {
                        // Map keys are the full "code (name)" entries, so they match the selected
                        // combo objects by equals; removeElement returns a new array without the
                        // first match.
                        dkArray = ArrayUtils.removeElement(dkArray, dkAndName);
                        removedDKString += dkAndName + ", ";
                    }
                }
            }
            if (!removedDKString.isEmpty()) {
                // The html wrapper lets the br tag break the message before the list of codes.
                EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", type, "<html>Folgende Dokumentationskürzel haben nicht mehr genügend verbleibende Urlaubstage für den ausgewählten Zeitraum und wurden deshalb aus der Auswahl entfernt: <br>" + removedDKString + "</html>");
            }
        }
        return dkArray;
    }

    /**
     * Rebuilds the balance map from the server. For admins each selected entry gets one call: the
     * key is the bare code when exactly one is selected (and dk is set to it), otherwise the full
     * entry, matching the two branches of checkRemainingVacation. Without the combo box the single
     * balance is keyed by dk.
     */
    private void createRemainingVacationMap() {
        remainingVacationMap = new HashMap<String, String>();
        String remainingVacation = "";
        if (dkComboBox != null) {
            for (Object o : dkComboBox.getSelectedObjects()) {
                String dkAndName = o.toString();
                String onlyDK = dkAndName.split("\\(")[0].trim();
                if (Helpers.isPartTimeWorker(onlyDK)) {
                    // Part-time codes get their balance in hours, others in days; the year goes
                    // into the command unquoted.
                    remainingVacation = DBHandler.executeCommandInCurrentUCI("W $$getRemainingVacationHours^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(onlyDK) + "\"," + year + ")").trim();
                } else {
                    remainingVacation = DBHandler.executeCommandInCurrentUCI("W $$getRemainingVacationDays^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(onlyDK) + "\"," + year + ")").trim();
                }
                // The key format decides which branch checkRemainingVacation and
                // calculateNumberOfDay take later.
                if (dkComboBox.getSelectedObjects().length == 1) {
                    remainingVacationMap.put(onlyDK, remainingVacation);
                    dk = onlyDK;
                } else {
                    remainingVacationMap.put(dkAndName, remainingVacation);
                }
            }
        } else {
            // Non-admin path: the one code passed to showDialog is the only entry.
            if (Helpers.isPartTimeWorker(dk)) {
                remainingVacation = DBHandler.executeCommandInCurrentUCI("W $$getRemainingVacationHours^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\"," + year + ")").trim();
            } else {
                remainingVacation = DBHandler.executeCommandInCurrentUCI("W $$getRemainingVacationDays^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\"," + year + ")").trim();
            }
            remainingVacationMap.put(dk, remainingVacation);
        }
    }
}
