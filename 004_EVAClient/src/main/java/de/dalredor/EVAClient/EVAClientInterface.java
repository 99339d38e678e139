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

/**
 * Interface that allows plugins to access all interesting parts of the {@link EVAClient}.
 */
public interface EVAClientInterface {


    /**
     * Returns the JFrame for this client.
     *
     * @return JFrame of this client.
     */
    public JFrame getMainFrame();


    /**
     * Publishes a String in the EVAClient statusbar.
     *
     * @param text String to be published.
     */
    public void setStatusbarText(final String text);


    /**
     * Returns the EVA input/output number to access the currently used client program.
     *
     * @return EVA Input/output number.
     */
    public int getEIO();


    /**
     * Returns the UCI currently in use by the client.
     *
     * @return UCI of the EVA client.
     */
    public String getUCI();


    /**
     * Returns the UCI currently in use for the TAPI - interface of EVA.
     *
     * @return UCI for the TAPI module.
     */
    public String getTmUCI();


    /**
     * Returns the UCI currently in use by the TerminalViewer ( = EVA Terminal/Konsole) of the client.
     *
     * @return UCI of the EVA terminalviewer.
     */
    public String getTvUCI();


    /**
     * Returns the UCI of a display for the Terminal StatusLine
     *
     * @return UCI of the Terminal StatusLine Client.
     */
    public String getZerfUCI();


    /**
     * Return the ID of the current patient the client is connected to.
     *
     * @return ID of the current patient.
     */
    public long getPatientID();


    /**
     * Returns the name of the current patient.
     *
     * @return the name of the current patient.
     */
    public String getPatientName();


    /**
     * Sets the name of the current patient.
     */
    public void setPatientName(String name);


    /**
     * Closes the current active plugin.
     */
    public void closeActivePlugin();


    /**
     * Closes all active plugins.
     */
    public void closeAllActivePlugins();


    /**
     * Returns a reference to the central {@link Logger} instance of the client.
     *
     * @return The central {@link Logger} instance.
     */
    public Logger getLogger();


    /**
     * Returns the {@link EVAConnector} object used for the current connection of the client.
     *
     * @return {@link EVAConnector} object of the client.
     */
    public EVAConnector getEVAConnector();


    /**
     * See also {@link EVAClientInterface#showLogo()}. Displays a progressbar.
     */
    public void showWorking();


    /**
     * Replaces the current panel inside the mainframe with the EVAClient logo-panel.
     */
    public void showLogo();


    /**
     * Replaces the current panel inside the mainframe with the given pnlLogo panel.
     *
     * @param pnlLogo Panel with which the current Panel should be replaced with.
     */
    public void showLogo(final JPanel pnlLogo);


    /**
     * Makes the EVA Terminalviewer visible.
     */
    public void showTerminal();


    /**
     * Makes the plugin panel visible where normally plugins are opened
     */
    public void showPlugin();


    /**
     * Displays a Message on the user interface for infoTime milliseconds.
     * @param title Title of the message
     * @param icon Icon for the message
     * @param infoTime time in milliseconds the message should be visible.
     * @param mouseAdapter an mouseAdapter that handles mouse-events like clicks
     */
    public void informBySlider(final String title, final Icon icon, final int infoTime, final MouseAdapter mouseAdapter);


    /**
     * Starts a plugin.
     *
     * @param pluginID     ID of the plugin that should be started
     * @param callFromMain if autoclose should be enabled
     */
    public void startPlugin(String pluginID, boolean callFromMain);


    /**
     * Initializes and starts a given plugin.
     *
     * @param plugin       Plugin object to start
     * @param parameters   parameters for the plugin (depends on plugin)
     * @param autoclose    if autoclose should be enabled
     */
    public void startPlugin(EVAClientPlugin plugin, String parameters, boolean autoclose);


    /**
     * Prints a text to the EVATerminalviewer of the client.
     *
     * @param text The text to print to the Terminalviewer.
     * @throws IOException Thrown if the text could not be written to the terminal.
     */
    public void writeToTerminal(String text) throws IOException;


    /**
     * Executes a given string in the EVATerminal/EVAConsole (EVATerminal/Konsole)
     *
     * @param cmd command to execute
     */
    public void sendEVATerminalCode(String cmd);


    /**
     * Updates the client's message status. Like switchToPatient and executeInTerminal, it declares
     * both RemoteException and MumpsExecuteException, so callers must handle both a failed remote
     * call and a failed MUMPS command.
     */
    public void updateMessageStatus() throws RemoteException, MumpsExecuteException;


    /**
     * Adds a new {@link EVADirectListener} to the internal list of listeners who will be informed about direct commands.
     *
     * @param listener {@link EVADirectListener} object to add
     */
    public void registerEVADirectListener(EVADirectListener listener);


    /**
     * Removes a listener from the internal list of listeners for direct commands.
     *
     * @param listener {@link EVADirectListener} object to remove
     *
     */
    public void unregisterEVADirectListener(EVADirectListener listener);


    /**
     * Returns the user-settings for the EVAClient.
     *
     * @return Object with an 1:1 model to the EVA user-settings.
     */
    public List<ConfigurableObject> getAllSettings();

    /**
     * Dials a telephone number via TAPI Interface.
     *
     * @param number    Telephone number to be called.
     * @param showSlider Show slider in the right corner for the dialing action.
     */
    public void dial(String number, boolean showSlider);


