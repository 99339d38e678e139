/* Stand-in for JIDE's ChartPoint: an x position with a numeric y, an optional name and highlight. */
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public class ChartPoint implements Chartable {
    private final Positionable x;
    private final Positionable y;
    private Highlight highlight;
    private String name;

    public ChartPoint(Positionable x, double y) {
        this(x, y, null);
    }

    public ChartPoint(Positionable x, double y, Highlight highlight) {
        this.x = x;
        this.y = new Value(y);
        this.highlight = highlight;
    }

    public Positionable getX() {
        return x;
    }

    public Positionable getY() {
        return y;
    }

    public Highlight getHighlight() {
        return highlight;
    }

    public void setHighlight(Highlight highlight) {
        this.highlight = highlight;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private record Value(double position) implements Positionable {
        public int compareTo(Positionable o) {
            return Double.compare(position, o.position());
        }
    }
}
