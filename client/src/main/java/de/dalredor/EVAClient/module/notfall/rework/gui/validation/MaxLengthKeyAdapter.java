/*
 * Caps the text length of a JTextArea or JTextField from the keyTyped event: once the text has
 * reached maxLength, the keystroke is consumed and the text is cut to its first maxLength
 * characters.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.validation;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MaxLengthKeyAdapter extends KeyAdapter {

    private int maxLength = 0;

    public MaxLengthKeyAdapter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void keyTyped(KeyEvent keyEvent) {
        super.keyTyped(keyEvent);

        if (keyEvent.getSource() instanceof JTextArea) {
            JTextArea component = (JTextArea) keyEvent.getSource();

            // The check uses >= because the typed character is not yet in the text; e.g. with
            // maxLength 5 and text "abcde", the sixth key is consumed. Text already longer than
            // maxLength is truncated on the next typed key.
            if (component.getText().length() >= maxLength) {
                keyEvent.consume();
                component.setText(component.getText().substring(0, maxLength));
            }
        }

        if (keyEvent.getSource() instanceof JTextField) {
            JTextField component = (JTextField) keyEvent.getSource();

            if (component.getText().length() >= maxLength) {
                keyEvent.consume();
                component.setText(component.getText().substring(0, maxLength));
            }
        }

    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
