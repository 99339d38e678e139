/*
 * Builds a service message from data prepared in pre-processing and manages its draft folder on
 * disk. The main constructor reads scalar fields, a numerically ordered document list and
 * timestamps, then parses the backing file with BackingFileParser. A single switch over the
 * service type then derives the subject, X-KIM header, recipients and a readable teaser, and after
 * the switch the main recipient, subject and teaser are stored. Each draft-folder method
 * recomputes the shared filelocation field as base/UCI/DRAFT/ID before it reads or writes,
 * replacing whatever path the constructor or setFileLocation left there. File helpers report
 * failure through log entries and return values (null, or strings starting with "ERROR&&") instead
 * of exceptions, and malformed numeric fields are logged and skipped.
 */
package de.dalredor.EVAClient.module.kim.data;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.enums.DMP;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.misc.BackingFileParser;
import de.dalredor.EVAClient.module.kim.data.misc.QSPBMessageHandler;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.IntStream;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.FileUtils;

/**
 * Service message bean whose fields come from a GlobalMap tree. The fixed overrides make every
 * instance non-archiveable, unencrypted and deletable, whatever its content.
 */
public class ServiceBean extends AbstractBean
{
    /**
     * Summary text assembled by the constructor. getTeaser replaces a null or empty value with a
     * fixed fallback sentence.
     */
    private String teaser;

    /**
     * Leaves every field at its default. teaser stays null, so getTeaser returns the fallback, and
     * filelocation stays unset until setFileLocation or one of the draft-folder methods assigns
     * it.
     */
    public ServiceBean()
    {
    }

