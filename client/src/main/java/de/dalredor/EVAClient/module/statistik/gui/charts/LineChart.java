package de.dalredor.EVAClient.module.statistik.gui.charts;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.DefaultAutoRanger;
import com.jidesoft.chart.Legend;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.annotation.AbstractLabel;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.event.MouseWheelZoomer;
import com.jidesoft.chart.event.ZoomLocation;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;

/**
 * Line chart with one series per inner list of points. All series share one category x-axis, and
 * the tooltip shows the value plus any cancelled ("storniert") amount.
 */
public class LineChart extends Chart{


    private ArrayList<ArrayList<Double>> points;
    private ArrayList<ArrayList<Double>> stornoAmounts;
    private final ArrayList<DefaultChartModel> lineModels = new ArrayList<>();
    // Liste von Farben für die einzelnen Linien
    private ArrayList<Color> chartColorList;
    private String[] categories;
    private String[] lineNames;
    private String xAxisLabel;
    private String yAxisLabel;


    /**
     * points, lineNames, chartColorList and stornoAmounts are parallel by series index. lineNames
     * and chartColorList need at least points.size() entries, and categories needs at least as
     * many entries as the longest series.
     */
    public LineChart(ArrayList<ArrayList<Double>> points, ArrayList<ArrayList<Double>> stornoAmounts, ArrayList<Color> chartColorList, String[] lineNames, String[] categories, String xAxisLabel, String yAxisLabel) {

        //Setup Chart
        this.setName("Kurvendiagramm");
        this.setTitle(new AbstractLabel(this.getName()) {

            @Override
            public Font getFont() {
                return Constants.FONT_16;
            }
        });

        // Sizes scale with Statistik.skalierung; with 1.5 the preferred size is 525 x 525.
        this.setMinimumSize(new Dimension((int) (100f * Statistik.skalierung), (int) (100f * Statistik.skalierung)));
        this.setPreferredSize(new Dimension((int) (350f * Statistik.skalierung), (int) (350f * Statistik.skalierung)));
        this.setLayout(new BorderLayout());
        this.setRolloverEnabled(true);
        this.setLazyRenderingThreshold(100);
        this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
        this.setBackground(Color.WHITE);

        //Daten
        this.points = points;
        this.stornoAmounts = stornoAmounts;
        this.chartColorList = chartColorList;
        this.lineNames = lineNames;
        this.categories = categories;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;

        //Add Mouse Listeners
        MouseWheelZoomer zoomer = new MouseWheelZoomer(this);
        zoomer.setZoomLocation(ZoomLocation.MOUSE_CURSOR);
        this.addMouseWheelListener(zoomer);
        this.addMouseMotionListener(zoomer);
        this.addMousePanner();

        // Add a PropertyChangeListener that listens for changes in the chart focus point,
        // to show a tooltip when hovering over a data point in the chart
        this.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("ChartFocusPoint".equals(evt.getPropertyName())) {
                    Chartable p = getCurrentChartPoint();
                    if(p == null) setToolTipText(null); //no data point in proximity
                    else {
                        // xAxisLabel here is the constructor parameter, not the field, so
                        // setxAxisLabel never changes the tooltip. The value is rounded to two
                        // decimals: 12.345 -> 1234.5 -> 1235 -> 12.35.
                        String text = xAxisLabel + " = " + ((ChartCategory<String>) p.getX()).getName() + "; Wert = " + (Math.round(p.getY().position() * 100.0) / 100.0);

                        // A cancelled amount is only appended when one exists and is above zero.
                        final Double storno = stornoBetragFor(p);
                        if (storno != null && storno > 0.0)
                            text += " (davon storniert: " + (Math.round(storno * 100.0) / 100.0) + " \u20ac)";

                        setToolTipText(text);
                    }


                }

            }
        });

        this.setChartBackground(Color.WHITE);
        initChart();
    }

    /**
     * Inits the chart with the data of the lines
     * */
    public void initChart(){

        CategoryRange<String> categoryRange = new CategoryRange<>();
        // Number of categories already in the range (length of the longest series so far)
        int categoryCount = 0;

        // o indexes lineNames and chartColorList in step with points.
        for (int o = 0; o < points.size(); o++) {
            // Create a new chart model for the current line
            final DefaultChartModel model = new DefaultChartModel(lineNames[o]);


            // Iterate through the points of the current line
            for (int i = 0; i < points.get(o).size(); i++) {
                // Create a new chart category
                final ChartCategory<String> cat = new ChartCategory<>(categories[i]);

                // Check if the category has already been added; duplicates get the index appended
                if (i >= categoryCount && categoryRange.contains(cat) == false) {
                    // Add the category to the range
                    categoryRange.add(cat);
                }
                else if (i >= categoryCount){
                    // A repeated name within the categories is added as "name i"; positions that
                    // an earlier series already added are reused.
                    categoryRange.add(new ChartCategory<>(categories[i] +" "+i));
                }

                // Create a new chart point with the category and the point value
                ChartPoint chartPoint = new ChartPoint(categoryRange.getCategory(i + 1), points.get(o).get(i));

                // Add the point to the current model
                model.addPoint(chartPoint);
            }

            // Create a style for the chart, with lines and points
            final ChartStyle style = new ChartStyle(chartColorList.get(o), true, true);

            // Add the style to the model
            style.setLineWidth(2);
            style.setPointSize(7);
            style.setPointShape(PointShape.BOX);
            // lineModels is filled in the same order as points, so stornoBetragFor can map a model
            // index back to a stornoAmounts index.
            this.addModel(model, style);

            // Add the model to the lineModel list
            lineModels.add(model);
            categoryCount = Math.max(categoryCount, points.get(o).size());

        }


        CategoryAxis<String> xCategoryAxis = new CategoryAxis<>(categoryRange, xAxisLabel);
        this.setXAxis(xCategoryAxis);

        // Add a legend to the chart
        final Legend legend = new Legend(this, true, 1);
        legend.setBackground(Color.WHITE);
        this.add(legend, BorderLayout.SOUTH);

        // Set y-axis
        this.getYAxis().setLabel(yAxisLabel);

        // Enable auto-ranging for the chart
        this.setAutoRanging(true);
        this.setAutoRanger(new DefaultAutoRanger(null, 0.0, null, null));

    }

    public ArrayList<ArrayList<Double>> getPoints() {
        return points;
    }

    /**
     * Only replaces the field; the chart shows the new data only after initChart runs again.
     */
    public void setPoints(ArrayList<ArrayList<Double>> points) {
        this.points = points;
    }

    public ArrayList<ArrayList<Double>> getStornoAmounts() {
        return stornoAmounts;
    }

    /**
     * Finds the focused point by identity (==) in lineModels and returns the amount at the same
     * series and point index. Returns null when there are no amounts, the point is unknown, or the
     * index lies outside stornoAmounts.
     */
    private Double stornoBetragFor(Chartable p) {
        if (stornoAmounts == null) return null;
        for (int o = 0; o < lineModels.size(); o++) {
            final DefaultChartModel model = lineModels.get(o);
            for (int i = 0; i < model.getPointCount(); i++) {
                if (model.getPoint(i) == p) {
                    return (o < stornoAmounts.size() && i < stornoAmounts.get(o).size()) ? stornoAmounts.get(o).get(i) : null;
                }
            }
        }
        return null;
    }

    public String[] getLineNames() {
        return lineNames;
    }

    /**
     * Only replaces the field; the legend and models keep the old names until initChart runs
     * again.
     */
    public void setLineNames(String[] lineNames) {
        this.lineNames = lineNames;
    }

    public String getxAxisLabel() {
        return xAxisLabel;
    }

    public void setxAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }

    public String getyAxisLabel() {
        return yAxisLabel;
    }

    public void setyAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    public String[] getCategories() {
        return categories;
    }

    /**
     * Only replaces the field; the x-axis range is built from it only in initChart.
     */
    public void setCategories(String[] categories) {
        this.categories = categories;
    }
}
