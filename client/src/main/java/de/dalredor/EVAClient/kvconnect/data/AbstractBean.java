package de.dalredor.EVAClient.kvconnect.data;

import de.dalredor.EVAClient.kvconnect.data.enums.Service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

/**
 *
 * Abstrakte Klasse jeder Bean
 * fungiert als Container für Bean-Daten und stellt Getter &
 * Setter zur Verfügung
 *
 */

@SuppressWarnings("unused")
public abstract class AbstractBean {

  private String uci = ""; //Kommunikations-Kennung der Nachricht
  /**
   * -1 means the bean has no database ID yet. setID keeps this as the only negative value.
   */
  private long databaseID = -1; //Korrespondierende Datenbank-ID
  private Service service = Service.eNachricht;

  private String xKVCHeader = "";

  private String serviceString = "";

  /**
   * Starts as an empty address, and setSender replaces null with one too, so getSenderString can
   * always read from it.
   */
  private InternetAddress sender = new InternetAddress();
  private final List<InternetAddress> recipients = new ArrayList<InternetAddress>();

  private String subject = "";

  //Empfangszeitpunkt der Nachricht
  private long timestamp = 0;
  //Zeitpunkt der Überführung in das Archiv
  private long archivedTimestamp = 0;
  //Zeitpunkt an dem das Bean erzeugt wurde
  private long createdTimestamp = 0;
  //Zeitpunkt der Löschung der Nachricht
  private long deletedTimestamp = 0;
  //Zeitpunkt der Zustellung der Nachricht ( für Zustellbestätigung)
  private long deliveredTimestamp = 0;
  //Zeitpunkt der Versendung der Nachricht(für ausgehende Nachrichten)
  private long sentTimestamp = 0;
  //Zeitpunkt der Empfangsbestätigung, -1 wenn noch keine vorliegt
  private long mdnTimestamp = -1;
  //orig-Message-ID der zugehörigen Empfangsbestätigung
  private String mdnMsgID = "";
  //Zeitstempel der Zustellbestätigung (Quittung), -1 wenn noch keine vorliegt
  private long quittTimestamp = -1;
  //orig-Message-ID der zugehörigen Zustellbestätigung (Quittung)
  private String quittMsgID = "";
  //Zeitpunkt, zu dem die Nachricht gesehen wurde
  private long seenTimestamp = 0;

  private final List<Document> documents = new ArrayList<Document>();

  //Fachlichkeiten
  private String ekd = "";
  private String doctor = "";
  private String bsnr = "";
  //Bezugs-ID der zur Nachricht gehörenden Dokumente
  private String reference = "";
  //Optionale PatientenID
  private long patientID = -1;
  protected String filelocation;

  private String msgID = "";

  private String deletedFrom = "";

  private String quittStatus = "";

  private String inReplyTo = "";

  /**
   * Setze (Kommunikations)UCI der Nachricht
   *
   * @param uci
   */
  protected void setUCI(String uci) {

    // Null becomes "", so getUCI never returns null. The same rule applies to bsnr, subject,
    // doctor, ekd, quittStatus, inReplyTo and reference.
    if(uci == null)
      uci = "";

    this.uci = uci;
  }

  /**
   * Hole (Kommunikations)UCI der Nachricht
   *
   * @return intern verwendeter Bezeichner
   */
  public String getUCI() {
    return this.uci;
  }

  /**
   * Setze Datenbank-ID der Nachricht (anders als UCI); negative Werte werden zu -1
   *
   * @param id
   */
  public void setID(long id) {

    // Every negative value collapses to -1, the marker for "no database ID"; for example, -5 is
    // stored as -1. Zero and positive values are kept.
    if(id < 0)
      id = -1;

    this.databaseID = id;
  }

  /**
   * Datenbank-ID der Nachricht liefern
   *
   * @return Datenbank-ID oder -1
   */
  public long getID() {
    return this.databaseID;
  }

  /**
   * (Fach)Eindeutige ID der Nachricht setzen
   *
   * @param id
   */
  public void setMsgID(String id) {

    this.msgID = id;
  }

  /**
   * (Fach)Eindeutige ID der Nachricht liefern
   *
   * @return  Fachlicher Identifier
   */
  public String getMsgID() {
    return this.msgID;
  }

  public void setServiceType(int typeIdentifier) {
    this.service = Service.resolve(typeIdentifier);
  }

  public void setServiceType(Service service) {
    this.service = service;
  }

  public Service getServiceType() {
    return this.service;
  }

  public void setServiceTypeString(String serviceString) {
    this.serviceString = serviceString;
  }

