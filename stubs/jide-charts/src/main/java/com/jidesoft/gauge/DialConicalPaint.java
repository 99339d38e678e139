/* Stand-in for JIDE's DialConicalPaint: colours that change with the angle around a dial's centre,
   blended between the given angles (degrees, counter-clockwise from three o'clock). */
package com.jidesoft.gauge;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class DialConicalPaint implements Paint {
    private final Clock clock;
    private final float[] angles;
    private final Color[] colors;

    public DialConicalPaint(Clock clock, float[] angles, Color[] colors) {
        this.clock = clock;
        this.angles = angles.clone();
        this.colors = colors.clone();
    }

    public int getTransparency() {
        for (Color c : colors) {
            if (c.getAlpha() < 255) {
                return Transparency.TRANSLUCENT;
            }
        }
        return Transparency.OPAQUE;
    }

    /** The colour at an angle, blended between its two neighbouring stops (the last joins the first). */
    int argbAt(double angle) {
        int n = angles.length;
        for (int i = 0; i < n; i++) {
            double a0 = angles[i];
            double a1 = i + 1 < n ? angles[i + 1] : angles[0] + 360;
            double a = angle < a0 ? angle + 360 : angle;
            if (a >= a0 && a < a1) {
                return blend(colors[i], colors[(i + 1) % n], (a - a0) / (a1 - a0));
            }
        }
        return colors[0].getRGB();
    }

    private static int blend(Color c0, Color c1, double t) {
        int a = (int) (c0.getAlpha() + (c1.getAlpha() - c0.getAlpha()) * t);
        int r = (int) (c0.getRed() + (c1.getRed() - c0.getRed()) * t);
        int g = (int) (c0.getGreen() + (c1.getGreen() - c0.getGreen()) * t);
        int b = (int) (c0.getBlue() + (c1.getBlue() - c0.getBlue()) * t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
            RenderingHints hints) {
        Point2D centre = xform.transform(clock.centre(), null);
        ColorModel model = ColorModel.getRGBdefault();
        return new PaintContext() {
            public void dispose() {
            }

            public ColorModel getColorModel() {
                return model;
            }

            public Raster getRaster(int x, int y, int w, int h) {
                WritableRaster raster = model.createCompatibleWritableRaster(w, h);
                int[] data = new int[w * h];
                for (int j = 0; j < h; j++) {
                    for (int i = 0; i < w; i++) {
                        double deg = Math.toDegrees(Math.atan2(centre.getY() - (y + j + 0.5), x + i + 0.5 - centre.getX()));
                        data[j * w + i] = argbAt(deg < 0 ? deg + 360 : deg);
                    }
                }
                raster.setDataElements(0, 0, w, h, data);
                return raster;
            }
        };
    }
}
