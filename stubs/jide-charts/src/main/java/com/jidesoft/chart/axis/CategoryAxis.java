/* Stand-in for JIDE's CategoryAxis: an x axis with one labelled tick per category of a jide-oss CategoryRange. */
package com.jidesoft.chart.axis;

import com.jidesoft.range.Category;
import com.jidesoft.range.CategoryRange;

import java.util.ArrayList;
import java.util.List;

public class CategoryAxis<T> extends Axis {
    private final CategoryRange<T> range;

    public CategoryAxis(CategoryRange<T> range) {
        // categories sit at 1..n; each gets one unit of room
        super(0.5, Math.max(1.5, range.getCategoryValues().size() + 0.5));
        this.range = range;
    }

    public CategoryAxis(CategoryRange<T> range, String label) {
        this(range);
        setLabel(label);
    }

    @Override
    public List<Tick> ticks() {
        List<Tick> ticks = new ArrayList<>();
        for (Category<T> c : range) {
            double p = c.position();
            if (p >= minimum() - 1e-9 && p <= maximum() + 1e-9) {
                ticks.add(new Tick(p, c.getName()));
            }
        }
        return ticks;
    }
}
