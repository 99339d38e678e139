/*
 * Shows a modal billing dialog that records the issuing of a certificate for one vaccination or
 * recovery entry. The caller creates the dialog and then calls one of the two showComponents
 * overloads. That call fills the shared fields (Schein list, diagnosis text, date picker, code
 * checkboxes) from the entry, lays them out and blocks in setVisible(true) until the dialog is
 * disposed. The inner save actions read those same fields when clicked, check them and copy them
 * into the entry. They then pass the values to InaMainPanel.insertZertData with the type "vacc" or
 * "recov" and, on success, hand the entry to the matching editor before closing.
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.data.Recovery;
import de.dalredor.EVAClient.module.impfnachweis.data.Vaccination;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog whose input components live in fields, so the save actions created inside
 * showComponents can read them later; each instance is meant to show one entry through one
 * overload.
 */
public class ZertAbrechnungDialog extends JDialog {
	
	/**
	 * Date picker shared by both overloads; a save action reads it at click time, and if it holds
	 * no calendar the save is refused.
	 */
	private DateExComboBox cmbDatumZert;
	private ListExComboBox cmbSchein;
	private JTextField txfDiagnoseZert;
	/**
	 * The two checkboxes for 88351 and 88352 are created only by the vaccination overload, while
	 * chbZiffer is created only by the recovery overload; all of them stay null until their
	 * overload has run.
	 */
	private JCheckBox chbZiffer1;
	private JCheckBox chbZiffer2;
	private JCheckBox chbZiffer;
	
	/**
	 * Passing true makes the dialog modal with the main frame as owner; no components are built
	 * here, so nothing appears until showComponents is called.
	 */
	public ZertAbrechnungDialog() {
		super(Impfnachweis.mainFrame, "Abrechnung der Erstellung eines Zertifikats", true);
	}
	
	/**
	 * Zwei mögliche Abrechnungsziffern (für eigene oder fremde Impfungen)
	 * 88351	Ausstellung eines Impfzertifikats automatisiert mithilfe des PVS-Systems
	 * 88352	Ausstellung eines Impfzertifikats für Personen, die nicht in der eigenen Praxis geimpft wurden
	 */
	public void showComponents(Vaccination vaccination) {
		
		// The scale factor and the Schein list are fetched before the null check, so a null entry
		// returns with the dialog still empty and never shown.
		float skalierung = Impfnachweis.evaClient.getFontSizeFactor();
		List<String> listScheine = InaMainPanel.getListScheine();
		if (vaccination == null) {
			return;
		}
		
		JLabel lblSchein = new JLabel("Schein:");
		cmbSchein = new ListExComboBox();
		for (String schein: listScheine) {
			cmbSchein.addItem(schein);
		}
		// With exactly two Scheine the second one is preselected; any other count leaves the combo
		// box's own default selection.
		if (listScheine.size() == 2) {
			// Falls 2 Scheine vorhanden sind, den zweiten auswählen
			cmbSchein.setSelectedIndex(1);
		}

		JLabel lblDiagnoseZert = new JLabel("Diagnose:");
		txfDiagnoseZert =  new JTextField();
		
		// A stored diagnosis wins; an empty string counts as missing, and only then is Z02.G
		// proposed if the vaccination flag is set, otherwise the field stays blank.
		String diagnose = vaccination.getDiagnoseZert();
		if (diagnose != null && !"".equals(diagnose)) {
			txfDiagnoseZert.setText(diagnose);
		} else if (InaMainPanel.isVorschlagZ02_GVacc()) {
			// Z02.G als Diagnose für Zertifikatserstellung vorschlagen
			txfDiagnoseZert.setText("Z02.G");
		}

		JLabel lblDatumZert = new JLabel("Datum Zertifikatserstellung:");
		cmbDatumZert = new DateExComboBox();
		// Size scales with the font factor, e.g. a factor of 1.5 gives 150 by 45 pixels.
		cmbDatumZert.setPreferredSize(new Dimension((int)(100f * skalierung), (int)(30f * skalierung)));
		
		JLabel lblZiffer = new JLabel("Ziffer Zertifikatserstellung:");
		chbZiffer1 = new JCheckBox("88351 Ausstellung eines Impfzertifikats automatisiert mithilfe des PVS-Systems");
		chbZiffer2 = new JCheckBox("88352 Ausstellung eines Impfzertifikats für Personen, die nicht in der eigenen Praxis geimpft wurden");
		// The ButtonGroup makes the two codes exclusive, so selecting one clears the other and at
		// most one code can reach the save action.
		ButtonGroup chbGroup = new ButtonGroup();
		chbGroup.add(chbZiffer1);
		chbGroup.add(chbZiffer2);
		
		// With no stored certificate date the picker starts at today's date.
		Calendar vaccDatumZert = vaccination.getDatumZert();
		if (vaccDatumZert == null) {
			cmbDatumZert.setCalendar(new GregorianCalendar());
		} else {
			cmbDatumZert.setCalendar(vaccDatumZert);
		}
		
		// A stored code selects its checkbox. If there is none and the billing status is above
		// zero, 88351 is preselected. Otherwise neither box is selected, and saving is refused
		// until the user picks one.
		if ("88351".equals(vaccination.getZifferZert())) {
			chbZiffer1.setSelected(true);
		} else if ("88352".equals(vaccination.getZifferZert())) {
			chbZiffer2.setSelected(true);
		} else if (vaccination.getStatusAbrechnung() > 0) {
			chbZiffer1.setSelected(true);
		}
	
		JRootPane root = this.getRootPane();
		
		// 	Dialog mit Escape schließen
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		JPanel formPanel = new JPanel();
		GridBagLayout gridBag = new GridBagLayout(); 
		formPanel.setLayout(gridBag); 
		// Umrandung der untergeordneten Komponenten
		int borderWidth = (int)(5f * Impfnachweis.skalierung);
		EmptyBorder eb = new EmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth);
		formPanel.setBorder(eb);
		
