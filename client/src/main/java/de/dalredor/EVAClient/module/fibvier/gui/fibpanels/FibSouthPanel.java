/*
 * Bottom button bar of the FIB dialog: one button saves the current score and files the dialog's
 * FibData, then closes the dialog, and the other closes it without saving. clickSaveButton lets
 * other code start the same save path.
 */
package de.dalredor.EVAClient.module.fibvier.gui.fibpanels;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.fibvier.gui.FIBDialog;
import de.dalredor.EVAClient.module.fibvier.persistence.FibScoreRepository;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.JPanel;

public class FibSouthPanel extends JPanel {
    private JideButton saveButton;
    private JideButton cancelButton;

    private final FIBDialog dialog;

    public FibSouthPanel(FIBDialog dialog) {
        super(new FlowLayout(FlowLayout.CENTER));
        this.dialog = dialog;
        init();
    }

    private void init() {
        this.setBackground(Color.WHITE);
        saveButton = new JideButton("  In Fallakte ablegen");
        saveButton.setIcon(FibConstants.fallakteIcon);
        saveButton.setMnemonic(KeyEvent.VK_F);
        saveButton.setToolTipText("F9");
        saveButton.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
        cancelButton = new JideButton("Abbrechen");
        cancelButton.setIcon(FibConstants.cancelIcon);
        cancelButton.setMnemonic(KeyEvent.VK_A);
        cancelButton.setToolTipText("ESC");
        cancelButton.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
        saveButton.addActionListener(e -> {
            // Only a positive score is saved; otherwise the click does nothing and the dialog
            // stays open with no message.
            if (dialog.getFibIVData().getScore() > 0) {
                // Converts the LocalDate from getGlobalDate into a java.util.Date via
                // java.sql.Date, which extends it.
                Date globalDate = java.sql.Date.valueOf(dialog.getFibIVData().getGlobalDate());
                // The score is saved before filing, and its result is not checked, so a later
                // filing failure leaves this save in place.
                FibScoreRepository.save(dialog.getFibIVData().getScore(), globalDate);
                boolean saveSuccessful = FibScoreRepository.saveToFallakte(dialog.getFibIVData());
                // Only a successful filing closes the dialog; on failure an error is shown and the
                // dialog stays open for another try.
                if (saveSuccessful) {
                    dialog.exit();
                } else {
                    dialog.errorDialog("Fehler beim Ablegen der Daten in die Fallakte.");
                }
            }
        });
        cancelButton.addActionListener(e -> {
            dialog.exit();
        });
        add(saveButton);
        add(cancelButton);
    }

    public void clickSaveButton() {
        // Runs the same listener as a real click, including the positive-score check.
        saveButton.doClick();
    }
}
