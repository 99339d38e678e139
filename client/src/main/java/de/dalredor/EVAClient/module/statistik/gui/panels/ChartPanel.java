package de.dalredor.EVAClient.module.statistik.gui.panels;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.render.Axis3DRenderer;
import com.jidesoft.chart.render.Bar3DRenderer;
import com.jidesoft.chart.render.DefaultAxisRenderer;
import com.jidesoft.chart.render.DefaultBarRenderer;
import com.jidesoft.chart.render.DefaultLineRenderer;
import com.jidesoft.chart.render.DefaultPieSegmentRenderer;
import com.jidesoft.chart.render.Pie3DRenderer;
import com.jidesoft.chart.render.SmoothLineRenderer;
import com.jidesoft.chart.util.ChartUtils;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.statistik.gui.charts.BarChart;
import de.dalredor.EVAClient.module.statistik.gui.charts.ChartViewer;
import de.dalredor.EVAClient.module.statistik.gui.charts.LineChart;
import de.dalredor.EVAClient.module.statistik.gui.charts.PieChart;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A panel that holds all charts and cares about them. It deletes/changes them
 * if necessary and allows the user to show the chart in external window.
 *
 */
public class ChartPanel extends JPanel {

    private final EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
    private final Logger logger;
    private final String uci;
    private JLabel pieChartLabel;
    /**
     * Palette shared by every chart built here. refreshCharts swaps in a new list, so each chart
     * keeps the list it was built with.
     */
    private ArrayList<Color> chartColorList;

    public ChartPanel(EVAClientInterface evaClient, EVAConnector evaConnector) {
        this.evaClient = evaClient;
        this.evaConnector = evaConnector;
        this.logger = evaClient.getLogger();
        this.uci = evaClient.getUCI();

        // The list must exist before fillColorList, which only appends to it.
        chartColorList = new ArrayList<>();

        setBackground(Color.WHITE);

        fillColorList();

        setVisible(true);
    }

    /**
     * Creates and adds a new BarChart panel to the CenterPanel
     *
     * @param points list with vertical pixel coordinate points
     * @param categories list with category names for x axis that are taken
     * into account if direction is horizontal.
     * @param xAxisLabel the label for the x axis.
     * @param yAxisLabel the label for the y axis.
     */
    public void createBarChart(ArrayList<Double> points, ArrayList<Double> stornoAmounts, String[] categories,
            String xAxisLabel,
            String yAxisLabel) {
        BarChart barchart = new BarChart(points, stornoAmounts, false, categories,
                xAxisLabel, yAxisLabel, chartColorList);
        add(barchart);

        // Remove pie chart label so that showing the chart in external
        // window is not interfered by this label
        if (pieChartLabel != null) {
            remove(pieChartLabel);
        }

        // The viewer gets its own chart built from the same data, because a Swing component can
        // have only one parent. Mode changes made later on the embedded chart do not reach this
        // copy.
        ChartViewer chartDialog = new ChartViewer(evaClient.getMainFrame(), evaClient.getIconImages(),
                new BarChart(points, stornoAmounts, barchart.isMode3D(), categories, xAxisLabel,
                        yAxisLabel, chartColorList), barchart.getName());

        createPopupMenu(chartDialog, barchart);
    }

    /**
     * Creates and adds a new LineChart panel to the CenterPanel
     *
     */
    public void createLineChart(ArrayList<ArrayList<Double>> points, ArrayList<ArrayList<Double>> stornoAmounts,
            String[] lineNames, String[] categories, String xAxisLabel, String yAxisLabel) {

        LineChart linechart = new LineChart(points, stornoAmounts, chartColorList, lineNames,
                categories, xAxisLabel, yAxisLabel);
        add(linechart);

        // Remove pie chart label so that showing the chart in external
        // window is not interfered by this label
        if (pieChartLabel != null) {
            remove(pieChartLabel);
        }

        ChartViewer chartDialog = new ChartViewer(evaClient.getMainFrame(), evaClient.getIconImages(),
                new LineChart(points, stornoAmounts, chartColorList, lineNames, categories,
                        xAxisLabel, yAxisLabel), linechart.getName());

        createPopupMenu(chartDialog, linechart);
    }

