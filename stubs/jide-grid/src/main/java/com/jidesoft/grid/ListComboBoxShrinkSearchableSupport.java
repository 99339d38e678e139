// Stand-in for the JIDE Grids class of the same name: shrinks the list of a searched list combo box.
package com.jidesoft.grid;

import com.jidesoft.swing.Searchable;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ListComboBoxShrinkSearchableSupport extends ComboBoxShrinkSearchableSupport {
    @SuppressWarnings("unchecked")
    public ListComboBoxShrinkSearchableSupport(Searchable searchable) {
        super(searchable);
        // The box gets a list of its own that starts without a selection (no events; callers choose one afterwards).
        JComboBox<Object> box = (JComboBox<Object>) searchable.getComponent();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++) {
            items.add(box.getItemAt(i));
        }
        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        model.addAll(items);
        box.setModel(model);
    }
}
