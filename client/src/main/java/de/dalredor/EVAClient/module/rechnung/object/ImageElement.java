package de.dalredor.EVAClient.module.rechnung.object;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Objects;

/**
 * Represents an image on the {@link EditorPanel}
 *
 */
public class ImageElement {

    /**
     * Represents the location of this {@link ImageElement}
     */
    private Point point;

    /**
     * Represents the local location of this {@link ImageElement} used
     * to paint a local scaled version.
     */
    private Point localPoint;

    /**
     * The original Image.
     */
    private BufferedImage originalImage;

    /**
     * The local scaled version of the image used on the {@link EditorPanel}
     */
    private BufferedImage localImage;

    /**
     * The name of this {@link ImageElement}.
     */
    private String imageName;

    /**
     * The image scaling
     */
    private double scaling;

    /**
     * The type of this element.
     */
    private String type;

    /**
     * Creates an empty and uninitialised {@link ImageElement}
     */
    public ImageElement(){}

    /**
     * Creates a new {@link ImageElement} with a general {@link  Point},
     * an original image, an image name, the type of the {@link ImageElement} and the scaling
     *
     * @param point the general point of the {@link ImageElement}
     * @param originalImage the original {@link Image} in full size
     * @param imageName the name of the {@link ImageElement}
     * @param type the type of the {@link ImageElement}
     * @param scaling the scaling of the {@link ImageElement}
     */
    public ImageElement(Point point, BufferedImage originalImage, String imageName, String type, double scaling) {
        // localImage and localPoint start as the same objects as originalImage and point until
        // they are replaced.
        this.point = point;
        this.originalImage = originalImage;
        this.localImage = originalImage;
        this.imageName = imageName;
        this.scaling = scaling;
        this.localPoint = point;
        this.type = type;
    }

    /**
     * Gets the {@link Point} of this {@link ImageElement}
     *
     * @return the {@link Point}
     */
    public Point getPoint() {
        return point;
    }

    /**
     * Sets the {@link Point} of this {@link ImageElement}
     *
     * @param point the {@link Point} to use
     */
    public void setPoint(Point point) {
        this.point = point;
    }

    /**
     * Gets the original/full-sized {@link Image} of this {@link ImageElement}
     *
     * @return the original/full-sized
     */
    public BufferedImage getOriginalImage() {
        return originalImage;
    }

    /**
     * Sets the original/full-sized {@link Image} for this {@link ImageElement}
     *
     * @param image the original/full-sized {@link Image} for this {@link ImageElement}
     */
    public void setOriginalImage(BufferedImage image) {
        this.originalImage = image;
    }

    /**
     * Gets the scaling
     *
     * @return the scaling
     */
    public double getScaling() {
        return scaling;
    }

    /**
     * Sets the scaling
     *
     * @param scaling the scaling for the image
     */
    public void setScaling(double scaling) {
        this.scaling = scaling;
    }

    /**
     * Gets the {@link Point} used for local paintings
     *
     * @return the {@link Point} used for local paintings
     */
    public Point getLocalPoint() {
        return localPoint;
    }

    /**
     * Sets the {@link Point} used for local paintings
     *
     * @param localPoint the {@link Point} for local paintings
     */
    public void setLocalPoint(Point localPoint) {
        this.localPoint = localPoint;
    }

    /**
     * Gets the {@link String} image name
     *
     * @return the image {@link String}
     */
    public String getImageName() {
        return imageName;
    }

    /**
     * Sets the image {@link String}
     *
     * @param imageName the image {@link String}
     */
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    /**
     * Replaces the x value of {@link #point} with <code>posX</code>
     *
     * @param posX the new x value
     */
    public void setPointX(int posX) {
        // Needs point to be set first. After the empty constructor it is null, and this throws
        // NullPointerException.
        this.point = new Point(posX, this.point.y);
    }

    /**
     * Replaces the y value of {@link #point} with <code>posY</code>
     *
     * @param posY the new y value
     */
    public void setPointY(int posY) {
        this.point = new Point(this.point.x, posY);
    }

    /**
     * Replaces the x value of {@link #localPoint} with <code>posX</code>
     *
     * @param posX the new x value
     */
    public void setLocalPointX(int posX) {
        // A new Point is created, so point stays unchanged even while it still shares the object
        // with localPoint.
        this.localPoint = new Point(posX, this.localPoint.y);
    }

    /**
     * Replaces the y value of {@link #localPoint} with <code>posY</code>
     *
     * @param posY the new y value
     */
    public void setLocalPointY(int posY) {
        this.localPoint = new Point(this.localPoint.x, posY);
    }

    /**
     * Gets the type of this {@link ImageElement}
     *
     * @return the type of this {@link ImageElement}
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type of this {@link ImageElement}
     *
     * @param type the type to use
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the local Image of the element. That means the scaled image for
     * the {@link EditorPanel}
     *
     * @return the scaled image of the picture
     */
    public BufferedImage getLocalImage() {
        return localImage;
    }

    /**
     * Sets a scaled image for the picture in {@link EditorPanel}
     *
     * @param localImage the scaled image
     */
    public void setLocalImage(BufferedImage localImage) {
        this.localImage = localImage;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + Objects.hashCode(this.point);
        hash = 59 * hash + Objects.hashCode(this.localPoint);
        hash = 59 * hash + Objects.hashCode(this.originalImage);
        hash = 59 * hash + Objects.hashCode(this.localImage);
        hash = 59 * hash + Objects.hashCode(this.imageName);
        // Hashes scaling the same way as Double.hashCode, which keeps it consistent with the
        // bitwise comparison in equals.
        hash = 59 * hash + (int) (Double.doubleToLongBits(this.scaling) ^ (Double.doubleToLongBits(this.scaling) >>> 32));
        hash = 59 * hash + Objects.hashCode(this.type);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ImageElement other = (ImageElement) obj;
        // Comparing the bit patterns makes NaN equal to NaN and treats 0.0 and -0.0 as different.
        if (Double.doubleToLongBits(this.scaling) != Double.doubleToLongBits(other.scaling)) {
            return false;
        }
        if (!Objects.equals(this.imageName, other.imageName)) {
            return false;
        }
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        if (!Objects.equals(this.point, other.point)) {
            return false;
        }
        if (!Objects.equals(this.localPoint, other.localPoint)) {
            return false;
        }
        // BufferedImage does not override equals, so images match only when they are the same
        // instance.
        if (!Objects.equals(this.originalImage, other.originalImage)) {
            return false;
        }
        return Objects.equals(this.localImage, other.localImage);
    }
}
