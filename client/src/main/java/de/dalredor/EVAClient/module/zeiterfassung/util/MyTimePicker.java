/*
 * A TimePicker that tidies typed text when the user confirms the time field: dots become colons,
 * and a bare hour gains ":00". Both constructors run the same init.
 */
package de.dalredor.EVAClient.module.zeiterfassung.util;

import com.github.lgooddatepicker.components.TimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;

public class MyTimePicker extends TimePicker{
    
    public MyTimePicker(){
        init();
    }
    
    public MyTimePicker(TimePickerSettings timePickerSettings) {
        super(timePickerSettings);
        init();
    }
    
    private void init(){
        // Regelt den Eintrag von Punkten statt Doppelpunkten
        this.getComponentTimeTextField().addActionListener((ae) -> {
            this.setText(this.getText().replace(".", ":"));
            
            // Wenn 1 oder 2 Zahlen eingeben werden, füge ":00" hinzu
            if ((this.getText().length() == 1 || this.getText().length() == 2) && !this.getText().contains(":")){
                this.setText(this.getText() + ":00");
            }
        });
    }
    
}
