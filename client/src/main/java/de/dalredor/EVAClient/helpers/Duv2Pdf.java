/*
 * A command-line tool that copies a DALE-UV XML file into a local tmp folder and has
 * Dale2PdfInvoker write the standard, GKV or WBA PDF next to the copy. It then deletes the copy
 * and shows the result. The static block sets up file logging before main runs, and main's exits
 * all go through exit, which flushes and closes the log handlers. The PDF opens with the desktop's
 * default application where possible, and otherwise with a bundled viewer started as a separate
 * process.
 */
package de.dalredor.EVAClient.helpers;

import dguv.daleuv.report.client.Dale2PdfInvoker;
import dguv.daleuv.report.client.Dale2PdfInvokerFactory;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

/**
 * Anwendung zum Erzeugen einer DUV-PDF-Datei mittels DaleUv2Pdf.
 */
public class Duv2Pdf {

    /**
     * Taken at class load, so the runtime logged at the end includes the logger setup.
     */
    private static final long startTime = System.currentTimeMillis();
    private static final Logger logger;
    private static final boolean noStartFromIDE;

    static {
        // A code source ending in .jar means a packaged start. Otherwise console logging is added,
        // and stdout and stderr are left unchanged.
        noStartFromIDE = Duv2Pdf.class.getProtectionDomain().getCodeSource().getLocation().toString().toLowerCase().endsWith(
                ".jar"); // wenn .class: es wird aus einer IDE gestartet
        logger = Logger.getAnonymousLogger();

        // alle existierenden Handler entfernen
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            logger.removeHandler(handler);
        } //for
        // keine Weitergabe an die Parent-Handler
        logger.setUseParentHandlers(false);
        // Handler für FileLogging
        try {
            File logDirectory = new File("log");
            if (!logDirectory.exists() && !logDirectory.mkdirs()) {
                throw new FileNotFoundException("Das lokale Log-Verzeichnis konnte nicht erstellt werden");
            } //if
            // Rotates over up to 10 files of at most 1 MiB each, from Duv2Pdf.0.log to
            // Duv2Pdf.9.log, and appends to existing ones. A log directory that cannot be created
            // throws FileNotFoundException, which the IOException branch below catches.
            FileHandler logFileHandler = new FileHandler("log/Duv2Pdf.%g.log", 1024 * 1024, 10, true);
            logFileHandler.setLevel(Level.ALL);
            logFileHandler.setFormatter(new XMLFormatter());
            logger.addHandler(logFileHandler);
            if (!noStartFromIDE) {
                ConsoleHandler ch = new ConsoleHandler();
                ch.setLevel(Level.ALL);
                logger.addHandler(ch);
            } //if
        } catch (SecurityException | IOException ex) {
            logger.log(Level.WARNING, "Error adding FileHandler to logger", ex);
        }
        // Level ALL on the logger and its handlers lets every message through, including the
        // CONFIG entry written in main.
        logger.setLevel(Level.ALL);

