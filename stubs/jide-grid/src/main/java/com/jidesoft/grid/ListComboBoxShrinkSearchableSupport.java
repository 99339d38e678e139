// Stand-in for the JIDE Grids class of the same name: shrinks the list of a searched list combo box.
package com.jidesoft.grid;

import com.jidesoft.swing.Searchable;

public class ListComboBoxShrinkSearchableSupport extends ComboBoxShrinkSearchableSupport {
    public ListComboBoxShrinkSearchableSupport(Searchable searchable) {
        super(searchable);
    }
}
