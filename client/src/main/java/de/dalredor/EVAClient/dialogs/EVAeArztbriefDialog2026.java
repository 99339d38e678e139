/*
 * Prepares a PDF doctor's letter for the KIM outbox. The window shows patient and sender, collects
 * To and Cc recipients, title, subject and attachments, and offers signing and a receipt request.
 * The constructor reads server flags, starts an asynchronous eHBA card query and builds the
 * window; the caller must then call enableDialog, which takes a per-letter lock file and runs
 * checks before showing it. provideMail validates, then a SwingWorker moves attachments into the
 * letter directory and calls a server function; signing and background sending follow on an
 * executor. exit and the window-closed handler both clean up the letter directory and lock.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.WelveDorAttachmentHandler;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.helpers.LockFile;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.EVAClient.helpers.UASuche.UaMisc;
import de.dalredor.EVAClient.helpers.UASuche.UaPanel;
import de.dalredor.EVAClient.helpers.VZDSuche.VZDSucheDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.ComfortSignature;
import de.dalredor.EVAClient.module.kim.ui.EEBParameterDialog;
import de.dalredor.EVAClient.module.kim.ui.EHBAAuswahlDialog;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * A frame rather than a modal dialog, so setVisible in enableDialog does not block. As
 * ActionListener it serves the four attachment buttons and the patient and sender search buttons
 * through actionPerformed, which compares the event source; every other control uses its own
 * lambda or adapter.
 */
public class EVAeArztbriefDialog2026 extends JFrame implements ActionListener {

    /**
     * Shared by all instances and used only to pick the horizontal start position in enableDialog,
     * an x between 50 and 199 pixels.
     */
    private static Random random = new Random();
    /**
     * Created in initComponents under the name eabr_ plus fileID, so two windows for the same
     * letter use the same lock file.
     */
    private LockFile jobLockFile;
    /**
     * Set by enableDialog from createLock; null there aborts the window. exit and
     * CloseWindowAction delete the lock file only when this is non-null, so a window that never
     * got the lock leaves it untouched.
     */
    private FileLock jobLock;
    
    /**
     * Returncode von exit(): 0 = ok, 1 = Abbruch wegen Warnung, 2 = Abbruch durch den Benutzer
     */
    private int exitCode = 0;
    /**
     * Built in initComponents from the UCI, or EVA when the UCI is null, plus the letter title;
     * reused as the title of the file chooser and of every message dialog.
     */
    private String dialogTitle;
    /**
     * Nulled by enableDialog when the lock can't be taken; after that the instance only reaches
     * exit with code 1, which does not use it.
     */
    private EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
	private final Logger logger;

	/**
	 * Recreated by every setPatientInfo call for the patient then shown, with id 0 when none is
	 * known; it supplies archive files, laboratory results and the medication plan for that
	 * patient.
	 */
	private WelveDorAttachmentHandler attachmentHandler;

	/**
	 * Main recipient id: parsed from brUANR in the constructor, used to pre-fill the To list and
	 * to filter Cc imports, and overwritten in provideMail with the id of the first To entry, or 0
	 * when that entry is missing.
	 */
	private long uaID = 0;
    /**
     * 0 means no patient, and provideMail refuses to continue in that case. setPatientInfo
     * replaces it with the loaded patient's id or resets it to 0.
     */
    private long patID = 0;
    /**
     * Reset and filled in provideMail with the KIM address of the first To entry, but only when
     * InternetAddress accepts it; if it stays empty, provideMail stops.
     */
    private String mailAddress = "";
    private final String brGLO;
    private final String fileID;
    private final String brUCI;
    private final String brTitle;
    private final String brDatum;
    private final String brSubject;
    private final boolean sendHzV;

    /**
     * Never blank after the constructor, which turns a blank value into a single space;
     * setSenderInfo shows that space as (ohne). Changed only after a successful sender search.
     */
    private String brAKZ = " ";
    /**
     * LANR of the current sender, filled by setSenderInfo from the server; provideMail requires it
     * to be non-empty.
     */
    private String brLANR = "";
    /**
     * Letter directory below the local evaext path plus /PROG/EJC/eabr/ and fileID; attachments
     * are moved into it, and it is deleted when the window ends.
     */
    private File eAbrDir;
    /**
     * The letter PDF inside eAbrDir, named fileID.pdf. enableDialog refuses to show the window if
     * it can't be read, and addAttachments rejects any file with the same name regardless of case.
     */
    private File eAbrFile;
    
    private FileSystemView fsv = FileSystemView.getFileSystemView();
    /**
     * 0 until the first system icon is seen, then the scaled size of that icon's width; above 22 a
     * larger system icon of that size is requested. Shared by the chooser's FileView and the
     * attachment renderer, so whichever runs first sets it.
     */
    private int fsvScaledIconSize = 0;
    private JFileChooser fileChooser = new JFileChooser(fsv);
    /**
     * After the first use, the chooser's current size becomes its preferred size for the next
     * opening, provided both sides exceed 100 pixels.
     */
    private boolean fileChooserUsed;
    /**
     * Extensions offered by the chooser's filter: the image reader suffixes reported by ImageIO
     * plus a few document and archive types. The filter upper-cases a file's extension before
     * looking it up.
     */
    private TreeSet<String> fileSuffixes = new TreeSet<>();
    
    private JLabel attachmentInfoLabel;
    private JLabel ccInfoLabel;
    private JLabel receipientInfoLabel;
	private JLabel patientLabel;
    private JTextField patientTitleField;
    private JTextField patientZusatzField;
    private JTextField patientVorsatzField;
    private JTextField patientNameField;
    private JTextField patientVornameField;
    private JTextField patientGebDatField;
    private JTextField patientGeschlechtField;
    private JTextField patientVersichertennummerField;
    private JTextField brTitleField;
    private JTextField brSubjectField;
    private JTextField senderNameField;
    private JTextField senderLanrField;
    private JTextField senderAkzField;
    private JButton attachmentFileButton;
    private JButton attachmentArchiveButton;
    private JButton attachmentLaboratoryButton;
    private JToggleButton attachmentMPButton;
    private JButton patientSearchButton;
    private JButton senderSearchButton;
    private JButton receipientSearchButton;
    /**
     * Holds the original files chosen by the user; they are copied only later, in provideMail's
     * worker, and stay untouched until then.
     */
    private DefaultListModel<File> attachmentListModel;
    /**
     * Entries are UaPanel components whose eua field carries the doctor record used for ids and
     * KIM addresses. The first To entry is the main recipient; entries after it and all Cc entries
     * reach the server as semicolon lists.
     */
    private DefaultListModel<UaPanel> recipientListModel;
    private DefaultListModel<UaPanel> ccListModel;
    private JList<File> attachmentList;
    private JList<UaPanel> recipientList;
    private JList<UaPanel> ccList;

    /**
     * 15,000,000 bytes, the total allowed for the letter PDF and all attachments together; checked
     * only when sendHzV is false.
     */
    private final long maxAttachmentSizeKIM = 15000000L;
    /**
     * Starts at the PDF's length in initComponents, so the letter itself counts against the KIM
     * limit. addAttachments adds and removeAttachments subtracts the current file lengths.
     */
    private long attachmentSize = 0L;
    /**
     * Date text from the attachment handler; the medication plan button is enabled only when it is
     * non-empty.
     */
    private String attachmentMPDate;
    /**
     * Patient id at the time the medication plan file was created; setPatientInfo drops the plan
     * when the shown patient differs.
     */
    private long attachmentPatIDMP;
    /**
     * The medication plan file currently attached, or null. Removing it by any path clears this
     * field and unselects the toggle button.
     */
    private File attachmentFileMP;

    /**
     * Static, so all instances share the comfort signature list; the list and its lock are handed
     * to every EHBAAuswahlDialog created in provideMail.
     */
    private static final List<ComfortSignature> comfortSignatures = new ArrayList<>();
    private static final Lock comfortSignatureRefreshLock = new ReentrantLock();

    /**
     * Result of getHBACards, submitted in the constructor only when sendHzV is false. provideMail
     * reads it, also only outside HzV, and waits at most 10 seconds.
     */
    private Future<String> eHBACards;
	/**
	 * Empty or - means no card chosen yet, so provideMail shows the card selection; once set, it
	 * is reused by later attempts in this window. After provision it is split at & into at most
	 * four parts: part 0 selects einzel or komfort, and part 3 (plus part 1 for komfort) goes into
	 * the signing call.
	 */
	private String eHBAChoice = "";
    private JCheckBox signDocumentCheckBox;
    /**
     * Starts from the server flag and follows the checkbox through its item listener, which also
     * fires when provideMail ticks the box itself.
     */
    private boolean signDocument;
    /**
     * Set when the user agrees to send unsigned with answer 1; after that, a failed signature
     * alone produces no warning after provision.
     */
    private boolean dontShowUnsignedHintDialog;
    /**
     * Raised by the list listeners whenever a To or Cc entry is added, including entries added
     * during initComponents. Cleared in provideMail after the directory check passes.
     */
    private boolean checkUaKimAddressVzd;
    /**
     * Initial value from the server flag, then follows the checkbox; it is sent as X only to
     * servers whose version check passes.
     */
    private boolean mdnRequested;

    /**
     * Login contexts keyed by number, in key order; each context's id is set to its key in the
     * constructor. Null when the server query failed or in HzV mode.
     */
    private TreeMap<Integer, LoginContext> loginContextMap;
    /**
     * Lists the contexts by user name; the selected one supplies the id used to copy the mail for
     * background sending.
     */
    private ListExComboBox loginContextComboBox;
    /**
     * Server flag that shows the Send button and the context selection. provideMail has a
     * parameter with the same name, so inside provideMail the name means which button was pressed.
     */
    private boolean sendInBackground;
    
    /**
     * Reads the parameters and server flags, then builds the whole window with initComponents; the
     * window is shown only by a later enableDialog call. The main frame shows a wait cursor
     * meanwhile, which is reset at the end.
     */
    public EVAeArztbriefDialog2026(
            EVAClientInterface evaClient, String fileID, String brUCI,
            String brPNR, String brAKZ, String brUANR, String brDatum, String brGLO, String brTitle,
            boolean sendHzV, String brSubject
    ) {
        this.evaClient = evaClient;
        this.fileID = fileID;
        this.brUCI = brUCI;
        this.brAKZ = brAKZ.isBlank() ? " " : brAKZ;
        this.brDatum = brDatum;
        this.brGLO = brGLO;
        this.brTitle = brTitle;
        this.sendHzV = sendHzV;
        this.brSubject = !brSubject.isBlank() ? brSubject : "Arztbrief";
        this.logger = evaClient.getLogger();
        this.evaConnector = evaClient.getEVAConnector();
        
        // A non-numeric number is logged and leaves the remaining id at 0. Because brPNR is parsed
        // first, a valid patient number survives a bad brUANR, but not the other way round.
        try {
            if (!brPNR.isEmpty())
                this.patID = Long.parseLong(brPNR);
            if (!brUANR.isEmpty())
                this.uaID = Long.parseLong(brUANR);            
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "", e);            
        }

		this.evaClient.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Only outside HzV. Each of the three server flags counts as set only when the answer is
        // exactly X. A server error is logged and leaves every later flag false and
        // loginContextMap null, which initComponents tolerates.
        if (!sendHzV) {


            try {
				sendInBackground = Objects.equals("X", this.evaConnector.executeCommand(brUCI,
						"W $G(^PRM(\"KVCONNECT\",\"SEND_IN_BACKGROUND\"))"));

				signDocument = Objects.equals("X", this.evaConnector.executeCommand(brUCI,
						"W $G(^PRM(\"KVCONNECT\",\"EABR\",\"EHBA\",\"SIG_BEREITSTELLEN\"))"));
				mdnRequested = Objects.equals("X", this.evaConnector.executeCommand(brUCI,
						"W $G(^PRM(\"KVCONNECT\",\"MDN\",\"EABR\",\"REQUEST\"))"));

                loginContextMap = EEBParameterDialog.readLoginContexts(evaClient, this.evaConnector, this.brUCI, logger);
                // Each context receives its map key as its string id; copyToFormmail later
                // receives this id for the selected context.
                loginContextMap.entrySet().forEach(entry -> entry.getValue().setLoginContextId(String.valueOf(entry.getKey())));

			} catch (RemoteException | MumpsExecuteException ex) {
				logger.log(Level.WARNING, "Fehler bei der Datenbankabfrage: " + ex.getMessage());
			}

			// The card query runs on the client's executor while the window is built and the user
			// fills it in; provideMail collects the result.
			eHBACards = evaClient.getSwExecutorService().submit(() -> getHBACards());
        }

        // Must run before enableDialog, because it creates jobLockFile, eAbrDir and eAbrFile,
        // which enableDialog relies on.
        initComponents();

        this.evaClient.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    

