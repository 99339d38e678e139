/*
 * Builds the module's navigation sidebar. Five buttons each forward a click to
 * MainPanel.switchPanel with one view constant, so the sidebar keeps no view state of its own and
 * relies on the MainPanel passed in. The settings button opens the options dialog instead of
 * switching views. Buttons are added in a fixed order, and settings is added only for admins.
 * setGapAndExpansion then completes the layout.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.Sidebar;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.options.OptionsDialog;
import de.dalredor.EVAClient.module.zeiterfassung.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

/**
 * The Sidebar for the Zeiterfassung.
 * 
 */
@SuppressWarnings("unused")
public class ZeiterfassungSidebar extends Sidebar {

	// The EVAClient interface this module was loaded from
	private EVAClientInterface evaclient;

	// the insides
	private JideButton dashboardButton;
	private JideButton requestsButton;
	private JideButton settingsButton;
	private JideButton vacationButton;
	private JideButton absenceDaysButton;
	private JideButton logButton;

	private MainPanel mainPanel;

	/**
	 * Creates a new instance of ZeiterfassungSidebar.
	 */
	public ZeiterfassungSidebar(EVAClientInterface evaclient, MainPanel mainPanel) {
		// Both fields are set before initComponents runs. The listeners it installs read evaclient
		// and mainPanel from these fields each time a button is clicked.
		super(evaclient);
		this.evaclient = evaclient;
		this.mainPanel = mainPanel;

		initComponents();
	}

	/**
	 * Initializes the components.
	 */
	private void initComponents() {

		// Buttons
		dashboardButton = createJideMenuButton("Übersicht", Icons.getImageIcon("32", "actions", "view-time-schedule"),
				66);
		dashboardButton.addActionListener(e -> {
			mainPanel.switchPanel(MainPanel.View.DASHBOARD);
		});

		vacationButton = createJideMenuButton("Urlaubsplanung", Icons.getImageIcon("32", "actions", "view-calendar"),
				85);
		vacationButton.addActionListener(e -> {
			mainPanel.switchPanel(MainPanel.View.VACATION);
		});

		absenceDaysButton = createJideMenuButton("Abwesenheitsübersicht",
				Icons.getImageIcon("32", "actions", "user-group-delete"), 87);
		absenceDaysButton.addActionListener(e -> {
			mainPanel.switchPanel(MainPanel.View.ABSENCEDAYS);
		});

		requestsButton = createJideMenuButton("Anträge", Icons.getImageIcon("32", "status", "dialog-question"), 65);
		requestsButton.addActionListener(e -> {
			mainPanel.switchPanel(MainPanel.View.REQUESTS);
			// Only the requests button changes its own background when clicked, taking the
			// module's green title colour.
			requestsButton.setBackground(Constants.GREEN_TITLE_COLOR);
		});

		logButton = createJideMenuButton("Protokoll", Icons.getImageIcon("32", "apps", "utilities-log-viewer"), 80);
		logButton.addActionListener(e -> {
			mainPanel.switchPanel(MainPanel.View.LOG);
		});

		settingsButton = createJideMenuButton("Einstellungen",
				Icons.getImageIcon("32", "categories", "preferences-other"), 69);
		settingsButton.addActionListener(e -> {
			// Opens the options dialog over the client's main frame with the client's icon images.
			// Unlike the other buttons, it leaves the main panel's view unchanged.
			OptionsDialog.showOptionsDialog(evaclient.getMainFrame(), evaclient.getIconImages(), 0);
		});

		// The order of the addButton calls sets the order of the buttons in the sidebar.
		addButton(dashboardButton);
		addButton(vacationButton);
		addButton(absenceDaysButton);
		addButton(requestsButton);
		addButton(logButton);

		// Zeiterfassung.isAdmin is read only once, here, so a later change neither shows nor hides
		// settings in an existing sidebar.
		if (Zeiterfassung.isAdmin) {
			addButton(settingsButton);
		}
		// add gap and expansion
		setGapAndExpansion();
	}

}
