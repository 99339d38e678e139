/*
 * Draws a bar chart of recall entries per recall type over the time ranges selected in
 * ChartOptionData. The constructor first gives every known recall type a colour. It then queries
 * DBHandler per type and period into one count map per period, builds a model and style per
 * selected type, and fills each model with one point per selected range. Finally it registers the
 * models with the chosen 2D or 3D and grouped rendering. Colours must exist before styles are
 * made, and the count maps must be filled before fillChart reads them. Clicking a bar opens a
 * popup naming its type, range and count, and hovering shows a tooltip.
 */
package de.dalredor.EVAClient.module.recall.gui.charts;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.DefaultAutoRanger;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.event.MouseWheelZoomer;
import com.jidesoft.chart.event.ZoomLocation;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.render.Axis3DRenderer;
import com.jidesoft.chart.render.Bar3DRenderer;
import com.jidesoft.chart.render.DefaultBarRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.range.CategoryRange;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.ChartOptionData;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAClient.module.recall.util.ZeitraumFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

public class BarChart extends Chart{
	
	/**
	 * mode3D and diagramGrouped are assigned after initChart but before createChart, the only
	 * method that reads them.
	 */
	private final boolean mode3D;
	private final boolean diagramGrouped;
	/**
	 * Maps each recall type to its colour, built from all types in the database rather than only
	 * the selected ones, so a type keeps the same colour whatever is selected.
	 */
	private final TreeMap<String, Color> chartColorMap;
	/**
	 * Set by createCategories; both the x axis and the selection popup read it.
	 */
	private CategoryRange<String> categoryRange;
	private final ChartOptionData chartOptionData;
	
	/**
	 * Each count map holds recall type to entry count; a type with no data has no key and is
	 * charted as 0.
	 */
	private TreeMap<String, Integer> pastCountMap;
	private TreeMap<String, Integer> todayCountMap;
	private TreeMap<String, Integer> monthCountMap;
	private TreeMap<String, Integer> weekCountMap;
	private TreeMap<String, Integer> quarterCountMap;
	private TreeMap<String, Integer> thisYearCountMap;
	private TreeMap<String, Integer> nextYearCountMap;
	private TreeMap<String, ChartStyle> chartStyleMap;
	private TreeMap<String, DefaultChartModel> chartModelMap;

	
	public BarChart(ChartOptionData chartOptionData) {
		super();

		this.chartOptionData = chartOptionData;
		
		setTitle("Recall - Termin Statistik");
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
		setBackground(Color.WHITE);
		setFont(Constants.FONT_20);
		setMinimumSize(new Dimension((int)(250*Recall.skalierung), (int)(250*Recall.skalierung)));
		setPreferredSize(new Dimension((int)(450*Recall.skalierung), (int)(350*Recall.skalierung)));
		setLayout(new BorderLayout());		
		setLazyRenderingThreshold(100);
		
		chartColorMap = new TreeMap<>();
		fillColorList();
		
		// The totals these methods return are not used; only the maps they fill matter.
		getPastCount();
		getTodayCount(); 
		getWeekCount();
		getMonthCount();
		getQuarterCount();
		getThisYearCount();
		getNextYearCount();
		
		initChart();
		
		mode3D = chartOptionData.isThreeDimensional();
		diagramGrouped = chartOptionData.isDiagramGrouped();
		
		createChart();
		setChartBackground(Color.WHITE);
	}
	
	private void initChart() {
		
		createChartModelsAndStyles();
		fillChart();			

		setXAxis(new CategoryAxis(categoryRange, "Zeitraum"));
		getYAxis().setLabel("Einträge");
		setAutoRanging(true);
		
		DefaultAutoRanger ranger = new DefaultAutoRanger(null, 0.0, null, null);
		setAutoRanger(ranger);
		
		MouseWheelZoomer zoomer = new MouseWheelZoomer(this, true, false);
		zoomer.setZoomLocation(ZoomLocation.MOUSE_CURSOR);
		zoomer.setMinYRangeSize(0);
		addMouseWheelListener(zoomer);
	
		addMousePanner(true, false);
		
		addPropertyChangeListener((PropertyChangeEvent evt) -> {
			if ("ChartFocusPoint".equals(evt.getPropertyName())) {
				Chartable point = getCurrentChartPoint();
				if (point == null) {
				    // no point under the cursor
				    setToolTipText(null);
				}
				else {
				    // Math.round returns a long, so dividing by 100 is integer division and the
				    // count shows as a whole number: 7.46 gives 746, then 7.
				    String text = "Zeitraum = " + ((ChartCategory) point.getX()).getName() + "; Einträge = " + Math.round(point.getY().position() * 100) / 100;
				    setToolTipText(text);
				}
			}
		});		
	}

