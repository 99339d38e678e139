/*
 * Shared colors, text markers, icons and fonts for the statistics module's user interface. Every
 * field is an implicitly static final interface constant, set once when the interface is first
 * initialized. Each icon is loaded through Icons.getImageIcon at that moment, and each font size
 * is fixed from Statistik.skalierung as it stands then.
 */
package de.dalredor.EVAClient.module.statistik.util;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.statistik.Statistik;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Classes implementing this interface can use the fields unqualified, and any other class reaches
 * them as Constants.NAME.
 */
public interface Constants {
    
	/**
	 * Colors are opaque RGB triples with each component in 0..255. The Color constructor throws
	 * IllegalArgumentException outside that range.
	 */
	public static final Color GREY_COLOR = new Color(214, 217, 223);
	
	public static final Color SIDEBAR_PANEL_COLOR = new Color(96, 96, 96);
	
	public static final Color GREEN_TITLE_COLOR = new Color(0, 153, 153);
	
	public static final Color SIDEBAR_BACKGOUND_COLOR = new Color(64, 64, 64);
	
	public static final Color LIGHT_BLUE_COLOR = new Color(51, 204, 255);
	
	public static final Color SIDEBAR_FONT_COLOR = new Color(0, 192, 192);
	
	public static final Color TABLE_HEADER_COLOR = new Color(225, 225, 225);

	/**
	 * java.awt.Color is immutable, so one instance can be shared by every component that uses it.
	 */
	public static final Color SUMMARY_COLOR = new Color(165, 241, 255);
	
	public static final Color LOW_DEFAULT_COLOR = new Color(235, 30, 0);

	public static final Color HIGH_DEFAULT_COLOR = new Color(120, 240, 72);
	
	/**
	 * The marker texts are compile-time constant Strings, which Java inlines into the classes that
	 * use them. Those classes need recompiling after the text changes.
	 */
	public static final String STORNO_ZEILE_AKZ_MARKER = "AKZ-übergreifend (inkl. Storno)";

	public static final String STORNO_ZEILE_ARZT_MARKER = "Arzt-übergreifend (inkl. Storno)";
	
	/**
	 * Swing renders text starting with <html> as HTML, so <br> splits this label over two lines.
	 * The stored value still holds the tags.
	 */
	public static final String AKZ_GESAMT_ZEILE_MARKER = "<html>Ziffern gesamt<br>(inkl. Storno)</html>";

	/**
	 * Icons come in pairs that differ only in the first argument, "32" for the BIG and "16" for
	 * the SMALL variant.
	 */
	public static final Icon LS_ICON_BIG = Icons.getImageIcon("32", "actions", "view-calendar-time-spent");
	
	public static final Icon LS_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-calendar-time-spent");
	
	public static final Icon MEST_ICON_BIG = Icons.getImageIcon("32", "medical", "Prescription");
	
	public static final Icon MEST_ICON_SMALL = Icons.getImageIcon("16", "medical", "Prescription");
	
	public static final Icon HEST_ICON_BIG = Icons.getImageIcon("32", "medical", "Stethoscope");
	
	public static final Icon HEST_ICON_SMALL = Icons.getImageIcon("16", "medical", "Stethoscope");
	
	public static final Icon SALTER_ICON_BIG = Icons.getImageIcon("32", "medical", "Demography");
	
	public static final Icon SALTER_ICON_SMALL = Icons.getImageIcon("16", "medical", "Demography");
	
	public static final Icon BG_ICON_BIG = Icons.getImageIcon("32", "actions", "view-time-schedule");
	
	public static final Icon BG_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-time-schedule");
	
	/**
	 * This BIG variant uses "22" rather than "32".
	 */
	public static final Icon STATISTIK_ERSTELLEN_ICON_SMALL = Icons.getImageIcon("16", "actions", "project-development-new-template");

	public static final Icon STATISTIK_ERSTELLEN_ICON_BIG = Icons.getImageIcon("22", "actions", "project-development-new-template");

	public static final Icon COMPARE_ICON = Icons.getImageIcon("16", "actions", "transform-shear-left");

	public static final Icon AUSGABE_LS_ICON = Icons.getImageIcon("16", "actions", "project-development");

	public static final Icon DELETE_ICON = Icons.getImageIcon("16", "actions", "edit-delete");

	public static final Icon EXPORT_IMAGE_ICON = Icons.getImageIcon("16", "mimetypes", "image-x-generic");

	public static final Icon CHART_VIEWER_ICON = Icons.getImageIcon("16", "actions", "window-new");

	public static final Icon USE_ICON = Icons.getImageIcon("16", "actions", "dialog-ok");

	/**
	 * CANCEL_ICON uses "22", while most unpaired icons use "16".
	 */
	public static final Icon CANCEL_ICON = Icons.getImageIcon("22", "actions", "dialog-cancel");

