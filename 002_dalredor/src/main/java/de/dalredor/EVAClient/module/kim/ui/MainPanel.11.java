package de.dalredor.EVAClient.module.kim.ui;
import com.jidesoft.grid.NavigationSortableTable;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAClient.module.kim.net.POP3PollingRoutine;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAClient.module.kim.ui.login.LoginDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

/**
 * Main panel of the KIM module. It hosts the folder tables and the actions that work on the
 * selected folder. It listens to property changes and to JavaMail connection, message count, store
 * and transport events.
 */
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener, StoreListener, TransportListener {

  /**
   * Handle of the scheduled POP3 polling task. It stays null until polling has been started, and
   * manual receiving needs it.
   */
  private ScheduledFuture<?> pop3PollingRoutineHandle;

  /**
   * Per-folder entry keyed by folder code such as "INBX". Putting -1 for a folder is how the
   * actions below force that folder to reload.
   */
  private final Map<String, Integer> folderMaxElementsMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
  private String selectedFolder;
  private NavigationSortableTable currentTable;
  private AbstractBeanTableModel currentTableModel;

  private class LoginAction extends AbstractAction {

    public LoginAction() {
      putValue(AbstractAction.NAME, "Anmelden");
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_A);
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, "An KIM anmelden");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Wenn man schon angemeldet ist, können wir uns das Anmeldefenster sparen.
      if (!KIM.loginService.isLoggedIn()) {

        // set properties from stored credentials
        Preferences prefs = KIM.BASE_PREFS.node("autologon");
        // Automatic login only happens in demo mode, and only when both a user name and a password
        // are stored. Otherwise the license checks and the interactive dialog below take over.
        if (KIM.evaClient.isDemoMode() && (prefs != null) && !prefs.get("UserName", "").isEmpty() && !prefs.get("Password", "").isEmpty()) {

          final LoginContext loginContext = new LoginContext();
          loginContext.setClientmodulIpAddress(prefs.get("ClientmodulIpAddress", ""));
          loginContext.setClientmodulSmtpPort(prefs.get("ClientmodulSmtpPort", "25"));
          loginContext.setClientmodulPop3Port(prefs.get("ClientmodulPop3Port", "995"));
          loginContext.setUserName(prefs.get("UserName", ""));
          loginContext.setMailserverDomain(prefs.get("MailserverDomain", ""));
          loginContext.setMailserverSmtpPort(prefs.get("MailserverSmtpPort", "465"));
          loginContext.setMailserverPop3Port(prefs.get("MailserverPop3Port", "995"));
          loginContext.setMandantId(prefs.get("MandantId", ""));
          loginContext.setClientSystemId(prefs.get("ClientSystemId", "EVA"));
          // With no stored workplace ID, the value of getEIO() is used as a string.
          loginContext.setWorkplaceId(prefs.get("WorkplaceId", String.valueOf(KIM.evaClient.getEIO())));
          loginContext.setUserId(prefs.get("UserId", ""));
          loginContext.setKonnektorId(prefs.get("KonnektorId", ""));

          SwingWorker<Void, Void> loginWorker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
              KIM.loginService.authenticate(loginContext, prefs.get("Password", "").toCharArray());

              return null;
            }

            @Override
            protected void done() {
              // get() rethrows any failure from authenticate() wrapped in an ExecutionException. A
              // cancel or an interrupt is only logged at FINE and shows no dialog.
              try {
                get();
              } catch (InterruptedException | CancellationException ex) {
                KIM.logger.log(Level.FINE, "Abbruch bei der Anmeldung am KIM-Clientmodul");
                return;
              } catch (ExecutionException e) {
                String message = e.getMessage();
                // The text goes into an HTML dialog, so it is wrapped with "<br>". A null or empty
                // message falls back to a generic text.
                if (message != null && !message.isEmpty()) {
                  message = "Die Authentifizierung ist fehlgeschlagen.<br>"
                      + "Die Meldung vom KIM-Clientmodul lautet:<br><br>"
                      + "'<b>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</b>'";
                } else {
                  message = "Unbekannter Fehler";
                }
                KIM.logger.log(Level.WARNING, "Die automatische Anmeldung am KIM-Clientmodul ist fehlgeschlagen", e);
                firePropertyChange("RESULT", null, null);
                new OkDialog(KIM.evaClient).showDialog(MainPanel.this, null, JOptionPane.ERROR_MESSAGE, "Automatische Anmeldung am KIM-Clientmodul", "Die Anmeldung ist fehlgeschlagen", "<html> " + message + ".</html>");
                return;
              } finally {
                // Runs on every path, including the early returns, so "RESULT" listeners are
                // notified whenever the worker finishes.
                firePropertyChange("RESULT", null, null);
              }
            }
          };

          new ProgressDialog(KIM.evaClient, loginWorker, MainPanel.this, null, true, false, true, KIM.pluginName, "Automatische Anmeldung am KIM-Clientmodul", "Die Anmeldedaten werden geprüft...").showDialog();
        }

        boolean kimLicenseActive = Lizenzverwaltung.isLicenseActive(KIM.evaClient, Lizenzverwaltung.License.KIM, true);
        boolean coKomLicenseActive = Lizenzverwaltung.isLicenseActive(KIM.evaConnector, KIM.uci, Lizenzverwaltung.License.KIM_COKOM, true, true);
        boolean coKomReceptionLicenseActive = Lizenzverwaltung.isLicenseActive(KIM.evaClient, Lizenzverwaltung.License.KIM_COKOM_EARZTBRIEF_EMPFANG, true);

        // Login is allowed with a KIM license and no CoKom license, or with a CoKom license
        // together with the eArztbrief reception license.
        if ((!coKomLicenseActive && kimLicenseActive) || Lizenzverwaltung.isLicenseActive(KIM.evaClient, Lizenzverwaltung.License.KIM_COKOM, true) && coKomReceptionLicenseActive) {
          // Checked again so the dialog is skipped if the automatic login has already succeeded by
          // this point.
          if (!KIM.loginService.isLoggedIn()) {
            LoginDialog loginDialog;
            // Reopens the dialog for as long as the last attempt reported an invalid password.
            // Closing it for any other reason ends the loop.
            do {
              loginDialog = new LoginDialog();
              loginDialog.showDialog(MainPanel.this);
            }
            while (loginDialog.isInvalidPassword());
          }
        } else if (coKomLicenseActive) {
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, JOptionPane.INFORMATION_MESSAGE,
              "Lizenzwarnung", "eArztbrief-Empfang nicht in CoKom-KIM-Lizenz enthalten",
              "<html>Da der eArztbrief-Empfang nicht in der CoKom-KIM-Lizenz<br>enthalten ist, können Sie sich nicht anmelden.</html>");
        } else {
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, JOptionPane.INFORMATION_MESSAGE,
              "Lizenzwarnung", "Keine KIM-Lizenz vorhanden",
              "<html>Sie müssen eine KIM-Lizenz erwerben, um<br>sich im KIM-Modul anmelden zu können.</html>");
        }
      }
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("status", "object-locked");
  }

  private class LogoutAction extends AbstractAction {

    public LogoutAction() {
      putValue(AbstractAction.NAME, "Abmelden");
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_A);
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Von KIM abmelden");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (KIM.loginService.isLoggedIn()) {
        KIM.loginService.logout();
      }

      /* Wir müssen die Tabellen aktualisieren */
      MainPanel.this.folderMaxElementsMap.put("INBX", -1);
      MainPanel.this.folderMaxElementsMap.put("SENT", -1);
      MainPanel.this.folderMaxElementsMap.put("TRSH", -1);
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("status", "object-unlocked");
  }

  private class OpenAction extends AbstractActions.AbstractOpenAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Holding Shift passes true to openBean.
      openBean((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
    }
  }

  private class ArchiveAction extends AbstractAction {

    public ArchiveAction() {
      putValue(AbstractAction.NAME, "Archivieren");
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_V);
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Den eArztbrief mit EVA Archiv archivieren");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      archiveBean();
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("abasoft", "evaarchiv");
  }

  private class SignAction extends AbstractAction {

    public SignAction() {
      putValue(AbstractAction.NAME, "Signieren");
      setEnabled(false);

      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_I);

      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Signiert ausgewählte Nachrichen");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Signing is only possible in OUBX, and only once lockOubx() succeeds. Every path past this
      // point must reach unlockOubx() so the folder does not stay locked.
      if (!MainPanel.this.selectedFolder.equals("OUBX") || !lockOubx()) {
        return;
      }

      int[] selectedRowsView = currentTable.getSelectedRows();

      List<ServiceBean> beansToSign = new ArrayList<>();

      // If nothing is selected, sign all beans found in the actual display order
      if (selectedRowsView.length < 1) {
        for (int row = 0; row < MainPanel.this.currentTable.getRowCount(); row++) {
          final AbstractBean bean = MainPanel.this.getBean(currentTable, currentTableModel, row);

          if (bean instanceof ServiceBean serviceBean) {
            beansToSign.add(serviceBean);
          }
        }
      }
      // else collect selected beans
      else {
        for (int selectedRowView : selectedRowsView) {
          final AbstractBean selectedBean = MainPanel.this.getBean(currentTable, currentTableModel, selectedRowView);

          if (selectedBean instanceof ServiceBean serviceBean) {
            beansToSign.add(serviceBean);
          }
        }
      }

      boolean backgroundParam = false;

      try {
        // Reads the background-signing parameter from the database. Only an exact result of "X"
        // enables it. If the read fails, it stays false.
        String cmd = "w $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"EABR\",\"BACKGROUND\"))";

        String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);

        backgroundParam = "X".equals(result);
      } catch (RemoteException | MumpsExecuteException e) {
        KIM.logger.log(Level.WARNING, "Fehler beim Lesen des Parameters für die Signatur im Hintergrund");
      }

      var signedBeans = signBeans(beansToSign, backgroundParam);

      // If at least one bean got signed, we update the table and notify the other clients
      if (!signedBeans.isEmpty()) {
        int row;
        StringBuilder signedBeanIDs = new StringBuilder(100);
        String id;

        // Refresh the table rows of the signed beans and collect their IDs
        for (var signedBean : signedBeans) {
          id = String.valueOf(signedBean.getID());
          // getRowForID gives -1 when the bean is no longer in the model, and then no row event is
          // fired.
          row = currentTableModel.getRowForID(id);
          if (row > -1)
            MainPanel.this.currentTableModel.fireTableRowsUpdated(row, row);

          // Builds a comma list. For example, IDs 12 and 15 give "12,15", sent as "EVACLIENT KIM
          // UPDATE OUBX <randomID> UPDATE 12,15".
          if (signedBeanIDs.length() > 0)
            signedBeanIDs.append(",");
          signedBeanIDs.append(id);
        }

        EVAConnector evaConnector = KIM.evaConnector;

        // The broadcast needs both a connector and EVADirect. If sending fails, it is only logged,
        // and the local table has already been refreshed.
        if (evaConnector != null && evaConnector.getEVADirect() != null) {
          try {
            evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE OUBX " + KIM.evaClient.getEvaRandomID() + " UPDATE " + signedBeanIDs.toString());
          } catch (RemoteException ex) {
            KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", ex);
          }
        }
      }
      MainPanel.this.unlockOubx();

      toggleActions(true);
    }
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-sign");
  }

  private class ReceiveAction extends AbstractAction {

    public ReceiveAction() {
      super("Nachrichten abrufen");

      setEnabled(false);
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_N);
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Nachrichten jetzt empfangen");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // A manual receive is ignored while a polling run holds the lock.
      if (POP3PollingRoutine.runLock.isLocked()) {
        return;
      }

      // Cancels the scheduled task with interrupt and starts polling again with 0. Nothing happens
      // if polling was never started.
      if (MainPanel.this.pop3PollingRoutineHandle != null) {
        MainPanel.this.pop3PollingRoutineHandle.cancel(true);
        startPop3PollingRoutine(0);
      }
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-receive");
  }

  private class SendAction extends AbstractAction {

    private final String actionCommandKey;

    /**
     * actionCommandKey serves as both the display name and the action command, and it is passed to
     * collectSelectedBeans to pick the beans. A mnemonicKey of 0 or less sets no mnemonic.
     */
    public SendAction(String actionCommandKey, String description, ImageIcon icon, int mnemonicKey) {
      super(actionCommandKey);

      this.actionCommandKey = actionCommandKey;

      setEnabled(false);
      if (mnemonicKey > 0)
        putValue(AbstractAction.MNEMONIC_KEY, mnemonicKey);
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, description);
      putValue(AbstractAction.ACTION_COMMAND_KEY, actionCommandKey);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Sending follows the same OUBX lock rule as signing, with unlockOubx() at the end.
      if (!MainPanel.this.selectedFolder.equals("OUBX") || !lockOubx())
        return;

      List<ServiceBean> beansToSend = MainPanel.this.collectSelectedBeans(actionCommandKey);

      MainPanel.this.sendBeans(beansToSend);

      MainPanel.this.unlockOubx();
    }
  }

  private class DeleteAction extends AbstractActions.AbstractDeleteAction {

    public DeleteAction() {
      setEnabled(false);
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Löscht ausgewählte Nachrichten");
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
      // Only OUBX needs the lock. Unlocking repeats the same folder check so that only a lock
      // actually taken is released.
      if (MainPanel.this.selectedFolder.equals("OUBX") && !lockOubx()) {
        return;
      }
      deleteBeans();
      if (MainPanel.this.selectedFolder.equals("OUBX")) {
        MainPanel.this.unlockOubx();
      }
    }
  }

  private class RestoreAction extends AbstractActions.AbstractRestoreAction {
    public RestoreAction() {
      setEnabled(false);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Stellt ausgewählte Nachrichten wieder her");
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
      // Restoring only applies to the trash folder.
      if (MainPanel.this.selectedFolder.equals("TRSH")) {
        restoreBeans();
      }
    }
  }

  /**
   * Forces the reload of the table contents of the currently selected folder
   */
  public class ReloadAction extends AbstractAction {
    public ReloadAction() {
      putValue(AbstractAction.NAME, "Neu laden");
      putValue(AbstractAction.SHORT_DESCRIPTION, "Lädt die Daten aus der Datenbank neu");
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Marks the current folder for reload and passes the selected bean's ID to reloadTable.
      MainPanel.this.folderMaxElementsMap.put(MainPanel.this.selectedFolder, -1);
      MainPanel.this.reloadTable(null, getSelectedBeanID(currentTable, currentTableModel));
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("status", "task-recurring");
  }

  public class NachrichtAction extends AbstractAction {
    public NachrichtAction() {
      putValue(AbstractAction.NAME, "Nachrichten");
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_N);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Öffnet ein Menü zu Nachrichten");
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();
      if (source instanceof JButton btn) {
        // The popup menu is rebuilt on every click. Its y offset is the button's y plus its
        // height. For example, y 4 and height 24 put the menu 28 pixels below the button's top.
        btn.setComponentPopupMenu(initPopupMenuNachricht());
        btn.getComponentPopupMenu().show(btn, 0, (btn.getY() + btn.getHeight()));
      }
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-flag");
  }

  public class NewMessageAction extends AbstractAction {

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-message-new");
    private final Service serviceType;

    public NewMessageAction(Service serviceType) {

      // A null service type, or any type other than the two named ones, gets the generic name.
      if (null == serviceType)
        putValue(AbstractAction.NAME, "Neue Nachricht");
      else {
        switch (serviceType) {
          case eNachricht:
            putValue(AbstractAction.NAME, "Neue eNachricht");
            break;
          case eRezeptKommunikation:
            putValue(AbstractAction.NAME, "Neue eRezept-Nachricht");
            break;
          default:
            putValue(AbstractAction.NAME, "Neue Nachricht");
        }
      }

      setEnabled(false);
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_N);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Eine neue Nachricht erstellen");
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);

      this.serviceType = serviceType;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // configure new bean instance
      AbstractBean serviceBean = new ServiceBean();

      LoginContext loginContext = KIM.loginService.getLoginContext();

      if (loginContext == null) {
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, KIM.pluginName, "Neue Nachricht erstellen", "Der Aufrufkontext konnte nicht bestimmt werden.");
        return;
      }

      String senderAddress = loginContext.getUserName();
      if (senderAddress == null || senderAddress.isEmpty()) {
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, KIM.pluginName, "Neue Nachricht erstellen", "Die eigene KIM-Mailadresse konnte nicht bestimmt werden.");
        return;
      }

      boolean suppressNachrichtMDN;
      try {
        // With strict parsing set to true, a malformed own address throws AddressException and
        // aborts creating the message.
        serviceBean.setSender(new InternetAddress(senderAddress, true));

        // A blank database parameter suppresses the read receipt. Any non-blank value requests
        // one.
        suppressNachrichtMDN = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"KVCONNECT\",\"MDN\",\"ENR\",\"REQUEST\"))").trim().isEmpty();
      } catch (AddressException ex) {
        String message = "Fehler beim Verarbeiten der eigenen KIM-Mailadresse: " + ex.getMessage();
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, KIM.pluginName, "Neue Nachricht erstellen", message);
        KIM.logger.log(Level.SEVERE, null, ex);
        return;
      } catch (RemoteException | MumpsExecuteException ex) {
        String message = "Fehler beim Lesen aus der Datenbank: Voreinstellung" + " zur Empfangsbestätigung nicht gefunden.";
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, KIM.pluginName, "Lesen aus der Datenbank", message);
        KIM.logger.log(Level.SEVERE, message, ex);
        suppressNachrichtMDN = false;
      }

      serviceBean.setServiceType(serviceType);
      ((ServiceBean) serviceBean).setMdnRequested(!suppressNachrichtMDN);

      String accountId = loginContext.getAccountId();

      // show message window
      MessageDialog messageDialog = new MessageDialog("Neue eNachricht", serviceBean, senderAddress, accountId,
          KIM.eNachrichtAttachments.stream().map(Path::toFile).collect(Collectors.toCollection(ArrayList::new)));
      // A null result means the dialog saved no bean, so there is nothing to reload or send.
      Long beanId = messageDialog.initComponents();
      if (beanId != null) {

        // force reload of folders display
        MainPanel.this.folderMaxElementsMap.put(MainPanel.this.selectedFolder, -1);

        MainPanel.this.reloadTable(null, String.valueOf(beanId));

        if (messageDialog.isToBeSent()) {
          List<ServiceBean> beansToSend = new ArrayList<>();
          beansToSend.add((ServiceBean) serviceBean);

          MainPanel.this.sendBeans(beansToSend);
        }
      }

      // Clears the shared attachment list after the dialog, whether or not a bean was saved.
      KIM.eNachrichtAttachments.clear();
    }
  }

}
