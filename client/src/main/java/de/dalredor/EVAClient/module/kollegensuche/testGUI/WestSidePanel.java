/*
 * Provides a west-docked CollapsiblePane that cannot be collapsed and shows no title bar. It holds
 * a content column and, beside it, a JList of letters and dots. The content column stacks a logo,
 * a search field with an "Add new" button, and a scrollable Sidebar. A wheel listener on the
 * scroll pane decides from the viewport position whether to call Sidebar.removeTop or
 * removeBottom. It does nothing while the sidebar reports that it is working.
 */
package de.dalredor.EVAClient.module.kollegensuche.testGUI;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kollegensuche.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class WestSidePanel extends CollapsiblePane {

	private final EVAClientInterface evaClient;
	private final Logger logger;


	/**
	 * Kept as a field so the anonymous wheel listener can reach it.
	 */
	private Sidebar sidebar;

	public WestSidePanel(EVAClientInterface evaClient, EVAConnector evaConnector) {

		this.evaClient = evaClient;
		// Turns off user collapsing, so the pane acts as a fixed side area.
		setCollapsible(false);

		this.setSlidingDirection(SwingConstants.WEST);
		this.setShowTitleBar(false);
		
		JPanel titlePanel = new JPanel();
		titlePanel.setOpaque(false);
		titlePanel.setLayout(new GridBagLayout());
		GridBagConstraints cst = new GridBagConstraints();
		cst.gridx = 0;
		titlePanel.add(new JLabel("A"), cst);
		this.setTitleComponent(titlePanel);
		
		logger = this.evaClient.getLogger();
		this.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
		this.setLayout(new JideBorderLayout());
		
		// Seven blank entries come before the letters, so "A" is the eighth row. The 13 letters
		// alternate with 12 dots, giving 32 rows in all.
		ArrayList<String> abc = new ArrayList<String>();
		abc.add(" ");
		abc.add(" ");
		abc.add(" ");
		abc.add(" ");
		abc.add(" ");
		abc.add(" ");
		abc.add(" ");
		abc.add("A");
		abc.add(".");
		abc.add("B");
		abc.add(".");
		abc.add("F");
		abc.add(".");
		abc.add("H");
		abc.add(".");
		abc.add("I");
		abc.add(".");
		abc.add("K");
		abc.add(".");
		abc.add("L");
		abc.add(".");
		abc.add("M");
		abc.add(".");
		abc.add("P");
		abc.add(".");
		abc.add("S");
		abc.add(".");
		abc.add("T");
		abc.add(".");
		abc.add("V");
		abc.add(".");
		abc.add("W");

		
		JList<String> list = new JList<String>(abc.toArray(new String[]{}));
		DefaultListCellRenderer renderer = new DefaultListCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		list.setCellRenderer(renderer);
	
		list.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
		list.setForeground(Color.WHITE);
		
		JPanel contentPanel = new JPanel();
		contentPanel.setOpaque(true);
		contentPanel.setLayout(new JideBorderLayout());
		this.setFocusable(false);

		sidebar = new Sidebar(this.evaClient, evaConnector);
		final JScrollPane scrollPane = new JScrollPane(sidebar);
		scrollPane.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
		// Each wheel or arrow unit scrolls 16 pixels instead of the scroll pane's default step.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Skips the event while removeTop or removeBottom is running.
				if(!sidebar.isWorking()) {
					// Fires when scrolling down and the visible area's bottom edge passes nineteen
					// twentieths of the view. With a view height of 2000 the limit is 1900, so y
					// 1500 plus height 450 triggers removeTop. Integer division rounds down, so a
					// height of 1990 gives 99 * 19 = 1881.
					if(scrollPane.getViewport().getViewPosition().y + scrollPane.getViewport().getViewRect().height > ((scrollPane.getViewport().getViewSize().height/20)*19) &&
							e.getPreciseWheelRotation() > 0) {
						sidebar.removeTop(scrollPane.getViewport().getViewPosition());
					} else if(scrollPane.getViewport().getViewPosition().y < ((scrollPane.getViewport().getViewSize().height/20)*1) &&
							e.getPreciseWheelRotation() < 0) {
						// The mirror case: scrolling up while y is below one twentieth of the view
						// height, for example below 100 for a height of 2000.
						sidebar.removeBottom(scrollPane.getViewport().getViewPosition());
						// Moves the view down by one twentieth of its height from the current top;
						// with height 2000 and y 50 the new y is 150.
						scrollPane.getViewport().setViewPosition(new Point(0 , ((scrollPane.getViewport().getViewSize().height/20)*1) + scrollPane.getViewport().getViewRect().y));
					}
				}
			}

		});
		// The vertical bar is always shown and the horizontal bar never, so the content must fit
		// the width.
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		JLabel label = new JLabel(Icons.getImageIcon("", "", "abasoftlogo"), SwingConstants.CENTER);
		label.setOpaque(true);
		label.setBackground(Color.WHITE);
		
		
		JPanel searchPanel = new JPanel(new JideBorderLayout());
		// "search" is the field's initial text and stays until the user edits it.
		JTextField search = new JTextField("search");
		searchPanel.add(search, JideBorderLayout.CENTER);
		JButton addNew = new JButton("Add new");
		searchPanel.add(addNew, JideBorderLayout.EAST);
		
		JPanel headerPanel = new JPanel(new JideBorderLayout());
		headerPanel.add(label, JideBorderLayout.NORTH);
		headerPanel.add(searchPanel, JideBorderLayout.CENTER);
		
		
		contentPanel.add(headerPanel, JideBorderLayout.NORTH);
		contentPanel.add(scrollPane, JideBorderLayout.CENTER);
		JPanel pane = new JPanel();
		pane.setLayout(new JideBorderLayout());
		// contentPanel sits west at its preferred width and the letter list takes the remaining
		// centre space.
		pane.add(contentPanel, JideBorderLayout.WEST);
		pane.add(list, JideBorderLayout.CENTER);
		
		this.add(pane, JideBorderLayout.CENTER);

	}

}
