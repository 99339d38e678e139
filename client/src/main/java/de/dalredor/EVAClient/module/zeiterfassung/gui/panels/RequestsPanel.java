/*
 * Shows requests in a table that is rebuilt each time the view is opened. Opening swaps a busy
 * panel with a cancel button into the centre and starts a GetRequestsWorker, whose property-change
 * listener swaps the busy panel back out and, once a result arrives, builds a new table, scroll
 * pane and search action. Admins get two extra columns and a button that accepts all open
 * requests. Closing the view, or pressing the cancel button, cancels a worker that has not
 * finished yet.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.swingworker.GetRequestsWorker;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.RequestAndLogTableModel;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.RequestsTable;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * 
 * Das Panel, welches die Anträge in einer Tabelle anzeigt.
 * 
 */
public class RequestsPanel extends JPanel implements ViewPanel {

	private RequestsTable requestTable;
	private JScrollPane tablePane;

	private ButtonPanel controlBar;

	private JideButton acceptAllButton;

	private JideButton searchButton;

	private JPanel busyPanel;

	private JXBusyLabel busyLabel;

	private JideButton cancelButton;

	private GetRequestsWorker getRequestsWorker;

	private Object[][] requestData;

	private RequestAndLogTableModel tableModel;

	private String[] columnNames;

	public RequestsPanel() {
		setLayout(new BorderLayout());
		initComponents();
	}

	private void initComponents() {
		initBusyPanel();
		tablePane = new JScrollPane();
		// The busy panel was already added at CENTER in initBusyPanel, so the layout now places
		// this empty scroll pane there instead.
		add(tablePane, BorderLayout.CENTER);

		searchButton = new JideButton();

		controlBar = new ButtonPanel();
		controlBar.setBackground(Color.WHITE);
		// The width is read before the panel has been laid out. The height scales 30 by
		// Zeiterfassung.skalierung, e.g. 1.5 gives 45 pixels.
		controlBar.setPreferredSize(new Dimension(this.getWidth(), (int) (30 * Zeiterfassung.skalierung)));

		controlBar.addButton(searchButton);

		if (Zeiterfassung.isAdmin) {
			acceptAllButton = new JideButton("Alle offenen Anträge annehmen",
					Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
			acceptAllButton.addActionListener(e -> {
				// The table only exists after the first result has arrived, so a click before then
				// does nothing.
				if (requestTable != null)
					requestTable.acceptAllOpenRequests();
			});
			controlBar.addButton(acceptAllButton);
		}

		add(controlBar, BorderLayout.NORTH);
	}

	@Override
	public void viewPanelOpened() {
		ViewPanel.super.viewPanelOpened();

		// The arrays are rebuilt on every opening: 5 columns for normal users, 7 for admins.
		columnNames = new String[] { "Zeitpunkt", "Typ", "Antrag", "Grund", "Status" };
		if (Zeiterfassung.isAdmin) {
			columnNames = new String[] { "Zeitpunkt", "Typ", "Dokukürzel", "Antrag", "Grund", "Status",
					"Annehmen/Ablehnen" };
		}

		// Removing the table first keeps the old pane from staying a child beside the busy panel
		// in the centre slot.
		this.remove(tablePane);
		this.add(busyPanel, BorderLayout.CENTER);

		// Each opening creates and starts a new worker, and the later handlers act on the panel's
		// current fields.
		getRequestsWorker = new GetRequestsWorker();
		getRequestsWorker.addPropertyChangeListener(e -> {
			String propertyName = e.getPropertyName();
			Object newValue = e.getNewValue();

			switch (propertyName) {
			case "PROGRESS":
				busyLabel.setText("Die Anträge werden geladen...");
				busyPanel.setVisible(true);
				busyLabel.setBusy(true);
				break;
			case "RESULT":
				busyPanel.setVisible(false);
				busyLabel.setBusy(false);

				// Any other result value leaves requestData unchanged, so data from an earlier
				// opening is shown again.
				if (newValue instanceof Object[][]) {
					requestData = (Object[][]) newValue;
				}

				if (requestData != null) {
					tableModel = new RequestAndLogTableModel(requestData, columnNames);
					requestTable = new RequestsTable(tableModel);

					TableUtils.autoResizeAllRows(requestTable);

					this.remove(tablePane);
					tablePane = new JScrollPane(requestTable);
					this.add(tablePane, BorderLayout.CENTER);

					// setAction takes over the action's own properties, so the text, icon and
					// tooltip are set afterwards to override them.
					searchButton.setAction(requestTable.getActionMap().get("find"));
					searchButton.setText("Anträge durchsuchen");
					searchButton.setIcon(Icons.getImageIcon("16", "actions", "document-preview"));
					searchButton.setToolTipText("Strg + F");

				}
				
				revalidate();
				repaint();
				
				this.repaint();
				this.revalidate();

				break;
			// Covers every other property name; only when the worker was cancelled is the old
			// table pane put back in place of the busy panel.
			default:
				busyPanel.setVisible(false);
				busyLabel.setBusy(false);
				if (((GetRequestsWorker) e.getSource()).isCancelled()) {
					this.add(tablePane, BorderLayout.CENTER);
					revalidate();
					repaint();
				}
				break;
			}

		});
		getRequestsWorker.execute();
	}

	private void initBusyPanel() {
		busyLabel = new JXBusyLabel();
		busyLabel.setName("busyLabel");
		busyLabel.getBusyPainter().setHighlightColor(new Color(44, 61, 146).darker());
		busyLabel.getBusyPainter().setBaseColor(new Color(168, 204, 241).brighter());
		busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		busyLabel.setFont(Constants.FONT_20);

		cancelButton = new JideButton("Abbrechen", Constants.CANCEL_ICON);
		cancelButton.addActionListener(e -> {
			// Cancelling only takes effect while a load is still running.
			if (getRequestsWorker != null && !getRequestsWorker.isDone())
				getRequestsWorker.cancel(true);
		});
		cancelButton.setMnemonic(KeyEvent.VK_A);

		busyPanel = new JPanel(new MigLayout("alignx center, aligny center"));
		busyPanel.add(busyLabel, "wrap");
		busyPanel.add(cancelButton, "alignx center");

		add(busyPanel, BorderLayout.CENTER);
	}

	@Override
	public void viewPanelClosed() {
		if (getRequestsWorker != null && !getRequestsWorker.isDone())
			getRequestsWorker.cancel(true);
	}
}
