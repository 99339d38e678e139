// Stand-in for JIDE's DateExComboBox: a combo box holding a Calendar (or null), typed in with its
// DateFormat or picked from a DateChooserPanel popup.
package com.jidesoft.combobox;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.plaf.basic.BasicComboBoxEditor;

public class DateExComboBox extends ExComboBox {

  private DateModel dateModel;
  private boolean showNoneButton = true;
  private DateFormat format;
  private boolean timeDisplayed;

  public DateExComboBox() {
    this(new DefaultDateModel());
  }

  public DateExComboBox(DateModel dateModel) {
    this.dateModel = dateModel == null ? new DefaultDateModel() : dateModel;
    setEditor(new BasicComboBoxEditor() {
      private Object value;

      @Override
      public void setItem(Object item) {
        value = item;
        editor.setText(convertElementToString(item));
      }

      @Override
      public Object getItem() {
        String text = editor.getText().trim();
        if (text.equals(convertElementToString(value))) {
          return value;
        }
        Calendar c = toCalendar(text);
        if (c == null && !text.isEmpty() || c != null && !getDateModel().isValidDate(c)) {
          return isInvalidValueAllowed() ? c : value;
        }
        return c;
      }
    });
  }

  @Override
  public PopupPanel createPopupComponent() {
    return createDateChooserPanel();
  }

  protected DateChooserPanel createDateChooserPanel() {
    return new DateChooserPanel(getDateModel(), false, isShowNoneButton(), true, getLocale());
  }

  public DateModel getDateModel() {
    return dateModel;
  }

  public void setDateModel(DateModel dateModel) {
    this.dateModel = dateModel;
  }

  public boolean isShowNoneButton() {
    return showNoneButton;
  }

  public void setShowNoneButton(boolean showNoneButton) {
    this.showNoneButton = showNoneButton;
  }

  public DateFormat getFormat() {
    if (format != null) {
      return format;
    }
    return timeDisplayed ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, getLocale())
        : DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale());
  }

  public void setFormat(DateFormat format) {
    this.format = format;
    getEditor().setItem(getSelectedItem());
    repaint();
  }

  public boolean isTimeDisplayed() {
    return timeDisplayed;
  }

  public void setTimeDisplayed(boolean timeDisplayed) {
    this.timeDisplayed = timeDisplayed;
    getEditor().setItem(getSelectedItem());
  }

  @Override
  protected String convertElementToString(Object value) {
    if (value instanceof Calendar) {
      DateFormat f = (DateFormat) getFormat().clone();
      f.setTimeZone(((Calendar) value).getTimeZone());
      return f.format(((Calendar) value).getTime());
    }
    if (value instanceof Date) {
      return getFormat().format((Date) value);
    }
    return super.convertElementToString(value);
  }

  /** A Calendar for a Calendar, Date or text in the format; null for null, "" or bad text. */
  protected Calendar toCalendar(Object value) {
    if (value instanceof Calendar) {
      return (Calendar) ((Calendar) value).clone();
    }
    Date date = null;
    if (value instanceof Date) {
      date = (Date) value;
    } else if (value != null && !value.toString().trim().isEmpty()) {
      try {
        date = getFormat().parse(value.toString().trim());
      } catch (ParseException e) {
        date = null;
      }
    }
    if (date == null) {
      return null;
    }
    Calendar c = dateModel.createCalendarInstance();
    c.setTime(date);
    return c;
  }

  /** Takes a Calendar, a Date or text in the format. */
  @Override
  public void setSelectedItem(Object item) {
    super.setSelectedItem(toCalendar(item));
  }

  public Calendar getCalendar() {
    Object item = getSelectedItem();
    return item instanceof Calendar ? (Calendar) ((Calendar) item).clone() : null;
  }

  public void setCalendar(Calendar calendar) {
    setSelectedItem(calendar);
  }

  public Date getDate() {
    Calendar c = getCalendar();
    return c == null ? null : c.getTime();
  }

  public void setDate(Date date) {
    setSelectedItem(date);
  }
}
