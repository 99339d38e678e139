/*
 * Builds a pie chart of recall entry counts per due period, read as four whole numbers from
 * DBHandler when the chart is constructed. The constructor fills the colour list, loads the
 * counts, builds categories and points in initChart, then attaches the model and renderer in
 * createChart. Each of these steps reads fields set by the one before it. Hovering a segment sets
 * a tooltip with its period and count. Selecting a segment opens a popup with the period, the
 * count and its share of the total, which calculatePercentage works out against a sum cached on
 * first use.
 */
package de.dalredor.EVAClient.module.recall.gui.charts;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.ChartType;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.DefaultPieSegmentRenderer;
import com.jidesoft.chart.render.Pie3DRenderer;
import com.jidesoft.chart.render.PieSegmentRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.range.CategoryRange;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PieChart extends Chart {

	private DefaultChartModel chartModel;
	private boolean mode3D;
	private final ArrayList<Color> chartColorList;
	private CategoryRange<String> categoryRange;
	private ArrayList<Double> pointsYValues;
	/**
	 * Total of all point values used by calculatePercentage; 0.0 means it has not been computed
	 * yet.
	 */
	private double sum;
	/**
	 * Maps each category to the count loaded from the database, and initChart takes each point's Y
	 * value from it.
	 */
	private HashMap<ChartCategory<String>, Integer> map = new HashMap<ChartCategory<String>, Integer>();;

	/**
	 * Counts default to 0 and keep that value when the database returns an empty string.
	 */
	private int value = 0;
	private int vtoday = 0;
	private int month = 0;
	private int week = 0;

	public PieChart() {
		super();

		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));// top, left, bottom, right
		this.setBackground(Color.white);
		this.setFont(Constants.FONT_20);
		this.setMinimumSize(new Dimension((int) (250F * Recall.skalierung), (int) (250F * Recall.skalierung)));
		this.setPreferredSize(new Dimension((int) (450F * Recall.skalierung), (int) (350F * Recall.skalierung)));
		this.setLayout(new BorderLayout());
		this.setRolloverEnabled(true);
		this.setLazyRenderingThreshold(100);
		this.chartColorList = new ArrayList<Color>();
		this.sum = 0.0;
		this.pointsYValues = new ArrayList<Double>();

		fillColorList();

		// These loaders must run before initChart, which copies the counts into map when it builds
		// the points.
		getUbr();
		getHut();
		getMon();
		getWk();

		initChart();
		// Must be set before createChart, which reads mode3D once to choose the renderer; calling
		// setMode3D later does not change the renderer unless createChart runs again.
		setMode3D(true);

		createChart();

		this.setChartBackground(Color.WHITE);
	}

	/*
	 * Initialisiert das ChartModel und setzt die Eigenschaften für jedes Segment.
	 */
	private void initChart() {

		ChartCategory<String> overdated = new ChartCategory<String>("Überfällig");
		ChartCategory<String> today = new ChartCategory<String>("Fällig heute");
		ChartCategory<String> nextweek = new ChartCategory<String>("Fällig diese Woche");
		ChartCategory<String> inMonth = new ChartCategory<String>("Fällig diesen Monat");
		categoryRange = new CategoryRange<String>();
		categoryRange.add(overdated).add(today).add(nextweek).add(inMonth);

		chartModel = new DefaultChartModel("Model");

		map.put(overdated, value);
		map.put(today, vtoday);
		map.put(nextweek, week);
		map.put(inMonth, month);
		

		// Points are added only for category positions 1 to size-1, so point index k belongs to
		// category position k+1; the selection listener in createChart relies on this offset.
		for (int i = 1; i < categoryRange.size(); i++) {
			// Each highlight is styled with the colour at the same position i, which showPopup
			// reuses so the popup matches the segment.
			Highlight highlight = new Highlight("Highlight" + i);
			// Punkt aus Kategorie (X) und zugehörigem Wert aus der Map (Y)
			ChartPoint chartPoint = new ChartPoint(categoryRange.getCategory(i), map.get(categoryRange.getCategory(i)),
					highlight);

			chartModel.addPoint(chartPoint);
			//color anpassung
			setHighlightStyle(highlight, barStyle(chartColorList.get(i)));
		}

		PropertyChangeListener toolTips = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Reacts only to changes of the focused point and ignores every other property
				// change.
				if ("ChartFocusPoint".equals(evt.getPropertyName())) {
					Chartable p = getCurrentChartPoint(); // Current Point under the Cursor
					if (p == null) {
						setToolTipText(null);
					} else {
						// Math.round gives a long and the division by the int 100 truncates, so
						// 7.0 becomes 700 and then 7, and the count always appears as a whole
						// number.
						String text = "Zeitraum = " + ((ChartCategory) p.getX()).getName() + "; "
								+ "Einträge = " + (Math.round(p.getY().position() * 100) / 100);
						setToolTipText(text);
					}
				}
			}
		};
		this.addPropertyChangeListener(toolTips);
	}

	public void createChart() {

		this.addModel(chartModel); // Add Chart Model to PieChart
		setChartType(ChartType.PIE);
		setOpaque(true);

		if (mode3D) {
			PieSegmentRenderer aPie3dSegmentRenderer = new Pie3DRenderer();
			setPieSegmentRenderer(aPie3dSegmentRenderer);
		} else {
			// 2D Diagramm
			PieSegmentRenderer defaultPieSegmentRenderer = new DefaultPieSegmentRenderer();
			setPieSegmentRenderer(defaultPieSegmentRenderer);
		}

		setSelectionEnabled(true);

		ListSelectionModel lsm = getSelectionsForModel(chartModel);
		lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		lsm.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {

				// Skips events while the selection is still adjusting and skips a cleared
				// selection, where the minimum index is -1.
				if (lsm.getMinSelectionIndex() >= 0 && !e.getValueIsAdjusting()) {

					int index = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
					// Adds 1 to map the point index back to its category position, because
					// initChart starts adding points at position 1.
					String categoryName = categoryRange.getCategory(index + 1).getName();
					int value = (int) (Math.round(chartModel.getPoint(index).getY().position() * 100) / 100);
					String percentage = "" + calculatePercentage(value) + "%";
					String text = "";
					text = categoryName + "  " + value + " Einträge  (" + percentage + ")";
					// Passes index + 1 so the popup background takes the same colour list entry as
					// the selected segment's highlight.
					showPopup(text, index + 1);

				}
			}
		});

		setSelectionShowsExplodedSegments(true);
	}

	/*
	 * Fills the color list with random colors.
	 */
	private void fillColorList() {
		// Fills 9999 random RGB colours in the range 0 to 0xFFFFFF, so segment colours change on
		// every construction; only the first few entries are ever read.
		for (int i = 0; i < 9999; i++) {
			chartColorList.add(new Color(0 + (int) (Math.random() * 0x1000000)));
		}
	}

	/**
	 * Creates a ChartStyle for bars with a passed in single color.
	 */
	private ChartStyle barStyle(Paint fill) {
		ChartStyle style = new ChartStyle();
		style.setBarsVisible(true);
		style.setBarPaint(fill);
		return style;
	}

	public boolean isMode3D() {
		return mode3D;
	}

	public void setMode3D(boolean mode3D) {
		this.mode3D = mode3D;
	}

	/**
	 * Returns part as a percentage of the total of all points, rounded to two decimals.
	 */
	public double calculatePercentage(double part) {

		// The sum is built from the model's points only while it is still 0.0; once it is
		// positive, later changes to the model are not reflected.
		if(sum <= 0.0) {
			for (int i = 0; i < getModel().getPointCount(); i++) {
				sum += getModel().getPoint(i).getY().position();
			}
		}
		
		// With part 5 and a sum of 20, 5 / 20 * 100 * 100 = 2500, which rounds to 2500 and divides
		// to 25.0.
		double percentage = Math.round(part / sum * 100 * 100) / 100.0;
		
		return percentage;
	}

	public void showPopup(String text, int index) {

		// A new popup is created on every selection.
		JidePopup popup = new JidePopup();
		popup.setPopupBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
		
		JLabel label = new JLabel(text);
		label.setForeground(Color.WHITE);
		label.setFont(Constants.FONT_18);
		
		JPanel labelPanel = new JPanel();
		labelPanel.setBackground(chartColorList.get(index));
		labelPanel.add(label);

		popup.add(labelPanel, BorderLayout.CENTER);
		popup.showPopup(5, this);
	}

	/**
	 * get the ubr sum from DB
	 */
	private void getUbr() {

		String ubrData = DBHandler.getUbrData();

		// An empty string leaves the count at 0, and non-numeric text makes Integer.valueOf throw
		// NumberFormatException out of the constructor.
		if (ubrData.length() > 0) {
			this.value = Integer.valueOf(ubrData);
		}

	}

	/**
	 * get the ht sum from DB
	 */
	private void getHut() {

		String htData = DBHandler.getHutData();

		if (htData.length() > 0) {
			this.vtoday = Integer.valueOf(htData);
		}

	}

	/**
	 * get the mon sum from DB
	 */
	private void getMon() {
		
		String mnData = DBHandler.getMonData();
		
		if(mnData.length()>0) {
			this.month = Integer.valueOf(mnData);
		}

	}
	
	
	/**
	 * get the wk sum from DB
	 */
	private void getWk() {
		
		String wkData = DBHandler.getWkData();
		
		if(wkData.length()>0) {
			this.week = Integer.valueOf(wkData);
		}

	}

}
