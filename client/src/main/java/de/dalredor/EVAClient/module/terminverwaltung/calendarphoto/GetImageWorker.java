/*
 * Loads the first page of one image file on a background thread and hands the result to listeners
 * as property change events. doInBackground reads the page through the first matching ImageIO
 * reader and scales it down when either side exceeds 640 pixels. A reader listener reports read
 * progress and aborts the read once the worker is cancelled. done then fires "IMAGE_LOADED" with
 * the image, or with null after cancellation or failure.
 */
package de.dalredor.EVAClient.module.terminverwaltung.calendarphoto;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingWorker;

import org.imgscalr.Scalr;

public class GetImageWorker extends SwingWorker<BufferedImage, Void> {

    private final File file;
    private final Logger logger;

    public GetImageWorker(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    @Override
    protected void done() {

        logger.log(Level.FINEST, getState().toString());

        BufferedImage bi = null;

        // get rethrows failures from doInBackground; in each failure case bi stays null and
        // listeners still receive "IMAGE_LOADED" with null.
        try {
            bi = get();
        } catch (CancellationException e) {
            ;
        } catch (InterruptedException e) {
            logger.log(Level.FINEST, "", e.getMessage());
        } catch (ExecutionException e) {
            logger.log(Level.WARNING, e.toString(), e);
        }

        // A result obtained despite cancellation is flushed to release its resources and replaced
        // by null.
        if (isCancelled() && bi != null) {
            bi.flush();
            bi = null;
        }

        firePropertyChange("IMAGE_LOADED", null, bi);

    }

    @Override
    protected BufferedImage doInBackground() throws Exception {
        logger.log(Level.FINEST, getState().toString());

        // An interrupt during this pause cancels the worker and returns null before the file is
        // opened.
        try {
            // Einen kurzen Augenblick warten, ob der Worker gestoppt
            // wird, bevor er startet.
            Thread.sleep(50);
        } catch (InterruptedException ignore) {
            cancel(true);
            return null;
        }

        return getBufferedImage(this, file, logger);
    }

    /**
     * Reads page 0 and returns it, or null when the file is null, no reader matches, reading fails
     * or the worker is cancelled. With a null worker no events are fired, no progress listener is
     * added and the image is returned unscaled, since scaling sits inside the worker check.
     */
    private static BufferedImage getBufferedImage(SwingWorker worker, File file, Logger logger) {

        if (null == file) {
            return null;
        }

        if (worker != null && worker.isCancelled()) {
            return null;
        }

        // ProgressEvent senden
        if (worker != null && !worker.isCancelled()) {
            // "IMAGE_LOADING" is fired once before the file is opened, with null as old and new
            // values.
            worker.firePropertyChange("IMAGE_LOADING", null, null);
        }

        BufferedImage bi = null;
        BufferedInputStream bis = null;
        ImageInputStream iis = null;
        ImageReader imageReader = null;

        try {
            logger.log(Level.FINE, "Lese Datei " + file.getAbsolutePath() + " - Seite 1");

            bis = new BufferedInputStream(new FileInputStream(file));
            iis = ImageIO.createImageInputStream(bis);
            if (null == iis) {
                logger.log(Level.WARNING, "Kein Imagereader für die Datei " + file.getAbsolutePath());
                return null;
            }
            // suche irgendeinen Reader
            Iterator iReaders = ImageIO.getImageReaders(iis);
            if (!iReaders.hasNext()) {
                logger.log(Level.WARNING, "Kein Imagereader für die Datei " + file.getAbsolutePath());
                return null;
            }
            imageReader = (ImageReader) iReaders.next();

            if (worker != null) {
            	// The listener forwards percentage progress and lets the reader abort mid-read
            	// once the worker is cancelled.
            	imageReader.addIIOReadProgressListener(new ImageReadProgressListener(worker));
            }
            
            // Metadata is ignored because only the pixels of page 0 are read.
            imageReader.setInput(iis, false, true);
            bi = imageReader.read(0);

            // Prüfen ob das Bild größer als 640x640 ist, ggf. skalieren
            if (worker != null && !worker.isCancelled()) {
                // Scaling only shrinks: both sides are multiplied by the same factor and truncated
                // to int, and images no larger than 640 on either side are returned as read.
                if (bi != null && (bi.getWidth() > 640 || bi.getHeight() > 640)) {
                    // Skalierungsfaktor 
                    double sf = de.dalredor.EVAClient.eastside.patientphoto.ImagePanel.scaleToFit(bi.getWidth(),
                            bi.getHeight(), 640.0, 640.0);
                    int targetWidth = (int) (bi.getWidth() * sf);
                    int targetHeight = (int) (bi.getHeight() * sf);
                    bi = Scalr.resize(bi, Scalr.Method.AUTOMATIC, Scalr.Mode.AUTOMATIC, targetWidth, targetHeight,
                            new BufferedImageOp[0]);
                }
            }

        } catch (IllegalStateException e) {
            // These failures are logged and execution continues after the finally block, returning
            // whatever bi held when the exception occurred.
            logger.log(Level.WARNING, e.toString(), e);
        } catch (IOException e) {
            logger.log(Level.WARNING, e.toString(), e);
        } catch (IndexOutOfBoundsException e) {
            logger.log(Level.WARNING, e.toString(), e);
        } finally {

            if (imageReader != null) {
                imageReader.dispose();
            }
            if (iis != null) {
                try {
                    iis.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "", e.getMessage());
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "", e.getMessage());
                }
            }
        }

