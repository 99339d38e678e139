/*
 * Holds one reservation line; the constructor stores its text argument as anlass. toString gives
 * the lowercased code, or the lowercased anlass when the code is empty, and the dialog compares
 * these strings to select an entry again after a reload.
 */
package de.dalredor.EVAClient.module.terminverwaltung.reservierung;

import java.awt.Color;

public class Reservierung {
    
    public Reservierung(String tmKalender, int gruppe, int anzahl, String bhd, String text, Color vgColor,
                         Color hgColor) {
        this.tmKalender = tmKalender;
        this.gruppe = gruppe;
        this.anzahl = anzahl;
        this.bhd = bhd;
        this.anlass = text;
        this.vgColor = vgColor;
        this.hgColor = hgColor;
    }
    
    
    public String tmKalender = "";
    public int gruppe = 0;
    public int anzahl = 0;
    public String bhd = "";
    public String anlass = "";
    public Color vgColor;
    public Color hgColor;

    @Override
    public String toString() {
        return bhd.isEmpty() ? anlass.toLowerCase() : bhd.toLowerCase();
    }
    
}
