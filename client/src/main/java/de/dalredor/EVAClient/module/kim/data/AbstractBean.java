package de.dalredor.EVAClient.module.kim.data;

import de.dalredor.EVAClient.module.kim.data.enums.Service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Basisklasse für Empfangene und Gesendete Bean
 *
 */
public abstract class AbstractBean {

    /**
     * Most String fields start as "" and their setters turn null into "". msgID, xKIMHeader,
     * serviceString, GUID, originalMsgID, deletedFrom and the MDN, Quitt and Miniprotokoll message
     * IDs store null as given. The link fields and erpIndex start as null.
     */
    private String uci = "";
    /**
     * -1 means no ID is set. setID folds every negative input to -1, so -5 is stored as -1.
     */
    private long databaseID = -1;
    private Service service = Service.eNachricht;
    private String xKIMHeader = "";
    private String serviceString = "";
    private InternetAddress sender = new InternetAddress();
    private final List<InternetAddress> recipients = new ArrayList<>();
    private final List<InternetAddress> recipientsCc = new ArrayList<>();
    private String subject = "";
    private long timestamp = 0L;
    private long archivedTimestamp = 0;
    private long createdTimestamp = 0;
    private long deletedTimestamp = 0;
    private long deliveredTimestamp = 0;
    /**
     * -1 marks a missing MDN, Quitt or Miniprotokoll timestamp, while the other timestamps default
     * to 0. InboxTableModel tests > 0 or < 1, which treats both as unset.
     */
    private long mdnTimestamp = -1;
    private String mdnMsgID = "";
    private long quittTimestamp = -1;
    private String quittMsgID = "";
    private long miniProtocolTimestamp = -1;
    private String miniProtocolMsgID = "";
    private long seenTimestamp = 0;
    private long sentTimestamp = 0;
    private final List<Document> documents = new ArrayList<>();
    private String ekd = "";
    private String doctor = "";
    private String das = "";
    private String bsnr = "";
    private String reference = "";
    /**
     * -1 means no patient ID. setOptionalPatientID folds negative input to -1.
     */
    private long patientID = -1;
    /**
     * Each Document constructor reads this value, so it must be set before documents are added.
     */
    protected String filelocation;
    private String quittStatus = "";
    private String quittStatusTxt = "";
    private String quittErrorMsg = "";
    private String inReplyTo = "";
    private long repliedTimestamp = 0L;
    private long forwardedTimestamp = 0L;
    private String guid = "";
    private String originalMsgID = "";
    private String linkOriginal;
    private String linkInReplyTo;
    private String linkQuitt;
    private String linkMdn;

    /**
     * Setter for the UCI
     *
     * @param uci Universal Case Identifier, null is stored as empty string
     */
    protected void setUCI(String uci) {
        if (uci == null) {
            uci = "";
        }
        this.uci = uci;
    }

    /**
     * Getter for the UCI
     *
     * @return Universal Case Identifier
     */
    public String getUCI() {
        return this.uci;
    }

    /**
     * Setter for the database ID of this Bean
     *
     * @param id number to set as ID, negative values are stored as -1
     */
    public void setID(long id) {
        if (id < 0) {
            id = -1;
        }
        this.databaseID = id;
    }

    /**
     * Getter for the database ID of this Bean
     *
     * @return the database ID or -1 if no id is set
     */
    public long getID() {
        return this.databaseID;
    }

    /**
     * Use in case you need to manually set the msgID of the bean
     * @param id usually MessageID
     */
    public void setMsgID(String id) {
        this.msgID = id;
    }

    /**
     * Getter for the msgID of this Bean
     *
     * @return MessageID
     */
    public String getMsgID() {
        return this.msgID;
    }

    /**
     * Setter which takes an integer and converts it to
     * the required Service type enum.
     *
     * @param typeIdentifier the service type as Integer.
     */
    public void setServiceType(final int typeIdentifier) {
        this.service = Service.resolve(typeIdentifier);
    }

    /**
     * Setter für den enum Typ des Kommunikationsdienstes
     *
     * @param service Typ des Kommunikationsdienstes
     */
    public void setServiceType(final Service service) {
        this.service = service;
    }

    /**
     * Getter für den Typ des Kommunikationsdienstes als Enum
     *
     * @return Typ des Kommunikationsdienstes
     */
    public Service getServiceType() {
        return this.service;
    }

