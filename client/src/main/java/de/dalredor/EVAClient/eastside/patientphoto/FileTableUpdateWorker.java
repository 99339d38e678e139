/*
 * Keeps an image file table in step with one directory by polling it on a background thread.
 * doInBackground first rebuilds the whole table through updateTableChangeDir. It then repeatedly
 * sleeps for a delay from getTimerDelay and calls updateTable, which compares a fresh listing with
 * the length and last-modified maps and publishes only append, replace and remove events. process
 * applies those events to the ImportFileTable model on the Swing event thread, so tableFiles and
 * the model rows must stay in the same order. A file is listed only if getNumPages finds at least
 * one readable page, and listeners get "start" and "done" property changes around each changing
 * pass.
 */
package de.dalredor.EVAClient.eastside.patientphoto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingWorker;

/**
 * Polls currentDir in the background and publishes row changes to the table. addChangeRemove 0
 * appends a row, 1 replaces a row, 2 removes one and 3 clears all rows. fileHash1 holds file
 * length and fileHash2 last-modified time, both keyed by absolute path, and they are always
 * updated together.
 */
public class FileTableUpdateWorker extends SwingWorker<Void, FileTableRowObject> {

    private final Logger logger;
    private final File currentDir;
    private final HashMap<String, Long> fileHash1;
    private final HashMap<String, Long> fileHash2;
    private final FileFilter fileTableFileFilter;
    private final ImportFileTable table;
    /** Files in the order of the table rows, as published by this worker; used on the worker thread only. */
    private final LinkedList<File> tableFiles = new LinkedList<>();

    public FileTableUpdateWorker(File dir, Logger logger, ImportFileTable table) {
        this.currentDir = dir;
        this.fileHash1 = new HashMap<>();
        this.fileHash2 = new HashMap<>();
        this.fileTableFileFilter = new FileTableUpdateWorker.ImageFileFilter();
        this.logger = logger;
        this.table = table;
    }

    @Override
    protected Void doInBackground() throws Exception {
        int delay;

        logger.log(Level.FINEST, getState().toString());
        // The first pass always clears and reloads the table, and later passes only publish
        // differences. Each pass returns the next sleep in seconds, or 0 once cancelled, which
        // ends the loop at its next isCancelled check.
        delay = updateTableChangeDir();
        while (!isCancelled()) {
            logger.log(Level.FINEST, "Warte " + delay + "s ...");
            try {
                Thread.sleep(delay * 1000);
            } catch (InterruptedException ex) {
                // cancel(true) interrupts this sleep. Marking the worker cancelled and returning
                // here stops polling without running another pass.
                cancel(true);
                return null;
            }
            delay = updateTable();
        }
        return null;
    }

    @Override
    protected void process(List<FileTableRowObject> rowObjects) {
        int row;
        int acr;
        int size;

        // Chunks arrive in publish order, and that order matters because each published row index
        // assumes every earlier event has already been applied.
        for (FileTableRowObject rowObject : rowObjects) {
            if (isCancelled()) {
                break;
            }
            row = rowObject.row;
            acr = rowObject.addChangeRemove;
            size = table.getRowCount();
            // Code 3 clears every row and resets the remembered selection to -1, since no row
            // remains.
            if (acr == 3) {
                table.setLastSelectedRow(-1);
                table.getFileTableModel().clear();
            } else if (acr != 0 && (row >= size || row < 0)) {
                logger.log(Level.WARNING, "Tabellenzeile nicht vorhanden", row);
            } else if (acr == 0) {
                // Appends always go to the end and ignore the published row, which both producers
                // set to 0. The real index is written back into the row object, e.g. with 5 rows
                // the new object becomes row 5.
                row = size;
                rowObject.row = row;
                table.getFileTableModel().add(row, rowObject);
            } else if (acr == 1) {
                table.getFileTableModel().set(row, rowObject);
            } else {
                // Remove, like any other unknown code, records the current selection as the last
                // selected row before the row is deleted.
                table.setLastSelectedRow(table.getSelectedRow());
                table.getFileTableModel().remove(row);
            }
        }
    }

