/*
 * Stores KIM mail messages in the EVA MUMPS database and on disk. store writes a message's
 * metadata as a node tree under ^KIMMAIL(folder, mail ID), then saves the raw MIME message as a
 * file. It then updates the folder counter, the message-ID index, service notifications and log
 * entries, and extracts inbox acknowledgement attachments. If writing the file or reading the mail
 * fails, it deletes that metadata node before rethrowing. storeOubx rewrites the outbox metadata
 * of a draft and notifies other clients, createDraftDir makes sure the draft directories exist,
 * and both report their outcome as "SUCCESS" or an "ERROR&&" string instead of throwing.
 */
package de.dalredor.EVAClient.module.kim.net;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.misc.BackingFileParser;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FileUtils;

/**
 * A holder of static methods with no state of its own; the database connection, namespace, logger
 * and base path used by the draft methods come from static fields of KIM.
 */
public class MConnector {

    /**
     * The message bean must carry a non-negative ID and non-null header, reply and practice
     * strings. Any folder other than "SENT" gets inbox-style metadata, but the later steps run
     * only for "SENT" or "INBX". Metadata is written before the file and before the follow-up
     * database commands, so those commands already see the new node.
     */
    public static void store(
            final EVAConnector evaConnector, final String uci, final String userName,
            final MimeMessage mimeMessage, final MessageBean messageBean,
            final String destFolder
    )
            throws RemoteException, MumpsExecuteException, IOException, MessagingException {
        // Rejected before anything is written, so an invalid ID leaves neither a database node nor
        // a file behind.
        if (messageBean.getID() < 0) {
            throw new MumpsExecuteException("Die Nachricht hat ungültige EVA-Mail-ID, Daten werden nicht gespeichert");
        }

        final String beanID = String.valueOf(messageBean.getID());
        final Service serviceType = messageBean.getServiceType();
        final String xKIMHeader = messageBean.getXKIMHeader();
        // Every entry added below is a subnode of ^KIMMAIL(destFolder, beanID); the entry added
        // without subscripts carries the folder's primary timestamp.
        final Globals globals = new Globals("KIMMAIL", new String[]{destFolder, beanID});

        if (!xKIMHeader.isEmpty()) {
            globals.addGlobal("xkim").setValue(xKIMHeader);
        }

        // The string comparison is case-sensitive, so "sent" takes the inbox branch.
        if (destFolder.equals("SENT")) {
            globals.addGlobal().setValue(String.valueOf(messageBean.getSentTimestamp()));
            globals.addGlobal("date").setValue(String.valueOf(messageBean.getCreatedTimestamp()));
            // mdn becomes "0" for OneClick or HDRG without an MDN timestamp, for DaleUV, eDMP,
            // eHKS and QSPB in every case, or when the mail has a Disposition-Notification-To
            // header. Example: OneClick with MDN timestamp 1700 and no such header gets "", while
            // the same mail with that header gets "0".
            if ((serviceType.equals(Service.OneClick) && messageBean.getMdnTimestamp() == 0) ||
                    (serviceType.equals(Service.HDRG) && messageBean.getMdnTimestamp() == 0) ||
                    (serviceType.equals(Service.DaleUV) || serviceType.equals(Service.eDMP) || serviceType.equals(Service.eHKS)
                            || serviceType.equals(Service.QSPB)) ||
                    mimeMessage.getHeader("Disposition-Notification-To", null) != null) {
                globals.addGlobal("mdn").setValue("0");
            } else {
                globals.addGlobal("mdn").setValue("");
            }
            // The quitt node is only created here; OneClick or HDRG with a non-zero
            // acknowledgement timestamp, and all other services except QSPB, get no quitt node at
            // all.
            if (((serviceType.equals(Service.OneClick) || serviceType.equals(Service.HDRG)) &&
                            messageBean.getQuittTimestamp() == 0) ||
                    serviceType.equals(Service.QSPB)) {
                globals.addGlobal("quitt").setValue("0");
            }
        } else { // INBX
            // For received mail, the delivery time is the primary value and the send time becomes
            // the date node.
            globals.addGlobal().setValue(String.valueOf(messageBean.getDeliveredTimestamp()));
            globals.addGlobal("date").setValue(String.valueOf(messageBean.getSentTimestamp()));
            // The same prefix test guards the attachment extraction further down, so a mail marked
            // here is also the one whose XML attachment gets saved.
            if (xKIMHeader.startsWith(serviceType.getValueForAcknowledgement(false))) {
                globals.addGlobal("quitt").setValue("");
            }
        }
        // Stores the numeric service identifier, the same value used as a subscript in the ^MAILQ
        // notify node and in the log calls.
        globals.addGlobal("type").setValue(String.valueOf(serviceType.getIdentifier()));

        // Sender
        final InternetAddress sender = messageBean.getSender();
        final String personal = sender.getPersonal();
        // The personal name is kept in a separate node, only when it is not blank.
        globals.addGlobal("from").setValue(sender.getAddress());
        if (personal != null && !personal.isBlank()) {
            globals.addGlobal("fromPersonal").setValue(sender.getPersonal());
        }

        // Recipients
        final List<InternetAddress> recipients = messageBean.getRecipients();
        Global params;
        // Recipient subscripts are 1-based: the first address goes to "to",1. toUnicodeString
        // keeps non-ASCII names readable rather than MIME-encoded.
        for (int i = 1; i <= recipients.size(); i++) {
            params = globals.addGlobal("to", String.valueOf(i));
            params.setValue(recipients.get(i - 1).toUnicodeString());
        }

        // Carbon copy
        final List<InternetAddress> recipientsCc = messageBean.getRecipientsCc();
        // Cc entries follow the same 1-based numbering under "cc"; the subject that follows is cut
        // to its first 255 characters.
        for (int i = 1; i <= recipientsCc.size(); i++) {
            params = globals.addGlobal("cc", String.valueOf(i));
            params.setValue(recipientsCc.get(i - 1).toUnicodeString());
        }

        // Subject
        globals.addGlobal("subject").setValue(
                messageBean.getSubject().length() > 255 ?
                        messageBean.getSubject().substring(0, 255) :
                        messageBean.getSubject()
        );

        // Data
        int i = 0;
        // Document subscripts count from 1 in list order; the storeOubx and Begleitdatei code rely
        // on the same numbering.
        final List<AbstractBean.Document> documents = messageBean.getDocuments();
        for (final AbstractBean.Document document : documents) {
            i++;
            final String fileName = document.getFileName();
            final long signedTimestamp = document.getSignedTimestamp();
            globals.addGlobal("documents", String.valueOf(i)).setValue(fileName);
            // A signed child node appears only for documents with a positive signature timestamp.
            if (signedTimestamp > 0) {
                globals.addGlobal("documents", String.valueOf(i), "signed").setValue(String.valueOf(signedTimestamp));
            }
        }

        final String inReplyTo = messageBean.getInReplyTo();
        if (!inReplyTo.isEmpty()) {
            globals.addGlobal("inReplyTo").setValue(inReplyTo);
        }
        final String originalMsgID = messageBean.getOriginalMsgID();
        // The message ID is stored as a subscript with an empty value, so it can be found by node
        // presence rather than by reading a value.
        if (originalMsgID != null && !originalMsgID.isEmpty()) {
            globals.addGlobal("originalMsgid", originalMsgID).setValue("");
        }
        final String doctor = messageBean.getDoctor();
        if (!doctor.isEmpty()) {
            globals.addGlobal("doctor").setValue(doctor);
        }
        final String bsnr = messageBean.getBsnr();
        if (!bsnr.isEmpty()) {
            globals.addGlobal("bsnr").setValue(bsnr);
        }
        final String das = messageBean.getDas();
        if (!das.isEmpty()) {
            globals.addGlobal("das").setValue(das);
        }
        final String ekd = messageBean.getEkd();
        if (!ekd.isEmpty()) {
            globals.addGlobal("ekd").setValue(ekd);
        }
        final String ref = messageBean.getReferenceString();
        if (!ref.isEmpty()) {
            globals.addGlobal("ref").setValue(ref);
        }
        final String serviceTypeString = messageBean.getServiceTypeString();
        // The full service string is kept only for services whose string starts with "eDMP".
        if (serviceTypeString.startsWith("eDMP")) {
            globals.addGlobal("xserv").setValue(serviceTypeString);
        }

        // Optional patient number
        long pnr = messageBean.getOptionalPatientID();
        // Negative values mean no patient; zero is still stored.
        if (pnr >= 0) {
            globals.addGlobal("pnr").setValue(String.valueOf(pnr));
        }

        globals.addGlobal("user").setValue(userName);
        final String msgID = messageBean.getMsgID();
        if (msgID != null && !msgID.isEmpty()) {
            globals.addGlobal("msgid", msgID).setValue("");
        }
        // Checked before setGlobals on purpose: after the write the node always exists, so the
        // counter at 182 is raised only when this call created the node, not when it overwrote
        // one.
        final boolean globalsExists = evaConnector.existsNode(uci, "^KIMMAIL(\"" + destFolder + "\"," + beanID + ")");
        // From here on, an IOException or MessagingException in the try block deletes this whole
        // node again.
        evaConnector.setGlobals(uci, globals);

        BufferedOutputStream bos = null;

        try {
            // Original E-Mail
            final File storeLocation = new File(messageBean.getMimeMessagePath());
            // Creates the directory chain of the target file; the returned flag is not checked,
            // and a failed open below raises the IOException instead.
            storeLocation.getParentFile().mkdirs();
            // The stream is closed right after writing, and bos is reused for later files; the
            // outer finally closes whatever bos last held if an exception interrupted a write.
            bos = new BufferedOutputStream(new FileOutputStream(storeLocation));
            mimeMessage.writeTo(bos);
            bos.close();

            if (!globalsExists) {
                // Increase the mail counter of the folder
                final String cmd = "W $$MAILNUM^KVCONNER(\"" + uci + "\",\"" + destFolder + "\",1,1)";
                final String retVal = evaConnector.executeCommand(uci, cmd);

                // The routine is expected to answer "<code> <text>". Anything shorter than three
                // characters is malformed, "0 " means success with the new count after it, and any
                // other code logs its text. Example: "0 17" logs the counter as 17; "1 locked"
                // warns with "locked".
                if (retVal.length() < 3) {
                    KIM.logger.log(Level.WARNING, "Fehler beim Ausführen der Datenbankfunktion " + cmd);
                } else if (!retVal.startsWith("0 ")) {
                    KIM.logger.log(
                            Level.WARNING, "Fehler beim Setzen des Mailzählers im Ordner " + destFolder + ": " +
                                    retVal.substring(2, retVal.length())
                    );
                } else {
                    KIM.logger.log(
                            Level.FINE, "Der Mailzähler im Ordner " + destFolder + " wurde um 1 erhöht auf " +
                                    retVal.substring(2)
                    );
                }
            }

            // Secondary index ^KIMMAILI("MSGID", msgID, folder) = beanID; quotes are escaped
            // because the ID is embedded in a MUMPS string literal.
            if (msgID != null && !msgID.isEmpty()) {
                // Store additional MessageID
                evaConnector.executeCommand(uci, "S ^KIMMAILI(\"MSGID\",\"" + MumpsHelper.escapeQuotationMarks(msgID) + "\",\"" + destFolder + "\")=" + beanID);
            }

            if (destFolder.equals("SENT")) {
                // QSPB is not in this list, although it is part of the mdn and quitt rules above.
                if (serviceType.equals(Service.DaleUV) || serviceType.equals(Service.eDMP) || serviceType.equals(Service.eHKS) ||
                        serviceType.equals(Service.OneClick) || serviceType.equals(Service.HDRG)) {
                    // Store payload data file at the Mailcenter
                    for (final AbstractBean.Document document : documents) {
                        final String fileName = document.getFileName();
                        // The suffix test is case-sensitive here, unlike the inbox test further
                        // down, which lowercases the name.
                        if (!fileName.endsWith(".xml")) {
                            continue;
                        }
                        final String logTxt = "Nachricht ID " + msgID + ", Mail-ID " + beanID;
                        KIM.logger.log(Level.FINE, logTxt + ": Die Nutzdatendatei " + fileName + " wird gespeichert");
                        try {
                            // Only the first document ending in ".xml" is written into the bean's
                            // folder; the break after the try stops the loop even when that write
                            // failed.
                            bos = new BufferedOutputStream(
                                    new FileOutputStream(
                                            messageBean.getBeanFileLocation() + File.separator + fileName
                                    )
                            );
                            bos.write(document.getData());
                        } catch (final NullPointerException | IOException e) {
                            // A failed payload write is only logged; the mail and its metadata
                            // remain stored.
                            KIM.logger.log(Level.WARNING, logTxt + ": Fehler beim Mailanhang", e);
                        } finally {
                            bos.close();
                        }
                        break;
                    }

                    try {
                        // $H stores the current MUMPS date and time under the service identifier
                        // and mail ID; a failure is logged and the remaining steps continue.
                        final String cmd = "S ^MAILQ(\"NOTIFY\"," + serviceType.getIdentifier() + "," + beanID + ")=$H";
                        evaConnector.executeCommand(uci, cmd);
                    } catch (final MumpsExecuteException e) {
                        KIM.logger.log(Level.WARNING, "Fehler beim Ausführen einer Datenbankfunktion", e);
                    }
                }

                // Mandant log entry
                try {
                    // Builds one MUMPS command with two DO calls, the log entry and the TGABLAGE
                    // call, so both run in a single round trip; quotes in the text are escaped as
                    // the literal needs.
                    final String msg = "Die Nachricht wurde gesendet an " + messageBean.getFirstRecipientString();
                    final String cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + serviceType.getIdentifier() + ",\"" +
                            MumpsHelper.escapeQuotationMarks(msg) + "\")," +
                            "TGABLAGE^KVCONNEP(\"" + uci + "\"," + beanID + ",1,0," + KIM.evaClient.getEIO() + ")";
                    evaConnector.executeCommand(uci, cmd);
                } catch (final MumpsExecuteException e) {
                    KIM.logger.log(Level.WARNING, "Fehler beim Ausführen einer Datenbankfunktion", e);
                }
            } else if (destFolder.equals("INBX")) {
                // Mandant log entry
                try {
                    // Unlike the SENT log entry, quotes are removed from the text here instead of
                    // escaped.
                    final String msg = "Eine Nachricht wurde empfangen von " + messageBean.getSenderString(false);
                    final String cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," +
                            serviceType.getIdentifier() + ",\"" + msg.replaceAll("\"", "") + "\")";
                    evaConnector.executeCommand(uci, cmd);
                    // Mails without a positive seen timestamp are added to the unseen index of the
                    // inbox.
                    if (messageBean.getSeenTimestamp() < 1) {
                        evaConnector.executeCommand(uci, "S ^KIMMAILI(\"UNSEEN\",\"INBX\"," + beanID + ")=\"\"");
                    }
                    // Deletes any blacklist entry for this message ID; it runs in the same try, so
                    // an earlier failing command skips it.
                    evaConnector.killGlobal(uci, "^KIMMAILI", new String[]{"blacklist", msgID});
                } catch (final MumpsExecuteException e) {
                    KIM.logger.log(Level.WARNING, "Fehler beim Ausführen einer Datenbankfunktion", e);
                }

                // Attachments
                if (xKIMHeader.startsWith(serviceType.getValueForAcknowledgement(false))) {
                    final String logTxt = "Nachricht ID " + msgID + ", Mail-ID " + beanID;
                    // Bei OneClick und HDRG wird als Quittungsmail eine Begleitdatei erwartet
                    final String fileTyp = (serviceType.equals(Service.OneClick) || serviceType.equals(Service.HDRG)) ? "Begleit" : "Quittungs";
                    KIM.logger.log(Level.FINE, logTxt + ": Die " + fileTyp + "datei wird im Posteingang gespeichert");
                    try {
                        final Object o = mimeMessage.getContent();
                        // Mail content that is not multipart raises the error at 365, which is
                        // logged like a missing attachment.
                        if (o instanceof final MimeMultipart mp) {
                            final int bodyPartCount = mp.getCount();
                            String fileName;
                            boolean hasQuittung = false;

                            for (int i1 = 0; i1 < bodyPartCount; i1++) {
                                final BodyPart bp = mp.getBodyPart(i1);

                                fileName = bp.getFileName();
                                // Parts without a file name are bodies rather than attachments and
                                // are skipped.
                                if (fileName == null) {
                                    // Textual body or HTML body attached or embedded inline
                                    continue;
                                }

                                try {
                                    // Decodes MIME encoded-word names; if decoding fails, the raw
                                    // name is kept and checked as is.
                                    fileName = MimeUtility.decodeText(fileName);
                                } catch (final UnsupportedEncodingException e) {
                                    // decoding not possible
                                    KIM.logger.log(Level.WARNING, "", e);
                                }

                                // Case-insensitive: "QUITT.XML" and "quitt.xml" both qualify.
                                if (!fileName.toLowerCase().endsWith(".xml")) {
                                    // Message attachment is not an Acknowledgement file
                                    continue;
                                }

                                // resolveInFolder rejects names that point outside the bean
                                // folder, and its IOException is caught at 367 like any other
                                // write error.
                                bos = new BufferedOutputStream(
                                        new FileOutputStream(
                                                resolveInFolder(messageBean.getBeanFileLocation(), fileName)
                                        )
                                );
                                bp.getDataHandler().writeTo(bos);
                                bos.close();

                                hasQuittung = true;

                                KIM.logger.log(
                                        Level.INFO, logTxt + ": Die " + fileTyp + "datei " + fileName + " wurde im Posteingang gespeichert"
                                );
                                // Only the first XML attachment is stored
                                break;
                            }

                            // Reached when no part qualified, including a multipart with no named
                            // parts.
                            if (!hasQuittung) {
                                throw new MessagingException("Eine " + fileTyp + "datei im Format XML ist nicht vorhanden");
                            }

                            // Finds the 1-based position of the document named exactly
                            // "begleitdatei.xml" in the bean's list. Example: [a.pdf,
                            // begleitdatei.xml] gives index 2, so the parsed fields go under
                            // documents,2.
                            if (serviceType.equals(Service.OneClick) || serviceType.equals(Service.HDRG)) {
                                // Metainformationen der Begleitdatei abspeichern
                                int index = 0;
                                int position = 0;
                                for (AbstractBean.Document document : documents) {
                                    position++;
                                    if (Objects.equals(document.getFileName(), "begleitdatei.xml")) {
                                        index = position;
                                        break;
                                    }
                                }
                                // An index of 0 means no such document was listed, and nothing is
                                // written.
                                if (index > 0) {
                                    Globals globalsBegleitdatei = new Globals(
                                            "KIMMAIL", new String[]{destFolder, beanID, "documents", String.valueOf(index)}
                                    );
                                    for (final Map.Entry<Integer, String> entry : BackingFileParser.parse(messageBean).entrySet()) {
                                        // Each numeric key from the parser selects one subnode
                                        // name; keys without a case here, such as 6, are dropped.
                                        switch (entry.getKey()) {
                                            case 0:
                                                globalsBegleitdatei.addGlobal("version").setValue(entry.getValue());
                                                break;
                                            case 1:
                                                globalsBegleitdatei.addGlobal("bsnr").setValue(entry.getValue());
                                                break;
                                            case 2:
                                                globalsBegleitdatei.addGlobal("testdaten").setValue(entry.getValue());
                                                break;
                                            case 3:
                                                globalsBegleitdatei.addGlobal("lieferungs_zeitpunkt").setValue(entry.getValue());
                                                break;
                                            case 4:
                                                globalsBegleitdatei.addGlobal("quartal").setValue(entry.getValue());
                                                break;
                                            case 5:
                                                globalsBegleitdatei.addGlobal("vollstaendig").setValue(entry.getValue());
                                                break;
                                            case 7:
                                                globalsBegleitdatei.addGlobal("guid").setValue(entry.getValue());
                                                break;
                                        }
                                    }
                                    evaConnector.setGlobals(uci, globalsBegleitdatei);
                                }
                            }
                        } else {
                            throw new MessagingException("Die Mail hat einen ungültigen Inhalt");
                        }
                    } catch (final IndexOutOfBoundsException | MessagingException | IOException e) {
                        KIM.logger.log(Level.WARNING, logTxt + ": Fehler beim Mailanhang", e);
                    } finally {
                        // Any close error is ignored so that the queue entry below is still
                        // written.
                        try {
                            bos.close();
                        } catch (final IOException ignored) {
                        }
                        // The EXEC queue entry is set whether the extraction succeeded or failed.
                        try {
                            final String cmd = "S ^MAILQ(\"EXEC\"," + beanID + ")=\"\"";
                            evaConnector.executeCommand(uci, cmd);
                        } catch (final MumpsExecuteException e) {
                            KIM.logger.log(Level.WARNING, "Fehler beim Ausführen einer Datenbankfunktion", e);
                        }
                    }
                }

                // OneClick or HDRG MDN received
                if (xKIMHeader.startsWith(Service.OneClick.getValueForMDN(false)) ||
                        xKIMHeader.startsWith(Service.HDRG.getValueForMDN(false))) {
                    try {
                        final String cmd = "D messMDN^KVDTDTR6(\"" + uci + "\",\"" + beanID + "\")";
                        evaConnector.executeCommand(uci, cmd);
                    } catch (final MumpsExecuteException e) {
                        KIM.logger.log(Level.WARNING, "Fehler beim Ausführen einer Datenbankfunktion", e);
                    }
                }
            }
        }
        catch (final IOException e) {
            // Removes the whole ^KIMMAIL(destFolder, beanID) node with all subnodes, then rethrows
            // with the mail ID in the message.
            evaConnector.killGlobal(uci, "^KIMMAIL", new String[]{destFolder, beanID});
            throw new IOException(
                    "Die Nachricht mit der Mail-ID " + beanID + " konnte nicht gespeichert werden", e
            );
        } catch (final MessagingException e) {
            evaConnector.killGlobal(uci, "^KIMMAIL", new String[]{destFolder, beanID});
            throw new MessagingException(
                    "Die Nachricht mit der Mail-ID " + beanID + " konnte nicht gespeichert werden", e
            );
        } finally {
            // Closes the last stream if an exception left it open; close errors are ignored so
            // they cannot hide the exception being thrown.
            if (bos != null) {
                try {
                    bos.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    /**
     * The order of database calls matters: killMetaData removes the old OUBX node first, so
     * recipients or documents dropped from the draft do not linger. The counter is raised only for
     * new messages. Other clients are then told to refresh this entry, with this client's random
     * ID in the broadcast.
     */
    public static String storeOubx(final Service service, final String databaseIDString, final String timeStampString,
                                      final InternetAddress sender, final String subject, final String inReplyTo,
                                      final List<InternetAddress> listRecipients,
                                      final List<InternetAddress> listRecipientsCc, final List<File> listAttachmentFiles,
                                      final boolean mdnRequested, final long patientId, final String erpIndex, boolean isNewMessage) {
        // All nodes below hang under ^KIMMAIL("OUBX"), each with the database ID as its first
        // subscript.
        final Globals oubxGlobals = new Globals("KIMMAIL", new String[]{"OUBX"} );

        // The node with just the ID holds the service identifier, as the type node does in store.
        Global typeGlobal = new Global(new String[] { databaseIDString });
        typeGlobal.setValue(String.valueOf(service.getIdentifier()));
        oubxGlobals.addGlobal(typeGlobal);

        Global fromGlobal = new Global(new String[] { databaseIDString, "from" });
        fromGlobal.setValue(sender.getAddress());
        oubxGlobals.addGlobal(fromGlobal);

        final String fromPersonal = sender.getPersonal();
        if (fromPersonal != null && !fromPersonal.isEmpty()) {
            final Global fromPersonalGlobal = new Global(new String[] { databaseIDString, "fromPersonal" });
            fromPersonalGlobal.setValue(fromPersonal);
            oubxGlobals.addGlobal(fromPersonalGlobal);
        }

        Global dateGlobal = new Global(new String[] { databaseIDString, "date" });
        dateGlobal.setValue(timeStampString);
        oubxGlobals.addGlobal(dateGlobal);

        // Name and address are kept in parallel 1-based nodes, toPersonal,i and toAddress,i,
        // unlike the single combined string in store.
        int i = 1;
        for (final InternetAddress recipient : listRecipients) {
            Global personalGlobal = new Global(new String[]{databaseIDString, "toPersonal", String.valueOf(i)});
            personalGlobal.setValue(recipient.getPersonal());
            oubxGlobals.addGlobal(personalGlobal);

            Global addressGlobal = new Global(new String[]{databaseIDString, "toAddress", String.valueOf(i)});
            addressGlobal.setValue(recipient.getAddress());
            oubxGlobals.addGlobal(addressGlobal);
            i++;
        }

        i = 1;
        for (final InternetAddress recipient : listRecipientsCc) {
            Global personalGlobal = new Global(new String[]{databaseIDString, "ccPersonal", String.valueOf(i)});
            personalGlobal.setValue(recipient.getPersonal());
            oubxGlobals.addGlobal(personalGlobal);

            Global addressGlobal = new Global(new String[]{databaseIDString, "ccAddress", String.valueOf(i)});
            addressGlobal.setValue(recipient.getAddress());
            oubxGlobals.addGlobal(addressGlobal);
            i++;
        }

        if (subject != null) {
            Global subjectGlobal = new Global(new String[] { databaseIDString, "subject" });
            subjectGlobal.setValue(subject);
            oubxGlobals.addGlobal(subjectGlobal);
        }

        if (inReplyTo != null && !inReplyTo.isEmpty()) {
            Global inReplyToGlobal = new Global(new String[] { databaseIDString, "inReplyTo" });
            inReplyToGlobal.setValue(inReplyTo);
            oubxGlobals.addGlobal(inReplyToGlobal);
        }

        // The flag is written as "X" when set and as an empty string when not, never omitted.
        Global mdnRequestedGlobal = new Global(new String[] { databaseIDString, "mdnRequested" });
        mdnRequestedGlobal.setValue(mdnRequested ? "X" : "");
        oubxGlobals.addGlobal(mdnRequestedGlobal);

        Global pnrGlobal = new Global(new String[] { databaseIDString, "pnr" });
        // Written unconditionally, unlike in store, where negative patient numbers are left out.
        pnrGlobal.setValue(String.valueOf(patientId));
        oubxGlobals.addGlobal(pnrGlobal);

        Global erpIndexGlobal = new Global(new String[] { databaseIDString, "erpIndex" });
        erpIndexGlobal.setValue(erpIndex);
        oubxGlobals.addGlobal(erpIndexGlobal);

        i = 1;
        // The counter advances even for null entries, so positions stay aligned with the list:
        // [a.pdf, null, B.XML] gives documents 1 = "a.pdf" and 3 = "b.xml".
        for (final File file : listAttachmentFiles) {
            if (file != null) {
                Global documentGlobal = new Global(new String[] { databaseIDString, "documents", String.valueOf(i) });
                documentGlobal.setValue(file.getName().toLowerCase());
                oubxGlobals.addGlobal(documentGlobal);
            }
            i++;
        }

        try {
            KIM.evaConnector.executeCommand(KIM.uci, "D killMetaData^KIMAM(\"OUBX\",\"" + databaseIDString + "\")");
            KIM.evaConnector.setGlobals(KIM.uci, oubxGlobals);
            if (isNewMessage) {
                KIM.evaConnector.executeCommand(KIM.uci, "W $$MAILNUM^KVCONNER(\"" + KIM.uci + "\",\"OUBX\",1,1)");
            }
            // Sent to every listener matching "EVAClient.*"; the random ID lets a client identify
            // updates that came from itself.
            KIM.evaConnector.sendCommandToListener("EVAClient.*",
                    "EVACLIENT KIM UPDATE OUBX " + KIM.evaClient.getEvaRandomID() + " UPDATE " + databaseIDString);
        } catch (final RemoteException | MumpsExecuteException ex) {
            // Both database and remote errors are returned as a string prefixed with "ERROR&&"
            // instead of thrown, so callers must check the result text.
            final String message = "Fehler beim Schreiben der Meta-Daten in die Datenbank: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }

        return "SUCCESS";
    }

    /**
     * The draft path is <base>/<uci>/DRAFT/<id>, with a MESSAGE subdirectory. The result follows
     * the same "SUCCESS" or "ERROR&&" convention as storeOubx.
     */
    public static String createDraftDir(final String databaseIDString) {
        final String filelocation = KIM.baseFileLocation + File.separator + KIM.uci + File.separator + "DRAFT" +
                File.separator + databaseIDString;
        final File draftDir = new File(filelocation);
        final String messageLocation = filelocation + File.separator + "MESSAGE";
        final File messageDir = new File(messageLocation);
        if (!messageDir.exists()) {
            try {
                // Creating the parents of a file inside MESSAGE creates MESSAGE itself without
                // creating the file; a failure is only logged.
                FileUtils.createParentDirectories(new File(messageLocation + File.separator + databaseIDString + ".txt"));
            } catch (final IOException ex) {
                final String message = "Fehler beim Erstellen des Nachrichtenverzeichnisses: " + ex.getMessage();
                KIM.logger.log(Level.SEVERE, message, ex);
            }
        }
        // Creating MESSAGE above also creates this directory as its parent, so the database
        // routine runs only when that did not happen.
        if (!draftDir.exists()) {
            try {
                final String creationResult = KIM.evaConnector.executeCommand(KIM.uci,
                        "W $$createEnrDir^KIMAM(\"" + KIM.uci + "\",\"" + databaseIDString + "\")");
                // A null answer or one starting with "0 " counts as success; any other answer is
                // passed back unchanged after "ERROR&&".
                if (creationResult == null || creationResult.startsWith("0 ")) {
                    return "SUCCESS";
                } else {
                    return "ERROR&&" + creationResult;
                }
            } catch (final RemoteException | MumpsExecuteException ex) {
                final String message = "Fehler beim Erstellen des Nachrichtenverzeichnisses: " + ex.getMessage();
                KIM.logger.log(Level.SEVERE, message, ex);
                return "ERROR&&" + message;
            }
        }

        return "SUCCESS";
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." and symbolic links, before
     * comparing. Example: "../x.xml" resolves to the folder's parent and is rejected, as is an
     * empty name that resolves to the folder itself.
     */
    private static File resolveInFolder(final String folder, final String fileName) throws IOException {
        final File base = new File(folder).getCanonicalFile();
        final File target = new File(folder + File.separator + fileName).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Ungültiger Dateiname im Mailanhang: " + fileName);
        }
        return target;
    }

    /**
     * Compares only the first two dot-separated numbers, and needs both to be present and numeric.
     * Example: "2.3" against 2,1 gives true, because the majors are equal and 3 >= 1; "1.9"
     * against 2,0 gives false; "3.0.7" is compared as 3.0.
     */
    private static boolean isVersionAtLeast(String version, int minMajor, int minMinor) {
        String[] parts = version.split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = Integer.parseInt(parts[1]);

        return major > minMajor || (major == minMajor && minor >= minMinor);
    }
}
