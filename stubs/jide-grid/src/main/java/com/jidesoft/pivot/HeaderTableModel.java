// Stand-in for the JIDE Pivot class of the same name: tells for each row of an aggregate table
// which groups it belongs to and whether they are collapsed. Columns are aggregate model columns.
package com.jidesoft.pivot;

public class HeaderTableModel {
    private final AggregateTableModel model;

    HeaderTableModel(AggregateTableModel model) {
        this.model = model;
    }

    /** Whether the row stands for a group of the column that is collapsed. */
    public boolean isCollapsed(int row, int column) {
        AggregateTableModel.Line line = model.line(row);
        int level = model.levelOf(column);
        return line != null && level >= 0 && line.collapsed && line.group != null && line.group.level == level;
    }

    /** Whether the row lies inside an expanded group of the column. */
    public boolean isExpanded(int row, int column) {
        AggregateTableModel.Line line = model.line(row);
        int level = model.levelOf(column);
        if (line == null || level < 0 || line.group == null || line.grandTotal) {
            return false;
        }
        AggregateTableModel.Group g = line.group.ancestor(level);
        return g != null && !g.collapsed && !(line.collapsed && line.group.level <= level);
    }

    /** Whether the row sums up a group: a collapsed group or a subtotal row. */
    public boolean isSubtotalRowOrColumn(int row) {
        AggregateTableModel.Line line = model.line(row);
        return line != null && !line.grandTotal && (line.collapsed || line.subtotal);
    }

    public boolean isGrandTotalRowOrColumn(int row) {
        AggregateTableModel.Line line = model.line(row);
        return line != null && line.grandTotal;
    }

    /** Expanded (true) or collapsed state of every group, to hand to setExpansionState later. */
    public java.util.Map<String, Boolean> getExpansionState() {
        return model.getExpansionState();
    }

    public void setExpansionState(java.util.Map<String, Boolean> state) {
        model.setExpansionState(state);
    }

    public Values getValuesAt(int row) {
        AggregateTableModel.Line line = model.line(row);
        java.util.List<DefaultExpandableValue> values = new java.util.ArrayList<>();
        for (AggregateTableModel.Group g = line == null ? null : line.group; g != null; g = g.parent) {
            values.add(0, new DefaultExpandableValue(g));
        }
        return new Values() {
            @Override
            public int getCount() {
                return values.size();
            }

            @Override
            public Object getValueAt(int index) {
                return values.get(index);
            }
        };
    }
}
