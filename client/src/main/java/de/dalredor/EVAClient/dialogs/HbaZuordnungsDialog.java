/*
 * Modal dialog that lists the HBA cards stored in the HBACARD global and lets the user read in
 * inserted cards, edit a card's assignment or delete one. The constructor only stores its
 * collaborators; showComponents must be called next, because it loads the AKZ map and the card
 * list, builds the table and buttons, and then blocks in setVisible until the modal dialog closes.
 * Each action that changes server data reloads the entries with readHbaEntries and installs a new
 * table model over that list. Edit and delete index hbaEntries by model row, so the field and the
 * installed model must always refer to the same list.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.HbaEntry;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.ui.EAUNotifyDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;

public class HbaZuordnungsDialog extends JDialog {

	/**
	 * Font size factor from the client; it scales the table row height, e.g. 1.5 gives (int)(1.5 *
	 * 30) = 45 pixels.
	 */
	private float skalierung;
	/**
	 * Loaded once in showComponents and never refreshed; the edit action takes its selectable
	 * LANRs from it.
	 */
	private Map<String, Arzteintrag> akzMap;
	private HbaTableModel hbaTableModel;
	private JXTable hbaTable;
	/**
	 * Replaced on every refresh rather than changed in place; its indices must match the rows of
	 * the model currently set on hbaTable.
	 */
	private List<HbaEntry> hbaEntries;
	private String[] columnHeaders;
	private EVAClientInterface evaClient;
	private String uci;
	private EVAConnector evaConnector;
	private Logger logger;

	/**
	 * Builds a modal dialog owned by the main frame and closes by disposal; no components exist
	 * until showComponents runs.
	 */
	public HbaZuordnungsDialog(EVAClientInterface evaClient, String uci, EVAConnector evaConnector, Logger logger) {
		super(evaClient.getMainFrame(), true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.evaClient = evaClient;
		this.uci = uci;
		this.evaConnector = evaConnector;
		this.logger = logger;
		this.skalierung = evaClient.getFontSizeFactor();
		this.setTitle(uci + " - HBA-Zuordnung");
	}

	/**
	 * Walks the subscripts of the HBACARD global, where each key is treated as the card's ICCSN
	 * and its child nodes hold the card data. A missing node or a node without a value becomes an
	 * empty string, so every HbaEntry gets non-null text fields. On a remote or M error it logs,
	 * shows an error dialog and returns the list as filled up to that point.
	 */
	private List<HbaEntry> readHbaEntries() {
		List<HbaEntry> listReturn = new ArrayList<>();
		try {
			Globals hbaGlobals = evaConnector.getGlobals(uci, "HBACARD", 2, new String[] {});
			for (Map.Entry<String, GlobalMap> entry : hbaGlobals.getGlobalMap().getGlobalMap().entrySet()) {
				String iccsn = entry.getKey();
				GlobalMap gmHba = hbaGlobals.getGlobalMap().get(iccsn);
				String cardHolderName;
				GlobalMap testVorhanden = gmHba.get("name");
				if (testVorhanden == null || testVorhanden.getValue() == null) {
					cardHolderName = "";
				} else {
					cardHolderName = testVorhanden.getValue().getValue();
				}
				String lanr;
				testVorhanden = gmHba.get("LANR");
				if (testVorhanden == null || testVorhanden.getValue() == null) {
					lanr = "";
				} else {
					lanr = testVorhanden.getValue().getValue();
				}
				String lanr2;
				testVorhanden = gmHba.get("LANR2");
				if (testVorhanden == null || testVorhanden.getValue() == null) {
					lanr2 = "";
				} else {
					lanr2 = testVorhanden.getValue().getValue();
				}
				String lanr3;
				testVorhanden = gmHba.get("LANR3");
				if (testVorhanden == null || testVorhanden.getValue() == null) {
					lanr3 = "";
				} else {
					lanr3 = testVorhanden.getValue().getValue();
				}
				String akzString;
				testVorhanden = gmHba.get("akzList");
				if (testVorhanden == null || testVorhanden.getValue() == null) {
					akzString = "";
				} else {
					akzString = testVorhanden.getValue().getValue();
				}
				String validity;
				testVorhanden = gmHba.get("validity");
				if (testVorhanden == null || testVorhanden.getValue() == null) {
					validity = "";
				} else {
					validity = testVorhanden.getValue().getValue();
				}
				String qualifikation;
				testVorhanden = gmHba.get("LANRQUAL");
				if (testVorhanden == null || testVorhanden.getValue() == null) {
					qualifikation = "";
				} else {
					qualifikation = testVorhanden.getValue().getValue();
				}
				String fachbezeichnung;
				testVorhanden = gmHba.get("ARZTFACH");
				if (testVorhanden == null || testVorhanden.getValue() == null) {
					fachbezeichnung = "";
				} else {
					fachbezeichnung = testVorhanden.getValue().getValue();
				}
				// Only LANRs of exactly nine digits are kept, in the order LANR, LANR2, LANR3;
				// e.g. "12345678" (eight digits) or "" is dropped.
				List<String> lanrList = new ArrayList<>();
				if (lanr != null && lanr.matches("\\d{9}")) {
					lanrList.add(lanr);
				}
				if (lanr2 != null && lanr2.matches("\\d{9}")) {
					lanrList.add(lanr2);
				}
				if (lanr3 != null && lanr3.matches("\\d{9}")) {
					lanrList.add(lanr3);
				}
				// The AKZ list is stored dash-separated; empty pieces are dropped, so "A1--B2"
				// gives [A1, B2] and "" gives an empty list.
				String[] akzArray = akzString.split("-");
				List<String> akzList = new ArrayList<>();
				for (String akz : akzArray) {
					if (akz != null && !akz.isEmpty()) {
						akzList.add(akz);
					}
				}
				listReturn.add(new HbaEntry(cardHolderName, lanrList, akzList, validity, iccsn, qualifikation, fachbezeichnung));
			}
		} catch(RemoteException | MumpsExecuteException ex) {
			String message = "Fehler beim Abrufen der HBA-Einträge: " + ex.getMessage();
			logger.log(Level.WARNING, message);
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "KIM", "HBA-Zuordnung", message);
		}
		return listReturn;
	}

	public void showComponents() {
		// Width of twenty '@' characters in the dialog font, used as preferred width for columns
		// 0, 1, 3 and 4; columns 2 and 5 keep the default width.
		int size20 = this.getFontMetrics(this.getFont()).stringWidth("@@@@@@@@@@@@@@@@@@@@");
		columnHeaders = new String[] { "Kartenhaltername",
									   "LANR",
									   "Liste von Arztkennzeichen",
									   "Qualifikation",
									   "Fachbezeichnung",
									   "Ablaufdatum" };
		// The AKZ map must be loaded before any action runs, since the edit action reads it
		// without a null check.
		akzMap = EAUNotifyDialog.createAkzMap(uci, evaConnector, logger, false, true);
		hbaEntries = readHbaEntries();
		hbaTableModel = new HbaTableModel(hbaEntries, columnHeaders);
		hbaTable = new JXTable(hbaTableModel);
		hbaTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		hbaTable.setRowHeight((int)(skalierung * 30));
		hbaTable.getColumn(0).setPreferredWidth(size20);
		hbaTable.getColumn(1).setPreferredWidth(size20);
		hbaTable.getColumn(3).setPreferredWidth(size20);
		hbaTable.getColumn(4).setPreferredWidth(size20);
		JScrollPane hbaScrollPane = new JScrollPane(hbaTable);

		ReadHbaAction readHbaAction = new ReadHbaAction();
		JButton readHbaButton = new JButton(readHbaAction);
		// Binds Enter in the button's focused input map, so Enter fires whichever of these buttons
		// has focus.
		readHbaButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		readHbaButton.getActionMap().put("ENTER", readHbaAction);

		DeleteHbaAction deleteHbaAction = new DeleteHbaAction();
		// Delete and edit start disabled; the selection listener below enables both only while a
		// row is selected.
		deleteHbaAction.setEnabled(false);
		JButton deleteHbaButton = new JButton(deleteHbaAction);
		deleteHbaButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		deleteHbaButton.getActionMap().put("ENTER", deleteHbaAction);

		EditHbaAction editHbaAction = new EditHbaAction();
		editHbaAction.setEnabled(false);
		JButton editHbaButton = new JButton(editHbaAction);
		editHbaButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		editHbaButton.getActionMap().put("ENTER", editHbaAction);

		ListSelectionModel lsm = hbaTable.getSelectionModel();
		lsm.addListSelectionListener((ListSelectionEvent lse) -> {
			boolean selectionEmpty = lsm.isSelectionEmpty();
			deleteHbaAction.setEnabled(!selectionEmpty);
			editHbaAction.setEnabled(!selectionEmpty);
		});

		CancelAction cancelAction = new CancelAction();
		JButton cancelButton = new JButton(cancelAction);
		cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		cancelButton.getActionMap().put("ENTER", cancelAction);

		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Escape anywhere in the dialog closes it through the same action as the close button.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", cancelAction);
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.RIGHT);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(readHbaButton);
		buttonPanel.add(deleteHbaButton);
		buttonPanel.add(editHbaButton);
		// The CANCEL constraint lets ButtonPanel place the close button as its cancel button.
		buttonPanel.add(cancelButton, "CANCEL");
		Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		this.add(hbaScrollPane, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(evaClient.getMainPanel());
		// The packed size becomes the minimum, so the dialog can grow but not shrink below its
		// initial layout.
		this.setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
		this.setVisible(true);
	}

	/**
	 * Holds a reference to the list it was given; since the outer code replaces that list instead
	 * of changing it, every refresh builds a new model.
	 */
	private class HbaTableModel extends AbstractTableModel {

		private List<HbaEntry> hbaEntries;
		private String[] columnHeaders;

		public HbaTableModel(List<HbaEntry> hbaEntries, String[] columnHeaders) {
			this.hbaEntries = hbaEntries;
			this.columnHeaders = columnHeaders;
		}

		@Override
		public int getRowCount() {
			return hbaEntries.size();
		}

		@Override
		public int getColumnCount() {
			return columnHeaders.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (hbaEntries == null) {
				return "";
			}
			HbaEntry entry = hbaEntries.get(rowIndex);
			switch (columnIndex) {
				case 0:
					return entry.getCardHolderName();
				case 1:
					return entry.getFormattedLanrList();
				case 2:
					return entry.getFormattedAkzList();
				case 3:
					String qualifikation = entry.getQualifikation();
					// Maps the stored qualification code: "" is a regular doctor, "1" in training,
					// "2" a substitute, any other value shows as unknown.
					switch (qualifikation) {
						case "":
							return "Arzt/Ärztin";
						case "1":
							return "Arzt/Ärztin in Weiterbildung";
						case "2":
							return "Arzt/Ärztin in Vertretung";
						default:
							return "unbekannt";
					}
				case 4:
					return entry.getFachbezeichnung();
				case 5:
					return entry.getFormattedValidity();
				default:
					return "";
			}
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columnHeaders[columnIndex];
		}
	}

	/**
	 * Reads the currently inserted HBAs by running the M function collectHBA2^KIMUTIL for this
	 * workplace in the background while a progress dialog is shown. The reply is "0>>>>" followed
	 * by a message on success; anything else is treated as an error.
	 */
	private class ReadHbaAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");

		public ReadHbaAction() {
			putValue(NAME, "HBAs einlesen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_H);
			putValue(SHORT_DESCRIPTION, "Gesteckte HBAs einlesen");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The workplace id comes from getEIO and is placed unescaped inside the M string
			// literal of the command.
			String workplaceId = String.valueOf(evaClient.getEIO());
			String cmd = "W $$collectHBA2^KIMUTIL(\"" + workplaceId + "\")";
			SwingWorker swingWorker = new SwingWorker<String, Void>() {
				@Override
				protected String doInBackground() throws Exception {
					String result;
					try {
						// Remote and M errors are turned into a "-1>>" reply here, so done handles
						// them through the same reply format as server errors.
						result = evaConnector.executeCommand(uci, cmd);
					} catch(RemoteException | MumpsExecuteException ex) {
						result = "-1>>Fehler beim Einlesen von HBAs: " + ex.getMessage();
						logger.log(Level.WARNING, result);
					}
					return result;
				}

				@Override
				protected void done() {
					try {
						firePropertyChange("RESULT", null, null);
						String result = this.get();
						if (result == null) {
							EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "KIM", "HBA-Zuordnung", "Beim Einlesen der HBAs ist ein unbekannter Fehler aufgetreten.");
						} else if (!result.startsWith("0>>>>")) {
							// Shows the text after the first ">>" when present, e.g. "-1>>Karte
							// fehlt" shows "Karte fehlt"; a reply without ">>" is shown whole.
							String[] resultSplit = result.split(">>");
							String message = resultSplit.length > 1 ? resultSplit[1] : resultSplit[0];
							EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "KIM", "HBA-Zuordnung", message);
						} else {
							// Removes the five characters of "0>>>>" and shows the rest as an
							// information message before reloading the table.
							result = result.substring(5);
							EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "KIM", "HBA-Zuordnung", result);
							hbaEntries = readHbaEntries();
							hbaTableModel = new HbaTableModel(hbaEntries, columnHeaders);
							hbaTable.setModel(hbaTableModel);
						}
					} catch(ExecutionException | InterruptedException ex) {
						String message = "Fehler bei der Rückgabe der Karteninformationen: " + ex.getMessage();
						logger.log(Level.WARNING, message);
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "KIM", "HBA-Zuordnung", message);
					}
				}
			};
			ProgressDialog progressDialog = new ProgressDialog(evaClient, swingWorker, evaClient.getMainFrame(), null, false, null, true, "KIM", "HBA-Zuordnung", "Die gesteckten HBAs werden eingelesen...");
			progressDialog.showDialog();
		}
	}

	/**
	 * Opens the entry editor for the selected card with the nine-digit LANRs found in the AKZ map
	 * as choices, and reloads the list only when the editor returns a selected entry.
	 */
	private class EditHbaAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

		public EditHbaAction() {
			putValue(NAME, "HBA bearbeiten");
			putValue(MNEMONIC_KEY, KeyEvent.VK_B);
			putValue(SHORT_DESCRIPTION, "Den ausgewählten HBA bearbeiten");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int tableRow = hbaTable.getSelectedRow();
			if (tableRow > -1) {
				// JXTable can sort, so the view row is converted to the model row before indexing
				// hbaEntries.
				int modelRow = hbaTable.convertRowIndexToModel(tableRow);
				if (modelRow > -1) {
					HbaEntry hbaEntry = hbaEntries.get(modelRow);
					List<Arzteintrag> arzteintraege = new ArrayList<>();
					for (String akz : akzMap.keySet()) {
						arzteintraege.add(akzMap.get(akz));
					}
					List<String> possibleLANR = new ArrayList<>();
					// Only LANRs of exactly nine digits are offered; AKZ map entries without a
					// valid LANR add nothing.
					for (String akz : akzMap.keySet()) {
						String lanr = akzMap.get(akz).getArztlanr();
						if (lanr != null && lanr.matches("\\d{9}")) {
							possibleLANR.add(lanr);
						}
					}
					// showComponents on the editor is expected to return once the user is done,
					// since its result is read right after the call.
					HbaEntryEditor hbaEditor = new HbaEntryEditor(evaClient, uci, logger, uci + " - HBA-Zuordnung bearbeiten");
					String contextString = "";
					hbaEditor.showComponents(contextString, possibleLANR, hbaEntry);
					if (hbaEditor.getSelectedHbaEntry() != null) {
						hbaEntries = readHbaEntries();
						hbaTableModel = new HbaTableModel(hbaEntries, columnHeaders);
						hbaTable.setModel(hbaTableModel);
					}
				}
			}
		}
	}

	/**
	 * Deletes the selected card's node from the HBACARD global after a confirmation, then reloads
	 * the table.
	 */
	private class DeleteHbaAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public DeleteHbaAction() {
			putValue(NAME, "HBA löschen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_L);
			putValue(SHORT_DESCRIPTION, "Den ausgewählten HBA löschen");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int tableRow = hbaTable.getSelectedRow();
			if (tableRow > -1) {
				int modelRow = hbaTable.convertRowIndexToModel(tableRow);
				if (modelRow > -1) {
					HbaEntry hbaEntry = hbaEntries.get(modelRow);
					String iccsn = hbaEntry.getIccsn();
					// Without an ICCSN there is no subscript to delete, so the action stops after
					// an information message.
					if (iccsn == null || iccsn.isEmpty()) {
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "KIM", "HBA-Zuordnung", "Die ICCSN der Karte konnte nicht festgestellt werden: " + iccsn);
						return;
					}
					String cardHolderName = hbaEntry.getCardHolderName();
					String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "KIM", "HBA-Zuordnung", "Soll der HBA von " + cardHolderName + " aus der Liste entfernt werden?", "1", false, null);
					// Only the answer "2" confirms the deletion; null or any other answer cancels
					// without touching the global.
					if (answer == null || !"2".equals(answer)) {
						return;
					}
					try {
						// quotes are doubled to keep the subscript a valid M string literal
						evaConnector.executeCommand(uci, "K ^HBACARD(\"" + iccsn.replace("\"", "\"\"") + "\")");
						// The table is reloaded only after a successful kill; on failure the old
						// list and model stay in place.
						hbaEntries = readHbaEntries();
						hbaTableModel = new HbaTableModel(hbaEntries, columnHeaders);
						hbaTable.setModel(hbaTableModel);
					} catch(RemoteException | MumpsExecuteException ex) {
						String message = "Fehler beim Löschen von HBA-Daten: " + ex.getMessage();
						logger.log(Level.WARNING, message);
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "KIM", "HBA-Zuordnung", message);
					}
				}
			}
		}
	}

	/**
	 * Closes and disposes the dialog; it is reached from its button, from Enter on that button and
	 * from Escape.
	 */
	private class CancelAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public CancelAction() {
			putValue(NAME, "Schließen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SHORT_DESCRIPTION, "Dialog schließen");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}
}
