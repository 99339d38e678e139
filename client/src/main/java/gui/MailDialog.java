/*
 * A modal EVA-Mail dialog with three modes, taken from WelveDor.getMailMode. null is a single mail
 * to the patient; MASS_CONFIG sets up the mail part of a mass-mail job; MASS_VIEW shows an
 * existing job read-only. The constructor runs initComponents (layout and listeners by mode), then
 * loadData (accounts, patient address, signature and attachments, or the stored job data), then
 * blocks in setVisible. apply validates the input. It then either stores a MassMailConfigResult or
 * sends on a SwingWorker through the static sendMail, which zips if asked, sends over SMTP and
 * records the mail in the patient's file. getResult is SUCCESS only after one of those completes.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;

import util.HtmlTemplateRenderer;
import util.MailIcons;
import util.Misc;
import util.Result;
import util.SMTPMailSender;
import welvedor.ExternalAttachmentHandler;
import welvedor.IndexSection;
import welvedor.MassMailConfigResult;
import welvedor.MassMailViewData;
import welvedor.MassMailZIPMode;
import welvedor.WelveDor;

/**
 * Der EVA-Mail-Dialog: eine Mail an den Patienten mit den Dokumenten der Indexabschnitte, eigenen
 * Dateien und Anhängen aus dem Archiv, den Labordaten und dem Medikationsplan
 * ({@link ExternalAttachmentHandler}) verfassen und über das gewählte E-Mail-Konto (SMTP) senden;
 * die Anhänge auf Wunsch als verschlüsselte ZIP-Datei (Verfahren nach der EVA-Einstellung), der
 * Versand wird in der Textgruppe "Textgruppe Ablage" der Kartei vermerkt.
 * Im Massenversand ({@link WelveDor.MailMode}) richtet er den Mail-Teil eines Jobs ein oder zeigt ihn.
 * Der Dialog ist modal und blockiert im Konstruktor.
 */
public class MailDialog extends JDialog
{
	// ------------------------------------------------
	// Eigenschaften
	// ------------------------------------------------
	
	static final String ZIP_FILE_NAME = "Praxisdokumente.zip";
	/**
	 * The position in this array is the salutation index that a mass-mail job stores: 0 means no
	 * salutation and 1 means taken from the master data. Reordering it changes the meaning of
	 * stored jobs.
	 */
	private static final String[] SALUTATIONS = {"Keine Anrede", "Aus Stammdaten", "Sehr geehrte/geehrter Frau/Herr [Nachname],", "Hallo Frau/Herr [Nachname],", "Liebe/Lieber Frau/Herr [Nachname],"};
	
	private final WelveDor welveDor;
	private final WelveDor.MailMode mailMode;
	
	/**
	 * Every entry is an Account; apply casts the selected item back to one.
	 */
	private final JComboBox<Account> cbSender = new JComboBox<>();
	private final JTextField tfRecipient = new JTextField(40);
	private final JTextField tfSubject = new JTextField(40);
	private final JComboBox<String> cbSalutation = new JComboBox<>(SALUTATIONS);
	private final JTextArea taText = new JTextArea(14, 60);
	private final JLabel lbHtmlTemplate = new JLabel();
	private final JButton btHtmlTemplate = new JButton("HTML-Vorlage...", MailIcons.getSmallImageIcon("actions", "document-open-folder"));
	/**
	 * Holds Attachment objects for real files and a plain String for the mass-mail placeholder.
	 * Only Attachment entries are sent, removed or passed on as files.
	 */
	private final DefaultListModel<Object> attachmentModel = new DefaultListModel<>();
	private final JList<Object> lsAttachments = new JList<>(attachmentModel);
	private final JButton btAddFile = new JButton("Datei...", MailIcons.getSmallImageIcon("actions", "list-add"));
	private final JButton btArchive = new JButton("Archiv...", MailIcons.getSmallImageIcon("actions", "document-open-data"));
	private final JButton btLaboratory = new JButton("Labor...", MailIcons.getSmallImageIcon("actions", "view-list-details"));
	private final JButton btMedicationPlan = new JButton("Medikationsplan", MailIcons.getSmallImageIcon("actions", "document-new"));
	private final JButton btRemove = new JButton("Entfernen", MailIcons.getSmallImageIcon("actions", "list-remove"));
	private final JCheckBox chZIP = new JCheckBox("Anhänge als verschlüsselte ZIP-Datei, Passwort:");
	private final JComboBox<String> cbZIPPassword = new JComboBox<>();
	private final JComboBox<MassMailZIPMode> cbZIPMode = new JComboBox<>(MassMailZIPMode.values());
	private final JButton btStamp = new JButton("Stempel...", MailIcons.getSmallImageIcon("actions", "document-sign"));
	private final JButton btOk = new JButton("Senden", MailIcons.getSmallImageIcon("actions", "mail-send"));
	private final JButton btCancel = new JButton("Abbrechen", MailIcons.getSmallImageIcon("actions", "dialog-cancel"));
	
