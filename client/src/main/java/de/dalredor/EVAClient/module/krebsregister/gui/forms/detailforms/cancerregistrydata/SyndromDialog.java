/*
 * Shows a modal dialog where the user types one syndrome designation and hands it back to the
 * caller as a string. Callers get the single shared dialog through getInstance and call
 * showDialog, which empties the field and the result, then blocks while the dialog is visible. The
 * Save and Cancel buttons both go through exit, which sets returnValue and disposes the dialog.
 * Save keeps the dialog open while the field is empty, so the caller receives either the entered
 * text followed by "||" or the empty string.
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

public class SyndromDialog extends JDialog {

    private final EVAClientInterface evaClient;

    enum ActionEnum {
        SAVE, CANCEL;
    }

    //Syndrom
    private final JPanel plSyndrom = new JPanel(new GridBagLayout());
    private final JLabel lbSyndromName = new JLabel("Bezeichnung: ");
    private final JTextField tfSyndromName = new JTextField(20);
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
     * Written only by save and exit, and read by showDialog once the modal dialog has closed.
     */
    private String returnValue = "";

    private static volatile SyndromDialog instance;

    private SyndromDialog(final EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        setTitle("Syndrom");
        initComponents();
    }

    /**
     * Double-checked locking on the volatile field creates at most one dialog. Later calls return
     * that dialog and ignore their evaClient argument, so the first caller's client stays in
     * effect.
     */
    public static SyndromDialog getInstance(final EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (SyndromDialog.class) {
                if (instance == null) {
                    instance = new SyndromDialog(evaClient);
                }
            }
        }
        return instance;
    }

    private void clearFields() {
        tfSyndromName.setText("");
    }

    /**
     * Because the dialog is modal, setVisible(true) does not return until exit disposes it or the
     * window is closed, so returnValue holds the final result. save appends "||" whatever trenner
     * is passed here.
     */
    public String showDialog(final String values, final String trenner) {
        setModal(true);
        setResizable(false);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        clearFields();
        // Without this reset, a dialog closed by its window button would return the text saved on
        // the previous show of the shared instance.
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
     * For SAVE, save runs first and the same check decides whether to close. On an empty field the
     * method returns before dispose, so the user stays in the dialog after the message.
     */
    private void exit(final ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
            if (!checkSyndromFields()) {
                return;
            }
        } else {
            returnValue = "";
        }
        dispose();
    }

    private boolean checkSyndromFields() {
        return (tfSyndromName.getText() != null && !tfSyndromName.getText().isEmpty());
    }

    /**
     * Example: typing "ABC" yields returnValue "ABC||", and a text of only spaces passes the check
     * too. On an empty field returnValue keeps its value and an info message owned by this dialog
     * asks for a designation.
     */
    private void save() {
        String trenner = "||";
        if (checkSyndromFields()) {
            returnValue = tfSyndromName.getText() + trenner;
        } else {
            String message = "Bitte erst eine Bezeichnung eingeben.";
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE,
                    "Module DKKR", "", message);
        }
    }

    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());
        // row is pre-incremented, so the label and field share row 1 and the label of spaces takes
        // row 2.
        int row = 0;
        //Syndrom
        plSyndrom.add(lbSyndromName, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyndrom.add(tfSyndromName, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plSyndrom.add(new JLabel("    "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        centerPanel.add(plSyndrom, Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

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
