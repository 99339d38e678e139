/*
 * A modal dialog that lets the user pick a folder, choose an image file from a table listing that
 * folder, preview it and save it as a patient photo. The constructor builds every component and
 * then shows the dialog. Events from the file table drive the two status bars. Events whose source
 * is a GetImageWorker drive the preview and the save button, and events whose source is a
 * FileTableUpdateWorker drive the folder-scan status. Up to nine recently used folders are read
 * from user preferences when the dialog is built and written back in exit, which the close button,
 * Escape and the cancel action all run.
 */
package de.dalredor.EVAClient.eastside.patientphoto;

import com.jidesoft.grid.TableUtils;
import com.jidesoft.status.ProgressStatusBarItem;
import com.jidesoft.swing.FolderChooser;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.border.Border;

public class ImportImageDialog extends JDialog implements PropertyChangeListener {
	public final static Border EMPTY_BORDER_2 = BorderFactory.createEmptyBorder(2, 2,    2, 2);
	public final static Border LINE_BORDER_NIMBUS_FOCUS_2 = BorderFactory.createLineBorder(new Color( 115, 164, 209), 2);

	/**
	 * Because the dialog is modal, setVisible(true) blocks, so this constructor returns only after
	 * the dialog has been closed.
	 */
	public ImportImageDialog(final EVAClient evaClient) {
		this.evaClient = evaClient;
		this.initComponents();
		this.setVisible(true);
	}

