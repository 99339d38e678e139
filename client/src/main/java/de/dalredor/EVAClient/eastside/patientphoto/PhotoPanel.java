/*
 * Shows either the current patient's photo stored on the EVA server or, when no patient is
 * selected, a configured logo, and offers a context menu to take, import or delete that photo.
 * showImage builds the server path with getPathToImageFile, checks that the file exists and when
 * it was modified, switches the actions on or off and hands ImagePanel a file path, a resource URL
 * or an already loaded image. The static saveImage and the DeleteAction write or remove that same
 * path and then broadcast a PATPHOTO UPDATE command to listeners. The logo's tooltip and click
 * target sit in shared fields that showImage sets, cleanup clears, and the mouse listener and
 * BrowserWorker read.
 */
package de.dalredor.EVAClient.eastside.patientphoto;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

public class PhotoPanel extends JPanel {
    /**
     * Formats the server's last-modified time for the photo tooltip as day.month.year.
     */
    private final SimpleDateFormat simpleDateFormatter;
    private final EVAClient evaClient;
    private final Logger logger;
    private final ImageIcon noImageLoaded;
    /**
     * Computed once in initComponents and used both as this panel's preferred and minimum size and
     * for the ImagePanel.
     */
    private Dimension size;
    private ImagePanel imagePanel;
    private Action importAction;
    private Action aquireAction;
    private Action deleteAction;

    /**
     * One instance is registered on this panel and on the image panel, so the popup opens wherever
     * the click lands.
     */
    private ContextMouseListener contextMouseListener;

