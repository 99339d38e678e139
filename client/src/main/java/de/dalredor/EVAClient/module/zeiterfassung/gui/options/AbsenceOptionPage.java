/*
 * Builds an options page for editing absence types, each a name mapped to a "1" or "0" flag that
 * tells whether the absent time is counted. createPrmMap loads the name/flag pairs from a MUMPS
 * routine into prmMap, and prmMap fills the combo box. Selecting an entry fills the name field and
 * checkbox, and the buttons add, rename, save or delete entries. Save, rename and delete write to
 * the ^ZEITERFASSUNG global at once through DBHandler. New types and checkbox toggles only change
 * prmMap until saveSettings writes every non-empty key.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.options;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.ReasonDocumentFilter;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

/**
 * Optionsseite für Abwesenheitstypen
 * 
 *
 */
public class AbsenceOptionPage extends OptionPage {

	private EVAClientInterface evaClient = Zeiterfassung.evaClient;
	private JPanel mainPanel;
	private JPanel topPanel;
	private JPanel centerPanel;
	private ListExComboBox absenceTypeComboBox;
	private JButton newButton;
	private JButton saveButton;
	private JButton deleteButton;
	private JCheckBox countTimeCheckBox;
	/**
	 * Maps type name to its flag; every listener reads or updates it, and saveSettings writes from
	 * it.
	 */
	private Map<String, String> prmMap;
	private JTextField nameTextField;


	public AbsenceOptionPage(String name, Icon icon) {
		super(name, icon);

	}


