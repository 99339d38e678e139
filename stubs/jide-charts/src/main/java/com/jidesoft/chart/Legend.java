/* Stand-in for JIDE's Legend: a panel listing a chart's models with their colours. */
package com.jidesoft.chart;

import com.jidesoft.chart.model.DefaultChartModel;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Legend extends JPanel {

    public Legend(Chart chart, int columns) {
        this(chart, true, columns);
    }

    /** The flag is taken for the callers' form; the legend always lists every model of the chart. */
    public Legend(Chart chart, boolean allModels, int columns) {
        super(new GridLayout(0, Math.max(1, columns), 12, 2));
        List<DefaultChartModel> models = chart.models();
        for (int i = 0; i < models.size(); i++) {
            final Paint paint = chart.modelPaint(i);
            JLabel entry = new JLabel(models.get(i).getName(), new Icon() {
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    ((Graphics2D) g).setPaint(paint);
                    g.fillRect(x, y + 1, 12, 10);
                }

                public int getIconWidth() {
                    return 12;
                }

                public int getIconHeight() {
                    return 12;
                }
            }, JLabel.LEADING);
            add(entry);
        }
    }
}
