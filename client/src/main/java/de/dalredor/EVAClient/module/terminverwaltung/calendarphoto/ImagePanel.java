/*
 * Shows one image centred in a Swing panel, scaled to fit the panel's inner area, or a placeholder
 * icon when there is no image. The image comes from a ready BufferedImage, a URL, or bytes fetched
 * from a server connector by path. Loading and rescaling run as SwingWorkers on the client's
 * executor, and their done() callbacks hand the result to showImage on the event thread.
 * updateImage cancels any still-running worker before it starts a new one, so a newer request
 * supersedes an older one. The unscaled source is kept in bufferedImage, the painted copy in
 * scaledImage, and a resize listener rescales from the source.
 */
package de.dalredor.EVAClient.module.terminverwaltung.calendarphoto;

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
import java.awt.image.BufferedImageOp;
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

    /**
     * Supplies both the logger and the executor that runs every background task of this panel.
     */
    private final EVAClient evaClient;
    private final Logger logger;
    private final ImageIcon noImageLoaded;
    private Color backgroundColorForAlpha;
    /**
     * Size of whatever is currently shown (image, icon or nothing); serves as preferred size and
     * as the basis for centring.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * The image actually painted; replaced and flushed only through showImage.
     */
    private BufferedImage scaledImage;
    /**
     * Unscaled source image, kept so a resize can rescale from it; set directly for a passed image
     * or through process() when a load publishes.
     */
    private BufferedImage bufferedImage;
    /**
     * At most one load and one scale task are tracked, so updateImage can cancel them.
     */
    private GetImageThread getImageThread;
    private ImageScaleThread imageScaleThread;
    
    /**
     * Creates new form ImagePanel
     */
    public ImagePanel(EVAClient evaClient, Dimension size, ImageIcon noImageLoaded) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.noImageLoaded = noImageLoaded;
        initComponents();
        setMinimumSize(size);
        setPreferredSize(size);
        // Sets the size to the placeholder icon (or zero) before any image arrives.
        showImage(null);
        addComponentListener(new PanelResizeListener());
    }
    
    /**
     * A passed image takes precedence over path and URL; delay is the number of milliseconds each
     * worker sleeps before doing its work, and the sleep is cut short if the task is cancelled.
     */
    public final void updateImage(String pathOfImageFile, URL imageURL, BufferedImage bi, long delay) {
        if (getImageThread != null && ! getImageThread.isDone()) {
            getImageThread.cancel(true);
            getImageThread = null;
        }
        if (imageScaleThread != null && ! imageScaleThread.isDone()) {
            imageScaleThread.cancel(true);
            imageScaleThread = null;
        }
        // Without a new image the old source is dropped, so a later resize cannot bring back a
        // stale picture.
        if (bi == null && bufferedImage != null) {
            bufferedImage.flush();
            bufferedImage = null;
        }
        if (pathOfImageFile == null && imageURL == null && bi == null) {
            showImage(null);
            return;
        }
        // The target area is measured here on the calling thread and handed to the worker.
        Rectangle drawArea = SwingUtilities.calculateInnerArea(this, null);
        if (bi != null) {
            bufferedImage = bi;
            // E.g. an 800x600 image in a 405x305 area gives bounds 400x300 and factor 0.5, so a
            // scale task produces a 400x300 copy.
            double scaleFactor = scaleToFit(bi.getWidth(), bi.getHeight(), drawArea.width, drawArea.height);
            // Only factors above 0.1 other than exactly 1 start a rescale. Otherwise no task runs,
            // and the image is shown unscaled.
            if (scaleFactor > 0.1 && scaleFactor != 1) {
                // When the executor is shut down no task starts.
                if (! evaClient.getSwExecutorService().isShutdown()) {
                    imageScaleThread = new ImageScaleThread(bi, scaleFactor, delay);
                    try {
                        evaClient.getSwExecutorService().execute(imageScaleThread);
                    } catch (RejectedExecutionException ex) {
                        logger.log(Level.INFO, ex.getLocalizedMessage());
                    }
                }
            } else {
                showImage(bi);
            }
        } else {
            if (! evaClient.getSwExecutorService().isShutdown()) {
                // Both path and URL are passed on; the worker reads the URL when one is given and
                // uses the path otherwise.
                getImageThread = new GetImageThread(evaClient.getEVAConnector(), pathOfImageFile, imageURL, drawArea, delay);
                try {
                    evaClient.getSwExecutorService().execute(getImageThread);
                } catch (RejectedExecutionException ex) {
                    logger.log(Level.INFO, ex.getLocalizedMessage());
                }
            }
        }
    }
    
    public final BufferedImage getImage() {
        return bufferedImage;
    }
    
    /**
     * Passing nothing cancels running tasks, flushes the source and shows the placeholder.
     */
    public final void cleanup() {
        updateImage(null, null, null, 0);
    }
    
    private void initComponents() {
        Color backgroundColor = Color.WHITE;
        backgroundColorForAlpha = Color.WHITE;
        setBackground(backgroundColor);
    }
    
    /**
     * Reports the current image or icon size, not the size given to the constructor.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(imageWidth, imageHeight);
    }

    @Override
    public void paintComponent(Graphics g) {
        Rectangle drawArea = SwingUtilities.calculateInnerArea(this, null);
        // The background is painted only when the image leaves part of the area uncovered.
        if (imageWidth < drawArea.width || imageHeight < drawArea.height) {
            super.paintComponent(g);
        }
        int xPos = xPos(drawArea, imageWidth);
        int yPos = yPos(drawArea, imageHeight);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        
        if (scaledImage != null) {
            // Transparent pixels are drawn over the white background colour.
            g2d.drawImage(scaledImage, xPos, yPos, backgroundColorForAlpha, null);
        } else if (noImageLoaded != null) {
            noImageLoaded.paintIcon(this, g2d, xPos, yPos);
        }
    }
    
    /**
     * Centres vertically but never places the image above the inset origin. E.g. inset y 2, area
     * height 100, image 60 gives 20; an image of 120 gives -10, so y stays 2.
     */
    private int yPos(Rectangle drawArea, int height) {
        int tmpY = (drawArea.height - height) / 2;
        int yPos = drawArea.y;
        if (tmpY > yPos) {
            yPos = tmpY;
        }
        return yPos;
    }
    
    private int xPos(Rectangle drawArea, int width) {
        int tmpX = (drawArea.width - width) / 2;
        int xPos = drawArea.x;
        if (tmpX > xPos) {
            xPos = tmpX;
        }
        return xPos;
    }
    
    /**
     * Loads an image off the event thread, publishes the unscaled result, then returns a copy
     * scaled to the draw area captured at creation.
     */
    private class GetImageThread extends SwingWorker<BufferedImage, BufferedImage> {
        
        private final EVAConnector connector;
        private final String pathOfImageFile;
        private final URL imageURL;
        private BufferedImage bi;
        private final Rectangle drawArea;
        private double scaleFactor;
        private final long delay;
        
        public GetImageThread(EVAConnector connector,
                String pathOfImageFile, URL imageURL, Rectangle drawArea, long delay) {
            this.connector = connector;
            this.pathOfImageFile = pathOfImageFile;
            this.imageURL = imageURL;
            this.drawArea = drawArea;
            this.delay = delay;
        }
        
        @Override
        protected BufferedImage doInBackground() throws Exception {
            // Sleeping first lets rapid successive requests cancel this task before any network or
            // decoding work starts.
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    cancel(true);
                    return null;
                }
            }
            // ImageIO.read yields null when no reader fits, which ends as an empty display.
            if (imageURL != null) {
                try {
                    bi = ImageIO.read(imageURL);
                } catch (IOException ex) {
                    logger.log(Level.INFO, ex.getMessage());
                }
            } else {
                // Thrown outside the try, so it reaches done() as an ExecutionException and is
                // logged as a warning.
                if (connector == null || connector.getEVADirect() == null) {
                    throw new RemoteException("Es besteht keine Datenbankverbindung");
                }
                ByteArrayInputStream bais = null;
                ImageInputStream iis = null;
                ImageReader ir = null;
                try {
                    // Caught below and logged; the result stays null.
                    if (pathOfImageFile == null) {
                        throw new IOException("Der Pfad zur Bilddatei ist ungültig");
                    }
                    byte[] data = connector.getSmallFileFromServer(pathOfImageFile);
                    
                    // Returns before publishing, so bufferedImage keeps its earlier value.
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
                    // The first reader that recognises the data is used; it reads only frame 0,
                    // forward-only and without metadata.
                    Iterator irs = ImageIO.getImageReaders(iis);
                    if (! irs.hasNext()) {
                        logger.log(Level.INFO, "Kein Imagereader für die Bilddatei " + pathOfImageFile);
                    } else {
                        ir = (ImageReader) irs.next();
                        ir.setInput(iis, true, true);
                        bi = ir.read(0);
                    }
                } catch (FileNotFoundException ex) {
                    logger.log(Level.FINER, ex.getMessage());
                } catch (IOException ex) {
                    logger.log(Level.INFO, ex.getMessage());
                } finally {
                    // Reader and streams are released on every path, including early returns.
                    if (ir != null) ir.dispose();
                    if (iis != null) try {
                        iis.close();
                    } catch (IOException ex) {
                    }
                    if (bais != null) try {
                        bais.close();
                    } catch (IOException ex) {
                    }
                }
            }
            // --- Bufferedimage in der GUI anzeigen:
            publish(bi);
            // --- Bufferedimage herunterskalieren:
            if (! isCancelled() && bi != null) {
                scaleFactor = ImagePanel.scaleToFit(bi.getWidth(), bi.getHeight(), drawArea.width, drawArea.height);
                // Same threshold as in updateImage: factors at or below 0.1 and exactly 1 return
                // the image unchanged.
                if (scaleFactor > 0.1 && scaleFactor != 1) {
                    // E.g. 1600x1200 with factor 0.25 gives a 400x300 target.
                    int targetWidth = (int) (bi.getWidth() * scaleFactor);
                    int targetHeight = (int) (bi.getHeight() * scaleFactor);
                    return Scalr.resize(bi, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.AUTOMATIC, targetWidth, targetHeight, new BufferedImageOp[0]);
                } else {
                    return bi;
                }
            }
            return null;
        }

        @Override
        protected void process(List<BufferedImage> bufferedImages) {
            BufferedImage image;
            Iterator<BufferedImage> images = bufferedImages.iterator();
            if (images.hasNext()) {
                image = images.next();
                if (! isCancelled()) {
                    bufferedImage = image;
                }
            }
        }
        
        @Override
        protected void done() {
            BufferedImage bi = null;
            try {
                bi = get();
            } catch (CancellationException ex) {
                // do nothing
            } catch (InterruptedException ex) {
                // do nothing
            } catch (ExecutionException ex) {
                logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
            }
            if (isCancelled() && bi != null) {
                bi.flush();
                bi = null;
            }
            showImage(bi);
        }
    }
    
    /**
     * Rescales an image already in memory, after the same optional delay as a load.
     */
    private class ImageScaleThread extends SwingWorker<BufferedImage, Void> {
        
        private final BufferedImage bi;
        private final double scaleFactor;
        private final long delay;
        
        public ImageScaleThread(BufferedImage bufferedImage, double scaleFactor, long delay) {
            this.bi = bufferedImage;
            this.scaleFactor = scaleFactor;
            this.delay = delay;
        }

        @Override
        protected BufferedImage doInBackground() {
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    cancel(true);
                    return null;
                }
            }
            int targetWidth = (int) (bi.getWidth() * scaleFactor);
            int targetHeight = (int) (bi.getHeight() * scaleFactor);
            return Scalr.resize(bi, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.AUTOMATIC, targetWidth, targetHeight, new BufferedImageOp[0]);
        }
        
        @Override
        protected void done() {
            BufferedImage bi = null;
            try {
                bi = get();
            } catch (CancellationException ex) {
            } catch (InterruptedException ex) {
                // do nothing
            } catch (ExecutionException ex) {
                logger.log(Level.SEVERE, "", ex);
            }
            if (isCancelled()) {
                if (bi != null) {
                    bi.flush();
                }
            } else {
                showImage(bi);
            }
        }
    }
    
    /**
     * Must run on the event thread, as every caller here does, because it changes the painted
     * state.
     */
    private void showImage(BufferedImage bi) {
        if (scaledImage != null) {
            scaledImage.flush();
            scaledImage = null;
        }
        scaledImage = bi;
        if (scaledImage != null) {
            imageWidth = scaledImage.getWidth();
            imageHeight = scaledImage.getHeight();
        } else if (noImageLoaded != null) {
            imageWidth = noImageLoaded.getIconWidth();
            imageHeight = noImageLoaded.getIconHeight();
        } else {
            imageWidth = 0;
            imageHeight = 0;
        }
        // Stores the new image size as the preferred size for the enclosing layout, then repaints.
        setPreferredSize(getPreferredSize());
        setMinimumSize(getMinimumSize());
        repaint();
    }
    
    /**
     * Calculates a scale factor for scaling a rectangle so that it fits into another rectangle.
     * The result is rounded to three decimal places and is at least 0.01.
     */
    public static final double scaleToFit(double originalWidth, double originalHeight, double boundWidth, double boundHeight) {
        // Leave a small margin inside the bounds.
        if (boundWidth > 5) {
            boundWidth -= 5;
        }
        if (boundHeight > 5) {
            boundHeight -= 5;
        }
        
        double newHeight = 0;
        double newWidth = 0;
        double scaleFactor = 0;
        // A zero dimension gives 1, which callers treat as no rescale.
        if (originalWidth == 0 || originalHeight == 0) {
            scaleFactor = 1;
        } else if (originalWidth > originalHeight) {
            scaleFactor = boundWidth / originalWidth;
            newHeight = originalHeight * scaleFactor;
            if (newHeight > boundHeight) {
                scaleFactor = boundHeight / originalHeight;
            }
        } else {
            // Tall or square images are fitted by height first. E.g. 500x1000 in bounds 400x300
            // gives 0.3 and width 150, which fits.
            scaleFactor = boundHeight / originalHeight;
            newWidth = originalWidth * scaleFactor;
            if (newWidth > boundWidth) {
                scaleFactor = boundWidth / originalWidth;
            }
        }

        // E.g. 0.39876 becomes 0.399.
        scaleFactor = Math.round(scaleFactor * 1000) / (double) 1000;
        if (scaleFactor < 0.01) {
            scaleFactor = 0.01;
        }
        return scaleFactor;
    }
    
    /**
     * Each resize restarts a rescale from the stored source with a 100 ms delay, so during rapid
     * resizing earlier tasks are cancelled while still sleeping and only the last one does the
     * scaling.
     */
    private class PanelResizeListener extends ComponentAdapter {

        @Override
        public void componentResized(ComponentEvent e) {
            if (bufferedImage != null) {
                // Passing the stored source itself keeps updateImage from discarding it.
                updateImage(null, null, bufferedImage, 100);
            }
        }
    }
}
