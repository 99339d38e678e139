/*
 * A date combo box that reads and writes dates as dd.MM.yyyy text and refuses dates before the
 * year 2000. Its popup gets a white background and a light-blue title. A constructor flag decides
 * whether the popup shows a "none" button. getDateString and setDate convert between text and the
 * box's calendar.
 */
package de.dalredor.EVAClient.module.zeiterfassung.util;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.BorderFactory;

public class MyDateChooserComboBox extends DateExComboBox{
    /**
     * Read by createDateChooserPanel. The two-argument constructor sets it only after
     * this(initialDate) has finished, so it applies to popups created after construction.
     */
    boolean showNoneButton;

    
    public MyDateChooserComboBox(String initialDate){
        super();
        showNoneButton = false;
        
        DefaultDateModel model = new DefaultDateModel();
        
        // min Datum setzen (keine unter 2000 möglich)
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000);
        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        // Only a lower bound is set; unlike Helpers.createDateChooseCombobox, there is no upper
        // bound, so future dates can be picked.
        model.setMinDate(cal);
        this.setDateModel(model);

        // Datumsformat ändern
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        
        // Heute
        Calendar c = Calendar.getInstance();
            
        // Datum im DateExComboBox setzen
        if (!initialDate.isEmpty()) {
            Date d;
            try {
                d = sdf.parse(initialDate);
                c.setTime(d);
            } catch (ParseException ex) {
                Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
            }

        }

        this.setCalendar(c);
        
        this.setOpaque(true);
        this.setFormat(sdf);
        this.setLocale(Locale.getDefault());
        
    }
    
    public MyDateChooserComboBox(String initialDate, boolean showNoneButton){
        this(initialDate);
        this.showNoneButton = showNoneButton;
    }
    
    
    @Override
    protected DateChooserPanel createDateChooserPanel() {
        DateChooserPanel panel = new DateChooserPanel(getDateModel(), isShowNoneButton());
        panel.setBackground(Color.WHITE);
        panel.getTitlePanel().setBackground(new Color(210, 230, 255));
        panel.getTitlePanel().setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        panel.setShowTodayButton(true);
        // Overrides the button flag passed to the DateChooserPanel constructor with this class's
        // own field.
        panel.setShowNoneButton(showNoneButton);
        return panel;
    }
    
    
    public void setDate(String dateString){
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        
        // Heute
        Calendar c = Calendar.getInstance();
            
        // Datum im DateExComboBox setzen
        if (!dateString.isEmpty()) {
            Date d;
            try {
                d = sdf.parse(dateString);
                c.setTime(d);
            } catch (ParseException ex) {
                Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
            }

        }

        this.setCalendar(c);
    }
    
    public String getDateString(){
        String dateString = "";
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        
        // Returns "" when no date is selected; otherwise two-digit day and month and a four-digit
        // year, separated by dots.
        if (this.getDate() != null) {
            dateString = sdf.format(this.getDate());
        }
        
        return dateString;
    }
    
}