    @Override
    protected void done() {
        logger.log(Level.FINEST, getState().toString());
        // get() rethrows what doInBackground threw. A cancellation is ignored, while an exception
        // from the background work is logged as a warning.
        try {
            get();
        } catch (CancellationException ex) {
        } catch (InterruptedException ex) {
            logger.log(Level.FINEST, ex.getLocalizedMessage());
        } catch (ExecutionException ex) {
            logger.log(Level.WARNING, ex.getLocalizedMessage());
        }
    }

    private int updateTableChangeDir() {
        File[] fList;
        Long fLen;
        Long fLastMod;
        int fListLen, numPages, i, progress;

        // A full rebuild publishes a clear event and empties the row list and both maps, so every
        // later event in this pass appends from row 0.
        firePropertyChange("start", null, 0);
        publish(new FileTableRowObject(0, 3, null, null, null, null, null, null));
        tableFiles.clear();
        fileHash1.clear();
        fileHash2.clear();
        // listFiles returns null when the directory cannot be read. Treating that as an empty
        // array ends the pass with an empty table.
        fList = currentDir.listFiles(fileTableFileFilter);
        if (fList == null) {
            fList = new File[0];
        }
        fListLen = fList.length;
        if (fListLen > 0) {
            i = 0;
            progress = 0;
            for (File f : fList) {
                if (isCancelled()) {
                    return 0;
                }
                String fName = f.getAbsolutePath();
                numPages = getNumPages(fName);
                // Files that no ImageIO reader opens, or whose first page has no positive size,
                // are skipped and kept out of both maps.
                if (numPages < 1) {
                    continue;
                }
                fLen = f.length();
                fLastMod = f.lastModified();
                fileHash1.put(fName, fLen);
                fileHash2.put(fName, fLastMod);
                tableFiles.add(f);
                publish(new FileTableRowObject(0, 0, f, getFileWithoutExtension(f),
                        getFileExtension(f), fLen, fLastMod, numPages));
                // i counts only listed files, so 4 accepted files give progress 0, 25, 50 and 75,
                // and skipped files keep later values lower.
                progress = (i * 100) / fListLen; // 0 - 100
                setProgress(progress);
                i++;
            }
        }
        firePropertyChange("done", null, fileHash1.size());
        // The delay depends on every file that matched the filter, including those skipped for
        // having no pages.
        return getTimerDelay(fListLen);
    }

