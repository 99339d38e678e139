package de.dalredor.EVAClient.module.kim.admin;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.Card;
import de.dalredor.EVAClient.module.kim.admin.am.VersionResponse;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import okhttp3.OkHttpClient;
import org.jdesktop.swingx.JXTable;

public class AccountOverviewDialog extends JDialog {
  private class CloseAction extends AbstractAction {
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

    public CloseAction() {
      putValue(NAME, "Schließen");
      putValue(MNEMONIC_KEY, KeyEvent.VK_C);
      putValue(SHORT_DESCRIPTION, "Dialog schließen");
      putValue(SMALL_ICON, icon);
      putValue(LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Dialog schließen
      dispose();
    }
  }

  private class NewAccountAction extends AbstractAction {
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");

    public NewAccountAction() {
      putValue(NAME, "Neues Benutzerkonto anlegen");
      putValue(MNEMONIC_KEY, KeyEvent.VK_N);
      putValue(SHORT_DESCRIPTION, "Neues Benutzerkonto anlegen");
      putValue(SMALL_ICON, icon);
      putValue(LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Account newAccount = new Account(lastAccountIndex + 1);
      createAccount(newAccount, true, true);
    }
  }

  private class LoginContextOverviewAction extends AbstractAction {
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "configure");

    public LoginContextOverviewAction() {
      putValue(NAME, "Aufrufkontexte");
      putValue(MNEMONIC_KEY, KeyEvent.VK_K);
      putValue(SHORT_DESCRIPTION, "KIM-Aufrufkontexte anzeigen");
      putValue(SMALL_ICON, icon);
      putValue(LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int tableRow = tableAccounts.getSelectedRow();
      if (tableRow > -1) {
        int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
        if (modelRow > -1) {
          Account account = listAccounts.get(modelRow);
          LoginContextOverviewDialog dialog = new LoginContextOverviewDialog();
          dialog.showComponents(account);
        }
      }
    }
  }

  // Tabelle für Dialog "AccountOverviewDialog"
  private static AccountTableModel tableModelAccounts;
  private static JXTable tableAccounts;

  // weitere statische Attribute
  private static OkHttpClient partnerHttpClient;
  private static OkHttpClient konnektorHttpClient;
  private static OkHttpClient dummyHttpClient;
  private static String konnektorId;
  private static String konnektorIP;
  private static String certDirectoryName;
  private static String dgnKimManagementApiKey;

  private boolean sonderfunktionenSichtbar;

  private static String kimClientVersion;

  /**
   * Liste aller Mandanten-IDs
   */
  private static List<String> listAllMandantIds;

  /*
   * Map aller abrufbaren SMC-B
   */
  private static Map<Integer, Card> mapAvailableSMCBs;

