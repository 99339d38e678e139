/*
 * Declares the services a client host gives to its plugins and dialogs: the main frame and status
 * bar, the current patient context, the terminal link to the MUMPS back end, plugin start and
 * close, settings objects, shared executors, fonts and printing. Patient ID and name are state
 * that callers both read and write through this contract. Several calls reach the back end and
 * declare RemoteException and MumpsExecuteException, so callers must handle a failed remote or
 * MUMPS execution.
 */
package de.dalredor.EVAClient;

import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public interface EVAClientInterface {

	public JFrame getMainFrame();

	public void setStatusbarText(String text);

	public int getEIO();

	public String getUCI();

	public String getTmUCI();

	public String getTvUCI();

	public String getZerfUCI();

	/**
	 * Paired with setPatientID and setPatientIDWithoutGuiUpdate further down, which are the two
	 * ways callers change the current patient.
	 */
	public long getPatientID();
	
	public String getPatientName();

	public void setPatientName(String patientName);

	public void closeActivePlugin();

	public void closeAllActivePlugins();

	public Logger getLogger();

	public EVAConnector getEVAConnector();

	/**
	 * Zeigt einen Wartehinweis an
	 */
	public void showWorking();

	/**
	 * Zeigt das Logo an
	 */
	public void showLogo();

	/**
	 * Zeigt ein Panel an
	 */
	public void showLogo(JPanel panel);

	/**
	 * Wechselt in die Terminalansicht
	 */
	public void showTerminal();
	
	/**
	 * Wechselt in die Pluginansicht
	 */
	public void showPlugin();

	/**
	 * Zeigt eine Slider-Information an
	 */
	public void informBySlider(String message,
			Icon icon,
			int pixelSize,
			MouseAdapter mouseAdapterForInfo);

	/**
	 * Two overloads: one looks a plugin up by its ID string, the other takes an instance and names
	 * the caller that started it.
	 */
	public void startPlugin(String pluginId, boolean plugInCanAddTab);

	public void startPlugin(EVAClientPlugin plugin,
			String caller,
			boolean plugInCanAddTab);

	public void writeToTerminal(String commands) throws IOException;

	public void sendEVATerminalCode(String string);

	/**
	 * Declares both remote and MUMPS failures, so a status refresh can fail like any other
	 * back-end call.
	 */
	public void updateMessageStatus() throws RemoteException,
			MumpsExecuteException;

	/**
	 * Listeners are registered and removed in pairs; a caller that registers one should unregister
	 * the same instance when it is done.
	 */
	public void registerEVADirectListener(EVADirectListener listener);

	public void unregisterEVADirectListener(EVADirectListener listener);

	/**
	 * Returns every settings object; getSettings below fetches a single one by its name.
	 */
	public List<ConfigurableObject> getAllSettings();

	public void dial(String number, boolean squirrelDial);

	public String getEvaRandomID();
	
	public String getTitleString(boolean runsInTestSystem, String name);
	
	public List<java.awt.Image> getIconImages();
	
	public void setTitle();

	/**
	 * Switches the patient context on the back end, so it can fail with the same remote and MUMPS
	 * exceptions as updateMessageStatus.
	 */
	public void switchToPatient(String mandant,
			boolean modifyFirstClinic,
			long verweildauerId) throws RemoteException, MumpsExecuteException;

	/**
	 * Takes one command plus zero or more further commands through the varargs parameter;
	 * waitForReady is passed along with them.
	 */
	public void executeInTerminal(String command, boolean waitForReady,
			String... commands) throws RemoteException, MumpsExecuteException;

	public String getDokumentationsKuerzel();

	public String getDKZerf();

	/**
	 * Liefert die Information, ob die Kommunikation mit evamumps noch funktioniert (terminal), oder nicht.
	 */
	boolean isTerminalAvailable();

	public void showPDF(File pdf, String title);

	public J2Printer14 getJ2Printer14();

	/**
	 * Liefert den Faktor, mit dem die Schriftgröße in den Dialogen erhöht oder
	 * erniedrigt werden soll.
	 */
	public float getFontSizeFactor();

	public ScheduledExecutorService getScheduledExecutorService();

	public ExecutorService getSwExecutorService();

	public Font getPlainMonospacedFont();

	public Font getBoldMonospacedFont();

	public Color getAbasoftRot();

	public String getPathToEvaextEio();

	public boolean isDemoMode();

	public boolean isStartFromIde();

	public String getVersion();

	public String getCopyright();

	/**
	 * Typed as Object, so callers must cast the result to the call-manager type they expect.
	 */
	public Object getTAPICallManager();

	public JPanel getMainPanel();

	public void setTimeTrackerStatus();

	public void setPatientID(long id);

	public void setPatientIDWithoutGuiUpdate(long id);

	/**
	 * The parameter is typed as a plain Component, so any window or dialog can be passed.
	 */
	public void windowToFront(Component connectDialog);
	
	public ConfigurableObject getSettings(String settingsName);

};
