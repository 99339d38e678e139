// Stand-in for the JIDE Pivot interface of the same name: the group values of a header row, outermost first.
package com.jidesoft.pivot;

public interface Values {
    int getCount();

    Object getValueAt(int index);
}