	@Override
	public void initComponents() {
		super.initComponents();

		mainPanel = new JPanel(new BorderLayout());
		topPanel = new JPanel();
		centerPanel = new JPanel(new MigLayout("nogrid,gap 10"));

		prmMap = createPrmMap();

		absenceTypeComboBox = new ListExComboBox();
		absenceTypeComboBox.setRenderer(new CommonComboBoxRenderer());
		absenceTypeComboBox.setBackground(new Color(210, 230, 255));
		// The empty first item means nothing is selected: the combo listener clears the form for
		// it and disables save and delete. Types follow HashMap key order, not sorted order.
		absenceTypeComboBox.addItem("");
		for (String absenceType : prmMap.keySet()) {
			absenceTypeComboBox.addItem(absenceType);
		}

		// The new-type input dialog installs the same filter with the same argument, so both ways
		// of naming a type accept the same text.
		nameTextField = new JTextField(30);
		((AbstractDocument) nameTextField.getDocument()).setDocumentFilter(new ReasonDocumentFilter((AbstractDocument) nameTextField.getDocument(), 60));

		countTimeCheckBox = new JCheckBox("Zeit wird angerechnet");
		// Stores the flag under the currently selected name in prmMap only, without writing to the
		// database. It also fires when the combo listener sets the box, which just stores the flag
		// that was already there.
		countTimeCheckBox.addItemListener(e -> {
			prmMap.put(absenceTypeComboBox.getSelectedItem().toString(), (countTimeCheckBox.isSelected() ? "1" : "0"));
		});

		saveButton = new JButton(Icons.getImageIcon("16", "actions", "document-save"));
		saveButton.setToolTipText("Abwesenheitstyp speichern");
		saveButton.addActionListener(e -> {
			// A name that differs from the selection is a rename. Empty names and names already in
			// prmMap are ignored silently, so a rename never overwrites another type.
			if (!absenceTypeComboBox.getSelectedItem().toString().equals(nameTextField.getText())) {
				// alten Typen löschen, neuen anlegen
				if (nameTextField.getText().isEmpty() || prmMap.containsKey(nameTextField.getText())) {
					return;
				}
				String oldName = absenceTypeComboBox.getSelectedItem().toString();
				prmMap.remove(oldName);
				// The new key must exist before the new item is selected, because selecting it
				// runs the combo listener, which looks the flag up in prmMap.
				prmMap.put(nameTextField.getText(), (countTimeCheckBox.isSelected() ? "1" : "0"));
				// The new item is added and selected before the old one is removed, so removing
				// the old item never moves the selection to an unrelated entry.
				absenceTypeComboBox.addItem(nameTextField.getText());
				absenceTypeComboBox.setSelectedItem(nameTextField.getText());
				absenceTypeComboBox.removeItem(oldName);
				// Example: renaming "Urlaub" with the box ticked kills the "Urlaub" subscript,
				// then sets the "Urlaub alt" subscript to "1".
				DBHandler.executeCommandInZerfUCI("K ^ZEITERFASSUNG(\"parameter\",\"absence\",\"" + escapeMumps(oldName) + "\")");
				DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"absence\",\"" + escapeMumps(nameTextField.getText()) + "\")=\"" + (countTimeCheckBox.isSelected() ? "1" : "0") + "\"");
			} else {
				//Typ wird einfach gespeichert
				DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"absence\",\"" + escapeMumps(absenceTypeComboBox.getSelectedItem().toString()) + "\")=\"" + (countTimeCheckBox.isSelected() ? "1" : "0") + "\"");
				// The database write happens first, then the map is brought in line with it.
				prmMap.put(absenceTypeComboBox.getSelectedItem().toString(), (countTimeCheckBox.isSelected() ? "1" : "0"));
			}
		});

		newButton = new JButton(Icons.getImageIcon("16", "actions", "list-add"));
		newButton.setToolTipText("Neuen Abwesenheitstyp anlegen");
		newButton.addActionListener(e -> {
			InputDialog inputDialog = new InputDialog(evaClient);
			((AbstractDocument) inputDialog.getInputField().getDocument()).setDocumentFilter(new ReasonDocumentFilter((AbstractDocument) inputDialog.getInputField().getDocument(), 60));

			String newTypeName = inputDialog.showDialog(evaClient.getMainFrame(), null, 0, "Abwesenheitstyp", "Neuen Abwesenheitstyp anlegen", "Bitte geben Sie einen Namen für den neuen Abwesenheitstyp ein");
			// A null or empty name adds nothing. A new type starts with flag "0" and exists only
			// in prmMap until it is saved.
			if (newTypeName != null && !newTypeName.isEmpty()) {
				prmMap.put(newTypeName, "0");
				absenceTypeComboBox.addItem(newTypeName);
				absenceTypeComboBox.setSelectedItem(newTypeName);
			}
		});

		deleteButton = new JButton(Icons.getImageIcon("16", "actions", "list-remove"));
		deleteButton.setToolTipText("Abwesenheitstyp löschen");
		deleteButton.addActionListener(e -> {

			// Used as is, so it matches the combo item and the prmMap key exactly.
			String selectedType = absenceTypeComboBox.getSelectedItem().toString();
			//Sicherheitsabfrage vor dem Löschen
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Abwesenheitstyp", "Abwesenheitstyp löschen", "Möchten Sie den ausgewählten Abwesenheitstyp \"" + selectedType + "\" wirklich löschen?", "0", false, "");
			// Only the answer "2" deletes. The database node, the map key and the combo item are
			// removed together.
			if (answer.equals("2")) {
				DBHandler.executeCommandInZerfUCI("K ^ZEITERFASSUNG(\"parameter\",\"absence\",\"" + escapeMumps(selectedType) + "\")");
				prmMap.remove(selectedType);
				absenceTypeComboBox.removeItem(selectedType);
			}


		});

		// The starting state is computed the same way as in the item listener below, because that
		// listener runs only on later selection changes.
		deleteButton.setEnabled(absenceTypeComboBox.getSelectedItem() != null && !absenceTypeComboBox.getSelectedItem().toString().isEmpty());

		saveButton.setEnabled(absenceTypeComboBox.getSelectedItem() != null && !absenceTypeComboBox.getSelectedItem().toString().isEmpty());

		absenceTypeComboBox.addItemListener(e -> {
			deleteButton.setEnabled(absenceTypeComboBox.getSelectedItem() != null && !absenceTypeComboBox.getSelectedItem().toString().isEmpty());
			saveButton.setEnabled(absenceTypeComboBox.getSelectedItem() != null && !absenceTypeComboBox.getSelectedItem().toString().isEmpty());

			if (absenceTypeComboBox.getSelectedItem() != null && !absenceTypeComboBox.getSelectedItem().toString().isEmpty()) {
				nameTextField.setText(absenceTypeComboBox.getSelectedItem().toString());
				// Only the flag "1" ticks the box, and any other value clears it.
				countTimeCheckBox.setSelected(prmMap.get(absenceTypeComboBox.getSelectedItem().toString()).equals("1"));
			} else {
				nameTextField.setText("");
				countTimeCheckBox.setSelected(false);
			}
		});

		topPanel.add(new JLabel("Abwesenheitstyp"));
		topPanel.add(absenceTypeComboBox);
		topPanel.add(saveButton);
		topPanel.add(newButton);
		topPanel.add(deleteButton);

		centerPanel.add(new JLabel("Name: "));
		centerPanel.add(nameTextField, "wrap");
		centerPanel.add(countTimeCheckBox);

		mainPanel.add(topPanel, BorderLayout.NORTH);
		mainPanel.add(centerPanel, BorderLayout.CENTER);

		add(mainPanel);


	}

	/**
	 * Erzeugt eine Map aus den Abwesenheitsparametern; Zeilen werden nach "$&" in Schlüssel und Wert getrennt
	 *
	 * @return Map mit den Parametern
	 */
	private Map<String, String> createPrmMap() {
		Map<String, String> map = new HashMap<>();
		// The routine returns one parameter per line.
		String command = "W $$getParams^Zeiterfassung(\"absence\")";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] parameter = returnString.split("\n");
			for (String par : parameter) {
				// Example: "Urlaub$&1" gives key "Urlaub" and value "1". A line without the
				// separator gets value "", and both parts are trimmed.
				String[] parameterSplit = par.split("\\$\\&");
				String key = parameterSplit[0].trim();
				String value = parameterSplit.length > 1 ? parameterSplit[1].trim() : "";
				map.put(key, value);
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			// A failed call is logged and the empty map is returned, so the page shows only the
			// blank item.
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}

	return map;
	}

	/**
	 * Verdoppelt Anführungszeichen, damit der Text sicher in einem MUMPS-Stringliteral steht
	 */
	private static String escapeMumps(String text) {
		// Example: Sa"ge becomes Sa""ge, and null passes through unchanged.
		return text == null ? null : text.replace("\"", "\"\"");
	}


	@Override
	public void saveSettings() {
		super.saveSettings();

		// prmMap stays null until initComponents has run, and then there is nothing to write.
		if (prmMap != null) {
			// Every non-empty key is written again, changed or not. Unlike the button paths, the
			// value is escaped too.
			for (String key : prmMap.keySet()) {
				if (!key.isEmpty()) {
					String value = prmMap.get(key);
					DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"absence\",\"" + escapeMumps(key) + "\")=\"" + escapeMumps(value) + "\"");
				}
			}
		}
	}


}
