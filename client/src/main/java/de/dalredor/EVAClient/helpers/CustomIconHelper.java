package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;

/**
 * This class is used to manage custom button icons that are cached locally and
 * on the server.
 *
 */
public class CustomIconHelper {

    /**
     * Cache subdirectory names, one per supported pixel size. Every cached icon is written once
     * per entry and counts as present only when it exists in all of them.
     */
    private static final int[] iconFormats = {16, 22, 32, 48};
    /**
     * Keys are classification names. Values are what the server returned when the icon was last
     * downloaded; synchronize compares them with the server value to detect changed icons.
     */
    private static final Preferences preferences = Preferences.userRoot()
            .node("/de/dalredor/EVAClient/CustomIcons");

    /**
     * Returns URL of given String.
     *
     * @param resource to search.
     * @return URL.
     */
    public static URL getCustomURL(String resource) throws MalformedURLException {
        return new File(resource).toURI().toURL();
    }

    /**
     * Returns ImageIcon with size and name.
     *
     * @param iconSize
     * @param iconName
     * @return cached image or a placeholder image if it is missing.
     */
    public static ImageIcon getCustomIcon(String iconSize, String iconName) throws MalformedURLException {

        // Cache layout is user.dir\cache\icons\<size>\<name>. It must match the paths built in
        // writeImageToCache and existsInAllCacheDirectories.
        String resourceString = (System.getProperty("user.dir")
                + "\\cache\\icons\\" + iconSize + "\\" + iconName);
        URL imageURL = getCustomURL(resourceString);

        if (imageURL != null && new File(resourceString).exists()) {
            return new ImageIcon(imageURL);
        } else {
            // A missing cached file yields the generic placeholder instead of an error.
            return Icons.getSmallImageIcon("status", "image-missing");
        }
    }

    /**
     * Returns list of strings with filenames in given directory.
     *
     * @param evaClient
     * @param dir
     * @return
     */
    public static List<String> listFiles(EVAClientInterface evaClient, String dir) {

        //Initialize list with filenames
        List<String> mainList = new ArrayList<>();

        //Test, if specified path exists
        if (!new File(dir).exists()) {
            try {
                //Throw exception if not
                throw new FileNotFoundException("Directory not found!");
            } catch (FileNotFoundException ex) {
                //Log error, if not
                evaClient.getLogger().log(Level.SEVERE, "Datei konnte nicht gefunden werden!");
            }
        }

        //Try to get files from directory
        try (final Stream<Path> stream = Files.list(Paths.get(dir))) {
            // Only plain file names without directory are returned. Collecting into a set drops
            // duplicates and leaves the order unspecified.
            mainList.addAll(stream.filter(file -> !Files.isDirectory(file))
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .collect(Collectors.toSet()));

        } catch (IOException ex) {
            // A missing directory ends up here as well, so the caller gets an empty list.
            evaClient.getLogger().log(Level.SEVERE, "Datei konnte nicht gefunden werden!");
        }

        return mainList;
    }

    /**
     * Returns a list of custom icons.
     *
     * @param evaClient
     * @return
     */
    public static List<IconResource> getCustomIconResourceList(EVAClientInterface evaClient) {

        //Uses size 16x16 as start size.
        String size = getIconSize("16", Icons.getFontSizeFactor());
        String dir = System.getProperty("user.dir")
                + "\\cache\\icons\\" + size + "\\";

        // Without a client the directories cannot be created, and null is returned instead of an
        // empty list.
        if (!new File(dir).exists()) {
            if (evaClient == null) {
                return null;
            } else {
                // Creates the directories for all sizes, not only the one listed below.
                initDirectories(evaClient);
            }
        }

        //Gets all files.
        List<String> allFiles = listFiles(evaClient, dir);
        //Initialize list.
        List<IconResource> iconResourceList = new ArrayList<>();

        //Creates an iconResource and adds it to list.
        for (String fileName : allFiles) {
            try {
                iconResourceList.add(new IconResource(size, fileName));
            } catch (MalformedURLException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Datei konnte nicht gefunden werden!");
            }
        }

        return iconResourceList;
    }

    /**
     * Initializes folders for cached icons.
     *
     * @param evaClient
     */
    public static void initDirectories(EVAClientInterface evaClient) {
        for (int format : iconFormats) {
            try {
                Files.createDirectories(Paths.get(System.getProperty("user.dir") + "\\cache\\icons\\" + String.valueOf(format)));
                evaClient.getLogger().log(Level.FINER, "Ordner erstellt");

            } catch (IOException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Ordner \\cache\\icons\\{0} konnte nicht erstellt werden!", String.valueOf(format));
            }
        }
    }

