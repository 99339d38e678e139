/*
 * Plug-in entry point for the FIB-4 score dialog. The host calls init first: it stores client,
 * connector and logger in static fields that the module's other classes read, and it builds the
 * title. createGUI needs those fields to build the modal dialog, which the host gets from
 * getDialog because isDialog returns true. The plug-in offers no panel, menu or bottom panel, and
 * cleanup disposes the dialog only if createGUI has run.
 */
package de.dalredor.EVAClient.module.fibvier;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.fibvier.gui.FIBDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Plug-in FIB-4-Score: Leberfibrose-Score aus GOT, GPT, Thrombozytenzahl und Alter, mit Verlauf,
 * Einstellungen und Ablage in der Fallakte. Die Klassen des Moduls lesen Client, Connector und
 * Logger aus den statischen Feldern.
 */
public class FIBVier implements EVAClientGUIPlugin {

	/**
	 * These are static and shared by every instance; they are set only in init, so they are null
	 * until then.
	 */
	public static EVAClientInterface evaClient;
	public static EVAConnector evaConnector;
	public static Logger logger;
	private String title;
	private FIBDialog fibDialog;

	@Override
	public boolean close(boolean evenWithPendingModificationsReally) {
		return true;
	}

	@Override
	public void cleanup() {
		if (fibDialog != null) {
			fibDialog.dispose();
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
		// Relies on init having set evaClient; before this call getDialog returns null.
		fibDialog = new FIBDialog(evaClient);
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
		return fibDialog;
	}

	@Override
	public void postShow() {}

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger, String parameters) throws Exception {
		FIBVier.evaClient = evaClient;
		FIBVier.evaConnector = evaConnector;
		FIBVier.logger = logger;
		this.title = evaClient.getTitleString(isPatientRelated(), getPluginName());
	}

	@Override
	public String getID() {
		return "FIB4";
	}

	@Override
	public String getPluginName() {
		return "FIB-4-Score";
	}
}