  public String getServiceTypeString() {

    // An explicitly set string takes precedence. An empty one falls back to the enum's own text.
    if (serviceString == null || serviceString.isEmpty()) {
      //default
      return service.toString();
    } else {
      return serviceString;
    }
  }

  public void setXKVCHeader(String xKVCHeader) {
    this.xKVCHeader = xKVCHeader;
  }

  public String getXKVCHeader() {
    return this.xKVCHeader;
  }

  /**
   * Kommunikationspartnerkennung (BSNR/GLN) setzen
   *
   * @param bsnr
   */
  public void setBsnr(String bsnr) {

    if(bsnr == null)
      bsnr = "";

    this.bsnr = bsnr;
  }

  /**
   * Kommunikationspartnerkennung holen(GLN/BSNR)
   *
   * @return Kommunikationspartnerkennung
   */
  public String getBsnr() {
    return bsnr;
  }

  public void setSender(InternetAddress sender) {
    if(sender == null)
      sender = new InternetAddress();

    this.sender = sender;
  }

  public InternetAddress getSender() {
    return sender;
  }

    public String getSenderString() {
        String out = "";
        String personal = sender.getPersonal();

        if(personal != null && !personal.isEmpty())
            out += personal;

        String address = sender.getAddress();
        if(address != null && !address.isEmpty())
            out += out.isEmpty() ? address : " <" + address + ">";

        return out;
    }

  public void setSubject(String subject) {

    if(subject == null)
      subject = "";

    this.subject = subject;
  }

  public String getSubject() {
    return subject;
  }

  public void addRecipient(InternetAddress recipient) {

    if(recipient != null)
      recipients.add(recipient);
  }

  public List<InternetAddress> getRecipients() {
      // Returns the live list, so callers' changes alter this bean and skip the null check in
      // addRecipient.
      return recipients;
  }

  public InternetAddress getFirstRecipient() {
    if (recipients.isEmpty()) {
      // Returns a new empty address instead of null, and it is not added to the recipient list.
      return new InternetAddress();
    } else {
      return recipients.get(0);
    }
  }