    /**
     * Setter for the service type as String
     *
     * @param serviceString the service type as String
     */
    public void setServiceTypeString(String serviceString) {
        this.serviceString = serviceString;
    }

    /**
     * Returns the explicitly set service string, or the enum name if none is set
     *
     * @return the service type as String
     */
    public String getServiceTypeString() {
        if (this.serviceString == null || this.serviceString.isEmpty()) {
            return this.service.toString();
        }
        return this.serviceString;
    }

    public void setXKIMHeader(String xKIMHeader) {
        this.xKIMHeader = xKIMHeader;
    }

    public String getXKIMHeader() {
        return this.xKIMHeader;
    }

    /**
     * Setter for the BSNR.
     *
     * @param bsnr Betriebsstättennummer
     */
    public void setBsnr(String bsnr) {
        if (bsnr == null) {
            bsnr = "";
        }
        this.bsnr = bsnr;
    }

    /**
     * Getter for the BSNR.
     *
     * @return Betriebsstättennummer
     */
    public String getBsnr() {
        return this.bsnr;
    }

    /**
     * Setter for the DAS String.
     *
     * @param das Die Dienstadresse laut dem Kommunikationsverzeichnis
     */
    public void setDas(String das) {
        if (das == null) {
            das = "";
        }
        this.das = das;
    }

    /**
     * Getter for the DAS String.
     *
     * @return Die Dienstadresse laut dem Kommunikationsverzeichnis
     */
    public String getDas() {
        return this.das;
    }

    /**
     * Getter for the optional patient ID (subject prefix)
     *
     * @return the optional patient ID (subject prefix) value
     */
    public long getPatientID() {
        // Reads the same field as getOptionalPatientID.
        return this.patientID;
    }

    /**
     * Setter for the sender
     *
     * @param sender emisor
     */
    public void setSender(InternetAddress sender) {
        if (sender == null) {
            sender = new InternetAddress();
        }
        this.sender = sender;
    }

    /**
     * Getter for the sender
     *
     * @return emisor
     */
    public InternetAddress getSender() {
        return this.sender;
    }

    /**
     * A missing or blank sender address gives "".
     */
    public String getSenderString(final boolean convertToHTMLEntities) {
        return this.getInternetAddressString(this.sender, convertToHTMLEntities);
    }

    /**
     * Setter for the subject
     *
     * @param subject E-Mail subject
     */
    public void setSubject(String subject) {
        if (subject == null) {
            subject = "";
        }
        this.subject = subject;
    }

    /**
     * Getter for the subject
     *
     * @return E-Mail subject
     */
    public String getSubject() {
        return this.subject;
    }

    /**
     * Setter für den alleinigen bzw. ersten Empfänger im TO-Feld, hängt aber
     * einen neuen InternetAddress einfach an
     *
     * @param recipient Der aktuelle Empfänger
     */
    public void addRecipient(final InternetAddress recipient) {
        // A null recipient is ignored. Duplicates are accepted.
        if (recipient != null) {
            this.recipients.add(recipient);
        }
    }

    /**
     * Setter für die Cc-Empfänger im CC-Feld, hängt aber
     * einen neuen InternetAddress einfach an
     *
     * @param recipient Ein Cc-Empfänger
     */
    public void addRecipientCc(final InternetAddress recipient) {
        if (recipient != null) {
            this.recipientsCc.add(recipient);
        }
    }

    /**
     * Entferne einen Empfänger aus der Liste
     *
     * @param recipient Der aktuelle Empfänger
     */
    public void removeRecipient(final InternetAddress recipient) {
        // Only the first equal entry is removed, so a duplicate added earlier remains.
        if (recipient != null) {
            this.recipients.remove(recipient);
        }
    }

    /**
     * Entferne einen Cc Empfänger aus der Liste
     *
     * @param recipient Ein Cc-Empfänger
     */
    public void removeRecipientCc(final InternetAddress recipient) {
        if (recipient != null) {
            this.recipientsCc.remove(recipient);
        }
    }

    /**
     * Getter für die Empfänger
     *
     * @return List of Empfänger
     */
    public List<InternetAddress> getRecipients() {
        // Returns the internal list itself, so callers that add or remove through it change this
        // bean directly and skip the null check in addRecipient.
        return this.recipients;
    }

    /**
     * Getter für die Cc Empfänger
     *
     * @return List of Cc Empfänger
     */
    public List<InternetAddress> getRecipientsCc() {
        // Also returns the internal list, as getRecipients does.
        return this.recipientsCc;
    }

