/*
 * Options page for editing one documentation code's time-tracking settings, stored in the
 * ^ZEITERFASSUNG global and fetched through DBHandler. initComponents builds the widgets and wires
 * their listeners, and selecting a code in the combo box loads that code's parameters, vacation
 * figures and saldo into the fields. The day and hour fields are kept in step by setHourValues and
 * setDayValues, both driven by hoursPerVactionDay; the hour fields are shown only for part-time
 * workers. saveSettings writes the fields back for the selected code and does nothing while no
 * code is selected.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.options;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.WorktimeProfileDialog;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;
import de.dalredor.EVAClient.module.zeiterfassung.util.MyDateChooserComboBox;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.time.Year;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Optionspanel zur Einstellung der Zeiterfassungsoptionen für ein Dokukürzel.
 *
 */
public class DKOptionPage extends OptionPage {

	/**
	 * Client handle taken from the module's static field when the page is constructed, and used as
	 * owner of the confirmation dialogs.
	 */
	private final EVAClientInterface evaClient = Zeiterfassung.evaClient;

	private JPanel mainPanel;
	private JPanel topPanel;
	private JPanel centerPanel;
	private ListExComboBox dkComboBox;
	private JSpinner ruestzeitSpinner;
	private JSpinner vacationDaysSpinner;
	private JSpinner leftOverVacationDaysSpinner;
	private JSpinner takenVacationDaysSpinner;
	private JSpinner takenVacationDaysBeforeStartSpinner;
	private JSpinner leftOverVacationHoursSpinner; // Urlaubsstunden bei Teilzeitkraeften
	private JSpinner flextimeBeforeSpinner;
	private JSpinner flextimeAfterSpinner;
	private JTextField profileTextField;
	private JTextField profile2TextField;
	private JTextField saldoTextField;
	private JButton chooseProfileButton;
	private JButton chooseProfile2Button;
	private JButton saveButton;
	private JButton editSaldoButton;
	private JButton resetPasswordButton;
	private JButton copyRuestzeitButton;
	private JButton copyFlextimeBeforeButton;
	private JButton copyFlextimeAfterButton;
    private JCheckBox changeWeeklyCheckBox;
	private JCheckBox flextimeCheckBox;
	private JCheckBox partTimeCheckBox;
	private JCheckBox hideDKCheckBox;
	/**
	 * Code part of the selected combo item, such as "AB" for "AB (Name)"; null before the first
	 * selection and empty for the blank first entry, and every action checks it before touching
	 * the store.
	 */
	private String selectedDK;
	/**
	 * Hours counted per vacation day for the selected code, as returned by getHoursPerVacationDay;
	 * both conversions multiply or divide by it, so a value of 0 makes every day field read 0.
	 */
	private double hoursPerVactionDay;
	/**
	 * Vacation hours already taken this year, read from the absence node's vacationHours entry;
	 * setDayValues divides it by hoursPerVactionDay to fill the read-only taken-days spinner.
	 */
	private double takenVacationHours;
	private JLabel vacationHoursLabel;
	private JLabel takenVacationHoursLabel;
	private JLabel takenVacationHoursBeforeStartLabel;
	/**
	 * Part-time flag, set from the loaded parameters and from the checkbox; it decides whether
	 * hour values are computed and whether saveSettings stores leftOverVacationHours.
	 */
	private boolean isPartTimeWorker;
	private MyDateChooserComboBox entryDateComboBox;
	private MyDateChooserComboBox exitDateComboBox;
	/**
	 * Year fixed when the page is built; it keys every absence node and appears in the labels, so
	 * a page left open past New Year keeps reading and writing the old year.
	 */
	private Year year;

	/**
	 * Standardkonstruktor
	 */
	public DKOptionPage(String name, Icon icon) {
		super(name, icon);
	}

