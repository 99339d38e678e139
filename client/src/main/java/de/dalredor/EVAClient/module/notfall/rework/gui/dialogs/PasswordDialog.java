/*
 * A modal prompt that asks for the comfort-signature password and compares it with the expected
 * password handed to the constructor. showDialog builds the components and makes the dialog
 * visible. Because the dialog is modal, that call blocks until one of the actions disposes the
 * window, and only then is returnValue handed back. The outcome codes are "1" for a match, "-1"
 * for a mismatch (after an error notice) and "0" for Escape. Closing through Abbrechen or the
 * window's close button leaves the initial "".
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import org.bouncycastle.util.Arrays;

/*
nicht wiederverwendbare Klasse, nur zum Komfortsignatur Passwort abfragen
 */

public class PasswordDialog extends JDialog {

    private final EVAClientInterface evaClient;
    /**
     * Outcome code read by showDialog and getReturnValue; only ConfirmAction and the Escape
     * binding assign it.
     */
    private String returnValue;
    /**
     * The expected password, held as the same array reference the caller passed.
     */
    private final char[] password;

    /**
     * @param password Soll Passwort
     */
    public PasswordDialog(EVAClientInterface evaClient, char[] password) {
        super();
        this.evaClient = evaClient;
        this.password = password;

        // "" stays the result whenever the dialog closes without OK, Enter or Escape.
        returnValue = "";

        // Modality makes setVisible(true) in showComponents block, which is what lets showDialog
        // return the final code.
        setModal(true);
        setTitle("Passwort für Komfortsignatur");
    }

    public String showDialog() {
        showComponents();
        return returnValue;
    }


    private void showComponents() {
        final float skalierung = evaClient.getFontSizeFactor();

        JLabel infoLabel = new JLabel("Bitte geben Sie das Passwort der Komfortsignatur ein:");
        pwfPassword = new JPasswordField();

        GridBagLayout gridBag = new GridBagLayout();
        JPanel formPanel = new JPanel(new GridBagLayout());

        // Insets grow with the font scale, truncated to int: a factor of 1.5 gives 3 px, and 1.3
        // gives (int) 2.6 = 2 px.
        int inset = (int) (2 * skalierung);
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        constr.weightx = 1;
        constr.fill = GridBagConstraints.BOTH;
        int row = 0;

        // Info Label
        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(infoLabel, constr);
        formPanel.add(infoLabel, constr);
        row++;

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(pwfPassword, constr);
        formPanel.add(pwfPassword, constr);

        final ConfirmAction confirmAction = new ConfirmAction();
        final JButton btnCancel = new JButton(new CancelAction());
        final JButton btnSave = new JButton(confirmAction);

        // Pressing Enter in the password field fires an ActionEvent, so Enter runs the same check
        // as clicking OK.
        pwfPassword.addActionListener(e -> confirmAction.actionPerformed(e));

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(btnSave);
        buttonPanel.add(btnCancel);

        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialEtchedBorder.NORTH),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);

        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Escape anywhere in the focused window records "0" and closes, which differs from
        // Abbrechen, which leaves "".
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                returnValue = "0";
                dispose();
            }
        });

        // The packed size becomes the minimum size, so the user can enlarge the dialog but not
        // shrink it below its content.
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        setMinimumSize(new Dimension(getWidth(), getHeight()));
        setVisible(true);
    }

    private JPasswordField pwfPassword;

    private class ConfirmAction extends AbstractAction {

        public ConfirmAction() {
            this.putValue(Action.NAME, "OK");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
            this.putValue(Action.SHORT_DESCRIPTION, "Bestätigen");
            this.putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
            this.putValue(Action.LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // JPasswordField.getPassword returns a fresh char array on each call.
            char[] passwordEntered = pwfPassword.getPassword();

            // The arrays must match in length and in every character.
            if (!Arrays.areEqual(passwordEntered, password)) {
                returnValue = "-1";
                // A wrong password still closes the dialog after the notice; there is no retry
                // here, and the caller sees "-1".
                EvaOkDialog.getInstance(evaClient).showDialog(null,null, JOptionPane.OK_OPTION,"NFDM", "Passwort für Komfortsignatur","Das Passwort ist falsch");
            } else {
                returnValue = "1";
            }

            dispose();
        }
    }

    private class CancelAction extends AbstractAction {

        public CancelAction() {
            this.putValue(Action.NAME, "Abbrechen");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            this.putValue(Action.SHORT_DESCRIPTION, "Eingabe abbrechen");
            this.putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
            this.putValue(Action.LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "dialog-cancel"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // returnValue is not touched, so the caller gets "".
            dispose();
        }
    }

    /**
     * Returns the same code showDialog returned, so it can be read again after the dialog has
     * closed.
     */
    public String getReturnValue() {
        return returnValue;
    }

}
