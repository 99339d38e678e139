/*
 * Edits one surgeon entry in a modal dialog: last name, first name and a yes/no main-surgeon
 * choice. showDialog loads a separator-joined string into the fields, blocks until Speichern or
 * Abbrechen, and returns the saved string. save writes the three values, each followed by "||", or
 * an empty string. The single instance and its components are reused across calls, so
 * fillExistungValues resets or overwrites the fields on every show.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import util.Misc;

/**
 * This class replesents the dialog for the surgeon fields
 *
 */
public class SurgeonDialog extends JDialog {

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
     * fields for the operation panel
     */
    private final JPanel plOperation = new JPanel(new GridBagLayout());
    private final JLabel lbSurgeonName = new JLabel("Nachname: ");
    private final JLabel lbSurgeonFirstname = new JLabel("Vorname: ");
    private final JLabel lbMainsurgeon = new JLabel("Hauptoperateur: ");
    private final JTextField tfSurgeonName = new JTextField();
    private final JTextField tfSurgeonFirstname = new JTextField();
    /**
     * Holds the J and N radio buttons created in initComponents; the selected button's action
     * command is what save writes and what setSelectedRadioButton matches on.
     */
    private final ButtonGroup mainSurgeon = new ButtonGroup();

    /**
     * Buttons for the view
     */
    private JButton saveButton, cancelButton;

    /**
     * Returned values for the dialog
     */
    private String returnValue = "";

    /**
     * Gaps for the layout
     */
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();

    private final int smallGap = GbcUtility.getInstance().getSmallGap();

    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    private final int largeGap = GbcUtility.getInstance().getLargeGap();

    /**
     * Singleton
     */
    private static volatile SurgeonDialog instance;

    /**
     * Private constructor
     *
     * @param evaClient the EVAClient
     */
    private SurgeonDialog(EVAClientInterface evaClient) {
        // Kept only to center the dialog over the main frame in showDialog.
        this.evaClient = evaClient;
        setTitle("Operateur");
        // Components are built once here; every later showDialog reuses them.
        initComponents();
    }

    /**
     * Creates the singleton.
     *
     * @param evaClient the EVAClient
     * @return the singleton
     */
    public static SurgeonDialog getInstance(EVAClientInterface evaClient) {
        // Double-checked locking on the volatile field ensures only one instance is created; once
        // it exists, the evaClient passed to later calls is ignored.
        if (instance == null) {
            synchronized (SurgeonDialog.class) {
                if (instance == null) instance = new SurgeonDialog(evaClient);
            }
        }
        return instance;
    }

    /**
     * Creates the modal dialog
     *
     * @param values  the values
     * @param trenner the separator
     * @return the return values
     */
    public String showDialog(String values, String trenner) {
        this.setModal(true);
        this.setResizable(false);
        // pack comes before setLocationRelativeTo so the dialog's size is known when it is
        // centered.
        this.pack();
        this.setLocationRelativeTo(evaClient.getMainFrame());
        // Fields must be filled before setVisible, because on a modal dialog that call does not
        // return until the dialog is closed.
        fillExistungValues(values, trenner);
        // Cleared here so that any close which does not go through save returns an empty string.
        this.returnValue = "";
        this.requestFocusInWindow();
        // Blocks until exit disposes the dialog; returnValue then holds whatever save or the
        // cancel branch left in it.
        setVisible(true);
        return this.returnValue;
    }

    /**
     * Splits the existing values and entry in the input field
     *
     * @param values  the values
     * @param trenner the separator
     */
    private void fillExistungValues(String values, String trenner) {
        if (values != null && !values.isEmpty()) {
            // Swapping the separator for a fixed token avoids regex-escaping it, since "||" would
            // be special in a regex. For example, "A||B||J||" becomes "A$&B$&J$&" and splits to
            // ["A","B","J"].
            String tmp = values.replace(trenner, "$" + "&");
            // Without a limit, split drops trailing empty parts, so the input needs three parts up
            // to the J/N value for entry[2] to exist.
            String[] entry = tmp.split("\\$\\&");
            tfSurgeonName.setText(entry[0]);
            tfSurgeonFirstname.setText(entry[1]);
            setSelectedRadioButton(entry[2], mainSurgeon.getElements());
        } else {
            // The reused instance would otherwise still show the previous entry, so empty input
            // clears both names and the radio choice.
            tfSurgeonName.setText("");
            tfSurgeonFirstname.setText("");
            mainSurgeon.clearSelection();
        }
    }

