package de.dalredor.EVAClient.module.augenmedizin.helpers;

import java.awt.Paint;

import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;

/**
 * Renderer whose value-axis range treats bounds at or beyond ±9999998 as unbounded and pads finite
 * ranges by 5%.
 */
public class MyXYDifferenceRenderer extends XYDifferenceRenderer {

	private static final long serialVersionUID = -6848599927269828425L;

	public MyXYDifferenceRenderer() {
		super();
	}

	public MyXYDifferenceRenderer(Paint positivePaint, Paint negativePaint, boolean shapes) {
		super(positivePaint, negativePaint, shapes);
	}

	@Override
	protected Range findRangeBounds(XYDataset dataset, boolean includeInterval) {
		return findMyRange(super.findRangeBounds(dataset, includeInterval));
	}
   /**
     * Returns the range of data values to be plotted along the renderer's 
     * data value axis.
     *
     * @param dataset  the dataset.
     * 
     * @return The range.
     */
    @Override
    public Range findRangeBounds(XYDataset dataset) {
    	return findMyRange(super.findRangeBounds(dataset));
    }
	
	private Range findMyRange(Range range) {
		if (range != null) {
			// Bounds of 9999998 or more in magnitude count as infinite, so such values do not
			// stretch the axis.
			Double upperBound = range.getUpperBound() >= 9999998 ? Double.POSITIVE_INFINITY : range.getUpperBound();
			Double lowerBound = range.getLowerBound() <= -9999998 ? Double.NEGATIVE_INFINITY : range.getLowerBound();
			Range myRange = null;

			// If up- and lower-bound is Infinite use default of jfreechart-range-values.
			if (upperBound.doubleValue() != Double.POSITIVE_INFINITY || lowerBound.doubleValue() != Double.NEGATIVE_INFINITY) {
				// If up- or lower-bound is Infinite use the finite bound only.
				if (upperBound.doubleValue() == Double.POSITIVE_INFINITY || lowerBound.doubleValue() == Double.NEGATIVE_INFINITY) {
					if (upperBound.doubleValue() != Double.POSITIVE_INFINITY && lowerBound.doubleValue() == Double.NEGATIVE_INFINITY) {
						myRange = new Range(upperBound, upperBound);
					} else if (upperBound.doubleValue() == Double.POSITIVE_INFINITY && lowerBound.doubleValue() != Double.NEGATIVE_INFINITY) {
						myRange = new Range(lowerBound, lowerBound);
					}
				} else {
					// Pads both ends by 5% of the span, e.g. 10..30 becomes 9..31. A range of
					// 0..20 becomes 0..21, because a non-negative lower bound is clamped at zero.
					double difference = upperBound - lowerBound;
					upperBound = upperBound + (difference * 0.05);
					lowerBound = lowerBound >= 0 ? Math.max(0, lowerBound - (difference * 0.05)) : lowerBound - (difference * 0.05); // Lower-bound should never be smaller 0!
					myRange = new Range(lowerBound, upperBound);
				}
			}
			return myRange;
		} else {
			return range;
		}
	}
}
