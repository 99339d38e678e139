/*
 * A dialog-only plugin for the client. init stores the client, connector, UCI and current patient
 * in static fields for the module's other code, and sets Recall's font scaling. It also builds the
 * title and parses the parameter string as a horolog date. createGUI then builds MpssIndexDialog
 * from the stored client and that date; getDialog returns the dialog and cleanup disposes it. init
 * must run before createGUI. There is no panel, menu or save behaviour.
 */
package de.dalredor.EVAClient.module.mpss;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.mpss.dialogs.MpssIndexDialog;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class MPSS implements EVAClientGUIPlugin {

	/**
	 * Patient der EVA-Akte.
	 */
	public static EVAPatient patient;
	/**
	 * Instanz des EVA Clients.
	 */
	public static EVAClientInterface evaClient;
	/**
	 * Connector der über die API von EVA zur Verfügung steht.
	 */
	public static EVAConnector evaConnector;
	public static String uci;
	
	private String title;
	private MpssIndexDialog mpssIndexDialog;
	
	/**
	 * Stays null when the parameter string is blank or fails to parse.
	 */
	private Date date;

	public MPSS() {
	}

	@Override
	public boolean close(boolean autosave) {
		// Closing is always accepted, whatever autosave is.
		return true;
	}

	@Override
	public void cleanup() {
		if (this.mpssIndexDialog != null) {
			this.mpssIndexDialog.dispose();
		}
	}

	@Override
	public void save() {
	}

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
		// Relies on init having set evaClient and date; a null date is passed on unchanged.
		this.mpssIndexDialog = new MpssIndexDialog(evaClient, date);
	}

	@Override
	public boolean isPatientRelated() {
		return true;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public boolean isDialog() {
		return true;
	}

	@Override
	public JDialog getDialog() {
		return mpssIndexDialog;
	}

	@Override
	public void postShow() {
	}

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger, String parameters) throws Exception {
		MPSS.evaClient = evaClient;
		MPSS.evaConnector = evaConnector;
		// utils.Constants scales its fonts by this factor
		Recall.skalierung = evaClient.getFontSizeFactor();
		MPSS.uci = evaClient.getUCI();
		
		this.title = evaClient.getTitleString(isPatientRelated(),this.getPluginName());
		// Uses the UCI stored just above, so it must come after that assignment.
		MPSS.patient = evaConnector.getEVAPatient(uci, evaClient.getPatientID());
		
		// A blank parameter string skips parsing and leaves date null.
		if (!parameters.isBlank()) {
			try {
				date = MumpsHelper.getCalendarFromHorolog(parameters).getTime();
			} catch (NumberFormatException e) {
				// A bad date is only logged; init still completes and the dialog opens without a
				// date.
				evaClient.getLogger().log(Level.WARNING, "Fehlerhafter Parameter M-Datum", e);
			}
		}
	}

	@Override
	public String getID() {
		return "MPSS";
	}

	@Override
	public String getPluginName() {
		return "MPSS";
	}
}
