/* Stand-in for JIDE's Chart: a Swing panel that draws its models as bars, lines and points over a
   category or numeric x axis and a numeric y axis, or as a pie; it reports the point under the mouse
   ("ChartFocusPoint"), selects bars and segments by click, and can be panned by dragging. */
package com.jidesoft.chart;

import com.jidesoft.chart.annotation.AbstractLabel;
import com.jidesoft.chart.annotation.ChartLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.event.PointSelection;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.BarRenderer;
import com.jidesoft.chart.render.DefaultBarRenderer;
import com.jidesoft.chart.render.DefaultLineRenderer;
import com.jidesoft.chart.render.DefaultPieSegmentRenderer;
import com.jidesoft.chart.render.PieLabelRenderer;
import com.jidesoft.chart.render.PieSegmentRenderer;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class Chart extends JPanel {
    private static final Color[] PALETTE = {new Color(0, 153, 153), new Color(222, 66, 91), new Color(95, 175, 174),
            new Color(241, 160, 60), new Color(100, 100, 180), new Color(120, 170, 70), new Color(173, 31, 54)};

    /** A drawn bar, segment or point, found again under the mouse. */
    private record Hit(Shape shape, DefaultChartModel model, int index) {
    }

    private final List<DefaultChartModel> models = new ArrayList<>();
    private final Map<DefaultChartModel, ChartStyle> styles = new HashMap<>();
    private final Map<DefaultChartModel, DefaultListSelectionModel> selections = new HashMap<>();
    private final Map<Highlight, ChartStyle> highlightStyles = new HashMap<>();
    private final List<LineMarker> drawables = new ArrayList<>();
    private final List<Hit> hits = new ArrayList<>();
    private AbstractLabel title;
    private Axis xAxis = new NumericAxis();
    private Axis yAxis = new NumericAxis();
    private ChartType chartType = ChartType.XY;
    private boolean autoRanging;
    private DefaultAutoRanger autoRanger;
    private BarRenderer barRenderer = new DefaultBarRenderer();
    private PieSegmentRenderer pieSegmentRenderer = new DefaultPieSegmentRenderer();
    private DefaultLineRenderer lineRenderer = new DefaultLineRenderer(this);
    private Color gridColor = Color.LIGHT_GRAY;
    private Paint chartBackground;
    private boolean verticalGridLinesVisible = true;
    private boolean horizontalGridLinesVisible = true;
    private int barGap = 5;
    private int barGroupGap = 10;
    private boolean barsGrouped;
    private boolean selectionEnabled;
    private boolean selectionShowsOutline;
    private boolean selectionShowsExplodedSegments;
    private boolean rolloverEnabled;
    private boolean panX;
    private boolean panY;
    /** Kept for the callers' setting; every point is drawn on each paint. */
    private int lazyRenderingThreshold;
    private Chartable currentChartPoint;
    private Rectangle plotArea = new Rectangle();
    private double animation = 1;
    private Point dragStart;

    public Chart() {
        super(new BorderLayout());
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                setFocus(hitAt(e.getPoint()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setFocus(null);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (selectionEnabled && SwingUtilities.isLeftMouseButton(e)) {
                    Hit hit = hitAt(e.getPoint());
                    for (Map.Entry<DefaultChartModel, DefaultListSelectionModel> s : selections.entrySet()) {
                        if (hit != null && hit.model() == s.getKey()) {
                            s.getValue().setSelectionInterval(hit.index(), hit.index());
                        } else if (!s.getValue().isSelectionEmpty()) {
                            s.getValue().clearSelection();
                        }
                    }
                    repaint();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                dragStart = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if ((panX || panY) && dragStart != null && plotArea.width > 0 && plotArea.height > 0) {
                    setAutoRanging(false);
                    if (panX) {
                        shift(xAxis, -(e.getX() - dragStart.x) / (double) plotArea.width);
                    }
                    if (panY) {
                        shift(yAxis, (e.getY() - dragStart.y) / (double) plotArea.height);
                    }
                    dragStart = e.getPoint();
                    repaint();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public void setTitle(String title) {
        setTitle(title == null ? null : new AbstractLabel(title) {
        });
    }

    public void setTitle(AbstractLabel title) {
        this.title = title;
        repaint();
    }

    public void setLazyRenderingThreshold(int lazyRenderingThreshold) {
        this.lazyRenderingThreshold = lazyRenderingThreshold;
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public void setXAxis(Axis xAxis) {
        this.xAxis = xAxis;
        repaint();
    }

    public Axis getYAxis() {
        return yAxis;
    }

    public void setYAxis(Axis yAxis) {
        this.yAxis = yAxis;
        repaint();
    }

    /** On: the axes follow the data (and the auto ranger's fixed ends) on every paint. */
    public void setAutoRanging(boolean autoRanging) {
        this.autoRanging = autoRanging;
        repaint();
    }

    public void setAutoRanger(DefaultAutoRanger autoRanger) {
        this.autoRanger = autoRanger;
        repaint();
    }

    public void addMousePanner() {
        addMousePanner(true, true);
    }

    /** Dragging with the mouse moves the shown ranges along the chosen axes. */
    public void addMousePanner(boolean panX, boolean panY) {
        this.panX = panX;
        this.panY = panY;
    }

    public void addModel(DefaultChartModel model) {
        addModel(model, new ChartStyle(PALETTE[models.size() % PALETTE.length]));
    }

    public void addModel(DefaultChartModel model, ChartStyle style) {
        models.add(model);
        styles.put(model, style);
        repaint();
    }

    /** The first model added, or null. */
    public DefaultChartModel getModel() {
        return models.isEmpty() ? null : models.get(0);
    }

    public void setHighlightStyle(Highlight highlight, ChartStyle style) {
        highlightStyles.put(highlight, style);
        repaint();
    }

    public void setChartType(ChartType chartType) {
        this.chartType = chartType;
        repaint();
    }

    public void setGridColor(Color gridColor) {
        this.gridColor = gridColor;
    }

    public void setChartBackground(Paint chartBackground) {
        this.chartBackground = chartBackground;
        repaint();
    }

    public void setVerticalGridLinesVisible(boolean visible) {
        this.verticalGridLinesVisible = visible;
    }

    public void setHorizontalGridLinesVisible(boolean visible) {
        this.horizontalGridLinesVisible = visible;
    }

    /** Pixels between neighbouring bars. */
    public void setBarGap(int barGap) {
        this.barGap = barGap;
    }

    /** Grouped bars of several models stand side by side in each category, else they are stacked. */
    public void setBarsGrouped(boolean barsGrouped) {
        this.barsGrouped = barsGrouped;
    }

    /** Pixels between the groups of grouped bars. */
    public void setBarGroupGap(int barGroupGap) {
        this.barGroupGap = barGroupGap;
    }

    public BarRenderer getBarRenderer() {
        return barRenderer;
    }

    public void setBarRenderer(BarRenderer barRenderer) {
        this.barRenderer = barRenderer;
        repaint();
    }

    public void setPieSegmentRenderer(PieSegmentRenderer pieSegmentRenderer) {
        this.pieSegmentRenderer = pieSegmentRenderer;
        repaint();
    }

    public void setLineRenderer(DefaultLineRenderer lineRenderer) {
        this.lineRenderer = lineRenderer;
        repaint();
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void setSelectionShowsOutline(boolean selectionShowsOutline) {
        this.selectionShowsOutline = selectionShowsOutline;
    }

    public void setSelectionShowsExplodedSegments(boolean selectionShowsExplodedSegments) {
        this.selectionShowsExplodedSegments = selectionShowsExplodedSegments;
    }

    /** On: the bar, segment or point under the mouse is drawn lighter. */
    public void setRolloverEnabled(boolean rolloverEnabled) {
        this.rolloverEnabled = rolloverEnabled;
    }

    /** The selected point indexes of a model; a click on one of its bars, segments or points selects it. */
    public ListSelectionModel getSelectionsForModel(DefaultChartModel model) {
        return selections.computeIfAbsent(model, m -> new DefaultListSelectionModel());
    }

    /** The point under the mouse, or null; its changes fire the property "ChartFocusPoint". */
    public Chartable getCurrentChartPoint() {
        return currentChartPoint;
    }

    public void addDrawable(LineMarker marker) {
        drawables.add(marker);
        repaint();
    }

    /** The model's point nearest to the pixel, by distance on screen; null for an empty model. */
    public PointSelection nearestPoint(Point p, DefaultChartModel model) {
        Chartable best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < model.getPointCount(); i++) {
            Chartable c = model.getPoint(i);
            double d = p.distance(calculatePixelPoint(new Point2D.Double(c.getX().position(), c.getY().position())));
            if (d < bestDistance) {
                best = c;
                bestDistance = d;
            }
        }
        return best == null ? null : new PointSelection(best, bestDistance);
    }

    public Point calculatePixelPoint(Point2D user) {
        return new Point((int) Math.round(px(user.getX())), (int) Math.round(py(user.getY())));
    }

    public Point2D calculateUserPoint(Point pixel) {
        return new Point2D.Double(
                xAxis.minimum() + (pixel.x - plotArea.x) / (double) plotArea.width * (xAxis.maximum() - xAxis.minimum()),
                yAxis.minimum() + (plotArea.y + plotArea.height - pixel.y) / (double) plotArea.height * (yAxis.maximum() - yAxis.minimum()));
    }

    /** Lets bars, lines and segments grow from zero to their values within about a third of a second. */
    public void startAnimation() {
        animation = 0;
        Timer timer = new Timer(30, null);
        timer.addActionListener(e -> {
            animation = Math.min(1, animation + 0.1);
            repaint();
            if (animation >= 1) {
                timer.stop();
            }
        });
        timer.start();
    }

    List<DefaultChartModel> models() {
        return models;
    }

    /** The colour a model is listed with: its bar paint for bars, else its line colour, else one of a palette. */
    Paint modelPaint(int index) {
        ChartStyle s = styles.get(models.get(index));
        Paint p = s == null ? null : s.isBarsVisible() && s.getBarPaint() != null ? s.getBarPaint() : s.getLineColor();
        return p != null ? p : PALETTE[index % PALETTE.length];
    }

    private double px(double x) {
        return plotArea.x + (x - xAxis.minimum()) / (xAxis.maximum() - xAxis.minimum()) * plotArea.width;
    }

    private double py(double y) {
        return plotArea.y + plotArea.height - (y - yAxis.minimum()) / (yAxis.maximum() - yAxis.minimum()) * plotArea.height;
    }

    private static void shift(Axis axis, double share) {
        double d = (axis.maximum() - axis.minimum()) * share;
        axis.setRange(axis.minimum() + d, axis.maximum() + d);
    }

    private Hit hitAt(Point p) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).shape().contains(p)) {
                return hits.get(i);
            }
        }
        return null;
    }

    private void setFocus(Hit hit) {
        Chartable point = hit == null ? null : hit.model().getPoint(hit.index());
        if (point != currentChartPoint) {
            Chartable old = currentChartPoint;
            currentChartPoint = point;
            firePropertyChange("ChartFocusPoint", old, point);
            if (rolloverEnabled) {
                repaint();
            }
        }
    }

    /** The highlight's bar paint (or colour) for a point, else the palette entry (index >= 0) or the model's colour. */
    private Paint fill(int modelIndex, Chartable c, int paletteIndex) {
        ChartStyle h = c.getHighlight() == null ? null : highlightStyles.get(c.getHighlight());
        Paint f = h == null ? null : h.getBarPaint() != null ? h.getBarPaint() : h.getLineColor();
        if (f != null) {
            return f;
        }
        return paletteIndex >= 0 ? PALETTE[paletteIndex % PALETTE.length] : modelPaint(modelIndex);
    }

    /** The panel without its border and without the children laid out along its top or bottom. */
    private Rectangle freeArea() {
        Insets in = getInsets();
        int top = in.top;
        int bottom = getHeight() - in.bottom;
        for (Component c : getComponents()) {
            if (c.isVisible() && c.getHeight() > 0) {
                if (c.getY() + c.getHeight() / 2 > getHeight() / 2) {
                    bottom = Math.min(bottom, c.getY());
                } else {
                    top = Math.max(top, c.getY() + c.getHeight());
                }
            }
        }
        return new Rectangle(in.left, top, getWidth() - in.left - in.right, bottom - top);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hits.clear();
        Rectangle area = freeArea();
        if (title != null && title.getLabel() != null && !title.getLabel().isEmpty()) {
            g2.setFont(title.getFont() != null ? title.getFont() : getFont());
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(getForeground());
            g2.drawString(title.getLabel(), area.x + (area.width - fm.stringWidth(title.getLabel())) / 2, area.y + 4 + fm.getAscent());
            area.y += fm.getHeight() + 8;
            area.height -= fm.getHeight() + 8;
        }
        Font small = UIManager.getFont("Label.font");
        g2.setFont(small != null ? small : getFont());
        if (chartType == ChartType.PIE) {
            paintPie(g2, area);
        } else {
            paintXY(g2, area);
        }
        g2.dispose();
    }

    /** Sets the shown ranges from the data, the auto ranger's fixed ends and a rounded top. */
    private void autoRange() {
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        boolean bars = false;
        boolean stacked = !barsGrouped && models.stream().filter(m -> styles.get(m).isBarsVisible()).count() > 1;
        Map<Double, Double> stack = new HashMap<>();
        for (DefaultChartModel m : models) {
            boolean b = styles.get(m).isBarsVisible();
            bars |= b;
            for (int i = 0; i < m.getPointCount(); i++) {
                double x = m.getPoint(i).getX().position();
                double y = m.getPoint(i).getY().position();
                if (b && stacked) {
                    y = stack.merge(x, y, Double::sum);
                }
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
            }
        }
        if (x0 > x1) {
            return;
        }
        double xPad = xAxis instanceof CategoryAxis ? 0.5 : x0 == x1 ? 0.5 : (x1 - x0) * 0.02;
        x0 -= xPad;
        x1 += xPad;
        if (bars) {
            y0 = Math.min(y0, 0);
            y1 = Math.max(y1, 0);
        }
        DefaultAutoRanger r = autoRanger != null ? autoRanger : new DefaultAutoRanger(null, null, null, null);
        x0 = r.xMin != null ? r.xMin : x0;
        x1 = r.xMax != null ? r.xMax : x1;
        y0 = r.yMin != null ? r.yMin : y0;
        y1 = r.yMax != null ? r.yMax : y1;
        if (y1 <= y0) {
            y1 = y0 + 1;
        }
        double step = Axis.niceStep(y1 - y0, 6);
        if (r.yMin == null && !bars) {
            y0 = Math.floor((y0 - (y1 - y0) * 0.05) / step) * step;
        }
        if (r.yMax == null) {
            y1 = y0 + Math.ceil((y1 - y0) * 1.05 / step) * step;
        }
        xAxis.setRange(x0, x1);
        yAxis.setRange(y0, y1);
    }

    private void paintXY(Graphics2D g, Rectangle area) {
        if (autoRanging) {
            autoRange();
        }
        FontMetrics fm = g.getFontMetrics();
        List<Axis.Tick> xTicks = xAxis.ticks();
        List<Axis.Tick> yTicks = yAxis.ticks();
        int yTickWidth = 0;
        for (Axis.Tick t : yTicks) {
            yTickWidth = t.label() == null ? yTickWidth : Math.max(yTickWidth, fm.stringWidth(t.label()));
        }
        int lh = fm.getHeight();
        int depth = barRenderer.getDepth();
        int left = 8 + (yAxis.getLabel() != null ? lh + 4 : 0) + yTickWidth + 6;
        int bottom = 6 + lh + 4 + (xAxis.getLabel() != null ? lh + 2 : 0);
        int top = Math.max(lh / 2 + 2, depth + 4);
        plotArea = new Rectangle(area.x + left, area.y + top, area.width - left - 12 - depth, area.height - top - bottom);
        Rectangle p = plotArea;
        if (p.width <= 0 || p.height <= 0) {
            return;
        }
        if (chartBackground != null) {
            g.setPaint(chartBackground);
            g.fill(p);
        }
        g.setStroke(new BasicStroke(1f));
        g.setColor(gridColor);
        for (Axis.Tick t : yTicks) {
            if (horizontalGridLinesVisible && t.label() != null) {
                g.drawLine(p.x, (int) py(t.position()), p.x + p.width, (int) py(t.position()));
            }
        }
        for (Axis.Tick t : xTicks) {
            if (verticalGridLinesVisible && t.label() != null) {
                g.drawLine((int) px(t.position()), p.y, (int) px(t.position()), p.y + p.height);
            }
        }
        xAxis.getAxisRenderer().paintAxis(g, p, true);
        yAxis.getAxisRenderer().paintAxis(g, p, false);
        int b = p.y + p.height;
        int lastRight = Integer.MIN_VALUE;
        for (Axis.Tick t : xTicks) {
            int x = (int) px(t.position());
            g.setColor(Color.GRAY);
            g.drawLine(x, b, x, b + (t.label() != null ? 5 : 3));
            if (t.label() != null) {
                int w = fm.stringWidth(t.label());
                // labels that would overlap the one before are left out
                if (x - w / 2 > lastRight + 4) {
                    g.setColor(getForeground());
                    g.drawString(t.label(), x - w / 2, b + 6 + fm.getAscent());
                    lastRight = x - w / 2 + w;
                }
            }
        }
        for (Axis.Tick t : yTicks) {
            int y = (int) py(t.position());
            g.setColor(Color.GRAY);
            g.drawLine(p.x - (t.label() != null ? 5 : 3), y, p.x, y);
            if (t.label() != null) {
                g.setColor(getForeground());
                g.drawString(t.label(), p.x - 7 - fm.stringWidth(t.label()), y + fm.getAscent() / 2 - 1);
            }
        }
        g.setColor(getForeground());
        if (xAxis.getLabel() != null) {
            g.drawString(xAxis.getLabel(), p.x + (p.width - fm.stringWidth(xAxis.getLabel())) / 2, b + 6 + lh + 2 + fm.getAscent());
        }
        if (yAxis.getLabel() != null) {
            Graphics2D r = (Graphics2D) g.create();
            r.translate(area.x + 6 + fm.getAscent(), p.y + (p.height + fm.stringWidth(yAxis.getLabel())) / 2);
            r.rotate(-Math.PI / 2);
            r.drawString(yAxis.getLabel(), 0, 0);
            r.dispose();
        }
        Shape clip = g.getClip();
        g.clip(new Rectangle(p.x, p.y - depth - 1, p.width + depth + 1, p.height + depth + 2));
        paintBars(g);
        paintLinesAndPoints(g);
        for (DefaultChartModel m : models) {
            for (ChartLabel l : m.getAnnotations()) {
                if (l.getLabel() != null) {
                    g.setFont(l.getFont() != null ? l.getFont() : fm.getFont());
                    g.setColor(Color.DARK_GRAY);
                    double x = px(l.getX().position()) + l.getPixelOffset().x;
                    double y = py(l.getY().position() * animation) + l.getPixelOffset().y;
                    g.drawString(l.getLabel(), (float) (x - g.getFontMetrics().stringWidth(l.getLabel()) / 2.0), (float) (y - g.getFontMetrics().getDescent()));
                }
            }
        }
        g.setFont(fm.getFont());
        for (LineMarker m : drawables) {
            m.draw(g, p);
        }
        paintRollover(g);
        g.setClip(clip);
    }

    private void paintBars(Graphics2D g) {
        List<Integer> barModels = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            if (styles.get(models.get(i)).isBarsVisible()) {
                barModels.add(i);
            }
        }
        int m = barModels.size();
        double slot = plotArea.width / (xAxis.maximum() - xAxis.minimum());
        Map<Double, Double> stack = new HashMap<>();
        for (int k = 0; k < m; k++) {
            DefaultChartModel model = models.get(barModels.get(k));
            ListSelectionModel sel = selections.get(model);
            for (int i = 0; i < model.getPointCount(); i++) {
                Chartable c = model.getPoint(i);
                double x = c.getX().position();
                double y = c.getY().position() * animation;
                double cx = px(x), x0, w, base = 0;
                if (barsGrouped) {
                    double groupWidth = Math.max(m, slot - barGroupGap);
                    w = Math.max(1, (groupWidth - (m - 1) * barGap) / m);
                    x0 = cx - groupWidth / 2 + k * (w + barGap);
                } else {
                    w = Math.max(1, slot - barGap);
                    x0 = cx - w / 2;
                    if (m > 1) {
                        base = stack.getOrDefault(x, 0.0);
                        stack.put(x, base + y);
                    }
                }
                double yBase = py(base), yTop = py(base + y);
                Rectangle2D bar = new Rectangle2D.Double(x0, Math.min(yBase, yTop), w, Math.abs(yBase - yTop));
                barRenderer.paintBar(g, bar, fill(barModels.get(k), c, -1), selectionShowsOutline && sel != null && sel.isSelectedIndex(i));
                hits.add(new Hit(bar, model, i));
            }
        }
    }

    private void paintLinesAndPoints(Graphics2D g) {
        for (int mi = 0; mi < models.size(); mi++) {
            DefaultChartModel model = models.get(mi);
            ChartStyle s = styles.get(model);
            Paint mp = modelPaint(mi);
            Color lineColor = s.getLineColor() != null ? s.getLineColor() : mp instanceof Color c ? c : Color.GRAY;
            List<Point2D> pts = new ArrayList<>();
            for (int i = 0; i < model.getPointCount(); i++) {
                Chartable c = model.getPoint(i);
                pts.add(new Point2D.Double(px(c.getX().position()), py(c.getY().position() * animation)));
            }
            if (s.isLinesVisible()) {
                lineRenderer.paintLine(g, pts, lineColor, s.getLineWidth());
            }
            for (int i = 0; i < pts.size(); i++) {
                Chartable c = model.getPoint(i);
                ChartStyle h = c.getHighlight() == null ? null : highlightStyles.get(c.getHighlight());
                ChartStyle ps = h != null ? h : s;
                double x = pts.get(i).getX(), y = pts.get(i).getY(), d = ps.getPointSize();
                if (ps.isPointsVisible()) {
                    g.setColor(ps.getPointColor() != null ? ps.getPointColor() : lineColor);
                    g.fill(ps.getPointShape() == PointShape.BOX ? new Rectangle2D.Double(x - d / 2, y - d / 2, d, d)
                            : new Ellipse2D.Double(x - d / 2, y - d / 2, d, d));
                }
                if (!s.isBarsVisible()) {
                    double r = Math.max(6, d / 2 + 2);
                    hits.add(new Hit(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r), model, i));
                }
            }
        }
    }

    private void paintRollover(Graphics2D g) {
        if (rolloverEnabled && currentChartPoint != null) {
            for (Hit h : hits) {
                if (h.model().getPoint(h.index()) == currentChartPoint) {
                    g.setColor(new Color(255, 255, 255, 90));
                    g.fill(h.shape());
                    return;
                }
            }
        }
    }

    private void paintPie(Graphics2D g, Rectangle area) {
        plotArea = area;
        DefaultChartModel model = getModel();
        if (model == null) {
            return;
        }
        double sum = 0;
        for (int i = 0; i < model.getPointCount(); i++) {
            sum += Math.max(0, model.getPoint(i).getY().position());
        }
        PieSegmentRenderer r = pieSegmentRenderer;
        PieLabelRenderer labels = r.getPieLabelRenderer();
        FontMetrics fm = g.getFontMetrics();
        int labelWidth = 0;
        for (int i = 0; i < model.getPointCount(); i++) {
            String text = labels.getPointLabeler().getDisplayText(model.getPoint(i));
            labelWidth = text == null ? labelWidth : Math.max(labelWidth, fm.stringWidth(text));
        }
        int room = Math.min(labelWidth + 12, area.width / 4);
        double d = Math.min(area.width - 2 * room - 10, (area.height - 2 * fm.getHeight() - 10) / (r.getTilt() + r.getDepth()));
        if (sum <= 0 || d < 10) {
            return;
        }
        double h = d * r.getTilt(), depth = d * r.getDepth();
        double left = area.getCenterX() - d / 2, top = area.getCenterY() - (h + depth) / 2;
        ListSelectionModel sel = selections.get(model);
        List<Arc2D> arcs = new ArrayList<>();
        List<Integer> index = new ArrayList<>();
        double start = 90;
        for (int i = 0; i < model.getPointCount(); i++) {
            double y = model.getPoint(i).getY().position();
            if (y > 0) {
                double extent = -360 * y / sum * animation;
                double mid = Math.toRadians(start + extent / 2);
                double off = selectionShowsExplodedSegments && sel != null && sel.isSelectedIndex(i) ? d * 0.06 : 0;
                arcs.add(new Arc2D.Double(left + Math.cos(mid) * off, top - Math.sin(mid) * off * r.getTilt(), d, h, start, extent, Arc2D.PIE));
                index.add(i);
                start += extent;
            }
        }
        // the rim layer by layer from the bottom, then the tops
        for (int layer = (int) depth; layer >= 1; layer--) {
            for (int k = 0; k < arcs.size(); k++) {
                Arc2D a = arcs.get(k);
                r.paintRim(g, new Arc2D.Double(a.getX(), a.getY() + layer, d, h, a.getAngleStart(), a.getAngleExtent(), Arc2D.PIE),
                        fill(0, model.getPoint(index.get(k)), index.get(k)));
            }
        }
        for (int k = 0; k < arcs.size(); k++) {
            int i = index.get(k);
            Arc2D a = arcs.get(k);
            r.paintSegment(g, a, fill(0, model.getPoint(i), i), selectionShowsOutline && sel != null && sel.isSelectedIndex(i));
            hits.add(new Hit(a, model, i));
            double mid = Math.toRadians(a.getAngleStart() + a.getAngleExtent() / 2);
            labels.paintLabel(g, model.getPoint(i), a.getCenterX() + Math.cos(mid) * (d / 2 + 6),
                    a.getCenterY() - Math.sin(mid) * (h / 2 + 6) + (Math.sin(mid) < 0 ? depth : 0), Math.cos(mid) < 0);
        }
        paintRollover(g);
    }
}