	/** Inhalt der gewählten HTML-Vorlage (Massenversand), sonst null */
	private String htmlTemplate;
	/**
	 * Name shown next to "Vorlage:" and handed to the mass-mail configuration; "" when no template
	 * is set.
	 */
	private String htmlTemplateFileName = "";
	/** Signatur, wie sie im Text steht */
	private String signatureText = "";
	/**
	 * Stays CANCELLED unless apply finishes successfully.
	 */
	private Result result = Result.CANCELLED;
	
	/**
	 * E-Mail-Konto aus ^PRM("EMAIL","account",Adresse,"sender name")
	 */
	private static class Account
	{
		/**
		 * The key under ^PRM("EMAIL","account"). apply also stores it as the last used sender in
		 * the preferences.
		 */
		private final String address;
		private final String senderName;
		
		private Account(String address, String senderName)
		{
			this.address = address;
			this.senderName = senderName;
		}
		
		@Override
		public String toString()
		{
			// A sender name produces "name <address>"; an empty name shows the bare address.
			return senderName.isEmpty() ? address : senderName + " <" + address + ">";
		}
	}
	
	/**
	 * Anhang in der Liste; section ist der Indexabschnitt, aus dem er stammt (oder null)
	 */
	private static class Attachment
	{
		private final File file;
		private final IndexSection section;
		private final String label;
		
		/**
		 * label is what the list displays; file is what actually gets sent.
		 */
		private Attachment(File file, IndexSection section, String label)
		{
			this.file = file;
			this.section = section;
			this.label = label;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	// ------------------------------------------------
	// Konstruktor
	// ------------------------------------------------
	
	public MailDialog(WelveDor welveDor)
	{
		// DEFAULT_MODALITY_TYPE makes the setVisible call at the end block until the dialog is
		// disposed.
		super(welveDor.getParent(), "EVA-Mail", DEFAULT_MODALITY_TYPE);
		
		this.welveDor = welveDor;
		this.mailMode = welveDor.getMailMode();
		
		setIconImage(MailIcons.getSmallImageIcon("actions", "mail-message-new").getImage());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// Components are laid out and wired first, loadData then fills them, and pack sizes the
		// window to the filled content.
		initComponents();
		loadData();
		
		pack();
		setLocationRelativeTo(welveDor.getParent());
		setVisible(true);
	}
	
	// ------------------------------------------------
	// Komponenten initialisieren/anordnen
	// ------------------------------------------------
	
	private void initComponents()
	{
		// isMass covers both mass modes; isView is only the read-only job view.
		boolean isMass = mailMode != null;
		boolean isView = mailMode == WelveDor.MailMode.MASS_VIEW;
		Insets labelInsets = new Insets(4, 8, 4, 8);
		Insets fieldInsets = new Insets(4, 0, 4, 8);
		JPanel plContent = new JPanel(new GridBagLayout());
		int row = 0;
		
		plContent.add(new JLabel("Von:"), Misc.createGBC(0, row, 1, labelInsets));
		plContent.add(cbSender, Misc.createGBC(1, row++, -2, fieldInsets));
		
		plContent.add(new JLabel("An:"), Misc.createGBC(0, row, 1, labelInsets));
		// In mass modes a label replaces the recipient field. tfRecipient then stays empty and is
		// never read, because apply returns before it in MASS_CONFIG and MASS_VIEW has no Send
		// button.
		if(isMass)
			plContent.add(new JLabel("Empfänger des Massenversands (je Patient)"), Misc.createGBC(1, row++, -2, fieldInsets));
		else
			plContent.add(tfRecipient, Misc.createGBC(1, row++, -2, fieldInsets));
		
		plContent.add(new JLabel("Betreff:"), Misc.createGBC(0, row, 1, labelInsets));
		plContent.add(tfSubject, Misc.createGBC(1, row++, -2, fieldInsets));
		
		// The salutation and HTML template rows exist only in the mass modes.
		if(isMass)
		{
			plContent.add(new JLabel("Anrede:"), Misc.createGBC(0, row, 1, labelInsets));
			plContent.add(cbSalutation, Misc.createGBC(1, row++, -2, fieldInsets));
			plContent.add(new JLabel("Vorlage:"), Misc.createGBC(0, row, 1, labelInsets));
			plContent.add(lbHtmlTemplate, Misc.createGBC(1, row, -1, fieldInsets));
			plContent.add(btHtmlTemplate, Misc.createGBC(2, row++, 1, fieldInsets));
		}
		
		taText.setLineWrap(true);
		taText.setWrapStyleWord(true);
		taText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, tfSubject.getFont().getSize()));
		plContent.add(new JScrollPane(taText), Misc.createGBC(0, row++, -3, -1, new Insets(4, 8, 4, 8)));
		
