/*
 * Handles an incoming QSPB reply mail. The service identifier in the KIM header picks the receipt
 * kind and status. The subject must be a GUID that the server maps to a UCI and a sent mail id,
 * and the sent and inbox entries in ^KIMMAIL are then updated by MUMPS commands run through
 * KIM.evaConnector. Each XML attachment is then decoded, parsed by getXMLStructure and passed to
 * QSPBXMLParser together with an index string built from the GUID and the server's inbox counter.
 * handleError reports messages that cannot be matched to a delivery, and buildArgumentList formats
 * the argument lists that most commands use.
 */
package de.dalredor.EVAClient.module.kim.data.misc;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * Diese Klasse dient der Verarbeitung von Nachrichten, welche in der KIM-Komponente empfangen wurden und den Dienst 
 * QSPB betreffen. Welche Daten auf welche Art verarbeitet werden müssen, erfährt die KIM-Komponente anhand der 
 * Dienstkennung im Message Header der Nachricht.
 *
 */
public class QSPBMessageHandler {
  
  /**
   * Verarbeitet die empfangenene QSPB-Nachricht anhand der Werte in <code>messageBean</code>. Die gesendete 
   * QSPB-Lieferung wird über den GUID im Betreff gefunden, die Art der Verarbeitung bestimmt die Dienstkennung.
   *
   * @param messageBean Nachricht
   * @param mimeMessage Die MIME-Nachricht mit den XML-Anhängen
   */
  public static void handle(MessageBean messageBean, MimeMessage mimeMessage) {
    // The outer try catches messaging, IO, MUMPS and runtime failures from every step and only
    // logs them, so handle never throws to its caller.
    try {
      
      // Rueckmeldebericht and Pruefprotokoll messages end here, before any lookup or database
      // change.
      String dienstkennung = messageBean.getXKIMHeader(); // Dienstkennung
      if (dienstkennung.startsWith("QSPB;Rueckmeldebericht") ||
          dienstkennung.startsWith("QSPB;Pruefprotokoll")) return;
      String msgId = messageBean.getMsgID();
      String mdnMsgId = ""; 
      String mpMsgId = ""; 
      String quittMsgId = ""; 
      String quittStatus = "";
      // At most one of the three id variables is filled here, and it selects the branch below.
      // Status 2 means Miniprotokoll, 1 means Empfangsbestaetigung and 0 means
      // Datenflussprotokoll. A Fehlernachricht fills none of them and sets no status.
      if (dienstkennung.startsWith("QSPB;Miniprotokoll")) { quittStatus = "2"; mpMsgId = msgId; }
      else if (dienstkennung.startsWith("QSPB;Empfangsbestaetigung")) { quittStatus = "1"; mdnMsgId = msgId; }
      else if (dienstkennung.startsWith("QSPB;Datenflussprotokoll")) { quittStatus = "0"; quittMsgId = msgId; }
      else if (dienstkennung.startsWith("QSPB;Fehlernachricht")) { quittStatus = ""; }
      else { KIM.logger.log(Level.WARNING, "Der Nachrichtentyp der QSPB-Nachricht " + msgId + 
        " konnte nicht ermittelt werden"); return; }

      // The uppercased subject serves as the document GUID in every later server call. A blank
      // subject is reported through handleError and ends processing.
      String documentID = messageBean.getSubject().toUpperCase();
      if (documentID.isBlank()) {
        handleError(messageBean, "Der Betreff der Nachricht (Header-Element Subject) ist leer");
        return;
      }
      try {
        // The parsed UUID is discarded; the call only checks syntax. Any runtime exception it
        // throws, for example on "ABC", becomes an assignment error. After this check the GUID
        // holds no quote characters to break the command strings it is concatenated into.
        UUID.fromString(documentID);
      } catch (RuntimeException ignore) {
        handleError(messageBean, "Der Betreff der Nachricht (Header-Element Subject) enspricht nicht der " + 
                    "Notation f}r einen GUID");
        return;
      }
      String uci = KIM.evaConnector.executeCommand(KIM.uci, "W $$GetDocumentUCI^QSPBVERW(\"" + documentID + "\")");
      // Only exactly three uppercase letters count as a found UCI. An empty reply or any other
      // text is treated as an unknown GUID.
      if (!uci.matches("[A-Z]{3}")) {
        KIM.logger.log(Level.WARNING, "Das UCI des QSPB-Dokuments " + documentID + " konnte nicht ermittelt werden");
        handleError(messageBean, "Der im Betreff der Nachricht (Header-Element Subject) enthaltene GUID wurde bei " +
                    "keiner versendeten QSPB-Lieferung verwendet");
        return;
      }
      String mailIDString = KIM.evaConnector.executeCommand(KIM.uci, "W $$GetMailID^QSPBVERW(\"" + uci + "\",\"" + 
                            documentID + "\")");
      // -1 marks "not found". Only an all-digit reply is parsed, so an empty or non-numeric answer
      // ends processing in handleError. A digit string beyond the range of long throws
      // NumberFormatException, which the outer catch logs.
      long databaseID = -1l;
      if (mailIDString.matches("\\d+")) databaseID = Long.parseLong(mailIDString);
      if (databaseID == -1l) {
        KIM.logger.log(Level.WARNING, "Die EVA-Mail-ID des QSPB-Dokuments " + documentID + " konnte nicht ermittelt " + 
                       "werden");
        handleError(messageBean, "Der im Betreff der Nachricht (Header-Element Subject) enthaltene GUID wurde " +
                    "bei keiner versendeten QSPB-Lieferung verwendet");
        return;
      }
      
      //Die gesendete Mail suchen und ggf. einen Eintrag setzen
      long timestamp = KIM.getServerTimestamp();
      // The $D postcondition on S applies to every comma-separated assignment, so nothing is
      // written unless the sent entry exists. For example, databaseID 42 and status 1 give
      // S:$D(^KIMMAIL("SENT",42)) ^KIMMAIL("SENT",42,"quitt","status")=1.
      String cmd = "S:$D(^KIMMAIL" + buildArgumentList("SENT", databaseID) + ") ^KIMMAIL" +
                          buildArgumentList("SENT", databaseID, "quitt", "status") + "=" + quittStatus;
      // Only the id variable that the receipt kind filled adds a timestamp node and a msgid
      // subscript under its own branch: quitt, mdn or miniProtocol.
      if (!quittMsgId.isBlank()) {
        cmd += ",^KIMMAIL" + buildArgumentList("SENT", databaseID, "quitt") + "=" + timestamp + ",^KIMMAIL" + 
               buildArgumentList("SENT", databaseID, "quitt", "msgid", quittMsgId) + "=\"\""; 
      } else if (!mdnMsgId.isBlank()) {
        cmd += ",^KIMMAIL" + buildArgumentList("SENT", databaseID, "mdn") + "=" + timestamp + ",^KIMMAIL" + 
               buildArgumentList("SENT", databaseID, "mdn", "msgid", mdnMsgId) + "=\"\""; 
      } else if (!mpMsgId.isBlank()) {
        cmd += ",^KIMMAIL" + buildArgumentList("SENT", databaseID, "miniProtocol") + "=" + timestamp + ",^KIMMAIL" + 
               buildArgumentList("SENT", databaseID, "miniProtocol", "msgid", mpMsgId) + "=\"\""; 
      }
      // From here on, writes go to the document's UCI, not KIM.uci. A Fehlernachricht leaves the
      // status empty, so it skips all three commands and goes directly to attachment handling.
      if (!quittStatus.isEmpty()) KIM.evaConnector.executeCommand(uci, cmd);
      
      // Der Inbox Eintrag bekommt den Timestamp und Status, sowie die Mail-ID der Originalmail
      cmd = "I $D(^KIMMAIL" + buildArgumentList("INBX", messageBean.getID()) + ") S ^KIMMAIL" + 
            buildArgumentList("INBX", messageBean.getID(), "quitt") + "=" + timestamp + ",^KIMMAIL" + 
            buildArgumentList("INBX", messageBean.getID(), "quitt", "status") + "=" + quittStatus + 
            " N msgid S msgid=$O(^KIMMAIL" + buildArgumentList("SENT", databaseID, "msgid", "") + ",-1) S:msgid'=\"\" " + 
            "^KIMMAIL(\"INBX\"," + messageBean.getID() + ",\"originalMsgid\",msgid)=\"\"";
      // Runs only if the inbox entry exists. It stores timestamp and status there, and $O with
      // direction -1 takes the highest msgid subscript of the sent entry, which is copied as
      // originalMsgid when one is present.
      if (!quittStatus.isEmpty()) KIM.evaConnector.executeCommand(uci, cmd);
      
      //Quittungsstatus zur Verarbeitung loggen
      cmd = "D KVCLOG^KVCONNEH" + buildArgumentList(uci, "INFO", databaseID, Service.QSPB.getIdentifier(), 
                                      "Quittungsstatus zur Nachricht " + databaseID + " gesetzt.");
      // Every argument is quoted except databaseID, which buildArgumentList leaves as a number.
      if (!quittStatus.isEmpty()) KIM.evaConnector.executeCommand(uci, cmd);
      
      // XML-Anhänge der Nachricht verarbeiten
      if (mimeMessage.getContent() instanceof MimeMultipart mp) {
        int bodyPartCount = mp.getCount();
        for (int bpIndex = 0; bpIndex < bodyPartCount; bpIndex++) {
          BodyPart bp = mp.getBodyPart(bpIndex);
          // Parts without a file name are skipped. Names are MIME-decoded before the extension
          // check, so encoded names ending in .xml still match.
          String fileName = bp.getFileName();
          if (fileName == null) continue;
          try {
            fileName = MimeUtility.decodeText(fileName);
          } catch (UnsupportedEncodingException ex) {
            KIM.logger.log(Level.WARNING, "Ein Mailanhang konnte nicht entschl\u00fcsselt werden", ex);
            continue;
          }
          if (!fileName.toLowerCase().endsWith(".xml")) continue;
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          bp.getDataHandler().writeTo(baos);
          //Nachrichtentyp extrahieren
          String nachrichtentyp = null;
          // The message type is the text between the first and second semicolon, e.g.
          // "QSPB;Miniprotokoll;x" yields "Miniprotokoll". Without a second semicolon it stays
          // null, and the return ends the whole call, not just this attachment.
          int index1 = dienstkennung.indexOf(";");
          if (index1 != -1) {
            int index2 = dienstkennung.indexOf(";", index1 + 1);
            if (index2 != -1) nachrichtentyp = dienstkennung.substring(index1 + 1, index2);
          }
          if (nachrichtentyp == null || nachrichtentyp.length() == 0) {
            KIM.logger.log(Level.WARNING, "Die QSPB-Nachricht " + msgId + " tr\u00e4gt eine unbekannte Kennung");
            return;
          }
          String inboxCounter = "";
          try {
            // The counter is fetched again for each XML attachment. A server error or an empty
            // reply returns from handle, so any later attachments are left unprocessed.
            inboxCounter = KIM.evaConnector.executeCommand(uci, "W $$GetInboxCounter^QSPBVERW(\"" + uci + "\",\"" + 
                           documentID + "\")");
          } catch (MumpsExecuteException | RemoteException ex) {
            KIM.logger.log(Level.WARNING, "Nummer der Nachricht unter den Nachrichten zu " + documentID + 
                           " konnte nicht ermittelt werden", ex);
            return;
          }
          if (inboxCounter.isEmpty()) {
            KIM.logger.log(Level.WARNING, "Nummer der Nachricht unter den Nachrichten zu " + documentID + 
                           " konnte nicht ermittelt werden");
            return;
          }
          try {
            // Der Nachrichtentyp stammt aus dem Mail-Header, Anführungszeichen werden maskiert
            KIM.evaConnector.executeCommand(uci, "D ProtocolMessageReception^QSPBVERW(\"" + uci + "\",\"" + 
                                                 documentID + "\",\"" + inboxCounter +
                                                 "\",\"" + nachrichtentyp.replace("\"", "\"\"") + "\")");
            
          } catch (MumpsExecuteException | RemoteException ex) {
            KIM.logger.log(Level.FINE, "Verarbeitung von " + nachrichtentyp + " konnte nicht protokolliert werden", ex);
          }
          // The parser receives a key such as "INBOX;<GUID>;3" that combines the document GUID
          // with the inbox counter.
          String indexString = "INBOX;" + documentID + ";" + inboxCounter;
          Document document = QSPBMessageHandler.getXMLStructure(baos);
          // A null document is only logged and is still handed to the parser below.
          if (document == null) {
            KIM.logger.log(Level.WARNING, "Extraktion des Document aus dem ByteArray fehlgeschlagen");
          }
          boolean returnValue = false;
          // Fehlernachricht attachments go to parseFehlernachricht and all others to
          // parseDocument. A false result is logged and the loop continues with the next part.
          if (nachrichtentyp.equals("Fehlernachricht")) {
            returnValue = QSPBXMLParser.parseFehlernachricht(KIM.evaConnector, uci, indexString, document);
          } else {
            returnValue = QSPBXMLParser.parseDocument(KIM.evaConnector, uci, indexString, document);
          }
          if (!returnValue) {
            KIM.logger.log(Level.WARNING, "Beim Parsen des xml-Dokuments ist ein Fehler aufgetreten");
          }
        }
      }
    } catch (MessagingException | IOException | MumpsExecuteException | RuntimeException ex) {
      KIM.logger.log(Level.WARNING, "Eine QSPB-Nachricht konnte nicht verarbeitet werden", ex);
    }
  }
  
