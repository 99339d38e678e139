/*
 * Builds the date pickers used by the recall dialogs: seven DateExComboBox instances and three
 * labels, all published through static fields. Each construction of RecallDatumModel recreates
 * them and overwrites the earlier ones. Six boxes share one DefaultDateModel whose minimum date is
 * 1 January 1980, and the end-date box datumComboBox6 gets its own model with the same minimum.
 * All boxes share the same popup styling, format and editing setup. They differ in starting value,
 * in the popup's OK button and constructor flags, and in the listener on datumComboBox6, which
 * disables the quick-filter checkboxes of RecallListDialog once a date is chosen.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.PopupPanel;

import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class RecallDatumModel extends DateExComboBox {

    /**
     * datumComboBox through datumComboBox5 share one date model; datumComboBox6 has its own.
     */
    static public DateExComboBox datumComboBox, datumComboBox1, datumComboBox2, datumComboBox3, datumComboBox4, datumComboBox5, datumComboBox6;

    /**
     * Each label text starts with a space. setLabelFor ties dateChooserLabel to datumComboBox,
     * vonLabel to datumComboBox1 and bisLabel to datumComboBox2.
     */
    static public JLabel dateChooserLabel, vonLabel, bisLabel;

    /**
     * Builds all the static controls as a side effect; the instance itself serves as the listener
     * registered on the first six boxes.
     */
    public RecallDatumModel() {
        initComponent();
    }

    private void initComponent() {
        dateChooserLabel = new JLabel(" Bis");
        dateChooserLabel.setFont(Constants.FONT_14);

        vonLabel = new JLabel(" Von");
        vonLabel.setFont(Constants.FONT_14);

        bisLabel = new JLabel(" Bis");
        bisLabel.setFont(Constants.FONT_14);

        // The minimum becomes 1 January 1980: the year is set to 1980, then the day of year is set
        // to its smallest value, 1. The time of day stays at the clock time from
        // Calendar.getInstance.
        DefaultDateModel model = new DefaultDateModel();
        Calendar calendar = Calendar.getInstance();
        final int calendar_value = 1980;
        calendar.set(Calendar.YEAR, calendar_value);
        int dayOfYear = Calendar.DAY_OF_YEAR;
        calendar.set(dayOfYear, calendar.getMinimum(dayOfYear));
        model.setMinDate(calendar);

        // The same Calendar is then reset to today at 12:00:00.000. It becomes the starting value
        // of datumComboBox, datumComboBox1, datumComboBox3 and datumComboBox4, so each starts on
        // today's date with a fixed time of day that the date-only format does not show.
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Each box overrides createPopupComponent so its popup is built from that box's own date
        // model and locale whenever the popup component is requested.
        datumComboBox = new DateExComboBox(model) {

            @Override
            public PopupPanel createPopupComponent() {
                // The popup hides the time display and the None and OK buttons and shows a Today
                // button. The title panel color is set twice, and the second call,
                // Constants.EBACKGROUND2, is the one that remains.
                final DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                dcp.setShowOKButton(false);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
                dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
                return dcp;
            }

        };

        datumComboBox.setCalendar(calendar);
        // Dates are shown and typed as an abbreviated weekday name, then two-digit day and month
        // and a four-digit year, separated by dots.
        datumComboBox.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        datumComboBox.setFocusLostBehavior(3);
        datumComboBox.setPopupCancelBehavior(3);
        datumComboBox.setEditable(true);
        // Typed text that does not parse as a date in this format is not accepted as a value.
        datumComboBox.setInvalidValueAllowed(false);
        // The prototype string only sizes the box's preferred width; it is not a selectable date.
        datumComboBox.setPrototypeDisplayValue("01.01.0000");
        // Registers the outer RecallDatumModel instance, itself a DateExComboBox, so action events
        // reach the actionPerformed it inherits.
        datumComboBox.addActionListener(this);
        // Empty border in top, left, bottom, right order: 5 pixels of padding on the left only.
        datumComboBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        dateChooserLabel.setLabelFor(datumComboBox);

        datumComboBox1 = new DateExComboBox(model) {

            @Override
            public PopupPanel createPopupComponent() {
                final DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                dcp.setShowOKButton(false);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
                dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
                return dcp;
            }

        };

        datumComboBox1.setCalendar(calendar);
        datumComboBox1.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        datumComboBox1.setFocusLostBehavior(3);
        datumComboBox1.setPopupCancelBehavior(3);
        datumComboBox1.setEditable(true);
        datumComboBox1.setInvalidValueAllowed(false);
        datumComboBox1.setPrototypeDisplayValue("01.01.0000");
        datumComboBox1.addActionListener(this);
        datumComboBox1.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        vonLabel.setLabelFor(datumComboBox1);

        datumComboBox2 = new DateExComboBox(model) {

            @Override
            public PopupPanel createPopupComponent() {
                final DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                dcp.setShowOKButton(false);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
                dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
                return dcp;
            }

        };

        // Unlike its siblings, datumComboBox2 gets no setCalendar call, so it does not receive the
        // today-at-noon starting value.
        datumComboBox2.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        datumComboBox2.setFocusLostBehavior(3);
        datumComboBox2.setPopupCancelBehavior(3);
        datumComboBox2.setEditable(true);
        datumComboBox2.setInvalidValueAllowed(false);
        datumComboBox2.setPrototypeDisplayValue("01.01.0000");
        datumComboBox2.addActionListener(this);
        datumComboBox2.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        bisLabel.setLabelFor(datumComboBox2);

        datumComboBox3 = new DateExComboBox(model) {

            @Override
            public PopupPanel createPopupComponent() {
                final DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                dcp.setShowOKButton(false);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
                dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
                return dcp;
            }

        };

        datumComboBox3.setCalendar(calendar);
        datumComboBox3.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        datumComboBox3.setFocusLostBehavior(3);
        datumComboBox3.setPopupCancelBehavior(3);
        datumComboBox3.setEditable(true);
        datumComboBox3.setInvalidValueAllowed(false);
        datumComboBox3.setPrototypeDisplayValue("01.01.0000");
        datumComboBox3.addActionListener(this);
        datumComboBox3.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        datumComboBox4 = new DateExComboBox(model) {

            @Override
            public PopupPanel createPopupComponent() {
                final DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                // This is the only popup of the seven that shows an OK button.
                dcp.setShowOKButton(true);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
                dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
                return dcp;
            }

        };

        datumComboBox4.setCalendar(calendar);
        datumComboBox4.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        datumComboBox4.setFocusLostBehavior(3);
        datumComboBox4.setPopupCancelBehavior(3);
        datumComboBox4.setEditable(true);
        datumComboBox4.setInvalidValueAllowed(false);
        datumComboBox4.setPrototypeDisplayValue("01.01.0000");
        datumComboBox4.addActionListener(this);
        datumComboBox4.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        datumComboBox5 = new DateExComboBox(model) {

            @Override
            public PopupPanel createPopupComponent() {
                // This popup panel is constructed with a different combination of the three
                // boolean flags than the other boxes.
                final DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, false, true, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                dcp.setShowOKButton(false);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
                dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
                return dcp;
            }

        };
        // Starts empty instead of on today's date; datumComboBox6 does the same.
        datumComboBox5.setCalendar(null);
        datumComboBox5.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        datumComboBox5.setFocusLostBehavior(3);
        datumComboBox5.setPopupCancelBehavior(3);
        datumComboBox5.setEditable(true);
        datumComboBox5.setInvalidValueAllowed(false);
        datumComboBox5.setPrototypeDisplayValue("01.01.0000");
        datumComboBox5.addActionListener(this);
        datumComboBox5.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        // Separate model for the end-date box, so its minimum is held apart from the six other
        // boxes. It is again 1 January 1980; calendar.getMinimum is read from the first Calendar,
        // and for DAY_OF_YEAR that minimum is 1 in either instance.
        DefaultDateModel bismodel = new DefaultDateModel();
        Calendar calendar1 = Calendar.getInstance();
        final int calendarValue1 = 1980;
        calendar1.set(Calendar.YEAR, calendarValue1);
        int dayOfyear = Calendar.DAY_OF_YEAR;
        calendar1.set(dayOfyear, calendar.getMinimum(dayOfyear));
        bismodel.setMinDate(calendar1);

        calendar1.setTime(new Date());
        calendar1.set(Calendar.HOUR_OF_DAY, 12);
        calendar1.set(Calendar.MINUTE, 0);
        calendar1.set(Calendar.SECOND, 0);
        calendar1.set(Calendar.MILLISECOND, 0);

        datumComboBox6 = new DateExComboBox(bismodel) {

            @Override
            public PopupPanel createPopupComponent() {
                final DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                dcp.setShowOKButton(false);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
                dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
                return dcp;
            }

        };

        datumComboBox6.setCalendar(null);
        datumComboBox6.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        datumComboBox6.setFocusLostBehavior(3);
        datumComboBox6.setPopupCancelBehavior(3);
        datumComboBox6.setEditable(true);
        datumComboBox6.setInvalidValueAllowed(false);
        datumComboBox6.setPrototypeDisplayValue("01.01.0000");
        // This box gets its own anonymous listener instead of the outer instance.
        datumComboBox6.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // once an end date is chosen, the quick filter boxes are disabled
                if (datumComboBox6.getSelectedItem() != null) {
                    // The four checkboxes are static fields of RecallListDialog and must already
                    // exist when the event fires, or this throws NullPointerException. Clearing
                    // the date later does not enable them again here.
                    RecallListDialog.fallBox.setEnabled(false);
                    RecallListDialog.heuteBox.setEnabled(false);
                    RecallListDialog.wochenBox.setEnabled(false);
                    RecallListDialog.wvBox.setEnabled(false);

                }
            }

        });

        datumComboBox6.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

    }

}
