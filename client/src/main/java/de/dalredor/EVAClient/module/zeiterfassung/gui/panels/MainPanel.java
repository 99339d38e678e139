package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.ZeiterfassungSidebar;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * <p>
 * Das Hauptpanel welches alle Panels der Hauptansicht (z.B. Dashboard, Urlaub, etc.) enthält. Außerdem enthält es die
 * Sidebar und das Header-Panel.
 * 
 */
public class MainPanel extends JPanel {

	/** Die akutelle EVAClient-Schnittstelle */
	private EVAClientInterface evaclient;
	private final Color backgroundColor = Constants.GREY_COLOR;
	private final Color sidebarBackgroundColor = Constants.SIDEBAR_BACKGOUND_COLOR;

	/** Das Hauptpanel */
	private JPanel centerPanel;
	/** Das Panel welches das aktuelle ausgewählte Panel enthält */
	private JPanel viewPanel;
	/** Die Sidebar */
	private ZeiterfassungSidebar sidebar;
	/** Das Header-Panel */
	private HeaderPanel headerPanel;
	/** Das Auswahlfenster für das Dashboard */
	private DashboardPanel dashboardPanel;
	/** Die Ansicht des Urlaubsfensters */
	private VacationPanel vacationPanel;
	/** Das Fenster für den Abwesenheitstage-Eintrag */
	private AbsenceDaysPanel absenceDaysPanel;
	/** Das Fenster für die Anträge */
	private RequestsPanel requestsPanel;
	/** Das Fenster für das Log */
	private LogPanel logPanel;
	/** Die Verbindung zwischen View und den Panels */
	private final HashMap<View, ViewPanel> viewPanelMap = new HashMap<View, ViewPanel>();

	/**
	 * Initialisierung des Hauptpanels.
	 * 
	 * @param evaclient
	 *            die aktuelle EVAClient-Schnittstelle.
	 */
	public MainPanel(EVAClientInterface evaclient) {
		this.evaclient = evaclient;
		initComponents();
	}

	
	/**
	 * Initialisierung der GUI-Komponenten.
	 */
	private void initComponents() {
		setLayout(new JideBorderLayout());

		/** Initialisierungen aller weiterer Panels. */
		sidebar = new ZeiterfassungSidebar(evaclient, this);

		centerPanel = new JPanel(new JideBorderLayout());
		
		// Only non-admin users get a header panel. For admins headerPanel stays null, so
		// getHeaderPanel returns null.
		if (!Zeiterfassung.isAdmin) {
			headerPanel = new HeaderPanel(evaclient);
			centerPanel.add(headerPanel, BorderLayout.NORTH) ;
		}
		
		dashboardPanel = new DashboardPanel();
		vacationPanel = new VacationPanel();
		absenceDaysPanel = new AbsenceDaysPanel();
		requestsPanel = new RequestsPanel();
		logPanel = new LogPanel();

		/** Zuweisung der Panels zu der viewPanelMap. */
		viewPanelMap.put(View.DASHBOARD, dashboardPanel);
		viewPanelMap.put(View.VACATION, vacationPanel);
		viewPanelMap.put(View.ABSENCEDAYS, absenceDaysPanel);
		viewPanelMap.put(View.REQUESTS, requestsPanel);
		viewPanelMap.put(View.LOG, logPanel);

		// Starts as a plain JPanel placeholder, not a ViewPanel, so the first switch skips
		// viewPanelClosed and just replaces it.
		viewPanel = new JPanel();

		centerPanel.add(viewPanel, BorderLayout.CENTER);

		add(sidebar, BorderLayout.WEST);
		add(centerPanel, BorderLayout.CENTER);
		setBackground(backgroundColor);
		setBorder(BorderFactory.createLineBorder(sidebarBackgroundColor));
		// Runs through invokeLater, so the dashboard is preloaded and shown only after the
		// constructor has returned.
		switchPanel(View.DASHBOARD);
	}

	
	/**
	 * (Aus-)Klappt die Sidebar.
	 */
	public void collapseSidebar(boolean collapse) {
		sidebar.collapse(collapse);
	}
	

	/**
	 * Wechselt das aktuelle im Zentrum angezeigte Panel.
	 * 
	 * @param view
	 *            die Ansicht des Panels, welches angezeigt werden soll.
	 */
	public void switchPanel(View view) {
		SwingUtilities.invokeLater(() -> {
			// Identity check: selecting the view already shown does nothing, so it is neither
			// reloaded nor reopened.
			if (viewPanel != viewPanelMap.get(view)) {
				// Every View constant needs an entry in viewPanelMap. A missing entry or a null
				// view throws NullPointerException here, on the event thread. The new panel is
				// preloaded before the old one is closed.
				viewPanelMap.get(view).preloadViewPanel();
				
				if (viewPanel instanceof ViewPanel)
					((ViewPanel) (viewPanel)).viewPanelClosed();

				viewPanel.setVisible(false);
				viewPanel.repaint();
				centerPanel.remove(viewPanel);

				// Assumes each ViewPanel in the map is also a JPanel, or this cast throws
				// ClassCastException.
				viewPanel = (JPanel) viewPanelMap.get(view);
				centerPanel.add(viewPanel, BorderLayout.CENTER);
				viewPanel.revalidate();

				viewPanel.setVisible(true);

				// Called last, once the panel is in the layout and visible.
				viewPanelMap.get(view).viewPanelOpened();
			}
		});
	}

	
	/**
	 * Ein Enum, welches alle Ansichten/Views des Hauptpanels enthält.
	 * 
	 */
	public enum View {
		DASHBOARD, VACATION, ABSENCEDAYS, REQUESTS, LOG
	}

	
	/**
	 * Getter für das DashboardPanel.
	 * 
	 * @return gibt das DashboardPanel zurück.
	 */
	public DashboardPanel getDashboardPanel() {
		return dashboardPanel;
	}

	
	/**
	 * Getter für das HeaderPanel.
	 * 
	 * @return gibt das HeaderPanel zurück.
	 */
	public HeaderPanel getHeaderPanel() {
		return headerPanel;
	}

	
	/**
	 * Getter für das UrlaubsPanel.
	 * 
	 * @return gibt das UrlaubsPanel zurück.
	 */
	public VacationPanel getVacationPanel() {
		return vacationPanel;
	}
}
