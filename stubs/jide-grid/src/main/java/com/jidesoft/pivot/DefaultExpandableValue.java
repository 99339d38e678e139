// Stand-in for the JIDE Pivot class of the same name: one group of an aggregate table.
package com.jidesoft.pivot;

public class DefaultExpandableValue {
    private final AggregateTableModel.Group group;

    DefaultExpandableValue(AggregateTableModel.Group group) {
        this.group = group;
    }

    public Object getValue() {
        return group.value;
    }

    public boolean isExpanded() {
        return !group.collapsed;
    }

    /** Value of the aggregate model's column in the first data row of this group. */
    public Object getFirstDescendantValueAt(int column) {
        return group.model.getSourceValueAt(group.rows.get(0), column);
    }

    @Override
    public String toString() {
        return String.valueOf(group.value);
    }
}
