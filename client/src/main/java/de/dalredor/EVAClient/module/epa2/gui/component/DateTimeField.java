/*
 * Panel for picking a date and a time through chooser dialogs, shown in two read-only text fields.
 * The chosen parts live in two atomic references, and getLocalDateTime combines them, returning
 * null until both are set. Every setter and each dialog pick records the previous combined value,
 * updates the state and text, then passes that previous value to all change listeners. Text color
 * doubles as state: placeholders are white and real values are black, and getDate and getTime read
 * that color rather than the references.
 */
package de.dalredor.EVAClient.module.epa2.gui.component;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EVADateChooserDialog;
import de.dalredor.EVAClient.dialogs.EVATimeChooserDialog;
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Date/Time selection field
 * 
 */
public class DateTimeField extends JPanel implements KeyListener {
	// EVAClient
	private final EVAClientInterface evaClient;

	// Date/time that the user has selected
	private final AtomicReference<LocalDate> date = new AtomicReference<>();
	/**
	 * Null means the part is unset; both references start null, so getLocalDateTime returns null
	 * until a date and a time are chosen.
	 */
	private final AtomicReference<LocalTime> time = new AtomicReference<>();

	// Input fields and buttons for date and time
	private final JTextField tfDate = new JTextField();
	private final JButton btChooseDate = new JButton(Icons.getSmallImageIcon("actions", "view-calendar"));
	private final JTextField tfTime = new JTextField();
	private final JLabel lbTime = new JLabel("Uhr");
	private final JButton btChooseTime = new JButton(Icons.getSmallImageIcon("apps", "clock"));

	// Listeners
	private final LinkedList<DateTimeFieldChangeListener> changeListeners = new LinkedList<>();

