/*
 * Collects metadata for a list of files and either stores them as one document in the EVA archive
 * or, through showNoEvaArchiveDialog, copies them into a folder the user chooses. The caller
 * builds the dialog with an environment string and a DialogContext, then calls one of the two show
 * methods. That method builds the components, resolves a patient from the passed ID or from
 * metaInfo values by a server search, and blocks in setVisible until exit disposes the dialog. On
 * the archive path, archive validates the form, packs the checked files into one archive file on a
 * SwingWorker and writes a document record through EVAConnector commands. The listeners set shared
 * state such as patID, newPatID, evaPatient and docDate, and archive reads it. The outcome goes
 * back to the caller in the result string, which stays empty on cancel or failure.
 */
package de.dalredor.EVAClient.evaarchiv;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.SortableComboBoxModel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.ComboBoxShrinkSearchableSupport;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.ComboBoxSearchable;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.dialogs.PatientSearchDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.AbstractTerminActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.CommonListCellRenderer;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Archivist;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.ArchivistMap;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocType;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocTypeMap;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocumentEntry;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Sender;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.SenderMap;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class ArchiveDocumentDialog extends JDialog {
  /*
   * Konstanten
   */
  private final ImageIcon evaArchivIcon = Icons.getSmallImageIcon("abasoft", "evaarchiv");
  /**
   * Preference node read only in archive. archive_only_at_patient refuses archiving without a
   * patient. archive_only_at_mainpatient refuses patients that are not a Hauptkarte.
   * autocall_mainpatient turns that refusal into a switch to the Hauptkarte. Each key defaults to
   * false when it is not set.
   */
  private final Preferences USER_PREFS_ARCHIV = Preferences.userRoot().node("/de/dalredor/evaarchiv");

  /*
   * Attribute
   */
  private final EVAClientInterface evaClient;
  private final EVAConnector evaConnector;
  private final Logger logger;
  private final String dialogTitle;
  private final String title;
  /**
   * Loaded once in initComponents and reloaded after addNewSender has created a sender, so the new
   * entry can be taken from it.
   */
  private SenderMap senderMap;
  /**
   * Upper-cased names of all known senders, used by addNewSender for existence checks that ignore
   * case. It must be kept in step with senderModel whenever a sender is added, or a new name would
   * be offered for creation twice.
   */
  private HashSet<String> senderSet;
  private ComboBoxSearchable senderSearchable;
  private DefaultComboBoxModel<Sender> senderModel;
  /**
   * Set around a programmatic takeover so that the editor's focus listener and the comboBoxEdited
   * action listener neither reset the selection nor start a second addNewSender run. Java starts
   * it as false, and initComponents clears it again at the end.
   */
  private boolean dontHandleAddSenderEvents;
  /**
   * When true, every file of fileList is deleted after a successful archive or copy, whether or
   * not it was checked in the file list.
   */
  private final boolean deleteFiles;
  private final DialogContext dialogContext;

  /**
   * Returned by both show methods. It stays empty unless archiving or copying succeeded, and then
   * holds caret-separated fields built in archive or in the copy action.
   */
  private String result = "";
  private String uci = "";
  /**
   * ID of the patient currently shown, written by setPatientInfo and by the Hauptkarte switch in
   * archive. It is 0 without a patient, and archive treats any value below 1 as "no patient".
   */
  private long patID = 0;
  /**
   * ID of a patient created here with the Erfassen button. The result flag is "1" only when the
   * archived patient differs from it, so a patient created in this dialog yields "0".
   */
  private long newPatID = 0;
  /**
   * Patient data delivered in metaInfo, filled only when the caller passes a negative patient ID.
   * These values feed the search string, the comparison panel and the command that creates a new
   * patient.
   */
  private String eAbrPatientTitel = "";
  private String eAbrPatientZusatz = "";
  private String eAbrPatientVorsatz = "";
  private String eAbrPatientName = "";
  private String eAbrPatientVorname = "";
  private String eAbrPatientGebDat = "";
  private String eAbrPatientGeschlecht = "";
  private String eAbrPatientStrasse = "";
  private String eAbrPatientHausnummer = "";
  private String eAbrPatientStrasseNr = "";
  private String eAbrPatientPlz = "";
  private String eAbrPatientOrt = "";
  private String eAbrPatientPlzOrt = "";
  private String eAbrPatientVersichertenstatus = "";
  private String eAbrPatientVersichertennummer = "";
  private String eAbrPatientKassenIK = "";
  private EVAPatient evaPatient;
  /**
   * Text prefilled into PatientSearchDialog and quoted in the hint label. It is cleared once a
   * patient has been chosen or created.
   */
  private String patientSearchString = "";
  private JButton patientSearchButton;
  private JButton newPatientButton;
  /**
   * Files handed to the show method. If null is passed, initComponents or
   * initNoEvaArchiveDialogComponents replaces it with an empty list, so the row count and the
   * deletion loops still run.
   */
  private List<File> fileList;
  private CheckBoxList fileViewList;

  /**
   * Document date shared by the spinner, the date chooser button and archive. The spinner listener
   * writes normalized values into it, and the chooser replaces the object with its own selected
   * calendar.
   */
  private Calendar docDate;
  private JPanel mainPanel;
  private StyledLabel hinweisLabel;
  private JLabel textGruppeLabel;
  private JLabel fileListLabel;
  private JLabel evaPatientLabel;
  private JLabel evaPatientNameLabel;
  private JLabel evaPatientVornameLabel;
  private JLabel evaPatientGebDatLabel;
  private JLabel evaPatientGeschlechtLabel;
  private JLabel evaPatientVersichertennummerLabel;
  private JLabel evaPatientStrasseNrLabel;
  private JLabel evaPatientPlzOrtLabel;
  private JLabel eAbrPatientInfoLabel;
  private JLabel eAbrPatientNameLabel;
  private JLabel eAbrPatientVornameLabel;
  private JLabel eAbrPatientGebDatLabel;
  private JLabel eAbrPatientGeschlechtLabel;
  private JLabel eAbrPatientVersichertennummerLabel;
  private JLabel eAbrPatientStrasseNrLabel;
  private JLabel eAbrPatientPlzOrtLabel;
  private JTextArea descriptionArea;
  private JTextArea mailTextArea;
  private JComboBox<Sender> senderComboBox;
  private JComboBox<DocType> docTypeComboBox;
  private JComboBox<Archivist> archivistsComboBox;
  private JComboBox<String> textGruppenComboBox;
  private JCheckBox isReadCheckBox;
  private JCheckBox mailTextAblageCheckBox;

  /**
   * Base folder for the copy path. It is read from a context-specific parameter before the
   * no-archive dialog is built, and set to the folder actually used after a successful copy.
   */
  private String defaultArchiveDirectoryName;

  private DateSpinner docDateSpinner;

  /**
   * Selects the title wording, which metaInfo keys preselect sender and document type, and which
   * extra panels appear. EARZTBRIEF adds the delivered patient panel and the Erfassen button.
   * ENACHRICHT adds message text storage. EPA takes sender and type from metaInfo.
   */
  public enum DialogContext {
	DEMO, EARZTBRIEF, EPA, ENACHRICHT;
  }

  /**
   * @param evaClient
   *            Die MAIN-Klasse der EVAClient-Anwendung, die die Schnittstelle zum Server und die nötigen Resourcen kapselt.
   * @param uci
   *            Die Umgebung, in der der Befund abgelegt werden soll.
   * @param dialogContext
   *            Der Kontext, aus dem heraus der Befundunterdialog geöffnet wird
   * @param deleteFiles
   *            Sollen die zu archivierenden Dateien nach erfolgreichem Archivieren gelöscht werden?
   */
  public ArchiveDocumentDialog(final EVAClientInterface evaClient, final String uci, final DialogContext dialogContext, final boolean deleteFiles) {
	// Only stores collaborators and derives the two titles. showDialog or showNoEvaArchiveDialog
	// builds all components later.
	this.evaClient = evaClient;
	this.uci = uci;
	this.logger = evaClient.getLogger();
	this.evaConnector = evaClient.getEVAConnector();
	this.dialogContext = dialogContext;
	this.deleteFiles = deleteFiles;

	String titlePrefix;
	// EPA and DEMO both fall to the default prefix, so their heading reads "Dokument archivieren".
	// The window title puts the environment first, so an environment "ABC" gives "ABC Archiv".
	switch (dialogContext) {
	  case EARZTBRIEF:
		titlePrefix = "eArztbrief";
		break;
	  case ENACHRICHT:
		titlePrefix = "eNachricht";
		break;
	  default:
		titlePrefix = "Dokument";
	}
	this.title = titlePrefix + " archivieren";
	this.dialogTitle = this.uci + " Archiv";
  }

  /**
   * Erstellt und zeigt Dialog, mit dem die Dateien archiviert werden können.
   *
   * @param parent
   *            Der Parent-Hauptframe des Dialogs.
   * @param patientID
   *            Die Patientennummer des aktiven Patienten
   * @param fileList
   *            Liste der zu archivierenden Dateien.
   * @param initialDocDate
   *            Initiales Dokumentdatum
   * @param initialDescription
   *            Initiale Beschreibung
   * @return Ergebnis der Archivierung<br/>
   */
  public String showDialog(final Component parent, final long patientID, final Map<Integer, String> metaInfo, final List<File> fileList, final Date initialDocDate, final String initialDescription) {
	// The wait cursor shows on the main panel only while components are built and server data is
	// loaded, and the finally block restores it on every path. On a connection or command error
	// the dialog is never shown and the still-empty result is returned.
	this.fileList = fileList;
	try {
	  evaClient.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	  initComponents(parent, patientID, metaInfo, initialDocDate, initialDescription);
	} catch (final RemoteException | MumpsExecuteException e) {
	  this.logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", e);
	  showOkDialog(JOptionPane.WARNING_MESSAGE, "Fehler beim Aufruf des Dialogs für die Archivierung:<br>" + e.getMessage());
	  return result;
	} finally {
	  evaClient.getMainPanel().setCursor(Cursor.getDefaultCursor());
	}
	// Blocks here because initComponents made the dialog modal. result is read only after exit has
	// disposed the dialog.
	setVisible(true);
	return result;
  }

  private void initComponents(final Component parent, long patientID, final Map<Integer, String> metaInfo, final Date initialDocDate, final String initialDescription) throws RemoteException, MumpsExecuteException {
	// The delivered sender name comes from metaInfo key 20, trimmed. It is shown above the sender
	// box, offered for takeover and used to preselect a sender.
	String initialSenderName = "";
	if (metaInfo.get(20) != null) {
	  initialSenderName = metaInfo.get(20).trim();
	}
	// Key 21 is consulted only when key 20 gave nothing. Its value is looked up under ^UAI(15,...)
	// to get an ID for getEVAUeberweisenderArzt.
	if (initialSenderName.isEmpty() && metaInfo.get(21) != null) {
	  final String bsnr = metaInfo.get(21);
	  // die BSNR wird unmaskiert in den Datenbankbefehl eingesetzt, daher nur Ziffern zulassen
	  if (!bsnr.isEmpty() && StringUtils.isNumeric(bsnr)) {
		// An empty reply leaves the name empty. A non-numeric ID ends in the empty
		// NumberFormatException handler below, with the same effect.
		final String uaid = this.evaConnector.executeCommand(this.uci, "W $G(^UAI(15," + bsnr + "))");
		if (!uaid.isEmpty()) {
		  try {
			final EVAUeberweisenderArzt ua = this.evaConnector.getEVAUeberweisenderArzt(this.uci, Long.parseLong(uaid));
			if (ua.getNachname() != null) {
			  initialSenderName = ua.getNachname();
			  if (ua.getVorname() != null && !ua.getVorname().isEmpty()) {
				// Name parts are put in front in turn, so title T, first name F and last name L
				// give "T F L". A separator is added only in front of a non-empty string, so an
				// empty last name with first name F gives just "F".
				initialSenderName = ua.getVorname() + (initialSenderName.isEmpty() ? "" : " ") + initialSenderName;
			  }
			  if (ua.getTitel() != null && !ua.getTitel().isEmpty()) {
				initialSenderName = ua.getTitel() + (initialSenderName.isEmpty() ? "" : " ") + initialSenderName;
			  }
			}
		  } catch (final NumberFormatException e) {
		  }
		}
	  }
	}
	// In the EPA context, key 0 overrides any name found above whenever that key is present.
	if (this.dialogContext == DialogContext.EPA) {
	  if (metaInfo.containsKey(0)) {
		initialSenderName = metaInfo.get(0);
	  }
	}
	// Delivered patient data is read only when the caller has no patient ID. Most values are
	// trimmed; sex, street, house number, postal code and town are taken as they come.
	if (patientID < 0) {
	  if (metaInfo.get(24) != null) {
		this.eAbrPatientTitel = metaInfo.get(24).trim();
	  }
	  if (metaInfo.get(25) != null) {
		this.eAbrPatientZusatz = metaInfo.get(25).trim();
	  }
	  if (metaInfo.get(26) != null) {
		this.eAbrPatientVorsatz = metaInfo.get(26).trim();
	  }
	  if (metaInfo.get(13) != null) {
		this.eAbrPatientName = metaInfo.get(13).trim();
	  }
	  if (metaInfo.get(12) != null) {
		this.eAbrPatientVorname = metaInfo.get(12).trim();
	  }
	  if (metaInfo.get(14) != null) {
		final String dateString = metaInfo.get(14);
		// Key 14 is accepted only as eight characters YYYYMMDD and is rearranged to DD.MM.YYYY.
		// Any other length leaves the birth date empty, which also keeps the Erfassen option
		// hidden.
		if (dateString.length() == 8) {
		  this.eAbrPatientGebDat = dateString.substring(6, 8) + "." + dateString.substring(4, 6) + "." + dateString.substring(0, 4);
		}
	  }
	  if (metaInfo.get(15) != null) {
		this.eAbrPatientGeschlecht = metaInfo.get(15);
	  }
	  if (metaInfo.get(11) != null) {
		this.eAbrPatientVersichertennummer = metaInfo.get(11).trim();
	  }
	  if (metaInfo.get(23) != null) {
		this.eAbrPatientKassenIK = metaInfo.get(23).trim();
	  }
	  if (metaInfo.get(22) != null) {
		this.eAbrPatientVersichertenstatus = metaInfo.get(22).trim();
	  }
	  if (metaInfo.get(16) != null) {
		this.eAbrPatientStrasse = metaInfo.get(16);
	  }
	  if (metaInfo.get(17) != null) {
		this.eAbrPatientHausnummer = metaInfo.get(17);
	  }
	  // Joined and trimmed so a part that is not there leaves no stray space. With both parts
	  // empty the result is empty, and setPatientInfo then skips this field in its comparison.
	  this.eAbrPatientStrasseNr = (this.eAbrPatientStrasse + " " + this.eAbrPatientHausnummer).trim();
	  if (metaInfo.get(18) != null) {
		this.eAbrPatientPlz = metaInfo.get(18);
	  }
	  if (metaInfo.get(19) != null) {
		this.eAbrPatientOrt = metaInfo.get(19);
	  }
	  this.eAbrPatientPlzOrt = (this.eAbrPatientPlz + " " + this.eAbrPatientOrt).trim();
	  // Only the first word of last and first name is used, followed by birth date and
	  // Versichertennummer when present. Last name "A B", first name "C D", birth date DD.MM.YYYY
	  // and number N give "A C DD.MM.YYYY N".
	  this.patientSearchString = this.eAbrPatientName.split(" ")[0] + " " + this.eAbrPatientVorname.split(" ")[0];
	  if (!eAbrPatientGebDat.isEmpty()) {
		this.patientSearchString += " " + this.eAbrPatientGebDat;
	  }
	  if (!eAbrPatientVersichertennummer.isEmpty()) {
		this.patientSearchString += " " + this.eAbrPatientVersichertennummer;
	  }
	}

	// Falls back to the current time when the caller gives no date. This value seeds both the
	// spinner and the date chooser.
	this.docDate = Calendar.getInstance();
	this.docDate.setTime(initialDocDate != null ? initialDocDate : new Date());

	final Color backgroundColor = new Color(245, 245, 245);

	this.patientSearchButton = new JButton("Suchen", Icons.getImageIcon("16", "medical", "Search patient"));
	this.patientSearchButton.setMnemonic(KeyEvent.VK_U);
	// The search dialog starts from the current patient and the search text, using the NAME option
	// only when there is text. Its return value replaces evaPatient, so a null return clears the
	// shown patient. The hint is removed only when a patient comes back, and setPatientInfo packs
	// afterwards so the dialog shrinks.
	this.patientSearchButton.addActionListener(e -> {
	  final PatientSearchDialog psd = new PatientSearchDialog(this.evaClient, this.uci);
	  this.evaPatient = psd.showDialog(this.patientSearchButton, this.evaPatient, this.patientSearchString, !this.patientSearchString.isBlank() ? PatientSearchDialog.SearchOption.NAME : null);
	  try {
		if (this.evaPatient != null && this.hinweisLabel != null) {
		  this.mainPanel.remove(this.hinweisLabel);
		  this.patientSearchString = "";
		}
		setPatientInfo(this.evaPatient);
	  } catch (final RemoteException | MumpsExecuteException ex) {
		this.logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
	  }
	});
	this.newPatientButton = new JButton("Erfassen", Icons.getSmallImageIcon("medical", "Add patient"));
	this.newPatientButton.setMnemonic(KeyEvent.VK_F);
	this.newPatientButton.setVisible(false);
	// Creates a patient on the server from the delivered data. The argument order must match what
	// the server routine expects. A reply starting with "-" is a rejection, whose text after ">>"
	// is shown HTML-escaped. Any other reply is parsed as the new patient ID, and a non-numeric
	// one is only logged through the handler below.
	this.newPatientButton.addActionListener(e -> {
	  try {
		final String cmd = MumpsHelper.buildMumpsCall("W $$addNewPatient^KVCONNEP",//
			this.eAbrPatientTitel, this.eAbrPatientVorname, this.eAbrPatientZusatz, this.eAbrPatientVorsatz, this.eAbrPatientName, this.eAbrPatientGebDat, this.eAbrPatientGeschlecht,
			this.eAbrPatientStrasse, this.eAbrPatientHausnummer, this.eAbrPatientPlz, this.eAbrPatientOrt, this.eAbrPatientVersichertenstatus, this.eAbrPatientVersichertennummer, this.eAbrPatientKassenIK);
		// The wait cursor starts only after the command is built. It is cleared both in the
		// rejection branch and in the finally block.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		final String result = this.evaConnector.executeCommand(this.uci, cmd);
		if (result.startsWith("-")) {
		  // Datendefekt
		  setCursor(Cursor.getDefaultCursor());
		  showOkDialog(JOptionPane.WARNING_MESSAGE, "Die Patientdaten konnten nicht verarbeitet werden:<br>" + StringEscapeUtils.escapeHtml4(StringUtils.substringAfter(result, ">>")));
		  return;
		}
		this.evaPatient = new EVAPatient(this.evaConnector, this.uci, Long.parseLong(result));
		if (this.evaPatient != null) {
		  // Remembered so the result flag reports "0" for a patient created in this dialog.
		  this.newPatID = this.evaPatient.getPatientID();
		  this.logger.log(Level.INFO, "Patient PNR " + this.newPatID + " erfasst");
		  if (this.hinweisLabel != null) {
			this.mainPanel.remove(this.hinweisLabel);
			this.patientSearchString = "";
		  }
		}
		setPatientInfo(this.evaPatient);
	  } catch (final RemoteException | MumpsExecuteException | NumberFormatException ex) {
		this.logger.log(Level.WARNING, "Fehler beim Erfassen eines Patienten", ex);
	  } finally {
		setCursor(Cursor.getDefaultCursor());
	  }
	});

	final JButton archiveButton = new JButton("Archivieren", Icons.getSmallImageIcon("actions", "document-save"));
	archiveButton.setMnemonic(KeyEvent.VK_R);
	// archive does all validation and closes the dialog itself on success. These handlers only
	// report server errors and leave the dialog open for another try.
	archiveButton.addActionListener(e -> {
	  try {
		archive();
	  } catch (final RemoteException ex) {
		this.logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
		showOkDialog(JOptionPane.WARNING_MESSAGE, "Das Dokument konnte nicht archiviert werden.<br>Keine Verbindung zum EVA Server.");
	  } catch (final MumpsExecuteException ex) {
		this.logger.log(Level.WARNING, "Fehler bei der Archivierung des Dokuments", ex);
		showOkDialog(JOptionPane.WARNING_MESSAGE, "Das Dokument konnte nicht archiviert werden.<br>" + ex.getMessage());
	  }
	});
	// Enter triggers whichever button is default. That is archive normally, and cancel only while
	// the cancel button holds focus; losing that focus hands the default back to archive.
	archiveButton.addFocusListener(new FocusAdapter() {
	  @Override
	  public void focusGained(final FocusEvent e) {
		ArchiveDocumentDialog.this.rootPane.setDefaultButton(archiveButton);
	  }
	});
	archiveButton.setToolTipText("Hier klicken, um das Dokument zu Archivieren");

	final JButton cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
	cancelButton.setMnemonic(KeyEvent.VK_C);
	cancelButton.addActionListener(e -> exit(false));
	cancelButton.addFocusListener(new FocusAdapter() {
	  @Override
	  public void focusGained(final FocusEvent e) {
		ArchiveDocumentDialog.this.rootPane.setDefaultButton(cancelButton);
		cancelButton.setSelected(true);
	  }

	  @Override
	  public void focusLost(final FocusEvent e) {
		ArchiveDocumentDialog.this.rootPane.setDefaultButton(archiveButton);
	  }
	});

	final JLabel titleLabel = new JLabel(this.title);
	// labelFont is one point larger than the default label font and is used for all value labels.
	// The title is three points larger again, and fm measures sample strings in labelFont to fix
	// label widths.
	final Font labelFont = titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle(), titleLabel.getFont().getSize2D() + 1);
	final FontMetrics fm = titleLabel.getFontMetrics(labelFont);
	titleLabel.setForeground(Color.BLUE.darker());
	titleLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 3));
	titleLabel.setIcon(this.evaArchivIcon);

	this.evaPatientLabel = new JLabel();
	this.evaPatientLabel.setToolTipText("Patientennummer");
	this.evaPatientLabel.setForeground(Color.BLUE.darker());
	this.evaPatientLabel.setFont(labelFont);
	this.evaPatientLabel.setIcon(Icons.getImageIcon("16", "medical", "Patient info"));
	this.evaPatientNameLabel = new JLabel();
	this.evaPatientNameLabel.setFont(labelFont);
	this.evaPatientVornameLabel = new JLabel();
	this.evaPatientVornameLabel.setFont(labelFont);
	this.evaPatientGebDatLabel = new JLabel();
	this.evaPatientGebDatLabel.setFont(labelFont);
	// The width is fixed from a sample string so the row with birth date, sex and
	// Versichertennummer does not shift when values change. The trailing character adds a little
	// spacing.
	this.evaPatientGebDatLabel.setPreferredSize(new Dimension(fm.stringWidth("00.00.0000@"), this.evaPatientGebDatLabel.getPreferredSize().height));
	this.evaPatientGeschlechtLabel = new JLabel();
	this.evaPatientGeschlechtLabel.setFont(labelFont);
	this.evaPatientGeschlechtLabel.setPreferredSize(new Dimension(fm.stringWidth("unbestimmt@"), this.evaPatientGeschlechtLabel.getPreferredSize().height));
	this.evaPatientVersichertennummerLabel = new JLabel();
	this.evaPatientVersichertennummerLabel.setFont(labelFont);
	this.evaPatientVersichertennummerLabel.setPreferredSize(new Dimension(fm.stringWidth("X000000000@"), this.evaPatientVersichertennummerLabel.getPreferredSize().height));
	this.evaPatientVersichertennummerLabel.setToolTipText("Versichertennummer");
	this.evaPatientStrasseNrLabel = new JLabel();
	this.evaPatientStrasseNrLabel.setFont(labelFont);
	this.evaPatientPlzOrtLabel = new JLabel();
	this.evaPatientPlzOrtLabel.setFont(labelFont);

	final DefaultListModel<File> fileViewListModel = new DefaultListModel<>();
	// Without files the field becomes an empty list. visibleRowCount is then 0, and both archive
	// paths later report that nothing is checked.
	if (fileList != null) {
	  for (final File file : fileList) {
		fileViewListModel.addElement(file);
	  }
	} else {
	  fileList = Collections.emptyList();
	}
	this.fileViewList = new CheckBoxList(fileViewListModel);
	this.fileViewList.setLayoutOrientation(JList.VERTICAL);
	this.fileViewList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	// Shows at most five rows and scrolls beyond that: three files give three rows, eight files
	// give five.
	this.fileViewList.setVisibleRowCount(Math.min(fileList.size(), 5));
	// Only clicks inside the checkbox toggle a file. All files start checked through selectAll
	// below, and only checked files are archived or copied.
	this.fileViewList.setClickInCheckBoxOnly(true);
	this.fileViewList.setCellRenderer(new CommonListCellRenderer() {
	  FileSystemView fsv = FileSystemView.getFileSystemView();
	  int fsvScaledIconSize = 0;

	  @Override
	  public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof File) {
		  final File file = (File) value;
		  setText(file.getName());
		  setToolTipText(file.getAbsolutePath());
		  final Icon systemIcon = this.fsv.getSystemIcon(file);
		  // The scaled size is computed once, from the first file whose system icon is known, and
		  // reused for every row. If it is above 22, say 32, a 32 by 32 system icon is requested.
		  // Otherwise the renderer keeps the icon its superclass set.
		  if (this.fsvScaledIconSize == 0 && systemIcon != null) {
			this.fsvScaledIconSize = Icons.getScaledSizeInt(systemIcon.getIconWidth());
		  }
		  if (this.fsvScaledIconSize > 22) {
			setIcon(this.fsv.getSystemIcon(file, this.fsvScaledIconSize, this.fsvScaledIconSize));
		  }
		}
		return this;
	  }
	});
	this.fileViewList.addMouseListener(new MouseAdapter() {
	  @Override
	  public void mouseClicked(final MouseEvent e) {
		// A double-click opens the file in a viewer, except within the first 30 pixels, where the
		// click belongs to the checkbox.
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && ArchiveDocumentDialog.this.fileViewList.getSelectedValue() != null) {
		  if (e.getPoint().getX() < 30) {
			return;
		  }
		  final File selectedFile = (File) ArchiveDocumentDialog.this.fileViewList.getSelectedValue();
		  // The cast relies on the list model holding only File objects, which the loop above
		  // guarantees.
		  EVAClientHelper.showFile(selectedFile.getAbsolutePath(), "EVA Archiv - Datei", ArchiveDocumentDialog.this.logger);
		}
	  }
	});
	this.fileViewList.selectAll();
	final JScrollPane fileViewListScroll = new JScrollPane(this.fileViewList);
	fileViewListScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

	// Senders, document types and archivists are loaded from the server once per dialog. A failure
	// here propagates to showDialog, which then never shows the dialog.
	this.senderMap = new SenderMap(this.evaConnector, this.uci);
	final DocTypeMap docTypeMap = new DocTypeMap(this.evaConnector, this.uci);
	final ArchivistMap archivistMap = new ArchivistMap(this.evaConnector, this.uci);
	this.senderMap.reload(false, false);
	docTypeMap.reload(false, false);
	archivistMap.reload();
	// Holds upper-cased names so that addNewSender can test for a name in any case.
	this.senderSet = new HashSet<>(this.senderMap.getMap().size());
	for (final Sender sender : this.senderMap.getMap().values()) {
	  this.senderSet.add(sender.getName().toUpperCase());
	}
	// The sender under key -1 is the "no sender" choice. It sets the combo width, is the fallback
	// selection, and is what the editor resets to when it loses focus without a match.
	final Sender ohneAbsender = this.senderMap.getMap().get(-1);

	// Automatic identification is tried only when delivered data produced a search text. Only a
	// single returned ID counts as a match. None or several leave patientID negative, so the hint
	// and the manual search follow.
	if (patientID < 0 && !this.patientSearchString.isBlank()) {
	  // versuche Patientenidentifikation mit Hilfe der bereitgestellten Name-Vorname-Geburtsdatum-Kombination
	  final List<String> patIdList = this.evaConnector.searchPatient(this.uci, this.patientSearchString, 2);
	  if (patIdList.size() == 1) {
		try {
		  patientID = Long.parseLong(patIdList.get(0));
		} catch (final NumberFormatException e) {
		}
	  }
	}

	// eArztbrief-Patientendaten
	JPanel eAbrPatientInfoPanel = null;
	// This panel shows the delivered patient data. setPatientInfo later colours each field red
	// where it differs from the EVA patient.
	if (this.dialogContext == DialogContext.EARZTBRIEF) {
	  final JLabel kvnrLabel = new JLabel("Vers.-Nr.:");
	  kvnrLabel.setToolTipText("Versichertennummer");
	  this.eAbrPatientNameLabel = new JLabel(this.eAbrPatientName);
	  this.eAbrPatientNameLabel.setFont(labelFont);
	  this.eAbrPatientVornameLabel = new JLabel(this.eAbrPatientVorname);
	  this.eAbrPatientVornameLabel.setFont(labelFont);
	  this.eAbrPatientGebDatLabel = new JLabel(this.eAbrPatientGebDat);
	  this.eAbrPatientGebDatLabel.setFont(labelFont);
	  this.eAbrPatientGebDatLabel.setPreferredSize(new Dimension(fm.stringWidth("00.00.0000@"), this.eAbrPatientGebDatLabel.getPreferredSize().height));
	  this.eAbrPatientGeschlechtLabel = new JLabel();
	  this.eAbrPatientGeschlechtLabel.setFont(labelFont);
	  this.eAbrPatientGeschlechtLabel.setPreferredSize(new Dimension(fm.stringWidth("unbestimmt@"), this.eAbrPatientGeschlechtLabel.getPreferredSize().height));
	  // Only M, W and U are mapped here. Any other code leaves the label empty, which takes sex
	  // out of the mismatch checks in setPatientInfo and archive.
	  switch (this.eAbrPatientGeschlecht) {
		case "M":
		  this.eAbrPatientGeschlechtLabel.setText("männlich");
		  break;
		case "W":
		  this.eAbrPatientGeschlechtLabel.setText("weiblich");
		  break;
		case "U":
		  this.eAbrPatientGeschlechtLabel.setText("unbekannt");
		  break;
		default:
		  this.eAbrPatientGeschlechtLabel.setText("");
		  break;
	  }
	  this.eAbrPatientVersichertennummerLabel = new JLabel(this.eAbrPatientVersichertennummer);
	  this.eAbrPatientVersichertennummerLabel.setFont(labelFont);
	  this.eAbrPatientVersichertennummerLabel.setPreferredSize(new Dimension(fm.stringWidth("X000000000@"), this.eAbrPatientVersichertennummerLabel.getPreferredSize().height));
	  this.eAbrPatientStrasseNrLabel = new JLabel(this.eAbrPatientStrasseNr);
	  this.eAbrPatientStrasseNrLabel.setFont(labelFont);
	  this.eAbrPatientPlzOrtLabel = new JLabel(this.eAbrPatientPlzOrt);
	  this.eAbrPatientPlzOrtLabel.setFont(labelFont);
	  // "split 4" keeps birth date, the sex label, sex and the Versichertennummer label in one
	  // row, and the number spans the rest.
	  eAbrPatientInfoPanel = new JPanel(new MigLayout());
	  eAbrPatientInfoPanel.setBackground(backgroundColor);
	  eAbrPatientInfoPanel.add(new JLabel("Name:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientNameLabel, "span, growx, wrap");
	  eAbrPatientInfoPanel.add(new JLabel("Vorname:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientVornameLabel, "span, growx, wrap");
	  eAbrPatientInfoPanel.add(new JLabel("Geb. am:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientGebDatLabel, "split 4");
	  eAbrPatientInfoPanel.add(new JLabel("Geschlecht:"), "gap para");
	  eAbrPatientInfoPanel.add(this.eAbrPatientGeschlechtLabel, "");
	  eAbrPatientInfoPanel.add(kvnrLabel, "gap para");
	  eAbrPatientInfoPanel.add(this.eAbrPatientVersichertennummerLabel, "span, growx, wrap");
	  eAbrPatientInfoPanel.add(new JLabel("Strasse Nr.:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientStrasseNrLabel, "span, growx, wrap");
	  eAbrPatientInfoPanel.add(new JLabel("PLZ Ort:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientPlzOrtLabel, "span, growx");
	}

	// A patient ID of 0 or more, passed in or found by the search, is loaded. An unknown ID leaves
	// evaPatient null, and the panel then shows no patient. Without an ID, a red hint explains the
	// next step.
	if (patientID > -1) {
	  try {
		this.evaPatient = this.evaConnector.getEVAPatient(this.uci, patientID);
	  } catch (final PatientNotExistentException e) {
	  }
	} else {
	  if (this.dialogContext == DialogContext.EARZTBRIEF) {
		// prüfe, ob neu anlegen bei Identifikationsversuch eingeblendet werden kann
		final boolean showNewPatientHint = patientID < 1 && !this.eAbrPatientName.isBlank() && !this.eAbrPatientVorname.isBlank() && !this.eAbrPatientGebDat.isBlank()
			&& !this.eAbrPatientKassenIK.isBlank();
		// The Erfassen sentence is added only when name, first name, birth date and Kassen-IK were
		// all delivered, the same condition setPatientInfo uses to show the button. The search
		// text is rebuilt as above so the search button starts from it.
		this.hinweisLabel = StyledLabelBuilder.createStyledLabel("Mit den zum eArztbrief mitgelieferten Patientendaten konnte keine eindeutige Patientenidentifikation erfolgen. Klicken Sie auf {Suchen:b} zum Durchführen einer manuellen Patientenzuordnung."
			+ (showNewPatientHint ? " Klicken Sie auf {Erfassen:b} zum Anlegen einer neuen Patientenakte.@r:4:4:4" : "@r:3:3:3"));
		this.patientSearchString = this.eAbrPatientName.split(" ")[0] + " " + this.eAbrPatientVorname.split(" ")[0];
		if (!eAbrPatientGebDat.isEmpty()) {
		  this.patientSearchString += " " + this.eAbrPatientGebDat;
		}
		if (!eAbrPatientVersichertennummer.isEmpty()) {
		  this.patientSearchString += " " + this.eAbrPatientVersichertennummer;
		}
	  } else {
		// Characters that carry meaning in the styled-label markup are backslash-escaped. A search
		// text containing braces, parentheses, "#", ":" or "," is then shown literally inside the
		// bold segment.
		this.hinweisLabel = StyledLabelBuilder.createStyledLabel("Es ist kein Patient aufgerufen. Klicken Sie auf {Suchen:b} und führen Sie eine Patientensuche"
			+ (this.patientSearchString.isBlank() ? "" : " mit der Suchinformation {" + StringUtils.replaceEach(this.patientSearchString, new String[] { "{", "}", "(", ")", "#", ":", "," },
				new String[] { "\\{", "\\}", "\\(", "\\)", "\\#", "\\:", "\\," }) + ":b}") + " durch.@r:2:2:4");
	  }
	  this.hinweisLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	  this.hinweisLabel.setFont(labelFont);
	  this.hinweisLabel.setOpaque(true);
	  this.hinweisLabel.setForeground(Color.RED.darker());
	  this.hinweisLabel.setBackground(Color.WHITE);
	  // A preferred width of sixty digits makes the label wrap its text instead of widening the
	  // dialog.
	  this.hinweisLabel.setPreferredSize(new Dimension(fm.stringWidth("0".repeat(60)), this.hinweisLabel.getPreferredSize().height));
	}

	// The plain model is kept in senderModel so new senders can be appended to it. The sortable
	// wrapper shows entries ordered by name, ignoring case.
	this.senderModel = new DefaultComboBoxModel<>(this.senderMap.getMap().values().toArray(Sender[]::new));
	final SortableComboBoxModel<Sender> senderSortableModel = new SortableComboBoxModel<>(this.senderModel);
	senderSortableModel.setComparator(new Comparator<Sender>() {
	  @Override
	  public int compare(final Sender o1, final Sender o2) {
		return (o1.getName()).compareToIgnoreCase(o2.getName());
	  }
	});
	senderSortableModel.sort();
	this.senderComboBox = new JComboBox<>(senderSortableModel);
	this.senderComboBox.setRenderer(new CommonComboBoxRenderer());
	// Editable so a sender can be found by typing. A committed name that matches no entry leads to
	// addNewSender through the action listener below.
	this.senderComboBox.setEditable(true);
	this.senderComboBox.setToolTipText("Der Absender des Dokuments");
	// Using the "no sender" entry as prototype sizes the field from that entry's text rather than
	// from the longest sender name.
	this.senderComboBox.setPrototypeDisplayValue(ohneAbsender);
	this.senderComboBox.setMaximumRowCount(12);
	this.senderSearchable = new ComboBoxSearchable(this.senderComboBox);
	// setFromStart(false) lets typed text match anywhere in a name, not only at its start, and the
	// shrink support below narrows the popup to the matches.
	this.senderSearchable.setFromStart(false);
	new ComboBoxShrinkSearchableSupport(this.senderSearchable);
	final JTextComponent senderComboBoxEditorComponent = (JTextComponent) this.senderComboBox.getEditor().getEditorComponent();
	// Losing focus with no matching entry, for example after typing an unknown name and pressing
	// Tab, resets to "no sender". Gaining focus selects the text of a chosen sender, so typing
	// replaces it.
	senderComboBoxEditorComponent.addFocusListener(new FocusAdapter() {
	  @Override
	  public void focusLost(final FocusEvent e) {
		if (!ArchiveDocumentDialog.this.dontHandleAddSenderEvents) {
		  if (ArchiveDocumentDialog.this.senderComboBox.getSelectedIndex() == -1) {
			ArchiveDocumentDialog.this.senderComboBox.getEditor().setItem(ohneAbsender);
			senderComboBoxEditorComponent.setSelectionStart(0);
			ArchiveDocumentDialog.this.senderComboBox.setSelectedItem(ohneAbsender);
		  }
		}
	  }

	  @Override
	  public void focusGained(final FocusEvent e) {
		if (!ArchiveDocumentDialog.this.dontHandleAddSenderEvents) {
		  if (ArchiveDocumentDialog.this.senderComboBox.getSelectedIndex() > -1) {
			senderComboBoxEditorComponent.selectAll();
		  }
		}
	  }
	});
	// Only a committed edit that matches no entry starts addNewSender. Picks from the list and
	// programmatic takeovers are ignored.
	this.senderComboBox.addActionListener(e -> {
	  if (!e.getActionCommand().equals("comboBoxEdited")) {
		return;
	  }
	  if (this.senderComboBox.getSelectedIndex() > -1) {
		return;
	  }
	  if (this.dontHandleAddSenderEvents) {
		return;
	  }
	  addNewSender(false);
	});

	// EPA documents preselect the sender found for "ePA-Import", and other contexts search for the
	// delivered name. If nothing is found the selection is empty, and the "no sender" entry is
	// used instead.
	if (this.dialogContext == DialogContext.EPA) {
	  this.senderComboBox.setSelectedIndex(this.senderSearchable.findFirst("ePA-Import"));
	} else if (!initialSenderName.isEmpty()) {
	  this.senderComboBox.setSelectedIndex(this.senderSearchable.findFirst(initialSenderName));
	}
	if (this.senderComboBox.getSelectedIndex() == -1) {
	  this.senderComboBox.setSelectedItem(ohneAbsender);
	}

	final DefaultComboBoxModel<DocType> docTypeModel = new DefaultComboBoxModel<>(docTypeMap.getMap().values().toArray(DocType[]::new));
	final SortableComboBoxModel<DocType> docTypeSortableModel = new SortableComboBoxModel<>(docTypeModel);
	docTypeSortableModel.setComparator(new Comparator<DocType>() {
	  @Override
	  public int compare(final DocType o1, final DocType o2) {
		return (o1.getName()).compareToIgnoreCase(o2.getName());
	  }
	});
	docTypeSortableModel.sort();
	this.docTypeComboBox = new JComboBox<>(docTypeSortableModel);
	this.docTypeComboBox.setRenderer(new CommonComboBoxRenderer() {
	  @Override
	  public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof DocType) {
		  final DocType docType = (DocType) value;
		  setText(docType.getName());
		}
		return this;
	  }
	});
	this.docTypeComboBox.setEditable(false);
	this.docTypeComboBox.setToolTipText("Die Art des Dokuments");
	this.docTypeComboBox.setMaximumRowCount(12);
	final JLabel docTypeLabel = new JLabel("Dokumentart");
	// The type box is not editable. Its searchable shows a popup next to the type label for three
	// seconds while the user types, matching anywhere in the name.
	final Searchable docTypeSearchable = SearchableUtils.installSearchable(this.docTypeComboBox);
	docTypeSearchable.setFromStart(false);
	docTypeSearchable.setPopupLocationRelativeTo(docTypeLabel);
	docTypeSearchable.setPopupTimeout(3000);
	docTypeSearchable.setForeground(Color.BLUE.darker());
	new ComboBoxShrinkSearchableSupport(docTypeSearchable);
	this.isReadCheckBox = new JCheckBox("Gelesen");
	this.isReadCheckBox.setMnemonic(KeyEvent.VK_G);
	this.isReadCheckBox.setToolTipText("Setzt den Status des Dokuments auf Gelesen");
	// Registered before the preselection below, so the first choice already sets visibility. Every
	// change of type clears Gelesen, and the box is visible only for types that need read
	// confirmation.
	this.docTypeComboBox.addItemListener(itemEvent -> {
	  this.isReadCheckBox.setSelected(false);
	  final Object selectedItem = this.docTypeComboBox.getSelectedItem();
	  if (selectedItem instanceof DocType) {
		final DocType selectedDocType = (DocType) selectedItem;
		this.isReadCheckBox.setVisible(selectedDocType.hasReadConfirmation());
	  }
	});
	// EPA takes the type from metaInfo key 1 through the searchable. eArztbrief and eNachricht
	// read a configured default, and eArztbrief falls back to "Fremdbefund" when none is set. A
	// miss on both tries below leaves no type selected, which archive rejects.
	if (this.dialogContext == DialogContext.EPA && metaInfo.containsKey(1)) {
	  this.docTypeComboBox.setSelectedIndex(docTypeSearchable.findFirst(metaInfo.get(1)));
	} else if (this.dialogContext == DialogContext.EARZTBRIEF || this.dialogContext == DialogContext.ENACHRICHT) {
	  String defaultDoctype;
	  if (this.dialogContext == DialogContext.EARZTBRIEF) {
		defaultDoctype = this.evaConnector.executeCommand(this.uci, "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DEFAULT_DOCTYPE\"))");
		if (defaultDoctype.isEmpty()) {
		  defaultDoctype = "Fremdbefund";
		}
	  } else {
		defaultDoctype = this.evaConnector.executeCommand(this.uci, "W $G(^PRM(\"KVCONNECT\",\"ENR\",\"ARCHIV\",\"DEFAULT_DOCTYPE\"))");
	  }
	  // Walks the sorted model and selects the first type whose name equals the default exactly.
	  // Only if none does is the looser searchable match used.
	  for (final int i : docTypeSortableModel.getIndexes()) {
		final DocType docType = docTypeSortableModel.getElementAt(i);
		if (docType != null && Objects.equals(docType.getName(), defaultDoctype)) {
		  this.docTypeComboBox.setSelectedItem(docType);
		  break;
		}
	  }
	  if (this.docTypeComboBox.getSelectedIndex() == -1) {
		this.docTypeComboBox.setSelectedIndex(docTypeSearchable.findFirst(defaultDoctype));
	  }
	}

	final DefaultComboBoxModel<Archivist> archivistsModel = new DefaultComboBoxModel<>(archivistMap.getMap().values().toArray(Archivist[]::new));
	final SortableComboBoxModel<Archivist> archivistsSortableModel = new SortableComboBoxModel<>(archivistsModel);
	archivistsSortableModel.setComparator(new Comparator<Archivist>() {
	  @Override
	  public int compare(final Archivist o1, final Archivist o2) {
		return (o1.getAcronym()).compareTo(o2.getAcronym());
	  }
	});
	archivistsSortableModel.sort();
	this.archivistsComboBox = new JComboBox<>(archivistsSortableModel);
	this.archivistsComboBox.setRenderer(new CommonComboBoxRenderer() {
	  // A monospaced font keeps the padded acronym and code columns aligned.
	  Font font = ArchiveDocumentDialog.this.evaClient.getPlainMonospacedFont().deriveFont(super.getFont().getStyle(), super.getFont().getSize2D());
	  Icon iconPassword = Icons.getSmallImageIcon("status", "dialog-password");
	  Icon emptyIcon = new ImageIcon(new BufferedImage(this.iconPassword.getIconWidth(), this.iconPassword.getIconHeight(), BufferedImage.TYPE_INT_ARGB));

	  @Override
	  public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof Archivist) {
		  final Archivist archivist = (Archivist) value;
		  setIcon(archivist.getPassword().isEmpty() ? this.emptyIcon : this.iconPassword);
		  setFont(this.font);
		  // Acronym and code are padded to five columns each, so acronym "AB" and code "X" give
		  // "AB   X    " followed by the name. Entries with a password get the password icon; the
		  // others get an empty icon of the same size, so the text stays aligned.
		  setText(String.format("%-5s%-5s", archivist.getAcronym(), archivist.getAKZ()) + archivist.getName());
		  // Rows that are not selected get alternating backgrounds from comboBoxRowColors, chosen
		  // by index modulo its length.
		  if (index > -1 && !isSelected) {
			setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
		  }
		}
		return this;
	  }
	});
	this.archivistsComboBox.setEditable(false);
	this.archivistsComboBox.setToolTipText("Der Archivar des Dokuments");
	// The prototype only sets the combo width and is never added to the model.
	this.archivistsComboBox.setPrototypeDisplayValue(new Archivist("^@@@^@^@@@@@@@@@@@@@@@^^^"));
	// When the user has a Kürzel, picking another one is allowed only if the server has the WAHL
	// node under DOKKUE. With an empty user Kürzel the box stays enabled.
	if (!this.evaClient.getDokumentationsKuerzel().isEmpty()) {
	  this.archivistsComboBox.setEnabled(this.evaConnector.existsNode(this.uci, "^PRM(\"DOKKUE\",\"WAHL\")"));
	}
	final JLabel archivistLabel = new JLabel("Dokumentationskürzel" + (this.dialogContext == DialogContext.EARZTBRIEF ? " (mit Arztkennzeichen)" : ""));
	final Searchable archivistsSearchable = SearchableUtils.installSearchable(this.archivistsComboBox);
	archivistsSearchable.setFromStart(false);
	archivistsSearchable.setPopupLocationRelativeTo(archivistLabel);
	archivistsSearchable.setPopupTimeout(3000);
	archivistsSearchable.setForeground(Color.BLUE);
	new ComboBoxShrinkSearchableSupport(archivistsSearchable);
	Archivist defaultArchvist = null;
	Archivist ohneKuerzelArchivist = null;
	// Prefers the archivist whose acronym equals the user's Kürzel, and otherwise the first one
	// whose acronym is a single blank. If neither exists the selection is null, and archive asks
	// for one.
	for (final Archivist archivist : archivistMap.getMap().values()) {
	  if (ohneKuerzelArchivist == null && archivist.getAcronym().equals(" ")) {
		ohneKuerzelArchivist = archivist;
	  }
	  if (defaultArchvist == null && archivist.getAcronym().equals(this.evaClient.getDokumentationsKuerzel())) {
		defaultArchvist = archivist;
	  }
	}
	if (defaultArchvist == null) {
	  defaultArchvist = ohneKuerzelArchivist;
	}
	this.archivistsComboBox.setSelectedItem(defaultArchvist);

	// Both the date chooser and the spinner allow dates from the first day of the year 1841 up to
	// now. archive checks both limits again because free text can be typed.
	final DefaultDateModel dateModel = new DefaultDateModel();
	final Calendar minDate = dateModel.createCalendarInstance();
	minDate.set(Calendar.YEAR, 1841);
	minDate.set(Calendar.DAY_OF_YEAR, minDate.getActualMinimum(Calendar.DAY_OF_YEAR));
	dateModel.setMinDate(minDate);
	dateModel.setMaxDate(Calendar.getInstance());
	final SpinnerDateModel spinnerDateModel = new SpinnerDateModel();
	spinnerDateModel.setStart(dateModel.getMinDate().getTime());
	spinnerDateModel.setEnd(dateModel.getMaxDate().getTime());
	spinnerDateModel.setValue(this.docDate.getTime());
	this.docDateSpinner = new DateSpinner("dd.MM.yyyy", this.docDate.getTime());
	this.docDateSpinner.setModel(spinnerDateModel);
	this.docDateSpinner.setToolTipText("Das Datum des Dokuments im Format DD.MM.JJJJ");
	// Invalid text is kept while typing and is not committed; the document listener below colours
	// it red until it parses.
	this.docDateSpinner.setCommitsOnValidEdit(false);
	this.docDateSpinner.setAllowsInvalid(true);
	// Normalizes short years typed into the spinner. If the current year's digits are ABCD, year 7
	// becomes ABC7, 45 becomes AB45 and 123 becomes A123. Any year after the current one is
	// clamped to the current year. The result is written to the spinner, its model and docDate.
	this.docDateSpinner.addChangeListener(changeEvent -> {
	  final Date date = (Date) this.docDateSpinner.getValue();
	  final Calendar cal = Calendar.getInstance();
	  final int currentYear = cal.get(Calendar.YEAR);
	  cal.setTime(date);
	  final int year = cal.get(Calendar.YEAR);
	  if (year < 10) {
		cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 3) + year));
	  } else if (year < 100) {
		cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 2) + year));
	  } else if (year < 1000) {
		cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 1) + year));
	  }
	  if (cal.get(Calendar.YEAR) > currentYear) {
		cal.set(Calendar.YEAR, currentYear);
	  }
	  this.docDateSpinner.setValue(cal.getTime());
	  spinnerDateModel.setValue(cal.getTime());
	  date.setTime(cal.getTime().getTime());
	  this.docDate.setTime(date);
	});
	final JFormattedTextField textField = ((JSpinner.DateEditor) this.docDateSpinner.getEditor()).getTextField();
	// Only chooses the text colour; a failed parse here never changes the spinner value.
	textField.getDocument().addDocumentListener(new DocumentListener() {
	  @Override
	  public void insertUpdate(final DocumentEvent e) {
		try {
		  textField.getFormatter().stringToValue(textField.getText());
		  textField.setForeground(Color.BLACK);
		} catch (final ParseException ex) {
		  textField.setForeground(Color.RED);
		}
	  }

	  @Override
	  public void removeUpdate(final DocumentEvent e) {
		try {
		  textField.getFormatter().stringToValue(textField.getText());
		  textField.setForeground(Color.BLACK);
		} catch (final ParseException ex) {
		  textField.setForeground(Color.RED);
		}
	  }

	  @Override
	  public void changedUpdate(final DocumentEvent ignore) {
	  }
	});
	final JButton docDateButton = new JButton();
	// Opens a modal date chooser preset to docDate. Picking a date closes it through the item
	// listener, and Escape closes it without a pick. After the modal call returns, the chooser's
	// selected calendar becomes docDate and is pushed into the spinner and its model.
	final Action selectDocDateAction = new AbstractTerminActions.AbstractSelectDateAction(true) {
	    {
	      putValue(Action.SHORT_DESCRIPTION, "Öffnet einen Dialog zur Auswahl des Dokumentdatums (Alt+T)");
	    }

	    @Override
	    public void actionPerformed(final ActionEvent e) {
		  final DateChooserPanel dateChooserPanel = new DateChooserPanel(dateModel);
	      dateChooserPanel.setSelectedCalendar(ArchiveDocumentDialog.this.docDate);
	      dateChooserPanel.setBackground(Color.WHITE);
	      dateChooserPanel.getTitlePanel().setBackground((new Color(210, 230, 255)));
	      dateChooserPanel.setShowNoneButton(false);

	      final JDialog dialog = new JDialog(ArchiveDocumentDialog.this, "Dokumentdatum wählen", true);
	      dialog.add(dateChooserPanel);
	      dialog.pack();
	      dialog.setLocationRelativeTo(docDateButton);
	      // Escape is bound on the chooser's own root pane, so it closes only the chooser and not
	      // the archive dialog.
	      dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
	      dialog.getRootPane().getActionMap().put("ESC", new AbstractAction() {
	        @Override
	        public void actionPerformed(final ActionEvent evt) {
	          dialog.dispose();
	        }
	      });

	      dateChooserPanel.addItemListener(new ItemListener() {
	        @Override
	        public void itemStateChanged(final ItemEvent e) {
	          dialog.dispose();
	        }
	      });

	      dialog.setVisible(true);
	      ArchiveDocumentDialog.this.docDate = dateChooserPanel.getSelectedCalendar();
	      ArchiveDocumentDialog.this.docDateSpinner.setValue(ArchiveDocumentDialog.this.docDate.getTime());
	      spinnerDateModel.setValue(ArchiveDocumentDialog.this.docDate.getTime());
	    }
	};
	docDateButton.setAction(selectDocDateAction);
	docDateButton.setText("");

    final JLabel vsnrLabel = new JLabel("Vers.-Nr.:");
	vsnrLabel.setToolTipText("Versichertennummer");
	final JPanel patientInfoPanel = new JPanel(new MigLayout());
	patientInfoPanel.setBackground(backgroundColor);
	patientInfoPanel.add(new JLabel("Name:"));
	patientInfoPanel.add(this.evaPatientNameLabel, "span, growx, wrap");
	patientInfoPanel.add(new JLabel("Vorname:"));
	patientInfoPanel.add(this.evaPatientVornameLabel, "span, growx, wrap");
	patientInfoPanel.add(new JLabel("Geb. am:"));
	// "split 5" keeps birth date, the sex label, sex, the Versichertennummer label and the number
	// in one row.
	patientInfoPanel.add(this.evaPatientGebDatLabel, "split 5");
	patientInfoPanel.add(new JLabel("Geschlecht:"), "gap para");
	patientInfoPanel.add(this.evaPatientGeschlechtLabel, "");
	patientInfoPanel.add(vsnrLabel, "gap para");
	patientInfoPanel.add(this.evaPatientVersichertennummerLabel, "span, growx, wrap");
	patientInfoPanel.add(new JLabel("Strasse Nr.:"));
	patientInfoPanel.add(this.evaPatientStrasseNrLabel, "span, growx, wrap");
	patientInfoPanel.add(new JLabel("PLZ Ort:"));
	patientInfoPanel.add(this.evaPatientPlzOrtLabel, "span, growx");

	this.fileListLabel = new JLabel("Dateien");
	this.fileListLabel.setForeground(Color.BLUE.darker());
	this.fileListLabel.setFont(labelFont);
	this.fileListLabel.setIcon(Icons.getImageIcon("16", "places", "folder-tar"));
	this.fileListLabel.setDisplayedMnemonic(KeyEvent.VK_D);
	this.fileListLabel.setLabelFor(this.fileViewList);
	this.fileListLabel.setToolTipText("Deselektierte Dateien werden nicht archiviert.");

	// Absender
	final JLabel senderLabel = new JLabel("Absender");
	senderLabel.setForeground(Color.BLUE.darker());
	senderLabel.setFont(labelFont);
	senderLabel.setIcon(Icons.getImageIcon("16", "apps", "office-address-book"));
	senderLabel.setLabelFor(this.senderComboBox);
	senderLabel.setDisplayedMnemonic(KeyEvent.VK_S);
	// Hidden unless a delivered sender name exists. It is not focusable, so keyboard focus stays
	// in the form while its mnemonic still works.
	final JButton takeOverButton = new JButton("Übernehmen", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
	takeOverButton.setVisible(false);
	// The delivered name is escaped for the styled-label markup and shown in red. A double-click
	// on it, or the Übernehmen button, copies it into the editor.
	final StyledLabel initialSenderLabel = StyledLabelBuilder.createStyledLabel(StringUtils.replaceEach(initialSenderName, new String[] { "{", "}", "(", ")", "#", ":", "," },
		new String[] { "\\{", "\\}", "\\(", "\\)", "\\#", "\\:", "\\," }) + "@r:2:1:3");
	if (!initialSenderName.isEmpty()) {
	  final String senderName = initialSenderName;
	  initialSenderLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	  initialSenderLabel.setToolTipText("Hier doppelklicken, um den Namen zu übernehmen.");
	  initialSenderLabel.setOpaque(true);
	  initialSenderLabel.setBackground(Color.WHITE);
	  initialSenderLabel.setForeground(Color.RED.darker());
	  initialSenderLabel.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(final MouseEvent e) {
		  if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
	        // Copies the name into the editor and calls addNewSender(true) with the listener guard
	        // set. A known name is then just selected, and an unknown one is offered for creation.
	        senderComboBoxEditorComponent.setText(senderName);
	        ArchiveDocumentDialog.this.senderComboBox.requestFocusInWindow();
	        ArchiveDocumentDialog.this.dontHandleAddSenderEvents = true;
	        addNewSender(true);
	        ArchiveDocumentDialog.this.dontHandleAddSenderEvents = false;
	      }
	    }
	  });
	  takeOverButton.setMnemonic(KeyEvent.VK_N);
	  takeOverButton.setFocusable(false);
	  takeOverButton.setVisible(true);
	  takeOverButton.addActionListener(e -> {
	    senderComboBoxEditorComponent.setText(senderName);
	    this.senderComboBox.requestFocusInWindow();
	    this.dontHandleAddSenderEvents = true;
	    addNewSender(true);
	    this.dontHandleAddSenderEvents = false;
	  });
	}

	// Dokumentenart
	docTypeLabel.setForeground(Color.BLUE.darker());
	docTypeLabel.setFont(labelFont);
	docTypeLabel.setIcon(Icons.getImageIcon("16", "mimetypes", "x-office-document"));
	docTypeLabel.setLabelFor(this.docTypeComboBox);
	docTypeLabel.setDisplayedMnemonic(KeyEvent.VK_K);

	// Dokumentdatum
	final JLabel docDateLabel = new JLabel("Dokumentdatum");
	docDateLabel.setForeground(Color.BLUE.darker());
	docDateLabel.setFont(labelFont);
	docDateLabel.setIcon(Icons.getImageIcon("16", "mimetypes", "x-office-calendar"));
	docDateLabel.setLabelFor(this.docDateSpinner);
	docDateLabel.setDisplayedMnemonic(KeyEvent.VK_M);

	// Beschreibung
	this.descriptionArea = new JTextArea(initialDescription, 2, 0);
	this.descriptionArea.setLineWrap(true);
	this.descriptionArea.setWrapStyleWord(true);
	Misc.patchFocusTraversalKeys(this.descriptionArea);
	final JScrollPane descriptionScrollPane = new JScrollPane(this.descriptionArea);
	final JLabel descriptionLabel = new JLabel("Beschreibung");
	descriptionLabel.setForeground(Color.BLUE.darker());
	descriptionLabel.setFont(labelFont);
	descriptionLabel.setIcon(Icons.getImageIcon("16", "mimetypes", "text-x-texinfo"));
	descriptionLabel.setLabelFor(this.descriptionArea);
	descriptionLabel.setDisplayedMnemonic(KeyEvent.VK_E);

	// Dokumentationskürzel
	archivistLabel.setForeground(Color.BLUE.darker());
	archivistLabel.setFont(labelFont);
	archivistLabel.setIcon(Icons.getImageIcon("16", "apps", "system-users"));
	archivistLabel.setLabelFor(this.archivistsComboBox);
	archivistLabel.setDisplayedMnemonic(KeyEvent.VK_Z);

	// Order from top: title, optional delivered-data panel and hint, EVA patient, files, sender,
	// type with date and read box, description, archivist, and last the optional message text
	// section.
	this.mainPanel = new JPanel(new MigLayout());
	this.mainPanel.add(titleLabel, "wrap para");

	if (eAbrPatientInfoPanel != null) {
	  this.eAbrPatientInfoLabel = new JLabel("Patientendaten zum eArztbrief");
	  this.eAbrPatientInfoLabel.setForeground(Color.BLUE.darker());
	  this.eAbrPatientInfoLabel.setFont(labelFont);
	  this.eAbrPatientInfoLabel.setIcon(Icons.getImageIcon("16", "actions", "document-properties"));
	  this.mainPanel.add(this.eAbrPatientInfoLabel);
	  this.mainPanel.add(this.newPatientButton, "gap push, gap right 4, wrap");
	  this.mainPanel.add(eAbrPatientInfoPanel, "span, grow, wrap");
	}
	if (this.hinweisLabel != null) {
	  this.mainPanel.add(this.hinweisLabel, "span, growx, wrap");
	}
	this.mainPanel.add(this.evaPatientLabel);
	this.mainPanel.add(this.patientSearchButton, "gap push, gap right 4, wrap");
	this.mainPanel.add(patientInfoPanel, "span, grow, wrap para");
	this.mainPanel.add(this.fileListLabel, "wrap");
	this.mainPanel.add(fileViewListScroll, "span, grow, wrap para");
	this.mainPanel.add(senderLabel, "split 2");
	this.mainPanel.add(initialSenderLabel, "gap para, growx");
	this.mainPanel.add(takeOverButton, "gap push, wrap");
	this.mainPanel.add(this.senderComboBox, "span, grow, wrap para");

	final JPanel docTypePanel = new JPanel(new MigLayout("insets 0"));
	docTypePanel.add(docTypeLabel, "wrap");
	docTypePanel.add(this.docTypeComboBox, "growx");
	final JPanel docDatePanel = new JPanel(new MigLayout("insets 0"));
	docDatePanel.add(docDateLabel, "wrap");
	// The spinner gets a fixed width of its preferred width plus 5, so typed text cannot widen it.
	docDatePanel.add(this.docDateSpinner, "split 2, gap push, " //
	    + "wmin " + (this.docDateSpinner.getPreferredSize().width + 5) + ", " //
	    + "wmax " + (this.docDateSpinner.getPreferredSize().width + 5));
	docDatePanel.add(docDateButton);
	docDatePanel.add(this.isReadCheckBox, "gap para, gap right para");
	this.mainPanel.add(docTypePanel, "grow");
	this.mainPanel.add(docDatePanel, "gap push, wrap para");
	this.mainPanel.add(descriptionLabel, "wrap");
	this.mainPanel.add(descriptionScrollPane, "span, grow, wrap");
	this.mainPanel.add(archivistLabel, "wrap");
	this.mainPanel.add(this.archivistsComboBox, "span, grow, wrap para");

	if (this.dialogContext == DialogContext.ENACHRICHT) {
	  // The message section is built only for eNachricht with a non-empty key 28. Otherwise
	  // mailTextAblageCheckBox, textGruppeLabel, textGruppenComboBox and mailTextArea stay null,
	  // which archive and setPatientInfo check for.
	  final String messagetext = metaInfo.getOrDefault(28, "");
	  if (!messagetext.isEmpty()) {
		final Globals tgGlobals = this.evaConnector.getGlobals(this.uci, "PRM", 1, new String[] { "TG" });
		// The items are the keys of the TG subtree in PRM, in sorted order. The renderer adds each
		// key's stored text.
		this.textGruppenComboBox = new JComboBox<>(tgGlobals.getGlobalMap().getGlobalMap().navigableKeySet().toArray(String[]::new));
		// The storage controls start disabled; setPatientInfo enables them only for a patient ID
		// above 0.
		this.textGruppenComboBox.setEnabled(false);
		this.textGruppenComboBox.setEditable(false);
		this.textGruppenComboBox.setToolTipText("Die Textgruppe für die Ablage des Nachrichtentextes");
		this.textGruppenComboBox.setMaximumRowCount(12);
		final Font font = this.evaClient.getPlainMonospacedFont().deriveFont(this.textGruppenComboBox.getFont().getStyle(), this.textGruppenComboBox.getFont().getSize2D());
		// The width is fixed to 30 monospaced spaces, so the six- plus 24-column text from the
		// renderer fits exactly.
		this.textGruppenComboBox.setPreferredSize(new Dimension(this.textGruppenComboBox.getFontMetrics(font).stringWidth(" ".repeat(30)), this.textGruppenComboBox.getPreferredSize().height));
		this.textGruppenComboBox.setMinimumSize(this.textGruppenComboBox.getPreferredSize());
		this.textGruppenComboBox.setMaximumSize(this.textGruppenComboBox.getPreferredSize());
		this.textGruppenComboBox.setRenderer(new CommonComboBoxRenderer() {
		  @Override
		  public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof String) {
			  final String tgKuerzel = (String) value;
			  setFont(font);
			  // Each key is padded to six columns and its stored text to 24, so key "AB" shows as
			  // "AB" and four spaces, followed by its text.
			  setText(String.format("%-6s%-24s", tgKuerzel, tgGlobals.getValueFromSubindizes(new String[] { tgKuerzel })));
			  if (index > -1 && !isSelected) {
				setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
			  }
			}
			return this;
		  }
		});
		// Pre-ticked only when the configured parameter equals "X". A missing or other value
		// leaves it unticked.
		this.mailTextAblageCheckBox = new JCheckBox("Nachrichtentext ablegen in", Objects.equals("X",//
		    this.evaConnector.executeCommand(this.uci, "W $G(^PRM(\"KVCONNECT\",\"ENR\",\"ARCHIV\",\"MAIL_TEXT_ABLAGE\"))")));
		this.mailTextAblageCheckBox.setMnemonic(KeyEvent.VK_N);
		this.mailTextAblageCheckBox.setEnabled(false);
		this.mailTextAblageCheckBox
			.setToolTipText("<html>Der Nachrichtentext wird zum oben angegebenen Patienten<br>zum Dokumentdatum in die rechts angegebene Textgruppe abgelegt.</html>");
		this.textGruppeLabel = new JLabel("Textgruppe:");
		this.textGruppeLabel.setEnabled(false);
		this.textGruppeLabel.setLabelFor(this.textGruppenComboBox);
		this.textGruppeLabel.setDisplayedMnemonic(KeyEvent.VK_P);
		final Searchable textGruppeSearchable = SearchableUtils.installSearchable(this.textGruppenComboBox);
		textGruppeSearchable.setFromStart(false);
		textGruppeSearchable.setPopupLocationRelativeTo(this.textGruppeLabel);
		textGruppeSearchable.setPopupTimeout(3000);
		textGruppeSearchable.setForeground(Color.BLUE.darker());
		new ComboBoxShrinkSearchableSupport(textGruppeSearchable);

		// The configured default text group is matched exactly first, then through the searchable.
		// A blank setting leaves no group chosen, which archive rejects when storage is ticked.
		final String defaultTextGruppe = this.evaConnector.executeCommand(this.uci, "W $G(^PRM(\"KVCONNECT\",\"ENR\",\"ARCHIV\",\"MAIL_TEXT_ABLAGE\",\"TG\"))");
		if (!defaultTextGruppe.isBlank()) {
		  for (int i = 0; i < this.textGruppenComboBox.getItemCount(); i++) {
			if (Objects.equals(this.textGruppenComboBox.getItemAt(i), defaultTextGruppe)) {
			  this.textGruppenComboBox.setSelectedIndex(i);
			  break;
			}
		  }
		  if (this.textGruppenComboBox.getSelectedIndex() == -1) {
			this.textGruppenComboBox.setSelectedIndex(textGruppeSearchable.findFirst(defaultTextGruppe));
		  }
		}

		final JLabel mailTextTokenCountLabel = new JLabel();

		// Nachrichtentext	
		this.mailTextArea = new JTextArea(3, 40);
		this.mailTextArea.getDocument().addDocumentListener(new DocumentListener() {
		  @Override
		  public void insertUpdate(final DocumentEvent e) {
			// Shows the character count, for example "(120 Zeichen)", and clears the label for
			// empty text. It is registered before setText, so the initial message is counted.
			mailTextTokenCountLabel.setText(e.getDocument().getLength() > 0 ? "(" + e.getDocument().getLength() + " Zeichen)" : null);
		  }
		  @Override
		  public void removeUpdate(final DocumentEvent e) {
			mailTextTokenCountLabel.setText(e.getDocument().getLength() > 0 ? "(" + e.getDocument().getLength() + " Zeichen)" : null);
		  }
		  @Override
		  public void changedUpdate(final DocumentEvent ignore) {
		  }
		});
		// The caret goes back to the start so a long message shows its beginning.
		this.mailTextArea.setText(messagetext);
		this.mailTextArea.setCaretPosition(0);
		Misc.patchFocusTraversalKeys(this.mailTextArea);
		final JScrollPane mailTextScroll = new JScrollPane(this.mailTextArea);
		final JLabel mailTextLabel = new JLabel("Nachrichtentext");
		mailTextLabel.setForeground(Color.BLUE.darker());
		mailTextLabel.setFont(labelFont);
		mailTextLabel.setIcon(Icons.getSmallImageIcon("places", "mail-message"));
		mailTextLabel.setLabelFor(this.mailTextArea);
		mailTextLabel.setDisplayedMnemonic(KeyEvent.VK_X);

		final JPanel textGruppePanel = new JPanel(new MigLayout("insets 0"));
	    textGruppePanel.add(this.mailTextAblageCheckBox);
	    textGruppePanel.add(this.textGruppeLabel);
	    textGruppePanel.add(this.textGruppenComboBox, "gap para, grow");

		this.mainPanel.add(mailTextLabel, "split 2");
	    this.mainPanel.add(mailTextTokenCountLabel, "gap para, wrap");
	    this.mainPanel.add(mailTextScroll, "span, grow, wrap");
	    this.mainPanel.add(textGruppePanel, "span, grow, wrap para");
	  }
	}

	this.mainPanel.add(new JSeparator(), "growx, span");

	final ButtonPanel buttonPanel = new ButtonPanel();
	// "AC" puts the affirmative button before cancel.
	buttonPanel.setButtonOrder("AC");
	buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
	buttonPanel.add(archiveButton, "AFFIRMATIVE");
	buttonPanel.add(cancelButton, "CANCEL");
	buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

	setTitle(this.dialogTitle);
	setLayout(new BorderLayout(0, 0));
	add(this.mainPanel, BorderLayout.CENTER);
	add(buttonPanel, BorderLayout.PAGE_END);
	Icons.setContainerSizeVariant(this);
	// This close operation is replaced by DO_NOTHING_ON_CLOSE after pack, so the window button
	// goes through the question in exit.
	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	setIconImages(this.evaClient.getIconImages());
	setResizable(false);
	setModal(true);

	// Filling the patient labels before pack lets the dialog size itself to the real values.
	setPatientInfo(this.evaPatient);
	pack();
	setLocationRelativeTo(parent != null ? parent : this.evaClient.getMainFrame());

	final Action exitAction = new AbstractAction() {
	  @Override
	  public void actionPerformed(final ActionEvent e) {
		exit(true);
	  }
	};
	// Escape and the window close button both ask before disposing. Cancel and a finished archive
	// close without asking.
	setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
	this.rootPane.getActionMap().put("ESC", exitAction);
	addWindowListener(new WindowAdapter() {
	  @Override
	  public void windowClosing(final WindowEvent e) {
		exit(true);
	  }

	  @Override
	  public void windowClosed(final WindowEvent e) {
		// Hides the shared JnaDialog instance once this dialog is gone.
		JnaDialog.getInstance(ArchiveDocumentDialog.this.evaClient).setVisible(false);
	  }
	});
	// Focus goes to the search button while a hint asks for a patient, otherwise to the sender
	// field.
	if (this.hinweisLabel != null) {
	  this.patientSearchButton.requestFocusInWindow();
	} else {
	  this.senderComboBox.requestFocusInWindow();
	}
	this.rootPane.setDefaultButton(archiveButton);
	// Cleared once setup is done, so the sender listeners react to user input from now on.
	this.dontHandleAddSenderEvents = false;
  }

  /**
   * Erstellt und zeigt Dialog, mit dem die Dateien in einem Ordner archiviert werden können, wenn EVA-Archiv nicht aktiviert ist.
   *
   * @param parent
   *            Der Parent-Hauptframe des Dialogs.
   * @param patientID
   *            Die Patientennummer des aktiven Patienten
   * @param fileList
   *            Liste der zu archivierenden Dateien.
   * @param initialDocDate
   *            Initiales Dokumentdatum
   * @return Ergebnis der Archivierung<br/>
   */
  public String showNoEvaArchiveDialog(final Component parent, final long patientID, final Map<Integer, String> metaInfo, final List<File> fileList, final Date initialDocDate) {
    // Same wait-cursor and error handling as showDialog. The base folder parameter is read first,
    // so the folder field can show it.
    this.fileList = fileList;
	try {
      evaClient.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Only eArztbrief and eNachricht have a stored base folder. DEMO and EPA keep null, and the
      // folder field then starts empty.
      if (this.dialogContext == DialogContext.EARZTBRIEF) {
	    this.defaultArchiveDirectoryName = this.evaConnector.executeCommand(this.uci, "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"NO_EVA_ARCHIVE_DIRECTORY\"))");
	  } else if (this.dialogContext == DialogContext.ENACHRICHT) {
		this.defaultArchiveDirectoryName = this.evaConnector.executeCommand(this.uci, "W $G(^PRM(\"KVCONNECT\",\"ENR\",\"ARCHIV\",\"NO_EVA_ARCHIVE_DIRECTORY\"))");
	  }

	  this.initNoEvaArchiveDialogComponents(parent, patientID, metaInfo, initialDocDate);
	} catch (MumpsExecuteException | RemoteException e) {
	  this.logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", e);
	  showOkDialog(JOptionPane.WARNING_MESSAGE, "Fehler beim Aufruf des Dialogs für die Archivierung:<BR>" + e.getMessage());
	  return result;
	} finally {
	  evaClient.getMainPanel().setCursor(Cursor.getDefaultCursor());
	}
	setVisible(true);
	return result;
  }

  /**
   * Initialisierung der Dialog-Komponenten für den Fall, dass EVA-Archiv nicht aktiviert ist.
   */
  public void initNoEvaArchiveDialogComponents(final Component parent, long patientID, final Map<Integer, String> metaInfo, final Date initialDocDate) throws RemoteException, MumpsExecuteException {
	// Factor applied to the fixed text field size below, so 1.5 gives 450 by 45 pixels instead of
	// 300 by 30.
	float skalierung = this.evaClient.getFontSizeFactor();
	// The delivered data is read from the same metaInfo keys, with the same trimming and birth
	// date rule, as in initComponents.
	if (patientID < 0) {
	  if (metaInfo.get(24) != null) {
		this.eAbrPatientTitel = metaInfo.get(24).trim();
	  }
	  if (metaInfo.get(25) != null) {
		this.eAbrPatientZusatz = metaInfo.get(25).trim();
	  }
	  if (metaInfo.get(26) != null) {
		this.eAbrPatientVorsatz = metaInfo.get(26).trim();
	  }
	  if (metaInfo.get(13) != null) {
		this.eAbrPatientName = metaInfo.get(13).trim();
	  }
	  if (metaInfo.get(12) != null) {
		this.eAbrPatientVorname = metaInfo.get(12).trim();
	  }
	  if (metaInfo.get(14) != null) {
		final String dateString = metaInfo.get(14);
		if (dateString.length() == 8) {
		  this.eAbrPatientGebDat = dateString.substring(6, 8) + "." + dateString.substring(4, 6) + "." + dateString.substring(0, 4);
		}
	  }
	  if (metaInfo.get(15) != null) {
		this.eAbrPatientGeschlecht = metaInfo.get(15);
	  }
	  if (metaInfo.get(11) != null) {
		this.eAbrPatientVersichertennummer = metaInfo.get(11).trim();
	  }
	  if (metaInfo.get(23) != null) {
		this.eAbrPatientKassenIK = metaInfo.get(23).trim();
	  }
	  if (metaInfo.get(22) != null) {
		this.eAbrPatientVersichertenstatus = metaInfo.get(22).trim();
	  }
	  if (metaInfo.get(16) != null) {
		this.eAbrPatientStrasse = metaInfo.get(16);
	  }
	  if (metaInfo.get(17) != null) {
		this.eAbrPatientHausnummer = metaInfo.get(17);
	  }
	  this.eAbrPatientStrasseNr = (this.eAbrPatientStrasse + " " + this.eAbrPatientHausnummer).trim();
	  if (metaInfo.get(18) != null) {
		this.eAbrPatientPlz = metaInfo.get(18);
	  }
	  if (metaInfo.get(19) != null) {
		this.eAbrPatientOrt = metaInfo.get(19);
	  }
	  this.eAbrPatientPlzOrt = (this.eAbrPatientPlz + " " + this.eAbrPatientOrt).trim();
	  this.patientSearchString = this.eAbrPatientName.split(" ")[0] + " " + this.eAbrPatientVorname.split(" ")[0];
	  if (!eAbrPatientGebDat.isEmpty()) {
		this.patientSearchString += " " + this.eAbrPatientGebDat;
	  }
	  if (!eAbrPatientVersichertennummer.isEmpty()) {
		this.patientSearchString += " " + this.eAbrPatientVersichertennummer;
	  }
	}
	this.docDate = Calendar.getInstance();
	this.docDate.setTime(initialDocDate != null ? initialDocDate : new Date());

	final Color backgroundColor = new Color(245, 245, 245);

	this.patientSearchButton = new JButton("Suchen", Icons.getSmallImageIcon("medical", "Search patient"));
	this.patientSearchButton.setMnemonic(KeyEvent.VK_U);
	this.patientSearchButton.addActionListener(e -> {
	  final PatientSearchDialog psd = new PatientSearchDialog(this.evaClient, this.uci);
	  this.evaPatient = psd.showDialog(this.patientSearchButton, this.evaPatient, this.patientSearchString, !this.patientSearchString.isBlank() ? PatientSearchDialog.SearchOption.NAME : null);
	  try {
		if (this.evaPatient != null && this.hinweisLabel != null) {
		  this.mainPanel.remove(this.hinweisLabel);
		  this.patientSearchString = "";
		}
		setPatientInfo(this.evaPatient);
	  } catch (final RemoteException | MumpsExecuteException ex) {
		this.logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
	  }
	});
	this.newPatientButton = new JButton("Erfassen", Icons.getSmallImageIcon("medical", "Add patient"));
	this.newPatientButton.setMnemonic(KeyEvent.VK_F);
	this.newPatientButton.setVisible(false);
	this.newPatientButton.addActionListener(e -> {
	  try {
		final String cmd = MumpsHelper.buildMumpsCall("W $$addNewPatient^KVCONNEP",//
			this.eAbrPatientTitel, this.eAbrPatientVorname, this.eAbrPatientZusatz, this.eAbrPatientVorsatz, this.eAbrPatientName, this.eAbrPatientGebDat, this.eAbrPatientGeschlecht,
			this.eAbrPatientStrasse, this.eAbrPatientHausnummer, this.eAbrPatientPlz, this.eAbrPatientOrt, this.eAbrPatientVersichertenstatus, this.eAbrPatientVersichertennummer, this.eAbrPatientKassenIK);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		final String result = this.evaConnector.executeCommand(this.uci, cmd);
		if (result.startsWith("-")) {
		  // Datendefekt
		  setCursor(Cursor.getDefaultCursor());
		  showOkDialog(JOptionPane.WARNING_MESSAGE, "Die Patientdaten konnten nicht verarbeitet werden:<br>" + StringEscapeUtils.escapeHtml4(StringUtils.substringAfter(result, ">>")));
		  return;
		}
		this.evaPatient = new EVAPatient(this.evaConnector, this.uci, Long.parseLong(result));
		if (this.evaPatient != null) {
		  this.newPatID = this.evaPatient.getPatientID();
		  this.logger.log(Level.INFO, "Patient PNR " + this.newPatID + " erfasst");
		  if (this.hinweisLabel != null) {
			this.mainPanel.remove(this.hinweisLabel);
			this.patientSearchString = "";
		  }
		}
		setPatientInfo(this.evaPatient);
	  } catch (final RemoteException | MumpsExecuteException | NumberFormatException ex) {
		this.logger.log(Level.WARNING, "Fehler beim Erfassen eines Patienten", ex);
	  } finally {
		setCursor(Cursor.getDefaultCursor());
	  }
	});

	final JLabel titleLabel = new JLabel(this.title);
	final Font labelFont = titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle(), titleLabel.getFont().getSize2D() + 1);
	final FontMetrics fm = titleLabel.getFontMetrics(labelFont);
	titleLabel.setForeground(Color.BLUE.darker());
	titleLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 3));
	titleLabel.setIcon(this.evaArchivIcon);

	this.evaPatientLabel = new JLabel();
	this.evaPatientLabel.setToolTipText("Patientennummer");
	this.evaPatientLabel.setForeground(Color.BLUE.darker());
	this.evaPatientLabel.setFont(labelFont);
	this.evaPatientLabel.setIcon(Icons.getSmallImageIcon("medical", "Patient info"));
	this.evaPatientNameLabel = new JLabel();
	this.evaPatientNameLabel.setFont(labelFont);
	this.evaPatientVornameLabel = new JLabel();
	this.evaPatientVornameLabel.setFont(labelFont);
	this.evaPatientGebDatLabel = new JLabel();
	this.evaPatientGebDatLabel.setFont(labelFont);
	this.evaPatientGebDatLabel.setPreferredSize(new Dimension(fm.stringWidth("00.00.0000 "), this.evaPatientGebDatLabel.getPreferredSize().height));
	this.evaPatientGeschlechtLabel = new JLabel();
	this.evaPatientGeschlechtLabel.setFont(labelFont);
	this.evaPatientGeschlechtLabel.setPreferredSize(new Dimension(fm.stringWidth("unbekannt "), this.evaPatientGeschlechtLabel.getPreferredSize().height));
	this.evaPatientVersichertennummerLabel = new JLabel();
	this.evaPatientVersichertennummerLabel.setFont(labelFont);
	this.evaPatientVersichertennummerLabel.setPreferredSize(new Dimension(fm.stringWidth("X000000000"), this.evaPatientVersichertennummerLabel.getPreferredSize().height));
	this.evaPatientVersichertennummerLabel.setToolTipText("Versichertennummer");
	this.evaPatientStrasseNrLabel = new JLabel();
	this.evaPatientStrasseNrLabel.setFont(labelFont);
	this.evaPatientPlzOrtLabel = new JLabel();
	this.evaPatientPlzOrtLabel.setFont(labelFont);

	final DefaultListModel<File> fileViewListModel = new DefaultListModel<>();
	if (fileList != null) {
	  for (final File file : fileList) {
		fileViewListModel.addElement(file);
	  }
	} else {
	  fileList = Collections.emptyList();
	}
	this.fileViewList = new CheckBoxList(fileViewListModel);
	this.fileViewList.setLayoutOrientation(JList.VERTICAL);
	this.fileViewList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	this.fileViewList.setVisibleRowCount(Math.min(fileList.size(), 5));
	this.fileViewList.setClickInCheckBoxOnly(true);
	this.fileViewList.setCellRenderer(new CommonListCellRenderer() {
	  FileSystemView fsv = FileSystemView.getFileSystemView();
	  int fsvScaledIconSize = 0;

	  @Override
	  public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof File) {
		  final File file = (File) value;
		  setText(file.getName());
		  setToolTipText(file.getAbsolutePath());
		  final Icon systemIcon = this.fsv.getSystemIcon(file);
		  if (this.fsvScaledIconSize == 0 && systemIcon != null) {
			this.fsvScaledIconSize = Icons.getScaledSizeInt(systemIcon.getIconWidth());
		  }
		  if (this.fsvScaledIconSize > 22) {
			setIcon(this.fsv.getSystemIcon(file, this.fsvScaledIconSize, this.fsvScaledIconSize));
		  }
		}
		return this;
	  }
	});
	this.fileViewList.addMouseListener(new MouseAdapter() {
	  @Override
	  public void mouseClicked(final MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && ArchiveDocumentDialog.this.fileViewList.getSelectedValue() != null) {
		  if (e.getPoint().getX() < 30) {
			return;
		  }
		  final File selectedFile = (File) ArchiveDocumentDialog.this.fileViewList.getSelectedValue();
		  EVAClientHelper.showFile(selectedFile.getAbsolutePath(), "EVA Archiv - Datei", ArchiveDocumentDialog.this.logger);
		}
	  }
	});
	this.fileViewList.selectAll();
	final JScrollPane fileViewListScroll = new JScrollPane(this.fileViewList);
	fileViewListScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

	// The same single-hit rule as in initComponents: only exactly one returned ID is taken over as
	// patientID.
	if (patientID < 0 && !this.patientSearchString.isBlank()) {
	  // versuche Patientenidentifikation mit Hilfe der bereitgestellten Name-Vorname-Geburtsdatum-Kombination
	  final List<String> patIdList = this.evaConnector.searchPatient(this.uci, this.patientSearchString, 2);
	  if (patIdList.size() == 1) {
		try {
		  patientID = Long.parseLong(patIdList.get(0));
		} catch (final NumberFormatException e) {
		}
	  }
	}

	// eArztbrief-Patientendaten
	JPanel eAbrPatientInfoPanel = null;
	if (this.dialogContext == DialogContext.EARZTBRIEF) {
	  final JLabel kvnrLabel = new JLabel("Vers.-Nr.:");
	  kvnrLabel.setToolTipText("Versichertennummer");
	  this.eAbrPatientNameLabel = new JLabel(this.eAbrPatientName);
	  this.eAbrPatientNameLabel.setFont(labelFont);
	  this.eAbrPatientVornameLabel = new JLabel(this.eAbrPatientVorname);
	  this.eAbrPatientVornameLabel.setFont(labelFont);
	  this.eAbrPatientGebDatLabel = new JLabel(this.eAbrPatientGebDat);
	  this.eAbrPatientGebDatLabel.setFont(labelFont);
	  this.eAbrPatientGebDatLabel.setPreferredSize(new Dimension(fm.stringWidth("00.00.0000 "), this.eAbrPatientGebDatLabel.getPreferredSize().height));
	  this.eAbrPatientGeschlechtLabel = new JLabel();
	  this.eAbrPatientGeschlechtLabel.setFont(labelFont);
	  this.eAbrPatientGeschlechtLabel.setPreferredSize(new Dimension(fm.stringWidth("unbekannt "), this.eAbrPatientGeschlechtLabel.getPreferredSize().height));
	  switch (this.eAbrPatientGeschlecht) {
		case "M":
		  this.eAbrPatientGeschlechtLabel.setText("männlich");
		  break;
		case "W":
		  this.eAbrPatientGeschlechtLabel.setText("weiblich");
		  break;
		case "U":
		  this.eAbrPatientGeschlechtLabel.setText("unbekannt");
		  break;
		default:
		  this.eAbrPatientGeschlechtLabel.setText("");
		  break;
	  }
	  this.eAbrPatientVersichertennummerLabel = new JLabel(this.eAbrPatientVersichertennummer);
	  this.eAbrPatientVersichertennummerLabel.setFont(labelFont);
	  this.eAbrPatientVersichertennummerLabel.setPreferredSize(new Dimension(fm.stringWidth("X000000000"), this.eAbrPatientVersichertennummerLabel.getPreferredSize().height));
	  this.eAbrPatientStrasseNrLabel = new JLabel(this.eAbrPatientStrasseNr);
	  this.eAbrPatientStrasseNrLabel.setFont(labelFont);
	  this.eAbrPatientPlzOrtLabel = new JLabel(this.eAbrPatientPlzOrt);
	  this.eAbrPatientPlzOrtLabel.setFont(labelFont);
	  eAbrPatientInfoPanel = new JPanel(new MigLayout());
	  eAbrPatientInfoPanel.setBackground(backgroundColor);
	  eAbrPatientInfoPanel.add(new JLabel("Name:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientNameLabel, "span, growx, wrap");
	  eAbrPatientInfoPanel.add(new JLabel("Vorname:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientVornameLabel, "span, growx, wrap");
	  eAbrPatientInfoPanel.add(new JLabel("Geb. am:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientGebDatLabel, "split 4");
	  eAbrPatientInfoPanel.add(new JLabel("Geschlecht:"), "gap para");
	  eAbrPatientInfoPanel.add(this.eAbrPatientGeschlechtLabel, "");
	  eAbrPatientInfoPanel.add(kvnrLabel, "gap para");
	  eAbrPatientInfoPanel.add(this.eAbrPatientVersichertennummerLabel, "span, growx, wrap");
	  eAbrPatientInfoPanel.add(new JLabel("Strasse Nr.:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientStrasseNrLabel, "span, growx, wrap");
	  eAbrPatientInfoPanel.add(new JLabel("PLZ Ort:"));
	  eAbrPatientInfoPanel.add(this.eAbrPatientPlzOrtLabel, "span, growx");
	}

	// Patient loading and hint text follow initComponents, so the search and Erfassen buttons
	// behave the same in this variant.
	if (patientID > -1) {
	  try {
		this.evaPatient = this.evaConnector.getEVAPatient(this.uci, patientID);
	  } catch (final PatientNotExistentException e) {
	  }
	} else {
	  if (this.dialogContext == DialogContext.EARZTBRIEF) {
		// prüfe, ob neu anlegen bei Identifikationsversuch eingeblendet werden kann
		final boolean showNewPatientHint = patientID < 1 && !this.eAbrPatientName.isBlank() && !this.eAbrPatientVorname.isBlank() && !this.eAbrPatientGebDat.isBlank()
			&& !this.eAbrPatientKassenIK.isBlank();
		this.hinweisLabel = StyledLabelBuilder.createStyledLabel("Mit den zum eArztbrief mitgelieferten Patientendaten konnte keine eindeutige Patientenidentifikation erfolgen. Klicken Sie auf {Suchen:b} zum Durchführen einer manuellen Patientenzuordnung."
			+ (showNewPatientHint ? " Klicken Sie auf {Erfassen:b} zum Anlegen einer neuen Patientenakte.@r:4:4:4" : "@r:3:3:3"));
		this.patientSearchString = this.eAbrPatientName.split(" ")[0] + " " + this.eAbrPatientVorname.split(" ")[0];
		if (!eAbrPatientGebDat.isEmpty()) {
		  this.patientSearchString += " " + this.eAbrPatientGebDat;
		}
		if (!eAbrPatientVersichertennummer.isEmpty()) {
		  this.patientSearchString += " " + this.eAbrPatientVersichertennummer;
		}
	  } else {
		this.hinweisLabel = StyledLabelBuilder.createStyledLabel("Es ist kein Patient aufgerufen. Klicken Sie auf {Suchen:b} und führen Sie eine Patientensuche"
			+ (this.patientSearchString.isBlank() ? "" : " mit der Suchinformation {" + StringUtils.replaceEach(this.patientSearchString, new String[] { "{", "}", "(", ")", "#", ":", "," },
				new String[] { "\\{", "\\}", "\\(", "\\)", "\\#", "\\:", "\\," }) + ":b}") + " durch.@r:2:2:4");
	  }
	  this.hinweisLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	  this.hinweisLabel.setFont(labelFont);
	  this.hinweisLabel.setOpaque(true);
	  this.hinweisLabel.setForeground(Color.RED.darker());
	  this.hinweisLabel.setBackground(Color.WHITE);
	  this.hinweisLabel.setPreferredSize(new Dimension(fm.stringWidth("0".repeat(60)), this.hinweisLabel.getPreferredSize().height));
	}

	// Always shown in this variant, to say that the files go to a folder instead of the archive.
	final StyledLabel hinweisLabelNoEvaArchive = StyledLabelBuilder.createStyledLabel("EVA-Archiv ist nicht aktiviert. Bitte wählen Sie einen Ordner, in dem Sie die Dateien archivieren möchten.@r:2:2:3");
    hinweisLabelNoEvaArchive.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	hinweisLabelNoEvaArchive.setFont(labelFont);
	hinweisLabelNoEvaArchive.setOpaque(true);
	hinweisLabelNoEvaArchive.setForeground(Color.RED.darker());
	hinweisLabelNoEvaArchive.setBackground(Color.WHITE);
	hinweisLabelNoEvaArchive.setPreferredSize(new Dimension(fm.stringWidth("0".repeat(60)), hinweisLabelNoEvaArchive.getPreferredSize().height));

	this.fileListLabel = new JLabel("Dateien");
	this.fileListLabel.setForeground(Color.BLUE.darker());
	this.fileListLabel.setFont(labelFont);
	this.fileListLabel.setIcon(Icons.getSmallImageIcon("places", "folder-tar"));
	this.fileListLabel.setDisplayedMnemonic(KeyEvent.VK_D);
	this.fileListLabel.setLabelFor(this.fileViewList);
	this.fileListLabel.setToolTipText("Deselektierte Dateien werden nicht archiviert.");

	// Name des Archiv-Unterordners
	final JTextField subdirNameTextField = new JTextField();
	final Dimension txfDimension = new Dimension((int) (300f * skalierung), (int) (30f * skalierung));
	subdirNameTextField.setPreferredSize(txfDimension);
	final JLabel subdirNameLabel = new JLabel("Name des Archivordners");
	subdirNameLabel.setForeground(Color.BLUE.darker());
	subdirNameLabel.setFont(labelFont);
	subdirNameLabel.setIcon(Icons.getSmallImageIcon("places", "folder-tar"));
	subdirNameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
	subdirNameLabel.setLabelFor(subdirNameTextField);
	subdirNameLabel.setToolTipText("Name des Ordners, in dem die Dateien archiviert werden");

	// Ordner, in dem der Arhiv-Unterordner angelegt wird
	final JTextField dirNameTextField = new JTextField();
	if (this.defaultArchiveDirectoryName != null) {
	  dirNameTextField.setText(this.defaultArchiveDirectoryName);
	}
	// Disabled so the base folder can only come from the chooser or from the stored default, never
	// from typing.
	dirNameTextField.setEnabled(false);
	dirNameTextField.setPreferredSize(txfDimension);
	final JLabel dirNameLabel = new JLabel("Archivordner anlegen im Ordner");
	dirNameLabel.setForeground(Color.BLUE.darker());
	dirNameLabel.setFont(labelFont);
	dirNameLabel.setIcon(Icons.getSmallImageIcon("places", "folder-tar"));
	dirNameLabel.setToolTipText("Ordner, in dem der Ordner mit den Dateien erstellt wird");
    final JButton fileChooserButton = new JButton("Ordner wählen");
    fileChooserButton.setMnemonic(KeyEvent.VK_O);
    // A chosen folder fills the field, and the answer "2" to the follow-up question stores it as
    // the default for the current context. DEMO and EPA store nothing. A write error is reported,
    // but the chosen folder is still used for this run.
    fileChooserButton.addActionListener(e -> {
	  final JFileChooser fileChooser = new JFileChooser();
	  fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	  final int option = fileChooser.showDialog(ArchiveDocumentDialog.this, "Ordner auswählen");
	  if (option == JFileChooser.APPROVE_OPTION) {
		dirNameTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
		final String answer = JnaDialog.getInstance(this.evaClient).showDialog(this, null, this.dialogTitle, this.title, "Wollen Sie dieses Verzeichnis als Standardverzeichnis festlegen?", "2",
			false, null);
		if (answer != null && answer.equals("2")) {
		  try {
			if (this.dialogContext == DialogContext.EARZTBRIEF) {
			  // Quotes in the path are escaped because the path sits inside a quoted string of the
			  // set command.
			  this.evaConnector.executeCommand(this.uci, "S ^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"NO_EVA_ARCHIVE_DIRECTORY\")=\"" + MumpsHelper.escapeQuotationMarks(dirNameTextField.getText())
			    + "\"");
			} else if (this.dialogContext == DialogContext.ENACHRICHT) {
			  this.evaConnector.executeCommand(this.uci, "S ^PRM(\"KVCONNECT\",\"ENR\",\"ARCHIV\",\"NO_EVA_ARCHIVE_DIRECTORY\")=\"" + MumpsHelper.escapeQuotationMarks(dirNameTextField.getText())
				+ "\"");
			}
		  } catch (final RemoteException | MumpsExecuteException ex) {
			showOkDialog(JOptionPane.WARNING_MESSAGE, "Das Standardverzeichnis konte nicht in die Datenbank geschrieben werden.");
			this.logger.log(Level.SEVERE, ex.getMessage(), ex);
		  }
		}
	  }
	});

    final JLabel vsnrLabel = new JLabel("Vers.-Nr.:");
	vsnrLabel.setToolTipText("Versichertennummer");
	final JPanel patientInfoPanel = new JPanel(new MigLayout());
	patientInfoPanel.setBackground(backgroundColor);
	patientInfoPanel.add(new JLabel("Name:"));
	patientInfoPanel.add(this.evaPatientNameLabel, "span, growx, wrap");
	patientInfoPanel.add(new JLabel("Vorname:"));
	patientInfoPanel.add(this.evaPatientVornameLabel, "span, growx, wrap");
	patientInfoPanel.add(new JLabel("Geb. am:"));
	patientInfoPanel.add(this.evaPatientGebDatLabel, "split 4");
	patientInfoPanel.add(new JLabel("Geschlecht:"), "gap para");
	patientInfoPanel.add(this.evaPatientGeschlechtLabel, "");
	patientInfoPanel.add(vsnrLabel, "gap para");
	patientInfoPanel.add(this.evaPatientVersichertennummerLabel, "span, growx, wrap");
	patientInfoPanel.add(new JLabel("Strasse Nr.:"));
	patientInfoPanel.add(this.evaPatientStrasseNrLabel, "span, growx, wrap");
	patientInfoPanel.add(new JLabel("PLZ Ort:"));
	patientInfoPanel.add(this.evaPatientPlzOrtLabel, "span, growx");

	this.mainPanel = new JPanel(new MigLayout());
	this.mainPanel.add(titleLabel, "wrap para");

	if (eAbrPatientInfoPanel != null) {
	  this.eAbrPatientInfoLabel = new JLabel("Patientendaten zum eArztbrief");
	  this.eAbrPatientInfoLabel.setForeground(Color.BLUE.darker());
	  this.eAbrPatientInfoLabel.setFont(labelFont);
	  this.eAbrPatientInfoLabel.setIcon(Icons.getSmallImageIcon("actions", "document-properties"));
	  this.mainPanel.add(this.eAbrPatientInfoLabel);
	  this.mainPanel.add(this.newPatientButton, "gap push, gap right 4, wrap");
	  this.mainPanel.add(eAbrPatientInfoPanel, "span, grow, wrap");
	}
	if (this.hinweisLabel != null) {
	  this.mainPanel.add(this.hinweisLabel, "span, growx, wrap");
	}
	this.mainPanel.add(this.evaPatientLabel);
	this.mainPanel.add(this.patientSearchButton, "gap push, wrap");
	this.mainPanel.add(patientInfoPanel, "span, grow, wrap para");
	this.mainPanel.add(hinweisLabelNoEvaArchive, "span, grow, wrap para");
	this.mainPanel.add(this.fileListLabel, "wrap");
	this.mainPanel.add(fileViewListScroll, "span, grow, wrap para");
	this.mainPanel.add(subdirNameLabel, "wrap");
	this.mainPanel.add(subdirNameTextField, "wrap para");
	this.mainPanel.add(dirNameLabel, "wrap");
	this.mainPanel.add(dirNameTextField);
	this.mainPanel.add(fileChooserButton, "wrap");

	final JButton archiveButton = new JButton("Archivieren", Icons.getSmallImageIcon("actions", "document-save"));
	archiveButton.setMnemonic(KeyEvent.VK_R);
	// Checks the folder name, the base folder and the checked files, in that order. Each failure
	// shows a message and returns with the dialog open.
	archiveButton.addActionListener(e -> {
	  final String subdirName = subdirNameTextField.getText().trim();
	  if (subdirName.isEmpty()) {
		showOkDialog(JOptionPane.ERROR_MESSAGE, "Bitte geben Sie einen Archivordner an, in dem die Dateien abgelegt werden sollen.");
		return;
	  }
	  final String dirName = dirNameTextField.getText().trim();
	  if (dirName.isEmpty()) {
		showOkDialog(JOptionPane.ERROR_MESSAGE, "Bitte geben Sie einen Ordner an, in dem der Ordner mit den Dateien abgelegt werden soll.");
		return;
	  }
	  final List<File> selectedFileList = new LinkedList<>();
	  // getCheckBoxListSelectedValues yields the checked rows, not the highlighted ones.
	  for (final Object o : this.fileViewList.getCheckBoxListSelectedValues()) {
		selectedFileList.add((File) o);
	  }
	  if (selectedFileList.isEmpty()) {
		showOkDialog(JOptionPane.ERROR_MESSAGE, "Es sind keine Dateien zur Archivierung ausgewählt");
		this.fileViewList.requestFocusInWindow();
		return;
	  }
	  final String separator = System.getProperty("file.separator");
	  boolean copyComplete = true;
	  for (final File file : selectedFileList) {
		final String source = file.getAbsolutePath();
		// The target is base, subfolder and file name joined with the platform separator: base B,
		// subfolder S and file x.pdf give B/S/x.pdf with "/". FileUtils.copyFile creates target
		// folders that do not exist yet.
		final String target = dirName + separator + subdirName + separator + file.getName();
		if (new File(target).exists()) {
		  final String answer = JnaDialog.getInstance(this.evaClient).showDialog(parent, null, this.dialogTitle, this.title,
			  "<html>Die Datei " + target + " existiert bereits.<br> Wollen Sie die Datei überschreiben?</html>", "1", true, null);
		  // For an existing target, no answer or "0" stops copying the remaining files, and the
		  // dialog stays open without a result. "1" skips this file. Any other answer overwrites it.
		  if (answer == null || answer.equals("0")) {
			copyComplete = false;
			break;
		  } else if (answer.equals("1")) {
			continue;
		  }
		}
		// An I/O error stops the loop. Files already copied stay in place, and the dialog remains
		// open without a result.
		try {
		  FileUtils.copyFile(new File(source), new File(target));
		} catch (final IOException ex) {
		  showOkDialog(JOptionPane.WARNING_MESSAGE, "<html>Beim Kopieren der Datei<br>" + source + "<br>ist ein Fehler aufgetreten.</html>");
		  this.result = "";
		  copyComplete = false;
		  break;
		}
	  }
	  if (!copyComplete) {
		return;
	  }
	  // Runs only after every checked file was copied or skipped, and deletes all given files,
	  // unchecked ones included.
	  if (this.deleteFiles) {
		for (final File file : fileList) {
		  FileUtils.deleteQuietly(file);
		}
	  }
	  // Remembers the base folder for this dialog instance; it is not written to the server here.
	  this.defaultArchiveDirectoryName = dirName;
	  // The result is "^", the patient ID, "^" and a flag. An existing patient 42 gives "^42^1",
	  // patient 42 created in this dialog gives "^42^0", and no patient gives "^0^0".
	  this.result = "^" + (this.evaPatient != null ? this.evaPatient.getPatientID() : "0") + "^" + (this.evaPatient != null && this.evaPatient.getPatientID() != this.newPatID ? "1" : "0");
	  exit(false);
	});
	archiveButton.addFocusListener(new FocusAdapter() {
	  @Override
	  public void focusGained(final FocusEvent e) {
		ArchiveDocumentDialog.this.rootPane.setDefaultButton(archiveButton);
	  }
	});
	archiveButton.setToolTipText("Hier klicken, um das Dokument zu Archivieren");

	final JButton cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
	cancelButton.setMnemonic(KeyEvent.VK_C);
	cancelButton.addActionListener(e -> exit(false));
	cancelButton.addFocusListener(new FocusAdapter() {
	  @Override
	  public void focusGained(final FocusEvent e) {
		ArchiveDocumentDialog.this.rootPane.setDefaultButton(cancelButton);
		cancelButton.setSelected(true);
	  }

	  @Override
	  public void focusLost(final FocusEvent e) {
		ArchiveDocumentDialog.this.rootPane.setDefaultButton(archiveButton);
	  }
	});

	final ButtonPanel buttonPanel = new ButtonPanel();
	buttonPanel.setButtonOrder("AC");
	buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
	buttonPanel.add(archiveButton, "AFFIRMATIVE");
	buttonPanel.add(cancelButton, "CANCEL");
	final Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
	buttonPanel.setBorder(border);

	setTitle(this.dialogTitle);
	setLayout(new BorderLayout());
	add(this.mainPanel, BorderLayout.CENTER);
	add(buttonPanel, BorderLayout.PAGE_END);
	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	setIconImages(this.evaClient.getIconImages());
	setResizable(false);
	setModal(true);

	setPatientInfo(this.evaPatient);
	pack();
	setLocationRelativeTo(parent != null ? parent : this.evaClient.getMainFrame());

	final Action exitAction = new AbstractAction() {
	  @Override
	  public void actionPerformed(final ActionEvent e) {
		exit(true);
	  }
	};
	setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
	this.rootPane.getActionMap().put("ESC", exitAction);
	addWindowListener(new WindowAdapter() {
	  @Override
	  public void windowClosing(final WindowEvent e) {
		exit(true);
	  }

	  @Override
	  public void windowClosed(final WindowEvent e) {
		JnaDialog.getInstance(ArchiveDocumentDialog.this.evaClient).setVisible(false);
	  }
	});
	// Unlike initComponents, focus is left to Swing when no hint is shown.
	if (this.hinweisLabel != null) {
	  this.patientSearchButton.requestFocusInWindow();
	}
	this.rootPane.setDefaultButton(archiveButton);
  }

  /**
   * With ask set, only the answer "2" from the shared dialog closes; any other answer, or null,
   * keeps the dialog open. Without ask it disposes at once, which ends the modal setVisible call
   * in the show method.
   */
  private void exit(final boolean ask) {
    if (ask) {
	  final String answer = JnaDialog.getInstance(this.evaClient).showDialog(this, null, this.dialogTitle, this.title, "<html>Möchten Sie die Archivierung abbrechen?</html>", "0", false, null);
	  if (!"2".equals(answer)) {
	    return;
	  }
	}
	dispose();
  }

  /**
   *
   * Erzeugt einen Info-Dialog.
   *
   * @param iconType
   *            Icon-Typ z.B. JOptionPane.QUESTION_MESSAGE.
   * @param message
   *            Nachrichtentext.
   */
  private void showOkDialog(final int iconType, final String message) {
	// Wraps the message in HTML and appends a period, so callers pass text without a final period
	// and may use <br>.
	OkDialog.getInstance(this.evaClient).showDialog(this, null, iconType, this.dialogTitle, this.title, "<html>" + message + ".</html>");
  }

  /**
   * Index of the sender whose name equals the given name, ignoring case; -1 if there is none.
   */
  private int indexOfSender(final String name) {
	// Walks the items in display order, so the index returned fits setSelectedIndex on the sorted
	// combo.
	for (int i = 0; i < this.senderComboBox.getItemCount(); i++) {
	  final Sender item = this.senderComboBox.getItemAt(i);
	  if (item != null && item.getName().equalsIgnoreCase(name)) {
		return i;
	  }
	}
	return -1;
  }

  /**
   * Führt Überprüfungen durch und leitet das Hinzufügen eines neuen Absenders ein.
   *
   * @param takeOver
   *            Wird der Name aus den mitgelieferten Absenderdaten übernommen, wird auch ein leerer Name weiterverarbeitet.
   */
  private void addNewSender(final boolean takeOver) {
	final JTextComponent senderComboBoxEditorComponent = (JTextComponent) this.senderComboBox.getEditor().getEditorComponent();
	final String currentSenderName = senderComboBoxEditorComponent.getText();
	// Without a takeover, an empty name or the "no sender" text is ignored, so leaving the field
	// blank never prompts.
	if (!takeOver && (currentSenderName.isEmpty() || currentSenderName.equals("Ohne Absender"))) {
	  return;
	}
	// A known name, in any case, just selects the existing entry.
	if (this.senderSet.contains(currentSenderName.toUpperCase())) {
	  this.senderComboBox.setSelectedIndex(indexOfSender(currentSenderName));
	  return;
	}
	final StringBuilder sb = new StringBuilder(currentSenderName);
	// Long names are shortened for the question. A 30-character name becomes its first 24
	// characters plus an ellipsis, 25 in all.
	if (sb.length() > 25) {
	  sb.setLength(24);
	  sb.append("\u2026");
	}
	final String answer = JnaDialog.getInstance(this.evaClient).showDialog(this.senderComboBox, null, this.dialogTitle, "Neuen Absender erfassen", //
		"<html>Der Absender <b>" + StringEscapeUtils.escapeHtml4(sb.toString()) + "</b> wurde nicht gefunden.<br>" + "Möchten Sie einen neuen Absender erfassen?</html>", "2", false, null);
	// Any answer other than "2" falls back to the "no sender" choice and returns focus to the
	// field.
	if (!"2".equals(answer)) {
	  this.senderComboBox.setSelectedItem("Ohne Absender");
	  this.senderComboBox.requestFocusInWindow();
	  return;
	}
	// ggf. Passwort eingeben
	// Um eine unnötige Passwortabfrage zu vermeiden, wird geprüft, ob überhaupt Passwörter
	// definiert sind
	try {
	  // Reads the sender password node in the client's own environment, not in uci. The keys below
	  // that node serve as the password list. A failed or cancelled entry returns without creating
	  // a sender.
	  if (this.evaConnector != null && this.evaConnector.getEVADirect() != null) {
		if (this.evaConnector.existsSubnode(this.evaClient.getUCI(), "^KZ(\"EA_SENDER\")")) {
		  final List<char[]> passwordList = new LinkedList<>();
		  this.evaConnector.getGlobals(this.evaClient.getUCI(), "KZ", 2, new String[] { "EA_SENDER" }).getGlobalMap().getGlobalMap().entrySet()
			  .forEach(entry -> passwordList.add(entry.getKey().toCharArray()));
		  if (!passwordList.isEmpty()) {
			if (!new PasswordDialog(this.evaClient).showDialog(this.senderComboBox, null, passwordList, "Absenderverwaltung",
				"Die Absenderverwaltung ist mit einem Passwort geschützt", "Bitte geben Sie ein Passwort für die Verwaltung der Absender ein:")) {
			  return;
			}
		  }
		}
	  }
	} catch (final RemoteException | MumpsExecuteException ex) {
	  this.logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
	  OkDialog.getInstance(this.evaClient).showDialog(this.senderComboBox, null, JOptionPane.WARNING_MESSAGE, this.evaClient.getUCI() + " ", "Passwort eingeben", "Es besteht keine Verbindung zum EVA Server");
	  return;
	}
	// Name für den neuen Absender abfragen
	final InputDialog inputDialog = InputDialog.getInstance(this.evaClient);
	inputDialog.getInputField().setText(currentSenderName);
	final String newSenderName = inputDialog.showDialog(this.senderComboBox, null, JOptionPane.ERROR_MESSAGE, this.dialogTitle, "Neuen Absender erfassen",
		"Bitte geben Sie den Namen des neuen Absenders ein:");
	// A name already known, in any case, is refused and the existing entry is selected. A null or
	// empty input falls through to the "no sender" reset at the end.
	if (newSenderName != null && !newSenderName.isEmpty()) {
	  if (this.senderSet.contains(newSenderName.toUpperCase())) {
		showOkDialog(JOptionPane.ERROR_MESSAGE, "Ein Absender mit diesem Namen ist bereits vorhanden");
		this.senderComboBox.setSelectedIndex(indexOfSender(newSenderName));
		return;
	  }
	  // Absender in EVA anlegen
	  try {
		// Carets are removed and quotes escaped before the name goes into the quoted command
		// argument.
		final String param = "\"" + MumpsHelper.escapeQuotationMarks(newSenderName.replace("^", "")) + "\"";
		final String cmd = "D SETNEU^ARCHIV06(" + param + ")";
		final String out = this.evaConnector.executeCommand(this.uci, cmd);
		// A null reply, or one starting with "2", becomes a MumpsExecuteException so the handler
		// below reports it.
		if (out == null || out.startsWith("2")) {
		  throw new MumpsExecuteException("Keine Antwort der Datenbank");
		}
		this.senderMap.reload(false, false);
		// teile dem EVAArchiv-Client mit, dass er seine Absenderliste neu laden soll
		this.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIV^RELOAD_SENDER");
		// Absender in UI und lokalen Listen aktualisieren
		final Sender newSender = this.senderMap.getMap().lastEntry().getValue();
		this.senderModel.addElement(newSender);
		this.senderComboBox.setSelectedItem(newSender);
		this.senderSet.add(newSender.getName().toUpperCase());
		this.docTypeComboBox.requestFocusInWindow();
	  } catch (final RemoteException ex) {
		this.logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
		showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Der neue Absender konnte nicht erfasst werden:<BR>" + ex.getMessage());
	  } catch (final MumpsExecuteException ex) {
		this.logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
		showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Der neue Absender konnte nicht erfasst werden:<BR>" + ex.getMessage());
	  }
	  return;
	}
	this.senderComboBox.setSelectedItem("Ohne Absender");
	this.senderComboBox.requestFocusInWindow();
  }

  /**
   * Fügt dem Oberflächen-Panel Patienteninformationen zu.
   */
  private void setPatientInfo(final EVAPatient patient) throws RemoteException, MumpsExecuteException {
	// All EVA labels go back to blue first so earlier red marks disappear. They are then filled
	// from the patient or blanked. patID follows the patient and is 0 without one.
	final Color blue = Color.BLUE.darker();
	final Color red = Color.RED.darker();
	this.evaPatientNameLabel.setForeground(blue);
	this.evaPatientVornameLabel.setForeground(blue);
	this.evaPatientGebDatLabel.setForeground(blue);
	this.evaPatientGeschlechtLabel.setForeground(blue);
	this.evaPatientVersichertennummerLabel.setForeground(blue);
	this.evaPatientStrasseNrLabel.setForeground(blue);
	this.evaPatientPlzOrtLabel.setForeground(blue);
	if (patient != null) {
	  this.patID = patient.getPatientID();
	  this.evaPatientLabel.setText("Patient " + String.valueOf(this.patID));
	  this.evaPatientNameLabel.setText(patient.getNachname());
	  this.evaPatientVornameLabel.setText(patient.getVorname());
	  this.evaPatientGebDatLabel.setText(patient.getGeburtsdatumAsString());
	  // The EVA side maps five codes, two more than the delivered panel. An EVA patient coded X or
	  // D therefore never matches a delivered sex label.
	  this.evaPatientGeschlechtLabel.setText(switch (patient.getGeschlecht()) {
        case "M" -> "männlich";
        case "W" -> "weiblich";
        case "U" -> "unbekannt";
        case "X" -> "unbestimmt";
        case "D" -> "divers";
        default -> "";
      });
	  this.evaPatientVersichertennummerLabel.setText(patient.getVersichertenNummer());
	  this.evaPatientStrasseNrLabel.setText(patient.getStrasse());
	  this.evaPatientPlzOrtLabel.setText(patient.getOrt());
	} else {
	  this.patID = 0;
	  this.evaPatientLabel.setText("Kein Patient aufgerufen");
	  this.evaPatientNameLabel.setText("");
	  this.evaPatientVornameLabel.setText("");
	  this.evaPatientGebDatLabel.setText("");
	  this.evaPatientGeschlechtLabel.setText("");
	  this.evaPatientVersichertennummerLabel.setText("");
	  this.evaPatientStrasseNrLabel.setText("");
	  this.evaPatientPlzOrtLabel.setText("");
	}
	if (this.dialogContext == DialogContext.EARZTBRIEF) {
	  this.eAbrPatientNameLabel.setForeground(blue);
	  this.eAbrPatientVornameLabel.setForeground(blue);
	  this.eAbrPatientGebDatLabel.setForeground(blue);
	  this.eAbrPatientGeschlechtLabel.setForeground(blue);
	  this.eAbrPatientVersichertennummerLabel.setForeground(blue);
	  this.eAbrPatientStrasseNrLabel.setForeground(blue);
	  this.eAbrPatientPlzOrtLabel.setForeground(blue);
	  // Each delivered value that is set and differs from the shown EVA value turns both labels
	  // red. Birth date and sex are compared as label texts, the other fields as stored values.
	  if (this.evaPatient != null) {
		if (!this.eAbrPatientName.isEmpty() && !this.eAbrPatientName.equals(this.evaPatientNameLabel.getText())) {
		  this.eAbrPatientNameLabel.setForeground(red);
		  this.evaPatientNameLabel.setForeground(red);
		}
		if (!this.eAbrPatientVorname.isEmpty() && !this.eAbrPatientVorname.equals(this.evaPatientVornameLabel.getText())) {
		  this.eAbrPatientVornameLabel.setForeground(red);
		  this.evaPatientVornameLabel.setForeground(red);
		}
		if (!this.eAbrPatientGebDatLabel.getText().isEmpty() && !this.eAbrPatientGebDatLabel.getText().equals(this.evaPatientGebDatLabel.getText())) {
		  this.eAbrPatientGebDatLabel.setForeground(red);
		  this.evaPatientGebDatLabel.setForeground(red);
		}
		if (!this.eAbrPatientGeschlechtLabel.getText().isEmpty() && !this.eAbrPatientGeschlechtLabel.getText().equals(this.evaPatientGeschlechtLabel.getText())) {
		  this.eAbrPatientGeschlechtLabel.setForeground(red);
		  this.evaPatientGeschlechtLabel.setForeground(red);
		}
		if (!this.eAbrPatientVersichertennummer.isEmpty() && !this.eAbrPatientVersichertennummer.equals(this.evaPatientVersichertennummerLabel.getText())) {
		  this.eAbrPatientVersichertennummerLabel.setForeground(red);
		  this.evaPatientVersichertennummerLabel.setForeground(red);
		}
		if (!this.eAbrPatientStrasseNr.isEmpty() && !this.eAbrPatientStrasseNr.equals(this.evaPatientStrasseNrLabel.getText())) {
		  this.eAbrPatientStrasseNrLabel.setForeground(red);
		  this.evaPatientStrasseNrLabel.setForeground(red);
		}
		if (!this.eAbrPatientPlzOrt.isEmpty() && !this.eAbrPatientPlzOrt.equals(this.evaPatientPlzOrtLabel.getText())) {
		  this.eAbrPatientPlzOrtLabel.setForeground(red);
		  this.evaPatientPlzOrtLabel.setForeground(red);
		}
	  }
	  // Erfassen is visible only while no patient above 0 is set and name, first name, birth date
	  // and Kassen-IK were all delivered.
	  this.newPatientButton.setVisible(//
		  this.patID < 1 && !this.eAbrPatientName.isBlank() && !this.eAbrPatientVorname.isBlank() && !this.eAbrPatientGebDat.isBlank() && !this.eAbrPatientKassenIK.isBlank());
	} else if (this.dialogContext == DialogContext.ENACHRICHT) {
      // Message storage needs a patient, so its controls are enabled only for an ID above 0. The
      // null checks cover the case where the section was not built.
      if (this.mailTextAblageCheckBox != null) {
        this.mailTextAblageCheckBox.setEnabled(this.patID > 0);
	  }
	  if (this.textGruppeLabel != null) {
	    this.textGruppeLabel.setEnabled(this.patID > 0);
	  }
      if (this.textGruppenComboBox != null) {
        this.textGruppenComboBox.setEnabled(this.patID > 0);
	  }
	}

	// Packs so the dialog adapts to changed label texts or a removed hint.
	pack();
  }

  /**
   * Führt die Archivierung aus.
   */
  private void archive() throws RemoteException, MumpsExecuteException {
	// Checks run in a fixed order. Each failure shows a message, moves focus to the field
	// concerned and returns with the dialog open.
	if (this.docDate == null) {
	  showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Bitte geben Sie ein Dokumentdatum ein");
	  ((JSpinner.DateEditor) this.docDateSpinner.getEditor()).getTextField().requestFocusInWindow();
	  return;
	}
	if (this.docDate.getTime().after(new Date())) {
	  showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Das Dokumentdatum kann nicht in der Zukunft liegen");
	  ((JSpinner.DateEditor) this.docDateSpinner.getEditor()).getTextField().requestFocusInWindow();
	  return;
	}
	if (this.docDate.getTime().before(new Date(-4070826000000L))) { // 01.01.1841 00:00 MEZ
	  showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Das Dokumentdatum kann nicht vor dem 1.1.1841 liegen");
	  ((JSpinner.DateEditor) this.docDateSpinner.getEditor()).getTextField().requestFocusInWindow();
	  return;
	}
	// Without a patient above 0, eArztbrief is always refused and the archive_only_at_patient
	// preference refuses too. Otherwise the user must answer "2" to archive without a patient.
	if (this.patID < 1) {
	  if (this.dialogContext == DialogContext.EARZTBRIEF) {
		showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Das Archivieren von eArztbriefen ist ausschließlich patientenbezogen möglich");
		this.patientSearchButton.requestFocusInWindow();
		return;
	  }
	  if (this.USER_PREFS_ARCHIV.getBoolean("archive_only_at_patient", false)) {
		showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Das Archivieren ist nur bei einem\naufgerufenen Patienten möglich");
		this.patientSearchButton.requestFocusInWindow();
		return;
	  } else {
		final String answer = JnaDialog.getInstance(this.evaClient).showDialog(this, null, this.dialogTitle, this.title, "<html>Es ist kein Patient aufgerufen.<BR> Möchten Sie trotzdem archivieren?</html>", "0", false,
			null);
		if (!"2".equals(answer)) {
		  this.patientSearchButton.requestFocusInWindow();
		  return;
		}
	  }
	}
	// Collects the checked rows in display order; highlighted but unchecked rows are skipped.
	final List<File> selectedFileList = new LinkedList<>();
	for (final Object o : this.fileViewList.getCheckBoxListSelectedValues()) {
	  selectedFileList.add((File) o);
	}
	if (selectedFileList.isEmpty()) {
	  showOkDialog(JOptionPane.ERROR_MESSAGE, "Es sind keine Dateien zur Archivierung ausgewählt");
	  this.fileViewList.requestFocusInWindow();
	  return;
	}
	// An index of -1 means the typed text matched no entry.
	if (this.senderComboBox.getSelectedIndex() == -1) {
	  showOkDialog(JOptionPane.ERROR_MESSAGE, "Bitte wählen Sie einen Absender");
	  this.senderComboBox.requestFocusInWindow();
	  return;
	}
	if (this.docTypeComboBox.getSelectedIndex() == -1) {
	  showOkDialog(JOptionPane.ERROR_MESSAGE, "Bitte wählen Sie eine Dokumentart");
	  this.docTypeComboBox.requestFocusInWindow();
	  return;
	}
	if (this.archivistsComboBox.getSelectedIndex() == -1) {
	  showOkDialog(JOptionPane.ERROR_MESSAGE, "Bitte wählen Sie ein Dokumentationskürzel");
	  this.archivistsComboBox.requestFocusInWindow();
	  return;
	}
	final Archivist archivist = (Archivist) this.archivistsComboBox.getSelectedItem();
	final String password = archivist.getPassword();
	// A password-protected acronym needs its password unless it is the user's own Kürzel.
	if (!password.isEmpty() && !archivist.getAcronym().equals(this.evaClient.getDokumentationsKuerzel())) {
	  if (!new PasswordDialog(this.evaClient).showDialog(this.archivistsComboBox, null, password.toCharArray(), "Dokumentationskürzel",
		  "Das Dokumentationskürzel ist mit einem Passwort geschützt.", archivist.getAcronym() + "    " + archivist.getName())) {
		return;
	  }
	}
	// With archive_only_at_mainpatient set and a patient that is not a Hauptkarte, archiving stops
	// unless autocall_mainpatient is also set. In that case the patient's Hauptkarte ID replaces
	// patID and evaPatient. An unparsable or unknown Hauptkarte aborts with a message.
	if (this.USER_PREFS_ARCHIV.getBoolean("archive_only_at_mainpatient", false) && this.evaPatient != null && !this.evaPatient.isHauptkarte()) {
	  final Boolean autoCall = this.USER_PREFS_ARCHIV.getBoolean("autocall_mainpatient", false);
	  showOkDialog(JOptionPane.ERROR_MESSAGE, "Archivieren ist nur bei Patientenhauptkarten möglich." + (autoCall ? ".<BR>Es wird die Hauptkarte des Patienten aufgerufen" : ""));
	  if (!autoCall) {
		return;
	  }
	  try {
		try {
		  this.patID = Long.parseLong(this.evaPatient.getHauptkarte());
		  this.evaPatient = this.evaConnector.getEVAPatient(this.uci, this.patID);
		  setPatientInfo(this.evaPatient);
		} catch (final NumberFormatException e) {
		  throw new PatientNotExistentException();
		}
	  } catch (final PatientNotExistentException e) {
		showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Die Hauptkarte zur PNR " + this.patID + " wurde nicht gefunden");
		return;
	  }
	}
	// Ticked and enabled storage needs a text group.
	if (this.mailTextAblageCheckBox != null) {
      if (this.mailTextAblageCheckBox.isEnabled() && this.mailTextAblageCheckBox.isSelected()) {
        if (this.textGruppenComboBox.getSelectedIndex() == -1) {
		  showOkDialog(JOptionPane.ERROR_MESSAGE, "Bitte wählen Sie eine Textgruppe für die Ablage des Nachrichtentextes");
		  this.textGruppenComboBox.requestFocusInWindow();
		  return;
		}
      }
	}

	// Switches the main client to patID here, before the eArztbrief mismatch question and before
	// the worker runs.
	this.evaClient.switchToPatient(this.uci, false, this.patID);
	// Uses the same conditions as the red marks in setPatientInfo. Any mismatch requires the
	// answer "2" to keep the chosen patient.
	if (this.dialogContext == DialogContext.EARZTBRIEF && this.evaPatient != null) {
	  if (!this.eAbrPatientName.isEmpty() && !this.eAbrPatientName.equals(this.evaPatientNameLabel.getText()) //
		  || !this.eAbrPatientVorname.isEmpty() && !this.eAbrPatientVorname.equals(this.evaPatientVornameLabel.getText()) //
		  || !this.eAbrPatientGebDatLabel.getText().isEmpty() && !this.eAbrPatientGebDatLabel.getText().equals(this.evaPatientGebDatLabel.getText()) //
		  || !this.eAbrPatientGeschlechtLabel.getText().isEmpty() && !this.eAbrPatientGeschlechtLabel.getText().equals(this.evaPatientGeschlechtLabel.getText()) //
		  || !this.eAbrPatientVersichertennummer.isEmpty() && !this.eAbrPatientVersichertennummer.equals(this.evaPatientVersichertennummerLabel.getText()) //
		  || !this.eAbrPatientStrasseNr.isEmpty() && !this.eAbrPatientStrasseNr.equals(this.evaPatientStrasseNrLabel.getText()) //
		  || !this.eAbrPatientPlzOrt.isEmpty() && !this.eAbrPatientPlzOrt.equals(this.evaPatientPlzOrtLabel.getText())) {
    	// The confirmation is placed at the screen position of the file label.
    	final Point location = this.fileListLabel.getLocationOnScreen();
      	final String answer = JnaDialog.getInstance(this.evaClient).showDialog(null, location, this.dialogTitle, this.title, "<html><p class=\"d1\"><b>Bitte bestätigen Sie:</b></p>"
			+ "<div class=\"dmsg\">Die zum eArztbrief mitgelieferten Patientendaten stimmen bei den mit <b><font color=#DC143C>rot</font></b><br>"
      	  		+ "gekennzeichneten Daten <b>nicht</b> mit den in EVA hinterlegten Patientendaten<br>"
			+ "überein.<BR>Möchten Sie den eArztbrief trotzdem dem ausgewählten Patienten zuordnen?</div></html>", "0", false, null);
 		if (!"2".equals(answer)) {
 			this.patientSearchButton.requestFocusInWindow();
 			return;
 		}
	  }
	}
	// Storage choice, message text and text group are captured here on the event thread, before
	// the worker starts.
	final boolean mailTextAblage = this.mailTextAblageCheckBox != null && this.mailTextAblageCheckBox.isEnabled() && this.mailTextAblageCheckBox.isSelected();
	final String mailText = this.mailTextArea != null ? this.mailTextArea.getText() : null;
	final String textGruppe = this.textGruppenComboBox != null ? (String) this.textGruppenComboBox.getSelectedItem() : null;
	
	final Sender sender = (Sender) this.senderComboBox.getSelectedItem();
	final DocType docType = (DocType) this.docTypeComboBox.getSelectedItem();
	// The caller treats any reply starting with this value as a cancel. The same value is handed
	// to ProgressDialog.
	final String returnValueOnCancel = "1";
	final SwingWorker<String, Void> worker = new SwingWorker<>() {
	  @Override
	  protected String doInBackground() throws Exception {
		// Progress and status texts are reported as PROGRESS and PUBLISH property changes; done
		// later fires the final value as RESULT.
		firePropertyChange("PROGRESS", null, 1);
		// ermittle Anzahl Seiten für alle Dateien zusammen
		Integer numPages = 0;
		Integer entryId = 0;
		final List<DocumentEntry> entryList = new ArrayList<>(selectedFileList.size());
		final List<File> importFiles = new ArrayList<>(selectedFileList.size());
		// Each file is counted for pages, and a count of 0 aborts with a "2" reply naming the
		// file. Entries are named by running number and upper-cased extension, so a.pdf then b.tif
		// give "1.PDF" and "2.TIF", while numPages sums the counts.
		for (final File importFile : selectedFileList) {
		  if (isCancelled()) {
			cancel(true);
			return returnValueOnCancel;
		  }
		  firePropertyChange("PUBLISH", null, "Bearbeite Datei " + importFile.getName() + " ...");
		  final int numPage = ArchivHelper.getNumPages(importFile.getAbsolutePath(), null, ArchiveDocumentDialog.this.logger);
		  if (numPage == 0) {
			ArchiveDocumentDialog.this.logger.log(Level.WARNING, "Die folgende Datei konnte nicht eingelesen werden:" + importFile.getAbsolutePath());
			return "2 Die folgende Datei konnte nicht eingelesen werden:<BR>" + importFile.getAbsolutePath();
		  }
		  importFiles.add(importFile);
		  entryList.add(new DocumentEntry((++entryId) + "." + FilenameUtils.getExtension(importFile.getName()).toUpperCase(), numPage));
		  numPages = numPages + numPage;
		}
		firePropertyChange("PROGRESS", null, 30);
		firePropertyChange("PUBLISH", null, "Erstelle Archivdatei ... ");
		// All checked files are combined into one archive file; null means this step failed.
		final File archiveFile = ArchivHelper.makeArchiveFile(importFiles, ArchiveDocumentDialog.this.evaClient.getPathToEvaextEio(), Integer.toString(ArchiveDocumentDialog.this.evaClient.getEIO()),
			ArchiveDocumentDialog.this.logger);
		if (archiveFile == null) {
		  return "2 Die Archivdatei konnte nicht erstellt werden";
		}
		firePropertyChange("PROGRESS", null, 50);
		String readDate = "";
		String reader = "";
		// Types without read confirmation are always marked read by the archivist; others only
		// when Gelesen is ticked, and otherwise read date and reader stay empty. If the server
		// time cannot be fetched, the local time converted by Misc.dateTo$h is used instead.
		if (!docType.hasReadConfirmation() || ArchiveDocumentDialog.this.isReadCheckBox.isSelected()) {
		  reader = archivist.getAcronym();
		  try {
			readDate = ArchiveDocumentDialog.this.evaConnector.getHorolog("EVA");
		  } catch (final RemoteException | MumpsExecuteException ex) {
			readDate = Misc.dateTo$h(new Date(), false);
			ArchiveDocumentDialog.this.logger.log(Level.WARNING, ex.getMessage());
		  }
		}
		// Dokument in Datenbank anlegen
		final Document document = new Document(//
			Integer.valueOf(-1), ArchiveDocumentDialog.this.uci, Long.toString(ArchiveDocumentDialog.this.patID), Integer.valueOf(0), docType.getDBIndex(), MumpsHelper.getHorolog(ArchiveDocumentDialog.this.docDate), sender.getDBIndex(),
			"", archiveFile.getName(), numPages, "",
			StringUtils.substring(ArchiveDocumentDialog.this.descriptionArea.getText().replace("^", "").replace("\r\n", "\n").replace("\r", "\n").replace("\n", " ").replaceAll("\\p{Cntrl}", "").trim(), 0, 1000),
			entryList, archivist.getAcronym(), ArchiveDocumentDialog.this.evaPatient != null ? ArchiveDocumentDialog.this.evaPatient.getBetreuer() : "", readDate, reader, "", "", "", "");
		// The description has carets removed, line breaks turned into spaces and control
		// characters dropped, and is cut to 1000 characters, so "a\r\nb^c" becomes "a bc". The
		// whole document string is quote-escaped inside the command.
		String cmd = "D SETEJC^ARCHIV07(\"" + MumpsHelper.escapeQuotationMarks(document.toString()) + "\")";
		try {
		  if (isCancelled()) {
	    	cancel(true);
	    	return returnValueOnCancel;
	      }
	      firePropertyChange("PUBLISH", null, "Archiviere Dokument... ");
		  final String status = ArchiveDocumentDialog.this.evaConnector.executeCommand(ArchiveDocumentDialog.this.uci, cmd);
	      // A reply starting with "0" counts as stored; only then is the message text saved and
	      // are listeners notified. Any other reply is returned unchanged for the caller to judge.
	      if (status.startsWith("0")) {
			if (mailTextAblage && mailText != null && textGruppe != null) {
				// The message text passes through a temporary node keyed by a fresh ID. It is
				// written capped at 1,000,000 characters, with "$&" replaced by "$". The save
				// routine then reads it for patient, date, acronym and group, and the same command
				// removes the node.
				final String id = ArchiveDocumentDialog.this.evaConnector.executeCommand(ArchiveDocumentDialog.this.uci, "W $$GETID^UTIL2()");
				if (id.isBlank()) {
					return "2 Fehler beim Aufruf einer Datenbankfunktion";
				}
				ArchiveDocumentDialog.this.evaConnector.setValue(ArchiveDocumentDialog.this.uci, new Globals("K200", new String[] {id}), StringUtils.replaceEach(StringUtils.substring(mailText, 0, 1000000), new String[] {"$&"}, new String[] {"$"}), true);
				cmd = "D saveEntry^SCHLSAVE(" + ArchiveDocumentDialog.this.patID + ",\"" + MumpsHelper.getHorolog(ArchiveDocumentDialog.this.docDate) + "\",\"" + MumpsHelper.escapeQuotationMarks(archivist.getAcronym()) + "\",\"" + textGruppe + "\",$$GETVAL^UTIL1(\"^K200(\"\"" + id + "\"\")\"),1) K ^K200(\"" + id + "\")";
				ArchiveDocumentDialog.this.evaConnector.executeCommand(ArchiveDocumentDialog.this.uci, cmd);
				ArchiveDocumentDialog.this.evaConnector.setValue(ArchiveDocumentDialog.this.uci, "^XKO(\"\"K\"\"," + ArchiveDocumentDialog.this.evaClient.getEIO() + ",\"\"XKOPF_" + ArchiveDocumentDialog.this.evaClient.getEvaRandomID() + "\"\")", "\"\"" + ArchiveDocumentDialog.this.evaClient.getEvaRandomID() + "\"\")", false);
			}
			// teile allen EVAClient-Instanzen mit, dass sich die Anzahl der Archiveinträge eines Patienten geändert hat
			ArchiveDocumentDialog.this.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT ARCHIV UPDATE " + ArchiveDocumentDialog.this.uci + " " + ArchiveDocumentDialog.this.patID);
			// teile allen EVAArchiv-Instanzen mit, dass sich die Anzahl der Archiveinträge eines Patienten geändert hat
			ArchiveDocumentDialog.this.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIVU^" + ArchiveDocumentDialog.this.uci + "^" + ArchiveDocumentDialog.this.patID);
		  }
		  return status;
		} catch (MumpsExecuteException | RemoteException e) {
		  ArchiveDocumentDialog.this.logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbankfunktion " + cmd, e);
		  return "2 Fehler beim Aufruf einer Datenbankfunktion";
		} finally {
		  // Runs on every exit from the try block. The temporary archive file is deleted, or
		  // marked for deletion at exit if that fails, and progress reaches 100.
		  if (archiveFile.exists() && !archiveFile.delete()) {
			archiveFile.deleteOnExit();
		  }
		  firePropertyChange("PROGRESS", null, 100);
		}
	  }

	  @Override
	  protected void done() {
		// Strips CRLF from the reply. Cancellation, interruption or an exception leave the value
		// null, and RESULT is fired in every case.
		String retVal = null;
		try {
		  retVal = get();
		  if (retVal != null) {
			retVal = retVal.replaceAll("\r\n", "");
		  }
		} catch (final InterruptedException | CancellationException e) {
		  ArchiveDocumentDialog.this.logger.log(Level.INFO, "Abbruch");
		} catch (final ExecutionException e) {
		  ArchiveDocumentDialog.this.logger.log(Level.WARNING, "Fehler", e);
		} finally {
		  firePropertyChange("RESULT", null, retVal);
		}
	  }
	};
	// The return value of showDialog is taken as the worker's reply.
	final ProgressDialog archiveDialog = new ProgressDialog(this.evaClient, worker, this, null, true, returnValueOnCancel, true, this.dialogTitle, this.title, "Das Dokument wird archiviert...");
	final String retVal = (String) archiveDialog.showDialog();
	// Null, empty and "2..." replies are failures. A reply starting with the cancel value closes
	// without a result. Anything else is success: files are deleted when requested, and result
	// becomes acronym, patID and flag, e.g. "AB^42^1", "AB^42^0" for a patient created here, or
	// "AB^0^0" without a patient.
	if (retVal != null && !retVal.isEmpty() && !retVal.startsWith("2")) {
	  if (retVal.startsWith(returnValueOnCancel)) {
		exit(false);
	  } else {
		if (this.deleteFiles) {
		  for (final File file : this.fileList) {
			FileUtils.deleteQuietly(file);
		  }
		}
		this.result = archivist.getAcronym() + "^" + this.patID + "^" + (this.patID > 0 && this.patID != this.newPatID ? "1" : "0");
		exit(false);
	  }
	} else {
	  // A reply "2 text" shows "text" after a line break. Replies of two characters or fewer add
	  // nothing to the message.
	  showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Das Dokument konnte nicht archiviert werden." + (retVal != null && retVal.length() > 2 ? "<BR>" + retVal.substring(2) : ""));
	}
  }
}
