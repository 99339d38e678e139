// Stand-in for the JIDE Grids interface of the same name: header tooltips from the model.
package com.jidesoft.grid;

public interface ToolTipSupport {
    String getToolTipText(int columnIndex);
}
