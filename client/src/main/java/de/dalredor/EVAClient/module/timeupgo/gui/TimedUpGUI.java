/*
 * Runs a Timed "Up & Go" mobility test for the client's current patient in a dialog and stores the
 * result through the EVA connector. getInstance creates one shared dialog. showDialog binds it to
 * a patient, and exit or a successful save clears that patient again. The Ja/Nein checkboxes, the
 * timer buttons and the seconds field decide which controls are enabled. Every text change in the
 * field runs through docEvent, which highlights a category label and enables Speichern. Saving
 * goes through speicherung, which checks for a record from today before speichere writes the
 * result, a text-group entry and a terminal code, then hides and resets the dialog.
 */
package de.dalredor.EVAClient.module.timeupgo.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.timeupgo.helpers.TimerThread;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class TimedUpGUI extends JDialog implements ActionListener, KeyListener, DocumentListener {

	/**
	 * Created anew on every Start press with the seconds field handed to it; Stop, Nein, exit and
	 * speicherung interrupt it.
	 */
	private TimerThread timerThread;
	private final EVAClientInterface evaClient;
	/**
	 * volatile so the unsynchronized first read in getInstance sees a fully constructed dialog.
	 */
	private static volatile TimedUpGUI instance;
	/**
	 * Static and shared with patientID: showDialog sets both only while patient is null, and exit
	 * and speichere set it back to null so the next showDialog loads the current patient.
	 */
	private static EVAPatient patient;
	private static long patientID;
	private final Logger logger;
	private final JPanel panelGenerell = new JPanel();
	private final JPanel panelEingabe = new JPanel();
	private final JTabbedPane tabbedPane = new JTabbedPane();
	private final JLabel labelGenerell = new JLabel();
	private final JLabel labelGehfaehig = new JLabel();
	private final JLabel labelGehhilfe = new JLabel();
	private final JLabel labelZeit = new JLabel();
	/**
	 * Category labels in order: indices 0 to 3 are the time ranges and index 4 is "cannot walk";
	 * highlight and speichere's categories rely on this order.
	 */
	private final JLabel[] labels = new JLabel[]{new JLabel(), new JLabel(), new JLabel(), new JLabel(), new JLabel()};
	private final JCheckBox checkboxJa = new JCheckBox("Ja");
	private final JCheckBox checkboxNein = new JCheckBox("Nein");
	/**
	 * "(keine)" is the reset value that every reset path selects; the selected item is copied
	 * verbatim into the saved text-group entry.
	 */
	private final JComboBox comboboxGehhilfe = new JComboBox(new String[]{"(keine)", "Gehstock", "Rollator"});
	private final JTextField textfieldZeit = new JTextField(3);
	/**
	 * Not final because initComponents replaces all four buttons with labelled, iconified ones
	 * before any listener is attached.
	 */
	private JButton buttonStart = new JButton();
	private JButton buttonStop = new JButton();
	private JButton buttonReset = new JButton();
	private JButton buttonSpeichern = new JButton();
	TitledBorder border = BorderFactory.createTitledBorder("Anleitung");

	/**
	 * Double-checked locking: the argument is only used on the very first call, and later calls
	 * return the existing dialog whatever client they pass.
	 */
	public static TimedUpGUI getInstance(EVAClientInterface evaClient) {
		TimedUpGUI localInstance = instance;
		if (localInstance == null) {
			synchronized (TimedUpGUI.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new TimedUpGUI(evaClient);
				}
			}
		}
		return localInstance;
	}

	private TimedUpGUI(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
		logger = evaClient.getLogger();
		initComponents();
	}

	private void initComponents() {
		// Two columns: the labels are right-aligned, and the inputs fill the rest after a related
		// gap.
		panelEingabe.setLayout(new MigLayout("fill", "[right]rel[fill]"));

		labelGenerell.setText(
				"<html><body>Die untersuchte Person sitzt auf einem Stuhl mit Armlehnen (Sitzhöhe ca. 46 cm).<br>Es darf gegebenenfalls ein Hilfsmittel (z.B. Gehstock) benutzt werden.<br>Die Arme liegen locker auf den Armstützen und der Rücken liegt der Rücklehne des Stuhls an.<br><br>Beim Erreichen dieser Position hilft die untersuchende Person nicht mit.<br><br>Nach Aufforderung soll die untersuchte Person mit einem normalen und sicheren Gang bis zu<br>einer Linie laufen, die in drei Metern Entfernung vor dem Stuhl auf dem Boden markiert ist, sich<br>dort umdrehen, wieder zurück zum Stuhl gehen und sich in die Ausgangsposition begeben.<br><br>Die benötigte Zeit ab Ende Aufforderung bis Wiedererreichen der Ausgangsposition wird in<br>Sekunden notiert; es ist keine Stoppuhr vorgeschrieben.<br><br>Vor der eigentlichen Zeitmessug kann die untersuchte Person den Bewegungsablauf üben.<br>Die untersuchende Person darf den Bewegungsablauf einmal demonstrieren.</body></html>");
		border.setTitleJustification(TitledBorder.LEFT);
		panelGenerell.setLayout(new BorderLayout());
		panelGenerell.setBorder(border);
		panelGenerell.add(labelGenerell, BorderLayout.CENTER);

		labelGehfaehig.setText("Untersuchte Person kann gehen");

		labelGehhilfe.setText("Benutzte Gehhilfe");
		labelGehhilfe.setDisplayedMnemonic('H');

		labelZeit.setText("Benötigte Zeit in Sekunden");
		labelZeit.setDisplayedMnemonic('Z');

		labels[0].setText("1 - Zeitdauer unter 10 Sekunden:                völlig uneingeschränkt");
		labels[1].
				setText("2 - Zeitdauer 10 bis 19 Sekunden:              weniger mobil, aber noch uneingeschränkt");
		labels[2].setText("3 - Zeitdauer 20 bis 29 Sekunden:              eingeschränkte Mobilität");
		labels[3].
				setText("4 - Zeitdauer 30 oder mehr Sekunden:      ausgeprägte Mobilitätseinschränkung");
		labels[4].setText("5 - Kann nicht gehen:                                     nicht gehfähig");

		for (JLabel label : labels) {
			label.setOpaque(true);
		}

		labelGehhilfe.setLabelFor(comboboxGehhilfe);

		checkboxJa.setMnemonic('J');
		// Above a font factor of 1.2 the checkboxes use the large size variant;
		// updateComponentTreeUI makes the look and feel apply the new client property.
		if (evaClient.getFontSizeFactor() > 1.2) {
			checkboxJa.putClientProperty("JComponent.sizeVariant", "large");
			SwingUtilities.updateComponentTreeUI(checkboxJa);
		}
		checkboxNein.setMnemonic('N');
		if (evaClient.getFontSizeFactor() > 1.2) {
			checkboxNein.putClientProperty("JComponent.sizeVariant", "large");
			SwingUtilities.updateComponentTreeUI(checkboxNein);
		}
		buttonStart = new JButton("Start", Icons.getImageIcon("16", "actions", "media-playback-start"));
		buttonStart.setMnemonic('A');
		buttonStop = new JButton("Stop", Icons.getImageIcon("16", "actions", "media-playback-stop"));
		buttonStop.setMnemonic('O');
		buttonReset = new JButton("Reset", Icons.getImageIcon("16", "actions", "view-refresh"));
		buttonReset.setMnemonic('R');
		buttonSpeichern = new JButton("Speichern", Icons.getImageIcon("16", "actions", "document-save"));
		buttonSpeichern.setMnemonic('S');

		// All sources report to this dialog, and actionPerformed tells them apart by comparing the
		// event source.
		comboboxGehhilfe.addActionListener(this);
		checkboxJa.addActionListener(this);
		checkboxNein.addActionListener(this);
		buttonStart.addActionListener(this);
		buttonStop.addActionListener(this);
		buttonReset.addActionListener(this);
		textfieldZeit.addActionListener(this);
		buttonSpeichern.addActionListener(this);

		// Every insert or removal in the field, including the setText("") calls in this class,
		// runs docEvent.
		textfieldZeit.getDocument().addDocumentListener(this);
		textfieldZeit.addKeyListener(this);

		labelZeit.setLabelFor(textfieldZeit);

		panelEingabe.add(labelGehfaehig, "cell 2 2 8 1");

		panelEingabe.add(labelGehhilfe, "cell 2 4 8 2");

		panelEingabe.add(labelZeit, "cell 2 6 8 2");

		panelEingabe.add(labels[0], "cell 2 12 0 1");
		panelEingabe.add(labels[1], "cell 2 13 0 1");
		panelEingabe.add(labels[2], "cell 2 14 0 1");
		panelEingabe.add(labels[3], "cell 2 15 0 1");
		panelEingabe.add(labels[4], "cell 2 16 0 1");

		panelEingabe.add(checkboxJa, "cell 20 2 1 1");
		panelEingabe.add(checkboxNein, "cell 21 2 1 1");

		panelEingabe.add(comboboxGehhilfe, "cell 20 4 8 0");

		panelEingabe.add(textfieldZeit, "cell 20 6 8 0");

		panelEingabe.add(buttonReset, "cell 20 11 2 1");
		panelEingabe.add(buttonStart, "cell 20 12 1 1");
		panelEingabe.add(buttonStop, "cell 21 12 1 1");

		panelEingabe.add(buttonSpeichern, "cell 20 16 8 0");

		// At start only Ja and Nein are usable; selecting Ja unlocks the field, Start and the
		// walking-aid box.
		comboboxGehhilfe.setEnabled(false);
		textfieldZeit.setEnabled(false);
		buttonStart.setEnabled(false);
		buttonStop.setEnabled(false);
		buttonReset.setEnabled(false);
		buttonSpeichern.setEnabled(false);

		tabbedPane.add("Generell", panelGenerell);
		tabbedPane.add("Eingabe", panelEingabe);

		tabbedPane.setMnemonicAt(0, 'G');
		tabbedPane.setMnemonicAt(1, 'E');

		tabbedPane.setSelectedIndex(1);

		setLayout(new BorderLayout());

		add(tabbedPane, BorderLayout.CENTER);

		pack();

		// Escape is bound for the whole window so it takes the same unsaved-result check in exit
		// as closing the window.
		String escapePushed = "EscapePushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
				KeyEvent.VK_ESCAPE, 0), escapePushed);
		rootPane.getActionMap().put(escapePushed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// exit is only run while the dialog is still visible.
				if (isVisible()) {
					exit();
				}
			}
		});
		setLocationRelativeTo(evaClient.getMainPanel());

	}

	/**
	 * Builds GridBagConstraints for a given column, row and width that stretch horizontally with
	 * weight 1 and a 3-pixel inset on every side.
	 */
	private GridBagConstraints createConstraints(int gridX, int gridY, int gridWidth) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridX;
		gbc
				.
				gridy = gridY;
		gbc.gridwidth = gridWidth;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 3, 3, 3);
		return gbc;
	}

	/**
	 * An enabled Speichern button means there is an unsaved result. In that case the timer is
	 * stopped and the user is asked what to do. Answer "0" returns with the dialog still open, and
	 * only "2" saves. With nothing to save, or after "1" discards the result, the dialog is hidden
	 * and reset.
	 */
	private void exit() {
		if (buttonSpeichern.isEnabled()) {
			// These are set before the question so that, if the user answers "0" and stays, the
			// timer is stopped and Reset is available.
			buttonReset.setEnabled(true);
			buttonStop.setEnabled(false);

			if (timerThread != null && !timerThread.isInterrupted()) {
				timerThread.
						interrupt();
			}

			String answer = JnaDialog.getInstance(evaClient).
					showDialog(this, null, "Timed \"Up & Go\"", "Abbrechen", "<html>Die Untersuchung wurde nicht gespeichert.<br>Möchten Sie die Daten speichern?</html>", "0", true, null);
			if (answer.equals("0")) {
				return;
			} else if (answer.equals("2")) {
				speicherung();
				return;
			}
		}
		// initialZustand never touches Start, so it is disabled here separately.
		patient = null;
		setVisible(false);
		initialZustand();
		buttonStart.setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Reset clears the time and makes the field editable again, since Start had made it
		// read-only.
		if (e.getSource() == buttonReset) {
			textfieldZeit.setText("");
			resetJLabels();
			buttonStart.setEnabled(true);

			buttonReset.setEnabled(false);
			textfieldZeit.setEditable(true);
		} else if (e.getSource() == buttonStart) {
			// The field is made read-only while timing so that only the timer thread changes it;
			// the previous thread reference is simply replaced.
			textfieldZeit.setText("");
			textfieldZeit.setEditable(false);
			timerThread = new TimerThread(textfieldZeit, logger);
			timerThread.start();
			buttonStart.setEnabled(false);
			buttonReset.setEnabled(false);
			buttonStop.setEnabled(true);
		} else if (e.getSource() == buttonStop) {
			// Stopping keeps the measured value in the field; Reset is then offered to clear it.
			if (timerThread != null && !timerThread.isInterrupted()) {
				timerThread.
						interrupt();
			}
			buttonReset.setEnabled(true);
			buttonStop.setEnabled(false);
		}

		// Ja and Nein are made exclusive by hand. Unchecking Ja clears the time, the walking aid
		// and the highlight. Checking Ja does not enable Speichern; docEvent does that once the
		// field holds a positive number.
		if (e.getSource() == checkboxJa) {
			if (checkboxJa.
					isSelected()) {

				checkboxNein.setSelected(false);
				resetJLabels();
				textfieldZeit.setEnabled(true);

				buttonStart.setEnabled(true);

				comboboxGehhilfe.setEnabled(true);
			} else {
				resetJLabels();
				comboboxGehhilfe.setEnabled(false);
				comboboxGehhilfe.setSelectedItem("(keine)");
				textfieldZeit.setText("");
				textfieldZeit.setEnabled(false);

				buttonStart.setEnabled(false);
			}
		}

		// Nein means the person cannot walk: label 4 is highlighted, and time entry, timer and
		// walking aid are disabled and reset.
		if (e.getSource() == checkboxNein) {
			if (checkboxNein.
					isSelected()) {
				checkboxJa.setSelected(false);
				buttonSpeichern.setEnabled(true);
				resetJLabels();
				highlight(4);
				labels[4].setForeground(Color.WHITE);
				textfieldZeit.setEnabled(false);

				textfieldZeit.setText("");
				buttonStart.setEnabled(false);
				buttonStop.setEnabled(false);
				buttonReset.setEnabled(false);
				comboboxGehhilfe.setEnabled(false);
				comboboxGehhilfe.setSelectedItem("(keine)");

				if (timerThread != null && !timerThread.isInterrupted()) {
					timerThread.
							interrupt();
				}
			} else {
				buttonSpeichern.setEnabled(false);
				resetJLabels();
			}
		}

		if (e.getSource() == buttonSpeichern) {
			speicherung();
		}

	}

	@Override
	public void keyPressed(KeyEvent e) {
		// F9 saves, but only while focus is in the seconds field, because the key listener is
		// attached there alone.
		if (e.getKeyCode() == KeyEvent.VK_F9 && buttonSpeichern.isEnabled()) {
			speicherung();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		docEvent();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		docEvent();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {

	}

	/**
	 * A patient stays bound across hide and show until exit or a save clears it; the title is
	 * built from the patient's toString.
	 */
	public void showDialog() {
		if (patient == null) {
			patient = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID());
			patientID = evaClient.getPatientID();
			this.
					setTitle("Timed \"Up & Go\" - " + patient.toString());

		}
		setVisible(true);
	}

	/**
	 * The CHKTODAY result decides the path: an empty string saves directly, and anything else asks
	 * before overwriting. Only answer "2" saves. On any caught exception, including a null result,
	 * the error is logged and the dialog stays open with its data.
	 */
	private void speicherung() {
		if (timerThread != null && !timerThread.isInterrupted()) {
			timerThread.
					interrupt();
		}
		try {
			String anweisung = String.format("W $$CHKTODAY^TIMEDUP(%d)", patientID);
			String ergebnis = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), anweisung);

			if (!ergebnis.isEmpty()) {

				String answer = JnaDialog.getInstance(evaClient).
						showDialog(this, null, "Timed \"Up & Go\"", "", "<html>Heute wurde bereits eine Timed \"Up & Go\"-Untersuchung gespeichert.<br>Soll der vorhandene Datensatz überschrieben werden?</html>", "1", false, null);
				if (answer.equals("2")) {
					speichere();
				}
			} else {
				speichere();
			}

		} catch (RemoteException | MumpsExecuteException | NullPointerException ex) {
			logger.
					log(Level.SEVERE, ex.getMessage());
		}
	}

	/**
	 * Nein saves "-1"; otherwise the field text is saved as is. Traced example: "14" gives kat 2,
	 * "25" gives kat 3, "-1" gives kat 5, and "0" matches no branch and leaves kat 0.
	 */
	private void speichere() {
		String zeit = checkboxNein.
				isSelected() ? "-1" : textfieldZeit.getText();
		int kat = 0;
		int time = Integer.parseInt(zeit);

		// -1 steht fuer "kann nicht gehen" (Kategorie 5)
		if (time == -1) {
			kat = 5;
		} else if (time > 0 && time < 10) {
			kat = 1;
		} else if (time >= 10 && time < 20) {
			kat = 2;
		} else if (time >= 20 && time < 30) {
			kat = 3;
		} else if (time >= 30) {
			kat = 4;
		}

		try {
			// The patient ID, category and time are spliced straight into the command, for example
			// patient 123 with 14 seconds gives "D SAVE^TIMEDUP(123,2,14)".
			evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D SAVE^TIMEDUP(" + patientID + "," + kat + "," + zeit + ")");
			// The text group comes from the BARTHEL parameter node; an empty result falls back to
			// "N".
			String textGruppe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "w $G(^PRM(\"BARTHEL\",\"TG\"))");
			if (textGruppe.isEmpty()) {
				textGruppe = "N";
			}
			Date heute = Calendar.getInstance().
					getTime();
			// Example entry for 14 seconds with a rollator: Timed ""Up & Go"", Kategorie 2, Zeit =
			// 14 Sekunden, benutzte Gehhilfe: Rollator.
			String textgruppenEintrag = "Timed \"\"Up & Go\"\", Kategorie " + Integer.toString(kat) + ", Zeit = " + zeit + " Sekunden, benutzte Gehhilfe: " + comboboxGehhilfe.
					getSelectedItem();
			evaClient.getEVAConnector().addTGEntry(evaClient.getUCI(), patientID, textGruppe, heute, textgruppenEintrag, evaClient.getDokumentationsKuerzel());
			// Sets a node keyed by the client's EIO and random ID to that random ID, then sends
			// "X" to the terminal.
			evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"");
			evaClient.sendEVATerminalCode("X");
			// The dialog is only hidden and reset after every call succeeded; if one throws, the
			// dialog stays as it was.
			patient = null;
			setVisible(false);

			logger.
					log(Level.INFO, "Timed-Up&Go-Untersuchung wurde gespeichert");
			initialZustand();
			buttonStart.setEnabled(false);

		} catch (RemoteException | MumpsExecuteException ex) {
			logger.
					log(Level.SEVERE, ex.getMessage());
		}
	}

	/**
	 * The labels are opaque, so giving them the dialog's own background makes them look unmarked.
	 */
	public void resetJLabels() {
		for (JLabel label : labels) {
			label.setBackground(getBackground());
			label.setForeground(Color.BLACK);
		}
	}

	/**
	 * All labels are cleared first so that only one is ever highlighted; i must be 0 to 4.
	 */
	public void highlight(int i) {
		resetJLabels();
		labels[i].setBackground(new Color(78,
				102,
				66));

		labels[i
		].setForeground(Color.WHITE);
	}

	/**
	 * The boundaries match speichere for whole numbers: <=19 here equals <20 there. Example: "14"
	 * highlights label 1 and disables Start. "0" highlights nothing and, with Ja selected,
	 * disables Speichern. Empty or non-numeric text clears the highlight and Speichern, and Start
	 * comes back only when the field is empty.
	 */
	public void docEvent() {
		try {
			int seconds = Integer.parseInt(textfieldZeit.getText());
			if (checkboxJa.
					isSelected()) {
				// Speichern follows the field only while Ja is selected; with Nein the field plays
				// no part.
				buttonSpeichern.setEnabled(seconds > 0);
			}
			if (seconds != 0) {
				if (seconds < 10) {
					highlight(0);
				} else if (seconds > 9 && seconds <= 19) {
					highlight(1);
				} else if (seconds > 19 && seconds <= 29) {
					highlight(2);
				} else {
					highlight(3);
				}

				buttonStart.setEnabled(false);
			}
		} catch (NullPointerException | NumberFormatException ex) {
			buttonSpeichern.setEnabled(false);
			resetJLabels();

			if (textfieldZeit.getText().
					equals("")) {
				buttonStart.setEnabled(true);
			}
		}
	}

	/**
	 * Returns the input tab to its first-use state. Start and the timer thread are left alone, so
	 * callers disable Start and interrupt the timer themselves.
	 */
	private void initialZustand() {
		resetJLabels();
		tabbedPane.setSelectedIndex(1);
		checkboxJa.setSelected(false);
		checkboxNein.setSelected(false);
		comboboxGehhilfe.setSelectedItem("(keine)");
		buttonSpeichern.setEnabled(false);
		buttonStop.setEnabled(false);
		buttonReset.setEnabled(false);
		textfieldZeit.setText("");
		textfieldZeit.setEnabled(false);
		textfieldZeit.setEditable(true);
		comboboxGehhilfe.setEnabled(false);
	}

}