    /**
     * Never returns null. With no recipients a fresh empty InternetAddress is returned, and
     * getInternetAddressString renders it as "".
     */
    public InternetAddress getFirstRecipient() {
        return this.recipients.isEmpty() ? new InternetAddress() : this.recipients.get(0);
    }

    public String getFirstRecipientString() {
        if (this.recipients.isEmpty()) {
            return "";
        }
        String personal = this.recipients.get(0).getPersonal();
        String out = personal == null ? "" : personal;
        String address = this.recipients.get(0).getAddress();
        if (address != null && !address.isEmpty()) {
            out += (out.isEmpty() ? address : " <" + address + ">");
        }
        return out;
    }

    /**
     * Konvertiert die Empfänger in einen String zum Anzeigen
     *
     * @return Die Liste der Empfänger als String
     */
    public String getRecipientsString() {
        // Unlike the Cc and combined variants, this keeps recipients without an address, so such
        // an entry leaves an empty slot between "; " separators.
        return this.recipients.stream()
                .map(e -> this.getInternetAddressString(e, false))
                .collect(java.util.stream.Collectors.joining("; "));
    }

    /**
     * Konvertiert die Cc-Empfänger in einen String zum Anzeigen
     *
     * @return Die Liste der Cc-Empfänger als String
     */
    public String getRecipientsCcString() {
        return this.recipientsCc.stream()
                .map(e -> this.getInternetAddressString(e, false))
                .filter(e -> !e.isEmpty())
                .collect(java.util.stream.Collectors.joining("; "));
    }

    /**
     * Konvertiert die Empfänger und die Cc Empfänger in einen String zum
     * Anzeigen
     *
     * @return Die Liste der Empfänger plus Cc Empfänger als String
     */
    public String getAllRecipientsString() {
        // All TO recipients come first, then all Cc recipients. Entries without an address are
        // left out.
        return Stream.concat(this.recipients.stream(), this.recipientsCc.stream())
                .map(e -> this.getInternetAddressString(e, false))
                .filter(e -> !e.isEmpty())
                .collect(java.util.stream.Collectors.joining("; "));
    }

    /**
     * An InternetAddress goes to the overload below and null gives "". Any other Address subtype
     * uses its toString, HTML-escaped if requested.
     */
    public static String getInternetAddressString(final Address address, boolean convertToHTMLEntities) {
        return (address instanceof final InternetAddress ia)
                        ? getInternetAddressString(ia, convertToHTMLEntities) : ((address == null) ? ""
                        : ((convertToHTMLEntities) ? StringEscapeUtils.escapeHtml4(address.toString())
                                : address.toString()));
    }

    public static String getInternetAddressString(final InternetAddress internetAddress, boolean convertToHTMLEntities) {
        if (internetAddress == null || internetAddress.getAddress() == null || internetAddress.getAddress().isBlank()) {
            return "";
        }
        String address = internetAddress.getAddress();
        final String personal = internetAddress.getPersonal();
        if (personal != null && !personal.isEmpty()) {
            address = personal + " <" + address + ">";
        }
        return convertToHTMLEntities ? StringEscapeUtils.escapeHtml4(address) : address;
    }

    /**
     * Setter for the E-Mail reception timestamp
     *
     * @param timestamp E-Mail reception timestamp
     */
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Getter for the E-Mail reception timestamp
     *
     * @return E-Mail reception timestamp
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Setter for the internal DB creation timestamp
     *
     * @param timestamp internal DB creation timestamp
     */
    public void setCreatedTimestamp(final long timestamp) {
        this.createdTimestamp = timestamp;
    }

    /**
     * Getter for the internal DB creation timestamp
     *
     * @return internal DB creation timestamp
     */
    public long getCreatedTimestamp() {
        return this.createdTimestamp;
    }

    /**
     * Setter für den Zeitpunkt des Lesens
     *
     * @param timestamp Zeitpunkt
     */
    public void setSeenTimestamp(final long timestamp) {
        this.seenTimestamp = timestamp;
    }

    /**
     * Getter für den Zeitpunkt des Lesens
     *
     * @return Zeitpunkt
     */
    public long getSeenTimestamp() {
        return this.seenTimestamp;
    }

    /**
     * Setter for the archived timestamp
     *
     * @param timestamp archived timestamp
     */
    public void setArchivedTimestamp(final long timestamp) {
        this.archivedTimestamp = timestamp;
    }

