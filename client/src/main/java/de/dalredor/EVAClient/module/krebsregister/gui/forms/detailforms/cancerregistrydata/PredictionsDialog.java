/*
 * Collects one earlier tumor disease (name, year-only date, ICD code) in a modal Swing dialog and
 * hands it back as one labeled string. getInstance creates a single shared dialog. showDialog
 * clears the three fields, prefills them from a previously saved string through
 * fillExistungValues, then blocks until the dialog is hidden. The save button runs save, which
 * builds the result from the field texts, before exit disposes the dialog and showDialog returns
 * returnValue. save writes the format that fillExistungValues reads, so a saved string can be
 * passed back in to edit it.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import util.Misc;

/**
 * Modal dialog for one earlier tumor disease. showDialog returns
 * "Bezeichnung:…||Datum:…||ICD-Code:…||", or "" on cancel or when all fields are empty.
 */
public class PredictionsDialog extends JDialog {

    /**
     * Used only to place the dialog over the main frame in showDialog.
     */
    private final EVAClientInterface evaClient;

    enum ActionEnum {
        SAVE, CANCEL
    }

    private final JLabel lbDate = new JLabel("Datum (nur das Jahr): ");
    private final JLabel lbName = new JLabel("Bezeichnung: ");
    private final JLabel lbICDCode = new JLabel("ICD-Code: ");
    private final JTextField tfICDCode = new JTextField(10);
    private final JTextField tfName = new JTextField(10);
    private final JTextField tfDate = new JTextField(10);
    private final JPanel plPredictions = new JPanel(new GridBagLayout());
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;
    /**
     * Written by save or exit and read by showDialog once the modal dialog has closed. showDialog
     * resets it first, so closing the window without a button gives "".
     */
    private String returnValue = "";
    /**
     * One dialog is shared by all callers; each showDialog resets the fields.
     */
    private static volatile PredictionsDialog instance;

    /**
     * Builds the components once. Later showDialog calls reuse them and only change field texts.
     */
    private PredictionsDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;

        setTitle("Frühere Tumorerkrankung hinzufügen");
        initComponents();
    }

    /**
     * The evaClient passed on the first call is kept. Later arguments are ignored.
     */
    public static PredictionsDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (PredictionsDialog.class) {
                if (instance == null) {
                    instance = new PredictionsDialog(evaClient);
                }
            }
        }
        return instance;
    }

    /**
     * values may be null or empty. Otherwise, every label it contains must be followed later by
     * trenner, or substring(0, -1) in fillExistungValues throws before the dialog opens.
     */
    public String showDialog(final String values, final String trenner) {
        setModal(true);
        setResizable(false);
        // Packing before positioning gives the dialog its size, so it can be centered over the
        // main frame.
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());

        // Clearing first keeps text from a previous call from leaking into a new entry.
        tfDate.setText("");
        tfICDCode.setText("");
        tfName.setText("");
        returnValue = "";
        fillExistungValues(values, trenner);
        requestFocusInWindow();
        // Because setModal(true) was called above, this call does not return until exit disposes
        // the dialog or the user closes the window.
        setVisible(true);
        return returnValue;
    }

    /**
     * Each label may appear anywhere in values and its value runs up to the next trenner, so the
     * order does not matter. For "Bezeichnung:X||Datum:2001||ICD-Code:C50||" with "||", the date
     * field gets "2001".
     */
    private void fillExistungValues(String values, final String trenner) {
        if (values == null || values.isEmpty()) {
            return;
        }

        // contains and indexOf use the first occurrence of the label. replace then removes that
        // label and any repeat of it inside the extracted text.
        if (values.contains("Datum:")) {
            String tmp = values.substring(values.indexOf("Datum:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Datum:", "");

            tfDate.setText(tmp);
        }

        if (values.contains("Bezeichnung:")) {
            String tmp = values.substring(values.indexOf("Bezeichnung:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Bezeichnung:", "");
            tfName.setText(tmp);
        }

        if (values.contains("ICD-Code:")) {
            String tmp = values.substring(values.indexOf("ICD-Code:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("ICD-Code:", "");
            tfICDCode.setText(tmp);
        }
    }

    /**
     * Both paths dispose the dialog, which ends the blocking setVisible in showDialog. Cancel only
     * has to make sure the stored result is "".
     */
    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
        } else {
            returnValue = "";
        }
        dispose();
    }

    private void save() {
        final String trenner = "||";
        // Whitespace-only text is not empty and is saved as entered.
        if (tfName.getText().isEmpty() && tfDate.getText().isEmpty() && tfICDCode.getText().isEmpty()) {
            returnValue = "";
        } else {
            // All three labels are always written, even when empty, so fillExistungValues can read
            // them back with trenner "||".
            returnValue = "Bezeichnung:" + tfName.getText() + trenner;
            returnValue = returnValue + "Datum:" + tfDate.getText() + trenner;
            returnValue = returnValue + "ICD-Code:" + tfICDCode.getText() + trenner;
        }
    }

    /**
     * Labels go in column 0 and text fields in column 1, one pair per row. Because row is
     * pre-incremented, the first pair sits at row 1.
     */
    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());

        int row = 0;

        plPredictions.add(lbDate, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plPredictions.add(tfDate, Misc.createGBC(1, row, 2, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plPredictions.add(lbName, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plPredictions.add(tfName, Misc.createGBC(1, row, 3, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plPredictions.add(lbICDCode, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plPredictions.add(tfICDCode, Misc.createGBC(1, row, 3, new Insets(zeroGap, 0, zeroGap, + mediumGap)));

        centerPanel.add(plPredictions, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        saveButton.addActionListener((ActionEvent e) -> {
            exit(ActionEnum.SAVE);
        });
        cancelButton.addActionListener((ActionEvent e) -> {
            exit(ActionEnum.CANCEL);
        });

        // The separator sits in centerPanel row 1, below the field panel at row 0. The buttons go
        // in their own panel, placed at the south edge.
        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        this.setContentPane(mainPanel);
    }
}
