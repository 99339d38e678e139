/*
 * Collects the context for one mail session and decides whether the mail dialog may open. The
 * constructor stores the caller's values, then loads the mail settings, the form stamps and the
 * text-module passwords through the connector; isInit is true only if all three loads succeed.
 * showDialog() checks isInit and isAllowed, may show the privacy warning, and hands this object to
 * MailDialog. MailDialog can read the loaded data through the getters and write signature,
 * attachments, ZIP password and mass-mail data back through the setters.
 */
package welvedor;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import gui.FormStampDialog;
import gui.MailDialog;
import gui.PrivacyWarningDialog;

import java.awt.Window;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileSystemView;

import net.lingala.zip4j.model.enums.EncryptionMethod;

import util.MailIcons;
import util.Result;

public class WelveDor
{
	// ------------------------------------------------
	// Eigenschaften
	// ------------------------------------------------
	
	public static final Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/WelveDor");
	public static final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
	/**
	 * showDialog() skips the privacy warning when patientNumber equals this value; it is static
	 * and not final, so assigning it affects every instance.
	 */
	public static int ABASOFT_PATIENT = -1;
	
	/**
	 * Betriebsart des Mail-Dialogs für den Massenversand; ohne gesetzte Betriebsart (null) ist es
	 * die Mail an den Patienten.
	 */
	public enum MailMode
	{
		/** Mail-Teil eines Massenversand-Jobs einrichten ({@link #getMassMailConfigResult()}) */
		MASS_CONFIG,
		/** Mail-Teil eines Massenversand-Jobs ansehen ({@link #setMassMailViewData(MassMailViewData)}) */
		MASS_VIEW
	}
	
	private final Window parent;
	private final double fontSize;
	private final EVAConnector evaConnector;
	private final String uci;
	private final Logger logger;
	private final int screenNumber;
	private final String callContext;
	private final int patientNumber;
	private final LinkedList<IndexSection> indexSections;
	private final File evaArchivDir;
	private final String documentationAbbreviation;
	private final boolean isStartFromEVAClient;
	private final String exportedFrom;
	/**
	 * Filled by loadFormStamps() and keyed by the parsed stamp number; it stays empty if loading
	 * fails or the reply holds no complete stamp.
	 */
	private final HashMap<Integer, FormStampDialog.FormStamp> formStamps = new HashMap<>();
	/**
	 * Lines of the default stamp text; null when no default stamp is found, until setSignature()
	 * sets one.
	 */
	private String[] signature;
	private final ExternalAttachmentHandler externalAttachmentHandler;
	private LinkedList<File> manualAttachment = new LinkedList<>();
	private String zipPassword;
	/**
	 * Stays AES unless the stored setting starts with ZipCrypto; see loadSettings().
	 */
	private EncryptionMethod zipEncryptionMethod = EncryptionMethod.AES;
	
	private final boolean isInit;
	private boolean isAllowed;
	private boolean isShowPrivacyWarning;
	private final ArrayList<String> textModulePasswords = new ArrayList<>();
	private boolean isCopyAttachmentIntoTempDir;
	private boolean isRecordMail;
	private boolean isArchiveLicensed;
	/** Ausgangsverzeichnis für Anhänge **/
	private String defaultAttachmentPath;
	/**
	 * NOT_SET until showDialog() runs; afterwards it holds the same value showDialog() returned.
	 */
	private Result result = Result.NOT_SET;
	private MailMode mailMode;
	private String massMailAttachmentPlaceholder = "";
	private MassMailConfigResult massMailConfigResult;
	private MassMailViewData massMailViewData;

	// ------------------------------------------------
	// Konstruktoren
	// ------------------------------------------------
	
	public WelveDor(Window parent, double fontSize, EVAConnector evaConnector, String uci, Logger logger, int screenNumber, String callContext, int patientNumber, LinkedList<IndexSection> indexSections, File evaArchivDir, String documentationAbbreviation, boolean isStartFromEVAClient)
	{
		// Passes a null handler, so getExternalAttachmentHandler() returns null for objects built
		// this way.
		this(parent, fontSize, evaConnector, uci, logger, screenNumber, callContext, patientNumber, indexSections, evaArchivDir, documentationAbbreviation, isStartFromEVAClient, null);
	}
	
