/*
 * Shows the time-tracking log as a searchable table below a control bar with export and search
 * buttons. Each time the view opens, viewPanelOpened calls getLogData, which runs database
 * commands through DBHandler and splits their "$&"-separated lines into rows. It then swaps in a
 * new LogTable and scroll pane. Admins see the logs of every DK the server lists, with an extra
 * column pairing each DK and its name. Other users see only the logs of dkZerf.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.ExportProtocolDialog;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.LogTable;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.RequestAndLogTableModel;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;

import static de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung.dkZerf;
import static de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung.evaClient;
import static de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung.isAdmin;
import static de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung.skalierung;
import static de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung.userGroupsActive;
import static de.dalredor.EVAJavaCouplingInterface.MumpsHelper.escapeQuotationMarks;
import static de.dalredor.EVAJavaCouplingInterface.MumpsHelper.getCalendarFromHorolog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Hosts the Log Table.
 */
public class LogPanel extends JPanel implements ViewPanel {
	private LogTable logTable;
	private JScrollPane tablePane;

	/*
	*  Panel above the table
	*/
	private ButtonPanel controlBar;

	private JideButton exportButton;
	private JideButton searchButton;

	/**
	 * Maps each DK from the admin DK list to its name. getLogData rebuilds it on every call, and
	 * the DK column reads it.
	 */
	private Map<String, String> dkNameMap;

	public LogPanel() {
		setLayout(new BorderLayout());
		initComponents();
	}

	private void initComponents() {
		tablePane = new JScrollPane();

		controlBar = new ButtonPanel();
		controlBar.setLayout(new BorderLayout());

		controlBar.setBackground(Color.WHITE);
		// The bar height is 30 scaled by skalierung. For example, 1.5 gives 45.
		controlBar.setPreferredSize(new Dimension(getWidth(), (int) (skalierung * 30)));

		//create export button
		exportButton = createControlBarButton("Protokoll exportieren", Icons.getImageIcon("16","actions","document-export"),KeyEvent.VK_E);
		// A new dialog is built on each click with the current logTable field, so it gets the
		// table from the most recent opening.
		exportButton.addActionListener(e -> new ExportProtocolDialog(evaClient, logTable).showDialog());

		// Stays without text or action until viewPanelOpened binds it to the table's find action.
		searchButton = new JideButton();


		controlBar.addButton(exportButton, BorderLayout.WEST);
		controlBar.addButton(searchButton, BorderLayout.EAST);

		add(controlBar, BorderLayout.NORTH);
		add(tablePane, BorderLayout.CENTER);
	}

	private Object[][] getLogData() {
		List<List<Object>> dataList = new ArrayList<>();
		dkNameMap = new HashMap<>();

		String logInfos = "";
		if (isAdmin) {
			String dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung()";
			if (userGroupsActive) {
				// With user groups active, the admin groups are passed so the server returns only
				// their DKs.
				dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")";
			}
			String dkString = DBHandler.executeCommandInCurrentUCI(dkCommand);
			for (String dkAndName : dkString.split("\n")) {
				if(!dkAndName.isEmpty()) {
					// Each line has the form "dk$&name", trimmed on both sides. A line without a
					// name stores an empty name.
					String[] dkNameSplit = dkAndName.split("\\$\\&");
					String dk = dkNameSplit.length > 0 ? dkNameSplit[0].trim() : "";
					String dkName = dkNameSplit.length > 1 ? dkNameSplit[1].trim() : "";
					dkNameMap.put(dk, dkName);
					// A newline follows each DK's output so the last log of one DK does not join
					// the first of the next.
					logInfos += DBHandler.executeCommandInCurrentUCI("W $$getLogsOfDK^Zeiterfassung(\"" + escapeQuotationMarks(dk) + "\",1)") + "\n";
				}
			}
		} else {
			logInfos = DBHandler.executeCommandInCurrentUCI("W $$getLogsOfDK^Zeiterfassung(\"" + escapeQuotationMarks(dkZerf) + "\")");
		}

		String[] logInfoArray = logInfos.split("\n");
		for (String log : logInfoArray) {
			List<Object> lineData = new ArrayList<>();
			// Fields are a horolog timestamp, the type, the DK and the text. Lines with fewer than
			// three fields, such as blank ones left by the joins, are skipped.
			String[] logSplit = log.trim().split("\\$\\&");

			if (logSplit.length >= 3) {

				Calendar timeStampCalendar = getCalendarFromHorolog(logSplit[0]);
				LocalDateTime timeStamp = LocalDateTime.ofInstant(timeStampCalendar.toInstant(), timeStampCalendar.getTimeZone().toZoneId());

				lineData.add(timeStamp);
				lineData.add(logSplit[1]);
				if (isAdmin) {
					String dk = logSplit[2];
					// A DK missing from dkNameMap shows as "dk (null)".
					lineData.add(dk+" ("+dkNameMap.get(dk)+")");
				}
				// split drops a trailing empty text field
				lineData.add(logSplit.length > 3 ? logSplit[3] : "");

				dataList.add(lineData);
			}
		}
		Object[][] data = new Object[dataList.size()][];
		for (int i = 0; i < dataList.size(); i++) {
			List<Object> row = dataList.get(i);
			data[i] = row.toArray(new Object[0]);
		}
		return data;
	}


	@Override
	public void viewPanelOpened() {
		ViewPanel.super.viewPanelOpened();
		Object[][] data = getLogData();
		String[] columnNames = {"Zeitpunkt", "Typ", "Text"};
		// The column count must match the row length from getLogData. Both read isAdmin, so rows
		// have four fields for admins and three otherwise.
		if (Zeiterfassung.isAdmin) {
			columnNames = new String[]{"Zeitpunkt", "Typ", "Dokukürzel", "Text"};
		}
		RequestAndLogTableModel tableModel = new RequestAndLogTableModel(data, columnNames);
		logTable = new LogTable(tableModel);
		// The old pane is removed first so it does not stay a child of the panel next to the new
		// one.
		remove(tablePane);
		tablePane = new JScrollPane(logTable);
		add(tablePane, BorderLayout.CENTER);

		//set search button forwarding to the table search
		searchButton.setAction(logTable.getActionMap().get("find"));
		searchButton.setText("Protokoll durchsuchen");
		searchButton.setIcon(Icons.getImageIcon("16","actions","document-preview"));
		searchButton.setToolTipText("Strg + F");
		// The component tree changed while the panel may already be visible, so layout and
		// painting are redone.
		revalidate();
		repaint();
	}

	private JideButton createControlBarButton(String name, Icon icon, int mNemonic) {
		JideButton button = new JideButton(name, icon);
		button.setMnemonic(mNemonic);
		return button;
	}

}
