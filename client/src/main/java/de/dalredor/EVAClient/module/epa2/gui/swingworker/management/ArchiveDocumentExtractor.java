/*
 * Fetches each given archive document's ZIP file from the server in the background, unpacks it
 * into its own fresh temporary directory and collects the paths of the extracted entries per
 * document. Each document goes through four steps: create the temp directory, download, write the
 * ZIP and extract it. A failing step records a user-facing reason in errorMessages and moves on to
 * the next document, while a success stores the listing in paths. Progress goes out as "PROGRESS"
 * property events, and done() publishes paths as "RESULT". Afterwards showErrorDialog reads
 * errorMessages.
 */
package de.dalredor.EVAClient.module.epa2.gui.swingworker.management;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Bezieht EVA Archiv-Dokumente vom Server, extrahiert sie ins Temporärverzeichnis des Systems, listet die Pfade und gibt diese in einer HashMap zurück.
 */
public class ArchiveDocumentExtractor extends SwingWorker<Void, Void> {
   private final EVAClientInterface evaClient;
   private final List<Document> archiveDocuments;
   /**
    * Holds one fixed German reason per failed document, keyed by the document; showErrorDialog
    * reads it.
    */
   private final HashMap<Document, String> errorMessages = new HashMap<>();
   /**
    * Holds, per successfully extracted document, the entries directly inside its content
    * directory; subdirectories appear as single paths and are not walked.
    */
   private final HashMap<Document, ArrayList<java.nio.file.Path>> paths = new HashMap<>();
   
   /**
    * The list is kept as passed, not copied, so it is the list this worker iterates when it runs.
    */
   public ArchiveDocumentExtractor(EVAClientInterface evaClient, List<Document> archiveDocument) {
      super();
      
      this.evaClient = evaClient;
      this.archiveDocuments = archiveDocument;
   }

   @Override
   protected Void doInBackground() throws Exception {
      // Only successful documents advance progress, so with 4 documents and one failure the events
      // read 25, 50 and 75 and never reach 100. An empty list gives an infinite increment, but the
      // loop then never uses it.
      double progress = 0, progressIncrement = 100.0 / archiveDocuments.size();
      
      // Bei nur einer zu exportierenden Datei die Fortschrittsanzeige auf eins setzen
      if(archiveDocuments.size() == 1) firePropertyChange("PROGRESS", null, 1);
      
      // Stoppuhr starten
      long start = System.currentTimeMillis();
      
      for(Document archiveDocument: archiveDocuments) {
         evaClient.getLogger().finer("Extrahiere EVA Archiv-Dokument "+archiveDocument.getDBIndex()+"...");
         
         Path tempDir;
         try {
            // A separate directory per document keeps ZIPs or extracted entries with equal names
            // from different documents apart.
            tempDir = Files.createTempDirectory("");
         } catch (IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "Temporäres Verzeichnis konnte nicht erzeugt werden", ex);
            errorMessages.put(archiveDocument, "Aufgrund eines Dateifehlers konnte kein temporäres Verzeichnis angelegt werden");
            continue;
         }
         
         // Archive files sit in buckets of 1000 database indices, so for example index 12345
         // resolves to the server archive path plus "/12/" plus the archive file name.
         String pathToZip = evaClient.getEVAConnector().getEVADirect().getPathToEvaarcOnServer()+"/"+(archiveDocument.getDBIndex()/1000)+"/"+archiveDocument.getArchiveFile();
         byte[] buffer;
         try {
            // The whole ZIP is held in memory as a byte array before being written to disk.
            buffer = evaClient.getEVAConnector().getEVADirect().getSmallFileFromServer(pathToZip);
         } catch (IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "EVA Archiv-Datei zu Datenbankindex "+archiveDocument.getDBIndex()+" konnte nicht bezogen werden", ex);
            errorMessages.put(archiveDocument, "Aufgrund eines Netzwerkfehlers konnte die ZIP-Datei des EVA Archivs nicht vom Server bezogen werden");
            continue;
         }
         
