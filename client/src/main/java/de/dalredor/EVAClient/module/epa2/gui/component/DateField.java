/*
 * Provides a date input made of a read-only text field and a button that opens a calendar dialog.
 * The text colour doubles as state: white means no date is set and black means one is, and getDate
 * reads the text only while it is black. A date picked in the dialog is stored as a LocalDate and
 * written into the field, while setDate changes only the text and colour. Listeners receive the
 * LocalDateTime that was held before the change.
 */
package de.dalredor.EVAClient.module.epa2.gui.component;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EVADateChooserDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DateField extends JPanel implements KeyListener {
    private final EVAClientInterface evaClient;

    /**
     * Set only by the chooser dialog; getLocalDateTime reads it, so a date given through setDate
     * does not show up there.
     */
    private final AtomicReference<LocalDate> date = new AtomicReference<>();
    private JTextField tfDate;

    private final JButton btChooseDate;

    private final LinkedList<DateTimeFieldChangeListener> changeListeners;

    private final SimpleDateFormat germanDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private final SimpleDateFormat germanDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat oBDSFormat = new SimpleDateFormat("yyyy-MM-dd");
   
 
    /**
     * Chooses the text format for picked dates: "oBDS" writes soapDateFormatter's form, any other
     * value germanDateFormatter's form.
     */
    private final String code;
    
    /**
     * Same as the other constructor, except that the text field width in columns is given.
     */
    public DateField(EVAClientInterface evaClient, String code, String initialDate, int textFieldLength) {
        this.btChooseDate = new JButton(Icons.getSmallImageIcon("actions", "view-calendar"));
        this.changeListeners = new LinkedList<>();
        this.evaClient = evaClient;
        this.tfDate = new JTextField(textFieldLength);
        this.code=code;
        
        
        
        init(initialDate);
    }

    private void init(String initialDate) {
        
        this.tfDate.setText(initialDate);
      
        // White text marks the field as unset, so getDate returns null until a date is picked or
        // set.
        tfDate.setForeground(Color.WHITE);
              
        int smallerGap = (int) (2.0f * evaClient.getFontSizeFactor());
        int defaultGap = (int) (16.0f * evaClient.getFontSizeFactor());

        setLayout(new GridBagLayout());

        add(tfDate, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, smallerGap)));
        add(btChooseDate, Misc.createGBC(1, 0, 1, -1, new Insets(0, 0, 0, defaultGap)));
        add(new JPanel(), Misc.createGBC(5, 0, -1));

        btChooseDate.addActionListener((e) -> {
            Point dateChooserLocation = btChooseDate.getLocationOnScreen();
            dateChooserLocation.y += btChooseDate.getHeight();
            
            
            
            // Opens the calendar just below the button and takes its result as a string.
            String horolog = EVADateChooserDialog.getInstance(evaClient).showDialog(dateChooserLocation, false);

            // Only a result of digits, a comma and digits is applied; any other result leaves the
            // field unchanged and notifies no one.
            if (horolog.matches("\\d+,\\d+")) {
                
                LocalDate localDate = MumpsHelper.getCalendarFromHorolog(horolog).toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDate();
                
                // Read before the new date is stored, so listeners get the old value.
                LocalDateTime previousDateTime = getLocalDateTime();
                date.set(localDate);
                
                tfDate.setForeground(Color.BLACK);
                // Spaces pad the display text; getDate trims them off again.
                if ("oBDS".equals(code))
                    tfDate.setText(" " + Constants.soapDateFormatter.format(localDate) + " ");
                else
                    tfDate.setText(" " + Constants.germanDateFormatter.format(localDate) + " ");
                
                changeListeners.forEach((changeListener) -> changeListener.dateTimeChanged(previousDateTime));
            }
        });
        
        tfDate.addKeyListener(this);
        // Not editable, so the text changes only through the dialog, setDate, or the clearing keys
        // in keyPressed.
        tfDate.setEditable(false);
    }

    /**
     * Erzeugt ein DateField.
     *
     * @param evaClient
     * @param code
     * @param initialDate
     */
    public DateField(EVAClientInterface evaClient, String code, String initialDate) {
        this.btChooseDate = new JButton(Icons.getSmallImageIcon("actions", "view-calendar"));
        this.changeListeners = new LinkedList<>();
        this.evaClient = evaClient;
        this.tfDate = new JTextField(8);
        this.code=code;
        init(initialDate);
        
    }

    /**
     * Gibt das eingestellte Datum zurück
     *
     * @return
     */
    public String getDate() {
        // Trims the display padding; returns null while the text is white.
        return tfDate.getForeground().equals(Color.BLACK) ? tfDate.getText().trim() : null;
    }
    
    
    /**
     * Gibt das eingestellte Datum in oBDS Format zurück
     *
     * @return
     */
    public  String getDateObdsFromGerman() {
      
        try {
            String inputDate = getDate();
            if (inputDate == null) {
                return "";
            }
            // Reads the text as dd.MM.yyyy and writes it as yyyy-MM-dd; SimpleDateFormat is
            // lenient by default, so an out-of-range day rolls over into the next month instead of
            // failing.
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy");
        Date date = sdf1.parse(inputDate);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");

        String outputDate = sdf2.format(date);
        
        
        
        
        
        return outputDate;

        } catch (ParseException ex) {
            // A parse failure is logged, and the method then returns an empty string, the same
            // result as having no date.
            Logger.getLogger(DateField.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";

        
    }

    /**
     * Setzt das Datum (im Format dd.MM.yyyy)
     *
     * @param date
     */
   
    public void setDate(String date) {

                
        LocalDateTime previousDateTime = getLocalDateTime();

        // A null or empty argument turns the text white, so the field counts as unset and getDate
        // returns null.
        if (date != null && !date.isEmpty()) {
            tfDate.setForeground(Color.BLACK);
            tfDate.setText(" " + date.trim() + " ");          
        } else {
            tfDate.setForeground(Color.WHITE);
            tfDate.setText(" 01.01.2000 ");   
        }

        // Listeners are called although only the text changed; previousDateTime comes from the
        // date stored by the chooser, which this method leaves untouched.
        changeListeners.forEach(listener -> {
            listener.dateTimeChanged(previousDateTime);
        });
    }

    /**
     * Fügt einen ChangeListener hinzu
     *
     * @param changeListener
     */
    public void addChangeListener(DateTimeFieldChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    /**
     * Entfernt den angegebenen ChangeListener
     *
     * @param changeListener
     * @return
     */
    public boolean removeChangeListener(DateTimeFieldChangeListener changeListener) {
        return changeListeners.remove(changeListener);
    }

    public LinkedList<DateTimeFieldChangeListener> getChangeListeners() {
        return changeListeners;
    }

    /**
     * Gibt das gesetzte Datum und die Uhrzeit als LocalDateTime Objekt zurück
     *
     * @return
     */
    public  LocalDateTime getLocalDateTime() {
        LocalDate localDate = date.get();
        // Dates are returned at midnight; null when no date has been picked through the dialog.
        LocalTime localTime = LocalTime.of(0, 0);

        if (localDate != null) {
            return LocalDateTime.of(localDate, localTime);
        }

        return null;
    }

   
    @Override
    public void keyPressed(KeyEvent e) {
        Object source = e.getSource();

        // Backspace, Delete and F5 clear the text without changing its colour and without
        // notifying listeners, so a black field then reads as an empty string from getDate.
        if(source.equals(tfDate)
                && (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_F5)) {
            ((JTextField) source).setText("");
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Gibt den Button zurück mit dem der DateChooserDialog geöffnet wird
     * @return
     */
    public JButton getBtChooseDate() {
        return btChooseDate;
    }

    /**
     * Listener für Änderungen am DateField
     */
    public interface DateTimeFieldChangeListener {
        
        /**
         * Receives the date-time held before the change, or null if none was stored.
         */
        void dateTimeChanged(LocalDateTime previousDateTime);
    }
}