	public DateTimeField(final EVAClientInterface evaClient) {
		this.evaClient = evaClient;

		// Preset texts
		tfDate.setText(" 01.01.2000 ");
		tfTime.setText(" 00:00:00 ");
		// White foreground marks these placeholders as unset; getDate and getTime return null
		// until the color becomes black.
		tfDate.setForeground(Color.WHITE);
		tfTime.setForeground(Color.WHITE);

		// Gaps scale with the font size factor and are truncated to whole pixels, e.g. a factor of
		// 1.5 gives 3, 7 and 24.
		int smallerGap = (int) (2f * evaClient.getFontSizeFactor());
		int smallGap = (int) (5f * evaClient.getFontSizeFactor());
		int defaultGap = (int) (16f * evaClient.getFontSizeFactor());

		// Layout
		setLayout(new GridBagLayout());
		add(tfDate, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, smallerGap)));
		add(btChooseDate, Misc.createGBC(1, 0, 1, -1, new Insets(0, 0, 0, defaultGap)));
		add(tfTime, Misc.createGBC(2, 0, 1, new Insets(0, 0, 0, smallerGap)));
		add(lbTime, Misc.createGBC(3, 0, 1, new Insets(0, 0, 0, smallGap)));
		add(btChooseTime, Misc.createGBC(4, 0, 1, -1));
		add(new JPanel(), Misc.createGBC(5, 0, -1)); // Fill free space.

		// Listeners for the buttons for choosing data an time.
		btChooseDate.addActionListener(e -> {
			// Opens the chooser just below the button: the screen position of its top-left corner
			// moved down by its height.
			Point dateChooserLocation = btChooseDate.getLocationOnScreen();
			dateChooserLocation.y += btChooseDate.getHeight();
			String horolog = EVADateChooserDialog.getInstance(evaClient).showDialog(dateChooserLocation, false);
			// Only a result of the form days,seconds is accepted, as in a MUMPS $HOROLOG value;
			// any other string leaves the date unchanged and calls no listener.
			if (horolog.matches("\\d+,\\d+")) {
				LocalDate localDate = MumpsHelper.getCalendarFromHorolog(horolog).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
				// Captured before the update so listeners get the old value; they can call
				// getLocalDateTime for the new one.
				LocalDateTime previousDateTime = getLocalDateTime();
				date.set(localDate);

				tfDate.setForeground(Color.BLACK);
				tfDate.setText(" " + Constants.germanDateFormatter.format(localDate) + " ");

				// Call change listeners
				changeListeners.forEach(listener -> listener.dateTimeChanged(previousDateTime));
			}
		});
		btChooseTime.addActionListener(e -> {
			Point timeChooserLocation = btChooseTime.getLocationOnScreen();
			timeChooserLocation.y += btChooseTime.getHeight();
			EVATimeChooserDialog timeChooserDialog = EVATimeChooserDialog.getInstance(evaClient);
			// An empty result leaves the time unchanged; otherwise the full time string from the
			// dialog is both parsed and shown.
			if (!timeChooserDialog.showDialog(null, timeChooserLocation, "::0").isEmpty()) {
				LocalTime localTime = LocalTime.parse(timeChooserDialog.getFullTime(), Constants.germanTimeFormatterSeconds);
				LocalDateTime previousDateTime = getLocalDateTime();
				time.set(localTime);

				tfTime.setForeground(Color.BLACK);
				tfTime.setText(" " + timeChooserDialog.getFullTime() + " ");

				// Call change listeners
				changeListeners.forEach(listener -> listener.dateTimeChanged(previousDateTime));
			}
		});

		// Clear the text fields on backspace, delete or F5
		tfDate.addKeyListener(this);
		tfTime.addKeyListener(this);

		// The text fields may not be edited by writing to them.
		tfDate.setEditable(false);
		tfTime.setEditable(false);
	}

	/**
	 * Returns the shown text without padding, or null while the placeholder is shown; the value
	 * comes from the text, not the stored LocalDate.
	 */
	public String getDate() {
		return tfDate.getForeground().equals(Color.BLACK) ? tfDate.getText().trim() : null;
	}

	/**
	 * Null or empty restores the placeholder; otherwise the string is parsed with the German date
	 * formatter, so a malformed string throws before state or text change. Listeners fire in both
	 * cases, even when the value is unchanged.
	 */
	public void setDate(final String date) {
		LocalDateTime previousDateTime = getLocalDateTime();

		if (date == null || date.isEmpty()) {
			this.date.set(null);
			tfDate.setForeground(Color.WHITE);
			tfDate.setText(" 01.01.2000 ");
		} else {
			this.date.set(LocalDate.parse(date.trim(), Constants.germanDateFormatter));
			tfDate.setForeground(Color.BLACK);
			tfDate.setText(" " + date.trim() + " ");
		}

		// Call change listeners
		changeListeners.forEach(listener -> listener.dateTimeChanged(previousDateTime));
	}

	public String getTime() {
		return tfTime.getForeground().equals(Color.BLACK) ? tfTime.getText().trim() : null;
	}

	/**
	 * Same rules as setDate, using the seconds time formatter; the displayed text keeps the string
	 * as passed, padded by one space on each side.
	 */
	public void setTime(final String time) {
		LocalDateTime previousDateTime = getLocalDateTime();

		if (time == null || time.isEmpty()) {
			this.time.set(null);
			tfTime.setForeground(Color.WHITE);
			tfTime.setText(" 00:00:00 ");
		} else {
			this.time.set(LocalTime.parse(time.trim(), Constants.germanTimeFormatterSeconds));
			tfTime.setForeground(Color.BLACK);
			tfTime.setText(" " + time + " ");
		}

		// Call change listeners
		changeListeners.forEach(listener -> listener.dateTimeChanged(previousDateTime));
	}

	/**
	 * Sets or clears both parts together and notifies listeners once, instead of twice as separate
	 * setDate and setTime calls would.
	 */
	public void setDateTime(final LocalDateTime dateTime) {
		LocalDateTime previousDateTime = getLocalDateTime();

		if (dateTime == null) {
			date.set(null);
			time.set(null);
			tfDate.setForeground(Color.WHITE);
			tfDate.setText(" 01.01.2000 ");
			tfTime.setForeground(Color.WHITE);
			tfTime.setText(" 00:00:00 ");

		} else {
			date.set(dateTime.toLocalDate());
			time.set(dateTime.toLocalTime());
			tfDate.setForeground(Color.BLACK);
			tfDate.setText(" " + Constants.germanDateFormatter.format(dateTime) + " ");
			tfTime.setForeground(Color.BLACK);
			tfTime.setText(" " + Constants.germanTimeFormatterSeconds.format(dateTime) + " ");
		}
		
		// Call change listeners
		changeListeners.forEach(listener -> listener.dateTimeChanged(previousDateTime));
	}

	/**
	 * Combines both parts; if either is null the result is null, e.g. a chosen date with no time
	 * yet.
	 */
	public LocalDateTime getLocalDateTime() {
		LocalDate localDate = date.get();
		LocalTime localTime = time.get();
		if (localDate == null || localTime == null)
			return null;

		return LocalDateTime.of(localDate, localTime);
	}

	/**
	 * Add a listener that is called when a date or time change occurs.
	 * 
	 * @param changeListener
	 */
	public void addChangeListener(final DateTimeFieldChangeListener changeListener) {
		changeListeners.add(changeListener);
	}

	/**
	 * Returns true only if the listener was registered; if it was added twice, just its first
	 * occurrence is removed.
	 */
	public boolean removeChangeListener(final DateTimeFieldChangeListener changeListener) {
		return changeListeners.remove(changeListener);
	}

	public LinkedList<DateTimeFieldChangeListener> getChangeListeners() {
		return changeListeners;
	}

	/**
	 * Receives the combined value from before the change, which is null if the date or time was
	 * unset.
	 */
	public interface DateTimeFieldChangeListener {
		public void dateTimeChanged(LocalDateTime previousDateTime);
	}

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	public void keyPressed(KeyEvent e) {
		Object source = e.getSource();
		// Only the displayed text is cleared; the stored values and the text color stay, and no
		// listener is called.
		if ((source.equals(tfDate) || source.equals(tfTime))
				&& (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_F5)) {
			((JTextField) source).setText("");
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {}

	public JButton getBtChooseDate() {
		return btChooseDate;
	}

	public JButton getBtChooseTime() {
		return btChooseTime;
	}
}