	private void createChart() {
			
		// Both maps share the keys set in createChartModelsAndStyles, and the TreeMap adds the
		// models in alphabetical type order.
		for (Map.Entry<String, ChartStyle> entry : chartStyleMap.entrySet()) 
		{
			DefaultChartModel model = chartModelMap.get(entry.getKey());
			addModel(model, entry.getValue());
			setSelectionModel(model, entry.getValue());
		}
		
		setGridColor(new Color(150, 150, 150));
		
		// 3D OR 2D
		setBarGap(3);
		
		setVerticalGridLinesVisible(false);
		
		if (mode3D)
		{			 
			Bar3DRenderer renderer = new Bar3DRenderer();
			setBarRenderer(renderer);
			getXAxis().setAxisRenderer(new Axis3DRenderer());
			
		}
		else
		{
			// The cast relies on the chart's default bar renderer being a DefaultBarRenderer when
			// not in 3D mode.
			DefaultBarRenderer barRenderer = (DefaultBarRenderer) getBarRenderer();
			barRenderer.setAlwaysShowOutlines(true);
			barRenderer.setOutlineWidth(1.0f);
			barRenderer.setOutlineColor(Color.lightGray);
			setBarRenderer(barRenderer);
		}
		
		// GROUPED
		if (diagramGrouped)
		{
			setBarsGrouped(true);
			setBarGroupGap(30);
		}
		
	}

	private void setSelectionModel(DefaultChartModel model, ChartStyle style)
	{
		// SELECTION
		setSelectionShowsOutline(true);
		setSelectionEnabled(true);
		
		final ListSelectionModel lsm = getSelectionsForModel(model);
		
		// Single selection means one bar per model at a time; the listener ignores an empty
		// selection and in-progress adjustments.
		lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		lsm.addListSelectionListener((ListSelectionEvent e) -> {
			
			if (lsm.getMinSelectionIndex() >= 0 && !e.getValueIsAdjusting()) {
				
				int index = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
				// index is the selected point's position in the model, and the category is looked
				// up at index + 1, so the first bar (index 0) takes its name from getCategory(1).
				String fromCategory = categoryRange.getCategory(index + 1).getName();

				// Uses the same integer-division rounding as the tooltip.
				int value = (int) (Math.round(model.getPoint(index).getY().position() * 100) / 100);
			
				String text = model.getName() + " " + fromCategory + ":  " + value + " Einträge";
				showPopup(text, style.getBarColor());
			}
			
		});
		
	}
	
	private void createChartModelsAndStyles(){

		chartStyleMap = new TreeMap<>();
		chartModelMap = new TreeMap<>();
		
		// Creates one style and one model per selected recall type, keyed by type so createChart
		// can pair them.
		for (String s : chartOptionData.getRecallarten()) {

			ChartStyle recallartStyle = new ChartStyle(chartColorMap.get(s)).withBars();
			recallartStyle.setLinesVisible(false);
			chartStyleMap.put(s, recallartStyle);
				
			DefaultChartModel recallartModel = new DefaultChartModel(s);
			chartModelMap.put(s, recallartModel);
		}		
	}
	