         File zippedFile = tempDir.resolve(archiveDocument.getArchiveFile()).toFile();
         try {
            FileUtils.copyInputStreamToFile(new ByteArrayInputStream(buffer), zippedFile);
         } catch (IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "ZIP-Datei konnte nicht erzeugt werden", ex);
            errorMessages.put(archiveDocument, "Aufgrund eines Fehlers der Datei-Eingabe/-Ausgabe-Streams konnte die ZIP-Datei des EVA Archivs nicht kopiert werden");
            continue;
         }
         
         Path contentDir;
         try {
            // Extracting into a "content" subdirectory keeps the downloaded ZIP itself out of the
            // listing below. Creating this directory cannot clash, because the temp directory is
            // new.
            contentDir = Files.createDirectory(tempDir.resolve("content"));
            new ZipFile(zippedFile).extractAll(contentDir.toAbsolutePath().toString());
         } catch (IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "ZIP-Datei konnte nicht extrahiert werden: "+zippedFile.getAbsolutePath(), ex);
            errorMessages.put(archiveDocument, "Die ZIP-Datei des EVA Archivs konnte nicht entpackt werden");
            continue;
         }
         
         ArrayList<java.nio.file.Path> filePaths = new ArrayList<> ();
         // listFiles returns null when the directory cannot be read, which is reported as an error
         // instead of an empty result.
         File[] files = contentDir.toFile().listFiles();
         if(files != null) {
            filePaths.addAll(Arrays.stream(files).map(File::toPath).collect(Collectors.toList()));
            paths.put(archiveDocument, filePaths);
            firePropertyChange("PROGRESS", null, (int)(progress += progressIncrement));
         } else {
            evaClient.getLogger().log(Level.WARNING, "Dateien in Verzeichnis konnten nicht gelistet werden: "+contentDir.toAbsolutePath());
            errorMessages.put(archiveDocument, "Extrahierte Dateien konnten nicht gelistet werden");
         }
      }
      
      long duration = System.currentTimeMillis()-start;
      
      evaClient.getLogger().fine((paths.size() == 1? "EVA Archiv-Dokument "+archiveDocuments.get(0).getDBIndex(): paths.size()+"EVA Archiv-Dokumente")+""+duration+" ms extrahiert");
      
      return null;
   }
   
   /**
    * Runs on the event dispatch thread after doInBackground. Errors are not part of this event, so
    * callers check them separately.
    */
   @Override
   protected void done() {
      // Das Ergebnis an die Listener senden. Es ist null, wenn die Aktion abgebrochen oder kein Dokument extrahiert wurde
      firePropertyChange("RESULT", null, isCancelled() || paths.isEmpty()? null: paths);
   }
   
   /**
    * Uses the client's main frame as the dialog parent.
    */
   public void showErrorDialog() {
      this.showErrorDialog(evaClient.getMainFrame());
   }
   
   /**
    * Zeigt die aufgetretenen Fehler in einem Dialogfenster an, sofern die Aktion nicht abgebrochen wurde.
    * @param parent übergeordnete Komponente des Dialogfensters
    */
   public void showErrorDialog(Component parent) {
      // Unnötige Dialogfenster vermeiden
      if(isCancelled()) return;
      
      // The single-document branch takes the first recorded message, so it expects at least one
      // error to exist. With several documents the header says "teilweise" when fewer errors than
      // documents were recorded, for example 1 of 3. Descriptions are HTML-escaped and the fixed
      // reason texts are inserted as they are.
      if(archiveDocuments.size() == 1) {
         EvaOkDialog.getInstance(evaClient).showDialog(parent, null, 2, "Fehler beim Archiv-Dokumentexport", "Dokument konnte nicht exportiert werden", "<html>Das Dokument \""+StringEscapeUtils.escapeHtml4(archiveDocuments.get(0).getDescription())+"\" konnte nicht exportiert werden:<br><br>"+errorMessages.values().iterator().next()+".</html>");
      } else {
         EvaOkDialog.getInstance(evaClient).showDialog(parent, null, 2, "Fehler beim Archiv-Dokumentenexport", "Export "+(errorMessages.size() < archiveDocuments.size()? "teilweise ": "")+"fehlgeschlagen", "<html>Beim Export der Dokumente "+(errorMessages.size() == 1? "ist folgender": "sind folgende")+" Fehler aufgetreten"+":<br><br><ul><li>"+String.join("", errorMessages.entrySet().stream().map((entry) -> "\""+StringEscapeUtils.escapeHtml4(entry.getKey().getDescription())+""+entry.getKey().getDBIndex()+"): "+entry.getValue()).collect(Collectors.toList()))+"</li></ul><br>Bitte versuchen Sie es später erneut.</html>");
      }
   }
}