    /**
     * Das Vorbereiten des Dialogs wird abgeschlossen und der Dialog sichtbar gemacht
     * @return der aktuelle exitCode; zum Beenden des Dialogs dient disableDialog()
     */
    public final int enableDialog() {

        // The per-letter lock is taken here, not in the constructor. A null lock is reported as
        // another workplace running this dialog: eAbrDir is nulled so exit leaves the shared
        // letter directory alone, jobLock stays null so the lock file is not deleted, and code 1
        // skips the cancel question.
        if (jobLockFile != null) {
            jobLock = jobLockFile.createLock();
        }

        if (jobLock == null) {
            logger.log(Level.INFO, "Der Dialog zum Bereitstellen des EVA eArztbrief " + brGLO
                    + " wird an einem anderen EVA Arbeitsplatz ausgeführt. Dieser Dialog wird abgebrochen.");
            eAbrDir = null;
            this.evaClient = null;
            exit(1);
            return exitCode;
        }

        // CloseWindowAction is registered only once the lock is held, so its cleanup never runs
        // for an instance that failed to lock. Every later abort in this method still goes through
        // exit.
        addWindowListener(new CloseWindowAction());

        // A null or blank UCI and a failed W $H round trip both end with code 1 after an error
        // dialog; exit then deletes the letter directory and the lock.
        if (brUCI != null && !brUCI.trim().isEmpty()) {
            try {
                this.evaConnector.executeCommand(brUCI, "W $H");    // Verbindungstest
            } catch (RemoteException | MumpsExecuteException e) {
                logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", e);
                showOkDialog(0, "EVA eArztbrief bereitstellen",
                        "Fehler beim Aufruf des Dialogs für den EVA eArztbrief:<BR>Keine Verbindung zum EVA Server");
                this.exit(1);
                return exitCode;
            }
        } else {
            showOkDialog(2, "EVA eArztbrief bereitstellen",
                    "Der EVA eArztbrief kann nicht bereitgestellt werden:<BR>Es ist kein UCI gesetzt");
            this.exit(1);
            return exitCode;
        }

        toFront();

        // Der Dialog steht bis zum Öffnen vor allen anderen Fenstern.
        setAlwaysOnTop(true);
        // Ends the always-on-top state once the window has opened.
        addWindowListener(new WindowAdapter() {            
            @Override
            public void windowOpened(WindowEvent e) {
                setAlwaysOnTop(false);
            }
        });

        // Checked last, after the lock and the server test; an unreadable PDF ends the window with
        // code 1.
        if (!eAbrFile.canRead()) {
            showOkDialog(2, "EVA eArztbrief bereitstellen",
                    "Der EVA eArztbrief kann nicht bereitgestellt werden:<BR>Kein Zugriff auf die PDF-Briefdatei<br>" + eAbrFile.getAbsolutePath());
            this.exit(1);
            return exitCode;
        }

        // x is random between 50 and 199, and y is fixed at 20. Since a JFrame is not modal,
        // setVisible returns at once and the method returns 0; any result after user action shows
        // only in exitCode.
        this.setLocation(random.nextInt(50, 200), 20);
        this.requestFocus();
        brTitleField.requestFocusInWindow();
        this.setVisible(true);

        return exitCode;
    }
    
    /**
     * Schließt den Dialog, sofern er sichtbar ist.
     */
    public final void disableDialog() {
		// Does nothing for a hidden window. Otherwise it exits with the current code, so a code of
		// 2 left over from a declined cancel asks the user again.
		if (!this.isVisible()) return;
		exit(exitCode);
    }
    
    /**
     * Every controlled close of the window goes through here. Code 2 asks for confirmation and
     * returns unless the answer is 2, leaving exitCode at 2; codes 0 and 1 close without asking.
     * Closing deletes the letter directory, releases the lock and disposes the frame. dispose
     * fires windowClosed, whose handler runs the same directory and lock cleanup a second time.
     */
    private void exit(int code) {
        exitCode = code;

        if (exitCode > 0) {
            if (exitCode == 2) {
                String answer = new JnaDialog(evaClient).showDialog(this, null, dialogTitle, "EVA eArztbrief bereitstellen",
                        "<html>Möchten Sie das Bereitstellen des EVA eArztbrief abbrechen?</html>", "0", false, null);
                if (!"2".equals(answer)) return;
            }
        }

        // When the local delete fails, the server is asked to delete the PDF by its server path.
        // If that throws, the local PDF is deleted, or at least scheduled for deletion when the
        // JVM exits.
        if (eAbrDir != null && eAbrDir.exists() && !FileUtils.deleteQuietly(eAbrDir)) {
            try {
                this.evaConnector.deleteFileOnServer(this.evaConnector.getEVADirect().getPathToEvaextOnServer() + "/PROG/EJC/eabr/" + fileID + "/" + eAbrFile.getName());
            } catch (IOException ex) {
                if (!eAbrFile.delete()) {
                    eAbrFile.deleteOnExit();
                }
            }
        }

        if (jobLock != null) {
            jobLockFile.deleteLock();
        }

        this.setVisible(false);
        this.setFocusableWindowState(false);
        this.dispose();
    }
    
