/*
 * Shows a modal dialog that asks the user to confirm that the patient has agreed to having
 * emergency data stored on the card. The constructor builds and lays out the components and then
 * makes the dialog visible. Because the dialog is modal, the constructor does not return until the
 * dialog is disposed, so a caller can read isAgreed() straight after construction. Ticking the
 * checkbox enables the Ok button. Pressing Ok marks the agreement and tries to store it for the
 * current patient in the database. If storing fails, the error is logged and shown, but the dialog
 * still counts as agreed.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.dialog;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog for the agreement of the patient.
 */
public class PatientAgreementDialog extends JDialog {
    /**
     * EVAClient-Object giving access to Frames and other important data from the EVA-Client context.
     */
    private final EVAClientInterface evaClient;

    /**
     * Label describing the Checkbox to confirm agreement of the patient
     */
    private final JLabel lbText;

    /**
     * Checkbox to confirm agreement of the patient
     */
    private final JCheckBox chkAgreement;

    /**
     * Panel to arrange buttons.
     */
    private final JPanel plButtons;

    /**
     * Button to confirm the agreement.
     */
    private final JButton btOk;

    /**
     * Button to cancel.
     */
    private final JButton btCancel;

    /**
     * Did the user confirm the agreement?
     */
    private boolean agreed;

    /**
     * Standard constructor.
     *
     * @param evaClient EVAClient-Object giving access to Frames and other important data from the EVA-Client context.
     */
    public PatientAgreementDialog(EVAClientInterface evaClient) {
        // The last argument makes the dialog modal, which is what makes the setVisible call at the
        // end of the constructor block.
        super(evaClient.getMainFrame(), "Patienteneinwilligung", true);
        this.evaClient = evaClient;
        this.lbText = new JLabel();
        this.chkAgreement = new JCheckBox();
        this.plButtons = new JPanel();
        this.btOk = new JButton("Fortfahren", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        this.btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        // Layout and pack happen inside initComponents, so the dialog already has its final size
        // when it is centred on the main frame below.
        initComponents();
        setIconImage(Icons.getSmallImageIcon("actions", "mail-signed").getImage());
        setLocationRelativeTo(evaClient.getMainFrame());
        setResizable(false);
        // This blocks until one of the buttons, or the escape handling, disposes the dialog.
        setVisible(true);
    }


    /**
     * Set up the GUI.
     */
    private void initComponents() {
        lbText.setText(
                "<html>Das Notfalldatenmanagement (NFDM) ermöglicht die Speicherung<br>" +
                        "notfallrelevanter Daten auf der eGK des Patienten. Sie können im Notfall<br>" +
                        "von Ärzten und Rettungssanitätern abgerufen werden und diesen dabei<br>" +
                        "helfen, lebenswichtige Entscheidungen zu treffen.<br><br>" +
                        "Das Schreiben der Notfalldaten auf die eGK erfordert jedoch eine<br>" +
                        "Patienteneinwilligung.</html>"
        );
        chkAgreement.setText("Patienteneinwilligung ist erfolgt");

        // Gaps scale with the font size factor and are truncated to int, e.g. a factor of 1.5
        // gives 7, 12 and 33 pixels.
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        int largeGap = (int) (22 * evaClient.getFontSizeFactor());

        plButtons.setLayout(new GridBagLayout());
        // An empty panel occupies column 0 ahead of the two buttons in columns 1 and 2.
        plButtons.add(new JPanel(), Misc.createGBC(0, 0, GridBagConstraints.RELATIVE));
        // The right inset of smallGap is the only spacing between Ok and Cancel.
        plButtons.add(btOk, Misc.createGBC(1, 0, GridBagConstraints.BOTH, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btCancel, Misc.createGBC(2, 0, GridBagConstraints.BOTH));

        setLayout(new GridBagLayout());
        // The label gets an extra smallGap below it, separating the text from the checkbox.
        add(lbText,
                Misc.createGBC(
                        0, 0, GridBagConstraints.BOTH, new Insets(mediumGap, mediumGap, mediumGap + smallGap, mediumGap)
                )
        );
        add(chkAgreement,
                Misc.createGBC(0, 1, GridBagConstraints.BOTH, new Insets(0, mediumGap, largeGap, mediumGap))
        );
        add(plButtons, Misc.createGBC(0, 2, GridBagConstraints.RELATIVE, new Insets(0, mediumGap, mediumGap, mediumGap)));
        pack();

        // Runs after pack so both buttons are unified from their laid-out sizes.
        util.Misc.unifyComponentSize(new JComponent[] {btOk, btCancel});

        // The same three components form the arrow-key navigation order and the set used for
        // moving the default button.
        JComponent[] components = new JComponent[] {this.chkAgreement, this.btOk, this.btCancel};
        util.Misc.addArrowKeyListener(components);
        util.Misc.setMoveDefaultButton(this, btOk, components);
        util.Misc.addEscapeKeyListener(this, false);

        chkAgreement.setMnemonic('p');
        btOk.setMnemonic('o');
        btCancel.setMnemonic('c');

        // The item listener fires only on changes, so Ok stays enabled only while the box is
        // ticked, and Enter triggers Ok when ticked and Cancel otherwise.
        chkAgreement.addItemListener(e -> {
            btOk.setEnabled(chkAgreement.isSelected());
            rootPane.setDefaultButton(chkAgreement.isSelected() ? btOk : btCancel);
        });
        btOk.addActionListener(e -> {
            // The flag is set before the save is attempted, so it stays true even when the
            // database write fails below.
            agreed = true;
            try {
                // The command stores the value 1 under the "agreement" subscript and the current
                // patient ID, with the ID concatenated directly into the command text.
                evaClient.getEVAConnector().executeCommand(
                                evaClient.getUCI(), "S ^NFDMDATA(\"agreement\"," + evaClient.getPatientID() + ")=1"
                );
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(
                        Level.WARNING, "Vorliegen der NFDM-Patienteneinwilligung kontne nicht gespeichert werden", ex
                );
                // The message tells the user they will be asked again on the next start, since
                // nothing was stored.
                EvaOkDialog.getInstance(evaClient).showDialog(
                        null, null, 1, "Datenbankfehler", "Patienteneinwilligung konnte nicht gespeichert werden",
                        "<html>Aufgrund eines Datenbankfehlers konnte das Vorliegen der Patienteneinwilligung nicht " +
                                "gespeichert werden.<br>Sie werden daher bei erneutem Programmstart nochmals gefragt," +
                                " ob eine Patienteneinwilligung vorliege.<br>Bitte bestätigen Sie dies dann einfach " +
                                "und fahren fort.</html>"
                );
            }
            // Disposing in both the success and the failure path ends the modal wait in the
            // constructor.
            dispose();
        });
        // Cancel disposes without touching the flag, so isAgreed() stays false.
        btCancel.addActionListener(e -> dispose());

        // Sets the initial state for an unticked box by hand, because the item listener has not
        // fired yet: Ok disabled, Cancel as the default button and focused.
        btOk.setEnabled(false);
        rootPane.setDefaultButton(btCancel);
        btCancel.requestFocusInWindow();
    }


    /**
     * Did the user confirm the agreement?
     *
     * @return Agreement was confirmed.
     */
    public boolean isAgreed() {
        // Returns false unless Ok was pressed, including when the save to the database failed.
        return agreed;
    }
}
