package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.Substance;
import de.dalredor.EVAClient.module.krebsregister.utility.SubstanceList;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import util.Misc;

/**
 * This class replesents the dialog for the substanzen
 *
 */
public class SubstanzenDialog extends JDialog {

    /**
     * Evaclient
     */
    private final EVAClientInterface evaClient;

    /**
     * Denotes the actions described by the dialog.
     */
    enum ActionEnum {SAVE, CANCEL}

    /**
     * Panels for the dialog
     */
    private JPanel mainPanel, centerPanel;

    /**
     * Panel and components for the substance input
     */
    private final JPanel plSyst = new JPanel(new GridBagLayout());
    private final JLabel lbBezeichnung = new JLabel("Bezeichnung: ");
    private final JLabel lbATCCode = new JLabel("ATC-Code: ");
    private final JLabel lbATCVersion = new JLabel("ATC-Version: ");
    private final JLabel lbTherapy = new JLabel("Therapie: ");
    private final JLabel lbSubstanzen = new JLabel("Substanz: ");
    private final JLabel lbATCCode2 = new JLabel("ATC-Code: ");

    private final JTextField tfBezeichnung = new JTextField(20);
    private final JTextField tfATCCode = new JTextField(20);
    private final JTextField tfATCVersion = new JTextField(20);

    private final JComboBox cbTherapy = new JComboBox<>();
    private final JComboBox cbSubstanzen = new JComboBox<>();

    /**
     * Buttons for the view
     */
    private JButton saveButton, cancelButton;
    /**
     * enableFields switches to manual entry and disableFields switches back to the search.
     */
    private JButton enableFields, disableFields;

    /**
     * Entries for the substance combobox
     */
    private String[] subArray;

    /**
     * A helper class for loading and accessing the substance information.
     */
    private SubstanceList substanzenList;

    /**
     * Returned values for the dialog
     */
    private String returnValue = "";

    /**
     * ATC version stored for substances chosen via the search
     */
    private String version = "2023";

    /**
     * Gaps for the layout
     */
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();

    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    /**
     * Singleton
     */
    private static volatile SubstanzenDialog instance;

