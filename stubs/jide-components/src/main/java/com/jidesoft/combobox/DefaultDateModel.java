// Stand-in for JIDE's DefaultDateModel: min/max date range, both optional.
package com.jidesoft.combobox;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DefaultDateModel implements DateModel {

  private Calendar minDate;
  private Calendar maxDate;

  public DefaultDateModel() {
  }

  public DefaultDateModel(Calendar minDate, Calendar maxDate) {
    this.minDate = minDate == null ? null : (Calendar) minDate.clone();
    this.maxDate = maxDate == null ? null : (Calendar) maxDate.clone();
  }

  public Calendar createCalendarInstance() {
    return new GregorianCalendar();
  }

  public Calendar getMinDate() {
    return minDate;
  }

  public void setMinDate(Calendar minDate) {
    this.minDate = minDate == null ? null : (Calendar) minDate.clone();
  }

  public Calendar getMaxDate() {
    return maxDate;
  }

  public void setMaxDate(Calendar maxDate) {
    this.maxDate = maxDate == null ? null : (Calendar) maxDate.clone();
  }

  public boolean isValidDate(Calendar date) {
    if (date == null) {
      return true;
    }
    long day = dayNumber(date);
    return (minDate == null || day >= dayNumber(minDate)) && (maxDate == null || day <= dayNumber(maxDate));
  }

  private static long dayNumber(Calendar c) {
    return c.get(Calendar.YEAR) * 400L + c.get(Calendar.DAY_OF_YEAR);
  }
}