    /**
     * Returns the icon size depends on font size factor.
     *
     * @param size
     * @param fontSizeFactor
     * @return
     */
    public static String getIconSize(String size, float fontSizeFactor) {
        int newSize;
        try {
            newSize = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            return size;
        }

        // Numbers above 32 are returned unscaled, so "48" stays "48" for any factor. 32 itself is
        // still scaled.
        if (newSize > 32) {
            return size;
        }

        // The compound assignment truncates the float product to int. Example: 16 * 1.2 = 19.2
        // becomes 19, giving "16"; 16 * 1.25 = 20 gives "22"; 16 * 2 = 32 gives "32".
        newSize *= fontSizeFactor;

        // Snaps the scaled value to the nearest lower entry of iconFormats so the result always
        // names an existing cache directory.
        if (newSize < 20) {
            newSize = 16;
        } else {
            if (newSize < 32) {
                newSize = 22;
            } else {
                if (newSize < 40) {
                    newSize = 32;
                } else {
                    newSize = 48;
                }
            }
        }

        return String.valueOf(newSize);
    }

    /**
     * Synchronizes files on the server and images in local cache.
     *
     * @param evaClient
     */
    public static void synchronize(EVAClientInterface evaClient) {

        try {
            boolean exists = false;
            //Get all classification names from server.
            List<Global> classificationGlobals = evaClient.getEVAConnector().getGlobals("eva",
                    "PRM", 2, new String[]{"SYMLICON"}).getGlobals();

            //Loop through all classifications of database.
            for (Global global : classificationGlobals) {
                String[] indices = global.getIndizes();
                // Only globals with exactly one index are handled; any other shape is logged and
                // skipped.
                if (indices.length == 1) {
                    try {
                        //Compares all keys from preferences with classification names from server.
                        for (String key : preferences.keys()) {
                            // The name and the stored value are both compared ignoring case. The
                            // icon also counts as present only if all size directories hold it, so
                            // a half-written cache is downloaded again.
                            if (key.equalsIgnoreCase(indices[0])
                                    && preferences.get(key, "CustomIcons").equalsIgnoreCase(global.getValue())
                                    && existsInAllCacheDirectories(key)) {
                                exists = true;
                                break;
                            }
                        }

                        String path = getPathToImageFile(evaClient.getEVAConnector(), indices[0]);

                        //Adds classification to preferences and loads icon from server, if it doesn't exist already in all listed paths.
                        if (!exists && evaClient.getEVAConnector().existsFileOnServer(path)) {

                            // The preference is stored before the image is downloaded. If the
                            // download fails, the cache check above still forces a retry on the
                            // next run.
                            preferences.put(indices[0], evaClient.getEVAConnector()
                                    .executeCommand("eva", "W ^PRM(\"SYMLICON\",\"" + indices[0] + "\")"));
                            try {
                                writeImageToCache(evaClient, convertByteArrayToBufferedImage(
                                        evaClient.getEVAConnector().getSmallFileFromServer(path)), indices[0]);
                            } catch (IOException ex) {
                                evaClient.getLogger().log(Level.WARNING, "Fehler beim Synchronisieren, Datei existiert nicht.");
                            }
                        }

                    } catch (BackingStoreException ex) {
                        evaClient.getLogger().log(Level.SEVERE, "Fehler beim Synchronisieren.");
                    }

                } else {
                    evaClient.getLogger().log(Level.WARNING, "Unbekannte Globalstruktur: {0}", Arrays.toString(indices));
                }
                // Reset for every global so a match for one classification does not suppress the
                // download of the next.
                exists = false;
            }
            //Log error.
        } catch (RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Fehler beim Synchronisieren");
            //Log warning.
        } catch (MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Fehler beim Synchronisieren, Datenbank konnte nicht erreicht werden.");
        }

    }

