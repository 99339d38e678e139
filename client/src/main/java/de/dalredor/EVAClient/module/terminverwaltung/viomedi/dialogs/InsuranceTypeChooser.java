package de.dalredor.EVAClient.module.terminverwaltung.viomedi.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import util.Misc;

/**
 * Dialog that asks for one of four fixed insurance types and returns the chosen text. It only
 * returns once the user closes the dialog.
 */
public class InsuranceTypeChooser extends JDialog {

    private EVAClient evaClient;
    /**
     * Stays "" unless OK (button or F9) was used. Cancel, Escape and closing the window all leave
     * it empty, and the caller reads that as cancelled.
     */
    private String returnValue = "";

    public InsuranceTypeChooser(EVAClient evaClient) {
        this.evaClient = evaClient;
    }

    /**
     * Shows a modal insurance type selection dialog.
     * @param parent the parent component
     * @param initialValue the preselected value, its first four characters are skipped
     * @return the selected insurance type, or an empty string if cancelled
     */
    public String showChooseDialog(Component parent, String initialValue) {

        //create selection box for insurance types
        final JComboBox<String> insuranceType = new JComboBox<>();
        // The combo width comes from this 16-character prototype, not from the longest entry, so
        // longer entries such as "Hausärztliche Versorgung" may be cut off.
        insuranceType.setPrototypeDisplayValue("@@@@@@@@@@@@@@@@");
        insuranceType.addItem("Berufsgenossenschaft");
        insuranceType.addItem("Hausärztliche Versorgung");
        insuranceType.addItem("Gesetzliche Versicherung");
        insuranceType.addItem("Privat");

        // initialValue must not be null. A non-empty value shorter than four characters makes
        // substring throw. Example: "ABCDPrivat" preselects "Privat". A remainder that matches no
        // entry leaves the first entry selected.
        if(!initialValue.isEmpty()) {
            insuranceType.setSelectedItem(initialValue.substring(4));
        }

        //create label for type of insurance
        JLabel insuranceTypeLabel = new JLabel("Scheinart");
        insuranceTypeLabel.setIcon(Icons.getImageIcon("16", "medical", "Health insurance"));
        insuranceTypeLabel.setLabelFor(insuranceType);
        // Alt+R is the 'r' in "Scheinart". Because of setLabelFor, the mnemonic moves focus to the
        // combo box.
        insuranceTypeLabel.setDisplayedMnemonic(KeyEvent.VK_R);

        //define Ok-action
        Action okAction = new AbstractActions.AbstractOkAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The list is never empty, so a selection always exists and the result is never
                // the text "null".
                returnValue = String.valueOf(insuranceType.getSelectedItem());
                setVisible(false);
            }
        };

        //define Cancel-action
        Action cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };

        //create Ok-button with action
        JButton okButton = new JButton(okAction);

        //create Cancel-button with action
        JButton cancelButton = new JButton(cancelAction);

        //map arrow keys to change the focus between Ok- and Cancel-buttons
        Misc.addArrowKeyListener(okButton, cancelButton);

        //make the Ok-button the default button
        Misc.setMoveDefaultButton(this, okButton, cancelButton);

        //map escape key to Cancel-button
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        this.getRootPane().getActionMap().put("ESCAPE", cancelAction);

        //map F9 key to Ok-button
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "F9");
        this.getRootPane().getActionMap().put("F9", okAction);

        //place Ok- and Cancel-buttons into a panel
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setButtonOrder("AC");
        buttonPanel.setSizeConstraint(ButtonPanel.SAME_SIZE);
        buttonPanel.add(okButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialEtchedBorder.NORTH),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);

        //create panel with selection box
        JPanel mainPanel = new JPanel(new MigLayout("insets 0"));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(insuranceTypeLabel, "wrap");
        mainPanel.add(insuranceType, "");

        //add created components to the dialog
        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(evaClient.getUCI() + " Auswahl Scheinart");
        pack();
        setIconImages(evaClient.getIconImages());
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        setModal(true);
        setResizable(false);
        setLocationRelativeTo(parent);

        insuranceType.requestFocusInWindow();
        // The dialog is modal, so this call blocks until OK or Cancel hides it. Only then is
        // returnValue read.
        setVisible(true);
        return returnValue;
    }
}
