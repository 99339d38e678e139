/*
 * Modal dialog that edits one record made of a date, a four-way Genauigkeit choice and a
 * Lokalisation code, passed in and out as a string of key:value parts. A single shared instance is
 * built once through getInstance, and its controls are laid out by initComponents. Each showDialog
 * call resets the controls, loads the given string through fillExistungValues and blocks until a
 * button calls exit. On Speichern, save turns the controls back into a string, which showDialog
 * returns; it returns an empty string on cancel or when nothing was entered.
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

import util.Misc;

/**
 * Der Fernmetastasen Dialog.
 */
public class FernmetastasenDialog extends JDialog {
    /**
     * Das EVAClientInterface.
     */
    private final EVAClientInterface evaClient;

    /**
     * Die ActionEnum
     */
    enum ActionEnum {SAVE, CANCEL}

    // Controls
    private final JLabel lbDate = new JLabel("Datum: ");
    private final JLabel lbLokalisation = new JLabel("Lokalisation: ");
    private final ButtonGroup bgGenauigkeit = new ButtonGroup();
    private final JComboBox cbLokalisation = new JComboBox();
    private final JPanel plFernmetastasen = new JPanel(new GridBagLayout());
    private final int zeroGap;
    private final int mediumGap;
    private final String initialDateOBDS = " 01.01.2000 ";
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;
    /**
     * Result handed back by showDialog. It is cleared at the start of each call and set only
     * through exit, so it stays empty unless Speichern is pressed with some input.
     */
    private String returnValue = "";
    private DateField dfDatum;

    /**
     * Single shared dialog, declared volatile so the unlocked read in getInstance sees a fully
     * built instance.
     */
    private static volatile FernmetastasenDialog instance;

