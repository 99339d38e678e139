/*
 * Modal Swing dialog that composes or edits a KIM message: sender name, To and Cc recipients,
 * subject, a confirmation checkbox, message text and file attachments, all stored as an outbox
 * draft. The caller runs the constructor and then initComponents. initComponents loads the
 * account's sender names, builds the form and blocks in setVisible until exit disposes the window.
 * It then returns the bean's database ID, or null when cancelled, and isToBeSent tells whether
 * Send rather than Save was used. Save and Send both run saveMessage, which validates input,
 * obtains an ID, creates a draft directory and writes text, attachments and metadata, stopping at
 * the first "ERROR&&" result. messageTotalSize and listAttachmentFiles are kept in step by
 * loading, adding and removing attachments, and nested dialogs edit the account's sender-name
 * entries under PRM, re-reading them after each change.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.EVAClient.helpers.VZDSuche.VZDSucheDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.SenderName;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.net.MConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

public class MessageDialog extends JDialog {

	/**
	 * Folder the file chooser last confirmed. It is static, so every MessageDialog in the same JVM
	 * opens the chooser there; null lets JFileChooser start in its default directory.
	 */
	private static File currentAttachmentFolder = null;

	/**
	 * Message being edited. It is never null after the constructor, because a new ServiceBean is
	 * created when none is passed, and saveMessage writes subject, recipients, documents, ID and
	 * timestamps back into it.
	 */
	private AbstractBean bean;

	/**
	 * Account whose sender-name entries are read and written under the PRM subscripts TI, KIM,
	 * account, this ID, senderNames.
	 */
	private String accountId;

	private JScrollPane scrRecipientsTo;
	private JScrollPane scrRecipientsCc;

	/**
	 * Sender names in the order readSenderNames found them. SenderNameDialog uses positions in its
	 * list model as indices into this list, so both must keep the same order.
	 */
	private List<SenderName> listSenderNames;

	/**
	 * Highest numeric key seen by the last readSenderNames call, or 0 when there are none;
	 * AddNameAction stores a new name under this value plus one.
	 */
	private int lastSenderNameIndex;

	/**
	 * Set by initComponents; a null or empty path stops the dialog before any component is built.
	 */
	private String pathToEvaext;

	/**
	 * Total size of message text and attachments
	 */
	private long messageTotalSize;

	/**
	 * Maximum size of KIM message in bytes
	 */
	private static final long MAX_MESSAGE_TOTAL_SIZE = 15_000_000L;

	private JTextField txfSubject;
	private JCheckBox chbMDN;
	private JEditorPane edpMessage;

	private JComboBox<String> cmbSenderName;

	private JScrollPane scrDocuments;
	private JPanel documentFilePanel;

	/**
	 * Working copies of the bean's recipients. The RecipientsScrollPanes are built on these lists,
	 * and saveMessage copies them back into the bean.
	 */
	private List<InternetAddress> listRecipientsTo;
	private List<InternetAddress> listRecipientsCc;

	/**
	 * Attachment files currently listed in the panel. Their lengths, plus the loaded text length,
	 * make up messageTotalSize, and new files are compared against them by absolute path.
	 */
	private List<File> listAttachmentFiles;

	private SenderNameAction senderNameAction;
	private AddRecipientAction addRecipientToAction;
	private AddRecipientAction addRecipientCcAction;
	private CancelAction cancelAction;
	private SaveAction saveAction;
	/**
	 * Set only by exit. Cancel, ESC and the window close button set it to true; a successful Save
	 * or Send sets it to false. initComponents returns null when it is true.
	 */
	private boolean isCanceled;

	/**
	 * Files handed in by the caller. They are listed as attachments, and exit deletes each of them
	 * from disk however the dialog ends.
	 */
	private List<File> temporaryAttachmentFiles;

	/**
	 * True only after Send has saved the message successfully; the caller reads it through
	 * isToBeSent once initComponents has returned.
	 */
	private boolean toBeSent;

	private SendAction sendAction;

	/**
	 * Constructor of the MessageDialog class
	 *
	 * If a Service Bean is given, an already existing message is loaded for reading or editing.
	 * Otherwise, a new KIM message is created for a given sender. Temporary attachments may be provided, e.g. a print
	 * layout to be attached.
	 *
	 * @param title                      title of the dialog
	 * @param bean                       Service bean if an existing message is given
	 * @param senderAddress              KIM mail address of the sender (used if no bean is given)
	 * @param accountId                  EVA account ID
	 * @param temporaryAttachmentFiles   list of temporary attachments in File format
	 */

	public MessageDialog(String title, AbstractBean bean, String senderAddress, String accountId, List<File> temporaryAttachmentFiles) {
		// Modal on the main frame, so setVisible(true) in initComponents blocks until exit
		// disposes the dialog. The constructor builds no components, so initComponents must be
		// called afterwards.
		super(KIM.evaClient.getMainFrame(), true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(title);

		this.bean = bean;
		if (this.bean == null) {
			this.bean = new ServiceBean();
			// The address is parsed strictly (second argument true). On an AddressException no
			// sender is set and the user is told; saveMessage checks getSender() for null before
			// saving.
			try {
				this.bean.setSender(new InternetAddress(senderAddress, true));
			} catch (AddressException ex) {
				String message = "Fehler bei der Bestimmung der Absenderadresse: " + ex.getMessage();
				KIM.logger.log(Level.SEVERE, message, ex);
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Absenderadresse", message);
			}
		}
		this.accountId = accountId;
		listSenderNames = new ArrayList<SenderName>();
		// Kept by reference; exit deletes every file in this list when the dialog closes.
		this.temporaryAttachmentFiles = temporaryAttachmentFiles;
		toBeSent = false;

	}

	/**
	 * Read in all available sender names of the account from EVA database
	 *
	 * @param accountId   EVA account ID
	 *
	 * @return            Status message: "SUCCESS" if successful, otherwise "ERROR&&" plus error message
	 */

	public String readSenderNames(String accountId) {

		// Rebuilds listSenderNames and lastSenderNameIndex from scratch on each call, so callers
		// can re-run it after any database change. The result follows the status-string convention
		// used throughout: "SUCCESS", or "ERROR&&" followed by the message.
		try {
			lastSenderNameIndex = 0;
			listSenderNames.clear();
			// The subscript path TI, KIM, account, accountId, senderNames selects this account's
			// entries; the numeric argument 6 is passed as it stands.
			Globals accountGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 6, new String[] { "TI", "KIM", "account", accountId, "senderNames" });
			for (Map.Entry<String, GlobalMap> entry : accountGlobals.getGlobalMap().getGlobalMap().entrySet()) {
				String idString = entry.getKey();
				// Only all-digit keys count. For example, keys "3", "7" and "x" yield indices 3
				// and 7 and a lastSenderNameIndex of 7, and "x" is ignored.
				if (!idString.matches("^\\d+$")) {
					// No error message shown back since no user interaction
					continue;
				}
				int senderNameIndex = Integer.parseInt(idString);
				// The maximum is updated before the value check, so a numeric key without a value
				// still moves the next key used by AddNameAction past it.
				if (senderNameIndex > lastSenderNameIndex) {
					lastSenderNameIndex = senderNameIndex;
				}
				GlobalMap globalMapSenderNames = accountGlobals.getGlobalMap().get(idString);
				// Entries without a node value or with a null string are skipped, so
				// listSenderNames can be shorter than the number of numeric keys.
				if (globalMapSenderNames != null && globalMapSenderNames.getValue() != null) {
					String senderName = globalMapSenderNames.getValue().getValue();
					if (senderName != null) {
						listSenderNames.add(new SenderName(senderNameIndex, senderName));
					}
				}
			}

			return "SUCCESS";

		} catch (RemoteException | MumpsExecuteException ex) {
			// Database failures are returned rather than shown; each caller decides whether to
			// display the message.
			String message = "Fehler beim Lesen der Absendernamen: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;
		}

	}

	/**
	 * Initialize all components in the MessageDialog class
	 *
	 * @return   If the message was saved: database ID of the message. Otherwise, null.
	 */

	public Long initComponents() {

		// Sender names must load first because the combo box below is filled from listSenderNames.
		// On failure nothing is built and null is returned, the same as for a cancel.
		String rval = readSenderNames(accountId);
		if (rval == null || rval.startsWith("ERROR&&")) {
			// Splitting on the marker gives the text after it; for example, "ERROR&&Fehler beim
			// Lesen" yields element 1, "Fehler beim Lesen".
			String message = rval == null ? "Fehler beim Lesen der Absendernamen: unerwarteter Fehler" : rval.split("ERROR&&")[1];
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Absendernamen lesen", message);
			return null;
		}

		pathToEvaext = KIM.evaClient.getPathToEvaextEio();
		if (pathToEvaext == null || pathToEvaext.isEmpty()) {
			String message = "Fehler beim Zugriff auf evaext: Pfad von evaext nicht gefunden";
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zugriff auf Linuxserver", message);
			return null;
		}

		// All sizes are scaled by the client's font factor; with a factor of 1.25 the recipient
		// panes become 750 by 125 pixels.
		float skalierung = KIM.evaClient.getFontSizeFactor();
		Dimension recipientsDimension = new Dimension((int) (600f * skalierung), (int) (100f * skalierung));
		Dimension messagePaneDimension = new Dimension((int) (300f * skalierung), (int) (300f * skalierung));
		Dimension senderNameDimension = new Dimension((int) (400f * skalierung), (int) (30f * skalierung));

		// Create the components for the sender name:

		JLabel lblSenderName = new JLabel("Absendername:");
		cmbSenderName = new JComboBox<String>();
		cmbSenderName.setPreferredSize(senderNameDimension);
		cmbSenderName.setMinimumSize(senderNameDimension);
		// The blank first entry allows a message without a display name; saveMessage only sets the
		// personal part when the selection is non-empty.
		cmbSenderName.addItem("");
		for (SenderName senderName : listSenderNames) {
			cmbSenderName.addItem(senderName.getSenderName());
		}
		// JComboBox keeps its current selection when an uneditable box is given an item not in its
		// list, so a personal name that is not among the stored names leaves the blank entry
		// selected. The single-name shortcut applies only when getSender() returns null.
		if (bean.getSender() != null) {
			String senderName = bean.getSender().getPersonal();
			if (senderName == null) {
				senderName = "";
			}
			cmbSenderName.setSelectedItem(senderName);
		} else if (listSenderNames.size() == 1) {
			cmbSenderName.setSelectedIndex(1);
		}
		lblSenderName.setLabelFor(cmbSenderName);
		lblSenderName.setDisplayedMnemonic(KeyEvent.VK_N);

		senderNameAction = new SenderNameAction();
		JButton btnSenderName = new JButton(senderNameAction);

		// Initiate the recipient fields:

		JLabel lblAn = new JLabel("An:");
		JLabel lblCc = new JLabel("Cc:");

		// Copied into new lists, so the panes add recipients to lists that are separate from the
		// bean's.
		listRecipientsTo = new ArrayList<InternetAddress>();
		for (InternetAddress recipient : bean.getRecipients()) {
			listRecipientsTo.add(recipient);
		}
		listRecipientsCc = new ArrayList<InternetAddress>();
		for (InternetAddress recipient : bean.getRecipientsCc()) {
			listRecipientsCc.add(recipient);
		}

		scrRecipientsTo = new RecipientsScrollPane(listRecipientsTo);
		scrRecipientsTo.setPreferredSize(recipientsDimension);
		scrRecipientsTo.setMinimumSize(recipientsDimension);
		scrRecipientsTo.setMaximumSize(recipientsDimension);
		scrRecipientsTo.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		scrRecipientsCc = new RecipientsScrollPane(listRecipientsCc);
		scrRecipientsCc.setPreferredSize(recipientsDimension);
		scrRecipientsCc.setMinimumSize(recipientsDimension);
		scrRecipientsCc.setMaximumSize(recipientsDimension);
		scrRecipientsCc.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Each action is bound to one pane, so its popup adds recipients to that pane's list; the
		// Cc action is created even when its row is not shown.
		addRecipientToAction = new AddRecipientAction((RecipientsScrollPane) scrRecipientsTo, "Empfänger hinzufügen (An)", KeyEvent.VK_H);
		JButton btnAddRecipientTo = new JButton(addRecipientToAction);
		addRecipientCcAction = new AddRecipientAction((RecipientsScrollPane) scrRecipientsCc, "Empfänger hinzufügen (Cc)", KeyEvent.VK_F);
		JButton btnAddRecipientCc = new JButton(addRecipientCcAction);

		// Create the components for the message subject:

		JLabel lblSubject = new JLabel("Betreff:");
		txfSubject = new JTextField(60);
		txfSubject.setText(bean.getSubject());
		txfSubject.setToolTipText("Der Betreff darf keine datenschutzrelevante Information enthalten.");
		txfSubject.setMaximumSize(recipientsDimension);
		lblSubject.setLabelFor(txfSubject);
		lblSubject.setDisplayedMnemonic(KeyEvent.VK_B);

		chbMDN = new JCheckBox("Ich möchte eine Empfangsbestätigung erhalten.");

		// Initiate the attachments panel:

		JLabel lblAttachments = new JLabel("Anhänge:");

		// Create the components for the message text:

		edpMessage = new JEditorPane();

		// Starts from the length of the loaded text in characters, and attachment lengths in bytes
		// are added below. Only a ServiceBean supplies the text and the checkbox state.
		messageTotalSize = 0;
		if (bean instanceof ServiceBean) {
			ServiceBean serviceBean = (ServiceBean) bean;
			chbMDN.setSelected(serviceBean.isMdnRequested());

			String messageText = serviceBean.getMessageText();
			if (messageText == null) {
				messageText = "";
			}
			edpMessage.setText(messageText);
			// Puts the caret at the start, so the pane shows the beginning of a long loaded text.
			edpMessage.setCaretPosition(0);
			messageTotalSize = messageText.length();
		}

		JScrollPane scrMessage = new JScrollPane(edpMessage);
		scrMessage.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrMessage.setPreferredSize(messagePaneDimension);
		scrMessage.setMinimumSize(messagePaneDimension);

		// Set up the DocumentFilePanel (will be used to transfer dropped files by the TransferHandler):

		documentFilePanel = new JPanel();
		documentFilePanel.setBackground(Color.WHITE);
		documentFilePanel.setLayout(new MigLayout());

		// Create a scroll pane with the DocumentFilePanel view:

		scrDocuments = new JScrollPane(documentFilePanel);
		scrDocuments.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrDocuments.setMaximumSize(recipientsDimension);

		// Add filenames or other metafile information to the panel:

		List<AbstractBean.Document> documents = bean.getDocuments();
		// Attachments from the bean are listed first, then the caller's temporary files; both
		// loops enforce the size cap and fill the same listAttachmentFiles.
		listAttachmentFiles = new ArrayList<File>();
		if (documents != null) {
			for (AbstractBean.Document document : documents) {
				JPanel nextDocumentPanel = new JPanel();
				File file = document.getFile();
				JLabel lblDocument;
				// A document without a file is still shown, marked as not found, with no mouse
				// listener. It counts toward neither the size nor the attachment list, and its
				// remove button only drops the panel.
				if (file != null) {
					// Exceeding the cap ends this loop, so this document and all later ones are
					// left out. For example, with 14,900,000 already counted, a 200,000-byte file
					// stops the listing; the temporary-file loop below still runs.
					if (messageTotalSize + file.length() > MAX_MESSAGE_TOTAL_SIZE) {
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(
								null, null, 0, "KIM", "Anhang hinzufügen",
								"<html>Die Datei kann nicht als Anhang hinzugefügt werden, da sonst<br>" + "die maximal mögliche Größe einer KIM-Nachricht überschritten wird.</html>"
						);
						break;
					}
					messageTotalSize += file.length();
					listAttachmentFiles.add(file);
					lblDocument = new JLabel(document.getFileName() + " (" + longBytesToString(file.length()) + ")");
					lblDocument.addMouseListener(new AttachmentMouseListener(file));
					lblDocument.setToolTipText(file.getAbsolutePath());

				} else {
					lblDocument = new JLabel(document.getFileName() + " (Datei nicht gefunden)");
				}
				// Remove buttons show only an icon. The handler is attached after the panel has
				// been added, and it captures this iteration's file and panel.
				JButton btnRemove = new JButton(Icons.getSmallImageIcon("actions", "window-close"));
				lblDocument.setBackground(Color.WHITE);
				lblDocument.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

				nextDocumentPanel.add(lblDocument);
				nextDocumentPanel.add(btnRemove);

				documentFilePanel.add(nextDocumentPanel);

				btnRemove.addActionListener(e -> removeDocument(file, nextDocumentPanel));
			}
		}

		// Same handling as the bean's documents, but labelled with the file's own name; a null
		// entry gets a not-found label.
		if (temporaryAttachmentFiles != null) {
			for (File file : temporaryAttachmentFiles) {
				JPanel nextDocumentPanel = new JPanel();
				JLabel lblDocument;
				if (file != null) {
					if (messageTotalSize + file.length() > MAX_MESSAGE_TOTAL_SIZE) {
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(
								null, null, 0, "KIM", "Anhang hinzufügen",
								"<html>Die Datei kann nicht als Anhang hinzugefügt werden, da sonst<br>" + "die maximal mögliche Größe einer KIM-Nachricht überschritten wird.</html>"
						);
						break;
					}

					messageTotalSize += file.length();
					listAttachmentFiles.add(file);
					lblDocument = new JLabel(file.getName() + " (" + longBytesToString(file.length()) + ")");
					lblDocument.addMouseListener(new AttachmentMouseListener(file));
					lblDocument.setToolTipText(file.getAbsolutePath());
				} else {
					lblDocument = new JLabel("(Datei nicht gefunden)");
				}

				JButton btnRemove = new JButton(Icons.getSmallImageIcon("actions", "window-close"));
				lblDocument.setBackground(Color.WHITE);
				lblDocument.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

				nextDocumentPanel.add(lblDocument);
				nextDocumentPanel.add(btnRemove);

				documentFilePanel.add(nextDocumentPanel);

				btnRemove.addActionListener(e -> removeDocument(file, nextDocumentPanel));

			}
		}

		JButton btnAddDocument = new JButton(new AddDocumentAction());

		// The service type decides which optional rows appear: Cc only for eNachricht, attachments
		// for both eNachricht and eRezeptZuweisung.
		Service serviceType = bean.getServiceType();

		// Create the panels:

		JPanel formPanel = new JPanel(new MigLayout());
		formPanel.add(lblSenderName);
		formPanel.add(cmbSenderName);
		formPanel.add(btnSenderName, "wrap");
		formPanel.add(lblAn);
		formPanel.add(scrRecipientsTo, "grow, h " + (int) (100f * skalierung));
		formPanel.add(btnAddRecipientTo, "wrap");
		if (Service.eNachricht.equals(serviceType)) {
			formPanel.add(lblCc);
			formPanel.add(scrRecipientsCc, "grow, h " + (int) (100f * skalierung));
			formPanel.add(btnAddRecipientCc, "wrap");
		}
		formPanel.add(lblSubject);
		formPanel.add(txfSubject, "wrap");
		// An explicit MigLayout cell (column 1, row 6) places the checkbox in the input column
		// instead of after the subject field in flow order.
		formPanel.add(chbMDN, "cell 1 6, wrap");
		if (Service.eNachricht.equals(serviceType) || Service.eRezeptZuweisung.equals(serviceType)) {
			formPanel.add(lblAttachments);
			formPanel.add(scrDocuments, "grow, h " + (int) (73f * skalierung));
			formPanel.add(btnAddDocument, "wrap");
		}
		// The message pane spans all columns and takes the remaining growth of the form.
		formPanel.add(scrMessage, "span, grow");

		Icons.setComponentSizeVariant(chbMDN);

		saveAction = new SaveAction();
		JButton saveButton = new JButton(saveAction);
		// Each of the three buttons maps Enter in its own focused input map to its own action, so
		// Enter triggers whichever of these buttons has focus.
		saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		saveButton.getActionMap().put("ENTER", saveAction);

		cancelAction = new CancelAction();
		JButton cancelButton = new JButton(cancelAction);
		cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		cancelButton.getActionMap().put("ENTER", cancelAction);

		sendAction = new SendAction();
		JButton sendButton = new JButton(sendAction);
		sendButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		sendButton.getActionMap().put("ENTER", sendAction);

		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(saveButton);
		buttonPanel.add(sendButton);
		buttonPanel.add(cancelButton);
		Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);

		// Layout the components:

		setLayout(new BorderLayout());
		add(formPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// ESC first closes an open recipient popup, checking To before Cc. Only when neither popup
		// is visible does it end the dialog through exit(true), without the confirmation
		// CancelAction asks for.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// A button has a popup only after AddRecipientAction has attached one, hence the
				// null check.
				JPopupMenu popUpMenu = btnAddRecipientTo.getComponentPopupMenu();
				if (popUpMenu != null && popUpMenu.isVisible()) {
					popUpMenu.setVisible(false);
					return;
				}
				popUpMenu = btnAddRecipientCc.getComponentPopupMenu();
				if (popUpMenu != null && popUpMenu.isVisible()) {
					popUpMenu.setVisible(false);
					return;
				}
				exit(true);
			}
		});

		// Accepts only file lists that are dropped, so clipboard paste is refused. Copy is
		// preferred over link when the source offers both, and any other drop action is refused.
		TransferHandler fileTransferHandler = new TransferHandler() {

			@Override
			public boolean canImport(TransferSupport support) {
				if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					return false;
				}
				if (support.isDrop()) {
					// Bitwise test of the actions the source allows; for example, a source
					// offering COPY_OR_MOVE (1|2) is given COPY.
					if ((DnDConstants.ACTION_COPY & support.getSourceDropActions()) == DnDConstants.ACTION_COPY) {
						support.setDropAction(DnDConstants.ACTION_COPY);
						return true;
					} else if ((DnDConstants.ACTION_LINK & support.getSourceDropActions()) == DnDConstants.ACTION_LINK) {
						support.setDropAction(DnDConstants.ACTION_LINK);
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean importData(TransferSupport support) {
				// canImport is repeated because importData can be reached without it; a refused
				// transfer returns false.
				if (!canImport(support)) {
					return false;
				}
				Transferable transferable = support.getTransferable();
				if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					List<File> fileList = null;
					try {
						// The cast is unchecked; javaFileListFlavor is specified to deliver a
						// java.util.List of File objects.
						fileList = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
					} catch (UnsupportedFlavorException | IOException e) {
						KIM.logger.warning(e.getLocalizedMessage());
						return false;
					}

					// The directory, duplicate and size rules are applied in addAttachments, and
					// its result becomes the result of the import.
					return addAttachments(fileList);
				}
				return false;
			}
		};

		// Drops are accepted on the attachments panel, which is the view inside scrDocuments.
		documentFilePanel.setTransferHandler(fileTransferHandler);

		// Closing through the window decoration also runs exit, but only while the dialog is still
		// visible, so temporary files are deleted and the dialog counts as cancelled.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				if (isVisible()) {
					exit(true);
				}
			}
		});

		pack();

		setLocationRelativeTo(KIM.mainPanel);
		// Blocks here because the dialog is modal; execution resumes after exit calls dispose.
		setVisible(true);

		// bean.getID() holds the ID saveMessage assigned, so a newly created message returns its
		// fresh database ID.
		return isCanceled ? null : bean.getID();
	}

	/**
	 * Exit function to remove temporary attachment files before closing the dialog
	 */

	private void exit(boolean isCanceled) {
		// Records how the dialog ended before disposing, because initComponents reads isCanceled
		// once setVisible returns. Temporary files are deleted in every case. Save and Send reach
		// this point only after saveMessage has passed the files to copyFilesToDraftDir.
		this.isCanceled = isCanceled;
		if (temporaryAttachmentFiles != null) {
			for (File file : temporaryAttachmentFiles) {
				file.delete();
			}
		}
		dispose();
	}

	/**
	 * Show a RecipientDialog window that will ask for the data of a new recipient and add it to the
	 * list of recipients.
	 */

	private void showRecipientDialog(RecipientsScrollPane scr) {
		// RecipientDialog is an inner class of RecipientsScrollPane, so it is created on the given
		// pane instance with scr.new.
		RecipientsScrollPane.RecipientDialog recipientDialog = scr.new RecipientDialog(null, null);
		recipientDialog.showComponents();
	}

	/**
	 * Show a dialog for searching a referring physician in the physician master data
	 */

	private void showUADialog(RecipientsScrollPane scr) {
		// enableDialog returns the chosen physician's ID, or null when nothing was chosen; its
		// other arguments are passed as they stand.
		UASucheDialog uaSucheDialog = new UASucheDialog(KIM.evaClient);
		Long id = uaSucheDialog.enableDialog(this, KIM.uci, "", "", false, false, false, false, true, 0L);
		if (id == null) {
			return;
		}
		EVAUeberweisenderArzt uArzt = new EVAUeberweisenderArzt(KIM.evaConnector, KIM.uci, id);
		uArzt.resetTimeStamp();
		try {
			// Only an address containing "@" is used. It is appended to the pane's list, given its
			// own panel, and then the view is refreshed; anything else, including null, is
			// reported with the value shown.
			String kimMail = uArzt.getKIMMail("");
			if (kimMail != null && kimMail.contains("@")) {
				scr.addRecipient(new InternetAddress(kimMail));
				scr.addPanel(new InternetAddress(kimMail));
				scr.updateView();
			} else {
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, "KIM", "Empfänger hinzufügen",
						"Die KIM-Mailadresse " + kimMail + " konnte nicht verarbeitet werden."); //$NON-NLS-2$
			}
		} catch (RemoteException | MumpsExecuteException | AddressException ex) {
			// Database errors while reading the address and parse errors from InternetAddress
			// share one log entry and one message dialog.
			KIM.logger.log(Level.SEVERE, "Fehler beim Hinzufügen eines Empfängers: " + ex.getMessage(), ex);

			EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, "KIM", "Empfänger hinzufügen",
					"<html>Beim Hinzufügen eines Empfängers ist ein Fehler aufgetreten: <br>" + ex.getMessage() + "</html>"); //$NON-NLS-2$
		}
	}

	/**
	 * Show a dialog for searching a recipient in the directory service (VZD)
	 */

	private void showVZDSucheDialog(RecipientsScrollPane scr) {
		// getKimAddressFound is read after showComponents returns. A null result, or one without
		// "@", adds nothing and shows no message.
		VZDSucheDialog vzdSucheDialog = new VZDSucheDialog(KIM.evaClient, KIM.uci, null, VZDSucheDialog.DialogContext.EMPFAENGER_SUCHE, false);
		vzdSucheDialog.showComponents();
		String kimMail = vzdSucheDialog.getKimAddressFound();
		try {
			if (kimMail != null && kimMail.contains("@")) {
				scr.addRecipient(new InternetAddress(kimMail));
				scr.addPanel(new InternetAddress(kimMail));
				scr.updateView();
			}
		} catch (AddressException ex) {
			KIM.logger.log(Level.SEVERE, "Fehler beim Hinzufügen eines Empfängers: " + ex.getMessage(), ex);

			EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, "KIM", "Empfänger hinzufügen",
					"<html>Beim Hinzufügen eines Empfängers ist ein Fehler aufgetreten: <br>" + ex.getMessage() + "</html>"); //$NON-NLS-2$
		}
	}

	/**
	 * Builds a new popup on each use, offering three ways to add a recipient. Each item's listener
	 * captures the given pane, so the recipient lands in that pane's list.
	 */
	private JPopupMenu initPopupMenuRecipient(RecipientsScrollPane scr) {
		JPopupMenu popUpMenu = new JPopupMenu();
		JMenuItem itemUA = new JMenuItem("aus Ärztestammdaten");
		itemUA.setIcon(Icons.getSmallImageIcon("medical", "Search doctor"));
		itemUA.setMnemonic(KeyEvent.VK_D);
		JMenuItem itemVZD = new JMenuItem("aus Verzeichnisdienst");
		itemVZD.setIcon(Icons.getSmallImageIcon("medical", "Account"));
		itemVZD.setMnemonic(KeyEvent.VK_V);
		JMenuItem itemByHand = new JMenuItem("von Hand");
		itemByHand.setIcon(Icons.getSmallImageIcon("actions", "document-edit"));
		itemByHand.setMnemonic(KeyEvent.VK_H);

		itemUA.addActionListener(e -> showUADialog(scr));
		itemVZD.addActionListener(e -> showVZDSucheDialog(scr));
		itemByHand.addActionListener(e -> showRecipientDialog(scr));

		popUpMenu.add(itemUA);
		popUpMenu.add(itemVZD);
		popUpMenu.add(itemByHand);

		return popUpMenu;
	}

	/**
	 * Ask if the user really wants to remove the selected attachment and, if applicable,
	 *   remove the attachment from the message
	 *
	 * @param file              File to remove if confirmed by the user
	 * @param documentPanel      JPanel with the attachment information text and button
	 */

	private void removeDocument(File file, JPanel documentPanel) {
		// Only the answer "2" goes on to remove the attachment; any other answer leaves it in
		// place.
		String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(null, null, KIM.pluginName, "Anhang entfernen",
				"Wollen Sie den Anhang wirklich entfernen?", "0", false, null);
		if (!"2".equals(answer)) {
			return;
		}
		if (file != null) {
			// Undoes the size that was added for this file; panels without a file never counted
			// toward the total or the list.
			messageTotalSize -= file.length();
			listAttachmentFiles.remove(file);
		}
		documentFilePanel.remove(documentPanel);
		// Re-setting the viewport view refreshes the scroll pane after the panel has lost a child.
		scrDocuments.setViewportView(documentFilePanel);
	}

	/**
	 * Get a human-readable String representation of a file size
	 *
	 * @param bytes   the number of bytes
	 *
	 * @return        human-readable bytes String (B, 2^10, 2^20, 2^30 bytes)
	 */

	private static String longBytesToString(long bytes) {
		// Uses binary units with one decimal and a comma as the decimal separator. For example,
		// 1536 bytes gives 1.5 and then "1,5 KiB", and 2,500,000 bytes gives round(23.84)/10 =
		// 2.4, shown as "2,4 MiB". Below 1024 the plain count is shown, as in "512 B".
		if (bytes < 1024) {
			return bytes + " B";
		} else if (bytes < 1048576) {
			// Thresholds compare raw bytes while the shown value is rounded, so 1,048,575 bytes
			// appears as "1024,0 KiB".
			return (Math.round(bytes / 1024.0f * 10.0f) / 10.0f + " KiB").replace(".", ",");
		} else if (bytes < 1073741824) {
			return (Math.round(bytes / 1048576.0f * 10.0f) / 10.0f + " MiB").replace(".", ",");
		} else {
			return (Math.round(bytes / 1073741824.0f * 10.0f) / 10.0f + " GiB").replace(".", ",");
		}
	}

	/**
	 * Add a list of attachment files to the file list
	 *
	 * @param fileList            List of attachment files to add to the list of attachments
	 *
	 * @return                    Success flag - true if the files could be added to the list, otherwise false
	 */

	private boolean addAttachments(List<File> fileList) {
		// All-or-nothing: a directory anywhere in the list, or a total over the cap, rejects the
		// whole batch before anything is added.
		if (fileList == null) {
			return false;
		}
		for (File file : fileList) {
			if (file.isDirectory()) {
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(
						null, null, 0, "KIM", "Anhang hinzufügen",
						"<html>Es können keine Ordner als Anhang eingefügt werden.</html>"
				);
				return false;
			}
		}

		// Existing attachments are compared by absolute path; files already listed are skipped
		// silently rather than rejected.
		List<String> fileNamesToCompare = new ArrayList<String>(listAttachmentFiles.size());
		for (File file : listAttachmentFiles) {
			fileNamesToCompare.add(file.getAbsolutePath());
		}
		List<File> filesToAdd = new ArrayList<File>(fileList.size());
		long additionalAttachmentSize = 0;
		for (File file : fileList) {
			if (!fileNamesToCompare.contains(file.getAbsolutePath())) {
				filesToAdd.add(file);
				additionalAttachmentSize += file.length();
			}
		}

		// The cap counts only files that will actually be added. For example, 14,000,000 already
		// counted plus two new 600,000-byte files gives 15,200,000, which is refused with nothing
		// added.
		if (messageTotalSize + additionalAttachmentSize > MAX_MESSAGE_TOTAL_SIZE) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(
					null, null, 1, "KIM", "Anhang hinzufügen",
					"<html>Das Anhängen der " + (fileList.size() == 1 ? "Datei" : "Dateien") + " würde die Maximalgröße für KIM-Anhänge (15 MB) überschreiten.</html>"
			);
			return false;
		}

		for (File file : filesToAdd) {
			listAttachmentFiles.add(file);

			// The Document supplies the label's file name. saveMessage is where documents are
			// added to the bean, one per listed file.
			AbstractBean.Document document = bean.new Document(file.getName(), 0L);

			JPanel nextDocumentPanel = new JPanel();

			JLabel lblNextDocument = new JLabel(document.getFileName() + " (" + longBytesToString(file.length()) + ")");
			lblNextDocument.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			lblNextDocument.addMouseListener(new AttachmentMouseListener(file));
			lblNextDocument.setToolTipText(file.getAbsolutePath());
			JButton btnRemove = new JButton(Icons.getSmallImageIcon("actions", "window-close"));
			nextDocumentPanel.add(lblNextDocument);
			nextDocumentPanel.add(btnRemove);

			documentFilePanel.add(nextDocumentPanel);
			// Re-setting the viewport view after each new panel makes the scroll pane pick up the
			// added content.
			scrDocuments.setViewportView(documentFilePanel);

			btnRemove.addActionListener(ev -> removeDocument(file, nextDocumentPanel));
		}

		// The total is raised once for the whole batch, after all of its panels exist.
		messageTotalSize += additionalAttachmentSize;
		return true;

	}

	/**
	 * Save the message in the outbox: draft directory, message text, attachments and meta data
	 *
	 * @return      Success flag - true if the message could be saved, otherwise false
	 */

	private boolean saveMessage() {

		// Writes the draft in a fixed order: ID, draft directory, bean fields, text file,
		// attachment copies, then outbox metadata. Any failing step shows a message and returns
		// false, which keeps the dialog open with the user's input.
		String subtitle = "Nachricht im Postausgang ablegen";

		// Only the To list must be non-empty; Cc may be empty.
		if (listRecipientsTo.isEmpty()) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, KIM.pluginName, subtitle, "Bitte geben Sie einen Empfänger ein.");
			return false;
		}
		if (bean.getSender() == null) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, KIM.pluginName, subtitle, "Die Absenderadresse konnte nicht bestimmt werden.");
			return false;
		}

		String subject = txfSubject.getText().trim();
		if (subject.isEmpty()) {
			// The answer "2" returns to the form so a subject can be typed; any other answer saves
			// with the default subject "eNachricht".
			String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, KIM.pluginName, subtitle,
					"<html>Sie haben keinen Betreff eingegeben.<br>Möchten Sie noch einen Betreff eingeben?</html>",
					"2", false, null);
			if ("2".equals(answer)) {
				return false;
			}
			subject = "eNachricht";
		}

		long databaseID = bean.getID();
		String databaseIDString = String.valueOf(databaseID);
		boolean isNewMessage = false;
		// An ID of 0 or below marks a message that has not been stored yet. A new ID is requested
		// from the database, and the message is flagged as new for storeOubx.
		if (databaseID <= 0) {

			isNewMessage = true;

			// Get a new database ID:

			try {
				// The command's output is used as the ID string and is validated below, so
				// non-numeric output is rejected before parsing.
				databaseIDString = KIM.evaConnector.executeCommand(KIM.uci, "W $$MAILID^UTIL1(\"" + KIM.uci + "\")");
			} catch (RemoteException | MumpsExecuteException ex) {
				String message = "Fehler beim Anlegen der eNachricht in der Datenbank: " + ex.getMessage();
				KIM.logger.log(Level.SEVERE, message, ex);
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, KIM.pluginName, subtitle, message);
				return false;
			}
		}

		// Applies to both branches. For example, "4711" is accepted and parsed to 4711, while null
		// or an empty result stops the save.
		if (databaseIDString == null || !databaseIDString.matches("^\\d+$")) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, KIM.pluginName, subtitle, "Die ID der Nachricht konnte nicht ermittelt werden.");
			return false;
		}
		databaseID = Long.parseLong(databaseIDString);
		// The ID is kept on the bean before the later steps run, so if one of them fails, another
		// Save reuses it and passes isNewMessage as false.
		bean.setID(databaseID);

		// Create the draft directory for this message:

		String result = MConnector.createDraftDir(databaseIDString);
		// MConnector returns null for an unexpected failure and "ERROR&&" plus text for a known
		// one; the same two checks follow every later write.
		if (result == null) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, KIM.pluginName, subtitle,
					"Beim Erstellen des Nachrichtenverzeichnisses ist ein unerwarteter Fehler aufgetreten.");
			return false;
		} else if (result.startsWith("ERROR&&")) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
					0, KIM.pluginName, subtitle, "Fehler beim Erstellen des Nachrichtenverzeichnisses: " + result.split("ERROR&&")[1]);
			return false;
		}

		// Set internal reference values on bean for sending:

		bean.setSubject(subject);
		// Recipients and attachment names are pushed into the bean from the dialog's working lists
		// just before the files are written.
		for (InternetAddress recipient : listRecipientsTo) {
			bean.addRecipient(recipient);
		}
		for (InternetAddress recipient : listRecipientsCc) {
			bean.addRecipientCc(recipient);
		}
		((ServiceBean) bean).setFileLocation(KIM.uci, databaseID);

		for (File file : listAttachmentFiles) {
			bean.addDocument(file.getName(), 0L);
		}

		((ServiceBean) bean).setMdnRequested(chbMDN.isSelected());
		// The text is trimmed before it is written, so leading and trailing blank lines are not
		// stored.
		String messageText = edpMessage.getText().trim();

		// Update the sender name:

		Object senderObject = cmbSenderName.getSelectedItem();
		// An empty selection leaves the sender's existing personal name as it is; only a chosen
		// name replaces it.
		String senderName;
		if (senderObject != null) {
			senderName = (String) senderObject;
		} else {
			senderName = "";
		}
		if (!senderName.isEmpty()) {
			try {
				bean.getSender().setPersonal(senderName);
			} catch (UnsupportedEncodingException ex) {
				String message = "Fehler beim Übertragen des Absendernamens: " + ex.getMessage();
				// A failure to set the name is only logged, and saving continues with the sender
				// address unchanged.
				KIM.logger.log(Level.SEVERE, message, ex);
			}
		}

		// Write metafile:

		long createdTimestamp = Instant.now().getEpochSecond() * 1000;
		// Seconds times 1000 gives milliseconds with the sub-second part dropped; for example,
		// 1,000,000,123 ms becomes 1,000,000,000. The created and last-change timestamps get the
		// same value.
		bean.setCreatedTimestamp(createdTimestamp);
		bean.setTimestamp(createdTimestamp);
		// The header value comes from the service type; the argument true is passed as it stands.
		bean.setXKIMHeader(bean.getServiceType().getValueForHeader(true));
		// The text goes into the draft directory created above, so this step must follow
		// createDraftDir.
		result = ((ServiceBean) bean).copyMessageTextToDraftDir(messageText);
		if (result == null) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
					0, KIM.pluginName, subtitle, "Beim Ablegen des Nachrichtentexts ist ein unerwarteter Fehler aufgetreten.");
			return false;
		} else if (result.startsWith("ERROR&&")) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
					0, KIM.pluginName, subtitle, "Fehler beim Ablegen des Nachrichtentexts: " + result.split("ERROR&&")[1]);
			return false;
		}

		// Attachment files are copied into the draft directory next; exit deletes the temporary
		// originals only after a save that got past this step.
		result = ((ServiceBean) bean).copyFilesToDraftDir(listAttachmentFiles);
		if (result == null) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
					0, KIM.pluginName, subtitle, "Beim Ablegen der Anhänge ist ein unerwarteter Fehler aufgetreten.");
			return false;
		} else if (result.startsWith("ERROR&&")) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
					0, KIM.pluginName, subtitle, "Fehler beim Ablegen der Anhänge: " + result.split("ERROR&&")[1]);
			return false;
		}

		// Metadata is written last, using the same timestamp as a string and the working recipient
		// and attachment lists. isNewMessage is true only when the ID was obtained in this call.
		result = MConnector.storeOubx(
				bean.getServiceType(), databaseIDString, String.valueOf(createdTimestamp), bean.getSender(), bean.getSubject(), bean.getInReplyTo(),
				listRecipientsTo, listRecipientsCc, listAttachmentFiles, ((ServiceBean) bean).isMdnRequested(), bean.getPatientID(), bean.getErpIndex(), isNewMessage
		);
		if (result == null) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
					0, KIM.pluginName, subtitle, "Beim Schreiben der Meta-Daten ist ein unerwarteter Fehler aufgetreten.");
			return false;
		} else if (result.startsWith("ERROR&&")) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
					0, KIM.pluginName, subtitle, "Fehler beim Schreiben der Meta-Daten: " + result.split("ERROR&&")[1]);
			return false;
		}

		return true;

	}

	/**
	 * Open an external application for viewing an attached file
	 *
	 * @param file      File attached to the message
	 */

	private void openAttachment(File file) {
		// Existence is checked first because a listed file can disappear after it was attached.
		if (!file.exists()) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, "eNachricht: Anhang", "Datei nicht gefunden",
					"<html>Die Datei <tt>" + file.getAbsolutePath() + "</tt> wurde nicht gefunden.</html>");
			return;
		}

		// Desktop.open needs both AWT desktop support and the OPEN action; otherwise the user gets
		// a notice instead of an exception.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1, "eNachricht: Anhang", "Datei kann nicht geöffnet werden",
					"<html>Ihr System unterstützt das Öffnen der Datei nicht:<br>"
						+ "<tt>" + file.getAbsolutePath() + "</tt></html>");
			return;
		}
		try {
			// The wait cursor covers the call to the platform launcher; it is reset both on
			// success and in the IOException branch.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Desktop.getDesktop().open(file);
			setCursor(Cursor.getDefaultCursor());
		} catch (IOException ex) {
			KIM.logger.log(Level.WARNING, "Datei konnte nicht geöffnet werden: " + file.getAbsolutePath(), ex);
			setCursor(Cursor.getDefaultCursor());
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, "eNachricht: Anhang", "Datei kann nicht geöffnet werden",
					"Ihr System kann die Datei <tt>" + file.getAbsolutePath() + "</tt> nicht öffnen: " + ex.getMessage()
			);
		}

	}

	/**
	 * Meaningful only after initComponents has returned; true means the message was saved through
	 * Send.
	 */
	public boolean isToBeSent() {
		return toBeSent;
	}

	/**
	 * Add an attachment to the message
	 */

	private class AddDocumentAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");

		public AddDocumentAction() {
			putValue(NAME, "Anhang hinzufügen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
			putValue(SHORT_DESCRIPTION, "Anhang  hinzufügen");
			putValue(SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// Builds a multi-selection file chooser with system icons, a filter for common
			// attachment types, and the folder remembered from the last confirmed choice.
			FileSystemView fsv = FileSystemView.getFileSystemView();

			// The filter upper-cases each file's extension and looks it up in this set; files
			// without an extension are hidden while the filter is active.
			TreeSet<String> fileSuffixes = new TreeSet<String>();
			fileSuffixes.addAll(Arrays.asList(ImageIO.getReaderFileSuffixes()));
			fileSuffixes.add("PDF");
			fileSuffixes.add("RTF");
			fileSuffixes.add("DOC");
			fileSuffixes.add("DOCX");
			fileSuffixes.add("TXT");
			fileSuffixes.add("ZIP");

			JFileChooser fileChooser = new JFileChooser(currentAttachmentFolder);
			fileChooser.setMultiSelectionEnabled(true);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setDialogTitle("KIM - Datei anhängen");
			fileChooser.setDragEnabled(true);
			fileChooser.setFileSystemView(fsv);
			fileChooser.setFileView(new FileView() {
				@Override
				public Icon getIcon(File f) {
					return fsv.getSystemIcon(f);
				}
			});
			fileChooser.addChoosableFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					// Directories always pass, so the user can still navigate while the filter is
					// active.
					if (f.isDirectory()) {
						return true;
					}
					String extension = FilenameUtils.getExtension(f.getName()).toUpperCase();
					if (extension.isEmpty() || !fileSuffixes.contains((extension))) {
						return false;
					}
					return true;
				}

				@Override
				public String getDescription() {
					return "Gängige Dateien für Anhänge";
				}
			});
			// The chooser's preferred size is derived from the message dialog's content pane: 50
			// pixels narrower and 400 pixels lower.
			fileChooser.setPreferredSize(new Dimension(MessageDialog.this.getContentPane().getWidth() - 50, MessageDialog.this.getContentPane().getHeight() - 400));
			fileChooser.setApproveButtonMnemonic(KeyEvent.VK_A);
			int result = fileChooser.showDialog(MessageDialog.this, "Anfügen");
			if (result == JFileChooser.APPROVE_OPTION) {

				// The folder is remembered only on confirmation; cancelling keeps the previous
				// one.
				currentAttachmentFolder = fileChooser.getCurrentDirectory();
				// Chosen files go through the same directory, duplicate and size rules as dropped
				// files.
				addAttachments(Arrays.asList(fileChooser.getSelectedFiles()));
			}
		}
	}

	/**
	 * Button handler for the "Add recipient" interface
	 */

	private class AddRecipientAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");

		/**
		 * Pane that recipients chosen through this action's popup are added to.
		 */
		private final RecipientsScrollPane scr;

		public AddRecipientAction(RecipientsScrollPane scr, String text, int keyEvent) {
			this.scr = scr;
			putValue(Action.NAME, text);
			putValue(MNEMONIC_KEY, keyEvent);
			putValue(Action.SHORT_DESCRIPTION, text);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only a JButton source opens the popup. The button also keeps the popup as its
			// component popup menu, which the ESC handler checks in order to close it.
			Object source = e.getSource();
			if (source instanceof JButton) {
				JButton btn = (JButton) source;

				// Set the component to show the popup menu
				btn.setComponentPopupMenu(initPopupMenuRecipient(scr));
				// Set the position in the rootPane
				btn.getComponentPopupMenu().show(rootPane, btn.getX() + 5, btn.getY() + btn.getHeight() + 5);
			}
		}
	}

	/**
	 * Button handler for the "Edit sender name" interface
	 */

	private class SenderNameAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "bookmarks-organize");

		public SenderNameAction() {
			putValue(NAME, "Absendernamen bearbeiten");
			putValue(MNEMONIC_KEY, KeyEvent.VK_M);
			putValue(SHORT_DESCRIPTION, "Absendernamen bearbeiten");
			putValue(SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// SenderNameDialog is built modal, so the combo box is rebuilt only after it closes,
			// from listSenderNames as refreshed by its actions. Adding the blank entry to the
			// emptied box selects it, so any earlier choice has to be made again.
			SenderNameDialog dialog = new SenderNameDialog();
			dialog.showComponents();

			cmbSenderName.removeAllItems();
			cmbSenderName.addItem("");
			for (SenderName senderName : listSenderNames) {
				cmbSenderName.addItem(senderName.getSenderName());
			}

		}
	}

	/**
	 * Button handler for the "Cancel" interface
	 */

	private class CancelAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public CancelAction() {
			putValue(NAME, "Abbrechen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SHORT_DESCRIPTION, "Eingaben verwerfen");
			putValue(SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only the answer "2" discards the input; exit(true) then deletes the temporary files
			// and makes initComponents return null.
			String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
					KIM.evaClient.getMainFrame(), null, "KIM", "Nachricht verwerfen",
					"Wollen Sie Ihre Änderungen verwerfen?", "1", false, null);
			if ("2".equals(answer)) {
				exit(true);
			}
		}
	}

	/**
	 * Button handler for the "Save and exit" interface
	 */

	private class SaveAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-save");

		public SaveAction() {
			putValue(NAME, "Speichern im Postausgang");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(SHORT_DESCRIPTION, "Nachricht im Postausgang ablegen");
			putValue(SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog closes only after a complete save; on failure it stays open with
			// everything entered.
			boolean saved = saveMessage();
			if (saved) {
				exit(false);
			}
		}
	}

	/**
	 * Button handler for the "Send" interface
	 */
	private class SendAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-send");

		public SendAction() {
			putValue(NAME, "Nachricht senden");
			putValue(MNEMONIC_KEY, KeyEvent.VK_E);
			putValue(SHORT_DESCRIPTION, "Nachricht senden");
			putValue(SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Saves through the same path and only marks toBeSent for isToBeSent; this dialog does
			// not send anything itself.
			boolean saved = saveMessage();
			if (saved) {
				toBeSent = true;
				exit(false);
			}
		}
	}

	/**
	 * Dialog for managing the sender name settings for the KIM account
	 */

	private class SenderNameDialog extends JDialog {

		/**
		 * Display copy of listSenderNames. Positions in this model are used as indices into
		 * listSenderNames, so both must keep the same order.
		 */
		private DefaultListModel<String> namesListModel;
		private JList<String> namesList;
		private CancelAction cancelAction;
		private AddNameAction addNameAction;
		private EditNameAction editNameAction;
		private RemoveNameAction removeNameAction;

		public SenderNameDialog() {
			super(KIM.evaClient.getMainFrame(), true);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setTitle("Absendernamen");
		}

		public void showComponents() {

			// Fills the list from listSenderNames, keeps edit and remove disabled until a row is
			// selected, wires double-click editing and ESC closing, then shows the modal dialog.
			namesListModel = new DefaultListModel<String>();
			for (SenderName senderName : listSenderNames) {
				namesListModel.addElement(senderName.getSenderName());
			}

			namesList = new JList<String>(namesListModel);
			namesList.setVisibleRowCount(5);
			namesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane scrNames = new JScrollPane(namesList);

			cancelAction = new CancelAction();
			JButton cancelButton = new JButton(cancelAction);
			addNameAction = new AddNameAction();
			JButton btnAddName = new JButton(addNameAction);
			editNameAction = new EditNameAction();
			JButton btnEditName = new JButton(editNameAction);
			editNameAction.setEnabled(false);
			removeNameAction = new RemoveNameAction();
			JButton btnRemoveName = new JButton(removeNameAction);
			removeNameAction.setEnabled(false);

			ListSelectionModel lsmNames = namesList.getSelectionModel();
			// Edit and remove are enabled only while a row is selected, so their actions can use
			// getSelectedIndex without a -1 check.
			lsmNames.addListSelectionListener(e -> {
				boolean selectionNotEmpty = !namesList.isSelectionEmpty();
				editNameAction.setEnabled(selectionNotEmpty);
				removeNameAction.setEnabled(selectionNotEmpty);
			});

			rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			// ESC closes only this sub-dialog; the message dialog stays open.
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
			rootPane.getActionMap().put("ESC", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					dispose();
				}
			});

			namesList.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent mouseEvent) {
					int selectedIndex = namesList.getSelectedIndex();
					// A double-click with a selected row edits that row through the same path as
					// EditNameAction.
					if ((mouseEvent.getClickCount() == 2) && (selectedIndex > -1)) {
						int senderNameIndex = listSenderNames.get(selectedIndex).getIndex();
						editSenderName(selectedIndex, senderNameIndex);
					}
				}
			});

			ButtonPanel buttonPanel = new ButtonPanel();
			buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
			buttonPanel.add(btnAddName);
			buttonPanel.add(btnEditName);
			buttonPanel.add(btnRemoveName);
			buttonPanel.add(cancelButton);
			Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
			buttonPanel.setBorder(border);

			setLayout(new BorderLayout());
			add(scrNames, BorderLayout.CENTER);
			add(buttonPanel, BorderLayout.SOUTH);
			pack();

			setLocationRelativeTo(KIM.mainPanel);
			setVisible(true);

		}

		/**
		 * Edit a sender name entry (index + String)
		 *
		 * @param selectedIndex    Selected index within the list of existing sender names
		 * @param senderNameIndex  The key of the sender name entry to be edited
		 */

		void editSenderName(int selectedIndex, int senderNameIndex) {
			// Prefills the input with the current name and, unless showDialog returns null,
			// overwrites the node at senderNameIndex with the new text. The database is re-read
			// before the visible row changes, so the row is updated only when both the write and
			// the read succeeded.
			InputDialog inputDialog = InputDialog.getInstance(KIM.evaClient);
			inputDialog.getInputField().setText(listSenderNames.get(selectedIndex).getSenderName());
			String nameString = inputDialog.showDialog(null, null, 0, "KIM", "Absendernamen hinzufügen",
					"Bitte geben Sie einen Absendernamen ein:");
			if (nameString != null) {
				Globals senderNameGlobals = new Globals("PRM",
						new String[] { "TI", "KIM", "account", accountId, "senderNames" });
				// Reusing the existing key replaces the entry instead of creating another one.
				Global editedEntry = new Global(new String[] { String.valueOf(senderNameIndex) });
				editedEntry.setValue(nameString);
				senderNameGlobals.addGlobal(editedEntry);

				try {
					KIM.evaConnector.setGlobals(KIM.uci, senderNameGlobals);
				} catch (RemoteException | MumpsExecuteException ex) {
					String message = "Fehler beim Schreiben in die Datenbank: " + ex.getMessage();
					EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Schreiben in die Datenbank", message);
					KIM.logger.log(Level.SEVERE, message, ex);
					return;
				}

				// Update view:
				String rval = readSenderNames(accountId);
				if (rval == null || rval.startsWith("ERROR&&")) {
					String message = rval == null ? "Fehler beim Lesen der Absendernamen: unerwarteter Fehler" : rval.split("ERROR&&")[1];
					EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Absendernamen lesen", message);
					return;
				}
				// Only the edited row's text changes in the model; the list is not rebuilt.
				namesListModel.set(selectedIndex, nameString);
			}
		}

		private class CancelAction extends AbstractAction {

			private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

			public CancelAction() {
				putValue(NAME, "Schließen");
				putValue(MNEMONIC_KEY, KeyEvent.VK_C);
				putValue(SHORT_DESCRIPTION, "Dialog schließen");
				putValue(SMALL_ICON, icon);
				putValue(Action.LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Closes only this sub-dialog; changes already written to the database stay.
				dispose();
			}
		}

		private class AddNameAction extends AbstractAction {

			private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");

			public AddNameAction() {
				putValue(NAME, "Absendernamen hinzufügen");
				putValue(MNEMONIC_KEY, KeyEvent.VK_H);
				putValue(SHORT_DESCRIPTION, "Absendernamen hinzufügen");
				putValue(SMALL_ICON, icon);
				putValue(Action.LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				InputDialog inputDialog = InputDialog.getInstance(KIM.evaClient);
				inputDialog.getInputField().setText("");
				String nameString = inputDialog.showDialog(null, null, 0, "KIM", "Absendernamen hinzufügen",
						"Bitte geben Sie einen neuen Absendernamen ein:");
				if (nameString != null) {
					Globals senderNameGlobals = new Globals("PRM",
							new String[] { "TI", "KIM", "account", accountId, "senderNames" });
					// New entries get the next key after the highest one read; for example, keys
					// 1, 2 and 5 give 6, and an empty list gives 1.
					Global newEntry = new Global(new String[] { String.valueOf(lastSenderNameIndex + 1) });
					newEntry.setValue(nameString);
					senderNameGlobals.addGlobal(newEntry);

					try {
						KIM.evaConnector.setGlobals(KIM.uci, senderNameGlobals);
					} catch (RemoteException | MumpsExecuteException ex) {
						String message = "Fehler beim Schreiben in die Datenbank: " + ex.getMessage();
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Schreiben in die Datenbank", message);
						KIM.logger.log(Level.SEVERE, message, ex);
						return;
					}

					// Update view:
					String rval = readSenderNames(accountId);
					if (rval == null || rval.startsWith("ERROR&&")) {
						String message = rval == null ? "Fehler beim Lesen der Absendernamen: unerwarteter Fehler" : rval.split("ERROR&&")[1];
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Absendernamen lesen", message);
						return;
					}
					// The new name is appended at the end of the view after the database write and
					// re-read succeeded.
					namesListModel.addElement(nameString);
				}
			}
		}

		private class EditNameAction extends AbstractAction {

			private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

			public EditNameAction() {
				putValue(NAME, "Absendernamen bearbeiten");
				putValue(MNEMONIC_KEY, KeyEvent.VK_B);
				putValue(SHORT_DESCRIPTION, "Absendernamen bearbeiten");
				putValue(SMALL_ICON, icon);
				putValue(Action.LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// The action is enabled only while a row is selected, so selectedIndex is at least
				// 0 here.
				int selectedIndex = namesList.getSelectedIndex();
				int senderNameIndex = listSenderNames.get(selectedIndex).getIndex();
				editSenderName(selectedIndex, senderNameIndex);
			}
		}

		private class RemoveNameAction extends AbstractAction {

			private final ImageIcon icon = Icons.getSmallImageIcon("actions", "window-close");

			public RemoveNameAction() {
				putValue(NAME, "Absendernamen löschen");
				putValue(MNEMONIC_KEY, KeyEvent.VK_L);
				putValue(SHORT_DESCRIPTION, "Absendernamen löschen");
				putValue(SMALL_ICON, icon);
				putValue(Action.LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedIndex = namesList.getSelectedIndex();
				// The entry's database key, not its list position, identifies the node to delete.
				int senderNameIndex = listSenderNames.get(selectedIndex).getIndex();
				String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
						KIM.evaClient.getMainFrame(), null, "KIM",
						"Absendernamen löschen",
						"Wollen Sie den Absendernamen " + listSenderNames.get(selectedIndex).getSenderName() + " wirklich löschen?",
						"1", false, null);
				if ("2".equals(answer)) {

					try {
						// Deletes the node with a command built from the same subscripts
						// readSenderNames reads, with the account ID and key inserted as they
						// stand.
						KIM.evaConnector.executeCommand(KIM.uci, "K ^PRM(\"TI\",\"KIM\",\"account\"," + accountId + ",\"senderNames\"," + senderNameIndex + ")");
					} catch (RemoteException | MumpsExecuteException ex) {
						String message = "Fehler beim Schreiben in die Datenbank: " + ex.getMessage();
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Schreiben in die Datenbank", message);
						KIM.logger.log(Level.SEVERE, message, ex);
						return;
					}

					// Update view:
					String rval = readSenderNames(accountId);
					if (rval == null || rval.startsWith("ERROR&&")) {
						String message = rval == null ? "Fehler beim Lesen der Absendernamen: unerwarteter Fehler" : rval.split("ERROR&&")[1];
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Absendernamen lesen", message);
						return;
					}
					// The row leaves the view only after the database delete and the re-read
					// succeeded.
					namesListModel.remove(selectedIndex);

				}
			}
		}
	}

	/**
	 * Mouse listener for an attachment.
	 */

	private class AttachmentMouseListener extends MouseAdapter {

		private final File file;

		public AttachmentMouseListener(File file) {
			this.file = file;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// A double-click or more opens the file with the platform's default application.
			if (e.getClickCount() >= 2) {
				openAttachment(file);
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// The popup trigger is checked on both press and release because platforms differ in
			// which event reports isPopupTrigger.
			showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		private void showPopup(MouseEvent e) {
			if (e.isPopupTrigger())  {
				// A one-item context menu offering the same open action as a double-click.
				JPopupMenu popupMenu = new JPopupMenu();
				JMenuItem popupItem = new JMenuItem("Öffnen");
				popupItem.addActionListener(actionEvent -> openAttachment(file));
				popupMenu.add(popupItem);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}

	}

}
