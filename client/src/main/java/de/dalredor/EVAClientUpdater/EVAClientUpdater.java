/*
 * Brings a local installation up to date from an RMI update server and then starts the client jar.
 * main gets the server address, install directory and Java binary, opens a progress window and
 * looks up the server object. It then asks the server for name-to-MD5 pairs, hashes local copies
 * in parallel and downloads each differing file into a temporary part file. Each download is
 * checked and swapped in behind a .bak backup. It also deletes a fixed list of obsolete files and
 * re-extracts the platform JRE archive when its checksum changed. The version file is applied
 * last. The window's close handler sets a volatile cancel flag that the download and retry loops
 * poll, and connect must succeed before any method that reads evaUpdater.
 */
package de.dalredor.EVAClientUpdater;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAUpdaterServerInterface;
import de.dalredor.EVAClient.connection.IPAdressRMIClientSocketFactory;
import de.dalredor.EVAClient.helpers.LoggerOutputStream;
import de.dalredor.EVAJavaCouplingInterface.UpdaterHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;

public class EVAClientUpdater {
	/**
	 * Read buffer for MD5 hashing: 1024 * 1024 = 1,048,576 bytes. Each hashing thread and each
	 * checksum call allocates its own array of this size, so no read state is shared.
	 */
	private static final int bufferSize = 1024 * 1024;
	private static final Logger logger = Logger.getLogger("EVAClientUpdater");
	private String serverIP;
	private String localFilesDir;
	private JFrame frame;
	private JLabel statusLabel;
	private JProgressBar filesProgressBar;
	/**
	 * Written by the window listener on the Swing event thread and read by the thread running
	 * main, so volatile makes the change visible without locking.
	 */
	private volatile boolean updateCancelled;
	private EVAUpdaterServerInterface evaUpdater;
	/**
	 * Created in updateFiles and used by updateFile for per-file progress, so updateFile may only
	 * run after updateFiles has set it.
	 */
	private ProgressListener progressListener;
	/**
	 * Random hex suffix that keeps this run's temporary download names distinct, e.g.
	 * "a.jar.part-1f3c9a0b" when nextInt yields 0x1f3c9a0b.
	 */
	private String partX;
	/**
	 * Reference time for the 10 s window in which close requests are ignored and for the 5 s grace
	 * period before red warnings appear.
	 */
	private long startTime;
	/**
	 * Started in the constructor and stopped in clean; its initAndStart fails while another
	 * updater instance runs.
	 */
	private ProcessStatusUpdater psu;
	/**
	 * Relative paths, resolved against the working directory by deleteOldFiles. The same list is
	 * matched exactly and case-sensitively against server keys, so a listed file is never
	 * downloaded.
	 */
	private static final LinkedList<String> oldFiles;
	//Grace-Time after which warnings are shown in the status text (ms)
	private static final long graceTimeBeforeWarning = 5000L;
	/**
	 * Location of the running classes; it decides below whether the program runs from a packaged
	 * jar.
	 */
	private static final URL codeSourceLocation = EVAClientUpdater.class.getProtectionDomain().getCodeSource().getLocation();
	/**
	 * True when the code source is not a .jar, e.g. a classes directory. It enables console
	 * logging and level ALL, and it stops main from launching the client.
	 */
	private static final boolean startFromIDE = !codeSourceLocation.toString().toLowerCase().endsWith(".jar"); 
	
