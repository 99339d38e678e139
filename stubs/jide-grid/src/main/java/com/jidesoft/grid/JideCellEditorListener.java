// Stand-in for the JIDE Grids interface of the same name: may veto the start of a cell edit.
package com.jidesoft.grid;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

public interface JideCellEditorListener extends CellEditorListener {
    /** Returns false to keep the cell from being edited. */
    boolean editingStarting(ChangeEvent e);

    void editingStarted(ChangeEvent e);
}
