/*
 * Runs the second step of setting up a KIM mail account: a modal dialog collects the SMC-B card
 * holder, the source of the certificate request and the wanted mail address for an existing
 * Account object, then checks the input and runs a chain of backend calls on a SwingWorker. The
 * helper calls on AccountOverviewDialog report their outcome through string prefixes such as
 * "ERROR&&", "ENC&&" and "ID&&". The worker turns each failure into a message text, or returns the
 * marker "LOOKUPDONE" when every step succeeds. For DGN accounts the chain also imports or creates
 * the KIM certificate request and, unless skipped, asks the partner REST service through
 * partnerLookupUsername whether the address is still free. Callers construct the dialog and call
 * showComponents, which blocks while the modal dialog is visible; afterwards they can read
 * isLookupDone and isCreated.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.jidesoft.combobox.ListExComboBox;
import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;

import de.dalredor.EVAClient.dialogs.EVAFileChooserDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.Card;
import de.dalredor.EVAClient.module.kim.admin.partner.LookupRequest;
import de.dalredor.EVAClient.module.kim.admin.partner.LookupResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RegisterDialogStep2 extends JDialog {

    /**
     * Set true by the worker only after the certificate, Telematik-ID and account-insert steps,
     * and any certificate-request and availability steps, have all succeeded; the Weiter handler
     * closes the dialog only when it is true.
     */
    private boolean lookupDone;
    /**
     * Reset to true on each showComponents call and cleared only when the availability check ran
     * and reported the address as free; when the check is skipped, or for non-DGN accounts, it
     * stays true.
     */
    private boolean created;
    /**
     * Matches only lowercase letters, so the composed address is lowercased before matching; the
     * domain needs at least one dot, e.g. "praxis.de" passes while "localhost" fails because the
     * group ending in an escaped dot must occur at least once.
     */
    private static final String RFC5322 = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

    /**
     * The dialog is modal over the main frame and disposed on close; only the title depends on the
     * account type, and the form itself is built later by showComponents.
     */
    public RegisterDialogStep2(boolean isDgnAccount) {
        super(KIM.evaClient.getMainFrame(), true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        if (isDgnAccount) {
            setTitle("Benutzerkonto bei DGN anlegen: Schritt 2");
        } else {
            setTitle("Nicht-DGN-Benutzerkonto einrichten: Schritt 2");
        }
    }

    /**
     * Builds and shows the form for the given account and returns without showing anything when
     * account is null or no SMC-B cards are known. certDirectoryName is joined directly with the
     * file name, so it must end with a path separator for the default request path to point into
     * that directory.
     */
    public void showComponents(Account account, boolean isDgnAccount, String certDirectoryName) {

        if (account == null) {
            return;
        }
        // Reset on each call so that results from an earlier run of this dialog don't carry over
        // into isLookupDone and isCreated.
        this.lookupDone = false;
        this.created = true;

        Map<Integer, Card> mapAvailableSMCBs = AccountOverviewDialog.getMapAvailableSMCBs();
        // Without at least one card nothing can be registered, because the card holder and card
        // handle are taken only from this map.
        if (mapAvailableSMCBs == null || (mapAvailableSMCBs.keySet() == null || mapAvailableSMCBs.keySet().isEmpty())) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                    "KIM", "Benutzerkonto erstellen", "Es können keine Aktionen durchgeführt werden, da keine SMC-B-Karten gefunden wurden.");
            return;
        }

        String kimCSRFilename = "kimCSR.cer";
        // Keys under which the certificate request is looked up in the database; the same array is
        // later passed to writeFileToGlobal when a request file is imported.
        String[] kimCSRDatabaseIndices = new String[]{"TI", "KIM", "kimCSR.pem"};
        boolean existsKimCSRInDatabase = false;
        boolean existsKimCSRFile = false;

        if (isDgnAccount) {
            // Result protocol: a string starting with "ERROR&&" carries an error text after the
            // marker, "0" means no request is stored, and any other value counts as present; a
            // null or empty result is reported as undeterminable and leaves the flag false.
            String testKimCSRInDatabase = AccountOverviewDialog.testCertInDatabase(kimCSRDatabaseIndices);
            if (testKimCSRInDatabase != null && !testKimCSRInDatabase.isEmpty()) {
                if (testKimCSRInDatabase.startsWith("ERROR&&")) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                            "KIM", "Benutzerkonto erstellen", "Es konnte nicht festgestellt werden, ob die Anfrage für ein KIM-Zertifikat in der Datenbank liegt" + testKimCSRInDatabase.split("ERROR&&")[1]);
                } else {
                    existsKimCSRInDatabase = !"0".equals(testKimCSRInDatabase);
                }
            } else {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Benutzerkonto erstellen", "Es konnte nicht festgestellt werden, ob die Anfrage für ein KIM-Zertifikat in der Datenbank liegt.");
            }
            // Both checks run only for DGN accounts; for other accounts both flags stay false,
            // which makes the new-request radio the default below.
            existsKimCSRFile = new File(certDirectoryName + kimCSRFilename).exists();
        }

        // Every pixel size in the layout is multiplied by this factor, e.g. 1.5 gives input fields
        // of 375 by 45 pixels.
        float skalierung = KIM.evaClient.getFontSizeFactor();
        Dimension inputDimension = new Dimension((int) (250f * skalierung), (int) (30f * skalierung));
        JLabel lblWorkplaceId = new JLabel("Arbeitsplatz-Id:");
        ListExComboBox cmbWorkplaceId = new ListExComboBox();
        // The workplace and mandant combos hold only the account's own value and are disabled, so
        // they display it but can't change it.
        cmbWorkplaceId.addItem(account.getWorkplaceId());
        cmbWorkplaceId.setEnabled(false);
        cmbWorkplaceId.setMinimumSize(inputDimension);
        JLabel lblMandantId = new JLabel("Mandanten-Id:");
        ListExComboBox cmbMandantId = new ListExComboBox();
        cmbMandantId.addItem(account.getMandantId());
        cmbMandantId.setEnabled(false);
        cmbMandantId.setMinimumSize(inputDimension);
        JLabel lblClientSystemId = new JLabel("Clientsystem-Id");
        lblClientSystemId.setPreferredSize(inputDimension);
        JTextField txfClientSystemId = new JTextField(account.getClientSystemId());
        txfClientSystemId.setEnabled(false);
        txfClientSystemId.setMinimumSize(inputDimension);
        JLabel lblUserId = new JLabel("Kartenhaltername:");
        ListExComboBox cmbUserId = new ListExComboBox();
        // Position 0 is a blank entry, so combo position n stands for the n-th card; the Weiter
        // handler uses the selected position directly as the map key, so the map's keys are
        // expected to be 1..n in iteration order.
        cmbUserId.addItem("");
        String accountUserId = account.getUserId();
        for (Integer i : mapAvailableSMCBs.keySet()) {
            Card card = mapAvailableSMCBs.get(i);
            cmbUserId.addItem(card.getHolder() + ": " + card.getHandle());
            // Preselects the card whose holder equals the stored user id, using its map key as the
            // combo position.
            if (card.getHolder().equals(account.getUserId())) {
                cmbUserId.setSelectedIndex(i);
            }
        }
        // With exactly one card, that card is selected, overriding any earlier selection.
        if (mapAvailableSMCBs.keySet().size() == 1) {
            cmbUserId.setSelectedIndex(1);
        } else if (accountUserId != null && !accountUserId.isEmpty()) {
            cmbUserId.setSelectedItem(accountUserId);
        }
        JLabel lblKimCSR = new JLabel("Anfrage für KIM-Zertifikat:");
        JRadioButton radioKimCSRInDatabase = new JRadioButton("aus Datenbank verwenden");
        JRadioButton radioKimCSRFile = new JRadioButton("aus Datei verwenden");
        JTextField txfKimCSRFile = new JTextField(certDirectoryName + kimCSRFilename);
        // Disabled, so the path can be changed only through the chooser button; it starts as the
        // default request file inside the certificate directory.
        txfKimCSRFile.setEnabled(false);
        txfKimCSRFile.setMinimumSize(inputDimension);
        JButton chooseButton = new JButton();
        chooseButton.setIcon(Icons.getSmallImageIcon("actions", "document-open-data"));
        chooseButton.addActionListener((e) -> {
            String description = "Datei mit KIM-CSR wählen (" + kimCSRFilename + ")";
            String certFilePath = EVAFileChooserDialog.getInstance(KIM.evaClient).showDialog(description, "Auswählen", new File(certDirectoryName), false, JFileChooser.FILES_ONLY);
            // A null or empty result from the chooser keeps the previous path.
            if (certFilePath != null && !certFilePath.isEmpty()) {
                txfKimCSRFile.setText(certFilePath);
            }
        });
        // Enter on the chooser button runs its first action listener, the lambda above, so the
        // chooser opens from the keyboard as well; this depends on that lambda staying the first
        // listener.
        chooseButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        chooseButton.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseButton.getActionListeners()[0].actionPerformed(e);
            }
        });
        JRadioButton radioNewKimCSR = new JRadioButton("neu erstellen; Name der Praxis:");
        JTextField txfOrganizationName = new JTextField();
        txfOrganizationName.setMinimumSize(inputDimension);
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(radioKimCSRInDatabase);
        radioButtonGroup.add(radioKimCSRFile);
        radioButtonGroup.add(radioNewKimCSR);
        // A stored request wins over a file, and a new request is the fallback; the database
        // option is disabled whenever nothing is stored, while the file option stays enabled even
        // when no file was found.
        if (existsKimCSRInDatabase) {
            radioKimCSRInDatabase.setSelected(true);
        } else if (existsKimCSRFile) {
            radioKimCSRInDatabase.setEnabled(false);
            radioKimCSRFile.setSelected(true);
        } else {
            radioKimCSRInDatabase.setEnabled(false);
            radioNewKimCSR.setSelected(true);
        }
        JCheckBox chbECC = new JCheckBox("neuen KIM-CSR mit ECC erstellen");
        // ECC is the default key type; when unticked, a new request is created with RSA.
        chbECC.setSelected(true);

        JLabel lblKimAddress = new JLabel("Gewünschte KIM-Mailadresse");
        JLabel lblUsername = new JLabel("Gewünschte KIM-Mailadresse:");
        lblUsername.setPreferredSize(inputDimension);
        JTextField txfUsername;

        // A stored address is split at "@": the part before it fills the name field and, for
        // non-DGN accounts, the part after it fills the domain field when present.
        String accountUsername = account.getUsername();
        if (accountUsername != null && !accountUsername.isEmpty()) {
            txfUsername = new JTextField(accountUsername.split("@")[0]);
        } else {
            txfUsername = new JTextField();
        }
        txfUsername.setMinimumSize(inputDimension);
        txfUsername.setPreferredSize(inputDimension);

        JLabel lblMailDomain = new JLabel("@");
        JTextField txfMailDomain;
        // DGN accounts always use the fixed DGN domain, which can't be edited; other accounts
        // enter their own domain.
        if (isDgnAccount) {
            txfMailDomain = new JTextField(AccountOverviewDialog.getDomainNameDgn());
            txfMailDomain.setEditable(false);
        } else {
            if (accountUsername != null && !accountUsername.isEmpty() && accountUsername.split("@").length >= 2) {
                txfMailDomain = new JTextField(accountUsername.split("@")[1]);
            } else {
                txfMailDomain = new JTextField();
            }
        }
        txfMailDomain.setMinimumSize(inputDimension);
        txfMailDomain.setPreferredSize(inputDimension);
        JCheckBox chbSkipLookup = new JCheckBox("Verfügbarkeitsprüfung überspringen");

        JRootPane root = RegisterDialogStep2.this.getRootPane();
        // Escape anywhere in the focused window closes the dialog without touching the account.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RegisterDialogStep2.this.dispose();
            }
        });

        // formPanel
        JPanel formPanel = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);
        // Truncated after scaling, e.g. 5 * 1.5 = 7.5 becomes a 7-pixel border.
        int borderwidth = (int) (5f * skalierung);
        EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
        formPanel.setBorder(eb);

        int inset = (int) (2f * skalierung);
        // One constraints object is reused for every cell; this works because GridBagLayout keeps
        // its own copy when a component is added, so later changes to gridx and gridy don't move
        // components added earlier.
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        constr.weightx = 1;
        constr.fill = GridBagConstraints.BOTH;

        int row = 0;
        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblWorkplaceId, constr);
        formPanel.add(lblWorkplaceId, constr);
        constr.gridx = 1;
        // The post-increment after the value column moves the next label and field pair down one
        // row, while label and field share the same row index.
        constr.gridy = row++;
        gridBag.setConstraints(cmbWorkplaceId, constr);
        formPanel.add(cmbWorkplaceId, constr);
        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblMandantId, constr);
        formPanel.add(lblMandantId, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(cmbMandantId, constr);
        formPanel.add(cmbMandantId, constr);
        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblClientSystemId, constr);
        formPanel.add(lblClientSystemId, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(txfClientSystemId, constr);
        formPanel.add(txfClientSystemId, constr);
        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblUserId, constr);
        formPanel.add(lblUserId, constr);
        constr.gridx = 1;
        constr.gridy = row++;
        gridBag.setConstraints(cmbUserId, constr);
        formPanel.add(cmbUserId, constr);

        // The certificate-request rows are shown only for DGN accounts; for other accounts the
        // radios still exist but stay hidden at their defaults.
        if (isDgnAccount) {
            constr.gridx = 0;
            constr.gridy = row++;
            gridBag.setConstraints(lblKimCSR, constr);
            formPanel.add(lblKimCSR, constr);
            constr.gridx = 0;
            constr.gridy = row++;
            gridBag.setConstraints(radioKimCSRInDatabase, constr);
            formPanel.add(radioKimCSRInDatabase, constr);
            constr.gridx = 0;
            constr.gridy = row;
            gridBag.setConstraints(radioKimCSRFile, constr);
            formPanel.add(radioKimCSRFile, constr);
            constr.gridx = 1;
            constr.gridy = row;
            gridBag.setConstraints(txfKimCSRFile, constr);
            formPanel.add(txfKimCSRFile, constr);
            // Column 3 is the same column the domain field uses in the address row, and column 2
            // holds the "@" label there.
            constr.gridx = 3;
            constr.gridy = row++;
            gridBag.setConstraints(chooseButton, constr);
            formPanel.add(chooseButton, constr);
            constr.gridx = 0;
            constr.gridy = row;
            gridBag.setConstraints(radioNewKimCSR, constr);
            formPanel.add(radioNewKimCSR, constr);
            constr.gridx = 1;
            constr.gridy = row++;
            gridBag.setConstraints(txfOrganizationName, constr);
            formPanel.add(txfOrganizationName, constr);
            constr.gridx = 1;
            constr.gridy = row++;
            gridBag.setConstraints(chbECC, constr);
            formPanel.add(chbECC, constr);
        }
        constr.gridx = 0;
        constr.gridy = row++;
        gridBag.setConstraints(lblKimAddress, constr);
        formPanel.add(lblKimAddress, constr);
        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblUsername, constr);
        formPanel.add(lblUsername, constr);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(txfUsername, constr);
        formPanel.add(txfUsername, constr);
        constr.gridx = 2;
        constr.gridy = row;
        gridBag.setConstraints(lblMailDomain, constr);
        formPanel.add(lblMailDomain, constr);
        constr.gridx = 3;
        constr.gridy = row++;
        gridBag.setConstraints(txfMailDomain, constr);
        formPanel.add(txfMailDomain, constr);
        
        constr.gridx = 0;
        constr.gridy = row;
        // The checkbox spans the label and name columns; this is set last because every later add
        // would inherit the width.
        constr.gridwidth = 2;
        gridBag.setConstraints(chbSkipLookup, constr);
        formPanel.add(chbSkipLookup, constr);        

        // buttonPanel
        JButton btnWeiter = new JButton("Weiter", Icons.getSmallImageIcon("actions", "go-next"));
        JButton btnAbbrechen = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnWeiter);
        buttonPanel.add(btnAbbrechen);

        // Aktionen
        btnAbbrechen.addActionListener((e) -> {
            dispose();
        });
        // Enter on the focused Abbrechen button closes the dialog, the same as a click.
        btnAbbrechen.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbbrechen.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RegisterDialogStep2.this.dispose();
            }
        });

        // Validates the input in a fixed order and stops at the first problem with a message, then
        // writes the values into the account and hands the backend work to a SwingWorker that runs
        // under a progress dialog.
        btnWeiter.addActionListener((e) -> {

            String holder = "", cardHandle = "";
            int cardIndex = cmbUserId.getSelectedIndex();
            // Position 0 is the blank entry, so holder stays empty and the first check below
            // rejects the input.
            if (cardIndex > 0) {
                holder = mapAvailableSMCBs.get(cardIndex).getHolder();
                cardHandle = mapAvailableSMCBs.get(cardIndex).getHandle();
            }

            if (holder == null || holder.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Benutzerkonto erstellen", "Bitte geben Sie einen gültigen Kartenhalternamen ein.");
                return;
            }
            if (cardHandle == null || cardHandle.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Benutzerkonto erstellen", "Das Card-Handle von " + holder + " konnte nicht bestimmt werden.");
                return;
            }

            String iccsn = mapAvailableSMCBs.get(cardIndex).getIccsn(); // kann leer sein!

            // The workplace combo is disabled and holds the account's own id, so this check fails
            // only when the account came without a workplace id.
            Object workplaceIdObject = cmbWorkplaceId.getSelectedItem();
            if (workplaceIdObject == null || workplaceIdObject.toString().isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Benutzerkonto erstellen", "Bitte geben Sie eine gültige Arbeitsplatznummer ein.");
                return;
            }

            // Only the file option is checked for an existing file here; the database option needs
            // no check because it is enabled only when a stored request was found.
            if (isDgnAccount && radioKimCSRFile.isSelected()) {
                // ---------------------------------
                // dem Feld für die manuelle Eingabe des Pfads zur KIM-Zertifikat-Anfrage entspricht eine existierende Datei
                // ---------------------------------
                String pathToKimCSR = txfKimCSRFile.getText().trim();
                if (!(new File(pathToKimCSR)).exists()) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                            "KIM", "Benutzerkonto erstellen", "Die ausgewählte Datei zur Anfrage für ein KIM-Zertifikat konnte nicht gefunden werden.");
                    return;
                }
            }
            // After trimming, the practice name becomes the common name of the new request, so
            // whitespace-only input is rejected the same as empty input.
            if (isDgnAccount && radioNewKimCSR.isSelected()) {
                // ---------------------------------
                // dem Feld für den Organisationsnamen (Name der Praxis) wurde ein Inhalt hinzugefügt
                // ---------------------------------
                if (txfOrganizationName.getText() == null || txfOrganizationName.getText().isBlank()) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                            "KIM", "Benutzerkonto erstellen", "Bitte geben Sie den Namen der Praxis ein.");
                    return;
                }
            }

            // ---------------------------------
            // Mailadresse kontrollieren
            // ---------------------------------
            if (txfUsername.getText().trim().isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Benutzerkonto erstellen", "Bitte geben Sie Ihre gewünschte KIM-Mailadresse ein.");
                return;
            }
            if (txfMailDomain.getText().trim().isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Benutzerkonto erstellen", "Bitte geben Sie einen Domain Name an.");
                return;
            }
            // Both parts are trimmed before joining; the address is lowercased for the pattern
            // check and again when stored, while the availability lookup further down receives it
            // in its original case.
            String username = txfUsername.getText().trim() + "@" + txfMailDomain.getText().trim();
            if (!username.toLowerCase().matches(RFC5322)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Benutzerkonto erstellen", "Die eingegebene KIM-Mailadresse ist keine gültige Email-Adresse.");
                return;
            }

            // ---------------------------------
            // Account-Infos in das Account-Objekt setzen
            // ---------------------------------
            account.setCardHandle(cardHandle);
            // These assignments, starting with the card handle, change the caller's account before
            // any backend call, so a later failure leaves them set; the state text marks the
            // account as not yet created.
            account.setUserId(holder);
            account.setUsername(username.toLowerCase());
            account.setWorkplaceId(workplaceIdObject.toString());
            account.setState("nicht erstellt");
            // A missing ICCSN leaves any ICCSN already on the account unchanged.
            if (iccsn != null && !iccsn.isEmpty()) {
                account.setIccsn(iccsn);
            }

            // ---------------------------------
            // Zertifikat-Informationen müssen eingelesen werden: dafür werden Aufrufe zur API gemacht
            // diese Aufgaben werden in swingworker Tasks ausgelagert
            // ---------------------------------
            SwingWorker<String, Void> swingWorker = new SwingWorker<>() {
                // Returns either a German error text for the message dialog or the marker
                // "LOOKUPDONE", and each backend step runs only if the one before succeeded. The
                // order matters: the ENC certificate yields the Telematik-ID, which has to be on
                // the account before insertNewAccount stores it.
                @Override
                protected String doInBackground() throws Exception {
                    String responseString = AccountOverviewDialog.getCertificateEncCurl(account);
                    if (responseString != null && !responseString.isEmpty()) {
                        // "ERROR&&" is followed by an error text and "ENC&&" by the PEM
                        // certificate; any other prefix, as well as null, ends in the generic
                        // message further down.
                        if (responseString.startsWith("ERROR&&")) {
                            return responseString.split("ERROR&&")[1];
                        } else if (responseString.startsWith("ENC&&")) {
                            String pemEncCertificate = responseString.split("ENC&&")[1];
                            // Same prefix protocol: "ID&&" carries the Telematik-ID and "ERROR&&"
                            // an error text.
                            String telematikId = AccountOverviewDialog.getTelematikId(pemEncCertificate, false, KIM.logger);
                            if (telematikId != null && !telematikId.isEmpty()) {
                                if (telematikId.startsWith("ERROR&&")) {
                                    return telematikId.split("ERROR&&")[1];
                                } else if (telematikId.startsWith("ID&&")) {
                                    account.setTelematikId(telematikId.split("ID&&")[1]);
                                    // Any non-empty result that doesn't start with "ERROR&&"
                                    // counts as success; null or empty is reported as an
                                    // unexpected database error.
                                    responseString = AccountOverviewDialog.insertNewAccount(account);
                                    if (responseString != null && !responseString.isEmpty()) {
                                        if (responseString.startsWith("ERROR&&")) {
                                            return responseString.split("ERROR&&")[1];
                                        } else {

                                            // ---------------------------------
                                            // Importieren der KIM-Zertifikat-Anfrage oder ggf. neue Anfrage erstellen
                                            // ---------------------------------
                                            if (radioKimCSRFile.isSelected()) {
                                                // Reached only for DGN accounts: for other accounts
                                                // the radios are hidden and default to the
                                                // new-request option, so this branch needs no
                                                // account-type check.
                                                String pathToKimCSR = txfKimCSRFile.getText().trim();
                                                // Writes the chosen file to the database under the
                                                // same keys that the initial lookup used; only a
                                                // result starting with "ERROR&&" counts as a
                                                // failure.
                                                String returnString = AccountOverviewDialog.writeFileToGlobal(pathToKimCSR, kimCSRDatabaseIndices);
                                                if (returnString.startsWith("ERROR&&")) {
                                                    String message = returnString.split("ERROR&&")[1];
                                                    return "Beim Schreiben des KIM-CSR in die Datenbank ist ein Fehler aufgetreten: " + message;
                                                }
                                            } else if (isDgnAccount && radioNewKimCSR.isSelected()) {

                                                // The new request needs a serial number from the
                                                // database; a null or empty one stops the run before
                                                // createKimCSR is called.
                                                String serialNumber = AccountOverviewDialog.getPKCS10Serial();
                                                if (serialNumber == null || serialNumber.isEmpty()) {
                                                    return "Beim Erstellen des KIM-CSR ist ein Datenbankfehler aufgetreten.";
                                                }
                                                String commonName = txfOrganizationName.getText().trim();

                                                // The key algorithm follows the checkbox: ticked
                                                // gives "ECC", unticked gives "RSA".
                                                String crypt = chbECC.isSelected() ? "ECC" : "RSA";
                                                String returnString = AccountOverviewDialog.createKimCSR(commonName, serialNumber, "IBM", crypt);
                                                if (returnString.startsWith("ERROR&&")) {
                                                    String message = returnString.split("ERROR&&")[1];
                                                    return "Beim Erstellen des KIM-CSR ist ein Fehler aufgetreten: " + message;
                                                }
                                            }

                                            // ---------------------------------
                                            // Verfügbarkeitsprüfung
                                            // ---------------------------------
                                            if (isDgnAccount && !chbSkipLookup.isSelected()) {
                                                // Runs only for DGN accounts with the skip box
                                                // unticked. At this point the account has already
                                                // been inserted and the request stored, so a failed
                                                // or negative lookup returns before lookupDone is
                                                // set and leaves those database entries in place.
                                                LookupRequest lookupRequest = new LookupRequest();
                                                lookupRequest.setUsername(username);
                                                LookupResponse lookupResponse = partnerLookupUsername(lookupRequest);
                                                // Code 0 with userExists false is the only success;
                                                // a non-zero code returns the error text that
                                                // partnerLookupUsername built.
                                                if (lookupResponse == null) {
                                                    return "Verfügbarkeit prüfen: Die Verfügbarkeit der KIM-Mailadresse konnte nicht festgestellt werden.";
                                                } else if (lookupResponse.getCode() != 0) {
                                                    return "Verfügbarkeit prüfen: " + lookupResponse.getErrortext();
                                                } else if (lookupResponse.getUserExists()) {
                                                    // KIM-Adresse ist vergeben
                                                    return "Verfügbarkeit prüfen: Die von Ihnen gewünschte KIM-Mailadresse ist schon vergeben.";
                                                } else {
                                                    // KIM-Adresse ist verfügbar = alles OK
                                                    created = false;
                                                }
                                            }
                                            // Reached once every step above has succeeded, whether
                                            // or not the availability check ran.
                                            lookupDone = true;
                                        }
                                    } else {
                                        return "Beim Schreiben in die Datenbank ist ein unerwarteter Fehler aufgetreten.";
                                    }
                                } else {
                                    return "Bestimmung der Telematik-ID: Ein unerwarteter Fehler ist aufgetreten.";
                                }
                            } else {
                                return "Bestimmung der Telematik-ID: Ein unerwarteter Fehler ist aufgetreten.";
                            }
                        } else {
                            return "Bestimmung des ENC-Zertifikats: Ein unerwarteter Fehler ist aufgetreten.";
                        }
                    } else {
                        return "Bestimmung des ENC-Zertifikats: Ein unerwarteter Fehler ist aufgetreten.";
                    }
                    // Only full success gets here; done() compares the result against this exact
                    // string.
                    return "LOOKUPDONE";
                }

                @Override
                protected void done() {
                    // done() runs on the event dispatch thread. With old and new values both null,
                    // this "RESULT" event is still delivered, because property-change events are
                    // suppressed only when both values are equal and non-null.
                    firePropertyChange("RESULT", null, null);
                    try {
                        // get() returns the string from doInBackground; anything other than
                        // "LOOKUPDONE" is an error text and is shown unchanged.
                        String result = get();
                        if (!"LOOKUPDONE".equals(result)) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                    "KIM", "Benutzerkonto erstellen", result);
                        } else {
                            // Kontoinformationen neu einlesen und Tabelle aktualisieren
                            AccountOverviewDialog.readAccountInformation();
                            AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
                            AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        // An exception thrown in doInBackground ends up here. It is logged and
                        // shown to the user in a message dialog.
                        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                "KIM", "Benutzerkonto erstellen", "Ein unerwarteter Fehler ist aufgetreten: " + ex.getMessage());
                    }
                }
            };
            // Funktion starten mit Einblenden einer Wartemeldung
            ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(), null, false, null, true,
                    "KIM", "Benutzerkonto erstellen", "Verfügbarkeit wird überprüft...");
            // The worker isn't started directly here; it is passed to ProgressDialog together with
            // the waiting text.
            progressDialog.showDialog();
            // lookupDone is read right after showDialog returns; the dialog closes only if the
            // worker has set it by then, and otherwise stays open so Weiter can be pressed again.
            if (lookupDone) {            
                dispose();
            }
        });
        btnWeiter.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnWeiter.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same Enter-key forwarding as for the chooser button: it runs the first
                // registered listener, which is the validation handler above.
                btnWeiter.getActionListeners()[0].actionPerformed(e);
            }
        });

        // The form goes in the centre and the buttons below it; pack sizes the dialog to the
        // scaled preferred sizes before it is centred on the main frame.
        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(KIM.evaClient.getMainFrame());
        // Because the dialog is modal, setVisible blocks here until it is disposed, so the flags
        // can be read once showComponents returns.
        setVisible(true);
    }

    /**
     * Asks the partner management service whether a username is taken and, whenever it returns
     * normally, returns a non-null LookupResponse. Failures are encoded as codes: 10 for a missing
     * API key, 5 for no response, 3 for no body, 4 when deserialisation yields null and 2 for I/O
     * or JSON errors; a non-zero code from the server is kept with its text wrapped. A malformed
     * service URL makes HttpUrl.get throw before the try block.
     */
    public static LookupResponse partnerLookupUsername(LookupRequest lookupRequest) {
        String serviceUrl = AccountOverviewDialog.getDgnKimManagementUrl();
        // Starts as an empty response so that every error path has an object to fill; on success
        // it is replaced by the deserialised body.
        LookupResponse lookupResponse = new LookupResponse();

        final String xApiKey = AccountOverviewDialog.getDgnKimManagementApiKey();
        // Checked before any network access; unlike the later errors, this message is not wrapped
        // in HTML.
        if (xApiKey == null || xApiKey.isEmpty()) {
            lookupResponse.setCode(10);
            String message = "Fehler beim Prüfen der Verfügbarkeit: API-Key nicht gefunden.";
            lookupResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
            return lookupResponse;
        }

        // Produces the service URL plus the path segment "lookup" and a username query parameter,
        // with the name percent-encoded by the OkHttp query builder.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder()
                .addPathSegment("lookup")
                .addQueryParameter("username", lookupRequest.getUsername());

        // The key is sent in the Authorization header, with the scheme word "X-API-KEY" in front
        // of it.
        Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Authorization", "X-API-KEY " + xApiKey)
                .get()
                .build();

        Genson genson = new Genson();
        // Declared outside the try so the catch block can append the raw body to its message when
        // JSON binding fails after the body was read.
        String responseString = "";
        // execute() runs the request synchronously on the calling thread, which here is the
        // worker's background thread.
        Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);
        // try-with-resources closes the response and its body on every path, including the
        // exceptions caught below.
        try (Response response = call.execute()) {
            if (response == null) {
                lookupResponse.setCode(5);
                String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
                        + "<br>zum Prüfen der Verfügbarkeit: Es wurde keine Antwort von der Partnerschnittstelle erhalten.</html>";
                lookupResponse.setErrortext(message);
                KIM.logger.log(Level.SEVERE, message);
            } else {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    lookupResponse.setCode(3);
                    String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
                            + "<br>zum Prüfen der Verfügbarkeit: Die Antwort konnte nicht verarbeitet werden.</html>";
                    lookupResponse.setErrortext(message);
                    KIM.logger.log(Level.SEVERE, message);
                } else {
                    // The whole body is read into memory; new String without a charset uses the
                    // platform default, while Genson parses the raw bytes.
                    byte[] responseBytes = responseBody.byteString().toByteArray();
                    responseString = new String(responseBytes);
                    // If deserialisation throws, lookupResponse keeps the empty initial object,
                    // which the catch block then marks with code 2.
                    lookupResponse = genson.deserialize(responseBytes, LookupResponse.class);
                    if (lookupResponse == null) {
                        lookupResponse = new LookupResponse();
                        lookupResponse.setCode(4);
                        String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
                                + "<br>zum Prüfen der Verfügbarkeit: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
                        lookupResponse.setErrortext(message);
                        KIM.logger.log(Level.SEVERE, message);
                    } else if (lookupResponse.getCode() != 0) {
                        // For a server-side error the server's code is kept, and its text is
                        // replaced by an HTML message that includes the URL and the original text.
                        String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
                                + "<br>zum Prüfen der Verfügbarkeit: Code " + lookupResponse.getCode() + ": " + lookupResponse.getErrortext() + "</html>";
                        lookupResponse.setErrortext(message);
                        KIM.logger.log(Level.SEVERE, message);
                    }
                }
            }
        } catch (IOException | JsonBindingException ex) {
            // IOException covers network failures and JsonBindingException a body that doesn't fit
            // LookupResponse; both yield code 2, with the exception and any raw body in the
            // message.
            lookupResponse.setCode(2);
            String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
                    + "<br>zum Prüfen der Verfügbarkeit: " + ex
                    + "<br>" + responseString + "</html>";
            lookupResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message, ex);
        }
        return lookupResponse;
    }

    /**
     * True once the worker has completed all of its steps; meant to be read after showComponents
     * returns.
     */
    public boolean isLookupDone() {
        return lookupDone;
    }

    /**
     * False only when the availability check ran and reported the address as free; true in every
     * other case, including skipped checks and non-DGN accounts.
     */
    public boolean isCreated() {
        return created;
    }
}
