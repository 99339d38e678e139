/*
 * Shows a calendar picture in an ImagePanel and provides static helpers that upload and delete
 * that picture on the server. getPathToImageFile builds the server path
 * <evaext>/TMBILD/<uci>/<calendar>.jpg, which both saveImage and deleteImage resolve first;
 * ImportImageDialog calls saveImage. BrowserWorker opens the target in uriStringLogo on a
 * background thread, either as a local file, a terminal command or a URI. cleanup clears that
 * target and releases the image panel.
 */
package de.dalredor.EVAClient.module.terminverwaltung.calendarphoto;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class PhotoPanel extends JPanel {

    private final EVAClient evaClient;
    private final Logger logger;
    private final ImageIcon noImageLoaded;
    private Dimension size;
    private ImagePanel imagePanel;
    /**
     * Target text that BrowserWorker dispatches by prefix: "openEvaextFile::" opens a local file,
     * "doppelpfeilBefehl::" runs a terminal command, and anything else is browsed as a URI.
     */
    private String uriStringLogo;

    public PhotoPanel(EVAClient evaClient, ImageIcon noImageLoaded) {
        super();

        this.evaClient = evaClient;
        logger = evaClient.getLogger();
        this.noImageLoaded = noImageLoaded;

        initComponents();
    }

    public String getTitle() {
        return "Bild";
    }

    public void cleanup() {
        uriStringLogo = null;

        imagePanel.setToolTipText(null);
        imagePanel.cleanup();
    }

    /**
     * Continues only when the dialog returns "2". RemoteException is an IOException, so path and
     * delete failures are logged and shown to the user.
     */
    public static void deleteImage(Component parent, EVAClient evaClient, String calendar) {

        Logger logger = evaClient.getLogger();

        if (!"2".equals(EvaJnaDialog.getInstance(evaClient).showDialog(parent, null,
                "EVA Arbeitsplatz V2", "Symbolbild",
                "Möchten Sie die Bildatei löschen?", "1", false, null))) {
            return;
        }

        try {
            // A null path (no connector or blank UCI) is turned into an IOException, so it reaches
            // the same log-and-warn handler as a failed delete.
            String pathOfImageFile = getPathToImageFile(evaClient.getEVAConnector(), evaClient.getUCI(), calendar);
            if (pathOfImageFile == null) {
                throw new IOException("Der Pfad zur Bilddatei ist ungültig");
            }
            evaClient.getEVAConnector().deleteFileOnServer(pathOfImageFile);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Die Bilddatei konnte nicht gelöscht werden", ex);
            JOptionPane.showMessageDialog(parent, "Die Bilddatei konnte nicht gelöscht werden", "Fehler", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns true once the file has been uploaded, and false when JPEG encoding produced no bytes.
     * ImageIO.write writes nothing when no suitable writer exists.
     */
    protected static boolean saveImage(Component parent, EVAClient evaClient, BufferedImage bi, String calendar) {

        EVAConnector evaConnector = evaClient.getEVAConnector();
        Logger logger = evaClient.getLogger();

        try {
            String pathToImageFile = getPathToImageFile(evaConnector, evaClient.getUCI(), calendar);

            if (pathToImageFile == null) {
                throw new IOException("Das Bild kann nicht gespeichert werden: Der Pfad zur Bilddatei ist ungültig");
            }

            // When a picture already exists, any answer but Yes, including closing the dialog,
            // returns false without uploading.
            if (evaConnector.existsFileOnServer(pathToImageFile)
                    && JOptionPane.showConfirmDialog(parent,
                            "Es ist bereits ein Bild vorhanden.\nMöchten Sie dieses überschreiben?",
                            "Hinweis",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null) != JOptionPane.YES_OPTION) {
                return false;
            }

            // The image is encoded into memory first, so an empty result can be detected before
            // anything is sent to the server.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bi, "jpg", baos);
            byte[] bytes = baos.toByteArray();

            if (bytes.length > 0) {
                evaConnector.putSmallFileToServer(pathToImageFile, bytes, true);
            } else {
                throw new IOException("Das Bild konnte nicht als JPEG kodiert werden");
            }

            return true;
        } catch (IOException ioe) {
            logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            javax.swing.JOptionPane.showMessageDialog(parent, "Das Bild konnte nicht gespeichert werden", "Fehler", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    /**
     * Returns null when there is no connector or the UCI is blank; e.g. UCI "ABC" and calendar
     * "Praxis" give "<evaext>/TMBILD/ABC/Praxis.jpg", where the part before "/TMBILD" comes from
     * the connector.
     */
    protected static String getPathToImageFile(EVAConnector evaConnector, String uci, String calendarName) throws RemoteException {

        if (evaConnector != null && !uci.trim().isEmpty()) {
            return evaConnector.getPathToEvaextOnServer() + "/TMBILD/" + uci
                    + "/" + calendarName + ".jpg";
        }
        return null;
    }

    private void initComponents() {

        // Without a placeholder icon the panel is twice as wide, e.g. 320 x 120 at factor 1.0
        // instead of 160 x 120.
        int prefWidth = 160;
        if (noImageLoaded == null) {
            prefWidth *= 2;
        }
        size = new Dimension((int) (prefWidth * evaClient.getFontSizeFactor()), (int) (120 * evaClient.getFontSizeFactor()));

        imagePanel = new ImagePanel(evaClient, size, noImageLoaded);

        setPreferredSize(size);
        setMinimumSize(size);
        setLayout(new BorderLayout(0, 0));

        setBorder(BorderFactory.createEtchedBorder());

        add(imagePanel, BorderLayout.CENTER);

    }


    /**
     * Opens the target off the event thread, so a slow browser, file or terminal call does not
     * freeze the UI.
     */
    class BrowserWorker extends SwingWorker<Void, Void> {

        BrowserWorker() {
        }

        @Override
        protected Void doInBackground() {
            // Without Desktop support nothing is opened, and this applies to the terminal-command
            // branch as well.
            if (Desktop.isDesktopSupported()) {
                try {
                    // The regex strips the prefix and any leading slashes or backslashes, e.g.
                    // "openEvaextFile::\docs\a.pdf" becomes <evaext>/docs\a.pdf, so the path stays
                    // relative to the local evaext folder.
                    if (uriStringLogo.startsWith("openEvaextFile::")) {
                        // Strip the prefix and any leading path separators
                        File file = new File(evaClient.getPathToEvaext() + File.separator
                                + uriStringLogo.replaceAll("^openEvaextFile::[\\\\\\/]*", ""));

                        if (file.exists() && !file.isDirectory()) {
                            try {
                                Desktop.getDesktop().open(file);
                            } catch (IOException ex) {
                                logger.log(Level.WARNING, "Datei konnte nicht geöffnet werden: " + file.getAbsolutePath(), ex);
                            }
                        } else {
                            logger.fine("Datei existiert nicht oder ist ein Verzeichnis: " + file.getAbsolutePath());
                        }

                    } else if (uriStringLogo.startsWith("doppelpfeilBefehl::")) {
                        // split with limit 2 keeps any later "::" inside the command text.
                        evaClient.executeInTerminal(evaClient.getUCI(), false, uriStringLogo.split("::", 2)[1]);
                    } else {
                        Desktop.getDesktop().browse(new URI(uriStringLogo));
                    }

                } catch (IOException | URISyntaxException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, ex.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void done() {
            // get() brings exceptions from doInBackground to light here on the event thread, where
            // they are only logged.
            try {
                get();
            } catch (InterruptedException | ExecutionException ex) {
                logger.log(Level.WARNING, ex.getMessage());
            }
        }
    }

}
