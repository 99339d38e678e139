/*
 * Plugin entry point for the CHA₂DS₂-VASc dialog. init stores the client, connector, UCI and
 * logger in static fields that the dialog classes read directly. createGUI then builds the
 * ChadsDialog that getDialog returns. init must therefore run before createGUI and before any
 * settings dialog is opened.
 */
package de.dalredor.EVAClient.module.chads;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.chads.gui.ChadsDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class CHADS implements EVAClientGUIPlugin {

	/**
	 * Static and shared by all instances; each init call overwrites them.
	 */
	public static EVAClientInterface evaClient;
	public static EVAConnector evaConnector;
	private String title;
	public static String uci;
	public static long patientID;
	public static Logger logger;
	private ChadsDialog chadsDialog;
	private String parameters;


	@Override
	public boolean close(boolean evenWithPendingModificationsReally) {
		return true;
	}

	@Override
	public void cleanup() {
		if (chadsDialog != null) {
			chadsDialog.dispose();
		}
	}

	@Override
	public void save() {}

	@Override
	public JPanel getPanel() {
		return null;
	}

	@Override
	public JMenu[] getMenu() {
		return null;
	}

	@Override
	public JPanel getBottomPanel() {
		return null;
	}

	@Override
	public void createGUI() throws Exception {
		// Uses the parameters string kept by init, so init must have run first.
		chadsDialog = new ChadsDialog(evaClient, evaConnector, parameters);
	}

	@Override
	public boolean isPatientRelated() {
		return true;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public boolean isDialog() {
		return true;
	}

	@Override
	public JDialog getDialog() {
		return chadsDialog;
	}
	
	@Override
	public void postShow() {}

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger, String parameters) throws Exception {
		CHADS.evaClient = evaClient;
		CHADS.evaConnector = evaConnector;
		this.title = evaClient.getTitleString(isPatientRelated(), getPluginName());
		CHADS.uci = evaClient.getUCI();
		CHADS.logger = logger;
		this.parameters = parameters;
	}

	@Override
	public String getID() {
		return "CHADS";
	}

	@Override
	public String getPluginName() {
		return "CHADS";
	}
}
