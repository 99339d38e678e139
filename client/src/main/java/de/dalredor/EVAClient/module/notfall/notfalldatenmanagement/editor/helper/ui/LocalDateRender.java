/*
 * Table cell renderer that formats LocalDate values as dd.MM.yyyy before handing them to the
 * default renderer.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.helper.ui;

import java.awt.Component;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeigt ein LocalDate als dd.MM.yyyy; Datumstexte werden unverändert gezeigt.
 */
@SuppressWarnings("serial")
public class LocalDateRender extends DefaultTableCellRenderer {

	/**
	 * Produces a zero-padded two-digit day and month followed by a four-digit year.
	 */
	private static final DateTimeFormatter GERMAN_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		// Any other value, including date strings and null, is passed on unchanged.
		final Object text = value instanceof LocalDate ? GERMAN_DATE.format((LocalDate) value) : value;
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}
}
