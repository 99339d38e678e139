/*
 * Caps the text length of JTextArea and JTextField components by watching typed keys. When a key
 * arrives and the text is already at the limit, the adapter swallows the key and cuts the text
 * back to the limit.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.validation;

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
    public void keyTyped(final KeyEvent e) {
        super.keyTyped(e);
        if (e.getSource() instanceof JTextArea) {
            JTextArea component = (JTextArea) e.getSource();
            // keyTyped runs before the character is inserted, so the check uses >=. With maxLength
            // 5 and text "abcde", the sixth key is consumed and the text stays "abcde". Longer
            // text that got in another way, such as pasting, is cut to 5 characters on the next
            // keystroke.
            if (component.getText().length() >= maxLength) {
                e.consume();
                component.setText(component.getText().substring(0, maxLength));
            }
        }
        // JTextArea is not a JTextField, so at most one of the two branches runs for a given
        // source.
        if (e.getSource() instanceof JTextField) {
            JTextField component = (JTextField) e.getSource();
            if (component.getText().length() >= maxLength) {
                e.consume();
                component.setText(component.getText().substring(0, maxLength));
            }
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
