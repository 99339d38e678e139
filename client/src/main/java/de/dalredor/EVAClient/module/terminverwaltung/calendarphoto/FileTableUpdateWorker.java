/*
 * Keeps an import table in step with the readable image files of one directory by polling it from
 * a background thread. A first full scan clears the table and adds a row for each file that
 * ImageIO can read with at least one valid page. The worker then sleeps for a delay that grows
 * with the file count and rescans, publishing add, change and remove events only when a file's
 * length or modification time no longer matches two path-keyed maps. process applies these events
 * on the event thread in publish order, so the worker's file list must match the table rows index
 * for index.
 */
package de.dalredor.EVAClient.module.terminverwaltung.calendarphoto;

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

public class FileTableUpdateWorker extends SwingWorker<Void, FileTableRowObject> {

    private final Logger logger;
    /**
     * Directory scanned on every pass; it is final and only the first pass rebuilds from scratch,
     * so showing another directory needs a new worker.
     */
    private final File currentDir;
    /**
     * File length by absolute path, recorded only for files accepted into the table; its size is
     * the count compared against each new directory listing.
     */
    private final HashMap<String, Long> fileHash1;
    /**
     * Last-modified time by absolute path, kept under the same keys as fileHash1; the two maps are
     * always filled and emptied together.
     */
    private final HashMap<String, Long> fileHash2;
    /**
     * Lets through only existing non-directory files whose extension matches an ImageIO reader
     * suffix.
     */
    private final FileFilter fileTableFileFilter;
    private final ImportFileTable table;
    /**
     * Files in the order of the table rows, as published by this worker. Used only on the worker
     * thread.
     */
    private final LinkedList<File> tableFiles = new LinkedList<File>();

    /**
     * Only stores its arguments; no directory access happens until the worker is executed and
     * doInBackground runs.
     */
    public FileTableUpdateWorker(File dir, Logger logger, ImportFileTable table) {
        this.currentDir = dir;
        this.fileHash1 = new HashMap<String, Long>();
        this.fileHash2 = new HashMap<String, Long>();
        this.fileTableFileFilter = new ImageFileFilter();
        this.logger = logger;
        this.table = table;
    }

    // <editor-fold defaultstate="collapsed" desc="SwingWorker">
    @Override
    protected Void doInBackground() throws Exception {
        logger.log(Level.FINEST, getState().toString());
        // The first pass rebuilds the table from scratch and every later pass is incremental; each
        // pass returns the seconds to wait before the next, or 0 when it stopped on cancellation.
        int delay = updateTableChangeDir();
        while (!isCancelled()) {
            // Warte bis zur nächsten Aktualisierung    
            logger.log(Level.FINEST, "Warte " + delay + "s ...");
            try {
                // An interrupt while sleeping marks the worker cancelled and returns at once, so
                // polling never resumes after an interrupt.
                Thread.sleep(delay * 1000);
            } catch (InterruptedException e) {
                cancel(true);
                return null;
            }
            delay = updateTable();
        }
        return null;
    }

    @Override
    protected void process(List<FileTableRowObject> rowObjects) {

        // Several published rows can arrive batched in one call, in publish order; each is applied
        // before the next because change and remove events carry row indexes that assume all
        // earlier events are already applied.
        for (FileTableRowObject rowObject : rowObjects) {

            // After cancellation the rest of the batch is dropped, leaving the table as it was
            // after the last applied event.
            if (isCancelled()) {
                break;
            }

            int row = rowObject.row;
            // 0 = hinzufügen, 1 = ändern, 3 = alle Zeilen löschen, sonst löschen
            int acr = rowObject.addChangeRemove;

            if (acr == 3) {
                // The remembered selection is reset to -1 before the model is emptied, since no
                // old row index survives a clear.
                table.setLastSelectedRow(-1);
                table.getFileTableModel().clear();
                continue;
            }

            int size = table.getRowCount();
            // Change and remove events need an existing row, so an index outside 0..size-1 is
            // logged and skipped; add events skip this check because their index is ignored.
            if (acr != 0 && (row >= size || row < 0)) {
                logger.log(Level.WARNING, "Tabellenzeile nicht vorhanden", row);
                continue;
            }

            if (acr == 0) {
                // Adds always append: the published index, 0 in every add, is replaced by the
                // current row count and written back into the row object, so a table of 5 rows
                // gets the new row at index 5.
                row = size;
                rowObject.row = row;
                table.getFileTableModel().add(row, rowObject);
            } else if (acr == 1) {
                table.getFileTableModel().set(row, rowObject);
            } else {
                // The selected row is handed to setLastSelectedRow before the removal, while it
                // still refers to the old row layout.
                table.setLastSelectedRow(table.getSelectedRow());
                table.getFileTableModel().remove(row);
            }

        }

    }