  /**
   * Logs the problem, then passes the inbox id and the composed text, converted by
   * MumpsHelper.stringJava2EVA, to MessAssignmentError on the server. Server failures are only
   * logged, so callers simply return afterwards.
   */
  static void handleError(MessageBean messageBean, String errorMsg) {
    KIM.logger.log(Level.WARNING, "Fehler bei der Zuordnung der QSPB-Nachricht " + messageBean.getMsgID() + ": " + 
                   errorMsg);
    String message = "Es konnte mit den in der QSPB-Nachricht enthaltenen Informationen keine Zuordnung zu einer " + 
                     "gesendeten QSPB-Lieferung hergestellt werden: ";
    String cmd = "D MessAssignmentError^QSPBVERW" + buildArgumentList(KIM.uci, messageBean.getID(), 
                 MumpsHelper.stringJava2EVA(message + errorMsg + "."));
    try {
      KIM.evaConnector.executeCommand(KIM.uci, cmd);
    } catch (RemoteException | MumpsExecuteException ex) {
      KIM.logger.log(Level.WARNING, "Eine QSPB-Nachricht konnte nicht verarbeitet werden", ex);
    }
  }       
    
  /**
   * Decodes the collected attachment bytes as UTF-8 and returns a dom4j document, or null on any
   * failure.
   */
  static Document getXMLStructure(ByteArrayOutputStream baos) {    
    String xml;
    try {
      xml = baos.toString("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      KIM.logger.log(Level.SEVERE, "Dieser Rechner unterst\u00fctzt nicht UTF-8", ex);
      // If UTF-8 is unavailable, the user sees an error dialog and the method returns null without
      // parsing.
      OkDialog okDialog = new OkDialog(KIM.evaClient);
      okDialog.showDialog(KIM.evaClient.getMainFrame(), null, 2, 
                          "Fataler Fehler", "UTF-8 wird nicht unterst\u00fctzt", 
                          "Der Standard-Zeichensatz <i>UTF-8</i> wird nicht unterst\u00fctzt.<br>Bitte kontaktieren " + 
                          "Sie den Hersteller-Support unter Tel: 01234-56789-00.");
      return null;
    }
    
    // Attributes of the root start tag are dropped, e.g. <root xmlns="x" a="1"> becomes <root>, so
    // child elements are no longer in a namespace declared there. A plain <root> without a space
    // is left unchanged.
    xml = xml.replaceAll("<root .*?>", "<root>");
    try {
      SAXReader reader = new SAXReader();
      // Externe Entitäten und DTDs nicht laden
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      InputSource sourceXML = new InputSource(new StringReader(xml));
      return reader.read(sourceXML);
    } catch (DocumentException | SAXException ex) {
      // Parse errors are logged and fall through to the null return.
      KIM.logger.log(Level.WARNING, "QSPB: XML-Datei konnte nicht geparst werden", ex);
    }
    return null;
  }
  
  /**
   * Liefert den Mailtext einer QSPB-Nachricht über die Methode <code>GetMailText^QSPBVERW()</code>.
   *
   * @param databaseID Datenbank-ID der Mail
   * 
   * @return Den Text oder manuellen String bei Fehler
   */
  public static String getQSPBMailText(long databaseID) {
    try {
      // The second argument 1 is passed unchanged to GetMailText. On a server error the failure is
      // logged and the fixed German text is returned instead.
      return KIM.evaConnector.executeCommand(KIM.uci, "W $$GetMailText^QSPBVERW(" + databaseID + ",1)");
    } catch (RemoteException | MumpsExecuteException ex ) {
      KIM.logger.log(Level.SEVERE, null, ex);
    }
    return "Diese Nachricht enthält QSPB-Dokumentationen.";
  }
  
  /**
   * @param arguments The arguments used in a mumps call
   * 
   * @return The argument list
   */
  static String buildArgumentList(Object ... arguments) {
    // Values shaped like 12, 1.5 or .5 stay unquoted. Anything else, including -1 and text, is
    // quoted with inner quotes doubled: ("SENT", 7, "a\"b") becomes ("SENT",7,"a""b"). A null
    // argument throws NullPointerException from toString.
    return Arrays.stream(arguments)
                 .map(Object::toString)
                 .map(e -> e.matches("(\\d+(\\.\\d+)?)|(\\.\\d+)") ? e : "\"" + e.replace("\"", "\"\"") + "\"")
                 .collect(Collectors.joining(",", "(", ")"));
  }
  
}
