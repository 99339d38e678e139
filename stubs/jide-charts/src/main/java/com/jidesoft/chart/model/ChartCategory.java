/* Stand-in for JIDE's ChartCategory: a category of jide-oss's CategoryRange used as an x value. */
package com.jidesoft.chart.model;

import com.jidesoft.range.Category;

public class ChartCategory<T> extends Category<T> {

    public ChartCategory(T value) {
        super(value);
    }
}
