/*
 * Lets the user pick a workstation and edit its default department, default group and two yes/no
 * flags, all stored on the M server. initComponents fills the workstation and department boxes
 * from server calls, which also fill arbeitsplatzMap and abteilungMap with key-to-name pairs.
 * Selecting the current workstation fires the workstation listener, which sets arbeitsplatz and
 * loads that workstation's values through refreshFields. Choosing a department refills the group
 * box, and saveSettings writes everything back as one key/value string. Items are shown as "key
 * (name)", and the key is recovered by cutting at the first "(".
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ArbeitsplatzspezifischOptionPage extends OptionPage {

	private EVAClientInterface evaClient = RadiologieLeistung.evaClient;
	private JPanel mainPanel;

	private JPanel centerPanel;

	private JPanel topPanel;

	private ListExComboBox arbeitsplatzComboBox;

	private ListExComboBox abteilungComboBox;

	private ListExComboBox gruppeComboBox;

	private JCheckBox wlBeiRLVCheckbox;

	private JCheckBox seitenleisteEinklappenCheckbox;

	private String arbeitsplatz;

	private Map<String, String> prmMap;

	private Map<String, String> arbeitsplatzMap;

	private Map<String, String> abteilungMap;

	private Map<String, String> gruppeMap;

	public ArbeitsplatzspezifischOptionPage(String name, Icon icon) {
		super(name, icon);
	}

	@Override
	public void initComponents() {
		super.initComponents();
		arbeitsplatz = "";

		arbeitsplatzComboBox = createArbeitspatzComboBox();
		arbeitsplatzComboBox.addItemListener(e -> {
			// Keeps only the key part of the chosen item, so "12 (Röntgen 1)" becomes "12"; every
			// later server call for this workstation uses that value.
			arbeitsplatz = arbeitsplatzComboBox.getSelectedItem().toString().split("\\(")[0].trim();
			refreshFields();
		});

		abteilungComboBox = createAbteilungenComboBox();
		abteilungComboBox.addItemListener(e -> {
			if (abteilungComboBox.getSelectedItem() != null) {
				String abteilung = abteilungComboBox.getSelectedItem().toString().split("\\(")[0].trim();
				// Picking the empty item passes "", which leaves the group box disabled with only
				// its empty entry.
				fillGruppenComboBox(abteilung);
			}
		});

		gruppeComboBox = new ListExComboBox();
		gruppeComboBox.setRenderer(new CommonComboBoxRenderer());
		gruppeComboBox.setBackground(new Color(210, 230, 255));
		gruppeComboBox.setEnabled(false);

		wlBeiRLVCheckbox = new JCheckBox("DICOM Worklist-Auftrag bei Vordefinition erstellen");

		// Builds the text of the current workstation's combo item so the selection below matches
		// it: key "12" with name "Röntgen 1" becomes "12 (Röntgen 1)", and a workstation without a
		// name stays "12".
		String currentAP = String.valueOf(evaClient.getEIO());
		if (arbeitsplatzMap.get(currentAP) != null && !arbeitsplatzMap.get(currentAP).isEmpty()) {
			currentAP = currentAP + " (" + arbeitsplatzMap.get(currentAP) + ")";
		}

		topPanel = new JPanel();
		topPanel.add(new JLabel("Arbeitsplatz"));
		topPanel.add(arbeitsplatzComboBox);
		seitenleisteEinklappenCheckbox = new JCheckBox("Seitenleiste beim Start einklappen");
		// Must come after both checkboxes and the other boxes exist, because a changed selection
		// fires the listener and refreshFields then writes to all of them.
		arbeitsplatzComboBox.setSelectedItem(currentAP);
		mainPanel = new JPanel(new BorderLayout());

		centerPanel = new JPanel(new MigLayout("nogrid,gap 10"));
		centerPanel.add(new JLabel("Automatische Vorauswahl folgender Abteilung"));
		centerPanel.add(abteilungComboBox, "wrap");
		centerPanel.add(new JLabel("Automatische Vorauswahl folgender Gruppe"));
		centerPanel.add(gruppeComboBox, "wrap");

		centerPanel.add(wlBeiRLVCheckbox, "wrap");
		centerPanel.add(seitenleisteEinklappenCheckbox);
		mainPanel.add(topPanel, BorderLayout.NORTH);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		add(mainPanel);
	}

	/**
	 * Parses the reply "KEY$?VALUE$SPLIT?KEY$?VALUE": "ABTEILUNG$?RAD$SPLIT?WORKLIST4RLV$?J" gives
	 * {ABTEILUNG=RAD, WORKLIST4RLV=J}. A pair without "$?" maps its key to "". On a server error
	 * the map stays empty and arbeitsplatz is cleared.
	 */
	private Map<String, String> createArbeitsplatzPrmMap() {
		Map<String, String> map = new HashMap<>();
		String command = "W $$getArbeitsplatzPRM^RLV2(" + arbeitsplatz + ")";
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
			// Kein Speichern über die gespeicherten Parameter
			arbeitsplatz = "";
		}
		return map;
	}

	/**
	 * Starts with an empty item, then adds one item per "$?"-separated "number;name" record. For
	 * example, "12;Röntgen 1$?14" yields "", "12 (Röntgen 1)" and "14". Only entries with both
	 * number and name go into arbeitsplatzMap, and a failed call leaves just the empty item.
	 */
	private ListExComboBox createArbeitspatzComboBox() {
		ListExComboBox comboBox = new ListExComboBox();
		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));
		comboBox.addItem("");
		arbeitsplatzMap = new HashMap<>();
		String command = "W $$getAllAp^RLV2()";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] arbeitsplaetze = returnString.split("\\$\\?");
			for (String ap : arbeitsplaetze) {
				String[] apSplit = ap.split(";");

				String nummer = apSplit.length > 0 ? apSplit[0] : "";
				String name = apSplit.length > 1 ? apSplit[1] : "";
				if (!nummer.isEmpty() && !name.isEmpty()) {
					arbeitsplatzMap.put(nummer, name);
				}
				if (name.isEmpty()) {
					comboBox.addItem(nummer);
				} else {
					comboBox.addItem(nummer + " (" + name + ")");
				}
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
		return comboBox;
	}

	/**
	 * Works like the workstation list, but with department codes and descriptions, and fills
	 * abteilungMap, which refreshFields uses to rebuild item texts.
	 */
	private ListExComboBox createAbteilungenComboBox() {
		ListExComboBox comboBox = new ListExComboBox();
		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));
		comboBox.addItem("");
		abteilungMap = new HashMap<>();
		String command = "W $$GetAbteilungen^RLV2()";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] abteilungen = returnString.split("\\$\\?");
			for (String abt : abteilungen) {
				String[] abteilungSplit = abt.split(";");
				String kürzel = abteilungSplit.length > 0 ? abteilungSplit[0] : "";
				String beschreibung = abteilungSplit.length > 1 ? abteilungSplit[1] : "";
				if (!kürzel.isEmpty() && !beschreibung.isEmpty()) {
					abteilungMap.put(kürzel, beschreibung);
				}
				if (beschreibung.isEmpty()) {
					comboBox.addItem(kürzel);
				} else {
					comboBox.addItem(kürzel + " (" + beschreibung + ")");
				}
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
		return comboBox;
	}

	/**
	 * Always resets the box to a single empty item and disabled. For a non-empty department it
	 * loads "code;description" records into gruppeMap and the box. The box is then enabled even
	 * when the server call fails.
	 */
	private void fillGruppenComboBox(String abteilung) {
		gruppeComboBox.removeAllItems();
		gruppeComboBox.setEnabled(false);

		gruppeMap = new HashMap<>();

		gruppeComboBox.addItem("");

		if (!abteilung.isEmpty()) {
			// Doubling quotes keeps a department code containing " inside the M string argument.
			String command = "W $$GetGruppen^RLV2(\"" + abteilung.replace("\"", "\"\"") + "\")";
			try {
				String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
				if (!returnString.isEmpty()) {
					for (String gruppe : returnString.split("\\$\\?")) {
						String[] gruppeSplit = gruppe.trim().split(";");
						gruppeMap.put(gruppeSplit[0], gruppeSplit[1]);
						gruppeComboBox.addItem(gruppeSplit[0] + " (" + gruppeSplit[1] + ")");
					}
				}
			} catch (RemoteException | MumpsExecuteException ex) {
				evaClient.getLogger().log(Level.SEVERE, null, ex);
			}
			gruppeComboBox.setEnabled(true);
		}
	}

	/**
	 * Re-reads the parameters from the server on every call. Setting the department first fires
	 * the department listener when the selection changes, which refills the group box and
	 * gruppeMap before the group is selected below. A missing ABTEILUNG or GRUPPE key passes null
	 * and clears that selection.
	 */
	private void refreshFields() {
		prmMap = createArbeitsplatzPrmMap();
		String abteilung = prmMap.get("ABTEILUNG");
		if (abteilung != null && !abteilung.isEmpty() && abteilungMap.get(abteilung) != null) {
			abteilung = abteilung + " (" + abteilungMap.get(abteilung) + ")";
		}
		abteilungComboBox.setSelectedItem(abteilung);
		String gruppe = prmMap.get("GRUPPE");
		if (gruppe != null && !gruppe.isEmpty()) {
			gruppe = gruppe + " (" + gruppeMap.get(gruppe) + ")";
		}
		gruppeComboBox.setSelectedItem(gruppe);

		String wlBeiRLV = prmMap.get("WORKLIST4RLV");
		if (wlBeiRLV != null && !wlBeiRLV.isEmpty()) {
			// Only the value "J" ticks the box; any other value, an empty value or a missing key
			// leaves it unticked.
			wlBeiRLVCheckbox.setSelected(wlBeiRLV.equals("J"));
		} else {
			wlBeiRLVCheckbox.setSelected(false);
		}

		String seitenleisteEinklappen = prmMap.get("SEILEI");
		if (seitenleisteEinklappen != null && !seitenleisteEinklappen.isEmpty()) {
			seitenleisteEinklappenCheckbox.setSelected(seitenleisteEinklappen.equals("J"));
		} else {
			seitenleisteEinklappenCheckbox.setSelected(false);
		}
		revalidate();
		repaint();
	}

	@Override
	public void saveSettings() {
		super.saveSettings();
		// arbeitsplatz is empty until a workstation is chosen, and again after a failed parameter
		// read, so nothing is written in those cases.
		if (arbeitsplatz != null && !arbeitsplatz.isEmpty()) {
			String abteilung = abteilungComboBox.getSelectedItem() != null
					? abteilungComboBox.getSelectedItem().toString().split("\\(")[0].trim()
					: "";
			// Builds the same format that createArbeitsplatzPrmMap parses, e.g.
			// "ABTEILUNG$?RAD$SPLIT?GRUPPE$?G1$SPLIT?WORKLIST4RLV$?J$SPLIT?SEILEI$?N". GRUPPE is
			// left out when no group is selected.
			String saveString = "ABTEILUNG$?" + abteilung;

			if (gruppeComboBox.getSelectedItem() != null) {
				saveString = saveString + "$SPLIT?GRUPPE$?"
						+ gruppeComboBox.getSelectedItem().toString().split("\\(")[0].trim();
			}

			saveString = saveString + "$SPLIT?WORKLIST4RLV$?" + (wlBeiRLVCheckbox.isSelected() ? "J" : "N");
			saveString = saveString + "$SPLIT?SEILEI$?" + (seitenleisteEinklappenCheckbox.isSelected() ? "J" : "N");
			// Both arguments have their quotes doubled so they stay inside the M string literals.
			String command = "D speichereArbeitsplatzPRM^RLV2(\"" + arbeitsplatz.replace("\"", "\"\"") + "\",\""
					+ saveString.replace("\"", "\"\"") + "\")";
			if (!saveString.isEmpty()) {
				try {
					evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
				} catch (RemoteException | MumpsExecuteException ex) {
					evaClient.getLogger().log(Level.SEVERE, null, ex);
				}
			}
		}
	}
}