    /**
     * Erzeugt ein neues PhotoPanel
     * @param noImageLoaded Symbol, das als "kein Bild da" angezeigt wird
     */
    public PhotoPanel(EVAClient evaClient, ImageIcon noImageLoaded) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        
        this.noImageLoaded = noImageLoaded;
        simpleDateFormatter = new SimpleDateFormat("dd.MM.yyyy");
        initComponents();
    }

    /**
     * Holt den Titel
     */
    public String getTitle() {
        return "Bild";
    }

    /**
     * Lädt und zeigt das Bild an
     */
    public void showImage(long delay) {
        String pathOfImageFile = null;
        boolean fileExists = false;
        String toolTipText = null;
        String uriString = null;
        EVAConnector evaConnector = evaClient.getEVAConnector();
        if (evaConnector != null) {
            try {
                // The path is built even without a patient. A blank UCI or missing connector
                // yields null, which becomes an IOException that is only logged, leaving
                // fileExists false.
                pathOfImageFile = getPathToImageFile(evaConnector, evaClient.getUCI(), evaClient.getPatientID());
                if (pathOfImageFile == null) {
                    throw new IOException("Das Bild kann nicht gelesen werden: Der Pfad zur Bilddatei ist ungültig");
                }
                fileExists = evaConnector.existsFileOnServer(pathOfImageFile);
                if (fileExists) {
                    // The server returns a millisecond timestamp, which SimpleDateFormat.format
                    // accepts as a Number.
                    long date = evaConnector.getFileLastModifiedOnServer(pathOfImageFile);
                    toolTipText = "Das Bild wurde gespeichert am "+simpleDateFormatter.format(date);
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
            }
        }
        // Delete is offered only when the server confirmed the photo file; after any failure above
        // it stays disabled.
        deleteAction.setEnabled(fileExists);
        
        // Nur wenn man auf einem Windows System arbeitet, ist das Fotografieren moeglich
        aquireAction.setEnabled(evaClient.getPatientID() > 0 
                && System.getProperty("os.name").toLowerCase().contains("windows"));
        
        // The logo branch is taken when no patient is selected (ID below 1) and no photo file was
        // found; otherwise the patient photo, or no source at all, goes to ImagePanel.
        if (evaClient.getPatientID() < 1 && !fileExists) {
            // Kein Patient gewählt: ist das zuletzt geladene Logo noch nicht älter als 60 Sekunden, wird es weiterverwendet
            BufferedImage logoImage = imagePanel.getImage();
            // For example, a call 30 s after a load reuses the shown image. The timestamp is
            // stored before the load attempt, so even a failed configured logo is not retried
            // within the minute while an image is shown.
            if (logoImage == null || System.currentTimeMillis() - lastTimeImageWasLoaded > 60000) {
                lastTimeImageWasLoaded = System.currentTimeMillis();
                boolean logoLoaded = false;
                if (evaConnector != null && evaConnector.getEVADirect() != null) {
                    try {
                        // Reads the global ^PRM("LOGO") as a MUMPS command. Its '^'-separated
                        // pieces are file name, tooltip and click URI; a single piece leaves
                        // tooltip and URI null.
                        String[] logoData = evaConnector.executeCommand(evaClient.getUCI(), "w $G(^PRM(\"LOGO\"))").split("\\^");
                        if (logoData.length > 0 && !logoData[0].isEmpty()) { // File name is first part of data
                            // ^PRM("LOGO") existiert und ist nicht leer
                            String file = evaConnector.getPathToEvaextOnServer() + "/PROG/LOGO/" + logoData[0];
                            if (evaConnector.existsFileOnServer(file)) {
                                // Datei existiert
                                imagePanel.updateImage(file, null, null, delay);
                                logoLoaded = true;
                                toolTipTextLogo = null;
                                uriStringLogo = null;
                                if (logoData.length > 1) {
                                    toolTipTextLogo = logoData[1];
                                }
                                if (logoData.length > 2) {
                                    uriStringLogo = logoData[2];
                                }
                            }
                        }
                    } catch (RemoteException | MumpsExecuteException ex) {
                        // do nothing
                    }
                }
                if (!logoLoaded) {
                    // Chooses the "big" bundled icon when the font size factor exceeds 1.4, e.g.
                    // at 1.5.
                    imagePanel.updateImage(null, Icons.getURL("/icons/abasoftlogo" + (evaClient.getFontSizeFactor() > 1.4 ? "big" : "") + ".png"), null, delay);
                    toolTipTextLogo = null;
                }
                // A separate copy is needed because uriStringLogo is overwritten at the end of
                // every call; the cached copy lets a reused logo keep its click target.
                uriStringLogoCached = uriStringLogo;
            } else {
                // Hands back the image ImagePanel already holds instead of reading the file again.
                imagePanel.updateImage(null, null, logoImage, delay);
            }
            toolTipText = toolTipTextLogo;
            uriString = uriStringLogoCached;
        } else {
            if (fileExists) {
                imagePanel.updateImage(pathOfImageFile, null, null, delay);
            } else {
                imagePanel.updateImage(null, null, null, delay);
            }
        }
        
        // In the photo branch the tooltip is the saved date or null and uriString stays null, so
        // double-clicking a patient photo opens nothing.
        imagePanel.setToolTipText(toolTipText);
        uriStringLogo = uriString;
    }

    /**
     * Setzt die Ansicht zurück
     */
    public void cleanup() {
        // Zeroing the timestamp makes the next logo request exceed the 60-second limit and reload.
        lastTimeImageWasLoaded = 0;
        
        toolTipTextLogo = null;
        uriStringLogo = null;
        imagePanel.setToolTipText(null);
        imagePanel.cleanup();
    }

    /**
     * Returns true once the user accepted and the JPEG was encoded and sent. Returns false when an
     * overwrite is declined or any IOException occurs, the latter after a warning dialog.
     */
    protected static boolean saveImage(Component parent, EVAClient evaClient, BufferedImage bi) {
        EVAConnector evaConnector = evaClient.getEVAConnector();
        Logger logger = evaClient.getLogger();
        try {
            String pathToImageFile = getPathToImageFile(evaConnector, evaClient.getUCI(), evaClient.getPatientID());
            if (pathToImageFile == null) {
                throw new IOException("Das Bild kann nicht gespeichert werden: Der Pfad zur Bilddatei ist ungültig");
            }
            if (evaConnector.existsFileOnServer(pathToImageFile)) {
                // Only an explicit Yes overwrites. Closing the dialog cancels like No.
                if (JOptionPane.showConfirmDialog(parent, "Es ist bereits ein Bild vorhanden.\nMöchten Sie dieses überschreiben?", "Hinweis", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null) != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // An image that no JPEG writer accepts (e.g. with alpha channel) is not saved.
            if (!ImageIO.write(bi, "jpg", baos)) {
                throw new IOException("Das Bild kann nicht als JPEG gespeichert werden");
            }
            byte[] bytes = baos.toByteArray();
            if (bytes.length > 0) {
                evaConnector.putSmallFileToServer(pathToImageFile, bytes, true);
                // Clients matching "EVAClient.*" are told which UCI and patient changed;
                // DeleteAction sends the same message.
                evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT PATPHOTO UPDATE " + evaClient.getUCI() + " " + evaClient.getPatientID());
            }
            return true;
        } catch (IOException ioe) {
            logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            JOptionPane.showMessageDialog(parent, "Das Bild konnte nicht gespeichert werden", "Fehler", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    /**
     * Builds evaint/<uci lower case>/patfoto/<bucket>/patfoto_<uci>_<id>; e.g. UCI "ABC" and ID
     * 12345 give bucket 123450000/10000000 = 12 and .../abc/patfoto/12/patfoto_abc_12345. Only the
     * connector and the UCI are checked; any patient ID produces a path.
     */
    protected static String getPathToImageFile(EVAConnector evaConnector, String uci, long patientID) throws RemoteException {
        if (evaConnector == null || uci.trim().isEmpty()) {
            return null;
        }
        return evaConnector.getPathToEvaintOnServer() + "/" + uci.toLowerCase() + "/patfoto/" + ((10000 * patientID) / 10000000) + "/patfoto_" + uci.toLowerCase() + "_" + patientID;
    }

    private void initComponents() {
        // The actions must exist before ContextMouseListener is built, because its constructor
        // adds them to the popup menu.
        importAction = new ImportAction();
        aquireAction = new AquireAction();
        deleteAction = new DeleteAction();
        contextMouseListener = new ContextMouseListener();
        
        // Without a placeholder icon the width doubles to 320. Both sides scale by the font size
        // factor, e.g. 1.5 gives 240 x 180, or 480 x 180.
        int prefWidth = 160;
        if (noImageLoaded == null) {
            prefWidth *= 2;
        }
        size = new Dimension((int)( prefWidth *evaClient.getFontSizeFactor()), (int)(120f*evaClient.getFontSizeFactor()));
        imagePanel = new ImagePanel(evaClient, size, noImageLoaded);
        
        setPreferredSize(size);
        setMinimumSize(size);
        setLayout(new BorderLayout(0, 0));
        add(imagePanel, BorderLayout.CENTER);
        setBorder(BorderFactory.createEtchedBorder());
        
        addMouseListener(contextMouseListener);
        imagePanel.addMouseListener(contextMouseListener);
    }
    
    /**
     * Time in ms of the last logo load; 0 forces the next logo request to reload.
     */
    private long lastTimeImageWasLoaded = 0;
    /**
     * Tooltip and click URI of the configured logo, taken from the second and third pieces of
     * ^PRM("LOGO").
     */
    private String toolTipTextLogo;
    private String uriStringLogo;
    /**
     * Copy of the logo URI that survives calls in which showImage reuses the cached image.
     */
    private String uriStringLogoCached;

    private class ContextMouseListener extends MouseAdapter {
        JPopupMenu popupMenu;

        ContextMouseListener() {
            popupMenu = new JPopupMenu();
            // The disabled title item serves as a heading above the actions.
            popupMenu.add(getTitle()).setEnabled(false);
            popupMenu.add(new JSeparator());
            popupMenu.add(aquireAction);
            popupMenu.add(importAction);
            popupMenu.add(new JSeparator());
            popupMenu.add(deleteAction);

        }
        
        @Override
        public void mousePressed(MouseEvent e) {
            // The popup trigger is checked on both press and release because platforms differ in
            // which event reports it.
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            } else if (uriStringLogo != null && !uriStringLogo.isEmpty() && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                // Doppelklick -Öffnen des URIs
                if (Desktop.isDesktopSupported()) {
                    // Opening runs in a SwingWorker so that file, browser or terminal launches do
                    // not block the event thread.
                    new BrowserWorker().execute();
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    class BrowserWorker extends SwingWorker<Void, Void> {
        @Override
        protected Void doInBackground() {
            if (Desktop.isDesktopSupported()) {
                try {
                    // uriStringLogo is read when the worker runs, not at the click, so a showImage
                    // in between changes the target. Three forms are handled: "openEvaextFile::"
                    // for a local file, "doppelpfeilBefehl::" for a terminal command, anything
                    // else as a browser URI.
                    if (uriStringLogo.startsWith("openEvaextFile::")) {
                        // open local file with default program
                        File file = new File(evaClient.getPathToEvaext()+File.separator+uriStringLogo.replaceAll("^openEvaextFile::[\\\\\\/]*", ""));
                        if (file.exists() && !file.isDirectory()) {
                            try {
                                Desktop.getDesktop().open(file);
                            } catch (IOException ex) {
                                logger.log(Level.WARNING, "Datei konnte nicht geöffnet werden: "+file.getAbsolutePath(), ex);
                            }
                        } else {
                            // Datei existiert entweder überhaupt nicht, oder ist ein Verzeichnis
                            logger.fine("Datei existiert nicht oder ist ein Verzeichnis: "+file.getAbsolutePath());
                        }
                    } else if (uriStringLogo.startsWith("doppelpfeilBefehl::")) {
                        // Open a terminal and fire that command as new job
                        evaClient.executeInTerminal(evaClient.getUCI(), false, uriStringLogo.split("::", 2)[1]);
                    } else {
                        // Any other value must parse as a URI; a URISyntaxException is only
                        // logged.
                        Desktop.getDesktop().browse(new URI(uriStringLogo));
                    }
                } catch (IOException | URISyntaxException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, ex.getMessage());
                }
            }
            return null;
        }

        /**
         * get() rethrows exceptions that escaped doInBackground, wrapped in ExecutionException, so
         * they are logged instead of being lost.
         */
        @Override
        protected void done() {
            // catch exceptions 
            try {
                get();
            } catch (InterruptedException | ExecutionException ex) {
                logger.log(Level.WARNING, ex.getMessage());
            }
        }
    }

    private class ImportAction extends AbstractAction {
        public ImportAction() {
            putValue(AbstractAction.NAME, "Importieren");
            putValue(AbstractAction.SHORT_DESCRIPTION, "Ruft einen Dialog zum Importieren eines Bildes auf");
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_I);
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "insert-image"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "insert-image"));
            // Import starts enabled and is never switched off here, unlike the other two actions.
            setEnabled(true);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            new ImportImageDialog(evaClient);
        }
    }

    private class AquireAction extends AbstractAction {
        public AquireAction() {
            putValue(AbstractAction.NAME, "Fotografieren");
            putValue(AbstractAction.SHORT_DESCRIPTION, "Ruft einen Dialog zum Fotografieren mittels einer Webcam auf");
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_F);
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("devices", "camera-web"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("devices", "camera-web"));
            // Starts disabled; showImage enables it only for a selected patient on Windows.
            setEnabled(false);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            new AquirePatientPhotoDialog(evaClient);
        }
    }

    private class DeleteAction extends AbstractActions.AbstractDeleteImageAction {
        public DeleteAction() {
            // Starts disabled until showImage finds a photo file.
            setEnabled(false);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Sicherheitsabfrage Sind Sie sicher...?
            if (!"2".equals(EvaJnaDialog.getInstance(evaClient).showDialog(PhotoPanel.this, null, "EVA Arbeitsplatz V2", "Patientenbild", "Möchten Sie die Bildatei löschen?", "1", false, null))) {
                // Only the dialog answer "2" continues to the deletion; any other result, null
                // included, cancels.
                return;
            }
            
            try {
                String pathOfImageFile = getPathToImageFile(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID());
                if (pathOfImageFile == null) {
                    throw new IOException("Der Pfad zur Bilddatei ist ungültig");
                }
                // A null connector never reaches this call: getPathToImageFile then returns null,
                // which ends in the error dialog.
                evaClient.getEVAConnector().deleteFileOnServer(pathOfImageFile);
                // Sends the same update broadcast as saveImage so that clients refresh the photo.
                evaClient.getEVAConnector().sendCommandToListener("EVAClient.*", "EVACLIENT PATPHOTO UPDATE " + evaClient.getUCI() + " " + evaClient.getPatientID());
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Die Bilddatei konnte nicht gelöscht werden", ex);
                JOptionPane.showMessageDialog(PhotoPanel.this, "Die Bilddatei konnte nicht gelöscht werden", "Fehler", JOptionPane.WARNING_MESSAGE);
            }
            
            
        }
    }

}
