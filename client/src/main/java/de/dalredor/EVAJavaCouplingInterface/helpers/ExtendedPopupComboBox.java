/*
 * A combo box whose open drop-down list grows to the width of its widest rendered entry when that
 * is wider than the box itself. Every constructor calls init, which registers a popup listener.
 * When the popup is about to appear, the widening step is queued on the event thread. That step
 * measures each item through the box's own renderer, then resizes the popup's scroll pane and the
 * popup to fit.
 */
package de.dalredor.EVAJavaCouplingInterface.helpers;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Eine JComboBox, deren aufgeklappte Liste so breit wird wie ihr breitester Eintrag, auch wenn die
 * Box selbst schmaler ist.
 */
public class ExtendedPopupComboBox<E> extends JComboBox<E> {

	private static final long serialVersionUID = 1L;

	public ExtendedPopupComboBox() {
		super();
		init();
	}

	public ExtendedPopupComboBox(E[] items) {
		super(items);
		init();
	}

	public ExtendedPopupComboBox(Vector<E> items) {
		super(items);
		init();
	}

	private void init() {
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Deferred with invokeLater because the popup is not visible or laid out yet;
				// verbreitern returns early while the popup is invisible.
				SwingUtilities.invokeLater(ExtendedPopupComboBox.this::verbreitern);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void verbreitern() {
		// Only popups based on BasicComboPopup are widened. With another UI, or if the popup has
		// already closed again, nothing changes.
		if (!(getUI().getAccessibleChild(this, 0) instanceof BasicComboPopup popup) || !popup.isVisible()) {
			return;
		}
		JList<Object> list = popup.getList();
		// Starts from the box's own width, so the popup is never made narrower than the box.
		int breite = getWidth();
		for (int i = 0; i < getItemCount(); i++) {
			Component c = ((javax.swing.ListCellRenderer<Object>) getRenderer()).getListCellRendererComponent(list, getItemAt(i), i, false, false);
			breite = Math.max(breite, c.getPreferredSize().width);
		}
		JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, list);
		// Stops when no entry is wider than the box, or when the list sits in no scroll pane.
		if (scrollPane == null || breite <= getWidth()) {
			return;
		}
		// With more items than visible rows a vertical scroll bar appears, so its preferred width
		// is added on top of the widest entry.
		if (getItemCount() > getMaximumRowCount()) {
			breite += scrollPane.getVerticalScrollBar().getPreferredSize().width;
		}
		// Adds 4 pixels to the measured width; the height stays the scroll pane's preferred
		// height.
		Dimension groesse = new Dimension(breite + 4, scrollPane.getPreferredSize().height);
		scrollPane.setPreferredSize(groesse);
		scrollPane.setMaximumSize(groesse);
		popup.setPopupSize(groesse.width, popup.getPreferredSize().height);
		popup.pack();
	}
}