    /**
     * Creates and adds a new PieChart panel to the CenterPanel
     *
     * @param points list with vertical pixel coordinate points
     * @param categories list with category names for x axis that are taken
     * into account if direction is horizontal.
     * @param xAxisLabel the label for the x axis.
     * @param yAxisLabel the label for the y axis.
     */
    public void createPieChart(ArrayList<Double> points, ArrayList<Double> stornoAmounts, String[] categories,
            String xAxisLabel,
            String yAxisLabel) {
        PieChart pieChart = new PieChart(points, stornoAmounts, false, categories,
                xAxisLabel, yAxisLabel, chartColorList);
        add(pieChart);

        // The field is never reset to null, so the hint label is added at most once per panel. Any
        // later pie chart removes it instead.
        if(pieChartLabel == null) {
            pieChartLabel = new JLabel("Wählen Sie einen Bereich im Diagramm aus, um nähere Informationen dazu zu erhalten");
            add(pieChartLabel);
        } else {
            removePieChartLabel();
        }

        ChartViewer chartDialog = new ChartViewer(evaClient.getMainFrame(), evaClient.getIconImages(),
                new PieChart(points, stornoAmounts, pieChart.isMode3D(), categories, xAxisLabel,
                        yAxisLabel, chartColorList), pieChart.getName());

        createPopupMenu(chartDialog, pieChart);
    }

    /**
     * Removes all charts from the ChartPanel
     */
    public void removeAllCharts() {
        // getComponents returns a copy of the array, so removing while looping does not skip
        // entries. The hint label is removed too. No revalidate or repaint happens here, so
        // callers must trigger them.
        for (Component c : getComponents()) {
            remove(c);
        }
    }

