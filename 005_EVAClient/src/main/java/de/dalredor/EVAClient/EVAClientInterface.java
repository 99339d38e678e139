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
 * Basis-Interface für den direkten Zugriff auf den EVA-Client
 */
public interface EVAClientInterface {

    /**
     * Every member is abstract, so this type fixes only names, parameter types, return types and
     * declared checked exceptions; behaviour comes from the implementing class.
     */
    public JFrame getMainFrame();
    
    public void setStatusbarText(String text);

    /**
     * EVA's internal object-id of the respective terminal
     * @return Object-id (EIO)
     * */
    public int getEIO();
    /**
     * The four UCI accessors all return String and are distinct members; one cannot be used in
     * place of another.
     */
    public String getUCI();
    public String getTmUCI();
    public String getTvUCI();
    public String getZerfUCI();

    /**
     * Patient IDs are long here and in switchToPatient and setPatientID, so they must not be
     * narrowed to int.
     */
    public long getPatientID();
    public String getPatientName();

    public void closeActivePlugin();
    public void closeAllActivePlugins();

    public Logger getLogger();
    
    /**
     * Liefert den aktuellen EVA-Connector zurück, sitzende Sessions von Plugins sind nutzbar!
     * @return 
     */
    public EVAConnector getEVAConnector();

    public void showWorking();
    public void showLogo();
    public void showLogo(JPanel panel);
    public void showTerminal();
    /** Content will be visible. */
    public void showPlugin();

    /**
     * The timeout is given in whole seconds.
     */
    public void informBySlider(String msg, Icon icon, int timeoutInSeconds, MouseAdapter ma);
    
    /** If not being active, start the give plugin.
     * @param pluginID plugin-ID as defined by the developer
     * @param addToTabPanel */  
    public void startPlugin(String pluginID, boolean addToTabPanel);
    
    /**
     * Unlike the String overload, this one takes an already built plugin instance together with
     * its display name.
     */
    public void startPlugin(EVAClientPlugin plugin, String pluginName, boolean addToTabPanel);

    /** Write text to the terminal.
     *
     * @param text Text to be sent to the terminal. */
    public void writeToTerminal(String text) throws IOException;

    /**
     * Fire the given eva-terminal code (fn-key).
     * @param evaCode   A char, representing the fn-key to be sent.
     *                  The char-value determines the fn-key.
     *                  Info: Values 1 to 32 equals to pf1 to pf32
     *                  respectively.
     */
    public void sendEVATerminalCode(String evaCode);
        
    /** Checks if new messages are available and updates the internal store
     * accordingly. */
    public void updateMessageStatus() throws RemoteException, MumpsExecuteException;
    
    /** Registriert einen EVADirektListener
     * @param listener EVADirektListener, von dem Benachrichtigungen erhalten
     * werden möchten. */
    public void registerEVADirectListener(EVADirectListener listener);
    
    /** Entfernt einen EVADirektListener
     * @param listener EVADirektListener, von dem keine Benachrichtigungen mehr erhalten
     * werden möchten. */
    public void unregisterEVADirectListener(EVADirectListener listener);
    /**
     * Returns all settings as a list; getSettings fetches a single one by name.
     */
    public List<ConfigurableObject> getAllSettings();

    /** Start external dial-software
     *
     * @param phoneNumber (must be the availiable)
     * @param showMessages */
    public void dial(String phoneNumber, boolean showMessages);

    public String getEvaRandomID();

    public String getTitleString(boolean addPatInfo, String zusatz);

    public List<Image> getIconImages();

    public void setTitle();
    
    /** Wechselt zum angegebenen Patienten. */
    public void switchToPatient(String pNv, boolean userInquiryForSaving, long lPatID) throws RemoteException, MumpsExecuteException;
    
    /** Es wird eine neue Sitzung gestartet und pStr2Execute durch MUMPS ausgeführt.
     * @param pStr2Execute MUMPS-Befehl
     * @param bClearScreenAfterExecution Wenn true, wird die Sitzung abgeschlossen und der Bildschirm gelehrt
     */
    public void executeInTerminal(String pStr2Execute, boolean bClearScreenAfterExecution, String... pArgs) throws RemoteException, MumpsExecuteException;
    
    public String getDokumentationsKuerzel();
    
    public String getDKZerf();

    /** Abfrage, ob EVATerminal verfgbar ist. */
    public boolean isTerminalAvailable();

    /** Show a pdf in a plugin */
    public void showPDF(File pdfFile, String pPluginID);

    /** Liefert die pdf Druckschnittstelle */
    public J2Printer14 getJ2Printer14();

    public float getFontSizeFactor();

    /**
     * Two executors are exposed: this scheduled one for timed or periodic work, and
     * getSwExecutorService for plain task submission.
     */
    public ScheduledExecutorService getScheduledExecutorService();

    public ExecutorService getSwExecutorService();

    public Font getPlainMonospacedFont();

    public Font getBoldMonospacedFont();

    public Color getAbasoftRot();

    /** Liefert den Pfad zum eigenen Modul-Ordner. */
    public String getPathToEvaextEio();

    /** Liefert zurck, ob der EVA-Client sich im Demo-Modus befindet. */
    public boolean isDemoMode();

    /** Liefert zurck, ob der EVA-Client gerade in einer IDE lluft. */
    public boolean isStartFromIde();

    public String getVersion();

    public String getCopyright();

    /**
     * Declared as Object, so callers must cast the result to the expected type themselves.
     */
    public Object getTAPICallManager();

    public JPanel getMainPanel();

    public void setTimeTrackerStatus();

    public void setPatientID(long lPatID);

    public void windowToFront(Component parent);

    /**
     * Looks up one settings object by its name.
     */
    public ConfigurableObject getSettings(String settingsName);

}
