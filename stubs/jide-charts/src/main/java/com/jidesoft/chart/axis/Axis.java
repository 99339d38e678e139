/* Stand-in for JIDE's Axis: label, renderer and the shown range of one chart axis, with its ticks. */
package com.jidesoft.chart.axis;

import com.jidesoft.chart.render.DefaultAxisRenderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class Axis {
    /** A tick at a data position; ticks without a label are minor ticks. */
    public record Tick(double position, String label) {
    }

    private String label;
    private DefaultAxisRenderer axisRenderer = new DefaultAxisRenderer();
    private double min;
    private double max;

    protected Axis(double min, double max) {
        setRange(min, max);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public DefaultAxisRenderer getAxisRenderer() {
        return axisRenderer;
    }

    public void setAxisRenderer(DefaultAxisRenderer axisRenderer) {
        this.axisRenderer = axisRenderer;
    }

    public double minimum() {
        return min;
    }

    public double maximum() {
        return max;
    }

    /** Sets the shown range; an empty or reversed range is widened to one unit. */
    public void setRange(double min, double max) {
        this.min = min;
        this.max = max > min ? max : min + 1;
    }

    /** The ticks that lie in the shown range. */
    public abstract List<Tick> ticks();

    /** A step of 1, 2 or 5 times a power of ten that splits the range into about the given parts. */
    public static double niceStep(double range, int parts) {
        double raw = range / parts;
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / power;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * power;
    }

    /** Labelled ticks every major step from origin, unlabelled ones every minor step (0: none). */
    static List<Tick> numericTicks(double min, double max, double origin, double major, double minor) {
        List<Tick> ticks = new ArrayList<>();
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(Math.max(0, (int) -Math.floor(Math.log10(major) + 1e-9)));
        format.setMinimumFractionDigits(0);
        double eps = major * 1e-6;
        for (long k = (long) Math.ceil((min - origin - eps) / major); origin + k * major <= max + eps; k++) {
            double v = origin + k * major;
            ticks.add(new Tick(v, format.format(Math.abs(v) < eps ? 0 : v)));
        }
        if (minor > 0 && (max - min) / minor < 500) {
            for (long k = (long) Math.ceil((min - origin - eps) / minor); origin + k * minor <= max + eps; k++) {
                double v = origin + k * minor;
                double r = (v - origin) / major;
                if (Math.abs(r - Math.rint(r)) > 1e-6) {
                    ticks.add(new Tick(v, null));
                }
            }
        }
        return ticks;
    }
}
