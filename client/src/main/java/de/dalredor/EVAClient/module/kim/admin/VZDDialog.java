/*
 * Edits, reads and deletes an account's VZD entries through a service whose URL and HTTP client
 * come from AccountOverviewDialog. showComponents builds a modal form from an Account and a
 * specialization map. Saving checks the postal code, writes the edited values into the Account,
 * builds a VZDRequest and runs amPutVZD on a SwingWorker shown by a ProgressDialog, then stores
 * the account via insertVZD. amGetVZD and amDeleteVZD send GET and DELETE with the same five
 * identifiers as query parameters, and requestDeleteVZD runs the delete in a worker. Each HTTP
 * method returns a response carrying either the server's code or a local failure code.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.jidesoft.combobox.ListExComboBox;
import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.StandardRequest;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAClient.module.kim.admin.am.VZDRequest;
import de.dalredor.EVAClient.module.kim.admin.am.VZDResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
 * Holds no fields. All state of an open form lives in locals and lambdas created by
 * showComponents, so each call builds its own widgets and closes over the Account and map it was
 * given.
 */
public class VZDDialog extends JDialog {

    /**
     * Creates a modal dialog owned by the main frame. Closing it disposes it rather than hiding
     * it, and nothing is shown until showComponents runs.
     */
    public VZDDialog() {

        super(KIM.evaClient.getMainFrame(), true);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle("Einträge im VZD bearbeiten");
    }

