// Stand-in for the JIDE Pivot class of the same name: the row header side of an aggregate table.
package com.jidesoft.pivot;

public class PivotDataModel {
    private final AggregateTableModel model;
    private final HeaderTableModel rowHeaderTableModel;

    PivotDataModel(AggregateTableModel model) {
        this.model = model;
        rowHeaderTableModel = new HeaderTableModel(model);
    }

    public HeaderTableModel getRowHeaderTableModel() {
        return rowHeaderTableModel;
    }

    public void setShowGrandTotalForRow(boolean show) {
        model.setShowGrandTotal(show);
    }

    /** Column totals sum across column fields; an aggregate table has none, so there is nothing to show. */
    public void setShowGrandTotalForColumn(boolean show) {
    }
}
