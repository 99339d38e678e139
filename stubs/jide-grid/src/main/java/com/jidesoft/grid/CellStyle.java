// Stand-in for the JIDE Grids class of the same name: the look of one cell; unset parts stay as rendered.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Font;
import javax.swing.Icon;
import javax.swing.border.Border;

public class CellStyle {
    private Color background;
    private Color foreground;
    private Color selectionBackground;
    private Color selectionForeground;
    private Font font;
    private int fontStyle = -1;
    private int horizontalAlignment = -1;
    private int verticalAlignment = -1;
    private Icon icon;
    private String text;
    private String toolTipText;
    private Border border;
    private CellPainter overlayCellPainter;

    public Color getBackground() { return background; }
    public void setBackground(Color background) { this.background = background; }
    public Color getForeground() { return foreground; }
    public void setForeground(Color foreground) { this.foreground = foreground; }
    public Color getSelectionBackground() { return selectionBackground; }
    public void setSelectionBackground(Color c) { this.selectionBackground = c; }
    public Color getSelectionForeground() { return selectionForeground; }
    public void setSelectionForeground(Color c) { this.selectionForeground = c; }
    public Font getFont() { return font; }
    public void setFont(Font font) { this.font = font; }
    public int getFontStyle() { return fontStyle; }
    public void setFontStyle(int fontStyle) { this.fontStyle = fontStyle; }
    public int getHorizontalAlignment() { return horizontalAlignment; }
    public void setHorizontalAlignment(int a) { this.horizontalAlignment = a; }
    public int getVerticalAlignment() { return verticalAlignment; }
    public void setVerticalAlignment(int a) { this.verticalAlignment = a; }
    public Icon getIcon() { return icon; }
    public void setIcon(Icon icon) { this.icon = icon; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getToolTipText() { return toolTipText; }
    public void setToolTipText(String toolTipText) { this.toolTipText = toolTipText; }
    public Border getBorder() { return border; }
    public void setBorder(Border border) { this.border = border; }
    public CellPainter getOverlayCellPainter() { return overlayCellPainter; }
    public void setOverlayCellPainter(CellPainter painter) { this.overlayCellPainter = painter; }
}
