/*
 * Modal dialog that asks the user to confirm that the patient has agreed to storing emergency
 * data, and records that agreement in the database. The constructor builds the components and then
 * shows the dialog. Because the dialog is modal, setVisible(true) blocks, so the user has already
 * closed the dialog when the constructor returns, and isAgreed then reports the outcome. The OK
 * button stays disabled until the checkbox is ticked. Pressing OK sets the flag, writes the
 * agreement for the current patient through the EVA connector and closes the dialog, while Cancel
 * leaves the flag false.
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
 * NFDM-Patienteneinwilligungsdialog
 *
 */
public class PatientAgreementDialog extends JDialog {

    /**
     * Client access point: it supplies the owner frame, the font scale used for the gaps, and the
     * connector, UCI and patient ID used when the agreement is stored.
     */
    private final EVAClientInterface evaClient;

    private final JLabel lbText = new JLabel();
    private final JCheckBox chkAgreement = new JCheckBox();
    private final JPanel plButtons = new JPanel();
    private final JButton btOk = new JButton("Fortfahren", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

    /**
     * Becomes true only in the OK handler, and it stays true even if the database write fails.
     * Cancelling or closing the window leaves it false.
     */
    private boolean agreed;

    /**
     * Konstruktor
     * @param evaClient EVA-Client-Interface
     */
    public PatientAgreementDialog(EVAClientInterface evaClient) {
        super(evaClient.getMainFrame(), "Patienteneinwilligung", true);
        this.evaClient = evaClient;
        initComponents();
        setIconImage(Icons.getSmallImageIcon("actions", "mail-signed").getImage());
        setLocationRelativeTo(evaClient.getMainFrame());
        setResizable(false);
        // Must be the last step. On a modal dialog, setVisible(true) blocks until dispose() runs
        // in a button handler, so the layout and all listeners must already be in place.
        setVisible(true);
    }

    /**
     * Komponenten auf dem Dialog anlegen.
     */
    private void initComponents() {
        // lbText
        lbText.setText("<html>Das Notfalldatenmanagement (NFDM) erm\u00f6glicht die Speicherung<br>notfallrelevanter Daten auf der eGK des Patienten. Sie k\u00f6nnen im Notfall<br>von \u00c4rzten und Rettungssanit\u00e4tern abgerufen werden und diesen dabei<br>helfen, lebenswichtige Entscheidungen zu treffen.<br><br>Das Schreiben der Notfalldaten auf die eGK erfordert jedoch eine<br>Patienteneinwilligung.</html>");
        // chkAgreement
        chkAgreement.setText("Patienteneinwilligung ist erfolgt");
        // DPI-Berechnungen
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        // The gaps scale with the font factor and are truncated to whole pixels. For example, a
        // factor of 1.5 gives 7, 12 and 33 pixels for the small, medium and large gaps.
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
        // Packing here sizes the dialog from the label text, the checkbox and the button panel.
        // The constructor makes the dialog non-resizable afterwards, so this size is kept.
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
            // Lets OK be used only while the box is ticked, and in that case makes Enter trigger
            // OK instead of Cancel. Unticking the box restores the starting state.
            btOk.setEnabled(chkAgreement.isSelected());
            // Defaultbutton aktualisieren
            rootPane.setDefaultButton(chkAgreement.isSelected() ? btOk : btCancel);
        });
        this.btOk.addActionListener((ActionEvent e) -> {
            // The flag is set before the write, so isAgreed returns true even when storing fails.
            // The error dialog then tells the user that the question will be asked again at the
            // next start.
            agreed = true;
            // Vorliegen der Einwilligung in Patientenglobal speichern
            try {
                // Sends a command, under the client's UCI, that sets the node for "agreement" and
                // the current patient ID to 1 in the emergency-data global.
                PatientAgreementDialog.this.evaClient.getEVAConnector().executeCommand(PatientAgreementDialog.this.evaClient.getUCI(),
                                                                                      "S ^NFDMDATA(\"agreement\"," + PatientAgreementDialog.this.evaClient.getPatientID() + ")=1");
            } catch (MumpsExecuteException | RemoteException ex) {
                // A remote-call failure and a command failure are both logged and shown to the
                // user, and the dialog still closes afterwards.
                TILog.getInstance().writeToLog("SEVERE", "Vorliegen der NFDM-Patienteneinwilligung konnte nicht gespeichert werden", ex.getMessage(), false);
                EvaOkDialog.getInstance(PatientAgreementDialog.this.evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Datenbankfehler: Patienteneinwilligung konnte nicht gespeichert werden", "<html>Aufgrund eines Datenbankfehlers konnte das Vorliegen der Patienteneinwilligung nicht gespeichert werden.<br>Sie werden daher bei erneutem Programmstart nochmals gefragt, ob eine Patienteneinwilligung vorliege.<br>Bitte best\u00e4tigen Sie dies dann einfach und fahren fort.</html>");
            }
            // Disposing ends the modal wait, so the constructor can return.
            dispose();
        });
        // Cancel only closes the dialog, and agreed keeps its default false.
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
        // Meaningful only once the constructor has returned, because the dialog is shown and
        // closed inside the constructor.
        return this.agreed;
    }

}