    /**
     * @return String to be added to window titles.
     */
    public String getEvaRandomID();


    /**
     * Returns the appTitle for the client.
     *
     * @param prefixAEVAShort For plugins: first character of title should be a full size A
     * @param title           Title appended to the application title (for example: "Kartei", "Brief", "Rechnungen" or plugin name)
     * @return Title of the client
     */
    public String getTitleString(final boolean prefixAEVAShort, final String title);


    /**
     * Returns all iconImages of the client (e.g. for setting the application icons of EVAClient).
     *
     * @return the icon images of the client
     */
    public List<Image> getIconImages();


    /**
     * Sets the default title for the client.
     */
    public void setTitle();


    /**
     * Switches the client to the given patient.
     *
     * @param uci       Ucispace of the patient
     * @param updateGui whether the user interface should be updated
     * @param patientID ID of the patient
     */
    public void switchToPatient(final String uci, final boolean updateGui, final long patientID) throws RemoteException, MumpsExecuteException;


    /**
     * Executes a command with all parameters from given arg list in the terminal.
     *
     * @param method    Command/method without args
     * @param display   Command/method should be displayed in the windows border of the evaterminal window
     * @param arg       Args for the command/method
     * @throws RemoteException if something goes wrong
     */
    public void executeInTerminal(final String method, final boolean display, final String... arg) throws RemoteException, MumpsExecuteException;


    /**
     * Returns the dokumentationskuerzel.
     */
    public String getDokumentationsKuerzel();


    /**
     * Returns the "Kurzzeichen Zerfika"
     *
     * @return Kurzzeichen Zerfika
     */
    public String getDKZerf();


    /**
     * Checks if the client was able to connect to the MUMPS-TAPI - Server of EVA.
     *
     * @return true if the client is able to access the MUMPS TAPI - Server.
     */
    public boolean isTerminalAvailable();


    /**
     * Opens a .pdf file.
     *
     * @param file  .pdf file to open
     * @param title title for the opening pdf window (e.g. "Rezeptdruck")
     */
    public void showPDF(final File file, final String title);


    /**
     * Returns the {@link J2Printer14} object for the current instance.
     *
     * @return J2Printer14 instance for this client
     */
    public J2Printer14 getJ2Printer14();


    /**
     * Returns the factor that indicates how much the fontsize (relative to 1)
     * has to be changed because of a changed resolution and DPI-resolution.
     *
     * @return The factor to change the fontsize.
     */
    public float getFontSizeFactor();


    /**
     * Returns the {@link ScheduledExecutorService} of the client.
     * Use this, if you need to execute some code delayed or periodically.
     * <p>
     * Make sure you do a
     * <br><pre>
     * Future taskFuture = clientInterface.getScheduledExecutorService().submit(runnable);
     * taskFuture.cancel();
     * </pre>
     * <br>
     * if the plugin will be closed.
     */
    public ScheduledExecutorService getScheduledExecutorService();


    /**
     * Returns the ExecutorService for this client.
     *
     * @return ExecutorService of this client
     */
    public ExecutorService getSwExecutorService();


    /**
     * Returns the "normal" monospaced font that will be used for various text views (HTML) in EVA (as the KarteiView).
     */
    public Font getPlainMonospacedFont();


    /**
     * Returns the "bold" monospaced font that will be used for various text views (HTML) in EVA (as the KarteiView).
     */
    public Font getBoldMonospacedFont();


    /**
     * Returns the {@link Color} object for the abaSoft red color.
     */
    public Color getAbasoftRot();


    /**
     * Returns the path to the evaext directory for windows.
     */
    public String getPathToEvaextEio();


    /**
     * Returns the default path (to the evaext directory) except for windows. Use the getPathToEvaextEio() method for windows.
     */
    public String getPathToEvaext();


    /**
     * Returns true when the client is running in "Demomodus".
     */
    public boolean isDemoMode();

    /**
     * Returns true, when the client was started by an IDE and not from the "batch-script" / jar
     *
     */
    public boolean isStartFromIde();


    /**
     * Returns the version-string
     *
     */
    public String getVersion();

    /**
     * Returns the copyrightString
     */
    public String getCopyright();


    /**
     * Returns the TAPI-Call-Manager of this instance.
     */
    public Object getTAPICallManager();


    /**
     * This method should return the main JPanel of the EVA Client.
     */
    public JPanel getMainPanel();


    /**
     * Sets the state of the time tracker.
     */
    public void setTimeTrackerStatus();


    /**
     * Sets the patient that should be associated to the current EVAClientMainFrame
     *
     * @param patientID the current patient
     */
    public void setPatientID(long patientID);

    /**
     * Sets the patient that should be associated to the current EVAClientMainFrame.
     * The GUI-update of the mainframeTab is done NOT at this point but later.
     *
     * @param patientID the current patient
     */
    public void setPatientIDWithoutGuiUpdate(long patientID);


    /**
     * Brings the given window to front.
     *
     * @param window  Window object to be brought to front
     */
    public void windowToFront(Component window);


    /**
     * Returns the {@link ConfigurableObject} associated with the given id.
     *
     * @param id The ID associated with the requested object
     * @return a configurable object containing the persisted instance or null
     */
    public ConfigurableObject getSettings(final String id);


    /**
     * Tries to close the given plugin.
     *
     * @param plugin plugin to close
     */
    public void closeActivePlugin(String plugin);

}
