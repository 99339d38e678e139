/*
 * Empty panel that uses ViewPanel's no-op default hooks.
 */
package de.dalredor.EVAClient.module.epa2.gui.view;

import javax.swing.JPanel;

public class SettingsPanel extends JPanel implements ViewPanel {

}