    @Override
    protected void done() {

        logger.log(Level.FINEST, getState().toString());

        // get rethrows any exception from doInBackground; cancellation is expected and ignored,
        // while a failed scan is logged as a warning.
        try {
            get();

        } catch (CancellationException e) {
            ;
        } catch (InterruptedException e) {
            logger.log(Level.FINEST, e.getLocalizedMessage());
        } catch (ExecutionException e) {
            logger.log(Level.WARNING, e.getLocalizedMessage());
        }

    }
    // </editor-fold>

    private int updateTableChangeDir() {
        // Aktualisiere Tabelle nach Verzeichniswechsel
        // Alte Tabellenzeilen löschen und neue Dateiliste erstellen
        firePropertyChange("start", null, 0);

        // The clear event is published before any add, so process empties the table first and the
        // following adds fill it from row 0; the three local records are reset to match.
        publish(new FileTableRowObject(0, 3, null, null, null, null, null, null));
        tableFiles.clear();
        fileHash1.clear();
        fileHash2.clear();

        // listFiles returns null when the path cannot be listed as a directory; that case is
        // treated as an empty directory.
        File[] fList = currentDir.listFiles(fileTableFileFilter);
        if (null == fList) {
            fList = new File[0];
        }
        
        final int fListLen = fList.length;

        if (fListLen > 0) {

            // Anzahl gültiger Dateien (mit mindestens einem Seitenbild)
            int i = 0;

            int progress = 0;

            for (File f : fList) {

                // Returning 0 without firing "done" makes the caller's loop exit on its
                // isCancelled check.
                if (isCancelled()) {
                    // worker abgebrochen, Methode verlassen
                    return 0;
                }

                // Aktualisiere Tabelle
                String fName = f.getAbsolutePath();
                // Files with a page count of 0, including unreadable ones, are kept out of the
                // maps, the list and the table.
                int numPages = getNumPages(fName);

                if (numPages >= 1) {
                    Long fLen = f.length();
                    Long fLastMod = f.lastModified();
                    // The maps and tableFiles grow with each published add, so a file's position
                    // in tableFiles equals its table row.
                    fileHash1.put(fName, fLen);
                    fileHash2.put(fName, fLastMod);
                    tableFiles.add(f);
                    publish(new FileTableRowObject(
                            0,
                            0,
                            f,
                            getFileWithoutExtension(f),
                            getFileExtension(f),
                            fLen,
                            fLastMod,
                            numPages));
                    // Progress uses the files accepted so far, counted before the increment,
                    // against all listed files: with 4 listed files all valid it reports 0, 25, 50
                    // and 75, and rejected files hold it back.
                    progress = i * 100 / fListLen;
                    setProgress(progress);
                    i++;
                }

            }

        }

        // "done" carries the number of files now in the table, which is the size of the length
        // map.
        firePropertyChange("done", null, fileHash1.size());

        // Gebe den Timerintervall zurück
        return getTimerDelay(fListLen);
    }