	private void initComponents() {
		// Base size 320x240 is scaled by the client's font factor, and the cast truncates, e.g. a
		// factor of 1.5 gives 480x360.
		this.size = new java.awt.Dimension((int)(320.0f * this.evaClient.getFontSizeFactor()), (int)(240.0f * this.evaClient.getFontSizeFactor()));

		this.recentList = new LinkedList<String>();
		// Reads keys 0 to 8 in order and skips entries that are empty or point to folders that no
		// longer exist, so the surviving folders keep their order with the gaps closed.
		for (int i = 0; i < 9; i++) {
			String folder = this.prefs.get(i+"_import_folder_mru", "");
			if (!folder.isEmpty()) {
				if (new File(folder).exists()) {
					this.recentList.addLast(folder);
				}
			}
		}

		// With no usable recent folder, the start folder is the platform's default directory as
		// reported by a file chooser's file system view.
		if (this.recentList.isEmpty() || this.recentList.getFirst().isEmpty()) {
			this.currentFolder = new javax.swing.JFileChooser().getFileSystemView().getDefaultDirectory();
		}
		else {
			this.currentFolder = new File(this.recentList.getFirst());
		}

		// The path field can't be focused or edited; only the browse action changes its text.
		this.folderTextField = new javax.swing.JTextField(this.currentFolder.getAbsolutePath(), 30);
		this.folderTextField.setFocusable(false);
		this.folderTextField.setEditable(false);

		this.browseFolderAction = new BrowseFolderAction();

		this.browseButton = new javax.swing.JButton(this.browseFolderAction);

		// The preview panel gets a placeholder icon only when a patient ID greater than zero is
		// set, otherwise null.
		this.imagePanel = new de.dalredor.EVAClient.eastside.patientphoto.ImagePanel(this.evaClient, this.size, (this.evaClient.getPatientID() <= 0 ? null : Icons.getImageIcon("64", "apps", "system-users")));
		this.imagePanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		// The table starts out listing the current folder; this dialog is passed in both argument
		// positions.
		this.importFileTable = new de.dalredor.EVAClient.eastside.patientphoto.ImportFileTable(this, this, this.evaClient, this.currentFolder);
		TableUtils.autoResizeColumn(this.importFileTable, 1);
		TableUtils.autoResizeColumn(this.importFileTable, 2, true);

		this.tableScroll = new javax.swing.JScrollPane();
		this.tableScroll.setViewportView(this.importFileTable);
		this.tableScroll.getViewport().setOpaque(true);
		this.tableScroll.getViewport().setBackground(Color.WHITE);
		this.tableScroll.setAlignmentX(javax.swing.JScrollPane.LEFT_ALIGNMENT);
		this.tableLabel = new javax.swing.JLabel();
		this.tableLabel.setText("Import-Ordner:");
		this.tableLabel.setIcon(folderIcon);
		this.tableLabel.setDisplayedMnemonic(KeyEvent.VK_I);
		this.tableLabel.setLabelFor(this.importFileTable);

		this.statusBarTable = new com.jidesoft.status.StatusBar();
		this.progressStatusBarItemFiles = new ProgressStatusBarItem();
		this.statusBarTable.add(this.progressStatusBarItemFiles);

		this.fileTablePanel = new javax.swing.JPanel(new java.awt.BorderLayout());
		// A preferred width of 0 leaves the width to the MigLayout growx constraint, while the
		// height follows the scaled size.
		this.fileTablePanel.setPreferredSize(new java.awt.Dimension(0, this.size.height));
		this.fileTablePanel.add(this.tableScroll, java.awt.BorderLayout.CENTER);
		this.fileTablePanel.add(this.statusBarTable, java.awt.BorderLayout.SOUTH);

		this.progressStatusBarItemImage = new ProgressStatusBarItem();

		this.savePhotoAction = new SavePhotoAction();

		this.saveButton = new javax.swing.JButton(this.savePhotoAction);

		this.statusBarPhoto = new com.jidesoft.status.StatusBar();
		this.statusBarPhoto.add(this.progressStatusBarItemImage);
		this.statusBarPhoto.add(this.saveButton);

		this.cancelAction = new CancelAction();

		StyledLabel advice = null;
		// The red hint that the source file is deleted is shown under the same condition under
		// which SavePhotoAction deletes it: a patient ID greater than zero.
		if (this.evaClient.getPatientID() > 0) {
			advice = StyledLabelBuilder.createStyledLabel("{Hinweis\\: Die Quelldatei wird nach dem Speichern gelöscht.:f:red,b}");
			advice.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		}

		this.setIconImages(evaClient.getIconImages());
		this.setLayout(new net.miginfocom.swing.MigLayout());
		this.add(this.tableLabel, "split");
		this.add(this.browseButton, "gap push, wrap");
		this.add(this.folderTextField, "growx, wrap");
		this.add(this.fileTablePanel, "growx, wrap");
		this.add(this.imagePanel, "growx, wrap");
		this.add(this.statusBarPhoto, "growx, wrap");
		if (advice != null) {
			this.add(advice, "growx, wrap");
		}

		this.setModal(true);
		this.setResizable(false);
		this.setTitle("EVA - Bild einlesen");
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		this.pack();

		this.addWindowListener(new CloseWindowAction());
		// Escape is bound for the whole window to the cancel action, so it runs exit just like
		// closing the window does.
		this.rootPane.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(javax.swing.KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		this.rootPane.getActionMap().put("ESC", this.cancelAction);

		this.setLocationRelativeTo(this.evaClient.getTerminalPanel());

		// The listener is registered last, after every component that propertyChange touches has
		// been created.
		this.importFileTable.addPropertyChangeListener(this);
	}

	/**
	 * Opens a folder chooser on the current folder with the recent list, and switches the table to
	 * the chosen folder.
	 */
	private class BrowseFolderAction extends AbstractActions.AbstractBrowseFolderAction {
		public BrowseFolderAction() {
			this.putValue(Action.LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "document-open-folder"));
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			FolderChooser folderChooser = new FolderChooser();
			// hide the first chooser button
			folderChooser.setAvailableButtons(folderChooser.getAvailableButtons() & ~1);
			folderChooser.setCurrentDirectory(currentFolder);
			folderChooser.setRecentList(recentList);
			folderChooser.setFileHidingEnabled(true);
			int result = folderChooser.showOpenDialog(browseButton.getTopLevelAncestor());
			// On approval the chosen path moves to the head of the recent list without a
			// duplicate, e.g. [A, B, C] with B chosen becomes [B, A, C].
			if(result == FolderChooser.APPROVE_OPTION) {
				currentFolder = folderChooser.getSelectedFile();
				if (recentList.contains(currentFolder.getAbsolutePath())) {
					recentList.remove(currentFolder.getAbsolutePath());
				}
				recentList.addFirst(currentFolder.getAbsolutePath());

				// The table is switched to the new folder first, then the path field is updated
				// and focus goes back to the table.
				importFileTable.changeDir(currentFolder);
				folderTextField.setText(currentFolder.getAbsolutePath());
				importFileTable.requestFocusInWindow();
			}
		}
	}