        // Cancellation is checked again after reading, since the read may have finished or stopped
        // early after the cancel; any image obtained is flushed and discarded.
        if (worker != null && worker.isCancelled()) {
            if (bi != null) {
                bi.flush();
            }
            return null;
        }

        return bi;
    }

    // <editor-fold defaultstate="collapsed" desc="ImageReadProgressListener Implementation">
    private static class ImageReadProgressListener extends IIOReadProgressAdapter {

        public ImageReadProgressListener(SwingWorker worker) {
            this.worker = worker;
        }
        /**
         * Highest percentage already reported; events fire only when the rounded value rises above
         * it.
         */
        int oldProgress = 0;
        SwingWorker worker;

        @Override
        public void imageStarted(ImageReader source, int imageIndex) {
            // Aborting at the start of a page stops a read that begins after cancellation.
            if (worker != null && worker.isCancelled()) {
                source.abort();
            }
        }

        @Override
        public void imageProgress(ImageReader source, float percentageDone) {
        	
        	if (worker == null) {
        		return;
        	}            
        	// Prüfe ob abgebrochen wurde            
        	if(worker.isCancelled()) {
        		source.abort();
            } else {
            	// Rounding and the rise check limit events to whole-percent steps: 12.4 then 12.6
            	// fires 12 then 13, a later 12.4 fires nothing, and values above 100 are never
            	// sent.
            	int progress = Math.round(percentageDone);
            	if (progress< 101 && progress > oldProgress) {
            		worker.firePropertyChange("IMAGE_PROGRESS", oldProgress, progress);            
            		oldProgress=progress;
            	}
            }

        }
    }

    /**
     * Implements every read-progress callback as a no-op so a subclass overrides only the ones it
     * needs.
     */
    private static class IIOReadProgressAdapter implements IIOReadProgressListener {

        @Override
        public void imageStarted(ImageReader source, int imageIndex) {
        }

        @Override
        public void imageProgress(ImageReader source, float percentageDone) {
        }

        @Override
        public void imageComplete(ImageReader source) {
        }

        @Override
        public void sequenceStarted(ImageReader source, int minIndex) {
        }

        @Override
        public void sequenceComplete(ImageReader source) {
        }

        @Override
        public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {
        }

        @Override
        public void thumbnailProgress(ImageReader source, float percentageDone) {
        }

        @Override
        public void thumbnailComplete(ImageReader source) {
        }

        @Override
        public void readAborted(ImageReader source) {
        }
    }
    // </editor-fold>
}
