/*
 * Plugin that the EVA client host drives through EVAClientGUIPlugin. init must run first: it
 * stores the client in a static field, builds the title and stops with an exception if login is
 * not finished. createGUI then builds MainPanel from that static client, and getPanel hands out
 * the result.
 */
package de.dalredor.EVAClient.module.evaapp;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.evaapp.gui.MainPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class EvaApp implements EVAClientGUIPlugin {

	/**
	 * Static, so every instance and the GUI share the client from the latest init call; a later
	 * init replaces it for all of them.
	 */
	public static EVAClientInterface evaClient;
	
	private EVAConnector connector;
	private Logger logger;
	
	private MainPanel mainPanel;
	private String uci;
	private String title;
	
	/**
	 * Font size factor copied from the client in init; it stays 0 until init succeeds.
	 */
	public static float skalierung;
	
	@Override
	public boolean close(boolean autosave) {
		return true;
	}
	
	@Override
	public void cleanup() {}

	@Override
	public void save() {}

	@Override
	public JPanel getPanel() {
		return mainPanel;
	}

	@Override
	public JMenu[] getMenu() {
		return new JMenu[0];
	}

	@Override
	public JPanel getBottomPanel() {
		return new JPanel();
	}

	@Override
	public void createGUI() throws Exception {
		mainPanel = new MainPanel(evaClient);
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
		return false;
	}

	@Override
	public JDialog getDialog() {
		return null;
	}

	@Override
	public void postShow() {}

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters)
			throws Exception {
		
		EvaApp.evaClient = evaClient;
		this.connector = connector;
		this.logger = logger;
		
		title = EvaApp.evaClient.getTitleString(isPatientRelated(), getPluginName());
		
		// A null or empty UCI, or an EIO of 0 or below, aborts init here. The title is already set
		// at that point, but uci and skalierung are not.
		if(EvaApp.evaClient.getUCI() == null || EvaApp.evaClient.getUCI().isEmpty() || EvaApp.evaClient.getEIO() <= 0)
			throw new MumpsExecuteException("Login-Vorgang noch nicht abgeschlossen, bitte erst danach in das Nachrichtenmodul wechseln!");
		
		uci = EvaApp.evaClient.getUCI();
		skalierung = EvaApp.evaClient.getFontSizeFactor();
	}

	@Override
	public String getID() {
		return "EvaApp";
	}

	@Override
	public String getPluginName() {
		return "EvaApp";
	}

}
