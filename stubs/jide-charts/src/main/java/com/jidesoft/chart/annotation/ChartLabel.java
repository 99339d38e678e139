/* Stand-in for JIDE's ChartLabel: a text at a data position, moved by a pixel offset, drawn centred above it. */
package com.jidesoft.chart.annotation;

import com.jidesoft.range.Positionable;

import java.awt.Point;

public class ChartLabel extends AbstractLabel {
    private final Positionable x;
    private final Positionable y;
    private Point pixelOffset = new Point();

    public ChartLabel(Positionable x, Positionable y, String label) {
        super(label);
        this.x = x;
        this.y = y;
    }

    public Positionable getX() {
        return x;
    }

    public Positionable getY() {
        return y;
    }

    public Point getPixelOffset() {
        return pixelOffset;
    }

    public void setPixelOffset(Point pixelOffset) {
        this.pixelOffset = pixelOffset;
    }
}
