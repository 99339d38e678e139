/*
 * Bar renderer that pads the value range by 5% of its span on each side, keeping the lower bound
 * at or above zero when the data has no negative values.
 */
package de.dalredor.EVAClient.Labor;

public class MyXYBarRenderer extends org.jfree.chart.renderer.xy.XYBarRenderer
{
    private static final long serialVersionUID = 6214699851987542019L;

    public MyXYBarRenderer()
    {
        super();
    }

    public MyXYBarRenderer(double margin)
    {
        super(margin);
    }

    @Override
    public org.jfree.data.Range findRangeBounds(org.jfree.data.xy.XYDataset dataset)
    {
        org.jfree.data.Range range = super.findRangeBounds(dataset);
        if (range != null)
        {
            double difference = range.getUpperBound() - range.getLowerBound();

            double upperBound = range.getUpperBound();
            double lowerBound = range.getLowerBound();

            upperBound += difference * 0.05;
            // Example: data from 1 to 41 has a span of 40, so the upper bound becomes 43 and the
            // lower bound max(0, -1) = 0.
            lowerBound = lowerBound >= 0 ? Math.max(0.0, lowerBound - difference * 0.05) : lowerBound - difference * 0.05;

            return new org.jfree.data.Range(lowerBound, upperBound);
        }
        return range;
    }
}
