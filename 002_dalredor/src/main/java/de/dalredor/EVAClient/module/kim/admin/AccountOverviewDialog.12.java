package de.dalredor.EVAClient.module.kim.admin;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.VZDSuche.VZDSucheDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.StandardRequest;
import de.dalredor.EVAClient.module.kim.admin.am.VZDResponse;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.SwingWorker;
import org.jdesktop.swingx.JXTable;

/**
 * Account list, table, configuration values and credentials are all static, so every instance of
 * this dialog shares them. Setting one through a static setter changes it for every open dialog
 * and for the actions below.
 */
public class AccountOverviewDialog extends JDialog {

    private static String konnektorId;

    private static String yamlFilename;
    private static String kimClientmodulHttpPort;
    private static String kimClientAdminmodulUrl;
    private static String clientsystemCertFilename;
    private static String konnektorIP;
    private static String kimClientmodulCertFilename;
    private static String konnektorCertFilename;
    private static String clientsystemCertPin;
    private static String kimClientmodulCertPin;
    private static String dgnCertPassword;

    private class KimCertAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "view-certificate");

        public KimCertAction() {
            putValue(NAME, "KIM-Zertifikat erstellen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_Z);
            putValue(SHORT_DESCRIPTION, "KIM-Zertifikat erstellen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            // If the stored certificate directory is missing, ask for a new one once. If it still
            // does not exist afterwards, stop without writing anything.
            if (!new File(certDirectoryName).exists()) {
                certDirectoryName = updateCertDirectoryName("");
            }
            if (!new File(certDirectoryName).exists()) {
                return;
            }

            // This notice is only informational. The certificate dialog and the YAML export still
            // run after it is closed.
            final EvaOkDialog dialog1 = EvaOkDialog.getInstance(KIM.evaClient);
            dialog1.showDialog(null, null, 0, "KIM", "KIM-Zertifikat erstellen",
                    "<html>Das Erstellen eines KIM-Zertifikats ist seit April 2025 nicht mehr nötig für das "
                    + "Erstellen einer KIM-Adresse.<br>"
                    + "Zum Erstellen einer KIM-Adresse wählen Sie bitte \"Neues Benutzerkonto anlegen\".</html>");

            final KIMClientmodulCertDialog certDialog = new KIMClientmodulCertDialog();
            certDialog.showComponents();

            // Preparations run before the YAML file is written, using the shared konnektorId. The
            // file path below is the directory name and file name joined with no separator, so
            // certDirectoryName must already end with one.
            doPreparations(konnektorId);

            // Write the YAML configuration file
            final String msg = writeYAML(certDirectoryName + yamlFilename);
            // Helpers report failure as text starting with "ERROR&&". The part after the marker is
            // what gets shown, e.g. "ERROR&&Datei fehlt" shows "Datei fehlt".
            if (msg.startsWith("ERROR&&")) {
                final EvaOkDialog dialog2 = EvaOkDialog.getInstance(KIM.evaClient);
                dialog2.showDialog(null, null, 0, "KIM", "Erstellen der Konfigurationsdatei", msg.split("ERROR&&")[1]);
            }

        }
    }

    private class CloseAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CloseAction() {
            putValue(NAME, "Schließen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "Dialog schließen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            AccountOverviewDialog.this.dispose();
        }
    }

    private class StateAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-flag");

        public StateAction() {
            putValue(NAME, "Status abfragen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SHORT_DESCRIPTION, "Status des Benutzerkontos abfragen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            // A negative selected row means nothing is selected, so the action does nothing.
            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            // The table may be sorted or filtered, so the view row is mapped to the model row.
            // listAccounts must stay in the same order as the table model.
            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            // An empty card handle result means it could not be determined, and the request is
            // abandoned.
            if ("".equals(updateCardHandle(account))) {
                return;
            }

            final String username = account.getUsername();
            // A null username also triggers the warning. The user may still continue.
            if (username == null || !username.contains("@dgn.kim.telematik")) {
                final EvaJnaDialog jnaDialog = EvaJnaDialog.getInstance(KIM.evaClient);
                String answer = jnaDialog.showDialog(null, null, "KIM", "Status des Benutzerkontos abfragen",
                        "<html>Die Adresse " + username + " ist keine KIM-Adresse von DGN.<br />"
                        + "Die Bestimmung des Benutzerkontenstatus wird vermutlich fehlschlagen.<br />"
                        + "Wollen Sie dennoch fortfahren?</html>",
                        "1", false, null);

                // Only answer "2" continues. The preset answer "1" and any other answer abort.
                if (!"2".equals(answer)) {
                    return;
                }
            }

            // Without a stored password, or if reading it fails, the request dialog asks for one.
            // Otherwise the state is requested directly with the stored password.
            String password = readPassword(account.getIndex());
            if (password.startsWith("ERROR&&") || password.isEmpty()) {
                final RequestDialog requestDialog = new RequestDialog();
                requestDialog.showComponents(account, "state");
            } else {
                RequestDialog.requestState(account, "Status des Benutzerkontos abfragen", password);
            }

        }
    }

    private class EditVzdAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

        public EditVzdAction() {
            putValue(NAME, "Einträge im Verzeichnisdienst anzeigen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_V);
            putValue(SHORT_DESCRIPTION, "Einträge im Verzeichnisdienst anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            String telematikId = account.getTelematikId();
            // The Telematik-ID is looked up only when the account has none. A null result and an
            // "ERROR&&" result lead to different messages.
            if (telematikId == null || telematikId.isEmpty()) {
                telematikId = AccountDialog.determineTelematikId(account);

                if (telematikId == null) {
                    final EvaOkDialog okDialog1 = EvaOkDialog.getInstance(KIM.evaClient);
                    okDialog1.showDialog(null, null, 0, "KIM", "Einträge im Verzeichnisdienst",
                            "Die Telematik-Id konnte nicht bestimmt werden.");
                    return;
                }

                if (telematikId.startsWith("ERROR&&")) {
                    final EvaOkDialog okDialog2 = EvaOkDialog.getInstance(KIM.evaClient);
                    okDialog2.showDialog(null, null, 0, "KIM", "Einträge im Verzeichnisdienst",
                            "Fehler bei der Bestimmung der Telematik-Id: " + telematikId.split("ERROR&&")[1]);
                    return;
                }
            }

            final VZDSucheDialog vzdSucheDialog = new VZDSucheDialog(KIM.evaClient, KIM.uci, null,
                    VZDSucheDialog.DialogContext.NUR_LESEN, false);
            // The search is limited to entries matching this account's Telematik-ID.
            vzdSucheDialog.search("telematikID=" + telematikId);
            vzdSucheDialog.showComponents();
        }
    }

    private class OldEditVzdAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

        public OldEditVzdAction() {
            putValue(NAME, "Einträge im Verzeichnisdienst anzeigen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_V);
            putValue(SHORT_DESCRIPTION, "Einträge im Verzeichnisdienst anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            // The account's card handle is refreshed before the request below reads it.
            if (updateCardHandle(account).isEmpty()) {
                return;
            }

            // The specialization map is needed both to resolve the subject and by VZDDialog. A
            // null or empty map aborts the action.
            final Map<Integer, Specialization> mapSpecialization = readPracticeSetting();
            if (mapSpecialization == null || mapSpecialization.isEmpty()) {
                final EvaOkDialog okDialog1 = EvaOkDialog.getInstance(KIM.evaClient);
                okDialog1.showDialog(null, null, 0, "KIM", "Lesen der Spezialisierungen",
                        "Beim Lesen der Spezialisierungen ist ein Fehler aufgetreten.");
                return;
            }

            // A read error is reported as an "ERROR&&" display name in the entry under key 0, not
            // as an empty map.
            if (mapSpecialization.get(0) != null && mapSpecialization.get(0).getDisplayName() != null
                    && mapSpecialization.get(0).getDisplayName().contains("ERROR&&")) {
                final EvaOkDialog okDialog2 = EvaOkDialog.getInstance(KIM.evaClient);
                okDialog2.showDialog(null, null, 0, "KIM", "Lesen der Spezialisierungen",
                        mapSpecialization.get(0).getDisplayName().split("ERROR&&")[1]);
                return;
            }

            // The request is built on the event thread before the worker starts, so the background
            // call sees the card handle as refreshed above.
            final StandardRequest standardRequest = new StandardRequest();
            standardRequest.setCardHandle(account.getCardHandle());
            standardRequest.setClientSystemId(account.getClientSystemId());
            standardRequest.setMandantId(account.getMandantId());
            standardRequest.setUserId(account.getUserId());
            standardRequest.setWorkplaceId(account.getWorkplaceId());

            // doInBackground runs off the event thread. done() runs on the event thread, so
            // dialogs and account updates happen there.
            SwingWorker swingWorker = new SwingWorker<VZDResponse, Void>() {

                @Override
                protected VZDResponse doInBackground() throws Exception {
                    return VZDDialog.amGetVZD(KIM.uci, standardRequest, account.getIndex());
                }

                @Override
                protected void done() {
                    super.done();
                    try {
                        // The event is fired before get(), so listeners receive it even when the
                        // background call failed.
                        firePropertyChange("RESULT", null, null);
                        VZDResponse response = get();

                        if (response == null) {
                            final EvaOkDialog okDialogVZD1 = EvaOkDialog.getInstance(KIM.evaClient);
                            okDialogVZD1.showDialog(null, null, 0, "KIM", "Einträge im VZD bearbeiten",
                                    "Die Daten aus dem VZD konnten nicht gelesen werden.");
                            return;
                        }

                        // Code 0 means success. Any other code shows the server's error text, and
                        // the account is left unchanged.
                        if (response.getCode() != 0) {
                            final EvaOkDialog okDialogVZD2 = EvaOkDialog.getInstance(KIM.evaClient);
                            okDialogVZD2.showDialog(null, null, 0, "KIM", "Einträge im VZD bearbeiten",
                                    response.getErrortext());
                            return;
                        }

                        // Resolve the specialization contained in the subject
                        String subject = response.getSubject();
                        // The raw subject is replaced by the resolved specialization before the
                        // account fields are overwritten with the directory data.
                        account.setSubject(resolveSpecialization(subject, mapSpecialization));

                        account.setCommonName(response.getCommonName());
                        account.setDisplayName(response.getDisplayName());
                        account.setGivenName(response.getGivenName());
                        account.setLocalityName(response.getLocalityName());
                        account.setOrganization(response.getOrganization());
                        account.setOtherName(response.getOtherName());
                        account.setPostalCode(response.getPostalCode());
                        account.setStateOrProvinceName(response.getStateOrProvinceName());
                        account.setStreetAddress(response.getStreetAddress());
                        account.setSurname(response.getSurname());
                        account.setTitle(response.getTitle());

                        final VZDDialog vzdDialog = new VZDDialog();
                        vzdDialog.showComponents(account, mapSpecialization);

                    } catch (InterruptedException | ExecutionException ex) {
                        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
            };

            final ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(),
                    null, false, null, true, "KIM", "Einträge im VZD bearbeiten", "Die Einträge werden abgerufen...");
            progressDialog.showDialog();
        }
    }

    private class ChangePasswordAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "configure");

        public ChangePasswordAction() {
            putValue(NAME, "Passwort ändern");
            putValue(MNEMONIC_KEY, KeyEvent.VK_P);
            putValue(SHORT_DESCRIPTION, "Passwort ändern");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            if (updateCardHandle(account).isEmpty()) {
                return;
            }

            final ChangePasswordDialog changeDialog = new ChangePasswordDialog();
            changeDialog.showComponents(account);
        }
    }

    private class OooAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "im-user-away");

        public OooAction() {
            putValue(NAME, "Abwesenheitsnotiz");
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
            putValue(SHORT_DESCRIPTION, "Abwesenheitsnotiz");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            if (updateCardHandle(account).isEmpty()) {
                return;
            }

            // Unlike the state query, the out-of-office note never prompts for a password. Without
            // a stored one, the error is only logged and nothing opens.
            final String password = readPassword(account.getIndex());
            if (password.startsWith("ERROR&&") || password.isEmpty()) {
                KIM.logger.log(Level.SEVERE, "Fehler beim Lesen aus der Datenbank: " + password);
                return;
            }

            final OOODialog dialog = new OOODialog();
            dialog.showComponents1_5(account, password);
        }
    }

    private class NewAccountAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");

        public NewAccountAction() {
            putValue(NAME, "Neues Benutzerkonto anlegen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_N);
            putValue(SHORT_DESCRIPTION, "Neues Benutzerkonto anlegen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            // The new account gets the next index after lastAccountIndex. The index stays unique
            // only while lastAccountIndex holds the highest index in use.
            final Account newAccount = new Account(lastAccountIndex + 1);
            createAccount(newAccount, true, true);
        }
    }

    private class LoginContextOverviewAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "configure");

        public LoginContextOverviewAction() {
            putValue(NAME, "Aufrufkontexte");
            putValue(MNEMONIC_KEY, KeyEvent.VK_K);
            putValue(SHORT_DESCRIPTION, "KIM-Aufrufkontexte anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            // This is the only row action that opens without refreshing the card handle first.
            final LoginContextOverviewDialog dialog = new LoginContextOverviewDialog();
            dialog.showComponents(account);
        }
    }

    /**
     * listAccounts is indexed by model row of tableAccounts, so both must change together.
     */
    private static List<Account> listAccounts;
    private static JXTable tableAccounts;
    private static String kubez;
    private static String certDirectoryName;
    private static String dgnKimManagementApiKey;
    private static int lastAccountIndex;

    public static String getKubez() {
        return kubez;
    }

    public static String getCertDirectoryName() {
        return certDirectoryName;
    }

    /**
     * The directory set here is the one KimCertAction checks and writes the YAML file into.
     */
    public static void setCertDirectoryName(String certDirectoryName) {
        AccountOverviewDialog.certDirectoryName = certDirectoryName;
    }

    public static String getDgnKimManagementApiKey() {
        return dgnKimManagementApiKey;
    }

    public static String getKimClientmodulHttpPort() {
        return kimClientmodulHttpPort;
    }

    public static String getKimClientAdminmodulUrl() {
        return kimClientAdminmodulUrl;
    }

    public static void setKimClientAdminmodulUrl(String kimClientAdminmodulUrl) {
        AccountOverviewDialog.kimClientAdminmodulUrl = kimClientAdminmodulUrl;
    }

    public static String getKimClientmodulCertFilename() {
        return kimClientmodulCertFilename;
    }

    public static void setKimClientmodulCertFilename(String kimClientmodulCertFilename) {
        AccountOverviewDialog.kimClientmodulCertFilename = kimClientmodulCertFilename;
    }

    public static String getKonnektorIP() {
        return konnektorIP;
    }

    public static String getKonnektorCertFilename() {
        return konnektorCertFilename;
    }

    public static String getClientsystemCertPin() {
        return clientsystemCertPin;
    }

    public static String getKimClientmodulCertPin() {
        return kimClientmodulCertPin;
    }

    public static String getDgnCertPassword() {
        return dgnCertPassword;
    }

    public static void setClientsystemCertPin(String clientsystemCertPin) {
        AccountOverviewDialog.clientsystemCertPin = clientsystemCertPin;
    }

    public static void setKimClientmodulCertPin(String kimClientmodulCertPin) {
        AccountOverviewDialog.kimClientmodulCertPin = kimClientmodulCertPin;
    }

    public static String getClientsystemCertFilename() {
        return clientsystemCertFilename;
    }

}
