/*
 * Collects abstract Swing actions for the appointment views that only fill in presentation keys:
 * each constructor stores a name, a tooltip text and in most cases a mnemonic and icons through
 * putValue, while actionPerformed is left to the concrete subclass. Classes nested in an interface
 * are implicitly static, so callers can subclass them, even anonymously, without any enclosing
 * instance. The classes whose constructor takes useOnlySmallIcon load their two icons once into
 * static fields and can put the small one under LARGE_ICON_KEY as well. The others look their
 * icons up again on every construction, and the list-filter and tooltip actions carry no icon at
 * all.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Declares no methods and serves only as a namespace, so implementing it brings in nothing but
 * access to the nested action classes by their simple names.
 */
public interface AbstractTerminActions
	{
	/**
	 * AbstractOpenTmvAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractOpenTmvAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractOpenTmvAction()
			{
			putValue(NAME, "Terminverwaltung öffnen");
			putValue(SHORT_DESCRIPTION, "Ruft die Terminverwaltung auf");
			// Swing underlines the first letter in NAME that matches the mnemonic, ignoring case,
			// so VK_L here marks the first 'l', the one in 'Terminverwaltung'.
			putValue(MNEMONIC_KEY, KeyEvent.VK_L);
			putValue(SMALL_ICON, Icons.getImageIcon("16", "apps", "office-calendar"));
			// A button built from an action shows the LARGE_ICON_KEY icon when one is set, while a
			// menu item uses SMALL_ICON, so this action shows the "22" icon on a button and the
			// "16" icon in a menu.
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "apps", "office-calendar"));
			}
		}

	/**
	 * AbstractAppointTerminAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractAppointTerminAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractAppointTerminAction()
			{
			putValue(NAME, "Termin vergeben");
			putValue(SHORT_DESCRIPTION, "Ruft die Terminverwaltung auf und öffnet den Dialog zur Terminvergabe");
			// V lands on the 'v' that starts 'vergeben'.
			putValue(MNEMONIC_KEY, KeyEvent.VK_V);
			putValue(SMALL_ICON, Icons.getImageIcon("16", "actions", "appointment-new"));
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "appointment-new"));
			}
		}

	/**
	 * AbstractOpenTerminAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractOpenTerminAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractOpenTerminAction()
			{
			putValue(NAME, "Termin öffnen");
			putValue(SHORT_DESCRIPTION, "Ruft die Terminverwaltung auf und springt zum ausgewählten Termin");
			putValue(MNEMONIC_KEY, KeyEvent.VK_F);
			putValue(SMALL_ICON, Icons.getImageIcon("16", "actions", "view-pim-calendar"));
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "view-pim-calendar"));
			}
		}

	/**
	 * AbstractTerminWillBeTakenAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractTerminWillBeTakenAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractTerminWillBeTakenAction()
			{
			putValue(NAME, "Termin wird wahrgenommen");
			putValue(SHORT_DESCRIPTION, "Entfernt die Kennzeichnung, dass der Termin nicht wahrgenommen wurde");
			// G is also the mnemonic of AbstractTerminWasNotTakenAction; in both names the only
			// 'g' is in 'wahrgenommen', so Swing underlines that letter in each.
			putValue(MNEMONIC_KEY, KeyEvent.VK_G);
			putValue(SMALL_ICON, Icons.getImageIcon("16", "status", "task-accepted"));
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "status", "task-accepted"));
			}
		}

	/**
	 * @see AbstractTerminWillBeTakenAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractTerminWasNotTakenAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractTerminWasNotTakenAction()
			{
			putValue(NAME, "Termin wurde nicht wahrgenommen");
			putValue(SHORT_DESCRIPTION, "Setzt die Kennzeichnung, dass der Termin nicht wahrgenommen wurde");
			putValue(MNEMONIC_KEY, KeyEvent.VK_G);
			putValue(SMALL_ICON, Icons.getImageIcon("16", "status", "task-reject"));
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "status", "task-reject"));
			}
		}

	/**
	 * AbstractTerminKalenderAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractTerminKalenderAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractTerminKalenderAction(final boolean useOnlySmallIcon)
			{
			putValue(NAME, "Auswahl Terminkalender und Sammelaufrufe");
			putValue(SHORT_DESCRIPTION, "Ruft einen Dialog zur Auswahl eines Sammelaufrufs bzw. Terminkalenders auf");
			putValue(MNEMONIC_KEY, KeyEvent.VK_K);
			putValue(SMALL_ICON, smallIcon);
			// With useOnlySmallIcon true the "16" icon is stored under both keys, so a button
			// built from this action shows the small icon; with false it shows the "22" icon.
			putValue(LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			}

		/**
		 * Static fields of a nested class are set when the class is initialized, which happens
		 * before its first constructor runs, so the constructor above already sees them even
		 * though they are declared after it; all instances share these two icon objects.
		 */
		private final static ImageIcon smallIcon = Icons.getImageIcon("16", "apps", "office-calendar");
		private final static ImageIcon largeIcon = Icons.getImageIcon("22", "apps", "office-calendar");
		}

	/**
	 * AbstractSelectDateAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractSelectDateAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractSelectDateAction(final boolean useOnlySmallIcon)
			{
			putValue(NAME, "Auswahl Datum");
			putValue(SHORT_DESCRIPTION, "Ruft einen Dialog zur Auswahl eines Datums auf");
			// T is also the mnemonic of AbstractShowTmAction; here it lands on the 't' in 'Datum',
			// because 'Auswahl' contains none.
			putValue(MNEMONIC_KEY, KeyEvent.VK_T);
			putValue(SMALL_ICON, smallIcon);
			putValue(LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			}

		private final static ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "view-calendar-month");
		private final static ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "view-calendar-month");
		}

	/**
	 * AbstractCallPatientAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractCallPatientAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractCallPatientAction()
			{
			putValue(NAME, "Patient aufrufen");
			putValue(SHORT_DESCRIPTION, "Ruft den dem Termin zugehörigen Patienten auf");
			putValue(MNEMONIC_KEY, KeyEvent.VK_P);
			putValue(SMALL_ICON, Icons.getImageIcon("16", "places", "user-identity"));
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "places", "user-identity"));
			}
		}

	/**
	 * AbstractRefreshAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractRefreshAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractRefreshAction(final boolean useOnlySmallIcon)
			{
			putValue(NAME, "Aktualisieren");
			putValue(SHORT_DESCRIPTION, "Lädt erneut die Daten von Server und aktualisiert die Ansicht");
			// A lands on the leading 'A' of 'Aktualisieren', since the matching ignores case.
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
			putValue(SMALL_ICON, smallIcon);
			putValue(LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			}

		private final static ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "view-refresh");
		private final static ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "view-refresh");
		}

	/**
	 * AbstractShowTmAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractShowTmAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractShowTmAction()
			{
			// The list-filter actions from here through AbstractShowTttAction set no icons, so a
			// control built from them shows text only unless a subclass or caller adds one.
			putValue(NAME, "Termine anzeigen");
			putValue(SHORT_DESCRIPTION, "Zeigt die vergebenen Termine in der Liste an");
			putValue(MNEMONIC_KEY, KeyEvent.VK_T);
			}
		}

	/**
	 * AbstractShowFtAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractShowFtAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractShowFtAction()
			{
			putValue(NAME, "Freie Termine anzeigen");
			putValue(SHORT_DESCRIPTION, "Zeigt die freien Termine in der Liste an");
			// F is shared with AbstractOpenTerminAction; here it marks the leading 'F', there the
			// 'f' in 'öffnen'.
			putValue(MNEMONIC_KEY, KeyEvent.VK_F);
			}
		}

	/**
	 * AbstractShowRsAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractShowRsAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractShowRsAction()
			{
			putValue(NAME, "Reservierungen anzeigen");
			putValue(SHORT_DESCRIPTION, "Zeigt die Reservierungen in der Liste an");
			putValue(MNEMONIC_KEY, KeyEvent.VK_R);
			}
		}

	/**
	 * AbstractShowOnAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractShowOnAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractShowOnAction()
			{
			putValue(NAME, "Online-Reservierungen anzeigen");
			putValue(SHORT_DESCRIPTION, "Zeigt die Online-Reservierungen in der Liste an");
			// N lands on the 'n' in 'Online', the first matching letter.
			putValue(MNEMONIC_KEY, KeyEvent.VK_N);
			}
		}

	/**
	 * AbstractShowSpAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractShowSpAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractShowSpAction()
			{
			putValue(NAME, "Sperrungen anzeigen");
			putValue(SHORT_DESCRIPTION, "Zeigt die Sperrungen in der Liste an");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			}
		}

	/**
	 * AbstractShowTttAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractShowTttAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractShowTttAction()
			{
			putValue(NAME, "Tooltip anzeigen");
			putValue(SHORT_DESCRIPTION, "Zeigt alle Informationen zu einem Termin in einem Popup-Text an");
			// O marks the first 'o' of 'Tooltip', since the leading 'T' does not match.
			putValue(MNEMONIC_KEY, KeyEvent.VK_O);
			}
		}

	/**
	 * AbstractDialAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractDialAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractDialAction(final boolean useOnlySmallIcon)
			{
			putValue(NAME, "Telefonnummer wählen");
			putValue(SHORT_DESCRIPTION, "Wählt die beim Termin hinterlegte Telefonnummer");
			// W marks the 'w' of 'wählen'; 'Telefonnummer' contains none.
			putValue(MNEMONIC_KEY, KeyEvent.VK_W);
			putValue(SMALL_ICON, smallIcon);
			putValue(LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			}

		private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "call-start");
		private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "call-start");
		}

	/**
	 * AbstractTodayAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractTodayAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractTodayAction(final boolean useOnlySmallIcon)
			{
			putValue(NAME, "Heute");
			putValue(SHORT_DESCRIPTION, "Heute im Kalender anzeigen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_U);
			putValue(SMALL_ICON, smallIcon);
			putValue(LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			}

		private final static ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "go-jump-today");
		private final static ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "go-jump-today");
		}

	/**
	 * AbstractDayBackAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractDayBackAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractDayBackAction(final boolean useOnlySmallIcon)
			{
			// The day, week and month navigation actions set no MNEMONIC_KEY, and NAME and
			// SHORT_DESCRIPTION hold the same text, so the tooltip repeats the label.
			putValue(NAME, "Einen Tag zurück");
			putValue(SHORT_DESCRIPTION, "Einen Tag zurück");
			putValue(SMALL_ICON, smallIcon);
			putValue(LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			}

		private final static ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "arrow-left");
		private final static ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "arrow-left");
		}

	/**
	 * AbstractDayForwardAction
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractDayForwardAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractDayForwardAction(final boolean useOnlySmallIcon)
			{
			putValue(NAME, "Einen Tag vor");
			putValue(SHORT_DESCRIPTION, "Einen Tag vor");
			putValue(SMALL_ICON, smallIcon);
			putValue(LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			}

		private final static ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "arrow-right");
		private final static ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "arrow-right");
		}

	/**
	 * WeekBackAction
	 */
	@SuppressWarnings("serial")
	public abstract class WeekBackAction extends AbstractAction
		{
		/** Konstruktor */
		public WeekBackAction()
			{
			// Unlike the day actions, the week and month actions take no useOnlySmallIcon flag and
			// request both icons again on each construction, so a button built from them always
			// gets the "22" icon.
			putValue(NAME, "Einen Woche zurück");
			putValue(SHORT_DESCRIPTION, "Einen Woche zurück");
			// The week and month actions use the same double-arrow icons, so on icon-only buttons
			// only their tooltip texts tell them apart.
			putValue(SMALL_ICON, Icons.getImageIcon("16", "actions", "arrow-left-double"));
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "arrow-left-double"));
			}
		}

	/**
	 * WeekForwardAction
	 */
	@SuppressWarnings("serial")
	public abstract class WeekForwardAction extends AbstractAction
		{
		/** Konstruktor */
		public WeekForwardAction()
			{
			putValue(NAME, "Einen Woche vor");
			putValue(SHORT_DESCRIPTION, "Einen Woche vor");
			putValue(SMALL_ICON, Icons.getImageIcon("16", "actions", "arrow-right-double"));
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "arrow-right-double"));
			}
		}

	/**
	 * MonthBackAction
	 */
	@SuppressWarnings("serial")
	public abstract class MonthBackAction extends AbstractAction
		{
		/** Konstruktor */
		public MonthBackAction()
			{
			putValue(NAME, "Einen Monat zurück");
			putValue(SHORT_DESCRIPTION, "Einen Monat zurück");
			putValue(SMALL_ICON, Icons.getImageIcon("16", "actions", "arrow-left-double"));
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "arrow-left-double"));
			}
		}

	/**
	 * MonthForwardAction
	 */
	@SuppressWarnings("serial")
	public abstract class MonthForwardAction extends AbstractAction
		{
		/** Konstruktor */
		public MonthForwardAction()
			{
			putValue(NAME, "Einen Monat vor");
			putValue(SHORT_DESCRIPTION, "Einen Monat vor");
			putValue(SMALL_ICON, Icons.getImageIcon("16", "actions", "arrow-right-double"));
			putValue(LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "arrow-right-double"));
			}
		}

	/**
	 * Sets up the action that prints the appointment plan, with cached icons and the
	 * useOnlySmallIcon switch; D marks the leading 'D' of 'Drucken'.
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractPrintAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractPrintAction(final boolean useOnlySmallIcon)
			{
			putValue(NAME, "Drucken");
			putValue(SHORT_DESCRIPTION, "Druckt den Terminplan");
			putValue(MNEMONIC_KEY, KeyEvent.VK_D);
			putValue(SMALL_ICON, smallIcon);
			putValue(LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			}

		private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "document-print");
		private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "document-print");
		}

	/**
	 * Sets up the action that opens the settings dialog; M lands on the 'm' in 'Parameter', the
	 * first match in the name. The order of the putValue calls does not matter, because each key
	 * is stored independently in the action's value table.
	 */
	@SuppressWarnings("serial")
	public abstract class AbstractParameterAction extends AbstractAction
		{
		/** Konstruktor */
		public AbstractParameterAction(final boolean useOnlySmallIcon)
			{
			putValue(NAME, "Parameter Terminverwaltung");
			putValue(MNEMONIC_KEY, KeyEvent.VK_M);
			putValue(SMALL_ICON, smallIcon);
			putValue(LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			putValue(SHORT_DESCRIPTION, "Ruft den Einstellungsdialog der Terminverwaltung auf");
			}

		private final static ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "configure");
		private final static ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "configure");
		}
	}
