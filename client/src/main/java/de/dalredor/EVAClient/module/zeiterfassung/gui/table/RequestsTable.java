/*
 * Shows requests in a sortable, auto-filtered table and lets an admin accept or decline them on
 * the server. Each action reads the Dokukürzel, type and timestamp from model columns 2, 1 and 0
 * and runs a command through DBHandler. It then writes the new status into model column 5 and
 * repaints. Actions work on model rows, so a selected view row is converted first.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.DeclineRequestDialog;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Table of the requests (vacation, absence, time correction). In the admin view the last column
 * accepts or declines an open request; the server then books it.
 */
@SuppressWarnings("serial")
public class RequestsTable extends JXTable {

	/**
	 * Model index of the status text: acceptAllOpenRequests compares it with "Offen", and
	 * setStatus writes "Genehmigt" or "Abgelehnt" there, so rows already accepted are skipped on a
	 * later run.
	 */
	private static final int STATUS_COLUMN = 5;

	public RequestsTable(TableModel tableModel) {
		super(tableModel);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setSelectionBackground(Constants.GREEN_TITLE_COLOR);
		setHighlighters(new Highlighter[] { HighlighterFactory.createAlternateStriping() });
		setRowSorter(new TableRowSorter<>(tableModel));
		setRowHeight((int) (Zeiterfassung.evaClient.getFontSizeFactor() * 40));
		AutoFilterTableHeader header = new AutoFilterTableHeader(this);
		header.setAutoFilterEnabled(true);
		header.setUseNativeHeaderRenderer(true);
		header.setShowFilterNameAsToolTip(true);
		header.setAllowMultipleValues(true);
		setTableHeader(header);
		// The same object is renderer and editor of column 6, so its cell can be clicked. The
		// column-count check keeps a narrower model from failing at getColumn(6).
		if (Zeiterfassung.isAdmin && getColumnCount() > 6) {
			AcceptDeclineTableCellRenderer buttons = new AcceptDeclineTableCellRenderer(this);
			getColumnModel().getColumn(6).setCellRenderer(buttons);
			getColumnModel().getColumn(6).setCellEditor(buttons);
		}
		// newest first
		getRowSorter().toggleSortOrder(0);
		// Each toggle on column 0 flips its order: ascending after the first call, descending
		// after the second.
		getRowSorter().toggleSortOrder(0);
		TableUtils.autoResizeAllColumns(this);
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object value = super.getValueAt(row, column);
		// Only the displayed value is formatted. The row sorter and the private helpers read
		// getModel(), so sorting stays chronological and timeStampOf still gets a LocalDateTime.
		if (value instanceof LocalDateTime) {
			value = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").format((LocalDateTime) value);
		}
		return value;
	}

	/** Accepts the request of the selected row after asking. */
	public void acceptRequest() {
		int row = selectedModelRow();
		// Nothing is sent when no row is selected or when the dialog answers anything other than
		// "2".
		if (row >= 0 && "2".equals(EvaJnaDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, "Zeiterfassung",
				"Antrag genehmigen", "Möchten Sie den Antrag von \"" + dkOf(row) + "\" wirklich genehmigen?", "0", false, ""))) {
			accept(row);
		}
	}

	/** Declines the request of the selected row, with the reason the admin gives. */
	public void declineRequest() {
		int row = selectedModelRow();
		if (row < 0) {
			return;
		}
		DeclineRequestDialog declineRequestDialog = new DeclineRequestDialog(Zeiterfassung.evaClient);
		String answer = declineRequestDialog.showDialog(Zeiterfassung.evaClient.getMainFrame(), null, "Zeiterfassung", "Antrag ablehnen",
				"Möchten Sie den Antrag von \"" + dkOf(row) + "\" wirklich ablehnen?", "0", false, "");
		if ("2".equals(answer)) {
			DBHandler.executeCommandInCurrentUCI("D declineRequest^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dkOf(row)) + "\",\"" + MumpsHelper.escapeQuotationMarks(typeOf(row)) + "\",\""
					+ timeStampOf(row) + "\",\"" + MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\",\"" + MumpsHelper.escapeQuotationMarks(declineRequestDialog.getReason()) + "\")");
			setStatus(row, "Abgelehnt");
		}
	}

	/** Accepts every open request after asking once. */
	public void acceptAllOpenRequests() {
		if (!"2".equals(EvaJnaDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, "Zeiterfassung",
				"Anträge genehmigen", "Möchten Sie alle offenen Anträge genehmigen?", "0", false, ""))) {
			return;
		}
		// Walks model rows, so rows hidden by the auto filter are accepted too; each match sends
		// its own command.
		for (int row = 0; row < getModel().getRowCount(); row++) {
			if ("Offen".equals(String.valueOf(getModel().getValueAt(row, STATUS_COLUMN)))) {
				accept(row);
			}
		}
	}

	/**
	 * Arguments are the Dokukürzel, type, $H timestamp and Zeiterfassung.dkZerf, in that order.
	 * Text arguments are quote-escaped before they go into the MUMPS string literals.
	 */
	private void accept(int row) {
		DBHandler.executeCommandInCurrentUCI("D acceptRequest^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dkOf(row)) + "\",\"" + MumpsHelper.escapeQuotationMarks(typeOf(row)) + "\",\""
				+ timeStampOf(row) + "\",\"" + MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\")");
		setStatus(row, "Genehmigt");
	}

	private void setStatus(int row, String status) {
		// Ends an open cell edit before the model changes, so no editor stays active on the row
		// whose status is rewritten.
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		getModel().setValueAt(status, row, STATUS_COLUMN);
		repaint();
	}

	private int selectedModelRow() {
		// Uses the editing row while a cell is being edited, otherwise the selection. The row is
		// converted through sorting and filtering to a model row; -1 means nothing is selected.
		int row = isEditing() ? getEditingRow() : getSelectedRow();
		return row < 0 ? -1 : convertRowIndexToModel(row);
	}

	/** "AB (Name)" in the Dokukürzel column gives "AB". */
	private String dkOf(int row) {
		// Without a "(" the whole trimmed text is returned.
		return String.valueOf(getModel().getValueAt(row, 2)).split("\\(")[0].trim();
	}

	private String typeOf(int row) {
		return String.valueOf(getModel().getValueAt(row, 1));
	}

	/** $H of the request, as the server gave it. */
	private String timeStampOf(int row) {
		// Column 0 must hold a LocalDateTime, or the cast throws ClassCastException.
		return MumpsHelper.getHorolog((LocalDateTime) getModel().getValueAt(row, 0));
	}
}
