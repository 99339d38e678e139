/*
 * Sets up a single-selection table whose columns cannot be moved and whose cells cannot be edited,
 * with one renderer for all cells.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Read-only table of the corrections of one clock time: time, reason and a status icon.
 */
@SuppressWarnings("serial")
public class TimeCorrectionHistoryTable extends JTable {

	public TimeCorrectionHistoryTable(TableModel model) {
		super(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setSelectionBackground(Constants.GREEN_TITLE_COLOR);
		getTableHeader().setReorderingAllowed(false);
		// Row height scales with Zeiterfassung.skalierung: 40 pixels at factor 1.
		setRowHeight((int) (40 * Zeiterfassung.skalierung));
		setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// An Icon value is passed as empty text so its toString is not printed, and it is
				// shown centred. The renderer is reused for every cell, so text cells must clear
				// the icon and reset the alignment.
				super.getTableCellRendererComponent(table, value instanceof Icon ? "" : value, isSelected, hasFocus, row, column);
				setIcon(value instanceof Icon ? (Icon) value : null);
				setHorizontalAlignment(value instanceof Icon ? SwingConstants.CENTER : SwingConstants.LEADING);
				return this;
			}
		});
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