	/**
	 * Starts disabled; only an IMAGE_LOADED event carrying a BufferedImage enables it.
	 */
	private class SavePhotoAction extends javax.swing.AbstractAction {
		public SavePhotoAction() {
			this.putValue(Action.NAME, "Speichern");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			this.putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "document-save"));
			this.putValue(Action.LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "document-save"));
			this.setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			if (image != null) {
				// Only after a successful save is the selected source file deleted (for an
				// existing patient) and the image released. The action stays enabled afterwards
				// but does nothing until another image loads, because image is null.
				if(PhotoPanel.saveImage(ImportImageDialog.this, evaClient, image)) {
					// wenn der Patient schon vorhanden ist, kann die importierte Datei gelöscht werden
					if (evaClient.getPatientID() > 0) {
						importFileTable.deleteSelectedFile();
					}
					image.flush();
					image = null;
				}

			}
		}
	}

	private class CancelAction extends AbstractActions.AbstractCancelAction {
		public void actionPerformed(ActionEvent e) {
			exit();
		}
	}

	/**
	 * Closing runs the shared exit cleanup, and once the dialog is closed focus returns to the
	 * terminal frame if there is one.
	 */
	private class CloseWindowAction extends java.awt.event.WindowAdapter {
		@Override
		public void windowClosing(java.awt.event.WindowEvent e) {
			exit();
		}
		@Override
		public void windowClosed(WindowEvent e) {
			if ((evaClient != null) && (evaClient.getTerminalPanel() != null)) {
				evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
			}
		}
	}

	/**
	 * Releases the table, the loaded image and the preview panel, then persists the recent list
	 * and disposes the dialog.
	 */
	private void exit() {
		this.importFileTable.dispose();
		if (this.image != null) {
			this.image.flush();
		}
		if (this.imagePanel != null) {
			this.imagePanel.cleanup();
		}
		// store modified mru-List into prefs
		int idx = 0;
		// Non-empty entries are written to consecutive keys from 0, and leftover keys up to 8 are
		// removed. For example, a two-entry list writes keys 0 and 1 and clears 2 to 8, so entries
		// from an earlier, longer list disappear.
		for(String fName : this.recentList) {
			if(!fName.isEmpty()) {
				this.prefs.put(idx + "_import_folder_mru", fName);
				idx++;
			}
		}
		for (; idx < 9; idx++) {
			this.prefs.remove(idx + "_import_folder_mru");
		}
		this.dispose();
	}

	/**
	 * Sorts events by the type of their source worker and then by property name.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		Object source = evt.getSource();
		String propertyName = evt.getPropertyName();
		Object newValue = evt.getNewValue();
		if (source instanceof GetImageWorker) {
			if (propertyName.equals("IMAGE_LOADING")) {
				// A new load disables saving and clears the preview before progress restarts at 0,
				// so a stale image can't be saved while the next one loads.
				this.savePhotoAction.setEnabled(false);
				this.imagePanel.updateImage(null, null, null, 0);
				this.progressStatusBarItemImage.setProgressStatus("Das Bild wird geladen ...");
				this.progressStatusBarItemImage.setProgress(0);
				this.progressStatusBarItemImage.showProgress();
			} else if (propertyName.equals("IMAGE_PROGRESS")) {
				if (newValue != null) {
					this.progressStatusBarItemImage.setProgress((int)newValue);
				}
			} else if (propertyName.equals("IMAGE_LOADED")) {
				// Any value that isn't a BufferedImage, including null, counts as no image, which
				// keeps the save button disabled.
				if ((newValue != null) && (newValue instanceof BufferedImage)) {
					this.image = (BufferedImage)newValue;
					this.progressStatusBarItemImage.setStatus("Das Bild wurde geladen");
				} else {
					this.image = null;
					this.progressStatusBarItemImage.setStatus("Es ist kein Bild geladen");
				}
				this.savePhotoAction.setEnabled((this.image != null));
				this.progressStatusBarItemImage.showStatus();
				this.imagePanel.updateImage(null, null, this.image, 0);
			}
		} else if (source instanceof FileTableUpdateWorker) {
			// For the folder scanner, events with a null value and the "state" change events are
			// ignored.
			if (newValue == null) return;

			if (propertyName.equals("state")) {
				return;
			} else if (propertyName.equals("start")) {
				this.progressStatusBarItemFiles.setProgressStatus("Der Ordner wird durchsucht ...");
				this.progressStatusBarItemFiles.setProgress(0);
				this.progressStatusBarItemFiles.showProgress();
			} else if (propertyName.equals("progress")) {
				this.progressStatusBarItemFiles.setProgress((int)newValue);
			} else if (propertyName.equals("done")) {
				// Rows are auto-resized only once per dialog, the first time a scan finds any
				// rows.
				if (!this.rowsResized) {
					if (this.importFileTable.getModel().getRowCount() > 0) {
						this.rowsResized = true;
						TableUtils.autoResizeAllRows(this.importFileTable);
					}
				}
				// The earlier row selection is restored after each scan.
				this.importFileTable.selectLastSeletedRow();
				// read number of files in newValue
				int numFiles = ((int)newValue);
				// status message
				StringBuilder statusMessage = new StringBuilder(" ");
				// numFiles: -2 -> dir missing, -1 -> can't read dir, 0 -> empty, > 0 -> number of files
				if (numFiles == -2) {
					statusMessage.append("Der Ordner ist nicht vorhanden");
				} else if (numFiles == -1) {
					statusMessage.append("Kein Lesezugriff auf den Ordner!");
				} else if (numFiles == 0) {
					statusMessage.append("Keine importierbaren Bild-Dateien im Ordner");
				} else {
					// For example, 3 files gives " 3 importierbare Bild-Dateien im Ordner", while
					// exactly 1 file leaves off the "en".
					statusMessage.append(numFiles).append(" importierbare Bild-Datei");
					if (numFiles > 1) {
						statusMessage.append("en");
					}
					statusMessage.append(" im Ordner");
				}
				this.progressStatusBarItemFiles.setStatus(statusMessage.toString());
				this.progressStatusBarItemFiles.showStatus();
			}
		}
	}

	/**
	 * icon of the import folder label
	 */
	private static ImageIcon folderIcon = Icons.getSmallImageIcon("places", "folder-image-people");

	/**
	 * The recent folders are stored under this user-preference node with keys of the form index
	 * plus "_import_folder_mru", index 0 to 8 when read.
	 */
	private static final String prefsNode = "/de/dalredor/EVAClient/EVAClient/eastside/patientphoto/importfolder";
	private java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(prefsNode);

	private final EVAClient evaClient;

	private Action cancelAction;
	private BrowseFolderAction browseFolderAction;
	private SavePhotoAction savePhotoAction;
	private javax.swing.JButton saveButton;
	private javax.swing.JLabel tableLabel;
	private javax.swing.JScrollPane tableScroll;
	/**
	 * Lists the image files of the current folder and sends the loading and scanning events that
	 * propertyChange handles.
	 */
	private ImportFileTable importFileTable;
	private javax.swing.JPanel fileTablePanel;
	private ImagePanel imagePanel;
	private java.awt.Dimension size;
	private JButton browseButton;
	/**
	 * Most recent folder first; it is changed by BrowseFolderAction and saved to preferences by
	 * exit.
	 */
	private LinkedList<String> recentList;
	private File currentFolder;
	private javax.swing.JTextField folderTextField;
	/**
	 * The image from the last IMAGE_LOADED event; it is null when nothing is loaded or after a
	 * save.
	 */
	private BufferedImage image;
	private com.jidesoft.status.StatusBar statusBarTable;
	private com.jidesoft.status.StatusBar statusBarPhoto;
	private com.jidesoft.status.ProgressStatusBarItem progressStatusBarItemImage;
	private com.jidesoft.status.ProgressStatusBarItem progressStatusBarItemFiles;
	/**
	 * Starts false and is set once the first non-empty scan has triggered the row resize.
	 */
	private boolean rowsResized;
}
