/*
 * Maintains the device list stored on the M server: choose a device to view or edit its code,
 * name, assigned workstations and DICOM modality, or keep the empty item to create a new one.
 * createGeraeteComboBox loads all devices once into geraeteMap. It keys the name by device code
 * and the workstation list and modality by code plus ";BS" and ";DICOM". refreshValues copies
 * these into the fields. Creating or deleting a device rebuilds the whole page through removeAll
 * and initComponents, so every list is reloaded from the server.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.MultiSelectListComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class GeraeteOptionPage extends OptionPage {

	private EVAClientInterface evaClient = RadiologieLeistung.evaClient;

	private String geraet;
	private JPanel topPanel;

	private JPanel mainPanel;

	private JPanel centerPanel;

	private JTextField kuerzelFeld;

	private JTextField nameFeld;

	private JTextField bildschirmFeld;

	private JComboBox<String> geraetComboBox;

	private JComboBox<String> dicomModComboBox;

	private MultiSelectListComboBox arbeitsplatzComboBox;

	private JButton neuButton;

	private JButton löschenButton;

	private Map<String, String> geraeteMap;

	private Map<String, String> arbeitsplatzMap;

	public GeraeteOptionPage(String name, Icon icon) {
		super(name, icon);
	}

	@Override
	public void initComponents() {
		super.initComponents();
		geraet = "";
		mainPanel = new JPanel(new BorderLayout());
		topPanel = new JPanel();
		centerPanel = new JPanel(new MigLayout("nogrid,gap 5"));
		JLabel geraetLabel = new JLabel("Geräte");
		geraetComboBox = createGeraeteComboBox();
		// A non-empty selection switches to edit mode: the code field is locked and "new" is
		// replaced by "delete". The empty item switches back. The listener uses both buttons,
		// which are created further down, so it must not fire before they exist.
		geraetComboBox.addItemListener(e -> {
			if (geraetComboBox.getSelectedItem() != null && !geraetComboBox.getSelectedItem().toString().isEmpty()) {
				geraet = geraetComboBox.getSelectedItem().toString().split("\\(")[0].trim();
				refreshValues();
				topPanel.remove(neuButton);
				topPanel.add(löschenButton);
				kuerzelFeld.setEnabled(false);
			} else {
				geraet = "";
				refreshValues();
				topPanel.remove(löschenButton);
				topPanel.add(neuButton);
				kuerzelFeld.setEnabled(true);
			}
		});
		neuButton = new JButton("Gerät anlegen");
		neuButton.addActionListener(e -> {
			// The new device's key is whatever is in the code field. saveSettings skips the write
			// when that field is empty, but the page is rebuilt anyway.
			geraet = kuerzelFeld.getText();
			saveSettings();
			removeAll();
			// Rebuilding resets geraet to "" and reloads the device list, so the new device
			// appears and the empty item is selected again.
			initComponents();
			revalidate();
			repaint();
		});

		löschenButton = new JButton("Gerät löschen");
		löschenButton.addActionListener(e -> {
			if (geraetComboBox.getSelectedItem() != null) {
				String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null,
						"Radiologie Leistungen", "Gerät löschen", "Möchten Sie wirklich das Gerät " + geraet + " löschen?",
						"1", false, null);
				// Proceeds only when the dialog returns "2". K removes the device's node under
				// ^RLPRM("GER"), and the page is rebuilt only if that command succeeds.
				if (answer.equals("2")) {
					String command = "K ^RLPRM(\"GER\",\"" + geraet.replace("\"", "\"\"") + "\")";
					try {
						evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
						geraet = "";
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
		topPanel.add(geraetLabel);
		topPanel.add(geraetComboBox);
		topPanel.add(neuButton);
		JLabel kuerzelLabel = new JLabel("Kürzel");
		kuerzelFeld = new JTextField();
		JLabel nameLabel = new JLabel("Name");
		nameFeld = new JTextField();
		JLabel bildschirmLabel = new JLabel("Zugeordnete Arbeitsplätze");
		arbeitsplatzComboBox = createArbeitsplaetzeComboBox();
		JLabel dicomModLabel = new JLabel("Zugehörige DICOM Modalität");
		dicomModComboBox = createDICOMModComboBox();
		centerPanel.add(kuerzelLabel);
		centerPanel.add(kuerzelFeld, "w 100,wrap");
		centerPanel.add(nameLabel);
		centerPanel.add(nameFeld, "w 200,wrap");
		centerPanel.add(bildschirmLabel);
		centerPanel.add(arbeitsplatzComboBox, "w 300,wrap");
		centerPanel.add(dicomModLabel);
		centerPanel.add(dicomModComboBox);
		mainPanel.add(topPanel, BorderLayout.NORTH);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		add(mainPanel);
	}

	/**
	 * Each "$?"-separated record is "code;name;workstations;modality". For example,
	 * "CT1;Computertomograph;12,14;CT" adds the item "CT1 (Computertomograph)" and the map entries
	 * CT1, CT1;BS=12,14 and CT1;DICOM=CT. A record without a name shows only its code, and the
	 * modality is read only when a workstation field is present.
	 */
	private ListExComboBox createGeraeteComboBox() {
		ListExComboBox comboBox = new ListExComboBox();
		comboBox.addItem("");
		geraeteMap = new HashMap<>();
		String command = "W $$GetGeraete^RLV2()";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] geraete = returnString.split("\\$\\?");
			for (String g : geraete) {
				String[] geraetSplit = g.split(";");
				String gerätename = geraetSplit[0];
				if (geraetSplit.length > 1 && !geraetSplit[1].isEmpty()) {
					geraeteMap.put(gerätename, geraetSplit[1]);
					gerätename = gerätename + " (" + geraetSplit[1] + ")";
				}
				if (geraetSplit.length > 2) {
					geraeteMap.put(geraetSplit[0] + ";BS", geraetSplit[2]);
					if (geraetSplit.length > 3) {
						geraeteMap.put(geraetSplit[0] + ";DICOM", geraetSplit[3]);
					}
				}

				comboBox.addItem(gerätename);
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));
		return comboBox;
	}

	/**
	 * Modalities arrive as plain "$?"-separated strings and are added unchanged after a leading
	 * empty item.
	 */
	private ListExComboBox createDICOMModComboBox() {
		ListExComboBox comboBox = new ListExComboBox();
		comboBox.addItem("");
		String command = "W $$getDICOMMod^RLV2()";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] modalitaeten = returnString.split("\\$\\?");
			for (String mod : modalitaeten) {
				comboBox.addItem(mod);
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));
		return comboBox;
	}

	/**
	 * Parses the same "number;name" records as the workstation list elsewhere, but collects them
	 * first because MultiSelectListComboBox receives its items when constructed.
	 */
	private MultiSelectListComboBox createArbeitsplaetzeComboBox() {
		List<String> itemList = new ArrayList<>();
		itemList.add("");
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
					itemList.add(nummer);
				} else {
					itemList.add(nummer + " (" + name + ")");
				}
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
		MultiSelectListComboBox comboBox = new MultiSelectListComboBox(itemList.toArray());
		comboBox.setRenderer(new CommonComboBoxRenderer());
		comboBox.setBackground(new Color(210, 230, 255));
		return comboBox;
	}

	/**
	 * With geraet "" no key matches, so the fields, the workstation selection and the modality all
	 * go empty. Stored workstation numbers are turned back into item texts, e.g. "12,14" becomes
	 * "12 (Röntgen 1)" and "14", so setSelectedObjects can match them.
	 */
	private void refreshValues() {
		if (geraeteMap != null) {
			kuerzelFeld.setText(geraet);
			nameFeld.setText(geraeteMap.get(geraet) != null ? geraeteMap.get(geraet) : "");
			List<String> selectedAP = new ArrayList<>();
			String apString = geraeteMap.get(geraet + ";BS");
			if (apString != null && !apString.isEmpty()) {
				for (String ap : apString.split(",")) {
					String apMitName = ap;
					String apName = arbeitsplatzMap.get(ap);
					if (apName != null && !apName.isEmpty()) {
						apMitName = ap + " (" + apName + ")";
					}
					selectedAP.add(apMitName);
				}
			}
			arbeitsplatzComboBox.setSelectedObjects(selectedAP.toArray());
			dicomModComboBox.setSelectedItem(
					geraeteMap.get(geraet + ";DICOM") != null ? geraeteMap.get(geraet + ";DICOM") : "");
		} else {
			kuerzelFeld.setText("");
			nameFeld.setText("");
		}
		revalidate();
		repaint();
	}

	@Override
	public void saveSettings() {
		super.saveSettings();

		// Both creating and editing end here. The code field is the device key, and an empty field
		// means nothing is written.
		if (kuerzelFeld != null && !kuerzelFeld.getText().isEmpty()) {
			String bildschirmeString = "";
			for (Object o : arbeitsplatzComboBox.getSelectedObjects()) {
				if (o != null && !o.toString().isEmpty()) {
					// Takes the key of each selected workstation and comma-joins them, so "12
					// (Röntgen 1)" and "14" give "12,14,"; the trailing comma is removed next.
					bildschirmeString = bildschirmeString + o.toString().split("\\(")[0].trim() + ",";
				}
			}
			if (!bildschirmeString.isEmpty()) {
				bildschirmeString = bildschirmeString.substring(0, bildschirmeString.length() - 1);
			}
			// quotes are doubled so the user input stays inside the M string literal
			String kuerzel = kuerzelFeld.getText().replace("\"", "\"\"");
			String name = nameFeld.getText().replace("\"", "\"\"");
			String command = "D speichereGeraet^RLV2(\"" + kuerzel + "\",\"" + name
					+ "\",\"" + bildschirmeString.replace("\"", "\"\"") + "\",\""
					+ dicomModComboBox.getSelectedItem().toString().replace("\"", "\"\"") + "\")";
			try {
				evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			} catch (RemoteException | MumpsExecuteException ex) {
				evaClient.getLogger().log(Level.SEVERE, null, ex);
			}
		}
	}
}