    /**
     * Sets the selected button to active.
     *
     * @param existingValues the action command of the button to select
     * @param elements       the buttons of the group
     */
    private void setSelectedRadioButton(String existingValues, Enumeration elements) {
        // A null or empty value leaves the group's current selection as it is.
        if (existingValues != null && !existingValues.isEmpty()) {
            while (elements.hasMoreElements()) {
                AbstractButton button = (AbstractButton) elements.nextElement();
                // Compares against the "J"/"N" action commands set in initComponents and stops at
                // the first match.
                if (button.getActionCommand().equals(existingValues)) {
                    button.setSelected(true);
                    break;
                }
            }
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
        // dispose closes the window and releases the modal wait in showDialog; the singleton stays
        // usable for the next call.
        dispose();
    }

    /**
     * The Method saves all data into a string.
     */
    private void save() {
        String trenner = "||";
        // All three parts are required. If any is missing, the result is an empty string, the same
        // as for Abbrechen.
        if (!tfSurgeonName.getText().isEmpty() && !tfSurgeonFirstname.getText().isEmpty() && mainSurgeon.getSelection() != null) {
            returnValue = tfSurgeonName.getText() + trenner;
            returnValue += tfSurgeonFirstname.getText() + trenner;
            returnValue += mainSurgeon.getSelection().getActionCommand() + trenner;
        } else {
            returnValue = "";
        }
    }

    /**
     * The mehtod initialize the gui compnents.
     */
    private void initComponents() {

        this.mainPanel = new JPanel(new BorderLayout());
        this.centerPanel = new JPanel(new GridBagLayout());

        // Komponenten initialisieren
        int line = 0;
        JRadioButton yesButton = new JRadioButton("Ja");
        // The action commands, not the button labels, are the values stored in and read back from
        // the joined string.
        yesButton.setActionCommand("J");
        mainSurgeon.add(yesButton);
        JRadioButton noButton = new JRadioButton("Nein");
        noButton.setActionCommand("N");
        mainSurgeon.add(noButton);
        JPanel buttonMainsurgeonPanel = new JPanel(new GridBagLayout());
        buttonMainsurgeonPanel.add(yesButton, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonMainsurgeonPanel.add(noButton, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        // Operationskomponenten hinzufügen
        this.plOperation.add(this.lbSurgeonName, Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plOperation.add(this.tfSurgeonName, Misc.createGBC(1, line, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        this.plOperation.add(this.lbSurgeonFirstname, Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plOperation.add(this.tfSurgeonFirstname, Misc.createGBC(1, line, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        this.plOperation.add(this.lbMainsurgeon, Misc.createGBC(0, ++line, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        // The Ja/Nein pair sits in its own panel so both buttons share the single value column
        // next to the label.
        this.plOperation.add(buttonMainsurgeonPanel, Misc.createGBC(1, line, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        this.centerPanel.add(this.plOperation, Misc.createGBC(0, 0, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        // Button Aktionen initialisieren

        this.saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        this.cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        this.saveButton.addActionListener(e -> exit(ActionEnum.SAVE));
        this.cancelButton.addActionListener(e -> exit(ActionEnum.CANCEL));

        // Fügt die Trennlinie hinzu
        this.centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        // The insets are mirrored, no right gap on Speichern and no left gap on Abbrechen, so the
        // two buttons sit directly next to each other.
        buttonPanel.add(this.saveButton, Misc.createGBC(0, 0, 1, new Insets(this.mediumGap, this.mediumGap, this.mediumGap, this.zeroGap)));
        buttonPanel.add(this.cancelButton, Misc.createGBC(1, 0, 1, new Insets(this.mediumGap, this.zeroGap, this.mediumGap, this.mediumGap)));

        this.mainPanel.add(this.centerPanel, BorderLayout.NORTH);
        this.mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        this.setContentPane(mainPanel);

    }
}
