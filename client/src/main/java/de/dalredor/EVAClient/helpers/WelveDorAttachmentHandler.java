package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.epa2.gui.dialog.ArchiveFilesDialog;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.management.ArchiveDocumentExtractor;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.management.ArchiveDocumentsMetadataWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import welvedor.ExternalAttachmentHandler;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Implementierung von {@link ExternalAttachmentHandler} für die verschiedenen Optionen zur Anhängung von Dateien
 * (EVA-Archiv-Dokumente, Labordaten, Medikationsplan).
 */
public class WelveDorAttachmentHandler implements ExternalAttachmentHandler {
	/**
	 * Registry-Knoten für das Verzeichnis der Labordatenausgabe
	 */
	private static final Preferences printPreferences = Preferences.userRoot().node(
			"/de/dalredor/EVAClient/eArztbrief/print");
	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("dd_MM_yyyy");

	private final EVAClientInterface evaClient;
	private final EVAConnector evaConnector;
	private final Logger logger;
	private final String uci;
	private final long patID;
	private final String laborPrintjobName;

	public WelveDorAttachmentHandler(final EVAClientInterface pEVAClient, final String pUCI,
			final long pPatID) {
		evaClient = pEVAClient;
		evaConnector = evaClient.getEVAConnector();
		logger = evaClient.getLogger();
		uci = pUCI;
		patID = pPatID;
		laborPrintjobName = "printjob_" + evaClient.getEvaRandomID();
	}

