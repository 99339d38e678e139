/*
 * Processes incoming QSPB reply messages and sends receipt acknowledgements, running command
 * strings on a backend through KVConnect.evaConnector. handle reads the X-KVC-Dienstkennung header
 * to choose a receipt status and find the document ID. It looks up the document's uci and mail ID,
 * records the status on the sent mail, then hands each .xml attachment, parsed by getXMLStructure,
 * to QSPBXMLParser. sendQSPBEmpfangsbestaetigungRM builds and sends a multipart report naming the
 * original message ID, then records the sent notice on the inbox entry. buildArgumentList formats
 * every argument list placed into those command strings.
 */
package de.dalredor.EVAClient.kvconnect.data.misc;

import com.sun.mail.dsn.DispositionNotification;
import com.sun.mail.dsn.MultipartReport;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.MessageBean;
import de.dalredor.EVAClient.kvconnect.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.misc.QSPBXMLParser;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Has only static methods and no fields of its own; every backend call and log line goes through
 * the static members of KVConnect.
 */
public class QSPBMessageHandler {
    
    /**
     * Declares no checked exceptions: every early return and caught failure only writes a log
     * entry. RemoteException is an IOException, so backend failures outside the inner try blocks
     * end in the outer catch.
     */
    public static void handle(MimeMessage mimeMessage){
        // Holds the result of the latest parser call and is read only to decide whether to log a
        // parse failure.
        boolean returnValue=false;
        String nachrichtentyp=null;
        Document document=null;
        try {
            String documentID="";
            String quittStatus="";
            // With a null delimiter, getHeader returns only the first X-KVC-Dienstkennung value,
            // or null when the header is absent.
            String dienstkennung=mimeMessage.getHeader("X-KVC-Dienstkennung", null);
            
            // Rueckmeldebericht messages are left alone and get no status, no lookup and no
            // attachment handling.
            if(dienstkennung.startsWith("QSPB;Rueckmeldebericht")){
                return;
            }else if(dienstkennung.startsWith("QSPB;Fehlernachricht")){
                // An error message carries no document ID in its subject, so the ID is looked up
                // from the In-Reply-To header, the message ID of the message it answers.
                String originalMessageID=mimeMessage.getHeader("In-Reply-To", null);
                
                if((originalMessageID==null) || (originalMessageID.isEmpty())){
                    KVConnect.logger.log(Level.WARNING,"(KV-Connect) Die QSPB-Nachricht "+mimeMessage.getMessageID()+" hat keine Bezugssnachricht");
                    return;
                }
                
                //get DocumentID
                documentID=KVConnect.evaConnector.executeCommand(KVConnect.uci,"W $$GetDocumentIDFromMessageID^QSPBVERW(\""+KVConnect.uci+"\",\""+originalMessageID.replace("\"", "\"\"")+"\")");
                
                // The receipt status is 4 for Fehlernachricht, 3 for Miniprotokoll, 1 for
                // Empfangsbestaetigung and 0 for Datenflussprotokoll; it is written under the sent
                // mail's quitt node below.
                quittStatus="4";
            }else if(dienstkennung.startsWith("QSPB;Miniprotokoll")){
                //get DocumentID
                documentID=mimeMessage.getSubject();
                quittStatus="3";
            }else if(dienstkennung.startsWith("QSPB;Empfangsbestaetigung")){
                //get DocumentID
                documentID=mimeMessage.getSubject();
                quittStatus="1";
            }else if(dienstkennung.startsWith("QSPB;Datenflussprotokoll")){
                //get DocumentID
                documentID=mimeMessage.getSubject();
                quittStatus="0";
            }else{
                KVConnect.logger.log(Level.WARNING,"Der Nachrichtentyp der QSPB-Nachricht "+mimeMessage.getMessageID()+" konnte nicht ermittelt werden");
                return;
            }
            
            // Catches both an empty subject and an empty result from the In-Reply-To lookup.
            if(documentID.isEmpty()){
                KVConnect.logger.log(Level.WARNING,"Die DocumentID der QSPB-Nachricht "+mimeMessage.getMessageID()+" konnte nicht ermittelt werden");
                return;
            }
            
            //get UCI
            String uci=KVConnect.evaConnector.executeCommand(KVConnect.uci,"W $$GetDocumentUCI^QSPBVERW(\""+documentID.replace("\"", "\"\"")+"\")");
            
            // The backend result counts as a uci only if it is exactly three uppercase letters,
            // such as "ABC"; an empty reply or any other text stops processing here.
            if(!uci.matches("[A-Z]{3}")){
                KVConnect.logger.log(Level.WARNING,"Das UCI des QSPB-Dokuments konnte nicht ermittelt werden");
                return;
            }
            
            //get EVA-MailID
            String mailIDString=KVConnect.evaConnector.executeCommand(KVConnect.uci,"W $$GetMailID^QSPBVERW(\""+uci+"\",\""+documentID.replace("\"", "\"\"")+"\")");
            
            // Stays -1 unless the backend reply is all digits, so an empty reply or "12a" leads to
            // the warning below.
            long databaseID=-1;
            if(mailIDString.matches("\\d+")){
                databaseID=Long.parseLong(mailIDString);
            }
            
            if(databaseID == -1){
                KVConnect.logger.log(Level.WARNING,"Die EVA-MailID der KV-Connect-Nachricht "+mimeMessage.getMessageID()+" konnte nicht ermittelt werden");
                return;
            }
            
            // With databaseID 42 and status 1, the command reads S:$D(^MAIL("SENT",42))
            // ^MAIL("SENT",42,"quitt")=<now in ms>,^MAIL("SENT",42,"quitt","status")=1 followed by
            // a D KVCLOG^KVCONNEH call. The $D postconditional limits only the S, so both nodes
            // are set only when the sent entry exists, while the log call runs either way. This
            // happens before any attachment is read, so the status stands even if parsing later
            // fails.
            KVConnect.evaConnector.executeCommand(uci,"S:$D(^MAIL"+buildArgumentList("SENT",databaseID)+") ^MAIL"+buildArgumentList("SENT",databaseID,"quitt")+"="+Calendar.getInstance().getTime().getTime()+",^MAIL"+buildArgumentList("SENT",databaseID,"quitt","status")+"="+quittStatus+" D KVCLOG^KVCONNEH"+buildArgumentList(uci,"INFO",databaseID,Service.QSPB.getIdentifier(),"Quittungsstatus zur Nachricht "+databaseID+" gesetzt."));
            
            
            // Only multipart content is searched for attachments; any other message ends here with
            // its status already recorded.
            if(mimeMessage.getContent() instanceof MimeMultipart){
                //Anhang ermitteln
                MimeMultipart mp=(MimeMultipart)mimeMessage.getContent();
                //anzahl der Parts
                int bodyPartCount=mp.getCount();
                
                for(int bpIndex=0 ; bpIndex<bodyPartCount ; bpIndex++){
                    //get BP
                    BodyPart bp=mp.getBodyPart(bpIndex);
                    //get filename
                    String fileName=bp.getFileName();
                    // Parts without a file name, such as a plain text body, are skipped.
                    if(fileName!=null){
                        try {
                            //filename decodieren
                            fileName=MimeUtility.decodeText(fileName);
                        } catch (UnsupportedEncodingException ex) {
                            KVConnect.logger.log(Level.WARNING,"Ein Mailanhang konnte nicht entschlüsselt werden", ex);
                            // An undecodable name skips only this part; the loop goes on with the
                            // next one.
                            continue;
                        }
                        // The match ignores case, so "Bericht.XML" is handled as well.
                        if(fileName.toLowerCase().endsWith(".xml")){
                            // The whole attachment is buffered in memory before parsing.
                            ByteArrayOutputStream baos=new ByteArrayOutputStream();
                            //Anhang in Output-Stream schreiben
                            bp.getDataHandler().writeTo(baos);
                            
                            // The message type is the text between the first and second semicolon:
                            // "QSPB;Miniprotokoll;V1.0" gives index1 4, index2 18 and
                            // "Miniprotokoll". A header with only one semicolon, such as
                            // "QSPB;Miniprotokoll", leaves the type null.
                            int index1=dienstkennung.indexOf(";");
                            if(index1!=-1){
                                int index2=dienstkennung.indexOf(";", index1+1);
                                if(index2!=-1){
                                    nachrichtentyp=dienstkennung.substring(index1+1,index2);
                                }
                            }
                            if((nachrichtentyp==null)||(nachrichtentyp.length()==0)){
                                KVConnect.logger.log(Level.WARNING,"Die QSPB-Nachricht "+mimeMessage.getMessageID()+" trägt eine unbekannte Kennung");
                                // This return ends the whole method, so any later parts of the
                                // message are not processed.
                                return;
                            }
                            
                            String inboxCounter="";
                            try {
                                // The counter numbers this reply among all received replies to the
                                // same document and becomes the last field of the parser index.
                                inboxCounter=KVConnect.evaConnector.executeCommand(uci,"W $$GetInboxCounter^QSPBVERW(\""+uci+"\",\""+documentID.replace("\"", "\"\"")+"\")");
                            } catch (MumpsExecuteException | RemoteException ex) {
                                KVConnect.logger.log(Level.WARNING,"Nummer der Nachricht unter den Nachrichten zu "+documentID+" konnte nicht ermittelt werden", ex);
                                return;
                            }
                            
                            if(inboxCounter.isEmpty()){
                                KVConnect.logger.log(Level.WARNING,"Nummer der Nachricht unter den Nachrichten zu "+documentID+" konnte nicht ermittelt werden");
                                return;
                            }
                            
                            try {
                                // Recording the reception is optional: a failure is logged at FINE
                                // level and the attachment is still parsed.
                                KVConnect.evaConnector.executeCommand(uci,"D ProtocolMessageReception^QSPBVERW(\""+uci+"\",\""+documentID.replace("\"", "\"\"")+"\",\""+inboxCounter+"\",\""+nachrichtentyp.replace("\"", "\"\"")+"\")");
                            } catch (MumpsExecuteException | RemoteException ex) {
                                KVConnect.logger.log(Level.FINE,"Verarbeitung von "+nachrichtentyp+" konnte nicht protokolliert werden", ex);
                            }
                            
                            //konstruiere den QSPB-Index zum XML-Parser
                            String indexString="INBOX;"+documentID+";"+inboxCounter;
                            
                            // The parser index joins a fixed prefix, the document ID and the
                            // counter: ID "D1" with counter "3" gives "INBOX;D1;3".
                            document=getXMLStructure(baos);
                            if(document==null){
                                KVConnect.logger.log(Level.WARNING,"Extraktion des Document aus dem ByteArray fehlgeschlagen");
                            }
                            
                            // Error messages use their own parser method; every other type goes
                            // through parseDocument.
                            if(nachrichtentyp.equals("Fehlernachricht")){
                                returnValue=QSPBXMLParser.parseFehlernachricht(KVConnect.evaConnector, uci, indexString, document);
                            }else{
                                returnValue=QSPBXMLParser.parseDocument(KVConnect.evaConnector, uci, indexString, document);
                            }
                            if(!returnValue){
                                KVConnect.logger.log(Level.WARNING,"Beim Parsen des xml-Dokuments ist ein Fehler aufgetreten");
                            }
                        }
                    }
                }
            }
        } catch (MessagingException | IOException | MumpsExecuteException ex) {
            KVConnect.logger.log(Level.WARNING,"Eine QSPB-Nachricht konnte nicht verarbeitet werden", ex);
        }
    }
    
