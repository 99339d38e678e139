// Stand-in for JIDE's DateModel: the range of dates a date chooser offers.
package com.jidesoft.combobox;

import java.util.Calendar;

public interface DateModel {

  Calendar createCalendarInstance();

  Calendar getMinDate();

  void setMinDate(Calendar minDate);

  Calendar getMaxDate();

  void setMaxDate(Calendar maxDate);

  /** True if the day of the given date lies within min and max date (bounds included). */
  boolean isValidDate(Calendar date);
}
