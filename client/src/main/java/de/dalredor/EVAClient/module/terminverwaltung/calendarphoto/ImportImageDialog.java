/*
 * Runs a modal dialog where the user picks a folder, browses its image files in a table, previews
 * the selected image and uploads it as the picture for the given calendar. The table and its
 * workers report back through property-change events whose source is a GetImageWorker or a
 * FileTableUpdateWorker. propertyChange turns these into status-bar text, progress and the enabled
 * state of the save action. The loaded image sits in the image field, which the save action reads.
 * Recent folders are read from user preferences in initComponents and written back by exit, which
 * both window closing and the cancel action call before disposing.
 */
package de.dalredor.EVAClient.module.terminverwaltung.calendarphoto;

import com.jidesoft.grid.TableUtils;
import com.jidesoft.status.ProgressStatusBarItem;
import com.jidesoft.status.StatusBar;
import com.jidesoft.swing.FolderChooser;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * The dialog listens to the file table, and initComponents registers it there only after every
 * component the events touch has been built.
 */
public class ImportImageDialog extends JDialog implements PropertyChangeListener {

    public static final Border EMPTY_BORDER_2 = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    public static final Border LINE_BORDER_NIMBUS_FOCUS_2 = BorderFactory.createLineBorder(new Color(115, 164, 209), 2);
    private static final ImageIcon folderIcon = Icons.getSmallImageIcon("places", "folder-image-people");
    /**
     * Preferences node holding the recent-folder list under the keys "0_import_folder_mru" to
     * "8_import_folder_mru", with index 0 the most recent.
     */
    private static final String prefsNode = "/de/dalredor/EVAClient/EVAClient/eastside/patientphoto/importfolder";
    private final java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(prefsNode);
    private final EVAClient evaClient;
    /**
     * Calendar name that PhotoPanel.saveImage uses as the file name of the uploaded picture.
     */
    private String calendar;
    private Action cancelAction;
    private BrowseFolderAction browseFolderAction;
    private SavePhotoAction savePhotoAction;
    private JButton saveButton;
    private JLabel tableLabel;
    private JScrollPane tableScroll;
    private ImportFileTable importFileTable;
    private JPanel fileTablePanel;
    private ImagePanel imagePanel;
    private Dimension size;
    private JButton browseButton;
    /**
     * Recent folders, most recent first; the same list is handed to the FolderChooser and written
     * back to preferences in exit.
     */
    private LinkedList<String> recentList;
    private File currentFolder;
    private JTextField folderTextField;
    /**
     * Last image delivered by the image worker, or null when none is loaded or it has just been
     * saved.
     */
    private BufferedImage image;
    private StatusBar statusBarTable, statusBarPhoto;
    private ProgressStatusBarItem progressStatusBarItemImage, progressStatusBarItemFiles;

    /**
     * Because the dialog is modal, setVisible blocks the caller until the dialog is closed.
     */
    public ImportImageDialog(EVAClient evaClient, String calendar) {
        super();
        this.evaClient = evaClient;
        this.calendar = calendar;

        initComponents();

        setVisible(true);
    }