    /**
     * Builds and shows the form for one account, then blocks in setVisible until the modal dialog
     * is closed. A null account returns at once with nothing shown, while mapSubject is read
     * without a null check. The Save handler closes over both arguments and changes the given
     * Account in place.
     */
    public void showComponents(final Account account, final Map<Integer, Specialization> mapSubject) {

        if (account == null) {
            return;
        }

        // All pixel sizes scale by the font factor and are truncated to int. With factor 1.5 each
        // input becomes 450 by 45, the border 7 (7.5 truncated) and the grid inset 3.
        float skalierung = KIM.evaClient.getFontSizeFactor();
        Dimension inputDimension = new Dimension((int) (300f * skalierung), (int) (30f * skalierung));

        JLabel lblCommonName;
        JTextField txfCommonName;

        JLabel lblDisplayName;
        JTextField txfDisplayName;

        JLabel lblGivenName;
        JTextField txfGivenName;

        JLabel lblLocalityName;
        JTextField txfLocalityName;

        JLabel lblOrganization;
        JTextField txfOrganization;

        JLabel lblOtherName;
        JTextField txfOtherName;

        JLabel lblPostalCode;
        JTextField txfPostalCode;

        JLabel lblStateOrProvinceName;
        // The leading empty entry lets the user choose no state. The selected string is saved and
        // sent exactly as listed, without trimming.
        String[] arrayStateOrProvinceName = {"", "Baden-Württemberg", "Bayern", "Berlin", "Brandenburg", "Bremen", "Hamburg",
            "Hessen", "Mecklenburg-Vorpommern", "Niedersachsen", "Nordrhein-Westfalen", "Rheinland-Pfalz", "Saarland", "Sachsen",
            "Sachsen-Anhalt", "Schleswig-Holstein", "Thüringen"};
        ListExComboBox cmbStateOrProvinceName;

        JLabel lblStreetAddress;
        JTextField txfStreetAddress;

        JLabel lblSubject;
        ListExComboBox cmbSubject;

        JLabel lblSurname;
        JTextField txfSurname;

        JLabel lblTitle;
        // As with the state list, the empty first entry stands for no title. The chosen text is
        // sent as is, without trimming.
        String[] arrayTitle = {"", "Dr.", "Dr. med.", "Dipl.-Med.", "Prof. Dr. med."};
        ListExComboBox cmbTitle;

        lblCommonName = new JLabel("Vor- und Nachname:");
        lblCommonName.setPreferredSize(inputDimension);
        txfCommonName = new JTextField();
        txfCommonName.setText(account.getCommonName());
        // Common name, display name, given name and surname are shown read-only and are never read
        // back on save. They are therefore neither written to the Account nor sent in the request.
        txfCommonName.setEnabled(false);
        txfCommonName.setPreferredSize(inputDimension);

        lblDisplayName = new JLabel("angezeigter Name:");
        txfDisplayName = new JTextField();
        txfDisplayName.setText(account.getDisplayName());
        txfDisplayName.setEnabled(false);
        txfDisplayName.setPreferredSize(inputDimension);

        lblGivenName = new JLabel("Vorname:");
        txfGivenName = new JTextField();
        txfGivenName.setText(account.getGivenName());
        txfGivenName.setEnabled(false);
        txfGivenName.setPreferredSize(inputDimension);

        lblLocalityName = new JLabel("Ort:");
        txfLocalityName = new JTextField();
        txfLocalityName.setText(account.getLocalityName());
        txfLocalityName.setPreferredSize(inputDimension);

        lblOrganization = new JLabel("Name der Betriebsstätte:");
        txfOrganization = new JTextField();
        txfOrganization.setText(account.getOrganization());
        txfOrganization.setPreferredSize(inputDimension);

        lblOtherName = new JLabel("anderer Name:");
        txfOtherName = new JTextField();
        txfOtherName.setText(account.getOtherName());
        txfOtherName.setPreferredSize(inputDimension);

        lblPostalCode = new JLabel("Postleitzahl:");
        txfPostalCode = new JTextField();
        txfPostalCode.setText(account.getPostalCode());
        txfPostalCode.setPreferredSize(inputDimension);

        lblStateOrProvinceName = new JLabel("Bundesland oder Region:");
        cmbStateOrProvinceName = new ListExComboBox(arrayStateOrProvinceName);
        cmbStateOrProvinceName.setSelectedItem(account.getStateOrProvinceName());
        cmbStateOrProvinceName.setPreferredSize(inputDimension);

        lblStreetAddress = new JLabel("Straße und Hausnummer:");
        txfStreetAddress = new JTextField();
        txfStreetAddress.setText(account.getStreetAddress());
        txfStreetAddress.setPreferredSize(inputDimension);

        lblSubject = new JLabel("Fachgebiet:");
        // The subject list starts with an empty choice and then follows the map's key iteration
        // order. Each entry is the display name prefixed by four spaces per level, so level 0 gets
        // no prefix and level 2 gets eight spaces.
        cmbSubject = new ListExComboBox();
        cmbSubject.addItem("");
        for (int i : mapSubject.keySet()) {
            int level = mapSubject.get(i).getLevel();
            StringBuilder sbSubject = new StringBuilder();
            String displayName = mapSubject.get(i).getDisplayName();

            // Entries named exactly "obsolet" are left out of the list, so they can neither be
            // chosen nor preselected.
            if ("obsolet".equals(displayName)) {
                continue;
            }

            // indent entries according to their hierarchy level
            for (int j = 1; j <= level; j++) {
                sbSubject.append("    ");
            }
            sbSubject.append(displayName);
            cmbSubject.addItem(sbSubject.toString());

            // The stored subject is compared with the bare display name, but the indented text is
            // selected, because that is what the combo holds. If several entries share the name,
            // the last matching call decides the selection.
            if (displayName.equals(account.getSubject())) {
                cmbSubject.setSelectedItem(sbSubject.toString());
            }
        }

        cmbSubject.setPreferredSize(inputDimension);

        lblSurname = new JLabel("Nachname:");
        txfSurname = new JTextField();
        txfSurname.setText(account.getSurname());
        txfSurname.setEnabled(false);
        txfSurname.setPreferredSize(inputDimension);

        lblTitle = new JLabel("Titel:");
        cmbTitle = new ListExComboBox(arrayTitle);
        cmbTitle.setSelectedItem(account.getTitle());
        cmbTitle.setPreferredSize(inputDimension);

        JRootPane root = this.getRootPane();
        // Binding Escape in the root pane's WHEN_IN_FOCUSED_WINDOW map closes the dialog whichever
        // child has focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel formPanel = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        int borderwidth = (int) (5f * skalierung);
        EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);