	private void fillColorList() {
		
		TreeMap<String, TreeMap<String, Integer>> allRecallTypes = DBHandler.getAllKts();
		ArrayList<Color> tempColorList = new ArrayList<>();
		
		// With more than nine types, an extra dark colour goes first, giving eleven fixed colours;
		// any types beyond the list size get random colours. For example, 12 types use the 11
		// fixed ones plus 1 random, while 5 types use the first 5 of the 10 fixed ones.
		if (allRecallTypes.size() >9) {
			tempColorList.add(new Color(0,102,102));	
		}
		
		tempColorList.add(new Color(0,153,153));
		tempColorList.add(new Color(95,175,174));
		tempColorList.add(new Color(147,197,196));			
		tempColorList.add(new Color(194,219,218));
		tempColorList.add(new Color(230,230,230));
		tempColorList.add(new Color(241,198,198));
		tempColorList.add(new Color(236,156,157));
		tempColorList.add(new Color(226,112,118));
		tempColorList.add(new Color(222,66,91));
		tempColorList.add(new Color(173,31,54));
			
				while (allRecallTypes.size() > tempColorList.size()) {					
					tempColorList.add(new Color((int)(Math.random() * 0x1000000)) );
				}	
		
		int i=0;
		// Colours follow the TreeMap's sorted key order, so index i is the type's rank in
		// alphabetical order.
		for (Map.Entry<String, TreeMap<String, Integer>> entry : allRecallTypes.entrySet()) {
			chartColorMap.put(entry.getKey(), tempColorList.get(i));
			i++;
		}		
	}
	
	private void fillChart() {
		
		ZeitraumFilter[] zeitraumFilters = chartOptionData.getZeitraumFilters();
		TreeMap<String, ChartCategory> categories = createCategories();
		
		for (Map.Entry<String, DefaultChartModel> entry : chartModelMap.entrySet()) {
			
			String key = entry.getKey();		
			DefaultChartModel model = entry.getValue();
			
			// Points are added in filter order, which matches the order in which createCategories
			// added the categories to the range.
			for (ZeitraumFilter filter : zeitraumFilters) {
				
				ChartCategory category = categories.get(filter.getLabel());
					
				switch (filter) {
				
        			case PAST:
        				model.addPoint(category, pastCountMap.getOrDefault(key, 0));
                        break;
                            
        			case TODAY:
        				model.addPoint(category, todayCountMap.getOrDefault(key, 0));
						break;
											
        			case THIS_WEEK:
        				model.addPoint(category, weekCountMap.getOrDefault(key, 0));
                        break;
                            
        			case THIS_MONTH:
        				model.addPoint(category, monthCountMap.getOrDefault(key, 0));
                        break;
                            
        			case THIS_QUARTER:
        				model.addPoint(category, quarterCountMap.getOrDefault(key, 0));
                        break;
                            
        			case THIS_YEAR:
        				model.addPoint(category, thisYearCountMap.getOrDefault(key, 0));
                        break;
                        
        			case NEXT_YEAR:
        				model.addPoint(category, nextYearCountMap.getOrDefault(key, 0));
                        break;                       
        							
        			default:
                        // Reached only if ZeitraumFilter has a constant this switch does not
                        // handle.
                        throw new AssertionError();
				}						
		    }		
		  }
	}
	
	private TreeMap<String, ChartCategory> createCategories() {
		
		ZeitraumFilter[] zeitraumFilters = chartOptionData.getZeitraumFilters();
		// Rebuilds categoryRange as a side effect; initChart passes the new range to the x axis
		// right after fillChart.
		categoryRange = new CategoryRange<>();
		TreeMap<String, ChartCategory> categories = new TreeMap<>();
		
		for (ZeitraumFilter filter : zeitraumFilters){

			ChartCategory<String> category = new ChartCategory<>(filter.getLabel());
			categoryRange.add(category);
			// Keyed by label so fillChart finds each filter's category through filter.getLabel().
			categories.put(filter.getLabel(), category);
		}				

		return categories;
	}

	public void showPopup(String text, Color color) {
		
		JidePopup popup = new JidePopup();
		popup.setPopupBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
		
		JLabel label = new JLabel(text);

		label.setForeground(Color.WHITE);
		label.setFont(Constants.FONT_18);
		JPanel labelPanel=new JPanel();
		labelPanel.setBackground(color);
		labelPanel.add(label);
		popup.add(labelPanel, BorderLayout.CENTER);

		popup.showPopup(5, this);	
	}

	private int getPastCount(){

		pastCountMap = new TreeMap<>();
		int count = 0; 
		
		for (String s : chartOptionData.getRecallarten()) {
			
			String data = DBHandler.getDataFromPastForRecallArt(s);
			
			// An empty result leaves the type out of the map, and a non-numeric result throws
			// NumberFormatException.
			if (data.length() > 0) {
				pastCountMap.put(s, Integer.valueOf(data));	
				count += Integer.parseInt(data);
			}
		}	
		return count;		
	}
	
