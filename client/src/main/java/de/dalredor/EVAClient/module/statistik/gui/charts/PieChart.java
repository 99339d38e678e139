/*
 * Shows one series of values as a pie chart, with one category name and one colour per value. The
 * constructor stores the data, then initChartProperties fills a single DefaultChartModel and
 * registers a hover tooltip, and then createChart adds that model, picks a flat or 3D segment
 * renderer and wires single-segment selection to a coloured popup. Tooltip and popup texts both
 * take their share from calculatePercentage, which fills the shared sum field from the model's
 * y-values. Cancellation amounts are matched to a hovered point through its position in the model.
 */
package de.dalredor.EVAClient.module.statistik.gui.charts;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.ChartType;
import com.jidesoft.chart.annotation.AbstractLabel;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.AbstractRenderer;
import com.jidesoft.chart.render.DefaultPieSegmentRenderer;
import com.jidesoft.chart.render.Pie3DRenderer;
import com.jidesoft.chart.render.PieSegmentRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.range.CategoryRange;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.panels.ChartPanel;
import de.dalredor.EVAClient.module.statistik.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class PieChart extends Chart {


    private DefaultChartModel chartModel;
    private String[] categories;
    private final String xAxisLabel;
    private final String yAxisLabel;
    private boolean mode3D;
    private ArrayList<Double> pointsYValues;
    private ArrayList<Double> stornoAmounts;
    private final ArrayList<Color> chartColorList;
    private CategoryRange<String> categoryRange;
    /**
     * Cached total of all y-values, filled by calculatePercentage on its first call and summed
     * again on each call while it is not above zero.
     */
    private double sum;

    public PieChart(ArrayList<Double> pointsYValues, ArrayList<Double> stornoAmounts, boolean mode3D, String[] categories, String xAxisLabel, String yAxisLabel, final ArrayList<Color> chartColorList) {

        this.setName(yAxisLabel + " pro " + xAxisLabel);
        this.setTitle(new AbstractLabel(this.getName()) {

            @Override
            public Font getFont() {
                return Constants.FONT_14;
            }
        });

        this.setMinimumSize(new Dimension((int) (100f * Statistik.skalierung), (int) (100f * Statistik.skalierung)));
        this.setPreferredSize(new Dimension((int) (350f * Statistik.skalierung), (int) (350f * Statistik.skalierung)));

        this.mode3D = mode3D;
        this.categories = categories;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
        this.pointsYValues = pointsYValues;
        this.stornoAmounts = stornoAmounts;
        this.chartColorList = chartColorList;

        this.setBackground(Color.WHITE);
        this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
        this.setRolloverEnabled(true);
        this.setLazyRenderingThreshold(100);


        // Must run before createChart, which adds chartModel and builds its selection model; both
        // would otherwise use a null model.
        initChartProperties();

        createChart();
    }

    private void initChartProperties() {

        this.chartModel = new DefaultChartModel("Model");

        this.categoryRange = new CategoryRange<>();

        //daten uebernehmen
        for (int i = 0; i < pointsYValues.size(); i++) {

            // categories, chartColorList and stornoAmounts are read by the same index as
            // pointsYValues, so the first two need at least as many entries as there are values.
            ChartCategory<String> cat = new ChartCategory<>(categories[i]);

            // A repeated name gets i trailing spaces so the range stays distinct while the label
            // looks the same, e.g. "A","B","A" turns the third into "A" plus two spaces.
            if (categoryRange.contains(cat)) {
                String spaces = "";
                for (int n = 0; n < i; n++)
                    spaces += " ";
                cat = new ChartCategory<>(categories[i] + spaces);
            }

            categoryRange.add(cat);

            // Each point gets its own named highlight, so that highlight's style gives the segment
            // its colour from chartColorList.
            Highlight highlight = new Highlight("Highlight" + i);
            ChartPoint chartpoint = new ChartPoint(cat, pointsYValues.get(i));
            ChartStyle style = new ChartStyle(chartColorList.get(i));
            chartpoint.setHighlight(highlight);
            this.setHighlightStyle(highlight, style);
            chartModel.addPoint(chartpoint);
        }

        addPropertyChangeListener(e -> {
            if ("ChartFocusPoint".equals(e.getPropertyName())) {
                Chartable p = getCurrentChartPoint();
                if(p == null) setToolTipText(null); //no data point in proximity
                else {
                    // The value is rounded to two decimals before the percentage is taken, so the
                    // percentage is computed from the rounded value.
                    double value = Math.round(p.getY().position()*100.0)/100.0;
                    String percentage = calculatePercentage(value) + "%";
                    String text = xAxisLabel+" = "+((ChartCategory<String>)p.getX()).getName() + ", " + yAxisLabel + " = "+ value + " (" + percentage + ")";

                    final Double storno = stornoBetragFor(p);
                    if (storno != null && storno > 0.0)
                        text += " (davon storniert: " + (Math.round(storno * 100.0) / 100.0) + " \u20ac)";

                    setToolTipText(text);
                }

            }

        });

    }

    public void createChart(){

        // setPieSegmentRenderer is overridden below and reads categories, which the constructor
        // has already set before this method runs.
        this.addModel(chartModel);
        this.setChartType(ChartType.PIE);
        this.setOpaque(true);

        if (mode3D == true) {
            PieSegmentRenderer renderer = new Pie3DRenderer();
            this.setPieSegmentRenderer(renderer);
        } else {
            PieSegmentRenderer renderer = new DefaultPieSegmentRenderer();
            this.setPieSegmentRenderer(renderer);
        }
        this.setSelectionEnabled(true);
        // Selection indexes in this model are the point indexes of chartModel, so an index can be
        // used directly for the point, the colour and the category.
        final ListSelectionModel lsm = this.getSelectionsForModel(chartModel); //pie segments connect to Model
        lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lsm.addListSelectionListener(e -> {
            // Clearing the selection gives a minimum index of -1; that case and events still
            // adjusting both go to the else branch.
            if (lsm.getMinSelectionIndex() >= 0 && !e.getValueIsAdjusting()) {
                int index = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
                // Category positions in the range are looked up one-based here, hence index + 1
                // for the zero-based selection index.
                String categoryName = categoryRange.getCategory(index + 1).getName();
                double value = Math.round(chartModel.getPoint(index).getY().position() * 100.0) / 100.0;

                String percentage = calculatePercentage(value) + "%";
                String text = "";
                // The label text chooses the wording; for "Preis" and "Menge" the percentage is
                // left out and a unit is written instead.
                switch (yAxisLabel) {
                    case "Anzahl Ziffer":
                        text = categoryName + ": " + yAxisLabel + " = " + value + " (" + percentage + ")";
                        break;
                    case "In F\u00e4llen":
                        text = categoryName + ": In " + value + " F\u00e4llen (" + percentage + ")";
                        break;
                    case "H\u00e4ufigkeit der Ziffer pro Fall":
                        text = categoryName + ": " + yAxisLabel + " = " + value + " (" + percentage + ")";
                        break;
                    case "Preis":
                        text = categoryName + ": " + value + " \u20ac";
                        break;
                    case "Menge":
                        text = categoryName + ": " + value + " Verordnungseinheiten";
                        break;
                    default:
                        text = categoryName + ": " + value + " " + yAxisLabel + " (" + percentage + ")";
                        break;
                }
                showPopup(text, index);
            } else {
                // Only when the chart sits directly inside a ChartPanel is its pie chart label
                // removed; any other parent is left untouched.
                if (this.getParent() instanceof ChartPanel chartPanel) {
                    chartPanel.removePieChartLabel();
                }
            }

        });
        // The selected segment is drawn pulled out of the pie.
        this.setSelectionShowsExplodedSegments(true);

        JPanel labelPanel = new JPanel();
        final JLabel label = new JLabel("W\u00e4hlen Sie einen Bereich im Diagramm aus, um n\u00e4here Informationen dazu zu erhalten");
        labelPanel.add(label);
        this.add(labelPanel, BorderLayout.SOUTH);

    }


    public boolean isMode3D() {
        return mode3D;
    }

    public void setMode3D(boolean mode3D) {
        this.mode3D = mode3D;
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public String getxAxisLabel() {
        return xAxisLabel;
    }

    public String getyAxisLabel() {
        return yAxisLabel;
    }

    public ArrayList<Double> getPointsYValues() {
        return pointsYValues;
    }

    public void setPointsYValues(ArrayList<Double> pointsYValues) {
        this.pointsYValues = pointsYValues;
    }

    public ArrayList<Double> getStornoAmounts() {
        return stornoAmounts;
    }

    /**
     * Finds the hovered point by identity among the model's points and returns the amount at the
     * same index, or null when there is no list, the list is shorter, or the point is not in the
     * model.
     */
    private Double stornoBetragFor(Chartable p) {
        if (stornoAmounts == null) return null;
        for (int i = 0; i < chartModel.getPointCount(); i++) {
            if (chartModel.getPoint(i) == p) {
                return i < stornoAmounts.size() ? stornoAmounts.get(i) : null;
            }
        }
        return null;
    }


    public void showPopup(String text, int index) {

        // A new popup is built on every selection, coloured with the selected segment's entry from
        // chartColorList.
        JidePopup popup = new JidePopup();
        popup.setPopupBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));

        JLabel label = new JLabel(text);
        label.setForeground(Color.WHITE);
        label.setFont(Constants.FONT_16);

        JPanel labelPanel = new JPanel();
        labelPanel.setBackground(chartColorList.get(index));
        labelPanel.add(label);
        popup.add(labelPanel, BorderLayout.CENTER);
        popup.showPopup(5, this);


    }

    /**
     * Example: values 1 and 2 give sum 3; for part 1, 1 / 3 * 10000 is 3333.33, rounded to 3333,
     * divided by 100 gives 33.33. If every value is zero, sum stays 0, is summed again on each
     * call, and the division is by zero in double arithmetic.
     */
    public double calculatePercentage(double part) {

        // calculate the sum of the y-values only once
        if (sum <= 0.0) {
            for (int i = 0; i < this.getModel().getPointCount(); i++) {
                sum += this.getModel().getPoint(i).getY().position();
            }
        }

        // calculate the percentage from the sum and the part
        double percentage = Math.round(part / sum * 100.0 * 100.0) / 100.0; // round to two decimal places
        return percentage;
    }

    /**
     * Every renderer passed in, both from createChart included, gets a dark grey selection colour
     * and a white one-pixel outline; the casts require an AbstractRenderer. With more than 15
     * categories the labeler returns null for each point, so no segment labels are drawn.
     */
    @Override
    public void setPieSegmentRenderer(PieSegmentRenderer psr) {
        ((AbstractRenderer) psr).setSelectionColor(Color.DARK_GRAY);
        ((AbstractRenderer) psr).setOutlineColor(Color.WHITE);
        ((AbstractRenderer) psr).setOutlineWidth(1.0f);

        //suppress label if too many points
        if (categories.length > 15) psr.getPieLabelRenderer().setPointLabeler(chrtbl -> null);

        super.setPieSegmentRenderer(psr);
    }


}
