/*
 * Builds the recall overview screen: a title row with a toggle button, a centre area holding a bar
 * chart, a ChartOptionsPane and a legend, and a RecallTerminPanel, stacked in a vertical
 * JideSplitPane. Chart settings are read once from ChartOptionsHandler into a ChartOptionData
 * before the chart exists, and both BarChart and Legend are built from that object. applyFilters
 * swaps in a fresh chart and legend built from the same ChartOptionData. ChartOptionsPane is
 * handed this panel, which gives it access to applyFilters and getChartOptionData. The toggle
 * button hides or shows the centre area through actionPerformed.
 */
package de.dalredor.EVAClient.module.recall.panels;

import com.jidesoft.chart.Legend;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;

import de.dalredor.EVAClient.module.recall.gui.charts.BarChart;
import de.dalredor.EVAClient.module.recall.options.ChartOptionsPane;
import de.dalredor.EVAClient.module.recall.persistence.ChartOptionsHandler;
import de.dalredor.EVAClient.module.recall.util.ChartOptionData;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.ZeitraumFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class ChartPanel extends JPanel implements ActionListener {

	/**
	 * Static, so every ChartPanel shares them and each new instance overwrites them in
	 * initComponents; other classes can reach these panes without a reference to the panel.
	 */
	public static JPanel topPanel;
	public static JPanel bottomPanel;
	public static JPanel centerPanel;
	public static JideSplitPane mainPanel;

	private JLabel titelLabel;
	private ArrayList<Color> chartColorList;

	private int charIndex = 0;

	private JideButton showChartsButton;

	/**
	 * Pads the title label by 10 pixels above and below and 60 pixels left and right.
	 */
	public static final Border PEMPTYBORDER = BorderFactory.createEmptyBorder(
			10, 60, 10, 60);
	private boolean showCharts = true;

	private BarChart barChart;

	private ChartOptionData chartOptionData;
	private Legend legend;

	public ChartPanel() {
		setLayout(new BorderLayout());
		chartColorList = new ArrayList<Color>();
		setBackground(Color.WHITE);
		initComponents();
	}

	/**
	 * initDataObject must run before the BarChart and createLegend calls, since both read
	 * chartOptionData. The legend must come after barChart because it is bound to that chart.
	 */
	public void initComponents() {

		showChartsButton = createControlBarButton(
				"Diagramme ein-/ausblenden", Constants.SHOWCHART_ICON,
				KeyEvent.VK_I);
		showChartsButton.setToolTipText("Blendet den Diagrammbereich aus bzw. ein");
		mainPanel = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);

		topPanel = new JPanel(new BorderLayout());
		topPanel.setBackground(Color.WHITE);

		centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBackground(Color.WHITE);

		bottomPanel = new JPanel(new MigLayout());
		bottomPanel.setBackground(Color.WHITE);
		bottomPanel.setBorder(Constants.EMPTYBORDER3);

		titelLabel = new JLabel("Recall - Übersicht");
		titelLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titelLabel.setBorder(PEMPTYBORDER);
		titelLabel.setFont(Constants.FONT_18);
		titelLabel.setForeground(Constants.EBACKGROUND2);
		topPanel.add(titelLabel, BorderLayout.CENTER);
		topPanel.add(showChartsButton, BorderLayout.EAST);

		initDataObject();

		barChart = new BarChart(chartOptionData);
		centerPanel.add(barChart, BorderLayout.CENTER);

		centerPanel.add(new ChartOptionsPane(this), BorderLayout.EAST);
		centerPanel.add(createLegend(), BorderLayout.SOUTH);

		mainPanel.add(topPanel, BorderLayout.NORTH);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(new RecallTerminPanel(),
				BorderLayout.AFTER_LAST_LINE);

		add(mainPanel, BorderLayout.CENTER);
		setVisible(true);
	}

	private JideButton createControlBarButton(String name, Icon icon, int mKey) {
		JideButton button = new JideButton(name, icon);
		button.setMnemonic(mKey);
		button.addActionListener(this);
		button.setButtonStyle(JideButton.TOOLBOX_STYLE);
		button.setOpaque(true);
		return button;
	}

	private void initDataObject() {
		// ChartOptions Daten...
		ZeitraumFilter[] zeitraumFilters = ChartOptionsHandler
				.getZeitraumEinstellungen();
		String[] recallartenFilters = ChartOptionsHandler
				.getRecallartenEinstellungen();
		TreeMap<String, Boolean> uiEinstellungen = ChartOptionsHandler
				.getUIEinstellungen();
		// Indices 0 to 2 of the UI option keys select the 3D, grouped and expanded flags. Each key
		// must be present in the map, since unboxing a missing entry throws NullPointerException.
		boolean is3D = uiEinstellungen.get(ChartOptionData.getUIOptions()[0]);
		boolean diagramGrouped = uiEinstellungen.get(ChartOptionData
				.getUIOptions()[1]);
		boolean ausgeklappt = uiEinstellungen.get(ChartOptionData
				.getUIOptions()[2]);
		chartOptionData = new ChartOptionData(zeitraumFilters, is3D,
				diagramGrouped, recallartenFilters, ausgeklappt);
	}

	/**
	 * Keeps the legend in a field so applyFilters can remove it later; the number of recall types
	 * sets its entry count.
	 */
	private Legend createLegend() {
		legend = new Legend(barChart,
				chartOptionData.getRecallarten().length);
		legend.setBackground(Color.WHITE);
		legend.setBorder(BorderFactory.createEmptyBorder(1, 10, 15, 0));
		return legend;
	}

	/**
	 * Removing the old chart and legend first leaves a single child in each BorderLayout slot.
	 * revalidate lays out the new pair before repaint draws them.
	 */
	public void applyFilters() {
		centerPanel.remove(barChart);
		centerPanel.remove(legend);
		barChart = new BarChart(chartOptionData);
		centerPanel.add(barChart, BorderLayout.CENTER);
		centerPanel.add(createLegend(), BorderLayout.SOUTH);
		revalidate();
		repaint();
	}

	public ChartOptionData getChartOptionData() {
		return chartOptionData;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == showChartsButton) {
			if (showCharts) {
				centerPanel.setVisible(false);
				showCharts = false;
			} else {
				centerPanel.setVisible(true);
				showCharts = true;
			}
			mainPanel.revalidate();
			mainPanel.repaint();
		}
	}
}