	private int getTodayCount(){

		todayCountMap = new TreeMap<>();		
		LocalDate today = LocalDate.now();
		// The end date is today, so the range covers today only.
		return fillCountMap(todayCountMap, today);
	}
	
	private int getWeekCount(){
			
		weekCountMap = new TreeMap<>();
		
        // Moves to the Sunday that ends the current week: on a Wednesday, plusDays(4) gives
        // Sunday, and on a Sunday the date stays. The count runs from today, not from Monday.
        LocalDate lastDayOfWeek = LocalDate.now();
        
        switch (lastDayOfWeek.getDayOfWeek()) {
		
    		case MONDAY:
    			lastDayOfWeek = lastDayOfWeek.plusDays(6);
				break;
				
    		case TUESDAY:
    			lastDayOfWeek = lastDayOfWeek.plusDays(5);
				break;
											
    		case WEDNESDAY:
    			lastDayOfWeek = lastDayOfWeek.plusDays(4);
                break;
                        
    		case THURSDAY:
    			lastDayOfWeek = lastDayOfWeek.plusDays(3);
                break;
                        
    		case FRIDAY:
    			lastDayOfWeek = lastDayOfWeek.plusDays(2);
                break;
                        
    		case SATURDAY:
    			lastDayOfWeek = lastDayOfWeek.plusDays(1);
                break;
    		
    		case SUNDAY:
    			lastDayOfWeek = lastDayOfWeek.plusDays(0);
                break;
                        
    		default:
                    throw new AssertionError();
        }

		return fillCountMap(weekCountMap, lastDayOfWeek);
	}
	
	private int getMonthCount(){

		monthCountMap = new TreeMap<>();
		LocalDate lastDayOfMonth = LocalDate.now();
		lastDayOfMonth = lastDayOfMonth.with(TemporalAdjusters.lastDayOfMonth());
		return fillCountMap(monthCountMap, lastDayOfMonth);
	}
	
	private int getQuarterCount(){

		quarterCountMap = new TreeMap<>();
		LocalDate localDate = LocalDate.now();
		// Example: in mid-August the first month of the quarter is July, giving the 1st of July;
		// plus two months is the 1st of September, and lastDayOfMonth gives the 30th of September
		// as end date. The start date only serves to derive that end, since counting starts at
		// today.
		LocalDate firstDayOfQuarter = localDate.with(localDate.getMonth().firstMonthOfQuarter()).with(TemporalAdjusters.firstDayOfMonth());
		LocalDate lastDayOfQuarter = firstDayOfQuarter.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth());		
		return  fillCountMap(quarterCountMap, lastDayOfQuarter);
	}
	
	private int getThisYearCount(){
	
		thisYearCountMap = new TreeMap<>();
        LocalDate localDate = LocalDate.now();
        // The end date is the last day of the current year, and the count still starts at today.
        LocalDate lastDayofYear = localDate.with(TemporalAdjusters.lastDayOfYear());
		return fillCountMap(thisYearCountMap, lastDayofYear);		
	}
	
	private void getNextYearCount() {
		
		nextYearCountMap = new TreeMap<>();
		
		for (String s : chartOptionData.getRecallarten()) {
			
			// Uses its own query instead of fillCountMap and returns no total.
			String nextYearData = DBHandler.getNextYearData(s);		
				
			if (nextYearData.length() > 0) {
				nextYearCountMap.put(s, Integer.valueOf(nextYearData));
			}
		} 
	}

	/**
	 * Shared helper: for each selected type it asks for entries from today to endDate, stores
	 * non-empty results in map and returns their sum.
	 */
	private int fillCountMap(TreeMap<String, Integer> map, LocalDate endDate){

		int count = 0;

		for (String s : chartOptionData.getRecallarten()) {
		
			String data = DBHandler.getDataFromTodayToEndDate(endDate, s);		
			
			if (data.length() > 0) {
				map.put(s, Integer.valueOf(data));
				count += Integer.parseInt(data);
			}
		}
		
		return count;
	}

}