    /**
     * Create a ServiceBean-Object from Java-global-Map-Data from Pre-Processing.
     *
     * @param uci         the UCI
     * @param databaseID  the ID
     * @param serviceTypeIdentifier the type of service
     * @param globalMap   the global map
     * @throws java.io.IOException
     */
    public ServiceBean(String uci, long databaseID, int serviceTypeIdentifier, GlobalMap globalMap) throws MessagingException, IOException
    {
        setUCI(uci);
        // The ID must be set before filelocation is built on the next lines, because the path ends
        // with getID().
        setID(databaseID);
        setServiceType(serviceTypeIdentifier);
        // Draft folder path built from the bean's own UCI. With UCI "u1" and ID 42 it is base +
        // sep + "u1" + sep + "DRAFT" + sep + "42". It is set before the backing file is parsed
        // further down.
        filelocation = KIM.baseFileLocation + File.separator + getUCI() + File.separator + "DRAFT" + File.separator + getID();

        // Each field name maps to a nested GlobalMap. A scalar is read through
        // getValue().getValue(), and list-like fields such as documents keep numbered children in
        // their own map.
        TreeMap<String, GlobalMap> fields = globalMap.getGlobalMap();
        if (fields.containsKey("documents"))
        {
            TreeMap<String, GlobalMap> documentMap = fields.get("documents").getGlobalMap();
            // The child keys are strings, and the TreeMap orders them as text. Copying them into a
            // TreeSet of Integer orders them numerically instead: keys "1", "10" and "2" come out
            // as 1, 2, 10 and not 1, 10, 2.
            Set<Integer> sortedSet = new TreeSet<>();
            for (String key : documentMap.keySet())
            {
                try
                {
                    // A key that is not an integer is logged with the mail ID and left out. The
                    // remaining entries are still processed.
                    sortedSet.add(Integer.valueOf(key));
                }
                catch (NumberFormatException e)
                {
                    KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in documents", e);
                }
            }
            for (Integer key : sortedSet)
            {
                GlobalMap map1 = documentMap.get(key.toString());
                // An entry without a value at either level is skipped silently, so the document
                // list only holds entries that have text.
                if (map1 != null && map1.getValue() != null && map1.getValue().getValue() != null)
                {
                    // Stays 0 when the entry has no "signed" child or when that child is not a
                    // valid long. addDocument then receives 0 as the signed time.
                    long signedTimestamp = 0;
                    // The "signed" value is a child of the document entry itself, not a top-level
                    // field.
                    GlobalMap map2 = map1.getGlobalMap().get("signed");
                    if (map2 != null && map2.getValue() != null && map2.getValue().getValue() != null)
                    {
                        try
                        {
                            signedTimestamp = Long.parseLong(map2.getValue().getValue());
                        }
                        catch (NumberFormatException e)
                        {
                            KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in signed", e);
                        }
                    }
                    // Documents are added in ascending numeric key order, each with the entry's
                    // own value and its signed timestamp.
                    addDocument(map1.getValue().getValue(), signedTimestamp);
                }
            }
        }
        // The optional text fields below are copied only when their key exists. Absent keys leave
        // the values inherited from the base class unchanged.
        if (fields.containsKey("doctor"))
        {
            setDoctor(fields.get("doctor").getValue().getValue());
        }

        if (fields.containsKey("bsnr"))
        {
            setBsnr(fields.get("bsnr").getValue().getValue());
        }

        if (fields.containsKey("das"))
        {
            setDas(fields.get("das").getValue().getValue());
        }

        if (fields.containsKey("ekd"))
        {
            setEkd(fields.get("ekd").getValue().getValue());
        }

        if (fields.containsKey("ref"))
        {
            setReferenceString(fields.get("ref").getValue().getValue());
        }

        if (fields.containsKey("pnr"))
        {
            try
            {
                // A non-numeric pnr is logged without the exception attached, and the optional
                // patient ID stays unset.
                setOptionalPatientID(Long.parseLong(fields.get("pnr").getValue().getValue()));
            }
            catch (NumberFormatException e)
            {
                KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in pnr");
            }
        }

        if (fields.containsKey("date"))
        {
            try
            {
                // Both the timestamp and the created timestamp get the same parsed value. If
                // parsing fails, neither is set.
                setTimestamp(Long.parseLong(fields.get("date").getValue().getValue()));
                setCreatedTimestamp(getTimestamp());
            }
            catch (NumberFormatException e)
            {
                KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in date");
            }
        }

        if (fields.containsKey("deleted"))
        {
            try
            {
                setDeletedTimestamp(Long.parseLong(fields.get("deleted").getValue().getValue()));
            }
            catch (NumberFormatException e)
            {
                KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in deleted");
            }
        }

        if (fields.containsKey("deletedFrom"))
        {
            setDeletedFrom(fields.get("deletedFrom").getValue().getValue());
        }

        // quitt and mdn are checked for an empty string before parsing, so an empty value means
        // "not set" and logs nothing. For date and deleted, an empty string reaches parseLong and
        // logs a warning.
        if (fields.containsKey("quitt") && !fields.get("quitt").getValue().getValue().isEmpty())
        {
            try
            {
                setQuittTimestamp(Long.parseLong(fields.get("quitt").getValue().getValue()));
            }
            catch (NumberFormatException e)
            {
                KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in quitt");
            }
        }

        if (fields.containsKey("mdn") && !fields.get("mdn").getValue().getValue().isEmpty())
        {
            try
            {
                setMdnTimestamp(Long.parseLong(fields.get("mdn").getValue().getValue()));
            }
            catch (NumberFormatException e)
            {
                KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in mdn");
            }
        }

        if (fields.containsKey("sending"))
        {
            setSending(fields.get("sending").getValue().getValue());
        }

        // The recipient, sender, subject and reply-to values default to "" when their key is
        // absent. Later code can then call isEmpty and isBlank on them without a null check.
        String mailRecipientAddress = "";
        if (fields.containsKey("to"))
        {
            mailRecipientAddress = fields.get("to").getValue().getValue();
        }

        String mailSenderAddress = "";
        if (fields.containsKey("from"))
        {
            mailSenderAddress = fields.get("from").getValue().getValue();
        }

        // Display name for the main recipient. Only the eArztbrief branch assigns it. For all
        // other types it stays null, and the address is created without a display name.
        String personal = null;

        String subject = "";
        if (fields.containsKey("subject"))
        {
            subject = fields.get("subject").getValue().getValue();
        }

        String inReplyTo = "";
        if (fields.containsKey("inReplyTo"))
        {
            inReplyTo = fields.get("inReplyTo").getValue().getValue();
        }

        // Collects the teaser text while the switch runs. The result is copied into the teaser
        // field at the end of the constructor.
        StringBuilder teasr = new StringBuilder();
        // Maps numbered positions to values read from the backing file. What each number means
        // depends on the service type, as the branches below show: for example 1 and 2 hold
        // archive names and time ranges for eDMP and eHKS, while 0, 2, 4, 5 and 6 hold version,
        // test flag, quarter, completeness and file names for OneClick.
        Map<Integer, String> result = BackingFileParser.parse(this);
        // Default header value for every type. The LDTBefund branch replaces it with the trigger
        // value.
        setXKIMHeader(getServiceType().getValueForHeader(true));
        // The label lets the eHKS test case leave this outer switch from inside the nested switch.
        // A plain break there would leave only the inner switch.
        serviceSwitch:
        switch (getServiceType())
        {
            // eDMP and eHKS share the package listing. The nested switch sets only the subject and
            // the opening sentence for each type.
            case eDMP:
            case eHKS:
                switch (getServiceType())
                {
                    case eDMP:
                        subject = getServiceType().getValueForHeader(true);
                        teasr.append("Diese Nachricht enthält eine Einsendung eines Datenpakets eDMP");
                        break;
                    case eHKS:
                        subject = "eHKS-Einsendung";
                        // In eHKS certification mode, a message addressed to the fixed test
                        // trigger recipient gets only a test-case marker as its teaser.
                        if (Objects.equals(Service.resolve(KIM.getCertificationMode()), Service.eHKS) &&
                            Objects.equals(mailRecipientAddress, "kv.digital-KIM-Trigger@kv.digital.kim.telematik-test"))
                        {
                            // Prüffall: kein weiterer Teaser-Text
                            teasr.append("anwendung.prueffall=ehks/03");
                            // Exits the labelled outer switch, which skips both the package
                            // listing and the trailing ".\n", so the teaser is exactly the marker.
                            break serviceSwitch;
                        }
                        teasr.append("Diese Nachricht enthält eine Einsendung eines Datenpakets eHKS");
                        // Leaves only the inner switch. Control continues with the package listing
                        // below.
                        break;
                }
                // Key 1 holds semicolon-separated archive file names, and key 2 holds the matching
                // time ranges at the same index. When key 1 is absent, the opening sentence is
                // simply closed with ".\n".
                if (result.containsKey(1)) // Angaben zum eDMP-Paket
                {
                    teasr.append(" mit folgendem Inhalt:\n\n");
                    String[] archives = result.get(1).split(";");
                    String[] tranges = result.get(2).split(";");
                    for (int i = 0; i < archives.length; i++)
                    {
                        // Empty names are skipped. Because the time range is read with the same
                        // index i, the two lists stay aligned: with archives "a;;b", entries 0 and
                        // 2 are listed and use time ranges 0 and 2.
                        if (!archives[i].isEmpty())
                        {
                            DMP dmp = DMP.resolveFilename(archives[i]);
                            // Only types whose name starts with "eDMP" get the DMP name added. The
                            // string is rebuilt from the base type name on every pass, so with
                            // several archives the last archive's DMP name is kept, and eHKS keeps
                            // its plain type string.
                            if (getServiceType().toString().startsWith("eDMP"))
                            {
                                setServiceTypeString(getServiceType().toString() + " " + dmp.name());
                            }
                            teasr.append("Typ:\t");
                            teasr.append(dmp.getLabel());
                            teasr.append("\n");
                            teasr.append("Datei:\t");
                            teasr.append(archives[i]);
                            teasr.append("\n");
                            // A new formatter pair is created for each archive. Each range part is
                            // read as yyyy-MM-dd and written back as dd.MM.yyyy.
                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");
                            // A range has the form "start,end". Only the start is shown when there
                            // is no comma. A part that cannot be parsed is logged, and its place
                            // in the "Zeitraum" line stays empty.
                            String[] t = tranges[i].split(",");
                            teasr.append("Zeitraum:\t");
                            if (t.length > 0)
                            {
                                try
                                {
                                    Date date = sdf1.parse(t[0]);
                                    teasr.append(sdf2.format(date));
                                }
                                catch (ParseException e)
                                {
                                    KIM.logger.log(Level.WARNING, "Ungültiges Datum " + t[0], e);
                                }
                            }
                            if (t.length > 1)
                            {
                                try
                                {
                                    Date date = sdf1.parse(t[1]);
                                    teasr.append(" bis ").append(sdf2.format(date));
                                }
                                catch (ParseException e)
                                {
                                    KIM.logger.log(Level.WARNING, "Ungültiges Datum " + t[1], e);
                                }
                            }
                            teasr.append("\n");
                        }
                    }
                    // This break leaves the outer switch, so the ".\n" below is appended only when
                    // there is no package listing. The listing already ends each block with its
                    // own newline.
                    break;
                }
                teasr.append(".\n");
                break;
            case QSPB:
                // In QSPB certification mode, and only for the fixed test trigger recipient, the
                // teaser becomes one of two test-case markers. The subject is lowercased before
                // the search, so a fixed identifier in any letter case selects the first marker.
                if (Objects.equals(Service.resolve(KIM.getCertificationMode()), Service.QSPB) &&
                    Objects.equals(mailRecipientAddress, "kv.digital-KIM-Trigger@kv.digital.kim.telematik-test"))
                {
                    if (subject.toLowerCase().contains("04e572b7-be0b-4129-a152-2f14e44b6167"))
                    {
                        teasr.append("anwendung.prueffall=QSPB/04");
                    }
                    else
                    {
                        teasr.append("anwendung.prueffall=QSPB/05");
                    }
                }
                else
                {
                    // Normal QSPB messages take their teaser text from QSPBMessageHandler, keyed
                    // by the mail's database ID.
                    teasr.append(QSPBMessageHandler.getQSPBMailText(databaseID));
                }
                break;
            case eNachricht:
                // The sender address and name are overwritten only with non-empty values.
                // Otherwise the sender inherited from the base class stays as it was.
                if (mailSenderAddress != null && !mailSenderAddress.isEmpty())
                {
                    getSender().setAddress(mailSenderAddress);
                }
                if (fields.containsKey("fromPersonal"))
                {
                    String senderName = fields.get("fromPersonal").getValue().getValue();
                    if (senderName != null && !senderName.isEmpty())
                    {
                        getSender().setPersonal(senderName);
                    }
                }
                // To-recipients are added in numeric key order. Each address is paired with the
                // toPersonal child that has the same key, when that child exists and is non-empty.
                // An invalid address throws AddressException, a MessagingException, out of the
                // constructor instead of being skipped.
                if (fields.containsKey("toAddress"))
                {
                    TreeMap<String, GlobalMap> toAddressMap = fields.get("toAddress").getGlobalMap();
                    Set<Integer> sortedSet = new TreeSet<>();
                    for (String key : toAddressMap.keySet())
                    {
                        try
                        {
                            sortedSet.add(Integer.valueOf(key));
                        }
                        catch (NumberFormatException e)
                        {
                            KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in toAddress", e);
                        }
                    }
                    for (Integer key : sortedSet)
                    {
                        GlobalMap map1 = toAddressMap.get(key.toString());
                        if (map1 != null && map1.getValue() != null && map1.getValue().getValue() != null)
                        {
                            String toAddress = map1.getValue().getValue();
                            if (fields.containsKey("toPersonal"))
                            {
                                TreeMap<String, GlobalMap> toPersonalMap = fields.get("toPersonal").getGlobalMap();
                                GlobalMap map2 = toPersonalMap.get(key.toString());
                                if (map2 != null && map2.getValue() != null && map2.getValue().getValue() != null)
                                {
                                    String toPersonal = map2.getValue().getValue();
                                    if (toPersonal != null && !toPersonal.isEmpty())
                                    {
                                        addRecipient(new InternetAddress(toAddress, toPersonal));
                                    }
                                    else
                                    {
                                        addRecipient(new InternetAddress(toAddress));
                                    }
                                }
                                else
                                {
                                    addRecipient(new InternetAddress(toAddress));
                                }
                            }
                            else
                            {
                                addRecipient(new InternetAddress(toAddress));
                            }
                        }
                    }
                }
                // CC recipients follow the same rules as the to-recipients above: numeric key
                // order, a display name from the ccPersonal child with the same key, and
                // exceptions passed up to the caller.
                if (fields.containsKey("ccAddress"))
                {
                    TreeMap<String, GlobalMap> ccAddressMap = fields.get("ccAddress").getGlobalMap();
                    Set<Integer> sortedSet = new TreeSet<>();
                    for (String key : ccAddressMap.keySet())
                    {
                        try
                        {
                            sortedSet.add(Integer.valueOf(key));
                        }
                        catch (NumberFormatException e)
                        {
                            KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in ccAddress", e);
                        }
                    }
                    for (Integer key : sortedSet)
                    {
                        GlobalMap map1 = ccAddressMap.get(key.toString());
                        if (map1 != null && map1.getValue() != null && map1.getValue().getValue() != null)
                        {
                            String ccAddress = map1.getValue().getValue();
                            if (fields.containsKey("ccPersonal"))
                            {
                                TreeMap<String, GlobalMap> ccPersonalMap = fields.get("ccPersonal").getGlobalMap();
                                GlobalMap map2 = ccPersonalMap.get(key.toString());
                                if (map2 != null && map2.getValue() != null && map2.getValue().getValue() != null)
                                {
                                    String ccPersonal = map2.getValue().getValue();
                                    if (ccPersonal != null && !ccPersonal.isEmpty())
                                    {
                                        addRecipientCc(new InternetAddress(ccAddress, ccPersonal));
                                    }
                                    else
                                    {
                                        addRecipientCc(new InternetAddress(ccAddress));
                                    }
                                }
                                else
                                {
                                    addRecipientCc(new InternetAddress(ccAddress));
                                }
                            }
                            else
                            {
                                addRecipientCc(new InternetAddress(ccAddress));
                            }
                        }
                    }
                }
                if (fields.containsKey("mdnRequested"))
                {
                    String mdnReq = fields.get("mdnRequested").getValue().getValue();
                    // Any non-empty text sets the flag, whatever it says. An empty value clears
                    // it, and an absent key leaves the default false.
                    setMdnRequested(mdnReq != null && !mdnReq.isEmpty());
                }
                // Reads the body from the draft folder. That call resets filelocation to a path
                // built from KIM.uci instead of this bean's UCI. On a read failure the teaser
                // receives the returned "ERROR&&" text, because the method returns an error string
                // and does not throw.
                teasr.append(getMessageTextFromDraftDir());
                break;
            case OneClick:
                // The default subject is used only when the stored subject is empty or whitespace.
                if (subject.isBlank())
                {
                    subject = "1ClickAbrechnung-Lieferung";
                }
                // In OneClick certification mode, a message to the fixed test trigger recipient
                // gets only a test-case marker. Otherwise a sentence describing the delivery is
                // built from the parsed values.
                if (Objects.equals(Service.resolve(KIM.getCertificationMode()), Service.OneClick) &&
                    Objects.equals(mailRecipientAddress, "kv.digital-KIM-Trigger@kv.digital.kim.telematik-test"))
                {
                    teasr.append("anwendung.prueffall=1ClickAbrechnung/04");
                }
                else 
                {
                    String quartal = "";
                    if (result.containsKey(4)) // Quartal
                    {
                        quartal = result.get(4);
                    }
                    
                    // The sentence is written only when the version (0), the test flag (2) and the
                    // completeness flag (5) are all present. The quarter (4) is optional.
                    if (result.containsKey(2) && result.containsKey(5) && result.containsKey(0)) // Version, Testdaten, Lieferart
                    {
                        teasr.append("Diese Nachricht enthält eine KV-");
                        int version = 1;
                        try
                        {
                            // An unparseable version is logged and stays 1, so it is reported as a
                            // regular delivery.
                            version = Integer.parseInt(result.get(0));
                        }
                        catch (NumberFormatException e)
                        {
                            KIM.logger.log(Level.WARNING, "Die Versionsnummer der Abrechnung konnte nicht ermittelt werden: " + result.get(0), e);
                        }
                        boolean isTestdata = Boolean.parseBoolean(result.get(2));
                        // The ternary binds as isTestdata ? "Testabrechnung" : (prefix +
                        // "abrechnung"). Version 1 gives "Echtabrechnung", and any other number,
                        // for example 2, gives "Korrekturabrechnung". The test flag takes priority
                        // over the version.
                        teasr.append(isTestdata ? "Testabrechnung" : (version == 1 ? "Echt" : "Korrektur") + "abrechnung").append(" ");
                        // The first four characters are taken as the year and everything from
                        // index 5 as the quarter, with index 4 skipped. A value shaped YYYY-Q is
                        // shown as "Q/YYYY". A value of exactly five characters gives an empty
                        // quarter.
                        if (quartal.length() > 4)
                        {
                            teasr.append("für das Quartal ").append(quartal.substring(5)).append("/").append(quartal.substring(0, 4)).append(" ");
                        }
                        teasr.append("und wurde als").append(" ");
                        // Boolean.parseBoolean returns true only for "true", ignoring case. Any
                        // other text, such as "1" or "yes", is reported as a partial delivery.
                        boolean isComplete = Boolean.parseBoolean(result.get(5));
                        teasr.append(isComplete ? "vollständig" : "Teillieferung").append(" ");
                        teasr.append("markiert.\n");
                    }
                    if (result.containsKey(6)) // Dateinamen
                    {
                        teasr.append("\n");
                        teasr.append("Der Name der Abrechnungsdatei lautet: \n  ");
                        // Only the first name of the semicolon-separated file list is shown.
                        teasr.append(result.get(6).split(";")[0]);
                    }
                }
                break;
            case HDRG:
                if (subject.isBlank())
                {
                    subject = "1ClickHybridDRG-Lieferung";
                }
                // Uses the same key presence check and the same version and test-flag logic as
                // OneClick, but without the quarter, the completeness flag or a certification test
                // case.
                if (result.containsKey(2) && result.containsKey(5) && result.containsKey(0)) // Version, Testdaten, Lieferart
                {
                    teasr.append("Diese Nachricht enthält eine KV-");
                    int version = 1;
                    try
                    {
                        version = Integer.parseInt(result.get(0));
                    }
                    catch (NumberFormatException e)
                    {
                        KIM.logger.log(Level.WARNING, "Die Versionsnummer der Abrechnung konnte nicht ermittelt werden: " + result.get(0), e);
                    }
                    boolean isTestdata = Boolean.parseBoolean(result.get(2));
                    teasr.append(isTestdata ? "Testabrechnung" : (version == 1 ? "Echt" : "Korrektur") + "abrechnung.\n");
                }
                if (result.containsKey(6)) // Dateinamen
                {
                    teasr.append("\n");
                    teasr.append("Der Name der Abrechnungsdatei lautet: \n  ");
                    teasr.append(result.get(6).split(";")[0]);
                }
                break;
            case eArztbrief:
                if (subject.isBlank())
                {
                    subject = "Arztbrief";
                }
                StringBuilder sb = new StringBuilder();
                // Keys 6, 7 and 8 hold name prefix, given name and family name. Parts that are
                // missing or empty are left out, and the joined text is trimmed. Prefix "Dr." with
                // an empty given name and family name "X" gives "Dr. X", and all three empty
                // leaves personal null.
                String prefix = result.get(6);
                String given = result.get(7);
                String family = result.get(8);
                if (prefix != null && !prefix.isEmpty())
                {
                    sb.append(prefix).append(" ");
                }
                if (given != null && !given.isEmpty())
                {
                    sb.append(given).append(" ");
                }
                if (family != null && !family.isEmpty())
                {
                    sb.append(family);
                }
                if (sb.toString().trim().length() > 0)
                {
                    personal = sb.toString().trim();
                }
                teasr.append("Diese Nachricht enthält einen eArztbrief");
                // title is set only in this branch. Key 5 holds it, and "" is used when the key is
                // absent, which also suppresses the title clause.
                title = result.getOrDefault(5, "");
                if (!title.isEmpty())
                {
                    teasr.append(" mit dem Titel '").append(title).append("'");
                }
                teasr.append(".\n");
                // Patient details are listed only when the surname (13) exists. Given name (12),
                // birth date (14) and insurance number (11) are added only when present.
                if (result.containsKey(13)) // Angaben zum Patienten
                {
                    teasr.append("\nAngaben zum Patienten:\n");
                    teasr.append("  Nachname:\t").append(result.get(13)).append("\n");
                    if (result.containsKey(12))
                    {
                        teasr.append("  Vorname:\t").append(result.get(12)).append("\n");
                    }
                    if (result.containsKey(14))
                    {
                        String dateString = result.get(14);
                        // The birth date is expected as yyyyMMdd and rearranged by position.
                        // "20001231" becomes "31.12.2000", and any length other than 8 is logged
                        // and left out.
                        if (dateString.length() == 8)
                        {
                            teasr.append("  Geb. am:\t").append(dateString.substring(6, 8)).append(".")
                                    .append(dateString.substring(4, 6)).append(".")
                                    .append(dateString.substring(0, 4));
                        }
                        else 
                        {
                            KIM.logger.log(Level.WARNING, "Ungültiges Geburtsdatum " + dateString);
                        }
                    }
                    if (result.containsKey(11))
                    {
                        teasr.append("\tVersichertennummer: ").append(result.get(11));
                    }
                }
                try
                {
                    // When toPersonal exists, its top-level value replaces the name built from the
                    // document, even if that value is null or empty. The child entries of the same
                    // field are used separately below, per numbered address.
                    if (fields.containsKey("toPersonal"))
                    {
                        personal = fields.get("toPersonal").getValue().getValue();
                    }
                    // The main recipient is added here, so the generic main-recipient step after
                    // the switch skips eArztbrief and the recipient is not added twice.
                    addRecipient(new InternetAddress(mailRecipientAddress, personal));
                }
                catch (UnsupportedEncodingException e)
                {
                    KIM.logger.log(Level.WARNING, "Ungültige Haupt-Empfängeradresse " + mailRecipientAddress + " - " + personal, e);
                }
                if (fields.containsKey("toAddress"))
                {
                    // toPersonal is optional, so its child map may be null. Each address lookup
                    // below checks for that before pairing a display name.
                    TreeMap<String, GlobalMap> toPersonalMap = fields.containsKey("toPersonal") ? fields.get("toPersonal").getGlobalMap() : null;
                    TreeMap<String, GlobalMap> toAddressMap = fields.get("toAddress").getGlobalMap();
                    // Keys that are not integers are logged and dropped by parseKeyOrSkip, and the
                    // rest are sorted numerically. Unlike the eNachricht branch, an invalid
                    // address or encoding here is logged and skipped, and the remaining recipients
                    // are still added.
                    toAddressMap.keySet().stream()
                            .flatMapToInt(key -> parseKeyOrSkip(key, databaseID, "toAddress"))
                            .sorted()
                            .forEach(k ->
                            {
                                GlobalMap mapAddress = toAddressMap.get(String.valueOf(k));
                                if (mapAddress != null && mapAddress.getValue() != null)
                                {
                                    String address = mapAddress.getValue().getValue();
                                    try
                                    {
                                        if (toPersonalMap != null)
                                        {
                                            GlobalMap mapPersonal = toPersonalMap.get(String.valueOf(k));
                                            // A blank name, including whitespace only, counts as
                                            // absent, so the address is added without a display
                                            // name.
                                            if (mapPersonal != null && mapPersonal.getValue() != null && mapPersonal.getValue().getValue() != null && !mapPersonal.getValue().getValue().isBlank())
                                            {
                                                addRecipient(new InternetAddress(address, mapPersonal.getValue().getValue()));
                                            }
                                            else
                                            {
                                                addRecipient(new InternetAddress(address));
                                            }
                                        }
                                        else
                                        {
                                            addRecipient(new InternetAddress(address));
                                        }
                                    }
                                    catch (UnsupportedEncodingException | AddressException e)
                                    {
                                        KIM.logger.log(Level.WARNING, "Ungültige An-Empfängeradresse " + address, e);
                                    }
                                }
                            });
                }
                // CC recipients follow the same per-key pairing and log-and-continue handling as
                // the to-recipients above.
                if (fields.containsKey("ccAddress"))
                {
                    TreeMap<String, GlobalMap> ccPersonalMap = fields.containsKey("ccPersonal") ? fields.get("ccPersonal").getGlobalMap() : null;
                    TreeMap<String, GlobalMap> ccAddressMap = fields.get("ccAddress").getGlobalMap();
                    ccAddressMap.keySet().stream()
                            .flatMapToInt(key -> parseKeyOrSkip(key, databaseID, "ccAddress"))
                            .sorted()
                            .forEach(k ->
                            {
                                GlobalMap mapAddress = ccAddressMap.get(String.valueOf(k));
                                if (mapAddress != null && mapAddress.getValue() != null)
                                {
                                    String address = mapAddress.getValue().getValue();
                                    try
                                    {
                                        if (ccPersonalMap != null)
                                        {
                                            GlobalMap mapPersonal = ccPersonalMap.get(String.valueOf(k));
                                            if (mapPersonal != null && mapPersonal.getValue() != null && mapPersonal.getValue().getValue() != null && !mapPersonal.getValue().getValue().isBlank())
                                            {
                                                addRecipientCc(new InternetAddress(address, mapPersonal.getValue().getValue()));
                                            }
                                            else
                                            {
                                                addRecipientCc(new InternetAddress(address));
                                            }
                                        }
                                        else
                                        {
                                            addRecipientCc(new InternetAddress(address));
                                        }
                                    }
                                    catch (UnsupportedEncodingException | AddressException e)
                                    {
                                        KIM.logger.log(Level.WARNING, "Ungültige CC-Empfängeradresse " + address, e);
                                    }
                                }
                            });
                }
                if (fields.containsKey("mdnRequested"))
                {
                    String mdnReq = fields.get("mdnRequested").getValue().getValue();
                    // This check uses isBlank, so whitespace-only text leaves the flag false. The
                    // other branches use isEmpty, which would set it to true.
                    setMdnRequested(mdnReq != null && !mdnReq.isBlank());
                }
                break;
            case DaleUV:
                teasr.append("Diese Nachricht enthält einen DALE-UV Bericht");
                // Key 2 holds the message type and version separated by colons. The issue date (5)
                // is shown only when key 2 exists.
                if (result.containsKey(2)) // N-TYP / Version
                {
                    String unh2 = result.get(2);
                    String nTyp = "";
                    String version = "";
                    // The last colon must come after index 2. "DABE:17" splits into type "DABE"
                    // and version "17" and produces " (DABE Durchgangsarztbericht)". Input without
                    // such a colon adds no type text.
                    if (unh2 != null && unh2.lastIndexOf(":") > 2)
                    {
                        nTyp = unh2.split(":")[0];
                        version = unh2.split(":")[1];
                        teasr.append(" (").append(nTyp).append(" ").append(getDuvNtypName(nTyp, version)).append(")");
                    }
                    if (result.containsKey(5)) // Ausstellungsdatum
                    {
                        teasr.append(" vom ").append(result.get(5));
                    }
                }
                teasr.append(".\n");
                // Recipient name (3), its identifier (4) and accident day (6) appear only when the
                // recipient name exists.
                if (result.containsKey(3)) // Empfänger
                {
                    teasr.append("\n");
                    teasr.append("Empfänger:\t").append(result.get(3));
                    if (result.containsKey(4)) // Empfänger-IK
                    {
                        teasr.append(" (").append(result.get(4)).append(")");
                    }
                    teasr.append("\n");
                    if (result.containsKey(6))
                    {
                        teasr.append("Unfalltag:\t").append(result.get(6));
                        teasr.append("\n");
                    }
                }
                // Key 7 holds the surname and controls the whole patient block. Given name (8) and
                // birth date (9) are added unchanged when present.
                if (result.containsKey(7)) // Angaben zum Patienten
                {
                    teasr.append("\n");
                    teasr.append("Angaben zur versicherten Person:\n");
                    teasr.append("  Nachname:\t").append(result.get(7)).append("\n");
                    if (result.containsKey(8))
                    {
                        teasr.append("  Vorname:\t").append(result.get(8)).append("\n");
                    }
                    if (result.containsKey(9))
                    {
                        teasr.append("  Geb. am:\t").append(result.get(9)).append("\n");
                    }
                }
                break;
            case eRezeptZuweisung:
            case eRezeptKommunikation:
                // Sender and to-recipients are handled as in the eNachricht branch, with
                // exceptions passed up to the caller. These types add no CC recipients but store
                // the erpIndex value when it is present.
                if (mailSenderAddress != null && !mailSenderAddress.isEmpty())
                {
                    getSender().setAddress(mailSenderAddress);
                }
                if (fields.containsKey("fromPersonal"))
                {
                    String senderName = fields.get("fromPersonal").getValue().getValue();
                    if (senderName != null && !senderName.isEmpty())
                    {
                        getSender().setPersonal(senderName);
                    }
                }
                if (fields.containsKey("toAddress"))
                {
                    TreeMap<String, GlobalMap> toAddressMap = fields.get("toAddress").getGlobalMap();
                    Set<Integer> sortedSet = new TreeSet<>();
                    for (String key : toAddressMap.keySet())
                    {
                        try
                        {
                            sortedSet.add(Integer.valueOf(key));
                        }
                        catch (NumberFormatException e)
                        {
                            KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in toAddress", e);
                        }
                    }
                    for (Integer key : sortedSet)
                    {
                        GlobalMap map1 = toAddressMap.get(key.toString());
                        if (map1 != null && map1.getValue() != null && map1.getValue().getValue() != null)
                        {
                            String toAddress = map1.getValue().getValue();
                            if (fields.containsKey("toPersonal"))
                            {
                                TreeMap<String, GlobalMap> toPersonalMap = fields.get("toPersonal").getGlobalMap();
                                GlobalMap map2 = toPersonalMap.get(key.toString());
                                if (map2 != null && map2.getValue() != null && map2.getValue().getValue() != null)
                                {
                                    String toPersonal = map2.getValue().getValue();
                                    if (toPersonal != null && !toPersonal.isEmpty())
                                    {
                                        addRecipient(new InternetAddress(toAddress, toPersonal));
                                    }
                                    else
                                    {
                                        addRecipient(new InternetAddress(toAddress));
                                    }
                                }
                                else
                                {
                                    addRecipient(new InternetAddress(toAddress));
                                }
                            }
                            else
                            {
                                addRecipient(new InternetAddress(toAddress));
                            }
                        }
                    }
                }
                if (fields.containsKey("mdnRequested"))
                {
                    String mdnReq = fields.get("mdnRequested").getValue().getValue();
                    setMdnRequested(mdnReq != null && !mdnReq.isEmpty());
                }
                if (fields.containsKey("erpIndex"))
                {
                    String erpIndex = fields.get("erpIndex").getValue().getValue();
                    setErpIndex(erpIndex);
                }
                // This also resets filelocation through the draft read, and a read failure leaves
                // the "ERROR&&" text in the teaser.
                teasr.append(getMessageTextFromDraftDir());
                break;
            case LDTBefund:
                // Replaces the header value set before the switch with the trigger value for this
                // type.
                setXKIMHeader(getServiceType().getValueForTrigger(true));
                subject = "LDT-Laborbefund-Befundabruf";
                // The teaser names the sender address twice, as the party the request is for and
                // as the target for the results.
                teasr.append("Dies ist ein Befundabruf fuer: ").append(mailSenderAddress).append("\n");
                teasr.append("Bitte versenden Sie alle aktuell vorliegenden Befunde an: ").append(mailSenderAddress);
                break;
            // Other service types keep the subject taken from the fields and an empty teaser, so
            // getTeaser returns its fallback sentence.
            default:
                break;
        }
        // Adds the main recipient for every type except eArztbrief, which already did so. personal
        // is always null on this path, so no display name is set.
        if (!mailRecipientAddress.isEmpty() && !getServiceType().equals(Service.eArztbrief)) // eArztbrief wurde schon abgearbeitet
        {
            try
            {
                addRecipient(new InternetAddress(mailRecipientAddress, personal));
            }
            catch (UnsupportedEncodingException e)
            {
                KIM.logger.log(Level.WARNING, "Ungültige Empfängeradresse " + mailRecipientAddress + " - " + personal, e);
            }
        }
        else if (!getServiceType().equals(Service.eNachricht) && !getServiceType().equals(Service.eRezeptZuweisung) && !getServiceType().equals(Service.eRezeptKommunikation) && !getServiceType().equals(Service.eArztbrief))
        {
            KIM.logger.log(Level.WARNING, "Ungültige leere Empfängeradresse");
        }
        // The subject is set after the switch so that the defaults and overrides chosen by each
        // service type take effect.
        setSubject(subject);
        // The field value itself can be null, so both null and empty are treated as "no reply
        // reference".
        if (inReplyTo != null && !inReplyTo.isEmpty())
        {
            setInReplyTo(inReplyTo);
        }
        // An empty builder stores "", which getTeaser replaces with its fallback.
        teaser = teasr.toString();
    }

