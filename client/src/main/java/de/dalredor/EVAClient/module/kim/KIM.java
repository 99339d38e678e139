/*
 * Runs the KIM plugin inside the host client and listens for direct commands sent to it. All state
 * lives in static fields that every instance shares: the connection, UCI, base folder, login
 * service, main panel and the cached comfort signatures. The host calls init first to check the
 * connection and UCI, resolve the base folder and read parameters; createGUI and postShow then
 * build the view and start a comfort signature refresh. sendCommand reacts to "EVACLIENT KIM ..."
 * commands by resetting the UCI, adjusting a signature's remaining count or refreshing the table
 * view. Comfort signature access is coordinated by a ReentrantLock plus the list's own monitor.
 */
package de.dalredor.EVAClient.module.kim;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.HbaZuordnungsDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.EVAClient.module.kim.admin.AccountOverviewDialog;
import de.dalredor.EVAClient.module.kim.admin.am.ComfortSignature;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.ui.EAUNotifyDialog;
import de.dalredor.EVAClient.module.kim.ui.EEBParameterDialog;
import de.dalredor.EVAClient.module.kim.ui.InfoDialog;
import de.dalredor.EVAClient.module.kim.ui.MainPanel;
import de.dalredor.EVAClient.module.kim.ui.SubfolderOverviewDialog;
import de.dalredor.EVAClient.module.kim.ui.login.LoginService;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class KIM implements EVAClientGUIPlugin, EVADirectListener {

  /**
   * Preferences node read again on every call of getCertificationMode, isAuditMode and
   * isDebugMode, so a changed setting takes effect on the next call without a restart.
   */
  public static final Preferences BASE_PREFS = Preferences.userRoot().node("/de/dalredor/EVAClient/kim");

  /**
   * Set only by the static block below; it stays null when desktop integration is unavailable, and
   * both flags then stay false.
   */
  public static Desktop desktop;

  public static boolean openIsSupported;

  public static boolean editIsSupported;

  static {
    // Any exception while probing the desktop is swallowed, leaving the defaults in place.
    if (Desktop.isDesktopSupported()) {
      try {
        desktop = Desktop.getDesktop();
        openIsSupported = desktop.isSupported(Desktop.Action.OPEN);
        editIsSupported = desktop.isSupported(Desktop.Action.EDIT);
      } catch (Exception e) {
      }
    }
  }

  public static String pluginName = "KIM";

  public static Logger logger;

  public static EVAClientInterface evaClient;

  public static EVAConnector evaConnector;

  /**
   * Set to null by cleanup and by the UPDATE UCI command, which makes the next init fetch it from
   * the client again.
   */
  public static String uci;

  /**
   * Resolved once and reused by later init calls until cleanup or a failed access check resets it
   * to null.
   */
  public static String baseFileLocation;

  public static MainPanel mainPanel;

  public static LoginService loginService;

  /**
   * Null means the setting has not been read yet, so a first read of true logs activation while a
   * first read of false logs nothing.
   */
  private static Boolean isAuditMode;

  private static Boolean isDebugMode;

  /**
   * Starts at -1, the same value the preference defaults to, so the inactive state is not logged
   * on the first read.
   */
  private static int certificationMode = -1;

  public static List<String> uciList;

  /**
   * Reads and replacements synchronize on this list; a full refresh additionally holds
   * comfortSignatureRefreshLock for its whole duration.
   */
  private static final ArrayList<ComfortSignature> comfortSignatures = new ArrayList<>();

  /**
   * Keeps repeated init calls from scheduling the periodic refresh more than once; cleanup does
   * not reset it.
   */
  private static boolean refreshingScheduled;

  /**
   * Held for a whole refresh; sendCommand only uses tryLock, so an incremental count update is
   * dropped while a refresh is running, which then reloads the counts anyway.
   */
  public static final Lock comfortSignatureRefreshLock = new ReentrantLock();

  /**
   * Stays at its previous value (null on first start) when reading the subfolders fails in init.
   */
  public static List<String[]> listOubxSubfolders;

  /**
   * Set by init from the start parameters, acted on by postShow and cleared by close.
   */
  public static boolean openActionSendENachricht;

  public static final ArrayList<Path> eNachrichtAttachments = new ArrayList<>();

  /**
   * Stays null if the remote inbox parameter cannot be read.
   */
  public static Boolean showRemoteInboxDialog;

  /**
   * The three patterns are case sensitive and build on each other: the eNachricht pattern adds
   * xml, and the open pattern adds xml and zip; "jp[e]?g" matches jpg and jpeg, "tif[f]?" tif and
   * tiff.
   */
  public static final String fileNamePatternEarztbrief = ".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?|doc[x]?|rtf|htm[l]?|mht[m]?|txt)$";
  public static final String fileNamePatternEnachricht = ".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?|doc[x]?|rtf|htm[l]?|mht[m]?|txt|xml)$";
  public static final String fileNamePatternOpen = ".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?|doc[x]?|rtf|htm[l]?|mht[m]?|txt|xml|zip)$";

  @Override
  public void init(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger, String parameters) throws MumpsExecuteException, RemoteException, MalformedURLException {
    KIM.evaClient = evaClient;

    // A missing connector is rejected before any field that depends on it is touched.
    if (evaConnector == null) {
      throw new MumpsExecuteException("Die Datenbank-Verbindung ist nicht verfügbar");
    } else {
      KIM.evaConnector = evaConnector;
    }
    // The first logger handed in is kept across later init calls.
    if (KIM.logger == null) {
      KIM.logger = logger;
    }

    // If the client now reports a different UCI, the existing login belongs to the old one, so it
    // is logged out before the new UCI is taken over.
    if (uci == null || uci.isEmpty()) {
      uci = evaClient.getUCI();
    } else {
      if (!uci.equals(evaClient.getUCI())) {
        if (loginService != null && loginService.isLoggedIn()) {
          loginService.logout();
        }
        uci = evaClient.getUCI();
      }
    }

    if (uci == null || uci.isEmpty()) {
      throw new MumpsExecuteException("Es ist kein UCI gesetzt");
    }
    logger.log(Level.CONFIG, "KIM-Client UCI ist " + uci);

    if (baseFileLocation == null) {
      try {
        // The format puts the second argument, then the separator, then the third; for example
        // "D:\eva" and "kv" give "D:\eva\kv" on Windows. The base folder parameter is read without
        // string translation.
        baseFileLocation = String.format("%2$s%1$s%3$s", File.separator, evaConnector.getMyEvaext(uci, evaClient.getEIO()), evaConnector.executeCommandWithoutStringTranslation("EVA", "W $G(^PRM(\"KVCONNECT\",\"BASE\"))"));
      } catch (MumpsExecuteException | RemoteException e) {
        throw new RemoteException("Fehler beim Abfragen des Parameters für den KV-Connect-Basisordner", e);
      }
      logger.log(Level.CONFIG, "KIM-Basisordner ist " + new File(baseFileLocation).getAbsolutePath());
    }

    // The access check runs on every init, even for a cached path; on failure the field is cleared
    // so the next init resolves the path again.
    if (baseFileLocation != null) {
      final File file = new File(baseFileLocation);
      if (!file.exists() || !file.canWrite()) {
        baseFileLocation = null;
        logger.log(Level.WARNING, "Kein Zugriff auf den KIM-Basisordner " + file.getAbsolutePath());
        throw new RemoteException("Kein Zugriff auf den KIM-Basisordner " + file.getAbsolutePath());
      }
    }

    if (uciList == null) {
      uciList = evaConnector.getUciList(uci);
    }

    if (loginService == null) {
      loginService = new LoginService();
    }

    if (!refreshingScheduled) {
      // The task first runs 10 minutes after scheduling and then every 10 minutes. It captures the
      // client, connector and logger of this init call, but reads the static uci afresh on each
      // run.
      evaClient.getScheduledExecutorService().scheduleAtFixedRate(() -> {
        determineActiveComfortSignatures(evaClient, evaConnector, uci, logger);
      }, 10L, 10L, TimeUnit.MINUTES);
      refreshingScheduled = true;
    }

    try {
      listOubxSubfolders = SubfolderOverviewDialog.readOubxSubfolders();
    } catch (RemoteException | MumpsExecuteException ex) {
      KIM.logger.log(Level.WARNING, "Fehler beim Lesen der Unterordner des Posteingangs: " + ex.getMessage());
    }

    try {
      String remoteInboxParameter = evaConnector.executeCommand(uci, "W $G(^PRM(\"KVCONNECT\",\"POP3\",\"REMOTE_INBOX_EIO\"))");
      // Wrap in separators so each entry of the list can be matched as a whole
      remoteInboxParameter = "-" + remoteInboxParameter.replace(',', '-') + "-";
      // Example: parameter "3,7" becomes "-3-7-", which matches EIO 7 as "-7-" but not EIO 17,
      // because "-17-" is not contained; an entry "*" enables the dialog for every EIO.
      showRemoteInboxDialog = remoteInboxParameter.contains("-*-") || remoteInboxParameter.contains("-" + evaClient.getEIO() + "-");
    } catch (RemoteException | MumpsExecuteException ex) {
      KIM.logger.log(Level.WARNING, "Fehler beim Auslesen eines KIM-Parameters", ex);
    }

    // Reset before parsing, so a start without the eNachricht parameter does not reuse attachments
    // from an earlier start.
    openActionSendENachricht = false;
    eNachrichtAttachments.clear();

    final String[] parameterArray = parameters.split(" ");
    // The first space-separated token picks the start action. The "att:" prefix is matched
    // case-insensitively, while the path after the first colon keeps its original case.
    if (parameterArray[0].equalsIgnoreCase("eNachricht")) {
      openActionSendENachricht = true;
      long currentAttachmentsSize = 0;
      for (int i = 1; i < parameterArray.length; i++) {
        if (parameterArray[i].toLowerCase().matches("att:.+")) {
          final Path path = Paths.get(parameterArray[i].split(":", 2)[1]);
          if (!Files.exists(path)) {
            KIM.logger.warning("Anhang der eNachricht existiert nicht: " + path.toAbsolutePath());
          } else if (Files.isDirectory(path)) {
            KIM.logger.warning("Anhang der eNachricht ist ein Verzeichnis: " + path.toAbsolutePath());
          } else {
            final long fileSize = path.toFile().length();
            // The limit is 15,000,000 bytes across all attachments. An oversized file is skipped,
            // but later smaller files can still fit: after 10 MB, an 8 MB file is skipped and a
            // following 4 MB file is added, for a total of 14 MB.
            if (currentAttachmentsSize + fileSize > 15000000L) {
              KIM.logger.warning("Größenbeschränkung von 15 MB für alle eNachrichtenanhänge darf nicht überschritten -> Datei wird nicht angehängt: " + path.toAbsolutePath());
            } else {
              eNachrichtAttachments.add(path);
              currentAttachmentsSize += fileSize;
            }
          }
        }
      }
    }

  }

  /**
   * Reads the preference on each call and logs only when the value differs from the last one seen.
   * A negative value means inactive; any other value is resolved to a Service for the log message.
   */
  public static int getCertificationMode() {
    final int certificationMode = BASE_PREFS.getInt("certification_mode", -1);

    if (certificationMode != KIM.certificationMode) {
      if (certificationMode < 0) {
        logger.log(Level.CONFIG, "***> Zertifizierungs-Modus ist nicht aktiv <***");
      } else {
        logger.log(Level.CONFIG, "***> Zertifizierungs-Modus für den Service " + Service.resolve(certificationMode) + " ist aktiv <***");
      }
      KIM.certificationMode = certificationMode;
    }

    return certificationMode;
  }

  /**
   * Logs "not active" only on a change from true to false and "active" only when the new value is
   * true, so a first read of false logs nothing.
   */
  public static boolean isAuditMode() {
    final boolean auditMode = BASE_PREFS.getBoolean("audit_mode", false);

    if (!Objects.equals(auditMode, isAuditMode)) {
      if (isAuditMode != null && isAuditMode) {
        logger.log(Level.CONFIG, "***> Audit-Modus ist nicht aktiv <***");
      } else if (auditMode) {
        logger.log(Level.CONFIG, "***> Audit-Modus ist aktiv <***");
      }
      isAuditMode = auditMode;
    }

    return auditMode;
  }

  /**
   * Follows the same change-only logging scheme as isAuditMode, using the debug_mode preference.
   */
  public static boolean isDebugMode() {
    final boolean debugMode = BASE_PREFS.getBoolean("debug_mode", false);

    if (!Objects.equals(debugMode, isDebugMode)) {
      if (isDebugMode != null && isDebugMode) {
        logger.log(Level.CONFIG, "***> Debug-Modus ist nicht aktiv <***");
      } else if (debugMode) {
        logger.log(Level.CONFIG, "***> Debug-Modus ist aktiv <***");
      }
      isDebugMode = debugMode;
    }

    return debugMode;
  }

  @Override
  public String getID() {
    return "KIM";
  }

  @Override
  public String getPluginName() {
    return pluginName;
  }

  @Override
  public void createGUI() throws Exception {
    // The listener is removed before it is registered again, so repeated calls do not register it
    // twice.
    if (mainPanel == null) {
      // The first call creates the panel; later calls keep it and only reset its table view.
      mainPanel = new MainPanel();
      evaClient.registerEVADirectListener(this);
    } else {
      mainPanel.resetTableView();
      evaClient.unregisterEVADirectListener(this);
      evaClient.registerEVADirectListener(this);
    }
  }

  @Override
  public void postShow() {
    // Runs on the client's executor so that loading the signatures does not block the caller.
    evaClient.getSwExecutorService().submit(() -> {
      determineActiveComfortSignatures(evaClient, evaConnector, uci, logger);
    });

    if (openActionSendENachricht) {

      // Runs on the Swing event thread. The login action is triggered first, and the new
      // eNachricht dialog opens only if the login service reports a login right after it.
      SwingUtilities.invokeLater(() -> {
        mainPanel.getLoginAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        if (loginService.isLoggedIn()) {
          final Action newMessageAction = mainPanel.new NewMessageAction(Service.eNachricht);
          newMessageAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
      });
    }
  }

  @Override
  public boolean close(boolean autosave) {
    // Always returns true, so the close button in getBottomPanel always closes the plugin; only
    // the pending eNachricht start state is reset, and the login is kept.
    openActionSendENachricht = false;
    eNachrichtAttachments.clear();
    return true;
  }

  @Override
  public void cleanup() {
    // Clearing uci and baseFileLocation makes the next init fetch both again; the periodic refresh
    // scheduled by init keeps running.
    evaClient.unregisterEVADirectListener(this);
    loginService.logout();
    evaClient.setStatusbarText(null);
    uci = null;
    baseFileLocation = null;
  }

  @Override
  public void save() {
  }

  @Override
  public JPanel getPanel() {
    return mainPanel;
  }

  @Override
  public JMenu[] getMenu() {
    // Builds a single KIM menu. The settings, call context and event log items appear only when a
    // terminal is available, because they run terminal commands.
    LinkedList<JMenu> menu = new LinkedList<>();

    JMenu kvconnect = new JMenu(getPluginName());
    kvconnect.setMnemonic(KeyEvent.VK_K);
    menu.add(kvconnect);

    JMenuItem info = new JMenuItem("Info", Icons.getSmallImageIcon("status", "dialog-information"));
    info.setMnemonic(KeyEvent.VK_I);
    info.addActionListener(e -> new InfoDialog(mainPanel, "EVA " + getPluginName() + " Plugin"));
    kvconnect.add(info);

    if (evaClient.isTerminalAvailable()) {
      JMenuItem einstellungen = new JMenuItem("Einstellungen", Icons.getSmallImageIcon("actions", "configure"));
      einstellungen.setMnemonic(KeyEvent.VK_E);
      einstellungen.addActionListener(e -> {
        try {
          evaClient.executeInTerminal(uci, true, "KIM PRM", "KIM");
        } catch (RemoteException | MumpsExecuteException ex) {
          logger.log(Level.WARNING, "Fehler beim Aufrufen der KIM-Parameter", ex);
        }
      });
      kvconnect.add(einstellungen);
    }

    if (evaClient.isTerminalAvailable()) {
      JMenuItem kontexte = new JMenuItem("Aufrufkontext", Icons.getSmallImageIcon("actions", "configure"));
      kontexte.setMnemonic(KeyEvent.VK_K);
      kontexte.addActionListener(e -> {
        try {
          evaClient.executeInTerminal(uci, true, "KIM KONTEXT", "KIM");
        } catch (RemoteException | MumpsExecuteException ex) {
          logger.log(Level.WARNING, "Fehler beim Aufrufen der KIM-Aufrufkontexte", ex);
        }
      });
      kvconnect.add(kontexte);
    }

    JMenuItem accounts = new JMenuItem("Benutzerkonten", Icons.getSmallImageIcon("actions", "configure"));
    accounts.setMnemonic(KeyEvent.VK_B);
    accounts.addActionListener(e -> {
      final AccountOverviewDialog overviewDialog = new AccountOverviewDialog();
      overviewDialog.showComponents();
    });
    kvconnect.add(accounts);

    if (evaClient.isTerminalAvailable()) {
      JMenuItem protokoll = new JMenuItem("Ereignisprotokoll", Icons.getSmallImageIcon("apps", "utilities-log-viewer"));
      protokoll.setMnemonic(KeyEvent.VK_P);
      protokoll.addActionListener(e -> {
        try {
          evaClient.executeInTerminal(uci, true, "KIM LOG", "KIM");
        } catch (RemoteException | MumpsExecuteException ex) {
          logger.log(Level.WARNING, "Fehler beim Aufrufen des Ereignisprotokolls", ex);
        }
      });
      kvconnect.add(protokoll);
    }

    JMenuItem oubxSubFolders = new JMenuItem("Unterordner Postausgang", Icons.getSmallImageIcon("actions", "folder-new"));
    oubxSubFolders.setMnemonic(KeyEvent.VK_U);
    oubxSubFolders.addActionListener(e -> {
      new SubfolderOverviewDialog();
      try {
        // Runs after the subfolder dialog's constructor returns; the folder lock is released and
        // the index maps and folder list model are rebuilt so that the panel reflects any folder
        // changes.
        evaConnector.executeCommand(uci, "D unlockKIMFOLDR^KIMUTIL");
        AbstractBeanTableModel.createIndexMaps();
        mainPanel.folderList.setModel(mainPanel.createListModel());
      } catch (RemoteException | MumpsExecuteException ex) {
        logger.log(Level.SEVERE, "Fehler beim Datenbankzugriff " + ex.getMessage());
      }
    });
    kvconnect.add(oubxSubFolders);

    JMenuItem notifyEioLists = new JMenuItem("Benachrichtigungen", Icons.getSmallImageIcon("medical", "Letter"));
    notifyEioLists.setMnemonic(KeyEvent.VK_N);
    notifyEioLists.addActionListener(e -> {
      final EAUNotifyDialog eauNotifyDialog = new EAUNotifyDialog();
      eauNotifyDialog.showComponents();
    });
    kvconnect.add(notifyEioLists);

    JMenuItem hbaEntries = new JMenuItem("HBA-Zuordnung", Icons.getSmallImageIcon("medical", "Accounts"));
    hbaEntries.setMnemonic(KeyEvent.VK_H);
    hbaEntries.addActionListener(e -> {
      final HbaZuordnungsDialog hbaZuordnungsDialog = new HbaZuordnungsDialog(evaClient, uci, evaConnector, logger);
      hbaZuordnungsDialog.showComponents();
    });
    kvconnect.add(hbaEntries);

    JMenuItem kimAddresses = new JMenuItem("KIM-Adresssuche", Icons.getSmallImageIcon("medical", "Accounts"));
    kimAddresses.setMnemonic(KeyEvent.VK_A);
    kimAddresses.addActionListener(e -> {
      final UASucheDialog uaSucheDialog = new UASucheDialog(evaClient);
      uaSucheDialog.enableDialog(evaClient.getMainFrame(), uci, "", "", false, false, false, false, true, 0L);
    });
    kvconnect.add(kimAddresses);

    JMenuItem eebSettings = new JMenuItem("eEB-Einstellungen", Icons.getSmallImageIcon("devices", "credit-card_grun"));
    eebSettings.setMnemonic(KeyEvent.VK_S);
    eebSettings.addActionListener(e -> {
      final EEBParameterDialog eebSettingsDialog = new EEBParameterDialog(evaClient, evaConnector, uci, logger);
      eebSettingsDialog.showDialog(evaClient.getMainPanel(), pluginName);
    });
    kvconnect.add(eebSettings);

    return menu.toArray(JMenu[]::new);
  }

  @Override
  public JPanel getBottomPanel() {
    // Holds one close button, which uses close and then lets the client switch away from the
    // plugin.
    JPanel btmPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

    JButton btnBack = new JButton("Schließen", Icons.getSmallImageIcon("actions", "application-exit"));
    btnBack.setMnemonic(KeyEvent.VK_C);
    btnBack.setToolTipText("Zur EVA Ansicht wechseln und aktuellen Anmeldestatus beibehalten");
    btnBack.addActionListener(e -> {
      if (close(true)) {
        evaClient.closeActivePlugin();
      }
    });
    btmPanel.add(btnBack);

    return btmPanel;
  }

  @Override
  public boolean isPatientRelated() {
    return false;
  }

  @Override
  public String getTitle() {
    // Updates the status bar as a side effect, clearing it when nobody is logged in.
    evaClient.setStatusbarText(loginService.isLoggedIn() ? loginService.getLoginString(false, true) : null);
    String title = evaClient.getDokumentationsKuerzel();
    // The " - " separator is added only after a non-empty prefix; with an empty prefix the title
    // starts directly with the UCI.
    if (!title.isEmpty()) {
      title += " - ";
    }
    return title + uci + " - " + getPluginName() + " - " + loginService.getLoginString(true, false);
  }

  @Override
  public boolean isDialog() {
    return false;
  }

  @Override
  public JDialog getDialog() {
    return null;
  }

  @Override
  public void showMessage(String msg) {
  }

  @Override
  public void informAboutShutdown() {
    return;
  }

  @Override
  public void sendCommand(String command) {
    // Upper-cased copy used for matching only; the COMF branch splits the original command so that
    // the uuid keeps its text before being lowercased.
    final String cmd = command.toUpperCase();

    if (!cmd.startsWith("EVACLIENT KIM ")) {
      return;
    }

    // Acts only if the command carries this client's random ID. An UPDATE UCI for another client
    // falls through to the generic UPDATE branch below.
    if (cmd.contains("UPDATE UCI ") && cmd.contains(evaClient.getEvaRandomID())) {

      if (loginService != null && loginService.isLoggedIn()) {
        loginService.logout();
        evaClient.setStatusbarText(null);
      }
      uci = null;
    } else if (cmd.contains("UPDATE COMF")) {
      final String[] commandData = command.split(" ");
      // Example: "EVACLIENT KIM UPDATE COMF <uuid> -1" splits into token 4 as the uuid and token 5
      // as the modifier -1, which lowers that signature's remaining count by one.
      if (commandData.length >= 6 && commandData[5].matches("-?\\d+")) {
        final String uuid = commandData[4].toLowerCase();
        final int modifier = Integer.parseInt(commandData[5]);
        boolean foundUUID = false;
        if (comfortSignatureRefreshLock.tryLock()) {
          try {
            synchronized (comfortSignatures) {
              for (ComfortSignature comfortSignature: comfortSignatures) {
                if (comfortSignature.getUuid().equals(uuid)) {
                  comfortSignature.setRemainingSignatures(comfortSignature.getRemainingSignatures() + modifier);
                  foundUUID = true;
                  break;
                }
              }
            }
          } finally {
            comfortSignatureRefreshLock.unlock();
          }
          // An unknown uuid means the cache is out of date, so a full refresh is started in the
          // background.
          if (!foundUUID) {
            evaClient.getSwExecutorService().submit(() -> {
              determineActiveComfortSignatures(evaClient, evaConnector, uci, logger);
            });
          }
        }
      } else {
        logger.log(Level.WARNING, "Komfortsignatur konnte nicht aktualisiert werden: " + cmd);
      }
    } else if (cmd.contains("UPDATE ") && mainPanel != null) {
      // Passes the command from "UPDATE " onward to the panel, and only once the panel exists.
      mainPanel.updateTableView(cmd.substring(cmd.indexOf("UPDATE ")));
    }
  }

  /**
   * Falls back to the local clock when no connection is available or the server query fails.
   */
  public static long getServerTimestamp() {
    long serverTimestamp = System.currentTimeMillis();
    if (evaConnector != null && evaConnector.getEVADirect() != null) {
      try {
        serverTimestamp = evaConnector.getServerTime().getTime();
      } catch (RemoteException | MumpsExecuteException ex) {
      }
    }
    return serverTimestamp;
  }

  /**
   * Static synchronized, so refreshes run one at a time; the list is cleared and reloaded in one
   * step. If the remaining counts cannot be requested, every signature gets -1, marking its count
   * as unknown.
   */
  public static synchronized void determineActiveComfortSignatures(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger) {
    try {
      comfortSignatureRefreshLock.lock();
      synchronized (comfortSignatures) {
        comfortSignatures.clear();
        comfortSignatures.addAll(ComfortSignature.getAvailabeComfortSignatures(evaClient, evaConnector, uci, logger));
      }
      if (!ComfortSignature.requestRemainingSignatures(evaConnector, uci, logger, comfortSignatures)) {
        synchronized (comfortSignatures) {
          comfortSignatures.forEach(comfortSignature -> comfortSignature.setRemainingSignatures(-1));
        }
      }
    } finally {
      comfortSignatureRefreshLock.unlock();
    }
  }

  /**
   * Returns a new list, so callers can iterate it without holding the monitor. Signatures with
   * zero remaining are dropped, while unknown counts of -1 are kept; the mandant filter compares
   * with equals.
   */
  public static ArrayList<ComfortSignature> getComfortSignatures(String mandant, boolean noMandantFilter) {
    synchronized (comfortSignatures) {
      if (noMandantFilter) {
        return comfortSignatures.stream().filter(comfortSignature -> comfortSignature.getRemainingSignatures() != 0).collect(Collectors.toCollection(ArrayList::new));
      }
      return comfortSignatures.stream().filter(comfortSignature -> comfortSignature.getMandant().equals(mandant) && comfortSignature.getRemainingSignatures() != 0)
          .collect(Collectors.toCollection(ArrayList::new));
    }
  }
}
