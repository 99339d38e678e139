/*
 * Shows a modal dialog for a cause of death given as an ICD code plus an ICD version picked from a
 * combo box, and returns both to the caller as one string. showDialog on the shared instance
 * resets both inputs and the result, fills them from a key-tagged input string through
 * fillExistungValues, then blocks until the dialog closes. Save and Cancel both run through exit,
 * which closes the dialog in every case. No field is required: saving with an empty code returns
 * the empty string, the same as cancelling.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import util.Misc;

public class TodesursacheDialog extends JDialog {

    private final EVAClientInterface evaClient;

    enum ActionEnum {
        SAVE, CANCEL;
    }

    //Todesursache
    private final JPanel plTod = new JPanel(new GridBagLayout());
    private final JLabel lbIcdCodeTodesursache = new JLabel("ICD-Code: ");
    private final JLabel lbIcdVersion = new JLabel("Version: ");
    private final JTextField tfIcdCodeTodesursache = new JTextField();
    private final JComboBox cbIcdVersion = new JComboBox();
    // Optionale Gaps (Pixel)
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();

    private JPanel mainPanel;
    private JPanel centerPanel;

    private JButton saveButton;
    private JButton cancelButton;

    private String returnValue = "";

    /**
     * Selection the combo box had right after initComponents filled it, and -1 before that.
     * showDialog restores it on each show, so a version chosen earlier does not carry over.
     */
    private int defaultIcdVersionIndex = -1;

    private static volatile TodesursacheDialog instance;

    private TodesursacheDialog(final EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        setTitle("Todesursache");
        initComponents();
    }

    /**
     * Double-checked locking on the volatile field builds one dialog at most. Later calls get it
     * unchanged and their evaClient is not used.
     */
    public static TodesursacheDialog getInstance(final EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (TodesursacheDialog.class) {
                if (instance == null) {
                    instance = new TodesursacheDialog(evaClient);
                }
            }
        }
        return instance;
    }

    /**
     * trenner is used only to parse values, and save writes "||" on its own. Because the dialog is
     * modal, setVisible(true) returns only after it is disposed or closed, so returnValue is final
     * when returned.
     */
    public String showDialog(final String values, final String trenner) {
        setModal(true);
        setResizable(false);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        returnValue = "";
        // The fields are reset first, so entries from the previous show on the shared instance
        // do not remain when values is null, empty or lacks a key.
        tfIcdCodeTodesursache.setText("");
        cbIcdVersion.setSelectedIndex(defaultIcdVersionIndex);
        fillExistungValues(values, trenner);
        requestFocusInWindow();
        setVisible(true);
        return returnValue;
    }

    /**
     * Each key is looked up anywhere in values, and its text runs up to the first trenner after
     * it, so the code expects a trenner after every key it finds. Example with trenner "||" and
     * values "ICD-Code:C34||Version:10||": cutting from "ICD-Code:" to the first "||" gives
     * "ICD-Code:C34", and removing the key leaves "C34". A key that is absent leaves the reset
     * value in place.
     */
    private void fillExistungValues(final String values, final String trenner) {
        if (values != null && !values.isEmpty()) {
            String tmp = null;
            if (values.contains("ICD-Code:")) {
                tmp = values.substring(values.indexOf("ICD-Code:"));
                tmp = tmp.substring(0, tmp.indexOf(trenner));
                tmp = tmp.replace("ICD-Code:", "");
                tfIcdCodeTodesursache.setText(tmp);
            }
            if (values.contains("Version:")) {
                tmp = values.substring(values.indexOf("Version:"));
                tmp = tmp.substring(0, tmp.indexOf(trenner));
                tmp = tmp.replace("Version:", "");
                // The parsed text, "10" in the example, is turned into a combo box index by
                // ComboBoxUtility's lookup in the same ICD version list the box was filled from.
                cbIcdVersion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getICDVersion(), tmp));
            }
        }
    }

    /**
     * Unlike a save with validation, both branches reach dispose, so Save with an empty code also
     * closes the dialog.
     */
    private void exit(final ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
        } else {
            returnValue = "";
        }
        dispose();
    }

    /**
     * Example: code "C34" with version "10" selected gives "C34||10||". With no selected version
     * the second part is empty, giving "C34||||".
     */
    private void save() {
        String trenner = "||";
        if (!tfIcdCodeTodesursache.getText().isEmpty()) {
            returnValue = tfIcdCodeTodesursache.getText() + trenner;
            returnValue += (cbIcdVersion.getSelectedItem() != null ? cbIcdVersion.getSelectedItem().toString() : "") + trenner;
        } else {
            returnValue = "";
        }
    }

    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());
        int row = 0;
        // The box must be filled before its selected index is read, or defaultIcdVersionIndex
        // would capture the empty box's -1.
        ComboBoxUtility.getInstance().fillComboBox(cbIcdVersion, ComboBoxUtility.getInstance().getICDVersion());
        defaultIcdVersionIndex = cbIcdVersion.getSelectedIndex();
        //Todesursache
        plTod.add(lbIcdCodeTodesursache, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(tfIcdCodeTodesursache, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plTod.add(lbIcdVersion, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(cbIcdVersion, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        centerPanel.add(plTod, Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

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
        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
    }

    private void setSelectedRadioButton(final String existingValues, final Enumeration elements) {
        if (existingValues != null && !existingValues.isEmpty()) {
            while (elements.hasMoreElements()) {
                final AbstractButton button = (AbstractButton) elements.nextElement();
                if (button.getActionCommand().equals(existingValues)) {
                    button.setSelected(true);
                    break;
                }
            }
        }
    }

}
