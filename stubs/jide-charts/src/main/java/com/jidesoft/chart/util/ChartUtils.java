/* Stand-in for JIDE's ChartUtils: a chart as an image, written as PNG or JPEG. */
package com.jidesoft.chart.util;

import com.jidesoft.chart.Chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ChartUtils {

    private ChartUtils() {
    }

    /** The chart at its current size (its preferred size when it has none yet) on white. */
    public static BufferedImage createImage(Chart chart) {
        if (chart.getWidth() <= 0 || chart.getHeight() <= 0) {
            Dimension d = chart.getPreferredSize();
            chart.setSize(Math.max(1, d.width), Math.max(1, d.height));
            chart.doLayout();
        }
        BufferedImage image = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        chart.print(g);
        g.dispose();
        return image;
    }

    public static void writePngToFile(Chart chart, File file) throws IOException {
        ImageIO.write(createImage(chart), "png", file);
    }

    public static void writeJpegToFile(Chart chart, File file) throws IOException {
        ImageIO.write(createImage(chart), "jpg", file);
    }
}
