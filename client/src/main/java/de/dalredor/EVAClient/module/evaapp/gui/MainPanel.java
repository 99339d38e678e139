/*
 * Builds the app's main area. The panel uses a JideBorderLayout with a Sidebar on its west edge,
 * and the sidebar holds a single Dashboard button. The background is light grey with a dark grey
 * line border.
 */
package de.dalredor.EVAClient.module.evaapp.gui;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.Sidebar;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Die Klasse MainPanel ist das Main-Panel der App.
 * Es enthält die Seitenleiste mit dem Dashboard-Button.
 */
@SuppressWarnings("serial")
public class MainPanel extends JPanel {

	private Sidebar sidebar;
	private EVAClientInterface evaclient;
	
	/**
	 * Colour of the panel area beside the sidebar, as RGB 214/217/223.
	 */
	private final Color backgroundColor = new Color(214, 217, 223);
	/**
	 * Used only for the outer line border in initComponents, not as the sidebar's own background.
	 */
	private final Color sidebarBackgroundColor = Color.DARK_GRAY;

	public MainPanel(EVAClientInterface evaclient) {
		this.evaclient = evaclient;
		initComponents();
	}
	
	/**
	 * The layout must be set before add, so that the WEST constraint is read by JideBorderLayout.
	 */
	private void initComponents() {
		setLayout(new JideBorderLayout());
		sidebar = new Sidebar(evaclient);
		JideButton dashboardButton = sidebar.createJideMenuButton("Dashboard", Icons.getImageIcon("32", "categories", "preferences-other"), KeyEvent.VK_D);
		sidebar.addButton(dashboardButton);
		add(sidebar, JideBorderLayout.WEST);
		setBackground(backgroundColor);
		setBorder(BorderFactory.createLineBorder(sidebarBackgroundColor));
	}

}
