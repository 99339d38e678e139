package de.dalredor.EVAClient.evaarchiv;

import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.aspose.words.Document;
import com.aspose.words.LoadOptions;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AsposeLicenseInit;
import de.dalredor.EVAClient.helpers.EVAClientLockHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Bereitet die Datei, welche an EVA Archiv zum Einlesen weitergereicht werden soll vor
 */
public class ArchivHelper {


  /**
   * Bereitet die Datei, welche an EVA Archiv zum Einlesen weitergereicht werden soll vor
   *
   * @param evaClient EVAClient
   * @param cmd       Swicher
   * @param uci       UCI
   * @param patId     Patienten-ID
   * @param docId     Dokumenten-ID
   * @param ekd       EKD
   */
  public static void startEvaArchiv(EVAClientInterface evaClient, String cmd, String uci, String patId, String docId, String ekd) {
    Logger logger = evaClient.getLogger();
    EVAConnector evaConnector = evaClient.getEVAConnector();
    if (evaConnector == null) {
      logger.log(Level.WARNING, "Fehler beim Aufruf von EVA Archiv, keine Verbindung zur EVA Datenbank");
      return;
    }
    String username = "";

    // optional den Windows-Benutzernamen zur Identifikation der EVA Archiv Instanz verwenden
    if (Preferences.userRoot().node("/de/dalredor/evaarchiv")
        .getBoolean("use_username_for_identification", false)
        && !System.getProperty("user.name", "").isBlank()
        && System.getProperty("os.name").toLowerCase().contains("windows")) {
      // The lower-cased Windows user name becomes part of both the lock name and the listener name
      // below, so both must be built the same way EVA Archiv builds them.
      username = System.getProperty("user.name", "").toLowerCase();
    }

    // test, ob ein aktiver Lock von EVA Archiv existiert, d.h. EVA Archiv ist gestartet
    if (!EVAClientLockHelper.existsActiveLock(logger, "evaarchiv-" + (username.isBlank() ? "" : username + "-"))) {
      // EVA Archiv nicht gestartet, Befehlsdatei schreiben und ggf. EVA Archiv starten
      try {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
          logger.log(Level.FINE, "Schreibe evaarchivpat.cmd f\u00fcr EVA Archiv, Dokument-ID: " + docId);
          // The command file is written to the working directory with fields separated by "^" and
          // a trailing "^", e.g. "cmd^uci^patId^docId^ekd^".
          fos = new FileOutputStream("evaarchivpat.cmd");
          osw = new OutputStreamWriter(fos, "ISO-8859-1");
          osw.write(cmd + "^" + uci + "^" + patId + "^" + docId + "^" + ekd + "^");
        } catch (IOException e) {
          logger.log(Level.FINE, "Fehler beim Zugriff auf die Datei evaarchivpat.cmd", e);
          throw e;
        } finally {
          // Streams schließen
          if (osw != null) {
            // The writer is closed before the underlying stream so that its buffered characters
            // are flushed into the file.
            try {
              osw.close();
            } catch (IOException ignored) {
            }
          }
          if (fos != null) {
            try {
              fos.close();
            } catch (IOException ignored) {
            }
          }
        }
        // evaarchiv nur starten, wenn der Parameter AUTO_CALL_APPLICATION gesetzt ist
        if ("X".equals(evaConnector.executeCommand(
            "EVA",
            "W $G(^PRM(\"ARCHIV\",\"MISC\",\"AUTO_CALL_APPLICATION\"))").trim())) {

          // Dialog "EVA Archiv wird gestartet" anzeigen. Tatsächliche Task ist Start von evaarchiv.jar.
          JOptionPane pane = new JOptionPane(new Object[]{"EVA Archiv wird gestartet, bitte kurz warten ..."});
          // An empty panel as the only option leaves the dialog without buttons; it is closed only
          // from done().
          pane.setOptions(new Object[]{new JPanel()});
          pane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
          JDialog dialog = pane.createDialog(evaClient.getMainFrame(), "EVA Archiv");
          SwingWorker<Integer, Void> sw = new SwingWorker<>() {
            @Override
            protected Integer doInBackground() throws Exception {
              // Parameter für EVA Archiv

              String evaArchivParameter = evaConnector.executeCommand(evaClient.getUCI(), "W $" +
                  "G(^PRM(\"DEVVT\"," + evaClient.getEIO() + "," + "\"ARCHIV\",\"PARAM\"))").trim();
              String javaBinary = System.getProperty("os.name").toLowerCase().contains("windows") ? "javaw.exe" : "java";
              ArrayList<String> parameter = new ArrayList<>(3);
              // The Java runtime and evaarchiv.jar are resolved relative to the working directory.
              parameter.add("jre" + File.separator + "evaclient" + File.separator + "bin" + File.separator + javaBinary);
              parameter.add("-jar");
              parameter.add("evaarchiv.jar");
              // The parameter string is split at single spaces; an empty value adds one empty
              // argument.
              for (String arg : evaArchivParameter.split(" ")) {
                parameter.add(arg);
              }
              ProcessBuilder processBuilder = new ProcessBuilder(parameter);
              StringBuilder arguments = new StringBuilder();
              for (String arg : parameter) {
                arguments.append(arg).append(" ");
              }
              logger.log(Level.FINE, "Starte EVA Archiv: " + arguments.toString().trim());
              processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
              processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
              Process process = processBuilder.start();
              Thread.sleep(1000);
              // Returns after the short pause, so the dialog closes while EVA Archiv keeps running;
              // the exit code is not checked.
              return process.isAlive() ? 0 : process.exitValue();
            }

            @Override
            protected void done() {
              Exception ex = null;
              try {
                get(5, TimeUnit.SECONDS);
              } catch (InterruptedException x) {
                // interrupted, irgendwas ist schief gelaufen
              } catch (ExecutionException | TimeoutException exception) {
                // bei Exception wird evaarchiv nicht gestartet
                ex = exception;
              } finally {
                dialog.setVisible(false);
                dialog.dispose();

                // Fehlermeldung ausgeben, wenn evaarchiv nicht gestartet wurde
                if (ex != null) {
                  String message = "EVA Archiv konnte nicht gestartet werden.";
                  logger.log(Level.WARNING, message, ex);
                  JOptionPane.showMessageDialog(evaClient.getMainFrame(), message, "EVA Archiv", JOptionPane.ERROR_MESSAGE);
                }
              }
            }
          };
          // The worker must be started before the dialog is shown, because a modal dialog blocks
          // this thread until done() hides it.
          sw.execute();
          dialog.setVisible(true);
        }
      } catch (RemoteException e) {
        logger.log(Level.WARNING, "Fehler beim Aufruf von EVA Archiv", e);
      } catch (MumpsExecuteException | IOException e) {
        logger.log(Level.WARNING, "Fehler beim Aufruf von EVA Archiv", e);
      }
    } else {
      // evaarchiv bereits gestartet
      try {
        // ARCHIV with patient ID "0" only brings the running EVA Archiv to the front and passes
        // nothing but the EKD.
        if (Objects.equals(cmd, "ARCHIV") && Objects.equals(patId, "0")) {
          cmd = "ARCHIV_TO_FRONT^^^^" + ekd + "^";
        } else {
          // Format: cmd^UCI^Patienten-ID^Dokument-ID^EKD^
          cmd = cmd + "^" + uci + "^" + patId + "^" + docId + "^" + ekd + "^";
        }

        // senden an Listener EVAArchiv-EIO-USERNAME.* oder EVAArchiv-EIO.*
        String listener = "EVAArchiv-" + evaClient.getEIO() + (username.isBlank() ? "" : "-" + username) + ".*";
        logger.log(Level.FINE, "Sende Befehl '" + cmd + "' an " + listener);
        evaConnector.sendCommandToListener(listener, cmd);
      } catch (RemoteException e) {
        logger.log(Level.WARNING, "Fehler beim Aufruf von EVA Archiv", e);
      }
    }

