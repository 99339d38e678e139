/* Stand-in for JIDE's point labeler: the text written beside a pie segment; null writes none. */
package com.jidesoft.chart;

import com.jidesoft.chart.model.Chartable;

@FunctionalInterface
public interface PointLabeler {
    String getDisplayText(Chartable point);
}