    private void initComponents() {
        // Preview size scales with the font factor, e.g. a factor of 1.5 gives 480 x 360 pixels.
        size = new Dimension((int) (320 * evaClient.getFontSizeFactor()), (int) (240 * evaClient.getFontSizeFactor()));


        recentList = new LinkedList<String>();

        // Load the recently used import folders that still exist
        for (int i = 0; i < 9; i++) {
            // A missing key yields "", which is skipped, and folders that no longer exist are
            // dropped, so gaps in the stored keys close up while the order is kept.
            String folder = prefs.get(i + "_import_folder_mru", "");
            if (!folder.isEmpty()) {
                File mruFolder = new File(folder);
                if (mruFolder.exists()) {
                    recentList.addLast(folder);
                }
            }
        }

        // With no usable recent folder, the dialog starts in the platform's default directory as
        // reported by a JFileChooser's file system view.
        if (recentList.isEmpty() || recentList.getFirst().isEmpty()) {
            JFileChooser fc = new JFileChooser();
            currentFolder = fc.getFileSystemView().getDefaultDirectory();
        } else {
            currentFolder = new File(recentList.getFirst());
        }

        folderTextField = new JTextField(currentFolder.getAbsolutePath(), 30);
        folderTextField.setFocusable(false);
        folderTextField.setEditable(false);

        browseFolderAction = new BrowseFolderAction();

        browseButton = new JButton(browseFolderAction);

        // The placeholder icon is passed only when a patient ID greater than zero is set;
        // otherwise the preview gets null.
        imagePanel = new ImagePanel(evaClient, size, (evaClient.getPatientID() > 0 ? Icons.getImageIcon("64", "apps",
                "system-users") : null));
        imagePanel.setBorder(BorderFactory.createEtchedBorder());

        importFileTable = new ImportFileTable(this, this, evaClient, currentFolder);

        // Column 1 is fitted to its content, and column 2 is fitted with the extra flag set to
        // true.
        TableUtils.autoResizeColumn(importFileTable, 1);
        TableUtils.autoResizeColumn(importFileTable, 2, true);
        tableScroll = new javax.swing.JScrollPane();
        tableScroll.setViewportView(importFileTable);
        tableScroll.getViewport().setOpaque(true);
        tableScroll.getViewport().setBackground(Color.WHITE);
        tableScroll.setAlignmentX(Component.LEFT_ALIGNMENT);

        tableLabel = new JLabel();
        tableLabel.setText("Import-Ordner:");

        tableLabel.setIcon(folderIcon);

        tableLabel.setDisplayedMnemonic('I');

        tableLabel.setLabelFor(importFileTable);

        statusBarTable = new StatusBar();
        progressStatusBarItemFiles = new ProgressStatusBarItem();
        statusBarTable.add(progressStatusBarItemFiles);

        fileTablePanel = new JPanel(new BorderLayout());
        // Width 0 leaves the width to the layout's growx constraint, while the height matches the
        // preview.
        fileTablePanel.setPreferredSize(new Dimension(0, size.height));
        fileTablePanel.add(tableScroll, BorderLayout.CENTER);
        fileTablePanel.add(statusBarTable, BorderLayout.SOUTH);

        progressStatusBarItemImage = new ProgressStatusBarItem();
        savePhotoAction = new SavePhotoAction();
        saveButton = new JButton(savePhotoAction);

        statusBarPhoto = new StatusBar();
        statusBarPhoto.add(progressStatusBarItemImage);
        statusBarPhoto.add(saveButton);

        cancelAction = new CancelAction();

        StyledLabel infoLabel = null;
        // This warning appears under the same condition (patient ID > 0) that makes
        // SavePhotoAction delete the source file after a successful save.
        if (evaClient.getPatientID() > 0) {
            infoLabel = StyledLabelBuilder.createStyledLabel("{Hinweis\\: Die Quelldatei wird nach dem Speichern gelöscht.:f:red,b}");
            infoLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
        }

        setIconImages(evaClient.getIconImages());

        setLayout(new MigLayout());

        add(tableLabel, "split");
        add(browseButton, "gap push, wrap");
        add(folderTextField, "growx, wrap");

        add(fileTablePanel, "growx, wrap");

        add(imagePanel, "growx, wrap");

        add(statusBarPhoto, "growx, wrap");

        if (infoLabel != null) {
            add(infoLabel, "growx, wrap");
        }

        setModal(true);

        setResizable(false);

        setTitle("EVA - Bild einlesen");

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // pack comes before setLocationRelativeTo so that the dialog's final size is known when it
        // is centred.
        pack();

        addWindowListener(new CloseWindowAction());

        // Escape anywhere in the window runs cancelAction, which ends in exit just like closing
        // the window does.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);

        setLocationRelativeTo(evaClient.getTerminalPanel());

        // Events update savePhotoAction, imagePanel and both status items, so the listener is
        // attached only after all of them exist.
        importFileTable.addPropertyChangeListener(this);
    }

