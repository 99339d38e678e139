package de.dalredor.EVAClient.module.mess;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Zeigt die Einträge des {@link EmpfaengerListModel}, die als {@link JLabel} geliefert werden,
 * mit deren Text an.
 */
public class EmpfaengerListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		return super.getListCellRendererComponent(list, value instanceof JLabel ? ((JLabel) value).getText() : value,
				index, isSelected, cellHasFocus);
	}
}
