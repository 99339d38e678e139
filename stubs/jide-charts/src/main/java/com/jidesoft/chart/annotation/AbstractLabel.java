/* Stand-in for JIDE's AbstractLabel: a text drawn on a chart; a null font means the chart's font. */
package com.jidesoft.chart.annotation;

import java.awt.Font;

public abstract class AbstractLabel {
    private String label;

    public AbstractLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Font getFont() {
        return null;
    }
}