    /**
     * Loads the icon named like the file of the given path from the server
     * into the local cache.
     *
     * @param evaClient
     * @param filePath
     */
    public static void syncImage(EVAClientInterface evaClient, String filePath) {
        try {
            // Only the last path component is used, both as the server file name and as the
            // preference key.
            String fileName = new File(filePath).getName();
            initDirectories(evaClient);
            String path = getPathToImageFile(evaClient.getEVAConnector(), fileName);
            //Load icon from given path.
            if (evaClient.getEVAConnector().existsFileOnServer(path)) {
                try {

                    preferences.put(fileName, evaClient.getEVAConnector()
                            .executeCommand("eva", "W ^PRM(\"SYMLICON\",\"" + fileName + "\")"));

                    try {
                        writeImageToCache(evaClient,
                                convertByteArrayToBufferedImage(evaClient.getEVAConnector().getSmallFileFromServer(path)),
                                fileName);
                    } catch (IOException ex) {
                        evaClient.getLogger().log(Level.WARNING, "Der angegebene Pfad existiert nicht!");
                    }
                } catch (MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.SEVERE, "Datenbank konnte nicht erreicht werden.");
                }
            }

        } catch (RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Fehler beim Synchronisieren des Icons");
        }
    }

    /**
     * Returns a BufferedImage of a byte array.
     *
     * @param input byte array that is supposed to be converted.
     * @return bufferedImage of the byte array or null.
     */
    public static BufferedImage convertByteArrayToBufferedImage(final byte[] input) throws IOException {

        try (ByteArrayInputStream bais = new ByteArrayInputStream(input)) {
            // ImageIO.read returns null when no reader recognizes the bytes.
            return ImageIO.read(bais);
        }
    }

    /**
     * Returns a byte array of an image.
     *
     * @param input the BufferedImage that is supposed to be converted.
     * @param fileType of the image as string
     * @return a byte array or null.
     */
    public static byte[] convertBufferedImageToByteArray(final BufferedImage input, final String fileType) throws IOException {

        // A null image gives null instead of an empty array.
        if (input == null) {
            return null;
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(input, fileType, baos);
            return baos.toByteArray();
        }
    }

    /**
     * Writes a BufferedImage to the different cache directories.
     *
     * @param evaClient
     * @param bi BufferedImage that is supposed to be written.
     * @param fileName name of classification.
     */
    public static void writeImageToCache(EVAClientInterface evaClient, final BufferedImage bi, final String fileName) {

        // No image could be decoded from the server data.
        if (bi == null) {
            evaClient.getLogger().log(Level.SEVERE, "Bild konnte nicht im Cache gespeichert werden!");
            return;
        }

        for (int format : iconFormats) {
            try {
                File dest = new File(System.getProperty("user.dir") + "\\cache\\icons\\"
                        + String.valueOf(format) + "\\" + fileName);
                Path formatDir = Paths.get(System.getProperty("user.dir") + "\\cache\\icons\\" + String.valueOf(format))
                        .toAbsolutePath().normalize();
                Path destPath = dest.toPath().toAbsolutePath().normalize();
                // Rejects names that resolve outside this size's directory (such as ones
                // containing "..") or onto the directory itself. Only that size is skipped; the
                // others are still tried.
                if (!destPath.startsWith(formatDir) || destPath.equals(formatDir)) {
                    evaClient.getLogger().log(Level.SEVERE, "Bild konnte nicht im Cache gespeichert werden!");
                    continue;
                }
                Files.createDirectories(Paths.get(System.getProperty("user.dir") + "\\cache\\icons\\" + String.valueOf(format)));
                //Scale image depending on iconSize.
                if (!ImageIO.write(scaleImage(bi, format),
                        FilenameUtils.getExtension(fileName), dest)) {
                    evaClient.getLogger().log(Level.SEVERE, "Bild konnte nicht im Cache gespeichert werden!");
                    continue;
                }
                evaClient.getLogger().log(Level.FINER, "Bild wurde im Cache gespeichert: " + dest.toString());
            } catch (IOException | InvalidPathException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Bild konnte nicht im Cache gespeichert werden!");
            }
        }
    }

    /**
     * Scales a bufferedImage to a square of the given width.
     *
     * @param inputImage
     * @param scaleWidth
     * @return scaled bufferedImage.
     */
    public static BufferedImage scaleImage(BufferedImage inputImage, int scaleWidth) {

        // The result is always a square ARGB image. The aspect ratio of the source is not kept,
        // and transparency is preserved.
        BufferedImage scaledImage = new BufferedImage(scaleWidth, scaleWidth, BufferedImage.TYPE_INT_ARGB);
        Graphics2D scaledGraphic = scaledImage.createGraphics();
        scaledGraphic.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        scaledGraphic.drawImage(inputImage, 0, 0, scaleWidth, scaleWidth, 0, 0, inputImage.getWidth(),
                inputImage.getHeight(), null);
        scaledGraphic.dispose();
        return scaledImage;
    }

    /**
     * Checks whether a classification exists in all cache directories.
     *
     * @param key classification to search for.
     * @return returns true if file exists in all supported formats.
     */
    public static boolean existsInAllCacheDirectories(String key) {
        for (int format : iconFormats) {

            File file = new File(System.getProperty("user.dir") + "\\cache\\icons\\"
                    + String.valueOf(format) + "\\" + key);

            // A directory with the same name does not count as a cached icon.
            if (file.isDirectory() || !file.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the path of an image in database.
     *
     * @param evaConnector to receive server information from.
     * @param fileName name of the classification.
     * @return path to requested classification.
     */
    public static String getPathToImageFile(EVAConnector evaConnector, String fileName) throws RemoteException {

        // Without a connector no server path can be built, and null is returned.
        if (evaConnector == null) {
            return null;
        }

        // Server paths use forward slashes, unlike the local cache paths.
        return evaConnector.getPathToEvaintOnServer() + "/eva/customButtonIcons/" + fileName;
    }
}