    /**
     * Builds every control, wires the listeners, lays out the window, fills sender and patient
     * data and shrinks the lists until the frame fits the screen. It also sets the letter paths
     * and the lock file object, and may add To and Cc entries from brUANR and the letter metadata.
     */
    private void initComponents() {

		dialogTitle = (brUCI != null ? brUCI : "EVA") + " eArztbrief - " + brTitle;

        // ImageIO reports reader suffixes in its own spelling; the document types are added in
        // upper case, matching the upper-cased extension the filter compares.
        fileSuffixes.addAll(Arrays.asList(ImageIO.getReaderFileSuffixes()));
        fileSuffixes.add("PDF");
        fileSuffixes.add("RTF");
        fileSuffixes.add("DOC");
        fileSuffixes.add("DOCX");
        fileSuffixes.add("TXT");
        fileSuffixes.add("ZIP");
        
        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_A);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(dialogTitle + " - Datei anhängen");
        fileChooser.setDragEnabled(true);
        // System icons are fetched at the scaled size when it exceeds 22 pixels; otherwise the
        // default system icon is returned.
        fileChooser.setFileView(new FileView() {
            @Override
            public Icon getIcon(File file) {
                Icon icon = fsv.getSystemIcon(file);
                if (fsvScaledIconSize == 0 && icon != null) {
                    fsvScaledIconSize = Icons.getScaledSizeInt(icon.getIconWidth());
                }
                if (fsvScaledIconSize > 22) {
                    return fsv.getSystemIcon(file, fsvScaledIconSize, fsvScaledIconSize);
                } else {
                    return icon;
                }
            }
        });
        // Directories are accepted so the user can navigate; files need a non-empty extension
        // found in fileSuffixes. The filter is added as a choosable filter, so the chooser's
        // accept-all option stays available.
        fileChooser.addChoosableFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                String extension = FilenameUtils.getExtension(f.getName()).toUpperCase();
                if (!extension.isEmpty() && fileSuffixes.contains(extension)) {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription() {
                return "Gängige Dateien für Anhänge";
            }
        });
        
        Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        // A label of 27 zeros with the folder icon and the 5-pixel border gives the fixed cell
        // width and height of the attachment list; longer file names are shortened to that width.
        String prototypeFilename = "0".repeat(27);
        JLabel prototypeLabel = new JLabel(prototypeFilename, Icons.getSmallImageIcon("actions", "document-open-folder"), SwingConstants.LEADING);
        prototypeLabel.setBorder(border);
        int attachmentListPrototypeWidth = prototypeLabel.getPreferredSize().width;
        int attachmentListPrototypeHeight = prototypeLabel.getPreferredSize().height;

        Color backgroundColor = new Color(245, 245, 245);


        // Dateipfad des Briefes ermitteln und Sperrdatei gegen parallele Bearbeitung vorbereiten
        
        jobLockFile = new LockFile("eabr_" + fileID, logger);

        eAbrDir = new File(evaClient.getPathToEvaextEio() + "/PROG/EJC/eabr/" + fileID);
        eAbrFile = new File(eAbrDir.getAbsolutePath() + "/" + fileID + ".pdf");
        // File.length gives 0 when the PDF is missing, so the size total then starts at 0;
        // enableDialog still refuses an unreadable PDF.
        attachmentSize = eAbrFile.length();
		// One handler instance serves the list, the count label and the file button, so dropping
		// files on any of them adds attachments the same way.
		TransferHandler fileTransferHandler = new FileTransferHandler();

        // Anhangliste vorbereiten

        attachmentListModel = new DefaultListModel<>();
        attachmentList = new JList<>(attachmentListModel);
        attachmentList.setFixedCellWidth(attachmentListPrototypeWidth);
        attachmentList.setFixedCellHeight(attachmentListPrototypeHeight);
        // HORIZONTAL_WRAP with visibleRowCount -1 fills each row with as many fixed-width cells as
        // the viewport width allows before wrapping.
        attachmentList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        attachmentList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        attachmentList.setVisibleRowCount(-1);
        attachmentList.setTransferHandler(fileTransferHandler);
        attachmentList.setInheritsPopupMenu(true);
		attachmentList.setToolTipText("Ziehen Sie hier Dateien hinein, um sie als Anhang anzufügen");
        // Renders each file by name, with the full path as tooltip and the system icon sized the
        // same way as in the chooser.
        attachmentList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value instanceof File) {
                    File file = (File) value;
                    setOpaque(true);
                    setText(file.getName());
                    setToolTipText(file.getAbsolutePath());
                    Icon icon = fsv.getSystemIcon(file);
                    if (fsvScaledIconSize == 0 && icon != null) {
                        fsvScaledIconSize = Icons.getScaledSizeInt(icon.getIconWidth());
                    }
                    if (fsvScaledIconSize > 22) {
                        setIcon(fsv.getSystemIcon(file, fsvScaledIconSize, fsvScaledIconSize));
                    } else {
                        setIcon(icon);
                    }

                    // The selection colour shows only while the list has focus; otherwise every
                    // cell is white with black text.
                    if (isSelected && list.hasFocus()) {
                        setBackground(list.getSelectionBackground());
                        setForeground(list.getSelectionForeground());
                    } else {
                        setBackground(Color.WHITE);
                        setForeground(Color.BLACK);
                    }

                    // The focused cell gets the focus border and the others the normal panel
                    // border, the same border objects that the recipient lists use.
                    if (cellHasFocus)
                        setBorder(UaMisc.panelBorderFocus);
                    else
                        setBorder(UaMisc.panelBorder);
                }

                return this;
            }
        });
        attachmentList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
				// Delete removes all selected files through removeAttachments, which also keeps
				// the size total and the medication plan toggle in step. Space opens the first
				// selected file.
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    removeAttachments(attachmentList.getSelectedValuesList().stream().filter(object -> object instanceof File).toList());
                } else if (e.getKeyCode() == KeyEvent.VK_SPACE && attachmentList.getSelectedValue() != null) {
                    EVAClientHelper.showFile(attachmentList.getSelectedValue().getAbsolutePath(), "EVA eArztbrief - Anhang", logger);
                }
            }
        });
        attachmentList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double click opens the file. A right double click selects the cell under
                // the pointer and, where the platform supports Desktop, opens the file's folder;
                // -1 from locationToIndex means no cell, and nothing happens.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && attachmentList.getSelectedValue() != null) {
                    EVAClientHelper.showFile(attachmentList.getSelectedValue().getAbsolutePath(), "EVA eArztbrief - Anhang", logger);
                } else if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 2) {
                    int index = attachmentList.locationToIndex(e.getPoint());
                    if (index != -1) {
                        attachmentList.clearSelection();
                        attachmentList.setSelectedIndex(index);
                        File parentDirectory = attachmentListModel.get(index).getParentFile();
                        if (parentDirectory != null && Desktop.isDesktopSupported()) {
                            try {
                                Desktop.getDesktop().open(parentDirectory);
                            } catch (IOException ex) {
                                logger.log(Level.WARNING, "Verzeichnis konnte nicht geöffnet werden: " + parentDirectory.getAbsolutePath(), ex);
                            }
                        }
                    }
                }
            }
        });

        // Viewport-Größe anhand der Prototyp-Zelle festlegen
        JScrollPane attachmentListScroll = new JScrollPane(attachmentList);
        // Two cells wide plus 12 pixels and two rows high; the fit loop at the end of
        // initComponents may cut this to one row.
        attachmentListScroll.getViewport().setPreferredSize(new Dimension(2 * attachmentListPrototypeWidth + 12, 2 * attachmentListPrototypeHeight));

        attachmentInfoLabel = new JLabel();
        attachmentInfoLabel.setHorizontalAlignment(JLabel.CENTER);
        // The count label accepts dropped files too.
        attachmentInfoLabel.setTransferHandler(fileTransferHandler);
        attachmentInfoLabel.setOpaque(true);

		attachmentFileButton = new JButton(Icons.getSmallImageIcon("actions", "document-open-folder"));
        attachmentFileButton.setMnemonic(KeyEvent.VK_D);
        attachmentFileButton.addActionListener(this);
        attachmentFileButton.setTransferHandler(fileTransferHandler);
        attachmentFileButton.setToolTipText("Datei(en) aus dem Dateisystem anhängen <ALT+D>");
        // The attachment buttons cannot take focus, so keyboard focus stays in the fields while
        // the buttons are reached by their Alt mnemonics.
        attachmentFileButton.setFocusable(false);
        attachmentArchiveButton = new JButton(Icons.getSmallImageIcon("abasoft", "evaarchiv"));
        attachmentArchiveButton.setMnemonic(KeyEvent.VK_A);
        attachmentArchiveButton.addActionListener(this);
        attachmentArchiveButton.setToolTipText("Datei(en) aus dem EVA Archiv anhängen <ALT+A>");
        attachmentArchiveButton.setFocusable(false);
		attachmentLaboratoryButton = new JButton(Icons.getSmallImageIcon("medical", "Test tubes"));
        attachmentLaboratoryButton.setMnemonic(KeyEvent.VK_L);
        attachmentLaboratoryButton.addActionListener(this);
        attachmentLaboratoryButton.setFocusable(false);
		attachmentMPButton = new JToggleButton(Icons.getSmallImageIcon("medical", "Capsules"));
        attachmentMPButton.setMnemonic(KeyEvent.VK_M);
        attachmentMPButton.addActionListener(this);
        attachmentMPButton.setFocusable(false);


        JPanel attachmentButtonPanel = new JPanel(new GridBagLayout());
        
        int column = 0;
        // The right inset scales with the font size factor, 3 pixels at factor 1.
        Insets insets = new Insets(0, 0, 0, (int) (3f * evaClient.getFontSizeFactor()));
        
        // column++ advances only for buttons actually added, so without the archive licence the
        // laboratory button takes column 1 and no gap remains.
        attachmentButtonPanel.add(attachmentFileButton, Misc.createGBC(column++, 0, 1, insets));
        if (Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EVA_ARCHIV)) {
            GridBagConstraints gbc = Misc.createGBC(column++, 0, 1, insets);
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.VERTICAL;
            attachmentButtonPanel.add(attachmentArchiveButton, gbc);
        }
        GridBagConstraints gbc = Misc.createGBC(column++, 0, 1, insets);
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        attachmentButtonPanel.add(attachmentLaboratoryButton, gbc);
        gbc = Misc.createGBC(column++, 0, 1, insets);
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        attachmentButtonPanel.add(attachmentMPButton, gbc);


        // Dialog-Inhalte einfügen

		StyledLabel infoLabel = new StyledLabel((sendHzV ? "HzV " : "") + "eArztbrief bereitstellen");
        // labelFont is one point larger than the default label font and is used for all section
        // labels and fields; fm measures text in it to size the fields. The heading itself gets
        // three points more on top.
        Font labelFont = infoLabel.getFont().deriveFont(infoLabel.getFont().getStyle(), infoLabel.getFont().getSize2D() + 1f);
        FontMetrics fm = infoLabel.getFontMetrics(labelFont);
        infoLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 3f));
        // Colours the heading text dark blue from offset 0.
        infoLabel.addStyleRange(new StyleRange(0, Color.BLUE.darker()));
        
        // Patient
        
        patientLabel = new JLabel("Patient");
        patientLabel.setForeground(Color.BLUE.darker());
        patientLabel.setToolTipText("Patientennummer");
        patientLabel.setFont(labelFont);
		patientLabel.setIcon(Icons.getSmallImageIcon("medical", "Patient info"));
		patientLabel.setIconTextGap((int) (4f * Icons.getFontSizeFactor()));
		patientTitleField = new JTextField();
        patientTitleField.setEditable(false);
        patientTitleField.setForeground(Color.BLUE.darker());
        patientTitleField.setFont(labelFont);
        patientTitleField.setFocusable(false);
        patientTitleField.setPreferredSize(new Dimension(fm.stringWidth("0".repeat(22)), (int) patientTitleField.getPreferredSize().getHeight()));
        patientZusatzField = new JTextField();
        patientZusatzField.setEditable(false);
        patientZusatzField.setForeground(Color.BLUE.darker());
        patientZusatzField.setFont(labelFont);
        patientZusatzField.setFocusable(false);
        patientZusatzField.setPreferredSize(new Dimension(fm.stringWidth("0".repeat(22)), (int) patientZusatzField.getPreferredSize().getHeight()));
        patientVorsatzField = new JTextField();
        patientVorsatzField.setEditable(false);
        patientVorsatzField.setForeground(Color.BLUE.darker());
        patientVorsatzField.setFont(labelFont);
        patientVorsatzField.setFocusable(false);
        patientVorsatzField.setPreferredSize(new Dimension(fm.stringWidth("0".repeat(22)), (int) patientVorsatzField.getPreferredSize().getHeight()));
        patientNameField = new JTextField();
        patientNameField.setEditable(false);
        patientNameField.setForeground(Color.BLUE.darker());
        patientNameField.setFont(labelFont);
        patientNameField.setFocusable(false);
        patientVornameField = new JTextField();
        patientVornameField.setEditable(false);
        patientVornameField.setForeground(Color.BLUE.darker());
        patientVornameField.setFont(labelFont);
        patientVornameField.setFocusable(false);
        patientGebDatField = new JTextField();
        patientGebDatField.setEditable(false);
        patientGebDatField.setForeground(Color.BLUE.darker());
        patientGebDatField.setFont(labelFont);
        patientGebDatField.setFocusable(false);
        // Field widths come from sample strings measured in labelFont; the trailing @ adds the
        // width of one more glyph.
        patientGebDatField.setPreferredSize(new Dimension(fm.stringWidth("00.00.0000@"), (int) patientGebDatField.getPreferredSize().getHeight()));
        patientGeschlechtField = new JTextField();
        patientGeschlechtField.setEditable(false);
        patientGeschlechtField.setForeground(Color.BLUE.darker());
        patientGeschlechtField.setFont(labelFont);
        patientGeschlechtField.setFocusable(false);
        patientGeschlechtField.setPreferredSize(new Dimension(fm.stringWidth("unbestimmt@"), (int) patientGeschlechtField.getPreferredSize().getHeight()));
        patientVersichertennummerField = new JTextField();
        patientVersichertennummerField.setEditable(false);
        patientVersichertennummerField.setForeground(Color.BLUE.darker());
        patientVersichertennummerField.setFont(labelFont);
        patientVersichertennummerField.setFocusable(false);
        patientVersichertennummerField.setPreferredSize(new Dimension(fm.stringWidth("X000000000@"), (int) patientVersichertennummerField.getPreferredSize().getHeight()));
        patientSearchButton = new JButton("Suchen", Icons.getSmallImageIcon("medical", "Search patient"));
        patientSearchButton.setMnemonic(KeyEvent.VK_U);        
        patientSearchButton.addActionListener(this);
        JLabel vsnrLabel = new JLabel("Vers.-Nr.:");
       	vsnrLabel.setToolTipText("Versichertennummer");

        JPanel patientInfoPanel = new JPanel(new MigLayout());
        patientInfoPanel.setBackground(backgroundColor);
        patientInfoPanel.add(new JLabel("Name:"));
        patientInfoPanel.add(patientNameField, "span, growx, wrap");
        patientInfoPanel.add(new JLabel("Vorname:"));
        patientInfoPanel.add(patientVornameField, "span, growx, wrap");
        patientInfoPanel.add(new JLabel("Geb. am:"));
        // split 5 puts the birth date, the gender label and field and, outside HzV, the insurance
        // number label and field into one row of the cell.
        patientInfoPanel.add(patientGebDatField, "split 5");
        patientInfoPanel.add(new JLabel("Geschlecht:"), "gap para");
        // Bei HzV fehlen das Label und das Feld der Versichertennummer
        if (sendHzV) {
            patientInfoPanel.add(patientGeschlechtField, "span, wrap");
        } else {
            patientInfoPanel.add(patientGeschlechtField);
            patientInfoPanel.add(vsnrLabel, "gap para");
            patientInfoPanel.add(patientVersichertennummerField, "wrap");
        }


        // Kontext

        // Bei HzV fehlt die Auswahl für Login-Kontexte
        loginContextComboBox = new ListExComboBox();
        loginContextComboBox.setKeepPopupSize(true);
        // A prototype context built with 40 zeros fixes the combo box's display width
        // independently of the real entries.
        loginContextComboBox.setPrototypeDisplayValue(new LoginContext("", "","", "0".repeat(40), "", "", "", "", "", "", "", ""));
        loginContextComboBox.setRenderer(new CommonExComboBoxRenderer() {

            Border focusBorder = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true);

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value instanceof LoginContext) {
                    LoginContext loginContext = (LoginContext) value;
                    // A context is shown only by its user name.
                    setText(loginContext.getUserName());
                }

                // Im Kombinationsfeld selbst wird der Fokus über einen Rahmen angezeigt
                if (index < 0) {
                    // Index -1 renders the closed combo box itself; it shows focus through the
                    // line border and takes over the box's enabled state.
                    if (loginContextComboBox.isFocusOwner())
                        this.setBorder(focusBorder);
                    else
                        this.setBorder(noFocusBorder);
                    this.setEnabled(loginContextComboBox.isEnabled());
                }

                return this;
            }
        });
        // Entries are added in key order. The entry whose identifier for this workplace equals the
        // saved last_login_context preference is preselected; that preference is written only
        // after a successful background send.
        if (!sendHzV && this.loginContextMap != null) {
            loginContextMap.values().forEach(v -> loginContextComboBox.addItem(v));

            for (int i = 0; i < loginContextComboBox.getItemCount(); i++) {
                Object object = loginContextComboBox.getItemAt(i);
                if (object instanceof LoginContext) {
                    LoginContext loginContext = (LoginContext) object;
                    if (Objects.equals(loginContext.getIdentifier(String.valueOf(evaClient.getEIO())), KIM.BASE_PREFS.get("last_login_context", ""))) {
                        loginContextComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }

        }


        // Absender
		
        JLabel senderLabel = new JLabel("Von");
        senderLabel.setForeground(Color.BLUE.darker());
        senderLabel.setFont(labelFont);
		senderLabel.setIcon(Icons.getSmallImageIcon("medical", "Doctor info"));
		senderNameField = new JTextField();
        senderNameField.setEditable(false);
        senderNameField.setForeground(Color.BLUE.darker());
        senderNameField.setFont(labelFont);
        senderNameField.setFocusable(false);
        senderNameField.setPreferredSize(new Dimension(fm.stringWidth("0".repeat(54)), (int) senderNameField.getPreferredSize().getHeight()));
        senderAkzField = new JTextField(brAKZ);
        senderAkzField.setEditable(false);
        senderAkzField.setForeground(Color.BLUE.darker());
        senderAkzField.setFont(labelFont);
        senderAkzField.setFocusable(false);
        senderAkzField.setPreferredSize(new Dimension(fm.stringWidth("@(ohne)"), (int) senderAkzField.getPreferredSize().getHeight()));
        senderLanrField = new JTextField();
        senderLanrField.setEditable(false);
        senderLanrField.setForeground(Color.BLUE.darker());
        senderLanrField.setFont(labelFont);
        senderLanrField.setFocusable(false);
        senderLanrField.setPreferredSize(new Dimension(fm.stringWidth("0".repeat(11)), (int) senderLanrField.getPreferredSize().getHeight()));
        senderSearchButton = new JButton("Arztkennzeichen", Icons.getSmallImageIcon("medical", "Search doctor"));
		senderSearchButton.setMnemonic(KeyEvent.VK_K);
		senderSearchButton.addActionListener(this);

        // Bei HzV fehlt die Auswahl für Login-Kontexte
        JLabel loginContextLabel = new JLabel("KIM-Adresse:");
        loginContextLabel.setDisplayedMnemonic(KeyEvent.VK_K);
        loginContextLabel.setLabelFor(loginContextComboBox);
        loginContextLabel.setToolTipText("Die KIM-Adresse wird für den automatischen Versand des eArztbriefes verwendet");
        loginContextComboBox.setToolTipText(loginContextLabel.getToolTipText());
        // Hidden under the same condition as the Send button, which is the only path that uses the
        // selected context.
        if (sendHzV || !sendInBackground) {
            loginContextLabel.setVisible(false);
            loginContextComboBox.setVisible(false);
        }

        JPanel senderInfoPanel = new JPanel(new MigLayout(""));
        senderInfoPanel.setBackground(backgroundColor);
        senderInfoPanel.add(new JLabel("Name:"));
		senderInfoPanel.add(senderNameField, "span 3, growx, wrap");
        senderInfoPanel.add(new JLabel("LANR:"));
        senderInfoPanel.add(senderLanrField);
        senderInfoPanel.add(loginContextLabel, "gap para, wrap");
        senderInfoPanel.add(new JLabel("AKZ:"));
        senderInfoPanel.add(senderAkzField);
        senderInfoPanel.add(loginContextComboBox, "gap para, growx, wrap");


        // Empfänger

        UaPanel uaDefaultListPanel = new UaPanel(this.evaClient, brUCI, null, false);
        int uaPanelPrototypeWidth = uaDefaultListPanel.getPreferredSize().width;
        int uaPanelPrototypeHeight = uaDefaultListPanel.getPreferredSize().height;
        receipientInfoLabel = new JLabel();
        receipientInfoLabel.setHorizontalAlignment(JLabel.CENTER);
        receipientInfoLabel.setOpaque(true);
        recipientListModel = new DefaultListModel<>();
        // Adding any entry raises checkUaKimAddressVzd, so the next provideMail repeats the
        // directory check. Removing an entry only updates the count text, and contentsChanged is
        // ignored.
        recipientListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                checkUaKimAddressVzd = true;
                receipientInfoLabel.setText(recipientListModel.getSize() > 0 ? 
                		(recipientListModel.getSize() == 1 ? "Ein Empfänger" : recipientListModel.getSize() + " Empfänger") : "");
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                receipientInfoLabel.setText(recipientListModel.getSize() > 0 ? 
                		(recipientListModel.getSize() == 1 ? "Ein Empfänger" : recipientListModel.getSize() + " Empfänger") : "");
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
            }
        });
        // Added after the listener is attached, so the count label and the check flag already
        // reflect the main recipient from brUANR.
        if (uaID > 0)
            addReceiver(uaID);

        recipientList = UaMisc.getUaPanelList(this.evaClient, brUCI, recipientListModel, uaDefaultListPanel, uaID);
        JScrollPane recipientListScroll = new JScrollPane(recipientList);
        recipientListScroll.getViewport().setPreferredSize(new Dimension(2 * uaPanelPrototypeWidth + 12, 2 * uaPanelPrototypeHeight));

        JLabel recipientLabel = new JLabel("An");
        recipientLabel.setForeground(Color.BLUE.darker());
        recipientLabel.setFont(labelFont);
		recipientLabel.setIcon(Icons.getSmallImageIcon("mimetypes", "x-office-contact"));
		recipientLabel.setLabelFor(recipientList);

		receipientSearchButton = new JButton("An", Icons.getSmallImageIcon("actions", "list-add"));
		receipientSearchButton.setMnemonic(KeyEvent.VK_N);
		receipientSearchButton.setToolTipText("Empfänger hinzufügen aus UA-Stammdaten/Verzeichnisdienst <ALT+N>");
		// Opens the doctor search. A doctor already in To or Cc is refused with a message, and the
		// handler returns before moving focus; otherwise the doctor is appended to To, after the
		// main recipient.
		receipientSearchButton.addActionListener(e -> {
			Long uaId = new UASucheDialog(evaClient).enableDialog(this, brUCI, "", "", false, false, false, false, true, 0L);
			if (uaId != null) {
                for (int i = 0; i < recipientListModel.size(); i++) {
					UaPanel panel = recipientListModel.get(i);
					if (panel.eua.getID() == uaId) {
						EvaOkDialog.getInstance(evaClient).showDialog(receipientSearchButton, null,
                                0, "Empfänger hinzufügen aus UA-Stammdaten/Verzeichnisdienst", "", "Der Empfänger steht bereits auf der Empfängerliste (An).");
						return;
					}
				}
                for (int i = 0; i < ccListModel.size(); i++) {
					UaPanel panel = ccListModel.get(i);
					if (panel.eua.getID() == uaId) {
						EvaOkDialog.getInstance(evaClient).showDialog(receipientSearchButton, null,
                                0, "Empfänger hinzufügen aus UA-Stammdaten/Verzeichnisdienst", "", "Der Empfänger steht bereits auf der Empfängerliste (Cc).");
						return;
					}
				}
				addReceiver(uaId);
			}
			
			recipientList.requestFocusInWindow();
		});

        ccInfoLabel = new JLabel();
        ccInfoLabel.setHorizontalAlignment(JLabel.CENTER);
        ccInfoLabel.setOpaque(true);
        ccListModel = new DefaultListModel<>();
        ccListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                checkUaKimAddressVzd = true;
                ccInfoLabel.setText(ccListModel.getSize() > 0
						? (ccListModel.getSize() == 1 ? "Ein Empfänger" : ccListModel.getSize() + " Empfänger")
						: "");
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                ccInfoLabel.setText(ccListModel.getSize() > 0
						? (ccListModel.getSize() == 1 ? "Ein Empfänger" : ccListModel.getSize() + " Empfänger")
						: "");
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
            }
        });

        // Runs only when letter metadata is present. The text of brGLO up to its last closing
        // bracket, prefixed with ^, serves as an open global reference to which a further
        // subscript and the bracket are appended. Only when the second $&-separated field of the
        // address node equals uaID is the semicolon-separated nachrichtlich node read.
        if (!brGLO.isBlank()) {
    		try {
    			// Nachrichtliche Empfänger aus den Briefmetadaten übernehmen, sofern der Adressat übereinstimmt
    			String brGloString = "^" + StringUtils.substringBeforeLast(brGLO, ")");
    			String[] uaAddress = this.evaConnector.getValue(brUCI, brGloString+",\"\"A\"\")", false).split("\\$&");
    			if (uaAddress.length > 1 && Objects.equals(uaAddress[1], String.valueOf(uaID))) {
	    			String[] nachrichtlichListe = this.evaConnector.getValue(brUCI, brGloString+",\"\"nachrichtlich\"\")", false).split(";");
	    			// Tokens that are not all digits are skipped. Each remaining id except the
	    			// main recipient goes to Cc only when the doctor's preferred route is KIM; a
	    			// server error ends the remaining imports with a log entry.
	    			for (String id : nachrichtlichListe) {
	    				if (id.matches("\\d+")) {
	    					long uaId = Long.parseLong(id);
							if (uaId == uaID) // "Nachrichtlich" enthält den Hauptempfänger?!
								continue;
	    					EVAUeberweisenderArzt eua = evaClient.getEVAConnector().getEVAUeberweisenderArzt(brUCI, uaId);
	    					eua.getNachname(); // Hier und jetzt die Daten anfragen ...
	    					if (Objects.equals("KIM", eua.getBevorzugterVersandweg("")))
	    						addCcReceiver(uaId);
	    				}
	    			}
    			}
    		} catch (NumberFormatException | RemoteException | MumpsExecuteException ex) {
    			logger.log(Level.WARNING, "Fehler beim Laden der Briefmetadaten 'Nachrichtlich'", ex);
    		}
        }
        
        ccList = UaMisc.getUaPanelList(this.evaClient, brUCI, ccListModel, uaDefaultListPanel, 0L);
        JScrollPane ccListScroll = new JScrollPane(ccList);
        ccListScroll.getViewport().setPreferredSize(new Dimension(2 * uaPanelPrototypeWidth + 12, 2 * uaPanelPrototypeHeight));

        JLabel ccLabel = new JLabel("Kopie (Cc)");
        ccLabel.setForeground(Color.BLUE.darker());
		ccLabel.setFont(labelFont);
		ccLabel.setIcon(Icons.getSmallImageIcon("actions", "edit-copy"));
		ccLabel.setLabelFor(ccList);

		JButton ccSearchButton = new JButton("Cc", Icons.getSmallImageIcon("actions", "list-add"));
		ccSearchButton.setMnemonic(KeyEvent.VK_O);
		ccSearchButton.setToolTipText("Empfänger hinzufügen aus UA-Stammdaten/Verzeichnisdienst <ALT+O>");
		// Same duplicate check over both lists as for To, but a new doctor goes to Cc; the
		// messages are anchored on the To search button.
		ccSearchButton.addActionListener(e -> {
			Long uaId = new UASucheDialog(this.evaClient).enableDialog(this, brUCI, "", "", false, false, false, false, true, 0L);
			if (uaId != null) {
                for (int i = 0; i < recipientListModel.size(); i++) {
					UaPanel panel = recipientListModel.get(i);
					if (panel.eua.getID() == uaId) {
						EvaOkDialog.getInstance(evaClient).showDialog(receipientSearchButton, null,
                                0, "Empfänger hinzufügen aus UA-Stammdaten/Verzeichnisdienst", "", "Der Empfänger steht bereits auf der Empfängerliste (An).");
						return;
					}
				}
                for (int i = 0; i < ccListModel.size(); i++) {
					UaPanel panel = ccListModel.get(i);
					if (panel.eua.getID() == uaId) {
						EvaOkDialog.getInstance(evaClient).showDialog(receipientSearchButton, null,
                                0, "Empfänger hinzufügen aus UA-Stammdaten/Verzeichnisdienst", "", "Der Empfänger steht bereits auf der Empfängerliste (Cc).");
						return;
					}
				}
                addCcReceiver(uaId);
			}
			
			ccList.requestFocusInWindow();
		});

        // Brieftitel
        brTitleField = new JTextField(brTitle, 30);
		JLabel brTitleLabel = new JLabel("Brieftitel");
		brTitleLabel.setIcon(Icons.getSmallImageIcon("medical", "Letter"));
        brTitleLabel.setForeground(Color.BLUE.darker());
        brTitleLabel.setFont(labelFont);
        brTitleLabel.setDisplayedMnemonic(KeyEvent.VK_T);
        brTitleLabel.setLabelFor(brTitleField);
        
        // Brief-Betreff
        brSubjectField = new JTextField(brSubject, 30);
        // Caret at 0, so a long preset subject shows its beginning.
        brSubjectField.setCaretPosition(0);
        brSubjectField.setToolTipText("Wird im Nachrichten-Kopf-Zeile 'Subject' übertragen");
        JLabel brSubjectLabel = new JLabel("Betreff");
        brSubjectLabel.setIcon(Icons.getImageIcon("16", "places", "mail-message"));
        brSubjectLabel.setForeground(Color.BLUE.darker());
        brSubjectLabel.setFont(labelFont);
        brSubjectLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        brSubjectLabel.setLabelFor(brSubjectField);
        
        // Anhänge
        
        JLabel attachmentLabel = new JLabel("Anhänge");
		attachmentLabel.setIcon(Icons.getSmallImageIcon("status", "mail-attachment"));
        attachmentLabel.setForeground(Color.BLUE.darker());
        attachmentLabel.setFont(labelFont);
		attachmentLabel.setDisplayedMnemonic(KeyEvent.VK_H);
	    attachmentLabel.setLabelFor(attachmentList);


        // Bereitstellen und Senden
        
        signDocumentCheckBox = new JCheckBox("eArztbrief signieren", signDocument);
        signDocumentCheckBox.setToolTipText("Die PDF-Datei des eArztbriefes wird mit dem eHBA signiert");
        signDocumentCheckBox.setForeground(Color.BLUE.darker());
        signDocumentCheckBox.setFont(labelFont);
        signDocumentCheckBox.setMnemonic(KeyEvent.VK_G);
        // Keeps signDocument in step with the box, including when provideMail ticks the box
        // itself.
        signDocumentCheckBox.addItemListener(event -> signDocument = (event.getStateChange() == ItemEvent.SELECTED));

        JCheckBox mdnRequestedCheckBox = new JCheckBox("Eingangsbestätigung anfordern", mdnRequested);
        mdnRequestedCheckBox.setToolTipText("<html>Vom Empfänger wird eine eArztbrief-Eingangsbestätigung<br>(MDN, Message Disposition Notification) angefordert</html>");
        mdnRequestedCheckBox.setForeground(Color.BLUE.darker());
        mdnRequestedCheckBox.setFont(labelFont);
        mdnRequestedCheckBox.setMnemonic(KeyEvent.VK_F);
        mdnRequestedCheckBox.addItemListener(event -> mdnRequested = (event.getStateChange() == ItemEvent.SELECTED));

        JButton provideButton = new JButton(
				"Bereitstellen", Icons.getImageIcon("16", "places", "mail-folder-outbox"));
        provideButton.setToolTipText(
                "<html>Der eArztbrief wird im KIM-Postausgang bereitgestellt<br>" +
                        "und kann über das KIM-Plugin versendet werden</html>");
        provideButton.setMnemonic(KeyEvent.VK_B);
        // Both buttons run provideMail. The flag decides whether the automatic billing question
        // and the unsigned hint appear, and whether the mail is copied for background sending
        // after provision; signing follows the checkbox in both cases.
        provideButton.addActionListener(event -> provideMail(false));
        // Der fokussierte Button wird zur Standard-Taste
        provideButton.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                rootPane.setDefaultButton(provideButton);
            }
        });

        JButton sendButton = new JButton(
				"Senden", Icons.getImageIcon("16", "actions", "mail-send"));
        sendButton.setToolTipText(
                "<html>Der eArztbrief wird im KIM-Postausgang bereitgestellt<br>" +
                        "und im Hintergrund versendet</html>");
        sendButton.setMnemonic(KeyEvent.VK_S);
        sendButton.addActionListener(event -> provideMail(true));
        // Der fokussierte Button wird zur Standard-Taste
        sendButton.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                rootPane.setDefaultButton(sendButton);
            }
        });
        
        if (sendHzV || !sendInBackground)
            sendButton.setVisible(false);

        JButton showButton = new JButton(
				"Anzeigen", Icons.getSmallImageIcon("actions", "document-preview"));
        showButton.setMnemonic(KeyEvent.VK_Z);
        showButton.addActionListener(event -> showMail());

        JButton cancelButton = new JButton(
				"Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_C);
        // Cancel, like Escape, goes through exit(2), which asks for confirmation first.
        cancelButton.addActionListener(event -> exit(2));
        // Der fokussierte Button wird zur Standard-Taste
        cancelButton.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                rootPane.setDefaultButton(cancelButton);
            }
        });


        // Panel-Aufbau
        
        JPanel mainPanel = new JPanel(new MigLayout());
        mainPanel.add(infoLabel, "span, growx, wrap");
        mainPanel.add(patientLabel, "");
        mainPanel.add(patientSearchButton, "gap push, wrap");
        mainPanel.add(patientInfoPanel, "span, growx, wrap para");
		mainPanel.add(senderLabel, "");
        mainPanel.add(senderSearchButton, "gap push, wrap");
        mainPanel.add(senderInfoPanel, "span, growx, wrap para");
        mainPanel.add(recipientLabel, "");
        // Bei HzV fehlen die Such-Buttons für den An- und Cc-Empfänger
        if (!sendHzV) {
			// In HzV mode the count label and search button for To, and the whole Cc section, are
			// left out, so no recipient can be added here.
			mainPanel.add(receipientInfoLabel, "split 2, gap push");
			mainPanel.add(receipientSearchButton, "gap push, wrap");
		}
        mainPanel.add(recipientListScroll, "span, grow, wrap para");
        // Bei HzV fehlen die Such-Buttons für den An- und Cc-Empfänger
        if (!sendHzV) {
			mainPanel.add(ccLabel, "");
			mainPanel.add(ccInfoLabel, "split 2, gap push");
			mainPanel.add(ccSearchButton, "gap push, wrap");
			mainPanel.add(ccListScroll, "span, grow, wrap para");
		}
        mainPanel.add(brTitleLabel, "span, growx, wrap");
        mainPanel.add(brTitleField, "gap para, span, growx, wrap para");
        mainPanel.add(brSubjectLabel, "span, growx, wrap");
        mainPanel.add(brSubjectField, "gap para, span, growx, wrap para");
        mainPanel.add(attachmentLabel, "");
        mainPanel.add(attachmentInfoLabel, "split 2, gap push");
        mainPanel.add(attachmentButtonPanel, "gap push, wrap");
        mainPanel.add(attachmentListScroll, "span, grow, wrap para");
        // Bei HzV fehlt die Möglichkeit zum Signieren und Anfordern einer Eingangsbestätigung
        if (!sendHzV) {
            mainPanel.add(signDocumentCheckBox, "gap para, split 2, span");
            mainPanel.add(mdnRequestedCheckBox, "gap push, gap right para, span, wrap");
        }
        mainPanel.add(new JSeparator(), "growx, span");



        // ButtonPanel ist ein Panel, das zwar keine eigene Optik hat, aber es verfügt über die Hilfsmittel
        // zur einfachen und korrekten Buttonplatzierung im Dialog. Daher wird es hier gebraucht.
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setButtonOrder("AOC");
        buttonPanel.setOppositeButtonOrder("H");
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        // Der Anzeigen-Button steht auf der HELP-Position gegenüber den übrigen Buttons
        buttonPanel.add(showButton, "HELP");
        buttonPanel.add(provideButton, "AFFIRMATIVE");
        buttonPanel.add(sendButton, "ALTERNATIVE");
        buttonPanel.add(cancelButton, "CANCEL");
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));


        // Dialog-Aufbau
        
        this.setLayout(new BorderLayout(0, 0));
        this.add(mainPanel, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.PAGE_END);
        

        // Komponentengrößen an die eingestellte Größenvariante anpassen
        Icons.setContainerSizeVariant(mainPanel);
        // Applies the look and feel again, so the new size variant takes effect on all child
        // components.
        SwingUtilities.updateComponentTreeUI(mainPanel);


        // Dialog-Generales
        
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setIconImages(this.evaClient.getIconImages());
        // Bereitstellen is the initial default button; the focus listeners move the default to
        // whichever of the three buttons gains focus.
        this.rootPane.setDefaultButton(provideButton);
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        this.rootPane.getActionMap().put("ESC", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                exit(2);
            }
        });
        this.setTitle(dialogTitle);
        this.setResizable(false);


        // Daten einfüllen

        try {
            // Sender first, then patient. A server error in either is only logged, and if the
            // sender query fails the patient is not loaded at all.
            setSenderInfo(brAKZ);
            EVAPatient evaPatient = setPatientInfo(patID);
            // Patient bereits bekannt: die Patientensuche wird nicht benötigt
            if (evaPatient != null)
                patientSearchButton.setVisible(false);

        } catch (RemoteException | MumpsExecuteException e) {
            logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", e);
        }


        // Dialog endgültig packen und an sinnvolle Bildschirmgröße anpassen

        int usableScreenHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height;
        this.pack();
        if (this.getBounds().height > usableScreenHeight) {
            recipientListScroll.getViewport().setPreferredSize(new Dimension(2 * uaPanelPrototypeWidth + 12, uaPanelPrototypeHeight));
            recipientListScroll.invalidate();
            this.pack();
            if (this.getBounds().height > usableScreenHeight) {
                ccListScroll.getViewport().setPreferredSize(new Dimension(2 * uaPanelPrototypeWidth + 12, uaPanelPrototypeHeight));
                ccListScroll.invalidate();
                this.pack();
				if (this.getBounds().height > usableScreenHeight) {
					attachmentListScroll.getViewport().setPreferredSize(new Dimension(2 * attachmentListPrototypeWidth + 12, attachmentListPrototypeHeight));
					attachmentListScroll.invalidate();
                    this.pack();
                }
            }
        }

        // The chooser is sized from the packed content pane: 50 pixels narrower and 400 pixels
        // lower.
        fileChooser.setPreferredSize(new Dimension(this.getContentPane().getPreferredSize().width - 50,
                this.getContentPane().getPreferredSize().height - 400));
    }


    /**
     * Loads the patient and fills the fields, or clears them when there is none. Either way the
     * attachment handler is rebuilt for the resulting patID, and the laboratory and medication
     * plan buttons are enabled only for a known patient, the plan button only when a plan date
     * exists. Returns the patient or null; server errors propagate to the caller.
     */
    private EVAPatient setPatientInfo(Long patid) throws RemoteException, MumpsExecuteException {

		EVAPatient patient = null;
		try {
			// A missing patient arrives as PatientNotExistentException and is then handled like
			// null.
			patient = this.evaConnector.getEVAPatient(brUCI, patid);
		} catch (PatientNotExistentException ex) {
			// Kein Patient: die Felder werden unten geleert
		}
        
        if (patient != null) {
        	
            // Patientendaten
            
			patID = patient.getPatientID();
			attachmentHandler = new WelveDorAttachmentHandler(evaClient, brUCI, patID);
			patientLabel.setText("Patient " + patID);
			patientTitleField.setText(patient.getTitel());
			patientZusatzField.setText(patient.getNamensZusatz());
			patientVorsatzField.setText(patient.getNamensVorsatz());
			patientNameField.setText(patient.getNachname());
			patientVornameField.setText(patient.getVorname());
			patientGebDatField.setText(patient.getGeburtsdatumAsString());
			// Gender codes M, W, U, X and D map to German words; any other code leaves the field
			// empty.
			patientGeschlechtField.setText(
                    switch (patient.getGeschlecht()) {
                        case "M" -> "männlich";
                        case "W" -> "weiblich";
                        case "U" -> "unbekannt";
                        case "X" -> "unbestimmt";
                        case "D" -> "divers";
                        default -> "";
                    });
			patientVersichertennummerField.setText(patient.getVersichertenNummer());
			patientVersichertennummerField.setCaretPosition(0);

            // Briefanhänge zu diesem Patienten
            
            attachmentLaboratoryButton.setToolTipText("Laborwerte anhängen <ALT+L>");
            attachmentLaboratoryButton.setEnabled(true);
            attachmentMPButton.setToolTipText("<html>Letzten Medikationsplan anhängen, der nicht älter<br>"
					+ "als 6 Monate ist und bereits ausgedruckt wurde <ALT+M></html>");
            attachmentMPDate = attachmentHandler.getMedicationPlanDate();
			attachmentMPButton.setEnabled(!attachmentMPDate.isEmpty());
			
		} else {
			
			// Keine Patientenakte aufgerufen, daher Feldinhalte löschen
			
			patID = 0;
			attachmentHandler = new WelveDorAttachmentHandler(evaClient, brUCI, patID);
			patientLabel.setText("Kein Patient aufgerufen");
			patientTitleField.setText("");
			patientZusatzField.setText("");
			patientVorsatzField.setText("");
			patientNameField.setText("");
			patientVornameField.setText("");
			patientGebDatField.setText("");
			patientGeschlechtField.setText("");
			patientVersichertennummerField.setText("");
			
            attachmentLaboratoryButton.setToolTipText("Labor – Kein Patient aufgerufen");
            attachmentLaboratoryButton.setEnabled(false);
            attachmentMPButton.setToolTipText("Medikationsplan – Kein Patient aufgerufen");
            attachmentMPButton.setEnabled(false);
        }

        // Drops the attached medication plan when the shown patient has changed or the file has
        // vanished, and unselects the toggle. Example: a plan made while patID was 17 stays only
        // while patID is 17; after switching to 23, removeAttachments takes it out and subtracts
        // its size.
        if (patID != attachmentPatIDMP || attachmentFileMP == null || !attachmentFileMP.exists()) {
            if (attachmentFileMP != null)
                removeAttachments(List.of(attachmentFileMP));
            attachmentMPButton.setSelected(false);
        }

        return patient;
    }
    
    /**
     * Shows the sender for an AKZ; a blank AKZ becomes one space, shown as (ohne). Quotation marks
     * are escaped before the AKZ goes into the three server reads for name, LANR and BS, and a
     * non-blank BS adds its BSNR as tooltip on the LANR field. Server errors propagate.
     */
    private void setSenderInfo(String akz) throws RemoteException, MumpsExecuteException {
        
        if (akz == null || akz.isBlank()) {
            akz = " ";
        }
        
        senderAkzField.setText((Objects.equals(akz, " ") ? "(ohne)" : akz));
        senderAkzField.setCaretPosition(0);
        
        akz = MumpsHelper.escapeQuotationMarks(akz);
        senderNameField.setText(this.evaConnector.executeCommand(brUCI, "W $G(^PRM(\"AZ\",\"" + akz + "\"))"));
        senderNameField.setCaretPosition(0);

        this.brLANR = this.evaConnector.executeCommand(brUCI, "W $G(^PRM(\"AZ\",\"" + akz + "\",\"LANR\"))");
        senderLanrField.setText(brLANR);
        senderLanrField.setCaretPosition(0);

        String senderBS = this.evaConnector.executeCommand(brUCI, "W $G(^PRM(\"AZ\",\"" + akz + "\",\"BS\"))");
        if (!senderBS.isBlank()) {
            senderLanrField.setToolTipText("BSNR: " + this.evaConnector.executeCommand(brUCI, "W $G(^KVDTPRM(\"BSNR\"," + senderBS + "))"));
        }
    }

    /**
     * Dispatches by event source. Each way of adding attachments first refuses when 100 files are
     * already attached; addAttachments later checks the count after adding.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();

        if (source.equals(attachmentFileButton)) {

            if (attachmentListModel.size() >= 100) {
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1,
                        "Zu viele Dateien im Anhang", "Es dürfen max. 100 Dateien angehängt werden",
                        "Entfernen Sie zuerst Dateien aus dem Anhang, um andere hinzufügen zu können.");
                return;
            }

            // Before the chooser opens again, its size from the last use becomes the preferred
            // size when both sides exceed 100 pixels, so a resized chooser reopens at that size.
            if (fileChooserUsed) {
                // Wenn die Größe neu gesetzt worden ist, muss es hier angepasst werden
                if (fileChooser.getHeight() > 100 && fileChooser.getWidth() > 100)
                    fileChooser.setPreferredSize(fileChooser.getSize());
            }
			// Multi-selection is on, so all chosen files go to addAttachments at once, which
			// accepts or rejects them as one batch.
			int result = fileChooser.showDialog(attachmentFileButton.getTopLevelAncestor(), "Anfügen");
            if (result == JFileChooser.APPROVE_OPTION) {
                addAttachments(Arrays.asList(fileChooser.getSelectedFiles()));
            }

            fileChooserUsed = true;
            
        } else if (source.equals(attachmentArchiveButton)) {

            if (attachmentListModel.size() >= 100) {
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1,
                        "Zu viele Dateien im Anhang", "Es dürfen max. 100 Dateien angehängt werden",
                        "Entfernen Sie zuerst Dateien aus dem Anhang, um andere hinzufügen zu können.");
                return;
            }

            // The archive selection is limited to the remaining KIM size, never below 0, or
            // unlimited in HzV mode. If more files come back than there are free slots, the user
            // may attach just the first ones; answer 2 means yes. Example: 97 attached files and 5
            // returned give free 3 and the offer to attach the first three.
            List<File> files = attachmentHandler.selectArchiveFiles(this,
            		(!sendHzV ? Math.max(maxAttachmentSizeKIM - attachmentSize, 0L) : Long.MAX_VALUE));
			if (!files.isEmpty()) {
                int free = 100 - attachmentListModel.size();
				if (files.size() > free) {
                    List<File> list = new LinkedList<>(files.subList(0, free));
					String result = EvaJnaDialog.getInstance(evaClient).showDialog(this, null,
							"Zu viele Dateien für den Anhang", "Es dürfen max. 100 Dateien angehängt werden",
							"<html>Möchten Sie daher nur die " + (list.size() == 1 ? "erste exportierte Datei" :
                                    ("ersten " + list.size() + " exportierten Dateien")) + " anhängen?", "1", true, "");
					if (result.equals("2")) {
						addAttachments(list);
					}
				} else {
					addAttachments(files);
				}
			}

        } else if (source.equals(attachmentLaboratoryButton)) {

            if (attachmentListModel.size() >= 100) {
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1,
                        "Zu viele Dateien im Anhang", "Es dürfen max. 100 Dateien angehängt werden",
                        "Entfernen Sie zuerst Dateien aus dem Anhang, um andere hinzufügen zu können.");
                return;
            }

            // The laboratory export reports its files through a callback; invokeLater moves
            // addAttachments onto the event thread.
            attachmentHandler.selectLaboratory(this, files -> SwingUtilities.invokeLater(() -> addAttachments(files)));

        } else if (source.equals(attachmentMPButton)) {
            
            // The toggle removes the plan when one is attached and otherwise creates one. A null
            // file from the handler resets the toggle, which the click has already selected.
            if (attachmentFileMP != null) {
                removeAttachments(List.of(attachmentFileMP));
                attachmentFileMP = null;
                
            } else {

                if (attachmentListModel.size() >= 100) {
                    EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1,
                            "Zu viele Dateien im Anhang", "Es dürfen max. 100 Dateien angehängt werden",
                            "Entfernen Sie zuerst Dateien aus dem Anhang, um andere hinzufügen zu können.");
                    return;
                }

                File file = attachmentHandler.createMedicationPlan(this);
				if (file != null) {
					attachmentPatIDMP = patID;
					attachmentFileMP = file;
					addAttachments(List.of(file));
                } else {
                    attachmentMPButton.setSelected(false);
                }
            }

        } else if (source.equals(patientSearchButton)) {

            // Only a selected patient triggers setPatientInfo, which also rebuilds the attachment
            // handler and may drop a medication plan made for the previous patient.
            PatientSearchDialog psd = new PatientSearchDialog(evaClient, brUCI);
            EVAPatient evaPatient = psd.showDialog(patientSearchButton, null, "");
            if (evaPatient != null) {
                try {
                    setPatientInfo(evaPatient.getPatientID());
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                    showOkDialog(0, "EVA eArztbrief bereitstellen",
                            "Fehler beim Aufruf des Dialogs für den EVA eArztbrief:<BR>Keine Verbindung zum EVA Server");
                }
            }

        } else if (source.equals(senderSearchButton)) {

            // The AKZ dialog starts at the current AKZ. brAKZ changes only when setSenderInfo
            // succeeds; a server error keeps the old AKZ.
            String akz = (new AkzDialog(this.evaClient)).showDialog(this, brUCI, brAKZ, "");
            if (akz != null && !akz.isEmpty()) {
                try {
                    setSenderInfo(akz);
                    this.brAKZ = akz;
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                    showOkDialog(0, "EVA eArztbrief bereitstellen",
                            "Fehler beim Aufruf des Dialogs für den EVA eArztbrief:<BR>Keine Verbindung zum EVA Server");
                }
            }
        }
    }

    // Bereitstellen des eArztbriefes im KIM-Postausgang, optional mit Versand im Hintergrund

    private void provideMail(boolean sendInBackground) {

        // Runs on the event thread. It checks patient, sender and main recipient, and outside HzV
        // the KIM addresses, the directory check, the billing question, the unsigned hint and the
        // card choice. A worker then provides the letter; on success the sign and send steps are
        // queued and the window closes with code 0. Each failed check shows a message, moves focus
        // to the control concerned and returns with the window still open.
        if (patID == 0) {
            showOkDialog(0, "EVA eArztbrief bereitstellen",
                    "Bitte wählen Sie einen Patienten.<br>Es können nur patientenbezogene eArztbriefe übermittelt werden");
            patientSearchButton.requestFocusInWindow();
            return;
        }
        // brAKZ is at least a space and so never empty here; an AKZ without a LANR is what stops
        // provision at this point.
        if (brAKZ.isEmpty() || brLANR.isEmpty()) {
            showOkDialog(0, "EVA eArztbrief bereitstellen",
                    "Bitte wählen Sie über ein Arztkennzeichen einen Absender mit LANR");
            senderSearchButton.requestFocusInWindow();
            return;
        }

        // The first To entry counts as main recipient whatever the brUANR preset was; a missing
        // entry or missing doctor record gives 0 and stops here.
        uaID = (!recipientListModel.isEmpty() && recipientListModel.get(0).eua != null) ? recipientListModel.get(0).eua.getID() : 0;
        if (uaID < 1) {
            showOkDialog(0, "EVA eArztbrief bereitstellen",
                    "Bitte wählen Sie einen Hauptempfänger aus den Arztstammdaten");
            receipientSearchButton.requestFocusInWindow();
            return;
        }

        if (!sendHzV) {
            mailAddress = "";
            List<UaPanel> recipientListNotOk = new ArrayList<>();
            List<UaPanel> ccListNotOk = new ArrayList<>();
            // Each address is parsed with InternetAddress, and the first To address is stored only
            // if it parses, so an invalid main address leaves mailAddress empty and stops below. A
            // server error is logged and ends both loops early.
            try {
                for (int i = 0; i < this.recipientListModel.size(); i++) {
                    EVAUeberweisenderArzt eua = this.recipientListModel.get(i).eua;
                    try {
                        // Empfänger mit ungültigen Mail-Adressen werden gesammelt
                        new InternetAddress(eua.getKIMMail(""));
                        // Aber ein Hauptempfänger muss eine gültige Mail-Adresse haben
                        if (i == 0) {
                            mailAddress = eua.getKIMMail("");
                        }
                    } catch (AddressException ae) {
                        recipientListNotOk.add(this.recipientListModel.get(i));
                    }
                }
                for (int i = 0; i < this.ccListModel.size(); i++) {
                    EVAUeberweisenderArzt eua = this.ccListModel.get(i).eua;
                    try {
                        // Empfänger mit ungültigen Mail-Adressen werden gesammelt
                        new InternetAddress(eua.getKIMMail(""));
                    } catch (AddressException ae) {
                        ccListNotOk.add(this.ccListModel.get(i));
                    }
                }
            } catch (RemoteException | MumpsExecuteException e) {
                logger.log(Level.WARNING, "", e);
            }
            if (mailAddress.isEmpty()) {
                showOkDialog(0, "EVA eArztbrief bereitstellen",
                        "Bitte wählen Sie einen Hauptempfänger mit<BR>einer gültigen KIM-Adresse aus den Arztstammdaten");
                receipientSearchButton.requestFocusInWindow();
                return;
            }

            int notOk = recipientListNotOk.size() + ccListNotOk.size();
            // Other invalid addresses also block provision. Answer 2 removes those entries from
            // their lists; either way the method returns, and the user starts provision again.
            if (notOk > 0) {
                if ("2".equals(JnaDialog.getInstance(evaClient).showDialog(this, null, "Empfänger", "Fehlende KIM-Adresse",
                        "<html>" + notOk + (notOk > 1 ? " weitere Empfänger haben" : " weiterer Empfänger hat")
                                + " keine oder eine ungültige KIM-Adresse. Mit ungültigen<br>Empfangsadressen kann ein eArztbrief nicht bereitgestellt bzw. gesendet werden.<br>"
                                + (notOk > 1 ? "Sollen diese Empfänger" : "Soll dieser Empfänger") + " entfernt werden<html>?", "1", false, ""))) {
                    recipientListNotOk.iterator().forEachRemaining(panel -> recipientListModel.removeElement(panel));
                    ccListNotOk.iterator().forEachRemaining(panel -> ccListModel.removeElement(panel));
                }
                return;
            }
            recipientListNotOk.clear();
            ccListNotOk.clear();

            // The directory check runs only when entries were added since the last successful
            // check, including the ones added at start.
            if (checkUaKimAddressVzd) {

                // Checks every To address and then every Cc address off the event thread. A result
                // starting with 2 ends the run and is returned, and 1 marks the entry as not
                // found; any other result counts as checked. The run returns 0 when it gets
                // through all entries.
                SwingWorker<String, Void> vzdWorker = new SwingWorker<String, Void>() {
                    @Override
                    protected String doInBackground() {
                        for (int i = 0; i < recipientListModel.size(); i++) {
                            UaPanel uaPanel = recipientListModel.get(i);
                            String result = checkUaKimAddressVzd(uaPanel.eua);
                            if (result.startsWith("2")) { // Abbruch
                                return result;
                            } else if (result.startsWith("1")) {
                                recipientListNotOk.add(recipientListModel.get(i));
                            }
                        }
                        for (int i = 0; i < ccListModel.size(); i++) {
                            UaPanel uaPanel = ccListModel.get(i);
                            String result = checkUaKimAddressVzd(uaPanel.eua);
                            if (result.startsWith("2")) { // Abbruch
                                return result;
                            } else if (result.startsWith("1")) {
                                ccListNotOk.add(ccListModel.get(i));
                            }
                        }
                        return "0"; // Alle Adressen geprüft
                    }

                    @Override
                    protected void done() {
                        // Removes CRLF pairs from the result and fires RESULT in every case, with
                        // null after cancellation or an error.
                        String retVal = null;
                        try {
                            retVal = get();
                            if (retVal != null)
                                retVal = retVal.replaceAll("\r\n", "");
                        } catch (InterruptedException | CancellationException e) {
                            logger.log(Level.INFO, "Abbruch");
                            return;
                        } catch (ExecutionException e) {
                            logger.log(Level.WARNING, "Fehler", e);
                            return;
                        } finally {
                            firePropertyChange("RESULT", null, retVal);
                        }
                    }
                };

                // The progress dialog runs the worker, and its return is taken as the result. A
                // null result, or one starting with 3, asks whether to keep the addresses anyway;
                // only answer 2 continues.
                ProgressDialog vzdProgressDialog = new ProgressDialog(this.evaClient, vzdWorker, this, null, true, "2", true, "EVA Arbeitsplatz", "EVA eArztbrief bereitstellen", "Die KIM-Adressen der Empfänger werden überprüft ...");
                String retVal = (String) vzdProgressDialog.showDialog();
                if (retVal == null || retVal.startsWith("3")) {
                    String answer = JnaDialog.getInstance(evaClient).showDialog(this, null,
                            "Suche im Verzeichnisdienst", "",
                            "<html>Ergebnis der Suche im Verzeichnisdienst:<br>" + (retVal != null && retVal.length() > 2 ? ":<BR>" + retVal.substring(2) : "Unbekannt") + "<br>Möchten Sie die KIM-Adressen dennoch beibehalten?</html>", "1", false, null);
                    if (!"2".equals(answer)) {
                        return;
                    }
                }

                // Falsche oder nicht in VZD gefundene Empfänger als solche anzeigen
                notOk = recipientListNotOk.size()+ccListNotOk.size();
                // Entries that were not found get the attention icon and a fresh tooltip. Answer 1
                // returns to the window; any other answer continues with those addresses.
                if (notOk > 0) {
					recipientListNotOk.iterator().forEachRemaining(uaPanel -> {
                        uaPanel.label.setIcon(UaMisc.attentionIcon);
                        uaPanel.setToolTipText(UaMisc.getUaToolTipText(evaClient, brUCI, uaPanel.eua, false, true));
                    });
					recipientList.repaint();
					ccListNotOk.iterator().forEachRemaining(uaPanel -> {
                        uaPanel.label.setIcon(UaMisc.attentionIcon);
                        uaPanel.setToolTipText(UaMisc.getUaToolTipText(evaClient, brUCI, uaPanel.eua, false, true));
                    });
					ccList.repaint();

					// Werden die Adressen nicht beibehalten, geht es zurück in den Dialog
					if ("1".equals(JnaDialog.getInstance(evaClient).showDialog(this, null, "Empfänger", "Ungültige KIM-Adresse",
							"<html>" + notOk + " Empfänger " + (notOk > 1 ? "haben" : "hat") +
									" eine KIM-Adresse, die nicht<br>im Verzeichnisdienst gefunden wurde.<br>Möchten " +
									"Sie die KIM-Adresse" + (notOk > 1 ? "n" : "") + " dennoch beibehalten</html>?", "1", false, ""))) {
						return;
                    }
                }
                
                // Nach bestandener Prüfung entfällt sie, bis ein weiterer Empfänger hinzugefügt wird.
                checkUaKimAddressVzd = false;
            }

            // Only for background sending: showAutoZifDialog may ask about automatic billing for
            // the quarter. 0, meaning the user cancelled, aborts; any other answer continues.
            if (sendInBackground && "0".equals(showAutoZifDialog()))
                return;
            
            String cardString = "";
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                // Waits at most 10 seconds for the card query started in the constructor. A
                // timeout or failure leaves an empty string, which counts as no card, so neither
                // the unsigned hint nor the card selection appears.
                cardString = eHBACards.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                logger.log(Level.WARNING, "Das Abrufen der eHBA ist fehlgeschlagen: " + ex.getMessage());
            }
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            
            // Sending in the background without a signature while cards exist asks once. 1 sends
            // unsigned and suppresses later signature warnings, 2 ticks the checkbox and so sets
            // signDocument, anything else aborts.
            if (sendInBackground && !signDocument && !cardString.isBlank()) {
				switch (showUnsignedHintDialog()) {
					case "1":
						dontShowUnsignedHintDialog = true;
						break;
					case "2":
                        signDocumentCheckBox.setSelected(true);
						break;
					default:
						return;
                }
            }
            
            // Card selection runs only when signing, with cards present and no earlier choice. An
            // empty choice leads to the unsigned hint: 1 continues unsigned, 2 reopens the
            // selection through continue, anything else aborts; the break after the switch leaves
            // the loop for answer 1.
            if (signDocument && !cardString.isBlank() &&
                    (eHBAChoice.isBlank() || Objects.equals("-", eHBAChoice))) {
                String workplaceId = String.valueOf(evaClient.getEIO());
                String mandant = "";
                while (true) {
                    EHBAAuswahlDialog auswahlDialog = new EHBAAuswahlDialog(evaClient, this.evaConnector, brUCI, logger, this, 1, comfortSignatures, comfortSignatureRefreshLock);
                    auswahlDialog.showDialog(mandant, workplaceId, cardString);
                    eHBAChoice = auswahlDialog.getChoice();
                    if (!eHBAChoice.isBlank()) {
                        break;
                    } else {
                        switch (showUnsignedHintDialog()) {
							case "1":
								dontShowUnsignedHintDialog = true;
								break;
							case "2":
								continue;
							default:
								return;
                        }
                        break;
                    }
                }
            }
        }
        
        // --- Die Bereitstellung im Hintergrund ausführen

        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {

            @Override
            protected String doInBackground() throws Exception {

                // Anhänge über ein temporäres Verzeichnis in das eArztbrief-Verzeichnis verschieben
                
                if (!attachmentListModel.isEmpty()) {
                    // fileNames starts with the names already in the letter directory, including
                    // the PDF, and grows with each attachment, so every attachment gets a name
                    // that is unique in that directory. A failed listing is only logged, and the
                    // list then starts empty.
                    LinkedList<String> fileNames = new LinkedList<>();
                    String[] fileNamesArray = eAbrDir.list();
                    if (fileNamesArray != null) {
                        fileNames.addAll(Arrays.asList(fileNamesArray));
                    } else {
                        logger.warning("Dateien im Verzeichnis konnten nicht ermittelt werden: " + eAbrDir.getAbsolutePath());
                    }
                    
					Path tempDirectory = null;
                    try {
                        // Each file is first copied under its final name into a fresh temporary
                        // directory and then moved from there into the letter directory. The
                        // temporary directory is removed in the finally block. If it cannot be
                        // created, the error is logged and the letter is not provided.
                        tempDirectory = Files.createTempDirectory("EVA_eArztbrief_");

                        // Sonderzeichen in den Dateinamen ersetzen und doppelte Namen umbenennen
                        for (int i = 0; i < attachmentListModel.getSize(); i++) {
                            // Cancellation is polled before each file and again after the loop,
                            // and returns 2.
                            if (this.isCancelled()) {
                                this.cancel(true);
                                return "2";
                            }
                            File file = attachmentListModel.get(i);
							firePropertyChange("PUBLISH", null, "Kopiere " + file.getName() + " ...");
							// Umlauts are replaced, and the listed special characters become
							// underscores or round brackets; a clashing name is renamed again and
							// again until it is free.
							String fileName = util.Misc.replaceUmlauts(file.getName())
                                    .replace("€", "_").replace("@", "_").replace("~", "_").replace("°", "_")
                                    .replace("`", "_").replace("´", "_").replace("'", "_").replace("^", "_")
                                    .replace("{", "(").replace("}", ")").replace("[", "(").replace("]", ")")
                                    .replace("µ", "_").replace("§", "_").replace("²", "_").replace("³", "_");
                            while (fileNames.contains(fileName)) {
                            	fileName = util.Misc.renameDoubledFile(fileName, false);
                            }
                            fileNames.add(fileName);

                            File destinationTempFile = tempDirectory.resolve(fileName).toFile();

                            try {
                                logger.log(Level.FINE,
                                        "Kopiere Datei: '" + file.getAbsolutePath() + "' -> '" + destinationTempFile.getAbsolutePath() + "'");
                                // file is pointed at the temporary copy before copying, so the
                                // move below and both error messages use the temporary path;
                                // copyFile keeps the file date.
                                File sourceFile = file;
                                file = destinationTempFile;
                                FileUtils.copyFile(sourceFile, destinationTempFile, true);
                            } catch (IOException copyEx) {
                                // Die Zieldatei kann trotz Fehler vorhanden sein oder verzögert erscheinen
                                if (!util.Misc.waitForFile(destinationTempFile.toPath())) {
                                    // Provision is aborted with code 1 only when the copy does not
                                    // appear within waitForFile; otherwise work goes on with the
                                    // copy.
                                    logger.log(Level.SEVERE,
                                            "Anhangsdatei konnte nicht in temporäres Verzeichnis verschoben werden",
                                            copyEx);
                                    return "1 Eine angehängte Datei konnte nicht verschoben werden: " + StringEscapeUtils.escapeHtml4(file.getName());
                                }
                            }
                            
                            try {
                                logger.log(Level.FINE,
                                        "Verschiebe Datei: '" + file.getAbsolutePath() + "' -> '" + eAbrDir.getAbsolutePath() + File.separator + "'");
                                // moveFileToDirectory creates eAbrDir if needed. A move error
                                // counts only when the file does not then show up in the
                                // directory.
                                FileUtils.moveFileToDirectory(file, eAbrDir, true);
                            } catch (IOException moveEx) {
                                if (!util.Misc.waitForFile(eAbrDir.toPath().resolve(file.getName()))) {
                                    logger.log(Level.SEVERE,
                                            "Anhangsdatei konnte nicht in das KIM-Verzeichnis verschoben werden",
                                            moveEx);
                                    return "1 Eine angehängte Datei konnte nicht verschoben werden: " + StringEscapeUtils.escapeHtml4(file.getName());
                                }
                            }
                        }
                    } catch (IOException ex) {
                        logger.log(Level.SEVERE, "Anhang konnte nicht kopiert werden", ex);
                        return "1 Die Anhänge konnten nicht kopiert werden";
                    } finally {
                        // The temporary directory is deleted on every path out of the try block,
                        // including the early returns; a failure is only logged.
                        if (tempDirectory != null) {
                            try { FileUtils.deleteDirectory(tempDirectory.toFile());
                            } catch (IOException ex) {
                                logger.log(Level.WARNING, "Temporäres Verzeichnis konnte nicht gelöscht werden: " + tempDirectory.toAbsolutePath(), ex); } } } }


                if (this.isCancelled()) {
                    this.cancel(true);
                    return "2";
                }


                // Für die Übergabe an Funktion EABRPROV^KVCONNEP werden steuerzeichenbereinigte Zeichenketten gebildet
                String title = brTitleField.getText().replaceAll("\\p{Cntrl}", "");
                if (title.length() > 255)
                    title = title.substring(0, 255);
                String subject = brSubjectField.getText().replaceAll("\\p{Cntrl}", "");
                if (subject.length() > 255)
                    subject = subject.substring(0, 255);

				// Receivers after the main one and all Cc receivers become id lists, each id
				// followed by a semicolon. Example: To ids 11, 12 and 13 with Cc id 40 give 12;13;
				// and 40;.
				String additionalReceiver = "";
                for (int i = 1; i < recipientListModel.size(); i++)
                	additionalReceiver += recipientListModel.get(i).eua.getID() + ";";

				String ccReceiver = "";
                for (int i = 0; i < ccListModel.size(); i++)
                	ccReceiver += ccListModel.get(i).eua.getID() + ";";

                // Eleven base arguments; the two receiver lists and the MDN flag are appended only
                // when the server's version check prints 1.
                List<Object> argumentList = new ArrayList<>(List.of(
                        fileID, brUCI, patID, brAKZ, uaID, title, brDatum, brGLO, evaClient.getDokumentationsKuerzel(), 1, subject));

                if (Objects.equals(evaConnector.executeCommand(brUCI, "W $$CALL^VERSIO()>256"), "1")) {
                    argumentList.addAll(List.of(additionalReceiver, ccReceiver, mdnRequested ? "X" : ""));
                }

				// buildMumpsCall assembles the call from the arguments. The empty PUBLISH clears
				// the progress text before the server call.
				String cmd = MumpsHelper.buildMumpsCall("W $$EABRPROV^KVCONNEP", argumentList.toArray(Object[]::new));
				try {
                    firePropertyChange("PUBLISH", null, "");
					return evaConnector.executeCommand(brUCI, cmd);
				} catch (MumpsExecuteException e) {
					logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbankfunktion " + cmd, e);
					return "1 Fehler beim Aufruf einer Datenbankfunktion";
				} catch (RemoteException e) {
					logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbank-Funktion " + cmd, e);
					return "1 Fehler beim Aufruf einer Datenbankfunktion";
				}
			}

			@Override
            protected void done() {
                // Same handling as in the directory worker: CRLF pairs are removed, and RESULT is
                // fired with the value or with null.
                String retVal = null;
                try {
                    retVal = get();
                    if (retVal != null)
                        retVal = retVal.replaceAll("\r\n", "");
                } catch (InterruptedException | CancellationException e) {
                    logger.log(Level.INFO, "Abbruch");
                    return;
                } catch (ExecutionException e) {
                    logger.log(Level.WARNING, "Fehler", e);
                    return;
                } finally {
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };

        // A null or empty result, or one starting with 1, shows the failure text that follows the
        // two-character code; 2 goes through exit(2) and its cancel question. Example: 1 Die
        // Anhänge konnten nicht kopiert werden shows only the text after the first two characters.
        ProgressDialog provideDialog = new ProgressDialog(this.evaClient, worker, this, null, true, "2", true, "EVA Arbeitsplatz", "EVA eArztbrief bereitstellen", "Der EVA eArztbrief wird bereitgestellt...");
        String retVal = (String) provideDialog.showDialog();

		if (retVal == null || retVal.isEmpty() || retVal.startsWith("1")) {
            showOkDialog(0, "EVA eArztbrief bereitstellen", "Der EVA eArztbrief konnte nicht bereitgestellt werden" + (retVal != null && retVal.length() > 2 ? ":<BR>" + retVal.substring(2) : ""));
            return;
        } else if (retVal.startsWith("2")) {
            exit(2);
            return;
        }

		// Outside HzV, signing and background sending run on the client's executor, and exit(0)
		// below closes the window without waiting for them.
		if (!sendHzV) {

			evaClient.getSwExecutorService().submit(() -> {
                // The mail id is the result after its two-character code, and signing happens only
                // when it is all digits. Example: a result of 0 123 gives 123.
                String mailId = retVal.length() > 2 ? retVal.substring(2) : "";

                // Mail signieren
                boolean signDocumentOk = !signDocument;
                boolean sendDocumentOk = !sendInBackground;
                if (signDocument && !eHBAChoice.isBlank() && !eHBAChoice.equals("-") && mailId.matches("^\\d+$")) {

                    // split with limit 4 leaves any further & inside part 3. einzel passes an
                    // empty uuid and komfort passes part 1; a choice with fewer than four parts or
                    // of another kind is only logged, and signing counts as failed.
                    String[] choiceSplit = eHBAChoice.split("&", 4);
                    String workplaceId = String.valueOf(evaClient.getEIO());
                    String cmd = null;
                    if (choiceSplit[0].equals("einzel") && choiceSplit.length >= 4) {
                        String uuid = "";
                        cmd = "W $$signEAB^KIMUTIL(\"" + workplaceId + "\",\"" + choiceSplit[3] + "\",\"" + mailId + "\",\"" + uuid + "\",\"" + brUCI + "\")";
                    } else if (choiceSplit[0].equals("komfort") && choiceSplit.length >= 4) {
                        cmd = "W $$signEAB^KIMUTIL(\"" + workplaceId + "\",\"" + choiceSplit[3] + "\",\"" + mailId + "\",\"" + choiceSplit[1] + "\",\"" + brUCI + "\")";
                    } else {
                        logger.log(Level.SEVERE, "HBA-Auswahl ungültig: " + eHBAChoice);
                    }

                    if (cmd != null) {
                        try {
                            String result = evaConnector.executeCommand(brUCI, cmd);
                            // Only an answer that begins with 0>>>>OK counts as success.
                            signDocumentOk = result.startsWith("0>>>>OK");
                            if (!signDocumentOk) {
								logger.log(Level.WARNING, "eABR-Signatur fehlgeschlagen: " + result);
							}
						} catch (RemoteException | MumpsExecuteException ex) {
                            logger.log(Level.SEVERE, "Fehler beim Ausführen eines Datenbankbefehls: " + ex.getMessage());
                        }
                    }
                }
                
                // Mail von Postausgang nach Formmail kopieren
                if (signDocumentOk && sendInBackground) {
                    // The selected context must have a non-blank id, and the mail id is wrapped in
                    // commas. On success the context's identifier for this workplace is saved as
                    // the preselection for the next window.
                    LoginContext loginContext = (LoginContext) loginContextComboBox.getSelectedItem();
                    if (loginContext != null && loginContext.getLoginContextId() != null && !loginContext.getLoginContextId().isBlank()) {
                        try {
                            String cmd = "W $$copyToFormmail^KIMUTIL(\"" + brUCI + "\",\"," + mailId + ",\",\"" + loginContext.getLoginContextId() + "\")";
                            String result = evaConnector.executeCommand(brUCI, cmd);
                            sendDocumentOk = result.startsWith("0>>>>OK");
                            if (!sendDocumentOk) {
                            	logger.log(Level.WARNING, "eABR-Versand fehlgeschlagen: " + result);
                            } else {
                                KIM.BASE_PREFS.put("last_login_context", loginContext.getIdentifier(String.valueOf(evaClient.getEIO())));
                            }
                        } catch (RemoteException | MumpsExecuteException ex) {
                            logger.log(Level.SEVERE, "Fehler beim Ausführen eines Datenbankbefehls: " + ex.getMessage());
                        }
                    } else {
                        logger.log(Level.WARNING, "eABR-Versand nicht möglich: Die KIM-Aufrufkontext-Id fehlt");
                    }
                }

                // No warning when sending succeeded and signing either succeeded or was accepted
                // as unsigned. Otherwise the text names the failed step: signing ok with sending
                // failed gives versenden, and both failed without acceptance gives signieren und
                // versenden. The dialog is queued on the event thread and anchored on the main
                // panel, because this window is already disposed.
                if ((signDocumentOk || dontShowUnsignedHintDialog) && sendDocumentOk) {
                    // fertig
                } else {
                    String subTitle = "EVA eArztbrief ";
                    String message = "<html>Der EVA eArztbrief konnte nicht ";
                    if (signDocumentOk || dontShowUnsignedHintDialog || sendDocumentOk) {
                        if (!signDocumentOk) {
                            subTitle += "signieren";
                            message += "signiert";
                        } else {
                            subTitle += "versenden";
                            message += "versendet";
                        }
                    } else {
                        subTitle += "signieren und versenden";
                        message += "signiert und versendet";
                    }
                    message += " werden.<br>Der eArztbrief wurde im KIM-Postausgang bereitgestellt und<br>kann dort ";
                    if (!signDocumentOk) {
                        message += "signiert und versendet";
                    } else {
                        message += "versendet";
                    }
                    message += " werden</html>";
                    String st = subTitle;
                    String msg = message;
                    SwingUtilities.invokeLater(() -> new OkDialog(evaClient).showDialog(evaClient.getMainPanel(), null, 1, dialogTitle, st, msg));
                }
            });
        }
        
        // Closes with code 0 right after queuing the background steps.
        exit(0);
    }
	
	/**
	 * Diese Methode wird aufgerufen, wenn eine KIM-Adresse im Verzeichnisdienst gesucht wird
     */
    private String checkUaKimAddressVzd(EVAUeberweisenderArzt eua) {
        // Returns a coded string: 0 found, 1 not found, 3 for an error or no usable answer; a
        // missing doctor or an id below 1 gives 3. The dialog object is used only to build the
        // mail search filter and run the LDAP search.
        if (eua != null && eua.getID() >= 1) {
            try {
                String addressToCheck = eua.getKIMMail("");
                VZDSucheDialog vzdSucheDialog = new VZDSucheDialog(evaClient, brUCI, null, VZDSucheDialog.DialogContext.NUR_LESEN, false);
                String searchFilter = vzdSucheDialog.getSearchFilterMail(addressToCheck);
                List<Map<String, List<String>>> listResult = new ArrayList<>();
				String errorMessage = vzdSucheDialog.doLdapSearch(evaClient, evaConnector, brUCI, logger, searchFilter, listResult);
                // An answer starting with ERROR&& gives 3 plus the text after those seven
                // characters. Any other non-empty answer compares every mail value of the results
                // with the address, ignoring case; a match gives 0 and no match gives 1. An empty
                // or null answer gives 3.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    if (errorMessage.startsWith("ERROR&&")) {
                        logger.log(Level.WARNING, "Fehler bei der Suche im Verzeichnisdienst: " + errorMessage.substring(7));
                        return "3 Fehler bei der Suche im Verzeichnisdienst: " + errorMessage.substring(7);
					}
                    for (Map<String, List<String>> map : listResult) {
						List<String> listKimAddresses = map.get("mail");
						if (listKimAddresses != null) {
						    for (String kimAddress : listKimAddresses) {
                                if (kimAddress != null && kimAddress.toLowerCase().equals(addressToCheck.toLowerCase())) {
                                    return "0 Die angegebene KIM-Adresse " + addressToCheck + " wurde im Verzeichnisdienst gefunden";
                                }
                            }
                        }
                    }
                    logger.log(Level.WARNING, "Die KIM-Adresse " + addressToCheck + " wurde bei der Suche im Verzeichnisdienst nicht gefunden");
                    return "1 Die angegebene KIM-Adresse wurde bei der Suche im Verzeichnisdienst nicht gefunden.";
                }
                logger.log(Level.WARNING, "Unerwarteter Fehler bei der Suche im Verzeichnisdienst");
                return "3 Unerwarteter Fehler bei der Suche im Verzeichnisdienst";
            } catch (RemoteException | MumpsExecuteException e) {
                logger.log(Level.WARNING, "", e);
                return "3 Unerwarteter Fehler bei der Suche im Verzeichnisdienst";
			}
        }
        return "3 Unerwarteter Fehler bei der Suche im Verzeichnisdienst";
    }


    private String getHBACards() {

		// Queries the HBA cards for this workplace with a fixed user id and an empty ct id and
		// mandant. A server error is logged and returns an empty string, which provideMail treats
		// as no card.
		final String userID = "evaUser1";
		final String ctID = "";
		final String mandant = "";
		final int workplaceId = evaClient.getEIO();

		try {
            logger.log(Level.FINE, "eHBA werden abgerufen");
            return this.evaConnector.executeCommand(brUCI, MumpsHelper.buildMumpsCall("W $$callGetCards^KIMUTIL",
                    new Object[]{workplaceId, "HBA", userID, ctID, mandant}));
		} catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Fehler beim Abrufen der eHBA: " + ex.getMessage());
        }
        
        return "";
    }
    

    private void showMail() {
        // Opens the letter PDF through the client helper, titled EVA eArztbrief.
        EVAClientHelper.showFile(eAbrFile.getAbsolutePath(), "EVA eArztbrief", logger);
    }
    
    /**
     * Wraps the message in html, so the line-break tags in the callers' texts render, and adds a
     * closing period depending on the punctuation check; type is passed through to the OK dialog.
     */
    private void showOkDialog(int type, String subTitle, String message) {
        new OkDialog(evaClient).showDialog(this, null, type, dialogTitle, subTitle,
                "<html>" + message + (!message.matches("[\\.!\\?]$") ? "." : "") + "</html>");
    }



    /**
     * Private sub-classes
     */

	private class CloseWindowAction extends WindowAdapter {
        
        /**
         * Runs after dispose, whether it comes from exit or from the window's close button; for
         * the close button this is the only cleanup, because exit is not called. It returns focus
         * to the main frame and deletes the letter directory and the lock the same way exit does.
         */
        public void windowClosed(WindowEvent e) {

            if (evaClient != null && evaClient.getMainFrame() != null) {
                evaClient.getMainFrame().requestFocusInWindow();
            }

            if (eAbrDir != null && eAbrDir.exists() && !FileUtils.deleteQuietly(eAbrDir)) {
                try {
                    evaConnector.deleteFileOnServer(evaConnector.getEVADirect().getPathToEvaextOnServer() + "/PROG/EJC/eabr/" + fileID + "/" + eAbrFile.getName());
                } catch (IOException ex) {
                    if (!eAbrFile.delete()) {
                        eAbrFile.deleteOnExit();
                    }
                }
            }

            if (jobLock != null) {
                jobLockFile.deleteLock();
            }
        }
    }

    
    /**
     * Accepts only file lists, and only as a drop: a paste leaves isDrop false and is refused.
     * COPY is preferred over LINK; either way the list keeps the dropped File objects, and the
     * source files stay where they are.
     */
    private class FileTransferHandler extends TransferHandler {

        @Override
        public boolean canImport(TransferSupport support) {

            if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return false;
            
            } else if (support.isDrop()) {
                if ((TransferHandler.COPY & support.getSourceDropActions()) == TransferHandler.COPY) {
                    support.setDropAction(TransferHandler.COPY);
                    return true;
                } else if ((TransferHandler.LINK & support.getSourceDropActions()) == TransferHandler.LINK) {
                    support.setDropAction(TransferHandler.LINK);
                    return true;
                }
            }

            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean importData(TransferSupport support) {

            // Checks canImport again, then hands the file list to addAttachments, whose result
            // becomes the import result; an unreadable transfer is logged and refused.
            if (!canImport(support))
                return false;

            DataFlavor flavor = DataFlavor.javaFileListFlavor;
            Transferable transferable = support.getTransferable();
            if (support.isDataFlavorSupported(flavor)) {

                List<File> fileList = null;
                try {
                    fileList = (List<File>) transferable.getTransferData(flavor);
                } catch (UnsupportedFlavorException | IOException e) {
                    logger.warning(e.getLocalizedMessage());
                    return false;
                }

                return addAttachments(fileList);
            }

            return false;
        }
    }

    /**
     * Public access && help methods
     */

    public void addReceiver(long uaId) {
        // There is no duplicate check here; the search buttons do that. The entry is appended, so
        // the list listener updates the count and flags the directory check; setTimeStampZero is
        // called on the record first.
        EVAUeberweisenderArzt eua = evaClient.getEVAConnector().getEVAUeberweisenderArzt(brUCI, uaId);
        eua.setTimeStampZero();
        recipientListModel.addElement(new UaPanel(evaClient, brUCI, eua, true));
    }

    /**
     * Same as addReceiver, but for the Cc list.
     */
    public void addCcReceiver(long uaId) {
        EVAUeberweisenderArzt eua = evaClient.getEVAConnector().getEVAUeberweisenderArzt(brUCI, uaId);
        eua.setTimeStampZero();
        ccListModel.addElement(new UaPanel(evaClient, brUCI, eua, true));
    }

    /**
     * Adds a batch of files as attachments, all or nothing. The batch fails on null, on any
     * directory, on a file named like the letter PDF in any case, on more than 100 attachments in
     * total or, outside HzV, on exceeding the KIM size. Files already attached under the same
     * absolute path are skipped silently, so the method can return true having added nothing.
     */
    public boolean addAttachments(List<File> fileList) {

        if (fileList == null) {
            return false;
        }
        
        for (File file : fileList) {
			if (file.isDirectory()) {
				showOkDialog(0, "Anhänge einfügen", "Es können keine Ordner als Anhang eingefügt werden");
				return false;
			}
		}

        // Hier werden die absoluten Pfade statt der Dateinamen verglichen, damit Dateien mit demselben Namen aus unterschiedlichen Ordnern angefügt werden können.
        List<String> fileNamesToCompare = new ArrayList<>(attachmentListModel.getSize());
        for (int i = 0; i < attachmentListModel.getSize(); i++) {
            File file = attachmentListModel.get(i);
            fileNamesToCompare.add(file.getAbsolutePath());
        }
        
        List<File> filesToAdd = new ArrayList<>(fileList.size());
        long additionalAttachmentSize = 0L;

        for (File file : fileList) {
            if (file.getName().equalsIgnoreCase(eAbrFile.getName())) {
                showOkDialog(0, "Anhänge einfügen", "Ein Anhang mit dem Dateinamen " + file.getName() + " kann nicht eingefügt werden");
                return false;
            } else if (!fileNamesToCompare.contains(file.getAbsolutePath())) {
                filesToAdd.add(file);
                additionalAttachmentSize += file.length();
            }
        }
        
        // The count limit counts only new files, so re-adding files that are already attached
        // never trips it.
        if ((attachmentListModel.size() + filesToAdd.size()) > 100) {
            showOkDialog(0, "Anhänge einfügen", "Die Anzahl der Anhänge ist auf 100 begrenzt");
            return false;
        }

		// Example: with the PDF and the existing attachments at 14,000,000 bytes, a new
		// 2,000,000-byte file gives 16,000,000, above the 15,000,000 limit, and nothing is added.
		if (!sendHzV && attachmentSize + additionalAttachmentSize > maxAttachmentSizeKIM) {
            showOkDialog(1, "Anhänge einfügen",
                    "Das Anhängen der " + (fileList.size() == 1 ? "Datei" : "Dateien") + " würde die Maximalgröße für KIM-Anhänge (15 MB) überschreiten");
            return false;
        }
        
        for (File file : filesToAdd) {
            attachmentListModel.addElement(file);
        }
        // Scrolls to the last entry; the label then shows the count and the total size, which
        // includes the PDF.
        attachmentList.ensureIndexIsVisible(attachmentListModel.getSize() - 1);

		attachmentSize += additionalAttachmentSize;
        attachmentInfoLabel.setText(
                (attachmentListModel.getSize() > 0 ? (attachmentListModel.getSize() == 1 ? "Ein Anhang" : attachmentListModel.getSize() + " Anhänge") + " ("
					+ SysinfoDialog.longBytesToString(attachmentSize) + ")" : ""));
        return true;
    }
    
	/**
	 * Removes the files and subtracts their current length from the size total. Removing the
	 * medication plan file also clears the plan field and unselects its toggle.
	 */
	private void removeAttachments(List<File> attachments) {

        for (File attachment : attachments) {
            attachmentListModel.removeElement(attachment);
            attachmentSize -= attachment.length();
            if (attachment.equals(attachmentFileMP)) {
                attachmentFileMP = null;
                attachmentMPButton.setSelected(false);
            }
        }
        
        attachmentInfoLabel.setText(
                (attachmentListModel.getSize() > 0 ? (attachmentListModel.getSize() == 1 ? "Ein Anhang" : attachmentListModel.getSize() + " Anhänge") + " ("
					+ SysinfoDialog.longBytesToString(attachmentSize) + ")" : ""));
    }

    /**
     * Decides once per quarter and AKZ whether the user agrees to automatic billing for sending.
     * It returns 0 only when the user cancelled the question, which makes provideMail stop.
     * Missing configuration returns 1; a question already asked, a question answered now, or a
     * server error returns 2. With 1 or 2 sending goes on.
     */
    private String showAutoZifDialog() {

		String msgPrefix = "Automatische Abrechnung Versand eArztbrief: ";
		try {

			// KBV-Prüfnummer
			
			String cmd = "w $G(^KVDTPRM(\"ALLG\",\"ZNR\",\"EABR\"))";
			String znr = this.evaConnector.executeCommand(brUCI, cmd);
			// The configured check number must begin with the prefix tested here; otherwise the
			// question is skipped with 1.
			if (!znr.startsWith("Y/63/")) {
				logger.log(Level.WARNING, msgPrefix + "Abbruch, die KBV-Prüfnummer für die eArztbrief-Zertifizierung ist nicht gesetzt");
				return "1";
			}
			
			// Quartal
			
			LocalDate ld = this.evaConnector.getServerTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(); 
			// The quarter comes from the server time in the client's time zone. A four-digit year
			// plus the quarter digit gives a five-character key, such as the year digits followed
			// by 3 in the third quarter, and qjjjj turns that into 3/ followed by the year. Any
			// other length stops with 1.
			String jjjjq = String.valueOf(ld.getYear()).concat(String.valueOf(ld.get(IsoFields.QUARTER_OF_YEAR)));
			if (jjjjq.length() != 5) {
				logger.log(Level.WARNING, msgPrefix + "Abbruch, die Bestimmung des aktuellen Quartals ist fehlgeschlagen");
				return "1";
			}
			String qjjjj = jjjjq.substring(4, 5) + "/" + jjjjq.substring(0, 4);
			
			// Abrechnungsziffer
			
			cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"VERSAND\"))";
			String ziffer = this.evaConnector.executeCommand(brUCI, cmd);
			// Without a billing number the event is also written to the server log, with quotation
			// marks removed from the text.
			if (ziffer.isEmpty()) {
				logger.log(Level.WARNING, msgPrefix + "Abbruch, der Parameter für die Abrechnungsziffer ist nicht definiert");
				String msg = msgPrefix + "Der Parameter für die Abrechnungsziffer ist nicht definiert";
				cmd = "D KVCLOG^KVCONNEH(\"" + brUCI + "\",\"INFO\",\"\",1,\"" + msg.replaceAll("\"", "") + "\")";
				this.evaConnector.executeCommand(brUCI, cmd);
				return "1";
			}

			// Der DIALOG-Knoten vermerkt, dass der Anwender in diesem Quartal bereits gefragt wurde
			
			String akzIndex = MumpsHelper.escapeQuotationMarks(this.brAKZ);
			String dialogNode = "^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\",\"DIALOG\")"; 
			// An existing DIALOG node for this quarter and AKZ means the user was asked before, so
			// no question appears. The node is set to $H before asking and killed again on cancel,
			// so a cancelled question comes back on the next send.
			if (this.evaConnector.existsNode(brUCI, dialogNode))
				return "2";

			cmd = "s " + dialogNode + "=$H";
			this.evaConnector.executeCommand(brUCI, cmd);


			// Den Anwender per Dialog nach der Freigabe der automatischen Abrechnung für das Quartal fragen
			
			cmd = "w $G(^PRM(\"AZ\",\"" + akzIndex + "\"))";
			String arzt = this.evaConnector.executeCommand(brUCI, cmd);
			String result = confirmAutozifSendDialog(qjjjj, this.brAKZ, arzt, ziffer);
			if ("0".equals(result)) {
				// Abgebrochen: beim nächsten Versand erneut fragen
				cmd = "k " + dialogNode;
				this.evaConnector.executeCommand(brUCI, cmd);
				return "0";
			}
			
			// Zustimmung bzw. Ablehnung für das Quartal speichern und protokollieren
			boolean confirmed = "2".equals(result);
		    cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\")=\"" + (confirmed ? "X" : "") + "\"";
		    this.evaConnector.executeCommand(brUCI, cmd);
		    String msg = "Die Zustimmung für die automatische Abrechnung der Kostenpauschale für den Versand von eArztbriefen für das Quartal " + qjjjj + " und das AKZ " + this.brAKZ + " wurde " + (confirmed ? "gegeben" : "abgelehnt");
		    cmd = "D KVCLOG^KVCONNEH(\"" + brUCI + "\",\"CONFIG\",\"\",1,\"" + msg.replaceAll("\"", "") + "\")";
		    this.evaConnector.executeCommand(brUCI, cmd);
		    
			return "2"; // "2" = Ja, jetzt den Brief versenden!
			
		} catch (MumpsExecuteException | RemoteException e) {
			logger.log(Level.WARNING, msgPrefix + "Fehler bei der Verarbeitung von Parametern");
			// Server errors are logged, and sending goes on.
			return "2";
		}
	}

    private String confirmAutozifSendDialog(String quartal, String akz, String arzt, String ziffer) {

		// Asks about consent for the quarter, AKZ, doctor name and billing number, and returns the
		// raw answer; showAutoZifDialog treats 0 as cancel and 2 as consent.
		return new JnaDialog(evaClient).showDialog(this, null, dialogTitle, "Automatische Abrechnung der Kostenpauschale für das Senden von eArztbriefen",
				"<html>" +
						"<p class=\"d1\">Bitte bestätigen Sie für das Arztkennzeichen <b>" + akz + "</b>, " + arzt + ":</p>" +
						"<div class=\"dmsg\">F" +
						"ür den Senden eines eArztbriefes ist die Ziffer <b>" + ziffer + "</b> abrechnungsfähig.<br>" +
						"Die Abrechnung der Ziffer kann nach dem Senden des Briefes automatisch erfolgen.<br>" +
						"Die Einstellung zur automatische Abrechnung der Ziffer bedarf Ihrer Zustimmung, wobei die<br>" +
						"Bestätigung bzw. die Ablehnung der automatischen Abrechnung für das <b>laufende Quartal</b> gilt.<br>" +
						"Die hier gewählte Einstellung kann unter KIM, Einstellungen, eArztbrief geändert werden.<br>" +
						"<br>" +
						"Stimmen Sie der automatischen Abrechnung für das Quartal <b>" + quartal + "</b> zu?</div>" +
						"</html>",
				"2", true, null);
	}

	private String showUnsignedHintDialog() {
		// Asks whether the letter should get a signature after all. Callers read 1 as continue
		// unsigned, 2 as sign, and anything else as abort.
		return JnaDialog.getInstance(evaClient).showDialog(this, null, dialogTitle, "EVA eArztbrief senden",
				"<html>Bitte bestätigen Sie: Der eArztbrief wird <b>nicht</b> signiert.<br><br>" +
						"Durch die Verwendung einer <b>qualifizierten, elektronischen Signatur (QES)</b><br>" +
						"wird eine rechtsverbindliche Unterschrift an den eArztbrief angefügt und somit<br>" +
						"für den Empfänger eine eindeutige Identifikation des Absenders ermöglicht.<br><br>" +
						"Möchten Sie den eArztbrief vor dem Bereitstellen/Versenden mit einer QES versehen?</html>",
			   "2", true, null);
    }
}