    // unter Linux das Hauptfenster in den Hintergrund legen
    if (System.getProperty("os.name").toLowerCase().contains("linux")) {
      // toBack runs later on the event thread, after the dialog and the command handling above.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          evaClient.getMainFrame().toBack();
        }
      });
    }
  }

  /**
   * Erzeugt das Archivfile
   *
   * @param importFiles          Liste der Dateien
   * @param pathToEvaextToArchiv Pfad zum Verzeichnis für das Archiv
   * @param eio                  EIO
   * @param logger               Logger
   * @return erzeugtes Archivfile
   */
  static File makeArchiveFile(List<File> importFiles, String pathToEvaextToArchiv, String eio, Logger logger) {
    // Entries go into ARCHIV/TMP below the given path; the name is the EIO, an underscore and a
    // millisecond timestamp, e.g. "12_1700000000000.zip".
    File archiveFile = getArchiveFile(pathToEvaextToArchiv + "/ARCHIV/TMP/" + eio + "_");
    if (archiveFile == null) {
      logger.log(Level.SEVERE, "Die Archivdatei konnte nicht erstellt werden, Verzeichnis:", pathToEvaextToArchiv + "/ARCHIV/TMP/");
      return null;
    }

    RandomAccessFile raf = null;
    FileOutputStream fos = null;
    ZipOutputStream zos = null;
    boolean failed = false;
    try {
      fos = new FileOutputStream(archiveFile);
      zos = new ZipOutputStream(fos);
      ZipEntry ze;
      int entryId = 0;
      byte[] buffer = new byte[8192];
      int len;

      for (File file : importFiles) {


        raf = new RandomAccessFile(file, "r");

        entryId++;

        // Entries are numbered by list position and keep only the upper-cased extension, e.g. the
        // second file "scan.tif" becomes "2.TIF", so the list order decides the numbering and the
        // original names are not stored. An empty list gives a ZIP with no entries.
        ze = new ZipEntry(entryId + "." + FilenameUtils.getExtension(file.getName()).toUpperCase());
        zos.putNextEntry(ze);
        while ((len = raf.read(buffer)) != -1) {
          zos.write(buffer, 0, len);
        }
        zos.closeEntry();

        try {
          raf.close();
        } catch (IOException e) {
          logger.warning(e.getLocalizedMessage());
        }

      }

    } catch (IOException e) {
      logger.warning(e.getLocalizedMessage());
      failed = true;
    } finally {
      // The ZIP stream is closed before the file stream so that it can write its trailing
      // directory into the still open file.
      if (zos != null) {
        try {
          zos.close();
        } catch (IOException e) {
          logger.warning(e.getLocalizedMessage());
          failed = true;
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          logger.warning(e.getLocalizedMessage());
          failed = true;
        }
      }
      // Only reached with an open file when reading or writing failed midway; otherwise that file
      // was already closed above.
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException e) {
          logger.warning(e.getLocalizedMessage());
        }
      }
    }
    if (failed) {
      archiveFile.delete();
      return null;
    }
    return archiveFile;
  }

  /**
   * Ermittelt einen noch nicht vorhandenen Namen für die Archivdatei. Maximal 10 Versuche.
   *
   * @param filePrefix Prefix für die Datei
   * @return die Archivdatei oder null, wenn kein freier Name gefunden wurde
   */
  static File getArchiveFile(String filePrefix) {
    int i = 0;
    File archiveFile;
    // Names come from the clock plus the try counter, so tries within the same millisecond give
    // different candidates; null is returned once the counter passes 9.
    do {
      archiveFile = new File(filePrefix + (System.currentTimeMillis() + i) + ".zip");
    } while (++i < 10 && archiveFile.exists());

    if (i > 9) {
      archiveFile = null;
    }
    return archiveFile;
  }

  /**
   * Ermittelt die Anzahl an Seiten bzw. die Anzahl der Bilder in einer Datei.
   * Unterstützt im Moment PDF-Dateien, Microsoft-Word Dokumente, XML, HTM, Mail-Nachrichten und Bild-Dateien, die von Java ImageIO unterstützt werden.
   *
   * @param fileName Dateiname
   * @param runner   handelt es sich um einen SwingWorker, dann wird bei jedem Bild geprüft, ob er abgebrochen wurde
   * @param logger   Logger
   * @return Anzahl Seiten oder Bilder
   */
  static int getNumPages(String fileName, SwingWorker runner, Logger logger) throws Exception {
    int numPages = 0;
    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName))) {
      // Relies on available() for a freshly opened file as a size check; an empty file counts as 0
      // pages.
      int numBytes = bis.available();
      if (numBytes < 1) {
        logger.warning("Leere Datei " + fileName);
        return numPages;
      }
      String fileExtension = FilenameUtils.getExtension(fileName).toUpperCase();
      // The extension is checked with contains, so "DOCX" falls under DOC and "HTML" under HTM;
      // every extension not listed here is tried as an image.
      if (fileExtension.contains("PDF")) {// PDF files
        try (PDDocument pdfDocument = Loader.loadPDF(new RandomAccessReadBuffer(bis))) {
          return pdfDocument.getNumberOfPages();
        }
      } else if (fileExtension.contains("DOC")
          || fileExtension.contains("RTF")
          || fileExtension.contains("HTM")
          || fileExtension.contains("MHT")
          || fileExtension.contains("TXT")
          || fileExtension.contains("XML")) {// DOCs

        AsposeLicenseInit.words(logger);
        return new Document(bis).getPageCount();
      } else if (fileExtension.contains("EML")
          || fileExtension.contains("MSG")) {// Mails

        AsposeLicenseInit.words(logger);
        AsposeLicenseInit.email(logger);
        // The mail is turned into MHTML in memory and then paged by Aspose Words, so both licenses
        // are initialised first.
        try (MailMessage mailMessage = MailMessage.load(bis)) {
          ByteArrayOutputStream emlStream = new ByteArrayOutputStream();
          mailMessage.save(emlStream, SaveOptions.getDefaultMhtml());
          mailMessage.dispose();

          // die als MHTML gespeicherte Mail mit Aspose Words laden
          LoadOptions loadOptions = new LoadOptions();
          loadOptions.setLoadFormat(51);

          return new Document(new ByteArrayInputStream(emlStream.toByteArray()), loadOptions).getPageCount();
        }
      } else {
        // image file
        try (ImageInputStream iis = ImageIO.createImageInputStream(bis)) {
          if (iis == null) {
            logger.warning("Kein Imagereader f\u00fcr die Datei " + fileName);
            return numPages;
          }
          Iterator iReaders = ImageIO.getImageReaders(iis);
          if (!iReaders.hasNext()) {
            logger.warning("Kein Imagereader f\u00fcr die Datei " + fileName);
            return numPages;
          }
          ImageReader imageReader = (ImageReader) iReaders.next();
          try {
            // Seeking forward only and ignoring metadata keep the reader from buffering the whole
            // file.
            imageReader.setInput(iis, false, true);
            // workaround: use getWidth and getHeight, when either <1 or an exception occurs then last image reached
            int np = imageReader.getNumImages(true);
            // Each image is checked for the SwingWorker being cancelled; a cancelled run returns
            // the count reached so far.
            for (int i = 0; i < np && (runner == null || !runner.isCancelled()); i++) {
              try {
                if (imageReader.getWidth(i) < 1 || imageReader.getHeight(i) < 1) {
                  break;
                }
              } catch (IOException | IndexOutOfBoundsException ioe) {
                break;
              }
              numPages++;
            }
          } finally {
            imageReader.removeAllIIOReadProgressListeners();
            imageReader.dispose();
          }
        }
      }
    } catch (Exception e) {
      // Every failure is only logged, so callers get 0, or the partial image count, instead of an
      // exception.
      logger.warning(e.getMessage());
    }
    return numPages;
  }

}
