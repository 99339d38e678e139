/*
 * Shows a modal table of a patient's medications fetched from the M backend and lets the user pick
 * one. The constructor builds the table, then loadMedicinesOfPatient fetches and parses the
 * byte-delimited reply. It reorders the fields into table columns, keeps the newest entry per PZN,
 * sizes the columns and shows the dialog. Because the dialog is application-modal, setVisible
 * blocks, so the constructor returns only after the dialog closes. getSelected then gives the
 * chosen row's five values, or null when the dialog was closed without a choice.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.helper.ui;

import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.statistik.util.DateStringComparator;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers.Layouting;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

public class MedicineViewerDialog extends JDialog implements Layouting {

	private final Logger evaLogger;
	private final EVAClientInterface evaClient;
	private final EVAConnector evaConnector;
	private final String uci;
	private final JComponent parent;
	/**
	 * Stays null until a row is chosen by click or Space; Escape leaves it null.
	 */
	private ArrayList<String> result;
	/**
	 * Holds the newest date seen for each PZN while loading.
	 */
	private Map<String, String> pznDateMap;
	private JTable tbMedicines;
	private JScrollPane spMedicines;

	public MedicineViewerDialog(JComponent parent, EVAClientInterface evaClient) {
		this.evaClient = evaClient;
		evaLogger = evaClient.getLogger();
		evaConnector = evaClient.getEVAConnector();
		uci = evaClient.getUCI();
		this.parent = parent;
		initComponents();
		loadMedicinesOfPatient();
	}

	/**
	 * Turns a dotted day.month.year string into year-month-day, so 05.03.2021 becomes 2021-03-05.
	 * Any input that does not split into exactly three parts yields an empty string.
	 */
	private String toParseable(String input) {
		String[] parsedInput = input.split("\\.");
		if (parsedInput.length == 3) {
			return String.format("%s-%s-%s", parsedInput[2], parsedInput[1], parsedInput[0]);
		}
		return "";
	}
	
	private void initComponents() {
		setModal(true);
		setModalityType(ModalityType.APPLICATION_MODAL);
		setIconImage(Icons.getImageIcon("16", "medical", "Capsules").getImage());
		setTitle("Medikamentenübernahme für " + evaClient.getPatientName());

		setLayout(new BorderLayout());

		tbMedicines = new JXTable();
		// The fifth column has an empty header so it can be removed from the view after loading.
		// Its value stays in the model and is still returned on selection.
		tbMedicines.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Datum", "Name", "PZN", "Dosierung", "" }) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		tbMedicines.setRowHeight(tbMedicines.getRowHeight() * 2);
		tbMedicines.setAutoResizeMode(256);
		tbMedicines.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tbMedicines.getColumnModel().getColumn(0).setCellRenderer(new LocalDateRender());
		tbMedicines.setSelectionBackground(EVAClient.abasoftRot);
		tbMedicines.setSelectionForeground(Color.WHITE);
		// The auto-created sorter is replaced below by one that orders column 0 as dd.MM.yyyy
		// dates rather than as text.
		tbMedicines.setAutoCreateRowSorter(true);
		TableRowSorter<TableModel> rowSorter = new TableRowSorter<>(tbMedicines.getModel());
		rowSorter.setComparator(0, new DateStringComparator("dd.MM.yyyy"));
		rowSorter.setSortsOnUpdates(true);
		tbMedicines.setRowSorter(rowSorter);
		tbMedicines.setDefaultRenderer(Object.class, new DefaultTableRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
				JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, column);
				label.setBorder(null);
				return label;
			}
		});
		tbMedicines.addMouseListener(new MouseAdapter() {
			final DefaultTableModel tableModelMedication = (DefaultTableModel) tbMedicines.getModel();
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				if (tbMedicines.rowAtPoint(mouseEvent.getPoint()) >= 0) {
					// The view row is converted to a model row because sorting changes the row
					// order. All model columns are copied, including the hidden fifth, and the
					// date placeholder 00.00.0000 is turned back into an empty value.
					int selectedIndex = tbMedicines.convertRowIndexToModel(tbMedicines.rowAtPoint(mouseEvent.getPoint()));
					ArrayList<String> retVal = new ArrayList<>();
					for (int column = 0; column < tableModelMedication.getColumnCount(); column++) {
						String value = (String) tableModelMedication.getValueAt(selectedIndex, column);
						if (value.equals("00.00.0000")) {
							retVal.add("");
						} else {
							retVal.add((String) tableModelMedication.getValueAt(selectedIndex, column));
						}
					}
					result = retVal;
					MedicineViewerDialog.this.dispose();
				}
			}
		});
		// Selection follows the mouse, so the row under the pointer is the one that Space picks.
		tbMedicines.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent mouseEvent) {
				if (tbMedicines.getRowCount() > 0) {
					int selectedIndex = tbMedicines.rowAtPoint(mouseEvent.getPoint());
					if (selectedIndex >= 0) {
						tbMedicines.clearSelection();
						tbMedicines.setRowSelectionInterval(selectedIndex, selectedIndex);
					}
				}
			}
		});
		tbMedicines.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);

				int selectedIndex = tbMedicines.getSelectedRow();

				if (selectedIndex < 0) {
					return;
				}

				selectedIndex = tbMedicines.convertRowIndexToModel(selectedIndex);

				if (selectedIndex < 0) {
					return;
				}

				// Space takes the selected row the same way a click does, while Escape closes the
				// dialog without setting a result.
				switch (keyEvent.getKeyCode()) {
					case KeyEvent.VK_SPACE:
						DefaultTableModel tableModelMedication = (DefaultTableModel) tbMedicines.getModel();
						if (selectedIndex < 0) {
							return;
						}

						ArrayList<String> retVal = new ArrayList<>();
						for (int column = 0; column < tableModelMedication.getColumnCount(); column++) {
							String value = (String) tableModelMedication.getValueAt(selectedIndex, column);
							if (value.equals("00.00.0000")) {
								retVal.add("");
							} else {
								retVal.add((String) tableModelMedication.getValueAt(selectedIndex, column));
							}
						}
						result = retVal;

						dispose();
						break;
					case KeyEvent.VK_ESCAPE:
						dispose();
						break;
				}

			}
		});
		// Forwards focus to the table so that key presses reach its key listener.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent focusEvent) {
				setFocus();
			}
		});

		spMedicines = new JScrollPane(tbMedicines);
		spMedicines.setFocusable(false);
		add(spMedicines, BorderLayout.CENTER);

		pack();
	}

	private void setFocus() {
		tbMedicines.requestFocus();
	}

	private String getMedicine() {
		// The reply is expected to hold all entries for the patient ID, delimited the way
		// parseMedicineEntries reads them. On an empty reply or a remote or M error the method
		// returns an empty string, which parses to no entries.
		String command = String.format("W $$getMedicationOf^TIVER05(%d)", evaClient.getPatientID());
		try {
			String answer = evaConnector.executeCommand(uci, command);

			if (answer.length() <= 0) {
				return "";
			}

			return answer;

		} catch (RemoteException | MumpsExecuteException ex) {
			evaLogger.log(Level.SEVERE, "Bei der Verarbeitung einer Datenbankabfrage ist ein unvorhergehener Fehler aufgetreten", ex);
		}

		return "";
	}

	public ArrayList<String> getSelected() {
		return result;
	}

	/**
	 * Each byte is decoded as ISO-8859-1, one character per byte. 0x1E closes the current field
	 * and 0x04 closes the current entry. For the bytes A, 0x1E, B, 0x1E, 0x04 the result is one
	 * entry [A, B]. An entry is only added when 0x04 is reached.
	 */
	private ArrayList<ArrayList<String>> parseMedicineEntries() {
		ArrayList<ArrayList<String>> parsedEntries = new ArrayList<>();
		byte[] baMedicines = getMedicine().getBytes(StandardCharsets.ISO_8859_1);
		StringBuilder medicineToken = new StringBuilder();
		ArrayList<String> token = new ArrayList<>();

		for (Byte part : baMedicines) {
			if (null == part) {
				continue;
			}

			switch (part) {
				// ASCII EOT
				case (byte) 0x04:
					parsedEntries.add((ArrayList<String>) token.clone());
					token = new ArrayList<String>();
					break;

				// ASCII RS Record Separator
				case (byte) 0x1E:
					token.add(medicineToken.toString());
					medicineToken = new StringBuilder();
					break;

				default:
					medicineToken.append(new String(new byte[] { part }, StandardCharsets.ISO_8859_1));
			}
		}

		return parsedEntries;

	}

	/**
	 * Maps the backend field order name, PZN, date, dosage, extra to the table column order date,
	 * name, PZN, dosage, extra, and needs at least five fields. For [Ibuprofen, 123, '', '', x]
	 * the row is [00.00.0000, Ibuprofen, 123, ' - - - ', x]: a blank date gets the placeholder and
	 * an empty dosage gets the dash marker.
	 */
	private ArrayList<String> reorderEntries(ArrayList<String> data) {
		ArrayList<String> reordered = new ArrayList<>();

		String date = data.get(2).trim();

		if (date.isEmpty()) {
			date = "00.00.0000";
		}

		reordered.add(date);
		reordered.add(data.get(0));
		reordered.add(data.get(1));
		reordered.add(data.get(3).length() == 0 ? " - - - " : data.get(3));
		reordered.add(data.get(4));

		return reordered;
	}

	private void loadMedicinesOfPatient() {
		ArrayList<ArrayList<String>> data = parseMedicineEntries();

		DefaultTableModel tableModelMedical = (DefaultTableModel) tbMedicines.getModel();

		pznDateMap = new HashMap<>();

		HashMap<String, Object[]> finalMap = new HashMap<>();

		// One row per PZN. A later entry replaces the kept row only if its date compares greater
		// than the date of the kept row for that PZN.
		for (ArrayList<String> medicalEntry : data) {
			ArrayList<String> reorderedEntry = reorderEntries(medicalEntry);
			Object[] reorderedEntryArray = reorderedEntry.toArray();
			String date = reorderedEntryArray[0].toString();
			String pzn = reorderedEntryArray[2].toString();
			if (!pznDateMap.containsKey(pzn)) {
				pznDateMap.put(pzn, date);
				finalMap.put(pzn, reorderedEntryArray);
			} else {
				String dateInMap = pznDateMap.get(pzn);
				DateStringComparator comparator = new DateStringComparator("dd.MM.yyyy");
				// On equal dates the entry seen first is kept, since only a strictly greater
				// comparison replaces it.
				if (comparator.compare(date, dateInMap) > 0) {
					pznDateMap.put(pzn, date);
					finalMap.put(pzn, reorderedEntryArray);
				}
			}
		}

		// Rows are added in hash map order; the sort toggled below fixes the displayed order.
		for(String pzn : finalMap.keySet()) {
			tableModelMedical.addRow(finalMap.get(pzn));
		}

		// Removes the empty-header column from the view only; the model still holds it.
		tbMedicines.removeColumn(tbMedicines.getColumn(""));
		int totalColumnWidth = 0;

		// Each visible column starts at its minimum width and grows to the widest rendered cell
		// plus 10 pixels and the intercell spacing, stopping at the column's maximum width. For
		// example, cells of 80 and 120 pixels with 1 pixel of spacing give a preferred width of
		// 131.
		for (int column = 0; column < tbMedicines.getColumnCount(); column++) {
			TableColumn tableColumn = tbMedicines.getColumnModel().getColumn(column);
			int preferredWidth = tableColumn.getMinWidth();
			int maxWidth = tableColumn.getMaxWidth();

			for (int row = 0; row < tbMedicines.getRowCount(); row++) {
				TableCellRenderer cellRenderer = tbMedicines.getCellRenderer(row, column);
				Component component = tbMedicines.prepareRenderer(cellRenderer, row, column);

				int width = component.getPreferredSize().width + 10 + tbMedicines.getIntercellSpacing().width;
				preferredWidth = Math.max(preferredWidth, width);

				if (preferredWidth >= maxWidth) {
					preferredWidth = maxWidth;
					break;
				}
			}

			tableColumn.setPreferredWidth(preferredWidth);
			totalColumnWidth += preferredWidth;
		}

		setPreferredSize(new Dimension((int) (600.0f * evaClient.getFontSizeFactor()), (int) (600.0f * evaClient.getFontSizeFactor())));
		
		// Toggling column 0 twice sorts ascending and then descending, so the newest date is
		// listed first.
		tbMedicines.getRowSorter().toggleSortOrder(0);
		tbMedicines.getRowSorter().toggleSortOrder(0);

		// Enables type-to-search over the four visible columns.
		TableSearchable tableSearchable = new TableSearchable(tbMedicines);
		tableSearchable.setSearchColumnIndices(new int[] {0, 1, 2, 3});

		// Packing before positioning centres the dialog on the main frame at its final size.
		pack();

		setLocationRelativeTo(evaClient.getMainFrame());
		setVisible(true);
	}

}