    /**
     * Private constructor
     *
     * @param evaClient the EVAClient
     */
    private SubstanzenDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        // The substance data and, through initComponents, the therapy entries are loaded once
        // here. They stay fixed for the lifetime of the singleton.
        this.substanzenList = new SubstanceList(this.evaClient);
        setTitle("Substanzen");
        initComponents();
    }

    /**
     * Creates the singleton.
     *
     * @param evaClient the EVAClient
     * @return the singleton
     */
    public static SubstanzenDialog getInstance(EVAClientInterface evaClient) {
        // Double-checked locking; the volatile field makes the constructed dialog visible to other
        // threads. Once the instance exists, later calls ignore their evaClient argument and
        // return the first dialog.
        if (instance == null) {
            synchronized (SubstanzenDialog.class) {
                if (instance == null) instance = new SubstanzenDialog(evaClient);
            }
        }
        return instance;
    }

    /**
     * Cleares all input fields.
     */
    private void clearFields() {
        this.cbSubstanzen.removeAllItems();
        // Index 0 is the placeholder entry that getTherapy puts first.
        this.cbTherapy.setSelectedIndex(0);
        this.tfATCCode.setText("");
        this.tfATCVersion.setText("");
        this.tfBezeichnung.setText("");
    }

    /**
     * Creates the modal dialog
     *
     * @param values  the values
     * @param trenner the separator
     * @param therapy the preselected therapy
     * @return the return values
     */
    public String showDialog(String values, String trenner, String therapy) {
        this.setModal(true);
        this.setResizable(false);
        this.pack();
        this.setLocationRelativeTo(evaClient.getMainFrame());
        // Order matters: toogleTextFields and clearFields both blank the text fields, so existing
        // values must be filled in last. Manual entry starts disabled even when values are filled
        // in.
        toogleTextFields(false);
        clearFields();
        fillExistungValues(values, trenner, therapy);
        this.returnValue = "";
        this.requestFocusInWindow();
        // The dialog is modal, so this blocks until exit disposes it; returnValue is read
        // afterwards.
        setVisible(true);
        return this.returnValue;
    }

    /**
     * Enables/disables the inputfields for the manual entry
     *
     * @param enabled status of the field
     */
    private void toogleTextFields(boolean enabled) {
        this.tfATCCode.setEditable(enabled);
        this.tfATCCode.setEnabled(enabled);
        this.tfATCCode.setText("");
        this.tfATCVersion.setEditable(enabled);
        this.tfATCVersion.setEnabled(enabled);
        this.tfATCVersion.setText("");
        this.tfBezeichnung.setEditable(enabled);
        this.tfBezeichnung.setEnabled(enabled);
        this.tfBezeichnung.setText("");
        // The two buttons mirror the state, so only the opposite switch is available.
        this.enableFields.setEnabled(!enabled);
        this.disableFields.setEnabled(enabled);
    }

    /**
     * Builds the therapy entries for the combobox from the list.
     *
     * @return the entries, or null if there are none
     */
    private String[] getTherapy() {
        ArrayList<String> list = this.substanzenList.getTherapyList();
        if (list != null && !list.isEmpty()) {
            // Slot 0 holds the combo box placeholder, so three therapies give an array of four. It
            // returns null rather than an empty array when there are no therapies.
            String[] tmpArray = new String[list.size() + 1];
            tmpArray[0] = ComboBoxUtility.getInstance().getInitialString();
            for (int i = 0; i < list.size(); i++) {
                tmpArray[i + 1] = list.get(i);
            }
            return tmpArray;
        }
        return null;
    }

    /**
     * Splits the existing values and entry in the input field
     *
     * @param values  the values
     * @param trenner the separator
     * @param therapy the preselected therapy
     */
    private void fillExistungValues(String values, String trenner, String therapy) {
        if (values != null && !values.isEmpty()) {
            // The separator is swapped for "$&" and split on that literal, so a separator with
            // regex meaning such as "||" is not read as a pattern.
            String tmp = values.replace(trenner, "$" + "&");
            String[] entry = tmp.split("\\$\\&", -1);
            // The layout is as written by save: slot 0 manual name, slot 1 name from the search,
            // slot 2 ATC code, slot 3 version. At least four parts are needed, and split keeps
            // trailing empty parts.
            tfBezeichnung.setText(entry[0].isEmpty() ? entry[1] : entry[0]);
            tfATCCode.setText(entry[2]);
            tfATCVersion.setText(entry[3]);
        } else {
            // This is reached only when there are no values, and therapy must not be null. The
            // trimmed therapy is matched against the entries of getTherapy.
            if (!therapy.isEmpty())
                this.cbTherapy.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getTherapy(), therapy.trim()));
        }
    }

    /**
     * Exit - method of the dialogwindow
     *
     * @param actionEnum the exit action
     */
    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
        } else {
            returnValue = "";
        }
        dispose();
    }

    /**
     * The Method saves all data into a string.
     */
    private void save() {
        String trenner = "||";
        // Manual text in the name or ATC code takes precedence over the search selection, unless
        // the fields are disabled and a substance is chosen in the search.
        Object selected = this.cbSubstanzen.getSelectedItem();
        boolean substanceChosen = selected != null && selected.toString().contains("[");
        if ((!this.tfBezeichnung.isEnabled() && substanceChosen)
                || (this.tfBezeichnung.getText().isEmpty() && this.tfATCCode.getText().isEmpty())) {
            if (substanceChosen) {
                // A search result starts with an empty slot 0, e.g. "||Abc ||L01XA01||2023||", so
                // slot 1 carries the name.
                this.returnValue = trenner;
                String tmp = this.cbSubstanzen.getSelectedItem().toString();
                // Items have the form built in fillArrays, e.g. "Abc [ATC: L01XA01]". This yields
                // "Abc " with its trailing space, and the bracket part, minus "ATC: ", yields
                // "L01XA01".
                this.returnValue += tmp.substring(0, tmp.indexOf("[")) + trenner;
                String atc = tmp.substring(tmp.indexOf("[") + 1, tmp.indexOf("]"));
                atc = atc.replace("ATC: ", "");
                this.returnValue += atc + trenner;
                // Substances from the search always get the fixed version field, not the text
                // field.
                this.returnValue += version + trenner;
            } else {
                this.returnValue = "";
            }
        } else {
            // Manual entry leaves slot 1 empty, e.g. "Abc||||L01XA01||2023||".
            this.returnValue = tfBezeichnung.getText() + trenner;
            this.returnValue += trenner;
            this.returnValue += tfATCCode.getText() + trenner;
            this.returnValue += tfATCVersion.getText() + trenner;
        }
    }

    /**
     * The mehtod initialize the gui compnents.
     */
    private void initComponents() {

        this.mainPanel = new JPanel(new BorderLayout());
        this.centerPanel = new JPanel(new GridBagLayout());

        // Therapien befüllen
        ComboBoxUtility.getInstance().fillComboBox(this.cbTherapy, getTherapy());

        this.enableFields = new JButton("Selbsteingabe", Icons.getSmallImageIcon("actions", "document-edit"));
        this.enableFields.addActionListener(e -> toogleTextFields(true));

        this.disableFields = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        this.disableFields.addActionListener(e -> toogleTextFields(false));

        int line = 0;
        this.plSyst.add(new JLabel("       "), Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(new JLabel("<html><b>Substanzen-Suche</b></html>"), Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.lbTherapy, Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.cbTherapy, Misc.createGBC(1, line, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.lbSubstanzen, Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.cbSubstanzen, Misc.createGBC(1, line, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        this.plSyst.add(new JLabel("       "), Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(new JLabel("<html><b>Substanzen (entweder Bezeichnung oder ATC-Code)</b></html>"), Misc.createGBC(0, ++line, 2, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.enableFields, Misc.createGBC(3, line, -1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(new JLabel("<html><b>manuell eintragen oder über die Suche</b></html>"), Misc.createGBC(0, ++line, 2, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.disableFields, Misc.createGBC(3, line, -1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.lbBezeichnung, Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.tfBezeichnung, Misc.createGBC(1, line, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.lbATCCode, Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.tfATCCode, Misc.createGBC(1, line, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.lbATCVersion, Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plSyst.add(this.tfATCVersion, Misc.createGBC(1, line, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        // Entries containing "..." count as no therapy: the substance box is disabled and emptied.
        this.cbTherapy.addActionListener(e -> {
            String tmp = this.cbTherapy.getSelectedItem().toString();
            if (!tmp.contains("...")) {
                this.cbSubstanzen.setEnabled(true);
                // fillArrays must run first, since getSubstanzen only returns the array it built.
                fillArrays();
                ComboBoxUtility.getInstance().fillComboBox(this.cbSubstanzen, getSubstanzen());
            } else {
                this.cbSubstanzen.setEnabled(false);
                this.cbSubstanzen.removeAllItems();
            }
        });
        this.centerPanel.add(this.plSyst, Misc.createGBC(0, 0, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        // Button Aktionen initialisieren
        this.saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        this.cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        this.saveButton.addActionListener(e -> exit(ActionEnum.SAVE));
        this.cancelButton.addActionListener(e -> exit(ActionEnum.CANCEL));

        // Fügt die Trennlinie hinzu
        this.centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(this.saveButton, Misc.createGBC(0, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        buttonPanel.add(this.cancelButton, Misc.createGBC(1, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        this.mainPanel.add(this.centerPanel, BorderLayout.NORTH);
        this.mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        this.setContentPane(this.mainPanel);
    }

    /**
     * Builds the substance entries for the selected therapy, skipping expired ones.
     */
    private void fillArrays() {
        LocalDate aktDate = LocalDate.now();
        String tmp = this.cbTherapy.getSelectedItem().toString();
        if (!tmp.contains("...")) {
            // The lookup key is the text before the first colon, e.g. "A: text" gives "A".
            if (tmp.contains(":")) tmp = tmp.substring(0, tmp.indexOf(":"));
        }
        ArrayList<Substance> substanzen = this.substanzenList.getTherapySubstanceList(tmp);
        ArrayList<String> subArrayList = new ArrayList<>();
        for (Substance sub : substanzen) {
            // A substance is listed only if neither date is before today. A date that
            // parseValidUntil returns as null never counts as expired.
            if (!isExpired(sub.getSubstanceValidUntil(), aktDate)) {
                if (!isExpired(sub.getATCCodeValidUntil(), aktDate)) {
                    subArrayList.add(sub.getSubstanceName() + " [ATC: " + sub.getATCCode() + "]");
                }
            }
        }
        // With no valid substances the array stays empty, without the placeholder.
        if (subArrayList.isEmpty()) {
            this.subArray = new String[0];
        } else {
            this.subArray = new String[subArrayList.size() + 1];
            this.subArray[0] = ComboBoxUtility.getInstance().getInitialString();
            for (int i = 0; i < subArrayList.size(); i++) {
                this.subArray[i + 1] = subArrayList.get(i);
            }
        }
    }

    /**
     * Metohd to check if validuntil is expired.
     *
     * @param validUntil String
     * @param aktDate    LocalDate
     * @return boolean
     */
    private static boolean isExpired(String validUntil, LocalDate aktDate) {
        LocalDate date = SubstanceList.parseValidUntil(validUntil);
        // A date equal to today still counts as valid.
        return date != null && date.isBefore(aktDate);
    }

    /**
     * Returns the substance entries built by fillArrays.
     *
     * @return the elements
     */
    private String[] getSubstanzen() {
        return this.subArray;
    }
}
