// Stand-in for the JIDE Grids class of the same name: a JideCellEditorListener that allows everything.
package com.jidesoft.grid;

import javax.swing.event.ChangeEvent;

public class JideCellEditorAdapter implements JideCellEditorListener {
    @Override
    public boolean editingStarting(ChangeEvent e) {
        return true;
    }

    @Override
    public void editingStarted(ChangeEvent e) {
    }

    @Override
    public void editingStopped(ChangeEvent e) {
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
    }
}
