/*
 * Collapsible pane sliding in from the west that hosts the LeftSidebar, starts collapsed, and
 * swaps its title and icon whenever it is expanded or collapsed.
 */
package de.dalredor.EVAClient.module.epa2.gui.component;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.gui.EPAPanel;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class LeftSidebarPanel extends CollapsiblePane {

	private final EVAClientInterface evaClient;
	private final Logger logger;

	private final EPAPanel epaPanel;

	private final LeftSidebar sidebar;

	public LeftSidebarPanel(final EVAClientInterface evaClient, final Logger logger,
			final EPAPanel epaPanel) {
		this.evaClient = evaClient;
		this.logger = logger;
		this.epaPanel = epaPanel;

		setSlidingDirection(SwingConstants.WEST);
		setFont(Constants.FONT_20);
		setForeground(Color.WHITE);
		setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
		
		JPanel contentPanel = new JPanel();
		contentPanel.setOpaque(true);

		// No delay before the pane starts to slide.
		setInitDelay(0);
		contentPanel.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
		contentPanel.setLayout(new JideBorderLayout());

		// Created once here and exposed through getSidebar so callers can switch views on it.
		sidebar = new LeftSidebar(evaClient, epaPanel);

		contentPanel.add(sidebar, BorderLayout.CENTER);
		setContentPane(contentPanel);

		setIconTextGap(10);

		// Titles name the action a click would do next: collapse while expanded, expand while
		// collapsed.
		addCollapsiblePaneListener(new CollapsiblePaneAdapter() {

			@Override
			public void paneExpanded(CollapsiblePaneEvent cpe) {
				setTitle("Seitenleiste einklappen");
				setIcon(Constants.SIDEBAR_ICON);
			}

			@Override
			public void paneCollapsed(CollapsiblePaneEvent cpe) {
				setTitle("Seitenleiste ausklappen");
				// The collapsed icon is the sidebar icon turned by 90 degrees.
				setIcon(IconsFactory.createRotatedImage(LeftSidebarPanel.this, Constants.SIDEBAR_ICON, 90));
			}

		});
		
		// Starts collapsed; a veto is only logged, so construction still completes.
		try {
			setCollapsed(true);
		} catch (PropertyVetoException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);

		}
	}

	/**
	 * Turns the icon by 270 degrees, the reverse of the 90 used for the collapsed title icon.
	 */
	public Icon rotateIcon(Icon icon) {
		return IconsFactory.createRotatedImage(this, icon, 270);
	}

	public LeftSidebar getSidebar() {
		return sidebar;
	}


}
