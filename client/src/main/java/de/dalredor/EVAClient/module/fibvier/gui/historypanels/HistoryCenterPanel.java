/*
 * Plots the score history as a line chart, with one point and one value label per date, against
 * two horizontal threshold lines. The constructor reads the age and the history, then createChart
 * builds everything else. fillScoreDates has to run first, because the x-axis is built from the
 * date categories it fills and the y-axis range from the scores. Hover handling shares the
 * highlighted field: mouse moves highlight the nearest point within 50 pixels and set a tooltip,
 * and leaving the chart removes the highlight.
 */
package de.dalredor.EVAClient.module.fibvier.gui.historypanels;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.LabelPlacement;
import com.jidesoft.chart.LineMarker;
import com.jidesoft.chart.Orientation;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.annotation.ChartLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.axis.SimpleNumericTickCalculator;
import com.jidesoft.chart.event.PointSelection;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;

import de.dalredor.EVAClient.module.fibvier.persistence.FibScoreRepository;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;
import de.dalredor.EVAClient.module.fibvier.util.FibData;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HistoryCenterPanel extends JPanel {
    /**
     * History keyed by date; the TreeMap iterates keys in ascending order, so categories, points
     * and scores are all added chronologically.
     */
    private final TreeMap<Date, Double> data;
    /**
     * Holds one category per history entry; it is filled by fillScoreDates before the x-axis is
     * created from it.
     */
    private final CategoryRange<ScoreDate> dates;
    private Chart chart;
    private final DefaultChartModel plotModel;
    private final ChartStyle plotStyle;
    /**
     * The point that last received the hover highlight, kept so the next move or exit can clear
     * it; it stays set after clearing and is null before the first hover.
     */
    private ChartPoint highlighted;
    private Highlight highlight;
    /**
     * Picks the height of the cut-off line in markBorders.
     */
    private final int age;

    public HistoryCenterPanel(FibData fibData) {
        super(new MigLayout("", "[grow,fill]", ""));
        age = fibData.getAge();
        data = FibScoreRepository.getHistory();
        dates = new CategoryRange<>();
        plotModel = new DefaultChartModel();
        plotStyle = new ChartStyle(FibConstants.ZEITERFASSUNG_TURQUOIS, true, true);
        setBackground(FibConstants.SOUTH_PANEL_GRAY);
        // Must run after every field above is set and before add(chart), since chart is null until
        // createChart assigns it.
        createChart();
        setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
        add(chart);
    }

    private void createChart() {
        fillScoreDates();
        Axis xAxis = new CategoryAxis(dates);
        xAxis.setLabel("Berechnungsdatum");
        // Example: a highest score of 1.5 gives 2.5, below 3.25, so the axis runs 0 to 4; a
        // highest score of 3.0 gives 0 to 4.0.
        NumericRange yRange = new NumericRange(0, getYAxisBorder());
        NumericAxis yAxis = new NumericAxis(yRange);
        yAxis.setTickCalculator(new SimpleNumericTickCalculator(0,1,0.1));
        yAxis.setLabel("Score");
        chart = new Chart();
        chart.setXAxis(xAxis);
        chart.setYAxis(yAxis);
        chart.setVerticalGridLinesVisible(false);
        chart.setHorizontalGridLinesVisible(false);
        addPlot();
        markBorders();
        addHighlightHoverStyle();
        chart.setBackground(FibConstants.SOUTH_PANEL_GRAY);
        chart.setChartBackground(FibConstants.SOUTH_PANEL_GRAY);
        chart.setGridColor(Color.LIGHT_GRAY);
        chart.setMinimumSize(FibConstants.HISTORY_SCROLL_PANE_DIMENSION);

        // Dragging also calls rollover, so the highlight keeps following the pointer while a
        // button is held.
        chart.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                rollover(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                rollover(e);
            }
        });

        chart.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // Only the highlight is removed here; the tooltip text stays as rollover last set
                // it.
                if (highlighted != null) {
                    highlighted.setHighlight(null);
                    chart.repaint();
                }
            }
        });
    }

    /**
     * Clears the previous highlight, asks the chart for the point nearest the pointer, and
     * highlights it only if it lies under 50 pixels away. If nearestPoint returns null, the
     * tooltip is left unchanged.
     */
    private void rollover(MouseEvent e) {
        Point p = e.getPoint();

        // look for nearest point
        PointSelection selection = chart.nearestPoint(p, plotModel);

        // first un-highlight previously highlighted
        if (highlighted != null) {
            highlighted.setHighlight(null);
        }

        // then highlight the selection if it is close enough
        if (selection != null) {
            // only accept points within 50 pixels
            Chartable selected = selection.getSelected();
            // The selected point's data positions are turned into pixels so that the 50 limit
            // compares screen distances.
            Point2D selectedCoords = new Point2D.Double(selected.getX().position(), selected.getY().position());
            Point dp = chart.calculatePixelPoint(selectedCoords);
            if (p.distance(dp) < 50) {
                highlighted = (ChartPoint) selection.getSelected();
                highlighted.setHighlight(highlight);
                ChartCategory<?> x = (ChartCategory<?>) selected.getX();
                // The tooltip shows the category name and the score with one decimal, e.g. a score
                // of 2.46 shows as 2.5.
                chart.setToolTipText(String.format("%s : %.1f", x.getName(), selected.getY().position()));
            } else {
                chart.setToolTipText(null);
            }
        }
        chart.repaint();
    }

    /**
     * Returns the scores in date order; an empty history gives an empty array. The array is
     * rebuilt on every call.
     */
    private double[] getScoreData() {
        double[] scoreData = new double[data.size()];
        if (scoreData.length > 0) {
            int i = 0;
            for (final var entry : data.entrySet()) {
                scoreData[i] = entry.getValue();
                i++;
            }
        }
        return scoreData;
    }

    private void fillScoreDates() {
        // This array only serves the emptiness check.
        double[] scoreData = new double[data.size()];
        // add one point and one value label per history entry
        if (scoreData.length > 0) {
            ChartCategory<ScoreDate> scoreDate;
            for (final var entry : data.entrySet()) {
                // Wrapping the date in ScoreDate makes the category print as dd.MM.yy. The same
                // category object goes into the range and the point, so each point sits on its
                // date.
                scoreDate = new ChartCategory<>(new ScoreDate(entry.getKey()));
                dates.add(scoreDate);
                ChartPoint point = new ChartPoint(scoreDate, entry.getValue());
                // The name holds the full unrounded score, unlike the one-decimal tooltip.
                point.setName(Double.toString(entry.getValue()));
                plotModel.addPoint(point);
                ChartLabel label = new ChartLabel(point.getX(), point.getY(), Double.toString(entry.getValue()));
                // A negative y offset moves the label 6 pixels up, so the text sits above the disc
                // rather than over it.
                label.setPixelOffset(new Point(0,-6));
                plotModel.addAnnotation(label);
            }
        }
    }

    private void addPlot() {
        plotStyle.setLineWidth(2);
        plotStyle.setPointSize(5);
        plotStyle.setPointShape(PointShape.DISC);
        this.chart.addModel(plotModel, plotStyle);
    }

    private void markBorders() {
        // Fixed red line at 3.25, labelled with its own value.
        LineMarker topLine = new LineMarker(this.chart, Orientation.horizontal, 3.25, Color.RED);
        topLine.setLabel("3.25");
        topLine.setLabelPlacement(LabelPlacement.NORTH_EAST);
        LineMarker bottomLine;
        // Strictly above 65 the cut-off is 2.00; an age of exactly 65 gets 1.30.
        if (age > 65) {
            bottomLine = new LineMarker(this.chart, Orientation.horizontal, 2.00, Color.GRAY);
        } else {
            bottomLine = new LineMarker(this.chart, Orientation.horizontal, 1.30, Color.GRAY);
        }
        bottomLine.setLabel("Cut-Off");
        bottomLine.setLabelPlacement(LabelPlacement.NORTH_EAST);
        this.chart.addDrawable(topLine);
        this.chart.addDrawable(bottomLine);
    }

    private void addHighlightHoverStyle() {
        Color highlightColor = new Color(0, 204, 204);
        // The hovered point is drawn as a slightly larger disc (6 against the plot's 5) in a
        // lighter colour. The line keeps the base turquoise and the plot's width of 2, so only the
        // point looks different.
        ChartStyle highlightStyle = new ChartStyle(highlightColor, PointShape.DISC, 6).withPointsAndLines();
        highlightStyle.setLineWidth(2);
        highlightStyle.setLineColor(FibConstants.ZEITERFASSUNG_TURQUOIS);

        // This Highlight is the key rollover puts on points to apply highlightStyle.
        highlight = new Highlight("heller");
        chart.setHighlightStyle(highlight, highlightStyle);
    }

    private double getYAxisBorder() {
        double highestScore;
        if (getScoreData().length > 0) {
            highestScore = getScoreData()[0];
            for(double score: getScoreData()){
                if(score > highestScore){
                    highestScore = score;
                }
            }
            // Adds one unit of headroom above the highest point. Any result under 3.25 is raised
            // to 4, so the red 3.25 line always stays inside the axis; an empty history also gets
            // 4.
            highestScore =  highestScore + 1;
            if(highestScore < 3.25){
                highestScore = 4;
            }
        } else {
            highestScore = 4;
        }
        return highestScore;
    }

    static class ScoreDate {
        private final Date date;
        public ScoreDate(Date date) {
            this.date = date;
        }

        @Override
        public String toString() {
            // A new formatter is made on each call, giving a two-digit day, month and year
            // separated by dots.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");
            return formatter.format(date);
        }
    }
}
