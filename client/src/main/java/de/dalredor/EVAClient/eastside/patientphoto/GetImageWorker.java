/*
 * Loads the first image of one file on a background thread and hands it to listeners as the new
 * value of an "IMAGE_LOADED" property change fired from done. That value is null when loading
 * failed or was cancelled. getBufferedImage opens the file with the first matching ImageIO reader,
 * reads image 0 and shrinks it to fit within 640 by 640 pixels. While reading,
 * ImageReadProgressListener forwards rising percentages as "IMAGE_PROGRESS" events and aborts the
 * reader once the worker is cancelled. Cancellation is checked before, during and after the read,
 * and an image read for a cancelled worker is flushed instead of returned.
 */
package de.dalredor.EVAClient.eastside.patientphoto;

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
        // bi stays null after a cancellation or an exception, yet the event below is still fired,
        // so listeners always learn that loading ended.
        BufferedImage bi = null;

        logger.log(Level.FINEST, getState().toString());
        try {
            bi = get();
        } catch (CancellationException ex) {
            // Ein cancel() ist keine Ausnahme, daher nicht loggen
        } catch (InterruptedException ex) {
            // Nicht zu erwarten
            logger.log(Level.FINEST, "", ex.getMessage());
        } catch (ExecutionException ex) {
            // Sofort loggen, da im Gegensatz zu cancel() eine Ausnahme
            logger.log(Level.WARNING, ex.toString(), ex);
        }
        if (isCancelled() && bi != null) {
            bi.flush();
            bi = null;
        }
        firePropertyChange("IMAGE_LOADED", null, bi);
    }

    @Override
    protected BufferedImage doInBackground() throws Exception {
        logger.log(Level.FINEST, getState().toString());
        try {
            // Sobald wie möglich auf ein evtl. cancel() reagieren
            Thread.sleep(50); // 50 ms
        } catch (InterruptedException ex) {
            // cancel(true) interrupts this sleep, and returning null here means the file is never
            // opened.
            cancel(true);
            return null;
        }
        return getBufferedImage(this, file, logger);
    }

    private static BufferedImage getBufferedImage(
            SwingWorker worker, File file, Logger logger) {
        // worker may be null, and then no progress events, cancellation checks or downscaling
        // happen, so the full-size image is returned.
        if (file == null) {
            return null;
        }
        if (worker != null && worker.isCancelled()) {
            return null;
        }
        if (worker != null && !worker.isCancelled()) {
            // Voreinstellung der ProgressBar evtl. wieder löschen
            worker.firePropertyChange("IMAGE_LOADING",
                    null, null);
        }
        ImageInputStream iis = null;
        BufferedInputStream bis = null;
        ImageReader imageReader = null;
        BufferedImage bi = null;
        try {
            logger.log(Level.FINE, "Lese Datei " + file.getAbsolutePath()
                    + " - Seite 1");
            bis = new BufferedInputStream(new FileInputStream(file));
            iis = ImageIO.createImageInputStream(bis);
            if (iis == null) {
                logger.log(Level.WARNING, "Kein Imagereader für die Datei "
                        + file.getAbsolutePath());
                return null;
            }
            Iterator iReaders = ImageIO.getImageReaders(iis);
            if (iReaders.hasNext() == false) {
                logger.log(Level.WARNING, "Kein Imagereader für die Datei "
                        + file.getAbsolutePath());
                return null;
            }
            imageReader = (ImageReader) iReaders.next(); // First found reader

            if (worker != null) {
                // The listener is attached before setInput and the read, so it sees the read of
                // image 0 and can abort it.
                imageReader.addIIOReadProgressListener(new ImageReadProgressListener(worker));
            }
            imageReader.setInput(iis, false, true); // ignore metadata

            // Only image 0 is read, and later pages of a multi-page file are ignored. If the
            // listener aborted the read, the worker is cancelled and the result is dropped below.
            bi = imageReader.read(0);
            // Scaling happens only when a side exceeds 640. The factor from ImagePanel.scaleToFit
            // is applied to both sides and truncated by the int cast, and Scalr chooses the method
            // and fitting mode itself.
            if (worker != null && !worker.isCancelled()
                    && bi != null && (bi.getWidth() > 640 || bi.getHeight() > 640)) {
                double sf = ImagePanel.scaleToFit(bi.getWidth(), bi.getHeight(),
                        640.0, 640.0);
                int targetWidth = (int) (bi.getWidth() * sf);
                int targetHeight = (int) (bi.getHeight() * sf);
                bi = Scalr.resize(bi, Scalr.Method.AUTOMATIC,
                        Scalr.Mode.AUTOMATIC, targetWidth, targetHeight, new BufferedImageOp[0]);
            }
        } catch (IllegalStateException e1) {
            // A failed open or read is logged, and the method goes on with bi as it stood.
            logger.log(Level.WARNING, e1.toString(), e1);
        } catch (IOException e2) {
            logger.log(Level.WARNING, e2.toString(), e2);
        } catch (IndexOutOfBoundsException e3) {
            logger.log(Level.WARNING, e3.toString(), e3);
        } finally {
            if (imageReader != null) {
                imageReader.dispose();
            }
            if (iis != null) {
                try {
                    iis.close();
                } catch (IOException e4) {
                    logger.log(Level.WARNING, "", e4.getMessage());
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e5) {
                    logger.log(Level.WARNING, "", e5.getMessage());
                }
            }
        }
        // A cancel during the read wins over a finished image, which is flushed before null is
        // returned.
        if (worker != null && worker.isCancelled()) {
            if (bi != null) {
                bi.flush();
            }
            return null;
        } else {
            return bi;
        }
    }

    /**
     * Passes read progress to the worker and stops the read on cancellation. oldProgress keeps the
     * reported values strictly rising.
     */
    private static class ImageReadProgressListener extends IIOReadProgressAdapter {

        public ImageReadProgressListener(SwingWorker worker) {
            this.worker = worker;
        }
        int oldProgress = 0;
        SwingWorker worker;

        @Override
        public void imageStarted(ImageReader source, int imageIndex) {
            if (worker != null && worker.isCancelled()) {
                source.abort();
            }
        }

        @Override
        public void imageProgress(ImageReader source, float percentageDone) {
            if (worker == null) {
                return;
            }
            if (worker.isCancelled()) {
                source.abort();
                return;
            }
            // E.g. 12.4 rounds to 12 and fires 0 to 12, a later 12.3 or 11.8 fires nothing, and
            // values above 100 are never sent.
            int progress = Math.round(percentageDone);
            if (progress < 101 && progress > oldProgress) {
                worker.firePropertyChange("IMAGE_PROGRESS",
                        oldProgress, progress);
                oldProgress = progress;
            }
        }
    }

    /**
     * Gives every listener callback an empty body, so the subclass overrides only imageStarted and
     * imageProgress.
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
        public void readAborted(ImageReader source) {
        }

        @Override
        public void sequenceStarted(ImageReader source, int minIndex) {
        }

        @Override
        public void sequenceComplete(ImageReader source) {
        }

        @Override
        public void thumbnailStarted(ImageReader source, int imageIndex,
                int thumbnailIndex) {
        }

        @Override
        public void thumbnailProgress(ImageReader source, float percentageDone) {
        }

        @Override
        public void thumbnailComplete(ImageReader source) {
        }
    }
}