        logger.info("Duv2Pdf Version " + Version.getVersion() + " wird gestartet");
    }

    /**
     * Main-Methode.
     * @param args args[0] Name der Duv-xml-Datei
     *             args[1] ""/'1' für Default, '2' für GKV, '3' für WBA
     *             args[2] '17', '19', '22'; Default 22
     */
    public static void main(String[] args) {
        File xmlFile = null;
        File pdfFile = null;
        Exception pdfEx = null;

        for (int i = 0; i < args.length; i++) {
            logger.log(Level.INFO, "Argument " + (i + 1) + ": " + args[i]);
        } //for

        try {
            // parameter pruefen
            File xmlFileSrc = null;
            // Only the first argument is required; a missing or unreadable file jumps to the catch
            // below.
            if (args.length > 0) {
                xmlFileSrc = new File(args[0]);
            } //if
            if (xmlFileSrc == null) {
                throw new IllegalArgumentException("Der Parameter 'xml-Datei' wurde nicht angegeben");
            } else if (!xmlFileSrc.canRead()) {
                throw new IOException("Die xml-Datei " + xmlFileSrc + " ist nicht vorhanden");
            } //if

            File tmpDir = new File("tmp");
            // Works on a copy in "tmp" under the working directory. An older copy is deleted
            // first, and FileUtils.copyFile creates the directory if needed and keeps the
            // modification date. The copy's name ends in ".xml" in lower case, e.g. "fall.XML" is
            // copied as "fall.xml", so the PDF names below, like DaleUv2Pdf's, differ from it.
            String xmlName = xmlFileSrc.getName();
            if (!xmlName.endsWith(".xml")) {
                xmlName = (xmlName.toLowerCase().endsWith(".xml") ? xmlName.substring(0, xmlName.length() - 4) : xmlName) + ".xml";
            } //if
            xmlFile = new File(tmpDir + File.separator + xmlName);
            // vorhandene Kopie loeschen
            if (xmlFile.exists() && !xmlFile.delete()) {
                throw new IOException("Die Datei " + xmlFile.getAbsolutePath() + " konnte nicht gelöscht werden");
            } //if

            try {
                logger.log(Level.INFO, "Die Datei " + xmlFileSrc.getAbsolutePath() + " wird kopiert nach " + tmpDir.getAbsolutePath());
                FileUtils.copyFile(xmlFileSrc, xmlFile, true);
            } catch (IOException ignore) {
                throw new IOException("Die Datei " + xmlFileSrc.getAbsolutePath() + " konnte nicht kopiert werden");
            } //try

            String typ = "1";
            // A missing type defaults to '1'; any value other than '2' or '3' also produces the
            // standard PDF.
            if (args.length > 1) {
                typ = args[1].trim();
            } //if

            String nTyp = "22";
            if (args.length > 2) {
                nTyp = args[2].trim();
            } //if
            // Accepts only 17, 19 or 22; any other value shows an error and ends the process with
            // status 1.
            if (!nTyp.equals("22") && !nTyp.equals("19") && !nTyp.equals("17")) {
                JOptionPane.showMessageDialog(
                        null,
                        "Fehler beim Erzeugen der DALE-UV-PDF-Datei:\n"
                                + "Die veraltete DALE-UV-Version " + nTyp
                                + " wird nicht mehr unterstüzt.",
                        "EVA Arbeitsplatz V2",
                        JOptionPane.ERROR_MESSAGE);
                exit(1);
            } //if

            logger.log(Level.INFO, "Verwende DaleUv2Pdf in Version " + nTyp);

            // The name follows the copy with .xml replaced, e.g. tmp/fall.xml with type 2 gives
            // tmp/fall_GKV.pdf; the success check further down looks for exactly this file.
            if (typ.equals("2")) {
                pdfFile = new File(tmpDir + File.separator + xmlFile.getName().replace(".xml", "_GKV.pdf"));
            } else if (typ.equals("3")) {
                pdfFile = new File(tmpDir + File.separator + xmlFile.getName().replace(".xml", "_WBA.pdf"));
            } else {
                pdfFile = new File(tmpDir + File.separator + xmlFile.getName().replace(".xml", ".pdf"));
            } //if
            // A PDF left from an earlier run is removed first, so its later existence proves this
            // run wrote it. If it cannot be deleted, it is treated as open elsewhere and the run
            // stops.
            if (pdfFile.exists() && !pdfFile.delete()) {
                logger.log(Level.INFO, "Die Datei " + pdfFile.getAbsolutePath() + " konnte nicht gelöscht werden");
                JOptionPane.showMessageDialog(
                        null,
                        "Fehler beim Erzeugen der DALE-UV-PDF-Datei:\n"
                                + "Die Datei " + pdfFile.getAbsolutePath() + " ist möglicherweise bereits geöffnet.",
                        "EVA Arbeitsplatz V2",
                        JOptionPane.ERROR_MESSAGE);
                exit(1);
            } //if

            // In a packaged start, System.out and System.err are replaced by print streams over
            // LoggerOutputStream instances, which get the logger, INFO level and a STDOUT or
            // STDERR prefix.
            if (noStartFromIDE) {
                // message from DaleUv2Pdf to log
                LoggerOutputStream los;
                los = new LoggerOutputStream(logger, Level.INFO, "STDOUT: ");
                System.setOut(new PrintStream(los, true));
                los = new LoggerOutputStream(logger, Level.INFO, "STDERR: ");
                System.setErr(new PrintStream(los, true));
                logger.log(Level.CONFIG, "STDOUT&STDERR in Logfile weitergeleitet");
            } //if
            // starte DaleUv2Pdf mit Angabe des Pfads zur xml-Datei, das
            // Arbeitsverzeichnis wird nicht geändert
            Dale2PdfInvoker pdfInvoker = Dale2PdfInvokerFactory.createDale2PdfInvoker();
            if (typ.equals("2")) {
                pdfInvoker.createPdfGkv(xmlFile.getAbsolutePath(), tmpDir.getAbsolutePath());
            } else if (typ.equals("3")) {
                pdfInvoker.createPdfWba(xmlFile.getAbsolutePath(), tmpDir.getAbsolutePath());
            } else {
                pdfInvoker.createPdf(xmlFile.getAbsolutePath(), tmpDir.getAbsolutePath());
            } //if
        } catch (Exception ex) {
            // Any failure, including the argument checks above, is logged and kept for the error
            // dialog, and the cleanup and output check below still run.
            logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            pdfEx = ex;
        } //try

        // xml-Datei wieder loeschen
        if (xmlFile != null && xmlFile.exists() && !xmlFile.delete()) {
            xmlFile.deleteOnExit();
        } //if

        // Success is judged by the PDF's existence, so a converter that returns without writing
        // the file is reported too; the exception message is appended when there is one.
        if (pdfFile == null || !pdfFile.exists()) {
            JOptionPane.showMessageDialog(
                    null,
                    "Fehler beim Erzeugen der DALE-UV-PDF-Datei"
                            + ((pdfEx != null) ? (":\n" + pdfEx.getLocalizedMessage()) : ""),
                    "EVA Arbeitsplatz V2",
                    JOptionPane.ERROR_MESSAGE);
            exit(1);
        } //if

        // Not tried on Linux. On success the process ends here; on failure the code falls through
        // to the bundled viewer.
        if (!System.getProperty("os.name").toLowerCase().contains("linux") && Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open(pdfFile);
                exit(0);
            } catch (IllegalArgumentException | IOException ex) {
                logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            }//try
        } //if

        LinkedList<String> parameters = new LinkedList<>();
        // Relative to the working directory; on Windows javaw is used, which runs without a
        // console window.
        String pathToJava = "jre" + File.separator + "evaclient" + File.separator + "bin" + File.separator + "java" + (System.getProperty("os.name").toLowerCase().contains("windows") ? "w" : "");

        parameters.add(pathToJava);
        parameters.add("-jar");
        parameters.add("evaclient_lib/icepdf-viewer.jar");
        parameters.add("-loadfile");
        parameters.add(pdfFile.getAbsolutePath());

        // The viewer runs as its own process and is not waited for, so it stays open after this
        // process exits below.
        ProcessBuilder pb = new ProcessBuilder(parameters.toArray(new String[0]));
        pb.directory(new File(System.getProperty("user.dir")));

        try {
            pb.start();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            JOptionPane.showMessageDialog(
                    null,
                    "Fehler beim Anzeigen der DALE-UV-PDF-Datei\n"
                    + pdfFile.getAbsolutePath(),
                    "EVA Arbeitsplatz V2",
                    JOptionPane.ERROR_MESSAGE);
        }

        logger.log(Level.INFO, "Laufzeit " + (System.currentTimeMillis() - startTime) + " ms");
        exit(0);
    }

    /**
     * Exit erzwingen.
     * @param   status      exit-Code.
     */
    @SuppressWarnings("PMD.DoNotUseThreads")
    public static void exit(int status) {
        // getHandlers returns an array, so removing handlers while looping is allowed. Flushing
        // and closing each one before System.exit writes buffered records, the XMLFormatter tail
        // and releases the FileHandler lock file.
        for (Handler handler : logger.getHandlers()) {
            if (handler != null) {
                handler.flush();
                logger.removeHandler(handler);
                handler.close();
                handler = null;
            }
        }
        System.exit(status);
    }
}  //class
