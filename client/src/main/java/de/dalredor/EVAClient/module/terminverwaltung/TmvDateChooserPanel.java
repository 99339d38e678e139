/*
 * Renders the month grid of a date chooser whose day cells are flat buttons styled from per-day
 * information for the current appointment calendar. The constructor styles the title bar and the
 * navigation buttons that are shown, then registers the item listener and selection model. On each
 * redraw, updateDateLabel asks the TmvCalendarViewer for an info string about the day and sets
 * colour, font, tooltip and background from it. setTerminKalender and setAnzmod2 store the
 * calendar and the week-highlight state that updateDateLabel reads, and each calls updateCalendar
 * so the change shows.
 */
package de.dalredor.EVAClient.module.terminverwaltung;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateModel;
import com.jidesoft.combobox.DateSelectionModel;
import com.jidesoft.swing.AutoRepeatButtonUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.Border;

/** 
 * <p>
 * TmvDateChooserPanel ist eine
 * {@link com.jidesoft.combobox.DateChooserPanel}, welche den Monatsanzeiger
 * (Kalenderanzeiger) bildet.
 * </p>
 *
 */
@SuppressWarnings("serial")
public class TmvDateChooserPanel extends DateChooserPanel {

    /**
     * Light blue used for the title bar, for the selected day and for the days of the highlighted
     * week.
     */
    private static final Color COLOR_BLUE_DEFA = new Color(210, 230, 255);
    private static final Color COLOR_BLUE_DARK = Color.BLUE.darker();
    private static final Color COLOR_BLUE_DARKER = COLOR_BLUE_DARK.darker();
    private static final Color COLOR_RED_DARK = Color.RED.darker();
    private static final Color COLOR_RED_DARKER = COLOR_RED_DARK.darker();

    private static final Border emptyBorder = BorderFactory.createEmptyBorder();
    private static final Border lineBorder = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
    private static final Border lineBorderBlue = BorderFactory.createLineBorder(COLOR_BLUE_DARK);

    private String terminKalender;
    private String anzmod2;
    private Calendar weekShown;
    private TmvCalendarViewer tmvCalendarViewer;
    private Font plainButtonFont;
    private Font boldButtonFont;

    /**
     * Konstruiert ein Objekt von TmvDateChooserPanel aus dem übergebenen
     * {@link DateModel}, {@link DateSelectionModel} und {@link ItemListener}.
     * 
     * @param model
     *            Das zu verwendende {@link DateModel}
     * @param selectionModel
     *            Das zu verwendende {@link DateSelectionModel}
     * @param itemListener
     *            Ein zu registrierender {@link ItemListener}
     */
    public TmvDateChooserPanel(DateModel model, DateSelectionModel selectionModel, ItemListener itemListener) {
        super(model, false, false, true);

        setBackground(Color.WHITE);
        setBorder(emptyBorder);

        // The title panel gets the light blue fill and a grey line border, so it stands apart from
        // the white day area.
        getTitlePanel().setBackground(COLOR_BLUE_DEFA);
        getTitlePanel().setBorder(lineBorder);

        setTodayHighlighted(true);

        // Each navigation button is styled only if the panel shows it; AutoRepeatButtonUtils makes
        // a held button keep stepping instead of firing once.
        if (isShowPreviousButton()) {
            getPrevButton().setBorder(emptyBorder);
            getPrevButton().setToolTipText("Einen Monat zur\u00fcck");
            AutoRepeatButtonUtils.install(getPrevButton());
        }

        if (isShowNextButton()) {
            getNextButton().setBorder(emptyBorder);
            getNextButton().setToolTipText("Einen Monat vor");
            AutoRepeatButtonUtils.install(getNextButton());
        }

        if (isShowPreviousYearButton()) {
            getPrevYearButton().setText("");
            getPrevYearButton().setBorder(emptyBorder);
            getPrevYearButton().setToolTipText("Ein Jahr zur\u00fcck");
            AutoRepeatButtonUtils.install(getPrevYearButton());
        }

        if (isShowNextYearButton()) {
            getNextYearButton().setBorder(emptyBorder);
            getNextYearButton().setToolTipText("Ein Jahr vor");
            AutoRepeatButtonUtils.install(getNextYearButton());
        }

        // The listener and the selection model are attached only after all styling is done.
        addItemListener(itemListener);
        setSelectionModel(selectionModel);

        setFocusable(false);
    }

    @Override
    protected JComponent createDateLabel(int index) {
        // Days are buttons, so they get rollover feedback; the panel itself is the action
        // listener, and the inherited retarget listeners pass the button's mouse events on.
        JButton button = new JButton();

        button.addActionListener(this);
        button.addMouseMotionListener(_retargetMouseMotionListener);
        button.addMouseListener(_retargetMouseListener);

        button.setRolloverEnabled(true);

        return button;
    }

