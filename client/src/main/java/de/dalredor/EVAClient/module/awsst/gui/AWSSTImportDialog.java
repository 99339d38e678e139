/*
 * Runs an AWSST import in a dialog that owns the progress labels, bars and state the import worker
 * reads and updates. When the window opens, postShow chains the steps: it may validate the
 * directory, then reads the import filter, loads the ID mapping from the database, scans the
 * directory tree for XML files, and finally starts an ImportWorker. Each step runs as a
 * SwingWorker inside a ProgressDialog, which returns the value the worker fires as "RESULT". A
 * null result is treated as the user cancelling. Closing the window saves the mapping back on a
 * background executor, frees the singleton slot and stops the elapsed-time timer.
 */
package de.dalredor.EVAClient.module.awsst.gui;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.awsst.gui.swingworker.ImportWorker;
import de.dalredor.EVAClient.module.awsst.object.ImportFilter;
import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAClient.module.awsst.util.AWSSTValidator;
import de.dalredor.EVAClient.module.awsst.util.Constants;
import de.dalredor.EVAClient.module.awsst.util.Misc;
import de.dalredor.EVAClient.module.awsst.util.MultiMap;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Desktop;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.text.StringEscapeUtils;

public class AWSSTImportDialog extends JDialog
{
	/**
	 * Holds the one open dialog; windowClosed resets it to null so a new dialog can be created.
	 */
	private static final AtomicReference<AWSSTImportDialog> instance = new AtomicReference<>();
	/**
	 * Returns null while a dialog already exists, otherwise creates and stores a new one.
	 * Synchronization keeps two concurrent callers from both passing the null check.
	 */
	public static synchronized AWSSTImportDialog getInstance(EVAClient evaClient, Path importDirectory)
	{
		return instance.get() != null
			? null
			: instance.updateAndGet((AWSSTImportDialog oldValue) -> new AWSSTImportDialog(evaClient, importDirectory));
	}

	// Validierung des Import-Verzeichnisses nur, wenn das Programm nicht aus der IDE heraus gestartet wurde.
	public static boolean VALIDATE;

	private final EVAClient evaClient;
	private final Path importDirectory;

	/**
	 * A single thread that refreshes the elapsed-time label once per second from detectImportFiles
	 * on; windowClosed shuts it down.
	 */
	private final ScheduledExecutorService timerExecutor = Executors.newScheduledThreadPool(1);
	/**
	 * Set when the directory scan starts and read by the timer task, so it must be assigned before
	 * the timer is scheduled.
	 */
	private LocalDateTime startTime;
	private final JPanel plFilesTotal = new JPanel(new GridBagLayout());
	private final JLabel lbFilesTotal = new JLabel("Dateien insgesamt:");
	private final JLabel lbFilesTotalNumber = new JLabel();
	private final JLabel lbFilesProcessed = new JLabel("Dateien verarbeitet:");
	private final JLabel lbFilesProcessedNumber = new JLabel();
	private final JLabel lbStarted = new JLabel("Gestartet:");
	private final JLabel lbStartedNumber = new JLabel();
	private final JLabel lbTimeTotal = new JLabel("Zeit insgesamt:");
	private final JLabel lbTimeTotalNumber = new JLabel();
	private final JPanel plActualFile = new JPanel(new GridBagLayout());
	private final JLabel lbActualFile = new JLabel("Aktuelle Datei:");
	private final JLabel lbActualFileName = new JLabel();
	private final JLabel lbActualDirectory = new JLabel("Aktuelles Verzeichnis:");
	private final JLabel lbActualDirectoryName = new JLabel();
	private final JPanel plProgress = new JPanel(new GridBagLayout());
	private final JLabel lbDirectoryProgress = new JLabel("Verzeichnisfortschritt:");
	private final JProgressBar progDirectory = new JProgressBar();
	private final JLabel lbProgressTotal = new JLabel("Gesamtfortschritt:");
	private final JProgressBar progTotal = new JProgressBar();

