/*
 * Command-line entry point that connects to a server, finds the report document for a study given
 * by StudyInstanceUID or by accession number, and opens it either as a PDF or through a Word
 * command read from the database. The static initializer sets up the shared logger before main
 * runs. main builds an instance, runs execute, and then closes every log handler. execute
 * connects, picks brFromStudy or brFromAccessionNumber from the third argument (the latter calls
 * brFromStudy once per matching study), and disconnects in every case. brFromStudy goes from the
 * DICOM study record through the RL/RLR order, the WFLOW entry and the BR record to a file path;
 * lookup failures become dialogs in execute.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import javax.swing.JOptionPane;

public class BRStarter {
	
	/**
	 * Set once when the class loads, before initLogger runs, so the runtime logged at the end of
	 * main also covers logger setup and connecting.
	 */
	private static final long startTime = System.currentTimeMillis();
	private static Logger logger;
	private static FileHandler logFileHandler;
	private final String[] args;
	private EVAConnector connector;
	private String uci;
	/**
	 * True only when the class was loaded from a path ending in .jar; in that case initLogger adds
	 * no console handler, so a packaged run logs only to files.
	 */
	private static final boolean noStartFromIDE = BRStarter.class.getProtectionDomain().getCodeSource().getLocation().toString().toLowerCase().endsWith(".jar");
	static {
		// Runs at class load, so the static logger exists before main or the constructor can use
		// it.
		initLogger();
	}

	/**
	 * Hauptmethode von BRStarter
	 * @param args 
	 * 1. Parameter: Server
	 * 2. Parameter: UCI
	 * 3. Parameter: Befund auswählen anhand von evtl. ACCESSIONNUMER oder STUDYID
	 * 4. Parameter: Accession-Number oder StudyInstanceUID
	 */
	public static void main(String[] args) {
		BRStarter brStarter = new BRStarter(args);
		brStarter.execute();
		logger.log(Level.INFO, "Laufzeit " + (System.currentTimeMillis() - startTime) + " ms");
		// Each handler is flushed, detached and closed so that the XML log file is written to the
		// end and the FileHandler releases its files before the JVM exits.
		for (Handler handler : logger.getHandlers()) {
			if (handler != null) {
				handler.flush();
				logger.removeHandler(handler);
				handler.close();
				handler = null;
			}
		}
	}
	
	/**
	 * Initialisiert den Logger von BRStarter.
	 * Die Logger-Handler werden gelöscht und neu initialisiert.
	 * Es wird direkt mit Level ALL alles geloggt. Der FileHandler verwendet Maximal 1 MB je Logdatei und maximal 10 Logdateien.
	 */
	public static void initLogger() {
		// An anonymous logger is not shared through the LogManager, so removing its handlers here
		// cannot affect other loggers in the process.
		logger = Logger.getAnonymousLogger();
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			logger.removeHandler(handler);
		}
		// Without this, records would also go to the root logger's default console output and be
		// printed twice.
		logger.setUseParentHandlers(false);
		try {
			File logDirectory = new File("log");
			if (!logDirectory.exists() && !logDirectory.mkdirs()) {
				throw new FileNotFoundException("Directory log cannot be created!");
			}
			// The %g pattern with a 1 MB limit, a count of 10 and append mode rotates through
			// BRStarter.0.log to BRStarter.9.log and keeps earlier runs' records.
			logFileHandler = new FileHandler("log/BRStarter.%g.log", 1024*1024, 10, true);
			logFileHandler.setLevel(Level.ALL);
			logFileHandler.setFormatter(new XMLFormatter());
			logger.addHandler(logFileHandler);
			if (!noStartFromIDE) {
				ConsoleHandler ch = new ConsoleHandler();
				ch.setLevel(Level.ALL);
				logger.addHandler(ch);
			}
		} 
		catch (SecurityException e) {
			logger.log(Level.WARNING, "Error adding FileHandler to logger", e);
		}
		catch (IOException e) {
			logger.log(Level.WARNING, "Error adding FileHandler to logger", e);
		}
		logger.setLevel(Level.ALL);
		logger.info("BRStarter wird gestartet");
	}

	/**
	 * Konstruktor für BRStarter
	 * @param args Nicht-GUI Argumente von der Konsole
	 */
	public BRStarter(String[] args) {
		this.args = args;
	}
	
	/**
	 * Ermöglicht das Anzeigen von Befunden ohne Starten der grafischen Oberfläche
	 */
	public void execute() {
		// Only prints a usage hint; with zero arguments or just --help the check for at least
		// three arguments below then skips all work.
		if (args.length == 0 || (args.length == 1 && args[0].equals("--help"))) {
			System.out.println("Beispiel-Aufruf: java -jar BRStarter.jar 192.168.1.50 EVA STUDYID 1.2.840.113745.101000.1008000.38046.4274.5925160");
		}
		for (int i = 0; i < args.length; i++) {
			logger.log(Level.INFO, "Argument " + (i+1) + ": " + args[i]);
		}
		try {
			// Arguments are server, UCI, lookup kind and key; with fewer than three nothing
			// connects, and the key is checked separately for each kind.
			if (args.length >= 3) {
				uci = args[1];
				connector = new EVAConnector(logger);
				connector.connect(args[0]);
				try {
				// The kind is trimmed and compared in upper case, so "studyid " also matches; a
				// known kind without a fourth argument falls through to the warning branch.
				if (args[2].trim().toUpperCase().equals("STUDYID") && args.length >= 4) {
					this.brFromStudy(args[3]);
				}
				else if (args[2].trim().toUpperCase().equals("ACCESSIONNUMBER") && args.length >= 4) {
					this.brFromAccessionNumber(args[3]);
				}
				else {
					logger.log(Level.WARNING, "Unerwartete Parameter: " + Arrays.toString(args));
					JOptionPane.showMessageDialog(null, "Es wurden unerwartete Parameter übergeben!", "Fehler!", JOptionPane.ERROR_MESSAGE);
				}
				}
				finally {
					// Reached whether or not a lookup throws.
					connector.disconnect();
				}
			}
		}
		catch (ServerNotActiveException e) {
			JOptionPane.showMessageDialog(null, "Der Befund kann nicht angezeigt werden: \n\n\n" + e.getMessage());
			logger.log(Level.WARNING, "Befund kann nicht angezeigt werden", e);
		} 
		catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Der Befund kann nicht angezeigt werden: \n\n\n" + e.getMessage());
			logger.log(Level.WARNING, "Befund kann nicht angezeigt werden", e);
		}
		catch (MumpsExecuteException e) {
			JOptionPane.showMessageDialog(null, "Der Befund kann nicht angezeigt werden: \n\n\n" + e.getMessage());
			logger.log(Level.WARNING, "Befund kann nicht angezeigt werden", e);
		}
	}
	
	/**
	 * Öffnet alle Befunde für Untersuchungen mit der übergebenen Accession-Number
	 * @param accessionNumber Accession-Number
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 */
	private void brFromAccessionNumber(String accessionNumber) throws RemoteException, MumpsExecuteException {
		// Reads the DICOM global one level below the ACCESSION_NUMBER/accession subscripts; the
		// keys of the returned map are used as StudyInstanceUIDs.
		Globals globals = connector.getGlobals(uci, "DICOM", 1, new String[] {"ACCESSION_NUMBER", accessionNumber});
		// Failures are collected per study instead of being thrown, so one study without a report
		// does not stop the others from opening.
		HashMap<String, Exception> exceptions = new HashMap<>();
		Map.Entry<String, GlobalMap> entry;
		for (Iterator<Map.Entry<String, GlobalMap>> iterator = globals.getGlobalMap().getGlobalMap().entrySet().iterator(); iterator.hasNext();) {
			entry = iterator.next();
			String studyUID = entry.getKey();
			try {
				this.brFromStudy(studyUID);
			}
			catch (MumpsExecuteException e) {
				exceptions.put(studyUID, e);
				logger.log(Level.WARNING, "Fehler beim öffnen eines Befunds (StudyInstanceUID: " + studyUID + ", Accession-Number: " + accessionNumber + ")", e);
			}
			catch (ServerNotActiveException e) {
				exceptions.put(studyUID, e);
				logger.log(Level.WARNING, "Fehler beim öffnen eines Befunds (StudyInstanceUID: " + studyUID + ", Accession-Number: " + accessionNumber + ")", e);
			}
			catch (IOException e) {
				exceptions.put(studyUID, e);
				logger.log(Level.WARNING, "Fehler beim öffnen eines Befunds (StudyInstanceUID: " + studyUID + ", Accession-Number: " + accessionNumber + ")", e);
			}
		}
		// A single summary dialog is shown after the loop instead of one per failed study; the
		// details are only in the log.
		if (!exceptions.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Es konnten nicht zu allen Untersuchungen dazugehörige Befunde angezeigt werden. Details entnehmen Sie bitte den Logdateien", "Warnung", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Öffnet den Befund für eine Untersuchung mit der übergebenen StudyInstanceUID
	 * @param studyInstanceUID Study-Instance-UID
	 * @throws MumpsExecuteException
	 * @throws ServerNotActiveException
	 * @throws IOException
	 */
	private void brFromStudy(String studyInstanceUID) throws MumpsExecuteException, ServerNotActiveException, IOException {
		Globals studyGlobals = connector.getGlobals(uci, "DICOM", 1, new String[] {"STUDY", studyInstanceUID});
		// RL holds two subscripts joined by "$&"; the first is also read as a horolog date, and
		// both are used below as subscripts of the RL and RLR globals.
		String rl = studyGlobals.getValueFromSubindizes("RL");
		String pnr = studyGlobals.getValueFromSubindizes("PNR");
		// The numeric value from getMyEIO is used as a string subscript when reading the Word path
		// and the macro setting from PRM.
		String eioString = Integer.toString(connector.getMyEIO(null, null));
		try {
			if (rl != null && !rl.isEmpty() && rl.split("\\$&").length >= 2) {
				String[] rlIndizes = rl.split("\\$&");
				// Converts the horolog part of RL into yyyyMMdd, which is the first subscript of
				// the WFLOW global read below.
				String datum = new SimpleDateFormat("yyyyMMdd").format(MumpsHelper.getCalendarFromHorolog(rlIndizes[0]).getTime());
				if (pnr != null && !pnr.isEmpty()) {
					String[] globalNames = new String[] {"RL", "RLR"};
					// RL is tried before RLR; a break ends the search once a document is shown or
					// launched, while a missing DAYSEC or BRIND aborts the whole lookup with an
					// exception.
					for (String globalName : globalNames) {
						Globals rlGlobals = connector.getGlobals(uci, globalName, 3, new String[] {pnr, rlIndizes[0], rlIndizes[1]});
						String daySec = rlGlobals.getValueFromSubindizes("DAYSEC");
						if (daySec == null || daySec.isEmpty()) {
							throw new FileNotFoundException("Mit diesem Auftrag ist kein Workflow-Eintrag verbunden!");
						}
						Globals wflowGlobals = connector.getGlobals(uci, "WFLOW", 2, new String[] {datum, pnr, daySec});
						String brString = wflowGlobals.getValueFromSubindizes("BRIND");
						if (brString == null || brString.trim().isEmpty() || brString.split("\\$&").length < 2) {
							throw new FileNotFoundException("Keine Befunde für diese Untersuchung vorhanden!");
						}
						else {
							String[] brIndizes = brString.split("\\$&");
							String serverPath = connector.getGlobals(uci, "PRM", 0, new String[] {"WINWORD", eioString, "PATH"}).getValueFromSubindizes();
							Globals brGlobals = connector.getGlobals(uci, "BR", 1, new String[] {pnr, brIndizes[0], brIndizes[1]});
							// A BR record without both P (path) and D (file name) is skipped and
							// the next global name is tried.
							if (brGlobals.getValueFromSubindizes("P") == null || brGlobals.getValueFromSubindizes("D") == null) {
								continue;
							}
							String brPath = brGlobals.getValueFromSubindizes("P") + "Ö" + brGlobals.getValueFromSubindizes("D");
							// For example P "C:ÖBEFUNDE", D "x.rtf" and server path S give
							// "C:ÖBEFUNDEÖx.rtf", then "S" followed by "BEFUNDEÖx.rtf", and
							// finally "S" followed by "BEFUNDE/x.rtf" once each Ö becomes a
							// backslash and each backslash a forward slash.
							brPath = brPath.replace("C:Ö", serverPath).replace('Ö', '\\').replace('\\', '/').trim();
							// Writes the macro template chosen by ^PRM("WINWORD",eio,"ST_MAKRO")
							// from ^PRM("STESSEN","MAKROS",...,1); the placeholders in it are
							// filled in further down.
							String wordCommand = connector.executeCommand(uci, "w ^PRM(\"STESSEN\",\"MAKROS\",$G(^PRM(\"WINWORD\"," + eioString + ",\"ST_MAKRO\")),1)").replace('Ö', '\\');
							File file = new File(brPath);
							// A PDF next to the document is preferred: a path ending in rtf is
							// rewritten to the same name with .pdf.
							File pdfFile = new File(brPath.replaceAll(".rtf$", ".pdf"));
							if (pdfFile.exists() && pdfFile.canRead()) {
								// Stops searching only if showing the PDF reports success;
								// otherwise the loop goes on to the next global name.
								if (EVAClientHelper.showPDFFile(pdfFile, pdfFile.getName(), logger)) {
									break;
								}
							}
							else {
								String path = file.getParent();
								String fileName = file.getName();
								if (file.exists() && path != null && fileName != null) {
									// The template is split on whitespace before the placeholders
									// are replaced, so a directory or file name containing spaces
									// still stays a single argument.
									StringTokenizer tokenizer = new StringTokenizer(wordCommand);
									String[] cmdArray = new String[tokenizer.countTokens()];
									for (int i = 0; tokenizer.hasMoreTokens(); i++) {
										cmdArray[i] = tokenizer.nextToken().replace("§PATH§", path + "/").replace("§DATNAME§", fileName);
									}
									logger.log(Level.INFO, "Executing command: " + String.join(" ", cmdArray));
									Runtime.getRuntime().exec(cmdArray);
									break;
								}
								else {
									throw new FileNotFoundException("Es konnte kein Befund zu dieser Untersuchung gefunden werden!");
								}
							}
						}
					}
				}
				else {
					throw new FileNotFoundException("Diese Untersuchung ist keinem Patienten zugeordnet!");
				}
			}
			else {
				throw new FileNotFoundException("Dieser Untersuchung ist kein RL-Auftrag zugeordnet!");
			}
		}	catch (NumberFormatException e) {
			throw new MumpsExecuteException("Ungültiger Eintrag in Datenbank!", e);
		}
	}
	
}
