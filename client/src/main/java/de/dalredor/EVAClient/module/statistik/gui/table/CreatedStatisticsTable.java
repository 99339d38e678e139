/*
 * Lists the statistics already created for one type and one period granularity in a sortable,
 * auto-filtering table, from which the user opens or deletes them. The constructor sets up the
 * header, the comparators and an initial sort, then loads the list from DataSourceHandler as lines
 * of "period$?created". It fills one row per line holding a running number, the period as
 * formatted for display, and the creation date. Opening and deleting read the displayed period
 * back from column 1 and turn it into the database key with getFormatDateForDB. A deletion clears
 * the table and reloads it from the source.
 */
package de.dalredor.EVAClient.module.statistik.gui.table;

import com.jidesoft.grid.AutoFilterTableHeader;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAClient.module.statistik.util.DataSourceHandler;
import de.dalredor.EVAClient.module.statistik.util.DateStringComparator;
import de.dalredor.EVAClient.module.statistik.util.Misc;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class CreatedStatisticsTable extends JXTable {
	
	/**
	 * Sorts the model columns: 0 is the running number, 1 the period and 2 the creation date.
	 */
	private final TableRowSorter<TableModel> sorter;
    private DateStringComparator dateStringCompararatorCreateDate;
    private DateStringComparator dateStringCompararatorTimePeriod;
    private final String type;
    private final String timePeriod;
    private final DefaultTableModel tablemodel;
    /**
     * Raw lines from the data source; null when nothing has been created yet.
     */
    private String[] statistics;
    private JDialog parentDialog;

    public CreatedStatisticsTable(DefaultTableModel model, String type, String timePeriod, JDialog parentDialog) {
        super(model);
        // Rows are 30 pixels taller than the default.
        setRowHeight(getRowHeight()+30);
        this.tablemodel = model;
        this.type = type;
        this.timePeriod = timePeriod;
        this.parentDialog = parentDialog;
        AutoFilterTableHeader header = new AutoFilterTableHeader(this);
        header.setAutoFilterEnabled(true);
        header.setUseNativeHeaderRenderer(true);
        header.setReorderingAllowed(false);
        header.setOpaque(false);
        header.setBackground(Constants.TABLE_HEADER_COLOR);
        header.setFont(Constants.FONT_14);
        setTableHeader(header);
        setHighlighters(new Highlighter[]{HighlighterFactory.createAlternateStriping()});
        sorter = new TableRowSorter<>(model);
        dateStringCompararatorCreateDate = new DateStringComparator("dd.MM.yyyy-HH:mm");
        // Heilmittel statistics write their creation time with spaces around the dash, so they
        // need their own pattern.
        if (type.equals("Heilmittel-Verordnungsstatistik")){
            dateStringCompararatorCreateDate = new DateStringComparator("dd.MM.yyyy - HH:mm");
        } 
        // The pattern follows the display form of each granularity, e.g. MM/yyyy for "Monat"; any
        // other timePeriod leaves this comparator null.
        switch(this.timePeriod){
            case "Tag":
                dateStringCompararatorTimePeriod = new DateStringComparator("dd.MM.yyyy");
                break;
            case "Monat":
                dateStringCompararatorTimePeriod = new DateStringComparator("MM/yyyy");
                break;
            case "Quartal":
                dateStringCompararatorTimePeriod = new DateStringComparator("'Q'M/yyyy");
                break;
            case "Jahr":
                dateStringCompararatorTimePeriod = new DateStringComparator("yyyy");
                break;
            case "Zeitraum":
                dateStringCompararatorTimePeriod = new DateStringComparator("dd.MM.yyyy");
                break;
        }	
        sorter.setComparator(2, dateStringCompararatorCreateDate);
        sorter.setComparator(1, dateStringCompararatorTimePeriod);
        // Keeps the order when rows are added again after a reload.
        sorter.setSortsOnUpdates(true);
        setRowSorter(sorter);
        // Toggling twice goes from unsorted to ascending to descending, so the period column
        // starts out in descending order.
        getRowSorter().toggleSortOrder(1); 
        getRowSorter().toggleSortOrder(1);
        loadStatistics(type,timePeriod);
        // The table is filled only when the load found at least one line.
        if(statistics!=null){
        	fillTableWithStatistics();
        }
        initKeyListener();
    }    
   
    public void initKeyListener(){
		// This condition lets the keys work while the table or any component inside it has focus.
		int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		InputMap inputMap = getInputMap(condition);
		ActionMap actionMap = getActionMap();
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"DELETE");
		actionMap.put("DELETE",new AbstractAction() {						
			public void actionPerformed(ActionEvent e) {
				deleteSelectedStatistic();					
			}
		});	
	    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),"DELETE");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"ENTER");
		// Enter opens the selection and then disposes parentDialog, so the table needs a non-null
		// dialog.
		actionMap.put("ENTER",new AbstractAction() {						
			public void actionPerformed(ActionEvent e) {
				showSelectedStatistic();
				parentDialog.dispose();
			}
		});
    }
    
    public void clearTable(){
    	// Removes every row; the sorter and column setup stay in place.
    	tablemodel.setRowCount(0);
    }
    
    public void loadStatistics(String type, String timePeriod){
    	// An empty answer becomes null rather than a one-element array holding an empty line.
    	String s = DataSourceHandler.getCreatedStatistics(type, timePeriod);
    	if(!s.isEmpty()){
            statistics = s.split("\n");
        }else{
            statistics = null;
        }
    }
    
    public void fillTableWithStatistics(){
    	if(statistics!=null && statistics.length>0){
            for (int i = 0; i < statistics.length; i++) {
                // Splits on the literal "$?" and skips lines with fewer than two parts, but i
                // still counts them, so the running numbers follow the line positions and can have
                // gaps.
                String[] singleStatistic = statistics[i].split("\\$\\?");
                if (singleStatistic.length>1) {
                    
                    String period = singleStatistic[0].trim();
                    String date = singleStatistic[1].trim();
                    String formattedPeriod = Misc.getFormattedDateforView(type, period, timePeriod);
                    Object[] rowData = new Object[]{i+1, formattedPeriod, date};
                    tablemodel.addRow(rowData);
                }
            }
        } 
    }
    
    public void showSelectedStatistic(){
    	// Does nothing when no row is selected.
    	if(getSelectedRow()>-1){
    		try{
	    		if(getSelectedRowCount()>1){
	    			// View rows are converted to model rows, so the keys follow the order of the
	    			// selection rather than the sorted order in the model.
	    			String[] dates = new String[getSelectedRowCount()];
	    			for(int i=0;i<getSelectedRowCount();i++){
	    				int rowIndex = convertRowIndexToModel(getSelectedRows()[i]);
	    	            String textDate = getModel().getValueAt(rowIndex, 1).toString();
	    	            String date = getFormatDateForDB(textDate);
	    	            dates[i] = date;
	    			}
	    			// The granularity name plus "e" forms the plural, e.g. "Monat" becomes
	    			// "Monate" and "Jahr" becomes "Jahre".
	    			String titleText = type + ": Vergleich über mehrere " + timePeriod + "e";
	    			MainPanel.getCenterPanel().showStatistic(type, titleText, timePeriod, dates);
	    		}else{
	    			int rowIndex = convertRowIndexToModel(getSelectedRow());
	    			String textDate = getModel().getValueAt(rowIndex, 1).toString();
	    			String date = getFormatDateForDB(textDate);
	    			String titleText = type + " " + timePeriod + ": " + textDate;
	    			if(type.equals("Zeitprofile")){
	    				// Zeitprofile titles also show the physician count taken from lsParams
	    				// under "ZEITPROF,ANZARZT".
	    				titleText = titleText + ", " + Statistik.lsParams.get("ZEITPROF,ANZARZT") + " Ärzte";
	    			}
	    			MainPanel.getCenterPanel().showStatistic(type, titleText, timePeriod, new String[] {date});
	    			
	    		}
    		}catch(IllegalArgumentException ex){
    			// A bad period text in any selected row stops the whole display and only shows a
    			// dialog.
    			Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(),ex);
                EvaOkDialog.getInstance(Statistik.evaClient).showDialog(Statistik.evaClient.getMainFrame(), Statistik.evaClient.getMainFrame().getLocation(), JOptionPane.OK_OPTION, "Statistik ausgeben", "Fehlerhafte Daten", "Die ausgewählte Statistik enthält fehlerhafte Datumsangaben und kann nicht angezeigt werden.");
    		}
    	}
    }
    
    /**
     * Turns the displayed period text into the database key, throwing IllegalArgumentException
     * when the text has too few parts. For "Tag", dd.MM.yyyy becomes yyyyMMdd. For "Monat",
     * MM/yyyy becomes yyyyMM. For "Quartal", Qq/yyyy becomes yyyyq, or Q plus the two-digit year
     * plus q for Zeitprofile. "Jahr" stays unchanged, and an unknown timePeriod yields an empty
     * string.
     */
    private String getFormatDateForDB(String date){
    	String formattedDate="";
    	switch(timePeriod){
            case "Tag":
            	String[] splitDay = date.split("\\.");
            	if(splitDay.length < 3){
            		throw new IllegalArgumentException("Fehlerhaftes Datumsformat: " + date);
            	}
                formattedDate = splitDay[2] + splitDay[1] + splitDay[0];
                break;
            case "Monat":
                String[] splitMonth = date.split("/");
                if(splitMonth.length<2){
                	throw new IllegalArgumentException("Fehlerhaftes Datumsformat: " + date);
                }
                formattedDate = splitMonth[1] + splitMonth[0];
                break;
            case "Quartal":
                String[] splitQuarter = date.split("/");
                // The length checks guarantee that substring(1) and substring(2,4) below stay
                // within bounds.
                if(splitQuarter.length < 2 || splitQuarter[0].length() < 2 || splitQuarter[1].length() < 4){
                	throw new IllegalArgumentException("Fehlerhaftes Datumsformat: " + date);
                }
                formattedDate = splitQuarter[1]+splitQuarter[0].substring(1);
                if (type.equals("Zeitprofile")){
                    formattedDate = "Q"+splitQuarter[1].substring(2,4)+splitQuarter[0].substring(1);
                }
                break;
            case "Jahr":
                formattedDate = date;
                break;
            case "Zeitraum":
                // A range "from - to" is split at its dash, and each side is read as dd.MM.yyyy,
                // giving the key yyyyMMdd followed by yyyyMMdd.
                String[] splitFromTo = date.split("-");
                if(splitFromTo.length < 2){
                	throw new IllegalArgumentException("Fehlerhaftes Datumsformat: " + date);
                }
                String[] from = splitFromTo[0].trim().split("\\.");
                String[] to = splitFromTo[1].trim().split("\\.");
                if(from.length<3 || to.length<3){
                	throw new IllegalArgumentException("Fehlerhaftes Datumsformat: " + date);
                }
                formattedDate = from[2] + from[1] + from[0] + to[2] + to[1] + to[0];
                if (type.equals("Heilmittel-Verordnungsstatistik")) {
                	// Heilmittel statistics use the displayed range text itself as the key.
                	formattedDate = date;
                }
                break;
        }  
    	return formattedDate;
    }
    
    public void deleteSelectedStatistic(){
    	// Deletion needs exactly one selected row; multiple selections are ignored.
    	if (!getSelectionModel().isSelectionEmpty() && getSelectedRowCount()==1 && getRowCount()>0) {
            int convert = convertRowIndexToModel(getSelectedRow());
            String number = getModel().getValueAt(convert, 0).toString();
            String selectedDate = getModel().getValueAt(convert, 1).toString();
            String formattedDate;
            try{
            	// The key is computed before asking for confirmation, so bad data is reported
            	// without a pointless question.
            	formattedDate = getFormatDateForDB(selectedDate);
            }catch(IllegalArgumentException ex){
            	Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(),ex);
                EvaOkDialog.getInstance(Statistik.evaClient).showDialog(Statistik.evaClient.getMainFrame(), Statistik.evaClient.getMainFrame().getLocation(), JOptionPane.OK_OPTION, "Statistik löschen", "Fehlerhafte Daten", "Die ausgewählte Statistik enthält fehlerhafte Datumsangaben und kann nicht gelöscht werden.");
            	return;
            }
            String result = JnaDialog.getInstance(Statistik.evaClient).showDialog(Statistik.evaClient.getMainFrame(), getLocation(), type, "Löschen", "Möchten Sie die Statistik mit der Nummer " + number + " wirklich löschen ?", "", true, null);
            // Only the answer "2" deletes; any other result leaves the statistic in place.
            if (result.equals("2")) {
                DataSourceHandler.killStatisticFromGlobal(type, timePeriod, formattedDate);
                // The table is rebuilt from the data source rather than losing just one row, so
                // the numbers are taken afresh from the new line positions.
                clearTable();
                loadStatistics(type, timePeriod);
                // fillTableWithStatistics handles a null list itself, so after the last statistic
                // is deleted the table is simply left empty.
                fillTableWithStatistics();
                resizeAndRepaint();
            } else if (result.equals("1")) {

            }
        }
    }
}