    /**
     * Creates popup context menu for the chart
     *
     * @param chartViewer the chart frame that is launchable
     * @param chart the current chart
     */
    public void createPopupMenu(ChartViewer chartViewer, Chart chart) {
        // Each chart gets its own popup. The listeners close over this chart and its viewer, so
        // toggles act only on the embedded chart.
        final JPopupMenu popup = new JPopupMenu();

        JMenuItem fullscreenItem = new JMenuItem("Diagramm in externem Fenster anzeigen",
                Constants.CHART_VIEWER_ICON);
        JMenuItem saveAsImageItem = new JMenuItem("Diagramm als Bild speichern",
                Constants.EXPORT_IMAGE_ICON);
        JMenuItem deleteItem = new JMenuItem("Diagramm entfernen",
                Constants.DELETE_ICON);

        //chart mode (2D or 3D)
        if (!(chart instanceof LineChart)) {
            JCheckBoxMenuItem styleItem = new JCheckBoxMenuItem("3D-Modus",
                    Constants.CHART_MODE_ICON);
            // Starts unticked, matching the 2D build. The renderers are swapped only when the item changes.
            styleItem.setSelected(false);
            popup.add(styleItem);
            styleItem.addItemListener((ItemEvent e) -> {
                // Bar charts also swap the x axis renderer so the axis matches the 2D or 3D bars.
                if (!styleItem.isSelected()) {
                    if (chart instanceof BarChart) {
                        chart.setBarRenderer(new DefaultBarRenderer());
                        chart.getXAxis().setAxisRenderer(new DefaultAxisRenderer());
                    } else if (chart instanceof PieChart) {
                        chart.setPieSegmentRenderer(new DefaultPieSegmentRenderer());

                    }
                } else {
                    if (chart instanceof BarChart) {
                        chart.setBarRenderer(new Bar3DRenderer());
                        chart.getXAxis().setAxisRenderer(new Axis3DRenderer());
                    } else if (chart instanceof PieChart) {
                        chart.setPieSegmentRenderer(new Pie3DRenderer());
                    }
                }
            });
        } else {
            JCheckBoxMenuItem styleItem = new JCheckBoxMenuItem("Linien glätten",
                    Constants.INTERPOLATION_ICON);
            // Line charts start with straight segments; ticking switches to a smooth renderer.
            styleItem.setSelected(false);
            popup.add(styleItem);
            styleItem.addItemListener((ItemEvent e) -> {
                if (styleItem.isSelected()) {
                    chart.setLineRenderer(new SmoothLineRenderer(chart));
                } else {
                    chart.setLineRenderer(new DefaultLineRenderer(chart));
                }
            });
        }

        fullscreenItem.addActionListener((ActionEvent e) -> {
            chartViewer.showChart();
        });
        popup.add(fullscreenItem);

        saveAsImageItem.addActionListener((ActionEvent e) -> {
            saveChartAsImage(chart);
        });
        popup.add(saveAsImageItem);

        deleteItem.addActionListener((ActionEvent e) -> {
            this.remove(chart);

            // Once the last component is gone, the center panel is redrawn as well so the empty
            // area updates.
            if (getComponents().length <= 0) {
                MainPanel.getCenterPanel().repaint();
                MainPanel.getCenterPanel().revalidate();
            }
            this.repaint();
            this.revalidate();
        });
        popup.add(deleteItem);

        chart.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // double click shows the chart in the external window
                if (e.getClickCount() == 2) {
                    chartViewer.showChart();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger is checked on both press and release because platforms differ
                // in which event carries it.
                if (e.isPopupTrigger()) {
                    doPop(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    doPop(e);
                }
            }

            private void doPop(MouseEvent e) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /**
     * Lets the user save a chart as an image and opens the saved file
     *
     * @param chart the chart being saved
     */
    public void saveChartAsImage(Chart chart) {
        BufferedImage buf = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics g = buf.getGraphics();
        chart.print(g);

        String lastDirectory = System.getProperty("user.home");

        JFileChooser chooser = new JFileChooser() {
            @Override
            protected JDialog createDialog(Component parent) throws HeadlessException {
                JDialog dialog = super.createDialog(parent);
                dialog.setTitle("Diagramm als Bild speichern");
                return dialog;
            }
        };

        chooser.setCurrentDirectory(new File(lastDirectory + "/Desktop"));
        FileNameExtensionFilter jpgFilter = new FileNameExtensionFilter(".jpg", "jpg");
        chooser.addChoosableFileFilter(jpgFilter);
        FileNameExtensionFilter pngFilter = new FileNameExtensionFilter(".png", "png");
        chooser.addChoosableFileFilter(pngFilter);

        int result = chooser.showDialog(evaClient.getMainFrame(), "Speichern");

        if (result == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();

            try {
                String filepath = chooser.getSelectedFile().getAbsolutePath();

                // Any filter other than the PNG one, including the default "all files" filter,
                // writes JPEG. The extension is appended only when missing, so "chart.png" saved
                // under the JPEG filter becomes "chart.png.jpg".
                if (chooser.getFileFilter().equals(pngFilter)) {
                    if (!filepath.endsWith(".png")) {
                        filepath += ".png";
                    }
                    ChartUtils.writePngToFile(chart, new File(filepath));
                } else { //default file extension is jpg
                    if (!filepath.endsWith(".jpg")) {
                        filepath += ".jpg";
                    }
                    ChartUtils.writeJpegToFile(chart, new File(filepath));
                }

                // Opens the written file with the system's default application.
                Desktop dt = Desktop.getDesktop();
                dt.open(new File(filepath));

            } catch (FileNotFoundException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Fills an ArrayList with random color values
     */
    private void fillColorList() {
        // Math.random() * 0x1000000 yields 0 to 16777215, one packed RGB value. Color(int) makes
        // it fully opaque. Colors may repeat.
        for (int i = 0; i < 9999; i++) {
            chartColorList.add(new Color((int) (Math.random() * 0x1000000)));
        }
    }

    /**
     * Refresh all charts and re-roll the chart Colors
     */
    public void refreshCharts() {

        // Replaced rather than cleared, so the lists held by existing charts stay intact.
        chartColorList = new ArrayList<>();
        fillColorList();

        // Each chart is removed and re-created at the end of the panel. Afterwards non-chart
        // components come first, then the charts in their former order. Each rebuilt chart gets a
        // new viewer and popup.
        for (Component c : getComponents()) {
            if (c instanceof Chart) {
                if (c instanceof BarChart) {
                    this.remove(c);
                    createBarChart(((BarChart) c).getPointsYValues(), ((BarChart) c).getStornoAmounts(),
                            ((BarChart) c).getCategories(), ((BarChart) c).getxAxisLabel(),
                            ((BarChart) c).getyAxisLabel());
                } else if (c instanceof PieChart) {
                    this.remove(c);
                    createPieChart(((PieChart) c).getPointsYValues(), ((PieChart) c).getStornoAmounts(),
                            ((PieChart) c).getCategories(), ((PieChart) c).getxAxisLabel(), ((PieChart) c).getyAxisLabel());
                } else if (c instanceof LineChart) {
                    this.remove(c);
                    createLineChart(((LineChart) c).getPoints(), ((LineChart) c).getStornoAmounts(),
                            ((LineChart) c).getLineNames(), ((LineChart) c).getCategories(),
                            ((LineChart) c).getxAxisLabel(), ((LineChart) c).getyAxisLabel());
                }
            }
        }

        this.revalidate();
        this.repaint();
    }

    /**
     * Removes the information label for the pie chart
     */
    public void removePieChartLabel() {
        // Does nothing before any pie chart has created the label.
        if(pieChartLabel != null) {
            this.remove(pieChartLabel);
            this.revalidate();
            this.repaint();
        }
    }
}
