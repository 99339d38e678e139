/*
 * Shared, immutable look-and-feel values for this module: colors and icons referenced by constant
 * name. As interface fields, each one is implicitly public static final and is created once, when
 * the interface is first initialized. Every Icons.getImageIcon lookup below therefore runs at that
 * moment rather than at each use, and every user shares the same Color and Icon instances. Most
 * icons come in small and big pairs that differ only in the size argument.
 */
package de.dalredor.EVAClient.module.kollegensuche.util;

import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * <ul>
 * <li>Beschreibung: Klasse dient zur Beschreibung von diversen Konstanten wie z.B. Icons, Hintergrundfarben, etc.</li>
 * </ul>
 */
public interface Constants
{

    /**
     * Farbeinstellungen
     */
	 Color GREY_COLOR = new Color(214, 217, 223);
    /**
     * Farbeinstellungen
     */
	 Color SIDEBAR_PANEL_COLOR = new Color(96, 96, 96);
    /**
     * Farbeinstellungen
     */
	 Color GREEN_TITLE_COLOR = new Color(0, 153, 153);
    /**
     * Farbeinstellungen
     */
	 Color SIDEBAR_BACKGOUND_COLOR = new Color(64, 64, 64);
    /**
     * Farbeinstellungen
     */
    Color LIGHT_BLUE_COLOR = new Color(51, 204, 255);
    /**
     * Farbeinstellungen
     */
	 Color SIDEBAR_FONT_COLOR = new Color(0, 192, 192);
    /**
     * Farbeinstellungen
     */
    Color TABLE_HEADER_COLOR = new Color(225, 225, 225);
    /**
     * Farbeinstellungen
     */
    Color SUMMARY_COLOR = new Color(165,241,255);
    /**
     * Default Farbe des als 'gewarnt' zu findenen Felder
     */
    Color LOW_DEFAULT_COLOR = new Color(235, 30, 0);
		/**
		 * Default Farbe des als 'gewarnt' zu findenden Felder
		 */
		Color HIGH_DEFAULT_COLOR = new Color(120, 240, 72);
    /**
     * Each pair uses the same category and name, and only the first argument ("32" or "16")
     * differs, so changing the image of one pair means editing both lines.
     */
    Icon LS_ICON_BIG = Icons.getImageIcon("32", "actions", "view-calendar-time-spent");
    Icon LS_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-calendar-time-spent");
    Icon MEST_ICON_BIG = Icons.getImageIcon("32", "medical", "Prescription");
    Icon MEST_ICON_SMALL = Icons.getImageIcon("16", "medical", "Prescription");
    Icon HEST_ICON_BIG = Icons.getImageIcon("32", "medical", "Stethoscope");
    Icon HEST_ICON_SMALL = Icons.getImageIcon("16", "medical", "Stethoscope");
    Icon SALTER_ICON_BIG = Icons.getImageIcon("32", "medical", "Demography");
    Icon SALTER_ICON_SMALL = Icons.getImageIcon("16", "medical", "Demography");

	 /**
	  * Declared as ImageIcon rather than Icon, so callers can use ImageIcon methods such as
	  * getImage without a cast; this requires Icons.getImageIcon to return an ImageIcon or a
	  * subtype.
	  */
	 ImageIcon COLLAPSED_ICON = Icons.getImageIcon("16", "actions", "list-add");
	 ImageIcon EXPANDED_ICON = Icons.getImageIcon("16", "actions", "list-remove");

    Icon BG_ICON_BIG = Icons.getImageIcon("32", "actions", "view-time-schedule");
    Icon BG_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-time-schedule");
	Icon STATISTIK_ERSTELLEN_ICON_SMALL = Icons.getImageIcon("16", "actions", "project-development-new-template");
	/**
	 * Uses size "22", so this big variant is smaller than the "32" big icons elsewhere in this
	 * interface.
	 */
	Icon STATISTIK_ERSTELLEN_ICON_BIG = Icons.getImageIcon("22", "actions", "project-development-new-template");
    Icon COMPARE_ICON = Icons.getImageIcon("16", "actions", "transform-shear-left");

