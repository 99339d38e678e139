/*
 * Offers a modal Swing dialog with three screens, each built by its own show method, plus static
 * helpers that call the connector's management REST interface over HTTPS on port 8500.
 * showComponents collects user name and password. It then either hands an update time to an M
 * function on the server, or runs a SwingWorker that logs in, performs the chosen requests with
 * the returned Authorization token and logs out again. Each static helper builds a URL under
 * rest/mgmt/ak, sends one request through the HTTP client from AccountOverviewDialog and folds the
 * outcome into a KonnektorResponse whose code is 0 on success. The fields renewPassword,
 * successful and schedule carry state between the worker, the time chooser and callers of
 * isSuccessful and getSchedule, so showTimeChooserDialog has to be confirmed on the same instance
 * before a PTV4Plus request can run.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.jidesoft.combobox.DateExComboBox;
import com.owlike.genson.Genson;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.konnektor.KonnektorResponse;
import de.dalredor.EVAClient.module.kim.admin.konnektor.KonnektorVersion;
import de.dalredor.EVAClient.module.kim.admin.konnektor.KsrInfo;
import de.dalredor.EVAClient.module.kim.admin.konnektor.LoginRequest;
import de.dalredor.EVAClient.module.kim.admin.konnektor.RenewPasswordRequest;
import de.dalredor.EVAClient.module.kim.admin.konnektor.UpdateInformationMgmt;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Diese Klasse stellt ein modales Dialogfenster dar, in dem verschiedene Möglichkeiten zum Ausführen von Anfragen
 * am Konnektor angeboten werden:
 * <ul>
 * <li>Abfragen der Seriennummer des Konnektors</li>
 * <li>Erstellen des Clientsystemzertifikats, serverseitiges Speichern auf den PRM-Eintrag TI/KONNEKTOR/eva.p12,
 * Auslesen des Gültigkeitsdatums und serverseitiges Speichern auf den PRM-Eintrag
 * TI/KONNEKTOR/clientsystemCertValidTo</li>
 * <li>Download des Zertifikats des Konnektors (Konnektorzertifikat), Speichern auf den PRM-Eintrag
 * TI/KONNEKTOR/konnektor.cer und Auslesen des Gültigkeitsdatums und serverseitiges Speichern auf den PRM-Eintrag
 * TI/KONNEKTOR/konnektorCertValidTo</li>
 * </ul>
 */
public class KonnektorDialog extends JDialog {

    /**
     * Flag, ob ein neues Passwort vergeben werden muss.
     */
    private boolean renewPassword;

    /**
     * Flag, ob die letzte Operation am Konnektor erfolgreich war.
     */
    private boolean successful;

    /**
     * Der geplante Zeitpunkt für ein Konnektor-Firmware-Update als Milliseconds seit dem Jahr 1970.
     */
    private long schedule;

    /**
     * Das Panel mit den Komponenten zur Eingabe von Benutzername, Passwort usw.
     */
    private JPanel formPanel;

    /**
     * Das Panel mit den Schaltflächen.
     */
    private JPanel buttonPanel;

    /**
     * The dialog is modal to the main frame, so the setVisible(true) call at the end of every show
     * method blocks its caller until dispose runs. Both panels start as empty panels, so the
     * fields are never null when showComponents or showUCIDialog remove them before building new
     * ones.
     */
    public KonnektorDialog() {
        super(KIM.evaClient.getMainFrame(), true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // renewPassword becomes true only after the connector answers a login with 403. schedule 0
        // means that no update time has been confirmed, which the PTV4Plus branch of
        // showComponents checks before doing anything.
        renewPassword = false;
        schedule = 0;
        formPanel = new JPanel();
        buttonPanel = new JPanel();
        setTitle("Anmeldung am Konnektor");
    }

    /**
     * Konstruiert das Dialogfenster mit den zur übergebenen Liste passenden Eingabefeldern.
     * 
     * @param requests eine <code>List</code> mit <code>String</code> für jede Anfrage am Konnektor:
     *        {@code PTV4Plus, Seriennummer des Konnektors abfragen, Clientsystemzertifikat am Konnektor erstellen, Konnektorzertifikat herunterladen}
     */
    public void showComponents(final List<String> requests) {
        // Removing both old panels lets one dialog instance be shown again. A second call then
        // replaces the previous form instead of adding a second panel into the same BorderLayout
        // region.
        remove(buttonPanel);
        remove(formPanel);

        // mit Skalierungsfaktor arbeiten
        final float skalierung = KIM.evaClient.getFontSizeFactor();
        // Input fields scale with the font factor, and the int cast truncates fractions. A factor
        // of 1.5 gives 375 by 45 pixels; a factor of 1.25 gives 312.5 and 37.5, stored as 312 by
        // 37.
        final Dimension inputDimension = new Dimension((int) (250 * skalierung), (int) (30 * skalierung));

        // Reset on every call so that isSuccessful reports only on requests started from this
        // form. The background worker sets it to true after each request that succeeded, and
        // nothing here sets it back to false afterwards.
        successful = false;

        final JLabel lblAnfragen = new JLabel("Anfragen:");
        // One label for each requested action. The labels are placed in the right-hand column
        // beside the single heading label in the left-hand column.
        final JLabel[] lblRequest = new JLabel[requests.size()];
        for (int i = 0; i < requests.size(); i++) {
            lblRequest[i] = new JLabel(requests.get(i));
        }

        final JLabel lblUsername = new JLabel("Benutzername:");
        final JTextField txfUsername = new JTextField();
        txfUsername.setPreferredSize(inputDimension);

        final JLabel lblPassword = new JLabel("Passwort:");
        final JPasswordField pwfPassword = new JPasswordField();
        pwfPassword.setPreferredSize(inputDimension);

        final JLabel lblNewPassword = new JLabel("neues Passwort:");
        // The two new-password rows start disabled. The worker's done() enables them only when the
        // login answered with code 403, and that same answer switches the next request to a
        // password renewal.
        lblNewPassword.setEnabled(false);
        final JPasswordField pwfNewPassword = new JPasswordField();
        pwfNewPassword.setPreferredSize(inputDimension);
        pwfNewPassword.setEnabled(false);

        final JLabel lblNewPassword2 = new JLabel("neues Passwort Bestätigung:");
        lblNewPassword2.setEnabled(false);
        final JPasswordField pwfNewPassword2 = new JPasswordField();
        pwfNewPassword2.setPreferredSize(inputDimension);
        pwfNewPassword2.setEnabled(false);

        formPanel = new JPanel();
        final GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        // Border and insets scale like the fields. With factor 1.0 the panel has a 5 pixel border
        // and every cell a 2 pixel gap on each side; with factor 2.0 these become 10 and 4.
        final int borderwidth = (int)(5 * skalierung);
        final EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);

        final int inset = (int)(2 * skalierung);
        final GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        constr.weightx = 1.0D;
        // weightx 1.0 and fill BOTH let both columns share extra width when the dialog is resized,
        // so the fields grow with it.
        constr.fill = GridBagConstraints.BOTH;

        // The heading shares row 0 with the first request label, because gridy reads row before
        // the post-increment. With three requests, the labels take rows 0 to 2 and row ends at 3,
        // the first row for the user-name pair.
        int row = 0;
        constr.gridx = 0;
        constr.gridy = row;
        // GridBagLayout stores a clone of the constraints on setConstraints and again on add. This
        // is why the single constr object can be changed and reused for every following cell.
        gridBag.setConstraints(lblAnfragen, constr);
        formPanel.add(lblAnfragen, constr);
        for (int i = 0; i < requests.size(); i++) {
            constr.gridx = 1;
            constr.gridy = row++;
            gridBag.setConstraints(lblRequest[i], constr);
            formPanel.add(lblRequest[i], constr);
        }

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblUsername, constr);
        formPanel.add(lblUsername, constr);