    /**
     * Getter for the archived timestamp
     *
     * @return archived timestamp
     */
    public long getArchivedTimestamp() {
        return this.archivedTimestamp;
    }

    /**
     * setter for the mdn timestamp
     */
    public void setMdnTimestamp(final long timestamp) {
        this.mdnTimestamp = timestamp;
    }

    /**
     * getter for the mdn timestamp
     *
     * @return mdn timestamp or -1
     */
    public long getMdnTimestamp() {
        return this.mdnTimestamp;
    }

    public String getMdnMsgID() {
        return this.mdnMsgID;
    }

    public void setMdnMsgID(String msgID) {
        this.mdnMsgID = msgID;
    }

    /**
     * Setter for the quitt timestamp
     *
     * @param timestamp quitt timestamp
     */
    public void setQuittTimestamp(final long timestamp) {
        this.quittTimestamp = timestamp;
    }

    /**
     * Getter for the quitt timestamp
     *
     * @return quitt timestamp or -1
     */
    public long getQuittTimestamp() {
        return this.quittTimestamp;
    }

    public String getQuittMsgID() {
        return this.quittMsgID;
    }

    public void setQuittMsgID(String msgID) {
        this.quittMsgID = msgID;
    }

    /**
     * Setter fuer den Miniprotokoll Timestamp
     *
     * @param timestamp Miniprotokoll timestamp
     */
    public void setMiniProtocolTimestamp(final long timestamp) {
        this.miniProtocolTimestamp = timestamp;
    }

    /**
     * Getter for the Miniprotokoll timestamp
     *
     * @return Miniprotokoll timestamp or -1
     */
    public long getMiniProtocolTimestamp() {
        return this.miniProtocolTimestamp;
    }

    public String getMiniProtocolMsgID() {
        return this.miniProtocolMsgID;
    }

    public void setMiniProtocolMsgID(String msgID) {
        this.miniProtocolMsgID = msgID;
    }

    /**
     * Setter for the delivered timestamp
     *
     * @param timestamp delivered timestamp
     */
    public void setDeliveredTimestamp(final long timestamp) {
        this.deliveredTimestamp = timestamp;
    }

    /**
     * Getter for the delivered timestamp
     *
     * @return delivered timestamp
     */
    public long getDeliveredTimestamp() {
        return this.deliveredTimestamp;
    }

    /**
     * Setter für den Zeitstempel des Sendens
     *
     * @param timestamp Zeitstempel
     */
    public void setSentTimestamp(final long timestamp) {
        this.sentTimestamp = timestamp;
    }

    /**
     * Getter für den Zeitstempel des Sendens
     *
     * @return Zeitstempel
     */
    public long getSentTimestamp() {
        return this.sentTimestamp;
    }

    /**
     * Setter for the deleted timestamp
     *
     * @param timestamp deleted timestamp
     */
    public void setDeletedTimestamp(final long timestamp) {
        this.deletedTimestamp = timestamp;
    }

    /**
     * Getter for the deleted timestamp
     *
     * @return deleted timestamp
     */
    public long getDeletedTimestamp() {
        return this.deletedTimestamp;
    }

    private String deletedFrom = "";

    public void setDeletedFrom(String deletedFrom) {
        this.deletedFrom = deletedFrom;
    }

    public String getDeletedFrom() {
        return this.deletedFrom;
    }

    /**
     * Getter für die Dokumente
     *
     * @return Dokumente
     */
    public List<Document> getDocuments() {
        // Returns the internal list. Adding through it skips the null and empty-filename checks of
        // addDocument.
        return this.documents;
    }

    /**
     * Null or empty filenames are ignored. Duplicates are not checked, so the same file name can
     * be added twice.
     */
    public void addDocument(final String filename, final long signedTimestamp) {
        if (filename != null && !filename.isEmpty()) {
            this.documents.add(new Document(filename, signedTimestamp));
        }
    }

    public void addDocument(final Document document) {
        if (document != null && documents != null) {
            this.documents.add(document);
        }
    }

    /**
     * Document does not override equals, so removal matches by reference only.
     */
    public void removeDocument(final Document document) {
        if (documents != null) {
            this.documents.remove(document);
        }
    }

    public int getDocumentCount() {
        return this.documents.size();
    }

