/*
 * Builds the heading strip of the settings view: a turquoise panel that holds a single white
 * "Einstellungen" title label.
 */
package de.dalredor.EVAClient.module.fibvier.gui.settingspanels;

import de.dalredor.EVAClient.module.fibvier.gui.FIBDialog;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Diese Klasse ist die Repräsentation des Panels der Settings-Ansicht in Nord-Position.
 * 
 * 
 */
public class SettingsNorthPanel extends JPanel {

	public SettingsNorthPanel(final FIBDialog dialog) {
		// The single "[grow,fill]" column lets the title's cell grow to the full panel width.
		super(new MigLayout("", "[grow,fill]", ""));

		setBackground(FibConstants.ZEITERFASSUNG_TURQUOIS);

		final JLabel title = new JLabel("Einstellungen");
		title.setFont(FibConstants.TITLE_FONT);
		title.setForeground(Color.WHITE);

		add(title);
	}
}