    private int updateTable() {
        LinkedList<File> tableList;
        boolean update = false;

        File[] fList = currentDir.listFiles(fileTableFileFilter);
        if (fList == null) {
            fList = new File[0];
        }
        int fListLen = fList.length;
        // With the same count and every path known with equal length and time, nothing has
        // changed. The maps hold only files with pages, so a matching file without readable pages
        // keeps the counts unequal and sends each poll into the full comparison below.
        if (fListLen == fileHash1.size()) {
            for (File f : fList) {
                if (isCancelled()) {
                    return 0;
                }
                String fileName = f.getAbsolutePath();
                if (!fileHash1.containsKey(fileName)) {
                    update = true;
                    break;
                }
                if (fileHash1.get(fileName) != f.length()
                        || fileHash2.get(fileName) != f.lastModified()) {
                    update = true;
                    break;
                }
            }
        } else {
            update = true;
        }
        if (!update) {
            firePropertyChange("done", null, null);
            return getTimerDelay(fListLen);
        }
        // An empty or unreadable directory clears the table with one event instead of removing
        // rows one by one.
        if (fListLen < 1) {
            publish(new FileTableRowObject(0, 3, null, null, null, null, null, null));
            tableFiles.clear();
            fileHash1.clear();
            fileHash2.clear();
            firePropertyChange("done", null, 0);
            return getTimerDelay(fListLen);
        }
        firePropertyChange("start", null, 0);
        // Es ist eine Änderung notwendig
        // tableList copies the row order published to the table; its indices are the row numbers
        // used in the published changes.
        tableList = new LinkedList<>(tableFiles);
        Long fLen;
        Long fLastMod;
        setProgress(50);
        // Evtl. neue oder aktualisierte Dateien hinzufügen:
        for (File f : fList) {
            if (isCancelled()) {
                return 0;
            }
            String fName = f.getAbsolutePath();
            fLen = f.length();
            fLastMod = f.lastModified();
            // File.equals compares paths, so a renamed file shows up as a removed row plus a new
            // one.
            if (tableList.contains(f)) {
                // Der Dateiname ist bereits in der Tabelle
                if (!fileHash1.get(fName).equals(fLen) || !fileHash2.get(fName).equals(fLastMod)) {
                    // Die Datei wurde geändert oder ersetzt
                    int numPages = getNumPages(fName);
                    // If a changed file no longer has readable pages, its row and map values stay
                    // as they were, so the mismatch is found again on the next poll.
                    if (numPages > 0) {
                        fileHash1.put(fName, fLen);
                        fileHash2.put(fName, fLastMod);
                        // The file's position in tableList still matches its model row, because
                        // this pass has so far published only appends, and those land after
                        // existing rows.
                        publish(new FileTableRowObject(tableList.indexOf(f), 1, f,
                                getFileWithoutExtension(f), getFileExtension(f), fLen, fLastMod, numPages));
                    }
                }
            } else {
                // Der Dateiname ist noch nicht in der Tabelle
                int numPages = getNumPages(fName);
                if (numPages > 0) {
                    fileHash1.put(fName, fLen);
                    fileHash2.put(fName, fLastMod);
                    // Adding to the end of tableList mirrors process, which appends at the model's
                    // current size, so both keep the same order.
                    tableList.add(f);
                    publish(new FileTableRowObject(0, 0, f, getFileWithoutExtension(f),
                            getFileExtension(f), fLen, fLastMod, numPages));
                }
            }
        }
        // Nicht mehr vorhandene Dateien aus der Tabelle entfernen:
        setProgress(75);
        int i;
        Iterator<File> it;
        List<File> fileList = Arrays.asList(fList);
        // Walking backwards means each removal shifts only rows already visited. E.g. with rows A,
        // B, C where A and C are gone, C is removed at 2 and then A at 0, and B ends at row 0.
        i = tableList.size() - 1;
        it = tableList.descendingIterator();
        while (it.hasNext()) {
            if (isCancelled()) {
                return 0;
            }
            if (i < 0) {
                break;
            }
            File f = it.next();
            String fName = f.getAbsolutePath();
            fLen = f.length();
            fLastMod = f.lastModified();
            if (!fileList.contains(f)) {
                fileHash1.remove(fName);
                fileHash2.remove(fName);
                publish(new FileTableRowObject(i, 2, f, null, null, null, null, null));
                it.remove();
            }
            i--;
        }
        tableFiles.clear();
        tableFiles.addAll(tableList);
        firePropertyChange("done", null, fileHash1.size());
        return getTimerDelay(fListLen);
    }

    /**
     * @param fListLen number of files in directory
     * @return timer delay for file directory update in seconds: 2 - 10
     */
    private int getTimerDelay(int fListLen) {
        int delay;
        // 99 files give 2 s, 250 give 350/100 = 3 s, 899 give 9 s, and 900 or more give 10 s, so
        // larger directories are polled less often.
        if (fListLen < 100) {
            delay = 2;
        } else if (fListLen < 900) {
            delay = ((fListLen + 100) / 100);
        } else {
            delay = 10;
        }
        return delay;
    }

