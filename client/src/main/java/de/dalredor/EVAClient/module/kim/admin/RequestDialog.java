package de.dalredor.EVAClient.module.kim.admin;

import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.DeregisterRequest;
import de.dalredor.EVAClient.module.kim.admin.am.DeregisterRequest1_5;
import de.dalredor.EVAClient.module.kim.admin.am.OTPRequest;
import de.dalredor.EVAClient.module.kim.admin.am.OTPResponse;
import de.dalredor.EVAClient.module.kim.admin.am.PKCS12Request;
import de.dalredor.EVAClient.module.kim.admin.am.PKCS12Response;
import de.dalredor.EVAClient.module.kim.admin.am.RevokeDeregistrationRequest;
import de.dalredor.EVAClient.module.kim.admin.am.SetVersionRequest;
import de.dalredor.EVAClient.module.kim.admin.am.SetVersionResponse;
import de.dalredor.EVAClient.module.kim.admin.am.StandardRequest;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAClient.module.kim.admin.am.StateRequest;
import de.dalredor.EVAClient.module.kim.admin.am.StateResponse;
import de.dalredor.EVAClient.module.kim.admin.am.StateResponse1_5;
import de.dalredor.EVAClient.module.kim.admin.am.TIDRequest;
import de.dalredor.EVAClient.module.kim.admin.am.VersionResponse;
import de.dalredor.EVAClient.module.kim.admin.partner.DeleteRequest;
import de.dalredor.EVAClient.module.kim.admin.partner.LockRequest;
import de.dalredor.EVAClient.module.kim.admin.partner.ResetRequest;
import de.dalredor.EVAClient.module.kim.admin.partner.UnlockRequest;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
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

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Modal dialog whose one instance method, showComponents, builds and shows the password form;
 * every other method here is static, so flows such as requestLockAccount and requestUnlockAccount,
 * which take no password, can run without creating a dialog at all.
 */
public class RequestDialog extends JDialog {

