/*
 * Shows one picture centred in a Swing panel, fitted to the panel's inner area, or a placeholder
 * icon when there is none. A picture arrives as a URL, as a server path read through the
 * connector, or as a ready BufferedImage. Loading and scaling run on SwingWorkers handed to the
 * client's executor, and their done() methods pass the result to showImage on the event thread.
 * bufferedImage keeps the unscaled source for rescaling on resize, while scaledImage is what gets
 * painted. Every updateImage call first cancels any unfinished worker before starting a new one.
 */
package de.dalredor.EVAClient.eastside.patientphoto;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.imgscalr.Scalr;

public class ImagePanel extends JPanel {

    private final EVAClient evaClient;
    private final Logger logger;
    private final ImageIcon noImageLoaded;
    /**
     * Colour drawn behind transparent pixels when the image is painted.
     */
    private Color backgroundColorForAlpha;
    /**
     * Size of what is currently shown: the scaled image, the placeholder icon, or 0 when neither
     * exists; drives getPreferredSize and the centring.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Image actually painted; it is the same object as the source when no scaling was needed.
     */
    private BufferedImage scaledImage;
    /**
     * Unscaled source picture, kept so a resize can rescale it; set directly from a passed image
     * or by GetImageThread.process.
     */
    private BufferedImage bufferedImage;
    private GetImageThread getImageThread;
    private ImageScaleThread imageScaleThread;

    public ImagePanel(EVAClient evaClient, Dimension size, ImageIcon noImageLoaded) {

        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.noImageLoaded = noImageLoaded;
        initComponents();
        setMinimumSize(size);
        setPreferredSize(size);
        // Starts with the placeholder, so the preferred size becomes the icon size.
        showImage(null);

        // Rescales the stored source whenever the panel changes size.
        this.addComponentListener(new PanelResizeListener());
    }