    /**
     * Rescans the directory and applies only the differences. A comparison of the listing against
     * the maps first decides whether anything changed; if so, changed files get change events, new
     * files get add events, and vanished files get remove events from the last row upward. Returns
     * the next delay, or 0 when cancelled.
     */
    private int updateTable() {
        boolean update = false;

        // Aktualisiere nur, wenn die gespeicherte Datenmenge 
        // abweicht von der, die sich im aktuellen Verzeichnis 
        // befinden (Dateigröße, Änderungszeitpunkt).
        File[] fList = currentDir.listFiles(fileTableFileFilter);
        if (null == fList) {
            fList = new File[0];
        }
        
        final int fListLen = fList.length;

        // Different counts already prove a change, so the per-file check runs only when the counts
        // agree; with 10 map entries and 11 listed files the update starts directly.
        if (fListLen != fileHash1.size()) {
            // Es scheint einen Unterschied zu geben
            update = true;
        } else {
            for (File f : fList) {

                if (isCancelled()) {
                    return 0;
                }

                String fileName = f.getAbsolutePath();

                // An unknown path, or a stored length or time that differs from the file's current
                // one, marks the directory as changed; the stored Long is unboxed for the
                // comparisons, so values are compared.
                if (!fileHash1.containsKey(fileName)) {
                    // Es scheint einen Unterschied zu geben
                    update = true;
                    break;
                } else if (fileHash1.get(fileName) != f.length()
                        || fileHash2.get(fileName) != f.lastModified()) {
                    // Es scheint einen Unterschied zu geben
                    update = true;
                    break;
                }

            }
        }

        // With no difference the table is left untouched and "done" is fired with null instead of
        // a count.
        if (!update) {
            // Aktualisiere timer
            firePropertyChange("done", null, null);
            return getTimerDelay(fListLen);
        }

        // An empty listing clears the whole table with one event instead of one remove per row.
        if (fListLen < 1) {
            // Alle Zeilen löschen
            publish(new FileTableRowObject(0, 3, null, null, null, null, null, null));
            tableFiles.clear();
            fileHash1.clear();
            fileHash2.clear();
            firePropertyChange("done", null, 0);
            return getTimerDelay(fListLen);
        }

        firePropertyChange("start", null, 0);

        // Liste mit alten Dateien erstellen
        // Copy of the file order published to the table. Positions in this list are used as row
        // numbers for change and remove events.
        LinkedList<File> tableList = new LinkedList<File>(tableFiles);

        // Progress jumps to fixed marks, 50 before the add and change pass and 75 before the
        // removal pass, rather than following single files.
        setProgress(50);

        // Es gibt Unterschiede zwischen dem Verzeichnisinhalt und den gespeicherten Daten.
        // Über alle Dateien laufen
        for (File f : fList) {

            if (isCancelled()) {
                return 0;
            }

            String fName = f.getAbsolutePath();
            Long fLen = f.length();
            Long fLastMod = f.lastModified();

            // File.equals compares paths, and both lists hold files listed from the same
            // directory, so a file already in the table matches its earlier entry.
            if (tableList.contains(f)) {
                // A known file whose length or time changed is reread; if it now has no readable
                // page, nothing is published and its old row and stored values remain.
                if (!fileHash1.get(fName).equals(fLen)
                        || !fileHash2.get(fName).equals(fLastMod)) {
                    // Änderung der Datei feststellen und Seitenanzahl anpassen
                    int numPages = getNumPages(fName);
                    if (numPages > 0) {
                        fileHash1.put(fName, fLen);
                        fileHash2.put(fName, fLastMod);
                        // The row index is the file's position in tableList; because additions are
                        // appended and removals come later, it equals the table row when process
                        // applies the event.
                        publish(new FileTableRowObject(
                                tableList.indexOf(f),
                                1,
                                f,
                                getFileWithoutExtension(f),
                                getFileExtension(f),
                                fLen,
                                fLastMod,
                                numPages));
                    }
                }
            } else {
                // Hinzufügen der neuen Zeile
                int numPages = getNumPages(fName);
                if (numPages > 0) {
                    fileHash1.put(fName, fLen);
                    fileHash2.put(fName, fLastMod);
                    // Appending mirrors process, which appends every added row, so tableList
                    // indexes keep matching the table rows.
                    tableList.add(f);
                    publish(new FileTableRowObject(
                            0,
                            0,
                            f,
                            getFileWithoutExtension(f),
                            getFileExtension(f),
                            fLen,
                            fLastMod,
                            numPages));
                }

            }
        }

        setProgress(75);

        // Alte Tabellendaten untersuchen, ob Datei im Ordner vorhanden. 
        // Ggf. Tabellenzeile löschen.
        List<File> fileList = Arrays.asList(fList);
        int i = tableList.size() - 1;
        // Walking backwards keeps each published index valid, because removing row i never shifts
        // the rows below it. For [A, B, C] with A and C gone, row 2 is removed, B is kept, then
        // row 0 is removed, leaving [B].
        Iterator<File> it = tableList.descendingIterator();
        while (it.hasNext()) {

            if (isCancelled()) {
                return 0;
            }

            if (i < 0) {
                break;
            }

            File f = it.next();
            String fName = f.getAbsolutePath();
            Long fLen = f.length();
            Long fLastMod = f.lastModified();

            // Both maps drop the path before the event is published, so they agree with the table
            // once process removes the row.
            if (!fileList.contains(f)) {
                // erst aus der map löschen
                fileHash1.remove(fName);
                fileHash2.remove(fName);
                // dann erst die Liste und die Tabelle löschen
                publish(new FileTableRowObject(
                        i,
                        2,
                        f,
                        null,
                        null,
                        null,
                        null,
                        null));
                // Removing through the iterator keeps tableList equal to the table after the event
                // is applied.
                it.remove();
            }

            i--;

        }
        // The updated order becomes the reference that the next pass copies.
        tableFiles.clear();
        tableFiles.addAll(tableList);
        firePropertyChange("done", null, fileHash1.size());

        // Gebe den Timerintervall zurück
        return getTimerDelay(fListLen);

    }