    /**
     * Each Document is bound to the bean that created it. It loads its bytes through that bean's
     * retrieveDataForDocument.
     */
    public class Document {

        private final String filename;
        private final String path;
        private final File file;
        private byte[] data;
        private long signedTimestamp = 0L;

        public Document(String filename, long signedTimeStamp) {
            this.filename = filename;
            // The path is fixed at construction from the bean's filelocation. With "/" as
            // separator, "/data/in" and "brief.pdf" give "/data/in/brief.pdf". Changing
            // filelocation later does not move documents that already exist.
            this.path = filelocation + File.separator + this.filename;
            this.file = new File(path);
            this.signedTimestamp = signedTimeStamp;
        }

        public void setSignedTimestamp(long signedTimestamp) {
            this.signedTimestamp = signedTimestamp;
        }

        public long getSignedTimestamp() {
            return this.signedTimestamp;
        }

        public String getFileName() {
            return this.filename;
        }

        /**
         * Get the referring bean for this document attachment
         *
         * @return a reference of this attachment's bean
         */
        public AbstractBean getReferringBean() {
            return AbstractBean.this;
        }

        public String getPath() {
            return this.path;
        }

        public java.io.File getFile() {
            return this.file;
        }

        /**
         * Clears both caches, so the next getData or getSystemIcon reads the file again.
         */
        public void resetData() {
            // The final file object is the lock shared by resetData, getSystemIcon and getData, so
            // a lazy load and a reset never interleave and the bytes are read at most once between
            // resets.
            synchronized (this.file) {
                this.data = null;
                this.systemIcon = null;
            }
        }

        private Icon systemIcon;

        /**
         * The icon is computed once and cached, and null is returned when the document data cannot
         * be retrieved or the lookup throws. If an exception comes before systemIcon is assigned,
         * the field stays null and the next call tries again.
         */
        public Icon getSystemIcon() {
            synchronized (this.file) {
                if (this.systemIcon == null) {
                    if (this.data == null) {
                        this.data = AbstractBean.this.retrieveDataForDocument(Paths.get(this.path));
                    }
                    if (this.data != null) {
                        try {
                            // the system icon is looked up via a temporary file with the same extension
                            final Path tmpFile = Files.createTempFile(null, "." + FilenameUtils.getExtension(this.filename));
                            // The temp file already exists from createTempFile, so WRITE without
                            // CREATE succeeds. The file is empty, so nothing old is left behind.
                            Files.write(tmpFile, this.data, StandardOpenOption.WRITE);
                            this.systemIcon = FileSystemView.getFileSystemView().getSystemIcon(tmpFile.toFile());

                            if (this.systemIcon != null) {
                                // The icon is queried again only for a positive scaled size. Zero
                                // or a negative value keeps the default-size icon from the first
                                // lookup.
                                int fsvScaledIconSize = de.dalredor.EVAClient.helpers.Icons.getScaledSizeInt(this.systemIcon.getIconWidth());
                                if (fsvScaledIconSize > 0) {
                                    this.systemIcon = FileSystemView.getFileSystemView().getSystemIcon(tmpFile.toFile(), fsvScaledIconSize, fsvScaledIconSize);
                                }
                            }

                            // Deletion comes after both lookups because each of them reads the
                            // temp file from disk.
                            Files.delete(tmpFile);
                        } catch (final RuntimeException | IOException ex) {
                        }
                    }
                }
            }
            return this.systemIcon;
        }

        /**
         * Loads and caches the bytes on first use. A null result from retrieveDataForDocument is
         * not cached, so the next call reads again. Callers get the cached array itself, so
         * writing into it changes what later callers see.
         */
        public byte[] getData() {
            synchronized (file) {
                if (this.data == null) {
                    this.data = AbstractBean.this.retrieveDataForDocument(Paths.get(this.path));
                }
                return this.data;
            }
        }
    }

    public void setDoctor(String akz) {
        if (akz == null) {
            akz = "";
        }
        this.doctor = akz;
    }

    public String getDoctor() {
        return this.doctor;
    }

    public void setEkd(String ekd) {
        if (ekd == null) {
            ekd = "";
        }
        this.ekd = ekd;
    }

    public String getEkd() {
        return this.ekd;
    }

    private String msgID = "";

    public void setQuittStatus(String quittStatus) {
        if (quittStatus == null) {
            quittStatus = "";
        }
        this.quittStatus = quittStatus;
    }

    public String getQuittStatus() {
        return this.quittStatus;
    }