	static {
		oldFiles = new LinkedList<String>();
		oldFiles.add("evafw.exe");
		oldFiles.add("idcffpwzfr.exe");
		oldFiles.add("evafw.tgz");
		oldFiles.add("JWPRINT1.EXE");
		oldFiles.add("JWPRINT2.EXE");
		oldFiles.add("DUVPRUEF.exe");
		oldFiles.add("WelveDor.jar");
		oldFiles.add("abasoftLogger_lib/miglayout-3.7.3.1.jar");
		oldFiles.add("abasoftLogger_lib/miglayout-3.7.3.1-swing.jar");
		oldFiles.add("abasoftLogger_lib/miglayout-4.0.jar");
		oldFiles.add("abasoftLogger_lib/mailapi.jar");
		oldFiles.add("abasoftLogger_lib/javax.mail.jar");
		oldFiles.add("abasoftLogger_lib/javax.mail-1.6.1.jar");
		oldFiles.add("abasoftLogger_lib/jakarta.mail-1.6.4.jar");
		oldFiles.add("abasoftLogger_lib/jakarta.mail-1.6.5.jar");
		oldFiles.add("abasoftLogger_lib/jakarta.mail-1.6.6.jar");
		oldFiles.add("abasoftLogger_lib/dsn-1.6.6.jar");
		oldFiles.add("abasoftLogger_lib/smtp.jar");
		oldFiles.add("abasoftLogger_lib/swingx-1.6.5.jar");
		oldFiles.add("abasoftLogger_lib/commons-text-1.9.jar");
		oldFiles.add("abasoftLogger_lib/commons-lang3-3.13.0.jar");
		oldFiles.add("abasoftLogger_lib/commons-lang3-3.14.0.jar");
		oldFiles.add("abasoftLogger_lib/commons-text-1.10.0.jar");
		oldFiles.add("abasoftLogger_lib/commons-text-1.11.0.jar");
		oldFiles.add("evaclient_dll/win32/EVATAPI.dll");
		oldFiles.add("evaclient_dll/win32/rxtxParallel.dll");
		oldFiles.add("evaclient_dll/win32/rxtxSerial.dll");
		oldFiles.add("evaclient_dll/win64/rxtxParallel.dll");
		oldFiles.add("evaclient_dll/win64/rxtxSerial.dll");
		oldFiles.add("evaclient_lib/aspose-words-16.2.0-jdk16.jar");
		oldFiles.add("evaclient_lib/aspose-words-16.5.0-jdk16.jar");
		oldFiles.add("evaclient_lib/aspose-words-17.1.0-jdk16.jar");
		oldFiles.add("evaclient_lib/aspose-words-25.11.jar");
		oldFiles.add("evaclient_lib/beansbinding-1.2.1.jar");
		oldFiles.add("evaclient_lib/bcmail-jdk14-138.jar");
		oldFiles.add("evaclient_lib/bctsp-jdk14-138.jar");
		oldFiles.add("evaclient_lib/bcpkix-jdk15on-154.jar");
		oldFiles.add("evaclient_lib/bcpkix-jdk15on.jar");
		oldFiles.add("evaclient_lib/bcpkix-jdk15on-169.jar");
		oldFiles.add("evaclient_lib/bcpkix-jdk18on-171.jar");
		oldFiles.add("evaclient_lib/bcpkix-lts8on-2.73.7.jar");
		oldFiles.add("evaclient_lib/bcprov-jdk14-138.jar");
		oldFiles.add("evaclient_lib/bcprov-jdk15on.jar");
		oldFiles.add("evaclient_lib/bcprov-jdk15on-154.jar");
		oldFiles.add("evaclient_lib/bcprov-jdk15on-1.69.jar");
		oldFiles.add("evaclient_lib/bcprov-jdk18on-171.jar");
		oldFiles.add("evaclient_lib/bcprov-lts8on-2.73.7.jar");
		oldFiles.add("evaclient_lib/bcprov-ext-jdk15on-154.jar");
		oldFiles.add("evaclient_lib/bctls-lts8on-2.73.7.jar");
		oldFiles.add("evaclient_lib/bcutil-jdk15on-169.jar");
		oldFiles.add("evaclient_lib/bcutil-jdk15on-169.jar");
		oldFiles.add("evaclient_lib/bcutil-jdk18on-171.jar");
		oldFiles.add("evaclient_lib/bcutil-lts8on-2.73.7.jar");
		oldFiles.add("evaclient_lib/jsch-0.1.44.jar");
		oldFiles.add("evaclient_lib/jsch-0.1.45.jar");
		oldFiles.add("evaclient_lib/jsch-0.1.50.jar");
		oldFiles.add("evaclient_lib/jsch-0.1.51.jar");
		oldFiles.add("evaclient_lib/jsch-0.1.52.jar");
		oldFiles.add("evaclient_lib/jsch-0.1.54.jar");
		oldFiles.add("evaclient_lib/jzlib-1.1.0.jar");
		oldFiles.add("evaclient_lib/jzlib-1.1.2.jar");
		oldFiles.add("evaclient_lib/jzlib-1.1.3.jar");
		oldFiles.add("evaclient_lib/rmiio-2.0.2.jar");
		oldFiles.add("evaclient_lib/rmiio-2.0.3.jar");
		oldFiles.add("evaclient_lib/miglayout-3.7.3.1.jar");
		oldFiles.add("evaclient_lib/miglayout-3.7.3.1-swing.jar");
		oldFiles.add("evaclient_lib/miglayout-3.7.3.1-javadoc.jar");
		oldFiles.add("evaclient_lib/miglayout-3.7.4-swing.jar");
		oldFiles.add("evaclient_lib/cling-core-1.0.jar");
		oldFiles.add("evaclient_lib/cling-core-1.0.5.jar");
		oldFiles.add("evaclient_lib/cling-core-2.0.1.jar");
		oldFiles.add("evaclient_lib/cling-core-2.1.2.jar");
		oldFiles.add("evaclient_lib/seamless-http-1.1.0.jar");
		oldFiles.add("evaclient_lib/seamless-http-1.1.2.jar");
		oldFiles.add("evaclient_lib/seamless-util-1.1.0.jar");
		oldFiles.add("evaclient_lib/seamless-util-1.1.2.jar");
		oldFiles.add("evaclient_lib/seamless-xml-1.1.0.jar");
		oldFiles.add("evaclient_lib/seamless-xml-1.1.2.jar");
		oldFiles.add("evaclient_lib/componentpack-all.jar");
		oldFiles.add("evaclient_lib/commons-io-2.4.jar");
		oldFiles.add("evaclient_lib/commons-io-2.5.jar");
		oldFiles.add("evaclient_lib/commons-io-2.6.jar");
		oldFiles.add("evaclient_lib/commons-io-2.8.0.jar");
		oldFiles.add("evaclient_lib/commons-io-2.11.0.jar");
		oldFiles.add("evaclient_lib/commons-io-2.13.0.jar");
		oldFiles.add("evaclient_lib/commons-lang3-3.4.jar");
		oldFiles.add("evaclient_lib/commons-lang3-3.5.jar");
		oldFiles.add("evaclient_lib/commons-lang3-3.10.jar");
		oldFiles.add("evaclient_lib/commons-lang3-3.12.0.jar");
		oldFiles.add("evaclient_lib/commons-lang3-3.13.0.jar");
		oldFiles.add("evaclient_lib/commons-logging-1.1.1.jar");
		oldFiles.add("evaclient_lib/commons-logging-1.1.3.jar");
		oldFiles.add("evaclient_lib/commons-logging-1.2.jar");
		oldFiles.add("evaclient_lib/commons-text-1.9.jar");
		oldFiles.add("evaclient_lib/commons-text-1.10.jar");
		oldFiles.add("evaclient_lib/itext.jar");
		oldFiles.add("evaclient_lib/jcommon-1.0.16.jar");
		oldFiles.add("evaclient_lib/jcommon-1.0.18.jar");
		oldFiles.add("evaclient_lib/jcommon-1.0.21.jar");
		oldFiles.add("evaclient_lib/jcommon-1.0.22.jar");
		oldFiles.add("evaclient_lib/jcommon-1.0.23.jar");
		oldFiles.add("evaclient_lib/jfreechart-1.0.13.jar");
		oldFiles.add("evaclient_lib/jfreechart-1.0.15.jar");
		oldFiles.add("evaclient_lib/jfreechart-1.0.17.jar");
		oldFiles.add("evaclient_lib/jfreechart-1.0.19.jar");
		oldFiles.add("evaclient_lib/swingx-1.6.2.jar");
		oldFiles.add("evaclient_lib/swingx-core-1.6.2.jar");
		oldFiles.add("evaclient_lib/swingx-1.6.4.jar");
		oldFiles.add("evaclient_lib/swingx-core-1.6.4.jar");
		oldFiles.add("evaclient_lib/swingx-1.6.5.jar");
		oldFiles.add("evaclient_lib/swingx-mavensupport-1.6.5-1.jar");
		oldFiles.add("evaclient_lib/jcalendar-1.3.3.jar");
		oldFiles.add("evaclient_lib/jcalendar-1.4.1.jar");
		oldFiles.add("evaclient_lib/teleal-common-1.0.10.jar");
		oldFiles.add("evaclient_lib/teleal-common-1.0.11.jar");
		oldFiles.add("evaclient_lib/teleal-common-1.0.13.jar");
		oldFiles.add("evaclient_lib/dsn-1.5.4.jar");
		oldFiles.add("evaclient_lib/dsn-1.5.5.jar");
		oldFiles.add("evaclient_lib/dsn-1.5.6.jar");
		oldFiles.add("evaclient_lib/dsn-1.6.1.jar");
		oldFiles.add("evaclient_lib/dsn-1.6.4.jar");
		oldFiles.add("evaclient_lib/dsn-1.6.6.jar");
		oldFiles.add("evaclient_lib/mailapi.jar");
		oldFiles.add("evaclient_lib/javax.mail.jar");
		oldFiles.add("evaclient_lib/javax.mail-1.5.2.jar");
		oldFiles.add("evaclient_lib/javax.mail-1.6.1.jar");
		oldFiles.add("evaclient_lib/jakarta.mail-1.6.4.jar");
		oldFiles.add("evaclient_lib/jakarta.mail-1.6.5.jar");
		oldFiles.add("evaclient_lib/jakarta.mail-1.6.6.jar");
		oldFiles.add("evaclient_lib/smtp.jar");
		oldFiles.add("evaclient_lib/jide-oss-3.5.15.jar");
		oldFiles.add("evaclient_lib/pdf-renderer.jar");
		oldFiles.add("evaclient_lib/pdf-renderer-1.0.5.jar");
		oldFiles.add("evaclient_lib/dom4j-1.6.1.jar");
		oldFiles.add("evaclient_lib/dom4j-2.1.0.jar");
		oldFiles.add("evaclient_lib/dom4j-2.1.1.jar");
		oldFiles.add("evaclient_lib/genson-1.4.jar");
		oldFiles.add("evaclient_lib/jaxen-1.1.6.jar");
		oldFiles.add("evaclient_lib/slf4j-api-1.7.2.jar");
		oldFiles.add("evaclient_lib/slf4j-api-1.7.25.jar");
		oldFiles.add("evaclient_lib/slf4j-api-1.7.36.jar");
		oldFiles.add("evaclient_lib/slf4j-jdk14-1.7.2.jar");
		oldFiles.add("evaclient_lib/slf4j-jdk14-1.7.36.jar");
		oldFiles.add("evaclient_lib/slf4j-simple-1.7.2.jar");
		oldFiles.add("evaclient_lib/slf4j-simple-1.7.25.jar");
		oldFiles.add("evaclient_lib/slf4j-simple-1.7.36.jar");
		oldFiles.add("evaclient_lib/okhttp-3.9.1.jar");
		oldFiles.add("evaclient_lib/okhttp-3.10.0.jar");
		oldFiles.add("evaclient_lib/okhttp-4.4.0.jar");
		oldFiles.add("evaclient_lib/okhttp-4.4.1.jar");
		oldFiles.add("evaclient_lib/okhttp-4.9.3.jar");
		oldFiles.add("evaclient_lib/okio-1.13.0.jar");
		oldFiles.add("evaclient_lib/okio-1.14.0.jar");
		oldFiles.add("evaclient_lib/okio-2.4.3.jar");
		oldFiles.add("evaclient_lib/okio-2.10.0.jar");
		oldFiles.add("evaclient_lib/kotlin-stdlib-common-1.3.61.jar");
		oldFiles.add("evaclient_lib/kotlin-stdlib-common-1.4.32.jar");
		oldFiles.add("evaclient_lib/kotlin-stdlib-1.3.61.jar");
		oldFiles.add("evaclient_lib/kotlin-stdlib-1.4.32.jar");
		oldFiles.add("evaclient_lib/zip4j-2.2.7.jar");
		oldFiles.add("evaclient_lib/zip4j-2.6.0.jar");
		oldFiles.add("evaclient_lib/zip4j-2.6.4.jar");
		oldFiles.add("evaclient_lib/zip4j-2.9.1.jar");
		oldFiles.add("evaclient_lib/zip4j-2.10.0.jar");
		oldFiles.add("evaclient_lib/zip4j-2.11.2.jar");
		oldFiles.add("evaclient_lib/fontbox-2.0.25.jar");
		oldFiles.add("evaclient_lib/fontbox-2.0.26.jar");
		oldFiles.add("evaclient_lib/fontbox-2.0.27.jar");
		oldFiles.add("evaclient_lib/fontbox-2.0.28.jar");
		oldFiles.add("evaclient_lib/fontbox-2.0.29.jar");
		oldFiles.add("evaclient_lib/fontbox-3.0.1.jar");
		oldFiles.add("evaclient_lib/fontbox-3.0.2.jar");
		oldFiles.add("evaclient_lib/pdfbox-2.0.25.jar");
		oldFiles.add("evaclient_lib/pdfbox-2.0.26.jar");
		oldFiles.add("evaclient_lib/pdfbox-2.0.27.jar");
		oldFiles.add("evaclient_lib/pdfbox-2.0.28.jar");
		oldFiles.add("evaclient_lib/pdfbox-2.0.29.jar");
		oldFiles.add("evaclient_lib/pdfbox-3.0.1.jar");
		oldFiles.add("evaclient_lib/pdfbox-3.0.2.jar");
		oldFiles.add("evaclient_lib/pdfbox-io-3.0.1.jar");
		oldFiles.add("evaclient_lib/pdfbox-io-3.0.2.jar");
		oldFiles.add("evaclient_lib/j2big-iamgeio-3.0.4.jar");
		oldFiles.add("evaclient_lib/bridj-0.6.2.jar");
		oldFiles.add("evaclient_lib/webcam-capture-0.3.10.jar");
		oldFiles.add("evaclient_lib/threeten-extra-1.5.0.jar");
		oldFiles.add("evaclient_lib/LGoodDatePicker-10.4.1.jar");
		oldFiles.add("evaclient_lib/jna.jar");
		oldFiles.add("evaclient_lib/jna-5.11.0.jar");
		oldFiles.add("evaclient_lib/jna-5.12.1.jar");
		oldFiles.add("evaclient_lib/poi-ooxml-3.17.jar");
		oldFiles.add("evaclient_lib/daleuv2pdf_lib_v3.1.1.jar");
		oldFiles.add("evaclient_lib/daleuv2pdf_lib_v4.1.1.jar");
		oldFiles.add("evaclient_lib/daleuv2pdf_lib_v5.0.0.jar");
		oldFiles.add("evaclient_lib/daleuv2pdf_lib_v6.0.0.jar");
		oldFiles.add("evaclient_lib/RXTXcomm.jar");
		oldFiles.add("evaclient_lib/jai_imageio.jar");
		oldFiles.add("EVAClientUpdater_lib/bcprov-jdk18on-171.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-io-2.4.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-io-2.5.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-io-2.8.0.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-io-2.11.0.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-io-2.13.0.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-lang3-3.4.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-lang3-3.5.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-lang3-3.10.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-lang3-3.12.0.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-lang3-3.13.0.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-logging-1.1.1.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-logging-1.1.3.jar");
		oldFiles.add("EVAClientUpdater_lib/commons-logging-1.2.jar");
		oldFiles.add("EVAClientUpdater_lib/rmiio-2.0.2.jar");
		oldFiles.add("EVAClientUpdater_lib/rmiio-2.0.3.jar");
		oldFiles.add("EVAClientUpdater_lib/swingx-core-1.6.2.jar");
		oldFiles.add("EVAClientUpdater_lib/miglayout-4.0.jar");
		oldFiles.add("EVAClientUpdater_lib/zip4j-2.2.7.jar");
		oldFiles.add("EVAClientUpdater_lib/zip4j-2.6.0.jar");
		oldFiles.add("EVAClientUpdater_lib/zip4j-2.6.4.jar");
		oldFiles.add("EVAClientUpdater_lib/zip4j-2.9.1.jar");
		oldFiles.add("EVAClientUpdater_lib/zip4j-2.10.0.jar");
		oldFiles.add("EVAClientUpdater_lib/zip4j-2.11.2.jar");
		oldFiles.add("WelveDor_lib/bcprov-jdk18on-171.jar");
		oldFiles.add("WelveDor_lib/commons-io-2.6.jar");
		oldFiles.add("WelveDor_lib/commons-io-2.8.0.jar");
		oldFiles.add("WelveDor_lib/commons-io-2.11.0.jar");
		oldFiles.add("WelveDor_lib/commons-io-2.13.0.jar");
		oldFiles.add("WelveDor_lib/commons-lang3-3.10.jar");
		oldFiles.add("WelveDor_lib/commons-lang3-3.12.0.jar");
		oldFiles.add("WelveDor_lib/commons-lang3-3.13.jar");
		oldFiles.add("WelveDor_lib/commons-text-1.9.jar");
		oldFiles.add("WelveDor_lib/commons-text-1.10.jar");
		oldFiles.add("WelveDor_lib/zip4j-2.6.0.jar");
		oldFiles.add("WelveDor_lib/zip4j-2.6.4.jar");
		oldFiles.add("WelveDor_lib/zip4j-2.9.1.jar");
		oldFiles.add("WelveDor_lib/zip4j-2.10.0.jar");
		oldFiles.add("WelveDor_lib/zip4j-2.11.2.jar");
		oldFiles.add("plugins/EVAClock.jar");

		// Turns off Java2D HiDPI scaling. It is set in the static initializer so it is in place
		// before any window is created.
		System.setProperty("sun.java2d.uiScale.enabled", "false");
		System.setProperty("sun.java2d.uiScale", "1.0");
		
		// We remove all existing handlers
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
		}
		// Stops records from also reaching the root logger's handlers, which would print them a
		// second time.
		logger.setUseParentHandlers(false);
		try {
			File logDirectory = new File("log");
			// The log directory is relative to the working directory. If it is missing and cannot
			// be created, the catch below only logs a warning and no file handler is added.
			if ((!logDirectory.exists()) && (!logDirectory.mkdirs())) {
				throw new FileNotFoundException("Directory log cannot be created!");
			}

			// Rotating XML log: up to 10 generations of 10 MiB each, with %g as the generation
			// number. Append is false, so each start begins with a fresh generation 0.
			FileHandler fh = new FileHandler("log/EVAClientUpdater.%g.log", 10 * 1024 * 1024, 10, false);
			fh.setLevel(Level.ALL);
			fh.setFormatter(new XMLFormatter());
			logger.addHandler(fh);
			
			// When run outside a jar, records are also echoed to the console at every level.
			if(startFromIDE) {
				ConsoleHandler ch = new ConsoleHandler();
				ch.setLevel(Level.ALL);
				logger.addHandler(ch);
			}
		} catch (SecurityException | IOException e) {
			// Logging setup failures are not fatal; the updater continues with whatever handlers
			// were added.
			logger.warning("Error adding FileHandler to logger: "+e.getMessage());
		}
		
