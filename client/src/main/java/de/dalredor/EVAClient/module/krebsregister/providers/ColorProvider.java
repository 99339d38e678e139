/*
 * Shared AWT color constants with fixed RGB values for sidebar and title styling.
 */
package de.dalredor.EVAClient.module.krebsregister.providers;

import java.awt.Color;

public class ColorProvider {

    public static final Color SIDEBAR_PANEL_COLOR = new Color(96, 96, 96);
    public static final Color GREEN_TITLE_COLOR = new Color(0, 153, 153);
    /**
     * Darker gray than SIDEBAR_PANEL_COLOR (64 versus 96 per channel).
     */
    public static final Color SIDEBAR_BACKGROUND_COLOR = new Color(64, 64, 64);
}