	/**
	 * Setzt die Komponenten
	 */
	@Override
	public void initComponents() {
		super.initComponents();

		// Captured before any listener runs, since the entry-date listener and the selection
		// listener both compare against it.
		year = Year.now();
		
		mainPanel = new JPanel(new BorderLayout());
		topPanel = new JPanel();
		dkComboBox = createDKComboBox();
		saveButton = new JButton(Icons.getImageIcon("16", "actions", "document-save"));
		saveButton.setToolTipText("Dokumentationsk\u00fcrzel speichern");
		saveButton.addActionListener(e -> saveSettings());
		centerPanel = new JPanel(new MigLayout("gap 10,fillx"));
		entryDateComboBox = new MyDateChooserComboBox("");
		// The before-start vacation spinner only makes sense when the entry date lies in the
		// current year, so it is enabled only then.
		entryDateComboBox.addActionListener(ce -> takenVacationDaysBeforeStartSpinner.setEnabled(entryDateComboBox.getCalendar().get(Calendar.YEAR)==year.getValue()));
		exitDateComboBox = new MyDateChooserComboBox("", true);
		
		// Day-based spinners step in halves up to 60, and the minute spinners step by 1 up to
		// 1000; the vacation models start from double values, so their getValue returns a Double
		// that setHourValues and setDayValues cast.
		SpinnerNumberModel spinnerModelRuestzeit = new SpinnerNumberModel(0, 0, 1000, 1);
		SpinnerNumberModel spinnerModelVacationDays = new SpinnerNumberModel(0.0, 0.0, 60.0, 0.5);
		SpinnerNumberModel spinnerModelLeftOverVacationDays = new SpinnerNumberModel(0.0, 0.0, 60.0, 0.5);
		SpinnerNumberModel spinnerModelVacationDaysTaken = new SpinnerNumberModel(0.0, 0.0, 60.0, 0.5);
		SpinnerNumberModel spinnerModelVacationDaysTakenBeforeStart = new SpinnerNumberModel(0.0, 0.0, 60.0, 0.5);
		SpinnerNumberModel spinnerModelRemainingHours = new SpinnerNumberModel(0.0, 0.0, 1000.0, 0.5);
		SpinnerNumberModel spinnerModelFlextimeBefore = new SpinnerNumberModel(0, 0, 1000, 1);
		SpinnerNumberModel spinnerModelFlextimeAfter = new SpinnerNumberModel(0, 0, 1000, 1);

		ruestzeitSpinner = new JSpinner(spinnerModelRuestzeit);
		copyRuestzeitButton = new JButton("Auf alle Dokuk\u00fcrzel \u00fcbertragen", Icons.getImageIcon("16", "actions", "edit-copy"));
		// Copies the current setup time to all other codes through copyDKParams, restricted to the
		// admin groups; it runs only when a code is selected and the confirmation dialog returns
		// "2".
		copyRuestzeitButton.addActionListener(e -> {
			if (selectedDK != null && !selectedDK.isEmpty()) {
				String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung", "R\u00fcstzeit \u00fcbertragen", "M\u00f6chten Sie die R\u00fcstzeit von " + ruestzeitSpinner.getValue().toString() + " Minuten wirklich auf alle anderen Dokuk\u00fcrzel \u00fcbertragen?", "0", false, "");
				if (answer.equals("2")) {
					DBHandler.executeCommandInCurrentUCI("D copyDKParams^Zeiterfassung(\"ruestzeit\",\"" + ruestzeitSpinner.getValue().toString() + "\",\"" + Zeiterfassung.getAdminGroups() + "\")");
					EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", "R\u00fcstzeit \u00fcbertragen", "Die R\u00fcstzeit von " + ruestzeitSpinner.getValue().toString() + " Minuten wurde auf alle anderen Dokuk\u00fcrzel \u00fcbertragen.");
				}
			}
		});
		flextimeCheckBox = new JCheckBox("Gleitzeit vor Arbeitsbeginn und nach Arbeitsende aktiv");
		flextimeBeforeSpinner = new JSpinner(spinnerModelFlextimeBefore);
		flextimeAfterSpinner = new JSpinner(spinnerModelFlextimeAfter);
		copyFlextimeBeforeButton = new JButton("Auf alle Dokuk\u00fcrzel \u00fcbertragen", Icons.getImageIcon("16", "actions", "edit-copy"));
		copyFlextimeBeforeButton.addActionListener(e -> {
			if (selectedDK != null && !selectedDK.isEmpty()) {
				String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung", "Gleitzeit \u00fcbertragen", "M\u00f6chten Sie die Gleitzeit vor Arbeitsbeginn von " + flextimeBeforeSpinner.getValue().toString() + " Minuten wirklich auf alle anderen Dokuk\u00fcrzel \u00fcbertragen?", "0", false, "");
				if (answer.equals("2")) {
					DBHandler.executeCommandInCurrentUCI("D copyDKParams^Zeiterfassung(\"flextimeBefore\",\"" + flextimeBeforeSpinner.getValue().toString() + "\",\"" + Zeiterfassung.getAdminGroups() + "\")");
					EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", "Gleitzeit \u00fcbertragen", "Die Gleitzeit vor Arbeitsbeginn von " + flextimeBeforeSpinner.getValue().toString() + " Minuten wurde auf alle anderen Dokuk\u00fcrzel \u00fcbertragen.");
				}
			}
		});
		copyFlextimeAfterButton = new JButton("Auf alle Dokuk\u00fcrzel \u00fcbertragen", Icons.getImageIcon("16", "actions", "edit-copy"));
		copyFlextimeAfterButton.addActionListener(e -> {
			if (selectedDK != null && !selectedDK.isEmpty()) {
				String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung", "Gleitzeit \u00fcbertragen", "M\u00f6chten Sie die Gleitzeit nach Arbeitsende von " + flextimeAfterSpinner.getValue().toString() + " Minuten wirklich auf alle anderen Dokuk\u00fcrzel \u00fcbertragen?", "0", false, "");
				if (answer.equals("2")) {
					DBHandler.executeCommandInCurrentUCI("D copyDKParams^Zeiterfassung(\"flextimeAfter\",\"" + flextimeAfterSpinner.getValue().toString() + "\",\"" + Zeiterfassung.getAdminGroups() + "\")");
					EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", "Gleitzeit \u00fcbertragen", "Die Gleitzeit nach Arbeitsende von " + flextimeAfterSpinner.getValue().toString() + " Minuten wurde auf alle anderen Dokuk\u00fcrzel \u00fcbertragen.");
				}
			}
		});
		// The two flextime spinners and their copy buttons follow the flextime checkbox: they are
		// synced once here and again on every toggle.
		List<JComponent> flextimeComponents = Arrays.asList(flextimeBeforeSpinner, flextimeAfterSpinner, copyFlextimeBeforeButton, copyFlextimeAfterButton);
		flextimeComponents.forEach(c -> c.setEnabled(flextimeCheckBox.isSelected()));
		flextimeCheckBox.addItemListener(e -> flextimeComponents.forEach(c -> c.setEnabled(flextimeCheckBox.isSelected())));
		profileTextField = new JTextField();
		profileTextField.setEditable(false);
		chooseProfileButton = new JButton("Profil ausw\u00e4hlen");
		// A null dialog result keeps the old profile. A new profile refetches the hours per
		// vacation day with the profile passed as second argument, so the hour labels for a
		// part-time worker match it at once.
		chooseProfileButton.addActionListener(e -> {
			String workTimeProfile = new WorktimeProfileDialog(evaClient).showDialog(profileTextField.getText());
			if (workTimeProfile != null) {
				profileTextField.setText(workTimeProfile);
				hoursPerVactionDay = Double.parseDouble(DBHandler.executeCommandInCurrentUCI("W $$getHoursPerVacationDay^ZeiterfassungAbsence(\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"" + workTimeProfile + "\")"));
				if(partTimeCheckBox.isSelected()) {
					setHourValues();
				}
			}
		});
		profile2TextField = new JTextField();
		profile2TextField.setEditable(false);
		profile2TextField.setVisible(false);
		chooseProfile2Button = new JButton("Profil 2 ausw\u00e4hlen");
		// Profile 2 is only visible while weekly alternation is checked; a null or empty choice
		// leaves the field unchanged.
		chooseProfile2Button.addActionListener(e -> {
			String workTimeProfile = new WorktimeProfileDialog(evaClient).showDialog(profile2TextField.getText());
			if (!(workTimeProfile == null) && !workTimeProfile.isEmpty()) {
				profile2TextField.setText(workTimeProfile);
			}
		});
		chooseProfile2Button.setVisible(false);
		changeWeeklyCheckBox = new JCheckBox("W\u00f6chentlicher Wechsel");
		changeWeeklyCheckBox.addItemListener(e -> {
			profile2TextField.setVisible(changeWeeklyCheckBox.isSelected());
			chooseProfile2Button.setVisible(changeWeeklyCheckBox.isSelected());
		});
		vacationDaysSpinner = new JSpinner(spinnerModelVacationDays);
		leftOverVacationDaysSpinner = new JSpinner(spinnerModelLeftOverVacationDays);
		takenVacationDaysSpinner = new JSpinner(spinnerModelVacationDaysTaken);
		takenVacationDaysSpinner.setEnabled(false);
		takenVacationDaysBeforeStartSpinner = new JSpinner(spinnerModelVacationDaysTakenBeforeStart);
		vacationHoursLabel = new JLabel();
		leftOverVacationHoursSpinner = new JSpinner(spinnerModelRemainingHours);
		takenVacationHoursLabel = new JLabel();
		takenVacationHoursBeforeStartLabel = new JLabel();
		JLabel hoursLabel = new JLabel("Stunden");
		// Hour widgets start hidden and are shown only by the part-time checkbox listener.
		vacationHoursLabel.setVisible(false);
		leftOverVacationHoursSpinner.setVisible(false);
		takenVacationHoursLabel.setVisible(false);
		takenVacationHoursBeforeStartLabel.setVisible(false);
		hoursLabel.setVisible(false);
		// Changing a day value recomputes the hour values, and changing the left-over hours
		// recomputes the day values. setHourValues writes the hours spinner and setDayValues
		// writes the left-over days spinner, so the two listeners can trigger each other.
		vacationDaysSpinner.addChangeListener(ce -> setHourValues());
		leftOverVacationDaysSpinner.addChangeListener(ce -> setHourValues());
		takenVacationDaysBeforeStartSpinner.addChangeListener(ce -> setHourValues());
		leftOverVacationHoursSpinner.addChangeListener(ce -> setDayValues());
		saldoTextField = new JTextField();
		saldoTextField.setEditable(false);
		editSaldoButton = new JButton(Icons.getImageIcon("16", "actions", "document-edit"));
		editSaldoButton.setToolTipText("Saldo anpassen");
		editSaldoButton.addActionListener(e -> {
			String newSaldoString = MultiInputDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, "Zeiterfassung", "Saldo korrigieren", "Bitte geben Sie den neuen Saldo des Dokuk\u00fcrzels \"" + selectedDK + "\" an:", "M='Saldo',R='[+-]? ?\\d{1,3}(:([0-5]\\d|\\d))?',N='Begr\u00fcndung'");
			if (!newSaldoString.isEmpty()) {
				String[] splitted = newSaldoString.split("\u001F");
				long saldoSeconds = Helpers.getSecondsOfTimeString(splitted[0]);
				saldoTextField.setText(splitted[0]);
				String reason = splitted.length > 1 ? splitted[1] : "";
				DBHandler.executeCommandInCurrentUCI("D saveSaldo^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"" + saldoSeconds + "\",\"" + MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\",\"" + MumpsHelper.escapeQuotationMarks(reason) + "\")");
			}
		});
		partTimeCheckBox = new JCheckBox("Teilzeitkraft");
		// Checking part time shows the hour widgets and disables the left-over days spinner,
		// because for part-time workers the left-over amount is entered in hours and converted to
		// days. Taken hours are reloaded for the current year only when a code is selected and a
		// value is stored.
		partTimeCheckBox.addItemListener(e -> {
			isPartTimeWorker = partTimeCheckBox.isSelected();
			vacationHoursLabel.setVisible(partTimeCheckBox.isSelected());
			leftOverVacationHoursSpinner.setVisible(partTimeCheckBox.isSelected());
			takenVacationHoursLabel.setVisible(partTimeCheckBox.isSelected());
			takenVacationHoursBeforeStartLabel.setVisible(partTimeCheckBox.isSelected());
			hoursLabel.setVisible(partTimeCheckBox.isSelected());
			leftOverVacationDaysSpinner.setEnabled(!partTimeCheckBox.isSelected());

			if(partTimeCheckBox.isSelected() && selectedDK != null && !selectedDK.isEmpty()) {
				String takenVacationHoursString = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"absence\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + year.toString() + ",\"vacationHours\"))").trim();
				if(!takenVacationHoursString.isEmpty()) {
					takenVacationHours = Double.parseDouble(takenVacationHoursString);
					setHourValues();
					setDayValues();
				}
			}
		});
		// Deletes the stored time-tracking password node for the selected code after a
		// confirmation answered with "2".
		resetPasswordButton = new JButton("Passwort zur\u00fccksetzen", Icons.getImageIcon("16", "actions", "edit-undo"));
		resetPasswordButton.addActionListener(e -> {
			if (selectedDK != null && !selectedDK.isEmpty()) {
				String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung", "Passwort zur\u00fccksetzen", "M\u00f6chten Sie das Passwort der Zeiterfassung von dem Dokuk\u00fcrzel \"" + selectedDK + "\" wirklich zur\u00fccksetzen?", "0", false, "");
				if (answer.equals("2")) {
					DBHandler.executeCommandInZerfUCI("K ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"passwortZeiterfassung\")");
					EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung", "Passwort zur\u00fcckgesetzt", "Das Passwort der Zeiterfassung von dem Dokuk\u00fcrzel \"" + selectedDK + "\" wurde zur\u00fcckgesetzt.");
				}
			}
		});
		hideDKCheckBox = new JCheckBox("Dokumentationsk\u00fcrzel ausblenden");

		// The item text is cut at the first "(" and trimmed, so "AB (Name)" gives "AB" and the
		// blank first entry gives "", which stops the load.
		dkComboBox.addItemListener(e -> {
			selectedDK = dkComboBox.getSelectedItem().toString().split("\\(")[0].trim();

			if(selectedDK.isEmpty()) {
				return;
			}

			// The hours per vacation day are fetched first because setDayValues and setHourValues,
			// called later in this listener, divide and multiply by them.
			hoursPerVactionDay = Double.parseDouble(DBHandler.executeCommandInCurrentUCI("W $$getHoursPerVacationDay^ZeiterfassungAbsence(\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\")"));
			String dkParams = DBHandler.executeCommandInCurrentUCI("W $$getDKParams^Zeiterfassung(\""+MumpsHelper.escapeQuotationMarks(selectedDK)+"\")");
			// getDKParams returns fields joined by "$&": 0 setup minutes, 1 profile, 2 profile 2,
			// 3 vacation days per year, 4 part time flag, 5 hide flag, 6 and 7 flextime before and
			// after, 8 and 9 entry and exit dates as horolog, 10 flextime active. Missing or empty
			// fields fall back to 0, "", false or no date, so "15$&P1" yields 15 minutes, profile
			// P1 and defaults for the rest.
			String[] dkParamsSplit =  dkParams.split("\\$\\&");
			ruestzeitSpinner.setValue(dkParamsSplit.length > 0 && !dkParamsSplit[0].isEmpty() ? Integer.valueOf(dkParamsSplit[0]) : 0);
			profileTextField.setText(dkParamsSplit.length > 1 ? dkParamsSplit[1] : "");
			profile2TextField.setText(dkParamsSplit.length > 2 ? dkParamsSplit[2] : "");
            // Weekly alternation is shown as active exactly when a second profile is stored.
            changeWeeklyCheckBox.setSelected(!profile2TextField.getText().isEmpty());
			vacationDaysSpinner.setValue(dkParamsSplit.length > 3 && !dkParamsSplit[3].isEmpty() ? Double.valueOf(dkParamsSplit[3]) : 0.0);
			isPartTimeWorker = dkParamsSplit.length > 4 && dkParamsSplit[4].equals("1");
			hideDKCheckBox.setSelected(dkParamsSplit.length > 5 && dkParamsSplit[5].equals("1"));
			flextimeBeforeSpinner.setValue(dkParamsSplit.length > 6 && !dkParamsSplit[6].isEmpty() ? Integer.valueOf(dkParamsSplit[6]) : 0);
			flextimeAfterSpinner.setValue(dkParamsSplit.length > 7 && !dkParamsSplit[7].isEmpty() ? Integer.valueOf(dkParamsSplit[7]) : 0);
			String firstTrackedDateString = DBHandler.executeCommandInCurrentUCI("W $$getFirstTrackedDay^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\")");
			// Without a stored entry date the first tracked day is used, and without a first
			// tracked day today's date; a missing exit date leaves the exit field empty.
			Calendar firstTrackedDate = firstTrackedDateString.isEmpty() ? Calendar.getInstance() : MumpsHelper.getCalendarFromHorolog(firstTrackedDateString);
			entryDateComboBox.setCalendar(dkParamsSplit.length > 8 && !dkParamsSplit[8].isEmpty() ? MumpsHelper.getCalendarFromHorolog(dkParamsSplit[8]) : firstTrackedDate);
			exitDateComboBox.setCalendar(dkParamsSplit.length > 9 && !dkParamsSplit[9].isEmpty() ? MumpsHelper.getCalendarFromHorolog(dkParamsSplit[9]) : null);
			flextimeCheckBox.setSelected(dkParamsSplit.length > 10 && dkParamsSplit[10].equals("1"));
			// Setting the checkbox fires its listener, which shows or hides the hour widgets
			// before the vacation figures are loaded below.
			partTimeCheckBox.setSelected(isPartTimeWorker);
			if(isPartTimeWorker) {
				// Part-time workers load their left-over amount in hours and their taken hours,
				// then derive the day spinners; for example 20 hours at 4 hours per day give 5.0
				// days.
				String leftOverVacationHours = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"absence\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + year.toString() + ",\"leftOverVacationHours\"))").trim();
				// A stored half value can come back as ".5" and is rewritten to "0.5" before
				// parsing; other values pass through unchanged.
				if(leftOverVacationHours.equals(".5"))
				{
					leftOverVacationHours = "0.5";
				}
				leftOverVacationHoursSpinner.setValue(!leftOverVacationHours.isEmpty() ? Double.valueOf(leftOverVacationHours) : 0);

				String takenVacationHoursString = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"absence\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + year.toString() + ",\"vacationHours\"))").trim();
				takenVacationHours = !takenVacationHoursString.isEmpty() ? Double.parseDouble(takenVacationHoursString) : 0.0;
				setDayValues();

			} else {
				// Full-time workers load left-over and taken vacation directly in days, each
				// defaulting to 0.0 when nothing is stored.
				String leftOverVacationDays = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"absence\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + year.toString() + ",\"leftOverVacationDays\"))").trim();
				if(leftOverVacationDays.equals(".5"))
				{
					leftOverVacationDays = "0.5";
				}
				leftOverVacationDaysSpinner.setValue(!leftOverVacationDays.isEmpty() ? Double.valueOf(leftOverVacationDays) : 0.0);
				String takenVacationDays = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"absence\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + year.toString() + ",\"vacationDays\"))").trim();
				if(takenVacationDays.equals(".5"))
				{
					takenVacationDays = "0.5";
				}
				takenVacationDaysSpinner.setValue(!takenVacationDays.isEmpty() ? Double.valueOf(takenVacationDays) : 0.0);
			}

			// Vacation taken before the entry date is loaded for both kinds of worker, and its
			// spinner is enabled only when the entry date falls in the current year.
			String takenVacationDaysBeforeStart = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"absence\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + year.toString() + ",\"vacationDaysBeforeStart\"))").trim();
			if(takenVacationDaysBeforeStart.equals(".5"))
			{
				takenVacationDaysBeforeStart = "0.5";
			}
			takenVacationDaysBeforeStartSpinner.setValue(!takenVacationDaysBeforeStart.isEmpty() ? Double.valueOf(takenVacationDaysBeforeStart) : 0.0);
			takenVacationDaysBeforeStartSpinner.setEnabled(entryDateComboBox.getCalendar().get(Calendar.YEAR)==year.getValue());


			// The saldo is stored in seconds and shown as a time string via Helpers.getTimeString;
			// with nothing stored it shows "00:00".
			String saldo = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"stechuhr\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"saldo\"))").trim();
			if(!saldo.isEmpty()) {
				Long.parseLong(saldo);
				saldo = Helpers.getTimeString(Long.parseLong(saldo), false);
			} else {
				saldo = "00:00";
			}
			saldoTextField.setText(saldo);
			// Runs last so the hour labels use the freshly loaded day values and hours per day.
			setHourValues();
		});

		topPanel.add(new JLabel("Dokumentationsk\u00fcrzel"));
		topPanel.add(dkComboBox);
		topPanel.add(saveButton);

		centerPanel.add(new JLabel("Eintrittsdatum: "));
		centerPanel.add(entryDateComboBox, "growx,wrap");
		centerPanel.add(new JLabel("Austrittsdatum: "));
		centerPanel.add(exitDateComboBox, "growx,wrap");
		centerPanel.add(new JLabel("R\u00fcstzeit pro Tag in Minuten: "));
		centerPanel.add(ruestzeitSpinner);
		centerPanel.add(copyRuestzeitButton, "wrap");
		// The flextime rows are added only when the global flextime parameter is "1"; otherwise
		// the widgets exist but are never shown.
		if(DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"parameter\",\"general\",\"flextime\"))").equals("1")) {
			centerPanel.add(flextimeCheckBox, "wrap");
			centerPanel.add(new JLabel("Gleitzeit vor Arbeitsbeginn in Minuten: "));
			centerPanel.add(flextimeBeforeSpinner);
			centerPanel.add(copyFlextimeBeforeButton, "wrap");
			centerPanel.add(new JLabel("Gleitzeit nach Arbeitsende in Minuten: "));
			centerPanel.add(flextimeAfterSpinner);
			centerPanel.add(copyFlextimeAfterButton, "wrap");
		}
		centerPanel.add(new JLabel("Arbeitszeit Profil: "));
		centerPanel.add(profileTextField, "growx,spanx 2");
		centerPanel.add(chooseProfileButton, "wrap");
        centerPanel.add(changeWeeklyCheckBox);
        centerPanel.add(profile2TextField, "growx,spanx 2");
        centerPanel.add(chooseProfile2Button, "wrap");
		centerPanel.add(new JLabel("Aktueller Saldo: "));
		centerPanel.add(saldoTextField, "growx");
		centerPanel.add(editSaldoButton, "wrap");
		centerPanel.add(partTimeCheckBox, "wrap");
		centerPanel.add(new JSeparator(), "growx,spanx 4,wrap");
		centerPanel.add(new JLabel("Urlaub pro Jahr: "));
		centerPanel.add(vacationDaysSpinner, "growx");
		centerPanel.add(new JLabel("Tage"));
		centerPanel.add(vacationHoursLabel, "growx,wrap");
		// The labels name the previous year and the captured year, matching the absence nodes
		// keyed by year.
		centerPanel.add(new JLabel("Resturlaub aus dem Jahr " + year.minusYears(1) + ": "));
		centerPanel.add(leftOverVacationDaysSpinner, "growx");
		centerPanel.add(new JLabel("Tage"));
		centerPanel.add(leftOverVacationHoursSpinner, "growx");
		centerPanel.add(hoursLabel, "wrap");
		centerPanel.add(new JLabel("Im Jahr " + year +" bereits genommener Urlaub vor dem Eintrittsdatum: "));
		centerPanel.add(takenVacationDaysBeforeStartSpinner, "growx");
		centerPanel.add(new JLabel("Tage"));
		centerPanel.add(takenVacationHoursBeforeStartLabel, "growx,wrap");
		centerPanel.add(new JLabel("Im Jahr "+ year +" bereits genommener Urlaub: "));
		centerPanel.add(takenVacationDaysSpinner, "growx");
		centerPanel.add(new JLabel("Tage"));
		centerPanel.add(takenVacationHoursLabel, "growx,wrap");
		centerPanel.add(new JSeparator(), "growx,spanx 4,wrap");
		centerPanel.add(resetPasswordButton, "wrap");
		centerPanel.add(hideDKCheckBox);

		mainPanel.add(topPanel, BorderLayout.NORTH);
		JScrollPane centerScrollPane = new JScrollPane(centerPanel);
		centerScrollPane.setBorder(BorderFactory.createEmptyBorder());
		mainPanel.add(centerScrollPane, BorderLayout.CENTER);
		add(mainPanel);
	}

	/**
	 * Speichert die Einstellungen
	 */
	@Override
	public void saveSettings() {
		super.saveSettings();
		
		// Without a selected code there is no key to write under, so nothing is stored.
		if(selectedDK == null || selectedDK.isEmpty()) {
			return;
		}

		// An entry date is written only when one is set, but the exit date is always written and
		// becomes an empty string when cleared.
		if (entryDateComboBox.getDate() != null) {
			DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"entryDate\")=\"" + MumpsHelper.getHorologDay(MumpsHelper.getHorolog(entryDateComboBox.getDate())) + "\"");
		}

		if (exitDateComboBox.getDate() != null) {
			DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"exitDate\")=\"" + MumpsHelper.getHorologDay(MumpsHelper.getHorolog(exitDateComboBox.getDate())) + "\"");
		} else {
			DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"exitDate\")=\"\"");
		}
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"ruestzeit\")=" + ruestzeitSpinner.getValue().toString());
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"flextimeActive\")=" + (flextimeCheckBox.isSelected() ? "1" : "0"));
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"flextimeBefore\")=" + flextimeBeforeSpinner.getValue().toString());
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"flextimeAfter\")=" + flextimeAfterSpinner.getValue().toString());
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"arbeitszeitProfile\")=\"" + profileTextField.getText() + "\"");
		// setWorktimeProfiles receives today's horolog day and both profiles; when weekly
		// alternation is off or profile 2 is empty, an empty second profile is passed.
		if(changeWeeklyCheckBox.isSelected() && !profile2TextField.getText().isEmpty()) {
           DBHandler.executeCommandInCurrentUCI("D setWorktimeProfiles^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + MumpsHelper.getHorologDay(MumpsHelper.getHorolog(Calendar.getInstance())) + ",\"" + profileTextField.getText() + "\",\"" + profile2TextField.getText() + "\")");
        } else {
            DBHandler.executeCommandInCurrentUCI("D setWorktimeProfiles^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + MumpsHelper.getHorologDay(MumpsHelper.getHorolog(Calendar.getInstance())) + ",\"" + profileTextField.getText() + "\",\"\")");  
        }
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"partTime\")=" + (partTimeCheckBox.isSelected() ? "1" : "0"));
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"hideDK\")=" + (hideDKCheckBox.isSelected() ? "1" : "0"));
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\",\"urlaubstage\")=" + vacationDaysSpinner.getValue().toString());
		// Left-over and before-start days go into this year's absence node. Taken vacation days
		// are shown read-only and are not written here.
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"absence\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + year.toString() +",\"leftOverVacationDays\")=" + leftOverVacationDaysSpinner.getValue().toString());
		DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"absence\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + year.toString() +",\"vacationDaysBeforeStart\")=" + takenVacationDaysBeforeStartSpinner.getValue().toString());
		// Left-over hours are stored only for part-time workers, using the flag kept in step by
		// the checkbox listener.
		if(isPartTimeWorker) {
			DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"absence\",\"" + MumpsHelper.escapeQuotationMarks(selectedDK) + "\"," + year.toString() +",\"leftOverVacationHours\")=" + leftOverVacationHoursSpinner.getValue().toString());
		}
	}

	/**
	 * Erzeugt die DK-AuswahlBox
	 * 
	 * @return das Erzeugte JComboBox-Objekt
	 */
	private ListExComboBox createDKComboBox() {
		// Builds the selection box with a blank first entry, so the page starts with no code
		// selected.
		ListExComboBox cb = new ListExComboBox();
		cb.setRenderer(new CommonComboBoxRenderer());
		cb.setBackground(new Color(210, 230, 255));
		cb.addItem("");
		String dkCommand = "W $$getAllDks^Zeiterfassung()";
		// With user groups active, only codes visible to the admin groups are listed.
		if (Zeiterfassung.userGroupsActive) {
			dkCommand = "W $$getAllDks^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")";
		}
		String dkString = DBHandler.executeCommandInCurrentUCI(dkCommand);
		// Each response line "dk$&name" becomes the item "dk (name)", the format the selection
		// listener cuts back at "(". An empty response still gives one item " ()", which the
		// listener treats as no selection.
		for (String dkAndName : dkString.split("\n")) {
			String[] dkNameSplit = dkAndName.split("\\$\\&");
			String dk = dkNameSplit.length > 0 ? dkNameSplit[0] : "";
			String name = dkNameSplit.length > 1 ? dkNameSplit[1] : "";
			cb.addItem(dk + " (" + name + ")");
		}
		return cb;
	}

	/**
	 * Converts day values to hours with hoursPerVactionDay, for example 4.0 hours times 30 days
	 * gives "120.0 Stunden". The yearly label is always updated, while the left-over hours spinner
	 * and the two taken labels are updated only for part-time workers.
	 */
	private void setHourValues() {
		if(selectedDK != null && !selectedDK.isEmpty()) {
			vacationHoursLabel.setText(hoursPerVactionDay * (double)vacationDaysSpinner.getValue() + " Stunden");
			if(isPartTimeWorker) {
				leftOverVacationHoursSpinner.setValue(hoursPerVactionDay * (double) leftOverVacationDaysSpinner.getValue());
				takenVacationHoursLabel.setText(hoursPerVactionDay * (double) takenVacationDaysSpinner.getValue() + " Stunden");
				takenVacationHoursBeforeStartLabel.setText(hoursPerVactionDay * (double) takenVacationDaysBeforeStartSpinner.getValue() + " Stunden");
			}
		}
	}
	/**
	 * Converts hours back to days, for example 20 left-over hours at 4 hours per day give 5.0
	 * days. When hoursPerVactionDay is 0 or less both day spinners are set to 0.0, which avoids
	 * dividing by zero. For part-time workers the taken-hours label shows the stored hours
	 * directly rather than a recomputed value.
	 */
	private void setDayValues() {
		if(selectedDK != null && !selectedDK.isEmpty()) {
			if(hoursPerVactionDay > 0) {
				leftOverVacationDaysSpinner.setValue((double) leftOverVacationHoursSpinner.getValue() / hoursPerVactionDay);
				takenVacationDaysSpinner.setValue(takenVacationHours / hoursPerVactionDay);
			} else {
				leftOverVacationDaysSpinner.setValue(0.0);
				takenVacationDaysSpinner.setValue(0.0);
			}
			if(isPartTimeWorker) {
				takenVacationHoursLabel.setText(takenVacationHours + " Stunden");
				takenVacationHoursBeforeStartLabel.setText(hoursPerVactionDay * (double) takenVacationDaysBeforeStartSpinner.getValue() + " Stunden");
			}
		}
	}
}
