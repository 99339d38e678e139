/* Stand-in for JIDE's Highlight: a key that gives points the style the chart holds for it. */
package com.jidesoft.chart.model;

public class Highlight {
    private final String name;

    public Highlight(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
