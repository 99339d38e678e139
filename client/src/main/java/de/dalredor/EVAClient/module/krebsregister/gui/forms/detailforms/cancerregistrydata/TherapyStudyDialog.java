/*
 * Shows a modal dialog where the user enters the name and number of a therapy study, and returns
 * both to the caller as one string. Callers get the single shared dialog through getInstance and
 * call showDialog, which clears both fields and the result, then blocks until the dialog closes.
 * Save and Cancel both run through exit. Save builds the result only when both fields hold text,
 * and otherwise shows a message and keeps the dialog open. Cancel, or closing the window, makes
 * showDialog return the empty string.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import util.Misc;

public class TherapyStudyDialog extends JDialog {

    private final EVAClientInterface evaClient;

    enum ActionEnum {
        SAVE, CANCEL;
    }

    //Therapystudy
    private final JPanel plTherapyStudy = new JPanel(new GridBagLayout());
    private final JLabel lbTherapystudyName = new JLabel("Name: ");
    private final JLabel lbTherapystudyNr = new JLabel("Nummer: ");
    private final JTextField tfTherapystudyName = new JTextField(20);
    private final JTextField tfTherapystudyNr = new JTextField(20);
    // Optionale Gaps (Pixel)
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();

    private JPanel mainPanel;
    private JPanel centerPanel;

    private JButton saveButton;
    private JButton cancelButton;

    /**
     * Set by save and exit, and read by showDialog after the modal dialog has been disposed or
     * closed.
     */
    private String returnValue = "";

    private static volatile TherapyStudyDialog instance;

    private TherapyStudyDialog(final EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        setTitle("Therapiestudie");
        initComponents();
    }

    /**
     * Double-checked locking on the volatile field builds the dialog at most once. Any evaClient
     * passed after the first call is not used.
     */
    public static TherapyStudyDialog getInstance(final EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (TherapyStudyDialog.class) {
                if (instance == null) {
                    instance = new TherapyStudyDialog(evaClient);
                }
            }
        }
        return instance;
    }

    private void clearFields() {
        tfTherapystudyName.setText("");
        tfTherapystudyNr.setText("");
    }

    /**
     * setVisible(true) blocks because the dialog is modal, so returnValue is read only after the
     * user finished. Clearing it beforehand keeps a window-closed dialog from returning the
     * previous show's entry. The trenner argument does not affect save, which uses "||".
     */
    public String showDialog(final String values, final String trenner) {
        setModal(true);
        setResizable(false);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        clearFields();
        returnValue = "";
        fillExistungValues(values, trenner);
        requestFocusInWindow();
        setVisible(true);
        return returnValue;
    }

    private void fillExistungValues(final String values, final String trenner) {
        if (values != null && !values.isEmpty()) {
        }
    }

    /**
     * With SAVE the dialog closes only if checkTherapyFields passes after save. Otherwise the
     * method returns before dispose and the user can complete the fields.
     */
    private void exit(final ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
            if (!checkTherapyFields()) {
                return;
            }
        } else {
            returnValue = "";
        }
        dispose();
    }

    /**
     * Both fields must be non-empty. Whitespace counts as content, so a number of " " passes.
     */
    private boolean checkTherapyFields() {
        return (tfTherapystudyName.getText() != null && !tfTherapystudyName.getText().isEmpty()
                && tfTherapystudyNr.getText() != null && !tfTherapystudyNr.getText().isEmpty());
    }

    /**
     * Example: name "Study A" and number "12" give returnValue "Study A||12||", with name first
     * and each part followed by the separator. If either field is empty, returnValue is left as it
     * was and an info message asks for name and number.
     */
    private void save() {
        String trenner = "||";
        if (checkTherapyFields()) {
            returnValue = tfTherapystudyName.getText() + trenner;
            returnValue += tfTherapystudyNr.getText() + trenner;
        } else {
            String message = "Bitte erst Name und Nummer eingeben.";
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE,
                    "Module DKKR", "", message);
        }
    }

    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());
        // Pre-incrementing row places name on row 1, number on row 2 and the spacer label of
        // blanks on row 3.
        int row = 0;
        //Therapy Study
        plTherapyStudy.add(lbTherapystudyName, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTherapyStudy.add(tfTherapystudyName, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plTherapyStudy.add(lbTherapystudyNr, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTherapyStudy.add(tfTherapystudyNr, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plTherapyStudy.add(new JLabel("    "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        centerPanel.add(plTherapyStudy, Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        saveButton.addActionListener(e -> {
            exit(ActionEnum.SAVE);
        });
        cancelButton.addActionListener(e -> {
            exit(ActionEnum.CANCEL);
        });

        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, GridBagConstraints.RELATIVE, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, mediumGap, zeroGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(mediumGap, zeroGap, mediumGap, mediumGap)));

        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
    }

}
