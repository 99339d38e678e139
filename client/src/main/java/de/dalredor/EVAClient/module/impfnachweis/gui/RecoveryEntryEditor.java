/*
 * Shows a modal dialog that creates or edits a recovery certificate entry, then saves it, requests
 * the certificate and writes billing entries. The constructor only stores the entry and sets the
 * title, so showComponents must be called next; it builds the form, fills it from the entry or
 * from defaults, and blocks until the dialog closes. SaveAction copies the fields into the shared
 * Recovery object, stores it through InaMainPanel, and then, depending on the certificate status,
 * calls requestCertificate and writeRecoveryCertificateLeistungsziffer. Both static helpers can
 * also be called without the dialog, given a Recovery.
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.backend.CertificateHandler;
import de.dalredor.EVAClient.module.impfnachweis.data.Recovery;
import de.dalredor.EVAClient.module.impfnachweis.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class RecoveryEntryEditor extends JDialog
{
	/**
	 * Only the positive test date is editable; the two validity fields below are disabled and are
	 * filled by the item listener on this box.
	 */
	private DateExComboBox cmbDatePosTest;
	private DateExComboBox cmbDateFrom;
	private DateExComboBox cmbDateUntil;

	private ListExComboBox cmbSchein;

	private DateExComboBox cmbDatumZert;
	private ListExComboBox cmbZifferZert;
	private JTextField txfDiagnoseZert;

	private JTextArea txaNotizen;

	/**
	 * Null until showComponents runs for a new entry, where it is replaced by a fresh Recovery, so
	 * getRecovery returns the edited or created object after the dialog closes.
	 */
	private Recovery recovery;
	/**
	 * False means the notes in the case file must be rewritten on save; it is cleared for a new
	 * entry and whenever the saved notes text changes.
	 */
	private boolean fallakteNotizenAktuell;

	/**
	 * Konstruktor
	 * 
	 * @param recovery Das {@link Recovery}-Objekt
	 */
	public RecoveryEntryEditor(Recovery recovery)
	{
		// Modal, so the setVisible(true) call at the end of showComponents does not return until
		// the dialog is disposed.
		super(Impfnachweis.mainFrame, true);

		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		this.recovery = recovery;
		fallakteNotizenAktuell = true;

		if (recovery == null)
			this.setTitle("Daten für neues Genesenenzertifikat eintragen");
		else
			this.setTitle("Daten für Genesenenzertifikat bearbeiten");
	}

	public void showComponents(boolean openCertificateFile)
	{
		// The same list object is extended when a new KR entry is created below, so the added
		// entry is also visible to other users of this list.
		List<String> listScheine = InaMainPanel.getListScheine();

		float skalierung = Impfnachweis.evaClient.getFontSizeFactor();

		// Both sizes grow with the font factor, e.g. a factor of 1.5 gives 150 by 45 pixels.
		Dimension cmbDimension = new Dimension((int) (100f * skalierung), (int) (30f * skalierung));

		JLabel lblDatePosTest = new JLabel("Datum positiver Test:");
		cmbDatePosTest = new DateExComboBox();
		cmbDatePosTest.setPreferredSize(cmbDimension);

		JLabel lblDateFrom = new JLabel("Gültig ab:");
		cmbDateFrom = new DateExComboBox();
		cmbDateFrom.setPreferredSize(cmbDimension);
		cmbDateFrom.setEnabled(false);

		JLabel lblDateUntil = new JLabel("Gültig bis:");
		cmbDateUntil = new DateExComboBox();
		cmbDateUntil.setPreferredSize(cmbDimension);
		cmbDateUntil.setEnabled(false);

		JLabel lblNotizen = new JLabel("Notizen:");
		txaNotizen = new JTextArea(4, 30);
		txaNotizen.setLineWrap(true);
		txaNotizen.setWrapStyleWord(true);
		JScrollPane scrNotizen = new JScrollPane(txaNotizen);

		JLabel lblEmpty = new JLabel(" ");

		JLabel lblInfoImpf = new JLabel("Notwendige Angaben für die Erstellung eines Genesenenzertifikats");
		lblInfoImpf.setFont(Constants.Fonts.FONT_14.getScaledFont(skalierung));

		JLabel lblInfoWeiter = new JLabel("Weitere Angaben");
		lblInfoWeiter.setFont(Constants.Fonts.FONT_14.getScaledFont(skalierung));

		JLabel lblSchein = new JLabel("Schein:");
		cmbSchein = new ListExComboBox();

		JButton btnCreateSchein = new JButton("Neuen KR Schein anlegen");
		// Asks for confirmation, then creates the entry on the server; the number the server
		// returns decides whether a new local list item is added or the limit message is shown.
		btnCreateSchein.addActionListener(e ->
		{
			String answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null,
					"Impfnachweis", "Neuen KR Schein anlegen",
					"Möchten Sie wirklich einen neuen KR-Schein für den Patienten " + Impfnachweis.patientID
							+ " anlegen?",
					"2", false, null);

			if (answer.equals("2"))
			{
				String command = "W $$krScheinAnlegen^INA(" + Impfnachweis.patientID + ",\""
						+ MumpsHelper.escapeQuotationMarks(Impfnachweis.evaClient.getDokumentationsKuerzel()) + "\")";
				try
				{
					String number = Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, command);

					// A server result above 8 is treated as the maximum number of entries being
					// reached; a result that is not a number throws NumberFormatException, which
					// the catch below does not handle.
					if (Integer.parseInt(number) <= 8)
					{
						int nr = 1;

						// The new number is one more than the number of the last list entry that
						// contains a colon, not the largest one; e.g. "", "1: KV", "2: PV" gives 3
						// and adds "3: KR". The empty first line has no colon and is skipped.
						for (String schein1 : listScheine)
						{
							if (schein1.split(":").length > 1)
								nr = Integer.parseInt(schein1.split(":")[0]) + 1;
						}

						listScheine.add(nr + ": KR");

						cmbSchein.addItem(nr + ": KR");
						cmbSchein.setSelectedItem(nr + ": KR");

						// Only one KR entry can be created per dialog; hiding the button changes
						// the layout, hence the revalidate and repaint.
						btnCreateSchein.setVisible(false);

						revalidate();
						repaint();
					}
					else
					{
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
								"Impfnachweis", "KR-Schein anlegen fehlgeschlagen",
								"Es ist bereits die maximale Anzahl an Kassenscheinen erreicht.");
					}
				}
				catch (RemoteException | MumpsExecuteException ex)
				{
					Impfnachweis.logger.log(Level.SEVERE, "Beim Erstellen des KR-Scheins ist ein Fehler aufgetreten.",
							ex);
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
							"Impfnachweis", "KR-Schein anlegen fehlgeschlagen",
							"Beim Erstellen des KR-Scheins ist ein Fehler aufgetreten.");
				}
			}
		});

		// The list is assumed to start with an empty line, which the preselection check below
		// relies on.
		for(String schein : listScheine)
			cmbSchein.addItem(schein);

		// Gibt es außer der leeren Zeile nur einen Schein, wird dieser vorausgewählt
		if (listScheine.size() == 2)
			cmbSchein.setSelectedIndex(1);

		JLabel lblDiagnoseZert = new JLabel("Diagnose:");
		txfDiagnoseZert = new JTextField();
		// The diagnosis is only pre-filled for new entries and only when the configuration asks
		// for it; existing entries keep their stored text.
		if (recovery == null && InaMainPanel.isVorschlagZ02_GRecov())
			txfDiagnoseZert.setText("Z02.G");

		JLabel lblDatumZert = new JLabel("Datum Zertifikatserstellung:");
		cmbDatumZert = new DateExComboBox();
		cmbDatumZert.setPreferredSize(cmbDimension);

		JLabel lblZifferZert = new JLabel("Ziffer Zertifikatserstellung");
		String[] arrayZifferZert = { "", "88371 Ausstellung eines COVID-19-Genesenenzertifikats – automatisiert mit Hilfe des PVS-Systems" };
		cmbZifferZert = new ListExComboBox(arrayZifferZert);

		if (recovery == null)
		{
			// New entries default to today and to the single billing option; existing entries get
			// these values from the stored record below.
			cmbDatumZert.setCalendar(new GregorianCalendar());
			cmbZifferZert.setSelectedIndex(1);
		}

		if (recovery != null)
		{
			cmbDatePosTest.setCalendar(recovery.getDatePosTest());
			cmbDateFrom.setCalendar(recovery.getDateFrom());
			cmbDateUntil.setCalendar(recovery.getDateUntil());
			txfDiagnoseZert.setText(recovery.getDiagnoseZert());

			Calendar recovDatumZert = recovery.getDatumZert();
			if (recovDatumZert == null)
				cmbDatumZert.setCalendar(new GregorianCalendar());
			else
				cmbDatumZert.setCalendar(recovDatumZert);

			txaNotizen.setText(recovery.getNotizen());
			// Overrides the preselection made above, so an existing entry always shows its own
			// stored selection.
			cmbSchein.setSelectedItem(recovery.getSchein());

			// Only the code 88371 maps to the second option; any other stored value leaves the box
			// on its default selection.
			if ("88371".equals(recovery.getZifferZert()))
				cmbZifferZert.setSelectedIndex(1);

			// Status above 2 locks the date fields, status above 3 additionally locks every
			// billing field, so the higher status always includes the lower locks.
			if (recovery.getStatusZert() > 2)
			{
				cmbDatePosTest.setEnabled(false);
				cmbDateFrom.setEnabled(false);
				cmbDateUntil.setEnabled(false);
			}

			if (recovery.getStatusZert() > 3)
			{
				cmbZifferZert.setEnabled(false);
				cmbDatumZert.setEnabled(false);
				cmbSchein.setEnabled(false);
				txfDiagnoseZert.setEnabled(false);
			}
		}
		else
		{
			// The new entry takes the next free index after the last stored recovery entry; its
			// notes must be written to the case file on first save.
			recovery = new Recovery(Impfnachweis.patientID, InaMainPanel.getLastRecoveryIndex() + 1);
			fallakteNotizenAktuell = false;
		}

		// Fires whenever the test date changes and derives validity from it: a test on day 0 gives
		// valid from day 28 and valid until day 180. Clearing the date leaves the old derived
		// values in place.
		cmbDatePosTest.addItemListener(e ->
		{
			Calendar cal = (GregorianCalendar) cmbDatePosTest.getSelectedItem();
			if (cal != null)
			{
				// Cloning keeps the selected calendar unchanged while the two copies are shifted.
				Calendar calUntil = (Calendar) cal.clone();
				Calendar calFrom = (Calendar) cal.clone();

				calUntil.add(Calendar.DAY_OF_YEAR, 180);
				calFrom.add(Calendar.DAY_OF_YEAR, 28);

				cmbDateUntil.setCalendar(calUntil);
				cmbDateFrom.setCalendar(calFrom);
			}
		});

		// Dialog mit Escape abbrechen
		JRootPane root = this.getRootPane();
		// Bound on the root pane for the focused window, so Escape closes the dialog without
		// saving whichever field has focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				RecoveryEntryEditor.this.dispose();
			}
		});

		JPanel formPanel = new JPanel();
		GridBagLayout gridBag = new GridBagLayout();
		formPanel.setLayout(gridBag);
		// Border and inset widths scale with the global scaling factor, e.g. 2 yields a 10-pixel
		// border and 4-pixel insets.
		int borderWidth = (int) (5f * Impfnachweis.skalierung);
		EmptyBorder eb = new EmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth);
		formPanel.setBorder(eb);

		int inset = (int) (2f * Impfnachweis.skalierung);
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets(inset, inset, inset, inset);

		constr.fill = GridBagConstraints.BOTH;

		int row = 0;

		// Rows are placed by the running row counter; gridwidth carries over between components,
		// which is why it is reset to 1 after two-column items.
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 2;
		gridBag.setConstraints(lblInfoImpf, constr);
		formPanel.add(lblInfoImpf);

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblDatePosTest, constr);
		formPanel.add(lblDatePosTest);

		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbDatePosTest, constr);
		formPanel.add(cmbDatePosTest);

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblDateFrom, constr);
		formPanel.add(lblDateFrom);

		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbDateFrom, constr);
		formPanel.add(cmbDateFrom);

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblDateUntil, constr);
		formPanel.add(lblDateUntil);

		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbDateUntil, constr);
		formPanel.add(cmbDateUntil);

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblEmpty, constr);
		formPanel.add(lblEmpty);

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblInfoWeiter, constr);
		formPanel.add(lblInfoWeiter);

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblSchein, constr);
		formPanel.add(lblSchein);

		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbSchein, constr);
		formPanel.add(cmbSchein);

		// The create button is only offered while no list entry contains "KR", and it occupies a
		// third column next to the selection box.
		if (!listScheine.stream().anyMatch(e -> e.contains("KR")))
		{
			constr.gridx = 2;
			constr.gridy = row;
			gridBag.setConstraints(btnCreateSchein, constr);
			formPanel.add(btnCreateSchein);
		}

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblDiagnoseZert, constr);
		formPanel.add(lblDiagnoseZert);

		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(txfDiagnoseZert, constr);
		formPanel.add(txfDiagnoseZert);

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblDatumZert, constr);
		formPanel.add(lblDatumZert);

		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbDatumZert, constr);
		formPanel.add(cmbDatumZert);

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblZifferZert, constr);
		formPanel.add(lblZifferZert);

		constr.gridx = 1;
		constr.gridy = row;
		// The billing box and the notes span two columns so they can reach under the third column
		// used by the create button.
		constr.gridwidth = 2;
		gridBag.setConstraints(cmbZifferZert, constr);
		formPanel.add(cmbZifferZert);

		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblNotizen, constr);
		formPanel.add(lblNotizen);

		constr.gridx = 1;
		constr.gridy = row;
		constr.gridwidth = 2;
		gridBag.setConstraints(scrNotizen, constr);
		formPanel.add(scrNotizen);

		// Schaltflächen
		SaveAction saveAction = new SaveAction(openCertificateFile);
		JButton btnSpeichern = new JButton(saveAction);
		// These bindings use each button's focused input map, so Enter triggers whichever of the
		// two buttons currently has focus.
		btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnSpeichern.getActionMap().put("ENTER", saveAction);

		CancelAction cancelAction = new CancelAction();
		JButton btnAbb = new JButton(cancelAction);
		btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnAbb.getActionMap().put("ENTER", cancelAction);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnSpeichern);
		buttonPanel.add(btnAbb);

		this.setLayout(new BorderLayout());
		this.add(formPanel, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);

		this.pack();

		// zentriert

		this.setLocationRelativeTo(Impfnachweis.mainFrame);

		this.setVisible(true);
	}

	/**
	 * Startet den Vorgang zur Zertifikatserstellung.
	 * 
	 * @param recovery        Das {@link Recovery}-Objekt
	 * @param openCertificate {@code true}, wenn das Zertifikat gleich nach der
	 *                        Erstellung geöffnet werden soll
	 */
	public static String requestCertificate(Recovery recovery, boolean openCertificate)
	{
		// Returns an empty string unless a certificate handler was called; the caller compares the
		// result with "1".
		String returnValue = "";

		String request = recovery.createRecoveryRequest(Impfnachweis.evaClient);

		if (request != null && !request.isEmpty())
		{
			// Requests of ten characters or fewer are silently ignored, while null or empty
			// requests show an error; both return an empty string.
			if (request.length() > 10)
			{
				long pnr = recovery.getPnr();
				int index = recovery.getIndex();

				// Falls notwendig, Status des Zertifikats auf 2 setzen
				if (recovery.getStatusZert() <= 1)
				{
					recovery.setStatusZert(2);
					if (!InaMainPanel.executeCommand("S ^INA(\"recov\"," + pnr + "," + index + ",\"statusZert\")=2"))
					{
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
								"Fehler", "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten.");
						return "";
					}
				}

				// Rebuilds the table model so the table shows the status just written.
				InaMainPanel.setRecoveryTableModel(InaMainPanel.createRecoveryTableModel());
				InaMainPanel.getRecoveryTable().setModel(InaMainPanel.getRecoveryTableModel());

				CertificateHandler handler = new CertificateHandler();

				// Festlegung, ob das Zertifikat mit der HTTP-Funktion von EVA oder der
				// Curl-Version erstellt werden soll.
				
				if (InaMainPanel.isCurlUsed())
				{
					// Curl-Version
					returnValue = handler.requestCertificate("recov", pnr, index, openCertificate);
				}
				else
				{
					// EVA-HTTP-Version
					returnValue = handler.createRecoveryCertificate(request, pnr, index, openCertificate);
				}
			}
		}
		else
		{
			EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
					"Fehler beim Erzeugen des Request.");
		}

		return returnValue;
	}

	/**
	 * Fügt eine Leistungsziffer in die Abrechnung ein, sofern dies in der
	 * Konfiguration aktiviert wurde.
	 * 
	 * @param recovery        Das {@link Recovery}-Objekt
	 * @param confActivated {@code true}, wenn in der Konfiguration aktiviert wurde,
	 *                      dass Abrechnungsdaten abgelegt werden sollen
	 */
	protected static void writeRecoveryCertificateLeistungsziffer(Recovery recovery, boolean confActivated)
	{
		// Defaults to the confirming answer, so without the configuration flag the billing entries
		// are written without asking.
		String answer = "2";

		if (confActivated)
		{
			answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null,
					"Ablage der Abrechnungsdaten", null,
					"Wollen Sie die Leistungsziffer für die Zertifikatserstellung in der Fallakte ablegen?", "2", false,
					null);
		}

		if ("2".equals(answer))
		{
			String befehlDiagnoseZert, befehlZert;

			// Datum Zertifikatserstellung bereitstellen
			String datumZertYY = InaMainPanel.formatDateGermanYY(recovery.getDatumZert());

			// KV-Schein bereitstellen
			String schein = recovery.getSchein();
			String scheinNummer;
			// Only the part before the first colon is the entry number, e.g. "3: KR" gives "3";
			// text without a colon is used whole.
			int index = schein.indexOf(":");
			if (index == -1)
				scheinNummer = schein;
			else
				scheinNummer = schein.substring(0, index);

			// Diagnose Zertifikatserstellung bereitstellen
			String diagnoseZert = recovery.getDiagnoseZert();

			// Leistungsziffer für Zertifikatserstellung bereitstellen
			String zifferZert = recovery.getZifferZert();

			// Patientennummer
			long pnr = recovery.getPnr();

			// Befehlstext zusammensetzen
			befehlDiagnoseZert = "ICD " + datumZertYY + "-" + diagnoseZert;

			// With no entry number the service line omits the "-=" part, e.g. "Q D-88371" instead
			// of "Q D-=3-88371", where D stands for the formatted date.
			if ("".equals(scheinNummer))
				befehlZert = "Q " + datumZertYY + "-" + zifferZert;
			else
				befehlZert = "Q " + datumZertYY + "-=" + scheinNummer + "-" + zifferZert;

			// Passed last in both calls below, after the diagnosis and service commands.
			String befehlIna = "INA " + pnr + " recov;;" + recovery.getIndex();

			// Solange die Diagnose nicht explizit leer gelassen wurde, sollte der
			// Befehl ausgeführt werden
			if (!"".equals(diagnoseZert))
				InaMainPanel.executeInTerminal(befehlDiagnoseZert, befehlZert, befehlIna);
			else
				InaMainPanel.executeInTerminal(befehlZert, befehlIna);
		}
	}

	/**
	 * @return das {@link Recovery}-Objekt
	 */
	public Recovery getRecovery()
	{
		return recovery;
	}

	// Klasse für die 'Abbrechen'-Schaltfläche
	private class CancelAction extends AbstractAction
	{
		/**
		 * Created when the action is built, once per dialog.
		 */
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public CancelAction()
		{
			putValue(NAME, "Abbrechen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SHORT_DESCRIPTION, "Dialog schließen");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Closes without writing anything; the Recovery object stays as before.
			RecoveryEntryEditor.this.dispose();
		}
	}

	// Klasse für die 'Speichern'-Schaltfläche
	private class SaveAction extends AbstractAction
	{
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
		/**
		 * Passed from showComponents and handed on to requestCertificate on save.
		 */
		private final boolean openCertificateFile;

		public SaveAction(boolean openCertificateFile)
		{
			putValue(NAME, "Speichern");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(SHORT_DESCRIPTION, "Eingaben speichern");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
			
			this.openCertificateFile = openCertificateFile;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			String result;

			long pnr = Impfnachweis.patientID;
			String vorname = Impfnachweis.patientVorname;
			String nachname = Impfnachweis.patientNachname;
			String geburtsdatum = Impfnachweis.patientGeburtsdatum;

			// Saving is refused if the patient number is not positive or name or birth date are
			// missing, before any field is read.
			if (pnr <= 0 || vorname == null || vorname.trim().equals("") || nachname == null
					|| nachname.trim().equals("") || geburtsdatum == null)
			{
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
						"Patientendaten sind unvollständig.");
				return;
			}

			Calendar posTest = cmbDatePosTest.getCalendar();
			Calendar from = cmbDateFrom.getCalendar();
			Calendar until = cmbDateUntil.getCalendar();
			String diagnoseZert = txfDiagnoseZert.getText().trim();
			Calendar datumZert = cmbDatumZert.getCalendar();
			
			// Today minus 180 days; an earlier test date only warns and lets the user continue.
			Calendar dateMin = new GregorianCalendar();
			dateMin.add(Calendar.DAY_OF_YEAR, -180);
		
			if(posTest == null)
			{
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
					"Impfnachweis", "Fehler", "Bitte geben Sie ein Datum des ersten positiven Tests ein.");
				return;
			}
			else if(posTest != null && posTest.compareTo(dateMin) < 0)
			{
				String answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.evaClient.getMainFrame(), null,
						"Impfnachweis", "Zertifikat ungültig",
						"Das Datum des ersten positiven Tests liegt mehr als 180 Tage zurück. Wollen Sie das Zertifikat dennoch erstellen?",
						null, false, null);
				
				if (!"2".equals(answer))
					return;				
			}

			String schein = (String) cmbSchein.getSelectedItem();
			String zifferZert = "";

			if (cmbZifferZert.getSelectedIndex() == 1)
				zifferZert = "88371";

			// Status 0 marks an entry lacking a date, so no certificate is requested for it; the
			// test date is already checked, so only the derived dates can cause this.
			int statusZert = 1;
			if (posTest == null || from == null || until == null)
				statusZert = 0;

			String notizen = txaNotizen.getText().trim();
			int notizenLength = notizen.length();
			// Notes are cut to 255 characters, e.g. 300 characters keep the first 255.
			if (notizenLength > 255)
				notizen = notizen.substring(0, 255);

			if (!notizen.equals(recovery.getNotizen()))
				fallakteNotizenAktuell = false;

			recovery.setDatePosTest(posTest);
			recovery.setDateFrom(from);
			recovery.setDateUntil(until);
			recovery.setSchein(schein);
			recovery.setDiagnoseZert(diagnoseZert);
			recovery.setDatumZert(datumZert);
			recovery.setZifferZert(zifferZert);
			recovery.setNotizen(notizen);
			// A status above 1 was set by an earlier certificate request and is kept, so editing
			// never lowers it.
			if (recovery.getStatusZert() <= 1)
				recovery.setStatusZert(statusZert);

			result = InaMainPanel.insertRecoveryData(recovery, "COVID-19");

			// Errors come back as text starting with "ERROR&&", followed by the message shown to
			// the user.
			if (result.startsWith("ERROR&&"))
			{
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
						"Beim Schreiben in die Datenbank ist ein Fehler aufgetreten: " + result.split("&&")[1]);
				return;
			}

			// Tabelle aktualisieren
			InaMainPanel.setRecoveryTableModel(InaMainPanel.createRecoveryTableModel());
			InaMainPanel.getRecoveryTable().setModel(InaMainPanel.getRecoveryTableModel());

			if (!fallakteNotizenAktuell)
			{
				// A failure here only shows a message; saving and the certificate request still
				// continue.
				if (!InaMainPanel.setFallakteneintragNotizen("recov", pnr, recovery.getIndex()))
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
							"Beim Schreiben der Notizen in die Fallakte ist ein Fehler aufgetreten.");
			}

			statusZert = recovery.getStatusZert();

			// Das Zertifikat nur anfordern, wenn die notwendigen Angaben vorhanden sind (statusZert >= 1).
			if (statusZert >= 1)
			{
				// Status 2 or 3 also requests again; a result of "1" raises the status to 3 unless
				// it is already 4 or higher.
				result = requestCertificate(recovery, openCertificateFile);

				if ("1".equals(result) && statusZert < 4)
				{
					recovery.setStatusZert(3);
					statusZert = 3;
				}
			}

			// Bei Status 3 die Leistungsziffer ablegen
			if (recovery.getStatusZert() == 3)
			{
				writeRecoveryCertificateLeistungsziffer(recovery, InaMainPanel.getConfZert());
			}

			RecoveryEntryEditor.this.dispose();
		}
	}
}
