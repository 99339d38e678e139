/*
 * A drop-down of duration strings, in steps of timeStep minutes, that fit between two clock times;
 * getMinutes reads the chosen entry back as whole minutes.
 */
package de.dalredor.EVAClient.helpers;

import java.time.LocalTime;
import java.util.Objects;

import javax.swing.JComboBox;

public class DurationPicker extends JComboBox {
    private LocalTime timeFrom;
    private LocalTime timeUntil;
    private Long timeStep;

    /**
     * Leaves the list empty. After using the setters, call generateDurationEntries to fill it,
     * because the setters do not regenerate the entries.
     */
    public DurationPicker() {
        this.timeFrom = LocalTime.MIN;
        this.timeUntil = LocalTime.MAX;
        this.timeStep = 5L;
    }

    public DurationPicker(LocalTime timeFrom, LocalTime timeUntil, long timeStep) {
        this.timeFrom = timeFrom;
        this.timeUntil = timeUntil;
        this.timeStep = timeStep;
        generateDurationEntries();
    }

    public void setTimeFrom(LocalTime timeFrom) {
        this.timeFrom = timeFrom;
    }

    public void setTimeUntil(LocalTime timeUntil) {
        this.timeUntil = timeUntil;
    }

    public void setTimeStep(Long timeStep) {
        this.timeStep = timeStep;
    }

    /**
     * Example: 08:00 to 09:00 with step 15 gives "00:15", "00:30", "00:45", "01:00". The loop
     * stops when runner reaches timeUntil, passes it, or wraps to or past midnight, so the
     * defaults give 00:05 to 23:55.
     */
    public void generateDurationEntries() {
        LocalTime runner = timeFrom;
        // time counts elapsed minutes from 00:00 while runner walks the clock from timeFrom, so
        // every entry has the form HH:mm.
        LocalTime time = LocalTime.of(0,0,0);

        this.removeAllItems();
        do {
            LocalTime previous = runner;
            runner = runner.plusMinutes(timeStep);
            if (runner.isAfter(timeUntil) || Objects.equals(runner.toString(), "00:00") || runner.isBefore(previous)) {
                break;
            } //if
            time = time.plusMinutes(timeStep);
            addItem(time.toString());
        } while (!runner.toString().equals(timeUntil.toString()) && !timeFrom.toString().equals(timeUntil.toString()));
    }

    public int getMinutes() {
        // Parses the selected 'HH:mm' entry, e.g. '01:30' gives 90; text that does not split into
        // exactly two parts gives 0.
        String[] hourMinutesArray = this.getSelectedItem().toString().split(":");

        if (hourMinutesArray.length != 2) {
            return 0;
        }//if

        int hours = Integer.parseInt(hourMinutesArray[0]);
        int minutes = Integer.parseInt(hourMinutesArray[1]);
        int result = hours * 60 + minutes;

        // Clamps the result to one day, which is 1440 minutes.
        if (result > 1440) {
            result = 1440;
        }//if

        return result;
    }

}
