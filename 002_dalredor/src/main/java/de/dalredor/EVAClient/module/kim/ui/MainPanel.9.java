package de.dalredor.EVAClient.module.kim.ui;

import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.secure.SignUtilities;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAClient.module.kim.ui.work.SendMessageWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.commons.text.StringEscapeUtils;

public class MainPanel extends JPanel
    implements PropertyChangeListener, ConnectionListener, MessageCountListener, StoreListener, TransportListener
{
  // Speichert die Anzahl der max. zur Verfügung stehenden Elemente des jeweiligen Ordners
  private final Map<String, Integer> folderMaxElementsMap =
      new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);

  // Speichert den aktuell ausgewählten Ordner
  private String selectedFolder;

  /**
   * Sent messages are removed from this model after a successful send.
   */
  private AbstractBeanTableModel currentTableModel;

  // Dieses Flag wird gesetzt, um die Verarbeitung der ListSelection-Events
  // der Tabelle zu unterdrücken
  private boolean dontHandleListSelectionEvents;

  // Die ContentViewer-Komponente für die Anzeige von Inhalten
  private ContentViewer contentViewer;

  /**
   * Changes the passed list in place: defect messages and messages left unsigned are removed from
   * it. Steps in order: validate, ask about signing, check the SMC-B, read the background
   * parameter, send (handed to EVA or through the worker), report, update the table, then bill any
   * sent eArztbriefe.
   */
  private void sendBeans(List<ServiceBean> beansToSend)
  {
    /* Beans ohne Empfänger oder mit nicht lesbaren Anhängen werden aus der Beanliste herausgenommen und eine Meldung darüber ausgegeben */
    List<ServiceBean> defectBeans = new ArrayList<>();
    for (ServiceBean serviceBean : beansToSend) {
      try {
        // The IOException only routes the message into the defect list and the log.
        if(serviceBean.getRecipients().isEmpty()) {
          // keine Empfänger vorhanden
          throw new IOException("Die Nachricht mit der Mail-ID " + serviceBean.getID() + " ist defekt, kein Empf\u00e4nger");
        }
        // One unreadable attachment marks the whole message as defect.
        for (AbstractBean.Document document : serviceBean.getDocuments()) {
          if(!document.getFile().canRead()) {
            // Anhang nicht lesbar
            throw new IOException("Die Nachricht mit der Mail-ID " + serviceBean.getID() + " ist defekt, keine Anh\u00e4nge");
          }
        }
      }
      catch(IOException e) {
        defectBeans.add(serviceBean);
        KIM.logger.log(Level.INFO, "Senden von Nachrichten: " + e.getLocalizedMessage());
      }
    }
    // die defekten Beans herausfiltern
    beansToSend.removeAll(defectBeans);
    int defectBeanNum = defectBeans.size();
    if (defectBeanNum > 0) {
      // Only answer "2" continues. Any other answer aborts without sending anything.
      String answer =
          JnaDialog.getInstance(KIM.evaClient).showDialog(this, null, KIM.pluginName, "Nachrichten senden",
              "<html>Es " + (defectBeanNum > 1 ? "sind " : "ist ") + defectBeanNum + " ung\u00fcltige Nachricht"
                  + (defectBeanNum > 1 ? "en" : "") + " vorhanden.<br>Diese wurde" + (defectBeanNum > 1 ? "n" : "")
                  + " aus der Auswahl entfernt.<br><br>M\u00f6chten Sie mit dem Versenden fortfahren?</html>", "2", false, null);
      if (!answer.equals("2"))
        return;
    }
    // The list can be empty here after the defect messages were removed.
    if (beansToSend.isEmpty()) {
      OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0,
          KIM.pluginName, "Nachrichten senden",
          "<html>Es sind keine Nachrichten zum Versenden vorhanden.</html>");
      return;
    }
    // Messages, die noch nicht signiert wurden, erkennen und den User darüber informieren
    List<ServiceBean> unsignedBeans = SignUtilities.checkForUnsigned(beansToSend);
    int unsignedNum = unsignedBeans.size();
    if (unsignedNum > 0) {
      String answer =
          JnaDialog.getInstance(KIM.evaClient)
              .showDialog(this, null, KIM.pluginName, "EVA eArztbrief senden",
                  "<html><p class=\"d1\">Bitte best\u00e4tigen Sie:</p><div class=\"dmsg\">Ihre Auswahl enth\u00e4lt "
                  + (unsignedNum == 1 ? "einen" : unsignedNum) + " unsignierte" + (unsignedNum == 1 ? "n" : "")
                  + " eArztbrief" + (unsignedNum > 1 ? "e" : "")
                  + ".<br><br>Durch die Verwendung einer <b>qualifizierten, elektronischen Signatur (QES)</b><br>wird eine rechtsverbindliche Unterschrift an "
                  + (unsignedNum > 1 ? "die eArztbriefe" : "den eArztbrief")
                  + " angef\u00fcgt und somit<br>f\u00fcr den Empf\u00e4nger eine eindeutige Identifikation des Absenders erm\u00f6glicht.<br><br>M\u00f6chten Sie "
                  + (unsignedNum > 1 ? "die eArztbriefe" : "den eArztbrief")
                  + " vor dem Versenden mit einer QES versehen?</div></html>",
              "2", true, null);
      // "0" aborts. "2" signs the unsigned messages first. Any other answer sends them unsigned.
      if (answer.equals("0"))
        return;
      if (answer.equals("2")) {
        // Only messages that come back signed stay in the send list. The rest are dropped below.
        List<ServiceBean> signedBeans = signBeans(unsignedBeans, false);
        if (!signedBeans.isEmpty()) {
          // Liste der unsignierten bereinigen um die signierten!
          unsignedBeans.removeAll(signedBeans);
        }
        // Liste für das Senden anpassen: die Messages, die nicht signiert wurden, aus der Senden-Liste entfernen
        beansToSend.removeAll(unsignedBeans);
        if (beansToSend.isEmpty()) {
          OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0,
              KIM.pluginName, "Nachrichten senden",
              "<html>Es sind keine signierten Nachrichten zum Versenden vorhanden.</html>");
          return;
        }
      }
    }


    String uci = KIM.uci;
    // A TreeMap lists the errors in ascending bean ID order, so the first four shown are always
    // the lowest IDs.
    Map<Long, MessagingException> unsendedBeansExceptions = new TreeMap<>();

    // Liste aller IDs für Beans die beim Senden erfolgreich übertragen wurden
    List<String> sendedBeanIDs = Collections.synchronizedList(new LinkedList<String>());

    // Collects per-message failures that the worker reports as "SEND_MESSAGE_ERROR", with the bean
    // ID (Long) as old value and a MessagingException as new value. Events of any other shape are
    // ignored.
    PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        if (Objects.equals(evt.getPropertyName(), "SEND_MESSAGE_ERROR")) {
          Object oldValueObject = evt.getOldValue();
          if (oldValueObject instanceof Long) {
            long beanIdKey = (long)oldValueObject;
            Object newValueObject = evt.getNewValue();
            if (newValueObject instanceof MessagingException) {
              MessagingException messagingExceptionValue = (MessagingException)newValueObject;
              unsendedBeansExceptions.put(beanIdKey, messagingExceptionValue);
            }
          }
        }
      }
    };

    // A missing login context yields empty strings, so the check below and the hint texts later
    // never deal with null.
    LoginContext loginContext = KIM.loginService != null ? KIM.loginService.getLoginContext() : null;
    String workplaceId = loginContext != null ? loginContext.getWorkplaceId() : "";
    String mandantId   = loginContext != null ? loginContext.getMandantId()   : "";
    String accountId   = loginContext != null ? loginContext.getAccountId()   : "";
    // The SMC-B check runs only when all three IDs are present. Its result is only logged and
    // never stops the sending.
    if (!workplaceId.isEmpty() && !mandantId.isEmpty() && !accountId.isEmpty()) {
      // Prüfung der SMC-B durchführen
      SmcbDialog smcbDialog = new SmcbDialog(KIM.evaClient, KIM.evaConnector, KIM.uci, KIM.logger);
      String cardResult = smcbDialog.getSmcbKIM(mandantId, workplaceId, accountId);
      if (cardResult == null) {
        KIM.logger.log(Level.WARNING, "Bei der Pr\u00fcfung der SMC-B ist die Antwort null");
      }
      else if (cardResult.isEmpty()) {
        KIM.logger.log(Level.WARNING, "Bei der Pr\u00fcfung der SMC-B ist die Antwort leer");
      }
      else {
        // A result starting with "0>>>>" counts as success. Otherwise the text after the first
        // ">>" is logged, or the whole string when there is no separator. Example: "E>>text" logs
        // "text".
        if (!cardResult.startsWith("0>>>>")) {
          String[] resultSplit = cardResult.split(">>");
          String errorMessage = resultSplit.length > 1 ? resultSplit[1] : resultSplit[0];
          KIM.logger.log(Level.WARNING, errorMessage); // Fehler ins Log schreiben
        }
      }
    }
    else
      KIM.logger.log(Level.WARNING, "Die Daten zum Abfragen der SMC-B wurden nicht gefunden");

    // Defaults to foreground sending when the parameter cannot be read. Only the exact value "X"
    // switches to background.
    boolean sendInBackground = false;
    try {
      String cmd = "W $G(^PRM(\"KVCONNECT\",\"SEND_IN_BACKGROUND\"))";
      String answer = KIM.evaConnector.executeCommand(uci, cmd);
      sendInBackground = answer.equals("X");
    }
    catch (RemoteException | MumpsExecuteException ex) {
      KIM.logger.log(Level.WARNING, "Der Parameter zum Senden im Hintergrund konnte nicht gelesen werden");
    }
    if (sendInBackground) {
      // Die Nachrichten für das Senden durch EVA im Hintergrund übergeben
      String loginContextId = KIM.loginService.getLoginContext().getLoginContextId();
      if (loginContextId != null && !loginContextId.isEmpty()) {
        try {
          String cmd;
          String result;
          StringBuilder sbMailIdList = new StringBuilder();
          // IDs are joined with commas and handed over in batches. A batch is sent as soon as the
          // text exceeds 1000 characters, so a call carries at most 1000 characters plus one ID
          // and a comma.
          for (ServiceBean bean : beansToSend) {
            // Die MailIDs zusammenbauen und die Funktion für das Senden über EVA aufrufen
            if (!sbMailIdList.isEmpty()) {
              sbMailIdList.append(",");
            }
            sbMailIdList.append(bean.getID());
            // Die Liste wird ab 1000 Zeichen schon vorab übergeben
            if (sbMailIdList.length() > 1000) {
              cmd = "W $$copyToFormmail^KIMUTIL(\"" + KIM.uci + "\",\"" + sbMailIdList.toString() + "\",\"" + loginContextId + "\")";
              result = KIM.evaConnector.executeCommand(uci, cmd);
              // Any result not starting with "0>>>>" ends the method. Batches handed over earlier
              // stay handed over.
              if (!evaluateResult("Nachrichten senden", result, true).startsWith("0>>>>"))
                return;
              // Neue Liste für das nächste copyToFormmail
              sbMailIdList = new StringBuilder();
            }
          }
          // Die restlichen MailIDs übergeben
          cmd = "W $$copyToFormmail^KIMUTIL(\"" + KIM.uci + "\",\"" + sbMailIdList.toString() + "\",\"" + loginContextId + "\")";
          result = KIM.evaConnector.executeCommand(uci, cmd);
          // Ergebnis auswerten
          if (!evaluateResult("Nachrichten senden", result, true).startsWith("0>>>>"))
            return;
        }
        catch (RemoteException | MumpsExecuteException ex) {
          String message = "Beim Aufruf der Funktion f\u00fcr das Senden ist ein Fehler aufgetreten";
          KIM.logger.log(Level.WARNING, message + ": " + ex.getMessage());
          // Eine Fehlermeldung ausgeben, dass es nicht funktioniert und stoppen!
          OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
              KIM.pluginName, "Nachrichten senden",
              "<html>" + message + "</html>");
        }
      }
      else {
        // Ohne LoginContextId kann nicht weitergemacht werden
        String message = "Fehler: Die KIM-Aufrufkontext-Id konnte nicht ermittelt werden";
        KIM.logger.log(Level.WARNING, message);
        // Eine Fehlermeldung ausgeben, dass es nicht funktioniert und stoppen!
        OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
            KIM.pluginName, "Nachrichten senden",
            "<html>" + message + "</html>");
      }
      // Background mode always returns here. There is no table update, no per-message error report
      // and no automatic billing.
      return;
    }

    // Datenübertragung an einen Thread übergeben und bei einem längeren Sendevorgang einen Fortschritt anzeigen
    SwingWorker sendWorker = new SendMessageWorker(KIM.evaConnector, uci, KIM.loginService, beansToSend, sendedBeanIDs, propertyChangeListener, this, this);
    ProgressDialog sendDialog = new ProgressDialog(KIM.evaClient, sendWorker, this, null, true,
        "2", true, KIM.pluginName, "Nachrichten senden",
        beansToSend.size() > 1 ?
            (beansToSend.size() + " Nachrichten werden gesendet...")
            : "1 Nachricht wird gesendet...");

    // Fortschrittanzeige starten durch aufrufen
    String retVal = (String) sendDialog.showDialog();

      // The error text is built before retVal is checked, so both the failure and the partial
      // branch can use it.
      StringBuilder errorMessages = new StringBuilder();
      if (!unsendedBeansExceptions.isEmpty()) {

        // The rendered pixel width of this prototype text becomes the fixed paragraph width, so
        // long exception texts wrap there instead of widening the dialog.
        final JLabel prototypeLabel = new JLabel("<html>Beim Versenden der Nachricht mit der Mail-ID ist der folgende Fehler aufgetreten</html>");

        final int maxDIalogWidth = prototypeLabel.getFontMetrics(prototypeLabel.getFont()).stringWidth(prototypeLabel.getText());

        int errorMessageCount = 0;
        for (Map.Entry<Long, MessagingException> entry : unsendedBeansExceptions.entrySet()) {
          errorMessageCount++;
          // Nach 4 Fehlermeldungen nur noch die Anzahl der weiteren Fehler ausgeben
          if(errorMessageCount > 4) {
            // The remaining count includes the current entry. With 7 errors, the 5th entry gives
            // 7-5+1 = 3, so 4 errors are listed, followed by "und 3 weitere Fehler."
            int remainingErrorMessageCount = unsendedBeansExceptions.size()-errorMessageCount+1;
            errorMessages.append("<br><br>und ").append(remainingErrorMessageCount).append(" weitere")
                .append(remainingErrorMessageCount == 1 ? "r" : "")
                .append(" Fehler.");
            break;
          }
          long beanID = entry.getKey();
          MessagingException e = entry.getValue();
          errorMessages.append("<br><br>Beim Versenden der Nachricht mit der Mail-ID <b>").append(beanID)
              .append("</b> ist der folgende Fehler aufgetreten:<br>");
          errorMessages.append("Fehlermeldung vom KIM-Clientmodul: ");
          if(e.getMessage().isEmpty()) {
            errorMessages.append("Nicht vorhanden");
          } else {
            errorMessages.append("<br><p width=").append(maxDIalogWidth).append(" style=\"margin-left: 20px;\">'").append(e.getMessage()).append("'</p>");
          }
          Exception ex = e;
          // Walks the chain of next exceptions. Every SendFailedException in the chain adds its
          // address lists, and a non-MessagingException ends the walk.
          do {
            if (ex instanceof SendFailedException) {
              SendFailedException sfex = (SendFailedException) ex;

              Address[] invalid = sfex.getInvalidAddresses();
              if (invalid != null && invalid.length > 0) {
                errorMessages.append("<br>Ung\u00fcltige Empf\u00e4ngeradressen:<ul>");
                // Invalid addresses are HTML-escaped before they go into the list.
                Arrays.stream(invalid).map(address -> AbstractBean.getInternetAddressString(address, true))
                    .forEach(string -> errorMessages.append("<li>").append(StringEscapeUtils.escapeHtml4(string)).append("</li>"));
                errorMessages.append("</ul>");
              }
              Address[] validUnsent = sfex.getValidUnsentAddresses();
              if (validUnsent != null && validUnsent.length > 0) {
                errorMessages.append("<br>Die Nachricht wurde <b>nicht</b> gesendet an:<ul>");
                Arrays.stream(validUnsent).map(address -> AbstractBean.getInternetAddressString(address, true))
                    .forEach(string -> errorMessages.append("<li>").append(string).append("</li>"));
                errorMessages.append("</ul>");
              }
              Address[] validSent = sfex.getValidSentAddresses();
              if (validSent != null && validSent.length > 0) {
                errorMessages.append("<br>Die Nachricht wurde <b>nur</b> gesendet an:<ul>");
                Arrays.stream(validSent).map(address -> AbstractBean.getInternetAddressString(address, true))
                    .forEach(string -> errorMessages.append("<li>").append(string).append("</li>"));
                errorMessages.append("</ul>");
              }
            }
            if (ex instanceof MessagingException) {
              ex = ((MessagingException) ex).getNextException();
            }
            else {
              ex = null;
            }
          } while (ex != null);
        }
      }
      // Success requires retVal to start with "0"; null or empty counts as failure. Any text after
      // the first two characters is shown as detail.
      if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {
        String errorString = errorMessages.toString();
        StringBuilder sbMessage = new StringBuilder("Beim Versenden der ");
        sbMessage.append(beansToSend.size() > 1 ? "Nachrichten" : "Nachricht")
            .append(" ist ein Fehler aufgetreten.")
            .append(retVal != null && retVal.length() > 2 ? ":<br>" + retVal.substring(2) : "")
            .append(errorString.length() > 0 ? errorString : "");
        // Hinweise zu bekannten Fehlertexten ergänzen
        if (errorString.contains("ecipients")) {
          // "ecipients" matches both "Recipients" and "recipients".
          sbMessage.append("<br><br>M\u00f6gliche Ursachen des Fehlers \"no recipients\":<br>")
              .append("1. Die KIM-Adresse des Empf\u00e4ngers existiert nicht<br>")
              .append("2. Der Zugriff auf den Verzeichnisdienst funktioniert nicht");
        }
        if (errorString.contains("could not be signed")) {
          String userId = loginContext != null ? loginContext.getUserId() : "";
          sbMessage.append("<br><br>M\u00f6gliche Ursachen des Fehlers \"message could not be signed\":<br>")
              .append("1. Der Arbeitsplatz ").append(workplaceId)
              .append(" oder Mandant ").append(mandantId)
              .append(" hat keinen Zugriff auf die SMC-B ").append(!userId.isEmpty() ? userId : "")
              .append("<br>").append("2. Die Verbindung zur TI ist getrennt");
        }
        OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
          KIM.pluginName, "Nachrichten senden", "<html>" + sbMessage.toString() + "</html>");
        // Ordner neu lesen lassen
        folderMaxElementsMap.put(selectedFolder, -1); // -1 eintragen, um dann neu zu lesen
        // -1 marks the folder count as stale, so the reload reads it again.
        reloadTable(null, null);
        return;
      }
      else {
        // A success value of at most two characters returns here without updating the table or
        // billing.
        if (retVal.length() <= 2)
          return;
        contentViewer.resetView();
        // Suppresses selection handling while rows are removed. The flag must be reset right
        // after, or later selections would be ignored.
        dontHandleListSelectionEvents = true;
        currentTableModel.removeAll(sendedBeanIDs);
        dontHandleListSelectionEvents = false;
        // Decrements the stored folder count by the number of sent IDs. This requires an entry for
        // selectedFolder to exist, because unboxing a missing value would throw.
        folderMaxElementsMap.put(selectedFolder, folderMaxElementsMap.get(selectedFolder) - sendedBeanIDs.size());
        setTableInfoLabel();
        // Partial success: fewer IDs came back as sent than messages were handed to the worker.
        if (sendedBeanIDs.size() < beansToSend.size()) {
          int errCount = beansToSend.size() - sendedBeanIDs.size();
          String errorString = errorMessages.toString();
          StringBuilder sbMessage = new StringBuilder("Beim Versenden der ");
          sbMessage.append(beansToSend.size() > 1 ? "Nachrichten" : "Nachricht")
              .append(" ist ein Fehler aufgetreten.<br>").append(errCount == 1 ?
                  "Eine Nachricht wurde" : errCount + " Nachrichten wurden")
              .append(" nicht gesendet.").append(errorString.length() > 0 ? errorString : "");
          // Hinweise zu bekannten Fehlertexten ergänzen
          if (errorString.contains("ecipients")) {
            sbMessage.append("<br><br>M\u00f6gliche Ursachen des Fehlers \"no recipients\":<br>")
                .append("1. Die KIM-Adresse des Empf\u00e4ngers existiert nicht<br>")
                .append("2. Der Zugriff auf den Verzeichnisdienst funktioniert nicht");
          }
          if (errorString.contains("could not be signed")) {
            String userId = loginContext != null ? loginContext.getUserId() : "";
            sbMessage.append("<br><br>M\u00f6gliche Ursachen des Fehlers \"message could not be signed\":<br>")
                .append("1. Der Arbeitsplatz ").append(workplaceId)
                .append(" oder Mandant ").append(mandantId)
                .append(" hat keinen Zugriff auf die SMC-B ").append(!userId.isEmpty() ? userId : "")
                .append("<br>").append("2. Die Verbindung zur TI ist getrennt");
          }
          OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
              KIM.pluginName, "Nachrichten senden", "<html>" + sbMessage.toString() + "</html>");
        }
      }
      // Automatische Abrechnung durchführen
          try {
            // Zuerst prüfen, ob eArztbriefe versendet wurden
            List<String> sendedArztBriefIDs = new ArrayList<>();
            // Counts only sent messages whose stored type equals the eArztbrief identifier. Empty
            // IDs are skipped.
            for (String beanID : sendedBeanIDs) {
              if (beanID.isEmpty()) {
                continue;
              }
              String cmd = "w $G(^KIMMAIL(\"SENT\"," + beanID + ",\"type\"))";
              // Typ der Nachricht prüfen
              if (KIM.evaConnector.executeCommand(uci, cmd).equals(String.valueOf(Service.eArztbrief.getIdentifier())))
                sendedArztBriefIDs.add(beanID);
            }
            // Returns silently when no eArztbrief was sent.
            if (sendedArztBriefIDs.isEmpty())
              return;// Es wurde kein einziger eArztbrief versendet

            String msgPrefix1 = "Automatische Abrechnung Versand eArztbrief: ";

            // Die KBV-Prüfnummer für EABR muss gesetzt sein
            String cmd = "w $G(^KVDTPRM(\"ALLG\",\"ZNR\",\"EABR\"))";
            // Billing requires the stored check number to begin with "Y/63/".
            if (!KIM.evaConnector.executeCommand(uci, cmd).startsWith("Y/63/")) {
              KIM.logger.log(Level.INFO, msgPrefix1 + "Abbruch, die KBV-Pr\u00fcfnummer ist nicht gesetzt");
              return;
            }

            // Jahreszahl+Quartal (als String) für die automatische Abrechnung ermitteln
            Calendar cal = Calendar.getInstance();
            // The quarter comes from server time, not the local clock.
            cal.setTime(KIM.evaClient.getEVAConnector().getServerTime());
            // Calendar.MONTH is 0-based, so /3+1 maps months 0..11 onto quarters 1..4. Example:
            // month index 10 gives 10/3+1 = 4. The length check below requires a four-digit year.
            String jjjjq = String.valueOf(cal.get(Calendar.YEAR))
                .concat(String.valueOf(cal.get(Calendar.MONTH) / 3 + 1));
            if (jjjjq.length() != 5) {
              KIM.logger.log(Level.WARNING, msgPrefix1 + "Abbruch, die Bestimmung des aktuellen Quartals ist fehlgeschlagen");
              return;
            }
            // Quartal in der Form Q/JJJJ für Log und Dialog
            String qjjjj = jjjjq.substring(4, 5) + "/" + jjjjq.substring(0, 4);

            // Parameter holen, welche Ziffer in die Funktion für die automatische Abrechnung übergeben werden soll
            cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"VERSAND\"))";
            String ziffer = KIM.evaConnector.executeCommand(uci, cmd);
            if (ziffer.isEmpty()) {
              KIM.logger.log(Level.WARNING, msgPrefix1 + "Abbruch, der Parameter f\u00fcr die Abrechnungsziffer ist nicht definiert");
              String msg = msgPrefix1 + "Der Parameter f\u00fcr die Abrechnungsziffer ist nicht definiert";
              // Quotes are stripped so the message cannot end the string literal inside the
              // command.
              cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\",\"\"," + Service.eArztbrief.getIdentifier() + ",\"" + msg.replaceAll("\"", "") + "\")";
              KIM.evaConnector.executeCommand(uci, cmd);
              return;
            }

            // Schritt 1:
            // Erstelle eine Liste aller Mail-IDs die abgerechnet werden sollen, sortiert nach AKZ und zugehöriger PNR
            Map<String, List<Map<String, String>>> akzMap = new HashMap<>();
            List<String> listOmittedPnr = new ArrayList<>();

            // The second pass reads the type again for each ID and collects the billable messages.
            for (String beanID : sendedBeanIDs) {

              if (beanID.isEmpty())
                continue;

              cmd = "w $G(^KIMMAIL(\"SENT\"," + beanID + ",\"type\"))";
              // Typ der Nachricht prüfen
              String serviceType = KIM.evaConnector.executeCommand(uci, cmd);

              if (!serviceType.equals(String.valueOf(Service.eArztbrief.getIdentifier())))
                continue;

              String msgPrefix2 = msgPrefix1 + "Nachricht ID " + beanID + ": ";

              // Patientennummer ermitteln
              cmd = "w $G(^KIMMAIL(\"SENT\"," + beanID + ",\"pnr\"))";
              String pnr = KIM.evaConnector.executeCommand(uci, cmd);
              if (pnr.isEmpty()) {
                KIM.logger.log(Level.INFO, msgPrefix2 + "Wird ausgelassen, es ist keine Patientennummer gesetzt");
                continue;
              }
              try {
                // Patientendaten holen
                EVAPatient evaPatient = KIM.evaConnector.getEVAPatient(uci, Long.parseLong(pnr));
                String go = evaPatient.getGO();
                // Only the fee schedules BMAE or EGO are billed. A null value is omitted too.
                if (go == null || (!go.equals("BMAE") && !go.equals("EGO"))) {
                  listOmittedPnr.add(pnr + " " + evaPatient.getNachname() + ", " + evaPatient.getVorname());
                  KIM.logger.log(Level.INFO, msgPrefix2 + "Wird ausgelassen, Geb\u00fchrenordnung ist nicht BMAE und nicht EGO");
                  continue;
                }
                // Gehört Patient zu HZV?
                String hzvgo = KIM.evaConnector.executeCommand(uci, "W $$HZVGO^HZV(" + pnr + ",$$CONV^DATJUTIL($H,1))");
                // Any non-empty result means the patient is an HzV patient and is skipped.
                if (hzvgo != null && !hzvgo.isEmpty()) {
                  listOmittedPnr.add(pnr + " " + evaPatient.getNachname() + ", " + evaPatient.getVorname());
                  KIM.logger.log(Level.INFO, msgPrefix2 + "Wird ausgelassen, Patient ist HzV-Patient");
                  continue;
                }
              }
              catch (PatientNotExistentException | NumberFormatException ex) {
                listOmittedPnr.add("Keine Patientendaten zur Patientennummer " + pnr + " gefunden");
                KIM.logger.log(Level.INFO, msgPrefix2 + "Patientendaten zur Patientennummer " + pnr + " nicht gefunden");
                continue;
              }

              // Arztkennzeichen holen
              cmd = "w $G(^KIMMAIL(\"SENT\"," + beanID + ",\"doctor\"))";
              String akz = KIM.evaConnector.executeCommand(uci, cmd);
              if (akz.isEmpty()) {
                KIM.logger.log(Level.INFO, msgPrefix2 + "Wird ausgelassen, es ist kein Arztkennzeichen gesetzt");
                continue;
              }

              // Erstelle ein verschachteltes Objekt um dann über das AKZ -> die Patienten und dort zuweisende MailID abzulegen
              List<Map<String, String>> idPnrMapList = akzMap.get(akz);
              if (idPnrMapList == null) {
                idPnrMapList = new LinkedList<>();
                akzMap.put(akz, idPnrMapList);
              }
              Map<String, String> idPnrMap = new HashMap<>();
              idPnrMap.put(beanID, pnr);
              idPnrMapList.add(idPnrMap);
            }

            // Ermittle aktuelle Patienten-ID und lege die Ziffern je AKZ ab
            String currentPnr = KIM.evaClient.getPatientID() > 0 ? String.valueOf(KIM.evaClient.getPatientID()) : "0";
            LinkedList<String> befehle = new LinkedList<>();
            for (String akz : akzMap.keySet()) {
              // The escaped AKZ is used as a subscript; the raw AKZ goes to the dialog and the
              // log.
              String akzIndex = MumpsHelper.escapeQuotationMarks(akz);
              // The DIALOG node records that the user was asked for this quarter and AKZ. It is
              // set to $H before the dialog opens, so the question comes at most once per quarter
              // and AKZ.
              if (!KIM.evaConnector.existsNode(uci, "^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\""
                  + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\",\"DIALOG\")")) {
                // Automatische Abrechnung für Quartal noch nicht abgefragt: User fragen
                cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\""
                    + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\",\"DIALOG\")=$H";
                KIM.evaConnector.executeCommand(uci, cmd);
                cmd = "w $G(^PRM(\"AZ\",\"" + akzIndex + "\"))";
                String arzt = KIM.evaConnector.executeCommand(uci, cmd);
                // Nachfrage
                boolean confirmed = confirmAutozifSendDialog(qjjjj, akz, arzt, ziffer);
                // Eintrag vornehmen
                cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\""
                    + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\")=\"" + (confirmed ? "X" : "") + "\"";
                KIM.evaConnector.executeCommand(uci, cmd);
                // Log-Eintrag
                String msg = "Die Zustimmung f\u00fcr die automatische Abrechnung der Kostenpauschale f\u00fcr den Versand von eArztbriefen f\u00fcr das Quartal "
                    + qjjjj + " und das AKZ " + akz + " wurde " + (confirmed ? "gegeben" : "abgelehnt");
                cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"CONFIG\",\"\"," + Service.eArztbrief.getIdentifier() + ",\"" + msg.replaceAll("\"", "") + "\")";
                KIM.evaConnector.executeCommand(uci, cmd);
                if (!confirmed)
                  continue;
              }

              cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\""
                  + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\"))";
              // "X" means consent, whether it was just given or stored earlier.
              if (!KIM.evaConnector.executeCommand(uci, cmd).equals("X")) {
                KIM.logger.log(Level.INFO, msgPrefix1 + "Abbruch, die automatische Abrechnung f\u00fcr das Quartal "
                    + qjjjj + " und das AKZ " + akz + " ist per Einstellung abgeschaltet");
                continue;
              }
              for (Map<String, String> idPnrMap : akzMap.get(akz)) {
                for (String beanID : idPnrMap.keySet()) {
                  String msgPrefix2 = msgPrefix1 + "Nachricht ID " + beanID + ": ";
                  String pnr = idPnrMap.get(beanID);

                  // Ermittle evtl. vorhandene Scheinnummer
                  String scheinNr = "";
                  // The Schein number is looked up only when the version check returns "1". A
                  // failed lookup leaves it empty and billing continues.
                  if (Objects.equals(KIM.evaConnector.executeCommand(uci, "W $$CALL^VERSIO()>256"), "1")) {
                    try {
                      cmd = "W $$getBrScheinNr^KVCONNEP(" + beanID + ")";
                      scheinNr = KIM.evaConnector.executeCommand(uci, cmd);
                    }
                    catch (RemoteException | MumpsExecuteException e) {
                      KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", e);
                    }
                  }

                  // Ablage der Leistung protokollieren
                  String msg = "Ablage der Ziffer " + ziffer + ", PNR " + pnr;
                  KIM.logger.log(Level.INFO, msgPrefix2 + msg);
                  cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + Service.eArztbrief.getIdentifier() + ",\"" + msg.replaceAll("\"", "") + "\")";
                  KIM.evaConnector.executeCommand(uci, cmd);

                  // Terminal-Befehle für die Ablage zusammenstellen
                  if (!pnr.equals(currentPnr)) {
                    befehle.add("P " + pnr);
                  }
                  currentPnr = pnr;
                  // Builds "Q " plus an optional "=<scheinNr>-", then the ziffer, then the AKZ
                  // with its quotes doubled. Example: scheinNr "12", ziffer "Z1" and akz "AB" give
                  // "Q =12-Z1AB".
                  String qBefehl = "Q " + (scheinNr.isBlank() ? "" : "=" + scheinNr + "-") + ziffer;
                  if (akz != null && !akz.isBlank()) {
                    qBefehl += akz.replaceAll("\"", "\"\""); // Evtl. " escapen
                  }
                  befehle.add(qBefehl);
                }
              }
            }
            if (!listOmittedPnr.isEmpty()) {
              StringBuilder sbOmittedPnr = new StringBuilder("<html>Zu einigen Patienten werden keine Ziffern abgelegt, da keine der<br>Geb\u00fchrenordnungen BMAE oder EGO angewendet werden.<br>Diese Patienten sind:");
              for (String patientString : listOmittedPnr) {
                sbOmittedPnr.append("<br>").append(patientString);
              }
              sbOmittedPnr.append("</html>");
              OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0,
                  KIM.pluginName, "Nachrichten senden", sbOmittedPnr.toString());
            }
            // Befehle im Terminal ausführen lassen
            if (!befehle.isEmpty()) {
              // "KIM" is appended as the last command. The terminal runs only when at least one
              // command was built.
              befehle.add("KIM");
              KIM.evaClient.executeInTerminal(uci, true, befehle.toArray(String[]::new));
            }
          }
          catch (RemoteException | MumpsExecuteException e) {
            // Database errors during billing are only logged; the send result was already
            // reported.
            KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", e);
          }
  }

}
