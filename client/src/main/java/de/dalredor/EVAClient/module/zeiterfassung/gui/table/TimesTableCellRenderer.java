/*
 * Renders the cells of a TimesTable. Time cells show as "HH:mm Uhr", with an icon and tooltip for
 * any correction request recorded for that person, day and time. String cells take their text
 * before any "(" as a key and get an online or offline icon from the table's status map. Icon,
 * tooltip and text position are reset on every call, because Swing reuses one renderer instance
 * for all cells.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;

import java.awt.Component;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class TimesTableCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMAN);

		// The value passed in is replaced by the model value at the converted row and column, so
		// sorted or reordered views still get the raw LocalTime or String object.
		value = table.getModel().getValueAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
		this.setIcon(null);
		this.setToolTipText(null);
		this.setHorizontalTextPosition(SwingConstants.TRAILING);
		if (value instanceof LocalTime) {
			String timeString = formatter.format((LocalTime) value) + " Uhr";
			this.setHorizontalTextPosition(SwingConstants.LEFT);
			this.setText(timeString);

			// These indices come from the aggregate model and are used as model column indices on
			// table.getModel() below.
			int dayColumn = ((TimesTable) table).getAggregateTableModel().findColumn("Tag");
			int dkColumn = ((TimesTable) table).getAggregateTableModel().findColumn("Dokukürzel");

			if (table.getModel().getValueAt(table.convertRowIndexToModel(row), dayColumn) instanceof LocalDate) {

				// Non-admins always look up their own entry; admins look up the entry of whoever
				// owns the row.
				String dk = Zeiterfassung.dkZerf;
				if (Zeiterfassung.isAdmin) {
					dk = table.getModel().getValueAt(table.convertRowIndexToModel(row), dkColumn).toString();
					// Keeps only the trimmed text before the first "(", so "ABC (Name)" becomes
					// "ABC", matching the map keys.
					dk = dk.split("\\(")[0].trim();
				}

				LocalDate day = (LocalDate) table.getModel().getValueAt(table.convertRowIndexToModel(row), dayColumn);
				String dayString = DateTimeFormatter.ofPattern("dd.MM.yyyy").format(day);

				// The outer key joins the dk, "$&" and the day as dd.MM.yyyy; the inner map is
				// keyed by the exact LocalTime of this cell.
				if (Zeiterfassung.getTimesCorrectionStatusMap().get(dk + "$&" + dayString) != null && Zeiterfassung.getTimesCorrectionStatusMap().get(dk + "$&" + dayString).get((LocalTime) value) != null) {
					String correctionStatus = Zeiterfassung.getTimesCorrectionStatusMap().get(dk + "$&" + dayString).get((LocalTime) value);

					switch (correctionStatus) {
					case "sent":
						this.setIcon(Icons.getImageIcon("16", "actions", "document-edit"));
						this.setToolTipText("Korrekturantrag gesendet");
						break;
					case "accepted":
						this.setIcon(Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
						this.setToolTipText("Korrekturantrag genehmigt");
						break;
					case "declined":
						this.setIcon(Icons.getImageIcon("16", "actions", "dialog-cancel"));
						this.setToolTipText("Korrekturantrag abgelehnt");
						break;
					// An unknown status leaves the icon cleared and shows no tooltip.
					default:
						this.setToolTipText(null);
						break;
					}
				}
			}
		} else if (value instanceof String) {
			String dk = value.toString();
			dk = dk.split("\\(")[0].trim();
			// Strings with no status entry keep the cleared icon and tooltip.
			if (dk != null && !dk.isEmpty() && ((TimesTable) table).getDkStatusMap().get(dk) != null) {
				boolean isLoggedIn = ((TimesTable) table).getDkStatusMap().get(dk);
				this.setIcon(isLoggedIn ? Icons.getImageIcon("16", "status", "user-online") : Icons.getImageIcon("16", "status", "user-offline"));
				this.setToolTipText(isLoggedIn ? "Angemeldet" : "Abgemeldet");
			}
		}

		return this;
	}

}
