package de.dalredor.EVAClient.module.kim.ui;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;

import de.dalredor.EVAClient.dialogs.AkzDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.evaarchiv.ArchiveDocumentDialog;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.misc.BackingFileParser;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener,
		StoreListener, TransportListener {

	private final Map<String, Integer> folderMaxElementsMap = new HashMap<>(
			AbstractBeanTableModel.NUMBER_OF_FOLDERS);
	private String selectedFolder;
	private NavigationSortableTable currentTable;
	private AbstractBeanTableModel currentTableModel;
	private boolean dontHandleListSelectionEvents;
	private ContentViewer contentViewer;

	/**
	 * Archives the selected message and, for an eArztbrief, may book the receipt code in the
	 * terminal.
	 */
	private void archiveBean() {
		AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
		// Only message beans can be archived; no selection or a ServiceBean is ignored.
		if ((selectedBean == null) || (selectedBean instanceof ServiceBean)) {
			return;
		}
		MessageBean messageBean = (MessageBean) selectedBean;
		try {
			// The archive counts as active only when the parameter reads exactly "X".
			boolean evaArchiveActive = "X".equals(
					KIM.evaConnector.executeCommand("EVA", "W $G(^PRM(\"ARCHIV\",\"SERVER\",\"START\"))"));
			// True only when the list will hold temporary copies made below; without documents it
			// holds the message's own MIME file.
			boolean deleteArchivedFiles = messageBean.getDocumentCount() > 0;
			List<File> fileList = new ArrayList<>();
			long beanID = messageBean.getID();
			String uci = messageBean.getUCI();
			SwingWorker<Map<Integer, String>, Void> archiveWorker = new SwingWorker<Map<Integer, String>, Void>() {

				@Override
				protected Map<Integer, String> doInBackground() throws Exception {
					firePropertyChange("PROGRESS", null, 0);
					firePropertyChange("PUBLISH", null, "Dateien werden kopiert");
					KIM.logger.log(Level.INFO, "Archivierung der Nachricht ID " + beanID + " wird vorbereitet");
					try {
						if (messageBean.getDocumentCount() >= 1) {
							for (AbstractBean.Document document : messageBean.getDocuments()) {
								// Cancellation is checked once per document; the null result is
								// treated as failure by the caller.
								if (isCancelled()) {
									cancel(true);
									return null;
								}
								String fileName = document.getFileName();
								String fileNamePattern;
								// With the EVA archive active XML attachments are left out,
								// otherwise they are offered too. Matching is case-insensitive,
								// and documents without a name are skipped.
								if (evaArchiveActive) {
									fileNamePattern = ".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?"
											+ "|doc[x]?|rtf|htm[l]?|mht[m]?|txt)$";
								} else {
									fileNamePattern = ".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?"
											+ "|doc[x]?|rtf|htm[l]?|mht[m]?|txt|xml)$";
								}
								if ((fileName != null) && (fileName.toLowerCase().matches(fileNamePattern))) {
									KIM.logger.log(Level.FINER, "Kopiere Datei " + fileName);
									fileList.add(EVAClientHelper.createTemporaryFile(fileName, document.getData()));
								}
							}
						} else {
							fileList.add(new File(messageBean.getMimeMessagePath()));
						}
						return BackingFileParser.parse(messageBean);
					} catch (IOException e) {
						KIM.logger.log(Level.WARNING, "Datei konnte nicht kopiert werden", e);
						return null;
					} finally {
						// Runs on success, failure and cancel so the progress always reaches its
						// end.
						firePropertyChange("PROGRESS", null, 100);
					}
				}

				@Override
				protected void done() {
					Map<Integer, String> retVal = null;
					try {
						retVal = get();
					} catch (InterruptedException | CancellationException e) {
						KIM.logger.log(Level.INFO, "Abbruch");
						return;
					} catch (ExecutionException e) {
						KIM.logger.log(Level.WARNING, "Fehler", e);
						return;
					} finally {
						// Fired in every case, with null after cancel or failure, so the listener
						// always receives a result.
						firePropertyChange("RESULT", null, retVal);
					}
				}
			};
			ProgressDialog prepareArchiveDialog = new ProgressDialog(KIM.evaClient, archiveWorker, this, null, true,
					null, true, KIM.pluginName, "Nachricht archivieren",
					"Die Archivierung wird vorbereitet ...");
			@SuppressWarnings("unchecked")
			Map<Integer, String> metaInfo = (Map<Integer, String>) prepareArchiveDialog.showDialog();
			// Null covers cancel, copy failure and any exception in the worker.
			if (metaInfo == null) {
				OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName,
						"Nachricht archivieren", "Fehler beim Bereitstellen von Dateien");
				return;
			}
			Date initialDocumentDate = new Date();
			if (metaInfo.containsKey(4)) {
				try {
					String timestamp = metaInfo.get(4);
					// An eight-character value is taken as a bare date; a failing parse there
					// leaves the current date in place.
					if (timestamp.length() != 8) {
						SimpleDateFormat[] sdfInEArztbrief = new SimpleDateFormat[] {
								new SimpleDateFormat("yyyyMMddHHmmssZZZ"), new SimpleDateFormat("yyyyMMddHHmmZZZ"),
								new SimpleDateFormat("yyyyMMddHHZZZ"), new SimpleDateFormat("yyyyMMddHHmmss"),
								new SimpleDateFormat("yyyyMMddHHmm"), new SimpleDateFormat("yyyyMMddHH"),
								new SimpleDateFormat("yyyyMMdd") };
						// DateFormat.parse accepts a matching prefix and ignores the rest, so the
						// longer patterns must come first; a short one would succeed and drop the
						// time. If none fits, the date stays at now.
						for (SimpleDateFormat sdf : sdfInEArztbrief) {
							try {
								initialDocumentDate = sdf.parse(timestamp);
								break;
							} catch (ParseException e) {
								continue;
							}
						}
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						initialDocumentDate = sdf.parse(timestamp);
					}
				} catch (ParseException e) {
					// kein Handling
				}
			}
			ArchiveDocumentDialog.DialogContext context;
			if (messageBean.getServiceType().equals(Service.eArztbrief)
					|| (metaInfo.containsKey(11))) {
				context = ArchiveDocumentDialog.DialogContext.EARZTBRIEF;
			} else {
				context = ArchiveDocumentDialog.DialogContext.ENACHRICHT;
			}
			String result;
			if (evaArchiveActive) {
				String subject = messageBean.getSubject().trim();
				String cmd = "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DESCRIPTION\",\"USE_ARZTBRIEF\"))";
				String initialDescription;
				// Builds e.g. "Arztbrief: <title>\n<subject>", each part only when its parameter
				// is "X" and its text is not empty.
				if (context == ArchiveDocumentDialog.DialogContext.EARZTBRIEF) {
					initialDescription = Objects.equals("X", KIM.evaConnector.executeCommand(uci, cmd)) ? "Arztbrief"
							: "";
					if (metaInfo.containsKey(5)) {
						String title = metaInfo.get(5).trim();
						if (!title.isEmpty()) {
							cmd = "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DESCRIPTION\",\"USE_TITLE\"))";
							if (Objects.equals("X", KIM.evaConnector.executeCommand(uci, cmd))) {
								initialDescription += (initialDescription.isEmpty()) ? "" : ": ";
								initialDescription += title;
							}
						}
					}
					if (!subject.isEmpty()) {
						cmd = "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DESCRIPTION\",\"USE_SUBJECT\"))";
						if (Objects.equals("X", KIM.evaConnector.executeCommand(uci, cmd))) {
							initialDescription += (initialDescription.isEmpty()) ? "" : "\n";
							initialDescription += subject;
						}
					}
				} else {
					initialDescription = subject;
				}
				result = new ArchiveDocumentDialog(KIM.evaClient, uci, context, deleteArchivedFiles).showDialog(this,
						-1L, metaInfo, fileList, initialDocumentDate, initialDescription);
			} else {
				result = new ArchiveDocumentDialog(KIM.evaClient, uci, context, deleteArchivedFiles)
						.showNoEvaArchiveDialog(this, -1L, metaInfo, fileList, initialDocumentDate);
			}
			// An empty result means nothing was archived, so neither the archived mark nor billing
			// follows.
			if (result.isEmpty()) {
				return;
			}
			EVAConnector evaConnector = KIM.evaConnector;
			String evaRandomID = KIM.evaClient.getEvaRandomID();
			String selectedFolder = this.selectedFolder;
			long timeStamp = evaConnector.getServerTime().getTime();
			// The postconditional on $D sets the archived timestamp only while the message node
			// exists, so no node is created for a message that is gone.
			String cmd = "S:$D(^KIMMAIL(\"" + selectedFolder + "\"," + beanID + ")) "
					+ "^KIMMAIL(\"" + selectedFolder + "\"," + beanID + ",\"archived\")=" + timeStamp;
			evaConnector.executeCommand(uci, cmd);
			messageBean.setArchivedTimestamp(timeStamp);
			KIM.logger.log(Level.INFO, "Die Nachricht mit der Mail-ID " + beanID + " wurde archiviert");
			cmd = "W $G(^PRM(\"KVCONNECT\",\"ARCHIV\",\"MOVE_TO_TRSH\"))";
			// With moving to trash configured the message is deleted; otherwise it stays, other
			// clients are told and the row is redrawn.
			if (Objects.equals("X", KIM.evaConnector.executeCommand(uci, cmd))) {
				cmd = "W $$DELETE^KVCONNER(\"" + uci + "\",\"" + selectedFolder + "\",\"" + beanID + "\",\""
						+ evaRandomID + "\",1)";
				// Only a reply starting with "0 " followed by the message ID leads to removing the
				// row; any other reply leaves the table unchanged.
				if (KIM.evaConnector.executeCommand(uci, cmd).startsWith("0 " + beanID)) {
					contentViewer.resetView();
					// Raised only for the duration of the removal, so selection events fired by it
					// can be told apart.
					dontHandleListSelectionEvents = true;
					// Entferne die Zeile mit der archivierten Mail-ID
					// aus der Tabelle
					currentTableModel.removeAll(Arrays.asList(String.valueOf(beanID)));
					dontHandleListSelectionEvents = false;
					// Keeps the folder's element count in step with the removed row for the info
					// label.
					folderMaxElementsMap.put(selectedFolder, folderMaxElementsMap.get(selectedFolder) - 1);
					setTableInfoLabel();
					KIM.logger.log(Level.INFO, "Die Nachricht mit der Mail-ID " + beanID + " im Ordner "
							+ selectedFolder + " wurde gelöscht");
				}
			} else {
				// Andere EVAClient-Instanzen über die Änderung benachrichtigen
				evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE " + selectedFolder + " "
						+ evaRandomID + " UPDATE " + messageBean.getID());
				int selectedRowView = currentTable.getSelectedRow();
				if (selectedRowView > -1) {
					// The table may be sorted, so the view row is mapped to the model row before
					// the update event.
					int selectedRowModel = TableModelWrapperUtils.getActualRowAt(currentTable.getModel(),
							selectedRowView);
					currentTableModel.fireTableRowsUpdated(selectedRowModel, selectedRowModel);
				}
			}
			toggleActions(true);
			// The billing steps below apply only to eArztbrief messages.
			if (!messageBean.getServiceType().equals(Service.eArztbrief)) {
				return;
			}
			// The dialog result has the form ekd^pnr^flag; missing parts default to an empty PNR
			// and "0", which blocks billing.
			String[] results = result.split("\\^");
			String ekd = results[0];
			String pnr = (results.length > 1) ? results[1] : "";
			String abrechnungOk = (results.length > 2) ? results[2] : "0";
			String msg = "Der eArztbrief wurde zur PNR " + ((pnr.isEmpty()) ? "0" : pnr) + " archiviert";
			cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + Service.eArztbrief.getIdentifier()
					+ ",\"" + msg.replaceAll("\"", "") + "\")";
			evaConnector.executeCommand(uci, cmd);
			String msgPrefix = "Automatische Abrechnung Empfang eArztbrief, Nachricht ID " + beanID + ": ";
			if (!"1".equals(abrechnungOk)) {
				KIM.logger.log(Level.INFO, msgPrefix + "Abbruch, die Abbrechnung darf nicht erfolgen");
				return;
			}
			cmd = "w $G(^KVDTPRM(\"ALLG\",\"ZNR\",\"EABR\"))";
			if (!evaConnector.executeCommand(uci, cmd).startsWith("Y/63/")) {
				KIM.logger.log(Level.INFO, msgPrefix + "Abbruch, die KBV-Prüfnummer ist nicht gesetzt");
				return;
			}
			if (pnr.isEmpty()) {
				KIM.logger.log(Level.INFO, msgPrefix + "Abbruch, es ist keine Patientennummer gesetzt");
				return;
			}
			cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"EMPFANG\"))";
			String ziffer = evaConnector.executeCommand(uci, cmd);
			if (ziffer.isEmpty()) {
				KIM.logger.log(Level.WARNING, msgPrefix + "Abbruch, der Parameter für die Abrechnungsziffer "
						+ "ist nicht definiert");
				msg = "Automatische Abrechnung Empfang eArztbrief: Der Parameter für die Abrechnungsziffer "
						+ "ist nicht definiert";
				cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + Service.eArztbrief.getIdentifier()
						+ ",\"" + msg.replaceAll("\"", "") + "\")";
				evaConnector.executeCommand(uci, cmd);
				return;
			}
			try {
				EVAPatient evaPatient = evaConnector.getEVAPatient(uci, Long.parseLong(pnr));
				String go = evaPatient.getGO();
				if ((go == null) || !(go.equals("BMAE") || go.equals("EGO"))) {
					KIM.logger.log(Level.INFO,
							msgPrefix + "Abbruch, Gebührenordnung ist nicht BMAE und nicht EGO");
					return;
				}
			} catch (PatientNotExistentException | NumberFormatException ex) {
				KIM.logger.log(Level.INFO, msgPrefix + "Patientendaten zur Patientennummer " + pnr + " nicht gefunden");
			}
			String hzvgo = evaConnector.executeCommand(uci,
					"W $$HZVGO^HZV(+\"" + MumpsHelper.escapeQuotationMarks(pnr) + "\",$$CONV^DATJUTIL($H,1))");
			// Any non-empty HzV result stops the billing.
			if ((hzvgo != null) && !hzvgo.isEmpty()) {
				KIM.logger.log(Level.INFO, msgPrefix + "Abbruch, Patient ist HzV-Patient");
				return;
			}
			String akz = "";
			// AKZ lookup order: the dictation entry for the EKD, then the single configured AKZ,
			// then a dialog.
			if (!ekd.isEmpty()) {
				cmd = "w $G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(ekd) + "\",\"AKZ\"))";
				akz = evaConnector.executeCommand(uci, cmd);
			}
			if (akz.isEmpty()) {
				// Writes the only key under ^PRM("AZ") when exactly one exists; with none or
				// several it writes an empty string, so the user is asked next.
				cmd = "N a,b S a=$O(^PRM(\"AZ\",\"\")),b=$O(^PRM(\"AZ\",a)) W $S(b="
						+ "\"\":a,1:\"\")";
				akz = evaConnector.executeCommand(uci, cmd);
			}
			if (akz.isEmpty()) {
				AkzDialog akzDialog = new AkzDialog(KIM.evaClient);
				akzDialog.setComparisonDate(new Date(timeStamp));
				akz = akzDialog.showDialog(this, KIM.uci, "",
						"<html>Für die automatische Abrechnung der Kostenpauschale für den Empfang<br>"
								+ "von eArztbriefen ist die Angabe eines <b>Arztkennzeichens</b> erforderlich.</html>");
				if ((akz == null) || (akz.isEmpty())) {
					KIM.logger.log(Level.INFO,
							msgPrefix + "Abbruch, es ist kein Arztkennzeichen gesetzt");
					return;
				}
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(KIM.evaClient.getEVAConnector().getServerTime());
			// Calendar.MONTH counts from 0, so month/3+1 gives the quarter 1 to 4. Month index 7
			// gives 7/3+1 = 3, which is appended to the four-digit year as a fifth character.
			String jjjjq = String.valueOf(cal.get(Calendar.YEAR)).concat(String.valueOf(cal.get(Calendar.MONTH) / 3
							+ 1));
			// A year not written with exactly four digits yields another length and stops the
			// billing.
			if (jjjjq.length() != 5) {
				KIM.logger.log(Level.WARNING,
						msgPrefix + "Abbruch, die Bestimmung des aktuellen Quartals ist fehlgeschlagen");
				return;
			}
			// Turns the year-quarter key into quarter/year for messages, e.g. a key ending in 3
			// becomes "3/" followed by the year.
			String qjjjj = jjjjq.substring(4, 5) + "/" + jjjjq.substring(0, 4);
			String akzIndex = MumpsHelper.escapeQuotationMarks(akz);
			// The DIALOG node is written before asking, so the consent question comes up at most
			// once per quarter and AKZ, whatever the answer.
			if (!evaConnector.existsNode(uci, "^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq + "\",\""
					+ akzIndex + "\",\"EMPFANG\",\"DIALOG\")")) {
				cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq
						+ "\",\"" + akzIndex + "\",\"EMPFANG\",\"DIALOG\")=$H";
				evaConnector.executeCommand(uci, cmd);
				cmd = "w $G(^PRM(\"AZ\",\"" + akzIndex + "\"))";
				String arzt = evaConnector.executeCommand(uci, cmd);
				boolean confirmed = confirmAutozifReceiveDialog(qjjjj, akz, arzt, ziffer);
				cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq + "\",\"" + akzIndex
						+ "\",\"EMPFANG\")=\"" + ((confirmed) ? "X" : "") + "\"";
				evaConnector.executeCommand(uci, cmd);
				msg = "Die Zustimmung für die automatische Abrechnung der Kostenpauschale für den Empfang von "
						+ "eArztbriefen für das Quartal " + qjjjj + " und das AKZ " + akz + " wurde "
						+ ((confirmed) ? " gegeben" : "abgelehnt");
				cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"CONFIG\",\"\"," + Service.eArztbrief.getIdentifier() + ",\""
						+ msg.replaceAll("\"", "") + "\")";
				evaConnector.executeCommand(uci, cmd);
			}
			cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq + "\",\""
					+ akzIndex + "\",\"EMPFANG\"))";
			// Only "X" means consent for this quarter and AKZ.
			if (!evaConnector.executeCommand(uci, cmd).equals("X")) {
				KIM.logger.log(Level.INFO,
						msgPrefix + "Abbruch, die automatische Abrechnung für das Quartal "
								+ qjjjj + " und das AKZ " + akz + " ist per Einstellung abgeschaltet");
				return;
			}
			String currentPnr = (KIM.evaClient.getPatientID() > 0) ? String.valueOf(KIM.evaClient.getPatientID()) : "0";
			String ekdCurrent = KIM.evaClient.getDokumentationsKuerzel();
			// A switch of the documentation code is needed only when a current one exists and
			// differs; it is dropped when the patient changes and PATWAHL exists, or when WAHL is
			// missing.
			boolean kdBefehl = !ekdCurrent.isEmpty() && !ekd.equals(ekdCurrent);
			if ((!pnr.equals(currentPnr) && evaConnector.existsNode(uci, "^PRM(\"DOKKUE\",\"PATWAHL\")"))
					|| !evaConnector.existsNode(uci, "^PRM(\"DOKKUE\",\"WAHL\")")) {
				kdBefehl = false;
			}
			LinkedList<String> befehle = new LinkedList<>();
			try {
				EVAPatient evaPatient = evaConnector.getEVAPatient(uci, Long.parseLong(pnr));
				String scheine = evaPatient.getScheine(0L);
				// Wrapping in commas lets ",KR," match only a whole entry, e.g. "AB,KR" becomes
				// ",AB,KR,"; "UE" is matched as any substring.
				if (!(("," + scheine + ",").contains(",KR,")) && !(("," + scheine + ",").contains("UE"))) {
					if (PatientAbgleichDialog.patientsDiffer(KIM.evaClient, uci, evaPatient.getPatientID(), metaInfo)) {
						new PatientAbgleichDialog(KIM.evaClient, uci, "eArztbrief zuweisen/archivieren",
								"Abgleich der Patientenstammdaten").showDialog(this, evaPatient.getPatientID(),
										metaInfo);
					}
					if (!pnr.equals(currentPnr)) {
						// Order matters: patient first, then the documentation code, the KR
						// schein, the code switched back, and KIM last.
						befehle.add("P " + pnr);
					}
					if (kdBefehl) {
						befehle.add("KD " + MumpsHelper.escapeQuotationMarks(ekd.trim()) + " §");
					}
					befehle.add("SCHEIN KR");
					if (kdBefehl && !ekdCurrent.isEmpty()) {
						befehle.add("KD " + MumpsHelper.escapeQuotationMarks(ekdCurrent) + " §");
					}
					befehle.add("KIM");
					KIM.evaClient.executeInTerminal(uci, true, befehle.toArray(String[]::new));
				}
			} catch (PatientNotExistentException | NumberFormatException e) {
				KIM.logger.log(Level.WARNING, msgPrefix + "Abbruch, die Patientendaten zur PNR " + pnr
						+ " konnten nicht bezogen werden", e);
				return;
			}
			msg = "Ablage der Ziffer " + ziffer + ", PNR " + pnr + ", Akz " + akz;
			KIM.logger.log(Level.INFO, msgPrefix + msg);
			cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + Service.eArztbrief.getIdentifier()
					+ ",\"" + msg.replaceAll("\"", "") + "\")";
			evaConnector.executeCommand(uci, cmd);
			// Recomputed because the first terminal run may have changed the current patient or
			// documentation code.
			currentPnr = (KIM.evaClient.getPatientID() > 0) ? String.valueOf(KIM.evaClient.getPatientID()) : "0";
			ekdCurrent = KIM.evaClient.getDokumentationsKuerzel();
			kdBefehl = !ekdCurrent.isEmpty() && !ekd.equals(ekdCurrent);
			if ((!pnr.equals(currentPnr) && evaConnector.existsNode(uci, "^PRM(\"DOKKUE\",\"PATWAHL\")"))
					|| !evaConnector.existsNode(uci, "^PRM(\"DOKKUE\",\"WAHL\")")) {
				kdBefehl = false;
			}
			befehle.clear();
			if (!pnr.equals(currentPnr)) {
				befehle.add("P " + pnr);
			}
			if (kdBefehl) {
				befehle.add("KD " + MumpsHelper.escapeQuotationMarks(ekd.trim()) + " §");
			}
			String qBefehl = "Q " + ziffer;
			if (!akz.isBlank()) {
				// Quotes in the AKZ are doubled, and the AKZ follows the code with no separator.
				qBefehl += akz.replaceAll("\"", "\"\"");
			}
			befehle.add(qBefehl);
			if (kdBefehl && !ekdCurrent.isEmpty()) {
				befehle.add("KD " + MumpsHelper.escapeQuotationMarks(ekdCurrent) + " §");
			}
			befehle.add("KIM");
			KIM.evaClient.executeInTerminal(uci, true, befehle.toArray(String[]::new));
		} catch (RemoteException | MumpsExecuteException e) {
			KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", e);
		}
	}

}
