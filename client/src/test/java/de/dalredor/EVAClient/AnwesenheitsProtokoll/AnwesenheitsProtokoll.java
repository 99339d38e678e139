/*
 * Test plugin that records the main application's lifecycle calls as strings in a shared static
 * list, so tests can check which calls arrived and in what order. It keeps the client handed to
 * init and always returns the same panel. It has no menu, no bottom panel and no dialog.
 */
package de.dalredor.EVAClient.AnwesenheitsProtokoll;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Test-Plugin unter einem Namen aus der IDE-Liste von EVAClientPluginLocator, den kein Quelltext belegt;
 * es zeichnet die Aufrufe der Hauptanwendung auf.
 */
public class AnwesenheitsProtokoll implements EVAClientGUIPlugin
{
	/**
	 * Static, so a test can read the calls without holding the instance the application created.
	 * Nothing here clears the list, so entries pile up across loads.
	 */
	public static final List<String> calls = new ArrayList<>();
	/**
	 * Set by init, so a test can reach the client the plugin was started with.
	 */
	public static EVAClientInterface client;
	/**
	 * A single panel shared by all instances, so a test can compare it by identity with the panel
	 * placed in the window.
	 */
	public static final JPanel panel = new JPanel();

	@Override
	public String getID()
	{
		return "ANWESENHEIT";
	}

	@Override
	public String getPluginName()
	{
		return "Anwesenheitsprotokoll";
	}

	@Override
	public void init(final EVAClientInterface evaClient, final EVAConnector connector, final Logger logger, final String parameters)
	{
		client = evaClient;
		// The parameter string is recorded with the call, e.g. "init x" for the parameters "x".
		calls.add("init " + parameters);
	}

	@Override
	public void createGUI()
	{
		calls.add("createGUI");
	}

	@Override
	public void postShow()
	{
		calls.add("postShow");
	}

	@Override
	public boolean close(final boolean autosave)
	{
		calls.add("close");
		// Always agrees to close, so closing is never held up by this plugin.
		return true;
	}

	@Override
	public void cleanup()
	{
		calls.add("cleanup");
	}

	@Override
	public void save()
	{
	}

	@Override
	public JPanel getPanel()
	{
		return panel;
	}

	@Override
	public JMenu[] getMenu()
	{
		return null;
	}

	@Override
	public JPanel getBottomPanel()
	{
		return null;
	}

	@Override
	public boolean isPatientRelated()
	{
		return false;
	}

	@Override
	public String getTitle()
	{
		return getPluginName();
	}

	@Override
	public boolean isDialog()
	{
		return false;
	}

	@Override
	public JDialog getDialog()
	{
		return null;
	}
}