    /**
     * Counts pages from page 0 until one fails or has a size below 1. It returns 0 when no ImageIO
     * reader opens the file, when the worker is cancelled before counting, or when an I/O or state
     * error occurs before the loop.
     */
    private Integer getNumPages(String fileName) {
        ImageInputStream iis = null;
        ImageReader imageReader = null;
        BufferedInputStream bis = null;
        Integer numPages = 0;

        try {
            // Schreibgeschützt öffnen
            bis = new BufferedInputStream(
                    new FileInputStream(fileName));

            iis = ImageIO.createImageInputStream(bis);
            if (iis == null) {
                logger.log(Level.FINER, "Kein Imagereader für die Datei " + fileName);
                return 0;
            }
            Iterator iReaders = ImageIO.getImageReaders(iis);
            if (iReaders.hasNext() == false) {
                logger.log(Level.FINER, "Kein Imagereader für die Datei " + fileName);
                return 0;
            }

            if (isCancelled()) {
                return 0;
            }
            imageReader = (ImageReader) iReaders.next(); // 1st Reader
            imageReader.setInput(iis, false, true); // ignore metadata

            if (isCancelled()) {
                return 0;
            }
            // With allowSearch true the reader may have to read through the file to find the
            // count, so cancellation is checked before this call and inside the loop.
            int np = imageReader.getNumImages(true); // total number of images

            for (int i = 0; i < np && !isCancelled(); i++) {
                try {
                    // The first bad page ends the count. E.g. good pages 0 and 1 and a failing
                    // page 2 give 2, even if page 3 could be read.
                    if (imageReader.getWidth(i) < 1 || imageReader.getHeight(i) < 1)
                        break;
                } catch (IOException ignore) {
                    break;
                } catch (IndexOutOfBoundsException ignore) {
                    break;
                }
                numPages++; // count good pages
            }
        } catch (IOException ex) {
            // Hierhin kommen wir bei Dateien, die kein Bild sind
            // oder bei Bild-IO-Fehlern
            logger.log(Level.WARNING, ex.getMessage());
        } catch (IllegalStateException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        } finally {
            // Resources are released in reverse order of opening on every path, and errors while
            // closing are only logged.
            if (imageReader != null) {
                imageReader.dispose();
            }
            if (iis != null) {
                try {
                    iis.close();
                } catch (IOException ex2) {
                    logger.log(Level.WARNING, ex2.getMessage());
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ex2) {
                    logger.log(Level.WARNING, ex2.getMessage());
                }
            }
        }
        return numPages;
    }

    // Accept only regular files mit unterstützten Dateierweiterungen
    private static class ImageFileFilter implements FileFilter {

        /**
         * The suffix set is static and filled only by the first instance. It is upper-cased, so
         * accept matches "jpg" and "JPG" alike.
         */
        public ImageFileFilter() {
            if (imageIOReaderFileSuffixes.isEmpty()) {
                for (String fileSuffix : ImageIO.getReaderFileSuffixes()) {
                    imageIOReaderFileSuffixes.add(fileSuffix.toUpperCase()); //  TreeSet-Inhalt
                }
            }
        }
        private static TreeSet<String> imageIOReaderFileSuffixes = new TreeSet<>();

        @Override
        public boolean accept(File file) {
            String fileExtension;

            if (file == null) {
                return false;
            }
            // Rejecting missing entries and directories keeps a folder named like an image, e.g.
            // "x.png", out of the table.
            if (!file.exists()) {
                return false;
            }
            if (file.isDirectory()) {
                return false;
            }
            fileExtension = getFileExtension(file).toUpperCase();
            if (!imageIOReaderFileSuffixes.contains(fileExtension)) {
                return false;
            }
            return true;
        }
    }

    /**
     * The dot must be neither the first nor the last character, so "a.b.jpg" gives "JPG", while
     * ".jpg" and "scan." give no extension.
     */
    public static String getFileExtension(File f) {
        String ext = "";
        String s;
        int i;
        s = f.getName();
        i = s.lastIndexOf(".");
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toUpperCase();
        }
        return ext;
    }

    public static String getFileExtension(String s) {
        String ext = "";
        int i;
        i = s.lastIndexOf(".");
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toUpperCase();
        }
        return ext;
    }

    /**
     * Uses the same dot rule, so "scan.tif" gives "scan", while a name without a usable extension,
     * such as "README", gives an empty string rather than the name.
     */
    public static String getFileWithoutExtension(File f) {
        String file = "";
        String s;
        int i;
        s = f.getName();
        i = s.lastIndexOf(".");
        if (i > 0 && i < s.length() - 1) {
            file = s.substring(0, i);
        }
        return file;
    }
}