	public WelveDor(Window parent, double fontSize, EVAConnector evaConnector, String uci, Logger logger, int screenNumber, String callContext, int patientNumber, LinkedList<IndexSection> indexSections, File evaArchivDir, String documentationAbbreviation, boolean isStartFromEVAClient, ExternalAttachmentHandler externalAttachmentHandler)
	{
		// Parameter übergeben
		this.parent = parent;
		this.fontSize = fontSize;
		this.evaConnector = evaConnector;
		this.uci = uci;
		this.logger = logger;
		this.screenNumber = screenNumber;
		this.callContext = callContext;
		this.patientNumber = patientNumber;
		this.indexSections = indexSections;
		this.evaArchivDir = evaArchivDir;
		// A null abbreviation is stored as an empty string, so the getter never returns null.
		this.documentationAbbreviation = documentationAbbreviation != null ? documentationAbbreviation : "";
		this.isStartFromEVAClient = isStartFromEVAClient;
		this.externalAttachmentHandler = externalAttachmentHandler;

		// A non-null archive directory selects the archive variant of the origin label. In the
		// init step below, && short-circuits: if the settings fail, stamps and passwords are never
		// requested, the map and list stay empty, and showDialog() refuses to start.
		exportedFrom = evaArchivDir != null ? "EVA Archiv" : "EVA";
		
		// Settings, Formularstempel und Textmodulpassworter aus EVA laden
		isInit = loadSettings() && loadFormStamps() && loadTextModulePasswords();
	}
	
	// ------------------------------------------------
	// EVA Einstellungen, Formularstempel und Textmodulpassworter laden
	// ------------------------------------------------
	
