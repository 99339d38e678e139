/*
 * Static helpers for the time-tracking module: converting between second or minute counts and
 * hh:mm(:ss) text, building a styled date combo box, reading the part-time flag through DBHandler,
 * German weekday names and decimal rounding. getTimeString and getSecondsOfTimeString work in
 * opposite directions over the same colon-separated format.
 */
package de.dalredor.EVAClient.module.zeiterfassung.util;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.BorderFactory;

public class Helpers {
    
    /*
    * Liefert eine Dauer in Sekunden im Format hh:mm bzw. hh:mm:ss
    */
    public static String getTimeString(long duration, boolean showSeconds){
        // Integer division truncates toward zero, so under one hour hh is "0" even for negative
        // durations, and the sign then appears only in mm and ss.
        String hh = String.valueOf(duration/3600);
        if (hh.length() == 1) hh = "0" + hh;
        String mm = String.valueOf((duration/60)%60).trim();
        String ss = String.valueOf(duration%60).trim();
        
        // negatives vorzeichen entfernen
        if (duration < 0){
            mm = mm.startsWith("-") ? mm.substring(1, mm.length()) : mm;
            ss = ss.startsWith("-") ? ss.substring(1, ss.length()) : ss;
        }
       
        // Rundung
        if (mm.isEmpty())mm = "0";
        // Without seconds, 30 or more seconds round the minutes up. Minutes reaching 60 carry into
        // the hours, away from zero for negative hours. Example: 3690 s gives hh "01", mm "1", ss
        // "30" and becomes "01:02"; −7170 s gives hh "-1", mm "59", ss "30" and becomes "-2:00".
        if (!ss.isEmpty() && showSeconds == false){
            if (Integer.parseInt(ss) >= 30){
                mm = String.valueOf(Integer.parseInt(mm) + 1);
                if (mm.equals("60")) {
                    if (Integer.parseInt(hh) < 0)hh = String.valueOf(Integer.parseInt(hh) - 1);
                    else hh = String.valueOf(Integer.parseInt(hh) + 1);
                    if (hh.length() == 1) hh = "0" + hh;
                    mm = "00";
                }
            }
        }
        
        // null-stellen hinzufügen
        if (!hh.equals("0") && mm.length() == 1) mm = "0" + mm;
        if (ss.length() == 1) ss = "0" + ss;
            
            
        hh = hh.equals("0") ? "00:" : hh+":";
        mm = (mm.equals("0") || mm.isEmpty()) ? "00" : mm;
        ss = showSeconds ? ":" + ss : "";

        String returnString = hh+mm+ss;
        
        // Adds the sign lost when the hours were zero, e.g. −90 s gives "00:02" (the 30 seconds
        // round up) and then "-00:02".
        if (duration < 0 && !returnString.startsWith("-")) returnString = "-"+ returnString;
        
        return returnString;
    }
    
    public static String getMinutesInHoursAndMinutes(long minuten){
        // Throws ArithmeticException when the minutes do not fit into an int. Example: 125 gives
        // "02:05"; for −65 the sign stays only in the hours, giving "-1:05".
        int minutenInt = Math.toIntExact(minuten);
        String hh = String.valueOf(minutenInt/60);
        String mm = String.valueOf(minutenInt%60);
        
        if (mm.startsWith("-")) mm = mm.substring(1, mm.length());
        
        return ((hh.length() == 1 ? "0"+hh : hh) + ":" + (mm.length() == 1 ? "0"+mm : mm));
    }
    
    /**
     * Parameter: String timeString im Format hh:mm:ss.
     * Fehlende Minuten oder Sekunden zählen als 0.
     */
    public static long getSecondsOfTimeString(String timeString){
        
        // A leading minus applies to every part, so "-01:30" yields −3600 − 1800 = −5400. A part
        // that is not a number, including an empty string, makes Long.parseLong throw
        // NumberFormatException.
        String[] timeSplit = timeString.split(":");
        
        long hours = timeSplit.length > 0 ? Long.parseLong(timeSplit[0]) : 0;
        long minutes = timeSplit.length > 1 ? Long.parseLong(timeString.startsWith("-") ? "-"+timeSplit[1] : timeSplit[1]) : 0;
        long seconds = timeSplit.length > 2 ? Long.parseLong(timeString.startsWith("-") ? "-"+timeSplit[2] : timeSplit[2]) : 0;
        
        return hours*3600 + minutes*60 + seconds;

    }
    
    public static DateExComboBox createDateChooseCombobox(String initialDate) {
        DefaultDateModel model = new DefaultDateModel();
        
        // min Datum setzen
        Calendar cal = Calendar.getInstance();
        // Sets the lower bound to the first day of the year 2000. The time of day stays the
        // current one.
        cal.set(Calendar.YEAR, 2000);
        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        model.setMinDate(cal);
        
        // Maximum: Heute
        model.setMaxDate(Calendar.getInstance());
        
        
        // style anpassen
        DateExComboBox dpFromComboDatum = new DateExComboBox(model) {
            protected DateChooserPanel createDateChooserPanel() {
                DateChooserPanel datumPanel = new DateChooserPanel(getDateModel(), isShowNoneButton());
                datumPanel.setBackground(Color.WHITE);
                datumPanel.getTitlePanel().setBackground(new Color(210, 230, 255));
                datumPanel.getTitlePanel().setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
                datumPanel.setShowTodayButton(true);
                datumPanel.setShowNoneButton(false);
                
                return datumPanel;
            }
        };
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        
        // Heute
        Calendar c = Calendar.getInstance();
            
        // Setze Datum im DateExComboBox
        if (!initialDate.isEmpty()) {
            Date d;
            try {
                d = sdf.parse(initialDate);
                c.setTime(d);
            } catch (ParseException ex) {
                Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
            }

        }
            
        
        dpFromComboDatum.setCalendar(c);
        
        dpFromComboDatum.setOpaque(true);
        dpFromComboDatum.setFormat(sdf);
        dpFromComboDatum.setLocale(Locale.getDefault());
        
        return dpFromComboDatum;
    }
    
    /**
     * Prüft ob User Teilzeitkraft ist
     */
    public static boolean isPartTimeWorker(String dk){
        // The MUMPS command writes the stored flag, or an empty string if the node is unset,
        // through $G. Only the exact reply "1" counts as part-time; a failed call returns "" and
        // so gives false. dk goes through MumpsHelper.escapeQuotationMarks before it is placed
        // inside the quoted subscript.
        return (DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",\"partTime\"))").equals("1"));
    }
    
    /**
     * Liefert den Wochentag zugehörig zum übergebenen DayOfWeek
     * als String
     */
    public static String getDayOfWeekString(DayOfWeek dayOfWeek){
        switch(dayOfWeek){
            case MONDAY: return "Montag";
            case TUESDAY: return "Dienstag";
            case WEDNESDAY: return "Mittwoch";
            case THURSDAY: return "Donnerstag";
            case FRIDAY: return "Freitag";
            case SATURDAY: return "Samstag";
            case SUNDAY: return "Sonntag";
        }
        return "";
    }
    
    /**
     * Liefert gerundeten Double Wert
     */
    public static double round(double value, int places) {
     if (places < 0) throw new IllegalArgumentException();

     // Going through Double.toString uses the value's shortest decimal text, so 2.675 rounded to 2
     // places gives 2.68 with HALF_UP. Building the BigDecimal from the binary double would round
     // down.
     BigDecimal bd = new BigDecimal(Double.toString(value));
     bd = bd.setScale(places, RoundingMode.HALF_UP);
     return bd.doubleValue();
    }
}
