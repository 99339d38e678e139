/*
 * Dialog for correcting or deleting a recorded Kommen/Gehen time, or for entering a new one. The
 * constructor builds only the frame and the buttons. showDialog stores the day, the recorded time,
 * the bounds, dk and action, and only then builds the input fields. Because the dialog is modal,
 * showDialog blocks until dispose and then returns newTime: the recorded time on cancel, the
 * picked time after a confirmed change, or null after a confirmed deletion. correctTime checks the
 * bounds and asks for confirmation. It then runs a database command through DBHandler: a
 * correction request for users, a direct correction for admins. For today's date it also sends a
 * STECHUHR message to the client listeners.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.dialog;

import com.github.lgooddatepicker.components.TimePickerSettings;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.TimesTable;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.MyDateChooserComboBox;
import de.dalredor.EVAClient.module.zeiterfassung.util.MyTimePicker;
import de.dalredor.EVAClient.module.zeiterfassung.util.ReasonDocumentFilter;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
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
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

public class EditTimeDialog extends JDialog {

	// UI Elements

	private JPanel mainPanel;
	private JPanel centerPanel;
	private JPanel buttonPanel;
	private TimesTable timesTable;
	private JButton sendRequestButton;
	private JButton cancelButton;

	private final EVAClientInterface evaClient;

	private JLabel currentTimeLabel;
	private TimePickerSettings timePickerSettings;
	private MyTimePicker newTimePicker;

	/**
	 * currentTime is null when a new time is entered rather than an existing one corrected.
	 */
	private LocalTime currentTime;
	private LocalTime newTime;
	private LocalTime maxTime;
	private LocalTime minTime;
	private JTextArea reasontextArea;
	private LocalDate currentDay;
	private JCheckBox deleteTimeCheckBox;
	private DateExComboBox dateComboBox;

	private ListExComboBox dkComboBox;
	private ListExComboBox actionComboBox;

	/**
	 * dk and action must be non-null. An empty string means the user picks the value from the
	 * matching combo box.
	 */
	private String dk;
	private String action;

	public EditTimeDialog(EVAClientInterface evaClient, TimesTable timesTable) {
		this.evaClient = evaClient;
		this.timesTable = timesTable;
		initComponents();
	}

	/**
	 * Initialize the dialog UI elements
	 */
	private void initComponents() {
		if (evaClient.getIconImages() != null) {
			setIconImages(evaClient.getIconImages());
		}

		// Create the main panel, divided into two areas
		mainPanel = new JPanel(new BorderLayout());

		centerPanel = new JPanel(new MigLayout("fill"));
		buttonPanel = new JPanel();

		sendRequestButton = new JButton("Korrekturantrag senden",
				Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
		// showDialog later replaces this label with "Zeit eintragen" when there is no recorded
		// time.
		if (Zeiterfassung.isAdmin) {
			sendRequestButton.setText("Zeit korrigieren");
		}

		sendRequestButton.addActionListener(e -> {
			correctTime();

		});

		cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
		cancelButton.addActionListener(e -> {
			dispose();
		});

		buttonPanel.add(sendRequestButton);
		buttonPanel.add(cancelButton);

		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel,BorderLayout.SOUTH);

		setContentPane(mainPanel);

		JRootPane root = this.getRootPane();

		// Escape closes the dialog like the cancel button, so showDialog returns the value newTime
		// already holds.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

	}

	private void initCenterPanel() {
		dkComboBox = new ListExComboBox();

		dkComboBox.setRenderer(new CommonComboBoxRenderer());
		dkComboBox.setBackground(new Color(210, 230, 255));

		String dkCommand = "W $$getDKsInZerf^Zeiterfassung()";
		// When user groups are active, the admin groups are passed as one quoted argument, which
		// narrows the query for the list.
		if (Zeiterfassung.userGroupsActive) {
			dkCommand = "W $$getDKsInZerf^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")";
		}

		String dkString = DBHandler.executeCommandInCurrentUCI(dkCommand);

		// The reply is split on the literal separator "$&". For example, "A$&B" yields the items A
		// and B. An empty reply yields one empty item.
		for (String dk : dkString.split("\\$\\&")) {
			dkComboBox.addItem(dk);
		}

		// A given day is preset in the date combo but never added to the panel, so it can't be
		// changed. Without a day, an empty chooser is shown for the user to fill in.
		if (currentDay != null) {
			dateComboBox = new MyDateChooserComboBox(
					DateTimeFormatter.ofPattern("dd.MM.yyyy").format(currentDay));
		} else {
			dateComboBox = new MyDateChooserComboBox("");
			centerPanel.add(new JLabel("Datum: "));
			centerPanel.add(dateComboBox,"wrap,growx");
		}

		actionComboBox = new ListExComboBox();

		actionComboBox.setRenderer(new CommonComboBoxRenderer());
		actionComboBox.setBackground(new Color(210, 230, 255));
		actionComboBox.addItem("Kommen");
		actionComboBox.addItem("Gehen");

		actionComboBox.setSelectedItem(action);

		currentTimeLabel = new JLabel();

		timePickerSettings = new TimePickerSettings(Locale.GERMAN);
		// Lists menu times in five-minute steps between minTime and maxTime. correctTime still
		// checks the picked time against both bounds.
		timePickerSettings.generatePotentialMenuTimes(TimePickerSettings.TimeIncrement.FiveMinutes, minTime, maxTime);
		newTimePicker = new MyTimePicker(timePickerSettings);
		deleteTimeCheckBox = new JCheckBox("Erfasste Zeit löschen");

		// This listener reads currentTime without a null check. That is safe only because the
		// checkbox is added to the panel only when currentTime is non-null.
		deleteTimeCheckBox.addItemListener(e -> {
			newTimePicker.setEnabled(!deleteTimeCheckBox.isSelected());
			sendRequestButton.setEnabled(!currentTime.equals(newTimePicker.getTime()) || deleteTimeCheckBox.isSelected());
		});

		reasontextArea = new JTextArea(3, getWidth());

		reasontextArea.setLineWrap(true);
		reasontextArea.setWrapStyleWord(true);
		((AbstractDocument) reasontextArea.getDocument())
				.setDocumentFilter(new ReasonDocumentFilter((AbstractDocument) reasontextArea.getDocument(), 200));
		reasontextArea.setToolTipText("Maximal 200 Zeichen");



		/* Enables the send button only when the picked time differs from the recorded one. */
		newTimePicker.addTimeChangeListener(e -> {
			// For a new entry, any chosen time enables sending. For a correction, the chosen time
			// must differ from the recorded one unless deletion is ticked.
			if (currentTime != null) {
				sendRequestButton.setEnabled(!currentTime.equals(newTimePicker.getTime()) || deleteTimeCheckBox.isSelected());
			} else {
				sendRequestButton.setEnabled(newTimePicker.getTime() != null);
			}
		});

		dkComboBox.setSelectedItem(dk);

		sendRequestButton.setEnabled(false);

		// The DK and action rows appear only when the caller left those values empty.
		if (dk.isEmpty()) {
			centerPanel.add(new JLabel("Dokumentationskürzel: "));
			centerPanel.add(dkComboBox,"wrap,growx");
		}

		if (action.isEmpty()) {
			centerPanel.add(new JLabel("Aktion: "));
			centerPanel.add(actionComboBox,"wrap,growx");
		}

		JLabel newTimeLabel = new JLabel("Zeit: ");

		// The recorded-time row and the delete option exist only for corrections. The picker
		// starts at the recorded time, so sending stays blocked until the time is changed.
		if (currentTime != null) {
			centerPanel.add(new JLabel("Aktuell erfasste Zeit: "));
			centerPanel.add(currentTimeLabel, "wrap,growx");
			centerPanel.add(deleteTimeCheckBox,"wrap");
			newTimeLabel.setText("Korrigierte Zeit: ");
			DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMAN);
			currentTimeLabel.setText(timeFormatter.format(currentTime) + " Uhr");

			newTimePicker.setTime(currentTime);
		}

		centerPanel.add(newTimeLabel);
		centerPanel.add(newTimePicker,"wrap,growx");
		centerPanel.add(new JLabel("Begründung:"),"wrap");
		centerPanel.add(new JScrollPane(reasontextArea),"spanx 2,growx");

	}

	/**
	 * currentDay must be non-null whenever currentTime is, since it is formatted for the title.
	 * minTime and maxTime are needed to build the picker's menu times.
	 */
	public LocalTime showDialog(LocalDate currentDay, LocalTime currentTime, LocalTime minTime, LocalTime maxTime,
								String dk, String action) {

		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy");

		String title = "";
		if (currentTime != null) {
			title = "Korrektur der Zeit am " + dateFormatter.format(currentDay);
		} else {
			title = "Eintragen einer Zeit";
			if (currentDay != null) {
				title += " am " + dateFormatter.format(currentDay);
			}
			sendRequestButton.setText("Zeit eintragen");
		}

		setTitle(title);

		this.currentDay = currentDay;
		this.currentTime = currentTime;
		// newTime starts at the recorded time, so a dialog closed without confirming returns the
		// time unchanged.
		this.newTime = currentTime;


		this.minTime = minTime;
		this.maxTime = maxTime;
		this.dk = dk;
		this.action = action;

		initCenterPanel();

		// Modal, so setVisible blocks until dispose is called; only then is newTime returned.
		this.setModal(true);
		this.pack();

		this.setLocationRelativeTo(evaClient.getMainFrame());

		this.setVisible(true);

		return newTime;
	}

	private void correctTime() {

		// No time picked and no deletion: the click is ignored without a message.
		if (newTimePicker.getTime() == null && !deleteTimeCheckBox.isSelected()) {
			return;
		}

		if ((newTimePicker.getTime() != null && !deleteTimeCheckBox.isSelected())) {
			// Both bounds are exclusive. With minTime 08:00 and maxTime 12:00, the times 08:00 and
			// 12:00 are rejected and 08:05 is accepted. Deletions skip this check.
			if (!newTimePicker.getTime().isBefore(maxTime)) {
				EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0,
						"Zeiterfassung", "Erfasste Zeit korrigieren",
						"Die korrigierte Zeit darf nicht nach der nächsten \"Kommen/Gehen\" Zeit liegen. Bitte wählen Sie eine frühere Zeit.");
				return;
			}
			if (!newTimePicker.getTime().isAfter(minTime)) {
				EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0,
						"Zeiterfassung", "Erfasste Zeit korrigieren",
						"Die korrigierte Zeit darf nicht vor letzten \"Kommen/Gehen\" Zeit liegen. Bitte wählen Sie eine spätere Zeit.");
				return;

			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		String day = sdf.format(dateComboBox.getCalendar().getTime());


		// Writes the chosen DK back into the field, so later messages and commands use it.
		if(dk.isEmpty()) {
			dk = dkComboBox.getSelectedItem().toString();
		}
		String currentTimeString = "";
		if (currentTime != null) {
			currentTimeString = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.GERMAN).format(currentTime);
		}

		String newTimeString = "";
		// An empty newTimeString marks a deletion. Otherwise, for example, 07:45 becomes
		// "07:45:00".
		if (!deleteTimeCheckBox.isSelected()) {
			newTimeString = DateTimeFormatter.ofPattern("HH:mm:ss",Locale.GERMAN).format(newTimePicker.getTime());

		}
		// Picks the confirmation text: a correction by default, a new booking when there is no
		// recorded time, and a deletion whenever the box is ticked.
		String dialogMessage = "Möchten Sie die erfasste Zeit von " + currentTimeString + " Uhr wirklich auf "
				+ newTimePicker.getText() + " Uhr korrigieren?";

		if(currentTimeString.isEmpty()) {
			dialogMessage = "Möchten Sie wirklich eine "+actionComboBox.getSelectedItem().toString()+"-Buchung bei \"" + dk + "\" am " + day + " um "+newTimePicker.getText()+" Uhr eintragen?";
		}

		if (deleteTimeCheckBox.isSelected()) {
			dialogMessage = "Möchten Sie die erfasste Zeit von " + currentTimeString
					+ " Uhr wirklich löschen?";
		}

		String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung",
				"Erfasste Zeit korrigieren", dialogMessage, "0", false ,"");
		// Only the answer "2" goes ahead. Any other answer leaves the dialog open.
		if (answer.equals("2")) {
			if (deleteTimeCheckBox.isSelected()) {
				// Clearing the picker makes newTime, and therefore showDialog's result, null for a
				// deletion.
				newTimePicker.setTime(null);
			}
			newTime = newTimePicker.getTime();

			// Newlines in the reason become "$LINESPLIT&" so multi-line text fits into one quoted
			// argument. Quotes in dk and the reason are escaped. The day, the times and the action
			// come in fixed formats.
			String mumpsCommand = "D sendCorrectionRequest^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk)
					+ "\",\""+ day
					+ "\",\"" + currentTimeString + "\",\"" + newTimeString + "\",\""
					+ MumpsHelper.escapeQuotationMarks(reasontextArea.getText().replace("\n", "$LINESPLIT&"))
					+"\",\""+actionComboBox.getSelectedItem().toString()+"\")";

			// Admins apply the correction directly and pass Zeiterfassung.dkZerf as an extra final
			// argument.
			if (Zeiterfassung.isAdmin) {
				mumpsCommand = "D correctTime^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk)
						+ "\",\""+ day
						+ "\",\"" + currentTimeString + "\",\"" + newTimeString + "\",\""
						+ MumpsHelper.escapeQuotationMarks(reasontextArea.getText().replace("\n", "$LINESPLIT&"))
						+"\",\""+actionComboBox.getSelectedItem().toString()+"\",\""+MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\")";
			}

			DBHandler.executeCommandInCurrentUCI(mumpsCommand);

			// Listeners are notified only when the affected day is today; both dates are compared
			// as dd.MM.yyyy strings.
			if (day.equals(sdf.format(new Date()))) {
				// send command to EVAClient listener
				try {
					// A new entry sends the chosen action, for example "EVACLIENT STECHUHR KOMMEN"
					// followed by the DK. A deletion sends the opposite action. A plain time
					// change sends nothing.
					if (currentTimeString.isEmpty()) {
						evaClient.getEVAConnector()
								.sendCommandToListener("EVAClient.*",
										"EVACLIENT STECHUHR " + actionComboBox.getSelectedItem().toString().toUpperCase()+" "+MumpsHelper.escapeQuotationMarks(dk));
					} else if (deleteTimeCheckBox.isSelected()) {

						if (actionComboBox.getSelectedItem().toString().equals("Kommen")) {
							evaClient.getEVAConnector().sendCommandToListener("EVAClient.*",
									"EVACLIENT STECHUHR GEHEN " + MumpsHelper.escapeQuotationMarks(dk));
						} else if (actionComboBox.getSelectedItem().toString().equals("Gehen")) {
							evaClient.getEVAConnector().sendCommandToListener("EVAClient.*",
									"EVACLIENT STECHUHR KOMMEN " + MumpsHelper.escapeQuotationMarks(dk));
						}

					}
				} catch (RemoteException ex) {
					// The failure is only logged, and the dialog still closes below.
					Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
				}
			}

			// Closing here returns control to showDialog, which then returns newTime.
			dispose();
		}
	}

}
