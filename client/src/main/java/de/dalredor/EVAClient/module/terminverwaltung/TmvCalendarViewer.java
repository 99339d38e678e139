/*
 * Shows several months stacked in one column, building each month panel through
 * createDateChooserPanel as a TmvDateChooserPanel. The current calendar and display mode are
 * stored and pushed to every such panel, and updateCalendarView reapplies them after changing the
 * number of months. dateInfo caches per-day information from the server, keyed by calendar and
 * day, and on a miss loads a whole range around the date in one call. The cache has its own lock,
 * so dateInfo and clearDateCache may be called from different threads.
 */
package de.dalredor.EVAClient.module.terminverwaltung;

import com.jidesoft.combobox.CalendarViewer;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateModel;
import com.jidesoft.combobox.DateSelectionModel;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ListSelectionModel;

/**
 * Calendar Viewer, der mehrere Monate untereinander im Panel anzeigt
 * 
 */
public class TmvCalendarViewer extends CalendarViewer {
  private final ItemListener itemListener;
  private final EVAClient evaClient;
  private final HashMap<String,String> dateCache;
  private String terminKalender;
  private String anzmod2;
  /**
   * The last values passed in, kept so updateCalendarView can push them to the panels again after
   * the layout changes.
   */
  private Calendar weekShown;
  
  public TmvCalendarViewer(DateModel model, ItemListener itemListener, EVAClient evaClient) {
    // Starts with six months in one column.
    super(model, new Dimension(1, 6));
    this.itemListener = itemListener;
    this.evaClient = evaClient;
    
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setBorder(BorderFactory.createEmptyBorder());
    setBackground(Color.WHITE);
    setFocusable(false);
    
    // While super() runs, the itemListener field is not yet assigned, so panels built then get
    // null; the first panel receives the listener here.
    DateChooserPanel[] dateChooserPanels = getDateChooserPanels();
    DateChooserPanel dateChooserPanel = dateChooserPanels[0];
    dateChooserPanel.addItemListener(itemListener);
    
    // Initial capacity of 10000 entries.
    dateCache = new HashMap<>(10000);
  }
  
  @Override
  protected DateChooserPanel createDateChooserPanel(DateModel dateModel, DateSelectionModel selectionModel) {
    return new TmvDateChooserPanel(dateModel, selectionModel, itemListener);
  }
  
  /**
   * The preferred height is the first panel's height times the month count, e.g. 200 pixels and 3
   * months give 600.
   */
  public void updateCalendarView(int numOfMonth) {
    setCalendarDimension(new Dimension(1, numOfMonth));
    setLayout(new GridLayout(numOfMonth, 1, 0, 0));
    DateChooserPanel[] dateChooserPanels = getDateChooserPanels();
    DateChooserPanel dateChooserPanel = dateChooserPanels[0];
    int height = dateChooserPanel.getPreferredSize().height;
    int width = dateChooserPanel.getPreferredSize().width;
    setPreferredSize(new Dimension(width,height * numOfMonth));
    
    setTerminKalender(terminKalender);
    setAnzmod2(anzmod2,weekShown);
    invalidate();
  }
  
  public void setTerminKalender(String terminKalender) {
    this.terminKalender = terminKalender;
    for (DateChooserPanel dateChooserPanel : getDateChooserPanels()) {
      if (dateChooserPanel == null || !(dateChooserPanel instanceof TmvDateChooserPanel)) {
        continue;
      }
      ((TmvDateChooserPanel) dateChooserPanel).setTerminKalender(terminKalender);
    }
  }

  public void setAnzmod2(String anzmod2,Calendar weekShown) {
    this.anzmod2 = anzmod2;
    this.weekShown = weekShown;
    for (DateChooserPanel dateChooserPanel : getDateChooserPanels()) {
      if (dateChooserPanel == null || !(dateChooserPanel instanceof TmvDateChooserPanel)) {
        continue;
      }
      ((TmvDateChooserPanel) dateChooserPanel).setAnzmod2(anzmod2,weekShown);
    }
  }

  
  public void clearDateCache() {
    // After clearing, the next dateInfo call for any calendar and day reloads from the server.
    synchronized (dateCache) {
      dateCache.clear();
    }
  }
  
  /**
   * Returns null for a null or empty calendar or null date, when there is no connection, when the
   * server call fails, or when the reply has no entry for that day.
   */
  public String dateInfo(String terminKalender,Calendar ttj) {
    synchronized (dateCache) {
      
      if (terminKalender==null || terminKalender.isEmpty() || ttj==null) {
        return null;
      }
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
      // Keys take the form calendar, underscore, then the day as yyyyMMdd.
      String key = terminKalender+"_"+dateFormat.format(ttj.getTime());

      String dateInfo = dateCache.get(key);
      if (dateInfo == null && evaClient.getEVAConnector()!=null && evaClient.getEVAConnector().getEVADirect()!=null) {
        // fehlende Tage im Bereich von 10 Tagen vor bis 40 Tagen nach dem Datum gesammelt nachladen
        StringBuilder sb = new StringBuilder(500);
        Calendar date1 = Calendar.getInstance();
        // Offsets -10 to 40 cover 51 days; only days not yet cached are sent, joined with ";", so
        // one call fills the range.
        for (int i=-10; i<41; i++) {
          date1.setTime(ttj.getTime());
          date1.add(Calendar.DATE,i);
          String ttj1 = dateFormat.format(date1.getTime());
          if (dateCache.get(terminKalender+"_"+ttj1) == null) {
            sb.append(ttj1).append(";");
          }
        }
        String cmd = (new StringBuilder()).append("W $$CHKTTJ^UTIL2(\"").append(evaClient.getTmUCI()).append("\",\"").
            append(terminKalender).append("\",\"").append(sb.toString()).append("\")").toString();
        try {
          // The reply is read as "day,info" pairs separated by ";", and pairs without exactly two
          // parts are skipped. The lock stays held during the call, so other callers wait. After a
          // failure nothing is cached, so the next call retries.
          String results1[] = evaClient.getEVAConnector().executeCommand(evaClient.getTmUCI(),cmd).split("\\;");
          for (String result1 : results1) {
            String results2[] = result1.split("\\,");
            if (results2.length == 2) {
              dateCache.put(terminKalender+"_"+results2[0],results2[1]);
            }
          }
          dateInfo = dateCache.get(key);
        } catch (RemoteException ex) {
        } catch (MumpsExecuteException ex) {
        }
      }
      return dateInfo;
    }
  }
}
