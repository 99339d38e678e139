/*
 * Shared look-and-feel values for the time-tracking screens: fixed RGB colours for panels, tables
 * and calendar day states, bold fonts sized from the module's scaling factor, and icons fetched
 * through Icons.getImageIcon. As interface fields they are built once, when the interface is first
 * initialised, and every user then shares the same instances.
 */
package de.dalredor.EVAClient.module.zeiterfassung.util;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;

public interface Constants {

    /**
     * Panel, sidebar, title and table colours; each is an opaque RGB value.
     */
    public static final Color GREY_COLOR = new Color(214,217,223);
    public static final Color SIDEBAR_PANEL_COLOR = new Color(96,96,96);
    public static final Color GREEN_TITLE_COLOR = new Color(0,153,153);
    public static final Color SIDEBAR_BACKGOUND_COLOR = new Color(64,64,64);
    public static final Color LIGHT_BLUE_COLOR = new Color(51,204,255);
    public static final Color SIDEBAR_FONT_COLOR = new Color(0,192,192);
    public static final Color TABLE_HEADER_COLOR = new Color(225, 225, 225);
    public static final Color SUMMARY_COLOR = new Color(165,241,255);
    
    /**
     * Colours that tell apart the kinds of calendar days: vacation, absence, illness, pending
     * requests, weekends and holidays.
     */
    public static final Color VACATION_COLOR = new Color(51,153,102);
    public static final Color VACATION_REQUEST_COLOR = new Color(0,255,0);
    public static final Color ABSENCE_COLOR = new Color (225,31,29);
    public static final Color ILLNESS_COLOR = new Color (129,59,113);
    public static final Color WEEKDAY_ABSENCE_COLOR = new Color (230,230,230);
    public static final Color ABSENCE_REQUEST_COLOR = new Color (255,119,0);
    public static final Color SATURDAY_COLOR = new Color (204,255,255);
    public static final Color SUNDAY_COLOR = new Color (0,204,255);
    public static final Color HOLIDAY_COLOR = Color.GRAY;

    public static final Color TODAY_COLOR = new Color(57,105,138);
    
    /**
     * The point size is the nominal size times Zeiterfassung.skalierung, cut down to an int, e.g.
     * 20 × 1.25 gives 25 and 14 × 1.1 gives 15. The factor is read only once, when the interface
     * is initialised, so it must be set before the first access; later changes do not resize these
     * fonts.
     */
    public static final Font FONT_20 = new Font("Calibri", Font.BOLD, (int)(20f * Zeiterfassung.skalierung));
    public static final Font FONT_18 = new Font("Calibri", Font.BOLD, (int)(18f * Zeiterfassung.skalierung));
    public static final Font FONT_16 = new Font("Calibri", Font.BOLD, (int)(16f * Zeiterfassung.skalierung));
    public static final Font FONT_14 = new Font("Calibri", Font.BOLD, (int)(14f * Zeiterfassung.skalierung));

    /**
     * Icons are looked up by pixel size, category and name; the 16-pixel minus and plus icons mark
     * expanded and collapsed entries.
     */
    public static final ImageIcon EXPANDED_ICON = Icons.getImageIcon("16", "actions", "list-remove");
    public static final ImageIcon COLLAPSED_ICON = Icons.getImageIcon("16", "actions", "list-add");

    public static final ImageIcon CANCEL_ICON = Icons.getImageIcon("22", "actions", "dialog-cancel");
    
    public static final ImageIcon FILTER_ICON = Icons.getImageIcon("16", "actions", "view-filter");
}
