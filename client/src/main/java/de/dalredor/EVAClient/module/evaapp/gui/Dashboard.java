/*
 * Empty panel that adds nothing beyond JPanel.
 */
package de.dalredor.EVAClient.module.evaapp.gui;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class Dashboard extends JPanel {

}