    /**
     * Zeigt jetzt ein Bild im PatientInfoPanel an.<br>
     * Die Bildinformationen müssen von außen in die Methode
     * übergeben werden.<br>
     * In vier Konstellationen wird ein Bild angezeigt:<br>
     * - bei der Übergabe der Bild-Url<br>
     * - bei der Übergabe der Bild-Pfad<br>
     * - bei der Übergabe des BufferedImages<br>
     * - bei Änderung der Panelgröße<br><br>
     *
     * @param pathOfImageFile
     * @param imageURL
     * @param bi
     * @param delay
     */
    public final void updateImage(String pathOfImageFile, URL imageURL, BufferedImage bi, long delay) {
        // cancel(true) interrupts a worker still sleeping in its delay, so it returns without
        // scaling.
        if (getImageThread != null && !getImageThread.isDone()) {
            getImageThread.cancel(true);
            getImageThread = null;
        }
        if (imageScaleThread != null && !imageScaleThread.isDone()) {
            imageScaleThread.cancel(true);
            imageScaleThread = null;
        }

        // Without a ready image the old source is dropped, so a resize during the new load has
        // nothing stale to rescale.
        if (bi == null && bufferedImage != null) {
            bufferedImage.flush();
            bufferedImage = null;
        }

        // All three null shows the placeholder; cleanup uses this path.
        if (pathOfImageFile == null && imageURL == null && bi == null) {
            showImage(null);
            return;
        }

        // Panel bounds minus insets, measured here on the event thread and handed to the worker,
        // so scaling targets the size at request time.
        Rectangle drawArea = SwingUtilities.calculateInnerArea(this, null);

        // A ready image wins over path and URL.
        if (bi != null) {
            bufferedImage = bi;

            /**
             * Das Bild muss
             * auf die Größe des Panels angepasst werden.<br>
             */
            double scaleFactor = scaleToFit(bi.getWidth(), bi.getHeight(), drawArea.width, drawArea.height);

            // Factors of 0.1 or less, or exactly 1, start no worker, and the image is shown
            // unscaled.
            if (scaleFactor > 0.1 && scaleFactor != 1. && !evaClient.getSwExecutorService().isShutdown()) {
                //  Bildgröße ändern
                imageScaleThread = new ImageScaleThread(bi, scaleFactor, delay);
                try {
                    // A rejected task is only logged; the panel keeps its current picture.
                    evaClient.getSwExecutorService().execute(imageScaleThread);
                } catch (RejectedExecutionException e) {
                    logger.log(Level.INFO, e.getLocalizedMessage());
                }
            } else if (scaleFactor <= 0.1 || scaleFactor == 1.) {
                // When the executor is shut down and the factor needs scaling, neither branch runs
                // and the previous picture stays.
                showImage(bi);
            }
        } else {
            if (!evaClient.getSwExecutorService().isShutdown()) {
                // Path or URL is loaded off the event thread; with a shut-down executor nothing is
                // loaded.
                getImageThread = new GetImageThread(evaClient.getEVAConnector(), pathOfImageFile, imageURL, drawArea, delay);
                try {
                    evaClient.getSwExecutorService().execute(getImageThread);
                } catch (RejectedExecutionException e) {
                    logger.log(Level.INFO, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * das geladene Bild zurückgeben
     *
     * @return
     */
    public final BufferedImage getImage() {
        // Null after cleanup, or while a path or URL load has not yet published its image.
        return bufferedImage;
    }

    public final void cleanup() {
        // Cancels workers, drops the source and shows the placeholder.
        updateImage(null, null, null, 0);
    }

    private void initComponents() {

        Color backgroundColor = Color.WHITE;
        backgroundColorForAlpha = Color.WHITE;
        setBackground(backgroundColor);
    }

    @Override
    public Dimension getPreferredSize() {
        // Follows the shown image or icon, so layouts size the panel to the picture; 0 by 0 when
        // neither exists.
        return new Dimension(imageWidth, imageHeight);
    }

    @Override
    public void paintComponent(Graphics g) {
        Rectangle drawArea = SwingUtilities.calculateInnerArea(this, null);
        // The background is cleared only when the image does not cover the whole inner area.
        if (imageWidth < drawArea.width || imageHeight < drawArea.height) {
            super.paintComponent(g);
        }
        final int xPos = xPos(drawArea, imageWidth);
        final int yPos = yPos(drawArea, imageHeight);

        Graphics2D g2d = (Graphics2D) g;
        // Quality hints for this paint.
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        if (scaledImage != null) {
            g2d.drawImage(scaledImage, xPos, yPos, backgroundColorForAlpha, null);
        } else if (noImageLoaded != null) {
            noImageLoaded.paintIcon(this, g2d, xPos, yPos);
        }

    }

    /**
     * Centres vertically but never above the top inset: area y 2 and height 100 with a 60-high
     * image gives (100-60)/2 = 20; a 150-high image gives -25, clamped to 2, so the overflow falls
     * off the bottom.
     */
    private int yPos(Rectangle drawArea, int height) {
        final int tmpY = (drawArea.height - height) / 2;
        int yPos = drawArea.y;
        if (tmpY > yPos) {
            yPos = tmpY;
        }
        return yPos;
    }

    /**
     * Same rule horizontally; an oversized image is anchored at the left inset.
     */
    private int xPos(Rectangle drawArea, int width) {
        final int tmpX = (drawArea.width - width) / 2;
        int xPos = drawArea.x;
        if (tmpX > xPos) {
            xPos = tmpX;
        }
        return xPos;
    }

    /**
     * Es ist ein neues zu zeichnendes Bild geladen worden.<br>
     * Die Bildgröße ändert sich entsprechend.
     */
    private void showImage(BufferedImage bi) {
        // Releases the previous painted image's resources before replacing it.
        if (scaledImage != null) {
            scaledImage.flush();
            scaledImage = null;
        }
        scaledImage = bi;

        if (scaledImage != null) {
            imageWidth = scaledImage.getWidth();
            imageHeight = scaledImage.getHeight();
        } else if (this.noImageLoaded != null) {
            imageWidth = noImageLoaded.getIconWidth();
            imageHeight = noImageLoaded.getIconHeight();
        } else {
            imageWidth = 0;
            imageHeight = 0;
        }
        // Pushes the new size as the explicit preferred size, then repaints.
        setPreferredSize(getPreferredSize());
        setMinimumSize(getMinimumSize());
        repaint();
    }

    private class PanelResizeListener extends ComponentAdapter {

        @Override
        public void componentResized(ComponentEvent e) {
            /**
             * Ein bereits geladenes Bild muss entsprechend der Panelgröße neu gezeichnet werden.<br>
             * In dem Fall wird der ImageLoader für den zweiten Aufruf durch die
             * Übergabe des gepufferten Bildes quasi "ausgetrickst".
             */
            if (bufferedImage != null) {
                // Passes the stored source back in as a ready image, with a 100 ms delay; each
                // resize event in a burst cancels the previous sleeping scale worker, so typically
                // only the last one scales.
                updateImage(null, null, bufferedImage, 100);
            }
        }
    }

    /**
     * Loads from URL or server path, publishes the unscaled image so process can store it as the
     * source, and returns a scaled copy to done.
     */
    private class GetImageThread extends SwingWorker<BufferedImage, BufferedImage> {

        private final EVAConnector connector;
        private final String pathOfImageFile;
        private final URL imageURL;
        private BufferedImage bi;
        private final Rectangle drawArea;
        private double scaleFactor;
        private final long delay;

        public GetImageThread(EVAConnector connector, String pathOfImageFile, URL imageURL, Rectangle drawArea, long delay) {
            this.connector = connector;
            this.pathOfImageFile = pathOfImageFile;
            this.imageURL = imageURL;
            this.drawArea = drawArea;
            this.delay = delay;
        }

        @Override
        protected BufferedImage doInBackground() throws Exception {

            // An interrupt during the delay means the request was replaced; the worker cancels
            // itself and returns null.
            if (delay > 0) {
                //  Thread verzögern
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ignore) {
                    cancel(true);
                    return null;
                }
            }

            // The URL wins over the path; a read failure is logged and leaves bi null.
            if (this.imageURL != null) {
                try {
                    bi = ImageIO.read(imageURL);
                } catch (IOException e) {
                    logger.log(Level.INFO, e.getMessage());
                }
            } else if (connector != null && connector.getEVADirect() != null) {
                ByteArrayInputStream bais = null;
                ImageInputStream iis = null;
                ImageReader ir = null;
                try {
                    if (pathOfImageFile == null) {
                        throw new IOException("Der Pfad zur Bilddatei ist ungültig");
                    }
                    byte[] data = connector.getSmallFileFromServer(pathOfImageFile);
                    // Null or empty data returns before publish, so the source stays null and done
                    // shows the placeholder.
                    if (data == null || data.length < 1) {
                        logger.log(Level.INFO, "Die Bilddatei " + pathOfImageFile + " ist nicht lesbar");
                        return null;
                    }
                    bais = new ByteArrayInputStream(data);
                    iis = ImageIO.createImageInputStream(bais);
                    if (iis == null) {
                        logger.log(Level.INFO, "Kein Imagereader für die Bilddatei " + pathOfImageFile);
                        return null;
                    }
                    // The first reader that recognises the bytes reads image index 0;
                    // seek-forward-only and metadata skipping are set.
                    final Iterator irs = ImageIO.getImageReaders(iis);
                    if (!irs.hasNext()) {
                        logger.log(Level.INFO, "Kein Imagereader für die Bilddatei " + pathOfImageFile);
                    } else {
                        ir = (ImageReader) irs.next();
                        ir.setInput(iis, true, true);
                        bi = ir.read(0);
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is logged only at FINER, other read errors at INFO; both
                    // leave bi null.
                    logger.log(Level.FINER, e.getMessage());
                } catch (IOException e) {
                    logger.log(Level.INFO, e.getMessage());
                } finally {
                    // Reader and streams are released on every path, early returns included.
                    if (ir != null) {
                        ir.dispose();
                    }
                    if (iis != null) {
                        try {
                            iis.close();
                        } catch (IOException ignore) {
                        }
                    }
                    if (bais != null) {
                        try {
                            bais.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            } else {
                //    Useraktion erfordert Anmeldung am Server
                throw new RemoteException("Es besteht keine Datenbankverbindung");
            }
            // Published before the cancel check, so process still records the source (or null)
            // unless the worker is cancelled.
            publish(bi);
            if (isCancelled() || bi == null) {
                return null;
            }
            /**
             * Das Bild muss
             * auf die Größe des Panels angepasst werden.<br>
             */
            scaleFactor = scaleToFit(bi.getWidth(), bi.getHeight(), drawArea.width, drawArea.height);

            // Same thresholds as updateImage: factors of 0.1 or less, or exactly 1, return the
            // image unscaled.
            if (scaleFactor > 0.1 && scaleFactor != 1.) {
                // Truncated: a 601-wide image at 0.333 becomes 200 wide.
                int newImageWidth = (int) (bi.getWidth() * scaleFactor);
                int newImageHeight = (int) (bi.getHeight() * scaleFactor);
                //  Bildgröße ändern
                return Scalr.resize(bi,
                        Scalr.Method.ULTRA_QUALITY,
                        Scalr.Mode.AUTOMATIC,
                        newImageWidth,
                        newImageHeight);
            }
            return bi;
        }

        @Override
        protected void process(List<BufferedImage> biList) {
            // Only the first published chunk is used; the loop breaks after one item.
            for (Iterator<BufferedImage> iterator = biList.iterator(); iterator.hasNext();) {
                BufferedImage bia = iterator.next();
                if (!isCancelled()) {
                    bufferedImage = bia;
                }
                break;
            }
        }

        @Override
        protected void done() {
            // Runs on the event thread; cancellation or interruption leaves bia null, and a
            // failure is logged with its cause.
            BufferedImage bia = null;
            try {
                bia = get();
            } catch (CancellationException ignore) {
            } catch (InterruptedException ignore) {
            } catch (ExecutionException ex) {
                logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
            }
            if (isCancelled() && bia != null) {
                bia.flush();
                bia = null;
            }
            // A null result shows the placeholder, so a failed or cancelled load ends with the
            // icon.
            showImage(bia);

        }
    }

    /**
     * Scales an already loaded image by a precomputed factor.
     */
    private class ImageScaleThread extends SwingWorker<BufferedImage, Void> {

        private final BufferedImage bi;
        private final double scaleFactor;
        private final long delay;

        public ImageScaleThread(BufferedImage bufferedImage, double scaleFactor, long delay) {
            bi = bufferedImage;
            this.scaleFactor = scaleFactor;
            this.delay = delay;
        }

        @Override
        protected BufferedImage doInBackground() {
            // As in the loader, an interrupted delay ends the worker without scaling.
            if (delay > 0) {
                //  Thread verzögern
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ignore) {
                    cancel(true);
                    return null;
                }
            }

            // Target size truncated to whole pixels.
            int newImageWidth = (int) (bi.getWidth() * scaleFactor);
            int newImageHeight = (int) (bi.getHeight() * scaleFactor);
            //  Bildgröße ändern
            return Scalr.resize(bi,
                    Scalr.Method.ULTRA_QUALITY,
                    Scalr.Mode.AUTOMATIC,
                    newImageWidth,
                    newImageHeight);
        }

        @Override
        protected void done() {
            // Cancelled results are dropped and the panel keeps its current picture; a failure is
            // logged and shows the placeholder because imgInner stays null.
            BufferedImage imgInner = null;
            try {
                imgInner = get();
            } catch (CancellationException ignore) {
            } catch (InterruptedException ignore) {
            } catch (ExecutionException ex) {
                logger.log(Level.SEVERE, "", ex);
            }

            if (isCancelled()) {
                if (imgInner != null) {
                    imgInner.flush();
                }
            } else {
                showImage(imgInner);
            }
        }
    }

    /**
     * Returns the factor that fits w1 by h1 inside w2 by h2 less a 5-pixel margin, keeping the
     * aspect ratio. Example: 400 by 300 into 205 by 205 gives a 200 by 200 target; width is
     * larger, so 200/400 = 0.5, and 300*0.5 = 150 fits. A 195 by 195 image into 200 by 200 gives
     * exactly 1, so it is shown unscaled.
     */
    public static final double scaleToFit(double w1, double h1, double w2, double h2) {
        double ssf;
        if (w2 > 5.) {
            w2 = w2 - 5.;
        }
        if (h2 > 5.) {
            h2 = h2 - 5.;
        }
        // A zero image side gives factor 1 and avoids dividing by zero.
        if (w1 == 0 || h1 == 0) {
            ssf = 1;
        } else {
            // Fits the longer side first and falls back to the other if the shorter side
            // overflows; square images take the height branch.
            if (w1 > h1) {
                ssf = w2 / w1;
                if ((h1 * ssf) > h2) {
                    ssf = h2 / h1;
                }
            } else {
                ssf = h2 / h1;    // ssf = ScalingScaleFactor
                if ((w1 * ssf) > w2) {
                    ssf = w2 / w1;
                }
            }
        }
        // Rounded to three decimals, for example 200/600 = 0.3333 becomes 0.333, with a floor of
        // 0.01 for very large images.
        ssf = Math.round(ssf * 1000.) / 1000.;
        if (ssf < 0.01) {
            ssf = 0.01;
        }
        return ssf;
    }
}
