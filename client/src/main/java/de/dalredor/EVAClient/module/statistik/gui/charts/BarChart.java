/*
 * Builds an interactive bar chart from parallel inputs: one bar per y value, named from categories
 * and coloured from chartColorList at the same index, with optional storno amounts shown in
 * tooltips. The constructor stores the inputs, then calls initChartProperties and then
 * createChart. initChartProperties builds chartModel, categoryRange and outlineWidth, and attaches
 * zooming, panning and the tooltip listener. createChart then reads that state to add the model,
 * configure selection and pick a 2D or 3D renderer. Selecting a bar opens a popup in the bar's
 * colour with text formatted according to yAxisLabel; clearing the selection asks a ChartPanel
 * parent to remove its label.
 */
package de.dalredor.EVAClient.module.statistik.gui.charts;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.DefaultAutoRanger;
import com.jidesoft.chart.annotation.AbstractLabel;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.event.MouseWheelZoomer;
import com.jidesoft.chart.event.ZoomLocation;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.AbstractRenderer;
import com.jidesoft.chart.render.Axis3DRenderer;
import com.jidesoft.chart.render.Bar3DRenderer;
import com.jidesoft.chart.render.BarRenderer;
import com.jidesoft.chart.render.DefaultBarRenderer;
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
import java.awt.Paint;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class BarChart extends Chart {

    /**
     * The chart styl.
     */
    private ChartStyle style;

    /**
     * The chart model.
     */
    private DefaultChartModel chartModel;

    /**
     * The categories x axis.
     */
    private String[] categories;

    /**
     * x axis Label name.
     */
    private String xAxisLabel;

    /**
     * y axis Label name.
     */
    private String yAxisLabel;

    /**
     * The point values Y.
     */
    private ArrayList<Double> pointsYValues;

    /**
     * Storno-Beträge je Kategorie (parallel zu pointsYValues) oder null.
     * Wird im Tooltip als Hinweis angezeigt.
     */
    private ArrayList<Double> stornoAmounts;

    /**
     * For 3D mode.
     */
    private boolean mode3D;

    /**
     * Outline width for the 2D renderer, assigned in initChartProperties and read in createChart.
     */
    private float outlineWidth;

    /**
     * The color list for bars.
     */
    private final ArrayList<Color> chartColorList;

    /**
     * Shared between the build loop and the selection listener, which maps a selected point index
     * back to its category name.
     */
    private CategoryRange<String> categoryRange;

    /**
     * categories and chartColorList need at least pointsYValues.size() entries, or the build loop
     * throws an index exception; stornoAmounts may be null, which disables the storno hint in
     * tooltips.
     */
    public BarChart(ArrayList<Double> pointsYValues, ArrayList<Double> stornoAmounts, boolean mode3D, String[] categories,
            String xAxisLabel, String yAxisLabel, ArrayList<Color> chartColorList) {
        super();
        
        setName(yAxisLabel + " pro " + xAxisLabel);
        setTitle(new AbstractLabel(getName()) {
            @Override
            public Font getFont() {
                return Constants.FONT_14;
            }
        });

        // Sizes scale with Statistik.skalierung; at 1.5 the minimum is 150x150 and the preferred
        // size is 525x525, since the products are truncated to int.
        setMinimumSize(new Dimension((int) (100f * Statistik.skalierung), (int) (100f * Statistik.skalierung)));
        setPreferredSize(new Dimension((int) (350f * Statistik.skalierung), (int) (350f * Statistik.skalierung)));
        setRolloverEnabled(true);
        setLazyRenderingThreshold(100);
        this.mode3D = mode3D;
        this.categories = categories;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
        this.pointsYValues = pointsYValues;
        this.stornoAmounts = stornoAmounts;
        this.chartColorList = chartColorList;

        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
        setBackground(Color.white);
        setLayout(new BorderLayout());

        // initChartProperties must run first, because createChart adds chartModel and reads
        // outlineWidth, and both are set only there.
        initChartProperties();
        createChart();

        setChartBackground(Color.white);

    }

    /**
     * Init chart for mouse actions and tool tips.
     */
    private void initChartProperties() {

        // Chart Model
        chartModel = new DefaultChartModel("Model");

        categoryRange = new CategoryRange<>();

        Highlight highlight;
        ChartPoint chartPoint;
        for (int i = 0; i < pointsYValues.size(); i++) {
            ChartCategory<String> cat = new ChartCategory<>(categories[i]);

            // duplicate category names are made unique by appending spaces
            if (categoryRange.contains(cat)) {
                // The padding length equals the index i, so two repeats of one name get different
                // lengths; for categories ["A", "B", "A"], the third bar becomes "A" plus two
                // spaces.
                String spaces = "";
                for (int n = 0; n < i; n++) {
                    spaces = spaces + " ";
                }
                cat = new ChartCategory<>(categories[i] + spaces);
            }

            categoryRange.add(cat);

            // Each point gets its own Highlight, so setHighlightStyle below can give every bar its
            // own colour from chartColorList.
            highlight = new Highlight("Highlight" + i);

            chartPoint = new ChartPoint(cat, pointsYValues.get(i), highlight);
            chartModel.addPoint(chartPoint);
            setHighlightStyle(highlight, barStyle(chartColorList.get(i)));
        }

        CategoryAxis<String> xCategoryAxis = new CategoryAxis<>(categoryRange, xAxisLabel);

        setXAxis(xCategoryAxis);
        getYAxis().setLabel(yAxisLabel);
        setAutoRanging(true);

        DefaultAutoRanger defaultAutoRanger = new DefaultAutoRanger(null, 0.0d, null, null);
        setAutoRanger(defaultAutoRanger);

        // Setting the outline
        outlineWidth = 3f;

        MouseWheelZoomer zoomer = new MouseWheelZoomer(this, true, false);
        zoomer.setZoomLocation(ZoomLocation.MOUSE_CURSOR);
        zoomer.setMinYRangeSize(0);
        this.addMouseWheelListener(zoomer);
        this.addMousePanner(true, false);

        // The listener reads the xAxisLabel and yAxisLabel fields when each event fires, so later
        // setter calls change the tooltip text but not the axis titles.
        addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("ChartFocusPoint".equals(evt.getPropertyName())) {
                    Chartable p = getCurrentChartPoint();
                    if (p == null) {
                        setToolTipText(null);
                    } else {
                        // The y value is rounded to two decimals: 12.345 becomes 1234.5, rounds to
                        // 1235, and ends as 12.35.
                        String text = xAxisLabel + " = " + ((ChartCategory) p.getX()).getName() + "; "
                                + yAxisLabel + " = " + (Math.round(p.getY().position() * 100.0) / 100.0);
                        // davon-storniert-Hinweis, falls Storno-Beträge gesetzt sind
                        Double storno = stornoBetragFor(p);
                        // The storno hint is added only for a positive amount; null, zero or a
                        // missing entry leave the tooltip as it is.
                        if (storno != null && storno > 0) {
                            text += " (davon storniert: " + (Math.round(storno * 100.0) / 100.0) + " \u20ac)";
                        }
                        setToolTipText(text);
                    }
                }
            }
        });

    }

    /**
     * Runs once from the constructor after initChartProperties. Both branches route the renderer
     * through the overridden setBarRenderer, which applies the selection and outline colours.
     */
    public void createChart() {
        style = new ChartStyle().withBars();
        style.setLinesVisible(false);
        addModel(chartModel, style);
        setGridColor(new Color(150, 150, 150));
        setBarGap(5);
        setVerticalGridLinesVisible(false);
        setSelectionModel();

        if (mode3D) {
            Bar3DRenderer renderer = new Bar3DRenderer();
            setBarRenderer(renderer);
            getXAxis().setAxisRenderer(new Axis3DRenderer());
        }
        else {
            // The 2D branch reuses the chart's current bar renderer, so that renderer must be a
            // DefaultBarRenderer or the cast throws ClassCastException.
            DefaultBarRenderer barRenderer = (DefaultBarRenderer) getBarRenderer();
            barRenderer.setAlwaysShowOutlines(false);
            barRenderer.setOutlineWidth(outlineWidth);
            setBarRenderer(barRenderer);
        }
    }

    /**
     * Wires single selection on chartModel's points to the info popup.
     */
    private void setSelectionModel() {
        // Selection model
        setSelectionShowsOutline(true);
        setSelectionEnabled(true);

        ListSelectionModel lsm = getSelectionsForModel(chartModel);
        lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lsm.addListSelectionListener((e) -> {
            // Only a settled, non-empty selection shows a popup. A cleared selection and any event
            // still adjusting both fall through to the else branch, which removes the ChartPanel
            // label.
            if ((lsm.getMinSelectionIndex() >= 0) && !e.getValueIsAdjusting()) {
                int index = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
                // The category lookup uses index + 1, while the value lookup below uses
                // chartModel.getPoint(index) with the raw index.
                String categoryName = categoryRange.getCategory(index + 1).getName();
                double value = Math.round(chartModel.getPoint(index).getY().position() * 100.0) / 100.0;
                String text = "";
                // The label picks the wording; with yAxisLabel "Preis" and value 12.5 the text is
                // "Name: 12.5 €", and an unlisted label is appended as the unit.
                switch (yAxisLabel) {
                    case "Anzahl Ziffer":
                        text = categoryName + ": " + yAxisLabel + " = " + value;
                        break;

                    case "In F\u00e4llen":
                        text = categoryName + ": In " + value + " F\u00e4llen";
                        break;

                    case "H\u00e4ufigkeit der Ziffer pro Fall":
                        text = categoryName + ": " + yAxisLabel + " = " + value;
                        break;

                    case "Preis":
                        text = categoryName + ": " + value + " \u20ac";
                        break;

                    case "Menge":
                        text = categoryName + ": " + value + " Verordnungseinheiten";
                        break;

                    default:
                        text = categoryName + ": " + value + " " + yAxisLabel;
                        break;
                }

                showPopup(text, index);
            }
            else {
                if (getParent() instanceof ChartPanel) {
                    ((ChartPanel) getParent()).removePieChartLabel();
                }
            }
        });
    }

    /**
     * Builds the per-highlight style that fills a bar with the given paint.
     */
    private ChartStyle barStyle(Paint fill) {
        ChartStyle style = new ChartStyle();
        style.setBarsVisible(true);
        style.setBarPaint(fill);
        return style;
    }

    
    /**
     * The popup's background is chartColorList.get(index), so index must be a valid bar index.
     */
    public  void showPopup( String text, int index) {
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
     * Use custom renderers.
     *
     * @param psr
     */
    @Override
    public void setBarRenderer(BarRenderer psr) {
        ((AbstractRenderer) psr).setSelectionColor(Color.DARK_GRAY);
        ((AbstractRenderer) psr).setOutlineColor(Color.WHITE);
        // Any renderer passed here, including those that ChartViewer swaps in, must extend
        // AbstractRenderer; it gets a dark grey selection colour and white outlines before being
        // installed.
        super.setBarRenderer(psr);
    }

    public boolean isMode3D() {
        return mode3D;
    }

    /**
     * @param mode3D the mode3D to set
     */
    public void setMode3D(boolean mode3D) {
        // mode3D is read only in createChart, so changing it afterwards does not switch the
        // renderer.
        this.mode3D = mode3D;
    }

    public String[] getCategories() {
        return categories;
    }

    /**
     * @param categories the categories to set
     */
    public void setCategories(String[] categories) {
        // categories is read only while the model is built, so the displayed bars stay as they
        // are.
        this.categories = categories;
    }

    public String getxAxisLabel() {
        return xAxisLabel;
    }

    /**
     * @param xAxisLabel the xAxisLabel to set
     */
    public void setxAxisLabel(String xAxisLabel) {
        // The field is read by the tooltip and selection listeners; the x axis title set at
        // construction stays unchanged.
        this.xAxisLabel = xAxisLabel;
    }

    public String getyAxisLabel() {
        return yAxisLabel;
    }

    /**
     * @param yAxisLabel the yAxisLabel to set
     */
    public void setyAxisLabel(String yAxisLabel) {
        // The field also selects the popup wording in the selection listener; the y axis title
        // stays as set at construction.
        this.yAxisLabel = yAxisLabel;
    }

    public ArrayList<Double> getPointsYValues() {
        return pointsYValues;
    }

    /**
     * @param pointsYValues the pointsYValues to set
     */
    public void setPointsYValues(ArrayList<Double> pointsYValues) {
        // The values are copied into chartModel only during construction, so this does not redraw
        // the bars.
        this.pointsYValues = pointsYValues;
    }

    /**
     * Storno-Beträge je Kategorie (oder null, wenn nicht gesetzt).
     */
    public ArrayList<Double> getStornoAmounts() {
        return stornoAmounts;
    }

    /** Storno-Betrag zum angegebenen Punkt oder null. */
    private Double stornoBetragFor(Chartable p) {
        // Finds the point's position by identity among chartModel's points and returns the storno
        // entry at that position. The result is null when there are no storno amounts, when the
        // point is not found, or when the list is shorter than the point index.
        if (stornoAmounts == null)
            return null;
        for (int i = 0; i < chartModel.getPointCount(); i++)
            if (chartModel.getPoint(i) == p)
                return i < stornoAmounts.size() ? stornoAmounts.get(i) : null;
        return null;
    }

}
