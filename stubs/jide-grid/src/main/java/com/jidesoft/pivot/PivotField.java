// Stand-in for the JIDE Pivot class of the same name: settings of one column of an aggregate table.
// Summary types of this stand-in: negative = no summary, 0 = sum, 1 = mean, 2 = count, 3 = min, 4 = max.
// A subtotal type above 0 adds a subtotal row after each expanded group of the column.
package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;

public class PivotField {
    private final String name;
    private int subtotalType;
    private int summaryType;
    private Integer subtotalSummaryType;
    private Integer grandTotalSummaryType;
    private boolean expandable = true;
    private ConverterContext converterContext;

    public PivotField(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public int getSubtotalType() { return subtotalType; }
    public void setSubtotalType(int type) { subtotalType = type; }
    public int getSummaryType() { return summaryType; }
    public void setSummaryType(int type) { summaryType = type; }
    public int getSubtotalSummaryType() { return subtotalSummaryType != null ? subtotalSummaryType : summaryType; }
    public void setSubtotalSummaryType(int type) { subtotalSummaryType = type; }
    public int getGrandTotalSummaryType() { return grandTotalSummaryType != null ? grandTotalSummaryType : summaryType; }
    public void setGrandTotalSummaryType(int type) { grandTotalSummaryType = type; }
    public boolean isExpandable() { return expandable; }
    public void setExpandable(boolean expandable) { this.expandable = expandable; }
    public ConverterContext getConverterContext() { return converterContext; }
    public void setConverterContext(ConverterContext context) { converterContext = context; }
}
