/*
 * Shows a modal Swing dialog in which the user picks a classification, a stage from that
 * classification's stage list, a date and a date precision, and returns them as one delimited
 * string. One shared instance is built lazily. Each showDialog call resets the fields, fills the
 * classification combo from the list passed in, preselects values parsed from an earlier result,
 * and then blocks while the modal dialog is visible. The classification listener refills the stage
 * combo, and both combo listeners re-check whether saving is allowed. exit sets returnValue and
 * disposes the dialog, which lets the blocked showDialog return it.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.ClassificationStadium;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.FurtherClassification;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

import util.Misc;

public class WeitereKlassifikationDialog extends JDialog {
    private final EVAClientInterface evaClient;

    enum ActionEnum {SAVE, CANCEL}

    private final JPanel plWeitereKlassifikation = new JPanel(new GridBagLayout());
    private final JLabel lbKlassifikation = new JLabel("Klassifikation: ");
    private final JLabel lbDatum = new JLabel("Datum: ");
    private final JLabel lbStadium = new JLabel("Stadium: ");
    private final JComboBox cbKlassifikation = new JComboBox();
    private final JComboBox cbStadium = new JComboBox();
    private final ButtonGroup bgGenauigkeit = new ButtonGroup();
    /**
     * Not final because it is built in initComponents, which needs evaClient.
     */
    private DateField dfDatumKlassifikation;

    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    private final String initialDateOBDS = " 01.01.2000 ";

    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;
    /**
     * An empty value means the dialog was cancelled; showDialog resets it on every call.
     */
    private String returnValue = "";

    /**
     * Empty until the first showDialog call, which replaces it with the caller's list.
     */
    private ArrayList<FurtherClassification> classificationList = new ArrayList<>();

    /**
     * volatile so the double-checked locking in getInstance sees a fully constructed dialog.
     */
    private static volatile WeitereKlassifikationDialog instance;

    private WeitereKlassifikationDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        setTitle("Weitere Klassifikation");
        initComponents();
    }

    /**
     * Only the first call's evaClient is used; later calls ignore the argument and return the
     * existing dialog.
     */
    public static WeitereKlassifikationDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (WeitereKlassifikationDialog.class) {
                if (instance == null) {
                    instance = new WeitereKlassifikationDialog(evaClient);
                }
            }
        }
        return instance;
    }


    /**
     * values is an earlier result whose labelled parts ("Datum:", "Name:", "Stadium:") each end
     * with trenner. Returns "" on cancel, otherwise the string built in save.
     */
    public String showDialog(String values, String trenner, ArrayList<FurtherClassification> classificationList) {
        returnValue = "";
        this.classificationList = classificationList;
        setModal(true);
        setResizable(false);
        // pack runs before centering so the dialog's size is known when it is placed over the main
        // frame.
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        ComboBoxUtility.getInstance().fillComboBox(cbKlassifikation, getKlassifikation());
        // The stage combo gets a single null entry and stays disabled until a classification is
        // chosen.
        ComboBoxUtility.getInstance().fillComboBox(cbStadium, new String[1]);
        cbStadium.setEnabled(false);

        dfDatumKlassifikation.setDate("");
        // The first button in the group is the exact option.
        Collections.list(bgGenauigkeit.getElements()).get(0).setSelected(true);

        // Must follow the combo fills, because the parsed names are matched against the lists
        // those fills just loaded.
        fillExistungValues(values, trenner);

        // Run after prefilling so that a restored classification and stage can be saved right
        // away.
        validateSaveButton();

        requestFocusInWindow();
        setVisible(true);
        return returnValue;
    }

    /**
     * Builds the placeholder followed by the display text of each stage of the matching
     * classification; 3 stages give an array of length 4. If several entries share the name, the
     * last match wins. An empty list or no match gives a one-element array holding null.
     */
    private String[] getStadium(String klassifikation) {
        String[] array;
        if (classificationList.isEmpty()) {
            return new String[1];
        }
        array = null;
        boolean found = false;
        for (FurtherClassification classification : classificationList) {
            if (classification.getClassification().equals(klassifikation)) {
                found = true;
                int anz = classification.getStadiumList().size();
                array = new String[anz + 1];
                array[0] = ComboBoxUtility.getInstance().getInitialString();
                int i = 1;
                for (ClassificationStadium stadium : classification.getStadiumList()) {
                    array[i] = stadium.getDisplay();
                    i++;
                }
            }
        }
        if (!found) {
            return new String[1];
        }
        return array;
    }

    /**
     * Removes duplicate names, keeps first-seen order and puts the placeholder at index 0; entries
     * A, B, A give [placeholder, A, B].
     */
    private String[] getKlassifikation() {
        if (classificationList.isEmpty()) {
            return new String[1];
        }
        ArrayList<String> tmpList = new ArrayList<>();
        tmpList.add(ComboBoxUtility.getInstance().getInitialString());
        for (FurtherClassification classification : classificationList) {
            if (!tmpList.contains(classification.getClassification())) {
                tmpList.add(classification.getClassification());
            }
        }
        String result[] = new String[tmpList.size()];
        return tmpList.toArray(result);
    }

    /**
     * Each label's value is the text after the label up to the next trenner. For example,
     * "Name:X||Stadium:Y||" with trenner "||" gives "X" and "Y". Every label that appears must be
     * followed by a trenner.
     */
    private void fillExistungValues(String values, String trenner) {
        if (values == null || values.isEmpty()) {
            return;
        }
        String entry[] = new String[4];
        String tmp;
        if (values.contains("Datum:")) {
            tmp = values.substring(values.indexOf("Datum:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Datum:", "");
            dfDatumKlassifikation.setDate(tmp);
        }
        if (values.contains("Name:")) {
            tmp = values.substring(values.indexOf("Name:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Name:", "");
            cbKlassifikation.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getKlassifikation(), tmp));
        }
        if (values.contains("Stadium:")) {
            tmp = values.substring(values.indexOf("Stadium:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Stadium:", "");
            // The stage is looked up in the stage list of the currently selected classification,
            // so Name has to be handled before Stadium.
            cbStadium.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getStadium(cbKlassifikation.getSelectedItem().toString()), tmp));
        }

    }

    /**
     * saveButton is null until initComponents creates it, yet the combo listeners are registered
     * before that point. Saving needs both selections to be non-null, non-empty and not the
     * placeholder.
     */
    private void validateSaveButton() {
        if (saveButton == null) {
            return;
        }
        String initial = ComboBoxUtility.getInstance().getInitialString();
        Object klassifikation = cbKlassifikation.getSelectedItem();
        Object stadium = cbStadium.getSelectedItem();
        boolean klassifikationGewaehlt = klassifikation != null && !klassifikation.toString().isEmpty()&& !initial.equals(klassifikation.toString());
        boolean stadiumGewaehlt = stadium != null && !stadium.toString().isEmpty() && !initial.equals(stadium.toString());
        saveButton.setEnabled(klassifikationGewaehlt && stadiumGewaehlt);
    }

    /**
     * dispose ends the modal setVisible in showDialog, which then returns returnValue.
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
     * Produces "date||precision||classification||stage||" with a trailing separator. This always
     * uses "||", whatever trenner was passed to showDialog. The placeholder becomes an empty
     * field, and the stage display text is converted back through stadiumFromDisplay.
     */
    private void save() {
        String trenner = "||";
        String initial = ComboBoxUtility.getInstance().getInitialString();
        returnValue = dfDatumKlassifikation.getDate() + trenner;
        // A selection always exists because showDialog selects the first radio button; the value
        // is "E" or "T".
        returnValue += bgGenauigkeit.getSelection().getActionCommand() + trenner;
        Object selectedKlassifikation = cbKlassifikation.getSelectedItem();
        String klassifikation = selectedKlassifikation == null ? "" : selectedKlassifikation.toString();
        if (initial.equals(klassifikation)) {
            klassifikation = "";
        }
        returnValue += klassifikation + trenner;
        Object selectedStadium = cbStadium.getSelectedItem();
        String stadium = selectedStadium == null ? "" : selectedStadium.toString();
        if (initial.equals(stadium)) {
            stadium = "";
        }
        returnValue += ClassificationStadium.stadiumFromDisplay(stadium) + trenner;
    }

    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());
        // Built here rather than as a field initializer because it needs the evaClient that the
        // constructor stores.
        dfDatumKlassifikation = new DateField(evaClient, "germanDate", initialDateOBDS);
        int row = 0;

        // At construction the list is still empty, so this loads only a single null entry;
        // showDialog later fills in the real names.
        ComboBoxUtility.getInstance().fillComboBox(cbKlassifikation, getKlassifikation());
        cbStadium.setEnabled(false);
        cbKlassifikation.addActionListener(e -> {
            // A null selection, or text containing "...", leaves the stage combo as it is, but the
            // save check still runs.
            if (cbKlassifikation.getSelectedItem() != null && !cbKlassifikation.getSelectedItem().toString().contains("...")) {
                cbStadium.setEnabled(true);
                ComboBoxUtility.getInstance().fillComboBox(cbStadium, getStadium(cbKlassifikation.getSelectedItem().toString()));
            }
            validateSaveButton();
        });
        cbStadium.addActionListener(e -> validateSaveButton());


        plWeitereKlassifikation.add(lbDatum, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        JPanel plBeginn = new JPanel(new GridBagLayout());

        JRadioButton rbExakt = new JRadioButton("exakt");
        rbExakt.setActionCommand("E");
        JRadioButton rbTagGeschaetzt = new JRadioButton("Tag geschätzt");
        rbTagGeschaetzt.setActionCommand("T");
        bgGenauigkeit.add(rbExakt);
        bgGenauigkeit.add(rbTagGeschaetzt);
        // rbExakt is added to the group first, which is why showDialog's get(0) reselects the
        // exact option.
        rbExakt.setSelected(true);

        // The date field and both precision buttons share one row in a nested panel that spans the
        // form's value columns.
        plBeginn.add(dfDatumKlassifikation, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbExakt, Misc.createGBC(1, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plBeginn.add(rbTagGeschaetzt, Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plWeitereKlassifikation.add(plBeginn, Misc.createGBC(1, row, 3, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        plWeitereKlassifikation.add(lbKlassifikation, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plWeitereKlassifikation.add(cbKlassifikation, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plWeitereKlassifikation.add(lbStadium, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plWeitereKlassifikation.add(cbStadium, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // unten zusätzlichen Abstand zur Separator-Linie einfügen
        plWeitereKlassifikation.add(new JLabel("    "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        centerPanel.add(plWeitereKlassifikation, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // Buttonpanel ==================================================================
        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        saveButton.addActionListener(e -> exit(ActionEnum.SAVE));
        cancelButton.addActionListener(e -> exit(ActionEnum.CANCEL));

        // The separator occupies row 1 of centerPanel, directly below the form in row 0.
        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // main panel ==================================================================
        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }
}
