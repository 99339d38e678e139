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
import java.awt.Point;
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
 * Contract for the host application: main frame and panels, current patient and user IDs, the
 * MUMPS connection and terminal, starting and closing plugins, settings, shared executors and
 * fonts. Methods that reach MUMPS declare RemoteException or MumpsExecuteException, which callers
 * must handle.
 */
public interface EVAClientInterface
{
	/**
	 * @return MainFrame
	 */
	public JFrame getMainFrame();
	
	/**
	 * Zeigt den Text in der Statusbar an.
	 * @param pText
	 */
	public void setStatusbarText(final String pText);
	
	/**
	 * @return Entity Instance Object
	 */
	public int getEIO();
	
	/**
	 * @return Benutzer-ID
	 */
	public String getUCI();
	
	/**
	 * @return TimeManager-ID
	 */
	public String getTmUCI();
	
	/**
	 * @return TV-ID
	 */
	public String getTvUCI();
	
	/**
	 * @return Db-Globale Zerf
	 */
	public String getZerfUCI();
	
	/**
	 * @return Referenznummer für Patient
	 */
	public long getPatientID();
	
	/**
	 * @return Patientenname.
	 */
	public String getPatientName();
	
	/**
	 * Setzt den Patientennamen.
	 * 
	 * @param pPatAktNummer
	 */
	public void setPatientName(final String pPatAktNummer);
	
	/**
	 * Schließt das aktuelle Plugin.
	 */
	public void closeActivePlugin();
	
	/**
	 * Schließt alle aktiven Plugins.
	 */
	public void closeAllActivePlugins();
	
	/**
	 * Gibt den Haupt-Logger zurück.
	 * 
	 * @return
	 */
	public Logger getLogger();
	
	/**
	 * @return Connector für MUMPS
	 */
	public EVAConnector getEVAConnector();
	
	/**
	 * Zeigt den Rad-Cursor an
	 */
	public void showWorking();
	
	/**
	 * Zeigt das Übersichtspanel an.
	 */
	public void showLogo();
	
	/**
	 * Zeigt das übergebene Panel an.
	 * 
	 * @param pPanel
	 */
	public void showLogo(final JPanel pPanel);
	
	/**
	 * Aktiviert das MUMPS-Fenster.
	 */
	public void showTerminal();
	
	/**
	 * Zeigt das gerade ausgewählte Plugin an.
	 */
	public void showPlugin();
	
	/**
	 * Informiert durch ein einfahrendes Panel auf der rechten Seite der Statuszeile
	 * 
	 * @param text - Text der Information
	 * @param icon - Optionales Bild links neben dem Text.<br>
	 *            Kann null sein.
	 * @param lifetime - Zeit in Sekunden, wie lange die Information sichtbar sein soll.<br>
	 *            Übergabewert 0 für ewig sichtbar.
	 * @param mouseAdapter - Optionale Angabe einer Aktion, die ausgeführt werden soll, sobald die Infoslider angeklickt wird.<br>
	 *            Kann null sein.
	 */
	public void informBySlider(final String text, final Icon icon, final int lifetime, final MouseAdapter mouseAdapter);
	
	/**
	 * Startet ein Plugin.
	 * 
	 * @param pID Eindeutiger ID-String
	 * @param pNewWindow Wenn <code>true</code>, wird ein neues Fenster benötigt
	 */
	public void startPlugin(final String pID, final boolean pNewWindow);
	
	/**
	 * Startet ein Plugin.
	 * 
	 * @param plugin Pluginobjekt
	 * @param commandString Zusatzbefehl, der an EVAJavaCouplingInterface weitergereicht wird
	 * @param hideBeforeShow ob das EVA Hauptfenster vor dem starten des Plugins verborgen werden soll
	 */
	public void startPlugin(final EVAClientPlugin plugin, final String commandString, final boolean hideBeforeShow);
	
	/**
	 * Schreibt eine Zeile mit Text ans Mumps.
	 * 
	 * @param pZeile
	 * @throws IOException
	 */
	public void writeToTerminal(final String pZeile) throws IOException;
	
	/**
	 * Aktualisiert den Nachrichtenstatus.
	 */
	public void updateMessageStatus() throws RemoteException, MumpsExecuteException;
	
	/**
	 * Eintrag in der ^@EVA Globale mit anschließender Schließung der EVA Anwendung.
	 * 
	 * @param command
	 */
	public void sendEVATerminalCode(final String command);
	
	/**
	 * Pair every registration with unregisterEVADirectListener, passing the same listener
	 * instance.
	 */
	public void registerEVADirectListener(final EVADirectListener evaDirectListener);
	
	public void unregisterEVADirectListener(final EVADirectListener evaDirectListener);
	
	/**
	 * Returns every ConfigurableObject setting; getSettings(String) asks for a single one by key.
	 */
	public List<ConfigurableObject> getAllSettings();
	
