// Stand-in for the JIDE Grids class of the same name: edits Boolean cells with a check box.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class BooleanCheckBoxCellEditor extends DefaultCellEditor {
    public static final EditorContext CONTEXT = new EditorContext("BooleanCheckBoxCellEditor");

    public BooleanCheckBoxCellEditor() {
        super(new JCheckBox());
        ((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Object getCellEditorValue() {
        return ((JCheckBox) getComponent()).isSelected();
    }
}