	/**
	 * Einstellungen zur EVA-Mail Funktion aus EVA übernehmen.
	 * @return Konnten die Einstellungen erfolgreich aus EVA geladen werden?
	 */
	private boolean loadSettings()
	{
		String allowed;
		String dataPrivacyWarning;
		
		try
		{
			// Both replies are wrapped in hyphens so that each hyphen-separated entry can be
			// matched whole, the first and last included. Example: a stored value 3-12 becomes
			// -3-12-, which contains -12- for screen 12 but not -2- for screen 2.
			allowed = "-" + evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Funktion aktiviert\"))") + "-";
			dataPrivacyWarning = "-" + evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Datenschutzwarnung deaktiviert\"))") + "-";
			// Any reply starting with ZipCrypto selects ZIP_STANDARD; every other reply, including
			// an empty one, keeps AES.
			zipEncryptionMethod = evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"ZIP-Verschlüsselung\"))").startsWith("ZipCrypto") ? EncryptionMethod.ZIP_STANDARD : EncryptionMethod.AES;
			// Only the exact reply X enables copying; a blank or any other text disables it.
			isCopyAttachmentIntoTempDir = evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Anhang nach TEMP kopieren\"))").equals("X");
			isRecordMail = !evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Textgruppe Ablage\"))").trim().isEmpty();
			// The command writes both license checks back to back, so a reply such as 01 or 10
			// contains 1 and counts as licensed if either license is active.
			isArchiveLicensed = evaConnector.executeCommand(uci, "W $$isLicenseActive^LIZVER(\"Archiv Programm\"),$$isLicenseActive^LIZVER(\"Archiv-Program mit Dicom-Erweiterung\")").contains("1");
		}
		catch(MumpsExecuteException | RemoteException ex)
		{
			// Fields assigned before the failing command keep their new values, but the false
			// return still makes isInit false.
			logger.log(Level.SEVERE, "EVA-Mail-Einstellungen konnten nicht abgerufen werden", ex);
			return false;
		}
		
		// An entry of * enables mail on every screen; otherwise this screen's number must appear
		// as its own entry.
		isAllowed = allowed.contains("-" + screenNumber + "-") || allowed.contains("-*-");
		// The same matching, inverted: the warning shows unless this screen or * is listed.
		isShowPrivacyWarning = !dataPrivacyWarning.contains("-" + screenNumber + "-") && !dataPrivacyWarning.contains("-*-");
		// null when no directory has been saved yet.
		defaultAttachmentPath = preferences.get("default_mail_attachment_path", null);
		
		return true;
	}
	
	/**
	 * Formularstempel aus EVA übernehmen.
	 * @return Konnten die Formularstemple erfolgreich aus EVA geladen werden?
	 */
	private boolean loadFormStamps()
	{
		String stampString;
		String defaultStamp;
		
		try
		{
			stampString = evaConnector.executeCommand(uci, "W $$GetFormStamps^ARCHIV17()");
			defaultStamp = evaConnector.executeCommand(uci, "W $$GetDefaultFormStamp^ARCHIV17()");
		}
		catch(MumpsExecuteException | RemoteException ex)
		{
			logger.log(Level.SEVERE, "Abruf der Fomularstempel fehlgeschlagen", ex);
			return false;
		}
		
		// The reply is a flat list split on $&, with six fields per stamp in the order the setters
		// below take them.
		String[] stampsArray = stampString.split("\\$\\&");
		FormStampDialog.FormStamp stamp;
		
		// The condition i + 5 < length admits only complete groups. With 13 parts, stamps start at
		// 0 and 6, and the single part at index 12 is dropped.
		for(int i = 0; i + 5 < stampsArray.length; i += 6)
		{
			stamp = new FormStampDialog.FormStamp();
			stamp.setNumber(stampsArray[i]);
			stamp.setName(stampsArray[i + 1]);
			stamp.setBsnr(stampsArray[i + 2]);
			stamp.setLanrText(stampsArray[i + 3]);
			stamp.setLanrs(stampsArray[i + 4].split("\\$%"));
			// $% separates the values in the fifth field and the lines of the stamp text in the
			// sixth.
			stamp.setText(stampsArray[i + 5].replace("$%", "\n"));
			
			// A number that does not parse throws NumberFormatException out of the constructor; a
			// repeated number keeps the later stamp.
			formStamps.put(Integer.parseInt(stamp.getNumber()), stamp);
		}
		
		// Standardstempel setzen
		int defaultStampNo = defaultStamp.matches("\\d{1,2}") ? Integer.parseInt(defaultStamp) : -1;
		
		// Only a reply of one or two digits counts; anything else becomes -1, so signature stays
		// null unless a stamp has that key. The regex then strips everything up to the last line
		// break before the first text, plus all trailing blank lines: "\n \nLine A\nLine B\n\n"
		// yields the two lines Line A and Line B.
		if(formStamps.containsKey(defaultStampNo))
			// Leerzeilen am Anfang und Ende des Stempeltexts entfernen
			signature = formStamps.get(defaultStampNo).getText().replaceAll("^\\s*\n|\n\\s*$", "").split("\n");

		return true;
	}
	
	/**
	 * Passwörter für Textmodule aus EVA übernehmen
	 * @return Konnten die Passwörter für Textmodule erfolgreich aus EVA geladen werden?
	 */
	private boolean loadTextModulePasswords()
	{
		try
		{
			String passwords = evaConnector.executeCommand(uci, "W $$GetTextModulePasswords^ARCHIV17");
			
			// Clearing first makes a repeated call replace the list rather than append to it.
			textModulePasswords.clear();
			// Splits on the single character with code 0x17.
			textModulePasswords.addAll(Arrays.asList(passwords.split("" + (char) 0x17)));
			// remove("") drops only the first empty entry. That covers an empty reply, which split
			// turns into one empty string, and leaves the list empty.
			textModulePasswords.remove("");
			
			return true;
		}
		catch(MumpsExecuteException | RemoteException ex)
		{
			logger.log(Level.SEVERE, "Passworter der EVA-Mail-Textbausteine konnten nicht abgerufen werden", ex);
			return false;
		}
	}
	
	// ------------------------------------------------
	// Run
	// ------------------------------------------------
	
	/**
	 * EVA-Mail starten bzw. Datenschutzwarnung anzeigen
	 * @return Result {@link util.Result}
	 */
	public Result showDialog()
	{
		// The checks run in this order: loading, then the per-screen switch, then the optional
		// warning; the first one that fails decides the result.
		if(isInit)
		{
			if(isAllowed)
			{
				logger.log(Level.FINE, "EVA-Mail gestartet");
				
				// Set before PrivacyWarningDialog is built, since that dialog loads its icons
				// through MailIcons.
				MailIcons.setFontSizeFactor(fontSize);
				MailIcons.setLogger(logger);
				
				if(isShowPrivacyWarning && patientNumber != ABASOFT_PATIENT)
				{
					logger.log(Level.FINE, "EVA-Mail: Zeige Datenschutzwarnung an");

					// The constructor blocks until the modal warning closes. False means it was
					// cancelled or closed, and the mail dialog is then never opened.
					if(!new PrivacyWarningDialog(parent).getResult())
						return result = Result.CANCELLED;
				}
				
				logger.log(Level.FINE, "EVA-Mail: Starte EVA-Mail-Dialog");
				// MailDialog receives this object itself; its result is stored in the field before
				// being returned.
				return result = (new MailDialog(this)).getResult();
			}
			else
			{
				logger.log(Level.WARNING, "EVA-Mail ist für Arbeitsplatz " + screenNumber + " nicht aktiv");
				return result = Result.FAILURE;
			}
		}
		else
		{
			logger.log(Level.WARNING, "EVA-Mail wird nicht gestartet");
			return result = Result.FAILURE;
		}
	}
	
	// ------------------------------------------------
	// Getter
	// ------------------------------------------------
	
	public Window getParent()
	{
		return parent;
	}
	
	public double getFontSize()
	{
		return fontSize;
	}
	
	public EVAConnector getEVAConnector() 
	{
		return evaConnector;
	}
	
	public String getUCI()
	{
		return uci;
	}
	
	public Logger getLogger()
	{
		return logger;
	}
	
	public int getScreenNumber()
	{
		return screenNumber;
	}
	
	public String getCallContext()
	{
		return callContext;
	}
	
	public int getPatientNumber()
	{
		return patientNumber;
	}
	
	public List<IndexSection> getIndexSections()
	{
		return indexSections;
	}
	
	public File getEVAArchivDir()
	{
		return evaArchivDir;
	}
	
	public String getDocumentationAbbreviation()
	{
		return documentationAbbreviation;
	}
	
	public String getExportedFrom()
	{
		return exportedFrom;
	}

	/**
	 * Returns the live map, so changes made by a caller change this object's stamps.
	 */
	public HashMap<Integer, FormStampDialog.FormStamp> getFormStamps()
	{
		return formStamps;
	}
	
	public String[] getSignature()
	{
		return signature;
	}
	
	public void setSignature(String[] signature)
	{
		this.signature = signature;
	}
	
	public ArrayList<String> getTextModulePasswords()
	{
		// Returns the live list, so changes made by a caller change this object's passwords.
		return textModulePasswords;
	}
	
	public ExternalAttachmentHandler getExternalAttachmentHandler()
	{
		return externalAttachmentHandler;
	}

	public boolean isCopyAttachmentIntoTempDir()
	{
		return isCopyAttachmentIntoTempDir;
	}
	
	public boolean isRecordMail()
	{
		return isRecordMail;
	}
	
	public boolean isArchiveLicensed()
	{
		return isArchiveLicensed;
	}
	
	public boolean isStartFromEVAClient()
	{
		return isStartFromEVAClient;
	}
	
	public LinkedList<File> getManualAttachment()
	{
		return manualAttachment;
	}
	
	public void setManualAttachment(LinkedList<File> manualAttachment)
	{
		this.manualAttachment = manualAttachment;
	}
	
	public String getZIPPassword()
	{
		return zipPassword;
	}
	
	public void setZIPPassword(String zipPassword)
	{
		this.zipPassword = zipPassword;
	}
	
	public EncryptionMethod getZIPEncryptionMethod()
	{
		return zipEncryptionMethod;
	}

	public boolean isAllowed()
	{
		return isAllowed;
	}

	public String getDefaultAttachmentPath()
	{
		return defaultAttachmentPath;
	}
	
	public void setDefaultAttachmentPath(String defaultAttachmentPath)
	{
		this.defaultAttachmentPath = defaultAttachmentPath;
		// Writes through to the shared preferences node, so later instances start from this
		// directory; Preferences.put throws NullPointerException for a null value.
		preferences.put("default_mail_attachment_path", defaultAttachmentPath);
	}
	
	public Result getResult()
	{
		return result;
	}
	
	public MailMode getMailMode()
	{
		return mailMode;
	}
	
	public void setMailMode(MailMode mailMode)
	{
		this.mailMode = mailMode;
	}
	
	/**
	 * Text, der im Massenversand für die patientenbezogenen Anhänge steht
	 */
	public String getMassMailAttachmentPlaceholder()
	{
		return massMailAttachmentPlaceholder;
	}
	
	public void setMassMailAttachmentPlaceholder(String massMailAttachmentPlaceholder)
	{
		// null is stored as an empty string, so the getter never returns null.
		this.massMailAttachmentPlaceholder = massMailAttachmentPlaceholder != null ? massMailAttachmentPlaceholder : "";
	}
	
	/**
	 * Eingaben des Dialogs im Modus MASS_CONFIG; null, solange nichts übernommen wurde.
	 */
	public MassMailConfigResult getMassMailConfigResult()
	{
		return massMailConfigResult;
	}
	
	public void setMassMailConfigResult(MassMailConfigResult massMailConfigResult)
	{
		this.massMailConfigResult = massMailConfigResult;
	}
	
	public MassMailViewData getMassMailViewData()
	{
		return massMailViewData;
	}
	
	public void setMassMailViewData(MassMailViewData massMailViewData)
	{
		this.massMailViewData = massMailViewData;
	}
}
