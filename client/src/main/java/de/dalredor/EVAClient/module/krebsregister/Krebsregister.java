/*
 * Plugin entry point for the Krebsregister module, driven by the host through a fixed call order.
 * init stores the client and connector, splits the parameter string and hands the client to the
 * module's singleton repositories and utilities. createGUI then builds the MainPanel from that
 * state, getPanel returns it, and postShow collapses its child panels. Closing, saving and cleanup
 * do nothing beyond reporting success.
 */
package de.dalredor.EVAClient.module.krebsregister;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.MainPanel;
import de.dalredor.EVAClient.module.krebsregister.persistence.CancerRegistryDataRepository;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseRepository;
import de.dalredor.EVAClient.module.krebsregister.persistence.PossibleDataRepository;
import de.dalredor.EVAClient.module.krebsregister.persistence.ProfileRepository;
import de.dalredor.EVAClient.module.krebsregister.persistence.RegistryRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.MeldefristHelper;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Die Klasse Krebsregister ist das Hauptobjekt des Plugins "Krebsregister". Es wird von EVA gestartet.
 */
public class Krebsregister implements EVAClientGUIPlugin {

	private EVAClientInterface evaClient;
	private EVAConnector connector;
	/**
	 * Stays null when init receives a null or empty parameter, and is then passed to MainPanel as
	 * null.
	 */
	private String[] parameters;
	/**
	 * Null until createGUI runs; getPanel returns null before that, and postShow checks for it.
	 */
	private MainPanel mainPanel;

	/**
	 * Der Name des Moduls.
	 */
	public static final String PLUGIN_NAME = "Krebsregister";

	@Override
	public boolean close(boolean autosave) {
		return true;
	}

	@Override
	public void cleanup() {
		return;
	}

	@Override
	public void save() {}

	@Override
	public JPanel getPanel() {
		return mainPanel;
	}

	@Override
	public JMenu[] getMenu() {
		// Returns an array of length five whose entries are all null.
		return new JMenu[5];
	}

	@Override
	public JPanel getBottomPanel() {
		return new JPanel();
	}

	@Override
	public void createGUI() throws Exception {
		// Needs init to have run first, since evaClient is dereferenced here.
		mainPanel = new MainPanel(evaClient, connector, parameters, PLUGIN_NAME, evaClient.getPatientID());
	}

	@Override
	public boolean isPatientRelated() {
		return false;
	}

	@Override
	public String getTitle() {
		// Also dereferences evaClient, so it throws a NullPointerException if called before init.
		return evaClient.getTitleString(isPatientRelated(), getPluginName());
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
	public void postShow() {
		if (mainPanel != null) {
			mainPanel.collapsChildPanels();
		}

	}

	@Override
	public void init(EVAClientInterface client, EVAConnector connector, Logger logger, String parameter) throws Exception {
		this.evaClient = client;
		this.connector = connector;
		if (parameter != null && !parameter.isEmpty()) {
			// The argument is a regular expression matching the literal two characters "$&": for
			// example "a$&b$&c" gives ["a", "b", "c"], and a string without the separator gives a
			// one-element array.
			this.parameters = parameter.split("\\$&");
		}

		// Ten singletons receive the client here, so the registration is in place before createGUI
		// constructs MainPanel.
		CancerRegistryDataRepository.getInstance().registerEvaClient(client);
		ProfileRepository.getInstance().registerEvaClient(client);
		RegistryRepository.getInstance().registerEvaClient(client);
		DateUtility.getInstance().registerEvaClient(client);
		GbcUtility.getInstance().registerEvaClient(client);
		FontProvider.getInstance().registerEvaClient(client);
		TILog.getInstance().registerEvaClient(client);
		PossibleDataRepository.getInstance().registerEvaClient(client);
		DiagnoseRepository.getInstance().registerEvaClient(client);
		MeldefristHelper.getInstance().registerEvaClient(client);
	}

	@Override
	public String getID() {
		return PLUGIN_NAME;
	}

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}
}
