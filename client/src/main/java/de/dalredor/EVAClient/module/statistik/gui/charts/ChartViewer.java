/*
 * Shows a given chart in a non-modal dialog with a right-click menu for changing the chart's look,
 * saving it as an image and printing it. The constructor stores the chart and builds the menu,
 * which is attached to the chart as a mouse listener. The chart is placed in the dialog only when
 * showChart is called. The menu offers line smoothing for a LineChart or a 3D toggle for other
 * charts; the toggle has an effect only on a BarChart or a PieChart. Saving writes PNG or JPEG
 * through ChartUtils and opens the result; printing draws a snapshot on a single page.
 */
package de.dalredor.EVAClient.module.statistik.gui.charts;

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

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.util.Constants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ChartViewer extends JDialog {

    private final Chart chart;
    private final JPanel panel;
    /**
     * Logger.
     */
    private final Logger logger;

    /**
     * The constructor.
     *
     * @param parent
     * @param images
     * @param chart
     * @param title
     */
    public ChartViewer(Frame parent, List<Image> images, Chart chart, String title) {
        // The dialog has no owner; parent is used only to centre the dialog on it.
        super();
        this.chart = chart;

        setIconImages(images);

        // Runs after this.chart is assigned, because the menu is built around that chart and
        // attached to it.
        createPopUp();
        setTitle(title);
        setSize(new Dimension(1000, 1000));
        setMinimumSize(new Dimension(200, 200));
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setModal(false);
        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // The logger is used only by the print and save handlers, which run after construction.
        logger = Statistik.evaClient.getLogger();
    }

    /**
     * Show the chart.
     */
    public void showChart() {

        // The chart is added to the panel and shown only here, and the animation starts once the
        // dialog is visible.
        panel.add(chart, BorderLayout.CENTER);
        add(panel);
        setVisible(true);

        // start the animation of the chart
        chart.startAnimation();

    }

    /**
     * Create pop up menu for chart viewer.
     */
    public void createPopUp() {

        JPopupMenu popup = new JPopupMenu();
        JMenuItem saveAsImageItem = new JMenuItem("Diagramm als Bild speichern", Constants.EXPORT_IMAGE_ICON);
        JMenuItem printItem = new JMenuItem("Diagramm drucken", Constants.PRINT_ICON);

        // Line charts toggle between smooth and straight line renderers; every other chart gets a
        // 3D toggle instead.
        if (chart instanceof LineChart) {
            JCheckBoxMenuItem styleItem = new JCheckBoxMenuItem("Linien glätten", Constants.INTERPOLATION_ICON);
            styleItem.setSelected(false);
            popup.add(styleItem);
            styleItem.addItemListener((e) -> {
                if (styleItem.isSelected()) {
                    chart.setLineRenderer(new SmoothLineRenderer(chart));
                }
                else {
                    chart.setLineRenderer(new DefaultLineRenderer(chart));
                }
            });
        }
        else {
            JCheckBoxMenuItem styleItem = new JCheckBoxMenuItem("3D-Modus", Constants.CHART_MODE_ICON);
            // Starts unchecked, matching the 2D build of the chart; the first click switches a bar
            // or pie chart to the 3D renderers.
            styleItem.setSelected(false);
            styleItem.addItemListener((e) -> {
                // Unchecked restores the default 2D renderers. For a BarChart both renderer swaps
                // also replace the axis renderer, so bars and axis stay in the same mode.
                if (!styleItem.isSelected()) {
                    if (chart instanceof BarChart) {
                        chart.setBarRenderer(new DefaultBarRenderer());
                        chart.getXAxis().setAxisRenderer(new DefaultAxisRenderer());
                    }
                    else if (chart instanceof PieChart) {
                        chart.setPieSegmentRenderer(new DefaultPieSegmentRenderer());
                    }
                }
                else {
                    if (chart instanceof BarChart) {
                        chart.setBarRenderer(new Bar3DRenderer());
                        chart.getXAxis().setAxisRenderer(new Axis3DRenderer());
                    }
                    else if (chart instanceof PieChart) {
                        chart.setPieSegmentRenderer(new Pie3DRenderer());
                    }
                }
            });
            popup.add(styleItem);
        }

        saveAsImageItem.addActionListener((e) -> {
            saveChartAsImage(chart);
        });
        popup.add(saveAsImageItem);

        printItem.addActionListener((e) -> {
            printChart(chart);
        });
        popup.add(printItem);

        // add popup to panel
        chart.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Popup trigger is checked on both press and release because platforms differ in
                // which of the two mouse events reports it.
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
     * Print the chart.
     *
     * @param chart
     */
    public void printChart(final Chart chart) {
        // The chart image is captured once, before the print dialog opens, so the printout shows
        // the chart as it looked when printing started.
        final BufferedImage image = ChartUtils.createImage(chart);
        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintable(new Printable() {
            @Override
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                // Only page index 0 exists, so the job prints exactly one page, with the image
                // scaled to 500x500 at offset 10,10.
                if (pageIndex != 0) {
                    return NO_SUCH_PAGE;
                }
                graphics.drawImage(image, 10, 10, 500, 500, null);
                return PAGE_EXISTS;
            }
        });

        // Printing starts only if the user confirms the dialog; a PrinterException is logged
        // rather than rethrown.
        if (printJob.printDialog()) {
            try {
                printJob.print();
            }
            catch (PrinterException prtEx) {
                logger.log(Level.SEVERE, prtEx.getMessage(), prtEx);
            }

        }
    }

    /**
     * Save the Chart as PNG or JPG.
     *
     * @param chart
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

        // The chooser opens in the Desktop folder under the user's home directory.
        chooser.setCurrentDirectory(new File(lastDirectory + "/Desktop"));

        FileNameExtensionFilter jpgFilter = new FileNameExtensionFilter(".jpg", "jpg");
        chooser.addChoosableFileFilter(jpgFilter);

        FileNameExtensionFilter pngFilter = new FileNameExtensionFilter(".png", "png");
        chooser.addChoosableFileFilter(pngFilter);

        int result = chooser.showDialog(Statistik.evaClient.getMainFrame(), "Speichern");
        if (result == JFileChooser.APPROVE_OPTION) {

            lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();

            try {
                String filepath = chooser.getSelectedFile().getAbsolutePath();
                
                // The format follows the active filter, not the typed name: the PNG filter writes
                // PNG, and any other filter writes JPEG. A missing matching extension is appended,
                // so "chart" saved under the PNG filter becomes "chart.png".
                if (chooser.getFileFilter().equals(pngFilter)) {

                    if (!filepath.endsWith(".png")) {
                        filepath += ".png";
                    }
                    ChartUtils.writePngToFile(chart, new File(filepath));
                }
                else {
                    if (!filepath.endsWith(".jpg")) {
                        filepath += ".jpg";
                    }
                    ChartUtils.writeJpegToFile(chart, new File(filepath));
                }

                // After a successful write the file is opened in the system's default viewer; an
                // IOException from writing or opening is logged.
                Desktop dt = Desktop.getDesktop();
                dt.open(new File(filepath));

            }
            catch (FileNotFoundException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
            catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

}
