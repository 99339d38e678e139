/*
 * Imports a document element. extractXML reads the entry date, the description and the attachment
 * files, resolves the patient number and picks an archive document type. saveElement then packs
 * the files into a new directory below ARCHIV/IMP together with an info file. saveElement reads
 * the fields that extractXML fills, so the two must run in that order. Attachments that lie
 * outside the import directory or do not exist are skipped with an error. Missing or unparsable
 * dates fall back to other sources with a warning instead of rejecting the element.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAClient.module.awsst.util.Constants;
import de.dalredor.EVAClient.module.awsst.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocType;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocTypeMap;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.dom4j.Node;

public class Anlage extends XMLExtractor {
    /**
     * Written unchanged as the sender value of the info file.
     */
    private final String awsstSenderDBIndex = "-6";
    /**
     * Files to import with their titles and creation times, in document order.
     */
    private final LinkedList<Attachment> attachments = new LinkedList<>();
    private LocalDateTime creationDate;
    private String description;
    private String pnr;
    private String documentType;

    @Override
    protected Result extractXML() {
        // Every parsable value overwrites creationDate, so indexed wins over created, and created
        // over date. Empty or unparsable values are skipped.
        for (String nodeName : List.of("date", "created", "indexed")) {
            try {
                String value = valueOf(nodeName);
                if (value.isEmpty()) {
                    continue;
                }
                // A value containing T is parsed as an ISO date-time; a date-only value becomes
                // the start of that day.
                creationDate = value.contains("T") ? LocalDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME) : LocalDate.parse(value, DateTimeFormatter.ISO_DATE).atStartOfDay();
            } catch (DateTimeParseException e) {
                // NOP
            }
        }
        description = valueOf("description");
        for (Node nodeAttachment : node.selectNodes("./content/attachment")) {
            String url = valueOf(nodeAttachment.selectSingleNode("./url"));
            String title = valueOf(nodeAttachment.selectSingleNode("./title"));
            String fileCreationString = valueOf(nodeAttachment.selectSingleNode("./creation"));
            Path importDirectory = importDialog.getImportDirectory().toAbsolutePath().normalize();
            Path path = importDirectory.resolve(url.replaceAll("^file:/+", "")).toAbsolutePath().normalize();
            // Both paths are normalized first, so a URL that uses .. to leave the import directory
            // is caught here and the attachment is skipped.
            if (!path.startsWith(importDirectory)) {
                evaClient.getLogger().log(Level.WARNING, "Die zu importierende Anlage liegt außerhalb des Import-Verzeichnisses: " + path);
                errors.add("Die zu importierende Anlage liegt außerhalb des Import-Verzeichnisses: " + path);
                continue;
            }
            if (!Files.exists(path)) {
                evaClient.getLogger().log(Level.WARNING, "Die zu importierende Anlage existiert nicht: " + path);
                errors.add("Die zu importierende Anlage existiert nicht: " + path);
                continue;
            }
            // The creation time comes from the attachment's creation value, otherwise from the
            // file system, otherwise the current time. Each fallback adds a warning to errors but
            // keeps the attachment.
            LocalDateTime fileCreation = null;
            if (!fileCreationString.isEmpty()) {
                try {
                    fileCreation = LocalDateTime.parse(fileCreationString, DateTimeFormatter.ISO_DATE_TIME);
                } catch (DateTimeParseException ex) {
                    evaClient.getLogger().log(Level.WARNING, "Datum der Dateierstellung in der Import-Datei konnte nicht geparst werden; nutze stattdessen echtes Erstellungsdatum: " + fileCreationString + " ( " + path + " )", ex);
                    errors.add("Datum der Dateierstellung in der Import-Datei konnte nicht geparst werden; nutze stattdessen echtes Erstellungsdatum: " + fileCreationString + " ( " + path + " )");
                }
            }
            if (fileCreation == null) {
                try {
                    fileCreation = LocalDateTime.ofInstant(((FileTime) Files.getAttribute(path, "creationTime")).toInstant(), ZoneId.systemDefault());
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.WARNING, "Dateierstellungsdatum konnte nicht aus der Datei gelesen werden; nutze stattdessen heutiges Datum: " + path, ex);
                    errors.add("Dateierstellungsdatum konnte nicht aus der Datei gelesen werden; nutze stattdessen heutiges Datum: " + path);
                    fileCreation = LocalDateTime.now();
                }
            }
            attachments.add(new Attachment(path, fileCreation, title));
        }
        // The patient number is taken from subject if present, otherwise from the element
        // referenced in context, otherwise it is set to 0. A subject or context that cannot be
        // resolved rejects the element.
        String subject = extractID("subject");
        String contextID = extractID("context//reference");
        if (!subject.isEmpty()) {
            pnr = mapping.getOrDefault("", "Patient", subject);
            if (pnr.isEmpty()) {
                return unknownPatientID(subject);
            }
        } else if (!contextID.isEmpty()) {
            String context = valueOf("context//reference");
            String[] splitted = context.split("/");
            // A reference without a slash is taken as an encounter id. Otherwise its first segment
            // selects the profile through Constants.tag2profile, and an unknown segment gives an
            // empty profile and so no PNR.
            String contextProfile = splitted.length == 1 ? "Begegnung" : Constants.tag2profile.getOrDefault(splitted[0], "");
            pnr = mapping.getOrDefault("", contextProfile, contextID, "PNR");
            if (pnr.isEmpty()) {
                return new Result("Das Element \"" + context + "\" konnte keiner Patientennummer zugordnet werden");
            }
        } else {
            pnr = "0";
        }
        // A document type remembered earlier is used without asking; the user is asked only when
        // none is stored.
        documentType = mapping.getOrDefault("", "meta", "Anlage", "default document type");
        if (documentType.isEmpty()) {
            DocTypeMap docTypeMap = new DocTypeMap(evaClient.getEVAConnector(), evaClient.getUCI());
            try {
                docTypeMap.reload(false, false);
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Die Dokumenttypen des EVA Archivs konnten nicht geladen werden", ex);
                return new Result("Aufgrund eines Datenbankfehlers konnten die Dokumenttypen des EVA Archivs nicht geladen werden");
            }
            // The dialog shows the PNR, the description and at most five attachment titles. It
            // offers a combo box of all archive type names and a checkbox to remember the choice.
            String dialog = MultiInputDialog.getInstance(evaClient).showDialog(importDialog, null, "AWSST-Import", "Dokumenttyp auswählen", "Bitte wählen Sie einen Dokumenttyp für folgenden Eintrag aus:<br><br>" + Misc.generateHTMLTable("PNR", pnr, "Beschreibung", description, "Dokumenttitel", attachments.stream().limit(5).map(Attachment::getTitle).collect(Collectors.joining("\n"))),
                    "M='Dokumenttyp',T='CO',V='\u001f" + docTypeMap.getMap().values().stream().map(DocType::getName).map(MultiInputDialog::escapeValue).collect(Collectors.joining("\u001f")) + "',N='Diesen Dokumenttyp immer verwenden',T='CH'");
            // An empty answer means the user cancelled, which aborts this element.
            if (dialog.isEmpty()) {
                return CANCELLED;
            }
            String[] splitted = dialog.split("\u001f");
            String documentTypeName = splitted[0];
            String rememberDocumentType = splitted[1];

            // Matching by name does not stop at the first hit, so if two types share a name the
            // last one in the map wins.
            for (Map.Entry<Integer, DocType> entry : docTypeMap.getMap().entrySet()) {
                if (entry.getValue().getName().equals(documentTypeName)) {
                    documentType = entry.getKey().toString();
                }
            }
            if (documentType.isEmpty()) {
                evaClient.getLogger().warning("Dokumenttyp \"" + documentTypeName + "\" konnte nicht gefunden werden; nutze stattdessen keinen");
                errors.add("Dokumenttyp \"" + documentTypeName + "\" konnte nicht gefunden werden; nutze stattdessen keinen");
                // -1 is used when the name is not found and is never stored as the default.
                documentType = "-1";
            }
            if (rememberDocumentType.equals("1") && !documentType.equals("-1")) {
                mapping.put(documentType, "meta", "Anlage", "default document type");
            }
        }
        // This check comes before the date fallback below, which needs at least one attachment for
        // max().get() to succeed.
        if (attachments.isEmpty()) {
            return new Result("Aus der Anlagendatei konnten keine Dokumentinformationen extrahiert werden");
        }
        if (creationDate == null) {
            // Falls back to the latest attachment creation time.
            creationDate = attachments.stream().map(Attachment::getCreationDate).max(LocalDateTime::compareTo).get();
            evaClient.getLogger().log(Level.WARNING, "Datum des Eintrags konnte nicht geparst werden; nutze stattdessen letztes Dateidatum: " + creationDate);
            errors.add("Datum des Eintrags konnte nicht geparst werden; nutze stattdessen letztes Dateidatum");
        }
        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        // Files are staged under ARCHIV/IMP below the path from getPathToEvaextEio, and that
        // directory is created on first use.
        Path attachmentDir = Paths.get(evaClient.getPathToEvaextEio()).resolve("ARCHIV/IMP");
        if (!Files.exists(attachmentDir)) {
            try {
                Files.createDirectories(attachmentDir);
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Verzeichnis konnte nicht angelegt werden: " + attachmentDir.toAbsolutePath(), ex);
                return new Result("Temporäres Anlagen-Verzeichnis konnte nicht angelegt werden");
            }
        }
        // Each element gets its own directory, named from AWSST_ and the element id as returned by
        // findAvailableFileName.
        Path contentDir = attachmentDir.resolve(util.Misc.findAvailableFileName(attachmentDir, "AWSST_" + id, true));
        // success is set only after INFO.TXT is in place. On every earlier return or exception,
        // the finally block deletes the partly built directory.
        boolean success = false;
        try {
            try {
                Files.createDirectories(contentDir);
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.WARNING, "Verzeichnis konnte nicht angelegt werden: " + contentDir.toAbsolutePath(), ex);
                return new Result("Temporäres Anlagen-Verzeichnis konnte nicht angelegt werden");
            }
            // All attachments go into one archive, 1.ZIP. If any file cannot be added, the whole
            // element fails.
            ZipFile zipFile = new ZipFile(contentDir.resolve("1.ZIP").toFile());
            for (int i = 0; i < attachments.size(); i++) {
                Attachment attachment = attachments.get(i);
                try {
                    zipFile.addFile(attachment.getPath().toFile());
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.WARNING, "Datei konnte nicht gezippt werden: " + attachment.getPath().toAbsolutePath(), ex);
                    return new Result("Datei konnte nicht gezippt werden");
                }
            }

            Path infoPath = contentDir.resolve("_INFO.TXT");
            // Uses Windows-1252 when the runtime supports it, otherwise ISO-8859-1.
            try (BufferedWriter bw = Files.newBufferedWriter(infoPath, Charset.isSupported("Cp1252") ? Charset.forName("Cp1252") : StandardCharsets.ISO_8859_1)) {
                // UCI and PNR are written back to back with no separator.
                bw.write("patNumber=" + evaClient.getUCI() + pnr + "\n");
                // docDate is written as yyyyMMdd, so the time part of creationDate is dropped.
                bw.write("docDate=" + DateTimeFormatter.BASIC_ISO_DATE.format(creationDate) + "\n");
                bw.write("docEntrys=" + "\n");
                // Line breaks become spaces and runs of spaces collapse to one, so the description
                // stays on a single line of the key=value file.
                bw.write("description=" + description.replace("\n", " ").replaceAll("  +", " ") + "\n");
                bw.write("docType=" + documentType + "\n");
                bw.write("sender=" + awsstSenderDBIndex);
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.WARNING, "Info-Datei konnte nicht geschrieben werden: " + infoPath.toAbsolutePath(), ex);
                return new Result("Info-Datei konnte nicht erzeugt werden");
            }

            // The file is written under a temporary name and then renamed, so INFO.TXT appears
            // only after all its lines are written.
            Path newInfoPath = infoPath.getParent().resolve("INFO.TXT");
            try {
                Files.move(infoPath, newInfoPath);
                success = true;
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.WARNING, "Info-Datei konnte nicht umbenannt werden: " + infoPath.toAbsolutePath() + " -> " + newInfoPath.toAbsolutePath(), ex);
                return new Result("Info-Datei konnte nicht umbenannt werden");
            }
        } finally {
            if (!success) {
                try {
                    FileUtils.deleteDirectory(contentDir.toFile());
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.WARNING, "Anlagenverzeichnis konnte nicht gelöscht werden: " + contentDir.toAbsolutePath(), ex);
                }
            }
        }
        return new Result();
    }

    /**
     * Holds one attachment's resolved path, title and creation time; all fields are final.
     */
    private static class Attachment {
        private final Path path;
        private final String title;
        private final LocalDateTime creationDate;

        public Attachment(Path path, LocalDateTime creationDate, String title) {
            this.path = path;
            this.creationDate = creationDate;
            this.title = title;
        }

        public Path getPath() {
            return path;
        }

        public LocalDateTime getCreationDate() {
            return creationDate;
        }

        public String getTitle() {
            return title;
        }
    }
}
