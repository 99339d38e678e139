/*
 * Builds the statistics view and drives both loading and charting. showStatistic stores the
 * request, starts a ShowStatisticWorker and, on its result, hands the AggregateTable to setTable,
 * which refills the two chart combo boxes from the column classes of the underlying model. The
 * chart buttons call createChart, which sums rows through chartData and passes the series to
 * ChartPanel. The fields type, titleText, timePeriod and dates keep the last request so
 * refreshPanel can repeat it, and dates also decides compare mode. createOnStart runs a
 * CreateStatisticWorker first and shows the statistic only when that worker reports success.
 */
package de.dalredor.EVAClient.module.statistik.gui.panels;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.pivot.AggregateTable;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.swingworker.CreateStatisticWorker;
import de.dalredor.EVAClient.module.statistik.gui.swingworker.ShowStatisticWorker;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAClient.module.statistik.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * Mittlerer Bereich des Statistik-Moduls: Titel, Werkzeugleiste (Filter zurücksetzen, Diagramme),
 * die ausgegebene Statistik-Tabelle und darunter das {@link ChartPanel}. Eine Statistik wird mit
 * {@link #showStatistic(String, String, String, String[])} im Hintergrund geladen.
 */
public class CenterPanel extends JPanel {

    /**
     * Kept so the error dialog in the worker listener can reach the main frame.
     */
    private final EVAClientInterface evaClient;
    private final JLabel titleLabel;
    private final JXBusyLabel busyLabel;
    private final JideButton filterButton;
    private final JComboBox<String> categoryComboBox;
    private final JComboBox<String> valueComboBox;
    private final JPanel chartToolPanel;
    private final JScrollPane tableScrollPane;
    private final ChartPanel chartPanel;

    /**
     * The last request passed to showStatistic; refreshPanel repeats it, and an empty type means
     * nothing has been requested yet.
     */
    private String type = "";
    private String titleText = "";
    private String timePeriod = "";
    /**
     * Starts empty so isCompareMode is false before the first request.
     */
    private String[] dates = new String[0];
    private AggregateTable table;
    /**
     * The most recently started worker; older ones are cancelled or have their results ignored.
     */
    private ShowStatisticWorker worker;

    public CenterPanel(EVAClientInterface evaClient, EVAConnector evaConnector) {
        this.evaClient = evaClient;
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.setBackground(Constants.GREEN_TITLE_COLOR);
        titleLabel = new JLabel(" ", SwingConstants.CENTER);
        titleLabel.setFont(Constants.FONT_18);
        titleLabel.setForeground(Color.WHITE);
        northPanel.add(titleLabel, BorderLayout.NORTH);

        JPanel toolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        toolPanel.setBackground(Color.WHITE);
        busyLabel = new JXBusyLabel();
        busyLabel.setText("Die Statistik wird geladen...");
        busyLabel.setVisible(false);
        filterButton = new JideButton("Filter zurücksetzen", Constants.FILTER_ICON);
        // The button stays hidden until showFilterButon is called and is hidden again by setTable
        // and resetFilter.
        filterButton.addActionListener(e -> resetFilter());
        filterButton.setVisible(false);

        chartToolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        chartToolPanel.setOpaque(false);
        categoryComboBox = new JComboBox<>();
        valueComboBox = new JComboBox<>();
        JideButton barButton = new JideButton("Balkendiagramm", Constants.BARCHART_ICON);
        barButton.addActionListener(e -> createChart("Balken"));
        JideButton lineButton = new JideButton("Liniendiagramm", Constants.LINECHART_ICON);
        lineButton.addActionListener(e -> createChart("Linie"));
        JideButton pieButton = new JideButton("Tortendiagramm", Constants.PIECHART_ICON);
        pieButton.addActionListener(e -> createChart("Torte"));
        JideButton reloadButton = new JideButton("Diagramme neu einfärben", Constants.RELOAD_CHART_ICON);
        chartToolPanel.add(new JLabel("Diagramm:"));
        chartToolPanel.add(valueComboBox);
        chartToolPanel.add(new JLabel("pro"));
        chartToolPanel.add(categoryComboBox);
        chartToolPanel.add(barButton);
        chartToolPanel.add(lineButton);
        chartToolPanel.add(pieButton);
        chartToolPanel.add(reloadButton);
        // Hidden until setTable finds at least one numeric and one non-numeric column.
        chartToolPanel.setVisible(false);

        toolPanel.add(busyLabel);
        toolPanel.add(filterButton);
        toolPanel.add(chartToolPanel);
        northPanel.add(toolPanel, BorderLayout.CENTER);
        add(northPanel, BorderLayout.NORTH);

        tableScrollPane = new JScrollPane();
        tableScrollPane.getViewport().setBackground(Color.WHITE);
        chartPanel = new ChartPanel(evaClient, evaConnector);
        // Attached here because chartPanel does not exist until the line above.
        reloadButton.addActionListener(e -> chartPanel.refreshCharts());
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScrollPane, new JScrollPane(chartPanel));
        // The table gets 70 percent of any extra height and the charts get the rest.
        splitPane.setResizeWeight(0.7);
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Lädt die Statistik des Typs für die Daten im Hintergrund und zeigt sie an. Mehrere Daten
     * ergeben einen Vergleich; Zeitraum und Vergleichsmodus stehen schon fest, bevor die Tabelle
     * gebaut wird, denn die Tabellen lesen beide beim Aufbau.
     */
    public void showStatistic(String type, String titleText, String timePeriod, String[] dates) {
        // A still-running load is cancelled so that only one worker feeds the table.
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }
        this.type = type;
        this.titleText = titleText;
        this.timePeriod = timePeriod;
        // dates must be assigned before the worker is built, because isCompareMode reads this
        // field.
        this.dates = dates;
        titleLabel.setText(titleText);
        worker = new ShowStatisticWorker(type, isCompareMode(), timePeriod, dates);
        // Captured so each listener can tell whether its worker is still the latest one.
        final ShowStatisticWorker current = worker;
        worker.addPropertyChangeListener(e -> {
            switch (e.getPropertyName()) {
                case "PROGRESS":
                    busyLabel.setVisible(true);
                    busyLabel.setBusy(true);
                    break;
                case "RESULT":
                    stopBusy();
                    // A result from a worker that a later call has replaced is dropped, so a slow
                    // old load cannot overwrite the newer table.
                    if (current == worker) {
                        setTable((AggregateTable) e.getNewValue());
                    }
                    break;
                case "ERROR":
                    stopBusy();
                    // The dialog text is the worker's error value; this case runs even for a
                    // worker that has already been replaced.
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), evaClient.getMainFrame().getLocation(), 0,
                            "Statistik ausgeben", "Fehler", e.getNewValue().toString());
                    break;
                case "CANCELED":
                    stopBusy();
                    break;
            }
        });
        worker.execute();
    }

    private void stopBusy() {
        busyLabel.setBusy(false);
        busyLabel.setVisible(false);
    }

    private void setTable(AggregateTable newTable) {
        table = newTable;
        // Charts from the previous table are removed first, since they describe data that is no
        // longer shown.
        chartPanel.removeAllCharts();
        hideFilterButon();
        tableScrollPane.setViewportView(table);
        categoryComboBox.removeAllItems();
        valueComboBox.removeAllItems();
        if (table != null) {
            TableModel source = table.getAggregateTableModel().getActualModel();
            // Splits the columns of the underlying model: numeric column classes become chart
            // values and every other column becomes a category.
            for (int c = 0; c < source.getColumnCount(); c++) {
                if (Number.class.isAssignableFrom(source.getColumnClass(c))) {
                    valueComboBox.addItem(source.getColumnName(c));
                } else {
                    categoryComboBox.addItem(source.getColumnName(c));
                }
            }
            // Vorauswahl: die erste Gruppierungsspalte, die kein Zeitraum ist
            for (String name : table.getAggregateTableModel().getAggregatedColumnNames()) {
                if (!name.equals("Zeitraum") && !name.equals("Quartal")) {
                    categoryComboBox.setSelectedItem(name);
                    break;
                }
            }
            // Charting needs both a value and a category, so one empty list hides the whole tool
            // bar.
            chartToolPanel.setVisible(valueComboBox.getItemCount() > 0 && categoryComboBox.getItemCount() > 0);
            // With the general parameter SHOWDIAG set to J, a bar chart is drawn at once.
            if ("J".equals(Statistik.generalParams.get("SHOWDIAG")) && chartToolPanel.isVisible()) {
                createChart("Balken");
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Erstellt ein Diagramm aus den gefilterten Zeilen der Tabelle: der gewählte Wert wird je
     * Kategorie summiert, im Vergleichsmodus beim Liniendiagramm eine Linie je Zeitraum.
     * Summen- und Storno-Zeilen der Leistungs-Statistik zählen nicht mit.
     */
    private void createChart(String art) {
        if (table == null || categoryComboBox.getSelectedItem() == null || valueComboBox.getSelectedItem() == null) {
            return;
        }
        String category = categoryComboBox.getSelectedItem().toString();
        String value = valueComboBox.getSelectedItem().toString();
        // Separate series are requested only for a line chart in compare mode; bars and pies
        // always get a single series named Summe.
        Map<String, Map<String, Double>> sums = chartData(table.getAggregateTableModel().getActualModel(), category, value,
                "Linie".equals(art) && isCompareMode());
        List<String> categories = new ArrayList<>();
        // Collects the categories of all series in order of first appearance, so every series is
        // drawn against the same axis.
        sums.values().forEach(m -> m.keySet().stream().filter(k -> !categories.contains(k)).forEach(categories::add));
        if (categories.isEmpty()) {
            // No usable rows, so no chart is drawn.
            return;
        }
        String[] categoryArray = categories.toArray(new String[0]);
        if ("Linie".equals(art)) {
            ArrayList<ArrayList<Double>> points = new ArrayList<>();
            for (Map<String, Double> line : sums.values()) {
                ArrayList<Double> linePoints = new ArrayList<>();
                // A category missing from one period is plotted as 0.0. For example, {Q1:{A:5},
                // Q2:{B:1}} gives the lines [5, 0] and [0, 1] over the categories A, B.
                categories.forEach(k -> linePoints.add(line.getOrDefault(k, 0.0)));
                points.add(linePoints);
            }
            chartPanel.createLineChart(points, null, sums.keySet().toArray(new String[0]), categoryArray, category, value);
        } else {
            ArrayList<Double> points = new ArrayList<>();
            // Holds exactly one series here, because chartData was asked for none per period, and
            // it is not empty because categories is not empty.
            Map<String, Double> all = sums.values().iterator().next();
            categories.forEach(k -> points.add(all.get(k)));
            if ("Balken".equals(art)) {
                chartPanel.createBarChart(points, null, categoryArray, category, value);
            } else {
                chartPanel.createPieChart(points, null, categoryArray, category, value);
            }
        }
        chartPanel.revalidate();
        chartPanel.repaint();
    }

    /**
     * Summiert die Spalte value je Wert der Spalte category, getrennt je Zeitraum (erste Spalte im
     * Vergleichsmodus) oder in einer Reihe "Summe". Die Reihen und Kategorien behalten die
     * Reihenfolge ihres ersten Auftretens.
     */
    public static Map<String, Map<String, Double>> chartData(TableModel model, String category, String value, boolean perPeriod) {
        // Columns are found by exact header name, and a missing Ziffer column just turns that
        // extra check off.
        int categoryColumn = findColumn(model, category);
        int valueColumn = findColumn(model, value);
        int zifferColumn = findColumn(model, "Ziffer");
        Map<String, Map<String, Double>> sums = new LinkedHashMap<>();
        // An unknown category or value column yields an empty map, which createChart treats as
        // nothing to draw.
        if (categoryColumn < 0 || valueColumn < 0) {
            return sums;
        }
        for (int row = 0; row < model.getRowCount(); row++) {
            Object key = model.getValueAt(row, categoryColumn);
            Object number = model.getValueAt(row, valueColumn);
            String label = key == null ? "" : chartLabel(key.toString());
            // Skips rows whose value is not a Number and summary or Storno rows, recognized either
            // by the category label or by the Ziffer column.
            if (!(number instanceof Number) || isSummaryLabel(label)
                    || zifferColumn >= 0 && isSummaryLabel(chartLabel(String.valueOf(model.getValueAt(row, zifferColumn))))) {
                continue;
            }
            // In per-period mode the first column names the series. For example, rows (Q1, A, 2),
            // (Q1, A, 3) and (Q2, B, 1) give {Q1:{A:5}, Q2:{B:1}}, and otherwise {Summe:{A:5,
            // B:1}}.
            String series = perPeriod ? String.valueOf(model.getValueAt(row, 0)) : "Summe";
            sums.computeIfAbsent(series, s -> new LinkedHashMap<>()).merge(label, ((Number) number).doubleValue(), Double::sum);
        }
        return sums;
    }

    /**
     * Returns the first column whose name matches exactly, or -1.
     */
    private static int findColumn(TableModel model, String name) {
        for (int c = 0; c < model.getColumnCount(); c++) {
            if (model.getColumnName(c).equals(name)) {
                return c;
            }
        }
        return -1;
    }

    /** Die erste Zeile eines HTML-Zellwerts ohne Tags, z. B. "<html>AKZ: 1 <br>Dr. A</html>" -> "AKZ: 1". */
    static String chartLabel(String text) {
        // Text without a br tag is kept whole, with its tags removed and its surrounding spaces
        // trimmed.
        return text.split("<br>")[0].replaceAll("<[^>]*>", "").trim();
    }

    private static boolean isSummaryLabel(String label) {
        // The total lines are matched by prefix and the two Storno markers only by exact equality.
        return label.startsWith("Fälle gesamt") || label.startsWith("Anzahl unterschiedlicher")
                || label.equals(Constants.STORNO_ZEILE_AKZ_MARKER) || label.equals(Constants.STORNO_ZEILE_ARZT_MARKER)
                || label.startsWith("Ziffern gesamt");
    }

    private void resetFilter() {
        // Filters can only be cleared when the header is a JIDE auto-filter header; the button is
        // hidden in either case.
        if (table != null && table.getTableHeader() instanceof AutoFilterTableHeader header) {
            header.clearFilters();
        }
        hideFilterButon();
    }

    public void showFilterButon() {
        filterButton.setVisible(true);
    }

    public void hideFilterButon() {
        filterButton.setVisible(false);
    }

    public String getTimePeriod() {
        return timePeriod;
    }

    public boolean isCompareMode() {
        // More than one date means a comparison of periods.
        return dates.length > 1;
    }

    /** Zeigt die aktuelle Statistik nach geänderten Einstellungen neu an. */
    public void refreshPanel() {
        // Does nothing until a statistic has been shown once.
        if (!type.isEmpty()) {
            showStatistic(type, titleText, timePeriod, dates);
        }
    }

    /**
     * Erstellt beim Start die Leistungs-Statistik der laufenden Periode der Default-Statistik
     * (Parameter DEF: T, M, Q oder J; ohne Angabe der Tag) und gibt sie aus.
     */
    public void createOnStart() {
        // A missing DEF parameter means T, and any value other than M, Q or J also falls back to
        // the day.
        String def = Statistik.lsParams.get("DEF") != null ? Statistik.lsParams.get("DEF") : "T";
        String period;
        switch (def) {
            case "M": period = "Monat"; break;
            case "Q": period = "Quartal"; break;
            case "J": period = "Jahr"; break;
            default: period = "Tag"; break;
        }
        String date = currentDateKey(period, LocalDate.now());
        CreateStatisticWorker createWorker = new CreateStatisticWorker("Leistungs-Statistik", period, date);
        createWorker.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("PROGRESS")) {
                busyLabel.setVisible(true);
                busyLabel.setBusy(true);
            } else if (e.getPropertyName().equals("RESULT")) {
                stopBusy();
                // The table is shown only when the result value is exactly the string 11; any
                // other result just stops the busy label.
                if ("11".equals(e.getNewValue())) {
                    // The statistic just created is shown for a single date, so it never opens in
                    // compare mode.
                    showStatistic("Leistungs-Statistik", "Leistungs-Statistik " + period + ": "
                            + Misc.getFormattedDateforView("Leistungs-Statistik", date, period), period, new String[]{date});
                }
            } else if (e.getPropertyName().equals("ERROR")) {
                stopBusy();
            }
        });
        createWorker.execute();
    }

    /** Schlüssel der laufenden Periode wie CreateStatisticDialog ihn bildet: yyyyMMdd, yyyyMM, yyyyQ oder yyyy. */
    public static String currentDateKey(String period, LocalDate day) {
        switch (period) {
            case "Monat":
                return day.format(DateTimeFormatter.ofPattern("yyyyMM"));
            case "Quartal":
                // The quarter is derived from the month: May gives (5 - 1) / 3 + 1 = 2, and
                // December gives 4, appended right after the year.
                return day.getYear() + "" + ((day.getMonthValue() - 1) / 3 + 1);
            case "Jahr":
                return String.valueOf(day.getYear());
            default:
                // Every period other than Monat, Quartal and Jahr uses the full day.
                return day.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }
    }
}
