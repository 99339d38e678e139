// Stand-in for JIDE's DateSelectionModel: the selected days of a date chooser.
package com.jidesoft.combobox;

import java.util.Date;

public interface DateSelectionModel {

  /** The first selected day, or null. */
  Date getSelectedDate();

  /** All selected days in ascending order. */
  Date[] getSelectedDates();

  /** Selects only this day (null clears). */
  void setSelectedDate(Date date);

  /** Adds the days from one to the other (both included), as the selection mode permits. */
  void addSelectionInterval(Date from, Date to);

  boolean isSelected(Date date);

  void clearSelection();

  boolean isSelectionEmpty();

  /** A mode of javax.swing.ListSelectionModel. */
  int getSelectionMode();

  void setSelectionMode(int selectionMode);

  void addDateSelectionListener(DateSelectionListener l);

  void removeDateSelectionListener(DateSelectionListener l);
}