	/**
	 * Dialer auf!
	 * 
	 * @param phoneNo
	 */
	public void dial(final String phoneNo, final boolean onlyForDoctorFirstSlot);
	
	/**
	 * Erzeugt einen zufälligen String.
	 */
	public String getEvaRandomID();
	
	/**
	 * Gibt den Titel des Hauptfensters zur&uuml;ck
	 * 
	 * @param patientname Namenszusatz erlaubt
	 * @param userHello zu begr&uuml;&szlig;ender Benutzer
	 * @return
	 */
	public abstract String getTitleString(final boolean patientname, final String userHello);
	
	/**
	 * Icons
	 */
	public abstract List<Image> getIconImages();
	
	/**
	 * Takes no arguments, unlike getTitleString, which only builds and returns the title text.
	 */
	public abstract void setTitle();
	
	/**
	 * Setzt einen anderen Patienten per DB
	 * 
	 * @throws RemoteException RemoteException
	 */
	public abstract void switchToPatient(final String patient, final boolean callEVA_OEP_Start, final long pTerminOPID) throws RemoteException, MumpsExecuteException;
	
	/**
	 * Führt einen String direkt im MUMPS aus
	 * 
	 * @param command command
	 * @param keepTerminalFocus keepTerminalFocus
	 * @param pOptionalParameterForLegacyEVA pOptionalParameterForLegacyEVA
	 * @throws RemoteException RemoteException
	 */
	public abstract void executeInTerminal(final String command, final boolean keepTerminalFocus, final String... pOptionalParameterForLegacyEVA) throws RemoteException, MumpsExecuteException;
	
	/**
	 * @return brauchen fuer Aeltere databases
	 */
	public abstract String getDokumentationsKuerzel();
	
	/**
	 * @return brauchen fuer Aeltere databases
	 */
	public abstract String getDKZerf();
	
	/**
	 * Lets callers check for a terminal before calling showTerminal, writeToTerminal or
	 * executeInTerminal.
	 */
	public abstract boolean isTerminalAvailable();
	
	public void showPDF(final File PDFFile, final String Title);
	
	public J2Printer14 getJ2Printer14();
	
	/**
	 * 
	 * @return vergr&ouml;&szlig;ung der fonts in %
	 */
	public float getFontSizeFactor();
	
	/**
	 * Gibt den ScheduledExecutorService zurück.
	 * 
	 * @return
	 */
	public ScheduledExecutorService getScheduledExecutorService();
	
	/**
	 * Gibt den ExecutorService für die leichte Quere zurück.
	 * 
	 * @return
	 */
	public ExecutorService getSwExecutorService();
	
	public Font getPlainMonospacedFont();
	
	public Font getBoldMonospacedFont();
	
	public Color getAbasoftRot();
	
	public String getPathToEvaextEio();
	
	public String getPathToEvaext();
	
	public boolean isDemoMode();
	
	/**
	 * Starter and EVAClientPluginLocator make the same distinction on their own, by checking
	 * whether their class was loaded from a .jar file.
	 */
	public boolean isStartFromIde();
	
	public String getVersion();
	
	public String getCopyright();
	
	/**
	 * Typed as Object, so callers must cast it to the concrete call manager type before use.
	 */
	public Object getTAPICallManager();
	
	public JPanel getMainPanel();
	
	/**
	 * Takes no arguments; the status to show comes from the implementation's own state.
	 */
	public void setTimeTrackerStatus();
	
	/**
	 * Takes the patient reference number, the same kind of value getPatientID returns.
	 */
	public void setPatientID(long pRefnrPat);
	
	public void setPatientIDWithoutGuiUpdate(long pRefnrPat);
	
	public void windowToFront(Component window);
	
	/**
	 * Lookup of a single setting by key, the counterpart of getAllSettings.
	 */
	ConfigurableObject getSettings(String key);
	
	/**
	 * Schließt ein laufendes Plugin
	 * 
	 * @param pluginClassName Klassenname des Plugins, das geschlossen werden soll
	 */
	void closeActivePlugin(String pluginClassName);
	
	/**
	 * Zeigt einen Auswahl-Dialog an und gibt den ausgewählten Pfad zurück.
	 * 
	 * @param point Der Position des Dialogs.
	 * @param onlyDirs Wenn <code>true</code>, sind nur Verzeichnisse auswählbar.
	 * @param filterLabelPairs In diesem Parameter paarweise die Filter und dessen Bezeichnung hinterlegen.<br>
	 *            z.B.: new String[] {"*.evaz","EVA-Dokumente","*.zip","Zip-Dokumente"}<br>
	 *            Es kann auch ein all-Filter mitgegeben werden oder auch gar keiner (Parameter auslassen oder einfach nur ein leeres String[] übergeben).
	 * @return Der ausgewählte Pfad. Ggfs. leer.
	 */
	String showDateChooserDialog(final Point point, final boolean onlyDirs, final String... filterLabelPairs);
}
