/*
 * Collects the colours, bold Calibri fonts and icons shared by the radiology module's screens. All
 * of them are implicitly public static final fields, created once when the interface is first
 * initialized, and classes that implement it can use the names unqualified.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.util;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;

// Konstanten für alle Teile des RL Modul
@SuppressWarnings("javadoc")
public interface Constants {

    // Short Properties
    Color GREY_COLOR = new Color(214, 217, 223); // Main GUI Color
    Color SIDEBAR_PANEL_COLOR = new Color(96, 96, 96); // Icon Panel Color in SideBar
    Color GREEN_TITLE_COLOR = new Color(0, 153, 153); // Titel Panel Color in SideBar
    Color SIDEBAR_BACKGOUND_COLOR = new Color(64, 64, 64); // Background Color in SideBar Password, Stammdaten Panel
    Color LIGHT_BLUE_COLOR = new Color(51, 204, 255); // Titel Color
    Color SIDEBAR_FONT_COLOR = new Color(0, 192, 192); // Side Bar Font Color
    Color TABLE_HEADER_COLOR = new Color(225, 225, 225); // Default Table Header Color
    Color SUMMARY_COLOR = new Color(165, 241, 255); // Default Summary Color
    Color LOW_DEFAULT_COLOR = new Color(235, 30, 0); // Default warming and default value color for combo box
    Color HIGH_DEFAULT_COLOR = new Color(120, 240, 72); // Default info and default value color for combo box

    // ///////////////////////////////////////////////////////////////////////////////
    // Font-Typen
    Font FONT_20 = new Font("Calibri", Font.BOLD, (int) (20 * RadiologieLeistung.skalierung));
    /**
     * Font sizes are multiplied by RadiologieLeistung.skalierung when Constants initializes and
     * then stay fixed; with a factor of 1.25 this size becomes 22.5, truncated to 22. Changing the
     * factor later does not resize these fonts, so it must already hold its value when any
     * constant here is first touched.
     */
    Font FONT_18 = new Font("Calibri", Font.BOLD, (int) (18 * RadiologieLeistung.skalierung));
    Font FONT_16 = new Font("Calibri", Font.BOLD, (int) (16 * RadiologieLeistung.skalierung));
    Font FONT_14 = new Font("Calibri", Font.BOLD, (int) (14 * RadiologieLeistung.skalierung));

    // ///////////////////////////////////////////////////////////////////////////////
    // Icons-Typen
    Icon LS_ICON_BIG = Icons.getImageIcon("32", "actions", "view-calendar-time-spent");
    /**
     * The first argument matches the size suffix in the constant's name: 32 for the _BIG icons and
     * 16 for the _SMALL ones.
     */
    Icon RADIOLOGIE_ICON_BIG = Icons.getImageIcon("32", "medical", "Radiology");
    Icon SIDEBAR_ICON = Icons.getImageIcon("22", "actions", "format-justify-fill");
    /**
     * Typed as ImageIcon rather than Icon so callers can use ImageIcon methods; the same holds for
     * FILTER_ICON.
     */
    ImageIcon COLLAPSED_ICON = Icons.getImageIcon("16", "actions", "list-add");
    Icon SETTINGS_ICON_SMALL = Icons.getImageIcon("16", "categories", "preferences-other");
    Icon SETTINGS_ICON_BIG = Icons.getImageIcon("32", "categories", "preferences-other");
    Icon DELETE_ICON_SMALL = Icons.getImageIcon("16", "actions", "edit-delete");
    Icon EDIT_ICON = Icons.getImageIcon("16", "actions", "document-edit");
    Icon SAVE_ICON = Icons.getImageIcon("16", "actions", "document-save");
    Icon OK_ICON = Icons.getImageIcon("16", "actions", "dialog-ok-apply");
    Icon CANCEL_ICON = Icons.getImageIcon("16", "actions", "dialog-cancel");
    Icon DISPLAY_ICON = Icons.getImageIcon("32", "apps", "preferences-desktop-display");
    Icon CT_ICON = Icons.getImageIcon("32", "medical", "Tomography");
    Icon DOCTOR_ICON = Icons.getImageIcon("32", "medical", "Physician");
    Icon DRUGS_ICON = Icons.getImageIcon("32", "medical", "Drugs");
    Icon MTRA_ICON = Icons.getImageIcon("32", "medical", "Computer doctor");
    Icon PRICE_ICON = Icons.getImageIcon("32", "medical", "Price list");
    Icon XRAY_ICON = Icons.getImageIcon("32", "medical", "X-ray");
    Icon CARDFILE_ICON = Icons.getImageIcon("32", "medical", "Card file");
    ImageIcon FILTER_ICON = Icons.getImageIcon("16", "actions", "view-filter");

}
