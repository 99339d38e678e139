/*
 * Builds the modal dialogs for the last step of setting up a KIM mail account, and runs the remote
 * calls behind them. Each show method first checks the password fields and stores the password
 * through AccountOverviewDialog. It then hands a SwingWorker to a ProgressDialog. The worker's
 * doInBackground calls partnerCreateAccount, amRegisterAccount or amRegisterAccount1_5; its done()
 * stores the account, rebuilds the shared account table and, after a registration, replaces the
 * login contexts. The three static HTTP methods post Genson-serialized JSON with OkHttp and catch
 * I/O and JSON binding errors, folding each outcome into a StandardResponse whose code and
 * errortext the callers interpret. The constructor only sets owner, modality and title, so one
 * show method must be called afterwards to fill and display the dialog.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.RegisterRequest;
import de.dalredor.EVAClient.module.kim.admin.am.RegisterRequest1_5;
import de.dalredor.EVAClient.module.kim.admin.am.RegisterResponse;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAClient.module.kim.admin.partner.CreateRequest;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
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
 * Modal dialog reused for three flows. The class declares no fields, so all state lives in the
 * locals and in the Account captured by each show method's lambdas.
 */
public class RegisterDialogStep3 extends JDialog {


    /**
     * The owner is the main frame and the dialog is modal, so the setVisible(true) at the end of
     * each show method blocks the caller until the dialog is disposed. The flag only picks the
     * title; showComponents receives its own copy of it, so the caller must pass the same value to
     * both.
     */
    public RegisterDialogStep3(boolean isDgnAccount) {

        super(KIM.evaClient.getMainFrame(), true);
        // DISPOSE_ON_CLOSE makes the window's close button end the dialog the same way as
        // Abbrechen and the Escape binding do.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        if(isDgnAccount){
            this.setTitle("Benutzerkonto bei DGN anlegen: Schritt 3");
        } else {
            this.setTitle("Nicht-DGN-Benutzerkonto einrichten: Schritt 3");
        }

    }

    /**
     * Combined flow: it optionally creates the account through the partner interface, then
     * registers it with the admin module and stores the returned certificate. The create call runs
     * only when isDgnAccount and mustBeCreated are both true; otherwise only registration runs.
     * Inside the worker, creation must return code 0 before registration is tried, because a
     * nonzero create result returns early.
     */
    public void showComponents(Account account, boolean isDgnAccount, boolean mustBeCreated) {

        // The CSR is read from the database under the key parts TI, KIM and kimCSR.pem, and it is
        // sent as the pkcs12 field of the create request. A null or empty value stops the method
        // before any component is built, so the dialog is never made visible.
        final String kimCSR = AccountOverviewDialog.getCertFromDatabase(
                new String[]{"TI", "KIM", "kimCSR.pem"});
        if (kimCSR == null || kimCSR.isEmpty()) {
            EvaOkDialog.getInstance(KIM.evaClient)
                    .showDialog(
                            null, null,
                            0, "KIM",
                            "Benutzerkonto erstellen", "Der CSR wurde nicht in der Datenbank gefunden.");
            return;
        }

        // Every size in the form scales with the font factor and is truncated by the int cast.
        // With a factor of 1.5, each field gets a minimum of 375 by 45 pixels, the border becomes
        // 7 pixels (7.5 truncated) and each inset 3 pixels.
        float skalierung = KIM.evaClient.getFontSizeFactor();
        Dimension inputDimension = new Dimension((int) (250 * skalierung), (int) (30 * skalierung));

        JLabel lblInfo1 = new JLabel("Die von Ihnen gewünschte KIM-Mailadresse");
        JLabel lblInfo2 = new JLabel(account.getUsername());
        // Only the mail address label gets a bold font, sized 14 times the font factor, which
        // gives 21 points at a factor of 1.5.
        lblInfo2.setFont(new Font("Calibri", Font.BOLD, (int) (14 * KIM.evaClient.getFontSizeFactor())));
        JLabel lblInfo3 = new JLabel("ist verfügbar. Bitte wählen Sie ein Passwort " +
                "um das Benutzerkonto zu erstellen und zu registrieren.");

        JLabel lblPassword = new JLabel("KIM-Benutzerpasswort:");
        JPasswordField pwfPassword = new JPasswordField();
        pwfPassword.setMinimumSize(inputDimension);

        JLabel lblPassword2 = new JLabel("KIM-Benutzerpasswort Bestätigung:");
        JPasswordField pwfPassword2 = new JPasswordField();
        pwfPassword2.setMinimumSize(inputDimension);

        // ESC key should close the dialog
        JRootPane root = getRootPane();
        // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape disposes the dialog
        // whichever child has focus. A binding in a button's default map would only fire while
        // that button is focused.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE",
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        dispose();
                    }
                });

        JPanel formPanel = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        int borderwidth = (int) (5 * skalierung);
        EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);
        int inset = (int) (2 * skalierung);
        // One constraints object is reused for every cell. This works because GridBagLayout stores
        // a copy of the constraints when a component is added, so later changes to constr do not
        // move components that were placed earlier.
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        constr.weightx = 1;
        constr.fill = GridBagConstraints.BOTH;
        // Row layout: row 0 holds the first info line across both columns, row 1 the address, row
        // 2 the second info line across both columns, row 3 the password label and field, and row
        // 4 the confirmation pair. A label takes gridy = row without incrementing, and the field
        // in column 1 increments afterwards; that is what puts each label and its field on the
        // same row.
        int row = 0;
        constr.gridx = 0;
        constr.gridy = row++;
        constr.gridwidth = 2;
        gridBag.setConstraints(lblInfo1, constr);
        formPanel.add(lblInfo1, constr);

        constr.gridx = 0;
        constr.gridy = row++;
        // constr carries its values forward, so gridwidth has to be set explicitly on each line:
        // it is 1 here and goes back to 2 for the next info line.
        constr.gridwidth = 1;
        gridBag.setConstraints(lblInfo2, constr);
        formPanel.add(lblInfo2, constr);

        constr.gridx = 0;
        constr.gridy = row++;
        constr.gridwidth = 2;
        gridBag.setConstraints(lblInfo3, constr);
        formPanel.add(lblInfo3, constr);

        constr.gridx = 0;
        constr.gridy = row;
        // gridwidth must be back at 1 before the label/field pairs. Otherwise the label would span
        // both columns and overlap the field placed at gridx 1.
        constr.gridwidth = 1;
        gridBag.setConstraints(lblPassword, constr);
        formPanel.add(lblPassword, constr);

        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfPassword, constr);
        formPanel.add(pwfPassword, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblPassword2, constr);
        formPanel.add(lblPassword2, constr);

        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfPassword2, constr);
        formPanel.add(pwfPassword2, constr);

        JButton btnRegistrierung = new JButton("Benutzerkonto erstellen", Icons.getSmallImageIcon(
                "actions", "dialog-ok-apply"));


        JButton btnAbbrechen = new JButton("Abbrechen", Icons.getSmallImageIcon(
                "actions", "dialog-cancel"));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnRegistrierung);
        buttonPanel.add(btnAbbrechen);

        // Cancel only disposes. Nothing has been written yet at this point, because the password
        // is stored only after the create button's checks pass.
        btnAbbrechen.addActionListener(e -> dispose());

        // Enter is put into the button's default WHEN_FOCUSED input map, so it triggers Abbrechen
        // only while that button has the focus.
        btnAbbrechen.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbbrechen.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // The click handler validates input on the event thread, stores the password and checks
        // for the connector serial number; only after that does it start the background work. Each
        // failed check shows a message and returns with the dialog still open, so the user can
        // correct the input and press the button again.
        btnRegistrierung.addActionListener(e -> {
            // Only the first field is checked against the password rules. The confirmation is
            // compared afterwards, so a first entry that passes the rules but differs from the
            // second entry reaches the mismatch message.
            if(!AccountOverviewDialog.isAdmissiblePassword(pwfPassword.getPassword())) {
                String message = "<html>Bitte geben Sie ein gültiges Passwort ein." +
                        "<br>Ein gültiges Passwort besteht aus mindestens 8 Zeichen," +
                        "<br>enthält mindestens eine Ziffer, mindestens einen Klein- und" +
                        "<br>einen Großbuchstaben und enthält nur die folgenden Zeichen:" +
                        "<br>a-zA-Z0-9$#-:!\\\"%&/()=?,{}[].~+*'_;<>|@</html>";
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                "Benutzerkonto erstellen", message);
                pwfPassword.grabFocus();
                return;
            }

            // Arrays.equals compares the two char arrays in length and element by element, so an
            // extra trailing space or a different letter case makes the entries differ.
            if (!Arrays.equals(pwfPassword.getPassword(), pwfPassword2.getPassword())) {
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                "Benutzerkonto erstellen", "Die beiden Passwörter müssen übereinstimmen.");
                pwfPassword.grabFocus();
                return;
            }

            // The password is written for this account index before any remote call, and the shown
            // code does not undo that write if creation or registration fails later. Only null or
            // a result starting with ERROR&& counts as failure here; any other string, including
            // an empty one, lets the flow continue.
            String result = AccountOverviewDialog.insertPassword(account.getIndex(), pwfPassword.getPassword());

            if( (result == null) || (result.startsWith("ERROR&&")) ) {
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                "Benutzerkonto erstellen", "Fehler bei der Verarbeitung des Passworts");
                pwfPassword.grabFocus();
                return;
            }

            // The connector serial number becomes the serial of the create request. Without it,
            // the worker is never started.
            String konnektorSerialNumber = AccountOverviewDialog.readKonnektorSerialNumber();
            if(konnektorSerialNumber == null || konnektorSerialNumber.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                "Benutzerkonto erstellen", "Die Seriennummer des TI-Konnektors wurde nicht gefunden.");
                return;
            }

            // Runs the network calls off the event thread. amRegisterAccount returns a
            // RegisterResponse, and that value is assigned to the StandardResponse variable, so
            // RegisterResponse must be a StandardResponse subtype. Errors meant for the user
            // travel as a nonzero code with errortext rather than as exceptions, which lets done()
            // show them all the same way.
            SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {
                @Override
                protected StandardResponse doInBackground() throws Exception {

                    StandardResponse standardResponse = new StandardResponse();

                    // When this condition is false, the fresh StandardResponse created just above
                    // is kept, and the flow goes straight to the card handle.
                    if(isDgnAccount && mustBeCreated) {

                        CreateRequest createRequest = new CreateRequest();
                        // The AGB flag is sent as the string true, and the password is turned from
                        // the char array into a String so it can be serialized to JSON.
                        createRequest.setAgb("true");
                        createRequest.setUsername(account.getUsername());
                        createRequest.setPasswordstring(new String(pwfPassword.getPassword()));
                        createRequest.setTelematikId(account.getTelematikId());
                        createRequest.setSerial(konnektorSerialNumber);
                        createRequest.setPkcs12(kimCSR);

                        standardResponse = partnerCreateAccount(createRequest);

                        // partnerCreateAccount returns a non-null object on every path that does
                        // not throw. This guard still maps a null result to code 10 with a generic
                        // message.
                        if (standardResponse == null) {
                            standardResponse = new StandardResponse();
                            standardResponse.setCode(10);
                            standardResponse.setErrortext("Das Benutzerkonto konnte nicht erstellt werden.");
                            return standardResponse;
                        }

                        // A nonzero create code is returned as it is, with the HTML message that
                        // partnerCreateAccount already built. setState is skipped, so done()
                        // stores the account only if its state was already erstellt or registered.
                        if (standardResponse.getCode() != 0) {
                            return standardResponse;
                        }

                        // Setting erstellt here, on the worker thread, is what later makes done()
                        // store the account even if the following registration fails. Example:
                        // creation returns 0 and registration returns 903. done() shows the 903
                        // text, the state stays erstellt, and so the account and password are
                        // written and the table is rebuilt, but no login context is created.
                        account.setState("erstellt");
                    }

                    // The return value only serves as the failure signal: an empty string stops
                    // registration with code 10. The request below takes the handle from
                    // account.getCardHandle(), not from this value.
                    String cardHandle = AccountOverviewDialog.updateCardHandle(account);
                    if("".equals(cardHandle)) {

                        standardResponse.setCode(10);
                        standardResponse.setErrortext("Das Benutzerkonto konnte nicht registriert werden, da das Karten-Handle nicht bestimmt werden konnte.");
                        return standardResponse;
                    }

                    RegisterRequest registerRequest = new RegisterRequest();
                    registerRequest.setCardHandle(account.getCardHandle());
                    registerRequest.setClientSystemId(account.getClientSystemId());
                    registerRequest.setMandantId(account.getMandantId());
                    registerRequest.setUserId(account.getUserId());
                    registerRequest.setWorkplaceId(account.getWorkplaceId());
                    registerRequest.setUsername(account.getUsername());
                    registerRequest.setPassword(new String(pwfPassword.getPassword()));

                    // The file name is built as the certificate directory, then registerCert_, the
                    // lowercased KIM.uci, an underscore, the account index and .cer. For example,
                    // a uci of ABC and index 3 give registerCert_abc_3.cer. No separator is
                    // inserted, so the file lands inside that directory only if the directory name
                    // ends with one.
                    String filename = AccountOverviewDialog.getCertDirectoryName()
                            + "registerCert_" + KIM.uci.toLowerCase() + "_" + account.getIndex() + ".cer";
                    // On success, amRegisterAccount writes the returned certificate to filename
                    // itself. A nonzero code comes back with its errortext already expanded.
                    standardResponse = amRegisterAccount(registerRequest, filename);
                    if (standardResponse == null) {
                        standardResponse = new StandardResponse();
                        standardResponse.setCode(10);
                        standardResponse.setErrortext("Das Benutzerkonto konnte nicht registriert werden.");
                        return standardResponse;
                    }

                    if (standardResponse.getCode() != 0) {
                        return standardResponse;
                    }

                    return standardResponse;

                }

                // Runs on the event thread after doInBackground finishes. It first fires RESULT on
                // this worker; because old and new values are both null, PropertyChangeSupport
                // still delivers the event to registered listeners. After that, the outcome is
                // shown, and the storage steps that follow depend on the account state rather than
                // on the response code.
                @Override
                protected void done() {

                    this.firePropertyChange("RESULT", null, null);
                    try {
                        // get() returns at once here, because done() is only called after the
                        // background work has completed.
                        StandardResponse response = get();
                        if(response == null) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            "Benutzerkonto erstellen", "Das Benutzerkonto konnte nicht erstellt werden.");
                        } else if (response.getCode() != 0) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            "Benutzerkonto erstellen", response.getErrortext());
                        } else {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            "Benutzerkonto erstellen", "Das Benutzerkonto wurde erfolgreich erstellt und registriert.");
                            // registered is set only on a zero code, and once the create step has
                            // run, that means both calls succeeded.
                            account.setState("registered");
                        }

                        // state is read once, after the message boxes above, so both checks below
                        // see the same value. erstellt or registered leads to storing the account;
                        // only registered also replaces the login contexts.
                        String state = account.getState();
                        String result;
                        if ("erstellt".equals(state) || "registered".equals(state)) { // nur erstellte oder registrierte Konten werden in der Datenbank gespeichert

                            // insertNewAccount returns a status string. Null or empty counts as an
                            // unexpected failure, a value starting with ERROR&& carries a reason
                            // after that prefix, and anything else counts as success. Any failure
                            // returns before the password is written or the table is rebuilt.
                            result = AccountOverviewDialog.insertNewAccount(account);

                            if (result == null || result.isEmpty()) {
                                EvaOkDialog.getInstance(KIM.evaClient)
                                        .showDialog(
                                                null, null,
                                                0, "KIM",
                                                "Benutzerkonto erstellen", "Beim Schreiben des Benutzerkontos in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                                return;
                            }

                            // Splitting on the marker yields the text after it. For ERROR&&disk
                            // full, the array holds an empty string followed by disk full, so
                            // element 1 is the reason that is shown.
                            if (result.startsWith("ERROR&&")) {
                                EvaOkDialog.getInstance(KIM.evaClient)
                                        .showDialog(
                                                null, null,
                                                0, "KIM",
                                                "Benutzerkonto erstellen",
                                                "<html>Beim Schreiben des Benutzerkontos in die Datenbank ist ein Fehler aufgetreten:"
                                                        + "<br>" + result.split("ERROR&&")[1] + "</html>");
                                return;
                            }

                            // Passwort übertragen
                            result = AccountOverviewDialog.insertPassword(account.getIndex(), pwfPassword.getPassword());
                            // The password is written a second time under the same index, now that
                            // the account row exists. It is read from the field, which still holds
                            // its text even though the dialog was disposed right after the worker
                            // was started.
                            if (result == null || result.isEmpty()) {
                                EvaOkDialog.getInstance(KIM.evaClient)
                                        .showDialog(
                                                null, null,
                                                0, "KIM",
                                                "Benutzerkonto erstellen", "Beim Schreiben des Passworts ist ein Fehler aufgetreten.");
                                return;
                            }

                            if (result.startsWith("ERROR&&")) {
                                EvaOkDialog.getInstance(KIM.evaClient)
                                        .showDialog(
                                                null, null,
                                                0, "KIM",
                                                "Benutzerkonto erstellen", result.split("ERROR&&")[1]);
                                return;
                            }

                            // refresh account table
                            AccountOverviewDialog.readAccountInformation();
                            // The shared account table is rebuilt in three steps: reload the
                            // account information, build a new table model, and set that model on
                            // the table.
                            AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                            AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());
                        }

                        // if account registered, delete old contexts and create new login context
                        if ("registered".equals(state)) {
                            // Reached only if storing the account and the password did not return
                            // early, so a database error above also skips the context update. Old
                            // contexts for the index are deleted first, and then the login context
                            // is inserted.
                            AccountOverviewDialog.deleteContexts(account.getIndex(), false);

                            AccountOverviewDialog.insertLoginContext(account);

                        }

                    } catch(InterruptedException | ExecutionException ex) {
                        // An exception from doInBackground arrives wrapped in ExecutionException.
                        // It is logged and shown to the user, and the account is neither stored
                        // nor given a login context.
                        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                        EvaOkDialog.getInstance(KIM.evaClient)
                                .showDialog(
                                        null, null,
                                        0, "KIM",
                                        "Benutzerkonto erstellen", "Beim Erstellen des Benutzerkontos ist ein unerwarteter Fehler aufgetreten.");
                    }
                }

            };

            // The ProgressDialog receives the worker and is shown. This dialog is disposed once
            // showDialog() returns, which leaves the worker's done() to report the outcome in its
            // own message boxes.
            ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null,
                    false, null, true, "KIM",
                    "Benutzerkonto erstellen",
                    "Benutzerkonto wird erstellt...");

            progressDialog.showDialog();

            dispose();
        });

        // Enter on the focused create button calls the first registered action listener, which is
        // the lambda added above. Adding another listener before it would change what Enter runs.
        btnRegistrierung.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnRegistrierung.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnRegistrierung.getActionListeners()[0].actionPerformed(e);
            }
        });


        // pack() sizes the dialog from the scaled preferred sizes. Because the dialog is modal,
        // setVisible(true) blocks until the dialog is disposed.
        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(KIM.evaClient.getMainFrame());
        setVisible(true);

    }

    /**
     * Posts the create request as JSON to the management URL with the segment create appended, and
     * authenticates with an Authorization header made of X-API-KEY and the key. The result code is
     * 10 when no API key is set, 5 when there is no response object, 3 when the body is missing, 4
     * when deserialization yields null, 2 for an I/O or JSON binding error, and otherwise the
     * server's own code. A body containing For input string yields code 0.
     */
    public static StandardResponse partnerCreateAccount(CreateRequest createRequest) {

        String serviceUrl = AccountOverviewDialog.getDgnKimManagementUrl();

        StandardResponse standardResponse = new StandardResponse();

        // test if apikey is available
        String xApiKey = AccountOverviewDialog.getDgnKimManagementApiKey();
        // The key is checked before any request is built, so no network call is made without one.
        if (xApiKey == null || xApiKey.isEmpty()) {
            standardResponse.setCode(10);
            String message = "Fehler beim Erstellen des Benutzerkontos: API-Key nicht gefunden.";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
            return standardResponse;
        }

        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");

        // HttpUrl.get throws IllegalArgumentException for a string that is not a valid http or
        // https URL. That happens outside the try below and is not caught here, so when called
        // from a SwingWorker it reaches done() as an ExecutionException.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("create");

        // Starts as an empty string so the catch block can append it even when the failure happens
        // before any body was read.
        String responseString = "";

        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", "X-API-KEY " + xApiKey)
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(createRequest), mediaTypeApplicationJson))
                .build();

        Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);

        // try-with-resources closes the response, and with it the body, on every path, including
        // the early returns.
        try (Response response = call.execute();){

            if (response == null) {
                standardResponse.setCode(5);
                String message = "<html>Fehler bei der Anfrage an"
                        + "<br>" + httpUrlBuilder.build()
                        + "<br>zum Erstellen des Benutzerkontos: Es wurde keine Antwort von der Partnerschnittstelle erhalten."
                        + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                standardResponse.setCode(3);
                String message = "<html>Fehler bei der Anfrage an"
                        + "<br>" + httpUrlBuilder.build()
                        + "<br>zum Erstellen des Benutzerkontos: Die Antwort konnte nicht verarbeitet werden."
                        + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            // The body is read into bytes only once. The String is decoded with the platform
            // default charset and is used for the text check and the error messages, while Genson
            // parses the raw bytes.
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);

            // eine Antwort mit "For input string" gilt als Erfolg
            if(responseString.contains("For input string")) {
                // Such a body is logged at INFO level, and code 0 is returned without parsing, so
                // the worker goes on to mark the account erstellt.
                KIM.logger.log(Level.INFO, "Antwort von partnerCreateAccount: " + responseString);
                standardResponse.setCode(0);
                return standardResponse;
            }

            // Genson fills a StandardResponse from the JSON. A JsonBindingException raised here
            // ends in the catch below as code 2, with the raw body in the message.
            standardResponse = genson.deserialize(responseBytes, StandardResponse.class);
            if (standardResponse == null) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(4);
                String message = "<html>Fehler bei der Anfrage an"
                        + "<br>" + httpUrlBuilder.build()
                        + "<br>zum Erstellen des Benutzerkontos: Die Antwort konnte nicht deserialisiert werden:"
                        + "<br>" + responseString
                        + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else {
                // The server code is kept and only the error text is replaced. Example: a reply
                // with code 7 and text X becomes code 7 with an HTML message that names the URL
                // and ends in Code 7: X.
                if (standardResponse.getCode() != 0) {

                    String message = "<html>Fehler bei der Anfrage an"
                            + "<br>" + httpUrlBuilder.build()
                            + "<br>zum Erstellen des Benutzerkontos: Code " + standardResponse.getCode() + ": "
                            + standardResponse.getErrortext()
                            + "</html>";
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                }
            }
        } catch (IOException | JsonBindingException ex) {
            // Both connection or body-reading failures and binding errors become code 2.
            // responseString is still empty in the message when the failure happened before the
            // body was read.
            standardResponse.setCode(2);
            String message = "<html>Fehler bei der Anfrage an"
                    + "<br>" + httpUrlBuilder.build()
                    + "<br>zum Erstellen des Benutzerkontos: " + ex
                    + "<br>" + responseString
                    + "</html>";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return standardResponse;

    }

    /**
     * Posts the registration request as JSON to the admin module URL with the segment register
     * appended. It sends no API key header and uses the same HTTP client as partnerCreateAccount.
     * On code 0 the returned pkcs12 bytes are written to filename; any other code gets its
     * errortext replaced by a message naming that code. The local codes match
     * partnerCreateAccount: 5 no response, 3 no body, 4 null deserialization, 2 I/O or binding
     * error.
     */
    public static RegisterResponse amRegisterAccount(RegisterRequest registerRequest, String filename) {

        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();

        RegisterResponse registerResponse = new RegisterResponse();

        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");

        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("register");

        String responseString = "";

        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(registerRequest), mediaTypeApplicationJson))
                .build();

        Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);

        try (Response response = call.execute();){

            if (response == null) {
                String message = "Fehler beim Registrieren des Benutzerkontos: Es wurde keine Antwort vom Administrationsmodul erhalten.";
                registerResponse.setCode(5);
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return registerResponse;
            }

            ResponseBody responseBody = response.body();

            if (responseBody == null) {
                registerResponse.setCode(3);
                String message = "Fehler beim Registrieren des Benutzerkontos: Die Antwort konnte nicht verarbeitet werden.";
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return registerResponse;
            }

            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // Unlike partnerCreateAccount, no text check comes before parsing. A
            // JsonBindingException raised here is handled as code 2.
            registerResponse = genson.deserialize(responseBytes, RegisterResponse.class);

            if (registerResponse == null) {
                registerResponse = new RegisterResponse();
                registerResponse.setCode(4);
                String message = "<html>Die Antwort auf die Anfrage an "
                        + httpUrlBuilder + " kann nicht deserialisiert werden:"
                        + "<br>" + responseString + "</html>";
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return registerResponse;
            }

            // Known codes get a fixed description. For 1, 400, 401 and 500, a German label is
            // placed before the server text. For 900, 901, 902, 903 and 910, the server text is
            // used when present, or a built-in default when it is null or empty. The code itself
            // is never changed, so the caller still sees it as nonzero.
            int code = registerResponse.getCode();
            String errortext = registerResponse.getErrortext();
            if (code == 1) { // interner Fehler im Clientmodul
                String message = "Fehler beim Registrieren des Benutzerkontos: Code 1 (interner Fehler im Clientmodul): "
                        + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) { // Account ist bereits in Benutzung
                String message = "Fehler beim Registrieren des Benutzerkontos: Code 400 (Account ist bereits in Benutzung): "
                        + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) { // Benutzer nicht autorisiert
                String message = "Fehler beim Registrieren des Benutzerkontos: Code 401 (Benutzer ist nicht authorisiert): "
                        + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 900) {
                // Example: code 900 with an empty errortext gives the message Fehler beim
                // Registrieren des Benutzerkontos: Code 900: followed by the built-in text about
                // the token signature.
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
                }
                String message = "Fehler beim Registrieren des Benutzerkontos: Code " + code + ": " + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 901) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
                }
                String message = "Fehler beim Registrieren des Benutzerkontos: Code " + code + ": " + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 902) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
                }
                String message = "Fehler beim Registrieren des Benutzerkontos: Code " + code + ": " + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 903) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Das Passwort passt nicht zum Benutzer.";
                }
                String message = "Fehler beim Registrieren des Benutzerkontos: Code " + code + ": " + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 910) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Benutzername ist bereits in Benutzung.";
                }
                String message = "Fehler beim Registrieren des Benutzerkontos: Code " + code + ": " + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) { // interner Fehler im AM (z.B. keine Verbindung zur DB)
                String message = "Fehler beim Registrieren des Benutzerkontos: Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): "
                        + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 0) {
                // write pkcs12 from registerResponse response, to file
                // check if path exists
                File dir = new File(AccountOverviewDialog.getCertDirectoryName());
                // A missing certificate directory is created first. If the file still cannot be
                // written, the catch below turns the response into code 2. FileOutputStream
                // replaces any earlier file with the same name.
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                // Success is the only branch that touches the file system. The bytes from the
                // reply are written unchanged and flushed before the stream closes.
                byte[] pkcs12 = registerResponse.getPkcs12();
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename))) {
                    bos.write(pkcs12);
                    bos.flush();
                }

            } else {
                // Any other nonzero code, for example 404, gets the generic form Code n: followed
                // by the server text.
                String message = "Fehler beim Registrieren des Benutzerkontos: Code " + code + ": " + errortext;
                registerResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }

        } catch (IOException | JsonBindingException ex) {
            // Code 2 is set on whatever object registerResponse currently refers to. After a
            // successful parse, that is the server's reply, so its other fields stay as received,
            // and only code and errortext are replaced.
            registerResponse.setCode(2);
            String message = "<html>Fehler beim Registrieren des Benutzerkontos: "
                    + " " + ex
                    + "<br>" + responseString
                    + "</html>";
            registerResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);

        }

        return registerResponse;


    }

    /**
     * Create-only flow: partnerCreateAccount runs in the background, and on success the account is
     * stored as erstellt. There is no registration, no certificate file and no login-context
     * change. The dialog text asks for an initial password that is to be changed right after
     * creation.
     */
    public void showCreateDialog(Account account) {

        final String kimCSR = AccountOverviewDialog.getCertFromDatabase(
                new String[]{"TI", "KIM", "kimCSR.pem"});
        if (kimCSR == null || kimCSR.isEmpty()) {
            EvaOkDialog.getInstance(KIM.evaClient)
                    .showDialog(
                            null, null,
                            0, "KIM",
                            "Benutzerkonto erstellen", "Der CSR wurde nicht in der Datenbank gefunden.");
            return;
        }

        // The subtitle is shared by every message box of this flow and by the progress dialog.
        String subtitle = "Benutzerkonto erstellen";

        float skalierung = KIM.evaClient.getFontSizeFactor();
        Dimension inputDimension = new Dimension((int) (250 * skalierung), (int) (30 * skalierung));

        JLabel lblInfo1 = new JLabel("Die von Ihnen gewünschte KIM-Mailadresse");
        JLabel lblInfo2 = new JLabel(account.getUsername());
        lblInfo2.setFont(new Font("Calibri", Font.BOLD, (int) (14 * KIM.evaClient.getFontSizeFactor())));
        JLabel lblInfo3 = new JLabel("ist verfügbar. Bitte wählen Sie ein Initialpasswort um das Benutzerkonto zu erstellen.");
        // This extra info line makes the form one row taller than in showComponents: rows 0 to 3
        // hold the texts, and rows 4 and 5 the password pairs.
        JLabel lblInfo4 = new JLabel("Dieses Initialpasswort muss gleich nach Erstellen wieder geändert werden.");

        JLabel lblPassword = new JLabel("Initialpasswort:");
        JPasswordField pwfPassword = new JPasswordField();
        pwfPassword.setMinimumSize(inputDimension);

        JLabel lblPassword2 = new JLabel("Initialpasswort Bestätigung:");
        JPasswordField pwfPassword2 = new JPasswordField();
        pwfPassword2.setMinimumSize(inputDimension);

        // ESC key should close the dialog
        JRootPane root = getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE",
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        dispose();
                    }
                });

        JPanel formPanel = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        int borderwidth = (int) (5 * skalierung);
        EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);
        int inset = (int) (2 * skalierung);
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        constr.weightx = 1;
        constr.fill = GridBagConstraints.BOTH;
        int row = 0;
        constr.gridx = 0;
        constr.gridy = row++;
        constr.gridwidth = 2;
        gridBag.setConstraints(lblInfo1, constr);
        formPanel.add(lblInfo1, constr);

        constr.gridx = 0;
        constr.gridy = row++;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblInfo2, constr);
        formPanel.add(lblInfo2, constr);

        constr.gridx = 0;
        constr.gridy = row++;
        constr.gridwidth = 2;
        gridBag.setConstraints(lblInfo3, constr);
        formPanel.add(lblInfo3, constr);

        constr.gridx = 0;
        constr.gridy = row++;
        constr.gridwidth = 2;
        gridBag.setConstraints(lblInfo4, constr);
        formPanel.add(lblInfo4, constr);

        constr.gridx = 0;
        constr.gridy = row;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblPassword, constr);
        formPanel.add(lblPassword, constr);

        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfPassword, constr);
        formPanel.add(pwfPassword, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblPassword2, constr);
        formPanel.add(lblPassword2, constr);

        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfPassword2, constr);
        formPanel.add(pwfPassword2, constr);

        JButton btnErstellung = new JButton("Benutzerkonto erstellen", Icons.getSmallImageIcon(
                "actions", "dialog-ok-apply"));


        JButton btnAbbrechen = new JButton("Abbrechen", Icons.getSmallImageIcon(
                "actions", "dialog-cancel"));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnErstellung);
        buttonPanel.add(btnAbbrechen);

        btnAbbrechen.addActionListener(e -> dispose());

        btnAbbrechen.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbbrechen.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        btnErstellung.addActionListener(e -> {

            if(!AccountOverviewDialog.isAdmissiblePassword(pwfPassword.getPassword())) {
                String message = "<html>Bitte geben Sie ein gültiges Passwort ein." +
                        "<br>Ein gültiges Passwort besteht aus mindestens 8 Zeichen," +
                        "<br>enthält mindestens eine Ziffer, mindestens einen Klein- und" +
                        "<br>einen Großbuchstaben und enthält nur die folgenden Zeichen:" +
                        "<br>a-zA-Z0-9$#-:!\\\"%&/()=?,{}[].~+*'_;<>|@</html>";
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                subtitle, message);
                pwfPassword.grabFocus();
                return;
            }

            if (!Arrays.equals(pwfPassword.getPassword(), pwfPassword2.getPassword())) {
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                subtitle,
                                "Die beiden Passwörter müssen übereinstimmen.");
                pwfPassword.grabFocus();
                return;
            }

            // As in showComponents, the password is stored before the create call, and only null
            // or an ERROR&& prefix stops the flow.
            String result = AccountOverviewDialog.insertPassword(account.getIndex(), pwfPassword.getPassword());

            if( (result == null) || (result.startsWith("ERROR&&")) ) {
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                subtitle, "Fehler bei der Verarbeitung des Passworts");
                pwfPassword.grabFocus();
                return;
            }

            String konnektorSerialNumber = AccountOverviewDialog.readKonnektorSerialNumber();
            if(konnektorSerialNumber == null || konnektorSerialNumber.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                subtitle, "Die Seriennummer des TI-Konnektors wurde nicht gefunden.");
                return;
            }


            // doInBackground returns whatever partnerCreateAccount produced, or code 10 if that is
            // null. done() decides the outcome from the code alone.
            SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {
                @Override
                protected StandardResponse doInBackground() throws Exception {

                        CreateRequest createRequest = new CreateRequest();
                        createRequest.setAgb("true");
                        createRequest.setUsername(account.getUsername());
                        createRequest.setPasswordstring(new String(pwfPassword.getPassword()));
                        createRequest.setTelematikId(account.getTelematikId());
                        createRequest.setSerial(konnektorSerialNumber);
                        createRequest.setPkcs12(kimCSR);

                        StandardResponse standardResponse = partnerCreateAccount(createRequest);

                        if (standardResponse == null) {
                            standardResponse = new StandardResponse();
                            standardResponse.setCode(10);
                            standardResponse.setErrortext("Das Benutzerkonto konnte nicht erstellt werden.");
                            return standardResponse;
                        }

                        if (standardResponse.getCode() != 0) {
                            return standardResponse;
                        }

                        return standardResponse;

                    }

                @Override
                protected void done() {

                    this.firePropertyChange("RESULT", null, null);
                    try {
                        StandardResponse response = get();
                        if(response == null) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            subtitle, "Das Benutzerkonto konnte nicht erstellt werden.");
                        } else if (response.getCode() != HttpURLConnection.HTTP_NO_CONTENT && response.getCode() != HttpURLConnection.HTTP_OK && response.getCode() != 0) {
                            // Codes other than 0, 200 and 204 show the errortext prepared by
                            // partnerCreateAccount, for example its HTML message for code 2.
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            subtitle, response.getErrortext());
                        } else {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            subtitle, "Das Benutzerkonto wurde erfolgreich erstellt.");
                            // Setting erstellt here, on the event thread, is the only thing that
                            // lets the storage steps below run.
                            account.setState("erstellt");
                        }

                        String state = account.getState();
                        String result;
                        // Any state other than erstellt ends done() here, so a failed creation
                        // writes no account row. The password stored by the click handler is not
                        // removed.
                        if (!"erstellt".equals(state)) { // nur erstellte Konten werden in der Datenbank gespeichert
                            return;
                        }

                        // Unlike the combined flow, a successful insert is not followed by a
                        // second password write or a login-context change; rebuilding the table is
                        // the last step.
                        result = AccountOverviewDialog.insertNewAccount(account);

                        if (result == null || result.isEmpty()) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            subtitle, "Beim Schreiben des Benutzerkontos in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                            return;
                        }

                        if (result.startsWith("ERROR&&")) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            subtitle,
                                            "<html>Beim Schreiben des Benutzerkontos in die Datenbank ist ein Fehler aufgetreten:"
                                                    + "<br>" + result.split("ERROR&&")[1] + "</html>");
                            return;
                        }

                        // refresh account table
                        AccountOverviewDialog.readAccountInformation();
                        AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                        AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());

                    } catch(InterruptedException | ExecutionException ex) {
                        // The exception is logged and a shorter generic message is shown; nothing
                        // is stored.
                        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                subtitle, "Es ist ein unerwarteter Fehler aufgetreten.");
                    }
                }

            };

            ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null,
                    false, null, true, "KIM",
                    subtitle, "Benutzerkonto wird erstellt...");

            progressDialog.showDialog();

            dispose();
        });

        btnErstellung.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnErstellung.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnErstellung.getActionListeners()[0].actionPerformed(e);
            }
        });


        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(KIM.evaClient.getMainFrame());
        setVisible(true);

    }

    /**
     * Registration flow against the admin module using RegisterRequest1_5, which carries the
     * connector id passed in, the previous password and a new password. No CSR check and no
     * certificate file are involved. On success the account is stored as registered, the new
     * password is written, the table is rebuilt and the login contexts are replaced.
     */
    public void showRegisterDialog(Account account, String konnektorId) {

        String subtitle = "Benutzerkonto registrieren";

        float skalierung = KIM.evaClient.getFontSizeFactor();
        Dimension inputDimension = new Dimension((int) (250 * skalierung), (int) (30 * skalierung));

        JLabel lblInfo1 = new JLabel("Bitte vergeben Sie für die Registrierung der Adresse");
        JLabel lblInfo2 = new JLabel(account.getUsername());
        lblInfo2.setFont(new Font("Calibri", Font.BOLD, (int) (14 * KIM.evaClient.getFontSizeFactor())));
        JLabel lblInfo3 = new JLabel("ein neues Passwort:");

        JLabel lblInitialPassword = new JLabel("bisheriges Passwort:");
        JPasswordField pwfInitialPassword = new JPasswordField();
        pwfInitialPassword.setMinimumSize(inputDimension);
        // Only this field also gets a preferred size. pack() therefore sizes column 1 to at least
        // the scaled 250 by 30 pixels, and through fill BOTH the two other fields in that column
        // take the same width.
        pwfInitialPassword.setPreferredSize(inputDimension);

        JLabel lblNewPassword = new JLabel("Neues Passwort:");
        JPasswordField pwfNewPassword = new JPasswordField();
        pwfNewPassword.setMinimumSize(inputDimension);

        JLabel lblNewPassword2 = new JLabel("Neues Passwort Bestätigung:");
        JPasswordField pwfNewPassword2 = new JPasswordField();
        pwfNewPassword2.setMinimumSize(inputDimension);

        // ESC key should close the dialog
        JRootPane root = getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE",
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        dispose();
                    }
                });

        JPanel formPanel = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        int borderwidth = (int) (5 * skalierung);
        EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);
        int inset = (int) (2 * skalierung);
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        constr.weightx = 1;
        constr.fill = GridBagConstraints.BOTH;
        int row = 0;
        constr.gridx = 0;
        constr.gridy = row++;
        constr.gridwidth = 2;
        gridBag.setConstraints(lblInfo1, constr);
        formPanel.add(lblInfo1, constr);

        constr.gridx = 0;
        constr.gridy = row++;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblInfo2, constr);
        formPanel.add(lblInfo2, constr);

        constr.gridx = 0;
        constr.gridy = row++;
        constr.gridwidth = 2;
        gridBag.setConstraints(lblInfo3, constr);
        formPanel.add(lblInfo3, constr);

        // Rows: 0 to 2 hold the texts, 3 the previous password, 4 the new password and 5 the
        // confirmation.
        constr.gridx = 0;
        constr.gridy = row;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblInitialPassword, constr);
        formPanel.add(lblInitialPassword, constr);

        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(pwfInitialPassword, constr);
        formPanel.add(pwfInitialPassword, constr);

        constr.gridx = 0;
        constr.gridy = row;
        constr.gridwidth = 1;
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

        JButton btnRegistrierung = new JButton("Benutzerkonto registrieren", Icons.getSmallImageIcon(
                "actions", "dialog-ok-apply"));


        JButton btnAbbrechen = new JButton("Abbrechen", Icons.getSmallImageIcon(
                "actions", "dialog-cancel"));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnRegistrierung);
        buttonPanel.add(btnAbbrechen);

        btnAbbrechen.addActionListener(e -> dispose());

        btnAbbrechen.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbbrechen.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        btnRegistrierung.addActionListener(e -> {

            // Only the new password is checked against the rules and compared with its
            // confirmation. The previous password is sent as typed, even when it is empty.
            if(!AccountOverviewDialog.isAdmissiblePassword(pwfNewPassword.getPassword())) {
                String message = "<html>Bitte geben Sie ein gültiges Passwort ein." +
                        "<br>Ein gültiges Passwort besteht aus mindestens 8 Zeichen," +
                        "<br>enthält mindestens eine Ziffer, mindestens einen Klein- und" +
                        "<br>einen Großbuchstaben und enthält nur die folgenden Zeichen:" +
                        "<br>a-zA-Z0-9$#-:!\\\"%&/()=?,{}[].~+*'_;<>|@</html>";
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                "Benutzerkonto registrieren", message);
                pwfNewPassword.grabFocus();
                return;
            }

            if (!Arrays.equals(pwfNewPassword.getPassword(), pwfNewPassword2.getPassword())) {
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                subtitle, "Die beiden Passwörter müssen übereinstimmen.");
                pwfNewPassword.grabFocus();
                return;
            }

            // The new password, not the previous one, is stored before the remote call.
            String result = AccountOverviewDialog.insertPassword(account.getIndex(), pwfNewPassword.getPassword());

            if( (result == null) || (result.startsWith("ERROR&&")) ) {
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                subtitle, "Fehler bei der Verarbeitung des Passworts");
                pwfNewPassword.grabFocus();
                return;
            }

            // The serial number must be present for the flow to go on, but it is not put into the
            // request; the connector is identified by konnektorId.
            String konnektorSerialNumber = AccountOverviewDialog.readKonnektorSerialNumber();
            if(konnektorSerialNumber == null || konnektorSerialNumber.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(
                                null, null,
                                0, "KIM",
                                subtitle, "Die Seriennummer des TI-Konnektors wurde nicht gefunden.");
                return;
            }


            SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {
                @Override
                protected StandardResponse doInBackground() throws Exception {

                    StandardResponse standardResponse = new StandardResponse();

                    // An empty handle stops registration with code 10 before any request is sent.
                    // The request then takes the handle from account.getCardHandle().
                    String cardHandle = AccountOverviewDialog.updateCardHandle(account);
                    if(cardHandle.isEmpty()) {

                        standardResponse.setCode(10);
                        standardResponse
                                .setErrortext("Das Benutzerkonto konnte nicht registriert werden, da das Karten-Handle nicht bestimmt werden konnte.");
                        return standardResponse;
                    }

                    // Both the previous and the new password are turned from the fields into
                    // Strings for JSON. The connector id comes from the caller.
                    RegisterRequest1_5 registerRequest = new RegisterRequest1_5();
                    registerRequest.setKonnektorId(konnektorId);
                    registerRequest.setCardHandle(account.getCardHandle());
                    registerRequest.setClientSystemId(account.getClientSystemId());
                    registerRequest.setMandantId(account.getMandantId());
                    registerRequest.setUserId(account.getUserId());
                    registerRequest.setWorkplaceId(account.getWorkplaceId());
                    registerRequest.setUsername(account.getUsername());
                    registerRequest.setPassword(new String(pwfInitialPassword.getPassword()));
                    registerRequest.setNewPassword(new String(pwfNewPassword.getPassword()));

                    standardResponse = amRegisterAccount1_5(registerRequest);
                    if (standardResponse == null) {
                        standardResponse = new StandardResponse();
                        standardResponse.setCode(10);
                        standardResponse.setErrortext("Das Benutzerkonto konnte nicht registriert werden.");
                        return standardResponse;
                    }

                    // Codes 0, 200 and 204 count as success. amRegisterAccount1_5 can return HTTP
                    // statuses as codes. Example: an HTTP 204 reply with an empty body returns
                    // code 204 with a text about the empty answer, and done() still reports
                    // success because 204 is accepted.
                    int code = standardResponse.getCode();
                    if (code != HttpURLConnection.HTTP_NO_CONTENT && code != HttpURLConnection.HTTP_OK&& code != 0) { // 204 No Content
                        return standardResponse;
                    }

                    return standardResponse;

                }

                // Follows the same storage sequence as showComponents, but keyed only on the state
                // registered, so a failed registration leaves the account unstored and the login
                // contexts untouched.
                @Override
                protected void done() {

                    // RESULT is fired before any message box of this worker appears.
                    this.firePropertyChange("RESULT", null, null);
                    try {
                        StandardResponse response = get();
                        if(response == null) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            subtitle, "Das Benutzerkonto konnte nicht erstellt werden.");
                        } else if (response.getCode() != HttpURLConnection.HTTP_NO_CONTENT && response.getCode() != HttpURLConnection.HTTP_OK && response.getCode() != 0) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            subtitle, response.getErrortext());
                        } else {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(
                                            null, null,
                                            0, "KIM",
                                            subtitle, "Das Benutzerkonto wurde erfolgreich registriert.");
                            account.setState("registered");
                        }

                        String state = account.getState();
                        String result;
                        if ("registered".equals(state)) { // nur registrierte Konten werden in der Datenbank gespeichert

                            result = AccountOverviewDialog.insertNewAccount(account);

                            if (result == null || result.isEmpty()) {
                                EvaOkDialog.getInstance(KIM.evaClient)
                                        .showDialog(
                                                null, null,
                                                0, "KIM",
                                                subtitle, "Beim Schreiben des Benutzerkontos in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                                return;
                            }

                            if (result.startsWith("ERROR&&")) {
                                EvaOkDialog.getInstance(KIM.evaClient)
                                        .showDialog(
                                                null, null,
                                                0, "KIM",
                                                subtitle,
                                                "<html>Beim Schreiben des Benutzerkontos in die Datenbank ist ein Fehler aufgetreten:"
                                                        + "<br>" + result.split("ERROR&&")[1] + "</html>");
                                return;
                            }

                            // Passwort übertragen
                            result = AccountOverviewDialog.insertPassword(account.getIndex(), pwfNewPassword.getPassword());
                            // The new password is written again under this index once the account
                            // row exists. The field is read after the dialog's dispose(), which
                            // leaves its contents intact.
                            if (result == null || result.isEmpty()) {
                                EvaOkDialog.getInstance(KIM.evaClient)
                                        .showDialog(
                                                null, null,
                                                0, "KIM",
                                                subtitle, "Beim Schreiben des Passworts ist ein Fehler aufgetreten.");
                                return;
                            }

                            if (result.startsWith("ERROR&&")) {
                                EvaOkDialog.getInstance(KIM.evaClient)
                                        .showDialog(
                                                null, null,
                                                0, "KIM",
                                                subtitle, result.split("ERROR&&")[1]);
                                return;
                            }

                            // refresh account table
                            AccountOverviewDialog.readAccountInformation();
                            // The account information is reloaded, a new model is built and set on
                            // the shared table, as in the other two flows.
                            AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                            AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());
                        }

                        // if account registered, delete old contexts and create new login context
                        if ("registered".equals(state)) {
                            AccountOverviewDialog.deleteContexts(account.getIndex(), false);

                            AccountOverviewDialog.insertLoginContext(account);

                        }

                    } catch(InterruptedException | ExecutionException ex) {
                        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                subtitle, "Es ist ein unerwarteter Fehler aufgetreten.");
                    }
                }

            };

            ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null,
                    false, null, true, "KIM",
                    subtitle, "Benutzerkonto wird registriert...");

            progressDialog.showDialog();

            dispose();
        });

        btnRegistrierung.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnRegistrierung.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnRegistrierung.getActionListeners()[0].actionPerformed(e);
            }
        });


        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(KIM.evaClient.getMainFrame());
        setVisible(true);
    }

    /**
     * Posts RegisterRequest1_5 to the admin module's register segment through getDummyHttpClient
     * rather than the partner client. Whenever the body is missing, empty or not deserializable,
     * the HTTP status becomes the code; once JSON is parsed, the code from the JSON is used
     * instead. Success codes 0, 200 and 204 are returned unchanged, and every other code gets
     * errortext rewritten with a description. Only I/O errors map to the local code 2, and a
     * missing response to 5.
     */
    public static StandardResponse amRegisterAccount1_5(RegisterRequest1_5 registerRequest) {

        String errorDescription = "Fehler beim Registrieren des Benutzerkontos";

        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();

        StandardResponse standardResponse = new StandardResponse();

        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");

        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("register");

        String responseString = "";

        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(genson.serialize(registerRequest), mediaTypeApplicationJson))
                .build();

        Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);

        try (Response response = call.execute();){

            if (response == null) {
                String message = errorDescription + ": Es wurde keine Antwort vom Administrationsmodul erhalten.";
                standardResponse.setCode(5);
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            // The HTTP status is kept in code so the fallbacks below can report it. It is
            // overwritten by the JSON code once a reply has been parsed.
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

            // An empty body is not an error by itself. With HTTP 204, showRegisterDialog treats
            // the returned code 204 as success; with HTTP 500, code 500 reaches the user together
            // with this message.
            if(responseString == null || responseString.isEmpty()) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(code);
                String message = errorDescription + ": Die Antwort ist null oder leer";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            // This inner try keeps JSON errors apart from I/O errors: a JsonBindingException
            // reports the HTTP status, whereas the outer catch uses code 2.
            try {
                standardResponse = genson.deserialize(responseBytes, StandardResponse.class);
                if (standardResponse == null) {
                    standardResponse = new StandardResponse();
                    standardResponse.setCode(code);
                    String message = errorDescription + ": Die Antwort konnte nicht deserialisiert werden: " + responseString;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;
                }

                // Eine standardResponse wurde empfangen
                code = standardResponse.getCode();
                // From here on, the code in the JSON decides, whatever the HTTP status was. A 200
                // reply whose JSON carries code 409 is reported as 409.
                String responseErrorText = standardResponse.getErrortext();

                // Each known error code returns with errortext rewritten as the description, the
                // code with its label, and the server text. For example, 420 with text X ends in
                // the rule label followed by X. The code is left as received.
                if (code == 1) {
                    // Code 1: interner Fehler im Clientmodul
                    String message = errorDescription + ": Code 1 (interner Fehler im Clientmodul): "
                            + responseErrorText;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;

                } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Code 400: Fehler in den Eingangsdaten
                    String message = errorDescription + ": Code 400 (Fehler in den Eingangsdaten): "
                            + responseErrorText;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;

                } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Code 401 Benutzer nicht autorisiert
                    String message = errorDescription + ": Code 401 (Benutzer ist nicht authorisiert): "
                            + responseErrorText;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;

                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Code 404: E-Mail-Adresse oder Endpunkt nicht gefunden
                    String message = errorDescription + ": Code 404 (E-Mail-Adresse oder Endpunkt nicht gefunden): "
                            + responseErrorText;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;

                } else if (code == 409) {
                    // Code 409 Conflict: E-Mail-Adresse bereits vergeben
                    String message = errorDescription + ": Code 409 (E-Mail-Adresse bereits vergeben): "
                            + responseErrorText;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;

                } else if (code == 420) {
                    // Code 420 Username oder Passwort entspricht nicht den Regeln
                    String message = errorDescription + ": Code 420 "
                            + "(Username oder Passwort entspricht nicht den Regeln): "
                            + responseErrorText;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;

                } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // Code 500 Internal Server Error
                    String message = errorDescription + ": Code 500 (Internal Server Error): "
                            + responseErrorText;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;

                } else if (code == 502) {
                    // Code 502: VZD nicht erreichbar bzw. liefert Fehler
                    String message = errorDescription + ": Code 502 (VZD nicht erreichbar bzw. liefert Fehler): "
                            + responseErrorText;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;

                } else if (code == 0 || code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) { // Erfolg, 204: No Content
                    // The success reply is returned untouched, including any errortext the server
                    // sent.
                    return standardResponse;

                } else {
                    // unbekannte Fehler
                    String message = errorDescription + ": Code " + code + ": "
                            + responseErrorText;
                    standardResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                    return standardResponse;
                }

            } catch (JsonBindingException ex) {
                // code still holds the HTTP status here, because the exception arises in
                // deserialize before code is reassigned. For the same reason, standardResponse is
                // still the object created at the start.
                standardResponse.setCode(code);
                String message = "<html>" + errorDescription + ": "
                        + " " + ex
                        + "<br>" + responseString
                        + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message, ex);
                return standardResponse;

            }

        } catch (IOException ex) {
            // I/O failures, including those while reading the body, use code 2. The message
            // includes responseString, which is still empty when the failure came before the body
            // was read.
            standardResponse.setCode(2);
            String message = "<html>" + errorDescription + ": "
                    + " " + ex
                    + "<br>" + responseString
                    + "</html>";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);

        }

        // Reached only after the IOException catch, because every path inside the try returns on
        // its own.
        return standardResponse;

    }
}
