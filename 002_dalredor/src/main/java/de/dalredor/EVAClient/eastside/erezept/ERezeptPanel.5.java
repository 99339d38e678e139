package de.dalredor.EVAClient.eastside.erezept;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {

	private final EVAClient evaClient;
	private EVAConnector connector;
	private String uci;
	private final Logger logger;
	private NavigationSortableTable sortableTable;
	private ERezeptTableModel tableModel;
	private Map<Arzteintrag, List<Long>> mapPrescriptionsToBeSigned;

	/**
	 * Shows one prescription at a time, lets dispatch, printer and recipient be edited, and signs
	 * or sends the prescriptions marked for a doctor entry.
	 */
	private class SettingsDialog extends JDialog {

		private JComboBox<String> cmbDispatch;
		private JComboBox<String> cmbPrinter;
		private JTextField txfRecipient;
		private List<ERezept> selectedPrescriptions;
		private List<ERezept> allPrescriptions;
		private ERezept eRezept;
		private JTextField txfPatientId;
		private JTextField txfPatientName;
		private JTextField txfPzn;
		private JTextField txfMedikament;
		private JTextField txfFormularWert;
		private JTextField txfQuantity;
		private JTextField txfAutIdem;
		private JTextField txfDosierung;
		private JTextField txfHinweis;
		private JTextField txfArzt;
		private JTextField txfVerantwortlicher;
		private JTextField txfEingelesen;
		private JTextField txfMediplanResult;
		private JTextField txfCreator;
		private JTextField txfBetreuer;
		private JTextField txfCreated;
		private JTextField txfSigned;
		private JTextField txfActivated;
		private JTextField txfAborted;
		private JTextField txfErpError;
		private JCheckBox chbSignature;
		/**
		 * Position in the table model's list, not the table's view row.
		 */
		private int listIndex;
		private SaveSelectedAction saveSelectedAction;
		private Arzteintrag arzteintrag;
		private List<Long> toBeSigned;
		private int selectedDispatchIndex;
		private int selectedPrinterIndex;

		private String readRecipient(String type, long eRezeptIndex) {
			// $G yields an empty string for a missing node. A read error also gives "", so callers
			// get "" in both cases.
			String cmd = "W $G(^ERP(\"" + type + "\",\"" + eRezeptIndex + "\",\"to\"))";
			String result;
			try {
				result = connector.executeCommand(uci, cmd);
			}
			catch (RemoteException | MumpsExecuteException ex) {
				final String message = "Fehler beim Lesen des eRezept-Empfängers: " + ex.getMessage();
				logger.log(Level.WARNING, message);
				result = "";
			}
			return result;
		}

		/**
		 * Returns true only when the parameter is exactly "X". A missing node, any other value or
		 * a read error all give false.
		 */
		private boolean readZuweisungKim() {
			boolean result = false;
			String cmd = "W $G(^PRM(\"ERP\",\"user\",\"zuweisungKIM\"))";
			try {
				final String value = connector.executeCommand(uci, cmd);
				if (value != null && "X".equals(value)) {
					result = true;
				}
			}
			catch (RemoteException | MumpsExecuteException ex) {
				final String message = "Fehler beim Lesen eines Parameters: " + ex.getMessage();
				logger.log(Level.WARNING, message);
			}
			return result;
		}

		public void showPrescriptionData(ERezept eRezept) {
			final long patientId = eRezept.getPatientId();
			txfPatientId.setText(String.valueOf(patientId));
			txfPatientName.setText(eRezept.getPatientName());
			txfPzn.setText(eRezept.getPzn());
			txfMedikament.setText(eRezept.getMedikamentName());
			txfMedikament.setCaretPosition(0);
			final String dispatchString = eRezept.getVersand();
			// The dispatch value counts as an eRezept only when it is all digits, for example "2".
			// This guard lets parseInt run further down.
			final boolean isERezept = dispatchString != null && dispatchString.matches("^\\d+$");
			final String formularArt = eRezept.getFormularArt();
			// Only RP, PRP and RPG are displayed. Any other form type leaves the field blank.
			switch (formularArt) {
				case "RP":
					txfFormularWert.setText("RP");
					break;
				case "PRP":
					txfFormularWert.setText("PRP");
					break;
				case "RPG":
					txfFormularWert.setText("RPG");
					break;
				default:
					txfFormularWert.setText("");
			}
			txfQuantity.setText(eRezept.getQuantity());
			if (eRezept.isAutidem()) {
				txfAutIdem.setText("X");
				txfAutIdem.setToolTipText("Ersetzen nicht erlaubt");
			}
			else {
				txfAutIdem.setText("");
				txfAutIdem.setToolTipText("Ersetzen erlaubt");
			}
			txfDosierung.setText(eRezept.getDosis());
			txfHinweis.setText(eRezept.getNote());
			final Arzteintrag eintragAusstellender = eRezept.getArzteintrag();
			// Without an entry the field is left as it is.
			if (eintragAusstellender != null) {
				txfArzt.setText(eintragAusstellender.getArztlanr() + " " + eintragAusstellender.getArztname());
			}
			final Arzteintrag eintragVerantwortlicher = eRezept.getAusbildereintrag();
			if (eintragVerantwortlicher != null) {
				txfVerantwortlicher.setText(eintragVerantwortlicher.getArztlanr() + " " + eintragVerantwortlicher.getArztname());
			}
			final String einlesetag = eRezept.getEinlesetag();
			// The prescription counts as read in only when the read-in day is exactly eight
			// digits.
			if (einlesetag != null && einlesetag.matches("^\\d{8}$")) {
				txfEingelesen.setText("ja");
			}
			else {
				txfEingelesen.setText("nein");
			}
			final String mediplanIndex = eRezept.getMediplanIndex();
			if (mediplanIndex != null && !mediplanIndex.isEmpty()) {
				txfMediplanResult.setText("ja");
			}
			else {
				txfMediplanResult.setText("nein");
			}
			final String creator = eRezept.getCreator();
			txfCreator.setText(creator);
			txfBetreuer.setText(eRezept.getBetreuer());
			final Calendar createdCalendar = eRezept.getCreated();
			if (createdCalendar != null) {
				// The time is shown in the system default time zone.
				txfCreated.setText(createdCalendar.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.YYYY HH:mm:ss")));
			}
			else {
				txfCreated.setText("");
			}
			final Calendar signedCalendar = eRezept.getSigned();
			// The signing time is shown only for eRezept dispatch.
			if (signedCalendar != null && isERezept) {
				txfSigned.setText(signedCalendar.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.YYYY HH:mm:ss")));
			}
			else {
				txfSigned.setText("");
			}
			final Calendar activatedCalendar = eRezept.getActivated();
			if (activatedCalendar != null) {
				txfActivated.setText(activatedCalendar.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.YYYY HH:mm:ss")));
			}
			else {
				txfActivated.setText("");
			}
			Calendar abortedCalendar = eRezept.getAborted();
			if (abortedCalendar != null) {
				txfAborted.setText(abortedCalendar.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.YYYY HH:mm:ss")));
			}
			else {
				txfAborted.setText("");
			}
			final String printerRezept = eRezept.getPrinter();
			if (printerRezept != null) {
				// If the stored printer is not in the list, the combo keeps its previous
				// selection.
				cmbPrinter.setSelectedItem(printerRezept);
				// The indices shown are remembered so SwitchPrescriptionAction can detect user
				// changes by comparing against them.
				selectedPrinterIndex = cmbPrinter.getSelectedIndex();
			}
			else {
				cmbPrinter.setSelectedIndex(0);
				selectedPrinterIndex = 0;
			}
			final String recipient = readRecipient(eRezept.getType(), eRezept.getDbIndex());
			eRezept.setRecipient(recipient);
			txfRecipient.setText(recipient);
			final String type = eRezept.getType();
			// Aborted and active prescriptions cannot be saved or have printer, dispatch and
			// recipient changed here.
			if ("aborted".equals(type) || "active".equals(type)) {
				saveSelectedAction.setEnabled(false);
				cmbPrinter.setEnabled(false);
				cmbDispatch.setEnabled(false);
				txfRecipient.setEnabled(false);
			}
			if (isERezept) {
				chbSignature.setEnabled(true);
				cmbDispatch.setEnabled(true);
				final int dispatch = Integer.parseInt(dispatchString);
				// The stored dispatch value is 1-based and the combo index is 0-based, so "2"
				// selects index 1. Values outside 1..item count leave the selection unchanged.
				if (dispatch > 0 && dispatch <= cmbDispatch.getItemCount()) {
					cmbDispatch.setSelectedIndex(dispatch - 1);
					selectedDispatchIndex = dispatch - 1;
				}
			}
			else {
				cmbDispatch.setEnabled(false);
				chbSignature.setEnabled(false);
			}
			txfErpError.setText(eRezept.getErpError());
			// The checkbox mirrors whether this prescription's dbIndex is in the marked list. A
			// null list means unchecked.
			if (toBeSigned != null && toBeSigned.contains(eRezept.getDbIndex())) {
				chbSignature.setSelected(true);
			}
			else {
				chbSignature.setSelected(false);
			}
		}

		private class SwitchPrescriptionAction extends AbstractAction {

			private final boolean previous;
			private final ImageIcon nextIcon = Icons.getSmallImageIcon("actions", "arrow-right");
			private final ImageIcon previousIcon = Icons.getSmallImageIcon("actions", "arrow-left");

			public SwitchPrescriptionAction(boolean previous) {
				this.previous = previous;
				if (previous) {
					putValue(NAME, "Vorheriges");
					putValue(SHORT_DESCRIPTION, "vorheriges eRezept anzeigen");
					putValue(MNEMONIC_KEY, KeyEvent.VK_V);
					putValue(SMALL_ICON, previousIcon);
					putValue(LARGE_ICON_KEY, previousIcon);
				}
				else {
					putValue(NAME, "Nächstes");
					putValue(SHORT_DESCRIPTION, "nächstes eRezept anzeigen");
					putValue(MNEMONIC_KEY, KeyEvent.VK_N);
					putValue(SMALL_ICON, nextIcon);
					putValue(LARGE_ICON_KEY, nextIcon);
				}
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Edits to the shown prescription are written before switching, so they are not
				// lost. Only one branch runs: a dispatch change also saves the current printer and
				// recipient, so both changes go out in one call.
				if (cmbDispatch.isEnabled() && cmbDispatch.getSelectedIndex() != selectedDispatchIndex) {
					// Versandsoption wurde geändert
					final int versand = cmbDispatch.getSelectedIndex() + 1;
					eRezept.setVersand(String.valueOf(versand));
					String selectedPrinter;
					if (cmbPrinter.isEnabled()) {
						selectedPrinter = (String) cmbPrinter.getSelectedItem();
					}
					else {
						selectedPrinter = "";
					}
					eRezept.setPrinter(selectedPrinter);
					final String recipient = txfRecipient.getText();
					try {
						// The recipient is placed inside a quoted MUMPS string, so its double
						// quotes are doubled. For example, a"b becomes a""b.
						connector.executeCommand(uci, "D updateErp^FORPROU(\"" + eRezept.getType() + "\",\"" + eRezept.getDbIndex() + "\",\"" + versand + "\",\"" + selectedPrinter + "\",\"" + recipient.replace("\"", "\"\"") + "\")");
					}
					catch (RemoteException | MumpsExecuteException ex) {
						final String message = "Fehler beim Speichern der Versandoptionen: " + ex.getMessage();
						logger.log(Level.WARNING, message);
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", "Einstellungen zu diesem eRezept", message);
					}
				}
				else if (cmbPrinter.isEnabled() && cmbPrinter.getSelectedIndex() != selectedPrinterIndex) {
					// Druckereinstellung wurde geändert
					final int versand = cmbDispatch.getSelectedIndex() + 1;
					eRezept.setVersand(String.valueOf(versand));
					String selectedPrinter;
					if (cmbPrinter.isEnabled()) {
						selectedPrinter = (String) cmbPrinter.getSelectedItem();
					}
					else {
						selectedPrinter = "";
					}
					eRezept.setPrinter(selectedPrinter);
					final String empfaenger = txfRecipient.getText();
					try {
						connector.executeCommand(uci, "D updateErp^FORPROU(\"" + eRezept.getType() + "\",\"" + eRezept.getDbIndex() + "\",\"" + versand + "\",\"" + selectedPrinter + "\",\"" + empfaenger.replace("\"", "\"\"") + "\")");
					}
					catch (RemoteException | MumpsExecuteException ex) {
						final String message = "Fehler beim Speichern der Versandoptionen: " + ex.getMessage();
						logger.log(Level.WARNING, message);
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", "Einstellungen zu diesem eRezept", message);
					}
				}
				// The list is fetched again from the table model on every switch, so listIndex
				// refers to the current list.
				allPrescriptions = tableModel.geteRezeptList();
				final int size = allPrescriptions.size();
				// Stepping wraps around the list in both directions. With 5 entries, previous from
				// index 0 gives -1 + 5 = 4, and next from index 4 gives (4 + 1) % 5 = 0.
				if (previous) {
					listIndex--;
					if (listIndex < 0) {
						listIndex += size;
					}
					listIndex = listIndex % size;
				}
				else {
					listIndex = (listIndex + 1) % size;
				}
				eRezept = allPrescriptions.get(listIndex);
				// The selection is replaced by the shown prescription alone, so Save and the KIM
				// action apply to it.
				selectedPrescriptions.clear();
				selectedPrescriptions.add(eRezept);
				showPrescriptionData(eRezept);

				// select corresponding row in table
				int tableRowIndex = TableModelWrapperUtils.getRowAt(sortableTable.getModel(), listIndex);
				sortableTable.clearSelection();
				sortableTable.setRowSelectionInterval(tableRowIndex, tableRowIndex);
			}
		}

		private class SignSelectedAction extends AbstractAction {

			private final ImageIcon icon;

			public SignSelectedAction() {
				this.icon = Icons.getSmallImageIcon("actions", "document-sign");
				putValue(NAME, "Signieren");
				putValue(MNEMONIC_KEY, KeyEvent.VK_I);
				putValue(SHORT_DESCRIPTION, "vorgemerkte eRezepte signieren");
				putValue(SMALL_ICON, icon);
				putValue(LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				final List<ERezept> prescriptions = new ArrayList<>();
				// Only prescriptions that are in the loaded list and marked for the current doctor
				// entry are collected. With none, nothing happens and the dialog stays open.
				final List<Long> toBeSigned = mapPrescriptionsToBeSigned.get(arzteintrag);
				for (ERezept erp : allPrescriptions) {
					if (toBeSigned.contains(erp.getDbIndex())) {
						prescriptions.add(erp);
					}
				}
				if (prescriptions.isEmpty()) {
					return;
				}

				// Formular des ERezept-Panels schließen
				ERezeptPanel.this.closeForm();

				// ERezepte signieren
				final List<ERezept> signedPrescriptions = signPrescriptions(prescriptions);
				// Markierung für ERezepte löschen und Dialog schließen
				if (signedPrescriptions != null) {
					// The marks are cleared and the dialog closed only when signing returned a
					// list. On null both remain.
					toBeSigned.clear();
					SettingsDialog.this.dispose();
				}
			}
		}

		private class ActivateSelectedAction extends AbstractAction {

			private final ImageIcon icon;

			public ActivateSelectedAction() {
				this.icon = Icons.getSmallImageIcon("actions", "mail-send");
				putValue(NAME, "Senden");
				putValue(MNEMONIC_KEY, KeyEvent.VK_E);
				putValue(SHORT_DESCRIPTION, "vorgemerkte eRezepte signieren und senden");
				putValue(SMALL_ICON, icon);
				putValue(LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				final List<ERezept> prescriptions = new ArrayList<>();
				final List<Long> toBeSigned = mapPrescriptionsToBeSigned.get(arzteintrag); 
				for (ERezept erp : allPrescriptions) {
					if (toBeSigned.contains(erp.getDbIndex())) {
						prescriptions.add(erp);
					}
				}
				if (prescriptions.isEmpty()) {
					return;
				}

				// Formular des ERezept-Panels schließen
				ERezeptPanel.this.closeForm();

				// ERezepte signieren und senden
				final List<ERezept> activatedPrescriptions = activatePrescriptions(prescriptions);
				// Markierung für ERezepte löschen und Dialog schließen
				if (activatedPrescriptions != null) {
					// The marks are cleared and the dialog closed only when sending returned a
					// list. On null both remain.
					toBeSigned.clear();
					SettingsDialog.this.dispose();
				}
			}
		}

		private class KimAddressAction extends AbstractAction {

			private final ImageIcon icon;

			public KimAddressAction() {
				this.icon = Icons.getSmallImageIcon("medical", "Accounts");
				putValue(NAME, "KIM-Adresse auswählen");
				putValue(MNEMONIC_KEY, KeyEvent.VK_K);
				putValue(SHORT_DESCRIPTION, "KIM-Adresse auswählen");
				putValue(SMALL_ICON, icon);
				putValue(LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				final String category = "eRezept";
				final ERezept eRezept = selectedPrescriptions.get(0);
				final long patientId = eRezept.getPatientId();
				final long dbIndex = eRezept.getDbIndex();
				final String type = eRezept.getType();
				// Type and database index are joined with "^". For example, "active" and 42 give
				// "active^42".
				final String erpIndices = type + "^" + String.valueOf(dbIndex);
				final AddressBookDialog dialog = new AddressBookDialog(evaClient, uci, category, patientId, erpIndices);
				dialog.showComponents();
				// The recipient is read back after the dialog, so the field shows the stored
				// value.
				final String recipient = readRecipient(type, dbIndex);
				eRezept.setRecipient(recipient);
				txfRecipient.setText(recipient);
			}
		}

		/** Action: schließen */
		private class CancelAction extends AbstractAction {

			private final ImageIcon icon;

			public CancelAction() {
				this.icon = Icons.getSmallImageIcon("actions", "dialog-cancel");
				putValue(NAME, "Schließen");
				putValue(MNEMONIC_KEY, KeyEvent.VK_C);
				putValue(SHORT_DESCRIPTION, "Dialog schließen");
				putValue(SMALL_ICON, icon);
				putValue(LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				SettingsDialog.this.dispose();
			}
		}

		/** Action: Daten speichern */
		private class SaveSelectedAction extends AbstractAction {

			private final ImageIcon icon;

			public SaveSelectedAction() {
				this.icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
				putValue(NAME, "Speichern");
				putValue(MNEMONIC_KEY, KeyEvent.VK_S);
				putValue(SHORT_DESCRIPTION, "Daten speichern");
				putValue(SMALL_ICON, icon);
				putValue(LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				// All selected indices are sent in one call, comma-joined, for example "12,15,20".
				// The type is taken from the shown prescription.
				final StringBuilder sbIndices = new StringBuilder();
				for (ERezept eRezept : selectedPrescriptions) {
					if (sbIndices.length() > 0) {
						sbIndices.append(",");
					}
					sbIndices.append(eRezept.getDbIndex());
				}
				// With no selected prescription a message is shown and nothing is written.
				if (sbIndices.length() == 0) {
					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", "Einstellungen zu diesem eRezept", "Die Daten können nicht gespeichert werden, weil die Datenbank-Ids nicht bestimmt werden konnten.");
					return;
				}
				// The combo index converts back to the 1-based dispatch value, the reverse of
				// showPrescriptionData.
				final int versand = cmbDispatch.getSelectedIndex() + 1;
				String selectedPrinter;
				// A disabled printer combo saves an empty printer name.
				if (cmbPrinter.isEnabled()) {
					selectedPrinter = (String) cmbPrinter.getSelectedItem();
				}
				else {
					selectedPrinter = "";
				}
				final String recipient = txfRecipient.getText();
				try {
					connector.executeCommand(uci, "D updateErp^FORPROU(\"" + eRezept.getType() + "\",\"" + sbIndices.toString() + "\",\"" + versand + "\",\"" + selectedPrinter + "\",\"" + recipient.replace("\"", "\"\"") + "\")");
				}
				catch (RemoteException | MumpsExecuteException ex) {
					final String message = "Fehler beim Speichern der Versandoptionen: " + ex.getMessage();
					logger.log(Level.WARNING, message);
					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", "Einstellungen zu diesem eRezept", message);
				}

				// Ereptliste neu einlesen und ERezept-Panel anzeigen
				showRezepte(uci, null, -1);

				// Dialog schliessen
				SettingsDialog.this.dispose();
			}
		}

		public void setERezept(ERezept eRezept) {
			this.eRezept = eRezept;
		}

	}
}
