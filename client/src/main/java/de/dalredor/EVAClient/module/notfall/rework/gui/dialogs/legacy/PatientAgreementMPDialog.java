/*
 * Modal dialog that asks the user to confirm the patient's agreement to writing the medication
 * plan to the card, and stores that agreement. The constructor lays out the dialog and shows it,
 * and the modal setVisible(true) blocks until a button handler disposes it. After that, isAgreed
 * tells the caller whether OK was pressed. OK is enabled only while the checkbox is ticked; it
 * sets the flag, writes the agreement for the current patient and closes the dialog.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * eMP-Patienteneinwilligungsdialog
 *
 */
public class PatientAgreementMPDialog extends JDialog {

    /**
     * Supplies the owner frame, the font scale, the connector, the UCI and the patient ID that the
     * OK handler uses.
     */
    private final EVAClientInterface evaClient;

    private final JLabel lbText = new JLabel();
    private final JCheckBox chkAgreement = new JCheckBox();
    private final JPanel plButtons = new JPanel();
    private final JButton btOk = new JButton("Fortfahren", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

    /**
     * Set to true only by the OK handler, whether or not the database write then succeeds.
     */
    private boolean agreed;

    /**
     * Konstruktor
     * @param evaClient EVA-Client-Interface
     */
    public PatientAgreementMPDialog(EVAClientInterface evaClient) {
        super(evaClient.getMainFrame(), "Patienteneinwilligung eMP", true);
        this.evaClient = evaClient;
        initComponents();
        setIconImage(Icons.getSmallImageIcon("actions", "mail-signed").getImage());
        setLocationRelativeTo(evaClient.getMainFrame());
        setResizable(false);
        // Called last because the modal dialog blocks here until it is disposed. Everything the
        // user interacts with must be set up before this call.
        setVisible(true);
    }

    /**
     * Komponenten auf dem Dialog anlegen.
     */
    private void initComponents() {
        // lbText
        lbText.setText("<html>Das eMP erm\u00f6glicht die Speicherung vom Medikamentenplan<br>auf der eGK des Patienten. <br><br>Das Schreiben des Medikamentenplans auf die eGK erfordert jedoch eine<br>Patienteneinwilligung.</html>");
        // chkAgreement
        chkAgreement.setText("Patienteneinwilligung ist erfolgt");
        // DPI-Berechnungen
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        // Scaled by the font factor and truncated to an int. For example, a factor of 2 gives 10,
        // 16 and 44 pixels.
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        int largeGap = (int) (22 * evaClient.getFontSizeFactor());
        // plButtons
        this.plButtons.setLayout(new GridBagLayout());
        this.plButtons.add(new JPanel(), Misc.createGBC(0, 0, -1));
        this.plButtons.add(btOk, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        this.plButtons.add(btCancel, Misc.createGBC(2, 0, 1));
        // gesamten Dialog
        setLayout(new GridBagLayout());
        add(this.lbText, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, mediumGap + smallGap, mediumGap)));
        add(this.chkAgreement, Misc.createGBC(0, 1, 1, new Insets(0, mediumGap, largeGap, mediumGap)));
        add(this.plButtons, Misc.createGBC(0, 2, -1, new Insets(0, mediumGap, mediumGap, mediumGap)));
        // Fixes the dialog size from its content before the dialog is made non-resizable in the
        // constructor.
        this.pack();

        // Buttongroesse anpassen
        util.Misc.unifyComponentSize(new JComponent[]{this.btOk, this.btCancel});
        // Movenavigation
        JComponent[] components = {this.chkAgreement, this.btOk, this.btCancel};
        util.Misc.addArrowKeyListener(components);
        util.Misc.setMoveDefaultButton(this, this.btOk, components);
        util.Misc.addEscapeKeyListener(this, false);
        // Mnemonics
        this.chkAgreement.setMnemonic('p');
        this.btOk.setMnemonic('o');
        this.btCancel.setMnemonic('c');
        // Event-Listener
        this.chkAgreement.addItemListener((ItemEvent e) -> {
            // Ticking the box enables OK and makes it the Enter default. Unticking the box
            // disables OK and gives the default back to Cancel.
            btOk.setEnabled(chkAgreement.isSelected());
            // Defaultbutton aktualisieren
            rootPane.setDefaultButton(chkAgreement.isSelected() ? btOk : btCancel);
        });
        this.btOk.addActionListener((ActionEvent e) -> {
            // The flag is set before the write, so a failed write still counts as agreed for the
            // caller. Only the stored record is missing, which the error text tells the user.
            agreed = true;
            // Vorliegen der Einwilligung in Patientenglobal speichern
            try {
                // Writes 1 under "agreement" and the current patient ID in the medication-plan
                // global, using the client's UCI.
                PatientAgreementMPDialog.this.evaClient.getEVAConnector().executeCommand(PatientAgreementMPDialog.this.evaClient.getUCI(),
                                                                                      "S ^EMPDATA(\"agreement\"," + PatientAgreementMPDialog.this.evaClient.getPatientID() + ")=1");
            } catch (MumpsExecuteException | RemoteException ex) {
                // Unlike the emergency-data dialog, this log call passes "eMP" as an extra
                // argument.
                TILog.getInstance().writeToLog("SEVERE", "Vorliegen der eMP-Patienteneinwilligung konnte nicht gespeichert werden", ex.getMessage(), false, "eMP");
                EvaOkDialog.getInstance(PatientAgreementMPDialog.this.evaClient).showDialog(null, null, 1, "eMP", "Datenbankfehler: Patienteneinwilligung konnte nicht gespeichert werden", "<html>Aufgrund eines Datenbankfehlers konnte das Vorliegen der Patienteneinwilligung nicht gespeichert werden.<br>Sie werden daher bei erneutem Programmstart nochmals gefragt, ob eine Patienteneinwilligung vorliege.<br>Bitte best\u00e4tigen Sie dies dann einfach und fahren fort.</html>");
            }
            // Closing the dialog ends the blocking setVisible call in the constructor.
            dispose();
        });
        // Closing through Cancel leaves agreed false.
        this.btCancel.addActionListener((ActionEvent e) -> dispose());
        // Buttons
        this.btOk.setEnabled(false);
        // Defaultbutton
        this.rootPane.setDefaultButton(this.btCancel);
        // Fokus
        this.btCancel.requestFocusInWindow();
    }

    /**
     * Liegt eine Einwilligung vor?
     *
     * @return <code>true</code>, wenn eine Einwilligung vorliegt. Sonst <code>false</code>.
     */
    public boolean isAgreed() {
        // Read this after the constructor returns, since the user's choice is made while the
        // constructor blocks.
        return this.agreed;
    }

}
