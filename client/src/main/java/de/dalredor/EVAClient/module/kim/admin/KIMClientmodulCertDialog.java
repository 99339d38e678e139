/*
 * Shows a modal form that collects a practice name, a new password typed twice, the DGN
 * certificate password and a generation method, and then creates a KIM client-module certificate
 * in the background. The constructor only sets the owner, modality and title, and showComponents
 * builds the form and makes it visible. The create button checks the inputs and fetches a serial
 * from AccountOverviewDialog. It then passes a SwingWorker to a ProgressDialog, and the worker's
 * done callback reports the outcome and sets the flag that isSuccessful returns. Escape, the
 * cancel button, and Enter on that button close the dialog.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.partner.CertResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.bouncycastle.util.Arrays;

public class KIMClientmodulCertDialog extends JDialog {
    /**
     * Reset to false at the start of each showComponents call and set to true only in the worker's
     * done callback, when the response code is 0.
     */
    private boolean successful;

    public KIMClientmodulCertDialog() {
        // Modal with the main frame as owner, so setVisible(true) at the end of showComponents
        // blocks the calling code until the dialog is hidden or disposed.
        super(KIM.evaClient.getMainFrame(), true);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle("KIM-Clientmodulzertifikat erstellen");
    }

    public void showComponents() {
        float skalierung = KIM.evaClient.getFontSizeFactor();
        // Input sizes scale with the font factor: with a factor of 1.5, each field prefers 375 by
        // 45 pixels.
        Dimension inputDimension = new Dimension((int) (250.f * skalierung), (int) (30.f * skalierung));

        successful = false;

        JLabel lblCommonName = new JLabel("Name der Praxis:");
        JTextField txfCommonName = new JTextField();
        txfCommonName.setPreferredSize(inputDimension);

        JLabel lblPassword1 = new JLabel("Passwort wählen:");
        JPasswordField pwfPassword1 = new JPasswordField();
        pwfPassword1.setPreferredSize(inputDimension);

        JLabel lblPassword2 = new JLabel("Passwort wiederholen:");
        JPasswordField pwfPassword2 = new JPasswordField();
        pwfPassword2.setPreferredSize(inputDimension);

        JLabel lblDgnPassword = new JLabel("Passwort des DGN-Zertifikats:");
        JPasswordField pwfDgnPassword = new JPasswordField();
        pwfDgnPassword.setPreferredSize(inputDimension);

        JLabel lblMethod = new JLabel("Methode:");
        // The first entry must match the string compared in doInBackground exactly, because any
        // other selection takes the openSSL branch.
        String[] methods = { "Java, BouncyCastle", "openSSL" };
        ListExComboBox cmbMethod = new ListExComboBox(methods);

        JRootPane root = super.getRootPane();
        // Bound with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog whichever field has
        // focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel formPanel = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        int borderwidth = (int) (5.f * skalierung);
        EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);
        int inset = (int) (2.f * skalierung);
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        constr.weightx = 1.0;
        constr.fill = GridBagConstraints.BOTH;

        // Each label is placed at the current row, and its field is placed there with row++, which
        // moves the next pair down: the name pair uses row 0, the first password pair row 1, and
        // so on.
        int row = 0;
        constr.gridx = 0;
        constr.gridy = row;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblCommonName, constr);
        formPanel.add(lblCommonName, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfCommonName, constr);
        formPanel.add(txfCommonName, constr);

        constr.gridx = 0;
        constr.gridy = row;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblPassword1, constr);
        formPanel.add(lblPassword1, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfPassword1, constr);
        formPanel.add(pwfPassword1, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblPassword2, constr);
        formPanel.add(lblPassword2, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfPassword2, constr);
        formPanel.add(pwfPassword2, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblDgnPassword, constr);
        formPanel.add(lblDgnPassword, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfDgnPassword, constr);
        formPanel.add(pwfDgnPassword, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblMethod, constr);
        formPanel.add(lblMethod, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(cmbMethod, constr);
        formPanel.add(cmbMethod, constr);

        JButton btnErstellen = new JButton("Zertifikat erstellen",
                Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        JButton btnAbb = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnErstellen);
        buttonPanel.add(btnAbb);

        btnAbb.addActionListener(e -> dispose());
        // Uses the button's own input map, so Enter closes the dialog only while the cancel button
        // has focus.
        btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbb.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        btnErstellen.addActionListener(e -> {
            // Trimmed so that a name of only blanks is rejected like an empty one.
            String commonName = txfCommonName.getText().trim();
            if ("".equals(commonName)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikatserstellung",
                        "Geben Sie bitte den Namen der Praxis ein.");
                return;
            }
            // The checks run in order: name, DGN password against the stored value, matching new
            // passwords, then the serial. The first failure shows a message and returns, which
            // leaves this dialog open for correction.
            if (!Arrays.areEqual(pwfDgnPassword.getPassword(), AccountOverviewDialog.getDgnCertPassword().toCharArray())) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikatserstellung",
                        "Das Passwort des DGN-Zertifikats ist falsch.");
                return;
            }
            if (!Arrays.areEqual(pwfPassword1.getPassword(), pwfPassword2.getPassword())) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikatserstellung",
                        "Das gewählte Passwort und seine Wiederholung müssen übereinstimmen.");
                return;
            }

            // An empty serial is treated as a failed database read, and no certificate is
            // attempted.
            String kimClientmodulCertSerial = AccountOverviewDialog.getPKCS10Serial();
            if ("".equals(kimClientmodulCertSerial)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikatserstellung",
                        "Beim Lesen aus der Datenbank ist ein Fehler aufgetreten.");
                return;
            }

            SwingWorker swingWorker = new SwingWorker<CertResponse, Void>() {

                @Override
                protected CertResponse doInBackground() throws Exception {
                    // The BouncyCastle branch also passes the fixed argument "IBM". Both branches
                    // receive the characters of the first password field as the certificate
                    // password.
                    if ("Java, BouncyCastle".equals(cmbMethod.getSelectedItem()))
                        return AccountOverviewDialog.createKimClientmodulCert(commonName, kimClientmodulCertSerial, "IBM", pwfPassword1.getPassword());
                    else
                        return AccountOverviewDialog.createKimClientmodulCertOpenSSL(commonName, kimClientmodulCertSerial, pwfPassword1.getPassword());
                }

                @Override
                protected void done() {
                    // Notifies the worker's property listeners under the name RESULT before the
                    // result is examined or any message is shown.
                    firePropertyChange("RESULT", null, null);

                    try {
                        // get() wraps any exception thrown by doInBackground in an
                        // ExecutionException, which the catch below logs and reports as a failed
                        // creation.
                        CertResponse response = get();
                        // A null response and a nonzero code are both failures. Only a nonzero
                        // code shows the error text supplied by the response.
                        if (response == null) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikatserstellung",
                                    "Das KIM-Clientmodulzertifikat konnte nicht erstellt werden.");
                        } else if (response.getCode() != 0) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikatserstellung",
                                    response.getErrortext());
                        } else {
                            successful = true;
                            // The directory name and the file name are joined without anything in
                            // between, so any path separator has to come from the directory name.
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikatserstellung",
                                    "Das KIM-Clientmodulzertifikat liegt in der Datei " + AccountOverviewDialog.getCertDirectoryName() +
                                    AccountOverviewDialog.getKimClientmodulCertFilename());
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikatserstellung",
                                "Das KIM-Clientmodulzertifikat konnte nicht erstellt werden.");
                    }
                }
            };

            ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker,
                    KIM.evaClient.getMainFrame(), null, false, null, true,
                    "KIM", "Zertifikatserstellung", "Das KIM-Clientmodulzertifikat wird erstellt...");
            // This dialog is disposed once showDialog returns, and successful is only set when the
            // worker's done callback runs.
            progressDialog.showDialog();
            dispose();
        });

        btnErstellen.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnErstellen.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter on the focused create button forwards to the first registered action
                // listener, the lambda added above, so the key goes through the same checks as a
                // click. This depends on that lambda staying at index 0.
                btnErstellen.getActionListeners()[0].actionPerformed(e);
            }
        });
        pwfDgnPassword.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        pwfDgnPassword.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter in the DGN password field starts creation the same way, because that field
                // is the last one filled in.
                btnErstellen.getActionListeners()[0].actionPerformed(e);
            }
        });

        // The form fills the centre and the two buttons sit below it.
        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // pack sizes the dialog to the scaled preferred sizes before it is centred on the main
        // frame. Making it visible comes last because, as a modal dialog, that call blocks.
        this.pack();
        setLocationRelativeTo(KIM.evaClient.getMainFrame());
        setVisible(true);
    }

    /**
     * True only if the most recent creation in this dialog returned a response with code 0.
     */
    public boolean isSuccessful() {
        return successful;
    }

}
