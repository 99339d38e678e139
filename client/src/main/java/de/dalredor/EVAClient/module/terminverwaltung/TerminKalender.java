/*
 * Describes one appointment calendar with short and long name, a search string, foreground and
 * background colors and a Sammelaufruf flag. A calendar with the flag set can carry a list of
 * other calendars, which getTkList returns only while the flag is true.
 */
package de.dalredor.EVAClient.module.terminverwaltung;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

/**
 * Model für einen Terminkalender als Objekt
 */
public class TerminKalender {
    private String kurzbezeichnung = "";
    private String bezeichnung = "";
    private boolean isSammelaufruf = false;
    private String such = "";  
    private Color vgColor;
    private Color hgColor;
    /**
     * Stored as given and not copied; starts null.
     */
    private List<TerminKalender> tkList = null;
    
    public TerminKalender(String kurzbezeichnung,String bezeichnung,boolean isSammelaufruf,String such,Color vgColor,Color hgColor) {
        this.kurzbezeichnung = kurzbezeichnung;
        this.bezeichnung = bezeichnung;
        this.isSammelaufruf = isSammelaufruf;
        this.such = such;
        this.vgColor = vgColor;
        this.hgColor = hgColor;
    }
            
    @Override
    public String toString() {
      // Lowercases using the default locale; a null short name makes this throw.
      return this.kurzbezeichnung.toLowerCase();
    }

    public String getKurzbezeichnung() {
        return kurzbezeichnung;
    }

    public void setKurzbezeichnung(String kurzbezeichnung) {
        this.kurzbezeichnung = kurzbezeichnung;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public boolean isSammelaufruf() {
        return isSammelaufruf;
    }

    public void setSammelaufruf(boolean isSammelaufruf) {
        this.isSammelaufruf = isSammelaufruf;
    }

    public String getSuch() {
        return such;
    }

    public void setSuch(String such) {
        this.such = such;
    }

    public Color getVgColor() {
        return vgColor;
    }

    public void setVgColor(Color vgColor) {
        this.vgColor = vgColor;
    }

    public Color getHgColor() {
        return hgColor;
    }

    public void setHgColor(Color hgColor) {
        this.hgColor = hgColor;
    }

    public List<TerminKalender> getTkList() {
        // Callers never get null: with the flag off or no list set, an empty immutable list is
        // returned, and clearing the flag hides a stored list without discarding it.
        if (isSammelaufruf && tkList != null) {
            return tkList;
        }
        return Collections.emptyList();
    }

    public void setTkList(List<TerminKalender> tkList) {   
        // The list is kept even while the flag is false and becomes visible once it is set.
        this.tkList = tkList;
    }

    
    
}
