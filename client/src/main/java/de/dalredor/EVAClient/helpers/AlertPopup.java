/*
 * Shows a timed notification popup, built on the JIDE Alert, with HTML text and an icon, and can
 * play a sound. The constructor sets up the layout, timeout, borders, optional animations and
 * click handling. One of the two showPopup methods then places the popup either at SOUTH_EAST of
 * the main panel or at a given point; both do nothing while that panel is not showing. Each sound
 * playback opens a fresh Clip from a bundled WAV file, and any failure is only logged.
 */
package de.dalredor.EVAClient.helpers;

import com.jidesoft.alert.Alert;
import com.jidesoft.alert.AlertGroup;
import com.jidesoft.animation.CustomAnimation;

import de.dalredor.EVAClient.EVAClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class AlertPopup extends Alert
	{
	/**
	 * Used to reach the main panel, which decides whether and where the popup is shown, and the
	 * logger used for sound errors.
	 */
	private final EVAClient evaClient;

	/**
	 * Erzeugt einen Alarm/Hinweis welcher den uebergebenen Text in der gewuenschten Anzeigedauer anzeigt
	 * 
	 * @param evaClient
	 *            Client damit ggf. auf die Hauptanwendung bzw. deren Daten/Einstellungen zugegriffen werden kann
	 * @param htmlFormattedText
	 *            Text, der im Popup dargestellt wird, kann HTML enthalten
	 * @param icon
	 *            Icon, das links neben dem Text dargestellt wird
	 * @param showSeconds
	 *            Wert gibt an, wie gross die Verzögerung ist bis der Hinweis wieder verschwindet.
	 * @param mouseClickedAdapter
	 *            wenn nicht null, wird dieser Listener aufgerufen falls auf den Hinweis geklickt wird
	 * @param toasterAnimationEnabled
	 *            Parameter, der bestimmt ob der Alarm mit Ein- und Ausblend-Animation gezeigt wird
	 */
	public AlertPopup(final EVAClient evaClient, final String htmlFormattedText, final Icon icon, final int showSeconds,
			final MouseAdapter mouseClickedAdapter, final boolean toasterAnimationEnabled)
		{
		super();
		this.evaClient = evaClient;

		CustomAnimation showAnimation = null;
		CustomAnimation hideAnimation = null;
		// When animation is off, both stay null and are passed to the setters below as null; the
		// show and hide animations differ only in their type value.
		if (toasterAnimationEnabled)
			{
			showAnimation = new CustomAnimation();
			showAnimation.setType(0);
			showAnimation.setEffect(201);
			showAnimation.setSpeed(10);

			hideAnimation = new CustomAnimation();
			hideAnimation.setType(1);
			hideAnimation.setEffect(201);
			hideAnimation.setSpeed(10);
			}

		this.setOpaque(true);
		this.setBorder(emptyBorder);
		this.setBackground(Color.WHITE);
		this.setLayout(new BorderLayout());

		// textZeile 1
		final JLabel smsLabel = new JLabel(htmlFormattedText, icon, SwingConstants.LEADING);
		smsLabel.setVerticalTextPosition(SwingConstants.TOP);
		smsLabel.setIconTextGap(10);
		smsLabel.setBorder(labelBorder);
		smsLabel.setOpaque(true);
		smsLabel.setBackground(Color.WHITE);
		this.add(smsLabel, BorderLayout.CENTER);

		this.setTransient(false);
		this.setResizable(false);
		this.setMovable(false);
		// The timeout is set in milliseconds, so a showSeconds of 5 gives 5000.
		this.setTimeout(showSeconds * 1000);
		this.setTransient(false);
		this.setPopupBorder(popUpBorder);
		this.setShowAnimation(showAnimation);
		this.setHideAnimation(hideAnimation);
		this.setFocusable(false);

		// Focus is not returned to the owner while the popup just times out; the release handler
		// below turns this on only right before it hides the popup on a click.
		this.setReturnFocusToOwner(false);
		this.setAlwaysOnTop(false);

		// optionaler Klick-Listener des Aufrufers
		if (mouseClickedAdapter != null)
			{
			this.addMouseListener(mouseClickedAdapter);
			}

		// bei Klick wird der Hinweis sofort ausgeblendet
		MouseAdapter mousePressedAdapter = new MouseAdapter()
		{
			@Override
			public void mouseReleased(final MouseEvent e)
				{
				AlertPopup.this.setReturnFocusToOwner(true);
				AlertPopup.this.hidePopupImmediately();
				}
		};

		// Added after the caller's listener, so both are registered; a mouse release on the popup
		// hides it immediately.
		this.addMouseListener(mousePressedAdapter);

		// Mindestgroesse abhaengig von der Icon-Groesse
		this.setMinimumSize(new Dimension(messIcon.getIconWidth() * 3, messIcon.getIconHeight() * 10));
		}

	public void showPopup(final AlertGroup alertGroup, final boolean playSound)
		{
		// If the main panel is not on screen, the popup is not added to the group, is not shown
		// and plays no sound.
		if (this.evaClient.getMainPanel().isShowing())
			{
			if (alertGroup != null)
				{
				alertGroup.add(this);
				}
			super.showPopup(SwingConstants.SOUTH_EAST, this.evaClient.getMainPanel());
			// getResource returns null when /sounds/mess.wav is absent, and the popup then shows
			// without sound.
			if (playSound && messSoundURL != null)
				{
				try
					{
					final Clip clip = AudioSystem.getClip();
					playClip(clip);
					}
				catch (RuntimeException | IOException | LineUnavailableException | UnsupportedAudioFileException exception)
					{
					// A failure to get, open or start the clip, including runtime exceptions, is
					// only logged, and the popup stays visible.
					this.evaClient.getLogger().log(Level.INFO,
							"Klang " + messSoundURL.getFile() + " nicht abspielbar: " + exception.getLocalizedMessage());
					}
				}
			}
		}

	private static void playClip(final Clip clip) throws IOException, LineUnavailableException, UnsupportedAudioFileException
		{
		// Clip.open reads the audio data into the clip, so try-with-resources can close the stream
		// right afterwards.
		try (AudioInputStream audioStream = AudioSystem.getAudioInputStream(messSoundURL))
			{
			clip.open(audioStream);
			}
		// start returns without waiting for playback, so the clip is closed by this listener when
		// the STOP event arrives.
		clip.addLineListener(new LineListener()
		{
			@Override
			public void update(final LineEvent event)
				{
				if (event.getType() == LineEvent.Type.STOP)
					{
					clip.close();
					}
				}
		});
		clip.start();
		}

	public void showPopup(final Point location, final AlertGroup alertGroup, final boolean playSound)
		{
		if (this.evaClient.getMainPanel().isShowing())
			{
			if (alertGroup != null)
				{
				alertGroup.add(this);
				}
			super.showPopup(location.x, location.y, this.evaClient.getMainPanel());
			if (playSound && messSoundURL != null)
				{
				try
					{
					final Clip clip = AudioSystem.getClip();
					playClip(clip);
					}
				catch (RuntimeException | IOException | LineUnavailableException | UnsupportedAudioFileException exception)
					{
					this.evaClient.getLogger().log(Level.INFO,
							"Klang " + messSoundURL.getFile() + " nicht abspielbar: " + exception.getLocalizedMessage());
					}
				}
			}
		}

	private static final Border		  popUpBorder	= BorderFactory.createLineBorder(new Color(10, 30, 106));
	private static final Border		  emptyBorder	= BorderFactory.createEmptyBorder(5, 5, 5, 5);
	private static final Border		  labelBorder	= BorderFactory.createEmptyBorder(0, 0, 0, 5);

	private final static ImageIcon	  messIcon		= Icons.getImageIcon("32", "actions", "mail-message-new");
	private final static URL		  messSoundURL	= EVAClient.class.getResource("/sounds/mess.wav");
	}
