// Stand-in for the JIDE Grids class of the same name: shrinks the item list of a searched combo box.
package com.jidesoft.grid;

import com.jidesoft.swing.Searchable;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ComboBoxShrinkSearchableSupport extends ShrinkSearchableSupport {
    private ComboBoxModel<Object> fullModel;
    private List<Object> allItems;

    public ComboBoxShrinkSearchableSupport(Searchable searchable) {
        super(searchable);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void shrink(String text) {
        if (!(searchable.getComponent() instanceof JComboBox<?> comboBox)) {
            return;
        }
        JComboBox<Object> box = (JComboBox<Object>) comboBox;
        if (text == null || text.isEmpty()) {
            if (fullModel != null) {
                Object selected = box.getSelectedItem();
                box.setModel(fullModel);
                fullModel.setSelectedItem(selected);
                fullModel = null;
            }
            return;
        }
        if (fullModel == null) {
            fullModel = box.getModel();
            allItems = new ArrayList<>();
            for (int i = 0; i < fullModel.getSize(); i++) {
                allItems.add(fullModel.getElementAt(i));
            }
        }
        DefaultComboBoxModel<Object> shrunk = new DefaultComboBoxModel<>();
        for (Object item : allItems) {
            if (matches(item, text)) {
                shrunk.addElement(item);
            }
        }
        Object selected = box.getSelectedItem();
        box.setModel(shrunk);
        if (shrunk.getIndexOf(selected) >= 0) {
            shrunk.setSelectedItem(selected);
        }
        if (box.isShowing() && shrunk.getSize() > 0) {
            box.showPopup();
        }
    }
}