		// From a jar, System.out and System.err are routed into the logger at INFO with
		// STDOUT/STDERR prefixes and autoflush on. This is done so stray prints end up in the log
		// file.
		if(startFromIDE) {
			logger.setLevel(Level.ALL);
		}else {
			LoggerOutputStream los = new LoggerOutputStream(logger, Level.INFO, "STDOUT: ");
		    System.setOut(new PrintStream(los, true));
		    LoggerOutputStream los2 = new LoggerOutputStream(logger, Level.INFO, "STDERR: ");
		    System.setErr(new PrintStream(los2, true));
		    logger.log(Level.FINER, "STDOUT&STDERR in Logfile weitergeleitet");
		    logger.setLevel(Level.INFO);
		}
		logger.log(Level.INFO, "EVAClientUpdater wurde gestartet");
	}

	/**
	 * Result of isNewerVersionAvailable. The three update kinds match the index of the first
	 * differing version part: 0 major, 1 minor, 2 bugfix.
	 */
	public enum UpdateAvailability {
		NoUdateAvailable, MajorUpdateAvailable, MinorUpdateAvailable, BugfixUpdateAvailable
	};

	/**
	 * Arguments: args[0] server address, args[1] install directory, args[2] Java binary; args[3]
	 * onward are passed through to the client. With fewer than three arguments the server address
	 * is asked for in a dialog, prefilled from user preferences or a built-in default.
	 */
	public static void main(String[] args) {	
		final String serverIP;
		final String localFilesDir;
		final String pathToJavaBinary;

		if (args.length >= 3) {
			// normal start parameters
			serverIP = args[0];
			localFilesDir = new File(args[1]).getAbsolutePath();
			pathToJavaBinary = new File(args[2]).getAbsolutePath();
		} else {
			String defaultServerIP = "192.168.1.50";
			try {
				// Read server ip from registry
				String regNode = "/de/dalredor/EVAClient/EVAClient/connection";
				// A missing preference node keeps the built-in default, and preference store
				// errors are ignored.
				if (Preferences.userRoot().nodeExists(regNode)) {
					defaultServerIP = Preferences.userRoot().node(regNode).get("ServerIP", defaultServerIP);
				}
			} catch (BackingStoreException e) {
			}

			// ask user for server IP
			serverIP = JOptionPane.showInputDialog("Bitte geben Sie die IP-Adresse des EVA-Update-Servers an: ", defaultServerIP);

			// Fallback install directory is the working directory. The binary becomes
			// jre/evaclient/bin/java, with "w.exe" appended on Windows, which gives javaw.exe.
			localFilesDir = new File("").getAbsolutePath();
			pathToJavaBinary = localFilesDir + "/jre/evaclient/bin/java"
					+ (System.getProperty("os.name", "").toLowerCase().contains("windows") ? "w.exe" : "");
		}

		// The dialog returns null on cancel. A blank or cancelled address exits with status 1,
		// before any window opens and without starting the client.
		if ((serverIP == null) || (serverIP.trim().isEmpty())) {
			// user clicked cancel button
			System.exit(1);
		}

		// Font scale from preferences, default 1.0. An unparsable value keeps 1.0.
		float fontSizeFactor = 1.0f;
		try {
			String regNode = "de/dalredor/EVAClient/EVAClient";
			if (Preferences.userRoot().nodeExists(regNode)) {
				String fontSizeFactorString = Preferences.userRoot().node(regNode)
						.get("GUIFontSizeFactor", "1.0f");
				if (fontSizeFactorString != null) {
					try {
						fontSizeFactor = Float.parseFloat(fontSizeFactorString);
					} catch (NumberFormatException e) {
						logger.log(Level.WARNING,
								"Fehler beim Auslesen des Schriftgrößen-Faktors (" + fontSizeFactorString + ")",
								e);
					}
				}
			}
		} catch (BackingStoreException e) {
		}

		// Set Nimbus LookAndFeel
		try {
			// Nimbus is chosen only if installed; otherwise the current look and feel stays and no
			// warning is logged.
			for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					logger.log(Level.FINER, "Nimbus Look&Feel gesetzt");
					break;
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e) {
			logger.log(Level.WARNING, "Fehler beim Setzen des Nimbus Look&Feel", e);
		}

		UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
		Font font = uiDefaults.getFont("defaultFont");
		if (font != null) {
			// Only factors above 1 are applied, so a stored 0.8 leaves the default size unchanged.
			// Example: factor 1.25 on a 12 pt default font gives 15 pt.
			if (fontSizeFactor > 1) {
				logger.log(Level.INFO, "Setze Fontgröße auf " + 100 * fontSizeFactor + " %");
				uiDefaults.put("defaultFont", font.deriveFont(font.getSize2D() * fontSizeFactor));
			}
		}
		try {
			// The constructor throws ProcessUpdaterException when another updater is already
			// running. That path exits with status 1, skipping the update and the client start.
			EVAClientUpdater updater = new EVAClientUpdater(serverIP, localFilesDir);

			try {
				updater.createUpdateWindow("Aktualisierung des EVA Arbeitsplatz");
				updater.setStatusText("Verbinde mit EVA-Updatedienst " + serverIP + " ...");
				updater.connect();
				if (updater.isUpdateCancelled()) {
					throw new UpdateFailedException("Update durch Benutzer abgebrochen");
				}

				// Update regular files, but not EVAClientUpdater itself; evaclient.ver is updated last
				HashMap<String, String> files = EVAClientUpdater.getUpdateableFileListWithoutEVAClientUpdater(false, updater.evaUpdater,
						logger, updater.localFilesDir);
				// evaclient.ver is split off so it is written only after the regular files and the
				// JRE succeeded. If an earlier step throws, the old version file stays in place.
				HashMap<String, String> evaClientVer = new HashMap<String, String>(1);
				for (Entry<String, String> e : files.entrySet()) {
					if (e.getKey().toLowerCase().contains("evaclient.ver")) {
						evaClientVer.put(e.getKey(), e.getValue());
					}
				}
				// Removal happens in a second loop because removing keys while iterating
				// files.entrySet() would throw ConcurrentModificationException.
				for (Entry<String, String> e : evaClientVer.entrySet()) {
					files.remove(e.getKey());
				}
				// With nothing to update, performUpdate is skipped and the progress bar is not set
				// to 100.
				if (!files.isEmpty()) {
					updater.performUpdate(files);
				}
				// User can cancel in performUpdate
				if (updater.isUpdateCancelled()) {
					throw new UpdateFailedException("Update durch Benutzer abgebrochen");
				}
				
				// Remove obsolete files
				updater.deleteOldFiles();

				// Check runtime (JRE) is up-to-date
				updater.updateJRE(new File(localFilesDir + "/jre"), "evaclient");
				
				// User can cancel in updateJRE
				if (updater.isUpdateCancelled()) {
					throw new UpdateFailedException("Update durch Benutzer abgebrochen");
				}
				
				if (updater.isUpdateCancelled()) {
					throw new UpdateFailedException("Update durch Benutzer abgebrochen");
				}
				
				// Check EVAClient.ver
				if (!evaClientVer.isEmpty())
					updater.performUpdate(evaClientVer);
			} catch (UpdateFailedException | MalformedURLException | NotBoundException | RemoteException e) {
				// Any failure writes the update.failed marker. The finally block still starts the
				// client, so the client runs even after a failed or cancelled update.
				updater.updateFailed(e);
			} finally {
				// Runs launched from the IDE update files but do not start the client.
				if (!startFromIDE) {
					try {
						updater.startClient(pathToJavaBinary, args);
					} catch (IOException e) {
						logger.log(Level.SEVERE, "IOException beim Starten von EVAClient", e);
					}
				}

				logger.log(Level.INFO, "EVAClientUpdater wird beendet ...");
				// clean closes every log handler, so the log line above is the last one written to
				// file. closeWindow then disposes the frame.
				updater.clean();
				updater.closeWindow();
			}
		} catch (ProcessUpdaterException e1) {
			System.exit(1);
		}

		// Reached after a completed or failed update; only the single-instance failure exits with
		// 1.
		System.exit(0);
	}

	/**
	 * Paths resolve against the working directory, not localFilesDir. Directories are skipped. A
	 * file that cannot be deleted now, e.g. one held open, is scheduled for deletion when the JVM
	 * exits.
	 */
	private void deleteOldFiles() {
		for (final String fileName : oldFiles) {
			File f = new File(fileName);
			if (f.exists() && f.isFile()) {
				if (!f.delete()) {
					logger.log(Level.WARNING,
							"Old file " + f.getAbsolutePath() + " couldn't be deleted. Retrying after jvm-shutdown");
					f.deleteOnExit();
				} else {
					logger.log(Level.INFO, "Lösche obsolete Datei " + f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Writes update.failed into the working directory, replacing any earlier one. The file holds
	 * the exception message, or a fixed "cause unknown" text plus the stack trace when the message
	 * is null. Write errors are only logged.
	 */
	public void updateFailed(Exception e) {
		logger.log(Level.SEVERE, "Update fehlgeschlagen", e);

		// Create file update.failed
		File updateFailedFile = new File(new File("").getAbsolutePath() + "/update.failed");
		FileWriter fw = null;
		PrintWriter pw = null;
		try {
			fw = new FileWriter(updateFailedFile);
			pw = new PrintWriter(fw);
			// If the exception has a message, write it as the only content of the file
			if (e.getMessage() != null) {
				fw.write(e.getMessage());
			} else {
				// Otherwise write an explicit "Unknown" error with a stack trace
				fw.write("Update gescheitert, Ursache unbekannt");
				e.printStackTrace(pw);
			}
		} catch (IOException e1) {
			logger.log(Level.SEVERE, "Fehler beim Erstellen des UpdateFailedLocks", e1);
		} finally {
			if (pw != null)
				pw.close();

			if (fw != null)
				try {
					fw.close();
				} catch (IOException e1) {
				}
		}
	}

	/**
	 * Records the start time and the part-file suffix, then claims the single-instance status
	 * through ProcessStatusUpdater. That step is rethrown so main can exit with status 1.
	 */
	public EVAClientUpdater(String serverIP, String localFilesDir) throws ProcessUpdaterException {
		this.serverIP = serverIP;
		this.localFilesDir = localFilesDir;
		this.startTime = System.currentTimeMillis();
		// Seeded from nanoTime, so two runs started close together still get different part
		// suffixes.
		this.partX = Integer.toHexString((new Random(System.nanoTime())).nextInt());

		psu = new ProcessStatusUpdater(logger);
		try {
			psu.initAndStart();
		}catch(ProcessUpdaterException e) {
			logger.log(Level.WARNING, "Updater already running");
			throw e;
		}
		
		logger.log(Level.FINE, "EVAClientUpdater Version " + Version.getVersion() + " wurde erzeugt");
	}

	/**
	 * Stops the status updater and removes and closes every handler of the shared static logger.
	 * After this the logger writes nowhere, so nothing should log afterwards. Calling it twice is
	 * harmless for psu because the field is nulled.
	 */
	public void clean() {
		if (psu != null) {
			psu.stop();
			psu = null;
		}
		// Handlers are removed before closing so no record reaches a closed handler.
		for (Handler handler : logger.getHandlers()) {
			if (handler != null) {
				logger.removeHandler(handler);
				handler.close();
				handler = null;
			}
		}
	}

	/**
	 * Looks up the remote updater object by name in the server's registry. NotBoundException
	 * propagates without logging; RemoteException is logged and rethrown.
	 */
	public void connect() throws NotBoundException, AccessException, RemoteException {
		// Cleared first so a failed lookup leaves no stale reference from an earlier connect.
		evaUpdater = null;
		try {
			logger.log(Level.INFO, "Verbinde mit EVA-Updatedienst auf " + serverIP + ":21000, Timeout 5s ...");
			
			// The registry is reached on EVAConnector.DEFAULT_PORT through the custom socket
			// factory, which controls how RMI opens client sockets to the address.
			Registry registry = LocateRegistry.getRegistry(serverIP, EVAConnector.DEFAULT_PORT, new IPAdressRMIClientSocketFactory());
			evaUpdater = (EVAUpdaterServerInterface) registry.lookup("EVAUPDATER");
			
			logger.log(Level.INFO, "Verbindung mit EVA-Updatedienst auf " + serverIP + ":21000 wurde hergestellt");
		} catch (RemoteException e) {
			logger.log(Level.WARNING, "Verbindung zum EVA-Updatedienst auf " + serverIP + ":21000 fehlgeschlagen", e);
			throw e;
		}
	}

	/**
	 * Compares up to three dot-separated integer parts of the server's and the local
	 * evaclient.ver. Example: server "3.2.0", client "3.1.9": part 0 equal, part 1 2 > 1, result
	 * MinorUpdateAvailable. A server version that cannot be read or parsed yields
	 * NoUdateAvailable. A missing, empty or unparsable client version yields MajorUpdateAvailable.
	 */
	public static UpdateAvailability isNewerVersionAvailable(Logger logger, EVAUpdaterServerInterface evaUpdater,
			String localPath) {
		// Read server-version
		String serverVersion = null;
		try {
			serverVersion = evaUpdater.getEVAClientVersion("evaclient.ver");
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Keine Verbindung zum EVA-Updatedienst", e);
			return UpdateAvailability.NoUdateAvailable;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Fehler beim Auslesen der Server-Version", e);
			return UpdateAvailability.NoUdateAvailable;
		}

		// Read client-version
		FileReader fr = null;
		// The local version file is looked up in localPath, not in the working directory.
		File versionFile = new File(localPath + "/evaclient.ver");
		String clientVersion = null;
		try {
			fr = new FileReader(versionFile);
			// A single read of up to 1024 chars.
			char[] chars = new char[1024];
			if (fr.read(chars) <= 0)
				throw new IOException("Empty " + versionFile);
			// Unused slots of the array stay '\0'. trim removes them together with whitespace,
			// because it strips every char up to U+0020.
			String versionString = new String(chars).trim();
			clientVersion = versionString;
		} catch (FileNotFoundException e) {

			logger.log(Level.INFO, "Lokale Client-Version unbekannt", e);
			return UpdateAvailability.MajorUpdateAvailable;
		} catch (IOException e) {
			logger.log(Level.WARNING, "Fehler beim Auslesen der Client-Version", e);
			return UpdateAvailability.MajorUpdateAvailable;
		} finally {
			if (fr != null)
				try {
					fr.close();
				} catch (IOException e) {
				}
		}

		if (clientVersion == null) {
			logger.log(Level.WARNING, "Fehler beim Auslesen der Client-Version");
			return UpdateAvailability.MajorUpdateAvailable;
		}

		// extract major, minor and bugfix release
		String[] serverParts = serverVersion.split("\\.");
		// Comparison stops at the shorter version. Server "3.1" against client "3.1.5" compares
		// two equal parts and reports no update.
		String[] clientParts = clientVersion.split("\\.");

		for (int i = 0; i < 3; ++i) {
			if ((serverParts.length <= i) || (clientParts.length <= i))
				break;

			// parse integer values of major, minor and bugfix release
			int serverNumber = 0;
			int clientNumber = 0;
			try {
				serverNumber = Integer.parseInt(serverParts[i]);
			} catch (NumberFormatException e) {
				logger.log(Level.SEVERE, "Fehler beim Parsen der Server-Version", e);
				return UpdateAvailability.NoUdateAvailable;
			}
			try {
				clientNumber = Integer.parseInt(clientParts[i]);
			} catch (NumberFormatException e) {
				logger.log(Level.SEVERE, "Fehler beim Parsen der Client-Version", e);
				return UpdateAvailability.MajorUpdateAvailable;
			}

			// The first higher part on either side decides; later parts are not looked at. For
			// example, server "2.0.0" against client "1.9.9" is a major update.
			if (serverNumber < clientNumber) {
				// The client has a higher version than the server
				logger.log(Level.INFO, "Vorsicht, Server-Version ist kleiner als Client-Version: " + serverVersion
						+ " < " + clientVersion);
				return UpdateAvailability.NoUdateAvailable;
			}

			if (serverNumber > clientNumber) {
				// The server has a higher version than the client
				logger.log(Level.INFO, "Update vorhanden: " + clientVersion + " auf " + serverVersion);
				// i can only be 0, 1 or 2 here because the loop runs three times.
				switch (i) {
				case 0:
					return UpdateAvailability.MajorUpdateAvailable;
				case 1:
					return UpdateAvailability.MinorUpdateAvailable;
				case 2:
					return UpdateAvailability.BugfixUpdateAvailable;
				default:
					logger.log(Level.SEVERE, "Unerwarteter Fehler beim Auslesen der Client-Version",
							new Exception());
					// Should never happen
					return UpdateAvailability.NoUdateAvailable;
				}
			}
		}

		// No update found
		logger.log(Level.FINE, "Der Client ist auf dem aktuellsten Stand: " + clientVersion + " == " + serverVersion);
		return UpdateAvailability.NoUdateAvailable;
	}

	/**
	 * Builds and shows the progress window. The icon file v2.png is read off the event thread by a
	 * SwingWorker and applied in done(); a missing file simply leaves the default icon. The window
	 * has a fixed width, is centred on screen, and treats closing as a request to cancel.
	 */
	public void createUpdateWindow(String title) {
		frame = new JFrame(title);

		SwingWorker<BufferedImage, Void> sw = new SwingWorker<BufferedImage, Void>() {
			@Override
			protected BufferedImage doInBackground() throws Exception {
				File pngFile = new File("v2.png");
				if (pngFile.exists()) {
					try {
						return ImageIO.read(pngFile);
					} catch (IOException e) {
						logger.log(Level.WARNING, "Fehler beim Laden des Programm-Icons", e);
					}
				}
				return null;
			}

			// done() runs on the event thread, so the icon is set there. get() rethrows loading
			// errors as ExecutionException.
			@Override
			protected void done() {
				try {
					BufferedImage retVal = get();
					if (retVal != null) {
						frame.setIconImage(retVal);
					}
				} catch (InterruptedException | ExecutionException e) {
					logger.log(Level.WARNING, "Fehler beim Laden des Programm-Icons", e);
				}
			}
		};
		sw.execute();

		frame.setLayout(new BorderLayout());

		statusLabel = new JLabel("Die Aktualisierung wird vorbereitet ...");
		statusLabel.setForeground(Color.black);
		statusLabel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
		// Label and progress bar fonts are 4 points larger than their defaults, e.g. 12 pt becomes
		// 16 pt.
		statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, statusLabel.getFont().getSize() + 4));

		filesProgressBar = new JProgressBar(0, 100);
		filesProgressBar.setStringPainted(true);
		filesProgressBar.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
		filesProgressBar.setFont(filesProgressBar.getFont().deriveFont(Font.PLAIN, filesProgressBar.getFont().getSize() + 4));

		frame.add(statusLabel, BorderLayout.NORTH);
		frame.add(filesProgressBar, BorderLayout.CENTER);
		
		frame.pack();
		// Force the window width by a long sample text, so it isn't resized at every status-text change
		final String forcedTitle = "Das ist ein ziemlich laaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaanger Statustext";
		// The width is the pixel width of the long sample string in the label font. Status changes
		// therefore never resize the non-resizable window.
		FontMetrics fm = statusLabel.getFontMetrics(statusLabel.getFont());
		frame.setSize(new Dimension(fm.stringWidth(forcedTitle), frame.getHeight()));

		Dimension dim = frame.getToolkit().getScreenSize();
		Rectangle abounds = frame.getBounds();
		// Centring example: a 1920 px wide screen and an 800 px wide frame give x = (1920 - 800) /
		// 2 = 560.
		frame.setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);

		frame.setResizable(false);
		// Closing never disposes the frame directly; only the listener below decides what happens.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				long now = System.currentTimeMillis();
				// Close requests in the first 10,000 ms after startTime are ignored silently.
				// After that, a dialog with two custom buttons asks for confirmation.
				if ((now - startTime) > 10000L) {
					String[] options = new String[] { "Ja, ich werde das Update bald mit der Hotline nachholen!",
							"Mit dem Update jetzt fortfahren" };
					int answer = JOptionPane.showOptionDialog(frame,
							"Der Abbruch des Updates führt zu einem nur eingeschränkt funktionierendem System.\n"
									+ "Daher sollte das Update nur in absoluten Ausnahmefällen/Notfällen abgebrochen werden.\n"
									+ "\n" + "Möchten Sie das Update wirklich abbrechen?",
							"Update abbrechen - Sind Sie sicher?", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
							null, options, options[1]);
					// YES_OPTION is 0, the index of the first custom button, which confirms the
					// cancel. The flag is then polled by the download and retry loops, and the
					// window is only hidden.
					if (answer == JOptionPane.YES_OPTION) {
						updateCancelled = true;
						frame.setVisible(false);
					}
				}
			}
		});
		frame.setVisible(true);
	}

	/**
	 * Same effect as setStatusText.
	 */
	public void setStatusbarText(String text) {
		setStatusText(text);
	}

	/**
	 * Before createUpdateWindow has run, status calls are silently ignored.
	 */
	public void setStatusText(String text) {
		if (statusLabel == null)
			return;
		statusLabel.setText(text);
	}

	public void setStatusbarColor(Color foreground) {
		if (statusLabel == null)
			return;
		statusLabel.setForeground(foreground);
	}

	public boolean isUpdateCancelled() {
		return updateCancelled;
	}

	/**
	 * Returns at once when already cancelled. Otherwise it runs updateFiles and sets the bar to
	 * 100 when updateFiles returns, including when it stopped early on a cancel. Each checked
	 * exception is logged and rethrown unchanged.
	 */
	public void performUpdate(HashMap<String, String> files)
			throws MalformedURLException, RemoteException, NotBoundException, UpdateFailedException {
		try {
			if (isUpdateCancelled())
				return;
			setStatusText("Überprüfe, ob Aktualisierungen vorliegen ...");

			// Update files
			updateFiles(files);
			
			// finished
			if (filesProgressBar != null)
				filesProgressBar.setValue(100);
		} catch (MalformedURLException e) {
			logger.warning("Update failed (MalformedURLException): " + e.getMessage());
			throw e;
		} catch (RemoteException e) {
			logger.warning("Update failed (RemoteException): " + e.getMessage());
			throw e;
		} catch (NotBoundException e) {
			logger.warning("Update failed (NotBoundException): " + e.getMessage());
			throw e;
		} catch (UpdateFailedException e) {
			logger.warning("Update failed: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Starts evaclient.jar from localFilesDir with the given Java binary and any extra arguments,
	 * using user.dir as working directory. The child is started and not waited for, and its output
	 * streams are not read here.
	 */
	private void startClient(String pathToJavaBinary, String[] args) throws IOException {
		setStatusText("Das Update ist abgeschlossen. Der EVA Arbeitsplatz wird in Kürze gestartet ...");

		File workingDirectory = new File(System.getProperty("user.dir", ""));
		// On Linux, the launcher helper lib/jspawnhelper in the target runtime is made executable,
		// because the runtime uses it to spawn child processes. Path errors are logged and the
		// start is still attempted.
		if (System.getProperty("os.name", "").toLowerCase().contains("linux")) {
			try {
				Path path = Paths.get(pathToJavaBinary);
				// Example: ".../jre/evaclient/bin/java" has more than two name elements and ends
				// with bin/java. Two getParent calls give ".../jre/evaclient", so the helper is
				// ".../jre/evaclient/lib/jspawnhelper".
				if (path.getNameCount() > 2) {
					if (path.endsWith("bin/java")) {
						File file = path.getParent().getParent().resolve("lib/jspawnhelper").toFile();
						if (file.exists() && !file.isDirectory()) {
							// make the spawn helper executable
							file.setExecutable(true);
						}
					}
				}
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Starting EVAClient in " + workingDirectory + " with JRE "
						+ pathToJavaBinary + " could fail", e);
			}
		}

		// Resulting command: <java> -jar <localFilesDir>/evaclient.jar followed by args[3] onward.
		// The first three arguments belong to the updater and are not passed on.
		LinkedList<String> arguments = new LinkedList<String>();
		arguments.add(pathToJavaBinary);

		arguments.add("-jar");
		arguments.add(localFilesDir + "/evaclient.jar");		
		for (int i = 3; i < args.length; ++i)
			arguments.add(args[i]);
		
		// The joined string is only for the log; the process gets the list, so arguments
		// containing spaces stay intact.
		ProcessBuilder pb = new ProcessBuilder(arguments);
		StringBuilder startString = new StringBuilder();
		pb.directory(workingDirectory);
		for(String arg : arguments){
			startString.append(arg+" ");
		}
		logger.info("Starting EVAClient (WD="+workingDirectory+"): " + startString.toString());
		pb.start();
	}

	/**
	 * Fetches the server's map of relative path to MD5 and returns the entries whose local copy is
	 * missing or differs. It skips obsolete names, legacy tgz archives, thumbs.db, install.ver
	 * files, copy-named files and JRE archives for other platforms. With quickCheck, a fixed set
	 * of checksums is skipped without hashing. The remaining files are hashed in parallel, one
	 * thread per file, and the method returns only after all threads finished.
	 */
	private static HashMap<String, String> getUpdateableFileList(boolean quickCheck, EVAUpdaterServerInterface evaUpdater, Logger logger, String localDir) throws RemoteException, UpdateFailedException { 
		HashMap<String, String> updateableFiles = new HashMap<String, String>();

		logger.fine("Die MD5-Prüfsummen werden vom Update-Server angefordert ...");
		HashMap<String, String> files = evaUpdater.getAvailableFiles();
		logger.fine("Es wurden " + files.size() + " MD5-Prüfsummen empfangen");
		logger.fine("Die lokalen Dateien werden auf Updates überprüft ...");
		
		// matches() needs the whole name to fit, e.g. "jre/jre-linux.zip" matches but
		// "x/jre/jre-linux.zip" does not.
		Pattern jrePattern = Pattern.compile("jre/jre-.*\\.zip");
		// Examples: "conf/install.ver" matches verPattern, "a - Kopie.jar" matches kopiePattern,
		// and "Kopie von a.jar" matches kopieVonPattern.
		Pattern verPattern = Pattern.compile(".*install.ver");
		Pattern kopiePattern = Pattern.compile(".*- Kopie.*");
		Pattern kopieVonPattern = Pattern.compile(".*Kopie von.*");
		LinkedList<Thread> threads = new LinkedList<Thread>();
		for (final Map.Entry<String, String> e : files.entrySet()) {
			final String fileName = e.getKey();
			// Exact, case-sensitive lookup in the obsolete list, so listed files are neither
			// downloaded nor hashed.
			if (oldFiles.contains(fileName)) {
				//Zu löschende Dateien überspringen
				logger.log(Level.FINE, fileName + " ist veraltet, wird ignoriert");
				continue;
			}
			
			//TGZ-Archive sind obsolet
			if (fileName.equalsIgnoreCase("evafw.tgz")) {
				// Compared case-insensitively, unlike the obsolete list above.
				logger.log(Level.FINE, fileName + " wird ignoriert, ist obsolet");
				continue;
			}

			//Einige Dateien wollen wir nicht aktualisieren (Thumbs.db, install.ver und Kopien)
			if (fileName.equalsIgnoreCase("thumbs.db") || verPattern.matcher(fileName).matches() || kopiePattern.matcher(fileName).matches() || kopieVonPattern.matcher(fileName).matches()) {
				logger.log(Level.FINE, fileName + " wird ignoriert");
				continue;
			}

			//Dateien der JRE filtern
			if(jrePattern.matcher(fileName).matches()) {
				//Nicht jede JRE passt zu jedem Betriebssystem,
				//daher prüfen wir hier, ob es die richtige Plattform-JRE ist
				if(System.getProperty("os.name","").toLowerCase().contains("windows")) {
					if(!fileName.matches("jre/jre-windows.zip")) {
						continue;
					}
				}else if (System.getProperty("os.name","").toLowerCase().contains("linux")) {
					if(!fileName.matches("jre/jre-linux.zip")) {
						continue;
					}
				}else {
					// On any other platform every JRE archive is skipped; the other files are
					// still checked.
					logger.log(Level.SEVERE, "Cannot update JRE, because of unknown platform ("+System.getProperty("os.name","")+")");
					continue;
				}
			}
			
			final String md5sum = e.getValue();
			// A null checksum is only logged. The file is still hashed and, unless the local hash
			// compares equal to null, queued for download, and updateFile then skips verification.
			if (md5sum==null) {
				logger.log(Level.WARNING, "MD5SUM für " + fileName + " wurde vom Server als NULL gemeldet", new NullPointerException());
			}

			// These checksums are accepted without reading the local file, as the log text says,
			// so such files never appear in a quick-check result.
			if(quickCheck && (Objects.equals("bffffb1deb8292079901bf2ea8641238", md5sum) ||
					Objects.equals("d3251e1543ed0cbbca411a927278e2a1", md5sum) ||
					Objects.equals("93fe1adbb4267598f8e78d10f1c5c928", md5sum) ||
					Objects.equals("453fc1b1959f0a83821f3e4c39984586", md5sum) ||
					Objects.equals("7bdb87abf9c8f1e2b703b6253628dc99", md5sum) ||
					Objects.equals("ef3f5ec0ebc25444bfaa0e3f9ffd14f3", md5sum) ||
					Objects.equals("9ed3e80941053aced1dbeff372edfaec", md5sum) ||
					Objects.equals("e9fb01d167574c1e70b966d35c50e8e8", md5sum) ||
					Objects.equals("e0a6e71e1b949044cb74dc180d094a0f", md5sum)
					)) {
				logger.log(Level.FINEST, e.getKey() + " has known checksum "+md5sum+" and will not be checked, to prevent antivirus-program to block file for several seconds");
					continue;
			}
			
			// Each thread gets its own 1 MiB buffer. With 300 files to check, 300 threads run and
			// up to 300 MiB of buffers may exist at once.
			Thread thread = new Thread( () -> {
				File localFile = new File(localDir + "/" + fileName);
				if (localFile.exists()) {
					if (localFile.isFile()) {
						try {
							byte[] buffer = new byte[bufferSize];
							// A matching hash ends the thread without queuing. Any hashing error
							// falls through to the put below, so the file is downloaded again.
							if (Objects.equals(UpdaterHelper.calculateMD5(logger, buffer, localFile), md5sum)) {
								//No update required
								return;
							}
						} catch (FileNotFoundException e1) {
							logger.warning("File not found: " + e1.getMessage());
						} catch (NoSuchAlgorithmException e1) {
							logger.warning("Error calculating MD5SUM: " + e1.getMessage());
						} catch (IOException e1) {
							logger.warning("IO-Error: " + e1.getMessage());
						}
					} else {
						// A directory with the file's name is never queued, so the server file is
						// not written over it.
						logger.log(Level.SEVERE, "Error updating non-file " + localFile.getAbsolutePath() + " with file " + e.getKey());
						return;
					}
				}

				// HashMap is not thread-safe, so every worker locks on the map itself while
				// adding.
				synchronized (updateableFiles) {
					updateableFiles.put(fileName, md5sum);
				}
			});
			thread.start();
			threads.add(thread);
		}
		
		// All threads are joined before returning so the map is complete. An interrupt skips only
		// the current wait and the loop goes on to the next thread.
		for(Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e2) {
			}
		}

		return updateableFiles;
	} 

	/**
	 * Returns the updateable files without the files of EVAClientUpdater
	 */
	public static HashMap<String, String> getUpdateableFileListWithoutEVAClientUpdater(boolean quickCheck, EVAUpdaterServerInterface evaUpdater, Logger logger, String localDir) throws RemoteException, UpdateFailedException {
		// Names containing "evaclientupdater" in any case are dropped, e.g.
		// "EVAClientUpdater_lib/x.jar". The updater therefore never replaces its own files while
		// running.
		HashMap<String, String> files = getUpdateableFileList(quickCheck, evaUpdater, logger, localDir);
		LinkedList<String> entriesToBeRemoved = new LinkedList<String>();
		for(Entry<String, String> e : files.entrySet()) {
			if(e.getKey().toLowerCase().contains("evaclientupdater")) {
				entriesToBeRemoved.add(e.getKey());
			}
		}
		// Keys are collected first and removed afterwards, because removing while iterating
		// entrySet would throw.
		for(String e : entriesToBeRemoved) {
			@SuppressWarnings("unused")
			String result = files.remove(e);
		}
		logger.fine("Aktualisierung für " + files.size() + " Dateien gefunden");
		for(String filename : files.keySet()) {
			logger.finest("Aktualisierung für " + filename + " vorhanden");
		}
		
		return files;
	}
	
	/**
	 * Returns only the updateable files of EVAClientUpdater and the JRE archives
	 */
	public static HashMap<String, String> getUpdateableFileListOnlyEVAClientUpdater(EVAUpdaterServerInterface evaUpdater, Logger logger, String localDir) throws RemoteException, UpdateFailedException {
		// Always uses quickCheck, so the fixed checksum set is skipped here too.
		HashMap<String, String> files = getUpdateableFileList(true, evaUpdater, logger, localDir);
		LinkedList<String> entriesToBeRemoved = new LinkedList<String>();
		// Applied to the lower-cased name, so "JRE/jre-linux.zip" also counts. Archives for other
		// platforms were already filtered out by getUpdateableFileList.
		Pattern jrePattern = Pattern.compile("jre.*\\.zip");
		for(Entry<String, String> e : files.entrySet()) {
			// Keeps only entries that name the updater or match the JRE pattern; everything else
			// is removed.
			if(!e.getKey().toLowerCase().contains("evaclientupdater") && !jrePattern.matcher(e.getKey().toLowerCase()).matches()) {
				entriesToBeRemoved.add(e.getKey());
			}
		}
		for(String e : entriesToBeRemoved) {
			@SuppressWarnings("unused")
			String result = files.remove(e);
		}
		logger.fine("Aktualisierung für " + files.size() + " Dateien gefunden");
		for(String filename : files.keySet()) {
			logger.finest("Aktualisierung für " + filename + " vorhanden");
		}
		
		return files;
	}

	/**
	 * Downloads the given files in two passes. The first validates every path and sums the
	 * server-reported sizes. The second downloads each file and advances the bar by its share of
	 * the total. Afterwards the icon cache is deleted if any .ico file changed. A cancel between
	 * files returns normally, leaving the remaining files unchanged.
	 */
	private void updateFiles(HashMap<String, String> files) throws MalformedURLException, RemoteException, NotBoundException, UpdateFailedException {
		// Calculate filesize to be updated
		long myFileSize = 0l;
		boolean killHwServer = false;

		logger.info(files.size() + " Dateien werden aktualisiert ...");
		for (Entry<String, String> e : files.entrySet()) {
			logger.finest(e.getKey()+" queued for update");

			// Every name is checked before anything is downloaded, so one escaping name such as
			// "../x" aborts the whole run with no file changed.
			if (!isInsideLocalFilesDir(e.getKey())) {
				throw new UpdateFailedException("File " + e.getKey() + " would be written outside of " + localFilesDir);
			}
			
			// On Windows, an update of hwserver.exe in any case causes that running process to be
			// stopped first.
			if (e.getKey().toLowerCase().contains("hwserver.exe") && System.getProperty("os.name", "").toLowerCase().contains("windows")) {
				// HwServer.exe should be stopped
				killHwServer = true;
			}
			
			// Determine the total of the sizes of the files to be updated
			try {
				// A FileNotFoundException from the server becomes UpdateFailedException;
				// RemoteException propagates unchanged.
				myFileSize += evaUpdater.getFileSize(e.getKey());
			} catch (FileNotFoundException e1) {
				throw new UpdateFailedException("Cannot read filesize of "+e.getKey()+" from Server");
			}
		}

		if (killHwServer) {
			// hwserver.exe should be closed if running
			logger.info("HwServer.exe wird ggf. beendet ...");
			// taskkill with /F forces termination, /IM selects by image name and /T includes child
			// processes. The command is started but not awaited, and a failure to launch it is
			// only logged.
			try {
				(new ProcessBuilder("taskkill", "/F", "/IM", "HwServer.exe", "/T")).inheritIO().start();
			} catch (IOException ex) {
				logger.log(Level.INFO, "Fehler beim Versuch HwServer.exe zu beenden", ex);
			}
		}


		long finished = 0;

		// Reads filesProgressBar from the enclosing instance, so it works on the updater that
		// called updateFiles.
		class MyProgressListener implements ProgressListener {
			private double progress = 0.0d;
			private double alreadyPerformedProgress = 0.0d;
			private long currentFileSize;
			private long absoluteFileSize;

			@Override
			public void progress(double progress) {
				this.progress = progress;
				updateProgressBar();
			}

			/**
			 * Bar value = 100 × (completed fraction + this file's share × its own progress).
			 */
			private void updateProgressBar() {
				if (filesProgressBar != null) {
					// Example: total 1000 bytes, current file 200 bytes half done, 300 bytes
					// finished before: 0.3 + 0.2 × 0.5 = 0.4, so the bar shows 40.
					double gewichtung = 1.0d * currentFileSize / absoluteFileSize;
					double myProgress = alreadyPerformedProgress + gewichtung * progress;
					filesProgressBar.setValue((int) (100 * myProgress));
				}
			}

			@Override
			public void setAlreadyPerformedProgress(double alreadyPerformedProgress) {
				this.alreadyPerformedProgress = alreadyPerformedProgress;
				// Resetting the file progress keeps a finished file from being counted twice, once
				// in the completed fraction and once as current progress.
				progress = 0.0d;
				updateProgressBar();
			}

			@Override
			public void setCurrentFileSize(long currentFileSize) {
				this.currentFileSize = currentFileSize;
			}

			@Override
			public void setAbsoluteFileSize(long absoluteFileSize) {
				this.absoluteFileSize = absoluteFileSize;
			}
		}
		// Must be set before the first updateFile call, which reports through this listener.
		progressListener = new MyProgressListener();
		progressListener.setAbsoluteFileSize(myFileSize);
		
		// Records whether any .ico file was replaced, to decide on the icon-cache cleanup after
		// the loop.
		boolean iconUpdated = false;
		for (Entry<String, String> e : files.entrySet()) {
			// Cancellation is checked once per file here, and per chunk inside updateFile.
			if (isUpdateCancelled())
				return;
			// Example: "evaclient_lib/a.jar" gives parent "evaclient_lib". On Windows, File turns
			// '/' into '\', so File.separatorChar still finds it. A bare name gives "", so the
			// file goes directly into localFilesDir.
			String parent = "";
			if (new File(e.getKey()).getPath().lastIndexOf(File.separatorChar) >= 0) {
				parent = new File(e.getKey()).getPath();
				parent = parent.substring(0, parent.lastIndexOf(File.separatorChar));
			}
			File parentDir = new File(localFilesDir + "/" + parent);

			long currentFileSize = 0;
			try {
				// The size is asked again per file to advance the completed total after the
				// download.
				currentFileSize = evaUpdater.getFileSize(e.getKey());
			} catch (FileNotFoundException e1) {
				throw new UpdateFailedException("Cannot read filesize of "+e.getKey()+" from Server");
			}

			updateFile(parentDir, e.getKey(), e.getValue(), myFileSize);

			// Restores the default label colour after red warnings that the retry loop may have
			// set.
			setStatusbarColor(new JLabel().getForeground());

			finished += currentFileSize;
			// Example: 300 of 1000 bytes finished gives 0.3, i.e. 30 on the bar.
			progressListener.setAlreadyPerformedProgress(1d * finished / myFileSize);

			// The check is case-insensitive, so "APP.ICO" also triggers the cache cleanup.
			if (e.getKey().toLowerCase().endsWith(".ico")) {
				iconUpdated = true;
			}
		}

		if (iconUpdated) {
			logger.log(Level.INFO, "Icon(s) aktualisiert, lösche IconCache");
			// Delete IconCache (especially for Windows XP to see the changed Icon in the taskbar)
			if (System.getProperty("os.name", "").toLowerCase().contains("windows")) {
				File iconCache = null;
				// An os.version containing "5.1" selects the older per-user profile path; any
				// other version uses AppData/Local. A cache that cannot be deleted now is removed
				// at JVM exit.
				if (System.getProperty("os.version", "").contains("5.1")) {
					iconCache = new File(System.getProperty("user.home", "") + "/Lokale Einstellungen/Anwendungsdaten/IconCache.db");
				} else {
					iconCache = new File(System.getProperty("user.home", "") + "/AppData/Local/IconCache.db");
				}
				logger.log(Level.FINE, "Icon-Cache: " + iconCache.getAbsolutePath());
				if (iconCache.exists()) {
					logger.log(Level.FINE, "Icon-Cache existiert und wird gelöscht");
					if (!iconCache.delete()) {
						iconCache.deleteOnExit();
					}
				} else {
					logger.log(Level.INFO, "Icon-Cache existiert nicht");
				}
			} else if (System.getProperty("os.name","").toLowerCase().contains("linux")) {
				File iconCache = null;
				// Linux uses one fixed cache file under /var/tmp, and only if it is a regular
				// file.
				iconCache = new File(File.separatorChar + "var/tmp/kdecache-eva/icon-cache.kcache");
				if (iconCache.exists() && iconCache.isFile()) {
					if (!iconCache.delete()) {
						iconCache.deleteOnExit();
					} 
				}
			}
		} else {
			logger.log(Level.FINE, "Keine Icon(s) aktualisiert");
		}

		logger.info("Aktualisierung abgeschlossen");
	}

	/**
	 * Normalises both paths so ".." segments are resolved. Example: base /opt/app with
	 * "lib/../x.jar" gives /opt/app/x.jar, which is inside; "../x.jar" gives /opt/x.jar, which is
	 * outside.
	 */
	private boolean isInsideLocalFilesDir(String fileName) {
		try {
			Path base = Paths.get(localFilesDir).toAbsolutePath().normalize();
			// An absolute name replaces the base in resolve, so it counts as inside only if it
			// really lies under the base.
			return base.resolve(fileName).normalize().startsWith(base);
		} catch (InvalidPathException e) {
			// Names the platform cannot parse as a path are treated as outside, which aborts the
			// update.
			return false;
		}
	}

	/**
	 * Installs the platform's jre-<platform>.zip into jrePath/<runtimeCopyName> when the archive's
	 * MD5 differs from the one last stored, or when the directory is missing. The current
	 * directory is renamed to a .old backup, retrying every 2 s until it is free. The archive is
	 * extracted into a fresh directory and the checksum recorded; the backup is removed only after
	 * that. Mac OS X returns without changes, and an unknown OS throws.
	 */
	public void updateJRE(File jrePath, String runtimeCopyName) throws UpdateFailedException {
		logger.log(Level.INFO, "Überprüfe JRE für " + runtimeCopyName + " ...");

		setStatusText("Überprüfe Java-Laufzeitumgebung ...");

		// Determine platform (windows, linux or mac os x)
		String platform;
		// Platform detection is by case-insensitive substring of os.name, e.g. "Windows 10" gives
		// "windows".
		String _osName = System.getProperty("os.name","").toLowerCase();
		if (_osName.contains("windows")) {
			platform = "windows";
		} else if (_osName.contains("linux")) {
			platform = "linux";
		} else if (_osName.contains("mac os x")) {
			platform = "mac_os_x";
			logger.log(Level.INFO, "Plattform ist Mac OS X, JRE-Update wird übergangen");
			return;
		} else {
			throw new UpdateFailedException("Unbekanntes Betriebssystem: " + System.getProperty("os.name", ""));
		}

		// The archive must already be present locally, downloaded earlier by updateFiles under
		// jre/. It is not fetched here.
		File jre = new File(jrePath + "/jre-" + platform + ".zip");
		if (!jre.exists())
			throw new UpdateFailedException("JRE-Quelldatei " + jre.getAbsolutePath() + " nicht vorhanden");

		//Prüfsummendatei, um zu speichern welche JRE-Version zuletzt installiert wurde
		File checksumFile = new File(jrePath + "/" + runtimeCopyName + ".md5");
		//Installationsverzeichnis
		File runtimeCopyDir = new File(jrePath + "/" + runtimeCopyName);
		//Backup-Verzeichnis des aktuellen JRE-Verzeichnisses (kann für Wiederherstellung benutzt werden, wenn die neue JRE gescheitert ist)
		File runtimeCopyDirOld = new File(jrePath + "/" + runtimeCopyName + ".old");

		// Hashing reads the whole archive through this 1 MiB buffer.
		byte[] buffer = new byte[bufferSize];

		String jreMD5SUM = null;
		try {
			jreMD5SUM = UpdaterHelper.calculateMD5(logger, buffer, jre);
		} catch (NoSuchAlgorithmException | IOException e1) {
			throw new UpdateFailedException(e1);
		}

		// Wenn vorhanden, auslesen welche JRE zuletzt installiert wurde, ansonsten null
		String lastMD5SUM = null;
		// An absent or unreadable checksum file leaves lastMD5SUM null, which forces extraction.
		if (checksumFile.exists() && checksumFile.isFile() && checksumFile.canRead()) {
			FileReader fr = null;
			try {
				fr = new FileReader(checksumFile);
				char[] chars = new char[1024];
				int count = 0;

				// A single read of up to 1024 chars; only the chars actually read are kept.
				if ((count = fr.read(chars)) != -1) {
					lastMD5SUM = new String(chars, 0, count);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (fr != null)
						fr.close();
				} catch (IOException e) {
				}
			}
		}

		// Trimmed and case-insensitive, so a trailing newline or upper-case hex in the stored file
		// does not force a reinstall.
		if ((lastMD5SUM == null) || (!lastMD5SUM.trim().equalsIgnoreCase(jreMD5SUM.trim())) || (!runtimeCopyDir.exists())) {
			// JRE on client is outdated, because checksums differ
			logger.log(Level.INFO, "Aktualisiere JRE ...");
			setStatusText("Aktualisiere Java-Laufzeitumgebung ...");
			// A backup left over from an earlier run is removed first so the rename below can use
			// the name. If it cannot be removed, the update fails.
			if (runtimeCopyDirOld.exists()) {
				// delete old JRE
				logger.log(Level.INFO, "Lösche altes JRE ...");
				try {
					remove_folder(runtimeCopyDirOld);
				} catch (IOException e) {
					throw new UpdateFailedException(e);
				}
			}

			String lastText = "";
			boolean successful = false;
			// Ends only after a successful rename, when there is no current directory, or by
			// throwing on cancel. A directory held open by running processes keeps it waiting.
			while (!successful) {
				if (isUpdateCancelled())
					throw new UpdateFailedException("Update durch Benutzer abgebrochen");
				
				// Save current JRE, to be able to restore it, if necessary
				if (runtimeCopyDir.exists()) {
					// renameTo fails while another process holds files in the directory open. The
					// loop then warns and waits 2 s.
					if (!runtimeCopyDir.renameTo(runtimeCopyDirOld)) {
						logger.log(Level.WARNING, "Couldn't move "+runtimeCopyDir.getAbsolutePath()+" to "+runtimeCopyDirOld+", still locked by other processes?", new Exception());
						// Warnings appear only after 5,000 ms since start and alternate between
						// asking to close all windows and a generic error text. The changing text
						// shows each new attempt.
						if (startTime < System.currentTimeMillis() - graceTimeBeforeWarning) {
							if (lastText.equalsIgnoreCase("Schließen Sie bitte alle Fenster des \"EVA Arbeitsplatz\"")) {
								lastText = "Fehler bei Aktualisierungsvorgang";
							} else {
								lastText = "Schließen Sie bitte alle Fenster des \"EVA Arbeitsplatz\"";
							}
							setStatusbarColor(Color.red);
							setStatusText(lastText);
						}

						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
						}
					}else {
						logger.log(Level.INFO, "Moved "+runtimeCopyDir.getAbsolutePath()+" to "+runtimeCopyDirOld);
						successful = true;
					}
				}else {
					successful = true;
				}

				if(!successful) {
					try {
						// Wait 2 seconds and try again
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
					}
				}
				
			}
			logger.log(Level.INFO, "Extrahiere JRE " + runtimeCopyDir.getAbsolutePath() + " ...");
			
			setStatusbarColor(Color.black);
			setStatusText("Extrahiere die Java-Laufzeitumgebung ...");

			lastText = "";
			successful = false;
			// Retries extraction every 2 s until it succeeds. A cancel during a failed attempt
			// removes the partial directory, moves the backup back and throws.
			while (!successful) {
				try {
					// A partial directory left by a failed attempt is removed so each attempt
					// starts empty.
					if(runtimeCopyDir.exists()) {
						//In case of retrying after previous IOException
						remove_folder(runtimeCopyDir);
					}
					
					// mkdirs returns false if the directory already exists; that cannot happen
					// here because it was removed just above.
					if (runtimeCopyDir.mkdirs()) {
						decompressZipfile( jre.getAbsolutePath(), runtimeCopyDir.getAbsolutePath() );
						if (System.getProperty("os.name","").toLowerCase().contains("linux")) {
							// java.util.zip does not restore Unix permission bits, so everything
							// in bin and the two lib helpers are marked executable after
							// extraction.
							File[] binFileList = (new File(runtimeCopyDir.getAbsolutePath()+"/bin")).listFiles();
							if(binFileList != null) {
								for(File file : binFileList) {
									file.setExecutable(true);
								}
							}
							List<String> fileList = Arrays.asList("/lib/jexec", "/lib/jspawnhelper");
							for(String fileName : fileList ) {
								File file = new File(runtimeCopyDir.getAbsolutePath()+fileName);
								if (file.exists() && !file.isDirectory()) {
									// make the helper executable
									file.setExecutable(true);
								}
							}
						}
	
						//Update version in checksum-file, so we know, not to update again on next start
						try (FileWriter fw = new FileWriter(checksumFile)) {
							// The checksum is written only after a complete extraction, so an
							// interrupted extraction is redone on the next start.
							fw.write(jreMD5SUM);
						}
						successful = true;
						logger.log(Level.INFO, "JRE erfolgreich aktualisiert");
	
						//Remove JRE backup
						if(runtimeCopyDirOld.exists()) {
							try {
								remove_folder(runtimeCopyDirOld);
							}catch(IOException e) {
								logger.log(Level.WARNING, "JRE erfolgreich aktualisiert, aber "+runtimeCopyDirOld.getAbsolutePath()+" konnte nicht gelöscht werden", e);
							}
						}
					} else {
						throw new IOException("Error creating "+runtimeCopyDir.getAbsolutePath());
					}
				}catch (IOException e) {
					// Any IOException from removal, creation, extraction or the checksum write
					// leads to another attempt unless the user cancelled.
					logger.log(Level.WARNING, "Error updating JRE", e);
						
					// if window is closed now, do not try again
					if (isUpdateCancelled()) {
						//Restore JRE backup
						try {
							if (runtimeCopyDir.exists()) {
								remove_folder(runtimeCopyDir);
							}
						} catch (IOException e2) {
							logger.log(Level.WARNING, "Error removing " + runtimeCopyDir.getAbsolutePath(), e2);
						}
						// If no backup was taken, because there was no earlier directory, this
						// rename fails and the message says the backup could not be restored.
						if (!runtimeCopyDirOld.renameTo(runtimeCopyDir)) {
							throw new UpdateFailedException("Fehler beim Erstellen des Verzeichnisses "+runtimeCopyDir+", auch Backup konnte nicht wiederhergestellt werden");
						}
						throw new UpdateFailedException("Fehler beim Erstellen des Verzeichnisses "+runtimeCopyDir);
					}

					// Same alternating red warning as the rename loop, shown after the grace
					// period.
					if (startTime < System.currentTimeMillis() - graceTimeBeforeWarning) {
						if (lastText.equalsIgnoreCase("Schließen Sie bitte alle Fenster des \"EVA Arbeitsplatz\"")) {
							lastText = "Fehler beim Aktualisierungsvorgang";
						} else {
							lastText = "Schließen Sie bitte alle Fenster des \"EVA Arbeitsplatz\"";
						}
						setStatusbarColor(Color.red);
						setStatusText(lastText);
					}
					
					try {
						// Wait 2 seconds and try again
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
					}
				}
			}
		}
	}

	/**
	 * Extracts every entry of the archive under destinationFolder in two passes. The first sums
	 * the uncompressed sizes, counting unknown ones as 0, to scale progress. The second writes the
	 * entries. A file's parent directory must already exist, created by an earlier directory
	 * entry, because nothing here creates it. It writes directly to filesProgressBar, so the
	 * window must exist.
	 */
	private void decompressZipfile(String file, String destinationFolder) throws IOException {
		final int BUFFER = 65535;
		ZipFile zf = null;
		try {
			zf = new ZipFile( file );
			// Canonical form resolves ".." and links, so entry paths can be compared reliably
			// against it.
			String canonicalDestination = new File(destinationFolder).getCanonicalPath();
			long jreSize = 0;
			long bytesCopied = 0;
			for ( Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
				ZipEntry zipEntry = (ZipEntry) entries.nextElement();
				// getSize is -1 when the size is not recorded; such entries add 0.
				jreSize += zipEntry.getSize() >= 0 ? zipEntry.getSize() : 0;
			}
		    for ( Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
		    	ZipEntry zipEntry = (ZipEntry) entries.nextElement();
				File destFile = new File(destinationFolder, zipEntry.getName());
				String destPath = destFile.getCanonicalPath();
				// The separator suffix stops a sibling such as ".../evaclient2/x" from passing as
				// inside ".../evaclient". Any escaping entry aborts the whole extraction with an
				// IOException.
				if (!destPath.equals(canonicalDestination) && !destPath.startsWith(canonicalDestination + File.separator)) {
					throw new IOException("Expanding " + zipEntry.getName() + " would create file outside of " +destinationFolder);
				}
				if( zipEntry.isDirectory() ) {
					if (!destFile.exists() && !destFile.mkdirs()) {
						throw new IOException("Error creating directory "+destFile.getAbsolutePath());
					}
				} else {
					InputStream is = null;
					OutputStream os = null;		
					try {
						// A read-only file from an earlier extraction is made writable so
						// FileOutputStream can overwrite it.
						if(destFile.exists()) {
							destFile.setWritable(true);
						}
						
						is = zf.getInputStream( zipEntry );
						os = new FileOutputStream( destFile );
						
						byte[] buffer = new byte[BUFFER];
						int len;
						while((len = is.read( buffer )) != -1) {
							os.write( buffer, 0, len );
							bytesCopied += len;
							// Example: 50 MiB copied of a 200 MiB total gives 100 × 50 / 200 = 25.
							int progress = (int)(100*bytesCopied/jreSize);
							filesProgressBar.setValue(progress);
						}
					} catch (ZipException e ) {
						throw new IOException("ZipException: "+e.getMessage());
					} finally {
						if( os != null ) {
							try {
								os.close();
							} catch( IOException e ) {}
						}
						if( is != null ) {
							try {
								is.close();
							} catch( IOException e ) {}
						}					
					}
				}
			}
		} finally {
			if( zf != null ) {
				try {
					zf.close();
				} catch( IOException e ) {}
			}
		}
	}

	/**
	 * Deletes a file or a directory tree depth-first. Children go first because File.delete fails
	 * on a non-empty directory. The first failure throws, leaving the rest in place.
	 */
	private static void remove_folder(File dir) throws IOException {
		if(dir.isDirectory()) {
			File[] files = dir.listFiles();
			if(files != null) {
				for(File f : files) {
					remove_folder(f);
				}
			}
		}
		
		// Also reached for plain files, so the same method removes single files.
		if (!dir.delete()) throw new IOException("Error removing "+dir.getAbsolutePath());
	}

	/**
	 * Downloads one file through the RMI stream into a part file next to the target and checks it
	 * against the MD5 if one is given. It then swaps it in, keeping the old copy as .bak until the
	 * swap succeeded. Only the file name part of filename is used; the directory comes from
	 * parentDir. On cancel it returns without replacing the target, and the part file is removed.
	 */
	private void updateFile(File parentDir, String filename, String checksum, long absoluteFileSize) throws UpdateFailedException {
		if (parentDir == null) {
			throw new UpdateFailedException("Das Zielverzeichnis für die Update-Dateien ist nicht definiert");
		}
		// Uses an existing directory or creates it, including missing parents. It fails if a plain
		// file has that name.
		boolean parentDirIsOk = ((parentDir.exists()) && (parentDir.isDirectory())) || parentDir.mkdirs(); 
		if (!parentDirIsOk)
			throw new UpdateFailedException("Update failed: cannot create local update-directory ("
					+ parentDir.getAbsolutePath() + "), maybe a file with the same name already exists?");

		setStatusText("Aktualisiere die Datei " + filename);
		// Example: "evaclient_lib/a.jar" with suffix "1f3c" downloads to
		// <parentDir>/a.jar.part-1f3c.
		File outputFile = new File(parentDir.getAbsolutePath() + "/" + new File(filename).getName() + ".part-" + partX);
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		try {
			// The size only scales progress; the download itself reads until end of stream.
			long fileSize = evaUpdater.getFileSize(filename);
			
			logger.info("Aktualisiere " + filename + " (" + fileSize + " Byte) ...");
			
			// Gives the listener this file's share of the total for the bar weighting.
			progressListener.setCurrentFileSize(fileSize);
			long bytes = 0;
			byte[] buf = new byte[8192];
			int bytesRead = 0;

			long transferStart = System.currentTimeMillis();
			try {
				// RemoteInputStreamClient.wrap turns the server's remote stream handle into a
				// local InputStream that fetches data over RMI as it is read.
				bis = new BufferedInputStream(RemoteInputStreamClient.wrap(evaUpdater.getFile(filename)));
				logger.finest("RemoteInputStream erzeugt");
				bos = new BufferedOutputStream(new FileOutputStream(outputFile));
				logger.finest("BufferedOutputStream erzeugt");
				// In the first pass bytesRead is 0, so progress 0 is reported and nothing is
				// written. Each later pass writes the chunk read at the loop's end, until read
				// returns -1.
				do {
					bytes += bytesRead;
					if (fileSize > 0) {
						progressListener.progress(1d * bytes / fileSize);
					}
					bos.write(buf, 0, bytesRead);
					// Cancellation is checked after every chunk of up to 8,192 bytes.
					if (isUpdateCancelled()) {
						return;
					}
				} while ((bytesRead = bis.read(buf)) >= 0);
				
				logger.log(Level.FINEST, 
						"Download of "+filename+" via RMI took "+(System.currentTimeMillis() - transferStart)+" ms");
			} finally {
				// Streams are closed before hashing so all buffered bytes are on disk when the MD5
				// is computed.
				if (bos != null)
					try {
						bos.close();
					} catch (IOException e) {
						throw new UpdateFailedException(e);
					}
				if (bis != null)
					try {
						bis.close();
					} catch (IOException e) {
						throw new UpdateFailedException(e);
					}
			}

			// A null checksum skips verification and the download is used as is.
			if (checksum != null) {
				String downloadedMD5;
				try {
					downloadedMD5 = UpdaterHelper.calculateMD5(logger, new byte[bufferSize], outputFile);
				} catch (NoSuchAlgorithmException e) {
					throw new UpdateFailedException(e);
				}
				// A mismatch deletes the part file, or schedules it for exit, and fails the whole
				// update without retrying the download.
				if (!checksum.equalsIgnoreCase(downloadedMD5)) {
					if (!outputFile.delete()) {
						outputFile.deleteOnExit();
					}
					throw new UpdateFailedException("Checksum mismatch for downloaded file " + filename);
				}
			}

			// Final target: the part file's directory with the file's own name.
			File newFile = new File(parentDir.getAbsolutePath() + "/" + new File(filename).getName());
			logger.finer("Replacing "+newFile.getAbsolutePath()+" with "+outputFile.getAbsolutePath());
			// Replace the local file with the downloaded file, keeping a backup until it succeeded
			boolean successful = false;
			String lastText = "";
			// Retries the swap every 2 s until it succeeds or the user cancels. A target held open
			// by another process fails the rename and keeps the loop waiting.
			while((!successful) && (!isUpdateCancelled())) {
				File backupFile = new File(newFile.getAbsolutePath()+".bak");
				try {
					// A stale .bak is removed first, because renameTo onto an existing file can
					// fail.
					if(newFile.exists()) {
						//Remove old backup (just in case)
						if(backupFile.exists()) {
							if(!backupFile.delete()) { 
								throw new UpdateFailedException("Error removing old backup-file: "+backupFile.getAbsolutePath());
							}
						}
						
						//Backup old existing file
						if (!newFile.renameTo(backupFile)) {
							throw new UpdateFailedException("Error removing old file: "+newFile.getAbsolutePath());
						}
					}
					
					// If this rename fails after the backup rename, the catch block moves the
					// backup back so the target is not left missing.
					if (!outputFile.renameTo(newFile)) {
						throw new UpdateFailedException("Error updating file: cannot move "+outputFile.getAbsolutePath()+" to "+newFile.getAbsolutePath());
					}
					logger.log(Level.INFO, "Aktualisierung der Datei " + filename + " erfolgreich");
					successful = true;
					// The backup is deleted right away, or at JVM exit if it is locked.
					if(!backupFile.delete()) {
						backupFile.deleteOnExit();
					}
				} catch (UpdateFailedException e) {
					//Restore old file, if it is missing
					if(backupFile.exists() && !newFile.exists()) {
						// Restores only when the target is missing and a backup exists, so an
						// intact target is never overwritten.
						if (!backupFile.renameTo(newFile)) {
							logger.log(Level.SEVERE,"Error restoring backupfile");
						}
					}

					// After the 5 s grace period, red status text alternates on each failed
					// attempt.
					if (startTime < System.currentTimeMillis() - graceTimeBeforeWarning) {
						if (lastText.equalsIgnoreCase("Schließen Sie bitte alle Fenster des \"EVA Arbeitsplatz\"")) {
							lastText = "Fehler beim Aktualisierungsvorgang";
						} else {
							lastText = "Schließen Sie bitte alle Fenster des \"EVA Arbeitsplatz\"";
						}
						setStatusbarColor(Color.red);
						setStatusText(lastText);
					}

					logger.log(Level.WARNING,
							"Aktualisierung der Datei " + filename + " fehlgeschlagen, erneuter Versuch in 2s ...", e);
					try {
						// Wait 2 seconds and try again
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
					}
				}
			}
		} catch (FileNotFoundException e1) {
			// Creating or writing the part file failed.
			logger.log(Level.SEVERE, "FileNotFoundException while updating " + filename, e1);
			throw new UpdateFailedException("Error writing to file: " + e1.getMessage());
		} catch (IOException e1) {
			// Other I/O failures, including RMI RemoteException (an IOException subclass) raised
			// during the transfer, become UpdateFailedException and stop the update.
			logger.log(Level.SEVERE, "IOException while updating " + filename, e1);
			throw new UpdateFailedException("IO-Error during update: " + e1.getMessage());
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					throw new UpdateFailedException(e.getMessage());
				}
			}

			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					throw new UpdateFailedException(e.getMessage());
				}
			}

			// On cancel, the part file is removed or scheduled for removal at exit; on success it
			// has already been renamed away.
			if (isUpdateCancelled()) {
				if (!outputFile.delete()) {
					outputFile.deleteOnExit();
				}
			}
		}
	}

	public Logger getLogger() {
		return logger;
	}

	public String getLocalFilesDir() {
		return localFilesDir;
	}

	public EVAUpdaterServerInterface getEvaUpdater() {
		return evaUpdater;
	}

	/**
	 * Safe to call before the window exists.
	 */
	public void closeWindow() {
		if (frame != null)
			frame.dispose();
	}

	public void updateEvafwLinux(File evafwPath) throws UpdateFailedException {
		// intentionally does nothing
	}
}
