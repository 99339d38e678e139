/*
 * Shared look for the MPSS module: a teal background colour, bold and plain Calibri fonts whose
 * point sizes are multiplied by Recall.skalierung and truncated to int, and four action icons
 * loaded through Icons.
 */
package de.dalredor.EVAClient.module.mpss.utils;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

public interface Constants {
public final static Color BACKGROUNDCOLOR = new Color(0,120,120);
/**
 * Sizes are computed once, when the interface is initialised, so a later change to
 * Recall.skalierung does not resize them; a factor of 1.5 gives (int)27.0 = 27 points here.
 */
public final static Font FONT_18 = new Font("Calibri", Font.BOLD, (int)(18*Recall.skalierung));
public final static Font FONT_13 = new Font("Calibri", Font.BOLD, (int)(13*Recall.skalierung));
public final static Font FONT_14 = new Font("Calibri", Font.BOLD, (int)(14*Recall.skalierung));
public final static Font FONT_20 = new Font("Calibri", Font.BOLD, (int)(20*Recall.skalierung));
public final static Font FONT_10 = new Font("Calibri", Font.PLAIN, (int)(10*Recall.skalierung));
public final static Icon SAVE_ICON = Icons.getImageIcon("16", "actions", "dialog-ok-apply");
public final static Icon CANCEL_ICON = Icons.getSmallImageIcon("actions", "dialog-cancel");
public final static Icon DEL_ICON = Icons.getImageIcon("16", "actions", "edit-delete");
public final static Icon PRINT_ICON = Icons.getImageIcon("16", "devices", "printer");
}
