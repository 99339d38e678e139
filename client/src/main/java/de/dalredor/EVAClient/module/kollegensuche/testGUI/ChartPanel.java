/*
 * Declares an empty JPanel subclass with no fields, methods or layout of its own.
 */
package de.dalredor.EVAClient.module.kollegensuche.testGUI;

import javax.swing.JPanel;

public class ChartPanel extends JPanel {
	
}
