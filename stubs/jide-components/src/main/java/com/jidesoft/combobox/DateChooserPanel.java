// Stand-in for JIDE's DateChooserPanel: a month sheet with navigation, day buttons, week numbers and
// Today/None/OK buttons. Clicking a day selects it in the DateSelectionModel and commits it
// (ItemEvent.SELECTED with the Date as item).
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.jidesoft.swing.NullJideButton;

public class DateChooserPanel extends PopupPanel implements ActionListener {

  private static final int CELLS = 42;

  private DateModel dateModel;
  private DateSelectionModel selectionModel;
  private final Locale locale;
  private CalendarViewer calendarViewer;
  private int displayedYear;
  private int displayedMonth;
  private Date anchor;

  private boolean showWeekNumbers;
  private boolean showNoneButton;
  private boolean showTodayButton;
  private boolean showOKButton;
  private boolean showPreviousButton = true;
  private boolean showNextButton = true;
  private boolean showPreviousYearButton = true;
  private boolean showNextYearButton = true;
  private boolean showMonthMenu = true;
  private boolean timeDisplayed;
  private boolean todayHighlighted = true;
  private boolean alwaysShowShortWeekLabels;

  private final JPanel titlePanel = new JPanel(new BorderLayout());
  private final JButton prevYearButton = navButton("\u00ab");
  private final JButton prevButton = navButton("\u2039");
  private final JButton nextButton = navButton("\u203a");
  private final JButton nextYearButton = navButton("\u00bb");
  private final NullJideButton monthLabel = new NullJideButton();
  private final NullJideButton yearLabel = new NullJideButton();
  private final JSpinner yearSpinner = new JSpinner(new SpinnerNumberModel(2000, 1, 9999, 1));
  private final JPanel dayPanel = new JPanel();
  private final JPanel monthPanel = new JPanel(new GridLayout(4, 3));
  /**
   * The Today and None button texts, like the "KW" week-number header, are fixed German words in
   * this stub, while JIDE's panel reads them from localized resources; here the locale given to
   * the constructor only sets the month and weekday names and the first day of the week.
   */
  private final JButton todayButton = new JButton("Heute");
  private final JButton noneButton = new JButton("Keine");
  private final JButton okButton = new JButton("OK");
  private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 2));
  private final JComponent[] dateLabels = new JComponent[CELLS];
  private final JLabel[] weekLabels = new JLabel[CELLS / 7];
  private final Calendar[] cellDates = new Calendar[CELLS];
  private final Map<Integer, Date> dayMap = new LinkedHashMap<>();
  private final DateSelectionListener selectionListener = e -> updateCalendar();
  private final MouseWheelListener wheelListener = e -> changeMonth(e.getWheelRotation());

  /** Forwards a day label's mouse events to this panel after doing the mouse selection. */
  protected MouseListener _retargetMouseListener = new MouseAdapter() {
    @Override
    public void mousePressed(MouseEvent e) {
      selectByMouse(e, false);
      retarget(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      retarget(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      retarget(e);
    }
  };

  /** Forwards a day label's drag events to this panel; a drag extends a multiple selection. */
  protected MouseMotionListener _retargetMouseMotionListener = new MouseAdapter() {
    @Override
    public void mouseDragged(MouseEvent e) {
      Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), dayPanel);
      Component c = dayPanel.getComponentAt(p);
      selectByMouse(new MouseEvent(c == null ? e.getComponent() : c, e.getID(), e.getWhen(), e.getModifiersEx() | InputEvent.SHIFT_DOWN_MASK, 0, 0, 1, false), true);
      retarget(e);
    }
  };

  public DateChooserPanel() {
    this(new DefaultDateModel());
  }

  public DateChooserPanel(DateModel model) {
    this(model, false, true, true);
  }

  public DateChooserPanel(DateModel model, boolean showNoneButton) {
    this(model, false, showNoneButton, true);
  }

  public DateChooserPanel(DateModel model, boolean showWeekNumbers, boolean showNoneButton, boolean showTodayButton) {
    this(model, showWeekNumbers, showNoneButton, showTodayButton, Locale.getDefault());
  }

  public DateChooserPanel(DateModel model, boolean showWeekNumbers, boolean showNoneButton, boolean showTodayButton, Locale locale) {
    super(new BorderLayout());
    this.dateModel = model == null ? new DefaultDateModel() : model;
    this.locale = locale == null ? Locale.getDefault() : locale;
    this.showWeekNumbers = showWeekNumbers;
    this.showNoneButton = showNoneButton;
    this.showTodayButton = showTodayButton;
    Calendar today = this.dateModel.createCalendarInstance();
    displayedYear = today.get(Calendar.YEAR);
    displayedMonth = today.get(Calendar.MONTH);
    setSelectionModel(new DefaultDateSelectionModel());

    JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    west.setOpaque(false);
    west.add(prevYearButton);
    west.add(prevButton);
    JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    east.setOpaque(false);
    east.add(nextButton);
    east.add(nextYearButton);
    JPanel center = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
    center.setOpaque(false);
    center.add(monthLabel);
    center.add(yearLabel);
    center.add(yearSpinner);
    titlePanel.add(west, BorderLayout.WEST);
    titlePanel.add(center, BorderLayout.CENTER);
    titlePanel.add(east, BorderLayout.EAST);
    titlePanel.addPropertyChangeListener(e -> {
      if ("foreground".equals(e.getPropertyName()) || "font".equals(e.getPropertyName())) {
        for (JComponent c : new JComponent[] { monthLabel, yearLabel }) {
          c.setForeground(titlePanel.getForeground());
          c.setFont(titlePanel.getFont());
        }
      }
    });
    prevYearButton.addActionListener(e -> changeMonth(-12));
    prevButton.addActionListener(e -> changeMonth(-1));
    nextButton.addActionListener(e -> changeMonth(1));
    nextYearButton.addActionListener(e -> changeMonth(12));
    monthLabel.addActionListener(e -> showMonthMenu());
    yearLabel.addActionListener(e -> yearSpinner.setVisible(!yearSpinner.isVisible()));
    yearSpinner.setVisible(false);
    String[] months = new DateFormatSymbols(this.locale).getShortMonths();
    for (int m = 0; m < 12; m++) {
      final int month = m;
      JButton b = navButton(months[m]);
      b.addActionListener(e -> {
        showMonthMenu();
        changeMonth(month - displayedMonth);
      });
      monthPanel.add(b);
    }
    monthPanel.setOpaque(false);
    yearSpinner.addChangeListener(e -> {
      int year = ((Number) yearSpinner.getValue()).intValue();
      if (year != displayedYear) {
        changeMonth((year - displayedYear) * 12);
      }
    });

    for (int i = 0; i < CELLS; i++) {
      dateLabels[i] = createDateLabel(i);
    }
    dayPanel.setOpaque(false);
    todayButton.addActionListener(this);
    noneButton.addActionListener(this);
    okButton.addActionListener(this);
    buttonPanel.setOpaque(false);

    add(titlePanel, BorderLayout.NORTH);
    add(dayPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
    addMouseWheelListener(wheelListener);
    rebuild();
  }

  private static JButton navButton(String text) {
    JButton b = new JButton(text);
    b.setMargin(new Insets(0, 4, 0, 4));
    b.setFocusable(false);
    b.setContentAreaFilled(false);
    b.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    return b;
  }

  /** Lays out header, day labels and buttons after a show... flag changed. */
  private void rebuild() {
    prevYearButton.setVisible(showPreviousYearButton);
    prevButton.setVisible(showPreviousButton);
    nextButton.setVisible(showNextButton);
    nextYearButton.setVisible(showNextYearButton);
    dayPanel.removeAll();
    dayPanel.setLayout(new GridLayout(0, showWeekNumbers ? 8 : 7));
    if (showWeekNumbers) {
      dayPanel.add(headerLabel("KW"));
    }
    String[] names = new DateFormatSymbols(locale).getShortWeekdays();
    int first = Calendar.getInstance(locale).getFirstDayOfWeek();
    for (int i = 0; i < 7; i++) {
      String name = names[(first - 1 + i) % 7 + 1];
      if (!alwaysShowShortWeekLabels && name.length() > 2) {
        name = name.substring(0, 2);
      }
      dayPanel.add(headerLabel(name));
    }
    for (int i = 0; i < CELLS; i++) {
      if (showWeekNumbers && i % 7 == 0) {
        dayPanel.add(weekLabels[i / 7] = headerLabel(""));
      }
      dayPanel.add(dateLabels[i]);
    }
    buttonPanel.removeAll();
    if (showTodayButton) {
      buttonPanel.add(todayButton);
    }
    if (showNoneButton) {
      buttonPanel.add(noneButton);
    }
    if (showOKButton) {
      buttonPanel.add(okButton);
    }
    buttonPanel.setVisible(buttonPanel.getComponentCount() > 0);
    updateCalendar();
    revalidate();
    repaint();
  }

  private static JLabel headerLabel(String text) {
    JLabel l = new JLabel(text, SwingConstants.CENTER);
    l.setForeground(Color.GRAY);
    return l;
  }

  /** Creates the label of one of the 42 day cells; clicks on it must reach this panel. */
  protected JComponent createDateLabel(int index) {
    JButton b = new JButton();
    b.setMargin(new Insets(1, 2, 1, 2));
    b.setFocusable(false);
    b.setContentAreaFilled(false);
    b.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
    b.addActionListener(this);
    b.addMouseListener(_retargetMouseListener);
    b.addMouseMotionListener(_retargetMouseMotionListener);
    return b;
  }

  /** Shows one day on its label. */
  protected void updateDateLabel(JComponent dateLabel, Calendar date, boolean isSelected, boolean isToday, boolean withinCurrentMonth) {
    String text = date == null ? "" : String.valueOf(date.get(Calendar.DAY_OF_MONTH));
    if (dateLabel instanceof AbstractButton) {
      ((AbstractButton) dateLabel).setText(text);
      ((AbstractButton) dateLabel).setHorizontalAlignment(SwingConstants.CENTER);
    } else if (dateLabel instanceof JLabel) {
      ((JLabel) dateLabel).setText(text);
    }
    dateLabel.setEnabled(isEnabled() && date != null && dateModel.isValidDate(date));
    dateLabel.setOpaque(isSelected);
    Color fg = UIManager.getColor(isSelected ? "List.selectionForeground" : "List.foreground");
    dateLabel.setBackground(UIManager.getColor("List.selectionBackground"));
    dateLabel.setForeground(withinCurrentMonth || isSelected ? fg : Color.GRAY);
    dateLabel.setBorder(isToday && todayHighlighted ? BorderFactory.createLineBorder(Color.RED) : BorderFactory.createEmptyBorder(1, 1, 1, 1));
  }

  /** Shows the displayed month again (days, selection, title). */
  public void updateCalendar() {
    Calendar c = dateModel.createCalendarInstance();
    c.clear();
    c.setFirstDayOfWeek(Calendar.getInstance(locale).getFirstDayOfWeek());
    c.set(displayedYear, displayedMonth, 1);
    int offset = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
    c.add(Calendar.DATE, -offset);
    Calendar today = dateModel.createCalendarInstance();
    dayMap.clear();
    for (int i = 0; i < CELLS; i++) {
      Calendar d = (Calendar) c.clone();
      cellDates[i] = d;
      boolean within = d.get(Calendar.MONTH) == displayedMonth;
      if (within) {
        dayMap.put(d.get(Calendar.DAY_OF_MONTH), d.getTime());
      }
      boolean isToday = d.get(Calendar.YEAR) == today.get(Calendar.YEAR) && d.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
      updateDateLabel(dateLabels[i], d, selectionModel.isSelected(d.getTime()), isToday, within);
      c.add(Calendar.DATE, 1);
    }
    for (int row = 0; row < weekLabels.length; row++) {
      if (weekLabels[row] != null) {
        weekLabels[row].setText(String.valueOf(cellDates[row * 7].get(Calendar.WEEK_OF_YEAR)));
      }
    }
    monthLabel.setText(new DateFormatSymbols(locale).getMonths()[displayedMonth]);
    yearLabel.setText(String.valueOf(displayedYear));
    if (((Number) yearSpinner.getValue()).intValue() != displayedYear) {
      yearSpinner.setValue(displayedYear);
    }
    repaint();
  }

  /** The month name toggles a grid of the twelve months in place of the days. */
  private void showMonthMenu() {
    if (!showMonthMenu) {
      return;
    }
    boolean show = monthPanel.getParent() == null;
    remove(show ? dayPanel : monthPanel);
    add(show ? monthPanel : dayPanel, BorderLayout.CENTER);
    revalidate();
    repaint();
  }

  /** Moves the displayed month (of all panels of the viewer) by delta months. */
  protected void changeMonth(int delta) {
    if (delta == 0) {
      return;
    }
    if (calendarViewer != null) {
      calendarViewer.shiftMonths(delta);
    } else {
      setDisplayedMonth(displayedYear, displayedMonth + delta);
    }
  }

  /** Shows the given month; a month outside 0..11 rolls into the neighbouring years. */
  public void setDisplayedMonth(int year, int month) {
    displayedYear = year + Math.floorDiv(month, 12);
    displayedMonth = Math.floorMod(month, 12);
    updateCalendar();
  }

  public int getDisplayedYear() {
    return displayedYear;
  }

  public int getDisplayedMonth() {
    return displayedMonth;
  }

  private int indexOf(Object source) {
    for (int i = 0; i < CELLS; i++) {
      if (dateLabels[i] == source) {
        return i;
      }
    }
    return -1;
  }

  /** Selects the day under a pressed (or dragged) mouse, with Ctrl/Shift as in a list. */
  private void selectByMouse(MouseEvent e, boolean drag) {
    int i = indexOf(e.getComponent());
    if (i < 0 || !dateModel.isValidDate(cellDates[i])) {
      return;
    }
    Date date = cellDates[i].getTime();
    boolean multi = selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION;
    if (SwingUtilities.isRightMouseButton(e) && selectionModel.isSelected(date)) {
      return;
    }
    if (multi && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0 && anchor != null) {
      if (!drag && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) {
        selectionModel.clearSelection();
      }
      selectionModel.addSelectionInterval(anchor, date);
    } else if (multi && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
      selectionModel.addSelectionInterval(date, date);
      anchor = date;
    } else {
      selectionModel.setSelectedDate(date);
      anchor = date;
    }
  }

  private void retarget(MouseEvent e) {
    dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, this));
  }

  /** Day labels and the Today/None/OK buttons. */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == todayButton) {
      Calendar today = dateModel.createCalendarInstance();
      if (dateModel.isValidDate(today)) {
        setSelectedCalendar(today);
        commit(selectionModel.getSelectedDate());
      }
    } else if (source == noneButton) {
      selectionModel.clearSelection();
      commit(null);
    } else if (source == okButton) {
      commit(selectionModel.getSelectedDate());
    } else {
      int i = indexOf(source);
      if (i >= 0 && dateModel.isValidDate(cellDates[i])) {
        Date date = cellDates[i].getTime();
        if (!selectionModel.isSelected(date)) {
          selectionModel.setSelectedDate(date);
        }
        if (cellDates[i].get(Calendar.MONTH) != displayedMonth && calendarViewer == null) {
          setDisplayedMonth(cellDates[i].get(Calendar.YEAR), cellDates[i].get(Calendar.MONTH));
        }
        commit(date);
      }
    }
  }

  @Override
  public void setSelectedObject(Object value) {
    super.setSelectedObject(value);
    if (value instanceof Calendar) {
      setSelectedCalendar((Calendar) value);
    } else if (value instanceof Date) {
      setSelectedDate((Date) value);
    } else if (value == null) {
      selectionModel.clearSelection();
    }
  }

  public Date getSelectedDate() {
    return selectionModel.getSelectedDate();
  }

  public void setSelectedDate(Date date) {
    selectionModel.setSelectedDate(date);
    if (date != null) {
      Calendar c = dateModel.createCalendarInstance();
      c.setTime(date);
      if (calendarViewer != null) {
        calendarViewer.setDisplayedMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
      } else {
        setDisplayedMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
      }
    }
  }

  public Calendar getSelectedCalendar() {
    Date d = getSelectedDate();
    if (d == null) {
      return null;
    }
    Calendar c = dateModel.createCalendarInstance();
    c.setTime(d);
    return c;
  }

  public void setSelectedCalendar(Calendar calendar) {
    setSelectedDate(calendar == null ? null : calendar.getTime());
  }

  public DateModel getDateModel() {
    return dateModel;
  }

  public void setDateModel(DateModel dateModel) {
    this.dateModel = dateModel;
    updateCalendar();
  }

  public DateSelectionModel getSelectionModel() {
    return selectionModel;
  }

  public void setSelectionModel(DateSelectionModel selectionModel) {
    if (this.selectionModel != null) {
      this.selectionModel.removeDateSelectionListener(selectionListener);
    }
    this.selectionModel = selectionModel;
    selectionModel.addDateSelectionListener(selectionListener);
    if (dateLabels[CELLS - 1] != null) {
      updateCalendar();
    }
  }

  public CalendarViewer getCalendarViewer() {
    return calendarViewer;
  }

  void setCalendarViewer(CalendarViewer calendarViewer) {
    this.calendarViewer = calendarViewer;
  }

  /** The days of the displayed month, keyed by day of month. */
  public Map<Integer, Date> getDayMap() {
    return dayMap;
  }

  public JPanel getTitlePanel() {
    return titlePanel;
  }

  public JButton getPrevButton() {
    return prevButton;
  }

  public JButton getNextButton() {
    return nextButton;
  }

  public JButton getPrevYearButton() {
    return prevYearButton;
  }

  public JButton getNextYearButton() {
    return nextYearButton;
  }

  public JComponent getMonthLabel() {
    return monthLabel;
  }

  public JComponent getYearLabel() {
    return yearLabel;
  }

  public JSpinner getYearSpinner() {
    return yearSpinner;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (JComponent c : new JComponent[] { prevYearButton, prevButton, nextButton, nextYearButton, monthLabel, yearLabel, todayButton, noneButton, okButton }) {
      c.setEnabled(enabled);
    }
    updateCalendar();
  }

  public void disableMouseWheel() {
    removeMouseWheelListener(wheelListener);
  }

  public boolean isShowNoneButton() {
    return showNoneButton;
  }

  public void setShowNoneButton(boolean show) {
    showNoneButton = show;
    rebuild();
  }

  public boolean isShowTodayButton() {
    return showTodayButton;
  }

  public void setShowTodayButton(boolean show) {
    showTodayButton = show;
    rebuild();
  }

  public boolean isShowOKButton() {
    return showOKButton;
  }

  public void setShowOKButton(boolean show) {
    showOKButton = show;
    rebuild();
  }

  public boolean isShowWeekNumbers() {
    return showWeekNumbers;
  }

  public void setShowWeekNumbers(boolean show) {
    showWeekNumbers = show;
    rebuild();
  }

  public boolean isShowPreviousButton() {
    return showPreviousButton;
  }

  public void setShowPreviousButton(boolean show) {
    showPreviousButton = show;
    rebuild();
  }

  public boolean isShowNextButton() {
    return showNextButton;
  }

  public void setShowNextButton(boolean show) {
    showNextButton = show;
    rebuild();
  }

  public boolean isShowPreviousYearButton() {
    return showPreviousYearButton;
  }

  public void setShowPreviousYearButton(boolean show) {
    showPreviousYearButton = show;
    rebuild();
  }

  public boolean isShowNextYearButton() {
    return showNextYearButton;
  }

  public void setShowNextYearButton(boolean show) {
    showNextYearButton = show;
    rebuild();
  }

  public void setShowMonthMenu(boolean show) {
    showMonthMenu = show;
  }

  public boolean isTimeDisplayed() {
    return timeDisplayed;
  }

  /** Kept for the callers; this chooser picks days only. */
  public void setTimeDisplayed(boolean timeDisplayed) {
    // Unlike JIDE, where this flag adds a time editor to the panel, this stub only stores it, and
    // nothing in the class reads the field except isTimeDisplayed.
    this.timeDisplayed = timeDisplayed;
  }

  public void setTodayHighlighted(boolean todayHighlighted) {
    this.todayHighlighted = todayHighlighted;
    updateCalendar();
  }

  public void setAlwaysShowShortWeekLabels(boolean alwaysShort) {
    alwaysShowShortWeekLabels = alwaysShort;
    rebuild();
  }
}