    /**
     * Ermittelt den Timerintervall in Sekunden.
     *
     * @param fListLen Anzahl Dateien im aktuellen Verzeichnis.
     * @return Timerintervall in Sekunden.
     */
    private int getTimerDelay(int fListLen) {
        // Examples: 50 files give 2 s, 250 files give (250 + 100) / 100 = 3 s, 899 files give 9 s,
        // and 900 or more give 10 s; integer division makes the delay rise by one second per 100
        // files.
        int delay;
        // Timerintervall ermitteln
        if (fListLen < 100) {
            // Wartezeit: 2 Sekunden
            delay = 2;
        } else if (fListLen < 900) {
            // Linear, max. bei 900 Dateien: 10 Sekunden
            delay = (fListLen + 100) / 100;
        } else {
            delay = 10;
        }
        return delay;
    }

    /**
     * Counts pages through the first ImageIO reader that accepts the file, stopping at the first
     * page whose width or height is below 1 or cannot be read. No reader, a failure to open or
     * read, or cancellation before counting gives 0, while cancellation during counting returns
     * the pages counted so far.
     */
    private Integer getNumPages(String fileName) {
        Integer numPages = 0;
        BufferedInputStream bis = null;
        ImageInputStream iis = null;
        ImageReader imageReader = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(fileName));
            iis = ImageIO.createImageInputStream(bis);
            if (null == iis) {
                logger.log(Level.FINER, "Kein Imagereader für die Datei " + fileName);
                return numPages;
            }
            // suche readeren
            Iterator iReaders = ImageIO.getImageReaders(iis);
            if (!iReaders.hasNext()) {
                logger.log(Level.FINER, "Kein Imagereader für die Datei " + fileName);
                return numPages;
            }
            if (isCancelled()) {
                return numPages;
            }
            imageReader = (ImageReader) iReaders.next();

