// Stand-in for JIDE's DefaultDateSelectionModel: a sorted set of days, fired to its listeners.
package com.jidesoft.combobox;

import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

public class DefaultDateSelectionModel implements DateSelectionModel {

  private final TreeSet<Date> dates = new TreeSet<>();
  private final EventListenerList listeners = new EventListenerList();
  private int selectionMode;

  public DefaultDateSelectionModel() {
    this(ListSelectionModel.SINGLE_SELECTION);
  }

  public DefaultDateSelectionModel(int selectionMode) {
    this.selectionMode = selectionMode;
  }

  /** The start of the day of d. */
  static Date day(Date d) {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }

  public Date getSelectedDate() {
    return dates.isEmpty() ? null : dates.first();
  }

  public Date[] getSelectedDates() {
    return dates.toArray(new Date[0]);
  }

  public void setSelectedDate(Date date) {
    dates.clear();
    if (date != null) {
      dates.add(day(date));
    }
    fireValueChanged();
  }

  public void addSelectionInterval(Date from, Date to) {
    if (from == null || to == null) {
      return;
    }
    if (selectionMode == ListSelectionModel.SINGLE_SELECTION) {
      setSelectedDate(to);
      return;
    }
    if (selectionMode == ListSelectionModel.SINGLE_INTERVAL_SELECTION) {
      dates.clear();
    }
    Calendar c = Calendar.getInstance();
    Date a = day(from.before(to) ? from : to);
    Date b = day(from.before(to) ? to : from);
    c.setTime(a);
    while (!c.getTime().after(b)) {
      dates.add(c.getTime());
      c.add(Calendar.DATE, 1);
    }
    fireValueChanged();
  }

  public boolean isSelected(Date date) {
    return date != null && dates.contains(day(date));
  }

  public void clearSelection() {
    if (!dates.isEmpty()) {
      dates.clear();
      fireValueChanged();
    }
  }

  public boolean isSelectionEmpty() {
    return dates.isEmpty();
  }

  public int getSelectionMode() {
    return selectionMode;
  }

  public void setSelectionMode(int selectionMode) {
    this.selectionMode = selectionMode;
  }

  public void addDateSelectionListener(DateSelectionListener l) {
    listeners.add(DateSelectionListener.class, l);
  }

  public void removeDateSelectionListener(DateSelectionListener l) {
    listeners.remove(DateSelectionListener.class, l);
  }

  protected void fireValueChanged() {
    DateSelectionEvent e = new DateSelectionEvent(this);
    for (DateSelectionListener l : listeners.getListeners(DateSelectionListener.class)) {
      l.valueChanged(e);
    }
  }
}
