/*
 * Acts as the recall module's plugin entry point. The host calls init, which stores the client,
 * connector, UCI, scaling factor and patient ID in static fields, runs a database default-settings
 * routine, prepares the SMS client and loads the patient. createGUI then builds the main panel
 * from those statics, and postShow decides what the centre panel shows. Because the shared state
 * is static, other classes read it directly; for example, the bar chart reads skalierung for its
 * sizes. init must run before createGUI, because createGUI passes evaClient and evaConnector,
 * which init assigns.
 */
package de.dalredor.EVAClient.module.recall;

import at.sms.business.sdk.client.impl.DefaultSmsClient;

import com.jidesoft.grid.TableModelWrapperUtils;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.recall.panels.ChartPanel;
import de.dalredor.EVAClient.module.recall.panels.MainRecallPanel;
import de.dalredor.EVAClient.module.recall.panels.RecallEinzelPatPanel;
import de.dalredor.EVAClient.module.recall.panels.RecallSidebar;
import de.dalredor.EVAClient.module.recall.table.OverviewTable;
import de.dalredor.EVAClient.module.recall.table.SinglePatientTable;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class Recall implements EVAClientGUIPlugin{
	/**
	 * This is static so other recall classes reach the current patient without holding a reference
	 * to the plugin; init or holePatientenDaten replaces it.
	 */
	public static EVAPatient patient;
	public static EVAClientInterface evaClient;
	public static EVAConnector evaConnector;
	
	private String title;
	public static String uci;
	public static float skalierung;
	/**
	 * Zero means no patient is open; isPatientRelated and postShow branch on it.
	 */
	public static long patientID;
	
	private Logger logger;
	public static String username="";
	public static String password="";
	
	MainRecallPanel mainPanel;
	RecallEinzelPatPanel einstellungPanel;
	
	public static DefaultSmsClient smsClient;
	
	/**
	 * Holds the raw start parameter from init; postShow treats it as a number to look for in the
	 * first column of the single-patient table.
	 */
	private String parameters;
	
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
		return mainPanel;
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
		mainPanel=new MainRecallPanel(this,evaClient,evaConnector);
		
		
	}
	
	@Override
	public boolean isPatientRelated() {
		// Example: patientID 0 gives false, so postShow shows the statistics chart instead of the
		// single-patient view.
		if(patientID!=0) {
			return true;
		}
		else
			return false;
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
	public void postShow() {
		
		MainRecallPanel.recallSidePanel.collapse(false);
		RecallSidebar.patientList.collapse(false);
		if(isPatientRelated()) {
			MainRecallPanel.centerPanel.InPanel.collapse(true);
			MainRecallPanel.centerPanel.removeAll();
			MainRecallPanel.centerPanel.add(MainRecallPanel.centerPanel.EinPanel,BorderLayout.CENTER);
			MainRecallPanel.centerPanel.EinPanel.collapse(false);
			
			// The row selection is deferred until the panel gains focus, which is requested at the
			// end of this branch.
			MainRecallPanel.centerPanel.EinPanel.addFocusListener(new FocusAdapter() {				
				@Override
				public void focusGained(FocusEvent e) {		
					if(parameters!=null && !parameters.isEmpty()) {
						try {
							// Example: parameters "42" selects the row whose model column 0 holds
							// 42. A non-numeric value throws NumberFormatException, so nothing is
							// selected, but focus still moves to the table.
							int numberToFind=Integer.parseInt(parameters);
							int rowCount=SinglePatientTable.getEinTableModel().getRowCount();	
							for(int i=0;i<rowCount;i++) {						
								// Objects.equals against the boxed int only matches a cell holding
								// an Integer, so a Long or String 42 is not found; only the first
								// matching row is selected.
								if(Objects.equals(SinglePatientTable.getEinTableModel().getValueAt(i, 0),numberToFind)) {
									// Converts the model row to the row index as currently shown
									// through any wrappers of the model, because
									// setRowSelectionInterval works in view rows.
									int rowView=TableModelWrapperUtils.getRowAt(SinglePatientTable.getEinTableModel(),i);
									SinglePatientTable.table.setRowSelectionInterval(rowView,rowView);
									break;
								}
							}
						}
						catch(NumberFormatException nfe) {
							// parameter is not a row number, nothing to select
						}
					}	
					SinglePatientTable.table.requestFocus();
				}
			});
			MainRecallPanel.centerPanel.EinPanel.requestFocus();
			
		}
		else {
			boolean alwaysShowRecallListOnStartup=false;
			try {
				// Only the exact result "X" turns the flag on. Any other or empty result keeps the
				// default false, and a failed call is logged and also keeps false.
				String result=evaConnector.executeCommand(uci, "W $G(^PRM(\"RECALL\",\"showRecallListOnStartup\"))");
				if(result.equals("X")) {
					alwaysShowRecallListOnStartup=true;
				}
			} catch (RemoteException | MumpsExecuteException e) {
				evaClient.getLogger().log(Level.SEVERE,"Fehler beim Holen einer Einstellung für Recall aus der Datenbank");
			}
			MainRecallPanel.centerPanel.removeAll();	
			// Each run builds a fresh collapsible pane holding a new chart, replacing the previous
			// sidebar InPanel.
			RecallSidebar.InPanel = RecallSidebar.createCollapsiblePane("");
			RecallSidebar.InPanel.setLayout(new BorderLayout());
			
			ChartPanel cp = new ChartPanel();
			RecallSidebar.InPanel.add(cp, BorderLayout.CENTER);
			
			MainRecallPanel.centerPanel.add(RecallSidebar.InPanel,BorderLayout.CENTER);
	
			// With the flag off, focus is routed to the today list table; with it on, the full
			// patient list button is clicked programmatically instead.
			if(!alwaysShowRecallListOnStartup) {
				RecallSidebar.InPanel.collapse(false);
				RecallSidebar.InPanel.addFocusListener(new FocusAdapter() {				
					@Override
					public void focusGained(FocusEvent e) {		
						OverviewTable.todaylistTable.requestFocus();
					}
				});		
				RecallSidebar.InPanel.requestFocus();		
			}
			else {
				MainRecallPanel.centerPanel.EinPanel.collapse(false);
				RecallSidebar.gesamtpatListButton.doClick();
			}
			
		}
		
	}

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters)
			throws Exception {
		Recall.evaClient = evaClient;
		Recall.skalierung=evaClient.getFontSizeFactor();
		Recall.evaConnector = connector;
		// patientID must be set before getTitleString, because isPatientRelated reads it.
		Recall.patientID = evaClient.getPatientID();
		this.title = evaClient.getTitleString(isPatientRelated(), getPluginName());
		this.logger = logger;
		Recall.uci = evaClient.getUCI();		
		this.parameters=parameters;
		try {
			// A failure here is only logged, and init goes on.
			evaConnector.executeCommand(uci, "D setDefaultSettings^RECALL()");
		}
		catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE,ex.getMessage(),ex);
		}	
		username = DBHandler.getSMSVAL();
		password = evaClient.getEVAConnector().getPassword(evaClient.getUCI(), "^RECALL(\"\"EINST\"\",\"\"SPASS\"\")");	
		LocalDate todayDate = LocalDate.now();
		// The stored SMS date is split at "$?". The part after it, cut at the first dot and
		// trimmed, is read as a day of month; if that part is "5" and today is the 5th,
		// ^RECALL("SMS") is set to 0. A non-numeric day throws NumberFormatException out of init.
		String[] smsData = DBHandler.getSMSDate().split("\\$\\?");
		if (smsData.length>1) {
			String val = smsData[1].split("\\.")[0].trim();
			if(todayDate.getDayOfMonth() == (Integer.parseInt(val))) {
				evaConnector.executeCommand(Recall.uci, "S ^RECALL(\"SMS\")=0");
			}
		}
		if (username.isEmpty()) {
			username = "user";
		}
		
		if (password.isEmpty()) {
			password = "pass";
		}
		
		smsClient = new DefaultSmsClient(username , password, "https://api.websms.com/");
		// For a patient-related start, the full patient is loaded from the connector. Otherwise an
		// EVAPatient is built directly with patientID, which is 0 on this path.
		if(isPatientRelated()) {
			holePatientenDaten();
		}
		else {
			patient=new EVAPatient(connector,uci,patientID);
		}
	}

	@Override
	public String getID() {
		
		return "Recall";
	}

	@Override
	public String getPluginName() {
		
		return "Recall";
	}

	/**
	 * Public and static so other recall classes can reload the shared patient; it propagates the
	 * connector's exceptions.
	 */
	public static void holePatientenDaten() throws RemoteException, PatientNotExistentException, MumpsExecuteException{
		patient=evaConnector.getEVAPatient(uci, patientID);
	}

	

	
	
}