    /**
     * Releases the table, image and preview, then saves the recent-folder list before disposing
     * the dialog.
     */
    private void exit() {
        importFileTable.dispose();
        if (image != null) {
            image.flush();
        }

        if (imagePanel != null) {
            imagePanel.cleanup();
        }

        // Writes the list compactly from key 0 upward, e.g. [A, B] becomes 0=A and 1=B; if the
        // list holds more than nine entries, keys past 8 are written too, but the loader reads
        // back only 0 to 8.
        int i = 0;
        for (String folder : recentList) {
            if (!folder.isEmpty()) {
                prefs.put(i + "_import_folder_mru", folder);
                i++;
            }
        }
        // Removes the now-unused keys up to 8, so entries from an earlier, longer list are not
        // loaded again.
        for (; i < 9; i++) {
            prefs.remove(i + "_import_folder_mru");
        }

        // When the window is closed, DISPOSE_ON_CLOSE disposes the dialog anyway, and this call
        // covers the cancel path.
        dispose();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object source = evt.getSource();
        String propertyName = evt.getPropertyName();
        Object newValue = evt.getNewValue();

        // Events are told apart by the class of their source: GetImageWorker events drive the
        // preview, and FileTableUpdateWorker events drive the file-count status.
        if (source instanceof GetImageWorker) {

            if (propertyName.equals("IMAGE_LOADING")) {

                // Saving is blocked while a new image loads, and the preview is cleared so it
                // never shows the old image next to new progress.
                savePhotoAction.setEnabled(false);

                imagePanel.updateImage(null, null, null, 0);

                progressStatusBarItemImage.setProgressStatus("Das Bild wird geladen ...");

                progressStatusBarItemImage.setProgress(0);

                progressStatusBarItemImage.showProgress();
            } else if (propertyName.equals("IMAGE_PROGRESS")) {
                if (newValue != null) {
                    progressStatusBarItemImage.setProgress((int) newValue);
                }
            } else if (propertyName.equals("IMAGE_LOADED")) {
                // A null value or anything other than a BufferedImage counts as "no image", and
                // then save stays disabled.
                if (newValue != null && newValue instanceof BufferedImage) {
                    image = (BufferedImage) newValue;

                    progressStatusBarItemImage.setStatus("Das Bild wurde geladen");
                } else {
                    image = null;
                    progressStatusBarItemImage.setStatus("Es ist kein Bild geladen");
                }

                savePhotoAction.setEnabled(image != null);

                progressStatusBarItemImage.showStatus();

                imagePanel.updateImage(null, null, image, 0);
            }
        } else
        if (source instanceof FileTableUpdateWorker) {
            // Skips SwingWorker's built-in "state" property and events without a value, because
            // the branches below cast newValue to int.
            if (newValue == null || propertyName.equals("state")) {
                return;
            }
            if (propertyName.equals("start")) {
                progressStatusBarItemFiles.setProgressStatus("Der Ordner wird durchsucht ...");

                progressStatusBarItemFiles.setProgress(0);

                progressStatusBarItemFiles.showProgress();
            } else if (propertyName.equals("progress")) {
                int progress = (int) newValue;

                progressStatusBarItemFiles.setProgress(progress);
            } else if (propertyName.equals("done")) {
                TableUtils.autoResizeAllRows(importFileTable);

                // After a rescan, the rows are resized to their content and the previously
                // selected row is selected again.
                importFileTable.selectLastSeletedRow();

                // -2: folder missing, -1: no read access, otherwise number of importable files
                int fileCount = (int) newValue;

                StringBuilder statusString = new StringBuilder(" ");

                // A count of 1 gives " 1 importierbare Bild-Datei im Ordner"; a count of 3 adds
                // "en" and gives " 3 importierbare Bild-Dateien im Ordner".
                if (fileCount == -2) {
                    statusString.append("Der Ordner ist nicht vorhanden");
                } else if (fileCount == -1) {
                    statusString.append("Kein Lesezugriff auf den Ordner!");
                } else if (fileCount == 0) {
                    statusString.append("Keine importierbaren Bild-Dateien im Ordner");
                } else {
                    statusString.append(fileCount);
                    statusString.append(" importierbare Bild-Datei");
                    if (fileCount > 1) {
                        statusString.append("en");
                    }
                    statusString.append(" im Ordner");
                }

                progressStatusBarItemFiles.setStatus(statusString.toString());

                progressStatusBarItemFiles.showStatus();
            }
        }
    }

    /**
     * windowClosing runs the same cleanup as cancel, and windowClosed afterwards returns focus to
     * the terminal frame when one exists.
     */
    private class CloseWindowAction extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            exit();
        }

        @Override
        public void windowClosed(WindowEvent e) {
            if (evaClient != null && evaClient.getTerminalPanel() != null) {
                evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            }
        }
    }
    
    private class BrowseFolderAction extends AbstractActions.AbstractBrowseFolderAction {
        public BrowseFolderAction() {
            putValue(Action.LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "document-open-folder"));
            
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
        }
        
        @Override
        public void actionPerformed(ActionEvent evt) {

            FolderChooser folderChooser = new FolderChooser();
            folderChooser.setAvailableButtons(folderChooser.getAvailableButtons() & ~1);
            
            folderChooser.setCurrentDirectory(currentFolder);

            // The chooser shows recentList as its recent folders, so reordering below is visible
            // there on the next browse.
            folderChooser.setRecentList(recentList);

            folderChooser.setFileHidingEnabled(true);

            int result = folderChooser.showOpenDialog(browseButton.getTopLevelAncestor());

            if (result == FolderChooser.APPROVE_OPTION) {
                currentFolder = folderChooser.getSelectedFile();

                // Moves the chosen folder to the front without duplicates, e.g. [A, B, C] with C
                // chosen becomes [C, A, B].
                if (recentList.contains(currentFolder.getAbsolutePath())) {
                    recentList.remove(currentFolder.getAbsolutePath());
                }
                recentList.addFirst(currentFolder.getAbsolutePath());

                // Reloads the table for the new folder; the scan reports back through the
                // FileTableUpdateWorker events handled in propertyChange.
                importFileTable.changeDir(currentFolder);

                folderTextField.setText(currentFolder.getAbsolutePath());

                importFileTable.requestFocusInWindow();
            }

        }
    }

    private class CancelAction extends AbstractActions.AbstractCancelAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            exit();
        }
    }

    /**
     * Starts disabled and is enabled by propertyChange only once an image has loaded.
     */
    private class SavePhotoAction extends AbstractAction {

        public SavePhotoAction() {

            putValue(Action.NAME, "Speichern");

            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);

            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "document-save"));

            putValue(Action.LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "document-save"));

            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // saveImage returns false when the user declines overwriting or the upload fails, and
            // in both cases nothing further happens here.
            if ((image != null) && (PhotoPanel.saveImage(ImportImageDialog.this, evaClient, image, calendar))) {

                // The selected source file is deleted only in patient context, which matches the
                // warning label.
                if (evaClient.getPatientID() > 0) {
                    importFileTable.deleteSelectedFile();
                }

                // Once image is null, pressing Save again does nothing until another image loads.
                image.flush();
                image = null;

            }
        }
    }
}