    Icon AUSGABE_LS_ICON = Icons.getImageIcon("16", "actions", "project-development");
    Icon DELETE_ICON = Icons.getImageIcon("16", "actions", "edit-delete");
	 /**
	  * Typed ImageIcon like the collapse and expand icons, for the same reason.
	  */
	 ImageIcon FILTER_ICON = Icons.getImageIcon("16", "actions", "view-filter");

	 Icon EXPORT_IMAGE_ICON = Icons.getImageIcon("16", "mimetypes", "image-x-generic");
	 Icon CHART_VIEWER_ICON = Icons.getImageIcon("16", "actions", "window-new");

	 Icon USE_ICON = Icons.getImageIcon("16", "actions", "dialog-ok");
	 /**
	  * Size "22", unlike the "16" used by USE_ICON just above.
	  */
	 Icon CANCEL_ICON = Icons.getImageIcon("22", "actions", "dialog-cancel");

	 Icon CHART_MODE_ICON = Icons.getImageIcon("16", "apps", "kdf");
	 Icon INTERPOLATION_ICON = Icons.getImageIcon("16", "actions", "draw-bezier-curves");

	 // Icons
    Icon AUSGABE_FS_ICON = Icons.getImageIcon("16", "medical", "Family insurance");
    Icon HVM_HVV_ICON =  Icons.getImageIcon("16", "actions", "view-time-schedule-calculus");

    /**
     * Chart type and export icons, all requested at size "16".
     */
    Icon BARCHART_ICON = Icons.getImageIcon("16", "actions", "office-chart-bar");
    Icon LINECHART_ICON = Icons.getImageIcon("16", "actions", "office-chart-line");
    Icon PIECHART_ICON = Icons.getImageIcon("16", "actions", "office-chart-pie");
    Icon XLSEXPORT_ICON = Icons.getImageIcon("16", "mimetypes", "application-vnd.ms-excel");
    Icon CSVEXPORT_ICON = Icons.getImageIcon("16", "mimetypes", "text-csv");

    Icon SHOWCHART_ICON = Icons.getImageIcon("16", "actions", "office-chart-area-focus-peak-node");
    Icon RELOAD_CHART_ICON = Icons.getImageIcon("16", "actions", "view-refresh");

    Icon PRINT_ICON = Icons.getImageIcon("16", "actions", "document-print");

    /**
     * Small calendar icons; the block below repeats the same five category and name pairs at size
     * "32", in the same order.
     */
    Icon CALENDAR_DAY_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-pim-calendar");
    Icon CALENDAR_MONTH_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-calendar-month");
    Icon CALENDAR_QUARTER_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-calendar-timeline");
    /**
     * The year icon is looked up in the "mimetypes" category, unlike the other four calendar
     * icons, which come from "actions"; its big variant does the same.
     */
    Icon CALENDAR_YEAR_ICON_SMALL = Icons.getImageIcon("16", "mimetypes", "x-office-calendar");
    Icon CALENDAR_TIMEPERIOD_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-calendar-week");

    Icon CALENDAR_DAY_ICON_BIG = Icons.getImageIcon("32", "actions", "view-pim-calendar");
    Icon CALENDAR_MONTH_ICON_BIG = Icons.getImageIcon("32", "actions", "view-calendar-month");
    Icon CALENDAR_QUARTER_ICON_BIG = Icons.getImageIcon("32", "actions", "view-calendar-timeline");
    Icon CALENDAR_YEAR_ICON_BIG = Icons.getImageIcon("32", "mimetypes", "x-office-calendar");
    Icon CALENDAR_TIMEPERIOD_ICON_BIG = Icons.getImageIcon("32", "actions", "view-calendar-week");

    /**
     * Both settings icons come from the "categories" group rather than "actions".
     */
    Icon SETTINGS_ICON_SMALL = Icons.getImageIcon("16", "categories", "preferences-other");
    Icon SETTINGS_ICON_BIG = Icons.getImageIcon("32", "categories", "preferences-other");

	 /**
	  * Size "22", like CANCEL_ICON.
	  */
	 Icon SIDEBAR_ICON = Icons.getImageIcon("22", "actions", "format-justify-fill");
	 Icon COLORPICKER_ICON = Icons.getImageIcon("16", "actions", "color-picker");

} //Constants
