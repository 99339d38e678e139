/*
 * Shared java.awt.Color constants, each built from a packed 0xRRGGBB int and exposed as a public
 * static final field, so callers reuse one instance instead of constructing colors themselves; the
 * class has no methods or other state.
 */
package de.dalredor.EVAClient.module.kim.data.fields;

import java.awt.Color;

public class Colors
{
    // Define the default color properties of Nimbus look and feel
    public static final Color nimbusBase = new Color(0x39698A);
    /**
     * The single-int Color constructor fixes alpha at 255, so every constant here is fully opaque;
     * a translucent variant needs the (int, boolean) constructor.
     */
    public static final Color nimbusShadow = new Color(0xC7C9CE);
    public static final Color nimbusEdge = new Color(0xA9B0BE);
    public static final Color nimbusBorder = new Color(0x9297A1);
    public static final Color nimbusSimpleStriping = new Color(0xF7F8FA);
    public static final Color nimbusSelectionBackground = new Color(0xC5E2FE);
    public static final Color nimbusRolloverRow = new Color(0xE9ECF2);


    // Background and accent colors
    public static final Color metronicBackground =  new Color(0xF1F3FA);
    public static final Color metronicLightOrange = new Color(0xDB6C51);
    public static final Color metronicOrange = new Color(0xD24726);


    // Table
    public static final Color listSelectionBlue = new Color(0x3399FF);

    public static final Color textHighlight = new Color(0x006699);

    public static final Color positiveGreen = new Color(0x008080);

    public static final Color neutralGray = new Color(0x708090);

    public static final Color negativeRed = new Color(0xDC143C);
}
