// Stand-in for JIDE's CalendarViewer: a grid of DateChooserPanels showing consecutive months that
// share one DateModel and one DateSelectionModel.
package com.jidesoft.combobox;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Calendar;

import javax.swing.JPanel;

public class CalendarViewer extends JPanel {

  private final DateModel dateModel;
  private final DateSelectionModel selectionModel = new DefaultDateSelectionModel();
  private Dimension calendarDimension;
  private DateChooserPanel[] panels = new DateChooserPanel[0];
  private int year;
  private int month;

  /** Twelve months, three columns by four rows. */
  public CalendarViewer() {
    this(new DefaultDateModel(), new Dimension(3, 4));
  }

  /** dimension: width = columns, height = rows of months. */
  public CalendarViewer(DateModel dateModel, Dimension dimension) {
    this.dateModel = dateModel == null ? new DefaultDateModel() : dateModel;
    Calendar today = this.dateModel.createCalendarInstance();
    year = today.get(Calendar.YEAR);
    month = today.get(Calendar.MONTH);
    setCalendarDimension(dimension);
  }

  protected DateChooserPanel createDateChooserPanel(DateModel dateModel, DateSelectionModel selectionModel) {
    DateChooserPanel panel = new DateChooserPanel(dateModel, false, false, false);
    panel.setSelectionModel(selectionModel);
    return panel;
  }

  public Dimension getCalendarDimension() {
    return calendarDimension;
  }

  /** Builds the month panels anew for width x height months. */
  public void setCalendarDimension(Dimension dimension) {
    calendarDimension = new Dimension(Math.max(1, dimension.width), Math.max(1, dimension.height));
    removeAll();
    setLayout(new GridLayout(calendarDimension.height, calendarDimension.width, 4, 4));
    panels = new DateChooserPanel[calendarDimension.width * calendarDimension.height];
    for (int i = 0; i < panels.length; i++) {
      DateChooserPanel panel = createDateChooserPanel(dateModel, selectionModel);
      if (panel.getSelectionModel() != selectionModel) {
        panel.setSelectionModel(selectionModel);
      }
      panel.setCalendarViewer(this);
      if (i > 0 && panel.isShowPreviousButton()) {
        panel.getPrevButton().setVisible(false);
      }
      if (i < panels.length - 1 && panel.isShowNextButton()) {
        panel.getNextButton().setVisible(false);
      }
      panels[i] = panel;
      add(panel);
    }
    setDisplayedMonth(year, month);
    revalidate();
    repaint();
  }

  public DateChooserPanel[] getDateChooserPanels() {
    return panels.clone();
  }

  public DateModel getDateModel() {
    return dateModel;
  }

  public DateSelectionModel getSelectionModel() {
    return selectionModel;
  }

  /** The first panel shows this month, the others the months after it. */
  public void setDisplayedMonth(int year, int month) {
    this.year = year + Math.floorDiv(month, 12);
    this.month = Math.floorMod(month, 12);
    for (int i = 0; i < panels.length; i++) {
      panels[i].setDisplayedMonth(this.year, this.month + i);
    }
  }

  void shiftMonths(int delta) {
    setDisplayedMonth(year, month + delta);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (DateChooserPanel panel : panels) {
      panel.setEnabled(enabled);
    }
  }
}