    private FernmetastasenDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        zeroGap = GbcUtility.getInstance().getZeroGap();
        mediumGap = GbcUtility.getInstance().getMediumGap();
        setTitle("Fernmetastasen");
        initComponents();
    }

    /**
     * Get the one and only one instance of this singleton.
     *
     * @param evaClient the EVAClientInterface
     * @return The FernmetastasenDialog instance.
     */
    public static FernmetastasenDialog getInstance(EVAClientInterface evaClient)
    {
        // Double-checked locking: the unlocked read skips the lock once the dialog exists, and the
        // second read under the lock stops two threads from each building one. Only the first call
        // that builds the dialog uses its evaClient argument.
        FernmetastasenDialog result = instance;
        if (result == null) {
            synchronized(FernmetastasenDialog.class) {
                result = instance;
                if (result == null) {
                    instance = new FernmetastasenDialog(evaClient);
                }
            }
        }
        return instance;
    }

    public String showDialog(String values, String trenner) {
        returnValue = "";
        // Modality makes setVisible below block until exit disposes the dialog, so returnValue is
        // read only after the user has chosen.
        setModal(true);
        setResizable(false);
        pack();
        this.setLocationRelativeTo(this.evaClient.getMainFrame());
        // The controls are reset before values are loaded, so nothing from an earlier call carries
        // over. After this reset no Genauigkeit button is selected unless the values name one,
        // because rbExakt is preselected only once, in initComponents.
        bgGenauigkeit.clearSelection();
        cbLokalisation.setSelectedIndex(0);
        dfDatum.setDate("");
        fillExistungValues(values, trenner);
        requestFocusInWindow();
        setVisible(true);
        return returnValue;
    }

    /**
     * Each key's value runs from just after the key to the first trenner after it, so every key
     * that is present must be followed by trenner, or substring throws. Example with trenner "||":
     * "Genauigkeit:T||Lokalisation:HEP||" selects the button with command T and looks up "HEP".
     */
    private void fillExistungValues(String values, String trenner) {
        if (values == null || values.isEmpty())
            return;

        if (values.contains("Diagnosedatum:")) {
            String tmp = values.substring(values.indexOf("Diagnosedatum:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Diagnosedatum:", "");
            dfDatum.setDate(tmp);
        }
        if (values.contains("Genauigkeit:")) {
            String tmp = values.substring(values.indexOf("Genauigkeit:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Genauigkeit:", "");
            setSelectedRadioButton(tmp, bgGenauigkeit.getElements());
        }
        if (values.contains("Lokalisation:")) {
            String tmp = values.substring(values.indexOf("Lokalisation:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Lokalisation:", "");
            // The trimmed code is looked up in a fresh copy of the same list that filled the combo
            // box.
            cbLokalisation.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getLokalisation(), tmp.trim()));
        }
    }

    /**
     * Builds a new array on each call. Entries after the placeholder at index 0 have the form
     * "CODE: text", and save keeps only the part before ": " (for example "HEP: Leber" gives
     * "HEP"), so new entries must keep that form.
     */
    private String[] getLokalisation() {
        String[] array = new String[13];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "PUL: Lunge";
        array[2] = "OSS: Knochen";
        array[3] = "HEP: Leber";
        array[4] = "BRA: Hirn";
        array[5] = "LYM: Lymphknoten";
        array[6] = "MAR: Knochenmark";
        array[7] = "PLE: Pleura";
        array[8] = "PER: Peritoneum";
        array[9] = "ADR: Nebennieren";
        array[10] = "SKI: Haut";
        array[11] = "OTH: Andere Organe";
        array[12] = "GEN: Generalisierte Metastasierung";
        return array;
    }

    /**
     * Cancel clears returnValue. dispose hides the dialog, which ends the blocking setVisible in
     * showDialog, and the shared instance can be shown again later.
     */
    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE)
            save();
        else
            returnValue = "";
        dispose();
    }

    /**
     * Writes the date, the Genauigkeit action command and the Lokalisation code, each followed by
     * "||". A selection containing "..." gives an empty code. Example:
     * "Diagnosedatum:01.02.2020||Genauigkeit:T||Lokalisation:HEP||".
     */
    private void save() {
        String trenner = "||";
        // Nothing is written unless at least one field holds input: a non-empty date, any selected
        // Genauigkeit button, or a Lokalisation other than an entry containing "...". Once one
        // field holds input, all three keys are written, and the empty ones have nothing after the
        // colon.
        if (!((dfDatum.getDate() != null && !dfDatum.getDate().isEmpty()) || bgGenauigkeit.getSelection() != null || (cbLokalisation.getSelectedItem() != null && !cbLokalisation.getSelectedItem().toString().contains("...")))) {
            returnValue = "";
            return;
        }
        returnValue = "Diagnosedatum:" + dfDatum.getDate() + trenner;
        returnValue += "Genauigkeit:" + (bgGenauigkeit.getSelection() != null ? bgGenauigkeit.getSelection().getActionCommand() : "") + trenner;
        String tmp = "";
        // A null selection or a "..." entry leaves the code empty. Otherwise the selection is one
        // of entries 1 to 12, each of which contains the ": " separator that indexOf looks for.
        if (!(cbLokalisation.getSelectedItem() == null || cbLokalisation.getSelectedItem().toString().contains("..."))) {
            tmp = cbLokalisation.getSelectedItem().toString();
            tmp = tmp.substring(0, tmp.indexOf(": "));
        }
        returnValue += "Lokalisation:" + tmp + trenner;
    }

    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());
        ComboBoxUtility.getInstance().fillComboBox(cbLokalisation, getLokalisation());

        // row is pre-incremented, so the date line lands in grid row 1 and the Lokalisation line
        // in row 2.
        int row = 0;
        dfDatum = new DateField(evaClient, "germanDate", initialDateOBDS);
        plFernmetastasen.add(lbDate, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        JPanel plBeginn = new JPanel(new GridBagLayout());
        JRadioButton rbExakt = new JRadioButton("exakt");
        rbExakt.setActionCommand("E");
        JRadioButton rbTagGeschaetzt = new JRadioButton("Tag geschätzt");
        rbTagGeschaetzt.setActionCommand("T");
        JRadioButton rbMonatGeschaetzt = new JRadioButton("Monat geschätzt");
        rbMonatGeschaetzt.setActionCommand("M");
        JRadioButton rbVollstaendigGeschaetzt = new JRadioButton("vollständig geschätzt");
        rbVollstaendigGeschaetzt.setActionCommand("V");
        bgGenauigkeit.add(rbExakt);
        bgGenauigkeit.add(rbTagGeschaetzt);
        bgGenauigkeit.add(rbMonatGeschaetzt);
        bgGenauigkeit.add(rbVollstaendigGeschaetzt);
        // This preselection happens only at construction, because showDialog clears the group
        // before each display.
        rbExakt.setSelected(true);
        plBeginn.add(dfDatum, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbExakt, Misc.createGBC(1, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plBeginn.add(rbTagGeschaetzt, Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbMonatGeschaetzt, Misc.createGBC(3, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbVollstaendigGeschaetzt, Misc.createGBC(4, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plFernmetastasen.add(plBeginn,Misc.createGBC(1, row, 4, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plFernmetastasen.add(lbLokalisation, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plFernmetastasen.add(cbLokalisation, Misc.createGBC(1, row, 3, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        centerPanel.add(plFernmetastasen, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        // Both buttons close the dialog through exit, which decides whether save runs.
        saveButton.addActionListener(e -> exit(ActionEnum.SAVE));
        cancelButton.addActionListener(e -> exit(ActionEnum.CANCEL));

        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    /**
     * Selects the first button whose action command equals the stored value (E, T, M or V) and
     * stops there; a value that matches no button changes nothing. The enumeration is used up, so
     * each call needs a fresh one from getElements.
     */
    private void setSelectedRadioButton(String existingValues, Enumeration elements) {
        if (existingValues != null && !existingValues.isEmpty()) {
            while (elements.hasMoreElements()) {
                AbstractButton button = (AbstractButton) elements.nextElement();
                if (button.getActionCommand().equals(existingValues)) {
                    button.setSelected(true);
                    return;
                }
            }
        } else if (existingValues != null && existingValues.isEmpty()) {
            while (elements.hasMoreElements()) {
                AbstractButton button = (AbstractButton) elements.nextElement();
                button.setSelected(false);
            }
        }
    }
}