        int inset = (int) (2f * skalierung);
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        // A weightx of 1.0 with fill BOTH lets both columns share extra width when the dialog
        // grows.
        constr.weightx = 1.0;
        constr.fill = GridBagConstraints.BOTH;

        // row is post-incremented when each field is placed in column 1, so every label shares a
        // row with its field. The twelve pairs fill rows 0 to 11 in the order they are added
        // below.
        int row = 0;

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblGivenName, constr);
        formPanel.add(lblGivenName, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfGivenName, constr);
        formPanel.add(txfGivenName, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblSurname, constr);
        formPanel.add(lblSurname, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfSurname, constr);
        formPanel.add(txfSurname, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblCommonName, constr);
        formPanel.add(lblCommonName, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfCommonName, constr);
        formPanel.add(txfCommonName, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblDisplayName, constr);
        formPanel.add(lblDisplayName, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfDisplayName, constr);
        formPanel.add(txfDisplayName, constr);

        constr.gridx = 0;
        constr.gridy = row;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblTitle, constr);
        formPanel.add(lblTitle, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(cmbTitle, constr);
        formPanel.add(cmbTitle, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblOtherName, constr);
        formPanel.add(lblOtherName, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfOtherName, constr);
        formPanel.add(txfOtherName, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblOrganization, constr);
        formPanel.add(lblOrganization, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfOrganization, constr);
        formPanel.add(txfOrganization, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblSubject, constr);
        formPanel.add(lblSubject, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(cmbSubject, constr);
        formPanel.add(cmbSubject, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblStreetAddress, constr);
        formPanel.add(lblStreetAddress, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfStreetAddress, constr);
        formPanel.add(txfStreetAddress, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblPostalCode, constr);
        formPanel.add(lblPostalCode, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfPostalCode, constr);
        formPanel.add(txfPostalCode, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblLocalityName, constr);
        formPanel.add(lblLocalityName, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfLocalityName, constr);
        formPanel.add(txfLocalityName, constr);

        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblStateOrProvinceName, constr);
        formPanel.add(lblStateOrProvinceName, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(cmbStateOrProvinceName, constr);
        formPanel.add(cmbStateOrProvinceName, constr);

        JButton btnSpeichern = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));

        JButton btnAbb = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnSpeichern);
        buttonPanel.add(btnAbb);

        // Cancel only disposes the dialog. Nothing in the Account has been changed at that point,
        // because values are copied only by Save.
        btnAbb.addActionListener(e -> dispose());

        // getInputMap() without an argument returns the WHEN_FOCUSED map, so Enter cancels only
        // while this button has focus.
        btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbb.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Save handler: it validates input, copies the edited fields into the Account, builds the
        // request and starts the worker. A failed postal-code check returns before anything is
        // changed and leaves the dialog open for correction.
        btnSpeichern.addActionListener(e -> {

            // postal code match pattern ^\d{5}$
            String postalCode = txfPostalCode.getText().trim();
            // An empty code is allowed. Otherwise String.matches requires the whole trimmed text
            // to be five digits, so "1234" and "12345a" are rejected while " 12345 " passes after
            // trimming.
            if (!"".equals(postalCode) && !postalCode.matches("\\d{5}")) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                        "Einträge im VZD bearbeiten", "Bitte geben Sie eine gültige Postleitzahl ein.");
                return;
            }

            String localityName = txfLocalityName.getText().trim();

            String organization = txfOrganization.getText().trim();

            String otherName = txfOtherName.getText().trim();

            // Combo selections may be null, so each one falls back to an empty string rather than
            // the text "null".
            Object stateOrProvinceNameObject = cmbStateOrProvinceName.getSelectedItem();
            String stateOrProvinceName = "";
            if (stateOrProvinceNameObject != null) {
                stateOrProvinceName = stateOrProvinceNameObject.toString();
            }

            String streetAddress = txfStreetAddress.getText().trim();

            Object subjectObject = cmbSubject.getSelectedItem();

            String subject = "";

            if (subjectObject != null) {
                // Trimming strips the level indentation added when the list was filled. An entry
                // shown with eight leading spaces becomes the bare display name again, so it can
                // match getDisplayName in the lookup below.
                subject = subjectObject.toString().trim();
            }

            Object titleObject = cmbTitle.getSelectedItem();
            String title = "";
            if (titleObject != null) {
                title = titleObject.toString();
            }

            // The Account is updated in memory before the service is called, so it holds the new
            // values whatever the outcome. After a success, done() hands this same object to
            // insertVZD.
            account.setLocalityName(localityName);
            account.setOrganization(organization);
            account.setOtherName(otherName);
            account.setPostalCode(postalCode);
            account.setStateOrProvinceName(stateOrProvinceName);
            account.setStreetAddress(streetAddress);
            account.setSubject(subject);
            account.setTitle(title);

            // am aufrufen
            final VZDRequest request = new VZDRequest();
            // The subject defaults to an empty string. Only a specialization whose display name
            // equals the trimmed selection turns it into a URN; for example, code system cs and
            // code 42 give "urn:psc:cs:42". Because of the break, the first match in iteration
            // order wins.
            request.setSubject("");
            for (int i : mapSubject.keySet()) {
                if (mapSubject.get(i).getDisplayName().equals(subject)) {
                    request.setSubject("urn:psc:" + mapSubject.get(i).getCodeSystem() + ":" + mapSubject.get(i).getCode());
                    break;
                }
            }

            // The five identifiers are copied unchanged from the Account. They are the same set
            // that amGetVZD and amDeleteVZD send as query parameters.
            request.setCardHandle(account.getCardHandle());
            request.setClientSystemId(account.getClientSystemId());
            request.setMandantId(account.getMandantId());
            request.setUserId(account.getUserId());
            request.setWorkplaceId(account.getWorkplaceId());

            request.setLocalityName(localityName);
            request.setOrganization(organization);
            request.setOtherName(otherName);
            request.setPostalCode(postalCode);
            request.setStateOrProvinceName(stateOrProvinceName);
            request.setStreetAddress(streetAddress);
            request.setTitle(title);

            // The HTTP call runs in doInBackground, off the event dispatch thread. done() runs on
            // that thread and turns the result into messages for the user.
            SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {

                @Override
                protected StandardResponse doInBackground() throws Exception {

                    StandardResponse response = amPutVZD(request);

                    return response;
                }

                @Override
                protected void done() {
                    // The RESULT property change is fired before get() and outside the try, so
                    // listeners hear of completion even when the task failed.
                    // PropertyChangeSupport still fires it although both values are null.
                    this.firePropertyChange("RESULT", null, null);
                    try {
                        StandardResponse response = get();

                        // A null result gets the generic failure text. Exceptions thrown by the
                        // task do not land here; they arrive as ExecutionException in the catch
                        // below.
                        if (response == null) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                    "Einträge im VZD bearbeiten", "Die Daten konnten nicht im VZD eingetragen werden.");
                        } else {
                            // A nonzero code shows the errortext as amPutVZD prepared it, which
                            // already names the operation and the code.
                            if (response.getCode() != 0) {
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                        "Einträge im VZD bearbeiten", response.getErrortext());
                            } else {
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                        "Einträge im VZD bearbeiten", "Die Daten im VZD wurden erfolgreich geändert.");

                                // insertVZD runs only after the service reported code 0, and it
                                // runs here on the event dispatch thread. A null or empty return
                                // counts as failure. A value starting with ERROR&& shows the text
                                // after the marker, so "ERROR&&x" shows "x". Any other value
                                // counts as success and shows no further message.
                                String returnValue = AccountOverviewDialog.insertVZD(account);
                                if (returnValue == null || "".equals(returnValue)) {
                                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                            "Einträge im VZD bearbeiten",
                                            "Beim Schreiben in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
                                } else if (returnValue.startsWith("ERROR&&")) {
                                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                            "Einträge im VZD bearbeiten", returnValue.split("ERROR&&")[1]);
                                }
                            }
                        }

                    } catch (InterruptedException | ExecutionException ex) {
                        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "Einträge im VZD bearbeiten", "Die Daten konnten nicht im VZD eingetragen werden.");
                    }
                }
            };

            ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false,
                    null, true, "KIM", "Einträge im VZD bearbeiten", "Die Einträge werden geschrieben...");

            progressDialog.showDialog();

            // The edit dialog is disposed right after showDialog returns. The worker's done() uses
            // only the Account and static helpers, not this dialog's widgets.
            dispose();
        });

        btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnSpeichern.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter on the focused Save button calls the first registered action listener.
                // That is the save lambda above, the only listener this code adds, and it receives
                // the ActionEvent from the key binding.
                btnSpeichern.getActionListeners()[0].actionPerformed(e);
            }
        });

        // pack sizes the dialog from the scaled preferred sizes before it is centred on the main
        // frame. setVisible(true) on this modal dialog blocks until the dialog is disposed.
        this.setLayout(new BorderLayout());
        this.add(formPanel, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.SOUTH);
        this.pack();

        this.setLocationRelativeTo(KIM.evaClient.getMainFrame());
        this.setVisible(true);
    }

    /**
     * Reads an account's VZD entries with a GET on the vzd path. When the result code is 0 and the
     * certificate directory exists, it stores each returned certificate as a PEM file. Local
     * codes: 2 for any exception, 3 for no body, 4 when the body deserializes to null, 5 when a
     * certificate cannot be parsed, and 6 when one cannot be written. uci and accountIndex only
     * shape the file names.
     */
    public static VZDResponse amGetVZD(final String uci, StandardRequest standardRequest, final int accountIndex) {

        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();

        VZDResponse vzdResponse = new VZDResponse();

        // HttpUrl.get throws IllegalArgumentException for a malformed base URL. That happens
        // before the try, so the exception reaches the caller instead of becoming code 2.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder()
                .addPathSegment("vzd")
                .addQueryParameter("cardHandle", standardRequest.getCardHandle())
                .addQueryParameter("clientSystemId", standardRequest.getClientSystemId())
                .addQueryParameter("mandantId", standardRequest.getMandantId())
                .addQueryParameter("userId", standardRequest.getUserId())
                .addQueryParameter("workplaceId", standardRequest.getWorkplaceId());

        Request request = new Request.Builder().url(httpUrlBuilder.build()).get().build();

        Genson genson = new Genson();
        // responseString stays empty until the body has been read, so a failure before that point
        // shows no body in the error text.
        String responseString = "";
        Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);

        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = call.execute()) {

            ResponseBody responseBody = response.body();

            String message;

            if (responseBody == null) {
                vzdResponse.setCode(3);
                message = "Fehler beim Abfragen der Einträge im VZD: Die Antwort konnte nicht verarbeitet werden.";
                vzdResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return vzdResponse;
            }

            // The body is read into bytes once. Genson parses those bytes, while the copy decoded
            // with the platform default charset is kept only for error messages.
            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            vzdResponse = genson.deserialize(responseBytes, VZDResponse.class);

            if (vzdResponse == null) {

                vzdResponse = new VZDResponse();
                vzdResponse.setCode(4);
                message = "<html>Fehler beim Abfragen der Einträge im VZD: Die Antwort konnte nicht deserialisiert werden:<br>"
                        + responseString + "</html>";
                vzdResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return vzdResponse;
            }

            int code = vzdResponse.getCode();
            String errortext = vzdResponse.getErrortext();

            // Certificates are processed only for code 0 with an existing directory. If the code
            // is 0 but the directory is missing, none of the later branches match, so the response
            // is returned unchanged and no files are written.
            if (code == 0 && new File(AccountOverviewDialog.getCertDirectoryName()).exists()) {

                // i is the 1-based position in the certificate list, and it also advances for
                // skipped null or empty entries, so file numbers keep list positions. For example,
                // uci "ABC", accountIndex 0 and the second entry give vzdResponse_abc_0_2.pem.
                int i = 1;
                for (byte[] certBytes : vzdResponse.getX509Certificates()) {

                    if (certBytes == null || certBytes.length <= 0) {
                        i++;
                        continue;
                    }

                    X509Certificate cert;
                    String filename;
                    String writeResult;
                    try {
                        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(certBytes));

                        // The file name is appended directly to getCertDirectoryName, so any path
                        // separator has to come from that value.
                        filename = AccountOverviewDialog.getCertDirectoryName() + "vzdResponse_" + uci.toLowerCase() + "_"
                                + accountIndex
                                + "_" + i + ".pem";
                        writeResult = AccountOverviewDialog.writeX509CertificateToFile(cert, filename);

                        // A non-empty result starting with ERROR&& is an error, any other
                        // non-empty result counts as success, and null or empty is an error. Both
                        // error cases set code 6.
                        if (writeResult != null && !"".equals(writeResult)) {

                            if (writeResult.startsWith("ERROR&&")) {
                                vzdResponse.setCode(6);
                                message = "Fehler beim Abfragen der Einträge im VZD: Fehler beim Schreiben der Zertifikate: "
                                        + writeResult.split("ERROR&&")[1];
                                vzdResponse.setErrortext(message);
                                KIM.logger.log(Level.SEVERE, message);
                            }
                        } else {
                            vzdResponse.setCode(6);
                            message = "Fehler beim Abfragen der Einträge im VZD: Fehler beim Schreiben der Zertifikate.";
                            vzdResponse.setErrortext(message);
                            KIM.logger.log(Level.SEVERE, message);
                        }
                    } catch (CertificateException ex) {
                        // A parse failure sets code 5, but the loop goes on. A later failure
                        // overwrites code and text, so only the last error is reported, and a
                        // later success does not reset it.
                        vzdResponse.setCode(5);
                        message = "Fehler beim Abfragen der Einträge im VZD: Fehler bei der Verarbeitung der Zertifikate: "
                                + ex.getMessage();
                        vzdResponse.setErrortext(message);
                        KIM.logger.log(Level.SEVERE, message, ex);
                    }
                    i++;
                }
            } else if (code == 1) {
                message = "Fehler beim Abfragen der Einträge im VZD: Code 1 (interner Fehler im Clientmodul): " + errortext;
                vzdResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                message = "Fehler beim Abfragen der Einträge im VZD: Code 400 (Telematik-ID nicht vorhanden): " + errortext;
                vzdResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 900) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
                }
                message = "Fehler beim Abfragen der Einträge im VZD: Code " + code + ": " + errortext;
                vzdResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 901) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
                }
                message = "Fehler beim Abfragen der Einträge im VZD: Code " + code + ": " + errortext;
                vzdResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 902) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
                }
                message = "Fehler beim Abfragen der Einträge im VZD: Code " + code + ": " + errortext;
                vzdResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                message = "Fehler beim Abfragen der Einträge im VZD: Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): "
                        + errortext;
                vzdResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code != 0) {
                message = "Fehler beim Abfragen der Einträge im VZD: Code " + code + ": " + errortext;
                vzdResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (Exception ex) {
            if (vzdResponse == null) {
                vzdResponse = new VZDResponse();
            }
            vzdResponse.setCode(2);
            String message = "<html>Fehler beim Abfragen der Einträge im VZD: " + ex + "<br>" + responseString + "</html>";
            vzdResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }

        return vzdResponse;
    }

    /**
     * Sends the edited entries as a JSON body via PUT on the "vzd" path. Code 2 covers I/O or
     * binding errors, 3 a missing body, 4 a body that does not deserialize, and 5 no response.
     * Serialization and URL parsing happen outside the try, and only IOException and
     * JsonBindingException are caught, so other failures propagate. Inside a worker they reach
     * done() as an ExecutionException, are logged and are reported to the user.
     */
    public static StandardResponse amPutVZD(final VZDRequest vzdRequest) {

        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
        StandardResponse standardResponse = new StandardResponse();

        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder()
                .addPathSegment("vzd");

        MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");

        String responseString = "";
        Genson genson = new Genson();

        // The JSON body carries the whole VZDRequest, including the five identifiers that the GET
        // and DELETE calls send as query parameters instead.
        Request request = new Request.Builder().url(httpUrlBuilder.build())
                .header("Content-Type", "application/json; charset=utf-8")
                .put(RequestBody.create(genson.serialize(vzdRequest), mediaTypeApplicationJson)).build();

        Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);

        try (Response response = call.execute()) {

            String message;

            // Code 5 here means no response object, unlike in amGetVZD, where 5 marks a
            // certificate parse failure.
            if (response == null) {
                standardResponse.setCode(5);
                message = "Fehler beim Ändern der VZD-Einträge: Es wurde keine Antwort vom Administrationsmodul erhalten.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            ResponseBody responseBody = response.body();

            if (responseBody == null) {
                standardResponse.setCode(3);
                message = "Fehler beim Ändern der VZD-Einträge: Die Antwort konnte nicht verarbeitet werden.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            standardResponse = genson.deserialize(responseBytes, StandardResponse.class);

            if (standardResponse == null) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(4);
                message = "<html>Fehler beim Ändern der VZD-Einträge: Die Antwort konnte nicht deserialisiert werden:<br>"
                        + responseString + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            // Unlike amGetVZD and amDeleteVZD, this chain has no branch for 400, so a 400 gets the
            // generic message in the last branch.
            int code = standardResponse.getCode();
            String errortext = standardResponse.getErrortext();

            if (code == 1) {
                message = "Fehler beim Ändern der VZD-Einträge: Code 1 (interner Fehler im Clientmodul): " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 900) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
                }
                message = "Fehler beim Ändern der VZD-Einträge: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 901) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
                }
                message = "Fehler beim Ändern der VZD-Einträge: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 902) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
                }
                message = "Fehler beim Ändern der VZD-Einträge: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                message = "Fehler beim Ändern der VZD-Einträge: Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): "
                        + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code != 0) {
                message = "Fehler beim Ändern der VZD-Einträge: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (IOException | JsonBindingException ex) {
            // Only IOException and JsonBindingException are turned into code 2. Unlike the other
            // two methods, the log entry carries the exception message rather than the composed
            // text.
            standardResponse.setCode(2);
            String message = "<html>Fehler beim Ändern der VZD-Einträge: " + ex + "<br>" + responseString + "</html>";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

        return standardResponse;
    }

    /**
     * Deletes the account's VZD entries in the background. It copies the five identifiers into a
     * StandardRequest, runs amDeleteVZD in a SwingWorker shown by a ProgressDialog, and reports
     * the outcome, including code and text, in a dialog.
     */
    public static void requestDeleteVZD(final Account account) {

        final StandardRequest request = new StandardRequest();

        request.setCardHandle(account.getCardHandle());
        request.setClientSystemId(account.getClientSystemId());
        request.setMandantId(account.getMandantId());
        request.setUserId(account.getUserId());
        request.setWorkplaceId(account.getWorkplaceId());

        SwingWorker swingWorker = new SwingWorker<StandardResponse, Void>() {

            @Override
            protected StandardResponse doInBackground() throws Exception {

                StandardResponse standardResponse = amDeleteVZD(request);

                return standardResponse;
            }

            @Override
            protected void done() {
                // super.done() does nothing in SwingWorker itself. The property change is fired
                // inside the try but before get(), so it reaches listeners even if get() throws.
                super.done();

                try {

                    firePropertyChange("RESULT", null, null);

                    StandardResponse response = get();

                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "VZD-Einträge löschen", "Beim Löschen der VZD-Einträge ist ein unerwarteter Fehler aufgetreten.");
                    } else {
                        if (response.getCode() != 0) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                    "VZD-Einträge löschen", "Fehler beim Löschen der VZD-Einträge: Code: " + response.getCode()
                                    + ", " + response.getErrortext());
                        } else {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                    "VZD-Einträge löschen", "Die Daten im VZD wurden gelöscht.");
                        }
                    }

                } catch (InterruptedException | ExecutionException ex) {
                    // On interruption or a task exception only a log entry is written. Unlike the
                    // save path, no dialog tells the user.
                    KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false,
                null, true, "KIM", "Einträge im VZD löschen", "Die Einträge werden gelöscht...");
        progressDialog.showDialog();
    }

    /**
     * Sends a DELETE on the vzd path with the same five query parameters as amGetVZD. Local codes:
     * 2 for I/O or binding errors, 3 for no body, 4 for a body that deserializes to null, 5 for no
     * response. Server codes 1, 400, 500 and 900 to 902 get specific texts.
     */
    public static StandardResponse amDeleteVZD(final StandardRequest standardRequest) {

        String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
        StandardResponse standardResponse = new StandardResponse();

        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder()
                .addPathSegment("vzd")
                .addQueryParameter("cardHandle", standardRequest.getCardHandle())
                .addQueryParameter("clientSystemId", standardRequest.getClientSystemId())
                .addQueryParameter("mandantId", standardRequest.getMandantId())
                .addQueryParameter("userId", standardRequest.getUserId())
                .addQueryParameter("workplaceId", standardRequest.getWorkplaceId());

        Request request = new Request.Builder().url(httpUrlBuilder.build()).delete().build();

        Genson genson = new Genson();
        String responseString = "";
        Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);

        try (Response response = call.execute()) {

            String message;

            if (response == null) {
                standardResponse.setCode(5);
                message = "Fehler beim Löschen der Einträge im VZD: Es wurde keine Antwort vom Administrationsmodul erhalten.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            ResponseBody responseBody = response.body();

            if (responseBody == null) {
                standardResponse.setCode(3);
                message = "Fehler beim Löschen der Einträge im VZD: Die Antwort konnte nicht verarbeitet werden.";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            byte[] responseBytes = responseBody.byteString().toByteArray();
            responseString = new String(responseBytes);
            // Deserializing replaces standardResponse. On a JsonBindingException the earlier empty
            // object stays in place and receives code 2 in the catch.
            standardResponse = genson.deserialize(responseBytes, StandardResponse.class);

            if (standardResponse == null) {
                standardResponse = new StandardResponse();
                standardResponse.setCode(4);
                message = "<html>Fehler beim Löschen der Einträge im VZD: Die Antwort konnte nicht deserialisiert werden:<br>"
                        + responseString + "</html>";
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
                return standardResponse;
            }

            int code = standardResponse.getCode();
            String errortext = standardResponse.getErrortext();

            if (code == 1) {
                message = "Fehler beim Löschen der VZD-Einträge: Code 1 (interner Fehler im Clientmodul): " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                message = "Fehler beim Löschen der VZD-Einträge: Code 400 (Telematik-ID nicht vorhanden): " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 900) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
                }
                message = "Fehler beim Löschen der VZD-Einträge: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 901) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
                }
                message = "Fehler beim Löschen der VZD-Einträge: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == 902) {
                if (errortext == null || errortext.isEmpty()) {
                    errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
                }
                message = "Fehler beim Löschen der VZD-Einträge: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                message = "Fehler beim Löschen der VZD-Einträge: Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): "
                        + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else if (code != 0) {
                message = "Fehler beim Löschen der VZD-Einträge: Code " + code + ": " + errortext;
                standardResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            }
        } catch (IOException | JsonBindingException ex) {
            // The composed message, not just the exception text, is both stored and logged here,
            // matching amGetVZD.
            standardResponse.setCode(2);
            String message = "<html>Fehler beim Löschen der VZD-Einträge: " + ex + "<br>" + responseString + "</html>";
            standardResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return standardResponse;
    }
}
