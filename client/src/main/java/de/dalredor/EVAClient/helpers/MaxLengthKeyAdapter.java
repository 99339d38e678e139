/*
 * Caps the text length of a JTextArea or JTextField it listens to: once the text already holds
 * maxLength characters, each further typed key is swallowed and the text is cut back to maxLength.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Adapter that stops the user from entering more than the defined number of characters.
 */
public class MaxLengthKeyAdapter extends KeyAdapter
{
	private int maxLength = 0;

	public MaxLengthKeyAdapter(int maxLength)
	{
		this.maxLength = maxLength;
	}

	@Override
	public void keyTyped(KeyEvent keyEvent)
	{
		super.keyTyped(keyEvent);

		if(keyEvent.getSource() instanceof JTextArea)
		{
			JTextArea component = (JTextArea)keyEvent.getSource();

			// Runs before the typed character is inserted, so with maxLength 5 and text "abcde"
			// the sixth key is consumed.
			if(component.getText().length() >= maxLength)
			{
				keyEvent.consume();
				component.setText(component.getText().substring(0, maxLength));
			}
		}

		if(keyEvent.getSource() instanceof JTextField)
		{
			JTextField component = (JTextField)keyEvent.getSource();
			if(component.getText().length() >= maxLength)
			{
				keyEvent.consume();
				component.setText(component.getText().substring(0, maxLength));
			}
		}
	}

	/**
	 * A new limit applies from the next typed key; longer existing text is trimmed only then.
	 */
	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}
}
