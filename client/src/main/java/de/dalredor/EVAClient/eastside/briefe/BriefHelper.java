/*
 * Static operations on one selected document, run against the database reached through the
 * client's EVAConnector: opening its file locally, deleting, copying, forwarding it through a
 * workflow and fetching its text for a preview. Each public method first checks for a connector,
 * and without one it logs a warning and returns early. Server commands are built from patId and
 * the two '_'-separated parts of dbIndex, and mutating calls end with terminalCodeX. The preview
 * path reads the workflow value, has the server stage the text in ^K1000, reads and kills that
 * node, and fills one shared BriefPreviewDialog.
 */
package de.dalredor.EVAClient.eastside.briefe;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BriefHelper {

	/**
	 * Single dialog shared by every call, created lazily by showPreviewDialog or removePreview
	 * with the first client passed, and reused afterwards.
	 */
	private static BriefPreviewDialog previewDialog;

	/**
	 * A readable PDF next to the stored RTF wins and goes to the PDF viewer; otherwise the RTF is
	 * passed to the workstation's configured editor command. Both the server path and the editor
	 * command are per-workstation parameters keyed by the client's EIO number. Missing files and
	 * remote failures are logged, not thrown, but an empty editor command raises
	 * IllegalArgumentException, which the catch blocks don't cover.
	 */
	public static void openDocument(EVAClientInterface evaClient,
			BriefDocument selectedDocument) {
		EVAConnector evaConnector = evaClient.getEVAConnector();
		Logger logger = evaClient.getLogger();
		if (evaConnector == null) {
			logger.log(Level.WARNING, "Keine Verbindung zur EVA Datenbank");
			return;
		}
		try {
			String eioString = Integer.toString(evaClient.getEIO());

			// Server directory for this workstation, read from PRM under WINWORD, eio, PATH; null
			// means it isn't configured, so nothing can be opened.
			String serverPath = evaConnector.getGlobals(
					selectedDocument.uci,
					"PRM",
					0,
					new String[] { "WINWORD", eioString, "PATH" })
					.getValueFromSubindizes();
			if (serverPath == null) {
				logger.log(Level.WARNING, "Das Dokument kann nicht angzeigt werden, " +
						"für diesen Arbeitsplatz ist der Parameter 'Pfad für den Zugriff auf das Serververzeichnis evaext' nicht definiert");
				return;
			}
			// 'Ö' stands for the path separator in the stored document path
			String brPath = (selectedDocument.path + "Ö" + selectedDocument.file);
			// Swaps the local drive prefix for the server directory, then turns every separator
			// into '/': path "C:ÖBRIEFE", file "a.rtf" and serverPath "S:\evaext\" give
			// "S:/evaext/BRIEFE/a.rtf".
			brPath = brPath.replace("C:Ö", serverPath).replace('Ö', '\\').replace('\\', '/').trim();
			// Editor command line from the workstation's DOCEDIT CALL parameter; $G yields an
			// empty string when that node is undefined. It is fetched even when a PDF is shown
			// below.
			String wordCommand = evaConnector.executeCommand(selectedDocument.uci,
					"W $G(^PRM(\"DEVVT\"," + eioString + ",\"DOCEDIT\",\"CALL\"))")
					.replace('Ö', '\\');
			File file = new File(brPath);
			
			// A PDF with the same base name is preferred, e.g. a.rtf is looked up as a.pdf.
			File pdfFile = new File(brPath.replaceAll(".rtf$", ".pdf"));
			if(pdfFile.exists() && pdfFile.canRead()){
				EVAClientHelper.showPDFFile(pdfFile, pdfFile.getName(), logger);
			} else {
				String path = file.getParent();
				String fileName = file.getName();
				// getParent is null for a bare file name, so the file, its directory and its name
				// must all be present.
				if (file.exists() && path != null && fileName != null) {
					List<String> cmdArray = new ArrayList<>();
					// The command is split on whitespace so that exec gets separate arguments and
					// no shell is involved; the document path is added as one argument, so spaces
					// in it stay together.
					StringTokenizer tokenizer = new StringTokenizer(wordCommand);
					while (tokenizer.hasMoreTokens()) {
						cmdArray.add(tokenizer.nextToken());
					}
					// An empty or undefined DOCEDIT parameter ends here, before anything is
					// executed.
					if (cmdArray.isEmpty()) {
						throw new IllegalArgumentException("Empty command");
					}
					String documentPath = path + File.separator + fileName;
					cmdArray.add(documentPath);
					// cmd only feeds the log line; the process is started from cmdArray.
					String cmd = wordCommand + " " + documentPath;
					logger.log(Level.INFO, "Executing command: " + cmd);
					Runtime.getRuntime().exec(cmdArray.toArray(new String[0]));
				} else {
					// Caught below and logged with a generic warning, so the caller sees no
					// failure.
					throw new FileNotFoundException("Es konnte kein Brief gefunden werden!");
				}
			}

		} catch (FileNotFoundException ex) {
			logger.log(Level.WARNING, "Dokument konnte nicht angezeigt werden");
		} catch (UnknownHostException ex) {
			logger.log(Level.WARNING, null, ex);
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.WARNING, null, ex);
		} catch (IOException ex) {
			logger.log(Level.WARNING, null, ex);
		}
	}

	/**
	 * Deletes the document on the server via delete^WBRSBR, then signals the terminal; e.g. patId
	 * 7 and dbIndex "12_3" give delete^WBRSBR(7,12,3,0). dbIndex must have at least two
	 * '_'-separated parts, or dbIndexArr[1] throws.
	 */
	public static void deleteDocument(EVAClient evaClient,
			BriefDocument selectedDocument) {
		EVAConnector evaConnector = evaClient.getEVAConnector();
		Logger logger = evaClient.getLogger();
		if (evaConnector == null) {
			logger.log(Level.WARNING, "Keine Verbindung zur EVA Datenbank");
			return;
		}
		try {
			String[] dbIndexArr = selectedDocument.dbIndex.split("_");
			String parameter = selectedDocument.patId + ","
					+ dbIndexArr[0] + ","
					+ dbIndexArr[1] + ",0"; 
			String command = "D delete^WBRSBR(" + parameter + ")";
			evaConnector.executeCommand(selectedDocument.uci, command);
			// Only reached when the delete command didn't throw, so a failed delete sends no X
			// code.
			terminalCodeX(evaClient);
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.WARNING, "", ex);
		}
	}

	/**
	 * Calls $$makeCopy^WBRSBR with the document subscripts and getDokumentationsKuerzel as a
	 * quoted M string with its quotes escaped, and returns what the function writes. Returns ""
	 * without a connector or on a remote error, so a failure looks like an empty result.
	 */
	public static String copyDocument(EVAClient evaClient,
			BriefDocument selectedDocument) {
		EVAConnector evaConnector = evaClient.getEVAConnector();
		Logger logger = evaClient.getLogger();
		if (evaConnector == null) {
			logger.log(Level.WARNING, "Keine Verbindung zur EVA Datenbank");
			return "";
		}
		try {
			String[] dbIndexArr = selectedDocument.dbIndex.split("_");
			String parameter = selectedDocument.patId + ","
					+ dbIndexArr[0] + ","
					+ dbIndexArr[1] + ",0,\"" + 
					MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\""; 
			String command = "W $$makeCopy^WBRSBR(" + parameter + ")";
			String result = evaConnector.executeCommand(selectedDocument.uci, command);
			terminalCodeX(evaClient);
			return result;
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.WARNING, "", ex);
		}
		return "";
	}

	/**
	 * Reads the WFLOW node under the document in ^BR; $G turns a missing node into "", the same
	 * value returned without a connector or on error.
	 */
	public static String getWFLOW(EVAClient evaClient,
			BriefDocument selectedDocument) {
		EVAConnector evaConnector = evaClient.getEVAConnector();
		Logger logger = evaClient.getLogger();
		if (evaConnector == null) {
			logger.log(Level.WARNING, "Keine Verbindung zur EVA Datenbank");
			return "";
		}
		try {
			String[] dbIndexArr = selectedDocument.dbIndex.split("_");
			String parameter = selectedDocument.patId + ","
					+ dbIndexArr[0] + ","
					+ dbIndexArr[1] + ",\"WFLOW\""; 
			String command = "W $G(^BR(" + parameter + "))";
			return evaConnector.executeCommand(selectedDocument.uci, command);
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.WARNING, "", ex);
		}
		return "";
	}
	
	public static void doCopy(EVAClient evaClient, BriefDocument selectedDocument, String wflow) {
		EVAConnector evaConnector = evaClient.getEVAConnector();
		Logger logger = evaClient.getLogger();
		if (evaConnector == null) {
			logger.log(Level.WARNING, "Keine Verbindung zur EVA Datenbank");
			return;
		}
		try {
			String[] dbIndexArr = selectedDocument.dbIndex.split("_");
			String parameter = "\"" + selectedDocument.patId + "\",\""
					+ dbIndexArr[0] + "\",\""
					+ dbIndexArr[1] + "\",\"" + wflow.replace("$&", "\",\"") + "\""; 
			String command = "I $$BRNACHTG^WFLOWUT4(" + parameter + ")";
			evaConnector.executeCommand(selectedDocument.uci, command);
			terminalCodeX(evaClient);
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.WARNING, "", ex);
		}
	}
	
	/**
	 * Writes ^XKO("K",eio,"XKOPF_"+randomId)=randomId in the client's own UCI, not the document's,
	 * and only then sends X, so the node exists before the code goes out. Exceptions propagate to
	 * the caller, which logs them.
	 */
	private static void terminalCodeX(EVAClient evaClient) throws RemoteException, MumpsExecuteException {
		String command = " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID()
				+ "\")=\"" + evaClient.getEvaRandomID() + "\"";
		evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
		
		evaClient.sendEVATerminalCode("X");
	}

	/**
	 * The workflow value is read first because doCopy splices it into its argument list; each step
	 * checks the connector itself.
	 */
	public static void copyToTextgruppe(EVAClient evaClient,
			BriefDocument selectedDocument) {
		String wflow = getWFLOW(evaClient, selectedDocument);
		doCopy(evaClient, selectedDocument, wflow);
	}
	
	/**
	 * Returns the document's text lines keyed by line number; an empty map means no connector, a
	 * failed server call or no text. HashMap order is arbitrary, so setPreview sorts the keys.
	 */
	public static Map<Integer, String> getPreview(EVAClient evaClient,
			BriefDocument selectedDocument) {
		Map<Integer, String>value = new HashMap<>();
		EVAConnector evaConnector = evaClient.getEVAConnector();
		Logger logger = evaClient.getLogger();
		// Runs before the connector check; getWFLOW makes its own check and returns "" without
		// one.
		String wflow = getWFLOW(evaClient, selectedDocument);
		if (evaConnector == null) {
			logger.log(Level.WARNING, "Keine Verbindung zur EVA Datenbank");
			return value;
		}
		try {
			String[] dbIndexArr = selectedDocument.dbIndex.split("_");
			String parameter = "\"" + selectedDocument.patId + "\",\""
					+ dbIndexArr[0] + "\",\""
					+ dbIndexArr[1] + "\",\"" + wflow.replace("$&", "\",\"") + "\"";
			String command = "W $$BriefPreview^WFLOWUT4(" + parameter + ")";
			String resultKey = evaConnector.executeCommand(selectedDocument.uci, command);
			// The server returns the ^K1000 subscript where it staged the text; empty or starting
			// with '-' means staging failed.
			if (resultKey.isEmpty() || resultKey.startsWith("-")){
				logger.log(Level.INFO, "Der Briefinhalt konnte nicht gelesen werden");
				return value;
			}

			// Reads two levels below the staged subscript: line numbers, then for each line the ZT
			// node holding its text.
			Globals globals = evaConnector.getGlobals(selectedDocument.uci, "K1000", 2, new String[] { resultKey });
			// The staging node is killed right after the read, even if nothing came back, so it
			// doesn't stay on the server.
			evaConnector.killGlobal(selectedDocument.uci, "^K1000", new String [] {resultKey});
			if (globals != null) {
				GlobalMap mapValueSets = globals.getGlobalMap();
				for (Map.Entry<String, GlobalMap> entry : mapValueSets.getGlobalMap().entrySet()) {
					String key = entry.getKey();
					// Subscripts must be integers; a non-numeric one throws NumberFormatException,
					// which isn't caught here.
					Integer keyInt = Integer.valueOf(key);
					GlobalMap mapProperties = mapValueSets.getGlobalMap().get(key);
					// Lines without a ZT node or value are skipped, leaving a gap in the keys.
					GlobalMap tmpGlobalMap = mapProperties.get("ZT");
					if (tmpGlobalMap != null) {
						Global tmpGlobal = tmpGlobalMap.getValue();
						if (tmpGlobal != null) {
							value.put(keyInt, tmpGlobal.getValue());
						}
					}
				}
			}			
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.WARNING, "", ex);
		}
		return value;
		
	}

	/**
	 * setModal(false) is needed because the dialog's constructor makes it modal. Hiding, replacing
	 * the text and showing again brings an already open dialog back with the new content;
	 * getPreview's server calls run while it is hidden.
	 */
	public static void showPreviewDialog(EVAClient evaClient,
			BriefDocument selectedDocument) {
		if(previewDialog == null){
			previewDialog = new BriefPreviewDialog(evaClient,
					evaClient.getEVAConnector(), "");
			previewDialog.setModal(false);			
		}
		previewDialog.setVisible(false);
		previewDialog.setPreview(getPreview(evaClient, selectedDocument));
		previewDialog.setVisible(true);
		previewDialog.requestFocus();
	}

	/**
	 * Clears the shared dialog's text, creating the dialog first if none exists yet.
	 */
	static void removePreview(EVAClient evaClient) {
		if(previewDialog == null){
			previewDialog = new BriefPreviewDialog(evaClient,
					evaClient.getEVAConnector(), "");
			previewDialog.setModal(false);
		}
		previewDialog.removePreview();
		
	}

}
