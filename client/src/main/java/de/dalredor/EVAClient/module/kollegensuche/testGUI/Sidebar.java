/*
 * Provides the white GridBagLayout panel that WestSidePanel scrolls. It keeps a top and a bottom
 * constraints set, both starting at cell 10000,10000. removeTop and removeBottom only shift these
 * gridy counters by up to 20 and return the location of the component at a given point. Neither
 * method adds or removes components. The working flag is true only while either method runs, and
 * WestSidePanel checks it before handling wheel events.
 */
package de.dalredor.EVAClient.module.kollegensuche.testGUI;

import com.jidesoft.pane.CollapsiblePane;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class Sidebar extends JPanel {

	private final EVAClientInterface evaClient;
	private final EVAConnector evaConnector;
	private final Logger logger;
	private final String uci;

	private CollapsiblePane[] con;
	private GridBagConstraints topConstraints = new GridBagConstraints();
	private GridBagConstraints bottomConstraints = new GridBagConstraints();
	private Point topPoint;
	private Point bottomPoint;
	/**
	 * Read by WestSidePanel's wheel listener through isWorking to skip events while a shift is in
	 * progress.
	 */
	private boolean working = false;


	public Sidebar(EVAClientInterface evaClient, EVAConnector evaConnector) {

		this.evaConnector = evaConnector;
		this.evaClient = evaClient;
		this.logger = this.evaClient.getLogger();
		this.uci = this.evaClient.getUCI();



		this.setBorder(BorderFactory.createEmptyBorder());
		this.setBackground(Color.WHITE);
		init();

	}

	private void init() {

		this.setLayout(new GridBagLayout());




		// Starting at 10000 leaves room for removeBottom to lower topConstraints.gridy by 20 up to
		// 500 times before it reaches 0.
		topConstraints.gridx = 10000;
		topConstraints.gridy = 10000;	
		topConstraints.insets = new Insets(5,10,0,10);
		topConstraints.fill = GridBagConstraints.HORIZONTAL;
		topConstraints.weightx = 1;

		bottomConstraints.gridx = 10000;
		bottomConstraints.gridy = 10000;	
		bottomConstraints.insets = new Insets(5,10,0,10);
		bottomConstraints.fill = GridBagConstraints.HORIZONTAL;
		bottomConstraints.weightx = 1;



	}


	public boolean isWorking() {
		return working;
	}

	public Point removeTop(Point p) {
		working = true;

		Component currentComponent = this.findComponentAt(p);

		// Raises the bottom row counter by 20 each call, for example from 10000 to 10020.
		for(int i = 0; i<20; i++) {
			bottomConstraints.gridy++;
		}

		working = false;

		// The returned point is that component's location in its parent's coordinates.
		return currentComponent.getLocation();
	}

	public Point removeBottom(Point p) {

		// Once the top counter is 0 the point is returned unchanged and working is never set.
		if(topConstraints.gridy == 0) {
			return p;
		}

		working = true;

		Component currentComponent = this.findComponentAt(p);

		for(int i = 0; i < 20; i++) {
			// Stops at 0 so the counter never goes negative; from 15 it reaches 0 after 15 steps
			// and the loop ends.
			if(topConstraints.gridy != 0) {
				topConstraints.gridy--;
			} else {
				break;
			}
		}


		working = false;

		return currentComponent.getLocation();
	}

}