	private final ImportFilter importFilter = new ImportFilter();
	// Key ist das Importverzeichnis, Value ist die Liste der Dateien darin
	private final HashMap<Path, LinkedList<Path>> importPaths = new HashMap<>();

	/**
	 * Read on the event thread in windowClosing and written from postShow, detectImportFiles and
	 * the public setter; volatile makes each write visible across threads.
	 */
	private volatile ImportStatus importStatus = ImportStatus.INITIALIZED;

	/**
	 * ID mapping loaded from ^AWSST("import","mapping",…) before the import, shared with the
	 * worker through getMapping and written back by saveMapping on close.
	 */
	private final MultiMap mapping = new MultiMap();



	private AWSSTImportDialog(EVAClient evaClient, Path importDirectory)
	{
		this.evaClient = evaClient;
		this.importDirectory = importDirectory;
		// A static field set on each construction, so it always reflects the most recent dialog.
		VALIDATE = !evaClient.isStartFromIde();

		initComponents();
		setTitle("AWSST – Import");
		setLocationRelativeTo(evaClient.getTerminalPanel().getTerminalFrame());
		// Closing is left to the windowClosing listener, which can refuse while an import is
		// running.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	}


	private void initComponents()
	{
		setLayout(new GridBagLayout());

		// Fixes each value label to the width of its longest expected text, so the layout does not
		// shift as the texts change.
		util.Misc.setComponentSize(
			lbFilesTotalNumber,
			Misc.calculateStringBoundaries(lbFilesTotalNumber, "1.000.000 ") // Whitespace für Abstand
		);
		util.Misc.setComponentSize(
			lbStartedNumber,
			Misc.calculateStringBoundaries(lbStartedNumber, "01.01.2000 12:00 Uhr ") // Whitespace für Abstand
		);
		util.Misc.setComponentSize(
			lbTimeTotalNumber,
			Misc.calculateStringBoundaries(lbStartedNumber, "99 Tage 23 Stunden 59 Minuten 59 Sekunden ") // Whitespace für Abstand
		);

		progTotal.setStringPainted(true);
		progDirectory.setStringPainted(true);

		// Spacing scales with the client's font factor; a factor of 1.5 gives gaps of 3, 12, 18
		// and 33 pixels.
		int smallGap = (int) (2 * evaClient.getFontSizeFactor());
		int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
		int defaultGap = (int) (12 * evaClient.getFontSizeFactor());
		int largeGap = (int) (22 * evaClient.getFontSizeFactor());


		plFilesTotal.add(lbFilesTotal, util.Misc.createGBC(0, 0, 1, new Insets(0, 0, smallGap, mediumGap)));
		plFilesTotal.add(lbFilesTotalNumber, util.Misc.createGBC(1, 0, 1, new Insets(0, 0, smallGap, defaultGap)));

		plFilesTotal.add(lbFilesProcessed, util.Misc.createGBC(0, 1, 1, new Insets(0, 0, 0, mediumGap)));
		plFilesTotal.add(lbFilesProcessedNumber, util.Misc.createGBC(1, 1, 1, new Insets(0, 0, 0, defaultGap)));

		plFilesTotal.add(lbStarted, util.Misc.createGBC(2, 0, 1, new Insets(0, 0, smallGap, mediumGap)));
		plFilesTotal.add(lbStartedNumber, util.Misc.createGBC(3, 0, 1, new Insets(0, 0, smallGap, 0)));

		plFilesTotal.add(lbTimeTotal, util.Misc.createGBC(2, 1, 1, new Insets(0, 0, 0, mediumGap)));
		plFilesTotal.add(lbTimeTotalNumber, util.Misc.createGBC(3, 1, 1));

		add(plFilesTotal, util.Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, largeGap, mediumGap)));


		plActualFile.add(lbActualFile, util.Misc.createGBC(0, 0, 1, new Insets(0, 0, smallGap, mediumGap)));
		plActualFile.add(lbActualFileName, util.Misc.createGBC(1, 0, -1, new Insets(0, 0, smallGap, 0)));

