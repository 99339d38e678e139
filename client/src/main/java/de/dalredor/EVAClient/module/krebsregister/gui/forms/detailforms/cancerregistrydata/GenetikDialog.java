/*
 * A modal Swing dialog for entering one genetic variant: a date with exact or estimated-day
 * precision, a designation, a coded specification from a fixed list, and a free-text other
 * specification. getInstance lazily builds one shared dialog. showDialog resets the fields,
 * prefills them by parsing a key-value string cut at a caller-given separator, then blocks until
 * Save or Cancel. Both buttons call exit; on Save it serializes the fields into a "||"-separated
 * string in returnValue. showDialog returns that string once the dialog closes, or "" on cancel or
 * when nothing was entered.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import util.Misc;

public class GenetikDialog extends JDialog {

    /**
     * Tells exit whether to build a result string or discard the input.
     */
    enum ActionEnum {SAVE, CANCEL}

    /**
     * Used to create the date field and to centre the dialog over the main frame.
     */
    private final EVAClientInterface evaClient;

    /* ---------------------------------------------------------------*
     * Labels:
     * ---------------------------------------------------------------*/
    private final JLabel lbDate = new JLabel("Datum: ");
    private final JLabel lbSpecification = new JLabel("Auspr\u00e4gung: ");
    private final JLabel lbName = new JLabel("Bezeichnung: ");
    private final JLabel lbOtherSpecification = new JLabel("Sonstige Auspr\u00e4gung: ");

    /* ---------------------------------------------------------------*
     * Eingabefelder:
     * ---------------------------------------------------------------*/
    private final ButtonGroup bgGenauigkeit = new ButtonGroup();
    /**
     * Filled in initComponents from getAuspraegung; save treats any item whose text contains "..."
     * as no selection.
     */
    private final JComboBox cbSpecification = new JComboBox();
    private final JTextField tfOtherSpecification = new JTextField();
    private final JTextField tfName = new JTextField();
    /* ---------------------------------------------------------------*
     * Sonstiges:
     * ---------------------------------------------------------------*/
    private final JPanel plGenetic = new JPanel(new GridBagLayout());
    /**
     * Gap sizes from GbcUtility, used as Insets values in the GridBag layouts.
     */
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    /**
     * Passed to the DateField constructor in initComponents.
     */
    private final String initialDateOBDS = " 01.01.2000 ";
    /**
     * The result showDialog hands back; it is reset to "" on each call, so a closed or cancelled
     * dialog yields "".
     */
    private String returnValue = "";

    /* ---------------------------------------------------------------*
     * Komponenten:
     * ---------------------------------------------------------------*/
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;
    /**
     * Created in initComponents rather than at declaration, because it needs evaClient.
     */
    private DateField dfDatum;

    /* ---------------------------------------------------------------*
     * Konstruktor:
     * ---------------------------------------------------------------*/
    private static volatile GenetikDialog instance = null;

    private GenetikDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        setTitle("Gentische Variante hinzuf\u00fcgen");
        initComponents();
    }

    /**
     * Double-checked locking on a volatile field, so the dialog is built once; the evaClient of
     * the first call is kept and later arguments are ignored.
     */
    public static GenetikDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (GenetikDialog.class) {
                if (instance == null) {
                    instance = new GenetikDialog(evaClient);
                }
            }
        }
        return instance;
    }

    /**
     * values is a string in the form save produces, and trenner is the separator that ends each
     * entry; the returned string always uses "||".
     */
    public String showDialog(String values, String trenner) {
        setModal(true);
        setResizable(false);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        dfDatum.setDate("");
        tfName.setText("");
        tfOtherSpecification.setText("");
        // Text fields, combo and radio buttons are reset for each call; the first button is the
        // exact option.
        cbSpecification.setSelectedIndex(0);
        bgGenauigkeit.getElements().nextElement().setSelected(true);

        returnValue = "";
        // Prefill runs after the reset, so only keys present in values override the defaults.
        fillExistungValues(values, trenner);
        requestFocusInWindow();
        // Because the dialog is modal, this call blocks until exit disposes the window, and only
        // then is returnValue read.
        setVisible(true);
        return returnValue;
    }

    /**
     * For each key found, the text from the key up to the next trenner is taken and the key
     * removed. Example: "Datum:12.03.2020||Genauigkeit:T||" with "||" gives "12.03.2020" and "T".
     * Each present key must be followed by trenner, as indexOf returning -1 makes substring throw.
     */
    private void fillExistungValues(String values, String trenner) {
        if (values == null || values.isEmpty()) return;
        String tmp;
        if (values.contains("Datum:")) {
            tmp = values.substring(values.indexOf("Datum:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Datum:", "");
            dfDatum.setDate(tmp);
        }

        // The extracted value is not trimmed here, so it must equal an action command such as "E"
        // or "T" exactly.
        if (values.contains("Genauigkeit:")) {
            tmp = values.substring(values.indexOf("Genauigkeit:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Genauigkeit:", "");
            setSelectedRadioButton(tmp, bgGenauigkeit.getElements());
        }

        if (values.contains("Bezeichnung:")) {
            tmp = values.substring(values.indexOf("Bezeichnung:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Bezeichnung:", "");
            tfName.setText(tmp);
        }

        // indexOf finds the first occurrence; in the string save builds, the plain key comes
        // before "Sonstige Auspraegung:", so the plain value is read. The trimmed value and the
        // option list go to ComboBoxUtility to find the index.
        if (values.contains("Auspraegung:")) {
            tmp = values.substring(values.indexOf("Auspraegung:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Auspraegung:", "");
            cbSpecification.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getAuspraegung(), tmp.trim()));
        }

        if (values.contains("Sonstige Auspraegung:")) {
            tmp = values.substring(values.indexOf("Sonstige Auspraegung:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Sonstige Auspraegung:", "");
            tfOtherSpecification.setText(tmp);
        }
    }

    /**
     * A new array is built on each call. Index 0 holds the utility's initial string, and every
     * other item starts with a code letter and ": ", which save cuts off.
     */
    private String[] getAuspraegung() {
        String[] array = new String[6];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "M: Mutation/positiv";
        array[2] = "W: Wildtyp/nicht mutiert/negativ";
        array[3] = "P: Polymorphismus";
        array[4] = "N: nicht bestimmbar";
        array[5] = "U: unbekannt";
        return array;
    }

    /* ---------------------------------------------------------------*
     * Aktionen:
     * ---------------------------------------------------------------*/
    private void exit(ActionEnum actionEnum) {
        // dispose hides the modal dialog, which lets the blocked setVisible call in showDialog
        // return.
        if (actionEnum == ActionEnum.SAVE) save();
        else returnValue = "";
        dispose();
    }

    /**
     * Writes all five keys, even empty ones, whenever at least one of date, designation,
     * specification or other specification is filled. The precision buttons alone never count as
     * input.
     */
    private void save() {
        String tmp;
        String trenner = "||";

        if ((dfDatum.getDate() != null && !dfDatum.getDate().isEmpty()) ||
                (!tfName.getText().isEmpty()) ||
                ((cbSpecification.getSelectedItem() != null) && (!cbSpecification.getSelectedItem().toString().contains("..."))) ||
                (!tfOtherSpecification.getText().isEmpty())
        ) {
            tmp = "";

            if ((cbSpecification.getSelectedItem() != null) && (!cbSpecification.getSelectedItem().toString().contains("..."))) {
                tmp = cbSpecification.getSelectedItem().toString();
                // Keeps only the code before ": "; for example, "P: Polymorphismus" becomes "P".
                tmp = tmp.substring(0, tmp.indexOf(": "));
            }
            returnValue = "Auspraegung:" + tmp + trenner;
            returnValue += "Bezeichnung:" + tfName.getText() + trenner;
            // getDate may return null; string concatenation then writes "null" after the key.
            returnValue += "Datum:" + dfDatum.getDate() + trenner;
            // Writes the action command of the chosen button, "E" for exact or "T" for an
            // estimated day, or nothing if the group has no selection.
            returnValue += "Genauigkeit:" + (bgGenauigkeit.getSelection() != null ? bgGenauigkeit.getSelection().getActionCommand() : "") + trenner;
            returnValue += "Sonstige Auspraegung:" + tfOtherSpecification.getText() + trenner;
        } else {
            returnValue = "";
        }
    }

    /**
     * Builds the form once, when the singleton is constructed. row is incremented before each use,
     * so fields start at grid row 1 and each label and its field share a row.
     */
    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());

        int row = 0;

        // Clears any selection before the two radio buttons are added and "exakt" is set as the
        // default.
        bgGenauigkeit.clearSelection();
        dfDatum = new DateField(evaClient, "germanDate", initialDateOBDS);
        // Fills the combo box with the same list that fillExistungValues later searches by value.
        ComboBoxUtility.getInstance().fillComboBox(cbSpecification, this.getAuspraegung());

        plGenetic.add(lbDate, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        JPanel plBeginn = new JPanel(new GridBagLayout());
        JRadioButton rbExakt = new JRadioButton("exakt");
        rbExakt.setActionCommand("E");
        JRadioButton rbGeschaetzt = new JRadioButton("Tag gesch\u00e4tzt");
        rbGeschaetzt.setActionCommand("T");
        bgGenauigkeit.add(rbExakt);
        bgGenauigkeit.add(rbGeschaetzt);
        rbExakt.setSelected(true);
        // Date field and both precision buttons sit side by side in one nested panel, which spans
        // two columns of the form.
        plBeginn.add(dfDatum, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbExakt, Misc.createGBC(1, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plBeginn.add(rbGeschaetzt, Misc.createGBC(2, 0, 2, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plGenetic.add(plBeginn, Misc.createGBC(1, row, 2, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plGenetic.add(lbName, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(tfName, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plGenetic.add(new JLabel(" "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        // An empty label above this hint adds a spacer row.
        plGenetic.add(new JLabel("Bitte nur entweder Ausp\u00e4gung oder Sonstige Auspr\u00e4gung ausf\u00fcllen."),
                Misc.createGBC(0, ++row, 3, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(lbSpecification, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(cbSpecification, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plGenetic.add(lbOtherSpecification, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(tfOtherSpecification, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        centerPanel.add(plGenetic, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        // Both buttons go through exit, so save runs only for the Save button.
        saveButton.addActionListener(e -> exit(ActionEnum.SAVE));
        cancelButton.addActionListener(e -> exit(ActionEnum.CANCEL));

        // The separator sits in grid row 1 of centerPanel, below the form in row 0.
        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // The form is placed at NORTH and the buttons at SOUTH, so pack in showDialog sizes the
        // window to both.
        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);

    }

    /**
     * null leaves the selection unchanged. "" deselects every button. Otherwise the first
     * button whose action command equals the value exactly is selected, and a value with spaces
     * matches none.
     */
    private void setSelectedRadioButton(String existingValues, Enumeration elements) {
        if ((existingValues == null) || (existingValues.isEmpty())) {
            if ((existingValues != null) && (existingValues.isEmpty())) {
                // setSelected(false) is ignored by a ButtonGroup, so the group itself is cleared.
                bgGenauigkeit.clearSelection();
            }
        } else {
            while (elements.hasMoreElements()) {
                // ButtonGroup elements are AbstractButtons, so the cast holds for bgGenauigkeit's
                // elements.
                AbstractButton button = (AbstractButton) elements.nextElement();
                if (button.getActionCommand().equals(existingValues)) {
                    button.setSelected(true);
                    break;
                }
            }
        }

    }
}