  public String getFirstRecipientString() {
    if (recipients.isEmpty()) {
      return "";
    }else{
        String out = "";
        String personal = recipients.get(0).getPersonal();

        if(personal != null && !personal.isEmpty())
            out += personal;

        String address = recipients.get(0).getAddress();
        if(address != null && !address.isEmpty())
            out += out.isEmpty() ? address : " <" + address + ">";

        return out;
    }
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public void setCreatedTimestamp(long timestamp) {
    this.createdTimestamp = timestamp;
  }

  public long getCreatedTimestamp() {
    return this.createdTimestamp;
  }

  public void setSeenTimestamp(long timestamp) {
    this.seenTimestamp = timestamp;
  }

  public long getSeenTimestamp() {
    return this.seenTimestamp;
  }

  public void setArchivedTimestamp(long timestamp) {
    this.archivedTimestamp = timestamp;
  }

  public long getArchivedTimestamp() {
    return this.archivedTimestamp;
  }

  public void setMdnTimestamp(long timestamp) {
    this.mdnTimestamp = timestamp;
  }

  public long getMdnTimestamp() {
    return this.mdnTimestamp;
  }

  public String getMdnMsgID() {
    return this.mdnMsgID;
  }

  public void setMdnMsgID(String mdnMsgID) {
    this.mdnMsgID = mdnMsgID;
  }

  public void setQuittTimestamp(long timestamp) {
    this.quittTimestamp = timestamp;
  }

  public long getQuittTimestamp() {
    return this.quittTimestamp;
  }

  public String getQuittMsgID() {
    return this.quittMsgID;
  }

  public void setQuittMsgID(String quittMsgID) {
    this.quittMsgID = quittMsgID;
  }

  public void setDeliveredTimestamp(long timestamp) {
    this.deliveredTimestamp = timestamp;
  }

  public long getDeliveredTimestamp() {
    return this.deliveredTimestamp;
  }

  public void setSentTimestamp(long timestamp) {
    this.sentTimestamp = timestamp;
  }

  public long getSentTimestamp() {
    return this.sentTimestamp;
  }

  public void setDeletedTimestamp(long timestamp) {
    this.deletedTimestamp = timestamp;
  }

  public long getDeletedTimestamp() {
    return this.deletedTimestamp;
  }

  public void setDeletedFrom(String deletedFrom) {
    this.deletedFrom = deletedFrom;
  }

  public String getDeletedFrom() {
    return this.deletedFrom;
  }

  /**
   * Subclasses decide how a document's bytes are read. Document.getData calls this only while its
   * cache is empty.
   */
  protected abstract byte[] retrieveDataForDocument(File doc);

  public List<Document> getDocuments() {
    // Returns the live list. Documents added directly skip the filename check in addDocument.
    return documents;
  }

  public void addDocument(String filename, long signedTimestamp) {
    // Null or empty filenames are ignored without notice.
    if (filename != null && !filename.isEmpty())
      documents.add(new Document(filename, signedTimestamp));
  }

  /**
   * Anzahl der Dokumente holen, die zur Nachricht gehören
   *
   * @return 0 wenn keine Dokumente enthalten sind.
   */
  public int getDocumentCount() {
    return documents.size();
  }

  public void setDoctor(String akz) {

    if(akz == null)
      akz = "";

    this.doctor = akz;
  }

  public String getDoctor() {
    return doctor;
  }

  public void setEkd(String ekd) {

    if(ekd == null)
      ekd = "";

    this.ekd = ekd;
  }

  public String getEkd() {
    return this.ekd;
  }

  public void setQuittStatus(String quittStatus) {

    if (quittStatus == null) {
      quittStatus = "";
    }

    this.quittStatus = quittStatus;
  }

  public String getQuittStatus() {
    return this.quittStatus;
  }

  public void setInReplyTo(String inReplyTo) {

    if(inReplyTo == null)
      inReplyTo = "";

    this.inReplyTo = inReplyTo;
  }

  public String getInReplyTo() {
    return this.inReplyTo;
  }

  public void setReferenceString(String reference) {

    if(reference == null)
      reference = "";

    this.reference = reference;
  }

  /**
   * (Fach)Eindeutiger identifier-String der zu dieser Nachricht gehörenden Dokumente.
   *
   * @return Identifier
   */
  public String getReferenceString() {
    return reference;
  }


  public void setOptionalPatientID(long pnr) {

    // As with setID, -1 is the only negative value stored and means no patient is given.
    if(pnr < 0)
      pnr = -1;

    this.patientID = pnr;
  }

  public long getOptionalPatientID() {
    return patientID;
  }

  public String getBeanFileLocation(){
    return filelocation;
  }


 /**
   * Signatur-Zeitstempel des ersten Dokuments holen, bei dem die <code>signedTimeStamp</code>-Eigenschaft gesetzt ist.
   * Falls kein Dokument die Eigenschaft enthält oder keine Dokumente vorhanden sind, wird 0L geliefert.
   *
   * @return erster gesetzter <code>signedTimeStamp</code> oder 0L
   */
  public long getSignedTimestamp(){

    for(Document document : getDocuments()){
      // Only positive values count as signed, so the default 0 and any negative value are skipped.
      // The first match in insertion order wins.
      if(document.getSignedTimestamp() > 0)
        return document.getSignedTimestamp();
    }
    return 0L;
  }

  /**
   * Ein einzelnes Dokument, das zu einer Nachricht gehört
   *
   */
  @SuppressWarnings("WeakerAccess")
  public class Document {

    private final String filename;
    private final String path;
    private final File file;
    private byte[] data;
    private long signedTimestamp = 0L;

    public Document(String filename,long signedTimeStamp) {
      this.filename = filename;
      // The path is fixed from filelocation when the document is created, so changing filelocation
      // later does not move documents already added. For example, location "in" and file "a.pdf"
      // give "in/a.pdf" on Unix.
      this.path = filelocation + File.separator + this.filename;
      this.file = new File(path);
      this.signedTimestamp = signedTimeStamp;
    }

    public void setSignedTimestamp(long signedTimestamp){
      this.signedTimestamp = signedTimestamp;
    }

    public long getSignedTimestamp(){
      return this.signedTimestamp;
    }

    public String getFileName() {
      return filename;
    }

    public AbstractBean getReferringBean() {
      // A document always belongs to the bean that created it, since its path is built from that
      // bean's filelocation.
      return AbstractBean.this;
    }

    public String getPath() {
      return path;
    }

    public File getFile() {
      return file;
    }

    public synchronized void resetData(){
      data = null;
    }

    public byte[] getData() {
      // Concurrent first calls for the same document are serialized here, so the subclass loader
      // runs only once while the cache is empty.
      synchronized (this) {
        if (data == null) {
          // Bytes are loaded lazily on first access and cached until resetData clears them. If the
          // loader returns null, the next call tries again.
          data = retrieveDataForDocument(file);
        }
        return data;
      }
    }
  }

  public abstract boolean isArchiveable();

}