		plActualFile.add(lbActualDirectory, util.Misc.createGBC(0, 1, 1, new Insets(0, 0, 0, mediumGap)));
		plActualFile.add(lbActualDirectoryName, util.Misc.createGBC(1, 1, -1));

		add(plActualFile, util.Misc.createGBC(0, 1, 1, new Insets(0, mediumGap, largeGap, mediumGap)));


		plProgress.add(lbDirectoryProgress, util.Misc.createGBC(0, 0, 1, new Insets(0, 0, smallGap, 0)));
		plProgress.add(progDirectory, util.Misc.createGBC(0, 1, -1, new Insets(0, 0, defaultGap, 0)));

		plProgress.add(lbProgressTotal, util.Misc.createGBC(0, 2, 1, new Insets(0, 0, smallGap, 0)));
		plProgress.add(progTotal, util.Misc.createGBC(0, 3, -1));

		add(plProgress, util.Misc.createGBC(0, 2, -1, -1, new Insets(0, mediumGap, mediumGap, mediumGap)));

		pack();
		// The packed size becomes the minimum, so the window cannot shrink below its laid-out
		// content.
		setMinimumSize(getSize());
		util.Misc.addEscapeKeyListener(this, false);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// The cancel prompt appears only while the status is RUNNING; in any other state
				// the window closes at once.
				if (importStatus == ImportStatus.RUNNING)
				{
					String choice = EvaJnaDialog
						.getInstance(evaClient)
						.showDialog(
							AWSSTImportDialog.this,
							null,
							"AWSST – Import",
							"Import im Gange",
							"""
							<html>Möchten Sie den gerade laufenden Import wirklich abbrechen?<br><br>\
							Bis jetzt importierte Dateien verursachen, ohne ihren Kontext,<br>\
							möglicherweise Probleme in Ihrem System.</html>""",
							"1",
							false,
							""
						);
					// Only the answer "2" goes on to dispose; any other answer returns and keeps
					// the dialog and the import alive.
					if (!choice.equals("2"))
						return;
				}

