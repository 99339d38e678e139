/*
 * Builds the HTML shown for a selected KIM entry on a background thread and hands it to listeners
 * in a "DONE" property event. For a MessageBean it first marks an unseen inbox message as seen in
 * the database, refreshes its table row on the event thread and broadcasts the change to other
 * clients. It then fills any empty link fields (receipt, read or delivery confirmation, reply,
 * original) through MUMPS index lookups. Last, it flattens the MIME tree and renders text,
 * disposition notifications, embedded messages and a title and patient summary read from eAB-XML
 * parts. A ServiceBean yields only its escaped teaser; any failure yields null, which done() turns
 * into errorMsg.
 */
package de.dalredor.EVAClient.module.kim.ui.work;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.ui.ContentViewerContainer;
import de.dalredor.EVAClient.module.kim.ui.HeaderPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Worker, der in einem Background-Thread den Inhalt der Nachricht zu einer HTML-Seite
 * zusammenbaut.
 *
 */
public class ContentViewerWorker extends SwingWorker<String, Void> {

  /**
   * Entry to render; when null, doInBackground returns null at once and done() shows errorMsg with
   * an empty header.
   */
  private final AbstractBean bean;
  private final String folderName;
  /**
   * Only touched inside invokeLater, so its row update runs on the event dispatch thread.
   */
  private final AbstractBeanTableModel tableModel;

  /**
   * Shown whenever doInBackground produced null: a missing bean or connection, an interrupt, an IO
   * or messaging error, or a bean of neither handled type.
   */
  private static final String errorMsg =
      "<html><p class=\"t1\">Die Nachricht wurde <span class=\"emp\">"
          + "nicht gefunden</span>.<br>"
          + "<div style=\"margin-top: 3px; text-align: center;\">"
          + "Falls das Problem weiterhin besteht, empfiehlt es sich "
          + "diese Nachricht dauerhaft zu entfernen.</div></p></html>";

  /**
   * Standardkonstruktor.
   *
   * @param bean Bean der anzuzeigenden Nachricht
   * @param folderName Ordnername
   * @param tableModel Tabellenmodell, dessen Zeile nach dem Lesen aktualisiert wird
   */
  public ContentViewerWorker(AbstractBean bean, String folderName,
      AbstractBeanTableModel tableModel) {
    this.bean = bean;
    this.folderName = folderName;
    this.tableModel = tableModel;
  }

