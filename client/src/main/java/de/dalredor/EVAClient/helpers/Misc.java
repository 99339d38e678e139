package de.dalredor.EVAClient.helpers;

import com.toedter.calendar.JCalendar;
import com.toedter.calendar.JDateChooser;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Stateless static helpers for Swing layout, date conversion, path mapping and printing.
 */
public class Misc
{
	/**
	 * Replaces the traversal keys of the given component with simple Tab for forward navigation and Shift+Tab for
	 * backward navigation.
	 *
	 * @param component Component to patch
	 */
	public static void patchFocusTraversalKeys(Component component)
	{
		// null is ignored rather than rejected.
		if(component == null)
		{
			return;
		}

		// These sets replace the defaults entirely, so combinations such as Ctrl+Tab no longer
		// move focus.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<>();
		Set<AWTKeyStroke> newBackwardKeys = new HashSet<>();

		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK));

		component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
		component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);
	}

	/**
	 * Adds an ESC key action to an existing JDateChooser which fires a "day" property change with the originally
	 * selected day.
	 *
	 * @param dateChooser Reference to the existing JDateChooser
	 */
	public static void patchJDateChooserESC(final JDateChooser dateChooser)
	{
		final JCalendar jCalendar = dateChooser.getJCalendar();
		// The day is captured once, when the patch is applied; ESC later reports this day, not the
		// one selected at that moment.
		final int day = jCalendar.getCalendar().get(Calendar.DAY_OF_MONTH);

		// set the ESC key to do the {@link JDateChooser}'s propertyChange method once again with the original date
		InputMap im = jCalendar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// WHEN_IN_FOCUSED_WINDOW lets ESC fire while any component in the calendar's window has
		// focus.
		ActionMap am = jCalendar.getActionMap();
		im.put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");

		Action escAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// The event goes straight to propertyChange, so equal old and new values are not
				// suppressed as they would be by firePropertyChange.
				dateChooser.propertyChange(new PropertyChangeEvent(jCalendar, "day", day, day));
			}
		};

		am.put("ESC", escAction);
	}

	/**
	 * Converts a $H date (days) and time (seconds) notation into a Date object.
	 *
	 * @param $H Days, comma, seconds - the internal date/time notation
	 *
	 * @return a Date object in the local timezone
	 */
	public static Date $hToDate(String $H)
	{
		// days, seconds
		String[] $h = $H.split("\\,", 2);

		// date in days, "0" or empty is treated as "1"
		String $h1 = $h.length > 0 ? $h[0] : "1";
		// Split limit 2 keeps further commas in the seconds part, which then fails to parse and
		// yields the fallback value. An empty argument splits into one empty part and becomes day
		// 1.
		if($h1.isEmpty() || $h1.equals("0"))
		{
			$h1 = "1";
		}

		// time in seconds of the day
		String $h2 = $h.length > 1 ? $h[1] : "0";
		if($h2.isEmpty())
		{
			$h2 = "0";
		}

		long $hInMilliSec;
		// Example: "47118,3600" gives (47118 - 47117) * 86400000 + 3600 * 1000 = 90000000 ms;
		// subtracting the local offset makes the Date show these wall-clock values in the local
		// zone. The long operand keeps the product from overflowing int.
		try
		{
			// day 47117 is 01.01.1970, so subtract it to get the milliseconds since 1970 and add the seconds
			$hInMilliSec = (Long.parseLong($h1) - 47117L) * 86400000 + Long.parseLong($h2) * 1000;
		}
		catch(NumberFormatException nfe)
		{
			// fallback value
			$hInMilliSec = -4070826000000L;
		}

		// adapt to local time zone
		return new Date($hInMilliSec - TimeZone.getDefault().getOffset($hInMilliSec));
	}

	/**
	 * Converts a Date object into a $H date (days) and time (seconds) notation.
	 *
	 * @param date      Date object in the local timezone to convert
	 * @param onlyDays  whether the seconds field should be passed as 0
	 *
	 * @return the date as "days,seconds"
	 */
	public static String dateTo$h(Date date, boolean onlyDays)
	{
		// null gives "0", without a seconds part.
		if(date == null)
		{
			return "0";
		}
		// Inverse of $hToDate: 90000000 ms after adding the offset gives 90000000 / 86400000 +
		// 47117 = 47118 and (90000000 / 1000) % 86400 = 3600, so "47118,3600", or "47118,0" with
		// onlyDays.
		long dateInMilliSec = date.getTime();
		// add local time zone offset
		dateInMilliSec += (long)TimeZone.getDefault().getOffset(dateInMilliSec);

		// days since 1970 plus the offset of day 47117 (01.01.1970), and the seconds of the day
		return (dateInMilliSec / 86400000 + 47117L) + "," + (onlyDays ? "0" : (dateInMilliSec / 1000) % 86400);
	}

	/**
	 * Helper function for GridBagLayout. Creates a new GridBagConstraints object.
	 *
	 * @param gridX The x coordinate (>= 0)
	 * @param gridY The y coordinate (>= 0)
	 * @param gridWidth The width of the component (> 0), or -gridWidth for a filling component
	 * @param insets Describes the padding around the component
	 *
	 * @return A new GridBagConstraints object
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, Insets insets)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridX;
		gbc.gridy = gridY;

		// A negative width means filling horizontally: -3 becomes gridwidth 3 with weightx 1. Zero
		// passes through as GridBagConstraints.REMAINDER, but RELATIVE (-1) cannot be expressed,
		// as it turns into a filling width of 1.
		if(gridWidth < 0)
		{
			gbc.gridwidth = -gridWidth;
			gbc.weightx = 1;
			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		}
		else
		{
			gbc.gridwidth = gridWidth;
		}

		gbc.insets = insets;

		gbc.anchor = java.awt.GridBagConstraints.LINE_START;

		return gbc;
	}

	/**
	 * Helper function for GridBagLayout. Creates a new GridBagConstraints object.
	 *
	 * @param gridX The x coordinate (>= 0)
	 * @param gridY The y coordinate (>= 0)
	 * @param gridWidth The width of the component (> 0), or -gridWidth for a filling component
	 *
	 * @return A new GridBagConstraints object
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth)
	{
		return Misc.createGBC(gridX, gridY, gridWidth, new Insets(0, 0, 0, 0));
	}

	/**
	 * Helper function for GridBagLayout. Creates a new GridBagConstraints object.
	 *
	 * @param gridX The x coordinate (>= 0)
	 * @param gridY The y coordinate (>= 0)
	 * @param gridWidth The width of the component (> 0), or -gridWidth if the component is filling its x direction
	 * @param gridHeight The height of the component (> 0), or -gridHeight if the component is filling its y direction
	 * @param insets Describes the padding around the component
	 *
	 * @return A new GridBagConstraints object
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, int gridHeight, Insets insets)
	{
		GridBagConstraints gbc = Misc.createGBC(gridX, gridY, gridWidth, insets);

		// Negative height works like width; fill becomes BOTH when the width was negative too,
		// replacing the HORIZONTAL set before, otherwise VERTICAL.
		if(gridHeight < 0)
		{
			gbc.gridheight = -gridHeight;
			gbc.weighty = 1;

			// Fill in both directions if the width is filling, too.
			gbc.fill = (gridWidth < 0) ? java.awt.GridBagConstraints.BOTH : java.awt.GridBagConstraints.VERTICAL;
		}
		else
		{
			gbc.gridheight = gridHeight;
		}

		return gbc;
	}

	/**
	 * Helper function for GridBagLayout. Creates a new GridBagConstraints object.
	 *
	 * @param gridX The x coordinate (>= 0)
	 * @param gridY The y coordinate (>= 0)
	 * @param gridWidth The width of the component (> 0), or -gridWidth for a filling component
	 * @param gridHeight The height of the component (> 0), or -gridHeight for a filling component
	 *
	 * @return A new GridBagConstraints object
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, int gridHeight)
	{
		return Misc.createGBC(gridX, gridY, gridWidth, gridHeight, new Insets(0, 0, 0, 0));
	}

	/**
	 * A parent takes precedence and the location is ignored; with neither, the window stays where
	 * it is. The given Point is modified in place.
	 */
	public static void setRelativeLocation(Window child, Component parent, Point location)
	{
		if(parent != null)
		{
			// position the child relative to its parent
			child.setLocationRelativeTo(parent);
		}
		else if(location != null)
		{
			// position without a parent, only possible when given a location; keep the window on screen
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Only the right and bottom edges are corrected, against the primary screen size:
			// screen width 1920, x 1800 and window width 300 give x 1620.
			if(location.x + child.getWidth() > screenSize.width)
			{
				location.x -= ((location.x + child.getWidth()) - screenSize.width);
			}
			if((location.y + child.getHeight()) > screenSize.height)
			{
				location.y -= ((location.y + child.getHeight()) - screenSize.height);
			}
			child.setLocation(location);
		}
	}

	/**
	 * Returns the given Color object as the hex code as which it would be written in CSS.
	 *
	 * @param c Color to convert
	 * @param leadingHashSign whether a leading hash sign should be added before the hex digits
	 *
	 * @return the hex code as which the Color object would be written in CSS
	 */
	public static String getHexColor(Color c, boolean leadingHashSign)
	{
		// getRGB packs alpha into the top byte; setting it to ff keeps eight hex digits, so dropping
		// the first two leaves RRGGBB: opaque red ffff0000 becomes ff0000.
		return (leadingHashSign ? "#" : "") + Integer.toHexString(c.getRGB() | 0xFF000000).substring(2);
	}

	/**
	 * Converts a local file path into a file path on the Linux server.
	 *
	 * <p>Linux paths are returned unchanged. Paths below the local EIO directory are made relative to it,
	 * paths on file shares ({@code \\computer\...}) lose the computer name. The result uses forward slashes,
	 * starts with "/" and a leading "EVAEXT" is written in lower case.</p>
	 *
	 * @param evaClient EVA client parent object
	 * @param path Local Windows file path to translate
	 *
	 * @return The given path in the Linux notation, or an empty string if it could not be converted
	 */
	public static String convertEIOPathToServerPath(EVAClientInterface evaClient, String path)
	{
		String serverPath;

		// Order matters: a path starting with "/" returns before the EIO prefix or share tests
		// run. All prefix tests are case-sensitive.
		if(path.startsWith("/"))
		{
			// already a Linux file path, do nothing
			evaClient.getLogger().finest("Lokaler Dateipfad ist bereits ein Linux-Dateipfad: " + path);
			return path;
		}
		else if(path.startsWith(evaClient.getPathToEvaextEio()))
		{
			// EIO directory of local EVA installation
			serverPath = path.substring(evaClient.getPathToEvaextEio().length());
		}
		else if(path.startsWith("\\\\"))
		{
			// file share: strip the leading double backslash, the computer name and the following backslash
			serverPath = path.replaceFirst("\\\\\\\\.+?\\\\", "");
		}
		else
		{
			// no idea what to do with this kind of file path (e.g. drag&drop of an e-mail to the desktop),
			// return an empty string
			evaClient.getLogger().fine("Lokaler Dateipfad konnte nicht in einen Server-Dateipfad umgewandelt werden: " + path);
			// Callers must treat the empty string as "not convertible".
			return "";
		}

		// replace backslashes by forward slashes and write a leading EVAEXT in lower case
		serverPath = "/" + serverPath.replace("\\", "/").replaceFirst("^EVAEXT", "evaext");
		// Example: "\\host\EVAEXT\a\b.pdf" loses "\\host\" because the lazy match stops at the
		// first backslash after the name, and becomes "/evaext/a/b.pdf". Only an upper-case EVAEXT
		// right at the start is lowered.
		evaClient.getLogger().finest("Lokalen Dateipfad in Server-Dateipfad umgewandelt: " + path + " -> " + serverPath);
		return serverPath;
	}

	/**
	 * Converts a valid EIO file path from the Linux server into a local Windows path.
	 *
	 * @param evaClient EVA client parent object
	 * @param path File path to convert, e.g.
	 * "/evaext/eloviii/hti.pdf" or "/opt/eva/ext/eloviii/hti.pdf" (Linux EIO file path) or
	 * "N:ÖMDPösterÖ..." (file path in EVA notation)
	 *
	 * @return The given path, but converted to work below the local EIO directory
	 */
	public static String convertServerPathToEIOPath(EVAClientInterface evaClient, String path)
	{
		String localPath = path;

		// Both drive-letter patterns need an upper-case letter; lower-case drive letters are left
		// untouched.
		if(localPath.matches("^[A-Z]:\u00d6.*")) // "^[A-Z]:Ö.*"
		{
			// file path in EVA notation, convert it into normal Unicode representation
			localPath = MumpsHelper.stringEVA2Java(localPath);
		}

		localPath = localPath.replace("\\", "/"); // unify file separators

		// now we have either a Linux path like "/evaext/eloviii/hti.pdf" or
		// a Windows path like "N:/EVA_Daten/eloviii/hti.pdf"

		// remove drive letter, e.g. "N:", by only taking the substring at position 2 and beyond from the path
		if(localPath.matches("^[A-Z]:/.*"))
		{
			localPath = localPath.substring(2);
		}

		// at this point we have a Linux path like "/evaext/eloviii/hti.pdf" or
		// the path without drive letter like "/EVA_Daten/eloviii/hti.pdf"

		localPath = Paths.get(evaClient.getPathToEvaextEio(), localPath.replaceFirst("^(/opt/eva/ext|/evaext)", "")).toAbsolutePath().toString();
		evaClient.getLogger().finest("Server-Dateipfad in lokalen Dateipfad umgewandelt: " + path + " -> " + localPath);

		return localPath;
	}

	/**
	 * Retrieves the name of the active default printer using the given J2Printer object.
	 *
	 * @param evaClient EVA client parent object
	 * @param parent Parent component in case that a dialog is shown
	 * @param printer Instance of the J2Printer class
	 *
	 * @return the name of the active default printer, or null if an error occurred
	 */
	public static String getJ2Printer14Name(EVAClientInterface evaClient, Component parent, J2Printer14 printer)
	{
		// A '/' separator is taken to mean a non-Windows system. The dialog is only queued and
		// null returns at once.
		if(File.separatorChar == '/')
		{
			// printing is only supported on Windows
			SwingUtilities.invokeLater(() -> OkDialog.getInstance(evaClient).showDialog(parent, null, 1,
			"Druckerfehler", "Betriebssystem \u2260 Windows",
			"<html>EVA kann nur unter Windows mit lokalen Druckern und Netzwerkdruckern interagieren.<br>" +
			"Bitte drucken Sie die gewünschten Daten von einem Windows-Arbeitsplatz aus.</html>"));

			return null;
		}

		try
		{
			// A NullPointerException from getPrinter is treated as no default printer being
			// defined.
			return printer.getPrinter();
		}
		catch(NullPointerException ex)
		{
			evaClient.getLogger().log(Level.FINE, "Der Name des Standarddruckers konnte nicht ermittelt werden", ex);

			// show the dialog on the event dispatch thread
			SwingUtilities.invokeLater(() ->
			{
				// without a parent window, use the main window
				Component finalParent = parent != null ? parent : evaClient.getMainFrame();
				String choice = MultiInputDialog.getInstance(evaClient).showDialog(finalParent, null,
				"Druckerfehler", "Kein Standarddrucker definiert",
				"<html>EVA konnte den Standarddrucker Ihres Systems nicht ermitteln.<br><br>" +
				"Bitte stellen Sie sicher, dass in Ihrem Betriebssystem ein Standarddrucker definiert<br>" +
				"ist, da dieser für den Druck via EVA benötigt wird.<br><br>" +
				"Starten Sie Ihren EVA-Arbeitsplatz nach dem Einstellen des Standarddruckers neu.</html>",
				"N='Offizielle Microsoft-Anleitung zum Einstellen des Standarddruckers öffnen',T='CH'," +
				"N='Windows-Druckereinstellungen öffnen',T='CH'");

				if(choice.isEmpty()) return;
				String[] splitted = choice.split("\u001f");

				if(splitted[0].equals("1"))
				{
					// open Microsoft page with instructions to set the default printer
					String link = "https://support.microsoft.com/de-de/windows/einen-standarddrucker-in-windows-festlegen-e10cf8b8-e596-b102-bf84-c41022b5036f#id0ebf=windows_11";
					try
					{
						Desktop.getDesktop().browse(new URI(link));
					}
					catch(IOException | URISyntaxException ex1)
					{
						evaClient.getLogger().log(Level.WARNING, "Link konnte nicht im Browser geöffnet werden; kopiere ihn daher in Zwischenablage: " + link);
						try
						{
							// copy link to clipboard instead
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(link), null);
							OkDialog.getInstance(evaClient).showDialog(finalParent, null, 0,
							"Anleitung konnte nicht geöffnet werden", "Link in Zwischenablage kopiert",
							"<html>Aufgrund eines Fehlers konnte die Anleitung von Microsoft<br>" +
							"zum Einstellen des Standarddruckers nicht geöffnet werden.<br><br>" +
							"Stattdessen wurde der Link in Ihre Zwischenablage kopiert.<br>" +
							"Bitte öffnen Sie selbstständig Ihren Browser (Chrome, Firefox)<br>" +
							"und kopieren Sie den Link in die Adresszeile (Strg + V).</html>");
						}
						catch(Exception ex2)
						{
							evaClient.getLogger().log(Level.WARNING, "Zugriff auf die Zwischenablage fehlgeschlagen", ex2);
							OkDialog.getInstance(evaClient).showDialog(finalParent, null, 2,
							"Problem mit dem Browser", "Link konnte nicht geöffnet werden",
							"<html>EVA konnte Ihren Browser leider nicht öffnen. Suchen Sie daher bitte<br>" +
							"selbstständig nach \"Windows-Standarddrucker einstellen\" mit der<br>" +
							"Suchmaschine Ihrer Wahl.</html>");
						}
					}
				}

				if(splitted[1].equals("1"))
				{
					// open Windows printer settings
					String link = "ms-settings:printers";
					try
					{
						Desktop.getDesktop().browse(new URI(link));
					}
					catch(IOException | URISyntaxException ex1)
					{
						evaClient.getLogger().log(Level.WARNING, "Windows-Druckereinstellungen konnten nicht geöffnet werden: " + link, ex1);
						OkDialog.getInstance(evaClient).showDialog(finalParent, null, 1,
						"Druckereinstellungen", "Druckereinstellungen konnten nicht geöffnet werden",
						"<html>EVA konnte Ihre Windows-Druckereinstellungen leider nicht öffnen.<br>" +
						"Bitte öffnen Sie sie selbst, indem Sie in Ihrer Windows-Suche nach<br>" +
						"\"Drucker und Scanner\" suchen und das gefundene Ergebnis anklicken.</html>");
					}
				}
			});
		}

		// Reached after the dialog has only been scheduled; the method never waits for the user's
		// choice.
		return null;
	}
}