				dispose();
			}

			@Override
			public void windowClosed(WindowEvent e)
			{
				// Runs after every close, including after errors or cancellation. It runs on the
				// client's executor so the database writes do not block the event thread.
				evaClient.getSwExecutorService().submit(() -> saveMapping());
				instance.set(null);
				timerExecutor.shutdown();
			}

			@Override
			public void windowOpened(WindowEvent e)
			{
				// The preparation chain starts only once the window is visible.
				postShow();
			}
		});
	}


	private void postShow()
	{
		// Set first, so a close request during validation, loading or scanning also asks for
		// confirmation.
		importStatus = ImportStatus.RUNNING;

		if (VALIDATE)
		{
			AWSSTValidator validator = new AWSSTValidator(evaClient, this);
			if (!validator.validate(importDirectory))
			{
				dispose();
				return;
			}
		}

		Result result = importFilter.read(evaClient);
		if (!result.isSuccess())
		{
			importStatus = ImportStatus.ERROR;

			result.showErrorMessage(evaClient, this);
			dispose();
			return;
		}

		result = initializeMapping();
		// A null result means the mapping progress dialog returned nothing; this is treated as a
		// cancel and closes without a message.
		if (result == null)
		{
			importStatus = ImportStatus.CANCELLED;

			dispose();
			return;
		}
		else if (!result.isSuccess())
		{
			importStatus = ImportStatus.ERROR;

			result.showErrorMessage(evaClient, this);
			dispose();
			return;
		}

		// A failed result here covers two cases: a user cancel, which detectImportFiles marks as
		// CANCELLED, and a real error that carries a message.
		result = detectImportFiles();
		if (!result.isSuccess())
		{
			// Bei Abbruch durch den Benutzer ohne Fehlermeldung schließen
			if (importStatus == ImportStatus.CANCELLED)
			{
				dispose();
				return;
			}
			else
			{
				importStatus = ImportStatus.ERROR;

				result.showErrorMessage(evaClient, this);
				dispose();
				return;
			}
		}

		// The maximum comes from the scan count. With one file the bar reads "0 / 1 Datei"; with
		// more files the plural is used.
		progTotal.setString(
			"0 / " + Misc.formatNumber(progTotal.getMaximum()) + " "
				+ (progTotal.getMaximum() == 1 ? "Datei" : "Dateien")
		);

		// From here the worker drives the labels and bars; showResult takes the finished worker.
		ImportWorker importWorker = new ImportWorker(evaClient, this);
		importWorker.execute();
	}

	/**
	 * On import failure this shows the error and returns without disposing, so the dialog stays
	 * open.
	 */
	public void showResult(ImportWorker importWorker)
	{
		if (!importWorker.getResult().isSuccess())
		{
			importWorker.getResult().showErrorMessage(evaClient, this);
			return;
		}

		// The report is built off the event thread, and its Result is fired as "RESULT" for the
		// progress dialog to return.
		SwingWorker<Void, Void> swingWorker = new SwingWorker<>()
		{
			@Override
			protected Void doInBackground() throws Exception
			{
				firePropertyChange("PROGRESS", null, 1);
				firePropertyChange("RESULT", null, importWorker.generateFinalReport());

				return null;
			}
		};

		ProgressDialog dialog = new ProgressDialog(
			evaClient,
			swingWorker,
			this,
			null,
			false,
			null,
			true,
			"AWSST-Import",
			"Importbericht generieren",
			"Bitte warten Sie einen Moment ..."
		);

		// No result closes the dialog without a summary.
		Result result = (Result) dialog.showDialog();
		if (result == null)
		{
			dispose();
			return;
		}


		// Shows the four file and element counters from the worker as an HTML table, above the
		// report details.
		String importMessage = "<html>Ergebnis des Imports:<br><br>" + Misc.generateHTMLTable(
			"Erfolgreich importierte Dateien",
			importWorker.getSuccessfullyImportedFilesCount(),
			"Dateien mit Importfehlern",
			importWorker.getFailedImportedFilesCount(),
			"Erfolgreich importierte Elemente",
			importWorker.getSuccessfullyImportedElementsCount(),
			"Elemente mit Importfehlern",
			importWorker.getFailedImportedElementsCount()
		)
			+ "<br>";

		// On success the result holds the report path. Opening it is offered only if the desktop
		// supports the open action; otherwise the path is just shown.
		if (result.isSuccess())
		{
			String message = importMessage + "<tt>" + ((Path) result.getResult()).toAbsolutePath() + "</tt>";

			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			{
				String choice = EvaJnaDialog
					.getInstance(evaClient)
					.showDialog(
						this,
						null,
						"AWSST-Import",
						"Importbericht",
						message + "<br><br>Möchten Sie den Importbericht gleich öffnen?</html>",
						"2",
						true,
						""
					);
				// "2" is the answer that opens the file. Failure to open is only logged.
				if (choice.equals("2"))
				{
					Path path = (Path) result.getResult();
					try
					{
						Desktop.getDesktop().open(path.toFile());
					}
					catch (IOException ex)
					{
						evaClient.getLogger().log(Level.WARNING, "Importbericht konnte nicht geöffnet werden: " + path.toAbsolutePath(), ex);
					}
				}
			}
			else
			{
				EvaOkDialog
					.getInstance(evaClient)
					.showDialog(
						this,
						null,
						0,
						"AWSST-Import",
						"Importbericht",
						message + "</html>"
					);
			}
		}
		else
		{
			// On failure the result may still carry the path of a plain-text report; opening that
			// file is offered only when a path exists and the desktop can open it.
			if (result.getResult() != null && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			{
				Path path = ((Path) result.getResult()).toAbsolutePath();
				String choice = EvaJnaDialog
					.getInstance(evaClient)
					.showDialog(
						this,
						null,
						"AWSST-Import",
						"Importbericht",
						importMessage
							+ "Aufgrund eines Fehlers konnte der Importbericht nicht erzeugt werden:"
							+ "<br><br>" + result.getErrorMessageSubtitle() + " – " + result.getErrorMessage()
							+ "<br><br>Der Importbericht liegt daher nur als Textdatei vor:"
							+ "<br><br><tt>" + path + "</tt>"
							+ "<br><br>Möchten Sie stattdessen die Textdatei öffnen?</html>",
						"2",
						true,
						""
					);
				if (choice.equals("2"))
				{
					try
					{
						Desktop.getDesktop().open(path.toFile());
					}
					catch (IOException ex)
					{
						evaClient.getLogger().log(Level.WARNING, "Importbericht konnte nicht geöffnet werden: " + path, ex);
					}
				}
			}
			else
			{
				EvaOkDialog
					.getInstance(evaClient)
					.showDialog(
						this,
						null,
						2,
						"AWSST-Import",
						"Importbericht",
						importMessage
							+ "Aufgrund eines Fehlers konnte der Importbericht nicht erzeugt werden:"
							+ "<br><br>" + result.getErrorMessageSubtitle() + " – " + result.getErrorMessage()
							+ (result.getResult() != null ? "<br><br>Der Importbericht liegt daher nur als Textdatei vor:"
							+ "<br><br><tt>" + ((Path) result.getResult()).toAbsolutePath() + "</tt>" : "")
							+ "</html>"
					);
			}
		}

		// Reached on every branch after a report result, so the dialog always closes once the
		// summary has been shown.
		dispose();
	}

	/**
	 * Scans the import directory tree in the background and fills importPaths with the XML files
	 * to import, grouped by their parent directory. It returns a Result with the file count or
	 * with an error. Both the cancel flag and the worker's returned Result are checked.
	 */
	private Result detectImportFiles()
	{
		//noinspection rawtypes,unchecked
		SwingWorker swingWorker = new SwingWorker<Result, Path>()
		{
			// Stays null unless the scan succeeds or hits an I/O error, so a cancelled scan fires
			// a null "RESULT".
			private Result result;

			private int filesCounter;

			@Override
			protected Result doInBackground() throws Exception
			{
				firePropertyChange("PROGRESS", null, 1);

				// On success the count is wrapped and also stored in the field, so done() fires
				// the same object. On failure the stored error, or null after a cancel, is
				// returned.
				return scanDirectoryRecursively(importDirectory)
					? result = new Result(filesCounter)
					: result;
			}

			// Depth-first scan. A false return from any level, caused by a cancel or an unreadable
			// directory, stops the whole scan.
			private boolean scanDirectoryRecursively(Path dir)
			{
				if (isCancelled())
					return false;

				try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir))
				{
					for (Path path : dirStream)
					{
						if (isCancelled())
							return false;

						// Since && binds tighter than ||, patient files admit a "Termine" file
						// only when both their export flag and their appointment flag are set.
						// Only the file's immediate parent directory name is checked.
						if (Files.isDirectory(path))
						{
							if (!scanDirectoryRecursively(path))
								return false;
						}
						else if (
							// nur XML-Dateien
							path.getFileName().toString().toLowerCase().endsWith(".xml")
							// Dateien im Verzeichnis "Termine" nur, wenn Termine laut Filter importiert werden sollen
							&& (
								!path.getParent().getFileName().toString().equals("Termine")
								|| importFilter.getAllData().isExport()
								|| importFilter.getAppointments().isExport()
								|| importFilter.getPatientFiles().isExport()
								&& importFilter.getPatientFiles().isExportAppointments()
							)
						)
						{
							// Creates the list for a directory on its first matching file, so
							// importPaths holds only directories that contain at least one file to
							// import.
							if (!importPaths.containsKey(path.getParent()))
							{
								importPaths.put(
									path.getParent(),
									new LinkedList<>()
								);
							}
							importPaths.get(path.getParent()).add(path);

							filesCounter++;
							// publish only triggers process on the event thread. The published
							// paths are ignored, and the label shows the running counter.
							publish(path);
						}
					}
					return true;
				}
				catch (IOException ex)
				{
					evaClient.getLogger().log(
						Level.SEVERE,
						"Verzeichnis konnte nicht geöffnet werden: " + dir.toAbsolutePath(),
						ex
					);
					result = new Result(
						"Verzeichnis konnte nicht geöffnet werden:<br><br><tt>"
							+ StringEscapeUtils.escapeHtml4(dir.toAbsolutePath().toString()) + "</tt>"
					);
					return false;
				}
			}

			@Override
			protected void process(List<Path> paths)
			{
				lbFilesTotalNumber.setText(Misc.formatNumber(filesCounter));
			}

			@Override
			protected void done()
			{
				firePropertyChange("RESULT", null, result);
			}
		};

		// Resets the counters and records the start time before the timer's first run, which
		// happens immediately (delay 0).
		lbFilesTotalNumber.setText("0");
		lbFilesProcessedNumber.setText("0");
		lbStartedNumber.setText((startTime = LocalDateTime.now()).format(Constants.dtfGermanDateTime));
		final ZoneOffset zoneOffset = OffsetDateTime.now().getOffset();
		timerExecutor.scheduleAtFixedRate(
			() ->
			{
				// Both times use the same offset captured once. For example, a start at 10:00:00
				// and now at 11:01:05 gives 3665 s, which becomes 0 days, 1 hour, 1 minute and 5
				// seconds and shows "1 Stunde 1 Minute 5 Sekunden". Zero parts are left out, so at
				// 0 s the label is empty.
				long difference = LocalDateTime.now().toEpochSecond(zoneOffset) - startTime.toEpochSecond(zoneOffset);

				long days = difference / 86400; // 60 * 60 * 24
				long hours = difference % 86400 / 3600; // 60 * 60
				long minutes = difference % 3600 / 60;
				long seconds = difference % 60;

				SwingUtilities.invokeLater(() -> lbTimeTotalNumber.setText((
					(days > 1 ? days + " Tage " : days == 1 ? "1 Tag " : "")
						+ (hours > 1 ? hours + " Stunden " : hours == 1 ? "1 Stunde " : "")
						+ (minutes > 1 ? minutes + " Minuten " : minutes == 1 ? "1 Minute " : "")
						+ (seconds > 1 ? seconds + " Sekunden" : seconds == 1 ? "1 Sekunde" : "")
				).trim()));
			},
			0,
			1000,
			TimeUnit.MILLISECONDS
		);

		ProgressDialog dialog = new ProgressDialog(
			evaClient,
			swingWorker,
			this,
			null,
			true,
			null,
			true,
			"Import-Verzeichnis scannen",
			"Export-Dateien werden ermittelt",
			"Bitte warten Sie einen Moment ..."
		);

		// A null return, including the null fired after a cancel, counts as a user cancel at the
		// end of the method.
		Result result = (Result) dialog.showDialog();
		if (result != null)
		{
			if (result.isSuccess())
			{
				progTotal.setMaximum((Integer) result.getResult());

				// A cancel that arrives after a successful count still aborts the import; the
				// maximum has been set regardless.
				if (swingWorker.isCancelled())
				{
					importStatus = ImportStatus.CANCELLED;
					return new Result(false);
				}
				else
				{
					return new Result();
				}
			}
			else
			{
				return result;
			}
		}

		// No result means the user cancelled the scan.
		importStatus = ImportStatus.CANCELLED;
		return new Result(false);
	}

	/**
	 * Loads the stored mapping into the MultiMap and joins metadata fragments back into single
	 * values. It returns null on cancel, an error Result on database failure and an empty Result
	 * on success.
	 */
	private Result initializeMapping()
	{
		SwingWorker<Void, Void> sw = new SwingWorker<>()
		{
			@Override
			protected Void doInBackground()
			{
				try
				{
					// Runs the wipeOut^AWSSTImport routine before reading the mapping.
					evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D wipeOut^AWSSTImport");
					// Each global under ("import","mapping") is stored in the MultiMap under its
					// indices, relative to that prefix.
					evaClient
						.getEVAConnector()
						.getGlobals(evaClient.getUCI(), "AWSST", Integer.MAX_VALUE, new String[] { "import", "mapping" })
						.getGlobals()
						.forEach((Global global) ->
							mapping.put(global.getValue(), (Object[]) global.getIndizes())
						);

					// Fragmentierte Metadaten (letzter Index numerisch) wieder zu einem Wert zusammensetzen
					String[][] indexStructure = mapping.getIndexStructure();
					// Handles metadata entries whose last index is numeric. If (metadata,X) holds
					// "abc" and (metadata,X,1) holds "def", the value becomes "abcdef" and the
					// fragment entry is removed. Fragments are appended in the order
					// getIndexStructure lists them, so 1 must come before 2.
					for (String[] indices : indexStructure)
					{
						if (
							indices[0].equals("metadata")
								&& indices[indices.length - 1].matches("\\d+")
						)
						{
							// Indizes ohne die Fragmentnummer
							String[] mainIndices = Arrays.copyOfRange(
								indices,
								0,
								indices.length - 1
							);

							// Fragment an den Wert unter den Hauptindizes anhängen
							mapping.put(
								mapping.getOrDefault("", mainIndices)
									+ mapping.getOrDefault(
									"",
									indices
								),
								mainIndices
							);

							// Fragment selbst entfernen
							mapping.delete(indices);
						}
					}

					// Only these two exception types become a false result; anything else escapes
					// doInBackground.
					firePropertyChange("RESULT", null, true);
				}
				catch (MumpsExecuteException | RemoteException ex)
				{
					evaClient.getLogger().log(
						Level.SEVERE,
						"AWSST-Import-Mapping konnte nicht geladen werden",
						ex
					);

					firePropertyChange("RESULT", null, false);
				}

				return null;
			}
		};

		Boolean result = (Boolean) new ProgressDialog(
			evaClient,
			sw,
			this,
			null,
			false,
			null,
			true,
			"AWSST-Import",
			"Mapping einlesen",
			"Bitte warten Sie einen Moment ..."
		).showDialog();

		if (result == null)
			return null;
		else if (!result)
			return new Result(
				"Datenbankfehler",
				"Das Mapping der AWSST-IDs zu den Daten in EVA konnte nicht geladen werden.<br>Bitte versuchen Sie es später erneut."
			);
		else
			return new Result();
	}

	/**
	 * Writes the mapping back. Ordinary entries go in one Globals batch, and metadata goes in
	 * 255-character chunks through M SET commands. setGlobals runs first, so if it fails, no
	 * metadata is written.
	 */
	private void saveMapping()
	{
		Globals globals = new Globals("AWSST", new String[] { "import", "mapping" });

		// Metadaten werden per Set-Befehl geschrieben, da sie fragmentiert gespeichert werden
		LinkedList<String> globalSetters = new LinkedList<>();

		for (
			String[] indices :
			mapping.getIndexStructure()
		)
		{
			String value = mapping.get((Object[]) indices);

			// Metadaten in Stücke zu je 255 Zeichen aufteilen
			if (indices[0].equals("metadata"))
			{
				// Drops newlines that are followed only by spaces before another newline, so "a\n
				// \nb" becomes "a\nb". Newlines become \0 so the split's dot, which does not match
				// line breaks, counts each one as a character. The split then cuts every 255
				// characters.
				String[] splitted = value
					.replaceAll("\n *(?=\n)", "")
					.replace("\n", "\0") // Zeilenumbrüche vorübergehend als \0 markieren
					.split("(?<=\\G.{255})");

				for (int i = 0; i < splitted.length; i++)
				{
					// Stringliteral für Setter formatieren und Zeilenumbrüche als $C(10) einsetzen
					String valuePart = ("\"" + MumpsHelper.escapeQuotationMarks(splitted[i]) + "\"")
						.replace("\0", "\"_$C(10)_\"");

					// The first chunk goes under the bare indices and later chunks under numeric
					// suffixes. A 600-character value is written as (…), (…,1) and (…,2) with 255,
					// 255 and 90 characters, the layout initializeMapping reassembles.
					globalSetters.add(
						"^AWSST(\"import\",\"mapping\",\"" + Arrays
							.stream(indices)
							.map(MumpsHelper::escapeQuotationMarks)
							.collect(Collectors.joining("\",\""))
							+ "\"" + (i == 0 ? "" : "," + i) + ")=" + valuePart
					);
				}
			}
			else
			{
				Global global = new Global(indices);
				global.setValue(value);
				globals.addGlobal(global);
			}
		}

		try
		{
			evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), globals);

			// Joins setters with commas into "S …" commands whose total length stays at or below
			// 2048 characters, and sends each full command before starting the next.
			StringBuilder sb = new StringBuilder("S ");
			for (String globalSetter : globalSetters)
			{
				// Setter zu Befehlen von höchstens 2048 Zeichen zusammenfassen
				if (sb.length() + globalSetter.length() + 1 < 2049)
				{
					if (sb.length() == 2)
						sb.append(globalSetter);
					else
						sb.append(",").append(globalSetter);
				}
				else
				{
					evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), sb.toString());

					sb = new StringBuilder("S ").append(globalSetter);
				}
			}

			// A length of 2 means only "S " is present, so no command is left to send.
			if (sb.length() != 2)
				evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), sb.toString());
		}
		catch (MumpsExecuteException | RemoteException ex)
		{
			evaClient.getLogger().log(Level.SEVERE, "Mapping konnte nicht gespeichert werden", ex);

			// The error message is shown only while the client's executor is still running.
			if (!evaClient.getSwExecutorService().isShutdown())
			{
				SwingUtilities.invokeLater(
					() ->
						EvaOkDialog
							.getInstance(evaClient)
							.showDialog(
								this,
								null,
								2,
								"AWSST-Import",
								"Datenbkankfehler",
								"""
									<html>Das Mapping von AWSST-IDs zu EVA-Daten konnte nicht gespeichert werden.<br>\
									Bitte löschen Sie die importierten Daten und starten den Import neu.</html>"""
							)
				);
			}
		}
	}

	// <editor-fold desc="GETTER">

	public ScheduledExecutorService getTimerExecutor()
	{
		return timerExecutor;
	}

	public MultiMap getMapping()
	{
		return mapping;
	}

	public JLabel getLbFilesProcessedNumber()
	{
		return lbFilesProcessedNumber;
	}

	public JLabel getLbActualFileName()
	{
		return lbActualFileName;
	}

	public JLabel getLbActualDirectoryName()
	{
		return lbActualDirectoryName;
	}

	public JProgressBar getProgDirectory()
	{
		return progDirectory;
	}

	public JProgressBar getProgTotal()
	{
		return progTotal;
	}

	/**
	 * Returns the live map that the scan filled, not a copy.
	 */
	public HashMap<Path, LinkedList<Path>> getImportPaths()
	{
		return importPaths;
	}

	public void setImportStatus(ImportStatus importStatus)
	{
		this.importStatus = importStatus;
	}

	public ImportFilter getImportFilter()
	{
		return importFilter;
	}

	public Path getImportDirectory()
	{
		return importDirectory;
	}

	public LocalDateTime getStartTime()
	{
		return startTime;
	}

	// </editor-fold>

	public enum ImportStatus
	{
		/**
		 * Only RUNNING, ERROR and CANCELLED are assigned here; any other value must come through
		 * setImportStatus.
		 */
		INITIALIZED, RUNNING, ERROR, CANCELLED, DONE
	}
}
