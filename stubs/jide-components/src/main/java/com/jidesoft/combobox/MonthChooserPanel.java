// Stand-in for JIDE's MonthChooserPanel: a year with its twelve months to pick one from; commits a
// Calendar on the first day of the chosen month.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MonthChooserPanel extends PopupPanel {

  private DateModel dateModel = new DefaultDateModel();
  private int year = Calendar.getInstance().get(Calendar.YEAR);
  private final JLabel yearLabel = new JLabel("", SwingConstants.CENTER);
  private final JButton[] monthButtons = new JButton[12];
  /**
   * The texts of this button and the next are fixed German strings in this stub, unlike JIDE,
   * which takes its button texts from localized resource bundles.
   */
  private final JButton thisMonthButton = new JButton("Dieser Monat");
  private final JButton noneButton = new JButton("Keine");

  public MonthChooserPanel() {
    super(new BorderLayout());
    JPanel title = new JPanel(new BorderLayout());
    title.setOpaque(false);
    JButton prev = new JButton("\u2039");
    JButton next = new JButton("\u203a");
    prev.addActionListener(e -> setYear(year - 1));
    next.addActionListener(e -> setYear(year + 1));
    title.add(prev, BorderLayout.WEST);
    title.add(yearLabel, BorderLayout.CENTER);
    title.add(next, BorderLayout.EAST);
    JPanel grid = new JPanel(new GridLayout(4, 3, 2, 2));
    grid.setOpaque(false);
    String[] names = new DateFormatSymbols(getLocale()).getShortMonths();
    for (int m = 0; m < 12; m++) {
      final int month = m;
      monthButtons[m] = new JButton(names[m]);
      monthButtons[m].setMargin(new Insets(2, 4, 2, 4));
      monthButtons[m].addActionListener(e -> commit(monthStart(year, month)));
      grid.add(monthButtons[m]);
    }
    thisMonthButton.addActionListener(e -> {
      Calendar now = dateModel.createCalendarInstance();
      commit(monthStart(now.get(Calendar.YEAR), now.get(Calendar.MONTH)));
    });
    noneButton.addActionListener(e -> commit(null));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 2));
    buttons.setOpaque(false);
    buttons.add(thisMonthButton);
    buttons.add(noneButton);
    add(title, BorderLayout.NORTH);
    add(grid, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    setYear(year);
  }

  private Calendar monthStart(int y, int m) {
    Calendar c = dateModel.createCalendarInstance();
    c.clear();
    c.set(y, m, 1);
    return c;
  }

  private void setYear(int year) {
    this.year = year;
    yearLabel.setText(String.valueOf(year));
    for (int m = 0; m < 12; m++) {
      Calendar first = monthStart(year, m);
      Calendar last = monthStart(year, m);
      last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
      monthButtons[m].setEnabled(dateModel.isValidDate(first) || dateModel.isValidDate(last));
    }
  }

  @Override
  public void setSelectedObject(Object value) {
    super.setSelectedObject(value);
    if (value instanceof Calendar) {
      setYear(((Calendar) value).get(Calendar.YEAR));
    }
  }

  public DateModel getDateModel() {
    return dateModel;
  }

  public void setDateModel(DateModel dateModel) {
    this.dateModel = dateModel;
    setYear(year);
  }

  public void setShowNoneButton(boolean show) {
    noneButton.setVisible(show);
  }

  public void setShowThisMonthButton(boolean show) {
    thisMonthButton.setVisible(show);
  }
}
