/*
 * A modal dialog that lists the time corrections for one code, day and time. It fetches them with
 * a MUMPS routine and shows them in a three-column table of time, reason and status icon. The
 * constructor only sets up the content pane and the Escape binding. showDialog stores its
 * arguments, which getTimesHistoryData reads, builds the table, and then blocks while the dialog
 * is visible.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.dialog;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.TimeCorrectionHistoryTable;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * This Dialog shows the history of applied time corrections.
 *
 */
public class TimeCorrectionHistoryDialog extends JDialog {

	private final EVAClientInterface evaClient;
	private JPanel mainPanel;
	/**
	 * These three fields are set by showDialog and must be in place before getTimesHistoryData
	 * runs.
	 */
	private LocalDate date;
	private LocalTime currentTime;
	private TimeCorrectionHistoryTable timesTable;
	private String dk;

	public TimeCorrectionHistoryDialog(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
		initComponents();
	}

	private void initComponents() {
		if (evaClient.getIconImages() != null) {
			this.setIconImages(evaClient.getIconImages());
		}
		mainPanel = new JPanel(new BorderLayout());

		setContentPane(mainPanel);

		JRootPane root = getRootPane();

		// Register "escape" for dispose
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"ESCAPE");

		root.getActionMap().put("ESCAPE", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	/**
	 * This is the entry point: it stores the query parameters before any data is fetched, and the
	 * window title combines the code with the day as dd.MM.yyyy.
	 */
	public void showDialog(LocalDate date, LocalTime currentTime, String dk) {
		this.date = date;
		this.currentTime = currentTime;
		this.dk = dk;

		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN);
		setTitle(dk + " - Zeitkorrekturen am " + dtf.format(date));

		Object[][] data = getTimesHistoryData();
		String[] columnNames = { "Zeit", "Grund", "Status" };

		TableModel model = new DefaultTableModel(data, columnNames);

		timesTable = new TimeCorrectionHistoryTable(model);
		mainPanel.add(new JScrollPane(timesTable), BorderLayout.CENTER);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setModal(true);
		this.setPreferredSize(new Dimension(600, 400));
		pack();
		this.setLocationRelativeTo(evaClient.getMainFrame());
		// Modal, so this call returns only after the dialog is disposed.
		this.setVisible(true);
	}

	/**
	 * The routine receives the code with escaped quotes, the day as dd.MM.yyyy, and the time as
	 * seconds of the day, so 08:30 is passed as 30600.
	 */
	private Object[][] getTimesHistoryData() {
		List<List<Object>> dataList = new ArrayList<>();
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN);
		String day = dtf.format(date);
		String timesHistory = DBHandler.executeCommandInCurrentUCI("W $$getTimeCorrectionHistory^Zeiterfassung(\""
				+ MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + day + "\"," + currentTime.toSecondOfDay() + ")");
		// An empty result still yields one element, "", which produces a single row with an empty
		// time, an empty reason and no status icon.
		String[] timesHistoryArray = timesHistory.trim().split("\n");
		for (String timeString : timesHistoryArray) {
			List<Object> lineData = new ArrayList<>();
			// Each line holds the time, reason and status, separated by "$&"; missing fields
			// default to empty.
			String timeStringSplit[] = timeString.trim().split("\\$\\&");
			lineData.add(timeStringSplit[0]);
			String reason = timeStringSplit.length > 1 ? timeStringSplit[1] : "";
			// Newlines and "$LINESPLIT&" markers become <br> inside HTML, so long reasons are
			// rendered on several lines in the cell.
			reason = "<html>" + reason.replace("\n", "<br>").replace("$LINESPLIT&", "<br>") + "</html>";
			lineData.add(reason);
			String status = timeStringSplit.length > 2 ? timeStringSplit[2] : "";
			// Any status other than these three adds no icon, so that row has only two values.
			switch (status) {
			case "sent":
				lineData.add(Icons.getImageIcon("16", "actions", "document-edit"));
				break;
			case "accepted":
				lineData.add(Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
				break;
			case "declined":
				lineData.add(Icons.getImageIcon("16", "actions", "dialog-cancel"));
				break;
			}
			dataList.add(lineData);
		}
		// The row lists may differ in length, so each row is converted into its own array for
		// DefaultTableModel.
		Object[][] data = new Object[dataList.size()][];
		for (int i = 0; i < dataList.size(); i++) {
			List<Object> row = dataList.get(i);
			data[i] = row.toArray(new Object[0]);
		}
		return data;
	}
}