    @Override
    protected void updateDateLabel(JComponent dateLabel, Calendar date, boolean isSelected, boolean isToday, boolean withinCurrentMonth) {
        super.updateDateLabel(dateLabel, date, isSelected, isToday, withinCurrentMonth);

        // getCalendarViewer can still be null on early redraws, so the cast is cached the first
        // time a viewer is present.
        if (tmvCalendarViewer == null && getCalendarViewer() != null) {
            tmvCalendarViewer = (TmvCalendarViewer) getCalendarViewer();
        }

        JButton button = (JButton) dateLabel;

        // Both fonts are derived once, from the first day button's font, and then shared by every
        // cell.
        if (plainButtonFont == null) {
            plainButtonFont = button.getFont().deriveFont(Font.PLAIN);
        }
        if (boldButtonFont == null) {
            boldButtonFont = button.getFont().deriveFont(Font.BOLD);
        }

        // These properties are reset on every call, so a tooltip, fill or bold font from the day
        // the cell showed before does not carry over.
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        button.setToolTipText(null);
        button.setOpaque(false);

        button.setFont(plainButtonFont);

        // Without a date or an appointment calendar, the cell keeps only the superclass look and
        // the reset above.
        if (date != null && terminKalender != null) {
            if (isSelected) {
                button.setBorder(lineBorderBlue);
                button.setOpaque(true);
                button.setBackground(COLOR_BLUE_DEFA);
            } else {
                button.setBorder(null);
            }

            if (isToday) {
                button.setForeground(Color.RED);
                button.setToolTipText("Heute");
                button.setFont(boldButtonFont);
            }

            String dateInfos = tmvCalendarViewer.dateInfo(terminKalender, date);

            if (dateInfos != null) {
                // Splits on a literal '^' into at most three parts. For example "A^B^C^D" gives
                // "A", "B" and "C^D". A string with fewer than three parts changes nothing.
                String[] dateInfo = dateInfos.split("\\^", 3);

                if (dateInfo.length == 3) {
                    if (!"0".equals(dateInfo[0])) {
                        if ("2".equals(dateInfo[0])) {
                            // Days outside the current month get the darker shade of the same
                            // colour.
                            button.setForeground(withinCurrentMonth ? COLOR_RED_DARK : COLOR_RED_DARKER);
                            button.setFont(boldButtonFont);
                            button.setToolTipText(dateInfo[1]);
                        } else if ("3".equals(dateInfo[0])) {
                            button.setForeground(withinCurrentMonth ? COLOR_BLUE_DARK : COLOR_BLUE_DARKER);
                            button.setFont(boldButtonFont);
                            // The second and third parts are put into the tooltip as the start and
                            // end of a range.
                            button.setToolTipText("Keine Praxis vom " + dateInfo[1] + " bis zum " + dateInfo[2]);
                        } else {
                            button.setForeground(Color.GRAY);
                            button.setToolTipText("Kein Praxisbetrieb");
                        }
                    } else {
                        // Status "0" days only get a fill when mode "1" is active and the day
                        // falls in the same year and week number as weekShown.
                        if ("0".equals(dateInfo[0]) && "1".equals(anzmod2) && weekShown != null && date.get(Calendar.YEAR) == weekShown.get(Calendar.YEAR) && date.get(Calendar.WEEK_OF_YEAR) == weekShown.get(Calendar.WEEK_OF_YEAR)) {
                            button.setOpaque(true);
                            button.setBackground(COLOR_BLUE_DEFA);
                        }
                    }
                }
            }
        }
    }

    /**
     * Setzt den Terminkalender, der zu rendern ist.
     * 
     * @param terminKalender
     *            das zu rendernde Terminkalenderkürzel
     */
    public void setTerminKalender(String terminKalender) {
        // Redraws the grid so the day info is fetched again for the new calendar.
        this.terminKalender = terminKalender;
        updateCalendar();
    }

    /**
     * Setzt den Anzeigemodus und die angezeigte Woche.
     * 
     * @param wochenSuchAnzeige
     *            Der Anzeigemodus ("1" hebt die angezeigte Woche hervor)
     * @param weekShown
     *            Die anzuzeigende Woche
     */
    public void setAnzmod2(String wochenSuchAnzeige, Calendar weekShown) {
        // Mode and week are stored together before one redraw, so both changes appear at once.
        anzmod2 = wochenSuchAnzeige;
        this.weekShown = weekShown;
        updateCalendar();
    }

}