        // In each label and field pair only the field line post-increments row. The label
        // therefore sits in column 0 and the field in column 1 of the same row, and the next pair
        // moves down one row.
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfUsername, constr);
        formPanel.add(txfUsername, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblPassword, constr);
        formPanel.add(lblPassword, constr);

        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfPassword, constr);
        formPanel.add(pwfPassword, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblNewPassword, constr);
        formPanel.add(lblNewPassword, constr);

        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfNewPassword, constr);
        formPanel.add(pwfNewPassword, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblNewPassword2, constr);
        formPanel.add(lblNewPassword2, constr);

        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfNewPassword2, constr);
        formPanel.add(pwfNewPassword2, constr);

        // Start sits left of Cancel in the default FlowLayout of the button panel, because it is
        // added first.
        final JButton btnAbb = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        final JButton btnRequest = new JButton("Start", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        buttonPanel = new JPanel();
        buttonPanel.add(btnRequest);
        buttonPanel.add(btnAbb);

        // Cancel only disposes. Because the dialog is modal, this returns control to the caller of
        // showComponents with successful as the worker left it, false if no request succeeded.
        btnAbb.addActionListener(e -> dispose());

        // Enter on the focused Cancel button runs the same dispose as a click. The binding lives
        // in the button's focused input map and so applies only while Cancel has focus.
        btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbb.getActionMap().put("ENTER", new AbstractAction() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                dispose();
            }
        });

        btnRequest.addActionListener(e -> {
            // Checked before any other step, even while the new-password fields are disabled. Then
            // both fields are empty, Arrays.equals on two empty char arrays is true, and a plain
            // login passes this check.
            if (!Arrays.equals(pwfNewPassword.getPassword(), pwfNewPassword2.getPassword())) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                        "Passwort ändern",
                        "Die beiden neuen Passwörter müssen übereinstimmen.");
                // Focus goes back to the first new-password field so the user can retype both
                // entries. The dialog stays open and nothing is sent.
                pwfNewPassword.grabFocus();
                return;
            }

            // This branch does not contact the connector from Java. It hands user name, password
            // and the chosen time to an M function on the server, shows its answer and returns
            // without starting the worker.
            if (requests.contains("PTV4Plus")) {
                // schedule is set only by showTimeChooserDialog on this same instance after the
                // user confirmed a future time. 0 means that dialog was cancelled or never shown.
                if (getSchedule() == 0) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                            "Anfrage am Konnektor", "Der Zeitpunkt des Updates ist nicht gesetzt.");
                    return;
                }
                // The M call runs synchronously on the event thread, so the dialog waits until the
                // function answers. A user name a"b is sent as a""b inside the M string literal.
                // The user name is trimmed, the password is not, and the schedule is appended
                // unquoted as a number of milliseconds.
                try {
                    // Anführungszeichen in M-Strings werden verdoppelt
                    final String rval = KIM.evaConnector.executeCommand(KIM.uci,
                            "W $$startKonnektorUpdate^TIREST(\"4.10.1\",\""
                            + txfUsername.getText().trim().replace("\"", "\"\"") + "\",\""
                            + new String(pwfPassword.getPassword()).replace("\"", "\"\"") + "\"," + getSchedule()
                            + ",1,0,0)");
                    // The string returned by the M function is shown unchanged as the message
                    // text.
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                            "Anfrage am Konnektor", rval);
                } catch (RemoteException | MumpsExecuteException ex) {
                    // Remote and M errors both end in the same general message. The exception
                    // itself is not shown, and this branch does not log it.
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
                            0, "KIM", "Anfrage am Konnektor",
                            "Bei der Ausführung eines M-Befehls ist ein Fehler aufgetreten.");
                }

                // The dialog closes after both outcomes. successful is not touched on this path,
                // so isSuccessful stays false after a PTV4Plus request.
                dispose();
                return;
            }

            // Login and requests run on a worker thread so that the event thread can show the
            // progress dialog. The result is handed back through get() in done(), which runs on
            // the event thread again.
            final SwingWorker<KonnektorResponse, Void> swingWorker = new SwingWorker<KonnektorResponse, Void>() {
                @Override
                protected KonnektorResponse doInBackground() throws Exception {
                    LoginRequest loginRequest;
                    // renewPassword decides the request body. After a 403, the same Start button
                    // sends a RenewPasswordRequest that carries the old password plus the new one
                    // from the first new-password field.
                    if (!renewPassword) {
                        loginRequest = new LoginRequest();
                        loginRequest.setUsername(txfUsername.getText().trim());
                        loginRequest.setPassword(new String(pwfPassword.getPassword()));
                    } else {
                        loginRequest = new RenewPasswordRequest();
                        loginRequest.setUsername(txfUsername.getText().trim());
                        loginRequest.setPassword(new String(pwfPassword.getPassword()));
                        ((RenewPasswordRequest) loginRequest).setNewPassword(new String(pwfNewPassword.getPassword()));
                    }
                    // Every later request needs the token returned here. Each path below that
                    // received a token calls doKonnektorLogout before it returns, whether the
                    // requests succeeded or failed.
                    final KonnektorResponse loginResponse = doKonnektorLogin(loginRequest);

                    // Authorisierungs-Token wurde vom Konnektor uebermittelt
                    if (loginResponse != null && loginResponse.getCode() == 0) {
                        // After a login with code 0, getResult holds the Authorization header
                        // value, not a message. It is passed unchanged as the header of all
                        // following requests.
                        final String authorization = loginResponse.getResult();

                        // The response starts blank so that a later step can set code 0 on it even
                        // when the serial-number request was not chosen. The HTML gathered in
                        // sbResult replaces its result at the end.
                        KonnektorResponse response = new KonnektorResponse();
                        final StringBuilder sbResult = new StringBuilder("<html>");
                        if (requests.contains("Seriennummer des Konnektors abfragen")) {
                            // The serial-number step runs first when chosen. On any failure it
                            // returns code 1 with advice to enter the serial number by hand, and
                            // the certificate steps are skipped.
                            response = requestKonnektorVersion(authorization);
                            if (response == null || response.getCode() != 0) {
                                response = new KonnektorResponse();
                                response.setCode(1);
                                response.setResult("<html>Die Seriennummer konnte nicht abgefragt werden.<br>"
                                        + "Bitte geben Sie beim Erstellen von Benutzerkonten die Seriennummer von Hand ein.</html>");
                                doKonnektorLogout(authorization);
                                return response;
                            }
                            // insertKonnektorSerialNumber receives the 'serial&&firmware' string.
                            // A result such as ERROR&&xyz is turned into code 10 with the text
                            // xyz, and the request ends after logout.
                            final String insertSerial = AccountOverviewDialog
                                    .insertKonnektorSerialNumber(response.getResult());
                            if (insertSerial.startsWith("ERROR&&")) {
                                response.setCode(10);
                                response.setResult(insertSerial.split("ERROR&&")[1]);
                                doKonnektorLogout(authorization);
                                return response;
                            } else {
                                // The same response object is reused. Its result still holds the
                                // connector's 'serial&&firmware' string, which the next line
                                // splits for the message.
                                response.setCode(0);
                                // 'SN1&&4.2' splits into SN1 and 4.2 and produces two message
                                // lines. A result with nothing after && gives one element, because
                                // split drops trailing empty strings, so only the serial line is
                                // added.
                                final String[] resultSplit = response.getResult().split("&&");
                                sbResult.append("Die Seriennummer des Konnektors ").append(resultSplit[0])
                                        .append(" wurde in die Datenbank geschrieben<br>");
                                // Firmware-Version, falls vorhanden
                                if (resultSplit.length > 1) {
                                    sbResult.append("Die Firmware-Version des Konnektors ").append(resultSplit[1])
                                            .append(" wurde in die Datenbank geschrieben<br>");
                                }

                                successful = true;
                            }
                        }

                        // A failed certificate step returns that helper's own response, so its
                        // code and text reach done() unchanged. Lines already gathered in sbResult
                        // for the serial number are then not shown, although that step succeeded
                        // and set successful.
                        if (requests.contains("Clientsystemzertifikat am Konnektor erstellen")) {
                            final KonnektorResponse generateCertResponse = generateClientSystemCertificate(
                                    authorization);
                            if (generateCertResponse == null
                                    || generateCertResponse.getCode() != 0) {
                                doKonnektorLogout(authorization);
                                return generateCertResponse;
                            } else {
                                // Setting code 0 here matters when no serial request ran, because
                                // the blank response was created without any code being set.
                                response.setCode(0);
                                sbResult.append("Das Clientsystemzertifikat wurde gespeichert unter ")
                                        .append(AccountOverviewDialog.getCertDirectoryName())
                                        .append(AccountOverviewDialog.getClientsystemCertFilename())
                                        .append("<br>");

                                successful = true;
                            }
                        }

                        // The connector certificate is handled last. As with the client
                        // certificate, a failure returns the helper's response, and earlier
                        // successes show only through the successful flag.
                        if (requests.contains("Konnektorzertifikat herunterladen")) {
                            final KonnektorResponse downloadResponse = downloadKonnektorCertificate(authorization);
                            if (downloadResponse == null
                                    || downloadResponse.getCode() != 0) {
                                doKonnektorLogout(authorization);
                                return downloadResponse;
                            } else {
                                response.setCode(0);
                                sbResult.append("Das Konnektorzertifikat wurde gespeichert unter ")
                                        .append(AccountOverviewDialog.getCertDirectoryName())
                                        .append(AccountOverviewDialog.getKonnektorCertFilename());

                                successful = true;
                            }
                        }

                        // The logout result is not checked. A failure there is logged inside
                        // doKonnektorLogout but does not change the outcome reported to the user.
                        doKonnektorLogout(authorization);

                        // The collected lines are closed into one HTML string so the message
                        // dialog renders the br separators as line breaks.
                        sbResult.append("</html>");
                        response.setResult(sbResult.toString());

                        return response;
                    }

                    // A failed login is passed on unchanged, so done() can see code 403 and switch
                    // the form to password renewal.
                    return loginResponse;
                }

                @Override
                protected void done() {
                    // Fires a RESULT property change on the worker before the outcome is shown, so
                    // listeners registered on the worker learn that it has finished.
                    firePropertyChange("RESULT", null, null);

                    KonnektorResponse response = null;
                    try {
                        // get() returns at once here, because done() runs only after
                        // doInBackground has finished. An exception from doInBackground arrives as
                        // ExecutionException and is only logged, so the user then sees no message.
                        response = get();

                        if (response == null) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null,
                                    null, 0, "KIM", "Anfrage am Konnektor", "Es ist ein unerwarteter Fehler aufgetreten.");
                        } else {
                            // 403 is the only code that enables the new-password fields and keeps
                            // the dialog open for renewal. Other non-zero codes show their text
                            // and also keep the dialog open for another try, while code 0 shows
                            // the collected HTML and closes the dialog.
                            if (response.getCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                                renewPassword = true;

                                lblNewPassword.setEnabled(true);
                                pwfNewPassword.setEnabled(true);
                                lblNewPassword2.setEnabled(true);
                                pwfNewPassword2.setEnabled(true);
                                pwfNewPassword.grabFocus();
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null,
                                        null, 0, "KIM", "Anfrage am Konnektor", response.getResult());
                            } else if (response.getCode() != 0) {
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null,
                                        null, 0, "KIM", "Anfrage am Konnektor", response.getResult());
                            } else {
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null,
                                        null, 0, "KIM", "Anfrage am Konnektor", response.getResult());
                                dispose();
                            }
                        }
                    } catch (InterruptedException | ExecutionException e1) {
                        KIM.logger.log(Level.SEVERE, e1.getMessage(), e1);
                    }
                }
            };
            // The worker is handed to ProgressDialog together with the waiting text. The listener
            // itself ends after showDialog returns.
            final ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker,
                    KIM.evaClient.getMainFrame(), null,
                    false, null, true, "KIM", "Anfrage am Konnektor",
                    "Die Anfrage wird bearbeitet...");
            progressDialog.showDialog();
        });

        // Enter on the focused Start button runs the same code as a click, including the password
        // comparison and the schedule check.
        btnRequest.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnRequest.getActionMap().put("ENTER", new AbstractAction() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Index 0 is the Start handler, the only listener this method adds to btnRequest.
                // It is called directly with the key event.
                btnRequest.getActionListeners()[0].actionPerformed(e);
            }
        });

        // Enter in the password field also starts the request, so the user can submit without
        // leaving the keyboard.
        pwfPassword.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        pwfPassword.getActionMap().put("ENTER", new AbstractAction() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                btnRequest.getActionListeners()[0].actionPerformed(e);
            }
        });

        // Dialog bauen
        setLayout(new BorderLayout());

        // Form in the centre, buttons below. pack then sizes the dialog from the preferred sizes,
        // including the scaled field sizes set above.
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        pack();

        setLocationRelativeTo(KIM.evaClient.getMainFrame());

        // Because the dialog is modal, this call returns only after dispose. The caller can then
        // read isSuccessful to learn whether any request went through.
        setVisible(true);
    }

    /**
     * Zeigt ein Dialogfenster zur Auswahl weiterer UCIs an, in welche die in der aktuellen UCI eingetragenen
     * Informationen zum Konnektor übertragen werden.
     * 
     * @param requests eine <code>List</code> mit <code>String</code> für jede Anfrage am Konnektor:
     *        {@code Seriennummer des Konnektors abfragen, Konnektorzertifikat herunterladen}
     * @param listUCI eine <code>List</code> mit <code>String</code> für jede UCI
     */
    public void showUCIDialog(final List<String> requests, final List<String> listUCI) {
        // Copies connector values already stored in the current UCI into other UCIs the user
        // ticks. The requests list decides which values are copied: the serial number and
        // firmware, the connector certificate, or both.
        remove(buttonPanel);
        remove(formPanel);

        final List<String> listOtherUCI = new ArrayList<>(listUCI.size() - 1);
        // kubez is read once and only decides whether the check boxes start ticked.
        final String kubez = AccountOverviewDialog.getKubez();
        // Every entry that differs from KIM.uci is offered, and duplicates in listUCI appear as
        // separate check boxes. If no other UCI remains, the method returns before anything is
        // shown.
        for (final String uci : listUCI) {
            if (!KIM.uci.equals(uci)) {
                listOtherUCI.add(uci);
            }
        }
        if (listOtherUCI.isEmpty()) {
            return;
        }

        // mit Skalierungsfaktor arbeiten
        final float skalierung = KIM.evaClient.getFontSizeFactor();

        final JLabel lblFrage = new JLabel("In welche weiteren UCIs wollen Sie die eingetragenen Informationen übertragen?");
        final JCheckBox[] chbUCI = new JCheckBox[listOtherUCI.size()];
        for (int i = 0; i < chbUCI.length; i++) {
            chbUCI[i] = new JCheckBox(listOtherUCI.get(i));
            // Vorauswahl aller UCIs, außer bei diesem Kundenkürzel
            if (!"ABASTU".equals(kubez)) {
                // Boxes start ticked unless kubez equals the customer code compared above. For
                // that code, the user has to tick each target UCI.
                chbUCI[i].setSelected(true);
            }
        }

        formPanel = new JPanel();
        final GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        final int borderwidth = (int)(5 * skalierung);
        final EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);

        final int inset = (int)(2 * skalierung);
        final GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        constr.weightx = 1.0D;
        constr.fill = GridBagConstraints.BOTH;

        // Here every component uses column 0 and its own row: the question in row 0 and check box
        // i in row i+1.
        int row = 0;
        constr.gridx = 0;
        constr.gridy = row++;
        gridBag.setConstraints(lblFrage, constr);
        formPanel.add(lblFrage, constr);
        for (int i = 0; i < chbUCI.length; i++) {
            constr.gridy = row++;
            gridBag.setConstraints(chbUCI[i], constr);
            formPanel.add(chbUCI[i], constr);
        }

        final JButton btnAbb = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        final JButton btnOk = new JButton("OK", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        buttonPanel = new JPanel();
        buttonPanel.add(btnOk);
        buttonPanel.add(btnAbb);

        btnAbb.addActionListener(e -> dispose());

        // Enter on a focused Cancel button closes the dialog just as a click would.
        btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbb.getActionMap().put("ENTER", new AbstractAction() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                dispose();
            }
        });

        // Each ticked UCI gets one M command per value. The command runs in KIM.uci and writes
        // into the target UCI through the global reference built with $$UCI^OS. $G yields an empty
        // string for a missing source node, so the target is then set to empty.
        btnOk.addActionListener(e -> {
            // Seriennummer und Firmware-Version in die ausgewählten UCIs übertragen
            if (requests.contains("Seriennummer des Konnektors abfragen")) {
                for (int j = 0; j < listOtherUCI.size(); j++) {
                    // angeklickt?
                    if (chbUCI[j].isSelected()) {
                        try {
                            // Check box j belongs to listOtherUCI entry j, because both were
                            // filled in the same order. The index connects the ticked box to the
                            // UCI name.
                            KIM.evaConnector.executeCommand(KIM.uci, "S ^Ä$$UCI^OS(\"" + listOtherUCI.get(j)
                                    + "\")ÜPRM(\"TI\",\"KONNEKTOR\",\"SN\")=$G(^PRM(\"TI\",\"KONNEKTOR\",\"SN\"))");
                            KIM.evaConnector.executeCommand(KIM.uci, "S ^Ä$$UCI^OS(\"" + listOtherUCI.get(j)
                                    + "\")ÜPRM(\"TI\",\"KONNEKTOR\",\"FirmwareVersion\")"
                                    + "=$G(^PRM(\"TI\",\"KONNEKTOR\",\"FirmwareVersion\"))");
                        } catch (RemoteException | MumpsExecuteException ex) {
                            // A failure in one UCI is shown and logged, and the loop goes on with
                            // the next UCI. Both writes for a UCI share one try, so a failed first
                            // write skips the firmware write for that UCI.
                            final String message = "Beim Schreiben in UCI " + listOtherUCI.get(j)
                            + " ist ein Fehler aufgetreten.";
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
                                    0, "KIM", "Anfrage am Konnektor", message);
                            KIM.logger.log(Level.SEVERE, message, ex);
                        }
                    }
                }
            }
            // Konnektorzertifikat und dessen Gültigkeitsdatum in die ausgewählten UCIs übertragen
            if (requests.contains("Konnektorzertifikat herunterladen")) {
                for (int j = 0; j < listOtherUCI.size(); j++) {
                    // angeklickt?
                    if (chbUCI[j].isSelected()) {
                        try {
                            // The target certificate node is killed first and then merged from the
                            // source, so the target tree becomes a copy without leftovers of an
                            // older certificate. The validity date is copied with $G like the
                            // serial number.
                            KIM.evaConnector.executeCommand(KIM.uci,
                                    "K ^Ä$$UCI^OS(\"" + listOtherUCI.get(j)
                                    + "\")ÜPRM(\"TI\",\"KONNEKTOR\",\"konnektor.cer\")");
                            KIM.evaConnector.executeCommand(KIM.uci,
                                    "M ^Ä$$UCI^OS(\"" + listOtherUCI.get(j)
                                    + "\")ÜPRM(\"TI\",\"KONNEKTOR\",\"konnektor.cer\")"
                                    + "=^PRM(\"TI\",\"KONNEKTOR\",\"konnektor.cer\")");
                            KIM.evaConnector.executeCommand(KIM.uci,
                                    "S ^Ä$$UCI^OS(\"" + listOtherUCI.get(j)
                                    + "\")ÜPRM(\"TI\",\"KONNEKTOR\",\"konnektorCertValidTo\")"
                                    + "=$G(^PRM(\"TI\",\"KONNEKTOR\",\"konnektorCertValidTo\"))");
                        } catch (RemoteException | MumpsExecuteException ex) {
                            // Each failure is reported in its own message dialog. With several
                            // failing UCIs, the user has to confirm one dialog per UCI.
                            final String message = "Beim Schreiben in UCI " + listOtherUCI.get(j)
                            + " ist ein Fehler aufgetreten.";
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
                                    0, "KIM", "Anfrage am Konnektor", message);
                            KIM.logger.log(Level.SEVERE, message, ex);
                        }
                    }
                }
            }

            // The dialog closes after both loops, whatever happened to single writes, because
            // errors were already reported one by one.
            dispose();
        });

        btnOk.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnOk.getActionMap().put("ENTER", new AbstractAction() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Index 0 is the OK handler, the only listener this method adds to btnOk, so Enter
                // on OK runs the same copying.
                btnOk.getActionListeners()[0].actionPerformed(e);
            }
        });

        // Dialog bauen
        setLayout(new BorderLayout());

        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        pack();

        setLocationRelativeTo(KIM.evaClient.getMainFrame());

        setVisible(true);
    }

    /**
     * Zeigt ein Dialogfenster zum Auswählen des Zeitpunkts für das Firmware-Update an. Der dort ausgewählte
     * Zeitpunkt kann mit {@link #getSchedule()} abgefragt werden.
     */
    public void showTimeChooserDialog() {
        // Sets schedule only when the user confirms a future time. Cancel leaves it at its
        // previous value, which is 0 on a new dialog.
        setTitle("Konnektor-Firmware-Update");

        // mit Skalierungsfaktor arbeiten
        final float skalierung = KIM.evaClient.getFontSizeFactor();

        final JLabel lblFrage = new JLabel(
                "<html>Für Ihren Konnektor ist ein Firmware-Update verfügbar.<br>Wann soll dieses Update eingespielt werden?</html>");

        final DateExComboBox cmbUpdate = new DateExComboBox();
        cmbUpdate.setTimeDisplayed(true);
        // Shows the time as well as the date, formatted with the default date-time style of the
        // platform locale.
        cmbUpdate.setFormat(DateFormat.getDateTimeInstance());

        final int hourUpdate = 22;
        final int minuteUpdate = 0;
        final Calendar calPreselected = new GregorianCalendar();
        final int hourNow = calPreselected.get(Calendar.HOUR_OF_DAY);
        final int minuteNow = calPreselected.get(Calendar.MINUTE);
        // Preselects today at 22:00 if that is still ahead. At 14:37:20 the difference is
        // (22-14)*60+0-37 = 443 minutes; adding them gives 22:00:20, and subtracting 20 seconds
        // gives 22:00:00, with milliseconds left as they were. At 22:15 the difference is -15, and
        // at 22:00 it is 0; in both cases the current time is kept.
        final int minuteDiff = (hourUpdate - hourNow) * 60 + minuteUpdate - minuteNow;
        if (minuteDiff > 0) {
            // Minutendifferenz zur eingestellten Updatezeit addieren
            calPreselected.add(Calendar.MINUTE, minuteDiff);
            // Sekunden auf 0 setzen
            calPreselected.add(Calendar.SECOND, -calPreselected.get(Calendar.SECOND));
        }
        // The combo box starts with this value, but the user may pick any date and time.
        cmbUpdate.setCalendar(calPreselected);

        formPanel = new JPanel();
        final GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        final int borderwidth = (int)(5 * skalierung);
        final EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);

        final int inset = (int)(2 * skalierung);
        final GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        constr.weightx = 1.0D;
        constr.fill = GridBagConstraints.BOTH;

        // Question in row 0 and the date combo box in row 1, both in column 0.
        int row = 0;
        constr.gridx = 0;
        constr.gridy = row++;
        gridBag.setConstraints(lblFrage, constr);
        formPanel.add(lblFrage, constr);
        constr.gridy = row++;
        gridBag.setConstraints(cmbUpdate, constr);
        formPanel.add(cmbUpdate, constr);

        final JButton btnAbb = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        final JButton btnOk = new JButton("OK", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        buttonPanel = new JPanel();
        buttonPanel.add(btnOk);
        buttonPanel.add(btnAbb);

        btnAbb.addActionListener(e -> dispose());

        btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbb.getActionMap().put("ENTER", new AbstractAction() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                dispose();
            }
        });

        // Validates the picked value before storing it. A null calendar or a time before now shows
        // a message and keeps the dialog open.
        btnOk.addActionListener(e -> {
            final Calendar calSelected = cmbUpdate.getCalendar();
            if (calSelected == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Konnektor-Update", "Bitte wählen Sie ein gültiges Datum aus.");
                return;
            }
            final Calendar calNow = new GregorianCalendar();
            // When the preselection fell back to the current time, that moment is already past
            // when OK is pressed, so the user has to choose a later time.
            if (calSelected.before(calNow)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Konnektor-Update", "Bitte geben Sie kein Datum in der Vergangenheit an.");
                return;
            }

            // Update-Zeitpunkt in Miliseconds seit 1.1.1970
            schedule = cmbUpdate.getCalendar().getTimeInMillis();

            // Closing ends the modal setVisible call, and the caller can then read the stored
            // value through getSchedule.
            dispose();
        });

        // Dialog bauen
        setLayout(new BorderLayout());

        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        pack();

        setLocationRelativeTo(KIM.evaClient.getMainFrame());

        setVisible(true);
    }

    /**
     * Sendet die Login-Anfrage an den hier eingestellten Konnektor und meldet den Anwender an.
     * 
     * @param loginRequest der Anfrage-Body, welcher der Methode über ein {@link LoginRequest} -Objekt oder einem
     *        <code>RenewPasswordRequest</code> -Objekt übergeben wird.
     * @return ein KonnektorResponse-Objekt mit dem <code>Authorization</code>-Token, welches in folgenden Anfragen
     *         benutzt werden muss, sowie einem Return Code.
     */
    public static KonnektorResponse doKonnektorLogin(final LoginRequest loginRequest) {
        // Every helper addresses the connector at the IP from AccountOverviewDialog on port 8500
        // under rest/mgmt/ak. Here the path is konten/login, and the request body carries the
        // credentials.
        final String serviceUrl = "https://" + AccountOverviewDialog.getKonnektorIP() + ":8500";

        final MediaType mediaTypeApplicationJson = MediaType
                .parse("application/json; charset=utf-8");

        final HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl)
                .newBuilder()
                .addPathSegment("rest")
                .addPathSegment("mgmt")
                .addPathSegment("ak")
                .addPathSegment("konten")
                .addPathSegment("login");

        final Genson genson = new Genson();
        // The request object is serialized by Genson and posted as JSON with utf-8. For a
        // RenewPasswordRequest, the same POST goes to the same login path.
        final Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(RequestBody.create(genson.serialize(loginRequest), mediaTypeApplicationJson))
                .build();

        // All helpers take their client from getDummyHttpClient, so connection settings for the
        // connector are decided there and not in this dialog.
        final Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);

        KonnektorResponse konnektorResponse = new KonnektorResponse();
        // try-with-resources closes the response, and with it the connection, on every return
        // inside the block.
        try (Response response = call.execute()) {
            if (response == null) {
                konnektorResponse.setCode(5);
                final String message = "Fehler beim Login am Konnektor: Es wurde keine Antwort vom Konnektor erhalten.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final int statusCode = response.code();
            // Success arrives as 204 without a body, and the token comes from the Authorization
            // response header. The codes map as follows: token present gives 0, 204 without token
            // gives 4, 400 gives 400, 403 gives 403, and any other status gives the status itself.
            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                final String authorization = response.header("Authorization");
                if (authorization == null) {
                    konnektorResponse.setCode(4);
                    final String message = "Fehler beim Login am Konnektor: Das Authorisierungs-Token wurde nicht erhalten.";
                    konnektorResponse.setResult(message);
                    KIM.logger.log(Level.SEVERE, message);
                } else {
                    konnektorResponse.setCode(0);
                    konnektorResponse.setResult(authorization);
                }
            } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                konnektorResponse.setCode(400);
                final String message = "Fehler beim Login am Konnektor: Statuscode 400: Bad Request (z.B. falscher Benutzername oder Passwort).";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // 403 is not logged as an error. Its HTML text asks for a new password, and
                // showComponents reacts by enabling the renewal fields.
                konnektorResponse.setCode(403);
                konnektorResponse.setResult(
                        "<html>Anmeldung erfolgreich, aber es muss ein neues Passwort gemäß den Passwortrichtlinien vergeben werden.<br>"
                                + "Die letzten drei Passwörter können nicht benutzt werden.</html>");
            } else {
                konnektorResponse.setCode(statusCode);
                final String message = "Fehler beim Login am Konnektor: Statuscode " + statusCode;
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            }

            return konnektorResponse;
        } catch (final IOException ex) {
            // An IOException, such as a failed connection or a timeout, becomes code 2, with the
            // exception text wrapped in HTML for the message dialog.
            konnektorResponse.setCode(2);
            final String message = "<html>Fehler beim Login am Konnektor: " + ex + "</html>";
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        // Reached only through the catch block, because every path in the try returns on its own.
        return konnektorResponse;
    }

    /**
     * Ruft vom Konnektor die Seriennummer und die Firmware-Version ab. Wenn die Antwort erfolgreich war, ist
     * im KonnektorResponse-Objekt in {@link KonnektorResponse#getResult()} die Seriennummer und die
     * Firmware-Version des Konnektors, getrennt durch "&amp;&amp;", enthalten.
     * 
     * @param authorization der Authorisierungs-Token.
     * @return ein KonnektorResponse-Objekt mit der Seriennummer und der Firmware-Version des Konnektors sowie den Return
     *         Code.
     */
    public static KonnektorResponse requestKonnektorVersion(final String authorization) {
        // Sends a GET, the default of Request.Builder, to dienste/status/version. The token from
        // doKonnektorLogin goes into the Authorization header.
        final String serviceUrl = "https://" + AccountOverviewDialog.getKonnektorIP() + ":8500";

        final HttpUrl.Builder versionHttpUrlBuilder = HttpUrl.get(serviceUrl)
                .newBuilder()
                .addPathSegment("rest")
                .addPathSegment("mgmt")
                .addPathSegment("ak")
                .addPathSegment("dienste")
                .addPathSegment("status")
                .addPathSegment("version");

        final Request request = new Request.Builder()
                .url(versionHttpUrlBuilder.build())
                .header("Authorization", authorization)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build();

        final Genson genson = new Genson();
        // Stays empty until the body has been read. It is put into the error text only in the
        // catch block.
        String responseString = "";
        final Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);
        KonnektorResponse konnektorResponse = new KonnektorResponse();
        try (Response response = call.execute()) {
            if (response == null) {
                konnektorResponse.setCode(5);
                final String message = "Fehler bei der Abfrage der Seriennummer: Es wurde keine Antwort vom Konnektor erhalten.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            // Any non-2xx status is returned as the code itself, such as 401 or 500. Callers only
            // compare the code with 0.
            if (!response.isSuccessful()) {
                konnektorResponse.setCode(response.code());
                final String message = "Fehler bei der Abfrage der Seriennummer: Statuscode " + response.code();
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final ResponseBody responseBody = response.body();
            if (responseBody != null) {

                // The body is read once into bytes, which are used both for Genson and for the
                // readable copy in error texts. new String uses the platform's default charset.
                final byte[] responseBytes = responseBody.byteString().toByteArray();
                responseString = new String(responseBytes);

                // Genson maps the JSON to KonnektorVersion, and success returns
                // 'serial&&fwVersion'. A null field is concatenated as the text null, so a missing
                // firmware version gives 'SN1&&null'.
                final KonnektorVersion konnektorVersion = genson.deserialize(responseBytes, KonnektorVersion.class);
                if (konnektorVersion == null) {
                    konnektorResponse = new KonnektorResponse();
                    konnektorResponse.setCode(4);
                    final String message = "<html>Fehler bei der Abfrage der Seriennummer: Die Antwort konnte nicht deserialisiert werden:<br>"
                            + responseString + "</html>";
                    konnektorResponse.setResult(message);
                    KIM.logger.log(Level.SEVERE, message);
                } else {
                    konnektorResponse.setCode(0);
                    konnektorResponse.setResult(
                            konnektorVersion.getSerialNumber() + "&&" + konnektorVersion.getFwVersion());
                }
            } else {
                // Code 3 marks a successful status without a body. This is distinct from code 4, a
                // body that Genson turned into null.
                konnektorResponse.setCode(3);
                final String message = "Fehler bei der Abfrage der Seriennummer: Die Antwort hat keinen ResponseBody.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            }

            return konnektorResponse;
        } catch (final IOException ex) {
            konnektorResponse.setCode(2);
            // responseString holds the body only if the failure came after it was read; otherwise
            // the HTML ends with an empty line.
            final String message = "<html>Fehler bei der Abfrage der Seriennummer: " + ex + "<br>"
                    + responseString + "</html>";
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return konnektorResponse;
    }

    /**
     * Sendet die Clientsystemzertifikat-Anfrage an den hier eingestellten Konnektor, speichert die Antwort des
     * Konnektors in der Datei, welche von {@link AccountOverviewDialog#getCertDirectoryName()} +
     * {@link AccountOverviewDialog#getClientsystemCertFilename()} angegeben wird und in der Datenbank in
     * TI/KONNEKTOR/eva.p12.
     * 
     * @param authorization der Authorisierungs-Token.
     * @return ein KonnektorResponse-Objekt mit dem Return Code.
     */
    public static KonnektorResponse generateClientSystemCertificate(final String authorization) {
        // The result is built up step by step, and each failing step returns at once with its own
        // code: 11 backup, 5 no response, HTTP status, 4 global write, 5 key store, 6 date write,
        // 3 no body, 2 IO.
        KonnektorResponse konnektorResponse = new KonnektorResponse();

        AccountOverviewDialog.getKubez();

        final String filename = AccountOverviewDialog.getCertDirectoryName()
                + AccountOverviewDialog.getClientsystemCertFilename();
        // createBackupFile runs before the connector is contacted. If it reports ERROR&&, the
        // method returns code 11 and sends no request.
        String returnString = AccountOverviewDialog.createBackupFile(filename);
        if (returnString.startsWith("ERROR&&")) {
            konnektorResponse.setCode(11);
            final String message = returnString.split("ERROR&&")[1];
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message);
            return konnektorResponse;
        }

        final String serviceUrl = "https://" + AccountOverviewDialog.getKonnektorIP() + ":8500";

        // The key store PIN from AccountOverviewDialog goes into the query parameter password,
        // which addQueryParameter percent-encodes. The fixed segment EVA names the client system
        // in the path.
        final HttpUrl.Builder versionHttpUrlBuilder = HttpUrl.get(serviceUrl)
                .newBuilder()
                .addPathSegment("rest")
                .addPathSegment("mgmt")
                .addPathSegment("ak")
                .addPathSegment("dienste")
                .addPathSegment("zertifikate")
                .addPathSegment("clientsysteme")
                .addPathSegment("EVA")
                .addQueryParameter("password", AccountOverviewDialog.getClientsystemCertPin());
        // Explicit GET, and the response body is taken as the bytes of the p12 file itself.
        final Request request = new Request.Builder()
                .url(versionHttpUrlBuilder.build())
                .header("Authorization", authorization)
                .header("Content-Type", "application/json")
                .get()
                .build();

        String responseString = "";

        final Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);
        try (Response response = call.execute()) {
            if (response == null) {
                konnektorResponse.setCode(5);
                final String message = "Fehler beim Erstellen des Clientsystem-Zertifikats: Es wurde keine Antwort vom Konnektor erhalten.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            if (!response.isSuccessful()) {
                konnektorResponse.setCode(response.code());
                final String message = "Fehler beim Erstellen des Clientsystem-Zertifikats: Statuscode " + response.code();
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final ResponseBody responseBody = response.body();
            if (responseBody != null) {
                final byte[] responseBytes = responseBody.byteString().toByteArray();
                // Kept as text only for the catch block, so an IO error after this point can show
                // what the connector sent.
                responseString = new String(responseBytes);

                // p12-Datei erstellen
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename))) {
                    // FileOutputStream truncates an existing file, so the new bytes replace the
                    // previous certificate file on disk.
                    bos.write(responseBytes);
                    bos.flush();
                }

                // p12-Datei in MUMPS-Global schreiben
                final String[] mumpsIndices = new String[] { "TI", "KONNEKTOR", "eva.p12" };
                // writeFileToGlobal reads the file just written and stores it under
                // TI/KONNEKTOR/eva.p12. An ERROR&& answer ends the method with code 4, while the
                // new file stays on disk.
                returnString = AccountOverviewDialog.writeFileToGlobal(filename, mumpsIndices);
                if (returnString.startsWith("ERROR&&")) {
                    konnektorResponse.setCode(4);
                    final String message = returnString.split("ERROR&&")[1];
                    konnektorResponse.setResult(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return konnektorResponse;
                }

                // Gültigkeitsdatum je Alias in MUMPS-Global schreiben
                final Map<String, String> validToMap = AccountOverviewDialog.getValidToFromKeyStoreFile(filename,
                        AccountOverviewDialog.getClientsystemCertPin().toCharArray());
                // getValidToFromKeyStoreFile opens the file with the same PIN and returns a map.
                // The key ERROR carries an error text, which ends with code 5, and WITHOUTDATE
                // carries the aliases that have no expiry date.
                if (validToMap.containsKey("ERROR")) {
                    konnektorResponse.setCode(5);
                    final String message = validToMap.get("ERROR");
                    konnektorResponse.setResult(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return konnektorResponse;
                }

                // Each key gets its own subscript under clientsystemCertValidTo, and null values
                // are skipped. The loop walks every key, so a WITHOUTDATE entry is written like an
                // alias. The first failing write returns code 6, and aliases written before it
                // stay stored.
                for (final String alias : validToMap.keySet()) {
                    final String validTo = validToMap.get(alias);
                    if (validTo != null) {
                        returnString = AccountOverviewDialog.writeValueToGlobal(validTo, new String[] { "TI",
                                "KONNEKTOR", "clientsystemCertValidTo", alias });
                        if (returnString.startsWith("ERROR&&")) {
                            konnektorResponse.setCode(6);
                            final String message = returnString.split("ERROR&&")[1];
                            konnektorResponse.setResult(message);
                            KIM.logger.log(Level.SEVERE, message);
                            return konnektorResponse;
                        }
                    }
                }

                konnektorResponse.setCode(0);
                // Success text only; showComponents writes its own line with the file path and
                // does not display this result.
                if (validToMap.containsKey("WITHOUTDATE")) {
                    konnektorResponse.setResult(
                            "Das Clientsystemzertifikat wurde erfolgreich verarbeitet. Aliases ohne Ablaufdatum: "
                                    + validToMap.get("WITHOUTDATE"));
                } else {
                    konnektorResponse.setResult("Das Clientsystemzertifikat wurde erfolgreich verarbeitet.");
                }
                return konnektorResponse;
            } else {
                // Code 3 for a successful status without a body. No file has been written at this
                // point.
                konnektorResponse.setCode(3);
                final String message = "Fehler beim Erstellen des Clientsystem-Zertifikats: Die Antwort hat keinen ResponseBody.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            }

            return konnektorResponse;
        } catch (final IOException ex) {
            konnektorResponse.setCode(2);
            final String message = "<html>Fehler beim Erstellen des Clientsystem-Zertifikats: " + ex + "<br>"
                    + responseString + "</html>";
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return konnektorResponse;
    }

    /**
     * Ruft vom Konnektor das Zertifikat des Konnektors ab, speichert es in der Datei, welche von
     * {@link AccountOverviewDialog#getCertDirectoryName()} + {@link AccountOverviewDialog#getKonnektorCertFilename()}
     * angegeben wird und in der Datenbank in TI/KONNEKTOR/konnektor.cer.
     * 
     * @param authorization der Authorisierungs-Token.
     * @return ein KonnektorResponse-Objekt mit dem Return Code.
     */
    public static KonnektorResponse downloadKonnektorCertificate(final String authorization) {
        // Passed as the buffer size to writeInputStreamToGlobal, which receives the certificate as
        // a stream.
        final int buffersize = 8192;
        KonnektorResponse konnektorResponse = new KonnektorResponse();

        // The connector certificate is fetched with a GET to dienste/zertifikate/konnektor-cer.
        // Here the backup is made only after a successful response with a body, so a failed
        // request leaves the existing file untouched.
        final String serviceUrl = "https://" + AccountOverviewDialog.getKonnektorIP() + ":8500";

        final HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl)
                .newBuilder()
                .addPathSegment("rest")
                .addPathSegment("mgmt")
                .addPathSegment("ak")
                .addPathSegment("dienste")
                .addPathSegment("zertifikate")
                .addPathSegment("konnektor-cer");

        final Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", authorization)
                .header("Content-Type", "application/json")
                .get()
                .build();

        String responseString = "";

        final Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);
        try (Response response = call.execute()) {
            if (response == null) {
                konnektorResponse.setCode(5);
                final String message = "Fehler beim Herunterladen des Konnektor-Zertifikats: Es wurde keine Antwort vom Konnektor erhalten.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            if (!response.isSuccessful()) {
                konnektorResponse.setCode(response.code());
                final String message = "Fehler beim Herunterladen des Konnektor-Zertifikats: Statuscode " + response.code();
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final ResponseBody responseBody = response.body();
            if (responseBody != null) {
                final byte[] responseBytes = responseBody.byteString().toByteArray();

                responseString = new String(responseBytes);

                final String filename = AccountOverviewDialog.getCertDirectoryName()
                        + AccountOverviewDialog.getKonnektorCertFilename();
                // Same backup rule as for the client certificate: ERROR&& gives code 11, and the
                // new file is not written.
                String returnString = AccountOverviewDialog.createBackupFile(filename);
                if (returnString.startsWith("ERROR&&")) {
                    konnektorResponse.setCode(11);
                    final String message = returnString.split("ERROR&&")[1];
                    konnektorResponse.setResult(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return konnektorResponse;
                }

                // Zertifikat-Datei erstellen
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename))) {
                    bos.write(responseBytes);
                    bos.flush();
                }

                // Unlike the client certificate, the global is filled from the bytes in memory
                // rather than by reading the file back.
                final ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
                final String[] mumpsIndices = new String[] { "TI", "KONNEKTOR", "konnektor.cer" };
                returnString = AccountOverviewDialog.writeInputStreamToGlobal(bais, buffersize, mumpsIndices);
                if (returnString.startsWith("ERROR&&")) {
                    konnektorResponse.setCode(4);
                    final String message = returnString.split("ERROR&&")[1];
                    konnektorResponse.setResult(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return konnektorResponse;
                }

                // Gültigkeitsdatum aus Zertifikat auslesen und in MUMPS-Global schreiben
                final String validTo = AccountOverviewDialog.getValidToFromCertFile(filename);
                if (validTo.startsWith("ERROR&&")) {
                    konnektorResponse.setCode(5);
                    final String message = validTo.split("ERROR&&")[1];
                    konnektorResponse.setResult(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return konnektorResponse;
                }
                returnString = AccountOverviewDialog.writeValueToGlobal(validTo,
                        new String[] { "TI", "KONNEKTOR", "konnektorCertValidTo" });
                if (returnString.startsWith("ERROR&&")) {
                    konnektorResponse.setCode(6);
                    final String message = returnString.split("ERROR&&")[1];
                    konnektorResponse.setResult(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return konnektorResponse;
                }

                // Code 0 only after file, certificate global and validity date have all been
                // written.
                konnektorResponse.setCode(0);
                konnektorResponse.setResult("Das Konnektorzertifikat wurde erfolgreich verarbeitet.");
            } else {
                konnektorResponse.setCode(3);
                final String message = "Fehler beim Herunterladen des Konnektor-Zertifikats: Die Antwort hat keinen ResponseBody.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            }

            return konnektorResponse;
        } catch (final IOException ex) {
            konnektorResponse.setCode(2);
            final String message = "<html>Fehler beim Herunterladen des Konnektor-Zertifikats: " + ex + "<br>"
                    + responseString + "</html>";
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return konnektorResponse;
    }

    /**
     * Sendet die Logout-Anfrage an den hier eingestellten Konnektor.
     * 
     * @param authorization der Authorisierungs-Token.
     * @return ein KonnektorResponse-Objekt mit dem Return Code.
     */
    public static KonnektorResponse doKonnektorLogout(final String authorization) {
        // Sends DELETE to konten/profil/logout with the token. 200 and 204 both count as success
        // with code 0. The worker in showComponents does not read this result.
        final String serviceUrl = "https://" + AccountOverviewDialog.getKonnektorIP() + ":8500";

        final HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl)
                .newBuilder()
                .addPathSegment("rest")
                .addPathSegment("mgmt")
                .addPathSegment("ak")
                .addPathSegment("konten")
                .addPathSegment("profil")
                .addPathSegment("logout");

        final Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", authorization)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .delete()
                .build();

        final Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);
        KonnektorResponse konnektorResponse = new KonnektorResponse();
        try (Response response = call.execute()) {
            if (response == null) {
                konnektorResponse.setCode(5);
                final String message = "Fehler bei der Abmeldung vom Konnektor: Es wurde keine Antwort vom Konnektor erhalten.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final int statusCode = response.code();
            // Any other status is kept as the code and logged, and nothing else happens; the token
            // is not used again afterwards.
            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT || statusCode == HttpURLConnection.HTTP_OK) {
                konnektorResponse.setCode(0);
                konnektorResponse.setResult("Die Abmeldung vom Konnektor war erfolgreich.");
            } else {
                konnektorResponse.setCode(statusCode);
                final String message = "Fehler bei der Abmeldung vom Konnektor: Statuscode " + statusCode;
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (final IOException ex) {
            konnektorResponse.setCode(2);
            final String message = "<html>Fehler bei der Abmeldung vom Konnektor: " + ex + "</html>";
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return konnektorResponse;
    }

    /**
     * Ruft die <code>UpdateInformationMgmt</code>-Liste vom Konnektor ab und liest für die übergebene
     * Firmware-Version die Informationen über den Download aus. Wenn die Antwort erfolgreich war,
     * ist im KonnektorResponse-Objekt in {@link KonnektorResponse#getResult()} die Liste der Informationen zu
     * diesem Update enthalten:
     * <ul>
     * <li>Update-Id für weitere Befehle an den Konnektor</li>
     * <li>Flag, ob das Update schon heruntergeladen wurde (true oder false)</li>
     * <li>Flag, ob das Update das gleiche wie der aktuelle Konnektor ist (true oder false)</li>
     * </ul>
     * 
     * @param authorization der Authorisierungs-Token.
     * @param fwVersion die Firmware-Version, deren Update-Informationen abgefragt werden sollen.
     * @return ein KonnektorResponse-Objekt mit dem Return Code.
     */
    public static KonnektorResponse requestKonnektorUpdateInformation(final String authorization,
            final String fwVersion) {
        // Sends a GET to ksr/informationen/updates-konnektor. The HTTP status is not looked at
        // here, so any response with a body, even an error page, is handed to Genson.
        final String serviceUrl = "https://" + AccountOverviewDialog.getKonnektorIP() + ":8500";

        final HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl)
                .newBuilder()
                .addPathSegment("rest")
                .addPathSegment("mgmt")
                .addPathSegment("ak")
                .addPathSegment("dienste")
                .addPathSegment("ksr")
                .addPathSegment("informationen")
                .addPathSegment("updates-konnektor");

        final Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", authorization)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build();

        final Genson genson = new Genson();
        String responseString = "";
        final Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);
        KonnektorResponse konnektorResponse = new KonnektorResponse();
        try (Response response = call.execute()) {
            if (response == null) {
                konnektorResponse.setCode(5);
                final String message = "Fehler bei der Abfrage der Update-Informationen: Es wurde keine Antwort vom Konnektor erhalten.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final ResponseBody responseBody = response.body();
            if (responseBody != null) {

                final byte[] responseBytes = responseBody.byteString().toByteArray();
                responseString = new String(responseBytes);

                // Genson maps the body to KsrInfo; a null result gives code 4 with the raw body in
                // the message.
                final KsrInfo ksrInfo = genson.deserialize(responseBytes, KsrInfo.class);
                if (ksrInfo == null) {
                    konnektorResponse = new KonnektorResponse();
                    konnektorResponse.setCode(4);
                    final String message = "<html>Fehler bei der Abfrage der Update-Informationen: Die Antwort konnte nicht deserialisiert werden:<br>"
                            + responseString + "</html>";
                    konnektorResponse.setResult(message);
                    KIM.logger.log(Level.SEVERE, message);
                } else {
                    String updateId = "";
                    boolean downloaded = false;
                    boolean sameVersion = false;
                    // die Liste vom Konnektor nach der uebergebenen Firmware-Version durchsuchen
                    for (final UpdateInformationMgmt upd : ksrInfo.getConnectorUpdateInformation()) {
                        if (fwVersion.equals(upd.getFwVersion())) {
                            updateId = upd.getUpdateId();
                            downloaded = upd.isDownloaded();
                            sameVersion = upd.isSameVersion();
                        }
                    }

                    // Format 'id&&downloaded&&sameVersion'. A match with id A1, already downloaded
                    // but not the same version, gives 'A1&&true&&false'.
                    konnektorResponse.setCode(0);
                    konnektorResponse.setResult(updateId + "&&" + String.valueOf(downloaded) + "&&"
                            + String.valueOf(sameVersion));
                }
            } else {
                konnektorResponse.setCode(3);
                final String message = "Fehler bei der Abfrage der Update-Informationen: Die Antwort hat keinen ResponseBody.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            }

            return konnektorResponse;
        } catch (final IOException ex) {
            konnektorResponse.setCode(2);
            final String message = "<html>Fehler bei der Abfrage der Update-Informationen: " + ex + "<br>"
                    + responseString + "</html>";
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return konnektorResponse;
    }

    /**
     * Löscht mit einem DELETE-Aufruf das Update mit der übergebenen ID vom Konnektor.
     * 
     * @param authorization der Authorisierungs-Token.
     * @param updateId die ID des Updates, welches vom Konnektor gelöscht werden soll.
     * @return ein KonnektorResponse-Objekt mit dem Return Code.
     */
    public static KonnektorResponse deleteUpdate(final String authorization, final String updateId) {
        // Sends DELETE to ksr/download/<updateId> with an empty JSON object as body.
        // addPathSegment encodes the id, so characters such as a slash stay inside one segment.
        final String serviceUrl = "https://" + AccountOverviewDialog.getKonnektorIP() + ":8500";

        final MediaType mediaTypeApplicationJson = MediaType
                .parse("application/json; charset=utf-8");

        final HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl)
                .newBuilder()
                .addPathSegment("rest")
                .addPathSegment("mgmt")
                .addPathSegment("ak")
                .addPathSegment("dienste")
                .addPathSegment("ksr")
                .addPathSegment("download")
                .addPathSegment(updateId);

        final Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", authorization)
                .header("Content-Type", "application/json")
                .delete(RequestBody.create("{}", mediaTypeApplicationJson))
                .build();

        final Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);
        KonnektorResponse konnektorResponse = new KonnektorResponse();
        String responseString = "";
        try (Response response = call.execute()) {
            if (response == null) {
                konnektorResponse.setCode(5);
                final String message = "Fehler beim Löschen des Update mit Id " + updateId
                        + ": Es wurde keine Antwort vom Konnektor erhalten.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final int statusCode = response.code();

            final ResponseBody responseBody = response.body();
            // A missing body is reported with the status itself as code, so a 200 without body
            // appears as code 200 rather than 0.
            if (responseBody == null) {
                konnektorResponse.setCode(statusCode);
                final String message = "Fehler beim Löschen des Update mit Id " + updateId +
                        ": Der ResponseBody ist null. Statuscode: " + statusCode;
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);

            // 200 gives 0, 404 gives 404 with a not-found text, and every other status gives its
            // own code with the raw body in the message.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                konnektorResponse.setCode(0);
                konnektorResponse.setResult("Das Update wurde vom Konnektor gelöscht.");
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                konnektorResponse.setCode(404);
                final String message = "Fehler beim Löschen des Update mit Id " + updateId
                        + ": Statuscode 404: Ein Update mit der übergebenen ID wurde nicht gefunden.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            } else {
                konnektorResponse.setCode(statusCode);
                final String message = "Fehler beim Löschen des Update mit Id " + updateId + ": Statuscode " +
                        statusCode + ", Text: " + responseString;
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            }

            return konnektorResponse;
        } catch (final IOException ex) {
            konnektorResponse.setCode(2);
            final String message = "<html>Fehler beim Löschen des Update mit Id " + updateId + ": " + ex.getMessage()
                    + "<br>" + responseString + "</html>";
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return konnektorResponse;
    }

    /**
     * @return das Flag, ob die letzte Operation am Konnektor erfolgreich war.
     */
    public boolean isSuccessful() {
        // True when at least one connector request in the last showComponents run succeeded. The
        // PTV4Plus path never sets it.
        return successful;
    }

    /**
     * Sendet PUT-Aufruf an den Konnektor, das Update mit der übergebenen ID vom Konnektor aus dem KSR
     * herunter zu laden.
     * 
     * @param authorization der Authorisierungs-Token.
     * @param updateId die ID des Updates, welches vom Konnektor herunter geladen werden soll.
     * @return ein KonnektorResponse-Objekt mit dem Return Code.
     */
    public static KonnektorResponse downloadUpdate(final String authorization, final String updateId) {
        // Sends PUT to the same ksr/download/<updateId> path that deleteUpdate addresses with
        // DELETE. The HTTP method alone decides between loading the update from the KSR and
        // removing it.
        final String serviceUrl = "https://" + AccountOverviewDialog.getKonnektorIP() + ":8500";

        final MediaType mediaTypeApplicationJson = MediaType
                .parse("application/json; charset=utf-8");

        final HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl)
                .newBuilder()
                .addPathSegment("rest")
                .addPathSegment("mgmt")
                .addPathSegment("ak")
                .addPathSegment("dienste")
                .addPathSegment("ksr")
                .addPathSegment("download")
                .addPathSegment(updateId);

        final Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", authorization)
                .header("Content-Type", "application/json")
                .put(RequestBody.create("{}", mediaTypeApplicationJson))
                .build();

        final Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);
        KonnektorResponse konnektorResponse = new KonnektorResponse();
        String responseString = "";
        try (Response response = call.execute()) {
            if (response == null) {
                konnektorResponse.setCode(5);
                final String message = "Fehler beim Download des Update mit Id " + updateId
                        + ": Es wurde keine Antwort vom Konnektor erhalten.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final int statusCode = response.code();

            final ResponseBody responseBody = response.body();
            if (responseBody == null) {
                konnektorResponse.setCode(statusCode);
                final String message = "Fehler beim Download des Update mit Id " + updateId +
                        ": Der ResponseBody ist null. Statuscode: " + statusCode;
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);

            // 200 gives 0; 400 and 404 get their own texts; any other status is kept as the code,
            // together with the raw body.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                konnektorResponse.setCode(0);
                konnektorResponse.setResult("Das Update wurde aus dem KSR heruntergeladen.");
            } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                konnektorResponse.setCode(400);
                final String message = "Fehler beim Download des Update mit Id " + updateId
                        + ": Statuscode 400: Bad Request (z.B. Download läuft bereits; kein Platz verfügbar).";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                konnektorResponse.setCode(404);
                final String message = "Fehler beim Download des Update mit Id " + updateId
                        + ": Statuscode 404: Ein Update mit der übergebenen ID wurde nicht gefunden.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            } else {
                konnektorResponse.setCode(statusCode);
                final String message = "Fehler beim Download des Update mit Id " + updateId + ": Statuscode " +
                        statusCode + ", Text: " + responseString;
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            }

            return konnektorResponse;
        } catch (final IOException ex) {
            konnektorResponse.setCode(2);
            final String message = "<html>Fehler beim Download des Update mit Id " + updateId + ": " + ex.getMessage()
                    + "<br>" + responseString + "</html>";
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return konnektorResponse;
    }

    /**
     * Plant das Update mit der übergebenen ID auf die übergebene Zeit ein. Dazu wird ein PUT-Aufruf an den Konnektor gesendet.
     * 
     * @param authorization der Authorisierungs-Token.
     * @param updateId die ID des Updates, welches eingeplant werden soll.
     * @param schedule der Zeitpunkt des Updates als Millisekunden seit 1.1.1970.
     * @return ein KonnektorResponse-Objekt mit dem Return Code.
     */
    public static KonnektorResponse scheduleUpdate(final String authorization, final String updateId,
            final long schedule) {
        // Sends PUT to ksr/einplanen with the update id and time in the body. The schedule is a
        // millisecond value as stored by showTimeChooserDialog.
        final String serviceUrl = "https://" + AccountOverviewDialog.getKonnektorIP() + ":8500";

        final MediaType mediaTypeApplicationJson = MediaType
                .parse("application/json; charset=utf-8");

        final HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl)
                .newBuilder()
                .addPathSegment("rest")
                .addPathSegment("mgmt")
                .addPathSegment("ak")
                .addPathSegment("dienste")
                .addPathSegment("ksr")
                .addPathSegment("einplanen");

        // The JSON body is concatenated by hand, with both values quoted as strings. Schedule 1234
        // and id A1 give {"schedule":"1234","updateId":"A1"}.
        final Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", authorization)
                .header("Content-Type", "application/json")
                .put(RequestBody.create("{" + "\"schedule\":" + "\"" + schedule + "\"," + "\"updateId\":" + "\""
                        + updateId + "\"" + "}", mediaTypeApplicationJson))
                .build();

        final Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);
        KonnektorResponse konnektorResponse = new KonnektorResponse();
        String responseString = "";
        try (Response response = call.execute()) {
            if (response == null) {
                konnektorResponse.setCode(5);
                final String message = "Fehler beim Einplanen des Update mit Id " + updateId
                        + ": Es wurde keine Antwort vom Konnektor erhalten.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final int statusCode = response.code();

            final ResponseBody responseBody = response.body();
            if (responseBody == null) {
                konnektorResponse.setCode(statusCode);
                final String message = "Fehler beim Einplanen des Update mit Id " + updateId
                        + ": Der ResponseBody ist null. Statuscode: " + statusCode;
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
                return konnektorResponse;
            }

            final byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);

            // 200 gives 0; 400 and 404 get their own texts; any other status is kept as the code,
            // together with the raw body.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                konnektorResponse.setCode(0);
                konnektorResponse.setResult("Das Update wurde eingeplant.");
            } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                konnektorResponse.setCode(400);
                final String message = "Fehler beim Einplanen des Update mit Id " + updateId
                        + ": Statuscode 400: Das Update wurde noch nicht heruntergeladen oder die Geräte passen nicht zu dem Update.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                konnektorResponse.setCode(404);
                final String message = "Fehler beim Einplanen des Update mit Id " + updateId
                        + ": Statuscode 404: Ein Update mit der übergebenen ID wurde nicht gefunden oder es wurde keine ID übergeben.";
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            } else {
                konnektorResponse.setCode(statusCode);
                final String message = "Fehler beim Einplanen des Update mit Id " + updateId + ": Statuscode " +
                        statusCode + ", Text: " + responseString;
                konnektorResponse.setResult(message);
                KIM.logger.log(Level.SEVERE, message);
            }

            return konnektorResponse;
        } catch (final IOException ex) {
            // Code 2 for IO errors, here with only the exception message, not the full exception
            // text, in front of the body read so far.
            konnektorResponse.setCode(2);
            final String message = "<html>Fehler beim Einplanen des Update mit Id " + updateId + ": " + ex.getMessage()
                    + "<br>" + responseString + "</html>";
            konnektorResponse.setResult(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return konnektorResponse;
    }

    /**
     * @return der geplante Zeitpunkt für ein Konnektor-Firmware-Update als Milliseconds seit dem Jahr 1970.
     */
    public long getSchedule() {
        // Stays 0 until showTimeChooserDialog is confirmed. The value is Calendar.getTimeInMillis
        // of the chosen time, milliseconds since 1970 in UTC.
        return schedule;
    }
}