	/**
	 * Prüft die Lizenzierung für das EVA-Archiv-Modul.
	 *
	 * @return {@code true}, falls das EVA-Archiv lizenziert ist
	 */
	public boolean isArchiveAvailable() {
		return Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EVA_ARCHIV);
	}

	/**
	 * Gibt {@code true} zurück, falls Labordaten vorliegen.
	 *
	 * @return Liegen Labordaten vor?
	 */
	public boolean isLaboratoryAvailable() {
		// A patient ID of zero or below means no patient, so the server is not queried.
		if (patID <= 0) {
			return false;
		}

		try {
			// String.matches needs a full match, so only "10" or "11" pass. In MUMPS these $D
			// values mean the node has subnodes, while "1" (a value only) counts as no data.
			return evaClient.getEVAConnector().executeCommand(uci,
					"W $D(^LABOR(" + patID + "))").matches("1[01]");
		} catch (final MumpsExecuteException | RemoteException ex) {
			logger.log(Level.WARNING,
					"Vorhandensein von Labordaten konnte nicht ermittelt werden; Pat. " + patID + "/" + uci, ex);
		}

		return false;
	}

	/**
	 * Gibt das Datum des Medikationsplans als String im Format "yyyyMMdd" zurück. Bei nicht vorhandenem Medikationsplan
	 * oder Fehlern leerer String.
	 *
	 * @return Leer oder Datum des Medikationsplans
	 */
	public String getMedicationPlanDate() {
		if (patID <= 0) {
			return "";
		}

		try {
			// The server output is returned as is. MPWorker parses it as "yyyyMMdd" to build the
			// file name.
			return evaConnector.executeCommand(uci,
					MumpsHelper.buildMumpsCall("W $$GETPDF^MPLAND", patID, dateTimeFormatter.format(LocalDateTime.now()), "", "", 1));
		} catch (final MumpsExecuteException | RemoteException ex) {
			logger.log(Level.WARNING, "Verfügbarkeit des Medikationsplans konnte nicht ermittelt werden", ex);
		}

		return "";
	}

	/**
	 * Öffnet den {@link ArchiveFilesDialog}. Ausgewählte Dokumente werden durch den {@link ArchiveDocumentExtractor}
	 * geladen.
	 *
	 * @return Ausgewählte Dateien oder leere Liste, falls keine Auswahl oder Fehler
	 */
	public List<File> selectArchiveFiles(final Window pParent) {
		// Long.MAX_VALUE means no size limit.
		return selectArchiveFiles(pParent, Long.MAX_VALUE);
	}

	/**
	 * Öffnet den {@link ArchiveFilesDialog}. Ausgewählte Dokumente werden durch den {@link ArchiveDocumentExtractor}
	 * geladen.
	 *
	 * @param pMaxFileSize Maximale Dateigröße in Bytes
	 *
	 * @return Ausgewählte Dateien oder leere Liste, falls keine Auswahl oder Fehler
	 */
	public List<File> selectArchiveFiles(final Window pParent, final long pMaxFileSize) {
		final LinkedList<File> attachedFiles = new LinkedList<>();
		// The per-document lists are concatenated in map order.
		selectArchiveDocuments(pParent, pMaxFileSize).values().forEach(attachedFiles::addAll);

		return attachedFiles;
	}

	/**
	 * Öffnet den {@link ArchiveFilesDialog}. Ausgewählte Dokumente werden durch den {@link ArchiveDocumentExtractor}
	 * geladen.
	 *
	 * @return Ausgewählte Dateien je Dokument oder leere Map, falls keine Auswahl oder Fehler
	 */
	public Map<Document, List<File>> selectArchiveDocuments(final Window pParent) {
		return selectArchiveDocuments(pParent, Long.MAX_VALUE);
	}

	/**
	 * Öffnet den {@link ArchiveFilesDialog}. Ausgewählte Dokumente werden durch den {@link ArchiveDocumentExtractor}
	 * geladen und anschließend umbenannt.
	 *
	 * @param pMaxFileSize Maximale Dateigröße in Bytes
	 *
	 * @return Ausgewählte Dateien je Dokument oder leere Map, falls keine Auswahl oder Fehler
	 */
	public Map<Document, List<File>> selectArchiveDocuments(final Window pParent, final long pMaxFileSize) {
		final LinkedHashMap<Document, List<File>> documentFiles = new LinkedHashMap<>();

		// Dateimetadaten ermitteln
		final ArchiveDocumentsMetadataWorker metadataWorker = new ArchiveDocumentsMetadataWorker(evaClient, patID);
		ProgressDialog progressDialog = new ProgressDialog(evaClient, metadataWorker, pParent, null, true, null, true,
				"EVA Archiv-Dokumente laden", "Dokumenteninformationen werden abgerufen",
				"Bitte warten Sie einen Moment.");
		final Object result = progressDialog.showDialog();

		ArrayList<Document> archiveDocuments = null;
		if (metadataWorker.getErrorMessage() != null) {
			final String [] messageParts = metadataWorker.getErrorMessage().split("\u001F");

			EvaOkDialog.getInstance(evaClient).showDialog(null, null, messageParts[0].equals("WARNING") ? 1
					: 2, messageParts[1], messageParts[2], messageParts[3]);

			return documentFiles;
		} else if (result != null) {
			archiveDocuments = (ArrayList<Document>) result;
		}
		// A null result without an error message means the dialog was cancelled.
		if (archiveDocuments == null) {
			return documentFiles; // Cancelled
		} else if (archiveDocuments.isEmpty()) {
			final String gender = getPatientGender();

			EvaOkDialog.getInstance(evaClient).showDialog(pParent, null, 0,
					"Keine EVA Archiv-Dokumente vorhanden", (gender.equals("W") ? "Patientin" : "Patient")
							+ " sind keine EVA Archiv-Dokumente zugeordnet", "Bitte ordnen Sie "
							+ (gender.equals("W") ? "der Patientin" : "dem Patienten") + " zuerst EVA Archiv-Dokumente zu.");
			return documentFiles;
		}

		// Dateiauswahl
		final ArchiveFilesDialog archiveFilesDialog = new ArchiveFilesDialog(evaClient, pParent,
				ArchiveFilesDialog.generateTableEntries(archiveDocuments, metadataWorker.getFileSizesMap(), pMaxFileSize,
						false, null, null
				), true
		);
		if (archiveFilesDialog.getSelectedArchiveDocuments().isEmpty()) {
			return documentFiles; // Keine Auswahl
		}

		// Dateien übertragen
		final ArchiveDocumentExtractor archiveDocumentExtractor = new ArchiveDocumentExtractor(evaClient,
				archiveFilesDialog.getSelectedArchiveDocuments());
		progressDialog = new ProgressDialog(evaClient, archiveDocumentExtractor, pParent, null,
				true, null, archiveFilesDialog.getSelectedArchiveDocuments().size() == 1,
				"EVA Archiv-Dateitransfer", archiveFilesDialog.getSelectedArchiveDocuments().size() == 1
						? "Dokument wird von Server bezogen" : archiveFilesDialog.getSelectedArchiveDocuments().size()
								+ " Dokumente werden vom Server bezogen", "Bitte warten Sie einen Moment.");
		final Object result2 = progressDialog.showDialog();
		if (result2 == null) {
			archiveDocumentExtractor.showErrorDialog(pParent);
			return documentFiles; // Fehler
		}

		final HashMap<Document, ArrayList<Path>> paths = (HashMap<Document, ArrayList<Path>>) result2;

		// Dateien sinnvoll umbenennen
		for (final Map.Entry<Document, ArrayList<Path>> entry : paths.entrySet()) {
			final Document document = entry.getKey();
			// All files of one document are assumed to share the directory of the first path.
			final Path parentDir = entry.getValue().get(0).getParent();
			String fileName = "EVA-Archiv_" + document.getDBIndex();

			if (document.getDescription() != null && !document.getDescription().isEmpty()) {
				// Characters not allowed in Windows file names, plus spaces, become "_", and runs
				// of "_" are collapsed. For example, "Brief an Hausarzt: Kopie" becomes
				// "Brief_an_Hausarzt_Kopie" (23 characters). Longer names are cut to 30
				// characters.
				fileName = document.getDescription().replaceAll("[\\\\/:\\*\\?\"<>\\| ]+", "_").replaceAll("__+", "_");
				if (fileName.length() > 30) {
					fileName = fileName.substring(0, 30);
				} else if (fileName.isEmpty()) {
					fileName = "EVA-Archiv_" + document.getDBIndex(); // Leeren Dateinamen vermeiden
				}
			}

			// Dateien verschieben und Namen evtl. mit Index hinten anfügen
			final LinkedList<String> fileNames = new LinkedList<>();
			fileNames.addAll(entry.getValue().stream().map(entryPath -> entryPath.getFileName().toString()).collect(
					Collectors.toList()));

			for (int i = 0; i < document.getEntrys().size(); i++) {
				String entryFileName = fileName;

				// A numeric suffix is added only when a document has several entries, giving
				// "Brief_1", "Brief_2" and so on.
				if (document.getEntrys().size() > 1) {
					entryFileName += "_" + (i + 1);
				}

				// Führende Ziffern des Eintragsnamens durch den Dateinamen ersetzen, Dateiendung bleibt erhalten
				entryFileName = document.getEntrys().get(i).getName().replaceAll("^\\d+",
						Matcher.quoteReplacement(entryFileName));
				while (fileNames.contains(entryFileName)) {
					// Für den Fall, dass bereits eine Datei mit dem Namen im übergeordneten Archiv-Dokument vorhanden ist
					entryFileName = util.Misc.renameDoubledFile(entryFileName, false);
				}

				// Datei verschieben
				final Path sourcePath = parentDir.resolve(document.getEntrys().get(i).getName());
				final Path targetPath = sourcePath.getParent().resolve(entryFileName);
				try {
					// REPLACE_EXISTING overwrites any existing file with the target name in that
					// directory.
					Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);

					fileNames.remove(sourcePath.getFileName().toString());
					fileNames.add(entryFileName);
				} catch (final IOException ex) {
					logger.log(Level.SEVERE, "Datei konnte nicht verschoben werden: \""
							+ sourcePath.toAbsolutePath() + "\" -> " + targetPath.toAbsolutePath(), ex);

					// If a move fails, the method returns the files collected so far. Files of
					// earlier documents remain renamed on disk.
					return documentFiles;
				}

				// Only moved files are recorded. The map order follows the iteration order of the
				// extractor's HashMap, not the selection order.
				documentFiles.computeIfAbsent(document, d -> new LinkedList<>()).add(targetPath.toFile());
			}
		}

		return documentFiles;
	}

	/**
	 * Fügt Labordaten als Anhang hinzu. Ist der Patient nicht der aktuell im EVA-Client aufgerufene, wird nach
	 * Bestätigung ein Patientenwechsel durchgeführt und nach erfolgtem Wechsel
	 * {@link #addLaboratoryAttachment(Window, Consumer)} aufgerufen.
	 */
	public void selectLaboratory(final Window pParent, final Consumer<List<File>> pSink) {
		// If the same UCI and patient are already open, the attachment is added directly without
		// any dialog.
		if (uci.equals(evaClient.getUCI()) && patID == evaClient.getPatientID()) {
			addLaboratoryAttachment(pParent, pSink);
			return;
		}

		// Hinweis auf Patientenwechsel und evtl. Wechsel
		boolean patGenderIsFemale = false, previousPatGenderIsFemale = false;
		// The gender is used only for the dialog wording. If the lookup fails, both flags stay
		// false and the male wording is used.
		try {
			patGenderIsFemale = evaConnector.getEVAPatient(uci, patID).getGeschlecht().equalsIgnoreCase("W");
			if (evaClient.getPatientID() > 0) {
				previousPatGenderIsFemale = evaConnector.getEVAPatient(evaClient.getUCI(),
						evaClient.getPatientID()).getGeschlecht().equalsIgnoreCase("W");
			}
		} catch (final MumpsExecuteException | PatientNotExistentException | RemoteException ex) {
			// Nur für Dialog
			logger.log(Level.WARNING, "Patientengeschlecht konnte nicht ermittelt werden", ex);
		}

		final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(pParent, null, (patGenderIsFemale
				&& previousPatGenderIsFemale ? "Patientin" : "Patient") + " wechseln", (patGenderIsFemale
						&& previousPatGenderIsFemale ? "Patientinnenwechsel" : "Patientenwechsel") + " für Labor notwendig",
						"<html>Sie müssen " + (patGenderIsFemale ? "die Patientin" : "den Patienten") + " aufrufen, um Labordaten anhängen zu können.<br>"
								+ "Möchten Sie " + (patGenderIsFemale && previousPatGenderIsFemale ? "die Patientin" : "den Patienten")
								+ " wechseln?</html>", "2",
								true, ""
		);
		// Only the answer "2" continues. The constant-first equals also handles a null answer.
		if (!"2".equals(choice)) {
			return;
		}

		try {
			evaClient.switchToPatient(uci, false, patID);
		} catch (final MumpsExecuteException | RemoteException ex) {
			logger.log(Level.SEVERE, "Patientenwechsel fehlgeschlagen: PNR " + evaClient.getPatientID()
					+ " (" + evaClient.getUCI() + ") -> PNR " + patID + " (" + uci + ")", ex);

			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
					"Patientenwechsel fehlgeschlagen", (previousPatGenderIsFemale ? "Patientin" : "Patient")
							+ " konnte nicht gewechselt werden", "Bitte rufen Sie " + (patGenderIsFemale ? "die Patientin"
									: "den Patienten") + " manuell auf."
			);
			return;
		}

		// Warten auf Patientenwechsel
		evaClient.getSwExecutorService().submit(() -> {
			// Waits up to 15_000 ms, polling every 5 ms, for the client to report the target UCI
			// and patient. The code does not rely on the switch being visible when switchToPatient
			// returns.
			final long maxTime = System.currentTimeMillis() + 15_000;
			while ((!evaClient.getUCI().equals(uci) || evaClient.getPatientID() != patID)
					&& System.currentTimeMillis() < maxTime) {
				try {
					Thread.sleep(5);
				} catch (final InterruptedException ex) {
				}
			}

			// Labordaten anfügen, wenn Patientenwechsel geklappt hat
			if (evaClient.getUCI().equals(uci) && evaClient.getPatientID() == patID) {
				SwingUtilities.invokeLater(() -> addLaboratoryAttachment(pParent, pSink));
			}
		});
	}

	/**
	 * Legt ein temporäres Verzeichnis an, hinterlegt dessen Pfad unter {@link #laborPrintjobName} in
	 * {@link #printPreferences} und startet das Labor-Plugin. Ein Hintergrund-Thread prüft alle 5 Millisekunden, maximal
	 * fünf Minuten lang, ob der Eintrag durch den Pfad der erzeugten PDF-Datei ersetzt wurde. Eine valide PDF-Datei wird
	 * an {@code pSink} übergeben, bei Fehlern wird ein entsprechender Dialog angezeigt.
	 */
	private void addLaboratoryAttachment(final Window pParent, final Consumer<List<File>> pSink) {
		Path pathTempDirectory;

		try {
			pathTempDirectory = Files.createTempDirectory("ePA_");
		} catch (final IOException ex) {
			logger.log(Level.SEVERE,
					"Anlegen eines temporären Verzeichnisses für den Labordatenanhang fehlgeschlagen", ex);

			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler",
					"Temporäres Verzeichnis konnte nicht angelegt werden", "<html>Aufgrund eines Dateifehlers "
							+ "konnte kein temporäres Verzeichnis für den Labordatenanhang angelegt werden.<br>"
							+ "Bitte starten Sie Ihren Computer neu und versuchen es erneut.</html>"
			);
			return;
		}

		evaClient.getSwExecutorService().submit(() -> {
			try {
				final String tempDirectoryPath = pathTempDirectory.toAbsolutePath().toString();
				String filePath = "";
				// The temp directory path is both the input for the plugin and the "no answer yet"
				// marker tested below. The key includes evaClient.getEvaRandomID(), so each client
				// instance uses its own entry in the shared print node.
				printPreferences.put(laborPrintjobName, tempDirectoryPath);

				// Warten auf PDF-Datei
				final long maxTime = System.currentTimeMillis() + 300_000;
				// The loop stops once the stored value differs from the temp directory path. The
				// lab plugin answers by overwriting the key with a PDF path, an empty string or an
				// "ERROR" message. Polling runs every 5 ms for at most 300_000 ms, which is five
				// minutes.
				while (System.currentTimeMillis() < maxTime
						&& (filePath = printPreferences.get(laborPrintjobName, "")).equals(tempDirectoryPath)) {
					// A shut-down executor means the client is closing. Returning here still runs
					// the finally block, which removes the key.
					if (evaClient.getSwExecutorService().isShutdown()) {
						// EvaClient wurde geschlossen
						return;
					}

					try {
						Thread.sleep(5);
					} catch (final InterruptedException ex) {
					}
				}

				// PDF-Datei ausgeben
				if (filePath.equals(tempDirectoryPath)) {
					// Nach 5 Minuten keine Datei gefunden
					logger.fine("Es wurden innerhalb von fünf Minuten keine Labordaten ausgewählt -> Aktion wird abgebrochen");
					// The value still equals the temp directory only when the five-minute deadline
					// passed without an answer.
					return;
				}

				final File pdfFile = new File(filePath);
				// An empty value or a directory counts as no result and ends without a dialog.
				if (filePath.isEmpty() || pdfFile.isDirectory()) {
					return; // Kein Ergebnis
				} else if (filePath.startsWith("ERROR")) {
					final String[] message = filePath.split("\u001F", 4);
					if (message.length == 4) {
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, message[1], message[2], message[3]);
						return;
					} else {
						try {
							// Only laborPrintjobName is removed, so entries of other print jobs
							// stay in the print node.
							printPreferences.remove(laborPrintjobName);
							printPreferences.flush();
						} catch (final BackingStoreException ex) {
							logger.log(Level.SEVERE, "Registry konnte nicht bereinigt werden: " + printPreferences.absolutePath(), ex);
						}

						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
								"Unerwarteter Fehler", "Es ist ein unerwarteter Fehler aufgetreten", "Bitte versuchen Sie es erneut."
						);
						return;
					}
				} else if (pdfFile.exists()) {
					// PDFBox loads the file only to check that it is a readable PDF. The document
					// is closed by try-with-resources, and the sink receives the File, not the
					// PDDocument.
					try (final PDDocument pdDocument = Loader.loadPDF(pdfFile)) {
						// pSink is always called on the Swing event thread.
						SwingUtilities.invokeLater(() -> pSink.accept(List.of(pdfFile)));
					} catch (final IOException ex) {
						logger.severe("Übergebene Datei (Labordatenanhang) ist nicht valide: " + filePath);

						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler",
								"Datei konnte nicht gelesen werden", "<html>Die vom Labor übergebene PDF-Datei "
										+ "ist nicht valide.<br>Bitte versuchen Sie es erneut.</html>");
					}
				} else {
					logger.severe("Übergebene Datei (Labordatenanhang) existiert nicht: " + filePath);

					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler",
							"Datei konnte nicht gefunden werden", "<html>Die vom Labor übergebene Datei "
									+ "existiert nicht.<br>Bitte versuchen Sie es erneut.</html>");
				}
			} finally {
				// This runs on every exit path, including timeout, shutdown and errors, so the key
				// does not outlive the job.
				printPreferences.remove(laborPrintjobName);
				SwingUtilities.invokeLater(() -> {
					pParent.toFront();
					pParent.requestFocus();
				});
			}
		});

		// The mail window goes behind the main frame so the plugin started next is in front. The
		// watcher task is submitted before the plugin starts.
		pParent.toBack();
		evaClient.getMainFrame().toFront();
		evaClient.getMainFrame().requestFocus();
		evaClient.startPlugin("Labor {empty_value} eAbr", false);
	}

	/**
	 * Lässt vom Server eine Medikationsplan-PDF erstellen, verschiebt diese in ein lokales temporäres Verzeichnis und gibt
	 * die Datei zurück. Fehler werden in einem {@link EvaOkDialog} angezeigt.
	 *
	 * @return Medikationsplan-PDF oder {@code null} bei Abbruch oder Fehler
	 *
	 * @see ProgressDialog
	 */
	public File createMedicationPlan(final Window pParent) {
		final String medicationPlanDate = getMedicationPlanDate();
		final MPWorker mpWorker = new MPWorker(medicationPlanDate);
		final ProgressDialog progressDialog = new ProgressDialog(evaClient, mpWorker, pParent, null, true, null, true, "Medikationsplan erzeugen",
				"PDF-Datei wird erstellt", "Bitte warten Sie einen Moment..."
		);
		progressDialog.showDialog();

		// A result needs no cancellation, an empty error title and a set path. Cancelling without
		// an error returns null and shows no dialog.
		if (!mpWorker.isCancelled() && mpWorker.getErrorMessage()[0].isEmpty() && mpWorker.getPath() != null) {
			return mpWorker.getPath().toFile();
		} else if (!mpWorker.getErrorMessage()[0].isEmpty()) {
			final String[] errorMessage = mpWorker.getErrorMessage();

			EvaOkDialog.getInstance(evaClient).showDialog(pParent, null, 2, errorMessage[0], errorMessage[1],
					errorMessage[2]);
		}

		return null;
	}

	/**
	 * SwingWorker, um die Erzeugung und Übernahme der Medikationsplan-PDF auszuführen. Die PDF-Datei wird mit Hilfe von
	 * {@code $$GETPDF^MPLAND} unter einem zufälligen Dateinamen im Evaext-Verzeichnis erzeugt und anschließend mit neuem
	 * Namen in ein temporäres Verzeichnis verschoben.<br>
	 * <br>
	 * Bei Fehlern wird {@link #errorMessage} (Titel, Fehlermeldung, Text) für die spätere Fehleranzeige gesetzt.
	 */
	private class MPWorker extends SwingWorker {
		private final String medicationPlanDate;
		private Path path;
		/**
		 * An empty first element means no error, and createMedicationPlan checks only that
		 * element.
		 */
		private final String[] errorMessage = {"", "", ""};

		@Override
		protected Object doInBackground() throws Exception {
			firePropertyChange("PROGRESS", null, 1);

			Path tempDirectory;
			try {
				tempDirectory = Files.createTempDirectory("ePA_");
			} catch (final IOException ex) {
				logger.log(Level.SEVERE, "Temporäres Verzeichnis für den Medikationsplan konnte nicht erzeugt werden", ex);

				errorMessage[0] = "Dateifehler";
				errorMessage[1] = "Temporäres Verzeichnis konnte nicht angelegt werden";
				errorMessage[2] = "<html>Aufgrund eines Dateifehlers konnte kein temporäres Verzeichnis für den Medikationsplan angelegt "
						+ "werden.<br>Bitte starten Sie Ihren Computer neu und versuchen es erneut.</html>";

				return null;
			}

			// The random part ranges from 0 to 99_999, for example "MP_4711_52831.pdf". The server
			// writes the file to /evaext/TEMP, and the client reads it from getPathToEvaextEio()
			// plus "TEMP".
			final String fileName = "MP_" + patID + "_" + (int) (Math.random() * 100_000) + ".pdf";
			try {
				evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$GETPDF^MPLAND",
						patID, dateTimeFormatter.format(LocalDateTime.now()), "/evaext/TEMP", fileName));
			} catch (final MumpsExecuteException | RemoteException ex) {
				logger.log(Level.SEVERE, "Medikationsplan-PDF konnte nicht erzeugt werden", ex);

				errorMessage[0] = "Datenbankfehler";
				errorMessage[1] = "PDF konnte nicht erzeugt werden";
				errorMessage[2] = "<html>Aufgrund eines Datenbankfehlers konnte keine PDF vom Medikationsplan erzeugt werden.<br>Bitte "
						+ "versuchen Sie es später erneut.</html>";

				return null;
			}

			final Path serverPath = Paths.get(evaClient.getPathToEvaextEio(), "TEMP", fileName);
			if (!Files.exists(serverPath)) {
				logger.severe("Medikationsplan-PDF nicht vorhanden: " + serverPath.toAbsolutePath());

				errorMessage[0] = "Dateifehler";
				errorMessage[1] = "Datei existiert nicht";
				errorMessage[2] = "<html>Aufgrund eines unbekannten Fehlers wurde keine PDF vom Medikationsplan erzeugt.<br>Bitte versuchen "
						+ "Sie es erneut.</html>";

				return null;
			}

			String attachmentFileName = "Medikationsplan.pdf";
			try {
				// The date is reformatted from yyyyMMdd to dd_MM_yyyy. An empty or unparsable date
				// keeps "Medikationsplan.pdf".
				attachmentFileName = "Medikationsplan_" + fileDateTimeFormatter.format(dateTimeFormatter.parse(
						medicationPlanDate)) + ".pdf";
			} catch (final DateTimeParseException ex) {
				// Standard-Dateiname verwenden
				logger.log(Level.WARNING, "Datum konnte nicht geparst werden (yyyyMMdd): " + medicationPlanDate, ex);
			}

			try {
				// The move removes the server copy. If it fails, path stays null and errorMessage
				// is set.
				path = Files.move(serverPath, tempDirectory.resolve(attachmentFileName));
			} catch (final IOException ex) {
				logger.log(Level.SEVERE, "Medikationsplan konnte nicht verschoben werden: " + serverPath.toAbsolutePath()
						+ " -> " + tempDirectory.toAbsolutePath(), ex);

				errorMessage[0] = "Dateifehler";
				errorMessage[1] = "Datei konnte nicht verschoben werden";
				errorMessage[2] = "<html>Der erzeugte Medikationsplan konnte nicht vom Server auf den lokalen Rechner "
						+ "verschoben werden.<br>Bitte versuchen Sie es erneut.</html>";
			}

			return null;
		}

		@Override
		protected void done() {
			// "RESULT" fires after doInBackground has finished, on success and on error alike.
			firePropertyChange("RESULT", null, null);
		}

		private Path getPath() {
			return path;
		}

		private String[] getErrorMessage() {
			return errorMessage;
		}

		private MPWorker(final String pMedicationPlanDate) {
			medicationPlanDate = pMedicationPlanDate;
		}
	}

	/**
	 * Ermittelt das Geschlecht des Patienten; bei Fehlern wird "M" zurückgegeben.
	 */
	private String getPatientGender() {
		try {
			return evaConnector.getEVAPatient(uci, patID).getGeschlecht();
		} catch (final MumpsExecuteException | PatientNotExistentException | RemoteException ex) {
			logger.log(Level.FINE, "Patientengeschlecht konnte nicht ermittelt werden", ex);
		}

		// This fallback leads to the male wording in the dialogs.
		return "M";
	}

}