    public void setQuittStatusTxt(String quittStatusTxt) {
        if (quittStatusTxt == null) {
            quittStatusTxt = "";
        }
        this.quittStatusTxt = quittStatusTxt;
    }

    public String getQuittStatusTxt() {
        return this.quittStatusTxt;
    }

    public void setQuittErrorMsg(String quittErrorMsg) {
        if (quittErrorMsg == null) {
            quittErrorMsg = "";
        }
        this.quittErrorMsg = quittErrorMsg;
    }

    public String getQuittErrorMsg() {
        return this.quittErrorMsg;
    }

    public void setInReplyTo(String inReplyTo) {
        if (inReplyTo == null) {
            inReplyTo = "";
        }
        this.inReplyTo = inReplyTo;
    }

    public String getInReplyTo() {
        return this.inReplyTo;
    }

    /**
     * Setter for the optional reference (subject suffix)
     *
     * @param reference the optional reference (subject suffix)
     */
    public void setReferenceString(String reference) {
        if (reference == null) {
            reference = "";
        }
        this.reference = reference;
    }

    /**
     * Getter for the optional reference (subject suffix)
     *
     * @return the optional reference (subject suffix) value
     */
    public String getReferenceString() {
        return this.reference;
    }

    /**
     * Setter for the optional patient ID (subject prefix)
     *
     * @param pnr the optional patient ID (subject prefix), negative values are stored as -1
     */
    public void setOptionalPatientID(final long pnr) {
        if (pnr < 0) {
            this.patientID = -1;
        } else {
            this.patientID = pnr;
        }
    }

    /**
     * Getter for the optional patient ID (subject prefix)
     *
     * @return the optional patient ID (subject prefix) value
     */
    public long getOptionalPatientID() {
        return this.patientID;
    }

    /**
     * Getter for the bean file location
     *
     * @return the bean file location
     */
    public String getBeanFileLocation() {
        return this.filelocation;
    }

    /**
     * Returns the signed timestamp of the first document, in list order, that has a positive
     * value. With no documents, or none signed, the result is 0.
     */
    public long getSignedTimestamp() {
        for (Document doc : this.getDocuments()) {
            if (doc.getSignedTimestamp() > 0L) {
                return doc.getSignedTimestamp();
            }
        }
        return 0L;
    }

    /**
     * Whether the content of this bean is encrypted
     *
     * @return true if encrypted, false if not
     */
    public abstract boolean isEncrypted();

    /**
     * Document calls this lazily under its own lock, passing the path built from filelocation. A
     * null return means no data, and the next access retries.
     */
    protected abstract byte[] retrieveDataForDocument(Path aFilename);

    public abstract boolean isArchiveable();

    public abstract boolean isDeletable();

    private String erpIndex;

    public String getErpIndex() {
        return erpIndex;
    }

    public void setErpIndex(String erpIndex) {
        this.erpIndex = erpIndex;
    }

    public long getRepliedTimestamp() {
        return this.repliedTimestamp;
    }

    public void setRepliedTimestamp(long repliedTimestamp) {
        this.repliedTimestamp = repliedTimestamp;
    }

    public long getForwardedTimestamp() {
        return this.forwardedTimestamp;
    }

    public void setForwardedTimestamp(long forwardedTimestamp) {
        this.forwardedTimestamp = forwardedTimestamp;
    }
    
    public String getGUID() {
        return this.guid;
    }

    public void setGUID(String guid) {
        this.guid = guid;
    }

    public String getOriginalMsgID() {
        return this.originalMsgID;
    }

    public void setOriginalMsgID(String originalMsgID) {
        this.originalMsgID = originalMsgID;
    }

    public String getLinkOriginal() {
        return this.linkOriginal;
    }

    public void setLinkOriginal(String linkOriginal) {
        this.linkOriginal = linkOriginal;
    }

    public String getLinkInReplyTo() {
        return this.linkInReplyTo;
    }

    public void setLinkInReplyTo(String linkInReplyTo) {
        this.linkInReplyTo = linkInReplyTo;
    }

    public String getLinkQuitt() {
        return this.linkQuitt;
    }

    public void setLinkQuitt(String linkQuitt) {
        this.linkQuitt = linkQuitt;
    }

    public String getLinkMdn() {
        return this.linkMdn;
    }

    public void setLinkMdn(String linkMdn) {
        this.linkMdn = linkMdn;
    }
}
