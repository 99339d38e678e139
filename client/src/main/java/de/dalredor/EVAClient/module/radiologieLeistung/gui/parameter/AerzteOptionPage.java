/*
 * Edits the per-doctor parameters of the radiology services module, read from and written to the
 * server through MUMPS commands sent to the EVA connector. initComponents fills three combo boxes
 * from server lists, and the Arzt selection drives refreshValues, which loads the doctor's
 * parameters and puts them into the fields. The field and combo texts are then sent back as one
 * "KEY$?value$SPLIT?..." string by saveSettings. Creating or deleting a doctor rebuilds the whole
 * page through initComponents, so the combo lists are fetched again. The arztMap, akzMap and dkMap
 * fields hold code-to-name pairs that later steps use to rebuild combo entry texts.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AerzteOptionPage extends OptionPage {

	private EVAClientInterface evaClient = RadiologieLeistung.evaClient;
	private String arzt;
	private JPanel topPanel, mainPanel, centerPanel;
	private JTextField kuerzelFeld, nameFeld, qcArztkontaktFeld;
	private JComboBox<String> arztComboBox, akzComboBox, dkComboBox;
	private JButton neuButton, löschenButton;
	private Map<String, String> arztMap, akzMap, prmMap, dkMap;

	public AerzteOptionPage(String name, Icon icon) {
		super(name, icon);
	}

	@Override
	public void initComponents() {
		super.initComponents();
		arzt = "";
		mainPanel = new JPanel(new BorderLayout());
		topPanel = new JPanel();
		centerPanel = new JPanel(new MigLayout("nogrid,gap 5"));
		JLabel arztLabel = new JLabel("Arzt");
		arztComboBox = createArztComboBox();
		// The listener does not check the event's state change, so it runs for both the deselect
		// and the select event of one change and branches only on the current selection.
		arztComboBox.addItemListener(e -> {
			if (arztComboBox.getSelectedItem() == null || arztComboBox.getSelectedItem().toString().isEmpty()) {
				arzt = "";
				prmMap = null;
				refreshValues();
				// Container.remove does nothing when the button is not a child, so this swap
				// leaves exactly one of the two buttons in the top panel.
				topPanel.remove(löschenButton);
				topPanel.add(neuButton);
				// The code field is editable only for a new doctor; for an existing one it shows
				// the stored code, which saveSettings uses as the key.
				kuerzelFeld.setEnabled(true);
			} else {
				// Strips the name part from the entry, so "ABC (Dr. X)" gives "ABC " and then
				// "ABC".
				arzt = arztComboBox.getSelectedItem().toString().split("\\(")[0].trim();
				prmMap = createArztPrmMap();
				refreshValues();
				topPanel.remove(neuButton);
				topPanel.add(löschenButton);
				kuerzelFeld.setEnabled(false);
			}
		});

		neuButton = new JButton("Arzt anlegen");
		neuButton.addActionListener(e -> {
			arzt = kuerzelFeld.getText();
			// Saving has to come before removeAll and initComponents, because the rebuild replaces
			// the fields that saveSettings reads. The rebuild resets arzt to "", so the new doctor
			// appears in the list but is not selected.
			saveSettings();
			removeAll();
			initComponents();
			revalidate();
			repaint();
		});
		löschenButton = new JButton("Arzt löschen");
		löschenButton.addActionListener(e -> {
			if (arztComboBox.getSelectedItem() != null && arzt != null && !arzt.isEmpty()) {
				String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null,
						"Radiologie Leistungen", "Arzt löschen", "Möchten Sie wirklich den Arzt " + arzt + " löschen?",
						"1", false, null);
				// The doctor is deleted only when the dialog returns "2"; any other answer leaves
				// everything unchanged.
				if (answer.equals("2")) {
					// MUMPS KILL of the doctor's node under ^RLPRM("ARZT"). The code goes through
					// MumpsHelper.escapeQuotationMarks before it is placed inside the quoted
					// subscript.
					String command = "K ^RLPRM(\"ARZT\",\"" + MumpsHelper.escapeQuotationMarks(arzt) + "\")";
					try {
						evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
						arzt = "";
						removeAll();
						initComponents();
						revalidate();
						repaint();
					} catch (RemoteException | MumpsExecuteException ex) {
						evaClient.getLogger().log(Level.SEVERE, null, ex);
					}
				}
			}
		});

		topPanel.add(arztLabel);
		topPanel.add(arztComboBox);
		topPanel.add(neuButton);

		JLabel kuerzelLabel = new JLabel("Kürzel");
		kuerzelFeld = new JTextField();
		JLabel nameLabel = new JLabel("Name");
		nameFeld = new JTextField();
		JLabel akzLabel = new JLabel("AKZ");
		akzComboBox = createAKZComboBox();
		JLabel dkLabel = new JLabel("Dokukürzel");
		dkComboBox = createDKComboBox();
		dkComboBox.addItemListener(e -> {
			// A chosen Dokukürzel locks the AKZ box, because the AKZ is then taken from the server
			// for that DK. A blank DK unlocks it and leaves its value as it is.
			akzComboBox.setEnabled(dkComboBox.getSelectedItem() == null
					|| dkComboBox.getSelectedItem().toString().isEmpty());
			if (dkComboBox.getSelectedItem() != null && !dkComboBox.getSelectedItem().toString().isEmpty()) {
				String dk = dkComboBox.getSelectedItem().toString().split("\\(")[0].trim();
				String command = "W $$getAkzByDK^RLV2(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\")";

				try {
					String akz = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
					if (!akz.isEmpty()) {
						// akzItem builds the exact entry text, since setSelectedItem matches the
						// whole string, for example "12 (Name)" rather than "12".
						akzComboBox.setSelectedItem(akzItem(akz));
					} else {
						akzComboBox.setSelectedItem("");
					}
				} catch (RemoteException | MumpsExecuteException ex) {
					evaClient.getLogger().log(Level.SEVERE, null, ex);
				}
			}

		});
		// Sets the initial lock state, because the listener above only runs when the selection
		// changes.
		akzComboBox.setEnabled(
				dkComboBox.getSelectedItem() == null || dkComboBox.getSelectedItem().toString().isEmpty());
		JLabel qcLabel = new JLabel("QC-Code Arztkontakt");
		qcArztkontaktFeld = new JTextField();

		centerPanel.add(kuerzelLabel);
		centerPanel.add(kuerzelFeld, "w 100");
		centerPanel.add(nameLabel);
		centerPanel.add(nameFeld, "w 200,wrap");
		centerPanel.add(dkLabel);
		centerPanel.add(dkComboBox, "wrap");
		centerPanel.add(akzLabel);
		centerPanel.add(akzComboBox, "wrap");
		centerPanel.add(qcLabel);
		centerPanel.add(qcArztkontaktFeld, "w 100");

		mainPanel.add(topPanel, BorderLayout.NORTH);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		add(mainPanel);
	}

	/**
	 * The reply lists entries separated by "$?", each as "code;name". For example, "ABC;Dr.
	 * X$?DEF;Dr. Y" gives the items "ABC (Dr. X)" and "DEF (Dr. Y)". An empty reply adds no
	 * entry. If the call fails, only the leading empty entry remains.
	 */
	private ListExComboBox createArztComboBox() {
		ListExComboBox comboBox = new ListExComboBox();
		comboBox.addItem("");

		arztMap = new HashMap<String, String>();

		String command = "W $$GetAerzte^RLV2()";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] aerzte = returnString.split("\\$\\?");
			for (String a : aerzte) {
				if (a.isEmpty()) {
					continue;
				}
				String[] arztSplit = a.split(";");
				String arztName = arztSplit.length > 1 ? arztSplit[1] : "";
				arztMap.put(arztSplit[0], arztName);
				comboBox.addItem(arztSplit[0] + " (" + arztName + ")");
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}

		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));

		return comboBox;
	}

	/**
	 * Unlike createArztComboBox, empty segments are not skipped here. An empty reply therefore
	 * adds a second blank entry and stores an empty "" key in akzMap.
	 */
	private ListExComboBox createAKZComboBox() {
		ListExComboBox comboBox = new ListExComboBox();
		comboBox.addItem("");

		akzMap = new HashMap<String, String>();

		String command = "W $$GetAlleAKZ^RLV2()";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] akzs = returnString.split("\\$\\?");
			for (String akz : akzs) {
				String[] akzSplit = akz.split(";");
				String akzName = akzSplit.length > 1 ? akzSplit[1] : "";
				akzMap.put(akzSplit[0], akzName);
				// Codes without a name are listed bare, for example "12", and with a name as "12
				// (Name)"; akzItem follows the same rule.
				if (!akzName.isEmpty()) {
					comboBox.addItem(akzSplit[0] + " (" + akzName + ")");
				} else {
					comboBox.addItem(akzSplit[0]);
				}
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}

		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));

		return comboBox;
	}

	/**
	 * Builds the AKZ combo entry for a code the same way createAKZComboBox lists it.
	 */
	private String akzItem(String akz) {
		String akzName = akzMap.get(akz);
		return akzName == null || akzName.isEmpty() ? akz : akz + " (" + akzName + ")";
	}

	private ListExComboBox createDKComboBox() {
		ListExComboBox comboBox = new ListExComboBox();
		comboBox.addItem("");

		dkMap = new HashMap<>();

		String command = "W $$getDKs^RLV2()";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] dks = returnString.split("\\$\\?");
			for (String dk : dks) {
				String[] dksplit = dk.split(";");
				String kuerzel = dksplit[0];
				String bezeichnung = dksplit.length > 1 ? dksplit[1] : "";
				dkMap.put(kuerzel, bezeichnung);
				// Every DK entry is shown as "code (name)", even when the name is empty, for
				// example "D1 ()". refreshValues rebuilds this text from dkMap to select an entry.
				comboBox.addItem(kuerzel + " (" + bezeichnung + ")");
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}

		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));

		return comboBox;
	}

	/**
	 * Parses "KEY$?value" pairs separated by "$SPLIT?". For example, "BEZ$?Dr. X$SPLIT?AKZ$?12"
	 * gives {BEZ=Dr. X, AKZ=12}. A missing value becomes "". On error it returns null, so the
	 * fields are cleared and a save does not write over the stored parameters.
	 */
	private Map<String, String> createArztPrmMap() {
		Map<String, String> map = new HashMap<String, String>();
		String command = "W $$GetArztPRM^RLV2(\"" + MumpsHelper.escapeQuotationMarks(arzt) + "\")";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] parameter = returnString.split("\\$SPLIT\\?");
			for (String par : parameter) {
				String[] parameterSplit = par.split("\\$\\?");
				String key = parameterSplit[0];
				String value = parameterSplit.length > 1 ? parameterSplit[1] : "";
				map.put(key, value);
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
			return null;
		}
		return map;
	}

	/**
	 * Reloads the parameters of the selected doctor from the server and overwrites all fields.
	 * Without a selected doctor it clears them and queries nothing.
	 */
	private void refreshValues() {
		// Reads the parameters again from the server, so a listener that has just set prmMap still
		// ends up with fresh values here.
		prmMap = arzt.isEmpty() ? null : createArztPrmMap();

		if (prmMap != null) {
			kuerzelFeld.setText(arzt);
			nameFeld.setText(prmMap.get("BEZ") != null ? prmMap.get("BEZ") : "");
			String akz = prmMap.get("AKZ") != null ? prmMap.get("AKZ") : "";
			String dk = prmMap.get("DK") != null ? prmMap.get("DK") : "";
			// Resetting both boxes to "" first means setting the real values below is always a
			// change. The DK listener therefore runs even when the same DK is selected again.
			akzComboBox.setSelectedItem("");
			dkComboBox.setSelectedItem("");
			akzComboBox.setSelectedItem(akzItem(akz));
			// The DK is set after the AKZ, so the DK listener then replaces the AKZ with the
			// server value for that DK and locks the AKZ box.
			dkComboBox.setSelectedItem(dk + " (" + dkMap.get(dk) + ")");
			qcArztkontaktFeld.setText(prmMap.get("AKOQC") != null ? prmMap.get("AKOQC") : "");
		} else {
			kuerzelFeld.setText("");
			nameFeld.setText("");
			akzComboBox.setSelectedItem("");
			dkComboBox.setSelectedItem("");
			qcArztkontaktFeld.setText("");
		}
		revalidate();
		repaint();
	}

	@Override
	public void saveSettings() {
		super.saveSettings();
		// The null check covers a call before initComponents. An empty code saves nothing, because
		// the code is the key of the record.
		if (kuerzelFeld != null && !kuerzelFeld.getText().isEmpty()) {
			// Builds the same format that createArztPrmMap parses, for example "BEZ$?Dr.
			// X$SPLIT?AKZ$?12$SPLIT?DK$?D1$SPLIT?AKOQC$?Q1". Combo texts are cut back to the code
			// before "(".
			String saveString = "BEZ$?" + MumpsHelper.escapeQuotationMarks(nameFeld.getText()) + "$SPLIT?" + "AKZ$?"
					+ MumpsHelper.escapeQuotationMarks(akzComboBox.getSelectedItem().toString().split("\\(")[0].trim())
					+ "$SPLIT?" + "DK$?"
					+ MumpsHelper.escapeQuotationMarks(dkComboBox.getSelectedItem().toString().split("\\(")[0].trim())
					+ "$SPLIT?" + "AKOQC$?" + MumpsHelper.escapeQuotationMarks(qcArztkontaktFeld.getText());
			String command = "D SpeichereArztPRM^RLV2(\"" + MumpsHelper.escapeQuotationMarks(kuerzelFeld.getText())
					+ "\",\"" + saveString + "\")";

			if (!saveString.isEmpty()) {
				try {
					evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
				} catch (RemoteException | MumpsExecuteException ex) {
					evaClient.getLogger().log(Level.SEVERE, null, ex);
					// Unlike the other server calls on this page, a failed save also shows a
					// dialog to the user, not only a log entry.
					EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), getLocation(), 2, "Radiologie Leistungen",
							"Speichern fehlgeschlagen", "Die Parameter des Arztes konnten nicht gespeichert werden.");
				}
			}
		}
	}
}