            // Random access, not forward-only, lets pages be visited by index; metadata is ignored
            // since only page sizes are read.
            imageReader.setInput(iis, false, true);
            if (isCancelled()) {
                return numPages;
            }
            // Passing true lets the reader search the stream for the total count instead of
            // failing when the format does not state it up front.
            int np = imageReader.getNumImages(true);
            for (int i = 0; i < np; i++) {
                // Seiten zählen, bis eine Seite keine gültige Größe liefert
                if (isCancelled()) {
                    break;
                }
                try {
                    if (imageReader.getWidth(i) < 1) {
                        break;
                    } else if (imageReader.getHeight(i) < 1) {
                        break;
                    }
                } catch (IOException ioe) {
                    break;
                } catch (IndexOutOfBoundsException ioe) {
                    break;
                }
                // Alles OK
                numPages++;
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage());
        } catch (IllegalStateException e) {
            logger.log(Level.WARNING, e.getMessage());
        } finally {
            // Reader, image stream and file stream are released in that order whether counting
            // finished, returned early or failed.
            if (imageReader != null) {
                imageReader.dispose();
            }
            if (iis != null) {
                try {
                    iis.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, e.getMessage());
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, e.getMessage());
                }
            }
        }

        return numPages;
    }

    // <editor-fold defaultstate="collapsed" desc="ImageFileFilter">
    private static class ImageFileFilter implements FileFilter {

        /**
         * The suffix set is static, filled by the first filter created and then shared by every
         * later instance; suffixes are stored upper-case so matching ignores case.
         */
        public ImageFileFilter() {
            // Beim ersten Erzeugen eines Filters alle
            // ImageReader-Suffixe (TIFF, JPG, ...) sammeln
            if (imageIOReaderFileSuffixes.isEmpty()) {
                for (String fileSuffix : ImageIO.getReaderFileSuffixes()) {
                    // Dateierweiterungen werden als Großbuchstaben abgelegt
                    imageIOReaderFileSuffixes.add(fileSuffix.toUpperCase());
                }
            }
        }
        private static TreeSet<String> imageIOReaderFileSuffixes = new TreeSet<String>();

        @Override
        public boolean accept(File file) {

            if (null == file) {
                return false;
            }
            if (!file.exists()) {
                return false;
            }
            if (file.isDirectory()) {
                return false;
            }
            // getFileExtension already returns upper case, so e.g. "scan.tif" gives "TIF", which
            // passes if some reader registers "tif".
            String fileExtension = getFileExtension(file).toUpperCase();
            if (!imageIOReaderFileSuffixes.contains(fileExtension)) {
                return false;
            }
            return true;
        }
    }
    // </editor-fold>

    public static String getFileExtension(File f) {
        String e = "";
        String s = f.getName();
        // The last dot splits the name, but a dot at position 0 or at the end gives no extension:
        // ".tif" and "scan." yield an empty string, while "a.b.tif" yields "TIF".
        int i = s.lastIndexOf(".");
        if (i > 0 && i < s.length() - 1) {
            e = s.substring(i + 1).toUpperCase();
        }
        return e;
    }

    public static String getFileExtension(String s) {
        String e = "";
        // Applies the same last-dot rule to the whole string rather than to a file name.
        int i = s.lastIndexOf(".");
        if (i > 0 && i < s.length() - 1) {
            e = s.substring(i + 1).toUpperCase();
        }
        return e;
    }

    public static String getFileWithoutExtension(File f) {
        String e = "";
        String s = f.getName();
        // Uses the same dot rule as getFileExtension, so both split a name at the same place; a
        // name without a usable dot, such as "readme", returns an empty string, not the name.
        int i = s.lastIndexOf(".");
        if (i > 0 && i < s.length() - 1) {
            e = s.substring(0, i);
        }
        return e;
    }
}