    /**
     * Passing true makes the dialog modal over the main frame, so the setVisible(true) at the end
     * of showComponents blocks its caller until dispose() runs. DISPOSE_ON_CLOSE releases the
     * window when its close box is used, and the title set here survives only when showComponents
     * gets an endpoint it does not recognise.
     */
    public RequestDialog() {
        super(KIM.evaClient.getMainFrame(), true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Passworteingabe");
    }

    /**
     * Erzeugt eine Dialogbox zur Eingabe von Daten für die Anfrage an den
     * Administrationsservice des KIM-Clientmoduls
     *
     * @param endpoint Anfragetyp, z.B. "state", "getcertificate" oder "deregister"
     */
    public void showComponents(Account account, String endpoint) {
        float skalierung = KIM.evaClient.getFontSizeFactor();
        Dimension inputDimension = new Dimension((int) (250 * skalierung), (int) (30 * skalierung));

        JLabel lblUsername = new JLabel("KIM-Mailadresse:");
        lblUsername.setPreferredSize(inputDimension);
        String accountUsername = account.getUsername();
        JTextField txfUsername;
        // A null or empty username gives an empty field, so the split below never runs on null.
        if (accountUsername == null || "".equals(accountUsername)) {
            txfUsername = new JTextField();
        } else {
            // Only the text before the first at-sign is shown, because the domain part is
            // displayed as a fixed label to the right of the field; a username without an at-sign
            // is shown whole, for example user1 stays user1 and user1@x becomes user1.
            txfUsername = new JTextField(accountUsername.split("@")[0]);
        }
        txfUsername.setPreferredSize(inputDimension);
        // The field is disabled and only displays the name; every request method reads the
        // username from the account object, never from this field's text, so the value shown here
        // cannot change what is sent.
        txfUsername.setEnabled(false);

        // Display-only suffix placed in the third grid column so that field and label together
        // read as one mail address.
        JLabel lblDGN = new JLabel("@dgn.kim.telematik");

        JButton btnRequest = new JButton();
        btnRequest.setIcon(Icons.getSmallImageIcon("actions", "dialog-ok-apply"));

        JLabel lblInfo = new JLabel();

        // Assigned exactly once in every branch below, which keeps it effectively final; the
        // button lambda and the anonymous SwingWorkers capture it and reuse it as the title of
        // every message dialog they show.
        String requestTitle;

        // Titel, Info-Text und Button-Text je nach Anfragetyp
        if ("state".equals(endpoint)) {
            // The endpoint keywords tested here must match those tested again in the button
            // listener; a keyword handled in only one of the two places gives either an unlabeled
            // button or a button that merely closes the dialog.
            lblInfo.setText("Bitte geben Sie das KIM-Benutzerpasswort ein um den Status des Benutzerkontos abzufragen.");
            requestTitle = "Status des Benutzerkontos abfragen";
            setTitle(requestTitle);
            btnRequest.setText(requestTitle);
        } else if ("getcertificate".equals(endpoint)) {
            lblInfo.setText("Bitte geben Sie das KIM-Benutzerpasswort ein um ein Zertifikat vom Account Manager zu laden.");
            requestTitle = "Zertifikat laden";
            btnRequest.setText(requestTitle);
            setTitle(requestTitle);
        } else if ("setversion".equals(endpoint)) {
            lblInfo.setText("Bitte geben Sie das KIM-Benutzerpasswort ein um die Version des Clientmoduls an den Account Manager zu übergeben.");
            requestTitle = "Version übergeben";
            btnRequest.setText(requestTitle);
            setTitle(requestTitle);
        } else if ("deregister".equals(endpoint)) {
            lblInfo.setText("Bitte geben Sie das KIM-Benutzerpasswort ein um das Benutzerkonto zu deregistrieren.");
            requestTitle = "Benutzerkonto deregistrieren";
            btnRequest.setText(requestTitle);
            setTitle(requestTitle);
        } else if ("revokeDeregistration".equals(endpoint)) {
            lblInfo.setText("Bitte geben Sie das KIM-Benutzerpasswort ein um das Benutzerkonto wieder zu registrieren.");
            requestTitle = "Benutzerkonto wieder registrieren";
            btnRequest.setText(requestTitle);
            setTitle(requestTitle);
        } else if ("otp".equals(endpoint)) {
            lblInfo.setText("Bitte geben Sie das KIM-Benutzerpasswort ein um ein Einmalpasswort anzufordern.");
            requestTitle = "Einmalpasswort anfordern";
            btnRequest.setText(requestTitle);
            setTitle(requestTitle);
        } else if ("tid".equals(endpoint)) {
            lblInfo.setText("Bitte geben Sie das KIM-Benutzerpasswort ein um das Benutzerkonto umzuziehen.");
            requestTitle = "Benutzerkonto umziehen";
            btnRequest.setText(requestTitle);
            setTitle(requestTitle);
        } else if ("reset".equals(endpoint)) {
            // For reset the password field collects the new password that is to be set, not the
            // current one, which is why the info text differs from every other branch.
            lblInfo.setText("Bitte geben Sie das neue KIM-Benutzerpasswort ein.");
            requestTitle = "Passwort zurücksetzen";
            btnRequest.setText(requestTitle);
            setTitle(requestTitle);
        } else {
            // Unknown endpoint: the button keeps no text, the dialog keeps the constructor's
            // title, and pressing the button matches no branch in the listener, so it only
            // disposes the dialog.
            requestTitle = "";
        }

        JLabel lblPassword = new JLabel("KIM-Benutzerpasswort:");
        JPasswordField pwfPassword = new JPasswordField();
        // Only a minimum size is set, unlike the preferred size of the username field, so
        // GridBagLayout may stretch the password field wider than the shared Dimension when the
        // dialog grows.
        pwfPassword.setMinimumSize(inputDimension);

        // Beim Umzug des Benutzerkontos wird das Einmalpasswort aus der Datenbank gelesen
        String otp = "";
        // The stored one-time password is read synchronously on the event thread before the form
        // appears, and only for the move (tid) endpoint; every other endpoint keeps the empty
        // string, which requestTID never sees.
        if ("tid".equals(endpoint)) {
            // MUMPS command that writes the result of readOtp^KIMUTIL for this account's index;
            // whatever executeCommand returns is taken as the one-time password. For index 12 the
            // command text is W $$readOtp^KIMUTIL(12).
            String cmd = "W $$readOtp^KIMUTIL(" + account.getIndex() + ")";
            try {
                otp = KIM.evaConnector.executeCommand(KIM.uci, cmd);
            } catch (RemoteException | MumpsExecuteException ex) {
                KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
            // The warning does not stop the flow: the form still opens afterwards, and requestTID
            // later sends whatever value was read here, which may be empty or null.
            if (otp == null || otp.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle, "Das Einmalpasswort konnte nicht aus der Datenbank gelesen werden");
            }
        }

        // otp is reassigned above and so is not effectively final; this final copy is what the
        // request button's lambda captures and passes to requestTID.
        final String fOtp = otp;

        // Über Escape-Taste wird der Dialog geschlossen
        JRootPane root = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child currently holds the
        // focus, including the password field.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        // The string ESCAPE is only the key that links the input-map entry above to this action;
        // both maps must use the same key or the keystroke does nothing.
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }

        });

        // Hauptpanel
        JPanel formPanel = new JPanel();
        // All form rows go into one GridBagLayout; a single GridBagConstraints object is reused
        // and only the fields that differ are changed between components.
        GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        // The outer margin scales with the font factor, for example 7 pixels at factor 1.5, since
        // 7.5 is truncated by the int cast; the cell insets below are scaled the same way.
        int borderwidth = (int) (5 * skalierung);
        EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);
        int inset = (int) (2 * skalierung);
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        // weightx 1 together with fill BOTH lets every cell share extra width equally when the
        // dialog is resized, because all components carry the same weight.
        constr.weightx = 1;
        constr.fill = GridBagConstraints.BOTH;
        // Current grid row; it is advanced by row++ inside the gridy assignments, so gridy
        // receives the old value and the next component lands one row lower.
        int row = 0;

        constr.gridx = 0;
        constr.gridy = row;
        // GridBagLayout stores its own copy of the constraints when a component is registered, so
        // changing constr afterwards does not move components that were already added.
        gridBag.setConstraints(lblUsername, constr);
        formPanel.add(lblUsername, constr);

        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(txfUsername, constr);
        formPanel.add(txfUsername, constr);

        constr.gridx = 2;
        // Post-increment: the domain label gets gridy 0 and row becomes 1 for the info line.
        constr.gridy = row++;
        gridBag.setConstraints(lblDGN, constr);
        formPanel.add(lblDGN, constr);

        constr.gridx = 0;
        constr.gridy = row++;
        // The info text spans all three columns of the first row, so long texts are not squeezed
        // into one cell.
        constr.gridwidth = 3;
        gridBag.setConstraints(lblInfo, constr);
        formPanel.add(lblInfo, constr);

        constr.gridx = 0;
        constr.gridy = row;
        // gridwidth must go back to 1 here, otherwise the password label and field would also span
        // three columns and overlap.
        constr.gridwidth = 1;
        gridBag.setConstraints(lblPassword, constr);
        formPanel.add(lblPassword, constr);

        constr.gridx = 1;
        // The password field goes into column 1 of row 2; column 2 of that row stays empty, and
        // row ends at 3, which is not used further.
        constr.gridy = row++;
        gridBag.setConstraints(pwfPassword, constr);
        formPanel.add(pwfPassword, constr);

        // Buttons unten
        JButton btnAbb = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        // A plain JPanel uses FlowLayout, so the two buttons sit centered side by side in the
        // south area under the form.
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnRequest);
        buttonPanel.add(btnAbb);

        // Cancel only disposes the dialog; no request object is built and nothing is sent.
        btnAbb.addActionListener(e -> dispose());
        // getInputMap() without an argument is the WHEN_FOCUSED map, so Enter cancels only while
        // the cancel button itself has focus; elsewhere Enter triggers the request through the
        // bindings further down.
        btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbb.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Dispatches to the static request method for the endpoint; each branch reads the password
        // fresh from the field into a new String at click time. The dialog is disposed once the
        // chosen call returns, whether or not any branch matched.
        btnRequest.addActionListener(e -> {

            if ("getcertificate".equals(endpoint)) {
                // The certificate flow saves the file inside its background task; this listener
                // only starts it.
                requestGetCertificate(account, requestTitle, new String(pwfPassword.getPassword()));
            } else if ("state".equals(endpoint)) {
                requestState(account, requestTitle, new String(pwfPassword.getPassword()));
            } else if ("setversion".equals(endpoint)) {
                requestSetVersion(account, requestTitle, new String(pwfPassword.getPassword()));
            } else if ("deregister".equals(endpoint)) {
                requestDeregister(account, requestTitle, new String(pwfPassword.getPassword()));
            } else if ("revokeDeregistration".equals(endpoint)) {
                requestRevokeDeregistration(account, requestTitle, new String(pwfPassword.getPassword()));
            } else if ("otp".equals(endpoint)) {
                requestOTP(account, requestTitle, new String(pwfPassword.getPassword()));
            } else if ("tid".equals(endpoint)) {
                // fOtp is the value read from the database when the form was built; it is not read
                // again at click time.
                requestTID(account, requestTitle, new String(pwfPassword.getPassword()), fOtp);
            } else if ("reset".equals(endpoint)) {
                // Reset is handled inline rather than in a static helper; its request carries only
                // the username and the new password typed into the field, no account identifiers.
                ResetRequest resetRequest = new ResetRequest();
                resetRequest.setUsername(account.getUsername());
                resetRequest.setPassword(new String(pwfPassword.getPassword()));

                // The variable has the raw SwingWorker type, as in the other flows, while the
                // anonymous class is typed with StandardResponse so that get() in done() returns
                // that type without a cast.
                SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {

                    @Override
                    protected StandardResponse doInBackground() throws Exception {
                        // Runs on a background thread, keeping the blocking HTTP call of
                        // partnerResetPassword off the event thread.
                        return ChangePasswordDialog.partnerResetPassword(resetRequest);
                    }

                    @Override
                    protected void done() {
                        // The RESULT property change is fired before get(), so listeners on this
                        // worker learn that the work has ended even when get() then throws.
                        firePropertyChange("RESULT", null, null);
                        try {
                            // done() only runs after doInBackground has finished, so get() returns
                            // at once; an exception thrown in the background arrives here wrapped
                            // in an ExecutionException.
                            StandardResponse response = get();
                            if (response == null) {
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                        "Das Passwort konnte nicht zurückgesetzt werden.");
                            } else if (response.getCode() != 0) {
                                // Only code 0 counts as success here; any other code shows the
                                // error text carried by the response.
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                        response.getErrortext());
                            } else {
                                // The success text reads the password from the field again; the
                                // field object stays reachable through the captured variable even
                                // after the dialog was disposed at the end of the listener.
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                        "Das Passwort wurde auf " + new String(pwfPassword.getPassword()) + " zurückgesetzt. Bitte ändern Sie das Passwort unverzüglich.");
                                // The new password is stored in the database for this account. The
                                // return value follows the convention used across this file: null
                                // or empty means an unexpected failure, a value starting with
                                // ERROR&& carries an error text after the marker, and any other
                                // value means success.
                                String returnValue = AccountOverviewDialog.insertPassword(account.getIndex(), pwfPassword.getPassword());
                                if (returnValue == null || "".equals(returnValue)) {
                                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                            "Beim Schreiben in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                                } else if (returnValue.startsWith("ERROR&&")) {
                                    // Splitting on && keeps only the first piece after the marker:
                                    // ERROR&&no access&&x gives no access, whereas the split on
                                    // ERROR&& used in the other flows would give no access&&x.
                                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                            returnValue.split("&&")[1]);
                                }
                            }
                        } catch (InterruptedException | ExecutionException ex) {
                            // Interruption and background failures are only logged, with a null
                            // message and no dialog for the user.
                            KIM.logger.log(Level.SEVERE, null, ex);
                        }
                    }
                };

                // The worker is handed to ProgressDialog instead of being started here; no code in
                // this file calls the worker's execute(), so starting the task and showing
                // progress rest with showDialog.
                ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM",
                        requestTitle, "Passwort wird zurückgesetzt...");
                progressDialog.showDialog();
            }
            // Runs after every branch, so the password dialog closes as soon as the dispatch call
            // returns.
            dispose();
        });

        // Enter on the focused request button calls the button's first action listener directly;
        // that is the lambda registered above, the only action listener this code adds to the
        // button.
        btnRequest.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnRequest.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Calling the listener directly with this event reuses the same dispatch logic
                // instead of simulating a button click.
                btnRequest.getActionListeners()[0].actionPerformed(e);
            }
        });

        // Enter inside the password field submits the form the same way; this entry in the field's
        // own input map takes precedence over the text field's default handling of the Enter key.
        pwfPassword.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        pwfPassword.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnRequest.getActionListeners()[0].actionPerformed(e);
            }
        });

        // BorderLayout puts the form in the center and the buttons in the south, so extra height
        // goes to the form.
        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // pack sizes the window from the preferred sizes set above, which already include the font
        // scaling.
        pack();
        setLocationRelativeTo(KIM.evaClient.getMainFrame());
        // Because the dialog is modal, this call blocks until dispose() is called by Escape,
        // cancel, the close box or the request button.
        setVisible(true);
    }

    /**
     * Führt die Statusanfrage an den AM aus und schreibt den Status des
     * Benutzerkontos in die Datenbank
     */
    public static void requestState(Account account, String requestTitle, String password) {
        // Copies the identifiers the admin module needs from the account, together with the
        // username and the password typed by the user; the account object itself is not sent.
        StateRequest request = new StateRequest();
        request.setCardHandle(account.getCardHandle());
        request.setClientSystemId(account.getClientSystemId());
        request.setMandantId(account.getMandantId());
        request.setUserId(account.getUserId());
        request.setWorkplaceId(account.getWorkplaceId());
        request.setUsername(account.getUsername());
        request.setPassword(password);

        // The worker's result type is StateResponse, which also covers the StateResponse1_5
        // variant that amGetState may return.
        SwingWorker swingWorker = new SwingWorker<StateResponse, Void>() {

            @Override
            protected StateResponse doInBackground() throws Exception {
                // amGetState turns IO and JSON failures into codes and texts instead of throwing,
                // so get() in done() normally yields a response; an invalid service URL still
                // throws and ends in the catch below.
                return amGetState(request);
            }

            @Override
            protected void done() {
                // Fired first so listeners on the worker see completion regardless of how the
                // result is handled.
                firePropertyChange("RESULT", null, null);
                try {
                    StateResponse response = get();
                    String state;
                    // Both failure branches set the state to unknown, and that value is still
                    // stored on the account and written to the database below, replacing the
                    // earlier state.
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Der Status konnte nicht abgefragt werden.");
                        state = "unknown";
                    } else if (response.getCode() != 0 && response.getCode() != HttpURLConnection.HTTP_OK) {
                        // Success is code 0 or 200 here, matching the two codes for which
                        // amGetState leaves the server's text without an error prefix.
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                response.getErrortext());
                        state = "unknown";
                    } else {
                        // The state object is compared as text; registered, deregistered and
                        // locked get specific messages, and any other value is shown as it came.
                        state = response.getState().toString();

                        // The state names compared here are the same ones the other flows write,
                        // such as deregistered after deregistration and registered after
                        // unlocking.
                        if ("registered".equals(state)) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    "Das Benutzerkonto " + account.getUsername() + " ist registriert und nicht gesperrt.");
                        } else if ("deregistered".equals(state)) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    "Das Benutzerkonto " + account.getUsername() + " ist deregistriert oder noch nicht registriert.");
                        } else if ("locked".equals(state)) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    "Das Benutzerkonto " + account.getUsername() + " ist gesperrt. Bitte kontaktieren Sie den Lindenberg-Support.");
                        } else {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    "Der Status des Benutzerkontos " + account.getUsername() + " ist: " + state);
                        }
                    }
                    // Status wird am Benutzerkonto gesetzt und in die Datenbank geschrieben
                    account.setState(state);
                    // Runs for success and failure alike. insertState returns null or empty on an
                    // unexpected failure, a text starting with ERROR&& on a reported error, whose
                    // part after the marker is shown, and anything else on success; only success
                    // reloads the table.
                    String returnValue = AccountOverviewDialog.insertState(account.getIndex(), state);
                    if (returnValue == null || "".equals(returnValue)) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Beim Schreiben des Benutzerkontenstatus in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                    } else if (returnValue.startsWith("ERROR&&")) {
                        // Splitting on the whole marker keeps everything after it, including any
                        // later && separators.
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                returnValue.split("ERROR&&")[1]);
                    } else {
                        // Tabelle der Benutzerkonten wird neu eingelesen
                        AccountOverviewDialog.readAccountInformation();
                        // The account data is reread first, then a new model is built and set on
                        // the table, so the table shows the state just written.
                        AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                        AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());

                    }

                } catch (InterruptedException | ExecutionException ex) {
                    // Logged only; the user gets no dialog when the worker fails with an
                    // exception.
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        // The progress text names the running operation; as in the other flows, the worker runs
        // through the progress dialog.
        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", requestTitle, "Der Status wird abgerufen...");
        progressDialog.showDialog();
    }

    /**
     * Führt für ein Benutzerkonto die Anfrage an den AM aus, ob dieses
     * deregistriert ist
     *
     * @param stateRequest Request-Objekt für die Statusabfrage
     * @return das Objekt StateResponse
     */
    public static StateResponse amGetState(StateRequest stateRequest) {
        // Base URL of the admin module. HttpUrl.get throws IllegalArgumentException when the text
        // is not a valid http or https URL, and that exception is not caught here, so it leaves
        // doInBackground and reaches done() as an ExecutionException.
        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
        // Initial response object; it is the one returned with a synthetic code when the call
        // fails before any JSON could be parsed.
        StateResponse stateResponse = new StateResponse();

        // The charset in the media type makes OkHttp encode the JSON string as UTF-8.
        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        // addPathSegment appends state as one encoded segment after any path already in the base
        // URL.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("state");
        String responseString = "";
        Genson genson = new Genson();
        // The request body is the Genson JSON of the request object, sent by POST with an explicit
        // JSON content type header.
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(stateRequest), mediaTypeApplicationJson))
                .build();
        // The HTTP client comes from AccountOverviewDialog and is the one every am method in this
        // file uses; execute() blocks the current thread, and the callers in this file invoke it
        // from doInBackground.
        Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);

        // try-with-resources closes the response and its body on every exit path, including the
        // early returns below.
        try (Response response = call.execute()) {
            // Synthetic code 5 marks a missing response object and stops before any body is read.
            if (response == null) {
                stateResponse.setCode(5);
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Es wurde keine Antwort vom Administrationsmodul erhalten.";
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return stateResponse;
            }
            ResponseBody responseBody = response.body();
            // Code 3 marks a response that arrived without a body; the HTTP status is not recorded
            // in this method.
            if (responseBody == null) {
                stateResponse.setCode(3);
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Die Antwort konnte nicht verarbeitet werden.";
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return stateResponse;
            }
            // The body is read completely into memory. new String without a charset uses the
            // platform default, but this text only serves the field check and error messages,
            // while Genson parses the raw bytes.
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // Antworten mit dem Feld "regStat" werden als StateResponse1_5 gelesen
            if (responseString.contains("regStat")) {
                // The result is assigned to a StateResponse variable, so StateResponse1_5 is a
                // subtype and callers keep using the StateResponse API, including getState().
                stateResponse = genson.deserialize(responseBytes, StateResponse1_5.class);
            } else {
                stateResponse = genson.deserialize(responseBytes, StateResponse.class);
            }
            // Code 4 with the raw body embedded as HTML so the message dialog can show it on
            // several lines.
            if (stateResponse == null) {
                stateResponse = new StateResponse();
                stateResponse.setCode(4);
                String message = "<html>Fehler beim Abfragen des Benutzerkontenstatus: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return stateResponse;
            }
            // Rewrites the error text by code; codes 0 and 200 keep the server's text untouched,
            // and every branch below also logs the rewritten text.
            int code = stateResponse.getCode();
            String errortext = stateResponse.getErrortext();
            // Code 1 is reported by the response itself, unlike the synthetic codes 2 to 5 set in
            // this method.
            if (code == 1) {
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Code 1 (interner Fehler im Clientmodul): " + errortext;
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 401 keeps the server's text after the prefix, even when that text is empty or
                // null.
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Code 401 (Benutzer ist nicht authorisiert): " + errortext;
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 900) {
                // For 900 to 904 an empty server text is replaced by a fixed explanation: code 903
                // with no text becomes the prefix, then Code 903, then Das Passwort passt nicht
                // zum Benutzer.
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
                }
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Code " + code + ": " + errortext;
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 901) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
                }
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Code " + code + ": " + errortext;
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 902) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
                }
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Code " + code + ": " + errortext;
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 903) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Das Passwort passt nicht zum Benutzer.";
                }
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Code " + code + ": " + errortext;
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 904) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Telematik-ID im Authentisierungstoken weicht von der Telematik-ID des Benutzers ab.";
                }
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Code " + code + ": " + errortext;
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // 500 is labelled as an internal admin module error, with the server text
                // appended.
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): " + errortext;
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code != 0 && code != HttpURLConnection.HTTP_OK) {
                // Any other non-success code, including 905, which gets its own text only in
                // amSetVersion and amDeregisterAccount, receives a generic prefix.
                String message = "Fehler beim Abfragen des Benutzerkontenstatus: Code " + code + ": " + errortext;
                stateResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (IOException | JsonBindingException ex) {
            // IOException from execute or from reading the body, and JsonBindingException from
            // Genson, end here with code 2. If Genson throws, stateResponse is still the initial
            // object; responseString holds whatever was read before the failure, possibly empty.
            stateResponse.setCode(2);
            String message = "<html>Fehler beim Abfragen des Benutzerkontenstatus: " + ex + "<br>" + responseString + "</html>";
            stateResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return stateResponse;
    }

    /**
     * Lädt über den AM das PKCS12-Zertifikat und legt es als Datei im
     * Zertifikatsverzeichnis ab.
     */
    public static void requestGetCertificate(Account account, String requestTitle, String password) {
        PKCS12Request request = new PKCS12Request();
        request.setCardHandle(account.getCardHandle());
        request.setClientSystemId(account.getClientSystemId());
        request.setMandantId(account.getMandantId());
        request.setUserId(account.getUserId());
        request.setWorkplaceId(account.getWorkplaceId());
        request.setUsername(account.getUsername());
        request.setPassword(password);

        // Target file name built by plain concatenation, so the certificate directory name has to
        // end with a path separator. For uci ABC and account index 7 the name ends in
        // registerCert_abc_7.cer, because uci is lowercased.
        String pkcs12Filename = AccountOverviewDialog.getCertDirectoryName() + "registerCert_" + KIM.uci.toLowerCase() + "_" + account.getIndex() + ".cer";

        // The file name is computed before the worker so the success message in done() can show
        // the same path that amGetCertificate wrote.
        SwingWorker swingWorker = new SwingWorker<PKCS12Response, Void>() {

            @Override
            protected PKCS12Response doInBackground() throws Exception {
                // The file is written inside the background call, so by the time done() sees code
                // 0 the file is already stored.
                return amGetCertificate(request, pkcs12Filename);
            }

            @Override
            protected void done() {
                firePropertyChange("RESULT", null, null);
                try {
                    PKCS12Response response = get();
                    // A null response only occurs if amGetCertificate itself returned null; the
                    // message then names no cause.
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Das Zertifikat konnte nicht abgerufen werden.");
                    } else if (response.getCode() != 0) {
                        // Any code other than 0 is treated as failure and shows the prepared error
                        // text.
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                response.getErrortext());
                    } else {
                        // The message shows the full path, including the directory prefix.
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Das Zertifikat wurde gespeichert unter " + pkcs12Filename);
                    }

                } catch (InterruptedException | ExecutionException ex) {
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", requestTitle, "Das Zertifikat wird geladen...");
        progressDialog.showDialog();
    }

    /**
     * Fordert für einen Benutzer über den AM ein PKCS12-Zertifikat an und
     * speichert es in der angegebenen Datei
     *
     * @param pkcs12Request Request-Objekt für die Zertifikatsanforderung
     * @param filename Dateiname
     * @return Objekt PKCS12Response
     */
    public static PKCS12Response amGetCertificate(PKCS12Request pkcs12Request, String filename) {
        // Same admin module base URL as the other am methods; an invalid URL throws before any
        // request is sent.
        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();

        PKCS12Response pkcs12Response = new PKCS12Response();

        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        // Posts to the getcertificate segment of the admin module URL.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("getcertificate");
        String responseString = "";
        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(pkcs12Request), mediaTypeApplicationJson))
                .build();

        // Uses the same HTTP client as the other am calls.
        Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);

        try (Response response = call.execute()) {
            if (response == null) {
                pkcs12Response.setCode(5);
                String message = "Fehler beim Laden eines Zertifikats: Es wurde keine Antwort vom Administrationsmodul erhalten.";
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return pkcs12Response;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                pkcs12Response.setCode(3);
                String message = "Fehler beim Laden eines Zertifikats: Die Antwort konnte nicht verarbeitet werden.";
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return pkcs12Response;
            }
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // Unlike amGetState only one response type is tried; the parsed object replaces the
            // initial one.
            pkcs12Response = genson.deserialize(responseBytes, PKCS12Response.class);
            if (pkcs12Response == null) {
                pkcs12Response = new PKCS12Response();
                pkcs12Response.setCode(4);
                String message = "<html>Fehler beim Laden eines Zertifikats: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return pkcs12Response;
            }
            int code = pkcs12Response.getCode();
            String errortext = pkcs12Response.getErrortext();
            // The code table matches amGetState except for the final branches: here only code 0
            // counts as success.
            if (code == 1) {
                String message = "Fehler beim Laden eines Zertifikats: Code 1 (interner Fehler im Clientmodul): " + errortext;
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String message = "Fehler beim Laden eines Zertifikats: Code 401 (Benutzer ist nicht authorisiert): " + errortext;
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 900) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
                }
                String message = "Fehler beim Laden eines Zertifikats: Code " + code + ": " + errortext;
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 901) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
                }
                String message = "Fehler beim Laden eines Zertifikats: Code " + code + ": " + errortext;
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 902) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
                }
                String message = "Fehler beim Laden eines Zertifikats: Code " + code + ": " + errortext;
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 903) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Das Passwort passt nicht zum Benutzer.";
                }
                String message = "Fehler beim Laden eines Zertifikats: Code " + code + ": " + errortext;
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 904) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Telematik-ID im Authentisierungstoken weicht von der Telematik-ID des Benutzers ab.";
                }
                String message = "Fehler beim Laden eines Zertifikats: Code " + code + ": " + errortext;
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                String message = "Fehler beim Laden eines Zertifikats: Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): " + errortext;
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code != 0) {
                // Any other non-zero code, 200 included, gets a generic prefix and no file is
                // written.
                String message = "Fehler beim Laden eines Zertifikats: " + code + ": " + errortext;
                pkcs12Response.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else {
                // Only code 0 reaches this branch and writes the certificate bytes returned in the
                // response.
                byte[] pkcs12 = pkcs12Response.getPkcs12();
                // A backup of any existing file is made before FileOutputStream truncates and
                // overwrites it.
                AccountOverviewDialog.createBackupFile(filename);
                // An IOException while writing is caught by the outer catch, which changes the
                // code from 0 to 2, so the caller reports a failure although the server answered
                // with code 0.
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename))) {
                    bos.write(pkcs12);
                    bos.flush();
                }
            }
        } catch (IOException | JsonBindingException ex) {
            // When Genson throws, pkcs12Response is still the object created at the start; when
            // the file write fails, it is the parsed response, whose code is overwritten here.
            pkcs12Response.setCode(2);
            String message = "<html>Fehler beim Laden eines Zertifikats: " + ex + "<br>" + responseString + "</html>";
            pkcs12Response.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return pkcs12Response;
    }

    /**
     * Führt die Anfrage an den AM aus, die Clientmodul-Version zu übergeben
     */
    public static void requestSetVersion(Account account, String requestTitle, String password) {
        String kimVersion;
        // The client module's own version is fetched before anything is sent, so the user can
        // confirm the exact value.
        VersionResponse versionResponse = AccountOverviewDialog.getKimClientVersion();
        if (versionResponse == null) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Version abfragen",
                    "Die Version des KIM-Clientmoduls konnte nicht gelesen werden.");
            // When the version cannot be read, an error is shown and 1.0 is used instead, so the
            // confirmation below still appears with that value.
            kimVersion = "1.0";
        } else {
            kimVersion = versionResponse.getKimVersion();
        }
        // The user confirms the version before any request; the version text is embedded in the
        // question.
        String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, "KIM", requestTitle, "Wollen Sie die Version " + kimVersion + " an den Fachdienst übergeben?", "1", false, null);
        // Only the answer 2 continues; any other answer returns without a request or progress
        // dialog.
        if (!"2".equals(answer)) {
            return;
        }

        SetVersionRequest request = new SetVersionRequest();
        // The connector id is fixed to 1 here and in the deregister, revoke, one-time password and
        // move requests.
        request.setKonnektorId("1");
        request.setCardHandle(account.getCardHandle());
        request.setClientSystemId(account.getClientSystemId());
        request.setMandantId(account.getMandantId());
        request.setUserId(account.getUserId());
        request.setWorkplaceId(account.getWorkplaceId());
        request.setUsername(account.getUsername());
        request.setPassword(password);
        // Sends the version read above, or the fallback when it could not be read.
        request.setVersion(kimVersion);

        SwingWorker swingWorker = new SwingWorker<SetVersionResponse, Void>() {

            @Override
            protected SetVersionResponse doInBackground() throws Exception {
                return amSetVersion(request);
            }

            @Override
            protected void done() {
                firePropertyChange("RESULT", null, null);
                try {
                    // get() returns at once because done() runs after the background call.
                    SetVersionResponse response = get();
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Die Version konnte nicht an den Account Manager übergeben werden.");
                    } else if (response.getCode() != 0) {
                        // Any non-zero code shows the prepared error text from amSetVersion.
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                response.getErrortext());
                    } else {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Die KIM Version des Clientmoduls wurde an den Account Manager übergeben.");
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", requestTitle, "Die Version wird übergeben...");
        progressDialog.showDialog();
    }

    /**
     * Führt für ein Clientmodul die Anfrage an den AM aus, die Version an diesen
     * zu übergeben
     *
     * @param setVersionRequest Request-Objekt für Übergabe der Clientmodul-Version
     * @return Objekt mit Daten zur Response
     */
    public static SetVersionResponse amSetVersion(SetVersionRequest setVersionRequest) {
        // Same admin module base URL and client as the other am methods; the path segment is
        // setversion.
        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("setversion");
        String responseString = "";
        SetVersionResponse setVersionResponse = new SetVersionResponse();
        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(setVersionRequest), mediaTypeApplicationJson))
                .build();

        Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);

        try (Response response = call.execute()) {
            if (response == null) {
                setVersionResponse.setCode(5);
                String message = "Fehler beim Übergeben der Version: Es wurde keine Antwort vom Administrationsmodul erhalten.";
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return setVersionResponse;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                setVersionResponse.setCode(3);
                String message = "Fehler beim Übergeben der Version: Die Antwort konnte nicht verarbeitet werden.";
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return setVersionResponse;
            }
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // Parsing into SetVersionResponse replaces the initial object, which is kept only for
            // the early failure paths.
            setVersionResponse = genson.deserialize(responseBytes, SetVersionResponse.class);
            if (setVersionResponse == null) {
                setVersionResponse = new SetVersionResponse();
                setVersionResponse.setCode(4);
                String message = "<html>Fehler beim Übergeben der Version: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return setVersionResponse;
            }
            // Code table as in amGetState plus 905; codes 0 and 204 keep the server's text.
            int code = setVersionResponse.getCode();
            String errortext = setVersionResponse.getErrortext();
            if (code == 1) {
                String message = "Fehler beim Übergeben der Version: Code 1 (interner Fehler im CM): " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String message = "Fehler beim Übergeben der Version: Code 401 (Benutzer ist nicht authorisiert): " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 900) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
                }
                String message = "Fehler beim Übergeben der Version: Code " + code + ": " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 901) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
                }
                String message = "Fehler beim Übergeben der Version: Code " + code + ": " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 902) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
                }
                String message = "Fehler beim Übergeben der Version: Code " + code + ": " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 903) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Das Passwort passt nicht zum Benutzer.";
                }
                String message = "Fehler beim Übergeben der Version: Code " + code + ": " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 904) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Telematik-ID im Authentisierungstoken weicht von der Telematik-ID des Benutzers ab.";
                }
                String message = "Fehler beim Übergeben der Version: Code " + code + ": " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 905) {
                // 905 gets its own fixed text when the server sends none.
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Aufruf erfolgte ohne gültige TLS-Client-Authentisierung.";
                }
                String message = "Fehler beim Übergeben der Version: Code " + code + ": " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                String message = "Fehler beim Übergeben der Version: Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code != 0 && code != HttpURLConnection.HTTP_NO_CONTENT) {
                // Codes 0 and 204 leave the error text as sent; every other code not matched
                // above, 200 included, gets a generic prefix.
                String message = "Fehler beim Übergeben der Version: Code " + code + ": " + errortext;
                setVersionResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (IOException | JsonBindingException ex) {
            // Code 2 for transport or JSON failures; the message combines the exception and any
            // body text read so far.
            setVersionResponse.setCode(2);
            String message = "<html>Fehler beim Übergeben der Version: " + ex + "<br>" + responseString + "</html>";
            setVersionResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return setVersionResponse;
    }

    /**
     * Führt für einen Benutzer die Anfrage an die Partnerschnittstelle aus,
     * dessen Benutzerkonto zu löschen
     */
    public static StandardResponse partnerDeleteAccount(DeleteRequest deleteRequest) {
        // Base URL of the partner interface, separate from the admin module URL that the am
        // methods use.
        String serviceUrl = AccountOverviewDialog.getDgnKimManagementUrl();
        StandardResponse standardResponse = new StandardResponse();
        // Without an API key no request is sent; code 10 reports the missing key and is the only
        // synthetic code used for that case.
        String xApiKey = AccountOverviewDialog.getDgnKimManagementApiKey();
        if (xApiKey == null || xApiKey.isEmpty()) {
            standardResponse.setCode(10);
            String message = "Fehler beim Löschen eines Benutzerkontos: API-Key nicht gefunden.";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
            return standardResponse;
        }
        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        // Posts to the delete segment of the partner URL.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("delete");
        Genson genson = new Genson();
        // The key goes into the Authorization header with X-API-KEY in front of it, followed by
        // the JSON content type.
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", "X-API-KEY " + xApiKey)
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(deleteRequest), mediaTypeApplicationJson))
                .build();
        String responseString = "";

        // Partner calls use a separate HTTP client obtained from AccountOverviewDialog.
        Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);

        try (Response response = call.execute()) {
            if (response == null) {
                standardResponse.setCode(5);
                // Partner messages are HTML and include the full request URL, so the dialog shows
                // which endpoint failed.
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Löschen eines Benutzerkontos: Es wurde keine Antwort von der Partnerschnittstelle erhalten.</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                standardResponse.setCode(3);
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Löschen eines Benutzerkontos: Die Antwort konnte nicht verarbeitet werden.</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // The parsed response replaces the initial object; its code comes from the JSON body.
            standardResponse = genson.deserialize(responseBytes, StandardResponse.class);

            // Unlike the am methods this branch does not return early; it falls through to the
            // final return with the same result.
            if (standardResponse == null) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(4);
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Löschen eines Benutzerkontos: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (standardResponse.getCode() != 0) {
                // For the partner interface any non-zero code is an error, and there are no
                // code-specific texts.
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Löschen eines Benutzerkontos: Code " + standardResponse.getCode() + ": " + standardResponse.getErrortext() + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (IOException | JsonBindingException ex) {
            standardResponse.setCode(2);
            // The message embeds the exception and any body text read before the failure.
            String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Löschen eines Benutzerkontos:  " + ex + "<br>" + responseString + "</html>";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return standardResponse;
    }

    /**
     * Führt für ein Benutzerkonto die Anfrage an den AM aus, dieses zu
     * deregistrieren
     */
    public static StandardResponse amDeregisterAccount(DeregisterRequest deregisterRequest) {
        // Deregistration call with the fixed path segment deregister and its own code table;
        // requestDeregister below uses amStandardPostRequest instead.
        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
        StandardResponse standardResponse = new StandardResponse();

        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        // Posts the Genson JSON of the request object to the deregister segment.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("deregister");
        String responseString = "";
        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(deregisterRequest), mediaTypeApplicationJson))
                .build();

        Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);

        try (Response response = call.execute()) {
            if (response == null) {
                standardResponse.setCode(5);
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Es wurde keine Antwort vom Administrationsmodul erhalten.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                standardResponse.setCode(3);
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Die Antwort konnte nicht verarbeitet werden.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // The parsed response replaces the initial object, which is then only used for the
            // synthetic failure codes.
            standardResponse = genson.deserialize(responseBytes, StandardResponse.class);
            if (standardResponse == null) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(4);
                String message = "<html>Fehler beim Deregistrieren eines Benutzerkontos: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            // Same code table as amSetVersion, including 905, but here only code 0 keeps the
            // server's text.
            int code = standardResponse.getCode();
            String errortext = standardResponse.getErrortext();
            if (code == 1) {
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code 1 (interner Fehler im Clientmodul): " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code 401 (Benutzer ist nicht authorisiert): " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 900) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
                }
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 901) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
                }
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 902) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
                }
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 903) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Das Passwort passt nicht zum Benutzer.";
                }
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 904) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Telematik-ID im Authentisierungstoken weicht von der Telematik-ID des Benutzers ab.";
                }
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 905) {
                // 905 gets a fixed explanation when the server's text is empty.
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Aufruf erfolgte ohne gültige TLS-Client-Authentisierung.";
                }
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code != 0) {
                // Every other non-zero code, including 200 and 204, gets a generic prefix.
                String message = "Fehler beim Deregistrieren eines Benutzerkontos: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (IOException | JsonBindingException ex) {
            // Code 2 for transport or JSON failures, as in the other am methods.
            standardResponse.setCode(2);
            String message = "<html>Fehler beim Deregistrieren eines Benutzerkontos: " + ex + "<br>" + responseString + "</html>";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return standardResponse;
    }

    /**
     * Führt die Anfrage an Account Manager aus, das Benutzerkonto zu
     * deregistrieren
     */
    public static void requestDeregister(Account account, String requestTitle, String password) {
        // Built from the account like the other admin module requests; this request type is sent
        // through the generic amStandardPostRequest, which accepts it as a StandardRequest.
        DeregisterRequest1_5 deregisterRequest = new DeregisterRequest1_5();
        deregisterRequest.setKonnektorId("1");
        deregisterRequest.setCardHandle(account.getCardHandle());
        deregisterRequest.setClientSystemId(account.getClientSystemId());
        deregisterRequest.setMandantId(account.getMandantId());
        deregisterRequest.setWorkplaceId(account.getWorkplaceId());
        deregisterRequest.setUsername(account.getUsername());
        deregisterRequest.setPassword(password);

        // Worker typed with StandardResponse because amStandardPostRequest returns that type.
        SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {

            @Override
            protected StandardResponse doInBackground() throws Exception {
                String errorDescription = "Fehler beim Deregistrieren eines Benutzerkontos";
                // The description becomes the prefix of every error text built for this call.
                return amStandardPostRequest(deregisterRequest, "deregister", errorDescription);
            }

            @Override
            protected void done() {
                firePropertyChange("RESULT", null, null);
                try {
                    // get() returns immediately; an exception from the background arrives as
                    // ExecutionException.
                    StandardResponse response = get();
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                "Das Benutzerkonto konnte nicht deregistriert werden.");
                    } else {
                        int code = response.getCode();
                        // Codes 0, 200 and 204 count as success; on any other code the dialog
                        // shows the code with the text from processErrorText and returns before
                        // any state changes.
                        if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    "Code " + code + ": " + response.getErrortext());
                            return;
                        }
                        // The success message is shown before the database write, so a later write
                        // failure appears as a second dialog.
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Das Benutzerkonto wurde deregistriert.");
                        // The local account state is set first and read back through getState()
                        // for the database write, so both hold deregistered.
                        account.setState("deregistered");
                        // Same return convention as the other insertState calls: null or empty, a
                        // text starting with ERROR&&, or success.
                        String returnValue = AccountOverviewDialog.insertState(account.getIndex(), account.getState());
                        // isEmpty() is used here, equivalent to the comparison with an empty
                        // string in the other flows.
                        if (returnValue == null || returnValue.isEmpty()) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    "Beim Schreiben des Benutzerkonto-Status in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                        } else if (returnValue.startsWith("ERROR&&")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    returnValue.split("ERROR&&")[1]);
                        } else {
                            // Tabelle der Benutzerkonten wird neu eingelesen
                            AccountOverviewDialog.readAccountInformation();
                            // The table is reloaded only when the database write succeeded.
                            AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                            AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());

                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", requestTitle, "Benutzerkonto wird deregistriert...");
        progressDialog.showDialog();
    }

    /**
     * Führt die Anfrage an Account Manager aus, das Benutzerkonto wieder zu
     * registrieren
     */
    public static void requestRevokeDeregistration(Account account, String requestTitle, String password) {
        // Mirrors requestDeregister with the revokeDeregistration endpoint; on success the account
        // returns to registered.
        RevokeDeregistrationRequest revokeDeregistrationRequest = new RevokeDeregistrationRequest();
        revokeDeregistrationRequest.setKonnektorId("1");
        revokeDeregistrationRequest.setCardHandle(account.getCardHandle());
        revokeDeregistrationRequest.setClientSystemId(account.getClientSystemId());
        revokeDeregistrationRequest.setMandantId(account.getMandantId());
        revokeDeregistrationRequest.setWorkplaceId(account.getWorkplaceId());
        revokeDeregistrationRequest.setUsername(account.getUsername());
        revokeDeregistrationRequest.setPassword(password);

        SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {

            @Override
            protected StandardResponse doInBackground() throws Exception {
                String errorDescription = "Fehler beim erneuten Registrieren eines Benutzerkontos";
                // Same generic request helper as deregistration; only the endpoint segment and the
                // description differ.
                return amStandardPostRequest(revokeDeregistrationRequest, "revokeDeregistration", errorDescription);
            }

            @Override
            protected void done() {
                firePropertyChange("RESULT", null, null);
                try {
                    StandardResponse response = get();
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                "Das Benutzerkonto konnte nicht wieder registriert werden.");
                    } else {
                        int code = response.getCode();
                        // Same success codes as deregistration: 0, 200 and 204.
                        if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    "Code " + code + ": " + response.getErrortext());
                            return;
                        }
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Das Benutzerkonto wurde wieder registriert.");
                        // Successful re-registration sets and stores registered, the same value an
                        // unlock or a move writes.
                        account.setState("registered");
                        String returnValue = AccountOverviewDialog.insertState(account.getIndex(), account.getState());
                        if (returnValue == null || returnValue.isEmpty()) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    "Beim Schreiben des Benutzerkonto-Status in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                        } else if (returnValue.startsWith("ERROR&&")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    returnValue.split("ERROR&&")[1]);
                        } else {
                            // Tabelle der Benutzerkonten wird neu eingelesen
                            AccountOverviewDialog.readAccountInformation();
                            AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                            AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());

                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", requestTitle, "Benutzerkonto wird wieder registriert...");
        progressDialog.showDialog();
    }

    /**
     * Führt die Anfrage an Account Manager aus, ein Einmalpasswort zu beziehen,
     * und schreibt es in die Datenbank
     */
    public static void requestOTP(Account account, String requestTitle, String password) {
        // Same identifying fields as the deregister request; the response is expected to carry the
        // one-time password.
        OTPRequest otpRequest = new OTPRequest();
        otpRequest.setKonnektorId("1");
        otpRequest.setCardHandle(account.getCardHandle());
        otpRequest.setClientSystemId(account.getClientSystemId());
        otpRequest.setMandantId(account.getMandantId());
        otpRequest.setWorkplaceId(account.getWorkplaceId());
        otpRequest.setUsername(account.getUsername());
        otpRequest.setPassword(password);

        SwingWorker swingWorker = new SwingWorker<OTPResponse, Void>() {

            @Override
            protected OTPResponse doInBackground() throws Exception {
                String errorDescription = "Fehler beim Beziehen des Einmalpassworts";
                // amOTP parses into OTPResponse, which adds the password field to the standard
                // code and text.
                return amOTP(otpRequest, "otp", errorDescription);
            }

            @Override
            protected void done() {
                firePropertyChange("RESULT", null, null);
                try {
                    OTPResponse response = get();
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                "Das Einmalpasswort konnte nicht bezogen werden.");
                    } else {
                        int code = response.getCode();
                        // Codes 0, 200 and 204 count as success; the password itself is checked
                        // separately below.
                        if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    "Code: " + code + " " + response.getErrortext());
                            return;
                        }
                        // The password is only read after the code check, so an error response
                        // never reaches the database.
                        String otp = response.getOtp();
                        // A success code without a password ends here and nothing is written, for
                        // example an empty 204 answer, whose code amOTP takes from the HTTP
                        // status.
                        if (otp == null || otp.isEmpty()) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    "Die Antwort enthält kein Einmalpasswort");
                            return;
                        }

                        // Schreiben des Einmalpassworts in die Datenbank (Anführungszeichen im MUMPS-String verdoppelt)
                        String cmd = "D insertOtp^KIMUTIL(" + account.getIndex() + ",\"" + otp.replace("\"", "\"\"") + "\")";
                        // Worked example of the quote doubling: for index 3 and the password ab"c
                        // the command becomes D insertOtp^KIMUTIL(3,"ab""c"). Database failures
                        // are caught here so the user gets a specific message; the outer catch
                        // only covers get().
                        try {
                            KIM.evaConnector.executeCommand(KIM.uci, cmd);
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    "Das Einmalpasswort wurde in die Datenbank geschrieben");
                        } catch (RemoteException | MumpsExecuteException ex) {
                            // A failed database write is logged and shown; the one-time password
                            // from the response is not kept anywhere else.
                            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    "Das Einmalpasswort konnte nicht in die Datenbank geschrieben werden");
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", requestTitle, "Das Einmalpasswort wird bezogen...");
        progressDialog.showDialog();
    }

    /**
     * Führt die Anfrage an Account Manager aus, das Benutzerkonto umzuziehen
     */
    public static void requestTID(Account account, String requestTitle, String password, String otp) {
        // Same identifying fields as the other admin module requests, plus the one-time password.
        TIDRequest tidRequest = new TIDRequest();
        tidRequest.setKonnektorId("1");
        tidRequest.setCardHandle(account.getCardHandle());
        tidRequest.setClientSystemId(account.getClientSystemId());
        tidRequest.setMandantId(account.getMandantId());
        tidRequest.setWorkplaceId(account.getWorkplaceId());
        tidRequest.setUsername(account.getUsername());
        tidRequest.setPassword(password);
        // The password read from the database when the form was built is sent with the move
        // request, whatever value it had.
        tidRequest.setOtp(otp);

        SwingWorker tidWorker = new SwingWorker<StandardResponse, Void>() {

            @Override
            protected StandardResponse doInBackground() throws Exception {
                String errorDescription = "Fehler beim Umziehen des Benutzerkontos";
                // The endpoint segment tid is passed in rather than fixed inside amTID.
                return amTID(tidRequest, "tid", errorDescription);
            }

            @Override
            protected void done() {
                firePropertyChange("RESULT", null, null);
                try {
                    StandardResponse response = get();
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                "Das Benutzerkonto konnte nicht umgezogen werden.");
                    } else {
                        int code = response.getCode();
                        // 408 is tested before the general check because it would also fail that
                        // check; here the expiry hint is appended to the text already prepared by
                        // processErrorText.
                        if (code == 408) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    response.getErrortext() + " Die Gültigkeit des Einmalpassworts ist abgelaufen.");
                            return;
                        }
                        // Any other code except 0, 200 and 204 shows the code and prepared text,
                        // and leaves the state unchanged.
                        if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    "Code " + code + ": " + response.getErrortext());
                            return;
                        }
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Das Benutzerkonto wurde erfolgreich umgezogen.");
                        // A successful move leaves the account registered, which is then stored
                        // and reloaded like the other flows.
                        account.setState("registered");
                        String returnValue = AccountOverviewDialog.insertState(account.getIndex(), account.getState());
                        if (returnValue == null || returnValue.isEmpty()) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    "Beim Schreiben des Benutzerkonto-Status in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                        } else if (returnValue.startsWith("ERROR&&")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", requestTitle,
                                    returnValue.split("ERROR&&")[1]);
                        } else {
                            // Tabelle der Benutzerkonten wird neu eingelesen
                            AccountOverviewDialog.readAccountInformation();
                            AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                            AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());

                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        ProgressDialog tidProgressDialog = new ProgressDialog(KIM.evaClient, tidWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", requestTitle, "Das Benutzerkonto wird umgezogen...");
        tidProgressDialog.showDialog();
    }

    /**
     * Führt die Anfrage an den AM aus, ein Einmalpasswort zu beziehen
     *
     * @param otpRequest Request-Objekt für die Anfrage eines Einmalpassworts
     * @param endpoint Teil des Pfads zum Service (Teil des URLs)
     * @param errorDescription Beschreibung des Vorgangs für Fehlermeldung
     * @return Objekt mit Daten zur Antwort
     */
    public static OTPResponse amOTP(OTPRequest otpRequest, String endpoint, String errorDescription) {
        // Same base URL and client as the other am methods; the caller chooses the endpoint
        // segment.
        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
        OTPResponse otpResponse = new OTPResponse();

        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        // The endpoint is appended as one encoded segment, so requestOTP's otp becomes the last
        // path element.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment(endpoint);
        String responseString = "";
        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(otpRequest), mediaTypeApplicationJson))
                .build();

        Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);

        try (Response response = call.execute()) {
            if (response == null) {
                otpResponse.setCode(5);
                String message = errorDescription + ": Es wurde keine Antwort vom Administrationsmodul erhalten.";
                otpResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return otpResponse;
            }
            // From here on, a missing or unreadable body takes the HTTP status as its code instead
            // of the synthetic codes 3 or 4, so a 401 without body arrives as code 401.
            int code = response.code();
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                // The HTTP status is stored so processErrorText-style checks in the caller can
                // still tell success from failure.
                otpResponse.setCode(code);
                String message = errorDescription + ": Die Antwort konnte nicht verarbeitet werden.";
                otpResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return otpResponse;
            }
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // An empty body is reported separately; with status 204 the code is 204, which
            // requestOTP accepts before finding no password.
            if (responseString == null || responseString.isEmpty()) {
                otpResponse = new OTPResponse();
                otpResponse.setCode(code);
                String message = errorDescription + ": Die Antwort ist null oder leer";
                otpResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return otpResponse;
            }
            // When parsing succeeds, the code comes from the JSON body, not from the HTTP status
            // kept above.
            otpResponse = genson.deserialize(responseBytes, OTPResponse.class);
            if (otpResponse == null) {
                otpResponse = new OTPResponse();
                otpResponse.setCode(code);
                String message = errorDescription + ": Die Antwort konnte nicht deserialisiert werden: " + responseString;
                otpResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return otpResponse;
            }

            // Fehlertext je nach Code ergänzen
            processErrorText(otpResponse, errorDescription);

        } catch (IOException | JsonBindingException ex) {
            // Code 2 for transport or JSON failures; if Genson throws, otpResponse is still the
            // initial object.
            otpResponse.setCode(2);
            String message = "<html>" + errorDescription + ": " + ex + "<br>" + responseString;
            otpResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return otpResponse;
    }

    /**
     * Führt die Anfrage an den AM aus, ein Konto umzuziehen
     *
     * @param tidRequest Request-Objekt für die Anfrage eines Umzugs
     * @param endpoint Teil des Pfads zum Service (Teil des URLs)
     * @param errorDescription Beschreibung des Vorgangs für Fehlermeldung
     * @return Objekt mit Daten zur Antwort
     */
    public static StandardResponse amTID(TIDRequest tidRequest, String endpoint, String errorDescription) {
        // Same flow as amOTP but parsed into StandardResponse, and sending a TIDRequest.
        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
        StandardResponse standardResponse = new StandardResponse();

        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        // requestTID passes tid as the endpoint segment.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment(endpoint);
        String responseString = "";
        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(tidRequest), mediaTypeApplicationJson))
                .build();

        Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);

        try (Response response = call.execute()) {
            if (response == null) {
                standardResponse.setCode(5);
                String message = errorDescription + ": Es wurde keine Antwort vom Administrationsmodul erhalten.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            // HTTP status kept for the cases where the body cannot supply a code, exactly as in
            // amOTP.
            int code = response.code();
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                standardResponse.setCode(code);
                String message = errorDescription + ": Die Antwort konnte nicht verarbeitet werden.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            if (responseString == null || responseString.isEmpty()) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(code);
                String message = errorDescription + ": Die Antwort ist null oder leer";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            // On success the JSON body's code replaces the HTTP status as the code seen by
            // callers.
            standardResponse = genson.deserialize(responseBytes, StandardResponse.class);
            if (standardResponse == null) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(code);
                String message = errorDescription + ": Die Antwort konnte nicht deserialisiert werden: " + responseString;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            // Fehlertext je nach Code ergänzen
            processErrorText(standardResponse, errorDescription);

        } catch (IOException | JsonBindingException ex) {
            // Code 2 on an exception, with the exception and any body read so far in the text.
            standardResponse.setCode(2);
            String message = "<html>" + errorDescription + ": " + ex + "<br>" + responseString;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return standardResponse;
    }

    /**
     * Führt eine Standard-POST-Anfrage an den AM aus
     *
     * @param standardRequest Request-Objekt für Standard-Post-Anfragen
     * @param endpoint Teil des Pfads zum Service (Teil des URLs)
     * @param errorDescription Beschreibung des Vorgangs für Fehlermeldung
     * @return Objekt mit Daten zur Antwort
     */
    public static StandardResponse amStandardPostRequest(StandardRequest standardRequest, String endpoint, String errorDescription) {
        // Generic form of amTID: any StandardRequest subtype is serialised with Genson and posted
        // to the given endpoint segment of the admin module URL.
        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
        StandardResponse standardResponse = new StandardResponse();

        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        // addPathSegment encodes a slash inside endpoint instead of splitting it, so each call
        // addresses exactly one segment below the base URL.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment(endpoint);
        String responseString = "";
        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(standardRequest), mediaTypeApplicationJson))
                .build();

        // Same HTTP client as every other am method in this file.
        Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);

        try (Response response = call.execute()) {
            if (response == null) {
                standardResponse.setCode(5);
                String message = errorDescription + ": Es wurde keine Antwort vom Administrationsmodul erhalten.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            // HTTP status kept for the cases where the body cannot supply a code.
            int code = response.code();
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                standardResponse.setCode(code);
                String message = errorDescription + ": Die Antwort konnte nicht verarbeitet werden.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // An empty body, as with a 204 answer, returns the HTTP status as code together with
            // an error text; callers that accept 204 then treat it as success.
            if (responseString == null || responseString.isEmpty()) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(code);
                String message = errorDescription + ": Die Antwort ist null oder leer";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            // When parsing succeeds the body's own code is used and passed through
            // processErrorText.
            standardResponse = genson.deserialize(responseBytes, StandardResponse.class);
            if (standardResponse == null) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(code);
                String message = errorDescription + ": Die Antwort konnte nicht deserialisiert werden: " + responseString;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            // Fehlertext je nach Code ergänzen
            processErrorText(standardResponse, errorDescription);

        } catch (IOException | JsonBindingException ex) {
            // If Genson or the network fails, the initial response object receives code 2.
            standardResponse.setCode(2);
            String message = "<html>" + errorDescription + ": " + ex + "<br>" + responseString;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return standardResponse;
    }

    /**
     * Bearbeitet im Falle eines Fehlers den Fehlertext
     *
     * @param standardResponse Response-Objekt
     * @param errorDescription Beschreibung des Vorgangs für Fehlermeldung
     */
    public static void processErrorText(StandardResponse standardResponse, String errorDescription) {
        // Mutates the given response in place and logs; it returns nothing, so callers keep using
        // the same object.
        int code = standardResponse.getCode();
        String responseErrorText = standardResponse.getErrortext();
        // The placeholder is only used inside built messages; for success codes the original text,
        // even null, stays on the response.
        if (responseErrorText == null || responseErrorText.isEmpty()) {
            responseErrorText = "(leerer Fehlertext)";
        }

        // Each known code gets its meaning in parentheses. For description D, code 404 and text x
        // the result is D: Code 404 (E-Mail-Adresse nicht gefunden): x.
        if (code == 1) {
            String message = errorDescription + ": Code 1 (interner Fehler im Clientmodul): " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            String message = errorDescription + ": Code 400 (Fehler in den Eingangsdaten): " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            String message = errorDescription + ": Code 401 (Benutzer ist nicht authorisiert): " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            String message = errorDescription + ": Code 404 (E-Mail-Adresse nicht gefunden): " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        } else if (code == 408) {
            String message = errorDescription + ": Code 408 (Request Timeout): " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        } else if (code == 409) {
            String message = errorDescription + ": Code 409 (E-Mail-Adresse bereits vergeben): " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        } else if (code == 422) {
            String message = errorDescription + ": Code 422 (KIM-Version nicht unterstützt bzw. unbekannt): " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            String message = errorDescription + ": Code 500 (Internal Server Error): " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        } else if (code == 502) {
            String message = errorDescription + ": Code 502 (VZD nicht erreichbar bzw. liefert Fehler): " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        } else if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
            // Codes 0, 200 and 204 are success and stay untouched; any other unmatched code, such
            // as 403, gets only the numeric prefix.
            String message = errorDescription + ": Code " + code + ": " + responseErrorText;
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
        }
    }

    /**
     * Sperrt ein Benutzerkonto
     *
     * @param account Benutzerkonto, das gesperrt werden soll
     */
    public static void requestLockAccount(Account account, String requestTitle) {
        // The partner lock request carries only the username, and no password is asked for.
        LockRequest request = new LockRequest();
        request.setUsername(account.getUsername());

        // Worker typed with StandardResponse, the result of partnerLockAccount.
        SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {

            @Override
            protected StandardResponse doInBackground() throws Exception {
                // A missing API key comes back as code 10 and ends in the error branch below.
                return partnerLockAccount(request);
            }

            @Override
            protected void done() {
                firePropertyChange("RESULT", null, null);
                try {
                    StandardResponse response = get();
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Das Benutzerkonto konnte nicht gesperrt werden.");
                    } else if (response.getCode() != 0) {
                        // Partner flows treat every non-zero code as failure and show the HTML
                        // text built by the partner method.
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                response.getErrortext());
                    } else {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Das Benutzerkonto wurde gesperrt.");
                        // In der Datenbank wird aktualisierter Status zum Benutzerkonto-Datensatz geschrieben
                        account.setState("locked");
                        // The literal locked is written rather than account.getState(), but both
                        // are equal at this point.
                        String returnValue = AccountOverviewDialog.insertState(account.getIndex(), "locked");
                        if (returnValue == null || "".equals(returnValue)) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    "Beim Schreiben des Benutzerkontenstatus in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                        } else if (returnValue.startsWith("ERROR&&")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    returnValue.split("ERROR&&")[1]);
                        } else {
                            // Tabelle der Benutzerkonten wird neu eingelesen
                            AccountOverviewDialog.readAccountInformation();
                            AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                            AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", requestTitle, "Benutzerkonto wird gesperrt...");
        progressDialog.showDialog();
    }

    /**
     * Führt für einen Benutzer die Anfrage an die Partnerschnittstelle aus,
     * dessen Benutzerkonto zu sperren
     */
    public static StandardResponse partnerLockAccount(LockRequest lockRequest) {
        // Partner base URL and API key, as in partnerDeleteAccount.
        String serviceUrl = AccountOverviewDialog.getDgnKimManagementUrl();
        StandardResponse standardResponse = new StandardResponse();
        // Without an API key no request is sent and code 10 is returned.
        String xApiKey = AccountOverviewDialog.getDgnKimManagementApiKey();
        if (xApiKey == null || xApiKey.isEmpty()) {
            standardResponse.setCode(10);
            String message = "Fehler beim Sperren eines Benutzerkontos: API-Key nicht gefunden.";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
            return standardResponse;
        }
        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        // Uses PUT, not POST, on the lock segment of the partner URL.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("lock");
        Genson genson = new Genson();
        // The API key is sent in the Authorization header with X-API-KEY in front.
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", "X-API-KEY " + xApiKey)
                .header("Content-Type", "application/json; charset=utf-8")
                .put(RequestBody.create(genson.serialize(lockRequest), mediaTypeApplicationJson))
                .build();
        String responseString = "";

        Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);

        try (Response response = call.execute()) {
            if (response == null) {
                standardResponse.setCode(5);
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Sperren eines Benutzerkontos: Es wurde keine Antwort von der Partnerschnittstelle erhalten.</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                standardResponse.setCode(3);
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Sperren eines Benutzerkontos: Die Antwort konnte nicht verarbeitet werden.</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // The parsed response replaces the initial object; its code comes from the JSON body.
            standardResponse = genson.deserialize(responseBytes, StandardResponse.class);
            if (standardResponse == null) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(4);
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Sperren eines Benuterkontos: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (standardResponse.getCode() != 0) {
                // Any non-zero code gets an HTML text with the request URL; 0 keeps the server's
                // text.
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Sperren eines Benutzerkontos: Code " + standardResponse.getCode() + ": " + standardResponse.getErrortext() + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (IOException | JsonBindingException ex) {
            standardResponse.setCode(2);
            String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Sperren eines Benutzerkontos " + ex + "<br>" + responseString + "</html>";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return standardResponse;
    }

    /**
     * Entsperrt ein Benutzerkonto
     *
     * @param account Benutzerkonto, das entsperrt werden soll
     */
    public static void requestUnlockAccount(Account account, String requestTitle) {
        // The partner unlock request carries only the username.
        UnlockRequest request = new UnlockRequest();
        request.setUsername(account.getUsername());

        SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {

            @Override
            protected StandardResponse doInBackground() throws Exception {
                // partnerUnlockAccount reports a missing key as code 10, which done() shows as an
                // error.
                return partnerUnlockAccount(request);
            }

            @Override
            protected void done() {
                firePropertyChange("RESULT", null, null);
                try {
                    StandardResponse response = get();
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Das Benutzerkonto konnte nicht entsperrt werden.");
                    } else if (response.getCode() != 0) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                response.getErrortext());
                    } else {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                "Das Benutzerkonto wurde entsperrt.");
                        // In der Datenbank wird aktualisierter Status zum Benutzerkonto-Datensatz geschrieben
                        account.setState("registered");
                        // Unlocking writes registered, the same value used after re-registration
                        // and a move.
                        String returnValue = AccountOverviewDialog.insertState(account.getIndex(), "registered");
                        if (returnValue == null || "".equals(returnValue)) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    "Beim Schreiben des Benutzerkontenstatus in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                        } else if (returnValue.startsWith("ERROR&&")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", requestTitle,
                                    returnValue.split("ERROR&&")[1]);
                        } else {
                            // Tabelle der Benutzerkonten wird neu eingelesen
                            AccountOverviewDialog.readAccountInformation();
                            AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                            AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", requestTitle, "Benutzerkonto wird entsperrt...");
        progressDialog.showDialog();
    }

    /**
     * Führt für einen Benutzer die Anfrage an die Partnerschnittstelle aus,
     * dessen Benutzerkonto zu entsperren
     */
    public static StandardResponse partnerUnlockAccount(UnlockRequest unlockRequest) {
        // Partner base URL and API key; a missing key returns code 10 before any request.
        String serviceUrl = AccountOverviewDialog.getDgnKimManagementUrl();
        StandardResponse standardResponse = new StandardResponse();
        String xApiKey = AccountOverviewDialog.getDgnKimManagementApiKey();
        if (xApiKey == null || xApiKey.isEmpty()) {
            standardResponse.setCode(10);
            String message = "Fehler beim Entsperren eines Benutzerkontos: API-Key nicht gefunden.";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
            return standardResponse;
        }
        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
        // Uses PUT on the unlock segment, like the lock call.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("unlock");
        Genson genson = new Genson();
        // Same header layout as the other partner calls: API key in Authorization, JSON content
        // type.
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", "X-API-KEY " + xApiKey)
                .header("Content-Type", "application/json; charset=utf-8")
                .put(RequestBody.create(genson.serialize(unlockRequest), mediaTypeApplicationJson))
                .build();
        String responseString = "";

        Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);

        try (Response response = call.execute()) {
            if (response == null) {
                standardResponse.setCode(5);
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Entsperren eines Benutzerkontos: Es wurde keine Antwort von der Partnerschnittstelle erhalten.</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                standardResponse.setCode(3);
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Entsperren eines Benutzerkontos: Die Antwort konnte nicht verarbeitet werden.</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // The parsed response replaces the initial object; a null result falls into the code 4
            // branch.
            standardResponse = genson.deserialize(responseBytes, StandardResponse.class);

            if (standardResponse == null) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(4);
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Entsperren eines Benutzerkontos: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (standardResponse.getCode() != 0) {
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Entsperren eines Benutzerkontos: Code " + standardResponse.getCode() + ": " + standardResponse.getErrortext() + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (IOException | JsonBindingException ex) {
            standardResponse.setCode(2);
            // This catch builds its text from ex.getMessage() instead of the exception's full
            // string form used in the other partner methods.
            String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Entsperren eines Benutzerkontos:  " + ex.getMessage() + "<br>" + responseString + "</html>";
            standardResponse.setErrortext(message);
            // Only the exception message is logged here, not the composed HTML text.
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return standardResponse;
    }
}
