package util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import de.dalredor.EVAClient.helpers.Icons;

/**
 * Symbole der EVA-Mail-Dialoge. Sie kommen aus derselben Bildsammlung (/icons/&lt;n&gt;x&lt;n&gt;/...)
 * wie {@link Icons}; die Größe richtet sich nach dem Schriftgrößenfaktor, den WelveDor setzt.
 */
public class MailIcons
{
	private static final int[] SIZES = {16, 22, 32, 48, 64};
	
	private static double fontSizeFactor = 1.0;
	private static Logger logger = Logger.getLogger(MailIcons.class.getName());
	
	public static void setFontSizeFactor(double factor)
	{
		fontSizeFactor = factor > 0 ? factor : 1.0;
	}
	
	public static void setLogger(Logger pLogger)
	{
		if(pLogger != null)
			logger = pLogger;
	}
	
	/**
	 * Kleines Symbol (16 Pixel bei Faktor 1): die größte vorhandene Größe, die 16 * Faktor nicht übersteigt.
	 */
	public static ImageIcon getSmallImageIcon(String context, String name)
	{
		int wanted = (int) Math.round(16 * fontSizeFactor);
		int size = SIZES[0];
		
		for(int candidate : SIZES)
			if(candidate <= wanted)
				size = candidate;
		
		if(size != wanted)
			logger.log(Level.FINEST, "EVA-Mail: Symbolgröße " + wanted + " nicht vorhanden, verwende " + size);
		
		return Icons.getUnscaledImageIcon(String.valueOf(size), context, name);
	}
}