	public static final Icon CHART_MODE_ICON = Icons.getImageIcon("16", "apps", "kdf");

	public static final Icon INTERPOLATION_ICON = Icons.getImageIcon("16", "actions", "draw-bezier-curves");

	public static final Icon AUSGABE_FS_ICON = Icons.getImageIcon("16", "medical", "Family insurance");

	public static final Icon HVM_HVV_ICON = Icons.getImageIcon("16", "actions", "view-time-schedule-calculus");

	public static final Icon ZEITPROFIL_ICON = Icons.getImageIcon("16", "apps", "clock");

	public static final Icon BARCHART_ICON = Icons.getImageIcon("16", "actions", "office-chart-bar");

	public static final Icon LINECHART_ICON = Icons.getImageIcon("16", "actions", "office-chart-line");

	public static final Icon PIECHART_ICON = Icons.getImageIcon("16", "actions", "office-chart-pie");

	public static final Icon XLSEXPORT_ICON = Icons.getImageIcon("16", "mimetypes", "application-vnd.ms-excel");

	public static final Icon CSVEXPORT_ICON = Icons.getImageIcon("16", "mimetypes", "text-csv");

	public static final Icon SHOWCHART_ICON = Icons.getImageIcon("16", "actions", "office-chart-area-focus-peak-node");

	public static final Icon RELOAD_CHART_ICON = Icons.getImageIcon("16", "actions", "view-refresh");

	public static final Icon PRINT_ICON = Icons.getImageIcon("16", "actions", "document-print");

	public static final Icon RESET_ICON = Icons.getImageIcon("16", "actions", "edit-undo");

	public static final Icon CALENDAR_DAY_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-pim-calendar");

	public static final Icon CALENDAR_MONTH_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-calendar-month");

	public static final Icon CALENDAR_QUARTER_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-calendar-timeline");

	public static final Icon CALENDAR_YEAR_ICON_SMALL = Icons.getImageIcon("16", "mimetypes", "x-office-calendar");

	public static final Icon CALENDAR_TIMEPERIOD_ICON_SMALL = Icons.getImageIcon("16", "actions", "view-calendar-week");

	public static final Icon CALENDAR_DAY_ICON_BIG = Icons.getImageIcon("32", "actions", "view-pim-calendar");

	public static final Icon CALENDAR_MONTH_ICON_BIG = Icons.getImageIcon("32", "actions", "view-calendar-month");

	public static final Icon CALENDAR_QUARTER_ICON_BIG = Icons.getImageIcon("32", "actions", "view-calendar-timeline");

	public static final Icon CALENDAR_YEAR_ICON_BIG = Icons.getImageIcon("32", "mimetypes", "x-office-calendar");

	public static final Icon CALENDAR_TIMEPERIOD_ICON_BIG = Icons.getImageIcon("32", "actions", "view-calendar-week");

	public static final Icon SETTINGS_ICON_SMALL = Icons.getImageIcon("16", "categories", "preferences-other");

	public static final Icon SETTINGS_ICON_BIG = Icons.getImageIcon("32", "categories", "preferences-other");
	
	/**
	 * These three are declared as ImageIcon, so Icons.getImageIcon must return an ImageIcon or a
	 * subtype. The others only expose the Icon interface.
	 */
	public static final ImageIcon EXPANDED_ICON = Icons.getImageIcon("16", "actions", "list-remove");

	public static final ImageIcon COLLAPSED_ICON = Icons.getImageIcon("16", "actions", "list-add");

	public static final ImageIcon FILTER_ICON = Icons.getImageIcon("16", "actions", "view-filter");
	
	public static final Icon SIDEBAR_ICON = Icons.getImageIcon("22", "actions", "format-justify-fill");

	public static final Icon COLORPICKER_ICON = Icons.getImageIcon("16", "actions", "color-picker");
	
	/**
	 * Sizes scale by Statistik.skalierung and are truncated by the int cast: with 1.1, 20 * 1.1
	 * gives 22 and 14 * 1.1 = 15.4 gives 15. Statistik.skalierung must be set before this
	 * interface is initialized, as later changes do not resize these fonts. An unknown family name
	 * makes java.awt.Font fall back to the Dialog logical font.
	 */
	public static final Font FONT_20 = new Font("Calibri", Font.BOLD, (int) (20*Statistik.skalierung));

	public static final Font FONT_18 = new Font("Calibri", Font.BOLD, (int) (18*Statistik.skalierung));
	
	public static final Font FONT_16 = new Font("Calibri", Font.BOLD, (int) (16*Statistik.skalierung));
	
	/**
	 * With skalierung 1.5, FONT_14 gets size 21.
	 */
	public static final Font FONT_14 = new Font("Calibri", Font.BOLD, (int) (14*Statistik.skalierung));

}
