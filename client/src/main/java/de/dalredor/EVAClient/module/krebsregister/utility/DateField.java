package de.dalredor.EVAClient.module.krebsregister.utility;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EVADateChooserDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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

/**
 * Datumsfeld
 */
public class DateField extends JPanel implements KeyListener {

    private final EVAClientInterface evaClient;
    /**
     * Set only by the chooser and by applyManualInput; setDate and clearing the text leave it
     * unchanged, so getLocalDateTime can differ from the visible text.
     */
    private final AtomicReference<LocalDate> date = new AtomicReference<>();
    private JTextField tfDate;
    private final JButton btChooseDate = new JButton(Icons.getSmallImageIcon("actions", "view-calendar"));
    private final LinkedList<DateTimeFieldChangeListener> changeListeners = new LinkedList<>();
    /**
     * These shared instances stay lenient. Parsing goes through parseDateWithFormat, which works
     * on a strict clone.
     */
    private final SimpleDateFormat germanDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private final SimpleDateFormat germanDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat oBDSFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat stringFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Selects the field format: "oBDS" is yyyy-MM-dd, "germanDateTime" is dd.MM.yyyy HH:mm:ss, and
     * any other value is dd.MM.yyyy. It must not be null, because getExpectedFormat switches on
     * it.
     */
    private final String code;

    /**
     * textFieldLength is the column count of the text field. The other constructor uses 8.
     */
    public DateField(EVAClientInterface evaClient, String code, String initialDate, int textFieldLength) {
        this.tfDate = new JTextField(textFieldLength);
        this.evaClient = evaClient;
        this.code = code;
        init(initialDate);
    }

    /**
     * Textfeld wird auf 8 verkürzt
     *
     * @param evaClient
     * @param code
     * @param initialDate
     */
    public DateField(EVAClientInterface evaClient, String code, String initialDate) {
        this.tfDate = new JTextField(8);
        this.evaClient = evaClient;
        this.code = code;
        init(initialDate);
    }

