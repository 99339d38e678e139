/*
 * Modal dialog that asks for one active substance and two strength values. The constructor builds,
 * packs and shows the dialog. Because the dialog is modal, the constructor blocks in setVisible
 * until OK or Cancel disposes it, and the caller then reads getData. OK stores the three trimmed
 * values only when a substance is named, so a cancelled, closed or blank entry leaves data null.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.medication;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Klasse EmergencySubstanceDialog
 * Modaler Dialog zur Eingabe eines Wirkstoffs (Wirkstoff, Wirkstärke Freitext, Wirkstärke).
 * Der Konstruktor kehrt erst zurück, wenn der Dialog geschlossen wurde.
 */
public final class EmergencySubstanceDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JTextField tfSubstance = new JTextField(30);
    private final JTextField tfStrengthText = new JTextField(15);
    private final JTextField tfStrength = new JTextField(15);
    /**
     * Stays null unless OK is pressed with a non-blank substance. The order is substance, strength
     * free text, strength, which matches the columns of the substance table.
     */
    private ArrayList<String> data = null;

    public EmergencySubstanceDialog(Frame owner, EVAClientInterface evaClient) {
        super(owner, "Wirkstoff hinzufügen", true);
        JPanel fields = new JPanel(new GridLayout(3, 2, 18, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Wirkstoff"));
        fields.add(tfSubstance);
        fields.add(new JLabel("Wirkstärke (Freitext)"));
        fields.add(tfStrengthText);
        fields.add(new JLabel("Wirkstärke"));
        fields.add(tfStrength);

        JButton bOk = new JButton("Übernehmen");
        JButton bCancel = new JButton("Abbrechen");
        // Only a named substance is taken over.
        bOk.addActionListener(e -> {
            if (!tfSubstance.getText().trim().isEmpty()) {
                // All three values are trimmed, and the two strength values may be empty strings.
                data = new ArrayList<>(List.of(tfSubstance.getText().trim(), tfStrengthText.getText().trim(), tfStrength.getText().trim()));
            }
            dispose();
        });
        bCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(bOk);
        buttons.add(bCancel);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in any field triggers OK.
        getRootPane().setDefaultButton(bOk);
        pack();
        setLocationRelativeTo(owner);
        // Must stay the last step: on a modal dialog this call does not return until the dialog is
        // disposed.
        setVisible(true);
    }

    /**
     * @return Wirkstoff, Wirkstärke Freitext, Wirkstärke; null, wenn abgebrochen wurde
     */
    public ArrayList<String> getData() {
        return data;
    }
}