  /**
   * Returns a complete "<html><div>…</div></html>" string, or null on every failure path.
   */
  @Override
  protected String doInBackground() throws Exception {
    final EVAConnector evaConnector = KIM.evaConnector;
    // Without a bean or a live EVA connection nothing can be read, so null makes done() show the
    // error page.
    if (bean == null || evaConnector == null || evaConnector.getEVADirect() == null) {
      return null;
    }
    // 200ms Verzögerung
    try {
      Thread.sleep(200);
    } catch (InterruptedException e) {
      // An interrupt during the pause cancels the worker; done() then gets a CancellationException
      // and also shows errorMsg.
      cancel(true);
      return null;
    }
    try {
      if (bean instanceof MessageBean messageBean) {
        // Nachricht als gesehen setzen
        if (folderName.equals("INBX") && messageBean.getSeenTimestamp() < 1L) {
          // Failures while marking the message seen are only logged; rendering continues with the
          // unchanged bean.
          try {
            // The server clock is used, so the seen timestamp matches the database's time base.
            long timeStamp = evaConnector.getServerTime().getTime();
            // The same string ID keys the command, the table row lookup and the broadcast.
            String beanID = String.valueOf(bean.getID());
            // Setzen des Zeitstempels für die gelesene Nachricht in der Datenbank
            String cmd = "S:$D(^KIMMAIL(\"" + folderName + "\"," + beanID
                + ")) ^KIMMAIL(\""
                + folderName + "\"," + beanID + ",\"seen\")="
                + timeStamp + " K ^KIMMAILI(\"UNSEEN\",\"" + folderName
                + "\"," + beanID + ")";
            // The $D postcondition sets the "seen" node only when the message node exists; the K
            // after it removes the UNSEEN index entry in either case.
            evaConnector.executeCommandWithoutStringTranslation(bean.getUCI(),
                cmd);
            // Aktualisieren der Zeit in der Bean
            messageBean.setSeenTimestamp(timeStamp);
            // Suche die Bean und aktualisiere die Zeile in der Tabelle
            SwingUtilities.invokeLater(() -> {
              // getRowForID returns -1 when the message is not in the current table, and then no
              // update event fires.
              int row = this.tableModel.getRowForID(beanID);
              if (row > -1) {
                this.tableModel.fireTableRowsUpdated(row, row);
              }
            });
            // Benachrichtigung der EVA-Clients über die Aktualisierung der Nachricht
            evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE " + folderName
                + " " + KIM.evaClient.getEvaRandomID() + " UPDATE " + beanID);
          } catch (RemoteException | MumpsExecuteException e) {
            // Because setSeenTimestamp comes after the command, a failed command leaves the bean
            // unseen and the next view tries again.
            KIM.logger.log(Level.WARNING,
                "Der Datenbankzeitstempel für 'Nachricht gesehen' konnte nicht gesetzt werden", e);
          }
        }
        // Verweis zu der Nachricht, die mit dieser Quittung bestätigt wird, sofern vorhanden
        if (bean.getLinkQuitt() == null
            && bean.getQuittMsgID() != null
            && !bean.getQuittMsgID().isBlank()) {
          // Quotes are escaped because the ID is embedded in a quoted MUMPS string literal.
          String msgID = MumpsHelper.escapeQuotationMarks(bean.getQuittMsgID());
          // $O takes the first folder under the MSGID index for this ID; the W prints
          // "folder=value" only when a folder exists, and prints nothing otherwise.
          String cmd = "N folder S folder=$O(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",\"\")) W:folder'=\"\" folder_\"=\"_$G(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",folder))";
          // Any non-null result, even empty output, fills the link, so the lookup is skipped on
          // later views of the same bean.
          bean.setLinkQuitt(KIM.evaConnector.executeCommand(bean.getUCI(), cmd));
        }
        // Verweis zu der Lesebestätigung, sofern vorhanden
        if (bean.getLinkMdn() == null
            && bean.getMdnMsgID() != null
            && !bean.getMdnMsgID().isBlank()) {
          String msgID = MumpsHelper.escapeQuotationMarks(bean.getMdnMsgID());
          String cmd = "N folder S folder=$O(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",\"\")) W:folder'=\"\" folder_\"=\"_$G(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",folder))";
          // Read-receipt lookup, stored in the MDN link.
          bean.setLinkMdn(KIM.evaConnector.executeCommand(bean.getUCI(), cmd));
        }
        // Verweis zur Zustellbestätigung, sofern vorhanden
        if (bean.getLinkMdn() == null
            && bean.getMiniProtocolMsgID() != null
            && !bean.getMiniProtocolMsgID().isBlank()) {
          // The delivery confirmation shares the MDN link and is queried only when the
          // read-receipt step left that link null, so a read receipt found above takes precedence.
          String msgID = MumpsHelper.escapeQuotationMarks(bean.getMiniProtocolMsgID());
          String cmd = "N folder S folder=$O(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",\"\")) W:folder'=\"\" folder_\"=\"_$G(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",folder))";
          bean.setLinkMdn(KIM.evaConnector.executeCommand(bean.getUCI(), cmd));
        }
        // Verweis zur Originalnachricht, auf die geantwortet wurde
        if (bean.getLinkInReplyTo() == null
            && bean.getInReplyTo() != null
            && !bean.getInReplyTo().isBlank()) {
          // Same index lookup, keyed by the In-Reply-To ID.
          String msgID = MumpsHelper.escapeQuotationMarks(bean.getInReplyTo());
          String cmd = "N folder S folder=$O(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",\"\")) W:folder'=\"\" folder_\"=\"_$G(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",folder))";
          bean.setLinkInReplyTo(KIM.evaConnector.executeCommand(bean.getUCI(), cmd));
        }
        // Verweis zur Originalnachricht, sofern vorhanden
        if (bean.getLinkOriginal() == null
            && bean.getOriginalMsgID() != null
            && !bean.getOriginalMsgID().isBlank()) {
          // Same index lookup, keyed by the original message ID.
          String msgID = MumpsHelper.escapeQuotationMarks(bean.getOriginalMsgID());
          String cmd = "N folder S folder=$O(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",\"\")) W:folder'=\"\" folder_\"=\"_$G(^KIMMAILI(\"MSGID\",\""
              + msgID
              + "\",folder))";
          bean.setLinkOriginal(KIM.evaConnector.executeCommand(bean.getUCI(), cmd));
        }
        MimeMessage msg = messageBean.getMimeMessage();
        Object content = msg.getContent();
        StringBuilder sb = new StringBuilder();
        // Nested multiparts are flattened first, so the loop sees only leaf parts in document
        // order.
        if (content instanceof MimeMultipart multipart) {
          List<BodyPart> parts = new ArrayList<>();
          collectBodyParts(multipart, parts);
          for (BodyPart bodyPart : parts) {
            // Parts without a Content-Disposition are rendered inline; parts that have one are
            // shown only when their description marks them as eAB-XML.
            if (bodyPart.getDisposition() == null && bodyPart instanceof MimeBodyPart) {
              // The ".pdf" test is case-sensitive, so "Brief.PDF" is not excluded here.
              if (bodyPart.getFileName() == null || !bodyPart.getFileName().endsWith(".pdf")) {
                if (bodyPart.isMimeType("text/plain")) {
                  // Plain text is HTML-escaped, so markup characters in the body show literally.
                  sb.append("<pre>").append(
                      StringEscapeUtils.escapeHtml4(bodyPart.getContent().toString())).append(
                          "</pre>");
                } else if (bodyPart.isMimeType("text/html")) {
                  // HTML bodies are inserted without escaping, inside the pre element.
                  sb.append("<pre>").append(bodyPart.getContent()).append("</pre>");
                } else if (bodyPart.isMimeType("message/disposition-notification")) {
                  // Message Disposition Notification: der DataHandler liefert den Inhalt bereits dekodiert
                  ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                  // writeTo writes the decoded content; baos.toString() reads it with the platform
                  // default charset before MIME encoded words are decoded.
                  bodyPart.getDataHandler().writeTo(baos);
                  String mbpContent = MimeUtility.decodeText(baos.toString());
                  // A rule separates this block only when something was rendered before it.
                  if (!sb.isEmpty()) {
                    sb.append("<hr>");
                  }
                  if (bodyPart.isMimeType("text/html")) {
                    sb.append(mbpContent);
                  } else {
                    // The notification text is escaped and kept preformatted.
                    sb.append("<pre>").append(StringEscapeUtils.escapeHtml4(mbpContent)).append(
                        "</pre>");
                  }
                } else if (bodyPart.isMimeType("message/rfc822")) {
                  // Eingebettete Nachricht, nur Informationen aus dieser Nachricht ausgeben
                  sb.append("<hr>").append("<pre>Informationen zur verschlüsselten Nachricht:<br>");
                  // Only when the embedded content is a MimeMessage are its headers listed;
                  // otherwise the block holds just the heading line.
                  Object bpContent = bodyPart.getContent();
                  if (bpContent instanceof MimeMessage mimeMessage) {
                    // getFrom and getAllRecipients return null when the headers are absent, hence
                    // the null checks.
                    Address[] fromArray = mimeMessage.getFrom();
                    Address[] recipArray = mimeMessage.getAllRecipients();
                    // getHeader returns null when the header is missing, so the service line is
                    // then omitted.
                    String[] dienstArray = mimeMessage.getHeader("X-KIM-Dienstkennung");
                    if (fromArray != null) {
                      sb.append("Absender: ");
                      for (Address addr : fromArray) {
                        sb.append(addr.toString()).append("<br>");
                      }
                    }
                    if (recipArray != null) {
                      sb.append("Empfänger: ");
                      for (Address addr : recipArray) {
                        sb.append(addr.toString()).append("<br>");
                      }
                    }
                    if (dienstArray != null) {
                      sb.append("Art der Nachricht: ");
                      for (String headerValue : dienstArray) {
                        sb.append(headerValue).append("<br>");
                      }
                    }
                  }
                  sb.append("</pre>");
                }
              }
            } else if (bodyPart.getDescription() != null
                && bodyPart.getDescription().contains("eAB-XML")) {
              // try-with-resources closes the stream even when reading fails.
              try (BufferedInputStream bis = new BufferedInputStream(bodyPart.getInputStream())) {
              /*
               * Aus dem Arztbrief werden lediglich folgende Daten ausgelesen:
               * 1. Titel
               * 2. Patient: Nachname, Vorname, Geburtsdatum
               */
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream sbXml = new ByteArrayOutputStream();
                int len;
                // The whole XML part is buffered in memory before any scanning.
                while ((len = bis.read(buffer)) != -1) {
                  sbXml.write(buffer, 0, len);
                }
                // Decoded as UTF-8 regardless of any charset the part declares.
                String xmlString = sbXml.toString(StandardCharsets.UTF_8);
                // Titel
                int beginIndex = xmlString.indexOf("<title>");
                String title = "";
                if (beginIndex > -1) {
                  int endIndex = xmlString.indexOf("</title>", beginIndex);
                  if (endIndex > -1) {
                    // 7 is the length of "<title>", so "<title>Brief</title>" yields "Brief".
                    title = xmlString.substring(beginIndex + 7, endIndex);
                  }
                }
                // Fallback when there is no title or it is empty.
                if (title.isEmpty()) {
                  beginIndex = xmlString.indexOf("<code");
                  if (beginIndex > -1) {
                    // This search starts at the document's beginning, not at the "<code" found
                    // above, so it takes the first displayName anywhere.
                    beginIndex = xmlString.indexOf("displayName=\"");
                    int endIndex = xmlString.indexOf("\"", beginIndex + 13);
                    // 13 is the length of `displayName="`; the strict comparison drops an empty
                    // value such as displayName="".
                    if (beginIndex > -1 && endIndex > -1 && beginIndex + 13 < endIndex) {
                      title = xmlString.substring(beginIndex + 13, endIndex);
                    }
                  }
                }
                // Patient
                beginIndex = xmlString.indexOf("<patient");
                String patientString = "";
                if (beginIndex > -1) {
                  // Skips the attributes of the opening patient tag, so only its inner content is
                  // kept.
                  beginIndex = xmlString.indexOf(">", beginIndex);
                  int endIndex = xmlString.indexOf("</patient>", beginIndex);
                  if (beginIndex > -1 && endIndex > -1 && beginIndex + 1 < endIndex) {
                    patientString = xmlString.substring(beginIndex + 1, endIndex);
                  }
                }
                String family = "";
                String given = "";
                String birthTime = "";
                if (!patientString.isEmpty()) {
                  beginIndex = patientString.indexOf("<family>");
                  if (beginIndex > -1) {
                    int endIndex = patientString.indexOf("</family>", beginIndex);
                    if (endIndex > -1) {
                      // 8 is the length of "<family>".
                      family = patientString.substring(beginIndex + 8, endIndex);
                    }
                  }
                  beginIndex = patientString.indexOf("<given>");
                  if (beginIndex > -1) {
                    int endIndex = patientString.indexOf("</given>", beginIndex);
                    if (endIndex > -1) {
                      // 7 is the length of "<given>".
                      given = patientString.substring(beginIndex + 7, endIndex);
                    }
                  }
                  beginIndex = patientString.indexOf("<birthTime");
                  if (beginIndex > -1) {
                    // The value is taken from the first value=" after "<birthTime"; 7 is the
                    // length of that prefix.
                    beginIndex = patientString.indexOf("value=\"", beginIndex);
                    if (beginIndex > -1) {
                      int endIndex = patientString.indexOf("\"", beginIndex + 7);
                      if (endIndex > -1) {
                        birthTime = patientString.substring(beginIndex + 7, endIndex);
                      }
                    }
                  }
                }
                // Daten werden zu einem HTML-String zusammengesetzt
                sb.append("Titel des Arztbriefs: ").append(title).append("<br>");
                sb.append("Patient: ").append(family).append(", ").append(given);
                // Only an eight-digit yyyyMMdd value is reformatted, for example "19800315"
                // becomes "15.03.1980"; otherwise the date and the closing line break are omitted.
                if (birthTime.matches("\\d{8}")) {
                  sb.append(", geboren am ")
                      .append(birthTime.substring(6, 8)).append(".")
                      .append(birthTime.substring(4, 6)).append(".")
                      .append(birthTime.substring(0, 4)).append("<br>");
                }
              }
            }
          }
        } else if (content instanceof String) {
          // A single-part text body is placed in pre without escaping.
          sb.append("<pre>").append(content).append("</pre>");
        }
        return "<html><div>" + sb.toString() + "</div></html>";
      } else if (bean instanceof ServiceBean serviceBean) {
        // The teaser is escaped, unlike the raw HTML path for messages.
        return "<html><div><pre>" + StringEscapeUtils.escapeHtml4(serviceBean.getTeaser()) + "</pre></div></html>";
      }
    } catch (IOException e) {
      // IO and messaging errors are logged and fall through to return null.
      KIM.logger.log(Level.WARNING, "Mail-ID " + bean.getID() + ": Nachricht nicht gefunden", e);
    } catch (MessagingException e) {
      KIM.logger.log(Level.WARNING, "Mail-ID " + bean.getID() + ": Nachricht fehlerhaft", e);
    }
    return null;
  }

  /**
   * Recurses depth first; a part whose type is multipart but whose content is not a MimeMultipart
   * is kept as a leaf.
   */
  private static void collectBodyParts(MimeMultipart multipart, List<BodyPart> parts) throws MessagingException, IOException {
    for (int i = 0; i < multipart.getCount(); i++) {
      BodyPart bodyPart = multipart.getBodyPart(i);
      if (bodyPart.isMimeType("multipart/*") && bodyPart.getContent() instanceof MimeMultipart nested) {
        collectBodyParts(nested, parts);
      } else {
        parts.add(bodyPart);
      }
    }
  }

  @Override
  protected void done() {
    String content = null;
    try {
      // get() yields the HTML string or null; exceptions leave content null.
      content = get();
    } catch (CancellationException | InterruptedException e) {
      // no-op
    } catch (ExecutionException e) {
      // Execution failures are logged here; cancellation and interrupt pass silently.
      KIM.logger.log(Level.WARNING, e.getLocalizedMessage(), e);
    }

    // A null result always leads to the error page with an empty header, never to a partial page.
    if (content == null) {
      firePropertyChange("DONE", null, new ContentViewerContainer(
          new HeaderPanel(null, null), errorMsg));
    } else {
      // The header shows the bean and folder this worker was created for.
      firePropertyChange("DONE", null,
          new ContentViewerContainer(new HeaderPanel(this.bean, this.folderName), content));
    }
  }
}