    private void init(String initialDate) {
        tfDate.setForeground(Color.BLACK);
        tfDate.setEditable(true);
        // Gaps scale with the font size factor and are truncated to int. For example, a factor of
        // 1.5 gives 3 and 24 pixels.
        final int smallerGap = (int) (2 * evaClient.getFontSizeFactor());
        final int defaultGap = (int) (16 * evaClient.getFontSizeFactor());

        setLayout(new GridBagLayout());
        // Textfeld und Kalender-Button
        add(tfDate, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, smallerGap)));
        add(btChooseDate, Misc.createGBC(1, 0, 1, -1, new Insets(0, 0, 0, defaultGap)));
        // Fülleisten
        add(new JPanel(), Misc.createGBC(5, 0, -1));

        // Aktionslistener
        btChooseDate.addActionListener((e) -> {
            Point dateChooserLocation = btChooseDate.getLocationOnScreen();
            dateChooserLocation.y += btChooseDate.getHeight(); // Position direkt unter dem Button
            String horolog = EVADateChooserDialog.getInstance(evaClient).showDialog(dateChooserLocation, false);
            // Only a result made of two digit runs joined by a comma is converted. Any other
            // result leaves the text, the date and the listeners untouched.
            if (horolog.matches("\\d+,\\d+")) {
                final LocalDate localDate = MumpsHelper.getCalendarFromHorolog(horolog).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                date.set(localDate);
                // Read after date.set, so listeners receive the newly chosen date at midnight.
                final LocalDateTime previousDateTime = getLocalDateTime();
                tfDate.setForeground(Color.BLACK);
                // Only "oBDS" gets ISO output; every other code shows the German date. The
                // surrounding spaces are display padding, and every reader trims them.
                if ("oBDS".equals(code)) {
                    tfDate.setText(" " + de.dalredor.EVAClient.module.epa2.util.Constants.soapDateFormatter.format(localDate) + " ");
                } else { // For the case of Date- and DateTime-Field
                    tfDate.setText(" " + de.dalredor.EVAClient.module.epa2.util.Constants.germanDateFormatter.format(localDate) + " ");
                }
                changeListeners.forEach((listener) -> {
                    listener.dateTimeChanged(previousDateTime);
                });
            }
        });
        tfDate.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Leaving the field commits the input, just as Enter does.
                applyManualInput();
            }
        });
        tfDate.addKeyListener(this);
    }

    /**
     * Übernimmt eine manuelle Eingabe ins Feld, wenn sie eintragfähig ist.
     */
    private void applyManualInput() {
        // Trim removes the display padding. Empty input returns without touching the colour, the
        // date or the listeners.
        final String raw = tfDate.getText().trim();
        if (raw.isEmpty()) {
            return;
        }
        // Je nach Prüfe-Code klappt das mit dem Parsen und Anzeigen unterschiedlich
        final Date parsed = parseDateWithFormat(raw, getExpectedFormat());
        // A successful strict parse with the round-trip check means the reformatted text equals
        // the trimmed input, e.g. "01.02.2024" stays "01.02.2024".
        if (parsed != null) {
            // Read before date is updated, so listeners get the value held before this input, or
            // null if there was none.
            final LocalDateTime previousDateTime = getLocalDateTime();
            final String formatted = getExpectedFormat().format(parsed);
            tfDate.setText(" " + formatted + " ");
            tfDate.setForeground(Color.BLACK);
            // Versuchen, das LocalDate zu setzen
            try {
                // Converted in the system zone, which gives back the calendar day that was parsed
                // at local midnight.
                final LocalDate localDate = parsed.toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate();
                date.set(localDate);
            } catch (Exception ignored) {
                // Fehler beim Umwandeln werden ignoriert
            }
            changeListeners.forEach((listener) -> {
                listener.dateTimeChanged(previousDateTime);
            });
        } else {
            // Parsen fehlgeschlagen → Fehlerfarbe
            tfDate.setForeground(Color.RED);
        }
    }

    /**
     * Gibt das erwartete SimpleDateFormat abhängig von code zurück.
     *
     * @return
     */
    private SimpleDateFormat getExpectedFormat() {
        final SimpleDateFormat expectedFormat;
        switch (code) {
            case "oBDS" -> expectedFormat = oBDSFormat;
            case "germanDateTime" -> expectedFormat = germanDateTimeFormat;
            default -> expectedFormat = germanDateFormat;
        }
        return expectedFormat;
    }

    /**
     * Prüft, ob das Datum bereits korrekt formatiert und gültig ist.
     *
     * @return
     */
    public boolean isValidDate() {
        final String raw = tfDate.getText().trim();
        // A white foreground counts as not usable, whatever the text says.
        if (raw.isEmpty() || tfDate.getForeground().equals(Color.WHITE)) {
            return false;
        }
        return parseDateWithFormat(raw, getExpectedFormat()) != null;
    }

    /**
     * Versucht, einen String mit dem gegebenen Format zu parsen.
     * <p>
     * Mit zusätzlichem Roundtrip-Check.
     * </p>
     *
     * @param value
     * @param fmt
     * @return Date oder null
     */
    private Date parseDateWithFormat(String value, SimpleDateFormat fmt) {
        if (fmt == null || value == null) {
            return null;
        }
        // Cloned so that setLenient(false) does not alter the shared instance. Strict mode rejects
        // "31.02.2024". The round-trip check rejects "1.2.2024" and "01.02.2024x", which parse()
        // alone accepts.
        final SimpleDateFormat strictFmt = (SimpleDateFormat) fmt.clone();
        strictFmt.setLenient(false);
        try {
            final Date parsed = strictFmt.parse(value);
            // Roundtrip-Check: formatiere zurück und vergleiche mit originalem String
            if (strictFmt.format(parsed).equals(value)) {
                return parsed;
            }
            return null;
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Konvertiert den aktuellen Inhalt des Textfeldes in das angeforderte Format.
     *
     * @param targetCode “oBDS” für oBDS-Format, “germanDateTime” für Deutsches Datum+Zeit, sonst Deutsches Datum
     * @return konvertierter String oder null wenn nicht gültig
     */
    public String convertDateTo(String targetCode) {
        final String raw = tfDate.getText().trim();
        if (raw.isEmpty() || tfDate.getForeground().equals(Color.WHITE)) {
            return null;
        }
        // Aktuelles Quellformat bestimmen und parsen
        final SimpleDateFormat sourceFmt = getExpectedFormat();
        final Date parsed = parseDateWithFormat(raw, sourceFmt);
        if (parsed == null) {
            // Logged at WARNING; the caller gets null.
            Logger.getLogger(DateField.class.getName()).log(Level.WARNING, "Datum \'\'{0}\'\' passt nicht zum Quellformat (code={1})", new Object[]{raw, this.code});
            return null;
        }
        // Zielformat bestimmen
        final SimpleDateFormat targetFmt;
        // targetCode must not be null. The target is cloned, so the shared instance is not used
        // for this format call.
        switch (targetCode) {
            case "oBDS" -> targetFmt = (SimpleDateFormat) oBDSFormat.clone();
            case "germanDateTime" -> targetFmt = (SimpleDateFormat) germanDateTimeFormat.clone();
            default -> targetFmt = (SimpleDateFormat) germanDateFormat.clone();
        }
        return targetFmt.format(parsed);
    }

    /**
     * Gibt das Datum zurück, wenn korrekt erkennbar.
     *
     * @return das Datum als String oder null, im Fehlerfall
     */
    public String getDate() {
        // Only black text counts, so red text from a failed parse yields null. An empty black
        // field yields "", not null.
        if (tfDate.getForeground().equals(Color.BLACK)) {
            return tfDate.getText().trim();
        }
        return null;
    }

    public String getDateObdsFromGerman() {
        try {
            // Always parses as dd.MM.yyyy, whatever the code. Under "oBDS", for example,
            // "2024-02-01" raises ParseException, which is logged, and "" is returned. Null or
            // empty input also returns "".
            final String inputDate = this.getDate();
            if (inputDate == null || inputDate.trim().isEmpty()) {
                return "";
            }
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy");
            Date d = sdf1.parse(inputDate);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            return sdf2.format(d);
        } catch (ParseException ex) {
            Logger.getLogger(DateField.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Setzt ein Datum im erwarteten Format, wenn es konsistent ist, ansonsten wird es mit Fehlerkennzeichnung
     * dargestellt.
     *
     * @param date
     */
    public void setDate(String date) {
        // Captured before the text changes. This method never updates date, so listeners receive
        // whatever date was held already.
        final LocalDateTime previousDateTime = getLocalDateTime();
        if (date != null && !date.isEmpty()) {
            // Probiere das Datum mit dem erwarteten Format zu parsen
            Date parsed = parseDateWithFormat(date.trim(), getExpectedFormat());
            // Fallback: manche Eingaben kommen nicht ohne weiteres im getExpectedFormat, dann versuche andere
            if (parsed == null) {
                // Tried in this order, and the first strict round-trip match wins. "20240102"
                // matches only stringFormat and is then shown in the expected format.
                for (SimpleDateFormat fmt : new SimpleDateFormat[]{
                    germanDateFormat,
                    oBDSFormat,
                    germanDateTimeFormat,
                    stringFormat
                }) {
                    parsed = parseDateWithFormat(date.trim(), fmt);
                    if (parsed != null) {
                        break;
                    }
                }
            }
            if (parsed != null) {
                // Ins erwartete Zielformat reformattieren
                final String formatted = getExpectedFormat().format(parsed);
                tfDate.setForeground(Color.BLACK);
                tfDate.setText(" " + formatted + " ");
            } else {
                // Anzeige mit Fehlermarkierung (Rot)
                tfDate.setForeground(Color.RED);
                // Unparsable input stays visible in red; getDate returns null for it.
                tfDate.setText(" " + date.trim() + " ");
            }
        } else {
            // A null or empty argument clears the text but keeps the colour and the date.
            // Listeners are still notified.
            tfDate.setText("");
        }
        changeListeners.forEach((listener) -> {
            listener.dateTimeChanged(previousDateTime);
        });
    }

    /**
     * Fügt einen Listener für Datumsänderungen hinzu.
     *
     * @param changeListener
     */
    public void addChangeListener(DateTimeFieldChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    /**
     * Entfernt einen Listener wieder.
     *
     * @param changeListener
     * @return wenn einer entfernt wurde
     */
    public boolean removeChangeListener(DateTimeFieldChangeListener changeListener) {
        // Removes only the first occurrence if the same listener was added twice.
        return changeListeners.remove(changeListener);
    }

    /**
     * Gibt die registrierten Listener zurück.
     *
     * @return
     */
    public LinkedList<DateTimeFieldChangeListener> getChangeListeners() {
        // The live list is returned, so changes to it affect which listeners are notified.
        return changeListeners;
    }

    /**
     * Getter für einen LocalDateTime Wert des aktuellen Feldes.
     * <p>
     * Die Uhrzeitwerte sind hierbei zunächst immer auf 0.
     * </p>
     *
     * @return
     */
    public LocalDateTime getLocalDateTime() {
        final LocalDate localDate = date.get();
        // The time is always midnight, because only a date is stored.
        final LocalTime localTime = LocalTime.of(0, 0);
        if (localDate != null) {
            return LocalDateTime.of(localDate, localTime);
        }
        return null;
    }

    /**
     * Getter für den Button um das DateTimeChooser-Fenster zu öffnen.
     *
     * @return
     */
    public JButton getBtChooseDate() {
        return btChooseDate;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        Object source = e.getSource();
        // Lösche das feld
        if (source.equals(tfDate) && (e.getKeyCode() == KeyEvent.VK_BACK_SPACE
                || e.getKeyCode() == KeyEvent.VK_DELETE
                || e.getKeyCode() == KeyEvent.VK_F5)) {
            ((JTextField) source).setText("");
        }
        // Backspace, Delete and F5 above empty the whole field instead of one character. Enter
        // commits the input.
        if (source.equals(tfDate) && e.getKeyCode() == KeyEvent.VK_ENTER) {
            applyManualInput();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Listener-Interface für Datum/Uhrzeit-Änderungen.
     */
    public interface DateTimeFieldChangeListener {

        void dateTimeChanged(LocalDateTime dateTime);
    }
}
