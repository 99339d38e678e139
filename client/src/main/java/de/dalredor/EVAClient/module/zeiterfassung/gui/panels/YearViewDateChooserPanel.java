/*
 * Draws one month of the yearly calendar as a JIDE DateChooserPanel, with year buttons and
 * mouse-wheel paging turned off. JIDE calls updateDateLabel for each day button, and the override
 * recolours it from maps held in Zeiterfassung. Those maps are keyed by the code of the person
 * that the surrounding ZeiterfassungCalendarViewer reports. Later steps overwrite earlier ones, so
 * precedence rises from weekend, to outside core hours, to holiday, to an absence entry, to the
 * selected day. Without a viewer or a code, only today's marking is applied.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateModel;
import com.jidesoft.combobox.DateSelectionModel;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.threeten.extra.YearWeek;

public class YearViewDateChooserPanel extends DateChooserPanel
{
    public YearViewDateChooserPanel(DateModel dm, DateSelectionModel dsm)
    {
        // The date model goes to the superclass. The selection model is set afterwards from the
        // caller, so the panel follows the selection the caller provides.
        super(dm);

        setSelectionModel(dsm);
        setBackground(Color.WHITE);
        getTitlePanel().setBackground(Constants.GREEN_TITLE_COLOR);
        getTitlePanel().setForeground(Color.WHITE);
        disableMouseWheel();
        setShowPreviousYearButton(false);
        setShowNextYearButton(false);
        getTitlePanel().setFont(getTitlePanel().getFont().deriveFont(Font.BOLD));
    }

    @Override
    protected void updateDateLabel(JComponent dateLabel, Calendar date, boolean isSelected, boolean isToday, boolean withinCurrentMonth)
    {
        // JIDE's own styling runs first, and everything below overrides it on the same button.
        super.updateDateLabel(dateLabel, date, isSelected, isToday, withinCurrentMonth);
        // The day label is cast to JButton, which relies on the superclass creating buttons for
        // day labels.
        JButton button = (JButton) dateLabel;

        button.setFocusable(false);
        button.setContentAreaFilled(false);
        button.setToolTipText(null);
        button.setOpaque(false);
        button.setBorder(null);

        // The bold font is derived before the plain reset, so that today can still be shown in
        // bold.
        Font boldButtonFont = button.getFont().deriveFont(Font.BOLD);

        // Setzt den Schrifttyp auf nicht Fett für alles was nicht Fett angezeigt wird.
        // Dadurch werden unerwartete Effekte wie nach vorn geschliffenen Text vermieden
        button.setFont(button.getFont().deriveFont(Font.PLAIN));

        // Today gets its border, colour and bold font before any background is chosen. A later
        // absence or selection may change its colours.
        if (isToday)
        {
            button.setForeground(Constants.TODAY_COLOR);
            button.setBorder(BorderFactory.createLineBorder(Color.BLUE.darker()));
            button.setToolTipText("Heute");
            button.setFont(boldButtonFont);
        }

        if (date != null && getCalendarViewer() != null && ((ZeiterfassungCalendarViewer) getCalendarViewer()).getDk() != null)
        {

            // The date is formatted as dd.MM.yyyy because both the absence map and the holiday map
            // are keyed in that form.
            String dateString = new SimpleDateFormat("dd.MM.yyyy").format(date.getTime());
            String absenceDetails = Zeiterfassung.getAbsenceMap().get(((ZeiterfassungCalendarViewer) getCalendarViewer()).getDk() + "$&" + dateString);

            // The weekday comes from parsing the formatted string back. Saturday and Sunday get
            // their own background, other days keep the default.
            DayOfWeek dayOfWeek = DayOfWeek.from(DateTimeFormatter.ofPattern("dd.MM.yyyy").parse(dateString));
            switch (dayOfWeek)
            {
                case SATURDAY:
                    button.setOpaque(true);
                    button.setBackground(Constants.SATURDAY_COLOR);
                    button.setToolTipText("Samstag");
                    break;

                case SUNDAY:
                    button.setOpaque(true);
                    button.setBackground(Constants.SUNDAY_COLOR);
                    button.setToolTipText("Sonntag");
                    break;

                default:
                    break;

            }

            // YearWeek uses the ISO week-based year. For example, 31.12.2024 is in week 1 of 2025,
            // so the key uses 2025 and 1.
            String year = String.valueOf(YearWeek.from(DateTimeFormatter.ofPattern("dd.MM.yyyy").parse(dateString)).getYear());
            int week = YearWeek.from(DateTimeFormatter.ofPattern("dd.MM.yyyy").parse(dateString)).getWeek();
            String dayOfWeekString = Helpers.getDayOfWeekString(dayOfWeek);

            // The key is code, week-based year, week and weekday name joined by "$&". Any entry
            // marks the day as outside core hours.
            if (Zeiterfassung.weekDaysAbsenceMap.get(((ZeiterfassungCalendarViewer) getCalendarViewer()).getDk() + "$&" + year + "$&" + week + "$&" + dayOfWeekString) != null)
            {
                button.setOpaque(true);
                button.setBackground(Constants.WEEKDAY_ABSENCE_COLOR);
                button.setForeground(Color.BLACK);
                button.setToolTipText("Außerhalb der Kernarbeitszeit");
            }

            // Feiertag
            String feiertag = Zeiterfassung.getFeiertageMap().get(dateString);
            // A holiday replaces the weekend or core-hours colour, and its name becomes the
            // tooltip.
            if (feiertag != null && !feiertag.isEmpty())
            {
                button.setOpaque(true);
                button.setBackground(Constants.HOLIDAY_COLOR);
                button.setForeground(Color.WHITE);
                button.setToolTipText(feiertag);
            }

            // Abwesenheit
            if (absenceDetails != null)
            {
                // The stored value is the type, followed by "$&" and an optional time range.
                // Without a separator, the time is empty and nothing is appended.
                String absenceType = absenceDetails.split("\\$\\&")[0];

                String time = absenceDetails.split("\\$\\&").length > 1 ? absenceDetails.split("\\$\\&")[1] : ""; // Uhrzeit Von-Bis

                Color backgroundColor = Constants.ABSENCE_COLOR;
                Color foregroundColor = Color.WHITE;

                // Exact type names get fixed colours and tooltips. An unknown type gets the
                // absence colour and an HTML tooltip, with each $LINESPLIT& shown as a line break.
                switch (absenceType.trim())
                {
                    case "Urlaub":
                        backgroundColor = Constants.VACATION_COLOR;
                        button.setToolTipText("Urlaub");
                        break;

                    case "Urlaubsantrag":
                        backgroundColor = Constants.VACATION_REQUEST_COLOR;
                        button.setToolTipText("Urlaub beantragt");
                        break;

                    case "Abwesenheit":
                        backgroundColor = Constants.ABSENCE_COLOR;
                        button.setToolTipText("Abwesenheit");
                        break;

                    case "Krankheit":
                        backgroundColor = Constants.ILLNESS_COLOR;
                        button.setToolTipText("Krankheit");
                        break;

                    case "Abwesenheitsantrag":
                        backgroundColor = Constants.ABSENCE_REQUEST_COLOR;
                        button.setToolTipText("Abwesenheit beantragt");
                        break;

                    default:
                        backgroundColor = Constants.ABSENCE_COLOR;
                        button.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
                        break;
                }

                // These prefix checks use the untrimmed type. A detailed entry such as "Urlaub ("
                // plus text first falls into default above, and here gets its proper colour.
                if (absenceType.startsWith("Abwesenheit ("))
                {
                    backgroundColor = Constants.ABSENCE_COLOR;
                    button.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
                }
                else if (absenceType.startsWith("Urlaub ("))
                {
                    backgroundColor = Constants.VACATION_COLOR;
                    button.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
                }
                else if (absenceType.startsWith("Urlaubsantrag ("))
                {
                    backgroundColor = Constants.VACATION_REQUEST_COLOR;
                    button.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
                }
                else if (absenceType.startsWith("Abwesenheitsantrag ("))
                {
                    backgroundColor = Constants.ABSENCE_REQUEST_COLOR;
                    button.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
                }
                else if (absenceType.startsWith("Krankheit ("))
                {
                    backgroundColor = Constants.ILLNESS_COLOR;
                    button.setToolTipText("<html>" + absenceType.replace("$LINESPLIT&", "<br>") + "</html>");
                }
                // Uhrzeit Von-Bis an den Tooltip anhaengen
                if (time.contains("-"))
                {
                    // For a plain tooltip "Urlaub" and time "08:00-12:00", this gives "Urlaub von
                    // 08:00-12:00 Uhr". An HTML tooltip loses its closing tag, the text is added,
                    // and the tag is appended again.
                    String tooltipText = button.getToolTipText().replace("</html>", "") + " von " + time + " Uhr";

                    if (tooltipText.contains("<html>"))
                    {
                        tooltipText += "</html>";
                    }

                    button.setToolTipText(tooltipText);
                }

                // Every absence is drawn with white text, whatever its type.
                button.setOpaque(true);
                button.setBackground(backgroundColor);
                button.setForeground(foregroundColor);
            }

            // Selection is applied last, so the selected day always shows the title green with a
            // blue border, above any absence or holiday colour.
            if (isSelected)
            {
                button.setBorder(BorderFactory.createLineBorder(Color.BLUE.darker()));
                button.setOpaque(true);
                button.setBackground(Constants.GREEN_TITLE_COLOR);
                button.setForeground(Color.WHITE);
            }
        }
    }
}