    /**
     * Only the eArztbrief branch of the constructor assigns title. All other types keep "".
     */
    private String title = "";
    /**
     * The constructor never sets messageText. It changes only through setMessageText.
     */
    private String messageText;
    private boolean mdnRequested;
    /**
     * Raw value of the "sending" field. isSending treats any non-blank text as true.
     */
    private String sending;

    /**
     * Gets the teaser.
     *
     * @return the teaser
     */
    public String getTeaser()
    {
        // Returns the stored teaser, or a fixed fallback sentence when the teaser is null or
        // empty.
        if (teaser != null && !teaser.isEmpty())
        {
            return this.teaser;
        }
        return "Für diese Nachricht ist keine weiteren Information vorhanden.";
    }

    /**
     * Sets the teaser.
     *
     * @param teaser the new teaser
     */
    public void setTeaser(String teaser)
    {
        this.teaser = teaser;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    public String getMessageText()
    {
        return messageText;
    }

    public void setMessageText(String messageText)
    {
        this.messageText = messageText;
    }

    public boolean isMdnRequested()
    {
        return mdnRequested;
    }

    public void setMdnRequested(boolean mdnRequested)
    {
        this.mdnRequested = mdnRequested;
    }

    public boolean isSending()
    {
        // True for any non-blank text, whatever it says. Null, empty and whitespace-only values
        // all give false.
        return sending != null && !sending.isBlank();
    }

    public String getSending()
    {
        return sending;
    }

    public void setSending(String sending)
    {
        this.sending = sending;
    }

    /**
     * Returns false - no items are archivable for a service message
     *
     * @return Immer FALSE
     */
    @Override
    public boolean isArchiveable()
    {
        return false;
    }

    /**
     * Returns true - all items are deletable for a service message.
     *
     * @return Immer TRUE
     */
    @Override
    public boolean isDeletable()
    {
        return true;
    }

    /**
     * Returns false - no items are encrypted for a service message
     *
     * @return Immer FALSE
     */
    @Override
    public boolean isEncrypted()
    {
        return false;
    }

    /**
     * Returns byte array with data of a given path.
     *
     * @param filepath the filepath
     * @return File contents
     */
    @Override
    public byte[] retrieveDataForDocument(Path filepath)
    {
        try
        {
            // Reads the whole file into memory in one call.
            return Files.readAllBytes(filepath);
        }
        catch (IOException e)
        {
            KIM.logger.log(Level.WARNING, "Fehler beim Mailanhang " + filepath, e);
            // Callers must check for null, because a read failure is only logged here.
            return null;
        }
    }

    private String getDuvNtypName(String nTyp, String version)
    {
        String s;
        // Maps a four-letter message type to a German label. The version matters only for MAHB,
        // where "17" or "19" selects the first label and any other version the second. Unknown
        // types give "Unbekannt".
        switch (nTyp)
        {
            case "DABE":
                s = "Durchgangsarztbericht";
                break;
            case "VERB":
                s = "Verlaufsbericht";
                break;
            case "MAHB":
                s = (version.equals("17") || version.equals("19")) ? "Mitteilung Arbeitsfähigkeit/Abschluss besondere Heilbehandlung" : "Mitteilung D/H-Arzt über Veränderungen im Heilverfahren";
                break;
            case "RE13":
                s = "Ambulante Rechnung R1/R2/R3";
                break;
            case "KOEB":
                s = "Ergänzungsbericht Kopf";
                break;
            case "KNEB":
                s = "Ergänzungsbericht Knie";
                break;
            case "SUEB":
                s = "Ergänzungsbericht Schulter";
                break;
            case "VEEB":
                s = "Ergänzungsbericht Verbrennung";
                break;
            case "STEB":
                s = "Ergänzungsbericht Strom";
                break;
            case "NASB":
                s = "Nachschaubericht";
                break;
            case "HABE":
                s = "H-Arztbericht";
                break;
            case "ZWIB":
                s = "Zwischenbericht";
                break;
            case "HAVB":
                s = "Verlaufsbericht H-Arzt";
                break;
            default:
                s = "Unbekannt";
                break;
        }
        return s;
    }

    /**
     * Parses a numeric map key. A non-numeric key is logged and skipped.
     */
    private static IntStream parseKeyOrSkip(String key, long databaseID, String field)
    {
        try
        {
            // Returns a one-element stream for a valid key and an empty one otherwise. Inside
            // flatMapToInt this converts and filters the keys in a single step.
            return IntStream.of(Integer.parseInt(key));
        }
        catch (NumberFormatException e)
        {
            // Every bad key gets its own warning with the mail ID and field name, and the stream
            // continues with the next key.
            KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in " + field, e);
            return IntStream.empty();
        }
    }

    /**
     * Schreibt den Nachrichtentext in eine Datei im DRAFT-Verzeichnis.
     * Überschreibt die Datei, wenn sie bereits existiert.
     *
     * @param messageText der zu speichernde Text
     */
    public String copyMessageTextToDraftDir(String messageText)
    {
        // Rebuilds filelocation from KIM.uci and this bean's ID, replacing the constructor's path.
        // The file goes into a MESSAGE subfolder named ID.txt. FileOutputStream does not create
        // missing folders, so a missing MESSAGE folder ends in the error result.
        filelocation = KIM.baseFileLocation + File.separator + KIM.uci + File.separator + "DRAFT" + File.separator + getID();
        File messageFile = new File(filelocation + File.separator + "MESSAGE" + File.separator + getID() + ".txt");
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(messageFile)))
        {
            // The text is written as UTF-8, matching the charset getMessageTextFromDraftDir reads
            // with. An UnsupportedEncodingException is an IOException and is handled by the same
            // catch block.
            byte[] messageBytes = messageText.getBytes("UTF-8");
            KIM.logger.log(Level.FINE, "Kopiere Nachrichtentext nach " + messageFile.getAbsolutePath());
            bos.write(messageBytes);
            bos.flush();
            return "SUCCESS";
        }
        catch (IOException ex)
        {
            String message = "Fehler beim Ablegen des Nachrichtentexts: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            // The error result carries only the exception message after "ERROR&&", without the
            // German prefix used in the log entry.
            return "ERROR&&" + ex.getMessage();
        }
    }

    /**
     * Kopiert die vom Benutzer ausgewählten Anhänge in das DRAFT-Verzeichnis.
     * Bereits vorhandene Dateien werden nicht erneut kopiert.
     * Löscht die Datei aus dem DRAFT-Verzeichnis, wenn Sie nicht mehr in der übergebenen Liste vorhanden ist.
     *
     * @param listFiles die vom Benutzer ausgewählte Dateien
     */
    public String copyFilesToDraftDir(List<File> listFiles)
    {
        // First copies new attachments, then deletes draft files that are no longer selected. An
        // IOException during copying stops the method before the deletion pass, and files copied
        // up to that point stay in place.
        filelocation = KIM.baseFileLocation + File.separator + KIM.uci + File.separator + "DRAFT" + File.separator + getID();
        File draftDir = new File(filelocation);
        try
        {
            for (File file : listFiles)
            {
                // Target names are lowercased. An existing target is never overwritten, even if
                // its content differs. With "A.pdf" and "a.PDF" both in the list, only the first
                // is copied, because the second maps to the same existing "a.pdf".
                File destFile = new File(draftDir, file.getName().toLowerCase()); // Dateinamen in Kleinschreibung umwandeln
                if (!destFile.exists())
                {
                    KIM.logger.log(Level.FINE, "Kopiere " + file.getName().toLowerCase() + " nach " + draftDir.getAbsolutePath());
                    // The third argument keeps the source file's modification date on the copy.
                    FileUtils.copyFile(file, destFile, true);
                }
            }
            // listFiles returns null when the path is not a readable directory. In that case the
            // deletion pass is skipped.
            File[] arrayFiles = draftDir.listFiles();
            if (arrayFiles != null)
            {
                for (File draftFile : arrayFiles) // Dateien aus dem DRAFT-Verzeichnis, die nicht mehr in der Liste liegen, werden gelöscht
                {
                    // Only plain files are candidates for deletion. Subfolders such as MESSAGE,
                    // which holds the message text, are left alone.
                    if (draftFile.isFile())
                    {
                        boolean fileNameInList = false;
                        for (File file : listFiles)
                        {
                            // Names are compared without regard to case, to match the lowercased
                            // copies. With the list [Report.PDF] and the folder holding report.pdf
                            // and old.txt, only old.txt is deleted.
                            if (file.getName().toLowerCase().equals(draftFile.getName().toLowerCase()))
                            {
                                fileNameInList = true;
                                break;
                            }
                        }
                        if (!fileNameInList)
                        {
                            KIM.logger.log(Level.FINE, "Lösche " + draftFile.getName() + " aus " + draftDir.getAbsolutePath());
                            FileUtils.deleteQuietly(draftFile);
                        }
                    }
                }
            }
            return "SUCCESS";
        }
        catch (IOException ex)
        {
            String message = "Fehler beim Ablegen der Anhänge: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + ex.getMessage();
        }
    }

    /**
     * Liest Nachrichtentext aus einer Datei im DRAFT-Verzeichnis.
     *
     * @return der eingelesene Text oder ein Fehlertext
     *         (beginnt mit "ERROR&&") im Fehlerfall
     */
    public String getMessageTextFromDraftDir()
    {
        // Each line gets the platform line separator, so CRLF and LF are normalised and a final
        // separator is always appended. An empty file returns "".
        String lineSep = System.getProperty("line.separator");
        // Like the write method, this rebuilds filelocation from KIM.uci, so calling it from the
        // constructor replaces the path built from the bean's own UCI.
        filelocation = KIM.baseFileLocation + File.separator + KIM.uci + File.separator + "DRAFT" + File.separator + getID();
        String filename = filelocation + File.separator + "MESSAGE" + File.separator + getID() + ".txt";
        try (BufferedReader buf = new BufferedReader(new FileReader(filename, StandardCharsets.UTF_8)))
        {
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = buf.readLine()) != null)
            {
                sb.append(line).append(lineSep);
            }
            return sb.toString();
        }
        catch (IOException ex)
        {
            String message = "Fehler beim Lesen des Nachrichtentexts: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            // The error text starts with "ERROR&&" followed by the German prefix and the exception
            // message, so callers can recognise failure by that start.
            return "ERROR&&" + message;
        }
    }

    /**
     * Sets the filelocation. Replaces UCI number and message id.
     *
     * @param uci       the UCI
     * @param databaseID the mail ID
     */
    public void setFileLocation(String uci, long databaseID)
    {
        // Uses the given UCI and ID instead of KIM.uci and getID(). Any later draft-folder method
        // call replaces this path again.
        filelocation = KIM.baseFileLocation + File.separator + uci + File.separator + "DRAFT" + File.separator + databaseID;
    }

}