  /**
   * Übersicht über alle KIM-Benutzerkonten
   */
  public void showComponents() {
    // KIM-Benutzerkontendaten lesen
    String returnRead = readAccountInformation();
    if (returnRead == null || "".equals(returnRead)) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Benutzerkontendaten",
          "Beim Lesen der Benutzerkontendaten ist ein Fehler aufgetreten."
      );
      return;
    } else if (returnRead.startsWith("ERROR&&")) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Benutzerkontendaten", returnRead.split("ERROR&&")[1]
      );
      return;
    }
    // Variablenwerte setzen
    returnRead = initVariables();
    if (returnRead == null || "".equals(returnRead)) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Setzen der Variablenwerte",
          "Beim Setzen der Variablenwerte ist ein Fehler aufgetreten."
      );
      return;
    } else if (returnRead.startsWith("ERROR&&")) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Setzen der Variablenwerte", returnRead.split("ERROR&&")[1]
      );
      return;
    }
    // Mandantendaten lesen
    returnRead = collectMandantenInformation();
    if (returnRead == null || "".equals(returnRead)) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Mandantendaten",
          "Beim Lesen der Mandantendaten ist ein Fehler aufgetreten."
      );
      return;
    } else if (returnRead.startsWith("ERROR&&")) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Mandantendaten", returnRead.split("ERROR&&")[1]
      );
      return;
    }
    // TI-Parameter überprüfen
    if (!konnektorIP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
      // Keine gültige IP-Adresse des Konnektors gefunden
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Variablenwerte",
          "In den TI-Parametern ist keine gültige IP-Adresse des Konnektors eingetragen."
      );
    }
    // alle Mandanten-IDs ermitteln
    listAllMandantIds = createListAllMandantIds();
    // HttpClients zur Kommunikation via Internet bzw. Konnektor erzeugen
    partnerHttpClient = createPartnerHttpClient();
    konnektorHttpClient = createKonnektorHttpClient(konnektorId);
    dummyHttpClient = createDummyHttpClient();
    // Skalierungsfaktor der Schriftgröße
    float skalierung = KIM.evaClient.getFontSizeFactor();
    // KIM-Clientmodul-Version ermitteln
    VersionResponse versionResponse = getKimClientVersion();
    if (versionResponse == null) {
      kimClientVersion = "1.0";
      KIM.logger.log(Level.WARNING, "Die Version des KIM-Clientmoduls konnte nicht " +
          "bestimmt werden, nehme Version 1.0 an"
      );
    } else {
      // Version gefunden
      kimClientVersion = versionResponse.getKimVersion();
      KIM.logger.log(Level.INFO, "Version des KIM-Clientmoduls: " + kimClientVersion);
      // ggf. mitgesendeten Hinweis anzeigen
      String errortext = versionResponse.getErrortext();
      if (errortext != null && !errortext.isBlank()) {
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
            2, "KIM", "Version des KIM-Clientmoduls", errortext
        );
      }
    }
    // Benutzerkontenübersicht anlegen
    tableModelAccounts = createAccountTableModel();
    // Tabelle mit den gefundenen Daten erzeugen
    tableAccounts = new JXTable(tableModelAccounts);
    // Tabelle formatieren
    tableAccounts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tableAccounts.setRowHeight((int) (30F * skalierung));

    // Scrollable Panel für Tabelle erzeugen
    JScrollPane scrTableAccounts = new JScrollPane(tableAccounts);
    scrTableAccounts.setPreferredSize(new Dimension((int) (800F * skalierung), (int) (200F * skalierung)));

    JButton btnSonderfunktionen = new JButton(
        "Sonderfunktionen", Icons.getSmallImageIcon("actions", "get-hot-new-stuff")
    );

    // Button "Status"
    final JButton btnStatus = new JButton(new StateAction());
    btnStatus.setEnabled(false);

    // Button "Schließen"
    final CloseAction closeAction = new CloseAction();
    JButton btnCancel = new JButton(closeAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnCancel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnCancel.getActionMap().put("ENTER", closeAction);

    // Button "Passwort ändern"
    final ChangePasswordAction changePasswordAction = new ChangePasswordAction();
    changePasswordAction.setEnabled(false);
    JButton btnChangePassword = new JButton(changePasswordAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnChangePassword.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnChangePassword.getActionMap().put("ENTER", changePasswordAction);

    // Button "Außerhaus-Betrieb"
    final OooAction oooAction = new OooAction();
    oooAction.setEnabled(false);
    JButton btnOoo = new JButton(oooAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnOoo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnOoo.getActionMap().put("ENTER", oooAction);

    // Button zum Bearbeiten des VZD-Eintrags
    final EditVzdAction vzdAction = new EditVzdAction();
    vzdAction.setEnabled(false);
    JButton btnVzdEdit = new JButton(vzdAction);
    // Enter soll in diesem Fenster Button betätigen
    btnVzdEdit.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnVzdEdit.getActionMap().put("ENTER", vzdAction);

    // Button "Clientmodul-Zertifikat"
    final KimCertAction kimCertAction = new KimCertAction();
    JButton btnClientmodulCert = new JButton(kimCertAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnClientmodulCert.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnClientmodulCert.getActionMap().put("ENTER", kimCertAction);

    // Schaltfläche "Neues Benutzerkonto anlegen"
    final NewAccountAction newAccountAction = new NewAccountAction();
    JButton btnNewAccount = new JButton(newAccountAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnNewAccount.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnNewAccount.getActionMap().put("ENTER", newAccountAction);

    // Schaltfläche "Aufrufkontexte"
    final LoginContextOverviewAction loginContextOverviewAction = new LoginContextOverviewAction();
    JButton btnLoginContextOverview = new JButton(loginContextOverviewAction);
    loginContextOverviewAction.setEnabled(false);
    btnLoginContextOverview.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnLoginContextOverview.getActionMap().put("ENTER", loginContextOverviewAction);

    // Button mit Menü "Account-Befehle"
    final JButton btnAccountBefehle = new JButton("Account-Befehle");
    btnAccountBefehle.setEnabled(false);

    // Button mit Menü "Weitere Befehle"
    final JButton btnCertBefehle = new JButton("Weitere Befehle");

    // Tastenbelegungen für den Dialog
    rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    rootPane.getActionMap().put("ESC", closeAction);

    // Listener für Menü Account-Befehle
    btnAccountBefehle.addActionListener(e -> {
      btnAccountBefehle.setComponentPopupMenu(initPopupMenuAccount());
      btnAccountBefehle.getComponentPopupMenu().show(
          btnAccountBefehle, 0, btnAccountBefehle.getY() + btnAccountBefehle.getHeight()
      );
    });
    // "Enter" soll in diesem Fenster den Button betätigen
    btnAccountBefehle.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnAccountBefehle.getActionMap().put("ENTER", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnAccountBefehle.getActionListeners()[0].actionPerformed(e);
      }
    });

    // Listener für Menü "Weitere Befehle"
    btnCertBefehle.addActionListener(e -> {
      btnCertBefehle.setComponentPopupMenu(initPopupMenuCert());
      btnCertBefehle.getComponentPopupMenu().show(
          btnCertBefehle, 0, btnCertBefehle.getY() + btnCertBefehle.getHeight()
      );
    });
    // "Enter" soll in diesem Fenster den Button betätigen
    btnCertBefehle.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnCertBefehle.getActionMap().put("ENTER", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnCertBefehle.getActionListeners()[0].actionPerformed(e);
      }
    });

    // Listener für die Account-Tabelle
    ListSelectionModel lsModelAccounts = tableAccounts.getSelectionModel();
    lsModelAccounts.addListSelectionListener(e -> {
      boolean selectionNotEmpty = !lsModelAccounts.isSelectionEmpty();
      changePasswordAction.setEnabled(selectionNotEmpty);
      oooAction.setEnabled(selectionNotEmpty);
      btnAccountBefehle.setEnabled(selectionNotEmpty);
      btnStatus.setEnabled(selectionNotEmpty);
      vzdAction.setEnabled(selectionNotEmpty);
      loginContextOverviewAction.setEnabled(selectionNotEmpty);
    });

    // Schaltflächen erzeugen
    JPanel buttonPanel = new JPanel();
    JPanel account1ButtonPanel = new JPanel();
    JPanel standardPanel = new JPanel();
    account1ButtonPanel.add(btnClientmodulCert);
    account1ButtonPanel.add(btnNewAccount);
    account1ButtonPanel.add(btnLoginContextOverview);
    account1ButtonPanel.add(btnAccountBefehle);
    account1ButtonPanel.add(btnCertBefehle);
    standardPanel.add(btnChangePassword);
    standardPanel.add(btnOoo);
    standardPanel.add(btnVzdEdit);
    standardPanel.add(btnStatus);
    standardPanel.add(btnSonderfunktionen);
    standardPanel.add(btnCancel);
    buttonPanel.setLayout(new GridLayout(2, 1));
    buttonPanel.add(standardPanel);
    buttonPanel.add(account1ButtonPanel);
    sonderfunktionenSichtbar = false;
    account1ButtonPanel.setVisible(sonderfunktionenSichtbar);
    // Listener zur Sichtbarmachung der Sonderfunktionen
    btnSonderfunktionen.addActionListener(e -> {
      // Passwortabfrage
      int day = MumpsHelper.getHorologDay(MumpsHelper.getHorolog(new GregorianCalendar()));
      char[] password = String.valueOf(day).toCharArray();
      if (!this.sonderfunktionenSichtbar
          && !PasswordDialog.getInstance(KIM.evaClient).showDialog(
          null, null, password, "KIM", "Sonderfunktionen",
          "Bitte geben Sie das Passwort ein, um " +
              "die Sonderfunktionen freizuschalten."
      )) {
        // Abbruch
        day = 0;
        Arrays.fill(password, '0');
        return;
      }
      this.sonderfunktionenSichtbar = !this.sonderfunktionenSichtbar;
      account1ButtonPanel.setVisible(this.sonderfunktionenSichtbar);
    });
    btnSonderfunktionen.setMnemonic(KeyEvent.VK_O);
    btnSonderfunktionen.getActionMap().put("ENTER", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnSonderfunktionen.getActionListeners()[0].actionPerformed(e);
      }
    });
    // Oberflächengestaltung
    this.setLayout(new BorderLayout());
    this.add(buttonPanel, BorderLayout.SOUTH);
    this.add(scrTableAccounts, BorderLayout.CENTER);
    this.pack();
    // Zentrieren des Fensters
    this.setLocationRelativeTo(KIM.evaClient.getMainFrame());
    this.setVisible(true);
  }

  /**
   * Methode zur Erzeugung eines Eintrags im Aufrufkontext-File
   *
   * @param account das Account
   * @return Ergebnis des Schreibens bzw. Fehlermeldung mit Präfix "ERROR&&"
   */
  public static String insertLoginContext(Account account) {
    // Index für die Aufrufkontext-Tabelle bestimmen
    int ctxIndex = LoginContextOverviewDialog.getLoginContextIndex(KIM.evaConnector, KIM.uci);

    if (ctxIndex == 0) {
      // Fehlermeldung verarbeiten
      String result = "Bei der Bestimmung des Aufrufkontext-Index ist ein Fehler aufgetreten.";
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto erstellen", result
      );
      return "ERROR&&" + result;
    }

    // Aufrufkontext "zusammenbauen"
    LoginContext ctx = new LoginContext();
    ctx.setClientSystemId(account.getClientSystemId());
    ctx.setClientmodulIpAddress(getKimClientmodulIP());
    ctx.setClientmodulPop3Port("11995");
    ctx.setClientmodulSmtpPort("11465");
    ctx.setUserName(account.getUsername());
    ctx.setUserId(account.getUserId());
    ctx.setKonnektorId("");
    ctx.setMailserverDomain(getMailserverDomain());
    ctx.setMailserverPop3Port("995");
    ctx.setMailserverSmtpPort("465");
    ctx.setMandantId(account.getMandantId());
    ctx.setWorkplaceId(account.getWorkplaceId());

    // Aufrufkontext in die DB schreiben
    boolean eauContext = false;
    // Frage, ob dieser Aufrufkontext auch für eAU verwendet werden soll
    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
        null, null, "KIM", "Benutzerkonto erstellen",
        "Soll diese KIM-Mailadresse zum Versenden von eAU verwendet werden?", "2", false, null
    );
    if ("2".equals(answer)) {
      // Aufrufkontext für eAU verwenden
      eauContext = true;
    }
    String result = LoginContextOverviewDialog.insertLoginContext(KIM.evaConnector, KIM.uci, ctx, ctxIndex,
        account.getIndex(), getKimClientmodulHttpPort(), eauContext
    );

    if (result == null || "".equals(result)) {
      // Dialog zur Meldung des Ergebnisses anzeigen
      result = "Beim Schreiben des Aufrufkontexts in die Datenbank ist ein unerwarteter Fehler aufgetreten.";
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto erstellen", result
      );
      return "ERROR&&" + result;
    } else if (result.startsWith("ERROR&&")) {
      // Dialog zur Meldung des Ergebnisses anzeigen
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto erstellen",
          "<html>Beim Schreiben des Aufrufkontexts in die Datenbank ist ein Fehler aufgetreten:<br>" +
              result.split("ERROR&&")[1] + "</html>"
      );
    }
    return result;
  }

  /**
   * Methode zum Registrieren, Aktualisieren bzw. Freischalten eines
   * KIM-Kontos
   */
  public void createAccount(Account account, boolean isDgnAccount, boolean mustBeCreated) {
    if (account == null) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto registrieren", "Das Benutzerkonto ist nicht definiert."
      );
      return;
    }
    String kimKonnektorId = "1";
    // X-API-Key des KIM-Managements auslesen
    try {
      KIM.evaConnector.executeCommand(KIM.uci, "D KIMPRM^KIMAM");
      dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci,
          "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")"
      );
    } catch (RemoteException | MumpsExecuteException ex) {
      String message = "<html>Fehler beim Erstellen des X-API-Key<br>" + ex.getMessage() + "</html>";
      KIM.logger.log(Level.SEVERE, message, ex);
    }
    // mögliche Vorbereitungen durchführen
    if (isDgnAccount) {
      String preparations = doPreparations(konnektorId);
      if ("".equals(preparations)) return; // Vorbereitungen fehlgeschlagen
    }
    // Registrieren-Dialog, Schritt 1: Account-Daten Grunddaten
    RegisterDialogStep1 step1 = new RegisterDialogStep1(isDgnAccount);
    step1.showComponents(account);
    if (!step1.isConfirmed()) {
      // Abbruch
      return;
    }
    // verfügbare SMC-B-Karten ermitteln
    mapAvailableSMCBs = createMapAvailableCards(account.getWorkplaceId(), "SMC-B", "", "", account.getMandantId());
    // Prüfen, ob SMC-B-Karten gefunden wurden
    if (mapAvailableSMCBs == null || mapAvailableSMCBs.keySet() == null || mapAvailableSMCBs.keySet().isEmpty()) {
      String message = "Der Vorgang wird abgebrochen, da keine SMC-B-Karten gefunden wurden.";
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto registrieren", message
      );
      return;
    }
    // Registrieren-Dialog, Schritt 2: Postfach-Daten
    RegisterDialogStep2 step2 = new RegisterDialogStep2(isDgnAccount);
    step2.showComponents(account, isDgnAccount, certDirectoryName);
    if (!step2.isLookupDone()) {
      // Abbruch
      return;
    }
    // Registrieren-Dialog, Schritt 3: Übermitteln der Daten an Kim Administration
    RegisterDialogStep3 step3 = new RegisterDialogStep3(isDgnAccount);
    if (!"1.5".equals(kimClientVersion)) {
      // Variante mit getrennter Account-Anlage
      step3.showComponents(account, isDgnAccount, mustBeCreated);
    } else {
      // Variante mit im Account-Registrieren enthaltener Account-Anlage
      if (!step2.isCreated()) {
        // Account wurde in Schritt 2 nicht angelegt
        mustBeCreated = true;
      }
      if (mustBeCreated && isDgnAccount) {
        // Account anlegen
        step3.showCreateDialog(account);
      }
      // Registrierung starten
      if (isDgnAccount) {
        RegisterDialogStep3 registerStep3 = new RegisterDialogStep3(isDgnAccount);
        registerStep3.showRegisterDialog(account, kimKonnektorId);
      } else {
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(
            null, null, 0, "KIM", "Benutzerkonto registrieren",
            "Um ein Passwort zu vergeben wählen Sie bitte \"Passwort ändern\""
        );
      }
    }
  }
}
