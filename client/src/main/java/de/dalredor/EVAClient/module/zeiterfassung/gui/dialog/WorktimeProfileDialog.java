/*
 * Manages named worktime profiles kept on the M backend, using one dialog with a profile combo box
 * and seven weekday tabs. Each tab holds six rows, and each row has a "von" and a "bis" time
 * picker. Choosing a profile clears every picker and refills it through loadProfileValues. Each
 * picker change recomputes that day's minutes into worktimeMap and refreshes the day and week
 * totals. The save, copy, rename and Ok actions write all pickers back through saveProfile, while
 * delete and rename remove nodes under ^ZEITERFASSUNG. Callers open the dialog with showDialog,
 * which blocks until it is closed and returns the profile confirmed with Ok.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.dialog;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.swing.JideTabbedPane;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;
import de.dalredor.EVAClient.module.zeiterfassung.util.MyTimePicker;
import de.dalredor.EVAClient.module.zeiterfassung.util.ReasonDocumentFilter;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

public class WorktimeProfileDialog extends JDialog {

    /**
     * Holds the dialog that getInstance creates on first use; volatile so that double-checked
     * locking never hands out a partly built dialog.
     */
    private static volatile WorktimeProfileDialog instance;
    private final EVAClientInterface evaClient;
    private ListExComboBox profileComboBox;
    private JPanel mainPanel, topPanel, buttonPanel;
    private JideTabbedPane workTimesPane;
    private JButton newButton, copyButton, saveButton, deleteButton, okButton, cancelButton;
    /**
     * Result of showDialog: showDialog resets it to null before showing, and Ok sets it to the
     * selected name or to "".
     */
    private String selectedProfile;
    /**
     * Maps weekday name to row number 1..6 to row panel. In each row, child 0 is a label, 1 the
     * "von" picker, 2 a label, 3 the "bis" picker and 4 a label, so code reads pickers by index 1
     * and 3.
     */
    private Map<String, Map<Integer, JPanel>> dayValuesMap;
    /**
     * Minutes per weekday, written only by the picker listeners; a day that has never had a change
     * has no entry and adds nothing to the week total.
     */
    private Map<String, Long> worktimeMap;
    private JLabel weekWorktimeLabel;
    private JTextField nameTextField;
    /**
     * Outcome of the latest saveProfile call, which the rename path reads right after saving.
     */
    private boolean lastSaveFailed;

    /**
     * evaClient is used only on the first call; later calls return the existing dialog and ignore
     * the argument.
     */
    public static WorktimeProfileDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (WorktimeProfileDialog.class) {
                if (instance == null) {
                    instance = new WorktimeProfileDialog(evaClient);
                }
            }
        }
        return instance;
    }

    /**
     * Being public, the constructor also allows dialogs separate from the shared instance.
     */
    public WorktimeProfileDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    /**
     * The combo item listener reads dayValuesMap, which is only created further down; this works
     * because no selection change happens between registering the listener and creating the map.
     */
    private void initComponents() {
        setTitle("Arbeitszeit Profile verwalten");
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        mainPanel = new JPanel(new BorderLayout());
        topPanel = new JPanel(new MigLayout("nogrid,fillx,alignx center"));
        buttonPanel = new JPanel();

        profileComboBox = new ListExComboBox();
        profileComboBox.setRenderer(new CommonComboBoxRenderer());
        profileComboBox.setBackground(new Color(210, 230, 255));
        // The empty entry means "no profile" and is selected at first, so save and delete start
        // disabled.
        profileComboBox.addItem("");

        nameTextField = new JTextField(30);
        ((AbstractDocument) nameTextField.getDocument()).setDocumentFilter(
                new ReasonDocumentFilter((AbstractDocument) nameTextField.getDocument(), 60));

        weekWorktimeLabel = new JLabel("Arbeitszeit pro Woche: ");
        // BOLD is the static Font.BOLD reached through an instance; the label keeps its size and
        // only becomes bold.
        weekWorktimeLabel.setFont(weekWorktimeLabel.getFont().deriveFont(weekWorktimeLabel.getFont().BOLD, weekWorktimeLabel.getFont().getSize()));
        String profilesString = "";
        try {
            // Profile names arrive joined by "$&", and Pattern.quote is needed because $ is a
            // regex metacharacter, so "A$&B" yields A and B. A blank reply or a failed call leaves
            // only the empty entry.
            profilesString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getWorktimeProfiles^Zeiterfassung()");
            if (!profilesString.trim().isEmpty()) {
                for (String profile : profilesString.split(Pattern.quote("$&"))) {
                    profileComboBox.addItem(profile);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        saveButton = new JButton(Icons.getImageIcon("16", "actions", "document-save"));
        saveButton.setToolTipText("Profil speichern");
        // When the name field differs from the selection, this is a rename: blank or already
        // listed names are ignored, and otherwise the values are saved under the new name. If
        // saving fails it stops there. If it succeeds, the new entry replaces the old one and the
        // old node is killed, so renaming "Teilzeit" to "Teilzeit 2" leaves only "Teilzeit 2".
        saveButton.addActionListener(e -> {
            if (!profileComboBox.getSelectedItem().toString().equals(nameTextField.getText())) {
                if (nameTextField.getText().trim().isEmpty() || hasProfile(nameTextField.getText())) {
                    return;
                }
                String oldName = profileComboBox.getSelectedItem().toString();
                saveProfile(nameTextField.getText());
                if (lastSaveFailed) {
                    return;
                }
                profileComboBox.addItem(nameTextField.getText());
                profileComboBox.setSelectedItem(nameTextField.getText());
                profileComboBox.removeItem(oldName);
                // Runs only after a successful save under the new name, so a failed save never
                // loses the old profile.
                DBHandler.executeCommandInZerfUCI("K ^ZEITERFASSUNG(\"parameter\",\"profiles\",\"" + quoteForMumps(oldName) + "\")");
            } else {
                // With an unchanged name, it overwrites the selected profile under its trimmed
                // name.
                saveProfile(profileComboBox.getSelectedItem().toString().trim());
            }
        });
        copyButton = new JButton(Icons.getImageIcon("16", "actions", "edit-copy"));
        copyButton.setToolTipText("Profil kopieren");
        // Selecting the new name fires the item listener, which clears the pickers. The source
        // profile is then loaded again and saved under the new name, so the copy gets the source's
        // times.
        copyButton.addActionListener(e -> {
            if (profileComboBox.getSelectedItem() != null && !profileComboBox.getSelectedItem().toString().isEmpty()) {
                String currentProfileName = profileComboBox.getSelectedItem().toString();
                InputDialog inputDialog = new InputDialog(evaClient);
                inputDialog.getInputField().setText(currentProfileName);
                ((AbstractDocument) inputDialog.getInputField().getDocument()).setDocumentFilter(
                        new ReasonDocumentFilter((AbstractDocument) inputDialog.getInputField().getDocument(), 60));
                String newProfileName = inputDialog.showDialog(evaClient.getMainFrame(), null,
                        0, "Arbeitszeit Profile", "Profil \"" + currentProfileName + "\" kopieren", "Bitte geben Sie einen Namen für das neue Arbeitszeit Profil ein");
                if (newProfileName != null && !newProfileName.isEmpty()) {
                    profileComboBox.addItem(newProfileName);
                    profileComboBox.setSelectedItem(newProfileName);
                    loadProfileValues(currentProfileName);
                    saveProfile(newProfileName);
                }
            }
        });
        newButton = new JButton(Icons.getImageIcon("16", "actions", "list-add"));
        newButton.setToolTipText("Neues Profil anlegen");
        // The new entry is only selected, which clears the pickers; nothing reaches the server
        // until save or Ok.
        newButton.addActionListener(e -> {
            InputDialog inputDialog = new InputDialog(evaClient);
            ((AbstractDocument) inputDialog.getInputField().getDocument()).setDocumentFilter(
                    new ReasonDocumentFilter((AbstractDocument) inputDialog.getInputField().getDocument(), 60));
            String newProfileName = inputDialog.showDialog(evaClient.getMainFrame(), null,
                    0, "Arbeitszeit Profile", "Neues Profil anlegen", "Bitte geben Sie einen Namen für das neue Arbeitszeit Profil ein");
            if (newProfileName != null && !newProfileName.isEmpty()) {
                profileComboBox.addItem(newProfileName);
                profileComboBox.setSelectedItem(newProfileName);
            }
        });
        deleteButton = new JButton(Icons.getImageIcon("16", "actions", "list-remove"));
        deleteButton.setToolTipText("Profil löschen");
        // Answer "2" from EvaJnaDialog counts as confirmation. Removing the entry changes the
        // selection, and the item listener then reloads the pickers for whatever is selected next.
        deleteButton.addActionListener(e -> {
            String selectedprofile = profileComboBox.getSelectedItem().toString().trim();
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Arbeitszeit Profile",
                    "Profil löschen", "Möchten Sie das ausgewählte Profil \"" + selectedprofile + "\" wirklich löschen?",
                    "0", false, "");
            if (answer.equals("2")) {
                DBHandler.executeCommandInZerfUCI("K ^ZEITERFASSUNG(\"parameter\",\"profiles\",\"" + quoteForMumps(selectedprofile) + "\")");
                profileComboBox.removeItem(selectedprofile);
            }
        });
        // Matches the enablement rule in the item listener, because no event fires for the initial
        // selection.
        deleteButton.setEnabled(profileComboBox.getSelectedItem() != null && !profileComboBox.getSelectedItem().toString().isEmpty());
        saveButton.setEnabled(profileComboBox.getSelectedItem() != null && !profileComboBox.getSelectedItem().toString().isEmpty());

        // The body ignores the event's state change, so it runs for both the deselect and the
        // select event of one change; each run reads the current selection and so ends in the same
        // state.
        profileComboBox.addItemListener(e -> {
            deleteButton.setEnabled(profileComboBox.getSelectedItem() != null && !profileComboBox.getSelectedItem().toString().isEmpty());
            saveButton.setEnabled(profileComboBox.getSelectedItem() != null && !profileComboBox.getSelectedItem().toString().isEmpty());
            // Pickers are cleared first because loadProfileValues only writes the rows present in
            // the server reply, and rows it skips would otherwise keep the previous profile's
            // times.
            for (String weekday1 : dayValuesMap.keySet()) {
                for (int worktime : dayValuesMap.get(weekday1).keySet()) {
                    for (Component c : dayValuesMap.get(weekday1).get(worktime).getComponents()) {
                        if (c instanceof MyTimePicker) {
                            ((MyTimePicker) c).setText("");
                        }
                    }
                }
            }
            nameTextField.setText("");
            if (profileComboBox.getSelectedItem() != null && !profileComboBox.getSelectedItem().toString().isEmpty()) {
                loadProfileValues(profileComboBox.getSelectedItem().toString());
                nameTextField.setText(profileComboBox.getSelectedItem().toString());
            }
        });
        topPanel.add(profileComboBox, "alignx center");
        topPanel.add(saveButton, "alignx center");
        topPanel.add(copyButton, "alignx center");
        topPanel.add(newButton, "alignx center");
        topPanel.add(deleteButton, "wrap,alignx center");
        topPanel.add(new JLabel("Name: "));
        topPanel.add(nameTextField, "wrap");
        topPanel.add(weekWorktimeLabel, "growx 4");

        dayValuesMap = new HashMap<>();
        worktimeMap = new HashMap<>();
        workTimesPane = new JideTabbedPane(1);
        workTimesPane.setBoldActiveTab(true);
        workTimesPane.setOpaque(true);
        // These names are the keys of dayValuesMap and must match the day tokens in server
        // replies. saveProfile iterates HashMap order, so saved days are not in Monday-to-Sunday
        // order.
        final String[] weekdayArray = {"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};
        for (String weekday : weekdayArray) {
            JPanel dayPanel = new JPanel(new MigLayout());
            Map<Integer, JPanel> workTimePanelMap = new HashMap<>();

            // Shows this day's total; both picker listeners of every row on the tab update it.
            JLabel timeLabel = new JLabel("");
            timeLabel.setFont(timeLabel.getFont().deriveFont(timeLabel.getFont().BOLD, timeLabel.getFont().getSize()));
            dayPanel.add(timeLabel, "wrap");

            // Rows are numbered from 1 because loadProfileValues maps the reply's slot index i to
            // row i + 1.
            for (int i = 1; i <= 6; i++) {
                JPanel workTimePanel = new JPanel();
                workTimePanel.add(new JLabel("Arbeitszeit " + i + ":     von "));
                MyTimePicker timePickerVon = new MyTimePicker();
                // Recomputes the whole day, not just this row: 08:00-12:00 plus 13:00-16:30 gives
                // 240 + 210 = 450 minutes, stored for the day and added into the week label.
                timePickerVon.addTimeChangeListener(e -> {
                    long minutes = calculateWorkTime(weekday);
                    worktimeMap.put(weekday, minutes);
                    timeLabel.setText(Helpers.getMinutesInHoursAndMinutes(minutes) + " Stunden");
                    weekWorktimeLabel.setText("Arbeitszeit pro Woche: " + getWeekWorkTime());
                });
                workTimePanel.add(timePickerVon);
                workTimePanel.add(new JLabel("Uhr   bis "));
                MyTimePicker timePickerBis = new MyTimePicker();
                timePickerBis.addTimeChangeListener(e -> {
                    long minutes = calculateWorkTime(weekday);
                    worktimeMap.put(weekday, minutes);
                    timeLabel.setText(Helpers.getMinutesInHoursAndMinutes(minutes) + " Stunden");
                    weekWorktimeLabel.setText("Arbeitszeit pro Woche: " + getWeekWorkTime());

                });
                workTimePanel.add(timePickerBis);
                workTimePanel.add(new JLabel("Uhr"));
                dayPanel.add(workTimePanel, "wrap");
                workTimePanelMap.put(i, workTimePanel);
            }
            dayValuesMap.put(weekday, workTimePanelMap);
            JButton copyValuesButton = new JButton("Zeiten auf alle Arbeitstage übertragen", Icons.getImageIcon("16", "actions", "edit-copy"));
            // Copies picker text row by row from this tab to every other weekday except Samstag
            // and Sonntag, which keep their own times.
            copyValuesButton.addActionListener(e -> {
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Arbeitszeit Profile",
                        "Zeiten übertragen", "Möchten Sie die Zeiten von " + weekday + " auf alle anderen Arbeitstage übertragen?",
                        "0", false, "");
                if (answer.equals("2")) {
                    for (String weekday1 : dayValuesMap.keySet()) {
                        if (!weekday1.equals(weekday) && !weekday1.equals("Samstag") && !weekday1.equals("Sonntag")) {
                            for (int i : dayValuesMap.get(weekday1).keySet()) {
                                // Index 1 is the "von" picker and index 3, further down, is the
                                // "bis" picker of the same row.
                                Component timePicker = dayValuesMap.get(weekday1).get(i).getComponent(1);
                                Component currentTimePicker = dayValuesMap.get(weekday).get(i).getComponent(1);
                                if (timePicker instanceof MyTimePicker && currentTimePicker instanceof MyTimePicker) {
                                    ((MyTimePicker) timePicker).setText(((MyTimePicker) currentTimePicker).getText());
                                }
                                timePicker = dayValuesMap.get(weekday1).get(i).getComponent(3);
                                currentTimePicker = dayValuesMap.get(weekday).get(i).getComponent(3);
                                if (timePicker instanceof MyTimePicker && currentTimePicker instanceof MyTimePicker) {
                                    ((MyTimePicker) timePicker).setText(((MyTimePicker) currentTimePicker).getText());
                                }
                            }
                        }
                    }
                }
            });
            dayPanel.add(copyValuesButton);
            workTimesPane.addTab(weekday, dayPanel);
        }

        okButton = new JButton("Ok", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        okButton.addActionListener(e -> {
            // Starting from "" means Ok with the empty entry returns "", which differs from the
            // null left by Cancel or Escape; Ok with a profile also saves the current picker
            // values.
            selectedProfile = "";
            if (profileComboBox.getSelectedItem() != null && !profileComboBox.getSelectedItem().toString().isEmpty()) {
                selectedProfile = profileComboBox.getSelectedItem().toString();
                saveProfile(selectedProfile);
            }
            // selectedProfile is only set here. Cancel and Escape leave it null, as showDialog
            // resets it before showing.
            dispose();
        });
        cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.addActionListener(e -> {
            // Closes without saving; edits left in the pickers are cleared when showDialog reloads
            // a selected profile.
            dispose();
        });
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(workTimesPane), BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);

        JRootPane root = getRootPane();
        // Bound at the root pane with WHEN_IN_FOCUSED_WINDOW so Escape closes the dialog whichever
        // child has focus, the same as Cancel.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
    }

    /**
     * Shows the dialog modally with the given profile preselected.
     *
     * @return the profile confirmed with Ok
     */
    public String showDialog(String currentProfile) {
        // currentProfile must not be null, and an empty string keeps the current selection.
        if (!currentProfile.isEmpty()) {
            profileComboBox.setSelectedItem(currentProfile);
            nameTextField.setText(currentProfile);
        }
        // Clears and reloads explicitly, because selecting the item that is already selected fires
        // no item event, and pickers could still hold edits from an earlier showing.
        if (profileComboBox.getSelectedItem() != null && !profileComboBox.getSelectedItem().toString().isEmpty()) {
            for (String weekday1 : dayValuesMap.keySet()) {
                for (int worktime : dayValuesMap.get(weekday1).keySet()) {
                    for (Component c : dayValuesMap.get(weekday1).get(worktime).getComponents()) {
                        if (c instanceof MyTimePicker) {
                            ((MyTimePicker) c).setText("");
                        }
                    }
                }
            }
            loadProfileValues(profileComboBox.getSelectedItem().toString());
        }
        // Reset after loading, so only an Ok press during this showing sets a result.
        selectedProfile = null;

        setResizable(false);
        setModal(true);
        setMinimumSize(new Dimension(600, 500));
        pack();
        setLocationRelativeTo(evaClient.getMainPanel());
        // The dialog is modal, so setVisible blocks until an action calls dispose, and only then
        // is selectedProfile read.
        setVisible(true);
        return selectedProfile;
    }

    /**
     * Expects a reply such as "Montag;08:00-12:00,13:00-16:30$&Dienstag;...". Each day token must
     * be a key of dayValuesMap, each day may have at most six slots, and any third field such as
     * the saved minutes is ignored. An empty reply returns without touching any picker, and a
     * failed call is only logged.
     */
    private void loadProfileValues(String profileName) {
        String valueString = "";
        try {
            valueString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getWorktimeProfile^Zeiterfassung(\"" + quoteForMumps(profileName) + "\")");
            if (valueString.isEmpty()) {
                return;
            }
            for (String dayString : valueString.split(Pattern.quote("$&"))) {
                String[] dayStringSplit = dayString.split(";");
                String weekDay = dayStringSplit[0];
                Map<Integer, JPanel> dayMap = dayValuesMap.get(weekDay);
                String[] worktimeSplit = dayStringSplit[1].split(",");
                for (int i = 0; i < worktimeSplit.length; i++) {
                    // split drops trailing empty strings: "08:00-" gives ["08:00"], so only "von"
                    // is set; "-12:00" gives ["", "12:00"]; and "-" gives an empty array, so
                    // neither picker is set.
                    if (worktimeSplit[i].split("-").length > 0 && dayMap.get(i + 1).getComponent(1) instanceof MyTimePicker) {
                        ((MyTimePicker) dayMap.get(i + 1).getComponent(1)).setText(worktimeSplit[i].split("-")[0]);
                    }
                    if (worktimeSplit[i].split("-").length > 1 && dayMap.get(i + 1).getComponent(3) instanceof MyTimePicker) {
                        ((MyTimePicker) dayMap.get(i + 1).getComponent(3)).setText(worktimeSplit[i].split("-")[1]);
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each row writes "von-bis", so an empty row becomes "-". Rows are joined by ",", then ";" and
     * the day's minutes are added, and days are joined by "$&". For example,
     * "Montag;08:00-12:00,-,-,-,-,-;240$&Dienstag;..." is sent as one string.
     */
    private void saveProfile(String profileName) {
        String valueString = "";
        for (String weekDay : dayValuesMap.keySet()) {
            valueString += weekDay + ";";
            for (int i : dayValuesMap.get(weekDay).keySet()) {
                JPanel workTimePanel = dayValuesMap.get(weekDay).get(i);
                for (Component c : workTimePanel.getComponents()) {
                    if (c instanceof MyTimePicker) {
                        valueString += ((MyTimePicker) c).getText() + "-";
                    }
                }
                // Removes the "-" after the "bis" text; every row has two pickers, so there is
                // always one to remove.
                valueString = valueString.substring(0, valueString.length() - 1);
                valueString += ",";
            }
            // Removes the "," after the sixth row.
            valueString = valueString.substring(0, valueString.length() - 1);
            valueString += ";" + calculateWorkTime(weekDay);
            valueString += "$&";
        }
        // Removes the two characters of the final "$&".
        valueString = valueString.substring(0, valueString.length() - 2);

        try {
            // The profile name goes through quoteForMumps before being put into the M string
            // literal, and lastSaveFailed records whether this call threw.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D saveProfile^Zeiterfassung(\"" + quoteForMumps(profileName) + "\",\"" + valueString + "\")");
            lastSaveFailed = false;
        } catch (RemoteException | MumpsExecuteException ex) {
            lastSaveFailed = true;
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Compares exactly and case-sensitively against every combo entry, including the empty one;
     * String.valueOf turns a null element into "null" instead of failing.
     */
    private boolean hasProfile(String name) {
        for (int i = 0; i < profileComboBox.getModel().getSize(); i++) {
            if (name.equals(String.valueOf(profileComboBox.getModel().getElementAt(i)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds minutes only for rows where both pickers hold a time, so a half-filled row counts as
     * zero. LocalTime.until returns a negative value when "bis" is earlier, so 17:00 to 08:00 adds
     * -540.
     */
    private long calculateWorkTime(String weekday) {
        long workTime = 0;
        for (int i : dayValuesMap.get(weekday).keySet()) {
            if (dayValuesMap.get(weekday).get(i).getComponent(1) instanceof MyTimePicker
                    && dayValuesMap.get(weekday).get(i).getComponent(3) instanceof MyTimePicker) {
                LocalTime fromTime = ((MyTimePicker) dayValuesMap.get(weekday).get(i).getComponent(1)).getTime();
                LocalTime toTime = ((MyTimePicker) dayValuesMap.get(weekday).get(i).getComponent(3)).getTime();
                if (fromTime != null && toTime != null) {
                    workTime += fromTime.until(toTime, ChronoUnit.MINUTES);
                }
            }
        }
        return workTime;
    }

    /**
     * Adds only the days stored in worktimeMap, whatever profile last changed them, and formats
     * the sum with the same helper as the day labels.
     */
    private String getWeekWorkTime() {
        long minutes = 0;
        for (String weekDay : worktimeMap.keySet()) {
            minutes += worktimeMap.get(weekDay);
        }
        return Helpers.getMinutesInHoursAndMinutes(minutes);
    }

    // Doubles quotes so the value stays inside an M string literal
    private static String quoteForMumps(String value) {
        // A null value gives null, and Team "A" becomes Team ""A"".
        return value == null ? null : value.replace("\"", "\"\"");
    }

}
