/*
 * Builds a two-segment pie chart of sent SMS against SMS still available. The constructor reads
 * the total from DBHandler and the sent count from a MUMPS command run through
 * Recall.evaConnector, then derives the remainder from both. It then creates one point per
 * category in initChart and attaches the model and renderer in createChart. Selecting a segment
 * opens a popup with the category, the count and its percentage of the total, coloured like that
 * segment.
 */
package de.dalredor.EVAClient.module.recall.gui.charts;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.ChartType;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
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
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("deprecation")
public class SMSPieChart extends Chart {

	private DefaultChartModel chartModel;

	private boolean mode3D;
	private final ArrayList<Color> chartColorList;
	private CategoryRange<String> categoryRange;
	private ArrayList<Double> pointsYValues;

	/**
	 * Cached total of all point values, used by calculatePercentage().
	 */
	double sum = 0.0;

	/**
	 * allval is the total, usedval is the sent count and restval is their difference; each stays 0
	 * when its source yields nothing.
	 */
	int allval = 0;
	int usedval = 0;
	int restval = 0;

	public SMSPieChart() {
		super();

		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));// top, left, bottom, right
		this.setBackground(Color.white);
		this.setFont(Constants.FONT_20);
		this.setMinimumSize(new Dimension((int) (250F * Recall.skalierung), (int) (250F * Recall.skalierung)));
		this.setPreferredSize(new Dimension((int) (400F * Recall.skalierung), (int) (320F * Recall.skalierung)));
		this.setLayout(new BorderLayout());
		this.setRolloverEnabled(true);
		this.setLazyRenderingThreshold(100);
		this.chartColorList = new ArrayList<Color>();
		this.pointsYValues = new ArrayList<Double>();

		fillColorList();

		// This order is required because getRestSum subtracts usedval from allval, so both must be
		// loaded before it runs.
		getSmsSum();
		getUsedSUM();
		getRestSum();

		initChart();
		setMode3D(true);

		createChart();

		this.setChartBackground(Color.WHITE);
	}

	/*
	 * Initialisiert das ChartModel und setzt die Eigenschaften für jedes Segment.
	 */
	private void initChart() {
		ChartCategory<String> usedSMS = new ChartCategory<String>("Versendete SMS");
		ChartCategory<String> restSMS = new ChartCategory<String>("Verfügbare SMS");

		this.categoryRange = new CategoryRange<String>();
		this.categoryRange.add(usedSMS).add(restSMS);

		this.chartModel = new DefaultChartModel("Model");

		
			// Point 0 is the sent count, styled with colour 0, and point 1 is the remainder,
			// styled with colour 1; the point index equals the colour index.
			Highlight usedHighlight = new Highlight("Highlight" + 1);
			// Punkt aus Kategorie (X) und Anzahl versendeter SMS (Y)
			ChartPoint usedChartPoint = new ChartPoint(usedSMS, usedval,
					usedHighlight);

			this.chartModel.addPoint(usedChartPoint);

			//color anpassung
			setHighlightStyle(usedHighlight, barStyle(chartColorList.get(0)));
			
			
			Highlight restHighlight = new Highlight("Highlight" + 2);
			// Punkt aus Kategorie (X) und Anzahl verfügbarer SMS (Y)
			ChartPoint restChartPoint = new ChartPoint(restSMS, restval,
					restHighlight);

			this.chartModel.addPoint(restChartPoint);

			//color anpassung
			setHighlightStyle(restHighlight, barStyle(chartColorList.get(1)));
			
			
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

				// Skips adjusting events and a cleared selection, where the minimum index is -1.
				if (lsm.getMinSelectionIndex() >= 0 && !e.getValueIsAdjusting()) {

					int index = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
					String categoryName = categoryRange.getCategory(index + 1).getName();

					
					// The long result divided by the int 100 truncates, so the count is always
					// shown as a whole number.
					int value = (int) (  Math.round( chartModel.getPoint(index).getY().position()*100) /100  ) ;
					
					String percentage = "" + calculatePercentage(value) + "%";
					String text = "";
					text = categoryName  + ": " + value + " (" + percentage + ")";
					// Passes the point index unchanged, because here it matches the colour list
					// index used for the segment's highlight.
					showPopup(text, index);				
				}
			}
		});

		/**
		 * Shows the selected segment exploded.
		 */
		setSelectionShowsExplodedSegments(true);

	}

	/*
	 * Fills the color list with the segment colors.
	 */
	private void fillColorList() {

		// Red is taken for sent SMS (point 0) and green for available SMS (point 1).
		chartColorList.add(Color.RED);
		chartColorList.add(Color.GREEN);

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

	public double calculatePercentage(double part) {

		// The total is computed lazily on the first call and then cached. For example, used 40 and
		// rest 60 give a sum of 100, so a part of 40 yields 40 * 100 * 100 / 100 = 4000, which
		// becomes 40.0.
		if(sum <= 0.0) {
			for (int i = 0; i < getModel().getPointCount(); i++) {
				sum += getModel().getPoint(i).getY().position();
			}
		}
		
		double percentage = Math.round(part / sum * 100 * 100) / 100.0;
		
		return percentage;
	}

	public void showPopup(String text, int index) {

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
	 * get the SMS sum from DB
	 */
	private void getSmsSum() {		

		// Splits on the literal "$?" because both characters are regex metacharacters and must be
		// escaped, and only the first field is used. An empty reply splits into one empty element,
		// so the check below leaves allval at 0.
		String[] smsData = DBHandler.getSMSDate().split("\\$\\?");
		
		if(!smsData[0].equals("")) {
			this.allval = Integer.valueOf(smsData[0]);
		}

	}

	private void getRestSum() {
		
		this.restval = this.allval - this.usedval;
	}
	
	private void getUsedSUM() {
		String val = "";
		// $G yields an empty string when the global is undefined, so val stays empty and usedval
		// stays 0.
		String cmd = "W $G(^RECALL(\"SMS\"))";

		try {
			val = Recall.evaConnector.executeCommand(Recall.uci, cmd);
		} catch (RemoteException | MumpsExecuteException ex) {
			// The failure is only logged; val remains "" and usedval keeps its default of 0.
			Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);

		}

		
		if(!val.isEmpty()) {
			// Non-numeric output makes Integer.valueOf throw NumberFormatException out of the
			// constructor.
			this.usedval = Integer.valueOf(val);
		}
	}
	
	
	

}