    /**
     * Decodes the buffered bytes as UTF-8 and parses them with dom4j, returning the Document, or
     * null when decoding or parsing fails.
     */
    static Document getXMLStructure(ByteArrayOutputStream baos){
        String xml;
        try {
            xml = baos.toString("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Besides logging, a missing UTF-8 charset is reported to the user through an OkDialog
            // on the main frame.
            KVConnect.logger.log(Level.SEVERE,"Dieser Rechner unterstützt nicht UTF-8", ex);
            OkDialog okDialog=new OkDialog(KVConnect.evaClient);
            okDialog.showDialog(KVConnect.evaClient.getMainFrame(), null, 2, "Fataler Fehler", "UTF-8 wird nicht unterstützt", "Der Standard-Zeichensatz <i>UTF-8</i> wird nicht unterstützt.<br>Bitte kontaktieren Sie den Hersteller-Support unter Tel: 0000-00000-00.");
            return null;
        }
        // Strips all attributes from the root start tag, so a declared namespace there no longer
        // applies to the elements below it. The reluctant .*? stops at the first '>': <root
        // xmlns="x" v="1"> becomes <root>, while a plain <root> is unchanged.
        xml=xml.replaceAll("<root .*?>", "<root>");
        
        //build structure
        try{
            SAXReader reader = new SAXReader();
            // These three features stop the reader from loading external general and parameter
            // entities and external DTDs, so only the attachment text itself is read.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            InputSource sourceXML= new InputSource(new StringReader(xml));
            return reader.read(sourceXML);
        }catch(DocumentException | SAXException ex){
            KVConnect.logger.log(Level.WARNING,"QSPB: XML-Datei konnte nicht geparst werden", ex);
        }
        return null;
    }
    
    /**
     * Returns the backend's text for the mail ID, even if it is empty; the fixed default is
     * returned only when the backend call throws.
     */
    public static String getQSPBMailText(long databaseID){
        String mailText="Diese Nachricht enthält QSPB-Dokumentationen.";
        
        try {
            mailText=KVConnect.evaConnector.executeCommand(KVConnect.uci,"W $$GetMailText^QSPBVERW("+databaseID+")");
        } catch (RemoteException | MumpsExecuteException ex) {
            KVConnect.logger.log(Level.SEVERE,null,ex);
        }
        
        return mailText;
    }
    
    /**
     * Sendet die Empfangsbestätigung.
     * 
     * @param transport mail transport object
     * @param mimeMessageOriginal MimeMessage, die bestätigt werden soll
     * @param session session der MimeMessage
     * @param personal senderPersonal
     * @param messageBeanOriginal MessageBean, die bestätigt werden soll
     */
    public static void sendQSPBEmpfangsbestaetigungRM(Transport transport,MimeMessage mimeMessageOriginal,Session session,String personal,MessageBean messageBeanOriginal){
        // Produces the German weekday name, then "den", the date as dd.MM.yyyy and the time as
        // HH:mm followed by "Uhr".
        SimpleDateFormat germanDateFormat=new SimpleDateFormat("EEEE, 'den' dd.MM.yyyy HH:mm 'Uhr'", Locale.GERMAN);
        
        try {
            //generiere Nachrichtentext
            StringBuilder messageText=new StringBuilder();
            messageText.append("Ihre Nachricht \"").append(mimeMessageOriginal.getSubject()).append("\"\n");
            messageText.append("vom ").append(germanDateFormat.format(mimeMessageOriginal.getSentDate())).append(" wurde erfolgreich empfangen.\n");
            messageText.append("Bitte beachten Sie, dass diese Empfangsbestätigung automatisch generiert wurde und\n");
            messageText.append("daher keiner Lesebestätigung gleichkommt.");
            
            //generiere Disposition-Notification
            InternetHeaders internetHeaders=new InternetHeaders();
            // The disposition notification names the acknowledged message by its Message-ID; the
            // In-Reply-To header below repeats that link.
            internetHeaders.addHeader("Original-Message-ID", mimeMessageOriginal.getMessageID());
            DispositionNotification dispositionNotification=new DispositionNotification();
            dispositionNotification.setNotifications(internetHeaders);
            
            //Generiere mime-message
            MimeMessage mimeMessageGenerated=new MimeMessage(session);
            mimeMessageGenerated.setHeader("X-KVC-Dienstkennung", "QSPB;Empfangsbestaetigung_RM;V2.0");
            mimeMessageGenerated.setSubject("Empfangsbestaetigung");
            mimeMessageGenerated.setHeader("X-KVC-Sendersystem","EVA;V"+KVConnect.evaClient.getVersion());
            mimeMessageGenerated.setHeader("In-Reply-To",mimeMessageOriginal.getMessageID());
            // The sender address is the session's mail.user property plus a fixed domain, with
            // personal as display name; encoding personal can raise UnsupportedEncodingException.
            InternetAddress internetAddressSender=new InternetAddress(session.getProperty("mail.user").concat("@kv-safenet.de"),personal);
            mimeMessageGenerated.setSender(internetAddressSender);
            // The acknowledgement goes to the Sender header of the original message.
            mimeMessageGenerated.addRecipient(Message.RecipientType.TO, mimeMessageOriginal.getSender());
            //multipart setzen
            mimeMessageGenerated.setContent(new MultipartReport(messageText.toString(), dispositionNotification));
            
            mimeMessageGenerated.setSentDate(Calendar.getInstance().getTime());
            // saveChanges updates the headers, including the Message-ID that is read after sending
            // for the log entry.
            mimeMessageGenerated.saveChanges();
            
            //send message
            if(!transport.isConnected()){
                // Connects only when the given transport is not connected yet; the transport is
                // not closed here.
                transport.connect();
            }
            transport.sendMessage(mimeMessageGenerated, mimeMessageGenerated.getAllRecipients());
            
            // The bean's uci and ID select the inbox entry that records the sent acknowledgement.
            String beanUCI=messageBeanOriginal.getUCI();
            long beanID=messageBeanOriginal.getID();
            
            //get message id
            String messageID=mimeMessageGenerated.getMessageID();
            // After the local log entry, the command sets ^MAIL("INBX",id,"mdn") to the current
            // time in ms, only if that inbox entry exists, and calls KVCLOG^KVCONNEH either way.
            KVConnect.logger.log(Level.INFO,"QSPB-Empfangsbestaetigung_RM "+(messageID!=null?messageID+" ":"")+"an "+mimeMessageOriginal.getSender()+"gesendet");
            
            //EVA-seitige Protokollierung
            KVConnect.evaConnector.executeCommand(beanUCI,"S:$D(^MAIL"+buildArgumentList("INBX",beanID)+") ^MAIL"+buildArgumentList("INBX",beanID,"mdn")+"="+ Calendar.getInstance().getTime().getTime()+" D KVCLOG^KVCONNEH"+buildArgumentList(beanUCI,"INFO",beanID,messageBeanOriginal.getServiceType().getIdentifier(),"Empfangsbestätigung zur Nachricht gesendet an "+mimeMessageOriginal.getSender()));
        } catch (MessagingException | UnsupportedEncodingException | MumpsExecuteException | RemoteException  ex) {
            // A failure before sendMessage means nothing was sent; a failure in the backend step
            // happens after the acknowledgement has already gone out.
            KVConnect.logger.log(Level.WARNING, "Fehler beim Versenden einer QSPB-Empfangsbestätigung_RM", ex);
        }
    }
    
    /**
     * Converts each argument with toString, so a null argument throws NullPointerException.
     * Unsigned integers and decimals such as "42", "3.5" or ".5" stay unquoted, and everything
     * else is quoted with inner quotes doubled. Negative numbers such as -1 are therefore quoted,
     * and ("SENT",42,a"b) becomes ("SENT",42,"a""b").
     */
    static String buildArgumentList(Object... arguments){
        return Arrays.stream(arguments)
            .map(Object::toString)
            .map(e->e.matches("(\\d+(\\.\\d+)?)|(\\.\\d+)")?e:"\""+e.replace("\"", "\"\"")+"\"")
            .collect(Collectors.joining(",","(",")"));
    }
}
