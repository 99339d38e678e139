/*
 * Holds the chart settings of the recall module as a mutable bean: which due-date periods and
 * recall types are charted, plus three display switches. The constructor sets all five together,
 * and the setters change one at a time.
 */
package de.dalredor.EVAClient.module.recall.util;

public class ChartOptionData {

    // Allowed: Past, Today, Week, Month, Quarter, ThisYear, NextYear
    private ZeitraumFilter[] zeitraumFilters;
    private boolean threeDimensional;
    private boolean diagramGrouped;
    private String[] recallarten;
    private boolean ausgeklappt;

    /**
     * Both arrays are kept and returned as the very instances the caller passed, so changing an
     * element outside this object also changes these settings. Null is accepted without a check.
     */
    public ChartOptionData(ZeitraumFilter[] zeitraumFilters,
                           boolean threeDimensional,
                           boolean diagramGrouped,
                           String[] recallarten, boolean ausgeklappt) {
        this.zeitraumFilters = zeitraumFilters;
        this.threeDimensional = threeDimensional;
        this.diagramGrouped = diagramGrouped;
        this.recallarten = recallarten;
        this.ausgeklappt = ausgeklappt;
    }

    public ZeitraumFilter[] getZeitraumFilters() {
        return zeitraumFilters;
    }

    public void setZeitraumFilters(ZeitraumFilter[] zeitraumFilters) {
        this.zeitraumFilters = zeitraumFilters;
    }

    public boolean isThreeDimensional() {
        return threeDimensional;
    }

    public void setThreeDimensional(boolean threeDimensional) {
        this.threeDimensional = threeDimensional;
    }

    public boolean isDiagramGrouped() {
        return diagramGrouped;
    }

    public void setDiagramGrouped(boolean diagramGrouped) {
        this.diagramGrouped = diagramGrouped;
    }

    public String[] getRecallarten() {
        return recallarten;
    }

    public void setRecallarten(String[] recallarten) {
        this.recallarten = recallarten;
    }

    public boolean isAusgeklappt() {
        return ausgeklappt;
    }

    public void setAusgeklappt(boolean ausgeklappt) {
        this.ausgeklappt = ausgeklappt;
    }

    /**
     * Builds a fresh three-element array on every call, so a caller may change what it gets back
     * without affecting later results.
     */
    public static String[] getUIOptions() {
        return new String[]{ "threeDimensional", "diagramGrouped", "settingsPanelCollapsed" };
    }
}