		// Anhänge
		lsAttachments.setVisibleRowCount(5);
		lsAttachments.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				// Index-section documents take their icon, tooltip and colours from their section.
				// Unselected rows get only the section colours, so the selection highlight stays
				// visible.
				if(value instanceof Attachment && ((Attachment) value).section != null)
				{
					IndexSection section = ((Attachment) value).section;
					setIcon(section.getIcon());
					setToolTipText(section.getDescription());
					
					if(!isSelected)
					{
						setForeground(section.getForeground());
						setBackground(section.getBackground());
					}
				}
				else if(value instanceof String)
				{
					setIcon(MailIcons.getSmallImageIcon("status", "mail-attachment"));
					setFont(getFont().deriveFont(Font.ITALIC));
					setForeground(Color.GRAY);
				}
				
				return this;
			}
		});
		
		JPanel plAttachmentButtons = new JPanel();
		plAttachmentButtons.setLayout(new BoxLayout(plAttachmentButtons, BoxLayout.PAGE_AXIS));
		for(JButton button : new JButton[]{btAddFile, btArchive, btLaboratory, btMedicationPlan, btRemove})
		{
			button.setAlignmentX(Component.LEFT_ALIGNMENT);
			// A maximum width of Short.MAX_VALUE lets BoxLayout stretch each button to the panel
			// width, while the height stays at the preferred height.
			button.setMaximumSize(new java.awt.Dimension(Short.MAX_VALUE, button.getPreferredSize().height));
			plAttachmentButtons.add(button);
		}
		
		JPanel plAttachments = new JPanel(new BorderLayout(8, 0));
		plAttachments.setBorder(BorderFactory.createTitledBorder("Anhänge"));
		plAttachments.add(new JScrollPane(lsAttachments), BorderLayout.CENTER);
		// Without the button column in view mode, nothing can be added or removed.
		if(!isView)
			plAttachments.add(plAttachmentButtons, BorderLayout.EAST);
		
		JPanel plZIP = new JPanel();
		plZIP.setLayout(new BoxLayout(plZIP, BoxLayout.LINE_AXIS));
		// Mass mail chooses a MassMailZIPMode per job. A single mail uses the checkbox plus an
		// editable password combo, which is enabled only while the box is ticked.
		if(isMass)
		{
			plZIP.add(cbZIPMode);
		}
		else
		{
			cbZIPPassword.setEditable(true);
			cbZIPPassword.setEnabled(false);
			chZIP.addActionListener(e -> cbZIPPassword.setEnabled(chZIP.isSelected()));
			plZIP.add(chZIP);
			plZIP.add(cbZIPPassword);
		}
		plAttachments.add(plZIP, BorderLayout.SOUTH);
		
		GridBagConstraints gbc = Misc.createGBC(0, row++, -3, new Insets(4, 8, 4, 8));
		plContent.add(plAttachments, gbc);
		
		// Buttons
		JPanel plButtons = new JPanel();
		plButtons.setLayout(new BoxLayout(plButtons, BoxLayout.LINE_AXIS));
		// Stamp and Send are left out in view mode, leaving only the close button.
		if(!isView)
			plButtons.add(btStamp);
		plButtons.add(Box.createHorizontalGlue());
		if(!isView)
			plButtons.add(btOk);
		plButtons.add(Box.createHorizontalStrut(5));
		plButtons.add(btCancel);
		plContent.add(plButtons, Misc.createGBC(0, row, -3, new Insets(8, 8, 8, 8)));
		
		setContentPane(plContent);
		
		if(mailMode == WelveDor.MailMode.MASS_CONFIG)
			btOk.setText("Übernehmen");
		if(isView)
		{
			btCancel.setText("Schließen");
			// In view mode these inputs are disabled; the attachment list stays selectable but has
			// no buttons.
			for(Component component : Arrays.asList(cbSender, tfSubject, cbSalutation, taText, btHtmlTemplate, cbZIPMode))
				component.setEnabled(false);
		}
		
		Misc.unifyComponentSize(btOk, btCancel);
		Misc.addEscapeKeyListener(this, true);
		
		// Event-Listener
		btOk.addActionListener(e -> apply());
		btCancel.addActionListener(e -> dispose());
		btStamp.addActionListener(e -> chooseFormStamp());
		btHtmlTemplate.addActionListener(e -> chooseHtmlTemplate());
		btAddFile.addActionListener(e -> addFiles());
		// Only Attachment entries are removed, so the placeholder String stays. The list from
		// welveDor.getManualAttachment is not changed here.
		btRemove.addActionListener(e -> lsAttachments.getSelectedValuesList().stream().filter(value -> value instanceof Attachment).forEach(attachmentModel::removeElement));
		
		ExternalAttachmentHandler handler = welveDor.getExternalAttachmentHandler();
		// The archive, laboratory and medication-plan buttons stay hidden unless the handler
		// offers each feature, and their listeners are attached only when a handler exists.
		btArchive.setVisible(handler != null && handler.isArchiveAvailable());
		btLaboratory.setVisible(handler != null && handler.isLaboratoryAvailable());
		btMedicationPlan.setVisible(handler != null && handler.getMedicationPlanDate() != null);
		if(handler != null)
		{
			if(handler.getMedicationPlanDate() != null)
				btMedicationPlan.setText("Medikationsplan vom " + handler.getMedicationPlanDate());
			btArchive.addActionListener(e -> addAttachments(handler.selectArchiveFiles(this)));
			// The laboratory files arrive through a callback, which posts the update to the event
			// thread with invokeLater before it touches the list model.
			btLaboratory.addActionListener(e -> handler.selectLaboratory(this, files -> SwingUtilities.invokeLater(() -> addAttachments(files))));
			btMedicationPlan.addActionListener(e -> {
				File plan = handler.createMedicationPlan(this);
				// A null plan adds nothing.
				if(plan != null)
					addAttachments(List.of(plan));
			});
		}
	}
	
	/**
	 * Konten, Empfänger, Signatur und Anhänge eintragen bzw. die Daten des Massenversand-Jobs zeigen.
	 */
	private void loadData()
	{
		// View mode takes everything from the stored job and returns early, so no accounts,
		// signature or index sections are loaded from EVA.
		if(mailMode == WelveDor.MailMode.MASS_VIEW)
		{
			MassMailViewData data = welveDor.getMassMailViewData();
			setTitle("EVA-Mail-Massenversand: " + data.getDescription());
			cbSender.addItem(new Account(data.getSenderProfile(), ""));
			tfSubject.setText(data.getSubject());
			// Clamped to 0..4, so an out-of-range stored index cannot make setSelectedIndex throw;
			// for example 7 becomes 4 and -1 becomes 0.
			cbSalutation.setSelectedIndex(Math.max(0, Math.min(SALUTATIONS.length - 1, data.getSalutationIndex())));
			cbZIPMode.setSelectedItem(data.getZIPMode());
			// For HTML jobs the stored mail text is the template itself, shown as extracted plain
			// text. For text jobs, setHtmlTemplate(null, ...) makes the area editable and the
			// stored text is set directly.
			setHtmlTemplate(data.isHtml() ? data.getMailText() : null, data.getHtmlTemplateFileName());
			if(!data.isHtml())
				taText.setText(data.getMailText());
			addAttachments(data.getAttachments());
			addPlaceholder();
			return;
		}
		
		EVAConnector evaConnector = welveDor.getEVAConnector();
		
		try
		{
			// Reads the account subtree under ^PRM("EMAIL","account"): each key is an address, and
			// its "sender name" child holds the display name.
			GlobalMap accounts = evaConnector.getGlobals(welveDor.getUCI(), "PRM", 2, "EMAIL", "account").getGlobalMap();
			String lastSender = WelveDor.preferences.get("sender", "");
			
			for(Map.Entry<String, GlobalMap> entry : accounts.getGlobalMap().entrySet())
			{
				GlobalMap name = entry.getValue().get("sender name");
				Account account = new Account(entry.getKey(), name != null && name.getValue() != null ? name.getValue().getValue() : "");
				cbSender.addItem(account);
				// Reselects the sender last saved by apply; without a match the combo keeps its
				// first entry.
				if(account.address.equals(lastSender))
					cbSender.setSelectedItem(account);
			}
			
			// The recipient is prefilled from master data only for a single mail with a patient
			// number above zero.
			if(mailMode == null && welveDor.getPatientNumber() > 0)
				tfRecipient.setText(evaConnector.getEVAPatient(welveDor.getUCI(), welveDor.getPatientNumber()).getEMailAdresse().trim());
		}
		catch(MumpsExecuteException | RemoteException | PatientNotExistentException ex)
		{
			welveDor.getLogger().log(Level.SEVERE, "EVA-Mail: Konten oder Patientendaten konnten nicht geladen werden", ex);
		}
		
		if(mailMode == WelveDor.MailMode.MASS_CONFIG)
		{
			setTitle("EVA-Mail-Massenversand einrichten");
			setHtmlTemplate(null, "");
			addPlaceholder();
		}
		else
		{
			// Single mail: the subject comes from the call context, and the ZIP combo lists the
			// text-module passwords with the last used ZIP password preselected; sendMail stores
			// that password.
			tfSubject.setText(welveDor.getCallContext() != null ? welveDor.getCallContext() : "");
			welveDor.getTextModulePasswords().forEach(cbZIPPassword::addItem);
			cbZIPPassword.setSelectedItem(welveDor.getZIPPassword() != null ? welveDor.getZIPPassword() : "");
			chZIP.setToolTipText("Verfahren: " + welveDor.getZIPEncryptionMethod());
		}
		
		if(welveDor.getSignature() != null)
		{
			// The signature is remembered exactly as inserted, so chooseFormStamp can find it at
			// the end of the text and replace it.
			signatureText = String.join("\n", welveDor.getSignature());
			taText.setText("\n\n" + signatureText);
		}
		
		// Adds one entry per file of every segment in every index section. Each label is the
		// segment title, an optional " vom dd.MM.yyyy" date and the file name.
		for(IndexSection section : welveDor.getIndexSections())
			for(IndexSection.IndexSectionSegment segment : section.getSegments())
				for(File file : segment.getFiles())
					attachmentModel.addElement(new Attachment(file, section, segment.getTitle() + (segment.getDate() != null ? " vom " + new SimpleDateFormat("dd.MM.yyyy").format(segment.getDate()) : "") + ": " + file.getName()));
		
		// Files already in welveDor's manual attachment list are listed as well; addFiles appends
		// to that list.
		addAttachments(welveDor.getManualAttachment());
		// Puts the caret at the start, above the blank lines and the signature.
		taText.setCaretPosition(0);
	}
	
	private void addPlaceholder()
	{
		// The placeholder is added only when it is not blank; it is a String entry and never sent
		// as a file.
		if(!welveDor.getMassMailAttachmentPlaceholder().isBlank())
			attachmentModel.addElement(welveDor.getMassMailAttachmentPlaceholder());
	}
	
	private void addAttachments(List<File> files)
	{
		if(files != null)
			for(File file : files)
				attachmentModel.addElement(new Attachment(file, null, file.getName()));
	}
	
	// ------------------------------------------------
	// Aktionen
	// ------------------------------------------------
	
	private void addFiles()
	{
		// Starts in the last attachment folder when one is known, otherwise in the file system's
		// default directory.
		JFileChooser fileChooser = new JFileChooser(welveDor.getDefaultAttachmentPath() != null ? new File(welveDor.getDefaultAttachmentPath()) : WelveDor.fileSystemView.getDefaultDirectory(), WelveDor.fileSystemView);
		fileChooser.setMultiSelectionEnabled(true);
		
		if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			List<File> files = Arrays.asList(fileChooser.getSelectedFiles());
			// Chosen files are also appended to welveDor's manual attachment list, and their
			// folder is remembered as the next start folder.
			welveDor.getManualAttachment().addAll(files);
			welveDor.setDefaultAttachmentPath(fileChooser.getCurrentDirectory().getAbsolutePath());
			addAttachments(files);
		}
	}
	
	private void chooseFormStamp()
	{
		// Blocks in the stamp picker over welveDor's stamps; null means it was closed without a
		// choice.
		FormStampDialog.FormStamp stamp = new FormStampDialog(this, welveDor.getFormStamps().values()).getSelectedStamp();
		
		if(stamp == null)
			return;
		
		// Strips leading and trailing blank lines before splitting; for example
		// "\n\nLine1\nLine2\n \n" becomes the lines "Line1" and "Line2".
		String[] signature = stamp.getText().replaceAll("^\\s*\n|\n\\s*$", "").split("\n");
		String newSignatureText = String.join("\n", signature);
		String text = taText.getText();
		
		// Stored in welveDor as well, which loadData reads as the starting signature.
		welveDor.setSignature(signature);
		// If the text still ends with the previous signature, that tail is swapped for the new
		// one. Otherwise the new signature is appended after a blank line. Example: "Hi\n\nOld"
		// with "Old" replaced by "New" gives "Hi\n\nNew".
		taText.setText(!signatureText.isEmpty() && text.endsWith(signatureText) ? text.substring(0, text.length() - signatureText.length()) + newSignatureText : text + "\n\n" + newSignatureText);
		signatureText = newSignatureText;
	}
	
	private void chooseHtmlTemplate()
	{
		// The button toggles: when a template is loaded, pressing it removes the template instead
		// of opening a chooser.
		if(htmlTemplate != null)
		{
			setHtmlTemplate(null, "");
			return;
		}
		
		JFileChooser fileChooser = new JFileChooser(WelveDor.fileSystemView.getDefaultDirectory(), WelveDor.fileSystemView);
		fileChooser.setFileFilter(new FileNameExtensionFilter("HTML-Vorlagen", "html", "htm"));
		
		if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				// The whole file is read as UTF-8, and its name is kept for display and for the
				// configuration.
				setHtmlTemplate(Files.readString(fileChooser.getSelectedFile().toPath(), StandardCharsets.UTF_8), fileChooser.getSelectedFile().getName());
			}
			catch(IOException ex)
			{
				welveDor.getLogger().log(Level.WARNING, "EVA-Mail: HTML-Vorlage konnte nicht gelesen werden", ex);
				JOptionPane.showMessageDialog(this, "Die HTML-Vorlage konnte nicht gelesen werden.", "EVA-Mail", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Mit Vorlage zeigt das Textfeld nur ihren Klartext (nicht bearbeitbar).
	 */
	private void setHtmlTemplate(String html, String fileName)
	{
		htmlTemplate = html;
		htmlTemplateFileName = fileName != null ? fileName : "";
		lbHtmlTemplate.setText(html != null ? htmlTemplateFileName : "keine (Text)");
		btHtmlTemplate.setText(html != null ? "Ohne Vorlage" : "HTML-Vorlage...");
		// With a template, the area shows its plain text read-only, and apply stores htmlTemplate
		// rather than the area's text. Removing the template makes the area editable again but
		// leaves the extracted text in it.
		taText.setEditable(html == null);
		
		if(html != null)
			taText.setText(HtmlTemplateRenderer.extractPlainText(html));
	}
	
	private List<File> getAttachmentFiles()
	{
		List<File> files = new ArrayList<>();
		
		// String placeholder entries are skipped, so only real files are returned.
		for(int i = 0; i < attachmentModel.size(); i++)
			if(attachmentModel.get(i) instanceof Attachment)
				files.add(((Attachment) attachmentModel.get(i)).file);
		
		return files;
	}
	
	private void apply()
	{
		// Null only when loadData found no account.
		Account account = (Account) cbSender.getSelectedItem();
		
		if(account == null)
		{
			JOptionPane.showMessageDialog(this, "Es ist kein E-Mail-Konto eingerichtet.", "EVA-Mail", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The sender is saved before the remaining checks, so it is remembered even if validation
		// stops here or the send fails.
		WelveDor.preferences.put("sender", account.address);
		
		if(mailMode == WelveDor.MailMode.MASS_CONFIG)
		{
			// Config mode sends nothing. It hands back the sender, subject, salutation index,
			// either the template or the plain text with an HTML flag, the template name, the ZIP
			// mode and the real attachment files.
			welveDor.setMassMailConfigResult(new MassMailConfigResult(account.address, account.toString(), tfSubject.getText().trim(), cbSalutation.getSelectedIndex(), htmlTemplate != null ? htmlTemplate : taText.getText(), htmlTemplate != null, htmlTemplateFileName, (MassMailZIPMode) cbZIPMode.getSelectedItem(), getAttachmentFiles()));
			result = Result.SUCCESS;
			dispose();
			return;
		}
		
		String recipient = tfRecipient.getText().trim();
		// Reads the combo's editor, so a typed but uncommitted password counts. The value is null
		// when the ZIP box is unticked, and the attachments then go out one by one.
		String zipPassword = chZIP.isSelected() && cbZIPPassword.getEditor().getItem() != null ? cbZIPPassword.getEditor().getItem().toString() : null;
		
		// Rough address check: a local part, one @, and a domain with at least one dot and no
		// whitespace. A domain without a dot fails.
		if(!recipient.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
		{
			JOptionPane.showMessageDialog(this, "Bitte geben Sie eine gültige E-Mail-Adresse des Empfängers ein.", "EVA-Mail", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// A ticked ZIP box with an empty password is rejected; whitespace-only passwords pass.
		if(zipPassword != null && zipPassword.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Bitte geben Sie ein Passwort für die ZIP-Datei ein.", "EVA-Mail", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// Values are captured on the event thread before the worker starts, so the background code
		// reads no Swing components.
		List<File> attachments = getAttachmentFiles();
		String subject = tfSubject.getText().trim();
		String text = taText.getText();
		
		// While sending, both buttons are disabled and closing the window is ignored, so the
		// dialog cannot be disposed mid-send; done restores closing and Cancel.
		btOk.setEnabled(false);
		btCancel.setEnabled(false);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		
		new SwingWorker<Void, Void>()
		{
			@Override
			protected Void doInBackground() throws Exception
			{
				// Runs off the event thread; any exception from sendMail reaches done through
				// get().
				sendMail(welveDor, account.address, recipient, subject, text, attachments, zipPassword);
				return null;
			}
			
			@Override
			protected void done()
			{
				setCursor(null);
				btCancel.setEnabled(true);
				setDefaultCloseOperation(DISPOSE_ON_CLOSE);
				
				try
				{
					get();
					// On success the result is set and dispose releases the constructor that is
					// blocked in setVisible.
					result = Result.SUCCESS;
					dispose();
				}
				catch(InterruptedException | ExecutionException ex)
				{
					welveDor.getLogger().log(Level.SEVERE, "EVA-Mail konnte nicht gesendet werden", ex);
					// On failure, Send is enabled again for a retry, and the message shows the
					// text of the ExecutionException's cause.
					btOk.setEnabled(true);
					JOptionPane.showMessageDialog(MailDialog.this, "<html>Die E-Mail konnte nicht gesendet werden:<br>" + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()) + "</html>", "EVA-Mail", JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}
	
	// ------------------------------------------------
	// Versand
	// ------------------------------------------------
	
	/**
	 * Mail an den Patienten senden: Anhänge bei Bedarf nach TEMP kopieren und mit Passwort als ZIP-Datei
	 * verschlüsseln (Verfahren aus WelveDor), über das Konto senderAddress senden und, wenn eine
	 * Ablage-Textgruppe eingestellt ist, in der Kartei vermerken.
	 * @param zipPassword Passwort der ZIP-Datei oder null (Anhänge einzeln)
	 */
	static void sendMail(WelveDor welveDor, String senderAddress, String recipient, String subject, String text, List<File> attachments, String zipPassword) throws MessagingException, IOException, MumpsExecuteException, RemoteException
	{
		EVAConnector evaConnector = welveDor.getEVAConnector();
		// A null profile means the account is incomplete, and sending stops before any file work.
		SMTPMailSender.SMTPProfile profile = SMTPMailSender.loadProfile(evaConnector, welveDor.getUCI(), senderAddress, welveDor.getLogger());
		
		if(profile == null)
			throw new MessagingException("Das E-Mail-Konto " + senderAddress + " ist unvollständig konfiguriert.");
		
		// Holds the copies and the ZIP file; the finally block deletes it whether sending succeeds
		// or fails.
		Path tempDirectory = Files.createTempDirectory("welvedor_");
		
		try
		{
			List<Path> paths = new ArrayList<>();
			
			for(File file : attachments)
			{
				// With copying enabled, each attachment is copied into the temp directory under a
				// name from Misc.findAvailableFileName, and the copy is sent instead of the
				// original.
				if(welveDor.isCopyAttachmentIntoTempDir())
				{
					Path copy = tempDirectory.resolve(Misc.findAvailableFileName(tempDirectory, file.getName(), false));
					Files.copy(file.toPath(), copy);
					paths.add(copy);
				}
				else
					paths.add(file.toPath());
			}
			
			// Zips only when there is a password and at least one file; otherwise the files are
			// sent individually.
			if(zipPassword != null && !paths.isEmpty())
			{
				Path zipPath = tempDirectory.resolve(ZIP_FILE_NAME);
				
				try(ZipFile zipFile = new ZipFile(zipPath.toFile(), zipPassword.toCharArray()))
				{
					List<String> names = new ArrayList<>();
					
					for(Path path : paths)
					{
						ZipParameters parameters = new ZipParameters();
						String name = path.getFileName().toString();
						
						// Entry names are compared in lower case, and a clash is renamed with
						// Misc.renameDoubledFile until the name is unused.
						while(names.contains(name.toLowerCase()))
							name = Misc.renameDoubledFile(name, false);
						
						names.add(name.toLowerCase());
						parameters.setEncryptFiles(true);
						parameters.setEncryptionMethod(welveDor.getZIPEncryptionMethod());
						// The 256-bit AES key strength is set on every entry and only matters when
						// the configured encryption method is AES.
						parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
						parameters.setFileNameInZip(name);
						zipFile.addFile(path.toFile(), parameters);
					}
				}
				
				// From here on only the ZIP is sent, and its password is kept in welveDor as the
				// next default.
				paths = List.of(zipPath);
				welveDor.setZIPPassword(zipPassword);
			}
			
			// Try-with-resources closes the SMTP connection after the send.
			try(SMTPMailSender mailSender = new SMTPMailSender(welveDor.getLogger()))
			{
				mailSender.connect(profile);
				mailSender.send(List.of(recipient), subject, text, false, paths);
			}
		}
		finally
		{
			// deleteQuietly ignores any failure to delete.
			FileUtils.deleteQuietly(tempDirectory.toFile());
		}
		
		welveDor.getLogger().log(Level.INFO, "EVA-Mail an " + recipient + " gesendet (" + attachments.size() + " Anhänge)");
		
		// Recording needs the setting enabled and a patient number. Errors while recording are
		// only logged, so a mail that has already gone out is never reported as failed.
		if(welveDor.isRecordMail() && welveDor.getPatientNumber() > 0)
		{
			try
			{
			// The text group comes from ^PRM("WELVEDOR","Einstellung","Textgruppe Ablage"); $G
			// yields "" when that node is unset. The record lists the original file names even
			// when they were zipped.
			String textGroup = evaConnector.executeCommand(welveDor.getUCI(), "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Textgruppe Ablage\"))").trim();
			String record = "E-Mail aus " + welveDor.getExportedFrom() + " an " + recipient + ": " + subject
					+ (attachments.isEmpty() ? "" : " - Anhänge" + (zipPassword != null ? " (verschlüsselte ZIP-Datei)" : "") + ": "
					+ attachments.stream().map(File::getName).collect(Collectors.joining(", ")));
			
			evaConnector.addTGEntry(welveDor.getUCI(), welveDor.getPatientNumber(), textGroup, new Date(), record, welveDor.getDocumentationAbbreviation());
			}
			catch(Exception ex)
			{
				welveDor.getLogger().log(Level.SEVERE, "EVA-Mail: Versand an " + recipient + " konnte nicht in der Kartei vermerkt werden", ex);
			}
		}
	}
	
	// ------------------------------------------------
	// Result
	// ------------------------------------------------
	
	public Result getResult()
	{
		// SUCCESS after a stored mass-mail configuration or a completed send, otherwise CANCELLED.
		return result;
	}
}