		int inset = (int)(2f * Impfnachweis.skalierung);
		// One constraints object is reused for every cell, so each add sets gridx and gridy again,
		// while gridwidth and fill carry over from the previous cell unless reset.
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets(inset, inset, inset, inset);
		constr.fill = GridBagConstraints.BOTH;

		int row = 0;
		
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblSchein, constr);
		formPanel.add(lblSchein);
		
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbSchein, constr);
		formPanel.add(cmbSchein);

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
		gridBag.setConstraints(lblDatumZert, constr);
		formPanel.add(lblDatumZert);
		
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbDatumZert, constr);
		formPanel.add(cmbDatumZert);
		
		row++;
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblZiffer, constr);
		formPanel.add(lblZiffer);
		
		constr.gridx = 1;
		constr.gridy = row;
		// A width of 3 lets the long checkbox text span columns; it is not reset, so the 88352
		// checkbox in the next row inherits the same width.
		constr.gridwidth = 3;
		gridBag.setConstraints(chbZiffer1, constr);
		formPanel.add(chbZiffer1);
		
		row++;
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(chbZiffer2, constr);
		formPanel.add(chbZiffer2);
		
		row++;
		
		// Button Speichern
		SaveVaccinationAction saveAction = new SaveVaccinationAction(vaccination);
		JButton btnSpeichern = new JButton(saveAction);
		// Enter-Action an den Button knüpfen
		btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnSpeichern.getActionMap().put("ENTER", saveAction);

		// Button Abbrechen
		CancelAction cancelAction = new CancelAction();
		JButton btnAbb = new JButton(cancelAction);
		// Enter-Action an den Button knüpfen
		btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnAbb.getActionMap().put("ENTER", cancelAction);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnSpeichern);
		buttonPanel.add(btnAbb);
		
		setLayout(new BorderLayout());
		
		add(formPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		// pack sizes the dialog to its content before centering it on the main frame; because the
		// dialog is modal, setVisible blocks here until dispose is called.
		pack();
		setLocationRelativeTo(Impfnachweis.mainFrame);
		setVisible(true);
		
	}
	
	/**
	 * COVID-19-Genesenenzertifikat
	 * 88371	Ausstellung eines COVID-19-Genesenenzertifikats – automatisiert mit Hilfe des PVS-Systems
	 */
	public void showComponents(Recovery recovery) {
		
		float skalierung = Impfnachweis.evaClient.getFontSizeFactor();
		List<String> listScheine = InaMainPanel.getListScheine();
		if (recovery == null) {
			return;
		}
		
		JLabel lblSchein = new JLabel("Schein:");
		cmbSchein = new ListExComboBox();
		for (String schein: listScheine) {
			cmbSchein.addItem(schein);
		}
		if (listScheine.size() == 2) {
			// Falls 2 Scheine vorhanden sind, den zweiten auswählen
			cmbSchein.setSelectedIndex(1);
		}

		JLabel lblDiagnoseZert = new JLabel("Diagnose:");
		txfDiagnoseZert =  new JTextField();
		
		// Same rule as the vaccination case, except that the Z02.G proposal depends on the
		// recovery flag.
		String diagnoseWert = recovery.getDiagnoseZert();
		if (diagnoseWert != null && !"".equals(diagnoseWert)) {
			txfDiagnoseZert.setText(diagnoseWert);
		} else if (InaMainPanel.isVorschlagZ02_GRecov()) {
			// Z02.G als Diagnose für Zertifikatserstellung vorschlagen
			txfDiagnoseZert.setText("Z02.G");
		}

		JLabel lblDatumZert = new JLabel("Datum Zertifikatserstellung:");
		cmbDatumZert = new DateExComboBox();
		cmbDatumZert.setPreferredSize(new Dimension((int)(100f * skalierung), (int)(30f * skalierung)));
		
		JLabel lblZiffer = new JLabel("Ziffer Zertifikatserstellung:");
		// This checkbox is not in a ButtonGroup, so the user can clear it, and the save then
		// stores an empty code.
		chbZiffer = new JCheckBox("88371 Ausstellung eines COVID-19-Genesenenzertifikats – automatisiert mit Hilfe des PVS-Systems");
		chbZiffer.setSelected(true);		// Bei Genesenenzertifikat gibt es nur eine Ziffer
		
		// With no stored certificate date the picker starts at today's date.
		Calendar recovDatumZert = recovery.getDatumZert();
		if (recovDatumZert == null) {
			cmbDatumZert.setCalendar(new GregorianCalendar());
		} else {
			cmbDatumZert.setCalendar(recovDatumZert);
		}
	
		JRootPane root = this.getRootPane();
		
		// 	Dialog mit Escape schließen
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		JPanel formPanel = new JPanel();
		GridBagLayout gridBag = new GridBagLayout(); 
		formPanel.setLayout(gridBag); 
		// Umrandung der untergeordneten Komponenten
		EmptyBorder eb = new EmptyBorder((int)(5f * skalierung), (int)(5f * skalierung), (int)(5f * skalierung), (int)(5f * skalierung));
		formPanel.setBorder(eb);
		
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets((int)(2f * skalierung), (int)(2f * skalierung), (int)(2f * skalierung), (int)(2f * skalierung));
		constr.fill = GridBagConstraints.BOTH;

		int row = 0;
		
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblSchein, constr);
		formPanel.add(lblSchein);
		
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbSchein, constr);
		formPanel.add(cmbSchein);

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
		gridBag.setConstraints(lblDatumZert, constr);
		formPanel.add(lblDatumZert);
		
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbDatumZert, constr);
		formPanel.add(cmbDatumZert);
		
		row++;
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblZiffer, constr);
		formPanel.add(lblZiffer);
		
		constr.gridx = 1;
		constr.gridy = row;
		constr.gridwidth = 3;
		gridBag.setConstraints(chbZiffer, constr);
		formPanel.add(chbZiffer);
		
		row++;
		
		// Button Speichern
		SaveRecoveryAction saveAction = new SaveRecoveryAction(recovery);
		JButton btnSpeichern = new JButton(saveAction);
		// Enter-Action an den Button knüpfen
		btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnSpeichern.getActionMap().put("ENTER", saveAction);

		// Button Abbrechen
		CancelAction cancelAction = new CancelAction();
		JButton btnAbb = new JButton(cancelAction);
		// Enter-Action an den Button knüpfen
		btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnAbb.getActionMap().put("ENTER", cancelAction);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnSpeichern);
		buttonPanel.add(btnAbb);
		
		setLayout(new BorderLayout());
		
		add(formPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(Impfnachweis.mainFrame);
		setVisible(true);
		
	}

	/**
	 * Closes the dialog without touching the entry or the database; Escape reaches the same result
	 * through the root pane binding.
	 */
	private class CancelAction extends AbstractAction {
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public CancelAction() {
			putValue(Action.NAME, "Abbrechen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SHORT_DESCRIPTION, "Dialog schließen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}
	
	
	/**
	 * Saves the vaccination billing data. It checks the date first and the code second, and leaves
	 * the dialog open with an error message if either check fails.
	 */
	private class SaveVaccinationAction extends AbstractAction {
		
		private Vaccination vaccination;
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
		
		public SaveVaccinationAction(Vaccination vaccination) {
			putValue(Action.NAME, "Speichern");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(Action.SHORT_DESCRIPTION, "Eingaben speichern");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			this.vaccination = vaccination;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// pnr and index identify which entry insertZertData writes to.
			long pnr = vaccination.getPnr();
			int index = vaccination.getIndex();
			Calendar calendarZert = cmbDatumZert.getCalendar();
			if (calendarZert == null) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler", "Bitte geben Sie ein gültiges Datum ein.");
				return;
			}
			// The date goes to the database as a German-formatted string, while the entry itself
			// receives the Calendar object.
			String datumZert = InaMainPanel.formatDateGerman(calendarZert);
			if (!chbZiffer1.isSelected() && !chbZiffer2.isSelected()) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler", "Bitte wählen Sie eine Leistungsziffer aus.");
				return;
			}
			// The earlier check guarantees one box is selected, so one of the branches below
			// always replaces the empty string.
			String zifferZert = "";
			if (chbZiffer1.isSelected()) {
				zifferZert = "88351";
			} else if (chbZiffer2.isSelected()) {
				zifferZert = "88352";
			}
			
			// The selected item is null when the Scheine list was empty; it is then stored as an
			// empty string.
			String schein = (String) cmbSchein.getSelectedItem();
			if(schein == null) {
				schein = "";
			}
			
			String diagnoseZert = txfDiagnoseZert.getText().trim();
			
			// The entry is updated before the database call, so after an ERROR result it already
			// holds the new values while the dialog stays open for another attempt.
			vaccination.setDatumZert(calendarZert);
			vaccination.setZifferZert(zifferZert);
			vaccination.setSchein(schein);
			vaccination.setDiagnoseZert(diagnoseZert);
			
			String result = InaMainPanel.insertZertData(pnr, index, "vacc", datumZert, zifferZert, diagnoseZert, schein);
			
			// Only the exact result "ERROR" counts as failure; any other return value, including
			// null, lets the save continue.
			if ("ERROR".equals(result)) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler", "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten.");
				return;
			}
			// Reached only after a successful write; the dialog closes right after.
			SimpleVaccinationEntryEditor.writeCertificateLeistungsziffer(vaccination, false);
			dispose();
		}
	}

	/**
	 * Saves the recovery billing data. Unlike the vaccination save, it checks only the date, so a
	 * cleared code checkbox is saved as an empty code.
	 */
	private class SaveRecoveryAction extends AbstractAction {
		
		private Recovery recovery;
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
		
		public SaveRecoveryAction(Recovery recovery) {
			putValue(Action.NAME, "Speichern");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(Action.SHORT_DESCRIPTION, "Eingaben speichern");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			this.recovery = recovery;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			long pnr = recovery.getPnr();
			int index = recovery.getIndex();
			// A null calendar shows an error and leaves the dialog open with nothing written.
			Calendar calendarZert = cmbDatumZert.getCalendar();
			if (calendarZert == null) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler", "Bitte geben Sie ein gültiges Datum ein.");
				return;
			}
			String datumZert = InaMainPanel.formatDateGerman(calendarZert);
			String zifferZert = "";
			if (chbZiffer.isSelected()) {
				zifferZert = "88371";
			}
			
			// The selected Scheine entry is null when the list was empty; it is then stored as an
			// empty string.
			String schein = (String) cmbSchein.getSelectedItem();
			if(schein == null) {
				schein = "";
			}
			
			String diagnoseZert = txfDiagnoseZert.getText().trim();
			
			// As with vaccinations, the recovery entry is changed before the write and keeps these
			// values even if the database reports ERROR.
			recovery.setDatumZert(calendarZert);
			recovery.setZifferZert(zifferZert);
			recovery.setSchein(schein);
			recovery.setDiagnoseZert(diagnoseZert);
			
			// The "recov" type, together with pnr and index, tells insertZertData which kind of
			// entry it is writing.
			String result = InaMainPanel.insertZertData(pnr, index, "recov", datumZert, zifferZert, diagnoseZert, schein);
			
			if ("ERROR".equals(result)) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler", "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten.");
				return;
			}
			// Called only after a successful write and before the dialog closes.
			RecoveryEntryEditor.writeRecoveryCertificateLeistungsziffer(recovery, false);
			dispose();
		}
	}
}
