/*
 * Counts seconds on a background thread and shows the count in a text field: each pass adds one,
 * hands the text update to the Swing event thread, then sleeps one second until interrupted.
 */
package de.dalredor.EVAClient.module.timeupgo.helpers;

import java.util.logging.Logger;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class TimerThread extends Thread
{
	private int seconds = 0;
	private final JTextField textfield;
	private final Logger logger;

	public TimerThread(JTextField textfield, Logger logger)
	{
		super();
		this.textfield = textfield;
		this.logger = logger;
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{

				seconds += 1;
				
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						textfield.setText(Integer.toString(seconds));
					}
				});
				Thread.sleep(1000);
			}
		}
		catch (InterruptedException ie)
		{
		}
	}
}
