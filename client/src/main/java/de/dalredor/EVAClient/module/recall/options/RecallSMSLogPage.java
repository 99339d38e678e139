/*
 * Builds an options page for the SMS allowance: a monthly SMS count, a contract start date, a save
 * button and, when stored SMS data exists, a pie chart. Stored settings come from DBHandler as one
 * string split on the literal "$?", with the count first and the date second. The save handler
 * writes both back, the date in dd.MM.yyyy form. The static showsavedSetting fills the widgets
 * from that string and reports whether settings were found; since it works on the static fields, a
 * page must be built before it is called.
 */
package de.dalredor.EVAClient.module.recall.options;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.swing.JideTabbedPane;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.gui.charts.SMSPieChart;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * <p>
 * GUI for the functionality SMS in the module
 */
public class RecallSMSLogPage extends OptionPage implements ActionListener {

    private JLabel allSMSLabel, smsDateLabel;

    private JPanel panel;

    /**
     * Static so that the static showsavedSetting can fill them; each newly built page replaces
     * them for every caller.
     */
    private static JTextField allSMSField;
    private static DateExComboBox smsStartDateBox;
    private JButton saveButton;

    /**
     * Constructor
     * 
     * @param name
     *            - name of the option page
     * @param icon
     *            - icon of the option page
     */
    public RecallSMSLogPage(String name, Icon icon) {
        super(name, icon);
        initComponents();
        showsavedSetting();
    }

    /**
     * Initializing the main GUI within an jscrollpanel
     */
    private void initComponents() {
        final JScrollPane scrollPane = new JScrollPane(createRecallPage(this));
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Creates the main GUI
     * 
     * @return JideTabbedPane
     */
    private JideTabbedPane createRecallPage(final AbstractDialogPage page) {

        allSMSLabel = new JLabel("Verfügbare SMS im Monat");
        allSMSLabel.setForeground(Constants.EBACKGROUND2);
        allSMSLabel.setFont(Constants.FONT_14);

        smsDateLabel = new JLabel("Datum Vertragsbeginn:");
        smsDateLabel.setForeground(Constants.EBACKGROUND2);
        smsDateLabel.setFont(Constants.FONT_14);

        // The date model's lower bound is the first day of year 1980; the same Calendar is then
        // reset to today at 12:00:00.000 and used as the initial value.
        DefaultDateModel model = new DefaultDateModel();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1980);
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getMinimum(Calendar.DAY_OF_YEAR));
        model.setMinDate(calendar);

        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The popup shows a date-only chooser with OK and Today buttons and without a None button.
        smsStartDateBox = new DateExComboBox(model) {
            public PopupPanel createPopupComponent() {
                DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                dcp.setShowOKButton(true);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
                dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
                return dcp;
            }
        };

        smsStartDateBox.setCalendar(calendar);
        // The display adds a weekday before dd.MM.yyyy, while saving and loading use plain
        // dd.MM.yyyy.
        smsStartDateBox.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        smsStartDateBox.setFocusLostBehavior(3);
        smsStartDateBox.setPopupCancelBehavior(3);
        smsStartDateBox.setEditable(true);
        smsStartDateBox.setInvalidValueAllowed(false);
        smsStartDateBox.setPrototypeDisplayValue("01.01.0000");
        smsStartDateBox.addActionListener(this);
        smsStartDateBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        smsDateLabel.setLabelFor(smsStartDateBox);

        allSMSField = new JTextField(10);

        saveButton = new JButton();
        saveButton.setIcon(Constants.KATSAVE_ICON);
        saveButton.addActionListener(this);

        panel = new JPanel(new MigLayout());
        panel.add(allSMSLabel);
        panel.add(allSMSField, "wrap");
        panel.add(smsDateLabel);
        panel.add(smsStartDateBox);
        panel.add(saveButton, "wrap");
        // Runs after both static fields exist, because showsavedSetting writes to them; the chart
        // is added only if the stored data has a date part and its count part is not empty.
        if (showsavedSetting().equals(true)) {
            String[] smsData = DBHandler.getSMSDate().split("\\$\\?");
            if (!smsData[0].equals("")) {
                panel.add(new SMSPieChart());
            }
        }

        add(panel);

        JideTabbedPane tabbedPane = new JideTabbedPane(JTabbedPane.TOP);
        tabbedPane.setOpaque(true);
        tabbedPane.addTab("SMS Info", Constants.SMALLLOG_ICON, panel);
        tabbedPane.setBoldActiveTab(true);

        return tabbedPane;
    }

    /*
     * @see com.jidesoft.dialog.AbstractDialogPage#saveSettings()
     */
    @Override
    public void saveSettings() {
        super.saveSettings();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The date box also reports to this listener, but only the save button triggers any work.
        if (e.getSource().equals(saveButton)) {
            // The selected item is cast to Calendar and its date is formatted with zero-padded day
            // and month and a four-digit year, then saved together with the count text as typed.
            Calendar cal = (Calendar) smsStartDateBox.getSelectedItem();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            String h = sdf.format(cal.getTime());
            DBHandler.saveSMSSum(allSMSField.getText(), h);
        }
    }

    /**
     * Shows the settings
     * 
     * @return true if saved settings were found
     */
    public static Boolean showsavedSetting() {
        boolean cm = false;
        new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        // At least two parts are needed: part 0 fills the count field and part 1 is parsed as
        // dd.MM.yyyy into the date box. An empty stored string splits into a single empty part, so
        // nothing is filled and false is returned.
        String[] einstData = DBHandler.getSMSDate().split("\\$\\?");
        if (einstData.length > 1) {
            allSMSField.setText(einstData[0]);
            try {
                smsStartDateBox.setSelectedItem(sdf.parse(einstData[1]));
            } catch (ParseException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
            cm = true;
        } else {
            cm = false;
        }
        return cm;
    }

}
