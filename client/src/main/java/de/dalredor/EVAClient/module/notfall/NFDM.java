/*
 * Plugin entry that serves two modes, NFDM and eMP, from one class. init must run before
 * createGUI. It reads the requested mode from the parameter string and derives both licence flags.
 * It then checks the database connection and registers the client with each getInstance()
 * repository and service. createGUI hands the stored mode, flags and parsed parameters to a
 * MainPanel, which getPanel returns and postShow collapses. Saving, closing and cleanup do nothing
 * here.
 */
package de.dalredor.EVAClient.module.notfall;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.notfall.rework.communication.CardCommunicator;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.CommunicationOperationService;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.MainPanel;
import de.dalredor.EVAClient.module.notfall.rework.persistence.EmergencyDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.PersonalConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.ProfileMPRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.ProfileRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.RegistryRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class NFDM implements EVAClientGUIPlugin {

	/**
	 * Das Hauptfenster
	 */
	private EVAClientInterface evaClient;
	/**
	 * Das Panel, auf dem alle Felder liegen
	 */
	private MainPanel mainPanel;
	/**
	 * Parameter, die beim Aufruf durch das Hauptprogramm uebergeben werden
	 */
	private String[] parameters;

	/**
	 * Either PLUGIN_NAME or PLUGIN_NAME_EMP, chosen in init and passed on to MainPanel.
	 */
	private String plugin;
	
	/**
	 * In each mode the flag of the started module is set to true, and only the other flag is read
	 * from the parameter string.
	 */
	private boolean hasLizenzNFDM = false;
	private boolean hasLizenzEMP = false;

	public static final String PLUGIN_NAME = "Notfalldatenmanagement";
	public static final String PLUGIN_NAME_EMP = "eMP";

	public NFDM() {
	}

	@Override
	public boolean close(boolean autosave) {
		return true;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void save() {
	}

	@Override
	public JPanel getPanel() {
		return this.mainPanel;
	}

	@Override
	public JMenu[] getMenu() {
		// Returns an array of five null slots; no menu objects are created.
		return new JMenu[5];
	}

	@Override
	public JPanel getBottomPanel() {
		return new JPanel();
	}

	@Override
	public void createGUI() throws Exception {

		// Relies on init having run first; before that, every argument is still null or false.
		this.mainPanel = new MainPanel(evaClient, parameters, plugin, hasLizenzNFDM, hasLizenzEMP);
	}

	@Override
	public boolean isPatientRelated() {
		return true;
	}

	@Override
	public String getTitle() {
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
		// Guards against postShow running when createGUI never built the panel.
		if (mainPanel != null) {
			mainPanel.collapsChildPanels();
		}
	}

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters)
			throws Exception {
		this.evaClient = evaClient;
		
		String subTitle = "";
		String message = "";
		
		// The mode is chosen by substring, so "eMP" anywhere selects eMP mode, and that text is
		// removed. For example, "eMP 1" becomes "1", which sets hasLizenzNFDM and leaves "".
		if (parameters.contains(PLUGIN_NAME_EMP)) {
			this.plugin = PLUGIN_NAME_EMP;
			subTitle = "Start von eMP nicht möglich";
			message = "Der Start des eMP ist nicht möglich, da keine Verbindung zur Datenbank besteht";
			
			parameters = parameters.replace(PLUGIN_NAME_EMP, "").trim();
			
			//hasLizenzNFDM (only the leading license flag is stripped)
			if (parameters.startsWith("1")) {
				this.hasLizenzNFDM = true;
				parameters = parameters.replaceFirst("^1", "").trim();
			}
			else {
				this.hasLizenzNFDM = false;
				// Any leading character other than 1 gives false, but only a leading 0 is removed;
				// any other leading character stays in parameters.
				parameters = parameters.replaceFirst("^0", "").trim();
			}
			
			//hasLizenzEMP
			this.hasLizenzEMP = true;
		}
		else {
			this.plugin = PLUGIN_NAME;
			subTitle = "Start von NFDM nicht möglich";
			message = "Der Start des Notfalldatenmanagements ist nicht möglich, da keine Verbindung zur Datenbank besteht";
			
			//hasLizenzEMP (only the leading license flag is stripped)
			if (parameters.startsWith("1")) {
				this.hasLizenzEMP = true;
				parameters = parameters.replaceFirst("^1", "").trim();
			}
			else {
				this.hasLizenzEMP = false;
				// Same rule as in eMP mode: only a leading 0 is stripped, and any other non-1
				// start stays in parameters.
				parameters = parameters.replaceFirst("^0", "").trim();
			}
			
			//hasLizenzNFDM
			this.hasLizenzNFDM = true;
		}

		// Checked after the mode is known, so the dialog names the right module. Returning here
		// leaves this.parameters null and registers no repository.
		if (evaClient.getEVAConnector() == null) {
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, plugin, subTitle, message);
			return;
		}

		String[] parameterArray = null;
		// Only "NFD" or "DPE", one space and a yyyy-MM-dd_HH:mm:ss timestamp match; the split then
		// gives the code and the timestamp. Anything else, including an empty string, leaves
		// parameters null.
		if (parameters.matches("(NFD|DPE) \\d{4}-\\d{2}-\\d{2}_\\d{2}:\\d{2}:\\d{2}")) {
			parameterArray = parameters.split(" ");
		}
		this.parameters = parameterArray;

		// Registered here so each holds the client before createGUI builds MainPanel.
		EmergencyDataRepository.getInstance().registerEvaClient(evaClient);
		PersonalConsentRepository.getInstance().registerEvaClient(evaClient);
		ProfileRepository.getInstance().registerEvaClient(evaClient);
		RegistryRepository.getInstance().registerEvaClient(evaClient);
		CardCommunicator.getInstance().registerEvaClient(evaClient);
		CommunicationOperationService.getInstance().registerEvaClient(evaClient);
		DateUtility.getInstance().registerEvaClient(evaClient);
		FontProvider.getInstance().registerEvaClient(evaClient);
		TILog.getInstance().registerEvaClient(evaClient);
		MediPlanDataRepository.getInstance().registerEvaClient(evaClient);
		MediPlanConsentRepository.getInstance().registerEvaClient(evaClient);
		ProfileMPRepository.getInstance().registerEvaClient(evaClient);
	}

	@Override
	public String getID() {
		// Fixed ID whatever the mode; getTitle uses the combined name from getPluginName instead.
		return "NFDM";
	}

	@Override
	public String getPluginName() {
		return "NFDM/eMP";
	}
}
